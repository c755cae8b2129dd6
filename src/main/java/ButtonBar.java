/*
 * Draws a row of text-only buttons on a Canvas and turns clicks into ACTION_EVENTs carrying the
 * clicked item's integer value. Items come from a space-separated list of ids in an owner string;
 * each id also selects that item's label string. `layoutItems` measures the labels and spaces them
 * evenly; the layout is dropped on reshape or relabel and rebuilt on the next paint. Mouse events
 * track the hovered item and a pressed state, which `paint` draws as a raised or sunken border.
 */
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;

class ButtonBar extends Canvas {
    private int gap;
    /**
     * 2 while the mouse button is held down, 1 otherwise. It only changes how the selected item is
     * drawn.
     */
    private int pressState;
    private int[] itemWidths;
    /**
     * The ids parsed at construction. They stay fixed while `setItemValue` changes `itemValues`
     * and `labels`, so enable and relabel lookups keep matching.
     */
    private int[] itemIds;
    private int[] itemX;
    private Font boldFont;
    private static Color highlightColor = new Color(0, 102, 255);
    private int boldBaseline;
    private int[] itemValues;
    private Font plainFont;
    private int totalWidth;
    /**
     * Index of the item under the pointer, or -1 for none.
     */
    private int selected = -1;
    private String[] labels;
    private boolean[] enabledFlags;
    private int plainBaseline;
    private int boldValue;

    public void paint(Graphics g) {
        Dimension d = size();

        // Layout is pending after construction without graphics, after a reshape, or after a
        // relabel. The background is filled only then, because `update` paints without clearing.
        if(itemWidths == null) {
            layoutItems();
            g.setColor(Color.lightGray);
            g.fillRect(1,1,d.width-3,d.height-3);
        }

        g.setColor(Color.gray);
        g.drawRect(0,0,d.width-1,d.height-1);

        for(int i=0; i<itemX.length; i++) {
            if(i == selected) {
                Color light = Color.white;
                Color dark = Color.black;
                Color text = Color.blue;

                // While pressed, the light and dark edges swap to give a sunken look, and the text
                // uses the highlight color.
                if(pressState == 2) {
                    light = Color.black;
                    dark = Color.white;
                    text = highlightColor;
                }

                g.setColor(light);
                g.drawLine(itemX[i]-5, 5, itemX[i]+itemWidths[i]+5, 5);
                g.drawLine(itemX[i] - 5, 5, itemX[i] - 5, d.height - 6);

                g.setColor(dark);
                g.drawLine(itemX[i] + itemWidths[i] + 5, 5, itemX[i] + itemWidths[i] + 5, d.height - 6);
                g.drawLine(itemX[i] - 5, d.height - 6, itemX[i] + itemWidths[i] + 5, d.height - 6);

                g.setColor(text);
            }
            else {
                // A light-gray rectangle over the border position erases any raised border left
                // from an earlier hover.
                g.setColor(Color.lightGray);
                g.drawRect(itemX[i] - 5, 5, itemWidths[i] + 10, d.height - 11);

                // Disabled items draw their label in white.
                if(enabledFlags[i])
                    g.setColor(Color.black);
                else
                    g.setColor(Color.white);
            }

            // The bold item is chosen by value, not by index, so relabeling an item to `boldValue`
            // makes it bold.
            if(itemValues[i] == boldValue) {
                g.setFont(boldFont);
                g.drawString(labels[i], itemX[i], boldBaseline);
                g.setFont(plainFont);
            }
            else {
                g.drawString(labels[i], itemX[i], plainBaseline);
            }
        }
    }

    public void layoutItems() {
        Dimension d = size();

        Graphics g = getGraphics();
        // Before the canvas can give a Graphics, this returns with `itemWidths` still null, so
        // `paint` and `preferredSize` try again later.
        if(g == null)
            return;

        itemWidths = new int[labels.length];
        itemX = new int[labels.length];

        plainFont = g.getFont();
        boldFont = new Font(plainFont.getName(), Font.BOLD, plainFont.getSize());
        FontMetrics plainFM = g.getFontMetrics(plainFont);
        FontMetrics boldFM = g.getFontMetrics(boldFont);

        totalWidth = 0;
        for(int i=0; i<labels.length; i++) {
            if(itemValues[i] == boldValue)
                itemWidths[i] = boldFM.stringWidth(labels[i]);
            else
                itemWidths[i] = plainFM.stringWidth(labels[i]);

            totalWidth += itemWidths[i];
        }
        // Free width is split into one more gap than there are items. Example: width 250 and label
        // widths 40, 60 and 50 (total 150) give gap 100/4 = 25, placing items at x = 25, 90 and
        // 175.
        gap = (d.width - totalWidth) / (itemWidths.length + 1);
        itemX[0] = gap;

        for(int i=1; i<itemX.length; i++)
            itemX[i] = itemX[i-1] + itemWidths[i-1] + gap;

        // Centers the font's line height in the bar and then moves up by the descent. Example:
        // height 32, font height 15 and descent 3 give (47/2) - 3 = 20.
        boldBaseline = ((d.height + boldFM.getHeight()) / 2) - boldFM.getDescent();
        plainBaseline = ((d.height + plainFM.getHeight()) / 2) - plainFM.getDescent();
        g.dispose();
    }

