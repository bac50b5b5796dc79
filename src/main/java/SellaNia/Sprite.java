/*
 * Parses one packed binary resource into glyph sizes, part and frame tables, animation and cell
 * records, colour palettes and per-glyph compressed pixel blocks, then draws glyphs, multi-part
 * frames and text from them with MIDP Graphics. load must run before anything else.
 * buildCache can then fill imageCache for one palette; otherwise drawModule decodes pixels on
 * every call. Drawing runs drawFrame → drawPart → drawModule → decodePixels, and the text methods
 * map each character to a part or glyph index first. The scratch buffer, textWidth, textHeight,
 * rangeStart and rangeEnd are static, so every Sprite instance shares them.
 */
package SellaNia;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Sprite data lives in field arrays (parsed from packed byte data).
 * Images are cached as individual Image objects per palette per glyph.
 */
public final class Sprite {
    /* ---- shared decode buffer ---- */
    private static int[] scratch = new int[16384];       // reusable decode buffer

    /* ---- sprite metadata ---- */
    private int glyphCount;
    /**
     * Allocated only when header flag bit 0x02 is set, otherwise null; offsetY follows the same
     * rule.
     */
    private byte[] offsetX;          // per-glyph X offset
    private byte[] offsetY;          // per-glyph Y offset
    /**
     * Stored as signed bytes but always read with & 0xFF, so widths and heights range from 0 to
     * 255.
     */
    private byte[] glyphWidths;      // glyph width  per index
    private byte[] glyphHeights;     // glyph height per index

    /**
     * Read unsigned, this gives the number of consecutive 4-byte partData entries that begin at
     * frameStarts for the same frame.
     */
    private byte[] frameCounts;      // parts-per-frame
    private short[] frameStarts;     // first part index per frame
    /**
     * In getFrameRect dx and dy are read as signed bytes, while width and height are read
     * unsigned.
     */
    private byte[] frameData;        // per-frame: [dx, dy, width, height]

    /**
     * Byte 3 holds flip bits that drawPart XORs into the caller's flags. The text code also uses
     * entry 0: partData[1] is added after every character and space, and partData[2] is subtracted
     * from y in drawString.
     */
    private byte[] partData;         // per-part: [glyphIndex, dx, dy, flags]

    /**
     * Section 5 fills both cell arrays at the same index, one byte plus one little-endian 16-bit
     * value per cell.
     */
    private byte[] cellIndex;        // per-cell byte value
    private short[] cellOffsets;     // per-cell 16-bit value

    /**
     * Copied verbatim from section 4, five bytes per sequence.
     */
    private byte[] animData;         // 5-byte entries

    /* ---- palettes ---- */
    private int[][] palettes;        // [paletteCount][colorsPerPal]
    /**
     * Read from a single byte, so the value ranges from 0 to 255.
     */
    private int paletteCount;        // number of palettes
    /**
     * Selects the palette row that decodePixels reads and the imageCache row that drawModule uses.
     * buildCache and drawString change it temporarily and restore it afterwards.
     */
    private int currentPalette;      // currently active palette
    /**
     * Set during palette parsing. drawModule uses it as the alpha flag for images it creates
     * without the cache.
     */
    private boolean hasAlpha;        // any palette entry has non-opaque alpha
    /**
     * Chooses the branch in decodePixels. A code that matches no branch decodes nothing into the
     * buffer.
     */
    private short compression;       // image compression format code

    /* ---- pixel data ---- */
    private byte[] pixelData;        // raw (compressed) pixel bytes
    /**
     * Start of each glyph's block inside pixelData, built as a running sum of the block lengths.
     */
    private int[] dataOffsets;       // per-glyph offset into pixelData

    /* ---- image cache: imageCache[palette][glyph] ---- */
    private Image[][] imageCache;

    /* ---- character map for Cyrillic (U+0410–U+044F) ---- */
    private int[] charMap = {
        69,70,71,72,73,74,76,77,78,79,
        80,81,82,83,84,85,86,87,88,89,
        90,91,92,93,94,101,95,96,97,98,
        129,130
    };

    /* ---- scratch/state ---- */
    static int textWidth;
    /**
     * Set together with textWidth by prepareText: one line of glyph 0 height, plus lineSpacing and
     * glyph 0 height for each newline.
     */
    private static int textHeight;
    /**
     * Maps character codes above 32 to part indices. When it is null, prepareText stops measuring
     * at the first such character.
     */
    byte[] fontMetrics;
    /**
     * Extra vertical pixels added to glyph 0 height for each line break.
     */
    private int lineSpacing = 0;

