package app.sprite;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;

import app.core.AppController;

/**
 * Canvas that holds all game, sound, input and resource state in static fields, so every instance
 * shares one copy of that state.
 */
public final class GameLogic extends Canvas implements SellaNia.TextPainter, Runnable {
    private static int[] stepValues = {15, 31, 48, 64, 80};
    private static int[] auxValues;
    private static boolean[] optionFlags;
    private static int frameCounter;
    private static int loadStep;
    private static int mode2;
    private static int[] cellValues;
    private static int[] markValues;
    private static int[] nodeValues;
    private static int[] orderValues;
    private static int[] pieceValues;
    private static int[][] levelData;
    private static boolean stateFlag;
    private static String[] labels;
    private static short shortCounter;
    private static Sprite mainSprite;
    private static SpriteSheet currentScreen;
    private static SpriteSheet bgSprite;
    private static SpriteSheet hudSprite;
    private static int progress;
    private static int progressLimit;
    private static byte controlMode;
    private static byte[] buttonStates;
    private static byte[] flags2;
    private static int animStep;
    private static int cursorIndex;
    private static byte[] chunkBuffer;
    private static byte[] chunkMask;
    private static int cellSize;
    private static int stageIndex;
    private static int requestedChapter;
    private static int stageCursor;
    private static int stageOffset;
    private static int[] colOffsets;
    private static int[] handSuits;
    private static int[] tiles;
    private static int cursorCol;
    private static int cursorRow3;
    private static int boardOriginX;
    private static int boardOriginY;
    private static int state;
    private static int bitMask;
    private static int gameMode;
    static int clockTicks;
    private static int blockCount;
    private static int lastBlockA;
    private static int animTicks;
    private static int hintState;
    private static boolean boardLocked;
    private static int camX;
    private static int camY;
    private static int activeChannel;
    private static boolean pendingStop;
    private static byte[] bitBuffer;
    private static int bitBuffer2;
    private static byte[] dictBuffer;
    private static int doneIndex;
    private static byte[] clearFlags;
    private static int clearIndex;
    private static byte[] codeBuffer;
    private static int lastBank;
    private static byte[] level5Data;
    private static int lastTrack;
    private static byte[] distanceBuffer;
    private static int difficulty3;
    private static int[] slotCounts;
    private static int missCount;
    private static int floodCount;
    private static int chordRoot;
    private static int noteOffset;
    private static int chordType;
    private static int bassNote;
    private static int drumPattern;
    private static int ammo;
    private static int energy;
    private static int bassVolume;
    private static int drumVolume;
    private static int padVolume;
    private static int fxVolume;
    private static int bestCombo;
    private static int beatCount;
    private static int comboCount;
    private static int leadVolume;
    private static int roundCount;
    private static int lastIndex;
    private static byte[] revealedFlags;
    private static int activeTile;
    private static Sprite[] entities;
    private static int spriteCount;
    private static int activeCount;
    private static boolean cacheDirty;
    private static int flagsA;
    private static int collectedMask;
    private static int[] hintIds;
    private static int[] hintTypes;
    private static int fallTicksLeft;
    private static boolean isReset;
    private static boolean keysEnabled;
    private static Random random;
    private static SpriteSheet[] backdrops;
    private static String bannerText;
    private static int loadedChapter;
    private static int currentLevel;
    private static int afterLoadAction;
    private static int chapterWidth;
    private static int chapterHeight;
    private static boolean soundEnabled;
    private static boolean vibrationEnabled;
    private static boolean soundPending;
    private static int soundId;
    private static int loopCount;
    private static Player[] players;
    private static Player currentClip;
    private static long lastTickMillis;
    private static int cameraX;
    private static int inputFlags;
    private static int keyState;
    private static int cameraYaw;
    private static int cameraPitch;
    private static int cameraRoll;
    private static int[] keyBuffer;
    private static int dragStartX2;
    private static int dragStartY2;
    private static byte[][] libRaw;
    private static short[][] libIndex;
    private static String libName;
    private static int libCount;
    private static int[] frameIndexes;
    private static byte[][] animationData;
    private static int[] fillBuf;
    private static int fillColor;
    private static SpriteSheet[] sprites;

