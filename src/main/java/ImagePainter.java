/**
 * Utility class that implements the {@link Drawable} interface to render
 * a single sprite frame at a specified position.
 * <p>
 * The {@code ImagePainter} wraps a {@link Sprite} and draws its frame with
 * index 1 at an offset location when {@link #draw(GraphicsContext, int, int)}
 * is called. This allows the sprite to be used in systems that expect a
 * {@code Drawable}, such as {@link Tween}.
 */
public class ImagePainter implements Drawable {

    /** The image or sprite to render. */
    private final Sprite image;


    /**
     * Constructs a new {@code ImagePainter} with the given sprite.
     *
     * @param image the {@link Sprite} to be drawn when {@link #draw} is called
     */
    public ImagePainter(Sprite image) {
        this.image = image;
    }


    /**
     * Draws the sprite at the given coordinates, slightly offset by 2 pixels
     * in both X and Y directions.
     *
     * @param g the {@link GraphicsContext} used for rendering
     * @param x the base X coordinate to draw from
     * @param y the base Y coordinate to draw from
     */
    public void draw(GraphicsContext g, int x, int y) {
        // Frames are 0-based, so index 1 is the sheet's second frame. The 2-pixel shift moves it
        // right and down from the given point.
        g.drawImage(image, x + 2, y + 2, 1);
    }
}