    /**
     * A value of -1 means the whole string. drawPage sets this pair to one line's bounds and
     * resets it to -1 afterwards.
     */
    private static int rangeStart = -1;
    private static int rangeEnd = -1;

    Sprite() {
    }

    /* ----------------------------------------------------------
     *  load — parse packed sprite data from byte array
     * ---------------------------------------------------------- */

    final void load(byte[] data, int pos) {
        // Header fields are read from the absolute indices 2..7 whatever pos is, while pos
        // advances 3+4+1 = 8 bytes, so the layout lines up only when pos is 0 on entry. Sections
        // then follow in a fixed order with little-endian 16-bit counts. Any exception, such as
        // reading past the end of data, is swallowed: earlier sections stay filled and later
        // fields keep their previous or default values.
        try {
            System.gc();

            // Header: flags and glyph count are read at fixed offsets 2..7,
            // while pos advances past 8 bytes
            pos++;
            pos++;
            pos++;

            // Feature flags — 4 bytes (little-endian)
            int flags = (data[2] & 0xFF)
                      | ((data[3] & 0xFF) << 8)
                      | ((data[4] & 0xFF) << 16)
                      | ((data[5] & 0xFF) << 24);
            // Bit 0x02 is the only flag tested; it adds per-glyph X/Y offsets.
            pos += 4;

            // ---- Section 1: Glyph metrics ----
            int nGlyphs = (data[6] & 0xFF) | ((data[7] & 0xFF) << 8);
            // This completes the 8-byte header skip, so section 1 starts at index 8.
            pos++;
            glyphCount = nGlyphs;
            if (nGlyphs > 0) {
                // With bit 0x02 set, each glyph record is 4 bytes (offset X, offset Y, width,
                // height), otherwise 2 bytes. Three glyphs with the flag therefore take 12 bytes.
                if ((flags & 0x02) != 0) {
                    offsetX = new byte[nGlyphs];
                    offsetY = new byte[nGlyphs];
                }
                glyphWidths = new byte[nGlyphs];
                glyphHeights = new byte[nGlyphs];

                for (int n = 0; n < nGlyphs; n++) {
                    if ((flags & 0x02) != 0) {
                        offsetX[n] = data[pos++];
                        offsetY[n] = data[pos++];
                    }
                    glyphWidths[n] = data[pos++];
                    glyphHeights[n] = data[pos++];
                }
            }

            // ---- Section 2: Draw chunks ----
            int nChunks = (data[pos++] & 0xFF) | ((data[pos++] & 0xFF) << 8);
            if (nChunks > 0) {
                // Each part is 4 bytes, so 10 parts copy 40 bytes.
                int chunkLen = nChunks * 4;
                partData = new byte[chunkLen];
                System.arraycopy(data, pos, partData, 0, chunkLen);
                pos += chunkLen;
            }

            // ---- Section 3: Frame descriptors ----
            int nFrames = (data[pos++] & 0xFF) | ((data[pos++] & 0xFF) << 8);
            if (nFrames > 0) {
                frameCounts = new byte[nFrames];
                frameStarts = new short[nFrames];

                // Each frame header is 4 bytes: part count, one skipped byte, and a little-endian
                // start index.
                for (int n = 0; n < nFrames; n++) {
                    frameCounts[n] = data[pos++];
                    pos++; // skip padding
                    // The cast to short makes start indices of 32768 or more negative.
                    frameStarts[n] = (short)((data[pos++] & 0xFF) | ((data[pos++] & 0xFF) << 8));
                }

                // The 4-byte frame rectangles form a second table after all the headers. Two
                // frames take 8 header bytes and then 8 rectangle bytes.
                int frameLen = nFrames * 4;
                frameData = new byte[frameLen];
                for (int n = 0; n < frameLen; n++) {
                    frameData[n] = data[pos++];
                }
            }

            // ---- Section 4: Animation sequences ----
            int nAnims = (data[pos++] & 0xFF) | ((data[pos++] & 0xFF) << 8);
            if (nAnims > 0) {
                // Five bytes per sequence, so 3 sequences copy 15 bytes.
                int animLen = nAnims * 5;
                animData = new byte[animLen];
                System.arraycopy(data, pos, animData, 0, animLen);
                pos += animLen;
            }

            // ---- Section 5: Cell table ----
            int nCells = (data[pos++] & 0xFF) | ((data[pos++] & 0xFF) << 8);
            if (nCells > 0) {
                cellIndex = new byte[nCells];
                cellOffsets = new short[nCells];
                // Each cell record is 3 bytes: one index byte, then a little-endian 16-bit value.
                for (int n = 0; n < nCells; n++) {
                    cellIndex[n] = data[pos++];
                    cellOffsets[n] = (short)((data[pos++] & 0xFF) | ((data[pos++] & 0xFF) << 8));
                }
            }

            // Skip image data if no glyphs
            if (nGlyphs <= 0) {
                // Without glyphs there is no palette or pixel section. palettes and pixelData stay
                // null, and decodePixels returns null.
                System.gc();
                return;
            }

            // ---- Section 6: Palettes ----
            short palFormat = (short)((data[pos++] & 0xFF) | ((data[pos++] & 0xFF) << 8));
            paletteCount = (data[pos++] & 0xFF);

            // Palette size is one byte, and 0 stands for 256 entries.
            int palSize = data[pos++] & 0xFF;
            if (palSize == 0) palSize = 256;

            // Rows from paletteCount up to 15 stay null, and decodePixels returns null for those
            // palette indices.
            palettes = new int[16][];

            for (int q = 0; q < paletteCount; q++) {
                palettes[q] = new int[palSize];
                switch (palFormat) {
                    case 0x4444: // ARGB 4-bit per channel
                        for (int e = 0; e < palSize; e++) {
                            int packed = (data[pos++] & 0xFF)
                                       | ((data[pos++] & 0xFF) << 8);
                            // Any alpha nibble other than F marks the sprite as having
                            // transparency.
                            if ((packed & 0xF000) != 0xF000) hasAlpha = true;
                            // Each 4-bit channel is widened by repeating the nibble. 0xF84C
                            // becomes A=FF R=88 G=44 B=CC, that is 0xFF8844CC.
                            int argb = ((packed & 0xF000) << 16)
                                     | ((packed & 0xF000) << 12)
                                     | ((packed & 0x0F00) << 12)
                                     | ((packed & 0x0F00) << 8)
                                     | ((packed & 0x00F0) << 8)
                                     | ((packed & 0x00F0) << 4)
                                     | ((packed & 0x000F) << 4)
                                     | (packed & 0x000F);
                            palettes[q][e] = argb;
                        }
                        break;

                    case 0x5515: // ARGB 1-5-5-5
                        for (int e = 0; e < palSize; e++) {
                            int packed = (data[pos++] & 0xFF)
                                       | ((data[pos++] & 0xFF) << 8);
                            int alpha;
                            // The top bit is a one-bit alpha: set means opaque, clear means fully
                            // transparent.
                            if ((packed & 0x8000) == 0x8000) {
                                alpha = 0xFF000000;
                            } else {
                                alpha = 0x00000000;
                                hasAlpha = true;
                            }
                            // Each 5-bit channel moves into the top of its byte and the low three
                            // bits stay zero, so 0xFFFF becomes 0xFFF8F8F8.
                            palettes[q][e] = alpha
                                           | ((packed & 0x7C00) << 9)
                                           | ((packed & 0x03E0) << 6)
                                           | ((packed & 0x001F) << 3);
                        }
                        break;

                    case 0x6505: // RGB 5-6-5
                        for (int e = 0; e < palSize; e++) {
                            int packed = (data[pos++] & 0xFF)
                                       | ((data[pos++] & 0xFF) << 8);
                            int alpha;
                            // Only the exact value 0xF81F is transparent; every other entry is
                            // opaque.
                            if (packed == 0xF81F) {
                                alpha = 0x00000000;
                                hasAlpha = true;
                            } else {
                                alpha = 0xFF000000;
                            }
                            // The channel widths are 5, 6 and 5 bits, so 0xFFFF becomes
                            // 0xFFF8FCF8.
                            palettes[q][e] = alpha
                                           | ((packed & 0xF800) << 8)
                                           | ((packed & 0x07E0) << 5)
                                           | ((packed & 0x001F) << 3);
                        }
                        break;

                    // palFormat is a signed short, so 0x8888 read from the data is negative. The
                    // cast gives the case constant that same negative value.
                    case (short) 0x8888: // ARGB 8-8-8-8
                        for (int e = 0; e < palSize; e++) {
                            // The first byte lands in the lowest (blue) byte and the fourth in the
                            // alpha byte.
                            int b0 = (data[pos++] & 0xFF) | ((data[pos++] & 0xFF) << 8);
                            int b1 = b0 | ((data[pos++] & 0xFF) << 16);
                            int argb = b1 | ((data[pos++] & 0xFF) << 24);
                            if ((argb & 0xFF000000) != 0xFF000000) hasAlpha = true;
                            palettes[q][e] = argb;
                        }
                        break;

                    // other formats: palette entries are left zero
                }
            }

            // ---- Section 7: Pixel data ----
            // Compression format hint — 2 bytes
            compression = (short)((data[pos++] & 0xFF) | ((data[pos++] & 0xFF) << 8));

            // Always true at this point, because an empty glyph count returned earlier.
            if (nGlyphs > 0) {
                // First pass: count sizes & build offsets
                dataOffsets = new int[nGlyphs];
                int totalDataLen = 0;
                // The first pass walks a copy of pos over the 2-byte length prefixes so all blocks
                // fit one array. Lengths 5 and 7 give offsets 0 and 5 and a total of 12.
                int p = pos;
                for (int g = 0; g < nGlyphs; g++) {
                    int entryLen = (data[p++] & 0xFF) | ((data[p++] & 0xFF) << 8);
                    dataOffsets[g] = totalDataLen;
                    p += entryLen;
                    totalDataLen += entryLen;
                }

                pixelData = new byte[totalDataLen];

                // Second pass: read actual pixel data
                for (int g = 0; g < nGlyphs; g++) {
                    // The second pass rereads the same prefixes from pos and copies only the
                    // payloads, so pixelData holds the blocks back to back without prefixes.
                    int entryLen = (data[pos++] & 0xFF) | ((data[pos++] & 0xFF) << 8);
                    System.arraycopy(data, pos, pixelData, dataOffsets[g], entryLen);
                    pos += entryLen;
                }
            }

            System.gc();
        } catch (Exception ex) {
            // unrecoverable data error — sprite will be partially loaded
        }
    }

