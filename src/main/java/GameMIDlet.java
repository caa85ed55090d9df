import javax.microedition.midlet.MIDlet;

/**
 * MIDlet entry point for the game.
 * <p>
 * The MIDlet delegates the game to {@link SpyNetCanvas} and only forwards
 * the basic application lifecycle events ({@code startApp}, {@code pauseApp},
 * and {@code destroyApp}).
 */
public final class GameMIDlet extends MIDlet {

    /** The single game instance. */
    private final SpyNetCanvas game = new SpyNetCanvas(this);


    /**
     * Called when the MIDlet is started.
     * <p>
     * Forwards execution to the game.
     */
    protected void startApp() {
        game.start();
    }


    /**
     * Called when the MIDlet is paused.
     * <p>
     * Sets the game's stopped flag, which ends its tick thread; startApp starts a new one.
     */
    protected void pauseApp() {
        game.stopped = true;
    }


    /**
     * Called when the MIDlet is being destroyed.
     * <p>
     * Notifies the platform that the MIDlet has entered the destroyed state.
     *
     * @param unconditional true if the MIDlet must be destroyed immediately.
     */
    public void destroyApp(boolean unconditional) {
        // The MIDlet reports itself destroyed whatever the value of unconditional.
        notifyDestroyed();
    }
}
