package app.sprite;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full-screen Canvas that keeps all its state in statics. Drawing uses fixed 240x320 coordinates,
 * with the softkey bar in the bottom 30 pixels.
 */
public final class GameLogic extends Canvas implements SellaNia.TextPainter, Runnable {

	private static int[] comboThresholds = { 15, 31, 48, 64, 80 };
	private static int[] comboIcons = { 236, 114, 71, 246, 105, 85, 143, 66 };
	private static int[] valueTable;
	private static byte[] byteTable;
	private static boolean[] flagTable;
	private static int[] intTable;
	private static GameLogic instance;
	private static boolean active;
	private static Image backBuffer;
	private static Graphics bufferGraphics;
	private static int frameCounter;
	private static int stateTimer;
	private static int gameState;
	private static int[] mainMenu;
	private static int[] levelMenu;
	private static int[] optionsMenu;
	private static int[] soundMenu;
	private static int[] helpMenu;
	private static int[] aboutMenu;
	private static int[] exitMenu;
	private static int[] pauseMenu;
	private static int[] confirmMenu;
	private static int[] currentMenu;
	private static int selectedItem;
	private static byte[] lineOffsets;
	private static byte totalExtraLines;
	private static int maxItemWidth;
	private static int firstVisibleItem;
	private static int visibleItemCount;
	private static int shownItemCount;
	private static int selectableItemCount;
	private static int selectDelay;
	private static int menuTextX;
	private static int menuTopY;
	private static int[] stateStack;
	private static int[][] menuStack;
	private static int[] selectionStack;
	private static int stackDepth;
	private static boolean openedFromGame;
	private static int lastLeftSoftkey;
	private static int lastRightSoftkey;
	private static boolean softkeysDrawn;
	private static int softkeyLayout;
	private static int primaryIconFrame;
	private static int primaryIconWidth;
	private static int secondaryIconFrame;
	private static int secondaryIconWidth;
	private static boolean screenDrawn;
	private static int scrollArrow;
	private static int scrollArrowFrame;
	private static int rightSoftkey;
	private static int leftSoftkey;
	private static Sprite effectSprite;
	private static int menuAreaHeight;
	private static int menuAreaY;
	private static boolean altBackground;
	private static int currentStage;
	private static int stageTimer;
	private static int cellX;
	private static int cellY;
	private static int playMode;
	private static int unlockedLevels;
	private static int hudMode;
	private static boolean dialogVisible;
	private static boolean resultVisible;
	private static int difficulty;
	private static Sprite[] menuSprites;
	private static int remainingCount;
	private static boolean savedGameAvailable;
	private static SpriteSheet[] backgroundSheets;
	private static boolean soundOn;
	private static boolean vibrationOn;
	private static int keyState;
	private static int pendingCommand;
	private static int scrollChanged;
	private static SpriteSheet font;
	private static SpriteSheet[] uiSheets;
	private static boolean unlockAllRequested;
	private static int cheatProgress;

	private static void setGameState(int gameState) {
		GameLogic.gameState = gameState;
		// Uses -1 here, where push and pop use 0. Clearing the drawn flags forces a full repaint
		// of the screen and softkeys.
		stateTimer = -1;
		softkeysDrawn = false;
		screenDrawn = false;
	}

	private static void pushState() {
		// The depth is raised before the write, so each entry sits at the new stackDepth, and
		// popState reads it back from there.
		stackDepth++;
		stateStack[stackDepth] = gameState;
		menuStack[stackDepth] = currentMenu;
		selectionStack[stackDepth] = selectedItem;
		// A pushed screen starts at its first item, and popState restores the old selection.
		selectedItem = 1;
		stateTimer = 0;
	}

	private static void popState() {
		gameState = stateStack[stackDepth];
		// setMenu runs before stackDepth is decremented, so the entry being restored still counts
		// when setMenu looks for state 4 on the stack.
		setMenu(menuStack[stackDepth], selectionStack[stackDepth]);
		stackDepth--;
		stateTimer = 0;
		stopSound();
		softkeysDrawn = false;
		screenDrawn = false;
	}

	private static void pushLines(int[] menu) {
		pushState();
		setMenu(menu, 1);
		stopSound();
	}

