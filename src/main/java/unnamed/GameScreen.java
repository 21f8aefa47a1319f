/*
 * Drives the whole game from static state. A screen number picks what render draws and how
 * handleKeyPress reacts, while a fixed-rate timer task calls updateFrame once per frame. The
 * thread that called start waits in pauseThread and runs the heavy level loading whenever
 * notifyRender wakes it, with flowStep choosing the step. Level content comes from two chunked
 * resource files, read through one DataInputStream into flat arrays for tiles, animation
 * sequences, frames, segments and parts, and into tables handed to Unit. Frames are drawn to an
 * offscreen image where only map cells marked dirty by sprites, panels and the health bar are
 * repainted.
 */
package unnamed;

import com.melrotia.catwoman.CwS40MIDlet;
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A GameScreen object serves as the frame TimerTask, but every other member is static. Each task
 * that startTimer schedules therefore shares the same state, and a new task can replace a
 * cancelled one at any time without losing anything.
 */
public class GameScreen extends TimerTask {
    /**
     * Together with the next three fields, this is the bounding rectangle of dirty map cells, in
     * cells, with the max values exclusive. Min 22 with max 0 means empty, so the first markDirty
     * call sets both ends.
     */
    public static byte dirtyMinY;

    public static byte dirtyMaxY;

    public static byte dirtyMinX;

    public static byte dirtyMaxX;

    /**
     * Shift added to screen coordinates during layout and menu drawing; initLayout sets both
     * offsets to 0.
     */
    public static short offsetX;

    public static short offsetY;

    public static short screenWidth;

    public static short screenHeight;

    /**
     * Pixel position of map cell (0, 0) inside the offscreen image. The constructor recomputes the
     * X value each time a GameScreen is created.
     */
    public static int mapOriginX;

    public static int mapOriginY;

    /**
     * Size of one map cell in pixels. Every conversion between cells and pixels in this class
     * multiplies or divides by it.
     */
    public static byte tileSize;

    public static byte halfTileSize;

    public static byte tileMidOffset;

    public static byte tileSizeMinusOne;

    /**
     * Map size in pixels, 22 cells times tileSize, set by initLayout.
     */
    public static short mapPixelWidth;

    public static short mapPixelHeight;

    /**
     * This and the next four capacities are the array sizes allocateLevelBuffers uses. One level
     * must not load more sequences, frames, groups, segments or parts than these, since the
     * cursors index the arrays directly.
     */
    public static short sequenceCapacity;

    public static short frameCapacity;

    public static byte groupCapacity;

    public static short segmentCapacity;

    public static short partCapacity;

    /**
     * Number of rooms that record 9 of a level script searches for its link target.
     */
    public static short levelCount;

    public static short eventsPerLevel;

    public static short unitSlotCount;

    public static short unitsPerLevel;

    public static short unitListSize;

    public static byte objectSlotCount;

    /**
     * Frame timer period in milliseconds.
     */
    public static int frameDelayMs;

    /**
     * Number of frames the health bar stays visible in red after it has settled on its new width.
     */
    public static int blinkInterval;

    /**
     * Milliseconds allowed between two presses of the same direction for them to count as a double
     * tap.
     */
    public static int comboWindowMs;

    public static boolean initialized;

    /**
     * When true, runtime errors in key handling and frame ticks are swallowed instead of sending
     * the player to the main menu.
     */
    public static boolean suppressErrors;

    public static int titleCenterX;

    public static int iconX;

    public static int menuCenterX;

    public static int messageCenterX;

    public static int borderInset;

    public static int footerRightX;

    public static int footerLeftX;

    public static int textX;

    public static int textLeftX;

    public static int textRightX;

    public static int healthBarX;

    public static int healthBarMaxWidth;

    public static int lineCenterX;

    public static int titleCenterY;

    public static int iconY;

    public static int titleY;

    public static int lineHeight;

    public static int headerSpacing;

    public static int loadingTextY;

    public static int menuLineHeight;

    public static int footerBottomInset;

    public static int footerY;

    public static int menuStartY;

    public static int healthBarY;

    public static int healthBarHeight;

    public static int topPanelY;

    public static int bottomPanelY;

    /**
     * Player Y that decides where panels go: below it (a larger posY) playerCentered becomes true
     * and panels use the top strip, otherwise the bottom one.
     */
    public static int panelSwitchY;

    public static int messageTextOffsetY;

    public static int panelHeight;

    public static int pauseBoxX;

    public static int pauseBoxWidth;

    public static int pauseBoxY;

    public static int pauseBoxHeight;

    public static int backgroundColor;

    public static int whiteColor;

    public static int yellowColor;

    public static int cyanColor;

    public static int headerColor;

    public static int blackColor;

    public static int textColor;

    public static int highlightColor;

    public static int disabledColor;

    public static int buttonTextColor;

    public static int redColor;

    public static int healthColor;

    public static int dimColor;

    public static int borderColor;

    public static int iconAnchor;

    public static int centerAnchor;

    public static int itemAnchor;

    public static int footerRightAnchor;

    public static int footerLeftAnchor;

    public static int textAnchor;

    public static int labelAnchor;

    public static int valueAnchor;

    public static int messageAnchor;

    public static int fontFace;

    public static int boldStyle;

    public static int plainStyle;

    public static int selectedStyle;

    public static int underlinedStyle;

    public static int fontSize;

    public static Font boldFont;

    public static Font plainFont;

    public static Font selectedFont;

    public static Font underlineFont;

    /**
     * The one sound effect; playSound plays it for every request.
     */
    public static Sound sfxSound;

    /**
     * Menu labels. moveSelection refuses to activate any label whose first character is '-'.
     */
    public static final String[] mainMenuItems;

    public static final String[] yesNoItems;

    public static final String[] optionItems;

    public static final String[] levelItems;

    /**
     * One flag per level entry, telling moveSelection whether it may land there. It is rebuilt
     * from the best score every time the level menu opens.
     */
    public static boolean[] levelUnlocked;

    public static final String[] gameOverItems;

    public static final String[] resetConfirmItems;

    /**
     * Instruction pages. The first character of each line is a marker: '!' is a centred heading,
     * '*' is a label|value pair, ' ' is a blank line, and anything else prints the whole line.
     */
    public static final String[][] instructionLines;

    /**
     * About pages. A first character of '!' gives a white heading, '_' white underlined text and '
     * ' body text; any other first character prints the whole line. Entry [0][1] gets the version
     * appended once, by changeScreen.
     */
    public static final String[][] aboutLines;

    public static byte page1LineCount;

    public static byte page2LineCount;

    public static byte page3LineCount;

    public static byte page4LineCount;

    public static byte page5LineCount;

    /**
     * Lines drawn per instruction page, indexed by instructionPage. Paging stops at
     * instructionPageCount - 1, so the fifth entry is never used.
     */
    public static byte[] instructionLineCounts;

    public static byte instructionPageCount;

    /**
     * Time at which updateFrame leaves splash state 0 for the main menu.
     */
    public static long splashEndMs;

    /**
     * Period that startTimer schedules with; when it is 0, startTimer cancels but schedules
     * nothing.
     */
    public static long timerPeriodMs;

    public static CwS40MIDlet midlet;

    public static SplashCanvas display;

    /**
     * The thread that called start. Its monitor is also the lock for pauseThread and notifyRender.
     */
    public static Thread gameThread;

    public static Timer timer;

    /**
     * The currently scheduled task, or null while the timer is stopped. Several methods restart
     * the timer only when this is non-null.
     */
    public static GameScreen frameTask;

    /**
     * Current screen number. render, handleKeyPress and updateFrame switch on it, and only
     * changeScreen and exitGame assign it.
     */
    public static int screenState;

    public static Image titleImage;

    public static int mainMenuSelection;

    public static byte instructionPage;

    public static byte aboutPage;

    /**
     * Guards the one-time append of the MIDlet version to the first about page.
     */
    public static boolean aboutVersionAppended;

    public static int optionSelection;

    public static int levelSelection;

    public static int confirmSelection;

    /**
     * Action code of the last gameplay key: 1, 2, 4, 8 or 16, or 108 and 116 for the double-tap
     * forms of 8 and 16. processLevelTick reads it.
     */
    public static int keyAction;

    /**
     * When a tick finds this set, it clears keyAction before using it; each key press resets it to
     * false.
     */
    public static boolean keyHandled;

    /**
     * One flag per map cell, row by row over 22 columns. It is written and read only while
     * redrawAll is false.
     */
    public static boolean[] dirtyTiles;

    /**
     * Forces renderTiles to draw all 484 cells on its next call, whatever the dirty flags say.
     */
    public static boolean redrawAll;

    /**
     * Room that renderTiles drew last; the initial -1 forces a full redraw on the first frame.
     */
    public static byte lastFacingState;

    /**
     * Width in pixels that the health bar currently shows. It trails the real health, so damage
     * shrinks the bar over several frames.
     */
    public static int healthBarCurrentWidth;

    /**
     * Frames left in the red settled phase of the health bar; it is reloaded from blinkInterval
     * when a shrink ends and at level start.
     */
    public static int blinkCountdown;

    /**
     * True when the player is below panelSwitchY; message and health panels then use the top
     * strip.
     */
    public static boolean playerCentered;

    /**
     * The loading step that the game thread in start runs the next time it wakes: 0 loads a level
     * and shows its intro, 1 begins play, 2 restores the player and resumes play.
     */
    public static int flowStep;

    /**
     * Action of the last single tap, and below it the time at which its double-tap window closes.
     */
    public static int lastKeyCode;

    public static long lastKeyTimeMs;

    /**
     * Chooses where paging ends after a message shown in state 240 (2, 4, 5 or 8); set by
     * startMessage.
     */
    public static int messageMode;

    /**
     * Text being paged through, with lines separated by ':'.
     */
    public static String currentMessage;

    /**
     * Index of the first character of the line currently shown in currentMessage.
     */
    public static int messageCursor;

    /**
     * Colour of the line being shown. It is kept between lines, so a line without a colour marker
     * inherits the previous line's colour.
     */
    public static int messageColorValue;

    /**
     * These four fields are the output of layoutSprite: the sprite's bounding box in map pixels,
     * which renderSprite then rewrites in cells.
     */
    public static short hitX;

    public static short hitY;

    public static short hitWidth;

    public static short hitHeight;

    /**
     * The one open resource stream, shared by all chunk loaders; closeStream closes it and sets it
     * to null.
     */
    public static DataInputStream dataStream;

    /**
     * For each resource file, the chunk start offsets read from its header on first use and kept
     * afterwards. Entry n + 1 is where chunk n ends.
     */
    public static int[][] levelIndexTable;

    /**
     * Bytes consumed from the open file so far. Every read helper advances it, so loaders can
     * compare it with streamEnd.
     */
    public static int streamPosition;

    public static int streamEnd;

    /**
     * Number of the open resource file, or -1 when none is open.
     */
    public static byte loadedResourceFile;

    public static final String[] resourcePaths;

    /**
     * Used only to reach getClass for resource lookups.
     */
    public static GameScreen instance;

    public static boolean tablesAllocated;

    /**
     * Image slot named by the latest type 1 record of the tile chunk; type 2 records attach their
     * tiles to it.
     */
    public static byte currentTileIndex;

    /**
     * False once resetLevelState drops the two lookup maps, so loadObjectLayout allocates fresh
     * ones.
     */
    public static boolean objectMapReady;

    /**
     * Maps a file sequence id to a buffer sequence index, with -1 for unset. loadObjectGroup fills
     * it and loadKindInfoChunk reads it.
     */
    public static short[] objectSlotIndex;

    public static byte currentGroupIndex;

    /**
     * Maps a file segment id to a buffer segment index, valid only inside the group being loaded.
     */
    public static short[] objectIdMap;

    public static short lastSegmentIndex;

    public static short lastSequenceIndex;

    /**
     * Unit id named by record 7, which record 9 attaches the pending ids to.
     */
    public static int linkTargetId;

    /**
     * Flag word passed with the events of records 12 and 14. Records 11 and 21 set it; records 13
     * and 22 reset it to -1.
     */
    public static int objectFlags;

    /**
     * Up to three link ids collected by record 8 for the next record 9.
     */
    public static int[] pendingIds;

    /**
     * For each kind, the state ids that record 6 may name; position i in the list becomes state i
     * + 7.
     */
    public static byte[][] levelStateTable;

    /**
     * Resource name of each image slot, without the ".png" suffix.
     */
    public static String[] tileNames;

    /**
     * Per image slot, the flag read from the tile chunk. Images with this flag set survive
     * releaseUnusedImages.
     */
    public static boolean[] tileLoaded;

    /**
     * Images by slot, created on first use by renderTiles or renderSprite.
     */
    public static Image[] tileImages;

    /**
     * This and the next three arrays hold, per tile, its source rectangle inside its image; X and
     * Y are read as unsigned.
     */
    public static byte[] tileClipX;

    public static byte[] tileClipY;

    public static byte[] tileWidths;

    public static byte[] tileHeights;

    /**
     * Image slot that each tile is cut from.
     */
    public static byte[] tileSourceIndex;

    /**
     * Frames of all sequences stored back to back. Each entry holds a segment index relative to
     * the first segment of its group.
     */
    public static short[] frameIndexTable;

    /**
     * This and the next two arrays hold, per sequence, its group, its first frame in
     * frameIndexTable and its frame count.
     */
    public static byte[] sequenceGroupIds;

    public static short[] sequenceStartIndex;

    public static byte[] sequenceLength;

    /**
     * First segment and segment count of each group.
     */
    public static short[] groupSegmentStart;

    public static byte[] groupSegmentCount;

    /**
     * With groupOriginY, the point in a group's art that lines up with a unit's position.
     */
    public static byte[] groupOriginX;

    public static byte[] groupOriginY;

    /**
     * First part and part count of each segment.
     */
    public static short[] segmentPartStart;

    public static byte[] segmentPartCount;

    /**
     * With the next three arrays, the union of a segment's part rectangles in part-offset
     * coordinates. Index segment * 2 is used facing left and segment * 2 + 1 facing right; a width
     * of -1 means not yet computed.
     */
    public static byte[] boundLeft;

    public static byte[] boundTop;

    public static byte[] boundWidth;

    public static byte[] boundHeight;

    /**
     * Tile drawn by each part.
     */
    public static short[] partTileIndex;

    /**
     * Two entries per part: index part * 2 is used facing left and part * 2 + 1 facing right.
     */
    public static byte[] partOffsetX;

    public static byte[] partOffsetY;

    /**
     * Bits 0 and 1 flip the part; bit 2 keeps the part's own image when its unit sets
     * imageOverride.
     */
    public static byte[] partFlags;

    /**
     * This and the next four cursors hold the index of the last entry written to each table; they
     * are -1 after clearLevelBuffers, so the first increment yields 0.
     */
    public static short sequenceCursor;

    public static short frameCursor;

    public static byte groupCursor;

    public static short segmentCursor;

    public static short partCursor;

    /**
     * Canvas for the level view: 100 pixels wide and 110 high, large enough for the 22-cell map at
     * 5 pixels a cell.
     */
    public static Image offscreenImage = Image.createImage(100, 110);

    /**
     * Screen Graphics that renderLevel copies the offscreen image onto.
     */
    public static Graphics activeGraphics;

    /**
     * Soft key label positions used by renderPauseButtons; renderLevel sets them each frame.
     */
    public static int softKeyY;

