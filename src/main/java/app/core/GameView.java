/*
 * Runs the game as one full-screen MIDP canvas: run() paces frames at about 66 ms and asks for a
 * repaint, and paint() both updates and draws whatever screen screenState selects, from boot
 * loading through menus, story text and gameplay. Screens change through setScreen, which also
 * handles music, overlay and input side effects and zeroes frameCounter, the per-screen counter
 * that loading screens use as a step number. Gameplay combines a parallax background cached in a
 * wrapping offscreen image, a foreground drawn tile by tile, a depth-sorted actor list, a follow
 * camera, and timeline scripts that take over actors and the camera. Level data, sprites, texts
 * and sounds come from packed resource files read through one shared stream with a segment table.
 * Key events are buffered by the event callbacks and turned into per-frame masks at the end of
 * each paint.
 */
package app.core;

import SellaNia.GloftGLMH;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

/**
 * All state is static, so the single canvas instance and the Actor code reach the same camera, map
 * and actor tables; only the play-time session fields at the end belong to the instance. The run()
 * thread and paint() hand off through the painted flag.
 */
final class GameView extends Canvas implements Runnable {
    /**
     * Sprite used for every text draw; callers switch its palette per item, so each draw sets the
     * palette it needs first.
     */
    private static Sprite font;
    /**
     * Hold the two tile sprites only between loadStep steps 4 and 7, until their first frame is
     * taken as tileImage or tilesetImage; then they are cleared.
     */
    private static Sprite tempSprite;
    private static Sprite tileSprite;
    /**
     * Table of 38 sprite slots where slot i is filled from entry i of the open resource; slots 18,
     * 19 and 33-36 stay loaded across levels while resetAssets clears the others.
     */
    public static Sprite[] sprites;
    /**
     * Title background and logo frames from entries 1 and 2 of "/1"; loadHudImages fills them and
     * several screens null them to free memory before a level loads.
     */
    private static Image backgroundImage;
    private static Image logoImage;
    private static Random random;
    /**
     * Graphics of the current paint call, or of rollImage during the end transition; set at the
     * start of paint and nulled after the screen code, so the static draw helpers work only inside
     * paint.
     */
    private static Graphics screenGraphics;
    /**
     * False while paint runs and true once it finishes, even after an exception; run() polls it
     * after asking for a repaint.
     */
    private static boolean painted;
    /**
     * Screen number that paint switches on; 11 ends run(). Changing it through setScreen applies
     * the music, overlay and input side effects, while popState and handleMenuKeys write it
     * directly.
     */
    public static int screenState;
    private static int previousScreen;
    /**
     * Incremented at the start of every paint and zeroed by setScreen, so it counts frames spent
     * on the current screen; loading screens use it as the step number and others time animations
     * and timeouts with it.
     */
    public static int frameCounter;
    private static long startTime;
    private static long frameDelta;
    /**
     * Set by hideNotify and pauseGame; while set, run() skips repaints but keeps pacing frames.
     */
    private static boolean paused;
    /**
     * Top-left of the 240x320 view in level pixels; moveCamera or updateCamera eases it toward
     * cameraTargetX/Y each frame, and scripts may move it directly.
     */
    public static int cameraX;
    public static int cameraY;
    public static int cameraTargetX;
    public static int cameraTargetY;
    private static int scrollDeltaX;
    private static int scrollDeltaY;
    /**
     * One-shot camera goals: moveCamera uses a non-zero value instead of its own rule for one
     * frame and clears it, so 0 can't be requested this way.
     */
    public static int pendingCameraX;
    public static int pendingCameraY;
    /**
     * Hero's distance below the view top in vertical levels, kept between cameraLimitLow and
     * cameraLimitHigh by updateCamera.
     */
    public static int cameraClampY;
    /**
     * Extra limits on the view in level pixels; 0 means no limit, and snapping the camera clears
     * all four.
     */
    public static int cameraMinX;
    public static int cameraMaxX;
    public static int cameraMinY;
    public static int cameraMaxY;
    /**
     * cameraLag is the largest horizontal step moveCamera takes per frame, or the per-frame
     * vertical scroll in vertical levels; cameraLagPending replaces it on the next updateCamera,
     * and cameraLagFixed is the same value shifted left 8 for comparison with the hero's lagX.
     */
    public static int cameraLagX;
    public static int cameraLagPending;
    public static int cameraLag;
    public static int cameraLagFixed;
    /**
     * fixedX of the camera target seen on the previous frame; a change means the target is moving.
     */
    private static int lastTargetX;
    /**
     * Set by startScript and cleared when a script ends; while set, moveCamera doesn't recompute
     * the target and only clamps.
     */
    private static boolean cameraFrozen;
    /**
     * Left, top, right and bottom of the view, refreshed at the end of every camera update.
     */
    public static int[] cameraBounds = new int[4];
    /**
     * cameraMode is the flag set gameplay passes to moveCamera each frame; flagSnap jumps straight
     * to the target and flagSlow keeps horizontal easing on while the target stands still.
     */
    private static int cameraMode = 1;
    public static int flagSnap = 2;
    public static int flagSlow = 4;
    /**
     * While set, the horizontal step limit stays at 28.
     */
    public static boolean cameraLocked = false;
    public static Actor cameraTarget;
    public static int cameraTileX;
    /**
     * Band for the hero's distance below the view top in vertical levels, in pixels.
     */
    public static int cameraLimitLow = 77;
    public static int cameraLimitHigh = 310;
    /**
     * Actor whose coins value selects a camera lock mode (0 fixed offset, 1 bounded area, 2
     * per-axis offset); set through setFocusActor so a bounded area also gets its border tiles.
     */
    public static Actor focusActor;
    /**
     * Pairs of old tile value and tile index written by saveTile and popped by restoreTiles;
     * undoCount is the last used slot, -1 when empty, so at most 250 tiles can be replaced at
     * once.
     */
    private static int[] undoStack = new int[500];
    private static int undoCount = -1;
    private static int shakeTime;
    private static boolean shakeNegative;
    /**
     * While a confirm dialog is up, menu keys answer the dialog instead of moving the selection.
     */
    private static boolean dialogVisible;
    /**
     * Boot loading stage on screen 1, advanced once per frame.
     */
    private static int introStep = 0;
    private static Image splashImage;
    /**
     * Icon drawn beside certain menu entries in groups 0, 3 and 4.
     */
    private static Sprite selectorSprite = null;
    private static Sprite loadedSprite;
    /**
     * Which of the three score tables screen 4 shows.
     */
    private static int optionIndex = 0;
    /**
     * Layout type per level index 0-12; 3 marks a vertical level with group-activated actors,
     * banded map and updateCamera, and 2 makes loadLevelData read other entries for the
     * background.
     */
    static final int[] levelTypes = {0, 0, 0, 3, 1, 1, 1, 3, 2, 2, 2, 3, 2};
    // Text index ranges per level: intro start/end, outro start/end
    static final int[] levelTextRanges = {0, 3, 4, 5, 6, 8, 9, 14, -1, -1, -1, -1, 15, 20, -1, -1, 21, 22, 23, 26,
            27, 28, 29, 32, -1, -1, 35, 37, -1, -1, -1, -1, 38, 43, -1, -1, 44, 46, 47, 47, 48, 48, 49, 52, -1, -1, -1,
            -1, -1, -1, -1, -1};
    public static int levelIndex;
    /**
     * Id of the actor group active in a vertical level, 0 when none; actors are matched to groups
     * through their deathTimer field.
     */
    public static int activeGroup;
    /**
     * True on screens drawn over the frozen world (21, 12, 13, 16, 17, 28); setScreen recomputes
     * it on every change.
     */
    public static boolean overlayVisible;
    /**
     * Per-level counters cleared when a level loads or restarts; index 2 accumulates gameplay
     * milliseconds outside scripts and index 4 is shown as n/30 in vertical levels.
     */
    public static int[] statCounters = new int[5];
    // Power-up flags granted for each completed level
    private static int[] levelPowerUps;
    /**
     * Picks the dialog message; set to 1, 2 and 3 by menu entries 8, 0 and 12, -1 before any
     * dialog.
     */
    private static int dialogKind;
    /**
     * Slot 0 is the animated cursor drawn on the selected row; slot 1 only lends its sprite for
     * the arrow frames.
     */
    private static Actor[] cursorActors;
    /**
     * Difficulty 0 to 2 (save byte 8, the choice in menu group 4, or 0 for a new game); indexes
     * Actor's per-difficulty tables.
     */
    public static int difficulty;
    /**
     * Row of menuTable shown by the menu screen: 0 without a saved level, 3 with one, 2 for the
     * level list and 4 after the new-game confirmation.
     */
    private static int menuGroup;
    /**
     * Cursor position shared by every menu and list screen; its meaning changes per screen and
     * setScreen(2) resets it to 1.
     */
    public static int selectedIndex;
    private static int[][] menuTable;
    /**
     * Stack of screen, menu group and selection read back by popState; stackTop is -1 when empty.
     */
    private static int[] savedScreens;
    private static int[] savedMenuGroups;
    private static int[] savedSelections;
    private static int stackTop;
    /**
     * drawRoll state: wipeAlpha scales the wave from 0 to 256 in steps of 8, wipeOffset moves its
     * phase 10 degrees a frame, and wipeIn picks growing or shrinking.
     */
    private static int wipeAlpha;
    private static int wipeOffset;
    private static boolean wipeIn;
    /**
     * Height in pixels of the black bars at the top and bottom; fadeCurrent moves toward
     * fadeTarget by 20 a frame, 35 gives a letterbox and 160 covers the 320-pixel screen.
     */
    public static int fadeTarget;
    public static int fadeCurrent;
    /**
     * HUD health frame; its actions 27 and 28 play the upgrade that raises health capacity by 20.
     */
    static Actor hudActor;
    /**
     * healthCurrent is the health capacity (60, 80 or 100) and healthMax scales the bar together
     * with Actor.bonusScores[1]; the start values are restored whenever a level starts or
     * restarts.
     */
    public static byte healthCurrent;
    public static byte healthMax;
    private static byte startHealth;
    private static byte startHealthMax;
    public static int sceneTimer;
    /**
     * Message shown in the bottom strip; toastTimer counts frames down to 0, when the text is
     * dropped, and a negative timer keeps the text until replaced.
     */
    public static String toastText;
    public static int toastTimer;
    /**
     * Overlay actors of screens 16 and 17, recreated with the HUD.
     */
    public static Actor dialogActor;
    public static Actor secondaryActor;
    /**
     * Counts completed sequences on screen 17 from 0 to 4; savedStage is the value restored when a
     * level starts.
     */
    public static int stageCounter;
    private static int savedStage;
    /**
     * Gauge animation for levels 4-6, created lazily in drawWorld and cleared when a level
     * restarts or assets are reset.
     */
    public static Actor effectActor;
    /**
     * Gauge scale: bar height is Actor.cooldownTimer*barMax/barCapacity, and loadStage fills
     * cooldownTimer to barCapacity so a fresh level shows barMax pixels.
     */
    private static int barMax;
    static int barCapacity;
    private static Image tileImage;
    private static Image tilesetImage;
    private static byte[] tilesetIndexTable;
    private static byte[] tileFlipTable;
    /**
     * 264x360 offscreen image (11x15 tiles) holding the background layer at wrapped positions;
     * drawTileRange paints into it and drawWorld copies the visible window.
     */
    private static Image mapImage;
    private static Graphics mapGraphics;
    /**
     * For each of the 11x15 buffer cells, the map cell index last drawn there; vertical levels
     * look up foreground and collision tiles through it.
     */
    private static int[][] tileGrid;
    /**
     * Offscreen copy of the last world frame used by the end wave and the final text.
     */
    private static Image rollImage;
    /**
     * Forces drawWorld to repaint the whole background buffer on its next call.
     */
    private static boolean mapDirty;
    /**
     * Tile range drawn into the buffer on the last frame, used to draw only newly exposed rows and
     * columns.
     */
    private static int mapMinCol;
    private static int mapMinRow;
    private static int mapMaxCol;
    private static int mapMaxRow;
    /**
     * Vertical-level band state: the map is read in bands of 20 tile rows (480 px); rowOffset
     * counts bands from the bottom for rows from rowBase up, rowOffsetTop is the band above,
     * lastRowLock is a band to repeat while a group lives, extraRows counts repeats, and -1
     * disables banding.
     */
    private static int lastRowLock;
    private static int rowOffset;
    private static int rowOffsetTop;
    private static int rowBase;
    private static int extraRows;
    public static Actor player;
    /**
     * Level state that only the actors read and write (shared links, scroll speeds and bases of the
     * vertical levels, keys and locks, timers, score/lives/bonus saved by checkpoints at save bytes
     * 26-30); each keeps the meaning its actor uses give it.
     */
    public static Actor bullet, activeTrigger, anchor, otherPlayer, companion, leader, keyActor, lastTarget, overlay;
    public static int scrollSpeed, scrollBase, scrollAngle, scrollPos, scrollMin, scrollMax, autoScroll, speedBonus,
            rangeBonus, groundY, floorY, focusX, edgeX, gravity, stepTime, underwater, bounceType, lockTimer, pauseTimer,
            hudTimer, chargeTimer, stateTimer, delayFrames, grabCooldown, stunFrames, maxCharge, cooldown, cutscene, mode,
            displayValue, baseValue, spriteCount, keyCount, keysNeeded, lastTargetIndex, retries, score, lives, bonus,
            savedCameraX, savedCameraY, warpX, warpY, enterSound, exitSound, tokenA, tokenB, tokenC, tokenD, lockA, lockB,
            lockC, lockD;
    public static boolean bouncePending;
    public static Actor lastActor;
    public static Actor backupActor;
    public static Actor pendingActor;
    /**
     * actors holds level actors up to actorCount; removed slots are nulled and listed in freeSlots
     * for reuse, so every loop skips nulls. drawQueue is rebuilt each frame in depth order.
     */
    public static int maxActors;
    public static Actor[] actors;
    public static int actorCount;
    public static Actor[] drawQueue;
    public static int drawCount;
    private static int[] freeSlots;
    private static int freeCount;
    /**
     * Actors spawned by script tracks, kept so a track finds its actor again on later ticks;
     * emptied when a script ends.
     */
    private static int maxPooled;
    private static Actor[] pooledActors;
    private static int pooledCount;
    /**
     * 14-byte snapshot per stage actor slot: action, frame, x and y as little-endian shorts,
     * status and flags as little-endian ints.
     */
    public static byte[] actorSaveData;
    public static byte[] actorFlags;
    /**
     * Actor records of the current level: a count byte, then that many little-endian 16-bit
     * parameters; loadStage and loadStep step 9 walk it.
     */
    private static byte[] stageData;
    private static String[] levelFileNames;
    /**
     * 1 for sprite slots that the level's actors use, filled by loadStep step 9.
     */
    private static int[] spriteNeeded;
    /**
     * Size of the foreground and collision layer in tiles and in pixels (24 px per tile);
     * readChunk sets the tile counts as a side effect.
     */
    private static int levelWidthTiles;
    private static int levelHeightTiles;
    private static int levelWidthPx;
    private static int levelHeightPx;
    /**
     * tileIds and tileFlagsBits describe the foreground (tile number per cell, 255 empty; two flip
     * bits per cell, four cells per byte), tileMapData is the collision layer, and
     * cellTiles/cellAttrs describe the background in the same formats.
     */
    private static byte[] tileIds;
    private static byte[] tileFlagsBits;
    private static byte[] tileMapData;
    private static byte[] cellTiles;
    private static byte[] cellAttrs;
    /**
     * Size of the background layer in tiles, copied from the level sizes before the foreground
     * sizes overwrite them.
     */
    private static int viewWidthTiles;
    private static int viewHeightTiles;
    private static final String[] levelAssetNames;
    /**
     * 256 entries read from "/17" at boot, indexed by angle*256/360 in sinFixed.
     */
    private static int[] sinTable;
    /**
     * String tables: set 0 interface texts, set 1 the lines levelTextRanges points into, set
     * 2+level the texts of that level, loaded on demand and freed by resetAssets.
     */
    private static String[][] texts;
    /**
     * One resource is open at a time: currentResource names it, dataStream reads the current
     * segment file, streamPos counts bytes read from that file, headerCount is the total entry
     * count, segmentStarts the first entry of each segment and segmentOffsets the byte offsets of
     * the current segment's entries.
     */
    private static String currentResource;
    private static InputStream dataStream;
    private static int streamPos;
    private static short headerCount;
    private static int[] segmentOffsets;
    private static short segmentCount;
    private static short[] segmentStarts;
    private static int segmentIndex;
    private static byte[] skipBuffer;
    /**
     * Timeline scripts: scriptBlocks[script][track] is a copy of one track with its first-key
     * offset appended in 2 bytes, scriptIds the id of each script, scriptPos each track's current
     * key offset, and scriptTime each script's tick (-1 idle, -2 finished, 0 or more running).
     */
    private static byte[][][] scriptBlocks;
    private static short[] scriptIds;
    private static short[] scriptTime;
    private static int[][] scriptPos;
    private static boolean scriptStopped;
    /**
     * Set by the -7 key during a script; updateGame then runs every script to its end in one
     * frame.
     */
    private static boolean skipPending;
    private static int[] skipLengths;
    /**
     * 512-byte save image: byte 8 hero, 10 one-shot flags, 14 reached level, shorts at 40, 42 and
     * 44 for start health, bar scale and stage counter, and from 46 three score tables of 26
     * bytes.
     */
    static byte[] saveData;
    /**
     * One-shot flag bytes: stateFlags is kept in save byte 10, stateFlags2 is cleared at each
     * level start; a clear bit makes menuAvailable or hasFlag return true.
     */
    private static int stateFlags;
    private static int stateFlags2;
    /**
     * Input masks built from keyCodeToMask bits: the Buf fields collect events since the last
     * frame end, keysHeld holds the new presses visible for one frame, keysPressed the keys
     * currently down and keysPressedFrame its per-frame copy; repeatKeys and repeatCount time a
     * repeated press.
     */
    private static int keysHeld;
    private static int keysPressedBuf;
    private static int keysPressed;
    private static int keysPressedFrame;
    static int stepCount;
    private static int keysReleasedFrame;
    private static int keysReleasedBuf;
    private static int repeatKeys;
    private static int repeatCount;
    /**
     * Position in comboCodes reached by checkSecretCombo.
     */
    private static int comboIndex;
    private static int[] comboCodes;
    /**
     * Drop positions and speeds for levels 4-6, set up on first use; only the first rainCount
     * drops move and draw.
     */
    private static int[] rainX;
    private static int[] rainY;
    private static byte[] rainSpeedX;
    private static byte[] rainSpeedY;
    private static boolean rainInitialized;
    private static int rainCount;
    /**
     * First level of each chapter; the final value closes the last chapter.
     */
    private static int[] levelRanges;
    private static int selectedChapter;
    /**
     * Top of the scrolling text; set to 320 so the text enters from the bottom.
     */
    private static int creditsY;
    private static boolean replayTitleMusic;
    /**
     * musicPlayer plays one track at a time; currentTrack is its index, queuedTrack a track to
     * restart after pause or a hide (-1 none), resumeDelay the frames left before that restart,
     * and musicStreams the 16 preloaded tracks.
     */
    private static Player musicPlayer;
    private static boolean soundOn;
    private static int currentTrack;
    private static int queuedTrack;
    private static int resumeDelay;
    private static InputStream[] musicStreams;
    private static Actor portraitActor;
    /**
     * Story message state from loadChoices: menuKind selects layout and exit route, menuLabels and
     * choiceValues hold the lines and their portrait digits, choiceIndex is the shown line and
     * choiceCount the number of lines.
     */
    private static int menuKind;
    private static int choiceIndex;
    private static int choiceCount;
    private static String[] menuLabels;
    private static int[] choiceValues;
    public static int pendingLevel;
    /**
     * Per-frame y offsets of the sky overlays of levels 0-2, and the generated overlay images.
     */
    private static short[][] skyAnim;
    private static Image[] skyImages;
    /**
     * Popup animation for screen 28, -1 when none; pendingConfirm reports that the player accepted
     * it.
     */
    public static int pendingDialog;
    public static boolean pendingConfirm;
    private static Actor popupActor;
    /**
     * Play-time session for the 90-second limit on screen 8: sessionStart is -1 when no session
     * runs, pauseStart marks an open pause, and pausedTotal sums finished pauses so sessionElapsed
     * counts only playing time.
     */
    private String timerString = null;
    private long sessionStart = -1L;
    private long pausedTotal = 0L;
    private long pauseStart = -1L;

