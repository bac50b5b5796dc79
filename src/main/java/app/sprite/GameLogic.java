package app.sprite;

import app.core.AppController;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.media.Controllable;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import SellaNia.GloftGLMH;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Font;
import SellaNia.TextPainter;
import java.io.ByteArrayInputStream;
import javax.microedition.media.Manager;
import javax.microedition.midlet.MIDlet;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Random;

/**
 * Canvasを継承してゲーム画面の描画・入力処理・BGM/効果音再生・メインループを担う。
 */
public final class GameLogic extends Canvas implements SellaNia.TextPainter, Runnable {
    /** ポーズ時に保存したサウンド状態 (-2=なし) */
    private static int prevSound;
    /** ゲーム一時停止フラグ */
    private static boolean isPaused;
    private static int[] soundSettingsMenu;
    private static int[] CHR_TABLE;
    private static int[] spriteEffectTable_013;
    private static int[] spriteEffectTable_022;
    private static int[] colorOffset;
    private static int[] optionsMenu;
    private static int[] itemsMenu;
    private static int countdown;
    private static boolean soundEnabled;
    /** サウンド再生要求フラグ */
    private static boolean initialized;
    private static int soundId;
    private static int loopCount;
    private static Player[] players;
    /** 最後に再生したサウンド番号 */
    private static int lastSoundId;
    private static Player currentPlayer;
    /** キー入力バッファ */
    private static int inputBuffer;
    /** 前フレームのキー状態 */
    private static int prevKeys;
    private static int eventId;

    /**
     * Canvasが再表示された際に呼ばれる（ポーズ解除・サウンド再開）。
     */
    protected final void showNotify() {
        Thread.yield();
        isPaused = false;
        SellaNia.TrialOverlay.resumeTrial();
        startTransition(5);
        // Only sound 4 and sounds 25 to 32 are restarted after a pause. prevSound is then reset,
        // so a second showNotify replays nothing.
        if (prevSound != -2) {
            switch (prevSound) {
                case 4:
                    playEffect(4, 1);
                    break;
                case 25:
                case 26:
                case 27:
                case 28:
                case 29:
                case 30:
                case 31:
                case 32:
                    playEffect(prevSound, 1);
                    break;
            }
        }
        prevSound = -2;
        if ((mode2 == 2 && currentMenu == mainMenu && countdown == 0)
                || mode2 == 1) {
            if (currentMenu == mainMenu) {
                playEffect(4, 1);
            }
        }
        if (mode2 == 2 && currentMenu == colorOffset) {
            selectedItem = 2;
        }
        if (mode2 == 2 && currentMenu == CHR_TABLE) {
            selectedItem = 2;
        }
        if (mode2 == 2 && currentMenu == difficultyMenu) {
            selectedItem = 2;
        }
        if (mode2 == 2 && currentMenu == spriteEffectTable_013) {
            selectedItem = 2;
        }
        if (mode2 == 2 && currentMenu == optionsMenu) {
            selectedItem = 2;
        }
        if (mode2 == 2 && currentMenu == itemsMenu) {
            selectedItem = 1;
        }
        if (currentMenu != null && currentMenu[0] == 55) {
            selectedItem = 2;
        }
    }

    /**
     * Canvasが非表示になった際に呼ばれる（ポーズ設定・状態保存）。
     */
    protected final void hideNotify() {
        Thread.yield();
        pauseGame();
    }

    /**
     * Displayにこのキャンバスを表示する。
     */
    public final void show() {
        Display.getDisplay(AppController.game).setCurrent(this);
    }

    /**
     * ゲームをポーズ状態にし、サウンドを停止する。
     */
    public static void pauseGame() {
        isPaused = true;
        SellaNia.TrialOverlay.pauseTrial();
        eventId = -1;
        // The status is read before stopSound so showNotify can resume the same sound. A value of
        // -2 means there is nothing to resume.
        prevSound = currentSound();
        stopSound();
        startTransition(0);
        countdown = 0;
        switch (mode2) {
            case 2:
            case 5:
                if (currentMenu == colorOffset || currentMenu == CHR_TABLE
                        || currentMenu == optionsMenu
                        || currentMenu == difficultyMenu
                        || currentMenu == spriteEffectTable_022) {
                    setMenu(currentMenu, 2);
                }
                if (currentMenu == soundSettingsMenu) {
                    setMenu(currentMenu, 1);
                }
                break;
            case 4:
                // When playable, this sets the next scene and returns early.
                if (isPlayable()) {
                    inputDelay = 2;
                    return;
                }
                break;
        }
    }

    public static void onIdle() {
    }

    // =====================================================================
    // メインループ
    // =====================================================================
    /**
     * ゲームのメインループ（約14fps）。
     */
    public final void run() {
        setMode(0);
        while (!quitFlag) {
            long startTime = System.currentTimeMillis();
            Thread.yield();
            if (!isPaused) {
                if (inputLockFrames > 0)
                    inputLockFrames--;
                // 押下・解放を反映し、新たに押されたキーを求める
                synchronized (this) {
                    inputBuffer = (inputBuffer & (~newReleases))
                            | newPresses;
                    // Only release bits for keys also pressed this frame are kept, so such a tap
                    // is cleared on the next frame rather than never being seen.
                    newReleases &= newPresses;
                    newPresses = 0;
                }
                // Only keys that were up last frame and are down now count as new, so holding a
                // key yields one keyState bit.
                keyState = inputBuffer & (~prevKeys);
                prevKeys = inputBuffer;
                // The flag stays false during tick and true while the frame is repainted.
                dirty = false;
                tick();
                dirty = true;
                repaint();
                serviceRepaints();
                if (initialized && soundEnabled && soundId >= 0) {
                    // The running sound is left playing only when sound 9 is requested while sound
                    // 9 was the last one played. Every other request stops it first.
                    if ((lastSoundId == -2 || lastSoundId != soundId)
                            || soundId != 9) {
                        stopSound();
                    }
                    // The request is cleared before playback is tried, so a failing player is not
                    // retried every frame. lastSoundId then keeps its old value.
                    initialized = false;
                    try {
                        // A player is reused only when the same sound is requested again and one
                        // is already held.
                        if (lastSoundId != soundId || currentPlayer == null) {
                            currentPlayer = players[soundId];
                        }
                        VolumeControl v = (VolumeControl) ((Controllable) currentPlayer)
                                .getControl("VolumeControl");
                        v.setLevel(100);
                        currentPlayer.setLoopCount(loopCount);
                        currentPlayer.start();
                        lastSoundId = soundId;
                    } catch (Exception e) {
                    }
                }
                boolean waitEnd = true;
                // These modes, and the states below, run frames back to back with no frame-time
                // wait.
                if (mode2 == 9 || mode2 == 11) {
                    waitEnd = false;
                }
                if (mode2 == 0 && frameCount2 >= 6) {
                    waitEnd = false;
                }
                if (mode2 == 1 && cursorRow2 != -2) {
                    waitEnd = false;
                }
                if (waitEnd) {
                    try {
                        long endTime;
                        // This waits until 71 ms have passed since the frame started, which gives
                        // about 14 frames per second. The endTime check stops the wait if the
                        // clock steps backwards.
                        while ((((endTime = System.currentTimeMillis())
                                - startTime) < 71)
                                && endTime >= startTime) {
                            Thread.sleep(0L);
                        }
                    } catch (Exception e) {
                    }
                }
                // 5打鍵のキー入力列を照合する
                if (mouthPos < 5) {
                    codeEntered = false;
                    if (keyState != 0) {
                        // Each step picks one byte of the constant as a key bit index: for
                        // mouthPos 0 the shift is (5 - 0 - 1) << 3 = 32, and for mouthPos 4 it is
                        // 0. So the first key of the sequence comes from the highest of the five
                        // bytes.
                        if ((keyState & (1 << (int) ((77326780163L >> ((5
                                - mouthPos - 1) << 3)) & 0xffL))) != 0) {
                            mouthPos++;
                            mouthVal = 0;
                        } else if ((keyState & (1 << (int) ((77326780161L >> ((5
                                - mouthPos - 1) << 3)) & 0xffL))) != 0) {
                            mouthPos++;
                            mouthVal = 1;
                        } else if ((keyState & (1 << (int) ((77326780167L >> ((5
                                - mouthPos - 1) << 3)) & 0xffL))) != 0) {
                            mouthPos++;
                            mouthVal = 2;
                        } else if ((keyState & (1 << (int) ((77326780169L >> ((5
                                - mouthPos - 1) << 3)) & 0xffL))) != 0) {
                            mouthPos++;
                            mouthVal = 3;
                        } else {
                            // Any new key that fits none of the four sequences restarts matching
                            // from the first key. A frame with no new keys leaves progress
                            // unchanged.
                            mouthPos = 0;
                        }
                    }
                } else {
                    codeEntered = true;
                }
                // 98304 covers bits 15 and 16. A new press of either releases both codes -6 and
                // -7.
                if ((keyState & 98304) != 0) {
                    keyReleased(-6);
                    keyReleased(-7);
                }
            }
        }
        // The loop ends only when MAZE_SIZE is set, and then the application is destroyed.
        AppController.instance.destroy();
    }
    /** 照合済みのキー数（0-5）*/
    private static int mouthPos;
    /** 最後に一致したキー列の番号（0-3）*/
    private static int mouthVal;

    /**
     * Game screen and update loop. Every field is static, so all of this state is shared by the whole
     * class.
     */
    private static int inputDelay;
    private static boolean quitFlag;
    private static int frameCounter;
    private static int selection;
    private static boolean resultPending;
    private static short lastLength;
    private static short lastKey;
    private static int configValue;
    private static SpriteSheet mapSheet;
    private static SpriteSheet layerSheet;
    private static SpriteSheet tileSheet;
    private static int retryCount;
    private static boolean pendingSound;
    private static int stage;
    private static int bonusScore;
    private static int totalScore;
    private static boolean challengeMode;
    private static int currentMenuIndex;
    private static int selectedMenu;
    private static byte rating;
    private static int ratingTimer;
    private static int returnTarget;
    private static boolean newRecord;
    private static int scrollX;
    private static int scrollY;
    private static int[] cellCards;
    private static int[] cellTimers;
    private static int pathLength;
    private static byte[] pathData;
    private static int[] pathX;
    private static int[] pathY;
    private static int[] anchorPoints;
    private static int phaseTicks;
    private static int firstPick;
    private static int secondPick;
    private static int level;
    private static int moveCount;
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
    private static int dialogStage;
    private static int dialogOutEffect;
    private static boolean dialogBlocking;
    private static int dialogIcon;
    private static int dialogTicks;
    private static int dialogPage;
    private static int dialogDelay;
    private static int dialogMaxHeight;
    private static int dialogHeight;
    private static int dialogOffsetX;
    private static int dialogTargetY;
    private static int dialogOffsetY;
    private static int[] tipTypes;
    private static int tipCount;
    private static int menuCursor;
    private static short[] angleTable;
    private static SpriteSheet cursorSheet;

    /**
     * Runs one frame of logic. It is synchronized on the class, so two callers never run a frame
     * at the same time. An active dialog is stepped first, and a blocking dialog ends the frame.
     * Otherwise frameCount2 is advanced and the current gameState is dispatched.
     */
    private static synchronized void tick() {
        frameCounter++;
        // Dialog box: opening effect, waiting for input or timeout, closing effect
        if (hasSelection() && mode2 != 2 && mode2 != 5) {
            dialogTicks++;
            // Inside this switch, "break dialog" leaves the stage unchanged, so the effect goes on
            // next tick. A plain break out of an inner switch falls to the code that finishes the
            // stage.
            dialog: switch (dialogStage) {
                case 1:
                    // Text preparation and layout run only on the first tick of the opening stage.
                    if (dialogTicks == 1) {
                        layoutDialogText();
                        measureDialog();
                    }
                    switch (slideIn) {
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
                    switch (dialogType) {
                        case 1:
                            if (keyState != 0) {
                                dialogTicks = 0;
                                dialogStage = 3;
                            }
                            break;
                        case 2:
                            if (keyState != 0) {
                                dialogPage++;
                                lineBreaks = null;
                                // After the last page the index is stepped back, so it stays a
                                // valid index into dialogChoices while the dialog closes.
                                if (dialogPage == dialogChoices.length) {
                                    dialogPage--;
                                    dialogTicks = 0;
                                    dialogStage = 3;
                                }
                            }
                            break;
                        case 3:
                            // Pre-decrement: with dialogScroll at 1, the dialog closes on the first
                            // tick. A key press ends the wait early.
                            if (--dialogScroll > 0 && keyState == 0) {
                                break;
                            }
                            dialogTicks = 0;
                            dialogStage = 3;
                            break;
                        case 4:
                            if (--dialogScroll > 0 && keyState == 0) {
                                break;
                            }
                            // The timer is reloaded for every page, so each page stays up for
                            // dialogDelay ticks.
                            dialogScroll = dialogDelay;
                            dialogPage++;
                            lineBreaks = null;
                            if (dialogPage == dialogChoices.length) {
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
            // frameCount2 is not advanced. States 2 and 5 never enter the dialog code at all.
            if (dialogBlocking) {
                updateAnimations();
                if (mode2 == 4) {
                    updateBoard();
                }
                return;
            }
        }
        // The counter is incremented before dispatch, so a state sees 0 only if it was entered
        // with the counter at -1.
        frameCount2++;
        states: switch (mode2) {
            case 0:
                // Resources are loaded one step per frame
                if (frameCount2 > 5) {
                    // cursorRow2 counts only after step 5, which resets it to 0.
                    cursorRow2++;
                }
                // Each frameCount2 value is one loading step, run once. Unlisted and idle values
                // let a frame pass between steps.
                switch (frameCount2) {
                    case 0:
                        // The world sheets are loaded once and kept if this state is entered
                        // again.
                        if (mapSheet == null) {
                            openLib("/world", false);
                            (mapSheet = new SpriteSheet()).load(getLibData(0, false), 0);
                            (layerSheet = new SpriteSheet()).load(getLibData(1, false), 0);
                            layerSheet.setRegion(0, 0, -1, -1);
                            layerSheet.finish();
                            (tileSheet = new SpriteSheet()).loadPair(getLibData(2, false), 0, getLibData(3, false), 0);
                            layerSheet.setRegion(0, 0, -1, -1);
                            tileSheet.finish();
                            (cloudLayer = new SpriteSheet()).load(getLibData(4, false), 0);
                            cloudLayer.setRegion(0, 0, -1, -1);
                            cloudLayer.finish();
                            (iconSprites = new SpriteSheet()).load(getLibData(5, false), 0);
                            for (int i = 0; i < iconSprites.spriteCount; i++) {
                                iconSprites.setRegion(i, 0, -1, -1);
                            }
                            iconSprites.finish();
                            (faceSprites = new SpriteSheet()).loadPair(getLibData(6, false), 0, getLibData(7, false), 0);
                            // The library can be closed here because all eight entries were read
                            // above. The map frames are cached after the close, from the sheet
                            // already loaded.
                            closeLib();
                            for (int i = 0; i < 2; i++) {
                                mapSheet.cacheFrame(0, i);
                            }
                            mapSheet.finish();
                            // Released only after both frames are cached and the sheet is built.
                            mapSheet.releaseData();
                        }
                        fillBuf = new int[2400];
                        setFillColor(g_tintColors[5]);
                        break states;
                    case 3:
                        {
                            int height = 320;
                            int width = 240;
                            (GameLogic.screenGraphics = (GameLogic.background = Image.createImage(240, 320)).getGraphics()).setClip(0, 0, 240, 320);
                            // Colour 0 clears the whole 240x320 offscreen image to black.
                            GameLogic.screenGraphics.setColor(0);
                            GameLogic.screenGraphics.fillRect(0, 0, 240, 320);
                            break states;
                        }
                    case 5:
                        {
                            cursorRow2 = 0;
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
                        (font = new SpriteSheet()).load(getLibData(0, false), 0);
                        font.prepare(0);
                        break states;
                    case 8:
                        (g_uiLarge = new SpriteSheet()).load(getLibData(1, false), 0);
                        g_uiLarge.prepare(0);
                        break states;
                    case 9:
                        (buttonFont = new SpriteSheet()).load(getLibData(2, false), 0);
                        buttonFont.prepare(0);
                        break states;
                    case 10:
                        (messageFont = new SpriteSheet()).load(getLibData(3, false), 0);
                        messageFont.prepare(0);
                        (cursorSheet = new SpriteSheet()).load(getLibData(4, false), 0);
                        cursorSheet.prepare(0);
                        break states;
                    case 14:
                        // All five menu sheets share entry 5 as their image data. It is assigned
                        // only after each sheet has loaded its own entry.
                        font.imageData = getLibData(5, false);
                        g_uiLarge.imageData = font.imageData;
                        buttonFont.imageData = font.imageData;
                        messageFont.imageData = font.imageData;
                        cursorSheet.imageData = font.imageData;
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
                            sprites = new SpriteSheet[47];
                            // "/d2" stays open through steps 17 to 21 and is closed at the end of
                            // step 21.
                            openLib("/d2", true);
                            sprites[12] = new SpriteSheet();
                            sprites[12].load(getLibData(12, false), 0);
                            sprites[12].setRegion(0, 0, -1, -1);
                            sprites[12].finish();
                            break states;
                        }
                    case 18:
                        sprites[13] = new SpriteSheet();
                        sprites[13].load(getLibData(13, false), 0);
                        sprites[13].setRegion(0, 0, -1, -1);
                        sprites[13].setRegion(1, 0, -1, -1);
                        sprites[13].finish();
                        break states;
                    case 20:
                        sprites[0] = new SpriteSheet();
                        sprites[0].load(getLibData(0, false), 0);
                        sprites[1] = new SpriteSheet();
                        sprites[1].load(getLibData(1, false), 0);
                        break states;
                    case 21:
                        sprites[6] = new SpriteSheet();
                        sprites[6].load(getLibData(6, false), 0);
                        sprites[7] = new SpriteSheet();
                        sprites[7].load(getLibData(7, false), 0);
                        setupSprites(5);
                        sprites[8] = new SpriteSheet();
                        sprites[8].load(getLibData(8, false), 0);
                        sprites[8].setRegion(0, 0, -1, -1);
                        sprites[8].finish();
                        sprites[9] = new SpriteSheet();
                        sprites[9].loadPair(getLibData(9, false), 0, getLibData(10, false), 0);
                        sprites[9].loadPairAt(getLibData(9, false), 0, getLibData(10, false), 0, 0, 0, 0);
                        sprites[9].loadPairAt(getLibData(9, false), 0, getLibData(10, false), 0, 1, 0, 1);
                        sprites[9].loadPairAt(getLibData(9, false), 0, getLibData(10, false), 0, 2, 0, 2);
                        sprites[9].prepare(0);
                        sprites[2] = new SpriteSheet();
                        sprites[2].load(getLibData(2, false), 0);
                        sprites[2].getBounds(anchorPoints, 0, 0, 0, 0, 0, 0);
                        // Subtraction binds tighter than >>, so the difference is shifted. For
                        // example, (0x1A00 - 0x0200) >> 8 = 24. Both values are read before the
                        // next getBounds call, which gets the same array.
                        lastLength = (short) (anchorPoints[2] - anchorPoints[0] >> 8);
                        lastKey = (short) (anchorPoints[3] - anchorPoints[1] >> 8);
                        sprites[2].getBounds(anchorPoints, 1, 0, 0, 0, 0, 0);
                        closeLib();
                        break states;
                    case 22:
                        {
                            cursorRow2 = -1;
                            // The library name is "/s" plus EN, SP or BR, or else whatever
                            // getLanguage returns, giving for example "/sEN".
                            openLib(new StringBuffer().append("/s")
                                    .append(GloftGLMH.operatorUrl.equals("EN") ? "EN"
                                    : GloftGLMH.operatorUrl.equals("SP") ? "SP" : GloftGLMH.operatorUrl.equals("BR") ? "BR" : detectLocale())
                                    .toString(), true);
                            loadLibrary(0, getLibData(0, false), getLibData(1, false));
                            closeLib();
                            soundEnabled = GloftGLMH.running;
                            setMode(1);
                            String text;
                            // String 337 must be a decimal integer, or parseInt throws
                            // NumberFormatException. A configValue of 0 enables the sounds gated
                            // below.
                            configValue = Integer.parseInt(text = lookupText(0, 337));
                            break;
                        }
                    default:
                        break;
                }
                return;
            case 1:
                advanceLoad();
                return;
            case 2:
                // While the main table is shown, sound 4 is restarted on every twentieth frame if
                // it is not already playing.
                if (currentMenu == mainMenu && frameCount2 > 1 && (currentSound() != 4 || !isSoundPlaying()) && frameCounter % 20 == 0) {
                    int sound = 4;
                    playEffect(4, 1);
                }
                // Leaving the main table stops sound 4.
                if (currentMenu != mainMenu && currentSound() == 4) {
                    stopSound();
                }
                // For the first 20 ticks, with the sound flag set, sound 4 is started with count
                // -1.
                if (soundEnabled && frameCount2 >= 1 && frameCount2 <= 20 && currentMenu == mainMenu && !isSoundPlaying()) {
                    playEffect(4, -1);
                }
                updateMenu();
                return;
            case 4:
                // The trial panel (mode 41) replaces play once the trial time is used up.
                if (SellaNia.TrialOverlay.isTrialExpired()) {
                    resetScreen();
                    return;
                }
                if (blockCount > 0) {
                    blockCount--;
                }
                if (!effectActive) {
                    updateAnimations();
                }
                updateBoard();
                // Counts down to -1 and stays there.
                if (GameLogic.inputDelay >= 0) {
                    GameLogic.inputDelay--;
                }
                // tryStart is called only when bit 0x10000 is held or inputDelay is exactly
                // 0. If it returns true, the rest of the tick is skipped.
                if ((inputBuffer & 0x10000) == 0 && GameLogic.inputDelay != 0 || !tryStart()) {
                    // Pending tips are shown before the game goes on
                    if ((state == 2 || state == 4) && tipCount > 0) {
                        int titleId = -1;
                        // One tip is shown per tick, taken from the end of the list. The break
                        // leaves the state switch, so the phase logic waits until the tips are
                        // used up.
                        tipCount--;
                        String[] pages = new String[2];
                        if (tipTypes[tipCount] == 4) {
                            pages[0] = lookupText(0, 196);
                            pages[1] = lookupText(0, 197);
                            titleId = 195;
                        } else if (tipTypes[tipCount] == 8) {
                            pages[0] = lookupText(0, 193);
                            pages[1] = lookupText(0, 194);
                            titleId = 192;
                        } else if (tipTypes[tipCount] == 32) {
                            pages[0] = lookupText(0, 190);
                            pages[1] = lookupText(0, 191);
                            titleId = 189;
                        } else if (tipTypes[tipCount] == 16) {
                            pages[0] = lookupText(0, 187);
                            pages[1] = lookupText(0, 188);
                            titleId = 186;
                        }
                        openDialog(2);
                        dialogTimer = 6;
                        dialogIcon = hintTypes[tipCount];
                        String[] shownPages = pages;
                        dialogChoices = pages;
                        dialogPage = 0;
                        String title;
                        currentMessage = title = lookupText(0, titleId);
                        openDialog();
                        // The tip's bit is recorded in both masks.
                        flagsA |= tipTypes[tipCount];
                        collectedMask |= tipTypes[tipCount];
                        setDialogSlide(5, 5);
                        break;
                    }
                    switch (state) {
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
                                moveCursor(keyState);
                                // The deal and its sound happen on the first tick of phase 4 only.
                                // The argument grows with difficulty, for example 22 at difficulty
                                // 3.
                                if (++phaseTicks == 1) {
                                    dropTiles();
                                    int sound = 13;
                                    playEffect(13, 1);
                                }
                                if (!runEffect(16 + 2 * hintState)) {
                                    state = 3;
                                }
                                break;
                            }
                        case 5:
                            // Any held key except bit 0x40000 cancels the highlight cycle and
                            // returns to play.
                            if ((inputBuffer & ~0x40000) != 0) {
                                highlightCell(-1);
                                phaseTicks = 0;
                                state = 0;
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
                                playEffect(14, 1);
                            }
                            // Scoring runs once, on the first tick of the round end. Challenge
                            // rounds add to bonusScore, and other rounds add to totalScore.
                            if (phaseTicks == 1 && canUnlock && challengeMode) {
                                bonusScore += clockTicks;
                                int tier = level / 2 + 1;
                                int[] bonuses = {0, tier * 500, tier * 1500, tier * 2500};
                                rating = 0;
                                ratingTimer = 0;
                                // rating was reset to 0 above, so any unlisted game type keeps
                                // rating 0.
                                switch (gameMode) {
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
                            } else if (phaseTicks == 1 && canUnlock && !challengeMode) {
                                totalScore += clockTicks;
                            }
                            // Cells are indexed col + row * 7, so boardWidth must not exceed 7.
                            if (phaseTicks >= 2) {
                                if (phaseTicks < 100) {
                                    // Cells are flipped from both ends of the board towards the middle
                                    int step;
                                    // step walks the board row by row from the top left. last is
                                    // its mirror from the bottom right. On a 7x4 board, step 0
                                    // flips cells 0 and 27. Flipping stops once the two cross.
                                    int col = (step = phaseTicks - 2) % boardWidth;
                                    int row = step / boardWidth;
                                    int first = col + row * 7;
                                    int last = boardWidth - col - 1 + (boardHeight - row - 1) * 7;
                                    if (first <= last) {
                                        cellTimers[first] = 18;
                                        cellTimers[last] = 18;
                                        tiles[first] = 25;
                                        tiles[last] = 25;
                                    }
                                    int hideStep;
                                    // Hiding trails the flipping by 18 ticks over the same cell
                                    // pairs.
                                    if ((hideStep = phaseTicks - 2 - 18) >= 0) {
                                        int hideCol = hideStep % boardWidth;
                                        int hideRow = hideStep / boardWidth;
                                        int hideFirst = hideCol + hideRow * 7;
                                        int hideLast;
                                        if ((hideLast = boardWidth - hideCol - 1 + (boardHeight - hideRow - 1) * 7) < hideFirst) {
                                            // When the hidden pairs cross, the counter jumps
                                            // ahead. Ticks 100 to 214 do nothing, so type 8
                                            // reaches 215 on the next tick and the others wait 12
                                            // ticks.
                                            if (gameMode != 8) {
                                                phaseTicks = 203;
                                                break states;
                                            }
                                            phaseTicks = 214;
                                            return;
                                        }
                                        cellStates[hideFirst] = 0;
                                        cellStates[hideLast] = 0;
                                        cellTimers[hideFirst] = -1;
                                        cellTimers[hideLast] = -1;
                                        return;
                                    }
                                } else if (phaseTicks == 215) {
                                    // On tick 215 a finished round is saved and the result overlay
                                    // starts.
                                    if (canUnlock) {
                                        saveGame();
                                        effectActive = true;
                                        m_back.setFrame(1);
                                        return;
                                    }
                                } else if (phaseTicks == 216) {
                                    // Holds at tick 216 by undoing the increment until the overlay
                                    // is gone.
                                    if (effectActive) {
                                        phaseTicks--;
                                        return;
                                    }
                                    int nextPhase = 46;
                                    state = 46;
                                    phaseTicks = 0;
                                    // Sound 1 plays only when configValue is 0.
                                    if (configValue == 0) {
                                        if (isSoundPlaying()) {
                                            stopSound();
                                        }
                                        int sound = 1;
                                        playEffect(1, 1);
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
                                    // Tick 0 sends each picked cell toward the other's position.
                                    // Tick 5 sends both back, and after tick 10 play resumes.
                                    int secondCol = secondPick % 7;
                                    int secondRow = secondPick / 7;
                                    targetX[firstPick] = colOffsets[secondCol];
                                    targetY[firstPick] = handSuits[secondRow];
                                    int firstCol = firstPick % 7;
                                    int firstRow = firstPick / 7;
                                    targetX[secondPick] = colOffsets[firstCol];
                                    targetY[secondPick] = handSuits[firstRow];
                                    int sound = 10;
                                    playEffect(10, 1);
                                }
                                if (phaseTicks == 5) {
                                    int secondCol = secondPick % 7;
                                    int secondRow = secondPick / 7;
                                    targetX[secondPick] = colOffsets[secondCol];
                                    targetY[secondPick] = handSuits[secondRow];
                                    int firstCol = firstPick % 7;
                                    int firstRow = firstPick / 7;
                                    targetX[firstPick] = colOffsets[firstCol];
                                    targetY[firstPick] = handSuits[firstRow];
                                }
                                if (phaseTicks > 10) {
                                    keyBufferHead = 0;
                                    keyBufferCount = 0;
                                    state = 0;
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
                                state = nextState;
                            }
                            break;
                        case 13:
                            resetBoard();
                            break;
                        case 14:
                            swapTiles();
                            break;
                        case 15:
                            // After 10 ticks the game returns to the menu state with the main
                            // table and frameCount2 reset.
                            if (++phaseTicks == 10) {
                                selection = -1;
                                frameCount2 = 0;
                                setMode(2);
                                setMenu(mainMenu, 1);
                            }
                            break states;
                        case 16:
                            if (++phaseTicks == 10) {
                                state = nextState;
                                phaseTicks = 0;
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
                                playEffect(33, 1);
                            }
                            if (gameMode == 8 && phaseTicks == 29) {
                                stopSound();
                                int sound = 33;
                                playEffect(33, 1);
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
                            if (++phaseTicks >= 37 && !effectActive) {
                                int nextPhase = 45;
                                state = 45;
                                phaseTicks = 0;
                                redrawFlag = -1;
                                clearFlag = -1;
                            }
                            break states;
                        case 21:
                            phaseTicks++;
                            if (popup != null) {
                                popup.update();
                            }
                            if (phaseTicks == 1) {
                                int sound = 24;
                                playEffect(24, 1);
                                int flag = 1;
                            }
                            // Keys are ignored for the first 10 ticks and while the overlay shows.
                            if (phaseTicks >= 10 && keyState != 0 && !effectActive) {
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
                                    redrawFlag = -1;
                                    clearFlag = -1;
                                } else {
                                    nextLevel();
                                    if (stage == 0) {
                                        finishGame();
                                    } else {
                                        phaseTicks = 0;
                                        redrawFlag = -1;
                                        clearFlag = -1;
                                    }
                                }
                            }
                            redrawFlag = -1;
                            // The pending sound plays once, after the overlay ends, and only when
                            // configValue is 0.
                            if (!effectActive && pendingSound && configValue == 0) {
                                int sound = 2;
                                playEffect(2, 1);
                                pendingSound = false;
                            }
                            break states;
                        case 35:
                            // This phase also goes through the shared clock after the switch, so
                            // both second counters advance on the same tick.
                            if (!canUnlock) {
                                if (++secondTicks >= 12) {
                                    secondTicks = 0;
                                    elapsedSeconds++;
                                    timeLeft--;
                                }
                                phaseTicks++;
                                moveCursor(keyState);
                                // A pick resets phaseTicks to 0. Tick 2 reveals the picked cards,
                                // tick 6 compares them, and tick 10 resolves the result.
                                if ((keyState & 0x4020) != 0) {
                                    if (firstPick == -1 || secondPick == -1) {
                                        int cell = cursorCol + cursorRow3 * 7;
                                        // Only cells whose face is 25 can be picked. A mismatch
                                        // sets the face back to 25.
                                        if (tiles[cell] == 25 && cell != firstPick && cell != secondPick) {
                                            int sound = 7;
                                            playEffect(7, 1);
                                            phaseTicks = 0;
                                            Sprite marker = new Sprite(1, new int[]{3}, sprites[35], boardOriginX + cellX[cell], boardOriginY + cellY[cell]);
                                            Sprite markerRef = marker;
                                            Sprite markerCopy = marker;
                                            insertSprite(marker, 0);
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
                                if (codeEntered) {
                                    mouthPos = 0;
                                    phaseTicks = 10;
                                    cellsLeft = 0;
                                    cellsCleared = boardWidth * boardHeight;
                                    attempts = boardWidth * boardHeight / 2;
                                    levelDone[currentLevelSlot] = 1;
                                }
                            } else {
                                phaseTicks++;
                            }
                            if (phaseTicks == 2) {
                                if (firstPick != -1) {
                                    tiles[firstPick] = cellCards[firstPick];
                                }
                                if (secondPick != -1) {
                                    tiles[secondPick] = cellCards[secondPick];
                                }
                            }
                            if (phaseTicks == 6 && firstPick != -1 && secondPick != -1) {
                                if (cellCards[firstPick] == cellCards[secondPick]) {
                                    int sound = 11;
                                    playEffect(11, 1);
                                    Sprite flashFirst = new Sprite(1, new int[]{0}, sprites[40 + cellCards[firstPick]], boardOriginX + cellX[firstPick] + 16,
                                            boardOriginY + cellY[firstPick] + 16);
                                    Sprite flashFirstRef = flashFirst;
                                    Sprite flashFirstCopy = flashFirst;
                                    insertSprite(flashFirst, 0);
                                    Sprite burst;
                                    insertSprite(burst = new Sprite(1, new int[]{0, cellCards[firstPick]}, bgMeshA, boardOriginX + cellX[firstPick] + 16, boardOriginY + cellY[firstPick] + 16),
                                            1);
                                    Sprite flashSecond = new Sprite(1, new int[]{0}, sprites[40 + cellCards[secondPick]], boardOriginX + cellX[secondPick] + 16,
                                            boardOriginY + cellY[secondPick] + 16);
                                    Sprite flashSecondRef = flashSecond;
                                    Sprite flashSecondCopy = flashSecond;
                                    insertSprite(flashSecond, 0);
                                    Sprite burstSecond = new Sprite(1, new int[]{0, cellCards[secondPick]}, bgMeshA, boardOriginX + cellX[secondPick] + 16,
                                            boardOriginY + cellY[secondPick] + 16);
                                    Sprite burstSecondRef = burstSecond;
                                    Sprite burstSecondCopy = burstSecond;
                                    insertSprite(burstSecond, 0);
                                    // Bit 0x8000 makes the face differ from 25, so a matched cell
                                    // can no longer be picked.
                                    tiles[firstPick] |= 0x8000;
                                    tiles[secondPick] |= 0x8000;
                                    sprites[35].drawFrame(GameLogic.screenGraphics, 9, boardOriginX + cellX[firstPick], boardOriginY + cellY[firstPick], 0, 0, 0);
                                    sprites[35].drawFrame(GameLogic.screenGraphics, 9, boardOriginX + cellX[secondPick], boardOriginY + cellY[secondPick], 0, 0, 0);
                                    cellsLeft -= 2;
                                    cellsCleared += 2;
                                    firstPick = -1;
                                    secondPick = -1;
                                } else {
                                    int sound = 10;
                                    playEffect(10, 1);
                                }
                            }
                            if (phaseTicks == 10) {
                                if (cellsLeft == 0) {
                                    int sound = 14;
                                    playEffect(14, 1);
                                    canUnlock = true;
                                    levelDone[currentLevelSlot] = 1;
                                    int accuracy;
                                    // Guards against dividing by zero. The value is pairs * 100 /
                                    // attempts. For example, a 6x4 board has 12 pairs, so 16
                                    // attempts gives 75.
                                    if (attempts == 0) {
                                        accuracy = 0;
                                    } else {
                                        accuracy = boardWidth * boardHeight / 2 * 100 / attempts;
                                    }
                                    if (!challengeMode && accuracy > bestAccuracy) {
                                        bestAccuracy = accuracy;
                                    }
                                    break;
                                }
                                // A mismatched pair is turned back. A matched pair was already
                                // cleared at tick 6, leaving both picks at -1.
                                if (firstPick != -1 && secondPick != -1 && cellCards[firstPick] != cellCards[secondPick]) {
                                    tiles[firstPick] = 25;
                                    tiles[secondPick] = 25;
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
                                blockCount = 0;
                                saveGame();
                                int nextPhase = 6;
                                state = 6;
                                drawClipped(3, 300, 14, 13);
                            }
                            break;
                        case 36:
                            updateResults();
                            break;
                        case 45:
                            advanceIntro();
                            break;
                        case 46:
                            // Challenge mode quits on a key. Otherwise types 0 to 4 and 6 go to
                            // phase 8, and type 5 to phase 36. Any other type stays in phase 46
                            // with phaseTicks reset.
                            if (keyState != 0) {
                                phaseTicks++;
                                redrawFlag = -1;
                                clearFlag = -1;
                                if (challengeMode) {
                                    redrawFlag = -1;
                                    clearFlag = -1;
                                    phaseTicks = 0;
                                    GameLogic.quitFlag = true;
                                } else {
                                    redrawFlag = -1;
                                    clearFlag = -1;
                                    phaseTicks = 0;
                                    if (gameMode >= 0 && gameMode <= 4 || gameMode == 6) {
                                        int sound = 34;
                                        playEffect(34, 1);
                                        int nextPhase = 8;
                                        state = 8;
                                        int flag = 1;
                                    } else if (gameMode == 5) {
                                        int nextPhase = 36;
                                        state = 36;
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
                    switch (state) {
                        case 0:
                        case 1:
                        case 35:
                            // Type 4 is absent from this list, so its rounds never time out here.
                            if (timeLeft == 0 && !canUnlock
                                    && (gameMode == 0 || gameMode == 2 || gameMode == 1 || gameMode == 3 || gameMode == 5 || gameMode == 6 || gameMode == 8)) {
                                int nextPhase = 7;
                                state = 7;
                                if (gameMode == 4) {
                                    drawLabel(GameLogic.screenGraphics, font, lookupText(0, 79), 1);
                                }
                                phaseTicks = 0;
                                blockCount = 0;
                                int sound = 15;
                                playEffect(15, 1);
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
                    if (!canUnlock) {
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
                if ((keyState & 0x14020) != 0) {
                    goBack();
                    redrawFlag = -1;
                    clearFlag = -1;
                    beginPlay();
                    // The counter is incremented before dispatch, so -2 reaches 0 on the second
                    // tick after this one.
                    frameCount2 = -2;
                    resetKeys();
                    break;
                }
                redrawFlag = -1;
                return;
            case 12:
                updateScreen();
                return;
            case 15:
                updateOptions();
                return;
            case 16:
                redrawFlag = -1;
                // The mode change waits until both scroll offsets are 0.
                if (scrollX == 0 && scrollY == 0) {
                    currentMenuIndex = selectedMenu;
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
                redrawFlag = -1;
                if (frameCount2 == 0) {
                    int sound = 24;
                    playEffect(24, 1);
                }
                // Any key saves before leaving. finishZoom gets true only when a return target is
                // set.
                if (keyState != 0) {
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
                redrawFlag = -1;
                // Bit 0x10000 requests exit, and bit 0x8000 goes back.
                if ((keyState & 0x10000) != 0) {
                    GloftGLMH.exitRequested = true;
                    GameLogic.quitFlag = true;
                }
                if ((keyState & 0x8000) != 0) {
                    redrawFlag = -1;
                    clearFlag = -1;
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
    private static byte[] dataBuffer;
    private static boolean[] visited;
    private static int[] scores;
    private static boolean dirty;
    private static Image background;
    private static Graphics screenGraphics;
    private static int frameCount2;
    private static int[] messageMenu;
    private static int[] difficultyMenu;
    private static int[] soundMenu;
    private static int[] creditsMenu;
    private static int[] confirmMenu;
    private static int[] helpMenu;
    private static int credits;
    private static int textX;
    private static int baseY2;
    private static int animFrame4;
    private static boolean betLocked;
    private static int highlightMode;
    private static boolean dirty2;
    private static int badgeLeftId;
    private static int badgeLeftPeriod;
    private static int badgeRightId;
    private static int badgeRightPeriod;
    private static String[] labels;
    private static int choiceMode;
    private static int cursorRow2;
    private static SpriteSheet cloudLayer;
    private static SpriteSheet iconSprites;
    private static SpriteSheet faceSprites;
    private static Sprite popup;
    private static int boardTop;
    private static int panelY;
    private static int badgeBaseY;
    private static int blinkRate;
    private static int cursorPos;
    private static int[] keyTable;
    private static int animStep;
    private static int cursorIndex;
    private static int bonusLevel;
    private static int cameraTargetY;
    private static boolean isMoving;
    private static int accountBalance;
    private static int playerLevel;
    private static int experience;
    private static int currentFace;
    private static int gems;
    private static int animOffset;
    private static boolean effectActive;
    private static int cardRank;
    private static int bonusSlot;
    private static int[] frameXs;
    private static int state;
    private static int gameMode;
    private static int[] groupStarts;
    private static int targetScore;
    private static int difficulty3;
    private static String currentMessage;
    private static String serverHost;
    private static int dialogTimer;
    private static boolean isReset;
    private static int mode;
    private static int[] extraItems;
    private static int redrawFlag;
    private static int clearFlag;
    private static SpriteSheet font;
    private static SpriteSheet buttonFont;
    private static SpriteSheet[] sprites;
    static String appName;

    public final synchronized void paint(Graphics graphics) {
        if (!dirty) {
            return;
        }
        dirty = false;
        switch (mode2) {
            case 0:
                if (background == null) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 240, 320);
                    break;
                }
                drawProgress(screenGraphics, 280, cursorRow2, 17);
                graphics.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
                break;
            case 1:
                graphics.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
                if (frameCount2 >= 0) {
                    drawProgress(graphics, 280, cursorRow2, 63);
                }
                if (cursorRow2 == -2) {
                    if (!isSoundPlaying() && frameCounter % 20 == 0) {
                        playEffect(4, 1);
                    }
                    // blinking prompt
                    if (frameCounter % 10 < 5) {
                        sprites[9].setPalette(2);
                        sprites[9].drawFrame(graphics, 0, 120, 284, 0, 0, 0);
                        sprites[9].setPalette(0);
                        g_uiLarge.drawString(graphics, lookupText(0, 79), 120, 280, 3);
                    }
                }
                break;
            case 2:
            case 5: { // menu
                if (frameCount2 == -1) {
                    frameCount2 = 0;
                }
                if (clearFlag != 0 || frameCount2 == 0) {
                    Graphics g = screenGraphics;
                    SpriteSheet fnt = g_uiLarge;
                    int savedColor = fnt.getPalette();
                    fnt.setPalette(2);
                    int scrollBarSpace = 0;
                    textX = 120;
                    animFrame4 = credits * 22 + totalExtraLines * (fnt.getLineSpacing() + (fnt.fontMetrics[0] & 0xff));
                    if (credits > visibleItemCount) {
                        animFrame4 = visibleItemCount * 22;
                        scrollBarSpace = 26;
                    }
                    baseY2 = 160 - animFrame4 / 2;
                    if (currentMenu == mainMenu) {
                        baseY2 += 27;
                    } else if (currentMenu == pauseMenu) {
                        baseY2 += 11;
                    } else if (currentMenu == helpMenu) {
                        baseY2 = 171 - animFrame4 / 2 + 16;
                    }
                    String text = "";
                    String title = "";
                    if (currentMenu != helpMenu) {
                        drawBackground();
                    }
                    if (currentMenu == messageMenu) {
                        switch (gameMode) {
                            case 0:
                                text = lookupText(0, 109);
                                title = lookupText(0, 10);
                                break;
                            case 1: {
                                String template = lookupText(0, 110);
                                int star = template.indexOf('*');
                                text = template.substring(0, star) + targetScore + template.substring(star + 1);
                                title = lookupText(0, 11);
                                break;
                            }
                            case 2:
                                text = lookupText(0, 119);
                                title = lookupText(0, 12);
                                break;
                            case 3: {
                                String template = lookupText(0, 117);
                                int star = template.indexOf('*');
                                text = template.substring(0, star) + targetColorCount + template.substring(star + 1);
                                title = lookupText(0, 13);
                                break;
                            }
                            case 4:
                                text = lookupText(0, 113);
                                title = lookupText(0, 14);
                                break;
                            case 5:
                                text = lookupText(0, 120);
                                title = lookupText(0, 15);
                                break;
                            case 6: {
                                title = lookupText(0, 16);
                                String template = lookupText(0, 114);
                                if (choiceMode == 2 && (0x5ca & 1 << difficulty3) != 0) {
                                    template = lookupText(0, 115);
                                } else if ((choiceMode == 5 || choiceMode == 6) && (0xfce & 1 << difficulty3) != 0) {
                                    template = lookupText(0, 115);
                                }
                                int star = template.indexOf('*');
                                String entry = lookupText(0, 209 + difficulty3);
                                String entryName = entry.substring(0, entry.indexOf(':'));
                                text = template.substring(0, star) + entryName + template.substring(star + 1);
                                break;
                            }
                            case 7:
                                text = lookupText(0, 112);
                                title = lookupText(0, 17);
                                break;
                            case 8: {
                                String template = lookupText(0, 111);
                                int star = template.indexOf('*');
                                text = template.substring(0, star) + frameXs[cursorIndex + 1] + template.substring(star + 1);
                                title = lookupText(0, 3);
                                break;
                            }
                            default:
                                break;
                        }
                        int icon = gameMode == 3 ? targetColor : -1;
                        SpriteSheet boxFont = font;
                        int wrapWidth = 216;
                        boxFont.setSpacing(3);
                        if (icon != -1) {
                            wrapWidth -= 60;
                        }
                        short[] lines = boxFont.wrapText(text, wrapWidth);
                        int boxHeight = lines[0] * SpriteSheet.lineHeight + (lines[0] - 1) * boxFont.getLineSpacing() + 20;
                        drawTitledPanel(g, 160 - (boxHeight >> 1), boxHeight, boxFont, title);
                        int textCenterX = 120;
                        if (icon != -1) {
                            textCenterX = 150;
                        }
                        boxFont.drawWrapped(g, text, boxFont.wrapText(text, wrapWidth), textCenterX, panelY + 10, 0, -1, 17);
                        if (icon != -1) {
                            drawCell(g, icon, (textCenterX - (wrapWidth >> 1) - 5 >> 1) + 5, panelY + (boardTop >> 1), false);
                        }
                    } else {
                        if (openedFromGame || !openedFromGame && currentMenu != mainMenu) {
                            title = getMenuText(currentMenu[0] & 0xffff);
                        }
                        if (!title.equals("")) {
                            String header = null;
                            int headerHeight = 0;
                            int savedSpacing = fnt.getLineSpacing();
                            if (currentMenu == languageMenu || currentMenu == soundMenu || currentMenu == difficultyMenu || currentMenu == confirmMenu
                                    || currentMenu == creditsMenu || currentMenu == helpMenu) {
                                if (currentMenu == languageMenu) {
                                    header = lookupText(0, 43);
                                } else if (currentMenu == soundMenu) {
                                    header = lookupText(0, 46);
                                } else if (currentMenu == difficultyMenu) {
                                    header = lookupText(0, 40);
                                } else if (currentMenu == confirmMenu) {
                                    header = lookupText(0, 37);
                                } else if (currentMenu == creditsMenu) {
                                    header = lookupText(0, 335);
                                } else if (currentMenu == helpMenu) {
                                    header = lookupText(0, 52);
                                }
                                fnt.setSpacing(3);
                                fnt.wrapText(header, 216);
                                headerHeight = SpriteSheet.lineBreaks[0] * SpriteSheet.lineHeight
                                        + (SpriteSheet.lineBreaks[0] - 1) * fnt.getLineSpacing() + 12;
                                animFrame4 += headerHeight;
                                baseY2 -= headerHeight >> 1;
                            }
                            drawTitledPanel(g, baseY2 - 4 - 5 - (scrollBarSpace >> 1), animFrame4 + 12 + scrollBarSpace, font, title);
                            if (header != null) {
                                fnt.drawWrapped(g, header, fnt.wrapText(header, 216), 120, baseY2, 0, -1, 17);
                                baseY2 += headerHeight;
                            }
                            fnt.setSpacing(savedSpacing);
                        } else {
                            drawPanel(g, baseY2 - 4 - 5 - (scrollBarSpace >> 1), animFrame4 + 8 + scrollBarSpace);
                        }
                    }
                    if (currentMenu != creditsMenu) {
                        int first = 1;
                        int last = currentMenu.length - 3;
                        if (credits > visibleItemCount) {
                            last = (first = firstVisibleItem) + visibleItemCount - 1;
                        }
                        int row = 0;
                        for (int index = first; index <= last; index++) {
                            int entry = currentMenu[index];
                            // hidden entries take no row
                            if ((entry & 0x20000) != 0) {
                                if (credits > visibleItemCount) {
                                    last++;
                                }
                            } else if ((entry & 0x20000) == 0) {
                                int lineDelta;
                                int lineOffset;
                                if ((lineDelta = lineOffsets[index] - lineOffsets[index - 1]) == 0) {
                                    lineOffset = lineOffsets[index] * ((fnt.getLineSpacing() + fnt.fontMetrics[0]) & 0xff);
                                } else {
                                    lineOffset = lineOffsets[index - 1] * ((fnt.getLineSpacing() + fnt.fontMetrics[0]) & 0xff)
                                            + lineDelta * ((fnt.getLineSpacing() + fnt.fontMetrics[0]) & 0xff) / 2;
                                }
                                String label = getMenuText(entry & 0xffff);
                                if (label.equals(lookupText(0, 9))) {
                                    fnt.setPalette(1);
                                } else {
                                    fnt.setPalette(savedColor);
                                }
                                if (label.equals(lookupText(0, 5)) || label.equals(lookupText(0, 5)) || label.equals(lookupText(0, 4))
                                        || label.equals(lookupText(0, 3)) || label.equals(lookupText(0, 2))) {
                                    SellaNia.TrialOverlay.drawLockIcon(g, textX + (textX >> 1), baseY2 + row * 22 + lineOffset - 2, 240, 320);
                                }
                                if (!isReset && label.equals(lookupText(0, 1))) {
                                    lookupText(0, 73);
                                } else {
                                    fnt.drawString(g, label, textX, baseY2 + row * 22 + lineOffset, 17);
                                }
                                row++;
                            }
                        }
                        fnt.setPalette(savedColor);
                    }
                    updateScroll();
                    clearFlag = 0;
                }
                graphics.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
                if (currentMenu != creditsMenu) {
                    drawMenu(graphics, false, g_uiLarge);
                    break;
                }
                drawLabel(graphics, font, lookupText(0, 336), 1);
                break;
            }
            case 4:
                if (!hasSelection()) {
                    paintScreen(graphics);
                }
                if (isPlayable()) {
                }
                break;
            case 7:
                if (clearFlag != 0) {
                    clearFlag = 0;
                    drawBackground();
                    drawResultPanel(screenGraphics, true);
                    drawBottomBar();
                    drawSoftkeys(screenGraphics, 74, 69);
                }
                if (redrawFlag != 0) {
                    redrawFlag = 0;
                    graphics.drawImage(background, 0, 0, 0);
                    drawResultPanel(graphics, false);
                }
                break;
            case 12:
                paintMenu(graphics);
                break;
            case 15: { // map
                if (clearFlag != 0) {
                    clearFlag = 0;
                    mapSheet.drawPanelSheet(screenGraphics, 0, experience, 1, 45, 237, 226);
                    layerSheet.drawFrame(screenGraphics, 0, 120, 45, 0, 0, 0);
                    if (isMoving) {
                        drawTintedPixels(screenGraphics, mapSheet.frameTable[0][experience], 1, 45, 237, 226,
                                accountBalance < playerLevel ? 1 : 0, scores[currentFace]);
                        if (extraItems != null) {
                            extraItems = null;
                        }
                        layerSheet.drawFrame(screenGraphics, 0, 120, 45, 0, 0, 0);
                    }
                    buttonFont.setPalette(1);
                    buttonFont.drawString(screenGraphics, lookupText(0, 3), 120, 41, 17);
                    buttonFont.setPalette(0);
                }
                graphics.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
                graphics.setClip(0, 0, 240, 320);
                faceSprites.drawFrame(graphics, 0, cursorCol, 160, 0, 0, 0);
                faceSprites.drawFrame(graphics, 1, 120, cursorRow3, 0, 0, 0);
                faceSprites.drawFrame(graphics, 2, cursorCol, cursorRow3, 0, 0, 0);
                if (cursorCol == levelPosX[cameraTargetY] && cursorRow3 == levelPosY[cameraTargetY]) {
                    faceSprites.drawFrame(graphics, 0, frameCounter % 10, cursorCol, cursorRow3, 0, 0, 0);
                }
                tileSheet.drawFrame(graphics, 0, 120 + animOffset, 201, 0, 0, 0);
                cloudLayer.drawFrame(graphics, 0, 120 + animOffset, 201, 0, 0, 0);
                cloudLayer.drawFrame(graphics, 0, frameCounter % 8, 120 + animOffset, 201, 0, 0, 0);
                if (isMoving) {
                    if (gems == 8256) {
                        cloudLayer.drawFrame(graphics, 3, frameCounter % 5, 120 + animOffset, 201, 0, 0, 0);
                    } else {
                        cloudLayer.drawFrame(graphics, 2, frameCounter % 5, 120 + animOffset, 201, 0, 0, 0);
                    }
                } else if (cursorCol == levelPosX[cameraTargetY] && cursorRow3 == levelPosY[cameraTargetY]) {
                    cloudLayer.drawFrame(graphics, 1, frameCounter % 8, 120 + animOffset, 201, 0, 0, 0);
                }
                if (isUnlocked(bonusLevel)) {
                    iconSprites.setPalette(0);
                } else {
                    iconSprites.setPalette(1);
                }
                iconSprites.drawFrame(graphics, bonusLevel, 120 + animOffset, 201, 0, 0, 0);
                if (cursorCol == levelPosX[cameraTargetY] && cursorRow3 == levelPosY[cameraTargetY] && animOffset == 0) {
                    String name = lookupText(0, 158 + 2 * cameraTargetY);
                    font.measureText(name);
                    font.drawString(graphics, name, 120, 179, 17);
                    String description = lookupText(0, 158 + 2 * cameraTargetY + 1);
                    if (!isUnlocked(cameraTargetY)) {
                        description = lookupText(0, 226);
                    }
                    int savedColor = font.getPalette();
                    font.setPalette(1);
                    font.drawString(graphics, description, 120, 273, 17);
                    font.setPalette(savedColor);
                }
                drawWorld(graphics);
                break;
            }
            case 18: {
                if (clearFlag != 0) {
                    clearSprites();
                    clearFlag = 0;
                    font.setSpacing(5);
                    drawBackground();
                    String text = null;
                    String title = lookupText(0, 22);
                    int frame = 0;
                    if (cardRank != -1) {
                        text = "\u0001\u0002" + lookupText(0, 178) + '\u0001' + '\u00ff' + lookupText(0, 158 + 2 * cardRank);
                        iconSprites.getBounds(anchorPoints, 8 + cardRank, 0, 0, 0, 0, 0);
                    } else if (bonusSlot != -1) {
                        text = "\u0001\u0002" + lookupText(0, 176) + '\u0001' + '\u00ff' + lookupText(0, bonusSlot);
                        switch (bonusSlot) {
                            case 10:
                                frame = 0;
                                break;
                            case 11:
                                frame = 1;
                                break;
                            case 12:
                                frame = 2;
                                break;
                            case 13:
                                frame = 3;
                                break;
                            case 14:
                                frame = 4;
                                break;
                            case 15:
                                frame = 5;
                                break;
                            case 16:
                                frame = 6;
                                break;
                            default:
                                break;
                        }
                        sprites[29].getBounds(anchorPoints, frame, 0, 0, 0, 0, 0);
                    }
                    int boxTop = measureItemBox(160, 222, font, title, font, text, 216, 3,
                            cardRank != -1 ? iconSprites : sprites[29],
                            cardRank != -1 ? 8 + cardRank : frame, false, 0, 10, true, -1, -1, false);
                    int[] bounds = new int[4];
                    if (cardRank != -1) {
                        iconSprites.getBounds(bounds, 8 + cardRank, 0, 0, 0, 0, 0);
                    } else {
                        sprites[29].getBounds(bounds, frame, 0, 0, 0, 0, 0);
                    }
                    int iconHeight = bounds[3] - bounds[1] >> 8;
                    Sprite popupSprite = new Sprite(0, 25, sprites[13], 2, 120, boxTop - (iconHeight >> 1), 8960);
                    insertSprite(popupSprite, 0);
                    activateSprite(popupSprite);
                }
                if (redrawFlag != 0) {
                    redrawFlag = 0;
                    graphics.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
                    int savedColor = font.getPalette();
                    font.setPalette(1);
                    drawLabel(graphics, font, lookupText(0, 79), 1);
                    font.setPalette(savedColor);
                }
                drawWorld(graphics);
                break;
            }
            case 19:
                if (clearFlag != 0) {
                    clearFlag = 0;
                    drawBackground();
                    cursorPos = keyTable[blinkRate << 1];
                    paintSubmenu(graphics);
                    drawBottomBar();
                    drawSoftkeys(screenGraphics, 67, 74);
                }
                graphics.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
                if (cursorPos == 198) {
                    drawResultPanel(graphics, false);
                    break;
                }
                if (cursorPos == 200) {
                    paintItemDescription(graphics, false);
                }
                break;
            case 22:
                drawMainScreen(graphics);
                break;
            case 41:
                if (clearFlag != 0) {
                    SellaNia.TrialOverlay.drawPanel(graphics, 0, 0, 240, 320, 50, 200, 0, 6150140, true);
                }
                break;
            default:
                break;
        }

        // dialog box over every screen except the menus
        if (hasSelection() && mode2 != 2 && mode2 != 5) {
            int centerX = 0;
            int wrapWidth = 216;
            if (dialogIcon != -1) {
                wrapWidth -= 60;
            }
            if (dialogTimer == 3 || dialogTimer == 6) {
                centerX = 120 + dialogOffsetX;
                if (iconMargin != 0) {
                    centerX += iconMargin >> 1;
                }
            }
            int textLeft = centerX;
            if (dialogTimer == 6) {
                int width = 216;
                if (dialogIcon != -1) {
                    width -= 60;
                }
                textLeft -= width >> 1;
            }
            int textY = dialogY;
            String text = dialogText;
            if (dialogType == 2 || dialogType == 4) {
                text = dialogChoices[dialogPage];
                layoutDialogText();
            }
            if (dialogReady) {
                int halfWidth = dialogDrawWidth / 2;
                int savedColor = font.getPalette();
                font.setPalette(1);
                drawPanelFull(screenGraphics, dialogY - halfWidth, dialogDrawWidth, true, font, currentMessage, true, false);
                font.setPalette(savedColor);
                if (dialogType != 2 && dialogType != 4) {
                    font.setSpacing(5);
                    font.drawWrapped(screenGraphics, text, lineBreaks, textLeft, textY, 0, -1, dialogTimer);
                }
                dialogReady = false;
            }
            graphics.drawImage(background, 0, 0, 0);
            if (dialogType == 2 || dialogType == 4) {
                font.setSpacing(5);
                font.drawWrapped(graphics, text, lineBreaks, textLeft, textY, 0, -1, dialogTimer);
            }
            if (dialogIcon != -1) {
                int iconX = (centerX - (wrapWidth >> 1) - 5 >> 1) + 5;
                drawCell(graphics, dialogIcon, iconX, dialogY, false);
                drawTileMarker(graphics, dialogIcon, iconX, dialogY);
            }
            if (serverHost != null) {
                drawLabel(graphics, font, serverHost, 1);
            }
            graphics.setClip(0, 0, 240, 320);
            if (dialogButton != -1 && dialogStage == 2 && dialogButton == 1000) {
                popup.x = centerX << 8;
                popup.y = dialogY - buttonMargin / 2 << 8;
                popup.advance();
                popup.drawWithColor(graphics);
            }
            drawEffects(graphics);
        }
        if (betLocked) {
            sprites[8].drawFrame(graphics, highlightMode, frameCounter % 45, 120, 160, 0, 0, 0);
        }
        if (mode2 != 12 && mode2 != 15 && mode2 != 7 && mode2 != 19) {
            if (mode2 == 22 && mode == 5) {
                sprites[8].drawFrame(graphics, 4, frameCounter % 45, 120, 160, 0, 0, 0);
            }
        } else {
            sprites[8].drawFrame(graphics, 3, frameCounter % 45, 120, 160, 0, 0, 0);
        }
        if (dirty2) {
            if (badgeLeftId != -1) {
                sprites[8].drawFrame(graphics, badgeLeftId, frameCounter % badgeLeftPeriod, 120, badgeBaseY, 0, 0, 0);
            }
            if (badgeRightId != -1) {
                sprites[8].drawFrame(graphics, badgeRightId, frameCounter % badgeRightPeriod, 120, badgeRightY, 0, 0, 0);
            }
        }
        if (mode2 == 22 && mode == 1 || mode2 == 4 && state == 21 || mode2 == 4 && (state == 8 || state == 36)
                || mode2 == 4 && state == 19 || mode2 == 4 && state == 6) {
            if (effectActive) {
                if (mode2 == 4 && (state == 19 || state == 6)) {
                    applyClip(graphics);
                }
                drawHitboxes(graphics);
                m_back.drawWithColor(graphics);
                if (m_back.isAtEnd()) {
                    effectActive = false;
                } else {
                    m_back.stepOrStop();
                }
                if (mode2 == 4 && (state == 19 || state == 6)) {
                    graphics.setClip(0, 0, 240, 320);
                }
            }
        }

        // error overlay
        Font debugFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        graphics.setClip(0, 0, 240, 320);
        if (ErrorHolder.errorMessage != null || ErrorHolder.error != null) {
            graphics.setFont(debugFont);
            graphics.setColor(0xFFFF0000);
            graphics.drawString("v" + appName, 5, 5, Graphics.TOP | Graphics.LEFT);
            graphics.drawString(ErrorHolder.errorMessage, 5, 20, Graphics.TOP | Graphics.LEFT);
            graphics.drawString("[" + ErrorHolder.error + "]", 5, 35, Graphics.TOP | Graphics.LEFT);
            ErrorHolder.error.printStackTrace();
            ErrorHolder.error = null;
            ErrorHolder.errorMessage = null;
        }
    }

    /**
     * Full-screen Canvas that keeps all its state in statics. Drawing uses fixed 240x320 coordinates,
     * with the softkey bar in the bottom 30 pixels.
     */
	private static int[] levelMenu;
	private static int[] currentMenu;
	private static int selectedItem;
	private static byte[] lineOffsets;
	private static byte totalExtraLines;
	private static int maxItemWidth;
	private static int firstVisibleItem;
	private static int visibleItemCount;
	private static int selectableItemCount;
	private static int selectDelay;
	private static int[] stateStack;
	private static int[][] menuStack;
	private static int[] selectionStack;
	private static int stackDepth;
	private static boolean openedFromGame;
	private static int lastLeftSoftkey;
	private static int lastRightSoftkey;
	private static boolean softkeysDrawn;
	private static int softkeyLayout;
	private static int primaryIconFrame;
	private static int primaryIconWidth;
	private static int secondaryIconFrame;
	private static int secondaryIconWidth;
	private static boolean screenDrawn;
	private static int scrollArrow;
	private static int scrollArrowFrame;
	private static int rightSoftkey;
	private static int leftSoftkey;
	private static boolean altBackground;
	private static int currentStage;
	private static int stageCellX;
	private static int stageCellY;
	private static int playMode;
	private static int unlockedLevels;
	private static int hudMode;
	private static boolean dialogVisible;
	private static boolean resultVisible;
	private static Sprite[] menuSprites;
	private static int remainingCount;
	private static boolean savedGameAvailable;
	private static int keyState;
	private static int pendingCommand;
	private static int scrollChanged;

	private static void setMode(int gameState) {
		GameLogic.mode2 = gameState;
		// Uses -1 here, where push and pop use 0. Clearing the drawn flags forces a full repaint
		// of the screen and softkeys.
		frameCount2 = -1;
		softkeysDrawn = false;
		screenDrawn = false;
	}

	private static void pushState() {
		// The depth is raised before the write, so each entry sits at the new stackDepth, and
		// popState reads it back from there.
		stackDepth++;
		stateStack[stackDepth] = mode2;
		menuStack[stackDepth] = currentMenu;
		selectionStack[stackDepth] = selectedItem;
		// A pushed screen starts at its first item, and popState restores the old selection.
		selectedItem = 1;
		frameCount2 = 0;
	}

	private static void popMenu() {
		mode2 = stateStack[stackDepth];
		// setMenu runs before stackDepth is decremented, so the entry being restored still counts
		// when setMenu looks for state 4 on the stack.
		setMenu(menuStack[stackDepth], selectionStack[stackDepth]);
		stackDepth--;
		frameCount2 = 0;
		stopSound();
		softkeysDrawn = false;
		screenDrawn = false;
	}

	private static void showMenu(int[] menu) {
		pushState();
		setMenu(menu, 1);
		stopSound();
	}

	// Item flags: 0x20000 hidden, 0x80000 not selectable, 0x10000 locked.
	private static void setMenu(int[] currentMenu, int selectedItem) {
		// Menu layout: index 0 is not an item, items run from 1 to length - 3, and the last two
		// entries are the right and left softkey texts. The low 16 bits of an item are its text
		// id.
		frameCount2 = 0;
		openedFromGame = false;
		for (int i = 0; i <= stackDepth; i++) {
			if (stateStack[i] == 4) {
				openedFromGame = true;
				break;
			}
		}
		if (currentMenu == levelMenu) {
			for (int i = 0; i < levelMenu.length - 3; i++) {
				// Bit i of unlockedLevels unlocks level item i + 1, and a clear bit sets the
				// locked flag.
				if ((unlockedLevels & 1 << i) == 0) {
					levelMenu[i + 1] |= 0x10000;
				} else {
					levelMenu[i + 1] &= ~0x10000;
				}
			}
		}
		lineOffsets[0] = 0;
		totalExtraLines = 0;
		int[] lineBreaks = new int[20];
		maxItemWidth = 0;
		GameLogic.currentMenu = currentMenu;
		GameLogic.selectedItem = selectedItem;
		credits = 0;
		selectableItemCount = 0;
		for (int i = 1; i <= GameLogic.currentMenu.length - 3; i++) {
			if ((GameLogic.currentMenu[i] & 0x20000) == 0) {
				credits++;
				if ((GameLogic.currentMenu[i] & 0x80000) == 0) {
					selectableItemCount++;
					int item;
					String text = getMenuText((item = GameLogic.currentMenu[i]) & 0xffff);
					// lineOffsets is cumulative: each entry adds the item's line count minus one
					// to the previous entry. For example, items of 2, 1 and 3 lines give 1, 1, 3.
					lineOffsets[i] = (byte) (lineOffsets[i - 1] + (SpriteSheet.splitLines(text, 0, text.length(), '\n', lineBreaks) - 1));
					totalExtraLines = lineOffsets[i];
					font.measureText(text);
					if (SpriteSheet.textWidth > maxItemWidth) {
						maxItemWidth = SpriteSheet.textWidth;
					}
				}
			}
		}
		if (selectableItemCount > 0) {
			// Skips hidden (0x20000) and unselectable (0x80000) items, wrapping to item 1. The
			// guard above keeps this from looping forever when nothing can be selected.
			while ((GameLogic.currentMenu[GameLogic.selectedItem] & 0xa0000) != 0) {
				if (++GameLogic.selectedItem > GameLogic.currentMenu.length - 3) {
					GameLogic.selectedItem = 1;
				}
			}
		}
		visibleItemCount = 5;
		updateScroll();
		rightSoftkey = GameLogic.currentMenu[GameLogic.currentMenu.length - 2];
		leftSoftkey = GameLogic.currentMenu[GameLogic.currentMenu.length - 1];
	}

	private static void drawBottomBar() {
		// Limits drawing to the bottom 30-pixel bar of the 240x320 screen, then restores the full
		// clip so later drawing isn't cut off.
		screenGraphics.setClip(0, 290, 240, 30);
		drawSoftkeyBarBackground();
		screenGraphics.setClip(0, 0, 240, 320);
	}

	private static void drawSoftkeyBarBackground() {
		int firstIcon = -1;
		int secondIcon = -1;
		primaryIconFrame = -1;
		secondaryIconFrame = -1;
		if (altBackground) {
			backdrops[2].drawFrame(screenGraphics, 0, 120, 0, 0, 0, 0);
		} else {
			backdrops[2].drawFrame(screenGraphics, 1, 120, 0, 0, 0, 0);
		}
		int stageFrame = 0;
		// Frame 0 is the default. Only the listed cells of stages 1 to 7 switch to frames 2 and
		// up.
		switch (currentStage) {
			case 1:
				if (stageCellX == 6 && stageCellY == 6) {
					stageFrame = 2;
					break;
				}
				if (stageCellX == 5 && stageCellY == 6) {
					stageFrame = 3;
					break;
				}
				if (stageCellX == 6 && stageCellY == 5) {
					stageFrame = 4;
				}
				break;
			case 2:
				if (stageCellX == 6 && stageCellY == 7) {
					stageFrame = 2;
					break;
				}
				if (stageCellX == 6 && stageCellY == 6) {
					stageFrame = 3;
					break;
				}
				if (stageCellX == 7 && stageCellY == 6) {
					stageFrame = 4;
				}
				break;
			case 3:
				if (stageCellX == 6 && stageCellY == 6) {
					stageFrame = 2;
					break;
				}
				if (stageCellX == 7 && stageCellY == 6) {
					stageFrame = 3;
				}
				break;
			case 4:
				if (stageCellX == 6 && stageCellY == 6) {
					stageFrame = 2;
					break;
				}
				if (stageCellX == 6 && stageCellY == 5) {
					stageFrame = 3;
					break;
				}
				if (stageCellX == 5 && stageCellY == 6) {
					stageFrame = 4;
					break;
				}
				if (stageCellX == 7 && stageCellY == 6) {
					stageFrame = 5;
					break;
				}
				if (stageCellX == 6 && stageCellY == 7) {
					stageFrame = 6;
					break;
				}
				if (stageCellX == 4 && stageCellY == 4) {
					stageFrame = 7;
					break;
				}
				if (stageCellX == 5 && stageCellY == 4) {
					stageFrame = 8;
					break;
				}
				if (stageCellX == 5 && stageCellY == 5) {
					stageFrame = 9;
				}
				break;
			case 5:
				if (stageCellX == 6 && stageCellY == 6) {
					stageFrame = 2;
				}
				break;
			case 6:
				if (stageCellX == 6 && stageCellY == 7) {
					stageFrame = 2;
				}
				break;
			case 7:
				if (stageCellX == 4 && stageCellY == 4) {
					stageFrame = 2;
					break;
				}
				if (stageCellX == 5 && stageCellY == 4) {
					stageFrame = 3;
					break;
				}
				if (stageCellX == 4 && stageCellY == 5) {
					stageFrame = 4;
					break;
				}
				if (stageCellX == 6 && stageCellY == 4) {
					stageFrame = 5;
					break;
				}
				if (stageCellX == 4 && stageCellY == 6) {
					stageFrame = 6;
					break;
				}
				if (stageCellX == 6 && stageCellY == 6) {
					stageFrame = 7;
					break;
				}
				if (stageCellX == 7 && stageCellY == 6) {
					stageFrame = 8;
					break;
				}
				if (stageCellX == 6 && stageCellY == 7) {
					stageFrame = 9;
				}
				break;
			default:
				break;
		}
		backdrops[0].drawFrame(screenGraphics, stageFrame, 120, 171, 0, 0, 0);
		// The overlay is skipped in play mode 6 and while a dialog or result is visible.
		if (playMode != 6 && !dialogVisible && !resultVisible) {
			sprites[11].drawFrame(screenGraphics, 5, 120, 160, 0, 0, 0);
		}
		switch (hudMode) {
			case 0:
				secondIcon = 8;
				break;
			case 1:
			case 2:
			case 3:
				firstIcon = 7;
				secondIcon = 8;
				break;
			case 5:
				firstIcon = 7;
				break;
			case 6:
			case 9:
				secondIcon = 8;
				break;
			case 7:
				if (remainingCount > 0) {
					firstIcon = 7;
				}
				secondIcon = 8;
				break;
			case 8:
				firstIcon = 5;
				secondIcon = 6;
				break;
			default:
				break;
		}
		if (firstIcon != -1) {
			sprites[6].drawFrame(screenGraphics, firstIcon, 120, 160, 0, 0, 0);
			if (firstIcon == 5) {
				sprites[7].drawFrame(screenGraphics, 5, 120, 160, 0, 0, 0);
				primaryIconWidth = 56;
			} else {
				sprites[7].drawFrame(screenGraphics, 7, 120, 160, 0, 0, 0);
				primaryIconWidth = 45;
			}
			// hudMode 2 and 3 record frame 18 instead of the drawn icon. The -1 set at the top
			// means no icon.
			if (hudMode != 2 && hudMode != 3) {
				primaryIconFrame = firstIcon;
			} else {
				primaryIconFrame = 18;
			}
		}
		if (secondIcon != -1) {
			sprites[6].drawFrame(screenGraphics, secondIcon, 120, 160, 0, 0, 0);
			if (secondIcon == 6) {
				sprites[7].drawFrame(screenGraphics, 6, 120, 160, 0, 0, 0);
				secondaryIconWidth = 45;
			} else {
				sprites[7].drawFrame(screenGraphics, 8, 120, 160, 0, 0, 0);
				secondaryIconWidth = 45;
			}
			secondaryIconFrame = secondIcon;
		}
	}

	// A softkey value of 74 means the key has no label.
	private static void drawSoftkeys(Graphics graphics, int rightKey, int leftKey) {
		int rightCopy = rightKey;
		int left = leftKey;
		int right = rightCopy;
		softkeysDrawn = true;
		if (lastLeftSoftkey != left || lastRightSoftkey != right) {
			lastLeftSoftkey = left;
			lastRightSoftkey = right;
			// Layout 0 has both labels, 1 has only the right one, and 2 covers left-only and
			// neither.
			if (left != 74 && right != 74) {
				softkeyLayout = 0;
			} else if (right != 74) {
				softkeyLayout = 1;
			} else {
				softkeyLayout = 2;
			}
		}
		if (left != 74 && right != 74) {
			sprites[6].drawFrame(graphics, 0, 120, 160, 0, 0, 0);
			sprites[7].drawFrame(graphics, 0, 120, 160, 0, 0, 0);
		} else if (right != 74) {
			sprites[6].drawFrame(graphics, 1, 120, 160, 0, 0, 0);
			sprites[7].drawFrame(graphics, 1, 120, 160, 0, 0, 0);
		} else {
			sprites[6].drawFrame(graphics, 2, 120, 160, 0, 0, 0);
			if (mode2 == 2 && (currentMenu == mainMenu || currentMenu == pauseMenu)) {
				sprites[7].drawFrame(graphics, 9, 120, 160, 0, 0, 0);
			} else {
				sprites[7].drawFrame(graphics, 2, 120, 160, 0, 0, 0);
			}
		}
		int savedPalette = font.getPalette();
		if (left != 74) {
			// Label 32 is drawn in palette 1, and the previous palette is restored afterwards so
			// later text is unaffected.
			if (left == 32) {
				font.setPalette(1);
			}
			font.drawString(graphics, lookupText(0, left), 5, 314, 36);
			if (left == 32) {
				font.setPalette(savedPalette);
			}
		}
		if (right != 74) {
			if (right == 32) {
				font.setPalette(1);
			}
			font.drawString(graphics, lookupText(0, right), 235, 314, 40);
			if (right == 32) {
				font.setPalette(savedPalette);
			}
		}
	}

	private static void drawMenu(Graphics graphics, boolean focused, SpriteSheet sheet) {
		if (selectableItemCount <= 0) {
			return;
		}
		int visibleIndex = selectedItem;
		for (int item = firstVisibleItem; item < selectedItem; item++) {
			if ((currentMenu[item] & 0x20000) != 0) {
				visibleIndex--;
			}
		}
		// The row counts only shown items from firstVisibleItem. For example, first visible 3,
		// selected 5 and item 4 hidden give row 2.
		int row = visibleIndex - (firstVisibleItem - 1);
		int entry = currentMenu[selectedItem];
		int extraLines;
		int centerY;
		if ((extraLines = lineOffsets[row] - lineOffsets[row - 1]) > 0) {
			// The & 0xff applies to the whole sum, since + binds tighter than &. A multi-line item
			// is centred by adding half of its own extra lines to the lines above it.
			centerY = baseY2 + row * 22 + lineOffsets[row - 1] * (sheet.getLineSpacing() + sheet.fontMetrics[0] & 0xff) + extraLines * (sheet.getLineSpacing() + sheet.fontMetrics[0] & 0xff) / 2;
		} else {
			centerY = baseY2 + row * 22 + lineOffsets[row] * (sheet.getLineSpacing() + sheet.fontMetrics[0] & 0xff);
		}
		int cursorY = centerY - 22;
		// Arrows appear only when the list overflows the window. After a move, the arrow for that
		// direction plays four frames, then both idle arrows cycle with frameCounter.
		if (credits > visibleItemCount) {
			if (scrollArrow != -1) {
				if (scrollArrow == 2) {
					sprites[11].drawFrame(graphics, scrollArrow, scrollArrowFrame % 4, 120, panelY + 7, 0, 0, 0);
					if (++scrollArrowFrame >= 4) {
						scrollArrow = -1;
					}
				} else if (scrollArrow == 3) {
					sprites[11].drawFrame(graphics, scrollArrow, scrollArrowFrame % 4, 120, panelY + boardTop - 13, 0, 0, 0);
					if (++scrollArrowFrame >= 4) {
						scrollArrow = -1;
					}
				}
			} else {
				try {
					sprites[11].drawFrame(graphics, 0, frameCounter % 4, 120, panelY + 7, 0, 0, 0);
					sprites[11].drawFrame(graphics, 1, frameCounter % 4, 120, panelY + boardTop - 13, 0, 0, 0);
				} catch (Exception ignored) {}
			}
		}
		SpriteSheet itemFont = sheet;
		int itemEntry = entry;
		int itemY = cursorY;
		int itemOffset = 0;
		Graphics itemGraphics = graphics;
		String text = getMenuText(itemEntry & 0xffff);
		int savedPalette = itemFont.getPalette();
		itemFont.setPalette(0);
		sprites[9].drawFrame(itemGraphics, 0, 120, itemY + 8, 0, 0, 0);
		// Without a saved game, the item showing text 1 is relabelled with text 73.
		if (!savedGameAvailable && text.equals(lookupText(0, 1))) {
			text = lookupText(0, 73);
		}
		itemFont.drawString(itemGraphics, text, textX, itemY, 17);
		if (text.equals(lookupText(0, 9))) {
			sprites[9].setPalette(1);
			itemFont.setPalette(1);
		} else {
			sprites[9].setPalette(0);
			itemFont.setPalette(0);
		}
		if (text.equals(lookupText(0, 5)) || text.equals(lookupText(0, 5)) || text.equals(lookupText(0, 4)) || text.equals(lookupText(0, 3))
				|| text.equals(lookupText(0, 2))) {
			SellaNia.TrialOverlay.drawLockIcon(itemGraphics, textX + (textX >> 1), itemY - 2, 240, 320);
		}
		itemFont.setPalette(savedPalette);
		if (currentMenu == mainMenu) {
			int leftX = random(80);
			int leftY = random(100);
			int rightX = random(45) + 185;
			int rightY = random(200);
			int spawnRightX = rightX;
			int spawnLeftY = leftY;
			int spawnLeftX = leftX;
			Graphics spriteGraphics = graphics;
			for (int index = 0; index < 2; index++) {
				if (menuSprites[index].isAtEnd()) {
					if (index % 2 == 0) {
						// Positions are stored shifted left by 8 bits, so x 80 becomes 20480. A
						// sprite respawns only after its animation finishes.
						menuSprites[index].x = spawnLeftX << 8;
						menuSprites[index].y = spawnLeftY << 8;
					} else {
						menuSprites[index].x = spawnRightX << 8;
						menuSprites[index].y = rightY << 8;
					}
					menuSprites[index].setFrame(0);
				} else {
					menuSprites[index].update();
				}
				menuSprites[index].render(spriteGraphics);
			}
		}
		if (currentMenu == levelMenu && (entry & 0x10000) != 0) {
			String lockedText = lookupText(0, 179);
			int savedSpacing = font.getLineSpacing();
			// Line spacing and palette change only for this note, which wraps at 206 pixels; both
			// are restored afterwards.
			font.setSpacing(3);
			font.wrapText(lockedText, 206);
			int savedNotePalette = font.getPalette();
			font.setPalette(1);
			font.drawWrapped(graphics, lockedText, SpriteSheet.lineBreaks, 120, 282, 0, -1, 33);
			font.setPalette(savedNotePalette);
			font.setSpacing(savedSpacing);
		}
	}

	// Items 25, 27 and 29 show one of several texts depending on the current setting.
	private static String getMenuText(int textId) {
		// Sound on shows text 25 and off shows 26, and vibration likewise shows 27 or 28. For 29,
		// difficulty is added, so difficulty 2 gives text 31.
		if (textId == 25) {
			return lookupText(0, soundEnabled ? textId : textId + 1);
		}
		if (textId == 27) {
			return lookupText(0, allowHigh ? textId : textId + 1);
		}
		if (textId == 29) {
			return lookupText(0, textId + hintState);
		}
		return lookupText(0, textId);
	}

	private static void updateSoftkeys() {
		rightSoftkey = currentMenu[currentMenu.length - 2];
		leftSoftkey = currentMenu[currentMenu.length - 1];
		// On a locked item, a softkey with text 68 is hidden by turning it into 74.
		if ((currentMenu[selectedItem] & 0x10000) != 0) {
			if (rightSoftkey == 68) {
				rightSoftkey = 74;
			}
			if (leftSoftkey == 68) {
				leftSoftkey = 74;
			}
		}
		drawBottomBar();
		drawSoftkeys(screenGraphics, rightSoftkey, leftSoftkey);
	}

	private static void updateScroll() {
		int half = visibleItemCount / 2;
		if (credits > visibleItemCount) {
			int counted = 1;
			int item;
			// Puts the selection mid-window: up to half the window (2 of 5) of shown items above
			// it, then fills below, then takes more from above if the list ends early. With 8
			// shown items and item 8 selected, the window becomes items 4 to 8.
			for (item = selectedItem - 1; item > 0 && counted - 1 < half; item--) {
				if ((currentMenu[item] & 0x20000) == 0) {
					counted++;
				}
			}
			int first = item + 1;
			for (int next = selectedItem + 1; next <= currentMenu.length - 3 && counted < visibleItemCount; next++) {
				if ((currentMenu[next] & 0x20000) == 0) {
					counted++;
				}
			}
			for (; counted < visibleItemCount && first > 1; first--) {
				if ((currentMenu[first - 1] & 0x20000) == 0) {
					counted++;
				}
			}
			// scrollChanged is raised only when the first visible item actually moves.
			if (first != firstVisibleItem) {
				firstVisibleItem = first;
				scrollChanged = 1;
				return;
			}
		} else {
			firstVisibleItem = 1;
		}
	}

	private static void updateMenu() {
		// While a chosen item is pending, all input is ignored. The command runs on the third call
		// after the choice.
		if (selectDelay > 0) {
			if (--selectDelay == 0) {
				executeCommand(currentMenu[selectedItem]);
			}
			return;
		}
		// Sets all eight level bits, so the rebuild below unlocks every level item.
		if (codeEntered && currentMenu == levelMenu) {
			unlockedLevels = 255;
			scrollChanged = -1;
			pendingCommand = -1;
			setMenu(levelMenu, 1);
			mouthPos = 0;
			return;
		}
		if (selectableItemCount > 0) {
			int previousItem = selectedItem;
			if ((keyState & 0x404) != 0) {
				// Same skip rule as setMenu. Moving up from the first item wraps to the last, and
				// moving down from the last wraps to item 1.
				do {
					if (--selectedItem <= 0) {
						selectedItem = currentMenu.length - 3;
					}
				} while ((currentMenu[selectedItem] & 0xa0000) != 0);
				scrollArrow = 2;
				scrollArrowFrame = 0;
				updateScroll();
			} else if ((keyState & 0x900) != 0) {
				do {
					if (++selectedItem > currentMenu.length - 3) {
						selectedItem = 1;
					}
				} while ((currentMenu[selectedItem] & 0xa0000) != 0);
				scrollArrow = 3;
				scrollArrowFrame = 0;
				updateScroll();
			}
			if (previousItem != selectedItem) {
				updateSoftkeys();
			}
		}
		// Softkeys are checked before the select keys, so a softkey press wins. Select does
		// nothing on a locked item.
		if ((keyState & 0x8000) != 0) {
			if (rightSoftkey != 74) {
				executeCommand(rightSoftkey);
				return;
			}
		} else if ((keyState & 0x10000) != 0) {
			if (leftSoftkey != 74) {
				executeCommand(leftSoftkey);
				return;
			}
		} else if ((keyState & 0x4020) != 0 && (currentMenu[selectedItem] & 0x10000) == 0 && selectableItemCount > 0) {
			onItemChosen(currentMenu[selectedItem] & 0xffff);
			// The command itself runs once this delay counts down at the top of updateMenu.
			selectDelay = 3;
		}
	}

	private static void onItemChosen(int item) {
		if (item != 68 && item != 25 && item != 56 && item != 57) {
			// The item sound plays only when no state 4 is on the stack, and never for items 68,
			// 25, 56 and 57.
			if (!openedFromGame) {
				int sound = 5;
				playEffect(5, 1);
			}
			return;
		}
	}

    /**
     * Canvas that draws the game screens and dispatches menu actions; all state is held in static
     * fields, so every instance shares one game.
     */
    private static boolean[] flags;
    private static int mode2;
    private static int[] mainMenu;
    private static int[] pauseMenu;
    private static int[] languageMenu;
    private static int[] moreMenu;
    private static int[] bonusMenu;
    private static int[] resetMenu;
    private static int[] modesMenu;
    private static int bet;
    private static int actionState;
    private static int leftAnimFrame;
    private static int fadeAlpha;
    private static int fadeStep;
    private static int fadeTimer;
    private static int hintPosition;
    private static int boardOffsetX;
    private static int badgeRightY;
    private static int bonusPoints;
    private static int cursorX;
    private static int bufferLength;
    private static int bufferOffset;
    private static boolean won;
    private static int choice5;
    private static boolean doubled;
    private static int[] tileStates;
    static int clockTicks;
    private static int hintState;
    private static boolean pendingStop;
    private static int bestCombo;
    private static boolean hudDirty;
    private static boolean allowHigh;
    private static byte[][] libRaw;
    private static short[][] libIndex;
    private static SpriteSheet bgMeshF;

    /**
     * Runs the item in the low 16 bits of action. Case 41 calls back in with item 4 to reopen a
     * submenu. The pop loops below only end if each popMenu lowers fadeLevel.
     */
    private static void executeCommand(int action) {
        // bit 16 marks a disabled menu entry
        if ((action & 0x10000) != 0) {
            return;
        }
        int itemId = action & 0xffff;
        switch (itemId) {
            case 0:
            case 71:
                initMenuState();
                showMenu(helpMenu);
                selectedItem = 2;
                return;
            case 1:
            case 8:
                gameMode = 0;
                resetTransition();
                stopSound();
                clearFlag = -1;
                redrawFlag = -1;
                // The first Play with hints on and no stop pending goes to mode 7 instead. While
                // pendingStop stays set, later Play selections reach beginPlay directly.
                if (!pendingStop && hintState != 0) {
                    pendingStop = true;
                    resetTransition();
                    setMode(7);
                    phaseTicks = 0;
                    redrawFlag = -1;
                    clearFlag = -1;
                    return;
                }
                beginPlay();
                return;
            case 2:
                openSubmenu();
                return;
            case 4:
                openSubmenu();
                return;
            case 5:
                openSubmenu();
                return;
            case 6:
                openMenu(3, 0, 6);
                return;
            case 7:
                Cache.primary = null;
                Cache.secondary = null;
                showMenu(resetMenu);
                selectedItem = 2;
                return;
            case 9:
                GloftGLMH.exitRequested = true;
                quitFlag = true;
                return;
            case 10:
                openSubmenu();
                return;
            case 11:
                openSubmenu();
                return;
            case 12:
                openSubmenu();
                return;
            case 13:
                resetTransition();
                gameMode = 3;
                // dataBuffer must hold at least gameMode + 1 entries, here up to index 5.
                bonusLevel = dataBuffer[gameMode];
                beginPlay();
                return;
            case 14:
                openSubmenu();
                return;
            case 15:
                resetTransition();
                gameMode = 5;
                bonusLevel = dataBuffer[gameMode];
                won = false;
                beginPlay();
                return;
            case 16:
                openSubmenu();
                return;
            case 17:
                openSubmenu();
                return;
            case 18:
                openMenu(1, 3, 18);
                return;
            case 19:
                openMenu(6, 15, 130);
                return;
            case 20:
                openMenu(2, 8, 20);
                return;
            case 22:
                openSubmenu();
                return;
            case 24:
                showMenu(creditsMenu);
                selectedItem = 2;
                return;
            case 25:
                // The assignment inside the test toggles the flag and then tests the new value:
                // turning sound on plays sound 5, turning it off stops it.
                if (soundEnabled = !soundEnabled) {
                    playEffect(5, 1);
                } else {
                    stopSound();
                }
                frameCount2 = 0;
                return;
            case 27:
                // Toggles allowHigh; a sound plays only when the flag turns on.
                if (allowHigh = !allowHigh) {
                    playEffect(-1, 1);
                }
                frameCount2 = 0;
                return;
            case 29:
                // Cycles hintState through 0, 1, 2 and back to 0.
                hintState = (hintState + 1) % 3;
                frameCount2 = 0;
                return;
            case 32:
                if (openedFromGame) {
                    resetTransition();
                    blinkRate = 0;
                    redrawFlag = -1;
                    clearFlag = -1;
                    cursorX = 5;
                    setMode(19);
                    // Half the key table, for example 10 entries give 5; the popup below gets the
                    // same count.
                    bonusPoints = keyTable.length / 2;
                    return;
                }
                openMenu(0, keyTable.length / 2, 32);
                return;
            case 33:
                showMenu(optionsMenu);
                return;
            case 34:
                startTransition(0);
                popMenu();
                redrawFlag = -1;
                clearFlag = -1;
                // Every one of the 49 tile states is set to 2 so the whole board is repainted.
                for (int k = 0; k < 49; k++) {
                    tileStates[k] = 2;
                }
                // Nothing runs after the switch, so break here acts like return.
                break;
            case 35:
                showMenu(modesMenu);
                selectedItem = 2;
                return;
            case 36:
                showMenu(moreMenu);
                selectedItem = 2;
                return;
            case 38:
                if (gameMode == 7) {
                    bufferOffset += clockTicks;
                    if (clockTicks > bestCombo) {
                        bestCombo = clockTicks;
                    }
                }
                quitFlag = true;
                return;
            case 39:
            case 67:
                if (mode2 == 15 || mode2 == 21) {
                    stopSound();
                }
                startTransition(2);
                popMenu();
                // The test is repeated against mode2 as it stands after the transition and pop.
                if (mode2 == 15 || mode2 == 21) {
                    stopSound();
                }
                if (mode2 == 15) {
                    drawBackground();
                }
                redrawFlag = -1;
                clearFlag = -1;
                for (int k = 0; k < 49; k++) {
                    tileStates[k] = 2;
                }
                // Back on the mainMenu menu, sound stops and frameCount2 is set to -1.
                if (currentMenu == mainMenu) {
                    stopSound();
                    frameCount2 = -1;
                    return;
                }
                break;
            case 41:
                {
                    selectionStack[stackDepth] = selectedItem;
                    // Read before the two pops, while fadeLevel still indexes this menu level.
                    int savedCursor = selectionStack[stackDepth];
                    popMenu();
                    popMenu();
                    executeCommand(4);
                    // Reopening through item 4 resets the cursor, so the saved position is put
                    // back afterwards.
                    selectedItem = savedCursor;
                    redrawFlag = -1;
                    startTransition(0);
                    return;
                }
            case 42:
                popMenu();
                redrawFlag = -1;
                startTransition(0);
                return;
            case 44:
            case 54:
                {
                    setupSprites(5);
                    // In the bonusMenu menu this item only clears doubled and leaves the menus
                    // open.
                    if (currentMenu == bonusMenu) {
                        doubled = false;
                        return;
                    }
                    if (gameMode == 7) {
                        bufferOffset += clockTicks;
                        if (clockTicks > bestCombo) {
                            bestCombo = clockTicks;
                        }
                    }
                    if (currentMenu == helpMenu) {
                        // Both effects are stepped to completion in place before the menus close.
                        for (int k = 0; k < 2; k++) {
                            while (!menuSprites[k].isAtEnd()) {
                                menuSprites[k].update();
                            }
                        }
                    }
                    prepareMenuExit();
                    // Pops every level, leaving no menu open; item 47 below stops at level 0
                    // instead.
                    while (stackDepth >= 0) {
                        popMenu();
                    }
                    break;
                }
            case 45:
                // Only in bonusMenu are the upper levels closed first; either way the single pop of
                // item 51 follows.
                if (currentMenu == bonusMenu) {
                    doubled = false;
                    prepareMenuExit();
                    while (stackDepth >= 1) {
                        popMenu();
                    }
                }
                // falls through
            case 51:
                popMenu();
                redrawFlag = -1;
                startTransition(0);
                return;
            case 47:
                {
                    setupSprites(5);
                    if (gameMode == 7) {
                        bufferOffset += clockTicks;
                        if (clockTicks > bestCombo) {
                            bestCombo = clockTicks;
                        }
                    }
                    prepareMenuExit();
                    while (stackDepth >= 1) {
                        popMenu();
                    }
                    break;
                }
            case 48:
                prepareMenuExit();
                popMenu();
                return;
            case 50:
                resetKeys();
                popMenu();
                popMenu();
                return;
            case 53:
                {
                    popMenu();
                    // The clock is zeroed before the score reset and the switch to mode 4. In game
                    // mode 0 the tutorial check ends the action.
                    clockTicks = 0;
                    resetScore();
                    setMode(4);
                    redrawFlag = -1;
                    clearFlag = -1;
                    resetKeys();
                    if (gameMode == 0) {
                        checkTutorial(2);
                        return;
                    }
                    break;
                }
            case 56:
                {
                    // Items 56 and 57 differ only in whether sound starts enabled; both redraw and
                    // go to mode 1.
                    soundEnabled = true;
                    drawMenu(screenGraphics, false, g_uiLarge);
                    setMode(1);
                    return;
                }
            case 57:
                {
                    soundEnabled = false;
                    drawMenu(screenGraphics, false, g_uiLarge);
                    setMode(1);
                    break;
                }
            case 60:
                // Clears bit 16 on entries 1 to length - 3, then sets it only on the current
                // language, so that entry alone is marked disabled. With 9 entries, indices 1 to 6
                // map to items 61 to 66.
                for (int k = 1; k <= languageMenu.length - 3; k++) {
                    languageMenu[k] &= ~0x10000;
                }
                languageMenu[hintPosition + 1] |= 0x10000;
                showMenu(languageMenu);
                // Cursor starts on the current language, one past its index.
                selectedItem = 1 + hintPosition;
                return;
            case 61:
            case 62:
            case 63:
            case 64:
            case 65:
            case 66:
                // Items 61 to 66 give language index 0 to 5. The string table is reloaded only
                // when the choice differs from the current one.
                if (itemId - 61 != hintPosition) {
                    int language;
                    hintPosition = language = itemId - 61;
                    String suffix = "";
                    // Index 0 uses EN, 2 uses SP, 5 uses BR; other indices leave the suffix empty.
                    switch (language) {
                        case 0:
                            suffix = "EN";
                            break;
                        case 2:
                            suffix = "SP";
                            break;
                        case 5:
                        case 6:
                            suffix = "BR";
                            break;
                        default:
                            break;
                    }
                    // Slot 0 of the string library is dropped before the new language table is
                    // loaded into it.
                    libIndex[0] = null;
                    libRaw[0] = null;
                    openLib(new StringBuffer().append("/s").append(suffix).toString(), true);
                    loadLibrary(0, getLibData(0, false), getLibData(1, false));
                    setMenu(currentMenu, selectedItem);
                    redrawFlag = -1;
                    clearFlag = -1;
                }
                // Opened from the animFrames menu, the choice closes that menu at once. Otherwise
                // the list stays open with the new language marked.
                if (currentMenu == soundMenu) {
                    hudDirty = true;
                    popMenu();
                    return;
                }
                for (int k = 1; k <= languageMenu.length - 3; k++) {
                    languageMenu[k] &= ~0x10000;
                }
                languageMenu[hintPosition + 1] |= 0x10000;
                return;
            case 68:
                // Only with a positive bet. The highlighted entry's id is taken without its flag
                // bit.
                if (bet > 0) {
                    executeCommand(currentMenu[selectedItem] & 0xffff);
                    actionState = 3;
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Blinks: drawn on two of every four frames. Placed just above the bottom of the last panel
     * drawn, using the panelY and boardTop that drawPanelFull stored.
     */
    private static void drawLabel(Graphics graphics, SpriteSheet labelFont, String text, int unused) {
        if (frameCounter % 4 < 2) {
            int offset = 0;
            if (mode2 == 4 && (state == 45 || state == 46))
                offset = 19;
            else if (mode2 == 2 && currentMenu == bonusMenu)
                offset = 32;
            // The font's palette is switched to 1 only for this text and then restored.
            short[] lines = labelFont.wrapText(text, 230);
            int palette = labelFont.getPalette();
            labelFont.setPalette(1);
            // Anchor 33 is HCENTER | BOTTOM. With panelY 100 and boardTop 120 and no offset, the
            // baseline is at 222.
            labelFont.drawWrapped(graphics, text, lines, 120, panelY + boardTop + 34 - 12 - offset, 0, -1, 33);
            labelFont.setPalette(palette);
        }
    }

    /**
     * Always centres the box at y 160 with height capped at 222, line spacing 3 and padding 10. A
     * page number other than -1 switches on the large footer and the plain style.
     */
    private static int drawItemBox(Graphics graphics, int left, int top, SpriteSheet titleFont, String title, SpriteSheet textFont, String text, int textWidth, int spacing, SpriteSheet iconSheet, int iconFrame, boolean reserveIconSpace, int extra, int page, int pageCount) {
        return measureItemBox(160, 222, titleFont, title, textFont, text, textWidth, 3, iconSheet, iconFrame, reserveIconSpace, 0, 10, page != -1, page, pageCount, page != -1);
    }

    /**
     * Sizes the box from icon, text, padding and extra height, draws the panel, icon, text and
     * page footer, and returns the height used.
     */
    private static int measureItemBox(int centerY, int maxHeight, SpriteSheet titleFont, String title, SpriteSheet textFont, String text, int textWidth, int lineSpacing, SpriteSheet iconSheet, int iconFrame, boolean reserveIconSpace, int extraHeight, int padding, boolean largeFooter, int page, int pageCount, boolean plain) {
        int iconHeight = 0;
        if (iconFrame != -1) {
            int[] bounds = new int[4];
            iconSheet.getBounds(bounds, iconFrame, 0, 0, 0, 0, 0);
            // Subtraction binds tighter than the shift, so the frame height is shifted right by 8
            // as a whole.
            iconHeight = bounds[3] - bounds[1] >> 8;
        } else if (reserveIconSpace) {
            iconHeight = 0;
            int[] bounds = new int[4];
            // reserve room for the tallest frame of the sheet
            for (int frame = 0; frame < iconSheet.frames.length; frame++) {
                iconSheet.getBounds(bounds, frame, 0, 0, 0, 0, 0);
                if (bounds[3] - bounds[1] >> 8 > iconHeight)
                    iconHeight = bounds[3] - bounds[1] >> 8;
            }
        }
        if (lineSpacing != -1)
            textFont.setSpacing(lineSpacing);
        textFont.wrapText(text, textWidth);
        // Lines times line height plus the gaps between them; for example 3 lines of 12 px with
        // spacing 3 give 36 + 6 = 42.
        int textHeight = SpriteSheet.lineBreaks[0] * SpriteSheet.lineHeight + (SpriteSheet.lineBreaks[0] - 1) * textFont.getLineSpacing();
        int gaps = 2;
        if (iconFrame != -1 || reserveIconSpace)
            gaps++;
        // For example padding 10 with an icon gives 3 gaps: 30 + 30 icon + 42 text = 102, which
        // the minimum then raises to 175.
        int height = padding * gaps + iconHeight + extraHeight + textHeight;
        if (height > maxHeight)
            height = maxHeight;
        // The minimum is applied after the cap, so it wins when maxHeight is below 175.
        if (height < 175)
            height = 175;
        int palette = titleFont.getPalette();
        if (titleFont.equals(font))
            titleFont.setPalette(1);
        drawPanelFull(screenGraphics, centerY - (height >> 1), height, title != null, titleFont, title, largeFooter, plain);
        titleFont.setPalette(palette);
        if (iconFrame != -1)
            iconSheet.drawFrame(screenGraphics, iconFrame, 120, (height - padding - textHeight >> 1) + centerY - (height >> 1) - (iconHeight >> 1), 0, 0, 0);
        // Wrapped again because SpriteSheet.lineBreaks is shared static state, and drawing a titled
        // panel wraps the title into it.
        textFont.wrapText(text, textWidth);
        // Text is bottom-anchored one padding above the lower edge of the box.
        textFont.drawWrapped(screenGraphics, text, SpriteSheet.lineBreaks, 120, centerY + (height >> 1) - padding, 0, -1, 33);
        if (page != -1 && pageCount > 1) {
            int pagePalette = titleFont.getPalette();
            if (titleFont.equals(font))
                titleFont.setPalette(1);
            titleFont.drawString(screenGraphics, new StringBuffer().append(page).append(" / ").append(pageCount).toString(), 120, centerY + (height >> 1) + 34 - 12, 33);
            titleFont.setPalette(pagePalette);
            sprites[11].drawFrame(screenGraphics, 4, 120, centerY + (height >> 1) + 34 - 30, 0, 0, 0);
        }
        return height;
    }

    private static void drawTitledPanel(Graphics graphics, int y, int height, SpriteSheet titleFont, String title) {
        drawPanelBody(graphics, y, height, true, titleFont, title, false);
    }

    private static void drawPanel(Graphics graphics, int y, int height) {
        drawPanelBody(graphics, y, height, false, null, null, false);
    }

    private static void drawPanelBody(Graphics graphics, int y, int height, boolean hasTitle, SpriteSheet titleFont, String title, boolean largeFooter) {
        drawPanelFull(graphics, y, height, hasTitle, titleFont, title, largeFooter, false);
    }

    private static void drawPanelFull(Graphics graphics, int y, int height, boolean hasTitle, SpriteSheet titleFont, String title, boolean largeFooter, boolean plain) {
        // The unadjusted y and height are kept for drawLabel and for the plain style's mesh lines
        // below.
        boardTop = height;
        panelY = y;
        int topBadge = -1;
        int bottomBadge = -1;
        int leftEdge = -1;
        int rightEdge = -1;
        int topInset = 0;
        int bottomInset = 0;
        int left = 0;
        int width = 240;
        if (!plain) {
            left = 5;
            width = 230;
            if ((mode2 == 2 && currentMenu == mainMenu) || (mode2 == 5 && currentMenu == pauseMenu) || mode2 == 22) {
                leftEdge = 18;
                rightEdge = 19;
            } else {
                leftEdge = 16;
                rightEdge = 17;
            }
            if (!hasTitle) {
                topBadge = 12;
                topInset = 4;
            } else {
                topBadge = 9;
                topInset = 34;
            }
            if (!largeFooter) {
                if ((mode2 == 2 && currentMenu == mainMenu) || (mode2 == 5 && currentMenu == pauseMenu) || mode2 == 22) {
                    if (mode2 == 22 && mode != 5)
                        bottomBadge = 40;
                    else
                        bottomBadge = 13;
                    bottomInset = 4;
                } else {
                    bottomBadge = 11;
                    bottomInset = 6;
                }
            } else {
                bottomBadge = 10;
                bottomInset = 34;
            }
        } else if (mode2 == 4 && (state == 45 || state == 46)) {
            topBadge = 14;
            topInset = 16;
            bottomBadge = 15;
            bottomInset = 16;
        }
        // Top badges grow the panel upward and bottom badges grow it downward. For example y 100
        // and height 150 with badges 9 and 11 become y 66 and height 190, while the filled area
        // stays at 100 to 250.
        int titleOffset = 9;
        if (topBadge == 9) {
            height += 34;
            y -= 34;
            badgeLeftPeriod = 50;
        } else if (topBadge == 12) {
            height += 4;
            y -= 4;
            badgeLeftPeriod = 49;
        } else if (topBadge == 14) {
            height += 16;
            y -= 16;
            titleOffset = -8;
            badgeLeftPeriod = 45;
        }
        if (bottomBadge == 10) {
            height += 34;
            badgeRightPeriod = 50;
        } else if (bottomBadge == 11) {
            height += 6;
            badgeRightPeriod = 48;
        } else if (bottomBadge != 13 && bottomBadge != 39 && bottomBadge != 40) {
            if (bottomBadge == 15) {
                height += 16;
                badgeRightPeriod = 45;
            }
        } else {
            height += 4;
            badgeRightPeriod = 49;
        }
        if (!hasSelection() && (mode2 != 4 || (state != 45 && state != 46 && state != 8 && state != 36 && state != 21)) && mode2 != 18 && (mode2 != 2 || currentMenu != itemsMenu))
            drawTintedImage(screenGraphics, background, left, y + topInset, width, height - topInset - bottomInset);
        else {
            // One pixel shorter than the image case, except in the itemsMenu menu.
            int fillHeight = height - topInset - bottomInset - 1;
            if (mode2 == 2 && currentMenu == itemsMenu)
                fillHeight++;
            fillPattern(screenGraphics, left, y + topInset, width, fillHeight);
        }
        if (!plain) {
            // Edge frames are tiled every 10 px, clipped to the content area. The clip is then
            // reset to the full 240 x 320 screen.
            graphics.setClip(left, y + topInset, width, height - topInset - bottomInset);
            for (int rowY = y + topInset; rowY < y + height - bottomInset; rowY += 10) {
                sprites[6].drawFrame(graphics, leftEdge, 120, rowY, 0, 0, 0);
                sprites[6].drawFrame(graphics, rightEdge, 120, rowY, 0, 0, 0);
            }
            graphics.setClip(0, 0, 240, 320);
        } else if (mode2 != 4 || (state != 45 && state != 46)) {
            sprites[6].drawFrame(graphics, 3, 120, 160, 0, 0, 0);
            sprites[7].drawFrame(graphics, 3, 120, 160, 0, 0, 0);
            bgMeshF.drawFrame(graphics, 0, 120, panelY, 0, 0, 0);
            bgMeshF.drawFrame(graphics, 0, 120, panelY + boardTop - 1, 0, 0, 0);
        }
        if (topBadge != -1) {
            badgeBaseY = y;
            sprites[6].drawFrame(graphics, topBadge, 120, badgeBaseY, 0, 0, 0);
            badgeLeftId = topBadge;
            dirty2 = true;
        }
        if (bottomBadge != -1) {
            badgeRightY = y + height - bottomInset - 1;
            sprites[6].drawFrame(graphics, bottomBadge, 120, badgeRightY, 0, 0, 0);
            // Badges 39 and 40 are drawn but recorded as no badge.
            if (bottomBadge != 39 && bottomBadge != 40)
                badgeRightId = bottomBadge;
            else
                badgeRightId = -1;
            dirty2 = true;
        }
        if (hasTitle) {
            short[] lines = titleFont.wrapText(title, width);
            int palette = titleFont.getPalette();
            if (titleFont.equals(font))
                titleFont.setPalette(1);
            // Non-plain titles hang 12 px below the top badge (HCENTER | TOP). Plain titles sit
            // bottom-anchored titleOffset above panelY, or 8 px below it in states 45 and 46.
            if (!plain)
                titleFont.drawWrapped(graphics, title, lines, 120, y + 12, 0, -1, 17);
            else
                titleFont.drawWrapped(graphics, title, lines, 120, panelY - titleOffset, 0, -1, 33);
            titleFont.setPalette(palette);
        }
    }

    private static void drawBackground() {
        if (mode2 == 18) {
            sprites[1].drawFrame(screenGraphics, 0, 0, 0, 0, 0, 0);
            if (bonusSlot != -1)
                sprites[21].drawFrame(screenGraphics, 0, 0, 0, 0, 0, 0);
        } else if (mode2 == 4 || mode2 == 5) {
            sprites[1].drawFrame(screenGraphics, 0, 0, 0, 0, 0, 0);
            if (mode2 == 4 && state != 8 && state != 36 && state != 21)
                drawBoard(screenGraphics);
            else if (state == 8 || state == 36)
                sprites[21].drawFrame(screenGraphics, 0, 0, 0, 0, 0, 0);
        } else if (mode2 == 2 && (currentMenu == mainMenu || currentMenu == confirmMenu))
            sprites[0].drawFrame(screenGraphics, 0, 0, 0, 0, 0, 0);
        else {
            sprites[1].drawFrame(screenGraphics, 0, 0, 0, 0, 0, 0);
            if (mode2 == 15) {
                sprites[6].drawFrame(screenGraphics, 3, 120, 160, 0, 0, 0);
                sprites[7].drawFrame(screenGraphics, 3, 120, 160, 0, 0, 0);
                // The footer's second frame depends on whether cameraTargetY is unlocked.
                if (isUnlocked(cameraTargetY))
                    drawSoftkeys(screenGraphics, 67, 68);
                else
                    drawSoftkeys(screenGraphics, 67, 74);
            }
        }
    }

    /**
     * A value of -1 hides that overlay. While shown, fadeAlpha or fadeTimer is the animation
     * length and must not be zero, or the modulo throws ArithmeticException.
     */
    private static void drawCursors(Graphics graphics) {
        if (leftAnimFrame != -1)
            sprites[8].drawFrame(graphics, leftAnimFrame, frameCounter % fadeAlpha, 120, 160, 0, 0, 0);
        if (fadeStep != -1)
            sprites[8].drawFrame(graphics, fadeStep, frameCounter % fadeTimer, 120, 160, 0, 0, 0);
    }

    /**
     * Palettes of sprite sheets 35, 7 and 6 are freed and rebuilt only when they differ from the
     * requested one. Sheet 35 may be absent. g_tintColors must have an entry at index palette.
     */
    private static void setupSprites(int palette) {
        if (sprites[35] != null && sprites[35].getPalette() != palette) {
            sprites[35].freePalette(sprites[35].getPalette());
            sprites[35].setRegion(palette, 0, -1, -1);
            sprites[35].setPalette(palette);
        }
        sprites[1].setPalette(palette);
        if (sprites[7].getPalette() != palette) {
            sprites[7].freePalette(sprites[7].getPalette());
            sprites[7].setRegion(palette, 0, -1, -1);
            sprites[7].setPalette(palette);
        }
        if (sprites[6].getPalette() != palette) {
            sprites[6].freePalette(sprites[6].getPalette());
            sprites[6].setRegion(palette, 0, -1, -1);
            sprites[6].setPalette(palette);
        }
        setFillColor(g_tintColors[palette]);
    }

    private static String detectLocale() {
        hintPosition = 0;
        // Needs the locale property set with at least two characters; otherwise substring throws.
        String language = System.getProperty("microedition.locale").substring(0, 2);
        // Every label is compared, so the last match wins; with no match hintPosition stays 0.
        for (int i = 0; i < labels.length; i++) {
            if (language.compareTo(labels[i]) == 0)
                hintPosition = i;
        }
        // A match on labels[1] returns SP, though hintPosition is still 1.
        if (language.compareTo(labels[1]) == 0)
            return "SP";
        return labels[hintPosition];
    }

    /**
     * Canvas for loading, message popups and menu pages. All state is static, so every instance shares
     * it.
     */
    private static int barColors[];
    private static boolean isBlockerAt[];
    private static int heldKeys;
    private static int cellSize;
    private static int boardLeft;
    private static boolean gameOver;
    private static int levelIds[];
    private static int bitMasks[];
    private static int blinkTimer;
    private static byte controlMode;
    private static int dragCol;
    private static int colOffsets[];
    private static int handSuits[];
    static boolean accumulate;
    private static int animTicks;
    private static Sprite bullets[];
    private static int channelVolumes[];
    private static byte dictBuffer[];
    private static byte clearFlags[];
    private static int clearIndex;
    private static byte codeBuffer[];
    private static int lastBank;
    private static byte distanceBuffer[];
    private static int channelStarts[];
    private static int missCount;
    private static int noteOffset;
    private static int floodCount;
    private static int chordRoot;
    private static int chordType;
    private static int bassNote;
    private static int drumPattern;
    private static int ammo;
    private static int leadVolume;
    private static int bassVolume;
    private static int drumVolume;
    private static byte revealedFlags[];
    private static int activeTile;
    private static boolean cacheDirty;
    private static String audioMimeTypes[];
    private static int colorBuffer[];
    private static byte bitmapData[];
    private static SpriteSheet bgMeshA;
    private static SpriteSheet bgMeshB;
    private static SpriteSheet bgMeshC;
    private static SpriteSheet bgMeshD;
    private static SpriteSheet bgMeshE;
    private static boolean codeEntered;
    private static String appPropKey;

    private static void advanceLoad()
    {
        // advanceLoad is a staged loader: frameCount2 selects the stage, and cursorRow2 counts
        // calls until stage 11 sets it to -2.
        cursorRow2++;
        switch(frameCount2)
        {
        case 0: // '\0'
            {
                sprites[0].drawFrame(screenGraphics, 0, 0, 0, 0, 0, 0);
                drawTintedImage(screenGraphics, background, 0, 298, 240, 16);
                font.drawString(screenGraphics, lookupText(0, 234), 120, 300, 17);
            }
            return;

        case 1: // '\001'
            {
                appName = ((MIDlet)AppController.game).getAppProperty(appPropKey);

                openLib("/snd", true);
                players = new Player[36];
                int idx = 0;
                do
                {
                    if(idx >= players.length)
                        break;
                    byte data[] = getLibData(idx, false);
                    ByteArrayInputStream stream = new ByteArrayInputStream(data);
                    // The first 4 sounds use audioMimeTypes[1] and the rest use [2]. A failing
                    // sound is reported and its slot stays null, and loading continues with the
                    // next one.
                    int mimeIndex = 1;
                    if(idx >= 4)
                        mimeIndex = 2;
                    try
                    {
                        players[idx] = Manager.createPlayer(stream, audioMimeTypes[mimeIndex]);
                        players[idx].realize();
                        players[idx].prefetch();
                    }
                    catch(Exception ex)
                    {
                        ErrorHolder.report(ex, (new StringBuffer()).append("LoadSound(").append(idx).append(")").toString());
                    }
                    idx++;
                } while(true);
                colorBuffer[1] = 3;
                colorBuffer[18] = 3;
                colorBuffer[19] = 3;
                colorBuffer[20] = 3;
                colorBuffer[21] = 3;
                colorBuffer[22] = 3;
                colorBuffer[14] = 3;
                colorBuffer[15] = 3;
                colorBuffer[12] = 3;
                colorBuffer[11] = 2;
                colorBuffer[17] = 2;
                colorBuffer[8] = 2;
                colorBuffer[16] = 2;
                colorBuffer[9] = 2;
                colorBuffer[13] = 2;
                closeLib();
                openLib("/d2", true);
            }
            return;

        case 2: // '\002'
            {
                // Sheets 0..21 come from "/d2" at their own index, 22..28 from "/d3" at index-22,
                // 29 from "/d4" at index-29, and 30..45 from "/d5" at index-30. A slot that is
                // already filled is skipped, but heldKeys still advances.
                if(heldKeys < 22)
                {
                    if(sprites[heldKeys] == null)
                    {
                        sprites[heldKeys] = new SpriteSheet();
                        sprites[heldKeys].load(getLibData(heldKeys, false), 0);
                        if(isBlockerAt[heldKeys])
                        {
                            for(int i = 0; i < sprites[heldKeys].spriteCount; i++)
                                sprites[heldKeys].setRegion(i, 0, -1, -1);

                            sprites[heldKeys].finish();
                        } else
                        if(heldKeys == 17)
                        {
                            bgMeshE = new SpriteSheet();
                            bgMeshE.loadPair(getLibData(16, false), 0, getLibData(17, false), 0);
                        } else
                        if(heldKeys == 19)
                        {
                            bgMeshF = new SpriteSheet();
                            bgMeshF.loadPair(getLibData(18, false), 0, getLibData(19, false), 0);
                        }
                    }
                    heldKeys++;
                    // Stepping frameCount2 back makes this stage run again on the next entry, so
                    // each call loads one sheet and the loading screen can repaint between them.
                    frameCount2--;
                } else
                {
                    closeLib();
                    m_mainAnim = new Sprite(sprites[3], 0, 0, null);
                    m_back = new Sprite(sprites[21], 0, 0, null);
                    openLib("/d3", true);
                }
            }
            return;

        case 3: // '\003'
            {
                if(heldKeys < 29)
                {
                    if(sprites[heldKeys] == null)
                    {
                        sprites[heldKeys] = new SpriteSheet();
                        sprites[heldKeys].load(getLibData(heldKeys - 22, false), 0);
                        if(isBlockerAt[heldKeys])
                        {
                            for(int i = 0; i < sprites[heldKeys].spriteCount; i++)
                                sprites[heldKeys].setRegion(i, 0, -1, -1);

                            sprites[heldKeys].finish();
                        }
                    }
                    heldKeys++;
                    frameCount2--;
                } else
                {
                    closeLib();
                    openLib("/d4", true);
                }
            }
            return;

        case 4: // '\004'
            {
                if(heldKeys < 30)
                {
                    if(sprites[heldKeys] == null)
                    {
                        sprites[heldKeys] = new SpriteSheet();
                        sprites[heldKeys].load(getLibData(heldKeys - 29, false), 0);
                        if(isBlockerAt[heldKeys])
                        {
                            for(int i = 0; i < sprites[heldKeys].spriteCount; i++)
                                if(heldKeys != 29 || i == 0)
                                    sprites[heldKeys].setRegion(i, 0, -1, -1);

                            sprites[heldKeys].finish();
                        }
                    }
                    heldKeys++;
                    frameCount2--;
                } else
                {
                    closeLib();
                    openLib("/d5", true);
                }
            }
            return;

        case 5: // '\005'
            {
                if(heldKeys < 46)
                {
                    if(sprites[heldKeys] == null)
                    {
                        sprites[heldKeys] = new SpriteSheet();
                        sprites[heldKeys].load(getLibData(heldKeys - 30, false), 0);
                        if(isBlockerAt[heldKeys])
                        {
                            for(int i = 0; i < sprites[heldKeys].spriteCount; i++)
                                sprites[heldKeys].setRegion(i, 0, -1, -1);

                            sprites[heldKeys].finish();
                        }
                    }
                    heldKeys++;
                    frameCount2--;
                } else
                {
                    closeLib();
                    openLib("/d12", true);
                    // heldKeys is reused as the counter for the "/d12" stages, so it must restart
                    // at 0 here.
                    heldKeys = 0;
                }
            }
            return;

        case 6: // '\006'
            {
                // Runs while heldKeys, reset to 0 after "/d5", is below 6.
                if(heldKeys < 6)
                {
                    bgMeshA = new SpriteSheet();
                    bgMeshA.load(getLibData(0, false), 0);
                    for(int i = 0; i < bgMeshA.spriteCount; i++)
                        bgMeshA.setRegion(i, 0, -1, -1);

                    bgMeshA.finish();
                    heldKeys++;
                    frameCount2--;
                    return;
                }
            }
            break;

        case 7: // '\007'
            {
                bgMeshB = new SpriteSheet();
                bgMeshB.load(getLibData(1, false), 0);
                bgMeshB.setRegion(0, 0, -1, -1);
                bgMeshB.finish();
            }
            return;

        case 8: // '\b'
            {
                bgMeshC = new SpriteSheet();
                bgMeshC.load(getLibData(2, false), 0);
                bgMeshC.setRegion(0, 0, -1, -1);
                bgMeshC.finish();
            }
            return;

        case 9: // '\t'
            {
                if(bgMeshD == null)
                {
                    bgMeshD = new SpriteSheet();
                    bgMeshD.load(getLibData(3, false), 0);
                    for(int i = 0; i < bgMeshD.spriteCount; i++)
                        bgMeshD.setRegion(i, 0, -1, -1);

                    bgMeshD.finish();
                }
                // Closes "/d12" and frees heldKeys for later use.
                closeLib();
                heldKeys = 0;
            }
            return;

        case 10: // '\n'
            {
                menuSprites = new Sprite[2];
                for(int i = 0; i < 2; i++)
                {
                    // The two effect sprites are placed mirror-wise, one near x 237 and one at
                    // random(240).
                    if(i % 2 == 0)
                        menuSprites[0] = new Sprite(sprites[14], 237, -20, null);
                    else
                        menuSprites[1] = new Sprite(sprites[14], random(240), -20, null);
                    menuSprites[i].setFrame(0);
                }

                bullets = new Sprite[1];
                for(int j = 0; j < 1; j++)
                    bullets[0] = new Sprite(sprites[15], 0, 0, null);

                // Offsets step by 32: 0, 32, … 256.
                for(int k = 0; k < 9; k++)
                    colOffsets[k] = k << 5;

                for(int l = 0; l < 9; l++)
                    handSuits[l] = l << 5;
            }
            break;

        case 11: // '\013'
            {
                cursorRow2 = -2;
                // The loader waits on this stage until some key is pressed.
                if(keyState == 0)
                {
                    frameCount2--;
                    return;
                }
            }
            break;

        case 12: // '\f'
            // Loading ends here: the board is set up and mode 2 begins.
            loadChapter(0, 5);
            setMenu(mainMenu, 2);
            setMode(2);
            break;

        default:
            break;
        }
    }

    private static void drawProgress(Graphics graphics, int kind, int value, int total)
    {
        // A negative value leaves the bar undrawn entirely, frame included.
        if(value < 0)
            return;
        graphics.setColor(0);
        graphics.fillRect(23, 279, 194, 8);
        graphics.setColor(16750615);
        graphics.drawRect(22, 278, 195, 9);
        // total must be nonzero. The fill is proportional to 192 pixels and capped there, so 50 of
        // 100 gives 96 pixels, and anything past total gives the full bar.
        int width = (value * 192) / total;
        if(width > 192)
            width = 192;
        // One line per row, so barColors needs at least 6 entries.
        for(int row = 0; row < 6; row++)
        {
            graphics.setColor(barColors[row]);
            graphics.drawLine(24, row + 280, width + 24, row + 280);
        }
    }

    /**
     * -1 means no time and prints "0:00". For example, 3725 prints "1:02:05" with hours, and
     * "62:05" without, because minutes are then not reduced by the hours.
     */
    private static String formatTime(int time, boolean withHours)
    {
        if(time == -1)
            return "0:00";
        int hours = time / 3600;
        if(withHours)
            time -= hours * 3600;
        int minutes = time / 60;
        int seconds = time % 60;
        String s = "";
        if(withHours)
        {
            s = (new StringBuffer()).append(s).append(hours).toString();
            s = (new StringBuffer()).append(s).append(":").toString();
            if(minutes < 10)
                s = (new StringBuffer()).append(s).append("0").toString();
        }
        s = (new StringBuffer()).append(s).append(minutes).toString();
        s = (new StringBuffer()).append(s).append(":").toString();
        if(seconds < 10)
            s = (new StringBuffer()).append(s).append("0").toString();
        s = (new StringBuffer()).append(s).append(seconds).toString();
        return s;
    }

    private static void drawRow(int y, int textId, String value)
    {
        font.drawString(screenGraphics, lookupText(0, textId), 22, y, 20);
        font.drawString(screenGraphics, value, 218, y, 24);
    }

    private static void drawRowAt(int xOffset, int y, int textId, String value)
    {
        font.drawString(screenGraphics, lookupText(0, textId), xOffset + 22, y, 20);
        font.drawString(screenGraphics, value, 218, y, 24);
    }

    private static void drawLabel(int y, int textId)
    {
        font.drawString(screenGraphics, lookupText(0, textId), 17, y, 20);
    }

    private static void drawMenu()
    {
        switch(blinkRate)
        {
        case 0: // '\0'
            {
                drawRow(78, 88, formatTime(elapsedSeconds, true));
                // Each value is formatted into the shared bitmapData and turned into a String
                // before the next call overwrites it; formatDigits's result is the length used.
                drawRow(95, 89, new String(bitmapData, 0, formatDigits(bassNote, 10, -1)));
                drawRow(112, 90, new String(bitmapData, 0, formatDigits(drumPattern, 10, -1)));
                drawRow(129, 91, new String(bitmapData, 0, formatDigits(noteOffset, 10, -1)));
                drawRow(146, 92, new String(bitmapData, 0, formatDigits(floodCount, 10, -1)));
                drawRow(163, 93, new String(bitmapData, 0, formatDigits(chordRoot, 10, -1)));
                drawRow(180, 94, new String(bitmapData, 0, formatDigits(chordType, 10, -1)));
                drawRow(197, 95, new String(bitmapData, 0, formatDigits(leadVolume, 10, -1)));
                drawRow(214, 96, new String(bitmapData, 0, formatDigits(bassVolume, 10, -1)));
                drawRow(231, 97, new String(bitmapData, 0, formatDigits(drumVolume, 10, -1)));
            }
            return;

        // Page 2 ends at the default return; the fall-through adds nothing.
        case 2: // '\002'
            {
                drawLabel(78, 3);
                drawRow(95, 107, formatAmount(bufferLength));
                drawLabel(129, 2);
                drawRow(146, 107, formatAmount(bufferOffset));
            }
            // fall through
        default:
            return;

        case 1: // '\001'
            {
                drawLabel(74, 98);
                drawRowAt(-5, 91, 99, new String(bitmapData, 0, formatDigits(missCount, 10, -1)));
                // Two-column grid: i % 2 picks the column and i >> 1 the row. For example, i = 3
                // gives icon x 150, value x 218 and y 162. Icons come from sheets 40..45.
                for(int i = 0; i < 6; i++)
                {
                    int iconX = ((i % 2) * 240) / 2 + 30;
                    int valueX = (((i % 2) + 1) * 240) / 2 - 22;
                    int rowY = 125 + (i >> 1) * 37;
                    sprites[i + 40].drawFrame(screenGraphics, 0, iconX, rowY, 0, 0, 0);
                    font.drawString(screenGraphics, new String(bitmapData, 0, formatDigits(channelStarts[i], 10, -1)), valueX, rowY, 10);
                }

                String s = new String(bitmapData, 0, formatDigits(ammo, 10, -1));
                int lines = 1;
                String label = lookupText(0, 100);
                String value = s;
                font.measureText(label);
                int labelWidth = SpriteSheet.textWidth;
                font.measureText(value);
                int valueWidth = SpriteSheet.textWidth;
                // The value read here is written back after drawing, so the temporary spacing of 5
                // does not leak into later text.
                int savedSpacing = font.getLineSpacing();
                font.setSpacing(5);
                // label and value do not fit on one line
                if(labelWidth + valueWidth >= 196)
                {
                    if(labelWidth >= 147)
                    {
                        short lineBreaks[] = font.wrapText(label, 147);
                        font.drawWrapped(screenGraphics, label, lineBreaks, 22, 217, 0, -1, 20);
                        font.drawString(screenGraphics, value, 218, 234, 24);
                    } else
                    {
                        font.drawString(screenGraphics, label, 22, 234, 20);
                        font.drawString(screenGraphics, value, 218, 251, 24);
                    }
                    lines++;
                } else
                {
                    font.drawString(screenGraphics, label, 22, 234, 20);
                    font.drawString(screenGraphics, value, 218, 234, 24);
                }
                font.setSpacing(savedSpacing);
            }
            return;
        }
    }

    private static void updateSelection()
    {
        blinkTimer = 0;
        boardLeft = 0;
        // When a mode's counter reaches 14, its bit (1 << gameMode) is queued in boardOffsetX
        // unless cellSize already records it, and that mode's buffer is cleared. The clearing
        // repeats on every call while the counter stays at 14.
        if(gameMode == 0 && stageLevel == 14)
        {
            if((cellSize & 1) == 0)
                boardOffsetX |= 1;
            for(int i = 0; i < stageCleared.length; i++)
                stageCleared[i] = 0;

        }
        if(gameMode == 1 && scoreLevel == 14)
        {
            if((cellSize & 2) == 0)
                boardOffsetX |= 2;
            for(int i = 0; i < dictBuffer.length; i++)
                dictBuffer[i] = 0;

        }
        if(gameMode == 2 && clearIndex == 14)
        {
            if((cellSize & 4) == 0)
                boardOffsetX |= 4;
            for(int i = 0; i < clearFlags.length; i++)
                clearFlags[i] = 0;

        }
        if(gameMode == 3 && lastBank == 14)
        {
            if((cellSize & 8) == 0)
                boardOffsetX |= 8;
            for(int i = 0; i < codeBuffer.length; i++)
                codeBuffer[i] = 0;

        }
        if(gameMode == 4 && puzzleLevel == 14)
        {
            if((cellSize & 0x10) == 0)
                boardOffsetX |= 0x10;
            for(int i = 0; i < puzzleCleared.length; i++)
                puzzleCleared[i] = 0;

        }
        if(gameMode == 5 && activeTile == 14)
        {
            if((cellSize & 0x20) == 0)
                boardOffsetX |= 0x20;
            for(int i = 0; i < revealedFlags.length; i++)
                revealedFlags[i] = 0;

        }
        if(gameMode == 6 && difficulty3 == 14)
        {
            if((cellSize & 0x40) == 0)
                boardOffsetX |= 0x40;
            for(int i = 0; i < distanceBuffer.length; i++)
                distanceBuffer[i] = 0;

        }
        // Only one pending bit is reported per call, lowest mode first. Moving it from
        // boardOffsetX into cellSize means each mode is announced exactly once, and the rest wait
        // for later calls.
        if(boardOffsetX != 0)
        {
            for(int i = 0; i < 7; i++)
                if((boardOffsetX & 1 << i) != 0)
                {
                    blinkTimer = 1 << i;
                    boardOffsetX &= ~(1 << i);
                    cellSize |= 1 << i;
                    return;
                }

        }
        // Column events come out as 65 + dragCol. They sit above every mode bit (1..64), so
        // drawScreen can tell the two apart, and the column is consumed by resetting it to -1.
        if(dragCol != -1)
        {
            blinkTimer = 65 + dragCol;
            dragCol = -1;
            return;
        }
    }

    private static void drawScreen(Graphics graphics)
    {
        if(clearFlag != 0)
        {
            gameOver = false;
            popup = null;
            clearFlag = 0;
            drawBackground();
            String text = "";
            SpriteSheet icon = null;
            int index = -1;
            // If blinkTimer matches no entry, index stays -1 and icon stays null. On the boardLeft
            // == 0 path, blinkTimer must therefore be one of bitMasks, or levelIds[-1] throws.
            for(int k = 0; k < bitMasks.length; k++)
                if(blinkTimer == bitMasks[k])
                {
                    index = k;
                    icon = sprites[levelIds[index]];
                }

            if(blinkTimer >= 65)
                text = lookupText(0, 177);
            // In the first phase (boardLeft 0), each mode bit has its own message (132, 134 … 142,
            // and 143 for 64). In the second phase the message is 144 + index of the matched mask.
            if(blinkTimer == 1)
            {
                if(boardLeft == 0)
                    text = lookupText(0, 132);
                else
                    text = lookupText(0, 144 + index);
            } else
            if(blinkTimer == 2)
            {
                if(boardLeft == 0)
                    text = lookupText(0, 134);
                else
                    text = lookupText(0, 144 + index);
            } else
            if(blinkTimer == 4)
            {
                if(boardLeft == 0)
                    text = lookupText(0, 136);
                else
                    text = lookupText(0, 144 + index);
            } else
            if(blinkTimer == 8)
            {
                if(boardLeft == 0)
                    text = lookupText(0, 138);
                else
                    text = lookupText(0, 144 + index);
            } else
            if(blinkTimer == 16)
            {
                if(boardLeft == 0)
                    text = lookupText(0, 140);
                else
                    text = lookupText(0, 144 + index);
            } else
            if(blinkTimer == 32)
            {
                if(boardLeft == 0)
                    text = lookupText(0, 142);
                else
                    text = lookupText(0, 144 + index);
            } else
            if(blinkTimer == 64 && boardLeft == 0)
                text = lookupText(0, 143);
            // Column events skip the first phase and go straight to the confirm step.
            if(blinkTimer >= 65)
                boardLeft = 1;
            if(boardLeft == 0)
            {
                int boxHeight = measureItemBox(160, 222, font, lookupText(0, 21), font, text, 216, 3, sprites[levelIds[index]], 0, false, 0, 10, true, -1, -1, false);
                cacheDirty = false;
                int metrics[] = new int[4];
                sprites[levelIds[index]].getBounds(metrics, 0, 0, 0, 0, 0, 0);
                // vertical position of the item icon inside the message box
                int popupY = (boxHeight - 10 - (SpriteSheet.lineBreaks[0] * SpriteSheet.lineHeight + (SpriteSheet.lineBreaks[0] - 1) * font.getLineSpacing()) >> 1) + 160 - (boxHeight >> 1);
                Sprite sprite = new Sprite(0, 25, sprites[13], 2, 120, popupY, 0x2300);
                insertSprite(sprite, 0);
                activateSprite(sprite);
            } else
            {
                gameOver = true;
                if(blinkTimer >= 65)
                {
                    // Recovers the column from 65 + dragCol, so the confirm page uses it as
                    // blinkRate.
                    blinkRate = blinkTimer - 65;
                    showConfirm(text);
                } else
                {
                    measureItemBox(160, 222, font, lookupText(0, 21), font, text, 216, 3, icon, -1, true, 0, 10, true, -1, -1, false);
                    if(icon != null)
                        showPopup(icon, 120, panelY + 10);
                }
            }
        }
        if(redrawFlag != 0)
        {
            redrawFlag = 0;
            // Graphics anchor 20 is TOP|LEFT, so the cached background covers the screen from the
            // origin.
            graphics.drawImage(background, 0, 0, 20);
        }
        if(!effectActive)
            drawWorld(graphics);
        // With a popup up, the background is blitted over the world; the popup itself is only
        // drawn in the second phase.
        if(popup != null)
        {
            graphics.drawImage(background, 0, 0, 20);
            if(boardLeft == 1)
                popup.drawWithColor(graphics);
        }
        if(boardLeft == 0)
            drawLabel(graphics, font, lookupText(0, 336), 1);
        else
            drawLabel(graphics, font, lookupText(0, 79), 1);
    }

    private static void showPopup(SpriteSheet sheet, int x, int y)
    {
        popup = new Sprite(sheet, 120, y, null);
        popup.setFrame(0);
    }

    private static void openMenu(int menuType, int pageCount, int position)
    {
        // Resets channelVolumes to the identity order 0..5 each time a menu opens.
        for(int l = 0; l < 6; l++)
            channelVolumes[l] = l;

        clearSprites();
        stopSound();
        pushState();
        // -1 in both flags requests a full rebuild and a blit on the next drawScreen.
        redrawFlag = -1;
        clearFlag = -1;
        setMode(12);
        blinkRate = 0;
        bonusPoints = pageCount;
        cursorX = menuType;
        cursorPos = position;
        if(menuType == 3)
        {
            bonusPoints = 1;
            // For menu type 3, the page count is 1 plus the number of texts 227..242 that equal
            // "*"; pageCount is ignored.
            for(int i = 0; i < 16; i++)
                if(lookupText(0, 227 + i).compareTo("*") == 0)
                    bonusPoints++;

        }
    }

    private static void updateScreen()
    {
        redrawFlag = -1;
        // 0x1010 moves back one page and 0x2040 forward one, both wrapping within bonusPoints.
        if((keyState & 0x1010) != 0)
        {
            redrawFlag = -1;
            clearFlag = -1;
            blinkRate--;
            if(blinkRate < 0)
                blinkRate = bonusPoints - 1;
        }
        if((keyState & 0x2040) != 0)
        {
            redrawFlag = -1;
            clearFlag = -1;
            blinkRate++;
            if(blinkRate >= bonusPoints)
                blinkRate = 0;
        }
        if(cursorX == 6 && (keyState & 0x900) != 0)
        {
            redrawFlag = -1;
            clearFlag = -1;
            // Menu type 6 also jumps 5 pages at a time and wraps. For example, with 12 pages, page
            // 2 minus 5 gives -3, which becomes 9. bonusPoints must be at least 1, or the %
            // throws.
            blinkRate += 5;
            if(blinkRate >= bonusPoints)
                blinkRate %= bonusPoints;
        }
        if(cursorX == 6 && (keyState & 0x404) != 0)
        {
            redrawFlag = -1;
            clearFlag = -1;
            blinkRate -= 5;
            if(blinkRate < 0)
                blinkRate = bonusPoints + blinkRate;
        }
        if(cursorX == 2 && codeEntered)
        {
            mouthPos = 0;
            // Records the current page as a bit of controlMode. Because controlMode is a byte, the
            // compound assignment narrows the result, so only pages 0..7 can leave a mark.
            controlMode |= 1 << blinkRate;
            redrawFlag = -1;
            clearFlag = -1;
        }
        if(cursorX == 4 && codeEntered)
        {
            // Sets the same cellSize bit that updateSelection treats as already announced, so that
            // mode's message will not be queued again.
            cellSize |= 1 << blinkRate;
            mouthPos = 0;
            redrawFlag = -1;
            clearFlag = -1;
        }
        // 0x8000 leaves the menu by restoring the state saved in openMenu.
        if((keyState & 0x8000) != 0)
        {
            redrawFlag = -1;
            clearFlag = -1;
            popMenu();
        }
        if(cursorX == 0)
            redrawFlag = -1;
        if(cursorX == 4)
        {
            if(popup != null)
                popup.advance();
        }
        if(cursorX == 2)
            pruneSprites();
    }
    // Map positions of the eight level groups
    private static int[] levelPosX = {195, 213, 50, 120, 170, 59, 129, 158};
    private static int[] levelPosY = {236, 114, 71, 246, 105, 85, 143, 66};
    private static int[] pathFrames;
    private static int[] levelGroup;
    private static int tickCount;
    private static int comboCount;
    private static int animFrame3;
    private static byte[] flags2;
    private static byte[] chunkBuffer;
    private static byte[] chunkMask;
    private static int bossPhase;
    private static int moveDirection;
    private static int rank;
    private static int velocityY;
    private static int animSpeed;
    private static boolean musicEnabled;
    private static boolean sfxEnabled;
    private static byte cellLevel;
    private static int cardValue;
    private static int[] cooldowns;
    private static int bitMask;
    private static int levelNumber;
    private static boolean canUnlock;
    private static int delayTicks;

    private static void paintMenu(Graphics graphics) {
        if (clearFlag != 0) {
            cacheDirty = false;
            if (cursorX == 2) {
                clearSprites();
            }
            clearFlag = 0;
            popup = null;
            drawBackground();
            if (cursorX == 0) {
                cursorPos = keyTable[blinkRate << 1];
            }
            if (cursorX == 1 || cursorX == 3) {
                int savedPalette = font.getPalette();
                font.setPalette(1);
                drawPanelFull(screenGraphics, 70, 180, true, font, lookupText(0, cursorPos), true, true);
                if (bonusPoints > 1) {
                    font.drawString(screenGraphics, blinkRate + 1 + " / " + bonusPoints, 120, 272, 33);
                    sprites[11].drawFrame(screenGraphics, 4, 120, 254, 0, 0, 0);
                }
                font.setPalette(savedPalette);
            }
            drawBottomBar();
            drawSoftkeys(screenGraphics, 67, 74);
            switch (cursorX) {
                case 0:
                    paintSubmenu(graphics);
                    break;
                case 1:
                    drawMenu();
                    break;
                case 2:
                    showConfirm((String) null);
                    break;
                case 3:
                    {
                        // Pages are separated by "*" entries in the text table
                        int start = 0;
                        int separators = 0;
                        if (blinkRate != 0) {
                            for (int k = 0; k < 16; k++) {
                                if (lookupText(0, k + 227).compareTo("*") == 0) {
                                    separators++;
                                    if (separators == blinkRate) {
                                        start = k + 1;
                                        break;
                                    }
                                }
                            }
                        }
                        int end = 16;
                        for (int k = start + 1; k < 16; k++) {
                            if (lookupText(0, k + 227).compareTo("*") == 0) {
                                end = k;
                                break;
                            }
                        }
                        String text = "";
                        for (int k = start; k < end; k++) {
                            text = text + lookupText(0, k + 227);
                            if (k == 1) {
                                text = text + " " + appName + " ";
                            }
                            if (k != end - 1) {
                                text = text + "\n";
                            }
                        }
                        font.setSpacing(5);
                        font.drawString(screenGraphics, text, 120, 160, 3);
                        break;
                    }
                case 4:
                    {
                        popup = null;
                        String text = null;
                        int frame = -1;
                        SpriteSheet icon;
                        if ((cellSize & bitMasks[blinkRate]) != 0) {
                            icon = sprites[levelIds[blinkRate]];
                        } else {
                            icon = sprites[28];
                            frame = 0;
                        }
                        switch (blinkRate) {
                            case 0:
                                if ((cellSize & 1) != 0) {
                                    text = lookupText(0, 144 + blinkRate);
                                    break;
                                }
                                text = lookupText(0, 131);
                                break;
                            case 1:
                                if ((cellSize & 2) != 0) {
                                    text = lookupText(0, 144 + blinkRate);
                                    break;
                                }
                                text = lookupText(0, 133);
                                break;
                            case 2:
                                if ((cellSize & 4) != 0) {
                                    text = lookupText(0, 144 + blinkRate);
                                    break;
                                }
                                text = lookupText(0, 135);
                                break;
                            case 3:
                                if ((cellSize & 8) != 0) {
                                    text = lookupText(0, 144 + blinkRate);
                                    break;
                                }
                                text = lookupText(0, 137);
                                break;
                            case 4:
                                if ((cellSize & 0x10) != 0) {
                                    text = lookupText(0, 144 + blinkRate);
                                    break;
                                }
                                text = lookupText(0, 139);
                                break;
                            case 5:
                                if ((cellSize & 0x20) != 0) {
                                    text = lookupText(0, 144 + blinkRate);
                                    break;
                                }
                                text = lookupText(0, 141);
                                break;
                            default:
                                break;
                        }
                        drawItemBox(screenGraphics, 160, 222, font, lookupText(0, cursorPos), font, text, 216, 3, icon, frame, frame == -1, 10, blinkRate + 1, bonusPoints);
                        if (frame == -1) {
                            showPopup(icon, 120, panelY + 10);
                        }
                        break;
                    }
                case 6:
                    paintItemDescription(screenGraphics, true);
                    break;
                default:
                    break;
            }
        }
        if (redrawFlag != 0) {
            redrawFlag = 0;
            graphics.drawImage(background, 0, 0, 20);
            if (cursorX == 0) {
                if (cursorPos == 198) {
                    paintTutorialPage(graphics, false);
                } else if (cursorPos == 200) {
                    paintItemDescription(graphics, false);
                }
            }
            if (popup != null && cursorX == 4) {
                popup.drawWithColor(graphics);
            }
        }
        if (cursorX == 2) {
            drawWorld(graphics);
        }
    }

    private static void showConfirm(String text) {
        if ((controlMode & 1 << blinkRate) == 0) {
            String lockedText = lookupText(0, 179);
            drawItemBox(screenGraphics, 160, 222, font, lookupText(0, cursorPos), font, lockedText, 230, 3, sprites[28], 0, false, 10, blinkRate + 1, bonusPoints);
            return;
        }
        clearSprites();
        redrawFlag = -1;
        openLib("/i" + blinkRate, false);
        SpriteSheet image = new SpriteSheet();
        image.load(getLibData(0, false), 0);
        closeLib();
        int width;
        if (mode2 == 12) {
            text = lookupText(0, 150 + blinkRate);
            width = 230;
        } else {
            width = 216;
            blinkRate = -2;
            bonusPoints = -1;
        }
        int boxY = measureItemBox(160, 222, font, mode2 == 12 ? lookupText(0, cursorPos) : lookupText(0, 20), font, text, width, 3, image, 0, false, 0, 10, true, blinkRate + 1,
                bonusPoints, blinkRate + 1 != -1);
        int[] bounds = new int[4];
        image.getBounds(bounds, 0, 0, 0, 0, 0, 0);
        int height = bounds[3] - bounds[1] >> 8;
        Sprite marker = new Sprite(0, 25, sprites[13], 2, 120, boxY - (height >> 1), 8960);
        insertSprite(marker, 0);
        activateSprite(marker);
        startTransition(2);
    }

    private static void paintSubmenu(Graphics graphics) {
        switch (cursorPos) {
            case 198:
                paintTutorialPage(screenGraphics, true);
                return;
            case 199:
                {
                    String text = lookupText(0, keyTable[2 * blinkRate + 1]);
                    font.wrapText(text, 224);
                    drawItemBox(screenGraphics, 160, 222, font, lookupText(0, cursorPos), font, "", 224, 3, null, -1, false, 10, blinkRate + 1, bonusPoints);
                    font.wrapText(text, 224);
                    font.drawWrapped(screenGraphics, text, SpriteSheet.lineBreaks, 120, 160, 0, -1, 3);
                    return;
                }
            case 200:
                paintItemDescription(graphics, true);
                return;
            case 201:
                {
                    int nameId = keyTable[2 * blinkRate + 1];
                    int descId = 0;
                    switch (nameId) {
                        case 10:
                            descId = 202;
                            break;
                        case 11:
                            descId = 203;
                            break;
                        case 12:
                            descId = 204;
                            break;
                        case 13:
                            descId = 205;
                            break;
                        case 14:
                            descId = 206;
                            break;
                        case 15:
                            descId = 207;
                            break;
                        case 16:
                            descId = 116;
                            break;
                        default:
                            break;
                    }
                    SpriteSheet icon = sprites[29];
                    int frame = nameId - 10;
                    String text = "\u0001\u0002" + lookupText(0, nameId) + colonSuffix()
                            + '\u0001' + '\u00ff' + "\n" + lookupText(0, descId);
                    comboCount = drawItemBox(screenGraphics, 160, 222, font, lookupText(0, cursorPos), font, text, 224, 3, icon, frame, frame == -1, 10, blinkRate + 1, bonusPoints);
                    animFrame3 = SpriteSheet.lineBreaks[0] * SpriteSheet.lineHeight + (SpriteSheet.lineBreaks[0] - 1) * font.getLineSpacing();
                    break;
                }
            default:
                break;
        }
    }

    private static void paintItemDescription(Graphics graphics, boolean full) {
        int nameId = keyTable[(blinkRate << 1) + 1];
        int bonus = 0;
        String text = "";
        switch (nameId) {
            case 182:
                text = "\u0001\u0002" + lookupText(0, nameId) + colonSuffix() + '\u0001'
                        + '\u00ff' + "\n" + lookupText(0, 183);
                bonus = -1;
                break;
            case 184:
                text = "\u0001\u0002" + lookupText(0, nameId) + colonSuffix() + '\u0001'
                        + '\u00ff' + "\n" + lookupText(0, 185);
                bonus = -2;
                break;
            case 186:
                text = "\u0001\u0002" + lookupText(0, nameId) + colonSuffix() + '\u0001'
                        + '\u00ff' + "\n" + lookupText(0, 187) + "\n" + lookupText(0, 188);
                bonus = 4096;
                break;
            case 189:
                text = "\u0001\u0002" + lookupText(0, nameId) + colonSuffix() + '\u0001'
                        + '\u00ff' + "\n" + lookupText(0, 190) + "\n" + lookupText(0, 191);
                bonus = 3840;
                break;
            case 192:
                text = "\u0001\u0002" + lookupText(0, nameId) + colonSuffix() + '\u0001'
                        + '\u00ff' + "\n" + lookupText(0, 193) + "\n" + lookupText(0, 194);
                bonus = 128;
                break;
            case 195:
                text = "\u0001\u0002" + lookupText(0, nameId) + colonSuffix() + '\u0001'
                        + '\u00ff' + "\n" + lookupText(0, 196) + "\n" + lookupText(0, 197);
                bonus = 21;
                break;
            default:
                break;
        }
        if (full) {
            SpriteSheet icon;
            if (bonus == -1) {
                icon = sprites[36];
            } else if (bonus == -2) {
                icon = sprites[38];
            } else {
                icon = sprites[40];
            }
            comboCount = drawItemBox(screenGraphics, 160, 222, font, lookupText(0, cursorPos), font, text, 224, 3, icon, -1, true, 10, blinkRate + 1, bonusPoints);
            animFrame3 = SpriteSheet.lineBreaks[0] * SpriteSheet.lineHeight + (SpriteSheet.lineBreaks[0] - 1) * font.getLineSpacing();
            return;
        }
        if (bonus == -1) {
            int y = (comboCount - 10 - animFrame3 >> 1) + 160 - (comboCount >> 1);
            sprites[36].drawFrame(graphics, 0, frameCounter % 8, 120, y, 0, 0, 0);
            return;
        }
        if (bonus == -2) {
            int y = (comboCount - 10 - animFrame3 >> 1) + 160 - (comboCount >> 1);
            sprites[38].drawFrame(graphics, 3, tickCount % 16, 120, y, 0, 0, 0);
            sprites[39].drawFrame(graphics, 2, tickCount % 16, 104, y - 16, 0, 0, 0);
            return;
        }
        int y = (comboCount - 10 - animFrame3 >> 1) + 160 - (comboCount >> 1);
        drawBonusIcon(graphics, bonus, 120, y, false);
        drawBonusValue(graphics, bonus, 120, y);
    }

    private static void resetCursor() {
        bossPhase = (choice5 = cameraTargetY << 3) + 8;
        // Pick the first uncleared stage of the group, or move on past the last one
        if (chunkBuffer[bossPhase - 1] == 0) {
            cursorIndex = bossPhase - 1;
            for (int stage = choice5; stage < bossPhase; stage++) {
                if (chunkBuffer[stage] == 0) {
                    cursorIndex = stage;
                    break;
                }
            }
        } else {
            cursorIndex++;
        }
        redrawFlag = -1;
        clearFlag = -1;
        gameMode = 8;
        levelNumber = cursorIndex % 8;
        clockTicks = 0;
        resetState2();
        setMode(4);
        won = true;
        beginPlay();
    }

    private static boolean advanceUnlocks() {
        boolean groupFinished = false;
        cardRank = -1;
        cardValue = -1;
        bonusSlot = -1;
        dragCol = -1;
        dragCol = -1;
        if (delayTicks == 0) {
            if (cellLevel > chunkMask[cursorIndex]) {
                chunkMask[cursorIndex] = cellLevel;
            }
            if (canUnlock && chunkBuffer[cursorIndex] == 0) {
                chunkBuffer[cursorIndex] = 1;
                int cleared = 0;
                for (int stage = choice5; stage < bossPhase; stage++) {
                    if (stage <= animStep && chunkBuffer[stage] == 1) {
                        cleared++;
                    }
                }
                if (cleared % 4 == 0 && cursorIndex != 63) {
                    cardValue = (animStep += 4) / 4 - 1;
                    if (flags2[cardValue] == 0) {
                        flags2[cardValue] = 1;
                    }
                    switch (cardValue) {
                        case 1:
                            bonusSlot = 16;
                            bitMask |= 2;
                            break;
                        case 3:
                            bonusSlot = 10;
                            bitMask |= 4;
                            break;
                        case 5:
                            bonusSlot = 11;
                            bitMask |= 8;
                            break;
                        case 7:
                            bonusSlot = 12;
                            bitMask |= 0x10;
                            break;
                        case 9:
                            bonusSlot = 13;
                            bitMask |= 0x20;
                            break;
                        case 11:
                            bonusSlot = 14;
                            bitMask |= 0x40;
                            break;
                        case 13:
                            bonusSlot = 15;
                            bitMask |= 0x80;
                            break;
                        default:
                            break;
                    }
                }
                if (cleared == 8) {
                    groupFinished = true;
                    if (cameraTargetY < 7) {
                        cardRank = (animStep - 1) / 8;
                        musicEnabled = true;
                    } else {
                        dragCol = 7;
                        doubled = true;
                    }
                    switch (cardValue) {
                        case 2:
                            dragCol = 0;
                            break;
                        case 4:
                            dragCol = 1;
                            break;
                        case 6:
                            dragCol = 2;
                            break;
                        case 8:
                            dragCol = 3;
                            break;
                        case 10:
                            dragCol = 4;
                            break;
                        case 12:
                            dragCol = 5;
                            break;
                        case 14:
                            dragCol = 6;
                            break;
                        default:
                            break;
                    }
                }
            } else if (canUnlock && chunkBuffer[cursorIndex] == 1 && cursorIndex == bossPhase - 1) {
                groupFinished = true;
                if (cursorIndex != 63 && (cameraTargetY = bonusLevel + 1) >= 8) {
                    cameraTargetY = 7;
                }
            }
        }
        if (animStep > 64) {
            animStep = 64;
        }
        if (dragCol != -1) {
            controlMode |= 1 << dragCol;
        }
        return groupFinished;
    }

    private static void startLevel2() {
        if (isReset) {
            setMode(3);
            return;
        }
        if (animStep <= 0) {
            animStep = 4;
            flags2[0] = 1;
        }
        bonusLevel = cameraTargetY = (animStep - 1) / 8;
        experience = levelGroup[bonusLevel];
        setupSprites(5);
        isMoving = false;
        currentFace = 0;
        moveDirection = 0;
        cursorCol = levelPosX[bonusLevel];
        cursorRow3 = levelPosY[bonusLevel];
        rank = 0;
        velocityY = 0;
        animOffset = 0;
        animSpeed = 0;
        musicEnabled = false;
        sfxEnabled = false;
        clearSprites();
        sprites[13].setPalette(1);
        cacheDirty = false;
        setMode(15);
        drawBackground();
    }

    private static void updateOptions() {
        // Slide the cursor horizontally first, then vertically, towards the selected group
        if (cursorCol != levelPosX[cameraTargetY] && !isMoving) {
            if (rank > 0) {
                if (cursorCol < levelPosX[cameraTargetY]) {
                    if (cursorCol + rank < levelPosX[cameraTargetY]) {
                        cursorCol += rank;
                    } else {
                        cursorCol = levelPosX[cameraTargetY];
                    }
                }
            } else if (cursorCol > levelPosX[cameraTargetY]) {
                if (cursorCol + rank > levelPosX[cameraTargetY]) {
                    cursorCol += rank;
                } else {
                    cursorCol = levelPosX[cameraTargetY];
                }
            }
        } else if (cursorCol == levelPosX[cameraTargetY] && cursorRow3 != levelPosY[cameraTargetY] && !isMoving) {
            if (velocityY > 0) {
                if (cursorRow3 < levelPosY[cameraTargetY]) {
                    if (cursorRow3 + velocityY < levelPosY[cameraTargetY]) {
                        cursorRow3 += velocityY;
                    } else {
                        cursorRow3 = levelPosY[cameraTargetY];
                    }
                }
            } else if (cursorRow3 > levelPosY[cameraTargetY]) {
                if (cursorRow3 + velocityY > levelPosY[cameraTargetY]) {
                    cursorRow3 += velocityY;
                } else {
                    cursorRow3 = levelPosY[cameraTargetY];
                }
            }
            if (cursorRow3 == levelPosY[cameraTargetY]) {
                animOffset = -animOffset;
                if (sfxEnabled && musicEnabled) {
                    musicEnabled = false;
                    Sprite marker = new Sprite(0, 25, sprites[13], 2, 120, 116, 8960);
                    insertSprite(marker, 0);
                    activateSprite(marker);
                }
                sfxEnabled = false;
            }
        }
        if (isMoving) {
            if (animSpeed < 0 && animOffset > -240) {
                animOffset += animSpeed;
            }
            if (animSpeed > 0 && animOffset < 240) {
                animOffset += animSpeed;
            }
        } else if (animOffset != 0 && cursorCol == levelPosX[cameraTargetY] && cursorRow3 == levelPosY[cameraTargetY]) {
            animOffset += animSpeed;
        }
        if ((keyState & 0x8000) != 0) {
            clearFlag = -1;
            redrawFlag = -1;
            popMenu();
            clearSprites();
            sprites[13].setPalette(0);
        }
        if (!isMoving) {
            moveDirection = 0;
            if ((keyState & 0x1010) != 0 && cursorCol == levelPosX[cameraTargetY] && cursorRow3 == levelPosY[cameraTargetY]) {
                moveDirection = 4112;
            }
            if ((keyState & 0x2040) != 0 && cursorCol == levelPosX[cameraTargetY] && cursorRow3 == levelPosY[cameraTargetY]) {
                moveDirection = 8256;
            }
            if ((keyState & 0x404) != 0 && cursorCol == levelPosX[cameraTargetY] && cursorRow3 == levelPosY[cameraTargetY]) {
                moveDirection = 8256;
            }
            if ((keyState & 0x900) != 0 && cursorCol == levelPosX[cameraTargetY] && cursorRow3 == levelPosY[cameraTargetY]) {
                moveDirection = 4112;
            }
            if (moveDirection == 4112) {
                redrawFlag = -1;
                if (--cameraTargetY < 0) {
                    cameraTargetY = 7;
                }
                playEffect(35, 1);
            }
            if (moveDirection == 8256) {
                redrawFlag = -1;
                if (++cameraTargetY >= 8) {
                    cameraTargetY = 0;
                }
                playEffect(35, 1);
            }
            if ((keyState & 0x14020) != 0 && isUnlocked(cameraTargetY) && cursorCol == levelPosX[cameraTargetY] && cursorRow3 == levelPosY[cameraTargetY]) {
                pushState();
                bonusLevel = cameraTargetY;
                delayTicks = 0;
                setMode(21);
                clearSprites();
                sprites[13].setPalette(0);
            }
            if (bonusLevel != cameraTargetY) {
                if (isUnlocked(bonusLevel) && !isUnlocked(cameraTargetY) || !isUnlocked(bonusLevel) && isUnlocked(cameraTargetY)) {
                    drawBottomBar();
                    if (isUnlocked(cameraTargetY)) {
                        drawSoftkeys(screenGraphics, 67, 68);
                    } else {
                        drawSoftkeys(screenGraphics, 67, 74);
                    }
                }
                if (levelGroup[bonusLevel] != levelGroup[cameraTargetY]) {
                    isMoving = true;
                    accountBalance = levelGroup[bonusLevel];
                    playerLevel = levelGroup[cameraTargetY];
                    advancePath();
                    rank = levelPosX[cameraTargetY] - cursorCol >> 1;
                    velocityY = levelPosY[cameraTargetY] - cursorRow3 >> 1;
                    if (rank < 0) {
                        rank = -20;
                    } else {
                        rank = 20;
                    }
                    if (velocityY < 0) {
                        velocityY = -20;
                    } else {
                        velocityY = 20;
                    }
                    if (moveDirection == 8256) {
                        animSpeed = 60;
                    } else {
                        animSpeed = -60;
                    }
                }
            }
        } else {
            advancePath();
        }
        if (codeEntered) {
            for (int channel = 0; channel < 6; channel++) {
                channelStarts[channel] = 4990;
            }
            mouthPos = 0;
            redrawFlag = -1;
            clearFlag = -1;
            int lastGroup = 0;
            for (int group = 0; group < 8; group++) {
                if (isUnlocked(group)) {
                    lastGroup = group;
                }
            }
            // Mark every stage of the unlocked groups and the next one as cleared
            if (++lastGroup < 8) {
                for (int stage = 0; stage < lastGroup << 3; stage++) {
                    delayTicks = 0;
                    cursorIndex = stage;
                    canUnlock = true;
                    bossPhase = (choice5 = stage - stage % 8) + 8;
                    cellLevel = 0;
                    advanceUnlocks();
                }
            }
            doubled = false;
        }
        updateAnimations();
    }

    private static void advancePath() {
        redrawFlag = -1;
        clearFlag = -1;
        boolean turn = false;
        if (experience == accountBalance) {
            if (currentFace == pathFrames.length - 1) {
                turn = true;
            } else {
                currentFace++;
            }
        } else if (experience != playerLevel) {
            turn = true;
        } else if (--currentFace == 0) {
            isMoving = false;
            bonusLevel = cameraTargetY;
        }
        if (turn) {
            if (accountBalance < playerLevel) {
                experience = (experience + 1) % 2;
                return;
            }
            if (--experience < 0) {
                experience = 1;
            }
        }
    }

    private static boolean isUnlocked(int group) {
        return group << 3 < animStep;
    }

    private static void setLevelActive(boolean reopen) {
        if (cardRank != -1) {
            cameraTargetY = cardRank;
        }
        if (reopen) {
            clearFlag = -1;
            redrawFlag = -1;
            popMenu();
            setupSprites(5);
            drawBackground();
            sfxEnabled = true;
            return;
        }
        resetCursor();
    }

    private static void tickCooldowns() {
        if (gameMode == 0) {
            canUnlock = true;
            for (int k = 0; k < 5; k++) {
                if (cooldowns[k] > 1) {
                    cooldowns[k]--;
                }
                if (cooldowns[k] == 0) {
                    canUnlock = false;
                }
            }
        }
    }

    /**
     * Board game canvas whose state is all static, so only one board exists at a time. state selects
     * the current phase and phaseTicks mostly counts calls within that phase. Cells are addressed as
     * column + row * 7 throughout, with 49 slots, whatever boardWidth and boardHeight are.
     */
    private static int[] keyBuffer;
    private static int boardOriginX;
    private static int boardOriginY;
    private static int columnIndex;
    private static int[] tiles;
    private static int[] cellColors;
    private static int[] cellCount;
    private static int[] cellFlags;
    private static int lastNote;
    /**
     * The level's pieces, 0 to 4; -1 is an empty cell. Level data and placeRandomSpecials also
     * store 256, 512 or 768, and mode 6 stores 30.
     */
    private static int[] cellBonuses;
    private static byte[] cellAlarm;
    private static int[] cellDepths;
    private static int[] cellX;
    private static int[] cellY;
    private static int[] targetX;
    private static int[] targetY;
    private static int keyBufferHead;
    private static int keyBufferCount;
    private static int energy;
    private static int lastTileRow;
    private static int lastTileCol;
    private static int animFrame;
    private static boolean isAnimating;
    private static int hashSize;
    private static int hashHead;
    private static int eventCount;
    private static int levelBonus;
    private static int lockedTile;
    private static int trickReplacement;
    private static boolean finalBlock;
    private static int cursorDx;
    private static int maxHeight;
    private static int cursorCol;
    private static int cursorRow3;
    private static int activeChannel;
    private static boolean boardDirty;
    private static boolean looping;
    private static int blockCount;
    private static int possibleMoves;
    private static int lastBlockA;
    private static int lastBlockB;
    private static int repeatTimer;
    private static boolean boardLocked;
    private static int repeatKey;
    private static int barValue;
    private static int barTarget;
    private static int animCountdown;
    private static int[] channelTimes;
    private static boolean bonusPending;
    private static int colorCount;
    private static int[] hintFlags;
    private static int[][] levelParams;
    private static int[][] levelStates;
    private static int cursorPhase;
    private static int comboScore;
    private static int comboCells;

    /**
     * Input is accepted only in mode 4, with no selection, outside the blocking states 8, 17, 21,
     * 35 and 36, and not in state 6. canUnlock or bonusPending also refuse it.
     */
    private static boolean isPlayable() {
        if (mode2 != 4) {
            return false;
        }
        if (hasSelection()) {
            return false;
        }
        if (state == 8 || state == 36 || (state == 35 && canUnlock) || state == 17 || state == 21) {
            return false;
        }
        if (state != 6 && !canUnlock && !bonusPending) {
            return true;
        }
        return false;
    }

    /**
     * Returns true only when the board was playable and the switch to mode 5 was made. On refusal
     * with a selection active, every cellDepths entry goes back to -1.
     */
    private static boolean tryStart() {
        if (!isPlayable()) {
            if (hasSelection()) {
                for (int i = 0; i < 0x31; i++) { // 0x31 == 49
                    cellDepths[i] = -1;
                }
            }
            return false;
        }

        stopSound();

        // Entries 0 and the last two of pauseMenu are left untouched. The comparison masks off
        // 0x30000 so that flag bits already set do not hide ids 35 and 36.
        for (int i = 1; i <= pauseMenu.length - 3; i++) {
            int val = pauseMenu[i] & ~0x30000;
            if (val == 35) {
                // Flag 0x20000 is set on id 35 while gameMode has not been visited and cleared
                // once it has. Id 36 follows won the same way.
                if (visited[gameMode] == false) {
                    pauseMenu[i] = pauseMenu[i] | 0x20000;
                } else {
                    pauseMenu[i] = pauseMenu[i] & ~0x20000;
                }
            }
            if (val == 36) {
                if (won) {
                    pauseMenu[i] = pauseMenu[i] | 0x20000;
                } else {
                    pauseMenu[i] = pauseMenu[i] & ~0x20000;
                }
            }
        }

        // The flag updates above must come before setMenu reads pauseMenu.
        pushState();
        setMenu(pauseMenu, 1);
        setMode(5);
        drawBoard(screenGraphics);
        drawWorld(screenGraphics);
        fillPattern(screenGraphics, 0, 0, 240, 320);

        return true;
    }

    /**
     * Key bits 0x1010 step the column down, 0x2040 step it up, 0x404 step the row down and 0x900
     * step the row up. Stepping repeats while the cell's bonus is 26, so the cursor jumps over
     * those cells. The row stride is 7.
     */
    private static void moveCursor(int key) {
        if ((key & 0x1010) != 0) {
            activeChannel = 2;
            do {
                cursorCol--;
                if (cursorCol < 0) {
                    setCursor(boardWidth - 1, cursorRow3);
                }
            } while (cellBonuses[cursorCol + cursorRow3 * 7] == 26);
        } else if ((key & 0x2040) != 0) {
            activeChannel = 2;
            do {
                cursorCol++;
                if (cursorCol >= boardWidth) {
                    setCursor(0, cursorRow3);
                }
            } while (cellBonuses[cursorCol + cursorRow3 * 7] == 26);
        } else if ((key & 0x404) != 0) {
            activeChannel = 2;
            do {
                cursorRow3--;
                if (cursorRow3 < 0) {
                    setCursor(cursorCol, boardHeight - 1);
                }
            } while (cellBonuses[cursorCol + cursorRow3 * 7] == 26);
        } else if ((key & 0x900) != 0) {
            activeChannel = 2;
            do {
                cursorRow3++;
                if (cursorRow3 >= boardHeight) {
                    setCursor(cursorCol, 0);
                }
            } while (cellBonuses[cursorCol + cursorRow3 * 7] == 26);
        }
    }

    /**
     * Replays the moves queued in keyBuffer, a 32-entry ring, and then empties the queue. It
     * always returns false.
     */
    private static boolean applyQueuedMoves() {
        for (int i = 0; i < keyBufferCount; i++) {
            repeatTimer = 0xc;
            // The ring read starts at the oldest entry. With keyBufferHead = 3 and
            // keyBufferCount = 5, i = 0 reads (3 - 5 + 0 + 32) & 31 = 30. The & applies after the
            // additions.
            moveCursor(repeatKey = keyBuffer[keyBufferHead - keyBufferCount + i + 32 & 31]);
        }
        // Auto-repeat for a held key. The first repeat comes 12 calls after a queued move and
        // later ones every 2 calls. Releasing the key, so that its bits leave inputBuffer, stops
        // the repeat.
        if (repeatKey != 0) {
            if ((inputBuffer & repeatKey) == 0) {
                repeatKey = 0;
            } else if (--repeatTimer == 0) {
                repeatTimer = 2;
                moveCursor(repeatKey);
            }
        }
        keyBufferHead = 0;
        keyBufferCount = 0;
        return false;
    }

    /**
     * The fly-out and reshuffle sequence. Call 1 scatters every cell to a random edge, call 10
     * reshuffles behind the scatter and sends the cells back to the grid, and call 20 returns to
     * state 0. Cells ease toward their targets on every call.
     */
    private static void updateReward() {
        if (++phaseTicks == 1) {
            for (int i = 0; i < 49; i++) {
                switch (random(4)) {
                    case 0:
                        // Each cell goes 32 pixels beyond one of the four screen edges, with up to
                        // 32 pixels of jitter along the other axis.
                        targetX[i] = -boardOriginX - 32;
                        targetY[i] += 32 - random(64);
                        break;
                    case 1:
                        targetX[i] = 272;
                        targetY[i] += 32 - random(64);
                        break;
                    case 2:
                        targetY[i] = -boardOriginY - 32;
                        targetX[i] += 32 - random(64);
                        break;
                    case 3:
                        targetY[i] = 352;
                        targetX[i] += 32 - random(64);
                        break;
                }
            }
        }
        if (phaseTicks == 10) {
            // Positions are saved because the reshuffle and drawGrid must not disturb the
            // scattered pieces. They are restored after drawGrid so the motion continues from
            // where it was.
            int[] saveCellX = new int[49];
            int[] saveCellY = new int[49];
            for (int i = 0; i < 49; i++) {
                saveCellX[i] = cellX[i];
                saveCellY[i] = cellY[i];
            }
            int[] saveTiles = new int[49];
            System.arraycopy(tiles, 0, saveTiles, 0, 49);
            boolean retry;
            // reshuffle until the restored special tiles form no match
            do {
                retry = true;
                shuffleBoard();
                // These are reassigned on every pass, so after the loop they hold 17 and 10
                // whatever the shuffle leaves.
                state = 17;
                phaseTicks = 10;
                for (int y = 0, idx = 0; y < boardHeight; y++, idx += 7 - boardWidth) {
                    for (int x = 0; x < boardWidth; x++, idx++) {
                        // Tiles of value 6 and above go back to their old cells rather than being
                        // shuffled.
                        if (saveTiles[idx] >= 6) {
                            tiles[idx] = saveTiles[idx];
                            if (formsMatch(x, y)) {
                                retry = false;
                            }
                        }
                    }
                }
            } while (!retry);
            drawGrid();
            for (int i = 0; i < 49; i++) {
                cellX[i] = saveCellX[i];
                cellY[i] = saveCellY[i];
                targetX[i] = colOffsets[i % 7];
                targetY[i] = handSuits[i / 7];
            }
            // The new board is searched for moves again once play goes on.
            boardDirty = false;
        }
        if (phaseTicks == 20) {
            animCountdown = 0;
            phaseTicks = 0;
            state = 0;
        }
        easeCellMotion(2);
    }

    /**
     * Trick swap, in which one of the two tiles carries flag 0x80. Call 0 swaps the two cells'
     * targets. Call 5 picks the colour to convert, and call 15 snaps the positions and recolours
     * the board. The trailing increment runs after every call, including the one that switches to
     * state 4.
     */
    private static void swapTiles() {
        int i;
        int v2;
        int v3;
        if (phaseTicks == 0) {
            i = secondPick % 7;
            v2 = secondPick / 7;
            targetX[firstPick] = colOffsets[i];
            targetY[firstPick] = handSuits[v2];
            i = firstPick % 7;
            v3 = firstPick / 7;
            targetX[secondPick] = colOffsets[i];
            targetY[secondPick] = handSuits[v3];
            int SFX_SWAP = 21;
            playEffect(21, 1);
        }
        if (phaseTicks == 5) {
            // The flagged tile's colour is its value minus 128. The partner's colour becomes
            // lockedTile, and the flagged tile is replaced by its plain colour.
            if ((maxHeight & 0x80) != 0) {
                lockedTile = tiles[secondPick] & 0xFF;
                trickReplacement = (maxHeight & 0xFF) - 128;
                tiles[firstPick] = trickReplacement;
            } else {
                lockedTile = maxHeight & 0xFF;
                trickReplacement = (tiles[secondPick] & 0xFF) - 128;
                tiles[secondPick] = trickReplacement;
            }
        }
        if (phaseTicks == 15) {
            targetX[firstPick] = colOffsets[firstPick % 7];
            cellX[firstPick] = targetX[firstPick];
            targetY[firstPick] = colOffsets[firstPick / 7];
            cellY[firstPick] = targetY[firstPick];
            targetX[secondPick] = colOffsets[secondPick % 7];
            cellX[secondPick] = targetX[secondPick];
            targetY[secondPick] = colOffsets[secondPick / 7];
            cellY[secondPick] = targetY[secondPick];
            // Every tile whose low byte matches lockedTile takes the new colour and keeps its
            // upper bits. chan moves one count per tile from the old colour to the new
            // one.
            for (i = 0; i < 49; i++) {
                if ((tiles[i] & 0xFF) == lockedTile) {
                    tiles[i] = trickReplacement + (tiles[i] & 0xFFFFFF00);
                    chan[lockedTile]--;
                    chan[trickReplacement]++;
                }
            }
            animTicks = 0;
            phaseTicks = 1;
            state = 4;
        }
        easeCellMotion(2);
        phaseTicks++;
    }

    private static void updatePlay() {
        int i;
        firstPick = -1;
        if (isAnimating) {
            // Snapshot row for each move: all 49 tiles plus 26 parameters. Columns 14 to 19 hold
            // channelStarts and columns 20 to 25 hold channelTimes, so each levelParams row needs
            // at least 26 entries.
            lastTileRow++;
            for (i = 0; i < 49; i++) {
                levelStates[lastTileRow][i] = tiles[i];
            }
            levelParams[lastTileRow][0] = missCount;
            levelParams[lastTileRow][1] = bassNote;
            levelParams[lastTileRow][2] = drumPattern;
            levelParams[lastTileRow][3] = noteOffset;
            levelParams[lastTileRow][4] = chordRoot;
            levelParams[lastTileRow][5] = ammo;
            levelParams[lastTileRow][6] = leadVolume;
            levelParams[lastTileRow][7] = bassVolume;
            levelParams[lastTileRow][8] = drumVolume;
            levelParams[lastTileRow][9] = cursorDx;
            levelParams[lastTileRow][10] = energy;
            levelParams[lastTileRow][11] = attempts;
            levelParams[lastTileRow][12] = hashSize;
            levelParams[lastTileRow][13] = hashHead;
            for (i = 0; i < 6; i++) {
                levelParams[lastTileRow][i + 14] = channelStarts[i];
                levelParams[lastTileRow][i + 20] = channelTimes[i];
            }
            lastTileCol = lastTileRow;
            isAnimating = false;
            drawSoftKeys(screenGraphics);

            // true when every cell holds only 25 or 26
            boolean allCleared = true;
            for (i = 0; i < 0x31; i++) {
                if (tiles[i] != 0x19 && tiles[i] != 0x1a) {
                    allCleared = false;
                    break;
                }
            }
            if (allCleared) {
                canUnlock = true;
                drawClipped(3, 300, 14, 13);
                puzzleCleared[puzzleLevel] = 1;
                barValue = 1000;
                barTarget = 1000;
            }
        }
        if (canUnlock) {
            phaseTicks = 0;
            blockCount = 0;
            state = 6;
            drawClipped(3, 300, 14, 13);
            if (gameMode == 4) {
                drawSoftKeys(screenGraphics);
            }
        } else {
            // Bit 0x80000 of inputBuffer locks the board. Every change of the lock resets
            // cellDepths to -1. While locked, queued moves are dropped instead of replayed.
            boolean v7 = (inputBuffer & 0x80000) != 0;
            if (boardLocked != v7) {
                boardLocked = v7;
                for (i = 0; i < 49; i++) {
                    cellDepths[i] = -1;
                }
            }
            if (boardLocked) {
                keyBufferCount = 0;
                keyBufferHead = 0;
                clearSprites();
            } else {
                applyQueuedMoves();
                // The select key acts only when activeChannel is 0.
                if ((keyState & 0x4020) != 0 && activeChannel == 0) {
                    int startCol = cursorCol;
                    int cellIdx = startCol + cursorRow3 * 7;
                    energy = 0;
                    maxHeight = tiles[cellIdx];
                    firstPick = cellIdx;
                    cellDepths[cellIdx] = -1;
                    // Tile 21 turns into a colour picked by frame time. With frameCounter 13 and
                    // colorCount 5, (13 - 1) / 4 % 5 = 3 selects channelVolumes[3]. colorCount
                    // must be nonzero.
                    if (maxHeight == 21) {
                        columnIndex = channelVolumes[(frameCounter - 1) / 4 % colorCount];
                        tiles[cellIdx] = columnIndex;
                        for (i = 0; i < 49; i++) {
                            cellAlarm[i] = 0;
                        }
                        cellAlarm[cellIdx] = 127;
                        cursorPhase++;
                        state = 13;
                        chordType++;
                        phaseTicks = 0;
                        clearSprites();
                        {
                            int SFX_REWARD = 22;
                            playEffect(22, 1);
                        }
                        return;
                    }
                    // Tiles 25 and 26 select silently. All others play the cancel effect,
                    // including those that go on to be picked up.
                    if (maxHeight != 26 && maxHeight != 25) {
                        {
                            int SFX_CANCEL = 7;
                            playEffect(7, 1);
                        }
                    }
                    // The plain & evaluates isSwappable even when the tile is 25.
                    if (isSwappable(maxHeight) & maxHeight != 25) {
                        i = cellIdx;
                        Sprite animSprite = new Sprite(1, new int[] { 1 }, sprites[13],
                                boardOriginX + targetX[i] + 10, boardOriginY + targetY[i] + 10);
                        insertSprite(animSprite, 0);
                        phaseTicks = 0;
                        state = 1;
                        return;
                    }
                }
                if (!boardDirty) {
                    findHints();
                }
                // Outside gameMode 4, a settled board with no possible moves ends the round
                // through the panel in state 17.
                if (gameMode != 4 && boardDirty && possibleMoves == 0 && !canUnlock) {
                    state = 17;
                    phaseTicks = 0;
                    openDialog(3);
                    dialogText = lookupText(0, 75);
                    currentMessage = lookupText(0, 86);
                    measureDialog();
                    dialogScroll = 0x1c;
                    dialogDelay = 0x1c;
                    startTransition(0);
                    setDialogSlide(5, 5);
                    return;
                } else if (++phaseTicks > 150) {
                    phaseTicks = 0;
                    if (gameMode != 4 && boardDirty && possibleMoves > 0 && hintState != 0) {
                        int startI = random(49);
                        boolean outer = false;
                        for (i = 0; i < 49; i++) {
                            int loopVar = (startI + i) % 49;
                            if (outer) {
                                break;
                            }
                            int startJ = random(4);
                            for (int j = 0; j < 4; j++) {
                                int loopVarJ = (startJ + j) % 4;
                                // hintFlags bit 0 pairs a cell with its left neighbour and bit 1
                                // with its right. Bit 2 pairs it with the cell above (index - 7)
                                // and bit 3 with the cell below (index + 7). looping is true only
                                // for the horizontal pairs.
                                if ((hintFlags[loopVar] & 1 << loopVarJ) != 0) {
                                    blockCount = 0x10;
                                    looping = true;
                                    switch (loopVarJ + 1) {
                                        case 1:
                                            lastBlockA = loopVar - 1;
                                            lastBlockB = loopVar;
                                            break;
                                        case 3:
                                            lastBlockA = loopVar - 7;
                                            lastBlockB = loopVar;
                                            looping = false;
                                            break;
                                        case 4:
                                            lastBlockA = loopVar;
                                            lastBlockB = loopVar + 7;
                                            looping = false;
                                            break;
                                        case 2:
                                            lastBlockA = loopVar;
                                            lastBlockB = loopVar + 1;
                                            break;
                                    }
                                    int cellIdx = cursorCol + cursorRow3 * 7;
                                    // A hint that involves the cursor's own cell is cancelled and
                                    // plays no sound.
                                    if (lastBlockA == cellIdx || lastBlockB == cellIdx) {
                                        blockCount = 0;
                                    } else {
                                        {
                                            int SFX_HINT = 6;
                                            playEffect(6, 1);
                                        }
                                    }
                                    outer = true;
                                    break;
                                }
                            }
                        }
                    }
                }
                easeCellMotion(2);
                if (codeEntered && mouthVal == 0) {
                    mouthPos = 0;
                    if (gameMode == 4) {
                        canUnlock = true;
                        puzzleCleared[puzzleLevel] = 1;
                        barValue = 1000;
                        barTarget = 1000;
                        for (i = 0; i < 5; i++) {
                            cooldowns[i] = 1;
                        }
                    } else if (gameMode == 6) {
                        state = 2;
                        phaseTicks = 0;
                        canUnlock = true;
                    } else if (gameMode == 8) {
                        // In gameMode 8 the round only completes if a later frameXs entry exists.
                        // clockTicks moves on to that entry.
                        if (cursorIndex < frameXs.length - 1) {
                            canUnlock = true;
                            clockTicks = frameXs[cursorIndex + 1];
                            phaseTicks = 0;
                            blockCount = 0;
                            state = 6;
                            drawClipped(3, 300, 14, 13);
                        }
                    } else {
                        // gameMode 7 records the code without setting canUnlock.
                        if (gameMode != 7) {
                            canUnlock = true;
                        }
                        switch (gameMode) {
                            case 0:
                                stageCleared[stageLevel] = 1;
                                bonusPending = true;
                                for (i = 0; i < 5; i++) {
                                    cooldowns[i] = 1;
                                }
                                break;
                            case 1:
                                dictBuffer[scoreLevel] = 1;
                                break;
                            case 2:
                                clearFlags[clearIndex] = 1;
                                break;
                            case 3:
                                codeBuffer[lastBank] = 1;
                                break;
                        }
                    }
                } else if (codeEntered && mouthVal == 1) {
                    mouthPos = 0;
                } else if (codeEntered && mouthVal == 2) {
                    mouthPos = 0;
                } else if (codeEntered && mouthVal == 3) {
                    mouthPos = 0;
                }
                stepReplay();
            }
        }
    }

    private static void updateSelect() {
        keyBufferHead = 0;
        keyBufferCount = 0;
        if (!boardDirty) {
            findHints();
        }
        easeCellMotion(2);
        // Pressing select again drops the held tile back into its home cell and returns to state
        // 0.
        if ((keyState & 0x4020) != 0) {
            int startCol = cursorCol;
            int cellIdx = startCol + cursorRow3 * 7;
            targetX[cellIdx] = colOffsets[startCol];
            targetY[cellIdx] = handSuits[cursorRow3];
            phaseTicks = 0;
            state = 0;
            return;
        }
        // The pickup marker sprite is re-added every 20 calls while a tile is held.
        if (++phaseTicks == 20) {
            phaseTicks = 0;
            int cellIdx = cursorCol + cursorRow3 * 7;
            Sprite animSprite = new Sprite(1, new int[] { 1 }, sprites[13],
                    boardOriginX + targetX[cellIdx] + 10, boardOriginY + targetY[cellIdx] + 10);
            insertSprite(animSprite, 0);
        }
        levelBonus = 0;
        // A direction counts only when the neighbour lies inside the board.
        if ((keyState & 0x1010) != 0 && cursorCol > 0) {
            levelBonus = 1;
        } else if ((keyState & 0x2040) != 0 && cursorCol < boardWidth - 1) {
            levelBonus = 2;
        } else if ((keyState & 0x404) != 0 && cursorRow3 > 0) {
            levelBonus = 3;
        } else if ((keyState & 0x900) != 0 && cursorRow3 < boardHeight - 1) {
            levelBonus = 4;
        }
        if (levelBonus != 0) {
            accumulate = true;
            int cellIdx = cursorCol + cursorRow3 * 7;
            targetX[cellIdx] = colOffsets[cursorCol];
            targetY[cellIdx] = handSuits[cursorRow3];
            // secondPick becomes the neighbour cell: plus or minus 1 across a row, or plus or
            // minus 7 down a column.
            secondPick = firstPick;
            switch (levelBonus) {
                case 1:
                    if (cursorCol > 0) {
                        secondPick--;
                    }
                    break;
                case 2:
                    if (cursorCol < boardWidth - 1) {
                        secondPick++;
                    }
                    break;
                case 3:
                    if (cursorRow3 > 0) {
                        secondPick -= 7;
                    }
                    break;
                case 4:
                    if (cursorRow3 < boardHeight - 1) {
                        secondPick += 7;
                    }
                    break;
            }
            // A neighbour holding 26 cannot be swapped with, so the tile stays held.
            if (tiles[secondPick] == 26) {
                return;
            }
            boolean v8 = false;
            // One tile carries the 0x80 flag, the other is a plain colour below 6, and that colour
            // differs from the flagged tile's own. Such a pair goes to the trick swap in state 14
            // instead of a normal move.
            if ((maxHeight & 0x80) != 0 && tiles[secondPick] < 6 &&
                    tiles[secondPick] != maxHeight - 128) {
                v8 = true;
            }
            if ((tiles[secondPick] & 0x80) != 0 && maxHeight < 6 &&
                    maxHeight != tiles[secondPick] - 128) {
                v8 = true;
            }
            if (v8) {
                phaseTicks = 0;
                state = 14;
                lockedTile = -1;
                trickReplacement = -1;
                chordRoot++;
                cursorPhase++;
                if (gameMode == 4) {
                    isAnimating = true;
                }
                clearSprites();
                finalBlock = true;
            } else {
                // Trial move. The tiles are copied to cellColors, moved, tested for a line at
                // either cell, and then restored. Only a move that makes a line is performed for
                // real.
                for (int i = 0; i < 49; i++) {
                    cellColors[i] = tiles[i];
                }
                boolean v9 = moveTile(levelBonus, cursorCol, cursorRow3, false);
                if (v9 && !(v9 = markMatchesAt(cursorCol, cursorRow3))) {
                    int checkX = cursorCol;
                    int checkY = cursorRow3;
                    switch (levelBonus) {
                        case 1:
                            checkX--;
                            break;
                        case 2:
                            checkX++;
                            break;
                        case 3:
                            checkY--;
                            break;
                        case 4:
                            checkY++;
                            break;
                    }
                    v9 = markMatchesAt(checkX, checkY);
                }
                for (int i = 0; i < 49; i++) {
                    tiles[i] = cellColors[i];
                }
                if (v9) {
                    if (gameMode == 4) {
                        isAnimating = true;
                    }
                    cellX[cellIdx] = targetX[cellIdx];
                    cellY[cellIdx] = targetY[cellIdx];
                    moveTile(levelBonus, cursorCol, cursorRow3, true);
                    animTicks = 0;
                    phaseTicks = 1;
                    state = 4;
                    cursorPhase++;
                    clearSprites();
                    finalBlock = false;
                } else {
                    // A swap that makes no line goes to state 10.
                    phaseTicks = 0;
                    state = 10;
                }
            }
        }
        stepReplay();
    }

    /**
     * Starts clearing every tile whose low byte equals columnIndex, the colour chosen for tile 21.
     * Chain counting begins at animTicks = 1.
     */
    private static void resetBoard() {
        applyQueuedMoves();
        explodeStep = 7;

        for (int y = 0, idx = 0; y < boardHeight; y++, idx += 7 - boardWidth) {
            for (int x = 0; x < boardWidth; x++, idx++) {
                int tileNum = tiles[idx] & 0xFF;
                if (tileNum == columnIndex) {
                    cellCount[idx] = 1;
                    cellAlarm[idx] = 127;
                } else {
                    cellCount[idx] = 0;
                }
            }
        }

        Sprite animSprite = new Sprite(1, 10, sprites[13],
                2,
                boardOriginX + cellX[firstPick] + 16,
                boardOriginY + cellY[firstPick] + 16, -1);
        insertSprite(animSprite, 0);
        animTicks = 1;
        comboScore = 0;
        comboCells = 0;
        lastNote = 0;
        finalBlock = false;
        state = 2;
        eventCount = 0;
        phaseTicks = 0;
    }

    /**
     * Runs after tiles settle. It gathers every line on the board, and three or more cleared cells
     * continue the chain. Otherwise the board is marked settled and play returns to state 0.
     */
    private static void updateCascade() {
        easeCellMotion(2);
        applyQueuedMoves();

        for (int i = 0; i < 49; i++) {
            cellFlags[i] = 0;
        }

        comboScore = 0;
        comboCells = 0;
        lastNote = 0;

        for (int y = 0, idx = 0; y < boardHeight; y++, idx += 7 - boardWidth) {
            for (int x = 0; x < boardWidth; x++, idx++) {
                // Cells already counted in cellFlags are skipped, so one line is not scored once
                // per cell it covers.
                if (cellFlags[idx] == 0 && markMatchesAt(x, y)) {
                    comboScore += matchGroups;
                    comboCells += matchedTiles;
                    for (int j = 0; j < 49; j++) {
                        cellFlags[j] += cellCount[j];
                    }
                }
            }
        }

        lastNote = -1;
        if (comboCells >= 3) {
            for (int i = 0; i < 49; i++) {
                cellCount[i] = cellFlags[i];
            }
            // hashHead and drumPattern keep the longest chain seen. animTicks then counts one more
            // step of the current chain.
            if (hashHead < animTicks) {
                hashHead = animTicks;
            }
            if (drumPattern < animTicks) {
                drumPattern = animTicks;
            }
            animTicks++;
            phaseTicks = 0;
            eventCount = 0;
            state = 2;
            playEffect(15, 1);
        } else {
            boardDirty = false;
            phaseTicks = 0;
            state = 0;
        }
    }
    private static int lvNumber;
    private static int[] startX;
    private static int[] startY;
    private static int[] slotValues;
    private static int[] shownIconFrames;
    private static int hoverTile;
    private static String currentText;
    private static int step;
    private static int quiet;
    private static int fillRow;
    private static String levelLabel;
    private static String placedLabel;
    private static int chordIndex;
    private static int baseY;
    private static int lastPlaced;
    private static SpriteSheet[] backdrops;
    private static SpriteSheet messageFont;

    // Start positions of the 49 cells for the given entry transition.
    private static void setLayout(int layout) {
        switch (layout) {
        case 0: {
            for (int i = 0; i < 49; i++) {
                startX[i] = random(864) - 320;
                startY[i] = random(864) - 320;
            }
            break;
        }
        case 2: {
            for (int i = 0; i < 49; i++) {
                // Shift binds looser than minus, so this is (i - 24) << 5. Cell 24, the centre,
                // starts at 96, its rest spot, and cell 0 starts at -672, so the cells unfold from
                // one diagonal line.
                startX[i] = (i - 24 << 5) + 96;
                startY[i] = (i - 24 << 5) + 96;
            }
            break;
        }
        case 4: {
            for (int i = 0; i < 49; i++) {
                startX[i] = 96;
                startY[i] = 96;
            }
            break;
        }
        case 6: {
            for (int yy = 0; yy < 7; yy++) {
                for (int xx = 0; xx < 7; xx++) {
                    // (xx - yy + 6) * 16 puts cells of the main diagonal at 96 and spreads the
                    // rest along the other diagonal; for example, xx 6 and yy 0 start at x 192, y
                    // 0.
                    startX[xx + yy * 7] = (xx - yy + 7 - 1 << 5) / 2;
                    startY[xx + yy * 7] = (yy - xx + 7 - 1 << 5) / 2;
                }
            }
            break;
        }
        case 8: {
            for (int yy = 0; yy < 7; yy++) {
                for (int xx = 0; xx < 7; xx++) {
                    // (xx + yy) * 16 lines every cell up on one diagonal from 0 to 192, with cell
                    // 48 at 192.
                    startX[xx + yy * 7] = (xx + yy << 5) / 2;
                    startY[xx + yy * 7] = (xx + yy << 5) / 2;
                }
            }
            break;
        }
        case 10: {
            for (int yy = 0; yy < 7; yy++) {
                for (int xx = 0; xx < 7; xx++) {
                    // This is twice the rest spacing around the centre: column 0 starts at -96,
                    // column 3 at 96 and column 6 at 288.
                    startX[xx + yy * 7] = (xx << 5 << 1) - 96;
                    startY[xx + yy * 7] = (yy << 5 << 1) - 96;
                }
            }
            break;
        }
        case 12: {
            for (int i = 0; i < 49; i++) {
                startX[i] = random(192);
                startY[i] = random(192);
            }
            break;
        }
        case 14: {
            for (int yy = 0; yy < 7; yy++) {
                for (int xx = 0; xx < 7; xx++) {
                    startX[xx + yy * 7] = xx << 5;
                    // Every row starts squeezed onto the middle row at y 96.
                    startY[xx + yy * 7] = 96;
                }
            }
            break;
        }
        case 16: {
            for (int yy = 0; yy < 7; yy++) {
                for (int xx = 0; xx < 7; xx++) {
                    startX[xx + yy * 7] = 96;
                    startY[xx + yy * 7] = yy << 5;
                }
            }
            break;
        }
        case 18: {
            for (int yy = 0; yy < 7; yy++) {
                for (int xx = 0; xx < 7; xx++) {
                    // The grid starts one screen width (240) to the right; case 20 is the same to
                    // the left.
                    startX[xx + yy * 7] = (xx << 5) + 240;
                    startY[xx + yy * 7] = yy << 5;
                }
            }
            break;
        }
        case 20: {
            for (int yy = 0; yy < 7; yy++) {
                for (int xx = 0; xx < 7; xx++) {
                    startX[xx + yy * 7] = (xx << 5) - 240;
                    startY[xx + yy * 7] = yy << 5;
                }
            }
            break;
        }
        case 22: {
            for (int yy = 0; yy < 7; yy++) {
                for (int xx = 0; xx < 7; xx++) {
                    // Cases 22 and 24 are quarter turns of the rest layout and case 23 is a half
                    // turn; in case 23, cell 0 starts at 192, 192.
                    startX[xx + yy * 7] = 6 - yy << 5;
                    startY[xx + yy * 7] = xx << 5;
                }
            }
            break;
        }
        case 23: {
            for (int yy = 0; yy < 7; yy++) {
                for (int xx = 0; xx < 7; xx++) {
                    startX[xx + yy * 7] = 6 - xx << 5;
                    startY[xx + yy * 7] = 6 - yy << 5;
                }
            }
            break;
        }
        case 24: {
            for (int yy = 0; yy < 7; yy++) {
                for (int xx = 0; xx < 7; xx++) {
                    startX[xx + yy * 7] = yy << 5;
                    startY[xx + yy * 7] = 6 - xx << 5;
                }
            }
            break;
        }
        default: {
            for (int yy = 0; yy < 7; yy++) {
                for (int xx = 0; xx < 7; xx++) {
                    // Rest layout with 32-pixel cells: cell i sits at ((i % 7) * 32, (i / 7) *
                    // 32). It is also used for any layout number not listed.
                    startX[xx + yy * 7] = xx << 5;
                    startY[xx + yy * 7] = yy << 5;
                }
            }
            break;
        }
        }
    }

    /**
     * Paints every cell into the buffer, row by row from the board origin in 32-pixel steps.
     */
    private static void drawGrid() {
        int py = boardOriginY;
        for (int yi = 0; yi < boardHeight; yi++) {
            int px = boardOriginX;
            for (int xi = 0; xi < boardWidth; xi++) {
                int counter = xi + yi * 7;
                // A type 26 cell with a bonus from 0 to 4 gets the bonus icon centred on it; any
                // other bonus value shows backdrop frame 1 instead.
                if (tiles[counter] == 26) {
                    if (cellBonuses[counter] >= 0 && cellBonuses[counter] < 5) {
                        drawCellSprite(screenGraphics, counter, px, py);
                        sprites[34].drawFrame(screenGraphics, cellBonuses[counter], px + 16, py + 16, 0, 0, 0);
                    }
                    if (cellBonuses[counter] < 0 || cellBonuses[counter] >= 5) {
                        backdrops[0].drawFrame(screenGraphics, 1, px, py, 0, 0, 0);
                    }
                } else if (state != 35 || (tiles[counter] & 32768) == 0) {
                    drawCellSprite(screenGraphics, counter, px, py);
                }

                px += 32;
            }

            py += 32;
        }
    }

    private static void layoutBoard() {
        // Centres the board on (120, 171); with 7 columns and 7 rows the origin is (8, 59).
        boardOriginX = 120 - (boardWidth << 5) / 2;
        boardOriginY = 171 - (boardHeight << 5) / 2;

        drawBackground();

        // In mode 5, every cell shows sheet 35: frame 9 when bit 32768 is set, frame 0 otherwise.
        if (gameMode == 5) {
            int py = boardOriginY;
            for (int yi = 0; yi < boardHeight; yi++) {
                int px = boardOriginX;
                for (int xi = 0; xi < boardWidth; xi++) {
                    int slot = xi + yi * 7;
                    int frame = (tiles[slot] & 32768) != 0 ? 9 : 0;
                    sprites[35].drawFrame(screenGraphics, frame, px, py, 0, 0, 0);
                    px += 32;
                }
                py += 32;
            }
        } else {
            drawGrid();
        }
    }

    // Redraws only the cells whose position or type changed since the last frame.
    private static void drawChangedCells(Graphics g) {
        // Board arrays always use a row stride of 7, whatever boardWidth is, so cell (column j, row
        // i) lives at index i * 7 + j.
        for (int i = 0, y = 0; i < boardHeight; i++, y += 7) {
            for (int j = 0, index = y; j < boardWidth; j++, index++) {
                // A cell at rest whose type still matches cellDepths and whose state is 2 gets its
                // tile painted into the buffer and moves to state 1. A moving or changed cell in
                // state 1 has its background repainted and goes back to state 2. Each cell is
                // touched only when it changes.
                if (cellX[index] == colOffsets[j] && cellY[index] == handSuits[i] && cellDepths[index] == tiles[index]) {
                    if (tileStates[index] == 2) {
                        int px = boardOriginX + colOffsets[j] + 16;
                        int py = boardOriginY + handSuits[i] + 16;
                        if (tiles[index] == 26 && cellBonuses[index] >= 0 && cellBonuses[index] < 5) {
                            sprites[34].drawFrame(screenGraphics, cellBonuses[index], px, py, 0, 0, 0);
                        }
                        // The cell at firstPick and cells with bit 4096 are never baked into the
                        // buffer and stay in state 2.
                        if (index != firstPick && (tiles[index] & 4096) == 0) {
                            drawCell(g, tiles[index], px, py, false);
                            tileStates[index] = 1;
                        }
                    }
                } else if (tileStates[index] == 1 && tiles[index] != 26) {
                    drawCellSprite(g, index, boardOriginX + colOffsets[j], boardOriginY + handSuits[i]);
                    tileStates[index] = 2;
                }
            }
        }
    }

    private static void paintScreen(Graphics g) {
        // A full redraw rebuilds the buffer and resets every record of what the HUD last drew, so
        // drawHud repaints everything instead of skipping the parts that look unchanged.
        if (clearFlag != 0) {
            layoutBoard();
            redrawFlag = -1;
            for (int i = 0; i < 5; i++) {
                slotValues[i] = 0;
                shownIconFrames[i] = -1;
            }
        }
        if (clearFlag != 0) {
            hoverTile = -1;
            lastPlaced = -1;
        }

        switch (state) {
        case 8: {
            drawStats(g);
            break;
        }
        case 17: {
            Graphics temp = g;
            // Changed cells go into the buffer before the buffer is copied to the screen, so this
            // frame already shows them.
            drawChangedCells(screenGraphics);
            temp.drawImage(background, 0, 0, 0);
            drawBoard(temp);
            cacheDirty = true;
            drawWorld(temp);
            clearFlag = 0;
            break;
        }
        case 21: {
            drawScreen(g);
            break;
        }
        case 35: {
            Graphics temp = g;
            drawHud();
            temp.drawImage(background, 0, 0, 0);

            if (firstPick != -1) {
                drawCell(temp, tiles[firstPick], boardOriginX + cellX[firstPick] + 16, boardOriginY + cellY[firstPick] + 16, false);
            }
            if (secondPick != -1) {
                drawCell(temp, tiles[secondPick], boardOriginX + cellX[secondPick] + 16, boardOriginY + cellY[secondPick] + 16, false);
            }

            if (cellsLeft == 0) {
                cacheDirty = false;
            } else {
                cacheDirty = true;
            }

            drawWorld(temp);
            drawCursors(temp);
            drawEffects(temp);

            clearFlag = 0;
            break;
        }
        case 36: {
            Graphics temp = g;
            if (clearFlag != 0) {
                clearFlag = 0;

                int score;
                // An attempts count of 0 would divide by zero, so the score is 0 in that case.
                if (attempts == 0) {
                    score = 0;
                } else {
                    // The score is half the cell count over attempts, as a percentage: a 7 by 7 board
                    // gives 24 * 100 = 2400, and 30 attempts score 80.
                    score = (boardWidth * boardHeight / 2) * 100 / attempts;
                }
                // bestAccuracy only ever rises, and only when the round was not won.
                if (!won && score > bestAccuracy) {
                    bestAccuracy = score;
                }

                drawBackground();
                chordIndex = 0;

                drawPanelBody(screenGraphics, 133, 54, true, font, lookupText(0, 87), true);

                baseY = panelY + 10;
                // Result rows are 17 pixels apart, counted by chordIndex from panelY + 10.
                drawRow(baseY + chordIndex * 17, 180, score + "%");
                chordIndex++;
                drawRow(baseY + chordIndex * 17, 181, formatTime(240 - timeLeft, false));
                chordIndex++;
            }
            if (redrawFlag != 0) {
                redrawFlag = 0;
                temp.drawImage(background, 0, 0, 0);
                drawLabel(temp, font, lookupText(0, 79), 1);
            }
            break;
        }
        case 45: {
            randomize(g);
            break;
        }
        case 46: {
            Graphics temp = g;
            if (redrawFlag != 0) {
                applyClip(screenGraphics);
                drawHitboxes(screenGraphics);
                sprites[21].drawFrame(screenGraphics, 0, 0, 0, 0, 0, 0);
                screenGraphics.setClip(0, 0, 240, 320);

                String str = null;
                redrawFlag = 0;
                if (phaseTicks == 0) {
                    str = lookupText(0, 345);
                }

                // wrap runs twice: first to size the panel from lineCount, then to get the line
                // lengths for drawing. The spacing of 18 applies to both runs, and the font's own
                // spacing is restored afterwards.
                int save = messageFont.getLineSpacing();
                messageFont.setSpacing(18);
                messageFont.wrapText(str, 216);

                // There are 34 pixels of padding above and below the text. For example, 3 lines of
                // height 12 give 34 + 36 + 36 + 34 = 140, and the panel is centred on y 171.
                int height = 34 + ((SpriteSheet.lineBreaks[0] * SpriteSheet.lineHeight) + (SpriteSheet.lineBreaks[0] - 1) * messageFont.getLineSpacing()) + 34;
                drawPanelFull(screenGraphics, 171 - (height >> 1), height, false, null, null, false, true);

                short[] lineLen = messageFont.wrapText(str, 216);
                messageFont.drawWrapped(screenGraphics, str, lineLen, 120, 165, 0, -1, 3);
                messageFont.setSpacing(save);
            }

            temp.drawImage(background, 0, 0, 0);

            drawLabel(temp, font, lookupText(0, 79), 1);
            drawEffects(temp);
            break;
        }
        default: {
            drawChangedCells(screenGraphics);
            drawHud();
            clearFlag = 0;

            g.drawImage(background, 0, 0, 0);
            if (state != 7) {
                drawBoard(g);
            }

            // Only states 0 to 4 and 14 leave cacheDirty set after this frame.
            switch (state) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 14:
                cacheDirty = true;
                break;
            default:
                cacheDirty = false;
                break;
            }

            updateHints(g);
            updateBonus(g);
            drawWorld(g);
            drawCursors(g);
            drawEffects(g);
            break;
        }
        }
    }

    /**
     * Repaints only the HUD parts whose values changed, using hoverTile, lastPlaced and
     * shownIconFrames as records of what is on screen; -1 in them means nothing is drawn yet.
     */
    private static void drawHud() {
        buttonFont.setPalette(1);

        switch (gameMode) {
        case 1: {
            // timeLeft never exceeds timeLimit, which keeps barTarget at or below 1000.
            if (timeLeft > timeLimit) {
                timeLeft = timeLimit;
            }

            if (clearFlag != 0 || hoverTile == -1) {
                String s = lookupText(0, 338) + " " + formatAmount(targetScore);
                buttonFont.drawString(screenGraphics, s, 4, 2, 20);
            }

            refreshText();
            break;
        }
        case 0: {
            Graphics g = screenGraphics;
            for (int i = 0; i < 5; i++) {
                int frame;
                if (canUnlock) {
                    // While canUnlock is set, each icon is lit for two frames out of every five,
                    // one frame later than the icon to its left, so the lit pair travels across
                    // the bar. While frameCounter is below i the remainder is negative and the
                    // icon stays unlit.
                    if ((frameCounter - i) % 5 == 0 || (frameCounter - i) % 5 == 1) {
                        frame = i + 5;
                    } else {
                        frame = i;
                    }
                } else {
                    // Otherwise a slot shows frame i only when its cooldown is exactly 1, and
                    // frame i + 5 in every other case.
                    if (cooldowns[i] == 1) {
                        frame = i;
                    } else {
                        frame = i + 5;
                    }
                }

                // Drawing only when the frame changed keeps unchanged icons from being repainted
                // on every pass.
                if (frame != shownIconFrames[i]) {
                    shownIconFrames[i] = frame;
                    int x = countBuffer[i];
                    sprites[34].drawFrame(g, frame, x, 13, 0, 0, 0);
                }
            }
            refreshText();
            break;
        }
        case 5: {
            if (cellsCleared != lastPlaced) {
                String s = cellsCleared + "/" + (cellsLeft + cellsCleared);

                if (lastPlaced != -1) {
                    buttonFont.measureText(placedLabel);
                    sprites[7].drawFrame(screenGraphics, 7, 120, 160, 0, 0, 0);
                }
                placedLabel = s;
                buttonFont.drawString(screenGraphics, placedLabel, 4, 2, 20);
                lastPlaced = cellsCleared;
            }
            break;
        }
        case 2: {
            // After a full redraw, a fillRow of 0 forces one pass that draws the bar.
            if (clearFlag != 0 && fillRow < 0) {
                fillRow = 0;
            }

            boolean drawn = false;
            if (fillRow >= 0) {
                drawn = true;

                sprites[7].drawFrame(screenGraphics, 7, 120, 160, 0, 0, 0);
                sprites[6].drawFrame(screenGraphics, 34, 16, 5, 0, 0, 0);
                // fillRow counts down, so the frame index counts up: with 8 frames, fillRow 7
                // shows frame 0 and fillRow 0 shows frame 7.
                sprites[35].drawFrame(screenGraphics, 0, sprites[35].getFrameCount(0) - fillRow - 1, 16, 5, 0, 0, 0);
                fillRow--;
            } else if (step != filledCells) {
                sprites[6].drawFrame(screenGraphics, 34, 16, 5, 0, 0, 0);
                sprites[35].drawFrame(screenGraphics, 0, sprites[35].getFrameCount(0) - fillRow - 1, 16, 5, 0, 0, 0);
            }
            if (step != filledCells || drawn) {
                // step moves one unit toward filledCells only after a full animation, and then the
                // animation restarts from its first frame.
                if (step < filledCells && fillRow == -1) {
                    step++;
                    fillRow = sprites[35].getFrameCount(0) - 1;
                }
                buttonFont.drawString(screenGraphics, Integer.toString(cellTotal - step), 32, 20, 3);
                buttonFont.drawString(screenGraphics, lookupText(0, 85), 54, 2, 20);
            }
            refreshText();
            break;
        }
        case 3: {
            if (clearFlag != 0 && fillRow < 0) {
                fillRow = 0;
            }

            boolean drawn = false;
            if (fillRow >= 0 || quiet != clearedColors[targetColor]) {
                sprites[7].drawFrame(screenGraphics, 7, 120, 160, 0, 0, 0);
                sprites[6].drawFrame(screenGraphics, 34, 16, 5, 0, 0, 0);
                sprites[35].drawFrame(screenGraphics, 0, 16, 5, 0, 0, 0);
                int frame = fillRow < 0 ? 0 : fillRow;
                sprites[40 + targetColor].drawFrame(screenGraphics, 1, frame, 32, 21, 0, 0, 0);
                if (fillRow >= 0) {
                    fillRow--;
                }
                drawn = true;
            }

            if (clearFlag != 0 || drawn) {
                // quiet climbs by one every second frame, up to the smaller of the
                // level's clears of the target colour and targetColorCount. Each rise replays the
                // target colour's animation from its last frame down.
                if (quiet < clearedColors[targetColor] && quiet < targetColorCount && frameCounter % 2 == 0) {
                    quiet++;
                    if (fillRow == -1) {
                        fillRow = sprites[40 + targetColor].getFrameCount(1) - 1;
                    }
                }
                buttonFont.measureText("  " + quiet + "/" + targetColorCount);
                buttonFont.drawString(screenGraphics, quiet + "/" + targetColorCount, 54, 2, 20);
            }
            refreshText();
            break;
        }
        case 4: {
            if (clearFlag != 0) {
                drawSoftKeys(screenGraphics);
            }
            break;
        }
        case 7: {
            if ((clearFlag != 0 || hoverTile == -1) && bestCombo > 0) {
                sprites[7].drawFrame(screenGraphics, 7, 120, 160, 0, 0, 0);
                buttonFont.drawString(screenGraphics, lookupText(0, 82) + " " + formatAmount(bestCombo), 4, 2, 20);
            }
            refreshText();
            break;
        }
        case 6: {
            refreshText();
            break;
        }
        case 8: {
            SpriteSheet font = buttonFont;
            // hoverTile holds the clockTicks value last drawn. The old text is cleared only when
            // something was drawn before, which -1 rules out.
            if (hoverTile != clockTicks) {
                if (hoverTile != -1) {
                    font.measureText(currentText);
                    // The clock is right-aligned at x 237 (24 is TOP | RIGHT), so the old text's
                    // width gives the box to clear ending there.
                    drawClipped(237 - SpriteSheet.textWidth, 3, SpriteSheet.textWidth, SpriteSheet.lineHeight);
                }

                // The style is saved because the bottom line is drawn in style 0, and it is
                // restored afterwards.
                int change = font.getPalette();
                currentText = formatAmount(clockTicks);
                font.drawString(screenGraphics, currentText, 237, 3, 24);
                String lvWord = lookupText(0, 80) + " " + Integer.toString(levelNumber + 1);
                if (!lvWord.equals(levelLabel)) {
                    if (hoverTile != -1) {
                        font.measureText(levelLabel);
                        drawClipped(3, 11, SpriteSheet.textWidth, SpriteSheet.lineHeight);
                    }
                    levelLabel = lvWord;
                    font.drawString(screenGraphics, levelLabel, 3, 3, 20);
                    font.setPalette(0);
                    font.drawString(screenGraphics, formatAmount(frameXs[lvNumber + 1]), 237, 317, 40);
                } else if (hoverTile == -1) {
                    font.drawString(screenGraphics, levelLabel, 3, 3, 20);
                    font.setPalette(0);
                    font.drawString(screenGraphics, formatAmount(frameXs[lvNumber + 1]), 237, 317, 40);
                }
                hoverTile = clockTicks;
                font.setPalette(change);
            }
            break;
        }
        }

        if (flags[gameMode]) {
            // barTarget is timeLeft in per mille of timeLimit, so timeLimit must not be 0 here.
            // Below 142 (for example, 80 of 600 gives 133), the effect plays on every HUD pass
            // until canUnlock, state 7 or isSoundPlaying stops it.
            if ((barTarget = (timeLeft * 1000) / timeLimit) < 142 && !canUnlock && state != 7 && !isSoundPlaying()) {
                playEffect(-1, 1);
            }

            switch (gameMode) {
            case 5: {
                drawTimerBar(screenGraphics, (byte) 2);
                break;
            }
            case 8: {
                drawTimerBar(screenGraphics, (byte) 1);
                break;
            }
            default:
                drawTimerBar(screenGraphics, (byte) 0);
                break;
            }
        }
        // The HUD always leaves buttonFont in style 0, whatever a mode set.
        buttonFont.setPalette(0);
    }

    /**
     * Draws one tile centred on posX, posY. The low 8 bits pick the type. Bit 4096 or drawOnImage
     * cycles animation frames 0 to 11. Types 128 to 133 show frame 1 of the sheet for types 0 to
     * 5, type 25 draws nothing, and any other type draws a red square with its number.
     */
    private static void drawCell(Graphics g, int type, int posX, int posY, boolean drawOnImage) {
        // Type 26 and cells with bit 32768 are never drawn as tiles.
        if (type == 26 || (type & 32768) != 0) {
            return;
        }

        int mode = type & 255;

        // the locked tile blinks as its replacement
        if (state == 14) {
            // The locked tile shows as its replacement for two frames out of every four.
            if (mode == lockedTile && frameCounter % 4 < 2) {
                mode = trickReplacement;
            }
        }

        if (mode == 21) {
            // Type 21 steps through the first colorCount entries of channelVolumes, one per 4
            // frames, as the pick in updatePlay does.
            mode = channelVolumes[(frameCounter / 4) % colorCount];
        }

        if (mode >= 0 && mode < 6) {
            if (drawOnImage || (type & 4096) != 0) {
                sprites[40 + mode].drawFrame(g, 1, frameCounter % 12, posX, posY, 0, 0, 0);
            } else {
                sprites[40 + mode].drawFrame(g, 0, posX, posY, 0, 0, 0);
            }
        } else if (mode >= 128 && mode < 134) {
            mode -= 128;
            sprites[40 + mode].drawFrame(g, 1, posX, posY, 0, 0, 0);
        } else if (mode != 25) {
            g.setColor(0xFF0000);
            g.fillRect(posX - 11, posY - 11, 22, 22);
            font.drawString(g, "" + mode, posX, posY, 3);
        }
    }

    private static final int LINK_WIDTH    = 7;
    private static final int LINK_PLACEHOLDER = 25;
    private static final int LINK_NONE     = 26;

    private static final int MODE_TAG       = 8;
    private static final int MODE_LAUNCH    = 9;

    private static final int FLOW_STEP        = 2;
    private static final int HURRY_STEP       = 10;
    private static final int BONUS_ROUND_TICKS = 42;
    private static final int EM_FLASH_COLOR   = 512;
    private static final int SPAWN_FADE_COLOR = 768;

    static final int CELL_SIZE        = 32;

    private static final int BONUS_CELL_STAR  = 32;
    private static final int BONUS_CELL_SPARK = 33;
    private static final int SYMBOL_PAW       = 128;
    private static final int TILE_MARKER_PAW  = 13;
    private static final int HINT_LIFT        = 4;
    private static int[] cellFlags2;
    private static byte[] cellStates;
    private static int barEndX;
    private static int fadeStart;
    private static int fadeEnd;
    private static int flashTimer;
    private static int hintRow;
    private static int bonusTimer2;
    private static int particleCount;
    private static int particleIndex;
    private static int bulletCount;
    private static int blinkTimer2;
    private static int camX;
    private static int camY;
    private static int[] colorPool;
    private static int[] chan;

    /**
     * The tile value carries flags in its upper bits. 0x8000 suppresses the marker. Plain kinds
     * 0..5 show a spark when any 0xf00 bit is set, or otherwise a star for 0x1000. Kinds
     * SYMBOL_PAW..SYMBOL_PAW+5 show a paw lifted HINT_LIFT pixels up and left.
     */
    private static void drawTileMarker(Graphics graphics, int flag,
				       int px, int py) {
        int kind;
        if (flag == LINK_NONE || (flag & 0x8000) != 0) {
            return;
        }
        if ((kind = flag & 0xff) >= 0 && kind < 6) {
            if ((flag & 0xf00) != 0) {
                sprites[BONUS_CELL_SPARK].
                    drawFrame(graphics, 0, frameCounter % 13, px, py, 0, 0, 0);
            } else if ((flag & 0x1000) != 0) {
                sprites[BONUS_CELL_STAR].
                    drawFrame(graphics, 0, frameCounter % 8, px, py, 0, 0, 0);
            }
        } else if (kind >= SYMBOL_PAW &&
                   kind < SYMBOL_PAW + 6) {
            sprites[TILE_MARKER_PAW].
                drawFrame(graphics, 1, frameCounter % 6,
                  px - HINT_LIFT, py - HINT_LIFT,
                  0, 0, 0);
        }
    }
    /**
     * px and py are the cell's top-left corner. A negative cellStates keeps frame 9. That frame is
     * also used for a LINK_NONE cell whose bonus is 0..4. Bonus cells use sheet 39 except in
     * states 6 and 7.
     */
    private static void drawCellSprite(Graphics graphics, int idx,
				       int px, int py) {
        int frameIdx = 9;
        if (tiles[idx] != LINK_NONE ||
            cellBonuses[idx] < 0 ||
            cellBonuses[idx] >= 5) {
            if (cellStates[idx] > 0) {
                frameIdx = 0;
            } else if (cellStates[idx] == 0) {
                frameIdx = 3;
            }
        }
        if (state == 7 ||
            state == 6 ||
             (cellBonuses[idx] != 256 &&
               cellBonuses[idx] != EM_FLASH_COLOR &&
               cellBonuses[idx] != SPAWN_FADE_COLOR)) {
            sprites[36 - 1].drawFrame(graphics, frameIdx, px, py, 0, 0, 0);
        } else {
            sprites[40 - 1].drawFrame(graphics, 0, px, py, 0, 0, 0);
        }
    }
    private static void drawBoard(Graphics graphics) {
        if (boardLocked) {
            return;
        }
        // Cells are CELL_SIZE square, so << 5 is * 32. Flat indices use the LINK_WIDTH stride
        // whatever boardWidth is, so a board wider than 7 would overlap rows.
        graphics.setClip(boardOriginX, boardOriginY,
                         boardWidth << 5, boardHeight << 5);

        int cIdx;
        int sel = cursorCol + cursorRow3 * LINK_WIDTH;
        for (int row = 0; row < boardHeight; row++) {
            cIdx = row * LINK_WIDTH;
            for (int col = 0; col < boardWidth; col++) {
                int px = boardOriginX + cellX[cIdx] + (CELL_SIZE >> 1);
                int py = boardOriginY + cellY[cIdx] + (CELL_SIZE >> 1);
                boolean paint = false;
                boolean isSel;
                if (tiles[cIdx] == 21) {
                    cellDepths[cIdx] = -1;
                }
                // In state 14 the tiles of lockedTile's kind blink: they are painted on two of
                // every four frames.
                if (state == 14 &&
                    (tiles[cIdx] & 0xff) == lockedTile &&
                    (frameCounter % 4) < 2) {
                    cellDepths[cIdx] = -1;
                    paint = true;
                }
                isSel = cIdx == sel && state == 1;
                if (tileStates[cIdx] == 2 || isSel) {
                    paint = true;
                }
                if (paint) {
                    drawCell(graphics, tiles[cIdx], px, py, isSel);
                    cellDepths[cIdx] = tiles[cIdx];
                }

                drawTileMarker(graphics, tiles[cIdx], px, py);

                cIdx++;
            }
        }

        // two cells being swapped wobble towards each other
        if (blockCount > 0) {
            int off;

            // Folded triangle wave: for blockCount & 7 = 0..7 the offset runs 0, 2, 4, 6, 8, 6, 4,
            // 2. For example, blockCount 5 gives 10, which folds to 16 - 10 = 6, so the offset
            // never passes 8 pixels.
            if ((off = (blockCount & 7) << 1) > 8) {
                off = 16 - off;
            }

            int firstX = boardOriginX + cellX[lastBlockA];
            int firstY = boardOriginY + cellY[lastBlockA];
            int secondX = boardOriginX + cellX[lastBlockB];
            int secondY = boardOriginY + cellY[lastBlockB];

            drawCellSprite(graphics, lastBlockA, firstX, firstY);
            drawCellSprite(graphics, lastBlockB, secondX, secondY);

            if (looping) {
                firstX += off;
                secondX -= off;
            } else {
                firstY += off;
                secondY -= off;
            }
            firstX += (CELL_SIZE >> 1);
            secondX += (CELL_SIZE >> 1);
            firstY += (CELL_SIZE >> 1);
            secondY += (CELL_SIZE >> 1);

            drawCell(graphics, tiles[lastBlockA], firstX, firstY, false);
            drawTileMarker(graphics, tiles[lastBlockA], firstX, firstY);

            drawCell(graphics, tiles[lastBlockB], secondX, secondY, false);
            drawTileMarker(graphics, tiles[lastBlockB], secondX, secondY);
        }

        // Restores the full 240x320 screen clip used everywhere else in this class.
        graphics.setClip(0, 0, 240, 320);
    }
    private static void setCursor(int col, int row) {
        GameLogic.cursorCol = col;
        GameLogic.cursorRow3 = row;

        // The camera centres on the selected cell, using per-column and per-row pixel offsets.
        camX = colOffsets[GameLogic.cursorCol] + (CELL_SIZE >> 1);
        camY = handSuits[GameLogic.cursorRow3] + (CELL_SIZE >> 1);
        activeChannel = 0;
    }

    private static void drawTimerBar(Graphics graphics, byte type) {
        int max = 110;

        if (type == 1) {
            max = 120;
        } else if (type == 2) {
            max = 190;
        }
        // barTarget is capped at 1000. barValue moves towards it by HURRY_STEP per frame and snaps
        // on overshoot. The value maps onto max pixels: for example, 500 with type 1 gives 500 *
        // 120 / 1000 = 60.
        if (barTarget > 1000) {
            barTarget = 1000;
        }
        if (barValue < barTarget) {
            if ((barValue += HURRY_STEP) > barTarget) {
                barValue = barTarget;
            }
        }
        if (barValue > barTarget) {
            if ((barValue -= HURRY_STEP) < barTarget) {
                barValue = barTarget;
            }
        }
        int x = barValue * max / 1000;

        // barEndX is the x of the bar's end cap plus 3, where drawEffects places its spark.
        barEndX = x + 21 - 1 +3;

        if (type == 0) {
            sprites[6].drawFrame(graphics, 35, 120, 160, 0, 0, 0);
        } else if (type == 1) {
            sprites[6].drawFrame(graphics, 20, 120, 160, 0, 0, 0);
        } else if (type == 2) {
            sprites[6].drawFrame(graphics, 37, 120, 160, 0, 0, 0);
        }

        if (x > 0) {
            // A bar of 1..10 pixels uses one of frames 24..33. A longer bar uses a left cap, a
            // fill clipped to x - 10 pixels starting at 31, and an end cap at x + 20.
            if (x <= 10) {
                sprites[6].drawFrame(graphics,
                              24 + (x - 1),
                              21, 303, 0, 0, 0);
                return;
            }
            sprites[6].drawFrame(graphics, 22, 21, 303, 0, 0, 0);
            graphics.setClip(31, 303, x - 10, 11);
            if (type == 0) {
                sprites[6].drawFrame(graphics, 36, 21, 303, 0, 0, 0);
            } else if (type == 1) {
                sprites[6].drawFrame(graphics, 21, 21, 303, 0, 0, 0);
            } else if (type == 2) {
                sprites[6].drawFrame(graphics, 38, 21, 303, 0, 0, 0);
            }
            graphics.setClip(0, 0, 240, 320);
            sprites[6].drawFrame(graphics, 23,
                          x + 21 - 1, 303, 0, 0, 0);
        }
    }
    private static void drawEffects(Graphics graphics) {
        if (((flags[gameMode] && timeLeft > 0) ||
             gameMode == MODE_TAG) &&
            state != 8 &&
            state != 7) {
            if (bullets[0].isAtEnd()) {
                bullets[0].setFrame(0);
            } else {
                bullets[0].advance();
            }
            // Sprite coordinates are fixed point with 8 fraction bits, hence << 8.
            bullets[0].y = 308 << 8;
            bullets[0].x = barEndX << 8;

            bullets[0].drawWithColor(graphics);
        }
    }

    // sweeps the board diagonally, spawning an effect on every plain tile
    private static void updateHints(Graphics graphics) {
        if (fadeEnd > fadeStart) {
            if (GameLogic.flashTimer == -1) {
                GameLogic.flashTimer = boardWidth - 1;
                GameLogic.hintRow = boardHeight - 1;

                spawnCellEffect(GameLogic.flashTimer, GameLogic.hintRow);
            } else {
                // First phase: the start column moves left to 1, and each diagonal walks right and
                // up from the bottom row.
                if (GameLogic.flashTimer > 0) {
                    int x1 = GameLogic.flashTimer;

                    for (int x = x1; x < boardWidth; x++) {
                        spawnCellEffect(x, GameLogic.hintRow);
                        GameLogic.hintRow--;
                    }
                    GameLogic.flashTimer--;
                    GameLogic.hintRow = boardHeight - 1;
                } else {
                    // Second phase: the start column stays 0 and the start row moves up. When row
                    // 0 is done the sweep ends, and the next wait becomes 196 + 14 * random(3),
                    // which is 196, 210 or 224 for results 0..2.
                    int x2 = GameLogic.hintRow;

                    for (int y = x2; y >= 0; y--) {
                        spawnCellEffect(GameLogic.flashTimer, y);
                        GameLogic.flashTimer += 1;
                    }
                    GameLogic.flashTimer = 0;

                    if (GameLogic.hintRow > 0) {
                        GameLogic.hintRow--;
                    } else {
                        fadeEnd = 0;
                        fadeStart = 196 + random(3) * 14;
                        GameLogic.flashTimer = -1;
                    }
                }
            }
        }
        if (state == 0) {
            fadeEnd++;
        }
    }
    private static void spawnCellEffect(int x, int y) {
        int flag;
        int n;

        // Only plain kinds (low byte 0..5) get an effect. Sheet n + 40 belongs to kind n, and
        // nothing spawns while the board is locked.
        if ((n = (flag = tiles[x + y * LINK_WIDTH]) & 0xff) >= 0 &&
            n < 6 &&
            !boardLocked) {
            int px = boardOriginX + colOffsets[x] + (CELL_SIZE >> 1);
            int py = boardOriginY + handSuits[y] + (CELL_SIZE >> 1);

            insertSprite(new Sprite(1, new int[]{4},
                                    sprites[n + 40],
                                    px,
                                    py), 0);
        }
    }
    // after a while, a random bonus cell gets a sparkle
    private static void updateBonus(Graphics graphics) {
        if (bonusTimer2 > BONUS_ROUND_TICKS) {
            int n = 0;
            int y = 0;
            for (int row = 0; row < boardHeight; row++) {
                int x = 0;
                for (int col = 0; col < boardWidth; col++) {
                    if (cellBonuses[y + x] == 256 ||
                        cellBonuses[y + x] == EM_FLASH_COLOR ||
                        cellBonuses[y + x] == SPAWN_FADE_COLOR) {
                        n++;
                    }
                    x++;
                }
                y += LINK_WIDTH;
            }
            if (n > 0) {
                n = random(n);

                // x starts at -1, so ++x equals the chosen rank n on the (n+1)th candidate.
                int x = -1;
                int x1 = 0;
                for (int y1 = 0; y1 < boardHeight; y1++) {
                    int col;
                    for (col = 0; col < boardWidth; col++) {
                        if (!(cellBonuses[x1 + col] == 256 ||
                              cellBonuses[x1 + col] == EM_FLASH_COLOR ||
                              cellBonuses[x1 + col] == SPAWN_FADE_COLOR) ||
                            n != ++x) {
                            continue;
                        }
                        break;
                    }
                    if (col != boardWidth) {
                        // col now holds the flat index, so % and / LINK_WIDTH recover the column
                        // and row. The sparkle sits at the cell's top-left corner, not its centre.
                        col = x1 + col;

                        int px = boardOriginX + colOffsets[col % LINK_WIDTH];
                        int py = boardOriginY + handSuits[col / LINK_WIDTH];

                        insertSprite(new Sprite(1,
                                            new int[]{0},
                                            sprites[40 - 1],
                                            px,
                                            py), 0);
                        // The timer resets only when a sparkle is placed. With no candidates it
                        // stays above the threshold and the search is repeated on every later
                        // call.
                        bonusTimer2 = 0;
                        break;
                    }
                    x1 += LINK_WIDTH;
                }
            }
        }

        if (state == 0) {
            bonusTimer2++;
        }
    }

    /**
     * Saves the clip, repaints the background only inside the given rectangle to erase old text,
     * then restores the caller's clip.
     */
    private static void drawClipped(int scrollX, int scrollY,
                            int width, int height) {
        int cx = screenGraphics.getClipX();
        int cy = screenGraphics.getClipY();
        int cw = screenGraphics.getClipWidth();
        int ch = screenGraphics.getClipHeight();

        screenGraphics.setClip(scrollX, scrollY, width, height);
        sprites[1].drawFrame(screenGraphics, 0, 0, 0, 0, 0, 0);
        drawWorld(screenGraphics);
        screenGraphics.setClip(cx, cy, cw, ch);
    }
    private static void refreshText() {
        if (clockTicks != hoverTile) {
            if (hoverTile != -1) {
                // Measures the text still on screen before currentText is replaced, so the erase
                // covers exactly the old string. hoverTile -1 means nothing has been drawn yet.
                buttonFont.measureText(currentText);
                if (gameMode == MODE_TAG) {
                    drawClipped(3, 11, SpriteSheet.textWidth, SpriteSheet.lineHeight);
                } else {
                    drawClipped(236 - SpriteSheet.textWidth, 318 - SpriteSheet.lineHeight,
                                SpriteSheet.textWidth, SpriteSheet.lineHeight);
                }
            }
            currentText = formatAmount(clockTicks);
            if (gameMode == MODE_TAG) {
                // Anchor 20 is TOP | LEFT and 40 is BOTTOM | RIGHT in MIDP Graphics.
                buttonFont.drawString(screenGraphics, currentText, 3, 3, 20);
            } else {
                buttonFont.drawString(screenGraphics, currentText, 236, 318, 40);
            }
            hoverTile = clockTicks;
        }
    }

    static void resetTextState() {
        particleCount = 0;
        particleIndex = -1;
        bulletCount = -1;
        blinkTimer2 = 0;
    }
    /**
     * Reveals two characters per call. particleIndex..bulletCount is the slice added this call,
     * and it is drawn after the width of the text before it, less 1. Once the end is reached both
     * stay at the length. The full name is drawn only for the first 30 calls, and blink sprites
     * spawn at calls 15 and 29.
     */
    static void drawTypewriterText(Graphics graphics, SpriteSheet ss, String name,
                      int stageNum, int c, int lY, boolean showStageNum) {
        if (particleCount >= 2 || bulletCount == name.length()) {
            if (bulletCount < name.length()) {
                particleIndex = bulletCount;
                bulletCount = advanceChars(name, particleIndex, 2);
            } else {
                particleIndex = bulletCount;
                particleCount = 0;
            }
        } else {
            particleIndex = 0;
            bulletCount = advanceChars(name, particleIndex, 2);
            particleCount = 2;
        }
        ss.measureText(name);

        int x = stageNum - (SpriteSheet.textWidth >> 1);

        if (blinkTimer2 < 30) {
            ss.drawString(graphics, name, x, c, 20);
        }
        if (bulletCount - particleIndex != 0) {
            String substring = name.substring(particleIndex, bulletCount);
            String substring2;

            if (!(substring2 =
                  name.substring(0, particleIndex)).equals("")) {
                ss.measureText(substring2);
                x += SpriteSheet.textWidth - 1;
            }
            ss.drawString(graphics, substring, x, c, 20);
        }
        if (blinkTimer2 == 15) {
            Sprite t_blink;

            insertSprite(t_blink = new Sprite(1,
                                   new int[]{0},
                                   bgMeshB,
                                   stageNum - 30, c),
                    100);
        } else if (blinkTimer2 == 29) {
            Sprite t_blink;

            insertSprite(t_blink =
                new Sprite(1,
                                  new int[]{0},
                                  bgMeshB,
                                  stageNum + 30, c + 20),
                         100);
        }
        blinkTimer2++;
    }
    /**
     * Never moves past the end: "ABC" from index 2 by 2 gives 3.
     */
    private static int advanceChars(String text, int index, int step) {
        while (index < text.length() && step > 0) {
            index++;
            step--;
        }
        return index;
    }
    /**
     * Moves every cell by a fixed step towards its target and snaps it when it is within less than
     * one step. A positive cellFlags2 delays that cell by one frame per call, and a delayed cell
     * counts as moving. Returns false only once nothing moved this call.
     */
    private static boolean runTransition(int step) {
        int cIdx;
        boolean moved = false;

        for (int r = 0; r < boardHeight; r++) {
            cIdx = r * LINK_WIDTH;
            for (int col = 0; col < boardWidth; col++) {
                if (cellFlags2[cIdx] > 0) {
                    cellFlags2[cIdx]--;
                    moved = true;
                } else {
                    int a = cellX[cIdx];
                    int b = targetX[cIdx];

                    if (a != b) {
                        if (Math.abs(a - b) < step) {
                            cellX[cIdx] = b;
                        } else {
                            moved = true;
                            if (a < b) {
                                cellX[cIdx] += step;
                            } else {
                                cellX[cIdx] -= step;
                            }
                        }
                    }
                    int c = cellY[cIdx];
                    int d = targetY[cIdx];

                    if (c != d) {
                        if (Math.abs(c - d) < step) {
                            cellY[cIdx] = d;
                        } else {
                            moved = true;
                            if (c < d) {
                                cellY[cIdx] += step;
                            } else {
                                cellY[cIdx] -= step;
                            }
                        }
                    }
                }
                cIdx++;
            }
        }
        return moved;
    }
    /**
     * Halves the remaining distance on each call. For example, 0 towards 32 goes 16, 24, 28, 30,
     * 31, then snaps to 32 once it is under FLOW_STEP away. The same works downwards because
     * integer division truncates towards zero.
     */
    private static boolean easeCellMotion(int idx) {
        int cIdx;
        boolean moved = false;

        for (int r = 0; r < boardHeight; r++) {
            cIdx = r * LINK_WIDTH;
            for (int col = 0; col < boardWidth; col++) {
                if (cellFlags2[cIdx] > 0) {
                    cellFlags2[cIdx]--;
                    moved = true;
                } else {
                    int a = cellX[cIdx];
                    int b = targetX[cIdx];
                    int c;

                    if (a != b) {
                        if (Math.abs(a - b) < FLOW_STEP) {
                            c = b;
                        } else {
                            moved = true;
                            c = a;
                        }
                        cellX[cIdx] = (c + b) / 2;
                    }
                    a = cellY[cIdx];
                    b = targetY[cIdx];

                    if (a != b) {
                        if (Math.abs(a - b) < FLOW_STEP) {
                            c = b;
                        } else {
                            moved = true;
                            c = a;
                        }
                        cellY[cIdx] = (c + b) / 2;
                    }
                }
                cIdx++;
            }
        }
        return moved;
    }
    // collapses each column downwards and refills the emptied top cells
    private static void dropTiles() {
        GameLogic.levelBonus = 4;
        for (int bufferStart = 0; bufferStart < LINK_WIDTH; bufferStart++) {
            int tBase = bufferStart;
            int bufferOffset = GameLogic.levelBonus;
            boolean avoidMatches = true;

            if (gameMode == 4 || gameMode == MODE_LAUNCH) {
                avoidMatches = false;
            }
            int emptyFrom = -1;

            // levelBonus is set to 4 just above, so this switch always takes case 4.
            switch (bufferOffset) {
                case 4:
                    for (int tCol = 6; tCol >= 0; tCol--) {
                        int tileAbove;

                        if (!isEmptyTile(
                               tileAbove =
                               tiles[tBase + tCol * LINK_WIDTH])) {
                            // emptyFrom is the lowest open row. The inner loop then skips every
                            // placeholder and hole above it, and tCol++ cancels the outer loop's
                            // decrement so the next real tile above is the one examined.
                            if (tileAbove == LINK_PLACEHOLDER) {
                                emptyFrom = tCol;
                                int skipped;
                                for (; tCol >= 0 &&
                                     ((skipped = tiles[tBase + tCol * LINK_WIDTH]) == LINK_PLACEHOLDER ||
                                      isEmptyTile(skipped)); tCol--) {}
                                tCol++;
                            } else if (emptyFrom != -1) {
                                tiles[tBase + emptyFrom * LINK_WIDTH] =
                                    tiles[tBase + tCol * LINK_WIDTH];
                                tiles[tBase + tCol * LINK_WIDTH] =
                                    LINK_PLACEHOLDER;
                                // The moved tile keeps its old on-screen position and falls from
                                // there to its target. For example, a drop from row 2 into row 5
                                // adds 32 * (2 - 5) = -96 to its y.
                                cellY[tBase + emptyFrom * LINK_WIDTH] +=
                                    CELL_SIZE * (tCol - emptyFrom);
                                cellY[tBase + tCol * LINK_WIDTH] =
                                    tCol << 5;
                                // Moves emptyFrom up to the next row that is not a hole. The tile
                                // just moved left a placeholder above it, so that row is always
                                // the next candidate.
                                emptyFrom--;
                                for (; emptyFrom >= 0 &&
                                     isEmptyTile(tiles[tBase + emptyFrom * LINK_WIDTH]);
                                     emptyFrom--) {}
                                int skipped;
                                for (; tCol >= 0 &&
                                     ((skipped = tiles[tBase + tCol * LINK_WIDTH]) == LINK_PLACEHOLDER ||
                                      isEmptyTile(skipped)); tCol--) {}
                                tCol++;
                            }
                        }
                    }
                    if (emptyFrom != -1) {
                        if (avoidMatches) {
                            for (int tCol = emptyFrom; tCol >= 0; tCol--) {
                                int idx = tBase + tCol * LINK_WIDTH;

                                if (!isEmptyTile(tiles[idx])) {
                                    int rnd;

                                    if (gameMode != 4) {
                                        int limit = boardHeight * boardWidth / colorCount;
                                        int tries = 0;
                                        int[] counts = new int[6];
                                        System.arraycopy(chan, 0, counts, 0, 6);
                                        if (gameMode == 3) {
                                            counts[targetColor] /= 2;
                                        }
                                        int candidate;
                                        boolean accepted;
                                        // retry until the new tile makes no match and its colour is not overused
                                        do {
                                            candidate = colorPool[random(colorCount)];
                                            int saved = tiles[idx];
                                            // The candidate is placed only for the isBlocked
                                            // check, then the old value is put back so the chan
                                            // bookkeeping below still sees the kind being
                                            // replaced.
                                            tiles[idx] = candidate;
                                            // The non-short-circuit & evaluates both tests on
                                            // every try. counts is indexed by the candidate, so
                                            // colorPool entries must lie in 0..5.
                                            accepted = !isBlocked(tBase, tCol) & counts[candidate] < limit;
                                            tiles[idx] = saved;
                                            tries++;
                                        } while (!accepted && tries < 7);
                                        rnd = candidate;
                                    } else {
                                        rnd = LINK_PLACEHOLDER;
                                    }
                                    int oldKind;
                                    // chan holds the number of tiles of each plain kind (0..5) on
                                    // the board. It must be kept in step on every replacement, or
                                    // the colour limit above drifts.
                                    if ((oldKind = tiles[idx] & 0xff) < 6) {
                                        chan[oldKind]--;
                                    }
                                    tiles[idx] = rnd;
                                    int newKind;
                                    if ((newKind = tiles[idx] & 0xff) < 6) {
                                        chan[newKind]++;
                                    }
                                    cellX[idx] = tBase << 5;
                                    // New tiles are stacked above the top edge in column order.
                                    // For example, with emptyFrom 2, row 2 starts at -32 and row 0
                                    // at -96.
                                    cellY[idx] = (-1 - emptyFrom + tCol) << 5;
                                }
                            }
                            // Going up from the bottom, each cell still away from its target waits
                            // one more frame than the moving cell below it, so the column lands in
                            // a staggered cascade.
                            int fallers = 0;

                            for (int row = boardHeight - 1; row >= 0; row--) {
                                int cell = tBase + row * LINK_WIDTH;
                                if (cellY[cell] != targetY[cell]) {
                                    cellFlags2[cell] += fallers;
                                    fallers++;
                                }
                            }
                            // Leaves the switch so the placeholder store below applies only when
                            // no refill is done, which happens in modes 4 and MODE_LAUNCH.
                            break;
                        }
                        tiles[tBase +
                              emptyFrom *
                              LINK_WIDTH] =
                            LINK_PLACEHOLDER;
                    }
                    break;
                default:
                    break;
            }
        }
    }
    /**
     * dir is 1 left, 2 right, 3 up or 4 down. Returns false at the board edge or when the
     * neighbour's low byte is LINK_NONE. Any other dir changes nothing and returns true.
     */
    private static boolean moveTile(int dir, int col, int row, boolean punch) {
        int t;
        int cIdx;

        t = tiles[cIdx = col + row * LINK_WIDTH];
        switch (dir) {
            case 1: // left
                if (col == 0) {
                    return false;
                }
                if (!isSwappable(tiles[cIdx - 1])) {
                    return false;
                }
                tiles[cIdx] = tiles[cIdx - 1];
                tiles[cIdx - 1] = t;
                // With punch, both tiles keep their old drawn positions, so the motion step
                // animates the swap towards the targets.
                if (punch) {
                    cellX[cIdx] -= CELL_SIZE;
                    cellX[cIdx - 1] += CELL_SIZE;
                }
                break;
            case 2: // right
                if (col == boardWidth - 1) {
                    return false;
                }
                if (!isSwappable(tiles[cIdx + 1])) {
                    return false;
                }
                tiles[cIdx] = tiles[cIdx + 1];
                tiles[cIdx + 1] = t;
                if (punch) {
                    cellX[cIdx] += CELL_SIZE;
                    cellX[cIdx + 1] -= CELL_SIZE;
                }
                break;
            case 3: // up
                if (row == 0) {
                    return false;
                }
                if (!isSwappable(tiles[cIdx - LINK_WIDTH])) {
                    return false;
                }
                tiles[cIdx] = tiles[cIdx - LINK_WIDTH];
                tiles[cIdx - LINK_WIDTH] = t;
                if (punch) {
                    cellY[cIdx] -= CELL_SIZE;
                    cellY[cIdx - LINK_WIDTH] += CELL_SIZE;
                }
                break;
            case 4: // down
                if (row == boardHeight - 1) {
                    return false;
                }
                if (!isSwappable(tiles[cIdx + LINK_WIDTH])) {
                    return false;
                }
                tiles[cIdx] = tiles[cIdx + LINK_WIDTH];
                tiles[cIdx + LINK_WIDTH] = t;
                if (punch) {
                    cellY[cIdx] += CELL_SIZE;
                    cellY[cIdx + LINK_WIDTH] -= CELL_SIZE;
                }
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Compares the whole value. isSwappable below masks the low byte, so high flag bits do not
     * hide a hole there.
     */
    private static boolean isEmptyTile(int value) {
        if (value == LINK_NONE) {
            return true;
        }
        return false;
    }

    private static boolean isSwappable(int value) {
        if ((value & 255) != LINK_NONE) {
            return true;
        }
        return false;
    }

    /**
     * All board arrays hold a fixed 7 by 7 grid of 49 cells indexed x + y * 7. boardWidth and
     * boardHeight may be smaller, and rows keep the stride of 7 either way.
     */
    private static int screenMode;
    private static Player musicPlayer;
    private static int bonusCounter;
    private static int resultLevel;
    private static int resultScore;
    private static int titleTextId;
    private static int challengeLevel;
    private static boolean endlessMode;
    private static int endlessStage;
    private static boolean levelReady;
    private static int selectedCellX;
    private static int selectedCellY;
    private static int swapCellX;
    private static int swapCellY;
    private static int boardWidth;
    private static int boardHeight;
    private static int viewWidth;
    private static int viewHeight;
    private static int viewPixelWidth;
    private static int viewPixelHeight;
    private static int[] tileTimers;
    private static int tileCounter;
    private static int[] previousTiles;
    private static int[] collectTypes;
    private static int highlightX;
    private static int highlightY;
    private static int matchGroups;
    private static int matchedTiles;
    private static int levelIndex;
    private static int chainCount;
    private static int lastMatchedType;
    private static int filledCells;
    private static int cellTotal;
    private static int targetColor;
    private static int targetColorCount;
    private static boolean bonusActive;
    private static boolean bonusShown;
    private static int fallSpeed;
    private static int timeLimit;
    private static boolean timerEnabled;
    private static int elapsedTicks;
    private static int bonusX;
    private static int bonusY;
    private static int bonusKind;
    private static boolean shuffling;
    private static int scoreRate;
    private static int timeRate;
    private static byte[] animData;
    private static int[] scoreTargets;
    private static int[] colorTargets;
    private static int bonusCharges;
    private static int[] colorOrder;
    private static int levelReward;
    private static byte[] stageCleared;
    private static int stageLevel;
    private static int scoreLevel;
    private static byte[] puzzleCleared;
    private static int puzzleLevel;
    private static boolean refillEnabled;
    private static int moveScore;
    private static int timeBonus;
    private static int initialBonusCharges;
    private static int pendingSpecial;
    private static int effectTimer;
    private static int effectStep;

    // True if the tile at (x, y) lies in a horizontal or vertical run of three or more.
    private static boolean formsMatch(int x, int y) {
        int index = x + y * 7;
        int type;
        // Types 25 and 21, any type with bit 0x80 and locked types never match. Masking with 0xff
        // ignores flags above the low byte, such as 0x1000, when comparing.
        if ((type = tiles[index] & 0xff) != 25 && (type & 0x80) == 0 && type != 21 && !isLocked(type)) {
            int rowRun = 1;
            int leftX = x - 1;
            // Walking left stops at column 0 and walking right stops at column 6, so a run never
            // wraps into another row.
            for (int pos = index - 1; leftX >= 0 && (tiles[pos] & 0xff) == type; pos--, leftX--) {
                rowRun++;
            }
            int rightX = x + 1;
            for (int pos = index + 1; rightX < 7 && (tiles[pos] & 0xff) == type; pos++, rightX++) {
                rowRun++;
            }
            // The count includes the cell itself, so 3 means two equal neighbours in the line.
            if (rowRun >= 3) {
                return true;
            }
            int columnRun = 1;
            int upY = y - 1;
            // Steps of 7 move one row up or down.
            for (int pos = index - 7; upY >= 0 && (tiles[pos] & 0xff) == type; pos -= 7, upY--) {
                columnRun++;
            }
            int downY = y + 1;
            for (int pos = index + 7; downY < 7 && (tiles[pos] & 0xff) == type; pos += 7, downY++) {
                columnRun++;
            }
            if (columnRun >= 3) {
                return true;
            }
            return false;
        }
        return false;
    }

    // Marks the runs through (x, y) in cellCount and records them while buttonY is not negative.
    private static boolean markMatchesAt(int x, int y) {
        int type;
        if ((type = tiles[x + y * 7] & 0xff) != 25 && (type & 0x80) == 0 && type != 21 && !isLocked(type)) {
            // Marks are cleared on each call, so only the runs through this cell are marked.
            for (int cell = 0; cell < 49; cell++) {
                cellCount[cell] = 0;
            }
            matchedTiles = 0;
            matchGroups = 0;
            int row = y;
            int col = x;
            if (x >= 0 && col < 7 && (row >= 0 && row < 7)) {
                int index = col + row * 7;
                int current = tiles[index] & 0xff;
                if ((cellCount[index] & 1) == 0) {
                    int start;
                    // start and end stop one past each end of the run, so the run length is end -
                    // start - 1. A run in columns 2 to 4 gives start 1 and end 5, and 5 - 1 = 4
                    // passes the > 3 test for a length of 3.
                    for (start = col; start >= 0 && current == (tiles[start + row * 7] & 0xff); start--) {}
                    int end;
                    for (end = col; end < 7 && current == (tiles[end + row * 7] & 0xff); end++) {}
                    if (end - start > 3) {
                        for (int pos = start + 1; pos < end; pos++) {
                            cellCount[pos + row * 7] |= 1;
                        }
                        matchedTiles += end - start - 1;
                        matchGroups++;
                        if (buttonY >= 0) {
                            // A record holds the first cell of the run, a direction code (2 for a
                            // row, 4 for a column) and the length. The three arrays need room for
                            // every record written before buttonY is reset.
                            groupStarts[buttonY] = start + row * 7 + 1;
                            groupDirs[buttonY] = 2;
                            groupSizes[buttonY++] = end - start - 1;
                        }
                    }
                }
                if ((cellCount[index] & 3) == 0) {
                    int start;
                    for (start = row; start >= 0 && current == (tiles[col + start * 7] & 0xff); start--) {}
                    int end;
                    for (end = row; end < 7 && current == (tiles[col + end * 7] & 0xff); end++) {}
                    if (end - start > 3) {
                        for (int pos = start + 1; pos < end; pos++) {
                            cellCount[col + pos * 7] |= 1;
                        }
                        matchedTiles += end - start - 1;
                        matchGroups++;
                        if (buttonY >= 0) {
                            // start + 1 is the topmost row of the vertical run.
                            groupStarts[buttonY] = col + (start + 1) * 7;
                            groupDirs[buttonY] = 4;
                            groupSizes[buttonY++] = end - start - 1;
                        }
                    }
                }
            }
            if (matchGroups > 0) {
                return true;
            }
            return false;
        }
        return false;
    }

    // True if the cell at index holds a plain colour other than the one encoded in tile.
    private static boolean isOtherColorAt(int tile, int index) {
        // tile - 128 turns a 0x80 tile back into its colour, e.g. 131 gives 3. Only plain colours
        // 0 to 5 that differ from it count.
        if (tiles[index] >= 0 && tiles[index] < 6 && tiles[index] != tile - 128) {
            return true;
        }
        return false;
    }

    // Counts the possible moves and flags, per cell, the swap directions that would make a match.
    private static void findHints() {
        possibleMoves = 0;
        for (int cell = 0; cell < 49; cell++) {
            hintFlags[cell] = 0;
        }
        int index = -1;
        for (int y = 0; y < 7; y++) {
            for (int x = 0; x < 7; x++) {
                index++;
                // A 0x80 tile adds one move for each adjacent cell of another plain colour. These
                // bounds use boardWidth and boardHeight.
                if ((tiles[index] & 0x80) != 0) {
                    if (x > 0 && isOtherColorAt(tiles[index], index - 1)) {
                        possibleMoves++;
                    }
                    if (x < boardWidth - 1 && isOtherColorAt(tiles[index], index + 1)) {
                        possibleMoves++;
                    }
                    if (y > 0 && isOtherColorAt(tiles[index], index - 7)) {
                        possibleMoves++;
                    }
                    if (y < boardHeight - 1 && isOtherColorAt(tiles[index], index + 7)) {
                        possibleMoves++;
                    }
                }
                // Type 21 always counts as one available move.
                if (tiles[index] == 21) {
                    possibleMoves++;
                }
                // x != 6 keeps the right neighbour in the same row. The trial swap is undone right
                // after the test, so tiles is unchanged when this returns.
                if (x != 6 && isSwappable(tiles[index]) && isSwappable(tiles[index + 1])) {
                    int saved = tiles[index];
                    tiles[index] = tiles[index + 1];
                    tiles[index + 1] = saved;
                    if (formsMatch(x, y) || formsMatch(x + 1, y)) {
                        hintFlags[index] |= 2;
                        hintFlags[index + 1] |= 1;
                        // Each working swap adds two, one for each cell involved.
                        possibleMoves += 2;
                    }
                    // tiles[index] still holds the former right neighbour, so these two
                    // assignments put both cells back.
                    tiles[index + 1] = tiles[index];
                    tiles[index] = saved;
                }
            }
        }
        int cell = -1;
        // Only rows 0 to 5 are tried, so cell + 7 stays inside the 49 cells. cell runs as y * 7 +
        // x across both loops.
        for (int y = 0; y < 6; y++) {
            for (int x = 0; x < 7; x++) {
                cell++;
                if (isSwappable(tiles[cell]) && isSwappable(tiles[cell + 7])) {
                    int saved = tiles[cell];
                    tiles[cell] = tiles[cell + 7];
                    tiles[cell + 7] = saved;
                    if (formsMatch(x, y) || formsMatch(x, y + 1)) {
                        hintFlags[cell] |= 8;
                        hintFlags[cell + 7] |= 4;
                        possibleMoves += 2;
                    }
                    tiles[cell + 7] = tiles[cell];
                    tiles[cell] = saved;
                }
            }
        }
        boardDirty = true;
    }

    // With start set, opens the result dialog; otherwise draws the current animation frame.
    private static void drawResultPanel(Graphics graphics, boolean start) {
        if (start) {
            // Playback restarts from the first frame whenever the dialog opens.
            animFrame = 0;
            // In screen mode 7 a fixed title is used, and the level and score fields are passed as
            // -1.
            String title = screenMode == 7 ? lookupText(0, 58) : lookupText(0, titleTextId);
            String button = lookupText(0, 129);
            measureItemBox(160, 222, font, title, font, button, 224, 5, null, -1, false, 112, 10, screenMode != 7,
                    screenMode != 7 ? resultLevel + 1 : -1, screenMode != 7 ? resultScore : -1, true);
            return;
        }
        // Each frame: part count, then sprite, frame, x and y per part.
        int offset = 0;
        // Frames differ in length, so frame animFrame is found by skipping each earlier frame: one
        // count byte plus four bytes per part.
        for (int frame = 0; frame < animFrame; frame++) {
            offset += 1 + animData[offset] * 4;
        }
        byte partCount = animData[offset++];
        for (int part = 0; part < partCount; part++) {
            byte spriteIndex = animData[offset++];
            byte frameIndex = animData[offset++];
            // Stored offsets are scaled by 32/100, e.g. 50 gives 1600 / 100 = 16 pixels. They are
            // drawn relative to x 120 and y panelY + 66.
            int dx = (animData[offset++] << 5) / 100;
            int dy = (animData[offset++] << 5) / 100;
            sprites[spriteIndex + 40].drawFrame(graphics, frameIndex, dx + 120, panelY + 10 + 56 + dy, 0, 0, 0);
        }
        // The animation advances every second frameCounter tick. Once the last frame has been
        // read, offset reaches the end of animData and playback loops to frame 0.
        if (frameCounter % 2 == 0) {
            if (offset >= animData.length) {
                animFrame = 0;
                return;
            }
            animFrame++;
        }
    }

    private static void enterMenuState() {
        int cursor = 4;
        menuCursor = 4;
        setMode(21);
    }

    // Puts the three special tiles on random free cells.
    private static void placeRandomSpecials() {
        // A draw that lands on a cell that is not empty is dropped without a retry, so fewer than
        // three specials may be placed.
        int first = random(boardWidth) + random(boardHeight) * 7;
        if (cellBonuses[first] == -1) {
            cellBonuses[first] = 256;
        }
        int second = random(boardWidth) + random(boardHeight) * 7;
        if (cellBonuses[second] == -1) {
            cellBonuses[second] = 512;
        }
        int third = random(boardWidth) + random(boardHeight) * 7;
        if (cellBonuses[third] == -1) {
            cellBonuses[third] = 768;
        }
    }

    // Resets the board and the state of the current game mode for the next level.
    private static void initLevel() {
        // The order starts as 0 to 5, and the 100 random swaps below keep it a permutation, so
        // every colour still appears exactly once.
        for (int color = 0; color < 6; color++) {
            colorOrder[color] = color;
        }
        for (int step = 0; step < 100; step++) {
            int from = random(6);
            int to = random(6);
            int temp = colorOrder[from];
            colorOrder[from] = colorOrder[to];
            colorOrder[to] = temp;
        }
        // Resources are freed and a collection is requested before level records are read into
        // memory.
        clearSprites();
        System.gc();
        effectTimer = 0;
        effectStep = 0;
        highlightX = -1;
        highlightY = -1;
        int firstLevel = 1;
        firstPick = -1;
        secondPick = -1;
        lastMatchedType = -1;
        pendingSpecial = -1;
        clockTicks = 0;
        bonusX = -1;
        bonusY = -1;
        fadeEnd = 0;
        // The spawn time is 196 plus a multiple of 14, e.g. random(3) = 2 gives 224.
        fadeStart = 196 + random(3) * 14;
        bonusKind = 0;
        lastScore = 0;
        accumulate = false;
        bonusPending = false;
        clearSprites();
        canUnlock = false;
        useItem();
        bonusShown = false;
        boardWidth = 7;
        boardHeight = 7;
        setCursor(boardWidth / 2, boardHeight / 2);
        refillEnabled = true;
        elapsedTicks = 0;
        scrollX = 0;
        scrollY = 0;
        timerEnabled = true;
        fallSpeed = 12;
        chainCount = 0;
        bonusCharges = initialBonusCharges;
        bonusCounter = 0;
        swapCellY = -1;
        selectedCellX = -1;
        selectedCellY = -1;
        swapCellX = -1;
        shuffling = false;
        isAnimating = false;
        scoreRate = 1000;
        timeRate = 1000;
        elapsedTicks = 0;
        colorCount = 6;
        phaseTicks = 0;
        int initialState = 0;
        state = 0;
        clearSprites();
        for (int cell = 0; cell < 49; cell++) {
            cellBonuses[cell] = -1;
        }
        switch (gameMode) {
            case 0:
                {
                    stageLevel = -1;
                    // Clearing the last entry makes the search stop at index 14 at the latest.
                    // Once every level is cleared the last one is replayed, and index 15 is never
                    // read.
                    if (stageCleared[14] == 1) {
                        stageCleared[14] = 0;
                    }
                    // This picks the first level not yet marked cleared.
                    do {
                        stageLevel++;
                    } while (stageCleared[stageLevel] == 1 && stageLevel < 15);
                    levelIndex = stageLevel;
                    timeLimit = 120;
                    int level = stageLevel;
                    openLib("/d8", true);
                    // Width, height, colour count, then one byte per cell.
                    byte[] data = getLibData(level, false);
                    closeLib();
                    boardWidth = data[0];
                    boardHeight = data[1];
                    setCursor(boardWidth / 2, boardHeight / 2);
                    colorCount = data[2];
                    int offset = 3;
                    // Record rows are boardWidth bytes long, while the grid keeps a stride of 7.
                    for (int y = 0; y < boardHeight; y++) {
                        for (int x = 0; x < boardWidth; x++) {
                            int index = x + y * 7;
                            cellBonuses[index] = data[offset] & 0xff;
                            offset++;
                            // Record values 5, 6 and 7 become the special codes 256, 512 and 768,
                            // and 255 becomes -1, an empty cell. Other values are stored as they
                            // are.
                            if (cellBonuses[index] == 5) {
                                cellBonuses[index] = 256;
                            }
                            if (cellBonuses[index] == 6) {
                                cellBonuses[index] = 512;
                            }
                            if (cellBonuses[index] == 7) {
                                cellBonuses[index] = 768;
                            }
                            if (cellBonuses[index] == 255) {
                                cellBonuses[index] = -1;
                            }
                        }
                    }
                    for (int slot = 0; slot < 5; slot++) {
                        cooldowns[slot] = 0;
                        collectTypes[slot] = -1;
                    }
                    fillBoard();
                    break;
                }
            case 1:
                timeLimit = 120;
                scoreLevel = -1;
                if (dictBuffer[14] == 1) {
                    dictBuffer[14] = 0;
                }
                do {
                    scoreLevel++;
                } while (dictBuffer[scoreLevel] == 1 && scoreLevel < 15);
                levelIndex = scoreLevel;
                // scoreTargets is indexed by a level from 0 to 14, so it needs at least 15
                // entries.
                targetScore = scoreTargets[scoreLevel];
                scoreRate = 1000;
                timeRate = 1000;
                fillBoard();
                placeRandomSpecials();
                break;
            case 2:
                clearIndex = -1;
                if (clearFlags[14] == 1) {
                    clearFlags[14] = 0;
                }
                do {
                    clearIndex++;
                } while (clearFlags[clearIndex] == 1 && clearIndex < 15);
                levelIndex = clearIndex;
                timeLimit = 120;
                colorCount = 4;
                boardWidth = 7;
                boardHeight = 7;
                // The board grows with the level, and from level 6 on a fifth colour is added.
                // Levels past 14 keep 7 by 7 with 4 colours.
                switch (clearIndex) {
                    case 0:
                        boardWidth = 4;
                        boardHeight = 4;
                        break;
                    case 1:
                        boardWidth = 5;
                        boardHeight = 4;
                        break;
                    case 2:
                        boardWidth = 5;
                        boardHeight = 5;
                        break;
                    case 3:
                        boardWidth = 6;
                        boardHeight = 5;
                        break;
                    case 4:
                        boardWidth = 5;
                        boardHeight = 6;
                        break;
                    case 5:
                        boardWidth = 6;
                        boardHeight = 6;
                        break;
                    case 6:
                        boardWidth = 6;
                        boardHeight = 5;
                        colorCount = 5;
                        break;
                    case 7:
                        boardWidth = 5;
                        boardHeight = 6;
                        colorCount = 5;
                        break;
                    case 8:
                        boardWidth = 6;
                        boardHeight = 6;
                        colorCount = 5;
                        break;
                    case 9:
                        boardWidth = 7;
                        boardHeight = 6;
                        colorCount = 5;
                        break;
                    case 10:
                        boardWidth = 6;
                        boardHeight = 7;
                        colorCount = 5;
                        break;
                    case 11:
                        boardWidth = 7;
                        boardHeight = 6;
                        colorCount = 5;
                        break;
                    case 12:
                        boardWidth = 6;
                        boardHeight = 7;
                        colorCount = 5;
                        break;
                    case 13:
                        boardWidth = 7;
                        boardHeight = 7;
                        colorCount = 5;
                        break;
                    case 14:
                        boardWidth = 7;
                        boardHeight = 7;
                        colorCount = 5;
                        break;
                    default:
                        break;
                }
                setCursor(boardWidth / 2, boardHeight / 2);
                // Fill progress is measured against the area of the played board, e.g. 4 by 4
                // gives 16.
                cellTotal = boardWidth * boardHeight;
                filledCells = 0;
                step = 0;
                fillBoard();
                placeRandomSpecials();
                refillEnabled = true;
                fillRow = 0;
                break;
            case 3:
                lastBank = -1;
                if (codeBuffer[14] == 1) {
                    codeBuffer[14] = 0;
                }
                do {
                    lastBank++;
                } while (codeBuffer[lastBank] == 1 && lastBank < 15);
                levelIndex = lastBank;
                timeLimit = 120;
                fillBoard();
                placeRandomSpecials();
                refillEnabled = true;
                // The target colour comes from the shuffled order, limited to its first colorCount
                // entries.
                targetColor = colorOrder[random(colorCount)];
                targetColorCount = colorTargets[lastBank];
                quiet = 0;
                fillRow = 0;
                break;
            case 4:
                {
                    puzzleLevel = -1;
                    if (puzzleCleared[14] == 1) {
                        puzzleCleared[14] = 0;
                    }
                    do {
                        puzzleLevel++;
                    } while (puzzleCleared[puzzleLevel] == 1 && puzzleLevel < 15);
                    openLib("/d7", true);
                    // Width, height, then one byte per cell.
                    byte[] data = getLibData(puzzleLevel, false);
                    closeLib();
                    boardWidth = data[0];
                    boardHeight = data[1];
                    // The size is clamped because every array holds only 7 columns and 7 rows.
                    if (boardWidth > 7) {
                        boardWidth = 7;
                    }
                    if (boardHeight > 7) {
                        boardHeight = 7;
                    }
                    colorCount = 6;
                    int offset = 2;
                    tileCounter = 0;
                    int index = 0;
                    // The whole 7 by 7 grid is written, and cells outside the puzzle get type 26.
                    for (int y = 0; y < 7; y++) {
                        int x = 0;
                        while (x < 7) {
                            cellFlags2[index] = 0;
                            cellStates[index] = 1;
                            tileTimers[index] = 0;
                            if (x < boardWidth && y < boardHeight) {
                                tiles[index] = data[offset++] & 0xff;
                                // Bit 0x40 of a record byte moves up to 0x1000, leaving the type
                                // in the low bits. Bit 0x80 stays in place.
                                if ((tiles[index] & 0x40) != 0) {
                                    tiles[index] = tiles[index] & 0x3f | 0x1000;
                                }
                                if ((tiles[index] & 0x80) != 0) {
                                    tiles[index] = tiles[index] & 0x3f | 0x80;
                                }
                            } else {
                                tiles[index] = 26;
                            }
                            // Each cell is 32 pixels wide, so x << 5 is the pixel column. Current
                            // and target positions start equal, so puzzle tiles do not move in.
                            cellX[index] = x << 5;
                            cellY[index] = y << 5;
                            targetX[index] = x << 5;
                            targetY[index] = y << 5;
                            previousTiles[index] = tiles[index];
                            tileStates[index] = 2;
                            x++;
                            index++;
                        }
                    }
                    lastTileRow = -1;
                    lastTileCol = -1;
                    isAnimating = true;
                    boardDirty = false;
                    possibleMoves = 0;
                    clockTicks = 0;
                    levelIndex = puzzleLevel;
                    viewWidth = boardWidth;
                    viewHeight = boardHeight;
                    viewPixelWidth = 32 * viewWidth - 1;
                    viewPixelHeight = 32 * viewHeight - 1;
                    setCursor(boardWidth / 2, boardHeight / 2);
                    // Puzzle boards are never refilled.
                    refillEnabled = false;
                    break;
                }
            case 5:
                {
                    int demoState = 35;
                    // State 35 also skips the drop-in setup below.
                    state = 35;
                    setupStage();
                    clockTicks = 0;
                    timerEnabled = false;
                    break;
                }
            case 6:
                {
                    timeLimit = 120;
                    fillBoard();
                    // The goal special is kept off the border, with x and y between 1 and size -
                    // 2.
                    int specialX = 1 + random(boardWidth - 2);
                    int specialY = 1 + random(boardHeight - 2);
                    cellBonuses[specialX + specialY * 7] = 30;
                    difficulty3 = -1;
                    if (distanceBuffer[14] == 1) {
                        distanceBuffer[14] = 0;
                    }
                    do {
                        difficulty3++;
                    } while (distanceBuffer[difficulty3] == 1 && difficulty3 < 15);
                    levelIndex = difficulty3;
                    break;
                }
            case 7:
                fillBoard();
                placeRandomSpecials();
                break;
            case 8:
                {
                    clockTicks = 0;
                    // pathY is read one entry past challengeLevel.
                    timeLimit = pathY[challengeLevel + 1];
                    int level = challengeLevel;
                    openLib("/d9", true);
                    // Width, height, colour count, then one byte per cell.
                    byte[] data = getLibData(level, false);
                    closeLib();
                    boardWidth = data[0];
                    boardHeight = data[1];
                    setCursor(boardWidth / 2, boardHeight / 2);
                    colorCount = data[2];
                    int offset = 3;
                    for (int y = 0; y < boardHeight; y++) {
                        for (int x = 0; x < boardWidth; x++) {
                            int index = x + y * 7;
                            cellBonuses[index] = data[offset] & 0xff;
                            offset++;
                            if (cellBonuses[index] == 5) {
                                cellBonuses[index] = 256;
                            }
                            if (cellBonuses[index] == 6) {
                                cellBonuses[index] = 512;
                            }
                            if (cellBonuses[index] == 7) {
                                cellBonuses[index] = 768;
                            }
                            if (cellBonuses[index] == 255) {
                                cellBonuses[index] = -1;
                            }
                        }
                    }
                    fillBoard();
                    refillEnabled = true;
                    break;
                }
            default:
                break;
        }
        comboScore = 0;
        moveScore = 0;
        timeBonus = 0;
        bonusPoints = 0;
        setBoardOffset(0);
        if (state != 35) {
            // Levels 0 to 4 drop in from above, and later levels fly in from scattered positions.
            if (levelIndex <= 4) {
                // Tiles drop in from above, lower rows first.
                int index = 0;
                for (int row = 0; row < boardHeight; row++) {
                    // The delay is 2 per row counted from the bottom. On a 7-row board row 0 waits
                    // 14 and row 6 waits 2, so the lowest row moves first.
                    int delay = 2 * (boardHeight - row);
                    int col = 0;
                    // All 7 columns are set, including those beyond boardWidth.
                    while (col < 7) {
                        cellY[index] = -32;
                        cellFlags2[index] = delay;
                        col++;
                        index++;
                    }
                }
                for (int col = 0; col < 7; col++) {
                    // One random extra height per column keeps the columns from landing together.
                    int shift = random(32);
                    for (int row = 0; row < boardHeight; row++) {
                        cellY[col + row * 7] -= shift;
                    }
                }
            } else {
                scatterTiles(2 * random(12));
                // Swapping current and target positions reverses what scatterTiles set up. Each
                // tile starts at its former target and moves to its former position.
                for (int cell = 0; cell < 49; cell++) {
                    int swapX = cellX[cell];
                    cellX[cell] = targetX[cell];
                    targetX[cell] = swapX;
                    int swapY = cellY[cell];
                    cellY[cell] = targetY[cell];
                    targetY[cell] = swapY;
                }
            }
        }
        timeLeft = timeLimit;
        // This keeps the state the level began in, 0 or the demo's 35, before state 19 is entered.
        nextState = state;
        viewWidth = boardWidth;
        viewHeight = boardHeight;
        viewPixelWidth = 32 * viewWidth;
        viewPixelHeight = 32 * viewHeight;
        if (endlessMode) {
            // The reward grows by 10 every two endless stages: stages 0 and 1 give 10, and 2 and 3
            // give 20.
            levelReward = 10 * (endlessStage / 2 + 1);
        } else if (gameMode == 7) {
            levelReward = 50;
        } else {
            // Otherwise it grows by 10 every three levels: levels 0 to 2 give 10, 3 to 5 give 20,
            // and level 14 gives 50.
            levelReward = 10 * (levelIndex / 3 + 1);
        }
        levelReady = true;
        playEffect(0, 1);
        int readyState = 19;
        state = 19;
    }

    /**
     * Game canvas whose state is all static. The board is a 7x7 array indexed col + row * 7, and
     * boardWidth and boardHeight bound the playable part of it.
     */
    private static boolean stateChanging;
    private static int completedModes;
    private static byte[] challengeDone;
    private static int challengeIndex;
    private static boolean compactText;
    private static int lastChallenge;
    private static int[] matchTotals;
    private static int[] tileOffsets;
    private static int[] layout;
    private static byte[] explodeOrder;
    private static byte[] explodeDelay;
    private static int fillIndex;
    private static int[] displayTiles;
    private static int nextState;
    private static int introPage;
    static int lastScore;
    private static int roundScore;
    private static int[] colorTable;
    private static int comboMultiplier;
    private static int pendingScore;
    private static int blastLeft;
    private static int blastRight;
    private static int blastTop;
    private static int blastBottom;
    private static byte explodeStep;
    private static boolean orderExplosions;
    private static int[] colorCounts;
    private static int[] spawnedColors;
    private static int[] clearedColors;
    private static int[] comboColors;
    private static int clearedThisMove;
    private static int[] totalClearedColors;
    private static int clearedThisLevel;
    private static int lineBlasts;
    private static int bombBlasts;
    private static int clearedTotal;

    // Resets the per-color counters and counts the tiles of each color on the board.
    private static void useItem() {
        for(int color = 0; color < 6; color++) {
            colorCounts[color] = 0;
            spawnedColors[color] = 0;
            clearedColors[color] = 0;
            comboColors[color] = 0;
        }

        for(int cell = 0; cell < 49; cell++) {
            // Only the low byte holds the color, so tiles with special bits are still counted by
            // their color. Values 25 and 26 are not counted.
            if((tiles[cell] & 0xFF) < 6) {
                colorCounts[tiles[cell] & 0xFF]++;
            }
        }

        // The per-color arrays and chainCount are cleared together, so counts from a previous
        // level never carry over.
        chainCount = 0;
    }

    // Fills the board with random tiles until it has no ready matches and at least one possible move.
    private static void fillBoard() {
        // A board with no possible move is thrown away and filled again from scratch.
        do {
            for (int color = 0; color < 6; color++) {
                colorCounts[color] = 0;
            }

            fillIndex = 0;
            int cell = 0;

            for (int row = 0; row < 7; row++) {
                int col = 0;
                while (col < 7) {
                    // Cells outside boardWidth by boardHeight, and cells the layout marks 26,
                    // become 26 and never get a color.
                    if (col < boardWidth && row < boardHeight) {
                        if (layout[cell] == 26) {
                            tiles[cell] = 26;
                        } else {
                            tiles[cell] = colorTable[random(colorCount)];
                            colorCounts[tiles[cell]]++;
                        }
                    } else {
                        tiles[cell] = 26;
                    }

                    col++;
                    cell++;
                }
            }

            // Matched cells are turned into 25 and refilled until a pass finds no match. The board
            // therefore never starts with matches already made.
            do {
                for (int index = 0; index < 49; index++) {
                    matchTotals[index] = 0;
                }

                roundScore = 0;

                for (int row = 0; row < boardHeight; row++) {
                    for (int col = 0; col < boardWidth; col++) {
                        // Cells that are already part of a match found in this pass are skipped,
                        // so one match is not scored twice.
                        if (matchTotals[col + row * 7] == 0 && markMatchesAt(col, row)) {
                            roundScore += matchedTiles;

                            for (int index = 0; index < 49; index++) {
                                matchTotals[index] += cellCount[index];
                            }
                        }
                    }
                }

                for (int index = 0; index < 49; index++) {
                    if (matchTotals[index] != 0) {
                        colorCounts[tiles[index]]--;
                        tiles[index] = 25;
                    }
                }

                dropTiles();
            } while (roundScore != 0);

            findHints();
        } while (possibleMoves == 0);

        // Current and target positions both start at the grid slot, so no tile slides in.
        for (int row = 0; row < 7; row++) {
            for (int col = 0; col < 7; col++) {
                int cell = col + row * 7;
                cellX[cell] = colOffsets[col];
                cellY[cell] = handSuits[row];
                targetX[cell] = colOffsets[col];
                targetY[cell] = handSuits[row];
            }
        }

        for (int cell = 0; cell < 49; cell++) {
            displayTiles[cell] = tiles[cell];
            tileStates[cell] = 2;
            tileOffsets[cell] = 0;
            // In state 17 the visibility and timers of each tile are left as they were.
            if (state != 17) {
                cellStates[cell] = 1;
                tileTimers[cell] = 0;
            }
        }

        // bonusCounter carries over only when gameMode is 2 and the state is 17.
        if (gameMode != 2 || state != 17) {
            bonusCounter = 0;
        }

        boardDirty = false;
        possibleMoves = 0;
    }

    private static void advanceIntro() {
        if (keyState != 0) {
            introPage++;
            // A value of -1 forces the panel and overlay to redraw in full.
            clearFlag = -1;
            redrawFlag = -1;

            for (int cell = 0; cell < 49; cell++) {
                tileStates[cell] = 2;
            }

            // After two pages the intro hands control back to nextState.
            if (introPage == 2) {
                state = nextState;
                introPage = 0;
                redrawFlag = -1;

                for (int cell = 0; cell < 49; cell++) {
                    tileStates[cell] = 2;
                }

                if (gameMode == 8 && playMode == 0) {
                    playEffect(0, 1);
                }
            }

            stateChanging = false;
        }
    }

    // Draws the level introduction panel: the level number, the goal text and an optional header.
    private static void randomize(Graphics graphics) {
        if (clearFlag != 0) {
            String subheader = null;
            String world = null;
            String header = null;
            layoutBoard();
            drawGrid();

            for (int cell = 0; cell < 49; cell++) {
                tileStates[cell] = 2;
            }

            drawChangedCells(screenGraphics);
            drawHud();
            clearFlag = 0;
            redrawFlag = 0;
            if (introPage == 0) {
                switch (gameMode) {
                    case 0:
                        header = lookupText(0, 10);
                        // Bit gameMode of completedModes marks a finished mode. A zero progress
                        // value selects a first-time text instead. With neither, page 0 is
                        // skipped.
                        if ((completedModes & 1) != 0) {
                            world = lookupText(0, 123);
                            break;
                        }

                        if (stageLevel == 0) {
                            world = lookupText(0, 202);
                        }
                        break;
                    case 1:
                        header = lookupText(0, 11);
                        if ((completedModes & 1 << 1) != 0) {
                            world = lookupText(0, 124);
                            break;
                        }

                        if (scoreLevel == 0) {
                            world = lookupText(0, 203);
                        }
                        break;
                    case 2:
                        header = lookupText(0, 12);
                        if ((completedModes & 1 << 2) != 0) {
                            world = lookupText(0, 125);
                            break;
                        }

                        if (clearIndex == 0) {
                            world = lookupText(0, 204);
                        }
                        break;
                    case 3:
                        header = lookupText(0, 13);
                        if ((completedModes & 1 << 3) != 0) {
                            world = lookupText(0, 126);
                            break;
                        }

                        if (lastBank == 0) {
                            world = lookupText(0, 205);
                        }
                        break;
                    case 4:
                        header = lookupText(0, 14);
                        if ((completedModes & 1 << 4) != 0) {
                            world = lookupText(0, 127);
                            break;
                        }

                        if (puzzleLevel == 0) {
                            world = lookupText(0, 206);
                        }
                        break;
                    case 5:
                        header = lookupText(0, 15);
                        if ((completedModes & 1 << 5) != 0) {
                            world = lookupText(0, 128);
                            break;
                        }

                        if (currentLevelSlot == 0) {
                            world = lookupText(0, 207);
                        }
                        break;
                    case 6:
                        header = lookupText(0, 16);
                        if ((completedModes & 1 << 6) != 0) {
                            world = lookupText(0, 122);
                            break;
                        }

                        if (difficulty3 == 0) {
                            world = lookupText(0, 116);
                        }
                        break;
                    case 7:
                    default:
                        break;
                    case 8:
                        if (challengeIndex == lastChallenge && challengeDone[challengeIndex] == 1) {
                            header = lookupText(0, 3);
                            world = lookupText(0, 121);
                        }
                        break;
                }

                // When page 0 has no text for this level type, the page is skipped inside this
                // same call. Page 1 is then built right away.
                if (world == null) {
                    header = null;
                    introPage++;
                }
            }

            if (introPage == 1) {
                if (gameMode != 7) {
                    subheader = new StringBuffer().append(lookupText(0, 81)).append(" ").append(Integer.toString(levelIndex + 1)).toString();
                }

                switch (gameMode) {
                    case 0:
                        world = lookupText(0, 109);
                        break;
                    case 1: {
                        String template = lookupText(0, 110);
                        // The template must contain a '*'. With indexOf returning -1, substring(0,
                        // -1) would throw. With targetScore 5000, "Get * points" becomes "Get 5000
                        // points".
                        int starIndex = template.indexOf('*');
                        world = new StringBuffer().append(template.substring(0, starIndex)).append(targetScore)
                                .append(template.substring(starIndex + 1)).toString();
                        break;
                    }
                    case 2:
                        world = lookupText(0, 119);
                        break;
                    case 3: {
                        String template = lookupText(0, 118);
                        int starIndex = template.indexOf('*');
                        world = new StringBuffer().append(template.substring(0, starIndex)).append(targetColorCount)
                                .append(template.substring(starIndex + 1)).toString();
                        break;
                    }
                    case 4:
                        world = lookupText(0, 113);
                        break;
                    case 5:
                        world = lookupText(0, 120);
                        break;
                    case 6: {
                        String template = lookupText(0, 114);
                        // Bit difficulty3 of the mask selects text 115 over 114. Java masks the
                        // shift count to 5 bits, so values of 32 and above wrap.
                        if (playMode == 2 && (0x5ca & 1 << difficulty3) != 0) {
                            template = lookupText(0, 115);
                        } else if ((playMode == 5 || playMode == 6) && (0xfce & 1 << difficulty3) != 0) {
                            template = lookupText(0, 115);
                        }

                        int starIndex = template.indexOf('*');
                        String entry = lookupText(0, 209 + difficulty3);
                        // The entry must contain ':' (char 58). Only the part before it is shown.
                        String name = entry.substring(0, entry.indexOf(58));
                        world = new StringBuffer().append(template.substring(0, starIndex)).append(name)
                                .append(template.substring(starIndex + 1)).toString();
                        break;
                    }
                    case 7:
                        header = lookupText(0, 17);
                        world = lookupText(0, 112);
                        break;
                    case 8:
                        world = new StringBuffer().append(lookupText(0, 339)).append(" ").append(formatAmount(pathX[challengeIndex + 1])).toString();
                        break;
                    default:
                        break;
                }
            }

            int savedSpacing = font.getLineSpacing();
            // Height is measured with line spacing 3, and the text is drawn with the same spacing.
            // The saved value is restored at the end, so other text keeps its own spacing.
            font.setSpacing(3);
            int worldY = 0;
            int height = 34;
            if (subheader != null) {
                buttonFont.wrapText(subheader, 216);
                // Panel height is 34 of top padding plus the wrapped text. For example, 2 lines
                // with lineHeight 16 and spacing 3 give 34 + 2 * 16 + 1 * 3 = 69. lineBreaks is
                // static and holds only the result of the latest wrap call.
                height = 34 + (SpriteSheet.lineBreaks[0] * SpriteSheet.lineHeight + (SpriteSheet.lineBreaks[0] - 1) * buttonFont.getLineSpacing());
            }

            if (world != null) {
                if (subheader != null) {
                    height += 20;
                }

                worldY = height;
                if (compactText && subheader != null) {
                    g_uiLarge.wrapText(world, 216);
                    height += SpriteSheet.lineBreaks[0] * SpriteSheet.lineHeight + (SpriteSheet.lineBreaks[0] - 1) * g_uiLarge.getLineSpacing();
                } else {
                    font.wrapText(world, 216);
                    height += SpriteSheet.lineBreaks[0] * SpriteSheet.lineHeight + (SpriteSheet.lineBreaks[0] - 1) * font.getLineSpacing();
                }
            }

            height += 34;
            // The panel is centred on y = 171. A height of 139 gives halfHeight 69 and a top edge
            // at 102.
            int halfHeight = height >> 1;
            if (header == null) {
                drawPanelFull(screenGraphics, 171 - halfHeight, height, false, null,
                        null, false
                        , true);
            } else {
                drawPanelFull(screenGraphics, 171 - halfHeight, height, true, font, header, false, true);
            }

            if (subheader != null) {
                // wrap runs again here to get the line breaks for drawing. The first pass served
                // only to measure the height.
                short[] lineBreaks = buttonFont.wrapText(subheader, 216);
                // Anchor 17 is HCENTER | TOP, so the text is centred on x = 120 within the
                // 216-pixel wrap width.
                buttonFont.drawWrapped(screenGraphics, subheader, lineBreaks, 120, panelY + 34, 0, -1, 17);
            }

            if (world != null) {
                short[] lineBreaks;
                if (compactText && subheader != null) {
                    lineBreaks = g_uiLarge.wrapText(world, 216);
                    g_uiLarge.drawWrapped(screenGraphics, world, lineBreaks, 120, panelY + worldY, 0, -1, 17);
                } else {
                    lineBreaks = font.wrapText(world, 216);
                    font.drawWrapped(screenGraphics, world, lineBreaks, 120, panelY + worldY, 0, -1, 17);
                }
            }

            font.setSpacing(savedSpacing);
        }

        // The panel is rendered to background only when clearFlag is set. Every call still blits
        // the buffer and the soft key.
        graphics.drawImage(background, 0, 0, 0);
        drawLabel(graphics, font, lookupText(0, 79), 1);
        drawWorld(graphics);
    }

    private static void processState() {
        switch (state) {
            default:
                updatePlay();
                break;
            case 35:
                initLevel();
                // nextState keeps the state that initLevel left, and advanceIntro restores it
                // once introPage reaches 2. Until then, the state stays at 19.
                nextState = state;
                state = 19;
                return;
        }
    }

    private static void anotherMethod() {
        // Without orderExplosions, explodeStep stays fixed and every cell shares one order value.
        if (!orderExplosions) {
            return;
        }

        explodeStep++;
    }

    private static void onCellHit(int cell) {
        int color = tiles[cell] & 255;
        // Only the target color in gameMode 3 spawns a sprite. It starts at the tile centre, 16
        // pixels into a 32-pixel tile.
        if (gameMode == 3 && color == targetColor) {
            int x = boardOriginX + cellX[cell] + 16;
            int y = boardOriginY + cellY[cell] + 16;
            Sprite sprite = new Sprite(1, bgMeshA, new int[]{0, color}, x, y, 32, 21);
            insertSprite(sprite, 0);
        }

        if (color < 6) {
            clearedTotal++;
            clearedThisMove++;
            clearedThisLevel++;
            clearedColors[color]++;
            totalClearedColors[color]++;
            // The goal counts only this level's clears of the target color. Reaching it also marks
            // entry lastBank in codeBuffer.
            if (gameMode == 3 && color == targetColor && clearedColors[targetColor] >= targetColorCount) {
                canUnlock = true;
                codeBuffer[lastBank] = 1;
            }
        }
    }

    // Explodes a whole row (horizontal) or column, chaining into special tiles it hits.
    private static void blastLine(int col, int row, boolean horizontal, int delay) {
        lineBlasts++;
        pendingScore += 5 * comboMultiplier;
        if (horizontal) {
            blastLeft = 0;
            blastRight = boardWidth - 1;

            for (int x = 0; x < boardWidth; x++) {
                int cell = x + row * 7;
                if (tiles[cell] != 25 && !isEmptyTile(tiles[cell])) {
                    // An explodeOrder of 0 means no blast has reached this cell yet. This limits
                    // onCellHit to the first blast that reaches the cell, so the counters never
                    // count it twice.
                    if (explodeOrder[cell] == 0) {
                        onCellHit(cell);
                    }

                    // Keeps the smallest non-zero delay, so the cell goes off with the earliest
                    // blast that reaches it.
                    if (explodeDelay[cell] == 0 || explodeDelay[cell] > delay) {
                        explodeDelay[cell] = (byte) delay;
                    }

                    // A cell is re-entered only when it was reached at a later step than now.
                    // explodeStep never goes down, so each cell is processed at most once per step
                    // and the recursion ends. explodeStep must not be 0 here, because an order of
                    // 0 reads as "not yet hit" and the same cell would recurse again.
                    if (explodeOrder[cell] == 0 || explodeOrder[cell] > explodeStep) {
                        explodeOrder[cell] = explodeStep;
                        anotherMethod();
                        // cellCount holds 2 for cells hit by a horizontal line or a bomb, and 1
                        // for cells hit by a vertical line.
                        cellCount[cell] = 2;
                        if ((tiles[cell] & 3840) != 0) {
                            // Chained specials fire 5 ticks after the blast that reached them. A
                            // chain two deep therefore runs at delay + 10.
                            floodFill(x, row, delay + 5);
                        } else if ((tiles[cell] & 4096) != 0) {
                            blastLine(x, row, false, delay + 5);
                        }
                    }
                }
            }
        } else {
            blastTop = 0;
            blastBottom = boardHeight - 1;

            for (int y = 0; y < boardHeight; y++) {
                int cell = col + y * 7;
                if (tiles[cell] != 25 && !isEmptyTile(tiles[cell])) {
                    if (explodeOrder[cell] == 0) {
                        onCellHit(cell);
                    }

                    if (explodeDelay[cell] == 0 || explodeDelay[cell] > delay) {
                        explodeDelay[cell] = (byte) delay;
                    }

                    if (explodeOrder[cell] == 0 || explodeOrder[cell] > explodeStep) {
                        explodeOrder[cell] = explodeStep;
                        anotherMethod();
                        cellCount[cell] = 1;
                        if ((tiles[cell] & 3840) != 0) {
                            floodFill(col, y, delay + 5);
                        } else if ((tiles[cell] & 4096) != 0) {
                            blastLine(col, y, true, delay + 5);
                        }
                    }
                }
            }
        }
    }

    // Explodes the 3x3 area around a bomb tile, chaining into special tiles it hits.
    private static void floodFill(int col, int row, int delay) {
        ++bombBlasts;
        pendingScore += 5 * comboMultiplier;
        int left;
        // The 3x3 area is clamped to the board. On a 7-wide board, col 0 gives left 0 and col 6
        // gives right 6.
        if (col > 0) {
            left = col - 1;
        } else {
            left = 0;
        }

        int right;
        if (col == boardWidth + -1) {
            right = col;
        } else {
            right = col + 1;
        }

        int top;
        if (row > 0) {
            top = row - 1;
        } else {
            top = 0;
        }

        int bottom;
        if (row == boardHeight + -1) {
            bottom = row;
        } else {
            bottom = row + 1;
        }

        for (int x = left; x <= right; x++) {
            for (int y = top; y <= bottom; y++) {
                int cell = x + y * 7;
                if (tiles[cell] != 25) {
                    if (!isEmptyTile(tiles[cell])) {
                        if (explodeOrder[cell] == 0) {
                            onCellHit(cell);
                        }

                        if (explodeDelay[cell] == 0 || explodeDelay[cell] > delay) {
                            explodeDelay[cell] = (byte) delay;
                        }

                        if (explodeOrder[cell] == 0 || explodeOrder[cell] > explodeStep) {
                            explodeOrder[cell] = explodeStep;
                            anotherMethod();
                            cellCount[cell] = 2;
                            if ((tiles[cell] & 3840) != 0) {
                                floodFill(x, y, delay + 5);
                            } else if ((tiles[cell] & 4096) != 0) {
                                // The direction of a line tile caught in a bomb blast depends on
                                // random(2).
                                blastLine(x, y, random(2) != 0, delay + 5);
                            }
                        }
                    }
                }
            }
        }
    }

    // Starts the explosion of a matched cell and widens the affected area bounds.
    private static void triggerCell(int cell) {
        if (cellCount[cell] != 0) {
            if (explodeOrder[cell] == 0) {
                if (!isEmptyTile(tiles[cell])) {
                    // onCellHit runs only after the chained blast. That blast skips it for this
                    // cell because explodeOrder is already set, so the cell is counted exactly
                    // once.
                    int col = cell % 7;
                    int row = cell / 7;
                    // Plain matched tiles go off at delay 1, ahead of chained specials at 5.
                    if (explodeDelay[cell] == 0) {
                        explodeDelay[cell] = 1;
                    }

                    explodeOrder[cell] = explodeStep;
                    anotherMethod();
                    if ((tiles[cell] & 3840) != 0) {
                        floodFill(col, row, 5);
                        // The value 127 marks the special tile that started the blast.
                        cellAlarm[cell] = 127;
                    } else if ((tiles[cell] & 4096) != 0) {
                        blastLine(col, row, true, 5);
                        cellAlarm[cell] = 127;
                    }

                    onCellHit(cell);
                    // The right and bottom bounds are stored one past the hit column and row.
                    if (col < blastLeft) {
                        blastLeft = col;
                    }

                    if (col + 1 > blastRight) {
                        blastRight = col + 1;
                    }

                    if (row < blastTop) {
                        blastTop = row;
                    }

                    if (row + 1 > blastBottom) {
                        blastBottom = row + 1;
                    }
                }
            }
        }
    }

    private static void showEffect(int multiplier, int x, int y) {
        playEffect(8, 1);
        scale *= multiplier;
        // The frame index is multiplier - 2, so multiplier must be at least 2. The multipliers
        // compound: 2 then 3 makes scale 6.
        int frame = multiplier + -2;
        Sprite sprite = new Sprite(1, new int[]{frame}, sprites[38], x, y);
        insertSprite(sprite, 0);
        x -= 16;
        y -= 16;
        // The second sprite sits 16 pixels up and to the left of the first.
        sprite = new Sprite(1, new int[]{1}, sprites[39], x, y);
        insertSprite(sprite, 0);
    }

    private static void awardPoints(int points, int x, int y) {
        if (points > 0) {
            // Style 1 is set only while the sprite is built, and style 0 is restored afterwards.
            g_uiLarge.setPalette(1);
            Sprite sprite;
            // In gameMode 1 the points go only to the floating sprite. clockTicks and lastScore
            // are not changed here.
            if (gameMode == 1) {
                sprite = new Sprite(4, new int[]{points, 0, 10, 208, 304}, g_uiLarge, x, y);
                insertSprite(sprite, 100);
            } else {
                sprite = new Sprite(2, new int[]{points, 0, 0}, g_uiLarge, x, y);
                insertSprite(sprite, 100);
                clockTicks += points;
                // accumulate makes lastScore hold only this award rather than a running sum.
                if (accumulate) {
                    lastScore = points;
                } else {
                    lastScore += points;
                }
            }

            g_uiLarge.setPalette(0);
        }
    }

    /**
     * Game canvas whose state is all static, so one board exists at a time. The board is a 7x7 grid
     * addressed as index = row * 7 + column, 0 to 48.
     */

    /**
     * Sprite frames for bonus kinds 0 to 4, indexed by the bonus value bp.
     */
    private static int[] countBuffer = {
            15, 31, 48, 64, 80
    };
    private static boolean[] bonusEnabled;
    private static int[] cellEffectTimer;
    private static int runtimeTput;
    private static int[] levelScores;
    private static int[] groupSizes;
    private static byte[] groupDirs;
    private static int buttonY;
    private static boolean showLabel;
    private static int gridOffsetX;
    private static int boardSize;
    private static int cursorRow4;
    private static int cursorCol2;
    private static int cellSizePx;
    private static int boardOffset;
    private static int scale;
    private static int[] channelDurations;
    private static int hashBits;
    private static int fxVolume;
    private static int remaining;
    private static int pressedKeys;

    /**
     * Steps the board once per call as a small state machine in phaseTicks. Phase 0 runs setup and
     * falls straight into phase 2. Phase 2 counts down explodeDelay, and phase 3 counts down
     * explodeOrder. Once phaseTicks is 3 or more and remaining is 0, the turn is settled and state
     * becomes 4. A phase that still has work sets phaseTicks one below itself, so the next
     * ++phaseTicks lands on that same phase again.
     */
    private static void updateReveal() {
        // These are locals, so they only hold group results during the call that ran setup. On
        // every later call both are -1, and the label checks in phase 2 pass.
        int sideIdx = -1;
        int sideScore = -1;
        applyQueuedMoves();
        // A pending eventCount pauses everything after applyQueuedMoves, easeCellMotion included,
        // for that many calls. Bonus pickups set it to 5, 20 or 50.
        if (eventCount > 0) {
            eventCount--;
            return;
        }
        // Only taken when phaseTicks was 0. Setting 2 here lets the phase-2 block below run in this
        // same call.
        if (++phaseTicks == 1) {
            phaseTicks = 2;
            for (int k = 0; k < 49; k++) {
                explodeOrder[k] = 0;
                explodeDelay[k] = 0;
                // cellAlarm is kept when there are no groups (buttonY 0), so alarms from an
                // earlier pass survive.
                if (buttonY != 0) {
                    cellAlarm[k] = 0;
                }
            }
            cursorRow4 = boardWidth;
            cursorCol2 = 0;
            cellSizePx = boardHeight;
            boardOffset = 0;
            explodeStep = 7;
            bonusActive = true;
            boardSize = 0;
            scale = 1;
            // Groups of 3, 4 and 5 cells are tallied into three separate counters; other sizes are
            // not counted.
            for (int k = 0; k < buttonY; k++) {
                switch (groupSizes[k]) {
                    case 3:
                        leadVolume++;
                        break;
                    case 4:
                        bassVolume++;
                        break;
                    case 5:
                        drumVolume++;
                        break;
                }

            }
            // Only turns with more than one group count here. hashSize and bassNote keep the
            // largest group count seen.
            if (buttonY > 1) {
                attempts++;
                if (hashSize <
                        buttonY) {
                    hashSize = buttonY;
                }
                if (bassNote <
                        buttonY) {
                    bassNote = buttonY;
                }
            }
            // Modes not listed, such as 4 and 5, leave boardSize at the 0 set above.
            if (gameMode == 0 ||

                    gameMode == 1 ||

                    gameMode == 2 ||

                    gameMode == 3 ||

                    gameMode == 7 ||
                    gameMode == 6 ||

                    gameMode == 8) {
                // With no groups the score is 4 units plus one unit per cell with a nonzero
                // cellCount; gridOffsetX is the unit.
                if (buttonY == 0) {
                    boardSize = 4 * gridOffsetX;
                    for (int k = 0; k < 49; k++) {
                        if (cellCount[k] !=
                                0) {
                            boardSize += gridOffsetX;
                        }
                    }
                } else if (finalBlock) {
                    int xy = 0;
                    for (int k = 0; k < 49; k++) {
                        if (cellCount[k] !=
                                0) {
                            xy++;
                        }
                    }
                    boardSize = xy * gridOffsetX;
                } else {
                    // Each group is worth 4^(size-3) units: 1 for 3 cells, 4 for 4, 16 for 5. The
                    // sum is multiplied by the group count and animTicks-1 is added. For
                    // example, groups of 3 and 4 with animTicks 1 and gridOffsetX 10 give (2*5 +
                    // 0) * 10 = 100.
                    int xy = 0;
                    for (int g = 0; g < buttonY; g++) {
                        int exp = 1;
                        for (int cnt = groupSizes[g] - 3; cnt > 0; cnt--) {
                            exp <<= 2;
                        }
                        xy += exp;
                    }
                    boardSize = (buttonY * xy + animTicks -
                            1) * gridOffsetX;
                }
            }
            sideIdx = -1;
            for (int g = 0; g < buttonY; g++) {
                int len = groupSizes[g];
                boolean spawned = false;
                sideScore =
                        -1;
                // groupDirs 2 walks the group one cell right per step; any other value walks down
                // one row, 7 cells per step.
                if (groupDirs[g] == 2) {
                    for (int pos = 0; pos < len; pos++) {
                        triggerCell(groupStarts[g] + pos);
                        // A group longer than 3 puts its alarm on the cell where the drag started
                        // or ended, at most once per group. The value is the group length.
                        if (len >
                                3 && animTicks == 1 && !spawned && (groupStarts[g] +
                                pos == secondPick || groupStarts[g] + pos == firstPick)) {
                            cellAlarm[groupStarts[g] + pos] = (byte) len;
                            spawned = true;
                        }
                        if (animTicks ==
                                1 && !finalBlock && gameMode != 4 && buttonY > 1 && (groupStarts[g] +
                                pos == secondPick || groupStarts[g] + pos == firstPick) && sideIdx == -1) {
                            sideIdx = groupStarts[g] + pos;
                        }
                    }
                    // With no dragged cell in the group, the alarm goes on a fixed cell. Four
                    // cells use offset 1 with value 4. Five or six use offset 2 with value 7, and
                    // longer groups use offset 3 with value 7. Values 4 to 7 select the match
                    // burst in phase 2.
                    if (len >
                            3 && !spawned) {
                        switch (len) {
                            case 4:
                                cellAlarm[groupStarts[g] + 1] = 4;
                                break;
                            case 5:
                                cellAlarm[groupStarts[g] + 2] = 7;
                                break;
                            case 6:
                                cellAlarm[groupStarts[g] + 2] = 7;
                                break;
                            default:
                                cellAlarm[groupStarts[g] + 3] = 7;
                                break;
                        }
                    }
                    // For animTicks 3, sideScore is a near-middle cell of the group. It is reset
                    // to -1 for each group and labelled at once below.
                    if (animTicks ==
                            3) {
                        switch (len) {
                            case 3:
                                sideScore = groupStarts[g] + 1;
                                break;
                            case 4:
                                sideScore = groupStarts[g] + 1;
                                break;
                            case 5:
                                sideScore = groupStarts[g] + 2;
                                break;
                            case 6:
                                sideScore = groupStarts[g] + 2;
                                break;
                            default:
                                sideScore = groupStarts[g] + 3;
                                break;
                        }
                    }
                } else {
                    for (int pos = 0; pos < len; pos++) {
                        triggerCell(groupStarts[g] + pos * 7);
                        if (len >
                                3 && animTicks == 1 && !spawned && (groupStarts[g] +
                                pos * 7 == secondPick || groupStarts[g] + pos * 7 == firstPick)) {
                            cellAlarm[groupStarts[g] + pos * 7] = (byte) len;
                            spawned = true;
                        }
                        if (animTicks ==
                                1 && !finalBlock && gameMode != 4 && buttonY > 1 && (groupStarts[g] +
                                pos * 7 == secondPick || groupStarts[g] + pos * 7 == firstPick) && sideIdx == -1) {
                            sideIdx = groupStarts[g] + pos * 7;
                        }
                    }
                    if (len >
                            3 && !spawned) {
                        switch (len) {
                            case 4:
                                cellAlarm[groupStarts[g] + 7] = 4;
                                break;
                            case 5:
                                cellAlarm[groupStarts[g] + 14] = 7;
                                break;
                            case 6:
                                cellAlarm[groupStarts[g] + 14] = 7;
                                break;
                            default:
                                cellAlarm[groupStarts[g] + 21] = 7;
                                break;
                        }
                    }
                    if (animTicks ==
                            3) {
                        switch (len) {
                            case 3:
                                sideScore = groupStarts[g] + 7;
                                break;
                            case 4:
                                sideScore = groupStarts[g] + 7;
                                break;
                            case 5:
                                sideScore = groupStarts[g] + 14;
                                break;
                            case 6:
                                sideScore = groupStarts[g] + 14;
                                break;
                            default:
                                sideScore = groupStarts[g] + 21;
                                break;
                        }
                    }
                }
                // Cell centre in pixels, with 32 px cells: cell 9 (x 2, y 1) is origin + (80, 48).
                if (sideScore != -1) {
                    int x = sideScore % 7;
                    int y = sideScore / 7;
                    int px = boardOriginX + (x << 5) + 16;
                    int py = boardOriginY + (y << 5) + 16;
                    Sprite s;
                    insertSprite(s = new Sprite(
                            2,
                            new int[]{
                                    342, 7, 1
                            },
                            font,
                            px,
                            py
                    ), 51);
                }
            }
            // Every cell is propagated after the group cells, so group cells get triggerCell
            // twice on this pass.
            for (int k = 0; k < 49; k++) {
                triggerCell(k);
            }
            if (energy > ammo) {
                ammo = energy;
            }
            hashBits += buttonY;
            for (int g = 0; g < buttonY; g++) {
                int bc;
                // Only tile values below 6 are tallied per colour.
                if ((bc = tiles[groupStarts[g]]) < 6) {
                    channelDurations[bc]++;
                }
            }
            if (buttonY >= 1) {
                int sfx =
                        11;
                int maxSize = 0;
                for (int g = 0; g < buttonY; g++) {
                    if (groupSizes[g] > maxSize) {
                        maxSize = groupSizes[g];
                    }
                }
                // Effect 12 replaces 11 when any group is longer than 3.
                if (maxSize > 3) {
                    sfx =
                            12;
                }
                playEffect(sfx, 1);
            }
        }
        // In mode 6 after an unlock, the per-cell phases are skipped. The turn only waits for
        // phaseTicks to climb to 3, then pays the score and moves to state 6. easeCellMotion is not
        // called on this path.
        if (gameMode == 6 && canUnlock) {
            if (phaseTicks == 3) {
                // Since + binds tighter than <<, (a + b << 5) / 2 is the pixel midpoint of the
                // span a..b. With cursorRow4 7 and cursorCol2 0 it is 112 px from the origin.
                awardPoints(boardSize *= scale, boardOriginX + (cursorRow4 + cursorCol2 << 5) / 2, boardOriginY + (cellSizePx +
                        boardOffset << 5) / 2);
                showLabel = false;
                if (difficulty3 >= 0) {
                    distanceBuffer[difficulty3] = 1;
                }
                phaseTicks = 0;
                blockCount = 0;
                clearSprites();
                state = 6;
                drawClipped(3, 300, 14, 13);
            }
            return;
        }
        if (phaseTicks == 2) {
            for (int k = 0; k < 49; k++) {
                // Only cells with a nonzero explodeOrder are animated here. The burst spawns when
                // the cell's cooldown reaches 0.
                if (explodeOrder[k] != 0 && explodeDelay[k] > 0) {
                    explodeDelay[k]--;
                    phaseTicks = 1;
                    if (explodeDelay[k] == 0) {
                        int x = k % 7;
                        int y = k / 7;
                        int px = boardOriginX + (x << 5) + 16;
                        int py = boardOriginY + (y << 5) + 16;
                        int bc;
                        // A low byte below 6 is a plain colour and selects both sheet 40 + colour
                        // and the colour-burst frame.
                        if ((bc = tiles[k] & 255) < 6) {
                            Sprite s;
                            insertSprite(s = new Sprite(
                                    1,
                                    new int[]{
                                            0
                                    },
                                    sprites[bc + 40],
                                    px,
                                    py
                            ), 1);
                            // cellAlarm 4 uses the four-match burst, 5 to 7 the large one and 127
                            // the special one. Any other value falls back to the colour burst.
                            if (cellAlarm[k] >
                                    3 && cellAlarm[k] <= 7) {
                                if (cellAlarm[k] == 4) {
                                    Sprite s1;
                                    insertSprite(s1 = new Sprite(
                                            1,
                                            new int[]{
                                                    0
                                            },
                                            bgMeshD,
                                            px,
                                            py
                                    ), 1);
                                    if (sideIdx == -1 && sideScore == -1) {
                                        Sprite s2;
                                        insertSprite(s2 = new Sprite(
                                                2,
                                                new int[]{
                                                        344, 9, 1
                                                },
                                                font,
                                                px,
                                                py
                                        ), 51);
                                    }
                                } else {
                                    Sprite s1;
                                    insertSprite(s1 = new Sprite(
                                            1,
                                            new int[]{
                                                    0
                                            },
                                            bgMeshC,
                                            px,
                                            py
                                    ), 1);
                                    if (sideIdx == -1 && sideScore == -1) {
                                        Sprite s2;
                                        insertSprite(s2 = new Sprite(
                                                2,
                                                new int[]{
                                                        340, 9, 1
                                                },
                                                font,
                                                px,
                                                py
                                        ), 51);
                                    }
                                }
                            } else if (cellAlarm[k] == 127) {
                                Sprite s1;
                                insertSprite(s1 = new Sprite(
                                        1,
                                        new int[]{
                                                0
                                        },
                                        bgMeshB,
                                        px,
                                        py
                                ), 1);
                            } else {
                                Sprite s1;
                                insertSprite(s1 = new Sprite(
                                        1,
                                        new int[]{
                                                0, bc
                                        },
                                        bgMeshA,
                                        px,
                                        py
                                ), 1);
                            }
                            if (sideIdx == k && sideScore == -1) {
                                Sprite s1;
                                insertSprite(s1 = new Sprite(
                                        2,
                                        new int[]{
                                                341, 7, 1
                                        },
                                        font,
                                        px,
                                        py
                                ), 51);
                            }
                        } else {
                            int bgIdx =
                                    1;
                            // For a non-colour tile, bit 4096 picks frame 0 of sheet 13 instead of
                            // frame 1.
                            if ((tiles[k] & 4096) != 0) {
                                bgIdx = 0;
                            }
                            Sprite s = new Sprite(
                                    1,
                                    new int[]{
                                            bgIdx
                                    },
                                    sprites[13],
                                    px,
                                    py
                            );
                            insertSprite(s, 0);
                        }
                        // Cells with a nonzero cellCount are hit. Mask 0xF00 only plays the sound.
                        // Bit 4096 also draws two frames of sheet 31, starting at 0 for a count of
                        // 1 and at 2 otherwise.
                        if (cellCount[k] != 0) {
                            if ((tiles[k] & 3840) != 0) {
                                int sfx = 19;
                                playEffect(
                                        sfx,
                                        1
                                );
                            } else if ((tiles[k] & 4096) != 0) {
                                int sfx = 19;
                                int idx = cellCount[k] == 1 ? 0 : 2;
                                Sprite s;
                                insertSprite(s = new Sprite(
                                        1,
                                        new int[]{
                                                idx
                                        },
                                        sprites[31],
                                        px,
                                        py
                                ), 0);
                                Sprite s1;
                                insertSprite(s1 = new Sprite(
                                        1,
                                        new int[]{
                                                idx + 1
                                        },
                                        sprites[31],
                                        px,
                                        py
                                ), 0);
                                playEffect(
                                        sfx,
                                        1
                                );
                            }
                            if (bc < 6) {
                                chan[bc]--;
                            }
                            // Bit 0x8000 marks the cell as hit this turn; the settle step clears
                            // it on all 49 cells.
                            tiles[k] |= 0x8000;
                        }
                    }
                }
            }
            // A group whose first cell has finished its cooldown gets a sprite centred between its
            // first and last cell. A vertical group of 3 starting at cell 2 ends at 2 + 7*2 = 16.
            for (int g = 0; g < buttonY; g++) {
                int baseIdx = groupStarts[g];
                if (explodeDelay[baseIdx] == 0) {
                    int endIdx;
                    if (groupDirs[g] == 2) {
                        endIdx = baseIdx + groupSizes[g] - 1;
                    } else {
                        endIdx = baseIdx + 7 * (groupSizes[g] - 1);
                    }
                    int px = boardOriginX + 16 + (cellX[baseIdx] +
                            cellX[endIdx]) / 2;
                    int py = boardOriginY + 16 + (cellY[baseIdx] +
                            cellY[endIdx]) / 2;
                    insertSprite(new Sprite(
                            1,
                            5,
                            sprites[13],
                            2,
                            px,
                            py,
                            -1
                    ), 1);
                }
            }
        }
        if (phaseTicks == 3) {
            // Any key in mask 16416 cuts every running delay to 1, so the whole phase finishes on
            // this call.
            if ((pressedKeys & 16416) != 0) {
                for (int k = 0; k < 49; k++) {
                    if (explodeOrder[k] > 0) {
                        explodeOrder[k] = 1;
                    }
                }
            }
            for (int k = 0; k < 49; k++) {
                if (explodeOrder[k] > 0) {
                    phaseTicks = 2;
                    explodeOrder[k]--;
                    // Effects only fire when bonusActive is set (each clear phase sets it as it
                    // starts); otherwise the delays still run down with nothing shown.
                    if (bonusActive &&
                            explodeOrder[k] == 0) {
                        int x = k % 7;
                        int y = k / 7;
                        int px = boardOriginX +
                                (x << 5);
                        int py = boardOriginY +
                                (y << 5);
                        // runtimeTput keeps the highest per-cell effect count seen.
                        cellEffectTimer[k]++;
                        if (cellEffectTimer[k] >
                                runtimeTput) {
                            runtimeTput = cellEffectTimer[k];
                        }
                        if (cellStates[k] > 0) {
                            Sprite s = new Sprite(
                                    1,
                                    new int[]{
                                            0
                                    },
                                    sprites[35],
                                    px,
                                    py
                            );
                            insertSprite(s, 0);
                            activateSprite(s);
                            cellStates[k]--;
                            if (cellStates[k] == 0) {
                                // Bonus 20 is granted only when all of these hold: the cell had no
                                // bonus, the mode allows bonuses, timeLeft is under half of
                                // timeLimit, and random(100) is under 5.
                                if (cellBonuses[k] == -1 && bonusEnabled[gameMode] && timeLeft < timeLimit / 2 && random(
                                        100
                                ) < 5) {
                                    cellBonuses[k] = 20;
                                }
                                // Mode 2 unlocks when filledCells reaches cellTotal.
                                if (gameMode == 2 && ++filledCells == cellTotal) {
                                    canUnlock = true;
                                    clearFlags[clearIndex] = 1;
                                }
                                // Drawn into screenGraphics, so the cleared mark stays in the
                                // background image rather than living as a sprite.
                                sprites[35].drawFrame(
                                        screenGraphics,
                                        3, px, py, 0, 0, 0
                                );
                            }
                        } else {
                            Sprite s = new Sprite(
                                    1,
                                    new int[]{
                                            1
                                    },
                                    sprites[35],
                                    px,
                                    py
                            );
                            insertSprite(s, 0);
                            activateSprite(s);
                        }
                        playEffect(
                                9,
                                1
                        );
                        // cellBonuses -1 means none. Each handled bonus resets it to -1 so it
                        // fires once.
                        if (cellBonuses[k] >= 0) {
                            int bp =
                                    cellBonuses[k];
                            int px2 = px + 16;
                            int py2 = py + 16;
                            if (bp == 20) {
                                // Adds a quarter of timeLimit, capped at timeLimit; with timeLimit
                                // 100 and timeLeft 90 the result is 100, not 115.
                                if ((timeLeft += timeLimit / 4) > timeLimit) {
                                    timeLeft = timeLimit;
                                }
                                int sfx = 16;
                                playEffect(
                                        sfx,
                                        1
                                );
                                Sprite s = new Sprite(
                                        1,
                                        new int[]{
                                                0
                                        },
                                        sprites[36],
                                        px2,
                                        py2
                                );
                                s.delay = 3;
                                insertSprite(s, 0);
                                activateSprite(s);
                                eventCount = 5;
                                cellBonuses[k] = -1;
                            } else if (bp == 768) {
                                showEffect(
                                        4,
                                        px2,
                                        py2
                                );
                                eventCount = 5;
                                cellBonuses[k] = -1;
                            } else if (bp == 512) {
                                showEffect(
                                        3,
                                        px2,
                                        py2
                                );
                                eventCount = 5;
                                cellBonuses[k] = -1;
                            } else if (bp == 256) {
                                showEffect(
                                        2,
                                        px2,
                                        py2
                                );
                                eventCount = 5;
                                cellBonuses[k] = -1;
                            } else if (bp == 30) {
                                int sfx = 17;
                                playEffect(
                                        sfx,
                                        1
                                );
                                Sprite s = new Sprite(
                                        1,
                                        new int[]{
                                                difficulty3
                                        },
                                        sprites[37],
                                        px2,
                                        py2
                                );
                                s.flags = 65536;
                                s.delay = 3;
                                insertSprite(s, 0);
                                Sprite s1;
                                insertSprite(s1 = new Sprite(
                                        0,
                                        20,
                                        sprites[30],
                                        0,
                                        px2,
                                        py2,
                                        -1
                                ), 0);
                                Sprite s2;
                                insertSprite(s2 = new Sprite(
                                        0,
                                        20,
                                        sprites[13],
                                        2,
                                        px2,
                                        py2,
                                        -1
                                ), 0);
                                eventCount = 20;
                                cellBonuses[k] = -1;
                                canUnlock = true;
                                drawClipped(3, 300, 14, 13);
                            } else {
                                int sfx = 17;
                                playEffect(
                                        sfx,
                                        1
                                );
                                // Any other bonus value indexes countBuffer and cooldowns
                                // directly, so it must be 0 to 4 here.
                                int idx = countBuffer[bp];
                                int cond = -1;
                                // The first pickup of each kind starts its cooldown at 30 and
                                // passes 10 instead of -1 to the sprite.
                                if (cooldowns[bp] == 0) {
                                    cooldowns[bp] = 30;
                                    cond = 10;
                                }
                                Sprite s = new Sprite(
                                        5,
                                        new int[]{
                                                idx, 13, bp, 9, cond
                                        },
                                        sprites[34],
                                        px2,
                                        py2
                                );
                                s.delay = 3;
                                insertSprite(
                                        s,
                                        90
                                );
                                activateSprite(s);
                                Sprite s1;
                                insertSprite(s1 = new Sprite(
                                        0,
                                        10,
                                        sprites[30],
                                        0,
                                        px2,
                                        py2,
                                        -1
                                ), 0);
                                Sprite s2;
                                insertSprite(s2 = new Sprite(
                                        0,
                                        10,
                                        sprites[13],
                                        2,
                                        px2,
                                        py2,
                                        -1
                                ), 0);
                                // The set is complete once all five cooldowns are nonzero, meaning
                                // every kind has been picked up at least once.
                                boolean allCond = true;
                                for (int q = 0; q < 5; q++) {
                                    if (cooldowns[q] == 0) {
                                        allCond =
                                                false;
                                    }
                                }
                                // The collected cell becomes tile 26 with no count and is redrawn
                                // into the background at once.
                                tiles[k] = 26;
                                cellCount[k] = 0;
                                tileStates[k] = 2;
                                drawCellSprite(
                                        screenGraphics,
                                        k,
                                        boardOriginX + cellX[k],
                                        boardOriginY + cellY[k]
                                );
                                if (allCond) {
                                    eventCount = 50;
                                    bonusPending = true;
                                    canUnlock = true;
                                    drawClipped(
                                            3,
                                            300, 14, 13
                                    );
                                    stageCleared[stageLevel] = 1;
                                    // Six pieces, one from each sheet 40 to 45, appear at 20 +
                                    // random(200), 40 + random(240). Delays of 10, 15, ... 35
                                    // make them show one after another.
                                    for (int q = 0; q < 6; q++) {
                                        int xx = 20 + random(200);
                                        int yy = 40 + random(240);
                                        Sprite piece = new Sprite(
                                                0,
                                                5,
                                                sprites[q + 40],
                                                0,
                                                xx,
                                                yy,
                                                -1
                                        );
                                        piece.delay = 10 + q * 5;
                                        insertSprite(piece, 0);
                                    }
                                    playEffect(
                                            17,
                                            1
                                    );
                                } else {
                                    eventCount = 5;
                                }
                            }
                        }
                    }
                }
            }
        }
        // Settling runs only when every delay is done, so phaseTicks stayed at 3 or above, and
        // remaining is 0.
        if (phaseTicks >= 3 && remaining == 0) {
            awardPoints(boardSize *= scale, boardOriginX + (cursorRow4 + cursorCol2 << 5) / 2, boardOriginY + (cellSizePx +
                    boardOffset << 5) / 2);
            // Mode 1 unlocks when clockTicks plus this turn's boardSize reaches targetScore.
            if (gameMode == 1 && clockTicks +
                    boardSize >= targetScore) {
                canUnlock = true;
                dictBuffer[scoreLevel] =
                        1;
            }
            if (gameMode == 8) {
                fxVolume = clockTicks;
                // levelScores needs an entry at levelIndex + 1. This return leaves the 0x8000
                // marks, the specials below and finalBlock untouched.
                if (clockTicks >= levelScores[levelIndex + 1]) {
                    canUnlock = true;
                    phaseTicks = 0;
                    blockCount = 0;
                    state = 6;
                    drawClipped(
                            3,
                            300, 14, 13
                    );
                    return;
                }
            }
            for (int k = 0; k < 49; k++) {
                tiles[k] &=
                        ~0x8000;
            }
            // Specials are made only on a animTicks 1 turn here, or a animTicks 3 turn below,
            // and never on a finalBlock turn.
            if (animTicks == 1 && !finalBlock) {
                for (int g = 0; g < buttonY; g++) {
                    int len;
                    if ((len = groupSizes[g]) < 4) {
                        continue;
                    }
                    // search outward from the middle of the group for a plain colored tile
                    int player = len / 2;
                    int col =
                            -1;
                    int target;
                    // col steps -1, 2, -3, 4, ..., so offsets are tried as mid, mid-1, mid+1,
                    // mid-2, and so on; for 5 cells the order is 2, 1, 3, 0, 4. The loop ends with
                    // target -1 once the offset leaves the group.
                    do {
                        if (groupDirs[g] == 2) {
                            target = groupStarts[g] + player;
                        } else {
                            target = groupStarts[g] + player * 7;
                        }
                        if (tiles[target] < 0 || tiles[target] >= 6) {
                            target = -1;
                            player += col;
                            if (col < 0) {
                                col = 1 - col;
                            } else {
                                col = -1 - col;
                            }
                        }
                    } while (player >= 0 && player < len && target == -1);
                    if (target != -1) {
                        // Four-cell groups get flag 4096 and five or more get 128. The colour
                        // stays in the low byte, and cellCount is cleared so the new special is
                        // not turned into tile 25 below.
                        int special = 4096;
                        if (len >= 5) {
                            special = 128;
                        }
                        if (special == 4096) {
                            playEffect(18, 1);
                        } else {
                            playEffect(20, 1);
                        }
                        int color = tiles[target] & 255;
                        tiles[target] = color | special;
                        cellCount[target] = 0;
                        addHint(tiles[target]);
                    }
                }
                // Turns with more than one group also make one plain tile into tile 21. The
                // random results are used as a group index and an offset into that group, so they
                // must be below buttonY and groupSizes[x].
                if (gameMode != 4 && buttonY > 1) {
                    int x = random(buttonY);
                    int y = random(groupSizes[x]);
                    int startA =
                            x;
                    int startB = y;
                    // Scans every group cell cyclically from the start point. If it returns to the
                    // start without finding a plain tile, nothing changes.
                    while (true) {
                        int idx;
                        if (groupDirs[x] == 2) {
                            idx = groupStarts[x] + y;
                        } else {
                            idx = groupStarts[x] + y * 7;
                        }
                        boolean found = tiles[idx] >= 0 && tiles[idx] < 6;
                        if (!found) {
                            y++;
                            if (y >= groupSizes[x]) {
                                y = 0;
                                x++;
                                if (x >= buttonY) {
                                    x = 0;
                                }
                            }
                            if (y != startB || x != startA) {
                                continue;
                            }
                        }
                        if (found) {
                            tiles[idx] = 21;
                            playEffect(18, 1);
                            cellCount[idx] = 0;
                            addHint(tiles[idx]);
                        }
                        break;
                    }
                }
            } else if (gameMode != 4 && animTicks == 3 && !finalBlock) {
                for (int g = 0; g < buttonY; g++) {
                    int len = groupSizes[g];
                    int player = len / 2;
                    int col =
                            -1;
                    int target;
                    do {
                        if (groupDirs[g] == 2) {
                            target = groupStarts[g] + player;
                        } else {
                            target = groupStarts[g] + player * 7;
                        }
                        if (tiles[target] < 0 || tiles[target] >= 6) {
                            target = -1;
                            player += col;
                            if (col < 0) {
                                col = 1 - col;
                            } else {
                                col = -1 - col;
                            }
                        }
                    } while (player >= 0 && player < len && target == -1);
                    if (target != -1) {
                        int sfx = 18;
                        playEffect(
                                sfx,
                                1
                        );
                        int color = tiles[target] & 255;
                        // animTicks 3 turns the middle-most plain tile of every group, of any
                        // length, into colour | 0xF00.
                        tiles[target] = color | 0xf00;
                        cellCount[target] = 0;
                        addHint(tiles[target]);
                    }
                }
            }
            // Any cell still holding a nonzero cellCount after the specials ends the turn as tile
            // 25.
            for (int k = 0; k < 49; k++) {
                if (cellCount[k] != 0) {
                    tiles[k] = 25;
                }
            }
            finalBlock = false;
            phaseTicks = 0;
            state = 4;
        }
        // Runs on every call that gets this far, whatever phase is active.
        easeCellMotion(2);
    }
	private static boolean stateChanged;
	private static int resultState;
	private static boolean dialogPending;
	private static int unlockFlags;
	private static int pendingCount;
	private static int resultCode;
	private static int selectionValue;
	private static int stageIndex;
	private static boolean resultShown;
	private static int scrollOffset;
	private static int pendingTrophy;
	private static int pendingStage;
	private static int pendingCourse;
	private static int pendingRecord;
	private static boolean levelCleared;
	private static boolean gameCompleted;
	private static int[] cellKinds;
	private static int[] cellLinks;
	private static int pairKinds;
	private static int replayStep;
	private static int savedCounter;
	private static int[] pairValues;
	private static byte[] itemUnlocked;
	private static int comboTotal;
	private static int bonusCount;
	private static int[] colorTotals;
	private static int counterBase;
	private static int statRow;
	private static int[] rankOrder;
	private static int statTop;
	private static int rankedCount;
	private static int dialogType;
	private static int slideIn;
	private static boolean dialogReady;
	private static int dialogButton;
	private static int dialogPageTimer;
	private static String dialogText;
	private static String[] dialogChoices;
	private static int dialogScroll;
	private static boolean dialogClosing;
	private static int dialogWidth;
	private static int dialogDrawWidth;
	private static int dialogBaseY;
	private static int dialogY;
	private static short[] lineBreaks;
	private static int iconMargin;
	private static int buttonMargin;
	private static Sprite[] entities;
	private static int activeCount;
	private static int flaggedCount;

	private static void explodeCell(int i) {
		// A cell marked 26 explodes as kind 0 only if its kind is 0 to 4; otherwise it is left
		// marked and nothing spawns.
		if (tiles[i] == 26) {
			if (cellKinds[i] < 0 || cellKinds[i] >= 5) {
				return;
			}
			tiles[i] = 0;
		}
		int kind;
		if ((kind = tiles[i] & 0xff) < 6) {
			// The +16 centres the effect on the 32 px cell.
			int x = boardOriginX + cellX[i] + 16;
			int y = boardOriginY + cellY[i] + 16;
			Sprite sprite = new Sprite(1, new int[]{0}, sprites[kind + 40], x, y);
			insertSprite(sprite, 0);
			Sprite digit = new Sprite(1, new int[]{0, kind}, bgMeshA, x, y);
			insertSprite(digit, 0);
		}
		tiles[i] = 25;
	}

	private static void vanishCell(int i) {
		if (tiles[i] == 26) {
			return;
		}
		int x = boardOriginX + cellX[i];
		int y = boardOriginY + cellY[i];
		Sprite sprite = new Sprite(1, new int[]{2}, sprites[35], x, y);
		insertSprite(sprite, 0);
		tiles[i] = 25;
	}

	private static void flashCell(int i) {
		if (tiles[i] == 26) {
			return;
		}
		int x = boardOriginX + cellX[i];
		int y = boardOriginY + cellY[i];
		Sprite sprite = new Sprite(1, new int[]{2}, sprites[35], x, y);
		sprite.delay = 10;
		insertSprite(sprite, 0);
	}

	private static void updateClearAnimation() {
		if (++phaseTicks == 1) {
			levelCleared = false;
			if (gameMode == 0) {
				for (int i = 0; i < 49; i++) {
					if (cellKinds[i] != -1 && cellKinds[i] < 5) {
						tiles[i] = 26;
						int x = 32 * (i % 7);
						int y = 32 * (i / 7);
						// push every other cell away from the blast
						for (int j = 0; j < 49; j++) {
							int dx = cellX[j] - x;
							int dy = cellY[j] - y;
							int dist;
							if ((dist = dx * dx + dy * dy) != 0) {
								targetX[j] += dx * 200 / dist;
								targetY[j] += dy * 200 / dist;
							}
						}
						int screenX = x + boardOriginX;
						int screenY = y + boardOriginY;
						Sprite sprite = new Sprite(1, new int[]{0}, sprites[35], screenX, screenY);
						insertSprite(sprite, 0);
					}
				}
				updateBoard();
			}
		}
		if (gameMode == 0) {
			if (phaseTicks == 4) {
				for (int i = 0; i < 49; i++) {
					if (cellKinds[i] != -1 && cellKinds[i] < 5) {
						int kind = cellKinds[i];
						int x = 32 * (i % 7);
						int y = 32 * (i / 7);
						int screenX = x + (boardOriginX + 16);
						int screenY = y + (boardOriginY + 16);
						insertSprite(new Sprite(5, new int[]{screenX, screenY, kind, 100, 0}, sprites[34], screenX, screenY), 90);
					}
				}
			}
		} else if (phaseTicks >= 2 && phaseTicks < 30) {
			// clear the board from both ends towards the middle
			int step;
			int col = (step = phaseTicks - 2) % boardWidth;
			int row = step / boardWidth;
			int first = col + row * 7;
			int last = boardWidth - col - 1 + (boardHeight - row - 1) * 7;
			if (first <= last) {
				vanishCell(first);
				vanishCell(last);
			}
			int hideStep;
			if ((hideStep = phaseTicks - 2) >= 0) {
				int hideCol = hideStep % boardWidth;
				int hideRow = hideStep / boardWidth;
				int hideFirst = hideCol + hideRow * 7;
				int hideLast;
				// Returning here is harmless: this branch only runs while stateTimer is below 30,
				// so the completion step below is never skipped.
				if ((hideLast = boardWidth - hideCol - 1 + (boardHeight - hideRow - 1) * 7) < hideFirst) {
					return;
				}
				cellStates[hideFirst] = 0;
				cellStates[hideLast] = 0;
				cellLinks[hideFirst] = -1;
				cellLinks[hideLast] = -1;
			}
		}
		// The record is saved and the reward granted only in playMode 0. Every mode moves on to
		// state 2.
		if (phaseTicks == 30) {
			if (playMode == 0) {
				if (checkRecord()) {
					saveGame();
				}
				clockTicks += 3;
			}
			resultState = 1;
			setMode(2);
			stateChanged = true;
		}
	}

	private static void finishRound() {
		if (challengeMode) {
			saveGame();
			// The game ends directly only when nothing is pending and the game is not completed;
			// otherwise the pending screens are shown first.
			if (pendingStage == -1 && pendingCourse == -1 && pendingRecord == -1 && pendingTrophy == -1 && !gameCompleted) {
				finishGame();
			} else {
				redrawFlag = -1;
				clearFlag = -1;
				if (gameCompleted) {
					openMessage(4);
					return;
				}
				if (stageIndex < 7) {
					setMode(18);
				} else {
					finishGame();
				}
			}
		} else {
			finishGame();
		}
	}

	private static void updateResults() {
		phaseTicks++;
		redrawFlag = -1;
		// Keys are ignored for the first 10 ticks, so a key held from play does not skip the
		// result screen.
		if (phaseTicks >= 10 && keyState != 0) {
			saveGame();
			clockTicks += lastScore;
			if (!challengeMode) {
				redrawFlag = -1;
				clearFlag = -1;
				phaseTicks = 0;
				resetKeys();
				if (resultCode != 0 && resultCode != 64) {
					resultShown = true;
					m_back.setFrame(1);
					resultPending = true;
					return;
				}
				finishRound();
				return;
			}
			if (pendingRecord == -1) {
				finishRound();
				return;
			}
			redrawFlag = -1;
			clearFlag = -1;
			phaseTicks = 0;
			resetKeys();
			if (resultCode >= 65 && pendingCount == 0) {
				openMessage(1);
				return;
			}
		} else if (resultPending && !resultShown) {
			resultPending = false;
			redrawFlag = -1;
			clearFlag = -1;
			phaseTicks = 0;
			resultShown = true;
			m_back.setFrame(0);
			state = 21;
		}
	}

	private static void drawStats(Graphics graphics) {
		// clearFlag rebuilds the off-screen panel. redrawFlag only copies it back to the screen
		// and redraws the icons over it.
		if (clearFlag != 0) {
			clearFlag = 0;
			for (int i = 0; i < 6; i++) {
				rankOrder[i] = i;
			}
			// sort the colours by count, highest first
			int sorted;
			// Bubble sort of the six colours by count, descending. Since zero counts end up last,
			// trimming from the end removes exactly the unused colours.
			do {
				sorted = 1;
				for (int j = 0; j < 5; j++) {
					if (colorCounts[rankOrder[j]] < colorCounts[rankOrder[j + 1]]) {
						sorted = 0;
						int swap = rankOrder[j];
						rankOrder[j] = rankOrder[j + 1];
						rankOrder[j + 1] = swap;
					}
				}
			} while (sorted == 0);
			rankedCount = 6;
			while (rankedCount > 0 && colorCounts[rankOrder[rankedCount - 1]] == 0) {
				rankedCount--;
			}
			clearBuffer();
			drawPanelBody(screenGraphics, 74, 173, true, font, lookupText(0, 87), true);
			statTop = panelY + 10;
			statRow = 0;
			if (challengeMode) {
				drawRowAt(0, statTop + statRow * 17, 106, formatAmount(clockTicks));
				statRow++;
			} else if (gameMode != 4) {
				drawRowAt(0, statTop + statRow * 17, 106, formatAmount(clockTicks));
				statRow++;
			}
			if (challengeMode) {
				font.drawString(screenGraphics, lookupText(0, 107), 22, statTop + statRow * 17, 20);
				font.drawString(screenGraphics, formatAmount(bonusScore), 218, statTop + statRow * 17, 24);
			} else {
				font.drawString(screenGraphics, lookupText(0, 107), 22, statTop + statRow * 17, 20);
				font.drawString(screenGraphics, formatAmount(totalScore), 218, statTop + statRow * 17, 24);
			}
			statRow++;
			drawRow(statTop + statRow * 17, 105, new String(bitmapData, 0, formatDigits(matchGroups, 10, -1)));
			statRow++;
			drawRow(statTop + statRow * 17, 108, new String(bitmapData, 0, formatDigits(missCount, 10, -1)));
			statRow++;
			drawRow(statTop + statRow * 17, 89, new String(bitmapData, 0, formatDigits(comboTotal, 10, -1)));
			statRow++;
			drawRow(statTop + statRow * 17, 90, new String(bitmapData, 0, formatDigits(bonusCount, 10, -1)));
			statRow++;
			for (int j = 0; j < rankedCount; j++) {
				// Spreads the icons evenly over the 240 px width: for 3 colours, x = 60, 120, 180.
				int x = (j + 1) * 240 / (rankedCount + 1);
				int count = colorCounts[rankOrder[j]];
				font.drawString(screenGraphics, Integer.toString(count), x, statTop + 10 + 136, 17);
			}
		}
		if (redrawFlag != 0) {
			redrawFlag = 0;
			graphics.drawImage(background, 0, 0, 0);
			drawLabel(graphics, font, lookupText(0, 79), 1);
			for (int i = 0; i < rankedCount; i++) {
				int x = (i + 1) * 240 / (rankedCount + 1);
				drawColorIcon(graphics, rankOrder[i], x, statTop + 10 + 119, true);
			}
		}
	}

	private static void drawItemScreen() {
		String hint = lookupText(0, 208);
		// Unlock flag bit 0x40 reveals every item and its description regardless of itemUnlocked.
		if (itemUnlocked[resultLevel] == 1 || (unlockFlags & 0x40) != 0) {
			hint = lookupText(0, 209 + resultLevel);
		}
		drawItemBox(screenGraphics, 160, 222, font, lookupText(0, titleTextId), font, hint, 216, 3, sprites[37], 15, false, 10, resultLevel + 1, selectionValue);
		for (int i = 0; i < 15; i++) {
			if (itemUnlocked[i] == 1 || (unlockFlags & 0x40) != 0) {
				sprites[37].drawFrame(screenGraphics, i + 16, 120, panelY + 10, 0, 0, 0);
			}
		}
		// Frames 16-30 show unlocked items and frames 31-45 the highlighted one, drawn last so it
		// sits on top.
		sprites[37].drawFrame(screenGraphics, 31 + resultLevel, 120, panelY + 10, 0, 0, 0);
	}

	private static void stepReplay() {
		if (gameMode != 4) {
			return;
		}
		// Key bit 2 steps back and bit 8 steps forward. lastTileRow stays within 0..lastTileCol
		// inclusive, so levelStates and levelParams need lastTileCol + 1 rows.
		if ((keyState & 2) != 0) {
			if (lastTileRow <= 0) {
				return;
			}
			replayStep--;
			lastTileRow--;
		} else {
			if ((keyState & 8) == 0) {
				return;
			}
			if (lastTileRow == lastTileCol) {
				return;
			}
			replayStep++;
			lastTileRow++;
		}
		for (int i = 0; i < 49; i++) {
			tiles[i] = levelStates[lastTileRow][i];
		}
		// Row layout: slots 0-13 are scalars, 14-19 are channelStarts and 20-25 are channelTimes,
		// so each row needs at least 26 entries.
		missCount = levelParams[lastTileRow][0];
		bassNote = levelParams[lastTileRow][1];
		drumPattern = levelParams[lastTileRow][2];
		noteOffset = levelParams[lastTileRow][3];
		chordRoot = levelParams[lastTileRow][4];
		ammo = levelParams[lastTileRow][5];
		leadVolume = levelParams[lastTileRow][6];
		bassVolume = levelParams[lastTileRow][7];
		drumVolume = levelParams[lastTileRow][8];
		cursorDx = levelParams[lastTileRow][9];
		energy = levelParams[lastTileRow][10];
		attempts = levelParams[lastTileRow][11];
		hashSize = levelParams[lastTileRow][12];
		hashHead = levelParams[lastTileRow][13];
		for (int i = 0; i < 6; i++) {
			channelStarts[i] = levelParams[lastTileRow][i + 14];
			channelTimes[i] = levelParams[lastTileRow][i + 20];
		}
		phaseTicks = 0;
		state = 0;
		restoreBoard();
		drawSoftKeys(screenGraphics);
	}

	private static void drawSoftKeys(Graphics graphics) {
		if (state != 7 && state != 6) {
			buttonFont.setPalette(1);
			buttonFont.drawString(graphics, lookupText(0, 83), 19, 314, 36);
			if (playMode == 7) {
				buttonFont.drawString(graphics, lookupText(0, 84), 235, 314, 40);
			} else {
				buttonFont.drawString(graphics, lookupText(0, 84), 221, 314, 40);
			}
			buttonFont.setPalette(0);
			return;
		}
	}

	private static void setupStage() {
		clearFlag = -1;
		savedCounter = counterBase;
		dialogOffsetY = 0;
		phaseTicks = 0;
		state = 35;
		firstPick = -1;
		secondPick = -1;
		scrollOffset = 0;
		timeLimit = 240;
		resetTimers();
		currentLevelSlot = -1;
		// Clearing slot 14 makes the search below stop at index 14 at the latest, so it never
		// reads past it even when every stage is cleared.
		if (levelDone[14] == 1) {
			levelDone[14] = 0;
		}
		// pick the first stage that is not cleared yet
		do {
			currentLevelSlot++;
		} while (levelDone[currentLevelSlot] == 1 && currentLevelSlot < 15);
		levelIndex = currentLevelSlot;
		switch (currentLevelSlot) {
			case 0:
			case 1:
				boardWidth = 4;
				boardHeight = 4;
				pairKinds = 3;
				break;
			case 2:
			case 3:
				boardWidth = 5;
				boardHeight = 4;
				pairKinds = 3;
				break;
			case 4:
			case 5:
				boardWidth = 4;
				boardHeight = 5;
				pairKinds = 3;
				break;
			case 6:
			case 7:
				boardWidth = 4;
				boardHeight = 6;
				pairKinds = 3;
				break;
			case 8:
			case 9:
				boardWidth = 6;
				boardHeight = 4;
				pairKinds = 4;
				break;
			case 10:
			case 11:
				boardWidth = 6;
				boardHeight = 6;
				pairKinds = 4;
				break;
			case 12:
			case 13:
				boardWidth = 7;
				boardHeight = 6;
				pairKinds = 4;
				break;
			case 14:
				boardWidth = 6;
				boardHeight = 7;
				pairKinds = 5;
				break;
			default:
				break;
		}
		cloudLayer = null;
		setCursor(0, 0);
		chainCount = 0;
		bonusActive = false;
		attempts = 0;
		int cellCount;
		cellsLeft = cellCount = boardWidth * boardHeight;
		cellsCleared = 0;
		// All 49 cells of the 7x7 backing grid are reset, not just the active area, so leftovers
		// from a larger previous stage are cleared.
		for (int i = 0; i < 49; i++) {
			tiles[i] = 25;
			cellCards[i] = 0;
			cellX[i] = 32 * (i % 7);
			cellY[i] = 32 * (i / 7);
			targetX[i] = cellX[i];
			targetY[i] = cellY[i];
		}
		// lay out matching pairs in order
		for (int i = 0; i < cellCount; i += 2) {
			int value = pairValues[i / 2 % pairKinds];
			int col = i % boardWidth;
			int row = i / boardWidth;
			cellCards[col + row * 7] = value;
			int nextCol = (i + 1) % boardWidth;
			int nextRow = (i + 1) / boardWidth;
			cellCards[nextCol + nextRow * 7] = value;
		}
		// shuffle them by random swaps
		for (int i = cellCount * 2; i > 0; i--) {
			int first = random(boardWidth) + random(boardHeight) * 7;
			int second = random(boardWidth) + random(boardHeight) * 7;
			int swap = cellCards[first];
			cellCards[first] = cellCards[second];
			cellCards[second] = swap;
		}
		for (int i = 0; i < 49; i++) {
			cellStates[i] = 1;
			tileStates[i] = 2;
		}
	}

	private static void openDialog(int type) {
		dialogBlocking = true;
		dialogClosing = false;
		dialogStage = 1;
		dialogType = type;
		dialogPageTimer = 0;
		dialogReady = false;
		dialogWidth = 0;
		dialogY = 171;
		dialogBaseY = 171;
		setDialogSlide(5, 5);
		dialogText = "";
		currentMessage = "";
		serverHost = lookupText(0, 79);
		dialogIcon = -1;
		dialogButton = -1;
		dialogTimer = 3;
		dialogScroll = 0;
		lineBreaks = null;
		dialogOffsetY = 0;
		dialogReady = true;
	}

	private static void layoutDialogText() {
		int width = 216;
		if (dialogIcon != -1) {
			// The 60 px taken off here matches the icon margin set in updateDialogMargins.
			width -= 60;
		}
		if (dialogType != 2 && dialogType != 4) {
			lineBreaks = new short[100];
			// arraycopy copies a fixed 100 entries, so wrapText must return at least 100 or this
			// throws.
			System.arraycopy(font.wrapText(dialogText, width), 0, lineBreaks, 0, 100);
			return;
		}
		lineBreaks = new short[100];
		System.arraycopy(font.wrapText(dialogChoices[dialogPage], width), 0, lineBreaks, 0, 100);
	}

	private static void updateDialogMargins() {
		iconMargin = 0;
		buttonMargin = 0;
		if (dialogIcon != -1) {
			iconMargin = 60;
		}
		if (dialogButton != -1) {
			buttonMargin = 70;
		}
	}

	private static void measureDialog() {
		updateDialogMargins();
		dialogWidth = 0;
		if (dialogType != 2 && dialogType != 4) {
			layoutDialogText();
			int height;
			// The size comes from the line count in lineBreaks[0]: glyph size times lines, plus 5
			// px between lines and 8 px padding. For 3 lines with a glyph value of 12: 2·5 + 36 +
			// 8 = 54.
			if ((height = (lineBreaks[0] - 1) * 5 + lineBreaks[0] * (font.fontMetrics[0] & 0xff) + 8) > dialogWidth) {
				dialogWidth = height;
			}
		} else {
			int width = 216 - iconMargin;
			// size the dialog for its longest choice
			for (int i = 0; i < dialogChoices.length; i++) {
				// The return value is ignored and SpriteSheet.lineBreaks is read instead, so it must
				// be read straight after each wrapText call.
				font.wrapText(dialogChoices[i], width);
				int height;
				if ((height = (SpriteSheet.lineBreaks[0] - 1) * 5 + SpriteSheet.lineBreaks[0] * (font.fontMetrics[0] & 0xff) + 8) > dialogWidth) {
					dialogWidth = height;
				}
			}
			dialogPage = 0;
		}
		if (dialogButton != -1) {
			dialogWidth += buttonMargin;
		}
	}

	private static void setDialogSlide(int in, int out) {
		slideIn = 5;
		dialogOutEffect = 5;
		dialogOffsetX = 0;
		switch (slideIn) {
			case 0:
				dialogDrawWidth = 4;
				dialogOffsetX = 0;
				dialogY = dialogBaseY;
				return;
			case 1:
				dialogDrawWidth = dialogWidth;
				dialogOffsetX = -240;
				dialogY = dialogBaseY;
				return;
			case 2:
				dialogDrawWidth = dialogWidth;
				dialogOffsetX = 240;
				return;
			case 3:
				dialogDrawWidth = dialogWidth;
				dialogY = -160;
				return;
			case 4:
				dialogDrawWidth = dialogWidth;
				dialogY = 480;
				return;
			case 5:
				dialogDrawWidth = dialogWidth;
				dialogY = dialogBaseY;
				break;
			default:
				break;
		}
	}

	private static void closeDialog() {
		dialogType = -1;
		dialogOffsetY = 0;
		redrawFlag = -1;
		clearFlag = -1;
		for (int i = 0; i < 49; i++) {
			tileStates[i] = 2;
		}
		dialogPending = false;
	}

	private static boolean hasSelection() {
		if (dialogType != -1) {
			return true;
		}
		return false;
	}

	// inserts the entity so that the list stays sorted by layer
	private static void insertSprite(Sprite sprite, int layer) {
		// The list holds at most 256 entities; once full, new sprites are dropped without notice.
		if (activeCount == 256) {
			return;
		}
		sprite.spare = layer;
		int pos;
		// Walks back past every entry with a higher layer, so the new sprite lands after all
		// entries of its own layer: equal layers keep insertion order, and the list stays sorted
		// ascending by layer.
		for (pos = activeCount; pos > 0 && entities[pos - 1].spare > layer; pos--) {}
		for (int k = activeCount; k > pos; k--) {
			entities[k] = entities[k - 1];
		}
		entities[pos] = sprite;
		activeCount++;
	}

	private static void activateSprite(Sprite sprite) {
		if (!sprite.enabled) {
			sprite.enabled = true;
			flaggedCount++;
		}
	}

	static void notifySprite(Sprite sprite) {
		if (sprite.enabled) {
			sprite.enabled = false;
			flaggedCount--;
		}
	}

	private static void updateAnimations() {
		int removed = 0;
		for (int i = 0; i < activeCount; i++) {
			// An entity in state 0 is dropped here. If it was still flagged, flaggedCount is
			// decremented so that it keeps counting only live flagged entities.
			if (entities[i].mode == 0) {
				if (entities[i].enabled) {
					flaggedCount--;
				}
				entities[i] = null;
				removed++;
			} else if (state < 37 || state > 41 || entities[i].mode == 3) {
				entities[i].update();
			}
		}
		if (removed > 0) {
			// close the gaps left by removed entities
			int next = 0;
			// Shifts each survivor down into the earliest gap, keeping the survivors' relative
			// order so the layer sort set up by insertSprite still holds. The next pointer only moves
			// forward, so the pass is linear.
			for (int i = 0; i < activeCount; i++) {
				if (entities[i] == null) {
					if (next <= i) {
						next = i + 1;
					}
					for (; next < activeCount && entities[next] == null; next++) {}
					if (next == activeCount) {
						break;
					}
					entities[i] = entities[next];
					entities[next] = null;
				}
			}
			activeCount -= removed;
			return;
		}
	}

    /**
     * Canvas that holds all game, sound, input and resource state in static fields, so every instance
     * shares one copy of that state.
     */
    private static int progress;
    private static byte[] buttonStates;
    private static int requestedChapter;
    private static int[] slotCounts;
    private static int padVolume;
    private static int roundCount;
    private static int lastIndex;
    private static int flagsA;
    private static int collectedMask;
    private static int[] hintTypes;
    private static boolean keysEnabled;
    private static Random random;
    private static String bannerText;
    private static int loadedChapter;
    private static int currentLevel;
    private static int afterLoadAction;
    private static int chapterWidth;
    private static int chapterHeight;
    private static long lastTickMillis;
    private static int inputLockFrames;
    private static int newPresses;
    private static int newReleases;
    private static String libName;
    private static int libCount;
    private static int[] frameIndexes;
    private static byte[][] animationData;
    private static int[] fillBuf;
    private static int fillColor;

    private static void drawWorld(Graphics g) {
        // The simple path draws every entity. In states 37..41 only entities in mode 3 are drawn.
        if (!cacheDirty || boardLocked || hasSelection()) {
            for (int i = 0; i < activeCount; i++) {
                if (state >= 37 && state <= 41) {
                    if (entities[i].mode == 3)
                        entities[i].render(g);
                } else {
                    entities[i].render(g);
                }
            }

        } else {
            int i;
            // Entities are drawn up to the first one whose spare exceeds 50. The cursor is then
            // drawn, and the remaining entities are drawn over it.
            for (i = 0; i < activeCount && entities[i].spare <= 50; i++)
                entities[i].render(g);

            Graphics graphics = g;
            int j = colOffsets[cursorCol];
            int k = handSuits[cursorRow3];
            // The cursor aims at the cell centre, 16 pixels into the cell.
            int l = j + 16;
            int i1 = k + 16;
            int j1 = l - camX;
            int k1 = i1 - camY;
            // The camera moves 1/activeChannel of the remaining distance while activeChannel
            // counts down, easing into place. Example: a distance of 40 with activeChannel 4 moves
            // 10. At 1 or 0 it snaps the full distance.
            if (activeChannel > 1) {
                j1 /= activeChannel;
                k1 /= activeChannel;
            }
            camX += j1;
            camY += k1;
            if (activeChannel > 0)
                activeChannel--;
            int drawX = boardOriginX + camX;
            int drawY = boardOriginY + camY;
            // The board is addressed as 7 cells per row.
            int l1 = cursorCol + cursorRow3 * 7;
            int i2 = tiles[l1];
            if (gameMode == 5) {
                sprites[12].drawFrame(graphics, 0, (frameCounter / 2) % 4, drawX, drawY, 0, 0, 0);
            } else if (state == 0) {
                int j2 = i2 & 0xff;
                // The piece highlight only shows for a low-byte tile type 0..5 (sprites 40..45).
                // It also requires the camera to sit exactly on col*32+16 / row*32+16 and tile bit
                // 0x1000 to be clear.
                if (j2 >= 0
                        && j2 < 6
                        && !boardLocked
                        && camX == (cursorCol << 5) + 16
                        && camY == (cursorRow3 << 5) + 16
                        && (blockCount <= 0 || (lastBlockA != l1 && lastBlockB != l1))
                        && (tiles[l1] & 0x1000) == 0
                        )
                    sprites[j2 + 40].drawFrame(graphics, 2, (frameCounter / 2) % 4, drawX, drawY, 0, 0, 0);
                sprites[12].drawFrame(graphics, 0, (frameCounter / 2) % 4, drawX, drawY, 0, 0, 0);
            } else if (state == 1) {
                sprites[12].drawFrame(graphics, 1, frameCounter % 4, drawX - 16, drawY - 16, 0, 0, 0);
            } else {
                sprites[12].drawFrame(graphics, 10, drawX, drawY, 0, 0, 0);
            }
            drawTileMarker(graphics, tiles[l1], boardOriginX + l, boardOriginY + i1);
            for (; i < activeCount; i++)
                entities[i].render(g);
        }
    }

    private static void clearSprites() {
        for (int i = 0; i < activeCount; i++)
            entities[i] = null;

        flaggedCount = 0;
        blockCount = 0;

        activeCount = 0;
    }

    private static int readInt(byte abyte0[], int i) {
        // Little-endian: bytes 01 02 00 00 give 513. The caller must supply four readable bytes
        // starting at i.
        return abyte0[i++] & 0xff | (abyte0[i++] & 0xff) << 8 | (abyte0[i++] & 0xff) << 16 | (abyte0[i] & 0xff) << 24;
    }

    private static void addHint(int tile) {
        // A hintState of 0 disables hints. A value of 1 checks against flagsA, and any other value
        // checks collectedMask.
        if (hintState == 0)
            return;
        int flag = 0;
        int flags;
        if (hintState == 1)
            flags = flagsA;
        else
            flags = collectedMask;
        // Only the first matching kind is considered, in this priority: tile 21, bit 0x80, bits
        // 0xf00, then bit 0x1000. A kind whose bit is already set in flags adds nothing.
        if (tile == 21) {
            if ((flags & 4) == 0)
                flag = 4;
        } else if ((tile & 0x80) != 0) {
            if ((flags & 8) == 0)
                flag = 8;
        } else if ((tile & 0xf00) != 0) {
            if ((flags & 0x20) == 0)
                flag = 32;
        } else if ((tile & 0x1000) != 0 && (flags & 0x10) == 0) {
            flag = 16;
        }
        if (flag == 0) return;
        // A kind that is already queued is not queued twice, so each of the four kinds appears at
        // most once.
        for (int i = 0; i < tipCount; i++)
            if (tipTypes[i] == flag)
                return;

        tipTypes[tipCount] = flag;
        hintTypes[tipCount] = tile;
        tipCount++;
    }

    public static final int random(int i) {
        // i must be positive. A value of 0 throws ArithmeticException.
        return Math.abs(random.nextInt()) % i;
    }

    private static void resetState2() {
        for (int i = 0; i < 6; i++)
            slotCounts[i] = 0;

        missCount = 0;
        floodCount = 0;
        chordRoot = 0;
        noteOffset = 0;
        chordType = 0;
        bassNote = 0;
        drumPattern = 0;
        ammo = 0;
        energy = 0;
        leadVolume = 0;
        bassVolume = 0;
        drumVolume = 0;
        padVolume = 0;
        fxVolume = 0;
        bestCombo = 0;
        bestAccuracy = 0;
        cellsLeft = 0;
        animStep = 0;
        cursorIndex = 0;
        flagsA = 0;
        collectedMask = 0;
        bitMask = 1;
        roundCount = 0;
        // An index of -1 marks "none" for this and the other indices reset below.
        lastIndex = -1;
        controlMode = 0;

        stageLevel = -1;
        stageCleared = new byte[15];
        for (int l = 0; l < 15; l++)
            stageCleared[l] = 0;

        scoreLevel = -1;
        dictBuffer = new byte[15];
        for (int i1 = 0; i1 < 15; i1++)
            dictBuffer[i1] = 0;

        clearIndex = -1;
        clearFlags = new byte[15];
        for (int j1 = 0; j1 < 15; j1++)
            clearFlags[j1] = 0;

        lastBank = -1;
        codeBuffer = new byte[15];
        for (int k1 = 0; k1 < 15; k1++)
            codeBuffer[k1] = 0;

        puzzleLevel = -1;
        puzzleCleared = new byte[15];
        for (int l1 = 0; l1 < 15; l1++)
            puzzleCleared[l1] = 0;

        activeTile = -1;
        revealedFlags = new byte[15];
        for (int i2 = 0; i2 < 15; i2++)
            revealedFlags[i2] = 0;

        difficulty3 = -1;
        distanceBuffer = new byte[15];
        for (int j2 = 0; j2 < 15; j2++)
            distanceBuffer[j2] = 0;

        cellSize = 4;
        flags2[0] = 1;
        pendingStop = false;
        isReset = true;
        keysEnabled = true;
        progress = 0;
        cellSize = 0;
        for (int i = 0; i < 64; i++) {
            chunkBuffer[i] = 0;
            chunkMask[i] = 0;
        }

        for (int j = 0; j < 8; j++)
            buttonStates[j] = 2;

        for (int k = 0; k < 16; k++)
            flags2[k] = 0;
    }

    private static void loadChapterStep() {
        // Each call performs one loading stage keyed by loadStep, so a chapter loads across
        // several calls.
        switch (frameCount2) {
            case 0:
                currentLevel = requestedChapter;
                // Requesting the chapter that is already loaded jumps straight to closing the
                // library, skipping all reloading.
                if (currentLevel == loadedChapter) {
                    frameCount2 = 6;
                    return;
                }
                backdrops = null;
                backdrops = new SpriteSheet[3];
                return;
            case 1:
                switch (currentLevel) {
                    case 0:
                        bannerText = "/c1";
                        break;
                    case 1:
                        bannerText = "/c2";
                        break;
                    case 2:
                        bannerText = "/c3";
                        break;
                    case 3:
                        bannerText = "/c4";
                        break;
                    case 4:
                        bannerText = "/c5";
                        break;
                    case 5:
                        bannerText = "/c6";
                        break;
                    case 6:
                        bannerText = "/c7";
                        break;
                    case 7:
                        bannerText = "/c8";
                        break;
                    // Levels outside 0..7 keep the previous bannerText and reopen that library.
                    default:
                        break;
                }
                openLib(bannerText, false);
                return;
            case 2:
                backdrops[0] = new SpriteSheet();
                backdrops[0].load(getLibData(0, false), 0);
                backdrops[2] = new SpriteSheet();
                backdrops[2].load(getLibData(2, false), 0);
                return;
            case 3: {
                backdrops[1] = new SpriteSheet();
                backdrops[1].load(getLibData(1, false), 0);
                int[] bounds = new int[4];
                backdrops[1].getBounds(bounds, 1, 0, 0, 0, 0, 0);
                int[] frameBounds = new int[4];
                backdrops[1].getBounds(frameBounds, 0, 0, 0, 0, 0, 0);
                // The subtraction binds before the shift, so the width is (right - left) >> 8.
                chapterWidth = frameBounds[2] - frameBounds[0] >> 8;
                chapterHeight = frameBounds[3] - frameBounds[1] >> 8;
                if (currentLevel == 7) {
                    return;
                }
                break;
            }
            case 5:
                // Only backdrops 1 and 2 get their frame offsets reset. Backdrop 0 is left as
                // loaded.
                for (int i = 1; i < 3; i++) {
                    for (int j = 0; j < backdrops[i].spriteCount; j++) {
                        backdrops[i].setRegion(j, 0, -1, -1);
                    }
                    backdrops[i].finish();
                }
                break;
            case 6:
                closeLib();
                return;
            case 7:
                // This is recorded only after loading completes, so case 0 can detect a repeated
                // request.
                loadedChapter = currentLevel;
                switch (afterLoadAction) {
                    case 0:
                        playEffect(25 + currentLevel, 1);
                        afterLoadAction = 5;
                        return;
                    case 4:
                        clearSprites();
                        initLevel();
                        setMode(4);
                        return;
                    default:
                        return;
                }
            default:
                break;
        }
    }

    private static boolean isSoundPlaying() {
        // 400 is Player.STARTED.
        if (currentPlayer != null && currentPlayer.getState() == 400) {
            return true;
        }
        return false;
    }

    private static int currentSound() {
        if (isSoundPlaying()) {
            return soundId;
        }
        // -2 means nothing is playing, kept distinct from the -1 vibration request.
        return -2;
    }

    private static void playEffect(int soundId, int loopCount) {
        // -1 requests a short vibration instead of a sound
        if (soundId == -1) {
            // Vibration is rate-limited to once per second.
            if (allowHigh && System.currentTimeMillis() - lastTickMillis > 1000L) {
                Display.getDisplay(AppController.game).vibrate(500);
                lastTickMillis = System.currentTimeMillis();
            }
            return;
        }
        // The sound is only flagged here for later playback. A request made while a clip is
        // playing is dropped, not queued, and ids below -1 are ignored.
        if (soundEnabled && soundId >= 0 && players != null) {
            if (isSoundPlaying()) {
                return;
            }
            GameLogic.loopCount = loopCount;
            GameLogic.soundId = soundId;
            initialized = true;
        }
    }

    private static void stopSound() {
        if (currentPlayer != null) {
            try {
                currentPlayer.stop();
                // The clip is cleared only if stop() succeeds. On failure the reference stays.
                currentPlayer = null;
            } catch (Exception exception) {
                ErrorHolder.report(exception, "StopSound-3()");
            }
        }
    }

    private static void startTransition(int i) {
        // A positive inputLockFrames blocks keyPressed and keyRepeated. Releases are still
        // recorded.
        inputLockFrames = i;
        inputBuffer = 0;
        keyState = 0;
        prevKeys = 0;
        newPresses = 0;
        newReleases = 0;
        keyBufferHead = 0;
        keyBufferCount = 0;
    }

    protected final synchronized void keyPressed(int i) {
        if (inputLockFrames > 0)
            return;
        if (mode2 == 10)
            return;
        int j = keyToFlag(i);
        newPresses |= j;
        // keyBuffer is a 32-entry ring, wrapped by & 0x1f. The count saturates at 32, so older
        // presses are overwritten.
        keyBuffer[keyBufferHead] = j;
        keyBufferHead = keyBufferHead + 1 & 0x1f;
        if (keyBufferCount < 32) {
            keyBufferCount++;
        }
    }

    protected final synchronized void keyRepeated(int i) {
        if (inputLockFrames > 0) {
            return;
        } else {
            newPresses |= keyToFlag(i);
            return;
        }
    }

    protected final synchronized void keyReleased(int i) {
        newReleases |= keyToFlag(i);
    }

    private static int keyToFlag(int i) {
        switch (i) {
            case 49: // '1'
                return 2;

            case 50: // '2'
                return 4;

            case 51: // '3'
                return 8;

            case 52: // '4'
                return 16;

            case 53: // '5'
                return 32;

            case 54: // '6'
                return 64;

            case 55: // '7'
                return 128;

            case 56: // '8'
                return 256;

            case 57: // '9'
                return 512;

            case 48: // '0'
                return 1;

            case 42: // '*'
                return 0x40000;

            case 35: // '#'
                return 0x80000;

            case -1:
                return 1024;

            case -2:
                return 2048;

            case -3:
                return 4096;

            case -4:
                return 8192;

            case -5:
                return 16384;

            case -6:
                return 65536;

            case -7:
                return 32768;
        }
        // Unmapped keys give 0, which leaves the OR-ed key state unchanged.
        return 0;
    }

    /**
     * With an index blob, the blob holds a 2-byte little-endian count followed by that many 2-byte
     * little-endian end offsets. Without one, offsets are rebuilt by scanning the raw text.
     */
    private static void loadLibrary(int length, byte abyte0[], byte abyte1[]) {
        libRaw[0] = abyte0;
        if (abyte1 != null) {
            int count = abyte1[0] & 0xff | (abyte1[1] & 0xff) << 8;
            libIndex[0] = new short[count];
            for (int i = 0; i < count; i++)
                libIndex[0][i] = (short) ((abyte1[(i << 1) + 2] & 0xff) + ((abyte1[(i << 1) + 3] & 0xff) << 8));

        } else {
            int k = 0;
            int i1 = libRaw[k].length;
            int k1 = 0;
            // The first pass only counts strings, so the array can be sized. A byte of 1 or 2
            // escapes the following byte, so an escaped 0 does not end a string. A plain 0
            // terminates one.
            for (int k2 = 0; k2 < i1; k2++) {
                byte byte0;
                if ((byte0 = libRaw[k][k2]) != 1 && byte0 != 2) {
                    if (byte0 == 0) {
                        k1++;
                    }
                } else {
                    k2++;
                }
            }

            libIndex[k] = new short[k1];
            k1 = 0;
            // The second pass stores the position just past each terminator. It must skip escapes
            // exactly as the counting pass does, or the count and the stored offsets disagree.
            for (int i3 = 0; i3 < i1; i3++) {
                byte byte1;
                if ((byte1 = libRaw[k][i3]) != 1 && byte1 != 2) {
                    if (byte1 == 0)
                        libIndex[k][k1++] = (short) (i3 + 1);
                } else {
                    i3++;
                }
            }
        }
    }

    static String getString(int length) {
        return lookupText(0, length);
    }

    private static String lookupText(int lib, int index) {
        if (libRaw[0] == null || index < 0 || index >= libIndex[0].length)
            return "???";
        // String n runs from the end offset of n-1 (or from 0 for the first string) up to its own
        // terminator, which is excluded by the -1. Example: data "Hi\0Yo\0" gives offsets {3, 6},
        // and index 1 yields start 3, length 2, "Yo". Offsets are read with & 0xffff, so they may
        // reach 65535.
        int i = index != 0 ? libIndex[0][index - 1] & 0xffff : 0;
        int j = (libIndex[0][index] & 0xffff) - i - 1;
        if (j == 0)
            return "";
        try {
            return new String(libRaw[0], i, j, "iso8859-1");
        } catch (UnsupportedEncodingException unsupportedencodingexception) {
            return "";
        }
    }

    private static boolean openLib(String s, boolean flag) {
        // Any previously open library is dropped first, so a failed open leaves nothing open.
        closeLib();
        libName = s;
        try {
            // The file layout is a 2-byte little-endian entry count, then that many 4-byte
            // little-endian start offsets, then the data. The last offset only marks the end, so
            // there are libCount - 1 real entries.
            InputStream inputStream = "a".getClass().getResourceAsStream(AppController.resolvePath(s));
            libCount = inputStream.read() & 0xff;
            libCount += (inputStream.read() & 0xff) << 8;
            frameIndexes = new int[libCount];
            for (int i = 0; i < libCount; i++) {
                frameIndexes[i] = inputStream.read() & 0xff;
                frameIndexes[i] += (inputStream.read() & 0xff) << 8;
                frameIndexes[i] += (inputStream.read() & 0xff) << 16;
                frameIndexes[i] += (inputStream.read() & 0xff) << 24;
            }

            // When flag is set, all entries are preloaded. Entries with zero length stay null.
            if (flag) {
                animationData = new byte[libCount][];
                for (int j = 0; j < libCount - 1; j++) {
                    int k;
                    if ((k = frameIndexes[j + 1] - frameIndexes[j]) > 0) {
                        animationData[j] = new byte[k];
                        int n = 0, r;
                        while (n < k && (r = inputStream.read(animationData[j], n, k - n)) > 0) {
                            n += r;
                        }
                    }
                }

            }
            inputStream.close();
            return true;
        } catch (Exception exception) {
            ErrorHolder.report(exception, (new StringBuffer()).append("Lib_Open(").append(s).append(")").toString());
        }
        return false;
    }

    private static void closeLib() {
        libName = null;
        frameIndexes = null;
        animationData = null;
        libCount = 0;
    }

    private static byte[] getLibData(int index, boolean flag) {
        // Entry index needs the next offset to know its length, so the last offset is not a valid
        // index.
        if (index < 0 || index >= libCount - 1)
            return null;
        int l;
        if ((l = frameIndexes[index + 1] - frameIndexes[index]) == 0)
            return null;
        // Preloaded data is returned directly rather than re-read from the resource.
        if (animationData != null)
            return animationData[index];
        byte abyte0[] = null;
        try {
            InputStream inputStream = "a".getClass().getResourceAsStream(AppController.resolvePath(libName));
            // The skip covers the header plus the entry start. Example: libCount 3 and an offset
            // of 100 give 2 + 12 + 100 = 114 bytes.
            inputStream.skip(2 + 4 * libCount + frameIndexes[index]);
            abyte0 = new byte[l];
            int n = 0, r;
            while (n < l && (r = inputStream.read(abyte0, n, l - n)) > 0) {
                n += r;
            }
            inputStream.close();
        } catch (Exception exception) {
            ErrorHolder.report(exception, (new StringBuffer()).append("Lib[").append(libName).append("]->GetData(").append(index).append(", ").append(false).append(")").toString());
        }
        return abyte0;
    }

    private static void setFillColor(int color) {
        // The buffer is refilled only when the colour changes.
        if (fillColor != color) {
            for (int i = 0; i < fillBuf.length; i++)
                fillBuf[i] = color;

            fillColor = color;
        }
    }

    private static void fillPattern(Graphics graphics, int x, int y, int width, int height) {
        // fillBuf must hold at least 240 * 10 ints. The blocks are cut at the screen's edge.
        graphics.setClip(x, y, width, height);
        for (int row = y; row < y + height; row += 10) {
            for (int col = x; col < x + width; col += 240) {
                // Cut at the 240x320 screen's edge, as the emulator's drawRGB does not clip.
                graphics.drawRGB(fillBuf, 0, 240, col, row, Math.min(240, 240 - col), Math.min(10, 320 - row), true);
            }
        }
        // The clip is reset to the full 240x320 screen, not to whatever clip was set before.
        graphics.setClip(0, 0, 240, 320);
    }

    // 16.16 fixed-point multiply
    private static int fixedMul(int i, int j) {
        // The long product keeps the 32.32 intermediate from overflowing. Example: 0x18000 (1.5)
        // times 0x20000 (2.0) gives 0x30000 (3.0).
        return (int) ((long) i * j >> 16);
    }

    // 16.16 fixed-point sine, angle in 16.16 radians (411774 is one full turn)
    private static int fixedSin(int angle) {
        int x = angle % 411774;
        boolean negative = x < 0;
        if (negative) {
            x = -x;
        }
        if (x >= 102943) {
            if (x < 205887) {
                x = 205887 - x;
            } else if (x < 308830) {
                x -= 205887;
                negative = !negative;
            } else {
                x = 411774 - x;
                negative = !negative;
            }
        }
        // sq is x squared in 16.16. The polynomial below approximates x - x^3/6 + x^5/120, since
        // 10881/65536 is about 1/6. Example: a quarter turn folds to x = 102944, giving sq =
        // 161704 and a result of 65530, which is about 1.0.
        int sq = (int) ((long) x * x >> 16);
        int result = (int) (x * (65536L + (sq * ((sq * 498L >> 16) - 10881L) >> 16)) >> 16);
        if (negative) {
            return -result;
        }
        return result;
    }

    /**
     * All state is static, so the class acts as one instance. The pixel capture below relies on m_g
     * drawing into m_bf.
     */
    private static int m_stackDepth;
    private static short m_originX;
    private static short m_originY;
    private static Sprite m_mainAnim;
    private static Sprite m_back;
    private static int m_language;
    private static int m_pendingMode;
    private static int m_selectedItem;
    private static int m_imageIndex;
    private static int m_stageIndex;
    private static int m_layoutMode;
    private static int m_level;
    private static boolean m_itemRevealed;
    private static boolean m_inGame;
    private static int[] m_bounds;
    private static int m_nextState;
    private static boolean m_dialogShown;
    private static boolean m_stagePending;
    private static int m_anchorX;
    private static int m_anchorY;
    private static byte[] m_digits;
    private static byte[] m_separators;
    private static int m_visibleLines;
    private static int m_textHeight;
    private static boolean m_messageDone;
    private static int m_revealPos;
    private static int m_textLeft;
    private static int m_slideX;
    private static int m_offsetY;
    private static int m_slideStep;
    private static int m_offsetStep;
    private static String m_message;
    private static int m_page;
    private static int m_pageCount;
    private static int m_messageType;
    private static int[] m_lineWidths;
    private static int m_messageTimer;
    private static int[] m_portrait;
    private static int m_imageWidth;
    private static int m_imageHeight;
    private static int m_scaledWidth;
    private static int m_scaledHeight;
    private static int m_imageOffset;
    private static int[] m_sourcePixels;
    private static int m_lastTextFrame;
    private static int m_lastImageFrame;

    // Scales src into dest with bilinear filtering, turning it grey; any sample touching
    // the magenta key colour becomes a transparent pixel.
    private static void scaleToGray(int[] dest, int destWidth, int destHeight, int destStride, int[] src, int srcWidth, int srcHeight, int srcStride, boolean smooth) {
        // The 16.16 ratio is shifted left 4 so that sample positions come out in sixteenths of a
        // source pixel. For example, 90 source columns into 30 gives fixedDiv = 3<<16, so x
        // advances 48 sixteenths per destination pixel.
        int stepX = fixedDiv(srcWidth << 16, destWidth << 16) << 4;
        int stepY = fixedDiv(srcHeight << 16, destHeight << 16) << 4;
        // The limits are size minus 2 so that the right and lower neighbours (srcX + 1, the next
        // row) stay inside src.
        int maxX = srcWidth - 2;
        int maxY = srcHeight - 2;
        for (int y = 0; y < destHeight; y++) {
            // Adding 32768 (half a pixel in 16.16) samples at the centre of each destination
            // pixel.
            int sampleY = fixedMul(stepY, (y << 16) + 32768) >> 16;
            int srcY = sampleY >> 4;
            int fracY = sampleY & 0xf;
            int destRow = y * destStride;
            int srcRow = srcY * srcStride;
            for (int x = 0; x < destWidth; x++) {
                int sampleX = fixedMul(stepX, (x << 16) + 32768) >> 16;
                int srcX = sampleX >> 4;
                int fracX = sampleX & 0xf;
                int pixel;
                if (srcX <= maxX && srcY <= maxY) {
                    int ul = src[srcRow + srcX];
                    int ur = src[srcRow + srcX + 1];
                    int bl = src[srcRow + srcStride + srcX];
                    int br = src[srcRow + srcStride + srcX + 1];
                    int transparent;
                    // If any of the four corners is the key colour, the whole quad is treated as
                    // key colour, so the edges of transparent areas never blend into visible grey.
                    if (ul != -65281 && ur != -65281 && bl != -65281 && br != -65281) {
                        transparent = 0;
                    } else {
                        ul = 16711935;
                        ur = 16711935;
                        bl = 16711935;
                        br = 16711935;
                        transparent = 1;
                    }
                    // The four weights always sum to 256 (16 x 16), so gray is 256 times the grey
                    // level; the +128 rounds the later shift by 8.
                    int gray = (16 - fracX) * (16 - fracY) * ((ul >> 16 & 0xff) + (ul >> 8 & 0xff) + (ul & 0xff)) / 3
                            + fracX * (16 - fracY) * ((ur >> 16 & 0xff) + (ur >> 8 & 0xff) + (ur & 0xff)) / 3
                            + (16 - fracX) * fracY * ((bl >> 16 & 0xff) + (bl >> 8 & 0xff) + (bl & 0xff)) / 3
                            + fracX * fracY * ((br >> 16 & 0xff) + (br >> 8 & 0xff) + (br & 0xff)) / 3 + 128;
                    if (transparent != 0) {
                        // Each mask and shift takes gray >> 8 into one channel. This branch leaves
                        // alpha at zero.
                        pixel = 0 | gray << 8 & 0xff0000 | gray & 0xff00 | gray >> 8 & 0xff;
                    } else {
                        pixel = 0xff000000 | gray << 8 & 0xff0000 | gray & 0xff00 | gray >> 8 & 0xff;
                    }
                } else {
                    pixel = src[srcX];
                }
                dest[destRow + x] = pixel;
            }
        }
    }

    /**
     * Widened to long so the shift by 32 cannot overflow. A zero divisor throws
     * ArithmeticException. fixedDiv(90<<16, 30<<16) = 3<<16.
     */
    private static int fixedDiv(int val1, int val2) {
        return (int) (((long) val1 << 32) / val2 >> 16);
    }

    // Formats an amount with thousands separators and a "$" sign placed per language.
    private static String formatAmount(int value) {
        String result = "";
        String digits = new String(bitmapData, 0, formatDigits(value, 10, -1));
        // Languages 1, 3, 4, 5 and 7 put the sign after the amount with a space. Any unlisted
        // language returns "".
        switch (m_language) {
            case 0 :
                result = "$" + digits;
                break;
            case 1 :
                result = digits + " $";
                break;
            case 2 :
                result = "$" + digits;
                break;
            case 3 :
                result = digits + " $";
                break;
            case 4 :
                result = digits + " $";
                break;
            case 5 :
                result = digits + " $";
                break;
            case 6 :
                result = "$" + digits;
                break;
            case 7 :
                result = digits + " $";
                break;
            default :
                break;
        }

        return result;
    }

    private static String colonSuffix() {
        // Language 1 puts a space before the colon.
        if (m_language == 1) {
            return " :";
        }

        return ":";
    }

    // Writes the decimal digits of value, grouped by thousands, into m_numberText and
    // returns the number of bytes written.
    private static int formatDigits(int value, int base, int off) {
        // The first pass counts digits and separators. 1234567 gives cnt 7 and cnt3 2, for 9
        // bytes.
        int cnt3 = 0;
        int tmp = value;
        int cnt = 0;
        while (tmp >= 1) {
            tmp /= 10;
            cnt++;
            if ((cnt % 3 == 0) && (tmp >= 1)) {
                cnt3++;
            }
        }
        // A value of 0 skips the loop and is forced to one digit. A negative value also skips the
        // loop and writes 0 bytes.
        if (value == 0) {
            cnt = 1;
        }

        // four-digit amounts are not grouped for these languages with this separator
        if ((m_separators[m_language] == 125) && (cnt == 4) && ((m_language == 2) || (m_language == 1))) {
            cnt3 = 0;
        }

        // Digits are written from the right. end counts the separators still to place, and each
        // separator goes just before every third digit. 1234567 becomes 1, separator, 234,
        // separator, 567.
        int end = cnt3;
        int temp = cnt;
        while (temp != 0) {
            bitmapData[(temp - 1) + end] = m_digits[(value % 10)];
            // The end > 0 guard stops separators from being inserted when the four-digit rule has
            // cleared cnt3.
            if (((cnt - temp + 1) % 3 == 0) && (temp > 1) && (end > 0)) {
                end--;
                bitmapData[(temp - 1) + end] = m_separators[m_language];
            }

            temp--;
            value /= 10;
        }

        // m_numberText must hold cnt + cnt3 bytes: up to 13 for Integer.MAX_VALUE.
        return cnt + cnt3;
    }

    // Opens a message screen: type 0 shows a rotated grey copy of a sprite, type 1 a
    // scaled grey item image, types 3 and 4 fixed texts and type 5 an empty message.
    private static void openMessage(int type) {
        // Collects garbage before the large pixel buffers are allocated.
        System.gc();
        if (type == 0) {
            // The screen is filled with the key colour so that pixels the sprites leave uncovered
            // read back as magenta and turn transparent.
            screenGraphics.setClip(0, 0, 240, 320);
            screenGraphics.setColor(16711935);
            screenGraphics.fillRect(0, 0, 240, 320);
            m_bounds = new int[4];
            sprites[4].getBounds(m_bounds, 0, 0, 0, 0, 0, 0);
            // Bounds are in 24.8 fixed point; shifting by 8 gives pixels.
            m_imageWidth = m_bounds[2] - m_bounds[0] >> 8;
            m_imageHeight = m_bounds[3] - m_bounds[1] >> 8;
            sprites[4].drawFrame(screenGraphics, 0, 0, 0, 0, 0, 0);
            backdrops[1].drawFrame(screenGraphics, 1, 0, 0, 0, 0, 0);
            m_portrait = new int[m_imageHeight * m_imageWidth];
            m_sourcePixels = new int[m_imageHeight * m_imageWidth];
            m_imageOffset = -23;
            // Only the top-left width by height region is captured, which is where the sprite was
            // drawn.
            background.getRGB(m_sourcePixels, 0, m_imageWidth, 0, 0, m_imageWidth, m_imageHeight);
            // rotate the captured image about its centre with bilinear filtering
            int[] dest = m_portrait;
            int width = m_imageWidth;
            int height = m_imageHeight;
            int destStride = m_imageWidth;
            int[] src = m_sourcePixels;
            int srcStride = m_imageWidth;
            // This colour has zero alpha, so corners rotated in from outside the source are
            // transparent.
            int background = 16777215;
            int angle = 382727;
            int centerX = width >> 1;
            int maxX = width - 2;
            int centerY = height >> 1;
            int maxY = height - 2;
            int sinA = fixedSin(angle) << 4;
            // One sine routine at a phase offset supplies the cosine factor as well.
            int cosA = fixedSin(angle + 102943) << 4;
            for (int y = 0; y < height; y++) {
                int dy = centerY - y;
                int destRow = y * destStride;
                for (int x = 0; x < width; x++) {
                    int dx = centerX - x;
                    // Each destination pixel is mapped back into the source, so the rotated image
                    // has no holes. u and v are in sixteenths of a pixel.
                    int u = fixedMul(-dx << 16, cosA) - fixedMul(dy << 16, sinA) + 32768 >> 16;
                    int v = fixedMul(-dy << 16, cosA) + fixedMul(dx << 16, sinA) + 32768 >> 16;
                    int srcX = centerX + (u >> 4);
                    int srcY = centerY + (v >> 4);
                    int fracX = u & 0xf;
                    int fracY = v & 0xf;
                    int pixel;
                    if (srcX >= 0 && srcY >= 0 && srcX <= maxX && srcY <= maxY) {
                        int srcRow = srcY * srcStride;
                        int ul = src[srcRow + srcX];
                        int ur = src[srcRow + srcX + 1];
                        int bl = src[srcRow + srcX + srcStride];
                        int br = src[srcRow + srcX + 1 + srcStride];
                        int red = ((16 - fracX) * (16 - fracY) * (ul >> 16 & 0xff) + fracX * (16 - fracY) * (ur >> 16 & 0xff)
                                + (16 - fracX) * fracY * (bl >> 16 & 0xff) + fracX * fracY * (br >> 16 & 0xff) + 128) / 256;
                        int green = ((16 - fracX) * (16 - fracY) * (ul >> 8 & 0xff) + fracX * (16 - fracY) * (ur >> 8 & 0xff)
                                + (16 - fracX) * fracY * (bl >> 8 & 0xff) + fracX * fracY * (br >> 8 & 0xff) + 128) / 256;
                        int blue = ((16 - fracX) * (16 - fracY) * (ul & 0xff) + fracX * (16 - fracY) * (ur & 0xff)
                                + (16 - fracX) * fracY * (bl & 0xff) + fracX * fracY * (br & 0xff) + 128) / 256;
                        // Filtering blends the key colour with its neighbours, so near-magenta
                        // results are also made transparent, not just exact magenta.
                        if (red >= 245 && green <= 10 && blue >= 245) {
                            pixel = 0 | red << 16 | green << 8 | blue;
                        } else {
                            int gray = (red + green + blue) / 3 & 0xff;
                            pixel = 0xff000000 | gray << 16 | gray << 8 | gray;
                        }
                    } else {
                        pixel = background;
                    }
                    dest[destRow + x] = pixel;
                }
            }
            // Only the source buffer is freed. m_portrait is kept until the level starts.
            m_sourcePixels = null;
        }

        if (type == 1) {
            screenGraphics.setClip(0, 0, 240, 320);
            screenGraphics.setColor(16711935);
            screenGraphics.fillRect(0, 0, 240, 320);
            m_bounds = new int[4];
            m_imageIndex = m_selectedItem - 65;
            openLib("/i" + m_imageIndex, false);
            SpriteSheet sheet;
            (sheet = new SpriteSheet()).load(getLibData(0, false), 0);
            closeLib();
            sheet.getBounds(m_bounds, 0, 0, 0, 0, 0, 0);
            m_imageWidth = m_bounds[2] - m_bounds[0] >> 8;
            m_imageHeight = m_bounds[3] - m_bounds[1] >> 8;
            // An image narrower or shorter than 3 pixels gives a zero size, and fixedDiv in
            // scaleToGray then throws.
            m_scaledWidth = m_imageWidth / 3;
            m_scaledHeight = m_imageHeight / 3;
            sheet.drawFrame(screenGraphics, 0, m_imageWidth >> 1, 0, 0, 0, 0);
            m_portrait = new int[m_scaledHeight * m_scaledWidth];
            m_sourcePixels = new int[m_imageHeight * m_imageWidth];
            m_imageOffset = 68;
            background.getRGB(m_sourcePixels, 0, m_imageWidth, 0, 0, m_imageWidth, m_imageHeight);
            scaleToGray(m_portrait, m_scaledWidth, m_scaledHeight, m_scaledWidth, m_sourcePixels, m_imageWidth, m_imageHeight, m_imageWidth, true);
            m_sourcePixels = null;
        }

        m_mainAnim.setFrame(0);
        clearSprites();
        m_dialogShown = false;
        sprites[13].setPalette(1);
        m_messageTimer = 0;
        m_messageType = type;
        m_messageDone = false;
        if (type == 0) {
            // Each level owns two consecutive texts: the even one for type 0 and the odd one for
            // type 1.
            m_message = lookupText(0, 284 + (m_level << 1));
        } else if (type == 1) {
            m_message = lookupText(0, 284 + ((m_level << 1) + 1));
        } else if (type == 3) {
            m_message = lookupText(0, 174);
        } else if (type == 4) {
            m_message = lookupText(0, 175);
            m_layoutMode = 0;
            setupSprites(5);
            int effect = 24;
            playEffect(effect, 1);
        } else if (type == 5) {
            m_message = "";
        }

        m_revealPos = 0;
        int left = 0;
        m_slideStep = 0;
        int boxX;
        int boxBottom;
        // Types 0, 1, 3 and 4 place the box at the origin; other types use the anchor.
        if (m_messageType != 3 && m_messageType != 4 && m_messageType != 0 && m_messageType != 1) {
            boxX = m_anchorX;
            boxBottom = m_anchorY + 5;
        } else {
            boxX = m_originX;
            boxBottom = m_originY + 5;
        }

        if (m_messageType == 5 || m_messageType == 1 || m_messageType == 3 || m_messageType == 4 || m_messageType == 3) {
            left = boxX;
        }

        if (m_layoutMode == 2) {
            boxBottom = 239;
        }

        int indent = boxX - 5;
        if (m_messageType != 0 && m_messageType != 1 && m_messageType != 3 && m_messageType != 4) {
            m_textLeft = m_originX;
        } else {
            m_textLeft = 0;
        }

        // Values are 8.8 fixed point. The step is a tenth of the distance, so for left = 20,
        // slideX starts at 25600 and reaches 30720 (120<<8) after ten steps of 512.
        m_slideX = 120 - left << 8;
        m_slideStep = (left << 8) / 10;
        m_offsetY = -19456;
        m_offsetStep = 1996;
        // Types not handled above keep the previous m_message, which must already be non-null
        // here.
        byte[] bytes = m_message.getBytes();
        font.setPalette(3);
        int spacing = font.fontMetrics[0] & 0xff;
        int lineHeight = font.getLineSpacing() + spacing;
        m_textHeight = lineHeight * 7;
        // This is how many full-width lines fit below the box. The remaining lines of each page
        // are narrowed by the indent.
        m_visibleLines = (320 - boxBottom - 9) / lineHeight;
        // SpriteSheet.lineBreaks must be non-null on the first call, because its old length sizes
        // the width table before wrap replaces it.
        m_lineWidths = new int[SpriteSheet.lineBreaks.length];
        for (int line = 0; line < SpriteSheet.lineBreaks.length; line++) {
            // Text is paged six lines at a time.
            if (line % 6 < m_visibleLines) {
                m_lineWidths[line] = 218;
            } else {
                m_lineWidths[line] = 218 - indent;
            }
        }

        SpriteSheet.lineBreaks = font.wrapEncodedText(bytes, m_lineWidths);
        m_page = 0;
        // Rounds up: 12 lines give 2 pages, 13 give 3, and 0 gives 0.
        m_pageCount = SpriteSheet.lineBreaks[0] / 6 + 1;
        if (SpriteSheet.lineBreaks[0] % 6 == 0) {
            m_pageCount--;
        }

        // Reset to -1, as updateCredits does whenever the displayed content changes.
        m_lastImageFrame = -1;
        m_lastTextFrame = -1;
        setMode(22);
    }

    // Per-frame update of the message screen: reveals text, pages on input and
    // moves on once the message is finished.
    private static void updateCredits() {
        System.gc();
        // 384 per tick in 8.8 reveals 1.5 characters per tick.
        m_revealPos += 384;
        // For the first ten ticks input is ignored, and only the slide-in animation runs.
        if (frameCounter > 10) {
            // This key jumps to the last page and finishes. For type 5 it instead switches
            // screens.
            if ((keyState & 0x8000) != 0 && !m_messageDone) {
                if (m_messageType != 5) {
                    m_revealPos = 0;
                    m_page = m_pageCount - 1;
                    m_messageDone = true;
                    if (m_messageType == 1) {
                        m_itemRevealed = true;
                        m_back.setFrame(1);
                    }
                } else {
                    setupSprites(5);
                    executeCommand(67);
                    clearSprites();
                    sprites[13].setPalette(0);
                }
            } else if ((keyState & 0x14020) != 0 && !m_messageDone || (keyState & 0x900) != 0 && !m_messageDone && m_messageType != 5 && m_page != m_pageCount - 1) {
                if (m_messageType != 5) {
                    int length;
                    // pageCount == 1 is checked first, so page 0 never reads index -1. lineBreaks
                    // is read two entries per line.
                    if (m_pageCount == 1) {
                        length = m_message.length();
                    } else if (SpriteSheet.lineBreaks[0] < (m_page + 1) * 6) {
                        length = m_message.length() - SpriteSheet.lineBreaks[(m_page * 6 << 1) - 1];
                    } else {
                        length = SpriteSheet.lineBreaks[((m_page + 1) * 6 << 1) - 1];
                    }
                    // The first press reveals the whole page, and the next press turns to the
                    // following page.
                    if (m_revealPos >> 8 < length) {
                        m_revealPos = m_message.length() << 8;
                    } else {
                        m_revealPos = 0;
                        if (++m_page == m_pageCount && (keyState & 0x900) == 0) {
                            m_messageDone = true;
                            if (m_messageType == 1) {
                                m_itemRevealed = true;
                                m_back.setFrame(1);
                            }
                        }
                    }
                } else {
                    m_messageDone = true;
                }
                m_lastTextFrame = -1;
            }
        } else {
            // 30720 is 120<<8, the slide target set in openMessage.
            if ((m_slideX += m_slideStep) > 30720) {
                m_slideX = 30720;
            }

            m_offsetY += m_offsetStep;
            m_lastTextFrame = -1;
        }

        if (m_messageDone) {
            sprites[13].setPalette(0);
            m_lastImageFrame = -1;
            m_lastTextFrame = -1;
            if (m_messageType == 0) {
                // Level n starts from stage index 8n - 1.
                m_stageIndex = (m_level << 3) - 1;
                m_portrait = null;
                System.gc();
                initLevel();
            } else if (m_messageType == 1) {
                if (!m_itemRevealed) {
                    m_pendingMode = 1;
                    keyState = 0;
                    m_itemRevealed = true;
                    m_back.setFrame(0);
                    m_nextState = 21;
                    setMode(4);
                }
            } else if (m_messageType == 3) {
                m_stagePending = false;
                setMode(4);
            } else if (m_messageType == 4) {
                finishGame();
                m_inGame = false;
                m_inGame = false;
                clearSprites();
                // Pops until the depth drops below zero, emptying the screen stack.
                while (m_stackDepth >= 0) {
                    popScreen();
                }
            } else if (m_messageType == 5) {
                // An empty type 5 message leads straight into the type 0 message.
                openMessage(0);
            }
        }

        pruneSprites();
    }
    private static int g_fadeStep;
    private static int g_tintIndex;
    private static int g_levelIndex;
    private static int g_clipW;
    private static int g_clipH;
    private static int[] g_boundsBuf;
    private static int g_clipX;
    private static int g_clipY;
    private static int g_subState;
    private static int g_textShownLines;
    private static int g_panelParam;
    private static int g_textScrollY;
    private static int g_textSlideX;
    private static int g_footerSlide;
    private static int g_textPosY;
    private static int g_textPage;
    private static int g_textPageCount;
    private static int g_screenMode;
    private static int[] g_lineBreakBuf;
    private static int g_titleFrame;
    private static int g_titleHeight;
    private static int[] g_overlayPixels;
    private static int g_overlayW;
    private static int g_overlayH;
    private static int g_bannerW;
    private static int g_bannerH;
    private static int g_bannerX;
    private static int[] g_tintColors;
    private static int[] g_tintLevels;
    private static int[] g_pixelScratch;
    private static SpriteSheet g_uiLarge;

    private static void drawMainScreen(Graphics context) {
        // Rebuild the off-screen buffer when requested
        if (clearFlag != 0) {
            clearFlag = 0;
            sprites[1].drawFrame(screenGraphics, 0, 0, 0, 0, 0, 0);
            if (g_screenMode >= 0 && g_screenMode <= 4) {
                drawPanel(screenGraphics, 6, g_panelParam);
            } else if (g_screenMode == 5) {
                sprites[6].drawFrame(screenGraphics, 4, 120, 160, 0, 0, 0);
                sprites[7].drawFrame(screenGraphics, 4, 120, 160, 0, 0, 0);
                String entry = lookupText(0, 150 + g_levelIndex);
                // The level name is the text before the first comma, so the entry must contain one
                // or substring throws.
                String name = entry.substring(0, entry.indexOf(44));
                String header = new StringBuffer().append(lookupText(0, 339))
                        .append(formatAmount(clockTicks)).toString();
                font.drawString(screenGraphics, header, 3, 3, 20);
                font.measureText(header);
                buttonFont.drawString(screenGraphics, name, 3, 3 + SpriteSheet.lineHeight + 2, 20);
                g_boundsBuf = new int[4];
                backdrops[2].getBounds(g_boundsBuf, 2, 0, 0, 0, 0, 0);
                // Frame rectangles are in 8.8 fixed point, so >> 8 converts them to pixels.
                int titleHeight = (g_boundsBuf[3] - g_boundsBuf[1] >> 8) + 8;
                // Measure each wrapped block to lay out the info box
                String heading = lookupText(0, 300 + g_levelIndex * 3);
                buttonFont.wrapText(heading, 132);
                // Block heights are lines * lineHeight + (lines - 1) * spacing, with lineBreaks[0]
                // used as the line count. For example, 3 lines of 10 px with 2 px spacing give 34.
                // All offsets are relative to boxY.
                int descriptionY = 10 + SpriteSheet.lineBreaks[0] * SpriteSheet.lineHeight + (SpriteSheet.lineBreaks[0] - 1) * buttonFont.getLineSpacing();
                String description = lookupText(0, 300 + g_levelIndex * 3 + 1);
                font.wrapText(description, 132);
                int label1Y = descriptionY + (SpriteSheet.lineBreaks[0] * SpriteSheet.lineHeight + (SpriteSheet.lineBreaks[0] - 1) * font.getLineSpacing() + 10);
                String label1 = lookupText(0, 324);
                buttonFont.wrapText(label1, 132);
                int detailsY = label1Y + (SpriteSheet.lineBreaks[0] * SpriteSheet.lineHeight + (SpriteSheet.lineBreaks[0] - 1) * buttonFont.getLineSpacing());
                String details = lookupText(0, 300 + g_levelIndex * 3 + 2);
                font.wrapText(details, 132);
                int label2Y = detailsY + (SpriteSheet.lineBreaks[0] * SpriteSheet.lineHeight + (SpriteSheet.lineBreaks[0] - 1) * font.getLineSpacing() + 10);
                String label2 = lookupText(0, 325);
                buttonFont.wrapText(label2, 132);
                int ratingY = label2Y + (SpriteSheet.lineBreaks[0] * SpriteSheet.lineHeight + (SpriteSheet.lineBreaks[0] - 1) * buttonFont.getLineSpacing() + 3);
                int[] rect = new int[4];
                bgMeshA.getBounds(rect, 0, 0, 0, 0, 0, 0);
                int ratingHeight = rect[3] - rect[1] >> 8;
                int boxHeight = ratingY + (ratingHeight + 10);
                // The box is centred vertically on 163 plus half the title height.
                int boxY = 163 + (titleHeight >> 1) - (boxHeight >> 1);
                Graphics buffer = screenGraphics;
                // The box spans x 104 to 240, the right edge of the 240x320 screen.
                drawTintedImage(buffer, background, 104, boxY, 136, boxHeight);
                buffer.setClip(104, boxY, 136, boxHeight);
                buffer.setColor(-1);
                buffer.drawLine(104, boxY, 240, boxY);
                buffer.drawLine(104, boxY + boxHeight - 1, 240, boxY + boxHeight - 1);
                buffer.drawLine(104, boxY, 104, boxY + boxHeight);
                buffer.drawLine(239, boxY, 239, boxY + boxHeight);
                buffer.setClip(0, 0, 240, 320);
                // wrapText is run again because every wrap overwrites the shared
                // SpriteSheet.lineBreaks, which the layout pass above has already replaced.
                short[] headingLines = buttonFont.wrapText(heading, 132);
                buttonFont.drawWrapped(screenGraphics, heading, headingLines, 110, boxY + 10, 0, -1, 20);
                short[] descriptionLines = font.wrapText(description, 132);
                font.drawWrapped(screenGraphics, description, descriptionLines, 110, boxY + descriptionY, 0, -1, 20);
                short[] label1Lines = buttonFont.wrapText(label1, 132);
                buttonFont.drawWrapped(screenGraphics, label1, label1Lines, 110, boxY + label1Y, 0, -1, 20);
                short[] detailsLines = font.wrapText(details, 132);
                font.drawWrapped(screenGraphics, details, detailsLines, 110, boxY + detailsY, 0, -1, 20);
                short[] label2Lines = buttonFont.wrapText(label2, 132);
                buttonFont.drawWrapped(screenGraphics, label2, label2Lines, 110, boxY + label2Y, 0, -1, 20);
                // This entry must parse as an integer, or NumberFormatException is thrown.
                int rating = Integer.parseInt(lookupText(0, 326 + g_levelIndex));
                bgMeshA.drawFrame(screenGraphics, 0, 110, boxY + ratingY, 0, 0, 0);
                for (int star = 0; star <= rating; star++) {
                    bgMeshA.drawFrame(screenGraphics, star, 110, boxY + ratingY, 0, 0, 0);
                }
            }
            if (g_screenMode == 0) {
                Graphics buffer = screenGraphics;
                // The banner moves 15 px per buffer rebuild until x reaches -23 or more.
                if (g_bannerX < -23) {
                    g_bannerX += 15;
                }
                sprites[3].drawFrame(buffer, 8, -50, 90, 0, 0, 0);
                buffer.drawRGB(g_overlayPixels, 0, g_overlayW, -18, 171, g_overlayW, g_overlayH, true);
                sprites[4].drawFrame(buffer, 1, -18, 171, 0, 0, 0);
            } else if (g_screenMode == 1) {
                sprites[5].drawFrame(screenGraphics, 0, g_bannerX, 212, 0, 0, 0);
                screenGraphics.drawRGB(g_overlayPixels, 0, g_bannerW, g_bannerX - (g_bannerH >> 1), 212, g_bannerW, g_bannerH, true);
            }
            if (g_screenMode == 0) {
                drawFooter(screenGraphics);
                drawSoftkeys(screenGraphics, 70, 69);
            }
        }
        // Copy the buffer to the screen and draw the animated parts on top
        if (redrawFlag != 0) {
            // Once the fade reaches 11, the footer and softkeys are baked into the buffer. Until
            // then they are drawn straight to the screen each frame so they can slide.
            if (g_screenMode == 5 && g_fadeStep == 11) {
                drawFooter(screenGraphics);
                drawSoftkeys(screenGraphics, 67, 69);
            } else if (g_screenMode != 0 && g_fadeStep == 11) {
                drawFooter(screenGraphics);
                drawSoftkeys(screenGraphics, 70, 69);
            }
            // Anchor 20 is TOP | LEFT.
            context.drawImage(background, 0, 0, 20);
            if (g_screenMode == 5) {
                if (g_titleFrame == 0) {
                    int[] rect = new int[4];
                    backdrops[2].getBounds(rect, 2, 0, 0, 0, 0, 0);
                    // The title height is captured on the first frame for the reveal clip and the
                    // effect position.
                    g_titleHeight = (short) (rect[3] - rect[1] >> 8) + 1;
                }
                if (g_titleFrame == 10) {
                    backdrops[2].drawFrame(screenGraphics, 2, 120, 40, 0, 0, 0);
                    Sprite effect = new Sprite(0, 25, sprites[13], 2, 120, 40 + (g_titleHeight >> 1), 8960);
                    insertSprite(effect, 0);
                    activateSprite(effect);
                }
                // Reveal the title through the growing frame of the intro animation
                if (g_titleFrame > 1 && g_titleFrame <= 10) {
                    int[] rect = new int[4];
                    sprites[20].getBounds(rect, g_titleFrame, 0, 0, 0, 0, 0);
                    short revealWidth = (short) (rect[2] - rect[0] >> 8);
                    int revealHeight = (short) (rect[3] - rect[1] >> 8) + 1;
                    context.setClip(120 - (revealWidth >> 1), 40 + (g_titleHeight >> 1) - (revealHeight >> 1) + 2, revealWidth, revealHeight - 2);
                    backdrops[2].drawFrame(context, 2, 120, 40, 0, 0, 0);
                }
                context.setClip(0, 0, 240, 320);
                if (g_titleFrame <= 10 && g_screenMode == 5) {
                    // The post-increment advances the intro once per redraw and stops it after
                    // frame 10.
                    sprites[20].drawFrame(context, g_titleFrame++, 120, 40, 0, 0, 0);
                }
                drawEffects(context);
            }
            if (g_screenMode != 0 && g_fadeStep <= 10) {
                drawFooter(context);
            }
            if (g_screenMode == 5 && g_fadeStep <= 10) {
                drawSoftkeys(context, 67, 69);
            } else if (g_screenMode != 0 && g_fadeStep <= 10) {
                drawSoftkeys(context, 70, 69);
            }
        }
        // Paged text: shown lines, then the lines still sliding in
        if (g_screenMode != 5) {
            byte[] textBytes = m_message.getBytes();
            g_uiLarge.setSpacing(3);
            // Text is rewrapped every frame with a line spacing of 3.
            SpriteSheet.lineBreaks = g_uiLarge.wrapEncodedText(textBytes, g_lineBreakBuf);
            short scrollBase = 0;
            if (m_page != 0) {
                // The break table is read two entries per line and a page holds six lines. Page p
                // therefore starts after index p * 12 - 1, the last entry of the previous page.
                scrollBase = SpriteSheet.lineBreaks[(m_page * 6 << 1) - 1];
            }
            // Lines already shown are drawn in place. The rest of the six are drawn offset by the
            // slide and pushed down by one line pitch per shown line.
            g_uiLarge.drawTextLines(context, m_message, SpriteSheet.lineBreaks, 13, (g_textPosY >> 8) + 6, m_page * 6, g_textShownLines, 20, scrollBase + (m_revealPos >> 8));
            // The low byte of fontMetrics[0] is used as the font height.
            int fontHeight = g_uiLarge.fontMetrics[0] & 0xff;
            int linePitch = g_uiLarge.getLineSpacing() + fontHeight;
            g_uiLarge.drawTextLines(context, m_message, SpriteSheet.lineBreaks, 13 + g_textSlideX, (g_textPosY >> 8) + 6 + linePitch * g_textShownLines, m_page * 6 + g_textShownLines, 6 - g_textShownLines, 20, scrollBase + (m_revealPos >> 8));
            int arrowX = 216;
            if (g_screenMode == 0 || g_screenMode == 1 || g_screenMode == 3 || g_screenMode == 4) {
                arrowX = 24;
            }
            // The arrow shows only when a later page exists and cycles through four frames.
            if (m_page < m_pageCount - 1) {
                sprites[11].drawFrame(context, 3, frameCounter % 4, arrowX, 124, 0, 0, 0);
            }
        }
    }

    private static void drawFooter(Graphics context) {
        if (g_screenMode == 5) {
            backdrops[1].drawFrame(context, 0, g_footerSlide >> 8, 320, 0, 0, 0);
            return;
        }
        if (g_screenMode == 0 || g_screenMode == 1 || g_screenMode == 3 || g_screenMode == 4) {
            // Mode 5 slides its footer in from the left and these modes slide theirs from the
            // right. Mode 2 and modes above 5 draw no footer.
            sprites[2].drawFrame(context, 2, 240 - (g_footerSlide >> 8), 320, 0, 0, 0);
        }
    }

    private static void drawHitboxes(Graphics context) {
        int anim = m_back.frameIndex;
        int frame = m_back.step;
        short frameBase = sprites[21].animOffsets[anim];
        // The frame id comes from the focused animation's offset plus its current frame.
        byte frameId = sprites[21].animFrames[frameBase + frame];
        int[] xs = new int[8];
        int[] ys = new int[8];
        for (int i = 0; i < 8; i++) {
            xs[i] = sprites[21].getHitboxX(frameId, i);
            ys[i] = sprites[21].getHitboxY(frameId, i);
        }
        // Points come in pairs: each pair spans one rectangle
        for (int i = 0; i < 8; i += 2) {
            int dx = xs[i + 1] - xs[i];
            int dy = ys[i + 1] - ys[i];
            int width = Math.abs(dx);
            int height = Math.abs(dy);
            context.setColor(0);
            context.fillRect(xs[i], ys[i], width + 1, height + 1);
        }
    }

    private static void applyClip(Graphics context) {
        context.setClip(g_clipX, g_clipY, g_clipW, g_clipH);
    }

    // Smears each row of a 237x226 image horizontally; transform picks the direction
    private static void drawTintedPixels(Graphics context, int[] src, int srcOffsetY, int srcOffsetX, int dstX, int length, int transform, int v) {
        // The scratch buffer is shared with drawTintedImage and only ever grows. The loops always
        // cover 237 * 226 pixels, so src must hold at least that many.
        if (g_pixelScratch == null || g_pixelScratch.length < src.length) {
            g_pixelScratch = new int[src.length];
        }
        int strength = v;
        // Strength is capped at 127 because 0xff0000 * 127 still fits in an int, while 128 would
        // overflow the red-channel product.
        if (v > 127) {
            strength = 127;
        }
        if (strength < 0) {
            strength = 0;
        }
        int red = 0;
        int green = 0;
        int blue = 0;
        int count = 237 * 226;
        if (transform == 0) {
            for (int idx = count - 1; idx >= 0; idx--) {
                int pixel = src[idx];
                int pixelRed = pixel & 0xff0000;
                int pixelGreen = pixel & 0xff00;
                int pixelBlue = pixel & 0xff;
                // Transform 0 walks backwards and restarts at the last column of each row, so the
                // smear runs right to left. Transform 1 restarts at column 0 and smears left to
                // right.
                if ((idx + 1) % 237 == 0) {
                    red = pixelRed;
                    green = pixelGreen;
                    blue = pixelBlue;
                } else {
                    // Each channel is kept in place (red stays shifted by 16), so the blend is
                    // pixel + (previous - pixel) * strength / 128. With previous red 200, pixel
                    // 100 and strength 64 it gives 100 + (100 * 64 >> 7) = 150.
                    red = pixelRed + ((red - pixelRed) * strength >> 7);
                    green = pixelGreen + ((green - pixelGreen) * strength >> 7);
                    blue = pixelBlue + ((blue - pixelBlue) * strength >> 7);
                }
                // The arithmetic shift can push bits of a negative difference below the channel,
                // so each channel is masked again before the three are combined.
                g_pixelScratch[idx] = red & 0xff0000 | green & 0xff00 | blue;
            }
        }
        if (transform == 1) {
            for (int idx = 0; idx < count; idx++) {
                int pixel = src[idx];
                int pixelRed = pixel & 0xff0000;
                int pixelGreen = pixel & 0xff00;
                int pixelBlue = pixel & 0xff;
                if (idx % 237 == 0) {
                    red = pixelRed;
                    green = pixelGreen;
                    blue = pixelBlue;
                } else {
                    red = pixelRed + ((red - pixelRed) * strength >> 7);
                    green = pixelGreen + ((green - pixelGreen) * strength >> 7);
                    blue = pixelBlue + ((blue - pixelBlue) * strength >> 7);
                }
                g_pixelScratch[idx] = red & 0xff0000 | green & 0xff00 | blue;
            }
        }
        // The result always lands at (1, 45) as a 237x226 opaque block.
        context.drawRGB(g_pixelScratch, 0, 237, 1, 45, 237, 226, false);
    }

    // Redraws a region of the image in a single tint colour, shaded by brightness
    private static void drawTintedImage(Graphics context, Image src, int x, int y, int width, int height) {
        if (g_pixelScratch == null || g_pixelScratch.length < width * height) {
            g_pixelScratch = new int[width * height];
        }
        // getRGB throws IllegalArgumentException for a region outside the image, so an
        // out-of-bounds request draws nothing instead.
        if (x >= 0 && x + width <= src.getWidth() && y >= 0 && y + height <= src.getHeight()) {
            src.getRGB(g_pixelScratch, 0, width, x, y, width, height);
            int tint = g_tintColors[5];
            int level = g_tintLevels[5];
            // Mode 1, or mode 2 with the primary or alt data active, keeps tint entry 5 at a fixed
            // level of 60. Only the listed modes use the current tint index; all others use entry
            // 5.
            if (mode2 != 1 && (mode2 != 2 || currentMenu != mainMenu && currentMenu != confirmMenu)) {
                if (mode2 == 22 && g_screenMode != 3 && g_screenMode != 4 || mode2 == 5 || mode2 == 4 || mode2 == 18
                        || mode2 == 4 && (g_subState == 8 || g_subState == 36) || mode2 == 4 && g_subState == 21 || mode2 == 19) {
                    tint = g_tintColors[g_tintIndex];
                    level = g_tintLevels[g_tintIndex];
                }
            } else {
                level = 60;
            }
            // This is the integer level / 10. Level 60 gives 15360 / 10 = 1536, then >> 8 gives 6,
            // so a white pixel's channel sum of 765 becomes a shade of 127.
            int divisor = (level << 8) / 10 >> 8;
            int redMask = tint & 0xff0000;
            int greenMask = tint & 0xff00;
            int blueMask = tint & 0xff;
            for (int idx = 0; idx < g_pixelScratch.length; idx++) {
                // Alpha is dropped and the block is drawn with processAlpha false, so the region
                // becomes fully opaque.
                int pixel = g_pixelScratch[idx] & 0xffffff;
                int pixelRed = pixel & 0xff0000;
                int pixelGreen = pixel & 0xff00;
                int pixelBlue = pixel & 0xff;
                // The pixel is cleared first so that channels the tint lacks stay zero. Assigning
                // and OR-ing below therefore give the same result.
                g_pixelScratch[idx] = 0;
                // The brightness sum is spread into every channel the tint has, and ANDing with
                // the mask keeps only the tint's bits.
                int shade = ((pixelRed >> 16) + (pixelGreen >> 8) + pixelBlue) / divisor;
                int hasChannel = 0;
                if (redMask != 0) {
                    g_pixelScratch[idx] = shade << 16 & redMask;
                    hasChannel = 1;
                }
                if (greenMask != 0) {
                    if (hasChannel == 0) {
                        g_pixelScratch[idx] = shade << 8 & greenMask;
                    } else {
                        g_pixelScratch[idx] |= shade << 8 & greenMask;
                    }
                    hasChannel = 1;
                }
                if (blueMask != 0) {
                    if (hasChannel == 0) {
                        g_pixelScratch[idx] = shade & blueMask;
                    } else {
                        g_pixelScratch[idx] |= shade & blueMask;
                    }
                }
            }
            context.drawRGB(g_pixelScratch, 0, width, x, y, width, height, false);
        }
    }

    private static void resetScreen() {
        stopSound();
        pushState();
        // Any non-zero value flags a redraw, so both the screen and the buffer are repainted.
        redrawFlag = -1;
        clearFlag = -1;
        setMode(41);
    }

    public final void drawText(Graphics dest, int dstX, int dstY, byte tint, String text, int parentFlags) {
        // Tint 2 selects palette 1, and every other tint uses palette 0.
        switch (tint) {
            case 2:
                g_uiLarge.setPalette(1);
                break;
            default:
                g_uiLarge.setPalette(0);
                break;
        }
        g_uiLarge.drawString(dest, text, dstX, dstY, parentFlags);
    }

    public final byte getLanguage() {
        // Only "BR" maps to 1; "SP" and any other code give 0.
        if (GloftGLMH.operatorUrl.equals("SP")) {
            return 0;
        }
        if (GloftGLMH.operatorUrl.equals("BR")) {
            return 1;
        }
        return 0;
    }

    public final void finishFrame() {}

    /**
     * The one init of the game, run when AppController creates the canvas: the tables, the menus
     * {title, items..., right soft key, left soft key} and the Random. Item flags: 0x10000 locked
     * (the trial keeps items 2 to 5 locked), 0x20000 hidden, 0x80000 not selectable.
     */
    public GameLogic() {
        setFullScreenMode(true);
        SellaNia.TrialOverlay.setTextPainter(this);
        random = new Random();
        appPropKey = "MIDlet-Version";
        // /snd holds MIDI files: the first 4 sounds use entry 1, the rest entry 2.
        audioMimeTypes = new String[] {"audio/midi", "audio/midi", "audio/midi"};
        dialogType = -1;
        loadedChapter = -1;
        buttonY = -1;
        leftAnimFrame = -1;
        // The score unit: a group of 3 at chain step 1 is worth one unit.
        gridOffsetX = 10;
        fadeStep = -1;
        dialogIcon = -1;
        prevSound = -2;
        lastSoundId = -2;
        firstPick = -1;
        secondPick = -1;
        labels = new String[] {"EN", "es", "SP", "fr", "de", "BR"};
        // The language menu marks the pack that the launcher's choice loads (2 SP, 5 BR).
        hintPosition = GloftGLMH.operatorUrl.equals("BR") ? 5 : 2;
        // menus
        mainMenu = new int[] {70, 1, 2 | 0x10000, 3 | 0x10000, 4 | 0x10000, 5 | 0x10000, 33, 71, 24, 6, 9, 9, 74};
        optionsMenu = new int[] {33, 25, 27, 29, 60, 42, 74};
        languageMenu = new int[] {60, 61, 62, 63, 64, 65, 66, 42, 74};
        helpMenu = new int[] {71, 18, 19, 20, 32, 42, 74};
        creditsMenu = new int[] {24, 42, 42, 74};
        pauseMenu = new int[] {59, 34, 53, 35, 36, 33, 54, 34, 74};
        modesMenu = new int[] {35, 10, 11, 12, 13, 14, 15, 16, 17, 42, 74};
        levelMenu = new int[] {23, 10, 11, 12, 13, 14, 15, 16, 17, 42, 74};
        moreMenu = new int[] {36, 19, 20, 32, 42, 74};
        resetMenu = new int[] {7, 50, 51, 51, 74};
        confirmMenu = new int[] {37, 49, 48, 48, 74};
        soundMenu = new int[] {46, 56, 57, 74, 74};
        difficultyMenu = new int[] {29, 29, 42, 74};
        bonusMenu = new int[] {58, 68, 45, 45, 74};
        itemsMenu = new int[] {20, 68, 42, 74};
        messageMenu = new int[] {52, 42, 42, 74};
        soundSettingsMenu = new int[] {55, 25, 42, 74};
        CHR_TABLE = new int[] {37, 49, 48, 48, 74};
        colorOffset = new int[] {37, 49, 48, 48, 74};
        spriteEffectTable_013 = new int[] {37, 49, 48, 48, 74};
        spriteEffectTable_022 = new int[] {37, 49, 48, 48, 74};
        stateStack = new int[16];
        menuStack = new int[16][];
        selectionStack = new int[16];
        stackDepth = -1;
        lineOffsets = new byte[32];
        // Controls pages: {page text, name text} pairs.
        keyTable = new int[] {198, 32, 200, 19};
        // tables
        g_tintColors = new int[] {0x000000, 0x102040, 0x204010, 0x401020, 0x303030, 0x000000, 0x202040, 0x402020};
        g_tintLevels = new int[] {60, 60, 60, 60, 60, 60, 60, 60};
        // Sheets whose palettes are built at load time; 6, 7 and 35 are rebuilt later by setupSprites,
        // and at 17 and 19 the loader reads the bgMeshE and bgMeshF pairs instead.
        isBlockerAt = new boolean[46];
        for (int i = 0; i < 46; i++) {
            isBlockerAt[i] = i != 6 && i != 7 && i != 17 && i != 19 && i != 35;
        }
        barColors = new int[] {0xff0000, 0xffff00, 0x00ff00, 0x00ffff, 0x0000ff, 0xff00ff};
        bitMasks = new int[] {1, 2, 4, 8, 16, 32};
        levelIds = new int[] {37, 37, 37, 37, 37, 37};
        levelGroup = new int[] {0, 0, 1, 1, 2, 2, 3, 3};
        pathFrames = new int[] {0, 1, 2, 3};
        parMoves = new int[16];
        scoreTargets = new int[16];
        colorTargets = new int[16];
        levelScores = new int[17];
        for (int i = 0; i < 16; i++) {
            parMoves[i] = 10 + i;
            scoreTargets[i] = 1000 * (i + 1);
            colorTargets[i] = 10 + 2 * i;
            levelScores[i + 1] = 1000 * (i + 1);
        }
        colorPool = new int[] {0, 1, 2, 3, 4, 5};
        colorTable = new int[] {0, 1, 2, 3, 4, 5};
        pairValues = new int[] {0, 1, 2, 3, 4, 5};
        m_digits = "0123456789".getBytes();
        m_separators = new byte[] {44, 46, 46, 46, 46, 46};
        // Modes 0, 1, 2, 3, 5, 6 and 8 run against the clock.
        flags = new boolean[] {true, true, true, true, false, true, true, false, true};
        bonusEnabled = new boolean[] {true, true, true, true, true, true, true, true, true};
        dataBuffer = new byte[9];
        visited = new boolean[9];
        scores = new int[8];
        frameXs = new int[16];
        anchorPoints = new int[4];
        tipTypes = new int[16];
        hintTypes = new int[16];
        libRaw = new byte[1][];
        libIndex = new short[1][];
        keyBuffer = new int[32];
        colOffsets = new int[9];
        handSuits = new int[9];
        channelVolumes = new int[] { 0, 1, 2, 3, 4, 5 };
        channelStarts = new int[6];
        channelTimes = new int[6];
        channelDurations = new int[8];
        colorBuffer = new int[24];
        bitmapData = new byte[16];
        flags2 = new byte[16];
        chunkBuffer = new byte[64];
        chunkMask = new byte[64];
        buttonStates = new byte[8];
        cooldowns = new int[16];
        entities = new Sprite[256];
        levelParams = new int[256][26];
        levelStates = new int[256][49];
        slotValues = new int[6];
        shownIconFrames = new int[6];
        chan = new int[6];
        colorOrder = new int[6];
        colorCounts = new int[8];
        spawnedColors = new int[8];
        clearedColors = new int[8];
        comboColors = new int[8];
        totalClearedColors = new int[8];
        colorTotals = new int[8];
        rankOrder = new int[8];
        slotCounts = new int[6];
        collectTypes = new int[6];
        groupStarts = new int[64];
        groupSizes = new int[64];
        groupDirs = new byte[64];
        stageCleared = new byte[16];
        dictBuffer = new byte[16];
        clearFlags = new byte[16];
        codeBuffer = new byte[16];
        puzzleCleared = new byte[16];
        distanceBuffer = new byte[16];
        levelDone = new byte[16];
        challengeDone = new byte[16];
        itemUnlocked = new byte[16];
        animData = new byte[4];
        g_lineBreakBuf = new int[] {216, 216, 216, 216, 216, 216, 216, 216};
        g_overlayPixels = new int[1];
        // board: 7 x 7 cells, stride 7
        tiles = new int[49];
        cellCount = new int[49];
        cellCards = new int[49];
        cellTimers = new int[49];
        tileStates = new int[49];
        cellColors = new int[49];
        cellFlags = new int[49];
        cellBonuses = new int[49];
        cellAlarm = new byte[49];
        cellDepths = new int[49];
        cellX = new int[49];
        cellY = new int[49];
        targetX = new int[49];
        targetY = new int[49];
        hintFlags = new int[50];
        startX = new int[49];
        startY = new int[49];
        cellFlags2 = new int[49];
        cellStates = new byte[49];
        tileTimers = new int[49];
        previousTiles = new int[49];
        matchTotals = new int[49];
        tileOffsets = new int[49];
        layout = new int[49];
        explodeOrder = new byte[49];
        explodeDelay = new byte[49];
        displayTiles = new int[49];
        cellEffectTimer = new int[49];
        cellKinds = new int[49];
        cellLinks = new int[49];
    }

    // ---- Methods the pieces call but none defines, written from their callers ----

    // Menu item 1/8 and the mode items: the trial starts with the first game and is never restarted.
    private static void beginPlay() {
        if (!SellaNia.TrialOverlay.isTrialStarted()) {
            SellaNia.TrialOverlay.startTrial(90);
        }
        clockTicks = 0;
        clearSprites();
        redrawFlag = -1;
        clearFlag = -1;
        loadChapter(levelGroup[level & 7], 4);
    }

    // Runs the chapter loader's steps in one go; action 4 then starts the board, 5 does nothing more.
    private static void loadChapter(int chapter, int action) {
        requestedChapter = chapter;
        afterLoadAction = action;
        for (int step = 0; step <= 7; step++) {
            frameCount2 = step;
            loadChapterStep();
        }
    }

    // Items 10..17 choose a game mode (item - 10) and play it; items 2, 4, 5 and 22 open the mode list.
    private static void openSubmenu() {
        int item = currentMenu[selectedItem] & 0xffff;
        if (item >= 10 && item <= 17) {
            gameMode = item - 10;
            beginPlay();
            return;
        }
        showMenu(levelMenu);
    }

    private static void goBack() {
        if (stackDepth >= 0) {
            popMenu();
        } else {
            setMenu(mainMenu, 1);
            setMode(2);
        }
    }

    // The menus below the current one end in the main menu, not back in the game.
    private static void prepareMenuExit() {
        stopSound();
        clearSprites();
        if (stackDepth >= 0) {
            stateStack[0] = 2;
            menuStack[0] = mainMenu;
            selectionStack[0] = 1;
        }
    }

    private static void initMenuState() {
        selectedItem = 1;
        firstVisibleItem = 1;
    }

    private static void resetTransition() {
        startTransition(0);
    }

    private static void resetKeys() {
        startTransition(0);
        keyBuffer[0] = 0;
        keyBufferHead = 0;
        keyBufferCount = 0;
    }

    private static void resetScore() {
        clockTicks = 0;
        lastScore = 0;
        initLevel();
    }

    // The first level of mode 0 starts with the how-to-play screen while hints are on.
    private static void checkTutorial(int page) {
        if (hintState != 0) {
            setMode(7);
        }
    }

    private static void paintTutorialPage(Graphics graphics, boolean full) {
        String text = lookupText(0, cursorPos + 1);
        font.drawWrapped(graphics, text, font.wrapText(text, 216), 120, 60, 0, -1, 17);
    }

    private static void drawBonusIcon(Graphics graphics, int bonus, int x, int y, boolean small) {
        sprites[37].drawFrame(graphics, bonus & 15, x, y, 0, 0, 0);
    }

    private static void drawBonusValue(Graphics graphics, int bonus, int x, int y) {
        font.drawString(graphics, formatAmount(bonus), x, y + 20, 17);
    }

    private static void drawColorIcon(Graphics graphics, int color, int x, int y, boolean small) {
        sprites[40 + color].drawFrame(graphics, 0, x, y, 0, 0, 0);
    }

    private static void clearBuffer() {
        screenGraphics.drawImage(background, 0, 0, 0);
    }

    // Text drawn by Sprite with params[6] set: the highlight is a second, shifted copy.
    private static boolean highlightOn;

    static void startHighlight() {
        highlightOn = true;
    }

    static void drawHighlightedText(Graphics g, SpriteSheet sheet, String text, int x, int y, int palette, boolean center) {
        int saved = sheet.getPalette();
        if (highlightOn) {
            sheet.setPalette(palette);
            sheet.drawString(g, text, x + 1, y + 1, center ? 3 : 20);
            sheet.setPalette(saved);
        }
        sheet.drawString(g, text, x, y, center ? 3 : 20);
    }

    // ---- play ----

    // Runs every play tick, also under a dialog: the flip timers of the cells count down, and
    // the five pieces of mode 0 tell whether the level is done.
    private static void updateBoard() {
        for (int i = 0; i < 49; i++) {
            if (cellTimers[i] > 0) {
                cellTimers[i]--;
            }
        }
        tickCooldowns();
    }

    // After the swap has moved, the board is checked for lines.
    private static void updateCompare() {
        buttonY = 0;
        updateCascade();
    }

    private static void updateTimeUp() {
        if (++phaseTicks >= 30) {
            phaseTicks = 0;
            state = 46;
        }
    }

    private static int effectTicks;

    // An effect that lasts the given number of ticks: true while it runs, false once it is over.
    private static boolean runEffect(int ticks) {
        if (++effectTicks < ticks) {
            return true;
        }
        effectTicks = 0;
        return false;
    }

    private static void highlightCell(int cell) {
        for (int i = 0; i < 49; i++) {
            cellStates[i] = (byte) (i == cell ? 1 : 0);
        }
    }

    private static boolean checkRecord() {
        if (clockTicks > bestCombo) {
            bestCombo = clockTicks;
            return true;
        }
        return false;
    }

    private static void nextLevel() {
        level++;
        stage = level < 15 ? level : 0;
        retryCount = 0;
    }

    private static void finishGame() {
        saveGame();
        setMenu(mainMenu, 1);
        stackDepth = -1;
        setMode(2);
    }

    private static void finishZoom(boolean back) {
        if (back) {
            goBack();
        } else {
            finishGame();
        }
    }

    // No piece keeps anything between runs: the record store holds no game data.
    private static void saveGame() {
    }

    private static void popScreen() {
        if (stackDepth >= 0) {
            popMenu();
        }
        m_stackDepth--;
    }

    private static void pruneSprites() {
        for (int i = activeCount - 1; i >= 0; i--) {
            if (entities[i].isAtEnd()) {
                notifySprite(entities[i]);
            }
        }
    }

    private static boolean isLocked(int type) {
        return type >= 6;
    }

    private static boolean isBlocked(int base, int col) {
        return isLocked(tiles[base + col * 7] & 0xff);
    }

    private static void shuffleBoard() {
        for (int i = 0; i < 100; i++) {
            int a = random(49);
            int b = random(49);
            int t = tiles[a];
            if (t < 6 && tiles[b] < 6) {
                tiles[a] = tiles[b];
                tiles[b] = t;
            }
        }
    }

    private static void scatterTiles(int edge) {
        setLayout(edge);
        for (int i = 0; i < 49; i++) {
            targetX[i] = startX[i];
            targetY[i] = startY[i];
        }
    }

    private static void setBoardOffset(int offset) {
        boardOriginX = (240 - boardWidth * 32 >> 1) + offset;
        boardOriginY = (320 - boardHeight * 32 >> 1) + offset;
    }

    private static void resetTimers() {
        for (int i = 0; i < 49; i++) {
            cellTimers[i] = -1;
        }
    }

    private static void restoreBoard() {
        for (int i = 0; i < 49; i++) {
            tiles[i] = levelStates[lastTileRow][i];
        }
    }

    private static void updateHelp() {
        if (keyState != 0) {
            goBack();
        }
    }

    // ---- chapters ----

    // The tip dialog: its fields are set after openDialog(type), then it is laid out and shown.
    private static void openDialog() {
        layoutDialogText();
        measureDialog();
    }

    // Item 7 drops the two cached game states before the reset menu opens.
    private static final class Cache {
        static Object primary;
        static Object secondary;
    }
}
