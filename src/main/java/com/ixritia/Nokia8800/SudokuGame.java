/*
 * Runs a Sudoku game of falling digit blocks: in mode 0 one player steers a single falling piece
 * into a nine-column well whose lowest nine rows form the grid, and in modes 1 and 2 players take
 * turns dropping digits from six-card hands. startGame builds the board and resumes a saved round
 * or resets the level; tick then drives slides and falling, handleInput routes keys, and each
 * landing passes through settlePiece into checkCompletions, which scores boxes, rows and columns
 * and ends rounds. These methods share the cells grid, the pieces array and the digitCounts pool.
 * RecordStores keep rounds and best scores, and mode 2 trades moves through canvas.sendMessage.
 */
package com.ixritia.Nokia8800;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import com.ixritia.nokia_s40M.Texts;

public final class SudokuGame {
  
  /** Board cells, indexed [column][row] */
  Cell[][] cells = null;
  
  /** List of currently falling pieces */
  Cell[] pieces = null;

  /** Screen bounds */
  int width = 0;
  int height = 0;
  
  /** Randomize using this generator */
  Random random;
  
  /**
   * Pixels the falling piece moves per step: 0 while paused, which also hides it in
   * drawFallingPiece, 1 normally, 3 during fast drop in mode 0, and 5 in modes 1 and 2.
   */
  int timeScale = 1;
  /**
   * Added to the drawn x so a sideways move animates from the old column. tick walks it back to 0,
   * and no falling happens until it gets there.
   */
  int slideOffset = 0;
  int slideStep = 1;
  /**
   * Starting step of every slide. tick lowers slideStep by one per frame down to 1, so a slide
   * starts fast and eases out.
   */
  static int slideSpeed = 5;
  boolean fastDrop = false;
  
  /**
   * tick refreshes it once per second. Draw code compares the time since it against 500 ms, which
   * splits each second into two halves for blinking question blocks and conflict outlines.
   */
  long lastTick = 0;
  
  /**
   * Grid width and grid height. Completion, candidate and availability checks only look at rows
   * below this value.
   */
  int boardSize = 9;
  /**
   * Total rows including the space above the grid. startGame sets 15 for mode 0 and 10 otherwise,
   * and saveGame and loadGame both walk this many rows per column.
   */
  int boardHeight = 15;
  
  /**
   * Screen y of the bottom edge of row 0; rows are laid out upward from it.
   */
  int boardY = 0;
  /**
   * Output of chooseNextDigit. It holds 1 to 9 for a digit, 101 for a question block in mode 0, 10
   * for the special piece in modes 1 and 2, or -1 when the multiplayer pool is empty.
   */
  int pendingDigit;
  
  /**
   * Pool of digits still to deal, at index d-1 for digit d. Nine of each makes 81, one full grid.
   * Draws decrement it, and mode 0 increments it whenever a digit goes back.
   */
  int[] digitCounts = {9, 9, 9, 9, 9, 9, 9, 9, 9};
  /**
   * Shatter charges. resetLevel starts it at 5, each completed row adds 1, toggleHold spends or
   * refunds one, and finishRound pays 20 points for each one left.
   */
  int    reserve           = 0;
  /**
   * Counts shatter pieces that landed; it is saved and restored with the round.
   */
  int    removed           = 0;
  /**
   * Counts placements that conflict with an existing digit; drawScorePanel shows it first.
   */
  int    blockedCount      = 0;
  /**
   * Incremented alongside the +10 award, once for each placement that conflicts with nothing.
   */
  int    errorCount        = 0;
  /**
   * Counts question blocks that landed.
   */
  int    bonusCount        = 0;
  int    score             = 0;
  /**
   * Sum of the final scores of finished levels. finishRound adds to it, and startGame clears it
   * unless a saved round is resumed.
   */
  int    totalScore        = 0;
  int    level             = 0;
  boolean finished         = false;
  boolean practice         = false;
  /**
   * Set when the target score is reached before the top grid row is full. finishOrMenu then opens
   * the game menu instead of finishing the round.
   */
  boolean failed           = false;
  /**
   * Set by updateTimeScale when canvas.canResume is true. checkCompletions then stops ending the
   * level early on reaching the target and finishes it on any full board.
   */
  boolean hintUsed         = false;
  /**
   * While true, paint and input stop, and the next tick on screen 2 calls finishRound.
   */
  boolean roundOver        = false;
  int    boxCount          = 9;
  /**
   * These per-index flags make each box, row and column score only once. resetLevel clears them,
   * and startGame clears them for modes 1 and 2.
   */
  boolean[] boxDone           = {false, false, false, false, false, false, false, false, false};
  boolean[] rowDone           = {false, false, false, false, false, false, false, false, false};
  boolean[] colDone           = {false, false, false, false, false, false, false, false, false};
                                // 0,     1,     2,     3,     4,     5,     6,    7,    8
  int[][]   boxBounds         = {{0, 0, 2, 2}, {3, 0, 5, 2}, {6, 0, 8, 2}, {0, 3, 2, 5}, {3, 3, 5, 5}, {6, 3, 8, 5}, {0, 6, 2, 8}, {3, 6, 5, 8}, {6, 6, 8, 8}};
  
  /**
   * Supplies screens, sound, the game menu, frame timing and messaging to the other side.
   */
  GameMidlet canvas;
  
  /**
   * Score needed to pass each level, from 300 rising by 200 per level. The 17 entries line up with
   * bestScores and bestSet.
   */
  static final int[] levelTargets = {
    300, 500, 700, 900, 1100, 1300, 1500, 1700, 1900, 2100, 2300, 2500, 2700, 2900, 3100, 3300, 3500
  };
    
  /**
   * Best final score per level index. finishRound updates it, and saveBest and loadBest persist
   * it.
   */
  int[] bestScores = new int[17];
  
  /**
   * resetLevel sets the entry for each level it starts; the flag is stored together with the best
   * scores.
   */
  boolean[] bestSet = new boolean[17];
  
  /**
   * 0 is the single-player falling game. 1 rotates turns among canvas.playerCount players with no
   * messages. 2 is a two-player game whose moves go through canvas.sendMessage.
   */
  int mode = 0;

  /** Should local player go first? */
  boolean localFirst = false;
  
  Player[] players;
  
  /**
   * Index of the player whose turn it is. In mode 2 the local turn is index 0 when localFirst is
   * true and index 1 otherwise.
   */
  int currentPlayer = 0;
  
  /**
   * nextPlayerIndex skips false entries; startGame sets every entry true.
   */
  boolean[] playerActive;
  
  /**
   * A permutation of 0 to 8 chosen per game. When drawing digit d leaves digitCounts[d-1] equal to
   * digitLimits[d-1], that draw becomes a 10. Multiplayer counts only ever fall, so each digit
   * yields at most one 10.
   */
  int[] digitLimits;
  
  /**
   * Multiplayer step: 0 picks a card, 1 positions the piece over a column, 2 lets it fall.
   */
  int phase = 0;
  /**
   * Hand slot under the cursor: 0 to 5 are cards and 6 is the end-turn slot.
   */
  int cursorCol = 0;
  
  Overlay overlay = null;
  
  /**
   * Cell holding a rejected multiplayer piece until handleEvent(2) returns it to the hand.
   */
  int pendingCol;
  int pendingRow;
  
  /**
   * While true, advanceFalling does not start the next card selection.
   */
  boolean awaitingConfirm = false;
  boolean inputLocked = false;
  
  /**
   * One "value:column:row:;" entry per accepted local drop this turn. advanceTurn sends it as
   * message 9, applyMoves replays that format, and resetTurn clears it.
   */
  String moveLog = "";
  
  long lastSpawn = 0;  // time of the last drop step of the falling piece

  /**
   * Seeds the generator from the clock so each run deals differently. The board itself is only
   * built by startGame.
   */
  SudokuGame(int width, int height, GameMidlet canvas) {
    this.canvas = canvas;
    this.width  = width;
    this.height = height;
    random = new Random();
    random.setSeed(System.currentTimeMillis());
    overlay = new Overlay(this);
  }

  /**
   * Must run before tick, paint or input use the board. Slide, drop and timer state is reset first
   * for every mode, and the mode-specific board and hands are built after that.
   */
  final void startGame(int level, boolean restart, int mode) {
    
    slideOffset = 0;
    slideStep = 1;
    fastDrop = false;
    this.mode = mode;
    pieces = null;
    lastTick = 0;
    lastSpawn = 0;
    roundOver = false;
    
    if (this.mode == 0) {
      
      boardSize = 9;
      boardHeight = 15;
      
      // Puts the bottom edge of row 0 at y 208.
      boardY = 208;
      
      // Cells must exist before loadGame, which writes saved state into these objects instead of
      // creating new ones.
      cells = new Cell[boardSize][boardHeight];
      
      for (int i = 0; i < boardSize; i++) {
        for (int j = 0; j < boardHeight; j++) cells[i][j] = new Cell();
      }
      
      this.level = level;
      
      // Runs before resetLevel because resetLevel saves the whole best-score table; without
      // loading first, zeros would overwrite the stored bests.
      loadBest();

      // A saved round is resumed only when the restart argument is false and loadGame finds a
      // record whose leading flag is 0. Otherwise the level restarts and totalScore is cleared.
      if (restart || !loadGame(false)) {
        
        resetLevel(this.level, true);

        totalScore = 0;

      } else {
        
        // loaded game:
        
        if (pieces == null) spawnPiece();
        
        // Re-evaluates the restored board so finished and roundOver match it. The restored done
        // flags keep boxes, rows and columns that already scored from scoring again.
        checkCompletions();
      }
      
    } else if (this.mode == 1 || this.mode == 2) {
      
      inputLocked = false;
      
      boardSize = 9;
      boardHeight = 10;
      
      boardY = 165;
      
      cells = new Cell[boardSize][boardHeight];
      
      for (int i = 0; i < boardSize; i++) {
        for (int j = 0; j < boardHeight; j++) cells[i][j] = new Cell();
      }
      
      // The hand count comes from the canvas; names start empty.
      players = new Player[canvas.playerCount];
      playerActive = new boolean[canvas.playerCount];
      for (int i = 0; i < players.length; i++) {
        players[i] = new Player("");
        players[i].score = 0;
        players[i].colorIndex = i;
        playerActive[i] = true;
      }
      currentPlayer = 0;
      
      for (int i = 0; i < boardSize; i++) {
        boxDone[i] = false;
        rowDone[i] = false;
        colDone[i] = false;
      }
      
      // A fresh permutation per game decides at which remaining count each digit turns into a 10.
      digitLimits = shuffledDigits();
      
      for (int i = 0; i < boardSize; i++) digitCounts[i] = 9;
      
      // Only mode 1 deals here. Mode 2 hands stay empty in this method.
      if (this.mode == 1) {
        
        // deal players 6 pieces each:
      
        for (int i = 0; i < players.length; i++) {
          // Six cards per player, drawn in player order. Each draw lowers the pool, so later
          // players draw from what is left.
          for (int n = 0; n < 6; n++) {
            chooseNextDigit();
            int nextPiece = pendingDigit;
            players[i].add(nextPiece);
          }
        }
      }
    }

    // Runs last so timeScale matches the mode just set up.
    updateTimeScale();
  }

