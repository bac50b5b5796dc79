/*
 * Loads a packed little-endian resource of palettized glyph bitmaps, multi-part frames and timed
 * animation steps, and draws them and text with MIDP Graphics. loadFont fills the tables once.
 * Drawing then flows from drawSlot or drawAnimFrame through an animation step to drawFrame, which
 * calls drawPiece for each part; drawPiece gets each glyph's Image from imageCache or builds it
 * with decodePixels. The text methods map each character code to a frame index and draw only that
 * frame's first part, with '|' breaking lines and '^' plus a hex digit switching palettes.
 * decodeBuffer, textWidth, textHeight, rangeStart, rangeEnd, lineEnds and lineCount are static and
 * shared by all instances, so measuring or laying out text overwrites the results of earlier
 * calls. Call preloadPalettes before drawing if images are to be cached; without it, uncached
 * glyphs are drawn only in software-render mode.
 */
package app;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class BitmapFont  {
    /**
     * Shared scratch buffer for every instance's decodePixels. It holds 14336 ARGB values, so a
     * glyph's width times height must fit, and each decode overwrites the previous glyph's pixels.
     */
    private static int[] decodeBuffer;
    private int glyphCount;
    /**
     * Width and height of each glyph bitmap, read as unsigned bytes (0..255). A glyph with either
     * size 0 is never drawn or cached.
     */
    private byte[] glyphWidths;
    byte[] glyphHeights;
    /**
     * For each frame: partCounts gives its number of parts and partIndices the index of its first
     * 4-byte record in partData.
     */
    private byte[] partCounts;
    private short[] partIndices;
    /**
     * Four bytes per frame, loaded only when header flag 0x1000 is clear. frameWidth and
     * frameHeight read bytes 2 and 3, so they need this array.
     */
    private byte[] frameOrigins;
    /**
     * Four bytes per frame, loaded only when header flag 0x2000 is set.
     */
    private byte[] frameExtra;
    /**
     * Four bytes per part. Byte 0 is a glyph index, or a frame index when flag 0x10 is set. Bytes
     * 1 and 2 are signed x and y offsets. Byte 3 holds flags whose low 4 bits are transform bits.
     * The text code also adds byte 1 (part 0's x offset) after every character as spacing.
     */
    private byte[] partData;
    /**
     * For each animation: its number of steps and the index of its first 5-byte step in animData.
     */
    private byte[] frameCounts;
    private short[] animIndices;
    /**
     * Five bytes per step: frame index, duration in drawSlot calls, signed x and y offsets, and
     * transform bits in the low 4 bits of the last byte.
     */
    private byte[] animData;
    /**
     * Up to 16 palettes of ARGB ints. palette selects the one that decodePixels and the image
     * cache use.
     */
    private int[][] palettes;
    private int paletteCount;
    private int palette;
    /**
     * Set during loading when any palette entry is not fully opaque. drawPiece passes it for
     * images built on demand.
     */
    private boolean hasAlpha;
    private short pixelFormat;
    /**
     * Used only by the packed run-length pixel format. The low indexShift bits of a byte, taken
     * with indexMask, are the palette index; the remaining high bits are the run length minus one.
     */
    private int indexMask, indexShift;
    /**
     * Encoded pixels of all glyphs, stored back to back. streamOffsets gives each glyph's start as
     * an unsigned 16-bit value, so the stream must stay under 65536 bytes. Both are set to null
     * after a full preload.
     */
    private byte[] pixelStream;
    private short[] streamOffsets;
    /**
     * One image per palette and glyph, at index palette*glyphCount + glyph. A null slot is decoded
     * on demand or skipped.
     */
    Image[] imageCache;
    /**
     * Ten independent animation slots, each holding an animation index, its current step, the
     * ticks spent on that step, and whether it loops.
     */
    private int[] slotGlyph = new int[10];
    private int[] slotStep = new int[10];
    private int[] slotTicks = new int[10];
    private boolean[] slotLoop = new boolean[10];
    /**
     * Ring of cacheIndex+1 values for images built on demand; 0 marks an empty entry, and
     * queueHead points at the entry evicted next. It exists only after preloadPalettes is called
     * with true.
     */
    private int[] imageQueue;
    private int queueHead, queueSize;
    /**
     * Results of the last measureText or drawNumber call, shared by all instances.
     */
    static int textWidth, textHeight;
    /**
     * When set, drawString and layoutText keep character codes 97 and above as their own glyph
     * indices. When clear, those codes fold onto the same indices that codes 65 and above reach.
     */
    public boolean uppercaseOnly;
    /**
     * Extra pixels between text lines; added to glyph 0's height, it gives the line height.
     */
    public int lineSpacing = 1;
    private int startOffset = 0;
    /**
     * Character range used by measureText and drawString; -1 means the string start or end.
     * layoutText sets both for each line and resets them to -1 when done.
     */
    private static int rangeStart = -1;
    private static int rangeEnd = -1;
    /**
     * Palette at the start of layoutText, also updated by drawString at each '|'. It is used to
     * restore the palette after a forced line break.
     */
    private int savedPalette = 0;
    /**
     * For each laid-out line, the index of the character that ends it: a space, a '|', or the
     * string length. It has room for 200 lines.
     */
    private static int[] lineEnds = new int[200];
    static int lineCount;
    static boolean ready = false;

    BitmapFont() {
    }

    /**
     * The second argument is not used; loading always starts at offset 0.
     */
    BitmapFont(final byte[] array, final int n) {
        this.loadFont(array, 0);
    }

    /**
     * Reads the resource in this order: header flags, glyph sizes, parts, frames, animation steps,
     * animations, then (only when there are glyphs) palettes and pixel data. Multi-byte values are
     * little-endian, so bytes 0x34 0x12 read as 0x1234. Any exception, such as reading past the
     * end of src, ends loading silently and keeps the fields read so far.
     */
    private void loadFont(final byte[] src, int n) {
        try {
            collectGarbage();
            // Skips the first two bytes; the next four are the header flags tested against 0x1000
            // and 0x2000 below.
            n += 2;
            final int n4 = (src[n++] & 0xFF) + ((src[n++] & 0xFF) << 8) + ((src[n++] & 0xFF) << 16) + ((src[n++] & 0xFF) << 24);
            final int glyphCount = (src[n++] & 0xFF) + ((src[n++] & 0xFF) << 8);
            this.glyphCount = glyphCount;
            if (glyphCount > 0) {
                this.glyphWidths = new byte[glyphCount];
                this.glyphHeights = new byte[glyphCount];
                for (int i = 0; i < glyphCount; ++i) {
                    this.glyphWidths[i] = src[n++];
                    this.glyphHeights[i] = src[n++];
                }
            }
            final int n5;
            // Part count; each part is 4 bytes, copied as they are.
            if ((n5 = (src[n++] & 0xFF) + ((src[n++] & 0xFF) << 8)) > 0) {
                System.arraycopy(src, n, this.partData = new byte[n5 << 2], 0, this.partData.length);
                n += this.partData.length;
            }
            final int n6;
            // Frame records are 4 bytes each: part count, one skipped byte, and the 16-bit index
            // of the first part.
            if ((n6 = (src[n++] & 0xFF) + ((src[n++] & 0xFF) << 8)) > 0) {
                this.partCounts = new byte[n6];
                this.partIndices = new short[n6];
                for (int j = 0; j < n6; ++j) {
                    this.partCounts[j] = src[n++];
                    ++n;
                    this.partIndices[j] = (short)((src[n++] & 0xFF) + ((src[n++] & 0xFF) << 8));
                }
                if ((n4 & 0x1000) != 0x1000) {
                    final int n7 = n6 << 2;
                    this.frameOrigins = new byte[n7];
                    for (int k = 0; k < n7; ++k) {
                        this.frameOrigins[k] = src[n++];
                    }
                }
                if ((n4 & 0x2000) == 0x2000) {
                    final int n8 = n6 << 2;
                    this.frameExtra = new byte[n8];
                    for (int l = 0; l < n8; ++l) {
                        this.frameExtra[l] = src[n++];
                    }
                }
            }
            final int n9;
            // Animation step count; each step is 5 bytes, copied as they are.
            if ((n9 = (src[n++] & 0xFF) + ((src[n++] & 0xFF) << 8)) > 0) {
                System.arraycopy(src, n, this.animData = new byte[n9 * 5], 0, this.animData.length);
                n += this.animData.length;
            }
            final int n10;
            // Animation records have the same layout as frame records: step count, one skipped
            // byte, and the 16-bit index of the first step.
            if ((n10 = (src[n++] & 0xFF) + ((src[n++] & 0xFF) << 8)) > 0) {
                this.frameCounts = new byte[n10];
                this.animIndices = new short[n10];
                for (int n11 = 0; n11 < n10; ++n11) {
                    this.frameCounts[n11] = src[n++];
                    ++n;
                    this.animIndices[n11] = (short)((src[n++] & 0xFF) + ((src[n++] & 0xFF) << 8));
                }
            }
            // A resource with no glyphs carries only frame and animation data, so palettes and
            // pixel data are not read.
            if (this.glyphCount <= 0) {
                collectGarbage();
                return;
            }
            // Palette entry format code, compared with the four values below. An unmatched code
            // leaves each palette filled with zeros, which are fully transparent.
            final short n12 = (short)((src[n++] & 0xFF) + ((src[n++] & 0xFF) << 8));
            this.paletteCount = (src[n++] & 0xFF);
            int bitsPerPix;
            // Entries per palette; 0 stands for 256.
            if ((bitsPerPix = (src[n++] & 0xFF)) == 0) {
                bitsPerPix = 256;
            }
            // The array has 16 slots, so a palette count above 16 throws inside the try and ends
            // loading.
            this.palettes = new int[16][];
            for (int n13 = 0; n13 < this.paletteCount; ++n13) {
                this.palettes[n13] = new int[bitsPerPix];
                if (n12 == -30584) {
                    // 32-bit ARGB entries
                    for (int n14 = 0; n14 < bitsPerPix; ++n14) {
                        final int n15;
                        if (((n15 = (src[n++] & 0xFF) + ((src[n++] & 0xFF) << 8) + ((src[n++] & 0xFF) << 16) + ((src[n++] & 0xFF) << 24)) & 0xFF000000) != 0xFF000000) {
                            this.hasAlpha = true;
                        }
                        this.palettes[n13][n14] = n15;
                    }
                }
                else {
                    if (n12 == 17476) {
                        // 16-bit ARGB4444 entries
                        for (int n16 = 0; n16 < bitsPerPix; ++n16) {
                            final int n17;
                            // Each 4-bit channel is widened by repeating its nibble, so 0xF80F
                            // becomes 0xFF8800FF.
                            if (((n17 = (src[n++] & 0xFF) + ((src[n++] & 0xFF) << 8)) & 0xF000) != 0xF000) {
                                this.hasAlpha = true;
                            }
                            int n18 = 0;
                            n18 |= (n17 & 0xF000) << 16;
                            n18 |= (n17 & 0xF000) << 12;
                            n18 |= (n17 & 0xF00) << 12;
                            n18 |= (n17 & 0xF00) << 8;
                            n18 |= (n17 & 0xF0) << 8;
                            n18 |= (n17 & 0xF0) << 4;
                            n18 |= (n17 & 0xF) << 4;
                            this.palettes[n13][n16] = (n18 |= (n17 & 0xF));
                        }
                    }
                    else if (n12 == 21781) {
                        // 16-bit ARGB1555 entries
                        for (int n19 = 0; n19 < bitsPerPix; ++n19) {
                            final int n20 = (src[n++] & 0xFF) + ((src[n++] & 0xFF) << 8);
                            // An entry is opaque unless its top bit is clear. Each 5-bit channel
                            // moves to the top of its 8-bit byte with the low 3 bits zero, so
                            // 0xFFFF becomes 0xFFF8F8F8.
                            int n21 = -16777216;
                            if ((n20 & 0x8000) != 0x8000) {
                                n21 = 0;
                                this.hasAlpha = true;
                            }
                            int n22 = 0;
                            n22 |= (n20 & 0x7C00) << 9;
                            n22 |= (n20 & 0x3E0) << 6;
                            n22 |= (n20 & 0x1F) << 3;
                            this.palettes[n13][n19] = (n22 |= n21);
                        }
                    }
                    else if (n12 == 25861) {
                        // 16-bit RGB565 entries, magenta is transparent
                        for (int n23 = 0; n23 < bitsPerPix; ++n23) {
                            final int n24 = (src[n++] & 0xFF) + ((src[n++] & 0xFF) << 8);
                            // Every entry except the value 63519 is opaque. 0xF800 lands as red
                            // 0xF8, 0x07E0 as green 0xFC, and 0x001F as blue 0xF8.
                            int n25 = -16777216;
                            if (n24 == 63519) {
                                n25 = 0;
                                this.hasAlpha = true;
                            }
                            int n26 = 0;
                            n26 |= (n24 & 0xF800) << 8;
                            n26 |= (n24 & 0x7E0) << 5;
                            n26 |= (n24 & 0x1F) << 3;
                            this.palettes[n13][n23] = (n26 |= n25);
                        }
                    }
                }
            }
            // Pixel stream format code; decodePixels uses it to pick a decoder.
            this.pixelFormat = (short)((src[n++] & 0xFF) + ((src[n++] & 0xFF) << 8));
            if (this.pixelFormat == 25840) {
                // This derives the index mask and shift from the entry count. For 16 entries the
                // loop runs 4 times, giving mask 15 and shift 4, so the run length is the byte
                // shifted right by 4.
                int n28 = bitsPerPix - 1;
                // With 256 entries the shift is 8 and the mask 255, so every byte is one pixel.
                // With 12 entries the loop still runs 4 times, giving mask 15.
                this.indexMask = 1;
                this.indexShift = 0;
                while (n28 != 0) {
                    n28 >>= 1;
                    this.indexMask <<= 1;
                    ++this.indexShift;
                }
                --this.indexMask;
            }
            if (this.glyphCount > 0) {
                this.streamOffsets = new short[this.glyphCount];
                // The first pass walks the 2-byte length prefixes with a separate cursor to find
                // each glyph's offset and the total size, so the stream is allocated once at its
                // exact size. The second pass copies the bytes. For example, lengths 10 and 6 give
                // offsets 0 and 10 and a 16-byte stream.
                int n30 = 0;
                int n31 = n;
                for (int n32 = 0; n32 < this.glyphCount; ++n32) {
                    final int n33 = (src[n31++] & 0xFF) + ((src[n31++] & 0xFF) << 8);
                    this.streamOffsets[n32] = (short)n30;
                    n31 += n33;
                    n30 += n33;
                }
                this.pixelStream = new byte[n30];
                for (int n32 = 0; n32 < this.glyphCount; ++n32) {
                    final int n33 = (src[n++] & 0xFF) + ((src[n++] & 0xFF) << 8);
                    System.arraycopy(src, n, this.pixelStream, this.streamOffsets[n32] & 0xFFFF, n33);
                    n += n33;
                }
            }
            collectGarbage();
        }
        catch (Exception obj) {
            return;
        }
    }

    /**
     * Drops the shared decode buffer; decodePixels or preloadPalettes allocates a new one on next
     * use.
     */
    static void releaseBuffers() {
        BitmapFont.decodeBuffer = null;
        collectGarbage();
    }

    /**
     * With b false, builds an image for every glyph of each palette whose bit is set in mask; bit
     * 0 is palette 0, so 0b101 loads palettes 0 and 2. It then drops the encoded stream, after
     * which decodePixels returns null and glyphs missing from the cache have no source. With b
     * true, it only sets up an empty cache and a 120-entry eviction ring, so drawPiece builds
     * images on first use.
     */
    final void preloadPalettes(final int mask, final boolean b) {
        int n = 1;
        collectGarbage();
        if (!b) {
            for (int paletteIndex = 0; paletteIndex < 16; ++paletteIndex) {
                if ((mask & n) != 0) {
                    if (this.glyphCount != 0) {
                        final int lastGlyph = this.glyphCount - 1;
                        if (this.imageCache == null) {
                            this.imageCache = new Image[this.paletteCount * this.glyphCount];
                        }
                        if (BitmapFont.decodeBuffer == null) {
                            BitmapFont.decodeBuffer = new int[14336];
                        }
                        // Switches the current palette for the duration of the loop, because
                        // decodePixels decodes with this.palette; the old value is restored after
                        // the glyphs are built.
                        final int previousPalette = this.palette;
                        this.palette = paletteIndex;
                        collectGarbage();
                        Runtime.getRuntime().freeMemory();
                        for (int glyph = 0; glyph <= lastGlyph; ++glyph) {
                            final int width = this.glyphWidths[glyph] & 0xFF;
                            final int height = this.glyphHeights[glyph] & 0xFF;
                            int[] pixels;
                            if (width > 0 && height > 0 && (pixels = this.decodePixels(glyph)) != null) {
                                // The alpha flag is chosen for each glyph from its own pixels,
                                // unlike the font-wide hasAlpha used for images built in
                                // drawPiece.
                                boolean alpha = false;
                                final int count = width * height;
                                for (int j = 0; j < count; ++j) {
                                    if ((pixels[j] & 0xFF000000) != 0xFF000000) {
                                        alpha = true;
                                        break;
                                    }
                                }
                                // Cache slots are laid out as palette*glyphCount + glyph, matching
                                // the lookup in drawPiece.
                                this.imageCache[paletteIndex * this.glyphCount + glyph] = Image.createRGBImage(pixels, width, height, alpha);
                            }
                        }
                        collectGarbage();
                        this.palette = previousPalette;
                        collectGarbage();
                    }
                    collectGarbage();
                }
                n <<= 1;
            }
            this.pixelStream = null;
            this.streamOffsets = null;
            collectGarbage();
        }
        else {
            this.queueSize = 120;
            this.imageQueue = new int[120];
            this.imageCache = new Image[this.paletteCount * this.glyphCount];
        }
        collectGarbage();
    }

    final int frameCount(final int n) {
        return this.frameCounts[n] & 0xFF;
    }

    /**
     * Reads byte 2 of the frame's 4-byte origin record, which exists only when header flag 0x1000
     * was clear; frameHeight reads byte 3.
     */
    final int frameWidth(final int n) {
        return this.frameOrigins[(n << 2) + 2] & 0xFF;
    }

    final int frameHeight(final int n) {
        return this.frameOrigins[(n << 2) + 3] & 0xFF;
    }

    /**
     * Ignores b: animation n always plays once in slot 0 and then holds on its last step.
     */
    final void startAnimation(final int n, final boolean b) {
        this.initSlot(0, n, false);
    }

    /**
     * Rewinds slot n (0..9) to the first step of animation n2. b chooses whether the slot restarts
     * after its last step.
     */
    final void initSlot(final int n, final int n2, final boolean b) {
        this.slotGlyph[n] = n2;
        this.slotStep[n] = 0;
        this.slotTicks[n] = 0;
        this.slotLoop[n] = b;
    }

    /**
     * Draws slot 0 at (n, n2) with no flips; the other arguments are not used.
     */
    final int drawAnimation(final Graphics graphics, final int n, final int n2, final int n3, final int n4, final int n5) {
        return this.drawSlot(graphics, 0, n, n2, 0, 0, 0);
    }

    /**
     * Draws the current step of slot n at (n2, n3) and then advances the slot's timing. n4 holds
     * flip bits (1 horizontal, 2 vertical), which reverse the direction of the step offset; n5 and
     * n6 are extra offsets. Returns the step that the next call will draw.
     */
    final int drawSlot(final Graphics graphics, final int n, final int n2, final int n3, int n4, int n5, int n6) {
        // Step record index: the first step of the slot's animation plus the current step, times 5
        // bytes.
        final int n8 = (this.animIndices[this.slotGlyph[n]] + this.slotStep[n]) * 5;
        final int n9 = this.animData[n8] & 0xFF;
        int n10;
        // With no flips and n5, n6 at 0, a step offset of (3, -2) gives n10 = -3 and n11 = 2, so
        // the frame is drawn at (n2 + 3, n3 - 2). Setting bit 1 draws it at n2 - 3 instead.
        if ((n4 & 0x1) != 0x0) {
            n10 = n5 + this.animData[n8 + 2];
        }
        else {
            n10 = n5 - this.animData[n8 + 2];
        }
        int n11;
        if ((n4 & 0x2) != 0x0) {
            n11 = n6 + this.animData[n8 + 3];
        }
        else {
            n11 = n6 - this.animData[n8 + 3];
        }
        n6 = n10;
        n5 = n11;
        // The step's transform bits are XORed in, so a step flip applied to a flipped slot cancels
        // out.
        this.drawFrame(graphics, n9, n2 - n6, n3 - n5, (n4 ^= (this.animData[n8 + 4] & 0xF)), n6, n5);
        // Ticks advance after drawing. Once they reach the step's duration the slot moves on, so a
        // duration of 0 or 1 moves on at every call.
        if (++this.slotTicks[n] >= (this.animData[n8 + 1] & 0xFF)) {
            if (++this.slotStep[n] >= (this.frameCounts[this.slotGlyph[n]] & 0xFF)) {
                // Past the last step, a looping slot restarts from step 0. A non-looping one stays
                // on its last step while its ticks keep counting, which isLastFrame relies on.
                if (this.slotLoop[n]) {
                    this.slotTicks[n] = 0;
                    this.slotStep[n] = 0;
                }
                else {
                    --this.slotStep[n];
                }
            }
            else {
                this.slotTicks[n] = 0;
            }
        }
        return this.slotStep[n];
    }

    /**
     * True once slot 0, not looping, sits on its last step and has spent at least that step's
     * duration there. It stays true on later calls because the ticks keep growing.
     */
    final boolean isLastFrame() {
        final int n2 = (this.animIndices[this.slotGlyph[0]] + this.slotStep[0]) * 5;
        return !this.slotLoop[0] && this.slotStep[0] + 1 == (this.frameCounts[this.slotGlyph[0]] & 0xFF) && this.slotTicks[0] >= (this.animData[n2 + 1] & 0xFF);
    }

    /**
     * Draws step n2 of animation n at (n3, n4), moved by the step's x and y offsets, with no flips
     * and no slot state; n5 to n7 are not used.
     */
    final void drawAnimFrame(final Graphics graphics, final int n, final int n2, final int n3, final int n4, final int n5, final int n6, final int n7) {
        final int n8 = (this.animIndices[n] + n2) * 5;
        final int n9 = this.animData[n8] & 0xFF;
        final int n10 = 0 - this.animData[n8 + 2];
        final int n11 = 0 - this.animData[n8 + 3];
        this.drawFrame(graphics, n9, n3 - n10, n4 - n11, 0 ^ (this.animData[n8 + 4] & 0xF), n10, n11);
    }

    /**
     * Draws each part of frame n in record order, so later parts cover earlier ones. The last two
     * arguments are passed on, and drawPiece does not use them.
     */
    final void drawFrame(final Graphics graphics, final int n, final int n2, final int n3, final int n4, final int n5, final int n6) {
        final int n9 = this.partCounts[n] & 0xFF;
        for (int i = 0; i < n9; ++i) {
            this.drawPiece(graphics, n, i, n2, n3, n4, n5, n6);
        }
    }

    /**
     * Draws part n2 of frame n, offset from (n3, n4), with transform bits n5: 1 flips
     * horizontally, 2 flips vertically, and 4 adds the quarter turn used in the drawRegion table.
     * A part that names a nested frame recurses. Otherwise the glyph image comes from the cache,
     * is built on demand, or is drawn straight from decoded pixels.
     */
    final void drawPiece(final Graphics graphics, final int n, final int n2, final int n3, final int n4, final int n5, final int n6, final int n7) {
        final int n10 = (this.partIndices[n] + n2) << 2;
        final int n8 = this.partData[n10 + 3] & 0xFF;
        final int n9 = this.partData[n10] & 0xFF;
        int x;
        // A flipped transform mirrors the part's offset about the anchor point.
        if ((n5 & 0x1) != 0x0) {
            x = n3 - this.partData[n10 + 1];
        }
        else {
            x = n3 + this.partData[n10 + 1];
        }
        int y;
        if ((n5 & 0x2) != 0x0) {
            y = n4 - this.partData[n10 + 2];
        }
        else {
            y = n4 + this.partData[n10 + 2];
        }
        // a set 0x10 flag references a nested glyph group instead of a bitmap
        if ((n8 & 0x10) != 0x0) {
            this.drawFrame(graphics, n9, x, y, n5 ^ (n8 & 0xF), n6, n7);
            return;
        }
        // A flipped bitmap is moved back by its own size so it covers the mirror of its unflipped
        // area. With offset 5 and width 10, it covers n3+5..n3+15 unflipped and n3-15..n3-5
        // flipped.
        if ((n5 & 0x1) != 0x0) {
            x -= this.glyphWidths[n9] & 0xFF;
        }
        if ((n5 & 0x2) != 0x0) {
            y -= this.glyphHeights[n9] & 0xFF;
        }
        // Transforms combine by XOR, so a part flipped inside a flipped frame is drawn unflipped.
        final int transform = n5 ^ (n8 & 0xF);
        final int n31 = this.glyphWidths[n9] & 0xFF;
        final int n32 = this.glyphHeights[n9] & 0xFF;
        if (n31 > 0 && n32 > 0) {
            Image image = null;
            if (this.imageCache != null) {
                image = this.imageCache[this.palette * this.glyphCount + n9];
            }
            if (image == null) {
                // When GameEngine's softwareRender entry for the current renderSlot is nonzero, an
                // uncached glyph is decoded and drawn with drawRGB on every call instead of being
                // cached.
                if (GameEngine.softwareRender[GameEngine.renderSlot] != 0) {
                    graphics.drawRGB(this.decodePixels(n9), 0, n31, x, y, n31, n32, this.hasAlpha);
                    return;
                }
                // Without a ring buffer, which preloadPalettes sets up when called with true, an
                // uncached glyph is not drawn.
                if (this.imageQueue == null) {
                    return;
                }
                // evict the oldest cached image in the ring buffer
                final int cacheIndex = this.palette * this.glyphCount + n9;
                // Entries store the cache index plus one, so an empty entry (0) is told apart from
                // cache slot 0. At most 120 images live through this path at a time, and the
                // oldest is evicted first.
                if (this.imageQueue[this.queueHead] > 0) {
                    this.imageCache[this.imageQueue[this.queueHead] - 1] = null;
                }
                this.imageQueue[this.queueHead] = cacheIndex + 1;
                this.queueHead = (this.queueHead + 1) % this.queueSize;
                int[] pixels;
                if ((pixels = this.decodePixels(n9)) == null) {
                    return;
                }
                image = Image.createRGBImage(pixels, n31, n32, this.hasAlpha);
                this.imageCache[cacheIndex] = image;
            }
            // The nested tests map the three transform bits onto MIDP Sprite transform codes. Bit
            // 1 alone gives 2 (mirror), bit 2 alone gives 1 (mirror plus 180-degree turn, a
            // vertical flip), and both give 3 (180-degree turn). Adding bit 4 gives 5, 7, 4 or 6.
            // Anchor 0 places the image's top-left corner at (x, y), and any drawing exception is
            // ignored.
            try {
                if ((transform & 1) != 0) {
                    if ((transform & 2) != 0) {
                        if ((transform & 4) != 0) {
                            graphics.drawRegion(image, 0, 0, n31, n32, 6, x, y, 0);
                            return;
                        }
                        graphics.drawRegion(image, 0, 0, n31, n32, 3, x, y, 0);
                        return;
                    }
                    if ((transform & 4) != 0) {
                        graphics.drawRegion(image, 0, 0, n31, n32, 7, x, y, 0);
                        return;
                    }
                    graphics.drawRegion(image, 0, 0, n31, n32, 2, x, y, 0);
                    return;
                }
                if ((transform & 2) != 0) {
                    if ((transform & 4) != 0) {
                        graphics.drawRegion(image, 0, 0, n31, n32, 4, x, y, 0);
                        return;
                    }
                    graphics.drawRegion(image, 0, 0, n31, n32, 1, x, y, 0);
                    return;
                }
                if ((transform & 4) != 0) {
                    graphics.drawRegion(image, 0, 0, n31, n32, 5, x, y, 0);
                    return;
                }
                graphics.drawRegion(image, 0, 0, n31, n32, 0, x, y, 0);
            }
            catch (Exception ex) {
                return;
            }
        }
    }

    /**
     * Decodes glyph n with the current palette into the shared buffer as width*height ARGB values,
     * row by row, and returns that buffer. Returns null when the stream has been dropped or the
     * palette is not loaded. An unknown pixel format returns the buffer unchanged.
     */
    private int[] decodePixels(final int n) {
        if (this.pixelStream != null && this.streamOffsets != null) {
            final int n8 = this.glyphWidths[n] & 0xFF;
            final int n9 = this.glyphHeights[n] & 0xFF;
            if (BitmapFont.decodeBuffer == null) {
                BitmapFont.decodeBuffer = new int[14336];
            }
            final int[] decodeBuffer = BitmapFont.decodeBuffer;
            final int[] palette;
            if ((palette = this.palettes[this.palette]) == null) {
                return null;
            }
            int n11 = this.streamOffsets[n] & 0xFFFF;
            int n10 = 0;
            final int n14 = n8 * n9;
            if (this.pixelFormat == 25840) {
                // packed run length and palette index in one byte
                while (n10 < n14) {
                    int n15 = this.pixelStream[n11++] & 0xFF;
                    final int n16 = palette[n15 & this.indexMask];
                    // The high bits hold the run length minus one: with shift 4, byte 0x23 writes
                    // palette[3] three times.
                    for (n15 >>= this.indexShift; n15-- >= 0; decodeBuffer[n10++] = n16) {}
                }
            }
            else if (this.pixelFormat == 10225) {
                // A byte above 127 starts a run of (byte - 128) copies of the entry named by the
                // next byte, so 0x83 0x05 writes palette[5] three times. A smaller byte is itself
                // a single index, so only entries 0..127 can be written alone.
                while (n10 < n14) {
                    int n17;
                    if ((n17 = this.pixelStream[n11++] & 0xFF) > 127) {
                        final int n18 = palette[this.pixelStream[n11++] & 0xFF];
                        for (n17 -= 128; n17-- > 0; decodeBuffer[n10++] = n18) {}
                    }
                    else {
                        decodeBuffer[n10++] = palette[n17];
                    }
                }
            }
            else if (this.pixelFormat == 22258) {
                // The split is reversed here. A byte above 127 is followed by (byte - 128) literal
                // indices, so 0x82 0x01 0x02 writes palette[1] then palette[2]. A smaller byte
                // repeats the next index that many times, so 0x03 0x07 writes palette[7] three
                // times.
                while (n10 < n14) {
                    int n19;
                    if ((n19 = this.pixelStream[n11++] & 0xFF) > 127) {
                        for (n19 -= 128; n19-- > 0; decodeBuffer[n10++] = palette[this.pixelStream[n11++] & 0xFF]) {}
                    }
                    else {
                        final int n20 = palette[this.pixelStream[n11++] & 0xFF];
                        while (n19-- > 0) {
                            decodeBuffer[n10++] = n20;
                        }
                    }
                }
            }
            else if (this.pixelFormat == 5632) {
                // Two 4-bit indices per byte, high nibble first, packed across rows without
                // padding. Masking after the shift undoes sign extension: byte 0xF0 is -16, -16 >>
                // 4 is -1, and -1 & 0xF is 15.
                while (n10 < n14) {
                    decodeBuffer[n10++] = palette[this.pixelStream[n11] >> 4 & 0xF];
                    decodeBuffer[n10++] = palette[this.pixelStream[n11] & 0xF];
                    ++n11;
                }
            }
            else if (this.pixelFormat == 1024) {
                // Four 2-bit indices per byte, most significant pair first.
                while (n10 < n14) {
                    decodeBuffer[n10++] = palette[this.pixelStream[n11] >> 6 & 0x3];
                    decodeBuffer[n10++] = palette[this.pixelStream[n11] >> 4 & 0x3];
                    decodeBuffer[n10++] = palette[this.pixelStream[n11] >> 2 & 0x3];
                    decodeBuffer[n10++] = palette[this.pixelStream[n11] & 0x3];
                    ++n11;
                }
            }
            else if (this.pixelFormat == 512) {
                // Eight 1-bit indices per byte, most significant bit first.
                while (n10 < n14) {
                    decodeBuffer[n10++] = palette[this.pixelStream[n11] >> 7 & 0x1];
                    decodeBuffer[n10++] = palette[this.pixelStream[n11] >> 6 & 0x1];
                    decodeBuffer[n10++] = palette[this.pixelStream[n11] >> 5 & 0x1];
                    decodeBuffer[n10++] = palette[this.pixelStream[n11] >> 4 & 0x1];
                    decodeBuffer[n10++] = palette[this.pixelStream[n11] >> 3 & 0x1];
                    decodeBuffer[n10++] = palette[this.pixelStream[n11] >> 2 & 0x1];
                    decodeBuffer[n10++] = palette[this.pixelStream[n11] >> 1 & 0x1];
                    decodeBuffer[n10++] = palette[this.pixelStream[n11] & 0x1];
                    ++n11;
                }
            }
            else if (this.pixelFormat == 22018) {
                // One palette index per byte.
                while (n10 < n14) {
                    decodeBuffer[n10++] = palette[this.pixelStream[n11++] & 0xFF];
                }
            }
            return decodeBuffer;
        }
        return null;
    }

    /**
     * The index is not range-checked; later cache lookups and decoding use it as given.
     */
    final void setPalette(final int palette) {
        this.palette = palette;
    }

    final int getPalette() {
        return this.palette;
    }

    final int getLineSpacing() {
        return this.lineSpacing;
    }

    final void setLineSpacing(final int lineSpacing) {
        this.lineSpacing = lineSpacing;
    }

    /**
     * Measures str, or its rangeStart..rangeEnd slice. textWidth becomes the widest '|'-separated
     * line. textHeight is glyph 0's height, plus lineSpacing and that height again for each extra
     * line. Each character adds its first part's glyph width minus that part's x offset plus the
     * spacing byte, and the trailing spacing is removed at the end. The palette is restored before
     * returning.
     */
    final void measureText(final String str) {
        BitmapFont.textWidth = 0;
        BitmapFont.textHeight = (this.glyphHeights[0] & 0xFF);
        int i = 0;
        final int palette = this.palette;
        final int n = (BitmapFont.rangeStart >= 0) ? BitmapFont.rangeStart : 0;
        final int n2 = (BitmapFont.rangeEnd >= 0) ? BitmapFont.rangeEnd : str.length();
        for (int j = n; j < n2; ++j) {
            int charAt;
            // A space advances by glyph 0's width plus the spacing.
            if ((charAt = str.charAt(j) & 0xFF) == 32) {
                i += (this.glyphWidths[0] & 0xFF) + this.partData[1];
            }
            else if (charAt == 124) {
                if (i > BitmapFont.textWidth) {
                    BitmapFont.textWidth = i;
                }
                i = 0;
                this.palette = palette;
                BitmapFont.textHeight += this.lineSpacing + (this.glyphHeights[0] & 0xFF);
            }
            else {
                // map Latin-1 and Cyrillic codes to glyph indices
                if (charAt == 128) {
                    charAt = 179;
                }
                else if (128 < charAt && charAt <= 175 && charAt != 161) {
                    if ((charAt = 1025 + (charAt - 128 - 1)) == 1041) {
                        charAt = 157;
                    }
                    if (charAt == 1043) {
                        charAt = 158;
                    }
                    if (charAt == 1044) {
                        charAt = 159;
                    }
                    if (charAt == 1046) {
                        charAt = 160;
                    }
                    if (charAt == 1047) {
                        charAt = 161;
                    }
                    if (charAt == 1051) {
                        charAt = 162;
                    }
                    if (charAt == 1055) {
                        charAt = 163;
                    }
                    if (charAt == 1060) {
                        charAt = 164;
                    }
                    if (charAt == 1062) {
                        charAt = 165;
                    }
                    if (charAt == 1063) {
                        charAt = 166;
                    }
                    if (charAt == 1064) {
                        charAt = 167;
                    }
                    if (charAt == 1065) {
                        charAt = 168;
                    }
                    if (charAt == 1066) {
                        charAt = 169;
                    }
                    if (charAt == 1070) {
                        charAt = 170;
                    }
                    if (charAt == 1067) {
                        charAt = 171;
                    }
                    if (charAt == 1069) {
                        charAt = 172;
                    }
                    if (charAt == 1049) {
                        charAt = 173;
                    }
                    if (charAt == 1048) {
                        charAt = 174;
                    }
                    if (charAt == 1071) {
                        charAt = 175;
                    }
                    if (charAt == 1068) {
                        charAt = 176;
                    }
                    if (charAt == 1040) {
                        charAt = 177;
                    }
                    if (charAt == 1042) {
                        charAt = 178;
                    }
                    if (charAt == 1053) {
                        charAt = 180;
                    }
                    if (charAt == 1052) {
                        charAt = 181;
                    }
                    if (charAt == 1054) {
                        charAt = 182;
                    }
                    if (charAt == 1056) {
                        charAt = 183;
                    }
                    if (charAt == 1058) {
                        charAt = 184;
                    }
                    if (charAt == 1061) {
                        charAt = 185;
                    }
                    if (charAt == 1059) {
                        charAt = 186;
                    }
                    if (charAt == 1025) {
                        charAt = 187;
                    }
                    if (charAt == 1045) {
                        charAt = 188;
                    }
                    if (charAt == 1050) {
                        charAt = 189;
                    }
                }
                else {
                    // '^' followed by a hex digit selects the palette
                    if (charAt == 94) {
                        // For example, "^3" selects palette 3 and "^b" palette 11; the selector
                        // character is skipped and adds no width.
                        ++j;
                        this.palette = Character.isDigit(str.charAt(j)) ? (str.charAt(j) - 48) : (str.charAt(j) - 97 + 10);
                        continue;
                    }
                    if (charAt == 123) {
                        charAt = 95;
                    }
                    else if (charAt >= 191) {
                        if (charAt >= 224) {
                            charAt -= 32;
                        }
                        charAt = charAt - 191 + 64;
                    }
                    else if (charAt == 186) {
                        charAt = 96;
                    }
                    else if (charAt == 95) {
                        charAt = 125;
                    }
                    else if (charAt == 161) {
                        charAt = 63;
                    }
                    else if (charAt >= 97) {
                        charAt = charAt - 97 + 33;
                    }
                    else if (charAt > 32) {
                        charAt -= 32;
                    }
                }
                // The mapped code is a frame index, and only its first part is measured.
                final int n4 = this.partData[this.partIndices[charAt] << 2] & 0xFF;
                i += (this.glyphWidths[n4] & 0xFF) - this.partData[(this.partIndices[charAt] << 2) + 1] + this.partData[1];
            }
        }
        if (i > BitmapFont.textWidth) {
            BitmapFont.textWidth = i;
        }
        // Removes the spacing added after the last character, only when something was measured.
        if (BitmapFont.textWidth > 0) {
            BitmapFont.textWidth -= this.partData[1];
        }
        this.palette = palette;
    }

    /**
     * Draws integer n at (n2, n3) with anchor bits n4, and sets textWidth and textHeight. Digit d
     * uses code d + 16 and the minus sign uses code 13. Widths are read from parts with those
     * numbers directly, while drawing goes through partIndices[0] plus the code, so these parts
     * must be stored in code order from part 0.
     */
    final void drawNumber(final Graphics graphics, int n, int n2, final int n3, final int n4) {
        int negative = 0;
        if (n < 0) {
            n = -n;
            negative = 1;
        }
        // Moves y up by part 0's y offset, the same adjustment drawString makes.
        int y = n3 - this.partData[2];
        int value = n;
        BitmapFont.textWidth = 0;
        BitmapFont.textHeight = this.glyphHeights[0] & 0xFF;
        int width = 0;
        // For a negative number, the minus sign's advance is included in the width.
        if (negative != 0) {
            final int glyph = this.partData[52] & 0xFF;
            width = (this.glyphWidths[glyph] & 0xFF) - this.partData[53] + this.partData[1];
        }
        // The first pass sums the digit advances from the lowest digit up; a value of 0 still
        // yields one digit.
        while (value >= 0) {
            final int digit = value % 10 + 48 - 32;
            value /= 10;
            final int glyph = this.partData[digit << 2] & 0xFF;
            width += (this.glyphWidths[glyph] & 0xFF) - this.partData[(digit << 2) + 1] + this.partData[1];
            if (value == 0) {
                break;
            }
        }
        if (width > BitmapFont.textWidth) {
            BitmapFont.textWidth = width;
        }
        if (BitmapFont.textWidth > 0) {
            BitmapFont.textWidth -= this.partData[1];
        }
        // Only the MIDP anchor bits HCENTER (1), VCENTER (2), RIGHT (8) and BOTTOM (32) move the
        // origin; mask 0x2B covers those four.
        if ((n4 & 0x2B) != 0x0) {
            if ((n4 & 0x8) != 0x0) {
                n2 -= BitmapFont.textWidth;
            }
            else if ((n4 & 0x1) != 0x0) {
                n2 -= BitmapFont.textWidth >> 1;
            }
            if ((n4 & 0x20) != 0x0) {
                y -= BitmapFont.textHeight;
            }
            else if ((n4 & 0x2) != 0x0) {
                y -= BitmapFont.textHeight >> 1;
            }
        }
        // digits are drawn right to left
        int x = n2 + BitmapFont.textWidth;
        // Starting from the right edge n2 + textWidth, each digit is drawn one advance further
        // left. For -42, '2' is drawn first, then '4', then the minus sign.
        final int drawY = y;
        while (n >= 0) {
            final int digit = n % 10 + 48 - 32;
            n /= 10;
            final int glyph = this.partData[digit << 2] & 0xFF;
            x -= (this.glyphWidths[glyph] & 0xFF) - this.partData[(digit << 2) + 1] + this.partData[1];
            this.drawPiece(graphics, 0, digit, x, drawY, 0, 0, 0);
            if (n == 0) {
                break;
            }
        }
        // The minus sign is drawn last, one advance left of the highest digit.
        if (negative != 0) {
            final int glyph = this.partData[52] & 0xFF;
            this.drawPiece(graphics, 0, 13, x - ((this.glyphWidths[glyph] & 0xFF) - this.partData[53] + this.partData[1]), drawY, 0, 0, 0);
        }
    }

    /**
     * Draws str, or its rangeStart..rangeEnd slice, at (n, n2) with anchor bits n3. measureText
     * runs only when the anchor needs the size, and it overwrites textWidth and textHeight. A '|'
     * restarts at the original x one line lower, and '^' with a hex digit changes the palette for
     * the characters after it. The palette stays changed unless the slice ends at a '|'.
     */
    final void drawString(final Graphics graphics, final String str, final int n, final int n2, final int n3) {
        int x = n;
        int y = n2 - this.partData[2];
        if ((n3 & 0x2B) != 0x0) {
            this.measureText(str);
            if ((n3 & 0x8) != 0x0) {
                x -= BitmapFont.textWidth;
            }
            else if ((n3 & 0x1) != 0x0) {
                x -= BitmapFont.textWidth >> 1;
            }
            if ((n3 & 0x20) != 0x0) {
                y -= BitmapFont.textHeight;
            }
            else if ((n3 & 0x2) != 0x0) {
                y -= BitmapFont.textHeight >> 1;
            }
        }
        int n7 = x;
        int n8 = y;
        final int palette = this.palette;
        final int n9 = (BitmapFont.rangeStart >= 0) ? BitmapFont.rangeStart : 0;
        final int n10 = (BitmapFont.rangeEnd >= 0) ? BitmapFont.rangeEnd : str.length();
        for (int i = n9; i < n10; ++i) {
            int n15;
            if ((n15 = str.charAt(i) & 0xFF) == 32) {
                n7 += (this.glyphWidths[0] & 0xFF) + this.partData[1];
            }
            else if (n15 == 124) {
                n7 = x;
                n8 += this.lineSpacing + (this.glyphHeights[0] & 0xFF);
                this.savedPalette = this.palette;
            }
            else if (n15 == 94) {
                ++i;
                this.palette = Character.isDigit(str.charAt(i)) ? (str.charAt(i) - 48) : (str.charAt(i) - 97 + 10);
            }
            else {
                if (n15 == 123) {
                    n15 = 95;
                }
                else if (n15 == 128) {
                    n15 = 179;
                }
                else if (128 < n15 && n15 <= 175 && n15 != 161) {
                    if ((n15 = 1025 + (n15 - 128 - 1)) == 1041) {
                        n15 = 157;
                    }
                    if (n15 == 1043) {
                        n15 = 158;
                    }
                    if (n15 == 1044) {
                        n15 = 159;
                    }
                    if (n15 == 1046) {
                        n15 = 160;
                    }
                    if (n15 == 1047) {
                        n15 = 161;
                    }
                    if (n15 == 1051) {
                        n15 = 162;
                    }
                    if (n15 == 1055) {
                        n15 = 163;
                    }
                    if (n15 == 1060) {
                        n15 = 164;
                    }
                    if (n15 == 1062) {
                        n15 = 165;
                    }
                    if (n15 == 1063) {
                        n15 = 166;
                    }
                    if (n15 == 1064) {
                        n15 = 167;
                    }
                    if (n15 == 1065) {
                        n15 = 168;
                    }
                    if (n15 == 1066) {
                        n15 = 169;
                    }
                    if (n15 == 1070) {
                        n15 = 170;
                    }
                    if (n15 == 1067) {
                        n15 = 171;
                    }
                    if (n15 == 1069) {
                        n15 = 172;
                    }
                    if (n15 == 1049) {
                        n15 = 173;
                    }
                    if (n15 == 1048) {
                        n15 = 174;
                    }
                    if (n15 == 1071) {
                        n15 = 175;
                    }
                    if (n15 == 1068) {
                        n15 = 176;
                    }
                    if (n15 == 1040) {
                        n15 = 177;
                    }
                    if (n15 == 1042) {
                        n15 = 178;
                    }
                    if (n15 == 1053) {
                        n15 = 180;
                    }
                    if (n15 == 1052) {
                        n15 = 181;
                    }
                    if (n15 == 1054) {
                        n15 = 182;
                    }
                    if (n15 == 1056) {
                        n15 = 183;
                    }
                    if (n15 == 1058) {
                        n15 = 184;
                    }
                    if (n15 == 1061) {
                        n15 = 185;
                    }
                    if (n15 == 1059) {
                        n15 = 186;
                    }
                    if (n15 == 1025) {
                        n15 = 187;
                    }
                    if (n15 == 1045) {
                        n15 = 188;
                    }
                    if (n15 == 1050) {
                        n15 = 189;
                    }
                }
                else if (n15 == 161) {
                    n15 = 63;
                }
                else if (n15 == 220 || n15 == 252) {
                    n15 = 94;
                }
                else if (n15 == 95) {
                    n15 = 156;
                }
                else if (n15 == 191) {
                    n15 = 154;
                }
                else if (n15 == 41) {
                    n15 = 152;
                }
                else if (n15 == 223) {
                    n15 = 153;
                }
                else if (n15 >= 191) {
                    if (n15 >= 224) {
                        n15 -= 32;
                    }
                    n15 = n15 - 191 + 64;
                }
                else if (n15 == 186) {
                    n15 = 96;
                }
                else if (n15 == 161) {
                    n15 = 63;
                }
                else if (n15 >= 97) {
                    if (!this.uppercaseOnly) {
                        n15 = n15 - 97 + 33;
                    }
                }
                else if (n15 > 32) {
                    n15 -= 32;
                }
                // Only the first part of the character's frame is drawn. The pen then advances by
                // that part's glyph width minus its x offset plus the spacing byte.
                final int n16 = this.partData[this.partIndices[n15] << 2] & 0xFF;
                this.drawPiece(graphics, n15, 0, n7, n8, 0, 0, 0);
                n7 += (this.glyphWidths[n16] & 0xFF) - this.partData[(this.partIndices[n15] << 2) + 1] + this.partData[1];
            }
        }
        // When the slice ends at a '|', as layoutText's lines can, the palette is reset to its
        // value on entry.
        if (n10 >= 0 && n10 < str.length() && (str.charAt(n10) & 0xFF) == 124) {
            this.palette = palette;
        }
    }

    /**
     * Lays out s with scrolling enabled and anchor 17 (TOP | HCENTER); the last argument is not
     * used.
     */
    final int drawWrapped(final Graphics graphics, final String s, final int n, final int n2, final int n3, final int n4, final int n5, final boolean b) {
        return this.layoutText(graphics, s, n, n2, n3, n4, n5, true, 17);
    }

    /**
     * Wraps str into lines that fit width n3 and draws the visible ones in an n3 by n4 box at (n,
     * n2), clipped and optionally scrolled by n5. The first pass fills lineEnds and lineCount. The
     * second sets rangeStart and rangeEnd to each visible line and calls drawString, then resets
     * the range and the clip. With b false it returns totalHeight - n5; with b true it returns 1
     * while scrolling and totalHeight - n4 otherwise.
     */
    final int layoutText(final Graphics graphics, final String str, final int n, int n2, final int n3, final int n4, final int n5, final boolean b, final int n6) {
        final int n7 = n3;
        int line = 0;
        final int length = str.length();
        final int[] lineEnds = BitmapFont.lineEnds;
        int n8 = 0;
        int lastSpace = 0;
        // break the text into lines at '|' and at spaces when wider than the box
        for (int i = 0; i < length; ++i) {
            int n15;
            // A space records the width so far as a break point and itself as the line's end, used
            // if a later character overflows.
            if ((n15 = str.charAt(i) & 0xFF) == 32) {
                lastSpace = n8;
                lineEnds[line] = i;
                n8 += (this.glyphWidths[0] & 0xFF) + this.partData[1];
            }
            else if (n15 == 124) {
                n8 = 0;
                lastSpace = 0;
                lineEnds[line++] = i;
            }
            else if (n15 == 94) {
                // The palette selector and its digit add no width.
                ++i;
            }
            else {
                if (n15 == 123) {
                    n15 = 95;
                }
                else if (n15 == 128) {
                    n15 = 179;
                }
                else if (128 < n15 && n15 <= 175 && n15 != 161) {
                    if ((n15 = 1025 + (n15 - 128 - 1)) == 1041) {
                        n15 = 157;
                    }
                    if (n15 == 1043) {
                        n15 = 158;
                    }
                    if (n15 == 1044) {
                        n15 = 159;
                    }
                    if (n15 == 1046) {
                        n15 = 160;
                    }
                    if (n15 == 1047) {
                        n15 = 161;
                    }
                    if (n15 == 1051) {
                        n15 = 162;
                    }
                    if (n15 == 1055) {
                        n15 = 163;
                    }
                    if (n15 == 1060) {
                        n15 = 164;
                    }
                    if (n15 == 1062) {
                        n15 = 165;
                    }
                    if (n15 == 1063) {
                        n15 = 166;
                    }
                    if (n15 == 1064) {
                        n15 = 167;
                    }
                    if (n15 == 1065) {
                        n15 = 168;
                    }
                    if (n15 == 1066) {
                        n15 = 169;
                    }
                    if (n15 == 1070) {
                        n15 = 170;
                    }
                    if (n15 == 1067) {
                        n15 = 171;
                    }
                    if (n15 == 1069) {
                        n15 = 172;
                    }
                    if (n15 == 1049) {
                        n15 = 173;
                    }
                    if (n15 == 1048) {
                        n15 = 174;
                    }
                    if (n15 == 1071) {
                        n15 = 175;
                    }
                    if (n15 == 1068) {
                        n15 = 176;
                    }
                    if (n15 == 1040) {
                        n15 = 177;
                    }
                    if (n15 == 1042) {
                        n15 = 178;
                    }
                    if (n15 == 1053) {
                        n15 = 180;
                    }
                    if (n15 == 1052) {
                        n15 = 181;
                    }
                    if (n15 == 1054) {
                        n15 = 182;
                    }
                    if (n15 == 1056) {
                        n15 = 183;
                    }
                    if (n15 == 1058) {
                        n15 = 184;
                    }
                    if (n15 == 1061) {
                        n15 = 185;
                    }
                    if (n15 == 1059) {
                        n15 = 186;
                    }
                    if (n15 == 1025) {
                        n15 = 187;
                    }
                    if (n15 == 1045) {
                        n15 = 188;
                    }
                    if (n15 == 1050) {
                        n15 = 189;
                    }
                }
                else if (n15 == 161) {
                    n15 = 63;
                }
                else if (n15 == 220 || n15 == 252) {
                    n15 = 94;
                }
                else if (n15 == 95) {
                    n15 = 156;
                }
                else if (n15 == 191) {
                    n15 = 154;
                }
                else if (n15 == 41) {
                    n15 = 152;
                }
                else if (n15 == 223) {
                    n15 = 153;
                }
                else if (n15 >= 191) {
                    if (n15 >= 224) {
                        n15 -= 32;
                    }
                    n15 = n15 - 191 + 64;
                }
                else if (n15 == 186) {
                    n15 = 96;
                }
                else if (n15 == 161) {
                    n15 = 63;
                }
                else if (n15 >= 97) {
                    if (!this.uppercaseOnly) {
                        n15 = n15 - 97 + 33;
                    }
                }
                else if (n15 > 32) {
                    n15 -= 32;
                }
                final int n16 = this.partData[this.partIndices[n15] << 2] & 0xFF;
                // On overflow after a space, the line ends at that space and the width carries
                // over what followed it. With 46 after the overflow, a break at 20 and spacing 1,
                // the new line starts at 25. A word with no space before it on its line stays
                // there however wide it is.
                if ((n8 += (this.glyphWidths[n16] & 0xFF) - this.partData[(this.partIndices[n15] << 2) + 1] + this.partData[1]) > n7 && lastSpace != 0) {
                    n8 = n8 - lastSpace - this.partData[1];
                    lastSpace = 0;
                    ++line;
                }
            }
        }
        // lineEnds has 200 entries, so the text must lay out to at most 200 lines.
        lineEnds[line++] = length;
        BitmapFont.lineCount = line;
        int minScroll;
        // With b set, scrolling starts only once n5 reaches 50, so the text holds still for
        // smaller values.
        if (b) {
            minScroll = 50;
        }
        else {
            minScroll = 0;
        }
        int left;
        int top;
        // Anchor bit 1 centers the box on (n, n2), and bit 8 puts its right edge at n. Any other
        // anchor uses (n, n2) as the top-left corner.
        if ((n6 & 0x1) > 0) {
            left = n - (n3 >> 1);
            top = n2 - (n4 >> 1);
        }
        else if ((n6 & 0x8) > 0) {
            left = n - n3;
            top = n2;
        }
        else {
            left = n;
            top = n2;
        }
        final int lines = BitmapFont.lineCount;
        final int[] ends = BitmapFont.lineEnds;
        final int clipX = graphics.getClipX();
        final int clipY = graphics.getClipY();
        final int clipWidth = graphics.getClipWidth();
        final int clipHeight = graphics.getClipHeight();
        // The clip extends 4 pixels above the box and 1 below; the caller's clip is saved and
        // restored at the end.
        graphics.setClip(left, top - 4, n3, n4 + 5);
        final int lineHeight = this.lineSpacing + (this.glyphHeights[0] & 0xFF);
        final int totalHeight = lineHeight * lines - this.lineSpacing;
        // Centered text starts half its height above n2, or half the box height when the text is
        // taller than the box.
        if ((n6 & 0x1) > 0) {
            if (totalHeight >= n4) {
                n2 -= n4 >> 1;
            }
            else {
                n2 -= totalHeight >> 1;
            }
        }
        // wrap the scroll offset so the text cycles through the box
        if (totalHeight >= n4 && n5 >= minScroll) {
            int shift;
            // The offset repeats with period totalHeight + n4. With totalHeight 100, box 40, n5
            // 250 and minScroll 50, shift starts at -200, becomes -60, and the text moves up 60.
            for (shift = -(n5 - minScroll); shift < -totalHeight; shift += totalHeight + n4) {}
            n2 += shift;
        }
        int first;
        // Lines above this one are skipped without drawing. With top 0, lineHeight 10 and n2 -35,
        // first is (0 - 10 + 35) / 10 = 2 and lineY is -15.
        if ((first = (top - lineHeight - n2) / lineHeight) < 0) {
            first = 0;
        }
        int lineY = n2 + first * lineHeight;
        this.savedPalette = this.palette;
        for (; first < lines; ++first) {
            // Each range starts after the previous line's end character and stops before its own,
            // so the space or '|' that ends a line is never drawn.
            BitmapFont.rangeStart = first > 0 ? ends[first - 1] + 1 : 0;
            BitmapFont.rangeEnd = ends[first];
            // Only lines overlapping the box vertically are drawn. drawString gets x n and anchor
            // n6, so with HCENTER each line is centered on its own measured width.
            if (lineY >= top - lineHeight && lineY < top + n4) {
                if (first > 0 && str.charAt(ends[first - 1]) == '|') {
                    this.palette = this.savedPalette;
                }
                // restore the palette selected earlier on the same line
                int charAt;
                // The scan goes back from the line's first character to the previous '|' and
                // applies the nearest '^'. A wrapped line therefore keeps the palette set earlier
                // in the same '|'-delimited line.
                for (int k = BitmapFont.rangeStart; k >= 0 && k < str.length() && (charAt = str.charAt(k) & 0xFF) != 124; --k) {
                    if (charAt == 94) {
                        this.palette = Character.isDigit(str.charAt(k + 1)) ? (str.charAt(k + 1) - 48) : (str.charAt(k + 1) - 97 + 10);
                        break;
                    }
                }
                this.drawString(graphics, str, n, lineY, n6);
            }
            // Stops once the next line would start below the box.
            if ((lineY += lineHeight) >= top + n4) {
                break;
            }
        }
        // Restores the palette saved at the start or at the last '|', and clears the range so
        // later measureText and drawString calls use whole strings.
        this.palette = this.savedPalette;
        BitmapFont.rangeStart = -1;
        BitmapFont.rangeEnd = -1;
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        if (!b) {
            return totalHeight - n5;
        }
        if (totalHeight >= n4 && n5 >= minScroll) {
            return 1;
        }
        return totalHeight - n4;
    }

    /**
     * Requests a garbage collection, then yields the thread up to 10 times, stopping early once
     * free memory falls below the amount seen before the request.
     */
    static void collectGarbage() {
        final long freeMemory = Runtime.getRuntime().freeMemory();
        System.gc();
        for (int i = 0; i < 10; ++i) {
            Thread.yield();
            if (Runtime.getRuntime().freeMemory() < freeMemory) {
                break;
            }
        }
    }
}
