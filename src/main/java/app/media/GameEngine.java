/*
 * Runs a pseudo-3D road race as a stage machine driven once per frame through updateGame. On the
 * first frame (stage 0) it reads the track, sprite sheets and sounds, then builds the field and
 * starts the countdown. Each later frame updates every entity, reorders the racers by distance and
 * advances the clock and bonuses. It then projects the road into the static camera arrays and
 * draws the road and HUD. RacerEntity reads those arrays and calls back into the static hooks
 * (bindSprite, handleCrash, addBonus, playAnimation), so drawRoad must fill the arrays before
 * entities are projected and drawn.
 */
package app.media;

import SellaNia.GloftGLMH;
import SellaNia.TrialOverlay;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The race. Loads /ASP4, then runs the countdown (stage 47), the race (48), the recovery after a
 * crash (51) and the result (50), and ends the loop so the launcher takes over again. Track,
 * racers, camera and HUD state are static and shared with RacerEntity.
 */
final class GameEngine extends GameCanvas {

	/**
	 * Resource pack name handed to every section loader in load; all track, text and sprite
	 * entries are read from it.
	 */
	private static final String PACK = "data";

	// Pack entries: 0 angle table, 1 spare, 2 texts, 3 track, 4..7 sprites
	private static final int TEXTS = 2, TRACK = 3, SPRITES = 4;

	// Text ids
	private static final int T_GO = 0, T_LAP = 1, T_POS = 2, T_KMH = 3, T_GEAR = 4, T_NITRO = 5, T_DRIFT = 6,
			T_BOOST = 7, T_FINISH = 8, T_TIME_UP = 9, T_PLACE = 10, T_TIME = 11, T_BONUS = 12, T_TAKEDOWNS = 13,
			T_HIT = 14, T_TAKEDOWN = 15, T_EXIT = 16, T_BUSTED = 17;

	/**
	 * Stage codes stored in stage; any other value, such as the initial 0, makes updateGame load
	 * the pack and start a new race.
	 */
	private static final int COUNTDOWN = 47, RACE = 48, RESULT = 50, RECOVER = 51;

	// Segments drawn ahead of the camera, and the camera's distance behind the player
	private static final int VIEWS = 24, CAMERA_BACK = 600, CAMERA_HEIGHT = 800;

	/**
	 * subStage only matters in RESULT: 0 while the car is still rolling, 1 once the summary box is
	 * shown and an exit key is accepted.
	 */
	static int stage, subStage;
	/**
	 * nextStage is where RECOVER returns once its fade completes (set by playAnimation); stageTime
	 * counts milliseconds since the last setStage and times out the result stage after 3000.
	 */
	private static int nextStage, stageTime;

	// Track
	static int segmentCount, objectsPerSegment = 1, trackIndex, raceLength, maxLap = 2;
	/**
	 * Lateral distances in track units: halfTrackWidth sets the projected road width, and
	 * laneWidth with halfTrackWidth places obstacles by lane.
	 */
	static int halfTrackWidth = 600, laneWidth = 300, startX = -450, roadMargin = 100;
	static byte gridSlots = 4;
	static int[] segmentCurves, segmentHeights, segmentFlags, segmentType, typeParams;
	/**
	 * Cumulative road height at the start of each segment; it has one entry more than there are
	 * segments so drawRoad can always read seg + 1.
	 */
	private static int[] roadHeight;
	static short[] segmentObjects;
	static int[][] obstacleBounds;
	/**
	 * Only trackTable[trackIndex][0] is read: a flat table of pickup records, eight ints per
	 * record.
	 */
	static int[][][] trackTable;

	// Camera: per visible segment, depth, x and height are offset + scale * progress
	static int[] lateralScale = new int[VIEWS], depthOffset = new int[VIEWS], depthScale = new int[VIEWS],
			lateralOffset = new int[VIEWS], heightScale = new int[VIEWS], heightOffset = new int[VIEWS];
	/**
	 * carWidth is the reference size for track objects: drawTrackObject scales by (carWidth << 12)
	 * / depth, so an object 600 units ahead is drawn at scale 4096 (frame size) and one 1200 ahead
	 * at 2048.
	 */
	static int focalLength = 120, horizonY = 120, carWidth = CAMERA_BACK, cameraCenter = 120, segmentBlend;
	/**
	 * lateralTable holds the projected screen x of the road centre at each of the VIEWS + 1
	 * segment boundaries, nearest first.
	 */
	static int[] startSegment = new int[1], lateralTable = new int[VIEWS + 1];
	/**
	 * At each boundary, segmentOffsetB is the full projected road width and segmentOffsetA its
	 * left edge.
	 */
	static int[] segmentOffsetA = new int[VIEWS + 1], segmentOffsetB = new int[VIEWS + 1];
	/**
	 * steerMode is recomputed by updateSegmentFlags from the player's segment; sumCurve plus
	 * displayedSteer scroll the hills sideways.
	 */
	static int steerTarget, steerOffset, steerMode, displayedSteer, sumCurve, sumHeight;
	/**
	 * Projected screen y of each boundary; a smaller value means higher on the screen.
	 */
	private static int[] screenY = new int[VIEWS + 1];

