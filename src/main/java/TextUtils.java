/*
 * String helpers for chat markup. replaceDelimiter swaps a delimiter for another string.
 * parseFontText replaces each '<' that is not inside a listed tag with "</lang>" and each such '>'
 * with "</rang>", while brackets inside recorded tags are copied. parseSpecialChars keeps a
 * leading "<BODY...>" header as it is, splits the rest into font-tag segments and the text around
 * them, runs each through parseFontText and joins the results. On an exception each parse method
 * prints it and returns its input.
 */
import java.util.StringTokenizer;
import java.util.Vector;

public class TextUtils {

	/**
	 * Lowercase tags whose positions parseFontText records. "<a href" is open-ended and runs to
	 * the next '>'.
	 */
	private static String htmlTags[] = {"<html>","</html>","<b>","</b>","<br>","<i>","</i>",
										"<u>","</u>","<blue_>","<red_>","<black_>",
										"</a>","<a href"};
	
	/**
	 * Splits on any character of delimiterStr and keeps the delimiters as tokens. A token is
	 * replaced only when it equals the whole delimiterStr, so only a one-character delimiter is
	 * replaced, e.g. ("a,b", ",", ";") gives "a;b".
	 */
	public static String replaceDelimiter(String orgText,
										  String delimiterStr,String newDelimiterStr){	
		String newText = "";
		String aToken = "";
		StringTokenizer tokens=null;

		tokens = new StringTokenizer(orgText, delimiterStr, true);
		while (tokens.hasMoreTokens()) {
			aToken = new String(tokens.nextToken());
			if (aToken.equals(delimiterStr)){
				newText += newDelimiterStr;
			} else {
				newText += aToken;
			}
		}
		tokens = null;
		return newText;
	}
	
	public static String parseFontText(String fontText) {
		Vector htmlTagsAsIntegerPairs = new Vector();
		char htmlSpecChar[] = new char[1];
		
		try {
			String orgFontText = "";
			// Only the text inside the font tag is processed and returned, so the wrapper is
			// dropped. With no "</font>" the substring throws and the catch returns the input.
			if (fontText.toLowerCase().startsWith("<font")) {
				orgFontText = fontText.substring(fontText.indexOf(">")+1,
									fontText.toLowerCase().indexOf("</font>"));
			} else {
				orgFontText = new String(fontText);
			}
			int htmlTagsBeginPos = 0;
			int htmlTagsEndPos = 0;
			int htmlTagsLen = htmlTags.length;
			
			for (int k = 0; k < htmlTagsLen; k++){
				// The search runs on a lowercase copy, so tags match in any letter case.
				htmlTagsBeginPos = orgFontText.toLowerCase()
									.indexOf(htmlTags[k]);
				while(htmlTagsBeginPos != -1) { 
					if (htmlTags[k].equals("<a href")){
						htmlTagsEndPos = orgFontText.indexOf(">",htmlTagsBeginPos);
					} else { 
						// End is the index of the tag's last character, e.g. "<b>" at 5 covers
						// 5..7.
						htmlTagsEndPos = htmlTagsBeginPos+htmlTags[k].length()-1;
					}
					// Each range is stored as a "start,end" string and parsed back in the loop
					// below.
					htmlTagsAsIntegerPairs.addElement(
						new StringBuffer()
							.append(htmlTagsBeginPos)
							.append(",")
							.append(htmlTagsEndPos)
							.toString()
					);
					// The search resumes after the start of the previous match, so every occurrence
					// of the tag is recorded, also an "<a href" with no '>' after it (end -1).
					htmlTagsBeginPos =orgFontText.toLowerCase()
							.indexOf(htmlTags[k],htmlTagsBeginPos+1); 
				};
				htmlTagsBeginPos=0;
			}
			
			String newText = "";
			String markTagEnd = "</lang>";
			String willBeMarkTagEnd = "";
			boolean isHTMLTag = false;
			htmlTagsBeginPos = 0;
			for (int i=0; i<orgFontText.length(); i++) {
				htmlSpecChar[0] = orgFontText.charAt(i);
				String anyChar = new String(htmlSpecChar);
				// E.g. "1 < 2 <b>x</b>" becomes "1 </lang> 2 <b>x</b>", because only the '<' at
				// index 2 lies outside a recorded range.
				if (anyChar.equals("<")||(anyChar.equals(">"))){
					if (anyChar.equals("<")){
						willBeMarkTagEnd = markTagEnd;
					}
					if (anyChar.equals(">")){
						willBeMarkTagEnd = "</rang>";
					}
					if (willBeMarkTagEnd.length() != 0 ) {
						isHTMLTag=false;
						// a bracket inside a known tag range is kept as it is
						for(int a=0;a< htmlTagsAsIntegerPairs.size();a++){
							String aElement = (String)htmlTagsAsIntegerPairs
																.elementAt(a);
							String numberStr = aElement
									.substring(0,aElement.indexOf(","));
							int idxStart = (Integer.valueOf(numberStr)).intValue();
							int idxEnd =((Integer.valueOf(aElement
									.substring(aElement.indexOf(",")+1,
											aElement.length())))).intValue();
							// The range check is inclusive at both ends.
							if ((i<=idxEnd)&&(i>=idxStart)) {
								isHTMLTag=true;
							}
						}
						if (isHTMLTag == false){
							// htmlTagsBeginPos is set to i+1 after each character, so it equals i
							// here. The substring is empty, and the bracket is replaced by the
							// marker alone.
							newText = new StringBuffer()
									.append(newText)
									.append(
											orgFontText
												.substring(
														htmlTagsBeginPos,
														i)
									)
									.append(willBeMarkTagEnd)
									.toString();
						} else {
							newText = new StringBuffer()
									.append(newText)
									.append(anyChar).toString();
						}
						isHTMLTag = false;
					} else {
						newText = new StringBuffer()
								.append(newText)
								.append(anyChar).toString();
					}
				} else {
					newText = new StringBuffer()
							.append(newText)
							.append(anyChar).toString();
				}
				willBeMarkTagEnd = "";
				htmlTagsBeginPos = i+1;
			}
			htmlTagsAsIntegerPairs=null;
			return newText;
		}
		catch(Exception e) { 
			System.out.println(
					new StringBuffer().append("parseFontText error:")
						.append(e.toString()).toString());
			return fontText;
		}
	}
	
