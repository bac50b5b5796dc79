/*
 * Runs the ASP4 racing game in the emulator through Emu, pressing keys and reading or setting
 * fields of app.media.GameEngine, its player and its racers by name, then asserting on stage,
 * position, score and messages. The tests run in name order and share the one race started in
 * start(), each leaving the race as the next one expects; s11 returns to the launcher, and s12 and
 * s13 each start a race of their own. Fields that must change together are set between Emu.hide()
 * and Emu.show(), so no frame runs halfway through. Waits poll with a time limit, so a slow frame
 * delays a test instead of failing it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.sensor.Accelerometer;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * ASP4 (app.media), started from the launcher's first row with "try". The tests share one race
 * in this order; the last two each start the MIDlet anew for a race of their own.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class Asp4Test {
	/**
	 * Class name that Emu uses to read, set and call the engine's static members.
	 */
	static final String GE = "app.media.GameEngine";

	@BeforeClass
	public static void start() {
		// Runs once, before the first test; every test up to s11 works in this race.
		Emu.startGame(0);
	}

	static Object player() {
		return Emu.get(GE, "player");
	}

	/**
	 * The value is cast to Integer, so this works only for int fields; a long or boolean field
	 * throws ClassCastException.
	 */
	static int num(Object o, String field) {
		return ((Integer) Emu.get(o, field)).intValue();
	}

	static int num(String field) {
		return ((Integer) Emu.get(GE, field)).intValue();
	}

	/**
	 * Polls every 20 ms until the field lies in the inclusive range min..max, and returns false
	 * once ms have passed. For example, until(p, "lateral", Integer.MIN_VALUE, x - 101, 2000)
	 * waits for lateral to drop at least 101 below x.
	 */
	static boolean until(Object o, String field, int min, int max, long ms) {
		for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Emu.sleep(20)) {
			if (num(o, field) >= min && num(o, field) <= max) {
				return true;
			}
		}
		return false;
	}

	// Puts the player on a segment of a lap, as if it had just driven there; hidden, between frames
	static void place(int lap, int segment, int progress, int lateral) {
		Object p = player();
		String[] f = { "lap", "prevLap", "segment", "prevSegment", "progress", "prevProgress", "lateral", "prevLateral",
				"airborne", "vertVel" };
		// The prev* fields get the same values as the current ones, and airborne and vertVel are
		// zeroed, so the engine sees the car resting at this spot, not jumping there.
		int[] v = { lap, lap, segment, segment, progress, progress, lateral, lateral, 0, 0 };
		Emu.hide();
		for (int i = 0; i < f.length; i++) {
			Emu.set(p, f[i], Integer.valueOf(v[i]));
		}
		Emu.show();
	}

	static boolean on(Object o, String field) {
		return ((Boolean) Emu.get(o, field)).booleanValue();
	}

	static long raceTime() {
		return ((Long) Emu.get(GE, "raceTime")).longValue();
	}

	static long trialTime() {
		return ((Long) Emu.call("SellaNia.TrialOverlay", "getElapsedTime", null)).longValue();
	}

	@Test
	public void s01CountdownThenRace() {
		// During stage 47 the car stands still and the trial clock has not started; the clock
		// starts only with stage 48.
		assertTrue(Emu.waitUntil(GE, "stage", Integer.valueOf(47), 10000));
		assertEquals(0, num(player(), "speed"));
		assertFalse(((Boolean) Emu.call("SellaNia.TrialOverlay", "isTrialStarted", null)).booleanValue());
		assertTrue(Emu.waitUntil(GE, "stage", Integer.valueOf(48), 6000));
		assertTrue(((Boolean) Emu.call("SellaNia.TrialOverlay", "isTrialStarted", null)).booleanValue());
		assertTrue(until(player(), "speed", 50000, Integer.MAX_VALUE, 3000));
	}

	@Test
	public void s01bChaserFlyerAndSecondaryJoinTheRace() {
		// the secondary hovers and the flyer stands ahead from the start (s08 passes it); the
		// chaser comes alongside and rams, and steering into it takes it down
		Object p = player(), c = Emu.get(GE, "chaser"), f = Emu.get(GE, "flyer");
		assertEquals(Boolean.TRUE, Emu.get(Emu.get(GE, "secondary"), "active"));
		assertTrue(on(f, "active"));
		assertTrue(((Integer) Emu.call(f, "distanceAhead", new Object[] { p })).intValue() > 0);
		assertTrue(Emu.waitUntil(c, "mode", Integer.valueOf(1), 15000));
		// key holds the code now pressed, or 0 for none; a change releases the old key before
		// pressing the new one, so at most one steering key is down.
		int key = 0;
		// Keeps going until the chaser is out and the player is back within 150 of the centre, for
		// at most 800 rounds of 30 ms.
		for (int i = 0; i < 800 && (on(c, "active") || Math.abs(num(p, "lateral")) > 150); i++, Emu.sleep(30)) {
			// By default the car steers back toward the centre: -4 when lateral is below -150, -3
			// when it is above 150.
			int x = num(p, "lateral"), k = x < -150 ? -4 : x > 150 ? -3 : 0;
			if (on(c, "active") && !on(c, "spinning")) {
				// While the chaser is in mode 1 and not spinning, steer toward its lateral. With
				// the chaser at -200 and the player at 0, this picks -3, the key that lowers
				// lateral in s02.
				k = num(c, "mode") != 1 ? 0 : num(c, "lateral") < x ? -3 : -4;
			}
			if (k != key) {
				if (key != 0) {
					Emu.release(key);
				}
				if (k != 0) {
					Emu.press(k);
				}
				key = k;
			}
		}
		// Releases the last key so the next test starts with no key held.
		if (key != 0) {
			Emu.release(key);
		}
		assertTrue(num("knockouts") > 0);
		assertFalse(on(c, "active"));
		assertEquals(48, num("stage"));
	}

	@Test
	public void s02SteerTiltBrakeDriftBoost() {
		Object p = player();
		// on the long straight, clear of the traffic and racers left behind
		place(1, 100, 0, 0);
		int x = num(p, "lateral");
		Emu.press(-3);
		// Holding -3 must lower lateral by more than 100 within 2 s; the tilt below must move it
		// the other way.
		assertTrue(until(p, "lateral", Integer.MIN_VALUE, x - 101, 2000));
		Emu.release(-3);
		x = num(p, "lateral");
		Accelerometer.tilt(3.0, 0, 9.8);
		assertTrue(until(p, "lateral", x + 101, Integer.MAX_VALUE, 2000));
		Accelerometer.tilt(0, 0, 9.8);

		Emu.press(-2);
		// While -2 is held, aiPhase is 0 and speed must fall below the value read here.
		assertTrue(Emu.waitUntil(p, "aiPhase", Integer.valueOf(0), 1000));
		int braking = num(p, "speed");
		assertTrue(until(p, "speed", Integer.MIN_VALUE, braking - 1, 1000));
		Emu.release(-2);

		// a drift needs 120 km/h on a curve, steered into it: segment 9 bends left, and the car
		// slides out from the inside
		Emu.set(p, "speed", Integer.valueOf(180000));
		place(1, 9, 0, -300);
		// Key 49 is held through the slide: driftDir goes to -1 and the score must grow before the
		// key is released.
		Emu.press(49);
		assertTrue(Emu.waitUntil(p, "driftDir", Integer.valueOf(-1), 1000));
		int score = num("score");
		for (int i = 0; i < 50 && num("score") <= score; i++) {
			Emu.sleep(20);
		}
		Emu.release(49);
		assertTrue(num("score") > score);

		// With 110000 set, key -1 must bring aiPhase 3 and leave the score under 30000.
		Emu.set(GE, "score", Integer.valueOf(110000));
		Emu.key(-1);
		assertTrue(Emu.waitUntil(p, "aiPhase", Integer.valueOf(3), 1000));
		assertTrue(num("score") < 30000);
	}

	@Test
	public void s03RacersRaceAndAreRanked() {
		Object[] racers = (Object[]) Emu.get(GE, "racers");
		int moving = 0;
		for (int i = 0; i < racers.length; i++) {
			// The racers array is kept in race order: index i has position i, and each racer is
			// level with or ahead of the next one.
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
		// Integer division by 100 gives 0 for any lateral from -99 to 99, so the car recovers near
		// the road centre.
		assertEquals(0, num(player(), "lateral") / 100);
	}

	@Test
	public void s05Pickup() {
		// pickup 3, of lap 2, lies on segment 42 across the road centre
		int[] pickups = ((int[][][]) Emu.get(GE, "trackTable"))[0][0];
		int score = num("score");
		place(2, 41, 1000, 0);
		for (int i = 0; i < 100 && pickups[3 * 8 + 6] != 2; i++) {
			Emu.sleep(20);
		}
		assertEquals(2, pickups[3 * 8 + 6]);
		// 15 << 12 = 61440 points are added.
		assertEquals(score + (15 << 12), num("score"));
		assertEquals("+ Nitro", Emu.get(GE, "message"));
		// the bonus of lap 1 on segment 28 counts double while the secondary is active
		place(1, 27, 1000, -300);
		assertTrue(Emu.waitUntil(GE, "totalBonus", Long.valueOf(100), 2000));
	}

	@Test
	public void s06PauseWhileHidden() {
		// hidden, the race time and the trial clock stand still; shown, both run on
		Emu.hide();
		// Both clocks are read while hidden, so the two reads give the frozen values to compare
		// against.
		long time = raceTime(), trial = trialTime();
		Emu.sleep(500);
		assertEquals(time, raceTime());
		assertEquals(trial, trialTime());
		Emu.show();
		// Waits up to 2 s for the first frame after show() to move the race time.
		for (int i = 0; i < 100 && raceTime() == time; i++) {
			Emu.sleep(20);
		}
		assertTrue(raceTime() > time);
		assertTrue(trialTime() > trial);
	}

	@Test
	public void s07SoundFollowsTheLauncher() {
		// Only the static fields of SoundPlayer are read: it is ready and sound slot 9 is loaded.
		assertEquals(Boolean.TRUE, Emu.get("app.media.SoundPlayer", "ready"));
		assertNotNull(((byte[][]) Emu.get("app.media.SoundPlayer", "soundData"))[9]);
	}

	@Test
	public void s08LapsFinishResult() {
		Object p = player();
		// Segment 143 is the last one before the line, as s09 shows, so the car crosses into the
		// next lap from here.
		place(1, 143, 1000, 0);
		assertTrue(Emu.waitUntil(GE, "message", "Lap 2", 2000));
		assertFalse(on(Emu.get(GE, "flyer"), "active"));
		place(2, 143, 1000, 0);
		assertTrue(Emu.waitUntil(GE, "stage", Integer.valueOf(50), 2000));
		int position = num(p, "position");
		assertEquals(Boolean.FALSE, Emu.get(GE, "timeUp"));
		// The position read at the finish must still hold once the result panel reaches subStage
		// 1.
		assertTrue(Emu.waitUntil(GE, "subStage", Integer.valueOf(1), 5000));
		assertEquals(position, num(p, "position"));
	}

	@Test
	public void s09RankingOrdersByLapThenTrack() {
		// hidden, the loop stands still, so the racers can be set here
		Emu.hide();
		Object[] r = (Object[]) Emu.get(GE, "racers");
		// Each pair is {lap, segment}. Lap counts first: (2,5) leads ahead of (2,4), (2,3), (1,51)
		// and (1,50), and (0,143) comes last. rank() reorders the array in place and sets each
		// position.
		int[][] at = { { 1, 50 }, { 2, 3 }, { 2, 5 }, { 0, 143 }, { 2, 4 }, { 1, 51 } };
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
		assertEquals(143, num(last, "segment"));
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
			// The car behind sits at progress 0 and the one ahead at 300 on segment 30, with
			// earlier positions behind them, and the rear car is the faster one: 200000 against
			// 160000.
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
		// After the contact, the rear car sits exactly one car length, dimensions[11], behind the
		// other.
		assertEquals(-length, ((Integer) Emu.call(behind, "distanceAhead", new Object[] { ahead })).intValue());
		assertEquals(150000, num(behind, "speed"));
		// Ends the hide that s09 began; s10 ran with the loop still stopped.
		Emu.show();
	}

	@Test
	public void s11ResultBackToLauncher() {
		// Key -5 on the result panel leaves the game; the loop waits up to 5 s for the launcher.
		Emu.key(-5);
		for (int i = 0; i < 100 && Emu.launcher() == null; i++) {
			Emu.sleep(50);
		}
		assertNotNull(Emu.launcher());
	}

	@Test
	public void s12StopBesideTheChaserIsBusted() {
		Emu.startGame(0);
		assertTrue(Emu.waitUntil(GE, "stage", Integer.valueOf(48), 10000));
		assertTrue(Emu.waitUntil(Emu.get(GE, "chaser"), "mode", Integer.valueOf(1), 15000));
		// Braking once the chaser has reached mode 1 ends the race: stage 50 with the message
		// "Busted".
		Emu.press(-2);
		assertTrue(Emu.waitUntil(GE, "stage", Integer.valueOf(50), 5000));
		Emu.release(-2);
		assertEquals("Busted", Emu.get(GE, "message"));
		// the result panel's title: the strings its draw code gives to the graphics
		assertTrue(Emu.waitUntil(GE, "subStage", Integer.valueOf(1), 5000));
		final StringBuffer drawn = new StringBuffer();
		// A Graphics whose only working method records each drawString text between bars; calling
		// drawHud with it collects the panel's text without drawing anything.
		Emu.call(GE, "drawHud", new Object[] { new Graphics() {
			public void setFont(Font f) {
			}

			public void setColor(int c) {
			}

			public void fillRect(int x, int y, int w, int h) {
			}

			public void drawRect(int x, int y, int w, int h) {
			}

			public void drawString(String s, int x, int y, int anchor) {
				drawn.append('|').append(s).append('|');
			}
		} });
		// The bars on both sides match only a whole string equal to Busted, not a longer text
		// containing it.
		assertTrue(drawn.indexOf("|Busted|") >= 0);
	}

	@Test
	public void s13TrialExpiryEndsTheGame() {
		Emu.startGame(0);
		assertTrue(Emu.waitUntil(GE, "stage", Integer.valueOf(48), 10000));
		// Moving the trial start back 91 s must end the race within 2 s, with timeUp set.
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
