package app.sprite;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
 * A packed sprite sheet of the DITW game, in the layout the launcher's SellaNia.Sprite reads:
 * modules (pixel blocks), parts (module + offset + flips), frames (runs of parts with a bounding
 * rectangle), animations (runs of cells: frame + duration), palettes and compressed pixels.
 * Header flag 0x04 keeps the pixel blocks in a separate array (imageData, see loadPair): the
 * sheet then holds one 32-bit offset per module instead of the blocks.
 * Fonts are sheets whose frame 0 holds one part per character (char - 32); module 0 is the
 * space and its height is the line height; part 0's dx is the letter spacing.
 */
final class SpriteSheet {
   // width of the last measured text
   static int textWidth;
   // height of one line of the last measured or wrapped font
   static int lineHeight;
   // last wrap: [0] line count, [2i+1] end of line i, [2i+2] start of line i+1
   static short[] lineBreaks = new short[100];

   private int moduleCount;
   private byte[] moduleWidths;
   // module heights; [0] is a font's line height
   byte[] fontMetrics;
   private byte[] parts;
   byte[] frames;
   private short[] frameStarts;
   private byte[] frameRects;
   byte[] animations;
   short[] animOffsets;
   byte[] animFrames;
   private short[] animDurations;
   private int[][] palettes;
   // number of palettes
   int spriteCount;
   // 0x27F1: run-length (byte > 127 = run of byte - 128 of the next colour), else raw indexes
   private int compression;
   byte[] imageData;
   private int[] moduleData;
   private boolean external;
   private Image[][] imageCache;
   int[][][] frameTable;
   private int palette;
   private int lineSpacing = 2;

   final void load(byte[] data, int offset) {
      int pos = offset + 2;
      int flags = readShort(data, pos) | readShort(data, pos + 2) << 16;
      moduleCount = readShort(data, pos + 4);
      pos += 6;
      moduleWidths = new byte[moduleCount];
      fontMetrics = new byte[moduleCount];
      for (int i = 0; i < moduleCount; i++) {
         // per-module x/y offsets (flag 0x02) are not used for drawing
         if ((flags & 0x02) != 0) {
            pos += 2;
         }
         moduleWidths[i] = data[pos++];
         fontMetrics[i] = data[pos++];
      }
      int count = readShort(data, pos);
      parts = new byte[count * 4];
      System.arraycopy(data, pos + 2, parts, 0, count * 4);
      pos += 2 + count * 4;
      count = readShort(data, pos);
      pos += 2;
      frames = new byte[count];
      frameStarts = new short[count];
      for (int i = 0; i < count; i++) {
         frames[i] = data[pos];
         frameStarts[i] = (short) readShort(data, pos + 2);
         pos += 4;
      }
      frameRects = new byte[count * 4];
      System.arraycopy(data, pos, frameRects, 0, count * 4);
      pos += count * 4;
      count = readShort(data, pos);
      pos += 2;
      animations = new byte[count];
      animOffsets = new short[count];
      for (int i = 0; i < count; i++) {
         animations[i] = data[pos];
         animOffsets[i] = (short) readShort(data, pos + 2);
         pos += 5;
      }
      count = readShort(data, pos);
      pos += 2;
      animFrames = new byte[count];
      animDurations = new short[count];
      for (int i = 0; i < count; i++) {
         animFrames[i] = data[pos];
         animDurations[i] = (short) readShort(data, pos + 1);
         pos += 3;
      }
      if (moduleCount == 0) {
         return;
      }
      int format = readShort(data, pos);
      spriteCount = data[pos + 2] & 0xff;
      int colors = data[pos + 3] & 0xff;
      if (colors == 0) {
         colors = 256;
      }
      pos += 4;
      palettes = new int[spriteCount][colors];
      for (int p = 0; p < spriteCount; p++) {
         for (int c = 0; c < colors; c++) {
            if (format == 0x8888) {
               palettes[p][c] = readShort(data, pos) | readShort(data, pos + 2) << 16;
               pos += 4;
            } else {
               // ARGB 4444: each nibble is widened by repeating it
               int v = readShort(data, pos);
               pos += 2;
               int argb = 0;
               for (int shift = 12; shift >= 0; shift -= 4) {
                  argb = argb << 8 | (v >> shift & 0xf) * 0x11;
               }
               palettes[p][c] = argb;
            }
         }
      }
      compression = readShort(data, pos);
      pos += 2;
      moduleData = new int[moduleCount];
      external = (flags & 0x04) != 0;
      for (int i = 0; i < moduleCount; i++) {
         if (external) {
            moduleData[i] = readShort(data, pos) | readShort(data, pos + 2) << 16;
            pos += 4;
         } else {
            moduleData[i] = pos + 2;
            pos += 2 + readShort(data, pos);
         }
      }
      if (!external) {
         imageData = data;
      }
      imageCache = new Image[spriteCount][];
      frameTable = new int[spriteCount][][];
   }

