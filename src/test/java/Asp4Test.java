import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.sensor.Accelerometer;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * ASP4 (app.media), started from the launcher's first row with "try". The tests share one race
 * in this order; the last one starts the MIDlet anew to let the trial of a second try run out.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class Asp4Test {
	static final String GE = "app.media.GameEngine";

	@BeforeClass
	public static void start() {
		Emu.startGame(0);
	}

	static Object player() {
		return Emu.get(GE, "player");
	}

	static int num(Object o, String field) {
		return ((Integer) Emu.get(o, field)).intValue();
	}

	static int num(String field) {
		return ((Integer) Emu.get(GE, field)).intValue();
	}

	static boolean until(Object o, String field, int min, long ms) {
		for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Emu.sleep(20)) {
			if (num(o, field) >= min) {
				return true;
			}
		}
		return false;
	}

	// Puts the player on a segment of a lap, as if it had just driven there
	static void place(int lap, int segment, int progress, int lateral) {
		Object p = player();
		Emu.set(p, "lap", Integer.valueOf(lap));
		Emu.set(p, "segment", Integer.valueOf(segment));
		Emu.set(p, "progress", Integer.valueOf(progress));
		Emu.set(p, "lateral", Integer.valueOf(lateral));
		Emu.set(p, "airborne", Integer.valueOf(0));
		Emu.set(p, "vertVel", Integer.valueOf(0));
	}

	@Test
	public void s01CountdownThenRace() {
		assertTrue(Emu.waitUntil(GE, "stage", Integer.valueOf(47), 10000));
		assertEquals(0, num(player(), "speed"));
		assertFalse(((Boolean) Emu.call("SellaNia.TrialOverlay", "isTrialStarted", null)).booleanValue());
		assertTrue(Emu.waitUntil(GE, "stage", Integer.valueOf(48), 6000));
		assertTrue(((Boolean) Emu.call("SellaNia.TrialOverlay", "isTrialStarted", null)).booleanValue());
		assertTrue(until(player(), "speed", 50000, 3000));
	}

	@Test
	public void s02SteerTiltBrakeDriftBoost() {
		Object p = player();
		int x = num(p, "lateral");
		Emu.press(-3);
		Emu.sleep(400);
		Emu.release(-3);
		assertTrue(num(p, "lateral") < x - 100);
		x = num(p, "lateral");
		Accelerometer.tilt(3.0, 0, 9.8);
		Emu.sleep(800);
		Accelerometer.tilt(0, 0, 9.8);
		assertTrue(num(p, "lateral") > x + 100);

		Emu.press(-2);
		Emu.sleep(300);
		assertEquals(0, num(p, "aiPhase"));
		int braking = num(p, "speed");
		Emu.sleep(300);
		assertTrue(num(p, "speed") < braking);
		Emu.release(-2);

		// a drift needs 120 km/h on a curve, steered into it: segment 9 bends left, and the car
		// slides out from the inside
		Emu.set(p, "speed", Integer.valueOf(180000));
		place(1, 9, 0, -300);
		Emu.press(49);
		assertTrue(Emu.waitUntil(p, "driftDir", Integer.valueOf(-1), 1000));
		int score = num("score");
		Emu.sleep(300);
		Emu.release(49);
		assertTrue(num("score") > score);

		Emu.set(GE, "score", Integer.valueOf(110000));
		Emu.key(-1);
		assertEquals(3, num(p, "aiPhase"));
		assertTrue(num("score") < 30000);
	}

	@Test
	public void s03RacersRaceAndAreRanked() {
		Object[] racers = (Object[]) Emu.get(GE, "racers");
		int moving = 0;
		for (int i = 0; i < racers.length; i++) {
			assertEquals(i, num(racers[i], "position"));
			if (i > 0) {
				assertTrue(((Integer) Emu.call(racers[i - 1], "distanceAhead", new Object[] { racers[i] })).intValue() >= 0);
			}
			if (racers[i] != player() && num(racers[i], "speed") > 0) {
				moving++;
			}
		}
		assertTrue(moving > 0);
	}

	@Test
	public void s04ObstacleCrashAndRecovery() {
		// segment 34 holds an obstacle from 200 to 400 across the road
		place(1, 33, 1000, 300);
		assertTrue(Emu.waitUntil(player(), "spinning", Boolean.TRUE, 2000));
		assertTrue(Emu.waitUntil(GE, "stage", Integer.valueOf(51), 8000));
		assertTrue(Emu.waitUntil(GE, "stage", Integer.valueOf(48), 3000));
		assertFalse(((Boolean) Emu.get(player(), "spinning")).booleanValue());
		assertEquals(0, num(player(), "lateral") / 100);
	}

	@Test
	public void s05Pickup() {
		// pickup 0 of lap 1 lies on segment 4, across the road centre
		int[] pickups = ((int[][][]) Emu.get(GE, "trackTable"))[0][0];
		int score = num("score");
		place(1, 3, 1000, 0);
		assertTrue(Emu.waitUntil(player(), "segment", Integer.valueOf(4), 2000));
		Emu.sleep(100);
		assertEquals(2, pickups[6]);
		assertEquals(score + (15 << 12), num("score"));
		assertEquals("+ Nitro", Emu.get(GE, "message"));
	}

	@Test
	public void s06PauseWhileHidden() {
		Emu.hide();
		long time = ((Long) Emu.get(GE, "raceTime")).longValue();
		Emu.sleep(500);
		assertEquals(Boolean.TRUE, Emu.get("app.media.GameCanvas", "paused"));
		assertEquals(time, ((Long) Emu.get(GE, "raceTime")).longValue());
		Emu.show();
		Emu.sleep(300);
		assertEquals(Boolean.FALSE, Emu.get("app.media.GameCanvas", "paused"));
		assertTrue(((Long) Emu.get(GE, "raceTime")).longValue() > time);
	}

	@Test
	public void s07SoundFollowsTheLauncher() {
		assertEquals(Emu.get("SellaNia.GloftGLMH", "running"), Emu.get(GE, "soundOn"));
		assertEquals(Boolean.TRUE, Emu.get("app.media.SoundPlayer", "ready"));
		assertNotNull(((byte[][]) Emu.get("app.media.SoundPlayer", "soundData"))[9]);
	}

	@Test
	public void s08LapsFinishResult() {
		Object p = player();
		place(1, 59, 1000, 0);
		assertTrue(Emu.waitUntil(p, "lap", Integer.valueOf(2), 2000));
		Emu.sleep(100);
		assertEquals("Lap 2", Emu.get(GE, "message"));
		place(2, 59, 1000, 0);
		assertTrue(Emu.waitUntil(GE, "stage", Integer.valueOf(50), 2000));
		int position = num(p, "position");
		assertEquals(Boolean.FALSE, Emu.get(GE, "timeUp"));
		assertTrue(Emu.waitUntil(GE, "subStage", Integer.valueOf(1), 5000));
		assertEquals(position, num(p, "position"));
	}

	@Test
	public void s09RankingOrdersByLapThenTrack() {
		// hidden, the loop stands still, so the racers can be set here
		Emu.hide();
		Object[] r = (Object[]) Emu.get(GE, "racers");
		int[][] at = { { 1, 50 }, { 2, 3 }, { 2, 5 }, { 0, 59 }, { 2, 4 }, { 1, 51 } };
		for (int i = 0; i < r.length; i++) {
			Emu.set(r[i], "lap", Integer.valueOf(at[i][0]));
			Emu.set(r[i], "segment", Integer.valueOf(at[i][1]));
		}
		Object first = r[2], last = r[3];
		Emu.call(GE, "rank", null);
		assertEquals(first, r[0]);
		assertEquals(last, r[5]);
		for (int i = 0; i < r.length; i++) {
			assertEquals(i, num(r[i], "position"));
		}
		// crossing the line counts a lap, and backing over it takes it away
		Emu.set(last, "progress", Integer.valueOf(1000));
		Emu.call(last, "moveAlongTrack", new Object[] { Integer.valueOf(100) });
		assertEquals(1, num(last, "lap"));
		assertEquals(0, num(last, "segment"));
		Emu.call(last, "moveAlongTrack", new Object[] { Integer.valueOf(-200) });
		assertEquals(0, num(last, "lap"));
		assertEquals(59, num(last, "segment"));
	}

	@Test
	public void s10RearEndContactSeparatesAndSlows() {
		Object[] r = (Object[]) Emu.get(GE, "racers");
		Object behind = r[0], ahead = r[1];
		Object[] cars = { behind, ahead };
		for (int i = 0; i < 2; i++) {
			Emu.set(cars[i], "active", Boolean.TRUE);
			Emu.set(cars[i], "spinning", Boolean.FALSE);
			Emu.set(cars[i], "lap", Integer.valueOf(1));
			Emu.set(cars[i], "segment", Integer.valueOf(30));
			Emu.set(cars[i], "progress", Integer.valueOf(i * 300));
			Emu.set(cars[i], "prevSegment", Integer.valueOf(30 - 1 + i));
			Emu.set(cars[i], "prevProgress", Integer.valueOf(800 - i * 500));
			Emu.set(cars[i], "lateral", Integer.valueOf(0));
			Emu.set(cars[i], "prevLateral", Integer.valueOf(0));
			Emu.set(cars[i], "airborne", Integer.valueOf(0));
			Emu.set(cars[i], "aiPhase", Integer.valueOf(2));
			Emu.set(cars[i], "speed", Integer.valueOf(200000 - i * 40000));
		}
		assertEquals(Boolean.TRUE, Emu.call(behind, "resolveCollision", new Object[] { ahead, Boolean.FALSE }));
		int length = ((int[]) Emu.get(behind, "dimensions"))[11];
		assertEquals(-length, ((Integer) Emu.call(behind, "distanceAhead", new Object[] { ahead })).intValue());
		assertEquals(150000, num(behind, "speed"));
		Emu.show();
	}

	@Test
	public void s11ResultBackToLauncher() {
		Emu.key(-5);
		for (int i = 0; i < 100 && Emu.launcher() == null; i++) {
			Emu.sleep(50);
		}
		assertNotNull(Emu.launcher());
	}

	@Test
	public void s12TrialExpiryEndsTheGame() {
		// a second try: the MIDlet anew, the language is kept
		Emu.restart();
		Object canvas = Emu.launcher();
		assertTrue(Emu.waitUntil(canvas, "screenState", Integer.valueOf(0), 20000));
		Emu.key(-6);
		assertTrue(Emu.waitUntil(canvas, "screenState", Integer.valueOf(2), 5000));
		Emu.key(-5);
		assertTrue(Emu.waitUntil(canvas, "screenState", Integer.valueOf(3), 5000));
		Emu.key(-5);
		assertTrue(Emu.waitUntil(canvas, "screenState", Integer.valueOf(9), 5000));
		Emu.key(-1);
		Emu.key(-5);
		assertTrue(Emu.waitUntil(GE, "stage", Integer.valueOf(48), 10000));
		Emu.set("SellaNia.TrialOverlay", "startTime", Long.valueOf(System.currentTimeMillis() - 91000));
		assertTrue(Emu.waitUntil(GE, "stage", Integer.valueOf(50), 2000));
		assertEquals(Boolean.TRUE, Emu.get(GE, "timeUp"));
		assertTrue(Emu.waitUntil(GE, "subStage", Integer.valueOf(1), 5000));
		Emu.key(-5);
		for (int i = 0; i < 100 && Emu.launcher() == null; i++) {
			Emu.sleep(50);
		}
		assertNotNull(Emu.launcher());
	}
}
