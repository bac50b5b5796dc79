package app.sprite;

import SellaNia.GloftGLMH;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import SellaNia.TextPainter;

/**
 * Canvas that draws the game screens and dispatches menu actions; all state is held in static
 * fields, so every instance shares one game.
 */
public final class GameLogic extends Canvas implements TextPainter, Runnable {
    private static int[] thresholds = {15, 31, 48, 64, 80};
    private static int[] codes = {236, 114, 71, 246, 105, 85, 143, 66};
    private static int[] tileIds;
    private static byte[] dataBuffer;
    private static boolean[] flags;
    private static int[] cellValues;
    private static boolean paused;
    private static boolean animating;
    private static Image background;
    private static Graphics screenGraphics;
    private static int frameCounter;
    private static int frameCount2;
    private static int mode2;
    private static int[] boardA;
    private static int[] bonusSlots;
    private static int[] cellStates2;
    private static int[] cellIds;
    private static int[] cursorXs;
    private static int[] cursorSlots;
    private static int[] animFrames;
    private static int[] charTable;
    private static int[] helperTable;
    private static int[] cellX2;
    private static int[] cellY2;
    private static int[] cellIds2;
    private static int[] altTable;
    private static int[] colOffsets2;
    private static int[] itemIds;
    /**
     * Menu entries pack the item id in the low 16 bits and the disabled flag in bit 16;
     * activeMenu[cursorPos2] is the highlighted entry.
     */
    private static int[] activeMenu;
    private static int cursorPos2;
    private static int bet;
    private static int actionState;
    private static int[] enemyY;
    private static int fadeLevel;
    private static boolean paused2;
    private static int leftAnimFrame;
    private static int fadeAlpha;
    private static int fadeStep;
    private static int fadeTimer;
    private static boolean dirty2;
    private static int badgeLeftId;
    private static int badgeLeftPeriod;
    private static int badgeRightId;
    private static int badgeRightPeriod;
    private static int hintPosition;
    private static String[] labels;
    private static int cursorRow2;
    private static SpriteSheet currentScreen;
    private static int boardOffsetX;
    private static int boardTop;
    private static int panelY;
    private static int badgeBaseY;
    private static int badgeRightY;
    private static int blinkRate;
    private static int bonusPoints;
    private static int cursorX;
    private static int[] keyTable;
    private static int bufferLength;
    private static int bufferOffset;
    private static int animStep;
    private static int cursorIndex;
    private static boolean won;
    private static int bonusLevel;
    private static int cameraTargetY;
    private static int choice5;
    private static int accountBalance;
    private static int bonusSlot;
    private static boolean doubled;
    private static int[] tileStates;
    private static int state;
    private static int subState;
    private static int gameMode;
    static int clockTicks;
    private static int hintState;
    private static Sprite[] effects;
    private static boolean pendingStop;
    private static int bestCombo;
    private static boolean hudDirty;
    private static boolean soundEnabled;
    private static boolean allowHigh;
    private static byte[][] libRaw;
    private static short[][] libIndex;
    private static int[] hashConstants;
    private static int mode;
    private static int redrawFlag;
    private static int clearFlag;
    private static SpriteSheet font;
    private static SpriteSheet hintFont;
    private static SpriteSheet[] sprites;
    private static SpriteSheet bgMeshF;

