/*
 * Runs the game rules, drawing and saving for a 9x9 Sudoku grid that is filled by falling digits,
 * in two modes. startLevel builds the cells grid and the digit pool remainingCounts. After that,
 * tick moves the piece held in movers down, stepFall finds where it meets the stack, landPiece
 * writes it into cells, and checkComplete scores finished blocks, rows and columns and decides
 * when the level ends. Key presses reach handleKey, movePiece, dropPiece and toggleHold, while the
 * Popup in ui queues messages and onCommand carries out numbered follow-up actions. paintGame
 * draws from the same shared fields, and RecordStore records keep the best scores and an
 * unfinished mode 0 game.
 */
package com.ixritia.nokia_s40M;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * The grid is indexed cells[column][row], with row 0 at the bottom. Mode 0 is the falling-digit
 * board with per-level target scores. Mode 1 is the turn-based mode, where each entry of players
 * holds a hand of up to six digits.
 */
public final class SudokuBoard {
	/**
	 * Each Layout is one cell: state -1 when empty, 1 when filled and 100 while flashing after a
	 * completion, with type 103 during an explosion. Rows above index 8 lie outside the 9x9 grid.
	 */
	Layout[][] cells = null;
	/**
	 * Holds the falling piece as a one-element array, or null between pieces. removePiece shrinks
	 * it to length zero once the piece lands.
	 */
	Layout[] movers = null;
	int width=0;
	int height=0;
	Random random;
	/**
	 * Pixels the piece moves per fall step. pause sets it to 0, which also makes drawPiece skip
	 * the piece.
	 */
	int fallSpeed = 1;
	/**
	 * Pixel offset added to the piece's drawn x after a sideways move. tick walks it back to 0 and
	 * does nothing else until it gets there.
	 */
	int slideOffset=0;
	/**
	 * Amount slideOffset shrinks per tick; a move starts it at slideStep and tick lowers it to 1.
	 */
	int slideSpeed=1;
	static int slideStep=5;
	boolean fastDrop=false;
	long flashStart=0;
	/**
	 * Counts ticks between fall steps in mode 0. A step happens when it passes 4, so on every
	 * fifth tick unless fast drop is on.
	 */
	int tickCount=4;
	
	int cols=9;
	int rows=15;
	int boardWidth=0;
	int boardBottom=0;
	/**
	 * Copies of each digit 1 to 9 (index digit-1) still to be dealt. Nine of each make up the 81
	 * grid cells, and digits return here when removed or discarded.
	 */
	int[] remainingCounts={9, 9, 9, 9, 9, 9, 9, 9, 9};

	/**
	 * Charges for turning a piece into a remover. resetLevel starts it at 5, and each finished row
	 * adds one.
	 */
	int reserve=0;
	int moves=0;
	int placed=0;
	int errors=0;
	int bonuses=0;
	int score=0;
	int totalScore=0;
	int level=0;
	boolean gameOver=false;
	boolean tutorial=false;
	boolean failed=false;
	boolean hintUsed=false;
	boolean finished=false;
	
	int blockCount=9;
	
	/**
	 * These flags make checkComplete score each block, row and column only once.
	 */
	boolean[] blockDone={false, false, false, false, false, false, false, false, false};
	boolean[] rowDone={false, false, false, false, false, false, false, false, false};
	boolean[] colDone={false, false, false, false, false, false, false, false, false};
	// 3x3 blocks as {firstCol, firstRow, lastCol, lastRow}
	int[][] blocks={ 
	    		{0, 0 , 2, 2},
	    		{3, 0 , 5, 2},
	    		{6, 0 , 8, 2},
	    		{0, 3 , 2, 5},
	    		{3, 3 , 5, 5},
	    		{6, 3 , 8, 5},
	    		{0, 6 , 2, 8},
	    		{3, 6 , 5, 8},
	    		{6, 6 , 8, 8}
	    }; 
	GameMidlet midlet;
	
	/**
	 * Score targets for the 17 levels, rising by 200 from 300. bestScores and bestCleared hold one
	 * entry per level.
	 */
	static final int[] targetScores = {
		300, 500, 700, 900, 1100, 1300, 1500, 1700, 1900,
		2100, 2300, 2500, 2700, 2900, 3100, 3300, 3500
	};
	int[] bestScores = new int[17];
	boolean[] bestCleared = new boolean[17];
	
	
	/**
	 * 0 is the falling-digit mode and 1 the turn-based mode; most methods branch on it.
	 */
	int mode = 0;
	PlayerScore[] players;
	int currentPlayer=0;
	boolean[] playerActive;
	/**
	 * Mode 1 only: a shuffled value from 0 to 8 per digit. When that digit's pool count drops to
	 * this value, nextDigit deals a 10 instead.
	 */
	int[] targetCounts;
	
	/**
	 * Mode 1 turn phase: 0 picks a slot in the hand, 1 moves the chosen digit between columns, 2
	 * lets it fall.
	 */
	int subState=0;
	
	/**
	 * Hand slot 0 to 5 under the selector, or 6 for the end-turn button.
	 */
	int cursor=0;
	
	Popup ui=null;
	
	/**
	 * Cell of a mode 1 digit waiting on popup 2. pendingRow receives its column and pendingCol its
	 * row, matching the use cells[pendingRow][pendingCol] in onCommand.
	 */
	int pendingRow;
	int pendingCol;
	boolean pendingFlag=false;
	
	/**
	 * Seeds the generator from the clock so each run deals a different sequence. The Popup is
	 * created last because it is given this board.
	 */
	SudokuBoard(int width, int height, GameMidlet midlet) {
		this.midlet = midlet;
		this.width = width;
		this.height = height;
		random = new Random();
		random.setSeed(System.currentTimeMillis());
		
		ui = new Popup(this);
	}

	/**
	 * Clears the animation and piece state shared by both modes, rebuilds cells for the chosen
	 * mode, and ends with resumeState to set fallSpeed. Mode 0 uses 11 rows and mode 1 uses 10; in
	 * both, the grid is rows 0 to 8.
	 */
	final void startLevel(int level, boolean restart, int mode) {
		slideOffset=0;
		slideSpeed=1;
		fastDrop=false;
		this.mode=mode;
		movers = null;
		flashStart=0;
		tickCount=4;
		finished=false;
		int i,j;
		
		if (this.mode==0) {
			cols = 9;
			rows=11;
			boardWidth=cols*Layout.cellSize;
			boardBottom = 128;
			cells = null;
			// Drops the old grid and asks for a collection before the new one is allocated.
			System.gc();
			cells = new Layout[cols][rows];
			for (i=0;i<cols;i++)
				for (j=0;j<rows;j++)
					cells[i][j]=new Layout();
			
			this.level = level;
			// Best scores load before the saved game, and loadGame may then replace level with the
			// saved one.
			loadScores();
			// A fresh level starts when restart is set or no save loads. Otherwise the saved
			// level, score and board continue, and a piece is spawned if the save had none.
			if (restart || !loadGame(false)) {
				resetLevel(this.level, true);
				// Only a fresh start clears totalScore; a resumed game keeps the saved total.
				totalScore=0;
			} else {
				if (movers==null)
					spawnPiece();
				checkComplete();
			}
		} else if (this.mode==1) {
			cols = 9;
			rows=10;
		
			boardWidth=cols*Layout.cellSize;
			boardBottom = 128;
			players = null;
			cells = null;
			System.gc();
			cells = new Layout[cols][rows];
			for (i=0;i<cols;i++)
				for (j=0;j<rows;j++)
					cells[i][j]=new Layout();
			
			// One PlayerScore and one active flag per player; names start empty.
			players = new PlayerScore[midlet.playerCount];
			playerActive = new boolean[midlet.playerCount];
			for (i=0;i<players.length;i++) {
				players[i] = new PlayerScore("");
				players[i].score=0;
				// colorIndex picks the colour that drawPlayerPanel reads from PLAYER_COLORS.
				players[i].colorIndex=i;
				playerActive[i]=true;
			}
			currentPlayer = 0;
			for (i=0;i<cols;i++)
				blockDone[i]=rowDone[i]=colDone[i]=false;
			
			// Each digit gets a different threshold, so exactly one of its nine copies is dealt as
			// a 10 if the pool lasts long enough.
			targetCounts = shuffledDigits();
			for (i=0;i<cols;i++)
				remainingCounts[i]=9;
			// Deals six digits to each hand from the shared pool.
			for (i=0;i<players.length;i++) {
				for (j=0;j<6;j++) {
					int idx = nextDigit();
					players[i].addValue(idx);
				}
			}
		}
		
		resumeState();
	}