	public static String parseSpecialChars(String orgText){
		int firstChar;
		Vector vResult = new Vector();  
		String firstStr="";
		String expStr="";
		String fontTag = "<font";
		String fontEndTag = "</font>";
		String potentialTextBody = "";
		try {
			firstChar=0;
			String useText = new String(orgText);
			// The match is case-sensitive, so only "<BODY" is found. The header up to and with its
			// '>' is kept unparsed.
			int startBodyTag = useText.indexOf("<BODY");
			potentialTextBody = "";
			if (startBodyTag==-1) {
				potentialTextBody = new String(useText);
			} else {
				int endBodyTag = useText.indexOf(">", startBodyTag);
				/* Add 'unspecialed' Body-Tag if body tag was found.*/
				firstStr = useText.substring(0, endBodyTag+1); 
				vResult.addElement(firstStr);
				/* Remove <Body... from input text */
				potentialTextBody = useText.substring(endBodyTag+1);
			}
			firstChar=0;
			int endTagPos = 0;
			// This search ignores letter case, unlike the body-tag search.
			firstChar = potentialTextBody.toLowerCase().indexOf(fontTag);
			int startTagPos = firstChar;
			if (firstChar!=-1){
				while(firstChar!=-1){
					String tmp = potentialTextBody.substring(startTagPos); 
					// endTagPos is relative to tmp and, after the addition, points just past
					// "</font>".
					endTagPos = tmp.toLowerCase().indexOf(fontEndTag);
					endTagPos += fontEndTag.length();
					// Text before the font tag is parsed separately; an empty prefix is added as
					// "".
					firstStr = potentialTextBody.substring(0, startTagPos); 
					if (firstStr.length()>0){
						firstStr = parseFontText(firstStr);
					}
					vResult.addElement(firstStr);
					tmp = tmp.substring(0,endTagPos);
					expStr = parseFontText(tmp);
					vResult.addElement(expStr);
					// Text left after the last font segment is parsed after the loop and appended
					// at the end.
					potentialTextBody = potentialTextBody.substring(startTagPos+endTagPos);
					startTagPos = potentialTextBody.toLowerCase().indexOf(fontTag);
					firstChar = startTagPos;
				} 
				potentialTextBody = parseFontText(potentialTextBody);
			} else {
				potentialTextBody = parseFontText(potentialTextBody);
			}
		
			String partialResult="";
			String result="";
			for(int b=0;b<vResult.size();b++){
				partialResult = (String)vResult.elementAt(b) ;
				result = new StringBuffer().append(result).append(partialResult).toString();
			}
			if (potentialTextBody.length()>0) {
				result = new StringBuffer().append(result).append(potentialTextBody).toString();
			}
			potentialTextBody = null;
			vResult = null;
			partialResult = null;
			orgText = null;
			firstStr = null;
			expStr = null;
			fontTag = null;
			fontEndTag = null;
			return result;
		}
		catch (Exception e) {
			System.out.println(
					new StringBuffer().append("parseSpecialCharInText error:")
						.append(e.toString()).toString());
			return orgText;
		}
	}
}