  /**
   * With timeScale at 0, tick adds nothing to the piece's y and drawFallingPiece hides the piece;
   * updateTimeScale restores the speed.
   */
  final void pause() {
    timeScale = 0;
    if (mode == 0) overlay.acknowledge();
  }
  
  final void updateTimeScale() {
    // When the canvas reports canResume in mode 0, this sets hintUsed and clears finished, which
    // changes how checkCompletions ends the level.
    if (mode == 0 && canvas.canResume) {
      hintUsed = true;
      finished = false;
    }
    if (mode == 0) {
      timeScale = 1;
    } else if (mode == 1 || mode == 2) {
      timeScale = 5;
    }
  }
  
  /**
   * Mode 0 only. Fast drop moves 3 pixels per step, steps on every tick instead of every 200 ms,
   * and lowers canvas.frameDelay from 54 to 20.
   */
  final void setFastDrop(boolean fast) {
    if (mode == 0) {
      fastDrop = fast;
      timeScale = fast ? 3 : 1;
      canvas.frameDelay = fast ? 20 : 54;
    }
  }

  /**
   * Drops the board, piece and generator references and resets Gfx. startGame must run again
   * before play.
   */
  final void release() {
    cells = null;
    pieces = null;
    random = null;
    Gfx.reset();
  }

  /**
   * Returns a permutation of the zero-based values 0 to 8, and callers add 1 to get digits. The
   * remainder of nextInt lies in -8 to 8, so Math.abs gives a valid index. When a equals b the
   * swap does nothing.
   */
  final int[] shuffledDigits() {
    
    int i;
    
    // shuffle list 20 times
    int[] availableDigits = {0, 1, 2, 3, 4, 5, 6, 7, 8};
    
    for (i = 0; i < 20; i++) {
      int a = Math.abs(random.nextInt() % boardSize);
      int b = Math.abs(random.nextInt() % boardSize);
      int t = availableDigits[a];
      availableDigits[a] = availableDigits[b];
      availableDigits[b] = t;
    }
    
    return availableDigits;
  }
  
  final void chooseNextDigit() {
    
    if (mode == 0) {
      
      int i, t;
      boolean yes = false;
      int res = -1;
      
      int[] availableDigits = shuffledDigits();
      
      // question block is a rarer drop:
      t = Math.abs(random.nextInt() % 1000);
      // 90 of 1000 outcomes gives a 9% chance of a question block. No pool digit is taken for it
      // here; rerollPiece or settlePiece assigns one later.
      if (t < 90) res = 101;
      
      if (res < 0) {
      
        // determine result:
        
        for (i = 0; i < boardSize; i++) {
          // Takes the first digit, in shuffled order, that has stock and still fits the lowest
          // empty grid cell of some column.
          res = availableDigits[i] + 1;
          if (digitCounts[res - 1] > 0 && digitAvailable(res)) {
            digitCounts[res - 1]--;
            yes = true;
            break;
          }
        }
        
        // Reached when no stocked digit fits anywhere. The retry loop then picks a random stocked
        // digit regardless of fit.
        if (!yes && remainingDigits() > 0) {
          do {
            t = Math.abs(random.nextInt() % 9);
          } while (digitCounts[t] == 0);
          res = t + 1;
          digitCounts[t]--;
        }
      }
      
      pendingDigit = res;
      
    } else if (mode == 1 || mode == 2) {
        
      // Multiplayer draws ignore whether a digit fits. The first stocked digit in shuffled order
      // is taken.
      int res = -1, d, i;
      boolean yes = false;
      
      int[] availableDigits = shuffledDigits();
      
      // determine result:
      
      for (i = 0; i < boardSize; i++) {
        d = availableDigits[i] + 1;
        if (digitCounts[d - 1] > 0) {
          res = d;
          digitCounts[d - 1]--;
          // For example, with digitLimits[2] equal to 5, drawing a 3 that lowers its count from 6
          // to 5 deals a 10 instead. The count still drops, so that 3 is used up.
          if (digitCounts[res - 1] == digitLimits[res - 1]) res = 10;
          yes = true;
          break;
        }
      }
      
      // When no digit has stock the result is -1, which fillPieces and advanceTurn treat as an
      // empty pool.
      pendingDigit = yes ? res : -1;
    }
  }
  
  // total remaining pieces:
  
  final int remainingDigits() {
    // Total digits left in the pool across all nine values.
    int i, total = 0;
    for (i = 0; i < boardSize; i++) total += digitCounts[i];
    return total;
  }
  
  // spawn a 1x1 piece at its apex and let it fall:
  
  final void spawnPiece() {
    
    // No new pieces once the level has finished.
    if (finished) return;

    int i;
    pieces = new Cell[1];

    // Spawns in a random column from 0 to 8.
    i = Math.abs(random.nextInt() % 9);
    int j = 0;
    
    // Only the chosen column's top row is checked, so one full column ends the round even if
    // others have room. saveGame then stores flag 1, which loadGame refuses to resume.
    if (cells[i][boardHeight - 1].state == 1) {
      // no room left in this column: the round is over
      pieces = null;
      roundOver = true;
      saveGame();
      return;
    }
    
    // Drawn only after the space check, so no pool digit is spent on a piece that never appears.
    chooseNextDigit();
    
    pieces[0] = new Cell();
    pieces[0].state = 0;
    pieces[0].column = i;
    pieces[0].y = j * Cell.size;
    pieces[0].value = pendingDigit;
    
    // In mode 0 the only value above 9 is 101. It moves into type, leaving value 0 until a digit
    // is chosen.
    if (pieces[0].value > 9) {

      pieces[0].type = pieces[0].value;
      pieces[0].value = 0;
    }
    
    // A new piece starts without a slide animation.
    slideOffset = 0;
    
    // Gives the question block a digit that fits the lowest empty grid cell of its column.
    if (pieces[0].type == 101) {
      rerollPiece();
    }
  }

  final void handleInput(int keyCode, int action, int eventType) {

    // On the waiting side in mode 2 only the right soft key passes, so the menu stays reachable.
    if (mode == 2 && !isMyTurn() && keyCode != GameMidlet.rightSoftKey) {
      return;
    }

    // Action -5000 marks the soft keys. The right one opens the game menu and the left one acts
    // like fire; both act on press only.
    if (action == -5000 && eventType == GameMidlet.pressEvent) {
      if (keyCode == GameMidlet.rightSoftKey) {
        canvas.openGameMenu();
        return;
      } else if (keyCode == GameMidlet.leftSoftKey) {
        confirmAction();
        return;
      }
    }
      
    // Nothing else reacts while the round is over or the overlay holds input.
    if (inputReady()) {
      
      if (eventType == GameMidlet.pressEvent) {
        
        // These values match the Canvas game actions UP 1, LEFT 2, RIGHT 5, DOWN 6 and FIRE 8. Up
        // toggles shatter, a held down triggers fast drop, and fire drops or confirms.
        switch (action) {
          
          case 1:
            toggleHold();
            break;
            
          case 2:
            moveCursor(0);
            break;
            
          case 5:
            moveCursor(1);
            break;
            
          case 6:
            setFastDrop(true);
            break;

          case 8:
            confirmAction();
            break;
            
          default:
            break;
        }

      } else if (eventType == GameMidlet.releaseEvent) {

        // Releasing down ends fast drop.
        switch (action) {
          
          case 6:
            setFastDrop(false);
            break;
            
          default:
            break;
        }
      }
    }
  }
  
  final void moveCursor(int direction) {
    
    if (mode == 0) {
      
      int i;
      
      if (pieces.length < 1) return;
      // Blocked by the well's edge or by a filled neighbour at the piece's current row.
      if (!canMove(direction)) return;
      
      int n = pieces.length;
      
      switch (direction) {

            // left
        case 0:
          for (i = 0; i < n; i++) pieces[i].column--;
          // The column has already moved one cell left, so an offset of +Cell.size draws the piece
          // at its old spot, and tick slides it in.
          slideOffset = Cell.size;
          slideStep = slideSpeed;
          break;
          
          // right
        case 1:
          for (i = 0; i < n; i++) pieces[i].column++;
          slideOffset = -Cell.size;
          slideStep = slideSpeed;
          break;
      }
      
      // The column changed, so the question block picks a digit that fits the new column.
      if (pieces[0].type == 101) {
        rerollPiece();
      }
      
    } else if (this.mode == 1 || mode == 2) {
      
      switch (phase) {
        
        case 0:
          // Here the sign is the reverse of mode 0 because drawMultiplayerHints subtracts
          // slideOffset when it draws the cursor arrow.
          cursorCol += direction == 0 ? -1 : 1;
          slideOffset = Cell.size * (direction == 0 ? -1 : 1);
          slideStep = slideSpeed;
          // Wraps between slot 0 and the end-turn slot 6, flipping the slide so the arrow comes
          // from the far side.
          if (cursorCol < 0) {
            cursorCol = 6;
            slideOffset *= -1;
          } else if (cursorCol > 6) {
            cursorCol = 0;
            slideOffset *= -1;
          // skip past the empty hand slots:
          } else if (cursorCol > players[currentPlayer].count() - 1) {
            // Empty slots are skipped. With 4 cards, moving right from slot 3 gives 4, which is
            // beyond the hand, so the cursor jumps to 6; moving left from 6 gives 5, so it lands
            // on 3.
            if (direction == 0) {
              cursorCol = players[currentPlayer].count() - 1;
              return;
            } else if (direction == 1) {
              cursorCol = 6;
              return;
            }
          }
          break;
        
        case 1:
          
          switch (direction) {
                
                // left
            case 0:
              // While a piece is positioned in phase 1 only the well edges limit it; filled cells
              // do not block the move.
              if (pieces[0].column > 0) {
                pieces[0].column--;
                slideOffset = Cell.size;
                slideStep = slideSpeed;
              }
              break;
              
              // right
            case 1:
              if (pieces[0].column < boardSize - 1) {
                pieces[0].column++;
                slideOffset = -Cell.size;
                slideStep = slideSpeed;
              }
              break;
          }
          break;
      }
    }
  }
  
