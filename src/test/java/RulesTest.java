/*
 * Each test builds real game objects from the bundled .dat tables, or starts the game with
 * Game.start(), and then asserts on what they return or draw. The sectors helper turns the data
 * table into Slot objects, which the script and save tests then fill with places. The save test
 * writes selection, slots and script into one byte stream and must read them back in that same
 * order, since the stream holds no markers. The clock and price tests seed fields through
 * Game.setNow and call private SpyNetCanvas methods on Game.canvas by reflection.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Method;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The rules the jobs rest on: the data formats, saving, text wrapping and drawing, menus, the clock and prices. */
public class RulesTest {

    /**
     * Row 0 of the table gives the sector count and each sector's entry. Sector i also takes the
     * count of row i + 1, so sector 0 reads row 1 and sector 1 reads row 2.
     */
    private static Slot[] sectors(ResourceTable data) throws Exception {
        Slot[] sectors = new Slot[data.getCount(0)];
        for (int index = 0; index < sectors.length; index++)
            sectors[index] = new Slot("s" + index, data.getEntry(0, index), data.getCount(index + 1));
        return sectors;
    }

    @Test
    public void resourceTableReadsRowsAndLeavesEmptyOnesNull() throws Exception {
        ResourceTable lang = new ResourceTable("lang.dat");
        assertEquals("Leave", lang.getEntry(0, 1)[0]);
        assertEquals(13, lang.getEntry(0, 0).length);
        // An empty cell comes back as null, not as an empty array.
        assertNull(lang.getEntry(0, 2));
        assertNull(lang.getEntry(1, 5));
        // Asking for the count of a row past the end gives 0 rather than throwing.
        assertEquals(0, lang.getCount(99));
        ResourceTable data = new ResourceTable("data.dat");
        assertEquals(0, data.getCount(2));
        assertNull(data.getEntry(2, 0));
    }

    @Test
    public void scriptPlacesStepsByPlaceReusesThePreviousPlaceAndLinksParents() throws Exception {
        ResourceTable data = new ResourceTable("data.dat");
        ResourceTable missions = new ResourceTable("missions.dat");
        Slot[] sectors = sectors(data);
        // Sector 2 gets two places, added in the order 9 then 0, and sector 4 gets one; the script
        // can only place steps where places exist.
        sectors[2].add(9);
        sectors[2].add(0);
        sectors[4].add(3);
        Script script = new Script();
        script.load(sectors, missions, 0, new Random());
        assertEquals(0, script.briefingMessage);
        assertEquals(48, script.hoursAllowed);
        Action contact = (Action) script.steps.elementAt(0);
        Action pairs = (Action) script.steps.elementAt(1);
        assertEquals(12, contact.type);
        assertEquals(2, contact.sectorIndex);
        // The contact step lands on sector 2's second place (index 1), and the next step reuses
        // that sector and place and names the contact as its parent.
        assertEquals(1, contact.placeIndex);
        assertEquals(2, pairs.sectorIndex);
        assertEquals(1, pairs.placeIndex);
        assertSame(contact, pairs.parent);
        // Both steps sit in bucket 1 of sector 2, the bucket matching their place index.
        assertEquals(2, sectors[2].buckets[1].size());
        assertFalse(script.isComplete());

        // Loading a second mission into the same slots must start from empty buckets, or steps of
        // the two missions would mix.
        script.load(sectors, missions, 8, new Random());
        Action chief = (Action) script.steps.elementAt(0);
        assertEquals(0, chief.sectorIndex);
        assertSame(chief, sectors[0].buckets[0].elementAt(0));
        // The buckets were cleared before mission 8's guard step joined place 0.
        assertEquals(1, sectors[2].buckets[1].size());
    }

    @Test
    public void savedGameRestoresPlacesStepsAndContact() throws Exception {
        ResourceTable data = new ResourceTable("data.dat");
        ResourceTable missions = new ResourceTable("missions.dat");
        Slot[] sectors = sectors(data);
        sectors[1].add(1);
        sectors[3].add(4);
        sectors[3].add(2);
        Script script = new Script();
        script.load(sectors, missions, 1, new Random());
        ((Action) script.steps.elementAt(0)).done = true;
        Selection contact = new Selection();
        contact.reset();
        contact.nameIndex = 3;
        contact.portrait = 2;

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The write order here (selection, then each slot by index, then script) is the order the
        // reading side below must follow.
        contact.save(out);
        for (int index = 0; index < sectors.length; index++)
            sectors[index].save(out);
        script.save(out);

        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        Selection loaded = new Selection();
        loaded.load(in);
        // Fresh slots are built from the table, so anything they hold afterwards came from the
        // stream.
        Slot[] again = sectors(data);
        for (int index = 0; index < again.length; index++)
            again[index].load(in);
        Script restored = new Script();
        // restore reads the script's state and links each step back into the buckets of the
        // freshly loaded slots, as the assertSame checks below show.
        restored.restore(again, missions, 1, in, new Random());

        assertEquals(3, loaded.nameIndex);
        assertEquals(2, loaded.portrait);
        // sectorIndex was never set here, and -1 is expected back after the round trip.
        assertEquals(-1, loaded.sectorIndex);
        assertEquals(sectors[3].ids, again[3].ids);
        Action lock = (Action) restored.steps.elementAt(0);
        Action courier = (Action) restored.steps.elementAt(1);
        assertTrue(lock.done);
        assertFalse(courier.done);
        assertEquals(3, courier.sectorIndex);
        assertEquals(1, courier.placeIndex);
        assertSame(lock, again[1].buckets[0].elementAt(0));
        assertSame(courier, again[3].buckets[1].elementAt(0));
    }

