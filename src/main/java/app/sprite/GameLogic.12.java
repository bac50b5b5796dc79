package app.sprite;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Game canvas whose state is all static. The board is a 7x7 array indexed col + row * 7, and
 * boardWidth and boardHeight bound the playable part of it.
 */
public final class GameLogic extends Canvas implements SellaNia.TextPainter, Runnable
{
    private static int[] stepValues = {15, 31, 48, 64, 80};
    private static int[] paletteBytes = {236, 114, 71, 246, 105, 85, 143, 66};
    private static int[] valueTable;
    private static boolean[] flags;
    private static int[] counters;
    private static GameLogic instance;
    private static boolean busy;
    private static Image backBuffer;
    private static Graphics backGraphics;
    private static int[] rowOffsets;
    private static int[] columnOffsets;
    private static int[] cellValues;
    private static int[] scoreTable;
    private static int[][] moveTable;
    private static boolean stateChanging;
    private static int frameCount;
    private static int tickCount;
    private static int keyCode;
    private static int keyState;
    private static Sprite firstSprite;
    private static Sprite lastSprite;
    private static int gameMode;
    private static int completedModes;
    private static int modeFlags;
    private static Sprite freeSprite;
    private static int panelX;
    private static int panelWidth;
    private static int panelY;
    private static int panelHeight;
    private static byte[] challengeDone;
    private static int challengeIndex;
    private static boolean compactText;
    private static int lastChallenge;
    private static int[] columnX;
    private static int[] rowY;
    private static int boardWidth;
    private static int boardHeight;
    /**
     * The low byte is a color from 0 to 5, 25 for a cleared cell or 26 for a cell off the board.
     * Bits 3840 make the tile blast a 3x3 area, and bit 4096 makes it blast a line.
     */
    private static int[] tiles;
    private static int[] matchMask;
    private static int[] matchTotals;
    private static int[] tileOffsets;
    private static int[] layout;
    private static byte[] tileVisible;
    private static byte[] explodeOrder;
    private static byte[] explodeDelay;
    private static byte[] specialEffect;
    private static int[] tileTimers;
    private static int fillIndex;
    private static int[] displayTiles;
    private static int[] dirtyCells;
    private static int[] tileX;
    private static int[] tileY;
    private static int[] targetX;
    private static int[] targetY;
    private static int[] challengeGoals;
    private static int boardX;
    private static int boardY;
    private static int colorCount;
    private static int state;
    private static int nextState;
    private static int introPage;
    private static int levelType;
    private static int matchScore;
    private static int[] bonusTable;
    private static int levelIndex;
    static int scoreTotal;
    static int lastScore;
    static boolean resetLastScore;
    private static int roundScore;
    private static int targetScore;
    private static int bonusCounter;
    private static int targetColor;
    private static int targetCount;
    private static boolean goalReached;
    private static boolean selectionActive;
    private static int possibleMoves;
    private static int[] colorTable;
    private static int comboMultiplier;
    private static int pendingScore;
    private static int blastLeft;
    private static int blastRight;
    private static int blastTop;
    private static int blastBottom;
    private static byte explodeStep;
    private static int bonusMultiplier;
    private static int basicProgress;
    private static int scoreProgress;
    private static int clearProgress;
    private static byte[] colorGoalsDone;
    private static int colorProgress;
    private static int speedProgress;
    private static int puzzleProgress;
    private static boolean orderExplosions;
    private static int[] colorCounts;
    private static int[] spawnedColors;
    private static int[] clearedColors;
    private static int[] comboColors;
    private static int chainCount;
    private static int clearedThisMove;
    private static int[] totalClearedColors;
    private static int clearedThisLevel;
    private static int lineBlasts;
    private static int bombBlasts;
    private static int clearedTotal;
    private static int bombProgress;
    private static int inputPending;
    private static int redrawPanel;
    private static int redrawOverlay;
    private static BitmapFont mainFont;
    private static BitmapFont smallFont;
    private static BitmapFont titleFont;
    private static BitmapFont[] images;
    private static BitmapFont tileGraphics;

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
    private static void generateBoard() {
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
                            tiles[cell] = colorTable[mirrorX(colorCount)];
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
                        if (matchTotals[col + row * 7] == 0 && findMatch(col, row)) {
                            roundScore += matchScore;

                            for (int index = 0; index < 49; index++) {
                                matchTotals[index] += matchMask[index];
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

                refillBoard();
            } while (roundScore != 0);

            findPossibleMoves();
        } while (possibleMoves == 0);

        // Current and target positions both start at the grid slot, so no tile slides in.
        for (int row = 0; row < 7; row++) {
            for (int col = 0; col < 7; col++) {
                int cell = col + row * 7;
                tileX[cell] = columnX[col];
                tileY[cell] = rowY[row];
                targetX[cell] = columnX[col];
                targetY[cell] = rowY[row];
            }
        }

        for (int cell = 0; cell < 49; cell++) {
            displayTiles[cell] = tiles[cell];
            dirtyCells[cell] = 2;
            tileOffsets[cell] = 0;
            // In state 17 the visibility and timers of each tile are left as they were.
            if (state != 17) {
                tileVisible[cell] = 1;
                tileTimers[cell] = 0;
            }
        }

        // bonusCounter carries over only when levelType is 2 and the state is 17.
        if (levelType != 2 || state != 17) {
            bonusCounter = 0;
        }

        selectionActive = false;
        possibleMoves = 0;
    }