    /* ----------------------------------------------------------
     *  buildCache — create Image objects for a given palette
     * ---------------------------------------------------------- */
    final void buildCache(int palette, int ignored1, int ignored2, int ignored3) {
        // Decodes every glyph with the given palette and stores the resulting Images. palette must
        // be below paletteCount, because imageCache rows are sized by paletteCount on first use.
        if (glyphCount == 0) return;
        int last = glyphCount - 1;

        if (imageCache == null) {
            imageCache = new Image[paletteCount][];
        }
        if (imageCache[palette] == null) {
            imageCache[palette] = new Image[glyphCount];
        }

        // decodePixels reads the palette from the currentPalette field, so it is switched here and
        // restored after the loop.
        int savedPalette = currentPalette;
        currentPalette = palette;
        System.gc();

        for (int n = 0; n <= last; n++) {
            int w = glyphWidths[n] & 0xFF;
            int h = glyphHeights[n] & 0xFF;
            // Zero-sized glyphs get no image, and drawModule returns early for them.
            if (w <= 0 || h <= 0) continue;

            int[] pixels = decodePixels(n);
            if (pixels == null) continue;

            // Alpha is decided per glyph by scanning the decoded pixels, stopping at the first
            // pixel whose alpha is not FF.
            boolean needsAlpha = false;
            int count = w * h;
            for (int k = 0; k < count; k++) {
                if ((pixels[k] & 0xFF000000) != 0xFF000000) {
                    needsAlpha = true;
                    break;
                }
            }
            imageCache[palette][n] = Image.createRGBImage(pixels, w, h, needsAlpha);
        }

        System.gc();
        currentPalette = savedPalette;
        System.gc();
    }

