/**
 * Lightweight linear interpolation ("tween") animation helper.
 * <p>
 * Moves a coordinate pair from a start toward a target position using
 * a simple fixed-step approach (no easing curves, just linear steps).
 * <p>
 * Typical usage:
 * <pre>
 *   tween.start(x, y, targetX, targetY, drawableObj);
 *   ... each frame:
 *   tween.step();                // advance one frame
 *   tween.draw(graphicsContext); // render drawable at current position
 * </pre>
 */
public final class Tween {

    // ---------------------------------------------------------------------
    // State / internals
    // ---------------------------------------------------------------------

    /** Reference to the drawable object being animated. */
    private Drawable drawable;

    /** Absolute distance remaining horizontally and vertically. */
    private int distX, distY;

    /** Current and target position values. */
    private int curX, curY, targetX, targetY;

    /** Step deltas applied each frame. */
    public int stepX, stepY;

    /** Animation state: 0 = idle, 1 = running. */
    public int running;


    // ---------------------------------------------------------------------
    // Lifecycle control
    // ---------------------------------------------------------------------

    /**
     * Initializes a tween animation.
     * <p>
     * Captures the initial and target positions, computes remaining distance,
     * and marks the state as active.
     *
     * @param cX    initial X position
     * @param cY    initial Y position
     * @param tX    target X position
     * @param tY    target Y position
     * @param draw  drawable object to animate
     */
    public void start(int cX, int cY, int tX, int tY, Drawable draw) {
        drawable = draw;
        curY = cY;
        curX = cX;
        // Distances are stored unsigned, but stepX and stepY are not set here. The caller must
        // give them signs pointing toward the target.
        distX = Math.abs(cX - tX);
        distY = Math.abs(cY - tY);
        targetX = tX;
        targetY = tY;
        running = 1;
    }


    /**
     * Advances the animation by one frame.
     * <p>
     * Moves toward the target using the current step size until reaching it.
     * When both axes complete, the animation state resets to idle.
     */
    public void step() {
        switch (running) {
            case 1:
                if (curX != targetX) {
                    // Distance counts down by |step|; for example, distance 10 with step 3 lands
                    // exactly on the target on the fourth frame.
                    curX += stepX;
                    distX -= Math.abs(stepX);
                    // Overshoot is snapped to the target, so the last step may be shorter.
                    if (distX <= 0)
                        curX = targetX;
                }

                if (curY != targetY) {
                    curY += stepY;
                    distY -= Math.abs(stepY);
                    if (distY <= 0)
                        curY = targetY;
                }

                // A zero step on an axis that is not yet at its target keeps the state at 1.
                if (curX == targetX && curY == targetY)
                    running = 0;
                break;
        }
    }


    /**
     * Immediately snaps the drawable to its target coordinates.
     * <p>
     * Equivalent to ending the animation instantly.
     */
    public void snap() {
        // Has no effect unless an animation is running.
        switch (running) {
            case 1:
                curX = targetX;
                curY = targetY;
                running = 0;
                break;
        }
    }


    // ---------------------------------------------------------------------
    // Rendering
    // ---------------------------------------------------------------------

    /**
     * Draws the attached drawable at its current interpolated position.
     *
     * @param g graphics context for rendering
     */
    public void draw(GraphicsContext g) {
        // After clear() nothing is drawn, but the position and state are kept.
        if (drawable != null)
            drawable.draw(g, curX, curY);
    }


    /** Releases current drawable reference. */
    public void clear() {
        // The running state is untouched, so step() still advances the position.
        drawable = null;
    }
}
