import javax.microedition.lcdui.Image;

/**
 * Sprite wrapper that stores an image along with a horizontal
 * frame width for animation cropping.
 * <p>
 * {@code Sprite} does not perform any drawing itself; it is intended to be
 * passed to a {@link GraphicsContext} which can render a specific frame.
 */
public final class Sprite {

    // ---------------------------------------------------------------------
    // Public fields
    // ---------------------------------------------------------------------

    /** Backing Image resource (full sprite sheet). */
    public final Image image;

    /** Width of a single animation frame in pixels. */
    public final int frameWidth;

    /** Height of a single animation frame in pixels. */
    public final int frameHeight;

    /** Number of horizontal frames composing the image. */
    public final int frameCount;

    /** Reference counter for manual memory management. */
    private int refs;

    // ---------------------------------------------------------------------
    // Construction
    // ---------------------------------------------------------------------

    /**
     * Constructs a new sprite from an image path.
     *
     * @param path  resource path to the image
     * @param frameW horizontal width of a single frame, or 0 for the full image width
     */
    public Sprite(String path, int frameW) throws Exception {
        // The creator holds the first reference.
        refs = 1;
        image = Image.createImage(path);
        // 0 makes the whole image a single frame and avoids dividing by zero below.
        if (frameW == 0)
            frameW = image.getWidth();
        frameWidth = frameW;
        frameHeight = image.getHeight();
        // Integer division drops a partial frame; for example, width 100 with 32-pixel frames
        // gives 3.
        frameCount = image.getWidth() / frameWidth;
    }


    /**
     * Increments the reference count for shared-ownership scenarios.
     */
    public void retain() {
        ++refs;
    }


    /**
     * Decrements the reference count and returns the resulting value.
     *
     * @return the number of remaining references
     */
    public int release() {
        // Reaching 0 means no holder remains. Nothing here frees the image.
        return --refs;
    }
}
