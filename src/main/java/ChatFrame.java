/*
 * Provides one frame class for three instant-message windows, chosen by `mode` in the constructor.
 * Mode 0 composes a new message with a name field and a one-line input. Mode 1 is a conversation
 * with a fixed target, a ChatPanel log and an input line. Mode 2 only asks for a name to look up
 * info. Button-bar values and Enter or Tab keys are routed in `handleEvent` to the owner's send,
 * info, warn, help or forget calls. Most events also reset the owner's idle timer.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Event;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextField;
import java.util.Date;

class ChatFrame extends Frame {
    private ButtonBar choices;
    /**
     * 0 is a new message, 1 a conversation, and 2 an info lookup. Only the widgets built for that
     * mode exist.
     */
    private int mode;
    private TextField input;
    /**
     * Set only in mode 1. It is null otherwise, so recipients are read from `nameField`, and
     * `forgetIm` runs only for conversations.
     */
    private String target;
    private ChatPanel log;
    private TextField nameField;
    private TIC owner;

    public boolean handleEvent(Event e) {
        if(e.id == Event.ACTION_EVENT) {
            if(e.target == nameField) {
                // In mode 2, Enter in the name field performs the lookup and closes. In mode 0 it
                // moves focus on to the message input.
                if(mode == 2) {
                    owner.getBuddyInfo(nameField.getText());
                    dispose();
                }
                else {
                    input.requestFocus();
                }

                return true;
            }
            else if(e.target == input) {
                // Sending from the input closes the window only when there is no fixed target,
                // which means mode 0. A conversation stays open.
                if(submitInput() && target == null) {
                    dispose();
                }
                return true;
            }
            else if(e.target == choices) {
                switch(((Integer)e.arg).intValue()) {
                case 101:
                    if(mode == 0)
                        owner.showHelp(owner.getString(705));
                    else if(mode == 1)
                        owner.showHelp(owner.getString(706));
                    else if(mode == 2)
                        owner.showHelp(owner.getString(707));
                    break;

                case 103:
                case 115:
                    // Info goes to the fixed target if one exists, otherwise to the typed name.
                    // Only the lookup window closes afterward.
                    String name = (target != null)? target : nameField.getText();
                    owner.getBuddyInfo(name);
                    if(mode == 2) {
                        dispose();
                    }
                    break;

                case 108:
                case 109:
                    // The owner forgets the conversation only when this window had a fixed target.
                    dispose();
                    if(target != null)
                        owner.forgetIm(target);
                    break;

                case 110:
                    if(submitInput() && target == null) {
                        dispose();
                    }
                    break;

                case 111:
                    owner.sendEvil(target, false);
                    break;
                }
            }
        }
        else if(e.id == Event.KEY_PRESS) {
            // Tab without modifiers moves from the name field to the input. This is skipped in
            // mode 2, which builds no input field.
            if((e.key == '\t') && (e.target == nameField) && (e.modifiers == 0) && (mode != 2)) {
                input.requestFocus();
                return true;
            }
        }
        else if(e.id == Event.WINDOW_DESTROY) {
            dispose();
            if(target != null)
                owner.forgetIm(target);
        }

        // AWT ids in the 200s are window events. Together with focus gain and mouse-enter, they
        // leave the idle timer alone.
        if((e.id / 100 != 2) && (e.id != Event.GOT_FOCUS) && (e.id != Event.MOUSE_ENTER)) {
            owner.resetIdleTimer();   //this message isn't idle input from the user so reset timer
        }

        return super.handleEvent(e);
    }

    public void appendMessage(String sender, boolean autoResponse,
              String text, boolean highlight) {
        if(autoResponse) {
            // Auto-responses get an extra marker string after the sender's name.
            sender += " " + owner.getString(606);
        }
        // Characters 11 to 19 of `Date.toString()`'s fixed layout are the HH:mm:ss time of day.
        String timestamp = "<black_><B>" + (new Date()).toString().substring(11,19);
        // the sender is shown in red when highlighted, otherwise in blue
        String header = " <red_>" + sender + ":<black_></B>";
        if(!highlight)
            header = " <blue_>" + sender + ":<black_></B>";
        String message = timestamp + header + text;

        // Needs the log panel, which only mode 1 builds.
        log.appendText(message);
        toFront();
        show();
        toFront();
    }

    /**
     * Returns true only if the message was sent. Blank text or text over 950 characters shows an
     * error dialog and keeps the input as it was.
     */
    private boolean submitInput() {
        // This local `target` shadows the field: it is the fixed target or, if there is none, the
        // typed name.
        String target = (this.target != null)? this.target : nameField.getText();
        String text = input.getText();
        if(text.trim().length() == 0) {
            new MessageDialog(owner, owner.getString(604),
                      owner.getString(605), null);
            return false;
        }
        else if(text.length() > 950) {
            new MessageDialog(owner, owner.getString(604),
                      owner.getString(150), null);
            return false;
        }

        // The input is cleared before sending, so the field is empty once the message has gone.
        input.setText("");
        owner.sendIm(target, text, false);

        return true;
    }

    public ChatFrame(TIC owner, String target, int mode) {
        super("");

        this.owner = owner;

    Container container = new Panel();
    container.setLayout(new BorderLayout(0,4));
    setBackground(Color.lightGray);

    this.mode = mode;
    if(mode == 1) {
        setTitle(owner.getFormattedString(602, target));
        this.target = target;
        container.add("Center", log = new ChatPanel(owner));

        Panel p = new Panel();
        p.setLayout(new GridLayout(2,0));
        container.add("South", p);

        input = new TextField(60);
        p.add(input);

        choices = new ButtonBar(owner, 621, 110);
        p.add(choices);

        add("Center", container);
        pack();
        // A conversation keeps its packed size, adjusted by the owner's IM-UI deltas.
        resize(size().width + owner.widthDeltaIMUI,
           size().height + owner.heightDeltaIMUI);

        input.requestFocus();
    }
    else if(mode == 0) {
        setTitle(owner.getString(601));
        this.target = null;

        Panel p = new Panel();
        p.setLayout(new FlowLayout(FlowLayout.LEFT));
        p.add(new Label(owner.getString(603)));
        // In mode 0, `target` is the prefilled name and must not be null, because it is compared
        // with "" below.
        nameField = new TextField(target, 16);
        p.add(nameField);
        container.add("North", p);

        input = new TextField(40);
        container.add("Center", input);

        choices = new ButtonBar(owner, 620, 110);
        container.add("South", choices);

        add("Center", container);
        pack();
        resize(350 + owner.widthDeltaIMUI, size().height + owner.heightDeltaIMUI);

        // Focus goes to the name field when no recipient was given, otherwise straight to the
        // message input.
        if(target.equals(""))
            nameField.requestFocus();
        else
            input.requestFocus();
    }
    else if(mode == 2) {
        this.target = null;
        setTitle(owner.getString(650));

        Panel p = new Panel();
        p.setLayout(new FlowLayout(FlowLayout.LEFT));
        p.add(new Label(owner.getString(651)));
        nameField = new TextField(target, 16);
        p.add(nameField);
        container.add("North", p);

        choices = new ButtonBar(owner, 622, 115);
        container.add("South", choices);

        add("Center", container);
        pack();
        // The lookup window has a fixed width of 250, adjusted by the owner's width delta.
        resize(250 + owner.widthDeltaIMUI,
           size().height + owner.heightDeltaIMUI);

        nameField.requestFocus();
    }

        TIC.centerFrame(this);
        show();
    }

    public Insets insets() {
        Insets i = super.insets();
        return new Insets(i.top + 4, i.left + 4,
          i.bottom + 4, i.right + 4);
    }

    /**
     * Only modes 0 and 1 create the input field.
     */
    public void setInputText(String text) {
        input.setText(text);
    }
}
