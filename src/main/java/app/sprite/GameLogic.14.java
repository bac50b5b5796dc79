package app.sprite;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameLogic extends Canvas implements SellaNia.TextPainter, Runnable {
	private static int thresholds[] = { 15, 31, 48, 64, 80 };
	private static int[] levelScores;
	private static boolean[] slotUsed;
	private static int[] slotValues;
	private static boolean stateChanged;
	private static Image bufferImage;
	private static Graphics bufferGraphics;
	private static int frameCount;
	private static int[] particleX;
	private static int[] particleY;
	private static int[] particleDx;
	private static int[] particleDy;
	private static int[] particleLife;
	private static int[] particleType;
	private static int[] particleFrame;
	private static int[] particleColor;
	private static int resultState;
	private static int[][] layoutTable;
	private static boolean inputLocked;
	private static boolean dialogPending;
	private static int menuCursor;
	private static Sprite cursorSprite;
	private static Sprite resultSprite;
	private static int playMode;
	private static int menuTop;
	private static int unlockFlags;
	private static int menuCount;
	private static Sprite bannerSprite;
	private static int pendingCount;
	private static int panelTop;
	private static int resultCode;
	private static int selectedItem;
	private static int selectionValue;
	private static int menuScroll;
	private static int titleTextId;
	private static int lastKey;
	private static int keyRepeat;
	private static int challengeTime;
	private static int normalTime;
	private static int tickCount;
	private static boolean challengeMode;
	private static int stageIndex;
	private static int idleTimer;
	private static boolean resultShown;
	private static int scrollOffset;
	private static int pendingTrophy;
	private static int pendingStage;
	private static int pendingCourse;
	private static int pendingRecord;
	private static boolean levelCleared;
	private static boolean gameCompleted;
	private static int gridCols;
	private static int gridRows;
	private static int[] cellStates;
	private static int[] cellPairs;
	private static int[] cellKinds;
	private static byte[] cellVisible;
	private static int[] cellLinks;
	private static int[] cellModes;
	private static int[] cellX;
	private static int[] cellY;
	private static int[] targetX;
	private static int[] targetY;
	private static int boardOriginX;
	private static int boardOriginY;
	private static int pairKinds;
	private static int gameState;
	private static int stateTimer;
	private static int gameMode;
	private static int selectedFirst;
	private static int selectedSecond;
	private static int[] trailX;
	private static int[] trailY;
	private static int stageNumber;
	private static int replayStep;
	static int score;
	static boolean soundOn;
	private static boolean bonusActive;
	private static int chainCount;
	private static int timeLeft;
	private static int savedCounter;
	private static int[] pairValues;
	private static byte[] itemUnlocked;
	private static int[] colorCounts;
	private static int matchCount;
	private static int missCount;
	private static int comboCount;
	private static int bonusCount;
	private static int[] colorTotals;
	private static int counterBase;
	private static int replayTime;
	private static int replayLives;
	private static int replayBonus;
	private static int replayScore;
	private static int replayCombo;
	private static int replayHits;
	private static int replayChain;
	private static int replayCursorX;
	private static int replayCursorY;
	private static int replaySpeed;
	private static boolean resultPending;
	private static int statRow;
	private static int[] rankOrder;
	private static int statTop;
	private static int rankedCount;
	private static int[][] replayBoards;
	private static int[][] replayStates;
	private static int replayIndex;
	private static int replayLength;
	private static int totalCells;
	private static int clearedCells;
	private static int hintCount;
	private static SpriteSheet overlaySheet;
	private static byte[] stageCleared;
	private static int stageCursor;
	private static int dialogType;
	private static int dialogStep;
	private static int slideIn;
	private static int slideOut;
	private static boolean dialogReady;
	private static int dialogIcon;
	private static int dialogButton;
	private static int dialogTimer;
	private static String dialogText;
	private static String dialogSubText;
	private static String dialogTitle;
	private static String[] dialogChoices;
	private static int choiceIndex;
	private static int dialogScroll;
	private static boolean dialogClosing;
	private static boolean dialogActive;
	private static int dialogWidth;
	private static int dialogDrawWidth;
	private static int dialogOffsetX;
	private static int dialogBaseY;
	private static int dialogY;
	private static int dialogLines;
	private static short[] lineBreaks;
	private static int iconMargin;
	private static int buttonMargin;
	private static Sprite[] entities;
	private static int activeCount;
	private static int flaggedCount;
	private static int keyState;
	private static byte[] digitBuffer;
	private static int redrawFlag;
	private static int clearFlag;
	private static SpriteSheet font;
	private static SpriteSheet buttonFont;
	private static SpriteSheet[] sprites;
	private static SpriteSheet digitSheet;

	private static void explodeCell(int i) {
		// A cell marked 26 explodes as kind 0 only if its kind is 0 to 4; otherwise it is left
		// marked and nothing spawns.
		if (cellStates[i] == 26) {
			if (cellKinds[i] < 0 || cellKinds[i] >= 5) {
				return;
			}
			cellStates[i] = 0;
		}
		int kind;
		if ((kind = cellStates[i] & 0xff) < 6) {
			// The +16 centres the effect on the 32 px cell.
			int x = boardOriginX + cellX[i] + 16;
			int y = boardOriginY + cellY[i] + 16;
			Sprite sprite = new Sprite(1, new int[]{0}, sprites[kind + 40], x, y);
			addEntity(sprite, 0);
			Sprite digit = new Sprite(1, new int[]{0, kind}, digitSheet, x, y);
			addEntity(digit, 0);
		}
		cellStates[i] = 25;
	}

	private static void vanishCell(int i) {
		if (cellStates[i] == 26) {
			return;
		}
		int x = boardOriginX + cellX[i];
		int y = boardOriginY + cellY[i];
		Sprite sprite = new Sprite(1, new int[]{2}, sprites[35], x, y);
		addEntity(sprite, 0);
		cellStates[i] = 25;
	}

	private static void flashCell(int i) {
		if (cellStates[i] == 26) {
			return;
		}
		int x = boardOriginX + cellX[i];
		int y = boardOriginY + cellY[i];
		Sprite sprite = new Sprite(1, new int[]{2}, sprites[35], x, y);
		sprite.timer = 10;
		addEntity(sprite, 0);
	}

	private static void updateClearAnimation() {
		if (++stateTimer == 1) {
			levelCleared = false;
			if (gameMode == 0) {
				for (int i = 0; i < 49; i++) {
					if (cellKinds[i] != -1 && cellKinds[i] < 5) {
						cellStates[i] = 26;
						int x = 32 * (i % 7);
						int y = 32 * (i / 7);
						// push every other cell away from the blast
						for (int j = 0; j < 49; j++) {
							int dx = cellX[j] - x;
							int dy = cellY[j] - y;
							int dist;
							if ((dist = dx * dx + dy * dy) != 0) {
								targetX[j] += dx * 200 / dist;
								targetY[j] += dy * 200 / dist;
							}
						}
						int screenX = x + boardOriginX;
						int screenY = y + boardOriginY;
						Sprite sprite = new Sprite(1, new int[]{0}, sprites[35], screenX, screenY);
						addEntity(sprite, 0);
					}
				}
				updateBoard();
			}
		}
		if (gameMode == 0) {
			if (stateTimer == 4) {
				for (int i = 0; i < 49; i++) {
					if (cellKinds[i] != -1 && cellKinds[i] < 5) {
						int kind = cellKinds[i];
						int x = 32 * (i % 7);
						int y = 32 * (i / 7);
						int screenX = x + (boardOriginX + 16);
						int screenY = y + (boardOriginY + 16);
						addEntity(new Sprite(5, new int[]{screenX, screenY, kind, 100, 0}, sprites[34], screenX, screenY), 90);
					}
				}
			}
		} else if (stateTimer >= 2 && stateTimer < 30) {
			// clear the board from both ends towards the middle
			int step;
			int col = (step = stateTimer - 2) % gridCols;
			int row = step / gridCols;
			int first = col + row * 7;
			int last = gridCols - col - 1 + (gridRows - row - 1) * 7;
			if (first <= last) {
				vanishCell(first);
				vanishCell(last);
			}
			int hideStep;
			if ((hideStep = stateTimer - 2) >= 0) {
				int hideCol = hideStep % gridCols;
				int hideRow = hideStep / gridCols;
				int hideFirst = hideCol + hideRow * 7;
				int hideLast;
				// Returning here is harmless: this branch only runs while stateTimer is below 30,
				// so the completion step below is never skipped.
				if ((hideLast = gridCols - hideCol - 1 + (gridRows - hideRow - 1) * 7) < hideFirst) {
					return;
				}
				cellVisible[hideFirst] = 0;
				cellVisible[hideLast] = 0;
				cellLinks[hideFirst] = -1;
				cellLinks[hideLast] = -1;
			}
		}
		// The record is saved and the reward granted only in playMode 0. Every mode moves on to
		// state 2.
		if (stateTimer == 30) {
			if (playMode == 0) {
				if (checkRecord()) {
					saveProgress();
				}
				grantReward(3, 1);
			}
			resultState = 1;
			changeState(2);
			stateChanged = true;
		}
	}

	private static void finishRound() {
		if (challengeMode) {
			saveProgress();
			// The game ends directly only when nothing is pending and the game is not completed;
			// otherwise the pending screens are shown first.
			if (pendingStage == -1 && pendingCourse == -1 && pendingRecord == -1 && pendingTrophy == -1 && !gameCompleted) {
				endGame(levelCleared);
			} else {
				redrawFlag = -1;
				clearFlag = -1;
				if (gameCompleted) {
					openSubScreen(4);
					return;
				}
				if (stageIndex < 7) {
					changeState(18);
				} else {
					endGame(false);
				}
			}
		} else {
			resumePlay();
		}
	}

	private static void updateResult() {
		stateTimer++;
		redrawFlag = -1;
		// Keys are ignored for the first 10 ticks, so a key held from play does not skip the
		// result screen.
		if (stateTimer >= 10 && keyState != 0) {
			saveProgress();
			commitResult();
			if (!challengeMode) {
				redrawFlag = -1;
				clearFlag = -1;
				stateTimer = 0;
				resetTouches();
				if (resultCode != 0 && resultCode != 64) {
					resultShown = true;
					resultSprite.setAnimation(1);
					resultPending = true;
					return;
				}
				finishRound();
				return;
			}
			if (pendingRecord == -1) {
				finishRound();
				return;
			}
			redrawFlag = -1;
			clearFlag = -1;
			stateTimer = 0;
			resetTouches();
			if (resultCode >= 65 && pendingCount == 0) {
				openSubScreen(1);
				return;
			}
		} else if (resultPending && !resultShown) {
			resultPending = false;
			redrawFlag = -1;
			clearFlag = -1;
			stateTimer = 0;
			resultShown = true;
			resultSprite.setAnimation(0);
			gameState = 21;
		}
	}

	private static void drawStats(Graphics graphics) {
		// clearFlag rebuilds the off-screen panel. redrawFlag only copies it back to the screen
		// and redraws the icons over it.
		if (clearFlag != 0) {
			clearFlag = 0;
			for (int i = 0; i < 6; i++) {
				rankOrder[i] = i;
			}
			// sort the colours by count, highest first
			int sorted;
			// Bubble sort of the six colours by count, descending. Since zero counts end up last,
			// trimming from the end removes exactly the unused colours.
			do {
				sorted = 1;
				for (int j = 0; j < 5; j++) {
					if (colorCounts[rankOrder[j]] < colorCounts[rankOrder[j + 1]]) {
						sorted = 0;
						int swap = rankOrder[j];
						rankOrder[j] = rankOrder[j + 1];
						rankOrder[j + 1] = swap;
					}
				}
			} while (sorted == 0);
			rankedCount = 6;
			while (rankedCount > 0 && colorCounts[rankOrder[rankedCount - 1]] == 0) {
				rankedCount--;
			}
			clearBuffer();
			drawPanel(bufferGraphics, 74, 173, true, font, getText(0, 87), true);
			statTop = panelTop + 10;
			statRow = 0;
			if (challengeMode) {
				drawStatValue(0, statTop + statRow * 17, 106, formatNumber(score));
				statRow++;
			} else if (gameMode != 4) {
				drawStatValue(0, statTop + statRow * 17, 106, formatNumber(score));
				statRow++;
			}
			if (challengeMode) {
				font.drawString(bufferGraphics, getText(0, 107), 22, statTop + statRow * 17, 20);
				font.drawString(bufferGraphics, formatNumber(challengeTime), 218, statTop + statRow * 17, 24);
			} else {
				font.drawString(bufferGraphics, getText(0, 107), 22, statTop + statRow * 17, 20);
				font.drawString(bufferGraphics, formatNumber(normalTime), 218, statTop + statRow * 17, 24);
			}
			statRow++;
			drawStatText(statTop + statRow * 17, 105, new String(digitBuffer, 0, writeDigits(matchCount, 10, -1)));
			statRow++;
			drawStatText(statTop + statRow * 17, 108, new String(digitBuffer, 0, writeDigits(missCount, 10, -1)));
			statRow++;
			drawStatText(statTop + statRow * 17, 89, new String(digitBuffer, 0, writeDigits(comboCount, 10, -1)));
			statRow++;
			drawStatText(statTop + statRow * 17, 90, new String(digitBuffer, 0, writeDigits(bonusCount, 10, -1)));
			statRow++;
			for (int j = 0; j < rankedCount; j++) {
				// Spreads the icons evenly over the 240 px width: for 3 colours, x = 60, 120, 180.
				int x = (j + 1) * 240 / (rankedCount + 1);
				int count = colorCounts[rankOrder[j]];
				font.drawString(bufferGraphics, Integer.toString(count), x, statTop + 10 + 136, 17);
			}
		}
		if (redrawFlag != 0) {
			redrawFlag = 0;
			graphics.drawImage(bufferImage, 0, 0, 0);
			drawTitle(graphics, font, getText(0, 79), 1);
			for (int i = 0; i < rankedCount; i++) {
				int x = (i + 1) * 240 / (rankedCount + 1);
				drawColorIcon(graphics, rankOrder[i], x, statTop + 10 + 119, true);
			}
		}
	}

	private static void drawItemScreen() {
		String hint = getText(0, 208);
		// Unlock flag bit 0x40 reveals every item and its description regardless of itemUnlocked.
		if (itemUnlocked[selectedItem] == 1 || (unlockFlags & 0x40) != 0) {
			hint = getText(0, 209 + selectedItem);
		}
		drawItemBox(bufferGraphics, 160, 222, font, getText(0, titleTextId), font, hint, 216, 3, sprites[37], 15, false, 10, selectedItem + 1, selectionValue);
		for (int i = 0; i < 15; i++) {
			if (itemUnlocked[i] == 1 || (unlockFlags & 0x40) != 0) {
				sprites[37].drawFrame(bufferGraphics, i + 16, 120, panelTop + 10, 0, 0, 0);
			}
		}
		// Frames 16-30 show unlocked items and frames 31-45 the highlighted one, drawn last so it
		// sits on top.
		sprites[37].drawFrame(bufferGraphics, 31 + selectedItem, 120, panelTop + 10, 0, 0, 0);
	}

	private static void stepReplay() {
		if (gameMode != 4) {
			return;
		}
		// Key bit 2 steps back and bit 8 steps forward. replayIndex stays within 0..replayLength
		// inclusive, so replayBoards and replayStates need replayLength + 1 rows.
		if ((keyState & 2) != 0) {
			if (replayIndex <= 0) {
				return;
			}
			replayStep--;
			replayIndex--;
		} else {
			if ((keyState & 8) == 0) {
				return;
			}
			if (replayIndex == replayLength) {
				return;
			}
			replayStep++;
			replayIndex++;
		}
		for (int i = 0; i < 49; i++) {
			cellStates[i] = replayBoards[replayIndex][i];
		}
		// Row layout: slots 0-13 are scalars, 14-19 are colour totals and 20-25 are colour counts,
		// so each row needs at least 26 entries.
		replayTime = replayStates[replayIndex][0];
		replayScore = replayStates[replayIndex][1];
		replayCombo = replayStates[replayIndex][2];
		replayLives = replayStates[replayIndex][3];
		replayBonus = replayStates[replayIndex][4];
		replayHits = replayStates[replayIndex][5];
		replayCursorX = replayStates[replayIndex][6];
		replayCursorY = replayStates[replayIndex][7];
		replaySpeed = replayStates[replayIndex][8];
		matchCount = replayStates[replayIndex][9];
		replayChain = replayStates[replayIndex][10];
		missCount = replayStates[replayIndex][11];
		comboCount = replayStates[replayIndex][12];
		bonusCount = replayStates[replayIndex][13];
		for (int i = 0; i < 6; i++) {
			colorTotals[i] = replayStates[replayIndex][i + 14];
			colorCounts[i] = replayStates[replayIndex][i + 20];
		}
		stateTimer = 0;
		gameState = 0;
		restoreBoard();
		drawSoftKeys(bufferGraphics);
	}

	private static void drawSoftKeys(Graphics graphics) {
		if (gameState != 7 && gameState != 6) {
			buttonFont.setStyle(1);
			buttonFont.drawString(graphics, getText(0, 83), 19, 314, 36);
			if (playMode == 7) {
				buttonFont.drawString(graphics, getText(0, 84), 235, 314, 40);
			} else {
				buttonFont.drawString(graphics, getText(0, 84), 221, 314, 40);
			}
			buttonFont.setStyle(0);
			return;
		}
	}

	private static void setupStage() {
		clearFlag = -1;
		savedCounter = counterBase;
		setScrollY(0);
		stateTimer = 0;
		gameState = 35;
		selectedFirst = -1;
		selectedSecond = -1;
		scrollOffset = 0;
		timeLeft = 240;
		resetTimers();
		stageCursor = -1;
		// Clearing slot 14 makes the search below stop at index 14 at the latest, so it never
		// reads past it even when every stage is cleared.
		if (stageCleared[14] == 1) {
			stageCleared[14] = 0;
		}
		// pick the first stage that is not cleared yet
		do {
			stageCursor++;
		} while (stageCleared[stageCursor] == 1 && stageCursor < 15);
		stageNumber = stageCursor;
		switch (stageCursor) {
			case 0:
			case 1:
				gridCols = 4;
				gridRows = 4;
				pairKinds = 3;
				break;
			case 2:
			case 3:
				gridCols = 5;
				gridRows = 4;
				pairKinds = 3;
				break;
			case 4:
			case 5:
				gridCols = 4;
				gridRows = 5;
				pairKinds = 3;
				break;
			case 6:
			case 7:
				gridCols = 4;
				gridRows = 6;
				pairKinds = 3;
				break;
			case 8:
			case 9:
				gridCols = 6;
				gridRows = 4;
				pairKinds = 4;
				break;
			case 10:
			case 11:
				gridCols = 6;
				gridRows = 6;
				pairKinds = 4;
				break;
			case 12:
			case 13:
				gridCols = 7;
				gridRows = 6;
				pairKinds = 4;
				break;
			case 14:
				gridCols = 6;
				gridRows = 7;
				pairKinds = 5;
				break;
			default:
				break;
		}
		overlaySheet = null;
		setCursor(0, 0);
		chainCount = 0;
		bonusActive = false;
		hintCount = 0;
		int cellCount;
		totalCells = cellCount = gridCols * gridRows;
		clearedCells = 0;
		// All 49 cells of the 7x7 backing grid are reset, not just the active area, so leftovers
		// from a larger previous stage are cleared.
		for (int i = 0; i < 49; i++) {
			cellStates[i] = 25;
			cellPairs[i] = 0;
			cellX[i] = 32 * (i % 7);
			cellY[i] = 32 * (i / 7);
			targetX[i] = cellX[i];
			targetY[i] = cellY[i];
		}
		// lay out matching pairs in order
		for (int i = 0; i < cellCount; i += 2) {
			int value = pairValues[i / 2 % pairKinds];
			int col = i % gridCols;
			int row = i / gridCols;
			cellPairs[col + row * 7] = value;
			int nextCol = (i + 1) % gridCols;
			int nextRow = (i + 1) / gridCols;
			cellPairs[nextCol + nextRow * 7] = value;
		}
		// shuffle them by random swaps
		for (int i = cellCount * 2; i > 0; i--) {
			int first = nextRandom(gridCols) + nextRandom(gridRows) * 7;
			int second = nextRandom(gridCols) + nextRandom(gridRows) * 7;
			int swap = cellPairs[first];
			cellPairs[first] = cellPairs[second];
			cellPairs[second] = swap;
		}
		for (int i = 0; i < 49; i++) {
			cellVisible[i] = 1;
			cellModes[i] = 2;
		}
	}

	private static void openDialog(int type) {
		dialogActive = true;
		dialogClosing = false;
		dialogStep = 1;
		dialogType = type;
		dialogTimer = 0;
		dialogReady = false;
		dialogWidth = 0;
		dialogY = 171;
		dialogBaseY = 171;
		setDialogSlide(5, 5);
		dialogText = "";
		dialogSubText = "";
		dialogTitle = getText(0, 79);
		dialogIcon = -1;
		dialogButton = -1;
		dialogLines = 3;
		dialogScroll = 0;
		lineBreaks = null;
		setScrollY(0);
		dialogReady = true;
	}

	private static void layoutDialogText() {
		int width = 216;
		if (dialogIcon != -1) {
			// The 60 px taken off here matches the icon margin set in updateDialogMargins.
			width -= 60;
		}
		if (dialogType != 2 && dialogType != 4) {
			lineBreaks = new short[100];
			// arraycopy copies a fixed 100 entries, so wrapText must return at least 100 or this
			// throws.
			System.arraycopy(font.wrapText(dialogText, width), 0, lineBreaks, 0, 100);
			return;
		}
		lineBreaks = new short[100];
		System.arraycopy(font.wrapText(dialogChoices[choiceIndex], width), 0, lineBreaks, 0, 100);
	}

	private static void updateDialogMargins() {
		iconMargin = 0;
		buttonMargin = 0;
		if (dialogIcon != -1) {
			iconMargin = 60;
		}
		if (dialogButton != -1) {
			buttonMargin = 70;
		}
	}

	private static void measureDialog() {
		updateDialogMargins();
		dialogWidth = 0;
		if (dialogType != 2 && dialogType != 4) {
			layoutDialogText();
			int height;
			// The size comes from the line count in lineBreaks[0]: glyph size times lines, plus 5
			// px between lines and 8 px padding. For 3 lines with a glyph value of 12: 2·5 + 36 +
			// 8 = 54.
			if ((height = (lineBreaks[0] - 1) * 5 + lineBreaks[0] * (font.charWidths[0] & 0xff) + 8) > dialogWidth) {
				dialogWidth = height;
			}
		} else {
			int width = 216 - iconMargin;
			// size the dialog for its longest choice
			for (int i = 0; i < dialogChoices.length; i++) {
				// The return value is ignored and SpriteSheet.lastWrap is read instead, so it must
				// be read straight after each wrapText call.
				font.wrapText(dialogChoices[i], width);
				int height;
				if ((height = (SpriteSheet.lastWrap[0] - 1) * 5 + SpriteSheet.lastWrap[0] * (font.charWidths[0] & 0xff) + 8) > dialogWidth) {
					dialogWidth = height;
				}
			}
			choiceIndex = 0;
		}
		if (dialogButton != -1) {
			dialogWidth += buttonMargin;
		}
	}

	private static void setDialogSlide(int in, int out) {
		slideIn = 5;
		slideOut = 5;
		dialogOffsetX = 0;
		switch (slideIn) {
			case 0:
				dialogDrawWidth = 4;
				dialogOffsetX = 0;
				dialogY = dialogBaseY;
				return;
			case 1:
				dialogDrawWidth = dialogWidth;
				dialogOffsetX = -240;
				dialogY = dialogBaseY;
				return;
			case 2:
				dialogDrawWidth = dialogWidth;
				dialogOffsetX = 240;
				return;
			case 3:
				dialogDrawWidth = dialogWidth;
				dialogY = -160;
				return;
			case 4:
				dialogDrawWidth = dialogWidth;
				dialogY = 480;
				return;
			case 5:
				dialogDrawWidth = dialogWidth;
				dialogY = dialogBaseY;
				break;
			default:
				break;
		}
	}

	private static void closeDialog() {
		dialogType = -1;
		setScrollY(0);
		redrawFlag = -1;
		clearFlag = -1;
		for (int i = 0; i < 49; i++) {
			cellModes[i] = 2;
		}
		dialogPending = false;
	}

	private static boolean isDialogOpen() {
		if (dialogType != -1) {
			return true;
		}
		return false;
	}

	// inserts the entity so that the list stays sorted by layer
	private static void addEntity(Sprite sprite, int layer) {
		// The list holds at most 256 entities; once full, new sprites are dropped without notice.
		if (activeCount == 256) {
			return;
		}
		sprite.layer = layer;
		int pos;
		// Walks back past every entry with a higher layer, so the new sprite lands after all
		// entries of its own layer: equal layers keep insertion order, and the list stays sorted
		// ascending by layer.
		for (pos = activeCount; pos > 0 && entities[pos - 1].layer > layer; pos--) {}
		for (int k = activeCount; k > pos; k--) {
			entities[k] = entities[k - 1];
		}
		entities[pos] = sprite;
		activeCount++;
	}

	private static void flagEntity(Sprite sprite) {
		if (!sprite.flagged) {
			sprite.flagged = true;
			flaggedCount++;
		}
	}

	static void unflagEntity(Sprite sprite) {
		if (sprite.flagged) {
			sprite.flagged = false;
			flaggedCount--;
		}
	}

	private static void updateEntities() {
		int removed = 0;
		for (int i = 0; i < activeCount; i++) {
			// An entity in state 0 is dropped here. If it was still flagged, flaggedCount is
			// decremented so that it keeps counting only live flagged entities.
			if (entities[i].state == 0) {
				if (entities[i].flagged) {
					flaggedCount--;
				}
				entities[i] = null;
				removed++;
			} else if (gameState < 37 || gameState > 41 || entities[i].state == 3) {
				entities[i].update();
			}
		}
		if (removed > 0) {
			// close the gaps left by removed entities
			int next = 0;
			// Shifts each survivor down into the earliest gap, keeping the survivors' relative
			// order so the layer sort set up by addEntity still holds. The next pointer only moves
			// forward, so the pass is linear.
			for (int i = 0; i < activeCount; i++) {
				if (entities[i] == null) {
					if (next <= i) {
						next = i + 1;
					}
					for (; next < activeCount && entities[next] == null; next++) {}
					if (next == activeCount) {
						break;
					}
					entities[i] = entities[next];
					entities[next] = null;
				}
			}
			activeCount -= removed;
			return;
		}
	}
}