	// Item flags: 0x20000 hidden, 0x80000 not selectable, 0x10000 locked.
	private static void setMenu(int[] currentMenu, int selectedItem) {
		// Menu layout: index 0 is not an item, items run from 1 to length - 3, and the last two
		// entries are the right and left softkey texts. The low 16 bits of an item are its text
		// id.
		stateTimer = 0;
		openedFromGame = false;
		for (int i = 0; i <= stackDepth; i++) {
			if (stateStack[i] == 4) {
				openedFromGame = true;
				break;
			}
		}
		if (currentMenu == levelMenu) {
			for (int i = 0; i < levelMenu.length - 3; i++) {
				// Bit i of unlockedLevels unlocks level item i + 1, and a clear bit sets the
				// locked flag.
				if ((unlockedLevels & 1 << i) == 0) {
					levelMenu[i + 1] |= 0x10000;
				} else {
					levelMenu[i + 1] &= ~0x10000;
				}
			}
		}
		lineOffsets[0] = 0;
		totalExtraLines = 0;
		int[] lineBreaks = new int[20];
		maxItemWidth = 0;
		GameLogic.currentMenu = currentMenu;
		GameLogic.selectedItem = selectedItem;
		shownItemCount = 0;
		selectableItemCount = 0;
		for (int i = 1; i <= GameLogic.currentMenu.length - 3; i++) {
			if ((GameLogic.currentMenu[i] & 0x20000) == 0) {
				shownItemCount++;
				if ((GameLogic.currentMenu[i] & 0x80000) == 0) {
					selectableItemCount++;
					int item;
					String text = getMenuText((item = GameLogic.currentMenu[i]) & 0xffff);
					// lineOffsets is cumulative: each entry adds the item's line count minus one
					// to the previous entry. For example, items of 2, 1 and 3 lines give 1, 1, 3.
					lineOffsets[i] = (byte) (lineOffsets[i - 1] + (SpriteSheet.splitLines(text, 0, text.length(), '\n', lineBreaks) - 1));
					totalExtraLines = lineOffsets[i];
					font.measure(text);
					if (SpriteSheet.lastWidth > maxItemWidth) {
						maxItemWidth = SpriteSheet.lastWidth;
					}
				}
			}
		}
		if (selectableItemCount > 0) {
			// Skips hidden (0x20000) and unselectable (0x80000) items, wrapping to item 1. The
			// guard above keeps this from looping forever when nothing can be selected.
			while ((GameLogic.currentMenu[GameLogic.selectedItem] & 0xa0000) != 0) {
				if (++GameLogic.selectedItem > GameLogic.currentMenu.length - 3) {
					GameLogic.selectedItem = 1;
				}
			}
		}
		visibleItemCount = 5;
		updateScroll();
		rightSoftkey = GameLogic.currentMenu[GameLogic.currentMenu.length - 2];
		leftSoftkey = GameLogic.currentMenu[GameLogic.currentMenu.length - 1];
	}

	private static void redrawSoftkeyBar() {
		// Limits drawing to the bottom 30-pixel bar of the 240x320 screen, then restores the full
		// clip so later drawing isn't cut off.
		bufferGraphics.setClip(0, 290, 240, 30);
		drawSoftkeyBarBackground();
		bufferGraphics.setClip(0, 0, 240, 320);
	}