   final void loadPair(byte[] sheet, int sheetOffset, byte[] pixels, int pixelsOffset) {
      load(sheet, sheetOffset);
      imageData = pixels;
      for (int i = 0; i < moduleCount; i++) {
         moduleData[i] += pixelsOffset;
      }
   }

   final void loadPairAt(byte[] sheet, int sheetOffset, byte[] pixels, int pixelsOffset, int pal, int first, int last) {
      if (imageData != pixels) {
         loadPair(sheet, sheetOffset, pixels, pixelsOffset);
      }
      setRegion(pal, first, last, -1);
   }

   private static int readShort(byte[] data, int pos) {
      return data[pos] & 0xff | (data[pos + 1] & 0xff) << 8;
   }

   // Builds the images of modules first..last (-1 = all) in one palette.
   final void setRegion(int pal, int first, int last, int unused) {
      prepare(pal);
      if (last < 0) {
         last = moduleCount - 1;
      }
      for (int m = first; m <= last; m++) {
         getImage(pal, m);
      }
   }

   // The wanted palettes are built: the compressed pixels are no longer needed.
   final void finish() {
      imageData = null;
   }

   // Module images of this palette are kept once built.
   final void prepare(int pal) {
      if (imageCache[pal] == null) {
         imageCache[pal] = new Image[moduleCount];
      }
   }

   final void freePalette(int pal) {
      imageCache[pal] = null;
   }

   final void releaseData() {
      imageData = null;
      imageCache = new Image[spriteCount][];
   }

   // Renders one frame into ARGB pixels of its bounding rectangle, kept in frameTable.
   final void cacheFrame(int pal, int frame) {
      int w = frameRects[frame * 4 + 2] & 0xff;
      int h = frameRects[frame * 4 + 3] & 0xff;
      int[] out = new int[w * h];
      for (int i = 0; i < (frames[frame] & 0xff); i++) {
         int part = (frameStarts[frame] + i) * 4;
         int m = parts[part] & 0xff;
         int mw = moduleWidths[m] & 0xff;
         int mh = fontMetrics[m] & 0xff;
         int[] px = decode(pal, m);
         if (px == null) {
            continue;
         }
         int left = parts[part + 1] - frameRects[frame * 4];
         int top = parts[part + 2] - frameRects[frame * 4 + 1];
         int flip = parts[part + 3];
         for (int y = 0; y < mh; y++) {
            for (int x = 0; x < mw; x++) {
               int c = px[((flip & 2) != 0 ? mh - 1 - y : y) * mw + ((flip & 1) != 0 ? mw - 1 - x : x)];
               int tx = left + x;
               int ty = top + y;
               if ((c & 0xff000000) != 0 && tx >= 0 && tx < w && ty >= 0 && ty < h) {
                  out[ty * w + tx] = c;
               }
            }
         }
      }
      if (frameTable[pal] == null) {
         frameTable[pal] = new int[frames.length][];
      }
      frameTable[pal][frame] = out;
   }

   final void drawPanelSheet(Graphics g, int pal, int frame, int x, int y, int w, int h) {
      int fw = frameRects[frame * 4 + 2] & 0xff;
      g.drawRGB(frameTable[pal][frame], 0, fw, x, y, Math.min(w, fw), Math.min(h, frameRects[frame * 4 + 3] & 0xff), true);
   }

   private int[] decode(int pal, int m) {
      int n = (moduleWidths[m] & 0xff) * (fontMetrics[m] & 0xff);
      if (imageData == null || n == 0 || pal >= spriteCount) {
         return null;
      }
      int[] colors = palettes[pal];
      int[] out = new int[n];
      byte[] src = imageData;
      int pos = moduleData[m];
      int i = 0;
      while (i < n) {
         int v = src[pos++] & 0xff;
         if (compression == 0x27f1 && v > 127) {
            // run of v - 128 pixels of the next colour
            int c = colors[src[pos++] & 0xff];
            for (v -= 128; v > 0 && i < n; v--) {
               out[i++] = c;
            }
         } else {
            out[i++] = colors[v];
         }
      }
      return out;
   }

