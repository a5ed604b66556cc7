package com.ixritia.nokia_s40M;

import static org.junit.Assert.*;

import com.ixritia.PhoneEmulator;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Stack;
import javax.microedition.rms.RecordStore;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the S40 jobs rest on, on the live MIDlet's board. The MIDlet stays off the game
 * screen (2), so its thread never ticks the board; tick() ticks under the MIDlet's locks.
 */
public class SudokuBoardRulesTest {
    static GameMidlet m;
    static SudokuBoard g;
    static Object updateLock, inputLock;
    static final int PRESS = GameMidlet.pressEvent, UP = 1, LEFT = 2, RIGHT = 5, DOWN = 6, FIRE = 8;
    static final int K_UP = 50, K_LEFT = 52, K_FIRE = 53, K_DOWN = 56, SOFT_L = -6;

    @BeforeClass
    public static void startPhone() throws Exception {
        GameMidlet.splashDelay = 500; // 0 makes run() sleep a negative time and die
        GameMidlet.titleDelay = 500;
        m = (GameMidlet) PhoneEmulator.start("s40.jad", "s40", "com.ixritia.nokia_s40M.Game");
        assertTrue(PhoneEmulator.waitFor(new PhoneEmulator.Condition() {
            public boolean holds() { return m.screen == 16; } }, 10000));
        PhoneEmulator.press(GameMidlet.rightSoftKey); // sound: No
        assertTrue(PhoneEmulator.waitFor(new PhoneEmulator.Condition() {
            public boolean holds() { return m.screen == 0 && m.game != null; } }, 5000));
        g = m.game;
        updateLock = field(GameMidlet.class, "updateLock").get(m);
        inputLock = field(GameMidlet.class, "inputLock").get(m);
    }

