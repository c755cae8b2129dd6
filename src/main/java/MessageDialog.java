/*
 * Shows a titled one-line message with a button bar. When a target URL is given, the bar is built
 * with a different label set, and a button other than close opens that URL through the owner.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Event;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Panel;

class MessageDialog extends Frame {
  private ButtonBar buttonPanel;
  private TIC     owner;
  private String  targetURL;
  
  public boolean handleEvent(Event e) {
    if (e.id == Event.WINDOW_DESTROY)
      dispose();

    else if (e.id == Event.ACTION_EVENT && e.target == buttonPanel) {
      // Code 112 closes the window; any other button opens targetURL.
      if (((Integer)e.arg).intValue() == 112)
        dispose();
      else owner.showUrl(owner.getString(113), targetURL);
    }

    return super.handleEvent(e);
  }



  public MessageDialog(TIC owner, String title, String message, String targetURL) {
    super(title);
    Panel     superPanel;

    this.owner = owner;
    this.targetURL = targetURL;
    setBackground(Color.lightGray);
    
    superPanel = new Panel();
    superPanel.setLayout(new BorderLayout(0, 4));
    superPanel.add("North", new Label(message));
    
    // A null URL picks the plain button set, so the URL-opening path is only offered when a URL
    // exists.
    if (targetURL != null) 
      buttonPanel = new ButtonBar(owner, 162, 0);
    else
      buttonPanel = new ButtonBar(owner, 161, 0);

    superPanel.add("South", buttonPanel);
    add("Center", superPanel);
    pack();
    resize(size().width+owner.widthDeltaMsgUI, size().height+owner.heightDeltaMsgUI);

    TIC.centerFrame(this);
    show();
  }

  /**
   * Adds a 4-pixel margin on every side of the frame's own insets.
   */
  public Insets insets() {
    Insets i = super.insets();
    return new Insets(i.top + 4, i.left + 4,
        i.bottom + 4, i.right + 4);
  }
}
