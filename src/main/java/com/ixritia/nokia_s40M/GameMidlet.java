/*
 * Runs a small 128×128 pixel game as a set of numbered screens, with the current number in screen.
 * The inner canvas's constructor creates the locks, sets up the sprites and shows the splash
 * screen. Its first showNotify creates the off-screen image and starts the game thread. run shows
 * the splash and title, moves to screen 16, and then loops: it updates the board under updateLock,
 * repaints through flush, and sleeps out the rest of frameDelay. Key events from the canvas pass,
 * under the same lock, through handleKeyEvent and handleSoftKey, which act on the SudokuBoard and
 * change screens with setScreen. paint calls renderFrame, which draws the current screen into the
 * off-screen image and copies it to the display.
 */
package com.ixritia.nokia_s40M;

import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public abstract class GameMidlet extends MIDlet implements Runnable {
    /**
     * Filled from the MIDlet-Version property in initialize and appended to the last About line.
     */
    String appVersion = "";
    /**
     * Created by the canvas constructor and held by flush around serviceRepaints.
     */
    private Object inputLock;
    /**
     * Held while the board ticks, while keys are handled and while hideNotify runs, so these never
     * interleave; destroyApp and showNotify enter it with an empty block only to wait for a
     * current holder to leave.
     */
    private Object updateLock;
    /**
     * While paused, the game thread waits on this object until showNotify calls notifyAll on it.
     */
    private Object pauseLock = new Object();
    /**
     * Set by pauseApp and hideNotify, cleared by startApp and showNotify; the loop in run checks
     * it before every frame.
     */
    private boolean paused;
    /**
     * Minimum milliseconds per frame; setScreen resets it to 125 and lowers it to 64 for the game
     * and name-entry screens.
     */
    int frameDelay = 125;
    private Image offscreenImage;
    private Graphics offscreenGraphics;
    /**
     * Key codes for the two soft keys, set to -6 and -7 by the constructor; handleKeyEvent
     * compares raw key codes against them before any game-action mapping.
     */
    public static int leftSoftKey;
    public static int rightSoftKey;
    /**
     * Values passed as the event argument of the key handlers to tell a press from a release.
     */
    public static int pressEvent = 0;
    public static int releaseEvent = 2;
    /**
     * 0 while the splash shows and 1 once run has finished loading; setScreen(11) and renderFrame
     * pick the splash or title image by it.
     */
    int introPhase = 0;
    /**
     * Minimum times in milliseconds that the splash and title stay up; run subtracts the time
     * already spent loading.
     */
    public static int splashDelay = 3000;
    public static int titleDelay = 4000;
    private GameCanvas canvas;
    private Thread gameThread;
    /**
     * Scroll position in pixels: divided by the plain font height it gives the first visible line,
     * and the remainder gives the shift within that line.
     */
    int aboutScroll = 0;
    /**
     * Indices of lines drawn in the bold font.
     */
    int[] aboutHighlights = {0};
    String[] aboutLines = Texts.ABOUT_TEXT;
    int helpScroll = 0;
    int[] helpHighlights = {0};
    String[] helpLines = Texts.HELP_TEXT;
    /**
     * Current screen number, matching the cases of renderFrame and setScreen; previousScreen is
     * recorded on entering screen 8 so that Continue can return to it.
     */
    int screen = 0;
    int previousScreen;
    /**
     * Player count on screen 13, kept in the range 2..4.
     */
    int playerCount = 2;
    /**
     * Shared blink clock for the selection markers: they draw once 500 ms have passed since this
     * time, and the draw methods reset it after 1000 ms, giving half a second off and half a
     * second on.
     */
    long blinkTime = 0L;
    private String[] mainMenuItems = Texts.MAIN_MENU_ITEMS;
    /**
     * Whether main menu item 0 is offered; set from loadGame(true) on entering screen 0, and it
     * lowers the menu's first index from 1 to 0.
     */
    boolean hasContinue = false;
    private int mainMenuSelection = 1;
    private String[] pauseMenuItems = Texts.PAUSE_MENU_ITEMS;
    private int pauseMenuSelection = 0;
    /**
     * Set from game.failed in openPauseMenu; it enables pause menu item 0 and the taller frame,
     * and in dialog kind 5 it makes saving advance to the next level.
     */
    boolean hasSaveOption = false;
    /**
     * Items of the pause menu in mode 1, where pauseMenuSelection indexes this array instead of
     * pauseMenuItems.
     */
    private String[] levelEndItems = Texts.GAME_MENU_ITEMS;
    /**
     * Dialog text shown on screen 10: every line but the last two is body text, and the last two
     * are the left and right soft key labels; messageKind chooses the branch in handleAction.
     */
    String[] messageLines;
    int messageKind;
    /**
     * Created lazily by startNewGame when the main menu is first entered; most screens other than
     * the intro screens use it.
     */
    SudokuBoard game = null;
    /**
     * Start level picked on screen 1, 0-based and kept within 0..16.
     */
    int levelChoice = 0;
    /**
     * Letters for name entry, read as a grid six wide; the cursor moves over indices 0..26, where
     * 26 is the delete entry and the trailing spaces are never reached.
     */
    String[] nameLetters = {"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "<", " ", " ", " "};
    int nameCursor = 0;
    /**
     * Name being entered on screen 15; it holds at most three characters.
     */
    String playerName = "";
    boolean soundOn = false;
    SoundPlayer soundPlayer = null;

    /**
     * The soft key codes are set before the canvas is built, because the canvas constructor calls
     * setScreen(11); soundPlayer is still null at that point, so the sound stop in setScreen is
     * skipped.
     */
    public GameMidlet() {
        leftSoftKey = -6;
        rightSoftKey = -7;
        this.canvas = new GameCanvas();
    }

    /**
     * Showing the canvas leads to its showNotify, whose first call starts the game thread.
     */
    public final void startApp() {
        Display.getDisplay(this).setCurrent(this.canvas);
        this.paused = false;
    }

    private void startThread() {
        this.gameThread = new Thread(this);
        this.gameThread.start();
    }

    public final void pauseApp() {
        this.paused = true;
    }

    /**
     * Clearing gameThread ends the loop in run, because the loop keeps going only while the
     * running thread is the one stored here; the empty lock then waits out any tick in progress
     * before the board is released and the references dropped.
     */
    public final void destroyApp(boolean unconditional) {
        this.gameThread = null;
        // wait for a running update to finish
        synchronized (this.updateLock) {
        }
        if (this.game != null) {
            this.game.release();
        }
        this.game = null;
        this.offscreenImage = null;
        this.offscreenGraphics = null;
        this.canvas = null;
        System.gc();
        notifyDestroyed();
    }

    /**
     * The thread compares itself against gameThread on every pass, so setting that field to null
     * or to another thread stops this loop after its current frame.
     */
    public final void run() {
        Thread currentThread = Thread.currentThread();
        try {
            long time = System.currentTimeMillis();
            // Loading runs first and its time counts against the splash delay: if initialize takes
            // 1200 ms and splashDelay is 3000, the sleep is 1800 ms, and the max with 0 keeps a
            // slow load from giving a negative sleep.
            initialize();
            try {
                Thread.sleep(Math.max(0, splashDelay - (System.currentTimeMillis() - time)));
            } catch (InterruptedException e) {
            }
            // The splash image is dropped and the title loaded while the screen stays 11; setting
            // introPhase to 1 makes renderFrame pick the title, and flush paints it at once.
            Sprites.unloadAll();
            Sprites.loadImage(Sprites.IMG_SPLASH1);
            this.introPhase = 1;
            long time2 = System.currentTimeMillis();
            this.canvas.flush();
            try {
                Thread.sleep(Math.max(0, titleDelay - (System.currentTimeMillis() - time2)));
            } catch (InterruptedException e2) {
            }
            // After the title the sound question screen opens, and its soft keys lead to the main
            // menu.
            setScreen(16);
            while (currentThread == this.gameThread) {
                // While paused the thread waits on pauseLock and then starts the pass again, so it
                // re-checks gameThread and paused before drawing any frame.
                if (this.paused) {
                    synchronized (this.pauseLock) {
                        // paused is read again under the lock: a show since the check is not missed
                        if (this.paused) this.pauseLock.wait();
                    }
                    continue;
                }
                long frameStart = System.currentTimeMillis();
                // Updates hold updateLock so that key handlers on the event thread and hideNotify
                // never see the board in the middle of a tick.
                synchronized (this.updateLock) {
                    updateGame();
                }
                // flush returns only after the paint has been serviced, so elapsed covers both
                // update and drawing.
                this.canvas.flush();
                long elapsed;
                // Sleeps only for what is left of the frame: with frameDelay 64 and a frame taking
                // 20 ms it sleeps 44 ms, and a frame longer than the delay starts the next one at
                // once.
                if ((elapsed = System.currentTimeMillis() - frameStart) < this.frameDelay) {
                    try {
                        Thread.sleep(this.frameDelay - elapsed);
                    } catch (InterruptedException e3) {
                    }
                }
            }
            // Reached once the loop ends because gameThread no longer names this thread.
            quit();
        } catch (InterruptedException e) {
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void quit() {
        destroyApp(false);
    }

    /**
     * The board advances only while the game screen is up, so menus and dialogs freeze it.
     */
    protected final void updateGame() {
        if (this.screen == 2 && this.game != null) {
            this.game.tick();
        }
    }

    /**
     * The lines are copied into a new array, so the dialog keeps its own array of the given
     * strings; kind is kept for handleAction and the screen switches to 10.
     */
    final void showMessage(String[] lines, int kind) {
        this.messageLines = new String[lines.length];
        System.arraycopy(lines, 0, this.messageLines, 0, lines.length);
        this.messageKind = kind;
        setScreen(10);
    }

    /**
     * The board is paused only when the menu is opened from the game screen; game must be
     * non-null, since its mode is read after the screen change.
     */
    final void openPauseMenu() {
        if (this.screen == 2) {
            this.game.pause();
        }
        setScreen(6);
        if (this.game.mode == 0) {
            if (this.game.tutorial) {
                // Writes the label into pauseMenuItems, which is the same array object as
                // Texts.PAUSE_MENU_ITEMS, so the change stays in effect for later menus too.
                this.pauseMenuItems[3] = "Quit to menu";
            } else {
                this.pauseMenuItems[3] = "Save and quit";
            }
            this.hasSaveOption = this.game.failed;
            // Mode 0 opens with Resume (index 1) selected; setScreen(6) has set the same value
            // just above.
            this.pauseMenuSelection = 1;
        }
    }

    /**
     * Called from paint on the event thread; it draws the current screen into the off-screen
     * image, which paint then copies to the display.
     */
    protected final void renderFrame() {
        Graphics g = this.offscreenGraphics;
        g.setClip(0, 0, 128, 128);
        // ease the menu slide animation towards zero
        if (this.game != null && this.game.slideOffset != 0) {
            // Moves the offset toward zero by slideSpeed and then lowers the speed by 1 down to a
            // floor of 1; from offset 11 at speed 4 the offset runs 7, 4, 2, 1, 0.
            this.game.slideOffset += this.game.slideSpeed * (this.game.slideOffset > 0 ? -1 : 1);
            if (this.game.slideSpeed > 1) {
                this.game.slideSpeed--;
            }
        }
        // Screens 9 and 12 have no case and, like 16 after drawConfirm, fall to break, leaving the
        // buffer as it was.
        switch (this.screen) {
            case 0:
                drawMainMenu();
                return;
            case 1:
                drawLevelSelect();
                return;
            case 2:
                drawGame();
                return;
            case 3:
                drawHelp();
                return;
            case 4:
                drawAbout();
                return;
            case 5:
                drawSounds();
                return;
            case 6:
                drawPauseMenu();
                return;
            case 7:
                drawLevelComplete();
                return;
            case 8:
                drawPaused();
                return;
            case 10:
                drawMessage();
                return;
            case 11:
                // introPhase picks the title over the splash once loading has finished.
                Sprites.drawImage(g, this.introPhase > 0 ? Sprites.IMG_SPLASH1 : Sprites.IMG_SPLASH0, 64, 0, Graphics.TOP | Graphics.HCENTER);
                return;
            case 13:
                drawPlayerCount();
                return;
            case 14:
                drawNextPlayer();
                return;
            case 15:
                drawNameEntry();
                return;
            case 16:
                drawConfirm();
                break;
            default:
                break;
        }
    }

    /**
     * Runs once on the game thread before the splash wait ends, and it creates the sound player
     * that setScreen and the sound screen use later.
     */
    protected final void initialize() {
        this.appVersion = getAppProperty("MIDlet-Version");
        // Appends the MIDlet-Version property to the last About line, changing the shared Texts
        // array. It must run only once, or the version would be appended twice.
        StringBuffer n = new StringBuffer().append(this.aboutLines[this.aboutLines.length - 1]);
        this.aboutLines[this.aboutLines.length - 1] = n.append(this.appVersion).toString();
        // Sound starts off on every launch, so the sound question on screen 16 decides it anew.
        resetSoundSetting();
        this.soundPlayer = new SoundPlayer(this, true);
    }

    /**
     * Called from hideNotify under updateLock; it switches to the pause screen, and only a board
     * hidden during play is paused.
     */
    protected final void onHidden() {
        setScreen(8);
        if (this.game != null && this.previousScreen == 2) {
            this.game.pause();
        }
    }

    /**
     * Every screen change passes through here: it stops or starts the menu music, loads the images
     * the target screen draws, and only then stores the new screen number, so the cases can still
     * read the old one.
     */
    final void setScreen(int type) {
        // Leaving the main menu for any screen but Sounds stops the menu music, so it keeps
        // playing while the sound setting is being changed.
        if (this.soundPlayer != null && this.screen == 0 && type != 5) {
            this.soundPlayer.stopSound(0);
        }
        // Each change first restores the default of 125 ms; the game and name-entry cases lower it
        // to 64 ms.
        this.frameDelay = 125;
        switch (type) {
            case 0:
                // The music is not restarted when returning from the Sounds screen, where the
                // toggle has already started or stopped it.
                if (this.screen != 5 && this.soundPlayer != null) {
                    this.soundPlayer.playSound(0, true);
                }
                Sprites.loadMenuImages();
                // The first visit to the main menu creates the board; hasContinue then comes from
                // loadGame(true) and decides whether Continue is offered.
                if (this.game == null) {
                    startNewGame();
                }
                this.hasContinue = this.game.loadGame(true);
                this.mainMenuSelection = 1;
                break;
            case 1:
                Sprites.loadImage(Sprites.IMG_START_BUTTON);
                Sprites.loadImage(Sprites.IMG_FONT);
                break;
            case 2:
                // Game images depend on game.mode, so callers set the mode before switching here;
                // IMG_MENU2 is added only while the board's UI is active.
                Sprites.loadGameImages(this.game.mode);
                if (this.game.ui.isActive()) {
                    Sprites.loadImage(Sprites.IMG_MENU2);
                }
                this.frameDelay = 64;
                break;
            case 3:
                Sprites.loadImage(Sprites.IMG_FONT);
                break;
            case 4:
                Sprites.loadImage(Sprites.IMG_FONT);
                break;
            case 5:
                Sprites.loadImage(Sprites.IMG_MENU2);
                Sprites.loadImage(Sprites.IMG_FONT);
                break;
            case 6:
                Sprites.loadMenuImages();
                if (this.game.mode == 0) {
                    this.pauseMenuSelection = 1;
                } else if (this.game.mode == 1) {
                    this.pauseMenuSelection = 0;
                }
                break;
            case 7:
                Sprites.loadMenuImages();
                if (this.game.mode == 0) {
                    Sprites.loadImage(Sprites.IMG_SCORE);
                }
                Sprites.loadImage(Sprites.IMG_NUMBERS);
                Sprites.loadImage(Sprites.IMG_FONT);
                break;
            case 8:
                // Only the first entry records previousScreen and loads images; a second call
                // while already paused returns early, so previousScreen is not overwritten with 8.
                if (this.screen != 8) {
                    this.previousScreen = this.screen;
                    Sprites.loadMenuImages();
                    Sprites.loadImage(Sprites.IMG_MENU2);
                    break;
                }
                return;
            case 10:
                Sprites.loadMenuImages();
                Sprites.loadImage(Sprites.IMG_MENU2);
                break;
            case 11:
                // All images are unloaded first, so only the splash or title image selected by
                // introPhase remains in memory.
                Sprites.unloadAll();
                if (this.introPhase == 0) {
                    Sprites.loadImage(Sprites.IMG_SPLASH0);
                } else if (this.introPhase == 1) {
                    Sprites.loadImage(Sprites.IMG_SPLASH1);
                }
                break;
            case 13:
                Sprites.loadImage(Sprites.IMG_MENU2);
                Sprites.loadImage(Sprites.IMG_FONT);
                // The player count screen always opens at 2 players.
                this.playerCount = 2;
                break;
            case 14:
                Sprites.loadMenuImages();
                break;
            case 15:
                this.frameDelay = 64;
                Sprites.loadImage(Sprites.IMG_MENU2);
                Sprites.loadImage(Sprites.IMG_MATRIX);
                break;
            case 16:
                Sprites.loadMenuImages();
                break;
            default:
                break;
        }
        this.screen = type;
    }

    /**
     * Each dialog kind gives its own meaning to the two soft keys; releases and other keys are
     * ignored in every kind.
     */
    final void handleAction(int event, int key) {
        switch (this.messageKind) {
            case 0:
                if (event != pressEvent) {
                    return;
                }
                if (key == leftSoftKey) {
                    quit();
                    return;
                } else if (key == rightSoftKey) {
                    setScreen(0);
                    return;
                } else {
                    return;
                }
            case 1:
                if (event != pressEvent) {
                    return;
                }
                // Kind 1 restarts the current level from the pause menu: it clears the save
                // option, resets the same level and resumes play.
                if (key == leftSoftKey) {
                    setScreen(2);
                    this.hasSaveOption = false;
                    this.game.resetLevel(this.game.level, true);
                    this.game.resumeState();
                    return;
                } else if (key == rightSoftKey) {
                    openPauseMenu();
                    return;
                } else {
                    return;
                }
            case 2:
                if (event != pressEvent) {
                    return;
                }
                // Kind 2 drops the current player from a multiplayer game; with fewer than 2
                // players left the game ends through onComplete, otherwise play resumes with the
                // next player's turn.
                if (key == leftSoftKey) {
                    this.game.playerActive[this.game.currentPlayer] = false;
                    if (this.game.activePlayerCount() < 2) {
                        this.game.finished = true;
                        this.game.onComplete();
                        return;
                    }
                    this.game.resumeState();
                    this.game.advanceTurn();
                    return;
                } else if (key == rightSoftKey) {
                    openPauseMenu();
                    return;
                } else {
                    return;
                }
            case 3:
                if (event != pressEvent) {
                    return;
                }
                if (key == leftSoftKey) {
                    this.game.advanceTurn();
                    return;
                } else if (key == rightSoftKey) {
                    setScreen(2);
                    return;
                } else {
                    return;
                }
            case 4:
                if (event != pressEvent) {
                    return;
                }
                if (key == leftSoftKey) {
                    // Kind 4 ends the game at once and hands over to the board's completion
                    // handling.
                    this.game.finished = true;
                    this.game.onComplete();
                    return;
                } else if (key == rightSoftKey) {
                    openPauseMenu();
                    return;
                } else {
                    return;
                }
            case 5:
                if (event != pressEvent) {
                    return;
                }
                if (key == leftSoftKey) {
                    // With the save option on or the game over, the level number is raised by one
                    // before resetLevel, so the save stores the next level; for example, level 4
                    // becomes 5 and is then saved.
                    if (this.hasSaveOption || this.game.gameOver) {
                        this.game.resetLevel(++this.game.level, false);
                    }
                    this.game.saveGame();
                    this.hasSaveOption = false;
                    setScreen(0);
                    return;
                } else if (key == rightSoftKey) {
                    openPauseMenu();
                    return;
                } else {
                    return;
                }
            default:
                return;
        }
    }

    /**
     * Soft keys reach this method from handleKeyEvent before any game-action mapping; several
     * screens turn the left soft key into a number-key press so that the same code path as select
     * runs.
     */
    final void handleSoftKey(int event, int key) {
        if (this.screen == 2) {
            // During play the board gets the raw key with -5000 as the action, instead of a Canvas
            // game action.
            this.game.handleKey(key, -5000, event);
        } else if (this.screen == 3) {
            if (event == pressEvent && key == rightSoftKey) {
                setScreen(0);
            }
        } else if (this.screen == 10) {
            handleAction(event, key);
        } else if (this.screen == 0) {
            if (event == pressEvent && key == leftSoftKey) {
                // Re-enters handleKeyEvent with KEY_NUM5, relying on getGameAction to map that key
                // to FIRE, so the left soft key picks the highlighted main menu item.
                handleKeyEvent(pressEvent, Canvas.KEY_NUM5);
            } else if (event == pressEvent && key == rightSoftKey) {
                showMessage(Texts.EXIT_DIALOG, 0);
            }
        } else if (this.screen == 1) {
            if (event == pressEvent) {
                if (key == leftSoftKey) {
                    // The mode is set before setScreen(2), because that case loads images by
                    // game.mode.
                    this.game.mode = 0;
                    setScreen(2);
                    this.game.tutorial = false;
                    this.game.startLevel(this.levelChoice, true, 0);
                } else if (key == rightSoftKey) {
                    setScreen(0);
                }
            }
        } else if (this.screen == 4) {
            if (event == pressEvent && key == rightSoftKey) {
                setScreen(0);
            }
        } else if (this.screen == 5) {
            if (event == pressEvent) {
                if (key == leftSoftKey) {
                    // KEY_NUM4 goes through the LEFT action path, which toggles the sound.
                    handleKeyEvent(pressEvent, Canvas.KEY_NUM4);
                }
                if (key == rightSoftKey) {
                    // Only leaving the Sounds screen with the right soft key writes the setting to
                    // the record store.
                    saveSoundSetting();
                    setScreen(0);
                    return;
                }
                return;
            }
        } else if (this.screen == 6) {
            if (event == pressEvent && key == leftSoftKey) {
                handleKeyEvent(pressEvent, Canvas.KEY_NUM5);
            }
        } else if (this.screen == 7) {
            if (event == pressEvent && key == leftSoftKey) {
                if (this.game.mode == 0) {
                    // On the last level (16), in practice or after the game is finished, the score
                    // is saved and the main menu opens; otherwise the level number is raised and
                    // the next level starts.
                    if (this.game.level >= 16 || this.game.tutorial || this.game.finished) {
                        this.game.finished = true;
                        this.game.saveGame();
                        setScreen(0);
                        return;
                    }
                    setScreen(2);
                    this.game.resetLevel(++this.game.level, true);
                    this.game.resumeState();
                } else if (this.game.mode == 1) {
                    setScreen(0);
                }
            }
        } else if (this.screen == 8) {
            if (event == pressEvent && key == leftSoftKey) {
                // If the board cannot act when play resumes, dropPiece runs before the screen
                // returns.
                if (this.previousScreen == 2 && !this.game.canAct()) {
                    this.game.dropPiece();
                }
                setScreen(this.previousScreen);
                if (this.screen == 2) {
                    this.game.resumeState();
                }
            }
        } else if (this.screen == 13) {
            if (event == pressEvent) {
                if (key == leftSoftKey) {
                    handleKeyEvent(pressEvent, Canvas.KEY_NUM5);
                } else if (key == rightSoftKey) {
                    setScreen(0);
                    return;
                }
            }
        } else if (this.screen == 14) {
            if (event == pressEvent && key == leftSoftKey) {
                this.game.subState = 0;
                setScreen(2);
            }
        } else if (this.screen == 15) {
            if (event != pressEvent) {
                return;
            }
            if (key == leftSoftKey) {
                // A name shorter than three characters cannot be confirmed; the key acts like
                // select on the letter grid instead.
                if (this.playerName.length() < 3) {
                    handleKeyEvent(pressEvent, Canvas.KEY_NUM5);
                    return;
                }
                this.game.players[this.game.currentPlayer].name = this.playerName;
                // After the last player's name the players are sorted and play starts from the
                // first entry on the next-player screen; otherwise the next player's stored name
                // is loaded into the editor.
                if (this.game.currentPlayer == this.playerCount - 1) {
                    this.game.sortPlayers(false);
                    this.game.currentPlayer = 0;
                    setScreen(14);
                    return;
                }
                this.game.currentPlayer++;
                this.playerName = this.game.players[this.game.currentPlayer].name;
            } else if (key == rightSoftKey) {
                setScreen(0);
            }
        } else if (this.screen == 16) {
            if (event == pressEvent) {
                if (key == leftSoftKey) {
                    // The left soft key turns sound on and any other soft key turns it off; the
                    // choice is not saved here, only in memory.
                    this.soundOn = true;
                } else {
                    this.soundOn = false;
                }
                setScreen(0);
            }
        }
    }

    /**
     * Keys are ignored while the intro screen shows; soft keys are compared as raw codes first,
     * and every other key is turned into a game action for the per-screen handling.
     */
    protected final void handleKeyEvent(int event, int key) {
        if (this.screen == 11) {
            return;
        }
        if (key == leftSoftKey || key == rightSoftKey) {
            handleSoftKey(event, key);
            return;
        }
        int action = this.canvas.getGameAction(key);
        if (this.screen == 0) {
            if (event == pressEvent) {
                switch (action) {
                    case Canvas.UP:
                        // The selection wraps between the lowest offered index (0 with Continue,
                        // else 1) and the last item; slideOffset and slideSpeed start the slide
                        // animation that renderFrame winds back to zero, and a wrap flips the
                        // offset's sign.
                        this.mainMenuSelection--;
                        this.game.slideOffset = -11;
                        this.game.slideSpeed = SudokuBoard.slideStep;
                        if (this.mainMenuSelection < (this.hasContinue ? 0 : 1)) {
                            this.mainMenuSelection = this.mainMenuItems.length - 1;
                            this.game.slideOffset *= -1;
                            break;
                        }
                        break;
                    case Canvas.DOWN:
                        this.mainMenuSelection++;
                        this.game.slideOffset = 11;
                        this.game.slideSpeed = SudokuBoard.slideStep;
                        if (this.mainMenuSelection == this.mainMenuItems.length) {
                            this.mainMenuSelection = this.hasContinue ? 0 : 1;
                            this.game.slideOffset *= -1;
                            break;
                        }
                        break;
                    case Canvas.FIRE:
                        // Selections 0 to 6 map to Continue, start-level choice, multiplayer,
                        // practice, sounds, help and about; each case returns, so nothing falls
                        // through.
                        switch (this.mainMenuSelection) {
                            case 0:
                                this.game.tutorial = false;
                                this.game.startLevel(0, false, 0);
                                setScreen(2);
                                return;
                            case 1:
                                this.levelChoice = 0;
                                this.game.mode = 0;
                                // Preselects the highest level whose bestCleared flag is set, over
                                // indices 0..16, so bestCleared must have at least 17 entries;
                                // with no flag set it stays at level 0.
                                for (int i = 0; i <= 16; i++) {
                                    if (this.game.bestCleared[i]) {
                                        this.levelChoice = i;
                                    }
                                }
                                setScreen(1);
                                return;
                            case 2:
                                setScreen(13);
                                return;
                            case 3:
                                this.game.tutorial = true;
                                this.game.startLevel(0, true, 0);
                                setScreen(2);
                                return;
                            case 4:
                                setScreen(5);
                                return;
                            case 5:
                                this.helpScroll = 0;
                                setScreen(3);
                                return;
                            case 6:
                                this.aboutScroll = 0;
                                setScreen(4);
                                return;
                            default:
                                return;
                        }
                    default:
                        return;
                }
            }
        } else if (this.screen == 2 && this.game != null) {
            this.game.handleKey(key, action, event);
        } else if (this.screen == 1) {
            if (event == pressEvent) {
                switch (action) {
                    case Canvas.LEFT: {
                        // Steps one level with wrap-around between 0 and 16, but only onto a level
                        // whose bestCleared flag is set; from level 0, LEFT tries 16, and if 16 is
                        // not cleared the choice stays at 0 rather than searching further.
                        int i = this.levelChoice == 0 ? 16 : this.levelChoice - 1;
                        if (this.game.bestCleared[i]) {
                            this.levelChoice = i;
                        }
                        break;
                    }
                    case Canvas.RIGHT: {
                        int i = this.levelChoice == 16 ? 0 : this.levelChoice + 1;
                        if (this.game.bestCleared[i]) {
                            this.levelChoice = i;
                        }
                        break;
                    }
                    default:
                        break;
                }
            }
        } else if (this.screen == 3) {
            if (event == pressEvent) {
                // Scrolling moves three lines at a time; with a font height of 12, a scroll of 36
                // goes back to 0 on UP, and DOWN is allowed while the first visible line plus the
                // nine shown stays before the end.
                int i = Sprites.FONT_PLAIN.getHeight();
                switch (action) {
                    case Canvas.UP:
                        if (this.helpScroll / i > 0) {
                            this.helpScroll -= i * 3;
                        }
                        // Any position under three lines is clamped to the top.
                        if (this.helpScroll < i * 3) {
                            this.helpScroll = 0;
                            return;
                        }
                        return;
                    case Canvas.DOWN:
                        if (this.helpScroll / i + 9 < this.helpLines.length) {
                            this.helpScroll += i * 3;
                            return;
                        }
                        return;
                    default:
                        return;
                }
            }
        } else if (this.screen == 4) {
            if (event == pressEvent) {
                int i = Sprites.FONT_PLAIN.getHeight();
                switch (action) {
                    case Canvas.UP:
                        if (this.aboutScroll / i > 0) {
                            this.aboutScroll -= i * 3;
                            return;
                        }
                        return;
                    case Canvas.DOWN:
                        if (this.aboutScroll / i + 9 < this.aboutLines.length) {
                            this.aboutScroll += i * 3;
                            return;
                        }
                        return;
                    default:
                        return;
                }
            }
        } else if (this.screen == 6) {
            if (event == pressEvent) {
                // In mode 0 the lowest offered index is 0 only with the save option; FIRE items 0
                // to 3 complete the level, resume, open the restart dialog (kind 1) and open the
                // save or quit dialog (kind 5).
                if (this.game.mode == 0) {
                    switch (action) {
                        case Canvas.UP:
                            this.pauseMenuSelection--;
                            if (this.pauseMenuSelection < (this.hasSaveOption ? 0 : 1)) {
                                this.pauseMenuSelection = this.pauseMenuItems.length - 1;
                                return;
                            }
                            return;
                        case Canvas.DOWN:
                            this.pauseMenuSelection++;
                            if (this.pauseMenuSelection > this.pauseMenuItems.length - 1) {
                                this.pauseMenuSelection = this.hasSaveOption ? 0 : 1;
                                return;
                            }
                            return;
                        case Canvas.FIRE:
                            switch (this.pauseMenuSelection) {
                                case 0:
                                    this.hasSaveOption = false;
                                    this.game.onComplete();
                                    return;
                                case 1:
                                    setScreen(2);
                                    this.game.resumeState();
                                    return;
                                case 2:
                                    showMessage(Texts.CONFIRM_DIALOG, 1);
                                    return;
                                case 3:
                                    if (this.game.tutorial) {
                                        showMessage(Texts.QUIT_MENU_DIALOG, 5);
                                        return;
                                    } else {
                                        showMessage(Texts.SAVE_QUIT_DIALOG, 5);
                                        return;
                                    }
                                default:
                                    return;
                            }
                        default:
                            return;
                    }
                } else if (this.game.mode == 1) {
                    // In mode 1 the selection wraps over levelEndItems; FIRE resumes, opens the
                    // leave dialog (kind 2) or opens the stop dialog (kind 4).
                    switch (action) {
                        case Canvas.UP:
                            this.pauseMenuSelection--;
                            if (this.pauseMenuSelection < 0) {
                                this.pauseMenuSelection = this.levelEndItems.length - 1;
                                return;
                            }
                            return;
                        case Canvas.DOWN:
                            this.pauseMenuSelection++;
                            if (this.pauseMenuSelection > this.levelEndItems.length - 1) {
                                this.pauseMenuSelection = 0;
                                return;
                            }
                            return;
                        case Canvas.FIRE:
                            switch (this.pauseMenuSelection) {
                                case 0:
                                    setScreen(2);
                                    this.game.resumeState();
                                    return;
                                case 1:
                                    showMessage(Texts.LEAVE_DIALOG, 2);
                                    return;
                                case 2:
                                    showMessage(Texts.STOP_DIALOG, 4);
                                    return;
                                default:
                                    return;
                            }
                        default:
                            return;
                    }
                } else {
                    return;
                }
            }
        } else if (this.screen == 13) {
            if (event == pressEvent) {
                switch (action) {
                    case Canvas.LEFT:
                        // The player count wraps within 2..4 in both directions.
                        this.playerCount--;
                        if (this.playerCount < 2) {
                            this.playerCount = 4;
                            return;
                        }
                        return;
                    case Canvas.RIGHT:
                        this.playerCount++;
                        if (this.playerCount > 4) {
                            this.playerCount = 2;
                            return;
                        }
                        return;
                    case Canvas.FIRE:
                        // Starts a level in mode 1 and opens name entry for the board's current
                        // player, beginning with that player's stored name.
                        this.game.startLevel(0, true, 1);
                        this.playerName = this.game.players[this.game.currentPlayer].name;
                        setScreen(15);
                        return;
                    default:
                        return;
                }
            }
        } else if (this.screen == 15) {
            if (event == pressEvent) {
                // letter grid is 6 columns wide; the cursor wraps around the rows
                switch (action) {
                    case Canvas.UP:
                        // The last row holds only indices 24 to 26, so going up from the top row
                        // lands on it for columns 0 to 2 and on row 3 for columns 3 to 5: cursor 0
                        // gives -6, then -1, then 24; cursor 2 gives -4, then 1, then 26; cursor 5
                        // gives -1, then -2, then 23.
                        this.nameCursor -= 6;
                        if (this.nameCursor < 0) {
                            if (this.nameCursor >= -3) {
                                this.nameCursor--;
                            } else if (this.nameCursor < -3) {
                                this.nameCursor += 5;
                            }
                            this.nameCursor += 25;
                            return;
                        }
                        return;
                    case Canvas.LEFT:
                        if (this.nameCursor > 0) {
                            this.nameCursor--;
                            return;
                        } else {
                            this.nameCursor = 26;
                            return;
                        }
                    case Canvas.RIGHT:
                        if (this.nameCursor < 26) {
                            this.nameCursor++;
                            return;
                        } else {
                            this.nameCursor = 0;
                            return;
                        }
                    case Canvas.DOWN:
                        // The reverse of UP: 21 gives 27, then 28, then 3; 24 gives 30, then 25,
                        // then 0; 26 gives 32, then 27, then 2; 20 gives 26, which is still in
                        // range and stays.
                        this.nameCursor += 6;
                        if (this.nameCursor > 26) {
                            if (this.nameCursor >= 30) {
                                this.nameCursor -= 5;
                            } else if (this.nameCursor >= 27 && this.nameCursor <= 29) {
                                this.nameCursor++;
                            }
                            this.nameCursor -= 25;
                            return;
                        }
                        return;
                    case Canvas.FIRE:
                        // On the delete entry FIRE removes the last letter; with three letters it
                        // confirms through the left soft key path; otherwise it appends the letter
                        // under the cursor, so "AB" with cursor 2 becomes "ABC".
                        int length = this.playerName.length();
                        if (length > 0 && this.nameCursor == 26) {
                            this.playerName = this.playerName.substring(0, length - 1);
                            return;
                        } else if (length >= 3 || this.nameCursor == 26) {
                            if (length == 3) {
                                handleKeyEvent(pressEvent, leftSoftKey);
                                return;
                            }
                            return;
                        } else {
                            this.playerName = this.playerName + this.nameLetters[this.nameCursor];
                            return;
                        }
                    default:
                        return;
                }
            }
        } else if (this.screen == 5 && event == pressEvent) {
            switch (action) {
                case Canvas.LEFT:
                case Canvas.RIGHT:
                    // Left and right both toggle the setting, starting or stopping sound 0 right
                    // away so the choice can be heard.
                    this.soundOn = !this.soundOn;
                    if (this.soundOn) {
                        this.soundPlayer.playSound(0, true);
                        return;
                    } else {
                        this.soundPlayer.stopSound(0);
                        return;
                    }
                default:
                    return;
            }
        }
    }

    /**
     * Mode 0 shows the score panel centred on the screen with six values at fixed row offsets
     * inside the image; mode 1 lists each player's name and points.
     */
    protected final void drawLevelComplete() {
        Graphics g = this.offscreenGraphics;
        if (this.game.mode == 0) {
            int x = 64 - Sprites.imageWidth(Sprites.IMG_SCORE) / 2;
            int y = 64 - Sprites.imageHeight(Sprites.IMG_SCORE) / 2;
            Sprites.drawImage(g, Sprites.IMG_SCORE, x, y, Graphics.TOP | Graphics.LEFT);
            int[] yPos = new int[]{7, 26, 45, 64, 83, 104};
            Sprites.drawNumber(g, this.game.errors, 108 + x, yPos[0] + y);
            Sprites.drawNumber(g, this.game.placed, 108 + x, yPos[1] + y);
            Sprites.drawNumber(g, this.game.reserve, 108 + x, yPos[2] + y);
            // Each index below game.cols adds one for every completed block, row and column it
            // marks, so the figure counts all finished units together.
            int doneCount = 0;
            for (int i = 0; i < this.game.cols; i++) {
                if (this.game.blockDone[i]) {
                    doneCount++;
                }
                if (this.game.rowDone[i]) {
                    doneCount++;
                }
                if (this.game.colDone[i]) {
                    doneCount++;
                }
            }
            Sprites.drawNumber(g, doneCount, 108 + x, yPos[3] + y);
            Sprites.drawNumber(g, this.game.totalScore, 108 + x, yPos[4] + y);
            Sprites.drawNumber(g, this.game.bestScores[this.game.level], 108 + x, yPos[5] + y);
            g.setClip(0, 0, 128, 128);
            String footer = "Next level";
            // The footer label is chosen in priority order: practice, then game over, then the
            // final level 16, and otherwise the next level.
            if (this.game.tutorial) {
                footer = "End practice";
            } else if (this.game.finished) {
                footer = "Game over";
            } else if (this.game.level == 16) {
                footer = "Game complete";
            }
            Sprites.drawFooter(g, footer, true);
        } else if (this.game.mode == 1) {
            Sprites.drawImage(g, Sprites.IMG_HEADER, 0, 0, Graphics.TOP | Graphics.LEFT);
            int y = 10;
            Sprites.drawCellGrid(g, 10, 9, 11);
            y += 3;
            // Each player takes two rows of 13 pixels: a row with the number, colour box and name,
            // then a points row with the score drawn into the gap in its text.
            for (int i6 = 0; i6 < this.game.players.length; i6++) {
                Sprites.drawNumber(g, i6 + 1, 35, y);
                drawColorBox(g, 51, y - 2, 33, 14, i6);
                Sprites.drawText(g, this.game.players[i6].name, 57, y, Graphics.LEFT);
                y += 13;
                Sprites.drawText(g, "with   points", 20, y, Graphics.LEFT);
                Sprites.drawNumber(g, this.game.players[i6].score, 61, y + 2);
                y += 13;
            }
            Sprites.drawFooter(g, "Game complete", true);
        }
    }

    final void drawNameEntry() {
        Graphics g = this.offscreenGraphics;
        Sprites.drawImage(g, Sprites.IMG_HEADER, 0, 0, Graphics.TOP | Graphics.LEFT);
        Sprites.drawImage(g, Sprites.IMG_MENU2, 64, 64 - Sprites.imageHeight(Sprites.IMG_MENU2) / 2, Graphics.TOP | Graphics.HCENTER);
        g.setColor(16777215);
        int y = 44;
        drawColorBox(g, 14, 9, 100, 17, this.game.currentPlayer);
        char[] nChars = this.playerName.toCharArray();
        int len = this.playerName.length();
        // Three character slots 10 pixels apart, starting at x 54, show the typed letters and a
        // dot for each empty slot; y is used as the horizontal position here.
        for (int i = 0; i < 3; i++) {
            y += 10;
            if (len >= i + 1) {
                Sprites.drawPlainText(g, "" + nChars[i], y, 12, Graphics.TOP | Graphics.HCENTER);
            } else {
                Sprites.drawPlainText(g, ".", y, 12, Graphics.TOP | Graphics.HCENTER);
            }
        }
        // Cursor index to pixels: column is index mod 6 at a 16-pixel pitch, row is index div 6 at
        // a 14-pixel pitch; cursor 26 gives cx 55 and cy 87.
        int cx = 23 + this.nameCursor % 6 * 16;
        int cy = 32 + 14 * (this.nameCursor / 6) - 1;
        g.setClip(0, 0, 128, 128);
        g.setColor(16772608);
        // The highlight is filled before the grid image, so the letters are drawn over it.
        g.fillRect(cx - 5 - 1, cy - 1, 13, 13);
        g.setColor(6316128);
        g.fillRect(cx - 5, cy, 11, 11);
        Sprites.drawImage(g, Sprites.IMG_MATRIX, 20, 32, Graphics.TOP | Graphics.LEFT);
        Sprites.drawFooter(g, "" + (this.playerName.length() < 3 ? "Select" : "Ok"), true);
        Sprites.drawFooter(g, "Menu", false);
    }

    protected final void drawPlayerCount() {
        Graphics g = this.offscreenGraphics;
        Sprites.drawImage(g, Sprites.IMG_HEADER, 0, 0, Graphics.TOP | Graphics.LEFT);
        Sprites.drawImage(g, Sprites.IMG_MENU2, 64, 64 - Sprites.imageHeight(Sprites.IMG_MENU2) / 2, Graphics.TOP | Graphics.HCENTER);
        Sprites.drawText(g, "Players", 64, 33, Graphics.HCENTER);
        Sprites.drawNumber(g, this.playerCount, 64, 58);
        // The markers are drawn only in the visible half of the one-second blink cycle kept by
        // blinkTime.
        if (System.currentTimeMillis() - this.blinkTime >= 500L) {
            Sprites.drawNumber(g, -1, 41, 58);
            Sprites.drawNumber(g, -2, 79, 58);
            if (System.currentTimeMillis() - this.blinkTime >= 1000L) {
                this.blinkTime = System.currentTimeMillis();
            }
        }
        // One colour box per player, 20 pixels apart; on this screen drawColorBox picks colours by
        // slot index.
        for (int i3 = 0; i3 < this.playerCount; i3++) {
            drawColorBox(g, 26 + i3 * 20, 78, 16, 6, i3);
        }
        Sprites.drawFooter(g, "Next", true);
        Sprites.drawFooter(g, "Back", false);
    }

    protected final void drawNextPlayer() {
        Graphics g = this.offscreenGraphics;
        Sprites.drawImage(g, Sprites.IMG_HEADER, 0, 0, Graphics.TOP | Graphics.LEFT);
        Sprites.drawText(g, "Next player:", 64, 53, Graphics.HCENTER);
        drawColorBox(g, 34, 83, 60, 21, this.game.currentPlayer);
        Sprites.drawText(g, this.game.players[this.game.currentPlayer].name, 64, 88, Graphics.HCENTER);
        Sprites.drawFooter(g, "Play", true);
    }

    protected final void drawSounds() {
        Graphics g = this.offscreenGraphics;
        Sprites.drawImage(g, Sprites.IMG_HEADER, 0, 0, Graphics.TOP | Graphics.LEFT);
        Sprites.drawImage(g, Sprites.IMG_MENU2, 64, 64 - Sprites.imageHeight(Sprites.IMG_MENU2) / 2, Graphics.TOP | Graphics.HCENTER);
        Sprites.drawText(g, "Sounds", 64, 51, Graphics.HCENTER);
        Sprites.drawText(g, "" + (this.soundOn ? "On" : "Off"), 64, 66, Graphics.HCENTER);
        if (System.currentTimeMillis() - this.blinkTime >= 500L) {
            Sprites.drawNumber(g, -1, 43, 66);
            Sprites.drawNumber(g, -2, 77, 66);
            if (System.currentTimeMillis() - this.blinkTime >= 1000L) {
                this.blinkTime = System.currentTimeMillis();
            }
        }
        Sprites.drawFooter(g, "Change", true);
        Sprites.drawFooter(g, "Back", false);
    }

    protected final void drawAbout() {
        Graphics g = this.offscreenGraphics;
        g.setColor(5279856);
        g.setClip(0, 0, 128, 128);
        g.fillRect(0, 0, 128, 128);
        g.setFont(Sprites.FONT_PLAIN);
        int fontHeight = Sprites.FONT_PLAIN.getHeight();
        // With scroll s and font height h the first line is s/h and the text shifts up by s%h;
        // empty lines advance h-5 pixels instead of h, and at most nine lines are drawn.
        int firstItem = this.aboutScroll / fontHeight;
        int yOffset = this.aboutScroll % fontHeight;
        int itemY = 1;
        for (int i = 0; i < 9; i++) {
            if (firstItem + i < this.aboutLines.length) {
                // Lines listed in aboutHighlights are drawn in the bold font, which is reset to
                // plain after each line.
                for (int j = 0; j < this.aboutHighlights.length; j++) {
                    if (firstItem + i == this.aboutHighlights[j]) {
                        g.setFont(Sprites.FONT_BOLD);
                        break;
                    }
                }
                itemY += this.aboutLines[firstItem + i].length() >= 1 ? fontHeight : fontHeight - 5;
                Sprites.drawPlainText(g, this.aboutLines[firstItem + i], 64, itemY - yOffset, Graphics.TOP | Graphics.HCENTER);
                g.setFont(Sprites.FONT_PLAIN);
            }
        }
        Sprites.drawFooter(g, "Back", false);
        // The scroll markers appear only when the text has more than nine lines.
        if (this.aboutLines.length > 9) {
            Sprites.drawNumber(g, -4, 60, 2);
            Sprites.drawNumber(g, -3, 60, 119);
        }
    }

    protected final void drawHelp() {
        Graphics g = this.offscreenGraphics;
        g.setColor(5279856);
        g.setClip(0, 0, 128, 128);
        g.fillRect(0, 0, 128, 128);
        g.setFont(Sprites.FONT_PLAIN);
        int fontHeight = Sprites.FONT_PLAIN.getHeight();
        // Same layout as drawAbout: firstItem and yOffset come from helpScroll divided by the font
        // height, and up to nine lines are drawn.
        int firstItem = this.helpScroll / fontHeight;
        int yOffset = this.helpScroll % fontHeight;
        int itemY = 1;
        for (int i = 0; i < 9; i++) {
            if (firstItem + i < this.helpLines.length) {
                for (int j = 0; j < this.helpHighlights.length; j++) {
                    if (firstItem + i == this.helpHighlights[j]) {
                        g.setFont(Sprites.FONT_BOLD);
                        break;
                    }
                }
                itemY += this.helpLines[firstItem + i].length() >= 1 ? fontHeight : fontHeight - 5;
                Sprites.drawPlainText(g, this.helpLines[firstItem + i], 64, itemY - yOffset, Graphics.TOP | Graphics.HCENTER);
                g.setFont(Sprites.FONT_PLAIN);
            }
        }
        Sprites.drawFooter(g, "Back", false);
        // Unlike About, the help scroll markers are drawn whatever the text's length.
        Sprites.drawNumber(g, -4, 60, 2);
        Sprites.drawNumber(g, -3, 60, 119);
    }

    protected final void drawLevelSelect() {
        Graphics g = this.offscreenGraphics;
        Sprites.drawImage(g, Sprites.IMG_HEADER, 0, 0, Graphics.TOP | Graphics.LEFT);
        int x = 64 - Sprites.imageWidth(Sprites.IMG_START_BUTTON) / 2;
        int y = 64 - Sprites.imageHeight(Sprites.IMG_START_BUTTON) / 2;
        int[] xPos = new int[]{47, 47};
        int[] yPos = new int[]{23, 58};
        Sprites.drawImage(g, Sprites.IMG_START_BUTTON, x, y, Graphics.TOP | Graphics.LEFT);
        Sprites.drawText(g, "Select start level", 64, y - 11 - 2, Graphics.HCENTER);
        // The level is shown 1-based, and its target score from SudokuBoard.targetScores is shown
        // beneath it.
        Sprites.drawNumber(g, this.levelChoice + 1, x + xPos[0], y + yPos[0]);
        if (System.currentTimeMillis() - this.blinkTime >= 500L) {
            Sprites.drawNumber(g, -1, x + xPos[0] - 17, y + yPos[0]);
            Sprites.drawNumber(g, -2, x + xPos[0] + 9, y + yPos[0]);
            if (System.currentTimeMillis() - this.blinkTime >= 1000L) {
                this.blinkTime = System.currentTimeMillis();
            }
        }
        Sprites.drawNumber(g, SudokuBoard.targetScores[this.levelChoice], x + xPos[1], y + yPos[1]);
        Sprites.drawFooter(g, "Select", true);
        Sprites.drawFooter(g, "Back", false);
    }

    protected final void drawPaused() {
        Graphics g = this.offscreenGraphics;
        Sprites.drawImage(g, Sprites.IMG_HEADER, 0, 0, Graphics.TOP | Graphics.LEFT);
        Sprites.drawImage(g, Sprites.IMG_MENU2, 64, 64 - Sprites.imageHeight(Sprites.IMG_MENU2) / 2, Graphics.TOP | Graphics.HCENTER);
        Sprites.drawText(g, "Paused", 64, 60, Graphics.HCENTER);
        Sprites.drawFooter(g, "Continue", true);
    }

    protected final void drawPauseMenu() {
        Graphics g = this.offscreenGraphics;
        Sprites.drawImage(g, Sprites.IMG_HEADER, 0, 0, Graphics.TOP | Graphics.LEFT);
        int y = 43;
        int cellPx = Layout.cellSize;
        // With the save option in mode 0 the frame starts half a cell higher (plus a further 7
        // pixels) and is one cell taller, to fit item 0.
        if (this.game.mode == 0 && this.hasSaveOption) {
            y = 43 - Layout.cellSize / 2;
        }
        Sprites.drawBorderedRect(g, 10, y - (this.hasSaveOption ? 7 : 0), 108, Layout.cellSize * (this.hasSaveOption ? 6 : 5), 5279856, 0);
        if (System.currentTimeMillis() - this.blinkTime >= 500L) {
            int width = Sprites.measureWidth(this.game.mode == 0 ? this.pauseMenuItems[this.pauseMenuSelection] : this.levelEndItems[this.pauseMenuSelection]);
            // The marker row follows the item layout: 13-pixel rows in mode 0 and 14-pixel rows,
            // shifted down 9, in mode 1.
            int cy = this.game.mode == 0 ? 42 + 13 * this.pauseMenuSelection - 5 : 42 + 14 * this.pauseMenuSelection + 6 + 3;
            int sx = 64 - width / 2 - Layout.cellSize - 2;
            // Clipping to one cell and drawing IMG_NUMBERS offset by two cells left and one up
            // shows just that single cell of the sheet beside the item.
            g.setClip(sx, cy, cellPx, cellPx);
            Sprites.drawImage(g, Sprites.IMG_NUMBERS, sx - cellPx * 2, cy - cellPx, Graphics.TOP | Graphics.LEFT);
            int sx2 = 64 + width / 2 + 3;
            g.setClip(sx2, cy, cellPx, cellPx);
            Sprites.drawImage(g, Sprites.IMG_NUMBERS, sx2 - cellPx * 2, cy - cellPx, Graphics.TOP | Graphics.LEFT);
            if (System.currentTimeMillis() - this.blinkTime >= 1000L) {
                this.blinkTime = System.currentTimeMillis();
            }
        }
        g.setClip(0, 0, 128, 128);
        if (this.game.mode == 0) {
            // Item 0 is drawn only when the save option is offered, matching the lowest selectable
            // index.
            for (int i2 = this.hasSaveOption ? 0 : 1; i2 < this.pauseMenuItems.length; i2++) {
                Sprites.drawText(g, this.pauseMenuItems[i2], 64, 42 + 13 * i2 - 3, Graphics.HCENTER);
            }
        } else if (this.game.mode == 1) {
            drawColorBox(g, 34, 11, 60, 23, this.game.currentPlayer);
            Sprites.drawText(g, this.game.players[this.game.currentPlayer].name, 64, 18, Graphics.HCENTER);
            for (int i2 = 0; i2 < this.levelEndItems.length; i2++) {
                Sprites.drawText(g, this.levelEndItems[i2], 64, 42 + 14 * i2 + 6 + 3, Graphics.HCENTER);
            }
        }
        Sprites.drawFooter(g, "Select", true);
    }

    protected final void drawConfirm() {
        Graphics g = this.offscreenGraphics;
        Sprites.drawImage(g, Sprites.IMG_HEADER, 0, 0, Graphics.TOP | Graphics.LEFT);
        int space = 5;
        // SOUND_INFO_TEXT is drawn as two blocks of four lines at 11-pixel spacing with one blank
        // line between them, so it needs at least eight entries.
        for (int i = 0; i < 4; i++) {
            Sprites.drawText(g, Texts.SOUND_INFO_TEXT[i], 64, 10 + space, Graphics.HCENTER);
            space += 11;
        }
        space += 11;
        for (int i3 = 4; i3 < 8; i3++) {
            Sprites.drawText(g, Texts.SOUND_INFO_TEXT[i3], 64, 10 + space, Graphics.HCENTER);
            space += 11;
        }
        Sprites.drawFooter(g, "Yes", true);
        Sprites.drawFooter(g, "No", false);
    }

    protected final void drawMainMenu() {
        Graphics g = this.offscreenGraphics;
        Sprites.drawImage(g, Sprites.IMG_HEADER, 0, 0, Graphics.TOP | Graphics.LEFT);
        Sprites.drawImage(g, Sprites.IMG_MENU, 0, 0, Graphics.TOP | Graphics.LEFT);
        int cellPx = Layout.cellSize;
        // The conditional binds before the addition, so the frame top is 20 with Continue and 20
        // plus one cell without it, and its height is one cell greater with Continue.
        Sprites.drawBorderedRect(g, 15, this.hasContinue ? 20 : 25 + Layout.cellSize - 5, 98, Layout.cellSize * (this.hasContinue ? 8 : 7) + 8, 5279856, 0);
        for (int i3 = this.hasContinue ? 0 : 1; i3 < this.mainMenuItems.length; i3++) {
            // The selected item's markers follow the blink cycle but stay on while slideOffset is
            // positive, and they are shifted up by the offset as it slides.
            if (i3 == this.mainMenuSelection && (System.currentTimeMillis() - this.blinkTime >= 500L || this.game.slideOffset > 0)) {
                int width = Sprites.measureWidth(this.mainMenuItems[i3]);
                int cy = 25 + 13 * i3 - 2 - this.game.slideOffset;
                int sx = 64 - width / 2 - Layout.cellSize - 1;
                g.setClip(sx, cy, cellPx, cellPx);
                Sprites.drawImage(g, Sprites.IMG_NUMBERS, sx - cellPx * 2, cy - cellPx, Graphics.TOP | Graphics.LEFT);
                int sx2 = 64 + width / 2 + 1;
                g.setClip(sx2, cy, cellPx, cellPx);
                Sprites.drawImage(g, Sprites.IMG_NUMBERS, sx2 - cellPx * 2, cy - cellPx, Graphics.TOP | Graphics.LEFT);
            }
            Sprites.drawText(g, this.mainMenuItems[i3], 64, 25 + 13 * i3 - 1, Graphics.HCENTER);
            if (System.currentTimeMillis() - this.blinkTime >= 1000L) {
                this.blinkTime = System.currentTimeMillis();
            }
        }
        Sprites.drawFooter(g, "Select", true);
        Sprites.drawFooter(g, "Exit", false);
    }

    final void drawMessage() {
        if (this.messageLines == null) {
            return;
        }
        Graphics g = this.offscreenGraphics;
        Sprites.drawImage(g, Sprites.IMG_HEADER, 0, 0, Graphics.TOP | Graphics.LEFT);
        Sprites.drawImage(g, Sprites.IMG_MENU2, 64, 64 - Sprites.imageHeight(Sprites.IMG_MENU2) / 2, Graphics.TOP | Graphics.HCENTER);
        // the last two lines are the soft key labels
        int textLines = this.messageLines.length - 2;
        for (int i2 = 0; i2 < this.messageLines.length - 2; i2++) {
            Sprites.drawText(g, this.messageLines[i2], 64, 64 - textLines * 12 / 2 + 12 * i2, Graphics.HCENTER);
        }
        Sprites.drawFooter(g, this.messageLines[this.messageLines.length - 2], true);
        Sprites.drawFooter(g, this.messageLines[this.messageLines.length - 1], false);
    }

    protected final void drawGame() {
        this.game.paintGame(this.offscreenGraphics);
    }

    protected final void startNewGame() {
        // The board is sized to the 128×128 screen and given this MIDlet, then its saved scores
        // are loaded.
        this.game = new SudokuBoard(128, 128, this);
        this.game.loadScores();
    }

    final void resetSoundSetting() {
        this.soundOn = false;
    }

    /**
     * The store is deleted and created again, so it holds one record with the sound flag; a failed
     * delete, such as when no store exists yet, is ignored.
     */
    final void saveSoundSetting() {
        RecordStore rs = null;
        try {
            try {
                RecordStore.deleteRecordStore("sdtdx set");
            } catch (Exception e) {
            }
            try {
                rs = RecordStore.openRecordStore("sdtdx set", true);
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(baos);
                dos.writeBoolean(this.soundOn);
                rs.addRecord(baos.toByteArray(), 0, baos.size());
                dos.close();
                baos.close();
            } finally {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Draws a white rectangle and then fills its inside with a colour, leaving a 1-pixel white
     * border; the clip is reset first because callers may have narrowed it.
     */
    final void drawColorBox(Graphics g, int x, int y, int w, int h, int i) {
        g.setClip(0, 0, 128, 128);
        g.setColor(16777215);
        g.fillRect(x, y, w, h);
        // On the player count screen no player entries exist yet, so the slot index picks the
        // colour. Elsewhere the entry's colorIndex picks it, so the colour follows the player
        // after sorting.
        if (this.screen == 13) {
            g.setColor(PlayerScore.PLAYER_COLORS[i]);
        } else {
            g.setColor(PlayerScore.PLAYER_COLORS[this.game.players[i].colorIndex]);
        }
        g.fillRect(x + 1, y + 1, w - 2, h - 2);
    }

    /**
     * Full-screen canvas that owns the display side: it creates the shared locks, starts the game
     * thread on first show, funnels key events into the MIDlet under updateLock, and copies the
     * off-screen frame when painted.
     */
    private final class GameCanvas extends FullCanvas {
        /**
         * Runs inside the GameMidlet constructor, before anything else reads the locks; sprites
         * are set up here so the splash screen can load its image.
         */
        GameCanvas() {
            inputLock = new Object();
            updateLock = new Object();
            Sprites.init();
            introPhase = 0;
            setScreen(11);
        }

        /**
         * The first show creates the 128×128 back buffer and starts the game thread; later shows
         * clear paused, wait for any update in progress, and then wake the thread waiting on
         * pauseLock.
         */
        public final void showNotify() {
            // the first show creates the back buffer and starts the game thread
            if (gameThread == null) {
                offscreenImage = Image.createImage(128, 128);
                offscreenGraphics = offscreenImage.getGraphics();
                offscreenGraphics.setFont(Sprites.FONT_BOLD);
                startThread();
                return;
            }
            paused = false;
            // wait for a running update to finish
            synchronized (updateLock) {
            }
            try {
                synchronized (pauseLock) {
                    pauseLock.notifyAll();
                }
            } catch (Exception e) {
            }
        }

        /**
         * Presses and releases are handled under updateLock, so they never run during a board tick
         * or hideNotify.
         */
        public final void keyPressed(int keyCode) {
            synchronized (updateLock) {
                handleKeyEvent(pressEvent, keyCode);
            }
        }

        public final void keyReleased(int keyCode) {
            synchronized (updateLock) {
                handleKeyEvent(releaseEvent, keyCode);
            }
        }

        /**
         * Held keys repeat only on the help and about screens, for continuous scrolling.
         */
        public final void keyRepeated(int keyCode) {
            if (screen != 3 && screen != 4) {
                return;
            }
            synchronized (updateLock) {
                handleKeyEvent(pressEvent, keyCode);
            }
        }

        /**
         * Requests a repaint and then blocks in serviceRepaints until paint has run, so the game
         * thread's frame timing includes drawing.
         */
        public final void flush() {
            repaint();
            synchronized (inputLock) {
                serviceRepaints();
            }
        }

        /**
         * Draws the current screen into the off-screen image through renderFrame, then copies it
         * to the display in one step.
         */
        public final void paint(Graphics graphics) {
            synchronized (graphics) {
                // Paints arriving before the first showNotify has created the back buffer are
                // skipped.
                if (offscreenGraphics != null) {
                    renderFrame();
                    graphics.drawImage(offscreenImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                }
            }
        }

        /**
         * paused is set before the lock is taken, so the game loop stops at its next check;
         * onHidden then runs under the lock and switches to the pause screen.
         */
        protected final void hideNotify() {
            paused = true;
            synchronized (updateLock) {
                onHidden();
            }
            super.hideNotify();
        }
    }
}
