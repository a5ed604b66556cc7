/*
 * Checks the S40 board's rules by calling SudokuBoard and GameMidlet methods directly on the live
 * MIDlet's board, without the game thread playing along. startPhone boots the MIDlet once, answers
 * the sound question and fetches the MIDlet's updateLock and inputLock. tick runs board frames
 * under both locks with the screen set to 2 only for the duration, and key feeds menu keys while
 * parking any switch to the game screen, so the MIDlet's own loop leaves the board alone. fresh
 * and multi reset popups and start a level before each test, and piece, put, hand and s build
 * exact positions.
 */
package com.ixritia.nokia_s40M;

import static org.junit.Assert.*;

import com.ixritia.PhoneEmulator;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Stack;
import javax.microedition.rms.RecordStore;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules of the S40 jobs on the live MIDlet's board, kept off the game screen (2). */
public class SudokuBoardRulesTest {
	/**
	 * The MIDlet and its board, shared by every test.
	 */
	static GameMidlet m;
	static SudokuBoard g;
	/**
	 * The MIDlet's own lock objects, read by reflection; tick holds both and key holds updateLock,
	 * so test steps do not interleave with the MIDlet's threads.
	 */
	static Object updateLock, inputLock;
	/**
	 * PRESS is the MIDlet's press event; UP to FIRE are the MIDP game-action values that
	 * SudokuBoard.handleKey takes, not key codes.
	 */
	static final int PRESS = GameMidlet.pressEvent, UP = 1, LEFT = 2, RIGHT = 5, DOWN = 6, FIRE = 8;
	/**
	 * Phone key codes, used only through handleKeyEvent on menu screens.
	 */
	static final int K_UP = 50, K_LEFT = 52, K_FIRE = 53, K_DOWN = 56, SOFT_L = -6;

	@BeforeClass
	public static void startPhone() throws Exception {
		GameMidlet.splashDelay = 500;
		GameMidlet.titleDelay = 500;
		m = (GameMidlet) PhoneEmulator.start("s40.jad", "s40", "com.ixritia.nokia_s40M.Game");
		// Up to 10 s for the sound question (16).
		assertTrue(PhoneEmulator.waitFor(new PhoneEmulator.Condition() {
			public boolean holds() { return m.screen == 16; } }, 10000));
		PhoneEmulator.press(GameMidlet.rightSoftKey); // sound: No
		// The board exists as soon as the main menu shows.
		assertTrue(m.screen == 0 && m.game != null);
		g = m.game;
		updateLock = field(GameMidlet.class, "updateLock").get(m);
		inputLock = field(GameMidlet.class, "inputLock").get(m);
	}

	/**
	 * Packs its arguments into an array, for assertArrayEquals.
	 */
	static int[] a(int... v) { return v; }

	static Field field(Class c, String name) throws Exception {
		Field f = c.getDeclaredField(name); f.setAccessible(true); return f;
	}

	/** No popup; the main menu. */
	static void reset() throws Exception {
		((Stack) field(Popup.class, "queue").get(g.ui)).removeAllElements();
		// After the popup queue is emptied, elapsed is set to -1 as well, so no popup from an
		// earlier test is left pending or running.
		field(Popup.class, "elapsed").setLong(g.ui, -1);
		m.setScreen(0);
	}

	/** Starts the next popup and closes it, as a key or its timeout does. */
	static boolean nextPopup() {
		// update starts the next queued popup; the tests assert dismiss's result as proof that one
		// was there.
		g.ui.update();
		return g.ui.dismiss();
	}

	/** A solo level with its start popup closed: a piece is spawned. */
	static void fresh(int level) throws Exception {
		reset();
		// No save option and no tutorial, so the level's target applies.
		m.hasSaveOption = false;
		g.tutorial = false;
		// The last argument is 0 for a solo level; multi passes 1.
		g.startLevel(level, true, 0);
		// The level's start popup must be there to close; after it exactly one mover falls.
		assertTrue(nextPopup());
		assertEquals(1, g.movers.length);
	}