    /* ----------------------------------------------------------
     *  getFrameRect — bounding rect for a single draw command
     * ---------------------------------------------------------- */
    final void getFrameRect(int[] out, int frame,
                             int flipX, int flipY, int flags,
                             int offX, int offY) {
        int base = frame << 2;
        byte dx = frameData[base++];
        byte dy = frameData[base++];
        int w = frameData[base++] & 0xFF;
        int h = frameData[base]   & 0xFF;

        // Convert from glyph-local to 24.8 fixed-point
        int negX = 0 - dx;
        int negY = 0 - dy;
        int left = 0 - (negX << 8);
        int top  = 0 - (negY << 8);
        int right = left + (w << 8);
        int bottom = top + (h << 8);

        out[0] = left;
        out[1] = top;
        out[2] = right;
        out[3] = bottom;
    }

    /* ----------------------------------------------------------
     *  drawFrame — multi-frame character animation
     * ---------------------------------------------------------- */
    final void drawFrame(Graphics g, int frame,
                          int offsetX, int offsetY,
                          int flags,
                          int frameDir, int spriteSlot) {
        // Parts are drawn in table order, so later parts paint over earlier ones.
        int partCount = frameCounts[frame] & 0xFF;
        for (int p = 0; p < partCount; p++) {
            drawPart(g, frame, p, offsetX, offsetY, flags);
        }
    }

