import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Panel;
import java.awt.Rectangle;
import java.awt.Scrollbar;
import java.util.Vector;

class ChatPanel extends Panel {
  private Vector  items;
  private Vector  linkRects;
  private Vector  linkHrefs;
  private Vector  pageStarts;
  private Scrollbar scrollbar;
  private int     lastPage;
  private int     lineHeight;
  private Font[]  fonts;
  private FontMetrics[]  fontMetrics;
  private Image   offscreen;
  private Graphics offscreenGraphics;
  private TIC     owner;
  String[]        tagNames;

  public ChatPanel(TIC owner) {
    items = new Vector();
    linkRects = new Vector();
    linkHrefs = new Vector();
    tagNames = markupTags;
    this.owner = owner;
    setLayout(new BorderLayout());
    scrollbar = new Scrollbar(Scrollbar.VERTICAL, 0, 5, 0, 0);
    add("East", scrollbar);
  }

  public void reshape(int x, int y, int width, int height) {
    pageStarts = null;
    offscreen = null;
    if (offscreenGraphics != null) offscreenGraphics.dispose();
    offscreenGraphics = null;
    super.reshape(x, y, width, height);
  }

  public Dimension preferredSize() {
    return new Dimension(200, 200);
  }

  public void update(Graphics g) { paint(g); }

  public void paint(Graphics g) {
    int     mode, x, y, width,height , firstItem;
    int     pageCount, scrollOffset;
    int     i, numItems, fontIndex, linkIndex;
    boolean underline;
    Object  item;
    Color   color;

    //
    //  If necessary, precompute stuff so we can draw efficiently later on.
    //

    if (fonts == null) {
      Font base = getFont();

      fontMetrics = new FontMetrics[4];
      fonts = new Font[4];
      fonts[0] = base;
      fonts[1] = new Font(base.getName(), Font.BOLD, base.getSize());
      fonts[2] = new Font(base.getName(), Font.ITALIC, base.getSize());
      fonts[3] = new Font(base.getName(), Font.BOLD
          | Font.ITALIC, base.getSize());

      /*
       * Determine the height of a line in pixels.  We just find the max of
       * the heights of all the fonts (plus some spacing), but never less
       * than 16.
       */
      lineHeight = 16;
      for (i=0; i<fonts.length; i++) {
        fontMetrics[i] = getFontMetrics(fonts[i]);
        if (fontMetrics[i].getHeight() + 4 > lineHeight)
          lineHeight = fontMetrics[i].getHeight() + 4;
      }
    }

    //
    //  If pagination information is missing, re-paginate the text.
    //

    if (pageStarts == null)
      paginate(true);

    //
    //  Draw our text into an off-screen image.  This prevents flickering.
    //

    y = lineHeight;
    x = 0;

    //
    //  Pick off frequently used variables now for speed later on.
    //

    width = size().width - scrollbar.size().width - 4;
    height = size().height - 2;

    if (offscreen == null) {
      offscreen = createImage(width, height);
      offscreenGraphics = offscreen.getGraphics();
    }
    offscreenGraphics.setColor(Color.white);
    offscreenGraphics.fillRect(0, 0, width, height);

    mode = 0;
    fontIndex = -1;
    linkIndex = -1;
    color = Color.black;
    underline = false;

    //
    //  Each page holds 10 lines.  Near the top we draw from the first item;
    //  further down we start at the recorded page start and scroll within it.
    //

    if (scrollbar.getValue() < 30) {
      firstItem = 0;
      scrollOffset = scrollbar.getValue() * lineHeight;
    } else {
      pageCount = (scrollbar.getValue() - 5)/10;

      firstItem = ((Integer)pageStarts.elementAt(pageCount-1)).intValue();
      scrollOffset = (scrollbar.getValue()-(pageCount*10)) * lineHeight;
    }

    offscreenGraphics.translate(0, -scrollOffset);

    numItems = items.size();

    linkHrefs.setSize(0);
    linkRects.setSize(0);

    for (i=firstItem; i<numItems; i++) {
      item = items.elementAt(i);
      if (item instanceof Integer) {
        switch (((Integer)item).intValue()) {
          case kBoldMarkup:
            mode |= fontBold;
            break;

          case kUnboldMarkup:
            mode &= ~fontBold;
            break;

          case kBrMarkup:
            y += lineHeight;
            x = 0;
            break;

          case kItalicMarkup:
            mode |= fontItalic;
            break;

          case kUnitalicMarkup:
            mode &= ~fontItalic;
            break;

          case kUnderMarkup:
            underline = true;
            break;

          case kUnlineMarkup:
            underline = false;
            break;

          case kBlueMarkup:
            color = Color.blue;
            break;

          case kRedMarkup:
            color = Color.red;
            break;

          case kBlackMarkup:
            color = Color.black;
            break;

          case kUlinkMarkup:
            underline = false;
            linkIndex = -1;
            color = Color.black;
            break;
        }
      } else {
        String text = (String)item;
        int textLength;

        if (text.startsWith("<a ")) {
          underline = true;
          color = Color.blue;
          linkIndex = i;
        } else {
          if (fontIndex != mode) {
            offscreenGraphics.setFont(fonts[mode]);
            fontIndex = mode;
          }
          offscreenGraphics.setColor(color);
          textLength = fontMetrics[mode].stringWidth(text);

          if (x != 0 && x + textLength > width) {
            x = 0;
            y += lineHeight;
          }
          if (y > scrollOffset) {
            offscreenGraphics.drawString(text, x, y);
            if (underline)
              offscreenGraphics.drawLine(x, y+1, x+textLength, y+1);

            if (linkIndex != -1) {
              linkRects.addElement(new Rectangle(x, y-lineHeight
                      -scrollOffset,
                  textLength, lineHeight));
              linkHrefs.addElement(items.elementAt(linkIndex));
            }
          }
           x += textLength;
           if (y > height + scrollOffset)
             break;

         }
      }
    }

    g.drawImage(offscreen, 2, 2, null);
    offscreenGraphics.setColor(Color.black);
    g.drawRect (0, 0, width + 3, height +1);
    offscreenGraphics.translate(0, scrollOffset);


  }



