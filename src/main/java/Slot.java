import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Represents a "slot" in the script system.
 * <p>
 * Each {@code Slot} maintains:
 * <ul>
 *   <li>The map position {@code x}, {@code y} parsed from configuration</li>
 *   <li>A list of {@code ids} indicating which logical elements it contains</li>
 *   <li>An array of {@link Action} queues ({@code buckets}), one per ID</li>
 *   <li>An {@code active} flag parsed from configuration</li>
 * </ul>
 * <p>
 * This structure underpins script progression within {@link Script}
 * and state persistence via save/load streams.
 */
public class Slot {

    // ---------------------------------------------------------------------
    // Fields
    // ---------------------------------------------------------------------

    /** Label returned by {@link #toString()}. */
    private final String label;

    /** Map x position, parsed from configuration token 0. */
    public final int x;

    /** Map y position, parsed from configuration token 1. */
    public final int y;

    /** Whether configuration token 2 equals 1. */
    public final boolean active;

    /** IDs associated with the slot’s current content or state. */
    public final Vector ids = new Vector();

    /** Queues of {@link Action} objects, partitioned per bucket position. */
    public Vector[] buckets;


    // ---------------------------------------------------------------------
    // Construction and initialization
    // ---------------------------------------------------------------------

    /**
     * Constructs a new {@code Slot} from parsed configuration data.
     *
     * @param label  descriptive label
     * @param tokens tokenized configuration strings
     * @param count  number of buckets to allocate
     */
    public Slot(String label, String[] tokens, int count) {
        this.label = label;
        x = Integer.parseInt(tokens[0]);
        y = Integer.parseInt(tokens[1]);
        // Any value other than exactly 1 makes the slot inactive.
        active = Integer.parseInt(tokens[2]) == 1;
        // The first add() reallocates to one bucket per ID, discarding this initial size.
        allocate(count);
    }


    /**
     * Clears all entries from every bucket queue.
     * Used before reloading or rebinding action graphs.
     */
    public void clearBuckets() {
        if (buckets != null)
            for (int i = 0; i < buckets.length; i++)
                buckets[i].removeAllElements();
    }


    /**
     * Writes all ID values to the provided output stream.
     *
     * @param out data stream receiving ID values
     */
    public void save(DataOutputStream out) throws Exception {
        // The count goes first so load knows how many ints follow.
        out.writeInt(ids.size());
        Enumeration e = ids.elements();
        while (e.hasMoreElements())
            out.writeInt(((Integer) e.nextElement()).intValue());
    }


    /**
     * Restores ID values from a {@link DataInputStream}.
     *
     * @param in data stream containing previously saved slot IDs
     */
    public void load(DataInputStream in) throws Exception {
        // Each add() reallocates the buckets, so all queued actions are dropped. Buckets must be
        // refilled afterwards, as Script.restore does.
        ids.removeAllElements();
        int count = in.readInt();
        for (int i = 0; i < count; i++)
            add(in.readInt());
    }


    /**
     * Adds a new ID to this slot and reallocates the buckets, one per ID.
     *
     * @param id numeric identifier
     */
    public void add(int id) {
        ids.addElement(new Integer(id));
        // Every bucket is replaced with an empty one, so actions queued before an add are lost.
        allocate(ids.size());
    }


    /**
     * Returns the slot label.
     *
     * @return the slot label
     */
    public String toString() {
        return label;
    }


    /**
     * Allocates a new set of empty buckets for this slot.
     *
     * @param size number of vectors to create
     */
    private void allocate(int size) {
        buckets = new Vector[size];
        for (int i = 0; i < buckets.length; i++)
            buckets[i] = new Vector();
    }
}
