package app.sprite;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Game canvas whose state is all static, so one board exists at a time. The board is a 7x7 grid
 * addressed as index = row * 7 + column, 0 to 48.
 */
public final class GameLogic extends Canvas implements SellaNia.TextPainter, Runnable {

    /**
     * Sprite frames for bonus kinds 0 to 4, indexed by the bonus value bp.
     */
    private static int[] countBuffer = {
            15, 31, 48, 64, 80
    };
    private static int[] bonusMap = {
            236, 114, 71, 246, 105, 85, 143, 66
    };
    private static int[] lastDelta;
    private static byte[] rowBuffer;
    private static boolean[] bonusEnabled;
    private static int[] bufOffset;
    private static GameLogic instance;
    private static int screen;
    private static boolean soundActive;
    private static Image bgImage;
    private static Graphics bgGraphics;
    private static int[] velocityY;
    private static int[] sizeRef;
    private static int[][] fallingRef;
    private static int currentProgress;
    private static int prevRowEnd;
    private static int levelIndex;
    private static int boardCols;
    private static int boardRows;
    /**
     * The low byte is the colour, with 0 to 5 plain. Flags used here are 0xF00, 128, 4096 and
     * 0x8000 (hit this turn). Values such as 21, 25 and 26 are whole tile codes.
     */
    private static int[] tiles;
    private static int[] cellCount;
    private static int[] cellBonuses;
    private static byte[] cellStates;
    private static byte[] cellDelay;
    private static byte[] cellCooldown;
    private static byte[] cellAlarm;
    private static int[] cellEffectTimer;
    private static int runtimeTput;
    private static int[] tileStates;
    /**
     * Pixel offsets of each cell from boardOriginX / boardOriginY.
     */
    private static int[] cellX;
    private static int[] cellY;
    private static int[] cooldowns;
    private static int[] levelScores;
    private static int boardOriginX;
    private static int boardOriginY;
    private static int state;
    private static int subState;
    private static int gameMode;
    private static int dragStartX;
    private static int dragStartY;
    private static int[] groupSizes;
    private static int[] groupStarts;
    private static byte[] groupDirs;
    static int clockTicks;
    private static int buttonIndex;
    private static int buttonY;
    private static int targetScore;
    private static int clearedCount;
    private static int boardArea;
    private static boolean canUnlock;
    private static boolean bonusPending;
    private static boolean showLabel;
    private static int blockCount;
    private static int bonusLevel;
    private static int bonusMax;
    private static int gridOffsetX;
    private static int boardSize;
    private static int cursorRow4;
    private static int cursorCol2;
    private static int cellSizePx;
    private static int boardOffset;
    private static byte direction;
    private static int scale;
    private static byte[] dataBuffer;
    private static int eventIndex;
    private static byte[] dictBuffer;
    private static int doneIndex;
    private static byte[] targetFlags;
    private static int targetIndex;
    private static byte[] clearFlags;
    private static int clearIndex;
    private static boolean animating;
    private static boolean finalBlock;
    private static int eventCount;
    private static int[] channelPitches;
    private static int[] channelDurations;
    private static int hashBits;
    private static int attempts;
    private static int hashSize;
    private static int bassNote;
    private static int ammo;
    private static int energy;
    private static int leadVolume;
    private static int bassVolume;
    private static int drumVolume;
    private static int fxVolume;
    private static int remaining;
    private static int pressedKeys;
    private static SpriteSheet font;
    private static SpriteSheet[] backgroundSprites;
    private static SpriteSheet colorBurstSheet;
    private static SpriteSheet specialBurstSheet;
    private static SpriteSheet largeMatchSheet;
    private static SpriteSheet fourMatchSheet;

