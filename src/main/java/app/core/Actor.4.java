/*
 * Runs one game tick for an actor. update2 first brings the 24.8 fixed-point position in line with
 * the pixel position and adds velocity, then dispatches on kind to a per-kind step. Most kinds
 * call other methods of this class, while kinds 6, 8, 11, 17, 25 and 29 run inline state machines
 * over the action number, usually advancing when isAtLastFrame reports the end of the current
 * animation. These inline steps read and change GameView's player, second player, shared bullet,
 * tile map and key state, and static fields here that all actors share, such as activeAttacker,
 * hoverActor and the bonus counters. After the dispatch the bounds may be refreshed and bit 0 of
 * flags is rewritten from facingLeft.
 */
package app.core;

import javax.microedition.lcdui.Graphics;

public final class Actor {
	/** X position in 24.8 fixed point. */
	public int fixedX;
	/** Y position in 24.8 fixed point. */
	private int fixedY;
	/**
	 * Bit flags: bit 0 is rewritten from facingLeft at the end of every update2, the kind-11 and
	 * kind-17 steps set and clear 0x10 and 0x40, and bit 0x80 on the shared GameView.bullet must
	 * be set before a kind-17 actor may fire it.
	 */
	public int flags;
	/**
	 * Compared with 6 in the kind-11 step, where a match clears partner; starting at -1 means a
	 * fresh actor matches no action.
	 */
	private int prevAction = -1;
	private int lastFrameId = -1;
	/**
	 * Stays -1 until setAction runs; in the kind-11 and kind-17 steps, values of 38 and above pick
	 * a parallel set of follow-up states.
	 */
	public int action = -1;
	public int frame;
	public int health;
	/**
	 * Read as left, top, right and bottom in pixels: centres are taken as
	 * (bounds[0]+bounds[2])>>1, and the tile under the feet is found from bounds[3]/24.
	 */
	public int[] bounds;
	/**
	 * A box whose left and right entries are equal counts as empty, which is why several checks
	 * test hitBox[0] != hitBox[2] before intersecting.
	 */
	public int[] hitBox;
	public int[] extraBox;
	/** When set, the bounds are recomputed after every update. */
	private boolean visible;
	public Sprite sprite;
	public Actor partner;
	public Actor target;
	public Actor child;
	/**
	 * Velocity in 1/256 pixel per tick, added to the 24.8 position on each update, so 2048 moves 8
	 * pixels and 512 moves 2 pixels per tick.
	 */
	public int velX;
	public int velY;
	/**
	 * Added to velX once per update and then zeroed, so it acts as a one-tick impulse unless a
	 * state sets it again on every tick.
	 */
	private int accX;
	/**
	 * Added to velY once per update and then zeroed; the falling states store 1536 here on every
	 * tick.
	 */
	private int turnRate;
	/** Current X position in pixels. */
	public int posX;
	/** Current Y position in pixels. */
	public int posY;
	private int attackTimer = 0;
	private int hitTimer = 0;
	public int range = 10;
	public boolean facingLeft;
	public int auxValue;
	/**
	 * Selects the branch of update2; a value with no case gets only the position integration and
	 * the end-of-tick bounds and flag updates.
	 */
	public int kind;
	public int spawnId;
	public int mode;
	public int phase3;
	/**
	 * Overwritten by chooseAction at the start of every kind-11 tick; the values 0 and 6 lead to
	 * different branches later in that step.
	 */
	private int chosenAction;
	public int attackPower2;
	/**
	 * Set once a kind-11 actor runs action 3 or 38, and update2 never clears it, so from then on
	 * the patrol edge check runs in actions 2, 3, 38 and 40.
	 */
	private boolean chasing = false;
	public int timer;
	private int actionTimer;
	/**
	 * Together with duration, the patrol reach in 24-pixel tiles to the left and right of homeX
	 * for kind 11.
	 */
	private int phase;
	public int duration;
	public int variant;
	/**
	 * Patrol centre for kind 11; action 30 reuses it as a countdown that is post-decremented once
	 * per tick.
	 */
	public int homeX;
	private int auxState;
	public int subtype;
	/**
	 * Id passed to GameView.findActorById to fill target lazily; -1 means there is no id to look
	 * up.
	 */
	private int targetIndex;
	private int attackKind;
	/**
	 * When set, every velocity and acceleration increment is integer-divided by timeScale (velX
	 * 2048 with timeScale 4 adds 512), so timeScale must be nonzero whenever this is true.
	 */
	private static boolean useTimeScale;
	private static int timeScale;
	/**
	 * Kind 25 reads entry 1 on every tick, so the array must hold at least two entries before such
	 * an actor updates.
	 */
	public static int[] bonusScores;
	public static Actor focusActor;
	/**
	 * Set by a kind-11 actor when the player counters it; action 1 of kind 25 reads its kind and
	 * action, so it must be set before that state runs.
	 */
	private static Actor hoverActor;
	public static Actor projectile;
	/**
	 * Set while a kind-11 actor is in action 5 or 39, and cleared when one starts falling or is
	 * stopped.
	 */
	public static Actor activeAttacker;
	private static boolean blockLeft;
	private static boolean blockRight;
	private static boolean lockFlag;
	private static boolean holdFlag;
	public static Graphics graphics;
	private int hitState = 0;
	/**
	 * Counted down by one on each kind-25 tick and held at zero.
	 */
	private static int fireCooldown;
	private static boolean eventFlag;
	private static boolean alertFlag;
	private static boolean pauseFlag;
	private static boolean resetFlag;
	private static boolean doneFlag;
	private static boolean waitFlag;
	private static boolean readyFlag;
	public static int sharedValue;
	/**
	 * Fixed-point endpoints of the last bullet fired by a kind-17 actor, in the same 24.8 form as
	 * fixedX.
	 */
	private static int shotStartX;
	private static int shotStartY;
	private static int shotTargetX;
	private static int shotTargetY;
	/**
	 * Held-key tick count for kind 25; a negative value turns the counting off and sends the held
	 * key to the nearest-target search instead.
	 */
	public static int delayCounter;
	public static boolean bonusArmed;
	public static int stageValue;
	private static boolean activeFlag = true;
	/**
	 * While true, kind-11 actors skip resolveStacking at the end of their step.
	 */
	private static boolean frozen = false;
	private static boolean silentFlag = false;
	private boolean markedFlag = false;
	public static int globalTimer = 0;
	private boolean engaged = false;
	private static boolean lockedFlag = false;
	public static final int[] tierValues = {15, 10, 5};
	public static int countA;
	public static int hudCounter;

