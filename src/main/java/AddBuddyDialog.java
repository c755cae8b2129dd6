/*
 * Shows a window for adding a name either to a buddy group or, in buddy mode, to one of the
 * owner's permit/deny lists. The constructor builds the form from the owner's existing lists and
 * shows it at once. handleEvent turns Enter, Tab and button clicks into focus moves or a call to
 * submit. submit checks the input, changes the owner's lists and refreshes the views, and closes
 * the window only when the add goes through.
 */
import java.awt.BorderLayout;
import java.awt.Choice;
import java.awt.Color;
import java.awt.Event;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextField;
import java.util.Vector;

/**
 * In buddy mode no group text field is made, so groupField stays null, and handleEvent relies on
 * that to tell the two modes apart.
 */
class AddBuddyDialog extends Frame {
  private Choice groupChoice;
  private TextField nameField;
  private TextField groupField;
  private TIC owner;
  private boolean buddyMode;
  private ButtonBar buttonPanel;

  /**
   * Adds a 4-pixel margin on every side of the frame's own insets.
   */
  public Insets insets() {
    Insets i = super.insets();
    return new Insets(i.top + 4, i.left + 4,
        i.bottom + 4, i.right + 4);
  }

  public AddBuddyDialog(TIC owner, String presetName, boolean buddyMode) {
    super((buddyMode)?owner.getString(410):owner.getString(401));
    Label     label;
    Panel     superPanel, header, p;
    Vector    groups;
    ChatLog   group;

    this.owner = owner;
    this.buddyMode = buddyMode;

    setBackground(Color.lightGray);
    
    superPanel = new Panel();
    superPanel.setLayout(new BorderLayout(2, 5));

    header = new Panel();
    header.setLayout(new BorderLayout(0, 0));

    p = new Panel();
    p.setLayout(new BorderLayout(0, 0));
    
    if (buddyMode == false) {
      label = new Label(owner.getString(412));
      label.setFont(new Font("Helvetica", Font.PLAIN, 11));
      label.setAlignment(Label.RIGHT);
      p.add("East", label);
    }

    header.add("North", p);

    p = new Panel();
    p.setLayout(new BorderLayout(10, 0));
    p.add("West", new Label(owner.getString(403)));
    
    groupChoice = new Choice();
    
    // The choice is filled in the same order as the source vector, so its selected index can later
    // index that vector directly.
    groups = buddyMode?owner.permitDenyLists:owner.buddyGroups;
    for (int ctr = 0; ctr < groups.size(); ctr++) {
      group = (ChatLog) groups.elementAt(ctr);
      groupChoice.addItem(group.name);
    }
    
    // The same preset value is used both to preselect a matching group entry and, further down, to
    // fill the name field.
    if (presetName != null)
      groupChoice.select(presetName);
    
    p.add("Center", groupChoice);

    if (buddyMode == false) {
      groupField = new TextField(30);
      p.add("East", groupField);
      // Starts the editable group name as the chosen entry, so the user can keep it or type a new
      // group.
      groupField.setText(groupChoice.getSelectedItem());
    }

    header.add("Center", p);
    superPanel.add("North", header);

    p = new Panel();
    p.add(new Label(owner.getString(402)));
    nameField = new TextField(40);
    p.add(nameField);
    superPanel.add("Center", p);
    
    buttonPanel = new ButtonBar(owner, 411, 404);
    superPanel.add("South", buttonPanel);
    add("Center", superPanel);
    pack();
    resize(size().width+owner.widthDeltaAddUI, size().height+owner.heightDeltaAddUI);
    TIC.centerFrame(this);
    show();
    // The text is set and focus requested only after show(), once the frame is on screen.
    nameField.setText(presetName);
    nameField.requestFocus();
  }

  private void submit() {
    String groupName;
    String buddyName;
    ChatLog group;
    boolean update;

    buddyName = nameField.getText();

    // A blank or all-space name shows an error and returns without disposing, so the user can
    // correct it.
    if (buddyName.trim().length() == 0) {
      new MessageDialog(owner, owner.getString(405), owner.getString(406), null);
      return;
    }

    if (buddyMode == true) {
      /*
       * If we are in ``add to blocked/permitted list''
       */
      group = (ChatLog) owner.permitDenyLists.elementAt(groupChoice.getSelectedIndex());
      group.addElement(new Buddy(buddyName));
      owner.toolWindow.refreshList();
    } else {
      /*
       * If we are in ``add to buddy list''...
       */
      groupName = groupField.getText();

      if (groupName.trim().length() == 0) {
        new MessageDialog(owner, owner.getString(405), owner.getString(407), null);
        return;
      }

      update = false;

      // A typed group name that matches no group creates a new group, appended to buddyGroups, and
      // forces a full list refresh.
      group = owner.findGroup(groupName);
      if (group == null) {
        group = new ChatLog(groupName);
        owner.buddyGroups.addElement(group);
        update = true;
      }

      // A name already on any list is not added again, but the list is still refreshed.
      if (owner.findBuddy(buddyName) == null) {
        group.addBuddy(buddyName);
        owner.addBuddy(buddyName);
      } else update = true;

      if (update) owner.refreshBuddyList(true);
      // Without a tool window open, the configuration is sent instead of refreshing a view.
      if (owner.toolWindow != null) owner.toolWindow.refreshList();
      else owner.sendConfig();
    }

    dispose();
  }


  public boolean handleEvent(Event e) {
    if (e.id == Event.ACTION_EVENT) {
        if (e.target == groupChoice) {
        if (groupField != null)
          groupField.setText(groupChoice.getSelectedItem());
        return true;
      } else if (e.target == groupField || (e.target == nameField
          && groupField == null)) {
        submit();
        return true;
      } else if (e.target == nameField && groupField != null) {
        groupField.requestFocus();
        return true;
      } else if (e.target == buttonPanel) {
        // The button code 404 submits and 108 closes; any other code opens mode-specific help.
        int value = ((Integer)e.arg).intValue();
        if (value == 404)
          submit();
        else if (value == 108)
          dispose();
        else if (buddyMode == false)
          owner.showHelp(owner.getString(700));
        else owner.showHelp(owner.getString(701));
      }
    } else if (e.id == Event.KEY_PRESS) {
      // Tab moves from the name field to the group field, and Shift-Tab moves back.
      if (e.key == Event.TAB && e.target == nameField && e.modifiers == 0 &&
          groupField != null) {
        groupField.requestFocus();
        return true;
      } else if (e.key == Event.TAB && e.target == groupField &&
          e.modifiers == Event.SHIFT_MASK) {
        nameField.requestFocus();
        return true;
      }
    } else if (e.id == Event.WINDOW_DESTROY)
      dispose();

    return super.handleEvent(e);
  }
}
