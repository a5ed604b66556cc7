/*
 * Plays the Series 40 build through MicroEmulator's headless phone: each test presses keys through
 * PhoneEmulator and then checks GameMidlet and SudokuBoard fields and the sdtdx record stores.
 * start boots the shared MIDlet and waits through splash, title and the sound question. Tests run
 * in name order, so a_ must answer that question before any menu test, and j_ must come last
 * because it destroys the MIDlet. menu resets to the main menu between tests, and newGame, name
 * and playDigit hold the key runs that recur.
 */
package com.ixritia.nokia_s40M;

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

/**
 * The jobs of the Series 40 build, played on its MIDlet in the headless phone with the keys a
 * player presses. One MIDlet serves the whole class; each job starts from the main menu.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameJobsTest {
    /**
     * 50 to 56 are the MIDP codes of keypad digits 2, 4, 5, 6 and 8, which the game reads as up,
     * left, fire, right and down; -6 and -7 are pressed as the left and right soft keys.
     */
    static final int UP = 50, LEFT = 52, FIRE = 53, RIGHT = 54, DOWN = 56, LSK = -6, RSK = -7;
    /**
     * Shared by all tests; plain field reads work because the test class is in the MIDlet's
     * package.
     */
    static GameMidlet m;

    @BeforeClass
    public static void start() throws Exception {
        GameMidlet.splashDelay = 0; // loading outlasts the splash time
        GameMidlet.titleDelay = 300;
        // Boots s40.jad on the s40 device profile; the cast fails at once if the MIDlet is some
        // other class.
        m = (GameMidlet) PhoneEmulator.start("s40.jad", "s40", "com.ixritia.nokia_s40M.Game");
        // The waits must pass in order: splash screen 11, introPhase 1 for the title, then screen
        // 16, the sound question.
        assertTrue("splash", waitScreen(11));
        assertTrue("title", PhoneEmulator.waitFor(() -> m.introPhase == 1, 3000));
        assertTrue("sound question", waitScreen(16));
    }

    static boolean waitScreen(final int screen) throws Exception {
        // Polls every 20 ms and returns false after 6 s, leaving the assert to the caller.
        return PhoneEmulator.waitFor(() -> m.screen == screen, 6000);
    }

    static void menu() throws Exception {
        // A test that already ended on the main menu needs no switch.
        if (m.screen != 0) {
            // on the phone's event thread, between two frames, as a key would
            javax.microedition.lcdui.Display.getDisplay(m).callSerially(() -> m.setScreen(0));
            assertTrue(waitScreen(0));
        }
    }

    /** Starts level play from the main menu and dismisses the level pop-up. */
    static void newGame() throws Exception {
        menu();
        // FIRE opens level select from the first main-menu item; LSK starts the chosen level.
        PhoneEmulator.press(FIRE);
        assertEquals("level select", 1, m.screen);
        PhoneEmulator.press(LSK);
        assertEquals(2, m.screen);
        // The level pop-up appears on the board's ui a moment later; the second LSK closes it,
        // after which movers must be set.
        assertTrue("level pop-up", PhoneEmulator.waitFor(() -> m.game.ui.isActive(), 3000));
        PhoneEmulator.press(LSK);
        assertNotNull(m.game.movers);
    }

    static Object field(String name) throws Exception {
        // Private GameMidlet fields, such as the lock objects, are reached by reflection.
        java.lang.reflect.Field f = GameMidlet.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(m);
    }

    static byte[] record(String store) throws Exception {
        // false: the store must already exist or openRecordStore throws.
        RecordStore rs = RecordStore.openRecordStore(store, false);
        try {
            // The enumeration has no comparator and so no set order; callers read stores that hold
            // a single record.
            return rs.enumerateRecords(null, null, false).nextRecord();
        } finally {
            // Closing in finally keeps a failed read from leaving the store open.
            rs.closeRecordStore();
        }
    }

    @Test
    public void a_startAnswersTheSoundQuestion() throws Exception {
        // LSK answers yes, turning sound on.
        PhoneEmulator.press(LSK);
        assertTrue(m.soundOn);
        assertEquals("main menu", 0, m.screen);
        // Record stores are kept in memory, so no saved game exists yet.
        assertFalse("no saved game yet", m.hasContinue);
    }

    @Test
    public void b_soloLevelMovesTurnsAndDropsTheDigit() throws Exception {
        newGame();
        SudokuBoard b = m.game;
        // A type-101 mover cannot become a bomb, so each such mover is dropped until a plain digit
        // falls.
        while (b.movers[0].type == 101) {
            PhoneEmulator.press(FIRE); // a wildcard: drop it and take the next digit
        }
        // One column inward: from 0 right to 1, from any other column one to the left, say 4 to 3.
        int column = b.movers[0].column;
        PhoneEmulator.press(column == 0 ? RIGHT : LEFT);
        column += column == 0 ? 1 : -1;
        assertEquals(column, b.movers[0].column);
        int digit = b.movers[0].value;
        // UP makes the mover a bomb (type 100); the second UP turns it back into a digit.
        PhoneEmulator.press(UP);
        assertEquals("bomb", 100, b.movers[0].type);
        PhoneEmulator.press(UP);
        assertEquals("digit again", 0, b.movers[0].type);
        // Holding DOWN sets fastDrop; releasing clears it.
        PhoneEmulator.keyDown(DOWN);
        assertTrue("speeds up", b.fastDrop);
        PhoneEmulator.keyUp(DOWN);
        assertFalse(b.fastDrop);
        // Walks up column from row 0 to the first empty cell (state -1), where the digit must
        // land; an earlier wildcard may have stacked there.
        int row = 0;
        while (b.cells[column][row].state != -1) {
            row++;
        }
        // FIRE drops; the cell must then be landed (state 1) and hold the digit read before the
        // bomb toggling.
        PhoneEmulator.press(FIRE);
        assertEquals("landed on the stack", 1, b.cells[column][row].state);
        assertEquals(digit, b.cells[column][row].value);
        assertNotNull("next digit", b.movers);
    }

    @Test
    public void c_targetReachedGoesOnToTheNextLevel() throws Exception {
        newGame();
        SudokuBoard b = m.game;
        // Level 0's target, so the next landing reaches it.
        b.score = SudokuBoard.targetScores[0];
        PhoneEmulator.press(FIRE);
        // After the end-of-level pop-up the pause menu (6) must open, offering the save option.
        assertTrue("pause menu after the pop-up", PhoneEmulator.waitFor(() -> m.screen == 6, 4000));
        assertTrue(m.hasSaveOption);
        // Resume, and the left key before the next digit has come: there is nothing to drop yet
        synchronized (field("inputLock")) {
            Thread.sleep(300); // the game thread waits there to draw its frame
            PhoneEmulator.press(new int[] { FIRE, LSK });
        }
        // Neither key may leave the game screen.
        assertEquals(2, m.screen);
        // RSK opens the pause menu; UP from its first item and FIRE lead to the results (7).
        PhoneEmulator.press(new int[] { RSK, UP, FIRE });
        assertEquals("results", 7, m.screen);
        // The results score is what the best-score record must hold.
        int best = b.score;
        // LSK moves on to level 1, the second level counting from 0.
        PhoneEmulator.press(LSK);
        assertEquals(2, m.screen);
        assertEquals(1, b.level);
        // sdtdx LH is read as an int score then a boolean per level: level 0's pair, then level
        // 1's score, skipped, and its unlocked flag.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(record("sdtdx LH")));
        assertEquals(best, in.readInt());
        assertTrue(in.readBoolean());
        in.readInt();
        assertTrue("level 2 unlocked", in.readBoolean());
    }

    @Test
    public void d_pauseMenuRestartsSavesAndContinues() throws Exception {
        newGame();
        SudokuBoard b = m.game;
        PhoneEmulator.press(RSK);
        assertEquals("pause menu", 6, m.screen);
        PhoneEmulator.press(FIRE);
        assertEquals("resumed", 2, m.screen);
        // Non-zero so the restart can be seen to clear it.
        b.score = 40;
        // Second pause-menu item: restart, after a confirmation (10) that LSK accepts.
        PhoneEmulator.press(new int[] {RSK, DOWN, FIRE});
        assertEquals("restart confirmation", 10, m.screen);
        PhoneEmulator.press(LSK);
        assertEquals(2, m.screen);
        assertEquals(0, b.score);
        PhoneEmulator.press(LSK);
        // The score the saved game must restore.
        b.score = 70;
        // Third pause-menu item: save, confirmed with LSK, which returns to the main menu with
        // Continue offered.
        PhoneEmulator.press(new int[] {RSK, DOWN, DOWN, FIRE});
        assertEquals("save confirmation", 10, m.screen);
        PhoneEmulator.press(LSK);
        assertEquals(0, m.screen);
        assertTrue(m.hasContinue);
        // Cleared so that a 70 after Continue can only come from sdtdx g0.
        b.score = 0;
        // UP from the first main-menu item reaches Continue.
        PhoneEmulator.press(new int[] {UP, FIRE});
        assertEquals(2, m.screen);
        assertEquals("continued from sdtdx g0", 70, b.score);
    }

    @Test
    public void e_practiceHasNoTargetAndQuitsToMenu() throws Exception {
        menu();
        // Third main-menu item: practice, with tutorial set and a mover present at once.
        PhoneEmulator.press(new int[] {DOWN, DOWN, FIRE});
        assertEquals(2, m.screen);
        assertTrue(m.game.tutorial);
        assertNotNull("no level pop-up", m.game.movers);
        // A score past every target; the drop must still leave gameOver false.
        m.game.score = 100000;
        PhoneEmulator.press(FIRE);
        assertFalse("no target", m.game.gameOver);
        // Quits through the pause menu; LSK confirms and the main menu must follow.
        PhoneEmulator.press(new int[] {RSK, DOWN, DOWN, FIRE});
        assertEquals("Quit to menu", Texts.PAUSE_MENU_ITEMS[3]);
        PhoneEmulator.press(LSK);
        assertEquals(0, m.screen);
    }

    static void name(String letters) throws Exception {
        // For each of three letters, RIGHT steps nameCursor until nameLetters shows it and FIRE
        // takes it; LSK ends the entry. A letter not in nameLetters would keep the loop pressing.
        for (int i = 0; i < 3; i++) {
            while (!m.nameLetters[m.nameCursor].equals(letters.substring(i, i + 1))) {
                PhoneEmulator.press(RIGHT);
            }
            PhoneEmulator.press(FIRE);
        }
        PhoneEmulator.press(LSK);
    }

    /** Picks the hand slot the cursor is on, moves the digit over a column and lets it fall. */
    static void playDigit(int column) throws Exception {
        SudokuBoard b = m.game;
        // FIRE picks the slot; subState 1 is aiming, and the wait after the drop ends once
        // subState leaves 2 or pendingFlag is set, within 4 s.
        PhoneEmulator.press(FIRE);
        assertEquals("aiming", 1, b.subState);
        while (b.movers[0].column != column) {
            PhoneEmulator.press(b.movers[0].column < column ? RIGHT : LEFT);
        }
        PhoneEmulator.press(FIRE);
        assertTrue(PhoneEmulator.waitFor(() -> b.subState != 2 || b.pendingFlag, 4000));
    }

    @Test
    public void f_multiplayerTurnsLeavingStoppingAndRanking() throws Exception {
        menu();
        // The second main-menu item must open the player count (13).
        PhoneEmulator.press(new int[] {DOWN, FIRE});
        assertEquals("player count", 13, m.screen);
        // The key run must end on 3 players and name entry (15).
        PhoneEmulator.press(new int[] {RIGHT, RIGHT, RIGHT, LEFT, LEFT, FIRE});
        assertEquals(3, m.playerCount);
        assertEquals("name entry", 15, m.screen);
        SudokuBoard b = m.game;
        name("ACE");
        name("BOB");
        name("CAT");
        assertEquals("next player", 14, m.screen);
        // A full hand: firstFreeSlot is 6 when all six slots hold a value.
        assertEquals(6, b.players[0].firstFreeSlot());
        // LSK starts the first player's turn.
        PhoneEmulator.press(LSK);
        PlayerScore first = b.players[b.currentPlayer];
        // A 10 in slot 0 is swapped for 1, any other value kept, so the played digit is known.
        int digit = first.slots[0];
        digit = digit == 10 ? 1 : digit;
        first.slots[0] = digit;
        b.cursor = 0;
        // Lands in row 0 of column 4, leaving five in the hand.
        playDigit(4);
        assertEquals(digit, b.cells[4][0].value);
        assertEquals(5, first.firstFreeSlot());
        // The same digit under the cursor, so the next drop on column 4 repeats it in that column:
        // a wrong number.
        first.slots[b.cursor] = digit;
        playDigit(4);
        assertTrue("wrong number, end of turn", PhoneEmulator.waitFor(() -> m.screen == 14, 7000));
        // The clashing digit leaves row 1, the hand is full again and player 1 must be up.
        assertEquals(-1, b.cells[4][1].state);
        assertEquals(6, first.firstFreeSlot());
        assertEquals(1, b.currentPlayer);
        PhoneEmulator.press(LSK);
        // Slot 6, past the six hand slots, is the end-turn slot; FIRE there asks first (10).
        while (b.cursor != 6) {
            PhoneEmulator.press(LEFT);
        }
        PhoneEmulator.press(FIRE);
        assertEquals("end turn?", 10, m.screen);
        PhoneEmulator.press(LSK);
        assertEquals(2, b.currentPlayer);
        // LSK starts player 2's turn; the pause menu's second item asks to leave.
        PhoneEmulator.press(LSK);
        PhoneEmulator.press(new int[] {RSK, DOWN, FIRE});
        assertEquals("leave game?", 10, m.screen);
        PhoneEmulator.press(LSK);
        // Player 2 is out and play must wrap to player 0.
        assertFalse(b.playerActive[2]);
        assertEquals(0, b.currentPlayer);
        // Three points make player 1 the leader who must head the results.
        b.players[1].score = 3;
        String leader = b.players[1].name;
        // LSK starts the turn, then the pause menu's third item asks to stop; confirming shows
        // results (7) sorted by points.
        PhoneEmulator.press(new int[] {LSK, RSK, DOWN, DOWN, FIRE});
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
        // Fourth main-menu item: the sound screen (5); LSK flips sound and RSK goes back.
        PhoneEmulator.press(new int[] {DOWN, DOWN, DOWN, FIRE});
        assertEquals("sound screen", 5, m.screen);
        boolean before = m.soundOn;
        PhoneEmulator.press(new int[] {LSK, RSK});
        assertEquals(0, m.screen);
        assertEquals(!before, m.soundOn);
        // The first byte of sdtdx set must be 1 exactly when sound is on.
        assertEquals(m.soundOn, record("sdtdx set")[0] == 1);
    }

    @Test
    public void h_helpAndAboutScroll() throws Exception {
        menu();
        // Fifth main-menu item: help; DOWN scrolls, UP scrolls back to 0, RSK leaves.
        PhoneEmulator.press(new int[] {DOWN, DOWN, DOWN, DOWN, FIRE});
        assertEquals("help", 3, m.screen);
        PhoneEmulator.press(DOWN);
        assertTrue(m.helpScroll > 0);
        PhoneEmulator.press(new int[] {UP, RSK});
        assertEquals(0, m.helpScroll);
        // This run must reach the about screen (4), which scrolls and ends with the version line.
        PhoneEmulator.press(new int[] {DOWN, DOWN, DOWN, DOWN, DOWN, FIRE});
        assertEquals("about", 4, m.screen);
        PhoneEmulator.press(DOWN);
        assertTrue(m.aboutScroll > 0);
        assertEquals("Version : 1.0.0", m.aboutLines[m.aboutLines.length - 1]);
        PhoneEmulator.press(RSK);
        assertEquals(0, m.screen);
    }

    @Test
    public void i_hidingPausesThePlay() throws Exception {
        newGame();
        // Showing another Displayable and then the game again must pause play (screen 8).
        PhoneEmulator.hideAndShow();
        assertEquals("paused", 8, m.screen);
        int y = m.game.movers[0].y;
        // The mover's height must not change for half a second while paused.
        Thread.sleep(500);
        assertEquals(y, m.game.movers[0].y);
        // LSK resumes and the mover must fall again within 3 s.
        PhoneEmulator.press(LSK);
        assertEquals(2, m.screen);
        assertTrue(PhoneEmulator.waitFor(() -> m.game.movers[0].y > y, 3000));
        // shown again after the game thread saw the pause but before it began to wait
        synchronized (field("pauseLock")) {
            PhoneEmulator.hideAndShow();
        }
        // After this resume the mover must keep falling within 3 s.
        PhoneEmulator.press(LSK);
        int y2 = m.game.movers[0].y;
        assertTrue("not frozen", PhoneEmulator.waitFor(() -> m.game.movers[0].y > y2, 3000));
    }

    @Test
    public void j_exitAsksFirst() throws Exception {
        menu();
        // RSK on the main menu asks to exit; RSK again declines.
        PhoneEmulator.press(RSK);
        assertEquals("exit?", 10, m.screen);
        PhoneEmulator.press(RSK);
        assertEquals(0, m.screen);
        // RSK asks again, and a held LSK confirms without any release.
        PhoneEmulator.press(RSK);
        PhoneEmulator.keyDown(LSK);
        // The destroyed MIDlet drops its board, so no test may follow this one.
        assertTrue("destroyed", PhoneEmulator.waitFor(() -> m.game == null, 3000));
    }
}