	final void pause() {
		// A speed of 0 stops the fall and hides the piece until resumeState sets it again.
		fallSpeed=0;
		
		if (mode==0) {
			ui.dismiss();
		}
	}
	final void resumeState() {
		// With the midlet's save option, mode 0 sets hintUsed, which skips both score-target
		// comparisons in checkComplete, and clears gameOver.
		if (mode==0 && midlet.hasSaveOption) {
			hintUsed=true;
			gameOver=false;
		}
		
		if (mode==0)
			fallSpeed=1;
		else if (mode==1)
			fallSpeed=5;
	}
	final void setFastDrop(boolean on) {
		// Fast drop means 3 pixels per step and a frame delay of 20; releasing the key restores 1
		// and 64.
		if (mode==0) {
			fastDrop = on;
			fallSpeed = on ? 3 : 1;
			midlet.frameDelay = on ? 20 : 64;
			
			if (!on)
				clampSpeed();
		}
	}

	final void release() {
		cells = null;
		movers = null;
		random = null;
		
		Sprites.unloadAll();
	}

	final int[] shuffledDigits() {
		// Returns 0 to 8 mixed by 20 random swaps; callers add 1 to get digits. The modulus uses
		// cols, so this relies on cols being 9.
		int[] digits = { 0, 1, 2, 3, 4, 5, 6, 7, 8 };
		for (int b = 0; b < 20; b++) {
			int j = Math.abs(random.nextInt() % cols);
			int k = Math.abs(random.nextInt() % cols);
			int i = digits[j];
			digits[j] = digits[k];
			digits[k] = i;
		}
		return digits;
	}
	
	private int nextDigit() {
		// Deals the next piece value and takes it from remainingCounts. In mode 0 it returns a
		// digit or the wildcard code 101; in mode 1 it returns a digit, a 10, or -1 when the pool
		// is empty.
		if (mode==0) {
			int result = -1;
			boolean gotNumber = false;
			int[] digits = shuffledDigits();
			int m = Math.abs(random.nextInt() % 1000);
			
			// about 9% of pieces are wildcards (101)
			if (m < 90)
				result = 101;
			
			if (result < 0) {
				// Takes the first digit, in shuffled order, that still has copies and fits the
				// lowest free cell of some column.
				for (int i1 = 0; i1 < cols; i1++) {
					result = digits[i1] + 1;
					if ((remainingCounts[result - 1] > 0) && (canFit(result))) {
						remainingCounts[result - 1]--;
						gotNumber = true;
						break;
					}
				}
				
				// When no digit fits, any digit with copies left is drawn at random;
				// remainingTotal above 0 means the retry loop finds one.
				if (!gotNumber && remainingTotal() > 0)
					while (true) {
						m = Math.abs(random.nextInt() % 9);
						if (remainingCounts[m] == 0) {
							continue;
						}
						result = m + 1;
						remainingCounts[m]--;
						break;
					}
				return result;
			}
			return result;
		}
		
		if (mode==1) {
			int idx=-1;
			boolean gotNumber = false;
			int[] digits = shuffledDigits();
			// Mode 1 ignores fit and takes the first digit in shuffled order that still has
			// copies.
			for (int i1 = 0; i1 < cols; i1++) {
				idx = digits[i1] + 1;
				if (remainingCounts[idx - 1] <= 0)
					continue;
				remainingCounts[idx - 1]--;
				
				// For example, with targetCounts[2] equal to 6, the third 3 dealt (count 9 to 8,
				// 7, then 6) comes out as 10.
				if (remainingCounts[idx - 1]==targetCounts[idx - 1])
					idx=10;
				gotNumber=true;
				break;
			}
			if (gotNumber)
				return idx;
			return -1;
		}
		return -1;
	}

	final int remainingTotal() {
		// Sum of the pool: 81 at level start and 0 once every digit has been dealt.
		int i = 0;
		for (int i1 = 0; i1 < cols; i1++)
			i += remainingCounts[i1];
		return i;
	}

	final void spawnPiece() {
		// Starts a new piece at the top of a random column, unless gameOver is already set.
		if (gameOver)
			return;
		movers = new Layout[1];
		int j = Math.abs(random.nextInt() % 9);
		int i=0;
		// A filled top cell (row rows-1) in the chosen column means there is no room. The level
		// finishes, and saveGame stores it as finished.
		if (cells[j][rows-1].state==1) {
			movers=null;
			finished=true;
			saveGame();
			return;
		}
			 
		movers[i] = new Layout();
		movers[i].state=0;
		movers[i].column = j;
		movers[i].y = 0*Layout.cellSize;
		movers[i].value = nextDigit();
		
		// Codes above 9 mark a special piece. They move to type, and value is 0 until a digit is
		// assigned.
		if (movers[i].value > 9) {
			movers[i].type = movers[i].value;
			movers[i].value = 0;
		} 

		slideOffset=0;
		
		// A wildcard picks its digit at once for its starting column.
		if (movers[i].type == 101)
			assignDigit();

		// The delay grows as the pool empties. A total of 81 gives 64; 40 gives 100-49=51 and so
		// 64+16=80; 0 gives 96. clampSpeed drops it back to 64 once the piece is low enough.
		int k1 = remainingTotal();
		int j1 = 100 - k1 * 100 / 81;
		midlet.frameDelay = 64 + 32 * j1 / 100;
	}

	final void handleKey(int keycode, int keyaction, int keytype) {
		// Soft keys are read before the input check, so the pause menu and drop still respond
		// while a popup blocks other keys.
		if ((keyaction==-5000)&&(keytype==GameMidlet.pressEvent)) {
			if (keycode==GameMidlet.rightSoftKey) {
				midlet.openPauseMenu();
				return;
			}
			if (keycode==GameMidlet.leftSoftKey) {
				dropPiece();
				return;
			}
		}
		
		if (!inputEnabled())
			return;
			
		// the '0' key ends the level
		if (keycode==Canvas.KEY_NUM0)
			finished=true;

		// On press, the arrows map to hold, sideways moves and fast drop. On release, only DOWN is
		// handled, to end fast drop.
		if (keytype==GameMidlet.pressEvent) {
			switch (keyaction) {
				
				case Canvas.UP:
					toggleHold();
				break;
				
				case Canvas.LEFT:
					movePiece(0);
				break;
				
				case Canvas.RIGHT:
					movePiece(1);
				break;
				
				case Canvas.DOWN:
					setFastDrop(true);
				break;
				
				case Canvas.FIRE:
					dropPiece();
				break;
				}

		} else if (keytype == GameMidlet.releaseEvent) {
			switch (keyaction) {
				
				case Canvas.DOWN:
					setFastDrop(false);
				break;
				}
			}
		}

	final void movePiece(int direction) {
		if (mode==0) {
			int j = movers.length;
			// A blocked move returns early and leaves the piece and its wildcard digit unchanged.
			if (movers.length >= 1&&canMove(direction))
				switch (direction) {
					case 0:
						for (int m = 0; m < j; m++)
							movers[m].column--;

						// The piece is already in its new column. The positive offset draws it one
						// cell to the right, where it came from, and tick slides it across.
						slideOffset = Layout.cellSize;
						slideSpeed = slideStep;
						break;
					case 1:
						for (int n = 0; n < j; n++)
							movers[n].column++;

						slideOffset = -Layout.cellSize;
						slideSpeed = slideStep;
						break;
				}
			else
				return;
			
			// A wildcard picks its digit again for the new column's lowest free cell.
			if (movers[0].type == 101)
				assignDigit();
		} else if (mode==1) {
			switch (subState) {
				case 0:
					cursor+=(direction==0?-1:1);
					slideOffset = Layout.cellSize*(direction==0?-1:1);
					slideSpeed = slideStep;
					// wrap around between the first slot and the end-turn slot
					if (cursor<0) {
						cursor = 6;
						slideOffset*=-1;
						return;
					}
					if (cursor>6) {
						cursor=0;
						slideOffset*=-1;
						return;
					}
					// Past the held digits, a left move snaps back to the last held slot and a
					// right move jumps to 6. For example, with four held (slots 0 to 3), right
					// from 3 gives 6, and left from 6 gives 5 and then 3.
					if (cursor>players[currentPlayer].firstFreeSlot()-1) {
						if (direction==0) {
							cursor=players[currentPlayer].firstFreeSlot()-1;
							return;
						}
						if (direction==1) {
							cursor=6;
							return;
						}
					}
					break;
					
				case 1:
					// Moves the chosen digit one column, stopping at the left and right edges.
					switch (direction) {
						case 0:
							if (movers[0].column>0) {
								movers[0].column--;
								slideOffset = Layout.cellSize;
								slideSpeed = slideStep;
								return;
							}
							break;
					
						case 1:
							if (movers[0].column<cols-1) {
								movers[0].column++;
								slideOffset = -Layout.cellSize;
								slideSpeed = slideStep;
							}
							break;
					}
					break;				
			}
		}
	}