	private static void drawBackground() {
		int firstIcon = -1;
		int secondIcon = -1;
		primaryIconFrame = -1;
		secondaryIconFrame = -1;
		if (altBackground) {
			backgroundSheets[2].drawFrame(bufferGraphics, 0, 120, 0, 0, 0, 0);
		} else {
			backgroundSheets[2].drawFrame(bufferGraphics, 1, 120, 0, 0, 0, 0);
		}
		int stageFrame = 0;
		// Frame 0 is the default. Only the listed cells of stages 1 to 7 switch to frames 2 and
		// up.
		switch (currentStage) {
			case 1:
				if (cellX == 6 && cellY == 6) {
					stageFrame = 2;
					break;
				}
				if (cellX == 5 && cellY == 6) {
					stageFrame = 3;
					break;
				}
				if (cellX == 6 && cellY == 5) {
					stageFrame = 4;
				}
				break;
			case 2:
				if (cellX == 6 && cellY == 7) {
					stageFrame = 2;
					break;
				}
				if (cellX == 6 && cellY == 6) {
					stageFrame = 3;
					break;
				}
				if (cellX == 7 && cellY == 6) {
					stageFrame = 4;
				}
				break;
			case 3:
				if (cellX == 6 && cellY == 6) {
					stageFrame = 2;
					break;
				}
				if (cellX == 7 && cellY == 6) {
					stageFrame = 3;
				}
				break;
			case 4:
				if (cellX == 6 && cellY == 6) {
					stageFrame = 2;
					break;
				}
				if (cellX == 6 && cellY == 5) {
					stageFrame = 3;
					break;
				}
				if (cellX == 5 && cellY == 6) {
					stageFrame = 4;
					break;
				}
				if (cellX == 7 && cellY == 6) {
					stageFrame = 5;
					break;
				}
				if (cellX == 6 && cellY == 7) {
					stageFrame = 6;
					break;
				}
				if (cellX == 4 && cellY == 4) {
					stageFrame = 7;
					break;
				}
				if (cellX == 5 && cellY == 4) {
					stageFrame = 8;
					break;
				}
				if (cellX == 5 && cellY == 5) {
					stageFrame = 9;
				}
				break;
			case 5:
				if (cellX == 6 && cellY == 6) {
					stageFrame = 2;
				}
				break;
			case 6:
				if (cellX == 6 && cellY == 7) {
					stageFrame = 2;
				}
				break;
			case 7:
				if (cellX == 4 && cellY == 4) {
					stageFrame = 2;
					break;
				}
				if (cellX == 5 && cellY == 4) {
					stageFrame = 3;
					break;
				}
				if (cellX == 4 && cellY == 5) {
					stageFrame = 4;
					break;
				}
				if (cellX == 6 && cellY == 4) {
					stageFrame = 5;
					break;
				}
				if (cellX == 4 && cellY == 6) {
					stageFrame = 6;
					break;
				}
				if (cellX == 6 && cellY == 6) {
					stageFrame = 7;
					break;
				}
				if (cellX == 7 && cellY == 6) {
					stageFrame = 8;
					break;
				}
				if (cellX == 6 && cellY == 7) {
					stageFrame = 9;
				}
				break;
			default:
				break;
		}
		backgroundSheets[0].drawFrame(bufferGraphics, stageFrame, 120, 171, 0, 0, 0);
		// The overlay is skipped in play mode 6 and while a dialog or result is visible.
		if (playMode != 6 && !dialogVisible && !resultVisible) {
			uiSheets[11].drawFrame(bufferGraphics, 5, 120, 160, 0, 0, 0);
		}
		switch (hudMode) {
			case 0:
				secondIcon = 8;
				break;
			case 1:
			case 2:
			case 3:
				firstIcon = 7;
				secondIcon = 8;
				break;
			case 5:
				firstIcon = 7;
				break;
			case 6:
			case 9:
				secondIcon = 8;
				break;
			case 7:
				if (remainingCount > 0) {
					firstIcon = 7;
				}
				secondIcon = 8;
				break;
			case 8:
				firstIcon = 5;
				secondIcon = 6;
				break;
			default:
				break;
		}
		if (firstIcon != -1) {
			uiSheets[6].drawFrame(bufferGraphics, firstIcon, 120, 160, 0, 0, 0);
			if (firstIcon == 5) {
				uiSheets[7].drawFrame(bufferGraphics, 5, 120, 160, 0, 0, 0);
				primaryIconWidth = 56;
			} else {
				uiSheets[7].drawFrame(bufferGraphics, 7, 120, 160, 0, 0, 0);
				primaryIconWidth = 45;
			}
			// hudMode 2 and 3 record frame 18 instead of the drawn icon. The -1 set at the top
			// means no icon.
			if (hudMode != 2 && hudMode != 3) {
				primaryIconFrame = firstIcon;
			} else {
				primaryIconFrame = 18;
			}
		}
		if (secondIcon != -1) {
			uiSheets[6].drawFrame(bufferGraphics, secondIcon, 120, 160, 0, 0, 0);
			if (secondIcon == 6) {
				uiSheets[7].drawFrame(bufferGraphics, 6, 120, 160, 0, 0, 0);
				secondaryIconWidth = 45;
			} else {
				uiSheets[7].drawFrame(bufferGraphics, 8, 120, 160, 0, 0, 0);
				secondaryIconWidth = 45;
			}
			secondaryIconFrame = secondIcon;
		}
	}

