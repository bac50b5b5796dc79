package app.sprite;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * All board arrays hold a fixed 7 by 7 grid of 49 cells indexed x + y * 7. boardWidth and
 * boardHeight may be smaller, and rows keep the stride of 7 either way.
 */
public final class GameLogic extends Canvas implements SellaNia.TextPainter, Runnable {
    private static int[] stepThresholds = {15, 31, 48, 64, 80};
    private static int[] frameOffsets;
    private static boolean soundEnabled;
    private static int frameCounter;
    private static int screenMode;
    private static int[] lineWidths;
    private static int[] numberDigits;
    private static int[] scoreTable;
    private static byte keyState;
    private static int[][] layoutTable;
    private static int lastKey;
    private static boolean[] keyFlags;
    private static Player menuPlayer;
    private static Player musicPlayer;
    private static int touchX;
    private static int touchY;
    private static int touchTime;
    private static Sprite iconSprite;
    private static int loadProgress;
    private static int bonusCounter;
    private static int menuIndex;
    private static int panelY;
    private static int resultLevel;
    private static int resultScore;
    private static int titleTextId;
    private static int menuOffset;
    private static int challengeLevel;
    private static boolean endlessMode;
    private static int endlessStage;
    private static int pointerX;
    private static int pointerY;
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
    /**
     * The low byte is the tile type, and plain colours are 0 to 5. findHints reads the colour of a
     * tile with bit 0x80 as its value minus 128, and puzzle data can add 0x1000.
     */
    private static int[] tiles;
    private static int[] matchMarks;
    private static int[] fallDelays;
    /**
     * -1 is an empty cell. Level data and placeRandomSpecials store 256, 512 or 768, and mode 6
     * stores 30.
     */
    private static int[] specialTiles;
    private static byte[] tileFlags;
    private static int[] tileTimers;
    private static int tileCounter;
    private static int[] previousTiles;
    private static int[] tileStates;
    private static int[] tileX;
    private static int[] tileY;
    private static int[] targetX;
    private static int[] targetY;
    private static int[] collectCounts;
    private static int[] collectTypes;
    private static int[] challengeTimes;
    private static int colorCount;
    private static int gameState;
    private static int previousState;
    private static int stateTimer;
    private static int gameMode;
    private static int highlightX;
    private static int highlightY;
    private static int matchGroups;
    private static int matchedTiles;
    private static int[] matchLengths;
    private static int[] matchStarts;
    private static byte[] matchDirections;
    private static int matchRecordCount;
    private static int levelIndex;
    private static int chainCount;
    static int levelScore;
    private static int lastMatchedType;
    static int levelProgress;
    static boolean levelFinished;
    private static int targetScore;
    private static int filledCells;
    private static int filledBonus;
    private static int cellTotal;
    private static int targetColor;
    private static int targetColorCount;
    private static int collectedColorCount;
    private static int progressCount;
    private static boolean bonusActive;
    private static boolean bonusShown;
    /**
     * Per-cell bits mark a swap that would make a match: 1 with the left neighbour, 2 right, 4 up,
     * 8 down.
     */
    private static int[] hintFlags;
    private static boolean hintsReady;
    private static int possibleMoves;
    private static int swapTimer;
    private static int scrollX;
    private static int scrollY;
    private static int fallSpeed;
    private static int timeLimit;
    private static int timeLeft;
    private static boolean timerEnabled;
    private static int elapsedTicks;
    private static int bonusSpawnTime;
    private static int bonusTimer;
    private static int bonusX;
    private static int bonusY;
    private static int bonusKind;
    private static boolean shuffling;
    private static int scoreRate;
    private static int timeRate;
    private static int animFrame;
    private static byte[] animData;
    private static int[] scoreTargets;
    private static int[] colorTargets;
    private static int bonusCharges;
    private static int[] colorOrder;
    private static int levelReward;
    private static byte[] stageCleared;
    private static int stageLevel;
    private static byte[] scoreCleared;
    private static int scoreLevel;
    private static byte[] fillCleared;
    private static int fillLevel;
    private static byte[] colorCleared;
    private static int colorLevel;
    private static byte[] puzzleCleared;
    private static int puzzleLevel;
    private static byte[] goalCleared;
    private static int goalLevel;
    private static boolean refillEnabled;
    private static int comboScore;
    private static int moveScore;
    private static int bonusPoints;
    private static int timeBonus;
    private static int initialBonusCharges;
    private static int puzzleSelX;
    private static int puzzleSelY;
    private static boolean puzzleMode;
    private static int pendingSpecial;
    private static int effectTimer;
    private static int effectStep;
    private static int menuCursor;
    private static int dragStartX;
    private static int dragStartY;
    private static Sprite font;
    private static Sprite[] sprites;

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