	// gives a wildcard piece a digit that fits the lowest free cell of its column
	final void assignDigit() {
		// Only rows 0 to 8 are searched for the lowest empty cell. The candidate list is shuffled,
		// the first candidate with copies left in the pool is taken, and any digit held before
		// goes back.
		if (movers[0].type == 101) {
			for (int k = 0; k < cols; k++)
				if (cells[movers[0].column][k].state == -1) {
					int l = k;
					Vector vector = candidatesFor(movers[0].column, l);
					shuffleVector(vector);
					for (int i1 = 0; i1 < vector.size(); i1++) {
						int[] digits = shuffledDigits();
						for (int k1 = 0; k1 < cols; k1++) {
							int l1 = ((Integer) vector.elementAt(i1)).intValue();
							int i2 = digits[k1] + 1;
									
							if (remainingCounts[i2 - 1] > 0 && l1 == i2) {
								int j2 = movers[0].value;
								movers[0].value = i2;
								remainingCounts[i2 - 1]--;
								if (j2 > 0)
									remainingCounts[j2 - 1]++;
								return;
							}
						}
					}
					break;
				}
		}
		// When nothing fits, the wildcard gives back any digit it held and keeps value 0.
		int i = movers[0].value;
		if (i > 0)
			remainingCounts[i - 1]++;
		movers[0].value = 0;
	}

	final void clampSpeed() {
		// The frame delay returns to 64 when no piece is falling, or when spawnPiece's longer
		// delay is still set and the piece's y is past 22 pixels.
		if (movers == null || movers.length < 1 || (midlet.frameDelay > 64 && movers[0].y > 22))
			midlet.frameDelay = 64;
	}
	
	private boolean isRunning() {
		// Game logic runs only while the midlet shows screen 2.
		if (midlet.screen==2)
			return true;
		return false;
	}

	final void tick() {
		ui.update();
		if (!isRunning())
			return;
		
		// flashStart restarts every second. The draw code compares against it to blink things in
		// half-second phases.
		if ((System.currentTimeMillis()-flashStart)>=1000)
			flashStart=System.currentTimeMillis();
		
		if (finished) {
			onComplete();
			return;
		}
		
		// For example, an offset of 11 at speed 5 goes 6, 2, -1, 1, 0 as the speed drops through
		// 4, 3, 2, 1. Falling waits until the offset reaches 0.
		if (slideOffset!=0) {
			slideOffset+=(slideSpeed)*(slideOffset>0?-1:1);
			if (slideSpeed>1)
				slideSpeed--;
			return;			
		}
		
		if (mode==0) {
			if (movers == null||finished)
				return;
			// If the spawn delay is still long but the piece is already low, the delay drops to 64
			// here.
			clampSpeed();
			tickCount++;

			if (tickCount > 4 || fastDrop) {
				tickCount = 0;
				int i = movers.length;
				for (int j = 0; j < i; j++) {
					movers[j].y+=fallSpeed;
				}

				stepFall();
			}
		} else if (mode==1) {
			if (movers == null||movers.length<1||finished)
				return;
			
			tickCount++;

			if (tickCount > 4)
				tickCount=0;
				
			// In mode 1 the digit falls only in phase 2, by fallSpeed on every tick.
			if (subState==2) {
				movers[0].y += fallSpeed;
				stepFall();
			}
		}
	}

	final boolean canMove(int direction) {
		// Returns false at the board edge, or when the neighbouring cell at the row of the piece's
		// centre is filled.
		int i = movers.length;
		boolean flag = true;
		switch (direction) {
			case 0:
				for (int h = 0; h < i; h++)
					if (movers[h].column == 0 || (movers[h].column > 0 && cells[movers[h].column - 1][rowAt(movers[h].y + Layout.cellSize / 2)].state == 1)) {
						flag = false;
						break;
					}
				break;

			case 1:
				for (int j = 0; j < i; j++)
					if (movers[j].column == cols - 1 || (movers[j].column < cols - 1 && cells[movers[j].column + 1][rowAt(movers[j].y + Layout.cellSize / 2)].state == 1)) {
						flag = false;
						break;
					}
				break;
		}
		return flag;
	}

	final int rowAt(int y) {
		// Converts a pixel y, measured down from the top, into a row counted up from boardBottom.
		// Callers pass the piece's top plus half a cell. Taking off two half cells gives, for an
		// even cellSize, the number of whole cells between the piece's bottom edge and
		// boardBottom.
		return (boardBottom - y - Layout.cellSize / 2) / Layout.cellSize;
	}

	final void resetLevel(int level, boolean msg) {
		// Queues the start popup outside the tutorial, then clears every counter, the grid, the
		// completion flags and the pool. reserve starts at 5.
		if (msg && !tutorial)
			ui.enqueue(3);
		
		score=0;
		placed=0;
		reserve=5;
		moves=0;
		errors=0;
		bonuses=0;
		failed=false;
		hintUsed=false;
		gameOver=false;
		movers = null;
		int i;
		int ic;
		int ir;

		for (ic=0;ic<cols;ic++)
			for (ir=0;ir<rows;ir++) {
				cells[ic][ir].state=-1;
				cells[ic][ir].type=0;
			}
		
		for (i=0;i<cols;i++)
			blockDone[i]=rowDone[i]=colDone[i]=false;
		for (i=0;i<cols;i++)
			remainingCounts[i]=9;
		
		// Starting a level marks it in bestCleared, and the scores are saved at once.
		bestCleared[level]=true;
		saveScores();
		
		// The tutorial queues no start popup, so its first piece spawns here. Otherwise pauseGame,
		// reached through onCommand case 3, spawns it.
		if (tutorial)
			spawnPiece();
	}
	
	final Vector shuffleVector(Vector vector) {
		// Moves a random element to the end 2n times for n elements. An empty vector skips the
		// loop, so the modulus by zero is never reached.
		int b = vector.size();
		for (int j = 0; j < b * 2; j++) {
			int k = Math.abs(random.nextInt() % b);
			Object item = vector.elementAt(k);
			vector.removeElementAt(k);
			vector.addElement(item);
		}
		return vector;
	}
	
	final Vector candidatesFor(int x, int y) {
		// Lists the digits 1 to 9 that do not yet occur in the block, row or column of (x, y).
		Vector vector = new Vector();
		for (int i = 0; i < cols; i++)
			if (!canPlace(x, y, i + 1, 1))
				vector.addElement(new Integer(i + 1));
		return vector;
	}
	
	final void landPiece(int i, int i0) {
		// i is the highest filled row in the piece's column, or -1 for an empty column; the piece
		// settles in row i+1.
		if (mode==0) {
			// 100: the piece removes the top cell it lands on
			if (movers[i0].type == 100) {
				midlet.soundPlayer.playSound(4, false);
				// In an empty column nothing is removed. A cleared cell plays a one-second
				// explosion in drawBlox, and only a digit from inside the grid (i below 9) returns
				// to the pool.
				if (i>=0) {
					cells[movers[i0].column][i].state = -1;
					cells[movers[i0].column][i].type = 103;
					ui.enqueue(6);
					if (i<cols)
						remainingCounts[cells[movers[i0].column][i].value - 1]++;
				}
				movers = removePiece(movers, i0);
				moves++;
				setFastDrop(false);
				return;
			}
			
			cells[movers[i0].column][i+1].state = 1;
			cells[movers[i0].column][i+1].value = movers[i0].value;
			
			// Wildcards count toward bonuses whether or not they found a fitting digit.
			if (movers[i0].type == 101) 
				bonuses++;
			
			// A wildcard that found no fitting digit takes the first digit in shuffled order that
			// still has copies, fit or not.
			if (movers[i0].type == 101 && movers[i0].value == 0) {
				int[] digits = shuffledDigits();
				for (int j = 0; j < cols; j++) {
					int k = digits[j];
					if (remainingCounts[k] > 0) {
						remainingCounts[k]--;
						cells[movers[i0].column][i+1].value = k + 1;
						break;
					}
				}
			}
			// A landing at row 9 or above is outside the 9x9 grid. Its digit goes back to the
			// pool, and the cell keeps value 0, which drawBlox draws as a filler tile.
			if (i>=8) {
				remainingCounts[cells[movers[i0].column][i+1].value - 1]++;
				cells[movers[i0].column][i+1].value = 0;
			} else {
				// With 2, canPlace counts the new cell itself, so true means a duplicate. A
				// duplicate costs 50 points, floored at 0, and adds to placed; a clean landing
				// adds 10 and adds to errors.
				if (canPlace(movers[i0].column, i+1, cells[movers[i0].column][i+1].value, 2)) {
					midlet.soundPlayer.playSound(5, false);
					score-=50;
					if (score<0)
						score=0;
						
					placed++;
				} else {
					score+=5*2;
					errors++;
				}
				
			}
			if (movers.length > 0)
				movers = removePiece(movers, i0);
		}  else if (mode==1) {
			int w;
			w=movers[i0].column;
			cells[w][i+1].state=1;
			cells[w][i+1].value=movers[i0].value;
			// A clean landing inside the grid stays and scores nothing here. A duplicate, or any
			// landing above row 8, is recorded as pending and popup 2 is queued; onCommand case 2
			// then hands the digit back to the player.
			if (i<8&&!canPlace(w, i+1, cells[w][i+1].value, 2)) {
				players[currentPlayer].score+=0;
			} else {
				midlet.soundPlayer.playSound(5, false);
				pendingRow=w;
				pendingCol=i+1;
				pendingFlag=true;
				ui.enqueue(2);
				movers=removePiece(movers,i0);
			}
				
			// If the pending branch already removed the piece, the length is 0 and this is
			// skipped.
			if (movers.length > 0)
				movers = removePiece(movers, i0);
		}
	}