    /**
     * Steps the board once per call as a small state machine in subState. Phase 0 runs setup and
     * falls straight into phase 2. Phase 2 counts down cellCooldown, and phase 3 counts down
     * cellDelay. Once subState is 3 or more and remaining is 0, the turn is settled and state
     * becomes 4. A phase that still has work sets subState one below itself, so the next
     * ++subState lands on that same phase again.
     */
    private static void advanceBoard() {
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
        // Only taken when subState was 0. Setting 2 here lets the phase-2 block below run in this
        // same call.
        if (++subState == 1) {
            subState = 2;
            for (int k = 0; k < 49; k++) {
                cellDelay[k] = 0;
                cellCooldown[k] = 0;
                // cellAlarm is kept when there are no groups (buttonY 0), so alarms from an
                // earlier pass survive.
                if (buttonY != 0) {
                    cellAlarm[k] = 0;
                }
            }
            cursorRow4 = boardCols;
            cursorCol2 = 0;
            cellSizePx = boardRows;
            boardOffset = 0;
            direction = 7;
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
                    // sum is multiplied by the group count and buttonIndex-1 is added. For
                    // example, groups of 3 and 4 with buttonIndex 1 and gridOffsetX 10 give (2*5 +
                    // 0) * 10 = 100.
                    int xy = 0;
                    for (int g = 0; g < buttonY; g++) {
                        int exp = 1;
                        for (int cnt = groupSizes[g] - 3; cnt > 0; cnt--) {
                            exp <<= 2;
                        }
                        xy += exp;
                    }
                    boardSize = (buttonY * xy + buttonIndex -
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
                        propagateCell(groupStarts[g] + pos);
                        // A group longer than 3 puts its alarm on the cell where the drag started
                        // or ended, at most once per group. The value is the group length.
                        if (len >
                                3 && buttonIndex == 1 && !spawned && (groupStarts[g] +
                                pos == dragStartY || groupStarts[g] + pos == dragStartX)) {
                            cellAlarm[groupStarts[g] + pos] = (byte) len;
                            spawned = true;
                        }
                        if (buttonIndex ==
                                1 && !finalBlock && gameMode != 4 && buttonY > 1 && (groupStarts[g] +
                                pos == dragStartY || groupStarts[g] + pos == dragStartX) && sideIdx == -1) {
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
                    // For buttonIndex 3, sideScore is a near-middle cell of the group. It is reset
                    // to -1 for each group and labelled at once below.
                    if (buttonIndex ==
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
                        propagateCell(groupStarts[g] + pos * 7);
                        if (len >
                                3 && buttonIndex == 1 && !spawned && (groupStarts[g] +
                                pos * 7 == dragStartY || groupStarts[g] + pos * 7 == dragStartX)) {
                            cellAlarm[groupStarts[g] + pos * 7] = (byte) len;
                            spawned = true;
                        }
                        if (buttonIndex ==
                                1 && !finalBlock && gameMode != 4 && buttonY > 1 && (groupStarts[g] +
                                pos * 7 == dragStartY || groupStarts[g] + pos * 7 == dragStartX) && sideIdx == -1) {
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
                    if (buttonIndex ==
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
            // Every cell is propagated after the group cells, so group cells get propagateCell
            // twice on this pass.
            for (int k = 0; k < 49; k++) {
                propagateCell(k);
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
        // subState to climb to 3, then pays the score and moves to state 6. easeCellMotion is not
        // called on this path.
        if (gameMode == 6 && canUnlock) {
            if (subState == 3) {
                // Since + binds tighter than <<, (a + b << 5) / 2 is the pixel midpoint of the
                // span a..b. With cursorRow4 7 and cursorCol2 0 it is 112 px from the origin.
                awardPoints(boardSize *= scale, boardOriginX + (cursorRow4 + cursorCol2 << 5) / 2, boardOriginY + (cellSizePx +
                        boardOffset << 5) / 2);
                showLabel = false;
                if (clearIndex >= 0) {
                    clearFlags[clearIndex] = 1;
                }
                subState = 0;
                blockCount = 0;
                clearSprites();
                state = 6;
                drawClipped(3, 300, 14, 13);
            }
            return;
        }
        if (subState == 2) {
            for (int k = 0; k < 49; k++) {
                // Only cells with a nonzero cellDelay are animated here. The burst spawns when the
                // cell's cooldown reaches 0.
                if (cellDelay[k] != 0 && cellCooldown[k] > 0) {
                    cellCooldown[k]--;
                    subState = 1;
                    if (cellCooldown[k] == 0) {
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
                                    backgroundSprites[bc + 40],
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
                                            fourMatchSheet,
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
                                            largeMatchSheet,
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
                                        specialBurstSheet,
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
                                        colorBurstSheet,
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
                                    backgroundSprites[13],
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
                                        backgroundSprites[31],
                                        px,
                                        py
                                ), 0);
                                Sprite s1;
                                insertSprite(s1 = new Sprite(
                                        1,
                                        new int[]{
                                                idx + 1
                                        },
                                        backgroundSprites[31],
                                        px,
                                        py
                                ), 0);
                                playEffect(
                                        sfx,
                                        1
                                );
                            }
                            if (bc < 6) {
                                channelPitches[bc]--;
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
                if (cellCooldown[baseIdx] == 0) {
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
                            backgroundSprites[13],
                            2,
                            px,
                            py,
                            -1
                    ), 1);
                }
            }
        }
        if (subState == 3) {
            // Any key in mask 16416 cuts every running delay to 1, so the whole phase finishes on
            // this call.
            if ((pressedKeys & 16416) != 0) {
                for (int k = 0; k < 49; k++) {
                    if (cellDelay[k] > 0) {
                        cellDelay[k] = 1;
                    }
                }
            }
            for (int k = 0; k < 49; k++) {
                if (cellDelay[k] > 0) {
                    subState = 2;
                    cellDelay[k]--;
                    // Effects only fire when animating is set; otherwise the delays still run down
                    // with nothing shown.
                    if (animating &&
                            cellDelay[k] == 0) {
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
                                    backgroundSprites[35],
                                    px,
                                    py
                            );
                            insertSprite(s, 0);
                            activateSprite(s);
                            cellStates[k]--;
                            if (cellStates[k] == 0) {
                                // Bonus 20 is granted only when all of these hold: the cell had no
                                // bonus, the mode allows bonuses, bonusLevel is under half of
                                // bonusMax, and mirrorX(100) is under 5.
                                if (cellBonuses[k] == -1 && bonusEnabled[gameMode] && bonusLevel < bonusMax / 2 && mirrorX(
                                        100
                                ) < 5) {
                                    cellBonuses[k] = 20;
                                }
                                // Mode 2 unlocks when the cleared count reaches boardArea.
                                if (gameMode == 2 && ++clearedCount == boardArea) {
                                    canUnlock = true;
                                    targetFlags[targetIndex] = 1;
                                }
                                // Drawn into bgGraphics, so the cleared mark stays in the
                                // background image rather than living as a sprite.
                                backgroundSprites[35].drawFrame(
                                        bgGraphics,
                                        3, px, py, 0, 0, 0
                                );
                            }
                        } else {
                            Sprite s = new Sprite(
                                    1,
                                    new int[]{
                                            1
                                    },
                                    backgroundSprites[35],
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
                                // Adds a quarter of bonusMax, capped at bonusMax; with bonusMax
                                // 100 and bonusLevel 90 the result is 100, not 115.
                                if ((bonusLevel += bonusMax / 4) > bonusMax) {
                                    bonusLevel = bonusMax;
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
                                        backgroundSprites[36],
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
                                                clearIndex
                                        },
                                        backgroundSprites[37],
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
                                        backgroundSprites[30],
                                        0,
                                        px2,
                                        py2,
                                        -1
                                ), 0);
                                Sprite s2;
                                insertSprite(s2 = new Sprite(
                                        0,
                                        20,
                                        backgroundSprites[13],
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
                                        backgroundSprites[34],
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
                                        backgroundSprites[30],
                                        0,
                                        px2,
                                        py2,
                                        -1
                                ), 0);
                                Sprite s2;
                                insertSprite(s2 = new Sprite(
                                        0,
                                        10,
                                        backgroundSprites[13],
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
                                        bgGraphics,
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
                                    dataBuffer[eventIndex] = 1;
                                    // Six pieces, one from each sheet 40 to 45, appear at 20 +
                                    // mirrorX(200), 40 + mirrorX(240). Delays of 10, 15, ... 35
                                    // make them show one after another.
                                    for (int q = 0; q < 6; q++) {
                                        int xx = 20 + mirrorX(200);
                                        int yy = 40 + mirrorX(240);
                                        Sprite piece = new Sprite(
                                                0,
                                                5,
                                                backgroundSprites[q + 40],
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
        // Settling runs only when every delay is done, so subState stayed at 3 or above, and
        // remaining is 0.
        if (subState >= 3 && remaining == 0) {
            awardPoints(boardSize *= scale, boardOriginX + (cursorRow4 + cursorCol2 << 5) / 2, boardOriginY + (cellSizePx +
                    boardOffset << 5) / 2);
            // Mode 1 unlocks when clockTicks plus this turn's boardSize reaches targetScore.
            if (gameMode == 1 && clockTicks +
                    boardSize >= targetScore) {
                canUnlock = true;
                dictBuffer[doneIndex] =
                        1;
            }
            if (gameMode == 8) {
                fxVolume = clockTicks;
                // levelScores needs an entry at levelIndex + 1. This return leaves the 0x8000
                // marks, the specials below and finalBlock untouched.
                if (clockTicks >= levelScores[levelIndex + 1]) {
                    canUnlock = true;
                    subState = 0;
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
            // Specials are made only on a buttonIndex 1 turn here, or a buttonIndex 3 turn below,
            // and never on a finalBlock turn.
            if (buttonIndex == 1 && !finalBlock) {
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
                // mirrorX results are used as a group index and an offset into that group, so they
                // must be below buttonY and groupSizes[x].
                if (gameMode != 4 && buttonY > 1) {
                    int x = mirrorX(buttonY);
                    int y = mirrorX(groupSizes[x]);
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
            } else if (gameMode != 4 && buttonIndex == 3 && !finalBlock) {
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
                        // buttonIndex 3 turns the middle-most plain tile of every group, of any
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
            subState = 0;
            state = 4;
        }
        // Runs on every call that gets this far, whatever phase is active.
        easeCellMotion(2);
    }

}