	// A softkey value of 74 means the key has no label.
	private static void drawSoftkeys(Graphics graphics, int rightKey, int leftKey) {
		int rightCopy = rightKey;
		int left = leftKey;
		int right = rightCopy;
		softkeysDrawn = true;
		if (lastLeftSoftkey != left || lastRightSoftkey != right) {
			lastLeftSoftkey = left;
			lastRightSoftkey = right;
			// Layout 0 has both labels, 1 has only the right one, and 2 covers left-only and
			// neither.
			if (left != 74 && right != 74) {
				softkeyLayout = 0;
			} else if (right != 74) {
				softkeyLayout = 1;
			} else {
				softkeyLayout = 2;
			}
		}
		if (left != 74 && right != 74) {
			uiSheets[6].drawFrame(graphics, 0, 120, 160, 0, 0, 0);
			uiSheets[7].drawFrame(graphics, 0, 120, 160, 0, 0, 0);
		} else if (right != 74) {
			uiSheets[6].drawFrame(graphics, 1, 120, 160, 0, 0, 0);
			uiSheets[7].drawFrame(graphics, 1, 120, 160, 0, 0, 0);
		} else {
			uiSheets[6].drawFrame(graphics, 2, 120, 160, 0, 0, 0);
			if (gameState == 2 && (currentMenu == mainMenu || currentMenu == pauseMenu)) {
				uiSheets[7].drawFrame(graphics, 9, 120, 160, 0, 0, 0);
			} else {
				uiSheets[7].drawFrame(graphics, 2, 120, 160, 0, 0, 0);
			}
		}
		int savedPalette = font.getPalette();
		if (left != 74) {
			// Label 32 is drawn in palette 1, and the previous palette is restored afterwards so
			// later text is unaffected.
			if (left == 32) {
				font.setPalette(1);
			}
			font.drawString(graphics, getText(0, left), 5, 314, 36);
			if (left == 32) {
				font.setPalette(savedPalette);
			}
		}
		if (right != 74) {
			if (right == 32) {
				font.setPalette(1);
			}
			font.drawString(graphics, getText(0, right), 235, 314, 40);
			if (right == 32) {
				font.setPalette(savedPalette);
			}
		}
	}

