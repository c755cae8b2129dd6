/*
 * Shows one chat room: a message panel, a text field with send and whisper buttons, and a member
 * list with buttons that act on the selected member. The controller feeds it membership changes
 * through updateUsers and lines through showMessage. User actions go back to the controller
 * together with the room id. Marked members are kept in markedNames by their bare names and listed
 * as "<name>", so any selection has its brackets stripped before use. Most events also reset the
 * controller's idle timer.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Event;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.List;
import java.awt.Panel;
import java.awt.TextField;
import java.util.Hashtable;

class RoomWindow extends Frame {
  public String name;
  /**
   * Bare names whose messages showMessage drops. Each key is also its own value.
   */
  private Hashtable markedNames;
  private TIC controller;
  private String room;
  private ChatPanel chatArea;
  private List userList;
  private TextField textTF;
  private ButtonBar sendButton;
  private ButtonBar toggleButton;
  private ButtonBar moreButton;
  private ButtonBar extraButton;

  private boolean firstUpdate;

  public void showMessage(String from,boolean whisper,String message) {
    // Messages from marked senders are dropped, and so are blank messages.
    if (markedNames.get(from)!=null) { return; }

    if (message.trim().length()==0) { return; }

    // The sender is shown in bold, with string 511 after it for whispers, e.g. "<B>name</B> " plus
    // that string, then ": hi".
    String escapedFrom="<B>"+from+"</B>";
    if (whisper) {
        escapedFrom=escapedFrom+" "+controller.getString(511);
    }

    chatArea.appendText(escapedFrom+": "+message);
  }

  public Insets insets() {
    Insets insets=super.insets();
    return new Insets(insets.top+4,insets.left+4,insets.bottom+4,insets.right+4);
  }

  /**
   * Mark, warn and whisper need a selection. For a bracketed entry, item 502 is switched to id
   * 503, so the click unmarks; otherwise it is set back to 502.
   */
  private void updateButtons() {
    String selected=userList.getSelectedItem();
    toggleButton.setItemEnabled(502,selected!=null);
    toggleButton.setItemEnabled(111,selected!=null);
    sendButton.setItemEnabled(510,selected!=null);

    if (selected!=null) {
      if (selected.charAt(0)=='<') {
        toggleButton.setItemValue(controller,502,503);
      } else {
        toggleButton.setItemValue(controller,502,502);
      }
    }
  }

  /**
   * A whisper goes to the selected list entry, while a plain send passes null. The field is
   * cleared only after the message is sent.
   */
  private void sendMessage(boolean isWhisper) {
    String message = textTF.getText();
    if (message.trim().length()==0) {
      new MessageDialog(controller, controller.getString(506), controller.getString(507), null);
      return;
    }

    // Messages over 950 characters are refused, the same limit ComposeWindow applies to its message.
    if (message.length()>950) {
      new MessageDialog(controller, controller.getString(506), controller.getString(150), null);
      return;
    }

    if (isWhisper) {
      controller.sendChatMessage(room,message,userList.getSelectedItem());
    } else {
      controller.sendChatMessage(room,message,null);
    }
    textTF.setText("");
  }

  public void updateUsers(String []members) {
    // members[2] starting with 'T' means the names from index 3 on joined; anything else means
    // they left.
    boolean joined=members[2].charAt(0)=='T';

    for(int loop=3;loop<members.length;loop++) {
      int pos=-1;
      String name=members[loop];
      String baseName=TIC.normalizeName(name);

      // Matching strips brackets and compares normalized names, so forms of one name that
      // normalize alike hit the same entry.
      for(int i=0;i<userList.countItems();i++) {
        String entry=userList.getItem(i);
        if (entry.charAt(0)=='<') {
          entry=entry.substring(1,entry.length()-1);
        }
        if (TIC.normalizeName(entry).equals(baseName)) {
          pos=i;
          break;
        }
      }

      // A join for a name already listed, or a leave for one not listed, changes nothing.
      if (pos==-1 && joined) {
        // markedNames survives removal from the list, so a marked member who rejoins is listed in
        // brackets again.
        userList.addItem(markedNames.get(name)!=null? "<"+name+">" : name);
        // firstUpdate is true only for the first call after construction, so the initial member
        // list shows no join notices. Departures are always shown.
        if (!  firstUpdate) {
          showMessage("*",false,controller.getFormattedString(504, name));
        }
      } else if (pos!=-1 && !joined){
        userList.delItem(pos);
        showMessage("*",false,controller.getFormattedString(505, name));
      }
    }

    firstUpdate=false;

    // Buttons are refreshed because the list may have changed.
    updateButtons();
  }

  public String getRoom() {
    return room;
  }

  public RoomWindow(TIC controller, String chatName, String chatRoom) {
    super(controller.getFormattedString(501, chatName));

    firstUpdate=true;
    markedNames=new Hashtable();
    this.controller=controller;
    name=chatName;
    room=chatRoom;

    setBackground(Color.lightGray);
    Container centerPanel=new Panel();
    centerPanel.setLayout(new BorderLayout());

    centerPanel.add("Center",chatArea=new ChatPanel(controller));

    Container combinedSend=new Panel();
    combinedSend.setLayout(new BorderLayout());
    
    centerPanel.add("South",combinedSend);
    combinedSend.add("Center", textTF=new TextField(40));
    combinedSend.add("East", sendButton=new ButtonBar(controller,521,110));

    add("Center",centerPanel);

    Container eastPanel=new Panel();
    eastPanel.setLayout(new BorderLayout());
    eastPanel.add("Center", userList=new List());

    Container buttonComposite=new Panel();
    buttonComposite.setLayout(new GridLayout(3,1));
    toggleButton=new ButtonBar(controller,522,0);
    buttonComposite.add(toggleButton);
    moreButton=new ButtonBar(controller,523,0);
    buttonComposite.add(moreButton);
    extraButton=new ButtonBar(controller,524,0);
    buttonComposite.add(extraButton);

    eastPanel.add("South",buttonComposite);
    // Runs before any member is listed, so every selection-dependent item starts disabled.
    updateButtons();
    add("East",eastPanel);

    pack();
    resize(size().width+controller.widthDeltaChatUI,size().height+controller.heightDeltaChatUI);
    TIC.centerFrame(this);
    show();
    textTF.requestFocus();
  }

  public boolean handleEvent(Event evt) {
    if (evt.id==Event.WINDOW_DESTROY) {
      dispose();
      // Closing the frame leaves the room through closeChat, the same as the close button 109.
      controller.closeChat(room);
    } else if (evt.id==Event.ACTION_EVENT) {
      // Brackets are stripped once here, so every action below gets the bare name; item is null
      // when nothing is selected.
      String item=userList.getSelectedItem();
      if (item!=null && item.charAt(0)=='<') {
        item=item.substring(1,item.length()-1);
      }
      if (evt.target==textTF) {
        // send the current line buffer to the chatroom
        sendMessage(false);
        // Returning here skips the idle-timer reset at the end.
        return true;
      } else if (evt.target==userList) {
        controller.openImWindow(item);
      } else if (evt.target==sendButton
            || evt.target==toggleButton
            || evt.target==moreButton
            || evt.target==extraButton) {
        switch((Integer)evt.arg) {
          case 502:
            // Stores the bare name, rewrites the entry as "<name>" and reselects the same index,
            // so the buttons still act on it.
            markedNames.put(item,item);
            int pos=userList.getSelectedIndex();
            userList.replaceItem("<"+item+">", pos);
            userList.select(pos);        
            updateButtons();
            break;
          case 503:
            markedNames.remove(item);
            pos=userList.getSelectedIndex();
            userList.replaceItem(item, pos);
            userList.select(pos);
            updateButtons();
            break;
          case 102:
            // With no selection an IM window opens with an empty name.
            if (item==null) {
              controller.openImWindow("");
            } else {
              controller.openImWindow(item);
            }
            break;
          case 508:
            // Passing this chat's name and room id makes ComposeWindow invite into this room
            // rather than create one.
            new ComposeWindow(controller, name, room, null, null);
            break;
          case 103: // get info
            controller.getBuddyInfo(item);
            break;
          case 111:
            if (item!=null) {
              controller.sendChatWarn(room,item, false);
            }
            break;
          case 110: // send
            sendMessage(false);
            break;
          case 510: // whisper
            sendMessage(true);
            break;
          case 101: // help
            controller.showHelp(controller.getString(702));
            break;
          case 109: // close
            dispose();
            controller.closeChat(room);
            break;
        }
      }
    } else if (evt.target==userList) {
      if (evt.id==Event.LIST_SELECT || evt.id==Event.LIST_DESELECT) {
        updateButtons();
      }
    }

    // Ids n/100 == 2 are window events. These, focus gains and mouse entry do not count as user
    // activity.
    if (evt.id/100!=2 && (evt.id!=Event.GOT_FOCUS) && evt.id!=Event.MOUSE_ENTER) {
      controller.resetIdleTimer();
    }
    return super.handleEvent(evt);
  }
}
