/*
 * Drives a MIDP game from static state. start runs on a game thread that loads level data and then
 * blocks in waitForSignal, while a java.util.Timer calls run, and so tick, every frameDelay
 * milliseconds to advance play through Actor. screenState decides how handleKey treats a key,
 * whether tick updates the world and what paint draws; the handlers change it through setScreen
 * and wake the game thread when gameStage needs more loading. Level content comes from two
 * resource files split into numbered entries, read forward by seekSection and read helpers that
 * keep streamPos equal to the bytes consumed. loadTileSection builds flat slot, node, group and
 * span tables that drawLayer and selectFrame use to build each sprite from image frames, and tile
 * drawing repaints only the 22 by 22 map cells marked dirty unless fullRedraw is set.
 */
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
 * An instance is only a timer task whose run forwards to the static tick. All game state is
 * static, so the instance made in the static block and those made by startTimer share the same
 * fields.
 */
public class GameController extends TimerTask {
   /**
    * Screen rectangle set by initLayout from the canvas size. The origin stays 0,0 there, and most
    * draw positions and clip rectangles add it.
    */
   public static short originX;
   public static short originY;
   public static short viewWidth;
   public static short viewHeight;
   /**
    * Pixel offset of the tile grid on screen. initLayout adds the origin to it, and the dirty-cell
    * arithmetic subtracts it to turn screen pixels into grid cells.
    */
   public static int mapOffsetX = -2;
   public static int mapOffsetY = 0;
   /**
    * Edge length of one map cell in pixels. With the 22-cell grid it gives mapPixelWidth and
    * mapPixelHeight of 132, and sceneThreshold of 13 + 4 * 6 = 37.
    */
   public static byte tileSize = 6;
   public static byte tileHalf;
   public static byte tileHalfMinus;
   public static byte tileLast;
   public static short mapPixelWidth;
   public static short mapPixelHeight;
   /**
    * Capacities handed to allocateTables. The add methods write at their counter plus one with no
    * bounds check, so the tile data for one level must fit within these counts.
    */
   public static short nodeCapacity = 57;
   public static short pointCapacity = 169;
   public static byte slotCapacity = 6;
   public static short spanCapacity = 93;
   public static short frameCapacity = 158;
   /**
    * Number of floors that case 9 of loadLevelSection searches, floors 0 to 10.
    */
   public static short floorCount = 11;
   public static short eventsPerFloor = 31;
   public static short lookupCount = 16;
   public static short actorsPerFloor = 20;
   public static short actorListSize = 5;
   /**
    * Number of per-level frame sets. The Actor tables get one more slot, at this index, for the
    * shared set read as -1.
    */
   public static byte frameSetCount = 17;
   /**
    * Timer period in milliseconds, stored by restartTimer and used by startTimer as both the first
    * delay and the fixed-rate period.
    */
   public static int frameDelay = 40;
   /**
    * Number of frames the drained health bar stays red before it is cleared.
    */
   public static int idleDelay = 8;
   /**
    * Window in milliseconds in which a second press of the same direction counts as a double tap.
    */
   public static int holdDelayMs = 500;
   /**
    * When true, start returns right after storing its arguments and loading the splash image, so
    * no timer or game loop starts.
    */
   public static boolean isDone = false;
   /**
    * When true, a RuntimeException in handleKey or tick is dropped and the screen stays as it is.
    * When false, the player is sent back to the main menu.
    */
   public static boolean isDebug = false;
   /**
    * Layout positions in pixels. Fields without an initializer are computed in initLayout from the
    * view size, and several initialized ones get the origin added there. Because of that,
    * initLayout must run only once.
    */
   private static int centerX;
   private static int pageLeft = 4;
   private static int textX;
   private static int textCenterX;
   private static int pad = 4;
   /**
    * initLayout puts this at the right edge (viewWidth - pad), while rightSoftKeyX sits at the
    * left edge. drawSoftKeys draws its first label here.
    */
   private static int leftSoftKeyX;
   private static int rightSoftKeyX;
   private static int itemX = 2;
   private static int itemTextX;
   private static int itemValueX = 40;
   private static int barX = 4;
   private static int barWidth = 58;
   private static int labelX;
   private static int centerY;
   private static int topMargin = 1;
   private static int menuTopY = 52;
   private static int lineHeight = 12;
   private static int titleGap = 15;
   private static int cursorY;
   private static int rowStep = 11;
   private static int scrollOffset = 0;
   private static int footerY;
   private static int listPadY = 8;
   private static int barY = 4;
   private static int barHeight = 6;
   private static int mapTopOffset = 0;
   private static int mapBottomY;
   /**
    * Player y above which the HUD strip and health bar move to the top of the screen (see
    * drawPlayer).
    */
   private static int sceneThreshold;
   private static int subLineOffset = 2;
   private static int hudHeight = 13;
   private static int boxX;
   private static int boxWidth = 96;
   private static int boxY;
   private static int boxHeight = 24;
   private static int colorBlack = 0;
   private static int colorWhite = 16777215;
   private static int colorYellow = 16776960;
   private static int colorCyan = 65535;
   private static int colorGrey = 13423860;
   private static int colorBackground = 0;
   private static int colorText = 9213100;
   private static int colorHighlight = 16770048;
   private static int colorDisabled = 2829099;
   private static int colorFooter = 13423860;
   private static int colorRed = 16711680;
   private static int colorHealth = 12792370;
   private static int colorDim = 8192000;
   private static int colorBorder = 0;
   /**
    * Anchor values of the MIDP Graphics class: 20 is TOP|LEFT, 17 is TOP|HCENTER, 40 is
    * BOTTOM|RIGHT and 36 is BOTTOM|LEFT.
    */
   private static int anchorTopLeft = 20;
   private static int textAnchor = 17;
   private static int itemAnchor = 17;
   private static int softKeyAnchor = 40;
   private static int softKeyRightAnchor = 36;
   private static int lineAnchor = 20;
   private static int valueAnchor = 20;
   private static int labelAnchor = 20;
   private static int subAnchor = 17;
   private static int fontFace = 0;
   private static int fontStyleBold = 1;
   private static int fontStylePlain = 0;
   private static int fontStyleHighlight = 1;
   private static int fontStyleUnderline = 4;
   private static int fontSizeMedium = 8;
   private static Font fontBold = Font.getFont(GameController.fontFace, GameController.fontStyleBold, GameController.fontSizeMedium);
   private static Font fontPlain = Font.getFont(GameController.fontFace, GameController.fontStylePlain, GameController.fontSizeMedium);
   private static Font fontHighlight = Font.getFont(GameController.fontFace, GameController.fontStyleHighlight, GameController.fontSizeMedium);
   private static Font fontTitle = Font.getFont(GameController.fontFace, GameController.fontStyleUnderline, GameController.fontSizeMedium);
   /**
    * Sound clips loaded by loadSounds. playSound skips ids past the array length and does nothing
    * while sound effects are off.
    */
   public static Sound[] sounds;
   /**
    * Menu label arrays drawn by drawMenu. moveCursor will not select an entry whose text starts
    * with '-'.
    */
   private static final String[] mainMenuItems;
   private static final String[] yesNoItems;
   private static final String[] optionsItems;
   private static final String[] levelItems;
   /**
    * Recomputed each time screen 90 is entered. Entry i is enabled when i is at most
    * Actor.getScoreValue(), and moveCursor skips disabled entries.
    */
   private static boolean[] levelUnlocked;
   private static final String[] exitItems;
   private static final String[] resetItems;
   /**
    * Help lines use a leading marker: '!' is a centred headline, '*' splits at '|' into label and
    * value columns, and a leading space leaves the row empty.
    */
   private static final String[][] controlsHelp;
   /**
    * setScreen appends the MIDlet-Version property to the second line of the first page once,
    * guarded by versionApplied.
    */
   private static final String[][] creditsLines;
   private static byte keyLeft;
   private static byte keyRight;
   private static byte keyUp;
   private static byte keyDown;
   private static byte keyFire;
   /**
    * Number of lines drawn on each help page, indexed by helpPage. It is built from the key fields
    * set just before it in the static block, so pages 0 and 1 show 9 and 7 lines.
    */
   private static byte[] pageLineCounts;
   private static byte pageCount;
   /**
    * Splash deadline in milliseconds. In state 0, tick moves to the main menu once
    * currentTimeMillis reaches it.
    */
   private static long startTime;
   /**
    * Period for the next scheduling. A value of 0 makes startTimer leave the timer idle.
    */
   private static long nextTickTime;
   private static CwS40MIDlet midlet;
   private static SplashCanvas canvas;
   /**
    * The thread that called start. It doubles as the monitor for waitForSignal and wakeThread.
    */
   private static Thread gameThread;
   private static Timer timer;
   /**
    * The task now scheduled on the timer. null means ticking is stopped, which ensureTimer and
    * setScreen check.
    */
   private static GameController tickTask;
   /**
    * Selects key handling in handleKey, work in tick and drawing in paint. It is changed through
    * setScreen, and exitGame writes 220 directly.
    */
   private static int screenState;
   private static Image splashImage;
   private static int mainMenuIndex;
   private static byte helpPage;
   private static byte creditsPage;
   private static boolean versionApplied;
   private static int optionsIndex;
   private static int levelIndex;
   private static int confirmIndex;
   private static int inputAction;
   /**
    * Set by keyReleased during play. The next updateGame then zeroes inputAction, so a movement
    * lasts from its press until the first tick after release.
    */
   private static boolean keyHeld;
   /**
    * One flag per map cell, 22 * 22 = 484, indexed row * 22 + column.
    */
   private static boolean[] dirtyCells;
   /**
    * While true, drawTiles paints every cell and markDirty has nothing to do. clearDirty resets it
    * after each tile pass.
    */
   private static boolean fullRedraw;
   /**
    * Floor drawn last. The initial -1 forces a full redraw on the first frame and after every
    * floor change.
    */
   private static byte lastTileType;
   /**
    * Width in pixels of the health bar as last drawn. drawHealthBar moves it toward the real
    * width.
    */
   private static int healthTarget;
   private static int healthFlash;
   /**
    * True places the HUD strip and health bar at mapTopOffset, false at mapBottomY. drawPlayer
    * updates it from the player's y.
    */
   private static boolean sceneCentered;
   private static boolean hudDirty;
   /**
    * Tells the loop in start what to load on its next pass: 0 loads the level, 1 enters play, 2
    * reloads the scene after a lost life or a retry.
    */
   private static int gameStage;
   private static boolean isPaused = false;
   private static boolean isResumed = false;
   /**
    * Direction and expiry time of the first tap, used to detect a double tap in handleKey state
    * 180.
    */
   private static int lastAction;
   private static long lastActionTime;
   /**
    * Chooses where screen 240 goes after the last text segment: 2 retries, 4 opens the level menu,
    * 5 the end menu, 8 the credits.
    */
   private static int textMode = 0;
   private static boolean firstRun = true;
   /**
    * Message text split at ':' into segments. textPos is the start of the shown segment, and
    * textColor keeps the last marker colour for segments without a marker.
    */
   private static String currentText;
   private static int textPos;
   private static int textColor;
   /**
    * Output of selectFrame: the sprite's box in pixels, which drawSprite then turns in place into
    * a clamped cell range.
    */
   public static short hitX;
   public static short hitY;
   public static short hitW;
   public static short hitH;
   private static DataInputStream dataStream;
   /**
    * For each data file, the start offsets of its entries, read from the file header the first
    * time the file is used.
    */
   private static int[][] sectionOffsets;
   /**
    * Bytes consumed since the file was opened. seekSection compares it with entry offsets, and
    * loaders stop when it reaches sectionEnd.
    */
   private static int streamPos;
   private static int sectionEnd;
   /**
    * Index of the open file. -1 means none, which makes the next seekSection reopen it.
    */
   private static byte currentSection;
   public static final String[] dataFiles;
   /**
    * Used only to reach Class.getResourceAsStream for the sound and data resources.
    */
   private static GameController instance;
   private static boolean imagesLoaded;
   private static byte currentImageId;
   private static boolean tilesLoaded;
   /**
    * Maps a tile value from the data to the node index built for it. -1 means unmapped. It exists
    * only between initTileIndex and releaseTileIndex.
    */
   private static short[] tileIndex;
   private static byte currentGroup;
   /**
    * Maps group ids inside the current slot to absolute group indices. flushTileGroup wipes it at
    * the end of each slot.
    */
   private static short[] tileIndexSlots;
   private static short lastGroup;
   private static short groupIndex;
   private static int linkTargetId;
   private static int eventValue;
   /**
    * Up to three ids collected between a record 7 and a record 9 in loadLevelSection. -1 marks an
    * empty slot.
    */
   private static int[] enemyIds;
   /**
    * For each frame set, the raw frame codes. Position k stands for the frame value k + 7.
    */
   public static byte[][] levelFrames;
   /**
    * Image table from section 0. imageLoaded holds the flag read with each image, and
    * releaseImages drops only images whose flag is false.
    */
   public static String[] imageNames;
   public static boolean[] imageLoaded;
   public static Image[] images;
   /**
    * Per-frame source rectangle inside its image, indexed by frame id 0 to 120. imageIds gives the
    * image each frame belongs to.
    */
   public static byte[] imageX;
   public static byte[] imageY;
   public static byte[] imageW;
   public static byte[] imageH;
   public static byte[] imageIds;
   /**
    * For each node, a run of group indices stored relative to the first group of the slot.
    */
   public static short[] pointList;
   /**
    * Node tables: the slot of each node and the start and length of its run in pointList.
    */
   protected static byte[] frameNodeData;
   protected static short[] frameNodeFirst;
   protected static byte[] frameNodeCount;
   /**
    * Slot tables: start and length of the slot's run of groups, and the anchor offset subtracted
    * when drawing.
    */
   protected static short[] slotStart;
   protected static byte[] slotCount;
   protected static byte[] slotOffsetX;
   protected static byte[] slotOffsetY;
   /**
    * Per group, the start and length of its run of spans. The bound arrays hold two boxes per
    * group, the even index for flag true and the odd one for false; boundW of -1 means not yet
    * computed.
    */
   protected static short[] spanStart;
   protected static byte[] spanCount;
   protected static byte[] boundX;
   protected static byte[] boundY;
   protected static byte[] boundW;
   protected static byte[] boundH;
   /**
    * Per span: frame id, two x offsets (the even index for flag true, the odd one for false), y
    * offset in spanPad, and spanFlags whose low two bits give the flip and whose bit 0x4 forces
    * the frame's own image.
    */
   protected static short[] spanFrame;
   protected static byte[] spanOffset;
   protected static byte[] spanPad;
   protected static byte[] spanFlags;
   /**
    * Last used index of each table. -1 means empty, so the first add returns 0.
    */
   protected static short nodeCount;
   protected static short pointCount;
   protected static byte slotCursor;
   protected static short groupCount;
   protected static short spanCursor;
   protected static boolean tablesReady;
   protected static boolean tablesReset;
   static {
      // These values are copied into pageLineCounts a few lines below, so they must be assigned
      // before it.
      keyLeft = 9;
      keyRight = 7;
      keyUp = 0;
      keyDown = 0;
      keyFire = 0;
      pageLineCounts = new byte[]{GameController.keyLeft, GameController.keyRight, GameController.keyUp, GameController.keyDown, GameController.keyFire};
      pageCount = 2;
      textColor = GameController.colorWhite;
      sectionOffsets = new int[4][];
      // No file is open yet, so the first seekSection opens one.
      currentSection = -1;
      dataFiles = new String[]{"/m", "/l"};
      instance = new GameController();
      // Starts as zeros. A record 7 in the level data fills it with -1 before record 8 stores ids.
      enemyIds = new int[3];
      levelFrames = new byte[GameController.frameSetCount][];
      // Sized frameSetCount + 1 because the last index holds the shared tables read with frame set
      // -1.
      Actor.actionTable = new byte[GameController.frameSetCount + 1][][];
      Actor.actionValues = new int[GameController.frameSetCount + 1][][];
      Actor.nextFrames = new byte[GameController.frameSetCount + 1][];
      Actor.nextCounts = new byte[GameController.frameSetCount + 1][];
      tablesReady = false;
      tablesReset = false;
      mainMenuItems = new String[]{"Spiel starten", "Anleitung", "Optionen"};
      yesNoItems = new String[]{"Ja", "Nein"};
      optionsItems = new String[]{"Ton ein", "Spielnachrichten ein", "Spiel zur\u00fccksetzen", "Info und Support"};
      levelItems = new String[]{"Level 1", "Level 2", "Level 3", "Level 4"};
      // All false until screen 90 is entered and setScreen recomputes them.
      levelUnlocked = new boolean[GameController.levelItems.length];
      exitItems = new String[]{"Noch einen Versuch", "Zur\u00fcck zum Hauptmen\u00fc"};
      resetItems = new String[]{"Ja", "Nein"};
      controlsHelp = new String[][]{{"!Aufrecht bewegen", " ", "*Gehen|  4 / 6", "*Rennen|  2x Tippen 4 / 6", "*Ducken|  8", "*Springen|  2", "*Klettern|  2/8", "*Angriff|  5", "*Anhalten|  Rechte Auswahltaste"}, {"!Geduckt bewegen", " ", "*Stehen|  2", "*Rennen|  2x Tippen 4 / 6", "*Pirschen|  4 / 6", "*Angriff|  5", "*Anhalten|  Rechte Auswahltaste", " ", " "}};
      creditsLines = new String[][]{{"", "Ver.", "", "", "!INFO & SUPPORT", "", " www.mobile-support.example", " /support"}, {"!MITWIRKENDE", "", "_Sample Studio", "", "!Produktion", " Alex Beispiel", "", "!Spiel-/Level-Design", " Ben Beispiel"}, {"!Programmierung", " Chris Beispiel", " Dana Beispiel", "", "!2D-Grafik", " Eli Beispiel", " Finn Beispiel", "", "!Design-Support/-Tests", " Gina Beispiel"}, {"!Example Publisher -", "_Handheld Unit", "", "!Manager Produktentw.", " Hanna Beispiel", "", "!Leitung Projektman.", " Ira Beispiel"}, {"", "!Mitarb. Projektman.", " Jo Beispiel", "", "!Mitarb. Projektman.", " Kai Beispiel", "", "!Manager Gesch\u00e4ftsentw.", " Lea Beispiel"}, {"", "!Besonderen Dank an:", " Max Beispiel", " Nina Beispiel", " Otto Beispiel", " Pia Beispiel", ""}, {"!Catwoman", " \u00a9 Example Publisher", " Media Corp.", "", "CATWOMAN und alle", "verwandten Charaktere", "und Elemente sind", "Warenzeichen von und", "\u00a9 Sample Press. 2004"}};
   }

