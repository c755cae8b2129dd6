/*
 * Builds and drives a window for editing the owner's buddy groups and its permit/deny lists. Two
 * radio tabs switch a CardLayout between a buddy card and a permit card. Each switch also repoints
 * `entries` and `activeList` at the matching vector and AWT List, then rebuilds that list. The
 * permit card's three radio options write `owner.permitMode` directly. The button bar adds entries
 * through AddBuddyDialog, removes the selected entry, shows help or closes the window. Closing
 * calls `owner.syncPermitLists` only if something on the permit side changed.
 */
import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Checkbox;
import java.awt.CheckboxGroup;
import java.awt.Color;
import java.awt.Container;
import java.awt.Event;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.List;
import java.awt.Panel;
import java.util.Vector;

class BuddyPermitFrame extends Frame {
    private Checkbox permitOption;
    /**
     * The group vector whose contents `activeList` shows. It is always reassigned together with
     * `activeList`, so `refreshList` and the removal walk read the same data the user sees.
     */
    private Vector entries;
    private Checkbox noneOption;
    private TIC owner;
    private Panel cards;
    /**
     * Set only by permit-mode changes and by permit-tab add or remove. Buddy-tab edits never set
     * it. On close it decides whether `owner.syncPermitLists` runs.
     */
    private boolean dirty;
    private List permitList;
    private List activeList;
    private Checkbox buddyTab;
    private Checkbox permitTab;
    private ButtonBar buttons;
    private Checkbox denyOption;
    private List buddyList;
    private CardLayout cardLayout;

    /**
     * Adds a 4-pixel margin on every side of the frame's own insets.
     */
    public Insets insets() {
        Insets i = super.insets();
        return new Insets(i.top + 4, i.left + 4,
          i.bottom + 4, i.right + 4);
    }

    public BuddyPermitFrame(TIC owner) {
        super(owner.getString(450));

        dirty = false;

        this.owner = owner;

        Container container = new Panel();
    container.setLayout(new BorderLayout(2,5));
        setBackground(Color.lightGray);

        CheckboxGroup g = new CheckboxGroup();
        Panel tabPanel = new Panel();
        container.add("North", tabPanel);
        tabPanel.add(buddyTab = new Checkbox(owner.getString(451), g, true));
        tabPanel.add(permitTab = new Checkbox(owner.getString(452), g, false));

        cards = new Panel();
        cards.setLayout(cardLayout = new CardLayout());
        container.add("Center", cards);

        Panel bpanel = new Panel();
        bpanel.setLayout(new BorderLayout(0,5));
        bpanel.add("Center", buddyList = new List());
        cards.add("Buddy", bpanel);

        bpanel = new Panel();
        bpanel.setLayout(new BorderLayout(0,5));
        Panel npanel = new Panel();
        npanel.setLayout(new GridLayout(0,1));
        CheckboxGroup pn = new CheckboxGroup();
        // The initial radio choice comes from `owner.permitMode`: null checks "none", and "permit"
        // or "deny" checks the matching option. Any other string leaves all three unchecked.
        npanel.add(noneOption = new Checkbox(owner.getString(453),
                     pn, (owner.permitMode == null)));
        npanel.add(permitOption = new Checkbox(owner.getString(454),
                           pn, (owner.permitMode != null) &&
                           owner.permitMode.equals("permit")));
        npanel.add(denyOption = new Checkbox(owner.getString(455),
                         pn, (owner.permitMode != null) &&
                         owner.permitMode.equals("deny")));
        noneOption.setFont(new Font("Helvetica", Font.PLAIN, 11));
        permitOption.setFont(new Font("Helvetica", Font.PLAIN, 11));
        denyOption.setFont(new Font("Helvetica", Font.PLAIN, 11));

        bpanel.add("North", npanel);
        bpanel.add("Center", permitList = new List());
        cards.add("Permit", bpanel);

        buttons = new ButtonBar(owner, 460, 0);
        container.add("South", buttons);

        add("Center", container);

        pack();
        // The packed size is replaced by a fixed 250x400, adjusted by the owner's edit-UI deltas.
        resize(250 + owner.widthDeltaEditUI, 400 + owner.heightDeltaEditUI);

        TIC.centerFrame(this);
        // The frame is shown before it is filled. The buddy card and tab are selected first, so
        // `entries` and `activeList` must point at the buddy data before `refreshList` runs.
        show();

        entries = owner.buddyGroups;
        activeList = buddyList;

        refreshList();
    }

