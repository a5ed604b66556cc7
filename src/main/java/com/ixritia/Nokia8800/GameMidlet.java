/*
 * Runs the whole front end of the game as a MIDlet. A game thread shows a splash image and then a
 * title image, then loops at a fixed frame delay: it calls update under updateLock and repaints
 * through a 208×208 offscreen buffer. Key events arrive on the canvas and are handled under the
 * same updateLock. handleKeyEvent and handleSoftKey route them by the current screen constant, and
 * setScreen changes layers, music, frame delay and flags on each switch. Play itself is delegated
 * to SudokuGame. Network play trades numbered message kinds over BluetoothLink, which
 * handleConnectionInput polls once per frame.
 */
package com.ixritia.Nokia8800;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.OutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import com.ixritia.nokia_s40M.Texts;

public abstract class GameMidlet extends MIDlet implements Runnable {
   /**
    * Filled in by init from the MIDlet-Version application property, then appended to the last
    * About line.
    */
   String version = "";
   /**
    * updateLock serializes key handling, hide handling and update() between the UI thread and the
    * game thread. renderLock is held while serviceRepaints runs.
    */
   private Object renderLock;
   private Object updateLock;
   /**
    * Read by the game loop each frame; while true, the loop waits on pauseMonitor instead of
    * updating.
    */
   private boolean paused;
   private Object pauseMonitor = new Object();
   /**
    * Minimum length of one game-loop frame. setScreen sets it to 108 on menu screens and to 54 for
    * PLAY, so play updates about twice as often.
    */
   int frameDelay = 108; // ms
   private Image backBuffer;        // offscreen buffer
   private Graphics backGraphics;   // offscreen graphics context
   /**
    * Raw key codes of the two soft keys, assigned in the GameMidlet constructor and compared
    * directly with the codes the canvas reports.
    */
   public static int leftSoftKey;
   public static int rightSoftKey;
   /**
    * Event-type codes passed through handleKeyEvent to board.handleInput; keyRepeated reuses
    * pressEvent, so a held key acts like repeated presses.
    */
   public static int pressEvent = 0;
   public static int releaseEvent = 2;
   /**
    * Width and height of the back buffer and of every full-screen clip; the many 104 coordinates
    * are its centre.
    */
   static final int SCREEN_SIZE = 208;
   /**
    * Pixel distance from which the main menu cursor starts sliding toward a newly selected item.
    */
   static final int MOVE_DELAY = 14;
   /**
    * 0 while the splash image shows and 1 once run switches to the title image; render and
    * setScreen(SPLASH) choose the image from it.
    */
   int splashState = 0;
   /**
    * run sleeps only for what is left of these delays after its own work. For example, if init
    * takes 1200 ms, the splash stays up for another 1800 ms.
    */
   public static int splashDelay = 3000;       // ms
   public static int titleDelay = 4000;        // ms

   private CanvasView canvas;
   private Thread gameThread;
   static final int MAIN_MENU = 0;
   static final int LEVEL_SELECT = 1;
   static final int PLAY = 2;
   static final int HELP = 3;
   static final int ABOUT = 4;
   static final int SOUNDS = 5;
   static final int GAME_MENU = 6;
   static final int RESULTS = 7;
   static final int PAUSE = 8;
   static final int MESSAGE = 10;
   int aboutScroll = 0;
   /**
    * Indices into aboutLines that drawAbout renders in the bold font.
    */
   int[] boldAboutLines = { 0 };
   /**
    * Holds a reference to the shared Texts array, so the version appended in init changes
    * Texts.ABOUT_TEXT itself.
    */
   String[] aboutLines = Texts.ABOUT_TEXT;
   int helpScroll = 0;
   /**
    * Indices into helpLines drawn in bold by drawHelp; they must match the line layout of
    * Texts.HELP_TEXT.
    */
   int[] boldHelpLines = { 0, 10, 34, 80, 83, 86, 89, 92, 97, 105, 114,
         120, 141 };
   String[] helpLines = Texts.HELP_TEXT;
   static final int SPLASH = 11;
   static final int TURN_MODE_MENU = 12;
   static final int PLAYER_COUNT_MENU = 13;
   static final int NEXT_PLAYER_MENU = 14;
   static final int NAME_ENTRY_MENU = 15;
   static final int HOST_JOIN_MENU = 16;
   static final int CONNECT_SCREEN = 17;
   static final int WAIT_OPPONENT_MENU = 18;
   static final int CONFIRMATION = 19;
   /**
    * Current screen constant; setScreen writes it last, so its cases can still read the screen
    * being left.
    */
   int screen = 0;
   /**
    * Screen that was showing when PAUSE was entered; the left soft key on PAUSE returns to it.
    */
   int previousScreen;

   /**
    * Set together with highlightIndex on the turn-mode menu; name entry later reads it to tell
    * turn-over play (0) from Bluetooth play (1).
    */
   int choiceIndex = 0; // index of current selected choice
   int highlightIndex = 0; // index of selected choice

   /**
    * Number of turn-over players, kept in 2..4 by the player-count screen.
    */
   int playerCount = 2;

   /**
    * Shared by every blinking draw routine. Arrows show once half of blinkPeriod has passed and
    * the timer restarts after a full period, so they are hidden for 500 ms and shown for 500 ms.
    */
   long lastBlinkTime = 0;
   static long blinkPeriod = 1000;

   private String[] mainMenuItems = Texts.MAIN_MENU_ITEMS;

   /**
    * Refreshed each time MAIN_MENU is entered; when false, item 0 of the main menu is neither
    * drawn nor reachable.
    */
   boolean hasSavedGame = false;
   /**
    * Selected main menu item. handleKeyEvent maps 0 saved game, 1 new game, 2 two-player, 3
    * practice, 4 sounds, 5 help, 6 about.
    */
   private int mainMenuIndex = 1;

   /**
    * Values compared with board.mode to choose single-player or multi-player menus, results and
    * input.
    */
   static final int GAME = 0;
   static final int TWO_PLAYER = 1;
   static final int NETWORK = 2;

   /**
    * Shared Texts array, not a copy; openGameMenu overwrites item 3 in place.
    */
   private String[] gameMenuItems = Texts.PAUSE_MENU_ITEMS;

   private int gameMenuIndex = 0;
   /**
    * When true, GAME_MENU shows and lets the player select item 0; openGameMenu copies it from
    * board.failed.
    */
   boolean canResume = false;
   /**
    * Items of GAME_MENU in TWO_PLAYER and NETWORK mode: 0 resume, 1 leave, 2 stop.
    */
   private String[] networkMenuItems = Texts.GAME_MENU_ITEMS;

   /**
    * Private copy of the dialog text; the last two entries are the left and right soft-key labels.
    */
   String[] messageLines;
   /**
    * One of the CONFIRM_* constants; handleMessageKey switches on it to decide what the soft keys
    * do.
    */
   int messageKind;

   static final int CONFIRM_EXIT = 0;
   static final int CONFIRM_RESTART = 1;
   static final int CONFIRM_LEAVE = 2;
   static final int CONFIRM_END_TURN = 3;
   static final int CONFIRM_STOP = 4;
   static final int CONFIRM_SAVE_QUIT = 5;

   /**
    * Created on the first entry to MAIN_MENU and kept for the rest of the session; menu code
    * dereferences it without a null check.
    */
   SudokuGame board = null;
   /**
    * Zero-based level index in 0..16; the level screen shows it plus one.
    */
   int startLevel = 0;

   /**
    * Thirty keys in five rows of six. Index 26 ("-") is the delete key, and the cursor never goes
    * past it, so indices 27..29 are drawn but can't be selected.
    */
   String[] letters = { "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K",
         "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y",
         "Z", "-", " ", " ", " " };
   static final int KEYBOARD_COLUMNS = 6; 
   static final int KEYBOARD_KEY_WIDTH = 16;
   static final int KEYBOARD_KEY_HEIGHT = 14;
   static final int KEYBOARD_SLIDE_SPEED = 5;
   /**
    * Highest index the keyboard cursor can reach; pressing FIRE there removes the last letter
    * instead of adding one.
    */
   static final int KEYBOARD_DELETE = 26;  
   int keyboardCursor = 0;
   String enteredText = "";
   /**
    * Pixel offsets between the drawn cursor and the selected key. drawNameEntry moves them by the
    * velocities each paint until they reach 0.
    */
   int cursorOffsetX = 0;
   int cursorOffsetY = 0;
   int cursorVelocityX = 0;
   int cursorVelocityY = 0;

   // sounds settings
   boolean soundOn = false;
   /**
    * Created in init, so it is null during the splash; setScreen checks for null before starting
    * or stopping music.
    */
   Sound soundPlayer = null;
   static final int SOUND_MAIN_THEME = 0;

   // bluetooth connection
   BluetoothLink connection = null;
   /**
    * False on the connect and wait screens, where handleHide then leaves the screen unchanged.
    */
   boolean backEnabled = true;
   /**
    * Set when joining; the next frame that sees the link in state 3 or 4 clears it.
    */
   boolean awaitingPeer = false;


   /**
    * Full-screen canvas that forwards key events under updateLock, paints from the offscreen
    * buffer, and starts or wakes the game thread when it is shown.
    */
   protected final class CanvasView extends Canvas {

      CanvasView() {
         super();

         setFullScreenMode(true);
         // The locks are created here, inside the GameMidlet constructor, so they exist before any
         // key, paint or show callback can use them.
         renderLock = new Object();
         updateLock = new Object();
         Gfx.init();

         splashState = 0;
         // soundPlayer is still null at this point, so this setScreen starts no music.
         setScreen(SPLASH);
      }

      public final void showNotify() {
         // On the first show, the back buffer is created and the game thread is started; later
         // shows only resume a paused loop.
         if (gameThread == null) {
            backBuffer = Image.createImage(SCREEN_SIZE, SCREEN_SIZE);
            backGraphics = backBuffer.getGraphics();
            backGraphics.setFont(Gfx.boldFont);
            startThread();
         } else {
            paused = false;
            // Empty block: it waits until any update or key handler on another thread has released
            // updateLock before the loop is woken.
            synchronized (updateLock) {
               // wait until no update holds the lock
            }
            try {
               // Wakes the game loop waiting in run; clearing paused alone would not end that
               // wait.
               synchronized (pauseMonitor) {
                  pauseMonitor.notifyAll();
               }
            } catch (Exception e) {
            }
         }
      }

