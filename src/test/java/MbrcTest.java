import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * MBRC (package app), started from the launcher's third row: the five tests run one after another
 * in one game, so the methods run in name order; the trial then expires back to the launcher.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MbrcTest {
	private static final String ENGINE = "app.GameEngine";
	private static final String SCREEN = "app.PuzzleScreen";
	private static boolean started;

	private static int engine(String field) {
		return ((Integer) Emu.get(ENGINE, field)).intValue();
	}

	private static int screen(String field) {
		return ((Number) Emu.get(SCREEN, field)).intValue();
	}

	private static void waitState(int state, long ms) {
		assertTrue("state " + state + ", is " + engine("state"), Emu.waitUntil(ENGINE, "state", Integer.valueOf(state), ms));
		// let the frame that entered the state finish
		Emu.sleep(100);
	}

	// Test number test: intro (state 0) until select, then the countdown (2), then the first question.
	private static void introAndCountdown(int test, int questionState) {
		if (!started) {
			Emu.startGame(2);
			started = true;
		}
		assertTrue(Emu.waitUntil(ENGINE, "themeIndex", Integer.valueOf(test), 5000));
		waitState(0, 3000);
		Emu.key(-5);
		// the first key can come while the game still loads, so the countdown may start late
		waitState(2, 15000);
		waitState(questionState, 15000);
	}

	// Moves the cursor with the given keys to target, then selects.
	private static void choose(int target, int less, int more) {
		while (engine("cursor") != target) {
			Emu.key(engine("cursor") < target ? more : less);
		}
		Emu.key(-5);
	}

	// Checks the result state, the score and level it gave, and waits for the next question.
	private static void result(int state, int score, int level, int nextQuestion) {
		waitState(state, 1000);
		assertEquals(score, engine("score"));
		assertEquals(level, engine("level"));
		waitState(nextQuestion, 15000);
	}

	@Test
	public void test1PickRightWrongThenPattern() {
		introAndCountdown(0, 9);
		assertTrue(((Boolean) Emu.call("SellaNia.TrialOverlay", "isTrialStarted", null)).booleanValue());
		int answer = screen("answerIndex");
		choose(answer, -3, -4);
		result(7, 1, 1, 9);
		answer = screen("answerIndex");
		choose(answer == 0 ? 1 : 0, -3, -4);
		result(8, 1, 0, 9);
		choose(screen("answerIndex"), -3, -4);
		assertTrue(Emu.waitUntil(ENGINE, "themeIndex", Integer.valueOf(1), 3000));
	}

	@Test
	public void test2PatternRightWrongThenCode() {
		introAndCountdown(1, 9);
		choose(screen("hintIndex"), -3, -4);
		result(7, 3, 2, 9);
		choose(screen("hintIndex") == 0 ? 1 : 0, -3, -4);
		result(8, 3, 1, 9);
		choose(screen("hintIndex"), -3, -4);
	}

	// Types the number; it is taken 500 ms after the last digit.
	private static void type(int number) {
		if (number > 9) {
			Emu.key(48 + number / 10);
		}
		Emu.key(48 + number % 10);
	}

	@Test
	public void test3CodeRightWrongThenBar() {
		introAndCountdown(2, 9);
		type(screen("answerValue"));
		result(7, 5, 3, 9);
		type(screen("answerValue") + 1);
		result(8, 5, 2, 9);
		type(screen("answerValue"));
	}

	// The digit key of bar object k is its colour + 1.
	private static int barKey(int k) {
		return 49 + ((int[]) Emu.get(ENGINE, "vars"))[102 + k];
	}

	@Test
	public void test4BarRightWrongThenRow() {
		introAndCountdown(3, 4);
		Emu.key(barKey(screen("fastestIndex")));
		result(5, 7, 4, 4);
		Emu.key(barKey(screen("fastestIndex") == 0 ? 1 : 0));
		result(6, 7, 3, 4);
		Emu.key(barKey(screen("fastestIndex")));
	}

	@Test
	public void test5RowRightWrong() {
		introAndCountdown(4, 9);
		choose(screen("correctRow"), -1, -2);
		result(7, 9, 5, 9);
		choose(screen("correctRow") == 0 ? 1 : 0, -1, -2);
		result(8, 9, 4, 9);
	}

	@Test
	public void test6PauseAndResume() {
		Emu.key(-6);
		waitState(1, 5000);
		waitState(9, 5000);
		Emu.hide();
		assertTrue(Emu.waitUntil(ENGINE, "pauseRequested", Boolean.TRUE, 5000));
		Emu.show();
		waitState(1, 5000);
		Emu.key(-5);
		waitState(9, 5000);
	}

	@Test
	public void test7TrialExpiryEndsInLauncher() {
		Emu.set("SellaNia.TrialOverlay", "startTime", Long.valueOf(System.currentTimeMillis() - 91000L));
		for (int i = 0; i < 40 && Emu.launcher() == null; i++) {
			Emu.sleep(50);
		}
		assertNotNull(Emu.launcher());
		assertTrue(Emu.waitUntil(Emu.launcher(), "screenState", Integer.valueOf(4), 2000));
		for (int i = 0; i < 40 && Emu.get("app.GameLauncher", "engine") != null; i++) {
			Emu.sleep(50);
		}
		assertNull(Emu.get("app.GameLauncher", "engine"));
	}

	// Rules below run on the stopped engine's classes.

	@Test
	public void test8LevelTableLookup() {
		byte[] breaks = new byte[]{1, 50, 100};
		assertEquals(Byte.valueOf((byte) 10), lookup(1, breaks, new byte[]{10, 20, 40}));
		assertEquals(Byte.valueOf((byte) 14), lookup(25, breaks, new byte[]{10, 20, 40}));
		assertEquals(Byte.valueOf((byte) 30), lookup(75, breaks, new byte[]{10, 20, 40}));
		assertEquals(Byte.valueOf((byte) 40), lookup(100, breaks, new byte[]{10, 20, 40}));
		assertEquals(Short.valueOf((short) 300), Emu.call(SCREEN, "interpolateShort",
				new Object[]{Byte.valueOf((byte) 75), breaks, new short[]{100, 200, 400}}));
		try {
			lookup(1, new byte[]{2, 50, 100}, new byte[]{10, 20, 40});
			fail("a level below the first break");
		} catch (RuntimeException e) {
			assertTrue(e.getMessage().indexOf("First Level") >= 0);
		}
	}

	private static Object lookup(int level, byte[] breaks, byte[] values) {
		return Emu.call(SCREEN, "interpolateByte", new Object[]{Byte.valueOf((byte) level), breaks, values});
	}

	@Test
	public void test9AnswerChecksScoreAndLevel() {
		Emu.set(ENGINE, "vars", new int[3]);
		Emu.set(ENGINE, "score", Integer.valueOf(0));
		Emu.set(ENGINE, "level", Integer.valueOf(98));
		Emu.set(ENGINE, "cursor", Integer.valueOf(2));
		assertTrue(check(2));
		assertTrue(check(2));
		assertEquals(99, engine("level"));
		assertEquals(2, engine("score"));
		assertFalse(check(1));
		assertEquals(98, engine("level"));
		Emu.set(ENGINE, "level", Integer.valueOf(0));
		assertFalse(check(0));
		assertEquals(0, engine("level"));
		assertEquals(4, ((int[]) Emu.get(ENGINE, "vars"))[0]);
	}

	private static boolean check(int correct) {
		return ((Boolean) Emu.call(ENGINE, "checkChoice", new Object[]{Integer.valueOf(correct)})).booleanValue();
	}
}