    public boolean handleEvent(Event e) {
        if(e.id == Event.ACTION_EVENT) {
            if(e.target == buddyTab) {
                cardLayout.show(cards, "Buddy");
                entries = owner.buddyGroups;
                activeList = buddyList;
                refreshList();
            }
            else if(e.target == permitTab) {
                cardLayout.show(cards, "Permit");
                entries = owner.permitDenyLists;
                activeList = permitList;
                refreshList();
            }
            else if(e.target == noneOption) {
                // Each option writes `permitMode` only when the value really changes, so clicking
                // the already-chosen option leaves `dirty` untouched.
                if(owner.permitMode != null) {
                    owner.permitMode = null;
                    dirty = true;
                }
            }
            else if(e.target == permitOption) {
                if((owner.permitMode == null) || owner.permitMode.equals("deny")) {
                    owner.permitMode = "permit";
                    dirty = true;
                }
            }
            else if(e.target == denyOption) {
                if((owner.permitMode == null) || owner.permitMode.equals("permit")) {
                    owner.permitMode = "deny";
                    dirty = true;
                }
            }
            else if(e.target == buttons) {
                int arg = ((Integer)e.arg).intValue();
                if(arg == 404) {
                    // Member lines begin with a space. A selected member, or no selection, opens
                    // the dialog without a group, while a selected header passes its own text as
                    // the group.
                    String group = activeList.getSelectedItem();
                    if((group == null) || (group.charAt(0) == ' '))
                        new AddBuddyDialog(owner, null, permitTab.getState());
                    else
                        new AddBuddyDialog(owner, group, permitTab.getState());
                    // On the permit tab the window is marked dirty as soon as the dialog is
                    // opened, whatever the dialog later does.
                    if(permitTab.getState())
                        dirty = true;
                }
                else if(arg == 456) {
                    String selected = activeList.getSelectedItem();
                    int index = activeList.getSelectedIndex();
                    if(selected != null) {
                        // A member is found by walking the flat list index. Each group header uses
                        // one step and each member one more, until index reaches 0 at a member
                        // whose normalized name matches. Example: "Friends", "    bob", "Work", "
                        // amy" with amy (index 3) selected. The Friends header takes index to 2
                        // and bob to 1. The Work header takes it to 0, so amy is tested at 0 and
                        // removed.
                        if(selected.charAt(0) == ' ') {
                            String name = TIC.normalizeName(selected);
                            int g=0;
                            while((index > 0)) {
                                ChatLog entry = (ChatLog)entries.elementAt(g);
                                index--;
                                for(int i=0; i<entry.size(); i++) {
                                    Buddy buddy = (Buddy)entry.elementAt(i);
                                    if((index == 0)
                                    && TIC.normalizeName(buddy.name).equals(name)) {
                                        entry.removeElement(buddy);
                                        if(buddyTab.getState()) {
                                            // `owner.removeBuddy` is called only when
                                            // `owner.findBuddy` no longer finds the name after
                                            // this group's copy is gone.
                                            if(owner.findBuddy(name) == null)
                                                owner.removeBuddy(selected);
                                        }
                                        else {
                                            dirty = true;
                                        }
                                        break;
                                    }
                                    index--;
                                }

                                g++;
                            }
                        }
                        else {
                            // Whole groups are removed only on the buddy tab. Removing a
                            // permit-tab header changes nothing apart from the refresh below.
                            if(buddyTab.getState() == true) {
                                Vector entry = owner.findGroup(selected);
                                entries.removeElement(entry);
                                for(int i=0; i<entry.size(); i++) {
                                    Buddy buddy = (Buddy)entry.elementAt(i);
                                    if(owner.findBuddy(buddy.name) == null)
                                        owner.removeBuddy(buddy.name);
                                }
                            }
                        }
                    }
                    // The list is rebuilt after every removal attempt so that the displayed
                    // indices again match `entries` for the next walk.
                    refreshList();
                }
                else if(arg == 109) {
                    // Button 109 and the window-destroy event below both close through the owner,
                    // then push permit changes only if `dirty` is set.
                    owner.closeToolWindow();
                    if(dirty) {
                        owner.syncPermitLists();
                    }
                }
                else {
                    // Any other button value opens help, picking the text for whichever tab is
                    // active.
                    if(buddyTab.getState())
                        owner.showHelp(owner.getString(703));
                    else
                        owner.showHelp(owner.getString(704));
                }
            }
        }
        else if(e.id == Event.WINDOW_DESTROY) {
            owner.closeToolWindow();
            if(dirty) {
                owner.syncPermitLists();
            }
        }

        return super.handleEvent(e);
    }

    /**
     * Flattens `entries` into `activeList`: each group's name, then each member prefixed by four
     * spaces. That prefix is what the `charAt(0) == ' '` checks and the index walk in
     * `handleEvent` rely on.
     */
    public void refreshList() {
        // The list is disabled while it is cleared and refilled, then enabled again at the end.
        activeList.enable(false);

        if(activeList.countItems() != 0)
            activeList.clear();

        for(int i=0; i<entries.size(); i++) {
            ChatLog entry = (ChatLog)entries.elementAt(i);
            activeList.addItem(entry.name);
            for(int j=0; j<entry.size(); j++) {
                Buddy buddy = (Buddy)entry.elementAt(j);
                activeList.addItem("    " + buddy.name);
            }
        }

        activeList.enable(true);
    }
}
