/*
 * Five round-based puzzle screens share this class, each driven through one static entry method
 * whose argument selects a phase: 0 loads level tables from /levels.dat and starts the countdown,
 * 1 runs one update tick of a state machine held in GameEngine.state and GameEngine.nextState, 2
 * draws the current state, and 3 drops the loaded arrays. Every update tick first copies nextState
 * into state, so a transition requested in one tick takes effect at the start of the next.
 * Per-round difficulty comes from byte and short tables by piecewise-linear interpolation over a
 * level breakpoint column, computed by interpolateByte, interpolateShort and remapLong. The
 * screens keep round data in static fields and in GameEngine.vars, and each init phase replaces
 * GameEngine.vars with a new array of its own size, so init must run before that screen's updates
 * or draws.
 */
package app;

import javax.microedition.lcdui.Graphics;

public final class PuzzleScreen {
	/**
	 * Frame counter for the pattern, bar and code screens. goToStateAndResetTicks sets it to -1 so
	 * that the increment in the next update tick starts the new state at 0; the code screen
	 * instead resets it to 0 directly and increments it at the end of its update.
	 */
	private static long tickCount = 0;

	/**
	 * Level breakpoint column read by the bar screen and, from a different offset, by the code
	 * screen; whichever init phase ran last decides its contents.
	 */
	private static byte[] levelTable;
	/**
	 * Bar-screen base gravity per breakpoint, converted from the short column to 16.16 fixed point
	 * by a 16-bit left shift, so remapLong interpolates it in that format.
	 */
	private static int[] levelScales;

	/**
	 * Index into candidateRows of the one candidate left as an exact copy of the hidden panel; the
	 * select key at this cursor position counts as correct.
	 */
	private static int answerIndex;

	// Correct index in the bar screen, expected number in the code screen.
	private static int answerValue = 0;
	/**
	 * Digits typed on the code screen; entry stops taking digits at two characters, so answers
	 * range from 0 to 99.
	 */
	private static String inputText = "";
	/**
	 * System.currentTimeMillis of the latest digit press; the typed number is judged only after
	 * 500 ms pass without another digit.
	 */
	private static long lastKeyTime = 0;

	/**
	 * Tick counter of the pick screen, set to -1 by goToStateAndResetSlot and incremented at the
	 * start of each update.
	 */
	private static int stepCounter = 0;

	/**
	 * Pick-screen difficulty columns: stageBreaks holds level breakpoints and the other four
	 * arrays the matching values, each interpolated by interpolateByte at level + 1.
	 */
	private static byte[] stageBreaks;
	private static byte[] stageCounts;
	private static byte[] stageSpeeds;
	private static byte[] stageHints;
	private static byte[] stageLimits;

	/**
	 * Panels in the top row, each with four icon slots holding a sprite frame number or -1 for an
	 * empty slot.
	 */
	private static int[][] choiceRows;
	/**
	 * One operator per gap between adjacent panels, so one entry fewer than choiceRows; the values
	 * 12, 13 and 14 both select the generation rule and are drawn as sprite frame numbers between
	 * the panels.
	 */
	private static int[] choiceCounts;
	/**
	 * Panel drawn as sprite frame 15 instead of its icons until the success state 7 reveals it.
	 */
	private static int choiceIndex;
	/**
	 * Number of candidate rows offered below the panels, taken from stageHints.
	 */
	private static int rowLength;
	private static int[][] candidateRows;
	/**
	 * Vertical shift of the wrong candidates in the failure state 8; reset to 2 for each round and
	 * multiplied by 1.8 on every draw.
	 */
	private static int scrollOffset;
	/**
	 * Number of distinct icons per slot that pickSlot can return, taken from stageLimits.
	 */
	private static int symbolCount;

	/**
	 * Runs the pick screen for phase i (0 init, 1 update, 2 draw, 3 release). Update state 3
	 * builds a chain of panels linked by operators, hides one panel, and offers rowLength
	 * candidate rows of which only the one at answerIndex equals the hidden panel; state 9 then
	 * lets the player move the cursor over them and judges the select key.
	 */
	public static void runPickScreen(int i) {
		if (i == 0) {
			GameEngine.vars = new int[3];
			GameEngine.initRound();

			try {
				// Five 100-byte columns stored back to back in levels.dat, starting at offset
				// 1666.
				stageBreaks = ResourceReader.readBytes("/levels.dat", 1666, 100);
				stageCounts = ResourceReader.readBytes("/levels.dat", 1766, 100);
				stageSpeeds = ResourceReader.readBytes("/levels.dat", 1866, 100);
				stageHints = ResourceReader.readBytes("/levels.dat", 1966, 100);
				stageLimits = ResourceReader.readBytes("/levels.dat", 2066, 100);
			} catch (Exception e) {
				// Any read failure aborts the screen, since every later phase reads these arrays.
				throw new RuntimeException("levels.dat not found");
			}

			GameEngine.vars[0] = 0;
			GameEngine.setupScreen(2, 0);
			CountdownScene.start();
		}

		if (i == 1) {
			// A transition requested with goToStateAndResetSlot during the previous tick takes
			// effect here, before the pause check and the state switch.
			GameEngine.state = GameEngine.nextState;
			stepCounter++;

			// The pause check is skipped while already paused; on a pause request vars[2] is
			// reused as the pause timer, so it is cleared before state 1 starts counting.
			if (GameEngine.state != 1) {
				if (GameEngine.checkPause(true)) {
					GameEngine.nextState = 1;
					GameEngine.state = 1;
					GameEngine.vars[2] = 0;
					GameEngine.setSoftKeys(-5, -5);
					GameEngine.onPause();
				}

				GameEngine.updateCommon();
			}

			switch (GameEngine.state) {
			case 0:
				if (GameEngine.updateIntro()) {
					goToStateAndResetSlot(2);
				}
				break;
			case 1:
				// Accumulates frame time in milliseconds; the pause ends after 1500 ms or as soon
				// as any key is down.
				GameEngine.vars[2] = (int) (GameEngine.vars[2] + GameEngine.frameTime);
				if (GameEngine.vars[2] >= 1500 || (GameEngine.keysPressed | GameEngine.keysHeld) != 0) {
					GameEngine.resumeGame();
				}
				break;
			case 2:
				if (GameEngine.updateCountdown()) {
					goToStateAndResetSlot(3);
				}
				break;
			case 3: {
				// Stores level * 9 / 100, e.g. level 50 gives 4 and level 99 gives 8.
				GameEngine.vars[1] = GameEngine.level * 9 / 100;
				GameEngine.roundTicks = 0;

				// Number of panels for this round; interpolateByte throws if level + 1 lies below
				// the first breakpoint.
				byte colors = interpolateByte((byte) (GameEngine.level + 1), stageBreaks, stageCounts);
				GameEngine.randomRange(0, 1);
				byte speed = interpolateByte((byte) (GameEngine.level + 1), stageBreaks, stageSpeeds);
				// A zero speed value leaves setupIndex at -1, so no operator gets 13 and every
				// operator other than the fixed one gets 12.
				boolean allowIndexChange = speed != 0;
				rowLength = GameEngine.randomRange(3, 4);
				// Candidate count comes from the stageHints column at the same level.
				rowLength = interpolateByte((byte) (GameEngine.level + 1), stageBreaks, PuzzleScreen.stageHints);
				symbolCount = 4;
				symbolCount = interpolateByte((byte) (GameEngine.level + 1), stageBreaks, stageLimits);
				// colors panels need colors - 1 operators between them.
				choiceRows = new int[colors][];

				for (int j = 0; j < choiceRows.length; ++j) {
					choiceRows[j] = new int[4];
				}

				choiceCounts = new int[colors - 1];

				for (int j = 0; j < choiceCounts.length; ++j) {
					choiceCounts[j] = GameEngine.randomRange(12, 14);
				}

				boolean reset;
				// Whole generation repeats until no panel and no candidate row is entirely empty,
				// since such a row would draw nothing.
				do {
					reset = false;
					// fixIndex picks the operator that gets 14 and setupIndex, when allowed, a
					// different operator that gets 13; all others get 12.
					int fixIndex = GameEngine.randomRange(0, choiceCounts.length - 1);
					int setupIndex = -1;

					if (allowIndexChange) {
						while (setupIndex < 0 || setupIndex == fixIndex) {
							setupIndex = GameEngine.randomRange(0, choiceCounts.length - 1);
						}
					}

					int i1;

					for (i1 = 0; i1 < choiceCounts.length; ++i1) {
						int setupVal;
						if (i1 == fixIndex) {
							setupVal = 14;
						} else if (i1 == setupIndex) {
							setupVal = 13;
						} else {
							setupVal = 12;
						}

						choiceCounts[i1] = setupVal;
					}

					// pickSlot returns a frame whose low two bits equal the slot index, or -1, so
					// slot k only ever holds icons meant for position k.
					int[] firstRow = new int[4];

					for (i1 = 0; i1 < 4; ++i1) {
						firstRow[i1] = pickSlot(i1);
					}

					System.arraycopy(firstRow, 0, choiceRows[0], 0, 4);

					// Walks each gap and rewrites both neighbours. At fixIndex the next panel
					// becomes a copy of firstRow. Operator 12 moves every present icon to exactly
					// one of the two panels at random and keeps empty slots empty in both.
					// Operator 13 keeps present icons in the current panel and clears them in the
					// next, and half of the time fills an empty slot of both with the same new
					// icon. Example with 12: a slot holding 5 ends as 5 and -1, or as -1 and 5.
					for (i1 = 0; i1 < choiceRows.length - 1; ++i1) {
						if (i1 == fixIndex) {
							System.arraycopy(firstRow, 0, choiceRows[i1 + 1], 0, 4);
						} else {
							int val = choiceCounts[i1];
							int[] curr = choiceRows[i1];
							int[] next = choiceRows[i1 + 1];

							// Decisions read the panel as it stood before this gap, held in old,
							// while curr and next are rewritten in place.
							int[] old = new int[4];
							System.arraycopy(curr, 0, old, 0, 4);

							for (int i2 = 0; i2 < 4; ++i2) {
								if (old[i2] < 0) {
									if (val == 12) {
										curr[i2] = -1;
										next[i2] = -1;
									} else if (val == 13) {
										if (GameEngine.randomRange(0, 1) == 0) {
											int icon = pickSlot(i2);
											curr[i2] = icon;
											next[i2] = icon;
										} else {
											curr[i2] = -1;
											next[i2] = -1;
										}
									} else {
										curr[i2] = old[i2];
										next[i2] = old[i2];
									}
								} else if (val == 12) {
									if (GameEngine.randomRange(0, 1) == 0) {
										curr[i2] = old[i2];
										next[i2] = -1;
									} else {
										curr[i2] = -1;
										next[i2] = old[i2];
									}
								} else if (val == 13) {
									curr[i2] = old[i2];
									next[i2] = -1;
								} else {
									curr[i2] = old[i2];
									next[i2] = old[i2];
								}
							}
						}
					}

					// Picks the hidden panel; its content after all gaps were processed becomes
					// the template for every candidate.
					choiceIndex = GameEngine.randomRange(0, choiceRows.length - 1);
					int[] original = choiceRows[choiceIndex];
					candidateRows = new int[rowLength][];

					int i2;
					for (i1 = 0; i1 < rowLength; ++i1) {
						candidateRows[i1] = new int[4];
						System.arraycopy(original, 0, candidateRows[i1], 0, 4);
					}

					// Only this candidate keeps the unchanged copy; every other one gets at least
					// one slot altered below.
					answerIndex = GameEngine.randomRange(0, rowLength - 1);

					for (i1 = 0; i1 < rowLength; ++i1) {
						if (i1 != answerIndex) {
							// i2 serves as a retry flag: it stays 1 while the altered candidate
							// matches an earlier one.
							i2 = 1;

							while (i2 != 0) {
								// Changes one random slot to a different value for that slot,
								// possibly -1, so the candidate can never equal the template and
								// therefore never equals the answer row.
								int idx = GameEngine.randomRange(0, 3);

								int newIcon;
								do {
									newIcon = pickSlot(idx);
								} while (newIcon == original[idx]);

								candidateRows[i1][idx] = newIcon;
								i2 = 0;

								// Only earlier candidates are compared, so this keeps decoys
								// distinct from each other; a match sends the row back for one
								// more slot change on top of the previous ones.
								for (int k = 0; k < i1; ++k) {
									if (candidateRows[i1][0] == candidateRows[k][0]
											&& candidateRows[i1][1] == candidateRows[k][1]
											&& candidateRows[i1][2] == candidateRows[k][2]
											&& candidateRows[i1][3] == candidateRows[k][3]) {
										i2 = 1;
										break;
									}
								}
							}
						}
					}

					// Rejects the round if any panel lost all four icons, which operator 12 can
					// cause by sending every icon to the neighbour.
					for (i1 = 0; i1 < choiceRows.length; ++i1) {
						if (choiceRows[i1][0] == -1 && choiceRows[i1][1] == -1 && choiceRows[i1][2] == -1
								&& choiceRows[i1][3] == -1) {
							reset = true;
							break;
						}
					}

					// Likewise rejects a candidate whose slot changes left it fully empty.
					for (i1 = 0; i1 < rowLength; ++i1) {
						if (candidateRows[i1][0] == -1 && candidateRows[i1][1] == -1 && candidateRows[i1][2] == -1
								&& candidateRows[i1][3] == -1) {
							reset = true;
							break;
						}
					}
				} while (reset);

				// Cursor starts on the middle candidate, e.g. index 1 of 3 or 2 of 4.
				scrollOffset = 2;
				GameEngine.cursor = rowLength / 2;
				goToStateAndResetSlot(4);
				break;
			}
			case 4:
				// State 4 holds no logic of its own and passes straight to the input state 9.
				goToStateAndResetSlot(9);
				break;
			case 7:
			case 8:
				// States 7 and 8 show the success or failure result until GameEngine.updateResult
				// reports it done, then a new round is built.
				if (GameEngine.updateResult()) {
					goToStateAndResetSlot(3);
				}
				break;
			case 9:
				GameEngine.moveCursor(0, rowLength);

				if (GameEngine.backPressed) {
					GameEngine.handleBack(7);
				}

				// Any key in the 262176 mask confirms the candidate under the cursor, compared
				// with answerIndex.
				if ((GameEngine.keysPressed & 262176) != 0) {
					if (GameEngine.cursor == answerIndex) {
						GameEngine.submitAnswer(true);
						goToStateAndResetSlot(7);
					} else {
						GameEngine.submitAnswer(false);
						goToStateAndResetSlot(8);
					}
				}
				break;
			default:
				break;
			}
		}

		if (i == 2) {
			GameEngine.drawBackground(GameEngine.graphics, GameEngine.texts[0]);
			GameEngine.drawHeader();

			// States 0 to 2 draw pause, intro or countdown; every other state draws the panels and
			// candidates.
			if ((GameEngine.state == 2 || GameEngine.state == 1 || GameEngine.state == 0) && GameEngine.state != 7
					&& GameEngine.state != 8) {
				if (GameEngine.state == 1) {
					GameEngine.drawPause();
				} else if (GameEngine.state == 0) {
					GameEngine.drawIntro();
				} else {
					GameEngine.drawCountdown();
				}
			} else {
				drawChoicePanels();
			}

			if (GameEngine.state == 7) {
				GameEngine.drawResult(true);
			} else if (GameEngine.state == 8) {
				GameEngine.drawResult(false);
			}

			// The HUD is drawn in every state except the intro state 0.
			if (GameEngine.state > 0) {
				GameEngine.drawHud();
			}
		}

		if (i == 3) {
			// Phase 3 drops the round arrays; the init phase has to reload them before any further
			// update or draw.
			stageBreaks = null;
			stageCounts = null;
			stageSpeeds = null;
			PuzzleScreen.stageHints = null;
			stageLimits = null;
			choiceRows = null;
			choiceCounts = null;
			candidateRows = null;
			BitmapFont.collectGarbage();
		}

	}

