package app.core;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
 * A packed sprite of the ASCR game, in the layout the launcher's SellaNia.Sprite reads (little-endian):
 * modules (pixel blocks), parts (module + offset + flips), frames (runs of parts with three rectangles:
 * box 0 bounds, box 1 hit box, box -1 view box),
 * actions (5 bytes: cell count, pad, first cell, pad), cells (frame + duration), palettes and pixels.
 * Fonts are sprites whose frame 0 holds one part per character (char - 32); module 0 is the space
 * and its height is the line height; part 0's dx is the letter spacing.
 */
public final class Sprite {
    // width of the last drawn text
    static int iconWidth;
    // module images per palette, built by prepare or on first draw
    Image[][] frames;

    private byte[] modules;
    private byte[] parts;
    private byte[] frameParts;
    private int[] frameStarts;
    private byte[] frameRects;
    private byte[] actions;
    private int[] actionStarts;
    private byte[] cellFrames;
    private int[] cellDurations;
    private int[][] palettes;
    private int bits;
    private byte[] pixels;
    private int[] pixelStarts;
    private int palette;

    private static int readShort(byte[] data, int pos) {
        return data[pos] & 0xff | (data[pos + 1] & 0xff) << 8;
    }

    final void load(byte[] data, int offset) {
        int flags = readShort(data, offset + 2);
        int count = readShort(data, offset + 6);
        int pos = offset + 8;
        modules = new byte[count * 2];
        for (int i = 0; i < count; i++) {
            // per-module x/y offsets (flag 0x02) are not used for drawing
            if ((flags & 0x02) != 0) {
                pos += 2;
            }
            modules[i * 2] = data[pos++];
            modules[i * 2 + 1] = data[pos++];
        }
        int n = readShort(data, pos);
        parts = new byte[n * 4];
        System.arraycopy(data, pos + 2, parts, 0, n * 4);
        pos += 2 + n * 4;
        n = readShort(data, pos);
        pos += 2;
        frameParts = new byte[n];
        frameStarts = new int[n];
        for (int i = 0; i < n; i++, pos += 4) {
            frameParts[i] = data[pos];
            frameStarts[i] = readShort(data, pos + 2);
        }
        frameRects = new byte[n * 12];
        System.arraycopy(data, pos, frameRects, 0, n * 12);
        pos += n * 12;
        n = readShort(data, pos);
        pos += 2;
        actions = new byte[n];
        actionStarts = new int[n];
        for (int i = 0; i < n; i++, pos += 5) {
            actions[i] = data[pos];
            actionStarts[i] = readShort(data, pos + 2);
        }
        n = readShort(data, pos);
        pos += 2;
        cellFrames = new byte[n];
        cellDurations = new int[n];
        for (int i = 0; i < n; i++, pos += 3) {
            cellFrames[i] = data[pos];
            cellDurations[i] = readShort(data, pos + 1);
        }
        if (count == 0) {
            return;
        }
        int format = readShort(data, pos);
        int colors = data[pos + 3] & 0xff;
        if (colors == 0) {
            colors = 256;
        }
        palettes = new int[data[pos + 2] & 0xff][colors];
        pos += 4;
        for (int p = 0; p < palettes.length; p++) {
            for (int c = 0; c < colors; c++) {
                if (format == 0x8888) {
                    palettes[p][c] = readShort(data, pos) | readShort(data, pos + 2) << 16;
                    pos += 4;
                } else {
                    // ARGB 4444: each nibble is widened by repeating it
                    int v = readShort(data, pos);
                    pos += 2;
                    for (int shift = 12; shift >= 0; shift -= 4) {
                        palettes[p][c] = palettes[p][c] << 8 | (v >> shift & 0xf) * 0x11;
                    }
                }
            }
        }
        // 0x5602 8 bits, 0x1600 4 bits, 0x0400 2 bits, 0x0200 1 bit per pixel
        int compression = readShort(data, pos);
        bits = compression == 0x1600 ? 4 : compression == 0x0400 ? 2 : compression == 0x0200 ? 1 : 8;
        pos += 2;
        pixels = data;
        pixelStarts = new int[count];
        for (int i = 0; i < count; i++) {
            pixelStarts[i] = pos + 2;
            pos += 2 + readShort(data, pos);
        }
        frames = new Image[palettes.length][count];
    }

    // Builds the images of every module in one palette.
    final void prepare(int pal, int unused1, int unused2, int unused3) {
        for (int m = 0; m < modules.length / 2; m++) {
            image(pal, m);
        }
    }

    // Drops the packed pixels; only the images already built can still be drawn.
    final void unload() {
        pixels = null;
    }

    // Selects the palette the next draws use (1 = the GL-Censored colours of actors).
    final void setFrame(int pal) {
        palette = pal;
    }

    private Image image(int pal, int m) {
        int w = modules[m * 2] & 0xff;
        int h = modules[m * 2 + 1] & 0xff;
        if (frames == null || pal >= frames.length || w * h == 0) {
            return null;
        }
        if (frames[pal][m] == null && pixels != null) {
            int[] argb = new int[w * h];
            int pos = pixelStarts[m];
            for (int i = 0; i < argb.length; i++) {
                int shift = 8 - bits - i * bits % 8;
                argb[i] = palettes[pal][(pixels[pos + i * bits / 8] & 0xff) >> shift & (1 << bits) - 1];
            }
            frames[pal][m] = Image.createRGBImage(argb, w, h, true);
        }
        return frames[pal][m];
    }