    /**
     * The timeout fails the test if wrapping loops instead of finishing.
     */
    @Test(timeout = 20000)
    public void textWrapsAtSpacesBreaksLongWordsAndKeepsEscapedNewlines() throws Exception {
        Game.start();
        Font font = Font.getFont(0, 0, 8);
        // The box is just wide enough that the first line takes "aaaa bbbb", so "cccc" moves to a
        // second line.
        int width = font.stringWidth("aaaa bbbb") + 4;
        Vector lines = TextBox.wrapText("aaaa bbbb cccc", font, width, 2, 2);
        assertEquals("[aaaa bbbb, cccc]", lines.toString());
        lines = TextBox.wrapText("aaaaaaaaaaaaaaaaaaaaaaaa", font, width, 2, 2);
        assertEquals(3, lines.size());
        // The 24-letter word has no space, so it is cut into three pieces; joining them must give
        // the word back with no letter lost.
        assertEquals("aaaaaaaaaaaaaaaaaaaaaaaa", lines.elementAt(0) + "" + lines.elementAt(1) + lines.elementAt(2));
        // The Java literal holds a backslash then n, which the wrapper treats as a line break.
        assertEquals("[one, two]", TextBox.wrapText("one\\ntwo", font, width, 2, 2).toString());
        lines = TextBox.wrapText("", font, width, 2, 2);
        assertEquals(1, lines.size());
        assertEquals("", lines.elementAt(0));
        // A backslash at the very end has nothing to escape, so it stays as text.
        assertEquals("[one\\]", TextBox.wrapText("one\\", font, width, 2, 2).toString());
        // A box too narrow for any character still puts one on each line.
        assertEquals("[a, b, ]", TextBox.wrapText("ab", font, 0, 0, 0).toString());
    }

    /** Draws the item into a 60 x 20 image: its red text must lie in the right half alone. */
    private static void assertDrawnInTheRightHalf(Drawable item) {
        Image image = Image.createImage(60, 20);
        item.draw(new GraphicsContext(image.getGraphics(), 60, 20), 0, 0);
        int[] pixels = new int[60 * 20];
        image.getRGB(pixels, 0, 60, 0, 0, 60, 20);
        int left = 0, right = 0;
        for (int index = 0; index < pixels.length; index++)
            if ((pixels[index] >> 16 & 0xFF) > 0x80 && (pixels[index] >> 8 & 0xFF) < 0x80) {
                // index % 60 is the pixel's x, so x below 30 is the left half.
                if (index % 60 < 30)
                    left++;
                else
                    right++;
            }
        assertEquals(0, left);
        assertTrue(right > 0);
    }

    @Test
    public void rightAlignedTextIsDrawnAtTheRightEdgeOfItsBoxOrCell() throws Exception {
        Game.start();
        MenuList menu = new MenuList();
        menu.addItem("WW", 1);
        menu.visibleRows = 1;
        menu.itemWidth = 60;
        menu.selectedTextColor = 0xFF0000;
        // With RIGHT alignment the short label "WW" must start past the middle of the 60-pixel
        // cell.
        menu.align = Graphics.RIGHT;
        assertDrawnInTheRightHalf(menu);

        TextBox box = new TextBox();
        box.addLine("WW", 0xFF0000);
        box.visibleLines = 1;
        box.width = 60;
        box.height = 20;
        box.align = Graphics.RIGHT;
        assertDrawnInTheRightHalf(box);
    }

    @Test
    public void menuMeasuresLabelsSkipsUnselectableEndsAndShowsTheLastItem() throws Exception {
        Game.start();
        Font font = Font.getFont(0, 0, 8);
        MenuList menu = new MenuList();
        menu.addItem("Notes", 8);
        menu.padding = 2;
        menu.measure(font);
        // The measured width is the label width plus padding on both sides: 2 + 2 = 4.
        assertEquals(font.stringWidth("Notes") + 4, menu.itemWidth);

        menu.clear();
        // Rows added with -1 are the title and end rows at indices 0 and 4.
        menu.addItem("title", -1);
        menu.addItem("a", 1);
        menu.addItem("b", 2);
        menu.addItem("c", 3);
        menu.addItem("end", -1);
        menu.visibleRows = 2;
        menu.moveCursor(1, 0);
        // Moving up from the first real item stays on index 1 rather than reaching the title at 0.
        assertEquals(1, menu.moveCursor(-1, 1));
        menu.moveCursor(2, 1);
        // Moving down past "c" stays on index 3 rather than reaching the end row at 4.
        assertEquals(3, menu.moveCursor(1, 1));

        menu.clear();
        menu.addItem("a", 1);
        menu.addItem("b", 2);
        menu.addItem("c", 3);
        assertEquals(2, menu.moveCursor(0, 2));
        // With 3 items and 2 visible rows, showing the last item needs the view to start at row 1.
        assertEquals(1, menu.scrollTop());
        menu.visibleRows = 9;
        menu.moveCursor(0, 2);
        // With 9 visible rows all 3 items fit, so the view starts at row 0.
        assertEquals(0, menu.scrollTop());
    }

