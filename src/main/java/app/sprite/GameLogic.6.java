package app.sprite;

import java.io.ByteArrayInputStream;

import app.core.AppController;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

/**
 * Canvas for loading, message popups and menu pages. All state is static, so every instance shares
 * it.
 */
public final class GameLogic extends Canvas
    implements SellaNia.TextPainter , Runnable
{

    private static int thresholds[] = {
        15, 31, 48, 64, 80
    };
    private static int barColors[];
    private static int tileIds[];
    private static byte dataBuffer[];
    private static int cellValues[];
    private static Image background;
    private static Graphics screenGraphics;
    private static int frameCount2;
    private static int boardA[];
    private static int bonusSlots[];
    private static int animFrames[];
    private static int charTable[];
    private static int helperTable[];
    private static int cellX2[];
    private static int cellY2[];
    private static int cellIds2[];
    private static int levelData[][];
    private static boolean isBlockerAt[];
    private static Sprite titleSprite;
    private static Sprite boardFont;
    private static int cursorRow2;
    private static int heldKeys;
    private static SpriteSheet currentScreen;
    private static int cellSize;
    private static int boardOffsetX;
    private static Sprite popup;
    private static int boardLeft;
    private static int panelY;
    private static boolean gameOver;
    private static int levelIds[];
    private static int bitMasks[];
    private static int blinkTimer;
    private static int blinkRate;
    private static int bonusPoints;
    private static int cursorX;
    private static int cursorPos;
    private static byte controlMode;
    private static int bufferLength;
    private static int bufferOffset;
    private static int animStep;
    private static int cameraTargetY;
    private static int choice5;
    private static boolean effectActive;
    private static int dragCol;
    private static int colOffsets[];
    private static int handSuits[];
    private static int gameMode;
    static boolean accumulate;
    private static int animTicks;
    private static Sprite effects[];
    private static Sprite bullets[];
    private static int channelVolumes[];
    private static byte bitBuffer[];
    private static int eventIndex;
    private static byte dictBuffer[];
    private static int doneIndex;
    private static byte clearFlags[];
    private static int clearIndex;
    private static byte codeBuffer[];
    private static int lastBank;
    private static byte level5Data[];
    private static int lastTrack;
    private static byte distanceBuffer[];
    private static int difficulty3;
    private static int channelStarts[];
    private static int clockStart;
    private static int missCount;
    private static int noteOffset;
    private static int floodCount;
    private static int chordRoot;
    private static int chordType;
    private static int bassNote;
    private static int drumPattern;
    private static int ammo;
    private static int leadVolume;
    private static int bassVolume;
    private static int drumVolume;
    private static byte revealedFlags[];
    private static int activeTile;
    private static boolean cacheDirty;
    private static Player players[];
    private static String audioMimeTypes[];
    private static int colorBuffer[];
    private static int keyState;
    private static byte bitmapData[];
    private static int redrawFlag;
    private static int clearFlag;
    private static SpriteSheet font;
    private static SpriteSheet sprites[];
    private static SpriteSheet bgMeshA;
    private static SpriteSheet bgMeshB;
    private static SpriteSheet bgMeshC;
    private static SpriteSheet bgMeshD;
    private static SpriteSheet bgMeshE;
    private static SpriteSheet bgMeshF;
    private static boolean codeEntered;
    private static int codeProgress;
    static String appName;
    private static String appPropKey;

    private static void advanceLoad()
    {
        // advanceLoad is a staged loader: frameCount2 selects the stage, and cursorRow2 counts
        // calls until stage 11 sets it to -2.
        cursorRow2++;
        switch(frameCount2)
        {
        case 0: // '\0'
            {
                sprites[0].draw(screenGraphics, 0, 0, 0, 0, 0, 0);
                drawTintedImage(screenGraphics, background, 0, 298, 240, 16);
                font.drawString(screenGraphics, lookupText(0, 234), 120, 300, 17);
            }
            return;

        case 1: // '\001'
            {
                appName = ((MIDlet)AppController.game).getAppProperty(appPropKey);

                openLib("/snd", true);
                players = new Player[36];
                int idx = 0;
                do
                {
                    if(idx >= players.length)
                        break;
                    byte data[] = getLibData(idx, false);
                    ByteArrayInputStream stream = new ByteArrayInputStream(data);
                    // The first 4 sounds use audioMimeTypes[1] and the rest use [2]. A failing
                    // sound is reported and its slot stays null, and loading continues with the
                    // next one.
                    int mimeIndex = 1;
                    if(idx >= 4)
                        mimeIndex = 2;
                    try
                    {
                        players[idx] = Manager.createPlayer(stream, audioMimeTypes[mimeIndex]);
                        players[idx].realize();
                        players[idx].prefetch();
                    }
                    catch(Exception ex)
                    {
                        ErrorHolder.error(ex, (new StringBuffer()).append("LoadSound(").append(idx).append(")").toString());
                    }
                    idx++;
                } while(true);
                colorBuffer[1] = 3;
                colorBuffer[18] = 3;
                colorBuffer[19] = 3;
                colorBuffer[20] = 3;
                colorBuffer[21] = 3;
                colorBuffer[22] = 3;
                colorBuffer[14] = 3;
                colorBuffer[15] = 3;
                colorBuffer[12] = 3;
                colorBuffer[11] = 2;
                colorBuffer[17] = 2;
                colorBuffer[8] = 2;
                colorBuffer[16] = 2;
                colorBuffer[9] = 2;
                colorBuffer[13] = 2;
                closeLib();
                openLib("/d2", true);
            }
            return;

        case 2: // '\002'
            {
                // Sheets 0..21 come from "/d2" at their own index, 22..28 from "/d3" at index-22,
                // 29 from "/d4" at index-29, and 30..45 from "/d5" at index-30. A slot that is
                // already filled is skipped, but heldKeys still advances.
                if(heldKeys < 22)
                {
                    if(sprites[heldKeys] == null)
                    {
                        sprites[heldKeys] = new SpriteSheet();
                        sprites[heldKeys].load(getLibData(heldKeys, false), 0);
                        if(isBlockerAt[heldKeys])
                        {
                            for(int i = 0; i < sprites[heldKeys].spriteCount; i++)
                                sprites[heldKeys].setSprite(i, 0, -1, -1);

                            sprites[heldKeys].finish();
                        } else
                        if(heldKeys == 17)
                        {
                            bgMeshE = new SpriteSheet();
                            bgMeshE.loadPair(getLibData(16, false), 0, getLibData(17, false), 0);
                        } else
                        if(heldKeys == 19)
                        {
                            bgMeshF = new SpriteSheet();
                            bgMeshF.loadPair(getLibData(18, false), 0, getLibData(19, false), 0);
                        }
                    }
                    heldKeys++;
                    // Stepping frameCount2 back makes this stage run again on the next entry, so
                    // each call loads one sheet and the loading screen can repaint between them.
                    frameCount2--;
                } else
                {
                    closeLib();
                    titleSprite = new Sprite(sprites[3], 0, 0, null);
                    boardFont = new Sprite(sprites[21], 0, 0, null);
                    openLib("/d3", true);
                }
            }
            return;

        case 3: // '\003'
            {
                if(heldKeys < 29)
                {
                    if(sprites[heldKeys] == null)
                    {
                        sprites[heldKeys] = new SpriteSheet();
                        sprites[heldKeys].load(getLibData(heldKeys - 22, false), 0);
                        if(isBlockerAt[heldKeys])
                        {
                            for(int i = 0; i < sprites[heldKeys].spriteCount; i++)
                                sprites[heldKeys].setSprite(i, 0, -1, -1);

                            sprites[heldKeys].finish();
                        }
                    }
                    heldKeys++;
                    frameCount2--;
                } else
                {
                    closeLib();
                    openLib("/d4", true);
                }
            }
            return;

        case 4: // '\004'
            {
                if(heldKeys < 30)
                {
                    if(sprites[heldKeys] == null)
                    {
                        sprites[heldKeys] = new SpriteSheet();
                        sprites[heldKeys].load(getLibData(heldKeys - 29, false), 0);
                        if(isBlockerAt[heldKeys])
                        {
                            for(int i = 0; i < sprites[heldKeys].spriteCount; i++)
                                if(heldKeys != 29 || i == 0)
                                    sprites[heldKeys].setSprite(i, 0, -1, -1);

                            sprites[heldKeys].finish();
                        }
                    }
                    heldKeys++;
                    frameCount2--;
                } else
                {
                    closeLib();
                    openLib("/d5", true);
                }
            }
            return;

        case 5: // '\005'
            {
                if(heldKeys < 46)
                {
                    if(sprites[heldKeys] == null)
                    {
                        sprites[heldKeys] = new SpriteSheet();
                        sprites[heldKeys].load(getLibData(heldKeys - 30, false), 0);
                        if(isBlockerAt[heldKeys])
                        {
                            for(int i = 0; i < sprites[heldKeys].spriteCount; i++)
                                sprites[heldKeys].setSprite(i, 0, -1, -1);

                            sprites[heldKeys].finish();
                        }
                    }
                    heldKeys++;
                    frameCount2--;
                } else
                {
                    closeLib();
                    openLib("/d12", true);
                    // heldKeys is reused as the counter for the "/d12" stages, so it must restart
                    // at 0 here.
                    heldKeys = 0;
                }
            }
            return;

        case 6: // '\006'
            {
                // Runs while heldKeys, reset to 0 after "/d5", is below 6.
                if(heldKeys < 6)
                {
                    bgMeshA = new SpriteSheet();
                    bgMeshA.load(getLibData(0, false), 0);
                    for(int i = 0; i < bgMeshA.spriteCount; i++)
                        bgMeshA.setSprite(i, 0, -1, -1);

                    bgMeshA.finish();
                    heldKeys++;
                    frameCount2--;
                    return;
                }
            }
            break;

        case 7: // '\007'
            {
                bgMeshB = new SpriteSheet();
                bgMeshB.load(getLibData(1, false), 0);
                bgMeshB.setSprite(0, 0, -1, -1);
                bgMeshB.finish();
            }
            return;

        case 8: // '\b'
            {
                bgMeshC = new SpriteSheet();
                bgMeshC.load(getLibData(2, false), 0);
                bgMeshC.setSprite(0, 0, -1, -1);
                bgMeshC.finish();
            }
            return;

        case 9: // '\t'
            {
                if(bgMeshD == null)
                {
                    bgMeshD = new SpriteSheet();
                    bgMeshD.load(getLibData(3, false), 0);
                    for(int i = 0; i < bgMeshD.spriteCount; i++)
                        bgMeshD.setSprite(i, 0, -1, -1);

                    bgMeshD.finish();
                }
                // Closes "/d12" and frees heldKeys for later use.
                closeLib();
                heldKeys = 0;
            }
            return;

        case 10: // '\n'
            {
                effects = new Sprite[2];
                for(int i = 0; i < 2; i++)
                {
                    // The two effect sprites are placed mirror-wise, one near x 237 and one at
                    // mirrorX(240).
                    if(i % 2 == 0)
                        effects[0] = new Sprite(sprites[14], 237, -20, null);
                    else
                        effects[1] = new Sprite(sprites[14], mirrorX(240), -20, null);
                    effects[i].setFrame(0);
                }

                bullets = new Sprite[1];
                for(int j = 0; j < 1; j++)
                    bullets[0] = new Sprite(sprites[15], 0, 0, null);

                // Offsets step by 32: 0, 32, … 256.
                for(int k = 0; k < 9; k++)
                    colOffsets[k] = k << 5;

                for(int l = 0; l < 9; l++)
                    handSuits[l] = l << 5;
            }
            break;

        case 11: // '\013'
            {
                cursorRow2 = -2;
                // The loader waits on this stage until some key is pressed.
                if(keyState == 0)
                {
                    frameCount2--;
                    return;
                }
            }
            break;

        case 12: // '\f'
            // Loading ends here: the board is set up and mode 2 begins.
            loadLines(boardA, 2);
            setMode(2);
            break;

        default:
            break;
        }
    }

    private static void drawProgress(Graphics graphics, int kind, int value, int total)
    {
        // A negative value leaves the bar undrawn entirely, frame included.
        if(value < 0)
            return;
        graphics.setColor(0);
        graphics.fillRect(23, 279, 194, 8);
        graphics.setColor(16750615);
        graphics.drawRect(22, 278, 195, 9);
        // total must be nonzero. The fill is proportional to 192 pixels and capped there, so 50 of
        // 100 gives 96 pixels, and anything past total gives the full bar.
        int width = (value * 192) / total;
        if(width > 192)
            width = 192;
        // One line per row, so barColors needs at least 6 entries.
        for(int row = 0; row < 6; row++)
        {
            graphics.setColor(barColors[row]);
            graphics.drawLine(24, row + 280, width + 24, row + 280);
        }
    }

    /**
     * -1 means no time and prints "0:00". For example, 3725 prints "1:02:05" with hours, and
     * "62:05" without, because minutes are then not reduced by the hours.
     */
    private static String formatTime(int time, boolean withHours)
    {
        if(time == -1)
            return "0:00";
        int hours = time / 3600;
        if(withHours)
            time -= hours * 3600;
        int minutes = time / 60;
        int seconds = time % 60;
        String s = "";
        if(withHours)
        {
            s = (new StringBuffer()).append(s).append(hours).toString();
            s = (new StringBuffer()).append(s).append(":").toString();
            if(minutes < 10)
                s = (new StringBuffer()).append(s).append("0").toString();
        }
        s = (new StringBuffer()).append(s).append(minutes).toString();
        s = (new StringBuffer()).append(s).append(":").toString();
        if(seconds < 10)
            s = (new StringBuffer()).append(s).append("0").toString();
        s = (new StringBuffer()).append(s).append(seconds).toString();
        return s;
    }

    private static void drawRow(int y, int textId, String value)
    {
        font.drawString(screenGraphics, lookupText(0, textId), 22, y, 20);
        font.drawString(screenGraphics, value, 218, y, 24);
    }

    private static void drawRowAt(int xOffset, int y, int textId, String value)
    {
        font.drawString(screenGraphics, lookupText(0, textId), xOffset + 22, y, 20);
        font.drawString(screenGraphics, value, 218, y, 24);
    }

    private static void drawLabel(int y, int textId)
    {
        font.drawString(screenGraphics, lookupText(0, textId), 17, y, 20);
    }

    private static void drawMenu()
    {
        switch(blinkRate)
        {
        case 0: // '\0'
            {
                drawRow(78, 88, formatTime(clockStart, true));
                // Each value is formatted into the shared bitmapData and turned into a String
                // before the next call overwrites it; parseLength's result is the length used.
                drawRow(95, 89, new String(bitmapData, 0, parseLength(bassNote, 10, -1)));
                drawRow(112, 90, new String(bitmapData, 0, parseLength(drumPattern, 10, -1)));
                drawRow(129, 91, new String(bitmapData, 0, parseLength(noteOffset, 10, -1)));
                drawRow(146, 92, new String(bitmapData, 0, parseLength(floodCount, 10, -1)));
                drawRow(163, 93, new String(bitmapData, 0, parseLength(chordRoot, 10, -1)));
                drawRow(180, 94, new String(bitmapData, 0, parseLength(chordType, 10, -1)));
                drawRow(197, 95, new String(bitmapData, 0, parseLength(leadVolume, 10, -1)));
                drawRow(214, 96, new String(bitmapData, 0, parseLength(bassVolume, 10, -1)));
                drawRow(231, 97, new String(bitmapData, 0, parseLength(drumVolume, 10, -1)));
            }
            return;

        // Page 2 ends at the default return; the fall-through adds nothing.
        case 2: // '\002'
            {
                drawLabel(78, 3);
                drawRow(95, 107, formatAmount(bufferLength));
                drawLabel(129, 2);
                drawRow(146, 107, formatAmount(bufferOffset));
            }
            // fall through
        default:
            return;

        case 1: // '\001'
            {
                drawLabel(74, 98);
                drawRowAt(-5, 91, 99, new String(bitmapData, 0, parseLength(missCount, 10, -1)));
                // Two-column grid: i % 2 picks the column and i >> 1 the row. For example, i = 3
                // gives icon x 150, value x 218 and y 162. Icons come from sheets 40..45.
                for(int i = 0; i < 6; i++)
                {
                    int iconX = ((i % 2) * 240) / 2 + 30;
                    int valueX = (((i % 2) + 1) * 240) / 2 - 22;
                    int rowY = 125 + (i >> 1) * 37;
                    sprites[i + 40].draw(screenGraphics, 0, iconX, rowY, 0, 0, 0);
                    font.drawString(screenGraphics, new String(bitmapData, 0, parseLength(channelStarts[i], 10, -1)), valueX, rowY, 10);
                }

                String s = new String(bitmapData, 0, parseLength(ammo, 10, -1));
                int lines = 1;
                String label = lookupText(0, 100);
                String value = s;
                font.measure(label);
                int labelWidth = SpriteSheet.lastWidth;
                font.measure(value);
                int valueWidth = SpriteSheet.lastWidth;
                // The value read here is written back after drawing, so the temporary spacing of 5
                // does not leak into later text.
                int savedSpacing = font.getHeight();
                font.setSpacing(5);
                // label and value do not fit on one line
                if(labelWidth + valueWidth >= 196)
                {
                    if(labelWidth >= 147)
                    {
                        short lineBreaks[] = font.wrapLines(label, 147);
                        font.drawWrapped(screenGraphics, label, lineBreaks, 22, 217, 0, -1, 20);
                        font.drawString(screenGraphics, value, 218, 234, 24);
                    } else
                    {
                        font.drawString(screenGraphics, label, 22, 234, 20);
                        font.drawString(screenGraphics, value, 218, 251, 24);
                    }
                    lines++;
                } else
                {
                    font.drawString(screenGraphics, label, 22, 234, 20);
                    font.drawString(screenGraphics, value, 218, 234, 24);
                }
                font.setSpacing(savedSpacing);
            }
            return;
        }
    }

    private static void updateSelection()
    {
        blinkTimer = 0;
        boardLeft = 0;
        // When a mode's counter reaches 14, its bit (1 << gameMode) is queued in boardOffsetX
        // unless cellSize already records it, and that mode's buffer is cleared. The clearing
        // repeats on every call while the counter stays at 14.
        if(gameMode == 0 && eventIndex == 14)
        {
            if((cellSize & 1) == 0)
                boardOffsetX |= 1;
            for(int i = 0; i < bitBuffer.length; i++)
                bitBuffer[i] = 0;

        }
        if(gameMode == 1 && doneIndex == 14)
        {
            if((cellSize & 2) == 0)
                boardOffsetX |= 2;
            for(int i = 0; i < dictBuffer.length; i++)
                dictBuffer[i] = 0;

        }
        if(gameMode == 2 && clearIndex == 14)
        {
            if((cellSize & 4) == 0)
                boardOffsetX |= 4;
            for(int i = 0; i < clearFlags.length; i++)
                clearFlags[i] = 0;

        }
        if(gameMode == 3 && lastBank == 14)
        {
            if((cellSize & 8) == 0)
                boardOffsetX |= 8;
            for(int i = 0; i < codeBuffer.length; i++)
                codeBuffer[i] = 0;

        }
        if(gameMode == 4 && lastTrack == 14)
        {
            if((cellSize & 0x10) == 0)
                boardOffsetX |= 0x10;
            for(int i = 0; i < level5Data.length; i++)
                level5Data[i] = 0;

        }
        if(gameMode == 5 && activeTile == 14)
        {
            if((cellSize & 0x20) == 0)
                boardOffsetX |= 0x20;
            for(int i = 0; i < revealedFlags.length; i++)
                revealedFlags[i] = 0;

        }
        if(gameMode == 6 && difficulty3 == 14)
        {
            if((cellSize & 0x40) == 0)
                boardOffsetX |= 0x40;
            for(int i = 0; i < distanceBuffer.length; i++)
                distanceBuffer[i] = 0;

        }
        // Only one pending bit is reported per call, lowest mode first. Moving it from
        // boardOffsetX into cellSize means each mode is announced exactly once, and the rest wait
        // for later calls.
        if(boardOffsetX != 0)
        {
            for(int i = 0; i < 7; i++)
                if((boardOffsetX & 1 << i) != 0)
                {
                    blinkTimer = 1 << i;
                    boardOffsetX &= ~(1 << i);
                    cellSize |= 1 << i;
                    return;
                }

        }
        // Column events come out as 65 + dragCol. They sit above every mode bit (1..64), so
        // drawScreen can tell the two apart, and the column is consumed by resetting it to -1.
        if(dragCol != -1)
        {
            blinkTimer = 65 + dragCol;
            dragCol = -1;
            return;
        }
    }

    private static void drawScreen(Graphics graphics)
    {
        if(clearFlag != 0)
        {
            gameOver = false;
            popup = null;
            clearFlag = 0;
            drawBackground();
            String text = "";
            SpriteSheet icon = null;
            int index = -1;
            // If blinkTimer matches no entry, index stays -1 and icon stays null. On the boardLeft
            // == 0 path, blinkTimer must therefore be one of bitMasks, or levelIds[-1] throws.
            for(int k = 0; k < bitMasks.length; k++)
                if(blinkTimer == bitMasks[k])
                {
                    index = k;
                    icon = sprites[levelIds[index]];
                }

            if(blinkTimer >= 65)
                text = lookupText(0, 177);
            // In the first phase (boardLeft 0), each mode bit has its own message (132, 134 … 142,
            // and 143 for 64). In the second phase the message is 144 + index of the matched mask.
            if(blinkTimer == 1)
            {
                if(boardLeft == 0)
                    text = lookupText(0, 132);
                else
                    text = lookupText(0, 144 + index);
            } else
            if(blinkTimer == 2)
            {
                if(boardLeft == 0)
                    text = lookupText(0, 134);
                else
                    text = lookupText(0, 144 + index);
            } else
            if(blinkTimer == 4)
            {
                if(boardLeft == 0)
                    text = lookupText(0, 136);
                else
                    text = lookupText(0, 144 + index);
            } else
            if(blinkTimer == 8)
            {
                if(boardLeft == 0)
                    text = lookupText(0, 138);
                else
                    text = lookupText(0, 144 + index);
            } else
            if(blinkTimer == 16)
            {
                if(boardLeft == 0)
                    text = lookupText(0, 140);
                else
                    text = lookupText(0, 144 + index);
            } else
            if(blinkTimer == 32)
            {
                if(boardLeft == 0)
                    text = lookupText(0, 142);
                else
                    text = lookupText(0, 144 + index);
            } else
            if(blinkTimer == 64 && boardLeft == 0)
                text = lookupText(0, 143);
            // Column events skip the first phase and go straight to the confirm step.
            if(blinkTimer >= 65)
                boardLeft = 1;
            if(boardLeft == 0)
            {
                int boxHeight = measureItemBox(160, 222, font, lookupText(0, 21), font, text, 216, 3, sprites[levelIds[index]], 0, false, 0, 10, true, -1, -1, false);
                cacheDirty = false;
                int metrics[] = new int[4];
                sprites[levelIds[index]].fillMetrics(metrics, 0, 0, 0, 0, 0, 0);
                // vertical position of the item icon inside the message box
                int popupY = (boxHeight - 10 - (SpriteSheet.lineCounts[0] * SpriteSheet.lineHeight + (SpriteSheet.lineCounts[0] - 1) * font.getHeight()) >> 1) + 160 - (boxHeight >> 1);
                Sprite sprite = new Sprite(0, 25, sprites[13], 2, 120, popupY, 0x2300);
                insertSprite(sprite, 0);
                activateSprite(sprite);
            } else
            {
                gameOver = true;
                if(blinkTimer >= 65)
                {
                    // Recovers the column from 65 + dragCol, so the confirm page uses it as
                    // blinkRate.
                    blinkRate = blinkTimer - 65;
                    showConfirm(text);
                } else
                {
                    measureItemBox(160, 222, font, lookupText(0, 21), font, text, 216, 3, icon, -1, true, 0, 10, true, -1, -1, false);
                    if(icon != null)
                        showPopup(icon, 120, panelY + 10);
                }
            }
        }
        if(redrawFlag != 0)
        {
            redrawFlag = 0;
            // Graphics anchor 20 is TOP|LEFT, so the cached background covers the screen from the
            // origin.
            graphics.drawImage(background, 0, 0, 20);
        }
        if(!effectActive)
            drawWorld(graphics);
        // With a popup up, the background is blitted over the world; the popup itself is only
        // drawn in the second phase.
        if(popup != null)
        {
            graphics.drawImage(background, 0, 0, 20);
            if(boardLeft == 1)
                popup.drawWithColor(graphics);
        }
        if(boardLeft == 0)
            drawSoftKey(graphics, font, lookupText(0, 336), 1);
        else
            drawSoftKey(graphics, font, lookupText(0, 79), 1);
    }

    private static void showPopup(SpriteSheet sheet, int x, int y)
    {
        popup = new Sprite(sheet, 120, y, null);
        popup.setFrame(0);
    }

    private static void openMenu(int menuType, int pageCount, int position)
    {
        // Resets channelVolumes to the identity order 0..5 each time a menu opens.
        for(int l = 0; l < 6; l++)
            channelVolumes[l] = l;

        clearSprites();
        stopSound();
        pushState();
        // -1 in both flags requests a full rebuild and a blit on the next drawScreen.
        redrawFlag = -1;
        clearFlag = -1;
        setMode(12);
        blinkRate = 0;
        bonusPoints = pageCount;
        cursorX = menuType;
        cursorPos = position;
        if(menuType == 3)
        {
            bonusPoints = 1;
            // For menu type 3, the page count is 1 plus the number of texts 227..242 that equal
            // "*"; pageCount is ignored.
            for(int i = 0; i < 16; i++)
                if(lookupText(0, 227 + i).compareTo("*") == 0)
                    bonusPoints++;

        }
    }

    private static void handleInput2()
    {
        redrawFlag = -1;
        // 0x1010 moves back one page and 0x2040 forward one, both wrapping within bonusPoints.
        if((keyState & 0x1010) != 0)
        {
            redrawFlag = -1;
            clearFlag = -1;
            blinkRate--;
            if(blinkRate < 0)
                blinkRate = bonusPoints - 1;
        }
        if((keyState & 0x2040) != 0)
        {
            redrawFlag = -1;
            clearFlag = -1;
            blinkRate++;
            if(blinkRate >= bonusPoints)
                blinkRate = 0;
        }
        if(cursorX == 6 && (keyState & 0x900) != 0)
        {
            redrawFlag = -1;
            clearFlag = -1;
            // Menu type 6 also jumps 5 pages at a time and wraps. For example, with 12 pages, page
            // 2 minus 5 gives -3, which becomes 9. bonusPoints must be at least 1, or the %
            // throws.
            blinkRate += 5;
            if(blinkRate >= bonusPoints)
                blinkRate %= bonusPoints;
        }
        if(cursorX == 6 && (keyState & 0x404) != 0)
        {
            redrawFlag = -1;
            clearFlag = -1;
            blinkRate -= 5;
            if(blinkRate < 0)
                blinkRate = bonusPoints + blinkRate;
        }
        if(cursorX == 2 && codeEntered)
        {
            codeProgress = 0;
            // Records the current page as a bit of controlMode. Because controlMode is a byte, the
            // compound assignment narrows the result, so only pages 0..7 can leave a mark.
            controlMode |= 1 << blinkRate;
            redrawFlag = -1;
            clearFlag = -1;
        }
        if(cursorX == 4 && codeEntered)
        {
            // Sets the same cellSize bit that updateSelection treats as already announced, so that
            // mode's message will not be queued again.
            cellSize |= 1 << blinkRate;
            codeProgress = 0;
            redrawFlag = -1;
            clearFlag = -1;
        }
        // 0x8000 leaves the menu by restoring the state saved in openMenu.
        if((keyState & 0x8000) != 0)
        {
            redrawFlag = -1;
            clearFlag = -1;
            popState();
        }
        if(cursorX == 0)
            redrawFlag = -1;
        if(cursorX == 4)
        {
            if(popup != null)
                popup.advance();
        }
        if(cursorX == 2)
            pruneSprites();
    }

}