  public void appendText(String text) {
    int     count, curLength, firstBreak, end, k, i;
    String  tagText;
    boolean lower;
    StringBuffer    textBuffer;

    text = TextUtils.parseSpecialChars(TextUtils.replaceDelimiter(text, "\n", ""));

    curLength = text.length();

    while (curLength > 0) {
      firstBreak = text.indexOf('<');
      if (firstBreak == -1) {
        String[] bits = TIC.split(text,' ');
        for (int ctr = 0; ctr < bits.length; ctr++) {
          items.addElement(bits[ctr] + " ");
        }
        break;
      }


      /*
       * If the '<' character is the last character in this line,
       * to be safe, we'll just treat it as a normal character.
       */
      if (firstBreak >= curLength - 1 ||
          (text.charAt(firstBreak+1) != '/'
          && !Character.isLetter(text.charAt(firstBreak+1)))) {
        String[] bits = TIC.split(text.substring(0,firstBreak),' ');
        for (int ctr = 0; ctr < bits.length; ctr++) {
          items.addElement(bits[ctr] + " ");
        }
        items.addElement("<");
        text = text.substring(firstBreak+1);
        curLength = text.length();
        continue;
      }

      /*
       * Add the text before the '<' to our list of stuff.
       */
      String[] bits = TIC.split(text.substring(0,firstBreak),' ');
      for (int ctr = 0; ctr < bits.length; ctr++) {
        items.addElement(bits[ctr] + " ");
      }

      text = text.substring(firstBreak);
      count = text.length();

      end = text.indexOf('>');

      /*
       * If the tag doesn't have an end bracket, just treat it as
       * normal text.
       */
      if (end == -1) {
        bits = TIC.split(text,' ');
        for (int ctr = 0; ctr < bits.length; ctr++) {
          items.addElement(bits[ctr] + " ");
        }

        break;
      }

      /*
       * If we made it to here, we have seen a markup tag beginning and
       * ending within this portion of text.
       */

      /*
       * Convert all characters before the first space to lowercase.
       */
      textBuffer = new StringBuffer(count);
      lower = true;
      for (k=0; k<=end; k++) {
        char ch = text.charAt(k);

        if (ch == ' ')
          lower = false;

        if (lower)
          textBuffer.append(Character.toLowerCase(ch));
        else
          textBuffer.append(ch);
      }
      tagText = textBuffer.toString();

      /*
       * Look for this tag in our list, and add its corresponding
       * enumeration to our list of stuff.
       */

      boolean found = false;

      if (tagText.startsWith("<a")) {//kluge for anchors
        items.addElement(tagText);  //add it as is, with arguments
      } else {

        for (i=0; i<markupTags.length; i++) {
          if (tagText.equals(markupTags[i])) {
            items.addElement(tagIndices[i]);
            found = true;
          }
        }

        if (!found) {
          if (tagText.equals("</lang>"))
            items.addElement("<");
          if (tagText.equals("</rang>"))
            items.addElement(">");
        }
      }

      text = text.substring(end+1);
      curLength = text.length();
    }

    /*
     * Add a <BR> to the list of stuff we have accumulated to mimic
     * the end of an outgoing chat message.
     */
    items.addElement(tagIndices[kBrMarkup]);

    /*
     * We have to compute the pagination information again, since we've
     * changed the size of the document.
     */

    if (fonts != null) paginate(false);

    /*
     * Repaint the window, so that we display our new text.
     */

    repaint();

    if (lineHeight != 0)
      scrollbar.setValue(lastPage - size().height / lineHeight);
  }


