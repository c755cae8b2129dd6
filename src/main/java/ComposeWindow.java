/*
 * Builds a frame in one of two modes, chosen by whether a person is passed. With no person it is a
 * form for starting a chat, or for inviting to one when a room id is given: a names area prefilled
 * from the buddy-list selection, a message field, and a room field. With a person it shows the
 * inviter and the chat name above a ButtonBar. ButtonBar clicks arrive as ACTION_EVENTs whose arg
 * is an Integer item id, and handleEvent turns each id into a controller call. The "open" action
 * checks lengths, builds one data string from the message and names, and then joins a new room or
 * invites into roomId.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Event;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextArea;
import java.awt.TextField;
import java.util.Vector;

class ComposeWindow extends Frame {
  private ButtonBar actionButton;
  private TextArea namesArea;
  private TextField messageField;
  private TextField roomField;
  /**
   * Null when the form creates a new room; otherwise the room that "open" invites into and "join"
   * accepts.
   */
  private String roomId;
  /**
   * The person passed in, or null in form mode, which picks help string 708 instead of 709.
   */
  private String userName;
  private TIC controller;

  /**
   * Adds a 4-pixel margin on every side to the frame's own insets.
   */
  public Insets insets() {
    Insets insets=super.insets();
    return new Insets(insets.top+4,insets.left+4,insets.bottom+4,insets.right+4);
  }

  /**
   * A selection starting with a space is a single name, added trimmed. Otherwise the text after
   * the first three characters names a group, and only its entries with online set are added. No
   * selection adds nothing.
   */
  private void addSelectedBuddies() {
    String selectedBuddy=controller.getSelectedBuddy();
    if (selectedBuddy==null) { return; }
    if (selectedBuddy.charAt(0)==' ') {
      namesArea.appendText(selectedBuddy.trim()+"\n");
      return;
    }
    Vector group=controller.findGroup(selectedBuddy.substring(3));
    for(int loop=0;loop<group.size(); loop++) {
      Buddy buddy=(Buddy)group.elementAt(loop);
      if (buddy.online) {
        namesArea.appendText(buddy.name);
        namesArea.appendText("\n");
      }
    }
  }

  public ComposeWindow(TIC controller, String chat, String id, String inviter, String person) {
    // Title is string 550 in form mode, or string 570 formatted with the person's name.
    super(person==null?controller.getString(550):controller.getFormattedString(570, person));
    this.controller=controller;
    roomId=id;
    userName=person;

    setBackground(Color.lightGray);
    
    if (person==null) {
      add("North", new Label(controller.getString(551)));

      Container composite=new Panel();
      composite.setLayout(new BorderLayout(0,4));
      composite.add("Center", namesArea=new TextArea());

      Container below=new Panel();
      below.setLayout(new GridLayout(0,1,0,4));
      below.add(new Label(controller.getString(552)));
      below.add(messageField=new TextField(controller.getString(556)));
      
      below.add(new Label(controller.getString(553)));
      if (chat==null) {
        // Proposes a room name of the screen name, " chat" and a random number from 0 to 999, e.g.
        // the screen name followed by " chat417".
        below.add(roomField=new TextField(controller.screenName+" chat"+(int)(Math.random()*1000)));
      } else {
        below.add(roomField=new TextField(chat));
        // An existing chat's name cannot be edited, since the invite goes to that room.
        roomField.setEditable(false);
      }
      // Item 110 is the id that the "open" case in handleEvent handles.
      actionButton=new ButtonBar(controller,561,110);
      below.add(actionButton);

      composite.add("South",below);
      add("Center",composite);

      // Prefills the names with whatever is selected in the buddy list as the window opens.
      addSelectedBuddies();

      pack();
      // The form always gets 250x400 plus the controller's deltas; invite mode instead grows from
      // its packed size.
      resize(250+controller.widthDeltaInviteUI,400+controller.heightDeltaInviteUI);
      TIC.centerFrame(this);
    } else {
      setLayout( new GridLayout(0,1));
      add(new Label(inviter));
      add(new Label(controller.getFormattedString(572, chat)));
      actionButton=new ButtonBar(controller,562,571);
      add(actionButton);
      pack();
      resize(size().width+controller.widthDeltaInviteUI,size().height+controller.heightDeltaInviteUI);
      TIC.centerFrame(this);
    }
    show();
    toFront();
    // Only form mode creates namesArea; in invite mode it stays null.
    if (namesArea!=null) { namesArea.requestFocus(); }
  }
  
  public boolean handleEvent(Event evt) {
    // Tab moves focus namesArea, messageField, roomField and back to namesArea; Shift+Tab goes in
    // reverse. The key is always consumed.
    if (evt.id==Event.KEY_PRESS && evt.key==Event.TAB) {
      if (evt.modifiers==0) {
        if (evt.target==namesArea) {
          messageField.requestFocus();
        } else if (evt.target==messageField) {
          roomField.requestFocus();
        } else if (evt.target==roomField) {
          namesArea.requestFocus();
        }
      } else if (evt.modifiers==Event.SHIFT_MASK) {
        if (evt.target==namesArea) {
          roomField.requestFocus();
        } else if (evt.target==messageField) {
          namesArea.requestFocus();
        } else if (evt.target==roomField) {
          messageField.requestFocus();
        }
      }
      return true;
    } else if (evt.id==Event.WINDOW_DESTROY) {
      dispose();
    } else if (evt.id==Event.ACTION_EVENT &&evt.target==actionButton) {
      // The arg is the clicked item's Integer id; ids with no case fall through to the superclass.
      switch((Integer)evt.arg) {
        case 571://join
          controller.acceptChatInvite(roomId);
          dispose();
          break;
        case 102:
          controller.openImWindow(userName);
          break;
        case 554:
          addSelectedBuddies();
          break;
        case 103: // get info
          controller.getBuddyInfo(userName);
          break;
        case 108: // cancel
          dispose();
          break;
        case 111:
          controller.sendEvil(userName, false);
          break;
        case 101: // help
          if (userName==null) {
            controller.showHelp(controller.getString(708));
          } else {
            controller.showHelp(controller.getString(709));
          }
          break;
        case 110: // open
          String names[]=TIC.split(namesArea.getText(),'\n');
          String roomName=roomField.getText();
          String message=messageField.getText();
          // Room names must be 4 to 50 characters and messages 4 to 950. A failure shows a dialog
          // and leaves the window open for editing.
          if (roomName.length()<4) {
            new MessageDialog(controller,controller.getString(557),controller.getString(558),null);
            return super.handleEvent(evt);
          }
          if (roomName.length()>50) {
            new MessageDialog(controller,controller.getString(557),controller.getString(560),null);
            return super.handleEvent(evt);
          }
          if (message.length()<4) {
            new MessageDialog(controller,controller.getString(557),controller.getString(559),null);
            return super.handleEvent(evt);
          }
          if (message.length()>950) {
            new MessageDialog(controller,controller.getString(557),controller.getString(150),null);
            return super.handleEvent(evt);
          }
          // Data is the quoted message, then a space and one normalized name for each line of the
          // names area.
          String data=TIC.quote(message);
          for(int loop=0;loop<names.length;loop++) {
            data+=" "+TIC.normalizeName(names[loop]);
          }
          // With no room id the room is created by name through joinChat; otherwise the names are
          // invited into the existing room.
          if (roomId==null) {
            controller.joinChat(4,roomName, data);
          } else {
            controller.inviteToChat(roomId,data);
          }
          dispose();
          break;
      }
    }
    return super.handleEvent(evt);
  }
}
