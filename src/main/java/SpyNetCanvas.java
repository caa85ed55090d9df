/*
 * Runs the whole game on one full-screen Canvas as an integer state machine. enterState swaps the
 * state under the canvas lock, and keyPressed, renderState and the run loop each switch on that
 * state to reach the matching handle, draw and tick method. A thread started by start() ticks the
 * current screen every 100 ms, while paint draws it. Screens hand over to each other through two
 * overlays, the bars and the row fade, which call handleEvent(2, target) once the screen is
 * covered. Images load by index into a shared Vector, and game progress lives in fields written to
 * the "spynet" record store.
 */
import com.nokia.mid.ui.DeviceControl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import app.resources.ResourceFiles;
import app.util.TextPrinter;

public final class SpyNetCanvas extends Canvas implements Runnable {
   private final GameMIDlet midlet;
   /**
    * Read by the tick thread on every loop pass. start() clears it and quitGame sets it, which
    * ends run().
    */
   public volatile boolean stopped = true;
   /**
    * Set once a game is begun or loaded. It gates the resume and save items in buildMainMenu, and
    * event 15 clears it again.
    */
   private boolean hasStarted = false;
   /**
    * Text groups as read below: 0 menu labels, 1 sector and place names, 2 item messages, 3
    * contact names and initials, 4 mission and puzzle messages, 5 contact hints, 6 contact
    * rewards.
    */
   private ResourceTable langStore;
   /**
    * Image table. Each row gives a resource name and an integer passed to the Sprite constructor,
    * and loadFragment reads rows by image index.
    */
   private ResourceTable imageStore;
   /**
    * Data table. Group 0 has one row per sector, group n + 1 holds the menu rows of sector n, and
    * group 10 lists the places that resetProgress shares out among sectors.
    */
   private ResourceTable dataStore;
   private final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
   /**
    * Reused for three lists: the main menu, the options menu and the sector menu. Each builder
    * clears it and sets its layout and colours again.
    */
   private final MenuList mainMenu = new MenuList();
   private final MenuList helpMenu = new MenuList();
   private boolean helpOpen;
   private boolean statsOpen;
   private boolean notesOpen;
   /**
    * Slides helpMenu up from the bottom edge and back down. handleHelpKey starts it and the tick
    * methods step it.
    */
   private final Tween helpTween = new Tween();
   /**
    * Shared text box for pop-up messages, the notes page, the end and contact screens and the
    * error screen. Every user rewrites its size, colours and line count first, so the last writer
    * decides its layout.
    */
   private final TextBox dialogFrame = new TextBox();
   /**
    * Index into text group 4 shown when the current puzzle is solved. Each start method sets it
    * from the action's second argument, and new or loaded games reset it to -1.
    */
   private int successMessage;
   /**
    * Set once a puzzle is solved or lost. It stops key input and the clock, and after the result
    * message slides away it lets the result bars event start.
    */
   private boolean puzzleFinished;
   /**
    * True while a puzzle or contact screen is open. It hides the save item in the pause menu.
    */
   private boolean inPuzzle;
   /**
    * Script step being played out. While it is non-null, handleSectorKey skips the menu item's own
    * effect.
    */
   private Action currentAction;
   /**
    * Wall-clock time in ms of the next tick. The intro screens push it 3000 ms ahead so the logo
    * stays up.
    */
   private long nextTickTime;
   private int spareCount;
   private Random random = new Random();
   /**
    * Sprites by image index, with null where an image is not loaded or was pruned. loadFragment
    * grows it on demand.
    */
   private Vector fragments = new Vector();
   /**
    * Screen codes used by every switch: -1 error, 1 loading, 2 main menu, 3 code lock, 4 guard, 5
    * travel map, 6 sector, 7 pairs, 8 pins, 9 contact, 10 end, 11 instructions, 12 logo. Code 21
    * only quits.
    */
   private int state = 0;
   /**
    * Set while a state change runs and while the canvas is hidden. Key handling, painting and
    * ticking all skip their work while it is true.
    */
   private boolean paused = false;
   /**
    * Moves the cursor image from the home sector to the chosen sector on the travel map.
    */
   private final Tween flyTween = new Tween();
   /**
    * Cursor row in the sector menu, kept across visits. triggerActions also uses it to pick the
    * sector's action bucket, and arriving in a sector (event 12) resets it to 0.
    */
   private int selectedOption;
   /**
    * Blink phase for the more-arrow, cycled by tickBlink.
    */
   private int blinkTicks;
   /**
    * Slides the message panel up from y = 220 and back down at 20 px per tick. While it runs, most
    * key handlers only snap it to its end.
    */
   private final Tween popupTween = new Tween();
   /**
    * Pages text into dialogFrame. Its state is 0 once all the text has been shown, and state 2
    * makes drawMoreArrow show the arrow.
    */
   private final TextPager dialogPanel;
   /**
    * True from showMessage until hideMessage starts the slide down, so it is already false while
    * the panel is still moving away.
    */
   private boolean messageShown;
   /**
    * Counts sector ticks between chase checks in tickSector.
    */
   private int idleTicks;
   /**
    * Set when advanceMission reports no mission left. It picks the ending text and image frame,
    * and sends any closing message on to game over.
    */
   private boolean campaignComplete;
   /**
    * Offset from image 16 of the portrait for the selected sector row. The back item uses 8.
    */
   private int portraitIndex;
   private int lastState = 0;
   /**
    * Phase from -3 to 3 that blinks the sector menu's scroll arrows.
    */
   private int bounceOffset;
   /**
    * Screen to return to from the pause menu. The menu's save item also stores this state.
    */
   private int pendingState = 0;
   /**
    * Main-menu overlays. While either is set, the next key only closes it.
    */
   private boolean savedPanelShown;
   private boolean infoPanelShown;
   /**
    * Reveal countdown for the pairs puzzle. It is -1 when idle and set to 3 when a second cell is
    * chosen, and keys are ignored while it is 0 or more.
    */
   private int waitTicks;
   /**
    * Blink phase for puzzle cursors. It advances only while the puzzle clock runs.
    */
   private int cursorBlink;
   /**
    * Chooses the guard's failure message in tickGuard: 29 when set, 30 otherwise.
    */
   private boolean guardIsUp;
   /**
    * True while the current code row is being wiped away. Keys are ignored until tickGuard clears
    * it.
    */
   private boolean guardAnimating;
   /**
    * Half-width in px of the wipe, growing by 44 per tick outward from x = 88.
    */
   private int guardSlide;
   /**
    * Contact score rolled in startContact: 1..20 plus hintCount, capped at 20.
    */
   private int progressTotal;
   /**
    * Cells of the contact bar shown so far. It grows by one per tick up to progressTotal.
    */
   private int progressStep;
   /**
    * -1 until a contact succeeds, then the cash awarded. A positive value switches drawContact to
    * the reward view.
    */
   private int bonusEarned;
   /**
    * Score a contact needs to succeed, 6 + missionIndex.
    */
   private int progressGoal;
   /**
    * Set once the contact result text has been produced, so tickContact produces it only once.
    */
   private boolean resultShown;
   private String contactName;
   private int contactPortrait;
   /**
    * Target digit index currently shown as a hint.
    */
   private int hintDigit;
   /**
    * Hint phase. The hinted digit is visible while this is positive.
    */
   private int hintTicks;
   /**
    * Indices of the code digits whose guess still differs from the target, kept up to date by
    * changeDigit.
    */
   private Vector unsolvedDigits = new Vector();
   /**
    * Read by the error screen: the caught exception and a tag naming the place that caught it.
    */
   private Exception lastException;
   private String lastError;
   /**
    * Sprites held by direct reference for the background, the stats icons and the button icon.
    * loadFrames sets them once.
    */
   private Sprite backgroundFrame;
   private Sprite statIcons;
   private Sprite buttonIcon;
   /**
    * Scroll-bar colours and geometry, set in the constructor and read by drawScrollBar.
    */
   private int scrollFillColor;
   private int scrollBorderColor;
   private int scrollKnobColor;
   private int scrollPad;
   private int knobSize;
   /**
    * Index of the code row to answer next. It counts down and reaches -1 when the guard is
    * cleared.
    */
   private int guardIdx;
   /**
    * Starting value of guardIdx. Until the first code is cleared the puzzle clock does not run.
    */
   private int guardTop;
   /**
    * Sized for the longest run, 10 + (missionIndex + 1) * 5 codes: missionIndex 8 needs 55. Each
    * code is 0, 1 or 2.
    */
   private final int[] guardCodes = new int[55];
   /**
    * Digits in use, 5 + (missionIndex + 1) / 2: 5 for the first mission and 9 for missionIndex 8.
    */
   private int codeLength;
   /**
    * Both arrays hold 1..9 in the first codeLength slots and 0 beyond them. The draw code counts
    * digits up to the first 0.
    */
   private final int[] codeTargets = new int[9];
   private final int[] codeGuess = new int[9];
   private int codeCursor;
   /**
    * Pairs grid of 6 columns by 4 rows, indexed [x][y]. Each cell holds a symbol frame 0..25, or
    * -1 when empty.
    */
   private final int[][] gridCells = new int[6][4];
   /**
    * Cell picked first, or -1 when no cell is picked.
    */
   private int pickedX;
   private int pickedY;
   private int cursorX;
   private int cursorY;
   /**
    * Distance of the pins slider from the centre, bouncing between 0 and sliderWidth.
    */
   private int sliderPos;
   private int pinState;
   /**
    * Lives left in the pins puzzle. The puzzle is lost when this reaches 0.
    */
   private int lives;
   /**
    * Pins in this run, 2 + 2 * difficulty.
    */
   private int pinCount;
   /**
    * Index of the pin being aimed at. Pins below it are done.
    */
   private int pinCurrent;
   /**
    * Highest pin shown so far, or -1 before the first one appears.
    */
   private int pinMax;
   private int sliderWidth;
   /**
    * Ticks left of the text shown after a press outside the slider window, or a marker that the
    * flash sequence should advance the pin.
    */
   private int pinFlash;
   /**
    * Sized for 2 + 2 * 9 = 20 pins, the count at the highest difficulty.
    */
   private int[] pinX = new int[20];
   private int[] pinY = new int[20];
   /**
    * Ticks until the next pin appears.
    */
   private int pinDelay;
   /**
    * Slider speed in px per tick. Its sign flips at either end of the slider.
    */
   private int sliderStep;
   /**
    * Ticks left before the current pin costs a life. It is reset to 60.
    */
   private long pinTimer;
   /**
    * Puzzle time limit in seconds.
    */
   private int displayLimit;
   /**
    * Seconds left, shown and tested by the puzzles. It never drops below 0.
    */
   private int displaySeconds;
   /**
    * Wall-clock stamp from which elapsedMs is next advanced.
    */
   private long lastClockMs;
   /**
    * Puzzle time used so far in ms. Hidden time and overlay time are left out because the stamp is
    * reset when they end.
    */
   private long elapsedMs;
   /**
    * Sector under the map cursor, and the one whose menu is open.
    */
   private int selectedSector;
   /**
    * Sector the player is in. Travel starts from it.
    */
   private int homeSector;
   /**
    * Upgrade levels. Each is 1 after a new game and at most 6, and buying the next level costs
    * level + 1 skill points.
    */
   private int gems;
   private int tools;
   private int fuses;
   private int hintCount;
   private int coins;
   /**
    * Money from contacts, exchanged at 8 per skill point.
    */
   private int cash;
   private int skillPoints;
   /**
    * Random contact chosen by pickContact. A nameIndex of -1 means there is none.
    */
   private final Selection selection = new Selection();
   /**
    * Steps, briefing, debriefing and reward data of the current mission.
    */
   private final Script script = new Script();
   /**
    * False until the briefing item is used. triggerActions does nothing before that.
    */
   private boolean missionStarted;
   /**
    * Position in missionOrder. At 0 the suspicion meter is hidden and the HUD is 5 px shorter.
    */
   private int missionIndex;
   private int missionSerial;
   /**
    * One Slot per sector, holding its name, position, assigned places and action buckets.
    */
   private Slot[] sectors;
   /**
    * Mission ids in play order. resetProgress fixes the first and last ids and shuffles the rest.
    */
   private final int[] missionOrder = new int[9];
   /**
    * Mission clock in minutes, counted down by spendTime. 0 means time is up and sends most events
    * to game over.
    */
   private long timeRemaining;
   /**
    * Clock length in minutes: 2880 for a new mission, replaced by the script's hours * 60 at the
    * briefing.
    */
   private long timeLimit;
   /**
    * Minutes before resting is allowed again. Resting sets it to 1440, and rest is allowed again
    * once it is 0 or less.
    */
   private int dailyTimeLeft;
   /**
    * Score capped at 100. Above 66 it can start a chase in tickSector.
    */
   private int suspicion;
   /**
    * Block overlay: barsMode is 0 when idle, 1 while covering and 2 while uncovering. barsSteps
    * sizes the four columns, and barsTarget is the event fired at full cover.
    */
   private int barsColor;
   private int barsMode;
   private int[] barsSteps = new int[4];
   private Object barsTarget;
   /**
    * Row fade: transitionMode is 0 when idle, 1 while covering and 2 while uncovering.
    * transitionOrder lists the 16-px rows in random order, and transitionStep counts the rows
    * drawn.
    */
   private int fadeColor;
   private int transitionMode;
   private int[] transitionOrder = new int[13];
   private int transitionStep;
   private Object transitionTarget;
   private boolean vibrateOn = true;
   /**
    * MIDI player for the most recent sound.
    */
   public Player player;
   private boolean musicEnabled = true;
   private byte[] spareBuffer;
   private int currentTrack = -1;

   public SpyNetCanvas(GameMIDlet midlet) {
      this.midlet = midlet;
      this.dialogPanel = new TextPager(this.dialogFrame);
      this.setFullScreenMode(true);

      // Tables, colours, sectors and shared sprites are all set up inside one try, so any failure
      // here skips everything after it in the block.
      try {
         this.langStore = new ResourceTable(ResourceFiles.langFile);
         this.imageStore = new ResourceTable(ResourceFiles.imagesFile);
         this.barsColor = -872415232;
         this.fadeColor = -872415232;
         this.scrollFillColor = -871280362;
         this.scrollBorderColor = -872398078;
         this.scrollKnobColor = -872361215;
         this.scrollPad = 3;
         this.knobSize = 4;
         this.dataStore = new ResourceTable(ResourceFiles.dataFile);
         // One Slot per row of data group 0. Each takes its name from text group 1 entry 0, its
         // data row, and the row count of its own menu group index + 1.
         this.sectors = new Slot[this.dataStore.getCount(0)];
         String[] names = this.langStore.getEntry(1, 0);

         for (byte index = 0; index < this.sectors.length; ++index) {
            this.sectors[index] = new Slot(names[index], this.dataStore.getEntry(0, index), this.dataStore.getCount(index + 1));
         }

         // Loads the three shared sprites and keeps references to them before the first prune.
         this.loadFrames();
         this.pruneFragments();
      } catch (Exception e) {
      }

      this.buildHelpMenu();
      System.gc();
      // state starts at 0, so this first enterState is not blocked and opens the logo screen.
      this.enterState(12, null);
   }

   /**
    * Maps nextInt onto min..max inclusive. For min 4 and max 6 the span is 3, nextInt() % 3 is
    * -2..2, its absolute value is 0..2, and adding 4 gives 4..6.
    */
   private int randomRange(int min, int max) {
      return Math.abs(this.random.nextInt() % (max - min + 1)) + min;
   }

   /**
    * Casts without a null check, so callers must have loaded the index first.
    */
   private final Sprite fragmentAt(int index) {
      return (Sprite) this.fragments.elementAt(index);
   }

   /**
    * Calls release() once on every loaded sprite and drops the Vector entry when it reports zero
    * or less. enterState runs this after each screen change.
    */
   private void pruneFragments() {
      for (int index = 0; index < this.fragments.size(); ++index) {
         if (this.fragmentAt(index) != null && this.fragmentAt(index).release() <= 0) {
            this.fragments.setElementAt(null, index);
         }
      }

      System.gc();
   }

   /**
    * Creates the sprite only if its slot is empty and then calls retain(), so repeated loads of
    * one index share a single sprite. A failure opens the error screen.
    */
   private void loadFragment(int index) {
      try {
         String[] entry = this.imageStore.getEntry(0, index);
         // setSize pads with nulls so the index can be set directly.
         if (this.fragments.size() <= index) {
            this.fragments.setSize(index + 1);
         }

         if (this.fragments.elementAt(index) == null) {
            this.fragments.setElementAt(new Sprite(entry[0], Integer.parseInt(entry[1])), index);
         }

         this.fragmentAt(index).retain();
      } catch (Exception e) {
         this.handleEvent(0, e);
      }
   }

   /**
    * Releases a single image while a screen stays open, as refreshPortrait does when the portrait
    * changes. Indices past the end are ignored.
    */
   private void releaseFragment(int index) {
      if (this.fragments.size() > index && this.fragmentAt(index) != null && this.fragmentAt(index).release() <= 0) {
         this.fragments.setElementAt(null, index);
      }

      System.gc();
   }

   /**
    * Once the error state -1 is entered, no further state change happens.
    */
   private void enterState(int newState, Object arg) {
      if (this.state != -1) {
         // While paused is set, keyPressed, renderState and the tick loop skip work. The lock is
         // the same one renderState holds while drawing, so a frame never draws a half-opened
         // screen.
         this.paused = true;
         synchronized (this) {
            // The open method runs before state changes, so during it state still names the
            // previous screen.
            this.changeState(newState, arg);
            this.state = newState;
         }

         this.paused = false;
         this.pruneFragments();
      }
   }

   /**
    * Acts only when stopped, so a second call while running starts no second thread. Coming back
    * into a game screen goes through the pause menu instead of resuming play at once.
    */
   public void start() {
      if (this.stopped) {
         this.stopped = false;
         Display.getDisplay(this.midlet).setCurrent(this);
         if (this.state != -1 && this.state != 12 && this.state != 1 && this.state != 2 && this.state != 10 && this.state != 11) {
            this.openPauseMenu();
         }

         new Thread(this).start();
      }
   }

   /**
    * Only the final mission (missionIndex 8 or more) gets ending text, chosen by campaignComplete:
    * entry 55 or entry 56. For earlier missions state 10 shows just the title image.
    */
   private void showGameOver() {
      synchronized (this) {
         this.pruneFragments();
         if (this.missionIndex >= this.missionOrder.length - 1) {
            this.dialogFrame.align = Graphics.LEFT;
            this.dialogFrame.width = 176;
            this.dialogFrame.padding = 2;
            this.dialogFrame.margin = 2;
            this.dialogFrame.visibleLines = 4;
            this.dialogFrame.height = this.dialogFrame.heightForLines(this.dialogFrame.visibleLines, this.smallFont);
            this.dialogPanel.color = -855638017;
            if (this.campaignComplete) {
               this.dialogPanel.setText(this.langStore.getEntry(4, 55), this.smallFont);
            } else {
               this.dialogPanel.setText(this.langStore.getEntry(4, 56), this.smallFont);
            }

            this.dialogFrame.borderColor = -872415232;
            this.dialogFrame.fillColor = -872415232;
         }

         this.enterState(10, null);
      }
   }

   /**
    * Loads the ending image 13 for the final mission or the title image 14 otherwise, plus arrow
    * image 1.
    */
   private void openEndScreen() {
      if (this.missionIndex >= this.missionOrder.length - 1) {
         this.loadFragment(13);
      } else {
         this.loadFragment(14);
      }

      this.loadFragment(1);
      this.repaint();
   }

   /**
    * Ignored during a fade. At the end of the final mission keys page through the text first; in
    * every case the last key fades to event 15, which clears the game flags and returns to the
    * main menu.
    */
   private void handleEndKey() {
      if (this.transitionMode != 0) {
         return;
      }

      if (this.missionIndex >= this.missionOrder.length - 1) {
         if (this.dialogPanel.state != 0) {
            this.dialogPanel.advance(this.smallFont);
         } else {
            this.startFade(new Integer(15));
         }
      } else {
         this.startFade(new Integer(15));
      }

      this.repaint();
   }