    private static void drawWorld(Graphics g) {
        // The simple path draws every entity. In states 37..41 only entities in mode 3 are drawn.
        if (!cacheDirty || boardLocked || hasSelection()) {
            for (int i = 0; i < spriteCount; i++) {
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
            for (i = 0; i < spriteCount && entities[i].spare <= 50; i++)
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
                sprites[12].drawAnim(graphics, 0, (frameCounter / 2) % 4, drawX, drawY, 0, 0, 0);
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
                        && (blockCount <= 0 || (lastBlockA != l1 && animTicks != l1))
                        && (tiles[l1] & 0x1000) == 0
                        )
                    sprites[j2 + 40].drawAnim(graphics, 2, (frameCounter / 2) % 4, drawX, drawY, 0, 0, 0);
                sprites[12].drawAnim(graphics, 0, (frameCounter / 2) % 4, drawX, drawY, 0, 0, 0);
            } else if (state == 1) {
                sprites[12].drawAnim(graphics, 1, frameCounter % 4, drawX - 16, drawY - 16, 0, 0, 0);
            } else {
                sprites[12].drawFrame(graphics, 10, drawX, drawY, 0, 0, 0);
            }
            drawTileMarker(graphics, tiles[l1], boardOriginX + l, boardOriginY + i1);
            for (; i < spriteCount; i++)
                entities[i].render(g);
        }
    }

    private static void clearSprites() {
        for (int i = 0; i < spriteCount; i++)
            entities[i] = null;

        activeCount = 0;
        blockCount = 0;

        spriteCount = 0;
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
        for (int i = 0; i < fallTicksLeft; i++)
            if (hintIds[i] == flag)
                return;

        hintIds[fallTicksLeft] = flag;
        hintTypes[fallTicksLeft] = tile;
        fallTicksLeft++;
    }

    public static final int mirrorX(int i) {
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
        beatCount = 0;
        comboCount = 0;
        animStep = 0;
        cursorIndex = 0;
        flagsA = 0;
        collectedMask = 0;
        bitMask = 1;
        roundCount = 0;
        // An index of -1 marks "none" for this and the other indices reset below.
        lastIndex = -1;
        controlMode = 0;

        bitBuffer2 = -1;
        bitBuffer = new byte[15];
        for (int l = 0; l < 15; l++)
            bitBuffer[l] = 0;

        doneIndex = -1;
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

        lastTrack = -1;
        level5Data = new byte[15];
        for (int l1 = 0; l1 < 15; l1++)
            level5Data[l1] = 0;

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
        switch (loadStep) {
            case 0:
                selectChapter(currentLevel = requestedChapter);
                // Requesting the chapter that is already loaded jumps straight to closing the
                // library, skipping all reloading.
                if (currentLevel == loadedChapter) {
                    loadStep = 6;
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
                    for (int j = 0; j < backdrops[i].frameCount; j++) {
                        backdrops[i].setFrameOffset(j, 0, -1, -1);
                    }
                    backdrops[i].finishLoad();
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
                        playSound(25 + currentLevel, 1);
                        queueAction(5);
                        return;
                    case 4:
                        releaseBoard();
                        prepareBoard();
                        changeState(4);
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
        if (currentClip != null && currentClip.getState() == 400) {
            return true;
        }
        return false;
    }

    private static int currentSoundId() {
        if (isSoundPlaying()) {
            return soundId;
        }
        // -2 means nothing is playing, kept distinct from the -1 vibration request.
        return -2;
    }

    private static void playSound(int soundId, int loopCount) {
        // -1 requests a short vibration instead of a sound
        if (soundId == -1) {
            // Vibration is rate-limited to once per second.
            if (vibrationEnabled && System.currentTimeMillis() - lastTickMillis > 1000L) {
                Display.getDisplay(AppController.instance).vibrate(500);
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
            soundPending = true;
        }
    }

    private static void stopSound() {
        if (currentClip != null) {
            try {
                currentClip.stop();
                // The clip is cleared only if stop() succeeds. On failure the reference stays.
                currentClip = null;
            } catch (Exception exception) {
                ErrorHolder.error(exception, "StopSound-3()");
            }
        }
    }

    private static void startTransition(int i) {
        // A positive cameraX blocks keyPressed and keyRepeated. Releases are still recorded.
        cameraX = i;
        inputFlags = 0;
        keyState = 0;
        cameraYaw = 0;
        cameraPitch = 0;
        cameraRoll = 0;
        dragStartX2 = 0;
        dragStartY2 = 0;
    }

    protected final void keyPressed(int i) {
        if (cameraX > 0)
            return;
        if (mode2 == 10)
            return;
        int j = keyToFlag(i);
        cameraPitch |= j;
        // keyBuffer is a 32-entry ring, wrapped by & 0x1f. The count saturates at 32, so older
        // presses are overwritten.
        keyBuffer[dragStartX2] = j;
        dragStartX2 = dragStartX2 + 1 & 0x1f;
        if (dragStartY2 < 32) {
            dragStartY2++;
        }
    }

    protected final void keyRepeated(int i) {
        if (cameraX > 0) {
            return;
        } else {
            cameraPitch |= keyToFlag(i);
            return;
        }
    }

    protected final void keyReleased(int i) {
        cameraRoll |= keyToFlag(i);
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
                        inputStream.read(animationData[j]);
                    }
                }

            }
            inputStream.close();
            return true;
        } catch (Exception exception) {
            ErrorHolder.error(exception, (new StringBuffer()).append("Lib_Open(").append(s).append(")").toString());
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
            inputStream.read(abyte0);
            inputStream.close();
        } catch (Exception exception) {
            ErrorHolder.error(exception, (new StringBuffer()).append("Lib[").append(libName).append("]->GetData(").append(index).append(", ").append(false).append(")").toString());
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

    private static void fillArea(Graphics graphics, int x, int y, int width, int height) {
        // fillBuf must hold at least 240 * 10 ints. The clip trims the 240x10 blocks that overhang
        // the area.
        graphics.setClip(x, y, width, height);
        for (int row = y; row < y + height; row += 10) {
            for (int col = x; col < x + width; col += 240) {
                graphics.drawRGB(fillBuf, 0, 240, col, row, 240, 10, true);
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
}
