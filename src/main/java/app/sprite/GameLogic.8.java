package app.sprite;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Board game canvas whose state is all static, so only one board exists at a time. state selects
 * the current phase and subState mostly counts calls within that phase. Cells are addressed as
 * column + row * 7 throughout, with 49 slots, whatever boardCols and boardRows are.
 */
public final class GameLogic extends Canvas implements SellaNia.TextPainter, Runnable {
    static int clockTicks;
    static boolean accumulate;
    private static Graphics screenGraphics;
    private static boolean paused;
    private static boolean paused2;
    private static int mode2;
    private static int lastScreen;
    private static int nextAction;
    private static int state;
    private static int subState;
    private static int keyState;
    private static int[] keyBuffer;
    private static int inputFlags;
    private static int boardOriginX;
    private static int boardOriginY;
    private static int columnIndex;
    private static int boardCols;
    private static int boardRows;
    private static int[] tiles;
    private static int[] cellValues;
    private static int[] cellColors;
    private static int[] cellCount;
    private static int[] cellFlags;
    private static int[] cellIds;
    private static int[] cellIds2;
    private static int lastNote;
    private static int[] cellBonuses;
    private static byte[] cellAlarm;
    private static int[] cellDepths;
    private static int[] cellX;
    private static int[] cellY;
    private static int[] targetX;
    private static int[] targetY;
    private static int dragStartX;
    private static int dragStartY;
    private static int dragStartX2;
    private static int dragStartY2;
    private static int ammo;
    private static int energy;
    private static int lastTileRow;
    private static int lastTileCol;
    private static int badgeLeftId;
    private static int badgeLeftPeriod;
    private static int badgeRightId;
    private static int badgeRightPeriod;
    private static int animFrame;
    private static boolean isAnimating;
    private static int attempts;
    private static int hashSize;
    private static int hashHead;
    private static int missCount;
    private static int animStep;
    private static AnimatedSprite titleSprite;
    private static AnimatedSprite cursorSprite;
    private static int eventCount;
    private static byte difficulty;
    private static boolean won;
    private static int gameMode;
    private static String nameA;
    private static String currentMessage;
    private static int lineDelay;
    private static int connectTimeout;
    private static int cursorIndex;
    private static int levelBonus;
    private static int lockedTile;
    private static int trickReplacement;
    private static boolean finalBlock;
    private static int bassNote;
    private static int drumPattern;
    private static int noteOffset;
    private static int chordRoot;
    private static int leadVolume;
    private static int bassVolume;
    private static int drumVolume;
    private static int cursorDx;
    private static int maxHeight;
    private static int cursorCol;
    private static int cursorRow3;
    private static int activeChannel;
    private static boolean boardDirty;
    private static int animTicks;
    private static boolean looping;
    private static int blockCount;
    private static int hintState;
    private static int possibleMoves;
    private static int lastBlockA;
    private static int lastBlockB;
    private static int chordType;
    private static int lastBank;
    private static int[] enemyX;
    private static int enemyTimer;
    private static int[] enemyY;
    private static boolean codeEntered;
    private static int codeProgress;
    private static int codeDigit;
    private static boolean boardLocked;
    private static boolean canUnlock;
    private static int spawnDelay;
    private static int barValue;
    private static int barTarget;
    private static int animCountdown;
    private static int[] channelPitches;
    private static int[] channelTimes;
    private static int[] channelStarts;
    private static boolean bonusPending;
    private static int[] channelVolumes;
    private static int[] enemyDelays;
    private static int colorCount;
    private static int[] hintFlags;
    private static int glitchX;
    private static int overlayY;
    private static int selFade;
    private static int scrollPos, scrollMax;
    private static int tickCounter;
    private static int[] tileGrid;
    private static int[] colOffsets;
    private static int[] frameXs;
    private static int[] handSuits;
    private static int[] animFrames;
    private static int[] animFrames2;
    private static int[][] levelParams;
    private static int[][] levelStates;
    private static int[] frameXs2;
    private static byte[] bitBuffer;
    private static int eventIndex;
    private static byte[] dictBuffer;
    private static int doneIndex;
    private static byte[] clearFlags;
    private static int clearIndex;
    private static byte[] codeBuffer;
    private static byte[] level5Data;
    private static int trackIndex;
    private static int[] frameXs3;
    private static int frameCounter;
    private static int[] cooldowns;
    private static int matchCount;
    private static int matchCells;
    private static int cursorPhase;
    private static int comboScore;
    private static int comboCells;
    private static byte direction;
    private static Sprite[] sprites;