   private void drawEndScreen(GraphicsContext g) {
      this.clearFrame(g, -872415232, true, true);
      if (this.missionIndex >= this.missionOrder.length - 1) {
         Sprite ending = this.fragmentAt(13);
         // Centres image and text vertically. For example, height 220 with a 100-px image and a
         // 50-px box gives top = 35.
         int top = (this.getHeight() - (ending.frameHeight + this.dialogFrame.height)) / 2;
         // campaignComplete picks frame 1 of the ending image, otherwise frame 0.
         if (this.campaignComplete) {
            g.drawImage(ending, 0, top, 1);
         } else {
            g.drawImage(ending, 0, top, 0);
         }

         this.dialogPanel.draw(g, 0, top + ending.frameHeight);
      } else {
         g.setColor(-871280362);
         this.drawGridLines(g, 0, 0, 176, 220);
         g.useArgb = true;
         g.setColor(1174470418);
         // nextInt() % 3 is -2..2, so this second grid jitters by up to two pixels each frame; the
         // title below jitters by up to one.
         this.drawGridLines(g, this.random.nextInt() % 3, this.random.nextInt() % 3, 176, 220);
         Sprite title = this.fragmentAt(14);
         g.drawImage(title, (176 - title.frameWidth) / 2 + this.random.nextInt() % 2, (220 - title.frameHeight) / 2);
      }

      g.useArgb = false;
      this.drawMoreArrow(g, 2);
      this.drawFade(g);
   }

   /**
    * Dialog paging waits while a fade runs.
    */
   private void tickEndScreen() {
      if (this.transitionMode == 0) {
         this.dialogPanel.update(this.smallFont);
      }

      this.tickBlink();
      this.tickFade();
      this.repaint();
   }

   /**
    * Loads the map, the sector marker and the cursor image.
    */
   private void openTravelMap() {
      this.loadFragment(6);
      this.loadFragment(4);
      this.loadFragment(12);
      this.repaint();
   }

   private void handleTravelKey(int keyCode, int action) {
      if (this.transitionMode != 0) {
         return;
      }

      if (keyCode == KEY_POUND) {
         this.openPauseMenu();
      } else {
         // While the cursor is flying, every other key is ignored.
         if (this.flyTween.running != 0) {
            return;
         }

         if (!this.handleHelpKey(keyCode, action)) {
            // FIRE, 5 or star starts the flight, and the other keys step through sectors with
            // wrap-around.
            if (action != FIRE && keyCode != KEY_NUM5 && keyCode != KEY_STAR) {
               if (action != DOWN && action != RIGHT && keyCode != KEY_NUM8 && keyCode != KEY_NUM6) {
                  if ((action == UP || action == LEFT || keyCode == KEY_NUM2 || keyCode == KEY_NUM4) && --this.selectedSector < 0) {
                     this.selectedSector = this.sectors.length - 1;
                  }
               } else if (++this.selectedSector >= this.sectors.length) {
                  this.selectedSector = 0;
               }
            } else {
               // Source and target cursor positions use the same formula as drawTravelMap: marker
               // centre plus the map offset (25, 47), minus 2 and half the cursor width.
               Slot from = this.sectors[this.homeSector];
               Sprite fromMarker = this.fragmentAt(4);
               int fromCenterX = from.x + fromMarker.frameWidth / 2 + 25;
               int fromCenterY = from.y + fromMarker.frameHeight / 2 + 47;
               Sprite fromCursor = this.fragmentAt(12);
               int fromX = fromCenterX - 2 - fromCursor.frameWidth / 2;
               int fromY = fromCenterY - 2 - fromCursor.frameWidth / 2;
               Slot to = this.sectors[this.selectedSector];
               Sprite toMarker = this.fragmentAt(4);
               int toCenterX = to.x + toMarker.frameWidth / 2 + 25;
               int toCenterY = to.y + toMarker.frameHeight / 2 + 47;
               Sprite toCursor = this.fragmentAt(12);
               int toX = toCenterX - 2 - toCursor.frameWidth / 2;
               int toY = toCenterY - 2 - toCursor.frameWidth / 2;
               // Each tick moves a fifth of the distance when that is more than 5 px, otherwise
               // all of it. For example, dx = 40 gives stepX 8 and dx = 3 gives 3.
               if (Math.abs(toX - fromX) > 0) {
                  if (Math.abs(toX - fromX) > 5) {
                     this.flyTween.stepX = (toX - fromX) / 5;
                  } else {
                     this.flyTween.stepX = toX - fromX;
                  }
               }

               if (Math.abs(toY - fromY) > 0) {
                  if (Math.abs(toY - fromY) > 5) {
                     this.flyTween.stepY = (toY - fromY) / 5;
                  } else {
                     this.flyTween.stepY = toY - fromY;
                  }
               }

               this.flyTween.start(fromX, fromY, toX, toY, new ImagePainter(toCursor));
            }
         }
      }
   }

   private void drawTravelMap(GraphicsContext g) {
      this.clearFrame(g, -872415232, true, true);
      // An open help page replaces the whole map.
      if (!this.drawHelpScreens(g)) {
         g.setColor(-15438051);
         this.drawGridLines(g, 0, 0, 176, 220);
         Sprite map = this.fragmentAt(6);
         g.drawImage(map, (176 - map.frameWidth) / 2, (220 - map.frameHeight) / 2);
         g.drawImage(map, (176 - map.frameWidth) / 2 - 1, (220 - map.frameHeight) / 2 - 1);
         g.setColor(-860291154);
         Sprite marker = this.fragmentAt(4);

         for (int index = 0; index < this.sectors.length; ++index) {
            Slot sector = this.sectors[index];
            g.drawImage(marker, sector.x + 25, sector.y + 47);
         }

         Slot sector = this.sectors[this.selectedSector];
         int centerX = sector.x + marker.frameWidth / 2 + 25;
         int centerY = sector.y + marker.frameHeight / 2 + 47;
         Sprite cursor = this.fragmentAt(12);
         int left = centerX - 2 - cursor.frameWidth / 2;
         int right = left + cursor.frameWidth + 4;
         int top = centerY - 2 - cursor.frameWidth / 2;
         int bottom = top + cursor.frameWidth + 4;
         // Crosshair: 3-px bands are drawn first, then 1-px lines over them, from each screen edge
         // to the box around the selected sector.
         g.setColor(-872415232);
         g.fillRect(0, centerY - 1, left + 1, 3);
         g.fillRect(right - 1, centerY - 1, 176 - right + 1, 3);
         g.fillRect(centerX - 1, 0, 3, top + 1);
         g.fillRect(centerX - 1, bottom - 1, 3, 220 - bottom + 1);
         g.setColor(-16711774);
         g.drawLine(0, centerY, left, centerY);
         g.drawLine(right, centerY, 176, centerY);
         g.drawLine(centerX, 0, centerX, top);
         g.drawLine(centerX, bottom, centerX, 220);
         g.drawImage(cursor, left + 2, top + 2, 0);
         // When not flying, the cursor image marks the home sector. During a fade, sector stays
         // the selected one, so right after landing the mark already shows the destination.
         if (this.flyTween.running == 0) {
            if (this.transitionMode == 0) {
               sector = this.sectors[this.homeSector];
            }

            Sprite homeMarker = this.fragmentAt(4);
            int homeX = sector.x + homeMarker.frameWidth / 2 + 25;
            int homeY = sector.y + homeMarker.frameHeight / 2 + 47;
            Sprite homeCursor = this.fragmentAt(12);
            g.drawImage(homeCursor, homeX - 2 - homeCursor.frameWidth / 2 + 2, homeY - 2 - homeCursor.frameWidth / 2 + 2, 1);
         } else {
            this.flyTween.draw(g);
         }

         g.useArgb = false;
         this.drawFrameBars(g, this.sectors[this.selectedSector].toString(), null, this.formatClock(), this.timeRemaining, this.timeLimit, true);
         g.useArgb = false;
         Slot from = this.sectors[this.homeSector];
         Sprite fromMarker = this.fragmentAt(4);
         int fromCenterX = from.x + fromMarker.frameWidth / 2 + 25;
         int fromCenterY = from.y + fromMarker.frameHeight / 2 + 47;
         Sprite fromCursor = this.fragmentAt(12);
         int fromX = fromCenterX - 2 - fromCursor.frameWidth / 2;
         int fromY = fromCenterY - 2 - fromCursor.frameWidth / 2;
         Slot to = this.sectors[this.selectedSector];
         Sprite toMarker = this.fragmentAt(4);
         int toCenterX = to.x + toMarker.frameWidth / 2 + 25;
         int toCenterY = to.y + toMarker.frameHeight / 2 + 47;
         Sprite toCursor = this.fragmentAt(12);
         int toX = toCenterX - 2 - toCursor.frameWidth / 2;
         int toY = toCenterY - 2 - toCursor.frameWidth / 2;
         // travel time in minutes, rounded up to whole hours
         int minutes = (Math.abs(toX - fromX) + Math.abs(toY - fromY)) * 7;
         int hours;
         // Example: cursor offsets of 30 and 20 px give 350 minutes, which is 5 h 50 min and is
         // shown as 6.
         if (minutes % 60 > 0) {
            hours = minutes / 60 + 1;
         } else {
            hours = minutes / 60;
         }

         String text = new StringBuffer().append(Integer.toString(hours)).append(this.langStore.getEntry(0, 12)[0]).toString();
         g.setColor(-855638017);
         g.drawText(text, 174, 2 + (g.fontHeight - g.baseline) / 2, Graphics.TOP | Graphics.RIGHT);
         this.helpTween.draw(g);
         g.useArgb = false;
         this.drawFade(g);
      }
   }

   /**
    * Each flight tick charges 7 minutes per pixel of step, the same rate as the estimate; a 40-px
    * move in 8-px steps costs 56 minutes per tick. On landing the fade goes to game over (14) if
    * time ran out, else to arrival (12).
    */
   private void tickTravel() {
      this.helpTween.step();
      this.tickFade();
      if (this.flyTween.running == 1) {
         this.spendTime((Math.abs(this.flyTween.stepX) + Math.abs(this.flyTween.stepY)) * 7);
         this.flyTween.step();
         if (this.flyTween.running == 0) {
            if (this.timeRemaining == 0L) {
               this.startFade(new Integer(14));
            } else {
               this.startFade(new Integer(12));
            }

            this.flyTween.clear();
         }
      }

      this.repaint();
   }

   /**
    * Drops unused images, then loads the map, the scroll arrow and arrow image 1 before rebuilding
    * the menu.
    */
   private void openSector() {
      this.pruneFragments();
      this.loadFragment(6);
      this.loadFragment(27);
      this.loadFragment(1);
      this.mainMenu.clear();
      // Menu group of this sector in the data table.
      int group = this.selectedSector + 1;
      int count = this.dataStore.getCount(group);
      // A sector with its own rows shows them, with codes from values[0]. Any other sector lists
      // the places resetProgress gave it, all with code 23, which the key handler treats as the
      // default item.
      if (count > 0) {
         String[] labels = this.langStore.getEntry(1, group);

         for (int index = 0; index < count; ++index) {
            // Row values as used in this class: [0] item code, [1] main message, [2] portrait
            // offset, [3] hint index or -1, [4] alternate message, [5] message once an upgrade is
            // at its top level.
            NamedRow row = new NamedRow(labels[index], this.dataStore.getEntry(group, index));
            this.mainMenu.addItem(row, Integer.parseInt(row.values[0]));
         }
      } else {
         String[] labels = this.langStore.getEntry(1, 10);
         Enumeration ids = this.sectors[this.selectedSector].ids.elements();

         while (ids.hasMoreElements()) {
            int id = ((Integer) ids.nextElement()).intValue();
            NamedRow row = new NamedRow(labels[id], this.dataStore.getEntry(10, id));
            this.mainMenu.addItem(row, 23);
         }
      }

      // The back item, code 999, always ends the list.
      this.mainMenu.addItem(this.langStore.getEntry(0, 1)[0], 999);
      this.mainMenu.visibleRows = 4;
      this.mainMenu.padding = 2;
      this.mainMenu.measure(this.smallFont);
      this.mainMenu.textColor = -860291154;
      this.mainMenu.borderColor = -872398078;
      this.mainMenu.bgColor = -870346201;
      this.mainMenu.selectedBgColor = -867911129;
      this.mainMenu.selectedTextColor = -860291154;
      // A scrolling list is 6 px narrower, leaving room for the scroll bar drawn at x = 170.
      if (this.mainMenu.maxScrollTop() > 0) {
         this.mainMenu.itemWidth = 94;
      } else {
         this.mainMenu.itemWidth = 100;
      }

      // Puts the cursor back on the remembered row.
      this.mainMenu.moveCursor(this.selectedOption, 0);
      this.refreshPortrait();
      this.idleTicks = 0;
      this.repaint();
   }

   /**
    * Holds the canvas lock so paint never sees the gap between releasing the old portrait and
    * loading the new one, since drawSector draws image 16 + portraitIndex.
    */
   private void refreshPortrait() {
      synchronized (this) {
         this.releaseFragment(16 + this.portraitIndex);
         if (this.mainMenu.getSelectedCode() == 999) {
            this.portraitIndex = 8;
         } else {
            Object item = this.mainMenu.getSelectedItem();
            if (item instanceof NamedRow) {
               this.portraitIndex = Integer.parseInt(((NamedRow) item).values[2]);
            }
         }

         this.loadFragment(16 + this.portraitIndex);
      }
   }

   private void handleSectorKey(int keyCode, int action) throws Exception {
      // Keys are dropped while a bars or fade transition runs.
      if (this.barsMode != 0) {
         return;
      }

      if (this.transitionMode != 0) {
         return;
      }

      // KEY_POUND opens the pause menu on every game screen.
      if (keyCode == KEY_POUND) {
         this.openPauseMenu();
      } else if (this.popupTween.running != 0) {
         this.popupTween.snap();
      } else if (this.dialogPanel.state != 0) {
         this.dialogPanel.advance(this.smallFont);
      } else if (this.messageShown) {
         if (this.isContactHere()) {
            this.startBars(new Integer(0));
         } else if (this.campaignComplete) {
            this.startFade(new Integer(14));
         } else {
            this.hideMessage();
            if (this.timeRemaining == 0L) {
               this.startFade(new Integer(14));
            } else if (this.currentAction != null && !this.currentAction.done) {
               switch (this.currentAction.type) {
               case 12:
                  this.startBars(new Integer(0));
                  break;
               default:
                  break;
               }
            } else {
               this.triggerActions();
            }
         }
      } else if (!this.handleHelpKey(keyCode, action)) {
         if (action != FIRE && keyCode != KEY_NUM5 && keyCode != KEY_STAR) {
            if (action != DOWN && action != RIGHT && keyCode != KEY_NUM8 && keyCode != KEY_NUM6) {
               if (action == UP || action == LEFT || keyCode == KEY_NUM2 || keyCode == KEY_NUM4) {
                  this.selectedOption = this.mainMenu.moveCursor(-1, 1);
                  this.refreshPortrait();
               }
            } else {
               this.selectedOption = this.mainMenu.moveCursor(1, 1);
               this.refreshPortrait();
            }
         } else {
            int code = this.mainMenu.getSelectedCode();
            Object item = this.mainMenu.getSelectedItem();
            NamedRow row = null;
            if (item instanceof NamedRow) {
               row = (NamedRow) item;
            }

            // Any item but back first runs the sector's ready script actions. If one starts,
            // currentAction is set and the item's own effect below is skipped.
            if (code != 999) {
               this.triggerActions();
            }

            if (this.currentAction == null) {
               switch (code) {
               case 0: {
                  // The first use of the briefing item starts the mission and its clock of
                  // hoursAllowed * 60 minutes.
                  if (!this.missionStarted) {
                     this.showMessage(this.langStore.getEntry(4, this.script.briefingMessage), null);
                     this.missionStarted = true;
                     this.timeLimit = this.script.hoursAllowed * 60;
                     this.timeRemaining = this.timeLimit;
                     break;
                  }

                  if (!this.script.isComplete()) {
                     this.showMessage(this.langStore.getEntry(2, Integer.parseInt(row.values[1])), null);
                     break;
                  }

                  // The debriefing index is read before advanceMission, which loads the next
                  // script over it.
                  int debriefing = this.script.debriefingMessage;
                  this.campaignComplete = !this.advanceMission();
                  if (this.campaignComplete) {
                     this.startFade(new Integer(14));
                     break;
                  }

                  this.showMessage(this.langStore.getEntry(4, debriefing), null);
                  break;
               }
               case 1:
                  // Only one random contact at a time. If one is already set, the alternate
                  // message [4] is shown; otherwise a new one costs 10..20 minutes.
                  if (!this.hasNoContact()) {
                     this.showMessage(this.langStore.getEntry(2, Integer.parseInt(row.values[4])), null);
                     break;
                  }

                  this.pickContact();
                  this.spendTime(this.randomRange(10, 20));
                  this.showMessage(this.langStore.getEntry(2, Integer.parseInt(row.values[1])), null);
                  break;
               case 2:
                  // Cash converts at 8 per point, so 19 cash gives 2 points and leaves 3.
                  // triggerActions runs again so a step waiting on this item can start.
                  if (this.cash >= 8) {
                     int points = this.exchangeCash();
                     this.triggerActions();
                     String[] lines = this.langStore.getEntry(2, Integer.parseInt(row.values[1]));
                     String[] filled = new String[lines.length];

                     for (int index = 0; index < filled.length; ++index) {
                        filled[index] = this.replaceAll(lines[index], "<0>", Integer.toString(points));
                     }

                     this.showMessage(filled, null);
                     break;
                  }

                  this.showMessage(this.langStore.getEntry(2, Integer.parseInt(row.values[4])), null);
                  break;
               case 3: {
                  // Training costs 4..6 hours and gives one skill point. The hours fill <0> in the
                  // first line.
                  int hours = this.randomHours();
                  ++this.skillPoints;
                  this.spendTime(hours * 60);
                  String[] lines = this.langStore.getEntry(2, Integer.parseInt(row.values[1]));
                  String[] filled = new String[lines.length];
                  filled[0] = this.replaceAll(lines[0], "<0>", Integer.toString(hours));

                  for (int index = 1; index < filled.length; ++index) {
                     filled[index] = lines[index];
                  }

                  this.showMessage(filled, null);
                  break;
               }
               case 4: {
                  // Resting costs an hour, halves suspicion and blocks the next rest for 1440
                  // minutes. When rest is blocked, the first line reports whole hours left: 500
                  // minutes shows 8.
                  if (this.canRest()) {
                     this.spendTime(60);
                     this.rest();
                     this.showMessage(this.langStore.getEntry(2, Integer.parseInt(row.values[1])), null);
                     break;
                  }

                  String[] lines = this.langStore.getEntry(2, Integer.parseInt(row.values[4]));
                  String[] filled = new String[lines.length];
                  filled[0] = this.replaceAll(lines[0], "<0>", Integer.toString(this.dailyTimeLeft / 60));
                  this.showMessage(filled, null);
                  break;
               }
               case 5:
                  // A successful upgrade takes 4..6 hours. Otherwise the message shows the price,
                  // level + 1, or the top-level text.
                  if (this.tryBuyFuse()) {
                     this.showUpgradeDone(row);
                     break;
                  }

                  this.showPriceMessage(row, this.canUpgrade(this.fuses), this.nextLevel(this.fuses));
                  break;
               case 6:
                  if (this.tryBuyGem()) {
                     this.showUpgradeDone(row);
                     break;
                  }

                  this.showPriceMessage(row, this.canUpgrade(this.gems), this.nextLevel(this.gems));
                  break;
               case 7:
                  if (this.tryBuyTool()) {
                     this.showUpgradeDone(row);
                     break;
                  }

                  this.showPriceMessage(row, this.canUpgrade(this.tools), this.nextLevel(this.tools));
                  break;
               case 8:
                  if (this.tryBuyHint()) {
                     this.showUpgradeDone(row);
                     break;
                  }

                  this.showPriceMessage(row, this.canUpgrade(this.hintCount), this.nextLevel(this.hintCount));
                  break;
               case 9:
                  if (this.tryBuyCoin()) {
                     this.showUpgradeDone(row);
                     break;
                  }

                  this.showPriceMessage(row, this.canUpgrade(this.coins), this.nextLevel(this.coins));
                  break;
               case 10:
                  // Saves with the sector state, since this handler only runs on screen 6.
                  this.saveGame(this.state);
                  this.showMessage(this.langStore.getEntry(2, Integer.parseInt(row.values[1])), null);
                  break;
               case 999:
                  // Back fades to event 13, the travel map.
                  this.startFade(new Integer(13));
                  break;
               // Place items show the contact's hint text when the contact is at this place,
               // otherwise the place's own message.
               default: {
                  String[] lines;
                  if (this.isContactHere()) {
                     lines = this.langStore.getEntry(5, this.selection.hintMessage);
                  } else {
                     lines = this.langStore.getEntry(2, Integer.parseInt(row.values[1]));
                  }

                  this.showMessage(lines, null);
                  break;
               }
               }
            }
         }
      }

      this.repaint();
   }