    // Draws frame of the action's cells at (x - ox, y - oy); flags 1 and 2 mirror it.
    final void draw(Graphics g, int action, int frame, int x, int y, int flags, int ox, int oy) {
        draw(g, cellFrames[actionStarts[action] + frame] & 0xff, x, y, flags, ox, oy);
    }

    // Draws the first frame of the action.
    final void draw(Graphics g, int action, int x, int y, int flags) {
        draw(g, action, 0, x, y, flags, 0, 0);
    }

    final void draw(Graphics g, int frame, int x, int y, int flags, int ox, int oy) {
        for (int i = 0; i < (frameParts[frame] & 0xff); i++) {
            drawPart(g, frameStarts[frame] + i, x - ox, y - oy, flags);
        }
    }

    private void drawPart(Graphics g, int part, int x, int y, int flags) {
        int m = parts[part * 4] & 0xff;
        int fl = (flags ^ parts[part * 4 + 3]) & 3;
        Image img = image(palette, m);
        if (img != null) {
            int dx = parts[part * 4 + 1];
            int dy = parts[part * 4 + 2];
            x = (flags & 1) != 0 ? x - dx - img.getWidth() : x + dx;
            y = (flags & 2) != 0 ? y - dy - img.getHeight() : y + dy;
            // flags 1, 2, 3 = Sprite.TRANS_MIRROR, TRANS_MIRROR_ROT180, TRANS_ROT180
            g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), fl == 1 ? 2 : fl == 2 ? 1 : fl, x, y, 0);
        }
    }

    final int frameCount(int action) {
        return actions[action] & 0xff;
    }

    final int frameDuration(int action, int frame) {
        return cellDurations[actionStarts[action] + frame];
    }

    // Rectangle {left, top, right, bottom} of the cell's frame relative to the sprite origin, for
    // box 0 (bounds), 1 (hit box) or -1 (view box).
    final void getRect(int[] out, int action, int frame, int box, int flags, int ox, int oy) {
        getRect(out, cellFrames[actionStarts[action] + frame] & 0xff, box, flags, ox, oy);
    }

    final void getRect(int[] out, int action) {
        getRect(out, action, 0, 0, 0, 0, 0);
    }

    final void getRect(int[] out, int frame, int box, int flags, int ox, int oy) {
        int r = (frame * 3 + (box < 0 ? 2 : box)) * 4;
        int dx = frameRects[r];
        int dy = frameRects[r + 1];
        int w = frameRects[r + 2] & 0xff;
        int h = frameRects[r + 3] & 0xff;
        out[0] = ((flags & 1) != 0 ? -dx - w : dx) - ox;
        out[1] = ((flags & 2) != 0 ? -dy - h : dy) - oy;
        out[2] = out[0] + w;
        out[3] = out[1] + h;
    }

    private int charWidth(char c) {
        if (c == ' ') {
            return (modules[0] & 0xff) + parts[1];
        }
        int part = c - 32 < (frameParts[0] & 0xff) && c > 32 ? c - 32 : 0;
        return (modules[(parts[part * 4] & 0xff) * 2] & 0xff) + parts[1];
    }

    // One line per '\n'; anchor as Graphics (HCENTER/RIGHT per line, VCENTER/BOTTOM on the block).
    final void drawText(Graphics g, String text, int x, int y, int anchor) {
        int lineHeight = modules[1] & 0xff;
        int lines = 1;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '\n') {
                lines++;
            }
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= lines * lineHeight / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= lines * lineHeight;
        }
        int start = 0;
        while (start <= text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            iconWidth = 0;
            for (int i = start; i < end; i++) {
                iconWidth += charWidth(text.charAt(i));
            }
            int cx = (anchor & Graphics.HCENTER) != 0 ? x - iconWidth / 2 : (anchor & Graphics.RIGHT) != 0 ? x - iconWidth : x;
            for (int i = start; i < end; i++) {
                char c = text.charAt(i);
                if (c > 32 && c - 32 < (frameParts[0] & 0xff)) {
                    drawPart(g, frameStarts[0] + c - 32, cx, y, 0);
                }
                cx += charWidth(c);
            }
            y += lineHeight;
            start = end + 1;
        }
    }

    // Wraps the text at spaces to the screen width less 20 px and draws it; returns the bottom y.
    final int drawTextFit(Graphics g, String text, int x, int y, int anchor) {
        StringBuffer out = new StringBuffer();
        int width = 0;
        int lines = 1;
        int space = -1;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            width += charWidth(c);
            if (c == '\n') {
                width = 0;
                lines++;
                space = -1;
            } else if (c == ' ') {
                space = out.length();
            } else if (width > 220 && space >= 0) {
                out.setCharAt(space, '\n');
                width = 0;
                for (int j = space + 1; j < out.length(); j++) {
                    width += charWidth(out.charAt(j));
                }
                width += charWidth(c);
                lines++;
                space = -1;
            }
            out.append(c);
        }
        drawText(g, out.toString(), x, y, anchor);
        int height = lines * (modules[1] & 0xff);
        return (anchor & Graphics.VCENTER) != 0 ? y + height / 2 : (anchor & Graphics.BOTTOM) != 0 ? y : y + height;
    }
}