    private static void advanceIntro() {
        if (inputPending != 0) {
            introPage++;
            // A value of -1 forces the panel and overlay to redraw in full.
            redrawPanel = -1;
            redrawOverlay = -1;

            for (int cell = 0; cell < 49; cell++) {
                dirtyCells[cell] = 2;
            }

            // After two pages the intro hands control back to nextState.
            if (introPage == 2) {
                state = nextState;
                introPage = 0;
                redrawOverlay = -1;

                for (int cell = 0; cell < 49; cell++) {
                    dirtyCells[cell] = 2;
                }

                if (levelType == 8 && gameMode == 0) {
                    playEffect(0, 1);
                }
            }

            stateChanging = false;
        }
    }

    // Draws the level introduction panel: the level number, the goal text and an optional header.
    private static void randomize(Graphics graphics) {
        if (redrawPanel != 0) {
            String subheader = null;
            String world = null;
            String header = null;
            layoutBoard();
            drawGrid();

            for (int cell = 0; cell < 49; cell++) {
                dirtyCells[cell] = 2;
            }

            drawChangedCells(backGraphics);
            drawHud();
            redrawPanel = 0;
            redrawOverlay = 0;
            if (introPage == 0) {
                switch (levelType) {
                    case 0:
                        header = getText(0, 10);
                        // Bit levelType of completedModes marks a finished mode. A zero progress
                        // value selects a first-time text instead. With neither, page 0 is
                        // skipped.
                        if ((completedModes & 1) != 0) {
                            world = getText(0, 123);
                            break;
                        }

                        if (basicProgress == 0) {
                            world = getText(0, 202);
                        }
                        break;
                    case 1:
                        header = getText(0, 11);
                        if ((completedModes & 1 << 1) != 0) {
                            world = getText(0, 124);
                            break;
                        }

                        if (scoreProgress == 0) {
                            world = getText(0, 203);
                        }
                        break;
                    case 2:
                        header = getText(0, 12);
                        if ((completedModes & 1 << 2) != 0) {
                            world = getText(0, 125);
                            break;
                        }

                        if (clearProgress == 0) {
                            world = getText(0, 204);
                        }
                        break;
                    case 3:
                        header = getText(0, 13);
                        if ((completedModes & 1 << 3) != 0) {
                            world = getText(0, 126);
                            break;
                        }

                        if (colorProgress == 0) {
                            world = getText(0, 205);
                        }
                        break;
                    case 4:
                        header = getText(0, 14);
                        if ((completedModes & 1 << 4) != 0) {
                            world = getText(0, 127);
                            break;
                        }

                        if (speedProgress == 0) {
                            world = getText(0, 206);
                        }
                        break;
                    case 5:
                        header = getText(0, 15);
                        if ((completedModes & 1 << 5) != 0) {
                            world = getText(0, 128);
                            break;
                        }

                        if (bombProgress == 0) {
                            world = getText(0, 207);
                        }
                        break;
                    case 6:
                        header = getText(0, 16);
                        if ((completedModes & 1 << 6) != 0) {
                            world = getText(0, 122);
                            break;
                        }

                        if (puzzleProgress == 0) {
                            world = getText(0, 116);
                        }
                        break;
                    case 7:
                    default:
                        break;
                    case 8:
                        if (challengeIndex == lastChallenge && challengeDone[challengeIndex] == 1) {
                            header = getText(0, 3);
                            world = getText(0, 121);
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
                if (levelType != 7) {
                    subheader = new StringBuffer().append(getText(0, 81)).append(" ").append(Integer.toString(levelIndex + 1)).toString();
                }

                switch (levelType) {
                    case 0:
                        world = getText(0, 109);
                        break;
                    case 1: {
                        String template = getText(0, 110);
                        // The template must contain a '*'. With indexOf returning -1, substring(0,
                        // -1) would throw. With targetScore 5000, "Get * points" becomes "Get 5000
                        // points".
                        int starIndex = template.indexOf('*');
                        world = new StringBuffer().append(template.substring(0, starIndex)).append(targetScore)
                                .append(template.substring(starIndex + 1)).toString();
                        break;
                    }
                    case 2:
                        world = getText(0, 119);
                        break;
                    case 3: {
                        String template = getText(0, 118);
                        int starIndex = template.indexOf('*');
                        world = new StringBuffer().append(template.substring(0, starIndex)).append(targetCount)
                                .append(template.substring(starIndex + 1)).toString();
                        break;
                    }
                    case 4:
                        world = getText(0, 113);
                        break;
                    case 5:
                        world = getText(0, 120);
                        break;
                    case 6: {
                        String template = getText(0, 114);
                        // Bit puzzleProgress of the mask selects text 115 over 114. Java masks the
                        // shift count to 5 bits, so values of 32 and above wrap.
                        if (gameMode == 2 && (0x5ca & 1 << puzzleProgress) != 0) {
                            template = getText(0, 115);
                        } else if ((gameMode == 5 || gameMode == 6) && (0xfce & 1 << puzzleProgress) != 0) {
                            template = getText(0, 115);
                        }

                        int starIndex = template.indexOf('*');
                        String entry = getText(0, 209 + puzzleProgress);
                        // The entry must contain ':' (char 58). Only the part before it is shown.
                        String name = entry.substring(0, entry.indexOf(58));
                        world = new StringBuffer().append(template.substring(0, starIndex)).append(name)
                                .append(template.substring(starIndex + 1)).toString();
                        break;
                    }
                    case 7:
                        header = getText(0, 17);
                        world = getText(0, 112);
                        break;
                    case 8:
                        world = new StringBuffer().append(getText(0, 339)).append(" ").append(formatAmount(challengeGoals[challengeIndex + 1])).toString();
                        break;
                    default:
                        break;
                }
            }

            int savedSpacing = mainFont.getLineSpacing();
            // Height is measured with line spacing 3, and the text is drawn with the same spacing.
            // The saved value is restored at the end, so other text keeps its own spacing.
            mainFont.setLineSpacing(3);
            int worldY = 0;
            int height = 34;
            if (subheader != null) {
                titleFont.wrap(subheader, 216);
                // Panel height is 34 of top padding plus the wrapped text. For example, 2 lines
                // with charHeight 16 and spacing 3 give 34 + 2 * 16 + 1 * 3 = 69. wrappedLines is
                // static and holds only the result of the latest wrap call.
                height = 34 + (BitmapFont.wrappedLines[0] * BitmapFont.charHeight + (BitmapFont.wrappedLines[0] - 1) * titleFont.getLineSpacing());
            }

            if (world != null) {
                if (subheader != null) {
                    height += 20;
                }

                worldY = height;
                if (compactText && subheader != null) {
                    smallFont.wrap(world, 216);
                    height += BitmapFont.wrappedLines[0] * BitmapFont.charHeight + (BitmapFont.wrappedLines[0] - 1) * smallFont.getLineSpacing();
                } else {
                    mainFont.wrap(world, 216);
                    height += BitmapFont.wrappedLines[0] * BitmapFont.charHeight + (BitmapFont.wrappedLines[0] - 1) * mainFont.getLineSpacing();
                }
            }

            height += 34;
            // The panel is centred on y = 171. A height of 139 gives halfHeight 69 and a top edge
            // at 102.
            int halfHeight = height >> 1;
            if (header == null) {
                drawPanelFull(backGraphics, 171 - halfHeight, height, false, null,
                        null, false
                        , true);
            } else {
                drawPanelFull(backGraphics, 171 - halfHeight, height, true, mainFont, header, false, true);
            }

            if (subheader != null) {
                // wrap runs again here to get the line breaks for drawing. The first pass served
                // only to measure the height.
                short[] lineBreaks = titleFont.wrap(subheader, 216);
                // Anchor 17 is HCENTER | TOP, so the text is centred on x = 120 within the
                // 216-pixel wrap width.
                titleFont.drawWrapped(backGraphics, subheader, lineBreaks, 120, panelY + 34, 0, -1, 17);
            }

            if (world != null) {
                short[] lineBreaks;
                if (compactText && subheader != null) {
                    lineBreaks = smallFont.wrap(world, 216);
                    smallFont.drawWrapped(backGraphics, world, lineBreaks, 120, panelY + worldY, 0, -1, 17);
                } else {
                    lineBreaks = mainFont.wrap(world, 216);
                    mainFont.drawWrapped(backGraphics, world, lineBreaks, 120, panelY + worldY, 0, -1, 17);
                }
            }

            mainFont.setLineSpacing(savedSpacing);
        }

        // The panel is rendered to backBuffer only when redrawPanel is set. Every call still blits
        // the buffer and the soft key.
        graphics.drawImage(backBuffer, 0, 0, 0);
        drawSoftKey(graphics, mainFont, getText(0, 79), 1);
        anMethod(graphics);
    }

    private static void processState() {
        switch (state) {
            default:
                updateState();
                break;
            case 35:
                startLevel();
                // nextState keeps the state that startLevel left, and advanceIntro restores it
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
        // Only the target color in levelType 3 spawns a sprite. It starts at the tile centre, 16
        // pixels into a 32-pixel tile.
        if (levelType == 3 && color == targetColor) {
            int x = boardX + tileX[cell] + 16;
            int y = boardY + tileY[cell] + 16;
            Sprite sprite = new Sprite(1, tileGraphics, new int[]{0, color}, x, y, 32, 21);
            insertSprite(sprite, 0);
        }

        if (color < 6) {
            clearedTotal++;
            clearedThisMove++;
            clearedThisLevel++;
            clearedColors[color]++;
            totalClearedColors[color]++;
            // The goal counts only this level's clears of the target color. Reaching it also marks
            // entry colorProgress in colorGoalsDone.
            if (levelType == 3 && color == targetColor && clearedColors[targetColor] >= targetCount) {
                goalReached = true;
                colorGoalsDone[colorProgress] = 1;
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
                        // matchMask holds 2 for cells hit by a horizontal line or a bomb, and 1
                        // for cells hit by a vertical line.
                        matchMask[cell] = 2;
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
                        matchMask[cell] = 1;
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
                            matchMask[cell] = 2;
                            if ((tiles[cell] & 3840) != 0) {
                                floodFill(x, y, delay + 5);
                            } else if ((tiles[cell] & 4096) != 0) {
                                // The direction of a line tile caught in a bomb blast depends on
                                // mirrorX(2).
                                blastLine(x, y, mirrorX(2) != 0, delay + 5);
                            }
                        }
                    }
                }
            }
        }
    }