	/**
	 * Reads a value for levelValue from parallel breakpoint and value columns. The loop stops at
	 * the first breakpoint above levelValue; past the last breakpoint the last value is returned
	 * unchanged, otherwise remapLong interpolates between the two surrounding entries with integer
	 * truncation. Example: levels {1, 10, 20}, values {2, 4, 8}, levelValue 15 stops at index 2
	 * and gives 4 + 5 * 4 / 10 = 6, while levelValue 25 gives 8. Throws on columns of unequal
	 * length or a level below the first breakpoint.
	 */
	private static byte interpolateByte(byte levelValue, byte[] levels, byte[] values) {
		if (levels.length != values.length) {
			throw new RuntimeException("Invalid Arguments");
		} else if (levelValue < levels[0]) {
			throw new RuntimeException(
					"First Level lower than specified level: " + levels[0] + " < " + levelValue);
		} else {
			int upperIndex;
			// levels[0] <= levelValue is already checked, so upperIndex ends at least at 1 and
			// upperIndex - 1 is a valid index. A level equal to a breakpoint moves past it, e.g.
			// 10 in {1, 10, 20} stops at 2 and remaps to exactly the value stored for 10.
			for (upperIndex = 0; upperIndex < levels.length
					&& levels[upperIndex] <= levelValue; ++upperIndex) {
			}

			return upperIndex == levels.length
					? values[upperIndex - 1]
					: (byte) ((int) remapLong(
							(long) levelValue,
							(long) levels[upperIndex - 1],
							(long) levels[upperIndex],
							(long) values[upperIndex - 1],
							(long) values[upperIndex]));
		}
	}

	/**
	 * Same lookup as interpolateByte for short value columns, used for the bar screen's gravity
	 * spread and the code screen's pause limit.
	 */
	private static short interpolateShort(byte levelValue, byte[] levels, short[] values) {
		if (levels.length != values.length) {
			throw new RuntimeException("Invalid Arguments");
		} else if (levelValue < levels[0]) {
			throw new RuntimeException(
					"First Level lower than specified level: " + levels[0] + " < " + levelValue);
		} else {
			int upperIndex;
			for (upperIndex = 0; upperIndex < levels.length
					&& levels[upperIndex] <= levelValue; ++upperIndex) {
			}

			return (short) (upperIndex == levels.length
					? values[upperIndex - 1]
					: (short) ((int) remapLong(
							(long) levelValue,
							(long) levels[upperIndex - 1],
							(long) levels[upperIndex],
							(long) values[upperIndex - 1],
							(long) values[upperIndex])));
		}
	}

	/**
	 * Maps value linearly from [fromStart, fromEnd] onto [toStart, toEnd]. The range test uses the
	 * sorted bounds, so a reversed source range is accepted, while the formula keeps the given
	 * order and still maps fromStart to toStart. Division truncates toward zero, e.g. 15 in [10,
	 * 20] onto [4, 9] gives 4 + 5 * 5 / 10 = 6. A value outside the range, or equal bounds,
	 * throws.
	 */
	private static long remapLong(long value, long fromStart, long fromEnd, long toStart, long toEnd) {
		long sourceStart = fromStart;
		long sourceEnd = fromEnd;
		if (fromStart > fromEnd) {
			sourceStart = fromEnd;
			sourceEnd = fromStart;
		}

		if (value >= sourceStart && value <= sourceEnd && sourceStart != sourceEnd) {
			return toStart + (value - fromStart) * (toEnd - toStart) / (fromEnd - fromStart);
		} else {
			throw new RuntimeException(
					"Invalid Arguments: " + "Value " + value + " in [" + fromStart + "," + fromEnd + "], to [" + toStart
							+ "," + toEnd + "]");
		}
	}

	// Draws one selectable cell box with the font sheet as background.
	private static void drawCell(int x, int y, int width, boolean highlighted, boolean dimmed, boolean border) {
		// Palette 11 for dimmed cells, themeIndex + 6 for the highlighted one, themeIndex
		// otherwise.
		GameEngine.fonts[15].setPalette(dimmed ? 11 : highlighted ? GameEngine.themeIndex + 6 : GameEngine.themeIndex);
		GameEngine.graphics.getClipX();
		GameEngine.graphics.getClipY();
		GameEngine.graphics.getClipWidth();
		GameEngine.graphics.getClipHeight();
		// The cell is a 41-pixel-high slice of font frame 0 drawn centred at x + 120 and cut out
		// by the clip; afterwards the clip is set to the full 240 x 320 screen, not to whatever
		// clip was in force before the call.
		GameEngine.graphics.setClip(x, y, width, 41);
		GameEngine.fonts[15].drawFrame(GameEngine.graphics, 0, x + 120, y, 0, 0, 0);
		GameEngine.graphics.setClip(0, 0, 240, 320);
		if (border) {
			// 2-pixel border in colour 15658734 around the same 41-pixel-high box.
			GameEngine.drawBorder(x, y, width, 41, 2, 15658734);
		}
	}

	/**
	 * Draws a full-width glow band of the given height centred on centerY in the theme colour,
	 * then, when text is given, wraps it within 216 pixels centred at x 120 in font 0 with palette
	 * 6.
	 */
	private static void drawTitle(String text, int centerY, int height) {
		int color = GameEngine.themeColors[GameEngine.themeIndex];
		drawGlowBox(GameEngine.graphics, color, 0, centerY - height / 2, 240, height, true);
		if (text != null) {
			GameEngine.fonts[0].setPalette(6);
			GameEngine.fonts[0].drawWrapped(GameEngine.graphics, text, 120, centerY, 216, 320, 3, true);
		}
	}

	// Returns the first count values of [start, end) in random order, or null if the range is too small.
	private static int[] pickDistinctRandom(int start, int end, int count) {
		int range;
		// Needs at least count values in the range; e.g. start 10, end 12, count 3 returns null.
		if ((range = end - start) < count) {
			return null;
		}

		int[] values = new int[range];
		int[] keys = new int[range];
		int idx = 0;

		for (int value = start; value < end; value++) {
			values[idx] = value;
			// Each value gets a random sort key from 0 to 999; masking with 2147483647 clears the
			// sign bit, so the remainder is never negative.
			keys[idx] = (GameEngine.random.nextInt() & 2147483647) % 1000;
			idx++;
		}

		boolean swapped;
		// Sorts values by their keys: each pass swaps the first out-of-order neighbour pair and
		// restarts from the front, ending when a full pass finds none. Equal keys keep their
		// relative order.
		do {
			swapped = false;
			int k = 0;
			while (k < range - 1) {
				if (keys[k] <= keys[k + 1]) {
					k++;
					continue;
				}

				int temp = values[k];
				values[k] = values[k + 1];
				values[k + 1] = temp;
				temp = keys[k];
				keys[k] = keys[k + 1];
				keys[k + 1] = temp;
				swapped = true;
				break;
			}
		} while (swapped);

		// Takes the first count values of the shuffled order; with count equal to end - start the
		// result is a full permutation, e.g. of 0..4 for (0, 5, 5).
		int[] result = new int[count];

		for (idx = 0; idx < count; ++idx) {
			result[idx] = values[idx];
		}

		return result;
	}

	/**
	 * Draws a translucent solid box.
	 *
	 * @param graphics Graphics context
	 * @param color    Color (0xRRGGBB)
	 * @param x        X position
	 * @param y        Y position
	 * @param width    Width
	 * @param height   Height
	 * @param style    not used
	 */
	static void drawTranslucentBox(Graphics graphics, int color, int x, int y, int width, int height, int style) {
		// One ARGB int per pixel, row-major with width as the scan length.
		int[] pixels = new int[width * height];

		for (int col = 0; col < width; ++col) {
			for (int row = 0; row < height; ++row) {
				// alpha 127: half transparent
				pixels[row * width + col] = color & 16777215 | 127 << 24;
			}
		}

		// The last drawRGB argument must be true for the alpha byte to be blended rather than
		// ignored.
		drawArgbPixels(graphics, pixels, 0, width, x, y, width, height, true);
	}

	/**
	 * Draws a translucent box that fades out towards its left and right edges.
	 *
	 * @param graphics     Graphics context
	 * @param color        Color (0xRRGGBB)
	 * @param x            X position
	 * @param y            Y position
	 * @param width        Width
	 * @param height       Height
	 * @param processAlpha not used
	 */
	static void drawGlowBox(Graphics graphics, int color, int x, int y, int width, int height, boolean processAlpha) {

		int[] pixels = new int[width * height];
		// Alpha falls off with the square of the distance from the middle column: 255 - d * d *
		// 255 / (half * half). With width 240, half is 120, so column 120 gets 255, column 60 gets
		// 255 - 63 = 192 and column 0 gets 0.
		int half = width / 2;
		int halfSquare = half * half;

		for (int col = 0; col < width; ++col) {
			for (int row = 0; row < height; ++row) {
				int idx = row * width + col;
				int distance = Math.abs(col - half);
				// Subtraction binds before the shift, so the whole alpha value lands in the top
				// byte, and & binds before |, so only the RGB bits of color are kept below it.
				pixels[idx] = color & 16777215 | 255 - distance * distance * 255 / halfSquare << 24;
			}
		}

		drawArgbPixels(graphics, pixels, 0, width, x, y, width, height, true);
	}

	private static void drawArgbPixels(Graphics graphics, int[] pixels, int offset, int scanLength, int x, int y,
			int width, int height, boolean processAlpha) {
		// Forwards to Graphics.drawRGB starting at array offset 0 with alpha processing on.
		graphics.drawRGB(pixels, 0, scanLength, x, y, width, height, true);
	}

	/**
	 * Per layout, {columns, rows} pairs in ascending order of cell count columns * rows. Layout 0
	 * covers 2 to 20 cells, matching the frame choices in drawColorGrid case 0; layout 1 covers 2,
	 * 4, 8 and 16; layout 2 covers 4 and 16.
	 */
	private static int[][][] levelDefinitions = new int[][][] {
			{ { 2, 1 }, { 3, 1 }, { 2, 2 }, { 5, 1 }, { 3, 2 }, { 4, 2 }, { 3, 3 }, { 5, 2 },
					{ 4, 3 }, { 7, 2 }, { 5, 3 }, { 4, 4 }, { 9, 2 }, { 10, 2 } },
			{ { 2, 1 }, { 4, 1 }, { 8, 1 }, { 16, 1 } },
			{ { 4, 1 }, { 16, 1 } } };

	/**
	 * Pattern-screen difficulty columns, 99 bytes each: mixLevels holds breakpoints and the other
	 * six per-level values for the layout count, cell limit, colour count, choice count and the
	 * two counts of decoys sharing a numerator or a denominator.
	 */
	private static byte[] mixLevels;

	private static byte[] mixCounts;
	private static byte[] mixSpeeds;
	private static byte[] mixTimes;
	private static byte[] mixChances;
	private static byte[] mixPenalties;
	private static byte[] mixBonus;

	/**
	 * Six RGB colours; the low byte of each cellValues entry indexes this array.
	 */
	private static int[] paletteColors = new int[] { 16711680, 65280, 255, 16776960, 16711935, 16744448 };
	/**
	 * Blocks of the pattern, each packed as unit count << 8 | colour index; 20 entries cover the
	 * largest layout, 10 x 2.
	 */
	private static int[] cellValues;
	/**
	 * cellCount is the number of used entries in cellValues and totalLength the sum of their unit
	 * counts, equal to the chosen layout's columns * rows.
	 */
	private static int cellCount;
	private static int totalLength;
	/**
	 * Layout row of levelDefinitions used this round; it advances by one each round, wrapping at
	 * the count read from mixCounts.
	 */
	private static int levelIndex;
	/**
	 * The chosen {columns, rows} pair; remainingLength below is its cell count.
	 */
	private static int[] currentPair;
	private static int remainingLength;
	/**
	 * Index of the block whose unit count is the numerator of the correct fraction.
	 */
	private static int targetIndex;
	/**
	 * Position in the item row that holds the correct fraction, passed to GameEngine.checkChoice.
	 */
	private static int hintIndex;
	/**
	 * Fraction currently being generated; isValidFraction and reduceFraction read and rewrite
	 * these.
	 */
	private static int numerator;
	private static int denominator;
	/**
	 * The correct fraction before reduction: the target block's count over totalLength.
	 */
	private static int prevNumerator;
	private static int prevDenominator;
	/**
	 * Upper limit on the layout's cell count for this round.
	 */
	private static int targetLength;
	private static byte colorCount;
	private static byte choiceCount;
	/**
	 * How many decoys still to be generated reuse the correct numerator, and after those how many
	 * reuse its denominator; both are decremented as decoys are made.
	 */
	private static byte sameNumeratorCount;
	private static byte sameDenominatorCount;

