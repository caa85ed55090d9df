import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A multi-line text rendering container that manages word wrapping,
 * per-line colors, and scrolling.
 * <p>
 * Each line entry is stored as [text, color]. {@code TextBox} can
 * wrap text to the available width, render it to a {@link GraphicsContext},
 * and handles scroll offsets internally.
 */
public final class TextBox implements Drawable {

    // -------------------------------------------------------------------------
    // Visual configuration
    // -------------------------------------------------------------------------

    /** Horizontal text anchor inside the box (Graphics.HCENTER, LEFT or RIGHT). */
    public int align = Graphics.LEFT;

    /** Padding between the border and text content. */
    public int padding;

    /** Horizontal text inset used for left alignment and wrapping. */
    public int margin;

    /** Total width of the box, measured in pixels. */
    public int width;

    /** Height of the box background and border in pixels. */
    public int height;

    /** Number of visible text lines that fit vertically. */
    public int visibleLines;

    /** Border color of the text box. */
    public int borderColor;

    /** Fill color for the text box background. */
    public int fillColor;

    /** Vertical scroll offset (first visible line index). */
    public int scrollTop;


    // -------------------------------------------------------------------------
    // Internal content
    // -------------------------------------------------------------------------

    /** Vector of lines, each stored as [text, color]. */
    private final Vector lines = new Vector();


    // -------------------------------------------------------------------------
    // Mutators
    // -------------------------------------------------------------------------

    /**
     * Adds a word-wrapped string to the buffer.
     * <p>
     * The text is automatically wrapped to fit within {@link #width}
     * using the supplied font. Escaped newlines ("\\n") are honored.
     *
     * @param text text to display
     * @param c color to apply to this entry
     * @param f font used for width measurement
     */
    public void addWrapped(Object text, int c, Font f) {
        // Wrapping uses width minus padding and margin as the usable width.
        Vector wrapped = wrapText(text.toString(), f, width, padding, margin);
        Enumeration e = wrapped.elements();
        while (e.hasMoreElements())
            addLine(e.nextElement(), c);
    }


    /**
     * Appends a single pre-sized line entry to the buffer.
     *
     * @param text visible text
     * @param c color of the line
     */
    public void addLine(Object text, int c) {
        Vector item = new Vector();
        item.addElement(text);
        item.addElement(new Integer(c));
        lines.addElement(item);
    }


    /**
     * Appends text directly to the last StringBuffer entry.
     * <p>
     * Used by {@link TextPager} to extend partially filled lines.
     *
     * @param str string to append
     */
    public void appendText(String str) {
        // The last line's text must be a StringBuffer, as TextPager adds it; a String there throws
        // ClassCastException.
        if (lines.size() > 0)
            if (((Vector) lines.lastElement()).size() > 0)
                ((StringBuffer) ((Vector) lines.lastElement()).firstElement()).append(str);
    }

    /** Removes all content and resets scroll offset. */
    public void clear() {
        lines.removeAllElements();
        scrollTop = 0;
    }


    // -------------------------------------------------------------------------
    // Queries
    // -------------------------------------------------------------------------

    /** Returns the maximum legal scroll offset. */
    public int maxScroll() {
        // This is negative when there are fewer lines than visibleLines.
        return lineCount() - visibleLines;
    }


    /** Returns the number of stored lines. */
    public int lineCount() {
        return lines.size();
    }


    /** Returns how many lines can fit within the given height. */
    public int linesFitting(int height, Font f) {
        // Example: height 100, padding 4, font height 12 gives 92 / 12 = 7 lines.
        return (height - padding * 2) / f.getHeight();
    }


    /** Returns the total pixel height needed for a given number of lines. */
    public int heightForLines(int rows, Font f) {
        // Example: 7 lines at font height 12 with padding 4 gives 84 + 8 = 92.
        return rows * f.getHeight() + padding * 2;
    }


    // -------------------------------------------------------------------------
    // Navigation / scrolling
    // -------------------------------------------------------------------------

    /**
     * Adjusts the scroll offset, anchoring to the top or bottom when needed.
     *
     * @param offset directional offset (+1 = down, -1 = up)
     * @param anchor 0 = top, 2 = bottom
     */
    public void scroll(int offset, int anchor) {
        switch (anchor) {
            case 0: scrollTop = 0; break;
            // Anchor 2 starts past the end and relies on the clamp below to settle at the last
            // full page.
            case 2: scrollTop = lineCount() - 1; break;
        }

        scrollTop += offset;

        // The upper clamp runs first, so with fewer lines than visibleLines the lower clamp brings
        // scrollTop back to 0.
        if (scrollTop > lines.size() - visibleLines)
            scrollTop = lines.size() - visibleLines;

        if (scrollTop < 0)
            scrollTop = 0;
    }


