package app.sprite;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All state is static, so the class acts as one instance. The pixel capture below relies on m_g
 * drawing into m_bf.
 */
public final class GameLogic extends Canvas implements SellaNia.TextPainter, Runnable {
    private static int[] m_stepValues = {15, 31, 48, 64, 80};
    private static int[] m_codeValues = {236, 114, 71, 246, 105, 85, 143, 66};
    private static int[] m_values;
    private static boolean[] m_flags;
    private static GameLogic m_instance;
    private static boolean m_active;
    private static Image m_bf;
    private static Graphics m_g;
    private static int m_tickCount;
    private static int[] m_indices;
    private static int[] m_points;
    private static int[] m_sizes;
    private static int[] m_times;
    private static int m_stackDepth;
    private static short m_originX;
    private static short m_originY;
    private static Sprite m_mainAnim;
    private static Sprite m_back;
    private static int m_language;
    private static SpriteSheet m_mainSheet;
    private static SpriteSheet m_auxSheet;
    private static Sprite m_extraAnim;
    private static int m_pendingMode;
    private static int m_selectedItem;
    private static int m_imageIndex;
    private static byte m_phase;
    private static int m_counter;
    private static int m_total;
    private static int m_stageIndex;
    private static int m_layoutMode;
    private static int m_level;
    private static int m_cursor;
    private static int m_selection;
    private static boolean m_itemRevealed;
    private static boolean m_inGame;
    private static int[] m_bounds;
    private static int m_nextState;
    static int m_sharedValue;
    static int m_sharedIndex;
    static boolean m_sharedFlag;
    private static boolean m_dialogShown;
    private static boolean m_stagePending;
    private static SpriteSheet[] m_sheets;
    private static int m_anchorX;
    private static int m_anchorY;
    private static int m_key;
    // text renderer buffers: formatted number text, digit glyphs and per-language separators
    private static byte[] m_numberText;
    private static byte[] m_digits;
    private static byte[] m_separators;
    private static int m_visibleLines;
    private static int m_textHeight;
    private static boolean m_messageDone;
    private static int m_revealPos;
    private static int m_textLeft;
    private static int m_slideX;
    private static int m_offsetY;
    private static int m_slideStep;
    private static int m_offsetStep;
    private static String m_message;
    private static int m_page;
    private static int m_pageCount;
    private static int m_messageType;
    private static int[] m_lineWidths;
    private static int m_messageTimer;
    private static int[] m_portrait;
    private static int m_imageWidth;
    private static int m_imageHeight;
    private static int m_scaledWidth;
    private static int m_scaledHeight;
    private static int m_imageOffset;
    private static int[] m_sourcePixels;
    private static int m_lastTextFrame;
    private static int m_lastImageFrame;
    private static SpriteSheet m_font;
    private static SpriteSheet[] m_sprites;

    // Scales src into dest with bilinear filtering, turning it grey; any sample touching
    // the magenta key colour becomes a transparent pixel.
    private static void scaleToGray(int[] dest, int destWidth, int destHeight, int destStride, int[] src, int srcWidth, int srcHeight, int srcStride, boolean smooth) {
        // The 16.16 ratio is shifted left 4 so that sample positions come out in sixteenths of a
        // source pixel. For example, 90 source columns into 30 gives fixedDiv = 3<<16, so x
        // advances 48 sixteenths per destination pixel.
        int stepX = fixedDiv(srcWidth << 16, destWidth << 16) << 4;
        int stepY = fixedDiv(srcHeight << 16, destHeight << 16) << 4;
        // The limits are size minus 2 so that the right and lower neighbours (srcX + 1, the next
        // row) stay inside src.
        int maxX = srcWidth - 2;
        int maxY = srcHeight - 2;
        for (int y = 0; y < destHeight; y++) {
            // Adding 32768 (half a pixel in 16.16) samples at the centre of each destination
            // pixel.
            int sampleY = fixedMul(stepY, (y << 16) + 32768) >> 16;
            int srcY = sampleY >> 4;
            int fracY = sampleY & 0xf;
            int destRow = y * destStride;
            int srcRow = srcY * srcStride;
            for (int x = 0; x < destWidth; x++) {
                int sampleX = fixedMul(stepX, (x << 16) + 32768) >> 16;
                int srcX = sampleX >> 4;
                int fracX = sampleX & 0xf;
                int pixel;
                if (srcX <= maxX && srcY <= maxY) {
                    int ul = src[srcRow + srcX];
                    int ur = src[srcRow + srcX + 1];
                    int bl = src[srcRow + srcStride + srcX];
                    int br = src[srcRow + srcStride + srcX + 1];
                    int transparent;
                    // If any of the four corners is the key colour, the whole quad is treated as
                    // key colour, so the edges of transparent areas never blend into visible grey.
                    if (ul != -65281 && ur != -65281 && bl != -65281 && br != -65281) {
                        transparent = 0;
                    } else {
                        ul = 16711935;
                        ur = 16711935;
                        bl = 16711935;
                        br = 16711935;
                        transparent = 1;
                    }
                    // The four weights always sum to 256 (16 x 16), so gray is 256 times the grey
                    // level; the +128 rounds the later shift by 8.
                    int gray = (16 - fracX) * (16 - fracY) * ((ul >> 16 & 0xff) + (ul >> 8 & 0xff) + (ul & 0xff)) / 3
                            + fracX * (16 - fracY) * ((ur >> 16 & 0xff) + (ur >> 8 & 0xff) + (ur & 0xff)) / 3
                            + (16 - fracX) * fracY * ((bl >> 16 & 0xff) + (bl >> 8 & 0xff) + (bl & 0xff)) / 3
                            + fracX * fracY * ((br >> 16 & 0xff) + (br >> 8 & 0xff) + (br & 0xff)) / 3 + 128;
                    if (transparent != 0) {
                        // Each mask and shift takes gray >> 8 into one channel. This branch leaves
                        // alpha at zero.
                        pixel = 0 | gray << 8 & 0xff0000 | gray & 0xff00 | gray >> 8 & 0xff;
                    } else {
                        pixel = 0xff000000 | gray << 8 & 0xff0000 | gray & 0xff00 | gray >> 8 & 0xff;
                    }
                } else {
                    pixel = src[srcX];
                }
                dest[destRow + x] = pixel;
            }
        }
    }