	/**
	 * Runs the pattern screen for phase i (0 init, 1 update, 2 draw, 3 release). Update state 3
	 * fills a grid layout with coloured blocks, picks one block and offers choiceCount fractions
	 * of which the one at hintIndex equals that block's share of the grid; state 9 reads the
	 * cursor and select key. Drawing shows the grid, a prompt naming the block colour and the
	 * fraction row via drawItemRow.
	 */
	public static void runPatternScreen(int i) {
		if (i == 0) {
			GameEngine.vars = new int[9];
			GameEngine.initRound();

			try {
				// Seven 99-byte columns stored back to back from offset 7062.
				mixLevels = ResourceReader.readBytes("/levels.dat", 7062, 99);
				mixCounts = ResourceReader.readBytes("/levels.dat", 7161, 99);
				mixSpeeds = ResourceReader.readBytes("/levels.dat", 7260, 99);
				mixTimes = ResourceReader.readBytes("/levels.dat", 7359, 99);
				mixChances = ResourceReader.readBytes("/levels.dat", 7458, 99);
				mixPenalties = ResourceReader.readBytes("/levels.dat", 7557, 99);
				mixBonus = ResourceReader.readBytes("/levels.dat", 7656, 99);
			} catch (Exception e) {
				throw new RuntimeException("levels.dat not found");
			}

			GameEngine.vars[0] = 0;
			cellValues = new int[20];
			GameEngine.setupScreen(2, 0);
			CountdownScene.start();
		}

		if (i == 1) {
			GameEngine.state = GameEngine.nextState;
			tickCount++;
			if (GameEngine.state != 1) {
				if (GameEngine.checkPause(true)) {
					GameEngine.nextState = 1;
					GameEngine.state = 1;
					GameEngine.vars[3] = 0;
					GameEngine.setSoftKeys(-5, -5);
					GameEngine.onPause();
				}
				GameEngine.updateCommon();
			}

			switch (GameEngine.state) {
			case 0:
				if (GameEngine.updateIntro()) {
					goToStateAndResetTicks(2);
				}
				break;
			case 1:
				GameEngine.vars[3] = (int) (GameEngine.vars[3] + GameEngine.frameTime);
				if (GameEngine.vars[3] >= 1500 || (GameEngine.keysPressed | GameEngine.keysHeld) != 0) {
					GameEngine.resumeGame();
				}
				break;
			case 2:
				if (GameEngine.updateCountdown()) {
					goToStateAndResetTicks(3);
				}
				break;
			case 3: {
				GameEngine.roundTicks = 0;
				GameEngine.vars[2] = GameEngine.level * 9 / 100;
				cellCount = 0;
				totalLength = 0;
				PuzzleScreen.resetCounters();
				hintIndex = -1;

				// Advances the layout once per round; with a count of 3 the rows go 1, 2, 0, 1 and
				// so on, and a count of 1 keeps layout 0.
				levelIndex = (levelIndex + 1)
						% interpolateByte((byte) (GameEngine.level + 1), mixLevels, mixCounts);
				targetLength = interpolateByte(
						(byte) (GameEngine.level + 1),
						mixLevels,
						PuzzleScreen.mixSpeeds);
				colorCount = interpolateByte((byte) (GameEngine.level + 1), mixLevels, mixTimes);
				choiceCount = interpolateByte((byte) (GameEngine.level + 1), mixLevels, mixChances);
				sameNumeratorCount = interpolateByte((byte) (GameEngine.level + 1), mixLevels, mixPenalties);
				sameDenominatorCount = interpolateByte((byte) (GameEngine.level + 1), mixLevels, mixBonus);

				// Caps the colour count at the six entries of paletteColors, since each block
				// needs a distinct colour.
				if (colorCount > paletteColors.length) {
					colorCount = (byte) paletteColors.length;
				}

				// Finds the first pair whose cell count exceeds targetLength and steps back one to
				// the largest pair that fits. Example: layout 1 with targetLength 10 stops at {16,
				// 1} and takes {8, 1}. If no pair exceeds the limit the last pair is used, and if
				// the first already does it is used anyway.
				int i1 = 0;
				while (i1 < levelDefinitions[levelIndex].length) {
					currentPair = levelDefinitions[levelIndex][i1];
					remainingLength = currentPair[0] * currentPair[1];
					if (remainingLength > targetLength) {
						break;
					}

					i1++;
				}

				if (i1 > 0) {
					i1--;
				}

				currentPair = levelDefinitions[levelIndex][i1];
				remainingLength = currentPair[0] * currentPair[1];

				// Bit mask of colour indices already given to a block, so no two blocks share a
				// colour.
				long usedColors = 0;
				int remaining = remainingLength;
				int placed = 0;
				// Splits the cells into blocks. While colours remain, a block takes a random 1 to
				// remaining - 1 units, leaving units for later blocks; the block with the last
				// allowed colour, or a single remaining unit, takes the rest. Example with 8 units
				// and 3 colours: 3, then 4, then the last 1. The loop therefore ends after at most
				// colorCount blocks.
				while (remaining > 0) {
					int numChars;

					int cIndex;
					// Redraws both colour and size until the colour is unused; the size is
					// recomputed on each retry.
					do {
						cIndex = (GameEngine.random.nextInt() & 2147483647) % (colorCount - 1 + 1);

						if (placed == colorCount - 1 && remaining > 0) {
							numChars = remaining;
						} else if (remaining == 1) {
							numChars = 1;
						} else {
							numChars = (GameEngine.random.nextInt() & 2147483647) % (remaining - 1 - 1 + 1) + 1;
						}
					} while ((usedColors & 1 << cIndex) != 0);

					placed++;
					// Packs units << 8 | colour index, read back by >> 8 and by paletteColor.
					cellValues[cellCount++] = numChars << 8 | cIndex;
					totalLength += numChars;
					remaining -= numChars;
					usedColors |= (long) (1 << cIndex);
				}

				// Target fraction: cells of the chosen colour over all cells.
				targetIndex = (GameEngine.random.nextInt() & 2147483647) % (cellCount - 1 + 1);
				long usedChoices = 0;
				hintIndex = -1;
				// Correct answer before reduction, e.g. blocks of 3, 4 and 1 units with target
				// block 1 give 4/8.
				prevNumerator = cellValues[targetIndex] >> 8;
				prevDenominator = totalLength;

				// Gap that spreads choiceCount cells of width 30 over the 240-pixel row; e.g. 4
				// choices give (240 - 126) / 5 - 3 = 19. A non-positive result becomes 1.
				int cellGapX = (240 - (choiceCount * 30 + 6)) / (choiceCount + 1) - 3;

				// Layout fields read by drawItemRow: cells 30 x 41 at y 250, alignMode 0 centres
				// the row horizontally, and layoutMode 2 draws left and right arrows beside it.
				originY = 250;
				originX = 0;
				cellWidth = 30;
				cellHeight = 41;
				cellGap = cellGapX > 0 ? cellGapX : 1;
				fillColorA = 65280;
				fillColorB = 3234923;
				fillColorC = 4622781;
				fillColorD = 12969983;
				rowOffset = 0;
				alignMode = 0;
				normalFont = GameEngine.fonts[3];
				idleColor = 4;
				highlightFont = GameEngine.fonts[3];
				activeColor = 4;
				currentFont = GameEngine.fonts[3];
				currentColor = 4;
				layoutMode = 2;
				resetCounters();

				// Builds choiceCount fractions in item order; the first random slot becomes
				// hintIndex, and the item built at that position gets the correct fraction while
				// every other one gets a decoy.
				for (i1 = 0; i1 < choiceCount; i1++) {
					int slot;
					do {
						slot = (GameEngine.random.nextInt() & 2147483647) % (choiceCount - 1 + 1);
					} while ((usedChoices & 1 << slot) != 0);

					usedChoices |= (long) (1 << slot);

					if (hintIndex == -1) {
						hintIndex = slot;
					}

					if (i1 != hintIndex) {
						int count;
						// The post-decrement uses up one count per decoy, so the first decoys
						// share the numerator, the next ones share the denominator and the rest
						// vary both.
						if (sameNumeratorCount-- > 0) {
							numerator = prevNumerator;
							count = 1;

							do {
								// Denominator drawn from 2 to totalLength + count, where count
								// grows on each retry; e.g. totalLength 8 first tries 2 to 9, then
								// 2 to 10, so the loop can reach new values when the small ones
								// are used up.
								denominator = (GameEngine.random.nextInt() & 2147483647) % (totalLength + count - 2 + 1) + 2;
								count++;
							} while (denominator == prevDenominator
									|| !isValidFraction(true));
						} else if (sameDenominatorCount-- > 0) {
							denominator = prevDenominator;
							count = 1;

							do {
								// Numerator drawn from 1 to totalLength + count, widening by one
								// on each retry like the denominator.
								numerator = (GameEngine.random.nextInt() & 2147483647) % (totalLength + count - 1 + 1) + 1;
								count++;
							} while (numerator == prevNumerator
									|| !isValidFraction(true));
						} else {
							// A decoy that varies both parts must differ from the correct
							// numerator and denominator and pass isValidFraction, which also
							// reduces it from level 50 on.
							count = 1;

							do {
								numerator = (GameEngine.random.nextInt() & 2147483647) % (totalLength + count - 1 + 1) + 1;
								denominator = (GameEngine.random.nextInt() & 2147483647) % (totalLength + count - 2 + 1) + 2;

								count++;
							} while (numerator == prevNumerator
									|| denominator == prevDenominator
									|| !isValidFraction(true));
						}
					} else {
						// The correct item keeps the target fraction, reduced only from level 50
						// on, e.g. 4/8 shown as 1/2.
						numerator = prevNumerator;
						denominator = prevDenominator;
						reduceFraction();
					}

					int packedNumerator = numerator;
					int packedDenominator = denominator;
					PuzzleScreen.itemLabels[PuzzleScreen.itemCount] = null;
					itemKinds[itemCount] = 3;
					// Packed as numerator << 8 | denominator; drawItemRow and isValidFraction
					// unpack it with >> 8 and & 255.
					itemValues[itemCount] = packedNumerator << 8 | packedDenominator;
					itemCount++;
				}

				// Cursor starts at the middle item, e.g. index 2 of 5.
				GameEngine.cursor = choiceCount >> 1;
				goToStateAndResetTicks(9);
				break;
			}
			case 4:
				goToStateAndResetTicks(9);
				break;
			case 7:
			case 8:
				if (GameEngine.updateResult()) {
					goToStateAndResetTicks(3);
				}
				break;
			case 9:
				if (GameEngine.backPressed) {
					GameEngine.handleBack(7);
				}

				GameEngine.moveCursor(0, choiceCount);
				if ((GameEngine.keysPressed & 262176) != 0) {
					if (GameEngine.checkChoice(hintIndex)) {
						goToStateAndResetTicks(7);
					} else {
						goToStateAndResetTicks(8);
					}
				}
				break;
			default:
				break;
			}
		}

		if (i == 2) {
			GameEngine.drawBackground(GameEngine.graphics, GameEngine.texts[1]);
			GameEngine.drawHeader();

			// States 0 to 2 show pause, intro or countdown; every other state draws the grid,
			// prompt and fraction row.
			if (GameEngine.state != 2 && GameEngine.state != 1 && GameEngine.state != 0 || GameEngine.state == 7
					|| GameEngine.state == 8) {
				drawColorGrid();

				GameEngine.fonts[0].setPalette(6);
				String targetRowPrompt = GameEngine.texts[250];
				// The RGB value of the target block picks the colour name from texts 269 to 274,
				// wrapped between '^' with a per-colour hex code and '^6'; an unmatched colour
				// yields '???'.
				int pairHighlightColor = paletteColor(cellValues[targetIndex]);
				StringBuffer text;
				switch (pairHighlightColor) {
				case 255:
					text = new StringBuffer()
							.append("^")
							.append(Integer.toHexString(2))
							.append(GameEngine.texts[271])
							.append("^")
							.append(Integer.toHexString(6));
					break;
				case 65280:
					text = new StringBuffer()
							.append("^")
							.append(Integer.toHexString(12))
							.append(GameEngine.texts[270])
							.append("^")
							.append(Integer.toHexString(6));
					break;
				case 16711680:
					text = new StringBuffer()
							.append("^")
							.append(Integer.toHexString(10))
							.append(GameEngine.texts[269])
							.append("^")
							.append(Integer.toHexString(6));
					break;
				case 16711935:
					text = new StringBuffer()
							.append("^")
							.append(Integer.toHexString(3))
							.append(GameEngine.texts[272])
							.append("^")
							.append(Integer.toHexString(6));
					break;
				case 16744448:
					text = new StringBuffer()
							.append("^")
							.append(Integer.toHexString(5))
							.append(GameEngine.texts[274])
							.append("^")
							.append(Integer.toHexString(6));
					break;
				case 16776960:
					text = new StringBuffer()
							.append("^")
							.append(Integer.toHexString(4))
							.append(GameEngine.texts[273])
							.append("^")
							.append(Integer.toHexString(6));
					break;
				default:
					text = new StringBuffer().append("???");
				}

				// The coloured name replaces %1 in prompt text 250.
				String titlePrompt = GameEngine.replace(targetRowPrompt, "%1", text.toString());
				drawTitle(titlePrompt, 231 - 16, 19);

				drawItemRow(false);
			} else if (GameEngine.state == 1) {
				GameEngine.drawPause();
			} else if (GameEngine.state == 0) {
				GameEngine.drawIntro();
			} else {
				GameEngine.drawCountdown();
			}

			if (GameEngine.state == 7) {
				GameEngine.drawResult(true);
			} else if (GameEngine.state == 8) {
				GameEngine.drawResult(false);
			}

			if (GameEngine.state > 0) {
				GameEngine.drawHud();
			}
		}

		if (i == 3) {
			// Phase 3 drops the pattern tables and blocks; the item arrays are kept.
			cellValues = null;
			mixLevels = null;
			mixCounts = null;
			PuzzleScreen.mixSpeeds = null;
			mixTimes = null;
			mixChances = null;
			PuzzleScreen.mixPenalties = null;
			mixBonus = null;
			BitmapFont.collectGarbage();
		}

	}

	/**
	 * Converts one of the six palette RGB values to the sprite palette number used when drawing
	 * its blocks; any other value throws.
	 */
	private static int colorToIndex(int color) {
		switch (color) {
		case 255:
			return 2;
		case 65280:
			return 1;
		case 16711680:
			return 0;
		case 16711935:
			return 5;
		case 16744448:
			return 4;
		case 16776960:
			return 3;
		default:
			throw new RuntimeException("Invalid color: " + color);
		}
	}