    /**
     * Runs the item in the low 16 bits of action. Case 41 calls back in with item 4 to reopen a
     * submenu. The pop loops below only end if each popMenu lowers fadeLevel.
     */
    private static void handleMenuAction(int action) {
        // bit 16 marks a disabled menu entry
        if ((action & 0x10000) != 0) {
            return;
        }
        int itemId = action & 0xffff;
        switch (itemId) {
            case 0:
            case 71:
                initMenuState();
                showMenu(cellX2);
                cursorPos2 = 2;
                return;
            case 1:
            case 8:
                resetTransition();
                stopSound();
                clearFlag = -1;
                redrawFlag = -1;
                // The first Play with hints on and no stop pending goes to mode 7 instead. While
                // pendingStop stays set, later Play selections reach beginPlay directly.
                if (!pendingStop && hintState != 0) {
                    pendingStop = true;
                    resetTransition();
                    setMode(7);
                    subState = 0;
                    redrawFlag = -1;
                    clearFlag = -1;
                    return;
                }
                beginPlay();
                return;
            case 2:
                openSubmenu();
                return;
            case 4:
                openSubmenu();
                return;
            case 5:
                openSubmenu();
                return;
            case 6:
                showPopup(3, 0, 6);
                return;
            case 7:
                Cache.primary = null;
                Cache.secondary = null;
                showMenu(altTable);
                cursorPos2 = 2;
                return;
            case 9:
                GloftGLMH.exitRequested = true;
                animating = true;
                return;
            case 10:
                openSubmenu();
                return;
            case 11:
                openSubmenu();
                return;
            case 12:
                openSubmenu();
                return;
            case 13:
                resetTransition();
                gameMode = 3;
                // dataBuffer must hold at least gameMode + 1 entries, here up to index 5.
                bonusLevel = dataBuffer[gameMode];
                startMode();
                return;
            case 14:
                openSubmenu();
                return;
            case 15:
                resetTransition();
                gameMode = 5;
                bonusLevel = dataBuffer[gameMode];
                won = false;
                startMode();
                return;
            case 16:
                openSubmenu();
                return;
            case 17:
                openSubmenu();
                return;
            case 18:
                showPopup(1, 3, 18);
                return;
            case 19:
                showPopup(6, 15, 130);
                return;
            case 20:
                showPopup(2, 8, 20);
                return;
            case 22:
                openSubmenu();
                return;
            case 24:
                showMenu(charTable);
                cursorPos2 = 2;
                return;
            case 25:
                // The assignment inside the test toggles the flag and then tests the new value:
                // turning sound on plays sound 5, turning it off stops it.
                if (soundEnabled = !soundEnabled) {
                    playSound(5, 1);
                } else {
                    stopSound();
                }
                frameCount2 = 0;
                return;
            case 27:
                // Toggles allowHigh; a sound plays only when the flag turns on.
                if (allowHigh = !allowHigh) {
                    playSound(-1, 1);
                }
                frameCount2 = 0;
                return;
            case 29:
                // Cycles hintState through 0, 1, 2 and back to 0.
                hintState = (hintState + 1) % 3;
                frameCount2 = 0;
                return;
            case 32:
                if (paused2) {
                    resetTransition();
                    blinkRate = 0;
                    redrawFlag = -1;
                    clearFlag = -1;
                    cursorX = 5;
                    setMode(19);
                    // Half the key table, for example 10 entries give 5; the popup below gets the
                    // same count.
                    bonusPoints = keyTable.length / 2;
                    return;
                }
                showPopup(0, keyTable.length / 2, 32);
                return;
            case 33:
                showMenu(cursorXs);
                return;
            case 34:
                startTransition(0);
                popMenu();
                redrawFlag = -1;
                clearFlag = -1;
                // Every one of the 49 tile states is set to 2 so the whole board is repainted.
                for (int k = 0; k < 49; k++) {
                    tileStates[k] = 2;
                }
                // Nothing runs after the switch, so break here acts like return.
                break;
            case 35:
                showMenu(colOffsets2);
                cursorPos2 = 2;
                return;
            case 36:
                showMenu(cellY2);
                cursorPos2 = 2;
                return;
            case 38:
                if (gameMode == 7) {
                    bufferOffset += clockTicks;
                    if (clockTicks > bestCombo) {
                        bestCombo = clockTicks;
                    }
                }
                animating = true;
                return;
            case 39:
            case 67:
                if (mode2 == 15 || mode2 == 21) {
                    stopSound();
                }
                startTransition(2);
                popMenu();
                // The test is repeated against mode2 as it stands after the transition and pop.
                if (mode2 == 15 || mode2 == 21) {
                    stopSound();
                }
                if (mode2 == 15) {
                    drawBackground();
                }
                redrawFlag = -1;
                clearFlag = -1;
                for (int k = 0; k < 49; k++) {
                    tileStates[k] = 2;
                }
                // Back on the boardA menu, sound stops and frameCount2 is set to -1.
                if (activeMenu == boardA) {
                    stopSound();
                    frameCount2 = -1;
                    return;
                }
                break;
            case 41:
                {
                    storeMenu();
                    // Read before the two pops, while fadeLevel still indexes this menu level.
                    int savedCursor = enemyY[fadeLevel];
                    popMenu();
                    popMenu();
                    handleMenuAction(4);
                    // Reopening through item 4 resets the cursor, so the saved position is put
                    // back afterwards.
                    cursorPos2 = savedCursor;
                    redrawFlag = -1;
                    startTransition(0);
                    return;
                }
            case 42:
                popMenu();
                redrawFlag = -1;
                startTransition(0);
                return;
            case 44:
            case 54:
                {
                    setupSprites(5);
                    // In the cellIds2 menu this item only clears doubled and leaves the menus
                    // open.
                    if (activeMenu == cellIds2) {
                        doubled = false;
                        return;
                    }
                    if (gameMode == 7) {
                        bufferOffset += clockTicks;
                        if (clockTicks > bestCombo) {
                            bestCombo = clockTicks;
                        }
                    }
                    if (activeMenu == cellX2) {
                        // Both effects are stepped to completion in place before the menus close.
                        for (int k = 0; k < 2; k++) {
                            while (!effects[k].isFinished()) {
                                effects[k].update();
                            }
                        }
                    }
                    prepareMenuExit();
                    // Pops every level, leaving no menu open; item 47 below stops at level 0
                    // instead.
                    while (fadeLevel >= 0) {
                        popMenu();
                    }
                    break;
                }
            case 45:
                // Only in cellIds2 are the upper levels closed first; either way the single pop of
                // item 51 follows.
                if (activeMenu == cellIds2) {
                    doubled = false;
                    prepareMenuExit();
                    while (fadeLevel >= 1) {
                        popMenu();
                    }
                }
                // falls through
            case 51:
                popMenu();
                redrawFlag = -1;
                startTransition(0);
                return;
            case 47:
                {
                    setupSprites(5);
                    if (gameMode == 7) {
                        bufferOffset += clockTicks;
                        if (clockTicks > bestCombo) {
                            bestCombo = clockTicks;
                        }
                    }
                    prepareMenuExit();
                    while (fadeLevel >= 1) {
                        popMenu();
                    }
                    break;
                }
            case 48:
                prepareMenuExit();
                popMenu();
                return;
            case 50:
                resetKeys();
                popMenu();
                popMenu();
                return;
            case 53:
                {
                    popMenu();
                    // The clock is zeroed before the score reset and the switch to mode 4. In game
                    // mode 0 the tutorial check ends the action.
                    clockTicks = 0;
                    resetScore();
                    setMode(4);
                    redrawFlag = -1;
                    clearFlag = -1;
                    resetKeys();
                    if (gameMode == 0) {
                        checkTutorial(2);
                        return;
                    }
                    break;
                }
            case 56:
                {
                    // Items 56 and 57 differ only in whether sound starts enabled; both redraw and
                    // go to mode 1.
                    soundEnabled = true;
                    drawScreen(screenGraphics, false, hintFont);
                    setMode(1);
                    return;
                }
            case 57:
                {
                    soundEnabled = false;
                    drawScreen(screenGraphics, false, hintFont);
                    setMode(1);
                    break;
                }
            case 60:
                // Clears bit 16 on entries 1 to length - 3, then sets it only on the current
                // language, so that entry alone is marked disabled. With 9 entries, indices 1 to 6
                // map to items 61 to 66.
                for (int k = 1; k <= cursorSlots.length - 3; k++) {
                    cursorSlots[k] &= ~0x10000;
                }
                cursorSlots[hintPosition + 1] |= 0x10000;
                showMenu(cursorSlots);
                // Cursor starts on the current language, one past its index.
                cursorPos2 = 1 + hintPosition;
                return;
            case 61:
            case 62:
            case 63:
            case 64:
            case 65:
            case 66:
                // Items 61 to 66 give language index 0 to 5. The string table is reloaded only
                // when the choice differs from the current one.
                if (itemId - 61 != hintPosition) {
                    int language;
                    hintPosition = language = itemId - 61;
                    String suffix = "";
                    // Index 0 uses EN, 2 uses SP, 5 uses BR; other indices leave the suffix empty.
                    switch (language) {
                        case 0:
                            suffix = "EN";
                            break;
                        case 2:
                            suffix = "SP";
                            break;
                        case 5:
                        case 6:
                            suffix = "BR";
                            break;
                        default:
                            break;
                    }
                    // Slot 0 of the string library is dropped before the new language table is
                    // loaded into it.
                    libIndex[0] = null;
                    libRaw[0] = null;
                    loadStrings(new StringBuffer().append("/s").append(suffix).toString(), true);
                    setStringTable(0, readResource(0, false), readResource(1, false));
                    reloadTexts();
                    redrawFlag = -1;
                    clearFlag = -1;
                }
                // Opened from the animFrames menu, the choice closes that menu at once. Otherwise
                // the list stays open with the new language marked.
                if (activeMenu == animFrames) {
                    hudDirty = true;
                    popMenu();
                    return;
                }
                for (int k = 1; k <= cursorSlots.length - 3; k++) {
                    cursorSlots[k] &= ~0x10000;
                }
                cursorSlots[hintPosition + 1] |= 0x10000;
                return;
            case 68:
                // Only with a positive bet. The highlighted entry's id is taken without its flag
                // bit.
                if (bet > 0) {
                    activateItem(activeMenu[cursorPos2] & 0xffff);
                    actionState = 3;
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Blinks: drawn on two of every four frames. Placed just above the bottom of the last panel
     * drawn, using the panelY and boardTop that drawPanelFull stored.
     */
    private static void drawLabel(Graphics graphics, SpriteSheet labelFont, String text, int unused) {
        if (frameCounter % 4 < 2) {
            int offset = 0;
            if (mode2 == 4 && (state == 45 || state == 46))
                offset = 19;
            else if (mode2 == 2 && activeMenu == cellIds2)
                offset = 32;
            // The font's palette is switched to 1 only for this text and then restored.
            short[] lines = labelFont.wrapText(text, 230);
            int palette = labelFont.getPalette();
            labelFont.setPalette(1);
            // Anchor 33 is HCENTER | BOTTOM. With panelY 100 and boardTop 120 and no offset, the
            // baseline is at 222.
            labelFont.drawWrappedText(graphics, text, lines, 120, panelY + boardTop + 34 - 12 - offset, 0, -1, 33);
            labelFont.setPalette(palette);
        }
    }

    /**
     * Always centres the box at y 160 with height capped at 222, line spacing 3 and padding 10. A
     * page number other than -1 switches on the large footer and the plain style.
     */
    private static int drawItemBox(Graphics graphics, int left, int top, SpriteSheet titleFont, String title, SpriteSheet textFont, String text, int textWidth, int spacing, SpriteSheet iconSheet, int iconFrame, boolean reserveIconSpace, int extra, int page, int pageCount) {
        return drawMessageBox(160, 222, titleFont, title, textFont, text, textWidth, 3, iconSheet, iconFrame, reserveIconSpace, 0, 10, page != -1, page, pageCount, page != -1);
    }

    /**
     * Sizes the box from icon, text, padding and extra height, draws the panel, icon, text and
     * page footer, and returns the height used.
     */
    private static int drawMessageBox(int centerY, int maxHeight, SpriteSheet titleFont, String title, SpriteSheet textFont, String text, int textWidth, int lineSpacing, SpriteSheet iconSheet, int iconFrame, boolean reserveIconSpace, int extraHeight, int padding, boolean largeFooter, int page, int pageCount, boolean plain) {
        int iconHeight = 0;
        if (iconFrame != -1) {
            int[] bounds = new int[4];
            iconSheet.getFrameBounds(bounds, iconFrame, 0, 0, 0, 0, 0);
            // Subtraction binds tighter than the shift, so the frame height is shifted right by 8
            // as a whole.
            iconHeight = bounds[3] - bounds[1] >> 8;
        } else if (reserveIconSpace) {
            iconHeight = 0;
            int[] bounds = new int[4];
            // reserve room for the tallest frame of the sheet
            for (int frame = 0; frame < iconSheet.frames.length; frame++) {
                iconSheet.getFrameBounds(bounds, frame, 0, 0, 0, 0, 0);
                if (bounds[3] - bounds[1] >> 8 > iconHeight)
                    iconHeight = bounds[3] - bounds[1] >> 8;
            }
        }
        if (lineSpacing != -1)
            textFont.setLineSpacing(lineSpacing);
        textFont.wrapText(text, textWidth);
        // Lines times line height plus the gaps between them; for example 3 lines of 12 px with
        // spacing 3 give 36 + 6 = 42.
        int textHeight = SpriteSheet.wrapInfo[0] * SpriteSheet.lineHeight + (SpriteSheet.wrapInfo[0] - 1) * textFont.getLineSpacing();
        int gaps = 2;
        if (iconFrame != -1 || reserveIconSpace)
            gaps++;
        // For example padding 10 with an icon gives 3 gaps: 30 + 30 icon + 42 text = 102, which
        // the minimum then raises to 175.
        int height = padding * gaps + iconHeight + extraHeight + textHeight;
        if (height > maxHeight)
            height = maxHeight;
        // The minimum is applied after the cap, so it wins when maxHeight is below 175.
        if (height < 175)
            height = 175;
        int palette = titleFont.getPalette();
        if (titleFont.equals(font))
            titleFont.setPalette(1);
        drawPanelFull(screenGraphics, centerY - (height >> 1), height, title != null, titleFont, title, largeFooter, plain);
        titleFont.setPalette(palette);
        if (iconFrame != -1)
            iconSheet.paintFrame(screenGraphics, iconFrame, 120, (height - padding - textHeight >> 1) + centerY - (height >> 1) - (iconHeight >> 1), 0, 0, 0);
        // Wrapped again because SpriteSheet.wrapInfo is shared static state, and drawing a titled
        // panel wraps the title into it.
        textFont.wrapText(text, textWidth);
        // Text is bottom-anchored one padding above the lower edge of the box.
        textFont.drawWrappedText(screenGraphics, text, SpriteSheet.wrapInfo, 120, centerY + (height >> 1) - padding, 0, -1, 33);
        if (page != -1 && pageCount > 1) {
            int pagePalette = titleFont.getPalette();
            if (titleFont.equals(font))
                titleFont.setPalette(1);
            titleFont.drawString(screenGraphics, new StringBuffer().append(page).append(" / ").append(pageCount).toString(), 120, centerY + (height >> 1) + 34 - 12, 33);
            titleFont.setPalette(pagePalette);
            sprites[11].paintFrame(screenGraphics, 4, 120, centerY + (height >> 1) + 34 - 30, 0, 0, 0);
        }
        return height;
    }

    private static void drawTitledPanel(Graphics graphics, int y, int height, SpriteSheet titleFont, String title) {
        drawPanelBody(graphics, y, height, true, titleFont, title, false);
    }

    private static void drawPanel(Graphics graphics, int y, int height) {
        drawPanelBody(graphics, y, height, false, null, null, false);
    }

    private static void drawPanelBody(Graphics graphics, int y, int height, boolean hasTitle, SpriteSheet titleFont, String title, boolean largeFooter) {
        drawPanelFull(graphics, y, height, hasTitle, titleFont, title, largeFooter, false);
    }

    private static void drawPanelFull(Graphics graphics, int y, int height, boolean hasTitle, SpriteSheet titleFont, String title, boolean largeFooter, boolean plain) {
        // The unadjusted y and height are kept for drawLabel and for the plain style's mesh lines
        // below.
        boardTop = height;
        panelY = y;
        int topBadge = -1;
        int bottomBadge = -1;
        int leftEdge = -1;
        int rightEdge = -1;
        int topInset = 0;
        int bottomInset = 0;
        int left = 0;
        int width = 240;
        if (!plain) {
            left = 5;
            width = 230;
            if ((mode2 == 2 && activeMenu == boardA) || (mode2 == 5 && activeMenu == cellIds) || mode2 == 22) {
                leftEdge = 18;
                rightEdge = 19;
            } else {
                leftEdge = 16;
                rightEdge = 17;
            }
            if (!hasTitle) {
                topBadge = 12;
                topInset = 4;
            } else {
                topBadge = 9;
                topInset = 34;
            }
            if (!largeFooter) {
                if ((mode2 == 2 && activeMenu == boardA) || (mode2 == 5 && activeMenu == cellIds) || mode2 == 22) {
                    if (mode2 == 22 && mode != 5)
                        bottomBadge = 40;
                    else
                        bottomBadge = 13;
                    bottomInset = 4;
                } else {
                    bottomBadge = 11;
                    bottomInset = 6;
                }
            } else {
                bottomBadge = 10;
                bottomInset = 34;
            }
        } else if (mode2 == 4 && (state == 45 || state == 46)) {
            topBadge = 14;
            topInset = 16;
            bottomBadge = 15;
            bottomInset = 16;
        }
        // Top badges grow the panel upward and bottom badges grow it downward. For example y 100
        // and height 150 with badges 9 and 11 become y 66 and height 190, while the filled area
        // stays at 100 to 250.
        int titleOffset = 9;
        if (topBadge == 9) {
            height += 34;
            y -= 34;
            badgeLeftPeriod = 50;
        } else if (topBadge == 12) {
            height += 4;
            y -= 4;
            badgeLeftPeriod = 49;
        } else if (topBadge == 14) {
            height += 16;
            y -= 16;
            titleOffset = -8;
            badgeLeftPeriod = 45;
        }
        if (bottomBadge == 10) {
            height += 34;
            badgeRightPeriod = 50;
        } else if (bottomBadge == 11) {
            height += 6;
            badgeRightPeriod = 48;
        } else if (bottomBadge != 13 && bottomBadge != 39 && bottomBadge != 40) {
            if (bottomBadge == 15) {
                height += 16;
                badgeRightPeriod = 45;
            }
        } else {
            height += 4;
            badgeRightPeriod = 49;
        }
        if (!hasSelection() && (mode2 != 4 || (state != 45 && state != 46 && state != 8 && state != 36 && state != 21)) && mode2 != 18 && (mode2 != 2 || activeMenu != itemIds))
            drawTintedImage(screenGraphics, background, left, y + topInset, width, height - topInset - bottomInset);
        else {
            // One pixel shorter than the image case, except in the itemIds menu.
            int fillHeight = height - topInset - bottomInset - 1;
            if (mode2 == 2 && activeMenu == itemIds)
                fillHeight++;
            fillPattern(screenGraphics, left, y + topInset, width, fillHeight);
        }
        if (!plain) {
            // Edge frames are tiled every 10 px, clipped to the content area. The clip is then
            // reset to the full 240 x 320 screen.
            graphics.setClip(left, y + topInset, width, height - topInset - bottomInset);
            for (int rowY = y + topInset; rowY < y + height - bottomInset; rowY += 10) {
                sprites[6].paintFrame(graphics, leftEdge, 120, rowY, 0, 0, 0);
                sprites[6].paintFrame(graphics, rightEdge, 120, rowY, 0, 0, 0);
            }
            graphics.setClip(0, 0, 240, 320);
        } else if (mode2 != 4 || (state != 45 && state != 46)) {
            sprites[6].paintFrame(graphics, 3, 120, 160, 0, 0, 0);
            sprites[7].paintFrame(graphics, 3, 120, 160, 0, 0, 0);
            bgMeshF.paintFrame(graphics, 0, 120, panelY, 0, 0, 0);
            bgMeshF.paintFrame(graphics, 0, 120, panelY + boardTop - 1, 0, 0, 0);
        }
        if (topBadge != -1) {
            badgeBaseY = y;
            sprites[6].paintFrame(graphics, topBadge, 120, badgeBaseY, 0, 0, 0);
            badgeLeftId = topBadge;
            dirty2 = true;
        }
        if (bottomBadge != -1) {
            badgeRightY = y + height - bottomInset - 1;
            sprites[6].paintFrame(graphics, bottomBadge, 120, badgeRightY, 0, 0, 0);
            // Badges 39 and 40 are drawn but recorded as no badge.
            if (bottomBadge != 39 && bottomBadge != 40)
                badgeRightId = bottomBadge;
            else
                badgeRightId = -1;
            dirty2 = true;
        }
        if (hasTitle) {
            short[] lines = titleFont.wrapText(title, width);
            int palette = titleFont.getPalette();
            if (titleFont.equals(font))
                titleFont.setPalette(1);
            // Non-plain titles hang 12 px below the top badge (HCENTER | TOP). Plain titles sit
            // bottom-anchored titleOffset above panelY, or 8 px below it in states 45 and 46.
            if (!plain)
                titleFont.drawWrappedText(graphics, title, lines, 120, y + 12, 0, -1, 17);
            else
                titleFont.drawWrappedText(graphics, title, lines, 120, panelY - titleOffset, 0, -1, 33);
            titleFont.setPalette(palette);
        }
    }

    private static void drawBackground() {
        if (mode2 == 18) {
            sprites[1].paintFrame(screenGraphics, 0, 0, 0, 0, 0, 0);
            if (bonusSlot != -1)
                sprites[21].paintFrame(screenGraphics, 0, 0, 0, 0, 0, 0);
        } else if (mode2 == 4 || mode2 == 5) {
            sprites[1].paintFrame(screenGraphics, 0, 0, 0, 0, 0, 0);
            if (mode2 == 4 && state != 8 && state != 36 && state != 21)
                drawSlots();
            else if (state == 8 || state == 36)
                sprites[21].paintFrame(screenGraphics, 0, 0, 0, 0, 0, 0);
        } else if (mode2 == 2 && (activeMenu == boardA || activeMenu == helperTable))
            sprites[0].paintFrame(screenGraphics, 0, 0, 0, 0, 0, 0);
        else {
            sprites[1].paintFrame(screenGraphics, 0, 0, 0, 0, 0, 0);
            if (mode2 == 15) {
                sprites[6].paintFrame(screenGraphics, 3, 120, 160, 0, 0, 0);
                sprites[7].paintFrame(screenGraphics, 3, 120, 160, 0, 0, 0);
                // The footer's second frame depends on whether cameraTargetY is unlocked.
                if (isUnlocked(cameraTargetY))
                    drawFooter(screenGraphics, 67, 68);
                else
                    drawFooter(screenGraphics, 67, 74);
            }
        }
    }

    /**
     * A value of -1 hides that overlay. While shown, fadeAlpha or fadeTimer is the animation
     * length and must not be zero, or the modulo throws ArithmeticException.
     */
    private static void drawCursors(Graphics graphics) {
        if (leftAnimFrame != -1)
            sprites[8].paintAnimationFrame(graphics, leftAnimFrame, frameCounter % fadeAlpha, 120, 160, 0, 0, 0);
        if (fadeStep != -1)
            sprites[8].paintAnimationFrame(graphics, fadeStep, frameCounter % fadeTimer, 120, 160, 0, 0, 0);
    }

    /**
     * Palettes of sprite sheets 35, 7 and 6 are freed and rebuilt only when they differ from the
     * requested one. Sheet 35 may be absent. hashConstants must have an entry at index palette.
     */
    private static void setupSprites(int palette) {
        if (sprites[35] != null && sprites[35].getPalette() != palette) {
            sprites[35].freePalette(sprites[35].getPalette());
            sprites[35].buildPalette(palette, 0, -1, -1);
            sprites[35].setPalette(palette);
        }
        sprites[1].setPalette(palette);
        if (sprites[7].getPalette() != palette) {
            sprites[7].freePalette(sprites[7].getPalette());
            sprites[7].buildPalette(palette, 0, -1, -1);
            sprites[7].setPalette(palette);
        }
        if (sprites[6].getPalette() != palette) {
            sprites[6].freePalette(sprites[6].getPalette());
            sprites[6].buildPalette(palette, 0, -1, -1);
            sprites[6].setPalette(palette);
        }
        setFillColor(hashConstants[palette]);
    }

    private static String detectLocale() {
        hintPosition = 0;
        // Needs the locale property set with at least two characters; otherwise substring throws.
        String language = System.getProperty("microedition.locale").substring(0, 2);
        // Every label is compared, so the last match wins; with no match hintPosition stays 0.
        for (int i = 0; i < labels.length; i++) {
            if (language.compareTo(labels[i]) == 0)
                hintPosition = i;
        }
        // A match on labels[1] returns SP, though hintPosition is still 1.
        if (language.compareTo(labels[1]) == 0)
            return "SP";
        return labels[hintPosition];
    }
}