  final void rerollPiece() {
    
    // check if question mark exists:
    
    if (pieces[0].type == 101) {
      
      int i, j, m, n, q;
      
      // Only grid rows 0 to 8 are scanned. The first empty row is the lowest free grid cell of the
      // column, and the break after it stops the scan.
      for (i = 0; i < boardSize; i++) {
        if (cells[pieces[0].column][i].state == -1) {
          
          // (i) randomly walk through valid values:
          Vector<Integer> result = shuffle(candidatesFor(pieces[0].column, i));
          
          for (j = 0; j < result.size(); j++) {
            
            m = result.elementAt(j);

            // (ii) randomly walk through remaining list of digits:
            
            int[] remaining = shuffledDigits();
            
            // Matching q against m only succeeds when digit m has stock, so candidates that are
            // out of stock are skipped.
            for (n = 0; n < boardSize; n++) {
              q = remaining[n] + 1;
              if (digitCounts[q - 1] > 0 && m == q) {
                // take q from the collection and return the previous digit:
                int cmd = pieces[0].value;
                pieces[0].value = q;
                digitCounts[q - 1]--;
                // The block's previous digit, if any, goes back to the pool, so reassigning never
                // changes the pool's total. For example, moving from 5 to 3 gives digitCounts[2]--
                // and digitCounts[4]++.
                if (cmd > 0) digitCounts[cmd - 1]++;
                return;
              }
            }
          }
          
          break;
        }
      }
    }
    // place back in collection:
    int a = pieces[0].value;
    if (a > 0) digitCounts[a - 1]++;
    pieces[0].value = 0;
  }

  final void tick() {

    // The overlay updates on every call, even off the game screen.
    overlay.update();
    
    // Game logic only advances on screen 2.
    if (canvas.screen != 2) return;
    
    // refresh the blink timer once a second:
    
    if (System.currentTimeMillis() - lastTick >= 1000) {
      lastTick = System.currentTimeMillis();
    }
    
    // A round ended by spawnPiece or checkCompletions is wrapped up here on the next frame.
    if (roundOver) {
      finishRound();
      return;
    }

    if (slideOffset != 0) {
      // The offset moves toward 0 by the current step, and the step shrinks to 1. Starting at
      // +Cell.size with step 5, it falls by 5, 4, 3, 2 and then 1 per frame. The sign is re-read
      // every frame, so an overshoot swings back.
      slideOffset += slideStep * (slideOffset > 0 ? -1 : 1);
      if (slideStep > 1) slideStep--;
      return;
    }
    
    if (mode == 0) {
      
      if (pieces == null || roundOver) return;

      // drop every so often:
      
      if (System.currentTimeMillis() - lastSpawn >= 200 || fastDrop) {
        
        int i, n = pieces.length;

        for (i = 0; i < n; i++) pieces[i].y += timeScale;

        advanceFalling();
        
        lastSpawn = System.currentTimeMillis();
      }
      
    } else if (mode == 1 || mode == 2) {
      
      if (pieces == null || pieces.length < 1 || roundOver) return;
      
      switch (phase) {
        
        case 0:
          break;
          
        // Multiplayer pieces fall only in phase 2, by timeScale pixels per frame with no timer.
        case 2:
          pieces[0].y += timeScale;
          advanceFalling();
          break;
      }
    }
  }

  /**
   * Returns false at the well edges or when the neighbouring cell at the piece's current row holds
   * state 1. Blinking cells in state 100 do not block.
   */
  final boolean canMove(int direction) {
    
    int i, n = pieces.length;
    
    boolean yes = true;
    
    switch (direction) {
      
          // can you move to the left?
      case 0:
        for (i = 0; i < n; i++) {
          
          if (pieces[i].column == 0) {
            yes = false;
            break;
          }
          
          // y + Cell.size / 2 is the piece's centre, so the row tested is the one its centre is
          // in.
          if (pieces[i].column > 0 && cells[pieces[i].column - 1][rowAt(pieces[i].y + Cell.size / 2)].state == 1) {
            yes = false;
            break;
          }
        }
        break;
        // can you move to the right?
      case 1:
        for (i = 0; i < n; i++) {
          
          if (pieces[i].column == boardSize - 1) {
            yes = false;
            break;
          }

          if (pieces[i].column < boardSize - 1 &&  cells[pieces[i].column + 1][rowAt(pieces[i].y + Cell.size / 2)].state == 1) {
            yes = false;
            break;
          }
        }
        break;
    }
    
    return yes;
  }
  
  final int rowAt(int y) {
    // Turns a screen y into a row index counted up from boardY. A centre at boardY - Cell.size / 2
    // gives (Cell.size / 2 - Cell.size / 2) / Cell.size, which is row 0. Division truncates toward
    // zero, so points just below the board also give row 0.
    return (boardY - y - Cell.size / 2) / Cell.size;
  }
  
  final void resetLevel(int level, boolean animate) {

    int i, j;
    
    // Shows overlay 3 when a level starts outside practice.
    if (animate && !practice) showOverlay(3);
    
    score       = 0;
    // Every level starts with five shatter charges.
    reserve     = 5;
    removed     = 0;
    errorCount  = 0;
    bonusCount  = 0;
    blockedCount= 0;
    failed      = false;
    hintUsed    = false;
    finished    = false;
    
    // clear all lines:
    
    pieces = null;
    
    for (i = 0; i < boardSize; i++) {
      for (j = 0; j < boardHeight; j++) {
        // Also clears type, which ends any pending shatter animation in drawBoard.
        cells[i][j].state = -1;
        cells[i][j].type = 0;
      }
    }

    for (i = 0; i < boardSize; i++) {
      boxDone[i] = false;
      rowDone[i] = false;
      colDone[i] = false;
    }

    for (i = 0; i < boardSize; i++) digitCounts[i] = 9;
    
    // Marks the level as started and writes the table at once.
    this.bestSet[level] = true;
    saveBest();
    
    // Only practice spawns here. Otherwise the first piece waits for spawnNext through
    // handleEvent(3).
    if (practice) {
      spawnPiece();
    }
  }
  
  final Vector<Integer> shuffle(Vector<Integer> input) {
    
    // Works in place and returns the same Vector. Each of the n*2 rounds moves a random element to
    // the end. An empty Vector skips the loop, so no remainder by zero is taken.
    int i, j, n = input.size();
    Integer o;

    for (i = 0; i < n * 2; i++) {
      j = Math.abs(random.nextInt() % n);
      o = input.elementAt(j);
      input.removeElementAt(j);
      input.addElement(o);
    }
    
    return input;
  }
  
  final Vector<Integer> candidatesFor(int x, int y) {

    int i;
    Vector<Integer> result = new Vector<Integer>();
    
    for (i = 0; i < boardSize; i++) {
      // With allow 1, any existing copy in the box, row or column rules a digit out.
      if (!conflicts(x, y, i + 1, 1)) {
        // found a candidate: add to result set
        result.addElement(new Integer(i + 1));
      }
    }
    
    return result;
  }
  
  /**
   * row is the topmost occupied row of the piece's column, or -1 when the column is empty, and the
   * piece lands in row + 1.
   */
  final void settlePiece(int row, int ind) {
    
    int i;
    
    if (mode == 0) {
      
      // shatter piece: clears the cell it lands on
      if (pieces[ind].type == 100) {
        
        canvas.soundPlayer.play(4, false);
        
        if (row >= 0) {
          cells[pieces[ind].column][row].state = -1;
          cells[pieces[ind].column][row].type = 103;
          showOverlay(6);
          // stick remaining piece back into collection:
          if (row < boardSize) digitCounts[cells[pieces[ind].column][row].value - 1]++;
        }
        
        pieces = removePiece(pieces, ind);
        removed++;
        
        // Ends fast drop so the next piece falls at normal speed.
        setFastDrop(false);
      
        return;
      }
      
      cells[pieces[ind].column][row + 1].state = 1;
      cells[pieces[ind].column][row + 1].value = pieces[ind].value;

      if (pieces[ind].type == 101) {
        bonusCount++;
      }
      
      // random assignment:
      
      if (pieces[ind].type == 101 && pieces[ind].value == 0) {
        // randomly assign one of the remaining numbers:
        int[] remaining = shuffledDigits();
        for (i = 0; i < boardSize; i++) {
          if (digitCounts[remaining[i]] > 0) {
            digitCounts[remaining[i]]--;
            cells[pieces[ind].column][row + 1].value = remaining[i] + 1;
            break;
          }
        }
      }
      
      // placed above the grid: the digit goes back to the collection
      
      if (row >= 8) {
        digitCounts[cells[pieces[ind].column][row + 1].value - 1]++;
        cells[pieces[ind].column][row + 1].value = 0;
      } else if (!conflicts(pieces[ind].column, row + 1, cells[pieces[ind].column][row + 1].value, 2)) {
        score += 10;
        errorCount++;
      } else {
        canvas.soundPlayer.play(5, false);
        // A conflict costs 50, floored at 0, so a score of 30 drops to 0.
        score -= 50; if (score < 0) score = 0;
        blockedCount++;
      }
      
      // remove piece:
      
      if (pieces.length > 0) pieces = removePiece(pieces, ind);
      
    } else if (mode == 1 || mode == 2) {
      
      int l = pieces[ind].column;
      cells[l][row + 1].state = 1;
      cells[l][row + 1].value = pieces[ind].value;

      // was piece blocked?
      
      if (row < 8 && !conflicts(l, row + 1, cells[l][row + 1].value, 2)) {
       
        if (mode == 2 && !isMyTurn()) {
          // just receive move here...
          
        } else {
          players[currentPlayer].score += 0;
          if (isMyTurn()) {
            // Accepted local drops are logged and sent as message 11 in "value:column:row:" form,
            // which applyRemoteMove parses.
            moveLog += "" + pieces[ind].value + ":" + pieces[ind].column + ":" + (row + 1) + ":;";
            canvas.sendMessage(11,
              "" +
              pieces[ind].value + ":" +
              pieces[ind].column + ":" +
              (row + 1) + ":"
            );
          }
        }
        
      } else {
        
        canvas.soundPlayer.play(5, false);
        
        // remove the piece and register:
        
        pendingCol = l;
        pendingRow = row + 1;
        awaitingConfirm = true;
        
        showOverlay(2);
        
        if (mode == 2 && !isMyTurn()) {
          // On the receiving side the rejected cell is cleared right away, since no confirmation
          // happens there.
          cells[pieces[ind].column][row + 1].state = -1;
        }
        
        pieces = removePiece(pieces, ind);
        
        // send error: piece missing
        
        if (isMyTurn()) {
          // The value -1 tells the other side the drop was rejected; applyRemoteMove then changes
          // no cell.
          canvas.sendMessage(11, "-1:0:0:");
        }          
      }
      
      if (mode != 1 && !isMyTurn()) {
        
        phase = 0;
      }
      
      // In the accepted branch the piece is still present and is removed here; after a rejection
      // the array is already empty.
      if (pieces.length > 0) pieces = removePiece(pieces, ind);
    }
  }