   /**
    * Reports a purchase: spends 4..6 hours and writes them into <0> of the first line.
    */
   private void showUpgradeDone(NamedRow row) {
      int hours = this.randomHours();
      this.spendTime(hours * 60);
      String[] lines = this.langStore.getEntry(2, Integer.parseInt(row.values[1]));
      String[] filled = new String[lines.length];
      filled[0] = this.replaceAll(lines[0], "<0>", Integer.toString(hours));
      this.showMessage(filled, null);
   }

   private void drawSector(GraphicsContext g) {
      this.clearFrame(g, -872415232, true, true);
      if (!this.drawHelpScreens(g)) {
         g.setColor(-15438051);
         this.drawGridLines(g, 0, 0, 176, 220);
         Sprite map = this.fragmentAt(6);
         g.drawImage(map, (176 - map.frameWidth) / 2, (220 - map.frameHeight) / 2);
         g.drawImage(map, (176 - map.frameWidth) / 2 - 1, (220 - map.frameHeight) / 2 - 1);
         int top = this.topY();
         g.useArgb = false;
         // The menu is right-aligned, and moves 6 px further left when a scroll bar is drawn.
         int menuX = 176 - this.mainMenu.itemWidth;
         if (this.mainMenu.maxScrollTop() > 0) {
            menuX -= 6;
         }

         this.mainMenu.draw(g, menuX, top);
         this.drawScrollBar(g, 170, top, 6, this.mainMenu.contentHeight, this.mainMenu.scrollTop(), this.mainMenu.maxScrollTop());
         // Scroll arrows appear only on the positive half of bounceOffset, so they blink.
         if (this.mainMenu.scrollTop() > 0 && this.bounceOffset > 0) {
            g.drawImage(this.fragmentAt(27), 172, top + 1, 0);
         }

         if (this.mainMenu.scrollTop() < this.mainMenu.maxScrollTop() && this.bounceOffset > 0) {
            Sprite arrow = this.fragmentAt(27);
            g.drawImage(arrow, 172, top + this.mainMenu.contentHeight - arrow.frameHeight - 1, 1);
         }

         Slot sector = this.sectors[this.selectedSector];
         String hint = null;
         if (this.mainMenu.getSelectedCode() == 999) {
            hint = this.langStore.getEntry(2, 40)[0];
         } else {
            Object item = this.mainMenu.getSelectedItem();
            if (item instanceof NamedRow) {
               int hintIndex = Integer.parseInt(((NamedRow) item).values[3]);
               // A hint of -1 means none. Upgrade items show the next price only while below level
               // 6, and other items fill <0> with 0.
               if (hintIndex != -1) {
                  String template = this.langStore.getEntry(2, hintIndex)[0];
                  int level = -1;
                  switch (this.mainMenu.getSelectedCode()) {
                  case 5:
                     if (this.canUpgrade(this.fuses)) {
                        level = this.nextLevel(this.fuses);
                     }
                     break;
                  case 6:
                     if (this.canUpgrade(this.gems)) {
                        level = this.nextLevel(this.gems);
                     }
                     break;
                  case 7:
                     if (this.canUpgrade(this.tools)) {
                        level = this.nextLevel(this.tools);
                     }
                     break;
                  case 8:
                     if (this.canUpgrade(this.hintCount)) {
                        level = this.nextLevel(this.hintCount);
                     }
                     break;
                  case 9:
                     if (this.canUpgrade(this.coins)) {
                        level = this.nextLevel(this.coins);
                     }
                     break;
                  default:
                     level = 0;
                     break;
                  }

                  if (level == -1) {
                     hint = null;
                  } else {
                     hint = this.replaceAll(template, "<0>", Integer.toString(level));
                  }
               }
            }
         }

         // The portrait stands on the top edge of the bottom HUD.
         Sprite portrait = this.fragmentAt(16 + this.portraitIndex);
         g.drawImage(portrait, 0, this.bottomY() - portrait.frameHeight);
         g.useArgb = false;
         this.drawFrameBars(g, sector.toString(), null, this.formatClock(), this.timeRemaining, this.timeLimit, true);
         if (hint != null) {
            int boxHeight = g.fontHeight + 4;
            // The hint box sits 60 px below the menu's bottom edge.
            int boxY = top + (this.mainMenu.contentHeight + 60);
            g.useArgb = false;
            g.setColor(-867911129);
            g.fillRect(30, boxY, 146, boxHeight);
            g.setColor(-860291154);
            g.drawText(hint, 103, boxY + (g.fontHeight - g.baseline) / 2 + 2, Graphics.TOP | Graphics.HCENTER);
         }

         g.useArgb = false;
         this.popupTween.draw(g);
         this.drawMoreArrow(g, 1);
         g.useArgb = false;
         this.helpTween.draw(g);
         g.useArgb = false;
         this.drawBars(g);
         g.useArgb = false;
         this.drawFade(g);
         this.repaint();
      }
   }

   /**
    * frame selects which frame of the arrow image is drawn.
    */
   private void drawMoreArrow(GraphicsContext g, int frame) {
      if (this.dialogPanel.state == 2 && this.blinkTicks > 0) {
         Sprite arrow = this.fragmentAt(1);
         g.drawImage(arrow, 176 - arrow.frameWidth, 220 - arrow.frameHeight, frame);
      }
   }

   /**
    * Cycles -5..5, an 11-tick period in which the arrow shows on the 5 positive ticks.
    */
   private void tickBlink() {
      if (++this.blinkTicks > 5) {
         this.blinkTicks = -5;
      }
   }

   private void tickSector() {
      if (this.popupTween.running == 0) {
         this.dialogPanel.update(this.smallFont);
      }

      // Runs -3..3, 7 ticks per cycle, positive for 3 of them.
      if (++this.bounceOffset > 3) {
         this.bounceOffset = -3;
      }

      this.tickBlink();
      // Chase check in active sectors after the first mission, every 51 ticks. With suspicion
      // above 66 and nothing else open, it starts bars event 11 when randomRange(0, 99) exceeds
      // 100 - suspicion; at 80 that is 79 chances in 100.
      if (this.sectors[this.selectedSector].active && this.missionIndex > 0) {
         ++this.idleTicks;
         if (this.idleTicks > 50) {
            this.idleTicks = 0;
            if (this.suspicion > 66 && this.popupTween.running == 0 && !this.messageShown && !this.helpOpen && this.helpTween.running == 0 && this.barsMode == 0 && this.randomRange(0, 99) > 100 - this.suspicion) {
               this.startBars(new Integer(11));
            }
         }
      }

      if (this.popupTween.running != 0) {
         this.popupTween.step();
         // A message shown after the campaign has ended leads to game over once it finishes
         // sliding.
         if (this.messageShown && this.popupTween.running == 0 && this.campaignComplete) {
            this.startFade(new Integer(14));
         }
      }

      this.helpTween.step();
      this.tickBars();
      this.tickFade();
      this.repaint();
   }

   /**
    * Lays the box out for four visible lines and slides it up 20 px per tick from y = 220 until
    * its top reaches 220 minus its height. Any extra lines are appended after lines.
    */
   private void showMessage(String[] lines, String[] extra) {
      this.dialogFrame.align = Graphics.LEFT;
      this.dialogFrame.width = 176;
      this.dialogFrame.padding = 2;
      this.dialogFrame.margin = 2;
      this.dialogFrame.visibleLines = 4;
      this.dialogFrame.height = this.dialogFrame.heightForLines(this.dialogFrame.visibleLines, this.smallFont);
      this.dialogPanel.color = -855638017;
      if (extra != null) {
         String[] merged = new String[lines.length + extra.length];

         for (int index = 0; index < lines.length; ++index) {
            merged[index] = lines[index];
         }

         for (int index = 0; index < extra.length; ++index) {
            merged[index + lines.length] = extra[index];
         }

         lines = merged;
      }

      this.dialogPanel.setText(lines, this.smallFont);
      this.dialogFrame.borderColor = -872398078;
      this.dialogFrame.fillColor = -871280362;
      this.popupTween.stepY = -20;
      this.popupTween.start(0, 220, 0, 220 - this.dialogFrame.height, this.dialogPanel);
      this.messageShown = true;
   }

   /**
    * When available is true, message [4] is shown with the price in <0>. Otherwise message [5] is
    * shown.
    */
   private void showPriceMessage(NamedRow row, boolean available, int price) {
      String[] lines = new String[1];
      if (available) {
         lines[0] = this.replaceAll(this.langStore.getEntry(2, Integer.parseInt(row.values[4]))[0], "<0>", Integer.toString(price));
      } else {
         lines[0] = this.langStore.getEntry(2, Integer.parseInt(row.values[5]))[0];
      }

      this.showMessage(lines, null);
   }

   /**
    * Collects every place of every active sector, packed as sector * 100 + place, and picks one;
    * 302 means sector 3, place 2. Name, initial, hint (group 5, from index 3), reward (group 6,
    * from index 6) and portrait 0..3 are each rolled independently.
    */
   private void pickContact() {
      String[] names = this.langStore.getEntry(3, 0);
      String initials = this.langStore.getEntry(3, 1)[0];
      Vector places = new Vector();

      for (int sector = 0; sector < this.sectors.length; ++sector) {
         if (this.sectors[sector].active) {
            int size = this.sectors[sector].ids.size();

            for (int place = 0; place < size; ++place) {
               places.addElement(new Integer(sector * 100 + place));
            }
         }
      }

      int maxHint = this.langStore.getCount(5) - 1;
      int maxReward = this.langStore.getCount(6) - 1;
      this.selection.nameIndex = this.randomRange(0, names.length - 1);
      this.selection.initialIndex = this.randomRange(0, initials.length() - 1);
      int pick = this.randomRange(0, places.size() - 1);
      int place = ((Integer) places.elementAt(pick)).intValue();
      this.selection.sectorIndex = place / 100;
      this.selection.placeIndex = place % 100;
      this.selection.hintMessage = this.randomRange(3, maxHint);
      this.selection.rewardMessage = this.randomRange(6, maxReward);
      this.selection.portrait = this.randomRange(0, 3);
      places.removeElementAt(pick);
   }

   /**
    * Only a NamedRow can match, so the back item never does. The menu row index is compared with
    * the stored place index.
    */
   private boolean isContactHere() {
      if (this.mainMenu.getSelectedItem() instanceof NamedRow && this.selectedSector == this.selection.sectorIndex && this.mainMenu.selectedIndex == this.selection.placeIndex) {
         return true;
      }

      return false;
   }

   /**
    * Loads the single full-screen instructions image. Any key returns to the main menu.
    */
   private void openInstructions() {
      this.loadFragment(3);
      this.repaint();
   }

   private void closeInstructions() {
      this.enterState(2, null);
      this.repaint();
   }

   private void drawInstructions(GraphicsContext g) {
      this.clearFrame(g, -16764928, true, false);
      g.drawImage(this.fragmentAt(3), 0, 0);
   }

   /**
    * A non-null argument comes from openPauseMenu and records the screen to resume. From the intro
    * or the end screen it is null, and pendingState is kept.
    */
   private void openMainMenu(Object returnState) {
      if (returnState != null) {
         this.pendingState = ((Integer) returnState).intValue();
      }

      this.loadFragment(1);
      this.loadFragment(30);
      this.buildMainMenu();
      this.mainMenu.visibleRows = 3;
      this.mainMenu.padding = 2;
      this.mainMenu.measure(this.smallFont);
      this.mainMenu.itemWidth = 100;
      this.mainMenu.align = Graphics.HCENTER;
      this.mainMenu.textColor = -860291154;
      this.mainMenu.borderColor = -872398078;
      this.mainMenu.bgColor = -870346201;
      this.mainMenu.selectedBgColor = -867911129;
      this.mainMenu.selectedTextColor = -860291154;
      this.repaint();
   }

   /**
    * Item codes: 0 resume, 1 new game, 10 save, 3 continue, 20 options, 4 instructions, 23 info, 6
    * quit. Resume needs a started game, save also needs no puzzle open, and continue needs a
    * stored game.
    */
   private final void buildMainMenu() {
      this.mainMenu.clear();
      String[] labels = this.langStore.getEntry(0, 0);
      if (this.hasStarted) {
         this.mainMenu.addItem(labels[0], 0);
      }

      this.mainMenu.addItem(labels[1], 1);
      if (this.hasStarted && !this.inPuzzle) {
         this.mainMenu.addItem(labels[6], 10);
      }

      if (this.hasSaveGame()) {
         this.mainMenu.addItem(labels[3], 3);
      }

      this.mainMenu.addItem(labels[2], 20);
      this.mainMenu.addItem(labels[4], 4);
      this.mainMenu.addItem(labels[12], 23);
      this.mainMenu.addItem(labels[5], 6);
   }

   private void handleMainMenuKey(int keyCode, int action) {
      // An open panel swallows the next key, which only closes it.
      if (this.savedPanelShown) {
         this.savedPanelShown = false;
      } else if (this.infoPanelShown) {
         this.infoPanelShown = false;
      } else {
         if (this.transitionMode != 0) {
            return;
         }

         if (action != FIRE && keyCode != KEY_NUM5 && keyCode != KEY_STAR) {
            if (action != DOWN && action != RIGHT && keyCode != KEY_NUM6 && keyCode != KEY_NUM8) {
               if (action == UP || action == LEFT || keyCode == KEY_NUM2 || keyCode == KEY_NUM4) {
                  this.mainMenu.moveCursor(-1, 1);
               }
            } else {
               this.mainMenu.moveCursor(1, 1);
            }
         } else {
            switch (this.mainMenu.getSelectedCode()) {
            case 0:
               this.resumeGame();
               return;
            case 1:
               this.newGame();
               return;
            case 3:
               this.continueGame();
               return;
            case 4:
               this.enterState(11, null);
               return;
            case 6:
               this.enterState(21, null);
               return;
            case 10:
               // Saves the paused screen recorded in pendingState, not state 2.
               this.saveGame(this.pendingState);
               this.savedPanelShown = true;
               break;
            case 11: {
               // Toggling rebuilds the options list to swap the label, then puts the cursor back
               // on the same row.
               this.setMusic(!this.musicEnabled);
               int cursor = this.mainMenu.selectedIndex;
               this.buildOptionsMenu();
               this.mainMenu.moveCursor(cursor, 0);
               return;
            }
            case 20:
               this.buildOptionsMenu();
               return;
            case 21:
               this.buildMainMenu();
               return;
            case 22: {
               this.setVibration(!this.vibrateOn);
               int cursor = this.mainMenu.selectedIndex;
               this.buildOptionsMenu();
               this.mainMenu.moveCursor(cursor, 0);
               return;
            }
            case 23:
               this.infoPanelShown = true;
               break;
            default:
               break;
            }
         }
      }

      this.repaint();
   }

   /**
    * Codes 11 music, 22 vibration, 21 back. Labels 8 and 10 are used while the setting is on, 7
    * and 9 while it is off.
    */
   private void buildOptionsMenu() {
      this.mainMenu.clear();
      String[] labels = this.langStore.getEntry(0, 0);
      if (this.musicEnabled) {
         this.mainMenu.addItem(labels[8], 11);
      } else {
         this.mainMenu.addItem(labels[7], 11);
      }

      if (this.vibrateOn) {
         this.mainMenu.addItem(labels[10], 22);
      } else {
         this.mainMenu.addItem(labels[9], 22);
      }

      this.mainMenu.addItem(labels[11], 21);
   }

   /**
    * The only screen laid out at the canvas's own size (see paint). The menu sits at the bottom
    * with room for the scroll arrows.
    */
   private void drawMainMenu(GraphicsContext g) {
      this.drawBackdrop(g);
      int menuX = (this.getWidth() - this.mainMenu.itemWidth) / 2;
      int menuBottom = this.getHeight() - this.mainMenu.contentHeight;
      Sprite arrow = this.fragmentAt(1);
      int menuY = menuBottom - this.arrowsHeight(arrow);
      // Arrows are drawn only when not all rows fit.
      if (this.mainMenu.visibleRows < this.mainMenu.size()) {
         this.drawScrollArrows(g, menuX, menuY, this.mainMenu.itemWidth, this.mainMenu.contentHeight, arrow, this.mainMenu.scrollTop(), this.mainMenu.maxScrollTop());
      }

      g.useArgb = true;
      this.mainMenu.draw(g, menuX, menuY);
      if (this.savedPanelShown) {
         this.drawSavedPanel(g);
      }

      if (this.infoPanelShown) {
         this.drawInfoPanel(g);
      }

      g.useArgb = false;
      this.drawFade(g);
      this.repaint();
   }

   /**
    * Centred horizontally on the canvas but vertically within the 220-px area, with the button
    * icon boxed at the right edge just below the text.
    */
   private void drawSavedPanel(GraphicsContext g) {
      int panelHeight = g.fontHeight + 4;
      int panelX = (this.getWidth() - 176) / 2;
      int panelY = (220 - panelHeight) / 2;
      g.setColor(-16760055);
      g.fillRect(panelX, panelY, 176, panelHeight);
      g.setColor(-7156340);
      g.drawRect(panelX, panelY, 175, panelHeight - 1);
      g.setColor(-855638017);
      g.drawText(this.langStore.getEntry(0, 13)[0], this.getWidth() / 2, panelY + 2 + (g.fontHeight - g.baseline) / 2, Graphics.TOP | Graphics.HCENTER);
      int buttonY = panelY + (panelHeight - 1);
      g.setColor(-16760055);
      g.fillRect(panelX, buttonY, 176, this.buttonIcon.frameHeight + 4);
      g.setColor(-16613111);
      g.fillRect(panelX + 176 - this.buttonIcon.frameWidth - 4, buttonY, this.buttonIcon.frameWidth + 4, this.buttonIcon.frameHeight + 4);
      g.setColor(-7156340);
      g.drawRect(panelX, buttonY, 175, this.buttonIcon.frameHeight + 4);
      g.drawRect(panelX + 176 - this.buttonIcon.frameWidth - 4, buttonY, this.buttonIcon.frameWidth + 4, this.buttonIcon.frameHeight + 4);
      g.drawImage(this.buttonIcon, panelX + 176 - this.buttonIcon.frameWidth - 2, buttonY + 2, 0);
   }