    /**
     * Widened to long so the shift by 32 cannot overflow. A zero divisor throws
     * ArithmeticException. fixedDiv(90<<16, 30<<16) = 3<<16.
     */
    private static int fixedDiv(int val1, int val2) {
        return (int) (((long) val1 << 32) / val2 >> 16);
    }

    // Formats an amount with thousands separators and a "$" sign placed per language.
    private static String formatMoney(int value) {
        String result = "";
        String digits = new String(m_numberText, 0, formatDigits(value, 10, -1));
        // Languages 1, 3, 4, 5 and 7 put the sign after the amount with a space. Any unlisted
        // language returns "".
        switch (m_language) {
            case 0 :
                result = "$" + digits;
                break;
            case 1 :
                result = digits + " $";
                break;
            case 2 :
                result = "$" + digits;
                break;
            case 3 :
                result = digits + " $";
                break;
            case 4 :
                result = digits + " $";
                break;
            case 5 :
                result = digits + " $";
                break;
            case 6 :
                result = "$" + digits;
                break;
            case 7 :
                result = digits + " $";
                break;
            default :
                break;
        }

        return result;
    }

    private static String labelSeparator() {
        // Language 1 puts a space before the colon.
        if (m_language == 1) {
            return " :";
        }

        return ":";
    }

    // Writes the decimal digits of value, grouped by thousands, into m_numberText and
    // returns the number of bytes written.
    private static int formatDigits(int value, int base, int off) {
        // The first pass counts digits and separators. 1234567 gives cnt 7 and cnt3 2, for 9
        // bytes.
        int cnt3 = 0;
        int tmp = value;
        int cnt = 0;
        while (tmp >= 1) {
            tmp /= 10;
            cnt++;
            if ((cnt % 3 == 0) && (tmp >= 1)) {
                cnt3++;
            }
        }
        // A value of 0 skips the loop and is forced to one digit. A negative value also skips the
        // loop and writes 0 bytes.
        if (value == 0) {
            cnt = 1;
        }

        // four-digit amounts are not grouped for these languages with this separator
        if ((m_separators[m_language] == 125) && (cnt == 4) && ((m_language == 2) || (m_language == 1))) {
            cnt3 = 0;
        }

        // Digits are written from the right. end counts the separators still to place, and each
        // separator goes just before every third digit. 1234567 becomes 1, separator, 234,
        // separator, 567.
        int end = cnt3;
        int temp = cnt;
        while (temp != 0) {
            m_numberText[(temp - 1) + end] = m_digits[(value % 10)];
            // The end > 0 guard stops separators from being inserted when the four-digit rule has
            // cleared cnt3.
            if (((cnt - temp + 1) % 3 == 0) && (temp > 1) && (end > 0)) {
                end--;
                m_numberText[(temp - 1) + end] = m_separators[m_language];
            }

            temp--;
            value /= 10;
        }

        // m_numberText must hold cnt + cnt3 bytes: up to 13 for Integer.MAX_VALUE.
        return cnt + cnt3;
    }

