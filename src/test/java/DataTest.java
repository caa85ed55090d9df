/*
 * Checks that the packed tables the game loads (data.dat, lang.dat, missions.dat, images.dat)
 * point into each other correctly: every index one table holds must name a row that exists, and
 * counts must stay in the ranges the game's lookups assume. Each test opens its own ResourceTable
 * objects, so the tests share no state. Only the image test starts the emulated MIDlet, through
 * Game.start, and it does so before it builds any Sprite.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The rules the game's code relies on in its data files (see the lookups in the canvas). */
public class DataTest {

    /**
     * Parses one cell as a decimal int. A cell that is not a number, or a column past the row's
     * end, throws and so fails the test.
     */
    private static int number(String[] row, int column) {
        return Integer.parseInt(row[column]);
    }

    @Test
    public void sectorsAndPlacesKeepTheRulesOfNewGame() throws Exception {
        ResourceTable data = new ResourceTable("data.dat");
        ResourceTable lang = new ResourceTable("lang.dat");
        // Table 0 of data.dat has one row per sector, and tables 1 to 9 hold the menus of sectors
        // 0 to 8, so at most 9 sectors fit. Row 0 of lang table 1 names each sector.
        int sectors = data.getCount(0);
        int active = 0;
        assertTrue(sectors <= 9);
        assertEquals(sectors, lang.getEntry(1, 0).length);
        for (int sector = 0; sector < sectors; sector++) {
            // Column 2 of a sector row is 1 for an active sector; any other number counts as
            // inactive.
            boolean isActive = number(data.getEntry(0, sector), 2) == 1;
            if (isActive)
                active++;
            // An active sector's actions are indexed by its places, so one with menu rows must not be.
            assertTrue(!isActive || data.getCount(sector + 1) == 0);
            // Where a sector has menu rows, row sector + 1 of lang table 1 must give one label per
            // row.
            if (data.getCount(sector + 1) > 0)
                assertEquals(data.getCount(sector + 1), lang.getEntry(1, sector + 1).length);
        }
        assertTrue(active > 0);
        // Each copy goes to another active sector holding fewer than 5 places, whatever the draw.
        int copies = 0;
        assertEquals(data.getCount(10), lang.getEntry(1, 10).length);
        for (int place = 0; place < data.getCount(10); place++) {
            int count = number(data.getEntry(10, place), 0);
            // The bound drops by one for every five copies already counted. With 4 active sectors
            // and 10 copies so far, 10 / 5 is 2, so the next place may have at most 2 copies.
            assertTrue(count >= 1 && count <= active - copies / 5);
            copies += count;
        }
    }

    @Test
    public void menuRowsNameMessagesThatExist() throws Exception {
        ResourceTable data = new ResourceTable("data.dat");
        ResourceTable lang = new ResourceTable("lang.dat");
        for (int table = 1; table <= 10; table++)
            for (int row = 0; row < data.getCount(table); row++) {
                String[] values = data.getEntry(table, row);
                // Rows of table 10 carry no action code in column 0, so they are checked as code
                // 23, which makes column 1 a required message.
                int code = table == 10 ? 23 : number(values, 0);
                int portrait = number(values, 2);
                assertTrue(portrait >= 0 && portrait <= 7);
                if (code != 0)
                    assertNotNull(lang.getEntry(2, number(values, 1)));
                // Column 3 is optional: -1 means no text, and any other value must be a row of
                // lang table 2.
                if (number(values, 3) != -1)
                    assertNotNull(lang.getEntry(2, number(values, 3)));
                if (code == 1 || code == 2 || code == 4 || code >= 5 && code <= 9)
                    assertNotNull(lang.getEntry(2, number(values, 4)));
                // Only line 0 of these is filled in by the code.
                if (code == 4)
                    assertEquals(1, lang.getEntry(2, number(values, 4)).length);
                if (code >= 5 && code <= 9)
                    assertEquals(1, lang.getEntry(2, number(values, 1)).length);
            }
        int[] fixed = {27, 28, 29, 30, 31, 33, 40, 41};
        for (int index = 0; index < fixed.length; index++)
            assertNotNull(lang.getEntry(2, fixed[index]));
        assertTrue(lang.getCount(5) >= 4);
        assertTrue(lang.getCount(6) >= 7);
    }

    @Test
    public void missionsNameTextsThatExist() throws Exception {
        ResourceTable missions = new ResourceTable("missions.dat");
        ResourceTable lang = new ResourceTable("lang.dat");
        // Sections 0 to 8 are loaded below; table 8 must have rows and table 9 none.
        assertTrue(missions.getCount(8) > 0);
        assertEquals(0, missions.getCount(9));
        int[] fixed = {29, 30, 55, 56, 77};
        for (int index = 0; index < fixed.length; index++)
            assertNotNull(lang.getEntry(4, fixed[index]));
        for (int section = 0; section < 9; section++) {
            Script script = new Script();
            script.load(null, missions, section, null);
            assertNotNull(lang.getEntry(4, script.briefingMessage));
            assertNotNull(lang.getEntry(4, script.debriefingMessage));
            String[] notes = lang.getEntry(4, script.stepMessages);
            assertTrue(script.steps.size() > 0);
            for (int index = 0; index < script.steps.size(); index++) {
                Action step = (Action) script.steps.elementAt(index);
                // Each step's messageIndex picks one page of the section's stepMessages row, so it
                // must be below that row's length.
                assertTrue(step.messageIndex < notes.length);
                if (step.type == 12) {
                    assertTrue(number(step.args, 2) >= 0 && number(step.args, 2) <= 3);
                    assertTrue(number(step.args, 3) == -1 || lang.getEntry(5, number(step.args, 3)) != null);
                    assertNotNull(lang.getEntry(6, number(step.args, 4)));
                } else {
                    // The type is wrapped in bars before the search so that 1 cannot match inside
                    // 11: "|1|" is not in "|3|7|8|9|11|", while "|11|" is.
                    assertTrue("step type " + step.type, "|3|7|8|9|11|".indexOf("|" + step.type + "|") >= 0);
                    assertTrue(number(step.args, 0) == -1 || lang.getEntry(4, number(step.args, 0)) != null);
                    assertNotNull(lang.getEntry(4, number(step.args, 1)));
                }
            }
        }
    }

    @Test
    public void imagesHoldTheFramesTheCodeDraws() throws Exception {
        Game.start();
        ResourceTable images = new ResourceTable("images.dat");
        // Row 2 is skipped. Each other row from 1 to 30 gives an image name and an int, and the
        // Sprite built from them must have at least the frames listed here, 1 by default.
        int[] framesUsed = new int[31];
        java.util.Arrays.fill(framesUsed, 1);
        framesUsed[1] = 3;
        framesUsed[5] = 4;
        framesUsed[7] = 26;
        framesUsed[11] = framesUsed[12] = framesUsed[13] = framesUsed[27] = framesUsed[28] = 2;
        framesUsed[25] = 3;
        framesUsed[26] = 5;
        for (int row = 1; row <= 30; row++) {
            if (row == 2)
                continue;
            String[] entry = images.getEntry(0, row);
            Sprite sprite = new Sprite(entry[0], Integer.parseInt(entry[1]));
            assertTrue(entry[0], sprite.frameCount >= framesUsed[row]);
        }
    }
}