    /* ----------------------------------------------------------
     *  drawPart — draw a single part of a multi-part frame
     * ---------------------------------------------------------- */
    private void drawPart(Graphics g, int frame, int partIdx,
                          int offsetX, int offsetY,
                          int flags) {
        // The part entry index is the frame's first part plus partIdx, times 4 bytes. A start of 6
        // and part 2 give byte offset 32.
        int base = frameStarts[frame] + partIdx;
        base <<= 2; // stride of 4 per entry

        int flipBits = partData[base + 3] & 0xFF; // per-part flip flags (low 4 bits)
        int glyphIdx  = partData[base] & 0xFF;

        int dx, dy;
        // Horizontal flip (0x01) subtracts the part offset instead of adding it; 0x02 does the
        // same vertically.
        if ((flags & 0x01) != 0) {
            dx = offsetX - partData[base + 1];
        } else {
            dx = offsetX + partData[base + 1];
        }
        if ((flags & 0x02) != 0) {
            dy = offsetY - partData[base + 2];
        } else {
            dy = offsetY + partData[base + 2];
        }

        // Adjust for flip origin
        if ((flags & 0x01) != 0) {
            dx -= glyphWidths[glyphIdx] & 0xFF;
        }
        if ((flags & 0x02) != 0) {
            dy -= glyphHeights[glyphIdx] & 0xFF;
        }

        // The XOR means a part already flipped in the data ends up unflipped when the whole frame
        // is flipped. drawModule looks only at bits 0x01 and 0x02.
        int combinedFlags = flags ^ (flipBits & 0x0F);
        drawModule(g, glyphIdx, dx, dy, combinedFlags);
    }

    /* ----------------------------------------------------------
     *  drawModule — single glyph at (x,y) with flips
     * ---------------------------------------------------------- */
    final void drawModule(Graphics g, int glyphIdx,
                         int x, int y, int flags) {
        // A cached image for the current palette is used when present. Otherwise the glyph is
        // decoded and turned into a new Image on every call, with the sprite-wide hasAlpha flag.
        int w = glyphWidths[glyphIdx] & 0xFF;
        int h = glyphHeights[glyphIdx] & 0xFF;
        if (w <= 0 || h <= 0) return;

        Image img = null;
        if (imageCache != null && imageCache[currentPalette] != null) {
            img = imageCache[currentPalette][glyphIdx];
        }

        if (img == null) {
            // Fallback: decode and create on the fly
            int[] pixels = decodePixels(glyphIdx);
            if (pixels == null) return;
            img = Image.createRGBImage(pixels, w, h, hasAlpha);
        }

        // Map flags (0x01=flipX, 0x02=flipY) -> Graphics transforms
        int iw = img.getWidth(), ih = img.getHeight();
        if ((flags & 0x01) != 0) {
            if ((flags & 0x02) != 0) {
                g.drawRegion(img, 0, 0, iw, ih, 3, x, y, 0); // TRANS_ROT180 (rotate 180 = flip both)
            } else {
                g.drawRegion(img, 0, 0, iw, ih, 2, x, y, 0); // TRANS_MIRROR
            }
        } else {
            if ((flags & 0x02) != 0) {
                g.drawRegion(img, 0, 0, iw, ih, 1, x, y, 0); // TRANS_MIRROR_ROT180
            } else {
                g.drawRegion(img, 0, 0, iw, ih, 0, x, y, 0); // TRANS_NONE
            }
        }
    }