	static void multi(int players) throws Exception {
		reset();
		m.playerCount = players;
		g.startLevel(0, true, 1);
		// subState 0 is the pick stage, where FIRE takes the hand slot under the cursor.
		g.subState = 0;
	}

	/** n ticks of the game screen under the MIDlet's locks, then off it again. */
	static void tick(int n) {
		// Locks taken in the order updateLock then inputLock; key takes only the first.
		synchronized (updateLock) {
			synchronized (inputLock) {
				m.screen = 2;
				try {
					for (int i = 0; i < n; i++) {
						g.slideOffset = 0;
						// Each tick sees screen 2; slideOffset is zeroed before every tick.
						g.tick();
					}
				} finally {
					// Back to the main menu unless a tick moved elsewhere, such as the results (7)
					// at the end of a level.
					if (m.screen == 2) m.screen = 0;
				}
			}
		}
	}

	/** A phone key on a menu screen; a switch to the game screen is parked. */
	static void key(int code) {
		synchronized (updateLock) {
			// If the key leads into the game screen (2), the screen is set back to 0 so the
			// MIDlet's loop stays off the board; the board state the key set up is kept.
			m.handleKeyEvent(PRESS, code);
			if (m.screen == 2) m.screen = 0;
		}
	}

	/**
	 * Sends a game action straight to the board as a press, skipping the MIDlet's key mapping.
	 */
	static void act(int action) { g.handleKey(0, action, PRESS); }

	static Layout piece(int col, int digit) {
		// State 0 with y left at 0, the top; movers is replaced outright, so any earlier mover is
		// gone.
		Layout p = new Layout();
		p.state = 0; p.column = col; p.value = digit;
		g.movers = new Layout[] { p };
		return p;
	}

	static void put(int col, int row, int digit) {
		// State 1 marks a landed cell.
		g.cells[col][row].state = 1; g.cells[col][row].value = digit;
	}

	/** A solved sudoku, row 0 at the bottom. */
	static int s(int col, int row) { return (row * 3 + row / 3 + col) % 9 + 1; }

	static void fallUntilLanded(Layout p) {
		// DOWN held for fast drop; up to 200 ticks until the mover is replaced or gone, then
		// released so fastDrop does not carry into the next step.
		act(DOWN);
		for (int i = 0; i < 200 && g.movers.length > 0 && g.movers[0] == p; i++) tick(1);
		g.handleKey(0, DOWN, GameMidlet.releaseEvent);
		assertTrue("landed", g.movers.length == 0 || g.movers[0] != p);
	}

	/** The pool and the falling digit (a bomb's is back already). */
	static int[] pool() {
		// The falling digit counts back in unless it is a bomb (type 100) or holds 0:
		// remainingCounts with four 5s and a falling 5 gives five.
		int[] p = (int[]) g.remainingCounts.clone();
		if (g.movers != null && g.movers.length > 0 && g.movers[0].type != 100 && g.movers[0].value > 0)
			p[g.movers[0].value - 1]++;
		return p;
	}

	static void hand(PlayerScore h, int... v) {
		// Six removals at slot 0 empty the hand, as removals shift the rest down, before the given
		// values are added.
		for (int i = 0; i < 6; i++) h.removeAt(0);
		for (int i = 0; i < v.length; i++) h.addValue(v[i]);
	}

	/**
	 * Pixel y of a row's cell: row 6 gives boardBottom - 7 * cellSize - 2, one pixel up for each
	 * full block of three rows below it.
	 */
	static int wellY(int row) { return g.boardBottom - (row + 1) * Layout.cellSize - row / 3; }

