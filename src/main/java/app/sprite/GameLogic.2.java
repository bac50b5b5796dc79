package app.sprite;

import SellaNia.GloftGLMH;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Game screen and update loop. Every field is static, so all of this state is shared by the whole
 * class.
 */
public final class GameLogic extends Canvas implements SellaNia.TextPainter, Runnable {
    private static int[] stepValues = {15, 31, 48, 64, 80};
    private static int[] codeValues = {236, 114, 71, 246, 105, 85, 143, 66};
    private static int[] intBuffer;
    private static byte[] byteBuffer;
    private static boolean[] flagArray;
    private static int[] auxValues;
    private static GameLogic instance;
    private static int currentValue;
    private static int inputDelay;
    private static boolean quitFlag;
    private static Image offscreenImage;
    private static Graphics offscreenGraphics;
    private static int frameCounter;
    private static int stateTicks;
    private static int gameState;
    private static int[] mainTable;
    private static int[] indexTable;
    private static int[] offsets;
    private static int[] positions;
    private static int[] counts;
    private static int[] limits;
    private static int[] scores;
    private static int[] timers;
    private static int[] widths;
    private static int[] heights;
    private static int[] colors;
    private static int[] indices;
    private static int[] activeTable;
    private static byte[] byteData;
    private static byte byteValue;
    private static int[] xValues;
    private static int[] yValues;
    private static int selection;
    private static boolean active;
    private static boolean resultPending;
    private static int minValue;
    private static int maxValue;
    private static int baseValue;
    private static int stepValue;
    private static int heightValue;
    private static String[] strings;
    private static short lastLength;
    private static short lastKey;
    private static Sprite mainAnimation;
    private static Sprite resultAnimation;
    private static int configValue;
    private static int loadProgress;
    private static SpriteSheet mapSheet;
    private static SpriteSheet layerSheet;
    private static SpriteSheet tileSheet;
    private static SpriteSheet overlaySheet;
    private static SpriteSheet iconSheet;
    private static SpriteSheet backgroundSheet;
    private static Sprite popupAnimation;
    private static int retryCount;
    private static int originX;
    private static int originY;
    private static int radius;
    private static boolean pendingSound;
    private static int stage;
    private static int totalValue;
    private static int usedValue;
    private static int lastScore;
    private static int bestScore;
    private static int bonusScore;
    private static int totalScore;
    private static int extraScore;
    private static boolean challengeMode;
    private static int currentMenu;
    private static int selectedMenu;
    private static int holdValue;
    private static int idleValue;
    private static boolean overlayActive;
    private static byte rating;
    private static int ratingTimer;
    private static int returnTarget;
    private static boolean newRecord;
    private static int scrollX;
    private static int scrollY;
    private static int[] columnX;
    private static int[] rowY;
    private static int boardColumns;
    private static int boardRows;
    private static int[] cellFaces;
    private static int[] cellCards;
    private static byte[] cellVisible;
    private static int[] cellTimers;
    private static int[] cellOffsetX;
    private static int[] cellOffsetY;
    private static int[] cellDrawX;
    private static int[] cellDrawY;
    private static int cursorColumn;
    private static int cursorRow;
    private static int pathLength;
    private static byte[] pathData;
    private static int[] pathX;
    private static int[] pathY;
    private static int[] anchorPoints;
    private static int boardX;
    private static int boardY;
    private static int phase;
    private static int returnPhase;
    private static int phaseTicks;
    private static int gameType;
    private static int firstPick;
    private static int secondPick;
    private static int[] levelData;
    private static int level;
    private static int moveCount;
    static int roundScore;
    private static int difficulty;
    private static boolean roundOver;
    private static int cooldown;
    private static int bonusValue;
    private static int secondTicks;
    private static int drainTicks;
    private static int drainInterval;
    private static int timeLeft;
    private static boolean timeDrain;
    private static int playTicks;
    private static int shuffleIndex;
    private static byte[] routeData;
    private static int drainStart;
    private static int elapsedSeconds;
    private static int[] parMoves;
    private static int bestAccuracy;
    private static int cellsLeft;
    private static int cellsCleared;
    private static int attempts;
    private static byte[] levelDone;
    private static int currentLevelSlot;
    private static int dialogMode;
    private static int dialogStage;
    private static int dialogInEffect;
    private static int dialogOutEffect;
    private static boolean dialogBlocking;
    private static int dialogIcon;
    private static int dialogTicks;
    private static String dialogTitle;
    private static String[] dialogPages;
    private static int dialogPage;
    private static int dialogTimer;
    private static int dialogDelay;
    private static int dialogMaxHeight;
    private static int dialogHeight;
    private static int dialogOffsetX;
    private static int dialogTargetY;
    private static int dialogOffsetY;
    private static int dialogStyle;
    private static short[] dialogLayout;
    private static int unlockedMask;
    private static int seenMask;
    private static int[] tipTypes;
    private static int[] tipIcons;
    private static int tipCount;
    private static int menuCursor;
    private static boolean s_soundFlag;
    private static int heldKeys;
    private static int pressedKeys;
    private static int dragX;
    private static int dragY;
    private static int[] startParams;
    private static int[] pixelBuffer;
    private static short[] angleTable;
    private static int pointerX;
    private static int pointerY;
    private static SpriteSheet menuSheet;
    private static SpriteSheet titleSheet;
    private static SpriteSheet buttonSheet;
    private static SpriteSheet panelSheet;
    private static SpriteSheet cursorSheet;
    private static SpriteSheet[] gameSheets;
    private static SpriteSheet scoreSheet;
    private static boolean autoComplete;
    private static int streak;

