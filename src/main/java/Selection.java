import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * Stores the contact picked by Find contact.
 * <p>
 * Tracks the contact's name and initial, the sector and place where it waits,
 * its hint and reward messages and its portrait, and can save and load them.
 */
public class Selection {

    // ---------------------------------------------------------------------
    // Fields
    // ---------------------------------------------------------------------

    /** Index of the contact's first name in lang 3/0. */
    public int nameIndex;

    /** Index of the contact's initial in lang 3/1. */
    public int initialIndex;

    /** Sector where the contact waits. */
    public int sectorIndex;

    /** Position of the contact's place in that sector's ids. */
    public int placeIndex;

    /** Lang table 5 row of the contact's hint. */
    public int hintMessage;

    /** Lang table 6 row of the contact's reward text. */
    public int rewardMessage;

    /** Portrait frame of the contact. */
    public int portrait;


    // ---------------------------------------------------------------------
    // Methods
    // ---------------------------------------------------------------------

    /**
     * Resets all tracking fields to their default values.
     * <p>
     * All fields are set to {@code -1}, indicating no contact.
     */
    public void reset() {
        // -1 in every field marks that no contact is picked.
        nameIndex = -1;
        initialIndex = -1;
        sectorIndex = -1;
        placeIndex = -1;
        hintMessage = -1;
        rewardMessage = -1;
        portrait = -1;
    }

    /**
     * The seven fields are written in a fixed order that load reads back.
     */
    public void save(DataOutputStream out) throws Exception {
        out.writeInt(nameIndex);
        out.writeInt(initialIndex);
        out.writeInt(sectorIndex);
        out.writeInt(placeIndex);
        out.writeInt(hintMessage);
        out.writeInt(rewardMessage);
        out.writeInt(portrait);
    }

    /**
     * Must read in the same order save writes, or fields get swapped.
     */
    public void load(DataInputStream in) throws Exception {
        nameIndex = in.readInt();
        initialIndex = in.readInt();
        sectorIndex = in.readInt();
        placeIndex = in.readInt();
        hintMessage = in.readInt();
        rewardMessage = in.readInt();
        portrait = in.readInt();
    }
}