  final boolean canAct() {
    // Ongoing play needs free input and an unfinished level.
    return inputReady() && !finished;
  }
  
  final boolean isMyTurn() {
    // Only mode 2 has turns that belong to one side; modes 0 and 1 always return false here.
    return mode == 2 && (
      (currentPlayer == 0 && localFirst) ||
      (currentPlayer == 1 && !localFirst)
    );
  }
  
  final void setRemoteMove(String moveData) {
    
    // show next piece waiting to be dropped by another player:
    
    String[] data = split(moveData, ":");
    // Builds the other side's piece from "value:column:", the form confirmAction sends as message
    // 10, and lets it fall in phase 2 so the drop is animated.
    pieces = new Cell[1];
    pieces[0] = new Cell();
    pieces[0].state = 0;
    pieces[0].column = Integer.parseInt(data[1]);
    pieces[0].y = 2 * 8;
    pieces[0].value = Integer.parseInt(data[0]);

    phase = 2;
    
    canvas.frameDelay = 10;
  }
  
  final void applyRemoteMove(String moveData) {
    
    String[] data = split(moveData, ":");
        
    int col = Integer.parseInt(data[1]);
    int row = Integer.parseInt(data[2]);
    int val = Integer.parseInt(data[0]);

    // -1 is the rejected-drop value that settlePiece sends, so no cell is filled for it.
    if (val != -1) {
      
      cells[col][row].state = 1;
      cells[col][row].value = val;
    }
    
    pieces = null;
    
    phase = 0;

    canvas.frameDelay = 54;
    
    // Checks completions after the move so the board state matches the sender's.
    checkCompletions();
  }
  
  final void endRound(boolean announce) {

    phase = 0;
    pieces = null;
    roundOver = true;
    inputLocked = false;
    
    if (announce) {
      // Sends message 13 when asked to, before the round is wrapped up locally.
      canvas.sendMessage(13, "NONE");
    }

    finishRound();
  }
  
  final boolean inputReady() {
    return !roundOver && overlay.allowsInput();
  }

  final void confirmAction() {
    
    // A press that the overlay consumes does not also move the game on.
    if (overlay.acknowledge()) {
      
      // overlay: acknowledge or clear it, don't progress game state
      
    } else {
            
      if (mode == 0) {

        // no piece falls until the next one is spawned
        if (pieces == null || pieces.length < 1) return;

        // settle the piece:

        int row = -1;
        
        // Scans the column from the top for the highest occupied cell, so the piece lands at once.
        // An empty column leaves row at -1, and the piece lands in row 0.
        for (int j = boardHeight - 1; j >= 0; j--) {
          if (cells[pieces[0].column][j].state != -1) {
           row = j;
           break;
          }
        }

        settlePiece(row, 0);

        // see if any row or column was completed:

        checkCompletions();

        // The next piece spawns only if the landing did not finish or end the level.
        if (canAct()) spawnPiece();
        
      } else if (mode == 1 || mode == 2) {

        switch (phase) {
          
          case 0:
          
            // select a piece to drop:
            
            if (cursorCol == 6) {
              // end-turn slot selected:
              canvas.showMessages(
                Texts.END_TURN_DIALOG,
                GameMidlet.CONFIRM_END_TURN
              );
              return;
            }
            
            pieces = new Cell[1];
            // The piece starts in a random column and is moved in phase 1.
            int i = Math.abs(random.nextInt() % 9);
            
            pieces[0] = new Cell();
            pieces[0].state = 0;
            pieces[0].column = i;
            pieces[0].y = 16;
            pieces[0].value = players[currentPlayer].take(cursorCol);
      
            slideOffset = 0;
      
            // drop it: phase 1
            phase = 1;
            break;

          case 1:
            
            // drop selected piece:
            phase = 2;
            // From here the piece falls 5 pixels per frame, and frameDelay 10 speeds up the frames
            // until advanceFalling restores 54.
            timeScale = 5;
            
            canvas.frameDelay = 10;

            // send move message: <number>:<column>:
            if (mode == 2) {
              canvas.sendMessage(
                10,
                "" +
                pieces[0].value + ":" + pieces[0].column + ":"
              );
            }
            break;
            
          case 2:
            break;
        }
      }
    }
  }

  final void advanceFalling() {

    // Falling stops while the overlay holds input or the level has finished.
    if (!canAct()) return;

    boolean yes = false;
    int row = -1;
    
    if (pieces.length > 0) {
      
      // register a collision:
      
      if (pieces[0].y + Cell.size < boardY) {
        for (int j = boardHeight - 1; j >= 0; j--) {
          // Lands on occupied cell j when the piece's centre, shifted by j/3, is in row j. The j/3
          // matches the one-pixel gap drawn after each group of three rows.
          if (cells[pieces[0].column][j].state  != -1 && j == rowAt(pieces[0].y + Cell.size / 2 + j / 3)) {
           yes = true;
           row = j;
           break;
          }
        }
      } else {
        // A piece whose bottom has reached boardY lands in row 0.
        yes = true;
      }
      
      if (yes) settlePiece(row, 0);
    }

    if (mode == 0) {

      // see if any row or column was completed:
      
      if (pieces.length == 0) {
        // A new piece spawns only after a landing emptied the array and completions were scored.
        checkCompletions();
        if (canAct()) spawnNext();
      }
      
    } else if (mode == 1 || mode == 2) {

      if (pieces.length == 0) {
        
        // reset timer:
        
        canvas.frameDelay = 54;

        // Next-turn checks wait until a rejected piece has been confirmed.
        if (!awaitingConfirm && canAct()) {

          // check for box completion:
          
          checkCompletions();

          // can the current player still place any digit?
          
          boolean none = false;

          // The player is stuck when the hand is empty or when every card fails digitAvailable. 10
          // cards always pass in these modes.
          int nr = players[currentPlayer].count();
          int p = 0;
          
          if (nr < 1) {

            none = true;
            
          } else {
            
            for (int i = 0; i < nr; i++) {

              if (!digitAvailable(players[currentPlayer].hand[i])) {
                p++;
              }
            }
            
            if (nr == p) {
              none = true;
            }
          }
            
          if (none) {

            // Overlay 1 reports a player who has no playable card.
            showOverlay(1);
            return;
            
          } else if (!awaitingConfirm && nr > 0) {

            phase = 0;
            // Play resumes in card selection with the cursor on a random card.
            cursorCol = Math.abs(random.nextInt() % nr);
          }
        }
      }
    }
  }
  
  /**
   * True only when all nine cells are filled and each digit 1 to 9 appears exactly once. Blinking
   * cells count as filled.
   */
  final boolean isBoxFull(int boxId) {
    
    int i, j, a, b;
    
    int[] tm = {0, 0, 0, 0, 0, 0, 0, 0, 0};
    
    a = boxBounds[boxId][2];
    b = boxBounds[boxId][3];
    
    for (i = 0; i < boardSize; i++) tm[i] = 0;
    
    for (i = boxBounds[boxId][0]; i <= a; i++) {
      for (j = boxBounds[boxId][1]; j <= b; j++) {
        if (cells[i][j].state == -1) return false;
        tm[cells[i][j].value - 1]++;
      }
    }
    
    for (i = 0; i < boardSize; i++) {
      // A duplicate shows up here as a zero count for some digit, so one filled box with two 5s
      // and no 9 fails.
      if (tm[i] != 1) return false;
    }
    
    return true;
  }
  
  /**
   * Walks cells[0..8][rowId], the same index layout markCompleted uses for 20, so the cells that
   * blink are the ones checked here.
   */
  final boolean isRowFull(int rowId) {
    
    int i;
    
    int[] tm = {0, 0, 0, 0, 0, 0, 0, 0, 0};
    
    for (i = 0; i < boardSize; i++) tm[i] = 0;
    
    for (i = 0; i < boardSize; i++) {
      if (cells[i][rowId].state == -1) return false;
      tm[cells[i][rowId].value - 1]++;
    }
    
    for (i = 0; i < boardSize; i++) {
      if (tm[i] != 1) return false;
    }
    
    return true;
  }
  
  /**
   * Walks cells[colId][0..8], matching markCompleted 30.
   */
  final boolean isColumnFull(int colId) {
    
    int i;
    
    int[] tm = {0, 0, 0, 0, 0, 0, 0, 0, 0};
    
    // Same rule as the row check, applied to one column.
    for (i = 0; i < boardSize; i++) tm[i] = 0;
    
    for (i = 0; i < boardSize; i++) {
      if (cells[colId][i].state == -1) return false;
      tm[cells[colId][i].value - 1]++;
    }
    
    for (i = 0; i < boardSize; i++) {
      if (tm[i] != 1) return false;
    }
    
    return true;
  }
  