   private Image getImage(int pal, int m) {
      Image img = null;
      if (pal < spriteCount && imageCache[pal] != null) {
         img = imageCache[pal][m];
      }
      if (img == null) {
         int[] px = decode(pal, m);
         if (px == null) {
            return null;
         }
         img = Image.createRGBImage(px, moduleWidths[m] & 0xff, fontMetrics[m] & 0xff, true);
         if (imageCache[pal] != null) {
            imageCache[pal][m] = img;
         }
      }
      return img;
   }

   final int getFrameCount(int anim) {
      return animations[anim] & 0xff;
   }

   final int getFrameDuration(int anim, int step) {
      return animDurations[animOffsets[anim] + step];
   }

   // out = {left, top, right, bottom} of the frame rectangle, 8 fractional bits
   final void getBounds(int[] out, int frame, int a, int b, int c, int d, int e) {
      int base = frame * 4;
      out[0] = frameRects[base] << 8;
      out[1] = frameRects[base + 1] << 8;
      out[2] = out[0] + ((frameRects[base + 2] & 0xff) << 8);
      out[3] = out[1] + ((frameRects[base + 3] & 0xff) << 8);
   }

   // Point i of a frame is the offset of its part i.
   final int getHitboxX(int frame, int i) {
      return parts[(frameStarts[frame] + i) * 4 + 1];
   }

   final int getHitboxY(int frame, int i) {
      return parts[(frameStarts[frame] + i) * 4 + 2];
   }