	@Test
	public void pieceFallsMovesAndLandsOnTheStackOrBottom() throws Exception {
		fresh(3);
		Layout p = piece(4, 5);
		int[] counts = new int[4];
		tick(1);
		// The first tick gives y 1.
		counts[0] = p.y; // the first tick steps at once, then every fifth
		tick(4);
		counts[1] = p.y;
		tick(1);
		act(DOWN);
		tick(2);
		counts[2] = p.y; // fast drop: 3 every tick
		g.handleKey(0, DOWN, GameMidlet.releaseEvent);
		tick(5);
		counts[3] = p.y;
		// Trace: 1 after the first tick, still 1 after four more, 2 on the sixth, then +3 for each
		// of two fast ticks makes 8, and five slow ticks after release add one step to 9.
		assertArrayEquals(a(1, 1, 8, 9), counts);
		p.y = 100; // at row 1: blocked by a stack beside it and by the edge
		put(3, 0, 1); put(3, 1, 2);
		act(LEFT);
		int west = p.column;
		act(RIGHT);
		int east = p.column;
		p.column = 8;
		act(RIGHT);
		// LEFT is blocked by column 3's stack at row 1 and stays at 4, RIGHT moves to 5, and RIGHT
		// at column 8 stays at the edge.
		assertArrayEquals(a(4, 5, 8), a(west, east, p.column));
		p = piece(4, 5);
		// An empty column: the digit must land in row 0, within one cell of its pixel row, and a
		// new piece must start at y 0.
		fallUntilLanded(p);
		assertArrayEquals(a(1, 5, -1), a(g.cells[4][0].state, g.cells[4][0].value, g.cells[4][1].state));
		assertTrue(Math.abs(p.y - wellY(0)) < Layout.cellSize);
		assertEquals("a new piece follows", 0, g.movers[0].y);
		for (int r = 0; r < 6; r++) put(2, r, s(2, r)); // the block gaps shift rows 3 and 6 up
		p = piece(2, s(2, 6));
		fallUntilLanded(p);
		// It must land in row 6, with row 7 still empty.
		assertArrayEquals(a(s(2, 6), -1), a(g.cells[2][6].value, g.cells[2][7].state));
		assertTrue(Math.abs(p.y - wellY(6)) < Layout.cellSize);
	}

	@Test
	public void clashesInRowColumnOrBlockCost50AndFitsScore10() throws Exception {
		int[][] cases = { // drop col, digit, landing row, score change; cells col,row,digit
			{ 0, 5, 0, -50, 8, 0, 5 },                  // same height (row)
			{ 2, 6, 3, -50, 2, 0, 6, 2, 1, 1, 2, 2, 2 }, // same column only
			{ 1, 7, 0, -50, 0, 1, 7 },                  // same block only
			{ 5, 7, 0, 10, 0, 1, 7 },                   // fits
		};
		for (int i = 0; i < cases.length; i++) {
			int[] c = cases[i];
			fresh(3);
			// Cells come from index 4 on, three numbers each.
			for (int k = 4; k < c.length; k += 3) put(c[k], c[k + 1], c[k + 2]);
			// 200 keeps a 50-point charge clear of the floor at 0.
			g.score = 200;
			int placed = g.placed, errors = g.errors;
			boolean clash = c[3] < 0;
			piece(c[0], c[1]);
			act(FIRE);
			// score; landed digit; clashes counted in placed, fits in errors
			int n = clash ? 1 : 0;
			// Case 3: a 7 in column 5, row 0, shares no row, column or block with the 7 at (0,1),
			// so the score goes 200 to 210, placed stays and errors grows by one.
			assertArrayEquals("case " + i, a(200 + c[3], c[1], placed + n, errors + 1 - n),
					a(g.score, g.cells[c[0]][c[2]].value, g.placed, g.errors));
			// canPlace with 2 on the landed cell must answer true exactly in the clash cases.
			assertEquals("outlined, case " + i, clash, g.canPlace(c[0], c[2], c[1], 2));
		}
		fresh(3);
		put(8, 0, 5);
		g.score = 20;
		piece(0, 5);
		act(FIRE);
		// 20 - 50 stops at 0.
		assertEquals("floor 0", 0, g.score);
		// Column 3 full of 5s up to row 8, so the next digit lands in row 9, above the grid.
		for (int r = 0; r < 9; r++) put(3, r, 5);
		g.score = 200;
		piece(3, 5);
		int[] before = pool();
		act(FIRE);
		// Row 9 keeps a landed 0 and the score is left at 200.
		assertArrayEquals("above the grid: no charge, a filler", a(200, 1, 0), a(g.score, g.cells[3][9].state, g.cells[3][9].value));
		// pool counted the falling 5 before the drop, so an equal pool means the 5 went back.
		assertArrayEquals("its digit back in the pool", before, pool());
	}