	/**
	 * Euclid's algorithm by repeated remainders; gcd(4, 8) runs 4,8 to 8,4 to 4,0 and returns 4,
	 * and gcd(x, 0) returns x.
	 */
	private static int gcd(int x, int y) {
		while (y != 0) {
			int temp = x % y;
			x = y;
			y = temp;
		}
		return x;
	}

	private static void reduceFraction() {
		// Divides both parts by their gcd, e.g. 6/8 becomes 3/4, but only from level 50 on; below
		// that fractions are shown unreduced.
		if (GameEngine.level >= 50) {
			int g = gcd(numerator, denominator);
			numerator /= g;
			denominator /= g;
		}
	}

	/**
	 * Looks up the RGB colour of a packed block from its low byte.
	 */
	private static int paletteColor(int index) {
		return paletteColors[index & 255];
	}

	/**
	 * Draws the blocks of cellValues for the current layout, colouring each unit by its block.
	 * Layout 0 places unit sprites on a grid of currentPair[0] columns from (54, 45) with the
	 * frame chosen by totalLength; layouts 1 and 2 draw numbered pieces of one composite sprite
	 * centred at (120, 111), counting units across all blocks.
	 */
	private static void drawColorGrid() {
		int animCelId = 0;
		int col;
		int pal;
		switch (levelIndex) {
		case 0:
			GameEngine.graphics.setClip(0, 0, 240, 320);
			// Sprite frame for the total unit count; every count in layout 0 of levelDefinitions
			// has a case.
			switch (totalLength) {
			case 2:
				animCelId = 0;
				break;
			case 3:
				animCelId = 2;
				break;
			case 4:
				animCelId = 1;
				break;
			case 5:
				animCelId = 8;
				break;
			case 6:
				animCelId = 3;
				break;
			case 8:
				animCelId = 5;
				break;
			case 9:
				animCelId = 4;
				break;
			case 10:
				animCelId = 9;
				break;
			case 12:
				animCelId = 6;
				break;
			case 14:
				animCelId = 11;
				break;
			case 15:
				animCelId = 10;
				break;
			case 16:
				animCelId = 7;
				break;
			case 18:
				animCelId = 12;
				break;
			case 20:
				animCelId = 13;
			}

			int cellCounter = 0;

			// cellCounter runs over all units in block order, so a unit's grid position is counter
			// % columns and counter / columns; e.g. with 3 columns unit 4 sits in column 1, row 1.
			for (col = 0; col < cellCount; col++) {
				pal = cellValues[col] >> 8;
				GameEngine.sprites[1].setPalette(colorToIndex(paletteColor(cellValues[col])));

				for (int j = 0; j < pal; j++) {
					GameEngine.sprites[1].drawFrame(
							GameEngine.graphics,
							animCelId,
							54 + cellCounter % currentPair[0] * GameEngine.sprites[1].frameWidth(animCelId),
							45 + cellCounter / currentPair[0] * GameEngine.sprites[1].frameHeight(animCelId),
							0,
							0,
							0);
					cellCounter++;
				}
			}
			break;
		case 1:
			GameEngine.graphics.setClip(0, 0, 240, 320);
			int pieceSet = 0;
			// Piece set for 4, 8 or 16 units; the piece number col is the running unit number
			// across blocks.
			switch (totalLength) {
			case 4:
				pieceSet = 0;
				break;
			case 8:
				pieceSet = 1;
				break;
			case 16:
				pieceSet = 2;
			}

			col = 0;
			if (totalLength > 2) {
				for (pal = 0; pal < cellCount; pal++) {
					int length = cellValues[pal] >> 8;
					GameEngine.sprites[0].setPalette(colorToIndex(paletteColor(cellValues[pal])));

					for (int piece = 0; piece < length; piece++) {
						GameEngine.sprites[0].drawPiece(GameEngine.graphics, pieceSet, col, 120, 111, 0, 0, 0);
						col++;
					}
				}
			} else {
				// With two or fewer units the four pieces of set 0 are drawn in pairs, the first
				// pair in the colour of block 0 and the second in the colour of block 1.
				GameEngine.sprites[0].setPalette(colorToIndex(paletteColor(cellValues[0])));
				GameEngine.sprites[0].drawPiece(GameEngine.graphics, 0, 0, 120, 111, 0, 0, 0);
				GameEngine.sprites[0].drawPiece(GameEngine.graphics, 0, 1, 120, 111, 0, 0, 0);
				GameEngine.sprites[0].setPalette(colorToIndex(paletteColor(cellValues[1])));
				GameEngine.sprites[0].drawPiece(GameEngine.graphics, 0, 2, 120, 111, 0, 0, 0);
				GameEngine.sprites[0].drawPiece(GameEngine.graphics, 0, 3, 120, 111, 0, 0, 0);
			}
			break;
		case 2:
			GameEngine.graphics.setClip(0, 0, 240, 320);
			// Frame 0 for 4 units and 1 for 16, the two counts of layout 2.
			switch (totalLength) {
			case 4:
				animCelId = 0;
				break;
			case 16:
				animCelId = 1;
			}

			col = 0;

			for (pal = 0; pal < cellCount; pal++) {
				int length = cellValues[pal] >> 8;
				GameEngine.sprites[2].setPalette(colorToIndex(paletteColor(cellValues[pal])));

				for (int piece = 0; piece < length; piece++) {
					GameEngine.sprites[2].drawPiece(GameEngine.graphics, animCelId, col, 120, 111, 0, 0, 0);
					col++;
				}
			}
		}

	}

	/**
	 * Accepts the current numerator/denominator as a decoy only if it is not a whole number, not
	 * equal in value to the correct fraction, and not equal in value or packed form to an item
	 * already in the row. Value comparisons use fixedDivide, so 2/4 and 4/8 count as equal. Before
	 * the row check it reduces the fraction in place from level 50 on, so the caller stores the
	 * reduced form.
	 */
	private static boolean isValidFraction(boolean flag) {
		boolean valid = true;
		if (numerator == denominator) {
			valid = false;
		} else if (numerator % denominator == 0) {
			valid = false;
		} else if (fixedDivide(numerator, denominator) == fixedDivide(prevNumerator, prevDenominator)) {
			valid = false;
		} else {
			reduceFraction();
			int n = numerator;
			int d = denominator;
			// n << 8 is an int shift widened to long, matching how items are packed in itemValues.
			long packed = n << 8 | d;
			boolean contains = false;

			for (int i = 0; i < itemCount; i++) {
				if (fixedDivide(n, d) == fixedDivide((int) (itemValues[i] >> 8), (int) (itemValues[i] & 255L))) {
					contains = true;
					break;
				}

				if (itemValues[i] == packed) {
					contains = true;
					break;
				}
			}

			if (contains) {
				valid = false;
			}
		}

		return valid;
	}

	/**
	 * objectCount through velocityRange are reloaded from the level tables at every round setup,
	 * so their initial values matter only before the first round.
	 */
	private static int objectCount = 2;
	private static int jitterRange = 20;
	private static int startPosition = 10;
	private static int peakOffset = 80;
	/**
	 * Base gravity in 16.16 fixed point; the initial 4194304 is 64 << 16.
	 */
	private static int baseVelocity = 4194304;
	private static int velocityRange = 10;
	/**
	 * Per-tick scale in thousandths applied to speeds and gravity: each step adds value * 62 /
	 * 1000.
	 */
	private static int speedFactor = 62;
	/**
	 * fastestIndex is the object whose key press counts as correct; alertIndex is a wrongly
	 * pressed object, blinked in palettes 2 and 3.
	 */
	private static int fastestIndex = -1;
	private static int alertIndex = -1;

	/**
	 * Bar-screen value columns matching levelTable; speedTable holds the spread added to each
	 * object's gravity.
	 */
	private static byte[] angleLevels;
	private static byte[] angleSpeeds;
	private static byte[] angleRanges;
	private static byte[] angleBonus;
	private static short[] speedTable;

	/**
	 * Runs the bar screen for phase i (0 init, 1 update, 2 draw, 3 release). Update state 3 spawns
	 * objects with random position, jump height and sideways speed, and variant decides which
	 * object is the right one; state 4 moves them with updateSprites until the player presses the
	 * key tied to one object's colour. Per-object data lives in GameEngine.vars at bases 3, 12,
	 * 21, 30, 39, 48, 57, 66, 75, 84, 93, 102 and 111, nine slots apart.
	 */
	public static void runBarScreen(int i) {
		if (i == 0) {
			GameEngine.vars = new int[120];
			short[] levelTableShorts = null;

			try {
				// Byte columns of 98 entries from offset 0; the two short columns take 196 bytes
				// each, so they start at 490 and 686.
				levelTable = ResourceReader.readBytes("/levels.dat", 0, 98);
				angleLevels = ResourceReader.readBytes("/levels.dat", 98, 98);
				angleSpeeds = ResourceReader.readBytes("/levels.dat", 196, 98);
				angleRanges = ResourceReader.readBytes("/levels.dat", 294, 98);
				angleBonus = ResourceReader.readBytes("/levels.dat", 392, 98);
				levelTableShorts = ResourceReader.readShorts("/levels.dat", 490, 98);
				speedTable = ResourceReader.readShorts("/levels.dat", 686, 98);
			} catch (Exception e) {
			}

			// Base gravity per breakpoint, widened to 16.16 fixed point.
			levelScales = new int[levelTableShorts.length];

			for (int k = 0; k < levelTableShorts.length; k++) {
				levelScales[k] = levelTableShorts[k] << 16;
			}

			BitmapFont.collectGarbage();
			GameEngine.initRound();
			GameEngine.vars[0] = 0;
			GameEngine.setupScreen(2, 0);
			CountdownScene.start();
		}

		if (i == 1) {
			tickCount++;
			GameEngine.state = GameEngine.nextState;

			if (GameEngine.state != 1) {
				if (GameEngine.checkPause(true)) {
					GameEngine.nextState = 1;
					GameEngine.state = 1;
					GameEngine.vars[1] = 0;
					GameEngine.setSoftKeys(-5, -5);
					GameEngine.onPause();
				}

				GameEngine.updateCommon();
			}

			switch (GameEngine.state) {
			case 0:
				if (GameEngine.updateIntro()) {
					GameEngine.nextState = 2;
				}
				break;
			case 1:
				GameEngine.vars[1] = (int) (GameEngine.vars[1] + GameEngine.frameTime);
				if (GameEngine.vars[1] >= 1500 || (GameEngine.keysPressed | GameEngine.keysHeld) != 0) {
					GameEngine.resumeGame();
				}
				break;
			case 2:
				if (GameEngine.updateCountdown()) {
					GameEngine.nextState = 3;
				}
				break;
			case 3: {
				// Scales the level to the 98-entry tables, e.g. level 50 gives 50 * 98 / 100 + 1 =
				// 50.
				byte levelValue = (byte) (GameEngine.level * angleLevels.length / 100 + 1);
				objectCount = interpolateByte(levelValue, levelTable, angleLevels);
				jitterRange = interpolateByte(levelValue, levelTable, angleSpeeds);
				startPosition = interpolateByte(levelValue, levelTable, angleRanges);
				peakOffset = interpolateByte(levelValue, levelTable, angleBonus);

				// Same lookup as interpolateByte, written out because levelScales holds int
				// values.
				if (levelTable.length != levelScales.length) {
					throw new RuntimeException("Invalid Arguments");
				}
				if (levelValue < levelTable[0]) {
					throw new RuntimeException(
							"First Level lower than specified level: " + levelTable[0] + " < " + levelValue);
				}
				int upperIndex;
				for (upperIndex = 0; upperIndex < levelTable.length
						&& levelTable[upperIndex] <= levelValue; ++upperIndex) {
				}
				baseVelocity = upperIndex == levelTable.length
						? levelScales[upperIndex - 1]
						: (int) remapLong(levelValue, levelTable[upperIndex - 1], levelTable[upperIndex],
								levelScales[upperIndex - 1], levelScales[upperIndex]);

				// Spread of extra gravity per object, in whole units.
				velocityRange = interpolateShort(levelValue, levelTable, speedTable);
				if (levelValue >= 25) {
					GameEngine.random.nextInt();
				}

				// Mode 1 draws variant 0 to 3 directly or, on a 4, 4 plus 0 to 4, giving a colour
				// variant 4 to 8 with at most five objects; above level 89 variants 2 and 3 are
				// redrawn. Other modes use variant 0, or from level value 25 on variant 0 or 1 at
				// random.
				if (GameEngine.gameMode == 1) {
					do {
						variant = GameEngine.randomRange(0, 4);
						if (variant == 4) {
							variant += GameEngine.randomRange(0, 4);
							objectCount = Math.min(objectCount, 5);
						}
					} while (GameEngine.level > 89 && (variant == 2 || variant == 3));
				} else if (levelValue >= 25) {
					variant = GameEngine.randomRange(0, 1) == 0 ? 0 : 1;
				} else {
					variant = 0;
				}

				lockedIndex = -1;
				int count = objectCount;
				GameEngine.vars[2] = count;
				int upper;
				// Heights are drawn from startPosition up to 90 % of peakOffset, but the range is
				// widened to at least count + 1 values so pickDistinctRandom cannot return null;
				// e.g. peakOffset 80 gives an exclusive bound of 73.
				if ((upper = peakOffset * 90 / 100 + 1) < startPosition + count + 1) {
					upper = startPosition + count + 1;
				}

				int[] heights = pickDistinctRandom(startPosition, upper, count);

				int k;
				for (k = 0; k < count; k++) {
					// Negative heights lower the launch speed below 130 and positive ones raise it
					// above.
					if ((GameEngine.random.nextInt() & 2147483647) % 1000 > 500) {
						heights[k] = -heights[k];
					}
				}

				for (k = 0; k < count; k++) {
					// Gravity per object: base plus a random whole number from 0 to velocityRange
					// - 1, shifted into 16.16.
					GameEngine.vars[k + 111] = baseVelocity
							+ ((GameEngine.random.nextInt() & 2147483647) % velocityRange << 16);
				}

				int tallest = -1;
				int tallestSquare = -9999;

				// The object with the largest height magnitude gets exactly peakOffset, keeping
				// its sign.
				for (k = 0; k < count; k++) {
					if (heights[k] * heights[k] > tallestSquare) {
						tallest = k;
						tallestSquare = heights[k] * heights[k];
					}
				}

				if (heights[tallest] > 0) {
					heights[tallest] = peakOffset;
				} else {
					heights[tallest] = -peakOffset;
				}

				// vars per object: 3 x, 12 y, 21 x speed, 30 y speed, 39 animation, 48 frame,
				// 75 wave step, 84 kind, 102 colour, 111 gravity
				for (k = 0; k < count; k++) {
					// x between 24 and 215, inside the 24 to 216 band in which updateSprites
					// bounces objects.
					int x = (GameEngine.random.nextInt() & 2147483647) % 192 + 24;
					int kind = (GameEngine.random.nextInt() & 2147483647) % 1000 < 500 ? 0 : 1;
					int fixedX = x << 16;
					// y starts at 132 in 16.16; vars[57] and vars[66] keep copies of the start y
					// and of the launch speed.
					int fixedY = 132 << 16;

					GameEngine.vars[k + 3] = fixedX;
					GameEngine.vars[k + 12] = fixedY;
					GameEngine.vars[k + 57] = fixedY;
					if (jitterRange > 0) {
						GameEngine.vars[k + 21] = GameEngine.randomRange(-jitterRange, jitterRange) << 16;
					} else {
						GameEngine.vars[k + 21] = 0;
					}

					// Launch speed (130 + height) << 16: the addition binds before the shift, e.g.
					// height -80 gives 50 << 16.
					GameEngine.vars[k + 30] = 130 + heights[k] << 16;
					GameEngine.vars[k + 66] = GameEngine.vars[k + 30];
					GameEngine.vars[k + 84] = kind;
					GameEngine.vars[k + 75] = 0;
					GameEngine.vars[k + 93] = 0;
					// Idle animation 2 for kind 0 and 0 for kind 1; drawSpriteRow returns to these
					// after another animation ends.
					if (GameEngine.vars[k + 84] == 0) {
						GameEngine.vars[k + 39] = 2;
					} else {
						GameEngine.vars[k + 39] = 0;
					}

					GameEngine.vars[k + 48] = 0;
				}

				GameEngine.nextState = 4;
				GameEngine.state = 4;
				scrambleActive = false;
				// setupSprites needs vars[2], the speeds, gravities and kinds set above, and
				// variant.
				setupSprites();
				GameEngine.roundTicks = 0;
				GameEngine.nextState = 4;
				// No object is highlighted until an answer is given.
				answerValue = -1;
				alertIndex = -1;
				break;
			}
			case 4:
				if (GameEngine.backPressed) {
					GameEngine.handleBack(5);
				}

				// Objects move only in state 4 and the result states 5 and 6; a press in state 4
				// moves on to 5 or 6.
				updateSprites();
				break;
			case 5:
			case 6:
				updateSprites();
				if (GameEngine.updateResult()) {
					GameEngine.nextState = 3;
				}
				break;
			default:
				break;
			}
		}

		if (i == 2) {
			GameEngine.drawBackground(GameEngine.graphics, GameEngine.texts[3]);
			GameEngine.drawHeader();

			// The paused state still draws the objects behind the pause overlay; intro and
			// countdown do not.
			if ((GameEngine.state == 2 || GameEngine.state == 1 || GameEngine.state == 0) && GameEngine.state != 5
					&& GameEngine.state != 6) {
				if (GameEngine.state == 1) {
					drawSpriteRow();
					GameEngine.drawPause();
				} else if (GameEngine.state == 0) {
					GameEngine.drawIntro();
				} else {
					GameEngine.drawCountdown();
				}
			} else {
				drawSpriteRow();
			}

			if (GameEngine.state == 5) {
				GameEngine.drawResult(true);
			} else if (GameEngine.state == 6) {
				GameEngine.drawResult(false);
			}

			if (GameEngine.state > 0) {
				GameEngine.drawHud();
			}
		}

		if (i == 3) {
			levelTable = null;
			angleLevels = null;
			angleSpeeds = null;
			angleBonus = null;
			levelScales = null;
			speedTable = null;
			BitmapFont.collectGarbage();
		}

	}