    /* ----------------------------------------------------------
     *  decodePixels — decompress pixel data for one glyph
     * ---------------------------------------------------------- */
    private int[] decodePixels(int glyphIdx) {
        // Returns the shared static scratch array, so its contents are valid only until the next
        // decode on any Sprite. w*h must fit 16384 entries; a 128x128 glyph fills it exactly.
        if (pixelData == null || dataOffsets == null) return null;

        int w = glyphWidths[glyphIdx] & 0xFF;
        int h = glyphHeights[glyphIdx] & 0xFF;
        int[] buf = scratch;

        // A palette index at or beyond paletteCount yields a null row here and no pixels.
        int[] pal = palettes[currentPalette];
        if (pal == null) return null;

        byte[] src = pixelData;
        int srcOff = dataOffsets[glyphIdx];
        int dstOff = 0;
        int totalPixels = w * h;

        // A byte above 127 starts a run of val-128 copies of the next byte's colour, so 0x85 0x03
        // gives five pixels of pal[3]. Smaller bytes are literal indices, limited to 0..127.
        if (compression == 0x27F1) {
            // Palette indexed with RLE runs
            while (dstOff < totalPixels) {
                int val = src[srcOff++] & 0xFF;
                if (val > 127) {
                    // RLE run
                    int run = val - 128;
                    int colorVal = pal[src[srcOff++] & 0xFF];
                    while (run-- > 0) buf[dstOff++] = colorVal;
                } else {
                    buf[dstOff++] = pal[val];
                }
            }
        } else if (compression == 0x1600) {
            // 4-bit per pixel (2 pixels per byte)
            while (dstOff < totalPixels) {
                buf[dstOff++] = pal[(src[srcOff] >> 4) & 0x0F];
                buf[dstOff++] = pal[src[srcOff++] & 0x0F];
            }
        } else if (compression == 0x0400) {
            // 2-bit per pixel (4 pixels per byte)
            while (dstOff < totalPixels) {
                buf[dstOff++] = pal[(src[srcOff] >> 6) & 0x03];
                buf[dstOff++] = pal[(src[srcOff] >> 4) & 0x03];
                buf[dstOff++] = pal[(src[srcOff] >> 2) & 0x03];
                buf[dstOff++] = pal[src[srcOff++] & 0x03];
            }
        } else if (compression == 0x0200) {
            // 1-bit per pixel (8 pixels per byte)
            while (dstOff < totalPixels) {
                buf[dstOff++] = pal[(src[srcOff] >> 7) & 0x01];
                buf[dstOff++] = pal[(src[srcOff] >> 6) & 0x01];
                buf[dstOff++] = pal[(src[srcOff] >> 5) & 0x01];
                buf[dstOff++] = pal[(src[srcOff] >> 4) & 0x01];
                buf[dstOff++] = pal[(src[srcOff] >> 3) & 0x01];
                buf[dstOff++] = pal[(src[srcOff] >> 2) & 0x01];
                buf[dstOff++] = pal[(src[srcOff] >> 1) & 0x01];
                buf[dstOff++] = pal[src[srcOff++] & 0x01];
            }
        } else if (compression == 0x5602) {
            // Raw palette indexed (no RLE)
            while (dstOff < totalPixels) {
                buf[dstOff++] = pal[src[srcOff++] & 0xFF];
            }
        } else if (compression == 0x56F2) {
            // Palette indexed RLE: high bit set = literal run, else repeated color
            while (dstOff < totalPixels) {
                int val = src[srcOff++] & 0xFF;
                if (val > 127) {
                    int run = val - 128;
                    while (run-- > 0) buf[dstOff++] = pal[src[srcOff++] & 0xFF];
                } else {
                    int run = val;
                    int colorVal = pal[src[srcOff++] & 0xFF];
                    while (run-- > 0) buf[dstOff++] = colorVal;
                }
            }
        }

        return buf;
    }

    /* ----------------------------------------------------------
     *  setPalette / setSpacing
     * ---------------------------------------------------------- */
    final void setPalette(int palette) {
        // No range check is made here; a bad index fails later in decodePixels or drawModule.
        currentPalette = palette;
    }

    final void setSpacing(int spacing) {
        lineSpacing = spacing;
    }