   /**
    * Wraps text group 0 entry 14 to 176 px and sizes the panel to its line count, with the button
    * row directly below.
    */
   private void drawInfoPanel(GraphicsContext g) {
      Vector lines = TextBox.wrapText(this.langStore.getEntry(0, 14)[0], this.smallFont, 176, 2, 2);
      int panelHeight = g.fontHeight * lines.size() + 4;
      int panelX = (this.getWidth() - 176) / 2;
      int y = (220 - panelHeight) / 2;
      g.setColor(-16760055);
      g.fillRect(panelX, y, 176, panelHeight);
      g.setColor(-7156340);
      g.drawRect(panelX, y, 175, panelHeight - 1);
      g.setColor(-855638017);
      y += 2;
      Enumeration text = lines.elements();

      while (text.hasMoreElements()) {
         g.drawText(text.nextElement().toString(), this.getWidth() / 2, y + (g.fontHeight - g.baseline) / 2, Graphics.TOP | Graphics.HCENTER);
         y += g.fontHeight;
      }

      y += 2;
      --y;
      g.setColor(-16760055);
      g.fillRect(panelX, y, 176, this.buttonIcon.frameHeight + 4);
      g.setColor(-16613111);
      g.fillRect(panelX + 176 - this.buttonIcon.frameWidth - 4, y, this.buttonIcon.frameWidth + 4, this.buttonIcon.frameHeight + 4);
      g.setColor(-7156340);
      g.drawRect(panelX, y, 175, this.buttonIcon.frameHeight + 4);
      g.drawRect(panelX + 176 - this.buttonIcon.frameWidth - 4, y, this.buttonIcon.frameWidth + 4, this.buttonIcon.frameHeight + 4);
      g.drawImage(this.buttonIcon, panelX + 176 - this.buttonIcon.frameWidth - 2, y + 2, 0);
   }

   private void tickMainMenu() {
      this.tickFade();
      this.repaint();
   }

   /**
    * Re-enters the paused screen, which runs its open method again and reloads its images.
    */
   private void resumeGame() {
      this.enterState(this.pendingState, null);
   }

   /**
    * Loads the life, pin, shot and arrow images.
    */
   private void openPins() {
      this.loadFragment(9);
      this.loadFragment(10);
      this.loadFragment(11);
      this.loadFragment(1);
      this.inPuzzle = true;
      this.repaint();
   }

   private void handlePinsKey(int keyCode, int action) {
      if (this.barsMode != 0) {
         return;
      }

      if (keyCode == KEY_POUND) {
         this.openPauseMenu();
      } else if (!this.handlePuzzleInterrupt(9) && (action == FIRE || keyCode == KEY_NUM5)) {
         this.hitPin();
      }

      this.repaint();
   }

   private void drawPins(GraphicsContext g) {
      // The background colour is pinState itself, so the steps of the flash sequence show as
      // colour changes.
      this.clearFrame(g, this.pinState, true, false);
      g.setColor(-870346201);
      int swing = this.sliderPos - 4;
      if (swing > 0) {
         --swing;
      } else {
         swing = -swing;
      }

      ++swing;
      Sprite life = this.fragmentAt(9);
      int livesY = this.bottomY() - life.frameHeight;

      for (int index = 0; index < this.lives; ++index) {
         g.drawImage(life, index * life.frameWidth, livesY);
      }

      if (this.pinMax >= 0 && this.pinMax >= this.pinCurrent) {
         Sprite pin = this.fragmentAt(10);

         // Pins are drawn from the newest down to the current one, so the current pin is drawn
         // last and lies on top.
         for (int index = this.pinMax; index >= this.pinCurrent; --index) {
            g.drawImage(pin, this.pinX[index], this.pinY[index]);
         }

         int y = this.pinY[this.pinCurrent];
         int centerX = this.pinX[this.pinCurrent] + pin.frameWidth / 2;
         g.setColor(-872415232);
         g.fillRect(centerX + 2, y + 1, 8, 3);
         g.fillRect(centerX - 4 - 5, y + 1, 8, 3);
         g.fillRect(centerX + 2, y + 4 + 10, 8, 3);
         g.fillRect(centerX - 4 - 5, y + 4 + 10, 8, 3);
         g.fillRect(centerX + 2 + 5, y + 1, 3, 13);
         g.fillRect(centerX - 4 - 5, y + 1, 3, 13);
         g.setColor(-860291154);
         g.drawLine(centerX + 3, y + 2, centerX + 3 + 5, y + 2);
         g.drawLine(centerX - 3, y + 2, centerX - 3 - 5, y + 2);
         g.drawLine(centerX + 3 + 5, y + 2, centerX + 3 + 5, y + 2 + 5);
         g.drawLine(centerX - 3 - 5, y + 2, centerX - 3 - 5, y + 2 + 5);
         g.drawLine(centerX + 3, y + 5 + 10, centerX + 3 + 5, y + 5 + 10);
         g.drawLine(centerX - 3, y + 5 + 10, centerX - 3 - 5, y + 5 + 10);
         g.drawLine(centerX + 3 + 5, y + 5 + 10, centerX + 3 + 5, y + 5 + 5);
         g.drawLine(centerX - 3 - 5, y + 5 + 10, centerX - 3 - 5, y + 5 + 5);
         g.setColor(16777215);
         // While pinState is in its flash sequence the shot image shows. In the normal state, a
         // recent press outside the window shows text that rises as pinFlash counts down from 3.
         if (this.pinState != -16764160) {
            Sprite shot = this.fragmentAt(11);
            if (this.pinFlash > 0) {
               g.drawImage(shot, centerX - 7, y, 1);
            } else {
               g.drawImage(shot, centerX - 12, y + 5, 0);
            }
         } else if (this.pinFlash > 0) {
            g.setColor(-855638017);
            g.drawText(this.langStore.getEntry(0, 11)[0], centerX + pin.frameWidth / 2, y + 10 + this.pinFlash, Graphics.TOP | Graphics.HCENTER);
         }

         // Slider: two mirrored bars meet at the pin's centre, each filled sliderPos px outward
         // from the middle.
         y += 18;
         int barX = centerX - this.sliderWidth;
         g.setColor(-860291154);
         g.fillRect(barX, y, this.sliderWidth, 4);
         g.fillRect(barX + this.sliderWidth + 1, y, this.sliderWidth, 4);
         g.setColor(-870346201);
         g.fillRect(barX + this.sliderWidth - this.sliderPos, y, this.sliderPos, 4);
         g.fillRect(barX + this.sliderWidth + 1, y, this.sliderPos, 4);
         g.setColor(-872415232);
         g.drawRect(barX - 1, y, this.sliderWidth * 2 + 2, 4);
         g.drawLine(barX + this.sliderWidth, y, barX + this.sliderWidth + 1, y + 4);
      }

      this.drawPuzzleHud(g, 4, 3, this.coins, this.formatClock(), this.timeRemaining, this.timeLimit);
   }

   /**
    * Pins use the lives count as their time-up test rather than the clock; fail message 31 and
    * result event 9.
    */
   private void tickPins() {
      if (this.popupTween.running == 0) {
         this.dialogPanel.update(this.smallFont);
      }

      if (this.popupTween.running == 0 && !this.messageShown && !this.puzzleFinished && this.barsMode == 0) {
         this.stepPins();
      }

      this.updatePuzzle(this.isPinsDone(), 31, 9, true, this.lives <= 0);
      this.repaint();
   }

   /**
    * Loads the symbol sheet and restarts the clock stamp.
    */
   private void openPairs() {
      this.loadFragment(7);
      this.loadFragment(1);
      this.resumeCountdown();
      this.inPuzzle = true;
      this.repaint();
   }

   private void handleGridKey(int keyCode, int action) {
      if (this.barsMode != 0) {
         return;
      }

      if (keyCode == KEY_POUND) {
         this.openPauseMenu();
      } else if (!this.handlePuzzleInterrupt(3)) {
         // Keys wait while a second cell is being revealed.
         if (this.waitTicks >= 0) {
            return;
         }

         if (!this.puzzleFinished) {
            if (action != LEFT && keyCode != KEY_NUM4) {
               if (action != RIGHT && keyCode != KEY_NUM6) {
                  if (action != UP && keyCode != KEY_NUM2) {
                     if (action != DOWN && keyCode != KEY_NUM8) {
                        if (action == FIRE || keyCode == KEY_NUM5) {
                           // A first press on a filled cell picks it, and pressing the picked cell
                           // again drops it. A press on another filled cell starts a 3-tick reveal
                           // before the match check.
                           if (this.pickedX == -1 && this.gridCells[this.cursorX][this.cursorY] != -1) {
                              this.pickedX = this.cursorX;
                              this.pickedY = this.cursorY;
                              this.playSound(1);
                           } else if (this.pickedX == this.cursorX && this.pickedY == this.cursorY) {
                              this.pickedX = -1;
                              this.pickedY = -1;
                              this.playSound(2);
                           } else if (this.gridCells[this.cursorX][this.cursorY] != -1) {
                              this.waitTicks = 3;
                              this.playSound(1);
                           }
                        }
                     } else {
                        this.moveCursor(0, 1);
                     }
                  } else {
                     this.moveCursor(0, -1);
                  }
               } else {
                  this.moveCursor(1, 0);
               }
            } else {
               this.moveCursor(-1, 0);
            }
         }
      }

      this.repaint();
   }

   private void drawPairs(GraphicsContext g) {
      this.clearFrame(g, -872415232, true, true);
      g.setColor(-16764160);
      g.fillBounds();
      // Grid origin: on a 176x220 canvas, left = 176 - (176 + 120) / 2 = 28 and top = 220 - (220 +
      // 120) / 2 = 50. Cells are 12 px at a 20-px pitch, joined by 3-px lines through their
      // centres.
      int left = 176 - (this.getWidth() + this.gridCells.length * 20) / 2;
      int top = 220 - (this.getHeight() + this.gridCells.length * 20) / 2;
      g.useArgb = false;
      g.setColor(-3240138);
      int column = 0;
      int lineX = left + 6;

      while (column < this.gridCells.length) {
         g.fillRect(lineX, top + 6, 3, (this.gridCells[0].length - 1) * 20 + 3);
         ++column;
         lineX += 20;
      }

      int row = 0;
      int lineY = top + 6;

      while (row < this.gridCells[0].length) {
         g.fillRect(left + 6, lineY, (this.gridCells.length - 1) * 20 + 3, 3);
         ++row;
         lineY += 20;
      }

      int cellColumn = 0;
      int cellX = left;

      while (cellColumn < this.gridCells.length) {
         int cellRow = 0;
         int cellY = top;

         while (cellRow < this.gridCells[cellColumn].length) {
            if (this.gridCells[cellColumn][cellRow] != -1) {
               g.setColor(-867911129);
            } else {
               g.setColor(-871280362);
            }

            g.fillRect(cellX + 1, cellY + 1, 12, 12);
            if (this.gridCells[cellColumn][cellRow] != -1) {
               g.setColor(-860291154);
            } else {
               g.setColor(-867911129);
            }

            g.drawRect(cellX, cellY, 13, 13);
            ++cellRow;
            cellY += 20;
         }

         ++cellColumn;
         cellX += 20;
      }

      // The cursor corners move in by one pixel on the off half of the blink.
      int inset = 1;
      if (this.cursorBlink > 0) {
         inset = 0;
      }

      this.drawCorners(g, left + 1 + inset + this.cursorX * 20 - 2, top + 1 + inset + this.cursorY * 20 - 2, 12 + -inset * 2 + 3, 12 + -inset * 2 + 3, 6, -860291154);
      // Symbols stay hidden except for the picked cell and the cell being revealed.
      if (this.waitTicks >= 0 || this.pickedX != -1) {
         Sprite symbols = this.fragmentAt(7);
         if (this.pickedX != -1) {
            g.drawImage(symbols, left + 1 + this.pickedX * 20 + (12 - symbols.frameWidth) / 2, top + 1 + this.pickedY * 20 + (12 - symbols.frameWidth) / 2, this.gridCells[this.pickedX][this.pickedY]);
         }

         if (this.waitTicks >= 0) {
            g.drawImage(symbols, left + 1 + this.cursorX * 20 + (12 - symbols.frameWidth) / 2, top + 1 + this.cursorY * 20 + (12 - symbols.frameWidth) / 2, this.gridCells[this.cursorX][this.cursorY]);
         }
      }

      this.drawPuzzleHud(g, 1, 0, this.gems, Integer.toString(this.displaySeconds), this.displaySeconds, this.displayLimit);
   }

   /**
    * Shared puzzle HUD: title from text group 0 entry 8, label from entry 9, level pips, then the
    * message panel, more-arrow and bars drawn on top.
    */
   private void drawPuzzleHud(GraphicsContext g, int titleIndex, int labelIndex, int level, String value, long current, long total) {
      this.drawFrameBars(g, this.langStore.getEntry(0, 8)[titleIndex], this.langStore.getEntry(0, 9)[labelIndex], value, current, total, false);
      this.drawPips(g, 2, level);
      g.useArgb = false;
      this.popupTween.draw(g);
      this.drawMoreArrow(g, 1);
      g.useArgb = false;
      this.drawBars(g);
   }

   private void tickPairs() {
      if (this.popupTween.running == 0) {
         this.dialogPanel.update(this.smallFont);
      }

      this.tickBlink();
      // The reveal counts 3, 2, 1, 0, then -1, four ticks, before checking. A match empties both
      // cells; otherwise the pick is dropped and a sound plays.
      if (this.waitTicks >= 0) {
         --this.waitTicks;
         if (this.waitTicks < 0) {
            if (this.isPairMatch()) {
               this.clearPair();
            } else {
               this.pickedX = -1;
               this.pickedY = -1;
               this.playSound(0);
            }
         }
      }

      // Solved when the grid is empty; fail message 27 and result event 3.
      this.updatePuzzle(this.isGridEmpty(), 27, 3, true, this.displaySeconds <= 0);
      this.repaint();
   }

   /**
    * Loads the guard, the arrow and the code arrow sheet, and restamps the clock.
    */
   private void openGuard() {
      this.loadFragment(8);
      this.loadFragment(1);
      this.loadFragment(25);
      this.inPuzzle = true;
      this.resumeCountdown();
      this.repaint();
   }

   private void handleGuardKey(int keyCode) {
      if (this.barsMode != 0) {
         return;
      }

      if (keyCode == KEY_POUND) {
         this.openPauseMenu();
      } else if (!this.handlePuzzleInterrupt(6)) {
         if (this.guardAnimating) {
            return;
         }

         if (!this.puzzleFinished) {
            int choice = -1;
            switch (keyCode) {
            // KEY_NUM1..KEY_NUM3 choose codes 0..2. A wrong choice only plays a sound.
            case KEY_NUM1:
               choice = 0;
               break;
            case KEY_NUM2:
               choice = 1;
               break;
            case KEY_NUM3:
               choice = 2;
               break;
            default:
               break;
            }

            // The right code starts the row wipe. The first right answer also restamps the clock,
            // since the clock only starts counting after it (see tickGuard).
            if (choice >= 0 && choice <= 2) {
               if (this.guardCodes[this.guardIdx] == choice) {
                  this.guardAnimating = true;
                  this.guardSlide = 0;
                  if (this.guardIdx == this.guardTop) {
                     this.resumeCountdown();
                  }
               } else {
                  this.playSound(0);
               }
            }
         }
      }

      this.repaint();
   }

   private void drawGuard(GraphicsContext g) {
      this.clearFrame(g, -872415232, true, true);
      g.setColor(-16764160);
      g.fillBounds();
      // Shows at most the last 7 rows, ending with guardIdx at the bottom; guardIdx 14 shows rows
      // 8..14. Rows are 10 px apart and the guard stands just below the last row.
      int index = this.guardIdx - 7 + 1;
      if (index < 0) {
         index = 0;
      }

      int y = this.topY() + 4 - 10;
      Sprite arrows = this.fragmentAt(25);

      for (; index <= this.guardIdx; ++index) {
         y += 10;
         switch (this.guardCodes[index]) {
         case 0:
            g.setColor(-855679137);
            break;
         case 1:
            g.setColor(-860291154);
            break;
         case 2:
            g.setColor(-9605633);
            break;
         default:
            break;
         }

         g.drawLine(0, y + 1, 176, y + 1);
         g.drawLine(0, y + 2, 176, y + 2);
         g.setColor(-872415232);
         g.drawLine(0, y, 176, y);
         g.drawLine(0, y + 3, 176, y + 3);
         // The current row's arrow is hidden while it is being wiped.
         if (index != this.guardIdx || index == this.guardIdx && !this.guardAnimating) {
            g.drawImage(arrows, 0, y - 3, this.guardCodes[index]);
         }
      }

      // The wipe covers 2 * guardSlide px centred at x = 88.
      if (this.guardAnimating) {
         int center = 88;
         g.setColor(-16764160);
         g.fillRect(center - this.guardSlide, y, this.guardSlide, 4);
         g.fillRect(center, y, this.guardSlide, 4);
      }

      Sprite guard = this.fragmentAt(8);
      g.drawImage(guard, (176 - guard.frameWidth) / 2, y + 5);
      this.drawPuzzleHud(g, 3, 2, this.tools, Integer.toString(this.displaySeconds), this.displaySeconds, this.displayLimit);
   }

   private void tickGuard() {
      if (this.popupTween.running == 0) {
         this.dialogPanel.update(this.smallFont);
      }

      // guardSlide goes 44, 88, 132, so the wipe takes three ticks before the row is cleared.
      if (this.guardAnimating) {
         this.guardSlide += 44;
         if (this.guardSlide > 88) {
            this.guardAnimating = false;
            --this.guardIdx;
         }
      }

      int failMessage = 30;
      if (this.guardIsUp) {
         failMessage = 29;
      }

      // The clock runs only once guardIdx is below guardTop, and the guard is cleared when
      // guardIdx reaches -1; result event 6.
      this.updatePuzzle(this.guardIdx < 0, failMessage, 6, this.guardIdx < this.guardTop, this.displaySeconds <= 0);
      this.repaint();
   }

   /**
    * Loads the portrait sheet and the arrow.
    */
   private void openContact() {
      this.loadFragment(5);
      this.loadFragment(1);
      this.inPuzzle = true;
      this.repaint();
   }

   private void handleContactKey(int keyCode) {
      if (this.barsMode != 0) {
         return;
      }

      if (keyCode == KEY_POUND) {
         this.openPauseMenu();
      } else if (this.dialogPanel.state != 0) {
         this.dialogPanel.advance(this.smallFont);
      } else if (this.bonusEarned > 0 || this.resultShown) {
         this.startBars(new Integer(1));
      }

      this.repaint();
   }

