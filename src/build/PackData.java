import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Build step: packs each table file of the data folder (name.txt) into name.dat, the format that
 * ResourceTable reads. A line "[N]" starts table N (tables in order), a line "R:col|col|col" gives
 * row R of it (columns split on '|', nothing trimmed), unlisted rows stay empty, '#' lines are
 * comments. Usage: java PackData.java dataDir outputDir
 */
public class PackData {

    public static void main(String[] args) throws Exception {
        File out = new File(args[1]);
        out.mkdirs();
        for (File file : new File(args[0]).listFiles()) {
            String name = file.getName();
            if (name.endsWith(".txt"))
                pack(file, new File(out, name.substring(0, name.length() - 4) + ".dat"));
        }
    }

    private static void pack(File source, File target) throws Exception {
        List<List<String[]>> tables = new ArrayList<>();
        int lineNumber = 0;
        for (String line : Files.readAllLines(source.toPath(), StandardCharsets.UTF_8)) {
            lineNumber++;
            if (line.isEmpty() || line.startsWith("#"))
                continue;
            String where = source.getName() + ":" + lineNumber;
            if (line.startsWith("[")) {
                if (Integer.parseInt(line.substring(1, line.indexOf(']'))) != tables.size())
                    throw new IllegalArgumentException(where + ": tables must come in order");
                tables.add(new ArrayList<String[]>());
                continue;
            }
            int colon = line.indexOf(':');
            int row = Integer.parseInt(line.substring(0, colon));
            List<String[]> rows = tables.get(tables.size() - 1);
            while (rows.size() <= row)
                rows.add(null);
            if (rows.get(row) != null)
                throw new IllegalArgumentException(where + ": row " + row + " given twice");
            rows.set(row, line.substring(colon + 1).split("\\|", -1));
        }

        try (DataOutputStream data = new DataOutputStream(new FileOutputStream(target))) {
            data.writeByte(count(tables.size(), source));
            for (List<String[]> rows : tables) {
                data.writeByte(count(rows.size(), source));
                for (String[] row : rows) {
                    if (row == null) {
                        data.writeByte(0);
                        continue;
                    }
                    data.writeByte(count(row.length, source));
                    for (String column : row)
                        data.writeUTF(column);
                }
            }
        }
    }

    /** Counts are signed bytes in the format, so 127 is the most a table, row or column count. */
    private static int count(int value, File source) {
        if (value > 127)
            throw new IllegalArgumentException(source.getName() + ": a count of " + value + " is over 127");
        return value;
    }
}