    /* ----------------------------------------------------------
     *  prepareText
     * ---------------------------------------------------------- */
    final void prepareText(String text) {
        // Results go into the static textWidth and textHeight fields, which drawString reads right
        // after this call.
        textWidth = 0;
        textHeight = glyphHeights[0] & 0xFF;
        int lineW = 0;
        // Honours the line range that drawPage sets, so only that slice of text is measured.
        int pos = (rangeStart >= 0) ? rangeStart : 0;
        int end = (rangeEnd >= 0) ? rangeEnd : text.length();

        for (int idx = pos; idx < end; idx++) {
            int glyph;
            int ch = text.charAt(idx);
            boolean isCyrillic = false;

            if (ch <= 32 || (ch >= 1040 && ch <= 1103)) {
                if (ch == 32) {
                    // A space is as wide as glyph 0 plus the spacing byte partData[1].
                    lineW += (glyphWidths[0] & 0xFF) + partData[1];
                    continue;
                }
                if (ch == 10) {
                    if (lineW > textWidth) textWidth = lineW;
                    lineW = 0;
                    textHeight += lineSpacing + (glyphHeights[0] & 0xFF);
                    continue;
                }
                if (ch >= 1040 && ch <= 1103) {
                    isCyrillic = true;
                    // Lower case is folded onto upper case by subtracting 32 (U+0430 becomes
                    // U+0410), so both cases share the 32 charMap entries.
                    if (ch >= 1072) ch -= 32;
                    glyph = charMap[ch - 1040];
                } else if (ch == 1) {
                    idx++;
                    continue;
                } else if (ch == 2) {
                    // Code 2 uses the next character's code directly as a part index.
                    idx++;
                    glyph = text.charAt(idx);
                } else {
                    continue;
                }
            } else {
                // Codes above 255 fall back to fontMetrics[0].
                if (ch > 255) ch = 0;
                if (fontMetrics == null) break;
                glyph = fontMetrics[ch] & 0xFF;
            }

            // Cyrillic entries are glyph indices; other entries are part indices. A part's advance
            // is its glyph width minus the part's dx plus spacing, so width 8, dx 1 and spacing 2
            // advance 9.
            if (isCyrillic) {
                lineW += (glyphWidths[glyph] & 0xFF);
            } else {
                int g = partData[glyph << 2] & 0xFF;
                lineW += (glyphWidths[g] & 0xFF)
                       - partData[(glyph << 2) + 1]
                       + partData[1];
            }
        }

        if (lineW > textWidth) textWidth = lineW;
        // The spacing after the last character is removed, so two advances of 9 with spacing 2
        // measure 16.
        if (textWidth > 0) textWidth -= partData[1];
    }

    /* ----------------------------------------------------------
     *  drawString
     * ---------------------------------------------------------- */
    final void drawString(Graphics g, String text, int x, int y, int flags) {
        // Every line is raised by the baseline byte partData[2].
        y -= partData[2]; // base offset

        // 0x2B combines 0x01, 0x02, 0x08 and 0x20, and only these anchor bits need a measurement.
        if ((flags & 0x2B) != 0) {
            prepareText(text);
            // Right (0x08) takes priority over centre (0x01), and bottom (0x20) over middle
            // (0x02). A width of 40 with flag 0x01 moves x left by 20.
            if ((flags & 0x08) != 0)       x -= textWidth;
            else if ((flags & 0x01) != 0)  x -= (textWidth >> 1);
            if ((flags & 0x20) != 0)       y -= textHeight;
            else if ((flags & 0x02) != 0)  y -= (textHeight >> 1);
        }

        int curX = x;
        int curY = y;
        // Palette switches made through code 1 last only for this call, because the saved palette
        // is restored at the end.
        int savedPal = currentPalette;
        int pos = (rangeStart >= 0) ? rangeStart : 0;
        int end = (rangeEnd >= 0) ? rangeEnd : text.length();

        for (int idx = pos; idx < end; idx++) {
            int glyph;
            int ch = text.charAt(idx);
            boolean isCyrillic = false;

            if (ch <= 32 || (ch >= 1040 && ch <= 1103)) {
                if (ch == 32) {
                    curX += (glyphWidths[0] & 0xFF) + partData[1];
                    continue;
                }
                if (ch == 10) {
                    curX = x;
                    curY += lineSpacing + (glyphHeights[0] & 0xFF);
                    continue;
                }
                if (ch >= 1040 && ch <= 1103) {
                    isCyrillic = true;
                    if (ch >= 1072) ch -= 32;
                    glyph = charMap[ch - 1040];
                } else if (ch == 1) {
                    idx++;
                    currentPalette = text.charAt(idx);
                    continue;
                } else if (ch == 2) {
                    idx++;
                    glyph = text.charAt(idx);
                } else {
                    continue;
                }
            } else {
                // A code outside fontMetrics throws, and the handler falls back to fontMetrics[0].
                try {
                    glyph = fontMetrics[ch] & 0xFF;
                } catch (Throwable ex) {
                    glyph = fontMetrics[0] & 0xFF;
                }
            }

            int sub = partData[glyph << 2] & 0xFF;

            if (isCyrillic) {
                // Cyrillic glyphs are drawn directly 3 pixels lower, with no part offset and no
                // spacing added.
                drawModule(g, glyph, curX, curY + 3, 0);
                curX += (glyphWidths[glyph] & 0xFF);
            } else {
                // Characters are drawn as parts of frame 0 at index frameStarts[0]+glyph, while
                // widths read entry glyph*4 directly. The two agree only when frameStarts[0] is 0.
                drawPart(g, 0, glyph, curX, curY, 0);
                curX += (glyphWidths[sub] & 0xFF)
                      - partData[(glyph << 2) + 1]
                      + partData[1];
            }
        }

        currentPalette = savedPal;
    }

