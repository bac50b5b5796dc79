import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The DITW game's jobs, started from the launcher's fourth row ("try"), and the board
 * rules they rest on (r1..r3, run first, on the loaded game's tables). One JVM, name order: the
 * trial allows 90 s of play per start of the MIDlet, so t6 (hints) starts the MIDlet anew, and
 * z2 (trial expiry) again after z1 (exit) has ended the game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DitwTest {
	private static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT1 = -6, SOFT2 = -7;
	private static final String G = "app.sprite.GameLogic";
	/** The placeholder greys of an empty board cell: its layer cleared, and not yet. */
	private static final int GREY = 0x888888, DARK = 0x333333;

	private static int i(String field) {
		return ((Number) Emu.get(G, field)).intValue();
	}

	private static int[] ints(String field) {
		return (int[]) Emu.get(G, field);
	}

	private static boolean until(String field, int value) {
		return Emu.waitUntil(G, field, Integer.valueOf(value), 30000);
	}

	private static boolean onMenu(String name) {
		for (int n = 0; n < 100; n++) {
			if (Emu.get(G, "currentMenu") == Emu.get(G, name)) {
				return true;
			}
			Emu.sleep(50);
		}
		return false;
	}

	/** Moves the menu cursor to the item with this text id. */
	private static void select(int item) {
		Emu.sleep(300);
		int[] menu = ints("currentMenu");
		for (int n = 0; n < 20 && (menu[i("selectedItem")] & 0xffff) != item; n++) {
			Emu.key(DOWN);
		}
		assertEquals(item, menu[i("selectedItem")] & 0xffff);
	}

	/** Moves the menu cursor to the item with this text id and selects it. */
	private static void choose(int item) {
		select(item);
		Emu.key(FIRE);
	}

	/** From the loader: the "press a key" prompt, then the main menu. */
	private static void toMainMenu() {
		for (int n = 0; n < 300 && i("mode2") != 2; n++) {
			if (i("mode2") == 1 && i("cursorRow2") == -2) {
				Emu.key(FIRE);
			}
			Emu.sleep(100);
		}
		assertTrue(until("mode2", 2));
		assertTrue(onMenu("mainMenu"));
	}

	/** From the main menu: "New game", then through the intro pages to the board. */
	private static void newGame() {
		choose(1);
		// with hints on, the first game shows the how-to-play page (mode 7) until a key
		for (int n = 0; n < 50 && i("mode2") != 4; n++) {
			if (i("mode2") == 7) {
				Emu.key(FIRE);
			}
			Emu.sleep(100);
		}
		assertTrue(until("mode2", 4));
		for (int n = 0; n < 100 && i("state") != 0; n++) {
			if (i("state") == 45 || i("state") == 46 || i("state") == 1) {
				Emu.key(FIRE);
			}
			Emu.sleep(100);
		}
		assertEquals(0, i("state"));
	}

	/** From play or the pause menus back to the main menu. */
	private static void toMain() {
		// a level won by a cascade shows its round-end message and results first
		for (int n = 0; n < 50 && (i("state") == 46 || i("state") == 8) && i("mode2") != 2; n++) {
			Emu.key(FIRE);
		}
		if (i("mode2") == 4) {
			Emu.key(SOFT1);
		}
		for (int n = 0; n < 3 && i("mode2") == 5 && Emu.get(G, "currentMenu") != Emu.get(G, "pauseMenu"); n++) {
			Emu.key(SOFT2);
		}
		if (i("mode2") == 5) {
			choose(54);
		}
		assertTrue(until("mode2", 2));
		assertTrue(onMenu("mainMenu"));
	}

	private static void board(int[] cells) {
		System.arraycopy(cells, 0, ints("tiles"), 0, 49);
	}

	/** A 7x7 board of the colours in rows, given as 7 strings of digits ('x' = hole 26). */
	private static int[] rows(String s) {
		int[] b = new int[49];
		for (int k = 0; k < 49; k++) {
			char c = s.charAt(k);
			b[k] = c == 'x' ? 26 : c == '.' ? 25 : c - '0';
		}
		return b;
	}

	private static boolean call(String method, int x, int y) {
		return ((Boolean) Emu.call(G, method, new Object[] { Integer.valueOf(x), Integer.valueOf(y) })).booleanValue();
	}

	private static boolean won() {
		return ((Boolean) Emu.get(G, "canUnlock")).booleanValue();
	}

	/** The screen's colour at (x, y) inside board cell k (7x7 board at 8, 59; cells of 32). */
	private static int colour(BufferedImage screen, int k, int x, int y) {
		return screen.getRGB(8 + k % 7 * 32 + x, 59 + k / 7 * 32 + y) & 0xffffff;
	}

	/** True when every plain tile shows on screen in its value's colour, one colour a value. */
	private static boolean boardDrawn() {
		BufferedImage screen = Emu.screen();
		int[] t = ints("tiles");
		int[] seen = { -1, -1, -1, -1, -1, -1 };
		for (int k = 0; k < 49; k++) {
			if (t[k] < 6) {
				int c = colour(screen, k, 7, 7);
				if (empty(c) || seen[t[k]] != -1 && seen[t[k]] != c) {
					return false;
				}
				seen[t[k]] = c;
			}
		}
		for (int a = 0; a < 6; a++) {
			for (int b = a + 1; b < 6; b++) {
				if (seen[a] != -1 && seen[a] == seen[b]) {
					return false;
				}
			}
		}
		return true;
	}

	private static boolean empty(int colour) {
		return colour == GREY || colour == DARK;
	}

	/** True when the tile of cell k is drawn off its place: a cell's grey shows at an edge of it. */
	private static boolean moved(BufferedImage screen, int k) {
		return empty(colour(screen, k, 4, 16)) || empty(colour(screen, k, 27, 16))
				|| empty(colour(screen, k, 16, 4)) || empty(colour(screen, k, 16, 27));
	}

	/** Waits until text id of the loaded language pack reads as expected. */
	private static boolean text(int id, String expected) {
		for (int n = 0; n < 50; n++) {
			if (expected.equals(Emu.call(G, "lookupText", new Object[] { Integer.valueOf(0), Integer.valueOf(id) }))) {
				return true;
			}
			Emu.sleep(100);
		}
		return false;
	}

	@BeforeClass
	public static void start() {
		Emu.startGame(3);
	}

	/** Job 1: loading screens, the main menu, a submenu (Options) and back. */
	@Test
	public void t1LoadingMainMenuAndSubmenus() {
		toMainMenu();
		choose(33);
		assertTrue(onMenu("optionsMenu"));
		Emu.key(SOFT2);
		assertTrue(onMenu("mainMenu"));
	}

	/**
	 * Job 2: a board whose every tile is drawn in its own colour; a swap that the hint search
	 * finds makes a match and scores.
	 */
	@Test
	public void t2PlayBoardSwapMatchScore() {
		toMain();
		newGame();
		for (int n = 0; n < 100 && !boardDrawn(); n++) {
			Emu.sleep(100);
		}
		assertTrue(boardDrawn());
		Emu.call(G, "findHints", null);
		int[] hints = ints("hintFlags");
		int cell = 0;
		while ((hints[cell] & 2) == 0) {
			cell++;
		}
		int score = i("clockTicks");
		move(cell, RIGHT);
		for (int n = 0; n < 100 && i("clockTicks") == score && !won(); n++) {
			Emu.sleep(50);
		}
		assertTrue(i("clockTicks") > score || won());
	}

	/** Job 3: the modes the trial menu offers: the locked mode entries stay shut, New game plays. */
	@Test
	public void t3GameModes() {
		toMain();
		select(2);
		int locked = i("selectedItem");
		Emu.key(FIRE);
		Emu.key(DOWN);
		for (int n = 0; n < 50 && i("selectedItem") == locked; n++) {
			Emu.sleep(100);
		}
		assertTrue(i("selectedItem") != locked);
		assertTrue(onMenu("mainMenu"));
		assertEquals(2, i("mode2"));
		newGame();
		assertEquals(0, i("gameMode"));
		int[] t = ints("tiles");
		for (int k = 0; k < 49; k++) {
			assertTrue(t[k] >= 0 && t[k] < 6);
		}
	}

	/**
	 * Job 4 (run after the others of the first start, it restarts for a fresh trial): hints on
	 * (Options), then after some idle time in play the hint moves the tiles of two cells, and
	 * swapping those two scores.
	 */
	@Test
	public void t6Hints() throws Exception {
		Emu.startGame(3);
		toMainMenu();
		choose(33);
		choose(29);
		assertTrue(until("hintState", 1));
		Emu.key(SOFT2);
		assertTrue(onMenu("mainMenu"));
		newGame();
		for (int n = 0; n < 900 && i("blockCount") == 0; n++) {
			Emu.sleep(50);
		}
		int a = i("lastBlockA");
		int b = i("lastBlockB");
		boolean movedA = false;
		boolean movedB = false;
		for (int n = 0; n < 100 && i("blockCount") > 0; n++) {
			BufferedImage screen = Emu.screen();
			movedA |= moved(screen, a);
			movedB |= moved(screen, b);
			Emu.sleep(20);
		}
		assertTrue(movedA && movedB);
		int score = i("clockTicks");
		move(a, b == a + 1 ? RIGHT : DOWN);
		for (int n = 0; n < 100 && i("clockTicks") == score; n++) {
			Emu.sleep(50);
		}
		assertTrue(i("clockTicks") > score);
	}

	/**
	 * Job 9 (last, on a fresh trial): classic level 0 is won inside the trial by collecting its five pieces
	 * with the moves the game's own hint search finds; the round-end message and the results
	 * follow, a key leads to the main menu, and New game starts level 1 in play, where hiding the
	 * screen opens the pause menu.
	 */
	@Test
	public void z3LevelEndsWithResult() throws Exception {
		Emu.startGame(3);
		toMainMenu();
		// hints on, for the tips of z4
		choose(33);
		choose(29);
		Emu.key(SOFT2);
		newGame();
		play(0);
		assertTrue("state " + i("state"), until("state", 46));
		// the round end scores the win
		assertTrue(i("totalScore") > 0);
		assertEquals(i("clockTicks"), i("totalScore"));
		results(8);
		newGame();
		assertEquals(1, i("stageLevel"));
		// the second level, as loaded, holds a piece of each of the five kinds to collect
		int[] bonuses = ints("cellBonuses");
		for (int kind = 0; kind < 5; kind++) {
			boolean found = false;
			for (int cell = 0; cell < 49; cell++) {
				found |= bonuses[cell] == kind;
			}
			assertTrue("kind " + kind, found);
		}
		// the win is over, so hiding the screen opens the pause menu
		assertTrue(Emu.waitUntil(G, "canUnlock", Boolean.FALSE, 5000));
		Emu.hide();
		Emu.show();
		assertTrue(until("mode2", 5));
		assertTrue(onMenu("pauseMenu"));
	}

	/**
	 * Job 4's tips (after z3, level 1, hints on): a line of four queues a tip, which holds play
	 * until its last page is closed; each page is laid out, and the whole board is drawn again.
	 */
	@Test
	public void z4TipHoldsPlay() {
		choose(34);
		assertTrue(until("mode2", 4));
		assertTrue(until("state", 0));
		// swapping cell 17 up makes a line of four in row 2 whose middle, cell 17, holds no piece
		// on level 1, so it becomes the special; the move in row 6 stays, so no reshuffle redraws
		// the board
		board(rows("0010450" + "1203501" + "2334312" + "3450123" + "4501234" + "5012345" + "1101234"));
		move(17, UP);
		assertTrue(until("dialogType", 2));
		// each page of each tip (a cascade can queue more): play holds, the page is laid out, a key
		// turns it
		boolean second = false;
		for (int n = 0; n < 100 && (i("dialogType") != -1 || i("state") != 0 || !boardDrawn()); n++) {
			if (i("dialogType") == 2 && i("dialogStage") == 2) {
				int state = i("state"), ticks = i("phaseTicks"), shown = i("dialogTicks");
				for (int w = 0; w < 100 && i("dialogTicks") < shown + 5; w++) {
					Emu.sleep(20);
				}
				assertEquals(state, i("state"));
				assertEquals(ticks, i("phaseTicks"));
				assertTrue(Emu.get(G, "lineBreaks") != null);
				second |= i("dialogPage") == 1;
				Emu.key(FIRE);
			}
			Emu.sleep(100);
		}
		assertTrue(second);
		assertTrue(boardDrawn());
	}

	/**
	 * Plays the swaps that the game's hint search finds until the level is won: the one whose
	 * lines hold the most cells that the mode wants (mode 0 the pieces of a kind not yet collected,
	 * 2 the unfilled cells, 3 the target colour, 6 the goal cell, else the swap nearest it), else
	 * the first one.
	 */
	private static void play(int mode) {
		for (int n = 0; n < 400 && !won() && i("mode2") == 4; n++) {
			if (i("state") == 1) {
				Emu.key(FIRE);
			}
			int[] hints = ints("hintFlags");
			int[] t = ints("tiles");
			byte[] unfilled = (byte[]) Emu.get(G, "cellStates");
			int[] bonus = ints("cellBonuses");
			int colour = i("targetColor");
			int[] collected = ints("cooldowns");
			int goal = 0;
			while (mode == 6 && goal < 48 && bonus[goal] != 30) {
				goal++;
			}
			int best = -1, way = 0, most = -1000;
			for (int k = 0; k < 48; k++) {
				for (int w = 0; w < 2; w++) {
					int other = k + (w == 0 ? 1 : 7);
					if ((hints[k] & (w == 0 ? 2 : 8)) == 0 || other > 48) {
						continue;
					}
					int[] b = (int[]) t.clone();
					b[k] = t[other];
					b[other] = t[k];
					int wanted = mode == 6 ? -Math.abs(k % 7 - goal % 7) - Math.abs(k / 7 - goal / 7) : 0;
					for (int c = 0; c < 49; c++) {
						int from = c == k ? other : c == other ? k : c;
						if (inLine(b, c) && (mode == 0 && bonus[from] >= 0 && bonus[from] < 5 && collected[bonus[from]] == 0
								|| mode == 2 && unfilled[c] > 0 || mode == 3 && b[c] == colour || mode == 6 && bonus[from] == 30)) {
							wanted += 100;
						}
					}
					if (wanted > most) {
						best = k;
						way = w == 0 ? RIGHT : DOWN;
						most = wanted;
					}
				}
			}
			if (i("state") == 0 && best >= 0) {
				move(best, way);
			}
			Emu.sleep(100);
		}
		assertTrue("state " + i("state"), won());
	}

	/** True when the plain tile of cell c is part of a run of three in its row or column. */
	private static boolean inLine(int[] b, int c) {
		int x = c % 7, y = c / 7, l = x, r = x, u = y, d = y;
		while (l > 0 && b[c - x + l - 1] == b[c]) {
			l--;
		}
		while (r < 6 && b[c - x + r + 1] == b[c]) {
			r++;
		}
		while (u > 0 && b[(u - 1) * 7 + x] == b[c]) {
			u--;
		}
		while (d < 6 && b[(d + 1) * 7 + x] == b[c]) {
			d++;
		}
		return b[c] < 6 && (r - l >= 2 || d - u >= 2);
	}

	/** Behind the trial's lock: the level menu's entry of this mode, chosen with fire. */
	private static void tryMode(int mode) {
		Emu.set(G, "currentMenu", Emu.get(G, "levelMenu"));
		Emu.set(G, "selectedItem", Integer.valueOf(mode + 1));
		Emu.key(FIRE);
	}

	/** The level intro (state 45): a key turns each page, and after the last one play begins. */
	private static void intro() {
		assertTrue(until("state", 45));
		for (int n = 0; n < 10 && i("state") == 45; n++) {
			Emu.key(FIRE);
		}
		assertTrue(i("state") != 45);
	}

	/** A level's end: its message (46), a key, the results panel, a key, the main menu. */
	private static void results(int panel) {
		assertTrue("state " + i("state"), until("state", 46));
		assertEquals(4, i("mode2"));
		Emu.key(FIRE);
		assertTrue(until("state", panel));
		// the results take a key from their tenth tick on
		for (int n = 0; n < 100 && i("phaseTicks") < 10; n++) {
			Emu.sleep(50);
		}
		Emu.key(FIRE);
		assertTrue(until("mode2", 2));
		assertTrue(onMenu("mainMenu"));
	}

	private static byte mark(String table, int level) {
		return ((byte[]) Emu.get(G, table))[level];
	}

	/**
	 * On a fresh trial: after a mode 7 try, main-menu Play starts mode 0 with its
	 * intro; pause, then Restart shows the intro again and the level plays from a full clock.
	 */
	@Test
	public void z5RestartShowsIntro() {
		Emu.startGame(3);
		toMainMenu();
		tryMode(7);
		intro();
		assertEquals(7, i("gameMode"));
		toMain();
		choose(1);
		intro();
		assertEquals(0, i("gameMode"));
		for (int n = 0; n < 100 && i("timeLeft") == 120; n++) {
			Emu.sleep(50);
		}
		Emu.hide();
		Emu.show();
		assertTrue(until("mode2", 5));
		choose(53);
		assertTrue(until("state", 45));
		assertEquals(120, i("timeLeft"));
		Emu.key(FIRE);
		assertEquals(1, i("introPage"));
		assertEquals(45, i("state"));
		Emu.key(FIRE);
		assertTrue(until("state", 0));
		assertEquals(4, i("mode2"));
	}

	/**
	 * Mode 1 (score), behind the lock: a win (the level's target is shortened to one swap) is
	 * marked and scored, and mode 1 again plays level 1 from an unwon start; its time-up (the
	 * clock is shortened) shows the results and leaves level 1 unmarked.
	 */
	@Test
	public void z6ScoreModeNextLevelAndTimeUp() {
		Emu.startGame(3);
		toMainMenu();
		tryMode(1);
		intro();
		Emu.set(G, "targetScore", Integer.valueOf(1));
		play(1);
		results(8);
		assertEquals(1, mark("dictBuffer", 0));
		tryMode(1);
		assertTrue(until("state", 45));
		assertEquals(1, i("scoreLevel"));
		assertFalse(won());
		intro();
		Emu.set(G, "timeLeft", Integer.valueOf(1));
		assertTrue(until("state", 7));
		results(8);
		assertEquals(0, mark("dictBuffer", 1));
	}

	/**
	 * Mode 6 (find the item), behind the lock: the timer bar is drawn; clearing the goal cell
	 * wins and marks mode 6's table, not mode 2's; mode 6 again plays level 1.
	 */
	@Test
	public void z7FindModeMarksItsLevel() {
		Emu.startGame(3);
		toMainMenu();
		tryMode(6);
		intro();
		for (int n = 0; n < 100 && i("barValue") == 0; n++) {
			Emu.sleep(50);
		}
		assertTrue(i("barValue") > 0);
		play(6);
		results(8);
		assertEquals(1, mark("distanceBuffer", 0));
		assertEquals(0, mark("clearFlags", 0));
		tryMode(6);
		assertTrue(until("state", 45));
		assertEquals(1, i("difficulty3"));
	}

	/**
	 * Mode 2 (fill), behind the lock: level 0 asks for its 16 cells (the target is shortened to 6
	 * here); the HUD counts down the cells still to fill, and the goal wins and marks the level;
	 * mode 2 again plays level 1, 5x4.
	 */
	@Test
	public void z8FillModeWinsWhenItsCellsAreFilled() {
		Emu.startGame(3);
		toMainMenu();
		tryMode(2);
		intro();
		assertEquals(16, i("cellTotal"));
		Emu.set(G, "cellTotal", Integer.valueOf(6));
		play(2);
		// the clear that fills the sixth cell can fill more
		int filled = i("filledCells");
		assertTrue(filled >= 6);
		for (int n = 0; n < 100 && i("step") < filled; n++) {
			Emu.sleep(50);
		}
		assertEquals(filled, i("step"));
		results(8);
		assertEquals(1, mark("clearFlags", 0));
		tryMode(2);
		assertTrue(until("state", 45));
		assertEquals(20, i("cellTotal"));
		assertEquals(0, i("filledCells"));
	}

	/**
	 * Mode 3 (colour), behind the lock: level 0 asks for 10 of its colour (the target is
	 * shortened to 3 here); the HUD counts that colour's clears, the goal wins and marks the
	 * level, and mode 3 again asks for 12, from none.
	 */
	@Test
	public void z9ColourModeCountsItsColour() {
		Emu.startGame(3);
		toMainMenu();
		tryMode(3);
		intro();
		assertEquals(10, i("targetColorCount"));
		Emu.set(G, "targetColorCount", Integer.valueOf(3));
		play(3);
		int cleared = ints("clearedColors")[i("targetColor")];
		assertTrue(cleared >= 3);
		for (int n = 0; n < 100 && i("quiet") < 3; n++) {
			Emu.sleep(50);
		}
		assertEquals(3, i("quiet"));
		results(8);
		assertEquals(1, mark("codeBuffer", 0));
		tryMode(3);
		assertTrue(until("state", 45));
		assertEquals(12, i("targetColorCount"));
		assertEquals(0, ints("clearedColors")[i("targetColor")]);
	}

	/**
	 * Mode 4 (puzzle), behind the lock: on puzzle 0 (3x3) a 3-line move clears its cells and is
	 * stored; '1' brings back the start board, '3' the move, and '3' on the last row does nothing;
	 * the second move clears the puzzle, which is marked, and mode 4 again starts puzzle 1 from its
	 * own start row.
	 */
	@Test
	public void zaPuzzleModeUndoRedo() {
		Emu.startGame(3);
		toMainMenu();
		tryMode(4);
		intro();
		assertTrue(until("state", 0));
		int[] start = (int[]) ints("tiles").clone();
		move(7, DOWN);
		assertTrue(until("lastTileRow", 1));
		assertTrue(until("state", 0));
		int[] moved = (int[]) ints("tiles").clone();
		assertEquals(25, moved[0]);
		Emu.key('1');
		assertTrue(until("lastTileRow", 0));
		assertArrayEquals(start, ints("tiles"));
		Emu.key('3');
		assertTrue(until("lastTileRow", 1));
		assertArrayEquals(moved, ints("tiles"));
		Emu.key('3');
		assertEquals(1, i("lastTileRow"));
		move(9, DOWN);
		results(8);
		assertEquals(1, mark("puzzleCleared", 0));
		tryMode(4);
		intro();
		assertEquals(1, i("puzzleLevel"));
		assertTrue(until("lastTileRow", 0));
		assertEquals(0, i("lastTileCol"));
	}

	/**
	 * Mode 5 (pairs), behind the lock: stage 0 deals 4x4 cards face down ("0/16"); a wrong pick
	 * shows both cards, turns them back and counts an attempt; a match stays and counts; all pairs
	 * win, with the accuracy on the results; mode 5 again deals stage 1, whose time-up (the clock
	 * is shortened) ends on the results with the stage uncleared.
	 */
	@Test
	public void zbPairsModeMatchesCards() {
		Emu.startGame(3);
		toMainMenu();
		tryMode(5);
		intro();
		assertEquals(35, i("state"));
		assertEquals(4, i("boardWidth"));
		assertEquals(4, i("boardHeight"));
		assertEquals(16, i("cellsLeft"));
		assertEquals(0, i("cellsCleared"));
		int[] cards = ints("cellCards");
		int other = 1;
		while (cards[other] == cards[0]) {
			other += other % 7 == 3 ? 4 : 1;
		}
		pick(0);
		pick(other);
		assertTrue(Emu.waitUntil(G, "attempts", Integer.valueOf(1), 5000));
		for (int n = 0; n < 100 && ints("tiles")[other] == 25; n++) {
			Emu.sleep(20);
		}
		assertEquals(cards[0], ints("tiles")[0]);
		assertEquals(cards[other], ints("tiles")[other]);
		for (int n = 0; n < 100 && ints("tiles")[other] != 25; n++) {
			Emu.sleep(50);
		}
		assertEquals(25, ints("tiles")[0]);
		assertEquals(0, i("cellsCleared"));
		for (int pairs = 0; pairs < 8; pairs++) {
			int a = 0;
			while (ints("tiles")[a % 4 + a / 4 * 7] != 25) {
				a++;
			}
			int first = a % 4 + a / 4 * 7, second = first + 1;
			while (second % 7 > 3 || cards[second] != cards[first] || ints("tiles")[second] != 25) {
				second++;
			}
			pick(first);
			pick(second);
			assertTrue(until("cellsCleared", 2 * pairs + 2));
			assertEquals(14 - 2 * pairs, i("cellsLeft"));
			assertTrue(ints("tiles")[first] != 25 && ints("tiles")[second] != 25);
		}
		results(36);
		assertEquals(1, mark("levelDone", 0));
		assertEquals(8 * 100 / 9, i("bestAccuracy"));
		tryMode(5);
		intro();
		assertEquals(1, i("currentLevelSlot"));
		assertEquals(16, i("cellsLeft"));
		Emu.set(G, "timeLeft", Integer.valueOf(1));
		assertTrue(until("state", 7));
		results(36);
		assertEquals(0, mark("levelDone", 1));
	}

	/** No move but the swap of cells 24 and 31, which lines up cells 22 to 24 in colour 0. */
	private static final String LINE = "0121401" + "2340123" + "4012343" + "1004102" + "3210234" + "0123401" + "2340123";

	/** Waits for play (state 0) on a board whose moves were searched, then lays the board. */
	private static void lay(int[] cells) {
		for (int n = 0; n < 400 && (i("state") != 0 || !((Boolean) Emu.get(G, "boardDirty")).booleanValue()); n++) {
			Emu.sleep(50);
		}
		board(cells);
	}

	/** The points of the turn's first award (the refill's cascades come later), once play goes on. */
	private static int award(int score) {
		for (int n = 0; n < 500 && i("clockTicks") == score; n++) {
			Emu.sleep(20);
		}
		int points = i("clockTicks") - score;
		assertTrue("state " + i("state"), until("state", 0));
		return points;
	}

	/**
	 * On a fresh trial, level 0 with no pieces to collect (so no win ends it): a line
	 * cleared through a cell that holds 256 (x2) scores twice what the same line scores without.
	 */
	@Test
	public void zcBonusCellDoublesTheLine() {
		Emu.startGame(3);
		toMainMenu();
		newGame();
		Arrays.fill(ints("cellBonuses"), -1);
		lay(rows(LINE));
		int score = i("clockTicks");
		move(24, DOWN);
		int plain = award(score);
		assertTrue(plain > 0);
		lay(rows(LINE));
		ints("cellBonuses")[22] = 256;
		score = i("clockTicks");
		move(24, DOWN);
		assertEquals(2 * plain, award(score));
	}

	/**
	 * After zc: picking a tile 21 clears every tile of the colour it turns into; the
	 * turn scores 4 units of 10 and one a cleared cell, and play goes on.
	 */
	@Test
	public void zdColourPickClearsItsColour() {
		int[] b = rows(LINE);
		b[10] = 21;
		lay(b);
		int score = i("clockTicks");
		pick(10);
		int points = award(score);
		int colour = i("columnIndex");
		int cleared = 1;
		for (int k = 0; k < 49; k++) {
			cleared += b[k] == colour ? 1 : 0;
		}
		assertEquals(10 * (4 + cleared), points);
	}

	/** Moves the cursor onto the cell and presses fire (bounded waits). */
	private static void pick(int cell) {
		for (int n = 0; n < 10 && i("cursorCol") != cell % 7; n++) {
			Emu.key(i("cursorCol") < cell % 7 ? RIGHT : LEFT);
		}
		for (int n = 0; n < 10 && i("cursorRow3") != cell / 7; n++) {
			Emu.key(i("cursorRow3") < cell / 7 ? DOWN : UP);
		}
		Emu.key(FIRE);
	}

	/** Moves the cursor onto the cell and swaps its tile the way of the key (bounded waits). */
	private static void move(int cell, int key) {
		pick(cell);
		for (int n = 0; n < 20 && i("state") == 0; n++) {
			Emu.sleep(50);
		}
		if (i("state") == 1) {
			Emu.key(key);
		}
	}

	/** Job 5: options: sound, vibration, hints, language. */
	@Test
	public void t5Options() {
		toMain();
		choose(33);
		boolean sound = ((Boolean) Emu.get(G, "soundEnabled")).booleanValue();
		choose(25);
		assertTrue(Emu.waitUntil(G, "soundEnabled", Boolean.valueOf(!sound), 5000));
		boolean vibration = ((Boolean) Emu.get(G, "allowHigh")).booleanValue();
		choose(27);
		assertTrue(Emu.waitUntil(G, "allowHigh", Boolean.valueOf(!vibration), 5000));
		int hints = i("hintState");
		choose(29);
		assertTrue(until("hintState", (hints + 1) % 3));
		choose(60);
		assertTrue(onMenu("languageMenu"));
		choose(66);
		assertTrue(text(34, "Voltar ao jogo"));
		// Français loads the plain pack /s
		choose(62);
		assertTrue(text(34, "Resume"));
		choose(61);
		assertTrue(text(34, "Resume"));
		Emu.key(SOFT2);
		Emu.key(SOFT2);
		assertTrue(onMenu("mainMenu"));
	}

	/** Job 6: hiding the screen pauses the game (pause menu), showing it and Resume goes on. */
	@Test
	public void t4PauseResume() {
		toMain();
		newGame();
		Emu.hide();
		Emu.show();
		assertTrue(until("mode2", 5));
		assertTrue(onMenu("pauseMenu"));
		choose(34);
		assertTrue(until("mode2", 4));
	}

	/**
	 * A classic board with no move left: the "no more moves" panel opens (state 17), the board is
	 * reshuffled, the panel closes, and play goes on with a move to make; the hole stays in its
	 * cell, and each colour keeps its count.
	 */
	@Test
	public void t4bNoMoveReshuffle() {
		toMain();
		newGame();
		board(rows("x123450" + "1234501" + "2345012" + "3450123" + "4501234" + "5012345" + "0123450"));
		Emu.set(G, "boardDirty", Boolean.FALSE);
		assertTrue(until("state", 17));
		for (int n = 0; n < 200 && (i("state") != 0 || i("possibleMoves") == 0 || i("dialogType") != -1); n++) {
			Emu.sleep(50);
		}
		assertEquals(-1, i("dialogType"));
		assertEquals(0, i("state"));
		assertTrue(i("possibleMoves") > 0);
		int[] t = ints("tiles");
		assertEquals(26, t[0]);
		for (int colour = 0; colour < 6; colour++) {
			int count = 0;
			for (int k = 0; k < 49; k++) {
				count += t[k] == colour ? 1 : 0;
			}
			assertEquals(8, count);
		}
	}

	/** Match detection: runs of three in a row or a column, never across rows or through holes. */
	@Test
	public void r1MatchDetection() {
		int[] saved = (int[]) ints("tiles").clone();
		board(rows("0010234" + "1234012" + "2340123" + "3401234" + "4012340" + "0123401" + "1234012"));
		assertFalse(call("formsMatch", 0, 0));
		board(rows("0001234" + "1234012" + "2340123" + "3401234" + "4012340" + "0123401" + "1234012"));
		assertTrue(call("formsMatch", 1, 0));
		assertTrue(call("markMatchesAt", 2, 0));
		assertEquals(3, i("matchedTiles"));
		// a run that would wrap from the end of row 0 into row 1 is no run
		board(rows("1234500" + "0123412" + "2340123" + "3401234" + "4012340" + "0123401" + "1234012"));
		assertFalse(call("formsMatch", 6, 0));
		board(rows("0123456" + "0234012" + "0340123" + "3401234" + "4012340" + "0123401" + "1234012"));
		assertTrue(call("formsMatch", 0, 2));
		System.arraycopy(saved, 0, ints("tiles"), 0, 49);
	}

	/** Cascade: tiles above an emptied cell fall down into it (puzzle boards are not refilled). */
	@Test
	public void r2Cascade() {
		int[] saved = (int[]) ints("tiles").clone();
		int mode = i("gameMode");
		Emu.set(G, "gameMode", Integer.valueOf(4));
		board(rows("1234012" + "2340123" + "3401234" + "4.12340" + "0123401" + "1234012" + "2340123"));
		Emu.call(G, "dropTiles", null);
		int[] t = ints("tiles");
		assertEquals(25, t[1]);
		assertEquals(2, t[8]);
		assertEquals(3, t[15]);
		Emu.set(G, "gameMode", Integer.valueOf(mode));
		System.arraycopy(saved, 0, ints("tiles"), 0, 49);
	}

	/** Hint search: the one swap that makes a line is found, flagged on both cells. */
	@Test
	public void r3HintSearch() {
		int[] saved = (int[]) ints("tiles").clone();
		board(rows("0010234" + "2345012" + "3450123" + "4501234" + "5012340" + "1234501" + "2345012"));
		Emu.call(G, "findHints", null);
		int[] hints = ints("hintFlags");
		assertEquals(2, hints[2] & 2);
		assertEquals(1, hints[3] & 1);
		assertTrue(i("possibleMoves") >= 2);
		System.arraycopy(saved, 0, ints("tiles"), 0, 49);
	}

	/** Job 8: Exit from the main menu goes back to the launcher. */
	@Test
	public void z1ExitToLauncher() {
		toMain();
		choose(9);
		for (int n = 0; n < 100 && Emu.launcher() == null; n++) {
			Emu.sleep(100);
		}
		assertTrue(Emu.launcher() != null);
	}

	/** Job 7: once the trial time is used up, the trial panel; its left soft key ends the game. */
	@Test
	public void z2TrialExpiryPanelToLauncher() throws Exception {
		Emu.startGame(3);
		toMainMenu();
		newGame();
		Emu.set("SellaNia.TrialOverlay", "startTime", Long.valueOf(System.currentTimeMillis() - 91000));
		assertTrue(until("mode2", 41));
		Emu.key(SOFT1);
		for (int n = 0; n < 100 && Emu.launcher() == null; n++) {
			Emu.sleep(100);
		}
		assertTrue(Emu.launcher() != null);
	}
}