  /**
   * Only in mode 0, on a piece with a digit, and never on a question block.
   */
  final void toggleHold() {
    
    if (mode == 0) {
      
      if (!canAct()) return;
      
      if (pieces.length < 1) return;
      if (pieces[0].type == 101) return;
      
      // Turning a shatter piece back takes its digit from the pool again and refunds the charge.
      if (pieces[0].type == 100) {
        
        pieces[0].type = 0;
        digitCounts[pieces[0].value - 1]--;
        reserve++;
        
      } else if (pieces[0].value > 0) {
        
        // Turning a digit into a shatter piece needs a charge. The digit goes back to the pool, so
        // with reserve 2 and digitCounts[6] at 3, a 7 becomes a shatter piece with 4 sevens in
        // stock and reserve 1.
        if (reserve > 0) {
          
          digitCounts[pieces[0].value - 1]++;
          pieces[0].type = 100;
          reserve--;
        }
      }
    }
  }
  
  final void checkCompletions() {
    
    if (mode == 0) {

      int i;

      // see for any boxes completed:

      for (i = 0; i < boxCount; i++) {
        // Each new box, row or column scores 100 once, guarded by its done flag.
        if (!boxDone[i] && isBoxFull(i)) {
          boxDone[i] = true;
          score += 100;
          markCompleted(10, i);
        }
      }

      for (i = 0; i < boardSize; i++) {
        if (!rowDone[i] && isRowFull(i)) {
          rowDone[i] = true;
          score += 100;
          // bonus:
          reserve++;
          markCompleted(20, i);
        }
        if (!colDone[i] && isColumnFull(i)) {
          colDone[i] = true;
          score += 100;
          markCompleted(30, i);
        }
      }

      boolean yes = true;

      // The board counts as full only when every cell of grid row 8 holds state 1; blinking cells
      // do not count.
      for (i = 0; i < boardSize; i++) {
        if (cells[i][boardSize - 1].state != 1) {
          yes = false;
          break;
        }
      }

      if (!practice) {

        if (yes) {
          // Level index 2 has target 700. A full board at 650 without hintUsed ends the round
          // lost; reaching 700 before the board fills finishes it with failed set.
          if (hintUsed || score >= levelTargets[level]) {
            finished = true;
            failed = false;
          } else {
            // board full without reaching the target: round lost
            roundOver = true;
          }
        } else if (!hintUsed && score >= levelTargets[level]) {
          // hasn't gotten out yet, but target was achieved:
          finished = true;
          failed = true;
        }

        // The end sound and panel wait until no other overlay is showing.
        if (finished && !overlay.isActive()) {
          canvas.soundPlayer.play(1, false);
          Gfx.setLayer(Gfx.gameOverPanel);
          showOverlay(4);
        }

      } else {

        // practice:

        if (finished = yes) {
          // In practice, finished follows the full-board test and the sound plays only when it is
          // true.
          canvas.soundPlayer.play(1, false);
        }
        // Practice ends exactly when the board is full.
        roundOver = yes;
      }
    
    } else if (mode == 1 || mode == 2) {
      
      int i;

      // see for any boxes completed:

      for (i = 0; i < boxCount; i++) {
        // Multiplayer completions accept 10 in place of a missing digit and award one point. In
        // mode 2 only the player's own turn credits the point; the other side's score arrives
        // separately.
        if (!boxDone[i] && boxValid(i)) {
          boxDone[i] = true;
          if (isMyTurn() || mode == 1) players[currentPlayer].score++;
          markCompleted(10, i);
        }
      }

      for (i = 0; i < boardSize; i++) {
        if (!rowDone[i] && rowValid(i)) {
          rowDone[i] = true;
          if (isMyTurn() || mode == 1) players[currentPlayer].score++;
          markCompleted(20, i);
        }
        if (!colDone[i] && colValid(i)) {
          colDone[i] = true;
          if (isMyTurn() || mode == 1) players[currentPlayer].score++;
          markCompleted(30, i);
        }
      }

      boolean yes = true;

      for (i = 0; i < boardSize; i++) {
        if (cells[i][boardSize - 1].state != 1) {
          yes = false;
          break;
        }
      }

      if (yes) {
        canvas.soundPlayer.play(1, false);
      }
    }
  }

  /**
   * Returns a new array without element which, leaving the argument untouched. A one-element array
   * gives an empty array, which callers read as the piece having landed.
   */
  final Cell[] removePiece(Cell[] pieces, int which) {
    
    // immutable remove:
    
    int len = pieces.length;
    Cell[] result = new Cell[len - 1];
    System.arraycopy(pieces, 0, result, 0, which);
    System.arraycopy(pieces, which + 1, result, which, len - which - 1);
    return result;
  }

  /**
   * Draws a ghost at the lowest empty grid cell of the piece's column. The tile differs when the
   * digit would conflict there, and a white outline surrounds it.
   */
  final void drawActivePiece(Graphics g) {
    
    int row;
    int px, py;
    int items = Cell.size - 1;
    
    for (row = 0; row < boardSize; row++) {
      
      if (cells[pieces[0].column][row].state == -1) {
        
        // render shadow:
        
        px = Cell.size * pieces[0].column + pieces[0].column / 3 + 1 + 32;
        py = boardY - (row + 1) * Cell.size - row / 3 + 1;
        
        g.setClip(px, py, items, items);
        
        if (conflicts(pieces[0].column, row, pieces[0].value, 1)) {
          // cannot place piece:
          Gfx.drawImage(g, Gfx.tiles, px - items * 5, py - items, 20);
        } else {
          Gfx.drawImage(g, Gfx.tiles, px - items * 4, py - items, 20);
        }
        
        g.setClip(px - 1, py - 1, items + 1, items + 1);
        g.setColor(0x00ffffff);
        g.drawRect(px - 1, py - 1, items, items);
        
        return;
      }
    }
  }
  
  final int boxIndexAt(int x, int y) {
    int i;
    for (i = 0; i < boardSize; i++) {
      if (x >= boxBounds[i][0] && x <= boxBounds[i][2] &&
          y >= boxBounds[i][1] && y <= boxBounds[i][3]) {
        return i;
      }
    }
    // Out-of-range coordinates map to box 0.
    return 0;
  }
  
  /**
   * kind is 10 for a box, 20 for a row and 30 for a column. Marked cells take state 100 and blink
   * until handleEvent(5) sets them back to 1.
   */
  final void markCompleted(int kind, int index) {
    int i, j;
    
    // Plays a sound for every completion, including those made by the other side.
    canvas.soundPlayer.play(3, false);
    
    switch (kind) {
      case 10: // box
        for (i = boxBounds[index][0]; i <= boxBounds[index][2]; i++) {
          for (j = boxBounds[index][1]; j <= boxBounds[index][3]; j++) cells[i][j].state = 100;
        }
        break;
      case 20: // column
        for (i = 0; i < boardSize; i++) cells[i][index].state = 100;
        break;
      case 30: // row
        for (i = 0; i < boardSize; i++) cells[index][i].state = 100;
        break;
      default:
        break;
    }
    
    showOverlay(5);
    
    // Sends the local player's score as message 12 after a completion on the local turn.
    if (isMyTurn()) {
      canvas.sendMessage(12, "" + players[localFirst ? 0 : 1].score);
    }
  }
  
  final boolean conflicts(int col, int row, int value, int allow) {
    
    // Values above 9, meaning 10 and 101, never conflict.
    if (value > 9) return false;
    
    int i, j, k, tot = 0;
    
    k = boxIndexAt(col, row);
    
    for (i = boxBounds[k][0]; i <= boxBounds[k][2]; i++) {
      for (j = boxBounds[k][1]; j <= boxBounds[k][3]; j++) {
        if (!(cells[i][j].state == -1) && cells[i][j].value == value) {
          tot++;
        }
      }
    }
    
    // A conflict is found when any single group, whether box, row or column, holds allow or more
    // copies. Blinking cells still count because only state -1 is skipped.
    if (tot >= allow) {
      return true;
    }
    
    tot = 0;
    
    for (i = 0; i < boardSize; i++) {
      if (!(cells[i][row].state == -1) && cells[i][row].value == value) {
        tot++;
      }
    }
    
    if (tot >= allow) {
      return true;
    }
    
    tot = 0;
    
    for (j = 0; j < boardSize; j++) {
      if (!(cells[col][j].state == -1) && cells[col][j].value == value) {
        tot++;
      }
    }
    
    if (tot >= allow) {
      return true;
    }
    
    return false;
  }
  
  /**
   * Only the lowest empty grid cell of each column counts, because pieces can only land there.
   */
  final boolean digitAvailable(int value) {
    // check whether this value can be used at all in the map:
    
    int i, k, t = boardSize, tot = 1;
    
    if (mode == 1 || mode == 2) {
    
      if (value == 10) {
        return true;
      }
    }
    
    // Within each column the scan stops at the first empty row. Since t starts at 9, any fitting
    // empty row sets tot to 0, so one fitting column makes the result true.
    for (i = 0; i < boardSize; i++) {
      for (k = 0; k < boardSize; k++) {
        if (cells[i][k].state == -1) {
          if (!conflicts(i, k, value, 1)) {
            if (k < t) {
              t = k;
              tot = 0;
            }
          }
          break;
        }
      }
    }

    // found a free spot that accepts this value:
    if (tot == 0) return true;
    
    return false;
  }

  /**
   * Same as spawnPiece.
   */
  final void spawnNext() {
    spawnPiece();
  }
  
  final void finishOrMenu() {
    if (finished || roundOver) {
      // When failed is set the game menu opens; otherwise the round is wrapped up.
      if (failed) canvas.openGameMenu(); else {
        finishRound();
      }
    }
  }
  