   private void drawContact(GraphicsContext g) {
      this.clearFrame(g, -872415232, true, true);
      g.setColor(-871280362);
      g.fillBounds();
      g.useArgb = false;
      int top = this.topY();
      int textOffset = (g.fontHeight - g.baseline) / 2;
      g.setColor(-855638017);
      g.drawText(this.contactName, 2, top + 2 + textOffset, Graphics.TOP | Graphics.LEFT);
      int y = top + (g.fontHeight + 4);
      Sprite portrait = this.fragmentAt(5);
      g.setColor(-870346201);
      g.fillRect(2, y, portrait.frameWidth, portrait.frameHeight);
      g.drawImage(portrait, 2, y, this.contactPortrait);
      g.useArgb = false;
      this.drawFrameBars(g, this.langStore.getEntry(0, 8)[0], null, this.formatClock(), this.timeRemaining, this.timeLimit, false);
      this.drawPips(g, 2, this.hintCount);
      g.useArgb = false;
      this.dialogPanel.draw(g, 0, 220 - this.dialogFrame.height);
      this.drawMoreArrow(g, 1);
      int textX = 43;
      g.setColor(-855638017);
      // Success view: the award is split as (bonus - hintCount) + hintCount, so a bonus of 5 with
      // hintCount 2 shows 3 + 2.
      if (this.bonusEarned > 0) {
         String[] labels = this.langStore.getEntry(0, 7);
         g.drawText(labels[1], textX, y + textOffset, Graphics.TOP | Graphics.LEFT);
         int lineY = y + g.fontHeight;
         g.drawText(labels[2], textX, lineY + textOffset, Graphics.TOP | Graphics.LEFT);
         int sumY = lineY + g.fontHeight;
         g.drawText(new StringBuffer().append(this.bonusEarned - this.hintCount).append(" + ").append(this.hintCount).append(labels[3]).toString(), textX, sumY + textOffset, Graphics.TOP | Graphics.LEFT);
      } else {
         g.setColor(-855638017);
         g.drawText(this.langStore.getEntry(0, 7)[0], textX, y + textOffset, Graphics.TOP | Graphics.LEFT);
         // Score view: 20 cells of 4 px in an 81-px bar. Filled cells use one colour while the
         // count is below the goal, and once it reaches the goal a second colour for the rolled
         // part and a third for the hint part. A vertical mark shows the goal.
         int barY = y + (g.fontHeight + 4);
         g.setColor(-872415232);
         g.fillRect(textX, barY - 1, 81, 5);
         g.setColor(-870346201);

         for (int index = 0; index < this.progressStep; ++index) {
            if (this.progressStep < this.progressGoal) {
               g.setColor(-861274112);
            } else if (index < this.progressTotal - this.hintCount) {
               g.setColor(-16732433);
            } else {
               g.setColor(-860291154);
            }

            g.fillRect(textX + 1 + index * 4, barY, 3, 3);
         }

         g.setColor(-871280362);

         for (int index = this.progressStep; index < 20; ++index) {
            g.fillRect(textX + 1 + index * 4, barY, 3, 3);
         }

         g.setColor(-855703552);
         g.drawLine(textX + 1 + this.progressGoal * 4, barY - 3, textX + 1 + this.progressGoal * 4, barY + 3 + 3);
         barY += 8;
         g.setColor(-855638017);
         g.drawText(new StringBuffer().append(this.progressTotal - this.hintCount).append(" + ").append(this.hintCount).append(" = ").append(this.progressTotal).toString(), textX, barY + textOffset, Graphics.TOP | Graphics.LEFT);
      }

      g.useArgb = false;
      this.drawBars(g);
   }

   private void tickContact() {
      this.dialogPanel.update(this.smallFont);
      this.tickBlink();
      // The bar fills one cell per tick, but not while the bars run.
      if (this.barsMode == 0 && this.progressStep < this.progressTotal) {
         ++this.progressStep;
      }

      if (this.barsMode != 0) {
         boolean wasOpening = false;
         if (this.barsMode == 1) {
            wasOpening = true;
         }

         this.tickBars();
         // When the covering bars finish after a winning score, triggerActions lets a follow-up
         // script step start.
         if (wasOpening && this.progressTotal >= this.progressGoal && this.barsMode == 2) {
            this.triggerActions();
         }
      }

      // Runs once, when the bar is full.
      if (this.progressStep == this.progressTotal && !this.resultShown) {
         boolean clearsContact = true;
         this.resultShown = true;
         String[] lines;
         // Success pays randomRange(1, 5) + hintCount in cash. A script contact marks its step
         // done and keeps the random contact. A random contact is cleared after either outcome,
         // and a failed script contact leaves its step undone.
         if (this.progressTotal >= this.progressGoal) {
            this.bonusEarned = this.randomRange(1, 5) + this.hintCount;
            this.cash += this.bonusEarned;
            if (this.currentAction != null) {
               lines = this.langStore.getEntry(6, Integer.parseInt(this.currentAction.args[4]));
               this.currentAction.done = true;
               this.currentAction = null;
               clearsContact = false;
            } else {
               lines = this.langStore.getEntry(6, this.selection.rewardMessage);
            }
         } else {
            lines = this.langStore.getEntry(4, 77);
            if (this.currentAction != null) {
               clearsContact = false;
            }

            this.currentAction = null;
         }

         if (clearsContact) {
            this.clearContact();
         }

         this.dialogPanel.setText(lines, this.smallFont);
      }

      this.repaint();
   }

   /**
    * Every digit starts unsolved, because setupLock makes each guess differ from its target.
    */
   private void openLock() {
      this.unsolvedDigits.removeAllElements();

      for (int index = 0; index < this.codeLength; ++index) {
         this.unsolvedDigits.addElement(new Integer(index));
      }

      this.resumeCountdown();
      this.inPuzzle = true;
      this.loadFragment(1);
      this.repaint();
   }

   private void handleLockKey(int keyCode, int action) {
      if (this.barsMode != 0) {
         return;
      }

      if (keyCode == KEY_POUND) {
         this.openPauseMenu();
      } else if (!this.handlePuzzleInterrupt(4) && !this.isLockSolved()) {
         if (action != LEFT && keyCode != KEY_NUM4) {
            if (action != RIGHT && keyCode != KEY_NUM6) {
               if (action != UP && keyCode != KEY_NUM2) {
                  if (action == DOWN || keyCode == KEY_NUM8) {
                     this.changeDigit(-1);
                  }
               } else {
                  this.changeDigit(1);
               }
            } else {
               this.moveCodeCursor(1);
            }
         } else {
            this.moveCodeCursor(-1);
         }
      }

      this.repaint();
   }

   /**
    * Keeps unsolvedDigits in step when the cursor digit switches between solved and unsolved.
    * Solving one picks a new hint digit and hides hints for a few ticks; solving the last sets
    * hintTicks to 5. Unsolving puts the index back at the end.
    */
   private void changeDigit(int delta) {
      boolean wasSolved = this.isDigitSolved(this.codeCursor);
      this.changeCodeDigit(delta);
      if (wasSolved != this.isDigitSolved(this.codeCursor)) {
         if (!wasSolved) {
            // The digit was unsolved, so its index is in the list and the loop stops there.
            for (int index = 0; index < this.codeLength; ++index) {
               if (((Integer) this.unsolvedDigits.elementAt(index)).intValue() == this.codeCursor) {
                  this.unsolvedDigits.removeElementAt(index);
                  break;
               }
            }

            if (this.unsolvedDigits.size() > 0) {
               this.hintTicks = -2;
               this.hintDigit = ((Integer) this.unsolvedDigits.elementAt(this.randomRange(0, this.unsolvedDigits.size() - 1))).intValue();
               return;
            }

            this.hintTicks = 5;
            return;
         }

         this.unsolvedDigits.addElement(new Integer(this.codeCursor));
      }
   }

   private void drawLock(GraphicsContext g) {
      this.clearFrame(g, -872415232, true, true);
      g.setColor(-16764160);
      g.fillBounds();
      int rowHeight = g.fontHeight + 4;
      // Three rows (target, label, guess) are centred between the top and bottom HUD.
      int targetY = this.topY() + (this.bottomY() - this.topY() - 3 * rowHeight) / 2;
      this.drawCodeRow(g, targetY, this.codeTargets, -3240138, -5984, -15575529, true);
      int labelY = targetY + rowHeight;
      g.setColor(-5984);
      g.drawText(this.langStore.getEntry(0, 10)[0], 88, labelY + 2 + (g.fontHeight - g.baseline) / 2, Graphics.TOP | Graphics.HCENTER);
      int guessY = labelY + rowHeight;
      this.drawCodeRow(g, guessY, this.codeGuess, -870346201, -855638017, -15575529, false);
      if (!this.messageShown && !this.puzzleFinished && this.popupTween.running == 0) {
         Sprite arrow = this.fragmentAt(1);
         int digits;
         // Digit count is the run of non-zero targets; 5 digits start at x = (176 - 60) / 2 = 58.
         for (digits = 0; digits < this.codeTargets.length && this.codeTargets[digits] > 0; ++digits) {
         }

         int digitX = (176 - digits * 12) / 2 + this.codeCursor * 12;
         this.drawCodeDigit(g, this.codeGuess[this.codeCursor], digitX, guessY, (g.fontHeight - g.baseline) / 2, rowHeight, -860291154, -855638017, -870346201, false, this.codeCursor);
         g.drawImage(arrow, digitX, guessY - arrow.frameHeight, 0);
         g.drawImage(arrow, digitX, guessY + rowHeight + 1, 1);
      }

      this.drawPuzzleHud(g, 2, 1, this.fuses, Integer.toString(this.displaySeconds), this.displaySeconds, this.displayLimit);
   }

   private void drawCodeRow(GraphicsContext g, int y, int[] values, int borderColor, int textColor, int fillColor, boolean isTarget) {
      // Counts digits up to the first 0, so the row centres on the used digits only.
      int digits;
      for (digits = 0; digits < values.length && values[digits] > 0; ++digits) {
      }

      int startX = (176 - digits * 12) / 2;
      int rowHeight = g.fontHeight + 4;
      int index = 0;
      int x = startX;
      int textOffset = (g.fontHeight - g.baseline) / 2;

      while (index < digits) {
         this.drawCodeDigit(g, values[index], x, y, textOffset, rowHeight, borderColor, textColor, fillColor, isTarget, index);
         ++index;
         x += 12;
      }
   }

   private void drawCodeDigit(GraphicsContext g, int value, int x, int y, int textOffset, int height, int borderColor, int textColor, int fillColor, boolean isTarget, int index) {
      // Empty slots (value 0) take a fixed fill instead of fillColor.
      if (value > 0) {
         g.setColor(fillColor);
      } else {
         g.setColor(-872415232);
      }

      g.fillRect(x, y, 12, height);
      g.setColor(borderColor);
      g.drawRect(x, y, 12, height);
      // target digits stay hidden unless solved or currently hinted
      if (value > 0 && (!isTarget || this.popupTween.running == 0 && !this.puzzleFinished && !this.messageShown && isTarget && this.hintDigit == index && this.hintTicks > 0) || this.isDigitSolved(index) && index < this.codeLength) {
         g.setColor(textColor);
         g.drawText(Integer.toString(value), x + 6, y + textOffset + 2, Graphics.TOP | Graphics.HCENTER);
      }
   }

   private void tickLock() {
      if (this.popupTween.running == 0) {
         this.dialogPanel.update(this.smallFont);
      }

      // hintTicks runs from -3 up to 5 and then resets, so a hint digit shows on the 4 ticks where
      // it is 1..4 before a new random unsolved digit is chosen.
      if (++this.hintTicks > 4 && this.unsolvedDigits.size() > 0) {
         this.hintTicks = -3;
         this.hintDigit = ((Integer) this.unsolvedDigits.elementAt(this.randomRange(0, this.unsolvedDigits.size() - 1))).intValue();
      }

      // Fail message 28 and result event 4.
      this.updatePuzzle(this.isLockSolved(), 28, 4, true, this.displaySeconds <= 0);
      this.repaint();
   }

   private void quitGame() {
      this.midlet.destroyApp(true);
      this.stopped = true;
   }

   /**
    * Holds the loading logo for 3 seconds, since run skips ticks until nextTickTime.
    */
   private void openLoading() {
      this.pruneFragments();
      this.loadFragment(30);
      this.nextTickTime = System.currentTimeMillis() + 3000L;
      this.repaint();
   }

   private void openLogo() {
      this.loadFragment(29);
      this.nextTickTime = System.currentTimeMillis() + 3000L;
      this.repaint();
   }

   /**
    * The logo goes to loading, and loading goes to the main menu. A key on the loading screen
    * skips its wait, and nextTickTime returns to the normal 100-ms pace.
    */
   private void advanceIntro() {
      System.out.println(this.nextTickTime);
      System.out.println(System.currentTimeMillis());
      this.nextTickTime = System.currentTimeMillis() + 100L;
      if (this.state == 12) {
         this.enterState(1, null);
      } else if (this.state == 1) {
         this.enterState(2, null);
      }
   }

   private void drawLoading(GraphicsContext g) {
      this.clearFrame(g, -872415232, true, true);
      Sprite logo = this.fragmentAt(30);
      // Operator precedence makes this (176 - width) >> 1, the centred offset.
      g.drawImage(logo, 176 - logo.frameWidth >> 1, 220 - logo.frameHeight >> 1);
   }

   private void drawLogo(GraphicsContext g) {
      this.clearFrame(g, -1, true, false);
      Sprite logo = this.fragmentAt(29);
      g.drawImage(logo, 176 - logo.frameWidth >> 1, 220 - logo.frameHeight >> 1);
   }

   private void tickIntro() {
      this.advanceIntro();
   }

   /**
    * Exceptions from an open method go to the error screen tagged enter_state.
    */
   private void changeState(int newState, Object arg) {
      try {
         switch (newState) {
         case -1:
            this.lastException = (Exception) arg;
            this.lastException.printStackTrace();
            this.repaint();
            break;
         case 1:
            this.openLoading();
            break;
         case 2:
            this.openMainMenu(arg);
            break;
         case 3:
            this.openLock();
            break;
         case 4:
            this.openGuard();
            break;
         case 5:
            this.openTravelMap();
            break;
         case 6:
            this.openSector();
            break;
         case 7:
            this.openPairs();
            break;
         case 8:
            this.openPins();
            break;
         case 9:
            this.openContact();
            break;
         case 10:
            this.openEndScreen();
            break;
         case 11:
            this.openInstructions();
            break;
         case 12:
            this.openLogo();
            break;
         case 21:
            this.quitGame();
            break;
         default:
            break;
         }
      } catch (Exception e) {
         this.lastError = "enter_state";
         this.handleEvent(0, e);
      }
   }

   /**
    * Keys are dropped while paused. The logo screen takes no keys, the loading screen skips ahead,
    * and instructions close on any key.
    */
   protected void keyPressed(int keyCode) {
      int action = this.getGameAction(keyCode);
      if (!this.paused) {
         try {
            switch (this.state) {
            case 1:
               this.advanceIntro();
               break;
            case 2:
               this.handleMainMenuKey(keyCode, action);
               break;
            case 3:
               this.handleLockKey(keyCode, action);
               break;
            case 4:
               this.handleGuardKey(keyCode);
               break;
            case 5:
               this.handleTravelKey(keyCode, action);
               break;
            case 6:
               this.handleSectorKey(keyCode, action);
               break;
            case 7:
               this.handleGridKey(keyCode, action);
               break;
            case 8:
               this.handlePinsKey(keyCode, action);
               break;
            case 9:
               this.handleContactKey(keyCode);
               break;
            case 10:
               this.handleEndKey();
               break;
            case 11:
               this.closeInstructions();
               break;
            default:
               break;
            }
         } catch (Exception e) {
            this.lastError = "keypressed";
            this.handleEvent(0, e);
         }
      }
   }

   /**
    * The main menu is laid out on the full canvas. Every other screen uses a fixed 176x220 area
    * that clearFrame centres.
    */
   protected void paint(Graphics graphics) {
      graphics.setFont(this.smallFont);
      if (this.state == 2) {
         this.renderState(new GraphicsContext(graphics, this.getWidth(), this.getHeight()));
      } else {
         this.renderState(new GraphicsContext(graphics, 176, 220));
      }
   }

   /**
    * The canvas lock keeps drawing from overlapping enterState and the synchronised portrait swap.
    */
   private void renderState(GraphicsContext g) {
      if (!this.paused) {
         synchronized (this) {
            int drawState = this.state;
            try {
               switch (drawState) {
               case -1:
                  // The error screen fills the canvas with the exception, the tag of the place
                  // that caught it, and the state at that time.
                  this.dialogFrame.align = Graphics.LEFT;
                  this.dialogFrame.borderColor = -1;
                  this.dialogFrame.fillColor = -1;
                  this.dialogFrame.width = this.getWidth();
                  this.dialogFrame.height = this.getHeight();
                  this.dialogFrame.padding = 0;
                  this.dialogFrame.margin = 0;
                  this.dialogFrame.clear();
                  this.dialogFrame.addWrapped(this.lastException.toString(), -16777216, this.smallFont);
                  if (this.lastError != null) {
                     this.dialogFrame.addWrapped(this.lastError, -16777216, this.smallFont);
                  }

                  this.dialogFrame.addWrapped(new StringBuffer().append("State: ").append(this.lastState).toString(), -16777216, this.smallFont);
                  this.dialogFrame.visibleLines = this.dialogFrame.lineCount();
                  this.dialogFrame.draw(g, 0, 0);
                  break;
               case 1:
                  this.drawLoading(g);
                  break;
               case 2:
                  this.drawMainMenu(g);
                  break;
               case 3:
                  this.drawLock(g);
                  break;
               case 4:
                  this.drawGuard(g);
                  break;
               case 5:
                  this.drawTravelMap(g);
                  break;
               case 6:
                  this.drawSector(g);
                  break;
               case 7:
                  this.drawPairs(g);
                  break;
               case 8:
                  this.drawPins(g);
                  break;
               case 9:
                  this.drawContact(g);
                  break;
               case 10:
                  this.drawEndScreen(g);
                  break;
               case 11:
                  this.drawInstructions(g);
                  break;
               case 12:
                  this.drawLogo(g);
                  break;
               default:
                  break;
               }
            } catch (Exception e) {
               this.lastError = "paint";
               this.handleEvent(0, e);
               this.lastState = drawState;
            }
         }
      }
   }

   /**
    * Each sprite is loaded by index and then kept by direct reference for the draw code.
    */
   private void loadFrames() {
      this.loadFragment(26);
      this.statIcons = this.fragmentAt(26);
      this.loadFragment(28);
      this.buttonIcon = this.fragmentAt(28);
      this.loadFragment(15);
      this.backgroundFrame = this.fragmentAt(15);
   }

   /**
    * Fills the whole canvas. When centred, it then shifts the origin and clips so the 176x220 area
    * sits in the middle; a 240x320 canvas gives offsets (32, 50).
    */
   private void clearFrame(GraphicsContext g, int color, boolean centered, boolean withBackground) {
      g.setColor(color);
      g.fillRect(0, 0, this.getWidth(), this.getHeight());
      if (withBackground && this.backgroundFrame != null) {
         g.drawImage(this.backgroundFrame, 0, 0);
      }

      if (centered) {
         g.offsetX = (this.getWidth() - 176) / 2;
         g.offsetY = (this.getHeight() - 220) / 2;
         g.setClip(0, 0, 176, 220);
      }
   }

   /**
    * Returning to a game screen opens the pause menu. The clock stamp is reset so hidden time is
    * not counted.
    */
   protected void showNotify() {
      if (this.state != -1 && this.state != 1 && this.state != 12 && this.state != 2 && this.state != 10 && this.state != 11) {
         this.openPauseMenu();
      }

      this.resumeCountdown();
      this.paused = false;
   }

   /**
    * pauseCountdown banks the clock time up to now.
    */
   protected void hideNotify() {
      this.paused = true;
      this.pauseCountdown();
   }

   /**
    * nextTickTime is set before the tick, so the tick's own work counts toward the 100-ms step,
    * and the thread then sleeps for what is left. Any exception ends the loop and opens the error
    * screen.
    */
   public void run() {
      try {
         this.resumeCountdown();

         while (!this.stopped) {
            if (!this.paused && this.nextTickTime <= System.currentTimeMillis()) {
               this.nextTickTime = System.currentTimeMillis() + 100L;
               switch (this.state) {
               case 1:
                  this.tickIntro();
                  break;
               case 2:
                  this.tickMainMenu();
                  break;
               case 3:
                  this.tickLock();
                  break;
               case 4:
                  this.tickGuard();
                  break;
               case 5:
                  this.tickTravel();
                  break;
               case 6:
                  this.tickSector();
                  break;
               case 7:
                  this.tickPairs();
                  break;
               case 8:
                  this.tickPins();
                  break;
               case 9:
                  this.tickContact();
                  break;
               case 10:
                  this.tickEndScreen();
                  break;
               case 12:
                  this.tickIntro();
                  break;
               default:
                  break;
               }
            }

            if (this.nextTickTime > System.currentTimeMillis()) {
               Thread.sleep(this.nextTickTime - System.currentTimeMillis());
            }
         }

         this.pauseCountdown();
      } catch (Exception e) {
         this.lastError = "run";
         this.handleEvent(0, e);
      }
   }