	@Test
	public void completedBlockLineAndColumnScore100OnceAndFlash() throws Exception {
		fresh(3);
		int reserve = g.reserve;
		// Block 0 filled from the solved grid except cell (2,2).
		for (int c = 0; c < 3; c++)
			for (int r = 0; r < 3; r++)
				if (c != 2 || r != 2) put(c, r, s(c, r));
		piece(2, s(2, 2));
		act(FIRE);
		// 10 for the fitting digit plus 100 for block 0; row 2 and column 2 are not yet full.
		assertEquals(110, g.score);
		assertTrue(g.blockDone[0] && !(g.rowDone[2] || g.colDone[2] || g.rowDone[0] || g.colDone[0]));
		for (int c = 0; c < 3; c++)
			for (int r = 0; r < 3; r++) assertEquals("flash", 100, g.cells[c][r].state);
		assertTrue(nextPopup());
		assertEquals(1, g.cells[2][2].state);
		g.checkComplete();
		// blockDone stops a second checkComplete from scoring the block again.
		assertEquals("scored once", 110, g.score);
		for (int c = 3; c < 8; c++) put(c, 0, s(c, 0));
		piece(8, s(8, 0));
		act(FIRE);
		// Row 0 complete: 110 + 10 + 100 = 220, and the reserve must be one above its starting
		// value.
		assertArrayEquals("nine cells at height 0", a(220, reserve + 1), a(g.score, g.reserve));
		assertTrue(g.rowDone[0]);
		for (int c = 0; c < 9; c++) assertEquals(100, g.cells[c][0].state);
		nextPopup();
		for (int r = 3; r < 8; r++) put(0, r, s(0, r));
		piece(0, s(0, 8));
		act(FIRE);
		// Rows 0 to 2 of column 0 are already set; the 8 on top completes the column: 220 + 10 +
		// 100 = 330.
		assertArrayEquals("lowest nine of column 0", a(330, reserve + 1), a(g.score, g.reserve));
		assertTrue(g.colDone[0]);
		for (int r = 0; r < 9; r++) assertEquals(100, g.cells[0][r].state);
		nextPopup();
		for (int c = 3; c < 6; c++)
			for (int r = 3; r < 6; r++) put(c, r, s(c, r));
		// (5,5) takes the digit of (3,3), so block 4, columns 3 to 5 and rows 3 to 5, holds a
		// repeat.
		put(5, 5, s(3, 3));
		g.checkComplete();
		assertFalse("a repeated digit does not complete", g.blockDone[4]);
		assertEquals(330, g.score);
	}

	@Test
	public void wildcardTakesAFittingDigitFromThePool() throws Exception {
		fresh(3);
		for (int c = 1; c < 9; c++) put(c, 0, s(c, 0));
		// 81 digits in the pool before the wildcard draws.
		for (int d = 0; d < 9; d++) g.remainingCounts[d] = 9;
		Layout p = piece(0, 0);
		p.type = 101;
		g.assignDigit();
		// Row 0 lacks only column 0's digit, s(0,0) = 1, so that is the one the wildcard can take;
		// the pool drops to 80.
		assertArrayEquals("the one digit that fits", a(s(0, 0), 80), a(p.value, g.remainingTotal()));
		act(RIGHT);
		assertEquals(1, p.column);
		// A move redraws the digit for column 1's lowest free cell, row 1; false from canPlace
		// means it fits.
		assertFalse("fits the column's lowest free cell", g.canPlace(1, 1, p.value, 1));
		// The old digit returns as the new one is taken, so the total stays 80 and the new digit's
		// count reads 8.
		assertArrayEquals("old digit given back", a(80, 8), a(g.remainingTotal(), g.remainingCounts[p.value - 1]));
		act(UP);
		assertEquals("no bomb from a wildcard", 101, p.type);
		int bonuses = g.bonuses, score = g.score, d = p.value;
		act(FIRE);
		// The wildcard lands at (1,1) and scores one bonus and 10 points.
		assertArrayEquals(a(d, bonuses + 1, score + 10), a(g.cells[1][1].value, g.bonuses, g.score));
	}