   public void run() {
      tick();
   }

   /**
    * Runs on the caller's thread for the whole game. After loading the splash image and settings,
    * it starts the tick timer, shows the main menu and loops. Each pass does the loading for
    * gameStage, switches to a play screen and blocks in waitForSignal until a key handler or
    * showLevelEnd wakes the thread. The loop ends when screenState is 220, and any Throwable also
    * leads to screen 220.
    */
   static void start(final CwS40MIDlet midletRef, final SplashCanvas set, final long lastTime) {
      System.gc();
      GameController.midlet = midletRef;
      GameController.canvas = set;
      GameController.startTime = lastTime;
      GameController.gameThread = Thread.currentThread();
      try {
         // A failed load leaves splashImage null; drawMenu tries again whenever it finds it null.
         GameController.splashImage = Image.createImage("/a");
      } catch (Exception ex) {
      }
      if (!GameController.isDone) {
         System.gc();
         Actor.loadSettings();
         GameController.timer = new Timer();
         // No task exists yet, so restartTimer only records the period and ensureTimer then
         // schedules it.
         restartTimer(GameController.frameDelay);
         ensureTimer();
         try {
            initLayout();
            setScreen(10);
            // The first wake comes from the level menu, which sets gameStage 0 before notifying.
            waitForSignal();
            while (GameController.screenState != 220) {
               switch (GameController.gameStage) {
                  case 0:
                     // Full load for a newly chosen level, then stage 1 with screen 130, where
                     // tick runs updateGame(true).
                     loadResources();
                     runLevel();
                     restartTimer(GameController.frameDelay);
                     ensureTimer();
                     GameController.gameStage = 1;
                     setScreen(130);
                     break;
                  case 1:
                     // Entered after showLevelEnd wakes the thread from screen 130: loads enemies
                     // and starts play on screen 180, with later passes reloading as stage 2.
                     loadScene(true);
                     ensureTimer();
                     GameController.gameStage = 2;
                     setScreen(180);
                     break;
                  case 2:
                     // Screen 175 is accepted by setScreen but paint has no case for it, so the
                     // display is not redrawn while loadScene(false) restores the scene.
                     setScreen(175);
                     loadScene(false);
                     setScreen(180);
                     break;
               }
               waitForSignal();
            }
         } catch (Throwable tx) {
            setScreen(220);
            return;
         }
      }
   }

   /**
    * Derives every screen-dependent position once from the canvas size. Example with a 128 by 128
    * view: centerX 64, boxX (128 - 96) / 2 = 16, boxY (128 - 12 - 24) / 2 = 46, and mapBottomY
    * 115.
    */
   private static void initLayout() {
      GameController.originX = 0;
      GameController.originY = 0;
      GameController.viewWidth = GameController.canvas.width;
      GameController.viewHeight = GameController.canvas.height;
      // With tileSize 6: tileHalf 3, tileHalfMinus 2, tileLast 5.
      GameController.tileHalf = (byte) (GameController.tileSize / 2);
      GameController.tileHalfMinus = (byte) ((GameController.tileSize - 1) / 2);
      GameController.tileLast = (byte) (GameController.tileSize - 1);
      GameController.mapOffsetX += GameController.originX;
      GameController.mapOffsetY += GameController.originY;
      GameController.mapPixelWidth = (short) (GameController.tileSize * 22);
      GameController.mapPixelHeight = (short) (GameController.tileSize * 22);
      GameController.centerX = (GameController.viewWidth / 2) + GameController.originX;
      GameController.centerY = (GameController.viewHeight / 2) + GameController.originY;
      GameController.textX = GameController.centerX;
      GameController.textCenterX = GameController.centerX;
      GameController.rightSoftKeyX = GameController.pad + GameController.originX;
      GameController.leftSoftKeyX = GameController.viewWidth - GameController.pad + GameController.originX;
      GameController.itemTextX = GameController.itemX;
      GameController.labelX = GameController.centerX;
      GameController.cursorY = GameController.centerY;
      GameController.footerY = GameController.viewHeight - GameController.scrollOffset + GameController.originY;
      GameController.mapBottomY = GameController.viewHeight - GameController.hudHeight;
      GameController.sceneThreshold = GameController.hudHeight + 4 * GameController.tileSize;
      GameController.boxX = (GameController.viewWidth - GameController.boxWidth) / 2 + GameController.originX;
      GameController.boxY = (GameController.viewHeight - GameController.lineHeight - GameController.boxHeight) / 2 + GameController.originY;
      GameController.pageLeft += GameController.originX;
      GameController.itemX += GameController.originX;
      GameController.itemValueX += GameController.originX;
      GameController.barX += GameController.originX;
      GameController.topMargin += GameController.originY;
      GameController.menuTopY += GameController.originY;
      GameController.listPadY += GameController.originY;
      GameController.barY += GameController.originY;
      // The image table must exist before allocateTables and the tile loaders, because
      // computeBounds reads imageW and imageH.
      loadImageData();
      GameController.sceneCentered = true;
      allocateTables(GameController.nodeCapacity, GameController.pointCapacity, GameController.slotCapacity, GameController.spanCapacity, GameController.frameCapacity);
      // The dirty grid matches the 22 by 22 map that drawTiles walks.
      GameController.dirtyCells = new boolean[484];
      GameController.fullRedraw = false;
      GameController.lastTileType = -1;
      loadSounds();
   }

   /**
    * Loads resources /s0 to /s7, reading the first 20 bytes of each into a Sound. The StringBuffer
    * is reused by appending the digit and deleting it again at index 2. An exception ends the loop
    * and leaves later entries null; loadMoveTables still runs afterwards.
    */
   private static void loadSounds() {
      System.gc();
      InputStream in = null;
      StringBuffer b = new StringBuffer("/s");
      GameController.sounds = new Sound[8];
      try {
         for (int i = 0; i < 8; ++i) {
            in = GameController.instance.getClass().getResourceAsStream(b.append(i).toString());
            b.deleteCharAt(2);
            byte[] data = new byte[20];
            in.read(data, 0, data.length);
            in.close();
            GameController.sounds[i] = new Sound(data, 1);
            GameController.sounds[i].init(data, 1);
         }
      } catch (Exception ex) {
      }
      loadMoveTables();
      System.gc();
   }

   /**
    * Blocks the game thread on its own monitor until wakeThread calls notifyAll. An interruption
    * returns quietly, as if notified.
    */
   private static void waitForSignal() {
      synchronized (GameController.gameThread) {
         try {
            GameController.gameThread.wait();
         } catch (Exception ex) {
         }
      }
   }

   /**
    * Frees the previous level's images, tile index, floors, open stream and texts before loading,
    * so memory is free for the new level. Then it reads tiles, type info, map tables and texts for
    * Actor.maxLevel.
    */
   private static void loadResources() {
      releaseImages();
      releaseTileIndex();
      Actor.resetFloors();
      closeStream();
      clearTexts();
      GameController.splashImage = null;
      System.gc();
      loadLevelTiles();
      System.gc();
      // loadTypeInfo reads tileIndex, so it must run after loadLevelTiles and before the index is
      // released.
      loadTypeInfo();
      releaseTileIndex();
      System.gc();
      loadMapTables();
      loadLevelTexts();
   }

   /**
    * Loads the level's objects. If the data leaves no current floor, it takes the level-end path,
    * which shows screen 170 and wakes the game thread again.
    */
   private static void runLevel() {
      GameController.sceneCentered = true;
      if (!prepareLevel()) {
         showLevelEnd();
      }
      resetPlayerState();
   }

   /**
    * Returns false when Actor.currentFloor is -1 after loading, the floor that a record 18 sets.
    * Otherwise it sets up the actors, zeroes the drawn health width and forces a full redraw.
    */
   private static boolean prepareLevel() {
      Actor.resetWorld();
      System.gc();
      loadLevelObjects();
      closeStream();
      if (Actor.currentFloor == -1) {
         return false;
      }
      Actor.initActors();
      GameController.healthTarget = 0;
      markAllDirty();
      Actor.setGameOver();
      return true;
   }

   /**
    * Screen 170 shows the loading text while the woken game thread moves on to the next gameStage.
    */
   private static void showLevelEnd() {
      setScreen(170);
      wakeThread(true);
   }

   /**
    * play true is the first entry after the intro: it resets the world and loads enemy sections.
    * false is a retry: the world stays and the player goes back to its start. healthTarget is set
    * to the current width so the bar does not animate in.
    */
   private static void loadScene(final boolean play) {
      releaseImages();
      if (play) {
         Actor.currentIndex = 0;
         Actor.resetWorld();
         System.gc();
         loadEnemyData();
         closeStream();
      }
      Actor.loadCurrentActor();
      Actor.initActors();
      if (!play) {
         Actor.player.restoreStart();
      }
      markAllDirty();
      GameController.healthTarget = healthPixels();
      if (play) {
         Actor.setTitleText();
      } else {
         Actor.setLivesText();
      }
      resetPlayerState();
      Actor.clearStamps();
   }

   /**
    * Schedules the tick only when no task is running, so repeated calls are harmless.
    */
   static void ensureTimer() {
      if (GameController.tickTask == null) {
         startTimer();
      }
   }

   /**
    * Maps each running screen to its paused variant (130 to 140, 150 to 160, 180 to 190, 200 to
    * 210, 240 to 250), each drawn with the pause box. On any other screen it stops the tick task
    * instead. The forced full redraw repaints the whole map after the interruption.
    */
   static void onResume() {
      GameController.fullRedraw = true;
      switch (GameController.screenState) {
         case 130: {
            setScreen(140);
            break;
         }
         case 150: {
            setScreen(160);
            break;
         }
         case 180: {
            setScreen(190);
            break;
         }
         case 200: {
            setScreen(210);
            break;
         }
         case 240: {
            setScreen(250);
            break;
         }
         default: {
            if (GameController.tickTask != null) {
               cancelTimer();
               break;
            }
            break;
         }
      }
   }

   /**
    * Cancels the Timer itself and nulls it, so later startTimer and cancelTimer calls do nothing.
    * It then saves the level record and wakes the game thread so it can leave its wait.
    */
   static void stopTimer(final boolean useObserver) {
      if (GameController.timer != null) {
         GameController.timer.cancel();
         GameController.timer = null;
      }
      Actor.saveLevelRecord();
      wakeThread(true);
      Thread.yield();
   }