    // Opens a message screen: type 0 shows a rotated grey copy of a sprite, type 1 a
    // scaled grey item image, types 3 and 4 fixed texts and type 5 an empty message.
    private static void openMessage(int type) {
        // Collects garbage before the large pixel buffers are allocated.
        System.gc();
        if (type == 0) {
            // The screen is filled with the key colour so that pixels the sprites leave uncovered
            // read back as magenta and turn transparent.
            m_g.setClip(0, 0, 240, 320);
            m_g.setColor(16711935);
            m_g.fillRect(0, 0, 240, 320);
            m_bounds = new int[4];
            m_sprites[4].getBounds(m_bounds, 0, 0, 0, 0, 0, 0);
            // Bounds are in 24.8 fixed point; shifting by 8 gives pixels.
            m_imageWidth = m_bounds[2] - m_bounds[0] >> 8;
            m_imageHeight = m_bounds[3] - m_bounds[1] >> 8;
            m_sprites[4].draw(m_g, 0, 0, 0, 0, 0, 0);
            m_sheets[1].draw(m_g, 1, 0, 0, 0, 0, 0);
            m_portrait = new int[m_imageHeight * m_imageWidth];
            m_sourcePixels = new int[m_imageHeight * m_imageWidth];
            m_imageOffset = -23;
            // Only the top-left width by height region is captured, which is where the sprite was
            // drawn.
            m_bf.getRGB(m_sourcePixels, 0, m_imageWidth, 0, 0, m_imageWidth, m_imageHeight);
            // rotate the captured image about its centre with bilinear filtering
            int[] dest = m_portrait;
            int width = m_imageWidth;
            int height = m_imageHeight;
            int destStride = m_imageWidth;
            int[] src = m_sourcePixels;
            int srcStride = m_imageWidth;
            // This colour has zero alpha, so corners rotated in from outside the source are
            // transparent.
            int background = 16777215;
            int angle = 382727;
            int centerX = width >> 1;
            int maxX = width - 2;
            int centerY = height >> 1;
            int maxY = height - 2;
            int sinA = fixedSin(angle) << 4;
            // One sine routine at a phase offset supplies the cosine factor as well.
            int cosA = fixedSin(angle + 102943) << 4;
            for (int y = 0; y < height; y++) {
                int dy = centerY - y;
                int destRow = y * destStride;
                for (int x = 0; x < width; x++) {
                    int dx = centerX - x;
                    // Each destination pixel is mapped back into the source, so the rotated image
                    // has no holes. u and v are in sixteenths of a pixel.
                    int u = fixedMul(-dx << 16, cosA) - fixedMul(dy << 16, sinA) + 32768 >> 16;
                    int v = fixedMul(-dy << 16, cosA) + fixedMul(dx << 16, sinA) + 32768 >> 16;
                    int srcX = centerX + (u >> 4);
                    int srcY = centerY + (v >> 4);
                    int fracX = u & 0xf;
                    int fracY = v & 0xf;
                    int pixel;
                    if (srcX >= 0 && srcY >= 0 && srcX <= maxX && srcY <= maxY) {
                        int srcRow = srcY * srcStride;
                        int ul = src[srcRow + srcX];
                        int ur = src[srcRow + srcX + 1];
                        int bl = src[srcRow + srcX + srcStride];
                        int br = src[srcRow + srcX + 1 + srcStride];
                        int red = ((16 - fracX) * (16 - fracY) * (ul >> 16 & 0xff) + fracX * (16 - fracY) * (ur >> 16 & 0xff)
                                + (16 - fracX) * fracY * (bl >> 16 & 0xff) + fracX * fracY * (br >> 16 & 0xff) + 128) / 256;
                        int green = ((16 - fracX) * (16 - fracY) * (ul >> 8 & 0xff) + fracX * (16 - fracY) * (ur >> 8 & 0xff)
                                + (16 - fracX) * fracY * (bl >> 8 & 0xff) + fracX * fracY * (br >> 8 & 0xff) + 128) / 256;
                        int blue = ((16 - fracX) * (16 - fracY) * (ul & 0xff) + fracX * (16 - fracY) * (ur & 0xff)
                                + (16 - fracX) * fracY * (bl & 0xff) + fracX * fracY * (br & 0xff) + 128) / 256;
                        // Filtering blends the key colour with its neighbours, so near-magenta
                        // results are also made transparent, not just exact magenta.
                        if (red >= 245 && green <= 10 && blue >= 245) {
                            pixel = 0 | red << 16 | green << 8 | blue;
                        } else {
                            int gray = (red + green + blue) / 3 & 0xff;
                            pixel = 0xff000000 | gray << 16 | gray << 8 | gray;
                        }
                    } else {
                        pixel = background;
                    }
                    dest[destRow + x] = pixel;
                }
            }
            // Only the source buffer is freed. m_portrait is kept until the level starts.
            m_sourcePixels = null;
        }

        if (type == 1) {
            m_g.setClip(0, 0, 240, 320);
            m_g.setColor(16711935);
            m_g.fillRect(0, 0, 240, 320);
            m_bounds = new int[4];
            m_imageIndex = m_selectedItem - 65;
            loadResource("/i" + m_imageIndex, false);
            SpriteSheet sheet;
            (sheet = new SpriteSheet()).load(resourceData(0, false), 0);
            releaseResource();
            sheet.getBounds(m_bounds, 0, 0, 0, 0, 0, 0);
            m_imageWidth = m_bounds[2] - m_bounds[0] >> 8;
            m_imageHeight = m_bounds[3] - m_bounds[1] >> 8;
            // An image narrower or shorter than 3 pixels gives a zero size, and fixedDiv in
            // scaleToGray then throws.
            m_scaledWidth = m_imageWidth / 3;
            m_scaledHeight = m_imageHeight / 3;
            sheet.draw(m_g, 0, m_imageWidth >> 1, 0, 0, 0, 0);
            m_portrait = new int[m_scaledHeight * m_scaledWidth];
            m_sourcePixels = new int[m_imageHeight * m_imageWidth];
            m_imageOffset = 68;
            m_bf.getRGB(m_sourcePixels, 0, m_imageWidth, 0, 0, m_imageWidth, m_imageHeight);
            scaleToGray(m_portrait, m_scaledWidth, m_scaledHeight, m_scaledWidth, m_sourcePixels, m_imageWidth, m_imageHeight, m_imageWidth, true);
            m_sourcePixels = null;
        }

        m_mainAnim.setFrame(0);
        clearSprites();
        m_dialogShown = false;
        m_sprites[13].setVariant(1);
        m_messageTimer = 0;
        m_messageType = type;
        m_messageDone = false;
        if (type == 0) {
            // Each level owns two consecutive texts: the even one for type 0 and the odd one for
            // type 1.
            m_message = lookupText(0, 284 + (m_level << 1));
        } else if (type == 1) {
            m_message = lookupText(0, 284 + ((m_level << 1) + 1));
        } else if (type == 3) {
            m_message = lookupText(0, 174);
        } else if (type == 4) {
            m_message = lookupText(0, 175);
            m_layoutMode = 0;
            setupSprites(5);
            int effect = 24;
            playEffect(effect, 1);
        } else if (type == 5) {
            m_message = "";
        }

        m_revealPos = 0;
        int left = 0;
        m_slideStep = 0;
        int boxX;
        int boxBottom;
        // Types 0, 1, 3 and 4 place the box at the origin; other types use the anchor.
        if (m_messageType != 3 && m_messageType != 4 && m_messageType != 0 && m_messageType != 1) {
            boxX = m_anchorX;
            boxBottom = m_anchorY + 5;
        } else {
            boxX = m_originX;
            boxBottom = m_originY + 5;
        }

        if (m_messageType == 5 || m_messageType == 1 || m_messageType == 3 || m_messageType == 4 || m_messageType == 3) {
            left = boxX;
        }

        if (m_layoutMode == 2) {
            boxBottom = 239;
        }

        int indent = boxX - 5;
        if (m_messageType != 0 && m_messageType != 1 && m_messageType != 3 && m_messageType != 4) {
            m_textLeft = m_originX;
        } else {
            m_textLeft = 0;
        }

        // Values are 8.8 fixed point. The step is a tenth of the distance, so for left = 20,
        // slideX starts at 25600 and reaches 30720 (120<<8) after ten steps of 512.
        m_slideX = 120 - left << 8;
        m_slideStep = (left << 8) / 10;
        m_offsetY = -19456;
        m_offsetStep = 1996;
        // Types not handled above keep the previous m_message, which must already be non-null
        // here.
        byte[] bytes = m_message.getBytes();
        m_font.setStyle(3);
        int spacing = m_font.metrics[0] & 0xff;
        int lineHeight = m_font.getLineHeight() + spacing;
        m_textHeight = lineHeight * 7;
        // This is how many full-width lines fit below the box. The remaining lines of each page
        // are narrowed by the indent.
        m_visibleLines = (320 - boxBottom - 9) / lineHeight;
        // SpriteSheet.wrapOffsets must be non-null on the first call, because its old length sizes
        // the width table before wrap replaces it.
        m_lineWidths = new int[SpriteSheet.wrapOffsets.length];
        for (int line = 0; line < SpriteSheet.wrapOffsets.length; line++) {
            // Text is paged six lines at a time.
            if (line % 6 < m_visibleLines) {
                m_lineWidths[line] = 218;
            } else {
                m_lineWidths[line] = 218 - indent;
            }
        }

        SpriteSheet.wrapOffsets = m_font.wrap(bytes, m_lineWidths);
        m_page = 0;
        // Rounds up: 12 lines give 2 pages, 13 give 3, and 0 gives 0.
        m_pageCount = SpriteSheet.wrapOffsets[0] / 6 + 1;
        if (SpriteSheet.wrapOffsets[0] % 6 == 0) {
            m_pageCount--;
        }

        // Reset to -1, as updateMessage does whenever the displayed content changes.
        m_lastImageFrame = -1;
        m_lastTextFrame = -1;
        setState(22);
    }