	/**
	 * Precomputed y positions of every object's rise, stored back to back: object k uses entries
	 * segmentStart[k] to segmentEnd[k].
	 */
	private static short[] wavePositions = new short[180];

	private static short[] segmentStart = new short[9];
	private static short[] segmentEnd = new short[9];

	/**
	 * Object pressed first; further presses are ignored until the next round resets it to -1.
	 */
	private static int lockedIndex = -1;

	/**
	 * Burst sequence after an answer: scrambleTimer counts ticks and scrambleIndex the last object
	 * reached.
	 */
	private static boolean scrambleActive = false;
	private static int scrambleTimer = 0;
	private static int scrambleIndex = -1;

	/**
	 * Selects how fastestIndex is chosen: 0 smallest apex y minus half size, 1 largest apex y plus
	 * half size, 2 largest colour number, 3 smallest, 4 to 8 a forced colour on object 0.
	 */
	private static int variant;

	/**
	 * Precomputes each object's rise into wavePositions, places it at a starting phase along that
	 * path, assigns colours and picks fastestIndex according to variant. Requires vars[2] objects
	 * with launch speed at vars[30], gravity at vars[111] and kind at vars[84]; it negates the
	 * launch speeds in place, so it runs once per round.
	 */
	private static void setupSprites() {
		short pos = 0;
		// A permutation of 0..count-1, so every object starts at a different fraction of its own
		// rise.
		int[] phases = pickDistinctRandom(0, GameEngine.vars[2], GameEngine.vars[2]);
		int[] colors = new int[9];

		for (int k = 0; k < colors.length; ++k) {
			colors[k] = k;
		}

		// Fifty random swaps mix the nine colour numbers.
		for (int k = 0; k < 50; ++k) {
			int first = GameEngine.randomRange(0, colors.length - 1);
			int second = GameEngine.randomRange(0, colors.length - 1);
			int temp = colors[first];
			colors[first] = colors[second];
			colors[second] = temp;
		}

		// Colour variants: keep colours 3, 6, 7 and 8 off the front.
		if (variant >= 4) {
			for (int k = 0; k < colors.length; ++k) {
				for (int m = k + 1; m < colors.length
						&& (colors[k] == 3 || colors[k] == 6 || colors[k] == 7 || colors[k] == 8); ++m) {
					int temp = colors[k];
					colors[k] = colors[m];
					colors[m] = temp;
				}
			}
		}

		// Per object, simulates the rise from y 240 minus half its size (18 << 16 or 24 << 16 off
		// 240 << 16): each step adds gravity * 62 / 1000 to the negative speed and speed * 62 /
		// 1000 to y, stopping once the speed is no longer negative. Example: launch 210 and
		// gravity 64 give steps of 260046 against 13762560, so 53 positions.
		for (int k = 0; k < GameEngine.vars[2]; ++k) {
			segmentStart[k] = pos;
			int bottom = 15728640;
			GameEngine.vars[k + 30] = -GameEngine.vars[k + 30];
			int y;
			if (GameEngine.vars[k + 84] == 0) {
				y = bottom - 1179648;
			} else {
				y = bottom - 1572864;
			}

			do {
				wavePositions[pos] = (short) (y >> 16);
				GameEngine.vars[k + 30] += GameEngine.vars[k + 111] * speedFactor / 1000;
				y += GameEngine.vars[k + 30] * speedFactor / 1000;
				++pos;
			} while (GameEngine.vars[k + 30] < 0);

			segmentEnd[k] = (short) (pos - 1);
			// Starting step is the phases[k]-th of count equal fractions of the rise, e.g. phase 2
			// of 4 on segment 0..52 gives step 26.
			GameEngine.vars[k + 75] = segmentStart[k] + phases[k] * (segmentEnd[k] - segmentStart[k])
					/ GameEngine.vars[2];
			GameEngine.vars[k + 12] = wavePositions[GameEngine.vars[k + 75]] << 16;
		}

		fastestIndex = -1;
		int lowest = 999;
		int highest = -999;
		int smallestColor = 999;
		int largestColor = -999;

		for (int k = 0; k < GameEngine.vars[2]; ++k) {
			GameEngine.vars[k + 102] = colors[k];
			int half = GameEngine.vars[k + 84] == 0 ? 18 : 24;

			// Variants 0 and 1 compare apex positions widened by half the object size (18 or 24);
			// variants 2 and 3 compare colour numbers.
			if (variant == 0 && wavePositions[segmentEnd[k]] - half < lowest) {
				lowest = wavePositions[segmentEnd[k]] - half;
				fastestIndex = k;
			} else if (variant == 1 && wavePositions[segmentEnd[k]] + half > highest) {
				highest = wavePositions[segmentEnd[k]] + half;
				fastestIndex = k;
			} else if (variant == 2 && GameEngine.vars[k + 102] > largestColor) {
				largestColor = GameEngine.vars[k + 102];
				fastestIndex = k;
			} else if (variant == 3 && GameEngine.vars[k + 102] < smallestColor) {
				smallestColor = GameEngine.vars[k + 102];
				fastestIndex = k;
			} else if (k == 0) {
				// Colour variants make object 0 the answer with a fixed colour: 4 gives 0, 5 gives
				// 1, 6 gives 2, 7 gives 5, 8 gives 4.
				if (variant == 4) {
					fastestIndex = k;
					GameEngine.vars[k + 102] = 0;
				} else if (variant == 7) {
					fastestIndex = k;
					GameEngine.vars[k + 102] = 5;
				} else if (variant == 8) {
					fastestIndex = k;
					GameEngine.vars[k + 102] = 4;
				} else if (variant == 6) {
					fastestIndex = k;
					GameEngine.vars[k + 102] = 2;
				} else if (variant == 5) {
					fastestIndex = k;
					GameEngine.vars[k + 102] = 1;
				}

				// Object 0's original colour, colors[0], takes the place of the forced colour in
				// the list, so no later object, which reads colors[k] for k of 1 or more, shares
				// the forced colour.
				for (int m = 1; m < colors.length; ++m) {
					if (colors[m] == GameEngine.vars[k + 102]) {
						colors[m] = colors[0];
						break;
					}
				}
			}
		}

	}

	/**
	 * Draws the objects, their mirrored reflections and the round prompt, and also advances every
	 * object's animation by one frame, so each draw changes object state. Objects whose animation
	 * is -1 have burst and are skipped.
	 */
	private static void drawSpriteRow() {
		GameEngine.sprites[2].drawFrame(GameEngine.graphics, 0, 0, 232, 0, 0, 0);
		int clipX = GameEngine.graphics.getClipX();
		int clipY = GameEngine.graphics.getClipY();
		int clipWidth = GameEngine.graphics.getClipWidth();
		int clipHeight = GameEngine.graphics.getClipHeight();
		// Objects are clipped to the band from y 26 to 264.
		GameEngine.graphics.setClip(0, 26, 240, 239);

		for (int k = 0; k < GameEngine.vars[2]; ++k) {
			if (GameEngine.vars[k + 39] != -1) {
				int x = GameEngine.vars[k + 3] >> 16;
				int y = GameEngine.vars[k + 12] >> 16;
				// Colour label frame: 21 + colour for kind 0, 12 + colour for kind 1; not drawn
				// during the burst animation 4.
				int label = 12 + GameEngine.vars[k + 102];
				if (GameEngine.vars[k + 84] == 0) {
					label = 21 + GameEngine.vars[k + 102];
				}

				int frame = GameEngine.vars[k + 48] % GameEngine.sprites[0].frameCount(GameEngine.vars[k + 39]);
				GameEngine.sprites[0].drawAnimFrame(GameEngine.graphics, GameEngine.vars[k + 39], frame, x, y, 0, 0, 0);
				if (GameEngine.vars[k + 39] != 4) {
					GameEngine.sprites[0].drawFrame(GameEngine.graphics, label, x, y, 0, 0, 0);
				}

				// Once answered, the correct object blinks between palettes 0 and 1 on alternate
				// ticks; a wrongly pressed one blinks between 2 and 3.
				if (k == answerValue) {
					if (GameEngine.vars[k + 39] < 4) {
						GameEngine.sprites[1].setPalette((int) (0L + (tickCount & 1L)));
						GameEngine.sprites[1].drawAnimFrame(GameEngine.graphics, GameEngine.vars[k + 39], frame, x, y, 0, 0, 0);
					}
				} else if (k == alertIndex) {
					GameEngine.sprites[1].setPalette((int) (2L + (tickCount & 1L)));
					GameEngine.sprites[1].drawAnimFrame(GameEngine.graphics, GameEngine.vars[k + 39], frame, x, y, 0, 0, 0);
				}
			}
		}

		// Mirrored reflection below the water line.
		GameEngine.graphics.setClip(0, 232, 240, 37);
		int palette = GameEngine.sprites[0].getPalette();
		GameEngine.sprites[0].setPalette(1);

		for (int k = 0; k < GameEngine.vars[2]; ++k) {
			if (GameEngine.vars[k + 39] != -1) {
				int x = GameEngine.vars[k + 3] >> 16;
				// Reflection mirrors y about 240 as 480 - y, e.g. an object at 200 is drawn at
				// 280, clipped to the band 232 to 268.
				int y = 240 + (240 - (GameEngine.vars[k + 12] >> 16));
				int label = 12 + GameEngine.vars[k + 102];
				if (GameEngine.vars[k + 84] == 0) {
					label = 21 + GameEngine.vars[k + 102];
				}

				GameEngine.sprites[0]
						.drawAnimFrame(GameEngine.graphics, GameEngine.vars[k + 39], GameEngine.vars[k + 48]
								% GameEngine.sprites[0].frameCount(GameEngine.vars[k + 39]), x, y, 0, 0, 0);
				if (GameEngine.vars[k + 39] != 4) {
					GameEngine.sprites[0].drawFrame(GameEngine.graphics, label, x, y, 2, 0, 0);
				}

				// When an object is back at the start of its path its animation switches to 3 for
				// kind 0 or 1 for kind 1, restarting at frame 0.
				if (GameEngine.vars[k + 39] != -1 && GameEngine.vars[k + 39] != 4
						&& GameEngine.vars[k + 75] == segmentStart[k]) {
					GameEngine.vars[k + 39] = GameEngine.vars[k + 84] == 0 ? 3 : 1;
					GameEngine.vars[k + 48] = 0;
				}
			}
		}

		GameEngine.sprites[0].setPalette(palette);
		GameEngine.graphics.setClip(clipX, clipY, clipWidth, clipHeight);

		// Advances each live object's frame; at the end of burst animation 4 the object is removed
		// (-1), and any other animation falls back to idle 2 or 0.
		for (int k = 0; k < GameEngine.vars[2]; ++k) {
			if (GameEngine.vars[k + 39] != -1) {
				int frame = GameEngine.vars[k + 48];
				++frame;
				if (frame >= GameEngine.sprites[0].frameCount(GameEngine.vars[k + 39])) {
					if (GameEngine.vars[k + 39] == 4) {
						GameEngine.vars[k + 39] = -1;
					} else {
						GameEngine.vars[k + 39] = GameEngine.vars[k + 84] == 0 ? 2 : 0;
					}

					frame = 0;
				}

				GameEngine.vars[k + 48] = frame;
			}
		}

		String title;
		// Prompt text depends on variant; colour variants insert a colour name marked with '^'
		// codes into text 246.
		switch (variant) {
		case 0:
			title = GameEngine.texts[242];
			break;
		case 1:
			title = GameEngine.texts[243];
			break;
		case 2:
			title = GameEngine.texts[244];
			break;
		case 3:
			title = GameEngine.texts[245];
			break;
		case 4:
		case 5:
		case 6:
		case 7:
		case 8:
			String template = GameEngine.texts[246];
			int textIndex = -1;
			int colorCode = 6;
			switch (variant) {
			case 4:
				textIndex = 275;
				colorCode = 2;
				break;
			case 5:
				textIndex = 273;
				colorCode = 4;
				break;
			case 6:
				textIndex = 269;
				colorCode = 10;
				break;
			case 7:
				textIndex = 270;
				colorCode = 12;
				break;
			case 8:
				textIndex = 272;
				colorCode = 3;
			}

			String colorName = new StringBuffer()
					.append("^")
					.append(Integer.toHexString(colorCode))
					.append(GameEngine.texts[textIndex])
					.append("^")
					.append(Integer.toHexString(6))
					.toString();
			title = GameEngine.replace(template, "%1", colorName);
			break;
		default:
			title = "?";
		}

		drawTitle(title, 240 + 50, 32);
	}