    public static int softKeyRightX;

    public static int softKeyLeftX;

    static {
        // The dirty rectangle starts empty, with each min above its max.
        dirtyMinY = 22;
        dirtyMaxY = 0;
        dirtyMinX = 22;
        dirtyMaxX = 0;
        mapOriginX = -2;
        mapOriginY = 0;
        // The GameScreen created below runs the constructor, which sets tileSize to 5, so this 6
        // never reaches initLayout.
        tileSize = 6;
        sequenceCapacity = 57;
        frameCapacity = 169;
        groupCapacity = 6;
        segmentCapacity = 93;
        partCapacity = 158;
        levelCount = 11;
        eventsPerLevel = 31;
        unitSlotCount = 16;
        unitsPerLevel = 20;
        unitListSize = 5;
        objectSlotCount = 17;
        frameDelayMs = 40;
        blinkInterval = 8;
        comboWindowMs = 500;
        initialized = false;
        suppressErrors = false;
        iconX = 24;
        borderInset = 4;
        textX = 2;
        textRightX = 40;
        healthBarX = 4;
        healthBarMaxWidth = 58;
        iconY = 1;
        titleY = 19;
        lineHeight = 9;
        headerSpacing = 9;
        menuLineHeight = 9;
        footerBottomInset = 0;
        menuStartY = 0;
        healthBarY = 4;
        healthBarHeight = 6;
        topPanelY = 0;
        messageTextOffsetY = 2;
        panelHeight = 13;
        pauseBoxWidth = 96;
        pauseBoxHeight = 24;
        backgroundColor = 0;
        whiteColor = 16777215;
        yellowColor = 16776960;
        cyanColor = 65535;
        headerColor = 13423860;
        blackColor = 0;
        textColor = 9213100;
        highlightColor = 16770048;
        disabledColor = 2829099;
        buttonTextColor = 13423860;
        redColor = 16711680;
        healthColor = 12792370;
        dimColor = 8192000;
        borderColor = 0;
        iconAnchor = 20;
        centerAnchor = 17;
        itemAnchor = 17;
        footerRightAnchor = 40;
        footerLeftAnchor = 36;
        textAnchor = 20;
        labelAnchor = 20;
        valueAnchor = 20;
        messageAnchor = 17;
        fontFace = 0;
        boldStyle = 1;
        plainStyle = 0;
        selectedStyle = 1;
        underlinedStyle = 4;
        fontSize = 8;
        boldFont = Font.getFont(fontFace, boldStyle, fontSize);
        plainFont = Font.getFont(fontFace, plainStyle, fontSize);
        selectedFont = Font.getFont(fontFace, selectedStyle, fontSize);
        underlineFont = Font.getFont(fontFace, underlinedStyle, fontSize);
        mainMenuItems = new String[] { "Start Game", "Instructions", "About and Support", "Options" };
        yesNoItems = new String[] { "Yes", "No" };
        optionItems = new String[] { "Sound On", "Game Messages On", "Reset Game Progress" };
        levelItems = new String[] { "Level 1", "Level 2", "Level 3", "Level 4" };
        // One flag per level entry, all false until the level menu first opens.
        levelUnlocked = new boolean[levelItems.length];
        gameOverItems = new String[] { "Try Again", "Back to Main Menu" };
        resetConfirmItems = new String[] { "Yes", "No" };
        instructionLines = new String[][] { { "!Standing Movement", " ", "*Walk|4 / 6", "*Run|Dbl Tap 4 / 6", "*Crouch|8", "*Jump|2",
                " " }, { "!Standing Movement", " ", "*Climb|2/8", "*Attack|5", "*Pause|Right Soft Key", " ", " " },
                { "!Crouching Movement", " ", "*Stand|2", "*Run|Dbl Tap 4 / 6", "*Sneak|4 / 6", " ", " " },
                { "!Crouching Movement", " ", "*Attack|5", "*Pause|Right Soft Key", "*Climb|2/8", " ", " " } };
        aboutLines = new String[][] { { " ", " ver. ", " ", "!INFO & SUPPORT", " www.publisher.example", " /support", " ", " " },
                { "!CREDITS", "!Sample Studio", "!Producer", " Alex Rivera", "!Game/Level Design", " Sam Porter",
                " ", "" },
                { "!Programming", " Jamie Lee", " Robin Fox", "!2D Artists", " Casey Nolan",
                " Drew Ellis", "" }, { "", "", "!Design Support/Testing", " Morgan Shaw", "", "", "" },
                { "!Publisher Co. -", "!Wireless Team", "!Mgr of Prod. Dev.", " Quinn Baker",
                "!Sr. Project Manager", " Taylor Moss", "", "" },
                { "!Assoc. Project Mgr.", " Riley Stone", "!Assoc. Project Mgr", " Avery Lane",
                "!Mgr of Business Dev.", " Jesse Ward", "", "" },
                { "", "!Special Thanks", " Cameron Hayes", " Dana Price", " Logan Pierce", " Parker Grey", "" },
                { "", "!Catwoman", " \u00a9 Publisher Co.", " Media Corp.", "", "", "", "" },
                { "", " CATWOMAN and all", " related characters", " and elements are", " trademarks of and",
                " \u00a9 DC Comics. 2004", "", "" } };
        page1LineCount = 7;
        page2LineCount = 7;
        page3LineCount = 7;
        page4LineCount = 7;
        page5LineCount = 0;
        // Page 1 to 4 counts match the seven lines of each instruction page.
        instructionLineCounts = new byte[] { page1LineCount, page2LineCount, page3LineCount, page4LineCount, page5LineCount };
        instructionPageCount = 4;
        messageMode = 0;
        messageColorValue = whiteColor;
        // Indexed by file number, which comes from the top bits of a chunk id.
        levelIndexTable = new int[4][];
        loadedResourceFile = -1;
        resourcePaths = new String[] { "/m", "/l" };
        // screenWidth is still 0 here, so the constructor sets mapOriginX to (0 - 110) / 2 = -55
        // until a later GameScreen is created.
        instance = new GameScreen();
        levelStateTable = new byte[objectSlotCount][];
        pendingIds = new int[3];
        // These tables get objectSlotCount + 1 entries, so index 17 can hold the shared tables
        // that record 20 stores for kind -1.
        Unit.ruleTable = new byte[objectSlotCount + 1][][];
        Unit.ruleValues = new int[objectSlotCount + 1][][];
        Unit.stateKinds = new byte[objectSlotCount + 1][];
        Unit.stateTimers = new byte[objectSlotCount + 1][];
    }

    /**
     * Runs for the static instance and for every task that startTimer schedules. Each time, it
     * resets tileSize to 5 and centres the 110-pixel map on the screen: with screenWidth 96,
     * mapOriginX = (96 - 110) / 2 = -7. healthBarX follows, though renderLevel overwrites it every
     * frame.
     */
    public GameScreen() {
        tileSize = 5;
        mapOriginX = (screenWidth - 22 * tileSize) / 2;
        healthBarX = mapOriginX;
    }

    /**
     * Timer callback, called once per frame period.
     */
    public final void run() {
        updateFrame();
    }

    /**
     * Runs once on the startup thread, which becomes gameThread. It loads saved data, starts the
     * frame timer and the menus, then loops: it sleeps in pauseThread and, each time it is woken,
     * runs the loading step that flowStep names. It returns once the screen reaches 220, or after
     * anything thrown has sent the game to that state.
     */
    public static void start(CwS40MIDlet midlet, SplashCanvas display, long splashUntil) {
        System.gc();
        GameScreen.midlet = midlet;
        GameScreen.display = display;
        splashEndMs = splashUntil;
        gameThread = Thread.currentThread();

        try {
            // The title image is optional here; renderMenu retries the load when it is still null.
            titleImage = Image.createImage("/a.png");
        } catch (Exception e) {
        }

        if (!initialized) {
            Unit.loadGame();
            timer = new Timer();
            // No frame task exists yet, so this only records the period; ensureFrameTask then
            // schedules the first task.
            restartTimer((long) frameDelayMs);
            ensureFrameTask();

            try {
                initLayout();
                changeScreen(10);
                // Sleeps until a menu choice sets flowStep and calls notifyRender.
                pauseThread();

                while (screenState != 220) {
                    switch (flowStep) {
                        case 0:
                            // Step 0 frees the old level, loads the new one's graphics, tables,
                            // maps and text, and shows its intro in state 130.
                            resetLevelState();
                            enterLevel();
                            restartTimer((long) frameDelayMs);
                            ensureFrameTask();
                            flowStep = 1;
                            changeScreen(130);
                            break;
                        case 1:
                            // Step 1 runs after processLevelTick ends the intro with code 206 and
                            // wakes this thread. It loads the full unit scripts and play begins in
                            // state 180.
                            startLevel(true);
                            ensureFrameTask();
                            flowStep = 2;
                            changeScreen(180);
                            break;
                        case 2:
                            // Step 2 shows state 175 while the player is restored from saved
                            // state, then resumes play in state 180.
                            changeScreen(175);
                            startLevel(false);
                            changeScreen(180);
                            break;
                        default:
                            break;
                    }

                    // Each step runs once, and then the thread waits again for the next wake-up.
                    pauseThread();
                }
            } catch (Throwable e) {
                changeScreen(220);
                return;
            }
        }
    }

    /**
     * Derives screen-dependent positions once the display size is known, so it must run before any
     * drawing. It also loads the tile table, allocates the animation buffers and dirty flags, and
     * loads the sound, which in turn loads the movement tables.
     */
    private static void initLayout() {
        offsetX = 0;
        offsetY = 0;
        screenWidth = display.screenWidth;
        screenHeight = display.screenHeight;
        // With tileSize 5, this gives halfTileSize 2, tileMidOffset 2 and tileSizeMinusOne 4.
        halfTileSize = (byte) (tileSize / 2);
        tileMidOffset = (byte) ((tileSize - 1) / 2);
        tileSizeMinusOne = (byte) (tileSize - 1);
        mapOriginX += offsetX;
        mapOriginY += offsetY;
        mapPixelWidth = (short) (tileSize * 22);
        mapPixelHeight = (short) (tileSize * 22);
        titleCenterX = screenWidth / 2 + offsetX;
        titleCenterY = screenHeight / 2 + offsetY;
        menuCenterX = titleCenterX;
        messageCenterX = titleCenterX;
        footerLeftX = borderInset + offsetX;
        footerRightX = screenWidth - borderInset + offsetX;
        textLeftX = textX;
        lineCenterX = titleCenterX;
        loadingTextY = titleCenterY;
        footerY = screenHeight - footerBottomInset + offsetY;
        // With tileSize 5 this is 110 - 13 = 97; renderLevel overwrites it every frame.
        bottomPanelY = mapPixelHeight - panelHeight;
        // 13 + 4 * 5 = 33, the player Y at which panels switch strips.
        panelSwitchY = panelHeight + 4 * tileSize;
        pauseBoxX = (screenWidth - pauseBoxWidth) / 2 + offsetX;
        // The box is centred in the space above one text line; for example, a 96 by 65 screen
        // gives ((96 - 96) / 2, (65 - 9 - 24) / 2) = (0, 16).
        pauseBoxY = (screenHeight - lineHeight - pauseBoxHeight) / 2 + offsetY;
        iconX += offsetX;
        textX += offsetX;
        textRightX += offsetX;
        healthBarX += offsetX;
        iconY += offsetY;
        titleY += offsetY;
        menuStartY += offsetY;
        healthBarY += offsetY;
        reloadTiles();
        playerCentered = true;
        allocateLevelBuffers(sequenceCapacity, frameCapacity, groupCapacity, segmentCapacity, partCapacity);
        // 22 * 22 cells, one flag each.
        dirtyTiles = new boolean[484];
        redrawAll = false;
        // Forces renderTiles to treat the first room as a room change.
        lastFacingState = -1;
        loadSound();
    }

    /**
     * Reads 15 bytes from resource s3 and builds the one sound effect from them. The name has no
     * leading slash, so it is looked up relative to this class's package. A failure leaves
     * sfxSound null, which playSound checks, and the move tables load afterwards either way.
     */
    private static void loadSound() {
        System.gc();

        try {
            InputStream input = instance.getClass().getResourceAsStream("s3");
            byte[] data = new byte[15];
            input.read(data, 0, data.length);
            input.close();
            sfxSound = new Sound(data, 1);
            sfxSound.init(data, 1);
        } catch (Exception e) {
        }

        loadMoveTables();
    }