    // Starts the explosion of a matched cell and widens the affected area bounds.
    private static void triggerCell(int cell) {
        if (matchMask[cell] != 0) {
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
                        specialEffect[cell] = 127;
                    } else if ((tiles[cell] & 4096) != 0) {
                        blastLine(col, row, true, 5);
                        specialEffect[cell] = 127;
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
        bonusMultiplier *= multiplier;
        // The frame index is multiplier - 2, so multiplier must be at least 2. The multipliers
        // compound: 2 then 3 makes bonusMultiplier 6.
        int frame = multiplier + -2;
        Sprite sprite = new Sprite(1, new int[]{frame}, images[38], x, y);
        insertSprite(sprite, 0);
        x -= 16;
        y -= 16;
        // The second sprite sits 16 pixels up and to the left of the first.
        sprite = new Sprite(1, new int[]{1}, images[39], x, y);
        insertSprite(sprite, 0);
    }

    private static void awardPoints(int points, int x, int y) {
        if (points > 0) {
            // Style 1 is set only while the sprite is built, and style 0 is restored afterwards.
            smallFont.setStyle(1);
            Sprite sprite;
            // In levelType 1 the points go only to the floating sprite. scoreTotal and lastScore
            // are not changed here.
            if (levelType == 1) {
                sprite = new Sprite(4, new int[]{points, 0, 10, 208, 304}, smallFont, x, y);
                insertSprite(sprite, 100);
            } else {
                sprite = new Sprite(2, new int[]{points, 0, 0}, smallFont, x, y);
                insertSprite(sprite, 100);
                scoreTotal += points;
                // resetLastScore makes lastScore hold only this award rather than a running sum.
                if (resetLastScore) {
                    lastScore = points;
                } else {
                    lastScore += points;
                }
            }

            smallFont.setStyle(0);
        }
    }

}
