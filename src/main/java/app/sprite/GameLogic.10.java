package app.sprite;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameLogic extends Canvas
    implements SellaNia.TextPainter, Runnable {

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

    private static int[] SCORE_TIERS = {
        15, 31, 48, 64, 80
    };

    private static int[] GLYPH_CODES = {
        236, 114, 71, 246, 105, 85, 143, 66
    };

    private static int[] levelValues;
    private static boolean[] flags;
    private static int[] gridValues;
    private static boolean ready;
    private static boolean dirty;
    private static Graphics screenGraphics;
    private static int frameCounter;
    private static int[] rowTotals;
    private static int[] columnTotals;
    private static int[] extraCounts;
    private static byte[] stageData;
    private static byte modeLevel;
    private static int[][] layouts;
    private static int depth;
    private static int level;
    private static int round;
    private static Sprite cursorSprite;
    private static int[] colOffsets;
    private static int[] handSuits;
    private static int boardCols;
    private static int boardRows;
    private static int[] tiles;
    private static int[] cellFlags2;
    private static int[] cellBonuses;
    private static byte[] cellStates;
    private static int[] cellDepths;
    private static int[] tileStates;
    private static int[] cellX;
    private static int[] cellY;
    private static int[] targetX;
    private static int[] targetY;
    private static int cursorCol;
    private static int cursorRow3;
    private static int boardOriginX;
    private static int boardOriginY;
    private static int colorCount;
    private static int state;
    private static int levelBonus;
    private static int gameMode;
    static int clockTicks;
    private static int hoverTile;
    private static String currentText;
    private static int reducedColor;
    private static int blockCount;
    private static int lastBlockA;
    private static int animTicks;
    private static boolean looping;
    private static int backdropId;
    private static Sprite[] bullets;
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
    private static int lockedTile;
    private static boolean boardLocked;
    private static int camX;
    private static int camY;
    private static int activeChannel;
    private static int barValue;
    private static int barTarget;
    private static int[] colorPool;
    private static int[] chan;
    private static SpriteSheet buttonFont;
    private static SpriteSheet[] sprites;
    private static SpriteSheet bgMeshB;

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
                    drawAnimFrame(graphics, 0, frameCounter % 13, px, py, 0, 0, 0);
            } else if ((flag & 0x1000) != 0) {
                sprites[BONUS_CELL_STAR].
                    drawAnimFrame(graphics, 0, frameCounter % 8, px, py, 0, 0, 0);
            }
        } else if (kind >= SYMBOL_PAW &&
                   kind < SYMBOL_PAW + 6) {
            sprites[TILE_MARKER_PAW].
                drawAnimFrame(graphics, 1, frameCounter % 6,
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
        // whatever boardCols is, so a board wider than 7 would overlap rows.
        graphics.setClip(boardOriginX, boardOriginY,
                         boardCols << 5, boardRows << 5);

        int cIdx;
        int sel = cursorCol + cursorRow3 * LINK_WIDTH;
        for (int row = 0; row < boardRows; row++) {
            cIdx = row * LINK_WIDTH;
            for (int col = 0; col < boardCols; col++) {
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
            int secondX = boardOriginX + cellX[animTicks];
            int secondY = boardOriginY + cellY[animTicks];

            drawCellSprite(graphics, lastBlockA, firstX, firstY);
            drawCellSprite(graphics, animTicks, secondX, secondY);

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

            drawCell(graphics, tiles[animTicks], secondX, secondY, false);
            drawTileMarker(graphics, tiles[animTicks], secondX, secondY);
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
        if (((flags[gameMode] && backdropId > 0) ||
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
                GameLogic.flashTimer = boardCols - 1;
                GameLogic.hintRow = boardRows - 1;

                spawnCellEffect(GameLogic.flashTimer, GameLogic.hintRow);
            } else {
                // First phase: the start column moves left to 1, and each diagonal walks right and
                // up from the bottom row.
                if (GameLogic.flashTimer > 0) {
                    int x1 = GameLogic.flashTimer;

                    for (int x = x1; x < boardCols; x++) {
                        spawnCellEffect(x, GameLogic.hintRow);
                        GameLogic.hintRow--;
                    }
                    GameLogic.flashTimer--;
                    GameLogic.hintRow = boardRows - 1;
                } else {
                    // Second phase: the start column stays 0 and the start row moves up. When row
                    // 0 is done the sweep ends, and the next wait becomes 196 + 14 * randomInt(3),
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
                        fadeStart = 196 + randomInt(3) * 14;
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
            for (int row = 0; row < boardRows; row++) {
                int x = 0;
                for (int col = 0; col < boardCols; col++) {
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
                n = randomInt(n);

                // x starts at -1, so ++x equals the chosen rank n on the (n+1)th candidate.
                int x = -1;
                int x1 = 0;
                for (int y1 = 0; y1 < boardRows; y1++) {
                    int col;
                    for (col = 0; col < boardCols; col++) {
                        if (!(cellBonuses[x1 + col] == 256 ||
                              cellBonuses[x1 + col] == EM_FLASH_COLOR ||
                              cellBonuses[x1 + col] == SPAWN_FADE_COLOR) ||
                            n != ++x) {
                            continue;
                        }
                        break;
                    }
                    if (col != boardCols) {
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
        drawOverlay();
        screenGraphics.setClip(cx, cy, cw, ch);
    }
    private static void refreshText() {
        if (clockTicks != hoverTile) {
            if (hoverTile != -1) {
                // Measures the text still on screen before currentText is replaced, so the erase
                // covers exactly the old string. hoverTile -1 means nothing has been drawn yet.
                buttonFont.measureText(currentText);
                if (gameMode == MODE_TAG) {
                    drawClipped(3, 11, SpriteSheet.textWidth, SpriteSheet.textHeight);
                } else {
                    drawClipped(236 - SpriteSheet.textWidth, 318 - SpriteSheet.textHeight,
                                SpriteSheet.textWidth, SpriteSheet.textHeight);
                }
            }
            currentText = formatAmount(clockTicks);
            if (gameMode == MODE_TAG) {
                // Anchor 20 is TOP | LEFT and 40 is BOTTOM | RIGHT in MIDP Graphics.
                buttonFont.drawText(screenGraphics, currentText, 3, 3, 20);
            } else {
                buttonFont.drawText(screenGraphics, currentText, 236, 318, 40);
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
            ss.drawText(graphics, name, x, c, 20);
        }
        if (bulletCount - particleIndex != 0) {
            String substring = name.substring(particleIndex, bulletCount);
            String substring2;

            if (!(substring2 =
                  name.substring(0, particleIndex)).equals("")) {
                ss.measureText(substring2);
                x += SpriteSheet.textWidth - 1;
            }
            ss.drawText(graphics, substring, x, c, 20);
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
    private static boolean stepCellMotion(int step) {
        int cIdx;
        boolean moved = false;

        for (int r = 0; r < boardRows; r++) {
            cIdx = r * LINK_WIDTH;
            for (int col = 0; col < boardCols; col++) {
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

        for (int r = 0; r < boardRows; r++) {
            cIdx = r * LINK_WIDTH;
            for (int col = 0; col < boardCols; col++) {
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
                                        int limit = boardRows * boardCols / colorCount;
                                        int tries = 0;
                                        int[] counts = new int[6];
                                        System.arraycopy(chan, 0, counts, 0, 6);
                                        if (gameMode == 3) {
                                            counts[reducedColor] /= 2;
                                        }
                                        int candidate;
                                        boolean accepted;
                                        // retry until the new tile makes no match and its colour is not overused
                                        do {
                                            candidate = colorPool[randomInt(colorCount)];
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

                            for (int row = boardRows - 1; row >= 0; row--) {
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
                if (col == boardCols - 1) {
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
                if (row == boardRows - 1) {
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
}