	/** Per-frame state machine — dispatches on kind to run the appropriate AI step. */
	public final void update2() {
		// resync the fixed-point position with the pixel position, then integrate velocity and acceleration
		if (useTimeScale) {
			// Operators bind as ((posX - (fixedX >> 8)) << 8), so any change other code made to
			// posX since the last tick is carried into fixedX while the sub-pixel fraction is
			// kept; fixedX 25700 (pixel 100) with posX moved to 110 becomes 28260.
			fixedX += posX - (fixedX >> 8) << 8;
			fixedY += posY - (fixedY >> 8) << 8;
			// Each increment is integer-divided, so small ones can vanish: accX 3 with timeScale 4
			// adds nothing to velX.
			fixedX += velX / timeScale;
			fixedY += velY / timeScale;
			velX += accX / timeScale;
			velY += turnRate / timeScale;
			// Acceleration inputs last one tick only; a state that wants a steady pull must set
			// them again on every tick.
			accX = 0;
			turnRate = 0;
			// The pixel position is the floor of the fixed position, so fixedX 28260 gives posX
			// 110.
			posX = fixedX >> 8;
			posY = fixedY >> 8;
		} else {
			fixedX += posX - (fixedX >> 8) << 8;
			fixedY += posY - (fixedY >> 8) << 8;
			fixedX += velX;
			fixedY += velY;
			velX += accX;
			velY += turnRate;
			accX = 0;
			turnRate = 0;
			posX = fixedX >> 8;
			posY = fixedY >> 8;
		}
		// break dispatch leaves the whole kind switch, which skips a kind's shared post-processing
		// but still runs the bounds refresh and facing-flag update at the end.
		dispatch:
		switch (kind) {
			case 0:
				updateState3();
				break;
			case 1:
				updateEnemyAi();
				break;
			case 2:
				saveCheckpoint();
				break;
			case 3:
				updateState();
				break;
			case 4:
				updateEncounter();
				break;
			case 5:
				updateAllowAttack();
				break;
			case 6: {
				Actor self = this;
				switch (action) {
					case 3:
						// Touching the player moves action 3 to 7 and action 5 to 6; actions 6 and
						// 7 remove the actor once their animation ends.
						if (intersects(GameView.player.bounds, self.bounds)) {
							self.setAction(7);
						}
						break;
					case 5:
						if (intersects(GameView.player.bounds, self.bounds)) {
							self.setAction(6);
						}
						break;
					case 6:
					case 7:
						if (self.isAtLastFrame()) {
							GameView.removeActor(self);
						}
						break;
					default:
						break;
				}
				break;
			}
			case 7:
				updateState5();
				break;
			case 8: {
				Actor self = this;
				// Action 5 does nothing; action 4 refreshes its bounds before the overlap test so
				// event 4 reaches the player by this tick's position, and every action except 5
				// removes the actor at its last frame.
				if (action != 5) {
					if (self.action == 4) {
						self.getBounds();
						if (intersects(self.bounds, GameView.player.bounds)) {
							GameView.player.onEvent(4, 0, 0, self);
						}
					}
					if (self.isAtLastFrame()) {
						GameView.removeActor(self);
					}
				}
				break;
			}
			case 9:
				updateMotion();
				break;
			case 10:
				applyOrder();
				break;
			case 11:
			case 17:
			case 23:
			case 32: {
				Actor self = this;
				// Bounds are recomputed first so that every overlap and tile test below uses this
				// tick's position.
				getBounds();
				switch (self.kind) {
					case 11: {
						Actor actor = this;
						actor.velX = 0;
						// Per-tick switches set by the action states: stopped skips the attack
						// logic, attackMode allows the player-hit check, inCombat and approaching
						// gate tryAttack and tryCounterAttack, and stepping gates the contact hit.
						boolean stopped = false;
						boolean stepping = true;
						boolean attackMode = false;
						boolean inCombat = false;
						boolean approaching = false;
						// An actor not facing the player starts with both attack tries enabled,
						// though a state may switch them off again below.
						if (!actor.isFacing(GameView.player)) {
							approaching = true;
							inCombat = true;
						}
						actor.chosenAction = actor.chooseAction();
						switch (actor.action) {
							// Idle states halt, set phase3 to 2 and leave by break dispatch, so
							// none of the post-processing below runs for them.
							case 0:
							case 43:
							case 55:
								actor.velX = 0;
								actor.velY = 0;
								actor.phase3 = 2;
								break dispatch;
							case 1:
							case 26:
							case 51:
								// The side is taken from the player only while phase3 is 0; here
								// velX is +2048 when facingLeft is set, whereas the walking states
								// use -512 when it is set.
								if (actor.phase3 == 0) {
									actor.facingLeft = GameView.player.posX - actor.posX > 0;
								}
								if (actor.action == 26) {
									actor.velX = actor.facingLeft ? 2048 : -2048;
								} else {
									actor.velX = actor.facingLeft ? 2048 : -2048;
								}
								if (actor.isAtLastFrame()) {
									// Actions from 38 upward keep to their own successors, such as
									// 52 in place of 25, 40 in place of 2 and 42 in place of 23;
									// the same split recurs throughout this step.
									if (actor.action >= 38) {
										actor.setAction(52);
									} else {
										actor.setAction(25);
									}
								}
								break dispatch;
							case 2:
							case 3:
							case 38:
							case 40:
								actor.phase3 = 0;
								// Entering 3 or 38 turns on chasing, walks at 2 px per tick and
								// reloads the 20-tick pause timer on every tick of the walk.
								if (actor.action == 3 || actor.action == 38) {
									actor.chasing = true;
									actor.velX = actor.facingLeft ? -512 : 512;
									actor.timer = 20;
								}
								if (actor.chasing) {
									int phaseVal = actor.phase;
									int durationCopy = actor.duration;
									int phaseCopy = phaseVal;
									Actor copy = actor;
									// pause and turn when blocked or outside the patrol range around homeX
									boolean needsEdgeFix = true;
									// The edge flag stays true when isBlockedAhead is true or
									// isWallAhead2 is false; otherwise it comes from the tile
									// offset to homeX. With homeX 240 and phase 2, posX 180 gives
									// -60/24 = -2, which is not past -2, while posX 168 gives -3
									// and turns a left-facing actor.
									if (!actor.isBlockedAhead() && copy.isWallAhead2()) {
										int npx = (copy.posX - copy.homeX) / 24;
										needsEdgeFix = npx < -phaseCopy && copy.facingLeft
												|| npx > durationCopy && !copy.facingLeft;
									}
									// The actor waits in 2 or 40 while the edge condition holds,
									// counting timer down from 20, then flips facingLeft and walks
									// again, and the walk state reloads the timer.
									if (needsEdgeFix) {
										if (actor.action >= 38) {
											actor.setAction(40);
										} else {
											actor.setAction(2);
										}
										if (actor.timer > 0) {
											actor.timer--;
										} else {
											actor.timer = 20;
											if (actor.action >= 38) {
												actor.setAction(38);
											} else {
												actor.setAction(3);
											}
											actor.facingLeft = !actor.facingLeft;
										}
									}
								}
								approaching = true;
								// The shift binds before the comparison, so the player's bottom
								// must lie above the actor's vertical middle,
								// (bounds[1]+bounds[3])>>1, while the player is in one of the
								// listed actions; only subtype 0 pins the player, but every
								// subtype turns stepping off.
								if (actor.chosenAction == 6
										&& (GameView.player.action == 27
										|| GameView.player.action == 25
										|| GameView.player.action == 51
										|| GameView.player.action == 43)
										&& GameView.player.bounds[3] < actor.bounds[1] + actor.bounds[3] >> 1) {
									if (actor.subtype == 0) {
										GameView.player.setAction(110);
										actor.velY = 0;
										actor.velX = 0;
										// fixedX and fixedY are written along with the pixel
										// values so the sub-pixel fraction is dropped and the next
										// resync does not shift the pinned player.
										GameView.player.posY = actor.bounds[1];
										GameView.player.posX = actor.bounds[0] + actor.bounds[2] >> 1;
										GameView.player.fixedY = GameView.player.posY << 8;
										GameView.player.fixedX = GameView.player.posX << 8;
										actor.setAction(24);
									}
									stepping = false;
								}
								// phase3 becomes 1 in action 24 or when an engagement succeeds.
								// Short-circuiting means tryEngage(player) is tried only while
								// engaged is false, and tryEngage(otherPlayer) only if the player
								// was not engaged this tick and the second player is in action 23
								// or 29.
								if (actor.action != 24
										&& (actor.engaged || !actor.tryEngage(GameView.player))
										&& (GameView.otherPlayer == null
										|| (GameView.otherPlayer.action != 23
										&& GameView.otherPlayer.action != 29)
										|| !actor.tryEngage(GameView.otherPlayer))) {
									break;
								}
								actor.phase3 = 1;
								break;
							case 4:
							case 22:
							case 41:
								actor.updateCollision(true);
								inCombat = true;
								approaching = false;
								attackMode = true;
								if (actor.action == 4) {
									actor.velX = actor.facingLeft ? -2048 : 2048;
								} else {
									actor.velX = actor.facingLeft ? -512 : 512;
								}
								// A charge that reaches the player sets a 3-tick timer and
								// switches to 23 or 42; otherwise reset() runs on every tick of
								// the charge.
								if (intersects(GameView.player.bounds, actor.bounds)) {
									actor.timer = 3;
									if (actor.action >= 38) {
										actor.setAction(42);
										break;
									}
									actor.setAction(23);
									break;
								}
								actor.reset();
								break;
							case 5:
							case 39:
								activeAttacker = actor;
								inCombat = true;
								attackMode = true;
								// At the end of the animation the actor goes back to 4 only when
								// attackTimer is nonzero; timer is then zeroed and reset() runs
								// either way.
								if (actor.isAtLastFrame()) {
									if (actor.attackTimer != 0) {
										actor.setAction(4);
									}
									actor.timer = 0;
									actor.reset();
								}
								break;
							case 6:
								actor.spawnChild(14, actor.facingLeft, actor.posX, actor.posY);
								actor.phase3 = 1;
								// The tiles one row above the bottom-left and bottom-right corners
								// must both be below 12 before the actor drifts at 3 px per tick;
								// the same corner test recurs in other states.
								if (GameView.tileAt(actor.bounds[0] / 24, actor.bounds[3] / 24 - 1) < 12
										&& GameView.tileAt(actor.bounds[2] / 24, actor.bounds[3] / 24 - 1) < 12) {
									actor.velX = actor.facingLeft ? 768 : -768;
								}
								if (actor.isAtLastFrame()) {
									actor.partner = null;
									actor.setAction(23);
								}
								break;
							case 7:
							case 10:
							case 15:
							case 45: {
								stepping = true;
								inCombat = true;
								approaching = false;
								attackMode = true;
								boolean facing = actor.facingLeft;
								actor.velX = 0;
								// The counter needs the player to overlap the actor's hitBox, be
								// in action 8, face the actor and press key mask 49412;
								// actionTimer is set to -1, and that value is what the contact
								// events below pass on.
								if (intersects(GameView.player.bounds, actor.hitBox)
										&& GameView.player.action == 8
										&& GameView.player.isFacing(actor)
										&& GameView.wasKeyPressed(49412)) {
									GameView.player.onEvent(34, 0, 0, actor);
									actor.actionTimer = -1;
									hoverActor = actor;
									if (actor.action == 45) {
										actor.setAction(53);
									} else if (actor.action == 10) {
										actor.setAction(18);
									} else {
										actor.setAction(19);
									}
								}
								if (actor.isAtLastFrame()) {
									actor.flushChild();
									if (actor.action >= 38) {
										actor.setAction(42);
									} else {
										actor.setAction(23);
									}
									actor.timer = 20;
								}
								break;
							}
							case 9:
							case 14:
								inCombat = true;
								// Within 80 px and from frame 6 on, the trigger block runs only
								// while flagClear(1) is true and calls setStateFlag(1) first,
								// while spawnEffect runs on every such tick.
								if (actor.partner == null && Math.abs(actor.posX - GameView.player.posX) < 80) {
									if (actor.frame >= 6) {
										if (GameView.flagClear(1)) {
											GameView.setStateFlag(1);
											if (GameView.tryTrigger(0, 0, 54, -1)) {
												GameView.playEffect(21);
											}
										}
										actor.spawnEffect(13, 45);
									}
								}
								if (actor.partner != null) {
									if (Math.abs(actor.posX - GameView.player.posX) < 80
											&& GameView.player.action != 69
											&& GameView.player.action != 70
											&& GameView.player.action != 51) {
										// Holding key mask 33024 with countA at 0 turns the player
										// toward the actor and launches it at 10 px per tick;
										// attackKind 0 picks player action 131 and actor action
										// 12, any other value 132 and 13.
										if (GameView.isKeyHeld(33024) && countA == 0) {
											if (!GameView.player.isFacing(actor)) {
												GameView.player.facingLeft = !GameView.player.facingLeft;
											}
											GameView.player.velX = GameView.player.facingLeft ? -2560 : 2560;
											actor.flushChild();
											actor.spawnEffect(14, 45);
											GameView.player.setAction(actor.attackKind == 0 ? 131 : 132);
											actor.setAction(actor.attackKind == 0 ? 12 : 13);
											break dispatch;
										}
									}
								}
								if (actor.isAtLastFrame()) {
									actor.spawnEffect(15, 45);
									if (actor.action == 9) {
										actor.setAction(10);
										break;
									}
									actor.setAction(15);
								}
								break;
							case 12:
							case 13:
								actor.updateCollision(true);
								// From frame 6 the player is held on the actor's position; before
								// that the player keeps being pushed at 18 px per tick in its
								// facing.
								if (actor.frame >= 6) {
									actor.flushChild();
									GameView.player.posX = actor.posX;
									GameView.player.posY = actor.posY;
								} else {
									GameView.player.velX = GameView.player.facingLeft ? -4608 : 4608;
								}
								// Holding key mask 65568 ends the hold through action 20 and event
								// 6 with value 130; otherwise the last frame applies
								// attackPower(15, 10, attackKind) and returns the player to action
								// 10.
								if (GameView.isKeyHeld(65568)) {
									GameView.playMusicTrack(14);
									actor.flushChild();
									actor.spawnEffect(19, 45);
									actor.attackPower2 = 0;
									actor.setAction(20);
									GameView.player.onEvent(6, 130, actor.posX, actor);
									GameView.player.flushChild();
									break dispatch;
								}
								if (actor.isAtLastFrame()) {
									actor.flushChild();
									actor.spawnEffect(20, 45);
									actor.attackPower(15, 10, actor.attackKind);
									GameView.player.setAction(10);
									GameView.player.flushChild();
									break dispatch;
								}
								break;
							case 44:
								actor.phase3 = 1;
								if (GameView.player.action != 10) {
									GameView.player.setAction(10);
								}
								// There is no break: after 44 the case-16 check also runs, so
								// reset() can follow the switch to 42 within the same tick.
								if (actor.isAtLastFrame()) {
									actor.setAction(42);
								}
								// fall through
							case 16:
								if (actor.isAtLastFrame()) {
									actor.reset();
								}
								break;
							case 17:
								GameView.player.setAction(10);
								if (actor.isAtLastFrame()) {
									actor.setAction(23);
								}
								break;
							case 18:
							case 19:
							case 53:
								actor.updateCollision(true);
								inCombat = true;
								actor.timer = 20;
								// The actor is knocked back at 3 px per tick unless
								// isBlockedBehind is true, and timer is held at 20 throughout.
								if (!actor.isBlockedBehind()) {
									actor.velX = actor.facingLeft ? 768 : -768;
								}
								if (actor.isAtLastFrame()) {
									if (actor.action == 53) {
										actor.setAction(42);
										break;
									}
									actor.setAction(23);
								}
								break;
							case 20:
							case 49:
								approaching = true;
								// On the last frame stopped is set, so the post-processing clears
								// activeAttacker; before that break dispatch skips all
								// post-processing.
								if (actor.isAtLastFrame()) {
									actor.flushChild();
									stopped = true;
									if (actor.action == 49) {
										actor.setAction(43);
										break;
									}
									if (GameView.tileAt(actor.posX / 24, actor.posY / 24) == 19) {
										actor.setAction(1);
										break;
									}
									actor.setAction(0);
									break;
								}
								break dispatch;
							case 21:
								if (actor.isAtLastFrame()) {
									stopped = true;
									if (GameView.tileAt(actor.posX / 24, actor.posY / 24) == 19) {
										actor.setAction(1);
										break;
									}
									actor.facingLeft = !actor.facingLeft;
									actor.setAction(0);
									break;
								}
								break dispatch;
							case 23:
							case 42:
								actor.updateCollision(true);
								actor.flushChild();
								// Recoil of 2 px per tick happens only when all four tiles beside
								// the bottom corners, one and two rows up, are below 12.
								if (GameView.tileAt(actor.bounds[0] / 24, actor.bounds[3] / 24 - 1) < 12
										&& GameView.tileAt(actor.bounds[2] / 24, actor.bounds[3] / 24 - 1) < 12
										&& GameView.tileAt(actor.bounds[0] / 24, actor.bounds[3] / 24 - 2) < 12
										&& GameView.tileAt(actor.bounds[2] / 24, actor.bounds[3] / 24 - 2) < 12) {
									actor.velX = actor.facingLeft ? 512 : -512;
								}
								inCombat = true;
								approaching = false;
								actor.reset();
								attackMode = false;
								break;
							case 24: {
								approaching = true;
								// lockTimer is reloaded to 60 on every tick of action 24 while the
								// player is held on top.
								GameView.lockTimer = 60;
								Actor player = GameView.player;
								GameView.player.velY = 0;
								player.velX = 0;
								GameView.player.posY = actor.bounds[1];
								GameView.player.posX = actor.bounds[0] + actor.bounds[2] >> 1;
								GameView.player.fixedY = GameView.player.posY << 8;
								GameView.player.fixedX = GameView.player.posX << 8;
								break;
							}
							case 25:
							case 52:
								actor.partner = null;
								actor.velX = 0;
								// velY is reset to 5120 on every falling tick, so the actor drops
								// a steady 20 px per tick and the turnRate added during the next
								// integration never builds up.
								actor.turnRate = 1536;
								actor.velY = 5120;
								activeAttacker = null;
								if (GameView.player.phase3 <= 1) {
									GameView.lockTimer = 0;
								}
								// If the tile at the feet or one or two rows below is 18 or more,
								// posY moves down to that row and is snapped one pixel into it:
								// posY 50 with row 3 matching becomes 74, then 74/24*24+1 = 73.
								// fixedY is left alone and catches up through the resync in the
								// next update2.
								if (GameView.tileAt(actor.posX / 24, actor.posY / 24) >= 18
										|| GameView.tileAt(actor.posX / 24, actor.posY / 24 + 1) >= 18
										|| GameView.tileAt(actor.posX / 24, actor.posY / 24 + 2) >= 18) {
									if (GameView.tileAt(actor.posX / 24, actor.posY / 24) < 18) {
										if (GameView.tileAt(actor.posX / 24, actor.posY / 24 + 1) >= 18) {
											actor.posY += 24;
										} else if (GameView.tileAt(actor.posX / 24, actor.posY / 24 + 2) >= 18) {
											actor.posY += 48;
										}
									}
									actor.posY = actor.posY / 24 * 24 + 1;
									actor.turnRate = 0;
									actor.accX = 0;
									actor.velY = 0;
									actor.velX = 0;
									if (actor.action >= 38) {
										actor.setAction(43);
									} else {
										actor.setAction(0);
									}
									actor.timer = 10;
								}
								// Even without that landing, isWallAhead2 being true or tile 2 at
								// the actor's position ends the fall.
								if (!actor.isWallAhead2() && GameView.tileAt(actor.posX / 24, actor.posY / 24) != 2) {
									break dispatch;
								}
								actor.velY = 0;
								actor.turnRate = 0;
								if (actor.action >= 38) {
									actor.setAction(43);
								} else {
									actor.setAction(0);
								}
								actor.timer = 10;
								break dispatch;
							case 27:
							case 56:
								actor.partner = null;
								// If the left-edge column has a tile of 12 or more at posY's row,
								// facingLeft becomes true; else if the right-edge column has one,
								// it becomes false; if neither has one, the actor flips and falls
								// through 25 or 52.
								if (GameView.tileAt(actor.bounds[0] / 24, actor.posY / 24) >= 12) {
									actor.facingLeft = true;
								} else {
									if (GameView.tileAt(actor.bounds[2] / 24, actor.posY / 24) < 12) {
										actor.facingLeft = !actor.facingLeft;
										if (actor.action >= 38) {
											actor.setAction(52);
											break dispatch;
										}
										actor.setAction(25);
										break dispatch;
									}
									actor.facingLeft = false;
								}
								if (GameView.player.hitBox[0] != GameView.player.hitBox[2]) {
									if (intersects(actor.bounds, GameView.player.hitBox)) {
										if (actor.action >= 38) {
											actor.setAction(51);
											break dispatch;
										}
										actor.setAction(1);
										break dispatch;
									}
								}
								if (actor.isAtLastFrame()) {
									// chosenAction 0 releases lockTimer and resumes the patrol in
									// 3 or 38; any other value starts a 2 px per tick charge in 22
									// or 41.
									if (actor.chosenAction == 0) {
										GameView.lockTimer = 0;
										actor.velX = actor.facingLeft ? -512 : 512;
										if (actor.action >= 38) {
											actor.setAction(38);
											break;
										}
										actor.setAction(3);
										break;
									}
									actor.velX = actor.facingLeft ? -512 : 512;
									if (actor.action >= 38) {
										actor.setAction(41);
										break;
									}
									actor.setAction(22);
								}
								break;
							case 28:
								// target is dereferenced right after this lazy lookup, so the
								// lookup must find an actor whenever action 28 runs.
								if (actor.target == null && actor.targetIndex != -1) {
									actor.target = GameView.findActorById(actor.targetIndex);
								}
								// The actor and its target move together at 4 px per tick until
								// the target has no floor; the target then drops at 10 px per
								// tick, the link is cleared and the actor turns back to patrol.
								actor.target.velX = actor.velX = actor.facingLeft ? -1024 : 1024;
								actor.target.setAction(23);
								if (!actor.target.hasFloorBelow()) {
									actor.target.setAction(10);
									actor.target.velY = 2560;
									actor.setLink((Actor) null);
									actor.facingLeft = !actor.facingLeft;
									actor.setAction(3);
								}
								break;
							case 30:
								if (GameView.player.phase3 <= 1) {
									GameView.lockTimer = 0;
								}
								actor.updateCollision(true);
								actor.velX = actor.facingLeft ? -2048 : 2048;
								// homeX counts down by one per tick here; the test sees the value
								// from before the decrement, so 57 starts once that value was
								// already negative.
								if (actor.homeX-- < 0) {
									actor.setAction(57);
								}
								if (intersects(GameView.player.bounds, actor.hitBox)) {
									actor.setAction(57);
									GameView.player.onEvent(4, 0, 0, actor);
								}
								// Holding key mask 65568 while touching the actor's bounds moves
								// the player to 156 and the actor to 31.
								if (intersects(GameView.player.bounds, actor.bounds) && GameView.isKeyHeld(65568)) {
									GameView.player.setAction(156);
									actor.setAction(31);
								}
								break dispatch;
							case 31:
								// Action 31 moves at 8 px per tick opposite to action 30, then
								// falls into 57's contact check and 54's end check; 31, 57 and 54
								// all end in 55 with lockTimer cleared.
								actor.velX = actor.facingLeft ? 2048 : -2048;
								// fall through
							case 57:
								if (intersects(actor.bounds, GameView.player.bounds)) {
									GameView.player.onEvent(4, 0, 0, actor);
								}
								// fall through
							case 54:
								if (actor.isAtLastFrame()) {
									GameView.lockTimer = 0;
									actor.setAction(55);
								}
								break dispatch;
							case 32:
								// posY is snapped to the middle of the tile row that holds the
								// bounds top: bounds[1] 100 gives 96 + 12 = 108.
								actor.posY = actor.bounds[1] / 24 * 24 + 12;
								if (GameView.tileAt(actor.posX / 24, actor.posY / 24) == 5) {
									actor.velX = actor.facingLeft ? -768 : 768;
								} else {
									actor.setAction(33);
								}
								if (Math.abs(actor.posX - GameView.player.posX) < 80) {
									actor.setAction(34);
								}
								break dispatch;
							case 33:
								actor.resolveStacking();
								if (actor.target == null && actor.targetIndex != -1) {
									actor.setLink(GameView.findActorById(actor.targetIndex));
								}
								actor.updateAttackState();
								// tryThrow and attemptGrab are tried in order, and the countdown
								// runs only when both return false; timer is post-decremented, so
								// from 15 it first tests below zero on the 17th such tick, and
								// isTargetReachable must also be true.
								if (!actor.tryThrow()) {
									if (!actor.attemptGrab()) {
										if (actor.timer-- < 0 && actor.isTargetReachable()) {
											actor.setAction(34);
										}
									}
								}
								break dispatch;
							case 34:
								actor.resolveStacking();
								actor.updateAttackState();
								if (!actor.tryThrow()) {
									if (!actor.attemptGrab()) {
										if (actor.isAtLastFrame()) {
											actor.timer = 15;
											actor.setAction(33);
										}
										if (intersects(actor.hitBox, GameView.player.bounds)) {
											GameView.player.onEvent(4, 0, 0, actor);
										}
									}
								}
								break dispatch;
							case 35:
								actor.updateAttackState();
								if (actor.isAtLastFrame()) {
									// After the animation, an attackPower2 of zero or less sends
									// the actor to 25 and drops its link; any positive value
									// returns it to 33.
									if (actor.attackPower2 <= 0) {
										actor.setAction(25);
										actor.setLink((Actor) null);
									} else {
										actor.setAction(33);
									}
								}
								break dispatch;
							case 36:
								if (actor.isAtLastFrame()) {
									actor.setAction(25);
								}
								break dispatch;
							case 46:
							case 47:
								// The actor backs off at 7 px per tick only when isBlockedBehind
								// is false and isWallBehind is true.
								if (!actor.isBlockedBehind() && actor.isWallBehind()) {
									actor.velX = actor.facingLeft ? 1792 : -1792;
								}
								if (actor.isAtLastFrame()) {
									actor.setAction(41);
								}
								break;
							case 48:
								approaching = true;
								if (actor.isAtLastFrame()) {
									actor.setAction(47);
									actor.flushChild();
								}
								break;
							case 50:
								// Contact with the player's non-empty hitBox calls setDelay(2) on
								// the player on every tick of the overlap.
								if (GameView.player.hitBox[0] != GameView.player.hitBox[2]) {
									if (intersects(actor.bounds, GameView.player.hitBox)) {
										GameView.player.setDelay(2);
									}
								}
								if (GameView.tileAt(actor.bounds[0] / 24, actor.bounds[3] / 24 - 1) < 12
										&& GameView.tileAt(actor.bounds[2] / 24, actor.bounds[3] / 24 - 1) < 12) {
									actor.velX = actor.facingLeft ? 3072 : -3072;
								}
								if (actor.isAtLastFrame()) {
									actor.setAction(42);
								}
								break;
						}
						// Shared post-processing for kind 11 runs only after a plain break from
						// the action switch; states that left by break dispatch skip all of it.
						if (actor.prevAction == 6) {
							actor.partner = null;
						}
						// isCollidingBarrier(4, 80) switches any state except 20 into 20 and
						// zeroes attackPower2.
						if (actor.isCollidingBarrier(4, 80) && actor.action != 20 && !stopped) {
							actor.attackPower2 = 0;
							stopped = true;
							actor.setAction(20);
						}
						// With tiles below 12 at the actor's row and the row below, any action
						// except 37 switches to falling (27 or 56); this runs after the state
						// machine, so it overrides the state's own choice for this tick.
						if (GameView.tileAt(actor.posX / 24, actor.posY / 24) < 12
								&& GameView.tileAt(actor.posX / 24, actor.posY / 24 + 1) < 12
								&& actor.action != 37) {
							if (actor.action >= 38) {
								actor.setAction(56);
							} else {
								actor.setAction(27);
							}
						}
						// A stopped actor releases activeAttacker and, when player.phase3 is at
						// most 1, lockTimer, and then skips the attack, contact and marker logic
						// below.
						if (stopped) {
							activeAttacker = null;
							if (GameView.player.phase3 <= 1) {
								GameView.lockTimer = 0;
							}
							break;
						}
						if (attackMode) {
							Actor copy = actor;
							if (GameView.player.hitBox[0] != GameView.player.hitBox[2]) {
								if (intersects(copy.bounds, GameView.player.hitBox)) {
									// Only actions below 38 hit here: event 17 goes to the player
									// and the actor enters 16 unless it is already in it.
									if (canAttackPlayer()) {
										if (copy.action < 38) {
											GameView.player.onEvent(17, 0, 0, copy);
											if (copy.action != 16) {
												copy.setAction(16);
											}
										}
									}
								}
							}
						}
						// && binds before ||, so tryCounterAttack is called only when approaching
						// is true, and tryAttack only when inCombat is true and the counter did
						// not succeed; either success sets player.attackPower2 to 3 and skips the
						// rest.
						if (approaching && actor.tryCounterAttack() || inCombat && actor.tryAttack()) {
							GameView.player.attackPower2 = 3;
							break;
						}
						if (stepping) {
							Actor copy = actor;
							// Contact hits come from actions 45, 10 and 15 when hitState is 0 and
							// the hitBox is non-empty; a player in 51 or 25 receives event 20
							// instead of 4, and both carry actionTimer.
							if ((actor.action == 45 || copy.action == 10 || copy.action == 15)
									&& copy.hitState == 0
									&& copy.hitBox[0] != copy.hitBox[2]
									&& intersects(GameView.player.bounds, copy.hitBox)) {
								if (copy.action == 7
										&& copy.hitState == 0) {
									copy.setDelay(3);
								}
								if (GameView.player.action != 51 && GameView.player.action != 25) {
									GameView.player.onEvent(4, copy.actionTimer,
											0, copy);
								} else {
									GameView.player.onEvent(20, copy.actionTimer,
											0, copy);
								}
							}
						}
						// phase3 0 clears bit 0x10 and may send event 32. Otherwise bit 0x10 is
						// set, unless the player is outside actions 119 to 121, faces the actor
						// and overlaps it while the actor's action is 38 or more; in that case a
						// marker is shown instead.
						if (actor.phase3 == 0) {
							actor.flags &= ~0x10;
							if (GameView.player.phase3 > 2 && actor.isTargetReachable()) {
								GameView.player.onEvent(32, 0, 0, actor);
							}
						} else if (GameView.player.action >= 119 && GameView.player.action <= 121
								|| !GameView.player.isFacing(actor) || actor.action < 38
								|| !intersects(GameView.player.bounds, actor.bounds)) {
							actor.flags |= 0x10;
							if (GameView.player.phase3 <= 1 && GameView.player.isFacing(actor) && actor.chosenAction != 0) {
								GameView.player.onEvent(32, 0, 0, actor);
							}
						} else {
							actor.spawnMarker(1, actor.posX, actor.bounds[1] - 45);
							if (GameView.isKeyHeld(16388)) {
								actor.partner = null;
								int midX;
								// midX is the bounds centre, so bounds 100 and 148 give 124 and
								// tile column 5; the key action needs that column below 12 at the
								// bounds-top row and the two rows above.
								int tileX = (midX = actor.bounds[0] + actor.bounds[2] >> 1) / 24;
								int tileY = actor.bounds[1] / 24;
								if (GameView.tileAt(tileX, tileY) < 12
										&& GameView.tileAt(tileX, tileY - 1) < 12
										&& GameView.tileAt(tileX, tileY - 2) < 12) {
									GameView.player.onEvent(36, 0, midX, actor);
									actor.facingLeft = !GameView.player.facingLeft;
									actor.setAction(48);
									GameView.player.posX = actor.posX;
									GameView.player.posY = actor.posY;
									actor.spawnMarker(8, actor.posX + 47, actor.bounds[1] - 45);
								}
							}
						}
						if (!frozen) {
							actor.resolveStacking();
						}
						actor.setStateIfGrabbed(54);
						break;
					}
					case 17: {
						Actor actor = this;
						// phase3 defaults to 1 on every tick; only states 58, 69, 63, 67, 64 and
						// 68 set it back to 0.
						actor.phase3 = 1;
						switch (actor.action) {
							case 58:
								actor.partner = null;
								// fall through
							case 69:
								actor.phase3 = 0;
								actor.timer = 15;
								actor.velX = 0;
								// When isTargetReachable is true the actor spawns a child and
								// moves on, 69 to 68 with child 10 and 58 to 64 with child 9;
								// timer is reloaded to 15 either way.
								if (actor.isTargetReachable()) {
									if (actor.action == 69) {
										actor.spawnChild(10, actor.facingLeft, actor.posX, actor.posY);
										actor.setAction(68);
									} else {
										actor.spawnChild(9, actor.facingLeft, actor.posX, actor.posY);
										actor.setAction(64);
									}
								}
								break;
							case 59:
								actor.partner = null;
								actor.velX = 0;
								actor.facingLeft = GameView.player.posX - actor.posX < 0;
								if (GameView.tileAt(actor.bounds[0] / 24, actor.bounds[3] / 24 - 1) < 12
										&& GameView.tileAt(actor.bounds[2] / 24, actor.bounds[3] / 24 - 1) < 12) {
									actor.velX = actor.facingLeft ? 768 : -768;
								}
								if (actor.isAtLastFrame()) {
									actor.setAction(62);
								}
								break;
							case 60:
							case 65:
								actor.velX = 0;
								if (actor.isAtLastFrame()) {
									GameView.player.flushChild();
									actor.setAction(61);
									// For subtype 1 the static projectile is read straight after
									// createChild, so that field must then hold the new actor; it
									// is placed 70 px left and 30 px above with all motion zeroed
									// and its fixed and pixel positions set together, then added.
									if (actor.subtype == 1) {
										actor.createChild(16, 16, 0, 201);
										projectile.facingLeft = false;
										projectile.fixedX = actor.posX - 70 << 8;
										projectile.fixedY = actor.posY - 30 << 8;
										projectile.posX = actor.posX - 70;
										projectile.posY = actor.posY - 30;
										projectile.velX = projectile.velY = projectile.accX = projectile.turnRate = 0;
										projectile.getBounds();
										GameView.addActor(projectile);
									}
								}
								break dispatch;
							case 61:
								actor.flushChild();
								actor.velY = 0;
								actor.velX = 0;
								actor.flags |= 0x40;
								break dispatch;
							case 62:
								actor.updateCollision(true);
								actor.facingLeft = GameView.player.posX - actor.posX > 0;
								actor.velX = actor.facingLeft ? -2048 : 2048;
								// The chase at 8 px per tick ends in 58 once the player is 144 px
								// or more away, isBlockedAhead is true, or isWallAhead2 is false.
								if (!(Math.abs(GameView.player.posX - actor.posX) < 144)
										|| actor.isBlockedAhead()
										|| !actor.isWallAhead2()) {
									actor.facingLeft = GameView.player.posX - actor.posX < 0;
									actor.velX = 0;
									actor.setAction(58);
								}
								break;
							case 63:
							case 67:
								if (actor.isAtLastFrame()) {
									actor.phase3 = 0;
									actor.timer = 15;
									if (actor.action == 67) {
										actor.setAction(69);
									} else {
										actor.setAction(58);
									}
									GameView.player.flushChild();
								}
								break;
							case 64:
							case 68:
								// When the target stops being reachable the actor goes back to 58
								// or 69; otherwise a player within 48 px starts action 66 if
								// isBlockedBehind is false and isWallBehind is true.
								if (!actor.isTargetReachable()) {
									actor.phase3 = 0;
									if (actor.action == 68) {
										actor.setAction(69);
									} else {
										actor.setAction(58);
									}
									GameView.player.flushChild();
								} else if (Math.abs(GameView.player.posX - actor.posX) < 48
										&& !actor.isBlockedBehind()
										&& actor.isWallBehind()) {
									actor.facingLeft = GameView.player.posX - actor.posX < 0;
									actor.setAction(66);
								}
								actor.timer--;
								if (actor.isAtLastFrame()) {
									actor.flags |= 0x40;
								}
								// fire the shared bullet from the hit box centre towards the screen edge on the player's side
								if (actor.timer <= 0 && (GameView.bullet.flags & 0x80) != 0) {
									if (actor.action == 68) {
										actor.setAction(67);
									} else {
										actor.setAction(63);
									}
									actor.flags &= ~0x40;
									// (hitBox[0]+hitBox[2]) << 7 is the box centre already in 24.8
									// form: 100 and 120 give 220 << 7 = 28160 = 110 << 8. The
									// target x is edgeX when the player is to the left, otherwise
									// edgeX + 240.
									shotStartX = actor.hitBox[0] + actor.hitBox[2] << 7;
									shotStartY = actor.hitBox[1] + actor.hitBox[3] << 7;
									shotTargetX = GameView.player.posX - actor.posX < 0 ? GameView.edgeX << 8 : GameView.edgeX + 240 << 8;
									shotTargetY = actor.hitBox[1] + actor.hitBox[3] << 7;
									GameView.bullet.facingLeft = actor.facingLeft;
									GameView.bullet.fixedX = shotStartX;
									GameView.bullet.fixedY = shotStartY;
									GameView.bullet.posX = shotStartX >> 8;
									GameView.bullet.posY = shotStartY >> 8;
									GameView.bullet.flags &= ~0x80;
									// This equals (distance - 20) / 20 in integer maths, so a
									// distance of 130 gives frame 5.
									GameView.bullet.frame = (GameView.distance(shotTargetX - shotStartX, shotTargetY - shotStartY) - 30 + 10) / 20;
									GameView.bullet.getBounds();
								}
								break;
							case 66:
								actor.partner = null;
								actor.updateCollision(true);
								actor.velX = actor.facingLeft ? 512 : -512;
								GameView.player.flushChild();
								if (actor.isAtLastFrame()) {
									actor.facingLeft = GameView.player.posX - actor.posX > 0;
									actor.setAction(62);
								}
								break;
							case 70:
								actor.partner = null;
								// The fall ends in 61 when the tile one row below posY is 20.
								if (GameView.tileAt(actor.posX / 24, actor.posY / 24 + 1) == 20) {
									actor.setAction(61);
									actor.turnRate = 0;
									actor.velY = 0;
								}
								break;
						}
						// Any state except 70 whose tile at posY is below 12 starts a fall at a
						// steady 20 px per tick, the same as for kind 11.
						if (GameView.tileAt(actor.posX / 24, actor.posY / 24) < 12 && actor.action != 70) {
							actor.setAction(70);
							actor.velX = 0;
							actor.turnRate = 1536;
							actor.velY = 5120;
						}
						// A successful tryAttack sets player.attackPower2 to 3 and skips the flag,
						// stacking and grab steps.
						if (actor.tryAttack()) {
							GameView.player.attackPower2 = 3;
						} else {
							if (GameView.otherPlayer == null) {
								actor.flags |= 0x10;
							}
							actor.resolveStacking();
							actor.setStateIfGrabbed(65);
						}
						break;
					}
					case 23:
						updateThrowState();
						break;
					case 32:
						updateGuard();
						break;
				}
				break;
			}
			case 12:
				updateBehavior2();
				break;
			case 13:
				updateMovement();
				break;
			case 14:
				updateRetreatAi();
				break;
			case 16:
				update();
				break;
			case 19:
				updateCombat();
				break;
			case 21:
				if (variant == 0) {
					updateState4();
				} else {
					updateEntity();
				}
				break;
			case 22:
				updateBehavior();
				break;
			case 25: {
				Actor self = this;
				boolean steerX = true;
				boolean steerY = true;
				self.isSubmerged();
				if (fireCooldown > 0) {
					fireCooldown--;
				}
				// With bonusScores[1] at zero or below, the actor is forced into action 2 before
				// the action switch on every tick.
				if (bonusScores[1] <= 0) {
					self.setAction(2);
				}
				switch (self.action) {
					case 1:
						// Action 1 may jump to 14 when hoverActor is a kind-28 actor in action 1;
						// otherwise 1, 5 and 10 wait for their last frame and then fall into the
						// input handling shared with 0, 3, 4, 7 and 8.
						if (self.isAtLastFrame() && hoverActor.kind == 28 && hoverActor.action == 1) {
							self.setAction(14);
							break;
						}
						// fall through
					case 5:
					case 10:
						if (!self.isAtLastFrame()) {
							break;
						}
						// fall through
					case 0:
					case 3:
					case 4:
					case 7:
					case 8:
						// Key order matters: mask 65568 wins over 4112, which wins over 8256, then
						// 16388 and finally 33024, so only one input is handled per tick.
						if (GameView.isKeyHeld(65568)) {
							// While delayCounter is not negative and bonusArmed is false, each
							// held tick raises delayCounter and lowers displayValue from
							// baseValue; with baseValue 10 it takes 25 ticks to reach -15 and arm.
							if (delayCounter >= 0 && !bonusArmed) {
								delayCounter++;
								GameView.displayValue = GameView.baseValue - delayCounter;
								if (GameView.displayValue <= -15) {
									bonusArmed = true;
								}
							} else {
								// face the nearest eligible actor
								Actor actor = this;
								// The search picks the nearest candidate by squared distance,
								// starting at 200000 so only actors closer than about 447 px
								// count. Only entries with spawnId below zero are considered, and
								// kind 28 qualifies only in action 2 because && binds before ||.
								int bestDist = 200000;
								Actor best = null;
								for (int k = 0; k < GameView.spriteCount; k++) {
									Actor candidate;
									if ((candidate = GameView.actors[k]) != null && candidate.spawnId < 0
											&& (candidate.kind == 26
											|| candidate.kind == 30
											|| candidate.kind == 31
											|| candidate.kind == 28
											&& candidate.action == 2
											|| candidate.kind == 34)) {
										int dist;
										if ((dist = (candidate.posX - actor.posX) * (candidate.posX - actor.posX)
												+ (candidate.posY - actor.posY) * (candidate.posY - actor.posY)) < bestDist) {
											best = candidate;
											bestDist = dist;
										}
									}
								}
								// facingLeft ends true only when a candidate was found at or to
								// the right of this actor; otherwise it is false, including when
								// none was found.
								if (best != null && self.posX <= best.posX) {
									self.setAction(5);
									self.facingLeft = true;
								} else {
									self.setAction(5);
									self.facingLeft = false;
								}
								self.child.setAction(0);
							}
						} else if (GameView.wasKeyPressed(4112)) {
							if (!blockLeft) {
								// Each press adds 768 toward the 2048 limit and the result is
								// clamped, so velX -1800 becomes -2568 and then -2048; steerX
								// false keeps the damping below from undoing the push.
								if (self.velX > -2048) {
									self.velX -= 768;
								}
								if (self.velX < -2048) {
									self.velX = -2048;
								}
								steerX = false;
								self.setAction(3);
								self.facingLeft = false;
								self.child.setAction(2);
								self.child.facingLeft = false;
							}
						} else if (GameView.wasKeyPressed(8256)) {
							if (!blockRight) {
								if (self.velX < 2048) {
									self.velX += 768;
								}
								if (self.velX > 2048) {
									self.velX = 2048;
								}
								steerX = false;
								self.setAction(3);
								self.facingLeft = true;
								self.child.setAction(2);
								self.child.facingLeft = true;
							}
						} else if (!GameView.wasKeyPressed(16388) || GameView.scrollPos <= GameView.scrollMin) {
							if (!GameView.wasKeyPressed(33024) || GameView.scrollPos >= GameView.scrollMax) {
								self.facingLeft = false;
								self.setAction(0);
								self.child.setAction(0);
							} else {
								if (self.velY < 2048 + GameView.scrollBase) {
									self.velY += 768;
								}
								if (self.velY > 2048 + GameView.scrollBase) {
									self.velY = 2048 + GameView.scrollBase;
								}
								steerY = false;
								self.facingLeft = false;
								self.setAction(8);
								self.child.setAction(0);
							}
						} else {
							if (self.velY > -2048 + GameView.scrollBase) {
								self.velY -= 768;
							}
							if (self.velY < -2048 + GameView.scrollBase) {
								self.velY = -2048 + GameView.scrollBase;
							}
							steerY = false;
							self.facingLeft = false;
							self.setAction(7);
							self.child.setAction(0);
						}
						break;
					case 2:
						// Both speeds halve on every tick, such as 2048, 1024, 512, and no damping
						// is applied on top of that.
						self.velX >>= 1;
						self.velY >>= 1;
						steerX = false;
						steerY = false;
						if (self.isAtLastFrame()) {
							GameView.playEffect(12);
						}
						break;
					case 6:
					case 12:
						if (self.isAtLastFrame()) {
							// Only the end of action 6 turns bonus counting off, by setting
							// delayCounter to -1 and clearing bonusArmed; the end of 6 or 12
							// restores displayValue to baseValue.
							if (self.action == 6) {
								delayCounter = -1;
								bonusArmed = false;
							}
							self.setAction(0);
							self.child.setAction(0);
							GameView.displayValue = GameView.baseValue;
						}
						break;
					case 9:
						// posX is moved directly by one pixel, and the resync at the next update2
						// carries the change into fixedX.
						if (GameView.wasKeyPressed(4112)) {
							self.posX--;
							self.child.setAction(2);
							self.child.facingLeft = false;
						} else if (GameView.wasKeyPressed(8256)) {
							self.posX++;
							self.child.setAction(2);
							self.child.facingLeft = true;
						}
						break;
					case 13:
					case 14:
						if (self.isAtLastFrame()) {
							self.setAction(0);
						}
						break;
				}
				// damp the velocity on axes that received no input
				if (steerX) {
					if (self.velX > 768) {
						self.velX -= 768;
					} else if (self.velX < -768) {
						self.velX += 768;
					} else {
						self.velX = 0;
					}
				}
				if (steerY) {
					if (self.velY > 768 + GameView.scrollBase) {
						self.velY -= 768;
					} else if (self.velY < -768 + GameView.scrollBase) {
						self.velY += 768;
					} else {
						self.velY = GameView.scrollBase;
					}
				}
				// pushStateToParent(true) runs at the end of every kind-25 tick, whichever action
				// ran.
				self.pushStateToParent(true);
				break;
			}
			case 26:
				updateWanderAi();
				break;
			case 27:
				updateBehavior3();
				break;
			case 28:
				updateCompanion();
				break;
			case 29: {
				Actor self = this;
				// A kind-29 actor with spawnId -1 is removed once posY passes floorY + 480.
				if (spawnId == -1 && self.posY > GameView.floorY + 320 + 160) {
					GameView.removeActor(self);
				}
				break;
			}
			case 30:
				updateSkirmishAi();
				break;
			case 31:
				updateChaseAi();
				break;
			case 33:
				updateBehavior4();
				break;
			case 34:
				updateBossAi();
				break;
			case 36:
				updateState2();
				break;
			case 37:
				handleEvent();
				break;
			case 39:
				updateLevelState();
				break;
		}
		// Runs for every kind, including after break dispatch.
		if (visible) {
			getBounds();
		}
		if (facingLeft) {
			flags |= 1;
		} else {
			flags &= ~1;
		}
	}