	@Test
	public void bombTogglesForAStreakPointAndRemovesTheTopCell() throws Exception {
		fresh(3);
		g.reserve = 1;
		Layout p = piece(4, 6);
		int six = g.remainingCounts[5];
		act(UP);
		// Bombing spends the one reserve and returns the 6 to the pool; the next UP undoes both,
		// and the third bombs again.
		assertArrayEquals(a(100, 0, six + 1), a(p.type, g.reserve, g.remainingCounts[5]));
		act(UP);
		assertArrayEquals(a(0, 1, six), a(p.type, g.reserve, g.remainingCounts[5]));
		act(UP);
		put(4, 0, 2);
		put(4, 1, 3);
		int[] before = pool();
		int moves = g.moves, score = g.score;
		act(FIRE);
		assertArrayEquals("removed, exploding", a(-1, 103, 2, moves + 1, score),
				a(g.cells[4][1].state, g.cells[4][1].type, g.cells[4][0].value, g.moves, g.score));
		// The removed 3 must be back in the pool.
		before[2]++;
		assertArrayEquals("its digit back in the pool", before, pool());
		assertTrue("explosion popup", nextPopup());
		p = piece(5, 6);
		act(UP);
		// The reserve is spent, so UP cannot bomb.
		assertEquals("no reserve, no bomb", 0, p.type);
		p.type = 100;
		act(FIRE);
		// Forcing type 100 onto an empty column removes nothing.
		assertEquals("empty column", -1, g.cells[5][0].state);
		// Column 6 holds nine 4s and a landed 0 in row 9, above the grid.
		for (int r = 0; r < 10; r++) put(6, r, r < 9 ? 4 : 0);
		piece(6, 1).type = 100;
		before = pool();
		act(FIRE);
		assertEquals(-1, g.cells[6][9].state);
		// Only the row-9 cell is removed, and its 0 returns nothing.
		assertArrayEquals("a filler above the grid: nothing back", before, pool());
		nextPopup();
		// Column 7 holds nine 9s, so the bomb removes row 8.
		for (int r = 0; r < 9; r++) put(7, r, 9);
		piece(7, 1).type = 100;
		before = pool();
		act(FIRE);
		assertEquals(-1, g.cells[7][8].state);
		// Index 8 counts digit 9.
		assertEquals("a bombed row-8 digit goes back to the pool", before[8] + 1, pool()[8]);
	}

	@Test
	public void targetScoreEndsTheLevelWithNextLevelAndUnlocksTheNext() throws Exception {
		fresh(0);
		// 290 plus 10 for the fitting drop makes 300, level 0's target.
		g.score = 290;
		piece(0, 1);
		act(FIRE);
		// The level must end with no new piece, and after the popup the pause menu must offer Next
		// level.
		assertTrue("reached: Next level offered", g.gameOver && g.failed);
		assertEquals("no new piece", 0, g.movers.length);
		assertTrue(nextPopup());
		assertTrue("pause menu with Next level", m.screen == 6 && m.hasSaveOption);
		g.resumeState(); // Resume: play on without the target
		// Resume must set hintUsed and clear gameOver, so 410 points later do not end the level.
		assertTrue(g.hintUsed && !g.gameOver);
		g.score = 400;
		piece(1, 2);
		act(FIRE);
		assertFalse(g.gameOver);
		m.openPauseMenu();
		key(K_UP);
		key(K_FIRE); // Next level
		assertEquals("results", 7, m.screen);
		// The end adds 20 per reserve left to the 410, and that total becomes level 0's best.
		int total = 410 + g.reserve * 20;
		assertArrayEquals(a(total, total), a(g.score, g.bestScores[0]));
		key(SOFT_L);
		// SOFT_L goes to level 1 with the score back at 0.
		assertArrayEquals(a(1, 0), a(g.level, g.score));
		g.bestScores = new int[17];
		g.bestCleared = new boolean[17];
		// Cleared arrays first, so the values can only come from the store.
		g.loadScores(); // from "sdtdx LH"
		assertEquals(total, g.bestScores[0]);
		assertTrue("level 2 unlocked", g.bestCleared[0] && g.bestCleared[1]);
	}