      public final void keyPressed(int keyCode) {
         // Key handling takes updateLock so it never runs while the game thread is inside
         // update().
         synchronized (updateLock) {
            handleKeyEvent(pressEvent, keyCode);
         }
      }

      public final void keyReleased(int keyCode) {
         synchronized (updateLock) {
            handleKeyEvent(releaseEvent, keyCode);
         }
      }

      public final void keyRepeated(int keyCode) {
         // Repeats are handled only on the two scrolling text screens, so a held direction key
         // keeps scrolling but repeats nowhere else.
         if (screen != HELP && screen != ABOUT) {
            return;
         }
         synchronized (updateLock) {
            handleKeyEvent(pressEvent, keyCode);
         }
      }

      public final void refresh() {
         // Queues a paint and then blocks until it has run, so the frame time measured in run
         // includes rendering.
         repaint();
         synchronized (renderLock) {
            serviceRepaints();
         }
      }

      public final void paint(Graphics g) {
         synchronized (g) {
            // backGraphics stays null until the first showNotify, so an earlier paint draws
            // nothing.
            if (backGraphics != null) {
               // Renders the whole frame into the back buffer, then copies it to the screen in one
               // draw.
               render();
               g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
            }
         }
      }

      protected final void hideNotify() {
         // paused is set first so the game loop stops at its next check; handleHide then runs
         // under updateLock like any key event.
         paused = true;
         synchronized (updateLock) {
            handleHide();
         }
         super.hideNotify();
      }
   }

   public GameMidlet() {
      // The soft key codes are static, so every instance shares them.
      leftSoftKey = -6;
      rightSoftKey = -7;

      // Building the canvas also runs its constructor, which creates the locks and shows the
      // splash screen.
      canvas = new CanvasView();
   }

   public final void startApp() {
      // Showing the canvas triggers showNotify, which starts the game thread on the first call.
      Display.getDisplay(this).setCurrent(canvas);
      paused = false;
   }

   private void startThread() {
      gameThread = new Thread(this);
      gameThread.start();
   }

   public final void pauseApp() {
      paused = true;
   }

   public final void destroyApp(boolean unconditional) {
      // Clearing gameThread ends the loop in run, which compares it with the running thread each
      // frame.
      gameThread = null;
      // Waits until any update or key handler in progress has released updateLock before the board
      // is released.
      synchronized (updateLock) {
         // wait until no update holds the lock
      }
      if (board != null) {
         board.release();
      }
      board = null;
      backBuffer = null;
      backGraphics = null;
      canvas = null;
      System.gc();
      notifyDestroyed();
   }