	/**
	 * Returns true only when countA is zero and the player's action is one of the listed values;
	 * the kind-11 step uses it to decide whether its overlap counts as a hit on the player.
	 */
	private static boolean canAttackPlayer() {
		if (countA != 0) {
			return false;
		}
		switch (GameView.player.action) {
			case 47:
			case 77:
			case 78:
			case 79:
			case 91:
			case 101:
			case 162:
			case 163:
			case 164:
			case 165:
			case 166:
			case 167:
				return true;
			default:
				return false;
		}
	}

	/**
	 * Plain lookup: true only for the listed action numbers and false for every other value,
	 * including negatives.
	 */
	private static boolean isHurtAction(int action) {
		switch (action) {
			case 17:
			case 18:
			case 20:
			case 21:
			case 23:
			case 25:
			case 26:
			case 27:
			case 30:
			case 43:
			case 44:
			case 51:
			case 123:
			case 124:
				return true;
			default:
				return false;
		}
	}

	/**
	 * Plain lookup in the same form: true only for the listed action numbers, false for every
	 * other value.
	 */
	private static boolean isNeutralAction(int action) {
		switch (action) {
			case 0:
			case 1:
			case 3:
			case 9:
			case 13:
			case 14:
			case 15:
			case 16:
			case 31:
			case 89:
				return true;
			default:
				return false;
		}
	}
}