	private static void drawMenu(Graphics graphics, boolean focused, SpriteSheet sheet) {
		if (selectableItemCount <= 0) {
			return;
		}
		int visibleIndex = selectedItem;
		for (int item = firstVisibleItem; item < selectedItem; item++) {
			if ((currentMenu[item] & 0x20000) != 0) {
				visibleIndex--;
			}
		}
		// The row counts only shown items from firstVisibleItem. For example, first visible 3,
		// selected 5 and item 4 hidden give row 2.
		int row = visibleIndex - (firstVisibleItem - 1);
		int entry = currentMenu[selectedItem];
		int extraLines;
		int centerY;
		if ((extraLines = lineOffsets[row] - lineOffsets[row - 1]) > 0) {
			// The & 0xff applies to the whole sum, since + binds tighter than &. A multi-line item
			// is centred by adding half of its own extra lines to the lines above it.
			centerY = menuTopY + row * 22 + lineOffsets[row - 1] * (sheet.getLineSpacing() + sheet.fontMetrics[0] & 0xff) + extraLines * (sheet.getLineSpacing() + sheet.fontMetrics[0] & 0xff) / 2;
		} else {
			centerY = menuTopY + row * 22 + lineOffsets[row] * (sheet.getLineSpacing() + sheet.fontMetrics[0] & 0xff);
		}
		int cursorY = centerY - 22;
		// Arrows appear only when the list overflows the window. After a move, the arrow for that
		// direction plays four frames, then both idle arrows cycle with frameCounter.
		if (shownItemCount > visibleItemCount) {
			if (scrollArrow != -1) {
				if (scrollArrow == 2) {
					uiSheets[11].drawAnimFrame(graphics, scrollArrow, scrollArrowFrame % 4, 120, menuAreaY + 7, 0, 0, 0);
					if (++scrollArrowFrame >= 4) {
						scrollArrow = -1;
					}
				} else if (scrollArrow == 3) {
					uiSheets[11].drawAnimFrame(graphics, scrollArrow, scrollArrowFrame % 4, 120, menuAreaY + menuAreaHeight - 13, 0, 0, 0);
					if (++scrollArrowFrame >= 4) {
						scrollArrow = -1;
					}
				}
			} else {
				try {
					uiSheets[11].drawAnimFrame(graphics, 0, frameCounter % 4, 120, menuAreaY + 7, 0, 0, 0);
					uiSheets[11].drawAnimFrame(graphics, 1, frameCounter % 4, 120, menuAreaY + menuAreaHeight - 13, 0, 0, 0);
				} catch (Exception ignored) {}
			}
		}
		SpriteSheet itemFont = sheet;
		int itemEntry = entry;
		int itemY = cursorY;
		int itemOffset = 0;
		Graphics itemGraphics = graphics;
		String text = getMenuText(itemEntry & 0xffff);
		int savedPalette = itemFont.getPalette();
		itemFont.setPalette(0);
		uiSheets[9].drawFrame(itemGraphics, 0, 120, itemY + 8, 0, 0, 0);
		// Without a saved game, the item showing text 1 is relabelled with text 73.
		if (!savedGameAvailable && text.equals(getText(0, 1))) {
			text = getText(0, 73);
		}
		itemFont.drawString(itemGraphics, text, menuTextX, itemY, 17);
		if (text.equals(getText(0, 9))) {
			uiSheets[9].setPalette(1);
			itemFont.setPalette(1);
		} else {
			uiSheets[9].setPalette(0);
			itemFont.setPalette(0);
		}
		if (text.equals(getText(0, 5)) || text.equals(getText(0, 5)) || text.equals(getText(0, 4)) || text.equals(getText(0, 3))
				|| text.equals(getText(0, 2))) {
			SellaNia.ItemIcon.draw(itemGraphics, menuTextX + (menuTextX >> 1), itemY - 2, 240, 320);
		}
		itemFont.setPalette(savedPalette);
		if (currentMenu == mainMenu) {
			int leftX = random(80);
			int leftY = random(100);
			int rightX = random(45) + 185;
			int rightY = random(200);
			int spawnRightX = rightX;
			int spawnLeftY = leftY;
			int spawnLeftX = leftX;
			Graphics spriteGraphics = graphics;
			for (int index = 0; index < 2; index++) {
				if (menuSprites[index].isFinished()) {
					if (index % 2 == 0) {
						// Positions are stored shifted left by 8 bits, so x 80 becomes 20480. A
						// sprite respawns only after its animation finishes.
						menuSprites[index].x = spawnLeftX << 8;
						menuSprites[index].y = spawnLeftY << 8;
					} else {
						menuSprites[index].x = spawnRightX << 8;
						menuSprites[index].y = rightY << 8;
					}
					menuSprites[index].start(0);
				} else {
					menuSprites[index].update();
				}
				menuSprites[index].paint(spriteGraphics);
			}
		}
		if (currentMenu == levelMenu && (entry & 0x10000) != 0) {
			String lockedText = getText(0, 179);
			int savedSpacing = font.getLineSpacing();
			// Line spacing and palette change only for this note, which wraps at 206 pixels; both
			// are restored afterwards.
			font.setLineSpacing(3);
			font.layout(lockedText, 206);
			int savedNotePalette = font.getPalette();
			font.setPalette(1);
			font.drawWrapped(graphics, lockedText, SpriteSheet.lineBreaks, 120, 282, 0, -1, 33);
			font.setPalette(savedNotePalette);
			font.setLineSpacing(savedSpacing);
		}
	}

	// Items 25, 27 and 29 show one of several texts depending on the current setting.
	private static String getMenuText(int textId) {
		// Sound on shows text 25 and off shows 26, and vibration likewise shows 27 or 28. For 29,
		// difficulty is added, so difficulty 2 gives text 31.
		if (textId == 25) {
			return getText(0, soundOn ? textId : textId + 1);
		}
		if (textId == 27) {
			return getText(0, vibrationOn ? textId : textId + 1);
		}
		if (textId == 29) {
			return getText(0, textId + difficulty);
		}
		return getText(0, textId);
	}