    static Field field(Class c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static void clearPopups() throws Exception {
        ((Stack) field(Popup.class, "queue").get(g.ui)).removeAllElements();
        field(Popup.class, "elapsed").setLong(g.ui, -1);
    }

    /** Starts the next queued popup and closes it, as a key or its timeout does. */
    static boolean nextPopup() {
        g.ui.update();
        return g.ui.dismiss();
    }

    /** A solo level with its start popup closed: a piece is spawned. */
    static void fresh(int level) throws Exception {
        clearPopups();
        m.setScreen(0);
        m.hasSaveOption = false;
        g.tutorial = false;
        g.startLevel(level, true, 0);
        assertTrue(nextPopup());
        assertEquals(1, g.movers.length);
    }

    static void multi(int players) throws Exception {
        clearPopups();
        m.setScreen(0);
        m.playerCount = players;
        g.startLevel(0, true, 1);
        g.subState = 0;
    }

    /** n ticks of the game screen under the MIDlet's locks; the MIDlet is parked off it again. */
    static void tick(int n) {
        synchronized (updateLock) {
            synchronized (inputLock) {
                m.screen = 2;
                try {
                    for (int i = 0; i < n; i++) {
                        g.slideOffset = 0;
                        g.tick();
                    }
                } finally {
                    if (m.screen == 2) m.screen = 0;
                }
            }
        }
    }

    /** A phone key on a menu screen; a switch to the game screen is parked. */
    static void key(int code) {
        synchronized (updateLock) {
            m.handleKeyEvent(PRESS, code);
            if (m.screen == 2) m.screen = 0;
        }
    }

    static void act(int action) { g.handleKey(0, action, PRESS); }

    static Layout piece(int col, int digit) {
        Layout p = new Layout();
        p.selected = 0;
        p.state = col;
        p.left = digit;
        g.movers = new Layout[] { p };
        return p;
    }

    static void put(int col, int row, int digit) {
        g.cells[col][row].selected = 1;
        g.cells[col][row].left = digit;
    }

    /** A solved sudoku, row 0 at the bottom. */
    static int s(int col, int row) { return (row * 3 + row / 3 + col) % 9 + 1; }

    static void fallUntilLanded(Layout p) {
        act(DOWN);
        for (int i = 0; i < 200 && g.movers.length > 0 && g.movers[0] == p; i++) tick(1);
        g.handleKey(0, DOWN, GameMidlet.releaseEvent);
        assertTrue("landed", g.movers.length == 0 || g.movers[0] != p);
    }

    /** The pool plus the falling piece's digit (a bomb's is already back): 81 minus the grid. */
    static int[] pool() {
        int[] p = (int[]) g.remainingCounts.clone();
        if (g.movers != null && g.movers.length > 0 && g.movers[0].top != 100 && g.movers[0].left > 0)
            p[g.movers[0].left - 1]++;
        return p;
    }

    static int wellY(int row) { return g.boardBottom - (row + 1) * Layout.cellSize - row / 3; }

    @Test
    public void pieceFallsMovesAndLandsOnTheStackOrBottom() throws Exception {
        fresh(3);
        Layout p = piece(4, 5);
        tick(1);
        assertEquals("first tick steps at once", 1, p.count);
        tick(4);
        assertEquals("then every fifth tick", 1, p.count);
        tick(1);
        assertEquals(2, p.count);
        act(DOWN);
        tick(2);
        assertEquals("fast drop: 3 every tick", 8, p.count);
        g.handleKey(0, DOWN, GameMidlet.releaseEvent);
        tick(5);
        assertEquals(9, p.count);
        p.count = 100; // at row 1: blocked by a stack beside it and by the edge
        put(3, 0, 1); put(3, 1, 2);
        act(LEFT);
        assertEquals(4, p.state);
        act(RIGHT);
        assertEquals(5, p.state);
        p.state = 8;
        act(RIGHT);
        assertEquals(8, p.state);
        p = piece(4, 5);
        fallUntilLanded(p);
        assertEquals(1, g.cells[4][0].selected);
        assertEquals(5, g.cells[4][0].left);
        assertEquals(-1, g.cells[4][1].selected);
        assertTrue(Math.abs(p.count - wellY(0)) < Layout.cellSize);
        assertEquals("a new piece follows", 0, g.movers[0].count);
        for (int r = 0; r < 6; r++) put(2, r, s(2, r)); // the block gaps shift rows 3 and 6 up
        p = piece(2, s(2, 6));
        fallUntilLanded(p);
        assertEquals(s(2, 6), g.cells[2][6].left);
        assertEquals(-1, g.cells[2][7].selected);
        assertTrue(Math.abs(p.count - wellY(6)) < Layout.cellSize);
        piece(2, s(2, 7));
        act(FIRE);
        assertEquals("FIRE drops at once", s(2, 7), g.cells[2][7].left);
        g.ui.enqueue(5);
        g.ui.update();
        piece(6, 7);
        g.handleKey(SOFT_L, -5000, PRESS);
        assertEquals("the soft key first closes a popup", -1, g.cells[6][0].selected);
        g.handleKey(SOFT_L, -5000, PRESS);
        assertEquals(7, g.cells[6][0].left);
    }

    @Test
    public void clashesInRowColumnOrBlockCost50AndFitsScore10() throws Exception {
        int[][] cases = { // drop col, digit, landing row, score change; then col,row,digit set
            { 0, 5, 0, -50, 8, 0, 5 },                  // same height (row)
            { 2, 6, 3, -50, 2, 0, 6, 2, 1, 1, 2, 2, 2 }, // same column only
            { 1, 7, 0, -50, 0, 1, 7 },                  // same block only
            { 5, 7, 0, 10, 0, 1, 7 },                   // fits
        };
        for (int i = 0; i < cases.length; i++) {
            int[] c = cases[i];
            fresh(3);
            for (int k = 4; k < c.length; k += 3) put(c[k], c[k + 1], c[k + 2]);
            g.score = 200;
            int placed = g.placed, errors = g.errors;
            boolean clash = c[3] < 0;
            piece(c[0], c[1]);
            act(FIRE);
            assertEquals("case " + i, 200 + c[3], g.score);
            assertEquals(c[1], g.cells[c[0]][c[2]].left);
            assertEquals("outlined, case " + i, clash, g.canPlace(c[0], c[2], c[1], 2));
            assertEquals("clashes counted in placed", placed + (clash ? 1 : 0), g.placed);
            assertEquals("fits counted in errors", errors + (clash ? 0 : 1), g.errors);
        }
        fresh(3);
        put(8, 0, 5);
        g.score = 20;
        piece(0, 5);
        act(FIRE);
        assertEquals("floor 0", 0, g.score);
        for (int r = 0; r < 9; r++) put(3, r, 5);
        g.score = 200;
        piece(3, 5);
        int[] before = pool();
        act(FIRE);
        assertEquals("above the grid: no charge", 200, g.score);
        assertEquals(1, g.cells[3][9].selected);
        assertEquals(0, g.cells[3][9].left);
        assertArrayEquals("its digit back in the pool", before, pool());
    }

    @Test
    public void completedBlockLineAndColumnScore100OnceAndFlash() throws Exception {
        fresh(3);
        int streak = g.streak;
        for (int c = 0; c < 3; c++)
            for (int r = 0; r < 3; r++)
                if (c != 2 || r != 2) put(c, r, s(c, r));
        piece(2, s(2, 2));
        act(FIRE);
        assertEquals(110, g.score);
        assertTrue(g.blockDone[0]);
        assertFalse(g.colDone[2] || g.rowDone[2] || g.colDone[0] || g.rowDone[0]);
        for (int c = 0; c < 3; c++)
            for (int r = 0; r < 3; r++) assertEquals("flash", 100, g.cells[c][r].selected);
        assertTrue(nextPopup());
        assertEquals(1, g.cells[2][2].selected);
        g.checkComplete();
        assertEquals("scored once", 110, g.score);
        for (int c = 3; c < 8; c++) put(c, 0, s(c, 0));
        piece(8, s(8, 0));
        act(FIRE);
        assertEquals("nine cells at height 0", 220, g.score);
        assertTrue(g.colDone[0]);
        assertEquals(streak + 1, g.streak);
        for (int c = 0; c < 9; c++) assertEquals(100, g.cells[c][0].selected);
        nextPopup();
        for (int r = 3; r < 8; r++) put(0, r, s(0, r));
        piece(0, s(0, 8));
        act(FIRE);
        assertEquals("lowest nine cells of column 0", 330, g.score);
        assertTrue(g.rowDone[0]);
        assertEquals(streak + 1, g.streak);
        for (int r = 0; r < 9; r++) assertEquals(100, g.cells[0][r].selected);
        nextPopup();
        for (int c = 3; c < 6; c++)
            for (int r = 3; r < 6; r++) put(c, r, s(c, r));
        put(5, 5, s(3, 3));
        g.checkComplete();
        assertFalse("a repeated digit does not complete", g.blockDone[4]);
        assertEquals(330, g.score);
    }

    @Test
    public void wildcardTakesAFittingDigitFromThePool() throws Exception {
        fresh(3);
        for (int c = 1; c < 9; c++) put(c, 0, s(c, 0));
        for (int d = 0; d < 9; d++) g.remainingCounts[d] = 9;
        Layout p = piece(0, 0);
        p.top = 101;
        g.assignDigit();
        assertEquals("the one digit that fits", s(0, 0), p.left);
        assertEquals(80, g.remainingTotal());
        act(RIGHT);
        assertEquals(1, p.state);
        assertTrue(p.left > 0);
        assertFalse("fits the column's lowest free cell", g.canPlace(1, 1, p.left, 1));
        assertEquals("old digit given back", 80, g.remainingTotal());
        assertEquals(8, g.remainingCounts[p.left - 1]);
        act(UP);
        assertEquals("no bomb from a wildcard", 101, p.top);
        int bonuses = g.bonuses, score = g.score, d = p.left;
        act(FIRE);
        assertEquals(d, g.cells[1][1].left);
        assertEquals(bonuses + 1, g.bonuses);
        assertEquals(score + 10, g.score);
    }

    @Test
    public void bombTogglesForAStreakPointAndRemovesTheTopCell() throws Exception {
        fresh(3);
        g.streak = 1;
        Layout p = piece(4, 6);
        int six = g.remainingCounts[5];
        act(UP);
        assertEquals(100, p.top);
        assertEquals(0, g.streak);
        assertEquals(six + 1, g.remainingCounts[5]);
        act(UP);
        assertEquals(0, p.top);
        assertEquals(1, g.streak);
        assertEquals(six, g.remainingCounts[5]);
        act(UP);
        put(4, 0, 2);
        put(4, 1, 3);
        int[] before = pool();
        int moves = g.moves, score = g.score;
        act(FIRE);
        assertEquals(-1, g.cells[4][1].selected);
        assertEquals("explosion", 103, g.cells[4][1].top);
        assertEquals(2, g.cells[4][0].left);
        before[2]++;
        assertArrayEquals("its digit back in the pool", before, pool());
        assertEquals(moves + 1, g.moves);
        assertEquals(score, g.score);
        assertTrue("explosion popup", nextPopup());
        p = piece(5, 6);
        act(UP);
        assertEquals("no streak, no bomb", 0, p.top);
        p.top = 100;
        act(FIRE);
        assertEquals("empty column", -1, g.cells[5][0].selected);
        for (int r = 0; r < 10; r++) put(6, r, r < 9 ? 4 : 0);
        piece(6, 1).top = 100;
        before = pool();
        act(FIRE);
        assertEquals(-1, g.cells[6][9].selected);
        assertArrayEquals("a filler above the grid gives nothing back", before, pool());
        nextPopup();
        for (int r = 0; r < 9; r++) put(7, r, 9);
        piece(7, 1).top = 100;
        before = pool();
        act(FIRE);
        assertEquals(-1, g.cells[7][8].selected);
        assertEquals("FAULT landPiece: a bombed row-8 digit is lost (i<cols-1)", before[8] + 1, pool()[8]);
    }

    @Test
    public void targetScoreEndsTheLevelWithNextLevelAndUnlocksTheNext() throws Exception {
        fresh(0);
        g.score = 295;
        piece(0, 1);
        act(FIRE);
        assertTrue(g.gameOver);
        assertTrue("reached: Next level offered", g.failed);
        assertEquals("no new piece", 0, g.movers.length);
        assertTrue(nextPopup());
        assertEquals("pause menu", 6, m.screen);
        assertTrue(m.hasSaveOption);
        g.resumeState(); // Resume: play on without the target
        assertTrue(g.hintUsed);
        assertFalse(g.gameOver);
        g.score = 400;
        piece(1, 2);
        act(FIRE);
        assertFalse(g.gameOver);
        m.openPauseMenu();
        key(K_UP);
        key(K_FIRE); // Next level
        assertEquals("results", 7, m.screen);
        int total = 410 + g.streak * 20;
        assertEquals(total, g.score);
        assertEquals(total, g.bestScores[0]);
        key(SOFT_L);
        assertEquals(1, g.level);
        assertEquals(0, g.score);
        RecordStore rs = RecordStore.openRecordStore("sdtdx LH", false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(
                rs.enumerateRecords(null, null, false).nextRecord()));
        rs.closeRecordStore();
        assertEquals(total, in.readInt());
        assertTrue(in.readBoolean());
        in.readInt();
        assertTrue("level 2 unlocked", in.readBoolean());
    }

    @Test
    public void fullBoardEndsTheLevel() throws Exception {
        fresh(0);
        for (int c = 0; c < 9; c++)
            for (int r = 0; r < 9; r++)
                if (c != 8 || r != 8) put(c, r, 1);
        piece(8, 1);
        act(FIRE);
        assertTrue("grid full, target missed", g.finished);
        tick(1);
        assertEquals(7, m.screen);
        key(SOFT_L);
        assertEquals(0, m.screen);
        assertFalse("no Continue for a finished level", m.hasContinue);
        fresh(0);
        for (int c = 0; c < 9; c++)
            for (int r = 0; r < g.rows; r++) put(c, r, 0);
        g.spawnPiece();
        assertTrue("stack at the top", g.finished);
        assertNull(g.movers);
        assertFalse(g.loadGame(true));
        fresh(16);
        for (int c = 0; c < 9; c++)
            for (int r = 0; r < 9; r++)
                if (c != 8 || r != 8) put(c, r, s(c, r));
        for (int i = 0; i < 8; i++) g.blockDone[i] = g.colDone[i] = g.rowDone[i] = true;
        piece(8, s(8, 8));
        act(FIRE);
        assertEquals(310, g.score);
        assertTrue("FAULT checkComplete: a flashing top row (selected 100) is not 'filled'", g.finished);
    }

    @Test
    public void saveAndLoadRoundTrip() throws Exception {
        fresh(2);
        put(0, 0, 4); put(0, 1, 7); put(5, 0, 9); put(5, 1, 2); put(5, 9, 0);
        g.cells[5][1].selected = 100;
        g.score = 123; g.totalScore = 456; g.streak = 3; g.moves = 7; g.errors = 4;
        g.bonuses = 2; g.placed = 5; g.hintUsed = true;
        g.blockDone[1] = g.rowDone[2] = g.colDone[3] = true;
        for (int d = 0; d < 9; d++) g.remainingCounts[d] = d;
        piece(6, 8).count = 40;
        g.saveGame();
        RecordStore rs = RecordStore.openRecordStore("sdtdx g0", false);
        assertEquals(1, rs.getNumRecords());
        rs.closeRecordStore();
        g.startLevel(0, true, 0);
        clearPopups();
        m.setScreen(0);
        assertTrue(m.hasContinue);
        key(K_UP);
        key(K_FIRE); // Continue
        assertArrayEquals(new int[] { 2, 123, 456, 3, 7, 4, 2, 5 }, new int[] { g.level, g.score,
                g.totalScore, g.streak, g.moves, g.errors, g.bonuses, g.placed });
        assertTrue(g.hintUsed && !g.failed);
        assertTrue(g.blockDone[1] && g.rowDone[2] && g.colDone[3]);
        assertFalse(g.blockDone[2] || g.rowDone[3] || g.colDone[1]);
        assertArrayEquals(new int[] { 0, 1, 2, 3, 4, 5, 6, 7, 8 }, g.remainingCounts);
        assertEquals(7, g.cells[0][1].left);
        assertEquals(100, g.cells[5][1].selected);
        assertEquals(1, g.cells[5][9].selected);
        assertEquals(-1, g.cells[1][0].selected);
        assertArrayEquals(new int[] { 6, 40, 8 }, new int[] { g.movers[0].state, g.movers[0].count, g.movers[0].left });
        for (int i = 0; i < 17; i++) { g.bestScores[i] = 100 + i; g.bestCleared[i] = i % 3 == 0; }
        g.saveScores();
        g.bestScores = new int[17];
        g.bestCleared = new boolean[17];
        g.loadScores();
        for (int i = 0; i < 17; i++) {
            assertEquals(100 + i, g.bestScores[i]);
            assertEquals(i % 3 == 0, g.bestCleared[i]);
        }
        m.setScreen(0);
        key(K_FIRE); // New game
        assertEquals(1, m.screen);
        assertEquals("highest unlocked", 15, m.levelChoice);
        key(K_LEFT);
        assertEquals("14 is locked", 15, m.levelChoice);
        fresh(2);
        piece(3, 5);
        act(UP);
        g.saveGame();
        g.startLevel(2, false, 0);
        assertEquals("FAULT saveGame/loadGame: the piece's kind (top) is not saved", 100, g.movers[0].top);
    }

    @Test
    public void handSlotsStayPackedAndSum() {
        PlayerScore h = new PlayerScore("ABC");
        for (int v = 1; v <= 7; v++) {
            assertEquals(Math.min(v - 1, 6), h.firstFreeSlot());
            h.addValue(v == 3 ? 10 : v);
        }
        assertArrayEquals("a seventh is dropped", new int[] { 1, 2, 10, 4, 5, 6 }, h.slots);
        assertEquals(28, h.sumValues());
        assertEquals(10, h.removeAt(2));
        assertEquals(6, h.removeAt(4));
        assertEquals(1, h.removeAt(0));
        assertArrayEquals(new int[] { 2, 4, 5, -1, -1, -1 }, h.slots);
        assertEquals(3, h.firstFreeSlot());
        assertEquals(11, h.sumValues());
        h.addValue(9);
        assertArrayEquals(new int[] { 2, 4, 5, 9, -1, -1 }, h.slots);
    }

    @Test
    public void handsDrawEachDigitOfThePoolOnceWithNineTens() throws Exception {
        multi(3);
        int[] seen = new int[11];
        for (int i = 0; i < 3; i++) {
            assertEquals(6, g.levels[i].firstFreeSlot());
            for (int j = 0; j < 6; j++) seen[g.levels[i].slots[j]]++;
        }
        assertEquals(81 - 18, g.remainingTotal());
        Method next = SudokuBoard.class.getDeclaredMethod("nextDigit");
        next.setAccessible(true);
        for (int d; (d = ((Integer) next.invoke(g)).intValue()) != -1;) seen[d]++;
        assertEquals(9, seen[10]);
        for (int d = 1; d <= 9; d++) assertEquals("digit " + d, 8, seen[d]);
    }

    @Test
    public void turnPickAimDropAndWrongNumberBackToTheHand() throws Exception {
        multi(2);
        PlayerScore h = g.levels[0];
        while (h.firstFreeSlot() > 0) h.removeAt(0);
        h.addValue(5);
        h.addValue(3);
        g.cursor = 0;
        int[][] aim = { { RIGHT, 1 }, { RIGHT, 6 }, { RIGHT, 0 }, { LEFT, 6 }, { LEFT, 1 }, { LEFT, 0 } };
        for (int i = 0; i < aim.length; i++) {
            act(aim[i][0]);
            assertEquals("cursor step " + i, aim[i][1], g.cursor);
        }
        act(FIRE); // pick the 5
        assertEquals(1, g.subState);
        assertEquals(5, g.movers[0].left);
        assertArrayEquals(new int[] { 3, -1, -1, -1, -1, -1 }, h.slots);
        for (int i = 0; i < 9; i++) act(LEFT);
        assertEquals(0, g.movers[0].state);
        act(RIGHT); act(RIGHT);
        assertEquals(2, g.movers[0].state);
        act(FIRE);
        assertEquals(2, g.subState);
        tick(40);
        assertEquals(5, g.cells[2][0].left);
        assertEquals(1, g.cells[2][0].selected);
        assertEquals("next pick", 0, g.subState);
        put(8, 1, 3);
        act(FIRE);
        g.movers[0].state = 2;
        act(FIRE);
        tick(40); // the 3 clashes in its row
        assertTrue(g.pendingFlag);
        assertEquals(0, h.firstFreeSlot());
        assertTrue(nextPopup());
        assertEquals(-1, g.cells[2][1].selected);
        assertEquals("back in the hand", 3, h.slots[0]);
        assertTrue(nextPopup()); // Wrong number, End of turn
        assertEquals("hand refilled", 6, h.firstFreeSlot());
        assertEquals(3, h.slots[0]);
        assertEquals(1, g.levelIndex);
        assertEquals("next player", 14, m.screen);
    }

    @Test
    public void turnOrderSkipsLeftPlayersAndResultsRankByPoints() throws Exception {
        multi(3);
        PlayerScore a = g.levels[0], b = g.levels[1], c = g.levels[2];
        int[][] hands = { { 1, 2 }, { 9, 10 }, { 4, 4 } };
        for (int i = 0; i < 3; i++) {
            while (g.levels[i].firstFreeSlot() > 0) g.levels[i].removeAt(0);
            for (int j = 0; j < hands[i].length; j++) g.levels[i].addValue(hands[i][j]);
        }
        g.sortLevels(false);
        assertArrayEquals("largest hand plays first", new PlayerScore[] { b, c, a }, g.levels);
        g.levelIndex = 1;
        m.openPauseMenu();
        key(K_DOWN); key(K_FIRE); // Leave game
        assertEquals(10, m.screen);
        key(SOFT_L);
        assertFalse(g.levelOpen[1]);
        assertEquals(2, g.levelIndex);
        assertEquals(14, m.screen);
        g.cursor = 6;
        act(FIRE); // End turn
        assertEquals(10, m.screen);
        key(SOFT_L);
        assertEquals("wraps", 0, g.levelIndex);
        g.cursor = 6;
        act(FIRE);
        key(SOFT_L);
        assertEquals("skips the one who left", 2, g.levelIndex);
        assertEquals(2, g.countOpenLevels());
        b.score = 1; c.score = 3; a.score = 5;
        m.openPauseMenu();
        key(K_DOWN); key(K_FIRE);
        key(SOFT_L); // one player left: game over
        assertTrue(g.finished);
        assertEquals(7, m.screen);
        assertArrayEquals("ranked by points", new PlayerScore[] { a, c, b }, g.levels);
    }
}
