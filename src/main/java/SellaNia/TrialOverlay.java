/*
 * Draws the trial dialogs and countdown, and keeps a pausable trial timer, all in static state.
 * Text goes through the TextPainter given to setTextPainter. Every string comes from
 * getLocalizedLine, which rereads a per-language resource whenever the painter reports a different
 * language. The timer counts wall-clock time since startTrial minus paused spans, and
 * isTrialExpired and drawRemainingTime both read it through getElapsedTime.
 */
package SellaNia;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TrialOverlay {

	private static TextPainter textPainter;
	private static int lineHeight;
	private static String[] localizedLines;
	private static byte loadedLanguage;
	private static int trialDuration;
	/**
	 * A value of -1 in startTime means not started, and in pauseStart means not paused.
	 */
	private static long startTime = -1;
	private static long pausedTotal = 0;
	private static long pauseStart = -1;
	private static long lastCheck = -1;
	private static Image lockImage;

	public static void setTextPainter(TextPainter text) {
		textPainter = text;
	}

	public static void setLineHeight(int h) {
		lineHeight = h;
	}

	public static void drawRemainingTime(Graphics g, int x, int y, int w, int h,
			int bgColor, int borderColor, int fillColor, int textColor) {
		// The box is drawn at a fixed position and size, not from the x, y, w and h parameters.
		g.setColor(fillColor);
		g.fillRect(45, 50, 170, 22);
		g.setColor(textColor);
		g.drawRect(45, 50, 169, 21);

		if (textPainter != null) {
			// Remaining whole seconds, clamped at 0; for example, a duration of 90000 ms with
			// 50000 ms elapsed shows 40.
			int seconds = (int) ((trialDuration - getElapsedTime()) / 1000);
			if (seconds < 0)
				seconds = 0;
			textPainter.drawText(g, 50, 55, (byte) 0,
					(new StringBuffer()).append(getLocalizedLine(0)).append(" ").append(seconds).toString(), 20);
		}
	}

	public static void drawPanel(Graphics g, int x, int y, int w, int h,
			int bgColor, int borderColor, int fillColor, int textColor,
			boolean highlighted) {
		drawDialog(g, 0, 0, 240, 320, bgColor, borderColor, 0, textColor, true, true);
	}

	public static void drawDialog(Graphics g, int x, int y, int w, int h,
			int headerY, int footerY, int bgColor, int borderColor,
			boolean highlighted, boolean clearAndBorder) {
		if (clearAndBorder) {
			g.setColor(bgColor);
			g.fillRect(x, y, w, h);
			g.setColor(borderColor);
			g.drawRect(x, y, w - 1, h - 1);
		}		else
			textPainter.finishFrame();

		if (textPainter != null) {
			// Localized entries 1 to 6 are drawn as body lines, centred with anchor TOP|HCENTER
			// and spaced by lineHeight from headerY; entries 7 and 8 follow from footerY.
			for (int i = 0; i < 6; i++) {
				textPainter.drawText(g, x + w / 2, y + headerY + i * lineHeight,
						(byte) 1, getLocalizedLine(i + 1), 17);
			}
			for (int i = 0; i < 2; i++) {
				textPainter.drawText(g, x + w / 2, y + footerY + i * lineHeight,
						(byte) 2, getLocalizedLine(i + 7), 17);
			}

			// The two soft-key labels, entries 11 and 12, sit at the bottom-left and bottom-right
			// corners; highlighted swaps which side gets which label and style.
			textPainter.drawText(g, x + 2, y + h - 2,
					highlighted ? (byte) 3 : (byte) 4,
					highlighted ? getLocalizedLine(11) : getLocalizedLine(12), 36);
			textPainter.drawText(g, x + w - 2, y + h - 2,
					highlighted ? (byte) 4 : (byte) 3,
					highlighted ? getLocalizedLine(12) : getLocalizedLine(11), 40);
		}
	}

	private static String getLocalizedLine(int lineIndex) {
		if (lineIndex >= 24)
			return "";

		byte lang = textPainter.getLanguage();
		// Lines are cached, and the resource is reread only when the language changes or nothing
		// is cached yet.
		if (lang != loadedLanguage || localizedLines == null) {
			localizedLines = new String[24];
			InputStream source = null;
			try {
				source = "".getClass().getResourceAsStream("/chep_"
						+ (lang == 0 ? "SP" : lang == 1 ? "BR" : lang == 2 ? "EN"
								: lang == 3 ? "FR" : lang == 4 ? "DE"
										: lang == 5 ? "IT" : lang == 6 ? "RU"
												: ""));
				// The RU resource is decoded as UTF-8 and all others as ISO-8859-1.
				Reader reader = new InputStreamReader(source, lang == 6 ? "UTF-8"
						: "ISO-8859-1");
				char[] buffer = new char[50];
				StringBuffer accumulated = new StringBuffer();
				int readCount;

				while ((readCount = reader.read(buffer)) > 0)
					accumulated.append(new String(buffer, 0, readCount));

				// Split into lines, consuming each line from the front of the buffer
				int lineCount = 0;
				int i = 0;
				while (i < accumulated.length()) {
					// Each newline ends a line and drops a carriage return just before it; for
					// example, "A\r\nB\n" stores "A" and then "B". Text after the last newline is
					// not stored.
					if (accumulated.charAt(i) == '\n') {
						boolean hasCR = i != 0
								&& accumulated.charAt(i - 1) == '\r';
						localizedLines[lineCount++] = accumulated.toString()
								.substring(0, hasCR ? i - 1 : i);
						accumulated.delete(0, i + 1);
						i = 0;
						continue;
					}
					i++;
				}
				loadedLanguage = lang;
				source.close();
				source = null;
			} catch (Exception ex) {
			} finally {
				try {
					if (source != null)
						source.close();
				} catch (Exception e) {
				}
			}
			System.gc();
		}
		return localizedLines[lineIndex];
	}

	public static void startTrial(int seconds) {
		// The trial length is fixed at 90 seconds regardless of the argument
		trialDuration = 90 * 1000;
		startTime = System.currentTimeMillis();
		pausedTotal = 0;
		pauseStart = -1;
	}

	public static boolean isTrialStarted() {
		return startTime != -1;
	}

	public static void pauseTrial() {
		if (startTime != -1 && pauseStart == -1) {
			pauseStart = System.currentTimeMillis();
		}
	}

	public static void resumeTrial() {
		if (startTime == -1)
			return;
		if (pauseStart != -1) {
			// Adds the paused span; for example, pausing at 30000 ms and resuming at 40000 ms adds
			// 10000 ms to pausedTotal.
			pausedTotal += System.currentTimeMillis() - pauseStart;
			pauseStart = -1;
		}
	}

	private static long getElapsedTime() {
		if (startTime == -1)
			return 0;

		lastCheck = System.currentTimeMillis();

		// While paused, elapsed time stays frozen at the moment the pause began.
		if (pauseStart == -1)
			return lastCheck - startTime - pausedTotal;
		else
			return pauseStart - startTime - pausedTotal;
	}

	/**
	 * Returns true only when elapsed time is strictly greater than the duration, and never before
	 * startTrial has been called.
	 */
	public static boolean isTrialExpired() {
		if (startTime == -1)
			return false;
		else if (getElapsedTime() > trialDuration)
			return true;

		return false;
	}

	public static void drawLockIcon(Graphics g, int x, int y, int w, int h) {
		try {
			// The image is loaded once and kept; if loading fails, the error is swallowed and the
			// load is tried again on the next call.
			if (lockImage == null)
				lockImage = Image.createImage("/lock.png");

			int savedX = g.getClipX();
			int savedY = g.getClipY();
			int savedWidth = g.getClipWidth();
			int savedHeight = g.getClipHeight();

			// Clips to a w-by-h rectangle at the origin, draws the image anchored top-left at x,
			// y, then restores the caller's clip.
			g.setClip(0, 0, w, h);
			g.drawImage(lockImage, x, y, 20);
			g.setClip(savedX, savedY, savedWidth, savedHeight);

		} catch (Exception ex) {
		}
	}
}