	/**
	 * Moves the objects one tick and handles the answer key. The path index in vars[75] runs up
	 * the precomputed rise and then back down it: past segmentEnd it is mirrored as 2 * end - step
	 * + 1, and at start + 2 * (end - start) it wraps to the start. Example for segment 10..20:
	 * steps 21 and 22 show positions 20 and 19, step 30 shows 11, then the index returns to 10.
	 */
	private static void updateSprites() {
		for (int k = 0; k < GameEngine.vars[2]; ++k) {
			if (GameEngine.vars[k + 39] != -1) {
				int step = GameEngine.vars[k + 75];
				if (step > segmentEnd[k]) {
					step = segmentEnd[k] + segmentEnd[k] - step + 1;
				}

				GameEngine.vars[k + 12] = wavePositions[step] << 16;
				if (GameEngine.vars[k + 75] >= segmentStart[k] + (segmentEnd[k] - segmentStart[k] << 1)) {
					GameEngine.vars[k + 75] = segmentStart[k];
				} else {
					++GameEngine.vars[k + 75];
				}

				// Sideways bounce: an object left of 24 or right of 216 is put back on the edge
				// (1572864 is 24 << 16, 14155776 is 216 << 16) and its x speed is reversed.
				if (GameEngine.vars[k + 3] >> 16 < 24) {
					GameEngine.vars[k + 3] = 1572864;
					GameEngine.vars[k + 21] = -GameEngine.vars[k + 21];
				} else if (GameEngine.vars[k + 3] >> 16 > 216) {
					GameEngine.vars[k + 3] = 14155776;
					GameEngine.vars[k + 21] = -GameEngine.vars[k + 21];
				}

				GameEngine.vars[k + 3] += GameEngine.vars[k + 21] * speedFactor / 1000;
			}
		}

		int pressed = -1;

		for (int k = 0; k < GameEngine.vars[2]; ++k) {
			// Object k answers to key bit colour + 1 (2 << colour); the first object in index
			// order with a pressed key wins, and only while nothing is locked.
			if ((GameEngine.keysPressed & 2 << GameEngine.vars[k + 102]) != 0 && lockedIndex == -1) {
				GameEngine.idleTimer = 0;
				pressed = k;
				break;
			}
		}

		if (pressed >= 0) {
			lockedIndex = pressed;
			// The press is judged against fastestIndex; locking the chosen object makes later
			// presses in the result state do nothing.
			if (pressed == fastestIndex) {
				GameEngine.submitAnswer(true);
				GameEngine.nextState = 5;
				GameEngine.state = 5;
				alertIndex = -1;
			} else {
				GameEngine.submitAnswer(false);
				GameEngine.nextState = 6;
				GameEngine.state = 6;
				alertIndex = pressed;
			}

			answerValue = fastestIndex;

			// Starts the burst sequence when there is any object besides the answer; scrambleIndex
			// -1 makes the first burst index 0.
			for (int k = 0; k < GameEngine.vars[2]; ++k) {
				if (k != fastestIndex) {
					scrambleActive = true;
					scrambleTimer = 0;
					scrambleIndex = -1;
				}
			}
		}

		// After an answer the other objects burst one by one.
		if (scrambleActive && ++scrambleTimer % 2 == 0 && ++scrambleIndex != fastestIndex
				&& scrambleIndex != lockedIndex && scrambleIndex < GameEngine.vars[2]) {
			// Short-circuit evaluation increments scrambleIndex only on even ticks, so ticks 2 and
			// 4 reach indices 0 and 1; the answer and the pressed object are passed over.
			GameEngine.vars[39 + scrambleIndex] = 4;
			GameEngine.vars[48 + scrambleIndex] = 0;
		}

	}

	/**
	 * Row-screen difficulty columns: sliderLevels holds breakpoints, sliderOffsets the digit count
	 * and sliderLimits the number of changed digits per decoy row.
	 */
	private static byte[] sliderLevels;
	private static byte[] sliderOffsets;
	private static byte[] sliderLimits;

	/**
	 * Row-screen tick counter, set to -1 by goToStateAndResetTimer.
	 */
	private static int stateTimer = 0;

	/**
	 * Runs the row screen for phase i (0 init, 1 update, 2 draw, 3 release). Update state 3 builds
	 * three rows of digits via setupRows; state 9 flashes the correct row's digits one at a time
	 * in shuffled order and judges the select key against correctRow.
	 */
	public static void runRowScreen(int i) {
		if (i == 0) {
			GameEngine.vars = new int[3];
			GameEngine.initRound();

			try {
				sliderLevels = ResourceReader.readBytes("/levels.dat", 9389, 100);
				sliderOffsets = ResourceReader.readBytes("/levels.dat", 9489, 100);
				sliderLimits = ResourceReader.readBytes("/levels.dat", 9589, 100);
			} catch (Exception e) {
				throw new RuntimeException("levels.dat not found");
			}

			GameEngine.vars[0] = 0;
			GameEngine.setupScreen(2, 0);
			CountdownScene.start();
		}

		if (i == 1) {
			GameEngine.state = GameEngine.nextState;
			stateTimer++;
			if (GameEngine.state != 1) {
				if (GameEngine.checkPause(true)) {
					GameEngine.nextState = 1;
					GameEngine.state = 1;
					GameEngine.vars[2] = 0;
					GameEngine.setSoftKeys(-5, -5);
					GameEngine.onPause();
				}

				GameEngine.updateCommon();
			}

			switch (GameEngine.state) {
			case 0:
				if (GameEngine.updateIntro()) {
					goToStateAndResetTimer(2);
				}
				break;
			case 1:
				GameEngine.vars[2] = (int) (GameEngine.vars[2] + GameEngine.frameTime);
				if (GameEngine.vars[2] >= 1500 || (GameEngine.keysPressed | GameEngine.keysHeld) != 0) {
					GameEngine.resumeGame();
				}
				break;
			case 2:
				if (GameEngine.updateCountdown()) {
					goToStateAndResetTimer(3);
				}
				break;
			case 3:
				GameEngine.vars[1] = GameEngine.level * 9 / 100;
				setupRows();
				goToStateAndResetTimer(4);
				break;
			case 4:
				goToStateAndResetTimer(9);
				break;
			case 7:
			case 8:
				if (GameEngine.updateResult()) {
					goToStateAndResetTimer(3);
				}
				break;
			case 9: {
				int previousCursor = GameEngine.cursor;
				// idleTicks counts ticks since the cursor last moved.
				GameEngine.moveCursor(1, rowValues.length);
				idleTicks++;
				if (GameEngine.cursor != previousCursor) {
					idleTicks = 0;
				}

				if (GameEngine.backPressed) {
					GameEngine.handleBack(7);
				}

				if ((GameEngine.keysPressed & 262176) != 0) {
					if (GameEngine.cursor == correctRow) {
						GameEngine.submitAnswer(true);
						goToStateAndResetTimer(7);
					} else {
						GameEngine.submitAnswer(false);
						goToStateAndResetTimer(8);
					}
				}

				// Digit cycle of 11 ticks: when pendingCount reaches 0 the next shuffled digit is
				// chosen and the count restarts at 11. drawRows shows the digit only while
				// pendingCount > 1, so 9 ticks on and 2 off. The pre-increment means the first
				// digit shown is index 1, wrapping to 0 at the row length.
				if (pendingCount <= 0) {
					int[] row = rowValues[correctRow];
					if (++displayIndex >= row.length) {
						displayIndex = 0;
					}

					pendingCount = 11;
				}

				--pendingCount;
				// fadeLevel halves each tick, 240, 120, 60 and so on, reaching 0 after eight
				// ticks.
				if (fadeLevel > 0) {
					fadeLevel /= 2;
				}
				break;
			}
			default:
				break;
			}
		}

		if (i == 2) {
			GameEngine.drawBackground(GameEngine.graphics, GameEngine.texts[4]);
			GameEngine.drawHeader();

			if ((GameEngine.state == 2 || GameEngine.state == 1 || GameEngine.state == 0) && GameEngine.state != 7
					&& GameEngine.state != 8) {
				if (GameEngine.state == 1) {
					GameEngine.drawPause();
				} else if (GameEngine.state == 0) {
					GameEngine.drawIntro();
				} else {
					GameEngine.drawCountdown();
				}
			} else {
				drawRows();
			}

			if (GameEngine.state == 7) {
				GameEngine.drawResult(true);
			} else if (GameEngine.state == 8) {
				GameEngine.drawResult(false);
			}

			if (GameEngine.state > 0) {
				GameEngine.drawHud();
			}
		}

		if (i == 3) {
			sliderLevels = null;
			sliderOffsets = null;
			sliderLimits = null;
			rowValues = null;
			// Phase 3 drops the row arrays; rowValues must be rebuilt before drawRows runs again.
			shuffledValues = null;
			BitmapFont.collectGarbage();
		}

	}

	/**
	 * Requests state i for the next tick; stateTimer becomes 0 after that tick's increment.
	 */
	private static void goToStateAndResetTimer(int i) {
		GameEngine.nextState = i;
		stateTimer = -1;
	}

	/**
	 * rowValues holds three digit rows and correctRow the one whose digits are flashed;
	 * shuffledValues is the correct row's digits in shuffled order and displayIndex the one
	 * currently shown.
	 */
	private static int[][] rowValues;
	private static int correctRow;
	private static int[] shuffledValues;
	private static int displayIndex;

	private static int idleTicks;

	private static int fadeLevel;

	private static int pendingCount;

	/**
	 * Builds one random correct row of digitCount digits and two decoys, each a copy with
	 * changeCount positions forced to a different digit. Decoys are regenerated until no two rows
	 * have the same digit counts, since a decoy holding the same digits as the correct row would
	 * match the flashed sequence just as well.
	 */
	private static void setupRows() {
		GameEngine.roundTicks = 0;
		idleTicks = 0;
		displayIndex = 0;
		pendingCount = 0;
		byte digitCount = interpolateByte((byte) (GameEngine.level + 1), sliderLevels, sliderOffsets);
		byte changeCount = interpolateByte((byte) (GameEngine.level + 1), sliderLevels, sliderLimits);
		correctRow = GameEngine.randomRange(0, 2);
		rowValues = new int[3][digitCount];

		for (int r = 0; r < 3; r++) {
			rowValues[r] = new int[digitCount];
		}

		shuffledValues = new int[digitCount];

		for (int c = 0; c < digitCount; c++) {
			rowValues[correctRow][c] = GameEngine.randomRange(0, 9);
		}

		// Digit histograms; rows with the same digits as another row are rerolled.
		int[][] histograms = new int[3][10];
		boolean duplicate;
		do {
			duplicate = false;
			rows: for (int r = 0; r < 3; r++) {
				if (r != correctRow) {
					for (int c = 0; c < digitCount; c++) {
						rowValues[r][c] = rowValues[correctRow][c];
					}

					// A position may be drawn twice; the while loop only ensures it ends up
					// differing from the correct row, so a decoy differs in 1 to changeCount
					// positions.
					for (int n = 0; n < changeCount; n++) {
						int pos = GameEngine.randomRange(0, digitCount - 1);
						while (rowValues[r][pos] == rowValues[correctRow][pos]) {
							rowValues[r][pos] = GameEngine.randomRange(0, 9);
						}
					}
				}

				int[] row = rowValues[r];
				int[] histogram = histograms[r];
				for (int d = 0; d < histogram.length; d++) {
					histogram[d] = 0;
				}

				for (int c = 0; c < row.length; c++) {
					histogram[row[c]]++;
				}

				// Compares this row's histogram with every earlier row's; a match restarts the
				// whole loop with fresh decoys while the correct row stays fixed.
				for (int other = 0; other < r; other++) {
					int[] otherHistogram = histograms[other];
					boolean same = true;
					for (int d = 0; d < histogram.length; d++) {
						if (histogram[d] != otherHistogram[d]) {
							same = false;
							break;
						}
					}

					if (same) {
						duplicate = true;
						break rows;
					}
				}
			}
		} while (duplicate);

		for (int c = 0; c < digitCount; c++) {
			shuffledValues[c] = rowValues[correctRow][c];
		}

		// digitCount random swaps shuffle the copy of the correct row.
		for (int c = 0; c < digitCount; c++) {
			int first = GameEngine.randomRange(0, digitCount - 1);
			int second = GameEngine.randomRange(0, digitCount - 1);
			int temp = shuffledValues[first];
			shuffledValues[first] = shuffledValues[second];
			shuffledValues[second] = temp;
		}

		fadeLevel = 240;
		// Cursor starts on the middle of the three rows.
		GameEngine.cursor = 1;
	}