    // Per-frame update of the message screen: reveals text, pages on input and
    // moves on once the message is finished.
    private static void updateMessage() {
        System.gc();
        // 384 per tick in 8.8 reveals 1.5 characters per tick.
        m_revealPos += 384;
        // For the first ten ticks input is ignored, and only the slide-in animation runs.
        if (m_tickCount > 10) {
            // This key jumps to the last page and finishes. For type 5 it instead switches
            // screens.
            if ((m_key & 0x8000) != 0 && !m_messageDone) {
                if (m_messageType != 5) {
                    m_revealPos = 0;
                    m_page = m_pageCount - 1;
                    m_messageDone = true;
                    if (m_messageType == 1) {
                        m_itemRevealed = true;
                        m_back.setFrame(1);
                    }
                } else {
                    setupSprites(5);
                    selectScreen(67);
                    clearSprites();
                    m_sprites[13].setVariant(0);
                }
            } else if ((m_key & 0x14020) != 0 && !m_messageDone || (m_key & 0x900) != 0 && !m_messageDone && m_messageType != 5 && m_page != m_pageCount - 1) {
                if (m_messageType != 5) {
                    int length;
                    // pageCount == 1 is checked first, so page 0 never reads index -1. wrapOffsets
                    // is read two entries per line.
                    if (m_pageCount == 1) {
                        length = m_message.length();
                    } else if (SpriteSheet.wrapOffsets[0] < (m_page + 1) * 6) {
                        length = m_message.length() - SpriteSheet.wrapOffsets[(m_page * 6 << 1) - 1];
                    } else {
                        length = SpriteSheet.wrapOffsets[((m_page + 1) * 6 << 1) - 1];
                    }
                    // The first press reveals the whole page, and the next press turns to the
                    // following page.
                    if (m_revealPos >> 8 < length) {
                        m_revealPos = m_message.length() << 8;
                    } else {
                        m_revealPos = 0;
                        if (++m_page == m_pageCount && (m_key & 0x900) == 0) {
                            m_messageDone = true;
                            if (m_messageType == 1) {
                                m_itemRevealed = true;
                                m_back.setFrame(1);
                            }
                        }
                    }
                } else {
                    m_messageDone = true;
                }
                m_lastTextFrame = -1;
            }
        } else {
            // 30720 is 120<<8, the slide target set in openMessage.
            if ((m_slideX += m_slideStep) > 30720) {
                m_slideX = 30720;
            }

            m_offsetY += m_offsetStep;
            m_lastTextFrame = -1;
        }

        if (m_messageDone) {
            m_sprites[13].setVariant(0);
            m_lastImageFrame = -1;
            m_lastTextFrame = -1;
            if (m_messageType == 0) {
                // Level n starts from stage index 8n - 1.
                m_stageIndex = (m_level << 3) - 1;
                m_portrait = null;
                System.gc();
                startLevel();
            } else if (m_messageType == 1) {
                if (!m_itemRevealed) {
                    m_pendingMode = 1;
                    m_key = 0;
                    m_itemRevealed = true;
                    m_back.setFrame(0);
                    m_nextState = 21;
                    setState(4);
                }
            } else if (m_messageType == 3) {
                m_stagePending = false;
                resumeGame();
            } else if (m_messageType == 4) {
                endGame();
                m_inGame = false;
                m_inGame = false;
                clearSprites();
                // Pops until the depth drops below zero, emptying the screen stack.
                while (m_stackDepth >= 0) {
                    popScreen();
                }
            } else if (m_messageType == 5) {
                // An empty type 5 message leads straight into the type 0 message.
                openMessage(0);
            }
        }

        pruneSprites();
    }
}
