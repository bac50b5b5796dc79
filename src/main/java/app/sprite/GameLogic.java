package app.sprite;

import app.core.AppController;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.media.Controllable;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Canvasを継承してゲーム画面の描画・入力処理・BGM/効果音再生・メインループを担う。
 */
public final class GameLogic extends Canvas implements SellaNia.TextPainter, Runnable {

    private static int[] KEY_DIR_EXT = {15, 31, 48, 64, 80};

    private static int[] KEY_DIR_BASE = {236, 114, 71, 246, 105, 85, 143, 66};

    private static int[] titleImg;
    private static int[] fontMapA;
    /** ポーズ時に保存したサウンド状態 (-2=なし) */
    private static int prevSound;
    /** ゲーム一時停止フラグ */
    private static boolean isPaused;
    private static int nextSceneId;
    /** メインループ終了フラグ */
    private static boolean MAZE_SIZE;
    private static boolean paintInProgress;
    private static int framesRemaining;
    /** モード（現在の画面種別）*/
    private static int mode;
    private static int[] titlePatterns;
    private static int[] CHARACTERS;
    private static int[] spriteSheetRowStarts;
    private static int[] mouthFrames;
    private static int[] CHR_TABLE;
    private static int[] spriteEffectTable_011;
    private static int[] spriteEffectTable_013;
    private static int[] spriteEffectTable_022;
    private static int[] colorOffset;
    private static int[] spriteEffectTable_023;
    private static int[] itemIds;
    private static int[] sprPatterns;
    private static int selectedRow;
    private static int countdown;
    private static String[] TEXT_210;
    private static int pendingChoice;
    private static int spriteAnimFrameCount;
    private static boolean soundEnabled;
    /** サウンド再生要求フラグ */
    private static boolean initialized;
    private static int soundId;
    private static int loopCount;
    private static Player[] players;
    /** 最後に再生したサウンド番号 */
    private static int lastSoundId;
    private static Player currentPlayer;
    /** フレームごとに減るカウンタ */
    private static int delayFrames;
    /** キー入力バッファ */
    private static int inputBuffer;
    /** このフレームで新たに押されたキー */
    private static int newKeys;
    /** 前フレームのキー状態 */
    private static int prevKeys;
    /** 次フレームに反映する押下キー */
    private static int pressedKeys;
    /** 次フレームに反映する解放キー */
    private static int releasedKeys;
    private static int eventId;

    /**
     * Canvasが再表示された際に呼ばれる（ポーズ解除・サウンド再開）。
     */
    protected final void showNotify() {
        Thread.yield();
        isPaused = false;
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
        if ((mode == 2 && sprPatterns == titlePatterns && countdown == 0)
                || mode == 1) {
            if (sprPatterns == titlePatterns) {
                playEffect(4, 1);
            }
        }
        if (mode == 2 && sprPatterns == colorOffset) {
            selectedRow = 2;
        }
        if (mode == 2 && sprPatterns == CHR_TABLE) {
            selectedRow = 2;
        }
        if (mode == 2 && sprPatterns == spriteEffectTable_011) {
            selectedRow = 2;
        }
        if (mode == 2 && sprPatterns == spriteEffectTable_013) {
            selectedRow = 2;
        }
        if (mode == 2 && sprPatterns == spriteEffectTable_023) {
            selectedRow = 2;
        }
        if (mode == 2 && sprPatterns == itemIds) {
            selectedRow = 1;
        }
        if (sprPatterns != null && sprPatterns[0] == 55) {
            selectedRow = 2;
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
        eventId = -1;
        // The status is read before stopSound so showNotify can resume the same sound. A value of
        // -2 means there is nothing to resume.
        prevSound = getSoundStatus();
        stopSound();
        startTransition(0);
        countdown = 0;
        switch (mode) {
            case 2:
            case 5:
                if (sprPatterns == colorOffset || sprPatterns == CHR_TABLE
                        || sprPatterns == spriteEffectTable_023
                        || sprPatterns == spriteEffectTable_011
                        || sprPatterns == spriteEffectTable_022) {
                    loadLines(sprPatterns, 2);
                }
                if (sprPatterns == spriteSheetRowStarts) {
                    loadLines(sprPatterns, 1);
                }
                break;
            case 4:
                // When playable, this sets the next scene and returns early.
                if (isPlayable()) {
                    nextSceneId = 2;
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
        while (!MAZE_SIZE) {
            long startTime = System.currentTimeMillis();
            Thread.yield();
            if (!isPaused) {
                if (delayFrames > 0)
                    delayFrames--;
                // 押下・解放を反映し、新たに押されたキーを求める
                inputBuffer = (inputBuffer & (~releasedKeys))
                        | pressedKeys;
                // Only release bits for keys also pressed this frame are kept, so such a tap is
                // cleared on the next frame rather than never being seen.
                releasedKeys &= pressedKeys;
                pressedKeys = 0;
                // Only keys that were up last frame and are down now count as new, so holding a
                // key yields one newKeys bit.
                newKeys = inputBuffer & (~prevKeys);
                prevKeys = inputBuffer;
                // The flag stays false during tick and true while the frame is repainted.
                paintInProgress = false;
                tick();
                paintInProgress = true;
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
                if (mode == 9 || mode == 11) {
                    waitEnd = false;
                }
                if (mode == 0 && framesRemaining >= 6) {
                    waitEnd = false;
                }
                if (mode == 1 && pendingChoice != -2) {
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
                    isMouthOpen = false;
                    if (newKeys != 0) {
                        // Each step picks one byte of the constant as a key bit index: for
                        // mouthPos 0 the shift is (5 - 0 - 1) << 3 = 32, and for mouthPos 4 it is
                        // 0. So the first key of the sequence comes from the highest of the five
                        // bytes.
                        if ((newKeys & (1 << (int) ((77326780163L >> ((5
                                - mouthPos - 1) << 3)) & 0xffL))) != 0) {
                            mouthPos++;
                            mouthVal = 0;
                        } else if ((newKeys & (1 << (int) ((77326780161L >> ((5
                                - mouthPos - 1) << 3)) & 0xffL))) != 0) {
                            mouthPos++;
                            mouthVal = 1;
                        } else if ((newKeys & (1 << (int) ((77326780167L >> ((5
                                - mouthPos - 1) << 3)) & 0xffL))) != 0) {
                            mouthPos++;
                            mouthVal = 2;
                        } else if ((newKeys & (1 << (int) ((77326780169L >> ((5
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
                    isMouthOpen = true;
                }
                // 98304 covers bits 15 and 16. A new press of either releases both codes -6 and
                // -7.
                if ((newKeys & 98304) != 0) {
                    keyReleased(-6);
                    keyReleased(-7);
                }
            }
        }
        // The loop ends only when MAZE_SIZE is set, and then the application is destroyed.
        AppController.instance.destroy();
    }

    /** キー入力列の照合が完了したか */
    private static boolean isMouthOpen;
    /** 照合済みのキー数（0-5）*/
    private static int mouthPos;
    /** 最後に一致したキー列の番号（0-3）*/
    private static int mouthVal;
}