	final boolean canAct() {
		// Like inputEnabled, but also false once gameOver is set; it gates spawning, falling and
		// holding.
		if (inputEnabled() && !gameOver)
			return true;
		return false;
	}
	
	final boolean inputEnabled() {
		// Input is accepted only while the level has not finished and the popup allows it.
		if (!finished&&ui.allowsInput())
			return true;
		return false;
	}

	final void dropPiece() {
		// An open popup is dismissed first, and that uses up the press.
		if (ui.dismiss()) {
			return;
		}
		
		if (mode==0) {
			// no piece falls until the next one is spawned
			if (movers == null || movers.length < 1)
				return;
			midlet.frameDelay = 64;
			int i=-1;
			// Mode 0 hard drop: finds the highest filled row in the column and lands the piece
			// there at once.
			for (int j = rows - 1; j >= 0; j--)
				if (cells[movers[0].column][j].state != -1) {
					i = j;
					break;
				}
			landPiece(i, 0);
			checkComplete();
			if (canAct())
				spawnPiece();
		} else if (mode==1) {
			switch (subState) {
				case 0:
					// slot 6 is the end-turn button
					if (cursor==6) {
						midlet.showMessage(Texts.END_TURN_DIALOG, 3);
						return;
					}
					// The chosen hand digit becomes a piece in a random column, 16 pixels down,
					// and play moves on to choosing a column.
					movers = new Layout[1];
					int j = Math.abs(random.nextInt() % 9);
					movers[0]=new Layout();
					movers[0].state=0;
					movers[0].column=j;
					movers[0].y=16;
					movers[0].value=players[currentPlayer].removeAt(cursor);
					slideOffset=0;
					subState=1;
					break;
					
				case 1:
					// The second press sends it falling at 5 pixels per tick with a frame delay of
					// 10.
					subState=2;
					fallSpeed=5;
					midlet.frameDelay=10;
					break;
			}
		}
	}

	final void stepFall() {
		// Nothing moves or lands once the level has ended or a popup blocks input.
		if (!canAct()) {
			return;
		}
		
		int l;

		l=-1;
		boolean bool=false;
		int i;
		if (movers.length > 0) {
			// While the piece is above the floor, the scan runs from the top for a filled cell
			// just under it. The i/3 term matches the one-pixel gap drawn after every three rows.
			if (movers[0].y+Layout.cellSize < boardBottom) {
				for (i = rows-1; i >= 0; i--)
					if (cells[movers[0].column][i].state != -1&&i == rowAt(movers[0].y + Layout.cellSize / 2+i/3)) {
						bool=true;
						l=i;
						break;
					}

			} else {
				// At the floor l is -1, so the piece lands in row 0.
				l=-1;
				bool=true;
			}
			if (bool) {
				landPiece(l, 0);
			}
		}
		
		if (mode==0) {
			if (movers.length == 0) {
				checkComplete();
				
				if (canAct())
					spawnPiece();
			}
			return;
		}
		if (mode==1) {
			if (movers.length == 0) {
				midlet.frameDelay = 64;
				if (!pendingFlag&&canAct()) {
					checkComplete();
					// i0 is the number of digits held. The turn is stuck when there are none or
					// when none of them fits any column.
					int i0 = players[currentPlayer].firstFreeSlot();
					boolean stuck=false;
					int blocked=0;
					if (i0 < 1)
						stuck = true;
					else {
						int j = 0;
						for (j = 0; j < i0; j++)
							if (!canFit(players[currentPlayer].slots[j]))
								blocked++;
						
						if (i0==blocked)
							stuck = true;
					}
					
					// no held digit can be placed: the turn ends
					if (stuck) {
						ui.enqueue(1);
						return;
					}
					
					if (!pendingFlag&&i0 > 0) {
						subState=0;
						// Otherwise the player picks again, starting from a random held slot.
						cursor=Math.abs(random.nextInt() % i0);
					}
				}
			}
		}
	}

	final Layout[] removePiece(Layout[] movers, int j) {
		// Returns a copy of the array without index j; a one-element array becomes empty.
		int l = movers.length;
		Layout shorter[] = new Layout[l - 1];
		System.arraycopy(movers, 0, shorter, 0, j);
		System.arraycopy(movers, j + 1, shorter, j, l - j - 1);
		return shorter;
	}

	final boolean isBlockFull(int k) {
		// True when all nine cells of block k are filled and each digit 1 to 9 appears once. Cells
		// flashing with state 100 count as filled.
		int i = cols;
		int[] counts = new int[i];
		for (i = 0; i < cols; i++)
			counts[i] = 0;
		for (i = blocks[k][0]; i <= blocks[k][2]; i++) {
			for (int j = blocks[k][1]; j <= blocks[k][3]; j++) {
				if (cells[i][j].state == -1)
					return false;
				counts[cells[i][j].value-1]++;
			}
		}
		for (int l3 = 0; l3 < cols; l3++)
			if (counts[l3] != 1)
				return false;
		return true;
	}

	final boolean isRowFull(int j) {
		// The same test for row j across the nine columns.
		int i = cols;
		int[] counts = new int[i];
		for (i = 0; i < cols; i++)
			counts[i] = 0;
		for (i = 0; i < cols; i++) {
			if (cells[i][j].state == -1)
				return false;
			counts[cells[i][j].value - 1]++;
		}
		for (int k3 = 0; k3 < cols; k3++)
			if (counts[k3] != 1)
				return false;
		return true;
	}

	final boolean isColumnFull(int i) {
		// The same test for column i across rows 0 to 8.
		int j = cols;
		int[] counts = new int[j];
		for (j = 0; j < cols; j++)
			counts[j] = 0;
		for (j = 0; j < cols; j++) {
			if (cells[i][j].state == -1)
				return false;
			counts[cells[i][j].value - 1]++;
		}
		for (i = 0; i < cols; i++)
			if (counts[i] != 1)
				return false;
		return true;
	}

	/**
	 * Turning a piece into a remover (type 100) costs one reserve charge and returns its digit to
	 * the pool. Toggling back takes the digit again and refunds the charge. Wildcards cannot toggle.
	 */
	final void toggleHold() {
		if (mode==0) {
			// Only a piece that carries a digit can become a remover, and only while reserve is
			// above 0.
			if (!canAct()||movers.length<1||movers[0].type == 101)
				return;
	
			if (movers[0].type == 100) {
				movers[0].type = 0;
				remainingCounts[movers[0].value - 1]--;
				reserve++;
				return;
			}
			if (movers[0].value > 0&&reserve > 0) {
				remainingCounts[movers[0].value - 1]++;
				movers[0].type = 100;
				reserve--;
			}
		}
	}

