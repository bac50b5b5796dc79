package app.sprite;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameLogic extends Canvas implements SellaNia.TextPainter, Runnable {

    // x positions of the five slot icons in the top bar
    private static int[] slotIconX = {15, 31, 48, 64, 80};
    private static int[] colorKeys = {236, 114, 71, 246, 105, 85, 143, 66};
    private static int[] bonusValues;
    private static byte[] levelData;
    // per game mode: whether the timer bar is drawn
    private static boolean[] flags;
    private static boolean[] modeFlags;
    private static int[] highScores;
    private static int[] scoreSteps;
    private static GameLogic instance;
    private static boolean paused;
    private static Image background;
    private static Graphics bufferGraphics;
    private static int frameCounter;
    private static int elapsed;
    private static int[] spriteIds;
    private static int[] spriteX;
    private static int[] spriteY;
    private static int[] spriteDx;
    private static int[] spriteDy;
    private static int[] spriteFrames;
    private static int[] spriteTimers;
    private static int[] spriteStates;
    private static int[] spriteFlags;
    private static int[] spriteTypes;
    private static int[][] grid;
    private static int scrollX;
    private static int scrollY;
    private static int scrollMin;
    private static int scrollMax;
    private static Entity firstEntity;
    private static Entity secondEntity;
    private static int panelY;
    private static int lvNumber;
    private static boolean won;
    private static int[] colX;
    private static int[] rowY;
    private static int boardCols;
    private static int boardRows;
    /**
     * Cell values: the low 8 bits are the tile type, and bits 4096 and 32768 are flags tested by
     * the drawing code.
     */
    private static int[] tiles;
    private static int[] cellBonuses;
    private static int[] cellDepths;
    private static int[] tileStates;
    private static int[] cellX;
    private static int[] cellY;
    private static int[] startX;
    private static int[] startY;
    private static int[] cooldowns;
    private static int[] slotValues;
    private static int[] shownIconFrames;
    private static int[] frameXs;
    private static int boardOriginX;
    private static int boardOriginY;
    private static int dynPeak;
    private static int state;
    private static int subState;
    private static int gameMode;
    private static int dragStartX;
    private static int dragStartY;
    private static int levelNumber;
    static int clockTicks;
    private static int hoverTile;
    private static String currentText;
    private static int targetScore;
    private static int timer;
    private static int step;
    private static int stepLimit;
    private static int targetType;
    private static int deltaTime;
    private static int quiet;
    private static int fillRow;
    private static String levelLabel;
    private static String placedLabel;
    private static boolean canUnlock;
    private static int backdropId;
    private static int bonusMax;
    private static int lockedTile;
    private static int trickReplacement;
    private static int barTarget;
    private static int[] stagger;
    private static int[] targetRow;
    private static int bestCombo;
    private static int chordIndex;
    private static int baseY;
    private static int beatCount;
    private static int emitCount;
    private static int placedCount;
    private static int lastPlaced;
    private static int moves;
    private static boolean cacheDirty;
    private static SpriteSheet[] backdrops;
    private static int redrawOverlay;
    private static int redrawAll;
    private static SpriteSheet font;
    private static SpriteSheet buttonFont;
    private static SpriteSheet messageFont;
    private static SpriteSheet[] sprites;

    // Start positions of the 49 cells for the given entry transition.
    private static void setLayout(int layout) {
        switch (layout) {
        case 0: {
            for (int i = 0; i < 49; i++) {
                startX[i] = mirrorX(864) - 320;
                startY[i] = mirrorX(864) - 320;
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
                startX[i] = mirrorX(192);
                startY[i] = mirrorX(192);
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
        for (int yi = 0; yi < boardRows; yi++) {
            int px = boardOriginX;
            for (int xi = 0; xi < boardCols; xi++) {
                int counter = xi + yi * 7;
                // A type 26 cell with a bonus from 0 to 4 gets the bonus icon centred on it; any
                // other bonus value shows backdrop frame 1 instead.
                if (tiles[counter] == 26) {
                    if (cellBonuses[counter] >= 0 && cellBonuses[counter] < 5) {
                        drawCellSprite(bufferGraphics, counter, px, py);
                        sprites[34].drawFrame(bufferGraphics, cellBonuses[counter], px + 16, py + 16, 0, 0, 0);
                    }
                    if (cellBonuses[counter] < 0 || cellBonuses[counter] >= 5) {
                        backdrops[0].drawFrame(bufferGraphics, 1, px, py, 0, 0, 0);
                    }
                } else if (state != 35 || (tiles[counter] & 32768) == 0) {
                    drawCellSprite(bufferGraphics, counter, px, py);
                }

                px += 32;
            }

            py += 32;
        }
    }

    private static void layoutBoard() {
        // Centres the board on (120, 171); with 7 columns and 7 rows the origin is (8, 59).
        boardOriginX = 120 - (boardCols << 5) / 2;
        boardOriginY = 171 - (boardRows << 5) / 2;

        drawBackground();

        // In mode 5, every cell shows sheet 35: frame 9 when bit 32768 is set, frame 0 otherwise.
        if (gameMode == 5) {
            int py = boardOriginY;
            for (int yi = 0; yi < boardRows; yi++) {
                int px = boardOriginX;
                for (int xi = 0; xi < boardCols; xi++) {
                    int slot = xi + yi * 7;
                    int frame = (tiles[slot] & 32768) != 0 ? 9 : 0;
                    sprites[35].drawFrame(bufferGraphics, frame, px, py, 0, 0, 0);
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
        // Board arrays always use a row stride of 7, whatever boardCols is, so cell (column j, row
        // i) lives at index i * 7 + j.
        for (int i = 0, y = 0; i < boardRows; i++, y += 7) {
            for (int j = 0, index = y; j < boardCols; j++, index++) {
                // A cell at rest whose type still matches cellDepths and whose state is 2 gets its
                // tile painted into the buffer and moves to state 1. A moving or changed cell in
                // state 1 has its background repainted and goes back to state 2. Each cell is
                // touched only when it changes.
                if (cellX[index] == colX[j] && cellY[index] == rowY[i] && cellDepths[index] == tiles[index]) {
                    if (tileStates[index] == 2) {
                        int px = boardOriginX + colX[j] + 16;
                        int py = boardOriginY + rowY[i] + 16;
                        if (tiles[index] == 26 && cellBonuses[index] >= 0 && cellBonuses[index] < 5) {
                            sprites[34].drawFrame(bufferGraphics, cellBonuses[index], px, py, 0, 0, 0);
                        }
                        // The cell at dragStartX and cells with bit 4096 are never baked into the
                        // buffer and stay in state 2.
                        if (index != dragStartX && (tiles[index] & 4096) == 0) {
                            drawCell(g, tiles[index], px, py, false);
                            tileStates[index] = 1;
                        }
                    }
                } else if (tileStates[index] == 1 && tiles[index] != 26) {
                    drawCellSprite(g, index, boardOriginX + colX[j], boardOriginY + rowY[i]);
                    tileStates[index] = 2;
                }
            }
        }
    }

    private static void paintScreen(Graphics g) {
        // A full redraw rebuilds the buffer and resets every record of what the HUD last drew, so
        // drawHud repaints everything instead of skipping the parts that look unchanged.
        if (redrawAll != 0) {
            layoutBoard();
            redrawOverlay = -1;
            for (int i = 0; i < 5; i++) {
                slotValues[i] = 0;
                shownIconFrames[i] = -1;
            }
        }
        if (redrawAll != 0) {
            hoverTile = -1;
            lastPlaced = -1;
        }

        switch (state) {
        case 8: {
            paintScoreboard(g);
            break;
        }
        case 17: {
            Graphics temp = g;
            // Changed cells go into the buffer before the buffer is copied to the screen, so this
            // frame already shows them.
            drawChangedCells(bufferGraphics);
            temp.drawImage(background, 0, 0, 0);
            drawBoard(temp);
            cacheDirty = true;
            drawWorld(temp);
            redrawAll = 0;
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

            if (dragStartX != -1) {
                drawCell(temp, tiles[dragStartX], boardOriginX + cellX[dragStartX] + 16, boardOriginY + cellY[dragStartX] + 16, false);
            }
            if (dragStartY != -1) {
                drawCell(temp, tiles[dragStartY], boardOriginX + cellX[dragStartY] + 16, boardOriginY + cellY[dragStartY] + 16, false);
            }

            if (emitCount == 0) {
                cacheDirty = false;
            } else {
                cacheDirty = true;
            }

            drawWorld(temp);
            drawCursors(temp);
            drawEffects(temp);

            redrawAll = 0;
            break;
        }
        case 36: {
            Graphics temp = g;
            if (redrawAll != 0) {
                redrawAll = 0;

                int score;
                // A moves count of 0 would divide by zero, so the score is 0 in that case.
                if (moves == 0) {
                    score = 0;
                } else {
                    // The score is half the cell count over moves, as a percentage: a 7 by 7 board
                    // gives 24 * 100 = 2400, and 30 moves score 80.
                    score = (boardCols * boardRows / 2) * 100 / moves;
                }
                // beatCount only ever rises, and only when the round was not won.
                if (!won && score > beatCount) {
                    beatCount = score;
                }

                drawBackground();
                chordIndex = 0;

                drawPanelBody(bufferGraphics, 133, 54, true, font, lookupText(0, 87), true);

                baseY = panelY + 10;
                // Result rows are 17 pixels apart, counted by chordIndex from panelY + 10.
                drawRow(baseY + chordIndex * 17, 180, score + "%");
                chordIndex++;
                drawRow(baseY + chordIndex * 17, 181, formatTime(240 - backdropId, false));
                chordIndex++;
            }
            if (redrawOverlay != 0) {
                redrawOverlay = 0;
                temp.drawImage(background, 0, 0, 0);
                drawLabel(temp, font, lookupText(0, 79), 1);
            }
            break;
        }
        case 45: {
            drawMessage(g);
            break;
        }
        case 46: {
            Graphics temp = g;
            if (redrawOverlay != 0) {
                applyClip(bufferGraphics);
                drawHitboxes(bufferGraphics);
                sprites[21].drawFrame(bufferGraphics, 0, 0, 0, 0, 0, 0);
                bufferGraphics.setClip(0, 0, 240, 320);

                String str = null;
                redrawOverlay = 0;
                if (subState == 0) {
                    str = lookupText(0, 345);
                }

                // wrap runs twice: first to size the panel from lineCount, then to get the line
                // lengths for drawing. The spacing of 18 applies to both runs, and the font's own
                // spacing is restored afterwards.
                int save = messageFont.getSpacing();
                messageFont.setSpacing(18);
                messageFont.wrap(str, 216);

                // There are 34 pixels of padding above and below the text. For example, 3 lines of
                // height 12 give 34 + 36 + 36 + 34 = 140, and the panel is centred on y 171.
                int height = 34 + ((SpriteSheet.lineCount[0] * SpriteSheet.lineHeight) + (SpriteSheet.lineCount[0] - 1) * messageFont.getSpacing()) + 34;
                drawPanelFull(bufferGraphics, 171 - (height >> 1), height, false, null, null, false, true);

                short[] lineLen = messageFont.wrap(str, 216);
                messageFont.drawLines(bufferGraphics, str, lineLen, 120, 165, 0, -1, 3);
                messageFont.setSpacing(save);
            }

            temp.drawImage(background, 0, 0, 0);

            drawLabel(temp, font, lookupText(0, 79), 1);
            drawEffects(temp);
            break;
        }
        default: {
            drawChangedCells(bufferGraphics);
            drawHud();
            redrawAll = 0;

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
        buttonFont.setStyle(1);

        switch (gameMode) {
        case 1: {
            // backdropId never exceeds bonusMax, which keeps barTarget at or below 1000.
            if (backdropId > bonusMax) {
                backdropId = bonusMax;
            }

            if (redrawAll != 0 || hoverTile == -1) {
                String s = lookupText(0, 338) + " " + formatAmount(targetScore);
                buttonFont.drawString(bufferGraphics, s, 4, 2, 20);
            }

            refreshText();
            break;
        }
        case 0: {
            Graphics g = bufferGraphics;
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
                    int x = slotIconX[i];
                    sprites[34].drawFrame(g, frame, x, 13, 0, 0, 0);
                }
            }
            refreshText();
            break;
        }
        case 5: {
            if (placedCount != lastPlaced) {
                String s = placedCount + "/" + (emitCount + placedCount);

                if (lastPlaced != -1) {
                    buttonFont.measure(placedLabel);
                    sprites[7].drawFrame(bufferGraphics, 7, 120, 160, 0, 0, 0);
                }
                placedLabel = s;
                buttonFont.drawString(bufferGraphics, placedLabel, 4, 2, 20);
                lastPlaced = placedCount;
            }
            break;
        }
        case 2: {
            // After a full redraw, a fillRow of 0 forces one pass that draws the bar.
            if (redrawAll != 0 && fillRow < 0) {
                fillRow = 0;
            }

            boolean drawn = false;
            if (fillRow >= 0) {
                drawn = true;

                sprites[7].drawFrame(bufferGraphics, 7, 120, 160, 0, 0, 0);
                sprites[6].drawFrame(bufferGraphics, 34, 16, 5, 0, 0, 0);
                // fillRow counts down, so the frame index counts up: with 8 frames, fillRow 7
                // shows frame 0 and fillRow 0 shows frame 7.
                sprites[35].drawAnimFrame(bufferGraphics, 0, sprites[35].frameCount(0) - fillRow - 1, 16, 5, 0, 0, 0);
                fillRow--;
            } else if (step != timer) {
                sprites[6].drawFrame(bufferGraphics, 34, 16, 5, 0, 0, 0);
                sprites[35].drawAnimFrame(bufferGraphics, 0, sprites[35].frameCount(0) - fillRow - 1, 16, 5, 0, 0, 0);
            }
            if (step != timer || drawn) {
                // step moves one unit toward timer only after a full animation, and then the
                // animation restarts from its first frame.
                if (step < timer && fillRow == -1) {
                    step++;
                    fillRow = sprites[35].frameCount(0) - 1;
                }
                buttonFont.drawString(bufferGraphics, Integer.toString(stepLimit - step), 32, 20, 3);
                buttonFont.drawString(bufferGraphics, lookupText(0, 85), 54, 2, 20);
            }
            refreshText();
            break;
        }
        case 3: {
            if (redrawAll != 0 && fillRow < 0) {
                fillRow = 0;
            }

            boolean drawn = false;
            if (fillRow >= 0 || quiet != targetRow[targetType]) {
                sprites[7].drawFrame(bufferGraphics, 7, 120, 160, 0, 0, 0);
                sprites[6].drawFrame(bufferGraphics, 34, 16, 5, 0, 0, 0);
                sprites[35].drawFrame(bufferGraphics, 0, 16, 5, 0, 0, 0);
                int frame = fillRow < 0 ? 0 : fillRow;
                sprites[40 + targetType].drawAnimFrame(bufferGraphics, 1, frame, 32, 21, 0, 0, 0);
                if (fillRow >= 0) {
                    fillRow--;
                }
                drawn = true;
            }

            if (redrawAll != 0 || drawn) {
                // quiet climbs by one every second frame, up to the smaller of
                // targetRow[targetType] and deltaTime. Each rise replays the target type's
                // animation from its last frame down.
                if (quiet < targetRow[targetType] && quiet < deltaTime && frameCounter % 2 == 0) {
                    quiet++;
                    if (fillRow == -1) {
                        fillRow = sprites[40 + targetType].frameCount(1) - 1;
                    }
                }
                buttonFont.measure("  " + quiet + "/" + deltaTime);
                buttonFont.drawString(bufferGraphics, quiet + "/" + deltaTime, 54, 2, 20);
            }
            refreshText();
            break;
        }
        case 4: {
            if (redrawAll != 0) {
                paintBanner(bufferGraphics);
            }
            break;
        }
        case 7: {
            if ((redrawAll != 0 || hoverTile == -1) && bestCombo > 0) {
                sprites[7].drawFrame(bufferGraphics, 7, 120, 160, 0, 0, 0);
                buttonFont.drawString(bufferGraphics, lookupText(0, 82) + " " + formatAmount(bestCombo), 4, 2, 20);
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
                    font.measure(currentText);
                    // The clock is right-aligned at x 237 (24 is TOP | RIGHT), so the old text's
                    // width gives the box to clear ending there.
                    drawClipped(237 - SpriteSheet.textWidth, 3, SpriteSheet.textWidth, SpriteSheet.lineHeight);
                }

                // The style is saved because the bottom line is drawn in style 0, and it is
                // restored afterwards.
                int change = font.getStyle();
                currentText = formatAmount(clockTicks);
                font.drawString(bufferGraphics, currentText, 237, 3, 24);
                String lvWord = lookupText(0, 80) + " " + Integer.toString(levelNumber + 1);
                if (!lvWord.equals(levelLabel)) {
                    if (hoverTile != -1) {
                        font.measure(levelLabel);
                        drawClipped(3, 11, SpriteSheet.textWidth, SpriteSheet.lineHeight);
                    }
                    levelLabel = lvWord;
                    font.drawString(bufferGraphics, levelLabel, 3, 3, 20);
                    font.setStyle(0);
                    font.drawString(bufferGraphics, formatAmount(frameXs[lvNumber + 1]), 237, 317, 40);
                } else if (hoverTile == -1) {
                    font.drawString(bufferGraphics, levelLabel, 3, 3, 20);
                    font.setStyle(0);
                    font.drawString(bufferGraphics, formatAmount(frameXs[lvNumber + 1]), 237, 317, 40);
                }
                hoverTile = clockTicks;
                font.setStyle(change);
            }
            break;
        }
        }

        if (flags[gameMode]) {
            // barTarget is backdropId in per mille of bonusMax, so bonusMax must not be 0 here.
            // Below 142 (for example, 80 of 600 gives 133), the effect plays on every HUD pass
            // until canUnlock, state 7 or isPlayerReady stops it.
            if ((barTarget = (backdropId * 1000) / bonusMax) < 142 && !canUnlock && state != 7 && !isPlayerReady()) {
                playEffect(-1, 1);
            }

            switch (gameMode) {
            case 5: {
                drawTimerBar(bufferGraphics, (byte) 2);
                break;
            }
            case 8: {
                drawTimerBar(bufferGraphics, (byte) 1);
                break;
            }
            default:
                drawTimerBar(bufferGraphics, (byte) 0);
                break;
            }
        }
        // The HUD always leaves buttonFont in style 0, whatever a mode set.
        buttonFont.setStyle(0);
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
            // Type 21 steps through stagger, one entry per 4 frames. dynPeak must be above 0 and
            // no larger than stagger's length.
            mode = stagger[(frameCounter / 4) % dynPeak];
        }

        if (mode >= 0 && mode < 6) {
            if (drawOnImage || (type & 4096) != 0) {
                sprites[40 + mode].drawAnimFrame(g, 1, frameCounter % 12, posX, posY, 0, 0, 0);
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
}