    static {
        // Level 2 grants 2, level 7 grants 4 and level 8 grants 1; the rest grant nothing.
        levelPowerUps = new int[]{0, 0, 2, 0, 0, 0, 0, 4, 1, 0, 0, 0, 0, 0, 0};
        dialogKind = -1;
        cursorActors = new Actor[2];
        difficulty = 0;
        menuGroup = 0;
        // Rows are menu groups; each entry is both the texts[0] index of its label and the action
        // code handleMenuKeys switches on.
        menuTable = new int[][]{{49, 1, 3, 26, 5, 6, 7, 8}, {49, 11, 6, 8}, {10}, {1, 2, 49, 3, 26, 5, 6, 7, 8},
                {51, 52, 53}};
        savedScreens = new int[8];
        savedMenuGroups = new int[8];
        savedSelections = new int[8];
        stackTop = -1;
        healthCurrent = 60;
        healthMax = 60;
        startHealth = 60;
        startHealthMax = 60;
        barCapacity = 280;
        // Two sprite indices of "/16" per level: the even position for the foreground tileImage,
        // the odd one for the background tilesetImage.
        tilesetIndexTable = new byte[]{0, 4, 0, 4, 0, 4, 3, 7, 1, 5, 1, 5, 1, 5, 3, 7, 2, 6, 2, 6, 2, 6, 3, 7, 2, 6};
        // Palette per entry of tilesetIndexTable, in the same layout.
        tileFlipTable = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0};
        lastRowLock = -1;
        rowOffset = -1;
        rowOffsetTop = -1;
        rowBase = -1;
        // maxActors sizes the actor list, draw queue, free list and snapshot tables together.
        maxActors = 300;
        actors = new Actor[300];
        drawQueue = new Actor[maxActors];
        freeSlots = new int[maxActors];
        freeCount = 0;
        maxPooled = 10;
        pooledActors = new Actor[10];
        actorSaveData = new byte[maxActors * 14];
        actorFlags = new byte[maxActors];
        // Per-level data files; levelAssetNames names the file holding each level's background
        // layer, shared by several levels.
        levelFileNames = new String[]{"/3", "/4", "/5", "/6", "/7", "/8", "/9", "/10", "/11", "/12", "/13", "/14", "/15"};
        spriteNeeded = new int[38];
        levelAssetNames = new String[]{"/3", "/3", "/3", "/6", "/7", "/7", "/7", "/10", "/11", "/11", "/11", "/14", "/11"};
        texts = new String[15][];
        // Argument byte counts of script commands 100 to 104.
        skipLengths = new int[]{6, 2, 2, 0, 2};
        saveData = new byte[512];
        comboIndex = 0;
        // Masks the cheat sequence must match, one new press per frame.
        comboCodes = new int[]{2, 1, 1, 32};
        rainX = new int[30];
        rainY = new int[30];
        rainSpeedX = new byte[30];
        rainSpeedY = new byte[30];
        rainInitialized = false;
        // Only the first 20 of the 30 prepared drops are animated.
        rainCount = 20;
        levelRanges = new int[]{0, 4, 8, 13};
        replayTitleMusic = false;
        soundOn = true;
        queuedTrack = -1;
        musicStreams = new InputStream[16];
        menuLabels = new String[15];
        choiceValues = new int[15];
        skyAnim = new short[][]{{184, 185, -1, 187, 188, 189, -1, 191, -1, 191, 190, 189, -1, 187, 186, -1},
                {202, 199, 196, 193, 190, 187, 184, 181, 178, 181, 184, 187, 190, 193, 196, 199, 202, 205, 208, 205},
                {250, 249, 248, 247, 246, 245, 244, 243, 242, 243, 244, 245, 246, 247, 248, 249, 250, 251},
                {210, 214, 218, 222, 226, 230, 226, 222, 222, 214, 210, 206, 202, 198, 194, 190, 186, 182, 178, 182,
                        186, 190, 194, 198, 202, 206}};
        byte[][] skyLayout = {{44, 107, 68, 107, 26}, {34, 93, 52, 93, 26}};
        // -1 means no popup is pending.
        pendingDialog = -1;
    }

    /**
     * Seeds the shared Random from the clock and starts at boot screen 0; the other statics keep
     * their class-initializer values.
     */
    GameView() {
        paused = false;
        random = new Random(System.currentTimeMillis());
        screenState = 0;
        previousScreen = -1;
        frameCounter = 0;
    }

    /**
     * On losing the display, opens a pause for the session clock, remembers a playing track in
     * queuedTrack so showNotify can restart it, stops the player and stops repaints.
     */
    protected final void hideNotify() {
        markPaused();
        if (currentTrack >= 0 && musicPlayer != null && musicPlayer.getState() == Player.STARTED) {
            queuedTrack = currentTrack;
            stopMusic();
        }
        paused = true;
    }

    /**
     * On return, restarts timing for most screens but not 1, 9, 15 and 26, which use frameCounter
     * as a step count or timeline; gameplay and screen 17 drop into the pause menu, and a
     * remembered track resumes after 3 frames.
     */
    protected final void showNotify() {
        paused = false;
        if (screenState == 14) {
            selectedIndex = 1;
        }
        if (screenState != 1 && screenState != 9 && screenState != 15 && screenState != 26) {
            frameCounter = 0;
        }
        if (screenState == 8 || screenState == 17) {
            selectedIndex = 0;
            setScreen(14);
        }
        if (queuedTrack >= 0 && screenState != 14 && screenState != 17) {
            resumeDelay = 3;
        }
        clearInput();
    }

    /**
     * Performs the whole frame: bumps frameCounter, runs the code for screenState, which both
     * updates and draws, then turns the buffered key events into this frame's masks. Any Throwable
     * is swallowed so a failing frame still sets painted; the gameplay countdown is drawn last,
     * outside that try, on the platform Graphics because screenGraphics is null by then.
     */
    public final void paint(Graphics gameGraphics) {
        painted = false;
        try {
            // Draw helpers and Actor drawing use these statics, so they must point at this call's
            // Graphics before any screen code runs.
            screenGraphics = gameGraphics;
            Actor.graphics = gameGraphics;
            frameCounter++;
            switch (screenState) {
                case 0: {
                    // Boot frame: allocates the sprite table, loads only the font from "/1" and
                    // the 16 sound tracks, then moves to the frame-by-frame loading of screen 1.
                    sprites = new Sprite[38];
                    openResource("/1");
                    font = loadSprite(0);
                    closeStream();
                    loadSoundData();
                    String censored;
                    // The GL-Censored application property, trimmed and compared
                    // case-insensitively with "true", sets Actor.highlighted; when the property is
                    // missing the flag keeps its default.
                    if ((censored = ((MIDlet) DisplayController.game).getAppProperty("GL-Censored")) != null) {
                        Actor.highlighted = censored.trim().toLowerCase().compareTo("true") == 0;
                    }
                    setScreen(1);
                    break;
                }
                case 1:
                    // Intro: asset loading and splash sequence
                    screenGraphics.setClip(0, 0, 240, 320);
                    screenGraphics.setColor(0);
                    screenGraphics.fillRect(0, 0, 240, 320);
                    // Drawn before the step runs, so the bar shows the value the previous step
                    // stored in frameCounter plus the increment at the top of paint; each step
                    // overwrites frameCounter to set the next figure.
                    drawProgressBar(frameCounter, 39);
                    switch (introStep) {
                        case 0:
                            frameCounter = 6;
                            // Difficulty and one-shot flags are taken from the save image before
                            // any menu is shown.
                            difficulty = saveData[8];
                            stateFlags = saveData[10];
                            // sine table
                            openResource("/17");
                            seekSegment(0);
                            // Entry 0 of "/17" holds 256 little-endian ints that sinFixed indexes.
                            sinTable = new int[256];
                            for (int i = 0; i < 256; i++) {
                                sinTable[i] = readInt();
                            }
                            closeStream();
                            // Text set 1 and interface set 0 must be in place before any screen
                            // draws text.
                            loadTextSet(1);
                            loadTextSet(0);
                            introStep = 1;
                            break;
                        case 1:
                            frameCounter = 12;
                            introStep = 2;
                            break;
                        case 2:
                            frameCounter = 18;
                            // "/2" stays open across the next steps so sprite entries are read
                            // without reopening; step 6 closes it.
                            openResource("/2");
                            introStep = 3;
                            break;
                        case 3:
                            frameCounter = 22;
                            sprites[19] = loadSprite(19);
                            introStep = 4;
                            break;
                        case 4:
                            frameCounter = 30;
                            sprites[18] = loadSprite(18);
                            introStep = 5;
                            break;
                        case 5:
                            selectorSprite = loadSprite(37);
                            frameCounter = 38;
                            sprites[34] = loadSprite(34);
                            sprites[35] = loadSprite(35);
                            sprites[36] = loadSprite(36);
                            sprites[33] = loadSprite(33);
                            introStep = 6;
                            break;
                        case 6: {
                            frameCounter = 46;
                            closeStream();
                            sprites[19].prepare(0, 0, -1, -1);
                            sprites[19].unload();
                            // Cursor actors take sprites[19], so they are created only after it
                            // has been loaded.
                            initActors();
                            portraitActor = new Actor();
                            portraitActor.sprite = sprites[19];
                            portraitActor.posX = 20;
                            // Sky overlays for levels 0-2 are generated with fillGradient; each
                            // buffer is sized to the band's travel plus its thickness, e.g. 44
                            // wide and 24 down plus 10 thick gives 44x34.
                            skyImages = new Image[6];

                            final int[] imageData = new int[44 * 34];
                            fillGradient(0, 0, 44, 24, 0xB4, 0x00, 10, imageData, 44);
                            skyImages[0] = Image.createRGBImage(imageData, 44, 34, true);

                            final int[] nightDer = new int[107 * 93];
                            fillGradient(0, 0, 107, 53, 0x55, 0x00, 40, nightDer, 107);
                            skyImages[1] = Image.createRGBImage(nightDer, 107, 93, true);

                            final int[] nightKym = new int[68 * 52];
                            fillGradient(0, 0, 68, 32, 0x78, 0x00, 20, nightKym, 68);
                            skyImages[2] = Image.createRGBImage(nightKym, 68, 52, true);
                            // Slot 3 reuses slot 1's image, so skyAnim rows 1 and 3 animate the
                            // same shape.
                            skyImages[3] = skyImages[1];

                            final int[] purpKym = new int[26 * 26];
                            fillGradient(0, 0, 26, 26, 0x00, 0xFA, 1, purpKym, 26);
                            skyImages[4] = Image.createRGBImage(purpKym, 26, 26, true);

                            final int[] yellKym = new int[24 * 72];
                            // Width 0 selects fillGradient's vertical mode: a 24-pixel-wide strip
                            // over 71 rows.
                            fillGradient(0, 0, 0, 71, 0x00, 0xFA, 24, yellKym, 24);
                            skyImages[5] = Image.createRGBImage(yellKym, 24, 72, true);

                            splashImage = null;
                            // Leads to the splash pages, which end on the title screen.
                            setScreen(26);
                            break;
                        }
                        default:
                            break;
                    }
                    System.gc();
                    break;
                case 2:
                    // Main menu
                    drawTitleFrame();
                    // The main menu ends any gameplay session, so the 90-second allowance starts
                    // afresh the next time screen 8 is entered.
                    if (hasSession()) {
                        sessionStart = -1L;
                    }
                    break;
                case 4: {
                    // High scores
                    screenGraphics.setClip(0, 0, 240, 320);
                    sprites[33].draw(screenGraphics, 0, 120, 160, 0, 0, 0);
                    font.setFrame(1);
                    font.drawText(screenGraphics, texts[0][5], 120, 40, Graphics.HCENTER | Graphics.TOP);
                    font.setFrame(0);
                    font.drawText(screenGraphics, texts[0][51 + optionIndex], 120, 76,
                            Graphics.HCENTER | Graphics.VCENTER);
                    sprites[19].draw(screenGraphics, 38, frameCounter % 2, 80, 76, 0, 0, 0);
                    sprites[19].draw(screenGraphics, 38, frameCounter % 2, 160, 76, 1, 0, 0);
                    // Scores are little-endian shorts at 46 + table*26 + row*2; eight rows are
                    // listed from selectedIndex, which stops at 4, and the total adds the table's
                    // first twelve rows.
                    int highScoreTotal = 0;

                    for (int i = 0; i < 8; i++) {
                        font.drawText(screenGraphics, menuText(2, 0) + " " + (selectedIndex + i + 1), 30,
                                120 + i * 18, Graphics.LEFT | Graphics.TOP);
                        // For table 1 and selectedIndex 2, the first listed row reads bytes 76 and
                        // 77, since 46 + 26 + (2 + 0) * 2 = 76.
                        font.drawText(screenGraphics,
                                "" + getShort(saveData, 46 + optionIndex * 26 + (selectedIndex + i << 1)), 210,
                                120 + i * 18, Graphics.RIGHT | Graphics.TOP);
                    }

                    for (int i = 0; i < 12; i++) {
                        highScoreTotal += getShort(saveData, 46 + optionIndex * 26 + (i << 1));
                    }

                    sprites[19].draw(screenGraphics, 42, frameCounter % sprites[19].frameCount(42), 120, 116, 0, 0, 0);
                    sprites[19].draw(screenGraphics, 43, frameCounter % sprites[19].frameCount(43), 120, 264, 0, 0, 0);
                    font.drawText(screenGraphics, texts[0][27], 30, 272, Graphics.LEFT | Graphics.TOP);
                    font.drawText(screenGraphics, "" + highScoreTotal, 210, 272, Graphics.RIGHT | Graphics.TOP);
                    drawBottomBar(texts[0][20], "");

                    // Each mask joins two key codes from keyCodeToMask, so either key works: 16388
                    // and 33024 scroll the rows, 8256 and 4112 cycle the three tables with
                    // wraparound, and 131072 returns to the menu.
                    if (isKeyHeld(16388)) {
                        if (selectedIndex > 0) {
                            selectedIndex--;
                        }
                    } else if (isKeyHeld(33024)) {
                        if (selectedIndex < 4) {
                            selectedIndex++;
                        }
                    } else if (isKeyHeld(8256)) {
                        optionIndex = ++optionIndex % 3;
                    } else if (isKeyHeld(4112)) {
                        if (--optionIndex < 0) {
                            optionIndex = 2;
                        }
                    } else if (isKeyHeld(131072)) {
                        setScreen(2);
                    }
                    break;
                }
                case 5:
                    // Help pages
                    screenGraphics.setClip(0, 0, 240, 320);
                    sprites[33].draw(screenGraphics, 0, 120, 160, 0, 0, 0);
                    font.setFrame(1);
                    font.drawText(screenGraphics, texts[0][6], 120, 30, Graphics.HCENTER | Graphics.TOP);
                    font.setFrame(0);
                    font.drawTextFit(screenGraphics, texts[0][64 + selectedIndex], 120, 160,
                            Graphics.HCENTER | Graphics.VCENTER);
                    font.drawTextFit(screenGraphics, (selectedIndex + 1) + " / " + 3, 120, 305,
                            Graphics.HCENTER | Graphics.TOP);
                    drawBottomBar(texts[0][20], texts[0][18]);

                    // 327712 joins the bits of codes -6, -5 and KEY_NUM5; any of them turns the
                    // page, wrapping after the third.
                    if (isKeyHeld(327712)) {
                        selectedIndex = ++selectedIndex % 3;
                    }
                    if (isKeyHeld(131072)) {
                        // Help returns to whichever screen opened it, which setScreen stored in
                        // previousScreen.
                        setScreen(previousScreen);
                        selectedIndex = 1;
                    }
                    break;
                case 6:
                case 20: {
                    // About and story text
                    screenGraphics.setClip(0, 0, 240, 320);
                    sprites[33].draw(screenGraphics, 0, 120, 160, 0, 0, 0);
                    screenGraphics.setClip(0, 0, 240, 302);
                    // Screen 20 shows text 36 and screen 6 text 31, whose version placeholder
                    // setScreen has already replaced.
                    String creditsText = texts[0][36];
                    if (screenState == 6) {
                        creditsText = texts[0][31];
                    } else if (screenState == 24) {
                        creditsText = texts[0][70];
                    }
                    if (screenState == 24) {
                        font.drawTextFit(screenGraphics, creditsText, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
                    } else if (font.drawTextFit(screenGraphics, creditsText, 120, creditsY - 30,
                            Graphics.HCENTER | Graphics.TOP) < 0) {
                        // A negative result from drawTextFit restarts the text at 320; otherwise
                        // it climbs one pixel a frame.
                        creditsY = 320;
                    } else {
                        creditsY--;
                    }
                    drawBottomBar(screenState == 24 ? "" : texts[0][20], screenState == 6 ? "" : texts[0][18]);

                    if (isKeyHeld(262144) && screenState == 20) {
                        setScreen(9);
                    } else if (isKeyHeld(327712) && screenState == 24) {
                        setScreen(25);
                    } else if (wasKeyPressed(65568)) {
                        // wasKeyPressed tests keys that are down, so holding a 65568 key scrolls 4
                        // pixels a frame in total.
                        creditsY -= 3;
                    } else if (isKeyHeld(131072) && screenState != 24) {
                        // replayTitleMusic is set by screen 27; the first exit from this text
                        // afterwards starts the title track again.
                        if (replayTitleMusic) {
                            playMusic(0, 1);
                            replayTitleMusic = false;
                        }
                        setScreen(2);
                    }
                    break;
                }
                case 8:
                    // Gameplay
                    if (!hasSession()) {
                        sessionStart = System.currentTimeMillis();
                        pausedTotal = 0L;
                        pauseStart = -1L;
                    }
                    if (sessionStart != -1L && sessionElapsed() > 90000L) {
                        setScreen(11);
                        break;
                    }
                    // Closes a pause opened by markPaused on screens 14 or 21 or by hideNotify.
                    // Example: session from 0 s, paused from 10 s, back at 25 s: pausedTotal grows
                    // by 15 s and sessionElapsed at 40 s is 25 s.
                    if (sessionStart != -1L && pauseStart != -1L) {
                        pausedTotal += System.currentTimeMillis() - pauseStart;
                        pauseStart = -1L;
                    }
                    updateGame();
                    // Actor.areaTriggerEnabled is switched off once the camera is between y 1000
                    // and 1200 in level 11.
                    if (levelIndex == 11 && cameraY < 1200 && cameraY > 1000) {
                        Actor.areaTriggerEnabled = false;
                    }
                    break;
                case 9:
                    // Stage setup / loading
                    drawIntro();
                    // loadStep gets the frame count, so one loading step runs per frame; after
                    // step 52 it returns true and the level starts on the next press of a 65568
                    // key.
                    if (loadStep(frameCounter) && isKeyHeld(65568)) {
                        writeShort(saveData, 15, (short) 0);
                        healthCurrent = startHealth;
                        healthMax = startHealthMax;
                        stageCounter = savedStage;
                        resetCamera();
                        createHudActors();
                        // fadeCurrent 160 with target 0 opens the black bars from a covered screen
                        // at 20 pixels a frame.
                        fadeCurrent = 160;
                        fadeTarget = 0;
                        stateFlags2 = 0;
                        // The level's intro lines come from text set 1 through levelTextRanges; a
                        // -1 there goes straight to gameplay. Because screenState is still 9,
                        // setScreen starts the level music here.
                        if (loadChoices(1, 1, levelTextRanges[levelIndex << 2], levelTextRanges[(levelIndex << 2) + 1])) {
                            setScreen(21);
                        } else {
                            setScreen(8);
                        }
                        // Runs after setScreen but before the first gameplay frame, which only
                        // happens on the next paint.
                        loadActorPool(levelIndex);
                        if (levelIndex == 12) {
                            Actor.secondaryAmmo = 3;
                            Actor.primaryAmmo = 3;
                        } else {
                            Actor.secondaryAmmo = Actor.secondaryAmmoStart[difficulty];
                            Actor.primaryAmmo = Actor.primaryAmmoStart[difficulty];
                        }
                    }
                    System.gc();
                    break;
                case 12:
                case 13:
                    // Screens 12, 13 and 15 lead to state 11, which stops run() and destroys the
                    // application.
                    setScreen(11);
                    break;
                case 14:
                    // Pause menu
                    markPaused();
                    // The cheat sequence also works while paused; each completion toggles
                    // Actor.debugEnabled.
                    if (checkSecretCombo()) {
                        Actor.debugEnabled = !Actor.debugEnabled;
                    }
                    screenGraphics.setClip(0, 0, 240, 320);
                    sprites[33].draw(screenGraphics, 0, 120, 160, 0, 0, 0);
                    font.setFrame(0);
                    drawMenuItems(1, 120, 100);
                    if (dialogVisible) {
                        drawDialog();
                    } else {
                        // Selection moves only when no dialog is open; handleMenuKeys then answers
                        // the dialog or the menu.
                        moveSelection(menuTable[1].length);
                    }
                    handleMenuKeys(1);
                    break;
                case 15:
                    setScreen(11);
                    break;
                case 16:
                    // Move selection overlay
                    drawWorld();
                    // Overlay actors live in level coordinates, so adding the camera keeps them
                    // centred on the screen.
                    dialogActor.posX = 120 + cameraX;
                    dialogActor.posY = 160 + cameraY;
                    dialogActor.updateAndDraw();

                    // Action 2 is the opening animation; it becomes the choice state 1 on its last
                    // frame and nothing else is handled meanwhile.
                    if (dialogActor.action == 2) {
                        if (dialogActor.isAtLastFrame()) {
                            dialogActor.setAction(1);
                        }
                        break;
                    }
                    // Outside states 1 and 4-11 only the closing action 3 is tracked; at its last
                    // frame play resumes.
                    if (dialogActor.action != 1 && (dialogActor.action < 4 || dialogActor.action > 11)) {
                        if (dialogActor.action == 3 && dialogActor.isAtLastFrame()) {
                            setScreen(8);
                        }
                        break;
                    }
                    sprites[19].draw(screenGraphics, 0, 120, 190, 0, 0, 0);
                    font.drawTextFit(screenGraphics, texts[0][88], 120, 240, Graphics.HCENTER | Graphics.TOP);
                    font.drawText(screenGraphics, texts[0][37], 120, 215, Graphics.HCENTER | Graphics.TOP);
                    // Actor.flagBits bits 1, 2 and 4 unlock the right, left and upper options; the
                    // lower option is always offered.
                    if ((Actor.flagBits & 1) != 0) {
                        sprites[19].draw(screenGraphics, 1, 150, 160, 0, 0, 0);
                        font.drawText(screenGraphics, texts[0][39], 150, 130, Graphics.LEFT | Graphics.TOP);
                    }
                    if ((Actor.flagBits & 2) != 0) {
                        sprites[19].draw(screenGraphics, 2, 90, 160, 0, 0, 0);
                        font.drawText(screenGraphics, texts[0][40], 90, 130, Graphics.RIGHT | Graphics.TOP);
                    }
                    if ((Actor.flagBits & 4) != 0) {
                        sprites[19].draw(screenGraphics, 3, 120, 130, 0, 0, 0);
                        font.drawText(screenGraphics, texts[0][38], 120, 95, Graphics.HCENTER | Graphics.TOP);
                    }

                    // A key highlights an option (actions 4-7) only when its bit is set; the
                    // highlight can change until a confirm key is pressed.
                    if (dialogActor.action == 1 || dialogActor.action >= 4 && dialogActor.action <= 7) {
                        if (isKeyHeld(16388) && (Actor.flagBits & 4) != 0) {
                            dialogActor.setAction(4);
                        } else if (isKeyHeld(4112) && (Actor.flagBits & 2) != 0) {
                            dialogActor.setAction(5);
                        } else if (isKeyHeld(33024)) {
                            dialogActor.setAction(6);
                        } else if (isKeyHeld(8256) && (Actor.flagBits & 1) != 0) {
                            dialogActor.setAction(7);
                        }
                    }

                    // Confirming sends the hero request 4, 2, 0 or 1 and plays the matching
                    // confirm animation, action + 4.
                    if (dialogActor.action >= 4 && dialogActor.action <= 7 && isKeyHeld(65568)) {
                        if (dialogActor.action == 4) {
                            player.requestAction(4);
                        } else if (dialogActor.action == 5) {
                            player.requestAction(2);
                        } else if (dialogActor.action == 6) {
                            player.requestAction(0);
                        } else if (dialogActor.action == 7) {
                            player.requestAction(1);
                        }
                        dialogActor.setAction(dialogActor.action + 4);
                    }

                    // Closes with action 3 when a confirm animation ends, or when KEY_NUM0 cancels
                    // from a choice state.
                    if (dialogActor.action >= 8 && dialogActor.action <= 11 && dialogActor.isAtLastFrame()
                            || (dialogActor.action == 1 || dialogActor.action >= 4 && dialogActor.action <= 7)
                            && isKeyHeld(1)) {
                        dialogActor.setAction(3);
                    }
                    break;
                case 17:
                    drawWorld();
                    secondaryActor.posX = 120 + cameraX;
                    secondaryActor.posY = 160 + cameraY;
                    secondaryActor.updateAndDraw();

                    // Action 21 plays an intro, then one of the result animations 23-26 chosen by
                    // stageCounter; each result then leads to the closing action 22.
                    switch (secondaryActor.action) {
                        case 21:
                            if (secondaryActor.isAtLastFrame()) {
                                secondaryActor.setAction(23 + stageCounter);
                                stageCounter++;
                            }
                            break;
                        case 22:
                            if (secondaryActor.isAtLastFrame()) {
                                setScreen(8);
                            }
                            break;
                        case 23:
                        case 24:
                        case 25:
                        case 26:
                            if (secondaryActor.isAtLastFrame()) {
                                secondaryActor.setAction(22);
                                // On the fourth result a one-shot message (bit 8, text 63) may
                                // show and the HUD plays its upgrade at capacity 60 or 80;
                                // otherwise bit 4 shows text 62 once. Leaving through screen 21
                                // comes back here, because setScreen turns the return to 8 into
                                // 17.
                                if (stageCounter == 4) {
                                    if (menuAvailable(8)) {
                                        setStateFlag(8);
                                        if (loadChoices(0, 0, 63, -1)) {
                                            setScreen(21);
                                        }
                                    }
                                    if (healthCurrent == 60) {
                                        hudActor.setAction(27);
                                    } else if (healthCurrent == 80) {
                                        hudActor.setAction(28);
                                    }
                                    stageCounter = 0;
                                } else if (menuAvailable(4)) {
                                    setStateFlag(4);
                                    if (loadChoices(0, 0, 62, -1)) {
                                        setScreen(21);
                                    }
                                }
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 18:
                    // Title screen
                    screenGraphics.setClip(0, 0, 240, 320);
                    // Frame set 0 is used for the title; going to the menu loads set 1 instead.
                    if (backgroundImage == null) {
                        loadHudImages(0);
                    }
                    screenGraphics.drawImage(backgroundImage, 0, 0, 0);
                    screenGraphics.drawImage(logoImage, 120, 115, Graphics.HCENTER | Graphics.TOP);
                    font.setFrame(0);
                    if (frameCounter % 10 > 5) {
                        font.drawText(screenGraphics, texts[0][9], 120, 300, Graphics.HCENTER | Graphics.TOP);
                    }
                    if (isKeyHeld(65568)) {
                        setScreen(2);
                        loadHudImages(1);
                    }
                    // Called every frame, but playMusic returns at once while a player is started,
                    // so the track isn't restarted.
                    playMusic(0, 1);
                    break;
                case 19:
                    // Level selection
                    sprites[33].draw(screenGraphics, 0, 120, 160, 0, 0, 0);
                    font.setFrame(1);
                    font.drawText(screenGraphics, texts[0][86], 120, 40, Graphics.HCENTER | Graphics.TOP);
                    font.setFrame(0);
                    if (frameCounter % 10 < 5) {
                        font.drawTextFit(screenGraphics, texts[0][87], 120, 240, Graphics.HCENTER | Graphics.TOP);
                    }
                    // Chapter art in sprites 34-36 and chapter names from text 67 follow
                    // selectedIndex.
                    sprites[34 + selectedIndex].draw(screenGraphics, 0, 120, 160, 0, 0, 0);
                    font.drawText(screenGraphics, texts[0][67 + selectedIndex], 120, 118,
                            Graphics.HCENTER | Graphics.TOP);
                    if (selectedIndex != 0) {
                        sprites[19].draw(screenGraphics, 38, frameCounter % 2, 40, 160, 0, 0, 0);
                    }
                    if (selectedIndex != 2 && 0 > levelRanges[selectedIndex + 1]) {
                        sprites[19].draw(screenGraphics, 38, frameCounter % 2, 200, 160, 1, 0, 0);
                    }
                    drawBottomBar(texts[0][20], texts[0][18]);

                    if (isKeyHeld(327712)) {
                        if (levelRanges[selectedIndex] < 0) {
                            selectedChapter = selectedIndex;
                            selectedIndex = 0;
                            setScreen(2);
                            menuGroup = 2;
                        }
                    } else if (isKeyHeld(131072)) {
                        setScreen(2);
                    } else if (isKeyHeld(4112) && selectedIndex > 0) {
                        selectedIndex--;
                    } else if (isKeyHeld(8256) && selectedIndex < 2 && 0 > levelRanges[selectedIndex + 1]) {
                        selectedIndex++;
                    }
                    break;
                case 21: {
                    // Story messages
                    markPaused();
                    screenGraphics.setClip(0, 0, 240, 320);
                    // Kinds 6 and 7 draw over black (6 adds sprite 20 as a picture); all other
                    // kinds draw over the frozen world.
                    if (menuKind == 7) {
                        screenGraphics.setColor(0);
                        screenGraphics.fillRect(0, 0, 240, 320);
                    } else if (menuKind == 6) {
                        screenGraphics.setColor(0);
                        screenGraphics.fillRect(0, 0, 240, 320);
                        sprites[20].draw(screenGraphics, 0, 0, 80, 0, 0, 0);
                    } else {
                        drawWorld();
                    }
                    int bx = 10;
                    switch (menuKind) {
                        case 0:
                        case 4:
                        case 5:
                        case 7: {
                            int dy;
                            // Kinds 0 and 7 show one line in a 60-pixel band at y 240; kinds 4 and
                            // 5 use a 240-pixel band from y 60.
                            if (menuKind != 4 && menuKind != 5) {
                                dy = 240;
                            } else {
                                dy = 60;
                            }
                            if (menuKind != 4 && menuKind != 5) {
                                // In level 0 with the camera between x 1800 and 2200 the band
                                // grows to 74 pixels and moves up 6.
                                if (menuKind == 0 && levelIndex == 0 && cameraX > 1800 && cameraX < 2200) {
                                    drawBand(0, dy - 6, 240, 74);
                                } else {
                                    drawBand(0, dy, 240, 60);
                                }
                            } else {
                                drawBand(0, dy, 240, 240);
                            }
                            if (menuKind != 4 && menuKind != 5) {
                                font.drawTextFit(screenGraphics, menuLabels[0], 120, dy + 30,
                                        Graphics.HCENTER | Graphics.VCENTER);
                            } else {
                                font.drawTextFit(screenGraphics, menuLabels[0], 120, dy + 120,
                                        Graphics.HCENTER | Graphics.VCENTER);
                            }
                            // Exit routes: kind 7 to screen 27, kind 5 to screen 15, which ends
                            // the game, all others back to gameplay.
                            if (isKeyHeld(327712)) {
                                if (menuKind == 7) {
                                    setScreen(27);
                                } else if (menuKind == 5) {
                                    setScreen(15);
                                } else {
                                    setScreen(8);
                                }
                            }
                            break;
                        }
                        case 1:
                        case 2:
                        case 3:
                        case 6:
                            // A line's first digit picks its layout: 1 puts the band at y 220 with
                            // portrait action 34, 2 and 3 at y 10 with actions 32 and 33; bx
                            // carries this y value. Kind 6 has no portrait and uses y 220.
                            if (menuKind == 6) {
                                bx = 220;
                            } else if (choiceValues[choiceIndex] == 1) {
                                bx = 220;
                                portraitActor.setAction(34);
                            } else if (choiceValues[choiceIndex] == 2) {
                                bx = 10;
                                portraitActor.setAction(32);
                            } else if (choiceValues[choiceIndex] == 3) {
                                bx = 10;
                                portraitActor.setAction(33);
                            }
                            drawBand(0, bx, 240, 80);
                            if (menuKind != 6) {
                                portraitActor.posY = bx + 20;
                            }
                            if (menuKind != 6) {
                                portraitActor.draw(0, 0);
                            }
                            if (menuKind == 6) {
                                font.drawTextFit(screenGraphics, menuLabels[choiceIndex], 120, bx + 40,
                                        Graphics.HCENTER | Graphics.VCENTER);
                            } else {
                                font.drawTextFit(screenGraphics, menuLabels[choiceIndex], 50, bx + 4,
                                        Graphics.LEFT | Graphics.TOP);
                            }
                            drawBottomBar(texts[0][22], texts[0][18]);

                            // Confirm shows the next line and back jumps to the end; reaching
                            // choiceCount leaves the screen in this same frame, so menuLabels
                            // isn't read past the last line.
                            if (isKeyHeld(327712)) {
                                if (choiceIndex < choiceCount) {
                                    choiceIndex++;
                                }
                            } else if (isKeyHeld(131072)) {
                                choiceIndex = choiceCount;
                            }

                            if (choiceIndex == choiceCount) {
                                if (menuKind == 6) {
                                    sprites[20] = null;
                                    if (loadChoices(7, 0, 48, -1)) {
                                        setScreen(21);
                                    } else {
                                        setScreen(6);
                                    }
                                } else if (menuKind == 1) {
                                    // Level index 13 after a kind-1 message resets everything and
                                    // returns to the menu.
                                    if (levelIndex == 13) {
                                        levelIndex = 0;
                                        resetAssets();
                                        setScreen(2);
                                    } else {
                                        setScreen(8);
                                    }
                                } else if (menuKind == 3) {
                                    // After level 12 the world frame is rendered into rollImage
                                    // and screen 24 wobbles it away; other outros end the game
                                    // through screen 15.
                                    if (levelIndex == 12) {
                                        if (rollImage == null) {
                                            rollImage = Image.createImage(240, 320);
                                        }
                                        Actor.graphics = screenGraphics = rollImage.getGraphics();
                                        drawWorld();
                                        wipeAlpha = 0;
                                        wipeOffset = 0;
                                        wipeIn = true;
                                        setScreen(24);
                                    } else {
                                        setScreen(15);
                                    }
                                } else {
                                    // Kind 2 messages may start the script in pendingLevel, or
                                    // restart a kind-33 actor waiting in action 0.
                                    if (pendingLevel > -1) {
                                        startScript(pendingLevel);
                                    } else if (Actor.activeActor != null && Actor.activeActor.kind == 33
                                            && Actor.activeActor.action == 0) {
                                        Actor.activeActor.setAction(1);
                                    }
                                    setScreen(8);
                                }
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                }
                case 23:
                    // Sound on/off
                    screenGraphics.setClip(0, 0, 240, 320);
                    screenGraphics.setColor(0);
                    screenGraphics.fillRect(0, 0, 240, 320);
                    font.drawText(screenGraphics, texts[0][23], 120, 160, Graphics.HCENTER | Graphics.VCENTER);
                    drawBottomBar(texts[0][17], texts[0][16]);
                    // Back turns sound off; the -6/-5/KEY_NUM5 group turns it on and starts the
                    // title track; both go to the title.
                    if (isKeyHeld(131072)) {
                        soundOn = false;
                        setScreen(18);
                    } else if (isKeyHeld(327712)) {
                        soundOn = true;
                        setScreen(18);
                        playMusic(0, 1);
                    }
                    break;
                case 24:
                    // For 60 frames the saved frame wobbles with growing amplitude; wipeAlpha
                    // reaches 256 after 32 of them.
                    drawRoll(screenGraphics);
                    if (frameCounter >= 60) {
                        resetAssets();
                        levelIndex = 0;
                        selectedIndex = 0;
                        setScreen(25);
                        // The end text is drawn once into rollImage, and screen 25 runs the wave
                        // backwards until it settles at frame 60.
                        Actor.graphics = screenGraphics = rollImage.getGraphics();
                        screenGraphics.setClip(0, 0, 240, 320);
                        screenGraphics.setColor(0);
                        screenGraphics.fillRect(0, 0, 240, 320);
                        font.drawTextFit(screenGraphics, texts[0][46], 120, 160, Graphics.HCENTER | Graphics.VCENTER);
                        wipeAlpha = 256;
                        wipeOffset = 320;
                        wipeIn = false;
                    }
                    break;
                case 25:
                    if (frameCounter < 60) {
                        drawRoll(screenGraphics);
                        break;
                    }
                    screenGraphics.setClip(0, 0, 240, 320);
                    screenGraphics.setColor(0);
                    screenGraphics.fillRect(0, 0, 240, 320);
                    font.drawTextFit(screenGraphics, texts[0][46], 120, 160, Graphics.HCENTER | Graphics.VCENTER);
                    drawBottomBar("", texts[0][18]);
                    if (isKeyHeld(327712)) {
                        rollImage = null;
                        if (loadChoices(6, 0, 47, 47)) {
                            setScreen(21);
                        } else {
                            setScreen(2);
                        }
                    }
                    break;
                case 26:
                    screenGraphics.setClip(0, 0, 240, 320);
                    try {
                        // Loaded on the first splash frame and dropped when the splash ends.
                        if (splashImage == null) {
                            InputStream input = "".getClass().getResourceAsStream(
                                    DisplayController.resolvePath("/u.png"));
                            splashImage = Image.createImage(input);
                        }
                    } catch (Exception ignored) {
                    }
                    screenGraphics.setColor(0);
                    screenGraphics.fillRect(0, 0, 240, 320);
                    // Three 50-frame pages: image with text 74, text 79, then text 81; at frame
                    // 150 soundOn copies GloftGLMH.running and the title appears.
                    if (frameCounter < 50) {
                        screenGraphics.drawImage(splashImage, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
                        font.drawTextFit(screenGraphics, texts[0][74], 120, 240, Graphics.HCENTER | Graphics.VCENTER);
                    } else if (frameCounter < 100) {
                        font.drawTextFit(screenGraphics, texts[0][79], 120, 160, Graphics.HCENTER | Graphics.VCENTER);
                    } else if (frameCounter < 150) {
                        font.drawTextFit(screenGraphics, texts[0][81], 120, 160, Graphics.HCENTER | Graphics.VCENTER);
                    } else {
                        soundOn = GloftGLMH.running;
                        setScreen(18);
                        splashImage = null;
                    }
                    break;
                case 27:
                    screenGraphics.setClip(0, 0, 240, 320);
                    screenGraphics.setColor(0);
                    screenGraphics.fillRect(0, 0, 240, 320);
                    // Marks that title music must restart when the scrolling text is next left,
                    // then opens the main menu.
                    replayTitleMusic = true;
                    setScreen(2);
                    break;
                case 28:
                    // The animation in pendingDialog plays over the dimmed world for at most 30
                    // frames; overlayVisible is lowered only while the popup actor updates.
                    if (popupActor == null) {
                        popupActor = new Actor();
                        popupActor.kind = 14;
                        popupActor.sprite = sprites[14];
                    }
                    if (pendingDialog != -1 && sprites[14] != null && frameCounter < 30) {
                        fadeTarget = 35;
                        drawWorld();
                        popupActor.posX = 120 + cameraX;
                        popupActor.posY = 160 + cameraY;
                        popupActor.setAction(pendingDialog);
                        overlayVisible = false;
                        popupActor.updateAndDraw();
                        overlayVisible = true;
                        // Only popups 1 and 7 can be accepted, while a 16388 key is down;
                        // acceptance sets pendingConfirm and returns to gameplay at once.
                        if ((pendingDialog == 1 || pendingDialog == 7) && wasKeyPressed(16388)) {
                            pendingConfirm = true;
                            setScreen(8);
                            fadeTarget = 0;
                        }
                        break;
                    }
                    // On timeout or a missing sprite the request and the input are cleared, so the
                    // key that opened the popup doesn't act again in gameplay.
                    fadeTarget = 0;
                    pendingDialog = -1;
                    pendingConfirm = false;
                    clearInput();
                    setScreen(8);
                    break;
                case 30:
                    screenGraphics.setClip(0, 0, 240, 320);
                    sprites[33].draw(screenGraphics, 0, 120, 160, 0, 0, 0);
                    font.drawTextFit(screenGraphics, texts[0][89], 120, 160, Graphics.HCENTER | Graphics.VCENTER);
                    drawBottomBar(texts[0][17], texts[0][16]);
                    // Back keeps the save; -6 starts over from level 0 with default health and
                    // shows the difficulty choice of menu group 4.
                    if (isKeyHeld(131072)) {
                        setScreen(2);
                    } else if (isKeyHeld(262144)) {
                        setScreen(2);
                        levelIndex = 0;
                        putByte(saveData, 14, levelIndex);
                        startHealth = 60;
                        startHealthMax = 60;
                        savedStage = 0;
                        menuGroup = 4;
                    }
                    break;
                case 81: {
                    // Full version offer
                    drawTitleFrame();
                    // Text is laid out from the canvas size minus a 20-pixel margin; the images
                    // use fixed positions.
                    final int boundX = getWidth() - 20 - 1;
                    final int boundY = getHeight() - 20 - 1;
                    Graphics graph = gameGraphics;
                    if (backgroundImage == null) {
                        loadHudImages(1);
                    }
                    screenGraphics.drawImage(backgroundImage, 0, 0, 0);
                    screenGraphics.drawImage(logoImage, 120, 3, Graphics.HCENTER | Graphics.TOP);
                    drawText(graph, texts[0][92], 10 + boundX / 2, boundY / 3 + 10, Graphics.HCENTER | Graphics.TOP);
                    drawText(graph, texts[0][93], 10 + boundX / 2, boundY + 10 - 65, Graphics.HCENTER | Graphics.TOP);
                    drawText(graph, texts[0][94], 12, boundY + 10 - 2, Graphics.LEFT | Graphics.BOTTOM);
                    drawText(graph, texts[0][95], boundX + 10 - 2, boundY + 10 - 2, Graphics.RIGHT | Graphics.BOTTOM);
                    if (isKeyHeld(131072)) {
                        setScreen(2);
                    } else if (isKeyHeld(327712)) {
                        try {
                            // platformRequest gets the URL-BUYFULLVERSION application property;
                            // failures are ignored and the game then exits through screen 82.
                            openUrl(((MIDlet) DisplayController.game).getAppProperty("URL-BUYFULLVERSION"));
                        } catch (Exception ignored) {
                        }
                        setScreen(82);
                    }
                    break;
                }
                case 82:
                    // Exit game
                    DisplayController.instance.destroy();
                    break;
                default:
                    break;
            }

            // Cleared so draw helpers don't keep a Graphics from a finished paint.
            screenGraphics = null;
            // A new press starts a repeat window: repeatKeys remembers it and repeatCount counts
            // frames since then for isKeyRepeat.
            if (keysHeld != 0) {
                repeatKeys = keysHeld;
                repeatCount = 0;
            }
            repeatCount++;
            // stepCount counts frames the same keys stay down: -1 when the set changed during
            // the frame, so the next line makes it 0, then 1, 2 and so on.
            if (keysPressedFrame != keysPressed) {
                stepCount = -1;
            }
            if (keysPressedFrame != 0) {
                stepCount++;
            }
            // Publishes the events collected since the last frame end: keysHeld gets the new
            // presses, visible for exactly one paint, keysPressedFrame the keys still down.
            keysPressedFrame = keysPressed;
            keysHeld = keysPressedBuf;
            keysReleasedFrame = keysReleasedBuf;
            keysPressedBuf = 0;
            keysReleasedBuf = 0;
        } catch (Throwable ignored) {
        }

        // Set even after an exception so run() doesn't wait on a failed frame.
        painted = true;

        if (screenState == 8) {
            // Remaining play time
            final int textY = getHeight() - 17;
            // Remaining seconds are 90 minus whole seconds of unpaused play, e.g. 25 500 ms played
            // shows 65.
            timerString = texts[0][96];
            font.drawText(gameGraphics, timerString + (90L - sessionElapsed() / 1000L),
                    120 - timerString.length() / 2, textY, Graphics.HCENTER | Graphics.TOP);
        }
    }

    /**
     * Track by level: 1 for levels 0-2, 2 for 4-6, 3 for 8-10, and 5 looping forever for the
     * vertical levels 3, 7 and 11; level 12 gets none.
     */
    private static void playLevelMusic() {
        if (levelIndex < 3) {
            playMusic(1, 1);
        } else if (levelIndex > 3 && levelIndex < 7) {
            playMusic(2, 1);
        } else if (levelIndex > 7 && levelIndex < 11) {
            playMusic(3, 1);
        } else if (levelIndex == 3 || levelIndex == 7 || levelIndex == 11) {
            playMusic(5, -1);
        }
    }

    /**
     * Switches screens with side effects: stops or starts music, resets scrolling text, picks the
     * menu group, sets overlayVisible, records previousScreen, zeroes frameCounter and drops
     * pending input so the key that caused the change doesn't act on the new screen.
     */
    public static void setScreen(int scene) {
        if (scene != 2) {
            if (scene == 9) {
                stopMusic();
            } else if (scene == 12 || scene == 13) {
                stopMusic();
            } else if (scene == 15) {
                stopMusic();
            } else if ((scene == 8 || scene == 21) && screenState == 9) {
                // Leaving loading screen 9 for gameplay or the intro message starts the level
                // track.
                playLevelMusic();
            } else if (scene == 8 && previousScreen == 17) {
                // A return to gameplay right after screen 17 goes back to 17: for 17, then 21,
                // then 8, previousScreen is 17 at the last call, so 17 resumes, and its own later
                // call to 8 passes because previousScreen is then 21.
                scene = 17;
            }
        }

        if (scene == 6 || scene == 20) {
            creditsY = 320;
        }
        // Replaces the first "X.X.X" in text 31 with a space and the MIDlet-Version property; once
        // replaced the placeholder is gone, so later visits keep the text.
        if (scene == 6) {
            final String creditsTxt = texts[0][31];
            final String midletVersion = ((MIDlet) DisplayController.game).getAppProperty("MIDlet-Version");
            int indexOfX;
            if ((indexOfX = creditsTxt.indexOf("X.X.X")) != -1) {
                texts[0][31] = creditsTxt.substring(0, indexOfX) + " " + midletVersion
                        + creditsTxt.substring(indexOfX + 5);
            }
        }

        // Menu group 0 without a reached level in save byte 14, 3 with one; arriving from a screen
        // outside the menu list restarts the title track.
        if (scene == 2) {
            if (saveData[14] == 0) {
                menuGroup = 0;
            } else {
                menuGroup = 3;
            }
            selectedIndex = 1;
            switch (screenState) {
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 18:
                case 19:
                case 20:
                case 30:
                    break;
                default:
                    stopMusic();
                    playMusic(0, 1);
                    break;
            }
        }

        // Pausing remembers a playing level track, 1 to 4, in queuedTrack; returning from 14 to
        // gameplay plays it again.
        if (scene == 14) {
            if ((currentTrack == 1 || currentTrack == 2 || currentTrack == 3 || currentTrack == 4)
                    && musicPlayer != null && musicPlayer.getState() == Player.STARTED) {
                queuedTrack = currentTrack;
            }
            stopMusic();
        }

        // Loading a level first frees the title images and clears the per-level counters.
        if (scene == 9) {
            clearStats();
            logoImage = null;
            backgroundImage = null;
        }

        overlayVisible = false;
        if (scene == 21 || scene == 13 || scene == 12 || scene == 17 || scene == 16 || scene == 28) {
            overlayVisible = true;
        }

        if (scene == 8 && queuedTrack >= 0 && screenState == 14) {
            playMusic(queuedTrack, 1);
        }

        // previousScreen must take the old value before screenState changes.
        frameCounter = 0;
        previousScreen = screenState;
        screenState = scene;
        clearInput();
    }

    /**
     * Frame loop on its own thread until state 11: requests a repaint, waits while painted is
     * false, spins while between 1 and 65 ms of the frame have passed, and adds frame time to
     * statCounters[2] during unscripted gameplay.
     */
    public final void run() {
        setFullScreenMode(true);
        while (screenState != 11) {
            startTime = System.currentTimeMillis();
            if (!paused) {
                // After showNotify, resumeDelay counts 3 frames before the remembered track
                // restarts.
                if (resumeDelay > 0) {
                    --resumeDelay;
                    if (resumeDelay == 0) {
                        playMusic(queuedTrack, 1);
                    }
                }
                repaint();
                // On the boot loading screen the paint is forced now, so each loading step gets
                // its own frame.
                if (screenState == 1) {
                    serviceRepaints();
                }
                while (!painted) {
                    try {
                        Thread.sleep(10L);
                    } catch (Exception ignored) {
                    }
                }
            }

            // Busy-wait until the 66 ms frame interval has elapsed
            while ((frameDelta = System.currentTimeMillis() - startTime) > 0L && frameDelta < 66L) {
                Thread.yield();
            }
            // Adds the whole frame time in milliseconds to statCounters[2], only while playing
            // without a script.
            if (screenState == 8 && !isScriptRunning() && System.currentTimeMillis() > startTime) {
                statCounters[2] = (int) (statCounters[2] + (System.currentTimeMillis() - startTime));
            }
        }
        DisplayController.instance.destroy();
    }

    /**
     * Clears paused and reasserts full-screen mode; does nothing when not paused.
     */
    public final void resume() {
        if (paused) {
            paused = false;
            setFullScreenMode(true);
        }
    }

    public static void pauseGame() {
        paused = true;
    }

    public static void resetLevel() {
        stopMusic();
    }

    private static void setClipRect(int x, int y, int width, int height) {
        screenGraphics.setClip(x, y, width, height);
    }

    /**
     * platformRequest may throw; callers ignore that and leave through screen 82.
     */
    private static void openUrl(String url) throws Exception {
        ((MIDlet) DisplayController.game).platformRequest(url);
    }

    /**
     * Puts the camera on the hero for a new or restarted level; it reads player and the level
     * sizes, so it runs after loadStage and loadLevelData.
     */
    private static void resetCamera() {
        cameraY = 0;
        cameraX = 0;
        cameraTargetY = 0;
        cameraTargetX = 0;
        scrollDeltaY = 0;
        scrollDeltaX = 0;
        cameraClampY = 0;
        cameraFrozen = false;

        if (levelTypes[levelIndex] == 3) {
            extraRows = 0;
            lastRowLock = -1;
            activeGroup = 0;
            // Bands are 20 rows (480 px) counted from the bottom. With 100 rows and the hero at y
            // 2000: 5 - 1 - 4 = 0, so rowOffsetTop is -1 and rowBase 80, the hero's band covering
            // rows 80-99.
            rowOffsetTop = (rowOffset = viewHeightTiles / 20 - 1 - player.posY / 480) - 1;
            rowBase = viewHeightTiles - 20 - 20 * rowOffset;
            cameraClampY = cameraLimitHigh;
            // One updateCamera pass places the view horizontally; the next lines then set both
            // axes directly so the first frame doesn't slide in.
            updateCamera();
            cameraX = cameraTargetX = player.posX - 120;
            cameraY = cameraTargetY = player.posY - cameraLimitHigh;
            cameraLagPending = 0;
            // Scroll speed starts at -10, so the view climbs 10 px a frame; cameraLagFixed is that
            // speed shifted left 8.
            cameraLag = -10;
            cameraLagX = -10;
            cameraLagFixed = cameraLag << 8;
            return;
        }
        // Other level types turn banding off and snap onto the hero.
        rowOffset = -1;
        activeGroup = 0;
        cameraLag = 0;
        moveCamera(flagSnap);
    }

    /**
     * Follow camera for non-vertical levels: picks the target actor, derives a goal from its kind,
     * action, facing and any focus actor, eases toward it, clamps to the level and optional
     * limits, adds shake and refreshes cameraBounds.
     */
    public static void moveCamera(int flags) {
        // Snap mode makes the hero the target and drops the active and focus actors that could
        // pull the view elsewhere.
        if ((flags & flagSnap) != 0) {
            player.getBounds();
            cameraTarget = player;
            Actor.activeActor = null;
            focusActor = null;
        }

        // While the hero's target is a kind-4 actor in actions 38-41, that actor is followed
        // instead.
        if (cameraTarget == player && player.target != null && player.target.kind == 4
                && (player.target.action == 38 || player.target.action == 39
                || player.target.action == 40 || player.target.action == 41)) {
            cameraTarget = player.target;
        }

        // During scripts the goal isn't recomputed; only the clamps and shake below apply.
        if (!cameraFrozen) {
            boolean followFast = false;

            // Kind 27: action 1 puts the target at screen x 10 when facing left or 230 when facing
            // right; action 2 at x 80 or 160 and 280 px below the top.
            if (cameraTarget.kind == 27) {
                switch (cameraTarget.action) {
                    case 1:
                        cameraTargetX = cameraTarget.facingLeft ? cameraTarget.posX - 10 : cameraTarget.posX - 230;
                        followFast = true;
                        break;
                    case 2:
                        cameraTargetX = cameraTarget.facingLeft ? cameraTarget.posX - 80 : cameraTarget.posX - 160;
                        cameraTargetY = cameraTarget.posY - 280;
                        followFast = true;
                        break;
                    default:
                        break;
                }
            } else if (cameraTarget.kind == 4 && cameraTarget.action == 5) {
                // A kind-4 actor in action 5 is centred horizontally.
                cameraTargetX = cameraTarget.posX - 120;
                followFast = true;
            } else {
                boolean noScrollX = false;
                boolean noScrollY = false;

                // followFast lists hero actions that keep horizontal easing on even when the
                // hero's velocity is 0.
                followFast = cameraTarget == player && (cameraTarget.action == 95 || cameraTarget.action == 92
                        || cameraTarget.action == 94 || cameraTarget.action == 54 || cameraTarget.action == 55
                        || cameraTarget.action == 80 || cameraTarget.action == 96 || cameraTarget.action == 99
                        || cameraTarget.action == 100 || cameraTarget.action == 118 || cameraTarget.action == 117
                        || cameraTarget.action == 69 || cameraTarget.action == 70 || cameraTarget.action == 71
                        || cameraTarget.action == 83 || cameraTarget.action == 4
                        || (cameraTarget.action == 46 || cameraTarget.action == 49) && cameraTarget.target != null
                        && cameraTarget.target.kind == 22);

                // Focus modes use the offset from the focus actor's position to its
                // hitBox[2] and [3].
                if (focusActor != null) {
                    int distX;
                    int distY;
                    switch (focusActor.coins) {
                        case 0: // Full lock on both axes
                            // The target is held at that offset on screen, e.g. an anchor 100 px
                            // right of the focus actor keeps the target 100 px from the left edge.
                            cameraTargetX = cameraTarget.posX - (focusActor.hitBox[2] - focusActor.posX);
                            cameraTargetY = cameraTarget.posY - (focusActor.hitBox[3] - focusActor.posY);
                            followFast = true;
                            noScrollY = true;
                            noScrollX = true;
                            break;
                        case 2: // Per-axis lock
                            distX = focusActor.hitBox[2] - focusActor.posX;
                            distY = focusActor.hitBox[3] - focusActor.posY;
                            // Per axis: offset 1 freezes that axis, a larger offset holds the
                            // target at that screen position, 0 or less leaves normal following.
                            if (distX == 1) {
                                noScrollX = true;
                            } else if (distX > 1) {
                                cameraTargetX = cameraTarget.posX - distX;
                                noScrollX = true;
                            }
                            if (distY == 1) {
                                noScrollY = true;
                            } else if (distY > 1) {
                                cameraTargetY = cameraTarget.posY - distY;
                                noScrollY = true;
                            }
                            break;
                        default:
                            break;
                    }
                }

                // A one-shot override beats every horizontal rule.
                if (pendingCameraX != 0) {
                    cameraTargetX = pendingCameraX;
                    pendingCameraX = 0;
                } else if (!noScrollX) {
                    // With an active actor within 120 px, or 240 px when it is the linked actor,
                    // the view centres on the midpoint: x 1000 and 1100 give cameraTargetX 930.
                    if (Actor.activeActor != null && (Math.abs(Actor.activeActor.posX - cameraTarget.posX) < 120
                            || Actor.activeActor == Actor.linkedActor
                            && Math.abs(Actor.activeActor.posX - cameraTarget.posX) < 240)) {
                        cameraTargetX = (Actor.activeActor.posX + cameraTarget.posX) / 2 - 120;
                    } else if (cameraTarget.action != 95 && cameraTarget.action != 92 && cameraTarget.action != 94) {
                        // These hero actions centre the view on the target.
                        if (cameraTarget == player && (cameraTarget.action == 54 || cameraTarget.action == 55
                                || cameraTarget.action == 80 || cameraTarget.action == 118
                                || cameraTarget.action == 117 || cameraTarget.action == 96
                                || cameraTarget.action == 99 || cameraTarget.action == 100
                                || cameraTarget.action == 69 || cameraTarget.action == 70
                                || cameraTarget.action == 71 || cameraTarget.action == 39
                                || cameraTarget.action == 83 || cameraTarget.action == 4
                                || (cameraTarget.action == 46 || cameraTarget.action == 49)
                                && cameraTarget.target != null && cameraTarget.target.kind == 22)) {
                            cameraTargetX = cameraTarget.posX - 120;
                        } else if (cameraTarget.facingLeft) {
                            // Look-ahead: facing left puts the target 180 px from the left edge,
                            // facing right 60 px, leaving room in the facing direction; x 1000
                            // facing right gives 940.
                            cameraTargetX = cameraTarget.posX - 180;
                        } else {
                            cameraTargetX = cameraTarget.posX - 60;
                        }
                    } else {
                        // Actions 95, 92 and 94 shift the other way: facing left gives posX - 80,
                        // facing right posX - 160.
                        cameraTargetX = cameraTarget.posX - 120 - (cameraTarget.facingLeft ? -40 : 40);
                    }
                }

                if (pendingCameraY != 0) {
                    cameraTargetY = pendingCameraY;
                    pendingCameraY = 0;
                } else if (!noScrollY) {
                    // Snapping or Actor.cameraRaised puts the target 230 px below the top; actions
                    // 36/37 and the listed states centre it at 160; action 59 uses 213; any other
                    // action keeps the previous goal and relies on the margin check below.
                    if (!Actor.cameraRaised && (flags & flagSnap) == 0) {
                        if (cameraTarget.action != 36 && cameraTarget.action != 37) {
                            if (cameraTarget.action != 60 && cameraTarget.action != 96 && cameraTarget.action != 99
                                    && cameraTarget.action != 100 && cameraTarget.action != 52
                                    && cameraTarget.action != 53 && cameraTarget.action != 54
                                    && cameraTarget.action != 55 && cameraTarget.action != 56
                                    && cameraTarget.action != 80 && cameraTarget.action != 81
                                    && (cameraTarget.action != 46 || cameraTarget.target == null
                                    || cameraTarget.target.kind != 22)
                                    && (Actor.contactActor == null || Actor.contactActor.kind != 4
                                    || Actor.contactActor.action != 90)) {
                                if (cameraTarget.action == 59) {
                                    cameraTargetY = cameraTarget.posY - 213;
                                }
                            } else {
                                cameraTargetY = cameraTarget.posY - 160;
                            }
                        } else {
                            cameraTargetY = cameraTarget.posY - 160;
                        }
                    } else {
                        cameraTargetY = cameraTarget.posY - 230;
                    }

                    // The collision box must stay at least 48 px inside the top and bottom edges:
                    // box top 500 with goal 480 gives 500 < 528, so the goal becomes 452.
                    if (cameraTarget.hitBox2[1] < cameraTargetY + 48) {
                        cameraTargetY = cameraTarget.hitBox2[1] - 48;
                    } else if (cameraTarget.hitBox2[3] > cameraTargetY + 320 - 48) {
                        cameraTargetY = cameraTarget.hitBox2[3] + 48 - 320;
                    }
                }

                // Mode 1 keeps the whole 240x320 view inside the focus actor's bounds rectangle.
                if (focusActor != null && focusActor.coins == 1) {
                    int left = focusActor.bounds[0];
                    int top = focusActor.bounds[1];
                    int right = focusActor.bounds[2];
                    int bottom = focusActor.bounds[3];
                    if (cameraTargetX < left) {
                        cameraTargetX = left;
                    } else if (cameraTargetX + 240 > right) {
                        cameraTargetX = right - 240;
                    }
                    if (cameraTargetY < top) {
                        cameraTargetY = top;
                    } else if (cameraTargetY + 320 > bottom) {
                        cameraTargetY = bottom - 320;
                    }
                }

                if (cameraLocked && lastTargetX != cameraTarget.fixedX && (cameraTarget.posX < cameraX
                        || cameraTarget.posX > cameraX + 240)) {
                    cameraLocked = false;
                }

                // The horizontal step limit is 28 while locked, grows by one a frame up to 28
                // while the target's fixedX changes, and is 14 when it stands still.
                if (cameraLocked) {
                    cameraLag = 28;
                } else if (lastTargetX != cameraTarget.fixedX) {
                    if (cameraLag < 28) {
                        cameraLag++;
                    }
                } else {
                    cameraLag = 14;
                }
                lastTargetX = cameraTarget.fixedX;
            }

            // Snap moves the camera onto the goal at once and clears the extra limits.
            if ((flags & flagSnap) != 0) {
                cameraX = cameraTargetX;
                cameraY = cameraTargetY;
                scrollDeltaX = 0;
                scrollDeltaY = 0;
                cameraMaxY = 0;
                cameraMaxX = 0;
                cameraMinY = 0;
                cameraMinX = 0;
            } else {
                // Horizontal easing is skipped when the target is still and no slow flag, active
                // actor, fast-follow action or lock asks for it, so the view doesn't drift during
                // short stops.
                if (cameraTarget.velX == 0 && (flags & flagSlow) == 0 && Actor.activeActor == null
                        && !followFast && !cameraLocked) {
                    scrollDeltaX = 0;
                } else {
                    // clampStep halves the distance and caps it: 100 px away with lag 28 moves 28,
                    // 10 px away moves 5.
                    scrollDeltaX = clampStep(cameraTargetX - cameraX, cameraLag);
                }
                // Vertical easing always runs, capped at 28 px a frame.
                scrollDeltaY = clampStep(cameraTargetY - cameraY, 28);
                cameraX += scrollDeltaX;
                cameraY += scrollDeltaY;
            }
        }

        // Cheat centring overrides every rule and all easing.
        if (Actor.debugEnabled && Actor.cameraCentered) {
            cameraX = cameraTarget.posX - 120;
            cameraY = cameraTarget.posY - 160;
        }

        // Keeps the view inside the level's pixel size.
        if (cameraX < 0) {
            cameraX = 0;
        } else if (cameraX > levelWidthPx - 240) {
            cameraX = levelWidthPx - 240;
        }
        if (cameraY < 0) {
            cameraY = 0;
        } else if (cameraY > levelHeightPx - 320) {
            cameraY = levelHeightPx - 320;
        }

        // The extra limits apply only when above 0 and take precedence over the level clamp.
        if (cameraMinX > 0 && cameraX < cameraMinX) {
            cameraX = cameraMinX;
        } else if (cameraMaxX > 0 && cameraX > cameraMaxX - 240) {
            cameraX = cameraMaxX - 240;
        }
        if (cameraMinY > 0 && cameraY < cameraMinY) {
            cameraY = cameraMinY;
        } else if (cameraMaxY > 0 && cameraY > cameraMaxY - 320) {
            cameraY = cameraMaxY - 320;
        }

        // Shake adds a shrinking offset to y after the clamps, negative on odd counts: shakeTime 3
        // gives -3, +2 and -1 over three frames.
        if (shakeTime > 0) {
            int shakeAmount = shakeTime;
            if ((shakeTime & 1) != 0) {
                shakeAmount = -shakeAmount;
            }
            boolean negative = shakeNegative;
            cameraY += shakeAmount;
            shakeTime--;
        }

        cameraBounds[0] = cameraX;
        cameraBounds[1] = cameraY;
        cameraBounds[2] = cameraX + 240;
        cameraBounds[3] = cameraY + 320;
    }

    /**
     * Vertical-level camera: scrolls by cameraLag each frame, keeps the hero between
     * cameraLimitLow and cameraLimitHigh below the top by limiting its lagX, and centres
     * horizontally on the first run of tiles with values below 10 in the row 67 px above the hero.
     */
    private static void updateCamera() {
        cameraTarget = player;
        // A speed queued in cameraLagPending takes effect here, once.
        if (cameraLagPending != 0) {
            cameraLag = cameraLagPending;
            cameraLagPending = 0;
        }
        cameraLagFixed = cameraLag << 8;
        Actor target = cameraTarget;
        // halfTiles counts half tiles: each tile before the run adds 2 and each run tile adds 1,
        // so halfTiles*12 is the run's centre. Columns 0-1 at 10 or more, 2-5 below 10, then 6 at
        // 10 or more give 8, i.e. x 96, the middle of pixels 48-144.
        int leftCol = cameraX / 24;
        int rightCol = (cameraX + 240) / 24;
        int row = (target.posY - 67) / 24;
        int halfTiles = leftCol << 1;
        boolean foundSolid = false;
        for (int col = leftCol; col <= rightCol; col++) {
            if (tileAt(col, row) < 10) {
                foundSolid = true;
                halfTiles++;
            } else {
                if (foundSolid) {
                    break;
                }
                halfTiles += 2;
            }
        }

        cameraTargetX = (cameraTileX = halfTiles * 24 / 2) - 120;
        // cameraLag is negative in these levels, -10 at the start, so adding it moves the view up.
        cameraTargetY += cameraLag;

        // At 77 px or less below the top the hero's lagX is raised to at least cameraLagFixed, and
        // at 310 px or more it is capped there, keeping the hero inside the band; both values use
        // the same <<8 scale.
        if ((cameraClampY = cameraTarget.posY - cameraTargetY) <= cameraLimitLow) {
            cameraClampY = cameraLimitLow;
            if (cameraTarget.lagX < cameraLagFixed) {
                cameraTarget.lagX = cameraLagFixed;
            }
        } else if (cameraClampY >= cameraLimitHigh) {
            cameraClampY = cameraLimitHigh;
            if (cameraTarget.lagX > cameraLagFixed) {
                cameraTarget.lagX = cameraLagFixed;
            }
        }

        // Horizontal centring moves at most 4 px a frame; the vertical position follows the goal
        // with no easing.
        cameraX += clampStep(cameraTargetX - cameraX, 4);
        cameraY = cameraTargetY;

        if (cameraX < 0) {
            cameraX = 0;
        } else if (cameraX > levelWidthPx - 240) {
            cameraX = levelWidthPx - 240;
        }

        cameraBounds[0] = cameraX;
        cameraBounds[1] = cameraY;
        cameraBounds[2] = cameraX + 240;
        cameraBounds[3] = cameraY + 320;
    }

    /**
     * Returns half of delta limited to plus or minus max; integer division makes a delta of 1 give
     * 0, so easing stops one pixel short.
     */
    private static int clampStep(int delta, int max) {
        int step;
        if ((step = delta / 2) > max) {
            step = max;
        } else if (step < -max) {
            step = -max;
        }
        return step;
    }

    /**
     * For mode 1, writes value 20 into a two-tile-thick border around the bounds rectangle,
     * converted to tiles by dividing by 24; a pair of sides is skipped when either of its
     * coordinates is 0. The old values go on the undo stack for releaseFocus.
     */
    public static void setFocusActor(Actor focus) {
        focusActor = focus;
        if (focus.coins == 1) {
            int left = focusActor.bounds[0] / 24;
            int top = focusActor.bounds[1] / 24;
            int right = focusActor.bounds[2] / 24;
            int bottom = focusActor.bounds[3] / 24;
            if (left != 0 && right != 0) {
                for (int i = top; i < bottom; i++) {
                    saveTile(left, i, 20);
                    saveTile(left - 1, i, 20);
                    saveTile(right, i, 20);
                    saveTile(right + 1, i, 20);
                }
            }
            if (top != 0 && bottom != 0) {
                for (int i = left; i < right; i++) {
                    saveTile(i, top, 20);
                    saveTile(i, top - 1, 20);
                    saveTile(i, bottom, 20);
                    saveTile(i, bottom + 1, 20);
                }
            }
        }
    }

    /**
     * Undoes the border of a mode-1 focus; focusActor must be set.
     */
    public static void releaseFocus() {
        if (focusActor.coins == 1) {
            restoreTiles();
        }
        focusActor = null;
    }

    // Replaces a collision tile and remembers the old value for restoreTiles()
    private static void saveTile(int col, int row, int tile) {
        // Indices past the end of tileMapData are ignored; the old value and the index are pushed
        // as a pair and the cell becomes 20.
        int idx;
        if ((idx = col + row * levelWidthTiles) >= tileMapData.length) {
            return;
        }
        undoStack[++undoCount] = tileMapData[idx];
        undoStack[++undoCount] = idx;
        tileMapData[idx] = 20;
    }

    /**
     * Pops pairs in reverse order, so a cell written twice gets its original value back; ends with
     * undoCount at -1.
     */
    private static void restoreTiles() {
        while (undoCount > 0) {
            int idx = undoStack[undoCount--];
            tileMapData[idx] = (byte) undoStack[undoCount--];
        }
    }

    /**
     * Shake lasts the absolute value of duration in frames.
     */
    static void setCameraShake(int duration) {
        if (duration > 0) {
            shakeTime = duration;
            shakeNegative = true;
            return;
        }
        shakeTime = -duration;
        shakeNegative = false;
    }

    /**
     * Soft key labels on the bottom 18 px: the right label in a white box from x 185, the left one
     * from x 0, each with frame 44 of sprite 19 (mirrored on the left); a null label or the ""
     * literal callers pass leaves that side empty.
     */
    private static void drawBottomBar(String right, String left) {
        screenGraphics.setClip(0, 302, 240, 18);
        screenGraphics.setColor(0xFFFFFF);
        font.setFrame(0);
        if (left != null && left != "") {
            screenGraphics.fillRect(0, 302, 55, 18);
            sprites[19].draw(screenGraphics, 44, 0, 55, 302, 1, 0, 0);
            font.drawText(screenGraphics, left, 29, 305, Graphics.HCENTER | Graphics.TOP);
        }
        if (right != null && right != "") {
            screenGraphics.fillRect(185, 302, 55, 18);
            sprites[19].draw(screenGraphics, 44, 0, 185, 302, 0, 0, 0);
            font.drawText(screenGraphics, right, 211, 305, Graphics.HCENTER | Graphics.TOP);
        }
    }

    /**
     * Message by dialogKind (1: text 14, 2: text 15, 3: text 29, otherwise 13) in a white-edged
     * box at y 130-189, with labels 17 and 16 in the bottom bar.
     */
    private static void drawDialog() {
        screenGraphics.setClip(0, 130, 240, 60);
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 130, 239, 59);
        screenGraphics.setColor(0xFFFFFF);
        screenGraphics.drawRect(0, 130, 239, 59);
        String message;
        switch (dialogKind) {
            case 1:
                message = texts[0][14];
                break;
            case 2:
                message = texts[0][15];
                break;
            case 3:
                message = texts[0][29];
                break;
            default:
                message = texts[0][13];
                break;
        }
        font.drawTextFit(screenGraphics, message, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
        drawBottomBar(texts[0][17], texts[0][16]);
    }

    /**
     * Reads the title background (frame set type of entry 1) and the logo (entry 2) from "/1"; on
     * an error the images keep their old values, so callers check backgroundImage for null before
     * calling.
     */
    private static void loadHudImages(int type) {
        try {
            openResource("/1");
            loadedSprite = loadSprite(1);
            loadedSprite.prepare(type, 0, -1, -1);
            backgroundImage = loadedSprite.frames[type][0];
            loadedSprite = loadSprite(2);
            loadedSprite.prepare(0, 0, -1, -1);
            logoImage = loadedSprite.frames[0][0];
            loadedSprite.frames[0][0] = null;
            closeStream();
        } catch (Exception ignored) {
        }
    }

    /**
     * Inserts into drawQueue by ascending depth; the new actor goes before existing ones of equal
     * depth, so the hero, inserted after the level actors, draws before them among equals.
     */
    private static void insertSorted(Actor actor) {
        int i;
        for (i = 0; i < drawCount && drawQueue[i].depth < actor.depth; i++) {
        }
        for (int j = drawCount; j > i; j--) {
            drawQueue[j] = drawQueue[j - 1];
        }
        drawQueue[i] = actor;
        drawCount++;
    }

    /**
     * One gameplay frame: updates actors, or only the running scripts, draws the world, checks for
     * pause, then moves the camera, so the frame shows the view of the previous update.
     */
    private static void updateGame() {
        // KEY_STAR toggles cheat centring, which acts only while Actor.debugEnabled is set.
        if (isKeyHeld(2048)) {
            Actor.cameraCentered = !Actor.cameraCentered;
        }

        // Scripts replace normal updates; actors then move only through script commands.
        if (isScriptRunning()) {
            updateEvents();
        } else {
            player.update();
            if (player.target != null) {
                player.target.update();
            }
            if (player.partner != null) {
                player.partner.update();
            }

            if (levelTypes[levelIndex] == 3) {
                // Vertical scrolling level: actors wake up group by group
                int activeCount = 0;
                // An actor updates when not flagged 0x100 and either near (range below 3, not
                // flagged 0x20) or forced by 0x10; in vertical levels it also needs deathTimer -1,
                // meaning its group has been activated.
                for (int i = 0; i < actorCount; i++) {
                    if (actors[i] != null && (actors[i].flags & 0x100) == 0
                            && (actors[i].range < 3 && (actors[i].flags & 0x20) == 0 || (actors[i].flags & 0x10) != 0)) {
                        // The first near actor (range 0 or less) with a positive deathTimer opens
                        // that group, unless a group is already active.
                        if (activeGroup == 0 && actors[i].range < 1 && actors[i].deathTimer > 0) {
                            activeGroup = actors[i].deathTimer;
                            int maxBottomY = 0;
                            int minTopY = Integer.MAX_VALUE;
                            // Finds the topmost kind 26/30/31 member with jumps 2 and the lowest
                            // member with jumps -2, so the group can be moved as a block.
                            for (int j = 0; j < actorCount; j++) {
                                if (actors[j] != null && actors[j].deathTimer == activeGroup) {
                                    if (actors[j].kind != 26 && actors[j].kind != 30 && actors[j].kind != 31
                                            || actors[j].jumps != 2) {
                                        if (actors[j].jumps == -2 && maxBottomY < actors[j].posY) {
                                            maxBottomY = actors[j].posY;
                                        }
                                    } else if (minTopY > actors[j].posY) {
                                        minTopY = actors[j].posY;
                                    }
                                }
                            }
                            // Kind 26/30/31 members with jumps 2 move so the topmost lands at
                            // cameraY + 387, 67 px below the screen, and those with jumps -2 so
                            // the lowest lands at the top edge, keeping their spacing; lastRowLock
                            // takes the members' delay as the band to repeat.
                            for (int j = 0; j < actorCount; j++) {
                                if (actors[j] != null && actors[j].deathTimer == activeGroup) {
                                    lastRowLock = actors[j].delay;
                                    if (actors[j].kind == 26 || actors[j].kind == 30 || actors[j].kind == 31) {
                                        if (actors[j].jumps == 2) {
                                            actors[j].posY += cameraY - minTopY + 320 + 67;
                                        } else if (actors[j].jumps == -2) {
                                            actors[j].posY += cameraY - maxBottomY;
                                        }
                                    }
                                    actors[j].isInRange();
                                }
                            }
                        }

                        // Matching members are marked active with deathTimer -1; a kind-28 member
                        // in action 5 with non-zero coins also sets the scroll speed.
                        if (actors[i].deathTimer == activeGroup) {
                            if (actors[i].kind == 28) {
                                if (actors[i].action == 5 && actors[i].coins != 0) {
                                    cameraLagX = cameraLag = actors[i].coins;
                                }
                            } else if ((actors[i].kind == 26 || actors[i].kind == 31 || actors[i].kind == 30)
                                    && actors[i].deathTimer == 0) {
                                // With activeGroup 0, group-0 members of kinds 26/30/31 are placed
                                // one by one: jumps 2 at cameraY + 307, jumps -2 at the top edge.
                                Actor actor = actors[i];
                                if (actor.jumps == 2) {
                                    actor.posY += cameraY - actor.posY + 240 + 67;
                                } else if (actor.jumps == -2) {
                                    actor.posY += cameraY - actor.posY;
                                }
                                actor.isInRange();
                            }
                            actors[i].deathTimer = -1;
                        }

                        if (actors[i].deathTimer == -1) {
                            activeCount++;
                            actors[i].update();
                            if (actors[i] != null && actors[i].target != null && actors[i].target.kind != 10) {
                                actors[i].target.update();
                            }
                            if (actors[i] != null && actors[i].partner != null) {
                                actors[i].partner.update();
                            }
                        }
                    }
                }

                // With no activated actor left, the bands repeated while the group lived are taken
                // out of the coordinates: view, goal and hero move by extraRows*480 px and rowBase
                // by 20 rows per band together.
                if (activeCount == 0 && extraRows != 0) {
                    int scrollAmount = extraRows * 480;
                    cameraY = cameraTargetY += scrollAmount;
                    player.posY += scrollAmount;
                    player.pushStateToParent(true);
                    rowBase += extraRows * 20;
                    extraRows = 0;
                    lastRowLock = -1;
                    activeGroup = 0;
                }

                // Passing all bands ends the level: outro lines from levelTextRanges, or screen 15
                // when the level has none.
                if (rowOffset == viewHeightTiles / 20) {
                    if (loadChoices(3, 1, levelTextRanges[(levelIndex << 2) + 2], levelTextRanges[(levelIndex << 2) + 3])) {
                        setScreen(21);
                    } else {
                        setScreen(15);
                    }
                }
            } else {
                for (int i = 0; i < actorCount; i++) {
                    if (actors[i] != null && (actors[i].flags & 0x100) == 0
                            && (actors[i].range < 3 && (actors[i].flags & 0x20) == 0 || (actors[i].flags & 0x10) != 0)) {
                        actors[i].update();
                        if (actors[i] != null && actors[i].target != null) {
                            actors[i].target.update();
                        }
                        if (actors[i] != null && actors[i].partner != null) {
                            actors[i].partner.update();
                        }
                    }
                }
            }
        }

        // A skip request runs every script to completion within this frame.
        if (skipPending) {
            while (isScriptRunning()) {
                updateEvents();
            }
            skipPending = false;
        }

        drawWorld();

        // The -6 key opens pause with the second entry selected.
        if (isKeyHeld(262144)) {
            selectedIndex = 1;
            setScreen(14);
        }

        if (levelTypes[levelIndex] == 3) {
            updateCamera();
            return;
        }
        moveCamera(cameraMode);
    }

    /**
     * Draws a gameplay frame in layers: parallax background from the wrapping buffer, foreground
     * tiles, depth-sorted actors and their bars, rain in levels 4-6, sky overlays in levels 0-2,
     * the HUD when no script runs, and the letterbox bars. It also advances HUD and gauge
     * animations, so each call changes state.
     */
    private static void drawWorld() {
        // Background layer scrolls at its own rate through a wrapping 264x360 buffer
        int scrollX = cameraX * (viewWidthTiles - 11) / (levelWidthTiles - 11);
        int scrollY = cameraY * (viewHeightTiles - 15) / (levelHeightTiles - 15);
        int viewX = scrollX;
        // Java division truncates toward zero, so negative y is lowered by a tile before dividing
        // and restored after; -10 gives row -1 rather than 0.
        if (scrollY < 0) {
            scrollY -= 24;
        }
        int firstCol;
        int drawFirstCol = firstCol = viewX / 24;
        int lastCol;
        int drawLastCol = lastCol = (viewX + 240 - 1) / 24;
        int firstRow = scrollY / 24;
        int lastRow = (scrollY + 320 - 1) / 24;
        if (scrollY < 0) {
            scrollY += 24;
        }

        if (firstCol < 0) {
            firstCol = 0;
            drawFirstCol = 0;
        } else if (firstCol > viewWidthTiles - 1) {
            firstCol = viewWidthTiles - 1;
        }
        if (firstRow < 0 && levelTypes[levelIndex] != 3) {
            firstRow = 0;
        } else if (firstRow > viewHeightTiles - 1) {
            firstRow = viewHeightTiles - 1;
        }

        // Only columns or rows newly in view are drawn into the buffer; a jump with no overlap
        // with the last range forces a full redraw.
        if (!mapDirty && (firstCol != mapMinCol || lastCol != mapMaxCol)) {
            if (lastCol >= mapMinCol && firstCol <= mapMaxCol) {
                if (firstCol < mapMinCol) {
                    drawFirstCol = mapMinCol;
                    drawTileRange(firstCol, firstRow, mapMinCol - 1, lastRow);
                } else if (lastCol > mapMaxCol) {
                    drawLastCol = mapMaxCol;
                    drawTileRange(mapMaxCol + 1, firstRow, lastCol, lastRow);
                }
            } else {
                mapDirty = true;
            }
        }
        if (!mapDirty && (firstRow != mapMinRow || lastRow != mapMaxRow)) {
            if (lastRow >= mapMinRow && firstRow <= mapMaxRow) {
                if (firstRow < mapMinRow) {
                    drawTileRange(drawFirstCol, firstRow, drawLastCol, mapMinRow - 1);
                } else if (lastRow > mapMaxRow) {
                    drawTileRange(drawFirstCol, mapMaxRow + 1, drawLastCol, lastRow);
                }
            } else {
                mapDirty = true;
            }
        }
        if (mapDirty) {
            mapDirty = false;
            drawTileRange(firstCol, firstRow, lastCol, lastRow);
        }
        mapMinCol = firstCol;
        mapMinRow = firstRow;
        mapMaxCol = lastCol;
        mapMaxRow = lastRow;

        // The buffer wraps at 264x360, so the window is copied in one to four pieces. srcLeft 250
        // gives srcRight 226: 14 px come from x 250-263 and 226 px from x 0, placed at screen x
        // 14.
        int wrapY = scrollY;
        int wrapX = viewX;
        if (wrapY < 0) {
            wrapY = wrapY % 360 + 360;
        }
        int srcLeft = wrapX % 264;
        int srcTop = wrapY % 360;
        int srcRight = (wrapX + 240) % 264;
        int srcBottom = (wrapY + 320) % 360;
        if (srcRight > srcLeft) {
            if (srcBottom > srcTop) {
                fillRegion(srcLeft, srcTop, 240, 320, 0, 0);
            } else {
                fillRegion(srcLeft, srcTop, 240, 320 - srcBottom, 0, 0);
                fillRegion(srcLeft, 0, 240, srcBottom, 0, 320 - srcBottom);
            }
        } else if (srcBottom > srcTop) {
            fillRegion(srcLeft, srcTop, 240 - srcRight, 320, 0, 0);
            fillRegion(0, srcTop, srcRight, 320, 240 - srcRight, 0);
        } else {
            fillRegion(srcLeft, srcTop, 240 - srcRight, 320 - srcBottom, 0, 0);
            fillRegion(srcLeft, 0, 240 - srcRight, srcBottom, 0, 320 - srcBottom);
            fillRegion(0, srcTop, srcRight, 320 - srcBottom, 240 - srcRight, 0);
            fillRegion(0, 0, srcRight, srcBottom, 240 - srcRight, 320 - srcBottom);
        }

        // Foreground tiles
        int viewLeft = cameraX;
        int viewTop = cameraY;
        if (viewTop < 0) {
            viewTop -= 24;
        }
        // Foreground tiles are drawn straight to the screen each frame; vertical levels get cell
        // indices from tileGrid, others compute col + row*width.
        int colStart = viewLeft / 24;
        int rowStart = viewTop / 24;
        int colEnd = (viewLeft + 240 - 1) / 24;
        int rowEnd = (viewTop + 320 - 1) / 24;
        setClipRect(0, 0, 240, 320);
        if (viewTop < 0) {
            viewTop += 24;
        }
        int drawX = colStart * 24 - viewLeft;
        for (int col = colStart; col <= colEnd; col++) {
            int drawY = rowStart * 24 - viewTop;
            for (int row = rowStart; row <= rowEnd; row++) {
                if (levelTypes[levelIndex] == 3) {
                    int gridRow;
                    if ((gridRow = row % 15) < 0) {
                        gridRow += 15;
                    }
                    drawTile(screenGraphics, drawX, drawY, tileGrid[col % 11][gridRow]);
                } else {
                    drawTile(screenGraphics, drawX, drawY, col + row * levelWidthTiles);
                }
                drawY += 24;
            }
            drawX += 24;
        }

        setClipRect(0, 0, 240, 320);
        // drawQueue is rebuilt every frame: out-of-range actors are skipped unless flagged 0x10 or
        // 0x100, and a skipped linked actor loses its link; vertical levels draw only activated
        // members.
        drawCount = 0;
        for (int i = 0; i < actorCount; i++) {
            if (actors[i] != null) {
                Actor actor;
                if (!(actor = actors[i]).isInRange() && (actor.flags & 0x10) == 0 && (actor.flags & 0x100) == 0) {
                    if (actor == Actor.linkedActor) {
                        Actor.linkedActor.flushChild();
                        Actor.linkedActor = null;
                        Actor.linkOffsetY = 0;
                        Actor.linkOffsetX = 0;
                    }
                } else if (levelTypes[levelIndex] != 3 || actors[i].deathTimer == -1) {
                    insertSorted(actor);
                }
            }
        }

        // Script-spawned actors are drawn only while a script runs.
        if (isScriptRunning()) {
            for (int i = 0; i < pooledCount; i++) {
                Actor pooled;
                if (pooledActors[i] != null && (pooled = pooledActors[i]).isInRange() && (pooled.flags & 0x80) == 0) {
                    insertSorted(pooled);
                }
            }
        }

        if ((player.flags & 0x80) == 0) {
            insertSorted(player);
        }

        // Each entry draws its child, then itself, then its partner, and may add a status bar on
        // top.
        for (int i = 0; i < drawCount; i++) {
            Actor actor;
            if ((actor = drawQueue[i]).child != null) {
                actor.child.updateAndDraw();
            }
            actor.updateAndDraw();
            if (actor.partner != null && actor.partner.isInRange() && (actor.partner.flags & 0x80) == 0) {
                actor.partner.updateAndDraw();
            }

            // Bottom bar: health out of 900 over 157 px, so 450 gives 78 px; below 450 yellow,
            // below 90 flashing red and white.
            if (actor.kind == 33 && actor.action != 17 && !isScriptRunning() && screenState == 8) {
                sprites[19].draw(screenGraphics, 4, 130, 302, 0, 0, 0);
                if (actor.attackPower2 < 90) {
                    screenGraphics.setColor(frameCounter % 2 == 0 ? 0xFF0000 : 0xFFFFFF);
                    screenGraphics.fillRect(53, 298, actor.attackPower2 * 157 / 900, 4);
                } else if (actor.attackPower2 < 450) {
                    screenGraphics.setColor(0xFFFF00);
                    screenGraphics.fillRect(53, 298, actor.attackPower2 * 157 / 900, 4);
                } else {
                    screenGraphics.setColor(0x00FF00);
                    screenGraphics.fillRect(53, 298, actor.attackPower2 * 157 / 900, 4);
                }
                sprites[19].draw(screenGraphics, 93, 22, 292, 0, 0, 0);
            }

            if (actor.kind == 21) {
                if ((actor.jumps == 0 && actor.action != 17 || actor.jumps == 1 && actor.action != 27)
                        && !isScriptRunning()) {
                    sprites[19].draw(screenGraphics, 4, 130, 302, 0, 0, 0);
                    if (actor.attackPower2 < 90) {
                        screenGraphics.setColor(frameCounter % 2 == 0 ? 0xFF0000 : 0xFFFFFF);
                        screenGraphics.fillRect(53, 298, actor.attackPower2 * 157 / 900, 4);
                    } else if (actor.attackPower2 < 450) {
                        screenGraphics.setColor(0xFFFF00);
                        screenGraphics.fillRect(53, 298, actor.attackPower2 * 157 / 900, 4);
                    } else {
                        screenGraphics.setColor(0x00FF00);
                        screenGraphics.fillRect(53, 298, actor.attackPower2 * 157 / 900, 4);
                    }
                    sprites[19].draw(screenGraphics, 92, 22, 292, 0, 0, 0);
                }
                // Kind 21 in action 19 also gets a bar midway between it and the hero, filled from
                // the hero's side; Actor.holdCounter 40 fills its 100 px.
                if (actor.jumps == 0 && actor.action == 19) {
                    int centerX = (actor.posX + player.posX) / 2 - cameraX;
                    int barX = centerX - 50;
                    int barY = actor.posY - 80 - cameraY;
                    int fill = Actor.holdCounter * 100 / 40;
                    screenGraphics.setColor(0xFFFFFF);
                    screenGraphics.drawRect(barX, barY, 102, 5);
                    if (player.posX > actor.posX) {
                        screenGraphics.setColor(0xFF0000);
                        screenGraphics.fillRect(barX + 1, barY + 1, fill, 4);
                    } else {
                        screenGraphics.setColor(0xFF0000);
                        screenGraphics.fillRect(barX + 100 - fill + 1, barY + 1, fill, 4);
                    }
                }
            } else if (actor.kind == 34 && Actor.spawnCount == 2) {
                // Kind 34 uses a 400 scale: 200 health gives 78 px.
                sprites[19].draw(screenGraphics, 92, 22, 292, 0, 0, 0);
                sprites[19].draw(screenGraphics, 4, 130, 302, 0, 0, 0);
                if (actor.attackPower2 < 40) {
                    screenGraphics.setColor(frameCounter % 2 == 0 ? 0xFF0000 : 0xFFFFFF);
                    screenGraphics.fillRect(53, 298, actor.attackPower2 * 157 / 400, 4);
                } else if (actor.attackPower2 < 200) {
                    screenGraphics.setColor(0xFFFF00);
                    screenGraphics.fillRect(53, 298, actor.attackPower2 * 157 / 400, 4);
                } else {
                    screenGraphics.setColor(0x00FF00);
                    screenGraphics.fillRect(53, 298, actor.attackPower2 * 157 / 400, 4);
                }
            } else if (actor.kind == 0 && (actor.action == 137 || actor.action == 152 && actor.target != null)) {
                // Small bars over the actor: holdCounter*40/40 equals holdCounter in pixels, so 40
                // fills the 42-px frame.
                int[] box = actor.bounds;
                screenGraphics.setColor(0xFFFFFF);
                if (actor.action == 152) {
                    screenGraphics.drawRect(box[0] - cameraX, box[1] - cameraY + 8, 42, 5);
                    screenGraphics.setColor(0xFF0000);
                    screenGraphics.fillRect(box[0] - cameraX + 1, box[1] - cameraY + 9, Actor.holdCounter * 40 / 40, 4);
                } else {
                    screenGraphics.drawRect(box[0] - cameraX, box[1] - cameraY - 20, 42, 5);
                    screenGraphics.setColor(0xFF0000);
                    screenGraphics.fillRect(box[0] - cameraX + 1, box[1] - cameraY - 19, Actor.holdCounter * 40 / 40, 4);
                }
            } else if (actor.kind == 4 && actor.action == 48) {
                // Progress bar: progress over progressMax of 80 px, e.g. 30 of 60 gives 40 px.
                screenGraphics.setColor(8355711);
                screenGraphics.fillRect(80, 80, 80, 4);
                screenGraphics.setColor(0xFFFFFF);
                screenGraphics.drawRect(79, 79, 81, 5);
                screenGraphics.setColor(55296);
                screenGraphics.fillRect(80, 80, actor.progress * 80 / actor.progressMax, 4);
                actor.sprite.draw(screenGraphics, 0, 80, 60, 0, 0, 0);
            } else if (actor.kind == 4 && actor.action == 38 || actor.kind == 4 && actor.action == 73
                    || actor.kind == 25 && (actor.action == 9 || actor.action == 11)) {
                int[] box = actor.bounds;
                screenGraphics.setColor(0xFFFFFF);
                screenGraphics.drawRect(box[0] - cameraX, box[1] - cameraY - 20, 42, 5);
                screenGraphics.setColor(0xFF0000);
                screenGraphics.fillRect(box[0] - cameraX + 1, box[1] - cameraY - 19, Actor.holdCounter * 40 / 40, 4);
            } else if (actor.kind == 11 && actor.status == 1 && actor.action != 24 && actor.action != 21
                    && actor.action != 0) {
                int[] box = actor.bounds;
                screenGraphics.setColor(0xFFFFFF);
                screenGraphics.drawRect(actor.posX - 20 - cameraX, box[1] - cameraY - 10, 41, 5);
                // Health against Actor.jumpSpeeds[difficulty]: above half is green, otherwise
                // flashing.
                if (actor.attackPower2 > Actor.jumpSpeeds[difficulty] >> 1) {
                    screenGraphics.setColor(0x00FF00);
                } else {
                    screenGraphics.setColor(frameCounter % 2 == 0 ? 0xFF0000 : 0xFFFFFF);
                }
                screenGraphics.fillRect(actor.posX - 20 - cameraX + 1, box[1] - cameraY - 9,
                        actor.attackPower2 * 40 / Actor.jumpSpeeds[difficulty], 4);
            } else if (actor.kind == 32 && actor.status == 1) {
                int[] box = actor.bounds;
                screenGraphics.setColor(0xFFFFFF);
                screenGraphics.drawRect(box[0] - cameraX, box[1] - cameraY - 10, 41, 5);
                if (actor.attackPower2 > Actor.attackRangeByLevel[difficulty] >> 1) {
                    screenGraphics.setColor(0x00FF00);
                } else {
                    screenGraphics.setColor(frameCounter % 2 == 0 ? 0xFF0000 : 0xFFFFFF);
                }
                screenGraphics.fillRect(box[0] - cameraX + 1, box[1] - cameraY - 9,
                        actor.attackPower2 * 40 / Actor.attackRangeByLevel[difficulty], 4);
            } else if (actor.kind == 22 && actor.action == 1 && actor.progress > 0) {
                screenGraphics.setColor(8355711);
                screenGraphics.fillRect(80, 100, 80, 4);
                screenGraphics.setColor(0xFFFFFF);
                screenGraphics.drawRect(79, 99, 81, 5);
                screenGraphics.setColor(55296);
                screenGraphics.fillRect(80, 100, actor.progress * 80 / 60, 4);
                sprites[19].draw(screenGraphics, 22, 80, 100, 0, 0, 0);
            } else if (actor.kind == 27 && actor.action == 2) {
                screenGraphics.setColor(0xFFFFFF);
                screenGraphics.fillRect(0, actor.posY - cameraY, 240, 320);
            } else if (actor.kind == 14 && actor.action == 32 && Actor.ammo2 >= 0) {
                screenGraphics.setColor(0xFFFFFF);
                screenGraphics.drawRect(player.bounds[0] - cameraX, player.bounds[1] - cameraY - 20, 42, 5);
                if (Actor.ammo2 < Actor.zSpawn) {
                    screenGraphics.setColor(3172607);
                    screenGraphics.fillRect(player.bounds[0] - cameraX + 1, player.bounds[1] - cameraY - 19,
                            Actor.ammo2 * 40 / Actor.zSpawn, 4);
                } else {
                    screenGraphics.setColor(0xFFFF00);
                    screenGraphics.fillRect(player.bounds[0] - cameraX + 1, player.bounds[1] - cameraY - 19,
                            41, 4);
                }
            }
        }

        if (isShakeScene()) {
            if (!rainInitialized) {
                for (int i = 0; i < 30; i++) {
                    rainX[i] = i << 3;
                    rainY[i] = randomRange(0, 100) * 320 / 100;
                    rainSpeedX[i] = (byte) (10 + randomRange(0, 8));
                    rainSpeedY[i] = (byte) (7 + randomRange(0, 6));
                }
                rainInitialized = true;
            }
            screenGraphics.setColor(-2368549);
            for (int i = 0; i < rainCount; i++) {
                rainY[i] += rainSpeedX[i];
                rainX[i] -= rainSpeedY[i];
                while (rainY[i] < 0) {
                    rainY[i] += 320;
                }
                while (rainY[i] > 320) {
                    rainY[i] -= 320;
                }
                while (rainX[i] > 240) {
                    rainX[i] -= 240;
                }
                while (rainX[i] < 0) {
                    rainX[i] += 240;
                }
                if (isShakeScene()) {
                    sprites[24].draw(screenGraphics, rainY[i] & 1, rainX[i], rainY[i], 0, 0, 0);
                } else {
                    screenGraphics.drawLine(rainX[i], rainY[i], rainX[i] - 7, rainY[i] + 13);
                }
            }
        }

        if (levelIndex < 3) {
            for (int i = 0; i < skyAnim.length; i++) {
                int phase = frameCounter % skyAnim[i].length;
                short animOffset;
                if ((animOffset = skyAnim[i][phase]) >= 0) {
                    screenGraphics.drawImage(skyImages[i], 0, animOffset, 0);
                }
            }
            skyAnim[3][0]++;
            if (skyAnim[3][0] > 90) {
                skyAnim[3][0] = -50;
            }
        }

        if (!isScriptRunning()) {
            screenGraphics.setClip(0, 0, 240, 40);
            screenGraphics.setColor(5100522);
            if (healthCurrent == 0) {
                healthCurrent = 60;
            }
            if (hudActor.action == 27 || hudActor.action == 28) {
                if (hudActor.frame == 1 && hudActor.health == 0) {
                    playMusic(10, 1);
                }
                if (hudActor.isAtLastFrame()) {
                    if ((healthCurrent += 20) > 100) {
                        healthCurrent = 100;
                    } else {
                        healthMax += 20;
                    }
                    Actor.bonusScores[1] = healthCurrent;
                    if (hudActor.action == 27) {
                        hudActor.setAction(13);
                    } else {
                        hudActor.setAction(14);
                    }
                }
            }
            if (Actor.bonusScores[1] > healthCurrent) {
                Actor.bonusScores[1] = healthCurrent;
            }
            screenGraphics.setClip(35, 10, Actor.bonusScores[1] * healthMax / healthCurrent, 5);
            for (int i = 0; i < 5; i++) {
                screenGraphics.fillRect(35 + i * 21, 10, 18, 5);
            }
            screenGraphics.setClip(0, 0, 240, 320);
            hudActor.draw(0, 0);
            hudActor.advanceFrame();

            if (isShakeScene()) {
                if (effectActor == null) {
                    effectActor = new Actor();
                    effectActor.sprite = sprites[19];
                    effectActor.setAction(18);
                    effectActor.posX = 220;
                    effectActor.posY = 200;
                    barMax = 100;
                    barCapacity = 280;
                }
                screenGraphics.setClip(0, 0, 240, 320);
                effectActor.draw(0, 0);
                effectActor.advanceFrame();
                if (effectActor.action == 19) {
                    int frames = effectActor.sprite.frameCount(19);
                    barMax += 25 / frames;
                    barCapacity += 70 / frames;
                    Actor.cooldownTimer += 70 / frames;
                    if (effectActor.isAtLastFrame()) {
                        effectActor.setAction(20);
                        barMax = 125;
                        Actor.cooldownTimer = 350;
                        barCapacity = 350;
                    }
                }
                int barHeight;
                if ((barHeight = Actor.cooldownTimer * barMax / barCapacity) > (barMax << 1) / 3) {
                    screenGraphics.setColor(0x00FF00);
                } else if (barHeight > barMax / 3) {
                    screenGraphics.setColor(0xFFFF00);
                } else {
                    screenGraphics.setColor(0xFF0000);
                }
                screenGraphics.fillRect(223, 195 - barHeight, 3, barHeight);
            }

            if (levelTypes[levelIndex] == 3) {
                sprites[29].draw(screenGraphics, 8, frameCounter % sprites[29].frameCount(8), 190, 20, 0, 0, 0);
                font.drawText(screenGraphics, statCounters[4] + "/30", 202, 10, Graphics.LEFT | Graphics.TOP);
            }

            drawHud();

            if (toastText != null && toastTimer != 0) {
                screenGraphics.setColor(0);
                screenGraphics.fillRect(0, 280, 240, 40);
                font.drawTextFit(screenGraphics, toastText, 120, 282, Graphics.HCENTER | Graphics.TOP);
                if (toastTimer > 0) {
                    toastTimer--;
                }
                if (toastTimer == 0) {
                    toastText = null;
                }
            }

            sprites[19].draw(screenGraphics, 95, 20, 320, 0, 0, 0);
        }

        if (fadeTarget != fadeCurrent) {
            int diff;
            if ((diff = fadeTarget - fadeCurrent) > -20 && diff < 20) {
                fadeCurrent = fadeTarget;
            } else {
                fadeCurrent += diff > 0 ? 20 : -20;
            }
        }

        screenGraphics.setClip(0, 0, 240, 320);
        if (fadeCurrent > 0) {
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, 240, fadeCurrent);
            screenGraphics.fillRect(0, 320 - fadeCurrent, 240, fadeCurrent);
        }

        if (isScriptRunning()) {
            drawBottomBar(texts[0][22], "");
        }
    }

    public static void countStat(int type) {
        statCounters[type]++;
    }

    private static void clearStats() {
        for (int i = 0; i < 5; i++) {
            statCounters[i] = 0;
        }
    }

    private static void drawProgressBar(int current, int total) {
        screenGraphics.setClip(60, 265, 120, 22);
        screenGraphics.setColor(4737096);
        screenGraphics.fillRect(60, 265, 120, 2);
        if (current > 0) {
            screenGraphics.setColor(0xFF0000);
            screenGraphics.fillRect(60, 265, current * 120 / total, 2);
        }
        font.drawText(screenGraphics, "" + current * 100 / total + "%", 120, 275, Graphics.HCENTER | Graphics.TOP);
    }

    private static void drawIntro() {
        screenGraphics.setClip(0, 0, 240, 320);
        sprites[33].draw(screenGraphics, 0, 120, 160, 0, 0, 0);
        if (frameCounter <= 53) {
            sprites[19].draw(screenGraphics, 39, frameCounter % sprites[19].frameCount(39), 120, 250, 0, 0, 0);
            drawProgressBar(frameCounter, 53);
        } else {
            if (frameCounter % 10 < 5) {
                font.drawText(screenGraphics, texts[0][9], 120, 265, Graphics.HCENTER | Graphics.TOP);
            }
            sprites[19].draw(screenGraphics, 40, 0, 120, 250, 0, 0, 0);
        }

        if (frameCounter > 1) {
            screenGraphics.setClip(0, 0, 240, 320);
            int chapter = 0;
            for (int i = 0; i < levelRanges.length - 1; i++) {
                if (levelIndex >= levelRanges[i] && levelIndex < levelRanges[i + 1]) {
                    chapter = i;
                    break;
                }
            }
            screenGraphics.setClip(0, 0, 240, 320);
            if (sprites[chapter + 34] == null) {
                try {
                    openResource("/2");
                    sprites[chapter + 34] = loadSprite(chapter + 34);
                    closeStream();
                } catch (Exception ignored) {
                }
            }
            sprites[chapter + 34].draw(screenGraphics, 0, 120, 80, 0, 0, 0);
            font.drawText(screenGraphics, texts[0][chapter + 67], 120, 38, Graphics.HCENTER | Graphics.TOP);
            font.drawTextFit(screenGraphics, texts[2 + levelIndex][0], 30, 178, Graphics.LEFT | Graphics.VCENTER);
        }
    }

    private static void loadActorPool(int level) {
        Actor.bonusCounter = 0;
        if (level > 0) {
            Actor.setStartFlag(1);
        }
        Actor.weapon = 0;
        Actor.flagBits = 0;
        for (int i = level; i-- > 0; ) {
            Actor.addFlags(levelPowerUps[i]);
        }
        if (levelIndex > 2) {
            Actor.addFlags(16);
        }
        if (levelIndex > 8) {
            Actor.addFlags(32);
        }
    }

    private static void initActors() {
        try {
            for (int i = 0; i < 2; i++) {
                cursorActors[i] = new Actor();
                cursorActors[i].sprite = sprites[19];
                if (i == 1) {
                    cursorActors[1].setAction(41);
                }
            }
        } catch (Exception ignored) {
        }
    }

    private static void drawTitleFrame() {
        if (checkSecretCombo()) {
            Actor.debugEnabled = !Actor.debugEnabled;
        }
        screenGraphics.setClip(0, 0, 240, 320);
        if (menuGroup != 0 && menuGroup != 3) {
            sprites[33].draw(screenGraphics, 0, 120, 160, 0, 0, 0);
        } else {
            if (backgroundImage == null) {
                loadHudImages(1);
            }
            screenGraphics.drawImage(backgroundImage, 0, 0, 0);
            screenGraphics.drawImage(logoImage, 120, 3, Graphics.HCENTER | Graphics.TOP);
        }
        font.setFrame(0);
        drawMenuItems(menuGroup, 120, 120);
        font.setFrame(0);
        if (dialogVisible) {
            drawDialog();
        } else {
            int rangeEnd = -1 < levelRanges[selectedChapter + 1] ? 0 : levelRanges[selectedChapter + 1];
            moveSelection(menuGroup == 2 ? rangeEnd - levelRanges[selectedChapter] : menuTable[menuGroup].length);
        }
        if (screenState != 81) {
            handleMenuKeys(menuGroup);
        }
    }

    private static void popState() {
        screenState = savedScreens[stackTop];
        menuGroup = savedMenuGroups[stackTop];
        selectedIndex = savedSelections[stackTop];
        stackTop--;
    }

    private static void handleMenuKeys(int menu) {
        if (dialogVisible) {
            if (isKeyHeld(131072)) {
                dialogVisible = false;
                frameCounter = 0;
                return;
            }
            if (isKeyHeld(262144)) {
                dialogVisible = false;
                if (menuTable[menu][selectedIndex] == 8) {
                    screenState = 11;
                    return;
                }
                if (menuTable[menu][selectedIndex] == 12) {
                    // Restart the current level
                    stopMusic();
                    unloadLevel();
                    loadStage(false);
                    releaseBuffers();
                    System.gc();
                    try {
                        loadLevelData(levelIndex);
                    } catch (Exception ignored) {
                    }
                    clearStats();
                    loadActorPool(levelIndex);
                    writeShort(saveData, 15, (short) 0);
                    healthCurrent = startHealth;
                    healthMax = startHealthMax;
                    stageCounter = savedStage;
                    effectActor = null;
                    resetScripts();
                    resetCamera();
                    createHudActors();
                    stateFlags2 = 0;
                    if (levelIndex == 12) {
                        Actor.secondaryAmmo = 3;
                        Actor.primaryAmmo = 3;
                    } else {
                        Actor.secondaryAmmo = Actor.secondaryAmmoStart[difficulty];
                        Actor.primaryAmmo = Actor.primaryAmmoStart[difficulty];
                    }
                    setScreen(8);
                    playLevelMusic();
                    return;
                }
                if (menuTable[menu][selectedIndex] == 0) {
                    resetAssets();
                    setScreen(2);
                }
            }
        } else if (isKeyHeld(131072)) {
            if (menu == 2) {
                popState();
                return;
            }
            if (menu == 4) {
                setScreen(2);
                return;
            }
            if (menu == 1) {
                setScreen(8);
                if (levelTypes[levelIndex] == 3) {
                    playMusic(5, -1);
                }
            }
        } else if (isKeyHeld(327712)) {
            if (menu == 2) {
                logoImage = null;
                backgroundImage = null;
                System.gc();
                levelIndex = selectedIndex + levelRanges[selectedChapter];
                writeShort(saveData, 15, (short) 0);
                popState();
                setScreen(9);
                return;
            }
            if (menu == 4) {
                logoImage = null;
                backgroundImage = null;
                difficulty = selectedIndex;
                putByte(saveData, 8, (byte) difficulty);
                writeShort(saveData, 15, (short) 0);
                setScreen(20);
                creditsY = 320;
                return;
            }
            switch (menuTable[menu][selectedIndex]) {
                case 0:
                    dialogKind = 2;
                    dialogVisible = true;
                    return;
                case 1:
                    if (saveData[14] > 0) {
                        setScreen(30);
                        return;
                    }
                    levelIndex = 0;
                    putByte(saveData, 14, levelIndex);
                    startHealth = 60;
                    startHealthMax = 60;
                    savedStage = 0;
                    difficulty = 0;
                    setScreen(20);
                    creditsY = 320;
                    return;
                case 2:
                    logoImage = null;
                    backgroundImage = null;
                    levelIndex = saveData[14];
                    if ((startHealth = (byte) getShort(saveData, 40)) == 0) {
                        startHealth = 60;
                    }
                    if ((startHealthMax = (byte) getShort(saveData, 42)) == 0) {
                        startHealthMax = 60;
                    }
                    savedStage = getShort(saveData, 44);
                    difficulty = saveData[8];
                    stateFlags = saveData[10];
                    setScreen(9);
                    return;
                case 3:
                    setScreen(81);
                    return;
                case 5:
                    setScreen(81);
                    return;
                case 6:
                    selectedIndex = 0;
                    setScreen(5);
                    return;
                case 7:
                    setScreen(6);
                    return;
                case 8:
                    dialogKind = 1;
                    dialogVisible = true;
                    return;
                case 11:
                    setScreen(8);
                    if (levelTypes[levelIndex] == 3) {
                        playMusic(5, -1);
                        return;
                    }
                    break;
                case 12:
                    dialogKind = 3;
                    dialogVisible = true;
                    return;
                case 26:
                    setScreen(81);
                    return;
                case 49:
                    try {
                        openUrl(((MIDlet) DisplayController.game).getAppProperty("URL-BUYFULLVERSION"));
                    } catch (Exception ignored) {
                    }
                    setScreen(82);
                    break;
                default:
                    break;
            }
        }
    }

    // Wavy distortion transition over the rolled screen image
    private static void drawRoll(Graphics graphics) {
        if (wipeIn) {
            wipeOffset += 10;
        } else {
            wipeOffset -= 10;
        }
        if (wipeIn && wipeAlpha < 256) {
            wipeAlpha += 8;
        } else if (!wipeIn && wipeAlpha > 0) {
            wipeAlpha -= 8;
        }
        Image image = rollImage;
        for (int line = 0; line < 320; line++) {
            int shift = sinFixed(90 - ((line << 3) + wipeOffset)) * wipeAlpha * 30 >> 16;
            graphics.setClip(0, line, 240, 1);
            graphics.drawImage(image, shift, 0, 20);
            if (shift > 0) {
                graphics.setClip(0, line, shift, 1);
                graphics.drawImage(image, shift - 240, 0, 20);
            } else {
                graphics.setClip(shift + 240, line, -shift, 1);
                graphics.drawImage(image, shift + 240, 0, 20);
            }
        }
    }

    private static void createHudActors() {
        hudActor = null;
        hudActor = new Actor();
        hudActor.sprite = sprites[19];
        if (healthCurrent == 60) {
            hudActor.setAction(12);
        } else if (healthCurrent == 80) {
            hudActor.setAction(13);
        } else {
            hudActor.setAction(14);
        }
        hudActor.posX = 0;
        hudActor.posY = 0;
        sceneTimer = 0;
        Actor.ammo2 = -1;
        Actor.alertState = false;
        dialogActor = new Actor();
        dialogActor.kind = 38;
        dialogActor.sprite = sprites[19];
        secondaryActor = new Actor();
        secondaryActor.sprite = sprites[19];
    }

    private static void drawHud() {
        screenGraphics.setClip(0, 0, 240, 320);
        int icon = 0;
        int weapon = Actor.weapon;
        while (weapon > 0) {
            weapon /= 2;
            icon++;
        }
        sprites[19].draw(screenGraphics, icon, 15, 40, 0, 0, 0);
        if (Actor.weapon == 4) {
            font.drawText(screenGraphics, "" + Actor.secondaryAmmo, 40, 40, Graphics.HCENTER | Graphics.TOP);
        }
        if (Actor.weapon == 1) {
            font.drawText(screenGraphics, "" + Actor.primaryAmmo, 39, 40, Graphics.HCENTER | Graphics.TOP);
        }
    }

    // Renders background tiles into the wrapping map buffer
    private static void drawTileRange(int startCol, int startRow, int endCol, int endRow) {
        for (int row = startRow; row <= endRow; row++) {
            int gridRow = row % 15;
            int srcRow;
            if (rowOffset < 0) {
                srcRow = row;
            } else {
                if (row < rowBase) {
                    rowOffsetTop = rowOffset;
                    if (lastRowLock >= 0 && lastRowLock <= rowOffset) {
                        extraRows += rowOffset - lastRowLock + 1;
                        rowOffset = lastRowLock;
                    } else {
                        rowOffset++;
                    }
                    rowBase -= 20;
                }
                if (row >= rowBase && row < rowBase + 20) {
                    srcRow = row % 20 + (viewHeightTiles / 20 - 1 - rowOffset) * 20;
                } else {
                    srcRow = row % 20 + (viewHeightTiles / 20 - 1 - rowOffsetTop) * 20;
                }
                if (srcRow < 0 && (srcRow %= 20) < 0) {
                    srcRow += 20;
                }
            }

            for (int col = startCol; col <= endCol; col++) {
                int gridCol = col % 11;
                if (levelTypes[levelIndex] == 3) {
                    if (gridRow < 0) {
                        gridRow += 15;
                    }
                    tileGrid[gridCol][gridRow] = col + srcRow * viewWidthTiles;
                }
                Graphics graphics = mapGraphics;
                int cell = col + srcRow * viewWidthTiles;
                int drawY = gridRow * 24;
                int drawX = gridCol * 24;
                try {
                    if ((cellTiles[cell] & 0xFF) != 255) {
                        int transform = 0;
                        int tile = cellTiles[cell] & 0xFF;
                        int flip;
                        if ((flip = (cellAttrs[cell >> 2] & 0xFF) >> (3 - (cell & 3) << 1) & 3) != 0) {
                            if ((flip & 1) != 0) {
                                transform = 2;
                            }
                            if ((flip & 2) != 0) {
                                transform |= 1;
                            }
                        }
                        int srcX = tile * 24 % tilesetImage.getWidth();
                        int srcY = tile * 24 / tilesetImage.getWidth() * 24;
                        graphics.drawRegion(tilesetImage, srcX, srcY, 24, 24, transform, drawX, drawY, 20);
                    }
                } catch (Exception ignored) {
                }
            }
        }
    }

    private static void fillRegion(int areaX, int areaY, int width, int height, int dstX, int dstY) {
        setClipRect(dstX, dstY, width, height);
        screenGraphics.drawImage(mapImage, dstX - areaX, dstY - areaY, 0);
    }

    private static void drawTile(Graphics g, int x, int y, int tileIdx) {
        if (tileIdx < 0 || tileIdx >= tileIds.length) {
            screenState = 11;
        }
        if ((tileIds[tileIdx] & 0xFF) != 255) {
            int transform = 0;
            int tile = tileIds[tileIdx] & 0xFF;
            int flip;
            if ((flip = (tileFlagsBits[tileIdx >> 2] & 0xFF) >> (3 - (tileIdx & 3) << 1) & 3) != 0) {
                if ((flip & 1) != 0) {
                    transform = 2;
                }
                if ((flip & 2) != 0) {
                    transform |= 1;
                }
            }
            int srcX = tile * 24 % tileImage.getWidth();
            int srcY = tile * 24 / tileImage.getWidth() * 24;
            g.drawRegion(tileImage, srcX, srcY, 24, 24, transform, x, y, 20);
        }
    }

    public static int notifyNearby(Actor source) {
        for (int i = 0; i < actorCount; i++) {
            if (actors[i] != null && actors[i] != source && actors[i].kind == 1 && actors[i].range <= 1) {
                actors[i].onEvent(10, source.posX, source.posY, source);
            }
        }
        return 0;
    }

    public static void addActor(Actor actor) {
        actor.saveSlot = -98;
        if (freeCount > 0) {
            actors[freeSlots[--freeCount]] = actor;
            return;
        }
        if (actorCount >= maxActors) {
            return;
        }
        actors[actorCount++] = actor;
    }

    public static void removeActor(Actor actor) {
        if (actor == null) {
            return;
        }
        for (int i = 0; i < actorCount; i++) {
            if (actors[i] == actor) {
                if (actor.saveSlot != -98) {
                    actorFlags[actor.saveSlot] = -99;
                }
                actors[i].release();
                actors[i] = null;
                freeSlots[freeCount++] = i;
                return;
            }
        }
    }

    // The zone the player stands in, for the release checks of kind-37 triggers.
    public static void setTrigger(Actor trigger) {
        activeTrigger = trigger;
    }

    public static void clearTrigger() {
        activeTrigger = null;
    }

    public static void setMode(int newMode) {
        mode = newMode;
    }

    // The timed mode of the actors (timeLeft, recorded moves) is not offered by any menu here.
    public static boolean isChallengeMode() {
        return false;
    }

    // A defeated guard counts in the level stats like the kills setAction counts.
    public static void registerDefeat(Actor actor) {
        countStat(0);
    }

    // A door sends the player to the linked actor, with the camera on it.
    public static void enterLink(Actor door) {
        if (door != null) {
            player.posX = door.posX;
            player.posY = door.posY;
            player.pushStateToParent(true);
            resetCamera();
        }
    }

    public static Actor findActorById(int id) {
        if (player != null && player.id == id) {
            return player;
        }
        for (int i = 0; i < actorCount; i++) {
            if (actors[i] != null && actors[i].id == id) {
                return actors[i];
            }
        }
        return null;
    }

    public static void saveActorState(Actor src, int index) {
        actorSaveData[index * 14] = (byte) src.action;
        actorSaveData[index * 14 + 1] = (byte) src.frame;
        writeShort(actorSaveData, index * 14 + 2, (short) src.posX);
        writeShort(actorSaveData, index * 14 + 4, (short) src.posY);
        putInt(actorSaveData, index * 14 + 6, src.status);
        putInt(actorSaveData, index * 14 + 10, src.flags);
    }

    private static void loadStage(boolean restore) {
        short[] params = new short[20];
        int index = 0;
        Actor.reset();
        if (!restore) {
            for (int i = 0; i < maxActors; i++) {
                actorFlags[i] = 0;
            }
        }
        int slot = 0;
        while (index < stageData.length) {
            byte count = stageData[index++];
            for (int i = 0; i < count; i++) {
                params[i] = (short) ((stageData[index++] & 0xFF) + (stageData[index++] << 8));
            }
            Actor actor;
            if ((actor = new Actor(params)).kind != 0 && actor.kind != 25) {
                actor.saveSlot = slot++;
                if (!restore) {
                    saveActorState(actor, slot - 1);
                } else {
                    if (actorSaveData[(slot - 1) * 14] == -99) {
                        continue;
                    }
                    int base = (slot - 1) * 14;
                    actor.action = actorSaveData[base];
                    actor.frame = actorSaveData[base + 1];
                    actor.posX = getShort(actorSaveData, base + 2);
                    actor.posY = getShort(actorSaveData, base + 4);
                    actor.status = getInt(actorSaveData, base + 6);
                    actor.flags = getInt(actorSaveData, base + 10);
                }
            }
            actor.syncTarget(params);
            if (actor.kind != 0 && actor.kind != 25) {
                addActor(actor);
                actors[actorCount - 1].saveSlot = slot - 1;
                continue;
            }
            if (player == null) {
                player = actor;
            }
        }
        Actor.cooldownTimer = barCapacity;
    }

    private static void unloadLevel() {
        for (int i = 0; i < actorCount; i++) {
            if (actors[i] != null) {
                actors[i].release();
                actors[i] = null;
            }
        }
        actorCount = 0;
        freeCount = 0;
        player = null;
        backupActor = null;
        focusActor = null;
        toastText = null;
        restoreTiles();
    }

    /**
     * Level-exit zone: the zone's level becomes levelIndex, save byte 14 keeps the highest level
     * reached, the finished level's assets are freed and screen 9 loads the next level.
     */
    public static void switchLevel(int level) {
        levelIndex = level;
        if (saveData[14] < level) {
            putByte(saveData, 14, level);
        }
        resetAssets();
        setScreen(9);
    }

    // Loads one piece of the level per frame; returns true once everything is loaded
    private static boolean loadStep(int step) {
        try {
            if (step == 1) {
                loadTextSet(2 + levelIndex);
                return false;
            }
            if (step == 2) {
                if (mapImage == null) {
                    mapImage = Image.createImage(264, 360);
                    tileGrid = new int[11][15];
                }
                if (mapGraphics == null) {
                    mapGraphics = mapImage.getGraphics();
                }
                mapDirty = true;
                return false;
            }
            if (step == 3) {
                loadLevelData(levelIndex);
                return false;
            }
            if (step < 8) {
                int part = step - 4;
                if (part == 0) {
                    openResource("/16");
                    tempSprite = loadSprite(tilesetIndexTable[levelIndex << 1]);
                } else if (part == 1) {
                    tileSprite = loadSprite(tilesetIndexTable[(levelIndex << 1) + 1]);
                    mapDirty = true;
                    closeStream();
                } else if (part == 2) {
                    byte palette = tileFlipTable[levelIndex << 1];
                    tempSprite.setFrame(palette);
                    tempSprite.prepare(palette, 0, -1, -1);
                    tempSprite.unload();
                    tileImage = tempSprite.frames[palette][0];
                    tempSprite = null;
                } else if (part == 3) {
                    byte palette = tileFlipTable[(levelIndex << 1) + 1];
                    tileSprite.setFrame(palette);
                    tileSprite.prepare(palette, 0, -1, -1);
                    tileSprite.unload();
                    tilesetImage = tileSprite.frames[palette][0];
                    tileSprite = null;
                }
                System.gc();
                return false;
            }
            if (step == 8) {
                openResource(levelFileNames[levelIndex]);
                byte[] actorData = readBytes(0);
                byte[] scriptData = readBytes(7);
                closeStream();
                stageData = actorData;
                int pos = 1;
                short scriptCount;
                scriptBlocks = new byte[scriptCount = (short) scriptData[0]][][];
                scriptIds = new short[scriptCount];
                scriptPos = new int[scriptCount][];
                for (int script = 0; script < scriptCount; script++) {
                    scriptIds[script] = (short) ((scriptData[pos] & 0xFF) + ((scriptData[pos + 1] & 0xFF) << 8));
                    pos += 2;
                    byte trackCount = scriptData[pos++];
                    pos += 2;
                    scriptBlocks[script] = new byte[trackCount][];
                    scriptPos[script] = new int[trackCount];
                    for (int track = 0; track < trackCount; track++) {
                        int start = pos;
                        byte trackType = scriptData[pos++];
                        pos++;
                        switch (trackType) {
                            case 2:
                                pos += 2;
                                break;
                            case 3:
                                pos += 2;
                                break;
                            default:
                                break;
                        }
                        short keyCount = (short) ((scriptData[pos] & 0xFF) + ((scriptData[pos + 1] & 0xFF) << 8));
                        pos += 2;
                        int keysStart = pos;
                        for (int key = 0; key < keyCount; key++) {
                            pos += 2;
                            byte cmdCount = scriptData[pos++];
                            for (int c = 0; c < cmdCount; c++) {
                                byte cmd;
                                if ((cmd = scriptData[pos++]) >= 100) {
                                    pos += lookupCost(cmd);
                                } else {
                                    switch (cmd) {
                                        case 11:
                                        case 12:
                                        case 21:
                                        case 31:
                                        case 41:
                                            pos += 2;
                                            pos += 2;
                                            break;
                                        case 22:
                                        case 32:
                                        case 42:
                                            pos++;
                                            break;
                                        case 23:
                                        case 24:
                                        case 43:
                                        case 44:
                                            pos += 4;
                                            break;
                                        case 34:
                                        case 35:
                                        case 36:
                                            pos += ((cmd - 34) % 3 + 1 << 1) + 2;
                                            break;
                                        case 37:
                                        case 38:
                                        case 39:
                                            pos += (cmd - 34) % 3 + 1 << 1;
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            }
                        }
                        int length = pos - start;
                        scriptBlocks[script][track] = new byte[length + 2];
                        scriptPos[script][track] = keysStart - start;
                        System.arraycopy(scriptData, start, scriptBlocks[script][track], 0, length);
                        // The key start offset is stored after the track data
                        scriptBlocks[script][track][length] = (byte) scriptPos[script][track];
                        scriptBlocks[script][track][length + 1] = (byte) (scriptPos[script][track] >> 8);
                    }
                }
                scriptTime = new short[scriptCount];
                resetScripts();
                return false;
            }
            if (step == 9) {
                openResource("/2");
                for (int i = 0; i < 38; i++) {
                    spriteNeeded[i] = 0;
                }
                short[] params = new short[20];
                int pos = 0;
                while (pos < stageData.length) {
                    byte count = stageData[pos++];
                    for (int i = 0; i < count; i++) {
                        params[i] = (short) ((stageData[pos++] & 0xFF) + (stageData[pos++] << 8));
                    }
                    if (params[0] < Actor.animationTable.length && Actor.animationTable[params[0]] != -1) {
                        spriteNeeded[Actor.animationTable[params[0]]] = 1;
                    }
                }
                return false;
            }
            if (step < 48) {
                int spriteIndex = step - 10;
                if (spriteNeeded[spriteIndex] == 1) {
                    sprites[spriteIndex] = loadSprite(spriteIndex);
                }
                return false;
            }
            if (step == 48) {
                if (sprites[19] == null) {
                    sprites[19] = loadSprite(19);
                }
                sprites[22] = loadSprite(22);
                sprites[8] = loadSprite(8);
                sprites[16] = loadSprite(16);
                if (levelTypes[levelIndex] == 3) {
                    sprites[25] = loadSprite(25);
                }
                if (levelIndex == 12) {
                    sprites[20] = loadSprite(20);
                }
                closeStream();
                return false;
            }
            if (step == 49) {
                if (sprites[3] != null) {
                    sprites[3].prepare(0, 0, -1, -1);
                    sprites[3].unload();
                }
                return false;
            }
            if (step == 50) {
                if (sprites[24] != null) {
                    sprites[24].prepare(0, 0, -1, -1);
                    sprites[24].unload();
                }
                System.gc();
                return false;
            }
            if (step == 51) {
                return false;
            }
            if (step == 52) {
                loadStage(false);
                return false;
            }
            if (step <= 52) {
                return false;
            }
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    private static void resetAssets() {
        unloadLevel();
        stageData = null;
        effectActor = null;
        Actor.reset();
        scriptBlocks = null;
        scriptIds = null;
        scriptTime = null;
        scriptPos = null;
        tileImage = null;
        tilesetImage = null;
        System.gc();
        releaseBuffers();
        tempSprite = null;
        tileSprite = null;
        if (hudActor != null) {
            hudActor.sprite = null;
            hudActor = null;
        }
        for (int i = 0; i < 38; i++) {
            if (sprites[i] != null && i != 19 && i != 18 && i != 33 && i != 34 && i != 35 && i != 36
                    && (levelIndex != 12 || i != 20)) {
                sprites[i] = null;
            }
        }
        for (int i = 0; i < maxActors; i++) {
            if (drawQueue[i] != null) {
                drawQueue[i].sprite = null;
                drawQueue[i] = null;
            }
        }
        for (int i = 2; i < 15; i++) {
            texts[i] = null;
        }
        if (cameraTarget != null) {
            cameraTarget.sprite = null;
        }
        cameraTarget = null;
        dialogActor = null;
        secondaryActor = null;
        Actor.sharedData = null;
        System.gc();
    }

    private static byte[] readChunk(int resourceId) throws IOException {
        byte[] data = readBytes(resourceId);
        seekSegment(resourceId + 1);
        levelWidthTiles = readUnsignedShort();
        levelHeightTiles = readUnsignedShort();
        return data;
    }

    private static void loadLevelData(int level) throws IOException {
        openResource(levelAssetNames[level]);
        if (levelTypes[level] == 2) {
            cellTiles = readChunk(-1);
            cellAttrs = readBytes(-1);
        } else {
            cellTiles = readChunk(8);
            cellAttrs = readBytes(10);
        }
        viewWidthTiles = levelWidthTiles;
        viewHeightTiles = levelHeightTiles;
        closeStream();
        openResource(levelFileNames[level]);
        tileMapData = readChunk(1);
        tileIds = readChunk(4);
        tileFlagsBits = readBytes(6);
        levelWidthPx = levelWidthTiles * 24;
        levelHeightPx = levelHeightTiles * 24;
        closeStream();
        for (int i = 0; i < tileMapData.length; i++) {
            if (tileMapData[i] == -1) {
                tileMapData[i] = 0;
            }
        }
        undoCount = -1;
    }

    private static void releaseBuffers() {
        tileIds = null;
        tileFlagsBits = null;
        tileMapData = null;
        cellTiles = null;
        cellAttrs = null;
    }

    public static int tileAt(int col, int row) {
        if (col >= 0 && col < levelWidthTiles && row < levelHeightTiles) {
            if (levelTypes[levelIndex] == 3) {
                if (row < 0) {
                    return 0;
                }
            } else if (row < 0) {
                return 20;
            }
            if (levelTypes[levelIndex] == 3) {
                return tileMapData[tileGrid[col % 11][row % 15]];
            }
            return tileMapData[col + row * levelWidthTiles];
        }
        return 20;
    }

    public static void setTile(int col, int row, int tile) {
        if (col >= 0 && row >= 0 && col < levelWidthTiles && row < levelHeightTiles) {
            tileMapData[col + row * levelWidthTiles] = (byte) tile;
        }
    }

    public static int sinFixed(int angle) {
        while (angle < 0) {
            angle += 360;
        }
        return sinTable[(angle % 360 << 8) / 360];
    }

    public static int cosFixed(int angle) {
        return sinFixed(90 - angle);
    }

    public static int randomRange(int min, int max) {
        if (max != min) {
            int r;
            if ((r = random.nextInt()) < 0) {
                r = -r;
            }
            return min + r % (max - min);
        }
        return max;
    }

    public static int distance(int dx, int dy) {
        if (dx == 0 && dy == 0) {
            return 0;
        }
        if (dx < 0) {
            dx = -dx;
        }
        if (dy < 0) {
            dy = -dy;
        }
        int min = dx > dy ? dy : dx;
        return dx + dy - (min >> 1) - (min >> 2) + (min >> 3);
    }

    public static int angleBucket(int xDiff, int yDiff) {
        if (xDiff < 0) {
            xDiff = -xDiff;
        }
        if (xDiff == 0) {
            return yDiff > 0 ? 6 : 0;
        }
        if (yDiff == 0) {
            return 3;
        }
        int slope;
        if ((slope = (yDiff << 8) / xDiff) < 0) {
            slope = -slope;
        }
        if (slope <= 90) {
            return 3;
        }
        if (slope <= 215) {
            return yDiff > 0 ? 4 : 2;
        }
        if (slope <= 443) {
            return yDiff > 0 ? 5 : 1;
        }
        return yDiff > 0 ? 6 : 0;
    }

    private static Sprite loadSprite(int index) throws IOException {
        final Sprite spr = new Sprite();
        spr.load(readBytes(index), 0);
        return spr;
    }

    public static Sprite getSprite(int index) {
        return sprites[index];
    }

    private static void loadTextSet(int index) throws IOException {
        openResource("/1_" + GloftGLMH.operatorUrl);
        byte[] data = readBytes(index);
        closeStream();
        parseTexts(index, data);
    }

    private static void parseTexts(int idx, byte[] bytes) {
        if (bytes == null) {
            return;
        }
        try {
            final InputStream input = new ByteArrayInputStream(bytes);
            final DataInputStream is = new DataInputStream(input);
            is.skip(6L);
            short count = is.readShort();
            texts[idx] = new String[count];
            for (int i = 0; i < count; i++) {
                texts[idx][i] = is.readUTF();
            }
            is.close();
            input.close();
        } catch (Exception ignored) {
        }
    }

    static String getText(int set, int idx) {
        return texts[set][idx];
    }

    static int putByte(byte[] buffer, int offset, int value) {
        buffer[offset++] = (byte) value;
        return offset;
    }

    static int writeShort(byte[] buffer, int offset, short value) {
        buffer[offset++] = (byte) value;
        buffer[offset++] = (byte) (value >>> 8);
        return offset;
    }

    private static int putInt(byte[] buffer, int offset, int value) {
        buffer[offset++] = (byte) value;
        buffer[offset++] = (byte) (value >>> 8);
        buffer[offset++] = (byte) (value >>> 16);
        buffer[offset++] = (byte) (value >>> 24);
        return offset;
    }

    static byte getByte(byte[] arr, int off) {
        return arr[off];
    }

    static short getShort(byte[] arr, int off) {
        return (short) (arr[off++] & 0xFF | (arr[off] & 0xFF) << 8);
    }

    private static int getInt(byte[] arr, int off) {
        return arr[off++] & 0xFF | (arr[off++] & 0xFF) << 8 | (arr[off++] & 0xFF) << 16 | (arr[off] & 0xFF) << 24;
    }

    // Opens a packed resource file and reads its segment table
    private static void openResource(String path) throws IOException {
        if (currentResource != null && path.compareTo(currentResource) == 0) {
            return;
        }
        if (dataStream != null) {
            closeStream();
        }
        currentResource = path;
        dataStream = "".getClass().getResourceAsStream(DisplayController.resolvePath(currentResource));
        headerCount = (short) readUnsignedShort();
        segmentStarts = new short[segmentCount = (short) readUnsignedShort()];
        for (int i = 0; i < segmentCount; i++) {
            segmentStarts[i] = (short) readUnsignedShort();
        }
        segmentIndex = 0;
        readSegmentHeader();
    }

    private static void readSegmentHeader() throws IOException {
        int length;
        if (segmentIndex == segmentCount - 1) {
            length = headerCount - segmentStarts[segmentIndex];
        } else {
            length = segmentStarts[segmentIndex + 1] - segmentStarts[segmentIndex];
        }
        segmentOffsets = new int[length + 1];
        for (int i = 0; i < length + 1; i++) {
            segmentOffsets[i] = readInt();
        }
    }

    private static void closeStream() throws IOException {
        if (dataStream != null) {
            dataStream.close();
            dataStream = null;
        }
        streamPos = 0;
        System.gc();
    }

    // Positions the stream at the given entry and returns its length
    private static int seekSegment(int resourceId) throws IOException {
        int segment;
        for (segment = segmentCount - 1; segment >= 0 && segmentStarts[segment] > resourceId; segment--) {
        }
        if (segmentIndex != segment) {
            segmentIndex = segment;
            closeStream();
            if (segmentIndex == 0) {
                dataStream = "".getClass().getResourceAsStream(DisplayController.resolvePath(currentResource));
                readUnsignedShort();
                readUnsignedShort();
                for (int i = 0; i < segmentCount; i++) {
                    readUnsignedShort();
                }
            } else {
                dataStream = "".getClass().getResourceAsStream(
                        DisplayController.resolvePath(currentResource + "." + segmentIndex));
            }
            readSegmentHeader();
        } else if (dataStream == null) {
            if (segmentIndex == 0) {
                dataStream = "".getClass().getResourceAsStream(DisplayController.resolvePath(currentResource));
            } else {
                dataStream = "".getClass().getResourceAsStream(
                        DisplayController.resolvePath(currentResource + "." + segmentIndex));
            }
        }

        int entry = resourceId - segmentStarts[segmentIndex];
        int offset = segmentOffsets[entry];
        int readAmount = segmentOffsets[entry + 1] - segmentOffsets[entry] - 1;
        int skipAmount = offset;
        if (streamPos != skipAmount) {
            if (streamPos > skipAmount) {
                closeStream();
                if (segmentIndex == 0) {
                    dataStream = "".getClass().getResourceAsStream(DisplayController.resolvePath(currentResource));
                } else {
                    dataStream = "".getClass().getResourceAsStream(
                            DisplayController.resolvePath(currentResource + "." + segmentIndex));
                }
            } else {
                skipAmount -= streamPos;
            }
            skipBytes(skipAmount);
        }
        readUnsignedByte();
        return readAmount;
    }

    private static byte[] readBytes(int resourceId) throws IOException {
        int length;
        if ((length = seekSegment(resourceId)) < 0) {
            return null;
        }
        byte[] ret;
        readFully(ret = new byte[length], 0, ret.length);
        return ret;
    }

    private static void skipBytes(int count) throws IOException {
        if (count == 0) {
            return;
        }
        if (skipBuffer == null) {
            skipBuffer = new byte[256];
        }
        for (; count > 256; count -= 256) {
            readFully(skipBuffer, 0, 256);
        }
        if (count > 0) {
            readFully(skipBuffer, 0, count);
        }
    }

    private static int readUnsignedByte() throws IOException {
        int streamData;
        if ((streamData = dataStream.read()) >= 0) {
            streamPos++;
        }
        return streamData;
    }

    private static int readUnsignedShort() throws IOException {
        return readUnsignedByte() & 0xFF | (readUnsignedByte() & 0xFF) << 8;
    }

    private static int readInt() throws IOException {
        return readUnsignedByte() & 0xFF | (readUnsignedByte() & 0xFF) << 8
                | ((readUnsignedByte() & 0xFF) << 16 | (readUnsignedByte() & 0xFF) << 24);
    }

    private static int readFully(byte[] buffer, int offset, int length) throws IOException {
        int pos = 0;
        int remaining = length;
        while (remaining > 0) {
            int read = dataStream.read(buffer, pos, remaining);
            remaining -= read;
            pos += read;
        }
        streamPos += length;
        return length;
    }

    private static String menuText(int menu, int item) {
        int textIndex = menuTable[menu][item];
        return texts[0][textIndex];
    }

    private static void drawMenuItems(int menu, int xOffset, int yOffset) {
        if (menu == 2) {
            int rangeEnd = -1 < levelRanges[selectedChapter + 1] ? 0 : levelRanges[selectedChapter + 1];
            for (int item = 0; item < rangeEnd - levelRanges[selectedChapter]; item++) {
                if (selectedIndex == item) {
                    cursorActors[0].posX = 120;
                    cursorActors[0].posY = yOffset + item * 18;
                    cursorActors[0].setAction(29 + item % 3);
                    cursorActors[1].sprite.draw(screenGraphics, 41, 0, 120, yOffset + 18 * item, 0, 0, 0);
                    cursorActors[1].sprite.draw(screenGraphics, 41, 0, 120, yOffset + 18 * item, 1, 0, 0);
                    screenGraphics.setColor(9766421);
                    screenGraphics.fillRect(40, yOffset + 18 * item - 9, 160, 18);
                    cursorActors[0].draw(0, 0);
                }
                String label = menuText(2, 0) + " " + (item + levelRanges[selectedChapter] + 1);
                font.setFrame(0);
                font.drawText(screenGraphics, label, 120, yOffset + 18 * item, Graphics.HCENTER | Graphics.VCENTER);
            }
        } else {
            int row = 0;
            for (int item = 0; item < menuTable[menu].length; item++) {
                if (menu != 0 && menu != 3 && selectedIndex == item) {
                    cursorActors[0].posX = 120;
                    cursorActors[0].posY = yOffset + row * 18;
                    cursorActors[0].setAction(29 + row % 3);
                    cursorActors[1].sprite.draw(screenGraphics, 41, 0, 120, yOffset + 18 * item, 0, 0, 0);
                    cursorActors[1].sprite.draw(screenGraphics, 41, 0, 120, yOffset + 18 * item, 1, 0, 0);
                    screenGraphics.setColor(9766421);
                    screenGraphics.fillRect(40, yOffset + 18 * item - 9, 160, 18);
                    cursorActors[0].draw(0, 0);
                }
                String label = menuText(menu, item);
                int entry = menuTable[menu][item];
                if (menu != 0 && menu != 3 && menu != 1 || entry != 49) {
                    if (menu != 0 && menu != 3) {
                        font.setFrame(0);
                    } else if (entry != 3 && entry != 26 && entry != 5 && entry != 52 && entry != 53) {
                        font.setFrame(selectedIndex == item ? 2 : 0);
                    } else {
                        font.setFrame(selectedIndex == item ? 2 : 6);
                    }
                } else {
                    font.setFrame(selectedIndex == item ? 2 : 1);
                }
                if (entry == 26) {
                    font.drawText(screenGraphics, label + ": " + (soundOn ? texts[0][24] : texts[0][25]), 120,
                            row * 18 + yOffset, Graphics.HCENTER | Graphics.VCENTER);
                } else {
                    font.drawText(screenGraphics, label, 120, row * 18 + yOffset, Graphics.HCENTER | Graphics.VCENTER);
                }
                if ((menu == 0 || menu == 3 || menu == 4)
                        && (entry == 3 || entry == 26 || entry == 5 || entry == 52 || entry == 53)) {
                    if (entry == 26) {
                        String soundLabel = label + ": " + (soundOn ? texts[0][24] : texts[0][25]);
                    }
                    selectorSprite.draw(screenGraphics, 0, 120 - Sprite.iconWidth / 2 - 12, row * 18 + yOffset - 6, 0);
                }
                row++;
            }
        }

        if (screenState != 81) {
            drawBottomBar(menu != 1 && menu != 2 && menu != 4 ? "" : texts[0][20], texts[0][19]);
        }
    }

    private static void moveSelection(int maxIndex) {
        if (maxIndex <= 0) {
            return;
        }
        if (isKeyHeld(16388)) {
            selectedIndex = (selectedIndex += maxIndex - 1) % maxIndex;
            return;
        }
        if (isKeyHeld(33024)) {
            selectedIndex = ++selectedIndex % maxIndex;
        }
    }

    private static void resetScripts() {
        scriptStopped = false;
        for (int i = 0; i < scriptTime.length; i++) {
            scriptTime[i] = -1;
        }
        for (int i = 0; i < scriptIds.length; i++) {
            byte[][] tracks = scriptBlocks[i];
            for (int t = 0; t < tracks.length; t++) {
                byte[] track = tracks[t];
                scriptPos[i][t] = (track[track.length - 2] & 0xFF) + (track[track.length - 1] << 8 & 0xFF);
            }
        }
    }

    public static void startScript(int scriptId) {
        cameraFrozen = true;
        scriptTime[scriptId] = 0;
        fadeTarget = 35;
        clearInput();
    }

    public static int findScriptIndex(int actorId) {
        for (int i = 0; i < scriptIds.length; i++) {
            if (scriptIds[i] == actorId) {
                return i;
            }
        }
        return -1;
    }

    private static boolean isScriptRunning() {
        if (scriptTime != null) {
            for (int i = 0; i < scriptTime.length; i++) {
                if (scriptTime[i] >= 0) {
                    return true;
                }
            }
        }
        return false;
    }

    // Advances every running cutscene script by one tick
    private static void updateEvents() {
        Actor skipTarget = null;
        if (isKeyHeld(131072)) {
            skipPending = true;
        }
        for (int script = 0; script < scriptIds.length; script++) {
            if (scriptTime[script] >= 0) {
                boolean done = true;
                byte[][] block = scriptBlocks[script];
                short tick = scriptTime[script]++;
                for (int row = 0; row < block.length; row++) {
                    Actor target = null;
                    byte[] cmd = block[row];
                    if (scriptPos[script][row] < cmd.length - 2) {
                        byte opcode;
                        switch (opcode = cmd[0]) {
                            case 2:
                                target = findActorById((cmd[2] & 0xFF) + ((cmd[3] & 0xFF) << 8));
                                break;
                            case 3: {
                                short kind = (short) ((cmd[2] & 0xFF) + ((cmd[3] & 0xFF) << 8));
                                int spawnId = (kind << 16) + (script << 8) + row;
                                Actor candidate = null;
                                for (int pooledIdx = 0; pooledIdx < pooledCount; pooledIdx++) {
                                    if (pooledActors[pooledIdx] != null && pooledActors[pooledIdx].id == spawnId) {
                                        candidate = pooledActors[pooledIdx];
                                        break;
                                    }
                                }
                                target = candidate;
                                if (candidate == null) {
                                    player.createChild(0, kind, 0, 200);
                                    target = Actor.projectile;
                                    Actor.projectile = null;
                                    target.id = spawnId;
                                    target.facingLeft = false;
                                    if (pooledCount < maxPooled) {
                                        pooledActors[pooledCount++] = target;
                                    }
                                }
                                break;
                            }
                            default:
                                break;
                        }

                        int offset = scriptPos[script][row];
                        int targetX = 0;
                        int targetY = 0;
                        short moveEnd = -1;
                        short endTick = (short) ((cmd[offset] & 0xFF) + ((cmd[offset + 1] & 0xFF) << 8));
                        offset += 2;
                        byte cmdCount = cmd[offset++];
                        for (int c = 0; c < cmdCount; c++) {
                            byte op;
                            if ((op = cmd[offset++]) >= 100) {
                                int argsStart = offset;
                                int cost = lookupCost(op);
                                if (tick == endTick) {
                                    switch (op) {
                                        case 100: {
                                            int p = offset;
                                            short actorId = (short) ((cmd[p] & 0xFF) + ((cmd[p + 1] & 0xFF) << 8));
                                            p += 2;
                                            short effect = (short) ((cmd[p] & 0xFF) + ((cmd[p + 1] & 0xFF) << 8));
                                            p += 2;
                                            short value = (short) ((cmd[p] & 0xFF) + ((cmd[p + 1] & 0xFF) << 8));
                                            findActorById(actorId).applyEffect(effect, value);
                                            break;
                                        }
                                        case 104:
                                            setCameraShake((short) ((cmd[offset] & 0xFF) + ((cmd[offset + 1] & 0xFF) << 8)));
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                offset = argsStart + cost;
                            } else {
                                switch (op) {
                                    case 11:
                                    case 12:
                                    case 21:
                                    case 31:
                                    case 41: {
                                        short toX = (short) ((cmd[offset] & 0xFF) + ((cmd[offset + 1] & 0xFF) << 8));
                                        offset += 2;
                                        short toY = (short) ((cmd[offset] & 0xFF) + ((cmd[offset + 1] & 0xFF) << 8));
                                        offset += 2;
                                        if (tick <= endTick) {
                                            targetX = toX;
                                            targetY = toY;
                                            if (op == 12) {
                                                targetX -= 120;
                                                targetY -= 160;
                                            }
                                            if (op == 11 || op == 12) {
                                                if (targetX < 0) {
                                                    targetX = 0;
                                                } else if (targetX > levelWidthPx - 240) {
                                                    targetX = levelWidthPx - 240;
                                                }
                                                if (targetY < 0) {
                                                    targetY = 0;
                                                } else if (targetY > levelHeightPx - 320) {
                                                    targetY = levelHeightPx - 320;
                                                }
                                            }
                                            moveEnd = endTick;
                                        }
                                        if (opcode == 3 && tick == 0 && endTick == 0) {
                                            target.posX = toX;
                                            target.posY = toY;
                                        }
                                        continue;
                                    }
                                    case 22:
                                    case 32:
                                    case 42:
                                        if (endTick <= tick) {
                                            int action;
                                            if ((action = cmd[offset]) < 0) {
                                                action += 256;
                                            }
                                            target.setAction(action);
                                        }
                                        offset++;
                                        continue;
                                    case 23:
                                    case 43:
                                        if (endTick <= tick) {
                                            int bits = (cmd[offset] & 0xFF) + ((cmd[offset + 1] & 0xFF) << 8)
                                                    + (cmd[offset + 2] & 0xFF) << 16 + ((cmd[offset + 3] & 0xFF) << 24);
                                            target.flags |= bits >> 16;
                                            target.facingLeft = (target.flags & 1) != 0;
                                        }
                                        offset += 4;
                                        continue;
                                    case 24:
                                    case 44:
                                        if (endTick <= tick) {
                                            int bits = (cmd[offset] & 0xFF) + ((cmd[offset + 1] & 0xFF) << 8)
                                                    + (cmd[offset + 2] & 0xFF) << 16 + ((cmd[offset + 3] & 0xFF) << 24);
                                            target.flags &= ~(bits >> 16);
                                        }
                                        offset += 4;
                                        continue;
                                    case 34:
                                    case 35:
                                    case 36: {
                                        int actorId = (cmd[offset] & 0xFF) + ((cmd[offset + 1] & 0xFF) << 8);
                                        offset += 2;
                                        skipTarget = findActorById(actorId);
                                        break;
                                    }
                                    case 37:
                                    case 38:
                                    case 39:
                                        break;
                                    default:
                                        continue;
                                }

                                int argCount = (op - 34) % 3 + 1;
                                int arg = -1;
                                if (argCount >= 1) {
                                    arg = (cmd[offset] & 0xFF) + ((cmd[offset + 1] & 0xFF) << 8);
                                    offset += 2;
                                }
                                if (argCount >= 2) {
                                    offset += 2;
                                }
                                if (argCount >= 3) {
                                    offset += 2;
                                }
                                if (skipTarget != null) {
                                    skipTarget = null;
                                } else if (endTick == tick) {
                                    if (argCount != 1 && argCount == 2) {
                                        switch (arg) {
                                            case 0:
                                                fadeTarget = 160;
                                                break;
                                            case 1:
                                                fadeTarget = 35;
                                                break;
                                            case 2:
                                                fadeTarget = 0;
                                                break;
                                            case 3:
                                                if (loadChoices(3, 1, levelTextRanges[(levelIndex << 2) + 2],
                                                        levelTextRanges[(levelIndex << 2) + 3])) {
                                                    setScreen(21);
                                                    break;
                                                }
                                                setScreen(15);
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                }
                            }
                        }

                        if (endTick == tick) {
                            scriptPos[script][row] = offset;
                        } else if (endTick < tick) {
                            scriptPos[script][row] = offset;
                        }

                        if (scriptPos[script][row] < cmd.length - 2) {
                            done = false;
                        } else if (opcode == 3) {
                            removeActor(target);
                        }

                        if (moveEnd >= 0) {
                            if (opcode == 1) {
                                cameraX += (targetX - cameraX) / (moveEnd - tick + 1);
                                cameraY += (targetY - cameraY) / (moveEnd - tick + 1);
                            } else {
                                target.posX += (targetX - target.posX) / (moveEnd - tick + 1);
                                target.posY += (targetY - target.posY) / (moveEnd - tick + 1);
                                target.isInRange();
                            }
                        }
                    }
                }

                if (done) {
                    cameraFrozen = false;
                    scriptTime[script] = -2;
                    fadeTarget = 0;
                    for (int i = 0; i < pooledCount; i++) {
                        pooledActors[i] = null;
                    }
                    pooledCount = 0;
                    if (player.action == 15) {
                        player.velX = player.facingLeft ? -2560 : 2560;
                    }
                }
            }
        }
    }

    private static int lookupCost(int idx) {
        return skipLengths[idx - 100];
    }

    public static boolean menuAvailable(int mask) {
        if ((stateFlags & mask) == 0) {
            return true;
        }
        return false;
    }

    public static void setStateFlag(int mask) {
        stateFlags |= mask & 0xFF;
    }

    public static boolean hasFlag(int mask) {
        if ((stateFlags2 & mask) == 0) {
            return true;
        }
        return false;
    }

    public static void setStateFlags(int mask) {
        stateFlags2 |= mask & 0xFF;
    }

    private static int keyCodeToMask(int keyCode) {
        switch (keyCode) {
            case -7:
                return 131072;
            case -6:
                return 262144;
            case -5:
                return 65536;
            case -4:
                return 8192;
            case -3:
                return 4096;
            case -2:
                return 32768;
            case -1:
                return 16384;
            case 35:
                return 1024;
            case 42:
                return 2048;
            case 48:
                return 1;
            case 49:
                return 2;
            case 50:
                return 4;
            case 51:
                return 8;
            case 52:
                return 16;
            case 53:
                return 32;
            case 54:
                return 64;
            case 55:
                return 128;
            case 56:
                return 256;
            case 57:
                return 512;
            default:
                return 0;
        }
    }

    private static boolean checkSecretCombo() {
        if (isKeyHeld(comboCodes[comboIndex])) {
            if (++comboIndex == comboCodes.length) {
                comboIndex = 0;
                playMusic(8, 1);
                clearInput();
                return true;
            }
        } else if (keysHeld != 0) {
            comboIndex = 0;
        }
        return false;
    }

    protected final void keyPressed(int keyCode) {
        keysPressedBuf |= keyCodeToMask(keyCode);
        if (isScriptRunning() && keysPressedBuf != 131072 && screenState == 8) {
            clearInput();
            return;
        }
        keysPressedFrame |= keysPressedBuf;
        keysPressed |= keysPressedBuf;
    }

    protected final void keyReleased(int keyCode) {
        keysReleasedBuf |= keyCodeToMask(keyCode);
        keysPressed &= ~keysReleasedBuf;
    }

    public static boolean wasKeyPressed(int mask) {
        if ((keysPressedFrame & mask) != 0) {
            return true;
        }
        return false;
    }

    public static boolean isKeyHeld(int mask) {
        if ((keysHeld & mask) != 0) {
            return true;
        }
        return false;
    }

    public static boolean wasKeyReleasedFrame(int mask) {
        if ((keysReleasedFrame & mask) != 0) {
            return true;
        }
        return false;
    }

    public static boolean isKeyRepeat(int mask) {
        if ((keysHeld & mask) != 0 && keysHeld == repeatKeys && repeatCount < 5) {
            return true;
        }
        return false;
    }

    public static void clearInput() {
        keysPressed = 0;
        keysPressedFrame = 0;
        keysHeld = 0;
        keysReleasedFrame = 0;
        keysPressedBuf = 0;
        keysReleasedBuf = 0;
    }

    public static boolean isShakeScene() {
        if (levelIndex != 4 && levelIndex != 5 && levelIndex != 6) {
            return false;
        }
        return true;
    }

    private static void loadSoundData() {
        try {
            openResource("/18");
            for (int i = 0; i < 16; i++) {
                musicStreams[i] = new ByteArrayInputStream(readBytes(i));
            }
            closeStream();
        } catch (Exception ignored) {
        }
    }

    public static void playMusic(int track, int loops) {
        if (track != -1 && soundOn) {
            if (musicPlayer != null && musicPlayer.getState() == Player.STARTED) {
                return;
            }
            if (musicPlayer != null) {
                stopMusic();
                musicPlayer.close();
                musicPlayer = null;
                currentTrack = -1;
                System.gc();
            }
            currentTrack = track;
            try {
                InputStream input;
                (input = musicStreams[track]).reset();
                if (track < 11) {
                    musicPlayer = Manager.createPlayer(input, "audio/midi");
                } else {
                    musicPlayer = Manager.createPlayer(input, "audio/x-wav");
                }
                musicPlayer.realize();
                input.close();
            } catch (Exception ignored) {
            }
            try {
                musicPlayer.setLoopCount(loops);
                musicPlayer.start();
                queuedTrack = -1;
            } catch (Exception ignored) {
            }
        }
    }

    public static void playMusicTrack(int track) {
        playMusic(track, 1);
    }

    public static void stopMusic() {
        try {
            if (musicPlayer == null) {
                return;
            }
            if (musicPlayer.getState() == Player.STARTED) {
                musicPlayer.stop();
            }
            if (musicPlayer.getState() == Player.REALIZED) {
                musicPlayer.deallocate();
            }
        } catch (Exception ignored) {
        }
    }

    public static boolean loadChoices(int kind, int set, int first, int last) {
        if (first == -1) {
            return false;
        }
        menuKind = kind;
        if (kind != 0 && kind != 4 && kind != 5 && kind != 7) {
            if (last < first) {
                last = first;
            }
            choiceCount = last - first + 1;
            for (int i = 0; i < choiceCount; i++) {
                String text = texts[set][first + i];
                if (kind == 6) {
                    menuLabels[i] = text.substring(0, text.length());
                } else {
                    // First character selects the speaker portrait
                    choiceValues[i] = text.charAt(0) - 48;
                    menuLabels[i] = text.substring(1, text.length());
                }
            }
            choiceIndex = 0;
        } else {
            menuLabels[0] = texts[set][first];
        }
        return true;
    }

    public static void drawBand(int x, int y, int width, int height) {
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, y, 240, height);
        screenGraphics.setColor(5100522);
        screenGraphics.drawLine(0, y - 2, 240, y - 2);
        screenGraphics.drawLine(0, y + height + 1, 240, y + height + 1);
        screenGraphics.setColor(3306690);
        screenGraphics.drawLine(0, y - 1, 240, y - 1);
        screenGraphics.drawLine(0, y + height, 240, y + height);
    }

    // Builds translucent light shafts for the sky overlay
    private static void fillGradient(int dstX, int dstY, int width, int height, int startAlpha, int endAlpha, int cx,
                                     int[] dst, int stride) {
        if (width == 0) {
            int rowOffset = 0;
            int alpha = startAlpha << 8;
            int step = ((endAlpha << 8) - alpha) / height;
            for (int y = 0; y < height; y++) {
                int idx = rowOffset;
                int x;
                for (x = 0; x < 4; x++) {
                    dst[idx] = (alpha / 5 * (x + 1) & 0xFF00) << 16 | 0xFFFC4C;
                    idx++;
                }
                int solid = (alpha & 0xFF00) << 16 | 0xFFFC4C;
                for (; x < cx - 4; x++) {
                    dst[idx] = solid;
                    idx++;
                }
                for (; x < cx; x++) {
                    dst[idx] = (alpha / 5 * (cx - x) & 0xFF00) << 16 | 0xFFFC4C;
                    idx++;
                }
                alpha += step;
                rowOffset += stride;
            }
        } else {
            int error = width > 0 ? -width : width;
            int direction = width > 0 ? 1 : -1;
            int offset = 0;
            int alpha = startAlpha << 8;
            int step = ((endAlpha << 8) - alpha) / width;
            for (int i = 0; i < width; i++) {
                int idx = offset;
                int color = alpha << 16 | 0xDBDAB2;
                for (int j = 0; j < cx; j++) {
                    dst[idx] = color;
                    idx += stride;
                }
                alpha += step;
                offset += direction;
                if ((error += height << 1) >= 0) {
                    offset += stride;
                    error -= width << 1;
                }
            }
        }
    }

    private boolean hasSession() {
        if (sessionStart != -1L) {
            return true;
        }
        return false;
    }

    private void markPaused() {
        if (sessionStart == -1L) {
            return;
        }
        if (pauseStart == -1L) {
            pauseStart = System.currentTimeMillis();
        }
    }

    private long sessionElapsed() {
        if (sessionStart == -1L) {
            return 0L;
        }
        if (pauseStart == -1L) {
            return System.currentTimeMillis() - sessionStart - pausedTotal;
        }
        return pauseStart - sessionStart - pausedTotal;
    }

    private static void drawText(Graphics graphics, String text, int x, int y, int anchor) {
        font.setFrame(0);
        font.drawTextFit(graphics, text, x, y, anchor);
    }
}