	@Test
	public void fullBoardEndsTheLevel() throws Exception {
		// Runs with 350 and then 0; every cell but (8,8) holds a 1, so the last 1 clashes: 350 -
		// 50 = 300 reaches the target, while 0 stays at 0 and the level is only finished.
		for (int sc = 350; sc >= 0; sc -= 350) { // the last piece clashes: 300 (the target) or 0
			fresh(0);
			for (int c = 0; c < 9; c++)
				for (int r = 0; r < 9; r++)
					if (c != 8 || r != 8) put(c, r, 1);
			g.score = sc;
			piece(8, 1);
			act(FIRE);
			assertTrue("cleared or over", sc > 0 ? g.gameOver && !g.failed && !g.finished : g.finished && !g.gameOver);
		}
		// After the finished pass, one tick must show the results.
		tick(1);
		assertEquals("results", 7, m.screen);
		key(SOFT_L);
		// Back on the main menu, with no Continue for a finished level.
		assertFalse("no Continue for a finished level", m.screen != 0 || m.hasContinue);
		fresh(0);
		for (int c = 0; c < 9; c++)
			for (int r = 0; r < g.rows; r++) put(c, r, 0);
		g.spawnPiece();
		// With no room left, spawnPiece must finish the level and leave movers null.
		assertTrue("stack at the top", g.finished && g.movers == null);
		assertFalse(g.loadGame(true));
	}

	@Test
	public void saveAndLoadRoundTrip() throws Exception {
		fresh(2);
		// Column 5 also gets a landed 0 in row 9, above the grid.
		put(0, 0, 4); put(0, 1, 7); put(5, 0, 9); put(5, 1, 2); put(5, 9, 0);
		// A flashing cell, to check that state 100 survives the save.
		g.cells[5][1].state = 100;
		g.score = 123; g.totalScore = 456; g.reserve = 3; g.moves = 7; g.errors = 4;
		g.bonuses = 2; g.placed = 5; g.hintUsed = true;
		g.blockDone[1] = g.colDone[2] = g.rowDone[3] = true;
		for (int d = 0; d < 9; d++) g.remainingCounts[d] = d;
		piece(6, 8).y = 40;
		// The whole board goes to sdtdx g0, which must then hold one record.
		g.saveGame();
		RecordStore rs = RecordStore.openRecordStore("sdtdx g0", false);
		int records = rs.getNumRecords();
		rs.closeRecordStore();
		assertEquals("one record", 1, records);
		// A fresh level overwrites everything saved, so the checks below can only pass through
		// loading.
		g.startLevel(0, true, 0);
		reset();
		assertTrue(m.hasContinue);
		key(K_UP);
		// UP from the first main-menu item reaches Continue; key parks the game screen, so nothing
		// moves after the load.
		key(K_FIRE); // Continue
		assertArrayEquals(a(2, 123, 456, 3, 7, 4, 2, 5),
				a(g.level, g.score, g.totalScore, g.reserve, g.moves, g.errors, g.bonuses, g.placed));
		assertTrue(g.hintUsed && !g.failed && g.blockDone[1] && g.colDone[2] && g.rowDone[3]);
		assertFalse(g.blockDone[2] || g.colDone[3] || g.rowDone[1]);
		assertArrayEquals(a(0, 1, 2, 3, 4, 5, 6, 7, 8), g.remainingCounts);
		// Flash state, the filler above the grid and an empty cell must come back unchanged.
		assertArrayEquals(a(7, 100, 1, -1), a(g.cells[0][1].value, g.cells[5][1].state, g.cells[5][9].state, g.cells[1][0].state));
		assertArrayEquals(a(6, 40, 8), a(g.movers[0].column, g.movers[0].y, g.movers[0].value));
		for (int i = 0; i < 17; i++) { g.bestScores[i] = 100 + i; g.bestCleared[i] = i % 3 == 0; }
		// Best scores and cleared flags for 17 levels must round-trip through the store.
		g.saveScores();
		g.bestScores = new int[17];
		g.bestCleared = new boolean[17];
		g.loadScores();
		for (int i = 0; i < 17; i++) assertTrue(g.bestScores[i] == 100 + i && g.bestCleared[i] == (i % 3 == 0));
		m.setScreen(0);
		key(K_FIRE); // New game
		int choice = m.levelChoice; // the highest unlocked
		key(K_LEFT); // 14 is locked
		// Levels 0, 3, 6, 9, 12 and 15 are cleared, so the choice starts at 15 and LEFT to 14 is
		// refused.
		assertArrayEquals(a(1, 15, 15), a(m.screen, choice, m.levelChoice));
	}