    private static int[] thresholds = { 0x0F, 0x1F, 0x30, 0x40, 0x50 };
    private static boolean[] visited;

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

        // Entries 0 and the last two of cellIds are left untouched. The comparison masks off
        // 0x30000 so that flag bits already set do not hide ids 35 and 36.
        for (int i = 1; i <= cellIds.length - 3; i++) {
            int val = cellIds[i] & ~0x30000;
            if (val == 35) {
                // Flag 0x20000 is set on id 35 while gameMode has not been visited and cleared
                // once it has. Id 36 follows won the same way.
                if (visited[gameMode] == false) {
                    cellIds[i] = cellIds[i] | 0x20000;
                } else {
                    cellIds[i] = cellIds[i] & ~0x20000;
                }
            }
            if (val == 36) {
                if (won) {
                    cellIds[i] = cellIds[i] | 0x20000;
                } else {
                    cellIds[i] = cellIds[i] & ~0x20000;
                }
            }
        }

        // The flag updates above must come before loadLines reads cellIds.
        pushState();
        loadLines(cellIds, 1);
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
                    setCursor(boardCols - 1, cursorRow3);
                }
            } while (cellBonuses[cursorCol + cursorRow3 * 7] == 26);
        } else if ((key & 0x2040) != 0) {
            activeChannel = 2;
            do {
                cursorCol++;
                if (cursorCol >= boardCols) {
                    setCursor(0, cursorRow3);
                }
            } while (cellBonuses[cursorCol + cursorRow3 * 7] == 26);
        } else if ((key & 0x404) != 0) {
            activeChannel = 2;
            do {
                cursorRow3--;
                if (cursorRow3 < 0) {
                    setCursor(cursorCol, boardRows - 1);
                }
            } while (cellBonuses[cursorCol + cursorRow3 * 7] == 26);
        } else if ((key & 0x900) != 0) {
            activeChannel = 2;
            do {
                cursorRow3++;
                if (cursorRow3 >= boardRows) {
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
        for (int i = 0; i < dragStartY2; i++) {
            enemyTimer = 0xc;
            // The ring read starts at the oldest entry. With head dragStartX2 = 3 and count
            // dragStartY2 = 5, i = 0 reads (3 - 5 + 0 + 32) & 31 = 30. The & applies after the
            // additions.
            moveCursor(spawnDelay = keyBuffer[dragStartX2 - dragStartY2 + i + 32 & 31]);
        }
        // Auto-repeat for a held key. The first repeat comes 12 calls after a queued move and
        // later ones every 2 calls. Releasing the key, so that its bits leave inputFlags, stops
        // the repeat.
        if (spawnDelay != 0) {
            if ((inputFlags & spawnDelay) == 0) {
                spawnDelay = 0;
            } else if (--enemyTimer == 0) {
                enemyTimer = 2;
                moveCursor(spawnDelay);
            }
        }
        dragStartX2 = 0;
        dragStartY2 = 0;
        return false;
    }

    /**
     * The fly-out and reshuffle sequence. Call 1 scatters every cell to a random edge, call 10
     * reshuffles behind the scatter, and call 20 returns to state 0. Cells ease toward their
     * targets on every call.
     */
    private static void enterBoard() {
        if (++subState == 1) {
            for (int i = 0; i < 49; i++) {
                switch (randomInt(4)) {
                    case 0:
                        // Each cell goes 32 pixels beyond one of the four screen edges, with up to
                        // 32 pixels of jitter along the other axis.
                        targetX[i] = -boardOriginX - 32;
                        targetY[i] += 32 - randomInt(64);
                        break;
                    case 1:
                        targetX[i] = 272;
                        targetY[i] += 32 - randomInt(64);
                        break;
                    case 2:
                        targetY[i] = -boardOriginY - 32;
                        targetX[i] += 32 - randomInt(64);
                        break;
                    case 3:
                        targetY[i] = 352;
                        targetX[i] += 32 - randomInt(64);
                        break;
                }
            }
        }
        if (subState == 10) {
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
                subState = 10;
                for (int y = 0, idx = 0; y < boardRows; y++, idx += 7) {
                    for (int x = 0; x < boardCols; x++, idx++) {
                        // Tiles of value 6 and above go back to their old cells rather than being
                        // shuffled.
                        if (saveTiles[idx] >= 6) {
                            tiles[idx] = saveTiles[idx];
                            if (isMatchAt(x, y)) {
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
            }
        }
        if (subState == 20) {
            animCountdown = 0;
            subState = 0;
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
        if (subState == 0) {
            i = dragStartY % 7;
            v2 = dragStartY / 7;
            targetX[dragStartX] = colOffsets[i];
            targetY[dragStartX] = handSuits[v2];
            i = dragStartX % 7;
            v3 = dragStartX / 7;
            targetX[dragStartY] = colOffsets[i];
            targetY[dragStartY] = handSuits[v3];
            int SFX_SWAP = 21;
            playEffect(21, 1);
        }
        if (subState == 5) {
            // The flagged tile's colour is its value minus 128. The partner's colour becomes
            // lockedTile, and the flagged tile is replaced by its plain colour.
            if ((maxHeight & 0x80) != 0) {
                lockedTile = tiles[dragStartY] & 0xFF;
                trickReplacement = (maxHeight & 0xFF) - 128;
                tiles[dragStartX] = trickReplacement;
            } else {
                lockedTile = maxHeight & 0xFF;
                trickReplacement = (tiles[dragStartY] & 0xFF) - 128;
                tiles[dragStartY] = trickReplacement;
            }
        }
        if (subState == 15) {
            targetX[dragStartX] = colOffsets[dragStartX % 7];
            cellX[dragStartX] = targetX[dragStartX];
            targetY[dragStartX] = colOffsets[dragStartX / 7];
            cellY[dragStartX] = targetY[dragStartX];
            targetX[dragStartY] = colOffsets[dragStartY % 7];
            cellX[dragStartY] = targetX[dragStartY];
            targetY[dragStartY] = colOffsets[dragStartY / 7];
            cellY[dragStartY] = targetY[dragStartY];
            // Every tile whose low byte matches lockedTile takes the new colour and keeps its
            // upper bits. channelPitches moves one count per tile from the old colour to the new
            // one.
            for (i = 0; i < 49; i++) {
                if ((tiles[i] & 0xFF) == lockedTile) {
                    tiles[i] = trickReplacement + (tiles[i] & 0xFFFFFF00);
                    channelPitches[lockedTile]--;
                    channelPitches[trickReplacement]++;
                }
            }
            animTicks = 0;
            subState = 1;
            state = 4;
        }
        easeCellMotion(2);
        subState++;
    }

    private static void updateGame() {
        int i;
        dragStartX = -1;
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
            paintBanner(screenGraphics);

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
                level5Data[trackIndex] = 1;
                barValue = 1000;
                barTarget = 1000;
            }
        }
        if (canUnlock) {
            subState = 0;
            blockCount = 0;
            state = 6;
            drawClipped(3, 300, 14, 13);
            if (gameMode == 4) {
                paintBanner(screenGraphics);
            }
        } else {
            // Bit 0x80000 of inputFlags locks the board. Every change of the lock resets
            // cellDepths to -1. While locked, queued moves are dropped instead of replayed.
            boolean v7 = (inputFlags & 0x80000) != 0;
            if (boardLocked != v7) {
                boardLocked = v7;
                for (i = 0; i < 49; i++) {
                    cellDepths[i] = -1;
                }
            }
            if (boardLocked) {
                dragStartY2 = 0;
                dragStartX2 = 0;
                clearSprites();
            } else {
                applyQueuedMoves();
                // The select key acts only when activeChannel is 0.
                if ((keyState & 0x4020) != 0 && activeChannel == 0) {
                    int startCol = cursorCol;
                    int cellIdx = startCol + cursorRow3 * 7;
                    energy = 0;
                    maxHeight = tiles[cellIdx];
                    dragStartX = cellIdx;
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
                        subState = 0;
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
                        AnimatedSprite animSprite = new AnimatedSprite(1, new int[] { 1 }, sprites[13],
                                boardOriginX + targetX[i] + 10, boardOriginY + targetY[i] + 10);
                        insertSprite(animSprite, 0);
                        subState = 0;
                        state = 1;
                        return;
                    }
                }
                if (!boardDirty) {
                    processChoice();
                }
                // Outside gameMode 4, a settled board with no possible moves ends the round
                // through the panel in state 17.
                if (gameMode != 4 && boardDirty && possibleMoves == 0 && !canUnlock) {
                    state = 17;
                    subState = 0;
                    setPanelMode(3);
                    nameA = lookupText(0, 75);
                    currentMessage = lookupText(0, 86);
                    measurePanel();
                    lineDelay = 0x1c;
                    connectTimeout = 0x1c;
                    startTransition(0);
                    setSlideTarget(5, 5);
                    return;
                } else if (++subState > 150) {
                    subState = 0;
                    if (gameMode != 4 && boardDirty && possibleMoves > 0 && hintState != 0) {
                        int startI = randomInt(49);
                        boolean outer = false;
                        for (i = 0; i < 49; i++) {
                            int loopVar = (startI + i) % 49;
                            if (outer) {
                                break;
                            }
                            int startJ = randomInt(4);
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
                if (codeEntered && codeDigit == 0) {
                    codeProgress = 0;
                    if (gameMode == 4) {
                        canUnlock = true;
                        level5Data[trackIndex] = 1;
                        barValue = 1000;
                        barTarget = 1000;
                        for (i = 0; i < 5; i++) {
                            cooldowns[i] = 1;
                        }
                    } else if (gameMode == 6) {
                        state = 2;
                        subState = 0;
                        canUnlock = true;
                    } else if (gameMode == 8) {
                        // In gameMode 8 the round only completes if a later frameXs entry exists.
                        // clockTicks moves on to that entry.
                        if (cursorIndex < frameXs.length - 1) {
                            canUnlock = true;
                            clockTicks = frameXs[cursorIndex + 1];
                            subState = 0;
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
                                bitBuffer[eventIndex] = 1;
                                bonusPending = true;
                                for (i = 0; i < 5; i++) {
                                    cooldowns[i] = 1;
                                }
                                break;
                            case 1:
                                dictBuffer[doneIndex] = 1;
                                break;
                            case 2:
                                clearFlags[clearIndex] = 1;
                                break;
                            case 3:
                                codeBuffer[lastBank] = 1;
                                break;
                        }
                    }
                } else if (codeEntered && codeDigit == 1) {
                    codeProgress = 0;
                } else if (codeEntered && codeDigit == 2) {
                    codeProgress = 0;
                } else if (codeEntered && codeDigit == 3) {
                    codeProgress = 0;
                }
                cycleLevel();
            }
        }
    }

    private static void handleTouch() {
        dragStartX2 = 0;
        dragStartY2 = 0;
        if (!boardDirty) {
            processChoice();
        }
        easeCellMotion(2);
        // Pressing select again drops the held tile back into its home cell and returns to state
        // 0.
        if ((keyState & 0x4020) != 0) {
            int startCol = cursorCol;
            int cellIdx = startCol + cursorRow3 * 7;
            targetX[cellIdx] = colOffsets[startCol];
            targetY[cellIdx] = handSuits[cursorRow3];
            subState = 0;
            state = 0;
            return;
        }
        // The pickup marker sprite is re-added every 20 calls while a tile is held.
        if (++subState == 20) {
            subState = 0;
            int cellIdx = cursorCol + cursorRow3 * 7;
            AnimatedSprite animSprite = new AnimatedSprite(1, new int[] { 1 }, sprites[13],
                    boardOriginX + targetX[cellIdx] + 10, boardOriginY + targetY[cellIdx] + 10);
            insertSprite(animSprite, 0);
        }
        levelBonus = 0;
        // A direction counts only when the neighbour lies inside the board.
        if ((keyState & 0x1010) != 0 && cursorCol > 0) {
            levelBonus = 1;
        } else if ((keyState & 0x2040) != 0 && cursorCol < boardCols - 1) {
            levelBonus = 2;
        } else if ((keyState & 0x404) != 0 && cursorRow3 > 0) {
            levelBonus = 3;
        } else if ((keyState & 0x900) != 0 && cursorRow3 < boardRows - 1) {
            levelBonus = 4;
        }
        if (levelBonus != 0) {
            accumulate = true;
            int cellIdx = cursorCol + cursorRow3 * 7;
            targetX[cellIdx] = colOffsets[cursorCol];
            targetY[cellIdx] = handSuits[cursorRow3];
            // dragStartY becomes the neighbour cell: plus or minus 1 across a row, or plus or
            // minus 7 down a column.
            dragStartY = dragStartX;
            switch (levelBonus) {
                case 1:
                    if (cursorCol > 0) {
                        dragStartY--;
                    }
                    break;
                case 2:
                    if (cursorCol < boardCols - 1) {
                        dragStartY++;
                    }
                    break;
                case 3:
                    if (cursorRow3 > 0) {
                        dragStartY -= 7;
                    }
                    break;
                case 4:
                    if (cursorRow3 < boardRows - 1) {
                        dragStartY += 7;
                    }
                    break;
            }
            // A neighbour holding 26 cannot be swapped with, so the tile stays held.
            if (tiles[dragStartY] == 26) {
                return;
            }
            boolean v8 = false;
            // One tile carries the 0x80 flag, the other is a plain colour below 6, and that colour
            // differs from the flagged tile's own. Such a pair goes to the trick swap in state 14
            // instead of a normal move.
            if ((maxHeight & 0x80) != 0 && tiles[dragStartY] < 6 &&
                    tiles[dragStartY] != maxHeight - 128) {
                v8 = true;
            }
            if ((tiles[dragStartY] & 0x80) != 0 && maxHeight < 6 &&
                    maxHeight != tiles[dragStartY] - 128) {
                v8 = true;
            }
            if (v8) {
                subState = 0;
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
                if (v9 && !(v9 = isLineAt(cursorCol, cursorRow3))) {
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
                    v9 = isLineAt(checkX, checkY);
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
                    subState = 1;
                    state = 4;
                    cursorPhase++;
                    clearSprites();
                    finalBlock = false;
                } else {
                    // A swap that makes no line goes to state 10.
                    subState = 0;
                    state = 10;
                }
            }
        }
        cycleLevel();
    }

    /**
     * Starts clearing every tile whose low byte equals columnIndex, the colour chosen for tile 21.
     * Chain counting begins at animTicks = 1.
     */
    private static void resetBoard() {
        applyQueuedMoves();
        direction = 7;

        for (int y = 0, idx = 0; y < boardRows; y++, idx += 7) {
            for (int x = 0; x < boardCols; x++, idx++) {
                int tileNum = tiles[idx] & 0xFF;
                if (tileNum == columnIndex) {
                    cellCount[idx] = 1;
                    cellAlarm[idx] = 127;
                } else {
                    cellCount[idx] = 0;
                }
            }
        }

        AnimatedSprite animSprite = new AnimatedSprite(1, 10, sprites[13],
                2,
                boardOriginX + cellX[dragStartX] + 16,
                boardOriginY + cellY[dragStartX] + 16, -1);
        insertSprite(animSprite, 0);
        animTicks = 1;
        comboScore = 0;
        comboCells = 0;
        lastNote = 0;
        finalBlock = false;
        state = 2;
        eventCount = 0;
        subState = 0;
    }

    /**
     * Runs after tiles settle. It gathers every line on the board, and three or more cleared cells
     * continue the chain. Otherwise the board is marked settled and play returns to state 0.
     */
    private static void evaluateBoard() {
        easeCellMotion(2);
        applyQueuedMoves();

        for (int i = 0; i < 49; i++) {
            cellFlags[i] = 0;
        }

        comboScore = 0;
        comboCells = 0;
        lastNote = 0;

        for (int y = 0, idx = 0; y < boardRows; y++, idx += 7) {
            for (int x = 0; x < boardCols; x++, idx++) {
                // Cells already counted in cellFlags are skipped, so one line is not scored once
                // per cell it covers.
                if (cellFlags[idx] == 0 && isLineAt(x, y)) {
                    comboScore += matchCount;
                    comboCells += matchCells;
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
            subState = 0;
            eventCount = 0;
            state = 2;
            onLineCleared();
        } else {
            boardDirty = false;
            subState = 0;
            state = 0;
        }
    }
}
