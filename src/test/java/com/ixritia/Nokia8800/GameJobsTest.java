/*
 * Plays the Nokia 8800 build end to end: keys go in through PhoneEmulator, and the asserts read
 * the MIDlet's and its board's fields directly, plus two record stores. start boots the one shared
 * MIDlet and walks it through splash, title and sound question. The tests then run in name order,
 * so a_ must answer that question first and j_, which destroys the MIDlet, must stay last. menu
 * forces the main menu between tests, while newGame, name and playDigit wrap key runs that several
 * tests repeat.
 */
package com.ixritia.Nokia8800;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.ixritia.PhoneEmulator;
import com.ixritia.nokia_s40M.Texts;

/**
 * The jobs of the Nokia 8800 build, played on its MIDlet in the headless phone with the keys a
 * player presses. One MIDlet serves the whole class; each job starts from the main menu.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameJobsTest {
   /**
    * Codes sent to the canvas: 50 to 56 are the MIDP codes of the keypad's 2, 4, 5, 6 and 8, which
    * the game treats as up, left, fire, right and down; -6 and -7 are pressed as the left and
    * right soft keys.
    */
   static final int UP = 50, LEFT = 52, FIRE = 53, RIGHT = 54, DOWN = 56, LSK = -6, RSK = -7;
   /**
    * Set once in start and read by every test; direct reads such as m.screen compile because this
    * class sits in the MIDlet's package.
    */
   static GameMidlet m;

   @BeforeClass
   public static void start() throws Exception {
      GameMidlet.splashDelay = 0; // loading outlasts the splash time
      GameMidlet.titleDelay = 300;
      // Boots n8800.jad from target/ on the n8800 device profile; the cast fails at once if the
      // running MIDlet is not a GameMidlet.
      m = (GameMidlet) PhoneEmulator.start("n8800.jad", "n8800", "com.ixritia.Nokia8800.Game");
      // Each wait must pass in turn: splash screen 11, then splashState 1 for the title, then
      // screen 19 for the sound question that a_ answers.
      assertTrue("splash", waitScreen(11));
      assertTrue("title", PhoneEmulator.waitFor(() -> m.splashState == 1, 3000));
      assertTrue("sound question", waitScreen(19));
      // The device profile must give the canvas a height of 208 pixels.
      assertEquals(208, PhoneEmulator.screenSize()[1]);
   }

   /**
    * Polls every 20 ms through PhoneEmulator.waitFor and gives false after 6 s, so callers wrap it
    * in assertTrue.
    */
   static boolean waitScreen(final int screen) throws Exception {
      return PhoneEmulator.waitFor(() -> m.screen == screen, 6000);
   }

   static void menu() throws Exception {
      // Nothing to do when a test already ended on the main menu.
      if (m.screen != 0) {
         // setScreen is queued with callSerially so it runs on the display's event thread, as a
         // key handler would, not on the test thread.
         javax.microedition.lcdui.Display.getDisplay(m).callSerially(() -> m.setScreen(0));
         assertTrue(waitScreen(0));
      }
   }

   /** Starts level play from the main menu and dismisses the level pop-up. */
   static SudokuGame newGame() throws Exception {
      menu();
      // FIRE on the main menu's first item opens level select; LSK then starts the selected level.
      PhoneEmulator.press(FIRE);
      assertEquals("level select", 1, m.screen);
      PhoneEmulator.press(LSK);
      assertEquals(2, m.screen);
      // The level pop-up shows on the board's overlay a moment later; the second LSK closes it,
      // and a falling piece must then exist.
      assertTrue("level pop-up", PhoneEmulator.waitFor(() -> m.board.overlay.isActive(), 3000));
      PhoneEmulator.press(LSK);
      assertNotNull(m.board.pieces);
      return m.board;
   }

   static Object field(String name) throws Exception {
      // Reads a private GameMidlet field by reflection; the tests use it to reach the lock objects
      // they synchronize on.
      java.lang.reflect.Field f = GameMidlet.class.getDeclaredField(name);
      f.setAccessible(true);
      return f.get(m);
   }

   static byte[] record(String store) throws Exception {
      // false: the store must already exist, or openRecordStore throws.
      RecordStore rs = RecordStore.openRecordStore(store, false);
      try {
         // With no filter or comparator the enumeration order is unspecified, so this is meant for
         // stores that hold a single record.
         return rs.enumerateRecords(null, null, false).nextRecord();
      } finally {
         // Closed in finally so a failed read does not leave the store open for later tests.
         rs.closeRecordStore();
      }
   }

   @Test
   public void a_startAnswersTheSoundQuestion() throws Exception {
      // LSK answers yes, so sound must be on.
      PhoneEmulator.press(LSK);
      assertTrue(m.soundOn);
      assertEquals("main menu", 0, m.screen);
      // Record stores live in memory for this run, so no saved game exists yet.
      assertFalse("no saved game yet", m.hasSavedGame);
   }

   @Test
   public void b_soloLevelMovesTurnsSpeedsAndDropsTheDigit() throws Exception {
      SudokuGame b = newGame();
      Cell piece = b.pieces[0];
      if (piece.type == 101) {
         // a question block cannot turn into a bomb: make it a plain 1
         piece.type = 0;
         piece.value = 1;
      }
      // One column inward: from column 0 the piece goes right to 1, from column 4 left to 3.
      int column = piece.column + (piece.column == 0 ? 1 : -1);
      PhoneEmulator.press(piece.column == 0 ? RIGHT : LEFT);
      assertEquals(column, piece.column);
      // UP turns the digit into a bomb (type 100), after which reserve must read 4; a second UP
      // turns it back into a digit.
      PhoneEmulator.press(UP);
      assertEquals("bomb", 100, piece.type);
      assertEquals(4, b.reserve);
      PhoneEmulator.press(UP);
      assertEquals("digit again", 0, piece.type);
      // Holding DOWN sets fast drop and the frame delay must drop to 20; letting go must restore
      // 54.
      PhoneEmulator.keyDown(DOWN);
      assertTrue("speeds up", b.fastDrop);
      assertEquals(20, m.frameDelay);
      PhoneEmulator.keyUp(DOWN);
      assertEquals(54, m.frameDelay);
      // FIRE drops the piece; a fresh level's column is empty, so it lands in row 0 with state 1
      // and its digit, and a new piece object replaces it.
      PhoneEmulator.press(FIRE);
      assertEquals("landed at the bottom", 1, b.cells[column][0].state);
      assertEquals(piece.value, b.cells[column][0].value);
      assertTrue(b.pieces[0] != piece);
   }

   @Test
   public void c_targetReachedGoesOnToTheNextLevel() throws Exception {
      SudokuGame b = newGame();
      // At level 0's target score the next landing ends the level.
      b.score = SudokuGame.levelTargets[0];
      PhoneEmulator.press(FIRE);
      // The pause menu (6) must open once the end-of-level pop-up is done, with canResume set.
      assertTrue("pause menu after the pop-up", PhoneEmulator.waitFor(() -> m.screen == 6, 4000));
      assertTrue(m.canResume);
      // Resume, and the left key before the next digit has come: there is nothing to drop yet
      synchronized (field("renderLock")) {
         Thread.sleep(300); // the game thread waits there to draw its frame
         PhoneEmulator.press(new int[] { FIRE, LSK });
      }
      // Neither key may leave the game screen.
      assertEquals(2, m.screen);
      // RSK opens the pause menu; UP from its first item and FIRE reach the entry that shows the
      // results (7).
      PhoneEmulator.press(new int[] { RSK, UP, FIRE });
      assertEquals("results", 7, m.screen);
      // The score on the results screen is the one the best-score record must hold.
      int best = b.score;
      // LSK goes on to level 1, the second level counting from 0.
      PhoneEmulator.press(LSK);
      assertEquals(2, m.screen);
      assertEquals(1, b.level);
      // sdtdx LH is read as an int score and a boolean per level: level 0's score and flag, then
      // level 1's score, skipped, and its unlocked flag.
      DataInputStream in = new DataInputStream(new ByteArrayInputStream(record("sdtdx LH")));
      assertEquals(best, in.readInt());
      assertTrue(in.readBoolean());
      in.readInt();
      assertTrue("level 2 unlocked", in.readBoolean());
   }

   @Test
   public void d_pauseMenuRestartsSavesAndContinues() throws Exception {
      SudokuGame b = newGame();
      PhoneEmulator.press(RSK);
      assertEquals("pause menu", 6, m.screen);
      PhoneEmulator.press(FIRE);
      assertEquals("resumed", 2, m.screen);
      // A non-zero score lets the restart below show that it resets.
      b.score = 40;
      // The pause menu's second item asks to restart (10); LSK confirms and the score must be back
      // at 0.
      PhoneEmulator.press(new int[] { RSK, DOWN, FIRE });
      assertEquals("restart confirmation", 10, m.screen);
      PhoneEmulator.press(LSK);
      assertEquals(2, m.screen);
      assertEquals(0, b.score);
      PhoneEmulator.press(LSK);
      // 70 is the score the save must bring back.
      b.score = 70;
      // The pause menu's third item asks to save; confirming returns to the main menu, which must
      // then offer the saved game.
      PhoneEmulator.press(new int[] { RSK, DOWN, DOWN, FIRE });
      assertEquals("save confirmation", 10, m.screen);
      PhoneEmulator.press(LSK);
      assertEquals(0, m.screen);
      assertTrue(m.hasSavedGame);
      // Zeroed so a 70 after continuing can only come from the saved record.
      b.score = 0;
      // UP from the first main-menu item reaches the continue entry.
      PhoneEmulator.press(new int[] { UP, FIRE });
      assertEquals(2, m.screen);
      assertEquals("continued from sdtdx g0", 70, b.score);
   }

   @Test
   public void e_practiceHasNoTargetAndQuitsToMenu() throws Exception {
      menu();
      // The third main-menu item starts practice, which has no level pop-up, so a piece must exist
      // at once.
      PhoneEmulator.press(new int[] { DOWN, DOWN, FIRE });
      assertEquals(2, m.screen);
      assertTrue(m.board.practice);
      assertNotNull("no level pop-up", m.board.pieces);
      // Far above any level target, yet the drop below must not end practice.
      m.board.score = 100000;
      PhoneEmulator.press(FIRE);
      assertFalse("no target", m.board.finished);
      // Quits through the pause menu; LSK confirms and the main menu must follow.
      PhoneEmulator.press(new int[] { RSK, DOWN, DOWN, FIRE });
      assertEquals("Quit to menu", Texts.PAUSE_MENU_ITEMS[3]);
      PhoneEmulator.press(LSK);
      assertEquals(0, m.screen);
   }

   static void name(String letters) throws Exception {
      // Per letter, RIGHT steps the keyboard cursor until its cell shows that letter and FIRE
      // takes it; LSK then ends the entry. A letter absent from letters would keep the loop
      // pressing forever.
      for (int i = 0; i < 3; i++) {
         while (!m.letters[m.keyboardCursor].equals(letters.substring(i, i + 1))) {
            PhoneEmulator.press(RIGHT);
         }
         PhoneEmulator.press(FIRE);
      }
      PhoneEmulator.press(LSK);
   }

   /** Picks the hand slot the cursor is on, moves the digit over a column and lets it fall. */
   static void playDigit(int column) throws Exception {
      final SudokuGame b = m.board;
      // The first FIRE takes the slot and phase must become 1; the second FIRE drops, and the wait
      // ends when phase leaves 2 or a confirmation is pending, within 4 s.
      PhoneEmulator.press(FIRE);
      assertEquals("aiming", 1, b.phase);
      while (b.pieces[0].column != column) {
         PhoneEmulator.press(b.pieces[0].column < column ? RIGHT : LEFT);
      }
      PhoneEmulator.press(FIRE);
      assertTrue(PhoneEmulator.waitFor(() -> b.phase != 2 || b.awaitingConfirm, 4000));
   }

   @Test
   public void f_turnOverTurnsLeavingStoppingAndRanking() throws Exception {
      menu();
      // The second main-menu item leads to screen 12, and FIRE there to the player count (13).
      PhoneEmulator.press(new int[] { DOWN, FIRE });
      assertEquals("turn over or Bluetooth", 12, m.screen);
      PhoneEmulator.press(FIRE);
      assertEquals("player count", 13, m.screen);
      // The key run must settle on 3 players and open name entry (15).
      PhoneEmulator.press(new int[] { RIGHT, RIGHT, RIGHT, LEFT, LEFT, FIRE });
      assertEquals(3, m.playerCount);
      assertEquals("name entry", 15, m.screen);
      SudokuGame b = m.board;
      name("ACE");
      name("BOB");
      name("CAT");
      assertEquals("next player", 14, m.screen);
      // Every hand starts with six digits.
      assertEquals(6, b.players[0].count());
      // LSK starts the first player's turn.
      PhoneEmulator.press(LSK);
      Player first = b.players[b.currentPlayer];
      // A 10 in slot 0 becomes 1 and any other value stays; writing it back fixes which digit is
      // dropped.
      int digit = first.hand[0] == 10 ? 1 : first.hand[0];
      first.hand[0] = digit;
      b.cursorCol = 0;
      // It lands at the bottom of column 4, leaving five in the hand.
      playDigit(4);
      assertEquals(digit, b.cells[4][0].value);
      assertEquals(5, first.count());
      // The same digit goes into the slot under the cursor, so the next drop repeats it in column
      // 4 and the turn ends as a wrong number.
      first.hand[b.cursorCol] = digit;
      playDigit(4);
      assertTrue("wrong number, end of turn", PhoneEmulator.waitFor(() -> m.screen == 14, 7000));
      // The wrong digit is taken off row 1, the hand must be full again and player 1 must be up.
      assertEquals(-1, b.cells[4][1].state);
      assertEquals(6, first.count());
      assertEquals(1, b.currentPlayer);
      PhoneEmulator.press(LSK);
      // Slot 6, one past the six hand slots, is the one whose FIRE asks to end the turn.
      while (b.cursorCol != 6) {
         PhoneEmulator.press(LEFT);
      }
      PhoneEmulator.press(FIRE);
      assertEquals("end turn?", 10, m.screen);
      PhoneEmulator.press(LSK);
      assertEquals(2, b.currentPlayer);
      // LSK starts player 2's turn; the pause menu's second item asks to leave.
      PhoneEmulator.press(new int[] { LSK, RSK, DOWN, FIRE });
      assertEquals("leave game?", 10, m.screen);
      PhoneEmulator.press(LSK);
      // Player 2 is out and the turn must go round to player 0.
      assertFalse(b.playerActive[2]);
      assertEquals(0, b.currentPlayer);
      // Three points make player 1 the leader the results must list first.
      b.players[1].score = 3;
      String leader = b.players[1].name;
      // The pause menu's third item asks to stop; confirming shows the results (7), ordered by
      // points.
      PhoneEmulator.press(new int[] { LSK, RSK, DOWN, DOWN, FIRE });
      assertEquals("stop game?", 10, m.screen);
      PhoneEmulator.press(LSK);
      assertEquals("results", 7, m.screen);
      assertEquals("ranked by points", leader, b.players[0].name);
      PhoneEmulator.press(LSK);
      assertEquals(0, m.screen);
   }

   @Test
   public void g_optionsKeepTheSoundSetting() throws Exception {
      menu();
      // The fourth main-menu item opens the sound screen (5); LSK flips the setting and RSK goes
      // back.
      PhoneEmulator.press(new int[] { DOWN, DOWN, DOWN, FIRE });
      assertEquals("sound screen", 5, m.screen);
      boolean before = m.soundOn;
      PhoneEmulator.press(new int[] { LSK, RSK });
      assertEquals(0, m.screen);
      assertEquals(!before, m.soundOn);
      // The first byte of sdtdx set must be 1 exactly when sound is on.
      assertEquals(m.soundOn, record("sdtdx set")[0] == 1);
   }

   @Test
   public void h_helpAndAboutScroll() throws Exception {
      menu();
      // The fifth main-menu item opens help; one DOWN scrolls, UP scrolls back to 0 and RSK
      // returns to the menu.
      PhoneEmulator.press(new int[] { DOWN, DOWN, DOWN, DOWN, FIRE });
      assertEquals("help", 3, m.screen);
      assertEquals(Texts.HELP_TEXT, m.helpLines);
      PhoneEmulator.press(DOWN);
      assertTrue(m.helpScroll > 0);
      PhoneEmulator.press(new int[] { UP, RSK });
      assertEquals(0, m.helpScroll);
      // From there this run must reach the about screen (4), whose last line ends with the
      // version.
      PhoneEmulator.press(new int[] { DOWN, DOWN, DOWN, DOWN, DOWN, FIRE });
      assertEquals("about", 4, m.screen);
      PhoneEmulator.press(DOWN);
      assertTrue(m.aboutScroll > 0);
      assertTrue(m.aboutLines[m.aboutLines.length - 1].endsWith("1.0.0"));
      PhoneEmulator.press(RSK);
      assertEquals(0, m.screen);
   }

   @Test
   public void i_hidingPausesThePlay() throws Exception {
      final SudokuGame b = newGame();
      // Swapping another Displayable in and back out must pause play (screen 8).
      PhoneEmulator.hideAndShow();
      assertEquals("paused", 8, m.screen);
      final int y = b.pieces[0].y;
      // Half a second with no change in the piece's height shows the game thread has stopped.
      Thread.sleep(500);
      assertEquals(y, b.pieces[0].y);
      // LSK resumes and the piece must fall again within 3 s.
      PhoneEmulator.press(LSK);
      assertEquals(2, m.screen);
      assertTrue(PhoneEmulator.waitFor(() -> b.pieces[0].y > y, 3000));
      // shown again after the game thread saw the pause but before it began to wait
      synchronized (field("pauseMonitor")) {
         PhoneEmulator.hideAndShow();
      }
      // After this resume the piece must still fall within 3 s.
      PhoneEmulator.press(LSK);
      final int y2 = b.pieces[0].y;
      assertTrue("not frozen", PhoneEmulator.waitFor(() -> b.pieces[0].y > y2, 3000));
   }

   @Test
   public void j_exitAsksFirst() throws Exception {
      menu();
      // RSK on the main menu asks to exit; RSK again declines.
      PhoneEmulator.press(RSK);
      assertEquals("exit?", 10, m.screen);
      PhoneEmulator.press(RSK);
      assertEquals(0, m.screen);
      // RSK asks again, and this time LSK confirms.
      PhoneEmulator.press(RSK);
      // the left key quits while it is down: no release follows
      PhoneEmulator.keyDown(LSK);
      // The destroyed MIDlet drops its board; no test may run after this one.
      assertTrue("destroyed", PhoneEmulator.waitFor(() -> m.board == null, 3000));
   }
}