  final void drawFallingPiece(Graphics g) {
    
    // Nothing is drawn while paused, when no piece exists, or when the array is empty.
    if (timeScale > 0 && pieces != null && pieces.length > 0) {
      
      int px = Cell.size * pieces[0].column + pieces[0].column / 3 + 1 + slideOffset + 32;
      int py = pieces[0].y;
      
      int items = Cell.size - 1;
      
      // The ghost appears only in practice.
      if (practice) drawActivePiece(g);
      
      g.setClip(px, py, items, items);
      
      if (pieces[0].type == 100) {
        // The clip to one cell and the offset px - items*k select frame k of the tile sheet, and
        // py - items selects its second row. Digit d uses frame d-1 of the first row, and anchor
        // 20 is Graphics.TOP | LEFT.
        Gfx.drawImage(g, Gfx.tiles, px, py - items, 20);
      } else if (pieces[0].type == 101) {
        
        // question mark block
        
        if (System.currentTimeMillis() - lastTick < 500 && !fastDrop) {
          // During the first half of each second a question block shows its chosen digit, or frame
          // 3 of the second row when it has none; during the other half it shows frame 1.
          if (pieces[0].value < 1) {
            // first frame:
            Gfx.drawImage(g, Gfx.tiles, px - items * 3, py - items, 20);
          } else {
            Gfx.drawImage(g, Gfx.tiles, px - items * (pieces[0].value - 1), py, 20);
          }
        } else {
          Gfx.drawImage(g, Gfx.tiles, px - items, py - items, 20);
        }

        g.setClip(px - 1, py - 1, items + 1, items + 1);
        // The outline takes a new random colour on every frame.
        g.setColor(Math.abs(random.nextInt() % 256), Math.abs(random.nextInt() % 256), Math.abs(random.nextInt() % 256));
        g.drawRect(px - 1, py - 1, items, items);
        
      } else if (pieces[0].value > 0) {
        
        Gfx.drawImage(g, Gfx.tiles, px - items * (pieces[0].value - 1), py, 20);
      }
    }
  }
  
  final void drawBoard(Graphics g) {
    
    int i, j, px, py;
    int items = Cell.size - 1;
    
    long uptime = overlay.elapsed();
    
    for (j = 0; j < boardHeight; j++) {
      for (i = 0; i < boardSize; i++) {
        
        // A shattered cell plays five-frame steps of 200 ms on overlay.elapsed. Its type is
        // cleared after more than a second, so the animation stops.
        if (cells[i][j].type == 103) {
          // draw shatter cell:
          px = Cell.size * i + i / 3 + 1 + 32;
          py = boardY - (j + 1) * Cell.size - j / 3 + 1;
          // play a shatter animation:
          g.setClip(px, py, items, items);
          Gfx.drawImage(g, Gfx.shatterFrames, px - items * (int) (uptime / 200), py, 20);
          // switch it off after it runs a couple of times:
          if (uptime > 1000) {
            cells[i][j].type = 0;
          }
        }
        
        if (!(cells[i][j].state == -1)) {

          px = Cell.size * i + i / 3 + 1 + 32;
          py = boardY - (j + 1) * Cell.size - j / 3 + 1;
          
          g.setClip(px, py, items, items);
          
          // Rows from 9 up, above the grid, are drawn with the filler tile whatever their value.
          if (j >= boardSize) {
            Gfx.drawImage(g, Gfx.tiles, px - items * 6, py - items, 20);
          } else {
            // Completed cells alternate every 500 ms between the highlight tile and their digit.
            if (cells[i][j].state == 100 && ((uptime / 500) % 2) < 1) {
              Gfx.drawImage(g, Gfx.tiles, px - items * 2, py - items, 20);
            } else {
              Gfx.drawImage(g, Gfx.tiles, px - items * (cells[i][j].value - 1), py, 20);
            }
            // draw conflict indicator
            
            if (cells[i][j].state == 1 && (System.currentTimeMillis() - lastTick >= 500 || fastDrop)) {
              
              if (conflicts(i, j, cells[i][j].value, 2)) {
                // draw a red stroke or border around the element
                g.setClip(px - 1, py - 1, items + 1, items + 1);
                g.setColor(0xff0000);
                g.drawRect(px - 1, py - 1, items, items);
              }
            }
          }
        }
      }
    }
  }
  
  /**
   * The multiplayer board drawing. It has no above-grid filler and draws 10 pieces with frame 1 of
   * the second row.
   */
  final void drawFilledCells(Graphics g) {
    
    int i, j, px, py;
    int items = Cell.size - 1;
    
    long uptime = overlay.elapsed();
    
    for (j = 0; j < boardHeight; j++) {
      for (i = 0; i < boardSize; i++) {
        
        if (cells[i][j].state != -1) {

          px = Cell.size * i + i / 3 + 1 + 32;
          py = boardY - (j + 1) * Cell.size - j / 3 + 1;
          
          g.setClip(px, py, items, items);
          
          if (cells[i][j].state == 100 && ((uptime / 500) % 2) < 1) {
            Gfx.drawImage(g, Gfx.tiles, px - items * 2, py - items, 20);
          } else {
            if (cells[i][j].value == 10) Gfx.drawImage(g, Gfx.tiles, px - items, py - items, 20); else
            if (cells[i][j].value < 10) Gfx.drawImage(g, Gfx.tiles, px - items * (cells[i][j].value - 1), py, 20);
          }
          
          if (cells[i][j].state == 1 && (System.currentTimeMillis() - lastTick >= 500 || fastDrop)) {
            
            if (conflicts(i, j, cells[i][j].value, 2)) {
              // draw a red stroke or border around the element
              g.setClip(px - 1, py - 1, items + 1, items + 1);
              g.setColor(0xff0000);
              g.drawRect(px - 1, py - 1, items, items);
            }
          }
        }
      }
    }
  }
  
  /**
   * Draws the multiplayer piece while it is positioned or falling. In phase 1 an arrow icon
   * appears under it.
   */
  final void drawSlidingPiece(Graphics g) {
    
    if (phase == 0) return;
    
    if (pieces != null && pieces.length > 0) {
      
      int px = Cell.size * pieces[0].column + pieces[0].column / 3 + 1 + 32;
      int py = pieces[0].y;
      int items = Cell.size - 1;
      
      if (slideOffset != 0) px += slideOffset;

      g.setClip(px, py, items, items);
      
      if (pieces[0].value == 10) {
        Gfx.drawImage(g, Gfx.tiles, px - items, py - items, 20);
      } else {
        Gfx.drawImage(g, Gfx.tiles, px - items * (pieces[0].value - 1), py, 20);
      }
      
      if (phase == 1) {
        // show arrow icon underneath:
        Gfx.drawIcon(g, -3, px + Cell.size / 2 - 4, py + Cell.size - 2);
      }
    }
  }
  
  final void drawQueue(Graphics g) {
    
    int px, py;
    int items = Cell.size - 1;
    
    int actualPlayer = currentPlayer;
    
    // Mode 2 always shows the local hand, index 0 when localFirst and 1 otherwise, even during the
    // other side's turn.
    if (mode == 2) actualPlayer = localFirst ? 0 : 1;
    
    int nr = players[actualPlayer].count();
    
    px = Cell.size * 3 / 2 - 5 + 32;
    py = boardY + Cell.size / 2;
    
    for (int i = 0; i < nr; i++) {
      int nc = players[actualPlayer].hand[i];
      int fx = px + Cell.size * i;
      g.setClip(fx, py, items, items);
      if (nc > 0 && nc < 10) {
        Gfx.drawImage(g, Gfx.tiles, fx - items * (nc - 1), py, 20);
      } else if (nc == 10) {
        Gfx.drawImage(g, Gfx.tiles, fx - items, py - items, 20);
      }
    }
    
    // The end-turn slot sits in position 6, one cell after the last possible card, and only the
    // player who is moving sees it.
    if (isMyTurn() || mode == 1) {
      // element 7: the end-turn slot
      int fx = px + Cell.size * 6;
      g.setClip(fx, py, items, items);
      Gfx.drawImage(g, Gfx.tiles, fx - items * 7, py - items, 20);
    }
  }
  
  final void drawMultiplayerHints(Graphics g) {
    
    if (isMyTurn() || mode == 1) {
      
      int px = Cell.size * 3 / 2 - 5 + 32;
      int items = Cell.size - 1;
      
      switch (phase) {
        
        case 0:
          int py = boardY + Cell.size / 2;
          // Highlights the card under the cursor. The arrow subtracts slideOffset so it slides in
          // from the previous slot.
          int fx = px + Cell.size * cursorCol;
          
          g.setClip(fx - 1, py - 1, items + 1, items + 1);
          g.setColor(0xffee00);
          g.drawRect(fx - 1, py - 1, items, items);
          
          g.setClip(0, 0, width, height);
          Gfx.drawText(g, "Select", 2, height - 2 - 9, Graphics.LEFT);
          
          Gfx.drawIcon(g, -3, fx + Cell.size / 2 - 5 - slideOffset, py - 8);
          break;
          
        case 1:
          g.setClip(0, 0, width, height);
          Gfx.drawText(g, "Drop", 2, height - 2 - 9, Graphics.LEFT);
          break;
      }
    }

    // The waiting side sees the other player's name centred on x 104.
    if (mode == 2 && !isMyTurn()) {
      String waiting = "Waiting for";
      Gfx.drawText(g, waiting, 104 - Gfx.textWidth(waiting) / 2, 5, Graphics.LEFT);
      String who = "player " + (localFirst ? players[1].name : players[0].name);
      Gfx.drawText(g, who, 104 - Gfx.textWidth(who) / 2, 19, Graphics.LEFT);
    }
  }
  
  final void paint(Graphics g) {
    
    // Painting stops once the round is over.
    if (cells == null || roundOver) return;
    
    g.setClip(0, 0, width, height);
    
    if (mode == 0) {
      Gfx.drawImage(g, Gfx.background, 0, 0, 20);
    } else if (mode == 1 || mode == 2) {
      Gfx.drawImage(g, Gfx.multiBackground, 0, 0, 20);
    }
    
    // side panel:
    
    if (mode == 0) {
      drawScorePanel(g);
    } else if (mode == 1 || mode == 2) {
      drawPlayerPanel(g);
    }
    
    if (mode == 0) {
      drawBoard(g);
      drawFallingPiece(g);
    } else if (mode == 1 || mode == 2) {
      drawFilledCells(g);
      drawSlidingPiece(g);
      // next piece panel:
      drawQueue(g);
      // overlays:
      drawMultiplayerHints(g);
    }

    // The overlay is drawn last so it covers the board.
    overlay.paint(g);
  }
  