   /**
    * Dispatches a key by screenState. Menus use moveCursor, which returns -20 when the key selects
    * the highlighted item, the new index when it moves, and the old index after it has already
    * switched to the cancel screen.
    */
   static void handleKey(final int key) {
      int action = 0;
      try {
         switch (GameController.screenState) {
            case 0: {
               if (SplashCanvas.isSelectKey(key)) {
                  setScreen(220);
                  break;
               }
               break;
            }
            case 10: {
               // Cancelling from the main menu opens the exit confirmation, screen 225.
               final int next = moveCursor(key, 225, GameController.mainMenuIndex, GameController.mainMenuItems, null);
               if (next != -20) {
                  GameController.mainMenuIndex = next;
                  repaintDisplay();
                  break;
               }
               switch (GameController.mainMenuIndex) {
                  case 0: {
                     setScreen(90);
                     break;
                  }
                  case 1: {
                     setScreen(30);
                     break;
                  }
                  case 2: {
                     setScreen(60);
                     break;
                  }
               }
               break;
            }
            case 30: {
               // Help paging: the first group of codes returns to the menu, and the second
               // advances until the last page, where it does nothing.
               switch (key) {
                  case -897646382:
                  case 1:
                  case 2: {
                     action = -1;
                     break;
                  }
                  case -897646383:
                  case 5:
                  case 6:
                  case 8: {
                     action = 1;
                     break;
                  }
               }
               if (action < 0) {
                  setScreen(10);
                  break;
               }
               if (action > 0 && GameController.helpPage != GameController.pageCount - 1) {
                  ++GameController.helpPage;
                  repaintDisplay();
                  break;
               }
               break;
            }
            case 60: {
               // Each selection toggles or opens its screen, then refreshes the two toggle labels
               // and saves the settings.
               final int next = moveCursor(key, 10, GameController.optionsIndex, GameController.optionsItems, null);
               if (next != -20) {
                  GameController.optionsIndex = next;
                  repaintDisplay();
                  return;
               }
               switch (GameController.optionsIndex) {
                  case 0: {
                     Actor.sfxEnabled = !Actor.sfxEnabled;
                     break;
                  }
                  case 1: {
                     Actor.messagesEnabled = !Actor.messagesEnabled;
                     break;
                  }
                  case 2: {
                     setScreen(70);
                     break;
                  }
                  case 3: {
                     setScreen(280);
                     break;
                  }
               }
               GameController.optionsItems[0] = Actor.sfxEnabled ? "Ton ein" : "Ton aus";
               GameController.optionsItems[1] = Actor.messagesEnabled ? "Spielnachrichten ein" : "Spielnachrichten aus";
               Actor.saveSettings();
               repaintDisplay();
               break;
            }
            case 70: {
               // setScreen sets confirmIndex to 1, the "Nein" entry, so confirming without moving
               // does not reset the score.
               final int next = moveCursor(key, 60, GameController.confirmIndex, GameController.resetItems, null);
               if (next != -20) {
                  GameController.confirmIndex = next;
                  repaintDisplay();
                  break;
               }
               switch (GameController.confirmIndex) {
                  case 0: {
                     Actor.resetScore();
                     break;
                  }
               }
               setScreen(60);
               break;
            }
            case 90: {
               final int next = moveCursor(key, 10, GameController.levelIndex, GameController.levelItems, GameController.levelUnlocked);
               if (next != -20) {
                  GameController.levelIndex = next;
                  repaintDisplay();
                  break;
               }
               // maxLevel is the chosen index plus one, and the loaders pick their sections by it.
               switch (GameController.levelIndex) {
                  case 0: {
                     Actor.maxLevel = 1;
                     break;
                  }
                  case 1: {
                     Actor.maxLevel = 2;
                     break;
                  }
                  case 2: {
                     Actor.maxLevel = 3;
                     break;
                  }
                  case 3: {
                     Actor.maxLevel = 4;
                     break;
                  }
                  default: {
                     return;
                  }
               }
               // Stage 0 with screen 110 shows the loading text while the woken game thread loads
               // the level.
               GameController.gameStage = 0;
               setScreen(110);
               wakeThread(true);
               break;
            }
            case 130: {
               switch (key) {
                  case -897646382:
                  case -897646381: {
                     setScreen(140);
                     break;
                  }
               }
               break;
            }
            case 150: {
               // Message over the intro: forward keys step through segments and return to 130
               // after the last, and the cancel codes pause on 160.
               navigateToIfBlocked(key, 130, 160);
               break;
            }
            case 160: {
               navigateTo(key, 150);
               break;
            }
            case 140: {
               navigateTo(key, 130);
               break;
            }
            case 180: {
               // During play, pause keys go to 190 and other keys become bit-valued actions 1, 2,
               // 4, 8 or 16 for Actor.applyInput.
               switch (key) {
                  case -897646382:
                  case -897646381: {
                     setScreen(190);
                     break;
                  }
                  default: {
                     GameController.inputAction = 0;
                     switch (key) {
                        case -897646383:
                        case 8:
                        case 49: {
                           GameController.inputAction = 1;
                           break;
                        }
                        case 1: {
                           GameController.inputAction = 2;
                           break;
                        }
                        case 2: {
                           GameController.inputAction = 8;
                           break;
                        }
                        case 5: {
                           GameController.inputAction = 16;
                           break;
                        }
                        case 6: {
                           GameController.inputAction = 4;
                           break;
                        }
                     }
                     // Codes not matched above that appear in this list also give action 1.
                     if (GameController.inputAction == 0) {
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
                           case 57: {
                              GameController.inputAction = 1;
                              break;
                           }
                        }
                     }
                     // a repeated tap of the same direction within the hold delay adds 100 (running)
                     if (GameController.inputAction == 16 || GameController.inputAction == 8) {
                        // canvas.longPress also counts as a run. Example: two presses giving 16
                        // within 500 ms make 116 on the second press, and the stored tap is
                        // cleared, so a third press starts over.
                        if (canvas.longPress || (GameController.inputAction == GameController.lastAction && System.currentTimeMillis() <= GameController.lastActionTime)) {
                           GameController.lastAction = 0;
                           GameController.lastActionTime = 0L;
                           GameController.inputAction += 100;
                        } else {
                           GameController.lastAction = GameController.inputAction;
                           GameController.lastActionTime = System.currentTimeMillis() + GameController.holdDelayMs;
                        }
                     }
                     // Clears any pending release, so the new action survives the next tick.
                     GameController.keyHeld = false;
                     break;
                  }
               }
               break;
            }
            case 190: {
               navigateTo(key, 180);
               break;
            }
            case 210: {
               navigateTo(key, 200);
               break;
            }
            case 200: {
               navigateToIfBlocked(key, 180, 210);
               break;
            }
            case 240: {
               // After the last segment of the message, textMode chooses the next screen. Mode 2
               // also wakes the game thread to reload the scene as stage 2.
               switch (GameController.textMode) {
                  case 2: {
                     GameController.gameStage = 2;
                     navigateToIfBlocked(key, 110, 250);
                     if (GameController.screenState == 110) {
                        wakeThread(true);
                        break;
                     }
                     break;
                  }
                  case 4: {
                     navigateToIfBlocked(key, 90, 250);
                     break;
                  }
                  case 5: {
                     // The end menu, screen 270, uses levelIndex as its cursor, so it starts on
                     // "Noch einen Versuch".
                     GameController.levelIndex = 0;
                     navigateToIfBlocked(key, 270, 250);
                     break;
                  }
                  case 8: {
                     navigateToIfBlocked(key, 280, 250);
                     break;
                  }
               }
               break;
            }
            case 250: {
               navigateTo(key, 240);
               break;
            }
            case 225: {
               // Exit confirmation: index 0 ends the game through screen 220, index 1 returns to
               // the main menu.
               final int next = moveCursor(key, 10, GameController.confirmIndex, GameController.yesNoItems, null);
               if (next != -20) {
                  GameController.confirmIndex = next;
                  repaintDisplay();
                  break;
               }
               switch (GameController.confirmIndex) {
                  case 0: {
                     setScreen(220);
                     break;
                  }
                  case 1: {
                     setScreen(10);
                     break;
                  }
               }
               break;
            }
            case 270: {
               // End menu: index 0 retries the level through stage 2, index 1 returns to the main
               // menu.
               final int next = moveCursor(key, 10, GameController.levelIndex, GameController.exitItems, null);
               if (next != -20) {
                  GameController.levelIndex = next;
                  repaintDisplay();
                  return;
               }
               switch (GameController.levelIndex) {
                  case 0: {
                     GameController.gameStage = 2;
                     setScreen(110);
                     wakeThread(true);
                     break;
                  }
                  case 1: {
                     setScreen(10);
                     break;
                  }
               }
               break;
            }
            case 280: {
               // Credits paging, with the same key groups as the help screen.
               switch (key) {
                  case -897646382:
                  case 1:
                  case 2: {
                     action = -1;
                     break;
                  }
                  case -897646383:
                  case 5:
                  case 6:
                  case 8: {
                     action = 1;
                     break;
                  }
               }
               if (action < 0) {
                  setScreen(10);
                  break;
               }
               if (action > 0 && GameController.creditsPage != GameController.creditsLines.length - 1) {
                  ++GameController.creditsPage;
                  repaintDisplay();
                  break;
               }
               break;
            }
         }
      } catch (RuntimeException ex) {
         // A key error outside debug mode falls back to the main menu rather than leaving a broken
         // screen.
         if (!GameController.isDebug) {
            setScreen(10);
         }
      }
   }

   /**
    * Only during play does a release count; it is applied on the next tick by updateGame.
    */
   static void keyReleased(final int key) {
      switch (GameController.screenState) {
         case 180: {
            GameController.keyHeld = true;
            break;
         }
      }
   }

   /**
    * Resumes from a paused screen. The full redraw repaints the map cells the pause box covered.
    * The cancel codes go to the main menu instead.
    */
   private static void navigateTo(final int key, final int state) {
      switch (key) {
         case -897646383:
         case 8: {
            markAllDirty();
            setScreen(state);
            break;
         }
         case -897646382:
         case -897646381: {
            setScreen(10);
            break;
         }
      }
   }

   /**
    * Steps through the ':'-separated segments of currentText. Example: with "A:B" and textPos 0,
    * indexOf(':', 1) is 1, so textPos becomes 2 and "B" is shown; the next press finds no ':' and
    * switches to nextState. The cancel codes switch to currentState.
    */
   private static void navigateToIfBlocked(final int key, final int nextState, final int currentState) {
      switch (key) {
         case -897646383:
         case 1:
         case 2:
         case 5:
         case 6:
         case 8: {
            GameController.textPos = GameController.currentText.indexOf(58, GameController.textPos + 1);
            if (GameController.textPos >= 0) {
               ++GameController.textPos;
               repaintDisplay();
               break;
            }
            setScreen(nextState);
            break;
         }
         case -897646382:
         case -897646381: {
            setScreen(currentState);
            break;
         }
      }
   }

   /**
    * Moves the cursor with wrap-around, skipping entries whose enabled flag is false, and stops at
    * the starting index when none is enabled. Example with levelUnlocked [T, T, F, F] at index 0:
    * moving up tries 3 and 2, both disabled, and stops at 1. -20 can mark a selection because
    * valid indices are never negative.
    */
   private static int moveCursor(final int key, final int cancelState, final int index, final String[] items, final boolean[] enabled) {
      final int len = items.length;
      int result = index;
      switch (key) {
         case -897646382:
         case -897646381: {
            setScreen(cancelState);
            return index;
         }
         case -897646383:
         case 8: {
            if (items[index].charAt(0) != '-') {
               return -20;
            }
            break;
         }
         case 1:
         case 2: {
            result = index;
            do {
               --result;
               if (result < 0) {
                  result = len - 1;
               }
            } while (enabled != null && !enabled[result] && result != index);
            break;
         }
         case 5:
         case 6: {
            result = index;
            do {
               ++result;
               if (result >= len) {
                  result = 0;
               }
            } while (enabled != null && !enabled[result] && result != index);
            break;
         }
      }
      return result;
   }

   /**
    * sound is an index into sounds; an index past the array is ignored.
    */
   public static void playSound(final int sound) {
      if (Actor.sfxEnabled) {
         if (GameController.sounds != null && GameController.sounds.length > sound) {
            GameController.sounds[sound].play(1);
         }
      }
   }

   /**
    * Runs on the timer thread every period. Queued keys are processed first, then the current
    * screen is advanced. Screen 220 stops the ticking.
    */
   private static void tick() {
      canvas.processKeys();
      try {
         switch (GameController.screenState) {
            case 0: {
               if (System.currentTimeMillis() >= GameController.startTime) {
                  setScreen(10);
                  break;
               }
               break;
            }
            case 130: {
               updateGame(true);
               break;
            }
            case 180: {
               updateGame(false);
               break;
            }
            case 220: {
               cancelTimer();
               break;
            }
         }
      } catch (RuntimeException ex) {
         if (!GameController.isDebug) {
            setScreen(10);
         }
      }
   }

   /**
    * Records the new period and reschedules only if a task is already running; otherwise the next
    * startTimer uses it.
    */
   private static void restartTimer(final long interval) {
      synchronized (GameController.timer) {
         GameController.nextTickTime = interval;
         if (GameController.tickTask != null) {
            cancelTimer();
            startTimer();
         }
      }
   }

   /**
    * A new task is created on each start because a cancelled TimerTask cannot be scheduled again.
    * A period of 0 leaves ticking stopped.
    */
   private static void startTimer() {
      if (GameController.timer != null) {
         synchronized (GameController.timer) {
            cancelTimer();
            if (GameController.nextTickTime != 0L) {
               GameController.tickTask = new GameController();
               GameController.timer.scheduleAtFixedRate(GameController.tickTask, GameController.nextTickTime, GameController.nextTickTime);
            }
         }
      }
   }

   /**
    * Cancels the task and clears tickTask, which makes ensureTimer schedule a fresh one later.
    */
   private static void cancelTimer() {
      if (GameController.timer != null) {
         synchronized (GameController.timer) {
            if (GameController.tickTask != null) {
               GameController.tickTask.cancel();
            }
            GameController.tickTask = null;
         }
      }
   }

   /**
    * One game step. It drops the action when the key was released, clears occupancy, applies input
    * (during the intro, action 1 sets Actor.screenId to 206), updates the actors and reacts to the
    * status code. Any exception is dropped, and the repaint still runs.
    */
   private static void updateGame(final boolean paused) {
      if (GameController.keyHeld) {
         GameController.inputAction = 0;
         GameController.keyHeld = false;
      }
      final int action = GameController.inputAction;
      try {
         Actor.clearOccupancy();
         if (paused) {
            switch (action) {
               case 1:
               case 17: {
                  Actor.screenId = 206;
                  break;
               }
            }
         } else {
            Actor.applyInput(action);
         }
         Actor.updateActors();
         switch (Actor.getStatusCode()) {
            // Status codes choose the message and the screen after it: 200 leads to the end menu,
            // 201 saves and leads to the level menu, 202 to a retry, 207 saves and leads to the
            // credits. 206 ends the intro, and 300 shows an overlay message without changing
            // textMode.
            case 200: {
               showText(Actor.readMessage(), 5);
               break;
            }
            case 201: {
               Actor.saveScore();
               showText(Actor.readMessage(), 4);
               break;
            }
            case 202: {
               showText(Actor.readMessage(), 2);
               break;
            }
            case 206: {
               showLevelEnd();
               break;
            }
            case 207: {
               Actor.saveScore();
               showText(Actor.readMessage(), 8);
               break;
            }
            case 300: {
               GameController.currentText = Actor.readMessage();
               GameController.textPos = 0;
               if (paused) {
                  setScreen(150);
                  break;
               }
               setScreen(200);
               break;
            }
         }
         // screenId goes back to 40 after every step, so a 206 set above lasts only one update.
         Actor.screenId = 40;
      } catch (Exception ex) {
      }
      repaintDisplay();
   }

   /**
    * Starts at the first segment of text; mode is read by handleKey in state 240 after the last
    * segment.
    */
   private static void showText(final String text, final int mode) {
      GameController.currentText = text;
      GameController.textPos = 0;
      GameController.textMode = mode;
      setScreen(240);
   }

   /**
    * Raises the game thread to the highest priority, 10, before notifying. Nothing in this class
    * lowers it again.
    */
   private static void wakeThread(final boolean raisePriority) {
      synchronized (GameController.gameThread) {
         if (raisePriority) {
            GameController.gameThread.setPriority(10);
         }
         GameController.gameThread.notifyAll();
      }
   }

   /**
    * Synchronized on the class, since both the timer thread and the key thread call it. Repeating
    * the current state does nothing. Each listed state gets its setup and becomes screenState
    * followed by an immediate repaint; unlisted states are ignored.
    */
   private static synchronized void setScreen(final int state) {
      if (state == GameController.screenState) {
         return;
      }
      GameController.midlet.started = true;
      GameController.canvas.ready = true;
      GameController.canvas.logoImage = null;
      GameController.canvas.brandImage = null;
      System.gc();
      switch (state) {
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
         case 280: {
            // The version suffix is added only once, even though this branch runs on many screen
            // changes.
            if (!GameController.versionApplied) {
               final StringBuffer buffer = new StringBuffer();
               final String[] creditsLine = GameController.creditsLines[0];
               final int n = 1;
               creditsLine[n] = buffer.append(creditsLine[n]).append(GameController.midlet.getAppProperty("MIDlet-Version")).toString();
               GameController.versionApplied = true;
            }
            GameController.creditsPage = 0;
            // Restarting a running task restarts its fixed-rate schedule from the moment of the
            // switch.
            if (GameController.tickTask != null) {
               startTimer();
               break;
            }
            break;
         }
         case 30: {
            GameController.helpPage = 0;
            break;
         }
         case 60: {
            GameController.optionsItems[0] = Actor.sfxEnabled ? "Ton ein" : "Ton aus";
            GameController.optionsItems[1] = Actor.messagesEnabled ? "Spielnachrichten ein" : "Spielnachrichten aus";
            GameController.fullRedraw = true;
            break;
         }
         case 70:
         case 225: {
            // Confirmation menus open on the second item, "Nein".
            GameController.confirmIndex = 1;
            break;
         }
         case 90: {
            for (int i = 0; i < GameController.levelUnlocked.length; ++i) {
               // Example: a score value of 1 enables Level 1 and Level 2 and puts the cursor on
               // Level 2.
               GameController.levelUnlocked[i] = (i < Actor.getScoreValue() + 1);
            }
            GameController.levelIndex = Actor.getScoreValue();
            GameController.fullRedraw = true;
            break;
         }
         case 230: {
            break;
         }
         case 220: {
            // exitGame sets screenState to 220 itself and quits the MIDlet; the assignment below
            // then repeats it.
            exitGame();
            break;
         }
         case 180:
         case 130: {
            // The splash image is released to free memory for play; drawMenu reloads it when a
            // menu is shown.
            GameController.splashImage = null;
            resetPlayerState();
            break;
         }
         default: {
            return;
         }
      }
      GameController.screenState = state;
      repaintDisplay();
   }

   private static void exitGame() {
      GameController.screenState = 220;
      GameController.midlet.quit();
   }

   /**
    * Draws the whole screen for the current state. World screens draw the map and then layer the
    * message strip and the pause box on top. The clip is reset first because drawTiles restores
    * whatever clip it found.
    */
   static void paint(final Graphics page) {
      page.setClip(GameController.originX, GameController.originY, GameController.viewWidth, GameController.viewHeight);
      switch (GameController.screenState) {
         case 130: {
            drawWorld(page, true);
            break;
         }
         case 140: {
            drawWorld(page, true);
            drawPause(page);
            break;
         }
         case 150: {
            drawWorld(page, true);
            drawMessage(page);
            break;
         }
         case 160: {
            drawWorld(page, true);
            drawMessage(page);
            drawPause(page);
            break;
         }
         case 180: {
            drawWorld(page, false);
            break;
         }
         case 190: {
            drawWorld(page, false);
            drawPause(page);
            break;
         }
         case 200:
         case 240: {
            drawWorld(page, false);
            drawMessage(page);
            break;
         }
         case 210:
         case 250: {
            drawWorld(page, false);
            drawMessage(page);
            drawPause(page);
            break;
         }
         case 10: {
            drawMenu(page, "Ende", "W\u00e4hlen", "Hauptmen\u00fc", GameController.mainMenuItems, null, GameController.mainMenuIndex);
            break;
         }
         case 30: {
            page.setColor(GameController.colorBlack);
            page.fillRect(GameController.originX, GameController.originY, GameController.viewWidth, GameController.viewHeight);
            page.setColor(GameController.colorText);
            page.setFont(GameController.fontPlain);
            int y = GameController.listPadY;
            // The line count comes from pageLineCounts, not the array length, so page 1 stops
            // after its 7th line.
            for (int i = 0; i < GameController.pageLineCounts[GameController.helpPage]; ++i) {
               final String line = GameController.controlsHelp[GameController.helpPage][i];
               final char marker = line.charAt(0);
               if (marker == '!') {
                  page.setColor(GameController.colorWhite);
                  page.drawSubstring(line, 1, line.length() - 1, GameController.textX, y, GameController.textAnchor);
               } else if (marker != ' ') {
                  page.setColor(GameController.colorText);
                  if (marker == '*') {
                     // Example: for "*Gehen|  4 / 6" the '|' is at 6, so splitIndex is 7,
                     // labelLength 5 draws "Gehen" from offset 1, and the value column starts at
                     // offset 7.
                     final int splitIndex = line.indexOf('|') + 1;
                     final int labelLength = splitIndex - 2;
                     final int valueLength = line.length() - splitIndex;
                     page.drawSubstring(line, 1, labelLength, GameController.itemTextX, y, GameController.valueAnchor);
                     page.drawSubstring(line, splitIndex, valueLength, GameController.itemValueX, y, GameController.labelAnchor);
                  } else {
                     page.drawString(line, GameController.itemX, y, GameController.lineAnchor);
                  }
               }
               y += GameController.rowStep;
            }
            if (GameController.helpPage == GameController.pageCount - 1) {
               drawSoftKeys(page, "Hauptmen\u00fc", "");
               break;
            }
            drawSoftKeys(page, "Hauptmen\u00fc", "Weiter");
            break;
         }
         case 60: {
            drawMenu(page, "Zur\u00fcck", "W\u00e4hlen", "Optionen", GameController.optionsItems, null, GameController.optionsIndex);
            break;
         }
         case 90: {
            drawMenu(page, "Zur\u00fcck", "W\u00e4hlen", "Welcher Level?", GameController.levelItems, GameController.levelUnlocked, GameController.levelIndex);
            break;
         }
         case 70: {
            drawMenu(page, "Zur\u00fcck", "W\u00e4hlen", "Spiel zur\u00fccksetzen?", GameController.resetItems, null, GameController.confirmIndex);
            break;
         }
         case 100:
         case 110:
         case 120: {
            page.setColor(GameController.colorBackground);
            page.fillRect(GameController.originX, GameController.originY, GameController.viewWidth, GameController.viewHeight);
            page.setColor(GameController.colorWhite);
            page.setFont(GameController.fontPlain);
            page.drawString("Spiel wird geladen ...", GameController.textX, GameController.cursorY, GameController.textAnchor);
            break;
         }
         case 225: {
            drawMenu(page, "Zur\u00fcck", "W\u00e4hlen", "Das Spiel verlassen?", GameController.yesNoItems, null, GameController.confirmIndex);
            break;
         }
         case 270: {
            drawMenu(page, "Zur\u00fcck", "W\u00e4hlen", "Ende", GameController.exitItems, null, GameController.levelIndex);
            break;
         }
         case 280: {
            try {
               page.setColor(GameController.colorBlack);
               page.fillRect(GameController.originX, GameController.originY, GameController.viewWidth, GameController.viewHeight);
               int y = GameController.listPadY;
               final String[] lines = GameController.creditsLines[GameController.creditsPage];
               for (int j = 0; j < lines.length; ++j) {
                  final String line = lines[j];
                  // Lines of length 0 or 1 are skipped but still move y down one row. The marker
                  // is dropped for '!', '_' and a space; any other first character, as in "Ver.",
                  // is drawn with the line.
                  int length = line.length() - 1;
                  if (length > 0) {
                     int offset = 1;
                     final char marker = line.charAt(0);
                     page.setFont(GameController.fontPlain);
                     if (marker == '!') {
                        page.setColor(GameController.colorWhite);
                     } else if (marker == '_') {
                        page.setColor(GameController.colorWhite);
                        page.setFont(GameController.fontTitle);
                     } else if (marker == ' ') {
                        page.setColor(GameController.colorText);
                     } else {
                        page.setColor(GameController.colorText);
                        offset = 0;
                        ++length;
                     }
                     page.drawSubstring(line, offset, length, GameController.textX, y, GameController.textAnchor);
                  }
                  y += GameController.rowStep;
               }
               if (GameController.creditsPage == GameController.creditsLines.length - 1) {
                  drawSoftKeys(page, "Hauptmen\u00fc", "");
                  break;
               }
               drawSoftKeys(page, "Hauptmen\u00fc", "Weiter");
               break;
            } catch (RuntimeException ex) {
               ex.printStackTrace();
               throw ex;
            }
         }
      }
   }

   /**
    * paused true is used on the intro screens 130 to 160, which draw neither the player nor the
    * health bar.
    */
   private static void drawWorld(final Graphics page, final boolean paused) {
      drawTiles(page);
      drawObjects(page);
      if (!paused) {
         drawPlayer(page);
         drawHealthBar(page);
      }
   }

   /**
    * Blanks the HUD strip at the top or bottom and marks the map cells under it dirty, so the tile
    * pass repaints them once the message is gone.
    */
   private static void drawMessage(final Graphics page) {
      // With the second option (messagesEnabled) off, messages with code 206 are not drawn.
      if (!Actor.messagesEnabled) {
         if (Actor.lastScreenState == 206) {
            return;
         }
      }
      page.setColor(GameController.colorBlack);
      final int y = GameController.originY + (GameController.sceneCentered ? GameController.mapTopOffset : GameController.mapBottomY);
      page.setClip(GameController.originX, y, GameController.viewWidth, GameController.hudHeight);
      page.fillRect(GameController.originX, y, GameController.viewWidth, GameController.hudHeight);
      // Example with viewHeight 128, mapOffsetY 0 and the strip at the bottom: y is 115, the first
      // row is 115 / 6 = 19, and the height is (13 + 115 % 6) / 6 + 1 = 3 rows, so rows 19 to 21.
      markDirty(0, (y - GameController.mapOffsetY) / GameController.tileSize, 22, (GameController.hudHeight + (y - GameController.mapOffsetY) % GameController.tileSize) / GameController.tileSize + 1);
      if (GameController.currentText != null && GameController.textPos >= 0) {
         // The segment runs to the next ':' or to the end. Without a marker the previous textColor
         // is kept.
         final int next = GameController.currentText.indexOf(58, GameController.textPos + 1);
         final int endPos = (next == -1) ? GameController.currentText.length() : next;
         boolean hasColor = true;
         // a leading marker selects the speaker colour
         switch (GameController.currentText.charAt(GameController.textPos)) {
            case '^': {
               GameController.textColor = GameController.colorWhite;
               break;
            }
            case '@': {
               GameController.textColor = GameController.colorYellow;
               break;
            }
            case '*': {
               GameController.textColor = GameController.colorCyan;
               break;
            }
            default: {
               hasColor = false;
               break;
            }
         }
         int length = endPos - GameController.textPos;
         int offset = GameController.textPos;
         if (hasColor) {
            --length;
            ++offset;
         }
         page.setFont(GameController.fontPlain);
         page.setColor(GameController.textColor);
         if (length > 0) {
            page.drawSubstring(GameController.currentText, offset, length, GameController.labelX, GameController.subLineOffset + y, GameController.subAnchor);
         }
      }
   }

   /**
    * Draws over the world: a bottom strip for the soft key labels and a double-framed box. With a
    * 128-pixel view the box is at y 46 and the text bottom at 46 + (24 + 11) / 2 = 63. The clip is
    * set to the whole view, since drawMessage may have narrowed it.
    */
   private static void drawPause(final Graphics page) {
      page.setClip(0, 0, GameController.viewWidth, GameController.viewHeight);
      page.setFont(GameController.fontBold);
      page.setColor(GameController.colorBackground);
      page.fillRect(GameController.originX, GameController.viewHeight - GameController.lineHeight + GameController.originY, GameController.viewWidth, GameController.lineHeight);
      page.fillRect(GameController.boxX, GameController.boxY, GameController.boxWidth, GameController.boxHeight);
      page.setColor(GameController.colorText);
      page.drawRect(GameController.boxX, GameController.boxY, GameController.boxWidth, GameController.boxHeight);
      page.drawRect(GameController.boxX + 2, GameController.boxY + 2, GameController.boxWidth - 4, GameController.boxHeight - 4);
      page.drawString("PAUSE", GameController.centerX, GameController.boxY + (GameController.boxHeight + GameController.rowStep) / 2, Graphics.HCENTER | Graphics.BOTTOM);
      drawSoftKeys(page, "Hauptmen\u00fc", "Fortsetzen");
   }

   private static void drawMenu(final Graphics page, final String leftLabel, final String rightLabel, final String title, final String[] items, final boolean[] enabled, int idx) {
      // An out-of-range cursor on the level menu is clamped to the last level and written back, so
      // the next key starts from there.
      if ("Welcher Level?".equals(title) && (idx > 3 || idx < 0)) {
         idx = 3;
         GameController.levelIndex = 3;
      }
      page.setColor(GameController.colorBackground);
      page.fillRect(GameController.originX, GameController.originY, GameController.viewWidth, GameController.viewHeight);
      // Releasing images first makes room before the splash image is created again.
      if (GameController.splashImage == null) {
         releaseImages();
         try {
            GameController.splashImage = Image.createImage("/a");
         } catch (Exception ex) {
         }
      }
      page.drawImage(GameController.splashImage, GameController.pageLeft, GameController.topMargin, GameController.anchorTopLeft);
      int y = GameController.menuTopY;
      if (title != null) {
         page.setColor(GameController.colorGrey);
         page.setFont(GameController.fontBold);
         page.drawString(title, GameController.textX, y, GameController.textAnchor);
         y += GameController.titleGap;
      }
      for (int i = 0; i < items.length; ++i) {
         if (i == idx) {
            page.setColor(GameController.colorHighlight);
            page.setFont(GameController.fontHighlight);
         } else {
            page.setColor(GameController.colorText);
            page.setFont(GameController.fontPlain);
         }
         final int textLen = items[i].length();
         final int textOffset = 0;
         // A disabled entry is drawn dimmed even when highlighted.
         if (enabled != null && !enabled[i]) {
            page.setColor(GameController.colorDisabled);
            page.setFont(GameController.fontPlain);
         }
         page.drawSubstring(items[i], textOffset, textLen, GameController.textCenterX, y, GameController.itemAnchor);
         y += GameController.lineHeight;
      }
      drawSoftKeys(page, leftLabel, rightLabel);
   }

   /**
    * The first label is drawn at the right edge anchored BOTTOM|RIGHT, and the second at the left
    * edge anchored BOTTOM|LEFT, both on footerY.
    */
   private static void drawSoftKeys(final Graphics page, final String leftLabel, final String rightLabel) {
      page.setColor(GameController.colorFooter);
      page.setFont(GameController.fontPlain);
      page.drawString(leftLabel, GameController.leftSoftKeyX, GameController.footerY, GameController.softKeyAnchor);
      page.drawString(rightLabel, GameController.rightSoftKeyX, GameController.footerY, GameController.softKeyRightAnchor);
   }

   /**
    * serviceRepaints blocks until the pending paint has run, so the frame is on screen before the
    * caller continues.
    */
   public static void repaintDisplay() {
      GameController.canvas.repaint();
      GameController.canvas.serviceRepaints();
   }

   /**
    * Clears input and restarts the red-bar countdown at idleDelay frames.
    */
   private static void resetPlayerState() {
      GameController.inputAction = 0;
      GameController.keyHeld = false;
      GameController.hudDirty = false;
      GameController.healthFlash = GameController.idleDelay;
   }

   /**
    * Repaints dirty map cells, or all 484 cells after a floor change. Levels 3 and 4 use tile
    * sheet 6, the others sheet 3.
    */
   private static void drawTiles(final Graphics page) {
      final byte tile = Actor.currentFloor;
      if (tile != GameController.lastTileType) {
         markAllDirty();
         GameController.lastTileType = tile;
         GameController.hudDirty = false;
      }
      // the tile sheet is 16 tiles wide
      final int width = 16;
      int imageId;
      switch (Actor.maxLevel) {
         case 3:
         case 4:
            imageId = 6;
            break;
         default:
            imageId = 3;
            break;
      }
      loadImage(imageId);
      final int w = page.getClipWidth();
      final int h = page.getClipHeight();
      final int x = page.getClipX();
      final int y = page.getClipY();
      for (byte k = 0; k < 22; ++k) {
         for (byte i = 0; i < 22; ++i) {
            // The loops go by column k and row i, so the flag index is row-major, i * 22 + k.
            if (GameController.fullRedraw || GameController.dirtyCells[i * 22 + k]) {
               // Masking turns the stored byte into a tile number from 0 to 255.
               final short tileValue = (short) (Actor.getTileValue(k, i) & 0xFF);
               // Each cell is clipped to its 6 by 6 square and the whole sheet is drawn shifted so
               // the wanted tile lands in it. Example: tile 20 is column 4 and row 1, so the sheet
               // is shifted by 24 and 6 pixels.
               final int sourceX = tileValue % width * GameController.tileSize;
               final int sourceY = tileValue / width * GameController.tileSize;
               page.setClip(GameController.originX, GameController.originY, GameController.viewWidth, GameController.viewHeight);
               page.clipRect(k * GameController.tileSize + GameController.mapOffsetX, i * GameController.tileSize + GameController.mapOffsetY, GameController.tileSize, GameController.tileSize);
               page.drawImage(GameController.images[imageId], k * GameController.tileSize + GameController.mapOffsetX - sourceX, i * GameController.tileSize + GameController.mapOffsetY - sourceY, 20);
            }
         }
      }
      page.setClip(x, y, w, h);
      // All flags are cleared after the pass, so sprites drawn afterwards must mark their cells
      // again to be erased next frame.
      clearDirty();
   }

   /**
    * Bits 8 to 15 of the typeInfo entry for the player's frame give the sprite node. The player's
    * y then decides whether the HUD goes to the top or the bottom.
    */
   private static void drawPlayer(final Graphics page) {
      if (Actor.player != null) {
         drawSprite(page, Actor.player, Actor.typeInfo[Actor.player.frame & 0xFF]);
         GameController.sceneCentered = (Actor.player.posY > GameController.sceneThreshold);
      }
   }

   /**
    * packed is a typeInfo entry whose bits 8 to 15 hold the node index. actor.frameTimer picks the
    * animation step within that node.
    */
   private static void drawSprite(final Graphics page, final Actor actor, final int packed) {
      final int timer = actor.frameTimer;
      final boolean direction = actor.facingLeft;
      final short nodeId = (short) ((packed & 0xFF00) >> 8);
      // drawLayer draws the sprite. selectFrame then leaves the frame's pixel box in hitX, hitY,
      // hitW and hitH for marking.
      drawLayer(actor.imageOverride, nodeId, direction, timer, page, actor.posX, actor.posY);
      selectFrame(nodeId, direction, timer, actor.posX, actor.posY);
      // Converts that pixel box to a cell range clamped to the grid. Example: hitX 10 with hitW
      // 14 covers pixels 10..23, which are cells 1 to 3.
      int x2 = (GameController.hitX + GameController.hitW - 1) / GameController.tileSize + 1;
      int y2 = (GameController.hitY + GameController.hitH - 1) / GameController.tileSize + 1;
      if (x2 > 22) {
         x2 = 22;
      }
      if (y2 > 22) {
         y2 = 22;
      }
      // A box starting left of or above the grid is clamped to cell 0.
      GameController.hitX = (short) ((GameController.hitX < 0) ? 0 : (GameController.hitX / GameController.tileSize));
      GameController.hitY = (short) ((GameController.hitY < 0) ? 0 : (GameController.hitY / GameController.tileSize));
      GameController.hitW = (short) (x2 - GameController.hitX);
      GameController.hitH = (short) (y2 - GameController.hitY);
      markDirty(GameController.hitX, GameController.hitY, GameController.hitW, GameController.hitH);
   }

   /**
    * The floor's actor list ends at the first null entry.
    */
   private static void drawObjects(final Graphics page) {
      final Actor[] objects = Actor.floorActors[Actor.currentFloor];
      for (byte i = 0; i < objects.length; ++i) {
         final Actor object = objects[i];
         if (object == null) {
            break;
         }
         drawSprite(page, object, Actor.typeInfo[object.frame & 0xFF]);
      }
   }

   private static void drawHealthBar(final Graphics page) {
      final Actor player = Actor.player;
      int currentWidth = healthPixels();
      int deltaWidth = GameController.healthTarget - currentWidth;
      boolean visible = false;
      boolean clearOnly = false;
      // healthTarget is the width actually drawn. When it exceeds the real width, it closes half
      // the gap each frame in colorHealth. The bar then stays idleDelay frames in colorRed and is
      // cleared. Example: from 58 down to 40 the width goes 48, 43, 41, 40.
      if (deltaWidth > 0 || GameController.healthFlash > 0) {
         visible = true;
         if (deltaWidth > 0) {
            page.setColor(GameController.colorHealth);
            deltaWidth = (deltaWidth - 1) / 2;
            GameController.healthTarget = currentWidth + deltaWidth;
            if (deltaWidth == 0) {
               GameController.healthFlash = GameController.idleDelay;
            }
         } else {
            page.setColor(GameController.colorRed);
            GameController.healthFlash--;
            if (GameController.healthFlash == 0) {
               visible = false;
               clearOnly = true;
            }
         }
      }
      // Draws the filled part in the chosen colour, the rest of the 58-pixel bar in colorDim, and
      // a border around it.
      if (visible) {
         final int y = GameController.sceneCentered ? GameController.mapTopOffset : GameController.mapBottomY;
         page.fillRect(GameController.barX, GameController.barY + y, GameController.healthTarget, GameController.barHeight);
         page.setColor(GameController.colorDim);
         page.fillRect(GameController.barX + GameController.healthTarget, GameController.barY + y, GameController.barWidth - GameController.healthTarget, GameController.barHeight);
         page.setColor(GameController.colorBorder);
         page.drawRect(GameController.barX, GameController.barY + y, GameController.barWidth, GameController.barHeight);
      }
      // Marks the cells under the bar dirty, so the frame that hides it erases it. Example with
      // barX 4 and mapOffsetX -2: the first column is 6 / 6 = 1 and the width is (58 + 0) / 6 + 1
      // = 10 cells.
      if (clearOnly || visible) {
         final int y = GameController.sceneCentered ? GameController.mapTopOffset : GameController.mapBottomY;
         markDirty((GameController.barX - GameController.mapOffsetX) / GameController.tileSize, (GameController.barY + y - GameController.mapOffsetY) / GameController.tileSize, (GameController.barWidth + (GameController.barX - GameController.mapOffsetX) % GameController.tileSize) / GameController.tileSize + 1, (GameController.barHeight + (GameController.barY + y - GameController.mapOffsetY) % GameController.tileSize) / GameController.tileSize + 1);
      }
   }

   /**
    * Scales health to the 58-pixel bar with integer division. Example: 30 of 60 gives 29.
    * startHealth must not be 0.
    */
   private static int healthPixels() {
      return GameController.barWidth * Actor.player.health / Actor.player.startHealth;
   }

   private static void clearDirty() {
      for (int i = 0; i < GameController.dirtyCells.length; ++i) {
         GameController.dirtyCells[i] = false;
      }
      GameController.fullRedraw = false;
   }

   /**
    * Marks a rectangle of cells. The caller must keep it inside the 22 by 22 grid, because the
    * index is not clamped here. It does nothing during a full redraw, since every cell will be
    * painted anyway.
    */
   private static void markDirty(final int x, final int y, final int width, final int height) {
      if (!GameController.fullRedraw) {
         for (int dx = 0; dx < width; ++dx) {
            for (int dy = 0; dy < height; ++dy) {
               GameController.dirtyCells[(y + dy) * 22 + x + dx] = true;
            }
         }
      }
   }

   /**
    * Clears the flags before setting fullRedraw, so no stale marks remain after the full pass.
    */
   private static void markAllDirty() {
      if (!GameController.fullRedraw) {
         clearDirty();
         GameController.fullRedraw = true;
      }
   }

   private static void openSection(final byte id) throws Exception {
      // An open stream is closed before the file is opened in its place.
      if (GameController.dataStream != null) {
         GameController.dataStream.close();
      }
      final InputStream stream = GameController.instance.getClass().getResourceAsStream(GameController.dataFiles[id]);
      GameController.dataStream = new DataInputStream(stream);
      GameController.streamPos = 0;
      GameController.currentSection = id;
   }

   /**
    * Positions the stream at the start of entry resourceNo and sets sectionEnd to the next entry's
    * offset. So the header lists one more offset than entries, and the last one only marks an end.
    * Example: 65 is file 1, entry 1.
    */
   private static void seekSection(final byte resourceNo) throws Exception {
      // upper two bits select the data file, the lower six the entry in it
      final byte idx = (byte) (resourceNo >> 6);
      final byte byteNo = (byte) (resourceNo & 0x3F);
      if (GameController.sectionOffsets[idx] == null) {
         openSection(idx);
         // The header starts with a count byte followed by that many unsigned 16-bit offsets,
         // measured from the start of the file.
         final byte count = readByte();
         GameController.sectionOffsets[idx] = new int[count];
         for (int i = 0; i < count; ++i) {
            GameController.sectionOffsets[idx][i] = readShort() & 0xFFFF;
         }
      }
      // The data stream only moves forward. Switching files, or seeking to an entry before the
      // current position, reopens the file at byte 0 and reads forward from there.
      if (GameController.currentSection != idx || GameController.sectionOffsets[idx][byteNo] < GameController.streamPos) {
         openSection(idx);
      }
      // skip may stop short, so the bytes up to the entry are read instead
      GameController.dataStream.readFully(new byte[GameController.sectionOffsets[idx][byteNo] - GameController.streamPos]);
      GameController.streamPos = GameController.sectionOffsets[idx][byteNo];
      GameController.sectionEnd = GameController.sectionOffsets[idx][byteNo + 1];
   }

   /**
    * Marks no file open, so the next seekSection reopens from byte 0. Closing with no stream open
    * is tolerated because the exception is caught.
    */
   private static void closeStream() {
      GameController.currentSection = -1;
      try {
         GameController.dataStream.close();
      } catch (Exception ex) {
      }
      GameController.dataStream = null;
      System.gc();
   }

   private static byte readByte() throws Exception {
      // Every read goes through these helpers so that streamPos always equals the bytes consumed.
      // Both the distance read forward in seekSection and the loaders' end test depend on it.
      ++GameController.streamPos;
      return GameController.dataStream.readByte();
   }

   private static short readUnsignedByte() throws Exception {
      ++GameController.streamPos;
      return (short) GameController.dataStream.readUnsignedByte();
   }

   private static boolean readBoolean() throws Exception {
      ++GameController.streamPos;
      return GameController.dataStream.readBoolean();
   }

   private static short readShort() throws Exception {
      GameController.streamPos += 2;
      return GameController.dataStream.readShort();
   }

   private static int readInt() throws Exception {
      GameController.streamPos += 4;
      return GameController.dataStream.readInt();
   }

   private static long readLong() throws Exception {
      GameController.streamPos += 8;
      return GameController.dataStream.readLong();
   }

   /**
    * The bytes are decoded with the platform's default character encoding.
    */
   private static String readString() throws Exception {
      return new String(readByteArray());
   }

   /**
    * The length comes from a signed 16-bit prefix.
    */
   private static byte[] readByteArray() throws Exception {
      final byte[] array = new byte[readShort()];
      GameController.dataStream.readFully(array);
      GameController.streamPos += array.length;
      return array;
   }

   private static void readFully(final byte[] array) throws Exception {
      GameController.dataStream.readFully(array);
      GameController.streamPos += array.length;
   }

   /**
    * Reads section 0. Record 1 declares an image (id, resource name, keep flag). Record 2 gives a
    * frame's rectangle and assigns it to the image most recently declared. The arrays are
    * allocated only on the first call, and a read error ends the table silently.
    */
   public static void loadImageTable() {
      if (!GameController.imagesLoaded) {
         GameController.imageNames = new String[10];
         GameController.imageLoaded = new boolean[10];
         GameController.images = new Image[10];
         GameController.imageX = new byte[121];
         GameController.imageY = new byte[121];
         GameController.imageW = new byte[121];
         GameController.imageH = new byte[121];
         GameController.imageIds = new byte[121];
         GameController.imagesLoaded = true;
      }
      try {
         seekSection((byte) 0);
         while (GameController.streamPos < GameController.sectionEnd) {
            switch (readByte()) {
               case 1: {
                  GameController.currentImageId = readByte();
                  GameController.imageNames[GameController.currentImageId] = readString();
                  GameController.imageLoaded[GameController.currentImageId] = readBoolean();
                  continue;
               }
               case 2: {
                  final short tileValue = readShort();
                  GameController.imageIds[tileValue] = GameController.currentImageId;
                  GameController.imageX[tileValue] = readByte();
                  GameController.imageY[tileValue] = readByte();
                  GameController.imageW[tileValue] = readByte();
                  GameController.imageH[tileValue] = readByte();
                  continue;
               }
            }
         }
      } catch (Exception ex) {
      }
   }

   /**
    * Reads section 1: for each move id, a type byte and rows of x,y offsets stored in Actor. The
    * flag byte packs 1 for all offsets zero, 2 for all x zero, 4 and 8 for type bits 0 and 1.
    * Example: rows (0,3) and (0,-1) with type 1 give 2 | 4 = 6.
    */
   public static void loadMoveTables() {
      try {
         seekSection((byte) 1);
         while (GameController.streamPos < GameController.sectionEnd) {
            final short move = readShort();
            final byte type = readByte();
            final byte rowCount = readByte();
            final byte[] offsetsX = new byte[rowCount];
            final byte[] offsetsY = new byte[rowCount];
            final boolean flagTwo = (type & 0x2) > 0;
            final boolean flagOne = (type & 0x1) > 0;
            boolean xZero = true;
            boolean allZero = true;
            for (int j = 0; j < rowCount; ++j) {
               offsetsX[j] = readByte();
               offsetsY[j] = readByte();
               if (offsetsX[j] != 0) {
                  allZero = false;
                  xZero = false;
               }
               if (offsetsY[j] != 0) {
                  allZero = false;
               }
            }
            final byte flags = (byte) (((allZero ? 1 : 0) | (xZero ? 2 : 0) | (flagOne ? 4 : 0) | (flagTwo ? 8 : 0)) & 0xFF);
            Actor.offsetsX[move] = offsetsX;
            Actor.offsetsY[move] = offsetsY;
            Actor.moveFlags[move] = flags;
         }
      } catch (Exception ex) {
      }
   }

   /**
    * Each level loads a different list of tile sections into tables that resetTileTables has
    * emptied.
    */
   public static void loadLevelTiles() {
      initTileIndex();
      resetTileTables();
      switch (Actor.maxLevel) {
         case 1: {
            loadTileSection((byte) 2);
            loadTileSection((byte) 3);
            loadTileSection((byte) 18);
            loadTileSection((byte) 25);
            break;
         }
         case 2: {
            loadTileSection((byte) 2);
            loadTileSection((byte) 3);
            loadTileSection((byte) 18);
            loadTileSection((byte) 21);
            loadTileSection((byte) 25);
            break;
         }
         case 3: {
            loadTileSection((byte) 2);
            loadTileSection((byte) 3);
            loadTileSection((byte) 18);
            break;
         }
         case 4: {
            loadTileSection((byte) 2);
            loadTileSection((byte) 3);
            break;
         }
      }
   }

   /**
    * Allocates the two lookup tables once; later calls keep them until releaseTileIndex.
    */
   public static void initTileIndex() {
      if (GameController.tilesLoaded) {
         return;
      }
      GameController.tileIndexSlots = new short[384];
      GameController.tileIndex = new short[188];
      for (int i = 0; i < 188; ++i) {
         GameController.tileIndex[i] = -1;
      }
      GameController.tilesLoaded = true;
   }

   private static void resetTileTables() {
      clearTileIndex();
      resetTables();
   }

   /**
    * After this, getTileIndex has no table to read until initTileIndex runs again.
    */
   public static void releaseTileIndex() {
      GameController.tileIndexSlots = null;
      GameController.tileIndex = null;
      GameController.tilesLoaded = false;
   }

   private static void clearTileIndex() {
      for (int i = 0; i < 384; ++i) {
         GameController.tileIndexSlots[i] = -1;
      }
   }

   public static short getTileIndex(final short tileValue) {
      return GameController.tileIndex[tileValue];
   }

   /**
    * Record 3 starts a slot, first finishing the previous one. Record 5 adds a group with its
    * spans and stores its index under an id. Record 4 adds a node, maps a tile value to it and
    * lists groups by those ids. So within a slot a group must be read before any node that uses
    * it.
    */
   public static synchronized void loadTileSection(final byte resourceNo) {
      GameController.currentGroup = -1;
      try {
         seekSection(resourceNo);
         while (GameController.streamPos < GameController.sectionEnd) {
            final byte type = readByte();
            switch (type) {
               case 3: {
                  flushTileGroup();
                  GameController.currentGroup = addSlot(readByte(), readByte());
                  continue;
               }
               case 4: {
                  GameController.groupIndex = addEntry(GameController.currentGroup);
                  GameController.tileIndex[readShort()] = GameController.groupIndex;
                  final byte count = readByte();
                  for (int j = 0; j < count; ++j) {
                     addPoint(GameController.tileIndexSlots[readShort()]);
                  }
                  continue;
               }
               case 5: {
                  GameController.lastGroup = addGroup(GameController.currentGroup);
                  GameController.tileIndexSlots[readShort()] = GameController.lastGroup;
                  final byte count = readByte();
                  for (int j = 0; j < count; ++j) {
                     addSpan(GameController.lastGroup, readShort(), readByte(), readByte(), readByte(), readByte());
                  }
                  continue;
               }
            }
         }
         flushTileGroup();
      } catch (Exception ex) {
      }
   }

   /**
    * Computes both facing boxes for every group of the slot, then forgets the slot's group ids.
    */
   private static void flushTileGroup() {
      if (GameController.currentGroup >= 0) {
         computeBounds(GameController.currentGroup, true);
         computeBounds(GameController.currentGroup, false);
         GameController.currentGroup = -1;
         clearTileIndex();
      }
   }

   /**
    * Clears every entry first, so frames not listed for this level stay 0.
    */
   public static void loadTypeInfo() {
      for (int i = 0; i < Actor.typeInfo.length; ++i) {
         Actor.typeInfo[i] = 0;
      }
      switch (Actor.maxLevel) {
         case 1: {
            loadTypeInfoSection((byte) 4);
            loadTypeInfoSection((byte) 5);
            loadTypeInfoSection((byte) 6);
            loadTypeInfoSection((byte) 7);
            loadTypeInfoSection((byte) 19);
            loadTypeInfoSection((byte) 26);
            break;
         }
         case 2: {
            loadTypeInfoSection((byte) 4);
            loadTypeInfoSection((byte) 5);
            loadTypeInfoSection((byte) 6);
            loadTypeInfoSection((byte) 7);
            loadTypeInfoSection((byte) 19);
            loadTypeInfoSection((byte) 22);
            loadTypeInfoSection((byte) 26);
            break;
         }
         case 3: {
            loadTypeInfoSection((byte) 4);
            loadTypeInfoSection((byte) 5);
            loadTypeInfoSection((byte) 6);
            loadTypeInfoSection((byte) 7);
            loadTypeInfoSection((byte) 19);
            break;
         }
         case 4: {
            loadTypeInfoSection((byte) 4);
            loadTypeInfoSection((byte) 5);
            loadTypeInfoSection((byte) 6);
            loadTypeInfoSection((byte) 7);
            break;
         }
      }
   }

   /**
    * Each record packs two bytes into bits 24 to 31 and 16 to 23 and the node for a tile value
    * into bits 8 to 15. It is stored under the low 8 bits of the frame number. This relies on
    * tileIndex, filled by loadLevelTiles.
    */
   public static synchronized void loadTypeInfoSection(final byte resourceNo) {
      try {
         seekSection(resourceNo);
         while (GameController.streamPos < GameController.sectionEnd) {
            final int packed = ((readByte() & 0xFF) << 24) | ((readByte() & 0xFF) << 16) | ((getTileIndex(readUnsignedByte()) & 0xFF) << 8);
            final short frame = readShort();
            Actor.typeInfo[frame & 0xFF] = packed;
         }
      } catch (Exception ex) {
      }
   }

   /**
    * Clears the per-level frame codes and all Actor frame-set tables before a new load.
    */
   private static void clearLevelData() {
      for (int i = 0; i < GameController.frameSetCount; ++i) {
         GameController.levelFrames[i] = null;
      }
      // The <= includes the shared slot at index frameSetCount.
      for (int i = 0; i <= GameController.frameSetCount; ++i) {
         Actor.actionTable[i] = null;
         Actor.actionValues[i] = null;
         Actor.nextFrames[i] = null;
         Actor.nextCounts[i] = null;
      }
   }

   /**
    * Each level has a single object section.
    */
   public static void loadLevelObjects() {
      clearLevelData();
      switch (Actor.maxLevel) {
         case 1: {
            loadLevelSection((byte) 12);
            break;
         }
         case 2: {
            loadLevelSection((byte) 13);
            break;
         }
         case 3: {
            loadLevelSection((byte) 14);
            break;
         }
         case 4: {
            loadLevelSection((byte) 15);
            break;
         }
      }
   }

   /**
    * Section 16 is loaded first for every level, then the level's own sections.
    */
   public static void loadEnemyData() {
      clearLevelData();
      loadLevelSection((byte) 16);
      switch (Actor.maxLevel) {
         case 1: {
            loadLevelSection((byte) 17);
            loadLevelSection((byte) 20);
            loadLevelSection((byte) 27);
            loadLevelSection((byte) 8);
            break;
         }
         case 2: {
            loadLevelSection((byte) 17);
            loadLevelSection((byte) 20);
            loadLevelSection((byte) 27);
            loadLevelSection((byte) 9);
            break;
         }
         case 3: {
            loadLevelSection((byte) 23);
            loadLevelSection((byte) 20);
            loadLevelSection((byte) 10);
            break;
         }
         case 4: {
            loadLevelSection((byte) 24);
            loadLevelSection((byte) 11);
            break;
         }
      }
   }

   /**
    * Reads typed records until the entry ends; any exception ends the section silently. The order
    * of records matters: actors in record 6 need the tables of their frame set from a record 20,
    * and records 12 and 14 use eventValue set by an earlier 11, 21, 13 or 22.
    */
   private static void loadLevelSection(final byte resourceNo) {
      try {
         seekSection(resourceNo);
         while (GameController.streamPos < GameController.sectionEnd) {
            final byte type = readByte();
            switch (type) {
               case 6: {
                  boolean solid = false;
                  boolean targetable = false;
                  // Flag byte: 0 means targetable and not solid, 1 solid and not targetable, 2
                  // neither, 3 both. Any other value is treated like 0.
                  switch (readByte()) {
                     case 3: {
                        solid = true;
                        targetable = true;
                        break;
                     }
                     case 2: {
                        solid = false;
                        targetable = false;
                        break;
                     }
                     case 1: {
                        solid = true;
                        targetable = false;
                        break;
                     }
                     case 0: {
                        solid = false;
                        targetable = true;
                        break;
                     }
                     default: {
                        solid = false;
                        targetable = true;
                        break;
                     }
                  }
                  final byte frameSet = readByte();
                  final byte rawFrame = readByte();
                  byte frameValue = -1;
                  // values below 7 are fixed states, others are looked up in the frame set
                  if (rawFrame < 0 || rawFrame >= 7) {
                     // Example: with frame codes {40, 12} in the set, a raw 12 matches k = 1 and
                     // becomes frame value 8.
                     for (int k = 0; frameValue == -1 && k < GameController.levelFrames[frameSet & 0xFF].length; ++k) {
                        if (rawFrame == GameController.levelFrames[frameSet & 0xFF][k]) {
                           frameValue = (byte) (k + 7);
                        }
                     }
                     if (frameValue == -1) {
                        throw new RuntimeException("Status kann nicht gefunden werden");
                     }
                  } else {
                     frameValue = rawFrame;
                  }
                  final boolean facingLeft = readBoolean();
                  // Java evaluates arguments left to right, so the readByte calls take their
                  // fields from the stream in exactly this argument order.
                  final Actor actor = new Actor(readByte(), false, solid, targetable, Actor.nextFrames[frameSet & 0xFF][frameValue & 0xFF], readByte(), Actor.tileToPixelX(readByte(), facingLeft), Actor.tileToPixelY(readByte()), facingLeft, frameValue, readByte(), readByte(), readByte(), readByte(), readByte(), (byte) -1, (byte) -1, frameSet);
                  actor.imageOverride = readByte();
                  Actor.addActor(actor, readByte());
                  continue;
               }
               case 17: {
                  // x and y are read into locals first because the floor byte comes third in the
                  // stream but is the first argument.
                  final byte tileX = readByte();
                  final byte tileY = readByte();
                  Actor.addFloorEntry(readByte(), tileX, tileY, 0x5 | (readByte() << 8));
                  continue;
               }
               case 10: {
                  final boolean movingLeft = readBoolean();
                  // Record 10 adds this actor to the list directly. Record 11 below registers one
                  // and keeps its index in eventValue for later 12 and 14 records.
                  final Actor playerActor = new Actor((byte) -1, true, false, true, readByte(), readByte(), Actor.tileToPixelX(readByte(), movingLeft), Actor.tileToPixelY(readByte()), movingLeft, (byte) -1, 0, 0, (byte) 0, (byte) 0, (byte) 0, readByte(), readByte(), GameController.frameSetCount);
                  playerActor.hasWeapon = readBoolean();
                  Actor.addActorToList(playerActor);
                  continue;
               }
               case 11: {
                  final boolean movingLeft = readBoolean();
                  final Actor playerActor = new Actor((byte) -1, true, false, true, readByte(), readByte(), Actor.tileToPixelX(readByte(), movingLeft), Actor.tileToPixelY(readByte()), movingLeft, (byte) -1, 0, 0, (byte) 0, (byte) 0, (byte) 0, readByte(), readByte(), GameController.frameSetCount);
                  playerActor.hasWeapon = readBoolean();
                  final int actorIndex = Actor.registerActor(playerActor);
                  // eventValue packs type 1 with the registered actor index in bits 16 and up.
                  GameController.eventValue = 1;
                  GameController.eventValue |= actorIndex << 16;
                  continue;
               }
               case 16: {
                  // The floor entry packs type 4 with three bytes shifted to 4, 8 and 16.
                  Actor.addFloorEntry(readByte(), readByte(), readByte(), 0x4 | (readByte() << 4) | (readByte() << 8) | (readByte() << 16));
                  continue;
               }
               case 23: {
                  Actor.addFloorEntry(readByte(), readByte(), readByte(), 6);
                  continue;
               }
               case 12:
               case 14: {
                  Actor.addFloorEntry(readByte(), readByte(), readByte(), GameController.eventValue);
                  continue;
               }
               case 15: {
                  Actor.addFloorEntry(readByte(), readByte(), readByte(), 0x2);
                  continue;
               }
               case 22:
               case 13: {
                  GameController.eventValue = -1;
                  continue;
               }
               case 21: {
                  GameController.eventValue = 0;
                  GameController.eventValue |= readByte() << 16;
                  GameController.eventValue |= readByte() << 8;
                  continue;
               }
               case 19: {
                  // The lookup index is the byte minus 19.
                  Actor.addLookup(readByte() - 19, 0x3 | (readByte() << 8));
                  continue;
               }
               case 8: {
                  // Stores the id in the first slot still -1.
                  for (int i = 0; i < GameController.enemyIds.length; ++i) {
                     if (GameController.enemyIds[i] == -1) {
                        GameController.enemyIds[i] = readInt();
                        break;
                     }
                  }
                  continue;
               }
               case 9: {
                  int enemyCount;
                  // Copies only the filled prefix, up to the first -1.
                  for (enemyCount = 0; enemyCount < GameController.enemyIds.length && GameController.enemyIds[enemyCount] != -1; ++enemyCount) {}
                  final int[] enemyIdCopy = new int[enemyCount];
                  for (int k = 0; k < enemyIdCopy.length; ++k) {
                     enemyIdCopy[k] = GameController.enemyIds[k];
                  }
                  int floor = 0;
                  Actor target;
                  // Takes the first actor findActor returns on floors 0 to 10. When none is
                  // found, target stays null and the resulting exception ends the section.
                  for (target = null; target == null && floor < GameController.floorCount; target = Actor.findActor(floor++, GameController.linkTargetId)) {}
                  target.childIds = enemyIdCopy;
                  continue;
               }
               case 18: {
                  Actor.currentFloor = readByte();
                  Actor.currentIndex = -1;
                  continue;
               }
               case 20: {
                  final byte frameSet2 = readByte();
                  final short actionCount = readShort();
                  final byte[][] values = new byte[actionCount][];
                  final int[][] results = new int[actionCount][];
                  for (int j = 0; j < actionCount; ++j) {
                     final byte count = readByte();
                     values[j] = new byte[count];
                     results[j] = new int[count];
                     for (int m = 0; m < count; ++m) {
                        values[j][m] = readByte();
                        results[j][m] = readInt();
                     }
                  }
                  final byte[] nextSet = readByteArray();
                  final byte[] types = readByteArray();
                  // Frame set -1 goes to the shared slot at index frameSetCount, the extra slot the
                  // Actor tables were sized for. Only that set also carries animFrames.
                  if (frameSet2 == -1) {
                     Actor.animFrames = new byte[readShort()][];
                     for (int j = 0; j < Actor.animFrames.length; ++j) {
                        Actor.animFrames[j] = readByteArray();
                     }
                     Actor.actionTable[GameController.frameSetCount] = values;
                     Actor.actionValues[GameController.frameSetCount] = results;
                     Actor.nextFrames[GameController.frameSetCount] = nextSet;
                     Actor.nextCounts[GameController.frameSetCount] = types;
                  } else {
                     GameController.levelFrames[frameSet2] = readByteArray();
                     Actor.actionTable[frameSet2] = values;
                     Actor.actionValues[frameSet2] = results;
                     Actor.nextFrames[frameSet2] = nextSet;
                     Actor.nextCounts[frameSet2] = types;
                  }
                  continue;
               }
               case 7: {
                  // Starts a new link: records the target id and empties enemyIds for the
                  // following record 8s.
                  GameController.linkTargetId = readInt();
                  int i = 0;
                  while (i < GameController.enemyIds.length) {
                     GameController.enemyIds[i] = -1;
                     ++i;
                  }
                  continue;
               }
            }
         }
      } catch (Exception ex) {
      }
   }

   /**
    * The flag table and tile index map are shared by all levels and loaded only when still null.
    * The floor maps are reloaded for the chosen level.
    */
   public static void loadMapTables() {
      try {
         if (Actor.flagTable == null) {
            seekSection((byte) 64);
            Actor.flagTable = new long[256];
            for (short count = readUnsignedByte(), j = 0; j < count; ++j) {
               Actor.flagTable[readUnsignedByte()] = readLong();
            }
         }
         if (Actor.tileIndexMap == null) {
            Actor.tileIndexMap = new short[256];
            seekSection((byte) 65);
            for (short count = readUnsignedByte(), j = 0; j < count; ++j) {
               final short idx = readUnsignedByte();
               final short lo = readUnsignedByte();
               final short hi = readUnsignedByte();
               // Two bytes make a little-endian value. Example: lo 52 and hi 1 give 308.
               Actor.tileIndexMap[idx] = (short) (lo | (hi << 8));
            }
         }
         switch (Actor.maxLevel) {
            case 1: {
               loadFloorMaps((byte) 66);
               break;
            }
            case 2: {
               loadFloorMaps((byte) 67);
               break;
            }
            case 3: {
               loadFloorMaps((byte) 68);
               break;
            }
            case 4: {
               loadFloorMaps((byte) 69);
               break;
            }
         }
      } catch (Exception ex) {
      }
   }

   /**
    * Each record is a floor index, its exit value, and then as many bytes as the floor's tileIds
    * and tileMasks arrays hold.
    */
   private static void loadFloorMaps(final byte resourceNo) throws Exception {
      seekSection(resourceNo);
      while (GameController.streamPos < GameController.sectionEnd) {
         final byte index = readByte();
         Actor.floorExits[index] = readShort();
         readFully(Actor.tileIds[index]);
         readFully(Actor.tileMasks[index]);
      }
   }

   /**
    * Actor.texts is rebuilt for the chosen level. Each text is split at ':' into shown segments,
    * and a leading '@', '*' or '^' picks the colour in drawMessage.
    */
   public static void loadLevelTexts() {
      clearTexts();
      switch (Actor.maxLevel) {
         case 1: {
            loadLevel1Text();
            break;
         }
         case 2: {
            loadLevel2Text();
            break;
         }
         case 3: {
            loadLevel3Text();
            break;
         }
         case 4: {
            loadLevel4Text();
            break;
         }
      }
   }

   private static void loadLevel1Text() {
      setText(0, "@Zu Unrecht hinter Gittern!:Ich muss hier raus:und meinen Ruf retten!:^~ 9 Leben \u00fcbrig ~");
      setText(2, "@Katzen kann man nicht im K\u00e4fig halten!:Ich hol mir meine Peitsche!");
      setText(5, "@Au! Erwischt!");
      setText(17, "@Das ist mehr als nur:ein Stromschlag!:^Aktive Elektrotore:verletzen dich!");
      setText(23, "@Hm, der hat 'ne Knarre.:Vielleicht kann ich ihn:beim Nickerchen:erwischen!");
      setText(18, "@Miaaau ...ein Kriechkeller.:Wie f\u00fcr:K\u00e4tzchen gemacht!:^Auf Sims springen,:darunter stehen,:zuwenden und:'Auf' dr\u00fccken'");
      setText(20, "@Ich muss mich beeilen!:^Tipp 2x 'Links' o. 'Rechts':zum Rennen:gedr\u00fcckt halten.:Rennen auch:stehend m\u00f6glich.");
      setText(25, "^Treppe benutzen: Stell dich:vor die T\u00fcr, und:dr\u00fccke '5' zum Eintreten.");
      setText(22, "@Ich muss den:Saft abdrehen!:^Dr\u00fccke bei Schaltern '5',:um Tore und:T\u00fcren zu \u00f6ffnen");
      setText(27, "@Gesch\u00fctze! Eine:schmerzhafte Weise,:Katzen zu h\u00e4uten!:Ich muss mich bewegen,:wenn die Gesch\u00fctze in:die andere:Richtung zeigen.");
      setText(21, "@Noch mehr Gesch\u00fctze?!:Ich wette, wenn:ich mich hinter:dieser Kiste ducke,:k\u00f6nnen sie mich:nicht sehen.");
      setText(19, "@Mist! Es muss:noch einen:anderen Weg:geben!");
      setText(26, "@Ich kann meine:Peitsche nicht:zur\u00fccklassen!:Sie ist:wahrscheinlich unten:im Polizeiarchiv.");
      setText(11, "*Gib auf, Catwoman!:Wir wissen, dass du hinter:dem Diebstahl steckst.:Gestehe! F\u00fcrs Bravsein:gibt es Freizeit!:@Miauu - ich bin nie brav!:Aber krieg ich Freizeit:f\u00fcr eine Krallik\u00fcre?:*Sehr witzig. Beweg dich!");
      setText(12, "*Sperr sie ein, Nick, und:schmei\u00df den:Schl\u00fcssel weg!");
      setText(13, "^Level 1:Hauptverd\u00e4chtige");
      setText(14, "^~ Lake City Polizeiwache ~");
   }

   private static void loadLevel2Text() {
      setText(0, "@Ich brauche die Peitsche!:^~ 9 Leben \u00fcbrig ~");
      setText(2, "@Endlich frei!:Jetzt hab ich:noch eine:Ratte zu fangen!");
      setText(5, "@Aaaah:Ein Leben weg!");
      setText(3, "@Knall! Ich hab:die Peitsche!:Jetzt kann ich:richtig angreifen!:Ich sollte es:jetzt versuchen!");
      setText(22, "@Mit der Peitsche:kann ich:gro\u00dfe Entfernungen:\u00fcberwinden.:^Dr\u00fccke '5' und leg los");
      setText(24, "@Wie verschnurrend!");
      setText(21, "@Mist, noch mehr Kriechen:und Klettern ...");
      setText(18, "@Wozu die Kamera?");
      setText(23, "@Das wird knapp!:Das Tor \u00f6ffnet:und schlie\u00dft:sich nach Zeitschaltuhr.");
      setText(19, "@Der Schalter ist kaputt!");
      setText(11, "^~ Polizeiarchiv ~");
      setText(12, "@\u00dcberall Polizisten!:Ich hol meine Peitsche:und dann bin ich weg hier!");
      setText(13, "*Hilfe! Es ist Catwoman:@Nicht so schnell!");
      setText(14, "@Wo ist meine Peitsche?:*Niemals werde ich reden!:@Sicher wirst du das.:Mit ein bisschen:\u00dcberzeugungskraft!");
      setText(15, "*Okay, okay! Ich rede ja!:Es ist den Gang runter.:Aber wir halten dich auf!:@Sehen wir weiter:nach einem Nickerchen!");
      setText(16, "^Level 2:Fast daheim");
   }

   private static void loadLevel3Text() {
      setText(0, "@Die werden daf\u00fcr b\u00fc\u00dfen,:mir das anzuh\u00e4ngen.:^~ 9 Leben \u00fcbrig ~");
      setText(2, "@Er will mit Mausefallen:eine Katze fangen!:Zeit, sie ein f\u00fcr allemal:auf Eis zu legen.");
      setText(5, "@Au!:Ein Leben weg ...");
      setText(22, "@Das muss ein Witz sein!");
      setText(11, "@Da sind die Diebe.:Wer hat den:Diamanten geklaut?!:Ich muss ihn:zur\u00fcckgeben!:Der Diamant verleiht:seinem Besitzer:gro\u00dfe Macht.");
      setText(14, "^Level 3:Das Versteck der Sheb'ha");
      setText(15, "^~ Lager des Kults ~");
   }

   private static void loadLevel4Text() {
      setText(0, "@Dieser Kult:ist wahnsinnig!:Her mit dem Diamanten:und nichts wie raus hier!:^~ 9 Leben \u00fcbrig ~");
      setText(2, "@Miauu ...:Endlich vorbei:Aber vielleicht warte:ich ja mit:der R\u00fcckgabe:des Diamanten!:He! Ich habe mir etwas:f\u00fcr meine M\u00fche verdient!: ...SCHNUURRRRR...:ENDE");
      setText(5, "@Aaaah:Ein Leben weg!");
      setText(17, "@Die Leiter ist kaputt.:Wie komme ich:sonst hinauf?");
      setText(11, "^~ Kult-Katakomben ~");
      setText(12, "@Du! ...Gib auf und:gib mir den Diamanten!:*Widerstand ist zwecklos,:du l\u00e4stiges Katzentier!");
      setText(13, "@Halt, du Narr!:Das ist Irrsinn!:*Ha! Versucht mich:doch aufzuhalten!");
      setText(14, "^Level 4:Die R\u00fcckkehr");
      setText(15, "@Jetzt bist du erledigt!:*Ich darf nicht versagen!:@Fast h\u00e4tte ich's geglaubt!");
   }

   private static void clearTexts() {
      for (int i = 0; i < Actor.texts.length; ++i) {
         Actor.texts[i] = null;
      }
   }

   private static void setText(final int number, final String text) {
      Actor.texts[number] = text;
   }

   public static void loadImageData() {
      loadImageTable();
   }

   /**
    * Drops only images whose flag from the image table is false; flagged images stay in memory.
    */
   public static void releaseImages() {
      if (GameController.images == null) {
         return;
      }
      for (int i = 0; i < GameController.images.length; ++i) {
         if (!GameController.imageLoaded[i]) {
            if (GameController.images[i] != null) {
               GameController.images[i] = null;
            }
         }
      }
      System.gc();
   }

   /**
    * Draws a frame's full rectangle from the image it is given.
    */
   public static void drawFrameIndexed(final Graphics page, final int imageId, final int frameIndex, final int x, final int y, final int transform) {
      drawTile(page, imageId, frameIndex, 0, 0, GameController.imageW[frameIndex], GameController.imageH[frameIndex], x, y, transform);
   }

   /**
    * The source origin is the frame's rectangle plus x and y, and the destination is shifted by
    * the map offset.
    */
   public static void drawTile(final Graphics page, final int imageId, final int frameIndex, final int x, final int y, final int w, final int h, final int dx, final int dy, final int transform) {
      loadImage(imageId);
      drawImageAligned(page, GameController.images[imageId], dx + GameController.mapOffsetX, dy + GameController.mapOffsetY, (GameController.imageX[frameIndex] & 0xFF) + x, (GameController.imageY[frameIndex] & 0xFF) + y, w, h, transform);
   }

   /**
    * A failed load leaves the entry null, and drawImageAligned then draws nothing.
    */
   public static void loadImage(final int imageId) {
      if (GameController.images[imageId] == null) {
         try {
            GameController.images[imageId] = Image.createImage(GameController.imageNames[imageId]);
         } catch (Exception ex) {
         }
      }
   }

   /**
    * Clips to the destination rectangle and draws the whole image shifted so the source rectangle
    * lands at dx, dy. When flipped, the rectangle is measured from the opposite edge. Example: an
    * image 64 wide, x 10, w 8, flipped horizontally gives px = dx - 46.
    */
   public static void drawImageAligned(final Graphics page, final Image image, final int dx, final int dy, final int x, final int y, final int w, final int h, final int transform) {
      final int iw = page.getClipWidth();
      final int ih = page.getClipHeight();
      final int ix = page.getClipX();
      final int iy = page.getClipY();
      try {
         if (image != null) {
            page.clipRect(dx, dy, w, h);
            int py;
            if ((transform & 0x1) == 0x1) {
               py = dy - (image.getHeight() - y - h);
            } else {
               py = dy - y;
            }
            int px;
            if ((transform & 0x2) == 0x2) {
               px = dx - (image.getWidth() - x - w);
            } else {
               px = dx - x;
            }
            int rot;
            // Transform bit 1 maps to a vertical flip (16384) and bit 2 to a horizontal flip
            // (8192), the DirectGraphics flip constants. 24576 applies both.
            switch (transform & 0x3) {
               case 1: {
                  rot = 16384;
                  break;
               }
               case 2: {
                  rot = 8192;
                  break;
               }
               case 3: {
                  rot = 24576;
                  break;
               }
               default: {
                  rot = 0;
                  break;
               }
            }
            DirectUtils.getDirectGraphics(page).drawImage(image, px, py, 20, rot);
         }
      } finally {
         // The caller's clip is restored even if drawing throws.
         page.setClip(ix, iy, iw, ih);
      }
   }

   /**
    * The bound arrays hold two boxes per group and spanOffset two offsets per span, one for each
    * facing.
    */
   public static void allocateTables(final short nodeCapacity, final short pointCapacity, final byte slotCapacity, final short spanCapacity, final short frameCapacity) {
      GameController.frameNodeData = new byte[nodeCapacity];
      GameController.frameNodeFirst = new short[nodeCapacity];
      GameController.frameNodeCount = new byte[nodeCapacity];
      GameController.pointList = new short[pointCapacity];
      GameController.slotStart = new short[slotCapacity];
      GameController.slotCount = new byte[slotCapacity];
      GameController.slotOffsetX = new byte[slotCapacity];
      GameController.slotOffsetY = new byte[slotCapacity];
      GameController.spanStart = new short[spanCapacity];
      GameController.spanCount = new byte[spanCapacity];
      GameController.boundX = new byte[spanCapacity * 2];
      GameController.boundY = new byte[spanCapacity * 2];
      GameController.boundW = new byte[spanCapacity * 2];
      GameController.boundH = new byte[spanCapacity * 2];
      GameController.spanFrame = new short[frameCapacity];
      GameController.spanOffset = new byte[frameCapacity * 2];
      GameController.spanPad = new byte[frameCapacity];
      GameController.spanFlags = new byte[frameCapacity];
      resetTables();
      GameController.tablesReady = true;
   }

   /**
    * Counters go to -1 so the first add returns 0, and boundW -1 marks every box as not yet
    * computed.
    */
   public static void resetTables() {
      for (int i = 0; i < GameController.frameNodeData.length; ++i) {
         GameController.frameNodeFirst[i] = (GameController.frameNodeData[i] = -1);
         GameController.frameNodeCount[i] = 0;
      }
      for (int i = 0; i < GameController.pointList.length; ++i) {
         GameController.pointList[i] = -1;
      }
      for (int i = 0; i < GameController.slotStart.length; ++i) {
         GameController.slotOffsetY[i] = (GameController.slotOffsetX[i] = (GameController.slotCount[i] = 0));
         GameController.slotStart[i] = -1;
      }
      for (int i = 0; i < GameController.spanStart.length; ++i) {
         GameController.spanStart[i] = -1;
         GameController.spanCount[i] = 0;
      }
      for (int i = 0; i < GameController.boundX.length; ++i) {
         GameController.boundX[i] = 0;
         GameController.boundY[i] = 0;
         GameController.boundW[i] = -1;
         GameController.boundH[i] = -1;
      }
      for (int i = 0; i < GameController.spanFrame.length; ++i) {
         final byte b = 0;
         GameController.spanPad[i] = b;
         GameController.spanFrame[i] = -1;
         GameController.spanFlags[i] = b;
      }
      for (int i = 0; i < GameController.spanOffset.length; ++i) {
         GameController.spanOffset[i] = 0;
      }
      GameController.nodeCount = -1;
      GameController.pointCount = -1;
      GameController.slotCursor = -1;
      GameController.groupCount = -1;
      GameController.spanCursor = -1;
   }

   /**
    * Adds a node for slot and returns its index. Points added next are attached to this node.
    */
   public static short addEntry(final byte slot) {
      GameController.frameNodeData[GameController.nodeCount + 1] = slot;
      return ++GameController.nodeCount;
   }

   /**
    * Appends a group index, stored relative to the current slot's first group, to the newest node.
    * The count is last minus first plus one, so a node's points must be added one after another.
    * Example: first 5 and a new point at 7 gives a count of 3.
    */
   public static short addPoint(final short spanIndex) {
      final short relative = (short) (spanIndex - GameController.slotStart[GameController.slotCursor]);
      GameController.pointList[GameController.pointCount + 1] = relative;
      ++GameController.pointCount;
      if (GameController.frameNodeFirst[GameController.nodeCount] < 0) {
         GameController.frameNodeCount[GameController.nodeCount] = 1;
         GameController.frameNodeFirst[GameController.nodeCount] = GameController.pointCount;
      } else {
         GameController.frameNodeCount[GameController.nodeCount] = (byte) (GameController.pointCount - GameController.frameNodeFirst[GameController.nodeCount] + 1);
      }
      return GameController.pointCount;
   }

   /**
    * Adds a slot with its anchor offset and returns its index.
    */
   public static byte addSlot(final byte offsetX, final byte offsetY) {
      GameController.slotOffsetX[GameController.slotCursor + 1] = offsetX;
      GameController.slotOffsetY[GameController.slotCursor + 1] = offsetY;
      return ++GameController.slotCursor;
   }

   /**
    * Adds a group to slot. As in addPoint, the count assumes each slot's groups are added one
    * after another.
    */
   public static short addGroup(final byte slot) {
      if (GameController.slotStart[slot] < 0) {
         GameController.slotStart[slot] = ++GameController.groupCount;
         GameController.slotCount[slot] = 1;
      } else {
         GameController.slotCount[slot] = (byte) (++GameController.groupCount - GameController.slotStart[slot] + 1);
      }
      return GameController.groupCount;
   }

   /**
    * Adds a span to groupIndex. The first offset goes to the odd index, used when flag is false,
    * and the second to the even index, used when flag is true.
    */
   public static short addSpan(final short groupIndex, final short image, final byte offX, final byte offY, final byte padY, final byte flags) {
      ++GameController.spanCursor;
      GameController.spanFrame[GameController.spanCursor] = image;
      GameController.spanOffset[GameController.spanCursor * 2 + 1] = offX;
      GameController.spanOffset[GameController.spanCursor * 2] = offY;
      GameController.spanPad[GameController.spanCursor] = padY;
      GameController.spanFlags[GameController.spanCursor] = flags;
      if (GameController.spanStart[groupIndex] < 0) {
         GameController.spanStart[groupIndex] = GameController.spanCursor;
         GameController.spanCount[groupIndex] = 1;
      } else {
         GameController.spanCount[groupIndex] = (byte) (GameController.spanCursor - GameController.spanStart[groupIndex] + 1);
      }
      return GameController.spanCursor;
   }

   /**
    * For each group of slot frameSet, builds the union of its span boxes for one facing. Example:
    * a span at x 0 and 10 wide with one at x -4 and 6 wide gives left -4 and right 10, so w is 14.
    */
   public static void computeBounds(final byte frameSet, final boolean flag) {
      for (short j = 0; j < GameController.slotCount[frameSet]; ++j) {
         final int idx = GameController.slotStart[frameSet] + j;
         short left = 0;
         short top = 0;
         short w = 0;
         short h = 0;
         final int bi = flag ? (idx * 2) : (idx * 2 + 1);
         for (byte i = 0; i < GameController.spanCount[idx]; ++i) {
            final int bj = GameController.spanStart[idx] + i;
            final short f = GameController.spanFrame[bj];
            if (i == 0) {
               left = GameController.spanOffset[bj * 2 + (flag ? 0 : 1)];
               top = GameController.spanPad[bj];
               w = GameController.imageW[f];
               h = GameController.imageH[f];
            } else {
               final byte spanX = GameController.spanOffset[bj * 2 + (flag ? 0 : 1)];
               final short right = (short) ((left + w > spanX + GameController.imageW[f]) ? (left + w) : (spanX + GameController.imageW[f]));
               final short bottom = (short) ((top + h > GameController.spanPad[bj] + GameController.imageH[f]) ? (top + h) : (GameController.spanPad[bj] + GameController.imageH[f]));
               if (spanX < left) {
                  left = spanX;
               }
               if (GameController.spanPad[bj] < top) {
                  top = GameController.spanPad[bj];
               }
               w = (short) (right - left);
               h = (short) (bottom - top);
            }
         }
         GameController.boundX[bi] = (byte) left;
         GameController.boundY[bi] = (byte) top;
         GameController.boundW[bi] = (byte) w;
         GameController.boundH[bi] = (byte) h;
      }
   }

   /**
    * frameIndex modulo the node's point count loops the animation: with 3 points, a timer of 7
    * uses point 1. The box is computed on demand when still marked -1, then moved by the sprite
    * position minus the slot anchor.
    */
   public static void selectFrame(final short nodeIndex, final boolean flag, final int frameIndex, final int dx, final int dy) {
      final byte slot = GameController.frameNodeData[nodeIndex];
      final short slotIndex = (short) (GameController.slotStart[slot] + GameController.pointList[frameIndex % GameController.frameNodeCount[nodeIndex] + GameController.frameNodeFirst[nodeIndex]]);
      final int bi = flag ? (slotIndex * 2) : (slotIndex * 2 + 1);
      if (GameController.boundW[bi] == -1) {
         computeBounds(GameController.frameNodeData[nodeIndex], flag);
      }
      GameController.hitX = (short) (GameController.boundX[bi] + dx - GameController.slotOffsetX[slot]);
      GameController.hitY = (short) (GameController.boundY[bi] + dy - GameController.slotOffsetY[slot]);
      GameController.hitW = GameController.boundW[bi];
      GameController.hitH = GameController.boundH[bi];
   }

   /**
    * Draws each span of the chosen group. flag flips bit 2 of the span's transform to mirror it.
    * imageId overrides the frame's own image unless it is negative or the span sets bit 0x4.
    */
   public static void drawLayer(final byte imageId, final short nodeIndex, final boolean flag, final int frameIndex, final Graphics page, final int dx, final int dy) {
      final byte slot = GameController.frameNodeData[nodeIndex];
      final int slotIndex = GameController.pointList[frameIndex % GameController.frameNodeCount[nodeIndex] + GameController.frameNodeFirst[nodeIndex]] + GameController.slotStart[slot];
      for (int i = 0; i < GameController.spanCount[slotIndex]; ++i) {
         final int spanIndex = i + GameController.spanStart[slotIndex];
         final short frameId = GameController.spanFrame[spanIndex];
         final byte xform = (byte) ((GameController.spanFlags[spanIndex] & 0x3) ^ (flag ? 2 : 0));
         final byte type = (imageId < 0 || (GameController.spanFlags[spanIndex] & 0x4) > 0) ? GameController.imageIds[frameId] : imageId;
         drawFrameIndexed(page, type, frameId, dx - GameController.slotOffsetX[slot] + GameController.spanOffset[spanIndex * 2 + (flag ? 0 : 1)], dy - GameController.slotOffsetY[slot] + GameController.spanPad[spanIndex], xform);
      }
   }
}
