/**
 * Represents a single executable step in a {@link Script}.
 * <p>
 * Each {@code Action} maintains its position within the grid of
 * {@code Slot[] → Vector[] → Action}, its execution state, and parsed
 * arguments from an external script definition string.
 * <p>
 * This class also provides a {@link #consume()} helper for marking
 * the action as completed and extracting its integer argument value.
 */
public class Action {

    // ---------------------------------------------------------------------
    // Fields
    // ---------------------------------------------------------------------

    /** Column of the step's note in the mission's step notes, parsed from token 4 (-1: no note). */
    public final int messageIndex;

    /** Parsed string arguments extracted from the script line. */
    public final String[] args;

    /** Reference to the previous {@code Action} in the dependency chain. */
    public final Action parent;

    /** Step type, parsed from token 3 of the script line. */
    public final int type;

    /** Index of the slot holding this action. */
    public int sectorIndex;

    /** Index of the bucket within the slot holding this action. */
    public int placeIndex;

    /** Indicates whether this action has been completed or consumed. */
    public boolean done = false;


    // ---------------------------------------------------------------------
    // Construction
    // ---------------------------------------------------------------------

    /**
     * Constructs a new {@code Action} from parsed script tokens.
     *
     * @param tokens tokenized script line (string array)
     * @param parent reference to the previous action in sequence, or {@code null}
     * @param row    row index of the slot containing this action
     * @param col    column index of the bucket containing this action
     */
    public Action(String[] tokens, Action parent, int row, int col) {
        this.parent = parent;
        this.done = false;
        this.sectorIndex = row;
        this.placeIndex = col;

        // Tokens 0 to 2 are read by Script.load. Only tokens 3 and 4 are parsed here, so a line
        // with fewer than five tokens or a non-numeric value in 3 or 4 throws.
        this.type = Integer.parseInt(tokens[3]);
        this.messageIndex = Integer.parseInt(tokens[4]);

        // Everything from token 5 on becomes args; for example, a seven-token line gives two args.
        // The array is final, but Script.restore overwrites its elements.
        args = new String[tokens.length - 5];
        for (int i = 0; i < args.length; i++)
            args[i] = tokens[i + 5];
    }


    // ---------------------------------------------------------------------
    // Core behavior
    // ---------------------------------------------------------------------

    /**
     * Marks this action as completed and returns the first numeric argument.
     *
     * @return parsed integer from the first argument
     */
    public int consume() {
        // done is set before parsing, so it stays true even if args is empty or args[0] is not
        // numeric and the parse throws.
        done = true;
        return Integer.parseInt(args[0]);
    }
}
