/*
 * Parses a binary sprite sheet into tables of frames, parts, animations, cells and sequences, plus
 * up to 16 palettes and run-length packed pixels. decodePixels expands a frame into the static
 * pixelBuffer and cacheFrameImages turns it into one Image per frame and palette. drawParts places
 * each part with flip and rotate bits and draws only frames that have a cached image, so
 * cacheFrameImages (or buildImages) must run after load and before drawing. The same class serves
 * as a bitmap font once setCharMap is called: measure runs drawParts in a bounds-only mode, and
 * measureText, wrapText and drawTextInternal use those bounds for glyph widths. Bounds, text
 * indices, lineBreaks and textWidth are static, so calls on different instances must not
 * interleave.
 */
package app.media;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSet {
    
    private short[] charMap = null;// => Character Mapping
    /**
     * Font metrics from setCharMap: each text line advances by cellWidth + lineGap, spaces by
     * spaceWidth, and every glyph adds letterSpacing.
     */
    private int cellWidth, spaceWidth, letterSpacing, lineGap;
    private boolean dirty = false, ready = false;
    /**
     * Width of the widest line from the last measureText call, letter spacing excluded.
     */
    static int textWidth;
    private static int textHeight;

    private int[] bounds = new int[4]; // used to retrieve sprite bounds
    
    /**
     * Shared result of wrapText: slot 0 holds the line count, then line i has its end index at 2i
     * + 1 and its pixel width at 2i + 2, so at most 49 lines fit.
     */
    static short[] lineBreaks = new short[100];
    
    /**
     * Character range that measureText and drawTextInternal work on; -1 means the whole string.
     * drawLines sets them per line and resets them to -1.
     */
    private static int startIndex = -1;
    private static int endIndex = -1;
    
    /**
     * Palette restored after text drawing, so palette switches made by control characters end with
     * the call.
     */
    private int savedPalette;
    private static int batchCount  = -1;
    private static int spare = -1;
    /**
     * 0 draws parts, 1 only gathers their bounds into the static bounds fields.
     */
    private static int renderMode = 0;
    /**
     * Shared by every instance for decoding and building images; decodePixels allocates 256 ints
     * if nothing set it.
     */
    static int[] pixelBuffer;
    
    /**
     * Turns the combined flag bits (1 flip x, 2 flip y, 4 rotate) into the transform constants of
     * javax.microedition.lcdui.game.Sprite: flag 1 gives 2, a mirror, and flags 3 give 3, a half
     * turn.
     */
    private static int[]  transformMap = new int[] {0, 2, 1, 3, 5, 7, 4, 6};
    
    final void load(byte[] data, int offset){
        // the data is always read from its start, offset is not used
        int readOffset   = 0;

        // A null array leaves the sheet empty.
        if (data == null) {
            return;
        }// end if

        try {
            System.gc();

            // skip the header
            readOffset += 6;
            
            // Every 16-bit field is little-endian: bytes 0x34 then 0x12 give 0x1234.
            frameCount = (short)(data[readOffset++] & 0xFF | (data[readOffset++] & 0xFF) << 8);

            // Eight bytes per frame: source x and y (used only by buildImages), then width and
            // height.
            if (frameCount > 0) {
                frameOffsetX = new short[frameCount];
                frameOffsetY = new short[frameCount];
                frameWidths = new short[frameCount];
                frameHeights = new short[frameCount];
                for (int i = 0; i < frameCount; i++) {
                    frameOffsetX[i] = (short)(data[readOffset++] & 0xFF | (data[readOffset++] & 0xFF) << 8);
                    frameOffsetY[i] = (short)(data[readOffset++] & 0xFF | (data[readOffset++] & 0xFF) << 8);
                    frameWidths[i] = (short)(data[readOffset++] & 0xFF | (data[readOffset++] & 0xFF) << 8);
                    frameHeights[i] = (short)(data[readOffset++] & 0xFF | (data[readOffset++] & 0xFF) << 8);
                }
            }
            
            // Frame parts
            short partCount = (short)(data[readOffset++] & 0xFF | (data[readOffset++] & 0xFF) << 8);

            // Six bytes per part: frame index, x and y offsets, and a flags byte whose low four
            // bits are flip and rotate bits and whose bit 16 marks a nested animation.
            if (partCount > 0) {
                partFrame = new byte[partCount];
                partX = new short[partCount];
                partY = new short[partCount];
                partFlags = new byte[partCount];

                for (int i = 0; i < partCount; i++) {
                    partFrame[i] = data[readOffset++];
                    partX[i] = (short)(data[readOffset++] & 0xFF | (data[readOffset++] & 0xFF) << 8);
                    partY[i] = (short)(data[readOffset++] & 0xFF | (data[readOffset++] & 0xFF) << 8);                    
                    partFlags[i] = data[readOffset++];
                }
            }

            // animations info - part count and index of the first part of each animation, then 4 bytes of frame data each
            short animCount = (short)(data[readOffset++] & 0xFF | (data[readOffset++] & 0xFF) << 8);
            if (animCount > 0) {
                partCounts = new byte[animCount];
                partStart = new short[animCount];
                
                for (int i = 0; i < animCount; i++) {
                    // Per animation: part count, one skipped byte, then the index of its first
                    // part.
                    partCounts[i] = data[readOffset++];
                    readOffset++;
                    
                    partStart[i] = (short)(data[readOffset++] & 0xFF | (data[readOffset++] & 0xFF) << 8);
                }

                int info = animCount << 2;
                frameData = new byte[info];
                for (int i = 0; i < info; i++) {
                    frameData[i] = data[readOffset++];
                }
            }

            // cells info - vector of all cells which makes animations
            short cellCount = (short)(data[readOffset++] & 0xFF | (data[readOffset++] & 0xFF) << 8);

            // Seven bytes per cell: animation index, flags, x and y offsets and a transform byte
            // XORed into the draw flags.
            if (cellCount > 0) {
                cellImage = new byte[cellCount];
                cellFlags = new byte[cellCount];
                cellOffsetX = new short[cellCount];
                cellOffsetY = new short[cellCount];
                cellTransform = new byte[cellCount];

                for (int i = 0; i < cellCount; i++) {
                    cellImage[i] = data[readOffset++];
                    cellFlags[i] = data[readOffset++];
                    cellOffsetX[i] = (short)(data[readOffset++] & 0xFF | (data[readOffset++] & 0xFF) << 8);
                    cellOffsetY[i] = (short)(data[readOffset++] & 0xFF | (data[readOffset++] & 0xFF) << 8);                    
                    cellTransform[i] = data[readOffset++];
                }
            }

            // animation image cells info
            short seqCount = (short)(data[readOffset++] & 0xFF | (data[readOffset++] & 0xFF) << 8);

            // Per sequence: cell count, one skipped byte, then the index of its first cell.
            if (seqCount > 0) {
                sequenceIds = new byte[seqCount];
                seqStart = new short[seqCount];

                for (int i = 0; i < seqCount; i++) {
                    sequenceIds[i] = data[readOffset++];
                    readOffset++;

                    seqStart[i] = (short)(data[readOffset++] & 0xFF | (data[readOffset++] & 0xFF) << 8);                    
                }
            }

            // A sheet with no frames, or one ending after the tables, gets no palettes or pixel
            // data; decodePixels then returns null and nothing is cached.
            if (frameCount <= 0) {
                System.gc();
                return;
            }

            if (readOffset >= data.length) {
                System.gc();
                return;
            }

            // palettes
            short paletteFormat = (short)(data[readOffset++] & 0xFF | (data[readOffset++] & 0xFF) << 8);
            paletteCount = data[readOffset++] & 0xFF;
            paletteSize = data[readOffset++] & 0xFF;

            // A stored size of 0 means 256 colours, since one byte cannot hold 256.
            if (paletteSize == 0) {
                paletteSize = 256;
            }// end if

            if (palettes == null) {
                // Only 16 palette slots exist; a sheet with more throws here, and load keeps what
                // it read so far.
                palettes = new int[16][];
            }

            for (int i = 0; i < paletteCount; i++) {
                palettes[i] = new int[paletteSize];

                // load colors
                if (paletteFormat == -30584) {
                    // format : ARGB 32bit
                    for (int j = 0; j < paletteSize; j++) {
                        int color_alpha = (data[readOffset++] & 0xFF) + ((data[readOffset++] & 0xFF) << 8) + ((data[readOffset++] & 0xFF) << 16) + ((data[readOffset++] & 0xFF) << 24);
                        palettes[i][j] = color_alpha;
                    }
                } else if (paletteFormat == 17476) {
                    // format : ARGB 4444
                    for (int j = 0; j < paletteSize; j++) {
                        short color = (short) (data[readOffset++] & 0xFF | (data[readOffset++] & 0xFF) << 8);
                        // Each 4-bit channel is doubled into 8 bits: 0xF0A5 becomes 0xFF00AA55.
                        palettes[i][j] = (color & '\uf000') << 16 | (color & '\uf000') << 12 | (color & 3840) << 12 | (color & 3840) << 8 | (color & 240) << 8 | (color & 240) << 4 | (color & 15) << 4 | color & 15;
                    }
                } else if (paletteFormat == 21781) {
                    // format : ARGB 1555
                    for (int j = 0; j < paletteSize; j++) {
                        short color = (short) (data[readOffset++] & 0xFF | (data[readOffset++] & 0xFF) << 8);
                        int alpha = 0;

                        if ((color & '\u8000') == '\u8000') {
                            alpha = -16777216;
                        }

                        // The top bit gives full alpha or none, and each 5-bit channel is shifted
                        // to the top of its byte: 0xFFFF becomes 0xFFF8F8F8.
                        palettes[i][j] = alpha | (color & 31744) << 9 | (color & 992) << 6 | (color & 31) << 3;
                    }
                } else if (paletteFormat == 25861) {
                    // format : RGB 565
                    for (int j = 0; j < paletteSize; j++) {
                        short color = (short) (data[readOffset++] & 0xFF | (data[readOffset++] & 0xFF) << 8);
                        int alpha = -16777216;

                        // 0xF81F (magenta) is the transparent color
                        if ((color & 0xFFFF) == 63519) {
                            alpha = 0;
                        }

                        // 0xFFFF becomes 0xFFF8FCF8; the low bits of each channel stay 0.
                        palettes[i][j] = alpha | (color & '\uf800') << 8 | (color & 2016) << 5 | (color & 31) << 3;
                    }
                }
            }

            // pixel encoding
            encoding = (short)(data[readOffset++] & 0xFF | (data[readOffset++] & 0xFF) << 8);

            // For this encoding a byte packs a colour index in its low bits and a repeat count
            // above them. With 16 colours, temp 15 shifts out four times, giving shift 4 and mask
            // 15; with 256 colours the count field is empty and each byte is one pixel.
            if (encoding == '\u64f0') {
                // mask and shift separate the color index from the run length
                int temp = paletteSize - 1;
                mask = 1;
                shift = 0;
                while (temp != 0) {
                    temp >>= 1;
                    mask <<= 1;
                    shift++;
                }

                mask--;
            }

            // The first pass sums the frame sizes so a single array can hold them and records
            // where each frame starts; the second pass copies the bytes. Offsets are kept in 16
            // bits and read back unsigned, so they hold up to 65535 bytes.
            if (frameCount > 0) {
                pixelOffsets = new short[frameCount];
                int pixelCount = 0;
                int startPos = readOffset;
                int fd = 0;
                for (; fd < frameCount; fd++) {
                    short frameSize = (short) (data[readOffset++] & 0xFF | (data[readOffset++] & 0xFF) << 8);                    
                    pixelOffsets[fd] = (short) pixelCount;
                    pixelCount += frameSize;
                    readOffset += frameSize;
                }

                readOffset = startPos;                
                pixelData = new byte[pixelCount];

                for (fd = 0; fd < frameCount; fd++) {
                    short size = (short) (data[readOffset++] & 0xFF | (data[readOffset++] & 0xFF) << 8);
                                        
                    System.arraycopy(data, readOffset, pixelData, getPixelOffset(fd), size);
                    readOffset += size;
                }
            }

            System.gc();

            return;
        } catch (Exception e) {
            new StringBuffer().append(
                    "Asprite.Load. error while loading sprite : ").append(e)
                    .toString();
        }// end try

    } // end load
    
    /**
     * Number of cells in each sequence; frameCount(int) returns it.
     */
    private byte[]  sequenceIds;
    
    /**
     * Index of each sequence's first cell in the cell tables.
     */
    private short[] seqStart;
    
    /**
     * Animation each cell draws, as an unsigned byte.
     */
    private byte[] cellImage; 
    
    private byte[] cellFlags; 
    
    /**
     * Cell offsets, applied with a sign that follows the flip bits in drawAnimated.
     */
    private short[] cellOffsetX, cellOffsetY;
    
    private byte[] cellTransform;
    
    /**
     * Number of frames; -1 from cacheFrameImages means up to frameCount - 1.
     */
    private int frameCount;
    
    /**
     * Position of each frame inside a sheet image, read only by buildImages.
     */
    private short[] frameOffsetX, frameOffsetY;
    
    short[] frameWidths;
    
    short[] frameHeights;
    
    /**
     * Parts per animation and the index of each animation's first part in the part tables.
     */
    byte[] partCounts;
    
    short[] partStart;
    
    /**
     * Four bytes per animation; only byte 2 is read, through getFrameData.
     */
    private byte[] frameData;
    
    byte[] partFrame;
    
    short[] partX, partY;
    
    byte[] partFlags;
    
    /**
     * Packed pixels of all frames back to back, with each frame's start in pixelOffsets.
     */
    byte[] pixelData;
    
    private short[] pixelOffsets;
    
    private int counter = 0;
    
    /**
     * Up to 16 ARGB palettes; currentPalette picks the row used when decoding and the image row
     * used when drawing.
     */
    int[][] palettes;
    
    int     paletteCount;
    
    private int paletteSize;
    
    private int currentPalette;
    
    private short encoding;
    
    private int mask;
    
    private int shift;
    
    /**
     * Cached images by palette and frame; a null row or entry means that frame cannot be drawn.
     */
    Image[][]   frameImages;
    
    /**
     * Cell count of a sequence, read unsigned.
     */
    final int frameCount(int sequenceId) {
        sequenceId = sequenceIds[sequenceId] & 255;
        return sequenceId;
    }// end frameCount
    
    int getPartCount(int frameId) {
        frameId = partCounts[frameId] & 255;
        return frameId;
    }// end getPartCount
    
    private int getFrameWidth(int frameId) {
        return frameWidths[frameId] & 0xFFFF;
    }
    
    private int getFrameHeight(int frameId) {
        return frameHeights[frameId] & 0xFFFF;
    }
    
    /**
     * Byte 2 of the animation's four-byte record, read unsigned.
     */
    final int getFrameData(int frameId) {
        frameId = ((frameId << 2) + 2);
        frameId = frameData[frameId] & 255;
        return frameId;
    }// end getFrameData
    
    /**
     * Flags of a part within an animation; unlike drawParts, the byte comes back signed.
     */
    final int moduleFlags(int frameId, int partId) {
        frameId = partStart[frameId] + partId;
        return partFlags[frameId];
    }

    final int pointX(int frameId, int partId){
        frameId = partStart[frameId] + partId;
        return  partX[frameId];
    }
    
    final int pointY(int frameId, int partId){
        frameId = partStart[frameId] + partId;
        return  partY[frameId];
    }    
    
    /**
     * Runs the animation in bounds-only mode and writes min x, min y, max x and max y relative to
     * the origin. An animation with no parts leaves the starting extremes, so bounds[2] -
     * bounds[0] overflows to -1.
     */
    final void measure(int[] region, int frameId, int cycleCount, int param0, int param1) {
        boundsMinX = Integer.MAX_VALUE;
        boundsMinY = Integer.MAX_VALUE;
        boundsMaxX = Integer.MIN_VALUE;
        boundsMaxY = Integer.MIN_VALUE;
        renderMode = 1;
        drawFrame((Graphics) null, frameId, 0, 0, 0);
        renderMode = 0;
        region[0] = boundsMinX;
        region[1] = boundsMinY;
        region[2] = boundsMaxX;
        region[3] = boundsMaxY;
    }// end measure
    
    /**
     * Returns palette 0 whenever at least one palette is loaded, whatever id is asked for.
     */
    final Object getPaletteData(int paletteId) {
        if (0 < paletteCount && palettes != null && 0 < palettes.length) {
            return palettes[0];
        }// end if
        return null;
    }// end getPaletteData
    
    /**
     * Counts parts with nested animations expanded: a part with bit 16 refers to another animation
     * and stands for all of that one's parts. With three parts, one nesting an animation of four,
     * the result is 3 + 4 - 1 = 6.
     */
    final int countAllParts(int frameId) {
        int partCount = getPartCount(frameId);
        int result = partCount;
        for (int j = 0; j < partCount; j++) {
            int i = partStart[frameId] + j;
            int partFlags = this.partFlags[i] & 255;
            int partId = partFrame[i] & 255;
            if ((partFlags & 16) != 0) {
                int size = countAllParts(partId);
                result += (size - 1);
            }// end if
        }// end for
        return result;
    }// end countAllParts
    
    /**
     * Read unsigned, so offsets up to 65535 work even though they are stored as shorts.
     */
    private int getPixelOffset(int frameId) {
        frameId = pixelOffsets[frameId] & 0xFFFF;
        return frameId;
    }
    
    final void drawAnimated(Graphics g, int frameId, int animIdData, int x, int y,
            int anchor) {
        /**
         * Draw a cell at (x, y) on the graphics object
         * 
         * @param g
         *            Graphics object
         * @param frameId
         *            sequence id
         * @param animIdData
         *            cell index within the sequence
         * @param x
         *            x-location
         * @param y
         *            y-location
         * @param anchor
         *            flip and rotate flags
         */
        int int_offset_X = 0;
        int int_offset_Y = 0;

        int_offset_X = 0;
        int_offset_Y = 0;

        // A sequence index plus a cell number within it gives the global cell index.
        frameId = seqStart[frameId] + animIdData; // cellId

        animIdData = cellImage[frameId] & 0xFF; // imageId

        // A flip bit reverses the cell's offset: with cellOffsetX 10, the animation is drawn at x
        // + 10 unflipped and at x - 10 when flipped in x.
        if ((anchor & 1) != 0) {
            int_offset_X += cellOffsetX[frameId];
        } else {
            int_offset_X -= cellOffsetX[frameId];
        } // end if

        if ((anchor & 2) != 0) {
            int_offset_Y += cellOffsetY[frameId];
        } else {
            int_offset_Y -= cellOffsetY[frameId];
        } // end if

        // Draw Frame
        drawParts(g, animIdData, x - int_offset_X, y - int_offset_Y, anchor
                ^ (cellTransform[frameId] & 0xF), int_offset_X, int_offset_Y);

    } // end drawFrame
    
    final void drawFrameAt(Graphics g, int frameId, int x, int y) {
        drawFrame(g, frameId, x, y, 0);
    }
    
    final void drawFrame(Graphics g, int frameId, int x, int y, int flags) {
        /**
         * Draws an animation on the graphics object.
         * 
         * @param g
         *            Graphics object, null when only measuring
         * @param frameId
         *            animation id
         * @param x
         *            x-location
         * @param y
         *            y-position
         * @param flags
         *            flip and rotate flags
         */
        drawParts(g, frameId, x, y, flags, 0, 0);
    }
    
    /**
     * Draws or measures every part of one animation. A flipped part is mirrored around the origin,
     * so a part at x 5 of width 20 occupies x + 5 to x + 25 unflipped and x - 25 to x - 5 flipped.
     * With the rotate bit, the part's x and y offsets and the frame's width and height swap axes.
     */
    private void drawParts(Graphics g, int animId, int x, int y, int anchor, int invalid_x, int invalid_y) {

        // guncel animasyondaki cell adedi
        int cellCount = getPartCount(animId);
        
        for (int i = 0; i < cellCount; i++) {
            int partId = partStart[animId] + i;
            int anchorPart = partFlags[partId] & 0xFF;
            int frameData = partFrame[partId] & 0xFF;
            int new_x, new_y;
            if ((anchor & 4) != 0) {
                // rotated: part x and y are swapped
                if ((anchor & 1) != 0) {
                    new_y = y - (partX[partId] + getFrameWidth(frameData));
                } else {
                    new_y = y + partX[partId];
                } // end if
                if ((anchor & 2) != 0) {
                    new_x = x - (partY[partId] + getFrameHeight(frameData));
                } else {
                    new_x = x + partY[partId];
                } // end if
            } else {
                if ((anchor & 1) != 0) {
                    new_x = x - (partX[partId] + getFrameWidth(frameData));
                } else {
                    new_x = x + partX[partId];
                } // end if

                if ((anchor & 2) != 0) {
                    new_y = y - (partY[partId] + getFrameHeight(frameData));
                } else {
                    new_y = y + partY[partId];
                } // end if
            } // end if

            // The part's own flip and rotate bits are XORed with the caller's, so flipping an
            // already flipped part cancels.
            anchorPart = anchor ^ (anchorPart & 15);
            
            int frameWidth  = getFrameWidth(frameData);
            int frameHeight = getFrameHeight(frameData);
            
            if (renderMode == 1) {
                if (new_x < boundsMinX) {
                    boundsMinX = new_x;
                }        
                if (new_y < boundsMinY) {
                    boundsMinY = new_y;
                }
                if ((new_x + frameWidth) > boundsMaxX) {
                    boundsMaxX = new_x + frameWidth;
                }                        
                
                if ((new_y + frameHeight) > boundsMaxY) {
                    boundsMaxY = new_y + frameHeight;
                }                    
            } // end
            else {
                // Zero-sized frames are skipped, and so is any part lying wholly outside the clip
                // rectangle.
                if (frameWidth > 0 && frameHeight > 0) {
                    if (g != null) {
                        int tx = g.getClipX();
                        int ty = g.getClipY();
                        int tw = g.getClipWidth();
                        int th = g.getClipHeight();
                        
                        if ((new_x + frameWidth) < tx || (new_y + frameHeight) < ty || (new_x >= (tx + tw)) || (new_y >= (ty + th))) {
                            continue;
                        } // end if                            
                    } // end
                    Image frameImage = null;
                    // Images are looked up for the current palette; without a cached image the
                    // frame cannot be drawn.
                    if (frameImages != null && currentPalette < frameImages.length && frameImages[currentPalette] != null) {
                        frameImage = frameImages[currentPalette][frameData];
                    } // end if     
                    
                    int width, height, transform;
                    // With no cached image the frame is decoded into the shared buffer but nothing
                    // reaches the screen.
                    if (frameImage == null) {
                        // no cached image: the frame is only decoded, not drawn
                        decodePixels(frameData, false);
                    }// end if.

                    else {
                        width  = frameImage.getWidth();
                        height = frameImage.getHeight();
                        
                        transform = transformMap[anchorPart & 7];
                        
                        boolean drawable = frameImage != null;
                        
                        if (drawable) {
                            if (renderMode == 0) {
                                // Draw pixels
                                drawable = true;
                            }
                            else if (renderMode == 2) {
                                // render mode 2 is never set in this class and has no target arrays
                                ((Object[]) null)[batchCount]  = frameImage;
                                ((short[]) null)[batchCount]  = (short) new_x;
                                ((short[]) null)[batchCount]  = (short) new_y;
                                ((short[]) null)[batchCount]  = (short) width;
                                ((short[]) null)[batchCount] = (short) height;
                                ((int[]) null)[batchCount]        = transform;
                                batchCount++;
                                drawable = false;
                            }
                            else {
                                drawable = false;
                            }
                        } // end if
                        
                        if (drawable) {
                            // Anchor 0 means top left, so new_x and new_y are the image's top-left
                            // corner after the transform.
                            g.drawRegion(frameImage, 0, 0, width,
                                    height, transform, new_x, new_y, 
                                    0);                                
                        }
                    }
                }   // end if test on width and height
            }
        } // end for
    }// end drawParts
    
    /**
     * Fills a single palette row of images from an already decoded sheet image, copying each
     * frame's rectangle at its stored source position. pixelBuffer must hold the largest frame,
     * and any images cached before are replaced.
     */
    final void buildImages(Image sprite) {
        frameImages = new Image[1][frameCount];
        int width  = 0;
        int height = 0;
        for (int i = 0; i < frameCount; i++) {
            
            width   = frameOffsetX[i];
            height  = frameOffsetY[i];           

            // copies the frame's region of the sprite sheet into pixelBuffer
            GameEngine.copyRegion(sprite, pixelBuffer, 0, frameWidths[i] & 0xFFFF, width & 0xFFFF, height & 0xFFFF, frameWidths[i] & 0xFFFF, frameHeights[i] & 0xFFFF);
            frameImages[0][i] = Image.createRGBImage(pixelBuffer, frameWidths[i] & 0xFFFF, frameHeights[i] & 0xFFFF, true);            
        } // end for
    } // end buildImages
    
    /**
     * Caches images only for the frames used by one animation's parts, one frame at a time, in the
     * given palette.
     */
    final void drawPartsForFrame(int paletteId, int seqId) {
        int cellCount = getPartCount(seqId); // Get parts count for seqId
        int frameData;
        for (int i = 0; i < cellCount; i++) {
            int partId = partStart[seqId] + i;
            frameData = partFrame[partId] & 255;
            cacheFrameImages(paletteId, frameData, frameData, -1);
        }// end for
    }// end drawPartsForFrame
    
    final void cacheFrameImages(int paletteId, int idx1, int idx2, int framePeriod) {
        /**
         * Caches the frame images for the given palette.
         * "idx1" is the start frame, "idx2" is the end frame, -1 for all frames.
         * 
         * @param paletteId
         * @param idx1
         * @param idx2
         * @param framePeriod
         */       
        if (frameImages == null) {
            // The row array is created once with paletteCount rows; a later paletteId beyond that,
            // or any id when no palette was loaded, throws.
            frameImages = new Image[paletteCount][];
        }// end if
        
        if (frameCount == 0) {
            return;
        } // end if
        
        if (idx2 == -1) {
            idx2 = frameCount - 1;
        } // end if
        
        if (frameImages[paletteId] == null){
            frameImages[paletteId] = new Image[frameCount];
        } // end if

        int oldPaletteId = currentPalette;
        // decodePixels reads palettes[currentPalette], so the palette is switched for the decode
        // and restored after.
        currentPalette   = paletteId; //select palette
        
        System.gc();
        
        int frameW, frameH;        
        int[] rgb;
        for (int j = idx1; j <= idx2; j++) {
            frameW = getFrameWidth(j);
            frameH = getFrameHeight(j);

            if (frameW > 0 && frameH > 0) { 
                // Each frame's image is created before the next decode reuses the shared buffer.
                rgb = decodePixels(j, false);
                if (rgb != null) {         
                    // After releaseData decodePixels returns null, so frames left uncached stay
                    // undrawable.
                    frameImages[paletteId][j] = Image.createRGBImage(rgb, frameW, frameH, true);
                } // end if
            } // end if                      
        } // end for

        System.gc();
        currentPalette = oldPaletteId;        
        System.gc();  
    } // end cacheFrameImages
    
    /**
     * Drops one palette's images; drawParts then draws nothing for that palette until it is cached
     * again.
     */
    final void clearPaletteImages(int idx, int frameCycle) {
        if (frameImages != null) {
            if (idx < frameImages.length) {
                frameImages[idx] = null;
            }// end if
        }// end if
            

    } // end clearPaletteImages
    
    /**
     * Frees the packed pixels once images are cached; decoding is no longer possible afterwards.
     */
    final void releaseData() {
        pixelData = null;
        pixelOffsets = null;
        System.gc();
    }// end releaseData
    
    /**
     * The argument is a frame index; the result holds palette indices, not colours, in the shared
     * buffer.
     */
    final Object getFramePixels(int paletteId, boolean temp) {
        return (int[]) decodePixels(paletteId, true);
    }// end getFramePixels
    
    private int[] decodePixels(int paletteId, boolean temp) {
        /**
         * Decodes the pixel data of a frame into the shared RGB buffer. If
         * temp is true, the palette indices are stored instead of the colors.
         * 
         * @param paletteId
         *            frame ordinal no.
         * @param temp
         *            store palette indices instead of colors
         * @return the pixel color array
         */
        if (pixelOffsets == null) {
            return null;
        } // end if
        
        if (pixelData == null) { 
            return null;
        } // end if
        
        byte[] data = pixelData;
        
        int offset = getPixelOffset(paletteId);
        int sizeX = getFrameWidth(paletteId);
        int sizeY = getFrameHeight(paletteId);
        
        boolean tempPalette = temp;   
        
        int    localCurrentOffset = offset;
        int    max_size = sizeX * sizeY;
        int    localCounter = 0;
        byte[] frameData = data; 
        int    color = 0;
        int[]  palette = null;
        
        // The buffer is resized only when missing; a frame larger than it overflows the array
        // during decoding.
        if (pixelBuffer == null) {
            pixelBuffer = new int[256];
        } // end if
        if (max_size > pixelBuffer.length) {
            new StringBuffer().append(
                    "ERROR: sizeX x sizeY > temp_int.length (").append(sizeX)
                    .append(" x ").append(sizeY).append(" = ").append(max_size)
                    .append(" > ").append(pixelBuffer.length).append(") !!!")
                    .toString();
        } // end if
        int r;
        int r2 = 0;
        if (palettes != null) {
            palette = palettes[currentPalette];
            // With 16 colours, byte 0x3A writes index 10 four times: count 3, plus one.
            if (encoding == '\u64f0') {
                while (localCounter < max_size) {
                    color = (frameData[localCurrentOffset++] & 0xFF);
                    if (tempPalette) {
                        r = color & mask;
                    } else {
                        r = (palette[color & mask]);
                    } // end if

                    // run length: the value is written count + 1 times
                    paletteId = (color >> shift) & 0xFF;           
                    while(true){
                        if(paletteId < 0){
                            break;
                        } // end if
                        pixelBuffer[localCounter++] = r;
                        paletteId--;
                    }
                } // end while
            } else if (encoding == 10225) {
                while (localCounter < max_size) {
                    r2 = (frameData[localCurrentOffset++] & 0xFF);
                    if (r2 > 127) {
                        color = (frameData[localCurrentOffset++] & 0xFF);
                        if (tempPalette) {
                            r = color;
                        } else {
                            r = palette[color];
                        } // end if

                        paletteId = (r2 - 128);

                        while (true) {
                            if (paletteId <= 0) {
                                break;
                            }// end if
                            pixelBuffer[localCounter++] = r;

                            paletteId--;
                        } // end while
                    } else {
                        if (tempPalette) {
                            r = r2;
                        } else {
                            r = palette[r2];
                        } // end if
                        pixelBuffer[localCounter++] = r;
                    } // end if
                } // end while
            } // end if

            else if (encoding == 22258) {
                while (localCounter < max_size) {
                    paletteId = (frameData[localCurrentOffset++] & 0xFF);
                    if (paletteId > 127) {
                        paletteId -= 128;
                        while (true) {
                            if (paletteId <= 0)
                                break;
                            if (tempPalette) {
                                r = ((frameData[localCurrentOffset++] & 0xFF));
                            } else {
                                r = (palette[(frameData[localCurrentOffset++] & 0xFF)]);
                            } // end if

                            pixelBuffer[localCounter++] = r;
                            paletteId--;
                        } // end while
                    } else {
                        if (tempPalette) {
                            r = ((frameData[localCurrentOffset++] & 0xFF));
                        } else {
                            r = (palette[(frameData[localCurrentOffset++] & 0xFF)]);
                        } // end if

                        while (true) {
                            if (paletteId <= 0) {
                                break;
                            } // end if

                            pixelBuffer[localCounter++] = r;
                            paletteId--;
                        }// end while
                    } // end if
                } // end while
            } // end if

            else if (encoding == '\u1600') {
                while (localCounter < max_size) {
                    int packed = (frameData[localCurrentOffset++]);
                    if (tempPalette) {
                        pixelBuffer[localCounter++] = packed >> 4 & 15;
                        pixelBuffer[localCounter++] = packed & 15;
                    } else {
                        pixelBuffer[localCounter++] = (palette[packed >> 4 & 15]);
                        pixelBuffer[localCounter++] = (palette[packed & 15]);
                    } // end if
                } // end while
            } // end if

            else if (encoding == '\u0400') {
                while (localCounter < max_size) {
                    int q = (frameData[localCurrentOffset++]);
                    if (tempPalette) {
                        pixelBuffer[localCounter++] = q >> 6 & 3;
                        pixelBuffer[localCounter++] = q >> 4 & 3;
                        pixelBuffer[localCounter++] = q >> 2 & 3;
                        pixelBuffer[localCounter++] = q & 3;
                    } else {
                        pixelBuffer[localCounter++] = (palette[q >> 6 & 3]);
                        pixelBuffer[localCounter++] = (palette[q >> 4 & 3]);
                        pixelBuffer[localCounter++] = (palette[q >> 2 & 3]);
                        pixelBuffer[localCounter++] = (palette[q & 3]);
                    } // end if
                } // end while
            } // end if

            else if (encoding == 512) {
                while (localCounter < max_size) {
                    int q = (frameData[localCurrentOffset++]);
                    if (tempPalette) {
                        pixelBuffer[localCounter++] = q >> 7 & 1;
                        pixelBuffer[localCounter++] = q >> 6 & 1;
                        pixelBuffer[localCounter++] = q >> 5 & 1;
                        pixelBuffer[localCounter++] = q >> 4 & 1;
                        pixelBuffer[localCounter++] = q >> 3 & 1;
                        pixelBuffer[localCounter++] = q >> 2 & 1;
                        pixelBuffer[localCounter++] = q >> 1 & 1;
                        pixelBuffer[localCounter++] = q & 1;
                    } else {
                        pixelBuffer[localCounter++] = (palette[q >> 7 & 1]);
                        pixelBuffer[localCounter++] = (palette[q >> 6 & 1]);
                        pixelBuffer[localCounter++] = (palette[q >> 5 & 1]);
                        pixelBuffer[localCounter++] = (palette[q >> 4 & 1]);
                        pixelBuffer[localCounter++] = (palette[q >> 3 & 1]);
                        pixelBuffer[localCounter++] = (palette[q >> 2 & 1]);
                        pixelBuffer[localCounter++] = (palette[q >> 1 & 1]);
                        pixelBuffer[localCounter++] = (palette[q & 1]);
                    } // end if
                } // end while
            } // end if

            else if (encoding == 22018) {
                while (localCounter < max_size) {
                    color = (frameData[localCurrentOffset++] & 0xFF);
                    if (tempPalette) {
                        pixelBuffer[localCounter++] = color;
                    } else {
                        pixelBuffer[localCounter++] = (palette[color]);
                    } // end if
                }// end while
            } // end if

            else {
                new StringBuffer().append(
                        "ERROR : sprite encoding Not Enabled").append(
                        ", look at your configuration").append(
                        ". Encoding requested : ").append(encoding).toString();
            } // end if
            
        } // end if
        // The same shared array every time; callers must use it before the next decode.
        return pixelBuffer;
    }// end decodePixels
    
    static int getTextWidth() {
        return textWidth;
    }
    
    /**
     * Takes the font metrics from frame 0 and part 0: a 12 by 16 frame 0 gives cellWidth 8, space
     * 12 and lineGap 16, so lines are 24 pixels apart. It must be called before any text method,
     * since they all index charMap.
     */
    final void setCharMap(short[] charmap) {
        this.charMap = charmap;
        cellWidth = getFrameHeight(0) >> 1;
        spaceWidth = getFrameWidth(0);
        lineGap = getFrameHeight(0);
        letterSpacing = partX[0];
    }
    
    final int getCellWidth() {
        return cellWidth;
    }

    final void setCellWidth(int cellWidth){
        this.cellWidth = cellWidth;
    }
    
    final void setSpaceWidth(int spaceWidth) {
        this.spaceWidth = spaceWidth;
    }

    final void setLetterSpacing(int letterSpacing) {
        this.letterSpacing = letterSpacing;
    }    
    
    final int getLineGap() {
        return lineGap;
    }
    
    final void setLineGap(int lineGap) { 
        this.lineGap = lineGap;
    }
    
    /**
     * Fills the shared lineBreaks, so the result is only valid until the next wrapText call.
     * Widths come from measuring each glyph's frame, so they match drawTextInternal.
     */
    final short[] wrapText(String text, int maxWidth) {
        /**
         * Takes the string and the max width of each line for wrapping. It
         * returns the locations of line breaks. This array is then used as the
         * parameter for the drawLines() function.
         * 
         * @param text
         *            the string to be wrapped
         * @param maxWidth
         *            the max width in pixels
         */
        int textLength = text.length();
        short lineWidth = 0;
        short bufferOffset = 1;
        short spacePosition = 0;
        int spaceAdded = 0;
        short wordWidth = 0;
        int charWidth = 0;

        for (int i = 0; i < textLength; i++) {
            text.charAt(i);
        }

        for (int i = 0; i < textLength; i++) {
            char ch = text.charAt(i);
            // Lines break at spaces: a space that pushes the line past maxWidth ends it there.
            if (ch == ' ') {
                lineWidth += spaceWidth;
                spacePosition = (short) i;

                spaceAdded = 1;
                wordWidth = 0;

                if (lineWidth > maxWidth) {

                    int lineCountcurrentWidth = lineWidth;
                    spaceAdded = 0;
                    int lineCount = spacePosition;
                    // remove the width of trailing spaces
                    while (true) {
                        if (lineCount < 0 || text.charAt(lineCount) != ' ') {
                            break;
                        }

                        lineCount--;
                        lineCountcurrentWidth -= spaceWidth;
                    }

                    // skip following spaces
                    for (; spacePosition < textLength; spacePosition++) {
                        if (text.charAt(spacePosition) != ' ') {
                            break;
                        }
                    }// end for
                    // The loop resumes just before the first non-space character, so the next
                    // iteration starts the new line on it.
                    i = --spacePosition;

                    // The line ends at the first character after the run of spaces, where the next
                    // line begins.
                    lineBreaks[bufferOffset++] = (short) (spacePosition + 1);

                    lineBreaks[bufferOffset++] = (short) lineCountcurrentWidth;
                    lineWidth = 0;
                }// end if

            } else if (ch == '\n') {
                // A newline ends the line at its own index; drawLines skips the newline at the
                // start of the next line.
                lineBreaks[bufferOffset++] = (short) i; // write line break
                // position
                lineBreaks[bufferOffset++] = (short) lineWidth; // write line
                // break length

                lineWidth = 0;
                wordWidth = 0;
            }
            else {
                // Control characters take no width: 1 also skips the palette character after it, 2
                // measures the next character as a raw frame index, and others are ignored.
                if (ch < ' ') {
                    if (ch == 1) {
                        i++;
                        continue;
                    } else if (ch == 2) {
                        // the next char is a raw frame index
                        i++;
                        ch = (char) text.charAt(i);
                    } else {
                        continue;
                    } // end if
                } // end if
                else {
                    // Letters are folded to upper case. 8482 becomes 164, code 1025 and codes 1040
                    // to 1071 move down by 512 (1040 becomes 528), and anything beyond charMap
                    // falls back to '?'.
                    if (ch >= 'a' && ch <= 'z') {
                        ch -= 32;
                    } // end if

                    if (ch == 8482) {
                        ch = 164;
                    } // end if
                    else if ((ch == 1025) || (ch >= 1040 && ch <= 1071)) {
                        ch = (char) (ch - 512);
                    } // end if
                    else {
                        if (ch >= charMap.length) {
                            ch = '?';
                        } // end if
                    } // end if                    

                    ch = ((char) (charMap[ch] & 0xFF));
                } // END

                // get char bounding box
                int charIndex = ch;
                // Glyph width is its measured extent plus letterSpacing.
                measure(bounds, charIndex, 0, 0, 0);
                charWidth = bounds[2] - bounds[0];
                charWidth += letterSpacing;// word = word + char_width

                wordWidth += charWidth;
                lineWidth += charWidth;

                
                // When a word overflows, the line breaks after the last space and scanning
                // restarts there; the stored width leaves out the trailing spaces and the partial
                // word. A line with no space is never broken, so one long word may exceed
                // maxWidth.
                if (lineWidth > maxWidth) {
                    if (spaceAdded != 0) {
                        int lineCount = spacePosition;
                        int lineCountcurrentWidth = lineWidth;
                        spaceAdded = 0;
                        while (true) {
                            if (lineCount >= 0
                                    && text.charAt(lineCount) == ' ') {
                                lineCount--;
                                lineCountcurrentWidth -= spaceWidth;
                            } else {
                                break;
                            } // end if
                        }// end while

                        // end line position (after the last space)
                        lineBreaks[bufferOffset++] = (short) (spacePosition + 1);
                        // length of the line without the wrapped word
                        lineBreaks[bufferOffset++] = (short) (lineCountcurrentWidth - wordWidth);
                        lineWidth = 0; // reset line width to 0
                        wordWidth = 0;
                        i = spacePosition; // go to next word in the string
                    }// end if
                }// end if
                
            }
            
        } // end for

        // Closes the last line unless it is empty, ending at the text length.
        if (lineWidth != 0) {
            lineBreaks[bufferOffset++] = (short) textLength; // store the total
            // length of the
            // string
            lineBreaks[bufferOffset++] = (short) lineWidth; // store the width
            // of the wrapping
            // text
        }// end if
        // bufferOffset starts at 1 and grows by 2 per line, so two lines leave 5, and halving
        // gives 2.
        short lineTotal = (short) (bufferOffset / 2);
        lineBreaks[0] = lineTotal;

        return lineBreaks;
    }
    
    /**
     * Draws lines from a wrapText result, at most lineMax of them (-1 for all). The first line's
     * top is moved up for BOTTOM or VCENTER anchors so the whole block is placed by the anchor.
     */
    final void drawLines(Graphics g, String text, short[] lines, int x, int y,
            int firstLine, int lineMax, int anchor) {
        short lineCount = lines[0];
        int offset = 0;
        int lineGap = this.lineGap;

        int localAnchor;
        int localX;
        int localY;
        // max number of lines
        if (lineMax == -1) {
            lineMax = lineCount;
        } else if ((offset + lineMax) > lineCount) {
            lineMax = lineCount;
        } // end if

        // number of lines to draw
        lineCount = (short) lineMax;
        // Line step equals the advance drawTextInternal uses at a newline.
        int lineHeight = lineGap + cellWidth;

        if ((anchor & Graphics.BOTTOM) != 0) {
            y -= (lineHeight * (lineCount - 1));
        } else if ((anchor & Graphics.VCENTER) != 0) {
            y -= ((lineHeight * (lineCount - 1)) >> 1);
        } // end VCENTER if

        savedPalette = currentPalette;
        int lineIndex = 0;

        // Each line reads its end from slot 2i + 1 and its start from the previous line's end, and
        // publishes both through the static indices that drawTextInternal honours.
        for (int i = 0; i < lines[0] && lineIndex <= (lineCount - 1); i++) { // more
            // lines
            // to
            // draw
                // start index of the current line
                startIndex = i > 0 ? lines[((i - 1) << 1) + 1] : 0;

                // end index of the current line
                endIndex = lines[(i << 1) + 1];

                if (startIndex < text.length()) {
                    if (text.charAt(startIndex) == '\n') {
                        startIndex++;// skip line break
                    }// end if
                }// end if

                localX = x;
                localY = y + lineIndex * lineHeight;

                localAnchor = anchor;
                
                if ((localAnchor
                        & (Graphics.BOTTOM | Graphics.RIGHT | Graphics.VCENTER | Graphics.HCENTER)) != 0) {

                    if ((localAnchor & Graphics.RIGHT) != 0) {
                        // Horizontal anchors use the stored line width in slot 2i + 2: RIGHT moves
                        // left by all of it, HCENTER by half.
                        localX -= lines[(i + 1) << 1];
                    } else if ((localAnchor & Graphics.HCENTER) != 0) {
                        localX -= lines[(i + 1) << 1] >> 1;
                    } // end if

                    if ((localAnchor & Graphics.BOTTOM) != 0) {
                        // Vertical adjustment per line uses the height of frame 1.
                        localY -= getFrameHeight(1);
                    } else if ((localAnchor & Graphics.VCENTER) != 0) {
                        localY -= getFrameHeight(1) >>  1;
                    } // end if
                }// end if
                
                // Passes anchor 0 because the position already includes the anchor. The palette is
                // not saved per line, so a palette switch carries into later lines until drawLines
                // restores it.
                this.drawTextInternal(g, text, localX, localY, 0, false);
                lineIndex++;

        }// end for

        // Cleared so later calls on any instance measure and draw whole strings again.
        startIndex = -1;
        endIndex = -1;
        currentPalette = savedPalette; // restore palette_id

    }// end drawLines
    
    /**
     * Resets the static range first so the whole string is measured; the two extra arguments do
     * not change the result.
     */
    final int stringWidth(String str, int param1, int param2) {
        startIndex = -1;
        endIndex = -1;
        measureText(str);
        return textWidth;
    }
    
    /**
     * textWidth becomes the widest line and textHeight is lineGap plus cellWidth + lineGap per
     * newline. The final letterSpacing is removed once: glyphs 6 and 7 wide with spacing 1 give
     * 14. The width comes from the widest line, while the removal applies only once.
     */
    final void measureText(String text) {

        textWidth = 0;

        textHeight = lineGap;

        int localStartIndex;
        if (startIndex >= 0) {
            localStartIndex = startIndex;
        } else {
            localStartIndex = 0;
        } // end if

        int localEndIndex;
        if (endIndex >= 0) {
            localEndIndex = endIndex;
        } else {
            localEndIndex = text.length();
        } // end if

        char ch = 0;
        int lineWidth = 0;

        for (int i = localStartIndex; i < localEndIndex; i++) { // loop on each string's char

            ch = text.charAt(i);
            int charIndex;

            // Characters map to frames just as in wrapText.
            if (ch > ' ') {
                if (ch >= 'a' && ch <= 'z') {
                    ch -= 32;
                } // end if

                if (ch == 8482) {
                    ch = 164;
                }
                else if (ch == 1025) {
                    ch -= 0x200;
                } else if (ch >= 1040 && ch <= 1071) {
                    ch -= 0x200;
                } else {
                    if (ch >= charMap.length) {
                        ch = '?';
                    } // end if
                } // end if

                charIndex = charMap[ch] & 0xFF;
            }
            else {
                if (ch == 32) {
                    lineWidth += spaceWidth;
                    continue;
                } else if (ch == 10) {
                    if (lineWidth > textWidth) {
                        textWidth = lineWidth; // find longest line
                    } // end if

                    lineWidth = 0;
                    textHeight += cellWidth + lineGap;
                    continue;
                } else if (ch == 1) {
                    i++;
                    continue;
                } else if (ch != 2) {
                    continue;
                } // end if

                // the next char is a raw frame index
                i++;
                charIndex = text.charAt(i);
            }// end else

            // get char bounding box
            measure(bounds, charIndex, 0, 0, 0);
            lineWidth += bounds[2] - bounds[0];
            lineWidth += letterSpacing;
        }// end for
        
        if (lineWidth > textWidth) {
            textWidth = lineWidth; // find longest line
        } // end if

        if (textWidth > 0) {
            textWidth -= letterSpacing;
        } // end if
    }
    
    final void drawText(Graphics g, String text, int x, int y, int anchor) {
        drawTextInternal(g, text, x, y, anchor, true);
    }

    private void drawTextInternal(Graphics g, String text, int x, int y, int anchor, boolean savePalette) {
        // A record named DrawString is reserved on GameCanvas before drawing, and
        // GameCanvas.placeholder is called at the end.
        GameCanvas.reserveRecord("DrawString");

        // Drawing starts partY[0] above the given y.
        int i = y - partY[0];
        
        if ((anchor & (Graphics.BOTTOM | Graphics.RIGHT | Graphics.VCENTER | Graphics.HCENTER)) != 0) {
            
            // Only anchors other than top-left need the text measured; BOTTOM moves up by
            // textHeight, HCENTER left by half the width.
            measureText(text);
            
            if ((anchor & Graphics.RIGHT) != 0) { // text anchored on right side

                x -= textWidth;
            } else if ((anchor & Graphics.HCENTER) != 0) { // text anchored on center

                x -= textWidth >> 1;
            } // end if
            
            if ((anchor & Graphics.BOTTOM) != 0) { // text anchored on bottom

                i -= textHeight;
            } else if ((anchor & Graphics.VCENTER) != 0) { // text anchored on center

                i -= textHeight >> 1;
            } // end if

        }// end if

        int drawX = x;
        int drawY = i;

        if (savePalette) {
            savedPalette = currentPalette;
        } // end if

        int localStartIndex;
        if (startIndex >= 0) {
            localStartIndex = startIndex;
        } else {
            localStartIndex = 0;
        } // end if

        int localEndIndex;
        if (endIndex >= 0) {
            localEndIndex = endIndex;
        } else {
            localEndIndex = text.length();
        } // end if
        
        char ch = 0;
        
        for (int charI = localStartIndex; charI < localEndIndex; charI++) {
            
            ch =  text.charAt(charI);
            int charIndex;
            
            if (ch > 32) {
                
                if (ch >= 'a' && ch <= 'z'){// lowercase
                    ch -= 32;
                } // end if

                if (ch == 8482) {
                    ch = 164;
                }
                else if (ch == 1025) {
                    ch -= 0x200;
                } else if (ch >= 1040 && ch <= 1071) {// the uppercase Russian letters
                    ch -= 0x200;
                } else {
                    
                    if (ch >= charMap.length) {
                        ch = '?';
                    } // end if
                } // end if

                charIndex = charMap[ch] & 0xFF;
                
            } // end if
            else if (ch == 32) { // ' '
                drawX += spaceWidth;
                continue;

            } // end else if
            else if (ch == 10) { // '\n'

                drawX = x;
                drawY += cellWidth + lineGap;
                continue;

            } // end else if
            else {
                if (ch == 1) {
                    // the next char selects the palette, 0xFF restores the saved one
                    charI++;
                    if (text.charAt(charI) < paletteCount) {
                        currentPalette    = text.charAt(charI);
                    }// end if
                    
                    if (text.charAt(charI) == '\u00ff') {
                        currentPalette = savedPalette;
                    }// end if
                    
                    continue;
                } else if (ch != 2) {
                    continue;
                } // end if

                // the next char is a raw frame index
                charI++;
                charIndex = text.charAt(charI);
            }

            // Each glyph is drawn and then measured, and the pen moves by its extent plus
            // letterSpacing, the same advance measureText adds.
            drawParts(g, charIndex, drawX, drawY, 0, 0, 0); // draw letter
            
            measure(bounds, charIndex, 0, 0, 0);
            drawX +=  bounds[2] - bounds[0];           
            drawX += letterSpacing;            
        }// end for

        if (savePalette) {
            currentPalette = savedPalette;
        }// end if

        GameCanvas.placeholder();

    }// end drawTextInternal
    
    /**
     * Ids at or above paletteCount are ignored and the current palette stays.
     */
    final void setPalette(int paletteId) {
        if(paletteId < this.paletteCount){
            currentPalette  = paletteId;
        }// end if.
    }// end setPalette
    
    final int getCurrentPalette() {
        return currentPalette;
    }// end getCurrentPalette
    
    /**
     * Bounds gathered while renderMode is 1; being static, they are shared by every instance's
     * measure.
     */
    private static int boundsMinX;
    private static int boundsMinY;
    private static int boundsMaxX;
    private static int boundsMaxY;
    
    static {
        // PNG signature and chunk templates, not used further
        byte[] pngSignature = new byte[] {-119, 80, 78, 71, 13, 10, 26, 10};
        byte[] ihdrType = new byte[] {73, 72, 68, 82};
        byte[] plteType = new byte[] {80, 76, 84, 69};
        byte[] trnsType = new byte[] {116, 82, 78, 83};
        byte[] idatType = new byte[] {73, 68, 65, 84};
        byte[] iendType = new byte[] {73, 69, 78, 68};
        byte[] rgbaHeader = new byte[] {8, 6, 0, 0, 0};
        byte[] indexedHeader = new byte[] {8, 3, 0, 0, 0};
        byte[] iendChunk = new byte[] {0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126};
        byte[] zlibHeader = new byte[] {120, -100, 1};
    }
    
    
    /**
     * An empty sheet until load fills it.
     */
    SpriteSet() {
    }
    
}
