import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The ASCR game's jobs, started from the launcher's list (row 1, "try"). A job that
 * ends in the launcher starts the MIDlet anew in the same emulator, so each job begins at a
 * fresh title screen.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AscrTest {
	private static final int UP = -1, DOWN = -2, RIGHT = -4, FIRE = -5, SOFT1 = -6, SOFT2 = -7;
	private static final String GV = "app.core.GameView";
	private static final String MIDLET = "SellaNia.GloftGLMH";

	private static void screen(int s) {
		assertTrue("screen " + s, Emu.waitUntil(GV, "screenState", Integer.valueOf(s), 30000));
	}

	private static int geti(Object o, String f) {
		return ((Number) (o instanceof String ? Emu.get((String) o, f) : Emu.get(o, f))).intValue();
	}

	private static Object player() {
		return Emu.get(GV, "player");
	}

	private static boolean backInLauncher() {
		for (int i = 0; i < 100 && Emu.launcher() == null; i++) {
			Emu.sleep(50);
		}
		return Emu.launcher() != null;
	}

	private static int health() {
		return ((int[]) Emu.get("app.core.Actor", "bonusScores"))[1];
	}

	/** Waits for the text in the output written after position from. */
	private static boolean output(String text, int from) {
		for (int i = 0; i < 100 && Emu.output().indexOf(text, from) < 0; i++) {
			Emu.sleep(50);
		}
		return Emu.output().indexOf(text, from) >= 0;
	}

	/** Launcher to the game's title screen. */
	private static void title() throws Exception {
		Emu.startGame(1);
		screen(18);
	}

	private static void menu() throws Exception {
		title();
		Emu.key(FIRE);
		screen(2);
	}

	/** Menu entry by its text index (menuTable), reached with DOWN; the pause menu is row 1. */
	private static void choose(int entry) {
		int[][] table = (int[][]) Emu.get(GV, "menuTable");
		int[] row = table[geti(GV, "screenState") == 14 ? 1 : geti(GV, "menuGroup")];
		int i = 0;
		while (row[i] != entry) {
			i++;
		}
		while (geti(GV, "selectedIndex") != i) {
			Emu.key(DOWN);
		}
		Emu.key(FIRE);
	}

	/** Loading screen 9 runs one step a frame; after the last one a key starts the level. */
	private static void loaded() {
		screen(9);
		for (int i = 0; i < 200 && geti(GV, "frameCounter") < 60; i++) {
			Emu.sleep(50);
		}
		for (int i = 0; i < 20 && geti(GV, "screenState") != 8; i++) {
			Emu.key(FIRE);
		}
		screen(8);
	}

	/** New game from the menu: story, level 0 loaded, its intro lines, then gameplay. */
	private static void play() throws Exception {
		menu();
		choose(1);
		screen(20);
		Emu.key(SOFT1);
		loaded();
	}

	@Test
	public void job1BootSplashTitleMenu() throws Exception {
		Emu.startGame(1);
		// each change of screen as previous>current, read while the new screen lasts; FIRE on
		// the title opens the menu
		StringBuffer seen = new StringBuffer();
		int last = 0;
		long end = System.currentTimeMillis() + 60000;
		while (last != 2 && System.currentTimeMillis() < end) {
			int s = geti(GV, "screenState");
			int prev = geti(GV, "previousScreen");
			if (s != last && s == geti(GV, "screenState")) {
				seen.append(prev).append('>').append(s).append(' ');
				last = s;
				if (s == 18) {
					Emu.key(FIRE);
				}
			}
			Emu.sleep(20);
		}
		// boot 0, loading 1, splash 26, title 18, menu 2
		assertEquals("0>1 1>26 26>18 18>2 ", seen.toString());
		assertEquals(0, geti(GV, "menuGroup"));
		assertEquals(1, geti(GV, "selectedIndex"));
	}

	@Test
	public void job2NewGameStoryLoadAndPlay() throws Exception {
		menu();
		choose(1);
		screen(20);
		int y = geti(GV, "creditsY");
		Emu.sleep(500);
		assertTrue("story scrolls", geti(GV, "creditsY") < y);
		Emu.key(SOFT1);
		loaded();
		assertEquals(0, geti(GV, "levelIndex"));
		assertEquals(60, geti(GV, "levelWidthTiles"));
		Object hero = player();
		int x = geti(hero, "posX");
		int y0 = geti(hero, "posY");
		// walk right onto the pickup (x 150): it is removed and its message shows
		Emu.press(RIGHT);
		Emu.sleep(700);
		Emu.release(RIGHT);
		assertTrue("moved", geti(hero, "posX") > x);
		screen(21);
		assertNull(((Object[]) Emu.get(GV, "actors"))[1]);
		Emu.key(FIRE);
		screen(8);
		assertTrue("stands", Emu.waitUntil(hero, "action", Integer.valueOf(0), 3000));
		Emu.press(UP);
		Emu.sleep(150);
		Emu.release(UP);
		boolean up = false;
		for (int i = 0; i < 20 && !up; i++) {
			up = geti(hero, "posY") < y0;
			Emu.sleep(50);
		}
		assertTrue("jumps", up);
		assertTrue("lands", Emu.waitUntil(hero, "posY", Integer.valueOf(y0), 3000));
		Emu.press(FIRE);
		assertTrue("attacks", Emu.waitUntil(hero, "action", Integer.valueOf(77), 1000));
		Emu.release(FIRE);
	}

	@Test
	public void job2bEnemyHurtsTheHeroAndFallsToItsAttack() throws Exception {
		play();
		Object hero = player();
		Object enemy = ((Object[]) Emu.get(GV, "actors"))[3];
		assertEquals(19, geti(enemy, "kind"));
		int hp = health();
		// walk right into the enemy at x 300 (the pick-up's message on the way is closed)
		long end = System.currentTimeMillis() + 15000;
		Emu.press(RIGHT);
		while (geti(hero, "action") != 11 && System.currentTimeMillis() < end) {
			if (geti(GV, "screenState") == 21) {
				Emu.release(RIGHT);
				Emu.key(FIRE);
				Emu.press(RIGHT);
			}
			Emu.sleep(20);
		}
		Emu.release(RIGHT);
		assertEquals("hurt", 11, geti(hero, "action"));
		assertTrue("loses health", health() < hp);
		assertTrue("stands", Emu.waitUntil(hero, "action", Integer.valueOf(0), 3000));
		// hurt on touching it, the hero now stands clear of it
		assertTrue("pushed back", ((int[]) Emu.get(hero, "bounds"))[2] < ((int[]) Emu.get(enemy, "bounds"))[0]);
		assertEquals("walking into it defeats nothing", 2, geti(enemy, "action"));
		// from there the attack lands in front of the hero
		Emu.key(FIRE);
		boolean down = false;
		for (int i = 0; i < 40 && !down; i++) {
			down = geti(enemy, "action") >= 3;
			Emu.sleep(50);
		}
		assertTrue("defeated", down);
	}

	@Test
	public void job3LevelExitLoadsNextLevel() throws Exception {
		play();
		// the level-exit zone at x 1340 sends the hero to level 1; the pickup's message on the
		// way is closed with FIRE, and the enemy that pushes the hero back falls to an attack
		Object hero = player();
		for (int i = 0; i < 100 && geti(GV, "levelIndex") == 0; i++) {
			if (geti(GV, "screenState") == 21) {
				Emu.release(RIGHT);
				Emu.key(FIRE);
			}
			if (geti(hero, "action") == 11) {
				Emu.release(RIGHT);
				Emu.waitUntil(hero, "action", Integer.valueOf(0), 3000);
				Emu.key(FIRE);
			}
			Emu.press(RIGHT);
			Emu.sleep(200);
		}
		Emu.release(RIGHT);
		assertEquals(1, geti(GV, "levelIndex"));
		assertEquals(1, ((byte[]) Emu.get(GV, "saveData"))[14]);
		loaded();
		assertEquals(48, geti(player(), "posX"));
		// going back to a lower level keeps the highest level reached (called while paused)
		Emu.key(SOFT1);
		screen(14);
		Emu.call(GV, "switchLevel", new Object[] { Integer.valueOf(0) });
		screen(9);
		assertEquals(0, geti(GV, "levelIndex"));
		assertEquals(1, ((byte[]) Emu.get(GV, "saveData"))[14]);
	}

	@Test
	public void job4ContinueFromReachedLevel() throws Exception {
		title();
		// a level reached earlier in this run (save byte 14) adds "continue" to the menu
		((byte[]) Emu.get(GV, "saveData"))[14] = 1;
		Emu.key(FIRE);
		screen(2);
		assertEquals(3, geti(GV, "menuGroup"));
		choose(2);
		screen(9);
		assertEquals(1, geti(GV, "levelIndex"));
	}

	@Test
	public void job4bDifficultyOfANewGameOverASaveIsKeptForContinue() throws Exception {
		title();
		((byte[]) Emu.get(GV, "saveData"))[14] = 1;
		Emu.key(FIRE);
		screen(2);
		choose(1);
		// a new game over the save asks first, then offers the difficulties
		screen(30);
		Emu.key(SOFT1);
		screen(2);
		assertEquals(4, geti(GV, "menuGroup"));
		choose(52);
		screen(20);
		assertEquals(1, geti(GV, "difficulty"));
		// continue reads the difficulty from save byte 8
		assertEquals(1, ((byte[]) Emu.get(GV, "saveData"))[8]);
	}

	@Test
	public void job5HelpAndCredits() throws Exception {
		menu();
		choose(6);
		screen(5);
		assertEquals(0, geti(GV, "selectedIndex"));
		Emu.key(FIRE);
		assertEquals(1, geti(GV, "selectedIndex"));
		Emu.key(SOFT2);
		screen(2);
		choose(7);
		screen(6);
		assertTrue(((String[][]) Emu.get(GV, "texts"))[0][31].indexOf("1.0.0") > 0);
		Emu.key(SOFT2);
		screen(2);
	}

	@Test
	public void job6PauseMenuResumeHelpExit() throws Exception {
		play();
		Emu.key(SOFT1);
		screen(14);
		Emu.key(FIRE);
		screen(8);
		Emu.key(SOFT1);
		screen(14);
		choose(6);
		screen(5);
		Emu.key(SOFT2);
		screen(14);
		choose(8);
		assertEquals(Boolean.TRUE, Emu.get(GV, "dialogVisible"));
		Emu.key(SOFT1);
		assertTrue(backInLauncher());
	}

	@Test
	public void job7FullVersionOfferOpensBuyUrl() throws Exception {
		menu();
		choose(3);
		screen(81);
		Emu.key(SOFT2);
		screen(2);
		choose(26);
		screen(81);
		Emu.key(SOFT2);
		screen(2);
		choose(5);
		screen(81);
		int from = Emu.output().length();
		Emu.key(FIRE);
		assertTrue(output("http://localhost/buy/ASCR-full", from));
		assertTrue(backInLauncher());
	}

	@Test
	public void job7bPauseBuyOpensBuyUrl() throws Exception {
		play();
		Emu.key(SOFT1);
		screen(14);
		int from = Emu.output().length();
		choose(49);
		assertTrue(output("http://localhost/buy/ASCR-full", from));
		assertTrue(backInLauncher());
	}

	@Test
	public void job8TrialEndsAfter90SecondsOfPlay() throws Exception {
		play();
		Object view = Emu.current();
		assertEquals(GV, view.getClass().getName());
		// 91 s of play have passed; the timer ends the session and the launcher returns
		Emu.set(view, "sessionStart", Long.valueOf(System.currentTimeMillis() - 91000L));
		assertTrue(backInLauncher());
	}

	@Test
	public void job9ExitFromMenuToLauncher() throws Exception {
		menu();
		choose(8);
		assertEquals(Boolean.TRUE, Emu.get(GV, "dialogVisible"));
		Emu.key(SOFT1);
		assertTrue(backInLauncher());
	}

	@Test
	public void ruleTilesOutsideTheMapAreSolid() throws Exception {
		play();
		Object[] none = new Object[] { Integer.valueOf(5), Integer.valueOf(5) };
		assertEquals(0, ((Integer) Emu.call(GV, "tileAt", none)).intValue());
		assertEquals(19, ((Integer) Emu.call(GV, "tileAt", new Object[] { Integer.valueOf(5), Integer.valueOf(18) })).intValue());
		assertEquals(20, ((Integer) Emu.call(GV, "tileAt", new Object[] { Integer.valueOf(-1), Integer.valueOf(5) })).intValue());
		assertEquals(20, ((Integer) Emu.call(GV, "tileAt", new Object[] { Integer.valueOf(60), Integer.valueOf(5) })).intValue());
		assertEquals(20, ((Integer) Emu.call(GV, "tileAt", new Object[] { Integer.valueOf(5), Integer.valueOf(-1) })).intValue());
		// the hero stands on the ground row (18 x 24 px), and lands there again after a fall
		Object hero = player();
		assertEquals(18 * 24 - 1, geti(hero, "posY"));
		Emu.set(hero, "posY", Integer.valueOf(300));
		Emu.call(hero, "pushStateToParent", new Object[] { Boolean.TRUE });
		assertTrue(Emu.waitUntil(hero, "posY", Integer.valueOf(18 * 24 - 1), 3000));
	}
}