	// Racers: setTable[setIndex][6] is the car the AI racers drive
	static RacerEntity player, chaser, flyer, secondary;
	/**
	 * racers has six slots; startRace fills slots 0 to 4, and rank and drawRoad walk every slot.
	 */
	static RacerEntity[] racers, traffic;
	static int leaderIndex, setIndex;
	static int[][] setTable = { { 0, 0, 0, 0, 0, 0, 1 } };

	// Per car: half width, length, top speed, brake and boost tops in km/h, traction, ms per gear
	private static final int[][] CARS = { { 100, 500, 240, 100, 280, 300, 330, 600, 1000 },
			{ 100, 500, 230, 100, 260, 280, 300, 600, 1000 }, { 110, 600, 120, 60, 120, 120, 120, 300, 3000 },
			{ 100, 500, 260, 100, 300, 320, 340, 600, 1000 } };

	// Object frames as width, height and colour at scale 4096
	static int[][][] laneOffsets = { { { 40, 22, 0xD03030 } }, { { 46, 22, 0xD03030 } }, {}, {},
			{ { 44, 6, 0x303030 } }, { { 50, 6, 0x303030 } }, { { 46, 20, 0xD03030 } }, { { 40, 18, 0xD03030 } },
			{ { 6, 8, 0xFFA000 } }, { { 6, 10, 0xFFC000 } }, { { 6, 12, 0xFFE000 } }, { { 6, 14, 0xFFFFFF } },
			{ { 44, 30, 0xE0E0E0 } }, { { 44, 30, 0xE0E0E0 } }, { { 30, 24, 0xFF8000 } }, { { 26, 12, 0x00E0E0 } },
			{ { 44, 6, 0x303030 } }, { { 40, 22, 0x2030A0 } }, { { 50, 6, 0x303030 } }, { { 46, 22, 0x2030A0 } },
			{ { 40, 20, 0x2030A0 } }, { { 50, 6, 0x303030 } }, { { 60, 30, 0x808080 } } };
	/**
	 * Colours used in place of a frame's own colour when drawObjectVariant is given a variant
	 * index of 0 or more.
	 */
	private static final int[] VARIANTS = { 0xFFA000, 0xD03030, 0xE0E0E0, 0xFFE000, 0, 0, 0, 0, 0xE0E0E0 };

	/**
	 * After load every slot refers to the same sheet, the fourth one read from the pack.
	 */
	static SpriteSet[] sprites = new SpriteSet[43];
	static SpriteSet indicatorSprites;