    /**
     * Blocks the game thread on its own monitor until notifyRender calls notifyAll. An interrupt
     * ends the wait early and is otherwise ignored.
     */
    private static void pauseThread() {
        synchronized (gameThread) {
            try {
                gameThread.wait();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Order matters here. loadKindInfo reads objectSlotIndex, which loadObjectLayout fills,
     * and both lookup maps are dropped only after that. Because objectMapReady is false again, the
     * next level reallocates them.
     */
    private static void resetLevelState() {
        // Images not flagged to stay are dropped first, to free memory before the new level loads.
        releaseUnusedImages();
        objectIdMap = null;
        objectSlotIndex = null;
        objectMapReady = false;
        Unit.clearLevelData();
        closeStream();

        for (int i = 0; i < Unit.texts.length; i++) {
            Unit.texts[i] = null;
        }

        // renderMenu reloads the title image the next time a menu is drawn.
        titleImage = null;
        loadObjectLayout();
        loadKindInfo();
        objectIdMap = null;
        objectSlotIndex = null;
        objectMapReady = false;
        System.gc();
        // Maps and flag tables are read from file 1 only after the file 0 chunks, so the shared
        // stream only ever moves forward.
        loadMapTables();
        loadDialogueScript();
    }

    /**
     * Runs in step 0 after resetLevelState. If the level script gives no start room, it hands
     * control back through returnToTitle; otherwise it clears input and restarts the health bar
     * blink.
     */
    private static void enterLevel() {
        playerCentered = true;
        if (!loadLevelData()) {
            returnToTitle();
        }

        keyAction = 0;
        keyHandled = false;
        blinkCountdown = blinkInterval;
    }

    /**
     * Loads the level script chunk for Unit.progress (12 to 15), which can place units and set
     * Unit.currentLevel with record 18. A currentLevel of -1 afterwards means the level cannot
     * start, and false is returned. On success the player is cleared, so the intro runs with no
     * player and renderLevel takes its fixed-view branch.
     */
    private static boolean loadLevelData() {
        Unit.clearUnits();
        loadStateTables();
        closeStream();
        if (Unit.currentLevel == -1) {
            return false;
        }

        Unit.reset();
        healthBarCurrentWidth = 0;
        redrawAll = true;
        Unit.player = null;
        Unit.messageTimer = 205;
        return true;
    }

    /**
     * Switches to state 170 and wakes the game thread at top priority so it runs the next
     * flowStep.
     */
    private static void returnToTitle() {
        changeScreen(170);
        notifyRender(true);
    }

    /**
     * With firstStart set, loads the shared unit script (chunk 16) and the progress-specific ones
     * before choosing the player. Otherwise it keeps the loaded units and restores the player's
     * saved state. Either way it resets input, the health bar and every unit's lastMoveStamp.
     */
    private static void startLevel(boolean firstStart) {
        releaseUnusedImages();
        if (firstStart) {
            // Record 18 of a script sets this to -1; otherwise index 0 of the unit list becomes
            // the player.
            Unit.maxLevel = 0;
            Unit.clearUnits();
            loadStatesForLevel();
            closeStream();
        }

        if (Unit.maxLevel >= 0) {
            // The chosen unit carries the room it starts in and whether that room was seen, and
            // both are copied back into Unit.
            Unit.player = Unit.unitList[Unit.maxLevel];
            Unit.currentLevel = Unit.player.startLevel;
            Unit.levelSeen = Unit.player.startLevelSeen;
        } else {
            Unit.player = null;
        }

        Unit.reset();
        if (!firstStart) {
            // Runs after Unit.reset, so the restored values are not overwritten.
            Unit.player.restoreState();
        }

        redrawAll = true;
        // The bar starts matching current health: 3 of 5 health gives 58 * 3 / 5 = 34 pixels.
        healthBarCurrentWidth = healthBarMaxWidth * Unit.player.health / Unit.player.maxHealth;
        if (firstStart) {
            Unit.showTitle();
        } else {
            Unit.showLivesLeft();
        }

        keyAction = 0;
        keyHandled = false;
        blinkCountdown = blinkInterval;

        // Every unit in every room gets -1, so all of them move fresh on the first tick.
        for (int i = 0; i < Unit.levelUnits.length; i++) {
            int count = Unit.levelUnits[i].length;

            for (int j = 0; j < count; j++) {
                Unit unit = Unit.levelUnits[i][j];
                if (unit != null) {
                    unit.lastMoveStamp = -1;
                }
            }
        }
    }

    /**
     * Starts the frame timer only when no task is scheduled, so repeated calls don't reset the
     * frame phase.
     */
    public static void ensureFrameTask() {
        if (frameTask == null) {
            startTimer();
        }
    }

    /**
     * Moves a running level or message screen to its paused form: 130 to 140, 150 to 160, 180 to
     * 190, 200 to 210 and 240 to 250. In any other state it stops the frame timer instead. A full
     * redraw is requested either way.
     */
    public static void advanceFlow() {
        redrawAll = true;
        switch (screenState) {
            case 130:
                changeScreen(140);
                break;
            case 150:
                changeScreen(160);
                break;
            case 180:
                changeScreen(190);
                break;
            case 200:
                changeScreen(210);
                break;
            case 240:
                changeScreen(250);
                break;
            default:
                if (frameTask != null) {
                    stopTimer();
                }
                break;
        }
    }

    /**
     * Cancels the timer for good, so startTimer does nothing afterwards. It then saves best
     * results through Unit.flushBest, wakes the game thread at top priority and yields to it. The
     * saveBest argument is not read.
     */
    public static void stopGame(boolean saveBest) {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        Unit.flushBest();
        notifyRender(true);
        Thread.yield();
    }

    /**
     * Routes one key to the handler for the current screen. Menus use moveSelection, whose -20
     * result means activate the highlighted item. Paused screens use handleNavigation and message
     * screens use handlePagedKey. During play the key becomes keyAction for the next tick. A
     * RuntimeException sends the player to the main menu unless suppressErrors is set.
     */
    public static void handleKeyPress(int key) {
        try {
            switch (screenState) {
                case 0:
                    // During the splash, SplashCanvas.selectKey quits the game; other keys are
                    // ignored.
                    if (key == SplashCanvas.selectKey) {
                        changeScreen(220);
                    }
                    return;
                case 10: {
                    // The main menu's exit keys open the quit confirmation, state 225.
                    int selection = moveSelection(key, 225, mainMenuSelection, mainMenuItems, null);
                    if (selection != -20) {
                        mainMenuSelection = selection;
                        repaintDisplay();
                        return;
                    }

                    switch (mainMenuSelection) {
                        case 0:
                            changeScreen(90);
                            return;
                        case 1:
                            changeScreen(30);
                            return;
                        case 2:
                            changeScreen(280);
                            return;
                        case 3:
                            changeScreen(60);
                            return;
                        default:
                            return;
                    }
                }
                case 30: {
                    int direction = 0;
                    // Keys that move forward go to the next page; keys that move back return to
                    // the main menu at once.
                    switch (key) {
                        case -897646383:
                        case 5:
                        case 6:
                        case 8:
                            direction = 1;
                            break;
                        case -897646382:
                        case 1:
                        case 2:
                            direction = -1;
                            break;
                        default:
                            break;
                    }

                    if (direction < 0) {
                        changeScreen(10);
                        return;
                    }

                    // On the last page, forward keys do nothing.
                    if (direction > 0 && instructionPage != instructionPageCount - 1) {
                        instructionPage++;
                        repaintDisplay();
                    }
                    return;
                }
                case 60: {
                    int selection = moveSelection(key, 10, optionSelection, optionItems, null);
                    if (selection != -20) {
                        optionSelection = selection;
                        repaintDisplay();
                        return;
                    }

                    // Toggling an option rewrites its label. The labels are refreshed and settings
                    // saved after every activation, even the one that opens the reset
                    // confirmation.
                    switch (optionSelection) {
                        case 0:
                            Unit.soundOn = !Unit.soundOn;
                            break;
                        case 1:
                            Unit.messagesOn = !Unit.messagesOn;
                            break;
                        case 2:
                            changeScreen(70);
                            break;
                        default:
                            break;
                    }

                    optionItems[0] = Unit.soundOn ? "Sound On" : "Sound Off";
                    optionItems[1] = Unit.messagesOn ? "Game Messages On" : "Game Messages Off";
                    Unit.saveSettings();
                    repaintDisplay();
                    return;
                }
                case 70: {
                    int selection = moveSelection(key, 60, confirmSelection, resetConfirmItems, null);
                    if (selection != -20) {
                        confirmSelection = selection;
                        repaintDisplay();
                        return;
                    }

                    switch (confirmSelection) {
                        case 0:
                            // Only "Yes" clears the best results; both answers return to the
                            // options menu.
                            Unit.resetBest();
                            break;
                        default:
                            break;
                    }

                    changeScreen(60);
                    return;
                }
                case 90: {
                    int selection = moveSelection(key, 10, levelSelection, levelItems, levelUnlocked);
                    if (selection != -20) {
                        levelSelection = selection;
                        repaintDisplay();
                        return;
                    }

                    // Entries 0 to 3 map to progress values 1 to 4, which pick the level's chunks
                    // in every loader.
                    switch (levelSelection) {
                        case 0:
                            Unit.progress = 1;
                            break;
                        case 1:
                            Unit.progress = 2;
                            break;
                        case 2:
                            Unit.progress = 3;
                            break;
                        case 3:
                            Unit.progress = 4;
                            break;
                        default:
                            return;
                    }

                    // Step 0 makes the game thread load the chosen level; state 110 shows
                    // "Loading..." meanwhile.
                    flowStep = 0;
                    changeScreen(110);
                    notifyRender(true);
                    return;
                }
                case 130:
                    // In the intro only the two exit keys act, pausing it; the other keys reach
                    // processLevelTick through keyAction.
                    switch (key) {
                        case -897646382:
                        case -897646381:
                            changeScreen(140);
                            return;
                        default:
                            return;
                    }
                case 140:
                    handleNavigation(key, 130);
                    return;
                case 150:
                    handlePagedKey(key, 130, 160);
                    return;
                case 160:
                    handleNavigation(key, 150);
                    return;
                case 180:
                    switch (key) {
                        case -897646382:
                        case -897646381:
                            changeScreen(190);
                            return;
                        default:
                            keyAction = 0;
                            // Each action code is a single value; processLevelTick passes it to
                            // Unit.pressKey or tests it for the intro.
                            switch (key) {
                                case -897646383:
                                case 8:
                                case 49:
                                    keyAction = 1;
                                    break;
                                case 1:
                                    keyAction = 2;
                                    break;
                                case 2:
                                    keyAction = 8;
                                    break;
                                case 5:
                                    keyAction = 16;
                                    break;
                                case 6:
                                    keyAction = 4;
                                    break;
                                default:
                                    break;
                            }

                            if (keyAction == 0) {
                                // Codes not matched above still count as action 1, so any of them
                                // works for the action bound to 1.
                                switch (key) {
                                    case -897646380:
                                    case 42:
                                    case 48:
                                    case 50:
                                    case 51:
                                    case 52:
                                    case 53:
                                    case 54:
                                    case 55:
                                    case 56:
                                    case 57:
                                        keyAction = 1;
                                        break;
                                    default:
                                        break;
                                }
                            }

                            // a second press of the same direction within the combo window starts a run
                            if (keyAction == 8 || keyAction == 16) {
                                // For example, a press at 1000 ms sets the deadline to 1500 ms,
                                // and a second press of the same direction at 1300 ms yields 108
                                // or 116. A set display.triggered also gives the run form at once.
                                // A press after the deadline, or of the other direction, starts a
                                // new window instead.
                                if (!display.triggered && (keyAction != lastKeyCode || System.currentTimeMillis() > lastKeyTimeMs)) {
                                    lastKeyCode = keyAction;
                                    lastKeyTimeMs = System.currentTimeMillis() + comboWindowMs;
                                } else {
                                    lastKeyCode = 0;
                                    lastKeyTimeMs = 0L;
                                    keyAction += 100;
                                }
                            }

                            // Lets the next tick use this action; a tick that finds keyHandled set
                            // discards it.
                            keyHandled = false;
                            return;
                    }
                case 190:
                    handleNavigation(key, 180);
                    return;
                case 200:
                    handlePagedKey(key, 180, 210);
                    return;
                case 210:
                    handleNavigation(key, 200);
                    return;
                case 225: {
                    // Reached from the main menu's exit keys; "Yes" quits and "No" returns to the
                    // menu.
                    int selection = moveSelection(key, 10, confirmSelection, yesNoItems, null);
                    if (selection != -20) {
                        confirmSelection = selection;
                        repaintDisplay();
                        return;
                    }

                    switch (confirmSelection) {
                        case 0:
                            changeScreen(220);
                            return;
                        case 1:
                            changeScreen(10);
                            return;
                        default:
                            return;
                    }
                }
                case 240:
                    // messageMode, set by startMessage, decides where paging ends: 2 restarts
                    // play, 4 opens the level menu, 5 the game-over menu and 8 the about pages.
                    // The exit keys lead to the paused form, 250, in every mode.
                    switch (messageMode) {
                        case 2:
                            // Set before paging, so if the message ends, the thread woken below
                            // runs step 2 and resumes play.
                            flowStep = 2;
                            handlePagedKey(key, 110, 250);
                            if (screenState == 110) {
                                notifyRender(true);
                            }
                            return;
                        case 4:
                            handlePagedKey(key, 90, 250);
                            return;
                        case 5:
                            // The game-over menu opens with "Try Again" highlighted.
                            levelSelection = 0;
                            handlePagedKey(key, 270, 250);
                            return;
                        case 8:
                            handlePagedKey(key, 280, 250);
                            return;
                        default:
                            return;
                    }
                case 250:
                    handleNavigation(key, 240);
                    return;
                case 270: {
                    int selection = moveSelection(key, 10, levelSelection, gameOverItems, null);
                    if (selection != -20) {
                        levelSelection = selection;
                        repaintDisplay();
                        return;
                    }

                    switch (levelSelection) {
                        case 0:
                            // "Try Again" reuses step 2, restoring the player from saved state.
                            flowStep = 2;
                            changeScreen(110);
                            notifyRender(true);
                            return;
                        case 1:
                            changeScreen(10);
                            return;
                        default:
                            return;
                    }
                }
                case 280: {
                    int direction = 0;
                    switch (key) {
                        case -897646383:
                        case 5:
                        case 6:
                        case 8:
                            direction = 1;
                            break;
                        case -897646382:
                        case 1:
                        case 2:
                            direction = -1;
                            break;
                        default:
                            break;
                    }

                    if (direction < 0) {
                        changeScreen(10);
                        return;
                    }

                    if (direction > 0 && aboutPage != aboutLines.length - 1) {
                        aboutPage++;
                        repaintDisplay();
                    }
                    return;
                }
                default:
                    return;
            }
        } catch (RuntimeException e) {
            if (!suppressErrors) {
                changeScreen(10);
            }
            return;
        }
    }

    /**
     * Used by paused screens: resume keys return to previousScreen with a full redraw, and the
     * exit keys go to the main menu.
     */
    private static void handleNavigation(int key, int previousScreen) {
        switch (key) {
            case -897646383:
            case 8:
                redrawAll = true;
                changeScreen(previousScreen);
                break;
            case -897646382:
            case -897646381:
                changeScreen(10);
                break;
            default:
                break;
        }
    }

    private static void handlePagedKey(int key, int nextWhenDone, int exitScreen) {
        switch (key) {
            case -897646383:
            case 1:
            case 2:
            case 5:
            case 6:
            case 8:
                messageCursor = currentMessage.indexOf(58, messageCursor + 1);
                if (messageCursor >= 0) {
                    messageCursor++;
                    repaintDisplay();
                    break;
                }

                changeScreen(nextWhenDone);
                break;
            case -897646382:
            case -897646381:
                changeScreen(exitScreen);
                break;
            default:
                break;
        }
    }

    /**
     * Returns -20 when the confirm key hits a label that does not start with '-'. Otherwise it
     * returns the index to highlight, wrapping at both ends and skipping entries whose enabled
     * flag is false. The exit keys switch to exitScreen and return current unchanged. For example,
     * with 4 entries of which only 0 and 1 are enabled, moving back from 0 tries 3 and 2 and stops
     * at 1. If no other entry is enabled, the search stops back at current.
     */
    private static int moveSelection(int direction, int exitScreen, int current, String[] options, boolean[] enabled) {
        int length = options.length;
        int next = current;
        switch (direction) {
            case -897646383:
            case 8:
                if (options[current].charAt(0) != '-') {
                    return -20;
                }
                break;
            case -897646382:
            case -897646381:
                changeScreen(exitScreen);
                return current;
            case 1:
            case 2:
                next = current;
                do {
                    if (--next < 0) {
                        next = length - 1;
                    }
                } while (enabled != null && !enabled[next] && next != current);
                break;
            case 5:
            case 6:
                next = current;
                do {
                    if (++next >= length) {
                        next = 0;
                    }
                } while (enabled != null && !enabled[next] && next != current);
                break;
            default:
                break;
        }

        return next;
    }

    /**
     * Plays the one effect whatever sound is requested, and only while Unit.soundOn is set.
     */
    public static void playSound(int sound) {
        if (Unit.soundOn && sfxSound != null) {
            sfxSound.play(1);
            return;
        }
    }

    /**
     * One frame on the timer thread. It updates the display, then advances the splash timeout,
     * runs the intro or gameplay tick, or stops the timer once the game is exiting. A
     * RuntimeException goes to the main menu unless suppressErrors is set.
     */
    private static void updateFrame() {
        display.update();

        try {
            switch (screenState) {
                case 0:
                    if (System.currentTimeMillis() >= splashEndMs) {
                        changeScreen(10);
                    }
                    break;
                case 130:
                    processLevelTick(true);
                    break;
                case 180:
                    processLevelTick(false);
                    break;
                case 220:
                    stopTimer();
                    break;
                default:
                    break;
            }
        } catch (RuntimeException e) {
            if (!suppressErrors) {
                changeScreen(10);
            }
        }
    }

    /**
     * Records the new period and, when a task is running, replaces it so the period takes effect.
     * With no task it only stores the period, for a later startTimer.
     */
    private static void restartTimer(long millis) {
        timerPeriodMs = millis;
        if (frameTask != null) {
            stopTimer();
            startTimer();
        }
    }

    /**
     * Cancels any current task and schedules a new GameScreen at a fixed rate, with the first run
     * one period from now. It does nothing after stopGame has dropped the timer.
     */
    private static void startTimer() {
        if (timer == null) {
            return;
        }

        stopTimer();
        if (timerPeriodMs != 0L) {
            frameTask = new GameScreen();
            timer.scheduleAtFixedRate(frameTask, timerPeriodMs, timerPeriodMs);
        }
    }

    /**
     * Cancels the task but keeps the Timer, so startTimer can schedule a new one.
     */
    private static void stopTimer() {
        if (timer == null) {
            return;
        }

        if (frameTask != null) {
            frameTask.cancel();
        }

        frameTask = null;
    }

    /**
     * One level tick. The intro only watches for action 1 or 17 to end it, while gameplay passes
     * the action to Unit. Then all units update and one message code is handled. Exceptions inside
     * are swallowed so the frame still repaints.
     */
    private static void processLevelTick(boolean isTitleFlow) {
        if (keyHandled) {
            keyAction = 0;
            keyHandled = false;
        }

        int action = keyAction;

        try {
            Unit.markOccupied();
            if (isTitleFlow) {
                switch (action) {
                    case 1:
                    case 17:
                        Unit.messageTimer = 206;
                        break;
                    default:
                        break;
                }
            } else {
                Unit.pressKey(action);
            }

            Unit.updateUnits();
            // A non-idle Unit.messageTimer is used as the code. An idle timer (40) with a pending
            // Unit.message gives 300, a plain message; otherwise the switch gets 40 and does
            // nothing. For example, timer 40 with a message set shows it in state 200 during play.
            switch (Unit.messageTimer != 40 ? Unit.messageTimer : Unit.message != null ? 300 : 40) {
                case 200: {
                    String message = Unit.message;
                    Unit.message = null;
                    // Codes 200, 201, 202 and 207 show the message in state 240 with modes 5, 4, 2
                    // and 8. Codes 201 and 207 save best results first.
                    startMessage(message, 5);
                    break;
                }
                case 201: {
                    Unit.saveBest();
                    String message = Unit.message;
                    Unit.message = null;
                    startMessage(message, 4);
                    break;
                }
                case 202: {
                    String message = Unit.message;
                    Unit.message = null;
                    startMessage(message, 2);
                    break;
                }
                case 206:
                    returnToTitle();
                    break;
                case 207: {
                    Unit.saveBest();
                    String message = Unit.message;
                    Unit.message = null;
                    startMessage(message, 8);
                    break;
                }
                case 300: {
                    String message = Unit.message;
                    Unit.message = null;
                    currentMessage = message;
                    messageCursor = 0;
                    if (isTitleFlow) {
                        // The intro pages messages in state 150 and play in state 200; both return
                        // to their level screen when the last line is passed.
                        changeScreen(150);
                        break;
                    }

                    changeScreen(200);
                    break;
                }
                default:
                    break;
            }

            // Each code acts for one tick only, because the timer is always reset to idle.
            Unit.messageTimer = 40;
        } catch (Exception e) {
        }

        repaintDisplay();
    }

    /**
     * The message starts at its first line; handleKeyPress then uses mode to decide where paging
     * ends.
     */
    private static void startMessage(String message, int mode) {
        currentMessage = message;
        messageCursor = 0;
        messageMode = mode;
        changeScreen(240);
    }

    /**
     * Wakes the game thread waiting in pauseThread so it runs the current flowStep; a priority of
     * 10 is the highest a Java thread can have.
     */
    private static void notifyRender(boolean boostPriority) {
        synchronized (gameThread) {
            if (boostPriority) {
                gameThread.setPriority(10);
            }

            gameThread.notifyAll();
        }
    }

    /**
     * Switches screens and repaints, doing nothing if newScreen is already current. Before
     * switching it marks the MIDlet running and the display visible, and drops the display's
     * splash images. States missing from the switch below are ignored and screenState stays as it
     * was. Entering 220 quits the MIDlet through exitGame.
     */
    private static void changeScreen(int newScreen) {
        if (newScreen == screenState) {
            return;
        }

        midlet.running = true;
        display.visible = true;
        display.logoImage = null;
        display.studioImage = null;
        switch (newScreen) {
            case 10:
            case 80:
            case 100:
            case 110:
            case 120:
            case 140:
            case 150:
            case 160:
            case 170:
            case 175:
            case 190:
            case 200:
            case 210:
            case 240:
            case 250:
            case 270:
            case 280:
                // Appends the MIDlet-Version property to the " ver. " line exactly once, the first
                // time any of these states opens.
                if (!aboutVersionAppended) {
                    StringBuffer version = new StringBuffer();
                    String[] lines = aboutLines[0];
                    lines[1] = version.append(lines[1]).append(midlet.getAppProperty("MIDlet-Version")).toString();
                    aboutVersionAppended = true;
                }

                aboutPage = 0;
                // Restarting a running timer gives the new screen a fresh frame task.
                if (frameTask != null) {
                    startTimer();
                }
                break;
            case 30:
                instructionPage = 0;
                break;
            case 60:
                optionItems[0] = Unit.soundOn ? "Sound On" : "Sound Off";
                optionItems[1] = Unit.messagesOn ? "Game Messages On" : "Game Messages Off";
                redrawAll = true;
                break;
            case 70:
            case 225:
                // Both confirmations open with "No" highlighted.
                confirmSelection = 1;
                break;
            case 90:
                // Levels up to the best result are unlocked: a best of 1 unlocks entries 0 and 1,
                // and the menu opens on entry 1.
                for (int i = 0; i < levelUnlocked.length; i++) {
                    levelUnlocked[i] = i < Unit.bestScores[0] + 1;
                }

                levelSelection = Unit.bestScores[0];
                redrawAll = true;
                break;
            case 130:
            case 180:
                titleImage = null;
                // Entering the intro or play discards pending input and restarts the health bar
                // blink.
                keyAction = 0;
                keyHandled = false;
                blinkCountdown = blinkInterval;
                break;
            case 220:
                exitGame();
                break;
            case 230:
                break;
            default:
                return;
        }

        screenState = newScreen;
        repaintDisplay();
    }

    /**
     * Sets the exit state directly, so start's loop ends the next time the game thread checks it.
     */
    private static void exitGame() {
        screenState = 220;
        midlet.quit();
    }

    /**
     * Draws the current screen. Menu-like states clear the screen to black first; level states
     * draw the level and then layer a message panel and/or the pause box over it. The label given
     * first to renderFooter appears at the right edge.
     */
    public static void render(Graphics graphics) {
        // Full-screen menus, loading and the about pages are cleared to black; other states rely
        // on what they draw themselves.
        if (screenState != 10 && screenState != 110 && screenState != 30 && screenState != 70 && screenState != 60 && screenState != 280) {
            graphics.setClip(0, 0, screenWidth, screenHeight);
        } else {
            graphics.clipRect(0, 0, screenWidth, screenHeight);
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
        }

        graphics.setClip(offsetX, offsetY, screenWidth, screenHeight);
        switch (screenState) {
            case 10:
                renderMenu(graphics, "Exit", "Select", null, mainMenuItems, null, mainMenuSelection);
                break;
            case 30: {
                graphics.setColor(backgroundColor);
                graphics.fillRect(offsetX, offsetY, screenWidth, screenHeight);
                graphics.setColor(textColor);
                graphics.setFont(plainFont);
                int y = menuStartY;

                // Each drawn line advances y by menuLineHeight, blank ' ' lines included, so the
                // rows keep fixed positions.
                for (int i = 0; i < instructionLineCounts[instructionPage]; i++) {
                    String line = instructionLines[instructionPage][i];
                    char marker = line.charAt(0);
                    if (marker == '!') {
                        graphics.setColor(whiteColor);
                        graphics.drawSubstring(line, 1, line.length() - 1, menuCenterX, y, centerAnchor);
                    } else if (marker != ' ') {
                        graphics.setColor(textColor);
                        if (marker == '*') {
                            // "*label|value" lines are drawn in two columns
                            int valueStart = line.indexOf(124) + 1;
                            // For "*Walk|4 / 6", '|' is at index 5, so valueStart is 6, the label
                            // is "Walk" (4 characters from index 1) and the value is "4 / 6" (11 -
                            // 6 = 5 characters).
                            int labelLength = valueStart - 2;
                            int valueLength = line.length() - valueStart;
                            graphics.drawSubstring(line, 1, labelLength, textLeftX, y, labelAnchor);
                            graphics.drawSubstring(line, valueStart, valueLength, textRightX, y, valueAnchor);
                        } else {
                            graphics.drawString(line, textX, y, textAnchor);
                        }
                    }

                    y += menuLineHeight;
                }

                // The last page offers no "Next" label.
                if (instructionPage == instructionPageCount - 1) {
                    renderFooter(graphics, "Main Menu", "");
                    break;
                }

                renderFooter(graphics, "Main Menu", "Next");
                break;
            }
            case 60:
                renderMenu(graphics, "Back", "Select", "Options", optionItems, null, optionSelection);
                break;
            case 70:
                renderMenu(graphics, "Back", "Select", "Reset game progress?", resetConfirmItems, null, confirmSelection);
                break;
            case 90:
                // A best score that left levelSelection outside 0 to 3 is clamped to the last
                // entry before drawing.
                if (levelSelection > 3 || levelSelection < 0) {
                    levelSelection = 3;
                }

                renderMenu(graphics, "Back", "Select", "Which level?", levelItems, levelUnlocked, levelSelection);
                break;
            case 100:
            case 110:
            case 120:
                graphics.setColor(blackColor);
                graphics.fillRect(offsetX, offsetY, screenWidth, screenHeight);
                graphics.setColor(whiteColor);
                graphics.setFont(plainFont);
                graphics.drawString("Loading...", menuCenterX, loadingTextY, centerAnchor);
                break;
            case 130:
                renderLevel(graphics, true);
                break;
            case 140:
                renderLevel(graphics, true);
                renderPauseMenu(graphics);
                break;
            case 150:
                renderLevel(graphics, true);
                renderMessage(graphics);
                break;
            case 160:
                renderLevel(graphics, true);
                renderMessage(graphics);
                renderPauseMenu(graphics);
                break;
            case 180:
                renderLevel(graphics, false);
                break;
            case 190:
                renderLevel(graphics, false);
                renderPauseMenu(graphics);
                break;
            case 200:
            case 240:
                renderLevel(graphics, false);
                renderMessage(graphics);
                break;
            case 210:
            case 250:
                renderLevel(graphics, false);
                renderMessage(graphics);
                renderPauseMenu(graphics);
                break;
            case 225:
                renderMenu(graphics, "Back", "Select", "Exit the game?", yesNoItems, null, confirmSelection);
                break;
            case 270:
                renderMenu(graphics, "Back", "Select", "Game Over", gameOverItems, null, levelSelection);
                break;
            case 280:
                try {
                    graphics.setColor(backgroundColor);
                    graphics.fillRect(offsetX, offsetY, screenWidth, screenHeight);
                    int y = menuStartY;
                    String[] lines = aboutLines[aboutPage];

                    for (int i = 0; i < lines.length; i++) {
                        String line = lines[i];
                        // Lines of one character or fewer, including empty strings, are skipped
                        // but still take a row.
                        int length = line.length() - 1;
                        if (length > 0) {
                            int start = 1;
                            char marker = line.charAt(0);
                            graphics.setFont(plainFont);
                            if (marker == '!') {
                                graphics.setColor(whiteColor);
                            } else if (marker == '_') {
                                graphics.setColor(whiteColor);
                                graphics.setFont(underlineFont);
                            } else if (marker == ' ') {
                                graphics.setColor(textColor);
                            } else {
                                graphics.setColor(textColor);
                                // A line without a known marker is printed in full, so start and
                                // length are widened by one.
                                start = 0;
                                length++;
                            }

                            graphics.drawSubstring(line, start, length, menuCenterX, y, centerAnchor);
                        }

                        y += menuLineHeight;
                    }

                    if (aboutPage == aboutLines.length - 1) {
                        renderFooter(graphics, "Main Menu", "");
                        break;
                    }

                    renderFooter(graphics, "Main Menu", "Next");
                    break;
                } catch (RuntimeException e) {
                    e.printStackTrace();
                    throw e;
                }
            default:
                break;
        }
    }

    /**
     * Draws the map, units and, during play, the player and health bar into offscreenImage, then
     * copies it onto the screen Graphics. With a player, it scrolls target so the player stays in
     * view. The panel, pause box and soft key positions are moved by the same scroll, so they land
     * at fixed places on the screen.
     */
    private static void renderLevel(Graphics target, boolean isTitleFlow) {
        if (Unit.player != null) {
            // scroll so the player stays in view, clamped to the map image
            int translateX = 57 - Unit.player.posX;
            int translateY = 62 - Unit.player.posY;
            // X scroll stays within 96 - 100 = -4 and 0, and Y within 54 - 110 = -56 and 0. For
            // example, a player at (80, 90) gives translateX 57 - 80 = -23, clamped to -4, and
            // translateY 62 - 90 = -28. The top panel then sits at 28, the bottom one at 82 and
            // the pause box at (8, 46).
            if (translateX < 96 - offscreenImage.getWidth()) {
                translateX = 96 - offscreenImage.getWidth();
            }

            if (translateX > 0) {
                translateX = 0;
            }

            if (translateY < 54 - offscreenImage.getHeight()) {
                translateY = 54 - offscreenImage.getHeight();
            }

            if (translateY > 0) {
                translateY = 0;
            }

            topPanelY = 0 - translateY;
            bottomPanelY = 54 - translateY;
            healthBarX = 5;
            pauseBoxX = 4 - translateX;
            pauseBoxY = 18 - translateY;
            softKeyY = 63 - translateY;
            softKeyRightX = 92 - translateX;
            softKeyLeftX = 4 - translateX;
            titleCenterX = 48 - translateX;
            target.translate(translateX, translateY);
        } else {
            healthBarX = 5;
            pauseBoxX = 4;
            softKeyRightX = 92;
            softKeyLeftX = 4;
            titleCenterX = 48;
            if (Unit.progress != 1 && Unit.progress != 2) {
                pauseBoxY = 18;
                softKeyY = 63;
                topPanelY = 0;
                bottomPanelY = 54;
            } else {
                pauseBoxY = 60;
                softKeyY = 106;
                topPanelY = 42;
                bottomPanelY = 54;
                target.translate(0, -42);
            }
        }

        activeGraphics = target;
        // Tiles are drawn first, so units and the bar paint over freshly restored cells.
        Graphics graphics = offscreenImage.getGraphics();
        renderTiles(graphics);
        renderObjects(graphics);
        if (!isTitleFlow) {
            if (Unit.player != null) {
                renderSprite(graphics, Unit.player, Unit.kindInfo[Unit.player.unitKind & 0xff]);
                // Decides which strip this frame's panels use, from the player position after the
                // units moved.
                playerCentered = Unit.player.posY > panelSwitchY;
            }

            renderHealthBar(graphics);
        }

        Graphics screen = activeGraphics;
        // Offsetting by the negative translation makes this clip the screen's own 96 by 65 area,
        // whatever the scroll.
        screen.setClip(-screen.getTranslateX(), -screen.getTranslateY(), 96, 65);
        screen.setColor(0);
        screen.fillRect(-screen.getTranslateX(), -screen.getTranslateY(), 96, 65);
        screen.drawImage(offscreenImage, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws the panel strip that playerCentered picks and the current line of currentMessage on
     * it. A leading '*', '@' or '^' picks cyanColor, yellowColor or whiteColor and is not drawn.
     * The map rows under the strip are marked dirty.
     */
    private static void renderMessage(Graphics graphics) {
        graphics.setColor(backgroundColor);
        int panelY = offsetY + (playerCentered ? topPanelY : bottomPanelY);
        graphics.fillRect(offsetX, panelY, mapPixelWidth, panelHeight);
        // With panelY 28 and tileSize 5, rows start at 28 / 5 = 5 and span (13 + 3) / 5 = 3 rows,
        // plus 1 for the top strip, so rows 5 to 8 are marked.
        markDirty(0, (panelY - mapOriginY) / tileSize, 22, (panelHeight + (panelY - mapOriginY) % tileSize) / tileSize + (playerCentered ? 1 : 0));
        if (currentMessage != null && messageCursor >= 0) {
            // The line runs to the next ':' or to the end of the text.
            int end = currentMessage.indexOf(58, messageCursor + 1);
            if (end == -1) {
                end = currentMessage.length();
            }

            boolean hasMarker = true;
            switch (currentMessage.charAt(messageCursor)) {
                case '*':
                    messageColorValue = cyanColor;
                    break;
                case '@':
                    messageColorValue = yellowColor;
                    break;
                case '^':
                    messageColorValue = whiteColor;
                    break;
                default:
                    hasMarker = false;
                    break;
            }

            // For "@Free at last!:Now" at cursor 0, end is 14, so 13 characters from index 1 are
            // drawn: "Free at last!".
            int length = end - messageCursor;
            int start = messageCursor;
            if (hasMarker) {
                length--;
                start++;
            }

            graphics.setFont(plainFont);
            graphics.setColor(messageColorValue);
            if (length > 0) {
                graphics.drawSubstring(currentMessage, start, length, lineCenterX, messageTextOffsetY + panelY, messageAnchor);
            }
        }
    }

    /**
     * Draws a black strip with "Menu" at the right soft key and "Resume" at the left, then the
     * double-bordered PAUSED box. The box uses the pauseBoxX and pauseBoxY that renderLevel set
     * for this frame, and a width fixed here at 90.
     */
    private static void renderPauseMenu(Graphics graphics) {
        pauseBoxWidth = 90;
        graphics.setColor(blackColor);
        graphics.fillRect(0, pauseBoxY + 36, 110, 15);
        renderPauseButtons(graphics, "Menu", "Resume");
        graphics.setFont(boldFont);
        graphics.setColor(blackColor);
        graphics.fillRect(pauseBoxX, pauseBoxY, pauseBoxWidth, pauseBoxHeight);
        graphics.setColor(textColor);
        graphics.drawRect(pauseBoxX, pauseBoxY, pauseBoxWidth, pauseBoxHeight);
        graphics.drawRect(pauseBoxX + 2, pauseBoxY + 2, pauseBoxWidth - 4, pauseBoxHeight - 4);
        graphics.drawString("PAUSED", titleCenterX, pauseBoxY + (pauseBoxHeight + menuLineHeight) / 2, 33);
    }

    /**
     * Draws the title image, an optional header and one row per item. The selected row is
     * highlighted, and disabled rows are greyed even when selected. The first label goes to the
     * right soft key and the second to the left, through renderFooter.
     */
    private static void renderMenu(Graphics graphics, String leftLabel, String rightLabel, String header, String[] items, boolean[] enabled, int selected) {
        graphics.setColor(blackColor);
        graphics.fillRect(offsetX, offsetY, screenWidth, screenHeight);
        // A dropped title image is reloaded here, after unflagged images are freed to make room.
        if (titleImage == null) {
            releaseUnusedImages();

            try {
                titleImage = Image.createImage("/a.png");
            } catch (Exception e) {
            }
        }

        graphics.drawImage(titleImage, iconX, iconY, iconAnchor);
        int y = titleY;
        if (header != null) {
            graphics.setColor(headerColor);
            graphics.setFont(boldFont);
            graphics.drawString(header, menuCenterX, y, centerAnchor);
            y += headerSpacing;
        }

        for (int i = 0; i < items.length; i++) {
            if (i == selected) {
                graphics.setColor(highlightColor);
                graphics.setFont(selectedFont);
            } else {
                graphics.setColor(textColor);
                graphics.setFont(plainFont);
            }

            int length = items[i].length();
            int start = 0;
            if (enabled != null && !enabled[i]) {
                graphics.setColor(disabledColor);
                graphics.setFont(plainFont);
            }

            graphics.drawSubstring(items[i], start, length, messageCenterX, y, itemAnchor);
            y += lineHeight;
        }

        renderFooter(graphics, leftLabel, rightLabel);
    }

    /**
     * The first label is drawn at the right footer position and the second at the left one.
     */
    private static void renderFooter(Graphics graphics, String rightLabel, String leftLabel) {
        graphics.setColor(buttonTextColor);
        graphics.setFont(plainFont);
        graphics.drawString(rightLabel, footerRightX, footerY, footerRightAnchor);
        graphics.drawString(leftLabel, footerLeftX, footerY, footerLeftAnchor);
    }

    /**
     * Requests a repaint and blocks until it has been serviced, so render sees state that is
     * already updated.
     */
    public static void repaintDisplay() {
        display.repaint();
        display.serviceRepaints();
    }

    /**
     * The map is 22 by 22 cells, one byte per cell in levelMap[room]. Unit.tileIndexMap
     * turns each byte into an index into a sheet 16 tiles wide. Only flagged cells inside the
     * dirty rectangle are drawn unless redrawAll is set. lastFacingState holds the last drawn room
     * here, so a room change forces a full redraw.
     */
    private static void renderTiles(Graphics graphics) {
        byte room = Unit.currentLevel;
        if (room != lastFacingState) {
            redrawAll = true;
            lastFacingState = room;
        }

        int imageIndex;
        // Progress 3 and 4 use image slot 6, other progress values slot 3.
        switch (Unit.progress) {
            case 3:
            case 4:
                imageIndex = 6;
                break;
            default:
                imageIndex = 3;
                break;
        }

        Image image = tileImages[imageIndex];
        if (image == null) {
            try {
                tileImages[imageIndex] = Image.createImage(tileNames[imageIndex] + ".png");
                image = tileImages[imageIndex];
            } catch (Exception e) {
            }
        }

        // A full redraw widens the rectangle to all 22 by 22 cells.
        if (redrawAll) {
            dirtyMinX = 0;
            dirtyMaxX = 22;
            dirtyMinY = 0;
            dirtyMaxY = 22;
        }

        byte[] roomTiles = Unit.levelMap[Unit.currentLevel];

        for (byte x = dirtyMinX; x < dirtyMaxX; x++) {
            for (byte y = dirtyMinY; y < dirtyMaxY; y++) {
                int cell = y * 22 + x;
                if (redrawAll || dirtyTiles[cell]) {
                    byte tile = roomTiles[cell];
                    // Only the low byte of the mapped value picks the sheet tile: an entry of 293
                    // (37 | 1 << 8) draws tile 37.
                    short sheetIndex = (short) (Unit.tileIndexMap[tile & 0xff] & 0xff);
                    int sourceX = sheetIndex % 16 * tileSize;
                    int sourceY = sheetIndex / 16 * tileSize;
                    int drawY = y * tileSize + mapOriginY - sourceY;
                    // The whole sheet is drawn offset so the wanted tile lands in the cell, and
                    // the clip hides the rest. For tile 37 at cell (3, 4) with mapOriginX -7, the
                    // source is (25, 10), the clip (8, 20, 5, 5) and the image origin (-17, 10).
                    graphics.setClip(x * tileSize + mapOriginX, drawY + sourceY, tileSize, tileSize);
                    graphics.drawImage(image, x * tileSize + mapOriginX - sourceX, drawY, Graphics.TOP | Graphics.LEFT);
                }
            }
        }

        // Leaves the clip covering the whole map for the sprite drawing that follows.
        graphics.setClip(mapOriginX, 0, mapPixelWidth, mapPixelHeight);

        // Flags are cleared only inside the rectangle; markDirty keeps every flagged cell inside
        // it.
        for (int x = dirtyMinX; x < dirtyMaxX; x++) {
            for (int y = dirtyMinY; y < dirtyMaxY; y++) {
                dirtyTiles[y * 22 + x] = false;
            }
        }

        // Marks set after this, by sprites, panels and the bar, decide what the next frame
        // redraws.
        dirtyMinX = 22;
        dirtyMaxX = 0;
        dirtyMinY = 22;
        dirtyMaxY = 0;
        redrawAll = false;
    }

    /**
     * Bits 8 to 15 of packed select the animation sequence. The frame is step modulo the
     * sequence length. frameIndexTable stores segments relative to the group start, so the group's
     * first segment is added back. Each part is clipped to its tile rectangle within its source
     * image. Afterwards the sprite's bounding box, in cells, is marked dirty so the map under it
     * is redrawn next frame.
     */
    private static void renderSprite(Graphics graphics, Unit unit, int packed) {
        int step = unit.stepCount;
        boolean facingLeft = unit.facingLeft;
        short sequence = (short) ((packed & 0xff00) >> 8);
        byte imageOverride = unit.imageOverride;
        short posX = unit.posX;
        short posY = unit.posY;
        byte group = sequenceGroupIds[sequence];
        // For step 7 in a 3-frame sequence starting at frame 20, entry 20 + 7 % 3 = 21 is read; if
        // it holds 2 and the group starts at segment 40, segment 42 is drawn.
        int segment = frameIndexTable[step % sequenceLength[sequence] + sequenceStartIndex[sequence]] + groupSegmentStart[group];
        short partTotal = (short) segmentPartCount[segment];
        short firstPart = segmentPartStart[segment];
        byte originX = groupOriginX[group];
        byte originY = groupOriginY[group];
        int mirror = facingLeft ? 2 : 0;

        for (int i = 0; i < partTotal; i++) {
            int part = i + firstPart;
            short tile = partTileIndex[part];
            byte flags = partFlags[part];
            // Facing left toggles bit 1: a part with flags 1 draws with transform 3, one with
            // flags 2 draws with transform 0.
            int transform = flags & 3 ^ mirror;
            // When unit.imageOverride is non-negative it replaces the part's image, except for
            // parts that have flag bit 4 set.
            byte imageIndex = imageOverride >= 0 && (flags & 4) <= 0 ? imageOverride : tileSourceIndex[tile];
            // Each part has a separate X offset for each facing, picked the same way as in
            // computeBounds.
            int x = posX - originX + partOffsetX[part * 2 + (facingLeft ? 0 : 1)];
            int y = posY - originY + partOffsetY[part];
            byte width = tileWidths[tile];
            byte height = tileHeights[tile];
            Image image = tileImages[imageIndex];
            if (image == null) {
                try {
                    tileImages[imageIndex] = Image.createImage(tileNames[imageIndex] + ".png");
                    image = tileImages[imageIndex];
                } catch (Exception e) {
                }
            }

            if (tileNames[imageIndex].equals("e")) {
                System.out.println("imageIndex:" + imageIndex + ", name:" + tileNames[imageIndex]);
            }

            int drawX = x + mapOriginX;
            int drawY = y + mapOriginY;
            int sourceX = tileClipX[tile] & 0xff;
            int sourceY = tileClipY[tile] & 0xff;
            // The clip is saved because clipRect below narrows it; the finally block restores it
            // so the next part is not cut by this one.
            int savedClipWidth = graphics.getClipWidth();
            int savedClipHeight = graphics.getClipHeight();
            int savedClipX = graphics.getClipX();
            int savedClipY = graphics.getClipY();

            try {
                if (image != null) {
                    graphics.clipRect(drawX, drawY, width, height);
                    int imageY;
                    // Bit 0 mirrors the source rectangle vertically and bit 1 horizontally before
                    // placement. For example, with a 64-pixel-wide image, sourceX 10 and width 8,
                    // a horizontal flip moves the source to 64 - 10 - 8 = 46, so imageX is drawX -
                    // 46.
                    if ((transform & 1) == 1) {
                        imageY = drawY - (image.getHeight() - sourceY - height);
                    } else {
                        imageY = drawY - sourceY;
                    }

                    int imageX;
                    if ((transform & 2) == 2) {
                        imageX = drawX - (image.getWidth() - sourceX - width);
                    } else {
                        imageX = drawX - sourceX;
                    }

                    int manipulation;
                    switch (transform & 3) {
                        case 1:
                            manipulation = 16384;
                            break;
                        case 2:
                            manipulation = 8192;
                            break;
                        case 3:
                            manipulation = 24576;
                            break;
                        default:
                            manipulation = 0;
                            break;
                    }

                    // For these three kind values, a left-facing sprite is drawn one pixel higher.
                    if (facingLeft && (packed == 84149248 || packed == 16846592 || packed == 151062528)) {
                        imageY--;
                    }

                    // DirectUtils draws the image with the flip chosen above; the clip limits the
                    // draw to the part's own rectangle.
                    DirectUtils.getDirectGraphics(graphics).drawImage(image, imageX, imageY, Graphics.TOP | Graphics.LEFT, manipulation);
                }
            } finally {
                graphics.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
            }
        }

        // The bounding box is computed from the same sequence, step and facing as the parts just
        // drawn.
        layoutSprite(sequence, facingLeft, step, posX, posY);
        // Pixel bounds become cell bounds: a box at x 12 that is 8 wide gives end (12 + 8 - 1) / 5
        // + 1 = 4 and start 12 / 5 = 2, so cells 2 and 3. Ends are capped at 22 and negative
        // starts become 0.
        int endX = (hitX + hitWidth - 1) / tileSize + 1;
        int endY = (hitY + hitHeight - 1) / tileSize + 1;
        if (endX > 22) {
            endX = 22;
        }

        if (endY > 22) {
            endY = 22;
        }

        hitX = (short) (hitX < 0 ? 0 : hitX / tileSize);
        hitY = (short) (hitY < 0 ? 0 : hitY / tileSize);
        hitWidth = (short) (endX - hitX);
        hitHeight = (short) (endY - hitY);
        markDirty(hitX, hitY, hitWidth, hitHeight);
    }

    /**
     * Draws the current room's units in slot order and stops at the first empty slot, so units
     * after a gap are not drawn.
     */
    private static void renderObjects(Graphics graphics) {
        Unit[] units = Unit.levelUnits[Unit.currentLevel];

        for (byte i = 0; i < units.length; i++) {
            Unit unit = units[i];
            if (unit == null) {
                return;
            }

            renderSprite(graphics, unit, Unit.kindInfo[unit.unitKind & 0xff]);
        }
    }

    /**
     * Shows the bar while it shrinks toward the health-derived width and then for a red settled
     * phase. When the phase ends it is hidden, and its cells are marked dirty so the map covers it
     * again.
     */
    private static void renderHealthBar(Graphics graphics) {
        int targetWidth = healthBarMaxWidth * Unit.player.health / Unit.player.maxHealth;
        int difference = healthBarCurrentWidth - targetWidth;
        boolean visible = false;
        boolean finished = false;
        if (difference > 0 || blinkCountdown > 0) {
            visible = true;
            if (difference > 0) {
                // shrink the bar halfway towards the new value each frame
                graphics.setColor(healthColor);
                // The gap shrinks to (gap - 1) / 2 each frame: from 58 toward 34 the width goes
                // 45, 39, 36, 34. Reaching the target starts the red phase of blinkInterval
                // frames.
                int remaining = (difference - 1) / 2;
                healthBarCurrentWidth = targetWidth + remaining;
                if (remaining == 0) {
                    blinkCountdown = blinkInterval;
                }
            } else {
                graphics.setColor(redColor);
                blinkCountdown--;
                // The frame that counts down to 0 draws nothing and only marks the area dirty.
                if (blinkCountdown == 0) {
                    visible = false;
                    finished = true;
                }
            }
        }

        if (visible) {
            int panelY = playerCentered ? topPanelY : bottomPanelY;
            graphics.fillRect(healthBarX, healthBarY + panelY, healthBarCurrentWidth, healthBarHeight);
            graphics.setColor(dimColor);
            graphics.fillRect(healthBarX + healthBarCurrentWidth, healthBarY + panelY, healthBarMaxWidth - healthBarCurrentWidth, healthBarHeight);
            graphics.setColor(borderColor);
            graphics.drawRect(healthBarX, healthBarY + panelY, healthBarMaxWidth, healthBarHeight);
        }

        if (finished || visible) {
            int panelY = playerCentered ? topPanelY : bottomPanelY;
            // With healthBarX 5, mapOriginX -7 and the bar at Y 32 on the top strip, this marks 13
            // cells from column 2 and 2 rows from row 6.
            markDirty((healthBarX - mapOriginX) / tileSize, (healthBarY + panelY - mapOriginY) / tileSize,
                    (healthBarMaxWidth + (healthBarX - mapOriginX) % tileSize) / tileSize + 1,
                    (healthBarHeight + (healthBarY + panelY - mapOriginY) % tileSize) / tileSize + 1);
        }
    }

    /**
     * Grows the dirty rectangle to include the given cells and, unless a full redraw is already
     * pending, flags each of them. Callers pass cell coordinates; rows and columns must stay
     * inside 0 to 21 for the flag index to be valid.
     */
    private static void markDirty(int minX, int minY, int tileW, int tileH) {
        if (minX < dirtyMinX) {
            dirtyMinX = (byte) minX;
        }

        if (minX + tileW > dirtyMaxX) {
            dirtyMaxX = (byte) (minX + tileW);
        }

        if (minY < dirtyMinY) {
            dirtyMinY = (byte) minY;
        }

        if (minY + tileH > dirtyMaxY) {
            dirtyMaxY = (byte) (minY + tileH);
        }

        if (!redrawAll) {
            for (int x = 0; x < tileW; x++) {
                for (int y = 0; y < tileH; y++) {
                    dirtyTiles[(minY + y) * 22 + minX + x] = true;
                }
            }
        }
    }

    /**
     * Stream positions count from the start of the file, index table included. An open
     * stream is closed before the file is opened in its place.
     */
    private static void openResource(byte resourceId) throws Exception {
        if (dataStream != null) {
            dataStream.close();
        }

        // Each path starts with '/', so it is looked up from the root of the application's
        // resources.
        InputStream input = instance.getClass().getResourceAsStream(resourcePaths[resourceId]);
        dataStream = new DataInputStream(input);
        streamPosition = 0;
        loadedResourceFile = resourceId;
    }

    /**
     * Positions the shared stream at the start of a chunk and sets streamEnd to the chunk's end.
     * The first use of a file opens it and reads its header: a byte count, then that many unsigned
     * shorts, the chunk offsets. Moving forward within the open file reads through the gap; a
     * chunk that lies behind the current position, or in another file, reopens the file. Chunk 66,
     * for example, is chunk 2 of file 1.
     */
    private static void loadLevelChunk(byte chunkId) throws Exception {
        // the top two bits select the resource file, the rest the chunk within it
        byte file = (byte) (chunkId >> 6);
        byte chunk = (byte) (chunkId & 0x3f);
        if (levelIndexTable[file] == null) {
            openResource(file);
            byte count = readByte();
            levelIndexTable[file] = new int[count];

            for (int i = 0; i < count; i++) {
                levelIndexTable[file][i] = readShort() & 0xffff;
            }
        }

        // A DataInputStream can't move backwards, so a chunk behind the read position means
        // reopening the file and reading forward from its start.
        if (loadedResourceFile != file || levelIndexTable[file][chunk] < streamPosition) {
            openResource(file);
        }

        // streamEnd marks where the chunk's records stop; the loaders read until streamPosition
        // reaches it. skip may stop short, so the bytes up to the chunk are read instead.
        dataStream.readFully(new byte[levelIndexTable[file][chunk] - streamPosition]);
        streamPosition = levelIndexTable[file][chunk];
        // Because the next offset ends this chunk, the last offset in a header only closes the
        // chunk before it.
        streamEnd = levelIndexTable[file][chunk + 1];
    }

    /**
     * Marks no file open, so the next loadLevelChunk reopens its file. A failed close, or a stream
     * that is already null, is ignored.
     */
    private static void closeStream() {
        loadedResourceFile = -1;

        try {
            dataStream.close();
        } catch (Exception e) {
        }

        dataStream = null;
    }

    /**
     * Each read helper adds the size it reads to streamPosition, keeping it equal to the offset in
     * the file.
     */
    private static byte readByte() throws Exception {
        streamPosition++;
        return dataStream.readByte();
    }

    private static short readUByte() throws Exception {
        streamPosition++;
        return (short) dataStream.readUnsignedByte();
    }

    private static boolean readBoolean() throws Exception {
        streamPosition++;
        return dataStream.readBoolean();
    }

    private static short readShort() throws Exception {
        streamPosition += 2;
        return dataStream.readShort();
    }

    private static int readInt() throws Exception {
        streamPosition += 4;
        return dataStream.readInt();
    }

    private static long readLong() throws Exception {
        streamPosition += 8;
        return dataStream.readLong();
    }

    /**
     * Bytes are decoded with the platform's default character encoding.
     */
    private static String readString() throws Exception {
        return new String(readBytes());
    }

    /**
     * A signed short gives the length, followed by that many bytes.
     */
    private static byte[] readBytes() throws Exception {
        byte[] data = new byte[readShort()];
        dataStream.readFully(data);
        streamPosition += data.length;
        return data;
    }

    /**
     * Fills the whole array, so the array's length decides how many bytes the record holds.
     */
    private static void readInto(byte[] target) throws Exception {
        dataStream.readFully(target);
        streamPosition += target.length;
    }

    /**
     * Reads chunk 0 into the tile tables, allocating them on the first call only. Type 1 records
     * name an image slot and its keep flag; type 2 records give a tile's source rectangle in the
     * slot named last. Read errors end loading and leave what was read so far.
     */
    public static void loadTileTable() {
        if (!tablesAllocated) {
            tileNames = new String[10];
            tileLoaded = new boolean[10];
            tileImages = new Image[10];
            tileClipX = new byte[121];
            tileClipY = new byte[121];
            tileWidths = new byte[121];
            tileHeights = new byte[121];
            tileSourceIndex = new byte[121];
            tablesAllocated = true;
        }

        try {
            loadLevelChunk((byte) 0);

            while (streamPosition < streamEnd) {
                switch (readByte()) {
                    case 1:
                        currentTileIndex = readByte();
                        tileNames[currentTileIndex] = readString();
                        tileLoaded[currentTileIndex] = readBoolean();
                        continue;
                    case 2: {
                        short tile = readShort();
                        tileSourceIndex[tile] = currentTileIndex;
                        tileClipX[tile] = readByte();
                        tileClipY[tile] = readByte();
                        tileWidths[tile] = readByte();
                        tileHeights[tile] = readByte();
                        continue;
                    }
                    default:
                        continue;
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * In chunk 1, each entry is a move id, a flag byte, a count and that many byte pairs. The
     * stored flag packs 1 = every pair zero, 2 = every first byte zero, and 4 and 8 = source bits
     * 0 and 1. Example: source flags 2 with the single pair (0, 3) gives 2 | 8 = 10.
     */
    public static void loadMoveTables() {
        try {
            loadLevelChunk((byte) 1);

            while (streamPosition < streamEnd) {
                short move = readShort();
                byte sourceFlags = readByte();
                byte count = readByte();
                byte[] offsetsX = new byte[count];
                byte[] offsetsY = new byte[count];
                boolean flagTwo = (sourceFlags & 2) > 0;
                boolean flagOne = (sourceFlags & 1) > 0;
                boolean allZero = true;
                boolean xZero = true;

                for (int i = 0; i < count; i++) {
                    offsetsX[i] = readByte();
                    offsetsY[i] = readByte();
                    if (offsetsX[i] != 0) {
                        allZero = false;
                        xZero = false;
                    }

                    if (offsetsY[i] != 0) {
                        allZero = false;
                    }
                }

                // An entry with no pairs leaves both checks true, so its stored flag includes 1
                // and 2.
                byte flags = (byte) ((allZero ? 1 : 0) | (xZero ? 2 : 0) | (flagOne ? 4 : 0) | (flagTwo ? 8 : 0));
                Unit.moveOffsetsX[move] = offsetsX;
                Unit.moveOffsetsY[move] = offsetsY;
                Unit.moveFlags[move] = flags;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Allocates the two lookup maps if resetLevelState dropped them, clears all animation buffers,
     * then loads the group chunks for Unit.progress. The maps must exist before loadObjectGroup
     * runs, and objectSlotIndex must stay filled until loadKindInfo has read it.
     */
    public static void loadObjectLayout() {
        if (!objectMapReady) {
            objectIdMap = new short[384];
            objectSlotIndex = new short[188];

            for (int i = 0; i < 188; i++) {
                objectSlotIndex[i] = -1;
            }

            objectMapReady = true;
        }

        resetObjectMap();
        switch (Unit.progress) {
            case 1:
                loadObjectGroup((byte) 2);
                loadObjectGroup((byte) 3);
                loadObjectGroup((byte) 18);
                loadObjectGroup((byte) 25);
                break;
            case 2:
                loadObjectGroup((byte) 2);
                loadObjectGroup((byte) 3);
                loadObjectGroup((byte) 18);
                loadObjectGroup((byte) 21);
                loadObjectGroup((byte) 25);
                break;
            case 3:
                loadObjectGroup((byte) 2);
                loadObjectGroup((byte) 3);
                loadObjectGroup((byte) 18);
                break;
            case 4:
                loadObjectGroup((byte) 2);
                loadObjectGroup((byte) 3);
                break;
            default:
                break;
        }
    }

    /**
     * Clearing the buffers also resets every cursor, so the groups of the new level are numbered
     * from 0.
     */
    private static void resetObjectMap() {
        for (int i = 0; i < 384; i++) {
            objectIdMap[i] = -1;
        }

        clearLevelBuffers();
    }

    /**
     * Records: 3 starts a group with its origin, 5 adds a segment with its parts, and 4 adds a
     * sequence with its frames. objectIdMap turns file segment ids into buffer indices and is
     * wiped whenever a group is flushed, so a sequence can name only segments of its own group
     * that came before it. objectSlotIndex keeps sequence ids for loadKindInfoChunk.
     */
    public static synchronized void loadObjectGroup(byte chunkId) {
        currentGroupIndex = -1;

        try {
            loadLevelChunk(chunkId);

            while (streamPosition < streamEnd) {
                switch (readByte()) {
                    case 3: {
                        // A new group first closes the previous one, computing its bounds and
                        // wiping the segment map.
                        flushObjectGroup();
                        byte originX = readByte();
                        byte originY = readByte();
                        groupCursor++;
                        groupOriginX[groupCursor] = originX;
                        groupOriginY[groupCursor] = originY;
                        currentGroupIndex = groupCursor;
                        continue;
                    }
                    case 4: {
                        byte group = currentGroupIndex;
                        sequenceCursor++;
                        sequenceGroupIds[sequenceCursor] = group;
                        lastSequenceIndex = sequenceCursor;
                        // The sequence's file id is mapped to its buffer index here, for
                        // loadKindInfoChunk to translate later.
                        objectSlotIndex[readShort()] = lastSequenceIndex;
                        byte count = readByte();

                        for (int i = 0; i < count; i++) {
                            addFrame(objectIdMap[readShort()]);
                        }
                        continue;
                    }
                    case 5: {
                        byte group = currentGroupIndex;
                        segmentCursor++;
                        // The segments of a group are contiguous, so the count is the span: a
                        // group starting at segment 40 whose latest segment is 44 holds 5.
                        if (groupSegmentStart[group] < 0) {
                            groupSegmentStart[group] = segmentCursor;
                            groupSegmentCount[group] = 1;
                        } else {
                            groupSegmentCount[group] = (byte) (segmentCursor - groupSegmentStart[group] + 1);
                        }

                        lastSegmentIndex = segmentCursor;
                        objectIdMap[readShort()] = lastSegmentIndex;
                        byte count = readByte();

                        for (int i = 0; i < count; i++) {
                            addPart(lastSegmentIndex, readShort(), readByte(), readByte(), readByte(), readByte());
                        }
                        continue;
                    }
                    default:
                        continue;
                }
            }

            // The last group in the chunk has no following type 3 record, so it is closed here.
            flushObjectGroup();
        } catch (Exception e) {
        }
    }

    /**
     * Computes both facings' bounds for the group just loaded, then forgets the group's segment
     * ids. Does nothing when no group is open.
     */
    private static void flushObjectGroup() {
        if (currentGroupIndex >= 0) {
            computeBounds(currentGroupIndex, true);
            computeBounds(currentGroupIndex, false);
            currentGroupIndex = -1;

            for (int i = 0; i < 384; i++) {
                objectIdMap[i] = -1;
            }
        }
    }

    /**
     * Zeroes every kind entry, then packs each kind's drawing info from the chunks for
     * Unit.progress. Kinds not listed in any chunk keep 0, which selects sequence 0.
     */
    public static void loadKindInfo() {
        for (int i = 0; i < Unit.kindInfo.length; i++) {
            Unit.kindInfo[i] = 0;
        }

        switch (Unit.progress) {
            case 1:
                loadKindInfoChunk((byte) 4);
                loadKindInfoChunk((byte) 5);
                loadKindInfoChunk((byte) 6);
                loadKindInfoChunk((byte) 7);
                loadKindInfoChunk((byte) 19);
                loadKindInfoChunk((byte) 26);
                break;
            case 2:
                loadKindInfoChunk((byte) 4);
                loadKindInfoChunk((byte) 5);
                loadKindInfoChunk((byte) 6);
                loadKindInfoChunk((byte) 7);
                loadKindInfoChunk((byte) 19);
                loadKindInfoChunk((byte) 22);
                loadKindInfoChunk((byte) 26);
                break;
            case 3:
                loadKindInfoChunk((byte) 4);
                loadKindInfoChunk((byte) 5);
                loadKindInfoChunk((byte) 6);
                loadKindInfoChunk((byte) 7);
                loadKindInfoChunk((byte) 19);
                break;
            case 4:
                loadKindInfoChunk((byte) 4);
                loadKindInfoChunk((byte) 5);
                loadKindInfoChunk((byte) 6);
                loadKindInfoChunk((byte) 7);
                break;
            default:
                break;
        }
    }

    /**
     * Each record is two bytes that go to bits 24 to 31 and 16 to 23, a file sequence id
     * translated through objectSlotIndex into bits 8 to 15, and the kind index. renderSprite later
     * reads the sequence back from bits 8 to 15.
     */
    public static synchronized void loadKindInfoChunk(byte chunkId) {
        try {
            loadLevelChunk(chunkId);

            while (streamPosition < streamEnd) {
                // Java evaluates the left operand first, so the first byte read lands in the top
                // bits: bytes 2 and 5 with sequence 12 give (2 << 24) | (5 << 16) | (12 << 8). An
                // unmapped slot gives 255 in the sequence byte.
                int state = (readByte() & 0xff) << 24 | (readByte() & 0xff) << 16;
                short slot = readUByte();
                state = state | (objectSlotIndex[slot] & 0xff) << 8;
                short index = readShort();
                Unit.kindInfo[index & 0xff] = state;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Drops every kind's state list and rule tables, including the shared entry at
     * objectSlotCount.
     */
    private static void clearLevelTables() {
        for (int i = 0; i < objectSlotCount; i++) {
            levelStateTable[i] = null;
        }

        for (int i = 0; i <= objectSlotCount; i++) {
            Unit.ruleTable[i] = (byte[][]) null;
            Unit.ruleValues[i] = (int[][]) null;
            Unit.stateKinds[i] = null;
            Unit.stateTimers[i] = null;
        }
    }

    /**
     * Loads only the per-level script chunk for Unit.progress, after clearing the old tables.
     */
    public static void loadStateTables() {
        clearLevelTables();
        switch (Unit.progress) {
            case 1:
                loadLevelScript((byte) 12);
                break;
            case 2:
                loadLevelScript((byte) 13);
                break;
            case 3:
                loadLevelScript((byte) 14);
                break;
            case 4:
                loadLevelScript((byte) 15);
                break;
            default:
                break;
        }
    }

    /**
     * Loads the shared unit script, chunk 16, and then the chunks for Unit.progress, after
     * clearing the old tables. Record 20 of chunk 16 must come before any record 6 that uses its
     * kind.
     */
    public static void loadStatesForLevel() {
        clearLevelTables();
        loadLevelScript((byte) 16);
        switch (Unit.progress) {
            case 1:
                loadLevelScript((byte) 17);
                loadLevelScript((byte) 20);
                loadLevelScript((byte) 27);
                loadLevelScript((byte) 8);
                break;
            case 2:
                loadLevelScript((byte) 17);
                loadLevelScript((byte) 20);
                loadLevelScript((byte) 27);
                loadLevelScript((byte) 9);
                break;
            case 3:
                loadLevelScript((byte) 23);
                loadLevelScript((byte) 20);
                loadLevelScript((byte) 10);
                break;
            case 4:
                loadLevelScript((byte) 24);
                loadLevelScript((byte) 11);
                break;
            default:
                break;
        }
    }

    /**
     * Runs one level script chunk record by record: the first byte is the record type, and the
     * bytes that follow depend on it. Records place units, set links, rule tables and event flags,
     * and store events in Unit. A type without a case consumes no further bytes. Any exception,
     * such as a missing state or link target, ends the chunk silently.
     */
    private static void loadLevelScript(byte scriptId) {
        try {
            loadLevelChunk(scriptId);

            while (streamPosition < streamEnd) {
                switch (readByte()) {
                    case 6: {
                        boolean solid;
                        boolean targetable;
                        // The byte selects solid and targetable: 0 gives false and true, 1 true and
                        // false, 2 false and false, 3 true and true; other values act like 0.
                        switch (readByte()) {
                            case 0:
                                solid = false;
                                targetable = true;
                                break;
                            case 1:
                                solid = true;
                                targetable = false;
                                break;
                            case 2:
                                solid = false;
                                targetable = false;
                                break;
                            case 3:
                                solid = true;
                                targetable = true;
                                break;
                            default:
                                solid = false;
                                targetable = true;
                                break;
                        }

                        byte kind = readByte();
                        byte stateId = readByte();
                        byte state = -1;
                        // states below 7 are shared, the rest are looked up in the kind's state list
                        if (stateId >= 0 && stateId < 7) {
                            state = stateId;
                        } else {
                            // A kind with states above 6 needs its state list, loaded by record
                            // 20, before this record. For example, state id 42 at position 2 of
                            // the list becomes state 9.
                            for (int i = 0; state == -1 && i < levelStateTable[kind & 0xff].length; i++) {
                                if (stateId == levelStateTable[kind & 0xff][i]) {
                                    state = (byte) (i + 7);
                                }
                            }

                            if (state == -1) {
                                throw new RuntimeException("Could not find state in array");
                            }
                        }

                        boolean facing = readBoolean();
                        // facing, read just before, is used both to convert the X byte and as a
                        // constructor argument.
                        Unit unit = new Unit(readByte(), false, solid, targetable, Unit.stateKinds[kind & 0xff][state & 0xff], readByte(), Unit.toPosX(readByte(), facing),
                                Unit.toPosY(readByte()), facing, state, readByte(), readByte(), readByte(), readByte(), readByte(), (byte) -1, (byte) -1, kind);
                        unit.imageOverride = readByte();
                        byte room = readByte();
                        Unit[] roomUnits = Unit.levelUnits[room];
                        int count = roomUnits.length;

                        // The unit goes into the room's first free slot; when every slot is taken,
                        // it is not placed.
                        for (int i = 0; i < count; i++) {
                            if (roomUnits[i] == null) {
                                roomUnits[i] = unit;
                                break;
                            }
                        }
                        continue;
                    }
                    case 7:
                        linkTargetId = readInt();

                        for (int i = 0; i < pendingIds.length; i++) {
                            pendingIds[i] = -1;
                        }
                        continue;
                    case 8:
                        for (int i = 0; i < pendingIds.length; i++) {
                            if (pendingIds[i] == -1) {
                                pendingIds[i] = readInt();
                                break;
                            }
                        }
                        continue;
                    case 9: {
                        int count;
                        // Counts pending ids up to the first -1, so a list of 1, 2 and -1 links
                        // two units.
                        for (count = 0; count < pendingIds.length && pendingIds[count] != -1; count++) {
                        }

                        int[] links = new int[count];

                        for (int i = 0; i < links.length; i++) {
                            links[i] = pendingIds[i];
                        }

                        int index = 0;
                        Unit target;
                        // The target is searched for in levels 0 to 10 (levelCount -
                        // 1).
                        for (target = null; target == null && index < levelCount; target = Unit.findUnit(index++, linkTargetId)) {
                        }

                        target.linkedUnits = links;
                        continue;
                    }
                    case 10: {
                        boolean facing = readBoolean();
                        Unit unit = new Unit((byte) -1, true, false, true, readByte(), readByte(), Unit.toPosX(readByte(), facing), Unit.toPosY(readByte()), facing,
                                (byte) -1, 0, 0, (byte) 0, (byte) 0, (byte) 0, readByte(), readByte(), objectSlotCount);
                        unit.hasWeapon = readBoolean();
                        Unit.registerUnit(unit);
                        continue;
                    }
                    case 11: {
                        boolean facing = readBoolean();
                        Unit unit = new Unit((byte) -1, true, false, true, readByte(), readByte(), Unit.toPosX(readByte(), facing), Unit.toPosY(readByte()), facing,
                                (byte) -1, 0, 0, (byte) 0, (byte) 0, (byte) 0, readByte(), readByte(), objectSlotCount);
                        unit.hasWeapon = readBoolean();
                        int unitIndex = Unit.addUnit(unit);
                        objectFlags = 1;
                        // The unit's index goes to the high half of the flags, with 1 in the low
                        // bits: index 3 gives 1 | 3 << 16 = 196609.
                        objectFlags |= unitIndex << 16;
                        continue;
                    }
                    case 12:
                    case 14:
                        Unit.storeEvent(readByte(), readByte(), readByte(), objectFlags);
                        continue;
                    case 13:
                        // This break, and the one for record 22, leads to the reset of objectFlags
                        // after the switch; every other case continues the loop directly.
                        objectFlags = -1;
                        break;
                    case 15:
                        Unit.storeEvent(readByte(), readByte(), readByte(), 2);
                        continue;
                    case 16:
                        // The event's three bytes come first, then three flag bytes placed at bits
                        // 4, 8 and 16 above a base of 4.
                        Unit.storeEvent(readByte(), readByte(), readByte(), 4 | readByte() << 4 | readByte() << 8 | readByte() << 16);
                        continue;
                    case 17: {
                        byte first = readByte();
                        byte second = readByte();
                        // The stream holds the event's second and third bytes before its first
                        // one: bytes a, b, c and d give storeEvent(c, a, b, 5 | d << 8).
                        Unit.storeEvent(readByte(), first, second, 5 | readByte() << 8);
                        continue;
                    }
                    case 18:
                        Unit.currentLevel = readByte();
                        // -1 means no player is taken from the unit list when the level starts.
                        Unit.maxLevel = -1;
                        continue;
                    case 19: {
                        int slotId = readByte() - 19;
                        // Slot ids are stored minus 19: bytes 25 and 2 give id 6 and value 3 | 2
                        // << 8 = 515. The pair goes into the first entry still marked -1.
                        int slotValue = 3 | readByte() << 8;

                        for (int i = 0; i < Unit.unitSlotIds.length; i++) {
                            if (Unit.unitSlotIds[i] == -1) {
                                Unit.unitSlotIds[i] = slotId;
                                Unit.unitSlots[i] = slotValue;
                                break;
                            }
                        }
                        continue;
                    }
                    case 20: {
                        byte kind = readByte();
                        // For each rule, the rule gives a count, then that many pairs of a byte
                        // and an int, stored side by side in rules and values.
                        short ruleCount = readShort();
                        byte[][] rules = new byte[ruleCount][];
                        int[][] values = new int[ruleCount][];

                        for (int i = 0; i < ruleCount; i++) {
                            byte count = readByte();
                            rules[i] = new byte[count];
                            values[i] = new int[count];

                            for (int j = 0; j < count; j++) {
                                rules[i][j] = readByte();
                                values[i][j] = readInt();
                            }
                        }

                        byte[] tiles = readBytes();
                        byte[] timers = readBytes();
                        // Kind -1 holds the shared tables, kept at index objectSlotCount, plus the
                        // list of unit rule byte arrays; it carries no state list.
                        if (kind == -1) {
                            Unit.unitRules = new byte[readShort()][];

                            for (int i = 0; i < Unit.unitRules.length; i++) {
                                Unit.unitRules[i] = readBytes();
                            }

                            Unit.ruleTable[objectSlotCount] = rules;
                            Unit.ruleValues[objectSlotCount] = values;
                            Unit.stateKinds[objectSlotCount] = tiles;
                            Unit.stateTimers[objectSlotCount] = timers;
                            continue;
                        }

                        // Only real kinds carry a state list, which record 6 searches.
                        levelStateTable[kind] = readBytes();
                        Unit.ruleTable[kind] = rules;
                        Unit.ruleValues[kind] = values;
                        Unit.stateKinds[kind] = tiles;
                        Unit.stateTimers[kind] = timers;
                        continue;
                    }
                    case 21:
                        objectFlags = 0;
                        // Sets the flags to two bytes at bits 16 and 8 with a low byte of 0.
                        objectFlags |= readByte() << 16;
                        objectFlags |= readByte() << 8;
                        continue;
                    case 22:
                        break;
                    case 23:
                        Unit.storeEvent(readByte(), readByte(), readByte(), 6);
                        continue;
                    default:
                        continue;
                }

                // Reached only through the break of record 13 or 22.
                objectFlags = -1;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Loads the flag table (chunk 64) and the tile index map (chunk 65) once, keeping them for
     * later levels, then the room maps for Unit.progress. Each table stores a count, then index
     * and value pairs; indexes without a pair keep 0. Any read error stops the loading silently.
     */
    public static void loadMapTables() {
        try {
            if (Unit.flagTable == null) {
                loadLevelChunk((byte) 64);
                Unit.flagTable = new long[256];
                short count = readUByte();

                for (int i = 0; i < count; i++) {
                    Unit.flagTable[readUByte()] = readLong();
                }
            }

            if (Unit.tileIndexMap == null) {
                Unit.tileIndexMap = new short[256];
                loadLevelChunk((byte) 65);
                short count = readUByte();

                for (int i = 0; i < count; i++) {
                    short index = readUByte();
                    short low = readUByte();
                    short high = readUByte();
                    // The map value is stored as a low and a high byte: 37 and 1 give 293.
                    Unit.tileIndexMap[index] = (short) (low | high << 8);
                }
            }

            switch (Unit.progress) {
                case 1:
                    loadLevelMaps((byte) 66);
                    break;
                case 2:
                    loadLevelMaps((byte) 67);
                    break;
                case 3:
                    loadLevelMaps((byte) 68);
                    break;
                case 4:
                    loadLevelMaps((byte) 69);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Each record fills one room: its exits (a neighbour room per nibble), then exactly as many
     * bytes as the room's map and flag arrays hold.
     */
    private static void loadLevelMaps(byte chunkId) throws Exception {
        loadLevelChunk(chunkId);

        // Rooms may come in any order; each record names its own room.
        while (streamPosition < streamEnd) {
            byte room = readByte();
            Unit.levelExits[room] = readShort();
            readInto(Unit.levelMap[room]);
            readInto(Unit.levelFlagIndex[room]);
        }
    }

    /**
     * Clears every text slot, then fills the ones the current level uses; slots a level does not
     * set stay null.
     */
    public static void loadDialogueScript() {
        for (int i = 0; i < Unit.texts.length; i++) {
            Unit.texts[i] = null;
        }

        switch (Unit.progress) {
            case 1:
                loadLevel1Dialogue();
                break;
            case 2:
                loadLevel2Dialogue();
                break;
            case 3:
                loadLevel3Dialogue();
                break;
            case 4:
                loadLevel4Dialogue();
                break;
            default:
                break;
        }
    }

    /**
     * Each text uses ':' between lines, and '@', '*' or '^' as markers that renderMessage shows as
     * yellowColor, cyanColor or whiteColor. wrapText re-breaks each text into lines of at most 18
     * characters, with a new line before each marker.
     */
    private static void loadLevel1Dialogue() {
        setDialogue(0, wrapText("@Framed and Caged!:I've got to bust out:and clear my name!:^~ 9 lives left ~", 18));
        setDialogue(2, wrapText("@They can't keep a:cat in a cage!:Now to find my whip!", 18));
        setDialogue(5, wrapText("@Aaiiyyeee...You got me!", 18));
        setDialogue(17, wrapText("@That's packing more:than a static shock!:^Active electric gates:will hurt!", 18));
        setDialogue(23, wrapText("@Hmm, he's got a gun.:I wonder if I can:catch him catnapping!", 18));
        setDialogue(18, wrapText("@Meow...a crawl space.:Just right for kitty!:^To jump up to a ledge,:stand below facing it,:then press 'Up'", 18));
        setDialogue(20, wrapText("@I've got to move fast!:^Tap 'Left' or 'Right' twice:quickly and hold to run.:Try it standing too.", 18));
        setDialogue(25, wrapText("^To use stairs, stand:in front of the door and:press '5' to enter.", 18));
        setDialogue(22, wrapText("@I need to pull the plug!:^Press '5' on switches:to open gates and doors", 18));
        setDialogue(27, wrapText("@Turrets! A painful way:to skin a cat!:I've got to move:when the turret is:facing the other way.", 18));
        setDialogue(21, wrapText("@More turrets?!:I bet if I crouch:behind this crate:it won't see me.", 18));
        setDialogue(19, wrapText("@Drat! There must be:another way around!", 18));
        setDialogue(26, wrapText("@I'm not leaving here:without my whip!:It's probably downstairs:in the property room.", 18));
        setDialogue(11, wrapText("*Give it up, Catwoman!:We know you stole:the Cat's Eye Diamond:Confess! You'll get time:off for good behavior.:@Meeeoow, I'm never good!:But can I get time off:to do my nails?:*Funny, now move it!", 18));
        setDialogue(12, wrapText("*Lock her up, Nick:Throw away the key!", 18));
        setDialogue(13, wrapText("^Level 1:Prime Suspect", 18));
        setDialogue(14, wrapText("^~ Lake City Police HQ ~", 18));
    }

    /**
     * Same text format as loadLevel1Dialogue; the slot numbers are the ones this level's units
     * refer to through Unit.texts.
     */
    private static void loadLevel2Dialogue() {
        setDialogue(0, wrapText("@Now, to find that whip!:^~ 9 lives left ~", 18));
        setDialogue(2, wrapText("@Free at last!:Now I've got another:rat to catch!", 18));
        setDialogue(5, wrapText("@Aaiiyyeee:Scratch one life!", 18));
        setDialogue(3, wrapText("@Snap! I got my whip!:Now I can really attack!:I should try it now!", 18));
        setDialogue(22, wrapText("@With my whip:I can swing across:large gaps.:^Press '5' to try it", 18));
        setDialogue(24, wrapText("@Purrplexing!", 18));
        setDialogue(21, wrapText("@Darn, more crawling:and climbing ahead...", 18));
        setDialogue(18, wrapText("@What's that camera for?", 18));
        setDialogue(23, wrapText("@This will be close!:The gate opens and:closes on a timer.", 18));
        setDialogue(19, wrapText("@The switch is broken!", 18));
        setDialogue(11, wrapText("^~ Police Property Room ~", 18));
        setDialogue(12, wrapText("@Cops are everywhere!:I'm getting my whip:And getting out of here!", 18));
        setDialogue(13, wrapText("*Help! It's Catwoman:@Not so fast!", 18));
        setDialogue(14, wrapText("@Where is my whip?:*I'll never talk!:@Yes you will,:you just need a:little purrsuasion!", 18));
        setDialogue(15, wrapText("*OK, OK! I'll talk!:It's down the hall.:But we'll stop you!:@Let's see after:you take a Catnap!", 18));
        setDialogue(16, wrapText("^Level 2:Home Free", 18));
    }

    /**
     * Same text format; this level fills fewer slots, and the rest stay null.
     */
    private static void loadLevel3Dialogue() {
        setDialogue(0, wrapText("@These guys are going to:pay for framing me.:^~ 9 lives left ~", 18));
        setDialogue(2, wrapText("@He's setting mousetraps,:trying to stop a cat!:Time to finish this:once and for all.", 18));
        setDialogue(5, wrapText("@Aaiiyyeee:Scratch one life...", 18));
        setDialogue(22, wrapText("@You got to be kidding me!", 18));
        setDialogue(11, wrapText("@These are the thieves:who stole the diamond?!:I must return it!:The diamond gives great:powers to its owner.", 18));
        setDialogue(14, wrapText("^Level 3:Lair of the Sheb'ha", 18));
        setDialogue(15, wrapText("^~ Cult Warehouse ~", 18));
    }

    /**
     * Same text format; slot 2 holds the longest text, which wrapText splits into many lines.
     */
    private static void loadLevel4Dialogue() {
        setDialogue(0, wrapText("@This cult is crazy!:I'm getting the diamond,:and getting out fast!:^~ 9 lives left ~", 18));
        setDialogue(2, wrapText("@Meeeoow...:I'm glad that's over:But maybe I'll hold off:on returning the diamond!:Hey!, I deserve a little,:something for my trouble!:...PUURRRRR...:THE END", 18));
        setDialogue(5, wrapText("@Aaiiyyeee:Scratch one life!", 18));
        setDialogue(17, wrapText("@The ladder is broken.:Must be another way up.", 18));
        setDialogue(11, wrapText("^~ Cult Catacombs ~", 18));
        setDialogue(12, wrapText("@You!...Admit defeat, and:hand over the diamond!:*Cease your interference,:you annoying feline!", 18));
        setDialogue(13, wrapText("@Stop, you fool!:This is madness!:*Ha! Try and stop me!", 18));
        setDialogue(14, wrapText("^Level 4:The Return", 18));
        setDialogue(15, wrapText("@Now you're finished!:*No, I can't fail!:@Could have fooled me!", 18));
    }

    /**
     * Stores one wrapped text in the shared slot table read by Unit.
     */
    private static void setDialogue(int index, String text) {
        Unit.texts[index] = text;
    }

    public static void reloadTiles() {
        loadTileTable();
    }

    /**
     * Drops every image whose keep flag from the tile chunk is false; renderTiles and renderSprite
     * recreate them on first use. Does nothing before loadTileTable has allocated the tables.
     */
    public static void releaseUnusedImages() {
        if (tileImages == null) {
            return;
        }

        for (int i = 0; i < tileImages.length; i++) {
            if (!tileLoaded[i] && tileImages[i] != null) {
                tileImages[i] = null;
            }
        }

        System.gc();
    }

    /**
     * Sizes all animation tables from the given capacities. The bound arrays and partOffsetX hold
     * two entries per segment or part, one for each facing. Clearing right after makes every table
     * start unset.
     */
    public static void allocateLevelBuffers(short sequenceCount, short frameCount, byte groupCount, short segmentCount, short partTotal) {
        sequenceGroupIds = new byte[sequenceCount];
        sequenceStartIndex = new short[sequenceCount];
        sequenceLength = new byte[sequenceCount];
        frameIndexTable = new short[frameCount];
        groupSegmentStart = new short[groupCount];
        groupSegmentCount = new byte[groupCount];
        groupOriginX = new byte[groupCount];
        groupOriginY = new byte[groupCount];
        segmentPartStart = new short[segmentCount];
        segmentPartCount = new byte[segmentCount];
        boundLeft = new byte[segmentCount * 2];
        boundTop = new byte[segmentCount * 2];
        boundWidth = new byte[segmentCount * 2];
        boundHeight = new byte[segmentCount * 2];
        partTileIndex = new short[partTotal];
        partOffsetX = new byte[partTotal * 2];
        partOffsetY = new byte[partTotal];
        partFlags = new byte[partTotal];
        clearLevelBuffers();
    }

    /**
     * Puts every table into its unset state: -1 for starts, tiles and group ids, 0 for counts, and
     * -1 bound widths, which make layoutSprite compute bounds on demand. Cursors go to -1, so the
     * next entry written is 0.
     */
    public static void clearLevelBuffers() {
        for (int i = 0; i < sequenceGroupIds.length; i++) {
            sequenceGroupIds[i] = -1;
            sequenceStartIndex[i] = -1;
            sequenceLength[i] = 0;
        }

        for (int i = 0; i < frameIndexTable.length; i++) {
            frameIndexTable[i] = -1;
        }

        for (int i = 0; i < groupSegmentStart.length; i++) {
            groupSegmentStart[i] = -1;
            groupSegmentCount[i] = 0;
            groupOriginX[i] = 0;
            groupOriginY[i] = 0;
        }

        for (int i = 0; i < segmentPartStart.length; i++) {
            segmentPartStart[i] = -1;
            segmentPartCount[i] = 0;
        }

        for (int i = 0; i < boundLeft.length; i++) {
            boundLeft[i] = 0;
            boundTop[i] = 0;
            boundWidth[i] = -1;
            boundHeight[i] = -1;
        }

        for (int i = 0; i < partTileIndex.length; i++) {
            partOffsetY[i] = 0;
            partTileIndex[i] = -1;
            partFlags[i] = 0;
        }

        for (int i = 0; i < partOffsetX.length; i++) {
            partOffsetX[i] = 0;
        }

        sequenceCursor = -1;
        frameCursor = -1;
        groupCursor = -1;
        segmentCursor = -1;
        partCursor = -1;
    }

    /**
     * Appends one frame to the sequence at sequenceCursor, storing the segment relative to the
     * group at groupCursor. For example, segment 43 in a group starting at 40 is stored as 3. The
     * first frame of a sequence sets its start and later frames extend its length, so a sequence's
     * frames must be added one after another.
     */
    public static short addFrame(short segment) {
        short localSegment = (short) (segment - groupSegmentStart[groupCursor]);
        frameCursor++;
        frameIndexTable[frameCursor] = localSegment;
        if (sequenceStartIndex[sequenceCursor] < 0) {
            sequenceStartIndex[sequenceCursor] = frameCursor;
            sequenceLength[sequenceCursor] = 1;
        } else {
            sequenceLength[sequenceCursor] = (byte) (frameCursor - sequenceStartIndex[sequenceCursor] + 1);
        }

        return frameCursor;
    }

    /**
     * Appends one part to the given segment. The two X offsets go to the facing slots that
     * renderSprite and computeBounds read. As with addFrame, a segment's parts must be added
     * consecutively for the start and count to describe them.
     */
    public static short addPart(short segment, short tile, byte normalOffsetX, byte mirroredOffsetX, byte offsetY, byte flags) {
        partCursor++;
        partTileIndex[partCursor] = tile;
        partOffsetX[partCursor * 2 + 1] = normalOffsetX;
        partOffsetX[partCursor * 2] = mirroredOffsetX;
        partOffsetY[partCursor] = offsetY;
        partFlags[partCursor] = flags;
        if (segmentPartStart[segment] < 0) {
            segmentPartStart[segment] = partCursor;
            segmentPartCount[segment] = 1;
        } else {
            segmentPartCount[segment] = (byte) (partCursor - segmentPartStart[segment] + 1);
        }

        return partCursor;
    }

    /**
     * For each segment of the group, joins its parts' rectangles for one facing into one box and
     * stores it. For example, parts at (-3, 0) sized 6 by 4 and at (1, 2) sized 5 by 6 give left
     * -3, top 0, width 9 and height 8. A segment with no parts gets a 0 by 0 box.
     */
    public static void computeBounds(byte group, boolean facingLeft) {
        short segmentTotal = (short) groupSegmentCount[group];
        short firstSegment = groupSegmentStart[group];

        for (short i = 0; i < segmentTotal; i++) {
            int segment = firstSegment + i;
            int boundIndex = facingLeft ? segment * 2 : segment * 2 + 1;
            short left = 0;
            short top = 0;
            short width = 0;
            short height = 0;
            byte partTotal = segmentPartCount[segment];
            short firstPart = segmentPartStart[segment];

            for (byte j = 0; j < partTotal; j++) {
                int part = firstPart + j;
                short tile = partTileIndex[part];
                if (j == 0) {
                    left = (short) partOffsetX[part * 2 + (facingLeft ? 0 : 1)];
                    top = (short) partOffsetY[part];
                    width = (short) tileWidths[tile];
                    height = (short) tileHeights[tile];
                } else {
                    byte partX = partOffsetX[part * 2 + (facingLeft ? 0 : 1)];
                    short right = (short) (left + width > partX + tileWidths[tile] ? left + width : partX + tileWidths[tile]);
                    short bottom = (short) (top + height > partOffsetY[part] + tileHeights[tile] ? top + height : partOffsetY[part] + tileHeights[tile]);
                    if (partX < left) {
                        left = (short) partX;
                    }

                    if (partOffsetY[part] < top) {
                        top = (short) partOffsetY[part];
                    }

                    width = (short) (right - left);
                    height = (short) (bottom - top);
                }
            }

            boundLeft[boundIndex] = (byte) left;
            boundTop[boundIndex] = (byte) top;
            boundWidth[boundIndex] = (byte) width;
            boundHeight[boundIndex] = (byte) height;
        }
    }

    /**
     * Sets hitX, hitY, hitWidth and hitHeight to the box of the frame shown at this step, placed
     * at (x, y) less the group origin. Bounds still marked -1 are computed for the whole group
     * first.
     */
    public static void layoutSprite(short sequence, boolean facingLeft, int step, int x, int y) {
        byte group = sequenceGroupIds[sequence];
        short segment = (short) (groupSegmentStart[group] + frameIndexTable[step % sequenceLength[sequence] + sequenceStartIndex[sequence]]);
        int boundIndex = facingLeft ? segment * 2 : segment * 2 + 1;
        if (boundWidth[boundIndex] == -1) {
            computeBounds(sequenceGroupIds[sequence], facingLeft);
        }

        hitX = (short) (boundLeft[boundIndex] + x - groupOriginX[group]);
        hitY = (short) (boundTop[boundIndex] + y - groupOriginY[group]);
        hitWidth = (short) boundWidth[boundIndex];
        hitHeight = (short) boundHeight[boundIndex];
    }

    /**
     * Same layout as renderFooter, but at the soft key positions that renderLevel set for the
     * scrolled view.
     */
    private static void renderPauseButtons(Graphics graphics, String rightLabel, String leftLabel) {
        graphics.setColor(buttonTextColor);
        graphics.setFont(plainFont);
        graphics.drawString(rightLabel, softKeyRightX, softKeyY, footerRightAnchor);
        graphics.drawString(leftLabel, softKeyLeftX, softKeyY, footerLeftAnchor);
    }

    /**
     * Scans from index for the next '@', '*' or '^' and returns its position. It returns -1 if
     * none is found before the last character, or if the only one is the last character itself.
     */
    public static int findBreak(int index, StringBuffer buffer) {
        for (; buffer.charAt(index) != '@' && buffer.charAt(index) != '*' && buffer.charAt(index) != '^'
                && index < buffer.length() - 1; index++) {
        }

        return index == buffer.length() - 1 ? -1 : index;
    }

    public static String wrapText(String rawText, int wrapSize) {
        StringBuffer buffer = new StringBuffer(rawText);

        for (int i = 0; i < buffer.length(); i++) {
            if (buffer.charAt(i) == ':') {
                buffer.setCharAt(i, ' ');
            }
        }

        int length = buffer.length();
        // Scanning starts at 1, so a marker at index 0 never counts as a break.
        int position = 1;

        while (position + wrapSize < length) {
            int marker = findBreak(position, buffer);
            if (marker != -1 && marker - position <= wrapSize) {
                // a speaker marker starts a new line
                buffer.setCharAt(marker - 1, ':');
                position = marker + 1;
                continue;
            }

            position += wrapSize;
            // Walks back from the limit to the nearest space, which becomes the line break.
            for (; buffer.charAt(position) != ' '; position--) {
            }

            buffer.setCharAt(position, ':');
            position++;
        }

        // A marker in the final short stretch still gets a line of its own.
        int marker = findBreak(position, buffer);
        if (marker != -1) {
            buffer.setCharAt(marker - 1, ':');
        }

        return buffer.toString();
    }
}
