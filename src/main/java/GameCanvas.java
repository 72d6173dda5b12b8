/*
 * Runs a tile-based top-down shooter for a MIDP phone on one Canvas. start() launches a thread
 * running run(), which each frame dispatches on screenState to an update method, clears the input
 * captured by keyPressed and keyReleased, repaints, and sleeps to a 40 ms period; paint() draws
 * the matching screen. Screens change by setting screenState, clearing the soft-key commands and
 * clearing isPaint so the transition frame is not drawn; updateComm then adds the new screen's
 * commands and commandAction routes them. Level data is read from /data resources over several
 * frames, and units[0] is always the player. Progress, the local top-ten list and settings live in
 * a record store that is reopened for every read or write.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * The canvas is also its own Runnable and CommandListener, so the frame loop, key callbacks and
 * command handling all work on the same fields. No locking is used, although the loop runs on its
 * own thread and key and command callbacks arrive on the MIDP event thread.
 */
public class GameCanvas extends Canvas implements Runnable, CommandListener {

    /**
     * Values of screenState. run(), paint(), commandAction() and updateComm() each switch on these
     * values, so a new screen needs a case in all four, or it will not update, draw, react or get
     * soft keys.
     */
    private static final byte SCREEN_UPLOAD_CONFIRM = 0;
    private static final byte SCREEN_INIT           = 1;
    private static final byte SCREEN_MENU            = 2;
    private static final byte SCREEN_GAME            = 3;
    private static final byte SCREEN_NEXT_LEVEL      = 4;
    private static final byte SCREEN_SCORE_LIST      = 5;
    private static final byte SCREEN_LEVEL_END       = 6;
    private static final byte SCREEN_PAUSE           = 7;
    private static final byte SCREEN_HALL_OF_FAME    = 8;
    private static final byte SCREEN_OPTIONS         = 9;
    private static final byte SCREEN_HELP            = 10;
    private static final byte SCREEN_ABOUT           = 11;
    private static final byte SCREEN_RANKING         = 12;
    private static final byte SCREEN_RANK_VIEW       = 13;
    private static final byte SCREEN_GAME_OVER       = 14;

    /**
     * Map tiles are 16x16 pixels. Tile indices in the map strip, unit positions read from the
     * level files and pickup positions are all scaled by this value.
     */
    private static final byte TILE_SIZE    = 16;

    /**
     * Scratch size of the sprite being handled: 32 for type 4 units and 16 for all others. It is
     * assigned just before each use by drawing, hit tests, contact checks and bullet placement, so
     * its value is only meaningful right after one of those assignments.
     */
    private byte spriteSize      = 16;
    /**
     * Frames since the last letter key during name entry. After 12 frames letterPending clears,
     * and the next press starts a new letter instead of cycling the last one.
     */
    private byte letterTimer     = 0;
    private boolean letterPending = false;
    private Thread timer;
    /**
     * Outcome of the current level: -1 while playing, 0 when the player has died, 1 after the
     * final level index 5 is cleared, 2 after any other level is cleared. playLevel, updateComm,
     * commandAction and drawLevelEnd all branch on it.
     */
    private byte levelEnd       = -1;
    private byte screenState    = SCREEN_INIT;
    /**
     * Screen and row saved when a submenu opens, so backAction, toMenu and toPause can return to
     * the same screen with the same row highlighted.
     */
    private byte lastScreen;
    private byte lastMenuRow;
    /**
     * Raw code of the last key press. Name entry matches it against the KEY_NUM constants, because
     * game actions do not tell the number keys apart.
     */
    private int  key;
    /**
     * Game action of the last press. run() zeroes this field, key and releasedKey after each
     * update, so a press is acted on in at most one frame. Continuous movement comes from
     * role.moving, which stays set until a release arrives.
     */
    private int  keyStatus;
    private int  releasedKey;
    /**
     * Target frame period in milliseconds. run() sleeps away whatever part of it the frame did not
     * use.
     */
    private int defaultSleep    = 40;
    private Random rnd;
    /**
     * Step counter for loading spread over frames: -1 up to 9 on the title screen, 0 up to 4 while
     * a level is prepared. Both progress bars are drawn from it.
     */
    private byte phase          = -1;

    private Image titleFigure, panelFigure, upPanelFigure;
    private Image mapFigure, robotFigure, bossFigure;
    private Image[] bulletFigure = new Image[4];
    private Image[] blastFigure  = new Image[5];
    private Image cheese, numFigure, dirFigure, rankFigure;

    /**
     * Last phase value of the running load sequence: 9 for startup resources, 4 for a level. The
     * progress bars divide by it.
     */
    private byte maxLoading;
    private int  canvasWidth = getWidth();
    private int  canvasHeight = getHeight();
    /**
     * viewWidth and viewHeight are the play area above the bottom panel. bossFrameWidth is a
     * quarter of the boss image width, one frame per direction, and bossHeight is the full image
     * height.
     */
    private int  viewWidth, viewHeight, bossFrameWidth, bossHeight;
    /**
     * Map size in tiles and in pixels, set by loadMap as soon as the row count is read.
     */
    private int  mapCols, mapRows, mapPixelWidth, mapPixelHeight;
    /**
     * Camera state from setMapInfo and moveCamera. offsetX and offsetY are 0 at the map's left or
     * top edge, equal centerX or centerY while the camera follows the player, and hold another
     * value when pinned to the far edge. Every draw routine picks its world-to-screen formula from
     * which of these holds.
     */
    private int  halfCols, halfRows, centerX, centerY, offsetX, offsetY;
    private int  viewCols, viewRows;
    /**
     * Map columns and rows drawn this frame; the head value is included and the tail value
     * excluded.
     */
    private int  headCol, tailCol, headRow, tailRow;
    /**
     * Screen-space bounds of the drawn tiles, used to skip units and pickups that lie outside
     * them.
     */
    private int  xMin, yMin, xMax, yMax;
    private Font fontType;

    /**
     * Highlighted row in list screens. In help and about it serves instead as the scroll offset of
     * the first visible line.
     */
    private byte selectRow     = 1;
    /**
     * Lowest selectable menu row: 0 when saved progress beyond the first level allows Continue, 1
     * otherwise.
     */
    private byte firstRow      = 1;
    private byte[][] map;
    /**
     * Row index shown in each visible slot of a list screen. The indices stay consecutive and are
     * shifted together by scrollRows or by the help and about loops.
     */
    private byte[] displayRows;
    private GameState[] units;
    private Vector2[] pickups;
    /**
     * Number of list rows that fit below the top panel, recomputed whenever a list screen opens
     * and capped per screen.
     */
    private int  columnCount;
    /**
     * Cleared by screen transitions, so run() skips the repaint of the frame in which the state
     * changed and never draws a half-initialised screen.
     */
    private boolean isPaint    = true;

    private byte level = 0;
    private byte unitCount;
    private byte pickupCount;
    /**
     * Score carried over from earlier levels. It is added to the player's level-file score when
     * setupMap finishes.
     */
    private int  startScore    = 0;
    private byte playerSpeed   = 0;
    private RecordStore record;

    /**
     * Local top-ten list as 'score : name' entries, each followed by a comma, for example '300 :
     * AB,200 : CD,'. The comma count is therefore the entry count, and an empty string means no
     * entries.
     */
    public static String topRanks = "";
    /**
     * Online ranking text in the same comma-terminated form; an empty string means nothing has
     * arrived yet.
     */
    public static String topRankStrings = "";
    /**
     * When set while topRankStrings is still empty, the ranking screen swaps its progress text for
     * a fixed help message.
     */
    public static boolean upLoadFlag = false;
    /**
     * Name being typed on the high-score screen, never more than five characters.
     */
    private String currentName = "";
    /**
     * Character code of the last letter typed. It is 0 when no letter has been entered since the
     * last Clear, and for the first name entered.
     */
    private int  letter = 0;
    /**
     * Frame counter cycling 0 to 24, a 25-frame period of about one second at 40 ms. Values of 12
     * and above are the off half for the blinking prompt and name cursor.
     */
    private byte flashBlink    = 0;
    /**
     * Index of the player's entry in topRanks during name entry, set by insertRanking and
     * used by replaceRanking. On the local list screen it is the first visible entry.
     */
    private byte rankPointer = 0;
    /**
     * First visible line of the online ranking, bounded by rankCount minus the visible row count.
     */
    private byte topRankPointer = 0;
    public static int rankCount = 0;
    private byte rankScroll = 0;
    public static String score = "0";
    public static String lvl = "1";
    private Command comm1 = null;
    private Command comm2 = null;
    private Player player;
    private InputStream soundStream;
    /**
     * Set when name entry opens, so that its first frame inserts the player's entry into topRanks
     * exactly once before later frames rewrite it in place.
     */
    private boolean needInsert = false;
    /**
     * True once updateComm has added the current screen's commands. clearCommands resets it so the
     * next screen gets its own set.
     */
    private boolean commandsAdded = false;
    private boolean soundOn = false;
    private boolean vibrationOn = true;
    private boolean autoUpload = false;
    private boolean returnAfterUpload = false;
    /**
     * Polled by rankingLoop: once it is set while the upload ranking view is shown, the game
     * returns to the level-end screen.
     */
    public boolean uploadDone = false;
    public static String savedUserId = "";
    public static String savedMobile = "";
    UploadSettingForm uploadForm;
    StringBuffer buffer = new StringBuffer();
    public static Display display;
    /**
     * Commands shared with the upload confirmation flow. commandAction compares them by identity
     * and handles them only while screenState is SCREEN_UPLOAD_CONFIRM.
     */
    public static final Command backToGameCommand = new Command("Back To Game", Command.EXIT, 1);
    public static final Command okCommand         = new Command("OK", Command.OK, 1);
    public static final Command backCommand       = new Command("Back", Command.BACK, 1);

    /**
     * Builds the random source and font, then checks the record store layout. A store without
     * exactly four records has its existing ones deleted and four single-byte records added.
     * Otherwise the stored settings and local ranking are loaded. Any storage error is only
     * logged, leaving default settings and an empty list.
     */
    public GameCanvas(Display disp) {
        display = disp;
        rnd = new Random();

        fontType = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);

        byte[] blank = new byte[1];