	@Test
	public void handSlotsStayPackedAndSum() {
		PlayerScore h = new PlayerScore("ABC");
		// Before each add, firstFreeSlot is the count so far, capped at 6.
		for (int v = 1; v <= 7; v++) {
			assertEquals(Math.min(v - 1, 6), h.firstFreeSlot());
			h.addValue(v == 3 ? 10 : v);
		}
		// 10 in slot 2 and six slots only, so the 7 is not taken.
		assertArrayEquals("a seventh is dropped", a(1, 2, 10, 4, 5, 6), h.slots);
		// 1 + 2 + 10 + 4 + 5 + 6 = 28.
		assertEquals(28, h.sumValues());
		// Each removal returns its value and shifts later slots down: taking slot 2 leaves 1, 2,
		// 4, 5, 6, then slot 4 takes the 6 and slot 0 the 1.
		assertArrayEquals(a(10, 6, 1), a(h.removeAt(2), h.removeAt(4), h.removeAt(0)));
		assertArrayEquals(a(2, 4, 5, -1, -1, -1), h.slots);
		// Three values left, summing 2 + 4 + 5 = 11.
		assertArrayEquals(a(3, 11), a(h.firstFreeSlot(), h.sumValues()));
		h.addValue(9);
		// A new value fills the first free slot.
		assertArrayEquals(a(2, 4, 5, 9, -1, -1), h.slots);
	}

	@Test
	public void handsDrawEachDigitOfThePoolOnceWithNineTens() throws Exception {
		// Three hands of six take 18 draws from the 81.
		multi(3);
		int[] seen = new int[11];
		for (int i = 0; i < 3; i++) {
			assertEquals(6, g.players[i].firstFreeSlot());
			for (int j = 0; j < 6; j++) seen[g.players[i].slots[j]]++;
		}
		assertEquals(81 - 18, g.remainingTotal());
		Method next = SudokuBoard.class.getDeclaredMethod("nextDigit");
		next.setAccessible(true);
		// Draws through the private nextDigit until it returns -1.
		for (int d; (d = ((Integer) next.invoke(g)).intValue()) != -1;) seen[d]++;
		assertEquals(9, seen[10]);
		// 81 draws in all: nine 10s and eight of each digit 1 to 9.
		for (int d = 1; d <= 9; d++) assertEquals("digit " + d, 8, seen[d]);
	}

