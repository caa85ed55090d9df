/*
 * Plays each job of the game end to end through the running MIDlet. Game sends keys and reflective
 * calls on the display's event thread, and the tests read the canvas's fields to check states,
 * messages and counters against rows of lang.dat and data.dat. All tests share the one emulator
 * and canvas that Game.start brings up, so most begin with Game.newGame or Game.mainMenu to leave
 * whatever the previous test ended in. Puzzle tests follow one path: new game, welcome dismissed,
 * a mission section loaded, briefing, the step's place, then the puzzle's intro dismissed;
 * finishPuzzle then compares the result pages.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import org.microemu.MIDletBridge;

/**
 * One test a job of the game, each played with keys through the running MIDlet. Quit ends the
 * MIDlet, so the tests run in name order and it comes last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JobsTest {

    /**
     * Returns the lang table 2 row that a sector's menu row names in the given column, read from
     * data.dat table sector + 1. Sector 9 reaches table 10, the places.
     */
    private static int message(int sector, int row, int column) throws Exception {
        return Integer.parseInt(((ResourceTable) Game.get("dataStore")).getEntry(sector + 1, row)[column]);
    }

    private static Action step(int index) throws Exception {
        // Reads the game's script on every call rather than keeping one, so steps come from
        // whatever section is loaded now.
        return (Action) Game.script().steps.elementAt(index);
    }

    private static void markDone(final Vector steps) throws Exception {
        // The flags are changed on the event thread, the thread that handles keys and paints, so
        // neither sees the steps half marked.
        Game.onEventThread(new Game.Call() {
            public void run() {
                for (int index = 0; index < steps.size(); index++)
                    ((Action) steps.elementAt(index)).done = true;
            }
        });
    }

    private static void waitForResult() throws Exception {
        Game.waitFor("the contact's result", new Game.Condition() {
            public boolean holds() throws Exception {
                // The result counts as ready only once it is shown and progressStep has reached
                // progressTotal.
                return Game.b("resultShown") && Game.i("progressStep") == Game.i("progressTotal");
            }
        });
    }

    /** Leaves the contact scene: pages through its text, then the bars take the player back. */
    private static void leaveContact() throws Exception {
        // Presses FIRE at most ten times to page through the text, stopping as soon as the bars
        // start.
        for (int tries = 0; tries < 10 && Game.i("barsMode") == 0; tries++)
            Game.key(Game.FIRE);
        Game.waitFor("the bars", new Game.Condition() {
            public boolean holds() throws Exception {
                // Back in the sector means state 9, the contact scene, has been left and the bars
                // have finished.
                return Game.i("state") != 9 && Game.i("barsMode") == 0;
            }
        });
    }

    /** Waits for the puzzle's result message, dismisses it and waits for the sector. */
    private static void finishPuzzle(String[] expected) throws Exception {
        // Waits until the puzzle has ended and its message is up, then checks every page of that
        // message.
        Game.waitFor("the puzzle's result", new Game.Condition() {
            public boolean holds() throws Exception {
                return Game.b("puzzleFinished") && Game.b("messageShown");
            }
        });
        assertArrayEquals(expected, Game.shown());
        Game.dismiss();
        Game.waitForState(6);
    }

    /** Waits for the puzzle screen, then dismisses its intro message. */
    private static void enterPuzzle(int state) throws Exception {
        Game.waitForState(state);
        Game.dismiss();
    }

    /** A new game with the mission section briefed and the player in the puzzle of its step. */
    private static Action playStep(int section, int index, int state) throws Exception {
        // A fresh game has its welcome dismissed, then the section is loaded and briefed, and the
        // step's place is chosen. The puzzle's intro is dismissed once its state is reached.
        Game.newGame();
        Game.dismiss();
        Game.play(section);
        Game.brief();
        Action step = step(index);
        Game.goToStep(step);
        enterPuzzle(state);
        return step;
    }

    private static void timeUp() throws Exception {
        // Sets elapsedMs to a million ms; the tests that call this then expect each puzzle's
        // failure text.
        Game.set("elapsedMs", new Long(1000000));
    }

    @Test
    public void job01Start() throws Exception {
        Game.start();
        // Game.start recorded each state change up to the main menu: 12, then 1, then 2.
        assertEquals("[12, 1, 2]", Game.startStates.toString());
        // Before any game is played, the menu highlights item 1 of lang table 0 row 0; after Pause
        // it highlights item 0 instead.
        assertEquals(Game.lang(0, 0)[1], Game.menu().getSelectedItem());
    }

    @Test
    public void job02NewGame() throws Exception {
        Game.newGame();
        // A new game starts at headquarters (sector 0) with the welcome text from lang table 0 row
        // 5 showing and the clock at two hours.
        assertEquals(0, Game.i("selectedSector"));
        assertTrue(Game.b("messageShown"));
        assertArrayEquals(Game.lang(0, 5), Game.shown());
        assertEquals("02:00:00", Game.call("formatClock"));
    }

    @Test
    public void job03MissionReport() throws Exception {
        Game.newGame();
        Game.dismiss();
        Game.chooseRow(0);
        Script script = Game.script();
        // Report (row 0 at headquarters) first shows the briefing and sets timeLimit to
        // hoursAllowed * 60; for example, 120 for a 2 hour mission.
        assertArrayEquals(Game.lang(4, script.briefingMessage), Game.shown());
        assertEquals(script.hoursAllowed * 60, ((Long) Game.get("timeLimit")).intValue());
        Game.dismiss();
        Game.chooseRow(0);
        // Once the mission has started, Report shows the text in column 1 of headquarters row 0
        // instead.
        assertArrayEquals(Game.lang(2, message(0, 0, 1)), Game.shown());
        Game.dismiss();

        // With every step done, Report shows the debriefing, adds rewardPoints to skillPoints,
        // moves missionIndex to 1 and clears missionStarted.
        markDone(script.steps);
        // The expected points and debriefing index are read before the report, which may change
        // them.
        int points = Game.i("skillPoints") + script.rewardPoints;
        int debriefing = script.debriefingMessage;
        Game.chooseRow(0);
        assertArrayEquals(Game.lang(4, debriefing), Game.shown());
        assertEquals(points, Game.i("skillPoints"));
        assertEquals(1, Game.i("missionIndex"));
        assertFalse(Game.b("missionStarted"));
        Game.dismiss();

        // Section 8 ends the campaign: briefing it, marking its steps done and reporting again
        // leads to state 10 with text 55.
        Game.play(8);
        Game.chooseRow(0);
        markDone(Game.script().steps);
        Game.dismiss();
        Game.chooseRow(0);
        Game.waitForState(10);
        assertTrue(Game.b("campaignComplete"));
        assertArrayEquals(Game.lang(4, 55), Game.shown());
        // Presses FIRE, at most ten times, until the transition starts; the game then returns to
        // the main menu.
        for (int tries = 0; tries < 10 && Game.i("transitionMode") == 0; tries++)
            Game.key(Game.FIRE);
        Game.waitForState(2);
    }

    @Test
    public void job04Travel() throws Exception {
        Game.newGame();
        Game.dismiss();
        // Suspicion is 50 before the flight, and the arrival must leave it between 40 and 45.
        Game.set("suspicion", new Integer(50));
        // Code 999 opens the map (state 5). RIGHT moves the pick from sector 0 to 1, and FIRE
        // starts flyTween.
        Game.choose(999);
        Game.waitForState(5);
        Game.key(Game.RIGHT);
        assertEquals(1, Game.i("selectedSector"));
        long before = ((Long) Game.get("timeRemaining")).longValue();
        Game.key(Game.FIRE);
        assertEquals(1, ((Tween) Game.get("flyTween")).running);
        Game.waitForState(6);
        assertEquals(1, Game.i("homeSector"));
        assertTrue(((Long) Game.get("timeRemaining")).longValue() < before);
        assertTrue(Game.i("suspicion") <= 45 && Game.i("suspicion") >= 40);
    }

    @Test
    public void job05Places() throws Exception {
        Game.newGame();
        Game.dismiss();
        Game.arrive(1);
        // Row 0 of sector 1 is the place whose id comes first in the sector's ids. Its text comes
        // from data.dat table 10, at the row of that id.
        int place = ((Integer) Game.sectors()[1].ids.elementAt(0)).intValue();
        Game.chooseRow(0);
        assertArrayEquals(Game.lang(2, message(9, place, 1)), Game.shown());
        Game.dismiss();

        Game.play(1);
        Game.brief();
        // Choosing the place of section 1's first step makes that step currentAction and opens the
        // lock puzzle, state 3.
        Game.goToStep(step(0));
        assertEquals(step(0), Game.get("currentAction"));
        Game.waitForState(3);
    }

    @Test
    public void job06FindContact() throws Exception {
        Game.newGame();
        Game.dismiss();
        // Every random pick returns 19, so the contact that is drawn and the costs below are
        // fixed.
        Game.fixRandom(19);
        Game.chooseRow(1);
        // Row 1 at headquarters draws a contact into selection and shows the text from column 1.
        assertArrayEquals(Game.lang(2, message(0, 1, 1)), Game.shown());
        Game.dismiss();
        Selection contact = (Selection) Game.get("selection");
        // The notes must end with page 0 of lang table 0 row 6, where <0> is the place and sector
        // and <1> is the contact's name built from the selection's indexes.
        String name = (String) Game.call("buildContactName", new Class[] {int.class, int.class},
                new Object[] {new Integer(contact.nameIndex), new Integer(contact.initialIndex)});
        Slot sector = Game.sectors()[contact.sectorIndex];
        String place = Game.lang(1, 10)[((Integer) sector.ids.elementAt(contact.placeIndex)).intValue()];
        Game.help(8);
        assertTrue(Game.frameText().endsWith(Game.lang(0, 6)[0].replace("<0>", place + ", " + sector).replace("<1>", name)));
        // FIRE closes the notes, and toggleHelp closes the help layer.
        Game.key(Game.FIRE);
        Game.toggleHelp();

        Game.chooseRow(1);
        // Asking again while a contact is pending shows the column 4 text instead.
        assertArrayEquals(Game.lang(2, message(0, 1, 4)), Game.shown());
        Game.dismiss();

        Game.arrive(contact.sectorIndex);
        // At the contact's place the hint page shows first, then the contact scene opens (state
        // 9).
        Game.chooseRow(contact.placeIndex);
        assertArrayEquals(Game.lang(5, contact.hintMessage), Game.shown());
        int reward = contact.rewardMessage;
        Game.dismiss();
        Game.waitForState(9);
        waitForResult();
        // The reward sets cash to 6, shows the reward text from lang table 6 and clears nameIndex
        // to -1.
        assertEquals(6, Game.i("cash"));
        assertArrayEquals(Game.lang(6, reward), Game.shown());
        assertEquals(-1, contact.nameIndex);
        long before = ((Long) Game.get("timeRemaining")).longValue();
        int suspicion = Game.i("suspicion");
        leaveContact();
        // Every random pick is 19 here: 10 + 19 % 11 minutes and 5 + 19 % 16 suspicion.
        assertEquals(before - 18, ((Long) Game.get("timeRemaining")).longValue());
        assertEquals(suspicion + 8, Game.i("suspicion"));

        // With every pick at 0, a second contact is drawn and met; it ends on text 77 of lang
        // table 4, and cash stays at 6.
        Game.fixRandom(0);
        Game.arrive(0);
        Game.chooseRow(1);
        Game.dismiss();
        Game.arrive(contact.sectorIndex);
        Game.chooseRow(contact.placeIndex);
        Game.dismiss();
        Game.waitForState(9);
        waitForResult();
        assertArrayEquals(Game.lang(4, 77), Game.shown());
        assertEquals(6, Game.i("cash"));
    }

    @Test
    public void job07ScriptedContact() throws Exception {
        Game.newGame();
        Game.dismiss();
        Game.fixRandom(19);
        Game.brief();
        // Without play, the section loaded by the new game is used. Its step 0 is a scripted
        // contact whose args 3 and 4 index the hint (lang table 5) and the reward (lang table 6).
        Action contact = step(0);
        Game.goToStep(contact);
        assertArrayEquals(Game.lang(5, Integer.parseInt(contact.args[3])), Game.shown());
        Game.dismiss();
        Game.waitForState(9);
        waitForResult();
        assertTrue(contact.done);
        assertArrayEquals(Game.lang(6, Integer.parseInt(contact.args[4])), Game.shown());
        leaveContact();
        // The next step waits at the same place: it starts as the contact is left.
        Game.waitForState(7);
        // The next step has the same place, so it starts as soon as the contact is left, in state
        // 7.
        assertEquals(step(1), Game.get("currentAction"));

        Game.newGame();
        Game.dismiss();
        Game.play(1);
        Game.brief();
        contact = step(1);
        // Step 1 of section 1 has no hint because args 3 is -1. Choosing its place goes straight
        // to state 9 with no message, and contactName is built from args 0 and 1.
        assertEquals(-1, Integer.parseInt(contact.args[3]));
        Game.goToStep(contact);
        assertFalse(Game.b("messageShown"));
        Game.waitForState(9);
        assertEquals(Game.call("buildContactName", new Class[] {int.class, int.class},
                new Object[] {new Integer(contact.args[0]), new Integer(contact.args[1])}), Game.get("contactName"));
    }

    @Test
    public void job08TradeCash() throws Exception {
        Game.newGame();
        Game.dismiss();
        // Trade (row 2) with 17 cash ends at 2 skill points and 1 cash, with <0> filled by 2. With
        // 7 cash the points stay the same and column 4 is shown.
        Game.set("cash", new Integer(17));
        Game.chooseRow(2);
        assertEquals(2, Game.i("skillPoints"));
        assertEquals(1, Game.i("cash"));
        assertEquals(Game.lang(2, message(0, 2, 1))[0].replace("<0>", "2"), Game.shown()[0]);
        Game.dismiss();
        Game.set("cash", new Integer(7));
        Game.chooseRow(2);
        assertEquals(2, Game.i("skillPoints"));
        assertArrayEquals(Game.lang(2, message(0, 2, 4)), Game.shown());
    }

    @Test
    public void job09Train() throws Exception {
        Game.newGame();
        Game.dismiss();
        long before = ((Long) Game.get("timeRemaining")).longValue();
        Game.chooseRow(3);
        assertEquals(1, Game.i("skillPoints"));
        // Train (row 3) gives one skill point and takes 4 to 6 hours. The drop in timeRemaining
        // divided by 60 is the hour count that fills <0>.
        long hours = (before - ((Long) Game.get("timeRemaining")).longValue()) / 60;
        assertTrue(hours >= 4 && hours <= 6);
        assertEquals(Game.lang(2, message(0, 3, 1))[0].replace("<0>", Long.toString(hours)), Game.shown()[0]);
    }

    @Test
    public void job10Rest() throws Exception {
        Game.newGame();
        Game.dismiss();
        // Rest (row 4) with 150 daily time left refuses with column 4 (<0> being 2) and leaves
        // suspicion alone. With 0 left it rests, taking suspicion from 40 to 20 and resetting
        // dailyTimeLeft to 1440, the minutes in a day.
        Game.set("dailyTimeLeft", new Integer(150));
        Game.set("suspicion", new Integer(40));
        Game.chooseRow(4);
        assertEquals(Game.lang(2, message(0, 4, 4))[0].replace("<0>", "2"), Game.shown()[0]);
        assertEquals(40, Game.i("suspicion"));
        Game.dismiss();
        Game.set("dailyTimeLeft", new Integer(0));
        Game.chooseRow(4);
        assertArrayEquals(Game.lang(2, message(0, 4, 1)), Game.shown());
        assertEquals(20, Game.i("suspicion"));
        assertEquals(1440, Game.i("dailyTimeLeft"));
    }

    @Test
    public void job11Upgrades() throws Exception {
        Game.newGame();
        Game.dismiss();
        // Rows 5 to 9 upgrade these five fields in order, from fuses at row 5 to coins at row 9.
        String[] levels = {"fuses", "gems", "tools", "hintCount", "coins"};
        for (int index = 0; index < levels.length; index++) {
            int row = 5 + index;
            // Two points buy one upgrade to level 2 and spend both; only the first ten characters
            // of the column 1 text are compared. A second try with no points shows column 4 with
            // <0> set to 3. At level 6, even 10 points buy nothing, column 5 is shown and nothing
            // changes.
            Game.set("skillPoints", new Integer(2));
            Game.chooseRow(row);
            assertEquals(2, Game.i(levels[index]));
            assertEquals(0, Game.i("skillPoints"));
            assertTrue(Game.shown()[0].startsWith(Game.lang(2, message(0, row, 1))[0].substring(0, 10)));
            Game.dismiss();
            Game.chooseRow(row);
            assertEquals(Game.lang(2, message(0, row, 4))[0].replace("<0>", "3"), Game.shown()[0]);
            Game.dismiss();
            Game.set(levels[index], new Integer(6));
            Game.set("skillPoints", new Integer(10));
            Game.chooseRow(row);
            assertEquals(Game.lang(2, message(0, row, 5))[0], Game.shown()[0]);
            assertEquals(6, Game.i(levels[index]));
            assertEquals(10, Game.i("skillPoints"));
            Game.dismiss();
        }
    }

    @Test
    public void job12SaveAndContinue() throws Exception {
        Game.newGame();
        Game.dismiss();
        Game.set("cash", new Integer(7));
        // Row 10 saves at headquarters with cash 7. Continue (code 3 on the Pause menu) then
        // restores that cash over the 0 set afterwards.
        Game.chooseRow(10);
        assertArrayEquals(Game.lang(2, message(0, 10, 1)), Game.shown());
        Game.dismiss();
        Game.set("cash", new Integer(0));
        Game.key(Game.PAUSE);
        Game.choose(3);
        Game.waitForState(6);
        assertEquals(7, Game.i("cash"));

        Game.arrive(2);
        Game.key(Game.PAUSE);
        // Code 10 on the Pause menu saves from sector 2. Continue then undoes both the cash of 3
        // and the move to sector 0 made afterwards.
        Game.choose(10);
        assertTrue(Game.b("savedPanelShown"));
        Game.key(Game.FIRE);
        Game.set("cash", new Integer(3));
        Game.arrive(0);
        Game.key(Game.PAUSE);
        Game.choose(3);
        Game.waitForState(6);
        assertEquals(2, Game.i("selectedSector"));
        assertEquals(7, Game.i("cash"));
    }

    @Test
    public void job13PauseAndResume() throws Exception {
        Game.newGame();
        Game.dismiss();
        Game.arrive(1);
        Game.key(Game.PAUSE);
        // Pause goes to the main menu (state 2) highlighting item 0 of lang table 0 row 0, and
        // FIRE on that item resumes in sector 1.
        assertEquals(2, Game.i("state"));
        assertEquals(Game.lang(0, 0)[0], Game.menu().getSelectedItem());
        Game.key(Game.FIRE);
        Game.waitForState(6);
        assertEquals(1, Game.i("selectedSector"));
    }

    @Test
    public void job14HelpLayer() throws Exception {
        Game.newGame();
        Game.dismiss();
        // Notes (code 8 of the help menu) show lang table 2 row 41 before any briefing.
        Game.help(8);
        assertTrue(Game.b("notesOpen"));
        assertEquals(Game.lang(2, 41)[0], Game.frameText());
        Game.key(Game.FIRE);
        Game.toggleHelp();

        Game.brief();
        Action first = step(0);
        Slot sector = Game.sectors()[first.sectorIndex];
        String place = Game.lang(1, 10)[((Integer) sector.ids.elementAt(first.placeIndex)).intValue()];
        Game.help(8);
        // After the briefing the notes show the first step's page, with <0> being its place and
        // sector.
        assertEquals(Game.lang(4, Game.script().stepMessages)[first.messageIndex].replace("<0>", place + ", " + sector), Game.frameText());
        TextBox frame = (TextBox) Game.get("dialogFrame");
        // With one visible line the frame can scroll: DOWN moves scrollTop to 1, and FIRE closes
        // the notes.
        Game.set(frame, "visibleLines", new Integer(1));
        Game.key(Game.DOWN);
        assertEquals(1, frame.scrollTop);
        Game.key(Game.FIRE);
        assertFalse(Game.b("notesOpen"));

        markDone(Game.script().steps);
        Game.help(8);
        // With all steps done, the notes show row 33.
        assertEquals(Game.lang(2, 33)[0], Game.frameText());
        Game.key(Game.FIRE);

        // Code 9 opens the stats and FIRE closes them; code 999 closes the help layer.
        Game.help(9);
        assertTrue(Game.b("statsOpen"));
        Game.key(Game.FIRE);
        assertFalse(Game.b("statsOpen"));
        Game.help(999);
        assertFalse(Game.b("helpOpen"));
    }

    @Test
    public void job15PairsPuzzle() throws Exception {
        Game.newGame();
        Game.dismiss();
        Game.brief();
        step(0).done = true;
        Action pairs = step(1);
        Game.goToStep(pairs);
        enterPuzzle(7);
        // The array is read once, so the loop relies on the game changing it in place as pairs
        // clear to -1.
        final int[][] cells = (int[][]) Game.get("gridCells");
        for (int first = 0; first < 24; first++) {
            // Cells are numbered row by row over a 6 by 4 grid; for example, cell 13 is x 1, y 2.
            int x = first % 6, y = first / 6;
            if (cells[x][y] == -1)
                continue;
            for (int second = first + 1; second < 24; second++)
                if (cells[second % 6][second / 6] == cells[x][y]) {
                    gridTo(x, y);
                    Game.key(Game.FIRE);
                    gridTo(second % 6, second / 6);
                    Game.key(Game.FIRE);
                    // Waits until waitTicks drops below 0 before looking for the next pair.
                    Game.waitFor("the pair to clear", new Game.Condition() {
                        public boolean holds() throws Exception {
                            return Game.i("waitTicks") < 0;
                        }
                    });
                    break;
                }
        }
        finishPuzzle(Game.lang(4, Integer.parseInt(pairs.args[1])));
        assertTrue(pairs.done);

        pairs.done = false;
        // FIRE picks the same menu row again and reopens the puzzle. With time up it fails on lang
        // table 2 row 27, and the step stays undone.
        Game.key(Game.FIRE);
        enterPuzzle(7);
        timeUp();
        finishPuzzle(Game.lang(2, 27));
        assertFalse(pairs.done);
    }

    private static void gridTo(int x, int y) throws Exception {
        // Moves only right and down, so it reaches a cell to the left of or above the cursor only
        // if the cursor wraps at the grid's edges.
        while (Game.i("cursorX") != x)
            Game.key(Game.RIGHT);
        while (Game.i("cursorY") != y)
            Game.key(Game.DOWN);
    }

    @Test
    public void job16LockPuzzle() throws Exception {
        Action lock = playStep(1, 0, 3);
        int[] targets = (int[]) Game.get("codeTargets");
        int[] guess = (int[]) Game.get("codeGuess");
        Vector unsolved = (Vector) Game.get("unsolvedDigits");
        int length = Game.i("codeLength");
        // For each digit, codeCursor is moved right to it and UP is pressed until the guess
        // matches the target. The solved digit then leaves unsolvedDigits, and while any digits
        // remain, hintDigit is one of them.
        for (int digit = 0; digit < length; digit++) {
            while (Game.i("codeCursor") != digit)
                Game.key(Game.RIGHT);
            while (guess[digit] != targets[digit])
                Game.key(Game.UP);
            assertFalse(unsolved.contains(new Integer(digit)));
            if (unsolved.size() > 0)
                assertTrue(unsolved.contains(Game.get("hintDigit")));
        }
        finishPuzzle(Game.lang(4, Integer.parseInt(lock.args[1])));
        assertTrue(lock.done);

        lock.done = false;
        Game.key(Game.FIRE);
        enterPuzzle(3);
        timeUp();
        // The lock's failure text is lang table 2 row 28.
        finishPuzzle(Game.lang(2, 28));
    }

    @Test
    public void job17GuardPuzzle() throws Exception {
        // Section 2 step 0 is a type 8 guard puzzle (state 4) with guardIsUp set.
        Action guard = playStep(2, 0, 4);
        assertEquals(8, guard.type);
        assertTrue(Game.b("guardIsUp"));
        int[] codes = (int[]) Game.get("guardCodes");
        while (Game.i("guardIdx") >= 0) {
            // The answer key is 49 + code, so code 0 is key 49. After each answer the test waits
            // for guardAnimating to clear; guardIdx below 0 means every code has been answered.
            Game.key(49 + codes[Game.i("guardIdx")]);
            Game.waitFor("the code to slide away", new Game.Condition() {
                public boolean holds() throws Exception {
                    return !Game.b("guardAnimating");
                }
            });
        }
        finishPuzzle(Game.lang(4, Integer.parseInt(guard.args[1])));
        assertTrue(guard.done);

        // The clock is held until the first right answer.
        guard.done = false;
        Game.key(Game.FIRE);
        enterPuzzle(4);
        timeUp();
        // After time is up, one right answer starts the clock, so the puzzle fails on text 29.
        Game.key(49 + codes[Game.i("guardIdx")]);
        finishPuzzle(Game.lang(2, 29));

        // Section 3 step 0 is type 9 with the guard not up; the same time-up answer ends on text
        // 30.
        Game.play(3);
        Game.brief();
        guard = step(0);
        assertEquals(9, guard.type);
        Game.goToStep(guard);
        enterPuzzle(4);
        assertFalse(Game.b("guardIsUp"));
        timeUp();
        Game.key(49 + codes[Game.i("guardIdx")]);
        finishPuzzle(Game.lang(2, 30));
    }

    @Test
    public void job18PinsPuzzle() throws Exception {
        Action pins = playStep(4, 0, 8);
        while (!Game.b("puzzleFinished")) {
            Game.onEventThread(new Game.Call() {
                public void run() throws Exception {
                    // The fields are checked and FIRE pressed within one event-thread call, so
                    // nothing changes between the check and the press. The loop polls every 20 ms
                    // until the puzzle ends.
                    if (Game.i("pinCurrent") <= Game.i("pinMax") && Game.i("pinFlash") == 0 && Game.i("pinState") == -16764160
                            && Game.i("sliderPos") <= 5)
                        Game.press(Game.FIRE);
                }
            });
            Thread.sleep(20);
        }
        assertTrue(Game.i("lives") > 0);
        finishPuzzle(Game.lang(4, Integer.parseInt(pins.args[1])));
        assertTrue(pins.done);

        pins.done = false;
        Game.key(Game.FIRE);
        enterPuzzle(8);
        // With one life left and no key pressed, the second run ends on text 31.
        Game.set("lives", new Integer(1));
        finishPuzzle(Game.lang(2, 31));
    }

    @Test
    public void job18PinsPuzzlePinLeftAlonePastPinTenCostsALife() throws Exception {
        playStep(4, 0, 8);
        Game.onEventThread(new Game.Call() {
            public void run() throws Exception {
                // All five fields are set in one event-thread call. No key is pressed afterwards,
                // and the test only waits for lives to drop.
                Game.setNow("pinCount", new Integer(20));
                Game.setNow("pinMax", new Integer(11));
                Game.setNow("pinCurrent", new Integer(11));
                Game.setNow("pinDelay", new Integer(10));
                Game.setNow("pinTimer", new Long(3));
            }
        });
        int lives = Game.i("lives");
        Game.waitFor("a life lost", new Game.Condition() {
            public boolean holds() throws Exception {
                return Game.i("lives") < lives;
            }
        });
    }

    @Test
    public void job19Chase() throws Exception {
        Game.newGame();
        Game.dismiss();
        // Mission index 1, random picks fixed at 99, suspicion 90 and idleTicks 50 lead from
        // sector 1 into the chase (state 8) with text 29. With one life it fails on text 31, and
        // suspicion ends at 66 or less.
        Game.set("missionIndex", new Integer(1));
        Game.arrive(1);
        Game.fixRandom(99);
        Game.set("suspicion", new Integer(90));
        Game.set("idleTicks", new Integer(50));
        Game.waitForState(8);
        assertArrayEquals(Game.lang(4, 29), Game.shown());
        Game.dismiss();
        Game.set("lives", new Integer(1));
        finishPuzzle(Game.lang(2, 31));
        assertTrue(Game.i("suspicion") <= 66);
    }

    @Test
    public void job20TimeRunsOut() throws Exception {
        // Runs four rounds, each starting with a new game and flying with timeRemaining at 1 until
        // time runs out in state 10.
        for (int run = 0; run < 4; run++) {
            Game.newGame();
            Game.dismiss();
            Game.choose(999);
            Game.waitForState(5);
            Game.set("timeRemaining", new Long(1));
            Game.key(Game.RIGHT);
            Game.key(Game.FIRE);
            // State -1 also ends the loop; waitForState(10) then times out with the game's
            // lastException attached.
            while (Game.i("state") != 10 && Game.i("state") != -1) {
                // The host paints on the event thread while the tick thread runs the game.
                Game.onEventThread(new Game.Call() {
                    public void run() {
                        Game.canvas.repaint();
                        Game.canvas.serviceRepaints();
                    }
                });
            }
            Game.waitForState(10);
            Game.key(Game.FIRE);
            Game.waitForState(2);
        }
    }

    @Test
    public void job21Options() throws Exception {
        Game.mainMenu();
        // Code 20 opens the options, whose first item reads label 8. FIRE turns music off and the
        // item then reads label 7; FIRE again turns music on.
        Game.choose(20);
        String[] labels = Game.lang(0, 0);
        assertEquals(labels[8], Game.menu().getSelectedItem());
        Game.key(Game.FIRE);
        assertFalse(Game.b("musicEnabled"));
        assertEquals(labels[7], Game.menu().getSelectedItem());
        Game.key(Game.FIRE);
        assertTrue(Game.b("musicEnabled"));
        // Code 22 shows label 9 while vibration is off, and FIRE turns it on; code 21 returns to
        // the main menu.
        Game.choose(22);
        assertFalse(Game.b("vibrateOn"));
        assertEquals(labels[9], Game.menu().getSelectedItem());
        Game.key(Game.FIRE);
        assertTrue(Game.b("vibrateOn"));
        Game.choose(21);
        assertEquals(labels[1], Game.menu().getSelectedItem());
    }

    @Test
    public void job22Instructions() throws Exception {
        Game.mainMenu();
        // Code 4 shows the instructions (state 11), and FIRE returns to state 2.
        Game.choose(4);
        assertEquals(11, Game.i("state"));
        Game.key(Game.FIRE);
        assertEquals(2, Game.i("state"));
    }

    @Test
    public void job23About() throws Exception {
        Game.mainMenu();
        // Code 23 opens the info panel, and FIRE closes it.
        Game.choose(23);
        assertTrue(Game.b("infoPanelShown"));
        Game.key(Game.FIRE);
        assertFalse(Game.b("infoPanelShown"));
    }

    @Test
    public void job24Quit() throws Exception {
        Game.mainMenu();
        // Code 6 quits: the canvas stops and the emulator no longer runs this MIDlet, so no test
        // can run after this one.
        Game.choose(6);
        assertTrue(Game.canvas.stopped);
        assertNotSame(Game.midlet, MIDletBridge.getCurrentMIDlet());
    }
}