   public final void run() {
      // Kept so the loop can notice that destroyApp has replaced gameThread with null.
      Thread thisThread = Thread.currentThread();
      try {
         long start, elapsedTime;
            
         start = System.currentTimeMillis();
         init();
         try {
            // Sleeps only for what remains of splashDelay after init; Math.max keeps the sleep
            // time from going negative when init took longer.
            Thread.sleep(Math.max(0, splashDelay - (System.currentTimeMillis() - start)));
         } catch (InterruptedException ie) {
         }

         // Switch from splash-screen to title-screen
         Gfx.reset();
         Gfx.setLayer(Gfx.titleImage);
         // Makes render draw the title image instead of the splash image from the next paint on.
         splashState = 1;

         start = System.currentTimeMillis();
         // Forces one paint so the title is on screen before the title delay starts.
         canvas.refresh();
         try {
            Thread.sleep(Math.max(0, titleDelay - (System.currentTimeMillis() - start)));
         } catch (InterruptedException ie) {
         }

         // After the title, the player is asked about sound; that screen's soft keys set soundOn
         // and open MAIN_MENU.
         setScreen(CONFIRMATION);

         // Runs until destroyApp clears gameThread; each pass either waits while paused or plays
         // one frame.
         while (thisThread == gameThread) {
            if (paused) {
               synchronized (pauseMonitor) {
                  // Blocks until showNotify calls notifyAll on pauseMonitor; setting paused to
                  // false alone does not wake this wait. paused is read again under the lock, so a
                  // showNotify that came after the check above is not missed.
                  if (paused) pauseMonitor.wait();
               }
            } else {
               start = System.currentTimeMillis();
               // A connection close requested by a key handler is done here on the game thread,
               // before handleConnectionInput can read from that link in this frame.
               processPendingClose();
               synchronized (updateLock) {
                  update();
               }
               canvas.refresh();
               elapsedTime = System.currentTimeMillis() - start;
               // Pads the frame to frameDelay. For example, a 30 ms frame in a menu sleeps 78 ms;
               // a frame already longer than frameDelay does not sleep.
               if (elapsedTime < frameDelay) {
                  try {
                     Thread.sleep(frameDelay - elapsedTime);
                  } catch (InterruptedException ie) {
                  }
               }
            }
         }
         // Reached only after gameThread no longer matches this thread; destroyApp then runs a
         // second time.
         quit();
      } catch (InterruptedException e) {
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   public final void quit() {
      destroyApp(false);
   }

   protected final void update() {
      // Network messages are handled before board.tick, so a message received this frame affects
      // the tick that follows.
      handleConnectionInput();
      if (screen == PLAY && board != null) {
         board.tick();
      }
   }

   final void processPendingClose() {
      // The flag is cleared before closing, so one request closes the link only once.
      if (closeConnectionPending) {
         closeConnectionPending = false;
         closeConnection();
      }
   }

   final void handleConnectionInput() {
      String payload;
      int type;
      int size;
      byte bytesBuffer[];
      DataInputStream input;

      if (connection != null) {
         // state 3 means connected
         if (board.inputLocked && connection.state() != 3) {
            board.inputLocked = false;
            board.endRound(false);
            return;
         }
         // After a join, the first frame with the link in state 3 or 4 ends the wait; only state 3
         // sends the name exchange, through the local message kind 0.
         if (awaitingPeer
               && (connection.state() == 3 || connection.state() == 4)) {
            awaitingPeer = false;
            if (connection.state() == 3) {
               handleRemoteMessage(0, "NONE");
            }
            return;
         }
         if (connection.hasData()) {
            input = connection.openInput();
            // Each message brings a kind number read from the link; the data is all the bytes
            // available on its input stream at this moment.
            type = connection.readKind();
            bytesBuffer = null;
            try {
               size = input.available();
               bytesBuffer = new byte[size];
               // A failed read leaves bytesBuffer null or partly filled; the input is closed in
               // both cases.
               input.read(bytesBuffer, 0, size);
            } catch (Exception e) {
            }
            connection.closeInput();

            // Empty or failed payloads are dropped, which is why sendMessage callers pass "NONE"
            // for messages that carry no data.
            if (bytesBuffer != null && bytesBuffer.length > 0) {
               // Decoded with the platform default charset, the same one sendMessage uses to
               // encode.
               payload = new String(bytesBuffer);
               handleRemoteMessage(type, payload);
            }
         }
      }
   }

   final void showMessages(String[] messageLines, int messageKind) {
      // The screen keeps its own copy, so later writes to the shared Texts arrays do not change a
      // dialog that is already showing.
      this.messageLines = new String[messageLines.length];
      System.arraycopy(messageLines, 0, this.messageLines, 0,
            messageLines.length);
      this.messageKind = messageKind;
      setScreen(MESSAGE);
   }

   /**
    * Only play is paused, since other screens have no running board. The label edit writes into
    * the shared Texts array, so it persists across menus.
    */
   final void openGameMenu() {
      if (screen == PLAY) {
         // The board is paused before setScreen so no tick runs while the menu is up; board is
         // dereferenced without a null check, so it must already exist.
         board.pause();
      }
      setScreen(GAME_MENU);
      if (board.mode == GAME) {
         if (board.practice) {
            gameMenuItems[3] = "Quit to menu";
         } else {
            gameMenuItems[3] = "Save and quit";
         }
         // Item 0 of the game menu is offered only while board.failed is true.
         canResume = board.failed;
         // Selects item 1 (resume); setScreen(GAME_MENU) already set the same index just above.
         gameMenuIndex = 1;
      }
   }

   protected final void render() {
      Graphics g = backGraphics;
      // Each frame starts from a black, fully clipped buffer, so a screen draws only what it needs
      // on top.
      g.setColor(0x00000000);
      g.setClip(0, 0, SCREEN_SIZE, SCREEN_SIZE);
      g.fillRect(0, 0, SCREEN_SIZE, SCREEN_SIZE);

      // A slide is active while slideOffset is non-zero; the main menu's key handling sets it for
      // its cursor.
      if (board != null && board.slideOffset != 0) {
         // Each rendered frame moves the offset toward zero by slideStep, which shrinks toward 1.
         // For example an offset of 14 with step 5 goes 9, 5, 2, 0. This runs in render(), so it
         // advances once per paint rather than once per update.
         board.slideOffset += board.slideStep * (board.slideOffset > 0 ? -1 : 1);
         if (board.slideStep > 1) {
            board.slideStep--;
         }
      }

      // Each case draws a whole screen; a screen constant with no case leaves the frame black.
      switch (screen) {
      case SPLASH:
         Gfx.drawImage(g, splashState > 0 ? Gfx.titleImage
               : Gfx.splashImage, 104, 0, Graphics.TOP | Graphics.HCENTER);
         break;
      case MAIN_MENU:
         drawMainMenu();
         break;
      case TURN_MODE_MENU:
         drawTurnMode();
         break;
      case PLAYER_COUNT_MENU:
         drawPlayers();
         break;
      case NEXT_PLAYER_MENU:
         drawNextPlayer();
         break;
      case NAME_ENTRY_MENU:
         drawNameEntry();
         break;
      case HOST_JOIN_MENU:
         drawHostJoin();
         break;
      case CONNECT_SCREEN:
         drawConnecting();
         break;
      case WAIT_OPPONENT_MENU:
         drawWaitingOpponent();
         break;
      case LEVEL_SELECT:
         drawLevelSelect();
         break;
      case PLAY:
         drawBoard();
         break;
      case PAUSE:
         drawPaused();
         break;
      case ABOUT:
         drawAbout();
         break;
      case SOUNDS:
         drawSounds();
         break;
      case HELP:
         drawHelp();
         break;
      case GAME_MENU:
         drawGameMenu();
         break;
      case RESULTS:
         drawResults();
         break;
      case CONFIRMATION:
         drawConfirmation();
         break;
      case MESSAGE:
         drawMessage();
         break;
      }
   }

   protected final void init() {
      // Read once, when the game thread starts.
      this.version = this.getAppProperty("MIDlet-Version");
      StringBuffer str = new StringBuffer();
      // Appends the version to the last About line. This edits the shared Texts array, so it is
      // done once, when the game thread starts.
      aboutLines[aboutLines.length - 1] = str.append(
            aboutLines[aboutLines.length - 1]).append(version).toString();
      // Sound is turned off before the player is created; the CONFIRMATION screen later decides
      // soundOn.
      resetSoundFlag();
      soundPlayer = new Sound(this);
   }

   protected final void handleHide() {
      // Hiding during play or a menu opens PAUSE, and only play pauses the board. On the connect
      // and wait screens backEnabled is false, so the first hide just sets it back to true and a
      // later hide pauses.
      if (screen != PAUSE && backEnabled) {
         setScreen(PAUSE);
         if (board != null && previousScreen == PLAY) {
            board.pause();
         }
      } else {
         backEnabled = true;
      }
   }

   final void setScreen(int newScreen) {
      // The menu music keeps playing only when moving between MAIN_MENU and SOUNDS; leaving the
      // main menu for any other screen stops it.
      if (soundPlayer != null && screen == MAIN_MENU
            && newScreen != SOUNDS) {
         soundPlayer.stop();
      }
      // Every switch re-enables hide-to-pause; the connect and wait cases below turn it off again.
      backEnabled = true;
      switch (newScreen) {
      case SOUNDS:
         Gfx.setLayer(Gfx.panelImage);
         break;
      case MAIN_MENU:
         // Coming back from SOUNDS does not restart the theme, since it is still playing.
         if (screen != SOUNDS && soundPlayer != null) {
            soundPlayer.play(SOUND_MAIN_THEME, true);
         }
         Gfx.clearLayer();
         // The board is created on the first visit to the main menu; loadBest runs once, in
         // createBoard.
         if (board == null) {
            createBoard();
         }
         // Asks the board whether a saved game exists, each time the menu opens, so item 0 appears
         // after a save.
         hasSavedGame = board.loadGame(true);
         frameDelay = 108;
         // Always reopens with item 1 selected, so the cursor never starts on a hidden item 0.
         mainMenuIndex = 1;
         break;
      case CONFIRMATION:
         Gfx.clearLayer();
         break;
      case SPLASH:
         Gfx.reset();
         if (splashState == 0) {
            Gfx.setLayer(Gfx.splashImage);
         } else if (splashState == 1) {
            Gfx.setLayer(Gfx.titleImage);
         }
         break;
      case TURN_MODE_MENU:
         Gfx.setLayer(Gfx.panelImage);
         choiceIndex = 0;
         highlightIndex = 0;
         break;
      case PLAYER_COUNT_MENU:
         Gfx.setLayer(Gfx.panelImage);
         Gfx.setLayer(Gfx.panelImage);
         playerCount = 2;
         break;
      case NEXT_PLAYER_MENU:
         Gfx.clearLayer();
         break;
      case NAME_ENTRY_MENU:
         Gfx.setLayer(Gfx.panelImage);
         break;
      case HOST_JOIN_MENU:
         highlightIndex = 0;
         break;
      case CONNECT_SCREEN:
         backEnabled = false;
         break;
      case WAIT_OPPONENT_MENU:
         backEnabled = false;
         break;
      case MESSAGE:
         Gfx.clearLayer();
         Gfx.setLayer(Gfx.panelImage);
         break;
      case PLAY:
         // Play needs board.mode already set; every caller starts or sets the board before
         // switching to PLAY.
         Gfx.setMode(board.mode);
         if (board.overlay.isActive()) {
            Gfx.setLayer(Gfx.panelImage);
         }
         frameDelay = 54;
         break;
      case PAUSE:
         // previousScreen is recorded only on the first entry, so a second hide can't overwrite it
         // with PAUSE and lose the way back.
         if (screen != PAUSE) {
            previousScreen = screen;
            Gfx.clearLayer();
            Gfx.setLayer(Gfx.panelImage);
            frameDelay = 108;
         } else {
            // Returning here also skips the write to screen, which already holds PAUSE.
            return;
         }
         break;
      case RESULTS:
         Gfx.clearLayer();
         // The results image layer is used only in single-player mode; multi-player results draw a
         // banner instead.
         if (board.mode == GAME) {
            Gfx.setLayer(Gfx.resultsImage);
         }
         frameDelay = 108;
         break;
      case GAME_MENU:
         Gfx.clearLayer();
         if (board.mode == GAME) {
            gameMenuIndex = 1;
         } else if (board.mode == TWO_PLAYER || board.mode == NETWORK) {
            gameMenuIndex = 0;
         }
         frameDelay = 108;
         break;
      case LEVEL_SELECT:
         Gfx.setLayer(Gfx.levelImage);
         break;
      }
      // Written last so every case above could compare against the screen being left.
      screen = newScreen;
   }

   final void handleMessageKey(int eventType, int keyCode) {
      switch (messageKind) {
      // Left soft key quits the MIDlet; right goes back to the main menu.
      case CONFIRM_EXIT:
         if (eventType == pressEvent) {
            if (keyCode == leftSoftKey) {
               quit();
               return;
            } else if (keyCode == rightSoftKey) {
               setScreen(MAIN_MENU);
               return;
            }
         }
         break;
      case CONFIRM_RESTART:
         if (eventType == pressEvent) {
            if (keyCode == leftSoftKey) {
               // The screen is switched before the level is reset, so the reset happens with PLAY
               // already showing.
               setScreen(PLAY);
               canResume = false;
               // Restarts the current level; canResume is cleared so item 0 disappears from the
               // game menu.
               board.resetLevel(board.level, true);
               board.updateTimeScale();
               return;
            } else if (keyCode == rightSoftKey) {
               openGameMenu();
               return;
            }
         }
         break;
      case CONFIRM_LEAVE:
         if (eventType == pressEvent) {
            if (keyCode == leftSoftKey) {
               if (board.mode == NETWORK) {
                  // In network play, leaving ends the round through the board; endRound(true) is
                  // used for both leave and stop.
                  board.endRound(true);
               } else {
                  // Turn-over mode: the current player leaves the turn order, and fewer than two
                  // active players ends the game.
                  board.playerActive[board.currentPlayer] = false;
                  if (board.activePlayerCount() < 2) {
                     board.roundOver = true;
                     board.finishRound();
                  } else {
                     board.updateTimeScale();
                     board.advanceTurn();
                  }
               }
               return;
            } else if (keyCode == rightSoftKey) {
               openGameMenu();
               return;
            }
         }
         break;
      case CONFIRM_END_TURN:
         if (eventType == pressEvent) {
            if (keyCode == leftSoftKey) {
               // Left ends the turn through the board without changing screen here; right goes
               // back to play.
               board.advanceTurn();
               return;
            } else if (keyCode == rightSoftKey) {
               setScreen(PLAY);
               return;
            }
         }
         break;
      case CONFIRM_STOP:
         if (eventType == pressEvent) {
            if (keyCode == leftSoftKey) {
               if (board.mode == NETWORK) {
                  board.endRound(true);
               } else {
                  // Turn-over play is marked over before finishRound, the same way as when too few
                  // players remain.
                  board.roundOver = true;
                  board.finishRound();
               }
               return;
            } else if (keyCode == rightSoftKey) {
               openGameMenu();
               return;
            }
         }
         break;
      case CONFIRM_SAVE_QUIT:
         if (eventType == pressEvent) {
            if (keyCode == leftSoftKey) {
               // After a failed or finished level the game is moved on to the next level before
               // saving, so the save holds the following level.
               if (canResume || board.finished) {
                  board.resetLevel(++board.level, false);
               }
               board.saveGame();
               canResume = false;
               // Returning to MAIN_MENU also refreshes hasSavedGame, so the saved game shows as
               // item 0.
               setScreen(MAIN_MENU);
               return;
            } else if (keyCode == rightSoftKey) {
               openGameMenu();
            }
         }
         break;
      }
   }

   final void handleSoftKey(int eventType, int keyCode) {

      if (screen == PLAY) {
         // During play every soft key goes to the board; -5000 matches none of the Canvas
         // game-action constants, so the board gets only the raw key code.
         board.handleInput(keyCode, -5000, eventType);
      } else if (screen == HELP) {
         if (eventType == pressEvent && keyCode == rightSoftKey) {
            setScreen(MAIN_MENU);
            return;
         }
      } else if (screen == MESSAGE) {
         handleMessageKey(eventType, keyCode);
      } else {
         if (screen == MAIN_MENU) {
            if (eventType == pressEvent) {
               if (keyCode == leftSoftKey) {
                  // The left soft key acts as if key 5 were pressed, which handleKeyEvent maps to
                  // FIRE on the selected item.
                  handleKeyEvent(pressEvent, Canvas.KEY_NUM5);
                  return;
               } else if (keyCode == rightSoftKey) {
                  // The right soft key on the main menu opens the exit dialog instead of quitting
                  // at once.
                  showMessages(Texts.EXIT_DIALOG, CONFIRM_EXIT);
                  return;
               }
            }
         } else if (screen == LEVEL_SELECT) {
            if (eventType == pressEvent) {
               if (keyCode == leftSoftKey) {
                  // Starts a non-practice game at the chosen start level; the mode is set before
                  // setScreen(PLAY), which reads it.
                  board.mode = GAME;
                  setScreen(PLAY);
                  board.practice = false;
                  board.startGame(startLevel, true, GAME);
                  return;
               } else if (keyCode == rightSoftKey) {
                  setScreen(MAIN_MENU);
                  return;
               }
            }
         } else if (screen == ABOUT) {
            if (eventType == pressEvent && keyCode == rightSoftKey) {
               setScreen(MAIN_MENU);
               return;
            }
         } else if (screen == SOUNDS) {
            if (eventType == pressEvent) {
               if (keyCode == leftSoftKey) {
                  // Key 4 maps to LEFT, which toggles soundOn on this screen.
                  handleKeyEvent(pressEvent, Canvas.KEY_NUM4);
               }
               if (keyCode == rightSoftKey) {
                  // Only the right soft key stores the setting, so leaving through it keeps the
                  // choice.
                  saveSettings();
                  setScreen(MAIN_MENU);
                  return;
               }
            }
         } else if (screen == GAME_MENU) {
            if (eventType == pressEvent) {
               if (keyCode == leftSoftKey) {
                  handleKeyEvent(pressEvent, Canvas.KEY_NUM5);
                  return;
               }
            }
         } else if (screen == RESULTS) {
            if (eventType == pressEvent) {
               if (keyCode == leftSoftKey) {
                  if (board.mode == GAME) {
                     // Level 16 is the last index; practice, a lost round and the last level all
                     // end at the main menu, matching the labels drawResults shows.
                     if (board.level < 16 && !board.practice && !board.roundOver) {
                        // next level
                        setScreen(PLAY);
                        // Advances to the next level and stays in play.
                        board.resetLevel(++board.level, true);
                        board.updateTimeScale();
                     } else {
                        board.roundOver = true;
                        board.saveGame();
                        setScreen(MAIN_MENU);
                     }
                  } else if (board.mode == TWO_PLAYER || board.mode == NETWORK) {
                     // In multi-player modes the link is closed on the next frame rather than
                     // inside this key handler.
                     closeConnectionPending = true;
                     setScreen(MAIN_MENU);
                  }
                  return;
               }
            }
         } else if (screen == PAUSE) {
            if (eventType == pressEvent && keyCode == leftSoftKey) {
               // While the board cannot act (a pop-up is showing), it is confirmed before play returns.
               if (previousScreen == PLAY) {
                  if (!board.canAct()) {
                     board.confirmAction();
                  }
               }

               // may return to the game or to the screen shown before the pause
               setScreen(previousScreen);
               if (screen == PLAY) {
                  // Back in play, the board's time scale is recomputed, as on every return to PLAY
                  // from a menu.
                  board.updateTimeScale();
               }
               return;
            }
         } else if (screen == TURN_MODE_MENU) {
            if (eventType == pressEvent) {
               if (keyCode == leftSoftKey) {
                  handleKeyEvent(pressEvent, Canvas.KEY_NUM5);
                  return;
               } else if (keyCode == rightSoftKey) {
                  setScreen(MAIN_MENU);
                  return;
               }
            }
         } else if (screen == PLAYER_COUNT_MENU) {
            if (eventType == pressEvent) {
               if (keyCode == leftSoftKey) {
                  handleKeyEvent(pressEvent, Canvas.KEY_NUM5);
                  return;
               } else if (keyCode == rightSoftKey) {
                  // Right soft key goes back one step, to the turn-mode choice.
                  setScreen(TURN_MODE_MENU);
                  return;
               }
            }
         } else if (screen == NEXT_PLAYER_MENU) {
            if (eventType == pressEvent && keyCode == leftSoftKey) {
               // The board's phase is reset before play resumes for the next player.
               board.phase = 0;
               setScreen(PLAY);
               return;
            }
         } else if (screen == NAME_ENTRY_MENU) {
            if (eventType == pressEvent) {
               if (keyCode == leftSoftKey) {
                  // With fewer than three letters, the left soft key types the key under the
                  // cursor, the same as FIRE.
                  if (enteredText.length() < 3) {
                     handleKeyEvent(pressEvent, Canvas.KEY_NUM5);
                     return;
                  } else if (choiceIndex == 0) {
                     // Turn-over play: the name goes to the current player, then the next player's
                     // stored name becomes the starting text.
                     board.players[board.currentPlayer].name = enteredText;
                     if (board.currentPlayer == playerCount - 1) {
                        // After the last name, the board sorts the players and play starts with
                        // player 0 on the next-player screen.
                        board.sortPlayers(false);
                        board.currentPlayer = 0;
                        setScreen(NEXT_PLAYER_MENU);
                        return;
                     } else {
                        ++board.currentPlayer;
                        enteredText = board.players[board.currentPlayer].name;
                     }
                     return;
                  } else if (choiceIndex == 1) {
                     // Bluetooth play keeps the name in enteredText; the host/join choice writes
                     // it into the board's players later.
                     setScreen(HOST_JOIN_MENU);
                     return;
                  }
               } else if (keyCode == rightSoftKey) {
                  setScreen(MAIN_MENU);
                  return;
               }
            }
         } else if (screen == HOST_JOIN_MENU) {
            if (eventType == pressEvent) {
               if (keyCode == leftSoftKey) {
                  handleKeyEvent(pressEvent, Canvas.KEY_NUM5);
                  return;
               } else if (keyCode == rightSoftKey) {
                  setScreen(MAIN_MENU);
                  return;
               }
            }
         } else if (screen == CONNECT_SCREEN) {
            if (eventType == pressEvent) {
               if (keyCode == leftSoftKey) {
                  // The left soft key does nothing while connecting.
                  return;
               } else if (keyCode == rightSoftKey) {
                  closeConnectionPending = true;
                  setScreen(MAIN_MENU);
                  return;
               }
            }
         } else if (screen == WAIT_OPPONENT_MENU) {
            if (eventType == pressEvent) {
               if (keyCode == leftSoftKey) {
                  // The start key works only after the joiner's name has arrived, which sets
                  // board.inputLocked in handleRemoteMessage.
                  if (board.inputLocked) {
                     setScreen(PLAY);
                     sendStartRequest();
                  }
                  return;
               } else if (keyCode == rightSoftKey) {
                  // Kind 14 tells the other side to close its link and go back to its main menu as
                  // well.
                  sendMessage(14, "NONE");
                  closeConnectionPending = true;
                  setScreen(MAIN_MENU);
                  return;
               }
            }
         } else if (screen == CONFIRMATION) {
            if (eventType == pressEvent) {
               if (keyCode == leftSoftKey) {
                  // Only the left soft key turns sound on; the only other key that reaches this
                  // handler is the right soft key, which turns it off.
                  soundOn = true;
               } else {
                  soundOn = false;
               }
               setScreen(MAIN_MENU);
               return;
            }
         }
      }
   }

   protected final void handleKeyEvent(int eventType, int keyCode) {
      int keyAction = 0;

      // Keys are ignored during the splash and title.
      if (screen == SPLASH) {
         return;
      }
      // Both soft keys go to handleSoftKey, whatever the screen.
      if (keyCode == leftSoftKey || keyCode == rightSoftKey) {
         handleSoftKey(eventType, keyCode);
         return;
      }
      switch (keyCode) {
      // The number keys 2, 4, 5, 6 and 8 always act as directions and FIRE, whatever the device
      // maps them to; other keys use the canvas game action.
      case Canvas.KEY_NUM2:
         keyAction = Canvas.UP;
         break;
      case Canvas.KEY_NUM4:
         keyAction = Canvas.LEFT;
         break;
      case Canvas.KEY_NUM5:
         keyAction = Canvas.FIRE;
         break;
      case Canvas.KEY_NUM6:
         keyAction = Canvas.RIGHT;
         break;
      case Canvas.KEY_NUM8:
         keyAction = Canvas.DOWN;
         break;
      default:
         keyAction = canvas.getGameAction(keyCode);
         break;
      }

      if (screen == MAIN_MENU) {
         if (eventType == pressEvent) {
            switch (keyAction) {
            case Canvas.UP:
               --mainMenuIndex;
               // The cursor is drawn slideOffset pixels away from the newly selected item and
               // slides in. On a wrap the sign is flipped so it comes from the other side.
               board.slideOffset = -MOVE_DELAY;
               // slideStep starts at the board's slideSpeed and render decreases it toward 1 as
               // the slide runs.
               board.slideStep = SudokuGame.slideSpeed;

               // Item 0 can be reached only when a saved game exists; moving up from the first
               // item wraps to the last.
               int startIndex = hasSavedGame ? 0 : 1;
               if (mainMenuIndex < startIndex) {
                  mainMenuIndex = mainMenuItems.length - 1;
                  board.slideOffset *= -1;
               }
               break;

            case Canvas.DOWN:
               ++mainMenuIndex;
               board.slideOffset = MOVE_DELAY;
               board.slideStep = SudokuGame.slideSpeed;

               // Moving down from the last item wraps to 0 or 1, depending on whether a saved game
               // exists.
               if (mainMenuIndex == mainMenuItems.length) {
                  mainMenuIndex = hasSavedGame ? 0 : 1;
                  board.slideOffset *= -1;
               }
               break;
            case Canvas.FIRE:
               switch (mainMenuIndex) {
               case 0:

                  // saved game
                  board.practice = false;
                  // Starts level 0 of the saved game without a fresh start (false); the board
                  // loads the saved state.
                  board.startGame(0, false, GAME);
                  setScreen(PLAY);
                  break;
               case 1:

                  // new game
                  startLevel = 0;
                  board.mode = GAME;
                  // The preselected level is the highest level index whose bestSet flag is true,
                  // or 0 when none is set.
                  for (int i = 0; i <= 16; i++) {
                     if (board.bestSet[i]) {
                        startLevel = i;
                     }
                  }
                  setScreen(LEVEL_SELECT);
                  break;
               case 2:

                  // two player game
                  setScreen(TURN_MODE_MENU);
                  break;
               case 3:

                  // free practice
                  board.practice = true;
                  // Practice starts level 0 fresh and is marked as practice, which later changes
                  // the results and quit labels.
                  board.startGame(0, true, GAME);
                  setScreen(PLAY);
                  break;
               case 4:
                  setScreen(SOUNDS);
                  break;
               case 5:

                  // how-to-play screen
                  helpScroll = 0;
                  setScreen(HELP);
                  break;
               case 6:
                  // about screen
                  aboutScroll = 0;
                  setScreen(ABOUT);
                  break;
               }
               break;
            }
         }
      } else if (screen == PLAY && board != null) {
         board.handleInput(keyCode, keyAction, eventType);
      } else if (screen == LEVEL_SELECT) {
         if (eventType == pressEvent) {
            switch (keyAction) {
            case Canvas.LEFT:
               int levelNumber = startLevel - 1;
               // Moving left from level 0 wraps to 16. The move happens only if bestSet allows the
               // target level; otherwise startLevel stays put.
               if (startLevel == 0) {
                  levelNumber = 16;
               }
               if (board.bestSet[levelNumber]) {
                  startLevel = levelNumber;
               }
               break;
            case Canvas.RIGHT:
               // Moving right from 16 wraps to 0, with the same bestSet rule.
               levelNumber = startLevel + 1;
               if (startLevel == 16) {
                  levelNumber = 0;
               }
               if (board.bestSet[levelNumber]) {
                  startLevel = levelNumber;
               }
               break;
            }
         }
      } else if (screen == HELP) {
         if (eventType == pressEvent) {
            // Scrolling moves three lines at a time in pixels of the small font, so helpScroll
            // stays a multiple of three lines.
            int lineHeight = Gfx.smallFont.getHeight();
            switch (keyAction) {
            case Canvas.UP:
               int firstLine = helpScroll / lineHeight;
               if (firstLine > 0) {
                  helpScroll -= lineHeight * 3;
               }
               // Clamps to the top when less than three lines remain above. For example, a scroll
               // of 2 lines becomes 0.
               if (helpScroll < 3 * lineHeight) {
                  helpScroll = 0;
               }
               break;
            case Canvas.DOWN:
               firstLine = helpScroll / lineHeight;
               // Stops once the nine-line window would run past the end. With 20 lines, the first
               // visible line steps 0, 3, 6, 9, 12 and stops at 12, since 21 is not below 20.
               if (firstLine + 9 < helpLines.length) {
                  helpScroll += lineHeight * 3;
               }
               break;
            }
         }
      } else if (screen == ABOUT) {
         if (eventType == pressEvent) {
            int lineHeight = Gfx.smallFont.getHeight();
            switch (keyAction) {
            case Canvas.UP:
               // Same three-line steps as help; without help's clamp the scroll still lands on 0,
               // because it only ever changes by three lines.
               int firstLine = aboutScroll / lineHeight;
               if (firstLine > 0) {
                  aboutScroll -= lineHeight * 3;
               }
               break;
            case Canvas.DOWN:
               firstLine = aboutScroll / lineHeight;
               if (firstLine + 9 < aboutLines.length) {
                  aboutScroll += lineHeight * 3;
               }
               break;
            }
         }
      } else if (screen == GAME_MENU) {
         if (eventType == pressEvent) {
            if (board.mode == GAME) {
               switch (keyAction) {
               case Canvas.UP:
                  gameMenuIndex--;
                  // Without canResume, item 0 is skipped: moving up from item 1 wraps to the last
                  // item, and moving down from the last wraps to 1.
                  int startIndex = canResume ? 0 : 1;
                  if (gameMenuIndex < startIndex) {
                     gameMenuIndex = gameMenuItems.length - 1;
                  }
                  break;
               case Canvas.DOWN:
                  gameMenuIndex++;
                  if (gameMenuIndex > gameMenuItems.length - 1) {
                     gameMenuIndex = canResume ? 0 : 1;
                  }
                  break;
               case Canvas.FIRE:
                  switch (gameMenuIndex) {
                  case 0:
                     // Item 0 ends the round through the board and hides itself for later menus.
                     canResume = false;
                     board.finishRound();
                     break;
                  case 1:
                     // Item 1 resumes play.
                     setScreen(PLAY);
                     board.updateTimeScale();
                     break;
                  case 2:
                     showMessages(Texts.CONFIRM_DIALOG, CONFIRM_RESTART);
                     break;
                  case 3:
                     // Practice and normal games use different dialog texts but the same
                     // CONFIRM_SAVE_QUIT handling.
                     if (board.practice) {
                        showMessages(Texts.QUIT_MENU_DIALOG,
                              CONFIRM_SAVE_QUIT);
                     } else {
                        showMessages(Texts.SAVE_QUIT_DIALOG,
                              CONFIRM_SAVE_QUIT);
                     }
                     break;
                  }
                  break;
               }
            } else if (board.mode == TWO_PLAYER || board.mode == NETWORK) {
               switch (keyAction) {
               case Canvas.UP:
                  gameMenuIndex--;
                  // Multi-player menu wraps across all its items; item 0 is always available here.
                  if (gameMenuIndex < 0) {
                     gameMenuIndex = networkMenuItems.length - 1;
                  }
                  break;
               case Canvas.DOWN:
                  gameMenuIndex++;
                  if (gameMenuIndex > networkMenuItems.length - 1) {
                     gameMenuIndex = 0;
                  }
                  break;
               case Canvas.FIRE:
                  switch (gameMenuIndex) {
                  case 0:
                     setScreen(PLAY);
                     board.updateTimeScale();
                     break;
                  case 1:
                     showMessages(Texts.LEAVE_DIALOG, CONFIRM_LEAVE);
                     break;
                  case 2:
                     showMessages(Texts.STOP_DIALOG, CONFIRM_STOP);
                     break;
                  }
                  break;
               }
            }
         }
      } else if (screen == TURN_MODE_MENU) {
         if (eventType == pressEvent) {
            switch (keyAction) {
            case Canvas.UP:
               // Two choices, 0 turn-over and 1 Bluetooth, wrapping in both directions;
               // choiceIndex follows the highlight.
               highlightIndex--;
               if (highlightIndex < 0) {
                  highlightIndex = 1;
               }
               choiceIndex = highlightIndex;
               break;
            case Canvas.DOWN:
               highlightIndex++;
               if (highlightIndex > 1) {
                  highlightIndex = 0;
               }
               choiceIndex = highlightIndex;
               break;
            case Canvas.FIRE:
               if (choiceIndex == 0) {
                  setScreen(PLAYER_COUNT_MENU);
               } else if (choiceIndex == 1) {
                  // Bluetooth play is always two players and starts with an empty name.
                  playerCount = 2;
                  enteredText = "";
                  setScreen(NAME_ENTRY_MENU);
               }
               break;
            }
            return;
         }
      } else if (screen == PLAYER_COUNT_MENU) {
         if (eventType == pressEvent) {
            switch (keyAction) {
            case Canvas.LEFT:
               // The count wraps inside 2..4. For example, left from 2 gives 4 and right from 4
               // gives 2.
               playerCount--;
               if (playerCount < 2) {
                  playerCount = 4;
               }
               break;
            case Canvas.RIGHT:
               playerCount++;
               if (playerCount > 4) {
                  playerCount = 2;
               }
               break;
            case Canvas.FIRE:
               if (choiceIndex == 0) {
                  // The turn-over game is started here so board.players exists before its first
                  // name is shown for editing.
                  board.startGame(0, true, TWO_PLAYER);
                  enteredText = board.players[board.currentPlayer].name;
                  setScreen(NAME_ENTRY_MENU);
               }
               break;
            }
            return;
         }
      } else if (screen == NAME_ENTRY_MENU) {
         if (eventType == pressEvent) {
            switch (keyAction) {
            case Canvas.UP:
               // Up moves one row. From the top row it wraps to the bottom of the same column: 0
               // goes to -6, then to -1 and 24 (Y); 2 goes to -4, then to 1 and 26 (delete); 3
               // goes to -3, then to -4 and 21 (V), since the last row has only three keys.
               keyboardCursor -= KEYBOARD_COLUMNS;
               cursorOffsetY = -KEYBOARD_KEY_HEIGHT - 2;
               cursorVelocityY = KEYBOARD_SLIDE_SPEED;
               if (keyboardCursor < 0) {
                  // A wrap jumps without the slide animation.
                  cursorOffsetY = 0;
                  cursorVelocityY = 0;
                  if (keyboardCursor >= -3) {
                     keyboardCursor--;
                  } else if (keyboardCursor < -3) {
                     keyboardCursor = keyboardCursor + 5;
                  }
                  keyboardCursor += 25;
               }
               break;
            case Canvas.DOWN:
               // Down moves one row. Past 26 it wraps to the top of the same column: 24 goes to
               // 30, then to 25 and 0; 21 goes to 27, then to 28 and 3; 26 goes to 32, then to 27
               // and 2. 20 lands on 26, the delete key, without wrapping.
               keyboardCursor = keyboardCursor + KEYBOARD_COLUMNS;
               cursorOffsetY = KEYBOARD_KEY_HEIGHT;
               cursorVelocityY = -KEYBOARD_SLIDE_SPEED;
               if (keyboardCursor > 26) {
                  cursorOffsetY = 0;
                  cursorVelocityY = 0;
                  if (keyboardCursor >= 30) {
                     keyboardCursor = keyboardCursor - 5;
                  } else if (keyboardCursor >= 27 && keyboardCursor <= 29) {
                     keyboardCursor++;
                  }
                  keyboardCursor -= 25;
               }
               break;
            case Canvas.RIGHT:
               cursorOffsetX = KEYBOARD_KEY_WIDTH;
               cursorVelocityX = -KEYBOARD_SLIDE_SPEED;
               // No slide when moving right from the end of a row or from delete; right steps
               // through the keys in order and wraps from 26 back to 0.
               if (keyboardCursor % KEYBOARD_COLUMNS == 5
                     || keyboardCursor == 26) {
                  cursorOffsetX = 0;
                  cursorVelocityX = 0;
               }
               if (keyboardCursor < KEYBOARD_DELETE) {
                  keyboardCursor++;
               } else {
                  keyboardCursor = 0;
               }
               break;
            case Canvas.LEFT:
               cursorOffsetX = -KEYBOARD_KEY_WIDTH;
               cursorVelocityX = KEYBOARD_SLIDE_SPEED;
               // No slide when moving left from the start of a row; left from 0 wraps to the
               // delete key.
               if (keyboardCursor % KEYBOARD_COLUMNS == 0) {
                  cursorOffsetX = 0;
                  cursorVelocityX = 0;
               }
               if (keyboardCursor > 0) {
                  keyboardCursor--;
               } else {
                  keyboardCursor = KEYBOARD_DELETE;
               }
               break;
            case Canvas.FIRE:
               int letterCount = enteredText.length();
               // On delete, the last letter is removed (nothing happens if there are none); on a
               // letter, it is appended while fewer than three are entered.
               if (letterCount > 0 && keyboardCursor == KEYBOARD_DELETE) {
                  enteredText = enteredText.substring(0, letterCount - 1);
               } else if (letterCount < 3 && keyboardCursor != KEYBOARD_DELETE) {
                  enteredText = enteredText + letters[keyboardCursor];
               } else if (letterCount == 3) {
                  // With three letters, FIRE on a letter re-enters this method as the left soft
                  // key, which confirms the name through handleSoftKey.
                  handleKeyEvent(pressEvent, leftSoftKey);
               }
               break;
            }
            return;
         }
      } else if (screen == SOUNDS) {
         if (eventType == pressEvent) {
            switch (keyAction) {
            case Canvas.LEFT:
            case Canvas.RIGHT:
               // Left and right both toggle the setting, and music starts or stops at once so the
               // choice can be heard.
               soundOn = !soundOn;
               if (soundOn) {
                  soundPlayer.play(SOUND_MAIN_THEME, true);
               } else {
                  soundPlayer.stop();
               }
               break;
            }
            return;
         }
      } else if (screen == HOST_JOIN_MENU) {
         if (eventType == pressEvent) {
            switch (keyAction) {
            case Canvas.UP:
            case Canvas.DOWN:
               // Two choices, so up and down both toggle between create (0) and join (1).
               if (highlightIndex == 0) {
                  highlightIndex = 1;
               } else {
                  highlightIndex = 0;
               }
               break;
            case Canvas.FIRE:
               board.startGame(0, true, NETWORK);
               connection = new BluetoothLink(
                     "1647F68A914047659E6F7FCCDFD2DADA");
               // Choice 0 makes this device the host and player 0; joining makes it player 1, and
               // the local name goes into that slot.
               board.localFirst = (highlightIndex == 0);
               board.players[board.localFirst ? 0 : 1].name = enteredText;
               if (board.localFirst) {
                  setScreen(WAIT_OPPONENT_MENU);
                  // The host waits on WAIT_OPPONENT_MENU, where hide-to-pause is off, until the
                  // joiner's name arrives.
                  connection.host();
               } else {
                  // The joiner waits on CONNECT_SCREEN; handleConnectionInput sends the name once
                  // the link reports state 3.
                  awaitingPeer = true;
                  setScreen(CONNECT_SCREEN);
                  connection.join();
               }
               break;
            }
            return;
         }
      }
   }

   protected final void drawResults() {
      int w = SCREEN_SIZE, h = SCREEN_SIZE;
      Graphics g = backGraphics;
      Gfx.drawImage(g, Gfx.bgImage, 0, 0, Graphics.TOP | Graphics.LEFT);
      if (board.mode == GAME) {
         // The results image is centred on the 208-pixel screen, and each value is drawn at a
         // fixed row offset inside it.
         int x = 104 - Gfx.imageWidth(Gfx.resultsImage) / 2;
         int y = 104 - Gfx.imageHeight(Gfx.resultsImage) / 2;
         int[] offsets = { 13, 37, 61, 85, 117, 149 };

         Gfx.drawImage(g, Gfx.resultsImage, x, y, Graphics.TOP | Graphics.LEFT);
         Gfx.drawIcon(g, board.errorCount, 104 + x, offsets[0] + y);
         Gfx.drawIcon(g, board.blockedCount, 104 + x, offsets[1] + y);
         Gfx.drawIcon(g, board.reserve, 104 + x, offsets[2] + y);

         // Counts the completed boxes, columns and rows of the grid.
         int totalFlags = 0;
         // Each index can add up to three: one each for its box, row and column. For example, a
         // size of 9 gives at most 27.
         for (int i = 0; i < board.boardSize; i++) {
            if (board.boxDone[i]) {
               ++totalFlags;
            }
            if (board.rowDone[i]) {
               ++totalFlags;
            }
            if (board.colDone[i]) {
               ++totalFlags;
            }
         }
         Gfx.drawIcon(g, totalFlags, 104 + x, offsets[3] + y);
         Gfx.drawIcon(g, board.totalScore, 104 + x, offsets[4] + y);
         Gfx.drawIcon(g, board.bestScores[board.level], 104 + x, offsets[5]
               + y);

         g.setClip(0, 0, w, h);
         // Label priority matches the RESULTS soft-key handling: practice first, then a lost
         // round, then the last level, then the next level.
         String softLabel = "Next level";
         if (board.practice) {
            softLabel = "End practice";
         } else if (board.roundOver) {
            softLabel = "Game over";
         } else if (board.level == 16) {
            softLabel = "Game complete";
         }
         Gfx.drawSoftKey(g, softLabel, true);
      } else if (board.mode == TWO_PLAYER || board.mode == NETWORK) {
         int playerY;
         int y = 64;

         Gfx.drawBanner(g, y, 9, 10);
         playerY = y + 4;
         // Each player takes two 14-pixel lines: number, colour box and name, then the score.
         for (int i = 0; i < board.players.length; i++) {
            Gfx.drawIcon(g, i + 1, 60, playerY);
            drawColorBox(g, 81, playerY - 2, 33, 14, i);
            Gfx.drawText(g, board.players[i].name, 88, playerY,
                  Graphics.LEFT);
            playerY += 14;
            Gfx.drawText(g, "with   points", 67, playerY, Graphics.LEFT);
            Gfx.drawIcon(g, board.players[i].score, 104, playerY);
            playerY += 14;
         }
         Gfx.drawSoftKey(g, "Game complete", true);
      }
   }

   final void drawConnecting() {
      Graphics g = backGraphics;

      Gfx.drawImage(g, Gfx.bgImage, 0, 0, Graphics.TOP | Graphics.LEFT);

      if (connection != null) {
         // The link status text shows until the host's reply has locked the board's input; after
         // that the joiner waits for the start message.
         if (!board.inputLocked) {
            Gfx.drawCentered(g, connection.status, 104, 69,
                  Graphics.TOP | Graphics.HCENTER);
         } else {
            Gfx.drawText(g, "Wait for game start", 104, 104, Graphics.HCENTER);
         }
      } else {
         Gfx.drawText(g, "---", 104, 104, Graphics.HCENTER);
      }

      // soft keys
      Gfx.drawSoftKey(g, "Menu", false);
   }

   final void drawHostJoin() {
      Graphics g = backGraphics;
      Gfx.drawImage(g, Gfx.bgImage, 0, 0, Graphics.TOP | Graphics.LEFT);
      Gfx.drawImage(g, Gfx.panelImage, 104, 104 - Gfx.imageHeight(Gfx.panelImage) / 2, Graphics.TOP | Graphics.HCENTER);

      // The arrow icon sits beside the highlighted choice; the two rows are 18 pixels apart.
      Gfx.drawIcon(g, -2, 58, 88 + highlightIndex * 18);
      Gfx.drawText(g, "Create game", 69, 87, Graphics.LEFT);
      Gfx.drawText(g, "Join game", 69, 107, Graphics.LEFT);

      // soft keys
      Gfx.drawSoftKey(g, "Next", true);
      Gfx.drawSoftKey(g, "Menu", false);
   }

   final void drawWaitingOpponent() {
      Graphics g = backGraphics;
      Gfx.drawImage(g, Gfx.bgImage, 0, 0, Graphics.TOP | Graphics.LEFT);
      Gfx.drawText(g, "Waiting for opponent", 104, 104, Graphics.HCENTER);
      // The joined name and start key appear only after the joiner's name has been received.
      if (board.inputLocked) {
         Gfx.drawText(g, board.players[1].name + " Joined", 104, 118, Graphics.HCENTER);

         // soft keys
         Gfx.drawSoftKey(g, "Start game", true);
      }
      Gfx.drawSoftKey(g, "Menu", false);
   }

   final void drawNameEntry() {
      Graphics g = backGraphics;
      int w = SCREEN_SIZE, h = SCREEN_SIZE;

      Gfx.drawImage(g, Gfx.bgImage, 0, 0, Graphics.TOP | Graphics.LEFT);

      Gfx.drawImage(g, Gfx.panelImage, 104, 104 - Gfx.imageHeight(Gfx.panelImage) / 2, Graphics.TOP | Graphics.HCENTER);
      g.setColor(0xffffff);
      // Each paint moves the cursor offsets by their velocities, and the velocities shrink toward
      // ±1. For example, an offset of 14 with velocity -5 goes 9, 5, 2, 0; an offset of -16 with
      // velocity 5 goes -11, -7, -4, -2, -1, 0.
      if (cursorOffsetX != 0) {
         cursorOffsetX += cursorVelocityX;
      }
      if (cursorOffsetY != 0) {
         cursorOffsetY += cursorVelocityY;
      }
      if (Math.abs(cursorVelocityX) > 1) {
         cursorVelocityX = (Math.abs(cursorVelocityX) - 1)
               * (cursorVelocityX > 0 ? 1 : -1);
      }
      if (Math.abs(cursorVelocityY) > 1) {
         cursorVelocityY = (Math.abs(cursorVelocityY) - 1)
               * (cursorVelocityY > 0 ? 1 : -1);
      }

      // view area
      int letterX = 84;
      drawColorBox(g, 54, 29, 100, 20, board.currentPlayer);
      for (int i = 0; i < 3; i++) {
         letterX += 10;
         if (enteredText.length() >= i + 1) {
            Gfx.drawText(g, enteredText.substring(i, i + 1), letterX, 34,
                  Graphics.HCENTER);
         } else {
            Gfx.drawText(g, ".", letterX, 34, Graphics.HCENTER);
         }
      }

      // cursor
      int cursorX = 64 + (keyboardCursor % KEYBOARD_COLUMNS)
            * KEYBOARD_KEY_WIDTH;
      int cursorY = 72 + KEYBOARD_KEY_HEIGHT
            * (keyboardCursor / KEYBOARD_COLUMNS) - 2;
      g.setClip(0, 0, w, h);
      g.setColor(0xffee00);
      g.fillRoundRect(cursorX - 6 - 1 - cursorOffsetX, cursorY - 1
            - cursorOffsetY, 14, 14, 3, 3);
      g.setColor(0x606060);
      g.fillRoundRect(cursorX - 6 - cursorOffsetX, cursorY - cursorOffsetY,
            12, 12, 3, 3);

      for (int i = 0; i < letters.length; i++) {
         cursorX = 64 + (i % KEYBOARD_COLUMNS) * KEYBOARD_KEY_WIDTH;
         cursorY = 72 + KEYBOARD_KEY_HEIGHT * (i / KEYBOARD_COLUMNS);
         Gfx.drawText(g, letters[i], cursorX, cursorY, Graphics.HCENTER);
      }

      // soft keys
      Gfx.drawSoftKey(g, enteredText.length() < 3 ? "Select" : "Ok", true);
      Gfx.drawSoftKey(g, "Menu", false);
   }

   protected final void drawPlayers() {
      Graphics g = backGraphics;
      Gfx.drawImage(g, Gfx.bgImage, 0, 0, Graphics.TOP | Graphics.LEFT);
      Gfx.drawImage(g, Gfx.panelImage, 104, 104 - Gfx.imageHeight(Gfx.panelImage) / 2, Graphics.TOP | Graphics.HCENTER);

      Gfx.drawText(g, "Players", 104, 87, Graphics.HCENTER);

      Gfx.drawIcon(g, playerCount, 104, 117);

      // The arrows around the count blink on the shared lastBlinkTime timer.
      if (System.currentTimeMillis() - lastBlinkTime >= blinkPeriod / 2) {
         Gfx.drawIcon(g, -1, 81, 117);
         Gfx.drawIcon(g, -2, 119, 117);
         if (System.currentTimeMillis() - lastBlinkTime >= blinkPeriod) {
            lastBlinkTime = System.currentTimeMillis();
         }
      }

      for (int i = 0; i < playerCount; i++) {
         // One colour swatch per selected player, 8 pixels apart.
         drawColorBox(g, 96, 152 + i * 8, 16, 6, i);
      }

      // soft keys
      Gfx.drawSoftKey(g, "Next", true);
      Gfx.drawSoftKey(g, "Back", false);
   }

   protected final void drawTurnMode() {
      Graphics g = backGraphics;

      Gfx.drawImage(g, Gfx.bgImage, 0, 0, Graphics.TOP | Graphics.LEFT);
      Gfx.drawImage(g, Gfx.panelImage, 104, 104 - Gfx.imageHeight(Gfx.panelImage) / 2, Graphics.TOP | Graphics.HCENTER);

      Gfx.drawIcon(g, -2, 61, 88 + highlightIndex * 18);
      Gfx.drawText(g, "Turn over", 75, 87, Graphics.LEFT);
      Gfx.drawText(g, "Bluetooth", 75, 107, Graphics.LEFT);

      // soft keys
      Gfx.drawSoftKey(g, "Next", true);
      Gfx.drawSoftKey(g, "Back", false);
   }

   protected final void drawNextPlayer() {
      Graphics g = backGraphics;

      Gfx.drawImage(g, Gfx.bgImage, 0, 0, Graphics.TOP | Graphics.LEFT);

      Gfx.drawText(g, "Next player:", 104, 90, Graphics.HCENTER);
      // Shows the colour and name of the player whose turn comes next.
      drawColorBox(g, 74, 126, 60, 24, 
            board.currentPlayer);
      Gfx.drawText(g, board.players[board.currentPlayer].name, 104, 133,
            Graphics.HCENTER);

      // soft keys
      Gfx.drawSoftKey(g, "Play", true);
   }

   protected final void drawSounds() {
      Graphics g = backGraphics;

      Gfx.drawImage(g, Gfx.bgImage, 0, 0, Graphics.TOP | Graphics.LEFT);
      Gfx.drawImage(g, Gfx.panelImage, 104, 104 - Gfx.imageHeight(Gfx.panelImage) / 2, Graphics.TOP | Graphics.HCENTER);

      Gfx.drawText(g, "Sounds", 104, 88, Graphics.HCENTER);
      // The state text changes as soon as LEFT or RIGHT toggles soundOn.
      Gfx.drawText(g, soundOn ? "On" : "Off", 104, 106, Graphics.HCENTER);

      if (System.currentTimeMillis() - lastBlinkTime >= blinkPeriod / 2) {
         Gfx.drawIcon(g, -1, 83, 106);
         Gfx.drawIcon(g, -2, 117, 106);
         if (System.currentTimeMillis() - lastBlinkTime >= blinkPeriod) {
            lastBlinkTime = System.currentTimeMillis();
         }
      }

      // soft keys
      Gfx.drawSoftKey(g, "Change", true);
      Gfx.drawSoftKey(g, "Back", false);
   }

   protected final void drawAbout() {
      Graphics g = backGraphics;

      Gfx.drawImage(g, Gfx.bgImage, 0, 0, Graphics.TOP | Graphics.LEFT);
      g.setFont(Gfx.smallFont);

      int lineHeight = Gfx.smallFont.getHeight();
      // firstLine picks the first of nine visible lines, and the remainder shifts them up by the
      // pixels left over.
      int firstLine = aboutScroll / lineHeight;
      int offset = aboutScroll % lineHeight;

      // Nine lines starting at y 18; a line listed in boldAboutLines is drawn bold, and the font is
      // reset after each line.
      for (int i = 0; i < 9; i++) {
         if (i + firstLine < aboutLines.length) {
            for (int j = 0; j < boldAboutLines.length; j++) {
               if (i + firstLine == boldAboutLines[j]) {
                  g.setFont(Gfx.boldFont);
                  break;
               }
            }
            Gfx.drawCentered(g, aboutLines[i + firstLine], SCREEN_SIZE / 2, i
                  * lineHeight + 18 - offset, Graphics.TOP | Graphics.HCENTER);
            g.setFont(Gfx.smallFont);
         }
      }

      // soft keys
      Gfx.drawSoftKey(g, "Back", false);
      // The two icons sit at the top and bottom edges of the text area.
      Gfx.drawIcon(g, -4, 100, 7);
      Gfx.drawIcon(g, -3, 100, 193);

   }

   protected final void drawHelp() {
      Graphics g = backGraphics;

      Gfx.drawImage(g, Gfx.bgImage, 0, 0, Graphics.TOP | Graphics.LEFT);
      g.setFont(Gfx.smallFont);

      int lineHeight = Gfx.smallFont.getHeight();
      int firstLine = helpScroll / lineHeight;
      int offset = helpScroll % lineHeight;

      // Same nine-line window as drawAbout, using helpScroll and boldHelpLines.
      for (int i = 0; i < 9; i++) {
         if (i + firstLine < helpLines.length) {
            for (int j = 0; j < boldHelpLines.length; j++) {
               if (i + firstLine == boldHelpLines[j]) {
                  g.setFont(Gfx.boldFont);
                  break;
               }
            }
            Gfx.drawCentered(g, helpLines[i + firstLine], SCREEN_SIZE / 2,
                  i * lineHeight + 18 - offset, Graphics.TOP
                        | Graphics.HCENTER);
            g.setFont(Gfx.smallFont);
         }
      }

      // soft keys
      Gfx.drawSoftKey(g, "Back", false);
      Gfx.drawIcon(g, -4, 100, 7);
      Gfx.drawIcon(g, -3, 100, 193);

   }

   protected final void drawLevelSelect() {
      Graphics g = backGraphics;

      Gfx.drawImage(g, Gfx.bgImage, 0, 0, Graphics.TOP | Graphics.LEFT);

      int x = 104 - Gfx.imageWidth(Gfx.levelImage) / 2;
      int y = 104 - Gfx.imageHeight(Gfx.levelImage) / 2;
      // Offsets inside the level image: the level number at 76, 7 and the level target at 55, 55.
      int levelOffsets[] = { 76, 7 }, starsOffsets[] = { 55, 55 };

      // draw background
      Gfx.drawImage(g, Gfx.levelImage, x, y, Graphics.TOP | Graphics.LEFT);

      // Levels are stored from 0 but shown from 1.
      int levelNumber = startLevel + 1;
      Gfx.drawText(g, "Select start level", 104, y - 14 - 2,
            Graphics.HCENTER);
      Gfx.drawIcon(g, levelNumber, x + levelOffsets[0], y + levelOffsets[1]);

      if (System.currentTimeMillis() - lastBlinkTime >= blinkPeriod / 2) {
         Gfx.drawIcon(g, -1, x + levelOffsets[0] - 20, y + levelOffsets[1]);
         Gfx.drawIcon(g, -2, x + levelOffsets[0] + 12, y + levelOffsets[1]);
         if (System.currentTimeMillis() - lastBlinkTime >= blinkPeriod) {
            lastBlinkTime = System.currentTimeMillis();
         }
      }
      // Shows the level target of the chosen start level, from SudokuGame.levelTargets.
      Gfx.drawIcon(g, SudokuGame.levelTargets[startLevel], x + starsOffsets[0],
            y + starsOffsets[1]);

      // soft keys
      Gfx.drawSoftKey(g, "Select", true);
      Gfx.drawSoftKey(g, "Back", false);
   }

   protected final void drawPaused() {
      Graphics g = backGraphics;

      int w = SCREEN_SIZE, h = SCREEN_SIZE;
      Gfx.drawImage(g, Gfx.bgImage, 0, 0, Graphics.TOP | Graphics.LEFT);

      Gfx.drawImage(g, Gfx.panelImage, 104, 104 - Gfx.imageHeight(Gfx.panelImage) / 2, Graphics.TOP | Graphics.HCENTER);

      // title
      Gfx
            .drawText(g, "Paused", w / 2, h * 25 / 52, Graphics.HCENTER);

      // soft keys
      Gfx.drawSoftKey(g, "Continue", true);
   }

   protected final void drawGameMenu() {
      Graphics g = backGraphics;
      int w = SCREEN_SIZE, h = SCREEN_SIZE;
      Gfx.drawImage(g, Gfx.bgImage, 0, 0, Graphics.TOP | Graphics.LEFT);

      // The cursor is a tile image cropped to one cell, one pixel smaller than a cell.
      int cursorSize = Cell.size - 1;

      Gfx.drawBanner(g, 75, 10, 6);

      // draw blinking cursor
      if (System.currentTimeMillis() - lastBlinkTime >= blinkPeriod / 2) {
         String label = board.mode == GAME ? gameMenuItems[gameMenuIndex]
               : networkMenuItems[gameMenuIndex];
         int labelWidth = Gfx.textWidth(label);
         // In single-player mode, rows are 17 pixels apart when item 0 is shown and 21 when it is
         // hidden, so the cursor row follows the text rows drawn below; multi-player rows are 21
         // apart from 85.
         int cursorY = board.mode == GAME ? 75
               - (canResume ? -6 : 10) + (14 + (canResume ? 3 : 7))
               * gameMenuIndex - Cell.size / 2 - 2 : 85 + 21
               * gameMenuIndex - Cell.size / 2 - 2;
         int leftCursorX = 104 - labelWidth / 2 - Cell.size - 2;

         g.setClip(leftCursorX, cursorY, cursorSize, cursorSize);
         // The image is shifted two cells left and one cell up inside a one-cell clip, so only
         // that single cell of tiles shows.
         Gfx.drawImage(g, Gfx.tiles, leftCursorX - cursorSize * 2, cursorY
               - cursorSize, Graphics.TOP | Graphics.LEFT);

         int rightCursorX = 104 + labelWidth / 2 + 3;
         g.setClip(rightCursorX, cursorY, cursorSize, cursorSize);
         Gfx.drawImage(g, Gfx.tiles, rightCursorX - cursorSize * 2, cursorY
               - cursorSize, Graphics.TOP | Graphics.LEFT);
         if (System.currentTimeMillis() - lastBlinkTime >= blinkPeriod) {
            lastBlinkTime = System.currentTimeMillis();
         }
      }

      // menu items
      g.setClip(0, 0, w, h);
      if (board.mode == GAME) {
         // Without canResume the list starts at item 1 and higher up. For example, item 1 is drawn
         // at 65 + 21 - 7 = 79.
         int itemY = 75 - (canResume ? -6 : 10);
         for (int i = canResume ? 0 : 1; i < gameMenuItems.length; i++) {
            Gfx.drawText(g, gameMenuItems[i], 104, itemY
                  + (14 + (canResume ? 3 : 7)) * i - 7, Graphics.HCENTER);
         }
      } else if (board.mode == TWO_PLAYER || board.mode == NETWORK) {
         // Multi-player menus show whose turn it is above the items.
         drawColorBox(g, 74, 40, 60, 24, board.currentPlayer);
         Gfx.drawText(g, board.players[board.currentPlayer].name, 104, 47, Graphics.HCENTER);

         for (int i = 0; i < networkMenuItems.length; i++) {
            Gfx.drawText(g, networkMenuItems[i], 104, 85 + 21 * i - 7, Graphics.HCENTER);
         }
      }
      Gfx.drawSoftKey(g, "Select", true);
   }

   protected final void drawConfirmation() {
      Graphics g = backGraphics;
      Gfx.drawImage(g, Gfx.bgImage, 0, 0, Graphics.TOP | Graphics.LEFT);
      Gfx.drawImage(g, Gfx.frameImage, 0, 0, Graphics.TOP | Graphics.LEFT);

      // two blocks of four prompt lines
      int lineY = 30;
      // Eight prompt lines in two blocks of four, 14 pixels apart with a 20-pixel gap: y 50, 64,
      // 78, 92, then 126, 140, 154, 168.
      for (int i = 0; i < 4; i++) {
         Gfx.drawText(g, Texts.SOUND_INFO_TEXT[i], 104, 20 + lineY,
               Graphics.HCENTER);
         lineY += 14;
      }
      lineY += 20;
      for (int i = 4; i < 8; i++) {
         Gfx.drawText(g, Texts.SOUND_INFO_TEXT[i], 104, 20 + lineY,
               Graphics.HCENTER);
         lineY += 14;
      }

      // soft keys
      Gfx.drawSoftKey(g, "Yes", true);
      Gfx.drawSoftKey(g, "No", false);
   }

   protected final void drawMainMenu() {
      Graphics g = backGraphics;
      Gfx.drawImage(g, Gfx.bgImage, 0, 0, Graphics.TOP | Graphics.LEFT);
      Gfx.drawImage(g, Gfx.frameImage, 0, 0, Graphics.TOP | Graphics.LEFT);

      final int cursorSize = Cell.size - 1;

      int offset = 64;
      // The banner is drawn with a different last argument when item 0 is hidden.
      Gfx.drawBanner(g, offset, 9, 10, hasSavedGame ? 0 : 1);

      // draw blinking cursor
      for (int i = hasSavedGame ? 0 : 1; i < mainMenuItems.length; i++) {
         // The cursor shows in the visible half of the blink and also while a positive slide
         // offset is moving it.
         if (i == mainMenuIndex
               && (System.currentTimeMillis() - lastBlinkTime >= blinkPeriod / 2 || board.slideOffset > 0)) {
            int labelWidth = Gfx.textWidth(mainMenuItems[i]);
            // Items are 16 pixels apart from y 64, and the cursor is drawn slideOffset pixels away
            // from its item until render brings the offset to 0.
            int cursorY = 64 + 16 * i - 1 - board.slideOffset;

            int leftCursorX = 104 - labelWidth / 2 - Cell.size - 1;

            // Same one-cell crop of the tile image as in drawGameMenu.
            g.setClip(leftCursorX, cursorY, cursorSize, cursorSize);
            Gfx.drawImage(g, Gfx.tiles, leftCursorX - cursorSize * 2,
                  cursorY - cursorSize, Graphics.TOP | Graphics.LEFT);

            int rightCursorX = 104 + labelWidth / 2 + 1;
            g.setClip(rightCursorX, cursorY, cursorSize, cursorSize);
            Gfx.drawImage(g, Gfx.tiles,
                  rightCursorX - cursorSize * 2, cursorY - cursorSize,
                  Graphics.TOP | Graphics.LEFT);
            if (System.currentTimeMillis() - lastBlinkTime >= blinkPeriod) {
               lastBlinkTime = System.currentTimeMillis();
            }
         }
         Gfx.drawText(g, mainMenuItems[i], 104, 64 + 16 * i,
               Graphics.HCENTER);
      }
      Gfx.drawSoftKey(g, "Select", true);
      Gfx.drawSoftKey(g, "Exit", false);
   }

   final void drawMessage() {
      // Nothing is drawn before the first dialog has been set.
      if (messageLines == null) {
         return;
      }
      Graphics g = backGraphics;

      Gfx.drawImage(g, Gfx.bgImage, 0, 0, Graphics.TOP | Graphics.LEFT);
      Gfx.drawImage(g, Gfx.panelImage, 104, 104 - Gfx.imageHeight(Gfx.panelImage) / 2, Graphics.TOP | Graphics.HCENTER);

      int lineHeight = 13;
      // Body lines are centred on y 104. For example, three lines start at 104 - 3 × 13 / 2 = 85
      // and sit at 85, 98 and 111.
      int lineCount = messageLines.length - 2;

      // the last two lines are the soft key labels
      for (int i = 0; i < messageLines.length - 2; i++) {
         Gfx.drawText(g, messageLines[i], 104, 104 - lineCount * lineHeight / 2 + lineHeight * i, Graphics.HCENTER); 
      }

      // soft keys
      Gfx.drawSoftKey(g, messageLines[messageLines.length - 2], true);
      Gfx.drawSoftKey(g, messageLines[messageLines.length - 1], false);
   }

   protected final void drawBoard() {
      board.paint(backGraphics);
   }

   protected final void createBoard() {
      // The board gets the screen size and a reference back to this MIDlet; loadBest fills the
      // best-level data that bestSet and bestScores come from.
      board = new SudokuGame(SCREEN_SIZE, SCREEN_SIZE, this);
      board.loadBest();
   }

   final void resetSoundFlag() {
      soundOn = false;
   }

   final void saveSettings() {
      try {
         try {
            // The store is deleted first so it is rebuilt holding a single record with the sound
            // flag; a missing store on the first save is ignored.
            RecordStore.deleteRecordStore("sdtdx set");
         } catch (Exception e) {
         }
         RecordStore settings = null;
         try {
            settings = RecordStore.openRecordStore("sdtdx set", true);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);
            // The record holds a single boolean written with DataOutputStream.
            dos.writeBoolean(soundOn);
            settings.addRecord(bos.toByteArray(), 0, bos.size());
            dos.close();
            bos.close();
         } finally {
            settings.closeRecordStore();
         }
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   final void drawColorBox(Graphics g, int cellX, int cellY, int cellWidth,
                       int cellHeight, int playerIndex) {
      // Resets the clip first, since menu cursors leave narrow clips on the shared graphics.
      g.setClip(0, 0, SCREEN_SIZE, SCREEN_SIZE);

      // clear square
      g.setColor(0xffffff);
      // A white box with a one-pixel border left by the colour fill drawn inside it.
      g.fillRect(cellX, cellY, cellWidth, cellHeight);

      // paint colored square
      if (choiceIndex == 1 && screen == NAME_ENTRY_MENU) {
         g.setColor(0);
      } else if (screen == PLAYER_COUNT_MENU) {
         g.setColor(Player.colors[playerIndex]);
      } else {
         g.setColor(Player.colors[board.players[playerIndex].colorIndex]);
      }
      g.fillRect(cellX + 1, cellY + 1, cellWidth - 2, cellHeight - 2);
   }

   public final void handleRemoteMessage(int type, String payload) {
      switch (type) {
      // Kind 0 comes from handleConnectionInput when a join connects: the joiner sends its name as
      // kind 1 and locks play input.
      case 0:
         sendMessage(1, enteredText);
         board.inputLocked = true;
         backEnabled = true;
         break;
      case 1:
         // On the host, kind 1 stores the joiner's name, replies with the host name as kind 2,
         // deals pieces and picks who starts by rankScore, with ties going to player 0.
         board.players[1].name = payload;
         sendMessage(2, enteredText);
         board.sendPieces(6);
         board.fillPieces();
         board.currentPlayer = board.players[0].rankScore() >= board.players[1].rankScore() ? 0
               : 1;
         board.inputLocked = true;
         break;
      case 2:
         // On the joiner, kind 2 stores the host's name in slot 0, matching the host's own layout.
         board.players[0].name = payload;
         break;
      case 3:
         // Kinds 3 and 4 come from sendStartRequest; kind 4, sent when player 1 starts, and kind 6
         // also reset the turn before play shows.
         setScreen(PLAY);
         break;
      case 4:
         board.resetTurn();
         setScreen(PLAY);
         break;
      case 6:
         board.resetTurn();
         setScreen(PLAY);
         break;
      case 7:
         // Kinds 7, 8 and 12 carry decimal integers parsed from the payload.
         board.sendPieces(Integer.parseInt(payload));
         break;
      case 8:
         board.players[1].add(Integer.parseInt(payload));
         break;
      case 9:
         board.applyMoves(payload);
         break;
      case 10:
         board.setRemoteMove(payload);
         break;
      case 11:
         board.applyRemoteMove(payload);
         break;
      case 12:
         // Kind 12 sets the opponent's score: slot 1 on the host, slot 0 on the joiner.
         board.players[(board.localFirst ? 1 : 0)].score = Integer.parseInt(payload);
         break;
      case 13:
         board.endRound(false);
         break;
      case 14:
         // Kind 14 is the other side leaving; the link is closed on the next frame and the main
         // menu is shown.
         closeConnectionPending = true;
         setScreen(MAIN_MENU);
         break;
      }
   }

   final void sendMessage(int kind, String text) {
      // Opens an output for the given kind and writes the text with the platform default charset;
      // a failed write is ignored, and the output is flushed either way.
      OutputStream out = connection.openOutput(kind);
      try {
         out.write(text.getBytes());
      } catch (Exception ex) {
      }
      connection.flushOutput();
   }

   final void sendStartRequest() {
      // The message kind tells the other side who starts: 3 when player 0 moves first, 4
      // otherwise. Both branches also show play locally.
      if (board.currentPlayer == 0) {
         sendMessage(3, "NONE");
         setScreen(PLAY);
      } else {
         sendMessage(4, "NONE");
         setScreen(PLAY);
      }
      // The move log is cleared at the start of a networked game.
      board.moveLog = "";
   }

   /**
    * Set by key and message handlers; processPendingClose acts on it at the start of the next
    * game-loop frame.
    */
   boolean closeConnectionPending = false;

   final void closeConnection() {
      if (connection != null) {
         // Also clears the field, which turns off message polling in handleConnectionInput.
         connection.close();
         connection = null;
      }
   }
}