  public void paginate(boolean force) {
    int     numItems, page;
    int     k, i, x, width, height, mode;
    int     textLength;
    String  text;
    Object  item;

    numItems = items.size();

    /*
     * x is the horizontal position of the next item on the current line.
     */

    x = 0;

    /*
     * Pick off frequently used variables now for speed later on.
     */

    width = size().width - scrollbar.size().width - 4;
    height = size().height;
    mode = 0;
    page = 1;

    /*
     * Unless "force" is true and at least three page starts are known,
     * the last page start is discarded and measuring resumes from the one
     * before it.  Otherwise the whole document is measured again.
     */

    k = 0;
    if (pageStarts != null && !force) {
      if (pageStarts.size() < 3)
        force = true;
    }

    if (!force && pageStarts != null) {
      int n = pageStarts.size();
      pageStarts.removeElementAt(n-1);
      k = ((Integer)pageStarts.elementAt(n-2)).intValue();
      page = (n-1)*10+1;
    } else pageStarts = new Vector();

    /*
     * Step through all the stuff we've accumulated, and measure each item.
     * Remember that "stuff" can be either a string, which takes up room on
     * the current line, or an enumerated constant, which has the effect of
     * changing the current font, and/or performing a carriage return.
     * Every tenth line records the item index where the next page starts.
     */

    for (i=k; i<numItems; i++) {
      item = items.elementAt(i);
      if (item instanceof Integer) {
        switch (((Integer)item).intValue()) {
          case kBoldMarkup:
            mode |= fontBold;
            break;

          case kUnboldMarkup:
            mode &= ~fontBold;
            break;

          case kItalicMarkup:
            mode |= fontItalic;
            break;

          case kUnitalicMarkup:
            mode &= ~fontItalic;
            break;

          case kBrMarkup:
            if (page % 10 ==0) {
              pageStarts.addElement(new Integer(i+1));
            }
            page++;
            x = 0;
            break;
        }
      } else {
        text = (String)item;
        
        if (!text.startsWith("<a ")) {  //kluge don't count links
        textLength = fontMetrics[mode].stringWidth(text);

        if (x != 0 && x + textLength > width) {
              if (page % 10 ==0) {
                pageStarts.addElement(new Integer(i));                
              }
          page++;
          x = 0;
        }
           x += textLength;
         } 
      }
    }

    if (page-1 != scrollbar.getMaximum())
      scrollbar.setValues(scrollbar.getValue(), size().height/lineHeight, 0, page-1);
    lastPage = page-1;
  }


  public boolean handleEvent(Event e) {
    int i, k;
    
    switch (e.id) {
      case Event.MOUSE_DOWN:

        /*
         * See if the user clicked on an anchor.  If so, follow the link.
         */

        for (i=0, k=linkRects.size(); i<k; i++) {
          Rectangle r = (Rectangle) linkRects.elementAt(i);
          if (r.inside(e.x, e.y)) {
            String href = (String) linkHrefs.elementAt(i);
            String[] parts = TIC.split(href,'"');
            // An unquoted href runs from its '=' to the closing '>'.
            owner.showUrl("blank_", (parts.length > 1)? parts[1]
                : href.substring(href.indexOf('=')+1, href.length()-1));
          }
        }
        break;

      case Event.SCROLL_LINE_UP:
      case Event.SCROLL_LINE_DOWN:
      case Event.SCROLL_PAGE_UP:
      case Event.SCROLL_PAGE_DOWN:
      case Event.SCROLL_ABSOLUTE:
        repaint();
        break;
    }
    return super.handleEvent(e);
  }


  private static String[]  markupTags =
      { "<b>", "</b>", "<br>", "<i>", "</i>",
        "<u>", "</u>", "<blue_>", "<red_>", "<black_>", "</a>" };

  private static Integer[] tagIndices;

  static {
    tagIndices = new Integer[markupTags.length];
    for (int ctr = 0; ctr < markupTags.length; ctr++)
      tagIndices[ctr] = new Integer(ctr);
  }

  /*
   * Styles of text that can be drawn.
   */

  private final int fontBold = 1;
  private final int fontItalic = 2;

  /*
   * Constants signalling different markup tags.
   */

  private final int   kBoldMarkup = 0;
  private final int   kUnboldMarkup = 1;
  private final int   kBrMarkup = 2;
  private final int   kItalicMarkup = 3;
  private final int   kUnitalicMarkup = 4;
  private final int   kUnderMarkup = 5;
  private final int   kUnlineMarkup = 6;
  private final int   kBlueMarkup = 7;
  private final int   kRedMarkup = 8;
  private final int   kBlackMarkup = 9;
  private final int   kUlinkMarkup = 10;
}