  final void drawPlayerPanel(Graphics g) {
    
    // The first pair of y positions is for the current player, and the remaining three pairs have
    // room for three other players.
    int[] y0 = {21, 53, 94, 110, 122, 139, 151, 168};
    
    int j;

    // draw highlight for current active player:

    g.setColor(Player.colors[players[currentPlayer].colorIndex]);

    g.fillRect(162, 23, 45, 12);

    g.setColor(0x00ffffff);
    g.setFont(Gfx.boldFont);

    Gfx.drawText(g, players[currentPlayer].name, 185, y0[0] + 4, 1);
    
    Gfx.drawIcon(g, players[currentPlayer].score, 185, y0[1]);
    
    g.setClip(0, 0, width, height);
    
    j = 0;    

    for (int i = 0; i < players.length; i++) {

      if (i != currentPlayer) {

        Gfx.drawText(g, players[i].name, 185, y0[2 + j * 2] + 4, 1);
        Gfx.drawIcon(g, players[i].score, 185, y0[2 + j * 2 + 1]);
        g.setClip(0, 0, width, height);
        j++;
      }
    }
  }
  
  final void drawScorePanel(Graphics g) {
    
    int[] y0 = {24, 53, 82, 110, 139, 168};
    
    Gfx.drawIcon(g, blockedCount, 185, y0[0]);

    Gfx.drawIcon(g, score, 185, y0[1]);
    
    // Practice shows no target, level or best score.
    if (!practice) {
      Gfx.drawIcon(g, levelTargets[level], 185, y0[2]);
      Gfx.drawIcon(g, level + 1, 185, y0[3]);
      Gfx.drawIcon(g, bestScores[level], 185, y0[5]);
    }

    Gfx.drawIcon(g, reserve, 185, y0[4]);

    g.setClip(0, 0, width, height);
  }

  final void finishRound() {

    // The ending sound plays only for rounds that ended as over, not for finished levels.
    if (roundOver) {
      canvas.soundPlayer.play(2, false);
    }
    
    if (mode == 0) {
      // Each unused charge is worth 20, so a score of 420 with 3 charges left becomes 480.
      score += reserve * 20;
      totalScore += score;
      canvas.setScreen(7);
      if (bestScores[this.level] < score) {
        bestScores[this.level] = score;
        saveBest();
      }
    } else if (mode == 1 || mode == 2) {
      // sort players by their scores:
      sortPlayers(true);
      canvas.setScreen(7);
    }
  }
  
  final void saveGame() {

    RecordStore recordStore = null;

    // Only non-practice mode 0 rounds are saved.
    if (practice || mode != 0) return;

    System.out.println("game saving");

    try {
      
      try {
        // Deleting first keeps the store at a single record; the error when no store exists yet is
        // ignored.
        RecordStore.deleteRecordStore("sdtdx g0");
      } catch (Exception io) {}

      try {

        recordStore = RecordStore.openRecordStore("sdtdx g0", true);

        // serialise:

        ByteArrayOutputStream outputBuffer = new ByteArrayOutputStream();
        DataOutputStream dataStream = new DataOutputStream(outputBuffer);

        int i, j;

        int rv = 0;

        // Flag 1 marks a round that is over. No other fields are written for it, and loadGame will
        // not resume it.
        if (roundOver) {
          rv = 1;
        }

        dataStream.writeInt(rv);

        if (!roundOver) {

          dataStream.writeInt(score);
          dataStream.writeInt(totalScore);
          dataStream.writeInt(level);
          dataStream.writeInt(reserve);
          dataStream.writeInt(removed);
          dataStream.writeInt(errorCount);
          dataStream.writeInt(bonusCount);
          dataStream.writeInt(blockedCount);

          dataStream.writeBoolean(failed);
          dataStream.writeBoolean(hintUsed);

          // Field order here must match the reads in loadGame exactly. The flags are written per
          // index in box, column, row order.
          for (i = 0; i < boardSize; i++) dataStream.writeInt(digitCounts[i]);

          for (i = 0; i < boardSize; i++) {
            dataStream.writeBoolean(boxDone[i]);
            dataStream.writeBoolean(colDone[i]);
            dataStream.writeBoolean(rowDone[i]);
          }

          // cells...
          for (i = 0; i < boardSize; i++) {
            // Each column writes boardHeight rows, so a load must use the same board height.
            for (j = 0; j < boardHeight; j++) {
              dataStream.writeInt(cells[i][j].state);
              dataStream.writeInt(cells[i][j].value);
            }
          }

          // write the active piece too:
          if (pieces != null && pieces.length > 0) {
            // Only column, y and value are stored, not the piece type. A missing piece is written
            // as three -1 values.
            dataStream.writeInt(pieces[0].column);
            dataStream.writeInt(pieces[0].y);
            dataStream.writeInt(pieces[0].value);
          } else {
            dataStream.writeInt(-1);
            dataStream.writeInt(-1);
            dataStream.writeInt(-1);
          }
        }

        recordStore.addRecord(outputBuffer.toByteArray(), 0, outputBuffer.size());

        dataStream.close();
        outputBuffer.close();

      } finally {
        recordStore.closeRecordStore();
      }

    } catch (Exception e) {
      e.printStackTrace();
    }
  }
  
  final void saveBest() {

    RecordStore recordStore = null;

    try {

      try {
        RecordStore.deleteRecordStore("sdtdx LH");
      } catch (Exception io) {}

      try {

        recordStore = RecordStore.openRecordStore("sdtdx LH", true);

        // serialise:

        ByteArrayOutputStream outputBuffer = new ByteArrayOutputStream();
        DataOutputStream dataStream = new DataOutputStream(outputBuffer);

        int i;

        // Writes 17 pairs of score and set flag, in the order loadBest reads them.
        for (i = 0; i <= 16; i++) {
          dataStream.writeInt(bestScores[i]);
          dataStream.writeBoolean(this.bestSet[i]);
        }

        recordStore.addRecord(outputBuffer.toByteArray(), 0, outputBuffer.size());

        dataStream.close();
        outputBuffer.close();

      } finally {
        recordStore.closeRecordStore();
      }

    } catch (Exception e) {
      e.printStackTrace();
    }
  }
  
  final void loadBest() {

    RecordStore recordStore = null;

    try {

      int i;

      // Zeros come first, so a missing store leaves an empty table.
      for (i = 0; i <= 16; i++) {
        bestScores[i] = 0;
        bestSet[i] = false;
      }

      try {

        recordStore = RecordStore.openRecordStore("sdtdx LH", false);

        // normally only one record per recordStore...

        RecordEnumeration recordEnumeration = recordStore.enumerateRecords(null, null, false);

        while (recordEnumeration.hasNextElement()) {

          byte[] buffer = recordEnumeration.nextRecord();
          ByteArrayInputStream bs = new ByteArrayInputStream(buffer);
          DataInputStream datastream = new DataInputStream(bs);

          for (i = 0; i <= 16; i++) {
            try {
              // A short record fails partway, and each remaining entry stays at zero.
              bestScores[i] = datastream.readInt();
              bestSet[i] = datastream.readBoolean();
            } catch (Exception t) {
              bestScores[i] = 0;
              bestSet[i] = false;
            }
          }

          datastream.close();
          bs.close();

          // just one...
          break;
        }

      } finally {
        recordStore.closeRecordStore();
      }

    } catch (Exception e) {

    }
  }
  
  /**
   * With check true it only reports whether a resumable record (flag 0) exists and changes no
   * state. Otherwise it restores the round. cells must already be allocated with the saved
   * boardSize and boardHeight.
   */
  final boolean loadGame(boolean check) {

    RecordStore recordStore = null;

    boolean yes = false;

    try {

      try {

        recordStore = RecordStore.openRecordStore("sdtdx g0", false);

        // single record per store:

        RecordEnumeration recordEnumeration = recordStore.enumerateRecords(null, null, false);

        while (recordEnumeration.hasNextElement()) {

          byte[] buffer = recordEnumeration.nextRecord();
          ByteArrayInputStream bs = new ByteArrayInputStream(buffer);
          DataInputStream datastream = new DataInputStream(bs);

          int i, j, k;

          // The leading flag is 0 for a resumable round and 1 for a round that was over.
          k = datastream.readInt();

          // A non-zero flag outside check mode leaves the result false, so startGame resets the
          // level instead.
          if (!check && k == 0) {

            score = datastream.readInt();
            totalScore = datastream.readInt();
            this.level = datastream.readInt();

            reserve = datastream.readInt();
            removed = datastream.readInt();
            errorCount = datastream.readInt();
            bonusCount = datastream.readInt();
            blockedCount = datastream.readInt();

            failed = datastream.readBoolean();
            hintUsed = datastream.readBoolean();

            // Reads happen in the same order saveGame writes them.
            for (i = 0; i < boardSize; i++) digitCounts[i] = datastream.readInt();

            for (i = 0; i < boardSize; i++) {
              boxDone[i] = datastream.readBoolean();
              colDone[i] = datastream.readBoolean();
              rowDone[i] = datastream.readBoolean();
            }

            // standing blocks...
            for (i = 0; i < boardSize; i++) {
              for (j = 0; j < boardHeight; j++) {
                cells[i][j].state = datastream.readInt();
                cells[i][j].value = datastream.readInt();
              }
            }

            // active piece
            pieces = new Cell[1];
            pieces[0] = new Cell();
            pieces[0].column = datastream.readInt();
            pieces[0].y = datastream.readInt();
            pieces[0].value = datastream.readInt();

            // Column -1 means no piece was in play, and startGame then spawns one.
            if (pieces[0].column == -1) pieces = null;

            yes = true;

          } else if (check) {

            yes = k == 0;
          }

          datastream.close();
          bs.close();

          // just one...
          break;
        }

      } finally {
        recordStore.closeRecordStore();
      }

    } catch (Exception e) {

    }

    return yes;
  }
  
  // completion checks where a 10 block stands in for any missing digit:
  
  final boolean colValid(int colId) {
    
    int i;
    
    int[] tm = {0, 0, 0, 0, 0, 0, 0, 0, 0};
    
    // Counts 10 pieces, each of which can stand in for one missing digit.
    int ball = 0;
    
    for (i = 0; i < boardSize; i++) tm[i] = 0;
    
    for (i = 0; i < boardSize; i++) {
      if (cells[colId][i].state == -1) return false;
      
      if (cells[colId][i].value < 10) tm[cells[colId][i].value - 1]++; else
      if (cells[colId][i].value == 10) ball++;
    }
    
    for (i = 0; i < boardSize; i++) {
      if (tm[i] > 1) return false;
      // Duplicates fail, and each missing digit uses up one 10. Digits 1 to 7 once each plus two
      // 10s pass; with one 10 the second missing digit finds none left and fails.
      if (tm[i] < 1) if(ball-- < 1) return false;
    }
    
    return true;
  }
  