   final void drawModule(Graphics g, int m, int x, int y, int flags, int a, int b) {
      Image img = getImage(palette, m);
      if (img != null) {
         // flip x = TRANS_MIRROR (2), flip y = TRANS_MIRROR_ROT180 (1), both = TRANS_ROT180 (3)
         int t = (flags & 3) == 1 ? 2 : (flags & 3) == 2 ? 1 : flags & 3;
         g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), t, x, y, 20);
      }
   }

   final void drawFrame(Graphics g, int frame, int x, int y, int flags, int a, int b) {
      for (int i = 0; i < (frames[frame] & 0xff); i++) {
         int part = (frameStarts[frame] + i) * 4;
         int m = parts[part] & 0xff;
         int dx = x + parts[part + 1];
         int dy = y + parts[part + 2];
         if ((flags & 1) != 0) {
            dx = x - parts[part + 1] - (moduleWidths[m] & 0xff);
         }
         if ((flags & 2) != 0) {
            dy = y - parts[part + 2] - (fontMetrics[m] & 0xff);
         }
         drawModule(g, m, dx, dy, flags ^ parts[part + 3] & 3, 0, 0);
      }
   }

   // Draws step of an animation.
   final void drawFrame(Graphics g, int anim, int step, int x, int y, int flags, int a, int b) {
      drawFrame(g, animFrames[animOffsets[anim] + step] & 0xff, x, y, flags, a, b);
   }

   // Draws all frames of an animation over each other.
   final void drawAnimation(Graphics g, int anim, int x, int y, int flags) {
      for (int i = 0; i < getFrameCount(anim); i++) {
         drawFrame(g, anim, i, x, y, flags, 0, 0);
      }
   }

   final int getPalette() {
      return palette;
   }

   final void setPalette(int pal) {
      palette = pal;
   }

   final int getLineSpacing() {
      return lineSpacing;
   }

   final void setSpacing(int spacing) {
      lineSpacing = spacing;
   }

   // Part index of a character in frame 0, or -1 for none.
   private int charPart(int ch) {
      int p = ch - 32;
      return p >= 0 && p < (frames[0] & 0xff) ? frameStarts[0] + p : -1;
   }

   private int advance(int ch) {
      int p = charPart(ch);
      return p < 0 ? 0 : (moduleWidths[parts[p * 4] & 0xff] & 0xff) - (p == frameStarts[0] ? 0 : parts[p * 4 + 1]) + parts[frameStarts[0] * 4 + 1];
   }

   // Width of s[start..end), the palette escape (char 1 + palette) skipped.
   private int width(String s, int start, int end) {
      int w = 0;
      for (int i = start; i < end; i++) {
         if (s.charAt(i) == 1) {
            i++;
         } else {
            w += advance(s.charAt(i));
         }
      }
      return w;
   }

   final void measureText(String s) {
      lineHeight = fontMetrics[0] & 0xff;
      textWidth = 0;
      int start = 0;
      for (int i = 0; i <= s.length(); i++) {
         if (i == s.length() || s.charAt(i) == '\n') {
            textWidth = Math.max(textWidth, width(s, start, i));
            start = i + 1;
         }
      }
   }

   // Draws s[start..end) from x, y (top left); char 1 switches the palette to the next char
   // (0xff: back to the palette the text started with).
   private void drawRange(Graphics g, String s, int start, int end, int x, int y) {
      int saved = palette;
      for (int i = start; i < end; i++) {
         int ch = s.charAt(i);
         if (ch == 1) {
            palette = s.charAt(++i) == 0xff ? saved : s.charAt(i);
            continue;
         }
         int p = charPart(ch);
         if (p > frameStarts[0]) {
            drawModule(g, parts[p * 4] & 0xff, x + parts[p * 4 + 1], y + parts[p * 4 + 2], parts[p * 4 + 3], 0, 0);
         }
         x += advance(ch);
      }
      palette = saved;
   }

   private int anchorX(int x, int w, int anchor) {
      return (anchor & 8) != 0 ? x - w : (anchor & 1) != 0 ? x - (w >> 1) : x;
   }

   private int anchorY(int y, int h, int anchor) {
      return (anchor & 32) != 0 ? y - h : (anchor & 2) != 0 ? y - (h >> 1) : y;
   }

   // MIDP anchors: 1 centre, 8 right, 2 middle, 32 bottom; '\n' starts a new line.
   final void drawString(Graphics g, String s, int x, int y, int anchor) {
      measureText(s);
      int h = lineHeight;
      int start = 0;
      for (int i = 0; i < s.length(); i++) {
         if (s.charAt(i) == '\n') {
            h += lineSpacing + lineHeight;
         }
      }
      y = anchorY(y, h, anchor);
      for (int i = 0; i <= s.length(); i++) {
         if (i == s.length() || s.charAt(i) == '\n') {
            drawRange(g, s, start, i, anchorX(x, width(s, start, i), anchor), y);
            y += lineSpacing + lineHeight;
            start = i + 1;
         }
      }
   }

   final short[] wrapText(String s, int width) {
      return wrap(s, null, width);
   }

   final short[] wrapEncodedText(byte[] text, int[] lineWidths) {
      StringBuffer s = new StringBuffer();
      for (int i = 0; i < text.length; i++) {
         s.append((char) (text[i] & 0xff));
      }
      return wrap(s.toString(), lineWidths, 0);
   }

   // Breaks at spaces and '\n' so that each line fits its width (lineWidths[line] if given).
   private short[] wrap(String s, int[] lineWidths, int width) {
      lineHeight = fontMetrics[0] & 0xff;
      short[] out = lineBreaks;
      int lines = 0;
      int start = 0;
      int len = s.length();
      while (start <= len && 2 * lines + 2 < out.length) {
         int max = lineWidths == null ? width : lineWidths[Math.min(lines, lineWidths.length - 1)];
         int end = start;
         int next = len + 1;
         for (int i = start; i <= len; i++) {
            if (i == len || s.charAt(i) == '\n') {
               if (width(s, start, i) <= max || end == start) {
                  end = i;
                  next = i + 1;
               }
               break;
            }
            if (s.charAt(i) == ' ') {
               if (width(s, start, i) > max && end > start) {
                  break;
               }
               end = i;
               next = i + 1;
            }
         }
         out[2 * lines + 1] = (short) end;
         out[2 * lines + 2] = (short) next;
         lines++;
         start = next;
      }
      out[0] = (short) lines;
      return out;
   }

   final void drawWrapped(Graphics g, String s, short[] lines, int x, int y, int first, int count, int anchor) {
      drawTextLines(g, s, lines, x, y, first, count, anchor, s.length());
   }

   // As drawWrapped, drawing only the characters before index maxChars.
   final void drawTextLines(Graphics g, String s, short[] lines, int x, int y, int first, int count, int anchor, int maxChars) {
      lineHeight = fontMetrics[0] & 0xff;
      if (count < 0 || first + count > lines[0]) {
         count = lines[0] - first;
      }
      y = anchorY(y, count * (lineHeight + lineSpacing) - lineSpacing, anchor);
      for (int i = first; i < first + count; i++) {
         int start = i == 0 ? 0 : lines[2 * i];
         int end = Math.min(lines[2 * i + 1], Math.max(start, maxChars));
         drawRange(g, s, start, end, anchorX(x, width(s, start, lines[2 * i + 1]), anchor), y);
         y += lineHeight + lineSpacing;
      }
   }

   // Counts the parts of s[start..end) split at separator; out gets the separator positions.
   static int splitLines(String s, int start, int end, char separator, int[] out) {
      int count = 1;
      for (int i = start; i < end; i++) {
         if (s.charAt(i) == separator) {
            if (count <= out.length) {
               out[count - 1] = i;
            }
            count++;
         }
      }
      return count;
   }
}