	private static void drawRows() {
		for (int r = 0; r < rowValues.length; ++r) {
			// Rows at y 155, 217 and 279.
			int y = 155 + r * 62;
			int frame = 2;
			int palette = 4;
			// The cursor row blinks between frames 1 and 0 every 10 ticks; in the failure state 8
			// the correct row is marked with frame 3 and palette 1 instead.
			if (GameEngine.cursor == r && GameEngine.state != 8) {
				frame = GameEngine.blinkTicks % 20 < 10 ? 1 : 0;
			}

			if (GameEngine.state == 8 && r == correctRow) {
				palette = 1;
				frame = 3;
			}

			GameEngine.sprites[0].drawFrame(GameEngine.graphics, frame, 120, y, 0, 0, 0);
			GameEngine.fonts[5].setPalette(palette);
			// Digits spread over 200 pixels and centred on x 120; e.g. 4 digits get spacing 50 and
			// x 45, 95, 145, 195.
			int spacing = 200 / rowValues[r].length;
			int startX = 120 - (rowValues[r].length - 1) * spacing / 2;

			for (int c = 0; c < rowValues[r].length; ++c) {
				int value = rowValues[r][c];
				int offset = 0;
				if (c < rowValues[r].length / 2) {
					offset = -offset;
				}

				GameEngine.fonts[5].drawString(GameEngine.graphics, "" + value, startX + c * spacing + offset, y, 3);
			}
		}

		// Shows the current flashed digit at (120, 56) only while pendingCount > 1.
		if (pendingCount > 1) {
			GameEngine.fonts[4].setPalette(1);
			int value = shuffledValues[displayIndex];
			GameEngine.fonts[4].drawString(GameEngine.graphics, "" + value, 120, 56, 3);
		}

		drawTitle(GameEngine.texts[626], 104, 40);
	}

	/**
	 * Draws the panel row with operator frames between panels, then the candidate rows and the
	 * prompt. Panels step 64 pixels with the operator 32 pixels after each, e.g. 3 panels at x 55,
	 * 119, 183 with operators at 87 and 151; candidates step 60 pixels from 120 - 60 * (n - 1) /
	 * 2.
	 */
	private static void drawChoicePanels() {
		int panelX = 120 - 65 * (choiceRows.length - 1) / 2;

		for (int k = 0; k < choiceRows.length; ++k) {
			// The hidden panel shows placeholder frame 15 until the success state 7 reveals its
			// icons.
			if (k == choiceIndex && GameEngine.state != 7) {
				GameEngine.sprites[0].drawFrame(GameEngine.graphics, 15, panelX, 96, 0, 0, 0);
			} else {
				drawFourIcons(choiceRows[k], panelX, 96);
			}

			GameEngine.graphics.setColor(11579568);
			GameEngine.graphics.drawRect(panelX - 21, 75, 41, 41);
			panelX += 32;
			if (k < choiceCounts.length) {
				GameEngine.sprites[0].drawFrame(GameEngine.graphics, choiceCounts[k], panelX, 96, 0, 0, 0);
			}

			panelX += 32;
		}

		int candidateX = 120 - 60 * (candidateRows.length - 1) / 2;

		for (int k = 0; k < candidateRows.length; ++k) {
			int y = 240;
			int frame;
			// The cursor candidate blinks between frames 16 and 17 and shows 19 on success; the
			// others use 18.
			if (k == GameEngine.cursor && GameEngine.state != 8) {
				if (GameEngine.state == 7) {
					frame = 19;
				} else {
					frame = GameEngine.blinkTicks % 20 < 10 ? 16 : 17;
				}
			} else {
				frame = 18;
			}

			// On failure the correct candidate is framed with 17 and the rest lose their frame and
			// slide down by scrollOffset.
			if (GameEngine.state == 8) {
				if (k == answerIndex) {
					frame = 17;
				} else {
					y = 240 + scrollOffset;
					frame = -1;
				}
			}

			if (frame != -1) {
				GameEngine.sprites[0].drawFrame(GameEngine.graphics, frame, candidateX, y, 0, 0, 0);
			}

			drawFourIcons(candidateRows[k], candidateX, y);
			candidateX += 60;
		}

		if (GameEngine.state == 8) {
			// Grows the slide by 80 % per draw: 2, 3, 5, 9, 16, 28, 50.
			scrollOffset = scrollOffset * 180 / 100;
		}

		String title = GameEngine.texts[625];
		drawTitle(title, 120 + 49, 32);
	}

	// Random icon of the given slot, or -1 for an empty slot.
	private static int pickSlot(int slot) {
		// Encodes symbol * 4 + slot, so slot 3 with symbol 2 gives frame 11; a draw of -1 gives -4
		// + slot, which is negative and becomes -1.
		int icon = (GameEngine.randomRange(-1, symbolCount - 1) << 2) + slot;
		if (icon < 0) {
			icon = -1;
		}

		return icon;
	}

	private static void drawFourIcons(int[] icons, int x, int y) {
		// All four icons are drawn at the same point, layering frames of the sprite; empty slots
		// (-1) are skipped.
		for (int k = 0; k < 4; ++k) {
			int icon = icons[k];
			if (icon >= 0) {
				GameEngine.sprites[0].drawFrame(GameEngine.graphics, icon, x, y, 0, 0, 0);
			}
		}

	}

	/**
	 * Code-screen round parameters from the level tables: the group count range and the
	 * objects-per-group range.
	 */
	private static int minCount = 2;
	private static int maxCount = 3;
	private static int minSpeed = 3;
	private static int maxSpeed = 4;
	/**
	 * maxChoice limits kinds to the first maxChoice + 1 entries of a shuffled 0..4.
	 */
	private static int maxChoice = 2;
	/**
	 * A paused object moves on once vars[70], growing by 16 per tick, exceeds this limit.
	 */
	private static int maxGuessTicks = 500;

	/**
	 * Pixels each moving object advances per tick.
	 */
	private static int healthRate = 8;

	private static byte[] resultLevels;
	private static byte[] resultDelays;
	private static byte[] resultSteps;
	private static byte[] resultCounts;
	private static byte[] resultLimits;
	private static short[] ratioTable;
	private static short[] extraTable;
	private static byte[] resultExtras;

	/**
	 * Runs the code screen for phase i (0 init, 1 update, 2 draw, 3 release). A round sends
	 * vars[2] groups of objects across the screen one group at a time; at x 120 each object either
	 * vanishes or pauses and moves on, and state 9 then asks for a number compared with the count
	 * of vanished objects. Slots in GameEngine.vars: 2 group count, 3 current group, 4 + g group
	 * sizes, 10 + g objects that stayed, 20 + k x, 30 + k kind or -1, 40 + k lane, 50 + kind
	 * per-kind count, 60 + k phase, 70 + k pause time, 80 paused count.
	 */
	public static void runCodeScreen(int i) {
		if (i == 0) {
			GameEngine.vars = new int[81];
			GameEngine.initRound();
			GameEngine.initLayout(2);

			try {
				// levelTable is reloaded from this screen's own offset 12281; byte columns are 99
				// bytes and short columns 198 bytes, hence 12875 to 13073 and 13172 to 13370.
				levelTable = ResourceReader.readBytes("/levels.dat", 12281, 99);
				resultLevels = ResourceReader.readBytes("/levels.dat", 12380, 99);
				resultDelays = ResourceReader.readBytes("/levels.dat", 12479, 99);
				resultSteps = ResourceReader.readBytes("/levels.dat", 12578, 99);
				resultCounts = ResourceReader.readBytes("/levels.dat", 12677, 99);
				resultLimits = ResourceReader.readBytes("/levels.dat", 12776, 99);
				ratioTable = ResourceReader.readShorts("/levels.dat", 12875, 99);
				ResourceReader.readBytes("/levels.dat", 13073, 99);
				extraTable = ResourceReader.readShorts("/levels.dat", 13172, 99);
				resultExtras = ResourceReader.readBytes("/levels.dat", 13370, 99);
			} catch (Exception e) {
			}

			GameEngine.vars[0] = 0;
			GameEngine.setupScreen(2, 0);
			CountdownScene.start();
			GameEngine.setSoftKeys(-5, -5);
		}

		if (i == 1) {
			GameEngine.state = GameEngine.nextState;
			if (GameEngine.state != 1) {
				// Pause is only offered during number entry in state 9.
				if (GameEngine.checkPause(GameEngine.state == 9)) {
					GameEngine.nextState = 1;
					GameEngine.state = 1;
					GameEngine.vars[1] = 0;
					GameEngine.setSoftKeys(-5, -5);
					GameEngine.onPause();
				}

				GameEngine.updateCommon();
			}

			switch (GameEngine.state) {
			case 0:
				if (GameEngine.updateIntro()) {
					GameEngine.nextState = 2;
				}
				break;
			case 1:
				GameEngine.vars[1] = (int) (GameEngine.vars[1] + GameEngine.frameTime);
				if (GameEngine.vars[1] >= 1500 || (GameEngine.keysPressed | GameEngine.keysHeld) != 0) {
					GameEngine.resumeGame();
				}
				break;
			case 2:
				if (GameEngine.updateCountdown()) {
					GameEngine.nextState = 3;
					tickCount = 0L;
					// Returns before the tick increment, so state 3 runs with tickCount 0.
					return;
				}
				break;
			case 3: {
				// Level scaled to the 99-entry tables, e.g. level 50 gives 50 * 99 / 100 + 1 = 50.
				byte levelValue = (byte) (GameEngine.level * resultLevels.length / 100 + 1);
				minCount = interpolateByte(levelValue, levelTable, resultLevels);
				maxCount = interpolateByte(levelValue, levelTable, resultDelays);
				minSpeed = interpolateByte(levelValue, levelTable, resultSteps);
				maxSpeed = interpolateByte(levelValue, levelTable, resultCounts);
				maxChoice = interpolateByte(levelValue, levelTable, resultLimits);
				interpolateShort(levelValue, levelTable, ratioTable);
				maxGuessTicks = interpolateShort(levelValue, levelTable, extraTable);
				healthRate = interpolateByte(levelValue, levelTable, resultExtras);
				// Group count is a random value from minCount to maxCount inclusive, or minCount
				// when that range is empty.
				if (maxCount > minCount) {
					GameEngine.vars[2] = (GameEngine.random.nextInt() & 2147483647) % (maxCount + 1 - minCount)
							+ minCount;
				} else {
					GameEngine.vars[2] = minCount;
				}

				for (int k = 0; k < GameEngine.vars[2]; ++k) {
					// Each group's size likewise lies in minSpeed to maxSpeed.
					if (maxSpeed > minSpeed) {
						GameEngine.vars[k + 4] = (GameEngine.random.nextInt() & 2147483647) % (maxSpeed + 1 - minSpeed)
								+ minSpeed;
					} else {
						GameEngine.vars[k + 4] = minSpeed;
					}
				}

				GameEngine.vars[3] = 0;
				GameEngine.nextState = 10;
				tickCount = 0L;

				// Per-kind counters start at -1, meaning the kind has not appeared this round.
				for (int k = 0; k < 5; ++k) {
					GameEngine.vars[k + 50] = -1;
				}

				inputText = "";
				return;
			}
			case 4: {
				int finished = 0;
				GameEngine.vars[80] = 0;

				// Per object: vanished objects (kind -1) count as finished; phase 0 moves right by
				// healthRate up to x 120, where a remainder of 26 to 99 out of 100 makes it vanish
				// and the rest pause; phase 1 waits until vars[70] exceeds maxGuessTicks; phase 2
				// moves on again and finishes beyond x 304.
				for (int k = 0; k < GameEngine.vars[4 + GameEngine.vars[3]]; ++k) {
					if (GameEngine.vars[k + 30] == -1) {
						++finished;
					} else if (GameEngine.vars[k + 60] != 1) {
						GameEngine.vars[k + 20] += healthRate;
						if (GameEngine.vars[k + 60] == 0 && GameEngine.vars[k + 20] >= 120) {
							GameEngine.vars[k + 20] = 120;
							boolean leaves = (GameEngine.random.nextInt() & 2147483647) % 100 > 25;
							if (leaves) {
								GameEngine.vars[k + 30] = -1;
							} else {
								// A staying object is counted in vars[10 + group] and removed from
								// its kind's counter.
								++GameEngine.vars[10 + GameEngine.vars[3]];
								int kind = GameEngine.vars[k + 30];
								--GameEngine.vars[kind + 50];
							}

							GameEngine.vars[k + 60] = 1;
						} else if (GameEngine.vars[k + 60] == 2 && GameEngine.vars[k + 20] > 240 + 64) {
							++finished;
						}
					} else {
						GameEngine.vars[k + 70] += 16;
						if (GameEngine.vars[k + 70] > maxGuessTicks) {
							GameEngine.vars[k + 60] = 2;
						} else {
							++GameEngine.vars[80];
						}
					}
				}

				// Once every object of the group has finished, the next group is set up via state
				// 10, or after the last group the answer state 9 starts.
				if (finished == GameEngine.vars[4 + GameEngine.vars[3]]) {
					++GameEngine.vars[3];
					if (GameEngine.vars[3] >= GameEngine.vars[2]) {
						GameEngine.roundTicks = 0;
						GameEngine.nextState = 9;
						tickCount = 0L;
						return;
					}

					GameEngine.nextState = 10;
					tickCount = 0L;
					return;
				}
				break;
			}
			case 7:
				if (GameEngine.updateResult()) {
					GameEngine.nextState = 3;
					tickCount = 0L;
					return;
				}
				break;
			case 8:
				if (GameEngine.updateResult()) {
					GameEngine.nextState = 3;
					tickCount = 0L;
					return;
				}
				break;
			case 9:
				if (tickCount == 0L) {
					int total = 0;

					// Answer = sum of group sizes minus objects that stayed, i.e. the number that
					// vanished.
					for (int k = 0; k < GameEngine.vars[2]; ++k) {
						total += GameEngine.vars[k + 4];
						total -= GameEngine.vars[k + 10];
					}

					answerValue = total;
					inputText = "";
					lastKeyTime = 0L;
				} else {
					for (int digit = 0; digit <= 9; ++digit) {
						// Digit keys are bits 0 to 9 of keysPressed; each press appends the
						// matching character '0' to '9'.
						if ((GameEngine.keysPressed & 1 << digit) != 0 && inputText.length() < 2) {
							GameEngine.idleTimer = 0;
							inputText = inputText + (char) (digit + 48);
							lastKeyTime = System.currentTimeMillis();
						}
					}

					// After 500 ms without a digit, a non-empty entry is parsed and judged; the
					// back key is also handled only then.
					if (System.currentTimeMillis() - lastKeyTime > 500L) {
						if (inputText != "") {
							int entered = Integer.parseInt(inputText);
							if (entered == answerValue) {
								GameEngine.nextState = 7;
								GameEngine.submitAnswer(true);
								tickCount = 0L;
							} else {
								GameEngine.nextState = 8;
								GameEngine.submitAnswer(false);
								tickCount = 0L;
							}
						}

						if (GameEngine.backPressed) {
							GameEngine.handleBack(7);
						}
					}
				}
				break;
			case 10: {
				int count = GameEngine.vars[4 + GameEngine.vars[3]];
				// Shuffled kinds 0 to 4; objects draw from the first maxChoice + 1 entries, so a
				// round uses at most maxChoice + 1 kinds, e.g. three for maxChoice 2.
				int[] kinds = pickDistinctRandom(0, 5, 5);

				for (int k = 0; k < count; ++k) {
					// Objects queue off-screen to the left 72 pixels apart: x -64, -136, -208 and
					// so on.
					GameEngine.vars[k + 20] = -k * 72 - 64;
					int kind = kinds[(GameEngine.random.nextInt() & 2147483647) % (maxChoice + 1)];
					GameEngine.vars[k + 30] = kind;
					// Lane 0 to 3, drawn at y 62 + lane * 29.
					GameEngine.vars[k + 40] = (GameEngine.random.nextInt() & 2147483647) % 4;
					GameEngine.vars[k + 60] = 0;
					GameEngine.vars[k + 70] = 0;
					if (kind != -1) {
						if (GameEngine.vars[kind + 50] == -1) {
							GameEngine.vars[kind + 50] = 0;
						}

						++GameEngine.vars[kind + 50];
					}
				}

				// Resets this group's stay count before its objects start moving.
				GameEngine.vars[10 + GameEngine.vars[3]] = 0;
				GameEngine.nextState = 4;
				tickCount = 0L;
				return;
			}
			default:
				break;
			}

			++tickCount;
		}

		if (i == 2) {
			GameEngine.drawBackground(GameEngine.graphics, GameEngine.texts[2]);
			if (GameEngine.state == 0) {
				GameEngine.drawIntro();
			} else {
				GameEngine.drawHeader();
				if (GameEngine.state != 2) {
					GameEngine.sprites[1].drawFrame(GameEngine.graphics, 0, 120, 50, 0, 0, 0);
				}

				// Objects are drawn only after the first tick of state 4, in the palette of their
				// kind.
				if (GameEngine.state == 4 && tickCount > 0L) {
					for (int k = 0; k < GameEngine.vars[4 + GameEngine.vars[3]]; ++k) {
						if (GameEngine.vars[k + 30] >= 0) {
							GameEngine.sprites[1].drawFrame(
									GameEngine.graphics,
									1,
									GameEngine.vars[k + 20],
									62 + GameEngine.vars[k + 40] * 29,
									0,
									0,
									0);
							GameEngine.sprites[0].setPalette(0 + GameEngine.vars[k + 30]);
							GameEngine.sprites[0].drawFrame(
									GameEngine.graphics,
									0,
									GameEngine.vars[k + 20],
									62 + GameEngine.vars[k + 40] * 29,
									0,
									0,
									0);
						}
					}
				}

				if (GameEngine.state != 2) {
					// The sprite at (120, 50) animates while any object is paused there.
					if (GameEngine.vars[80] == 0) {
						GameEngine.sprites[1].drawAnimFrame(GameEngine.graphics, 0, 0, 120, 50, 0, 0, 0);
					} else {
						GameEngine.sprites[1]
								.drawAnimFrame(GameEngine.graphics, 1, (int) (tickCount % GameEngine.sprites[1].frameCount(1)), 120, 50, 0, 0, 0);
					}
				}

				// Entry box with the typed digits from state 3 on.
				if (GameEngine.state >= 3) {
					drawCell(0, 255, 240, false, false, false);
					GameEngine.graphics.setColor(0);
					GameEngine.graphics.fillRect(93, 261, 52, 31);
					GameEngine.fonts[7].setPalette(3);
					GameEngine.fonts[7].drawString(GameEngine.graphics, inputText, 120, 266, 17);
				}

				if (GameEngine.state == 9) {
					GameEngine.fonts[0].setPalette(6);
					drawTitle(GameEngine.texts[236], 225, BitmapFont.textHeight + 4);
					// The cursor underline shows on two of every four ticks and is hidden once two
					// digits are typed; its x starts left of centre by half the measured text
					// width and is shifted right per typed character.
					if ((tickCount & 3L) < 2L && inputText.length() < 2) {
						GameEngine.fonts[7].measureText(inputText);
						int cursorX = 120 - BitmapFont.textWidth / 2;
						if (inputText.length() == 0) {
							cursorX -= 7;
						} else {
							for (int k = 0; k < inputText.length(); ++k) {
								if (inputText.substring(k, 1).compareTo("1") == 0) {
									cursorX += 10;
								} else {
									cursorX += 17;
								}
							}
						}

						GameEngine.graphics.setColor(16777215);
						GameEngine.graphics.drawLine(cursorX, 288, cursorX + 14, 288);
					}
				} else if (GameEngine.state == 1) {
					GameEngine.drawPause();
				} else if (GameEngine.state == 2) {
					GameEngine.drawCountdown();
				} else if (GameEngine.state == 7) {
					GameEngine.drawResult(true);
				} else if (GameEngine.state == 8) {
					GameEngine.drawResult(false);
				}

				if (GameEngine.state > 0) {
					GameEngine.drawHud();
				}
			}
		}

		if (i == 3) {
			// Phase 3 drops the code screen's value columns.
			resultLevels = null;
			resultDelays = null;
			resultSteps = null;
			resultCounts = null;
			resultLimits = null;
			ratioTable = null;
			extraTable = null;
			resultExtras = null;
			BitmapFont.collectGarbage();
		}

	}

