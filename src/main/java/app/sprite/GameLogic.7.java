package app.sprite;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameLogic extends Canvas implements SellaNia.TextPainter, Runnable {
    private static int[] stepTable = {15, 31, 48, 64, 80};
    // Map positions of the eight level groups
    private static int[] levelPosX = {195, 213, 50, 120, 170, 59, 129, 158};
    private static int[] levelPosY = {236, 114, 71, 246, 105, 85, 143, 66};
    private static int[] palette;
    private static int[] pathFrames;
    private static int[] levelGroup;
    private static GameLogic instance;
    private static boolean running;
    private static Image background;
    private static Graphics screenGraphics;
    private static int frameCount;
    private static int tickCount;
    private static int mode2;
    private static int[] spawnTable;
    private static int[] scoreTable;
    private static int[] timerTable;
    private static int[] bonusTable;
    private static int[] layoutX;
    private static int[] layoutY;
    private static int[] layoutW;
    private static int[] layoutH;
    private static int[] cellTable;
    private static Sprite cursorSprite;
    private static SpriteSheet iconSheet;
    private static int cellSize;
    private static int menuState;
    private static Sprite popup;
    private static int panelY;
    private static int[] levelIds;
    private static int[] bitMasks;
    private static int blinkRate;
    private static int bonusPoints;
    private static int cursorX;
    private static int cursorPos;
    private static byte controlMode;
    private static int[] keyTable;
    private static int comboCount;
    private static int animFrame3;
    private static byte[] flags2;
    private static int pageOffset;
    private static byte[] chunkBuffer;
    private static byte[] chunkMask;
    private static int animStep;
    private static int cursorIndex;
    private static boolean won;
    private static int bonusLevel;
    private static int cameraTargetY;
    private static int choice5;
    private static int bossPhase;
    private static boolean isMoving;
    private static int accountBalance;
    private static int playerLevel;
    private static int experience;
    private static int currentFace;
    private static int moveDirection;
    private static int cursorColumn;
    private static int cursorPosY;
    private static int rank;
    private static int velocityY;
    private static int animOffset;
    private static int animSpeed;
    private static boolean musicEnabled;
    private static boolean sfxEnabled;
    private static byte cellLevel;
    private static int cardRank;
    private static int cardValue;
    private static int bonusSlot;
    private static int dragCol;
    private static boolean doubled;
    private static int[] cooldowns;
    private static int bitMask;
    private static int gameMode;
    private static int levelNumber;
    static int clockTicks;
    static int menuIndex;
    private static boolean canUnlock;
    private static int[] channelStarts;
    private static boolean cacheDirty;
    private static boolean isReset;
    private static int delayTicks;
    private static int keyState;
    private static int redrawFlag;
    private static int clearFlag;
    private static SpriteSheet font;
    private static SpriteSheet[] sprites;
    private static boolean codeEntered;
    private static int codeProgress;
    static String appName;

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
                drawTitle(screenGraphics, 70, 180, true, font, lookupText(0, cursorPos), true, true);
                if (bonusPoints > 1) {
                    font.drawString(screenGraphics, blinkRate + 1 + " / " + bonusPoints, 120, 272, 33);
                    sprites[11].drawFrame(screenGraphics, 4, 120, 254, 0, 0, 0);
                }
                font.setPalette(savedPalette);
            }
            drawBottomBar();
            drawSoftKeys(screenGraphics, 67, 74);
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
                        font.setLineGap(5);
                        font.drawText(screenGraphics, text, 120, 160, 3);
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
                    paintSpecialPage();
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
        openResource("/i" + blinkRate, false);
        SpriteSheet image = new SpriteSheet();
        image.load(readResource(0, false), 0);
        closeResource();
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
                    font.drawWrapped(screenGraphics, text, SpriteSheet.wrapLines, 120, 160, 0, -1, 3);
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
                    animFrame3 = SpriteSheet.wrapLines[0] * SpriteSheet.lineHeight + (SpriteSheet.wrapLines[0] - 1) * font.getLineGap();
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
            animFrame3 = SpriteSheet.wrapLines[0] * SpriteSheet.lineHeight + (SpriteSheet.wrapLines[0] - 1) * font.getLineGap();
            return;
        }
        if (bonus == -1) {
            int y = (comboCount - 10 - animFrame3 >> 1) + 160 - (comboCount >> 1);
            sprites[36].drawAnimation(graphics, 0, frameCount % 8, 120, y, 0, 0, 0);
            return;
        }
        if (bonus == -2) {
            int y = (comboCount - 10 - animFrame3 >> 1) + 160 - (comboCount >> 1);
            sprites[38].drawAnimation(graphics, 3, tickCount % 16, 120, y, 0, 0, 0);
            sprites[39].drawAnimation(graphics, 2, tickCount % 16, 104, y - 16, 0, 0, 0);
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
        resetCounts();
        setMode(4);
        won = true;
        beginRound();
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
            enterMode(3);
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
        cursorColumn = levelPosX[bonusLevel];
        cursorPosY = levelPosY[bonusLevel];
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

    private static void updateFrame() {
        // Slide the cursor horizontally first, then vertically, towards the selected group
        if (cursorColumn != levelPosX[cameraTargetY] && !isMoving) {
            if (rank > 0) {
                if (cursorColumn < levelPosX[cameraTargetY]) {
                    if (cursorColumn + rank < levelPosX[cameraTargetY]) {
                        cursorColumn += rank;
                    } else {
                        cursorColumn = levelPosX[cameraTargetY];
                    }
                }
            } else if (cursorColumn > levelPosX[cameraTargetY]) {
                if (cursorColumn + rank > levelPosX[cameraTargetY]) {
                    cursorColumn += rank;
                } else {
                    cursorColumn = levelPosX[cameraTargetY];
                }
            }
        } else if (cursorColumn == levelPosX[cameraTargetY] && cursorPosY != levelPosY[cameraTargetY] && !isMoving) {
            if (velocityY > 0) {
                if (cursorPosY < levelPosY[cameraTargetY]) {
                    if (cursorPosY + velocityY < levelPosY[cameraTargetY]) {
                        cursorPosY += velocityY;
                    } else {
                        cursorPosY = levelPosY[cameraTargetY];
                    }
                }
            } else if (cursorPosY > levelPosY[cameraTargetY]) {
                if (cursorPosY + velocityY > levelPosY[cameraTargetY]) {
                    cursorPosY += velocityY;
                } else {
                    cursorPosY = levelPosY[cameraTargetY];
                }
            }
            if (cursorPosY == levelPosY[cameraTargetY]) {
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
        } else if (animOffset != 0 && cursorColumn == levelPosX[cameraTargetY] && cursorPosY == levelPosY[cameraTargetY]) {
            animOffset += animSpeed;
        }
        if ((keyState & 0x8000) != 0) {
            clearFlag = -1;
            redrawFlag = -1;
            popState();
            clearSprites();
            sprites[13].setPalette(0);
        }
        if (!isMoving) {
            moveDirection = 0;
            if ((keyState & 0x1010) != 0 && cursorColumn == levelPosX[cameraTargetY] && cursorPosY == levelPosY[cameraTargetY]) {
                moveDirection = 4112;
            }
            if ((keyState & 0x2040) != 0 && cursorColumn == levelPosX[cameraTargetY] && cursorPosY == levelPosY[cameraTargetY]) {
                moveDirection = 8256;
            }
            if ((keyState & 0x404) != 0 && cursorColumn == levelPosX[cameraTargetY] && cursorPosY == levelPosY[cameraTargetY]) {
                moveDirection = 8256;
            }
            if ((keyState & 0x900) != 0 && cursorColumn == levelPosX[cameraTargetY] && cursorPosY == levelPosY[cameraTargetY]) {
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
            if ((keyState & 0x14020) != 0 && isUnlocked(cameraTargetY) && cursorColumn == levelPosX[cameraTargetY] && cursorPosY == levelPosY[cameraTargetY]) {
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
                        drawSoftKeys(screenGraphics, 67, 68);
                    } else {
                        drawSoftKeys(screenGraphics, 67, 74);
                    }
                }
                if (levelGroup[bonusLevel] != levelGroup[cameraTargetY]) {
                    isMoving = true;
                    accountBalance = levelGroup[bonusLevel];
                    playerLevel = levelGroup[cameraTargetY];
                    advancePath();
                    rank = levelPosX[cameraTargetY] - cursorColumn >> 1;
                    velocityY = levelPosY[cameraTargetY] - cursorPosY >> 1;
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
            codeProgress = 0;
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
        updateEffects();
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
            popState();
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
}