    public void reshape(int x, int y, int width, int height) {
        // Any size change drops the layout so that gaps and baselines are recomputed for the new
        // size.
        itemWidths = null;
        super.reshape(x, y, width, height);
    }

    /**
     * Matches against the fixed ids, so this still works after `setItemValue` has changed an
     * item's value.
     */
    public void setItemEnabled(int id, boolean b) {
        for(int i=0; i<itemIds.length; i++) {
            if(id == itemIds[i])
                enabledFlags[i] = b;
        }

        repaint();
    }

    public ButtonBar(TIC owner, int choiceListId, int boldItem) {
        String str = owner.getString(choiceListId);
        // Each token becomes both value and id. A token that fails to parse leaves 0 in both
        // arrays.
        String[] token = TIC.split(str, ' ');
        itemValues = new int[token.length];
        itemIds = new int[token.length];
        for(int i=0; i<token.length; i++) {
            try {
                itemValues[i] = Integer.parseInt(token[i]);
                itemIds[i] = itemValues[i];
            }
            catch(Exception e) {
            }
        }

        setBackground(Color.lightGray);

        labels = new String[itemValues.length];
        enabledFlags = new boolean[itemValues.length];
        for(int i=0; i<itemValues.length; i++) {
            labels[i] = owner.getString(itemValues[i]);
            enabledFlags[i] = true;
        }

        boldValue = boldItem;

        // This may return early if no Graphics is available yet. See `layoutItems`.
        layoutItems();
    }

    public void setItemValue(TIC owner, int id, int newId) {
        for(int i=0; i<itemIds.length; i++) {
            if(id == itemIds[i]) {
                itemValues[i] = newId;
                labels[i] = owner.getString(newId);
            }
        }

        itemWidths = null;
        repaint();
    }

    /**
     * Returns -1 before layout, outside the bounds, in the gaps, or on a disabled item. Label
     * edges are excluded by the strict comparisons.
     */
    public int indexAt(int x, int y) {
        if(itemWidths == null)
            return -1;

        Dimension d = size();
        if(!(x < 0 || y < 0 || x > d.width || y > d.height)) {
            for(int i=0; i<itemX.length; i++) {
                if(x > itemX[i] && x < itemX[i] + itemWidths[i]) {
                    if(enabledFlags[i])
                        return i;
                    else
                        return -1;
                }
            }
        }
        return -1;
    }

    /**
     * Skips the default background clear and paints directly over the current contents.
     */
    public void update(Graphics g) {
        paint(g);
    }

    public boolean handleEvent(Event e) {
        int i;

        switch(e.id) {
        case Event.MOUSE_DOWN:
            pressState = 2;
            selected = indexAt(e.x, e.y);
            repaint();
            break;

        case Event.MOUSE_UP:
            pressState = 1;
            selected = indexAt(e.x, e.y);
            // The action event carries the item's current value. There is no break, so control
            // falls into MOUSE_MOVE, which resets `pressState` and recomputes the index; the same
            // index there triggers no second repaint.
            if(selected != -1)
                super.deliverEvent(new Event(this, 0, Event.ACTION_EVENT,
                  e.x, e.y, 0, 0, new Integer(itemValues[selected])));
            repaint();
        case Event.MOUSE_MOVE:
            pressState = 1;
            i = indexAt(e.x, e.y);
            if(i != selected) {
                selected = i;
                repaint();
            }
            break;

        case Event.MOUSE_EXIT:
            // Leaving the canvas clears the hover highlight.
            selected = -1;
            repaint();
            break;

        case Event.MOUSE_DRAG:
            selected = indexAt(e.x, e.y);
            repaint();
            break;
        }

        return super.handleEvent(e);
    }

    public Dimension preferredSize() {
        if(itemWidths == null)
            layoutItems();

        // Each of the n + 1 gaps gets 11 pixels, plus the label widths, at a fixed height of 32.
        // Example: 3 labels totaling 150 give 44 + 150 = 194.
        return new Dimension(11 * (labels.length + 1) + totalWidth, 32);
    }
}
