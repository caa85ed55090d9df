import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

/**
 * Represents a complete scripted sequence of actions.
 * <p>
 * Each {@code Script} is loaded from a {@link ResourceTable}
 * section and organized as a vector of {@link Action} objects.
 * <ul>
 *   <li>Row 0: metadata (briefing, hours allowed, debriefing, reward points, step notes)</li>
 *   <li>Rows 1+: individual steps, each optionally linked to a previous one via index.</li>
 * </ul>
 * Supports save/restore, randomized slot resolution,
 * and automatic registration into buckets within {@link Slot} arrays.
 */
public class Script {

    // ---------------------------------------------------------------------
    // Fields
    // ---------------------------------------------------------------------

    /** Ordered list of executable actions. */
    public Vector steps = new Vector();

    /** Lang table 4 row of the briefing, from the metadata row. */
    public int briefingMessage;

    /** Hours allowed for the mission, from the metadata row. */
    public int hoursAllowed;

    /** Lang table 4 row of the debriefing, from the metadata row. */
    public int debriefingMessage;

    /** Skill points rewarded when the mission is done, from the metadata row. */
    public int rewardPoints;

    /** Lang table 4 row holding the step notes, one column a step, from the metadata row. */
    public int stepMessages;


    // ---------------------------------------------------------------------
    // Loading and saving
    // ---------------------------------------------------------------------

    /**
     * Loads and resolves a script from a {@link ResourceTable}.
     * <p>
     * If {@code slots} is not {@code null}, all actions are inserted
     * into the appropriate {@link Slot} buckets. When a step's group is -1,
     * an index of -1 reuses the previous step's position; any other index is
     * treated as an ID, and a random slot containing that ID is chosen.
     *
     * @param slots    grid of slot hierarchies (may be null)
     * @param table    ResourceTable containing script data
     * @param index    section index of script
     * @param rand     random generator used for slot selection
     */
    public void load(Slot[] slots, ResourceTable table, int index, Random rand) {
        // Clear previous bindings
        if (slots != null)
            for (int i = 0; i < slots.length; i++)
                slots[i].clearBuckets();
        steps.removeAllElements();

        // Load script metadata
        String[] meta = table.getEntry(index, 0);
        // Row 0 of the section is metadata and must hold at least five numeric tokens.
        briefingMessage = Integer.parseInt(meta[0]);
        hoursAllowed = Integer.parseInt(meta[1]);
        debriefingMessage = Integer.parseInt(meta[2]);
        rewardPoints = Integer.parseInt(meta[3]);
        stepMessages = Integer.parseInt(meta[4]);

        int lastGroup = -1;
        int lastIndex = -1;
        int group = -1;
        int idx = -1;

        // Parse steps sequentially, resolving references
        for (int i = 1, cnt = table.getCount(index); i < cnt; i++) {
            // Steps start at row 1 because row 0 is the metadata row.
            String[] tokens = table.getEntry(index, i);

            // Linked parent step
            Action parent = null;
            // Token 0 is a 1-based step number, and 0 or less means no parent. The parent must
            // come earlier in the section, since only already-parsed steps are in steps.
            int parentGroup = Integer.parseInt(tokens[0]) - 1;
            if (parentGroup >= 0)
                parent = (Action) steps.elementAt(parentGroup);

            group = Integer.parseInt(tokens[1]);
            idx = Integer.parseInt(tokens[2]);

            // Resolve "random" group/index mappings
            if (group == -1) {
                // -1/-1 reuses the previous step's slot and bucket. On the first step this leaves
                // both at -1.
                if (idx == -1) {
                    // Use previous continuity
                    group = lastGroup;
                    idx = lastIndex;
                } else if (slots != null) {
                    Vector candidates = new Vector();
                    for (int j = 0; j < slots.length; j++) {
                        Enumeration e = slots[j].ids.elements();
                        while (e.hasMoreElements())
                            if (((Integer) e.nextElement()).intValue() == idx)
                                candidates.addElement(new Integer(j));
                    }

                    // Chooses among the slots listing the ID, and a slot listing it twice is
                    // counted twice. Math.abs keeps the remainder in range, e.g. -7 % 3 = -1
                    // becomes 1. An ID in no slot leaves candidates empty, and the modulo throws
                    // ArithmeticException.
                    group = ((Integer) candidates.elementAt(
                            Math.abs(rand.nextInt() % candidates.size()))).intValue();

                    for (int j = 0; j < slots[group].ids.size(); j++)
                        if (((Integer) slots[group].ids.elementAt(j)).intValue() == idx) {
                            // The ID is replaced by its position in ids, which is also its bucket
                            // index, because Slot allocates one bucket per ID.
                            idx = j;
                            break;
                        }
                }
            }

            // Construct and link action
            Action a = new Action(tokens, parent, group, idx);
            steps.addElement(a);

            if (slots != null)
                slots[group].buckets[idx].addElement(a);

            // Remembered so that a following -1/-1 step lands in the same bucket.
            lastGroup = group;
            lastIndex = idx;
        }
    }


    /**
     * Writes all action states to the provided output stream.
     * Stores completion flags, positions and all string arguments.
     *
     * @param out data stream receiving persisted values
     */
    public void save(DataOutputStream out) throws Exception {
        // No step count or args length is written. restore reloads the same section and relies on
        // it yielding the same steps with the same args lengths.
        for (int i = 0; i < steps.size(); i++) {
            Action a = (Action) steps.elementAt(i);
            out.writeBoolean(a.done);
            out.writeInt(a.sectorIndex);
            out.writeInt(a.placeIndex);
            for (int j = 0; j < a.args.length; j++)
                out.writeUTF(a.args[j]);
        }
    }


    /**
     * Restores a saved script state from a {@link DataInputStream}.
     * <p>
     * The script is first reloaded from its resource, then all action metadata
     * and flags are reapplied to restore mid-sequence execution state.
     *
     * @param slots slot grid to receive restored action bindings
     * @param table resource table defining metadata
     * @param index script section index
     * @param in    input stream containing serialized data
     * @param rand  random generator passed to {@link #load}
     */
    public void restore(Slot[] slots, ResourceTable table, int index, DataInputStream in, Random rand) throws Exception {
        // Loading with null slots makes no random picks and fills no buckets. Positions come from
        // the stream instead.
        load(null, table, index, rand);
        for (int i = 0; i < steps.size(); i++) {
            Action a = (Action) steps.elementAt(i);
            // Reads must mirror save's order exactly: flag, row, col, then each arg.
            a.done = in.readBoolean();
            a.sectorIndex = in.readInt();
            a.placeIndex = in.readInt();
            for (int j = 0; j < a.args.length; j++)
                a.args[j] = in.readUTF();

            // Reattach to slot bucket
            slots[a.sectorIndex].buckets[a.placeIndex].addElement(a);
        }
    }


    /**
     * Determines whether all actions in this script have been completed.
     *
     * @return true if all steps are marked done, false otherwise
     */
    public boolean isComplete() {
        // A script with no steps counts as complete.
        Enumeration e = steps.elements();
        while (e.hasMoreElements()) {
            Action a = (Action) e.nextElement();
            if (!a.done)
                return false;
        }
        return true;
    }
}
