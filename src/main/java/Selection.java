import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * Stores the current selection state.
 * <p>
 * Tracks the active source and target slot/index pairs, step position,
 * and the last slot/index values, and can save and load them.
 */
public class Selection {

    // ---------------------------------------------------------------------
    // Fields
    // ---------------------------------------------------------------------

    /** Index of the currently active source slot. */
    public int sourceSlot;

    /** Index of the currently active source entry within the slot. */
    public int sourceIndex;

    /** Index of the currently active target slot. */
    public int targetSlot;

    /** Index of the currently active target entry within the slot. */
    public int targetIndex;

    /** Current step pointer. */
    public int stepIndex;

    /** Last slot value. */
    public int lastSlot;

    /** Last entry index value. */
    public int lastIndex;


    // ---------------------------------------------------------------------
    // Methods
    // ---------------------------------------------------------------------

    /**
     * Resets all tracking fields to their default values.
     * <p>
     * All fields are set to {@code -1}, indicating no active selection.
     */
    public void reset() {
        // -1 in every field marks that nothing is selected.
        sourceSlot = -1;
        sourceIndex = -1;
        targetSlot = -1;
        targetIndex = -1;
        stepIndex = -1;
        lastSlot = -1;
        lastIndex = -1;
    }

    /**
     * The seven fields are written in a fixed order that load reads back.
     */
    public void save(DataOutputStream out) throws Exception {
        out.writeInt(sourceSlot);
        out.writeInt(sourceIndex);
        out.writeInt(targetSlot);
        out.writeInt(targetIndex);
        out.writeInt(stepIndex);
        out.writeInt(lastSlot);
        out.writeInt(lastIndex);
    }

    /**
     * Must read in the same order save writes, or fields get swapped.
     */
    public void load(DataInputStream in) throws Exception {
        sourceSlot = in.readInt();
        sourceIndex = in.readInt();
        targetSlot = in.readInt();
        targetIndex = in.readInt();
        stepIndex = in.readInt();
        lastSlot = in.readInt();
        lastIndex = in.readInt();
    }
}