    /** The game thread (update) and a key press (advance) may meet one page: its lines move once. */
    @Test
    public void aPageMovesIntoTheBoxOnceWhenTheGameThreadAndAKeyMeetIt() throws Exception {
        Game.start();
        final Font font = Font.getFont(0, 0, 8);
        TextBox box = new TextBox();
        // The box fits one "aaaa" per line, so a page of 3000 words becomes exactly 3000 lines.
        box.width = font.stringWidth("aaaa") + 4;
        box.padding = 2;
        final TextPager pager = new TextPager(box);
        StringBuffer page = new StringBuffer("aaaa");
        for (int word = 1; word < 3000; word++)
            page.append(" aaaa");
        // An exception thrown inside a thread does not fail the test by itself, so each thread
        // stores it here to be asserted after both have joined.
        final Throwable[] failure = new Throwable[1];
        // One hundred rounds give the two threads many chances to reach the same page at the same
        // moment.
        for (int round = 0; round < 100; round++) {
            pager.setText(new String[] {page.toString()}, font);
            Thread[] threads = new Thread[2];
            for (int index = 0; index < 2; index++) {
                final boolean key = index == 1;
                threads[index] = new Thread() {
                    public void run() {
                        try {
                            if (key)
                                pager.advance(font);
                            else
                                pager.update(font);
                        } catch (Throwable e) {
                            failure[0] = e;
                        }
                    }
                };
                threads[index].start();
            }
            // Joining both threads before reading failure and the line count makes their writes
            // visible to this thread.
            threads[0].join();
            threads[1].join();
            assertNull(failure[0]);
            // Anything other than 3000 means the page was moved twice or only in part.
            assertEquals(3000, box.lineCount());
        }
    }

    private static Object call(String name, Object arg) throws Exception {
        // A null arg picks the no-argument method; otherwise the method takes one int, and the
        // Integer passed in is unboxed by invoke.
        Method method = SpyNetCanvas.class.getDeclaredMethod(name, arg == null ? new Class[0] : new Class[] {int.class});
        method.setAccessible(true);
        return method.invoke(Game.canvas, arg == null ? new Object[0] : new Object[] {arg});
    }

    @Test
    public void timeIsChargedDownToZeroAndShownAsDaysHoursMinutes() throws Exception {
        Game.start();
        Game.setNow("timeRemaining", new Long(1501));
        // 1501 minutes is 1 day (1440) + 1 hour (60) + 1 minute.
        assertEquals("01:01:01", call("formatClock", null));
        Game.setNow("dailyTimeLeft", new Integer(30));
        // Spending 45 takes 1501 to 1456, and the daily allowance goes from 30 to -15.
        call("spendTime", new Integer(45));
        assertEquals(new Long(1456), Game.get("timeRemaining"));
        assertEquals(new Integer(-15), Game.get("dailyTimeLeft"));
        call("spendTime", new Integer(60));
        // Once the daily allowance is below zero, further spending leaves it at -15.
        assertEquals(new Integer(-15), Game.get("dailyTimeLeft"));
        call("spendTime", new Integer(5000));
        // Spending more than remains stops the clock at zero instead of going negative.
        assertEquals("00:00:00", call("formatClock", null));
        Game.setNow("timeRemaining", new Long(-1));
        // A negative remaining time is shown as an empty string.
        assertEquals("", call("formatClock", null));
    }

    @Test
    public void upgradesCostLevelPlusOneAndStopAtSix() throws Exception {
        Game.start();
        Game.setNow("skillPoints", new Integer(6));
        // Going from level 5 costs 5 + 1 = 6 points, which uses up all 6.
        assertEquals(Boolean.TRUE, call("spendPoints", new Integer(5)));
        assertEquals(new Integer(0), Game.get("skillPoints"));
        Game.setNow("skillPoints", new Integer(1));
        // Level 1 costs 2 points, so 1 point is not enough.
        assertEquals(Boolean.FALSE, call("spendPoints", new Integer(1)));
        Game.setNow("skillPoints", new Integer(99));
        // Level 6 is the top, so no upgrade is sold and the 99 points stay untouched.
        assertEquals(Boolean.FALSE, call("spendPoints", new Integer(6)));
        assertEquals(new Integer(99), Game.get("skillPoints"));
    }
}
