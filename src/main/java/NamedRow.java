/**
 * Simple container for a named string array entry.
 * <p>
 * Stores both a {@code name} (for display) and a
 * set of {@code values} (payload elements) together.
 */
public class NamedRow {
    public final String name;
    public final String[] values;


    /**
     * Creates a named string array entry.
     *
     * @param name   entry name (used as a label or key)
     * @param values array of associated string values
     */
    public NamedRow(String name, String[] values) {
        this.name = name;
        // The array is stored as given, so later changes by the caller show here.
        this.values = values;
    }


    /**
     * Returns the name of this entry.
     *
     * @return name string
     */
    public String toString() {
        // Returning the name lets a NamedRow serve directly as a menu or text label.
        return name;
    }
}