    /**
     * Runs one frame of logic. It is synchronized on the class, so two callers never run a frame
     * at the same time. An active dialog is stepped first, and a blocking dialog ends the frame.
     * Otherwise stateTicks is advanced and the current gameState is dispatched.
     */
    private static synchronized void tick() {
        frameCounter++;
        // Dialog box: opening effect, waiting for input or timeout, closing effect
        if (isDialogActive() && gameState != 2 && gameState != 5) {
            dialogTicks++;
            // Inside this switch, "break dialog" leaves the stage unchanged, so the effect goes on
            // next tick. A plain break out of an inner switch falls to the code that finishes the
            // stage.
            dialog: switch (dialogStage) {
                case 1:
                    // Text preparation and layout run only on the first tick of the opening stage.
                    if (dialogTicks == 1) {
                        prepareDialogText();
                        layoutDialog();
                    }
                    switch (dialogInEffect) {
                        case 0:
                            // The height doubles each tick, so it must start above zero or it
                            // never reaches the maximum. For example, from 4 towards a maximum of
                            // 160 it goes 8, 16, 32, 64, 128, then 256 is clamped to 160 on the
                            // sixth tick.
                            if ((dialogHeight <<= 1) >= dialogMaxHeight) {
                                dialogHeight = dialogMaxHeight;
                                break;
                            }
                            break dialog;
                        case 1:
                            // Slides 32 pixels per tick towards 0 and clamps there. From -240 it
                            // takes 8 ticks, and the last step overshoots to 16 before the clamp.
                            if ((dialogOffsetX += 32) >= 0) {
                                dialogOffsetX = 0;
                                break;
                            }
                            break dialog;
                        case 2:
                            if ((dialogOffsetX -= 32) <= 0) {
                                dialogOffsetX = 0;
                                break;
                            }
                            break dialog;
                        case 3:
                            // The vertical slides stop at dialogTargetY instead of 0.
                            if ((dialogOffsetY += 32) >= dialogTargetY) {
                                dialogOffsetY = dialogTargetY;
                                break;
                            }
                            break dialog;
                        case 4:
                            if ((dialogOffsetY -= 32) <= dialogTargetY) {
                                dialogOffsetY = dialogTargetY;
                                break;
                            }
                            break dialog;
                        // Effect 5 has no animation and completes on the first tick.
                        case 5:
                            break;
                        default:
                            break dialog;
                    }
                    // The tick count restarts so the waiting stage measures its own time.
                    dialogTicks = 0;
                    dialogStage = 2;
                    break;
                case 2:
                    // Mode 1 closes on any key. Mode 2 turns a page per key. Mode 3 closes on
                    // timeout or key. Mode 4 turns pages on a timer or key.
                    switch (dialogMode) {
                        case 1:
                            if (pressedKeys != 0) {
                                dialogTicks = 0;
                                dialogStage = 3;
                            }
                            break;
                        case 2:
                            if (pressedKeys != 0) {
                                dialogPage++;
                                dialogLayout = null;
                                // After the last page the index is stepped back, so it stays a
                                // valid index into dialogPages while the dialog closes.
                                if (dialogPage == dialogPages.length) {
                                    dialogPage--;
                                    dialogTicks = 0;
                                    dialogStage = 3;
                                }
                            }
                            break;
                        case 3:
                            // Pre-decrement: with dialogTimer at 1, the dialog closes on the first
                            // tick. A key press ends the wait early.
                            if (--dialogTimer > 0 && pressedKeys == 0) {
                                break;
                            }
                            dialogTicks = 0;
                            dialogStage = 3;
                            break;
                        case 4:
                            if (--dialogTimer > 0 && pressedKeys == 0) {
                                break;
                            }
                            // The timer is reloaded for every page, so each page stays up for
                            // dialogDelay ticks.
                            dialogTimer = dialogDelay;
                            dialogPage++;
                            dialogLayout = null;
                            if (dialogPage == dialogPages.length) {
                                dialogPage--;
                                dialogTicks = 0;
                                dialogStage = 3;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 3:
                    switch (dialogOutEffect) {
                        case 0:
                            // Halves each tick until below 4. From 160 it goes 80, 40, 20, 10, 5,
                            // 2, so it closes on the sixth tick.
                            if ((dialogHeight /= 2) < 4) {
                                break;
                            }
                            break dialog;
                        case 1:
                            // Slides out by 32 pixels per tick until fully off the 240-pixel-wide
                            // screen.
                            if ((dialogOffsetX += 32) >= 240) {
                                break;
                            }
                            break dialog;
                        case 2:
                            if ((dialogOffsetX -= 32) <= -240) {
                                break;
                            }
                            break dialog;
                        case 3:
                            // Down to 480 or up to -160, past the 320-pixel screen height.
                            if ((dialogOffsetY += 32) >= 480) {
                                break;
                            }
                            break dialog;
                        case 4:
                            if ((dialogOffsetY -= 32) <= -160) {
                                break;
                            }
                            break dialog;
                        case 5:
                            break;
                        default:
                            break dialog;
                    }
                    // Reached only once the closing effect has finished.
                    closeDialog();
                    break;
                default:
                    break;
            }
            // A blocking dialog freezes the game. Only animations run, plus the board in state 4.
            // stateTicks is not advanced. States 2 and 5 never enter the dialog code at all.
            if (dialogBlocking) {
                updateAnimations();
                if (gameState == 4) {
                    updateBoard();
                }
                return;
            }
        }
        // The counter is incremented before dispatch, so a state sees 0 only if it was entered
        // with the counter at -1.
        stateTicks++;
        states: switch (gameState) {
            case 0:
                // Resources are loaded one step per frame
                if (stateTicks > 5) {
                    // loadProgress counts only after step 5, which resets it to 0.
                    loadProgress++;
                }
                // Each stateTicks value is one loading step, run once. Unlisted and idle values
                // let a frame pass between steps.
                switch (stateTicks) {
                    case 0:
                        // The world sheets are loaded once and kept if this state is entered
                        // again.
                        if (mapSheet == null) {
                            openLib("/world", false);
                            (mapSheet = new SpriteSheet()).load(getLibData(0, false), 0);
                            (layerSheet = new SpriteSheet()).load(getLibData(1, false), 0);
                            layerSheet.setRegion(0, 0, -1, -1);
                            layerSheet.build();
                            (tileSheet = new SpriteSheet()).loadPair(getLibData(2, false), 0, getLibData(3, false), 0);
                            layerSheet.setRegion(0, 0, -1, -1);
                            tileSheet.build();
                            (overlaySheet = new SpriteSheet()).load(getLibData(4, false), 0);
                            overlaySheet.setRegion(0, 0, -1, -1);
                            overlaySheet.build();
                            (iconSheet = new SpriteSheet()).load(getLibData(5, false), 0);
                            for (int i = 0; i < iconSheet.moduleCount; i++) {
                                iconSheet.setRegion(i, 0, -1, -1);
                            }
                            iconSheet.build();
                            (backgroundSheet = new SpriteSheet()).loadPair(getLibData(6, false), 0, getLibData(7, false), 0);
                            // The library can be closed here because all eight entries were read
                            // above. The map frames are cached after the close, from the sheet
                            // already loaded.
                            closeLib();
                            for (int i = 0; i < 2; i++) {
                                mapSheet.cacheFrame(0, i);
                            }
                            mapSheet.build();
                            // Released only after both frames are cached and the sheet is built.
                            mapSheet.releaseData();
                        }
                        pixelBuffer = new int[2400];
                        applyOption(startParams[5]);
                        break states;
                    case 3:
                        {
                            int height = 320;
                            int width = 240;
                            (GameLogic.offscreenGraphics = (GameLogic.offscreenImage = Image.createImage(240, 320)).getGraphics()).setClip(0, 0, 240, 320);
                            // Colour 0 clears the whole 240x320 offscreen image to black.
                            GameLogic.offscreenGraphics.setColor(0);
                            GameLogic.offscreenGraphics.fillRect(0, 0, 240, 320);
                            break states;
                        }
                    case 5:
                        {
                            loadProgress = 0;
                            int index = 0;
                            // "/d1" stays open through steps 7 to 15. The getLibData indices in
                            // those steps refer to it until closeLib in step 15.
                            openLib("/d1", true);
                            break states;
                        }
                    // Idle steps.
                    case 6:
                    case 11:
                    case 12:
                    case 13:
                    case 16:
                    case 19:
                        break states;
                    case 7:
                        (menuSheet = new SpriteSheet()).load(getLibData(0, false), 0);
                        menuSheet.prepare(0);
                        break states;
                    case 8:
                        (titleSheet = new SpriteSheet()).load(getLibData(1, false), 0);
                        titleSheet.prepare(0);
                        break states;
                    case 9:
                        (buttonSheet = new SpriteSheet()).load(getLibData(2, false), 0);
                        buttonSheet.prepare(0);
                        break states;
                    case 10:
                        (panelSheet = new SpriteSheet()).load(getLibData(3, false), 0);
                        panelSheet.prepare(0);
                        (cursorSheet = new SpriteSheet()).load(getLibData(4, false), 0);
                        cursorSheet.prepare(0);
                        break states;
                    case 14:
                        // All five menu sheets share entry 5 as their image data. It is assigned
                        // only after each sheet has loaded its own entry.
                        menuSheet.imageData = getLibData(5, false);
                        titleSheet.imageData = menuSheet.imageData;
                        buttonSheet.imageData = menuSheet.imageData;
                        panelSheet.imageData = menuSheet.imageData;
                        cursorSheet.imageData = menuSheet.imageData;
                        break states;
                    case 15:
                        {
                            routeData = getLibData(6, false);
                            // Entry 7 holds 4-byte values, so a 40-byte entry gives pathLength 10.
                            // Entry 8 must hold no more values than that, or pathY overflows.
                            pathX = new int[pathLength = (pathData = getLibData(7, false)).length / 4];
                            int count = 0;
                            for (int offset = 0; offset < pathData.length; offset += 4) {
                                pathX[count++] = readInt(pathData, offset);
                            }
                            pathData = getLibData(8, false);
                            pathY = new int[pathLength];
                            int index = 0;
                            for (int offset = 0; offset < pathData.length; offset += 4) {
                                pathY[index++] = readInt(pathData, offset);
                            }
                            pathData = null;
                            byte[] bytes = getLibData(9, false);
                            // pathData was only a scratch buffer for the two coordinate lists.
                            GameLogic.angleTable = new short[181];
                            // 181 little-endian 16-bit entries
                            for (int entry = 0; entry < 181; entry++) {
                                short[] table = GameLogic.angleTable;
                                int pos = entry << 1;
                                // Masking with 0xff stops sign extension. Bytes 0x34, 0x12 give
                                // 0x1234, and bytes 0xFF, 0xFF give -1 after the short cast.
                                table[entry] = (short) (bytes[pos++] & 0xff | (bytes[pos] & 0xff) << 8);
                            }
                            closeLib();
                            break states;
                        }
                    case 17:
                        {
                            // 47 slots. Only some are filled during loading, and the rest stay
                            // null here.
                            gameSheets = new SpriteSheet[47];
                            // "/d2" stays open through steps 17 to 21 and is closed at the end of
                            // step 21.
                            openLib("/d2", true);
                            gameSheets[12] = new SpriteSheet();
                            gameSheets[12].load(getLibData(12, false), 0);
                            gameSheets[12].setRegion(0, 0, -1, -1);
                            gameSheets[12].build();
                            break states;
                        }
                    case 18:
                        gameSheets[13] = new SpriteSheet();
                        gameSheets[13].load(getLibData(13, false), 0);
                        gameSheets[13].setRegion(0, 0, -1, -1);
                        gameSheets[13].setRegion(1, 0, -1, -1);
                        gameSheets[13].build();
                        break states;
                    case 20:
                        gameSheets[0] = new SpriteSheet();
                        gameSheets[0].load(getLibData(0, false), 0);
                        gameSheets[1] = new SpriteSheet();
                        gameSheets[1].load(getLibData(1, false), 0);
                        break states;
                    case 21:
                        gameSheets[6] = new SpriteSheet();
                        gameSheets[6].load(getLibData(6, false), 0);
                        gameSheets[7] = new SpriteSheet();
                        gameSheets[7].load(getLibData(7, false), 0);
                        loadGameSheet(5);
                        gameSheets[8] = new SpriteSheet();
                        gameSheets[8].load(getLibData(8, false), 0);
                        gameSheets[8].setRegion(0, 0, -1, -1);
                        gameSheets[8].build();
                        gameSheets[9] = new SpriteSheet();
                        gameSheets[9].loadPair(getLibData(9, false), 0, getLibData(10, false), 0);
                        gameSheets[9].loadPairAt(getLibData(9, false), 0, getLibData(10, false), 0, 0, 0, 0);
                        gameSheets[9].loadPairAt(getLibData(9, false), 0, getLibData(10, false), 0, 1, 0, 1);
                        gameSheets[9].loadPairAt(getLibData(9, false), 0, getLibData(10, false), 0, 2, 0, 2);
                        gameSheets[9].prepare(0);
                        gameSheets[2] = new SpriteSheet();
                        gameSheets[2].load(getLibData(2, false), 0);
                        gameSheets[2].setAnchors(anchorPoints, 0, 0, 0, 0, 0, 0);
                        // Subtraction binds tighter than >>, so the difference is shifted. For
                        // example, (0x1A00 - 0x0200) >> 8 = 24. Both values are read before the
                        // next setAnchors call, which gets the same array.
                        lastLength = (short) (anchorPoints[2] - anchorPoints[0] >> 8);
                        lastKey = (short) (anchorPoints[3] - anchorPoints[1] >> 8);
                        gameSheets[2].setAnchors(anchorPoints, 1, 0, 0, 0, 0, 0);
                        closeLib();
                        break states;
                    case 22:
                        {
                            loadProgress = -1;
                            // The library name is "/s" plus EN, SP or BR, or else whatever
                            // getLanguage returns, giving for example "/sEN".
                            openLib(new StringBuffer().append("/s")
                                    .append(GloftGLMH.language.equals("EN") ? "EN"
                                    : GloftGLMH.language.equals("SP") ? "SP" : GloftGLMH.language.equals("BR") ? "BR" : getLanguage())
                                    .toString(), true);
                            loadLibrary(0, getLibData(0, false), getLibData(1, false));
                            closeLib();
                            s_soundFlag = GloftGLMH.running;
                            setMode(1);
                            String text;
                            // String 337 must be a decimal integer, or parseInt throws
                            // NumberFormatException. A configValue of 0 enables the sounds gated
                            // below.
                            configValue = Integer.parseInt(text = getString(0, 337));
                            break;
                        }
                    default:
                        break;
                }
                return;
            case 1:
                updateIntro();
                return;
            case 2:
                // While the main table is shown, sound 4 is restarted on every twentieth frame if
                // it is not already playing.
                if (activeTable == mainTable && stateTicks > 1 && (currentSound() != 4 || !isSoundPlaying()) && frameCounter % 20 == 0) {
                    int sound = 4;
                    playSound(4, 1);
                }
                // Leaving the main table stops sound 4.
                if (activeTable != mainTable && currentSound() == 4) {
                    stopSound();
                }
                // For the first 20 ticks, with the sound flag set, sound 4 is started with count
                // -1.
                if (s_soundFlag && stateTicks >= 1 && stateTicks <= 20 && activeTable == mainTable && !isSoundPlaying()) {
                    playSound(4, -1);
                }
                updateMenu();
                return;
            case 4:
                if (cooldown > 0) {
                    cooldown--;
                }
                if (!overlayActive) {
                    updateAnimations();
                }
                updateBoard();
                // Counts down to -1 and stays there.
                if (GameLogic.inputDelay >= 0) {
                    GameLogic.inputDelay--;
                }
                // handlePauseKey is called only when bit 0x10000 is held or inputDelay is exactly
                // 0. If it returns true, the rest of the tick is skipped.
                if ((heldKeys & 0x10000) == 0 && GameLogic.inputDelay != 0 || !handlePauseKey()) {
                    // Pending tips are shown before the game goes on
                    if ((phase == 2 || phase == 4) && tipCount > 0) {
                        int titleId = -1;
                        // One tip is shown per tick, taken from the end of the list. The break
                        // leaves the state switch, so the phase logic waits until the tips are
                        // used up.
                        tipCount--;
                        String[] pages = new String[2];
                        if (tipTypes[tipCount] == 4) {
                            pages[0] = getString(0, 196);
                            pages[1] = getString(0, 197);
                            titleId = 195;
                        } else if (tipTypes[tipCount] == 8) {
                            pages[0] = getString(0, 193);
                            pages[1] = getString(0, 194);
                            titleId = 192;
                        } else if (tipTypes[tipCount] == 32) {
                            pages[0] = getString(0, 190);
                            pages[1] = getString(0, 191);
                            titleId = 189;
                        } else if (tipTypes[tipCount] == 16) {
                            pages[0] = getString(0, 187);
                            pages[1] = getString(0, 188);
                            titleId = 186;
                        }
                        setDialogMode(2);
                        dialogStyle = 6;
                        dialogIcon = tipIcons[tipCount];
                        String[] shownPages = pages;
                        dialogPages = pages;
                        dialogPage = 0;
                        String title;
                        dialogTitle = title = getString(0, titleId);
                        openDialog();
                        // The tip's bit is recorded in both masks.
                        unlockedMask |= tipTypes[tipCount];
                        seenMask |= tipTypes[tipCount];
                        setDialogEffects(5, 5);
                        break;
                    }
                    switch (phase) {
                        case 0:
                            updatePlay();
                            break;
                        case 1:
                            updateSelect();
                            break;
                        case 2:
                            updateReveal();
                            break;
                        case 3:
                            updateCompare();
                            break;
                        case 4:
                            {
                                moveCursor();
                                // The deal and its sound happen on the first tick of phase 4 only.
                                // The argument grows with difficulty, for example 22 at difficulty
                                // 3.
                                if (++phaseTicks == 1) {
                                    beginDeal();
                                    int sound = 13;
                                    playSound(13, 1);
                                }
                                if (!runEffect(16 + 2 * difficulty)) {
                                    phase = 3;
                                }
                                break;
                            }
                        case 5:
                            // Any held key except bit 0x40000 cancels the highlight cycle and
                            // returns to play.
                            if ((heldKeys & ~0x40000) != 0) {
                                highlightCell(-1);
                                phaseTicks = 0;
                                phase = 0;
                                break;
                            }
                            if (!runTransition(2)) {
                                // The highlight cycles through indices 0 to 25, stepping each time
                                // the transition reports done.
                                if (++shuffleIndex >= 26) {
                                    shuffleIndex = 0;
                                }
                                highlightCell(shuffleIndex);
                            }
                            break;
                        case 6:
                            if (++phaseTicks == 1) {
                                firstPick = -1;
                            }
                            if (phaseTicks == 1) {
                                int sound = 14;
                                playSound(14, 1);
                            }
                            // Scoring runs once, on the first tick of the round end. Challenge
                            // rounds add to bonusScore, and other rounds add to totalScore.
                            if (phaseTicks == 1 && roundOver && challengeMode) {
                                bonusScore += roundScore;
                                int tier = level / 2 + 1;
                                int[] bonuses = {0, tier * 500, tier * 1500, tier * 2500};
                                rating = 0;
                                ratingTimer = 0;
                                // rating was reset to 0 above, so any unlisted game type keeps
                                // rating 0.
                                switch (gameType) {
                                    case 0:
                                    case 1:
                                    case 2:
                                    case 3:
                                    case 5:
                                    case 8:
                                        // Timed types are rated by time left. For example, 40
                                        // seconds left gives rating 2, and 50 or more gives 3.
                                        if (timeLeft < 15) {
                                            rating = 0;
                                            break;
                                        }
                                        if (timeLeft < 35) {
                                            rating = 1;
                                            break;
                                        }
                                        if (timeLeft < 50) {
                                            rating = 2;
                                            break;
                                        }
                                        rating = 3;
                                        break;
                                    case 4:
                                        // Type 4 is rated by moves over par: within 2 gives 3,
                                        // within 4 gives 2, within 6 gives 1, and more gives 0.
                                        // parMoves must have an entry for level.
                                        if (moveCount <= parMoves[level] + 2) {
                                            rating = 3;
                                            break;
                                        }
                                        if (moveCount <= parMoves[level] + 4) {
                                            rating = 2;
                                            break;
                                        }
                                        if (moveCount <= parMoves[level] + 6) {
                                            rating = 1;
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                newRecord = checkRecord();
                                int flag = 1;
                            } else if (phaseTicks == 1 && roundOver && !challengeMode) {
                                totalScore += roundScore;
                            }
                            // Cells are indexed col + row * 7, so boardColumns must not exceed 7.
                            if (phaseTicks >= 2) {
                                if (phaseTicks < 100) {
                                    // Cells are flipped from both ends of the board towards the middle
                                    int step;
                                    // step walks the board row by row from the top left. last is
                                    // its mirror from the bottom right. On a 7x4 board, step 0
                                    // flips cells 0 and 27. Flipping stops once the two cross.
                                    int col = (step = phaseTicks - 2) % boardColumns;
                                    int row = step / boardColumns;
                                    int first = col + row * 7;
                                    int last = boardColumns - col - 1 + (boardRows - row - 1) * 7;
                                    if (first <= last) {
                                        flipCell(first);
                                        flipCell(last);
                                        clearCell(first);
                                        clearCell(last);
                                    }
                                    int hideStep;
                                    // Hiding trails the flipping by 18 ticks over the same cell
                                    // pairs.
                                    if ((hideStep = phaseTicks - 2 - 18) >= 0) {
                                        int hideCol = hideStep % boardColumns;
                                        int hideRow = hideStep / boardColumns;
                                        int hideFirst = hideCol + hideRow * 7;
                                        int hideLast;
                                        if ((hideLast = boardColumns - hideCol - 1 + (boardRows - hideRow - 1) * 7) < hideFirst) {
                                            // When the hidden pairs cross, the counter jumps
                                            // ahead. Ticks 100 to 214 do nothing, so type 8
                                            // reaches 215 on the next tick and the others wait 12
                                            // ticks.
                                            if (gameType != 8) {
                                                phaseTicks = 203;
                                                break states;
                                            }
                                            phaseTicks = 214;
                                            return;
                                        }
                                        cellVisible[hideFirst] = 0;
                                        cellVisible[hideLast] = 0;
                                        cellTimers[hideFirst] = -1;
                                        cellTimers[hideLast] = -1;
                                        return;
                                    }
                                } else if (phaseTicks == 215) {
                                    // On tick 215 a finished round is saved and the result overlay
                                    // starts.
                                    if (roundOver) {
                                        saveGame();
                                        overlayActive = true;
                                        resultAnimation.setAnimation(1);
                                        return;
                                    }
                                } else if (phaseTicks == 216) {
                                    // Holds at tick 216 by undoing the increment until the overlay
                                    // is gone.
                                    if (overlayActive) {
                                        phaseTicks--;
                                        return;
                                    }
                                    int nextPhase = 46;
                                    phase = 46;
                                    phaseTicks = 0;
                                    // Sound 1 plays only when configValue is 0.
                                    if (configValue == 0) {
                                        if (isSoundPlaying()) {
                                            stopSound();
                                        }
                                        int sound = 1;
                                        playSound(1, 1);
                                    }
                                }
                            }
                            break states;
                        case 7:
                            updateTimeUp();
                            break states;
                        case 8:
                            updateResults();
                            break;
                        case 10:
                            {
                                // Swap animation of the two picked cells
                                if (phaseTicks == 0) {
                                    // Tick 0 draws each picked cell at the other's position. Tick
                                    // 5 puts both back, and after tick 10 play resumes.
                                    int secondCol = secondPick % 7;
                                    int secondRow = secondPick / 7;
                                    cellDrawX[firstPick] = columnX[secondCol];
                                    cellDrawY[firstPick] = rowY[secondRow];
                                    int firstCol = firstPick % 7;
                                    int firstRow = firstPick / 7;
                                    cellDrawX[secondPick] = columnX[firstCol];
                                    cellDrawY[secondPick] = rowY[firstRow];
                                    int sound = 10;
                                    playSound(10, 1);
                                }
                                if (phaseTicks == 5) {
                                    int secondCol = secondPick % 7;
                                    int secondRow = secondPick / 7;
                                    cellDrawX[secondPick] = columnX[secondCol];
                                    cellDrawY[secondPick] = rowY[secondRow];
                                    int firstCol = firstPick % 7;
                                    int firstRow = firstPick / 7;
                                    cellDrawX[firstPick] = columnX[firstCol];
                                    cellDrawY[firstPick] = rowY[firstRow];
                                }
                                if (phaseTicks > 10) {
                                    dragX = 0;
                                    dragY = 0;
                                    phase = 0;
                                    phaseTicks = 0;
                                }
                                runTransition(2);
                                phaseTicks++;
                                break;
                            }
                        case 12:
                            if (!runTransition(2)) {
                                highlightCell(-1);
                                phaseTicks = 0;
                                phase = returnPhase;
                            }
                            break;
                        case 13:
                            updateCascade();
                            break;
                        case 14:
                            updateBonus();
                            break;
                        case 15:
                            // After 10 ticks the game returns to the menu state with the main
                            // table and stateTicks reset.
                            if (++phaseTicks == 10) {
                                selection = -1;
                                stateTicks = 0;
                                setMode(2);
                                setTable(mainTable);
                            }
                            break states;
                        case 16:
                            if (++phaseTicks == 10) {
                                phase = returnPhase;
                                resumePhase();
                            }
                            break states;
                        case 17:
                            updateReward();
                            break;
                        case 19:
                            // On entry the counter jumps to 29. It then holds at 30, not
                            // advancing, while the effect or transition is still running.
                            if (phaseTicks == 0) {
                                phaseTicks = 29;
                                stopSound();
                                int sound = 33;
                                playSound(33, 1);
                            }
                            if (gameType == 8 && phaseTicks == 29) {
                                stopSound();
                                int sound = 33;
                                playSound(33, 1);
                            }
                            // Up to level 4 an effect is used, and above that a transition.
                            if (phaseTicks == 30) {
                                if (level <= 4) {
                                    if (!runEffect(32)) {
                                        phaseTicks++;
                                        return;
                                    }
                                    break states;
                                }
                                if (!runTransition(2)) {
                                    phaseTicks++;
                                    return;
                                }
                                break states;
                            }
                            // From 31 the counter climbs to 37, then waits for the overlay to end
                            // before phase 45.
                            if (++phaseTicks >= 37 && !overlayActive) {
                                int nextPhase = 45;
                                phase = 45;
                                phaseTicks = 0;
                                pointerX = -1;
                                pointerY = -1;
                            }
                            break states;
                        case 21:
                            phaseTicks++;
                            if (popupAnimation != null) {
                                popupAnimation.update();
                            }
                            if (phaseTicks == 1) {
                                int sound = 24;
                                playSound(24, 1);
                                int flag = 1;
                            }
                            // Keys are ignored for the first 10 ticks and while the overlay shows.
                            if (phaseTicks >= 10 && pressedKeys != 0 && !overlayActive) {
                                stopSound();
                                // The first press retries the stage unless stage is 64. The second
                                // press, or stage 64, advances the level, and the game finishes
                                // when stage becomes 0.
                                if (retryCount == 0) {
                                    if (stage != 64) {
                                        retryCount++;
                                    } else {
                                        nextLevel();
                                        if (stage == 0) {
                                            finishGame();
                                        }
                                    }
                                    phaseTicks = 0;
                                    pointerX = -1;
                                    pointerY = -1;
                                } else {
                                    nextLevel();
                                    if (stage == 0) {
                                        finishGame();
                                    } else {
                                        phaseTicks = 0;
                                        pointerX = -1;
                                        pointerY = -1;
                                    }
                                }
                            }
                            pointerX = -1;
                            // The pending sound plays once, after the overlay ends, and only when
                            // configValue is 0.
                            if (!overlayActive && pendingSound && configValue == 0) {
                                int sound = 2;
                                playSound(2, 1);
                                pendingSound = false;
                            }
                            break states;
                        case 35:
                            // This phase also goes through the shared clock after the switch, so
                            // both second counters advance on the same tick.
                            if (!roundOver) {
                                if (++secondTicks >= 12) {
                                    secondTicks = 0;
                                    elapsedSeconds++;
                                    timeLeft--;
                                }
                                phaseTicks++;
                                moveCursor();
                                // A pick resets phaseTicks to 0. Tick 2 reveals the picked cards,
                                // tick 6 compares them, and tick 10 resolves the result.
                                if ((pressedKeys & 0x4020) != 0) {
                                    if (firstPick == -1 || secondPick == -1) {
                                        int cell = cursorColumn + cursorRow * 7;
                                        // Only cells whose face is 25 can be picked. A mismatch
                                        // sets the face back to 25.
                                        if (cellFaces[cell] == 25 && cell != firstPick && cell != secondPick) {
                                            int sound = 7;
                                            playSound(7, 1);
                                            phaseTicks = 0;
                                            Sprite marker = new Sprite(1, new int[]{3}, gameSheets[35], boardX + cellOffsetX[cell], boardY + cellOffsetY[cell]);
                                            Sprite markerRef = marker;
                                            Sprite markerCopy = marker;
                                            addAnimation(marker, 0);
                                            if (firstPick == -1) {
                                                firstPick = cell;
                                            } else {
                                                secondPick = cell;
                                            }
                                            // Picking the same cell twice clears both picks.
                                            if (firstPick == secondPick) {
                                                firstPick = -1;
                                                secondPick = -1;
                                            }
                                        }
                                    }
                                    if (firstPick != -1 && secondPick != -1) {
                                        attempts++;
                                    }
                                }
                                // Marks the whole board as cleared and jumps to tick 10, so the
                                // completion path runs on this same tick.
                                if (autoComplete) {
                                    streak = 0;
                                    phaseTicks = 10;
                                    cellsLeft = 0;
                                    cellsCleared = boardColumns * boardRows;
                                    attempts = boardColumns * boardRows / 2;
                                    levelDone[currentLevelSlot] = 1;
                                }
                            } else {
                                phaseTicks++;
                            }
                            if (phaseTicks == 2) {
                                if (firstPick != -1) {
                                    cellFaces[firstPick] = cellCards[firstPick];
                                }
                                if (secondPick != -1) {
                                    cellFaces[secondPick] = cellCards[secondPick];
                                }
                            }
                            if (phaseTicks == 6 && firstPick != -1 && secondPick != -1) {
                                if (cellCards[firstPick] == cellCards[secondPick]) {
                                    int sound = 11;
                                    playSound(11, 1);
                                    Sprite flashFirst = new Sprite(1, new int[]{0}, gameSheets[40 + cellCards[firstPick]], boardX + cellOffsetX[firstPick] + 16,
                                            boardY + cellOffsetY[firstPick] + 16);
                                    Sprite flashFirstRef = flashFirst;
                                    Sprite flashFirstCopy = flashFirst;
                                    addAnimation(flashFirst, 0);
                                    Sprite burst;
                                    addAnimation(burst = new Sprite(1, new int[]{0, cellCards[firstPick]}, scoreSheet, boardX + cellOffsetX[firstPick] + 16, boardY + cellOffsetY[firstPick] + 16),
                                            1);
                                    Sprite flashSecond = new Sprite(1, new int[]{0}, gameSheets[40 + cellCards[secondPick]], boardX + cellOffsetX[secondPick] + 16,
                                            boardY + cellOffsetY[secondPick] + 16);
                                    Sprite flashSecondRef = flashSecond;
                                    Sprite flashSecondCopy = flashSecond;
                                    addAnimation(flashSecond, 0);
                                    Sprite burstSecond = new Sprite(1, new int[]{0, cellCards[secondPick]}, scoreSheet, boardX + cellOffsetX[secondPick] + 16,
                                            boardY + cellOffsetY[secondPick] + 16);
                                    Sprite burstSecondRef = burstSecond;
                                    Sprite burstSecondCopy = burstSecond;
                                    addAnimation(burstSecond, 0);
                                    // Bit 0x8000 makes the face differ from 25, so a matched cell
                                    // can no longer be picked.
                                    cellFaces[firstPick] |= 0x8000;
                                    cellFaces[secondPick] |= 0x8000;
                                    gameSheets[35].drawFrame(GameLogic.offscreenGraphics, 9, boardX + cellOffsetX[firstPick], boardY + cellOffsetY[firstPick], 0, 0, 0);
                                    gameSheets[35].drawFrame(GameLogic.offscreenGraphics, 9, boardX + cellOffsetX[secondPick], boardY + cellOffsetY[secondPick], 0, 0, 0);
                                    cellsLeft -= 2;
                                    cellsCleared += 2;
                                    firstPick = -1;
                                    secondPick = -1;
                                } else {
                                    int sound = 10;
                                    playSound(10, 1);
                                }
                            }
                            if (phaseTicks == 10) {
                                if (cellsLeft == 0) {
                                    int sound = 14;
                                    playSound(14, 1);
                                    roundOver = true;
                                    levelDone[currentLevelSlot] = 1;
                                    int accuracy;
                                    // Guards against dividing by zero. The value is pairs * 100 /
                                    // attempts. For example, a 6x4 board has 12 pairs, so 16
                                    // attempts gives 75.
                                    if (attempts == 0) {
                                        accuracy = 0;
                                    } else {
                                        accuracy = boardColumns * boardRows / 2 * 100 / attempts;
                                    }
                                    if (!challengeMode && accuracy > bestAccuracy) {
                                        bestAccuracy = accuracy;
                                    }
                                    break;
                                }
                                // A mismatched pair is turned back. A matched pair was already
                                // cleared at tick 6, leaving both picks at -1.
                                if (firstPick != -1 && secondPick != -1 && cellCards[firstPick] != cellCards[secondPick]) {
                                    cellFaces[firstPick] = 25;
                                    cellFaces[secondPick] = 25;
                                    cellTimers[firstPick] = -1;
                                    cellTimers[secondPick] = -1;
                                    firstPick = -1;
                                    secondPick = -1;
                                }
                            }
                            // Once the round is over, the else branch keeps counting until tick
                            // 12, then saves and moves to phase 6.
                            if (cellsLeft == 0 && phaseTicks == 12) {
                                int flag = 1;
                                phaseTicks = 0;
                                cooldown = 0;
                                saveGame();
                                int nextPhase = 6;
                                phase = 6;
                                showBanner(3, 300, 14, 13);
                            }
                            break;
                        case 36:
                            updateResults();
                            break;
                        case 45:
                            updateSummary();
                            break;
                        case 46:
                            // Challenge mode quits on a key. Otherwise types 0 to 4 and 6 go to
                            // phase 8, and type 5 to phase 36. Any other type stays in phase 46
                            // with phaseTicks reset.
                            if (pressedKeys != 0) {
                                phaseTicks++;
                                pointerX = -1;
                                pointerY = -1;
                                if (challengeMode) {
                                    pointerX = -1;
                                    pointerY = -1;
                                    phaseTicks = 0;
                                    GameLogic.quitFlag = true;
                                } else {
                                    pointerX = -1;
                                    pointerY = -1;
                                    phaseTicks = 0;
                                    if (gameType >= 0 && gameType <= 4 || gameType == 6) {
                                        int sound = 34;
                                        playSound(34, 1);
                                        int nextPhase = 8;
                                        phase = 8;
                                        int flag = 1;
                                    } else if (gameType == 5) {
                                        int nextPhase = 36;
                                        phase = 36;
                                    }
                                }
                                resultPending = false;
                            }
                            break;
                        default:
                            break;
                    }
                    // The timeout check is made only in phases 0, 1 and 35. Phases outside 0 to 4
                    // and 35 return before the clock, so time stops in them.
                    switch (phase) {
                        case 0:
                        case 1:
                        case 35:
                            // Type 4 is absent from this list, so its rounds never time out here.
                            if (timeLeft == 0 && !roundOver
                                    && (gameType == 0 || gameType == 2 || gameType == 1 || gameType == 3 || gameType == 5 || gameType == 6 || gameType == 8)) {
                                int nextPhase = 7;
                                phase = 7;
                                if (gameType == 4) {
                                    drawTimeUp(GameLogic.offscreenGraphics);
                                }
                                phaseTicks = 0;
                                cooldown = 0;
                                int sound = 15;
                                playSound(15, 1);
                                break states;
                            }
                            break;
                        case 2:
                        case 3:
                        case 4:
                            break;
                        default:
                            return;
                    }
                    // Clock: one second every 12 ticks, faster when the time drains
                    if (!roundOver) {
                        if (++secondTicks >= 12) {
                            secondTicks = 0;
                            elapsedSeconds++;
                            if (!timeDrain && --timeLeft < 0) {
                                timeLeft = 0;
                            }
                        }
                        // In drain mode, time drops once every drainInterval ticks, and the
                        // interval shrinks by one tick per minute since drainStart.
                        if (timeDrain && ++drainTicks >= drainInterval) {
                            drainTicks = 0;
                            // For example, 150 seconds after drainStart the interval is 12 - 2 =
                            // 10 ticks. From 660 seconds on it is clamped to 1.
                            if ((drainInterval = 12 - (elapsedSeconds - drainStart) / 60) < 1) {
                                drainInterval = 1;
                            }
                            if (--timeLeft < 0) {
                                timeLeft = 0;
                            }
                        }
                        playTicks++;
                    }
                }
                return;
            case 5:
                updateMenu();
                return;
            case 7:
                // Any of the bits in 0x14020 leaves this screen for menu 0.
                if ((pressedKeys & 0x14020) != 0) {
                    goBack();
                    pointerX = -1;
                    pointerY = -1;
                    openMenu(0);
                    // The counter is incremented before dispatch, so -2 reaches 0 on the second
                    // tick after this one.
                    stateTicks = -2;
                    resetInput();
                    break;
                }
                pointerX = -1;
                return;
            case 12:
                updateScreen();
                return;
            case 15:
                updateOptions();
                return;
            case 16:
                pointerX = -1;
                // The mode change waits until both scroll offsets are 0.
                if (scrollX == 0 && scrollY == 0) {
                    currentMenu = selectedMenu;
                    int cursor = 0;
                    menuCursor = 0;
                    setMode(21);
                }
                if (Math.abs(scrollX) > Math.abs(0)) {
                    scrollX = scrollX;
                } else {
                    scrollX = 0;
                }
                if (Math.abs(scrollY) > Math.abs(0)) {
                    scrollY = scrollY;
                    break;
                }
                scrollY = 0;
                return;
            case 18:
                pointerX = -1;
                if (stateTicks == 0) {
                    int sound = 24;
                    playSound(24, 1);
                }
                // Any key saves before leaving. finishZoom gets true only when a return target is
                // set.
                if (pressedKeys != 0) {
                    stopSound();
                    saveGame();
                    finishZoom(returnTarget != -1);
                }
                updateAnimations();
                return;
            case 19:
                updateScreen();
                return;
            case 21:
                updateHelp();
                return;
            case 22:
                updateCredits();
                return;
            case 41:
                pointerX = -1;
                // Bit 0x10000 requests exit, and bit 0x8000 goes back.
                if ((pressedKeys & 0x10000) != 0) {
                    GloftGLMH.exitRequested = true;
                    GameLogic.quitFlag = true;
                }
                if ((pressedKeys & 0x8000) != 0) {
                    pointerX = -1;
                    pointerY = -1;
                    goBack();
                }
                return;
            case 42:
                // State 42 exits unconditionally.
                GloftGLMH.exitRequested = true;
                GameLogic.quitFlag = true;
                break;
            default:
                break;
        }
    }
}
