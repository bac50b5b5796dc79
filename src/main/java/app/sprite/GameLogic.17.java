package app.sprite;

import SellaNia.GloftGLMH;
import SellaNia.TextPainter;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameLogic extends Canvas implements TextPainter, Runnable {
    private static int[] g_bcRes = {15, 31, 48, 64, 80};
    private static boolean[] g_bcLives;
    private static int[] g_reg;
    private static GameLogic g_media;
    private static boolean g_fixedA;
    private static Image g_screen;
    private static Graphics g_gBuffer;
    private static int g_frameCounter;
    private static int g_fadeStep;
    private static int g_mode;
    private static int[] g_primaryData;
    private static int[] g_secondaryData;
    private static int[] g_extraData;
    private static int[] g_backupData;
    private static int[] g_altData;
    private static int[] g_swapData;
    private static int[] g_spareData;
    private static int[] g_workData;
    private static int[] g_activeData;
    private static short g_viewMode;
    private static Sprite g_pcTile;
    private static Sprite g_focusAnim;
    private static int g_tintIndex;
    private static int g_levelIndex;
    private static int g_pcCenterX;
    private static int g_clipW;
    private static int g_clipH;
    private static int[] g_boundsBuf;
    private static int g_clipX;
    private static int g_clipY;
    private static int g_subState;
    static int g_textLen;
    private static SpriteSheet[] g_menuSheets;
    private static int g_textShownLines;
    private static int g_panelParam;
    private static int g_textScrollY;
    private static int g_textSlideX;
    private static int g_footerSlide;
    private static int g_textPosY;
    private static String g_pageText;
    private static int g_textPage;
    private static int g_textPageCount;
    private static int g_screenMode;
    private static int[] g_lineBreakBuf;
    private static int g_titleFrame;
    private static int g_titleHeight;
    private static int[] g_overlayPixels;
    private static int g_overlayW;
    private static int g_overlayH;
    private static int g_bannerW;
    private static int g_bannerH;
    private static int g_bannerX;
    private static int[] g_tintColors;
    private static int[] g_tintLevels;
    private static int[] g_pixelScratch;
    private static int g_redrawScreen;
    private static int g_redrawBuffer;
    private static SpriteSheet g_uiSmall;
    private static SpriteSheet g_uiLarge;
    private static SpriteSheet g_uiBtn;
    private static SpriteSheet[] g_boardSprites;
    private static SpriteSheet g_playerSheet;

    private static void drawMainScreen(Graphics context) {
        // Rebuild the off-screen buffer when requested
        if (g_redrawBuffer != 0) {
            g_redrawBuffer = 0;
            g_boardSprites[1].paintFrame(g_gBuffer, 0, 0, 0, 0, 0, 0);
            if (g_screenMode >= 0 && g_screenMode <= 4) {
                drawPanel(g_gBuffer, 6, g_panelParam);
            } else if (g_screenMode == 5) {
                g_boardSprites[6].paintFrame(g_gBuffer, 4, 120, 160, 0, 0, 0);
                g_boardSprites[7].paintFrame(g_gBuffer, 4, 120, 160, 0, 0, 0);
                String entry = getText(0, 150 + g_levelIndex);
                // The level name is the text before the first comma, so the entry must contain one
                // or substring throws.
                String name = entry.substring(0, entry.indexOf(44));
                String header = new StringBuffer().append(getText(0, 339)).append(getStatusText()).toString();
                g_uiSmall.drawString(g_gBuffer, header, 3, 3, 20);
                g_uiSmall.measureString(header);
                g_uiBtn.drawString(g_gBuffer, name, 3, 3 + SpriteSheet.lineHeight + 2, 20);
                g_boundsBuf = new int[4];
                g_menuSheets[2].getFrameRect(g_boundsBuf, 2, 0, 0, 0, 0, 0);
                // Frame rectangles are in 8.8 fixed point, so >> 8 converts them to pixels.
                int titleHeight = (g_boundsBuf[3] - g_boundsBuf[1] >> 8) + 8;
                // Measure each wrapped block to lay out the info box
                String heading = getText(0, 300 + g_levelIndex * 3);
                g_uiBtn.wrapText(heading, 132);
                // Block heights are lines * lineHeight + (lines - 1) * spacing, with lineBreaks[0]
                // used as the line count. For example, 3 lines of 10 px with 2 px spacing give 34.
                // All offsets are relative to boxY.
                int descriptionY = 10 + SpriteSheet.lineBreaks[0] * SpriteSheet.lineHeight + (SpriteSheet.lineBreaks[0] - 1) * g_uiBtn.getLineSpacing();
                String description = getText(0, 300 + g_levelIndex * 3 + 1);
                g_uiSmall.wrapText(description, 132);
                int label1Y = descriptionY + (SpriteSheet.lineBreaks[0] * SpriteSheet.lineHeight + (SpriteSheet.lineBreaks[0] - 1) * g_uiSmall.getLineSpacing() + 10);
                String label1 = getText(0, 324);
                g_uiBtn.wrapText(label1, 132);
                int detailsY = label1Y + (SpriteSheet.lineBreaks[0] * SpriteSheet.lineHeight + (SpriteSheet.lineBreaks[0] - 1) * g_uiBtn.getLineSpacing());
                String details = getText(0, 300 + g_levelIndex * 3 + 2);
                g_uiSmall.wrapText(details, 132);
                int label2Y = detailsY + (SpriteSheet.lineBreaks[0] * SpriteSheet.lineHeight + (SpriteSheet.lineBreaks[0] - 1) * g_uiSmall.getLineSpacing() + 10);
                String label2 = getText(0, 325);
                g_uiBtn.wrapText(label2, 132);
                int ratingY = label2Y + (SpriteSheet.lineBreaks[0] * SpriteSheet.lineHeight + (SpriteSheet.lineBreaks[0] - 1) * g_uiBtn.getLineSpacing() + 3);
                int[] rect = new int[4];
                g_playerSheet.getFrameRect(rect, 0, 0, 0, 0, 0, 0);
                int ratingHeight = rect[3] - rect[1] >> 8;
                int boxHeight = ratingY + (ratingHeight + 10);
                // The box is centred vertically on 163 plus half the title height.
                int boxY = 163 + (titleHeight >> 1) - (boxHeight >> 1);
                Graphics buffer = g_gBuffer;
                // The box spans x 104 to 240, the right edge of the 240x320 screen.
                drawTintedImage(buffer, g_screen, 104, boxY, 136, boxHeight);
                buffer.setClip(104, boxY, 136, boxHeight);
                buffer.setColor(-1);
                buffer.drawLine(104, boxY, 240, boxY);
                buffer.drawLine(104, boxY + boxHeight - 1, 240, boxY + boxHeight - 1);
                buffer.drawLine(104, boxY, 104, boxY + boxHeight);
                buffer.drawLine(239, boxY, 239, boxY + boxHeight);
                buffer.setClip(0, 0, 240, 320);
                // wrapText is run again because every wrap overwrites the shared
                // SpriteSheet.lineBreaks, which the layout pass above has already replaced.
                short[] headingLines = g_uiBtn.wrapText(heading, 132);
                g_uiBtn.drawWrappedText(g_gBuffer, heading, headingLines, 110, boxY + 10, 0, -1, 20);
                short[] descriptionLines = g_uiSmall.wrapText(description, 132);
                g_uiSmall.drawWrappedText(g_gBuffer, description, descriptionLines, 110, boxY + descriptionY, 0, -1, 20);
                short[] label1Lines = g_uiBtn.wrapText(label1, 132);
                g_uiBtn.drawWrappedText(g_gBuffer, label1, label1Lines, 110, boxY + label1Y, 0, -1, 20);
                short[] detailsLines = g_uiSmall.wrapText(details, 132);
                g_uiSmall.drawWrappedText(g_gBuffer, details, detailsLines, 110, boxY + detailsY, 0, -1, 20);
                short[] label2Lines = g_uiBtn.wrapText(label2, 132);
                g_uiBtn.drawWrappedText(g_gBuffer, label2, label2Lines, 110, boxY + label2Y, 0, -1, 20);
                // This entry must parse as an integer, or NumberFormatException is thrown.
                int rating = Integer.parseInt(getText(0, 326 + g_levelIndex));
                g_playerSheet.paintFrame(g_gBuffer, 0, 110, boxY + ratingY, 0, 0, 0);
                for (int star = 0; star <= rating; star++) {
                    g_playerSheet.paintFrame(g_gBuffer, star, 110, boxY + ratingY, 0, 0, 0);
                }
            }
            if (g_screenMode == 0) {
                Graphics buffer = g_gBuffer;
                // The banner moves 15 px per buffer rebuild until x reaches -23 or more.
                if (g_bannerX < -23) {
                    g_bannerX += 15;
                }
                g_boardSprites[3].paintFrame(buffer, 8, -50, 90, 0, 0, 0);
                buffer.drawRGB(g_overlayPixels, 0, g_overlayW, -18, 171, g_overlayW, g_overlayH, true);
                g_boardSprites[4].paintFrame(buffer, 1, -18, 171, 0, 0, 0);
            } else if (g_screenMode == 1) {
                g_boardSprites[5].paintFrame(g_gBuffer, 0, g_bannerX, 212, 0, 0, 0);
                g_gBuffer.drawRGB(g_overlayPixels, 0, g_bannerW, g_bannerX - (g_bannerH >> 1), 212, g_bannerW, g_bannerH, true);
            }
            if (g_screenMode == 0) {
                drawFooter(g_gBuffer);
                drawSoftkeys(g_gBuffer, 70, 69);
            }
        }
        // Copy the buffer to the screen and draw the animated parts on top
        if (g_redrawScreen != 0) {
            // Once the fade reaches 11, the footer and softkeys are baked into the buffer. Until
            // then they are drawn straight to the screen each frame so they can slide.
            if (g_screenMode == 5 && g_fadeStep == 11) {
                drawFooter(g_gBuffer);
                drawSoftkeys(g_gBuffer, 67, 69);
            } else if (g_screenMode != 0 && g_fadeStep == 11) {
                drawFooter(g_gBuffer);
                drawSoftkeys(g_gBuffer, 70, 69);
            }
            // Anchor 20 is TOP | LEFT.
            context.drawImage(g_screen, 0, 0, 20);
            if (g_screenMode == 5) {
                if (g_titleFrame == 0) {
                    int[] rect = new int[4];
                    g_menuSheets[2].getFrameRect(rect, 2, 0, 0, 0, 0, 0);
                    // The title height is captured on the first frame for the reveal clip and the
                    // effect position.
                    g_titleHeight = (short) (rect[3] - rect[1] >> 8) + 1;
                }
                if (g_titleFrame == 10) {
                    g_menuSheets[2].paintFrame(g_gBuffer, 2, 120, 40, 0, 0, 0);
                    Sprite effect = new Sprite(0, 25, g_boardSprites[13], 2, 120, 40 + (g_titleHeight >> 1), 8960);
                    startAnimation(effect, 0);
                    registerEffect(effect);
                }
                // Reveal the title through the growing frame of the intro animation
                if (g_titleFrame > 1 && g_titleFrame <= 10) {
                    int[] rect = new int[4];
                    g_boardSprites[20].getFrameRect(rect, g_titleFrame, 0, 0, 0, 0, 0);
                    short revealWidth = (short) (rect[2] - rect[0] >> 8);
                    int revealHeight = (short) (rect[3] - rect[1] >> 8) + 1;
                    context.setClip(120 - (revealWidth >> 1), 40 + (g_titleHeight >> 1) - (revealHeight >> 1) + 2, revealWidth, revealHeight - 2);
                    g_menuSheets[2].paintFrame(context, 2, 120, 40, 0, 0, 0);
                }
                context.setClip(0, 0, 240, 320);
                if (g_titleFrame <= 10 && g_screenMode == 5) {
                    // The post-increment advances the intro once per redraw and stops it after
                    // frame 10.
                    g_boardSprites[20].paintFrame(context, g_titleFrame++, 120, 40, 0, 0, 0);
                }
                drawEffects(context);
            }
            if (g_screenMode != 0 && g_fadeStep <= 10) {
                drawFooter(context);
            }
            if (g_screenMode == 5 && g_fadeStep <= 10) {
                drawSoftkeys(context, 67, 69);
            } else if (g_screenMode != 0 && g_fadeStep <= 10) {
                drawSoftkeys(context, 70, 69);
            }
        }
        // Paged text: shown lines, then the lines still sliding in
        if (g_screenMode != 5) {
            byte[] textBytes = g_pageText.getBytes();
            g_uiLarge.setLineSpacing(3);
            // Text is rewrapped every frame with a line spacing of 3.
            SpriteSheet.lineBreaks = g_uiLarge.wrapEncodedText(textBytes, g_lineBreakBuf);
            short scrollBase = 0;
            if (g_textPage != 0) {
                // The break table is read two entries per line and a page holds six lines. Page p
                // therefore starts after index p * 12 - 1, the last entry of the previous page.
                scrollBase = SpriteSheet.lineBreaks[(g_textPage * 6 << 1) - 1];
            }
            // Lines already shown are drawn in place. The rest of the six are drawn offset by the
            // slide and pushed down by one line pitch per shown line.
            g_uiLarge.drawTextLines(context, g_pageText, SpriteSheet.lineBreaks, 13, (g_textPosY >> 8) + 6, g_textPage * 6, g_textShownLines, 20, scrollBase + (g_textScrollY >> 8));
            // The low byte of fontMetrics[0] is used as the font height.
            int fontHeight = g_uiLarge.fontMetrics[0] & 0xff;
            int linePitch = g_uiLarge.getLineSpacing() + fontHeight;
            g_uiLarge.drawTextLines(context, g_pageText, SpriteSheet.lineBreaks, 13 + g_textSlideX, (g_textPosY >> 8) + 6 + linePitch * g_textShownLines, g_textPage * 6 + g_textShownLines, 6 - g_textShownLines, 20, scrollBase + (g_textScrollY >> 8));
            int arrowX = 216;
            if (g_screenMode == 0 || g_screenMode == 1 || g_screenMode == 3 || g_screenMode == 4) {
                arrowX = 24;
            }
            // The arrow shows only when a later page exists and cycles through four frames.
            if (g_textPage < g_textPageCount - 1) {
                g_boardSprites[11].paintAnimFrame(context, 3, g_frameCounter % 4, arrowX, 124, 0, 0, 0);
            }
        }
    }

    private static void drawFooter(Graphics context) {
        if (g_screenMode == 5) {
            g_menuSheets[1].paintFrame(context, 0, g_footerSlide >> 8, 320, 0, 0, 0);
            return;
        }
        if (g_screenMode == 0 || g_screenMode == 1 || g_screenMode == 3 || g_screenMode == 4) {
            // Mode 5 slides its footer in from the left and these modes slide theirs from the
            // right. Mode 2 and modes above 5 draw no footer.
            g_boardSprites[2].paintFrame(context, 2, 240 - (g_footerSlide >> 8), 320, 0, 0, 0);
        }
    }

    private static void drawHitboxes(Graphics context) {
        int anim = g_focusAnim.animIndex;
        int frame = g_focusAnim.frameIndex;
        short frameBase = g_boardSprites[21].animOffsets[anim];
        // The frame id comes from the focused animation's offset plus its current frame.
        byte frameId = g_boardSprites[21].animFrames[frameBase + frame];
        int[] xs = new int[8];
        int[] ys = new int[8];
        for (int i = 0; i < 8; i++) {
            xs[i] = g_boardSprites[21].getHitboxX(frameId, i);
            ys[i] = g_boardSprites[21].getHitboxY(frameId, i);
        }
        // Points come in pairs: each pair spans one rectangle
        for (int i = 0; i < 8; i += 2) {
            int dx = xs[i + 1] - xs[i];
            int dy = ys[i + 1] - ys[i];
            int width = Math.abs(dx);
            int height = Math.abs(dy);
            context.setColor(0);
            context.fillRect(xs[i], ys[i], width + 1, height + 1);
        }
    }

    private static void applyClip(Graphics context) {
        context.setClip(g_clipX, g_clipY, g_clipW, g_clipH);
    }

    // Smears each row of a 237x226 image horizontally; transform picks the direction
    private static void drawTintedPixels(Graphics context, int[] src, int srcOffsetY, int srcOffsetX, int dstX, int length, int transform, int v) {
        // The scratch buffer is shared with drawTintedImage and only ever grows. The loops always
        // cover 237 * 226 pixels, so src must hold at least that many.
        if (g_pixelScratch == null || g_pixelScratch.length < src.length) {
            g_pixelScratch = new int[src.length];
        }
        int strength = v;
        // Strength is capped at 127 because 0xff0000 * 127 still fits in an int, while 128 would
        // overflow the red-channel product.
        if (v > 127) {
            strength = 127;
        }
        if (strength < 0) {
            strength = 0;
        }
        int red = 0;
        int green = 0;
        int blue = 0;
        int count = 237 * 226;
        if (transform == 0) {
            for (int idx = count - 1; idx >= 0; idx--) {
                int pixel = src[idx];
                int pixelRed = pixel & 0xff0000;
                int pixelGreen = pixel & 0xff00;
                int pixelBlue = pixel & 0xff;
                // Transform 0 walks backwards and restarts at the last column of each row, so the
                // smear runs right to left. Transform 1 restarts at column 0 and smears left to
                // right.
                if ((idx + 1) % 237 == 0) {
                    red = pixelRed;
                    green = pixelGreen;
                    blue = pixelBlue;
                } else {
                    // Each channel is kept in place (red stays shifted by 16), so the blend is
                    // pixel + (previous - pixel) * strength / 128. With previous red 200, pixel
                    // 100 and strength 64 it gives 100 + (100 * 64 >> 7) = 150.
                    red = pixelRed + ((red - pixelRed) * strength >> 7);
                    green = pixelGreen + ((green - pixelGreen) * strength >> 7);
                    blue = pixelBlue + ((blue - pixelBlue) * strength >> 7);
                }
                // The arithmetic shift can push bits of a negative difference below the channel,
                // so each channel is masked again before the three are combined.
                g_pixelScratch[idx] = red & 0xff0000 | green & 0xff00 | blue;
            }
        }
        if (transform == 1) {
            for (int idx = 0; idx < count; idx++) {
                int pixel = src[idx];
                int pixelRed = pixel & 0xff0000;
                int pixelGreen = pixel & 0xff00;
                int pixelBlue = pixel & 0xff;
                if (idx % 237 == 0) {
                    red = pixelRed;
                    green = pixelGreen;
                    blue = pixelBlue;
                } else {
                    red = pixelRed + ((red - pixelRed) * strength >> 7);
                    green = pixelGreen + ((green - pixelGreen) * strength >> 7);
                    blue = pixelBlue + ((blue - pixelBlue) * strength >> 7);
                }
                g_pixelScratch[idx] = red & 0xff0000 | green & 0xff00 | blue;
            }
        }
        // The result always lands at (1, 45) as a 237x226 opaque block.
        context.drawRGB(g_pixelScratch, 0, 237, 1, 45, 237, 226, false);
    }

    // Redraws a region of the image in a single tint colour, shaded by brightness
    private static void drawTintedImage(Graphics context, Image src, int x, int y, int width, int height) {
        if (g_pixelScratch == null || g_pixelScratch.length < width * height) {
            g_pixelScratch = new int[width * height];
        }
        // getRGB throws IllegalArgumentException for a region outside the image, so an
        // out-of-bounds request draws nothing instead.
        if (x >= 0 && x + width <= src.getWidth() && y >= 0 && y + height <= src.getHeight()) {
            src.getRGB(g_pixelScratch, 0, width, x, y, width, height);
            int tint = g_tintColors[5];
            int level = g_tintLevels[5];
            // Mode 1, or mode 2 with the primary or alt data active, keeps tint entry 5 at a fixed
            // level of 60. Only the listed modes use the current tint index; all others use entry
            // 5.
            if (g_mode != 1 && (g_mode != 2 || g_activeData != g_primaryData && g_activeData != g_altData)) {
                if (g_mode == 22 && g_screenMode != 3 && g_screenMode != 4 || g_mode == 5 || g_mode == 4 || g_mode == 18
                        || g_mode == 4 && (g_subState == 8 || g_subState == 36) || g_mode == 4 && g_subState == 21 || g_mode == 19) {
                    tint = g_tintColors[g_tintIndex];
                    level = g_tintLevels[g_tintIndex];
                }
            } else {
                level = 60;
            }
            // This is the integer level / 10. Level 60 gives 15360 / 10 = 1536, then >> 8 gives 6,
            // so a white pixel's channel sum of 765 becomes a shade of 127.
            int divisor = (level << 8) / 10 >> 8;
            int redMask = tint & 0xff0000;
            int greenMask = tint & 0xff00;
            int blueMask = tint & 0xff;
            for (int idx = 0; idx < g_pixelScratch.length; idx++) {
                // Alpha is dropped and the block is drawn with processAlpha false, so the region
                // becomes fully opaque.
                int pixel = g_pixelScratch[idx] & 0xffffff;
                int pixelRed = pixel & 0xff0000;
                int pixelGreen = pixel & 0xff00;
                int pixelBlue = pixel & 0xff;
                // The pixel is cleared first so that channels the tint lacks stay zero. Assigning
                // and OR-ing below therefore give the same result.
                g_pixelScratch[idx] = 0;
                // The brightness sum is spread into every channel the tint has, and ANDing with
                // the mask keeps only the tint's bits.
                int shade = ((pixelRed >> 16) + (pixelGreen >> 8) + pixelBlue) / divisor;
                int hasChannel = 0;
                if (redMask != 0) {
                    g_pixelScratch[idx] = shade << 16 & redMask;
                    hasChannel = 1;
                }
                if (greenMask != 0) {
                    if (hasChannel == 0) {
                        g_pixelScratch[idx] = shade << 8 & greenMask;
                    } else {
                        g_pixelScratch[idx] |= shade << 8 & greenMask;
                    }
                    hasChannel = 1;
                }
                if (blueMask != 0) {
                    if (hasChannel == 0) {
                        g_pixelScratch[idx] = shade & blueMask;
                    } else {
                        g_pixelScratch[idx] |= shade & blueMask;
                    }
                }
            }
            context.drawRGB(g_pixelScratch, 0, width, x, y, width, height, false);
        }
    }

    private static void resetScreen() {
        stopSound();
        pushState();
        // Any non-zero value flags a redraw, so both the screen and the buffer are repainted.
        g_redrawScreen = -1;
        g_redrawBuffer = -1;
        setMode(41);
    }

    public final void drawText(Graphics dest, int dstX, int dstY, byte tint, String text, int parentFlags) {
        // Tint 2 selects palette 1, and every other tint uses palette 0.
        switch (tint) {
            case 2:
                g_uiLarge.setPalette(1);
                break;
            default:
                g_uiLarge.setPalette(0);
                break;
        }
        g_uiLarge.drawString(dest, text, dstX, dstY, parentFlags);
    }

    public final byte getLanguage() {
        // Only "BR" maps to 1; "SP" and any other code give 0.
        if (GloftGLMH.languageCode.equals("SP")) {
            return 0;
        }
        if (GloftGLMH.languageCode.equals("BR")) {
            return 1;
        }
        return 0;
    }

    public final void finishFrame() {}
}
