import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

/**
 * Loads and exposes a binary resource table composed of nested string arrays.
 * <p>
 * A {@code ResourceTable} parses a structured binary blob encoded as:
 * <pre>
 *   byte table_count
 *   repeat table_count times {
 *       byte row_count
 *       each row:
 *           byte col_count
 *           each column: UTF string
 *   }
 * </pre>
 * Tables are stored in memory as {@link Vector} objects of {@code String[]} rows.
 */
public final class ResourceTable {

    // ---------------------------------------------------------------------
    // Fields
    // ---------------------------------------------------------------------

    /** Top-level tables, each a Vector of String[] rows (null where empty). */
    private Vector tables;


    // ---------------------------------------------------------------------
    // Construction
    // ---------------------------------------------------------------------

    /**
     * Loads and parses a resource table from a packed binary file.
     *
     * @param path resource path
     * @throws Exception if the resource cannot be read or parsed
     */
    public ResourceTable(String path) throws Exception {
        // Read all bytes from the resource
        InputStream is = getClass().getResourceAsStream(path);
        // The whole resource is buffered before any parsing is done.
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        int b;
        // A missing resource gives a null stream and fails here with NullPointerException.
        while ((b = is.read()) != -1)
            buf.write(b);
        is.close();

        // Wrap the raw bytes in a DataInputStream for structured parsing
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(buf.toByteArray()));

        tables = new Vector();
        // Counts are signed bytes, so tables, rows and columns are each limited to 127. A larger
        // byte reads as negative.
        tables.setSize(in.readByte()); // Number of top-level tables

        for (int i = 0; i < tables.size(); i++) {
            Vector groups = new Vector();
            groups.setSize(in.readByte()); // Rows per table

            for (int j = 0; j < groups.size(); j++) {
                byte len = in.readByte(); // Column count of this row
                // A row with a zero column count stays null in its table.
                if (len > 0) {
                    String[] row = new String[len];
                    for (int k = 0; k < row.length; k++)
                        row[k] = in.readUTF(); // Individual string cell
                    groups.setElementAt(row, j);
                }
            }

            // A table with zero rows stays null, so getCount returns 0 and getEntry returns null
            // for it.
            if (groups.size() > 0)
                tables.setElementAt(groups, i);
        }

        in.close();
    }


    // ---------------------------------------------------------------------
    // Lookup Interface
    // ---------------------------------------------------------------------

    /**
     * Returns a specific row array from a resource table.
     *
     * @param tableId index of the top-level table
     * @param rowId   index of the row inside that table
     * @return array of strings, or {@code null} if not found
     */
    public String[] getEntry(int tableId, int rowId) {
        // Only null tables or rows give null. An index past the end throws instead.
        return tables.elementAt(tableId) == null
                ? null
                : ((Vector) tables.elementAt(tableId)).elementAt(rowId) == null
                    ? null
                    : (String[]) ((Vector) tables.elementAt(tableId)).elementAt(rowId);
    }


    /**
     * Returns the number of rows contained in a resource table.
     *
     * @param tableId index of the table
     * @return number of loaded rows
     */
    public int getCount(int tableId) {
        // tableId past the end gives 0 here. The count includes null rows.
        return tables.size() <= tableId || tables.elementAt(tableId) == null
                ? 0
                : ((Vector) tables.elementAt(tableId)).size();
    }
}