   // type 0 reports an error, type 2 runs the event queued by a transition
   public void handleEvent(int type, Object arg) {
      switch (type) {
      case 0:
         this.lastState = this.state;
         this.enterState(-1, arg);
         this.repaint();
         break;
      case 2:
         // Once time has run out, every event except 14 and 15 becomes game over. The fade is set
         // fully covered and uncovering, so the end screen appears from behind a full cover.
         if (((Integer) arg).intValue() != 14 && ((Integer) arg).intValue() != 15 && this.timeRemaining == 0L) {
            this.startFade(arg);
            this.transitionStep = this.transitionOrder.length;
            this.transitionMode = 2;
            this.showGameOver();
            break;
         }

         // Events: 0 start contact, 1 leave contact, 2 pairs, 3 pairs done, 4 lock done, 5 lock, 6
         // guard done, 7 and 8 guard with and without guardIsUp, 9 pins done, 10 pins, 11 chase,
         // 12 arrive, 13 map, 14 game over, 15 menu.
         switch (((Integer) arg).intValue()) {
         case 0:
            this.startContact();
            break;
         case 1:
            this.inPuzzle = false;
            this.hideMessage();
            this.popupTween.snap();
            // Leaving a contact costs 10..20 minutes on success or 120 on failure, plus 5..20
            // suspicion.
            if (this.progressTotal >= this.progressGoal) {
               this.spendTime(this.randomRange(10, 20));
            } else {
               this.spendTime(120);
            }

            this.addSuspicion(this.randomRange(5, 20) * 1);
            if (this.timeRemaining == 0L) {
               this.startFade(new Integer(14));
               break;
            }

            this.enterState(6, null);
            break;
         case 2:
            // Puzzle start events read the intro and success message indices from the current
            // action's first two arguments.
            this.startPairs(Integer.parseInt(this.currentAction.args[0]), Integer.parseInt(this.currentAction.args[1]));
            break;
         case 3:
            this.finishPuzzle(this.isGridEmpty());
            break;
         case 4:
            this.finishPuzzle(this.isLockSolved());
            break;
         case 5:
            this.startLock(Integer.parseInt(this.currentAction.args[0]), Integer.parseInt(this.currentAction.args[1]));
            break;
         case 6:
            this.finishPuzzle(this.guardIdx < 0);
            break;
         case 7:
            this.startGuard(Integer.parseInt(this.currentAction.args[0]), Integer.parseInt(this.currentAction.args[1]), true);
            break;
         case 8:
            this.startGuard(Integer.parseInt(this.currentAction.args[0]), Integer.parseInt(this.currentAction.args[1]), false);
            break;
         case 9:
            this.finishPuzzle(this.isPinsDone());
            // After any pins result, suspicion is capped at 66, the chase threshold in tickSector.
            if (this.suspicion > 66) {
               this.suspicion = 66;
            }
            break;
         case 10:
            this.startPins(Integer.parseInt(this.currentAction.args[0]), Integer.parseInt(this.currentAction.args[1]));
            break;
         case 11:
            // A chase uses fixed messages 29 and 30 and needs no current action.
            this.startPins(29, 30);
            break;
         case 12:
            // Moving to another sector lowers suspicion by 5..10. Staying in the same sector does
            // not.
            if (this.selectedSector != this.homeSector) {
               this.addSuspicion(this.randomRange(5, 10) * -1);
            }

            this.homeSector = this.selectedSector;
            this.selectedOption = 0;
            this.enterState(6, null);
            break;
         case 13:
            this.enterState(5, null);
            break;
         case 14:
            this.showGameOver();
            break;
         case 15:
            this.campaignComplete = false;
            this.hasStarted = false;
            this.enterState(2, null);
            break;
         default:
            break;
         }
         break;
      default:
         break;
      }

      this.repaint();
   }

   /**
    * Failure costs 60 minutes and 30..50 suspicion, and drops the step undone so it can be
    * retried. Success marks it done and runs triggerActions; a chained step then starts at once
    * behind the bars, and this returns without reopening the sector.
    */
   private void finishPuzzle(boolean success) {
      this.inPuzzle = false;
      this.hideMessage();
      this.popupTween.snap();
      if (!success) {
         this.spendTime(60);
         this.addSuspicion(this.randomRange(30, 50) * 1);
         this.currentAction = null;
      } else if (this.currentAction != null) {
         this.currentAction.done = true;
         this.currentAction = null;
         this.triggerActions();
         if (this.currentAction != null) {
            return;
         }
      }

      if (this.timeRemaining == 0L) {
         this.startFade(new Integer(14));
      } else {
         this.enterState(6, null);
      }
   }

   /**
    * The first mission gets 15 codes, and the clock is 20 + gems * 8 seconds, so 36 s at gems 2. A
    * negative intro index skips the message.
    */
   private void startGuard(int introMessage, int successIndex, boolean guardIsUp) {
      this.setupGuard(10 + (this.missionIndex + 1) * 5);
      this.successMessage = successIndex;
      if (introMessage >= 0) {
         this.showMessage(this.langStore.getEntry(4, introMessage), null);
      }

      this.guardIsUp = guardIsUp;
      this.guardAnimating = false;
      this.puzzleFinished = false;
      this.startCountdown(20 + this.gems * 8);
      this.enterState(4, null);
   }

   private void startLock(int introMessage, int successIndex) {
      // codeLength is 5 for missionIndex 0, 6 for 1 and 2, and so on. The clock is 20 + gems * 6
      // seconds.
      this.codeLength = 5 + (this.missionIndex + 1) / 2;
      this.setupLock();
      this.successMessage = successIndex;
      if (introMessage >= 0) {
         this.showMessage(this.langStore.getEntry(4, introMessage), null);
      }

      this.puzzleFinished = false;
      this.startCountdown(20 + this.gems * 6);
      this.enterState(3, null);
   }

   /**
    * Fills 6 + 2 * missionIndex cells. The clock is 20 + gems * 12 seconds.
    */
   private void startPairs(int introMessage, int successIndex) {
      this.setupPairs(6 + 2 * this.missionIndex);
      this.waitTicks = -1;
      this.successMessage = successIndex;
      if (introMessage >= 0) {
         this.showMessage(this.langStore.getEntry(4, introMessage), null);
      }

      this.puzzleFinished = false;
      this.startCountdown(20 + this.gems * 12);
      this.enterState(7, null);
   }

   /**
    * Pins use the coins level and difficulty missionIndex + 1. Their area runs from topY to 8 px
    * above bottomY.
    */
   private void startPins(int introMessage, int successIndex) {
      this.successMessage = successIndex;
      if (introMessage >= 0) {
         this.showMessage(this.langStore.getEntry(4, introMessage), null);
      }

      this.puzzleFinished = false;
      this.setupPins(this.coins, this.missionIndex + 1, this.topY(), this.bottomY() - this.topY() - 8);
      this.enterState(8, null);
   }

   /**
    * Clears the screen flags and snaps both panels to their hidden positions. loadGame then
    * restores progress and writes state directly, so enterState(this.state) reopens the saved
    * screen.
    */
   private void continueGame() {
      try {
         this.inPuzzle = false;
         this.currentAction = null;
         this.helpOpen = false;
         this.statsOpen = false;
         this.campaignComplete = false;
         this.notesOpen = false;
         this.dialogPanel.state = 0;
         this.flyTween.running = 0;
         this.messageShown = false;
         this.successMessage = -1;
         this.puzzleFinished = false;
         this.selectedOption = 0;
         this.helpTween.start((176 - this.helpMenu.itemWidth) / 2, 220 - this.helpMenu.contentHeight, (176 - this.helpMenu.itemWidth) / 2, 220, this.helpMenu);
         this.helpTween.snap();
         this.popupTween.start(0, 220 - this.dialogFrame.height, 0, 220, this.dialogFrame);
         this.popupTween.snap();
         this.resetBars();
         this.resetFade();
         this.loadGame();
         this.hasStarted = true;
         this.enterState(this.state, null);
      } catch (Exception e) {
         this.handleEvent(0, e);
      }
   }

   /**
    * Same reset as continueGame, then fresh progress, the sector screen and the welcome message
    * from text group 0 entry 5.
    */
   private void newGame() {
      try {
         this.inPuzzle = false;
         this.currentAction = null;
         this.helpOpen = false;
         this.campaignComplete = false;
         this.statsOpen = false;
         this.notesOpen = false;
         this.dialogPanel.state = 0;
         this.flyTween.running = 0;
         this.messageShown = false;
         this.successMessage = -1;
         this.puzzleFinished = false;
         this.selectedOption = 0;
         this.helpTween.start((176 - this.helpMenu.itemWidth) / 2, 220 - this.helpMenu.contentHeight, (176 - this.helpMenu.itemWidth) / 2, 220, this.helpMenu);
         this.helpTween.snap();
         this.popupTween.start(0, 220 - this.dialogFrame.height, 0, 220, this.dialogFrame);
         this.popupTween.snap();
         this.resetBars();
         this.resetFade();
         this.resetProgress();
         this.enterState(6, null);
         this.showMessage(this.langStore.getEntry(0, 5), null);
         this.hasStarted = true;
      } catch (Exception e) {
         this.handleEvent(0, e);
      }
   }

   private void startContact() {
      // Example: hintCount 1 and a roll of 5 give a total of 6. With missionIndex 2 the goal is 8,
      // so this contact fails.
      this.progressTotal = this.randomRange(1, 20) + this.hintCount;
      if (this.progressTotal > 20) {
         this.progressTotal = 20;
      }

      this.bonusEarned = -1;
      this.progressStep = 0;
      this.resultShown = false;
      this.progressGoal = 5 + this.missionIndex + 1;
      if (this.currentAction != null) {
         this.contactName = this.buildContactName(Integer.parseInt(this.currentAction.args[0]), Integer.parseInt(this.currentAction.args[1]));
         this.contactPortrait = Integer.parseInt(this.currentAction.args[2]);
      } else {
         this.contactName = this.buildContactName(this.selection.nameIndex, this.selection.initialIndex);
         this.contactPortrait = this.selection.portrait;
      }

      this.dialogFrame.align = Graphics.LEFT;
      this.dialogFrame.width = 176;
      this.dialogFrame.padding = 2;
      this.dialogFrame.margin = 2;
      this.dialogFrame.visibleLines = 3;
      this.dialogFrame.height = this.dialogFrame.heightForLines(this.dialogFrame.visibleLines, this.smallFont);
      this.dialogFrame.borderColor = -872398078;
      this.dialogFrame.fillColor = -871280362;
      this.dialogFrame.clear();
      String[] lines = new String[1];
      lines[0] = "";
      this.dialogPanel.setText(lines, this.smallFont);
      this.enterState(9, null);
   }

   /**
    * Full-canvas grid plus a second grid drawn with ARGB on at a random offset of up to two
    * pixels, and the logo centred in the space above the menu with one pixel of jitter.
    */
   private void drawBackdrop(GraphicsContext g) {
      int width = this.getWidth();
      int height = this.getHeight();
      g.setColor(-872415232);
      g.fillRect(0, 0, width, height);
      g.setColor(-871280362);
      this.drawGridLines(g, 0, 0, width, height);
      g.useArgb = true;
      g.setColor(1174470418);
      this.drawGridLines(g, this.random.nextInt() % 3, this.random.nextInt() % 3, width, height);
      Sprite logo = this.fragmentAt(30);
      g.drawImage(logo, (width - logo.frameWidth) / 2 + this.random.nextInt() % 2, (height - this.mainMenu.contentHeight - logo.frameHeight) / 2);
   }

   /**
    * Lines every 13 px from the given offsets. A negative offset starts the first line just off
    * the edge.
    */
   private void drawGridLines(GraphicsContext g, int x, int y, int width, int height) {
      for (; x < width; x += 13) {
         g.drawLine(x, 0, x, height);
      }

      for (; y < height; y += 13) {
         g.drawLine(0, y, width, y);
      }
   }

   private void drawFrameBars(GraphicsContext g, String title, String label, String value, long current, long total, boolean showButton) {
      this.drawTitle(g, title);
      g.useArgb = false;
      this.drawStatusBar(g, label, value, current, total, showButton);
      this.drawSuspicion(g);
   }

   private void drawTitle(GraphicsContext g, String title) {
      // The strip is filled first with ARGB off, then again in the caller's mode, which is
      // restored in between.
      boolean useArgb = g.useArgb;
      g.useArgb = false;
      g.setColor(-872415232);
      g.fillRect(0, 0, 176, 0 + g.fontHeight + 4);
      g.useArgb = useArgb;
      g.setColor(-870346201);
      g.fillRect(0, 0, 176, g.fontHeight + 4);
      g.setColor(-872398078);
      g.drawRect(0, 0, 176, g.fontHeight + 4);
      g.setColor(-855638017);
      g.drawText(title, 2, 2 + (g.fontHeight - g.baseline) / 2, Graphics.TOP | Graphics.LEFT);
   }

   private void drawStatusBar(GraphicsContext g, String label, String value, long current, long total, boolean showButton) {
      // Fill width is current * width / total, so 1440 of 2880 minutes on a 170-px bar fills 85
      // px. With the button shown, the bar starts after the icon and is narrower by its width.
      int barHeight = g.fontHeight + 6;
      int barY = this.getHeight() - barHeight;
      g.setColor(-867911129);
      g.fillRect(0, barY, 176, barHeight);
      g.setColor(-872415232);
      int width = 170;
      int x = 3;
      if (showButton) {
         width -= this.buttonIcon.frameWidth;
         g.drawImage(this.buttonIcon, 0, barY + (barHeight - this.buttonIcon.frameHeight) / 2, 1);
         x += this.buttonIcon.frameWidth;
      }

      barY += 3;
      g.fillRect(x, barY, width, g.fontHeight);
      g.setColor(-872379576);
      g.fillRect(x, barY, (int) (current * width / total), g.fontHeight);
      StringBuffer buffer = new StringBuffer();
      if (label != null && label.length() > 0) {
         buffer.append(label);
         buffer.append(": ");
      }

      buffer.append(value);
      g.setColor(-855638017);
      g.drawText(buffer.toString(), x + width / 2, barY + (g.fontHeight - g.baseline) / 2, Graphics.TOP | Graphics.HCENTER);
      this.repaint();
   }

   /**
    * Remaining minutes as DD:HH:MM with leading zeros: 1505 gives 01:01:05 and 2880 gives
    * 02:00:00. A negative time gives an empty string.
    */
   private String formatClock() {
      if (this.timeRemaining >= 0L) {
         int minutes = this.minuteOf();
         int hours = this.hourOf();
         int days = this.dayOf();
         StringBuffer buffer = new StringBuffer();
         if (days < 10) {
            buffer.append('0');
         }

         buffer.append(days);
         buffer.append(":");
         if (hours < 10) {
            buffer.append('0');
         }

         buffer.append(hours);
         buffer.append(":");
         if (minutes < 10) {
            buffer.append('0');
         }

         buffer.append(minutes);
         return buffer.toString();
      }

      return "";
   }

   /**
    * Shown only after the first mission. Filled width is suspicion * 168 / 100, so 50 gives 84 px.
    * The fill colour changes at 33 and 66, and above 66 it keeps the colour set for the small left
    * square.
    */
   private void drawSuspicion(GraphicsContext g) {
      if (this.missionIndex > 0) {
         int y = this.bottomY();
         g.setColor(-872398078);
         g.drawRect(0, y, 6, 5);
         g.drawRect(6, y, 169, 5);
         g.setColor(-855679137);
         g.fillRect(1, y + 1, 5, 4);
         int width = 168;
         int filled = this.suspicion * width / 100;
         if (this.suspicion <= 33) {
            g.setColor(-860291154);
         } else if (this.suspicion <= 66) {
            g.setColor(-855703662);
         }

         g.fillRect(7, y + 1, filled, 4);
         g.setColor(-861274112);
         g.fillRect(7 + filled, y + 1, width - filled, 4);
      }
   }

   /**
    * Top of the bottom HUD: 220 minus the status bar (font height + 6) and the 5-px meter when it
    * is shown.
    */
   private int bottomY() {
      int barHeight = this.smallFont.getHeight() + 6;
      int meterHeight = 5;
      if (this.missionIndex == 0) {
         meterHeight = 0;
      }

      return 220 - barHeight - meterHeight;
   }

   /**
    * Bottom of the title strip, font height + 4.
    */
   private int topY() {
      return 0 + this.smallFont.getHeight() + 4;
   }

   /**
    * Replaces every occurrence. After each replacement the search resumes at the start of the
    * inserted text.
    */
   private String replaceAll(String text, String token, String replacement) {
      String result = text;
      int from = 0;
      int found;

      do {
         found = result.indexOf(token, from);
         if (found != -1) {
            result = new StringBuffer().append(result.substring(0, found)).append(replacement)
                  .append(result.substring(found + token.length())).toString();
            from = found;
         }
      } while (found != -1);

      return result;
   }

   private int randomHours() {
      return this.randomRange(4, 6);
   }

   /**
    * Slides the panel down 20 px per tick. messageShown is cleared at once, before the slide ends.
    */
   private void hideMessage() {
      this.popupTween.stepY = 20;
      this.popupTween.start(0, 220 - this.dialogFrame.height, 0, 220, this.dialogPanel);
      this.messageShown = false;
   }

   private void buildHelpMenu() {
      this.helpMenu.clear();
      String[] labels = this.langStore.getEntry(0, 3);
      this.helpMenu.addItem(labels[0], 8);
      this.helpMenu.addItem(labels[1], 9);
      this.helpMenu.addItem(labels[2], 999);
      this.helpMenu.visibleRows = this.helpMenu.size();
      this.helpMenu.padding = 2;
      this.helpMenu.measure(this.smallFont);
      this.helpMenu.textColor = -855638017;
      this.helpMenu.borderColor = -872398078;
      this.helpMenu.bgColor = -870346201;
      this.helpMenu.selectedBgColor = -867911129;
      this.helpMenu.selectedTextColor = -855638017;
      this.helpMenu.align = Graphics.HCENTER;
      this.repaint();
   }

