import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A basic vertical menu component used for selecting numeric options.
 * <p>
 * Each entry in the list has a display label and an associated
 * numeric code. This class handles navigation, selection, and drawing of
 * items with optional alignment.
 */
public final class MenuList implements Drawable {

    // -------------------------------------------------------------------------
    // Visual configuration
    // -------------------------------------------------------------------------

    /** Horizontal text anchor inside each cell (Graphics.HCENTER, LEFT or RIGHT). */
    public int align = Graphics.LEFT;

    /** Index of the currently selected item. */
    public int selectedIndex;

    /** Padding around each cell and text block. */
    public int padding;

    /** Spacing value; not read by this class. */
    public int gap;

    /** Number of visible rows in the list viewport. */
    public int visibleRows;

    /** Text color for unselected items. */
    public int textColor;

    /** Border color for each item. */
    public int borderColor;

    /** Background color for unselected items. */
    public int bgColor;

    /** Background color for the currently selected item. */
    public int selectedBgColor;

    /** Text color for the selected item. */
    public int selectedTextColor;

    /** Width of the drawn list area. */
    public int itemWidth;

    /** Height of the drawn list area (auto-calculated). */
    public int contentHeight;

    // -------------------------------------------------------------------------
    // Internal state
    // -------------------------------------------------------------------------

    /** Items stored as [label, code]. */
    private final Vector items = new Vector();

    /** First visible item index for scrolling support. */
    private int topIndex;


    /**
     * Adds an item to the list.
     *
     * @param label display label
     * @param code  numeric identifier
     */
    public void addItem(Object label, int code) {
        Vector item = new Vector();
        item.addElement(label);
        item.addElement(new Integer(code));
        items.addElement(item);
    }


    /** Clears all items and resets scroll/selection. */
    public void clear() {
        items.removeAllElements();
        selectedIndex = 0;
        topIndex = 0;
    }


    /** Returns the number of items in the list. */
    public int size() {
        return items.size();
    }


    /** Returns the code of the currently selected item. */
    public int getSelectedCode() {
        // Each item is [label, Integer code]. The call throws if the list is empty.
        return ((Integer) ((Vector) items.elementAt(selectedIndex)).elementAt(1)).intValue();
    }


    /** Returns the label of the currently selected item. */
    public Object getSelectedItem() {
        return ((Vector) items.elementAt(selectedIndex)).elementAt(0);
    }


    /** Returns the index of the first visible item. */
    public int scrollTop() {
        return topIndex;
    }


    /** Returns the maximum scroll offset. */
    public int maxScrollTop() {
        // This is negative when there are fewer items than visibleRows.
        return items.size() - visibleRows;
    }


    /**
     * Recalculates layout metrics based on the current font and items.
     *
     * @param f the font used for text rendering
     */
    public void measure(Font f) {
        itemWidth = 0;
        for (int i = 0; i < items.size(); i++) {
            int w = f.stringWidth(((Vector) items.elementAt(i)).elementAt(0).toString()) + (padding * 2);
            if (w > itemWidth)
                itemWidth = w;
        }
        // Example: 4 rows, font height 12, padding 2 gives 4 * 16 = 64.
        contentHeight = visibleRows * (f.getHeight() + (padding * 2));
    }


    /**
     * Converts a Y coordinate to the corresponding visible list index.
     */
    public int indexAt(int y, Font f) {
        // y is relative to the list top, and the result counts rows from topIndex. Example: font
        // height 12, padding 2, y 35 gives 35 / 16 = 2.
        return y / (f.getHeight() + (padding * 2));
    }


    /**
     * Computes a new selection index based on navigation direction.
     * Clamps to the list bounds, scrolls to keep the selection visible,
     * and skips non-selectable entries.
     *
     * @param offset direction of movement (+1 = down, -1 = up)
     * @param dir    start point (0 = first item, 2 = last item, otherwise current)
     * @return the updated selection index
     */
    public int moveCursor(int offset, int dir) {
        switch (dir) {
            // dir 0 jumps to the first item before the offset is applied.
            case 0: selectedIndex = 0; topIndex = 0; break;
            // dir 2 jumps to the last item before the offset is applied, so a positive offset is
            // clamped back to it, and scrolls to the last full page.
            case 2: selectedIndex = items.size() - 1; topIndex = Math.max(0, maxScrollTop()); break;
            default: break;
        }

        // Any other dir value moves relative to the current selection.
        selectedIndex += offset;

        // Clamp within range
        if (selectedIndex < 0)
            selectedIndex = 0;
        // Clamping keeps the index valid before getSelectedCode reads it.
        if (selectedIndex >= items.size())
            selectedIndex = items.size() - 1;

        // Skip non-selectable entries (code == -1), turning back at either end of the list
        if (getSelectedCode() == -1)
            if (offset >= 0 && selectedIndex < items.size() - 1 || selectedIndex == 0)
                moveCursor(1, 1);
            else
                moveCursor(-1, 1);

        // Auto-scroll to keep selection visible
        if (offset > 0) {
            // Example: visibleRows 5 and selection 7 gives topIndex 3, showing rows 3 to 7.
            if (selectedIndex >= topIndex + visibleRows)
                topIndex = selectedIndex - visibleRows + 1;
        } else if (offset < 0) {
            if (selectedIndex < topIndex)
                topIndex = selectedIndex;
        }
        return selectedIndex;
    }


    /**
     * Renders the visible list of items starting at the given screen position.
     */
    public void draw(GraphicsContext g, int x, int y) {
        int cellW = itemWidth;
        // Cell height is the font height plus padding above and below.
        int cellH = g.fontHeight + padding * 2;
        int drawX = x;
        // drawX is the text anchor point for the chosen alignment, not the cell's left edge.
        switch (align) {
            case Graphics.HCENTER: drawX += cellW / 2; break;
            case Graphics.LEFT: drawX += padding; break;
            case Graphics.RIGHT: drawX += cellW - padding; break;
        }

        int rowY = y;
        // Half the space below the baseline, used to nudge text vertically in the cell.
        int vertOffset = (g.fontHeight - g.baseline) / 2;

        for (int i = topIndex; i < topIndex + visibleRows && i < items.size(); i++) {
            Vector item = (Vector) items.elementAt(i);

            // background
            if (i == selectedIndex)
                g.setColor(selectedBgColor);
            else
                g.setColor(bgColor);
            // Background and border always start at x, whatever the text alignment.
            g.fillRect(x, rowY, cellW, cellH);

            // border
            g.setColor(borderColor);
            g.drawRect(x, rowY, cellW, cellH);

            // text
            if (i == selectedIndex)
                g.setColor(selectedTextColor);
            else
                g.setColor(textColor);
            // The horizontal alignment is combined with TOP so rowY + padding is the text's top
            // edge.
            g.drawText(item.elementAt(0).toString(), drawX, rowY + padding + vertOffset, align | Graphics.TOP);
            rowY += cellH;
        }
    }
}