    /* ----------------------------------------------------------
     *  drawPage
     * ---------------------------------------------------------- */
    final void drawPage(Graphics g, String text, int x, int y, int flags) {
        int lineCount = 0;
        int len = text.length();
        // Holds at most 99 newline positions plus the end-of-text entry.
        int[] breakPositions = new int[100];

        for (int p = 0; p < len; p++) {
            if (text.charAt(p) == '\n') {
                breakPositions[lineCount++] = p;
            }
        }
        // The text length marks the end of the last line.
        breakPositions[lineCount++] = len;

        int lineH = lineSpacing + (glyphHeights[0] & 0xFF);

        // Bottom anchoring moves up by all lines but one, and middle by half of that. Three lines
        // of height 12 with flag 0x02 move y up by 12. drawString then anchors each line again
        // within its own range.
        if ((flags & 0x20) != 0)       y -= lineH * (lineCount - 1);
        else if ((flags & 0x02) != 0)  y -= (lineH * (lineCount - 1)) >> 1;

        for (int line = 0; line < lineCount; line++) {
            // Each range starts just after the previous newline, so the newline itself is never
            // drawn.
            rangeStart = (line > 0) ? breakPositions[line - 1] + 1 : 0;
            rangeEnd = breakPositions[line];
            drawString(g, text, x, y + line * lineH, flags);
        }

        // Resetting to -1 lets later drawString calls use the whole text again.
        rangeEnd = -1;
        rangeStart = -1;
    }

    /* ----------------------------------------------------------
     *  wrapText — insert newlines where needed for width
     * ---------------------------------------------------------- */
    public final char[] wrapText(char[] chars, int maxWidth) {
        // Edits chars in place by turning break positions into '\n' and returns the same array.
        int len = chars.length;
        short curW = 0;
        short lastBreak = 0;
        // The space width is the width of glyph number fontMetrics['A'], read as a glyph index
        // rather than a part index.
        int spaceW = glyphWidths[fontMetrics[0x41]] & 0xFF;
        boolean isCyrillic = false;

        for (int idx = 0; idx < len; idx++) {
            int ch = chars[idx];

            if (ch == 32) {
                curW += spaceW;
                // Every space records itself as the latest break point.
                lastBreak = (short) idx;
                if (curW > maxWidth) {
                    short b = lastBreak;
                    while (b < len && chars[b] == 32) b++;
                    lastBreak = (short) (b - 1);
                    idx = lastBreak;
                    curW = 0;
                    chars[idx] = '\n';
                }
                continue;
            }

            // An existing newline starts a new line width.
            if (ch == 10) {
                curW = 0;
                continue;
            }

            int glyph;
            if (ch < 32) {
                if (ch == 1) {
                    idx++;
                    continue;
                }
                if (ch == 2) {
                    idx++;
                    glyph = chars[idx] & 0xFF;
                    isCyrillic = false;
                } else {
                    continue;
                }
            } else if (ch >= 1040 && ch <= 1103) {
                isCyrillic = true;
                if (ch >= 1072) ch -= 32;
                glyph = charMap[ch - 1040];
            } else {
                glyph = fontMetrics[ch] & 0xFF;
                isCyrillic = false;
            }

            // Clamp glyph index to valid range
            if (glyph >= (frameCounts[0] & 0xFF)) glyph = 0;
            int gSub = fontMetrics[glyph] & 0xFF;
            if (gSub >= glyphCount) glyph = 0;

            int charW;
            if (isCyrillic) {
                charW = glyphWidths[glyph] & 0xFF;
            } else {
                int sub = partData[glyph << 2] & 0xFF;
                // This uses the same advance formula as prepareText, so wrapping and measuring
                // agree for non-Cyrillic text.
                charW = (glyphWidths[sub] & 0xFF)
                      - partData[(glyph << 2) + 1]
                      + partData[1];
            }

            curW += charW;
            // An overflow breaks at the last recorded space unless a break was already made there,
            // and scanning resumes after it, so the moved word is counted again on the new line.
            // lastBreak starts at 0, so if no space came first, index 0 is replaced.
            if (curW > maxWidth && chars[lastBreak] != '\n') {
                curW = 0;
                idx = lastBreak;
                chars[idx] = '\n';
            }
        }

        return chars;
    }
}