   /**
    * Returns true when the key belonged to the help layer, so screen keys are skipped. KEY_NUM0
    * opens and closes help, and while a tween runs a key only snaps it to the end. Help
    * codes: 8 notes, 9 stats, 999 close.
    */
   private boolean handleHelpKey(int keyCode, int action) {
      if (this.helpTween.running != 0) {
         this.helpTween.snap();
      } else if (this.helpOpen) {
         // Stats closes on any key. Notes scroll with the direction keys and close on any other
         // key.
         if (this.statsOpen) {
            this.statsOpen = false;
         } else if (this.notesOpen) {
            if (action != DOWN && action != RIGHT && keyCode != KEY_NUM8 && keyCode != KEY_NUM6) {
               if (action != UP && action != LEFT && keyCode != KEY_NUM2 && keyCode != KEY_NUM4) {
                  this.notesOpen = false;
               } else {
                  this.dialogFrame.scroll(-1, 1);
               }
            } else {
               this.dialogFrame.scroll(1, 1);
            }
         } else if (keyCode == KEY_NUM0) {
            this.helpOpen = false;
            this.helpTween.stepY = 20;
            this.helpTween.start((176 - this.helpMenu.itemWidth) / 2, 220 - this.helpMenu.contentHeight, (176 - this.helpMenu.itemWidth) / 2, 220, this.helpMenu);
         } else if (action != FIRE && keyCode != KEY_NUM5 && keyCode != KEY_STAR) {
            if (action != DOWN && action != RIGHT && keyCode != KEY_NUM8 && keyCode != KEY_NUM6) {
               if (action == UP || action == LEFT || keyCode == KEY_NUM2 || keyCode == KEY_NUM4) {
                  this.helpMenu.moveCursor(-1, 1);
               }
            } else {
               this.helpMenu.moveCursor(1, 1);
            }
         } else {
            switch (this.helpMenu.getSelectedCode()) {
            // Notes page: each undone step of the mission that has a message and whose parent is
            // done or absent is listed, with its place and sector in <0>. The contact line follows
            // if a contact is set.
            case 8:
               this.notesOpen = true;
               this.dialogFrame.align = Graphics.LEFT;
               this.dialogFrame.borderColor = -872415232;
               this.dialogFrame.fillColor = -872415232;
               // Width 170 leaves room for the scroll bar. It widens to 176 when all lines fit.
               this.dialogFrame.width = 170;
               this.dialogFrame.height = 220 - this.topY();
               this.dialogFrame.padding = 2;
               this.dialogFrame.margin = 2;
               this.dialogFrame.visibleLines = this.dialogFrame.linesFitting(this.dialogFrame.height, this.smallFont);
               this.dialogFrame.clear();
               if (this.missionStarted) {
                  Enumeration steps = this.script.steps.elements();
                  boolean anyShown = false;

                  while (steps.hasMoreElements()) {
                     Action step = (Action) steps.nextElement();
                     if (!step.done && step.messageIndex >= 0 && (step.parent == null || step.parent != null && step.parent.done)) {
                        StringBuffer buffer = new StringBuffer();
                        // Place text is added only when the step's place index exists in that
                        // sector.
                        if (step.placeIndex < this.sectors[step.sectorIndex].ids.size()) {
                           buffer.append(this.langStore.getEntry(1, 10)[((Integer) this.sectors[step.sectorIndex].ids.elementAt(step.placeIndex))
                                 .intValue()]);
                           buffer.append(", ");
                           buffer.append(this.sectors[step.sectorIndex].toString());
                        }

                        this.dialogFrame.addWrapped(this.replaceAll(this.langStore.getEntry(4, this.script.stepMessages)[step.messageIndex], "<0>", buffer.toString()), -860291154, this.smallFont);
                        anyShown = true;
                     }
                  }

                  if (!anyShown) {
                     this.dialogFrame.addWrapped(this.langStore.getEntry(2, 33)[0], -860291154, this.smallFont);
                  }
               } else {
                  this.dialogFrame.addWrapped(this.langStore.getEntry(2, 41)[0], -860291154, this.smallFont);
               }

               if (!this.hasNoContact()) {
                  StringBuffer buffer = new StringBuffer();
                  buffer.append(this.langStore.getEntry(1, 10)[((Integer) this.sectors[this.selection.sectorIndex].ids.elementAt(this.selection.placeIndex)).intValue()]);
                  buffer.append(", ");
                  buffer.append(this.sectors[this.selection.sectorIndex].toString());
                  this.dialogFrame.addWrapped(this.replaceAll(this.replaceAll(this.langStore.getEntry(0, 6)[0], "<0>", buffer.toString()), "<1>", this.buildContactName(this.selection.nameIndex, this.selection.initialIndex)),
                        -860291154, this.smallFont);
               }

               if (this.dialogFrame.lineCount() <= this.dialogFrame.visibleLines) {
                  this.dialogFrame.width = 176;
               }
               break;
            case 9:
               this.statsOpen = true;
               break;
            case 999:
               this.helpOpen = false;
               this.helpTween.stepY = 20;
               this.helpTween.start((176 - this.helpMenu.itemWidth) / 2, 220 - this.helpMenu.contentHeight, (176 - this.helpMenu.itemWidth) / 2, 220, this.helpMenu);
               break;
            default:
               break;
            }
         }
      } else {
         if (keyCode != KEY_NUM0) {
            return false;
         }

         this.helpOpen = true;
         this.helpMenu.moveCursor(0, 0);
         this.helpTween.stepY = -20;
         this.helpTween.start((176 - this.helpMenu.itemWidth) / 2, 220, (176 - this.helpMenu.itemWidth) / 2, 220 - this.helpMenu.contentHeight, this.helpMenu);
      }

      return true;
   }

   private void clearContact() {
      this.selection.reset();
   }

   /**
    * Returns true when a help page covered the screen, so the caller skips its own drawing. Stats
    * rows are fuses, gems, tools, hints and coins with icon frames 0..4, followed by cash / skill
    * points.
    */
   private boolean drawHelpScreens(GraphicsContext g) {
      g.setColor(-872415232);
      g.fillRect(0, 0, 176, 220);
      if (this.statsOpen) {
         String[] labels = this.langStore.getEntry(0, 4);
         this.drawTitle(g, labels[0]);
         int y = this.topY();
         int rowHeight = 2 + g.fontHeight;
         int index = 1;
         int textOffset = (g.fontHeight - g.baseline) / 2;

         while (index < labels.length) {
            g.setColor(-870346201);
            g.fillRect(0, y, 75, rowHeight);
            g.setColor(-872398078);
            g.drawRect(0, y, 75, rowHeight);
            g.setColor(-860291154);
            g.drawText(labels[index], 2, y + textOffset + 1, Graphics.TOP | Graphics.LEFT);
            ++index;
            y += rowHeight;
         }

         int iconOffset = 2;
         if (rowHeight < this.statIcons.frameHeight) {
            iconOffset = 0;
         }

         int rowY = this.topY();
         this.drawPips(g, rowY, this.fuses);
         g.drawImage(this.statIcons, 75 - this.statIcons.frameWidth, rowY + iconOffset, 0);
         rowY += rowHeight;
         this.drawPips(g, rowY, this.gems);
         g.drawImage(this.statIcons, 75 - this.statIcons.frameWidth, rowY + iconOffset, 1);
         rowY += rowHeight;
         this.drawPips(g, rowY, this.tools);
         g.drawImage(this.statIcons, 75 - this.statIcons.frameWidth, rowY + iconOffset, 2);
         rowY += rowHeight;
         this.drawPips(g, rowY, this.hintCount);
         g.drawImage(this.statIcons, 75 - this.statIcons.frameWidth, rowY + iconOffset, 3);
         rowY += rowHeight;
         this.drawPips(g, rowY, this.coins);
         g.drawImage(this.statIcons, 75 - this.statIcons.frameWidth, rowY + iconOffset, 4);
         rowY += rowHeight;
         g.setColor(-860291154);
         g.drawText(new StringBuffer().append(Integer.toString(this.cash)).append(" / ").append(Integer.toString(this.skillPoints)).toString(),
               79, rowY + (g.fontHeight - g.baseline) / 2 + 1, Graphics.TOP | Graphics.LEFT);
         this.drawFooterButton(g);
      } else if (this.notesOpen) {
         this.drawTitle(g, this.langStore.getEntry(0, 3)[0]);
         g.useArgb = false;
         if (this.dialogFrame.maxScroll() > 0) {
            this.drawScrollBar(g, 170, this.topY(), 6, this.dialogFrame.height, this.dialogFrame.scrollTop, this.dialogFrame.maxScroll());
         }

         this.dialogFrame.draw(g, 0, this.topY());
         this.drawFooterButton(g);
      }

      return this.statsOpen || this.notesOpen;
   }

   private void drawFooterButton(GraphicsContext g) {
      int x = 176 - this.buttonIcon.frameWidth;
      int y = 220 - this.buttonIcon.frameHeight;
      g.drawImage(this.buttonIcon, x + 2, y + 2, 0);
   }

   /**
    * Six 7-px squares at an 8-px pitch from x = 79, with the first level squares filled. The 49-px
    * backing, pipsWidth, is 6 * 8 + 1.
    */
   private void drawPips(GraphicsContext g, int y, int level) {
      int lineHeight = g.fontHeight + 1;
      g.setColor(-872398078);
      g.fillRect(78, y + (lineHeight - 7) / 2 - 1, this.pipsWidth(), 9);
      g.setColor(-860291154);
      int filledOffset = (lineHeight - 7) / 2;

      for (int index = 0; index < level; ++index) {
         g.fillRect(79 + index * 8, y + filledOffset, 7, 7);
      }

      g.setColor(-870346201);
      int emptyOffset = (lineHeight - 7) / 2;

      for (int index = level; index < 6; ++index) {
         g.fillRect(79 + index * 8, y + emptyOffset, 7, 7);
      }
   }

   private boolean hasNoContact() {
      return this.selection.nameIndex == -1;
   }

   /**
    * First name from text group 3 entry 0, then a space, the single letter at initialIndex of
    * group 3 entry 1, and a dot.
    */
   private String buildContactName(int nameIndex, int initialIndex) {
      StringBuffer buffer = new StringBuffer();
      buffer.append(this.langStore.getEntry(3, 0)[nameIndex]);
      buffer.append(' ');
      buffer.append(this.langStore.getEntry(3, 1)[0].charAt(initialIndex));
      buffer.append('.');
      return buffer.toString();
   }

   private int pipsWidth() {
      return 49;
   }

   /**
    * Passes the current state so resume and save know which screen was paused.
    */
   private void openPauseMenu() {
      this.enterState(2, new Integer(this.state));
   }

   /**
    * Draws four L-shaped corners of length px around the rectangle grown by 2 px on each side.
    */
   private void drawCorners(GraphicsContext g, int x, int y, int width, int height, int length, int color) {
      g.setColor(color);
      int left = x - 2;
      int right = left + width + 4;
      int top = y - 2;
      int bottom = top + height + 4;
      g.drawLine(left, top, left, top + length);
      g.drawLine(left, top, left + length, top);
      g.drawLine(right, top, right, top + length);
      g.drawLine(right, top, right - length, top);
      g.drawLine(left, bottom, left, bottom - length);
      g.drawLine(left, bottom, left + length, bottom);
      g.drawLine(right, bottom, right, bottom - length);
      g.drawLine(right, bottom, right - length, bottom);
   }

   /**
    * Walks the bucket for the selected sector and menu row. A step is ready when undone and its
    * parent, if any, is done. Types 3, 7, 8, 9 and 11 start puzzles through events 2, 5, 7, 8 and
    * 10, and type 12 is a contact whose hint shows first when args[3] is set. If bars are already
    * running, the event is dispatched at once. Every ready step is handled, so the last one leaves
    * currentAction.
    */
   private void triggerActions() {
      if (!this.missionStarted) {
         return;
      }

      Enumeration actions = this.sectors[this.selectedSector].buckets[this.selectedOption].elements();

      while (actions.hasMoreElements()) {
         Action action = (Action) actions.nextElement();
         if (!action.done && (action.parent == null || action.parent != null && action.parent.done)) {
            switch (action.type) {
            case 3:
               this.currentAction = action;
               if (this.barsMode != 0) {
                  this.handleEvent(2, new Integer(2));
                  continue;
               }

               this.startBars(new Integer(2));
               continue;
            case 7:
               this.currentAction = action;
               if (this.barsMode != 0) {
                  this.handleEvent(2, new Integer(5));
                  continue;
               }

               this.startBars(new Integer(5));
               continue;
            case 8:
               this.currentAction = action;
               if (this.barsMode != 0) {
                  this.handleEvent(2, new Integer(7));
                  continue;
               }

               this.startBars(new Integer(7));
               continue;
            case 9:
               this.currentAction = action;
               if (this.barsMode != 0) {
                  this.handleEvent(2, new Integer(8));
                  continue;
               }

               this.startBars(new Integer(8));
               continue;
            case 11:
               this.currentAction = action;
               if (this.barsMode != 0) {
                  this.handleEvent(2, new Integer(10));
                  continue;
               }

               this.startBars(new Integer(10));
               continue;
            case 12:
               this.currentAction = action;
               if (Integer.parseInt(action.args[3]) >= 0) {
                  this.showMessage(this.langStore.getEntry(5, Integer.parseInt(action.args[3])), null);
                  continue;
               }

               this.startBars(new Integer(0));
               continue;
            default:
               TextPrinter.printText(new StringBuffer().append("Unhandled quest: ").append(action.type).toString());
               if (action.parent != null) {
                  TextPrinter.printText(new StringBuffer().append("parent: ").append(action.parent.done).toString());
                  continue;
               }

               TextPrinter.printText("no parent");
               continue;
            }
         }
      }
   }

   /**
    * Returns true when the key was used by an overlay. Snapping a sliding panel restamps the
    * clock, and if the panel was the result message sliding away, the result bars start.
    */
   private boolean handlePuzzleInterrupt(int resultEvent) {
      if (this.barsMode != 0) {
         return true;
      }

      if (this.popupTween.running != 0) {
         this.resumeCountdown();
         this.popupTween.snap();
         if (this.puzzleFinished && !this.messageShown) {
            this.startBars(new Integer(resultEvent));
         }
      } else if (this.dialogPanel.state != 0) {
         this.dialogPanel.advance(this.smallFont);
      } else {
         if (!this.messageShown) {
            return false;
         }

         this.hideMessage();
      }

      return true;
   }

   /**
    * Per-tick puzzle driver. The first solve or time-out shows the success or fail message, and
    * bars and panel slides advance. When either ends, the clock is restamped so overlay time is
    * not counted, and a finished puzzle starts its result bars. The clock and cursor blink run
    * only when nothing covers the puzzle and timerRunning is true.
    */
   private void updatePuzzle(boolean solved, int failMessage, int resultEvent, boolean timerRunning, boolean timeUp) {
      this.tickBlink();
      if (!this.puzzleFinished && solved) {
         this.puzzleFinished = true;
         this.showMessage(this.langStore.getEntry(4, this.successMessage), null);
      } else if (!this.puzzleFinished && timeUp) {
         this.puzzleFinished = true;
         this.showMessage(this.langStore.getEntry(2, failMessage), null);
      }

      if (this.barsMode != 0) {
         this.tickBars();
         if (this.barsMode == 0) {
            this.resumeCountdown();
         }
      }

      if (this.barsMode == 0 && this.popupTween.running != 0) {
         this.popupTween.step();
         if (this.popupTween.running == 0) {
            this.resumeCountdown();
            if (this.puzzleFinished && !this.messageShown) {
               this.startBars(new Integer(resultEvent));
            }
         }
      }

      if (this.popupTween.running == 0 && !this.messageShown && !this.puzzleFinished && this.barsMode == 0 && timerRunning) {
         if (++this.cursorBlink > 3) {
            this.cursorBlink = -2;
         }

         this.updateCountdown();
      }
   }

   /**
    * Room for one arrow above and one below the menu, with 2 px of gap each.
    */
   private int arrowsHeight(Sprite arrow) {
      return 2 * arrow.frameHeight + 4;
   }

   private void drawScrollArrows(GraphicsContext g, int x, int y, int width, int height, Sprite arrow, int position, int range) {
      int arrowX = x + (width - arrow.frameWidth) / 2;
      if (position > 0) {
         g.drawImage(arrow, arrowX, y - arrow.frameHeight - 2, 0);
      }

      if (position < range) {
         g.drawImage(arrow, arrowX, y + height + 2, 1);
      }
   }

   /**
    * Knob position is trackY + trackHeight * position / range. A 60-px bar with a pad of 3 has a
    * 54-px track, so position 1 of 2 puts the knob 27 px down.
    */
   private void drawScrollBar(GraphicsContext g, int x, int y, int width, int height, int position, int range) {
      if (range > 0) {
         g.setColor(this.scrollFillColor);
         g.fillRect(x, y, width, height);
         g.setColor(this.scrollBorderColor);
         g.drawRect(x, y, width, height);
         int trackY = y + this.scrollPad;
         int trackHeight = height - this.scrollPad * 2;
         int halfKnob = this.knobSize / 2;
         int centerX = x + width / 2;
         g.setColor(this.scrollBorderColor);
         g.drawLine(centerX, trackY, centerX, trackY + trackHeight);
         g.setColor(this.scrollKnobColor);
         g.fillRect(centerX - halfKnob, trackY + trackHeight * position / range - halfKnob, this.knobSize, this.knobSize);
         g.setColor(this.scrollBorderColor);
         g.drawRect(centerX - halfKnob, trackY + trackHeight * position / range - halfKnob, this.knobSize, this.knobSize);
      }
   }

   /**
    * Fills count codes 0..2 and starts at the last one, which tickGuard counts down.
    */
   private void setupGuard(int count) {
      this.guardIdx = count - 1;
      this.guardTop = this.guardIdx;

      for (int index = 0; index < count; ++index) {
         this.guardCodes[index] = this.randomRange(0, 2);
      }
   }

   private void setupLock() {
      for (int index = 0; index < this.codeLength; ++index) {
         this.codeTargets[index] = this.randomRange(1, 9);

         // Each guess is rerolled until it differs from its target, so no digit starts solved.
         do {
            this.codeGuess[index] = this.randomRange(1, 9);
         } while (this.codeTargets[index] == this.codeGuess[index]);
      }

      // Trailing zeros end the row for the draw code.
      for (int index = this.codeLength; index < this.codeTargets.length; ++index) {
         this.codeTargets[index] = 0;
         this.codeGuess[index] = 0;
      }

      this.codeCursor = 0;
   }

   private void moveCodeCursor(int delta) {
      // Wraps around, so with 5 digits, moving left from 0 gives 4.
      this.codeCursor = (this.codeCursor + delta + this.codeLength) % this.codeLength;
   }

   private void changeCodeDigit(int delta) {
      // Cycles 1..9 and skips 0: 9 + 1 gives 1, and 1 - 1 gives 9.
      this.codeGuess[this.codeCursor] = (this.codeGuess[this.codeCursor] + delta + 10) % 10;
      if (this.codeGuess[this.codeCursor] == 0) {
         if (delta > 0) {
            this.codeGuess[this.codeCursor] = 1;
         } else {
            this.codeGuess[this.codeCursor] = 9;
         }
      }
   }

   private boolean isDigitSolved(int index) {
      return this.codeTargets[index] == this.codeGuess[index];
   }

   private boolean isLockSolved() {
      for (int index = 0; index < this.codeLength; ++index) {
         if (this.codeTargets[index] != this.codeGuess[index]) {
            return false;
         }
      }

      return true;
   }

   private void setupPairs(int count) {
      Vector free = new Vector();

      for (int x = 0; x < this.gridCells.length; ++x) {
         for (int y = 0; y < this.gridCells[x].length; ++y) {
            // cells are packed as (y << 8) | x
            free.addElement(new Integer(y << 8 | x));
            this.gridCells[x][y] = -1;
         }
      }

      // Places count cells as pairs sharing one random symbol 0..25, and two pairs may share a
      // symbol. missionIndex 0 gives 3 pairs, and missionIndex 8 fills 22 of the 24 cells.
      for (; free.size() > 0 && count > 0; count -= 2) {
         int symbol = this.randomRange(0, 25);
         this.placeRandom(free, symbol);
         this.placeRandom(free, symbol);
      }

      this.pickedX = -1;
      this.pickedY = -1;
      this.cursorX = 0;
      this.cursorY = 0;
   }

   private boolean isGridEmpty() {
      for (int x = 0; x < this.gridCells.length; ++x) {
         for (int y = 0; y < this.gridCells[x].length; ++y) {
            if (this.gridCells[x][y] != -1) {
               return false;
            }
         }
      }

      return true;
   }

   private void moveCursor(int dx, int dy) {
      // Wraps both axes, so moving left from column 0 reaches column 5.
      this.cursorX = (this.cursorX + dx + this.gridCells.length) % this.gridCells.length;
      this.cursorY = (this.cursorY + dy + this.gridCells[0].length) % this.gridCells[0].length;
   }

   private boolean isPairMatch() {
      return this.gridCells[this.cursorX][this.cursorY] == this.gridCells[this.pickedX][this.pickedY] && this.gridCells[this.cursorX][this.cursorY] != -1;
   }

   private void clearPair() {
      this.gridCells[this.cursorX][this.cursorY] = -1;
      this.gridCells[this.pickedX][this.pickedY] = -1;
      this.pickedX = -1;
      this.pickedY = -1;
   }