        try {
            // Record 1 holds 'level,score' progress, record 2 the local top-ten string, and record
            // 4 three setting bytes.
            record = RecordStore.openRecordStore("galaxywar", true);
            int sz = record.getNumRecords();
            if (sz != 4) {
                if (sz > 0) {
                    for (int i = 1; i <= sz; i++)
                        record.deleteRecord(i);
                }
                blank[0] = 0;
                record.addRecord(blank, 0, blank.length);
                blank[0] = 0;
                record.addRecord(blank, 0, blank.length);
                blank[0] = 0;
                record.addRecord(blank, 0, blank.length);
                // The fourth record starts as the single byte 2, which loadSetting treats as "no
                // settings saved" and answers by keeping the field defaults.
                blank[0] = 2;
                record.addRecord(blank, 0, blank.length);
            } else {
                loadSetting();
                topRanks = getRanks();
            }
            record.closeRecordStore();
        } catch (Exception ex) {
            System.out.println("init");
        }
    }

    /**
     * Frame loop that never returns: update for the current screen, clear input, paint, refresh
     * commands and the blink counter, then sleep to keep a 40 ms frame. For example, a frame that
     * used 15 ms sleeps 25 ms, and one that used 50 ms does not sleep at all.
     */
    public void run() {
        while (true) {
            long start = System.currentTimeMillis();
            // Set before the update, so a transition inside the update can clear it and skip this
            // frame's paint.
            isPaint = true;

            switch (screenState) {
                case SCREEN_INIT:           loading();             break;
                case SCREEN_MENU:           menuLoop();            break;
                case SCREEN_GAME:           playLevel();           break;
                case SCREEN_NEXT_LEVEL:     setupMap();            break;
                case SCREEN_SCORE_LIST:     scoreListLoop();       break;
                case SCREEN_LEVEL_END:      waitMenu();            break;
                case SCREEN_PAUSE:          pauseLoop();           break;
                case SCREEN_HALL_OF_FAME:   nameEntryLoop();       break;
                case SCREEN_OPTIONS:        settingLoop();         break;
                case SCREEN_HELP:           helpLoop();            break;
                case SCREEN_ABOUT:          aboutLoop();           break;
                case SCREEN_RANKING:        rankingLoop();         break;
                case SCREEN_RANK_VIEW:      rankingLoop();         break;
                case SCREEN_GAME_OVER:      gameOverLoop();        break;
                default:                                           break;
            }

            // Input is consumed once: a key held down does not re-trigger update logic on later
            // frames unless the device sends repeated presses.
            key = 0;
            keyStatus = 0;
            releasedKey = 0;

            // serviceRepaints blocks until paint has run, so drawing sees the state just updated
            // and never overlaps the next update.
            if (isPaint) {
                repaint();
                serviceRepaints();
            }

            // Commands are added after the paint, so a screen entered this frame gets its soft
            // keys at the end of the same frame.
            updateComm();
            advanceBlink();
            // An explicit collection every frame keeps short-lived strings from the many substring
            // calls from piling up between frames.
            System.gc();
            Thread.yield();

            long use = System.currentTimeMillis() - start;
            if (use < defaultSleep) {
                try {
                    Thread.sleep(defaultSleep - use);
                } catch (Exception ex1) {
                    System.out.println("sleep: " + ex1);
                }
            }
        }
    }

    /**
     * Starts the frame loop on a new thread. Because run() never returns, each call adds another
     * loop over the same fields, so this must be called once.
     */
    public void start() {
        timer = new Thread(this);
        timer.start();
    }

    /**
     * Runs on the event thread. Both values stay until run() clears them after the next update.
     */
    protected void keyPressed(int par) {
        key = par;
        keyStatus = getGameAction(par);
    }

    /**
     * Only the game action of a release is kept; playerControl uses it to stop movement.
     */
    protected void keyReleased(int par) {
        releasedKey = getGameAction(par);
    }

    /**
     * comm1 is the positive soft key and comm2 the negative one, and their meaning depends on
     * screenState. The shared upload confirmation commands are handled afterwards, and only in
     * SCREEN_UPLOAD_CONFIRM.
     */
    public void commandAction(Command c, Displayable d) {
        if (c == comm1) {
            switch (screenState) {
                case SCREEN_MENU:
                    menuSelect();   break;
                case SCREEN_GAME:
                    toPause();
                    // The pause screen was fully set up by toPause, which also cleared isPaint;
                    // repeating it here keeps this frame undrawn even if the loop had already set
                    // isPaint again.
                    isPaint = false; break;
                case SCREEN_LEVEL_END:
                    switch (levelEnd) {
                        case 0:
                            restartLevel();  break;
                        case 1:
                            newGame();  break;
                        case 2:
                            nextLvl();  break;
                        default:
                            break;
                    }
                    break;
                case SCREEN_PAUSE:
                    selectPause();  break;
                case SCREEN_HALL_OF_FAME:
                    // Commits the name, without the blinking cursor, at rankPointer, then writes
                    // the whole list to record 2 before the typed name is cleared.
                    replaceRanking(units[0].score + " : " + currentName);
                    saveRanks();
                    currentName = "";
                    // The static score and level strings are refreshed from the finished run
                    // before any upload is offered.
                    score = String.valueOf(units[0].score);
                    lvl = String.valueOf(level + 1);
                    // With auto upload on, the confirmation flow starts with returnAfterUpload
                    // cleared, so OK leads to the upload ranking view rather than to a previous
                    // screen.
                    if (autoUpload) {
                        returnAfterUpload = false;
                        toUploadConfirm();
                    } else {
                        clearCommands();
                        screenState = SCREEN_LEVEL_END;
                        isPaint = false;
                    }
                    break;
                case SCREEN_OPTIONS:
                    changeSettings(); break;
                default:
                    break;
            }
        }

        if (c == comm2) {
            switch (screenState) {
                case SCREEN_SCORE_LIST:
                case SCREEN_RANKING:
                    toMenu(); break;
                case SCREEN_LEVEL_END:
                    toMenu(); break;
                case SCREEN_PAUSE:
                    // Back from pause resumes play directly: pausing reset nothing, so units,
                    // bullets and camera continue where they stopped.
                    screenState = SCREEN_GAME;
                    clearCommands();
                    isPaint = false;
                    break;
                case SCREEN_HALL_OF_FAME:
                    // Clear deletes the last typed letter and resets letter, so the next key press
                    // appends a fresh letter instead of cycling.
                    if (currentName.length() != 0) {
                        currentName = currentName.substring(0, currentName.length() - 1);
                        letter = 0;
                    }
                    break;
                case SCREEN_OPTIONS:
                case SCREEN_HELP:
                case SCREEN_ABOUT:
                    backAction(); break;
                case SCREEN_RANK_VIEW:
                    upLoadFlag = false;
                    uploadDone = false;
                    topRankStrings = "";
                    clearCommands();
                    screenState = SCREEN_LEVEL_END;
                    isPaint = false;
                    break;
                default:
                    break;
            }
        }

        // the remaining commands belong to the upload confirmation screen
        if (screenState != SCREEN_UPLOAD_CONFIRM) {
            return;
        }

        // On OK the form saves the upload setting. With returnAfterUpload set the remembered
        // screen is restored; otherwise uploadScore runs and the upload ranking view opens. Both
        // paths give the display back to this canvas.
        if (c == okCommand) {
            uploadForm.startUpload();
            if (returnAfterUpload) {
                backAction();
            } else {
                upLoadFlag = false;
                uploadDone = false;
                uploadScore();
                showRanking();
            }
            display.setCurrent(this);
        } else if (c == backCommand) {
            upLoadFlag = false;
            uploadDone = false;
            topRankStrings = "";
            clearCommands();
            screenState = SCREEN_LEVEL_END;
            isPaint = false;
            display.setCurrent(this);
        }

        // Reached only in the confirmation state because of the early return above; it goes back
        // to the menu.
        if (c == backToGameCommand) {
            toMenu();
            display.setCurrent(this);
        }
    }

    /**
     * Clears the screen to black and draws the current screen. During play the map is drawn first,
     * then pickups, units, bullets, the bottom panel, and the life and score digits on top.
     */
    protected void paint(Graphics g) {
        g.setFont(fontType);
        g.setColor(0x000000);
        g.fillRect(0, 0, canvasWidth, canvasHeight);

        switch (screenState) {
            case SCREEN_INIT:
                drawTitle(g);
                break;
            case SCREEN_MENU:
                showMenu(g);
                break;
            case SCREEN_GAME:
                showMap(g);
                showPickups(g);
                showUnits(g);
                showShot(g);
                showPanel(g);
                drawLifeAndScore(g);
                break;
            case SCREEN_NEXT_LEVEL:    drawLoading(g); break;
            case SCREEN_SCORE_LIST:    showScoreList(g); break;
            case SCREEN_LEVEL_END:     drawLevelEnd(g); break;
            case SCREEN_PAUSE:         drawPause(g); break;
            case SCREEN_HALL_OF_FAME:  showNameEntry(g); break;
            case SCREEN_OPTIONS:       drawSettings(g); break;
            case SCREEN_HELP:          drawHelp(g); break;
            case SCREEN_ABOUT:         drawAbout(g); break;
            case SCREEN_RANKING:
            case SCREEN_RANK_VIEW:     showTopRanks(g); break;
            case SCREEN_GAME_OVER:     drawGameOver(g); break;
            default:                   break;
        }
    }

    /**
     * Loads one group of startup images per frame, moving phase from -1 to 9 so the title progress
     * bar grows. At 9 it holds the title for 1.5 s, releases the title image and opens the menu. A
     * load failure jumps past the increment, so the same step is retried next frame.
     */
    private void loading() {
        maxLoading = 9;
        try {
            if (phase == -1) {
                titleFigure = Image.createImage("/title.png");
                playSnd("/start.mid", "audio/midi", 1);
            }
            if (phase == 0) {
                panelFigure = Image.createImage("/panel.png");
                upPanelFigure = Image.createImage("/panel_up.png");
                // The play area is the full width and everything above the bottom panel.
                viewWidth = canvasWidth;
                viewHeight = canvasHeight - panelFigure.getHeight();
            }
            if (phase == 1)
                mapFigure = Image.createImage("/map.png");
            if (phase == 2)
                robotFigure = Image.createImage("/tank.png");
            if (phase == 3) {
                bossFigure = Image.createImage("/boss.png");
                // The boss image holds four frames side by side, one per direction, so one frame
                // is a quarter of its width.
                bossFrameWidth = bossFigure.getWidth() >> 2;
                bossHeight = bossFigure.getHeight();
            }
            if (phase == 4)
                for (int i = 0; i < 4; i++)
                    bulletFigure[i] = Image.createImage("/shot" + i + ".png");
            if (phase == 5)
                for (int i = 0; i < 5; i++)
                    blastFigure[i] = Image.createImage("/smoke" + i + ".png");
            if (phase == 6)
                cheese = Image.createImage("/cheese.png");
            if (phase == 7) {
                numFigure = Image.createImage("/digit.png");
                rankFigure = Image.createImage("/ranking.png");
            }
            if (phase == 8)
                dirFigure = Image.createImage("/direction.png");
            if (phase == 13) {
            }

            // This sleep blocks the frame loop, so the completed bar stays on screen for the whole
            // pause.
            if (phase == maxLoading) {
                try {
                    Thread.sleep(1500);
                } catch (Exception ex) {
                    System.out.println("sleep: " + ex);
                }
                titleFigure = null;
                toMenu();
            }

            // Stops at maxLoading, so the final step runs once before toMenu changes the screen.
            if (phase <= maxLoading - 1) {
                phase += 1;
            }
        } catch (Exception ex) {
            System.out.println("loading error: " + ex);
        }
    }

    /**
     * Moves the highlight between firstRow and 7 and scrolls the visible window to follow it. FIRE
     * acts like the Select soft key.
     */
    private void menuLoop() {
        switch (keyStatus) {
            case UP:
                if (selectRow - 1 >= firstRow) {
                    selectRow -= 1;
                    scrollRows(1);
                }
                break;
            case DOWN:
                if (selectRow + 1 <= 7) {
                    selectRow += 1;
                    scrollRows(1);
                }
                break;
            case FIRE:
                menuSelect();
                break;
            default:
                break;
        }
    }

    /**
     * The same navigation over the four pause rows 0 to 3, selected with FIRE or the Select soft
     * key.
     */
    private void pauseLoop() {
        switch (keyStatus) {
            case UP:
                if (selectRow - 1 >= 0) {
                    selectRow -= 1;
                    scrollRows(1);
                }
                break;
            case DOWN:
                if (selectRow + 1 <= 3) {
                    selectRow += 1;
                    scrollRows(1);
                }
                break;
            case FIRE:
                selectPause();
                break;
            default:
                break;
        }
    }

    /**
     * Steps by two, so only the value rows 1, 3 and 5 can be highlighted; the label rows 0, 2 and
     * 4 above them only scroll into view. Values are changed through the Change soft key, not
     * FIRE.
     */
    private void settingLoop() {
        switch (keyStatus) {
            case UP:
                if (selectRow - 2 >= 1) {
                    selectRow -= 2;
                    scrollRows(2);
                }
                break;
            case DOWN:
                if (selectRow + 2 <= 5) {
                    selectRow += 2;
                    scrollRows(2);
                }
                break;
            default:
                break;
        }
    }

    private void helpLoop() {
        switch (keyStatus) {
            case UP:
                if (selectRow - 1 >= 0) {
                    selectRow -= 1;
                    for (int i = 0; i < columnCount; i++)
                        displayRows[i] -= 1;
                }
                break;
            case DOWN:
                if (selectRow + 1 <= 6 - columnCount) {
                    selectRow += 1;
                    for (int i = 0; i < columnCount; i++)
                        displayRows[i] += 1;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Any key press on the game over screen moves on to either name entry or the level-end screen.
     */
    private void gameOverLoop() {
        if (key != 0 || keyStatus != 0) {
            checkHighScore();
        }
    }

    /**
     * Scrolls the nine about lines the same way, with an offset from 0 to 9 - columnCount.
     */
    private void aboutLoop() {
        switch (keyStatus) {
            case UP:
                if (selectRow - 1 >= 0) {
                    selectRow -= 1;
                    for (int i = 0; i < columnCount; i++)
                        displayRows[i] -= 1;
                }
                break;
            case DOWN:
                if (selectRow + 1 <= 9 - columnCount) {
                    selectRow += 1;
                    for (int i = 0; i < columnCount; i++)
                        displayRows[i] += 1;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Prepares a level over five frames: tiles and camera constants, then units, then pickups,
     * then an idle step, then the switch to play. The order matters, because unit loading, the
     * first camera update and the first game tick read the map sizes and units[0].
     */
    private void setupMap() {
        maxLoading = 4;
        switch (phase) {
            case 0: loadMap(); setMapInfo(); break;
            case 1: loadUnits(); break;
            case 2: loadPickups(); break;
            case 4: screenState = SCREEN_GAME;
                    // The player's score starts from the value in the unit file; adding startScore
                    // here carries the total from earlier levels.
                    units[0].score += startScore;
                    clearCommands(); isPaint = false; break;
            default:          break;
        }

        if (phase < maxLoading)
            phase += 1;
    }

    /**
     * Settles the level outcome first. Otherwise it runs one game tick in a fixed order: camera
     * from the player's position, player input, player move, enemy logic, contact damage, bullets,
     * then pickups.
     */
    private void playLevel() {
        // When all enemies are dead, level index 5 ends the game as won; any other level opens the
        // level-end screen with Next Level.
        if (isCompleted()) {
            if (level == 5)
                levelEnd = 1;
            else
                levelEnd = 2;
        }
        // levelEnd 0 is set by showUnits when the player's explosion ends with no life left, so
        // game over follows on the tick after that paint.
        switch (levelEnd) {
            case 0:
                playSnd("/end.mid", "audio/midi", 1);
                toGameOver();
                return;
            case 1:
                playSnd("/win.mid", "audio/midi", 1);
                // Winning the final level always opens name entry, with as many list rows as fit
                // below the top panel.
                columnCount = (canvasHeight - upPanelFigure.getHeight() - 16) /
                        (fontType.getHeight() + 4);
                screenState = SCREEN_HALL_OF_FAME;
                clearCommands();
                isPaint = false;
                needInsert = true;
                return;
            case 2:
                playSnd("/win.mid", "audio/midi", 1);
                screenState = SCREEN_LEVEL_END;
                clearCommands();
                isPaint = false;
                return;
            default:   break;
        }

        // The camera updates before movement, so this frame's tile range comes from the player's
        // position at the start of the tick; the two extra tiles in halfCols cover the step taken
        // since.
        moveCamera();
        playerControl();
        movePlayer();
        moveEnemies();
        judgeContact();
        moveShot();
        collectPickups();
    }

    /**
     * Scrolls the local list so at most columnCount entries are shown; for example, 10 entries and
     * 4 rows let rankPointer run from 0 to 6.
     */
    private void scoreListLoop() {
        switch (keyStatus) {
            case UP:
                if (rankPointer - 1 >= 0)
                    rankPointer -= 1;
                break;
            case DOWN:
                if (rankPointer + 1 <= getCounts(topRanks) - columnCount)
                    rankPointer += 1;
                break;
            default:
                break;
        }
    }

    /**
     * Shared by the download and upload ranking screens. In the upload view, a finished upload
     * flagged through uploadDone returns to the level-end screen. UP and DOWN scroll topRankPointer
     * up to rankCount - columnCount.
     */
    private void rankingLoop() {
        if (screenState == SCREEN_RANK_VIEW && uploadDone) {
            upLoadFlag = false;
            uploadDone = false;
            topRankStrings = "";
            clearCommands();
            screenState = SCREEN_LEVEL_END;
            isPaint = false;
        }
        switch (keyStatus) {
            case UP:
                if (topRankPointer - 1 >= 0)
                    topRankPointer -= 1;
                break;
            case DOWN:
                if (topRankPointer + 1 <= rankCount - columnCount)
                    topRankPointer += 1;
                break;
            default:
                break;
        }
    }

    /**
     * Name entry for a new high score, run once per frame. It builds the displayed entry with a
     * blinking cursor, inserts it into the sorted list on the first frame, rewrites it in place
     * every frame, and turns number keys into letters phone-style.
     */
    private void nameEntryLoop() {
        GameState player = units[0];
        String temp;
        // The cursor shows in the second half of each blink cycle, and only when no letter is
        // waiting for another press and the name is shorter than five characters.
        if ((flashBlink >= 12) && !letterPending && currentName.length() < 5) {
            temp = "|";
        } else {
            temp = "";
        }
        String entry = player.score + " : " + currentName + temp;

        // On the first frame the list is reloaded from storage and the entry is inserted at its
        // sorted position. That sets rankPointer, which every later rewrite relies on.
        if (needInsert) {
            topRanks = getRanks();

            try {
                insertRanking(entry);
            } catch (Exception ex1) {
                System.out.println("insert:" + ex1);
            }
            needInsert = false;
            columnCount = (canvasHeight - upPanelFigure.getHeight() - 16) / (fontType.getHeight() + 4);
        }

        // Replaces the entry at rankPointer with the current text, so the list on screen shows the
        // name as it is typed.
        replaceRanking(entry);

        // A letter stays open for cycling for 12 frames, about half a second, after its key was
        // pressed.
        if (letterPending) {
            if (letterTimer < 12) {
                letterTimer++;
            } else {
                letterTimer = 0;
                letterPending = false;
            }
        }
        // each number key cycles through its letters; a new key appends a letter
        switch (key) {
            // Keys 2 to 9 cover A-C, D-F, G-I, J-L, M-O, P-S, T-V and W-Z. Pressing 2 gives 'A';
            // pressing 2 again within 12 frames turns it into 'B', then 'C', then back to 'A'.
            // After the pause, pressing 2 appends a new 'A'.
            case KEY_NUM2:
                if (letter == 0) {
                    this.letter = 65;
                    currentName = currentName + (char) (letter);
                    letterPending = true;
                    letterTimer = 0;
                } else if ((letter >= 65 && letter <= 67) && letterPending || (currentName.length() == 5)) {
                    letterTimer = 0;
                    this.letter += 1;
                    if (letter > 67) {
                        this.letter = 65;
                    }
                    currentName = currentName.substring(0, currentName.length() - 1) + (char) (letter);
                } else {
                    this.letter = 65;
                    currentName = currentName + (char) (letter);
                    letterPending = true;
                    letterTimer = 0;
                }
                break;
            case KEY_NUM3:
                if (letter == 0) {
                    this.letter = 68;
                    currentName = currentName + (char) (letter);
                    letterPending = true;
                    letterTimer = 0;
                } else if ((letter >= 68 && letter <= 70) && letterPending || (currentName.length() == 5)) {
                    letterTimer = 0;
                    this.letter += 1;
                    if (letter > 70 || letter < 68) {
                        this.letter = 68;
                    }
                    currentName = currentName.substring(0, currentName.length() - 1) + (char) (letter);
                } else {
                    this.letter = 68;
                    currentName = currentName + (char) (letter);
                    letterPending = true;
                    letterTimer = 0;
                }
                break;
            case KEY_NUM4:
                if (letter == 0) {
                    this.letter = 71;
                    currentName = currentName + (char) (letter);
                    letterPending = true;
                    letterTimer = 0;
                } else if ((letter >= 71 && letter <= 73) && letterPending || (currentName.length() == 5)) {
                    letterTimer = 0;
                    this.letter += 1;
                    if (letter > 73 || letter < 71) {
                        this.letter = 71;
                    }
                    currentName = currentName.substring(0, currentName.length() - 1) + (char) (letter);
                } else {
                    this.letter = 71;
                    currentName = currentName + (char) (letter);
                    letterPending = true;
                    letterTimer = 0;
                }
                break;
            case KEY_NUM5:
                if (letter == 0) {
                    this.letter = 74;
                    currentName = currentName + (char) (letter);
                    letterPending = true;
                    letterTimer = 0;
                } else if ((letter >= 74 && letter <= 76) && letterPending || (currentName.length() == 5)) {
                    letterTimer = 0;
                    this.letter += 1;
                    if (letter > 76 || letter < 74) {
                        this.letter = 74;
                    }
                    currentName = currentName.substring(0, currentName.length() - 1) + (char) (letter);
                } else {
                    this.letter = 74;
                    currentName = currentName + (char) (letter);
                    letterPending = true;
                    letterTimer = 0;
                }
                break;
            case KEY_NUM6:
                if (letter == 0) {
                    this.letter = 77;
                    currentName = currentName + (char) (letter);
                    letterPending = true;
                    letterTimer = 0;
                } else if ((letter >= 77 && letter <= 79) && letterPending || (currentName.length() == 5)) {
                    this.letter += 1;
                    letterTimer = 0;
                    if (letter > 79 || letter < 77) {
                        this.letter = 77;
                    }
                    currentName = currentName.substring(0, currentName.length() - 1) + (char) (letter);
                } else {
                    this.letter = 77;
                    currentName = currentName + (char) (letter);
                    letterPending = true;
                    letterTimer = 0;
                }
                break;
            // Keys 7 and 9 each cycle through four letters rather than three, matching a phone
            // keypad.
            case KEY_NUM7:
                if (letter == 0) {
                    this.letter = 80;
                    currentName = currentName + (char) (letter);
                    letterPending = true;
                    letterTimer = 0;
                } else if ((letter >= 80 && letter <= 83) && letterPending || (currentName.length() == 5)) {
                    letterTimer = 0;
                    this.letter += 1;
                    if (letter > 83 || letter < 80) {
                        this.letter = 80;
                    }
                    currentName = currentName.substring(0, currentName.length() - 1) + (char) (letter);
                } else {
                    this.letter = 80;
                    currentName = currentName + (char) (letter);
                    letterPending = true;
                    letterTimer = 0;
                }
                break;
            case KEY_NUM8:
                if (letter == 0) {
                    this.letter = 84;
                    currentName = currentName + (char) (letter);
                    letterPending = true;
                    letterTimer = 0;
                } else if ((letter >= 84 && letter <= 86) && letterPending || (currentName.length() == 5)) {
                    this.letter += 1;
                    letterTimer = 0;
                    if (letter > 86 || letter < 84) {
                        this.letter = 84;
                    }
                    currentName = currentName.substring(0, currentName.length() - 1) + (char) (letter);
                } else {
                    this.letter = 84;
                    currentName = currentName + (char) (letter);
                    letterPending = true;
                    letterTimer = 0;
                }
                break;
            case KEY_NUM9:
                if (letter == 0) {
                    this.letter = 87;
                    currentName = currentName + (char) (letter);
                    letterPending = true;
                    letterTimer = 0;
                } else if ((letter >= 87 && letter <= 90) && letterPending || (currentName.length() == 5)) {
                    this.letter += 1;
                    letterTimer = 0;
                    if (letter > 90 || letter < 87) {
                        this.letter = 87;
                    }
                    currentName = currentName.substring(0, currentName.length() - 1) + (char) (letter);
                } else {
                    this.letter = 87;
                    currentName = currentName + (char) (letter);
                    letterPending = true;
                    letterTimer = 0;
                }
                break;
            default:
                break;
        }
    }

    /**
     * The level-end screen has no per-frame logic; only its soft keys, handled in commandAction,
     * move the game on.
     */
    private void waitMenu() {
    }

    /**
     * Draws the title image and a progress bar half the screen wide, placed a quarter of the
     * height above the bottom. The fill width is phase * (barWidth - 4) / maxLoading; on a
     * 176-pixel screen the bar is 88 wide, so phase 3 fills 3 * 84 / 9 = 28 pixels.
     */
    private void drawTitle(Graphics g) {
        int allWidth = canvasWidth >> 1;
        int allHeight = 8;
        int barX = (canvasWidth - allWidth) >> 1;
        int barY = canvasHeight - (canvasHeight >> 2) - allHeight * 2;

        String stage = "Version 1.00";
        if (phase >= 0 && phase <= maxLoading) {
            int curWidth = phase * (allWidth - 4) / maxLoading;

            g.drawImage(titleFigure, 0, 0, Graphics.TOP | Graphics.LEFT);
            g.setColor(0xFFFFFF);
            g.drawRect(barX, barY, allWidth, allHeight);
            g.setColor(0x505058);
            g.fillRect(barX + 1, barY + 1, curWidth, allHeight - 2);

            int pix = stringWidth(stage);
            int a = (canvasWidth - pix) >> 1;
            int b = barY + allHeight + 4;
            g.setColor(0xFFFFFF);
            g.drawString(stage, a, b, Graphics.TOP | Graphics.LEFT);
            // A black copy offset by one pixel is drawn after the white text and partly covers it.
            g.setColor(0x000000);
            g.drawString(stage, a + 1, b + 1, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Level loading bar, drawn only while phase is strictly between 0 and maxLoading, that is
     * during steps 1 to 3, with the text centred above it.
     */
    private void drawLoading(Graphics g) {
        int allWidth = canvasWidth >> 1;
        int allHeight = 8;
        int barX = (canvasWidth - allWidth) >> 1;
        int barY = (canvasHeight - allHeight - fontType.getHeight() - 20) >> 1;
        String stage = "Loading......";

        if (phase > 0 && phase < maxLoading) {
            int curWidth = phase * (allWidth - 4) / maxLoading;
            g.drawImage(upPanelFigure, 0, 0, Graphics.TOP | Graphics.LEFT);

            g.setColor(0xFFFFFF);
            int pix = stringWidth(stage);
            int a = (canvasWidth - pix) >> 1;
            int b = barY;
            g.drawString(stage, a, b, Graphics.TOP | Graphics.LEFT);

            g.setColor(0xFFFFFF);
            g.drawRect(barX, barY + fontType.getHeight() + 20, allWidth, allHeight);
            g.setColor(0x505058);
            g.fillRect(barX + 1, barY + fontType.getHeight() + 20 + 1, curWidth, allHeight - 2);
        }
    }

    /**
     * Draws the visible window of menu rows centred, the highlighted row in red and the rest in
     * yellow. Each row sits fontHeight + 4 pixels below the previous one, starting 8 pixels under
     * the top panel.
     */
    private void showMenu(Graphics g) {
        String temp = "";
        g.drawImage(upPanelFigure, 0, 0, Graphics.TOP | Graphics.LEFT);
        for (int i = 0; i < columnCount; i++) {
            byte col = displayRows[i];
            if (col == selectRow)
                g.setColor(0xFF0000);
            else
                g.setColor(0xFFFF00);
            switch (col) {
                case 0: temp = "Continue";    break;
                case 1: temp = "New Game";    break;
                case 2: temp = "High Score";  break;
                case 3: temp = "Internet Ranking";  break;
                case 4: temp = "Options";     break;
                case 5: temp = "Help";        break;
                case 6: temp = "About";       break;
                case 7: temp = "Exit Game";   break;
                default:                      break;
            }
            if (col < 8) {
                int pix = stringWidth(temp);
                g.drawString(temp, (canvasWidth - pix) >> 1,
                        upPanelFigure.getHeight() + 8 +
                        (fontType.getHeight() + 4) * i,
                        Graphics.TOP | Graphics.LEFT);
            }
        }
        drawScrollArrows(g, 8);
    }

    /**
     * Pause list in the same layout, with rows for Restart, Options, Help and Menu.
     */
    private void drawPause(Graphics g) {
        String temp = "";

        g.drawImage(upPanelFigure, 0, 0, Graphics.TOP | Graphics.LEFT);

        for (int i = 0; i < columnCount; i++) {
            byte col = displayRows[i];

            if (col == selectRow)
                g.setColor(0xFF0000);
            else
                g.setColor(0xFFFF00);

            switch (col) {
                case 0: temp = "Restart"; break;
                case 1: temp = "Options"; break;
                case 2: temp = "Help";    break;
                case 3: temp = "Menu";    break;
                default:                  break;
            }
            if (col <= 4) {
                int pix = stringWidth(temp);
                g.drawString(temp, (canvasWidth - pix) >> 1,
                             upPanelFigure.getHeight() + 8 +
                            (fontType.getHeight() + 4) * i, Graphics.TOP |
                             Graphics.LEFT);
            }
        }

        drawScrollArrows(g, 4);
    }

    /**
     * Draws the visible tile range. Screen x is world x when the camera is at the left edge, world
     * x minus offsetX at the right edge, and world x minus the player's x plus centerX while
     * following; y works the same way with rows.
     */
    private void showMap(Graphics g) {
        GameState firstRole = units[0];
        int firstRoleX = firstRole.locX;
        int firstRoleY = firstRole.locY;

        for (int i = headRow; i < tailRow; i++) {
            for (int j = headCol; j < tailCol; j++) {
                int aa, bb;
                if (offsetX == 0) {
                    aa = j * TILE_SIZE;
                } else if (offsetX != centerX) {
                    aa = j * TILE_SIZE - offsetX;
                } else {
                    aa = j * TILE_SIZE - firstRoleX + offsetX;
                }
                if (offsetY == 0) {
                    bb = i * TILE_SIZE;
                } else if (offsetY != centerY) {
                    bb = i * TILE_SIZE - offsetY;
                } else {
                    bb = i * TILE_SIZE - firstRoleY + offsetY;
                }
                // Tile images sit side by side in one strip. Clipping to the cell and shifting the
                // strip left by index * 16 shows only the wanted tile; for example, tile 3 at
                // screen x 32 draws the strip at -16 and shows its pixels 48 to 63.
                byte tile = map[i][j];
                g.setClip(aa, bb, TILE_SIZE, TILE_SIZE);
                g.drawImage(mapFigure, aa - tile * TILE_SIZE, bb, Graphics.TOP |
                    Graphics.LEFT);
            }
        }

        // The clip is reset because every later draw shares this Graphics.
        g.setClip(0, 0, canvasWidth, canvasHeight);
    }

    /**
     * Draws units from the last to the first, so units[0] appears on top. Dead units and units
     * outside the drawn tiles are skipped.
     */
    private void showUnits(Graphics g) {
        GameState firstRole = units[0];

        for (int z = unitCount - 1; z >= 0; z--) {
            GameState unit = units[z];
            if (unit.dead) continue;

            if (unit.type == 4) {
                spriteSize = 32;
            } else {
                spriteSize = 16;
            }

            int a;
            if (offsetX == 0) {
                a = unit.locX;
            } else if (offsetX != centerX) {
                a = unit.locX - offsetX;
            } else {
                a = unit.locX - firstRole.locX + offsetX;
            }

            int b;
            if (offsetY == 0) {
                b = unit.locY;
            } else if (offsetY != centerY) {
                b = unit.locY - offsetY;
            } else {
                b = unit.locY - firstRole.locY + offsetY;
            }

            // The 16-pixel slack on the left and top lets a sprite that is only partly inside the
            // drawn area still show.
            if (a < xMin - 16 || a > xMax || b < yMin - 16 ||
                b > yMax) {
                continue;
            }

            // An explosion advances one image per paint and ends after four. A unit with no life
            // left is then marked dead, and for a team 0 unit levelEnd becomes 0, which playLevel
            // turns into game over on the next tick.
            if (unit.exploding) {
                g.setClip(a, b, spriteSize, spriteSize);

                g.drawImage(blastFigure[unit.blastFrame], a + (spriteSize >> 1),
                            b + (spriteSize >> 1), Graphics.VCENTER | Graphics.HCENTER);
                unit.blastFrame++;
                if (unit.blastFrame == 4) {
                    unit.exploding = false;
                    unit.blastFrame = 0;
                    if (unit.life <= 0) {
                       unit.dead = true;
                       if (unit.team == 0) {
                           levelEnd = 0;
                       }
                    }
                }
            } else {
                if (unit.type == 4) {
                    g.setClip(a, b, spriteSize, spriteSize);
                    // Boss frames are bossFrameWidth wide and chosen by direction alone. Other
                    // units take frame skin * 4 + direction from the 16-pixel robot strip.
                    g.drawImage(bossFigure, a - spriteIndex(unit) * bossFrameWidth, b, Graphics.TOP |
                        Graphics.LEFT);
                } else {
                    g.setClip(a, b, spriteSize, spriteSize);
                    g.drawImage(robotFigure, a - spriteIndex(unit) * spriteSize, b,
                                Graphics.TOP | Graphics.LEFT);
                }
            }
        }

        g.setClip(0, 0, canvasWidth, canvasHeight);
    }

    /**
     * Draws each pickup centred on its stored position. taken becomes true once the pickup is
     * collected, and such pickups are skipped.
     */
    private void showPickups(Graphics g) {
        GameState firstRole = units[0];

        for (int i = 0; i < pickupCount; i++) {
            Vector2 temp = pickups[i];
            if (temp.taken) continue;

            int a;
            if (offsetX == 0) {
                a = temp.x;
            } else if (offsetX != centerX) {
                a = temp.x - offsetX;
            } else {
                a = temp.x - firstRole.locX + offsetX;
            }

            int b;
            if (offsetY == 0) {
                b = temp.y;
            } else if (offsetY != centerY) {
                b = temp.y - offsetY;
            } else {
                b = temp.y - firstRole.locY + offsetY;
            }

            if (a < xMin - 16 || a > xMax || b < yMin - 16 ||
                b > yMax) {
                continue;
            }

            g.drawImage(cheese, a, b, Graphics.VCENTER | Graphics.HCENTER);
        }
    }

    /**
     * Draws each bullet in flight, using the image for the direction it was fired in at the
     * converted bullet position.
     */
    private void showShot(Graphics g) {
        GameState firstRole = units[0];
        int size = 16;
        for (int i = 0; i < unitCount; i++) {
            GameState p = units[i];

            if (p.shotFree)
                continue;

            int a;
            if (offsetX == 0) {
                a = p.shotX;
            } else if (offsetX != centerX) {
                a = p.shotX - offsetX;
            } else {
                a = p.shotX - firstRole.locX + offsetX;
            }

            int b;
            if (offsetY == 0) {
                b = p.shotY;
            } else if (offsetY != centerY) {
                b = p.shotY - offsetY;
            } else {
                b = p.shotY - firstRole.locY + offsetY;
            }

            switch (p.shotDirection) {
                case 0:
                case 1:
                    g.drawImage(bulletFigure[p.shotDirection], a, b, Graphics.TOP | Graphics.LEFT);
                    break;
                case 2:
                case 3:
                    g.drawImage(bulletFigure[p.shotDirection], a, b, Graphics.TOP | Graphics.LEFT);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The bottom panel starts where the play area ends.
     */
    private void showPanel(Graphics g) {
        g.drawImage(panelFigure, 0, viewHeight, Graphics.TOP |
                    Graphics.LEFT);
    }

    /**
     * Writes life and score as digits cut from a strip of ten equal glyphs, one glyph per decimal
     * digit. For example, life 12 draws glyph 1 and then glyph 2 one glyph width to the right.
     */
    private void drawLifeAndScore(Graphics g) {
        GameState player = units[0];
        String digits = String.valueOf(player.life);
        int len = digits.length();
        int a = numFigure.getWidth() / 10;
        int b = numFigure.getHeight();
        // Digits are centred vertically inside the bottom panel.
        int c = viewHeight + ((canvasHeight - viewHeight - b) >> 1);
        for (int i = 0; i < len; i++) {
            int x = i * a + 13;
            int digit = Integer.parseInt(digits.substring(i, i + 1));
            g.setClip(x, c, a, b);
            g.drawImage(numFigure, x - digit * a, c, Graphics.TOP |
                Graphics.LEFT);
        }

        digits = String.valueOf(player.score);
        len = digits.length();
        for (int i = 0; i < len; i++) {
            int x = i * a + 92;
            int digit = Integer.parseInt(digits.substring(i, i + 1));

            g.setClip(x, c, a, b);
            g.drawImage(numFigure, x - digit * a, c, Graphics.TOP |
                Graphics.LEFT);
        }
    }

    /**
     * Draws the local top ten as rows of rank icon, name and score. It shows a window of
     * columnCount entries ending at rankPointer + columnCount, then scroll arrows if any entries
     * are hidden.
     */
    private void showScoreList(Graphics g) {
        String t;

        int columnCounts = getCounts(topRanks);
        int a = 0;

        t = topRanks;

        g.drawImage(upPanelFigure, 0, 0, Graphics.TOP | Graphics.LEFT);

        if (t.length() == 0) {
            return;
        } else {
            int to = 0;
            // For example, 10 entries, 4 rows and rankPointer 3 give to = 7 and from = 3, so
            // entries 3 to 6 are drawn.
            to = rankPointer + columnCount;
            if (to > columnCounts)  to = columnCounts;
            int from = 0;
            from = to - columnCount;
            if (from < 0)  from = 0;

            int k = -1, m = -1;
            g.setColor(0xFFFF00);
            // Entries are peeled off the comma-terminated string one at a time. a becomes 1 at the
            // last entry, so the loop stops right after drawing it.
            for (int i = 0; i < columnCounts; i++) {
                String temp1 = t.substring(0, t.indexOf(","));
                k++;
                if (t.indexOf(",") == t.length() - 1) {
                    a = 1;
                } else {
                    t = t.substring(t.indexOf(",") + 1);
                }

                if (!(k >= from && k < to)) continue;

                m++;
                int iconX = (canvasWidth / 3 - 16) >> 1;
                int iconY = upPanelFigure.getHeight() + 20 + 20 * m + 2;
                g.setClip(iconX, iconY, 16, 16);
                // The rank icon for entry i is the i-th 16-pixel cell of rankFigure, so the icon
                // follows the entry's place, not its row on screen.
                g.drawImage(rankFigure, iconX - i * 16, iconY, Graphics.TOP |
                            Graphics.LEFT);
                g.setClip(0, 0, canvasWidth, canvasHeight);

                // The name is the text from the last space on, for example ' AB' from '300 : AB';
                // the score is the text before the first space, here '300'. Name and score are
                // centred in the middle and right thirds of the row.
                String name = temp1.substring(temp1.lastIndexOf(' '));
                int nameWidth = stringWidth(name);
                int nameX = canvasWidth / 3 + ((canvasWidth / 3 - nameWidth) >> 1);
                int textY = upPanelFigure.getHeight() + 20 + 20 * m + ((20 - fontType.getHeight()) >> 1);
                g.drawString(name, nameX, textY, Graphics.TOP | Graphics.LEFT);

                String points = temp1.substring(0, temp1.indexOf(' '));
                int pointsWidth = stringWidth(points);
                int pointsX = canvasWidth * 2 / 3 + ((canvasWidth / 3 - pointsWidth) >> 1);
                g.drawString(points, pointsX, textY, Graphics.TOP | Graphics.LEFT);

                if (a != 0) {
                    break;
                }
            }

            if (from == 0 && to == columnCounts) {
                return;
            }

            int temp2;
            int temp3;

            // temp2 = 0 means earlier entries are hidden, and temp3 = 0 means later ones are. The
            // top half of dirFigure is shown for the first case alone, the bottom half for the
            // second alone, and the whole image for both.
            if (from > 0) {
                temp2 = 0;
            } else {
                temp2 = 1;
            }
            if (to < columnCounts) {
                temp3 = 0;
            } else {
                temp3 = 1;
            }

            int arrowX = (canvasWidth - dirFigure.getWidth()) >> 1;
            int arrowY = canvasHeight - 2 - dirFigure.getHeight();
            if (temp2 == 0 && temp3 != 0) {
                g.setClip(arrowX, arrowY, dirFigure.getWidth(), dirFigure.getHeight() >> 1);
            } else if (temp2 != 0 && temp3 == 0) {
                g.setClip(arrowX, arrowY + (dirFigure.getHeight() >> 1), dirFigure.getWidth(), dirFigure.getHeight() >> 1);
            }
            g.drawImage(dirFigure, arrowX, arrowY, Graphics.TOP | Graphics.LEFT);
            g.setClip(0, 0, canvasWidth, canvasHeight);
        }
    }

    /**
     * Draws the online ranking from topRankStrings: a progress text while it is empty, otherwise
     * the same windowed rows as the local list.
     */
    private void showTopRanks(Graphics g) {
        String temp;

        int columnCounts = rankCount;
        int a = 0;

        temp = topRankStrings;

        g.drawImage(upPanelFigure, 0, 0, Graphics.TOP | Graphics.LEFT);

        if (temp.length() == 0) {
            // Shows 'Uploading...' in the upload view and 'Downloading...' in the ranking view.
            if (!upLoadFlag) {
                String status;
                if (screenState == SCREEN_RANK_VIEW)
                    status = "Uploading...";
                else
                    status = "Downloading...";

                g.setColor(0xFFFF00);
                int pix = stringWidth(status);
                g.drawString(status, (canvasWidth - pix) >> 1,
                             ((canvasHeight - upPanelFigure.getHeight() - fontType.getHeight()) >> 1) + upPanelFigure.getHeight(),
                             Graphics.TOP | Graphics.LEFT);
            } else {
                // With the flag set but no text received, a fixed help message is substituted. Its
                // commas break it into lines, and rankCount is updated so scrolling covers all of
                // them.
                topRankStrings = "Please make sure,your JAVA setting,is correct before,you upload score,or get top ten,ranking. Please,browse www.,gamesite.example,or call our,hotline 00000000,if you need any,help.,";
                rankCount = getCounts(topRankStrings);
            }
        } else {
            int to = 0;
            to = topRankPointer + columnCount;
            if (to > columnCounts)  to = columnCounts;
            int from = 0;
            from = to - columnCount;
            if (from < 0)  from = 0;

            int k = -1, m = -1;
            for (int i = 0; i < rankCount; i++) {
                String temp1 = temp.substring(0, temp.indexOf(","));
                k++;
                if (temp.indexOf(",") == temp.length() - 1) {
                    a = 1;
                } else {
                    temp = temp.substring(temp.indexOf(",") + 1);
                }

                if (!(k >= from && k < to)) continue;

                m++;
                g.setColor(0xFFFF00);
                // Lines without a colon are plain message text drawn centred; lines with one are
                // ranking entries drawn like the local list.
                if (temp1.indexOf(':') == -1) {
                    // plain text line of a message
                    int pix = stringWidth(temp1);
                    int textY = upPanelFigure.getHeight() + 20 + 20 * m + ((20 - fontType.getHeight()) >> 1);
                    g.drawString(temp1, (canvasWidth - pix) >> 1, textY,
                                 Graphics.TOP | Graphics.LEFT);
                } else {
                    int iconX = (canvasWidth / 3 - 16) >> 1;
                    int iconY = upPanelFigure.getHeight() + 20 + 20 * m + 2;
                    g.setClip(iconX, iconY, 16, 16);
                    g.drawImage(rankFigure, iconX - i * 16, iconY, Graphics.TOP |
                                Graphics.LEFT);
                    g.setClip(0, 0, canvasWidth, canvasHeight);

                    String name = temp1.substring(temp1.lastIndexOf(' '));
                    int nameWidth = stringWidth(name);
                    int nameX = canvasWidth / 3 + ((canvasWidth / 3 - nameWidth) >> 1);
                    int textY = upPanelFigure.getHeight() + 20 + 20 * m + ((20 - fontType.getHeight()) >> 1);
                    g.drawString(name, nameX, textY, Graphics.TOP | Graphics.LEFT);

                    String points = temp1.substring(0, temp1.indexOf(' '));
                    int pointsWidth = stringWidth(points);
                    int pointsX = canvasWidth * 2 / 3 + ((canvasWidth / 3 - pointsWidth) >> 1);
                    g.drawString(points, pointsX, textY, Graphics.TOP | Graphics.LEFT);
                }

                if (a != 0) {
                    break;
                }
            }

            if (from == 0 && to == columnCounts) {
                return;
            }

            int temp2;
            int temp3;

            if (from > 0) {
                temp2 = 0;
            } else {
                temp2 = 1;
            }
            if (to < columnCounts) {
                temp3 = 0;
            } else {
                temp3 = 1;
            }

            int arrowX = (canvasWidth - dirFigure.getWidth()) >> 1;
            int arrowY = canvasHeight - 2 - dirFigure.getHeight();
            if (temp2 == 0 && temp3 != 0) {
                g.setClip(arrowX, arrowY, dirFigure.getWidth(), dirFigure.getHeight() >> 1);
            } else if (temp2 != 0 && temp3 == 0) {
                g.setClip(arrowX, arrowY + (dirFigure.getHeight() >> 1), dirFigure.getWidth(), dirFigure.getHeight() >> 1);
            }
            g.drawImage(dirFigure, arrowX, arrowY, Graphics.TOP | Graphics.LEFT);
            g.setClip(0, 0, canvasWidth, canvasHeight);
        }
    }

    /**
     * Name entry screen: a prompt, then the local list window, with the entry at rankPointer drawn
     * in red.
     */
    private void showNameEntry(Graphics g) {
        String temp;

        int columnCounts = getCounts(topRanks);
        int a = 0;

        temp = topRanks;

        g.drawImage(upPanelFigure, 0, 0, Graphics.TOP | Graphics.LEFT);

        g.setColor(0xFFFF00);

        String prompt = "Input your name";
        int promptWidth = stringWidth(prompt);
        g.drawString(prompt, (canvasWidth - promptWidth) >> 1, upPanelFigure.getHeight() + 2, Graphics.TOP | Graphics.LEFT);

        int to = 0;
        to = rankPointer + columnCount;
        if (to > columnCounts)  to = columnCounts;
        int from = 0;
        from = to - columnCount;
        if (from < 0)  from = 0;

        int k = -1, m = -1;
        for (int i = 0; i < columnCounts; i++) {
            String temp1 = temp.substring(0, temp.indexOf(","));
            k++;
            if (temp.indexOf(",") == temp.length() - 1) {
                a = 1;
            } else {
                temp = temp.substring(temp.indexOf(",") + 1);
            }

            if (!(k >= from && k < to)) continue;

            if (k == rankPointer) {
                g.setColor(0xFF0000);
            } else {
                g.setColor(0xFFFF00);
            }
            m++;
            int iconX = (canvasWidth / 3 - 16) >> 1;
            int iconY = upPanelFigure.getHeight() + 20 + 20 * m + 2;
            g.setClip(iconX, iconY, 16, 16);
            g.drawImage(rankFigure, iconX - i * 16, iconY, Graphics.TOP |
                        Graphics.LEFT);
            g.setClip(0, 0, canvasWidth, canvasHeight);

            String name = temp1.substring(temp1.lastIndexOf(' '));
            int nameWidth = stringWidth(name);
            // Text without a trailing cursor is widened by the cursor's width before centring, so
            // the name does not jump sideways as the cursor blinks on and off.
            if (!name.substring(name.length() - 1).equals("|")) {
                nameWidth += fontType.charWidth('|');
            }
            int nameX = canvasWidth / 3 + ((canvasWidth / 3 - nameWidth) >> 1);
            int textY = upPanelFigure.getHeight() + 20 + 20 * m + ((20 - fontType.getHeight()) >> 1);
            g.drawString(name, nameX, textY, Graphics.TOP | Graphics.LEFT);

            String points = temp1.substring(0, temp1.indexOf(' '));
            int pointsWidth = stringWidth(points);
            if (!points.substring(points.length() - 1).equals("|")) {
                pointsWidth += fontType.charWidth('|');
            }

            int pointsX = canvasWidth * 2 / 3 + ((canvasWidth / 3 - pointsWidth) >> 1);
            g.drawString(points, pointsX, textY, Graphics.TOP | Graphics.LEFT);

            // Returns after the last entry, so this screen never draws scroll arrows.
            if (a != 0) {
                return;
            }
        }
    }

    /**
     * Options shown as label rows 0, 2 and 4, each with its ON or OFF value on the row below, 1, 3
     * and 5.
     */
    private void drawSettings(Graphics g) {
        String temp = "";

        g.drawImage(upPanelFigure, 0, 0, Graphics.TOP | Graphics.LEFT);

        for (int i = 0; i < columnCount; i++) {
            byte temp1 = displayRows[i];

            if (temp1 == selectRow)
                g.setColor(0xFF0000);
            else
                g.setColor(0xFFFF00);

            switch (temp1) {
                case 0:
                    temp = "Sound";
                    break;
                case 1:
                    temp = soundOn ? "ON" : "OFF";
                    break;
                case 2:
                    temp = "Vibration";
                    break;
                case 3:
                    temp = vibrationOn ? "ON" : "OFF";
                    break;
                case 4:
                    temp = "Auto Upload";
                    break;
                case 5:
                    temp = autoUpload ? "ON" : "OFF";
                    break;
                default:
                    break;
            }

            if (temp1 < 6) {
                int pix = stringWidth(temp);
                g.drawString(temp, (canvasWidth - pix) >> 1,
                             upPanelFigure.getHeight() + 8 +
                             (fontType.getHeight() + 4) * i, Graphics.TOP |
                             Graphics.LEFT);
            }
        }

        drawScrollArrows(g, 6);
    }

    /**
     * Fixed key help lines, scrolled through displayRows by helpLoop.
     */
    private void drawHelp(Graphics g) {
        String temp = "";

        g.drawImage(upPanelFigure, 0, 0, Graphics.TOP | Graphics.LEFT);
        g.setColor(0xFFFF00);

        for (int i = 0; i < columnCount; i++) {
            byte temp1 = displayRows[i];

            switch (temp1) {
                case 0:
                    temp = "Help :";
                    break;
                case 1:
                    temp = "5 = Fire";
                    break;
                case 2:
                    temp = "2 = Move Up";
                    break;
                case 3:
                    temp = "8 = Move Down";
                    break;
                case 4:
                    temp = "4 = Move Left";
                    break;
                case 5:
                    temp = "6 = Move Right";
                    break;
                default:
                    break;
            }

            if (temp1 <= 6) {
                int pix = stringWidth(temp);
                g.drawString(temp, (canvasWidth - pix) >> 1,
                             upPanelFigure.getHeight() + 8 +
                             (fontType.getHeight() + 4) * i, Graphics.TOP |
                             Graphics.LEFT);
            }
        }

        drawScrollArrows(g, 6);
    }

    /**
     * Game over title centred in the area under the top panel, with a blinking prompt one line
     * below it.
     */
    private void drawGameOver(Graphics g) {
        g.drawImage(upPanelFigure, 0, 0, Graphics.TOP | Graphics.LEFT);

        g.setColor(0xFFFF00);
        String s = "Game Over";
        int pix = stringWidth(s);
        g.drawString(s, (canvasWidth - pix) >> 1,
                     upPanelFigure.getHeight() + ((canvasHeight - upPanelFigure.getHeight() - (fontType.getHeight() << 1) - 4) >> 1),
                     Graphics.TOP | Graphics.LEFT);
        // blinking prompt
        if (flashBlink >= 12) {
            return;
        }
        // The prompt is drawn only while flashBlink is below 12, so it blinks about once a second.
        g.setColor(0xFF0000);
        String s1 = "Press Any Key";
        int pix1 = stringWidth(s1);
        g.drawString(s1, (canvasWidth - pix1) >> 1,
                     upPanelFigure.getHeight() + ((canvasHeight - upPanelFigure.getHeight() - (fontType.getHeight() << 1) - 4) >> 1)
                     + fontType.getHeight() + 4,
                     Graphics.TOP | Graphics.LEFT);
    }

    /**
     * About text of nine rows, scrolled through displayRows by aboutLoop.
     */
    private void drawAbout(Graphics g) {
        String temp = "";

        g.drawImage(upPanelFigure, 0, 0, Graphics.TOP | Graphics.LEFT);
        g.setColor(0xFFFF00);

        int rows = 9;
        for (int i = 0; i < columnCount; i++) {
            byte temp1 = displayRows[i];

            switch (temp1) {
                case 0:
                    temp = "About :";
                    break;
                case 1:
                    temp = "Powered by";
                    break;
                case 2:
                    temp = "PlayWorks";
                    break;
                case 3:
                    temp = "Version : 1.0";
                    break;
                case 4:
                    temp = "Producer : Chris";
                    break;
                case 5:
                    temp = "Programming : Dana";
                    break;
                case 6:
                    temp = "Art Design : Eli";
                    break;
                case 7:
                    temp = "Music : Robin";
                    break;
                case 8:
                    temp = "www.playworks.example";
                    break;
                default:
                    break;
            }

            if (temp1 <= rows) {
                int pix = stringWidth(temp);
                g.drawString(temp, (canvasWidth - pix) >> 1,
                             upPanelFigure.getHeight() + 8 +
                             (fontType.getHeight() + 4) * i, Graphics.TOP |
                             Graphics.LEFT);
            }
        }

        drawScrollArrows(g, 9);
    }

    /**
     * Level-end summary: level number, an outcome line chosen from levelEnd, and the player's
     * score. Every value other than 1 and 2 reads as a failure.
     */
    private void drawLevelEnd(Graphics g) {
        GameState firstRole = units[0];

        g.drawImage(upPanelFigure, 0, 0, Graphics.TOP | Graphics.LEFT);

        g.setColor(0xFFFF00);
        String s = "Level " + (level + 1);
        int pix = stringWidth(s);
        g.drawString(s, (canvasWidth - pix) >> 1, upPanelFigure.getHeight() + 8,
                     Graphics.TOP | Graphics.LEFT);
        String s1 = null;
        if (levelEnd == 2) {
           s1 = "Well Done!";
        } else if (levelEnd == 1) {
           s1 = "You have winned!";
        } else {
           s1 = "Failed!";
        }
        int pix1 = stringWidth(s1);
        g.drawString(s1, (canvasWidth - pix1) >> 1,
                     upPanelFigure.getHeight() + 8 + fontType.getHeight() + 4,
                     Graphics.TOP | Graphics.LEFT);
        String s2 = "Score : " + firstRole.score;
        int pix2 = stringWidth(s2);
        g.drawString(s2, (canvasWidth - pix2) >> 1,
                     upPanelFigure.getHeight() + 8 + (fontType.getHeight() + 4) * 2,
                     Graphics.TOP | Graphics.LEFT);
    }

    // draws the up/down arrows when the list has rows outside the visible part
    private void drawScrollArrows(Graphics g, int ro) {
        // ro is the total row count. For example, with menu rows 1 to 5 visible, firstRow 1 and ro
        // 8, only later rows are hidden, so only the bottom half of the arrow image is drawn;
        // nothing is drawn when every row fits.
        byte first;
        if (screenState == SCREEN_MENU) {
            first = firstRow;
        } else {
            first = 0;
        }
        byte top = displayRows[0];
        byte bottom = displayRows[columnCount - 1];
        if (top == first && bottom == ro - 1)  return;

        boolean moreAbove = top > first;
        boolean moreBelow = bottom < ro - 1;

        int arrowX = (canvasWidth - dirFigure.getWidth()) >> 1;
        int arrowY = canvasHeight - 2 - dirFigure.getHeight();
        if (moreAbove && !moreBelow) {
            g.setClip(arrowX, arrowY, dirFigure.getWidth(), dirFigure.getHeight() >> 1);
        } else if (!moreAbove && moreBelow) {
            g.setClip(arrowX, arrowY + (dirFigure.getHeight() >> 1), dirFigure.getWidth(), dirFigure.getHeight() >> 1);
        }
        g.drawImage(dirFigure, arrowX, arrowY, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, canvasWidth, canvasHeight);
    }

    // shifts the visible rows so that the selected row stays on screen
    private void scrollRows(int step) {
        // step matches how far the selection moved. For example, with rows 1 to 5 shown, moving
        // down to row 6 shifts the window to rows 2 to 6.
        if (selectRow > displayRows[columnCount - 1])
            for (int i = 0; i < columnCount; i++)
                displayRows[i] += step;
        if (selectRow < displayRows[0])
            for (int i = 0; i < columnCount; i++)
                displayRows[i] -= step;
    }

    /**
     * Runs the highlighted pause row.
     */
    private void selectPause() {
        switch (selectRow) {
            case 0:
                restartLevel();
                break;
            case 1:
                toSet();
                break;
            case 2:
                toHelp();
                break;
            case 3:
                toMenu();
                break;
            default:
                break;
        }
    }

    /**
     * Stops any playing sound, then runs the highlighted menu row.
     */
    private void menuSelect() {
        stopSnd();
        switch (selectRow) {
            case 0: continueGame();         break;
            case 1: newGame();              break;
            case 2: toTop();                break;
            case 3: toInternetRanking();    break;
            case 4: toSet();                break;
            case 5: toHelp();               break;
            case 6: toAbout();              break;
            case 7: exit();                 break;
            default:                        break;
        }
    }

    /**
     * Toggles the setting under the highlighted value row and stores all three settings together.
     * Turning sound on plays a sample. vibrate() checks the new value, so the phone buzzes only
     * when vibration has just been switched on.
     */
    private void changeSettings() {
        switch (selectRow) {
            case 1:
                soundOn = !soundOn;
                if (soundOn) {
                    playSnd("/hit.mid", "audio/midi", 1);
                }
                saveSetting();
                break;
            case 3:
                vibrationOn = !vibrationOn;
                vibrate();
                saveSetting();
                break;
            case 5:
                autoUpload = !autoUpload;
                saveSetting();
                break;
            default:
                break;
        }
    }

    /**
     * Reads /data/m<level>.dat: a column count byte, a row count byte, then one tile index per
     * cell in row-major order. It returns after the last cell. A missing file or short data is
     * only logged, leaving the map partly filled.
     */
    private void loadMap() {
        String url = "/data/m" + level + ".dat";
        InputStream is = this.getClass().getResourceAsStream(url);
        DataInputStream dis = new DataInputStream(is);

        byte value = 0;
        int a = 0, b = 0;
        int c = 0;
        try {
            while (true) {
                value = dis.readByte();
                if (c == 0) {
                    mapCols = value;
                    c++;
                } else if (c == 1) {
                    mapRows = value;
                    map = new byte[mapRows][mapCols];
                    mapPixelWidth = mapCols * TILE_SIZE;
                    mapPixelHeight = mapRows * TILE_SIZE;
                    c++;
                } else {
                    // a walks the columns and b the rows. At the end of a row a is set to -1, so
                    // the increment below brings it back to 0.
                    map[b][a] = value;
                    if (a == mapCols - 1) {
                        if (b == mapRows - 1) {
                            dis.close();
                            return;
                        }
                        a = -1;
                        b++;
                    }
                    a++;
                }
            }
        } catch (Exception ex) {
            System.out.println("init map: " + ex);
        }
    }

    /**
     * Reads /data/r<level>.dat: a unit count, then nine bytes per unit: tile column, tile row,
     * team, type, skin, direction, life, and the score split into units and hundreds. units[0] is
     * used everywhere as the player.
     */
    private void loadUnits() {
        String url = "/data/r" + level + ".dat";
        InputStream is = this.getClass().getResourceAsStream(url);
        DataInputStream dis = new DataInputStream(is);

        byte value = 0;
        int index = 0, field = 0;
        int c = 0;
        int fieldCount = 9;
        try {
            while (true) {
                value = dis.readByte();
                if (c == 0) {
                    unitCount = value;
                    units = new GameState[unitCount];
                    for (int i = 0; i < unitCount; i++)
                        units[i] = new GameState();
                    c++;
                } else {
                    switch (field) {
                        case 0: units[index].locX = value * TILE_SIZE; break;
                        case 1: units[index].locY = value * TILE_SIZE; break;
                        case 2: units[index].team = value; break;
                        case 3: units[index].type = value; break;
                        case 4: units[index].skin = value; break;
                        case 5: units[index].direction = value; break;
                        case 6: units[index].life = value; break;
                        case 7: units[index].score = value; break;
                        // For example, bytes 5 and 3 give a score of 5 + 3 * 100 = 305.
                        case 8: units[index].score = units[index].score + value * 100; break;
                        default: break;
                    }
                    field++;
                    if (field == fieldCount) {
                        field = 0; index++;
                        if (index == unitCount) {
                            dis.close();
                            return;
                        }
                    }
                }
            }
        } catch (Exception ex1) {
            System.out.println("init round: " + ex1);
        }
    }

    /**
     * Reads /data/i<level>.dat: a count, then four bytes per pickup. The tile position is
     * converted to the tile's centre pixel, so tile 2 gives 2 * 16 + 8 = 40, and the last two
     * bytes are stored as dx and dy.
     */
    private void loadPickups() {
        String url = "/data/i" + level + ".dat";
        InputStream is = this.getClass().getResourceAsStream(url);
        DataInputStream dis = new DataInputStream(is);

        byte value = 0;
        int index = 0, field = 0;
        int c = 0;
        int fieldCount = 4;

        try {
            while (true) {
                value = dis.readByte();
                if (c == 0) {
                    pickupCount = value;
                    pickups = new Vector2[pickupCount];
                    for (int i = 0; i < pickupCount; i++)
                        pickups[i] = new Vector2();
                    c++;
                } else {
                    switch (field) {
                        case 0: pickups[index].x = value * TILE_SIZE + (TILE_SIZE >> 1); break;
                        case 1: pickups[index].y = value * TILE_SIZE + (TILE_SIZE >> 1); break;
                        case 2: pickups[index].dx = value; break;
                        case 3: pickups[index].dy = value; break;
                        default: break;
                    }
                    field++;
                    if (field == fieldCount) {
                        field = 0; index++;
                        if (index == pickupCount) {
                            dis.close();
                            return;
                        }
                    }
                }
            }
        } catch (Exception ex1) {
            System.out.println("init round: " + ex1);
        }
    }

    /**
     * Overwrites the saved progress with level 0 and score 0. This also hides the Continue row,
     * since toMenu offers it only for a saved level above 0.
     */
    private void clearProgress() {
        String s = "0,0";
        try {
            record = RecordStore.openRecordStore("galaxywar", false);
            byte[] a = s.getBytes();
            record.setRecord(1, a, 0, a.length);
            record.closeRecordStore();
        } catch (Exception ex) {
            System.out.println("initRms");
        }
    }

    /**
     * Counts the visible tiles, rounding up; a 180-pixel view height gives 11 full rows plus one
     * for the remainder, 12. The half counts get two extra tiles, so partly visible edge tiles are
     * drawn while the camera follows.
     */
    private void setMapInfo() {
        viewCols = viewWidth / TILE_SIZE;
        viewRows = viewHeight / TILE_SIZE;
        if (viewWidth % TILE_SIZE != 0) {
            viewCols++;
        }
        if (viewHeight % TILE_SIZE != 0) {
            viewRows++;
        }
        halfCols = (viewCols >> 1) + 2;
        halfRows = (viewRows >> 1) + 2;
        centerX = viewWidth >> 1;
        centerY = viewHeight >> 1;
    }

    /**
     * Picks the camera mode for each axis from the player's position and sets the tile range and
     * culling bounds. With a 640-pixel map and a 176-pixel view (centerX 88): x 50 is at the left
     * edge, columns 0 to 10; x 600 is within 88 pixels of the right edge, columns 29 to 39 with
     * offsetX 464; x 300 follows the player, columns 11 to 24 with offsetX 88.
     */
    private void moveCamera() {
        GameState firstRole = units[0];
        int locX = firstRole.locX;
        int locY = firstRole.locY;

        if (locX <= centerX) {
            headCol = 0;
            tailCol = viewCols;
            offsetX = 0;
        } else if (mapPixelWidth - locX <= centerX) {
            headCol = mapCols - viewCols;
            tailCol = mapCols;
            offsetX = mapPixelWidth - canvasWidth;
        } else {
            // On an exact tile boundary one fewer column is needed on the right.
            if (locX % TILE_SIZE == 0) {
                headCol = locX / TILE_SIZE - halfCols;
                tailCol = locX / TILE_SIZE - 1 + halfCols;
            } else {
                headCol = locX / TILE_SIZE - halfCols;
                tailCol = locX / TILE_SIZE + halfCols;
            }
            offsetX = centerX;
        }
        if (locY <= centerY) {
            headRow = 0;
            tailRow = viewRows;
            offsetY = 0;
        } else if (mapPixelHeight - locY <= centerY) {
            headRow = mapRows - viewRows;
            tailRow = mapRows;
            offsetY = mapPixelHeight - viewHeight;
        } else {
            if (locY % TILE_SIZE == 0) {
                headRow = locY / TILE_SIZE - halfRows;
                tailRow = locY / TILE_SIZE - 1 + halfRows;
            } else {
                headRow = locY / TILE_SIZE - halfRows;
                tailRow = locY / TILE_SIZE + halfRows;
            }
            offsetY = centerY;
        }

        // Clamping keeps the range inside the map when the player is near an edge.
        if (headCol < 0) {
            headCol = 0;
        }
        if (tailCol > mapCols)  tailCol = mapCols;
        if (headRow < 0)  headRow = 0;
        if (tailRow > mapRows)  tailRow = mapRows;

        // Only a following camera needs bounds derived from the tile range; at either edge the
        // whole view is drawn.
        if (offsetX != 0 && offsetX == centerX) {
            xMin = headCol * TILE_SIZE - locX + offsetX;
            xMax = tailCol * TILE_SIZE - locX + offsetX;
        } else {
            xMin = 0;
            xMax = viewWidth;
        }

        if (offsetY != 0 && offsetY == centerY) {
            yMin = headRow * TILE_SIZE - locY + offsetY;
            yMax = tailRow * TILE_SIZE - locY + offsetY;
        } else {
            yMin = 0;
            yMax = viewHeight;
        }
    }

    /**
     * For example, skin 2 facing right (3) gives frame 11. A boss has only one frame per
     * direction.
     */
    private int spriteIndex(GameState r) {
        int n;
        if (r.type != 4) {
            n = (r.skin << 2) + r.direction;
        } else {
            n = r.direction;
        }
        return n;
    }

    /**
     * Directions are 0 up, 1 down, 2 left and 3 right. A direction key starts movement at 2 pixels
     * per frame until any direction key is released. FIRE launches a bullet only when the player
     * has none in flight, aimed in the current facing.
     */
    private void playerControl() {
        GameState role = units[0];
        if (role.dead)  return;

        switch (keyStatus) {
            case UP:
                role.direction = 0;
                playerSpeed = 2;
                role.moving = true;
                break;
            case LEFT:
                role.direction = 2;
                playerSpeed = 2;
                role.moving = true;
                break;
            case RIGHT:
                role.direction = 3;
                playerSpeed = 2;
                role.moving = true;
                break;
            case DOWN:
                role.direction = 1;
                playerSpeed = 2;
                role.moving = true;
                break;
            case FIRE:
                if (!role.shotFree)
                    break;
                role.shotFree = false;
                role.shotDirection = role.direction;
                placeBullet(role);
                break;
            default:
                break;
        }
        switch (releasedKey) {
            case UP:
            case LEFT:
            case RIGHT:
            case DOWN:
                role.moving = false;
                break;
            default:
                break;
        }
    }

    /**
     * Moves the player one step in its direction if the target position is walkable, otherwise
     * stops it. There is no movement while the player explodes.
     */
    private void movePlayer() {
        GameState role = units[0];
        if (role.dead)  return;

        if (!role.moving || role.exploding)  return;

        switch (role.direction) {
            case 0:
                if (isWalkable(role.locX, role.locY - playerSpeed, role)) {
                    role.locY -= playerSpeed;
                } else {
                    role.moving = false;
                }
                break;
            case 1:
                if (isWalkable(role.locX, role.locY + playerSpeed, role)) {
                    role.locY += playerSpeed;
                } else {
                   role.moving = false;
                }
                break;
            case 2:
                if (isWalkable(role.locX - playerSpeed, role.locY, role)) {
                    role.locX -= playerSpeed;
                } else {
                    role.moving = false;
                }
                break;
            case 3:
                if (isWalkable(role.locX + playerSpeed, role.locY, role)) {
                    role.locX += playerSpeed;
                } else {
                    role.moving = false;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Advances every bullet 3 pixels per frame until it reaches the end point placeBullet set 48
     * pixels ahead, so a full shot lasts 16 frames. Each step checks for bullets meeting and for
     * hits.
     */
    private void moveShot() {
        for (int i = 0; i < unitCount; i++) {
            GameState p = units[i];
            if (!p.shotFree) {
                switch (p.shotDirection) {
                    case 0:
                        p.shotY -= 3;
                        if (p.shotY <= p.shotEndY) {
                            p.shotFree = true;
                        }
                        break;
                    case 1:
                        p.shotY += 3;
                        if (p.shotY >= p.shotEndY) {
                            p.shotFree = true;
                        }
                        break;
                    case 2:
                        p.shotX -= 3;
                        if (p.shotX <= p.shotEndX)
                            p.shotFree = true;
                        break;
                    case 3:
                        p.shotX += 3;
                        if (p.shotX >= p.shotEndX)
                            p.shotFree = true;
                        break;
                    default:
                        break;
                }
                dueling(p);
                triggerDamage(p);
            }
        }
    }

    /**
     * Tests the four points inset 2 pixels from the corners of a 16-pixel box at (a, b); for (32,
     * 16) these fall in the tiles containing (34, 18), (46, 18), (34, 30) and (46, 30). Tiles 0, 2
     * and 27 to 32 are open to type 0 units, and to type 1 units that would not overlap another
     * enemy.
     */
    private boolean isWalkable(int a, int b, GameState tt) {
        int c = (a + 2) / TILE_SIZE;
        int d = (b + 2) / TILE_SIZE;
        int aa = (a + TILE_SIZE - 2) / TILE_SIZE;
        int bb = (b + 2) / TILE_SIZE;
        int cc = (a + 2) / TILE_SIZE;
        int dd = (b + TILE_SIZE - 2) / TILE_SIZE;
        int aaa = (a + TILE_SIZE - 2) / TILE_SIZE;
        int bbb = (b + TILE_SIZE - 2) / TILE_SIZE;

        if (a + 2 < 0 || c >= mapCols || b + 2 < 0 || d >= mapRows ||
            aa < 0 || aa >= mapCols || bb < 0 || bb >= mapRows ||
            cc < 0 || cc >= mapCols || dd < 0 || dd >= mapRows ||
            aaa < 0 || aaa >= mapCols || bbb < 0 || bbb >= mapRows) {
            return false;
        }

        int type1 = map[d][c];
        int type2 = map[bb][aa];
        int type3 = map[dd][cc];
        int type4 = map[bbb][aaa];

        if ((type1 == 0 || type1 == 2 || type1 == 27 || type1 == 28 || type1 == 29 || type1 == 30 || type1 == 31 || type1 == 32) &&
            (type2 == 0 || type2 == 2 || type2 == 27 || type2 == 28 || type2 == 29 || type2 == 30 || type2 == 31 || type2 == 32) &&
            (type3 == 0 || type3 == 2 || type3 == 27 || type3 == 28 || type3 == 29 || type3 == 30 || type3 == 31 || type3 == 32) &&
            (type4 == 0 || type4 == 2 || type4 == 27 || type4 == 28 || type4 == 29 || type4 == 30 || type4 == 31 || type4 == 32)) {
            if (tt.type == 0)  return true;
            if (tt.type == 1 && !collidesWithUnit(a, b, tt))  return true;
        }
        // Other team 1 units may move only where all four points lie on tile 0, and they too are
        // blocked by other enemies.
        if (tt.team == 1 && type1 == 0 && type2 == 0 && type3 == 0 &&
            type4 == 0 && !collidesWithUnit(a, b, tt)) {
            return true;
        }
        return false;
    }

    // bullets of opposite sides flying at each other cancel out
    private void dueling(GameState p) {
        // Two bullets cancel when they fly at each other along the same axis, have not yet passed
        // each other, and lie within the other bullet's size plus 2 pixels across the axis.
        if (p.shotFree) return;
        int a = p.shotX;
        int b = p.shotY;

        for (int n = 0; n < unitCount; n++) {
            GameState ene = units[n];
            if (ene.team != p.team && !ene.shotFree && !ene.dead &&
                ene.life > 0 && !ene.exploding) {

                int c = ene.shotX;
                int d = ene.shotY;
                int aa = bulletFigure[ene.shotDirection].getWidth() + 2;
                int bb = bulletFigure[ene.shotDirection].getHeight() + 2;

                switch (p.shotDirection) {
                    case 0:
                        if (ene.shotDirection == 1 && b <= d && Math.abs(a - c) <= aa) {
                            p.shotFree = true;
                            ene.shotFree = true;
                            playSnd("/hit.mid", "audio/midi", 1);
                        }
                        break;
                    case 1:
                        if (ene.shotDirection == 0 && b >= d && Math.abs(a - c) <= aa) {
                            p.shotFree = true;
                            ene.shotFree = true;
                            playSnd("/hit.mid", "audio/midi", 1);
                        }
                        break;
                    case 2:
                        if (ene.shotDirection == 3 && a <= c && Math.abs(b - d) <= bb) {
                            p.shotFree = true;
                            ene.shotFree = true;
                            playSnd("/hit.mid", "audio/midi", 1);
                        }
                        break;
                    case 3:
                        if (ene.shotDirection == 2 && a >= c && Math.abs(b - d) <= bb) {
                            p.shotFree = true;
                            ene.shotFree = true;
                            playSnd("/hit.mid", "audio/midi", 1);
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Tests the bullet's leading edge against every living, non-exploding unit of another team. A
     * hit frees the bullet, costs the target one life and starts its explosion. A team 0 shooter
     * also takes score / life of the target's score; for example, 300 with 3 lives gives 100 per
     * hit, and the last hit takes whatever is left.
     */
    private void triggerDamage(GameState p) {
        int a = p.shotX;
        int b = p.shotY;
        int width = bulletFigure[p.shotDirection].getWidth();
        int height = bulletFigure[p.shotDirection].getHeight();
        for (int n = 0; n < unitCount; n ++) {
            GameState ene = units[n];
            if (ene.team == p.team ||
                ene.life <= 0 || ene.exploding || ene.dead)
                continue;

            if (ene.type == 4) {
                spriteSize = 32;
            } else {
                spriteSize = 16;
            }

            int c = ene.locX;
            int d = ene.locY;
            switch (p.shotDirection) {
                case 0:
                    if (a + width >= c && a <= c + spriteSize &&
                        b >= d && b <= d + spriteSize) {
                        if (p.team == 0) {
                            int cc = ene.score / ene.life;
                            p.score += cc; ene.score -= cc;
                        }
                        p.shotFree = true;
                        ene.life--;
                        ene.exploding = true;
                        // Damage to a team 0 unit vibrates the phone and plays the hurt sound;
                        // damage to any other unit plays the hit sound.
                        if (ene.team == 0) {
                            vibrate();
                            playSnd("/hurt.mid", "audio/midi", 1);
                        } else {
                            playSnd("/hit.mid", "audio/midi", 1);
                        }
                    }
                    break;
                case 1:
                    if (a + width >= c && a <= c + spriteSize &&
                        b + height >= d && b + height <= d + spriteSize) {
                        if (p.team == 0) {
                            int cc = ene.score / ene.life;
                            p.score += cc; ene.score -= cc;
                        }
                        p.shotFree = true;
                        ene.life--;
                        ene.exploding = true;
                        if (ene.team == 0) {
                            vibrate();
                            playSnd("/hurt.mid", "audio/midi", 1);
                        } else {
                            playSnd("/hit.mid", "audio/midi", 1);
                        }
                    }
                    break;
                case 2:
                    if (a >= c && a <= c + spriteSize &&
                        b + height >= d && b <= d + spriteSize) {
                        if (p.team == 0) {
                            int cc = ene.score / ene.life;
                            p.score += cc; ene.score -= cc;
                        }
                        p.shotFree = true;
                        ene.life--;
                        ene.exploding = true;
                        if (ene.team == 0) {
                            vibrate();
                            playSnd("/hurt.mid", "audio/midi", 1);
                        } else {
                            playSnd("/hit.mid", "audio/midi", 1);
                        }
                    }
                    break;
                case 3:
                    if (a + width >= c && a + width <= c + spriteSize &&
                        b + height >= d && b <= d + spriteSize) {
                        if (p.team == 0) {
                            int cc = ene.score / ene.life;
                            p.score += cc; ene.score -= cc;
                        }
                        p.shotFree = true;
                        ene.life--;
                        ene.exploding = true;
                        if (ene.team == 0) {
                            vibrate();
                            playSnd("/hurt.mid", "audio/midi", 1);
                        } else {
                            playSnd("/hit.mid", "audio/midi", 1);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    // enemy behaviour: shoot at the player when in line, otherwise wander
    private void moveEnemies() {
        // For each enemy whose bullet is free: if it can hit the player ahead, or after turning
        // round behind, it stops, waits 10 frames and fires. Otherwise it turns back; a type 1
        // unit close to the player waits 50 frames and then turns, and every other case wanders.
        // Enemies with a bullet in flight are skipped and stand still.
        int speed = 0;
        for (int i = 1; i < unitCount; i++) {
            GameState p = units[i];
            if (p.dead || !p.shotFree)
                continue;
            // Placing the bullet first lets canShootPlayer test from the point where a shot would
            // start.
            placeBullet(p);
            if (canShootPlayer(p)) {
                p.moving = false;
                if (!p.waited) {
                    countWait(p, 10, false);
                } else {
                    p.waited = false;
                    p.shotFree = false;
                    p.shotDirection = p.direction;
                }
            } else {
                spin(p);
                if (canShootPlayer(p)) {
                    p.moving = false;
                    if (!p.waited) {
                        countWait(p, 10, false);
                    } else {
                        p.waited = false;
                        p.shotFree = false;
                        p.shotDirection = p.direction;
                    }
                } else {
                    spin(p);
                    if (playerNear(p) && !p.waited && p.type == 1) {
                        countWait(p, 50, true);
                    } else {
                        // Speed in pixels per frame by type: 2 for type 1, 4 for types 2 and 4, 6
                        // for type 3.
                        if (p.type == 1)
                            speed = 2;
                        if (p.type == 2)
                            speed = 4;
                        if (p.type == 3)
                            speed = 6;
                        if (p.type == 4)
                            speed = 4;
                        // A stopped unit picks a new random direction and starts moving on a later
                        // frame.
                        if (!p.moving) {
                            pickDirection(p, (byte) speed);
                            p.waited = false;
                        } else {
                            switch (p.direction) {
                                case 0:
                                    if (isWalkable(p.locX, p.locY - speed, p)) {
                                        p.locY -= speed;
                                    } else {
                                        p.moving = false;
                                    }
                                    break;
                                case 1:
                                    if (isWalkable(p.locX, p.locY + speed, p)) {
                                        p.locY += speed;
                                    } else {
                                        p.moving = false;
                                    }
                                    break;
                                case 2:
                                    if (isWalkable(p.locX - speed, p.locY, p)) {
                                        p.locX -= speed;
                                    } else {
                                        p.moving = false;
                                    }
                                    break;
                                case 3:
                                    if (isWalkable(p.locX + speed, p.locY, p)) {
                                        p.locX += speed;
                                    } else {
                                        p.moving = false;
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                }
            }
        }
    }

    // picks a random walkable direction for the unit
    private void pickDirection(GameState unit, byte speed) {
        // Collects the digits of every walkable direction, for example '013', and picks one at
        // random. No direction is collected while playerNear holds for the unit's current facing;
        // with none collected, the unit stays still.
        String directions = "";
        if (isWalkable(unit.locX, unit.locY - speed, unit) &&
            !playerNear(unit)) {
            directions += 0;
        }
        if (isWalkable(unit.locX, unit.locY + speed, unit) &&
            !playerNear(unit)) {
            directions += 1;
        }
        if (isWalkable(unit.locX - speed, unit.locY, unit) &&
            !playerNear(unit)) {
            directions += 2;
        }
        if (isWalkable(unit.locX + speed, unit.locY, unit) &&
            !playerNear(unit)) {
            directions += 3;
        }
        int count = directions.length();
        if (count == 0) {
            unit.moving = false;
            return;
        }
        int choice = Math.abs(rnd.nextInt()) % count;
        unit.direction = Byte.parseByte(directions.substring(choice, choice + 1));
        unit.moving = true;
    }

    /**
     * True when the player lies within the 48-pixel bullet range ahead and overlaps the bullet's
     * path. For example, facing up, the player's bottom edge must lie between the bullet's y minus
     * 48 and the bullet's y.
     */
    private boolean canShootPlayer(GameState unit) {
        GameState role = units[0];
        if (role.dead) return false;

        int x1 = unit.shotX;
        int y1 = unit.shotY;
        int x2 = role.locX;
        int y2 = role.locY;
        int width = bulletFigure[unit.direction].getWidth();
        int height = bulletFigure[unit.direction].getHeight();
        boolean canFight = false;

        switch (unit.direction) {
            case 0:
                if (x1 + width >= x2 && x1 <= x2 + 16 &&
                    y1 - 48 <= y2 + 16 &&
                    y1 >= y2 + 16) {
                    canFight = true;
                }
                break;
            case 1:
                if (x1 + width >= x2 && x1 <= x2 + 16 &&
                    y1 + height + 48 >= y2 &&
                    y1 + height <= y2) {
                    canFight = true;
                }
                break;
            case 2:
                if (x1 - 48 <= x2 + 16 &&
                    x1 >= x2 + 16 &&
                    y1 + height >= y2 && y1 <= y2 + 16) {
                    canFight = true;
                }
                break;
            case 3:
                if (x1 + width + 48 >= x2 &&
                    x1 + 16 <= x2 &&
                    y1 + height >= y2 && y1 <= y2 + 16) {
                    canFight = true;
                }
                break;
            default:
                break;
        }
        return canFight;
    }

    /**
     * Compares centres: true when the player's centre lies in a zone 32 pixels deep ahead of the
     * unit and up to 32 pixels to either side.
     */
    private boolean playerNear(GameState p) {
        GameState role = units[0];
        if (role.dead) return false;

        int a = role.locX + 8;
        int b = role.locY + 8;
        int c = p.locX + 8;
        int d = p.locY + 8;

        switch (p.direction) {
            case 0:
                if (a >= c - 32 && a <= c + 32 &&
                    b >= d - 32 && b <= d) {
                    return true;
                }
                break;
            case 1:
                if (a >= c - 32 && a <= c + 32 &&
                    b >= d && b <= d + 32) {
                    return true;
                }
                break;
            case 2:
                if (a >= c - 32 && a <= c &&
                    b >= d - 32 && b <= d + 32) {
                    return true;
                }
                break;
            case 3:
                if (a >= c && a <= c + 32 &&
                    b >= d - 32 && b <= d + 32) {
                    return true;
                }
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * Only team 1 units are checked, against every other living unit from index 1, so enemies
     * block each other but not the player. Overlap means a corner of the 16-pixel box at (x, y)
     * lies inside another unit's 16-pixel box.
     */
    private boolean collidesWithUnit(int x, int y, GameState tt) {
        if (tt.team != 1) {
            return false;
        }

        GameState ene;
        for (int i = 1; i < unitCount; i++) {
            ene = units[i];

            if (ene.equals(tt)) {
                continue;
            }
            if (ene.dead) {
                continue;
            }

            int xx = ene.locX;
            int yy = ene.locY;

            if ((x >= xx && x <= xx + 16 && y >= yy && y <= yy + 16) ||
                (x + 16 >= xx && x + 16 <= xx + 16 && y >= yy && y <= yy + 16) ||
                (x >= xx && x <= xx + 16 && y + 16 >= yy && y + 16 <= yy + 16) ||
                (x + 16 >= xx && x + 16 <= xx + 16 && y + 16 >= yy && y + 16 <= yy + 16)) {
                return true;
            }
        }

        return false;
    }

    // puts the unit's bullet in front of it and sets its end point
    private void placeBullet(GameState p) {
        // The bullet starts centred on the leading edge of the sprite, and its end point is 48
        // pixels ahead, clamped to the map. For example, a 16-pixel unit at y 20 facing up fires
        // from y 20 and stops at y 0 instead of -28.
        if (p.type == 4) {
            spriteSize = 32;
        } else {
            spriteSize = 16;
        }

        switch (p.direction) {
            case 0:
                p.shotX = p.locX + ((spriteSize - bulletFigure[p.direction].getWidth()) >> 1);
                p.shotY = p.locY;
                p.shotEndX = p.shotX;
                p.shotEndY = p.shotY - 48;
                if (p.shotEndY < 0)  p.shotEndY = 0;
                break;
            case 1:
                p.shotX = p.locX + ((spriteSize - bulletFigure[p.direction].getWidth()) >> 1);
                p.shotY = p.locY + spriteSize - bulletFigure[p.direction].getHeight();
                p.shotEndX = p.shotX;
                p.shotEndY = p.shotY + 48;
                if (p.shotEndY > mapPixelHeight - bulletFigure[p.direction].getHeight())
                    p.shotEndY = mapPixelHeight - bulletFigure[p.direction].getHeight();
                break;
            case 2:
                p.shotX = p.locX;
                p.shotY = p.locY + ((spriteSize - bulletFigure[p.direction].getHeight()) >> 1);
                p.shotEndX = p.shotX - 48;
                p.shotEndY = p.shotY;
                if (p.shotEndX < 0)  p.shotEndX = 0;
                break;
            case 3:
                p.shotX = p.locX + spriteSize - bulletFigure[p.direction].getWidth();
                p.shotY = p.locY + ((spriteSize - bulletFigure[p.direction].getHeight()) >> 1);
                p.shotEndX = p.shotX + 48;
                p.shotEndY = p.shotY;
                if (p.shotEndX > mapPixelWidth - bulletFigure[p.direction].getWidth())
                    p.shotEndX = mapPixelWidth - bulletFigure[p.direction].getWidth();
                break;
            default:
                break;
        }
    }

    /**
     * Counts frames for each unit. On reaching limit it resets the count and sets waited, and when
     * turn is true it also reverses the unit.
     */
    private void countWait(GameState p, int limit, boolean turn) {
        p.waitTicks++;
        if (p.waitTicks >= limit) {
            p.waitTicks = 0;
            p.waited = true;
            if (turn) {
                spin(p);
            }
        }
    }

    // touching an enemy for a while hurts both sides
    private void judgeContact() {
        // Contact means both axis distances are at most the sprite size minus 4. Each enemy counts
        // contact frames up to 5; the next frame of contact resets the count and costs both sides
        // a life. The player explodes and, on team 0, takes score / life of the enemy's score. An
        // enemy left without life dies at once, without an explosion.
        GameState firstRole = units[0];
        if (firstRole.dead || firstRole.exploding)  return;

        for (int m = 1; m < unitCount; m++) {
            GameState ene = units[m];
            if (ene.dead || ene.exploding || ene.life <= 0)  continue;

            if (ene.type == 4) {
                spriteSize = 32;
            } else {
                spriteSize = 16;
            }

            int attack = spriteSize - 4;
            int disX = Math.abs(firstRole.locX - ene.locX);
            int disY = Math.abs(firstRole.locY - ene.locY);

            if (disX <= attack && disY <= attack) {
                if (ene.contactTicks < 5) {
                    ene.contactTicks++;
                    continue;
                }
                ene.contactTicks = 0;
                if (firstRole.team == 0) {
                    int cc = ene.score / ene.life;
                    firstRole.score += cc; ene.score -= cc;
                }
                firstRole.life--;
                firstRole.exploding = true;

                vibrate();
                playSnd("/hit.mid", "audio/midi", 1);

                ene.life--;
                if (ene.life <= 0) {
                    ene.dead = true;
                }
            }
        }
    }

    /**
     * Collects a pickup when its centre lies inside the player's 16-pixel box, or when the
     * player's bullet position lies inside the pickup image. Each pickup gives one life and is
     * then skipped.
     */
    private void collectPickups() {
        GameState firstRole = units[0];
        if (firstRole.dead)  return;

        int a = firstRole.locX;
        int b = firstRole.locY;
        int width = cheese.getWidth();
        int height = cheese.getHeight();
        for (int i = 0; i < pickupCount; i++) {
            Vector2 temp = pickups[i];
            if (temp.taken) continue;
            int c = temp.x - (width >> 1);
            int d = temp.y - (height >> 1);
            int aa = c + (width >> 1);
            int bb = d + (height >> 1);
            if ((aa >= a && aa <= a + 16 && bb >= b &&
                    bb <= b + 16) ||
                    (firstRole.shotX >= c && firstRole.shotX <= c + width &&
                    firstRole.shotY >= d && firstRole.shotY <= d + height)) {
                temp.taken = true;
                firstRole.life++;
                playSnd("/hit.mid", "audio/midi", 1);
            }
        }
    }

    /**
     * Stores progress as 'level,score' in record 1, which getProgress reads back for Continue,
     * Restart and the menu's Continue row.
     */
    private void saveProgress() {
        GameState firstRole = units[0];
        String progress = level + "," + firstRole.score;
        try {
            record = RecordStore.openRecordStore("galaxywar", false);
            byte[] a = progress.getBytes();
            record.setRecord(1, a, 0, a.length);
            record.closeRecordStore();
        } catch (Exception ex) {
            System.out.println("saveRecord: " + ex);
        }
    }

    /**
     * Reads record 2 into a 300-byte buffer. A first byte of 0, as in a fresh store, means no
     * list. trim drops the buffer's trailing zero bytes, since they sort below space.
     */
    private String getRanks() {
        String result = "";
        try {
            record = RecordStore.openRecordStore("galaxywar", false);
            byte[] a = new byte[300];
            record.getRecord(2, a, 0);
            record.closeRecordStore();
            if (a[0] != 0) {
                result = new String(a);
            }
        } catch (Exception ex) {
            System.out.println("readScore: " + ex);
        }
        return result.trim();
    }

    /**
     * Reads the progress record the same way into a 30-byte buffer, returning '' when nothing was
     * saved.
     */
    private String getProgress() {
        String result = "";
        try {
            record = RecordStore.openRecordStore("galaxywar", false);
            byte[] a = new byte[30];
            record.getRecord(1, a, 0);
            record.closeRecordStore();
            if (a[0] != 0) {
                result = new String(a);
            }
        } catch (Exception ex) {
            System.out.println("readScore: " + ex);
        }
        return result.trim();
    }

    /**
     * Reads three bytes for sound, vibration and auto upload, where 1 means on. A first byte of 2
     * or more, as in a fresh store, keeps the field defaults.
     */
    private void loadSetting() {
        byte[] a = new byte[3];
        try {
            record = RecordStore.openRecordStore("galaxywar", false);
            record.getRecord(4, a, 0);
            record.closeRecordStore();
            if (a[0] >= 2)  return;
            if (a[0] == 1)
                soundOn = true;
            else
                soundOn = false;
            if (a[1] == 1)
                vibrationOn = true;
            else
                vibrationOn = false;
            if (a[2] == 1)
                autoUpload = true;
            else
                autoUpload = false;
        } catch (Exception ex) {
            System.out.println("readSetting: " + ex);
        }
    }

    /**
     * Writes the whole topRanks string back to record 2.
     */
    private void saveRanks() {
        try {
            record = RecordStore.openRecordStore("galaxywar", false);
            byte[] a = topRanks.getBytes();
            record.setRecord(2, a, 0, a.length);
            record.closeRecordStore();
        } catch (Exception ex) {
            System.out.println("updateScore: " + ex);
        }
    }

    private void saveSetting() {
        byte[] a = new byte[3];
        if (soundOn)
            a[0] = 1;
        else
            a[0] = 0;
        if (vibrationOn)
            a[1] = 1;
        else
            a[1] = 0;
        if (autoUpload)
            a[2] = 1;
        else
            a[2] = 0;
        try {
            record = RecordStore.openRecordStore("galaxywar", false);
            record.setRecord(4, a, 0, a.length);
            record.closeRecordStore();
        } catch (Exception ex) {
            System.out.println("updateScore: " + ex);
        }
    }

    /**
     * Counts from 0 to 24 and wraps, giving the 25-frame blink cycle.
     */
    private void advanceBlink() {
        if (flashBlink < 24) {
            flashBlink += 1;
        } else {
            flashBlink = 0;
        }
    }

    // inserts the new entry into the local top ten, sorted by score
    private void insertRanking(String entry) {
        // b counts the entries whose score is at least the player's, which gives the insertion
        // index, so equal scores stay above the new one. For example, '300 : AB,200 : CD,' with a
        // score of 250 gives b = 1, and the entry goes between the two. When ten entries already
        // exist, the last one is dropped.
        int left = topRanks.length();
        int c = units[0].score;
        int cb = 0;
        byte b = 0;
        String temp = topRanks;
        while (true) {
            if (temp.indexOf(",") == -1) { b = 0; break;}
            String temp1 = temp.substring(0, temp.indexOf(","));
            int entryScore = Integer.parseInt(temp1.substring(0, temp1.indexOf(" ")));
            if (c > entryScore) break;
            b += 1;
            if (temp.indexOf(",") == temp.length() - 1) break;
            temp = temp.substring(temp.indexOf(",") + 1, temp.length());
        }
        // A score below all of a full list takes the tenth place.
        if (b == 10) b = 9;
        rankPointer = b;
        int entryCount = getCounts(topRanks);
        if (left == 0) {
            topRanks = entry + ",";
        } else if (b != 0) {
            // Finds the b-th comma and inserts the entry right after it.
            for (int i = 0; i < left; i++) {
                if (topRanks.substring(i, i + 1).equals(",")) { cb += 1; }
                if (cb == b) {
                    if (topRanks.indexOf(",") == topRanks.length() - 1) {
                        if (entryCount < 10) {
                            topRanks = topRanks + entry + ",";
                        } else {
                            int ce = topRanks.substring(0, topRanks.length() - 1).lastIndexOf(',') + 1;
                            topRanks = topRanks.substring(0, ce) + entry + ",";
                        }
                    } else {
                        if (entryCount < 10) {
                            topRanks = topRanks.substring(0, i + 1) +
                                entry + "," +
                                topRanks.substring(i + 1, topRanks.length());
                        } else {
                            int ci = topRanks.substring(0, topRanks.length() - 1).lastIndexOf(',') + 1;
                            topRanks = topRanks.substring(0, i + 1) +
                                entry + "," +
                                topRanks.substring(i + 1, ci);
                        }
                    }
                    break;
                }
            }
        } else if (entryCount < 10) {
            topRanks = entry + "," + topRanks;
        } else {
            int cj = topRanks.substring(0, topRanks.length() - 1).lastIndexOf(',') + 1;
            topRanks = entry + "," + topRanks.substring(0, cj);
        }
        rankScroll = (byte) (b - (columnCount >> 1));
        if (rankScroll < 0) rankScroll = 0;
    }

    // replaces the entry at rankPointer with the given text
    private void replaceRanking(String entry) {
        // Rebuilds the list with the entry at index rankPointer replaced: the text up to the
        // rankPointer-th comma, the new entry and a comma, then everything after the following
        // comma. For example, rankPointer 1 in '300 : AB,250 : X,200 : CD,' with '250 : XY' gives
        // '300 : AB,250 : XY,200 : CD,'.
        int left = topRanks.length();
        int cb = 0;
        String head = "";
        if (rankPointer == 0) {
            if (topRanks.indexOf(",") == topRanks.length() - 1) {
                topRanks = entry + ",";
            } else {
                topRanks = entry + "," + topRanks.substring(topRanks.indexOf(",") + 1);
            }
        } else {
            for (int i = 0; i < left; i++) {
                if (topRanks.substring(i, i + 1).equals(",")) {cb += 1; }
                if (cb == rankPointer && head.length() == 0) {
                    head = topRanks.substring(0, i + 1) + entry + ",";
                    if (i == topRanks.length() - 1) {
                        topRanks = head; return;}
                }
                if (cb == rankPointer + 1) {
                    String rest;
                    if (i != topRanks.length() - 1) rest = topRanks.substring(i + 1);
                    else rest = "";
                    topRanks = head + rest;
                    return;
                }
            }
        }
    }

    /**
     * Width of the text in pixels in the game font, used for centring.
     */
    private int stringWidth(String str) {
        char[] ch = str.toCharArray();
        return fontType.charsWidth(ch, 0, ch.length);
    }

    /**
     * Counts commas, which equals the entry count because every entry ends with one; an empty
     * string gives 0.
     */
    public int getCounts(String data) {
        int len = data.length();
        int count = 0;

        for (int i = 0; i < len; i++) {
            String temp = data.substring(i, i + 1);
            if (temp.equals(",")) {
                count += 1;
            }
        }
        return count;
    }

    /**
     * True when every unit after the player is dead, which includes a level with no enemies at
     * all.
     */
    private boolean isCompleted() {
        for (int i = 1; i < unitCount; i++) {
            if (!units[i].dead) {
                return false;
            }
        }
        return true;
    }

    /**
     * Adds the current screen's soft keys once. commandsAdded is reset only by clearCommands, so
     * every transition must call clearCommands, or the old commands stay. The upload confirmation
     * and game over screens get no commands here.
     */
    private void updateComm() {
        if (commandsAdded) return;
        switch (screenState) {
            case SCREEN_MENU:
                comm1 = new Command("Select", Command.OK, 1);
                addCommand(comm1);
                setCommandListener(this); commandsAdded = true;
                break;
            case SCREEN_GAME:
                comm1 = new Command("Pause", Command.OK, 1);
                addCommand(comm1);
                setCommandListener(this); commandsAdded = true;
                break;
            case SCREEN_SCORE_LIST:
            case SCREEN_HELP:
            case SCREEN_ABOUT:
            case SCREEN_RANKING:
            case SCREEN_RANK_VIEW:
                comm2 = new Command("Back", Command.CANCEL, 1);
                addCommand(comm2);
                setCommandListener(this); commandsAdded = true;
                break;
            case SCREEN_LEVEL_END:
                if (levelEnd == 0) {
                    comm1 = new Command("Restart", Command.OK, 1);
                } else if (levelEnd == 1) {
                    comm1 = new Command("New Game", Command.OK, 1);
                } else {
                    comm1 = new Command("Next Level", Command.OK, 1);
                }
                comm2 = new Command("Menu", Command.CANCEL, 1);
                addCommand(comm1);
                addCommand(comm2);
                setCommandListener(this); commandsAdded = true;
                break;
            case SCREEN_PAUSE:
                comm1 = new Command("Select", Command.OK, 1);
                comm2 = new Command("Back", Command.CANCEL, 1);
                addCommand(comm1);
                addCommand(comm2);
                setCommandListener(this); commandsAdded = true;
                break;
            case SCREEN_HALL_OF_FAME:
                comm1 = new Command("OK", Command.OK, 1);
                comm2 = new Command("Clear", Command.CANCEL, 1);
                addCommand(comm1);
                addCommand(comm2);
                setCommandListener(this); commandsAdded = true;
                break;
            case SCREEN_OPTIONS:
                comm1 = new Command("Change", Command.OK, 1);
                comm2 = new Command("Back", Command.CANCEL, 1);
                addCommand(comm1);
                addCommand(comm2);
                setCommandListener(this); commandsAdded = true;
                break;
            default:
                break;
        }
    }

    /**
     * Opens the menu. The visible rows are those that fit below the top panel, at most 8; for
     * example, (208 - 40 - 16) / (16 + 4) = 7 rows on a 208-pixel screen with a 40-pixel panel and
     * a 16-pixel font.
     */
    private void toMenu() {
        String temp = "";
        topRankStrings = "";
        upLoadFlag = false;
        screenState = SCREEN_MENU;
        isPaint = false;
        clearCommands();

        columnCount = (canvasHeight - upPanelFigure.getHeight() - 16) / (fontType.getHeight() + 4);
        if (columnCount > 8)
            columnCount = 8;
        temp = getProgress();
        // "Continue" is only offered when a level beyond the first was saved
        if (temp.length() != 0 && Byte.parseByte(temp.substring(0, temp.indexOf(","))) > 0) {
            firstRow = 0;
        } else {
            firstRow = 1;
        }
        // Reselects the row used before a submenu opened from the menu; otherwise the highlight
        // starts on the first selectable row.
        if (lastMenuRow < 8 && lastScreen == SCREEN_MENU) {
            selectRow = lastMenuRow;
        } else {
            selectRow = firstRow;
        }

        displayRows = new byte[columnCount];
        // The window ends at the selected row plus the row count, capped at 8. For example,
        // selectRow 5 with 7 rows gives c = 12, capped to 8, so rows 1 to 7 are shown.
        int c = selectRow + columnCount;
        if (c > 8) {
            c = 8;
        }
        int n = 0;
        n = c - columnCount;
        if (n < 0)  n = 0;
        for (int i = n; i < c; i++) {
            displayRows[i - n] = (byte) i;
        }
    }

    /**
     * Opens the pause list of at most four rows, restoring the last highlighted row when returning
     * from options or help opened from here.
     */
    private void toPause() {
        screenState = SCREEN_PAUSE;
        isPaint = false;
        clearCommands();

        if (lastMenuRow < 4 && lastScreen == SCREEN_PAUSE) {
            selectRow = lastMenuRow;
        } else {
            selectRow = 0;
        }
        columnCount = (canvasHeight - upPanelFigure.getHeight() - 16) / (fontType.getHeight() + 4);
        if (columnCount > 4)
            columnCount = 4;
        displayRows = new byte[columnCount];
        int c = selectRow + columnCount;
        if (c > 4)  c = 4;
        int n = c - columnCount;
        for (int i = n; i < c; i++)
            displayRows[i - n] = (byte) i;
    }

    /**
     * Opens the local list freshly read from storage, scrolled to the top, and remembers the menu
     * row for the way back.
     */
    private void toTop() {
        lastMenuRow = selectRow;
        lastScreen = screenState;
        screenState = SCREEN_SCORE_LIST;
        clearCommands();
        columnCount = (canvasHeight - upPanelFigure.getHeight() - 16) / (fontType.getHeight() + 4);
        topRanks = getRanks();
        rankPointer = 0;
        isPaint = false;
    }

    /**
     * Opens the online ranking and starts a RankFetcher on this canvas. The screen shows
     * 'Downloading...' until topRankStrings is filled.
     */
    private void toInternetRanking() {
        lastMenuRow = selectRow;
        lastScreen = screenState;
        screenState = SCREEN_RANKING;
        clearCommands();
        columnCount = (canvasHeight - upPanelFigure.getHeight() - 16) / (fontType.getHeight() + 4);
        topRankPointer = 0;
        new RankFetcher(this).start();
        isPaint = false;
    }

    /**
     * Opens the options with the first value row highlighted and up to six rows visible,
     * remembering where to return.
     */
    private void toSet() {
        lastScreen = screenState;
        lastMenuRow = selectRow;
        screenState = SCREEN_OPTIONS;
        isPaint = false;
        clearCommands();

        selectRow = 1;
        columnCount = (canvasHeight - upPanelFigure.getHeight() - 16) / (fontType.getHeight() + 4);
        if (columnCount > 6)
            columnCount = 6;
        displayRows = new byte[columnCount];
        for (byte i = 0; i < columnCount; i++)
            displayRows[i] = i;
    }

    /**
     * Opens help scrolled to the top, with up to six rows visible.
     */
    private void toHelp() {
        lastScreen = screenState;
        lastMenuRow = selectRow;
        screenState = SCREEN_HELP;
        isPaint = false;
        clearCommands();

        selectRow = 0;
        columnCount = (canvasHeight - upPanelFigure.getHeight() - 16) / (fontType.getHeight() + 4);
        if (columnCount > 6)
            columnCount = 6;
        displayRows = new byte[columnCount];
        for (byte i = 0; i < columnCount; i++)
            displayRows[i] = i;
    }

    /**
     * Opens about scrolled to the top, with up to nine rows visible.
     */
    private void toAbout() {
        lastScreen = screenState;
        lastMenuRow = selectRow;
        screenState = SCREEN_ABOUT;
        isPaint = false;
        clearCommands();

        selectRow = 0;
        columnCount = (canvasHeight - upPanelFigure.getHeight() - 16) / (fontType.getHeight() + 4);
        if (columnCount > 9)
            columnCount = 9;
        displayRows = new byte[columnCount];
        for (byte i = 0; i < columnCount; i++)
            displayRows[i] = i;
    }

    /**
     * Switches to the upload confirmation state, where commandAction handles okCommand and
     * backCommand, and creates an UploadSettingForm for this canvas.
     */
    private void toUploadConfirm() {
        screenState = SCREEN_UPLOAD_CONFIRM;
        isPaint = false;
        clearCommands();
        uploadForm = new UploadSettingForm(this);
    }

    /**
     * Returns to the menu or pause list remembered in lastScreen; from any other screen it does
     * nothing.
     */
    private void backAction() {
        switch (lastScreen) {
            case SCREEN_MENU:         toMenu(); break;
            case SCREEN_PAUSE:        toPause(); break;
            default:                  break;
        }
    }

    /**
     * Removes both soft keys and allows updateComm to add the next screen's set.
     */
    private void clearCommands() {
        if (comm1 != null) {
            removeCommand(comm1);
            comm1 = null;
        }
        if (comm2 != null) {
            removeCommand(comm2);
            comm2 = null;
        }
        commandsAdded = false;
    }

    /**
     * Resumes from the progress record; for example, '2,1450' gives level index 2, shown as level
     * 3, and a carried score of 1450, while an empty record starts at level 0. Setting phase 0 and
     * SCREEN_NEXT_LEVEL lets setupMap load the level over the next frames.
     */
    private void continueGame() {
        String temp = getProgress();
        if (temp.length() == 0) {
            level = 0;
            startScore = 0;
        } else {
            level = Byte.parseByte(temp.substring(0, temp.indexOf(",")));
            startScore = Integer.parseInt(temp.substring(temp.indexOf(",") + 1));
        }
        score = String.valueOf(startScore);
        lvl = String.valueOf(level + 1);
        phase = 0;
        levelEnd = -1;
        lastScreen = screenState;
        screenState = SCREEN_NEXT_LEVEL;
    }

    /**
     * Starts from level 0 with no score and clears the stored progress.
     */
    private void newGame() {
        level = 0;
        score = "0";
        lvl = "1";
        startScore = 0;
        clearProgress();
        phase = 0;
        levelEnd = -1;
        lastScreen = screenState;
        lastMenuRow = selectRow;
        screenState = SCREEN_NEXT_LEVEL;
    }

    /**
     * Advances a level, carries the current score, and saves both, so Continue and Restart resume
     * from here.
     */
    private void nextLvl() {
        level += 1;
        startScore = units[0].score;
        score = String.valueOf(startScore);
        lvl = String.valueOf(level + 1);
        saveProgress();
        phase = 0;
        levelEnd = -1;
        lastScreen = screenState;
        lastMenuRow = selectRow;
        screenState = SCREEN_NEXT_LEVEL;
    }

    /**
     * Reloads the level and score from the last saved progress, so points earned in the abandoned
     * attempt are lost.
     */
    private void restartLevel() {
        lastMenuRow = selectRow;
        lastScreen = screenState;
        String temp = getProgress();
        if (temp.length() == 0) {
            level = 0;
            startScore = 0;
        } else {
            level = Byte.parseByte(temp.substring(0, temp.indexOf(",")));
            startScore = Integer.parseInt(temp.substring(temp.indexOf(",") + 1));
        }
        score = String.valueOf(startScore);
        lvl = String.valueOf(level + 1);
        phase = 0;
        levelEnd = -1;
        lastScreen = screenState;
        screenState = SCREEN_NEXT_LEVEL;
    }

    /**
     * Leaves the game through GalaxyWar.quit.
     */
    private void exit() {
        GalaxyWar.quit();
    }

    // lowest score of the local top ten
    private int getLowestScore() {
        // Takes the score of the last entry; for example, '300 : AB,200 : CD,' gives 200. An
        // unparsable score gives 0.
        int lowest = 0;
        String tempString = topRanks.substring(0, topRanks.length() - 1);
        tempString = tempString.substring(tempString.lastIndexOf(',') + 1);
        String lowestText = tempString.substring(0, tempString.indexOf(' '));
        try {
            lowest = Integer.parseInt(lowestText);
        } catch (Exception ex) {
            System.out.println("min socre:==" + ex + "==");
        }
        return lowest;
    }

    /**
     * Vibrates for one second when vibration is enabled; errors are only logged.
     */
    private void vibrate() {
        if (!vibrationOn) {
            return;
        }
        try {
            display.vibrate(1000);
        } catch (Exception ex) {
            System.out.println(ex);
        }
    }

    /**
     * Only one sound plays at a time: the previous player is closed before a new one is created
     * from the resource. Nothing happens with sound off, and errors are only logged.
     */
    private void playSnd(String file, String type, int loops) {
        if (!soundOn) {
            return;
        }
        try {
            if (player != null) {
                player.close();
            }
            soundStream = this.getClass().getResourceAsStream(file);
            player = Manager.createPlayer(soundStream, type);
            player.setLoopCount(loops);
            player.start();
        } catch (Exception ex) {
            System.out.println(ex);
        }
    }

    /**
     * Closes the current player and drops the stream reference.
     */
    private void stopSnd() {
        try {
            if (player != null) {
                player.close();
            }
            if (soundStream != null) {
                soundStream = null;
            }
        } catch (Exception ex) {
            System.out.println("stop sound:" + ex);
        }
    }

    /**
     * Hands this canvas to a new ScoreUploader and calls its start.
     */
    private void uploadScore() {
        new ScoreUploader(this).start();
    }

    /**
     * Reverses the unit and moves its bullet start to the new front, so a following canShootPlayer
     * tests the new facing.
     */
    private void spin(GameState p) {
        switch (p.direction) {
            case 0: p.direction = 1; break;
            case 1: p.direction = 0; break;
            case 2: p.direction = 3; break;
            case 3: p.direction = 2; break;
            default: break;
        }
        placeBullet(p);
    }

    /**
     * Opens the upload ranking view at its first line; rankingLoop leaves it once uploadDone is
     * set.
     */
    private void showRanking() {
        screenState = SCREEN_RANK_VIEW;
        clearCommands();
        columnCount = (canvasHeight - upPanelFigure.getHeight() - 16) / (fontType.getHeight() + 4);
        topRankPointer = 0;
        isPaint = false;
    }

    /**
     * Shows the game over screen, which waits for any key in gameOverLoop.
     */
    private void toGameOver() {
        clearCommands();
        screenState = SCREEN_GAME_OVER;
        isPaint = false;
    }

    /**
     * Offers name entry for a non-zero score while the list has fewer than ten entries, or for a
     * score above the lowest entry of a full list. For example, with ten entries whose lowest is
     * 200, a score of 250 qualifies and 200 does not. Input is cleared so the key that closed game
     * over is not reused on the next screen.
     */
    private void checkHighScore() {
        GameState firstRole = units[0];
        key = 0;
        keyStatus = 0;
        int counts = getCounts(topRanks);
        if (firstRole.score != 0 && counts < 10 || (counts == 10 && firstRole.score > getLowestScore())) {
             columnCount = (canvasHeight - upPanelFigure.getHeight() - 16) / (fontType.getHeight() + 4);
             screenState = SCREEN_HALL_OF_FAME;
             clearCommands();
             isPaint = false;
             needInsert = true;
        } else {
             screenState = SCREEN_LEVEL_END;
             clearCommands();
             isPaint = false;
        }
    }
}