	// Score is the nitro (12-bit fixed) that boosts spend
	static int score, pendingBonus, comboTimer, overlayAlpha, dirtyFlags, boostTime, spawnTimer;
	/**
	 * message is shown while messageDuration stays positive; it drops by messageFrames each frame,
	 * so 220 / 3 lasts about 74 frames.
	 */
	static int alertTimer, alertLevel, alertCount, messageFrames, messageDuration, timerValue;
	static long raceTime, totalBonus;
	/**
	 * Nine pairs of statistics, shared with other code through this static field.
	 */
	static int[][] statTable = new int[9][2];
	static int[] flags = new int[4], engineRates = { 1228, 819, 409 };
	static String message;
	/**
	 * screenCached false forces drawRoad to rebuild the background image before drawing it.
	 */
	static boolean demo, easyMode, hardMode, allowBoost = true, soundOn, spawnAllowed, timerActive, screenCached;
	static double accelerationX, accelerationY;
	/**
	 * tiltKey is the key code the tilt sensor is currently holding down, 0 when none, so only
	 * changes press or release a key.
	 */
	private static int knockouts, tiltKey;
	private static boolean timeUp, busted;
	private static SensorListener sensor;
	private static Image background;
	private static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);

	GameEngine(GloftGLMH host, Object display) {
		super(host, display);
	}

	/**
	 * Per-frame entry. dt is frameDelta converted to seconds in 12-bit fixed point, so a 66 ms
	 * frame gives 270; entities and timers advance by it.
	 */
	void updateGame() {
		Graphics g = graphics;
		int dt = scaledB(frameDelta);
		// startRace leaves stage at COUNTDOWN, so loading runs only while stage is still 0.
		if (stage == 0) {
			load();
			startRace();
		}
		if (soundOn) {
			SoundPlayer.processQueue();
		}
		stageTime += frameDelta;
		if (stage == COUNTDOWN) {
			timerValue -= frameDelta;
			player.update(dt);
			// Plays a tick each time the countdown crosses a whole second: with frameDelta 66,
			// going from 2010 to 1944 gives 1 against 2 and fires. The crossing of zero plays the
			// start cue instead.
			if (timerValue > 0 && timerValue / 1000 != (timerValue + frameDelta) / 1000) {
				playCue(5);
			}
			// Go: the AI racers switch mode, the chasing entities spawn, and the race stage begins
			// with a 90-second trial started at this moment.
			if (timerValue <= 0) {
				// Go: the trial clock runs from here
				timerActive = false;
				playCue(7);
				player.aiPhase = 2;
				setRaceState(1);
				spawnAllowed = true;
				RacerEntity.followLeader();
				RacerEntity.spawnFlyer();
				RacerEntity.spawnRival();
				TrialOverlay.startTrial(90);
				setStage(RACE);
			}
		} else {
			// In RECOVER the player's car is frozen while everyone else keeps moving; the chaser,
			// flyer and secondary each use their own update.
			for (int i = 0; i < racers.length; i++) {
				if (racers[i] != player || stage != RECOVER) {
					racers[i].update(dt);
				}
			}
			for (int i = 0; i < traffic.length; i++) {
				traffic[i].update(dt);
			}
			chaser.update(dt);
			flyer.updateRecovering(dt);
			secondary.updateSpin(dt);
		}
		if (stage == RACE || stage == RECOVER) {
			rank();
			raceTime += frameDelta;
			// Bit 0 of dirtyFlags announces a new lap; the whole set is cleared every frame, so a
			// flag raised during this frame's updates is seen once.
			if ((dirtyFlags & 1) != 0 && player.lap <= maxLap) {
				showMessage(getString(T_LAP) + " " + player.lap);
			}
			dirtyFlags = 0;
			// Once comboTimer passes 8192 (two seconds of dt), the pending bonus is moved into
			// score as whole units shifted into 12-bit fixed point.
			if (pendingBonus > 0 && (comboTimer += dt) > 8192) {
				score += pendingBonus << 12;
				pendingBonus = 0;
			}
			if (player.lap > maxLap || TrialOverlay.isTrialExpired()) {
				// timeUp is true only when the trial ran out before the player passed the last
				// lap.
				timeUp = player.lap <= maxLap;
				finishRace();
			}
		}
		// The fade grows by 2 * dt per frame, so with dt 270 it reaches 4096 after eight frames,
		// about half a second.
		if (stage == RECOVER && (overlayAlpha += dt << 1) >= 4096) {
			// Back on the road centre where the car stopped
			player.reset(player.lap, player.segment, player.progress, 0, 0);
			steerTarget = steerOffset = overlayAlpha = 0;
			setStage(nextStage);
		}
		// The result summary appears once the car has stopped or three seconds have passed; keys
		// are only accepted after that.
		if (stage == RESULT && subStage == 0 && (player.speed == 0 || stageTime > 3000)) {
			subStage = 1;
		} else if (stage == RESULT && subStage == 1
				&& (isKeyReleased(5) || isKeyReleased(18) || isKeyReleased(19))) {
			SoundPlayer.stopAll();
			reset();
		}

		// Drawing happens after all updates so the camera follows the positions computed this
		// frame.
		drawRoad(g);
		drawHud(g);
		if (messageDuration > 0) {
			messageDuration -= messageFrames;
		}
	}

	/**
	 * Reads the pack strictly in order: the track entry is a count followed by five shorts per
	 * segment, then the pickup table, obstacle bounds and type parameters, so reordering any read
	 * shifts every later field.
	 */
	private void load() {
		loadSection(PACK, 0, 0);
		loadTextSection(PACK, TEXTS);
		loadResource(PACK);
		seekTo(TRACK);
		segmentCount = readShort();
		segmentCurves = new int[segmentCount];
		segmentHeights = new int[segmentCount];
		segmentFlags = new int[segmentCount];
		segmentType = new int[segmentCount];
		segmentObjects = new short[segmentCount];
		roadHeight = new int[segmentCount + 1];
		for (int i = 0; i < segmentCount; i++) {
			// Curves, heights and object codes are sign-extended through short; flags and type are
			// taken as read.
			segmentCurves[i] = (short) readShort();
			segmentHeights[i] = (short) readShort();
			segmentFlags[i] = readShort();
			segmentType[i] = readShort();
			segmentObjects[i] = (short) readShort();
			// Each segment raises the road by a quarter of cosine of its height value, accumulated
			// so roadHeight[i] is the height where segment i starts.
			roadHeight[i + 1] = roadHeight[i] + (cosine(segmentHeights[i]) >> 2);
		}
		// Pickup records, read as one signed table into the only row drawRoad uses.
		trackTable = new int[][][] { { readTable() } };
		// A count, then one pair of signed shorts per obstacle; drawRoad centres an obstacle
		// halfway between the two values.
		obstacleBounds = new int[readShort()][];
		for (int i = 0; i < obstacleBounds.length; i++) {
			obstacleBounds[i] = new int[] { (short) readShort(), (short) readShort() };
		}
		typeParams = readTable();
		// Total race distance in segments, for maxLap laps of the whole track.
		raceLength = segmentCount * maxLap;
		// Shared decode buffer for every SpriteSet: 4096 ints, so no decoded frame can be larger
		// than 4096 pixels, such as 64 by 64.
		SpriteSet.pixelBuffer = new int[4096];
		SpriteSet[] set = new SpriteSet[4];
		// Pack entries 4 to 7 become four sheets, each with images cached for palette 0 and every
		// frame so drawParts has something to draw.
		for (int i = 0; i < 4; i++) {
			set[i] = new SpriteSet();
			set[i].load(readBytes(SPRITES + i), 0);
			set[i].cacheFrameImages(0, 0, -1, 0);
		}
		closeResource();
		RacerEntity.carSprites = set[0];
		RacerEntity.wheelSprites = set[1];
		RacerEntity.smokeSprites = set[2];
		RacerEntity.shadowSprites = RacerEntity.markerSprites = indicatorSprites = set[3];
		for (int i = 0; i < sprites.length; i++) {
			sprites[i] = set[3];
		}

		soundOn = GloftGLMH.running;
		if (soundOn) {
			loadRecords("mime");
			SoundPlayer.initialize(0);
			// Twelve sounds are loaded; playCue ids refer to these.
			for (int i = 0; i < 12; i++) {
				SoundPlayer.loadSound("sound", i);
			}
			closeResource();
		}

		// Entity types and car rows differ: the flyer (type 4) and secondary (type 6) both use car
		// row 3, and traffic uses row 2.
		player = new RacerEntity(0);
		bindSprite(0, player);
		chaser = new RacerEntity(3);
		bindSprite(3, chaser);
		flyer = new RacerEntity(4);
		bindSprite(3, flyer);
		secondary = new RacerEntity(6);
		bindSprite(3, secondary);
		// The racers array starts empty; startRace creates its members on each new race.
		racers = new RacerEntity[6];
		traffic = new RacerEntity[3];
		for (int i = 0; i < traffic.length; i++) {
			traffic[i] = new RacerEntity(2);
			bindSprite(2, traffic[i]);
		}
		sensor = new SensorListener(this);
		sensor.openSensor();
	}

	/**
	 * A table is a count followed by that many sign-extended shorts, read from the current entry
	 * position.
	 */
	private static int[] readTable() {
		int[] table = new int[readShort()];
		for (int i = 0; i < table.length; i++) {
			table[i] = (short) readShort();
		}
		return table;
	}

	/**
	 * Rebuilds racers 0 to 4 for a fresh race, clears score and counters and starts a 3000 ms
	 * countdown, of which drawHud shows 3, 2, 1 and then the start text.
	 */
	private static void startRace() {
		for (int i = 0; i < racers.length - 1; i++) {
			racers[i] = new RacerEntity();
			racers[i].spawnRacer(i);
		}
		RacerEntity.resetRace();
		player.aiPhase = 1;
		demo = false;
		busted = false;
		score = pendingBonus = knockouts = alertLevel = 0;
		totalBonus = 0L;
		timerValue = 3000;
		timerActive = true;
		setStage(COUNTDOWN);
	}

	/**
	 * demo marks the race as over for other code; spawnAllowed stops new spawns before the result
	 * stage begins.
	 */
	private static void finishRace() {
		demo = true;
		spawnAllowed = false;
		playCue(8);
		setStage(RESULT);
	}

	/**
	 * Every stage change resets the sub-stage and stage clock; playAnimation alone bypasses this.
	 */
	private static void setStage(int s) {
		stage = s;
		subStage = 0;
		stageTime = 0;
	}

	// Racers are kept in race order, racers[i].position == i, 0 leading
	static void rank() {
		for (int i = 1; i < racers.length; i++) {
			RacerEntity r = racers[i];
			int j = i;
			for (; j > 0 && r.distanceAhead(racers[j - 1]) > 0; j--) {
				racers[j] = racers[j - 1];
			}
			racers[j] = r;
		}
		for (int i = 0; i < racers.length; i++) {
			racers[i].position = i;
		}
	}

	/**
	 * Builds an entity's physics from a CARS row: eleven copies of the half width and then the
	 * length, speeds converted from km/h, and five gears. For row 0, topSpeed is scaled(240) =
	 * 273066, gear 2 tops out at half of that, and gear i spans scaledB(1000 * i) = 4096 * i.
	 */
	static void bindSprite(int id, RacerEntity r) {
		int[] car = CARS[id];
		r.dimensions = new int[12];
		for (int i = 0; i < 11; i++) {
			r.dimensions[i] = car[0];
		}
		r.dimensions[11] = car[1];
		r.topSpeed = scaled(car[2]);
		r.maxSpeed = scaled(car[3]);
		r.speedCap = scaled(car[4]);
		r.speedCap2 = scaled(car[5]);
		r.speedCap3 = scaled(car[6]);
		r.traction = car[7];
		r.gearSpeeds = new int[5];
		r.gearRanges = new int[5];
		for (int i = 1; i < 5; i++) {
			r.gearSpeeds[i] = r.topSpeed * i / 4;
			r.gearRanges[i] = scaledB(car[8] * i);
		}
		r.yOffset = id;
	}

	/**
	 * Only the other racers change mode; the player stays under input.
	 */
	static void setRaceState(int aiMode) {
		for (int i = 0; i < racers.length; i++) {
			if (racers[i] != player) {
				racers[i].setAiMode(aiMode);
			}
		}
	}

	/**
	 * Sets the stage directly without resetting subStage or stageTime; next is where RECOVER
	 * returns after its fade.
	 */
	static void playAnimation(int s, int next) {
		stage = s;
		nextStage = next;
	}

	static void handleCrash() {
		showMessage(getString(T_BUSTED));
		busted = true;
		finishRace();
	}

	static void addKnockout() {
		knockouts++;
	}

	/**
	 * Bit 16 of the hit flags selects the takedown text over the plain hit text.
	 */
	static void notifyHit(RacerEntity r, int hitFlags) {
		showMessage(getString((hitFlags & 16) != 0 ? T_TAKEDOWN : T_HIT));
	}

	/**
	 * Only shows the message; a doubled bonus is displayed as twice the amount.
	 */
	static void addBonus(int amount, boolean doubled) {
		showMessage("+ " + (doubled ? amount << 1 : amount) + " " + getString(T_BONUS));
	}

	private static void showMessage(String s) {
		message = s;
		messageFrames = 3;
		messageDuration = 220;
	}

	// The player's segment decides how the view leans: into a curve, or back out of it
	static void updateSegmentFlags(int seg) {
		int curve = segmentCurves[seg];
		// A positive curve gives mode 1 and a negative one 3; on a straight the mode follows the
		// sign of the remaining steer offset (2 or 4), or 0 when centred.
		steerMode = curve > 0 ? 1 : curve < 0 ? 3 : steerOffset < 0 ? 2 : steerOffset > 0 ? 4 : 0;
	}

	// Drift angle a curve asks for, opposite in sign to the curve
	static int segmentSlope(int seg) {
		// A curve of 5 asks for a slope of -20.
		return -segmentCurves[seg] << 2;
	}

	/**
	 * km/h to metres per second in 12-bit fixed point (1000 / 3600 = 10 / 36): 100 km/h gives
	 * 113777, about 27.8 * 4096.
	 */
	static int scaled(int kmh) {
		return (kmh << 12) * 10 / 36;
	}

	/**
	 * Milliseconds to seconds in 12-bit fixed point: 1000 gives 4096. Because of the shift, inputs
	 * above 524287 ms overflow an int.
	 */
	static int scaledB(int ms) {
		return (ms << 12) / 1000;
	}

	/**
	 * Linear step from a toward b by t / 4096: approach(0, 100, 2048) is 50.
	 */
	static int approach(int a, int b, int t) {
		return a + ((b - a) * t >> 12);
	}

	/**
	 * Every cue goes out on channel 0 through the sound queue, and only when sound was enabled at
	 * load.
	 */
	static void playCue(int id) {
		if (soundOn) {
			SoundPlayer.queuePlay(0, id, 1, SoundPlayer.masterVolume, 1);
		}
	}

	static void releaseEffects() {
		SoundPlayer.queueStop(0);
	}

	// Tilting past the sensor's thresholds holds left or right until the tilt goes back
	void onAccelerationChanged() {
		// Tilt in hundredths, compared with the sensor's third-level thresholds.
		int x = (int) (accelerationX * 100);
		// Past the upper threshold the tilt holds key -4, past the lower one key -3; between them
		// no key is held.
		int key = x > sensor.level3Max ? -4 : x < sensor.level3Min ? -3 : 0;
		if (key != tiltKey) {
			if (tiltKey != 0) {
				keyReleased(tiltKey);
			}
			if (key != 0) {
				setKeyDown((byte) 1, key);
			}
			tiltKey = key;
		}
	}

	/**
	 * Lets SpriteSet.buildImages copy a rectangle of a sheet image into an int buffer.
	 */
	static void copyRegion(Image image, int[] rgb, int offset, int scan, int x, int y, int w, int h) {
		image.getRGB(rgb, offset, scan, x, y, w, h);
	}

	static void drawTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
		graphics.fillTriangle(x1, y1, x2, y2, x3, y3);
	}

	static void endFrame() {
	}

	static void drawObject(int frame, int scale, int x, int y, int flip) {
		drawObjectVariant(frame, scale, x, y, flip, -1);
	}

	// Placeholder art: a box of the frame's size, in the variant's colour if one is given
	static void drawObjectVariant(int frame, int scale, int x, int y, int flip, int variant) {
		int[] o = laneOffsets[frame][0];
		// Scales the frame's size by scale / 4096 and anchors the box at its bottom centre: frame
		// 0 at scale 2048 is a 20 by 11 box ending at y.
		int w = o[0] * scale >> 12, h = o[1] * scale >> 12;
		graphics.setColor(variant < 0 ? o[2] : VARIANTS[variant]);
		graphics.fillRect(x - (w >> 1), y - h, w, h);
	}

	static void drawIndicator(SpriteSet s, int seq, int position, int x, int y) {
		s.drawAnimated(graphics, seq, 0, x, y, 0);
		graphics.setColor(0xFFFFFF);
		// The displayed number is one-based, so position 0 reads as 1.
		graphics.drawString(String.valueOf(position + 1), x, y, Graphics.TOP | Graphics.LEFT);
	}

	static void drawLabel(int x, int y) {
		if (messageDuration > 0) {
			graphics.setColor(0xFFFF40);
			graphics.drawString(message, x, y, Graphics.BOTTOM | Graphics.HCENTER);
		}
	}

	/**
	 * Projects the track ahead of a camera placed CAMERA_BACK units behind the player. Positions
	 * are in 1024ths of a segment, and adding n << 10 keeps pos positive near the start. With n =
	 * 100, segment 0 and progress 200, pos is 102000, so the camera sits in segment 99 at blend
	 * 624.
	 */
	private static void drawRoad(Graphics g) {
		int n = segmentCount;
		int pos = (player.segment << 10) + player.progress - CAMERA_BACK + (n << 10);
		int seg = (pos >> 10) % n;
		startSegment[0] = seg;
		segmentBlend = pos & 1023;
		int camX = player.lateral >> 1;
		// Camera height is the road height interpolated within its segment, plus a fixed
		// CAMERA_HEIGHT; this needs the extra last entry of roadHeight.
		int camY = roadHeight[seg] + ((roadHeight[seg + 1] - roadHeight[seg]) * segmentBlend >> 10) + CAMERA_HEIGHT;
		if (!screenCached) {
			drawBackground();
		}
		// Three copies of the 240-pixel hill image, 240 apart, cover the screen for any scroll
		// offset between -240 and 240.
		int bgX = (sumCurve + displayedSteer) % 240;
		g.setColor(0x6090F0);
		g.fillRect(0, 0, 240, horizonY);
		g.drawImage(background, -240 - bgX, horizonY + (sumHeight >> 3), Graphics.BOTTOM | Graphics.LEFT);
		g.drawImage(background, -bgX, horizonY + (sumHeight >> 3), Graphics.BOTTOM | Graphics.LEFT);
		g.drawImage(background, 240 - bgX, horizonY + (sumHeight >> 3), Graphics.BOTTOM | Graphics.LEFT);
		g.setColor(0x50B040);
		g.fillRect(0, horizonY + (sumHeight >> 3), 240, 320);

		// Boundary b is the start of segment seg + b, b << 10 - segmentBlend ahead of the camera
		int x = -camX, dx = segmentCurves[seg] * segmentBlend >> 8, prevX = x, prevH = 0;
		for (int b = 0; b <= VIEWS; b++) {
			int s = (seg + b) % n;
			int z = (b << 10) - segmentBlend, h = roadHeight[s] - camY;
			// The near boundary can be at or behind the camera; clamping depth to 64 keeps the
			// divisions finite and bounded.
			int depth = Math.max(z, 64);
			// Perspective projection: screen offset is world offset * focalLength / depth,
			// measured from the horizon for height and from column 120 for x.
			screenY[b] = horizonY - h * focalLength / depth;
			lateralTable[b] = 120 + x * focalLength / depth;
			segmentOffsetB[b] = (halfTrackWidth * focalLength / depth) << 1;
			segmentOffsetA[b] = lateralTable[b] - (segmentOffsetB[b] >> 1);
			// View v spans boundaries v and v + 1; its start values and differences are stored for
			// entities and track objects. The differences are shifted by 2 and later by 3, which
			// places objects halfway across the view.
			if (b > 0) {
				int v = b - 1;
				depthOffset[v] = z - 1024;
				lateralScale[v] = 4096;
				lateralOffset[v] = prevX;
				depthScale[v] = (x - prevX) << 2;
				heightOffset[v] = prevH;
				heightScale[v] = (h - prevH) << 2;
			}
			prevX = x;
			prevH = h;
			x += dx;
			dx -= segmentCurves[s] << 2;
		}

		// Far views are drawn first so nearer road, objects and cars paint over them.
		for (int v = VIEWS - 1; v >= 0; v--) {
			int s = (seg + v) % n, far = v + 1;
			// A view whose near edge is not below its far edge is hidden behind a hill, so its
			// road is not drawn.
			if (screenY[v] > screenY[far]) {
				// Even and odd segments alternate grass shade and kerb colour, and only even
				// segments get the centre line.
				boolean stripe = (s & 1) == 0;
				g.setColor(stripe ? 0x50B040 : 0x48A038);
				g.fillRect(0, screenY[far], 240, screenY[v] - screenY[far]);
				// Kerb at 9/8 of the half width, then road at 8/8 on top of it, leaving a kerb
				// strip on each side; segment 0 is drawn in the lighter road colour.
				quad(g, far, v, 9, stripe ? 0xE0E0E0 : 0xD02020);
				quad(g, far, v, 8, s == 0 ? 0xF0F0F0 : 0x707070);
				if (stripe) {
					quad(g, far, v, 0, 0xF0F0F0);
				}
			}
			// The top nibble of an object code selects its kind: 3 an obstacle indexed by the low
			// byte and mirrored by bit 0x800, 1 a pickup record.
			int o = segmentObjects[s];
			if ((o & 0xF000) == 0x3000) {
				int[] bounds = obstacleBounds[o & 255];
				// The obstacle's centre is shifted right by halfTrackWidth and back by one
				// laneWidth per lane in the segment's two low flag bits.
				int lateral = (bounds[0] + bounds[1] >> 1) + halfTrackWidth - (segmentFlags[s] & 3) * laneWidth;
				drawTrackObject(v, (o & 0x800) != 0 ? -lateral : lateral, 14);
			} else if ((o & 0xF000) == 0x1000) {
				int[] pickup = trackTable[trackIndex][0];
				int p = (o & 255) << 3;
				// A pickup is drawn only while field 3 of its record equals the player's lap and
				// field 6 is 0.
				if (pickup[p + 3] == player.lap && pickup[p + 6] == 0) {
					drawTrackObject(v, halfTrackWidth + pickup[p + 5] + 100, 15);
				}
			}
			// Walks racers, then traffic, then the chaser and the flyer; the secondary is drawn
			// separately as a marker.
			for (int i = 0; i < racers.length + traffic.length + 2; i++) {
				RacerEntity r = i < racers.length ? racers[i] : i < racers.length + traffic.length ? traffic[i - racers.length]
						: i == racers.length + traffic.length ? chaser : flyer;
				// An entity is drawn in the view that matches its segment counted from the camera;
				// projectToScreen can still refuse it.
				if ((r.active || r == player) && (r.segment - seg + n) % n == v && r.projectToScreen(v)) {
					r.draw();
				}
			}
		}
		if (secondary.active) {
			secondary.drawMarker();
		}
		// The recovery fade covers the screen from the top down in proportion to overlayAlpha, out
		// of 4096.
		if (overlayAlpha > 0) {
			g.setColor(0);
			g.fillRect(0, 0, 240, 320 * overlayAlpha >> 12);
		}
	}

	// Road between two boundaries, width in eighths of the half track width (0: centre line)
	private static void quad(Graphics g, int far, int near, int eighths, int colour) {
		// Half width at each boundary: eighths / 8 of the projected half width, or 1/32 of it for
		// the centre line.
		int wf = eighths == 0 ? segmentOffsetB[far] >> 6 : segmentOffsetB[far] * eighths >> 4;
		int wn = eighths == 0 ? segmentOffsetB[near] >> 6 : segmentOffsetB[near] * eighths >> 4;
		int xf = lateralTable[far], xn = lateralTable[near];
		g.setColor(colour);
		// Two triangles make the trapezoid between the far and near edges.
		g.fillTriangle(xf - wf, screenY[far], xf + wf, screenY[far], xn + wn, screenY[near]);
		g.fillTriangle(xf - wf, screenY[far], xn + wn, screenY[near], xn - wn, screenY[near]);
	}

	private static void drawTrackObject(int v, int lateral, int frame) {
		// Objects sit half a segment into their view; one that falls at or behind the camera is
		// skipped.
		int depth = depthOffset[v] + 512;
		if (depth > 0) {
			int x = (depthScale[v] >> 3) + lateralOffset[v] + lateral;
			int h = (heightScale[v] >> 3) + heightOffset[v];
			drawObject(frame, (carWidth << 12) / depth, 120 + x * focalLength / depth, horizonY - h * focalLength / depth, 0);
		}
	}

	// Sky and hills, kept in an image until the screen comes back from hiding
	private static void drawBackground() {
		background = Image.createImage(240, 80);
		Graphics g = background.getGraphics();
		g.setColor(0x6090F0);
		g.fillRect(0, 0, 240, 80);
		g.setColor(0x3070A0);
		for (int i = 0; i < 4; i++) {
			g.fillTriangle(i * 60 - 20, 80, i * 60 + 30, 40 + (i & 1) * 16, i * 60 + 80, 80);
		}
		screenCached = true;
	}

	/**
	 * Speed is converted back from fixed point: speed * 36 / 40960 undoes scaled, so 273066 reads
	 * as 240 km/h.
	 */
	private static void drawHud(Graphics g) {
		g.setFont(font);
		g.setColor(0xFFFFFF);
		// The shown lap is clamped between 1 and maxLap, so it never reads 0 before the start or 3
		// of 2 after the finish.
		int lap = Math.min(Math.max(player.lap, 1), maxLap);
		g.drawString(getString(T_LAP) + " " + lap + "/" + maxLap, 4, 2, Graphics.TOP | Graphics.LEFT);
		g.drawString(getString(T_POS) + " " + (player.position + 1) + "/" + racers.length, 236, 2,
				Graphics.TOP | Graphics.RIGHT);
		g.drawString(time(raceTime), 120, 2, Graphics.TOP | Graphics.HCENTER);
		g.drawString(player.speed * 36 / 40960 + " " + getString(T_KMH) + "  " + getString(T_GEAR) + " " + player.gear,
				4, 318, Graphics.BOTTOM | Graphics.LEFT);
		// Nitro bar: a boost needs 25
		g.drawString(getString(T_NITRO), 140, 318, Graphics.BOTTOM | Graphics.LEFT);
		// The bar is one pixel per nitro unit, capped at 46; it turns green at 102400, which is 25
		// units.
		g.setColor(score >= 102400 ? 0x40FF40 : 0xFFA000);
		g.fillRect(190, 306, Math.min(score >> 12, 46), 8);
		g.setColor(0xFFFFFF);
		g.drawRect(190, 306, 46, 8);
		if (alertTimer > 0) {
			g.drawString(getString(T_DRIFT) + " " + alertLevel, 120, 40, Graphics.TOP | Graphics.HCENTER);
		}
		// boostTime counts down once per drawn frame, here rather than in the update step.
		if (boostTime > 0) {
			boostTime--;
			g.drawString(getString(T_BOOST), 120, 60, Graphics.TOP | Graphics.HCENTER);
		}
		if (stage == COUNTDOWN) {
			g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));
			// The countdown shows timerValue / 1000 + 1, so 2500 ms reads 3 and 500 ms reads 1.
			g.drawString(timerValue > 0 ? String.valueOf(timerValue / 1000 + 1) : getString(T_GO), 120, 90,
					Graphics.BASELINE | Graphics.HCENTER);
		} else if (stage == RESULT && subStage == 1) {
			g.setColor(0x202040);
			g.fillRect(30, 90, 180, 140);
			g.setColor(0xFFFFFF);
			g.drawRect(30, 90, 179, 139);
			g.drawString(getString(busted ? T_BUSTED : timeUp ? T_TIME_UP : T_FINISH), 120, 96, Graphics.TOP | Graphics.HCENTER);
			g.drawString(getString(T_PLACE) + " " + (player.position + 1) + "/" + racers.length, 40, 120, Graphics.TOP | Graphics.LEFT);
			g.drawString(getString(T_TIME) + " " + time(raceTime), 40, 140, Graphics.TOP | Graphics.LEFT);
			g.drawString(getString(T_BONUS) + " " + totalBonus, 40, 160, Graphics.TOP | Graphics.LEFT);
			g.drawString(getString(T_TAKEDOWNS) + " " + knockouts, 40, 180, Graphics.TOP | Graphics.LEFT);
			g.drawString(getString(T_EXIT), 120, 204, Graphics.TOP | Graphics.HCENTER);
		}
	}

	/**
	 * Formats tenths of a second as m:ss.t: 83450 ms gives 834 tenths, shown as 1:23.4.
	 */
	private static String time(long ms) {
		int s = (int) (ms / 100);
		return s / 600 + ":" + (s / 10 % 60 < 10 ? "0" : "") + s / 10 % 60 + "." + s % 10;
	}
}
