import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;

/**
 * Lightweight wrapper around {@link Graphics} and {@link DirectGraphics}
 * that provides a unified and slightly extended rendering interface.
 * <p>
 * The {@code GraphicsContext} manages:
 * <ul>
 *   <li>2D drawing primitives (rects, lines, text, images)</li>
 *   <li>ARGB color mode support via {@link DirectGraphics}</li>
 *   <li>Transform offsets ({@code offsetX}, {@code offsetY})</li>
 *   <li>Frame-based drawing of {@link Sprite} sheets</li>
 * </ul>
 * This class also caches common font metrics such as text height and baseline.
 */
public final class GraphicsContext {

    // ---------------------------------------------------------------------
    // Fields
    // ---------------------------------------------------------------------

    /** The standard MIDP Graphics handle. */
    private final Graphics graphics;

    /** Nokia-specific extended graphics interface for ARGB support. */
    private final DirectGraphics directGraphics;

    /** Whether ARGB color rendering is currently active. */
    public boolean useArgb;

    /** Font height (in pixels) as reported by the active font. */
    public final int fontHeight;

    /** Baseline position (in pixels) as reported by the active font. */
    public final int baseline;

    /** Horizontal offset applied to all draw calls. */
    public int offsetX;

    /** Vertical offset applied to all draw calls. */
    public int offsetY;

    /** Logical surface (canvas) width. */
    public final int width;

    /** Logical surface (canvas) height. */
    public final int height;


    // ---------------------------------------------------------------------
    // Construction
    // ---------------------------------------------------------------------

    /**
     * Constructs a new rendering context.
     */
    public GraphicsContext(Graphics graphics, int width, int height) {
        this.graphics = graphics;
        // Nokia's DirectGraphics provides the ARGB color setter used when useArgb is set.
        this.directGraphics = DirectUtils.getDirectGraphics(graphics);
        // Font metrics are captured once, so a later font change on the Graphics is not reflected.
        this.fontHeight = graphics.getFont().getHeight();
        this.baseline = graphics.getFont().getBaselinePosition();
        this.height = height;
        this.width = width;
    }


    // ---------------------------------------------------------------------
    // Color and geometry
    // ---------------------------------------------------------------------

    /**
     * Sets the drawing color.
     * <p>
     * Uses ARGB if {@link #useArgb} is true; otherwise a standard RGB int.
     *
     * @param color packed color value
     */
    public void setColor(int color) {
        // With ARGB the top byte is alpha; plain setColor uses only the low 24 bits.
        if (useArgb)
            directGraphics.setARGBColor(color);
        else
            graphics.setColor(color);
    }


    /** Fills a rectangle adjusted by the offsets. */
    public void fillRect(int x, int y, int w, int h) {
        // Offsets move the origin only; width and height pass through unchanged.
        graphics.fillRect(x + offsetX, y + offsetY, w, h);
    }


    /** Fills the entire surface using the configured offsets. */
    public void fillBounds() {
        graphics.fillRect(offsetX, offsetY, width, height);
    }


    /** Draws a rectangular outline. */
    public void drawRect(int x, int y, int w, int h) {
        graphics.drawRect(x + offsetX, y + offsetY, w, h);
    }


    /** Draws a line between two points. */
    public void drawLine(int x1, int y1, int x2, int y2) {
        graphics.drawLine(x1 + offsetX, y1 + offsetY, x2 + offsetX, y2 + offsetY);
    }


    // ---------------------------------------------------------------------
    // Text and image rendering
    // ---------------------------------------------------------------------

    /** Draws text at the given anchor point. */
    public void drawText(String text, int x, int y, int anchor) {
        graphics.drawString(text, x + offsetX, y + offsetY, anchor);
    }


    /** Draws an entire sprite sheet at the given position. */
    public void drawImage(Sprite sprite, int x, int y) {
        graphics.drawImage(sprite.image, x + offsetX, y + offsetY, Graphics.TOP | Graphics.LEFT);
    }


    /**
     * Draws a specific frame of a horizontal sprite sheet.
     *
     * @param sprite the source sprite
     * @param x      destination X
     * @param y      destination Y
     * @param index  frame index (0-based)
     */
    public void drawImage(Sprite sprite, int x, int y, int index) {
        // Only the frame's rectangle is drawable. The whole sheet is then shifted left so the
        // chosen frame falls inside it.
        setClip(x, y, sprite.frameWidth, sprite.frameHeight);
        // Example: frameWidth 16 and index 2 draw the sheet 32 pixels left of x.
        graphics.drawImage(
            sprite.image,
            x + offsetX + (sprite.frameWidth * -index),
            y + offsetY,
            Graphics.TOP | Graphics.LEFT
        );
        // The clip is reset to the full surface, which discards any clip set before the call.
        setClip(0, 0, width, height);
    }


    // ---------------------------------------------------------------------
    // Clipping
    // ---------------------------------------------------------------------

    /** Applies an adjusted clipping rectangle. */
    public void setClip(int x, int y, int w, int h) {
        // setClip adds the offsets, so callers pass unshifted coordinates.
        graphics.setClip(x + offsetX, y + offsetY, w, h);
    }
}
