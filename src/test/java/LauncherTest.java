import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * The launcher's jobs, each from a fresh start of the MIDlet in the emulator. Record
 * stores stay in memory across the restarts of one JVM, so job 1 (first start) runs first.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LauncherTest {
	private static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT1 = -6, SOFT2 = -7;
	private static final String MIDLET = "SellaNia.GloftGLMH";

	private static Object canvas;

	private static Object midlet() {
		return Emu.get(MIDLET, "instance");
	}

	private static void state(int s) {
		assertTrue("state " + s, Emu.waitUntil(canvas, "screenState", Integer.valueOf(s), 20000));
	}

	private static int cursor() {
		return ((Integer) Emu.get(canvas, "menuCursor")).intValue();
	}

	private static boolean quit() {
		for (int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet().getClass().getName().equals(MIDLET); i++) {
			Emu.sleep(50);
		}
		return !MIDletBridge.getCurrentMIDlet().getClass().getName().equals(MIDLET);
	}

	private static void restart() {
		Emu.restart();
		canvas = Emu.launcher();
	}

	/** A start after the language is stored: the sound question, then the list. */
	private static void toList() throws Exception {
		restart();
		state(0);
		Emu.key(SOFT1);
		state(2);
	}

	/** From the list: row, detail, try-or-buy, "try"; returns once the game replaced the launcher. */
	private static void tryGame(int row) {
		for (int i = 0; i < row; i++) {
			Emu.key(DOWN);
		}
		Emu.key(FIRE);
		state(3);
		Emu.key(FIRE);
		state(9);
		Emu.key(UP);
		Emu.key(FIRE);
		for (int i = 0; i < 200 && Emu.launcher() != null; i++) {
			Emu.sleep(50);
		}
	}

	private static boolean printed(String url, int from) {
		for (int i = 0; i < 100 && Emu.output().indexOf("URL: " + url, from) < 0; i++) {
			Emu.sleep(50);
		}
		return Emu.output().indexOf("URL: " + url, from) >= 0;
	}

	private static String property(String key) {
		return (String) Emu.call(midlet(), "getAppProperty", new Object[] { key });
	}

	@Test
	public void job1SplashThenLanguageKeptInRecordStore() throws Exception {
		Emu.boot();
		canvas = Emu.launcher();
		state(1);
		state(13);
		Emu.key(DOWN);
		Emu.key(FIRE);
		state(0);
		assertEquals(Integer.valueOf(1), Emu.get(MIDLET, "languageCode"));
		assertEquals("BR", Emu.get(MIDLET, "operatorUrl"));
		restart();
		state(0);
		assertEquals(Integer.valueOf(1), Emu.get(MIDLET, "languageCode"));
	}

	@Test
	public void job2SoundQuestionSetsSoundFlag() throws Exception {
		restart();
		state(0);
		assertEquals(Boolean.FALSE, Emu.get(MIDLET, "running"));
		Emu.key(SOFT1);
		state(2);
		assertEquals(Boolean.TRUE, Emu.get(MIDLET, "running"));
	}

	@Test
	public void job3ListMovesWithUpDown() throws Exception {
		toList();
		assertEquals(0, cursor());
		Emu.key(UP);
		assertEquals(4, cursor());
		Emu.key(DOWN);
		Emu.key(DOWN);
		assertEquals(1, cursor());
		// a tap released before the next frame counts once, and the press after it counts too
		Emu.press(DOWN);
		Emu.release(DOWN);
		assertTrue(Emu.waitUntil(canvas, "menuCursor", Integer.valueOf(2), 5000));
		Emu.key(DOWN);
		assertTrue(Emu.waitUntil(canvas, "menuCursor", Integer.valueOf(3), 5000));
	}

	@Test
	public void job4DetailBrowsedLeftRight() throws Exception {
		toList();
		Emu.key(FIRE);
		state(3);
		Emu.key(RIGHT);
		assertEquals(1, cursor());
		Emu.key(LEFT);
		Emu.key(LEFT);
		assertEquals(4, cursor());
	}

	@Test
	public void job5aBuyOpensFullVersionUrlThenQuits() throws Exception {
		toList();
		int from = Emu.output().length();
		Emu.key(DOWN);
		Emu.key(FIRE);
		state(3);
		Emu.key(FIRE);
		state(9);
		Emu.key(FIRE);
		assertTrue(printed(property("Full-Version-URL-ASCR"), from));
		assertTrue(quit());
	}

	@Test
	public void job5bTryStartsTheGame() throws Exception {
		toList();
		tryGame(3);
		assertNull(Emu.launcher());
		assertEquals(Integer.valueOf(3), Emu.get(MIDLET, "sessionSlot"));
		Object game = Emu.get(midlet(), "ditwScreen");
		assertTrue(game != null);
		Emu.call(game, "destroy", null);
	}

	@Test
	public void job6OperatorRowOpensOperatorUrl() throws Exception {
		toList();
		int from = Emu.output().length();
		Emu.key(UP);
		Emu.key(FIRE);
		state(3);
		assertEquals(4, cursor());
		Emu.key(FIRE);
		assertTrue(printed(property("URL-OPERATOR"), from));
		assertTrue(quit());
	}

	@Test
	public void job7OptionsMenuOnHide() throws Exception {
		toList();
		Emu.key(FIRE);
		state(3);
		Emu.hide();
		state(11);
		Emu.show();
		Emu.key(FIRE); // resume
		state(3);
		Emu.hide();
		Emu.show();
		Emu.key(DOWN);
		Emu.key(FIRE); // list
		state(2);
		Emu.hide();
		Emu.show();
		Emu.key(DOWN);
		Emu.key(FIRE); // language: the other one
		Emu.key(DOWN);
		Emu.key(FIRE);
		assertEquals(Integer.valueOf(0), Emu.get(MIDLET, "languageCode"));
		assertEquals("SP", Emu.get(MIDLET, "operatorUrl"));
		Emu.key(DOWN);
		Emu.key(DOWN);
		Emu.key(FIRE); // about
		assertEquals(Boolean.TRUE, Emu.get(canvas, "showingInfo"));
		Emu.key(SOFT2);
		Emu.key(UP);
		Emu.key(FIRE); // exit, asks first: "no"
		assertEquals(Boolean.TRUE, Emu.get(canvas, "inSubmenu"));
		Emu.key(FIRE);
		assertEquals(Boolean.FALSE, Emu.get(canvas, "inSubmenu"));
		state(11);
		Emu.key(UP);
		Emu.key(FIRE); // exit, then "yes"
		Emu.key(UP);
		Emu.press(FIRE); // quits at once
		assertTrue(quit());
	}

	@Test
	public void job8AfterGamePageBuysThatGame() throws Exception {
		toList();
		tryGame(1);
		assertNull(Emu.launcher());
		Emu.call(Emu.get(midlet(), "ascrScreen"), "destroy", null);
		for (int i = 0; i < 100 && (canvas = Emu.launcher()) == null; i++) {
			Emu.sleep(50);
		}
		state(4);
		assertEquals(1, cursor());
		int from = Emu.output().length();
		Emu.key(FIRE);
		assertTrue(printed(property("Full-Version-URL-ASCR"), from));
		assertTrue(quit());
	}

	/**
	 * The launcher wraps Cyrillic "DA REKA" at 1 to 12 px: the R after the space, whose low byte
	 * is a space's, stays a letter, and a word wider than the line stands alone on its line.
	 */
	@Test(timeout = 60000)
	public void ruleWrapKeepsEveryLetterAndEndsOnWordsWiderThanTheLine() throws Exception {
		restart();
		state(0);
		for (int w = 1; w <= 12; w++) {
			String text = (String) Emu.call(canvas, "wrapText", new Object[] { "\u0414\u0410 \u0420\u0415\u041a\u0410", Integer.valueOf(w) });
			assertTrue(w + ": " + text, text.endsWith("\n\u0420\u0415\u041a\u0410"));
		}
	}
}