    // -------------------------------------------------------------------------
    // Drawing
    // -------------------------------------------------------------------------

    /**
     * Renders visible lines using the provided {@link GraphicsContext}.
     * <p>
     * Scroll offset and alignment are respected.
     *
     * @param g drawing context
     * @param x origin X coordinate
     * @param y origin Y coordinate
     */
    public void draw(GraphicsContext g, int x, int y) {
        int xAnchor = x;
        switch (align) {
            case Graphics.HCENTER: xAnchor += width / 2; break;
            case Graphics.LEFT: xAnchor += margin; break;
            case Graphics.RIGHT: xAnchor += width - padding; break;
        }

        // box background and border
        g.setColor(fillColor);
        // The box is always height tall, whatever the number of lines.
        g.fillRect(x, y, width, height);
        g.setColor(borderColor);
        g.drawRect(x, y, width, height);

        int drawY = y + padding;
        // Half the space below the baseline, matching MenuList's vertical text offset.
        int baselineOffset = (g.fontHeight - g.baseline) / 2;

        // draw each visible line
        for (int i = scrollTop; i < scrollTop + visibleLines && i < lineCount(); i++) {
            Vector entry = (Vector) lines.elementAt(i);
            g.setColor(((Integer) entry.elementAt(1)).intValue());
            g.drawText(entry.elementAt(0).toString(), xAnchor, drawY + baselineOffset, align | Graphics.TOP);
            // Lines are stacked at exact font height with no extra spacing.
            drawY += g.fontHeight;
        }
    }


    // -------------------------------------------------------------------------
    // Static helper
    // -------------------------------------------------------------------------

    /**
     * Splits input text into wrapped lines based on width and font metrics.
     * <p>
     * Supports escaped newlines ("\\n").
     *
     * @param text input string
     * @param f font to measure with
     * @param maxWidth width limit in pixels
     * @param padding horizontal padding
     * @param margin horizontal margin
     * @return a Vector of wrapped line strings
     */
    public static Vector wrapText(String text, Font f, int maxWidth, int padding, int margin) {
        // Example: maxWidth 120, padding 4, margin 6 leaves 110 pixels for text.
        maxWidth -= margin + padding;
        Vector out = new Vector();
        String line = new String();
        boolean done = false;
        for (int idx = 0, start = 0; !done;) {
            int w = 0;
            for (start = idx; ; idx++) {
                // end of text: the rest forms the last line
                if (idx >= text.length()) {
                    // Empty text, or text ending in an escaped newline, yields a final empty line.
                    line = text.substring(start, text.length());
                    done = true;
                    break;
                }

                // Widths are summed per character with charWidth, so kerning is ignored.
                char c = text.charAt(idx);

                // escaped newline
                if ('\\' == c && idx + 1 < text.length() && text.charAt(idx + 1) == 'n') {
                    // The two-character escape is consumed and not copied into either line.
                    line = text.substring(start, idx);
                    idx += 2;
                    break;
                }

                // Characters are added while the running width stays within the limit.
                int mw = f.charWidth(c);
                if (w + mw <= maxWidth) {
                    w += mw;
                    continue;
                }

                // break at the last space before the overflowing character
                if (text.charAt(idx) != ' ') {
                    // Walks back from the overflowing character to the nearest earlier space in
                    // this line.
                    int sp = idx;
                    while (sp > start)
                        if (text.charAt(--sp) == ' ')
                            break;
                    // With no space in the line, it breaks hard, and the overflowing character
                    // starts the next line. A first character wider than the line takes it alone.
                    if (sp == start) {
                        if (idx == start)
                            idx++;
                        line = text.substring(start, idx);
                        break;
                    }

                    // The space itself is dropped, and the next line begins right after it.
                    line = text.substring(start, sp);
                    idx = sp + 1;
                    break;
                }

                // An overflowing space is dropped instead of starting the next line.
                line = text.substring(start, idx);
                idx++;
                break;
            }

            // store the finished line
            out.addElement(line);
        }

        return out;
    }
}