	@Test
	public void turnPickAimDropAndWrongNumberBackToTheHand() throws Exception {
		multi(2);
		PlayerScore h = g.players[0];
		hand(h, 5, 3);
		g.cursor = 0;
		// With two cards the cursor runs 0, 1, then 6, the end-turn slot past the six, wrapping to
		// 0; LEFT goes the same way back.
		int[][] aim = { { RIGHT, 1 }, { RIGHT, 6 }, { RIGHT, 0 }, { LEFT, 6 }, { LEFT, 1 }, { LEFT, 0 } };
		for (int i = 0; i < aim.length; i++) {
			act(aim[i][0]);
			assertEquals("cursor step " + i, aim[i][1], g.cursor);
		}
		act(FIRE); // pick the 5
		// Picking the 5 starts aiming (1) and packs the 3 into slot 0.
		assertArrayEquals(a(1, 5), a(g.subState, g.movers[0].value));
		assertArrayEquals(a(3, -1, -1, -1, -1, -1), h.slots);
		for (int i = 0; i < 9; i++) act(LEFT);
		int west = g.movers[0].column;
		act(RIGHT); act(RIGHT);
		// Nine LEFTs stop at column 0, and two RIGHTs reach column 2.
		assertArrayEquals(a(0, 2), a(west, g.movers[0].column));
		act(FIRE);
		assertEquals("falls", 2, g.subState);
		// 40 ticks are enough to land in row 0, after which the pick stage (0) returns.
		tick(40);
		assertArrayEquals("landed; next pick", a(5, 1, 0), a(g.cells[2][0].value, g.cells[2][0].state, g.subState));
		// A 3 in row 1, so a 3 landing on (2,1) clashes in that row.
		put(8, 1, 3);
		act(FIRE);
		g.movers[0].column = 2;
		act(FIRE);
		tick(40); // the 3 clashes in its row
		// While the clash is pending, the hand is empty.
		assertTrue(g.pendingFlag && h.firstFreeSlot() == 0);
		assertTrue(nextPopup());
		// The first popup takes the 3 off the board and puts it back in slot 0.
		assertArrayEquals("back in the hand", a(-1, 3), a(g.cells[2][1].state, h.slots[0]));
		assertTrue(nextPopup()); // Wrong number, End of turn
		// The second popup ends the turn: the hand is refilled to six with the 3 still first,
		// player 1 is up and the next-player screen (14) shows.
		assertArrayEquals("refilled; next player", a(6, 3, 1, 14), a(h.firstFreeSlot(), h.slots[0], g.currentPlayer, m.screen));
	}

	@Test
	public void turnOrderSkipsLeftPlayersAndResultsRankByPoints() throws Exception {
		multi(3);
		PlayerScore a = g.players[0], b = g.players[1], c = g.players[2];
		hand(a, 1, 2); hand(b, 9, 10); hand(c, 4, 4);
		// Hand sums 19 for b, 8 for c and 3 for a, so b, c, a is the expected order.
		g.sortPlayers(false);
		assertArrayEquals("largest hand plays first", new PlayerScore[] { b, c, a }, g.players);
		g.currentPlayer = 1;
		m.openPauseMenu();
		// Player 1, c, leaves through the pause menu's second item; SOFT_L confirms.
		key(K_DOWN); key(K_FIRE); // Leave game
		assertEquals(10, m.screen);
		key(SOFT_L);
		assertFalse(g.playerActive[1]);
		// The turn passes to player 2 on the next-player screen.
		assertArrayEquals(a(2, 14), a(g.currentPlayer, m.screen));
		g.cursor = 6;
		// FIRE on the end-turn slot asks first; confirming wraps to player 0.
		act(FIRE); // End turn
		assertEquals(10, m.screen);
		key(SOFT_L);
		assertEquals("wraps", 0, g.currentPlayer);
		g.cursor = 6;
		act(FIRE);
		key(SOFT_L);
		// Ending player 0's turn skips player 1, who left, and reaches player 2.
		assertEquals("skips the one who left", 2, g.currentPlayer);
		assertEquals(2, g.activePlayerCount());
		b.score = 1; c.score = 3; a.score = 5;
		m.openPauseMenu();
		key(K_DOWN); key(K_FIRE);
		// Player 2 leaves too; with one player left the game ends on the results.
		key(SOFT_L); // one player left: game over
		assertTrue(g.finished && m.screen == 7);
		// Results rank everyone by points, those who left included: a 5, c 3, b 1.
		assertArrayEquals("ranked by points", new PlayerScore[] { a, c, b }, g.players);
	}
}