	final void checkComplete() {
		int i;
		
		// Mode 0 scores each block, row and column of the grid the first time it completes,
		// flashes it with markBlock, then decides whether the level ends.
		if (mode==0) {
			for (i = 0; i < blockCount; i++)
				if (!blockDone[i] && isBlockFull(i)) {
					blockDone[i] = true;
					score += 100;
					markBlock(10, i);
				}
			
			// A finished row also adds a reserve charge on top of its 100 points.
			for (i = 0; i < cols; i++) {
				if (!rowDone[i] && isRowFull(i)) {
					rowDone[i] = true;
					score += 100;
					reserve++;
					markBlock(20, i);
				}
				if (!colDone[i] && isColumnFull(i)) {
					colDone[i] = true;
					score += 100;
					markBlock(30, i);
				}
			}
			
			// onRow is true once row 8, the top of the grid, is completely filled.
			boolean onRow=true;
			for (i = 0; i < cols; i++)
				if (!(cells[i][8].state == 1)) {
					onRow=false;
					break;
				}
			
			// Without hintUsed, a full top row with a score below target sets finished, while a
			// full top row at or above target ends with gameOver and failed false. Reaching the
			// target before the top row fills sets gameOver with failed true; on level 0, a score
			// of 300 with the top row still open takes that last branch.
			if (!tutorial) {
				if (onRow) {
					if (!hintUsed && score < targetScores[level]) {
						finished = true;
					} else {
						gameOver=true;
						failed=false;
					}
				} else if (!hintUsed && score >= targetScores[level]) {
					gameOver=true;
					failed=true;
				}
				
				// The clear popup is queued only while no other popup is active.
				if (gameOver&&!ui.isActive()) {
					midlet.soundPlayer.playSound(1, false);
					Sprites.loadImage(Sprites.IMG_CLEAR_BUTTON);
					ui.enqueue(4);
				}
			} else {
				// In the tutorial, a full top row ends the level whatever the score.
				gameOver=onRow;
				finished=onRow;
				if (onRow)
					midlet.soundPlayer.playSound(1, false);
			}
			
		} else if (mode==1) {
			// In mode 1, each unit that completes earns the current player one point, using the
			// solvable checks that accept 10s.
			for (i = 0; i < blockCount; i++)
				if (!blockDone[i]&&isBlockSolvable(i)) {
					blockDone[i] = true;
					players[currentPlayer].score++;
					markBlock(10, i);
				}
			
			for (i = 0; i < cols; i++) {
				if (!rowDone[i]&&isRowSolvable(i)) {
					rowDone[i] = true;
					players[currentPlayer].score++;
					markBlock(20, i);
				}
				if (!colDone[i]&&isColumnSolvable(i)) {
					colDone[i] = true;
					players[currentPlayer].score++;
					markBlock(30, i);
				}
			}
					
			boolean onRow=true;
			for (i = 0; i < cols; i++)
				if (!(cells[i][cols-1].state == 1)) {
					onRow=false;
					break;
				}
			
			if (onRow) {
				midlet.soundPlayer.playSound(1, false);
			}
		}
	}

	final void drawCursor(Graphics g) {
		// Tutorial aid: outlines the lowest empty grid cell in the piece's column and shows one of
		// two tiles, depending on whether the piece's digit would clash there.
		int wellX;
		int wellY;
		for (int row = 0; row < cols; row++) {
			if (cells[movers[0].column][row].state == -1) {
				wellX = Layout.cellSize * movers[0].column+movers[0].column/3;
				wellY = boardBottom - (row + 1) * Layout.cellSize-row/3;
				
				g.setClip(wellX, wellY, Layout.cellSize, Layout.cellSize);
				if (canPlace(movers[0].column, row, movers[0].value, 1))
					Sprites.drawImage(g, Sprites.IMG_NUMBERS, wellX - Layout.cellSize * (5), wellY - Layout.cellSize, Graphics.TOP | Graphics.LEFT);
				else {
					Sprites.drawImage(g, Sprites.IMG_NUMBERS, wellX - Layout.cellSize * (4), wellY - Layout.cellSize, Graphics.TOP | Graphics.LEFT);
				}
				g.setClip(wellX - 1, wellY - 1, Layout.cellSize + 1, Layout.cellSize + 1);
				g.setColor(0xffffff);
				g.drawRect(wellX - 1, wellY - 1, Layout.cellSize, Layout.cellSize);

				break;
			}

		}

	}

	final int blockAt(int i, int j) {
		// For example, column 4, row 7 falls in {3, 6, 5, 8}, block 7. Cells outside the grid
		// match no entry and give 0.
		for (int k = 0; k < cols; k++)
			if (i >= blocks[k][0] && i <= blocks[k][2] && j >= blocks[k][1] && j <= blocks[k][3])
				return k;
		return 0;
	}

	// 10: block, 20: row, 30: column
	final void markBlock(int i, int j) {
		// Every cell of the unit switches to state 100 to flash, and popup 5 is queued; onCommand
		// case 5 later turns them back to 1.
		midlet.soundPlayer.playSound(3, false);
		int k = 0;
		
		switch (i) {
			case 10:
				for (k = blocks[j][0]; k <= blocks[j][2]; k++) {
					for (int l = blocks[j][1]; l <= blocks[j][3]; l++)
						cells[k][l].state = 100;
				
				}
				break;
			case 20:
				for (k = 0; k < cols; k++) {
					cells[k][j].state = 100;
				}
				break;
			case 30:
				for (k = 0; k < cols; k++) {
					cells[j][k].state = 100;
				}
				break;
		}
		ui.enqueue(5);
	}

	// true when the digit already occurs at least l times in the block, row or column
	final boolean canPlace(int i, int j, int k, int l) {
		// Values above 9, such as the wildcard code or a mode 1 10, never count as a clash.
		if (k > 9) {
			return false;
		}
		// With l set to 1 this asks whether the digit is already present. With 2, used after the
		// cell is written, it asks whether the cell is a duplicate. The block is checked first,
		// then the row, then the column.
		int cntGrid = 0;
		int cntRow = 0;
		int cntCol = 0;

		int i1 = blockAt(i, j);
		for (int j1 = blocks[i1][0]; j1 <= blocks[i1][2]; j1++) {
			for (int k1 = blocks[i1][1]; k1 <= blocks[i1][3]; k1++) {
				if (cells[j1][k1].state != -1 && cells[j1][k1].value == k) {
					cntGrid++;
				}
			}
		}
		
		if (cntGrid >= l) {
			return true;
		}
		
		for (int j1 = 0; j1 < cols; j1++) {
			if (cells[j1][j].state != -1 && cells[j1][j].value == k) {
				cntRow++;
			}
		}
		if (cntRow >= l) {
			return true;
		}
		
		for (int k1 = 0; k1 < cols; k1++) {
			if (cells[i][k1].state != -1 && cells[i][k1].value == k) {
				cntCol++;
			}
		}
		if (cntCol >= l) {
			return true;
		}
		return false;
	}
	
	// true when some column's lowest free cell accepts the digit
	final boolean canFit(int number) {
		boolean flag = false;
		int lim = cols;
		
		// In mode 1 a 10 fits anywhere.
		if (mode==1&&number==10)
			return true;
		for (int x = 0; x < cols; x++) {
			// Only rows 0 to 8 are examined, so a column filled up to row 8 is skipped. lim
			// records the lowest fitting row, but the result depends only on flag.
			for (int y = 0; y < cols; y++) {
				if (!(cells[x][y].state == -1)) continue;
				int z = y;
				if (!canPlace(x, z, number, 1) && z < lim) {
					lim = z;
					flag = true;
				}
				break;
			}
		}
		
		return flag;
	}

	final void pauseGame() {
		// Removes the start panel image and spawns the level's first piece.
		Sprites.unloadImage(Sprites.IMG_START_BUTTON);
		spawnPiece();
	}
	
	final void onLevelEnd() {
		System.out.println("endLevelTimeF");
		Sprites.unloadImage(Sprites.IMG_CLEAR_BUTTON);
		// A failed level opens the pause menu; any other ended level goes on to onComplete.
		if (gameOver||finished) {
			if (failed) {
				midlet.openPauseMenu();
				return;
			}
			onComplete();
		}
	}
	
	final void drawPiece(Graphics g) {
		// Draws the piece at its column plus slideOffset. A fallSpeed of 0 hides it.
		if (fallSpeed > 0 && movers != null && movers.length > 0) {
			int h = Layout.cellSize * movers[0].column + movers[0].column / 3 + slideOffset;
			int v = movers[0].y-1;
			int j=Layout.cellSize;
			
			if (tutorial)
				drawCursor(g);
			
			g.setClip(h, v, j, j);
			if (movers[0].type == 100) {
				Sprites.drawImage(g, Sprites.IMG_NUMBERS, h, v - j, Graphics.TOP | Graphics.LEFT);
			} else if (movers[0].type == 101) {
				// Wildcards blink. In the first 500 ms of each second they show their digit, or
				// another tile when they have none, unless fast drop is on. Their outline takes a
				// random colour on every frame.
				if ((System.currentTimeMillis()-flashStart)<500&&!fastDrop) {
					if (movers[0].value<1)
						Sprites.drawImage(g, Sprites.IMG_NUMBERS, h-Layout.cellSize*(3), v - j, Graphics.TOP | Graphics.LEFT);
					else
						Sprites.drawImage(g, Sprites.IMG_NUMBERS, h-Layout.cellSize*(movers[0].value-1), v, Graphics.TOP | Graphics.LEFT);
						
				} else {
					Sprites.drawImage(g, Sprites.IMG_NUMBERS, h-j, v - j, Graphics.TOP | Graphics.LEFT);
				}
				g.setClip(h - 1, v - 1, j + 1, j + 1);
				g.setColor(Math.abs(random.nextInt() % 256), Math.abs(random.nextInt() % 256), Math.abs(random.nextInt() % 256));
				g.drawRect(h - 1, v - 1, j, j);
			} else if (movers[0].value > 0) {
				Sprites.drawImage(g, Sprites.IMG_NUMBERS, h-Layout.cellSize*(movers[0].value-1), v, Graphics.TOP | Graphics.LEFT);
			}
			
		}
	}
	