	/**
	 * Item-row layout read by drawItemRow and set up by the pattern screen: fonts and palettes for
	 * idle and selected cells, cell size and gap, row origin and offset, and the alignment and
	 * arrow modes.
	 */
	private static BitmapFont currentFont;
	private static int currentColor;
	private static BitmapFont normalFont;
	private static int idleColor;
	private static BitmapFont highlightFont;
	private static int activeColor;
	private static int layoutMode;
	private static int cellWidth = 0;
	private static int cellHeight = 0;
	private static int cellGap = 0;
	private static int originY = 0;
	private static int originX = 0;
	private static int fillColorA = 0;
	private static int fillColorB = 0;
	private static int fillColorC = 0;
	private static int fillColorD = 0;
	private static int rowOffset;
	/**
	 * selectedColumn mirrors GameEngine.cursor during drawItemRow; itemCount is the number of used
	 * item slots.
	 */
	private static int selectedColumn = 0;
	private static int itemCount;
	private static int alignMode = 1;

	/**
	 * Requests state i; stepCounter becomes 0 after the next tick's increment.
	 */
	private static void goToStateAndResetSlot(int i) {
		GameEngine.nextState = i;
		stepCounter = -1;
	}

	/**
	 * Requests state i; tickCount becomes 0 after the next tick's increment.
	 */
	private static void goToStateAndResetTicks(int i) {
		GameEngine.nextState = i;
		tickCount = -1L;
	}

	/**
	 * Item slots for drawItemRow: kind 1 draws itemLabels[i] as a string, kind 3 draws
	 * itemValues[i] as a packed fraction; at most 10 items.
	 */
	private static Object[] itemLabels = new Object[10];
	private static int[] itemKinds = new int[10];
	private static long[] itemValues = new long[10];

	/**
	 * Empties the item row and clears all ten slots.
	 */
	private static void resetCounters() {
		itemCount = 0;
		selectedColumn = 0;

		for (int i = 0; i < 10; i++) {
			itemLabels[i] = null;
			itemKinds[i] = 0;
			itemValues[i] = 0;
		}
	}

	// 16.16 fixed-point quotient of x / y.
	private static int fixedDivide(int x, int y) {
		// Shifts x into 16.16, widens it 32 more bits, divides by y in 16.16 and shifts back,
		// keeping 16 fraction bits; 1 / 2 gives 2^48 / 2^17 = 2^31, shifted to 32768, which is
		// 0.5. Equal fractions such as 2/4 and 4/8 give equal results.
		return (int) (((long) (x << 16) << 32) / (y << 16) >> 16);
	}

	/**
	 * Draws itemCount cells left to right, with the cell at GameEngine.cursor highlighted and
	 * pressed in, and each item's content on top of its cell.
	 */
	private static void drawItemRow(boolean letter) {
		GameEngine.graphics.setClip(0, 0, 240, 320);
		selectedColumn = GameEngine.cursor;
		int cellX = 0;

		if (alignMode == 1) {
			cellX = originX;
		} else if (alignMode == 0) {
			// Centres the row: >> binds after the subtraction, so 4 cells of width 30 with gap 19
			// start at (240 - 177) >> 1 = 31.
			cellX = 240 - (itemCount * cellWidth + (itemCount - 1) * cellGap) >> 1;
		}

		if (layoutMode == 2) {
			// Arrows sit 7 pixels outside the left edge of the first cell and the right edge of
			// the last, at half the cell height.
			GameEngine.drawArrow(GameEngine.fonts[10], 3, cellX - 7, originY + rowOffset + (cellHeight >> 1), -1, 0, 8);
			GameEngine.drawArrow(GameEngine.fonts[10], 2, cellX + itemCount * (cellGap + cellWidth) - cellGap + 7,
					originY + rowOffset + (cellHeight >> 1), 1, 0, 8);
		}

		for (int i = 0; i < itemCount; i++) {
			// Inside the cell loop, so a select press resets selectTimer to 8 before every cell
			// and the timer drops once per cell; the selected cell is shifted by 1 pixel while the
			// timer is above 4.
			if ((GameEngine.keysPressed & 262176) != 0) {
				GameEngine.selectFlash = true;
				GameEngine.selectTimer = 8;
			}

			int push = (GameEngine.selectPushed = GameEngine.selectTimer > 4) && selectedColumn == i ? 1 : 0;

			--GameEngine.selectTimer;
			if ((GameEngine.keysPressed | GameEngine.keysHeld) != 0) {
				GameEngine.blinkTicks = 0;
			}

			// Non-selected cells are dimmed; the selected one is highlighted on 10 of every 20
			// blink ticks, and any key resets blinkTicks to 0.
			drawCell(cellX + push, originY + push, cellWidth, selectedColumn == i && GameEngine.blinkTicks % 20 < 10,
					selectedColumn != i, true);
			if (selectedColumn == i) {
				currentFont = highlightFont;
				currentColor = activeColor;
				if (layoutMode == 1) {
					GameEngine.drawArrow(GameEngine.fonts[10], 1, cellX + (cellWidth >> 1) - 1, originY + rowOffset - 8,
							0, -1, 8);
					GameEngine.drawArrow(GameEngine.fonts[10], 0, cellX + (cellWidth >> 1) - 1,
							originY + cellHeight + rowOffset + 8, 0, 1, 8);
				}
			} else {
				currentFont = normalFont;
				currentColor = idleColor;
			}

			switch (itemKinds[i]) {
			case 1: {
				String result = (String) itemLabels[i];
				currentFont.measureText(result);
				// Centres the label, clamping negative offsets to 0 when the text is larger than
				// the cell.
				int offsetX = cellWidth - BitmapFont.textWidth >> 1;
				int offsetY = cellHeight - BitmapFont.textHeight >> 1;
				if (offsetX < 0) {
					offsetX = 0;
				}

				if (offsetY < 0) {
					offsetY = 0;
				}

				currentFont.setPalette(currentColor);
				currentFont.drawString(GameEngine.graphics, result, cellX + offsetX + 1, originY + rowOffset + offsetY, 20);
				break;
			}
			case 3: {
				// Fraction: numerator, bar glyph, denominator.
				String result = "" + (itemValues[i] >> 8);
				String items = "" + (itemValues[i] & 255L);
				// Narrow bar glyph 123 of width 19 for one-digit parts, wide glyph 124 of width 30
				// when either part has two digits.
				int barGlyph = items.length() != 2 && result.length() != 2 ? 123 : 124;
				int barWidth = items.length() != 2 && result.length() != 2 ? 19 : 30;
				currentFont.setPalette(currentColor);
				currentFont.measureText(result);
				int nod = BitmapFont.textWidth;
				int nodHeight = BitmapFont.textHeight;
				currentFont.measureText(items);
				int unod = BitmapFont.textWidth;
				int unodHeight = BitmapFont.textHeight;
				int offsetX = cellWidth - nod >> 1;
				// Stack height is numerator height + 1 + 5 + 1 + denominator height, centred in
				// the cell.
				int offsetY = cellHeight - (nodHeight + 1 + 5 + 1 + unodHeight) >> 1;
				currentFont.drawString(GameEngine.graphics, result, result.equals("1") ? cellX + offsetX - 1 : cellX + offsetX,
						originY + rowOffset + offsetY + 1, 20);
				int any = 0;
				if (result.length() == 2 || items.length() == 2) {
					any = 1;
				}

				// Denominator 1 draws only the numerator, as a whole number; 'any' shifts the bar
				// by one pixel for two-digit parts, and lone '1' digits are nudged left.
				if ((itemValues[i] & 255L) != 1L) {
					int barX = cellWidth - barWidth >> 1;
					currentFont.drawFrame(GameEngine.graphics, barGlyph, cellX + barX + any,
							originY + rowOffset + offsetY + unodHeight + 1, 0, 0, 0);
					int bottomX = cellWidth - unod >> 1;
					currentFont.drawString(GameEngine.graphics, items,
							items.equals("1") ? cellX + bottomX - 3 : cellX + bottomX,
							originY + rowOffset + offsetY + nodHeight + 5 + 1, 20);
				}
				break;
			}
			default:
				break;
			}

			cellX += cellGap + cellWidth;
		}

	}

	/**
	 * All state is static; instances carry nothing.
	 */
	public PuzzleScreen() {
	}
}