    // Marks the runs through (x, y) in matchMarks and records them while matchRecordCount is not negative.
    private static boolean markMatchesAt(int x, int y) {
        int type;
        if ((type = tiles[x + y * 7] & 0xff) != 25 && (type & 0x80) == 0 && type != 21 && !isLocked(type)) {
            // Marks are cleared on each call, so only the runs through this cell are marked.
            for (int cell = 0; cell < 49; cell++) {
                matchMarks[cell] = 0;
            }
            matchedTiles = 0;
            matchGroups = 0;
            int row = y;
            int col = x;
            if (x >= 0 && col < 7 && (row >= 0 && row < 7)) {
                int index = col + row * 7;
                int current = tiles[index] & 0xff;
                if ((matchMarks[index] & 1) == 0) {
                    int start;
                    // start and end stop one past each end of the run, so the run length is end -
                    // start - 1. A run in columns 2 to 4 gives start 1 and end 5, and 5 - 1 = 4
                    // passes the > 3 test for a length of 3.
                    for (start = col; start >= 0 && current == (tiles[start + row * 7] & 0xff); start--) {}
                    int end;
                    for (end = col; end < 7 && current == (tiles[end + row * 7] & 0xff); end++) {}
                    if (end - start > 3) {
                        for (int pos = start + 1; pos < end; pos++) {
                            matchMarks[pos + row * 7] |= 1;
                        }
                        matchedTiles += end - start - 1;
                        matchGroups++;
                        if (matchRecordCount >= 0) {
                            // A record holds the first cell of the run, a direction code (2 for a
                            // row, 4 for a column) and the length. The three arrays need room for
                            // every record written before matchRecordCount is reset.
                            matchStarts[matchRecordCount] = start + row * 7 + 1;
                            matchDirections[matchRecordCount] = 2;
                            matchLengths[matchRecordCount++] = end - start - 1;
                        }
                    }
                }
                if ((matchMarks[index] & 3) == 0) {
                    int start;
                    for (start = row; start >= 0 && current == (tiles[col + start * 7] & 0xff); start--) {}
                    int end;
                    for (end = row; end < 7 && current == (tiles[col + end * 7] & 0xff); end++) {}
                    if (end - start > 3) {
                        for (int pos = start + 1; pos < end; pos++) {
                            matchMarks[col + pos * 7] |= 1;
                        }
                        matchedTiles += end - start - 1;
                        matchGroups++;
                        if (matchRecordCount >= 0) {
                            // start + 1 is the topmost row of the vertical run.
                            matchStarts[matchRecordCount] = col + (start + 1) * 7;
                            matchDirections[matchRecordCount] = 4;
                            matchLengths[matchRecordCount++] = end - start - 1;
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
        hintsReady = true;
    }

    // With start set, opens the result dialog; otherwise draws the current animation frame.
    private static void drawResultAnimation(Graphics graphics, boolean start) {
        if (start) {
            // Playback restarts from the first frame whenever the dialog opens.
            animFrame = 0;
            // In screen mode 7 a fixed title is used, and the level and score fields are passed as
            // -1.
            String title = screenMode == 7 ? getText(0, 58) : getText(0, titleTextId);
            String button = getText(0, 129);
            showDialog(160, 222, font, title, font, button, 224, 5, null, -1, false, 112, 10, screenMode != 7,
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
        setState(21);
    }

    // Puts the three special tiles on random free cells.
    private static void placeRandomSpecials() {
        // A draw that lands on a cell that is not empty is dropped without a retry, so fewer than
        // three specials may be placed.
        int first = random(boardWidth) + random(boardHeight) * 7;
        if (specialTiles[first] == -1) {
            specialTiles[first] = 256;
        }
        int second = random(boardWidth) + random(boardHeight) * 7;
        if (specialTiles[second] == -1) {
            specialTiles[second] = 512;
        }
        int third = random(boardWidth) + random(boardHeight) * 7;
        if (specialTiles[third] == -1) {
            specialTiles[third] = 768;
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
        releaseResources();
        System.gc();
        effectTimer = 0;
        effectStep = 0;
        highlightX = -1;
        highlightY = -1;
        int firstLevel = 1;
        dragStartX = -1;
        dragStartY = -1;
        lastMatchedType = -1;
        pendingSpecial = -1;
        levelScore = 0;
        bonusX = -1;
        bonusY = -1;
        bonusTimer = 0;
        // The spawn time is 196 plus a multiple of 14, e.g. random(3) = 2 gives 224.
        bonusSpawnTime = 196 + random(3) * 14;
        bonusKind = 0;
        levelProgress = 0;
        levelFinished = false;
        resetEffects();
        bonusActive = false;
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
        puzzleMode = false;
        scoreRate = 1000;
        timeRate = 1000;
        elapsedTicks = 0;
        colorCount = 6;
        stateTimer = 0;
        int initialState = 0;
        gameState = 0;
        clearEffects();
        for (int cell = 0; cell < 49; cell++) {
            specialTiles[cell] = -1;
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
                    openResource("/d8", true);
                    // Width, height, colour count, then one byte per cell.
                    byte[] data = readRecord(level, false);
                    closeResource();
                    boardWidth = data[0];
                    boardHeight = data[1];
                    setCursor(boardWidth / 2, boardHeight / 2);
                    colorCount = data[2];
                    int offset = 3;
                    // Record rows are boardWidth bytes long, while the grid keeps a stride of 7.
                    for (int y = 0; y < boardHeight; y++) {
                        for (int x = 0; x < boardWidth; x++) {
                            int index = x + y * 7;
                            specialTiles[index] = data[offset] & 0xff;
                            offset++;
                            // Record values 5, 6 and 7 become the special codes 256, 512 and 768,
                            // and 255 becomes -1, an empty cell. Other values are stored as they
                            // are.
                            if (specialTiles[index] == 5) {
                                specialTiles[index] = 256;
                            }
                            if (specialTiles[index] == 6) {
                                specialTiles[index] = 512;
                            }
                            if (specialTiles[index] == 7) {
                                specialTiles[index] = 768;
                            }
                            if (specialTiles[index] == 255) {
                                specialTiles[index] = -1;
                            }
                        }
                    }
                    for (int slot = 0; slot < 5; slot++) {
                        collectCounts[slot] = 0;
                        collectTypes[slot] = -1;
                    }
                    fillBoard();
                    break;
                }
            case 1:
                timeLimit = 120;
                scoreLevel = -1;
                if (scoreCleared[14] == 1) {
                    scoreCleared[14] = 0;
                }
                do {
                    scoreLevel++;
                } while (scoreCleared[scoreLevel] == 1 && scoreLevel < 15);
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
                fillLevel = -1;
                if (fillCleared[14] == 1) {
                    fillCleared[14] = 0;
                }
                do {
                    fillLevel++;
                } while (fillCleared[fillLevel] == 1 && fillLevel < 15);
                levelIndex = fillLevel;
                timeLimit = 120;
                colorCount = 4;
                boardWidth = 7;
                boardHeight = 7;
                // The board grows with the level, and from level 6 on a fifth colour is added.
                // Levels past 14 keep 7 by 7 with 4 colours.
                switch (fillLevel) {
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
                filledBonus = 0;
                fillBoard();
                placeRandomSpecials();
                refillEnabled = true;
                progressCount = 0;
                break;
            case 3:
                colorLevel = -1;
                if (colorCleared[14] == 1) {
                    colorCleared[14] = 0;
                }
                do {
                    colorLevel++;
                } while (colorCleared[colorLevel] == 1 && colorLevel < 15);
                levelIndex = colorLevel;
                timeLimit = 120;
                fillBoard();
                placeRandomSpecials();
                refillEnabled = true;
                // The target colour comes from the shuffled order, limited to its first colorCount
                // entries.
                targetColor = colorOrder[random(colorCount)];
                targetColorCount = colorTargets[colorLevel];
                collectedColorCount = 0;
                progressCount = 0;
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
                    openResource("/d7", true);
                    // Width, height, then one byte per cell.
                    byte[] data = readRecord(puzzleLevel, false);
                    closeResource();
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
                            fallDelays[index] = 0;
                            tileFlags[index] = 1;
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
                            tileX[index] = x << 5;
                            tileY[index] = y << 5;
                            targetX[index] = x << 5;
                            targetY[index] = y << 5;
                            previousTiles[index] = tiles[index];
                            tileStates[index] = 2;
                            x++;
                            index++;
                        }
                    }
                    puzzleSelX = -1;
                    puzzleSelY = -1;
                    puzzleMode = true;
                    hintsReady = false;
                    possibleMoves = 0;
                    levelScore = 0;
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
                    gameState = 35;
                    prepareDemo();
                    levelScore = 0;
                    resetDemo();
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
                    specialTiles[specialX + specialY * 7] = 30;
                    goalLevel = -1;
                    if (goalCleared[14] == 1) {
                        goalCleared[14] = 0;
                    }
                    do {
                        goalLevel++;
                    } while (goalCleared[goalLevel] == 1 && goalLevel < 15);
                    levelIndex = goalLevel;
                    break;
                }
            case 7:
                fillBoard();
                placeRandomSpecials();
                break;
            case 8:
                {
                    levelScore = 0;
                    // challengeTimes is read one entry past challengeLevel.
                    timeLimit = challengeTimes[challengeLevel + 1];
                    int level = challengeLevel;
                    openResource("/d9", true);
                    // Width, height, colour count, then one byte per cell.
                    byte[] data = readRecord(level, false);
                    closeResource();
                    boardWidth = data[0];
                    boardHeight = data[1];
                    setCursor(boardWidth / 2, boardHeight / 2);
                    colorCount = data[2];
                    int offset = 3;
                    for (int y = 0; y < boardHeight; y++) {
                        for (int x = 0; x < boardWidth; x++) {
                            int index = x + y * 7;
                            specialTiles[index] = data[offset] & 0xff;
                            offset++;
                            if (specialTiles[index] == 5) {
                                specialTiles[index] = 256;
                            }
                            if (specialTiles[index] == 6) {
                                specialTiles[index] = 512;
                            }
                            if (specialTiles[index] == 7) {
                                specialTiles[index] = 768;
                            }
                            if (specialTiles[index] == 255) {
                                specialTiles[index] = -1;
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
        if (gameState != 35) {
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
                        tileY[index] = -32;
                        fallDelays[index] = delay;
                        col++;
                        index++;
                    }
                }
                for (int col = 0; col < 7; col++) {
                    // One random extra height per column keeps the columns from landing together.
                    int shift = random(32);
                    for (int row = 0; row < boardHeight; row++) {
                        tileY[col + row * 7] -= shift;
                    }
                }
            } else {
                scatterTiles(2 * random(12));
                // Swapping current and target positions reverses what scatterTiles set up. Each
                // tile starts at its former target and moves to its former position.
                for (int cell = 0; cell < 49; cell++) {
                    int swapX = tileX[cell];
                    tileX[cell] = targetX[cell];
                    targetX[cell] = swapX;
                    int swapY = tileY[cell];
                    tileY[cell] = targetY[cell];
                    targetY[cell] = swapY;
                }
            }
        }
        timeLeft = timeLimit;
        // This keeps the state the level began in, 0 or the demo's 35, before state 19 is entered.
        previousState = gameState;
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
        musicPlayer.play(0);
        int readyState = 19;
        gameState = 19;
    }
}
