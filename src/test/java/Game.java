import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: runs the real MIDlet in a headless MicroEmulator (one for the whole run) and plays
 * it. Keys and game calls run on the display's event thread, the thread that also paints; game
 * state is read by reflection.
 */
final class Game {

    static final int UP = 50, DOWN = 56, LEFT = 52, RIGHT = 54, FIRE = 53, HELP = 48, PAUSE = 35;

    static MIDlet midlet;
    static SpyNetCanvas canvas;
    /** The states the canvas went through while the MIDlet started. */
    static final Vector startStates = new Vector();

    /** Starts the MIDlet once and waits for the main menu. */
    static synchronized SpyNetCanvas start() throws Exception {
        if (canvas == null) {
            System.setProperty("java.awt.headless", "true");
            Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "GameMIDlet"});
            midlet = MIDletBridge.getCurrentMIDlet();
            long end = System.currentTimeMillis() + 20000;
            while (canvas == null && System.currentTimeMillis() < end) {
                if (Display.getDisplay(midlet).getCurrent() instanceof SpyNetCanvas)
                    canvas = (SpyNetCanvas) Display.getDisplay(midlet).getCurrent();
                Thread.sleep(5);
            }
            Integer last = null;
            while (System.currentTimeMillis() < end && (last == null || last.intValue() != 2)) {
                Integer now = (Integer) get("state");
                if (!now.equals(last))
                    startStates.addElement(now);
                last = now;
                Thread.sleep(5);
            }
        }
        return canvas;
    }

    /** Runs the action on the event thread and waits for it. */
    static void onEventThread(final Call action) throws Exception {
        final Throwable[] failure = new Throwable[1];
        final Object done = new Object();
        final boolean[] ran = new boolean[1];
        Display.getDisplay(midlet).callSerially(new Runnable() {
            public void run() {
                try {
                    action.run();
                } catch (Throwable e) {
                    failure[0] = e;
                }
                synchronized (done) {
                    ran[0] = true;
                    done.notifyAll();
                }
            }
        });
        synchronized (done) {
            long end = System.currentTimeMillis() + 5000;
            while (!ran[0] && System.currentTimeMillis() < end)
                done.wait(100);
        }
        if (!ran[0])
            throw new AssertionError("the event thread did not run the call");
        if (failure[0] != null)
            throw new AssertionError(failure[0]);
    }

    interface Call {
        void run() throws Exception;
    }

    static void key(final int keyCode) throws Exception {
        onEventThread(new Call() {
            public void run() throws Exception {
                press(keyCode);
            }
        });
    }

    /** Presses a key from code already on the event thread. */
    static void press(int keyCode) throws Exception {
        Method pressed = SpyNetCanvas.class.getDeclaredMethod("keyPressed", new Class[] {int.class});
        pressed.setAccessible(true);
        pressed.invoke(canvas, new Object[] {new Integer(keyCode)});
    }

    /** Calls one of the canvas's own methods on the event thread. */
    static Object call(final String name, final Class[] types, final Object[] args) throws Exception {
        final Object[] result = new Object[1];
        onEventThread(new Call() {
            public void run() throws Exception {
                Method method = SpyNetCanvas.class.getDeclaredMethod(name, types);
                method.setAccessible(true);
                result[0] = method.invoke(canvas, args);
            }
        });
        return result[0];
    }

    static Object call(String name) throws Exception {
        return call(name, new Class[0], new Object[0]);
    }

    static Object get(Object owner, String name) throws Exception {
        Field field = field(owner.getClass(), name);
        return field.get(owner);
    }

    static Object get(String name) throws Exception {
        return get(canvas, name);
    }

    static int i(String name) throws Exception {
        return ((Number) get(name)).intValue();
    }

    static boolean b(String name) throws Exception {
        return ((Boolean) get(name)).booleanValue();
    }

    static void set(final Object owner, final String name, final Object value) throws Exception {
        onEventThread(new Call() {
            public void run() throws Exception {
                field(owner.getClass(), name).set(owner, value);
            }
        });
    }

    static void set(String name, Object value) throws Exception {
        set(canvas, name, value);
    }

    /** Sets a field of the canvas from code already on the event thread. */
    static void setNow(String name, Object value) throws Exception {
        field(SpyNetCanvas.class, name).set(canvas, value);
    }

    private static Field field(Class type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    static void waitFor(String what, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for " + what + " (state " + get("state") + ")",
                        (Throwable) get("lastException"));
            Thread.sleep(10);
        }
    }

    static void waitForState(final int state) throws Exception {
        waitFor("state " + state, new Condition() {
            public boolean holds() throws Exception {
                return i("state") == state && i("transitionMode") == 0 && i("barsMode") == 0;
            }
        });
    }

    static ResourceTable lang() throws Exception {
        return (ResourceTable) get("langStore");
    }

    static String[] lang(int table, int row) throws Exception {
        return lang().getEntry(table, row);
    }

    /** The pages of the message or dialog now shown. */
    static String[] shown() throws Exception {
        return (String[]) get(get("dialogPanel"), "texts");
    }

    /** Makes every random pick of the game return the given value of nextInt. */
    static void fixRandom(final int value) throws Exception {
        set("random", new Random() {
            public int nextInt() {
                return value;
            }
        });
    }

    static void freeRandom() throws Exception {
        set("random", new Random());
    }

    static MenuList menu() throws Exception {
        return (MenuList) get("mainMenu");
    }

    /** Moves the main or sector menu to the item with the code, by keys. */
    static void choose(int code) throws Exception {
        for (int tries = 0; tries < 30 && menu().getSelectedCode() != code; tries++)
            key(DOWN);
        if (menu().getSelectedCode() != code)
            for (int tries = 0; tries < 30 && menu().getSelectedCode() != code; tries++)
                key(UP);
        if (menu().getSelectedCode() != code)
            throw new AssertionError("no menu item with code " + code);
        key(FIRE);
    }

    /** Moves the sector menu to the row, by keys, and chooses it. */
    static void chooseRow(int row) throws Exception {
        while (menu().selectedIndex > row)
            key(UP);
        while (menu().selectedIndex < row)
            key(DOWN);
        key(FIRE);
    }

    /** Goes back to the main menu and starts a new game: headquarters with the welcome message. */
    static void newGame() throws Exception {
        mainMenu();
        choose(1);
        waitForState(6);
    }

    /** Dismisses the message shown, page by page, until it goes or bars start behind it. */
    static void dismiss() throws Exception {
        for (int tries = 0; tries < 20 && b("messageShown") && i("barsMode") == 0; tries++)
            key(FIRE);
        if (b("messageShown") && i("barsMode") == 0)
            throw new AssertionError("the message stays");
        waitFor("the popup to settle", new Condition() {
            public boolean holds() throws Exception {
                return ((Tween) get("popupTween")).running == 0;
            }
        });
    }

    /** Goes to the main menu as it is after the start. */
    static void mainMenu() throws Exception {
        start();
        freeRandom();
        // Leaves an error screen an earlier test ended on, so one failure does not fail the rest.
        set("state", new Integer(0));
        set("hasStarted", Boolean.FALSE);
        call("enterState", new Class[] {int.class, Object.class}, new Object[] {new Integer(2), null});
        call("resetFade");
    }

    /** Opens the help layer with 0 and chooses its item with the code. */
    static void help(int code) throws Exception {
        if (!b("helpOpen"))
            toggleHelp();
        MenuList menu = (MenuList) get("helpMenu");
        while (menu.getSelectedCode() != code)
            key(DOWN);
        key(FIRE);
    }

    /** Opens or closes the help layer with 0 and waits for it to settle. */
    static void toggleHelp() throws Exception {
        key(HELP);
        waitFor("the help layer", new Condition() {
            public boolean holds() throws Exception {
                return ((Tween) get("helpTween")).running == 0;
            }
        });
    }

    /** The lines of the dialog frame (notes, messages), joined by spaces. */
    static String frameText() throws Exception {
        Vector lines = (Vector) get(get("dialogFrame"), "lines");
        StringBuffer text = new StringBuffer();
        for (int index = 0; index < lines.size(); index++) {
            if (index > 0)
                text.append(' ');
            text.append(((Vector) lines.elementAt(index)).elementAt(0));
        }
        return text.toString();
    }

    /** Arrives in a sector the way a landing flight does (event 12). */
    static void arrive(final int sector) throws Exception {
        set("selectedSector", new Integer(sector));
        call("handleEvent", new Class[] {int.class, Object.class}, new Object[] {new Integer(2), new Integer(12)});
        waitForState(6);
    }

    static Script script() throws Exception {
        return (Script) get("script");
    }

    static Slot[] sectors() throws Exception {
        return (Slot[]) get("sectors");
    }

    /** Makes the mission section the one the game plays now, as advanceMission loads it. */
    static void play(final int section) throws Exception {
        onEventThread(new Call() {
            public void run() throws Exception {
                int[] order = (int[]) get("missionOrder");
                int index = 0;
                while (order[index] != section)
                    index++;
                setNow("missionIndex", new Integer(index));
                setNow("missionStarted", Boolean.FALSE);
                script().load(sectors(), new ResourceTable("missions.dat"), section, new Random());
            }
        });
    }

    /** Starts the mission: Report at headquarters shows the briefing. */
    static void brief() throws Exception {
        if (i("selectedSector") != 0)
            arrive(0);
        chooseRow(0);
        dismiss();
    }

    /** The step's place: its row in its sector's menu. */
    static void goToStep(Action step) throws Exception {
        arrive(step.sectorIndex);
        chooseRow(step.placeIndex);
    }
}
