/**
 * Simple rendering contract for game objects.
 * <p>
 * Implementations draw their visible state at the given coordinates using
 * the supplied {@link GraphicsContext}.
 */
public interface Drawable {

    /**
     * Renders this object at the specified screen location.
     *
     * @param g graphics context used for drawing
     * @param x left coordinate
     * @param y top coordinate
     */
    void draw(GraphicsContext g, int x, int y);
}