	final void drawBlox(Graphics g) {
		// Each cell is clipped to one cell of IMG_NUMBERS and shifted left by (value-1) cells to
		// pick a digit from the strip's top row; tiles drawn one cell higher come from the second
		// row. x adds col/3 and y subtracts row/3, giving a one-pixel gap between blocks.
		int wellX;
		int wellY;
		int j = Layout.cellSize;
		long time = ui.getElapsed();
			
		for (int row = 0; row < rows; row++) {
			for (int col = 0; col < cols; col++) {
				// Type 103 plays the explosion strip, one frame per 200 ms of the popup's elapsed
				// time, and clears itself after 1000 ms.
				if (cells[col][row].type == 103) 
				{
					wellX = Layout.cellSize*col+col/3;
					wellY = boardBottom - (row + 1) * Layout.cellSize-row/3;
					
					g.setClip(wellX, wellY, j, j);
					Sprites.drawImage(g, Sprites.IMG_EXPLOSION, wellX - j*((int)time/200), wellY, Graphics.TOP | Graphics.LEFT);
					if (time>1000)
						cells[col][row].type = 0;
					
				} else if (cells[col][row].state != -1) {
					wellX = Layout.cellSize*col+col/3;
					wellY = boardBottom - (row + 1) * Layout.cellSize-row/3;
					
					g.setClip(wellX, wellY, j, j);
					// Rows 9 and up, above the grid, use a filler tile whatever their value.
					if (row >= cols) {
						Sprites.drawImage(g, Sprites.IMG_NUMBERS, wellX-j*6, wellY-j, Graphics.TOP | Graphics.LEFT);
					}
					else {
						// Flashing cells swap between a highlight tile and their digit every 500
						// ms.
						if (cells[col][row].state == 100&&(time/500)%2<1) {
							Sprites.drawImage(g, Sprites.IMG_NUMBERS, wellX+(-j*2), wellY+(-j), Graphics.TOP | Graphics.LEFT);
						} else {
							Sprites.drawImage(g, Sprites.IMG_NUMBERS, wellX+(-j*(cells[col][row].value - 1)), wellY, Graphics.TOP | Graphics.LEFT);
						}
						
						// Duplicates get a red outline in the second half of each second, or on
						// every frame during fast drop.
						if (cells[col][row].state == 1
								&& ((System.currentTimeMillis()-flashStart)>=500||fastDrop)
								&& canPlace(col, row, cells[col][row].value, 2)) {
							g.setClip(wellX - 1, wellY - 1, j + 1, j + 1);
							g.setColor(0xff0000);
							g.drawRect(wellX - 1, wellY - 1, j, j);
						}
					}
				}
			}
		}
	}
	
	final void drawHUD(Graphics g) {
		// Draws the mode 0 counters in a column at x 118. Level, target and best score appear only
		// outside the tutorial.
		int [] scale={12, 30, 48, 66, 84, 102};
		
		Sprites.drawNumber(g, placed, 118, scale[0]);
		Sprites.drawNumber(g, score, 118, scale[1]);
		if (!tutorial) {
			Sprites.drawNumber(g, targetScores[level], 118, scale[2]);
			Sprites.drawNumber(g, level+1, 118, scale[3]);
			Sprites.drawNumber(g, bestScores[level], 118, scale[5]);
		}
		Sprites.drawNumber(g, reserve, 118, scale[4]);
		
		g.setClip(0, 0, width, height);
	}
	
	final void drawPlayerPanel(Graphics g) {
		// Shows the current player over a band in their colour, then the other players below as
		// name and score pairs. scale has room for the current player plus three others.
		int [] scale={11, 29, 61, 70, 79, 88, 97, 106};
		int by=PlayerScore.PLAYER_COLORS[players[currentPlayer].colorIndex];
		g.setColor(by);
		g.fillRect(102, 10, 26, 9);
		g.setColor(0xffffff);
		g.setFont(Sprites.FONT_BOLD);
		Sprites.drawText(g, players[currentPlayer].name, 116, scale[0]-1, Graphics.HCENTER);
		Sprites.drawNumber(g, players[currentPlayer].score, 118, scale[1]);
		g.setClip(0, 0, width, height);
		
		int s = 0;
		for (int i=0;i<players.length;i++) {
			if (i==currentPlayer)
				continue;
			
			Sprites.drawText(g, players[i].name, 116, scale[2+s*2], Graphics.HCENTER);
			Sprites.drawNumber(g, players[i].score, 118, scale[2+s*2+1]);
			g.setClip(0, 0, width, height);
			
			s++;
		}
	}
	
	final void drawCollectBlox(Graphics g) {
		// Mode 1 version of drawBlox: 10s use a second-row tile, and duplicates are outlined only
		// while a pending popup is open.
		int wellX;
		int wellY;
		int j = Layout.cellSize;
		long time = ui.getElapsed();
		for (int row = 0; row < rows; row++)
			for (int col = 0; col < cols; col++)
				if (cells[col][row].state != -1) {
					wellX = Layout.cellSize*col+col/3;
					wellY = boardBottom - (row + 1) * Layout.cellSize-row/3;
					
					g.setClip(wellX, wellY, j, j);
					if (cells[col][row].state == 100&&(time/500)%2<1) {
						Sprites.drawImage(g, Sprites.IMG_NUMBERS, wellX-j*2, wellY-j, Graphics.TOP | Graphics.LEFT);
					} else if (cells[col][row].value == 10) {
						Sprites.drawImage(g, Sprites.IMG_NUMBERS, wellX-j, wellY-j, Graphics.TOP | Graphics.LEFT);
					} else if (cells[col][row].value < 10) {
						Sprites.drawImage(g, Sprites.IMG_NUMBERS, wellX-j*(cells[col][row].value-1), wellY, Graphics.TOP | Graphics.LEFT);
					}
					
					if (pendingFlag && cells[col][row].state == 1
							&& ((System.currentTimeMillis()-flashStart)>=500||fastDrop)
							&& canPlace(col, row, cells[col][row].value, 2)) {
						g.setClip(wellX - 1, wellY - 1, j + 1, j + 1);
						g.setColor(0xff0000);
						g.drawRect(wellX - 1, wellY - 1, j, j);
					}
				}
	}
	
	final void drawCollected(Graphics g) {
		// Draws the current hand from x 13, one cell per held slot, then the end-turn button in
		// slot 6.
		int slots = players[currentPlayer].firstFreeSlot();
		int offsetX = 0;
		int offsetY = 0;
		
		int size=Layout.cellSize;
		
		for (int n=0;n<slots;n++) {
			int numberAt = players[currentPlayer].slots[n];
			offsetX = 13+(Layout.cellSize)*n;
			offsetY = 2;
			g.setClip(offsetX, offsetY, size, size);
			if (numberAt > 0&&numberAt < 10) {
				Sprites.drawImage(g, Sprites.IMG_NUMBERS, offsetX - Layout.cellSize*(numberAt - 1), offsetY, Graphics.TOP | Graphics.LEFT);
			} else if (numberAt == 10) {
				Sprites.drawImage(g, Sprites.IMG_NUMBERS, offsetX-size, offsetY-size, Graphics.TOP | Graphics.LEFT);
			}
		}
		// end-turn button after the six slots
		offsetX = 13+(Layout.cellSize)*6;
		offsetY = 2;
		g.setClip(offsetX, offsetY, size, size);
		Sprites.drawImage(g, Sprites.IMG_NUMBERS, offsetX - Layout.cellSize*(7), 2-size, Graphics.TOP | Graphics.LEFT);
	}
	
	final void drawCurrent(Graphics g) {
		// The moving digit is hidden while a hand slot is being chosen.
		if (subState==0||(movers==null||movers.length<1))
			return;
		int offsetX = Layout.cellSize * movers[0].column+movers[0].column/3;
		int offsetY = movers[0].y;
		int size=Layout.cellSize;
		if (slideOffset!=0){
			offsetX+=slideOffset;
		}
		
		g.setClip(offsetX, offsetY, size, size);
		
		if ((movers[0].value == 10)) {
			Sprites.drawImage(g, Sprites.IMG_NUMBERS, offsetX - size, offsetY-size, Graphics.TOP | Graphics.LEFT);
			return;
		}
		Sprites.drawImage(g, Sprites.IMG_NUMBERS, offsetX - Layout.cellSize*(movers[0].value-1), offsetY, Graphics.TOP | Graphics.LEFT);
	}
	