  final boolean rowValid(int rowId) {
    
    int i;
    
    int[] tm = {0, 0, 0, 0, 0, 0, 0, 0, 0};
    
    int ball = 0;
    
    for (i = 0; i < boardSize; i++) tm[i] = 0;
    
    for (i = 0; i < boardSize; i++) {
      if (cells[i][rowId].state == -1) return false;

      if (cells[i][rowId].value < 10) tm[cells[i][rowId].value - 1]++; else
      if (cells[i][rowId].value == 10) ball++;
    }
    
    // Same rule as the column check, across one row.
    for (i = 0; i < boardSize; i++) {
      if (tm[i] > 1) return false;
      if (tm[i] < 1) if(ball-- < 1) return false;
    }
    
    return true;
  }
  
  final boolean boxValid(int boxId) {
    
    int i, j, a, b;
    
    int[] tm = {0, 0, 0, 0, 0, 0, 0, 0, 0};
    
    a = boxBounds[boxId][2];
    b = boxBounds[boxId][3];
    
    int ball = 0;
    
    for (i = 0; i < boardSize; i++) tm[i] = 0;
    
    for (i = boxBounds[boxId][0]; i <= a; i++) {
      for (j = boxBounds[boxId][1]; j <= b; j++) {
        if (cells[i][j].state == -1) return false;
        
        if (cells[i][j].value < 10) tm[cells[i][j].value - 1]++; else
        if (cells[i][j].value == 10) ball++;
      }
    }
    
    // Same rule as the column check, across one box.
    for (i = 0; i < boardSize; i++) {
      if (tm[i] > 1) return false;
      if (tm[i] < 1) if(ball-- < 1) return false;
    }
    
    return true;
  }
  
  /**
   * Draws count pieces and sends each one as message 8. -1 is sent when the pool is empty.
   */
  final void sendPieces(int count) {
    for (int i = 0; i < count; i++) {
      chooseNextDigit();
      canvas.sendMessage(8, "" + pendingDigit);
    }
  }
  
  final void fillPieces() {
    // Refills player 0 to six cards and stops early when the pool returns -1.
    while (players[0].count() < 6) {
      chooseNextDigit();
      int next = pendingDigit;
      if (next == -1) return;
      players[0].add(next);
    }
  }
  
  final void advanceTurn() {
    
    int i;
    
    // In mode 2 without localFirst the hand is not refilled here; instead message 7 sends the
    // number of cards needed.
    if (!(mode == 2 && !localFirst)) {
      while (players[currentPlayer].count() < 6) {
        chooseNextDigit();
        int next = pendingDigit;
        if (next == -1) break;
        players[currentPlayer].add(next);
      }
    } else {
      canvas.sendMessage(7, "" + (6 - players[currentPlayer].count()));
    }

    if (mode == 2) {

      if (!localFirst) {
        canvas.sendMessage(6, "NONE");
      } else {
        canvas.sendMessage(4, "NONE");
      }

      // The turn passes to the other side's index, and the local move log goes out as message 9.
      currentPlayer = localFirst ? 1 : 0;

      phase = 0;
      canvas.sendMessage(9, moveLog);
      if (canvas.screen != 2) canvas.setScreen(2);

      return;
    }

    i = nextPlayerIndex();
    
    // In mode 1 the round ends when the next player cannot play any card.
    roundOver = isPlayerDone(i);

    if (!roundOver) {

      canvas.setScreen(14);

      currentPlayer = i;
      phase = 0;
    } else {

      finishRound();
    }
  }
  
  final void resetTurn() {

    // Makes it the local player's turn and clears the log and any pending rejection.
    currentPlayer = localFirst ? 0 : 1;
    phase = 0;
    
    moveLog = "";

    pieces = null;
    awaitingConfirm = false;
  }
  
  final int nextPlayerIndex() {

    int modifier = 1;

    // Searches for the next active index after the current one, then wraps from 0 up to the
    // current one. With 3 players all active and current 2, it returns 0. It returns 0 when no
    // player is active.
    int i = currentPlayer + modifier;

    while (i < playerActive.length) {
      if (playerActive[i]) return i; else {
        i += modifier;
      }
    }

    for (i = 0; i <= currentPlayer; i++) {
      if (playerActive[i]) return i;
    }
    
    return 0;
  }
  
  final boolean isPlayerDone(int playerId) {

    int total = 0;
    int p = 0;

    // Also true for an empty hand or an inactive player, since both counts stay 0.
    if (playerActive[playerId]) {

      int nr = players[playerId].count();
      for (int i = 0; i < nr; i++) {
        total++;
        if (!digitAvailable(players[playerId].hand[i])) p++;
      }
    }
    
    if (total == p) {
      return true;
    }
    
    return false;
  }
  
  public final void handleEvent(int eventType) {

    switch (eventType) {
      
      case 0:
        advanceTurn();
        return;

      case 1:
        advanceTurn();
        return;
        
      case 2:
        // give the rejected piece back to the player, resume play:
        
        players[currentPlayer].add(cells[pendingCol][pendingRow].value);
        // Empties the rejected cell so it can be filled again.
        cells[pendingCol][pendingRow].value = -1;
        cells[pendingCol][pendingRow].state = -1;
        awaitingConfirm = false;
        showOverlay(0);
        return;
        
      case 3:
        spawnNext();
        return;
        
      case 4:
        finishOrMenu();
        break;
        
      case 5:
        // end of the completion blink:
        int i, j;
        // Ends the completion blink by setting grid cells in state 100 back to 1.
        for (i = 0; i < boardSize; i++) {
          for (j = 0; j < boardSize; j++) {
            if (cells[i][j].state == 100) cells[i][j].state = 1;
          }
        }
        return;

      default:
        break;
    }
  }
  
  final void showOverlay(int what) {
    
    // on the waiting side only the completion notice is shown:
    if (mode == 2 && !isMyTurn() && what != 5) {
      return;
    }

    overlay.show(what);
  }

  /** sort the player list descending by total score, or number of completions  */
  final void sortPlayers(boolean byScore) {
    
    int last, newNo;
    
    // Each slot i receives the highest remaining score: whenever a later player beats the best
    // seen so far, the two swap. The result is in descending order.
    for (int i = 0; i < players.length; i++) {

      last = byScore ? players[i].score : players[i].rankScore();
      newNo = last;

      for (int j = i + 1; j < players.length; j++) {

        boolean changed = false;

        if (byScore && players[j].score > newNo) {
          newNo = players[j].score;
          changed = true;
        } else if (!byScore && players[j].rankScore() > newNo) {
          newNo = players[j].rankScore();
          changed = true;
        }

        if (changed) {
          // swap positions
          Player pd = players[i];
          players[i] = players[j];
          players[j] = pd;
        }
      }
    }
  }

  final int activePlayerCount() {
    int na = players.length;
    // Counts the players whose active flag is true.
    for (int i = 0; i < players.length; i++) {
      if (!playerActive[i]) na--;
    }
    return na;
  }

  final void applyMoves(String moveLog) {
    
    int i;

    // Replays a move log, filling each logged cell. An empty log splits into no entries and
    // changes nothing.
    String[] data = split(moveLog, ";");
    
    for (i = 0; i < data.length; i++) {
      String[] m = split(data[i], ":");
      cells[Integer.parseInt(m[1])][Integer.parseInt(m[2])].value = Integer.parseInt(m[0]);
      cells[Integer.parseInt(m[1])][Integer.parseInt(m[2])].state = 1;
    }
  }

  /**
   * Splits on the first character of delimiter. Every token must be followed by that character,
   * so the input has to end with it. Example: "5:2:7:" gives {"5", "2", "7"}, and "" gives an
   * empty array.
   */
  final String[] split(String text, String delimiter) {

    int i, delimCount = 0;
    int len = text.length();

    // Counting the delimiters first sizes the result array.
    for (i = 0; i < len; i++) {
      if (text.charAt(i) == delimiter.charAt(0)) delimCount++;
    }

    String[] data = new String[delimCount];

    int end, next = 0;
    String token;

    while (text.length() > 0) {
      end = text.indexOf(delimiter.charAt(0));
      token = text.substring(0, end);
      data[next++] = token;
      text = text.substring(end + 1);
    }

    return data;
  }

  // Render:
  
  public final void paintScreen(Graphics g, int type) {
    
    // Draws within a 208 by 208 area, centring on x 104.
    g.setClip(0, 0, 208, 208);
    
    int i, x, y, n;
    
    String[] lines = overlay.lines();
    
    switch (type) {
      
      case 0:
      case 1:
        y = 104 - Gfx.imageHeight(Gfx.panelImage) / 2;
        Gfx.drawImage(g, Gfx.panelImage, 104, y, Graphics.HCENTER | Graphics.TOP);
        // Lines are 13 pixels apart and centred on y 104; with 3 lines the first sits at 104 - 19
        // = 85.
        n = 104 - lines.length * 13 / 2;
        for (i = 0; i < lines.length; i++) {
          Gfx.drawText(g, lines[i], 104, n + 13 * i, Graphics.HCENTER);
        }
        break;
      
      case 2:
      case 5:
      case 6:
        break;
      
      case 3:
        
        // topLeft holds the x offsets and topRight the y offsets. The level number goes at (x+76,
        // y+7) and the target at (x+55, y+55).
        int[] topLeft = {76, 55};
        int[] topRight = {7, 55};

        Gfx.drawImage(g, Gfx.levelImage, x = (104 - Gfx.imageWidth(Gfx.levelImage) / 2), y = (104 - Gfx.imageHeight(Gfx.levelImage) / 2), Graphics.TOP | Graphics.LEFT);

        Gfx.drawIcon(g, level + 1, x + topLeft[0], y + topRight[0]);
        Gfx.drawIcon(g, levelTargets[level], x + topLeft[1], y + topRight[1]);
        break;
      
      case 4:

        // Centres the end panel horizontally, 15 pixels from the top.
        x = 104 - Gfx.imageWidth(Gfx.gameOverPanel) / 2;

        g.setClip(0, 0, width, height);

        Gfx.drawImage(g, Gfx.gameOverPanel, x, 15, Graphics.TOP | Graphics.LEFT);
        break;
        
      default:
        break;
    }
  }
}