	private static void updateSoftkeys() {
		rightSoftkey = currentMenu[currentMenu.length - 2];
		leftSoftkey = currentMenu[currentMenu.length - 1];
		// On a locked item, a softkey with text 68 is hidden by turning it into 74.
		if ((currentMenu[selectedItem] & 0x10000) != 0) {
			if (rightSoftkey == 68) {
				rightSoftkey = 74;
			}
			if (leftSoftkey == 68) {
				leftSoftkey = 74;
			}
		}
		redrawSoftkeyBar();
		drawSoftkeys(bufferGraphics, rightSoftkey, leftSoftkey);
	}

	private static void updateScroll() {
		int half = visibleItemCount / 2;
		if (shownItemCount > visibleItemCount) {
			int counted = 1;
			int item;
			// Puts the selection mid-window: up to half the window (2 of 5) of shown items above
			// it, then fills below, then takes more from above if the list ends early. With 8
			// shown items and item 8 selected, the window becomes items 4 to 8.
			for (item = selectedItem - 1; item > 0 && counted - 1 < half; item--) {
				if ((currentMenu[item] & 0x20000) == 0) {
					counted++;
				}
			}
			int first = item + 1;
			for (int next = selectedItem + 1; next <= currentMenu.length - 3 && counted < visibleItemCount; next++) {
				if ((currentMenu[next] & 0x20000) == 0) {
					counted++;
				}
			}
			for (; counted < visibleItemCount && first > 1; first--) {
				if ((currentMenu[first - 1] & 0x20000) == 0) {
					counted++;
				}
			}
			// scrollChanged is raised only when the first visible item actually moves.
			if (first != firstVisibleItem) {
				firstVisibleItem = first;
				scrollChanged = 1;
				return;
			}
		} else {
			firstVisibleItem = 1;
		}
	}

	private static void handleMenuInput() {
		// While a chosen item is pending, all input is ignored. The command runs on the third call
		// after the choice.
		if (selectDelay > 0) {
			if (--selectDelay == 0) {
				executeCommand(currentMenu[selectedItem]);
			}
			return;
		}
		// Sets all eight level bits, so the rebuild below unlocks every level item.
		if (unlockAllRequested && currentMenu == levelMenu) {
			unlockedLevels = 255;
			scrollChanged = -1;
			pendingCommand = -1;
			setMenu(levelMenu, 1);
			cheatProgress = 0;
			return;
		}
		if (selectableItemCount > 0) {
			int previousItem = selectedItem;
			if ((keyState & 0x404) != 0) {
				// Same skip rule as setMenu. Moving up from the first item wraps to the last, and
				// moving down from the last wraps to item 1.
				do {
					if (--selectedItem <= 0) {
						selectedItem = currentMenu.length - 3;
					}
				} while ((currentMenu[selectedItem] & 0xa0000) != 0);
				scrollArrow = 2;
				scrollArrowFrame = 0;
				updateScroll();
			} else if ((keyState & 0x900) != 0) {
				do {
					if (++selectedItem > currentMenu.length - 3) {
						selectedItem = 1;
					}
				} while ((currentMenu[selectedItem] & 0xa0000) != 0);
				scrollArrow = 3;
				scrollArrowFrame = 0;
				updateScroll();
			}
			if (previousItem != selectedItem) {
				updateSoftkeys();
			}
		}
		// Softkeys are checked before the select keys, so a softkey press wins. Select does
		// nothing on a locked item.
		if ((keyState & 0x8000) != 0) {
			if (rightSoftkey != 74) {
				executeCommand(rightSoftkey);
				return;
			}
		} else if ((keyState & 0x10000) != 0) {
			if (leftSoftkey != 74) {
				executeCommand(leftSoftkey);
				return;
			}
		} else if ((keyState & 0x4020) != 0 && (currentMenu[selectedItem] & 0x10000) == 0 && selectableItemCount > 0) {
			onItemChosen(currentMenu[selectedItem] & 0xffff);
			// The command itself runs once this delay counts down at the top of handleMenuInput.
			selectDelay = 3;
		}
	}

	private static void onItemChosen(int item) {
		if (item != 68 && item != 25 && item != 56 && item != 57) {
			// The item sound plays only when no state 4 is on the stack, and never for items 68,
			// 25, 56 and 57.
			if (!openedFromGame) {
				int sound = 5;
				playSound(5, 1);
			}
			return;
		}
	}
}