	final void drawSelector(Graphics g) {
		int numberBaseX = Layout.cellSize*3/2-5;
		int nudge = Layout.cellSize-1;
		switch (subState) {
			// Phase 0 only: a yellow box around the cursor slot.
			case 0:
				int px=numberBaseX+(Layout.cellSize)*cursor+3;
			
				g.setClip(px-1, 2, nudge+1, nudge+1);
				g.setColor(0xffee00);
				g.drawRect(px-1, 2, nudge, nudge);
				
				g.setClip(0, 0, width, height);
				Sprites.drawNumber(g, -4, px+Layout.cellSize/2-5-slideOffset, 3+Layout.cellSize);
				break;
		}
	}
	
	final void paintGame(Graphics g) {
		// Nothing is drawn before startLevel builds cells or once a level has finished. The popup
		// is drawn last, over the board.
		if (cells==null||finished)
			return;
			
		g.setClip(0, 0, width, height);

		if (mode==0) {
			Sprites.drawImage(g, Sprites.IMG_BOARD_T, 0, 0, Graphics.TOP | Graphics.LEFT);
			Sprites.drawImage(g, Sprites.IMG_BOARD_G, 0, Sprites.imageHeight(Sprites.IMG_BOARD_T), Graphics.TOP | Graphics.LEFT);
			Sprites.drawImage(g, Sprites.IMG_BOARD_RS, Sprites.imageWidth(Sprites.IMG_BOARD_G), 0, Graphics.TOP | Graphics.LEFT);
			
			drawHUD(g);
			drawBlox(g);
			drawPiece(g);
		
		} else if (mode==1) {
			Sprites.drawImage(g, Sprites.IMG_BOARD_T, 0, 0, Graphics.TOP | Graphics.LEFT);
			Sprites.drawImage(g, Sprites.IMG_BOARD_M, 0, 0, Graphics.TOP | Graphics.LEFT);
			Sprites.drawImage(g, Sprites.IMG_BOARD_G, 0, Sprites.imageHeight(Sprites.IMG_BOARD_T), Graphics.TOP | Graphics.LEFT);
			Sprites.drawImage(g, Sprites.IMG_BOARD_RM, Sprites.imageWidth(Sprites.IMG_BOARD_G), 0, Graphics.TOP | Graphics.LEFT);
			
			drawPlayerPanel(g);
			drawCollectBlox(g);
			drawCurrent(g);
			drawCollected(g);
			drawSelector(g);
		}
		
		ui.render(g);
	}
	
	final void loadScores() {
		// Clears all 17 entries, then reads the int and boolean pairs that saveScores writes. An
		// entry that cannot be read keeps 0 and false.
		RecordStore store1 = null;
		for (int i=0;i<=16;i++) {
			bestScores[i]=0;
			bestCleared[i]=false;
		}
		try {
			store1 = RecordStore.openRecordStore("sdtdx LH", false);
			RecordEnumeration re = store1.enumerateRecords(null, null, false);
			if (re.hasNextElement())
			{
				byte[] saveData = re.nextRecord();
				ByteArrayInputStream bis = new ByteArrayInputStream(saveData);
				DataInputStream dis = new DataInputStream(bis);
				for (int i=0;i<=16;i++) {
					try {
						bestScores[i]=dis.readInt();
						bestCleared[i]=dis.readBoolean();
					} catch (Exception e) {
						bestScores[i]=0;
						bestCleared[i]=false;
					}
				}
				dis.close();
				bis.close();
			}
		} catch (Exception e) {
		} finally {
			try {
				store1.closeRecordStore();
			} catch (Exception e) {			}
		}
	}
	
	final void onComplete() {
		// Mode 0 adds 20 per leftover reserve charge, adds the score to totalScore, moves to
		// screen 7 and saves any new best. Mode 1 ranks players by score before the same screen.
		if (finished)
			midlet.soundPlayer.playSound(2, false);
		if (mode==0) {
			// Each reserve charge left is worth 20 at the end. For example, a reserve of 5 adds 100.
			score+=reserve*20;
			totalScore+=score;
		
			midlet.setScreen(7);
			if (bestScores[level]<score) {
				bestScores[level]=score;
				saveScores();
			}
		
		} else if (mode==1) {
			sortPlayers(true);
			midlet.setScreen(7);
		}
	}
	
