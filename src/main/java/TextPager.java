import java.util.Vector;

import javax.microedition.lcdui.Font;

/**
 * Manages multi-page text layout for dialog playback.
 * <p>
 * A {@code TextPager} wraps input text into lines that fit within a {@link TextBox}
 * and moves through an array of pages one at a time, applying a single text color.
 */
public class TextPager implements Drawable {

    // -------------------------------------------------------------------------
    // Fields
    // -------------------------------------------------------------------------

    /** Current rendering state: 0 = idle, 1 = active, 2 = transitioning. */
    public int state;

    /** Text color applied to new lines. */
    public int color = 0;

    /** Destination layout object that renders wrapped lines. */
    private final TextBox layout;

    /** Pending lines awaiting layout. */
    private Vector pending;

    /** Array of all pages to render sequentially. */
    private String[] texts;

    /** Current page index. */
    private int pageIndex;


    // -------------------------------------------------------------------------
    // Construction
    // -------------------------------------------------------------------------

    /**
     * Creates a new pager linked to a {@link TextBox} layout.
     *
     * @param layout target layout object for rendering text
     */
    public TextPager(TextBox layout) {
        this.layout = layout;
    }


    // -------------------------------------------------------------------------
    // Control
    // -------------------------------------------------------------------------

    /**
     * Initializes playback with an array of text pages.
     *
     * @param pages array of string pages
     * @param font  font used for layout wrapping
     */
    public void setText(String[] pages, Font font) {
        // pages must hold at least one entry, since page 0 is loaded at once. The array is kept as
        // given.
        texts = pages;
        pageIndex = 0;
        loadPage(texts[pageIndex], font);
        state = 1;
    }


    /**
     * Moves pending text into the layout when active.
     *
     * @param font active font for measurement
     */
    public synchronized void update(Font font) {
        // Synchronized with advance: the game thread and a key press may both reach one page.
        // Only state 1 moves text here. Moving from state 2 to the next page needs an explicit
        // advance call.
        if (pending != null && layout != null) {
            switch (state) {
                case 1:
                    advance(font);
                    break;
            }
        }
    }


    /**
     * Renders the pager's layout to the given graphics context.
     */
    public void draw(GraphicsContext g, int x, int y) {
        layout.draw(g, x, y);
    }


    // -------------------------------------------------------------------------
    // Page management
    // -------------------------------------------------------------------------

    /**
     * Advances the paging process.
     * <p>
     * - During active state (1), moves all pending lines into the layout.  <br>
     * - Then transitions to the next page (2) or finishes (0).
     */
    public synchronized void advance(Font font) {
        switch (state) {
            case 1:
                if (pending.size() > 0) {
                    // The first line is a StringBuffer so appendText can extend it.
                    if (layout.lineCount() == 0)
                        layout.addLine(new StringBuffer(), color);

                    // The first wrapped line is appended to the layout's last line. Every
                    // following line is added as a new entry.
                    String firstLine = (String) pending.firstElement();
                    if (firstLine.length() > 0)
                        layout.appendText(firstLine);

                    pending.removeElementAt(0);

                    // add full-line entries
                    for (int i = 0; i < pending.size(); i++)
                        layout.addLine(pending.elementAt(i), color);

                    pending.removeAllElements();
                }

                // check for next page
                if (++pageIndex < texts.length)
                    state = 2;
                else state = 0;
                break;

            case 2:
                // prepare next page
                loadPage(texts[pageIndex], font);
                state = 1;
                break;
        }
    }


    // -------------------------------------------------------------------------
    // Internal helpers
    // -------------------------------------------------------------------------

    /**
     * Clears the layout and wraps a page of text into pending lines.
     *
     * @param page page text
     * @param font font for measurement
     */
    private void loadPage(String page, Font font) {
        // pending is replaced here, so lines not yet moved into the layout are lost.
        layout.clear();
        pending = TextBox.wrapText(page, font, layout.width, layout.padding, layout.margin);
        state = 1;
    }
}
