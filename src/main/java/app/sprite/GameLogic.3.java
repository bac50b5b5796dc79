package app.sprite;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameLogic extends Canvas implements SellaNia.GameView, Runnable {
    private static int[] thresholds = {15, 31, 48, 64, 80};
    private static int[] seedTable = {195, 213, 50, 120, 170, 59, 129, 158};
    private static int[] codes = {236, 114, 71, 246, 105, 85, 143, 66};
    private static int[] tileIds;
    private static byte[] dataBuffer;
    private static boolean[] visited;
    private static int[] scores;
    private static GameLogic instance;
    private static boolean paused;
    private static boolean dirty;
    private static Image background;
    private static Graphics screenGraphics;
    private static int frameCounter;
    private static int frameCount2;
    private static int modeA;
    private static int[] mainMenu;
    private static int[] gameMenu;
    private static int[] settingsMenu;
    private static int[] messageMenu;
    private static int[] controlsMenu;
    private static int[] difficultyMenu;
    private static int[] pauseMenu;
    private static int[] languageMenu;
    private static int[] soundMenu;
    private static int[] creditsMenu;
    private static int[] confirmMenu;
    private static int[] helpMenu;
    private static int[] menu;
    private static byte[] itemLineCounts;
    private static byte extraLineCount;
    private static int scrollTop;
    private static int lives;
    private static int credits;
    private static int textX;
    private static int baseY2;
    private static int animFrame4;
    private static boolean paused2;
    private static boolean betLocked;
    private static int highlightMode;
    private static boolean dirty2;
    private static int badgeLeftId;
    private static int badgeLeftPeriod;
    private static int badgeRightId;
    private static int badgeRightPeriod;
    private static String[] labels;
    private static Sprite titleSprite;
    private static Sprite transition;
    private static int choiceMode;
    private static int cursorRow2;
    private static SpriteSheet currentScreen;
    private static SpriteSheet bgSprite;
    private static SpriteSheet hudSprite;
    private static SpriteSheet cloudLayer;
    private static SpriteSheet iconSprites;
    private static SpriteSheet faceSprites;
    private static Sprite popup;
    private static int boardTop;
    private static int panelY;
    private static int badgeBaseY;
    private static int badgeRightBaseY;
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
    private static int cursorColumn;
    private static int cursorPosY;
    private static int animOffset;
    private static boolean effectActive;
    private static int cardRank;
    private static int bonusSlot;
    private static int[] frameXs;
    private static int[] anchorPoints;
    private static int state;
    private static int gameMode;
    private static int[] groupStarts;
    private static int targetScore;
    private static int buttonGap;
    private static int buttonPadding;
    private static int difficulty3;
    private static int menuIndex;
    private static int bossPhase2;
    private static int hintIndex2;
    private static int itemB;
    private static String nameA;
    private static String currentMessage;
    private static String serverHost;
    private static String[] messageLines;
    private static int levelNameIdx;
    private static boolean networkReady;
    private static int messageWidth;
    private static int messageOffsetX;
    private static int errorCode;
    private static int dialogTimer;
    private static short[] glyphWidths;
    private static int offsetA;
    private static int effectSize;
    private static boolean isReset;
    private static int mode;
    private static int[] extraItems;
    private static int redrawFlag;
    private static int clearFlag;
    private static SpriteSheet font;
    private static SpriteSheet hintFont;
    private static SpriteSheet buttonFont;
    private static SpriteSheet[] sprites;
    static String appName;

    public final synchronized void paint(Graphics graphics) {
        if (!dirty) {
            return;
        }
        dirty = false;
        switch (modeA) {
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
                    if (!isPlayerReady() && frameCounter % 20 == 0) {
                        playEffect(4, 1);
                    }
                    // blinking prompt
                    if (frameCounter % 10 < 5) {
                        sprites[9].setColor(2);
                        sprites[9].drawAt(graphics, 0, 120, 284, 0, 0, 0);
                        sprites[9].setColor(0);
                        hintFont.drawString(graphics, lookupText(0, 79), 120, 280, 3);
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
                    SpriteSheet fnt = hintFont;
                    int savedColor = fnt.getColor();
                    fnt.setColor(2);
                    int scrollBarSpace = 0;
                    textX = 120;
                    animFrame4 = credits * 22 + extraLineCount * (fnt.getSpacing() + (fnt.advances[0] & 0xff));
                    if (credits > lives) {
                        animFrame4 = lives * 22;
                        scrollBarSpace = 26;
                    }
                    baseY2 = 160 - animFrame4 / 2;
                    if (menu == mainMenu) {
                        baseY2 += 27;
                    } else if (menu == pauseMenu) {
                        baseY2 += 11;
                    } else if (menu == helpMenu) {
                        baseY2 = 171 - animFrame4 / 2 + 16;
                    }
                    String text = "";
                    String title = "";
                    if (menu != helpMenu) {
                        drawBackground();
                    }
                    if (menu == messageMenu) {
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
                                text = template.substring(0, star) + buttonPadding + template.substring(star + 1);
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
                        int icon = gameMode == 3 ? buttonGap : -1;
                        SpriteSheet boxFont = font;
                        int wrapWidth = 216;
                        boxFont.setSpacing(3);
                        if (icon != -1) {
                            wrapWidth -= 60;
                        }
                        short[] lines = boxFont.wrapText(text, wrapWidth);
                        int boxHeight = lines[0] * SpriteSheet.lineHeight + (lines[0] - 1) * boxFont.getSpacing() + 20;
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
                        if (paused2 || !paused2 && menu != mainMenu) {
                            title = menuItemText(menu[0] & 0xffff);
                        }
                        if (!title.equals("")) {
                            String header = null;
                            int headerHeight = 0;
                            int savedSpacing = fnt.getSpacing();
                            if (menu == languageMenu || menu == soundMenu || menu == difficultyMenu || menu == confirmMenu
                                    || menu == creditsMenu || menu == helpMenu) {
                                if (menu == languageMenu) {
                                    header = lookupText(0, 43);
                                } else if (menu == soundMenu) {
                                    header = lookupText(0, 46);
                                } else if (menu == difficultyMenu) {
                                    header = lookupText(0, 40);
                                } else if (menu == confirmMenu) {
                                    header = lookupText(0, 37);
                                } else if (menu == creditsMenu) {
                                    header = lookupText(0, 335);
                                } else if (menu == helpMenu) {
                                    header = lookupText(0, 52);
                                }
                                fnt.setSpacing(3);
                                fnt.wrapText(header, 216);
                                headerHeight = SpriteSheet.lastLineCounts[0] * SpriteSheet.lineHeight
                                        + (SpriteSheet.lastLineCounts[0] - 1) * fnt.getSpacing() + 12;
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
                    if (menu != creditsMenu) {
                        int first = 1;
                        int last = menu.length - 3;
                        if (credits > lives) {
                            last = (first = scrollTop) + lives - 1;
                        }
                        int row = 0;
                        for (int index = first; index <= last; index++) {
                            int entry = menu[index];
                            // hidden entries take no row
                            if ((entry & 0x20000) != 0) {
                                if (credits > lives) {
                                    last++;
                                }
                            } else if ((entry & 0x20000) == 0) {
                                int lineDelta;
                                int lineOffset;
                                if ((lineDelta = itemLineCounts[index] - itemLineCounts[index - 1]) == 0) {
                                    lineOffset = itemLineCounts[index] * ((fnt.getSpacing() + fnt.advances[0]) & 0xff);
                                } else {
                                    lineOffset = itemLineCounts[index - 1] * ((fnt.getSpacing() + fnt.advances[0]) & 0xff)
                                            + lineDelta * ((fnt.getSpacing() + fnt.advances[0]) & 0xff) / 2;
                                }
                                String label = menuItemText(entry & 0xffff);
                                if (label.equals(lookupText(0, 9))) {
                                    fnt.setColor(1);
                                } else {
                                    fnt.setColor(savedColor);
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
                        fnt.setColor(savedColor);
                    }
                    refreshSelection();
                    clearFlag = 0;
                }
                graphics.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
                if (menu != creditsMenu) {
                    drawLines(graphics, false, hintFont);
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
                    drawFooter(screenGraphics, 74, 69);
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
                    currentScreen.drawPanelSheet(screenGraphics, 0, experience, 1, 45, 237, 226);
                    bgSprite.drawAt(screenGraphics, 0, 120, 45, 0, 0, 0);
                    if (isMoving) {
                        drawItemSlot(screenGraphics, currentScreen.frameTable[0][experience], 1, 45, 237, 226,
                                accountBalance < playerLevel ? 1 : 0, scores[currentFace]);
                        if (extraItems != null) {
                            extraItems = null;
                        }
                        bgSprite.drawAt(screenGraphics, 0, 120, 45, 0, 0, 0);
                    }
                    buttonFont.setColor(1);
                    buttonFont.drawString(screenGraphics, lookupText(0, 3), 120, 41, 17);
                    buttonFont.setColor(0);
                }
                graphics.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
                graphics.setClip(0, 0, 240, 320);
                faceSprites.drawAt(graphics, 0, cursorColumn, 160, 0, 0, 0);
                faceSprites.drawAt(graphics, 1, 120, cursorPosY, 0, 0, 0);
                faceSprites.drawAt(graphics, 2, cursorColumn, cursorPosY, 0, 0, 0);
                if (cursorColumn == seedTable[cameraTargetY] && cursorPosY == codes[cameraTargetY]) {
                    faceSprites.drawFrame(graphics, 0, frameCounter % 10, cursorColumn, cursorPosY, 0, 0, 0);
                }
                hudSprite.drawAt(graphics, 0, 120 + animOffset, 201, 0, 0, 0);
                cloudLayer.drawAt(graphics, 0, 120 + animOffset, 201, 0, 0, 0);
                cloudLayer.drawFrame(graphics, 0, frameCounter % 8, 120 + animOffset, 201, 0, 0, 0);
                if (isMoving) {
                    if (gems == 8256) {
                        cloudLayer.drawFrame(graphics, 3, frameCounter % 5, 120 + animOffset, 201, 0, 0, 0);
                    } else {
                        cloudLayer.drawFrame(graphics, 2, frameCounter % 5, 120 + animOffset, 201, 0, 0, 0);
                    }
                } else if (cursorColumn == seedTable[cameraTargetY] && cursorPosY == codes[cameraTargetY]) {
                    cloudLayer.drawFrame(graphics, 1, frameCounter % 8, 120 + animOffset, 201, 0, 0, 0);
                }
                if (isUnlocked(bonusLevel)) {
                    iconSprites.setColor(0);
                } else {
                    iconSprites.setColor(1);
                }
                iconSprites.drawAt(graphics, bonusLevel, 120 + animOffset, 201, 0, 0, 0);
                if (cursorColumn == seedTable[cameraTargetY] && cursorPosY == codes[cameraTargetY] && animOffset == 0) {
                    String name = lookupText(0, 158 + 2 * cameraTargetY);
                    font.setText(name);
                    font.drawString(graphics, name, 120, 179, 17);
                    String description = lookupText(0, 158 + 2 * cameraTargetY + 1);
                    if (!isUnlocked(cameraTargetY)) {
                        description = lookupText(0, 226);
                    }
                    int savedColor = font.getColor();
                    font.setColor(1);
                    font.drawString(graphics, description, 120, 273, 17);
                    font.setColor(savedColor);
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
                        iconSprites.fillBounds(anchorPoints, 8 + cardRank, 0, 0, 0, 0, 0);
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
                        sprites[29].fillBounds(anchorPoints, frame, 0, 0, 0, 0, 0);
                    }
                    int boxTop = measureItemBox(160, 222, font, title, font, text, 216, 3,
                            cardRank != -1 ? iconSprites : sprites[29],
                            cardRank != -1 ? 8 + cardRank : frame, false, 0, 10, true, -1, -1, false);
                    int[] bounds = new int[4];
                    if (cardRank != -1) {
                        iconSprites.fillBounds(bounds, 8 + cardRank, 0, 0, 0, 0, 0);
                    } else {
                        sprites[29].fillBounds(bounds, frame, 0, 0, 0, 0, 0);
                    }
                    int iconHeight = bounds[3] - bounds[1] >> 8;
                    Sprite popupSprite = new Sprite(0, 25, sprites[13], 2, 120, boxTop - (iconHeight >> 1), 8960);
                    insertSprite(popupSprite, 0);
                    activateSprite(popupSprite);
                }
                if (redrawFlag != 0) {
                    redrawFlag = 0;
                    graphics.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
                    int savedColor = font.getColor();
                    font.setColor(1);
                    drawLabel(graphics, font, lookupText(0, 79), 1);
                    font.setColor(savedColor);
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
                    drawFooter(screenGraphics, 67, 74);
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
                    SellaNia.TrialOverlay.drawBackdrop(graphics, 0, 0, 240, 320, 50, 200, 0, 6150140, true);
                }
                break;
            default:
                break;
        }

        // dialog box over every screen except the menus
        if (hasSelection() && modeA != 2 && modeA != 5) {
            int centerX = 0;
            int wrapWidth = 216;
            if (hintIndex2 != -1) {
                wrapWidth -= 60;
            }
            if (dialogTimer == 3 || dialogTimer == 6) {
                centerX = 120 + messageOffsetX;
                if (offsetA != 0) {
                    centerX += offsetA >> 1;
                }
            }
            int textLeft = centerX;
            if (dialogTimer == 6) {
                int width = 216;
                if (hintIndex2 != -1) {
                    width -= 60;
                }
                textLeft -= width >> 1;
            }
            int textY = errorCode;
            String text = nameA;
            if (menuIndex == 2 || menuIndex == 4) {
                text = messageLines[levelNameIdx];
                loadGlyphs();
            }
            if (networkReady) {
                int halfWidth = messageWidth / 2;
                int savedColor = font.getColor();
                font.setColor(1);
                drawPanelFull(screenGraphics, errorCode - halfWidth, messageWidth, true, font, currentMessage, true, false);
                font.setColor(savedColor);
                if (menuIndex != 2 && menuIndex != 4) {
                    font.setSpacing(5);
                    font.drawWrapped(screenGraphics, text, glyphWidths, textLeft, textY, 0, -1, dialogTimer);
                }
                networkReady = false;
            }
            graphics.drawImage(background, 0, 0, 0);
            if (menuIndex == 2 || menuIndex == 4) {
                font.setSpacing(5);
                font.drawWrapped(graphics, text, glyphWidths, textLeft, textY, 0, -1, dialogTimer);
            }
            if (hintIndex2 != -1) {
                int iconX = (centerX - (wrapWidth >> 1) - 5 >> 1) + 5;
                drawCell(graphics, hintIndex2, iconX, errorCode, false);
                drawTileMarker(graphics, hintIndex2, iconX, errorCode);
            }
            if (serverHost != null) {
                drawLabel(graphics, font, serverHost, 1);
            }
            graphics.setClip(0, 0, 240, 320);
            if (itemB != -1 && bossPhase2 == 2 && itemB == 1000) {
                popup.x = centerX << 8;
                popup.y = errorCode - effectSize / 2 << 8;
                popup.advance();
                popup.drawWithColor(graphics);
            }
            drawEffects(graphics);
        }
        if (betLocked) {
            sprites[8].drawFrame(graphics, highlightMode, frameCounter % 45, 120, 160, 0, 0, 0);
        }
        if (modeA != 12 && modeA != 15 && modeA != 7 && modeA != 19) {
            if (modeA == 22 && mode == 5) {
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
                sprites[8].drawFrame(graphics, badgeRightId, frameCounter % badgeRightPeriod, 120, badgeRightBaseY, 0, 0, 0);
            }
        }
        if (modeA == 22 && mode == 1 || modeA == 4 && state == 21 || modeA == 4 && (state == 8 || state == 36)
                || modeA == 4 && state == 19 || modeA == 4 && state == 6) {
            if (effectActive) {
                if (modeA == 4 && (state == 19 || state == 6)) {
                    applyClip(graphics);
                }
                drawHitboxes(graphics);
                transition.drawWithColor(graphics);
                if (transition.isAtEnd()) {
                    effectActive = false;
                } else {
                    transition.stepOrStop();
                }
                if (modeA == 4 && (state == 19 || state == 6)) {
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
}