	final void saveScores() {
		RecordStore store1 = null;
		try {
			try {
				// Deleting the store first leaves it with the single record that loadScores reads.
				RecordStore.deleteRecordStore("sdtdx LH");
			} catch (Exception e) {
			}
		
			store1 = RecordStore.openRecordStore("sdtdx LH", true);
		
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bos);
			
			for (int i=0;i<=16;i++) {
				dos.writeInt(bestScores[i]);
				dos.writeBoolean(bestCleared[i]);
			}
			store1.addRecord(bos.toByteArray(), 0, bos.size());

			dos.close();
			bos.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				store1.closeRecordStore();
				
			} catch (Exception e) {
			}
			
		}
	}
	
	final void saveGame() {
		// Only a mode 0 game outside the tutorial is saved. A finished level writes just the state
		// 1 marker, which loadGame declines to resume.
		if (tutorial||mode != 0)
			return;
		
		System.out.println("game saving");
		RecordStore store1 = null;
		try {
			try {
				RecordStore.deleteRecordStore("sdtdx g0");
			} catch (Exception e) {
			}
		
			store1 = RecordStore.openRecordStore("sdtdx g0", true);
		
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bos);
			
			int state=0;
			if (finished)
				state=1;
			dos.writeInt(state);
			
			// The order of these writes must match loadGame exactly.
			if (!finished) {
				dos.writeInt(score);
				dos.writeInt(totalScore);
				dos.writeInt(level);
				dos.writeInt(reserve);
				dos.writeInt(moves);
				dos.writeInt(errors);
				dos.writeInt(bonuses);
				dos.writeInt(placed);
				dos.writeBoolean(failed);
				dos.writeBoolean(hintUsed);
				
				for (int y=0;y<cols;y++)
					dos.writeInt(remainingCounts[y]);															
				
				for (int b=0;b<cols;b++) {
					dos.writeBoolean(blockDone[b]);
					dos.writeBoolean(colDone[b]);
					dos.writeBoolean(rowDone[b]);
				}
				
				// The outer loop runs over the nine columns and the inner loop over every row,
				// writing state and value for each cell.
				for (int row=0;row<cols;row++) 
					for (int col=0;col<rows;col++) {
						dos.writeInt(cells[row][col].state);
						dos.writeInt(cells[row][col].value);
					}
				
				// Only the piece's column, y and value are stored; three -1s mark that no piece
				// was falling.
				if (movers != null && movers.length > 0) {
					dos.writeInt(movers[0].column);
					dos.writeInt(movers[0].y);
					dos.writeInt(movers[0].value);
				} else {
					dos.writeInt(-1);
					dos.writeInt(-1);
					dos.writeInt(-1);
				}
			}
			
			store1.addRecord(bos.toByteArray(), 0, bos.size());
			dos.close();
			bos.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				store1.closeRecordStore();
				
			} catch (Exception e) {
			}
			
		}
	}
	
	final boolean loadGame(boolean check) {
		// With check true, it only reports whether an unfinished game is saved. With false, it
		// also restores that game and returns true. cells must already be built, as startLevel
		// does before calling it.
		RecordStore store1 = null;
		
		boolean result=false;
		try {
			store1 = RecordStore.openRecordStore("sdtdx g0", false);
			RecordEnumeration re = store1.enumerateRecords(null, null, false);
			if (re.hasNextElement())
			{
				byte[] saveData = re.nextRecord();
				ByteArrayInputStream bis = new ByteArrayInputStream(saveData);
				DataInputStream dis = new DataInputStream(bis);
				int state=dis.readInt();
				if (check==false&&state==0) {
					score = dis.readInt();
					totalScore = dis.readInt();
					level = dis.readInt();
					reserve = dis.readInt();
					moves = dis.readInt();
					errors = dis.readInt();
					bonuses = dis.readInt();
					placed = dis.readInt();
					failed = dis.readBoolean();
					hintUsed = dis.readBoolean();
					
					for (int y=0;y<cols;y++) 
						remainingCounts[y]=dis.readInt();
					
					for (int b=0;b<cols;b++) {
						blockDone[b]=dis.readBoolean();
						colDone[b]=dis.readBoolean();
						rowDone[b]=dis.readBoolean();
					}
					
					for (int row=0;row<cols;row++) 
						for (int col=0;col<rows;col++) {
							cells[row][col].state = dis.readInt();
							cells[row][col].value = dis.readInt();
						}
					
					movers = new Layout[1];
					movers[0]= new Layout();
					movers[0].column = dis.readInt();
					movers[0].y = dis.readInt();
					movers[0].value = dis.readInt();
					// A column of -1 is the marker saveGame writes when no piece was falling.
					if (movers[0].column == -1) {
						movers = null;
					}
					result=true;
				} else if (check==true)
					result=(state==0);
				dis.close();
				bis.close();
			}
		} catch (Exception e) {
		} finally {
			try {
				store1.closeRecordStore();
			} catch (Exception e) {	}
		}
		
		return result;
	}
	
	// in the collect mode a 10 stands in for any one missing digit
	final boolean isBlockSolvable(int k) {
		// A block passes when it is full, no digit below 10 repeats, and each missing digit is
		// covered by one 10. In a full unit holding only digits 1 to 9 and 10s, the count missing
		// equals the count of 10s, so 1 to 7 plus two 10s passes.
		int i = cols;
		int[] cnts = new int[i];
		int anys=0;
		for (i = 0; i < cols; i++)
			cnts[i] = 0;
		
		for (i = blocks[k][0]; i <= blocks[k][2]; i++) {
			for (int j = blocks[k][1]; j <= blocks[k][3]; j++) {
				if (cells[i][j].state == -1)
					return false;
				if (cells[i][j].value<10)
					cnts[cells[i][j].value-1]++;
				else if (cells[i][j].value==10)
					anys++;
			}
		}
		for (int l3 = 0; l3 < cols; l3++)
			if (cnts[l3] > 1)
				return false;
			else if (cnts[l3] < 1) {
				if (anys>=1)
					anys--;
				else
					return false;
			}
				
		return true;
	}

	final boolean isRowSolvable(int j) {
		// Row version of isBlockSolvable, across the nine columns of row j.
		int i = cols;
		int[] cnts = new int[i];
		int anys=0;
		for (i = 0; i < cols; i++)
			cnts[i] = 0;
			
		for (i = 0; i < cols; i++) {
			if (cells[i][j].state == -1)
				return false;
			if (cells[i][j].value<10)
				cnts[cells[i][j].value - 1]++;
			else if (cells[i][j].value==10)
				anys++;
		}
		for (int k3 = 0; k3 < cols; k3++)
			if (cnts[k3] > 1)
				return false;
			else if (cnts[k3] < 1) {
				if (anys>=1)
					anys--;
				else
					return false;
			}
		return true;
	}

	final boolean isColumnSolvable(int i) {
		// Column version of isBlockSolvable, over rows 0 to 8 of column i.
		int j = cols;
		int[] cnts = new int[j];
		int anys=0;
		for (j = 0; j < cols; j++)
			cnts[j] = 0;
		for (j = 0; j < cols; j++) {
			if (cells[i][j].state == -1)
				return false;
			if (cells[i][j].value<10)
				cnts[cells[i][j].value-1]++;
			else if (cells[i][j].value==10)
				anys++;
		}
		
		for (i = 0; i < cols; i++)
			if (cnts[i] > 1)
				return false;
			else if (cnts[i] < 1) {
				if (anys>=1)
					anys--;
				else
					return false;
			}
		return true;
	}
	
	final boolean isPlayerDone(int player) {
		// True when none of the player's held digits fits any column. That includes an empty hand
		// and an inactive player, where both counts stay 0.
		int fitSum=0;
		int fitCount=0;
		if (playerActive[player]) {
			int slots = players[player].firstFreeSlot();
		
			for (int i=0;i<slots;i++) {
				fitSum++;
				if (canFit(players[player].slots[i]))
					continue;
				fitCount++;
			}
		}
		if (fitSum==fitCount)
			return true;
		return false;
	}
	
	final void advanceTurn() {
		// Refills the current hand to six from the pool, stopping when nextDigit returns -1. Then
		// it passes to the next active player, or ends the game if that player can place nothing.
		int number;
		while (players[currentPlayer].firstFreeSlot()<6) {
			number=nextDigit();
			if (number==-1)
				break;
			players[currentPlayer].addValue(number);
		}
		int next;
		next=nextPlayerIndex();	
		
		finished=isPlayerDone(next);
		if (!finished) {
			midlet.setScreen(14);
			currentPlayer=next;
			subState=0;
		} else {
			onComplete();
		}
	}
	
	final int nextPlayerIndex() {
		// Searches the players after the current one, then wraps from 0 up to and including the
		// current one. With three players and current 2, index 0 is checked first. Returns 0 if
		// none is active.
		int i=currentPlayer;
		int n=0;
		for (i=currentPlayer+1;i<playerActive.length;i++)
			if (playerActive[i]) {
				n=i;
				return n;
			}
		for (i=0;i<=currentPlayer;i++)
			if (playerActive[i]) {
				n=i;
				return n;
			}
		return n;
	}
	
	final int activePlayerCount() {
		// Starts from the number of players and subtracts one per inactive flag.
		int c = players.length;
		int j;
		for (j=0;j<players.length;j++) {
			if (!playerActive[j])
				c--;
		}
		return c;
	}
	
	// sorts descending by score or by digit sum
	final void sortPlayers(boolean scores) {
		// For each position j, any later player above the running best is swapped in, so position
		// j ends with the highest of the rest. Scores 2, 5, 3 become 5, 2, 3 after j 0 and 5, 3, 2
		// after j 1; a tie does not swap.
		int i=0;
		int value=0;
		int j;
		boolean gotMax=false;
		
		PlayerScore swap;
		for (j=0;j<players.length;j++) {	
			if (scores)
				value=players[j].score;
			else
				value=players[j].sumValues();
			for (i=j+1;i<players.length;i++) {
				gotMax=false;
				if (scores) {
					if (players[i].score >value) {
						value=players[i].score;
						gotMax=true;
					}
				} else if (players[i].sumValues() >value) {
					value=players[i].sumValues();
					gotMax=true;
				}
				
				if (!gotMax)
					continue;
				
				swap=players[j];
				players[j]=players[i];
				players[i]=swap;
			}
		}
	}
	
	public final void onCommand(int c) {
		switch (c) {
			// Cases 0 and 1 both end the turn through advanceTurn.
			case 0:
				advanceTurn();
				break;
			case 1:
				advanceTurn();
				break;
			case 2:
				// Puts the pending digit back in the current player's hand, empties its cell and
				// queues popup 0.
				players[currentPlayer].addValue(cells[pendingRow][pendingCol].value);
				cells[pendingRow][pendingCol].value = -1;
				cells[pendingRow][pendingCol].state = -1;
				pendingFlag=false;
				ui.enqueue(0);
				break;
			case 3:
				pauseGame();
				break;
			case 4:
				onLevelEnd();
				break;
			case 5:
				// This restores cells that flashed after a completion (state 100) to normal.
				// Only the 9x9 grid is touched.
				for (int col = 0; col < cols; col++)
					for (int row = 0; row < cols; row++) {
						if (cells[col][row].state == 100)
							cells[col][row].state = 1;
					}
				break;
		}
	}
	
	public final void drawMenu(Graphics g, int index) {
		// Draws the panel of the given kind in a 128 by 128 area centred on 64.
		g.setClip(0, 0, 128, 128);
		
		String[] lines = ui.getMessages();
		int x;
		int y;
		
		switch (index) {
			
			case 0:
			case 1:
				y = 64 - Sprites.imageHeight(Sprites.IMG_MENU2) / 2;
				Sprites.drawImage(g, Sprites.IMG_MENU2, 64, y, Graphics.TOP | Graphics.HCENTER);
				
				// Text lines are 12 pixels apart and centred on y 64; three lines sit at 46, 58
				// and 70.
				for (int n=0;n<lines.length;n++)
					Sprites.drawText(g, lines[n], 64, 64-lines.length*12/2+(n * 12), Graphics.HCENTER);
				break;
				
			case 2:
			case 5:
			case 6:
				break;
				
			case 3:
				// Start panel, centred, with the level number and its target score at fixed
				// offsets inside the image.
				x = 64 - Sprites.imageWidth(Sprites.IMG_START_BUTTON) / 2;
				y = 64 - Sprites.imageHeight(Sprites.IMG_START_BUTTON) / 2;
				
				int[] xo={47, 47};
				int[] yo={23, 58};
				
				Sprites.drawImage(g, Sprites.IMG_START_BUTTON, x, y, Graphics.TOP | Graphics.LEFT);
				Sprites.drawNumber(g, level+1, xo[0]+x, yo[0]+y);
				Sprites.drawNumber(g, targetScores[level], xo[1]+x, yo[1]+y);
				break;
			
			case 4:
				// The clear panel is centred over the board width, not the screen.
				int xc=boardWidth/2-Sprites.imageWidth(Sprites.IMG_CLEAR_BUTTON)/2;
				g.setClip(0, 0, width, height);
				Sprites.drawImage(g, Sprites.IMG_CLEAR_BUTTON, xc, 15, Graphics.TOP | Graphics.LEFT);
				break;
		}
		
	}
}