   /**
    * Takes a random free cell out of the list and unpacks it: x from the low byte, y from the
    * rest.
    */
   private void placeRandom(Vector free, int symbol) {
      int pick = this.randomRange(0, free.size() - 1);
      Integer cell = (Integer) free.elementAt(pick);
      free.removeElementAt(pick);
      int x = cell.intValue() & 0xff;
      int y = cell.intValue() >> 8;
      this.gridCells[x][y] = symbol;
   }

   /**
    * Level 1 gives a 16-px slider and 3 lives; level 6 gives 6 px and 6 lives. Pins land at x
    * 0..155 and leave 29 px below them for the slider.
    */
   private void setupPins(int level, int difficulty, int top, int height) {
      this.pinState = -16764160;
      this.pinCount = 2 + 2 * difficulty;
      this.pinCurrent = 0;
      this.pinMax = -1;
      this.sliderWidth = (36 - level * 4) / 2;
      this.lives = level / 2 + 3;
      this.sliderStep = 2;
      this.pinDelay = 0;
      this.pinTimer = 60L;

      for (int index = 0; index < this.pinCount; ++index) {
         this.pinX[index] = this.randomRange(0, 155);
         this.pinY[index] = top + this.randomRange(0, height - 29);
      }

      this.pinFlash = 0;
   }

   // pinState doubles as the background colour and as the flash sequence after a miss
   private void stepPins() {
      // The three listed values run in order as a flash. When the sequence returns to the normal
      // state with pinFlash still set, the pin counts as hit and the next pin becomes current.
      switch (this.pinState) {
      case -1179648:
         this.pinState = -16764160;
         if (this.pinFlash > 0) {
            ++this.pinCurrent;
            this.sliderPos = 0;
         }

         this.pinFlash = 0;
         break;
      case -65536:
         this.pinState = -1;
         break;
      case -1:
         this.pinState = -1179648;
         break;
      default:
         // After a press outside the window, the slider stops moving for pinFlash ticks.
         if (this.pinFlash > 0) {
            --this.pinFlash;
            break;
         }

         this.sliderPos += this.sliderStep;
         if (this.sliderPos < 0) {
            this.sliderPos = -this.sliderPos;
            this.sliderStep = -this.sliderStep;
         } else if (this.sliderPos > this.sliderWidth) {
            this.sliderPos = this.sliderWidth - (this.sliderPos - this.sliderWidth);
            this.sliderStep = -this.sliderStep;
         }

         // A new pin appears every 10 ticks until all are shown. A pin that becomes current as it
         // appears gets a fresh 60-tick timer.
         if (this.pinMax < this.pinCount - 1 && --this.pinDelay <= 0) {
            this.pinDelay = 10;
            ++this.pinMax;
            if (this.pinCurrent == this.pinMax) {
               this.pinTimer = 60L;
            }
         }

         // When the current pin's 60 ticks run out, a life is lost and the flash plays. pinFlash
         // is 0 then, so the pin stays current.
         if (this.pinCurrent >= 0 && this.pinCurrent <= this.pinMax && (this.pinTimer -= 1L) <= 0L) {
            if (this.pinState == -16764160) {
               this.pinState = -65536;
            }

            this.pinTimer = 60L;
            --this.lives;
            this.playSound(0);
         }
         break;
      }
   }

   /**
    * Ignored during the flash or while pinFlash is set. A press with the slider within 5 px of the
    * centre starts the flash that advances the pin; otherwise only the 3-tick text shows.
    */
   private void hitPin() {
      switch (this.pinState) {
      case -1179648:
      case -65536:
      case -1:
         return;
      default:
         if (this.pinCurrent <= this.pinMax && this.pinFlash == 0) {
            if (this.sliderPos <= 5) {
               this.pinState = -65536;
               this.playSound(0);
            }

            this.pinFlash = 3;
         }
         return;
      }
   }

   /**
    * Done once every pin has appeared and the current index is past the last one.
    */
   private boolean isPinsDone() {
      return this.pinMax >= this.pinCount - 1 && this.pinCurrent > this.pinMax;
   }

   private void startCountdown(int seconds) {
      this.displayLimit = seconds;
      this.displaySeconds = seconds;
      this.elapsedMs = 0L;
      this.resumeCountdown();
   }

   /**
    * Adds the time since the last stamp and derives whole seconds left: a 36-s limit with 10500 ms
    * used gives 26.
    */
   private void updateCountdown() {
      this.elapsedMs += System.currentTimeMillis() - this.lastClockMs;
      this.displaySeconds = (int) (this.displayLimit - this.elapsedMs / 1000L);
      this.lastClockMs = System.currentTimeMillis();
      if (this.displaySeconds < 0) {
         this.displaySeconds = 0;
      }
   }

   /**
    * Banks the time since the last stamp. resumeCountdown then restamps without adding, so the
    * time between the two calls is not counted.
    */
   private void pauseCountdown() {
      this.elapsedMs += System.currentTimeMillis() - this.lastClockMs;
   }

   private void resumeCountdown() {
      this.lastClockMs = System.currentTimeMillis();
   }

   /**
    * Resets all progress, deals places to sectors and loads the first mission. Sector buckets are
    * cleared first so no steps from an older game remain.
    */
   private void resetProgress() throws Exception {
      for (int index = 0; index < this.sectors.length; ++index) {
         this.sectors[index].clearBuckets();
      }

      this.selectedSector = 0;
      this.homeSector = 0;
      this.dailyTimeLeft = 0;
      this.gems = 1;
      this.tools = 1;
      this.fuses = 1;
      this.hintCount = 1;
      this.coins = 1;
      this.cash = 0;
      this.skillPoints = 0;
      this.suspicion = 0;
      this.selection.reset();
      this.missionIndex = 0;
      this.missionStarted = false;
      this.missionSerial = 0;
      Vector order = new Vector();

      // Slots 1..7 get a random order of ids 1..7; slot 0 is always 0 and slot 8 always 8.
      for (int index = 1; index < this.missionOrder.length - 1; ++index) {
         order.addElement(new Integer(index));
      }

      for (int index = 1; index < this.missionOrder.length - 1; ++index) {
         int pick = this.randomRange(0, order.size() - 1);
         this.missionOrder[index] = ((Integer) order.elementAt(pick)).intValue();
         order.removeElementAt(pick);
      }

      this.missionOrder[0] = 0;
      this.missionOrder[this.missionOrder.length - 1] = this.missionOrder.length - 1;

      for (int index = 0; index < this.sectors.length; ++index) {
         this.sectors[index].ids.removeAllElements();
      }

      // Each place in data group 10 is copied values[0] times into different active sectors that
      // hold fewer than 5 places.
      int placeCount = this.dataStore.getCount(10);

      for (int place = 0; place < placeCount; ++place) {
         Vector candidates = new Vector();

         for (int sector = 0; sector < this.sectors.length; ++sector) {
            if (this.sectors[sector].ids.size() < 5 && this.sectors[sector].active) {
               candidates.addElement(this.sectors[sector]);
            }
         }

         int copies = Integer.parseInt(this.dataStore.getEntry(10, place)[0]);

         for (int copy = 0; copy < copies; ++copy) {
            int pick = this.randomRange(0, candidates.size() - 1);
            ((Slot) candidates.elementAt(pick)).add(place);
            candidates.removeElementAt(pick);
         }
      }

      this.script.load(this.sectors, new ResourceTable(ResourceFiles.missionsFile), this.missionOrder[this.missionIndex], this.random);
      // 2880 minutes is two days.
      this.timeLimit = 2880L;
      this.timeRemaining = this.timeLimit;
   }

   /**
    * Opens the store without creating it. An exception means there is no stored game.
    */
   private boolean hasSaveGame() {
      try {
         RecordStore.openRecordStore("spynet", false).closeRecordStore();
         return true;
      } catch (Exception e) {
         return false;
      }
   }

   /**
    * Writes fields in a fixed order that loadGame reads back exactly, so a field added here must
    * be added at the same point there.
    */
   private void saveGame(int savedState) {
      try {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(bytes);
         out.writeInt(savedState);
         out.writeInt(this.selectedSector);
         out.writeInt(this.homeSector);
         out.writeLong(this.timeRemaining);
         out.writeLong(this.timeLimit);
         out.writeInt(this.dailyTimeLeft);
         out.writeInt(this.gems);
         out.writeInt(this.tools);
         out.writeInt(this.fuses);
         out.writeInt(this.hintCount);
         out.writeInt(this.coins);
         out.writeInt(this.cash);
         out.writeInt(this.skillPoints);
         out.writeInt(this.suspicion);
         this.selection.save(out);
         out.writeInt(this.missionIndex);
         out.writeBoolean(this.missionStarted);
         out.writeInt(this.missionSerial);

         for (int index = 0; index < this.sectors.length; ++index) {
            this.sectors[index].save(out);
         }

         for (int index = 0; index < this.missionOrder.length; ++index) {
            out.writeInt(this.missionOrder[index]);
         }

         this.script.save(out);
         byte[] data = bytes.toByteArray();

         // Deletes the old store so the new one holds a single record. A failed delete is ignored.
         try {
            RecordStore.deleteRecordStore("spynet");
         } catch (Exception e) {
         }

         RecordStore store = null;

         try {
            store = RecordStore.openRecordStore("spynet", true);
            store.addRecord(data, 0, data.length);
         } finally {
            if (store != null) {
               store.closeRecordStore();
            }
         }
      } catch (Exception e) {
         this.handleEvent(0, e);
      }
   }

   /**
    * Reads only the first record. state is set directly without enterState, and continueGame then
    * re-enters it.
    */
   private void loadGame() {
      // Buckets are cleared before the sector data is read back.
      for (int index = 0; index < this.sectors.length; ++index) {
         this.sectors[index].clearBuckets();
      }

      try {
         RecordStore store = null;

         try {
            store = RecordStore.openRecordStore("spynet", false);
            RecordEnumeration records = store.enumerateRecords(null, null, false);
            ByteArrayInputStream bytes = new ByteArrayInputStream(records.nextRecord());
            DataInputStream in = new DataInputStream(bytes);
            this.state = in.readInt();
            this.selectedSector = in.readInt();
            this.homeSector = in.readInt();
            this.timeRemaining = in.readLong();
            this.timeLimit = in.readLong();
            this.dailyTimeLeft = in.readInt();
            this.gems = in.readInt();
            this.tools = in.readInt();
            this.fuses = in.readInt();
            this.hintCount = in.readInt();
            this.coins = in.readInt();
            this.cash = in.readInt();
            this.skillPoints = in.readInt();
            this.suspicion = in.readInt();
            this.selection.load(in);
            this.missionIndex = in.readInt();
            this.missionStarted = in.readBoolean();
            this.missionSerial = in.readInt();

            for (int index = 0; index < this.sectors.length; ++index) {
               this.sectors[index].load(in);
            }

            for (int index = 0; index < this.missionOrder.length; ++index) {
               this.missionOrder[index] = in.readInt();
            }

            this.script.restore(this.sectors, new ResourceTable(ResourceFiles.missionsFile), this.missionOrder[this.missionIndex], in, this.random);
         } finally {
            if (store != null) {
               store.closeRecordStore();
            }
         }
      } catch (Exception e) {
         this.handleEvent(0, e);
      }
   }

   private void rest() {
      this.suspicion /= 2;
      this.dailyTimeLeft = 1440;
   }

   /**
    * 8 cash buys one point, and the remainder stays as cash.
    */
   private final int exchangeCash() {
      int points = this.cash / 8;
      this.skillPoints += points;
      this.cash %= 8;
      return points;
   }

   private boolean tryBuyGem() {
      if (!this.spendPoints(this.gems)) {
         return false;
      }

      ++this.gems;
      return true;
   }

   private boolean tryBuyTool() {
      if (!this.spendPoints(this.tools)) {
         return false;
      }

      ++this.tools;
      return true;
   }

   private boolean tryBuyFuse() {
      if (!this.spendPoints(this.fuses)) {
         return false;
      }

      ++this.fuses;
      return true;
   }

   private boolean tryBuyHint() {
      if (!this.spendPoints(this.hintCount)) {
         return false;
      }

      ++this.hintCount;
      return true;
   }

   private boolean tryBuyCoin() {
      if (!this.spendPoints(this.coins)) {
         return false;
      }

      ++this.coins;
      return true;
   }

   /**
    * The price shown is level + 1, the same amount spendPoints takes.
    */
   private int nextLevel(int level) {
      return level + 1;
   }

   private boolean canUpgrade(int level) {
      return level < 6;
   }

   /**
    * Adds the script's reward, then, while a mission remains, loads the next one with a fresh
    * two-day clock. Returns false once missionIndex passes the last mission.
    */
   private boolean advanceMission() throws Exception {
      this.skillPoints += this.script.rewardPoints;
      if (++this.missionIndex < this.missionOrder.length) {
         this.missionStarted = false;
         this.missionSerial = 0;
         this.script.load(this.sectors, new ResourceTable(ResourceFiles.missionsFile), this.missionOrder[this.missionIndex], this.random);
         this.timeLimit = 2880L;
         this.timeRemaining = this.timeLimit;
      }

      return this.missionIndex < this.missionOrder.length;
   }

   /**
    * Costs level + 1 points and works only below level 6: level 3 costs 4 points and becomes 4.
    */
   private boolean spendPoints(int level) {
      if (this.skillPoints >= level + 1 && level < 6) {
         this.skillPoints -= level + 1;
         return true;
      }

      return false;
   }

   // timeRemaining is counted in minutes
   private int dayOf() {
      return (int) (this.timeRemaining / 1440L);
   }

   private int minuteOf() {
      return (int) (this.timeRemaining % 60L);
   }

   /**
    * 1505 minutes is 25 hours minus one day of 24, which gives 1.
    */
   private int hourOf() {
      return (int) (this.timeRemaining / 60L - this.dayOf() * 24);
   }

   /**
    * Clamps the clock at 0. dailyTimeLeft only counts down while positive and may end below 0,
    * which allows rest.
    */
   private void spendTime(int minutes) {
      if (this.timeRemaining > 0L) {
         this.timeRemaining -= minutes;
         if (this.timeRemaining < 0L) {
            this.timeRemaining = 0L;
         }

         if (this.dailyTimeLeft > 0) {
            this.dailyTimeLeft -= minutes;
         }
      }
   }

   private boolean canRest() {
      return this.dailyTimeLeft <= 0;
   }

   private void addSuspicion(int amount) {
      this.suspicion += amount;
      if (this.suspicion > 100) {
         this.suspicion = 100;
      }
   }

   /**
    * Steps 0, -1, -2, -3 stagger the four columns so they grow from left to right.
    */
   private void startBars(Object target) {
      this.barsMode = 1;

      for (int index = 0; index < this.barsSteps.length; ++index) {
         this.barsSteps[index] = -index;
      }

      this.barsTarget = target;
   }

   private void resetBars() {
      for (int index = 0; index < this.barsSteps.length; ++index) {
         this.barsSteps[index] = -1;
      }

      this.barsMode = 0;
   }

   private void tickBars() {
      switch (this.barsMode) {
      // Covering takes 12 ticks, the last column going from -3 to 9. At full cover the steps jump
      // to 8..11 and the target event runs, and uncovering ends 11 ticks later when the last
      // column reaches 0.
      case 1:
         for (int index = 0; index < this.barsSteps.length; ++index) {
            this.barsSteps[index]++;
         }

         if (this.barsSteps[this.barsSteps.length - 1] > 8) {
            for (int index = 0; index < this.barsSteps.length; ++index) {
               this.barsSteps[index] = index + 8;
            }

            this.barsMode = 2;
            this.handleEvent(2, this.barsTarget);
         }
         break;
      case 2:
         for (int index = 0; index < this.barsSteps.length; ++index) {
            this.barsSteps[index]--;
         }

         if (this.barsSteps[this.barsSteps.length - 1] <= 0) {
            this.barsMode = 0;
         }
         break;
      default:
         break;
      }
   }

   /**
    * Each column is four 44x55 blocks covering 176x220. A block grows 5 px wide and 6 px high per
    * step, capped at full size.
    */
   private void drawBars(GraphicsContext g) {
      g.setColor(this.barsColor);

      for (int index = 0; index < this.barsSteps.length; ++index) {
         int width = this.barsSteps[index] * 5;
         if (width > 0) {
            if (width > 44) {
               width = 44;
            }

            int height = this.barsSteps[index] * 6;
            if (height > 55) {
               height = 55;
            }

            int x = index * 44 + (44 - width) / 2;
            int y = (55 - height) / 2;
            g.fillRect(x, y, width, height);
            y += 55;
            g.fillRect(x, y, width, height);
            y += 55;
            g.fillRect(x, y, width, height);
            y += 55;
            g.fillRect(x, y, width, height);
         }
      }
   }

   // covers the screen row by row in random order, then runs the target event
   private void startFade(Object target) {
      this.transitionMode = 1;
      this.transitionStep = 0;
      this.transitionTarget = target;
      this.shuffleFadeOrder();
   }

   private void resetFade() {
      this.transitionStep = -1;
      this.transitionMode = 0;
   }

   /**
    * Covers two rows per tick. At step 12 the next +2 would pass 13, so the order is reshuffled,
    * the target event runs and the rows uncover in the new order.
    */
   private void tickFade() {
      switch (this.transitionMode) {
      case 1:
         if (this.transitionStep + 2 > this.transitionOrder.length) {
            this.shuffleFadeOrder();
            this.transitionMode = 2;
            this.handleEvent(2, this.transitionTarget);
            break;
         }

         this.transitionStep += 2;
         break;
      case 2:
         this.transitionStep -= 2;
         if (this.transitionStep < 0) {
            this.transitionMode = 0;
         }
         break;
      default:
         break;
      }
   }

   /**
    * Fills the first transitionStep rows of the order, 16 px each.
    */
   private void drawFade(GraphicsContext g) {
      g.setColor(this.fadeColor);

      for (int index = 0; index < this.transitionStep && index < this.transitionOrder.length; ++index) {
         g.fillRect(0, this.transitionOrder[index] * 16, 176, 16);
      }
   }

   /**
    * Makes a random order of rows 0..12 by drawing from a shrinking list.
    */
   private void shuffleFadeOrder() {
      Vector rows = new Vector();

      for (int index = 0; index < this.transitionOrder.length; ++index) {
         rows.addElement(new Integer(index));
      }

      int index = 0;

      while (!rows.isEmpty()) {
         int pick = this.randomRange(0, rows.size() - 1);
         this.transitionOrder[index] = ((Integer) rows.elementAt(pick)).intValue();
         rows.removeElementAt(pick);
         ++index;
      }
   }

   /**
    * Turning vibration on vibrates once as feedback.
    */
   private final void setVibration(boolean vibrateOn) {
      this.vibrateOn = vibrateOn;
      if (vibrateOn) {
         this.vibrate();
      }
   }

   private final void vibrate() {
      if (this.vibrateOn) {
         try {
            // Vibrates at level 50 for 200 ms. Any exception is ignored.
            DeviceControl.startVibra(50, 200L);
         } catch (Exception e) {
         }
      }
   }

   /**
    * Turning music on plays track 0 as feedback.
    */
   private final void setMusic(boolean musicEnabled) {
      this.musicEnabled = musicEnabled;
      if (musicEnabled) {
         this.playSound(0);
      }
   }

   /**
    * Stops any current player. When track differs from currentTrack, it builds a new player from
    * the /<track>.mid resource and prefetches it, then starts it. Any exception is ignored.
    */
   private final void playSound(int track) {
      if (this.musicEnabled) {
         try {
            if (this.player != null) {
               this.player.stop();
            }

            if (this.currentTrack != track) {
               if (this.player != null) {
                  this.player.stop();
                  this.player.deallocate();
                  this.player.close();
                  this.player = null;
               }

               this.player = Manager.createPlayer(this.getClass()
                     .getResourceAsStream(new StringBuffer().append("/").append(track).append(".mid").toString()),
                     "audio/midi");
               this.player.prefetch();
            }

            this.player.start();
         } catch (Exception e) {
         }
      }
   }
}
