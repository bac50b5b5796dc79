/*
 * Runs each game actor's per-tick behaviour. `update` branches on the numeric `action` state. Most
 * actions resolve pickups, timed effects or thrown objects against the 24-pixel tile grid, where
 * tile values of 12 or more block and 20 marks a special surface. Actions 1, 7 and 12 instead step
 * the actor in a straight line from the shared static origin toward the shared destination, using
 * 8.8 fixed point (`fixedX = posX << 8`, `posX = next >> 8`). `attackNearby` sweeps
 * `GameView.actors` against this actor's `hitBox` and moves each actor it hits to a new action
 * chosen by that actor's `kind`, so callers refresh bounds with `getBounds` before calling it.
 * Static fields such as `blockingSprite`, `projectile`, `cooldownA` and `ammo2` are shared by
 * every actor.
 */
package app.core;

public final class Actor {

	/**
	 * `action` is the state code `update` dispatches on and starts at -1. In the travelling branch
	 * `frame` is overwritten with the estimated path distance, so it is not only an animation
	 * index there.
	 */
	public int action = -1, fixedX, flags, frame, health;
	/**
	 * Vertical position scaled by 256, the partner of `fixedX`. Spawned children get it from `posY
	 * << 8`.
	 */
	private int fixedY;
	/**
	 * Both arrays are read as left, top, right, bottom. Indices 0 and 2 are horizontal, 1 and 3
	 * vertical, and they are divided by 24 to find tile columns and rows.
	 */
	public int[] bounds, hitBox;
	private boolean dying;
	public Sprite sprite;
	public Actor target;
	/**
	 * Velocities are in sub-pixel units: action 17 adds 256 to `velY` every tick, and thresholds
	 * of 1024 and 2048 are compared against them.
	 */
	public int velX, velY;
	/**
	 * Set to ±85 and 512 by action 16, and zeroed on the player whenever a pickup freezes it.
	 */
	private int accX, turnRate;
	public int posX, posY;
	private boolean locked = false;
	public int timer = 10;
	public boolean facingLeft;
	/**
	 * `attackPower2` is the hit-point pool that attacks subtract from. `coins` holds another
	 * actor's id for `findActorById` chains, with -1 meaning none; on kind-37 lock actors it
	 * instead holds 10 to 13 to pick which `GameView` lock to clear.
	 */
	public int switchFlag, kind, phase, attackPower2, baseY2, coins;
	/**
	 * On kind 11 the value 1 diverts a hit to action 30. On kind 21 it serves as the reference
	 * total that `attackPower2` is measured against.
	 */
	private int altTargetId;

	public static int[] bonusScores;
	public static Actor selected;
	/**
	 * The child most recently made by `createChild`; callers set its position and motion right
	 * after the call, before `addActor`.
	 */
	public static Actor projectile;
	public static Actor activeActor;

	private static boolean debugMode;
	/**
	 * Endpoints of the straight path for travelling actions. They are static, so every travelling
	 * actor shares one path. Destinations are compared against `fixedX`/`fixedY`, so they are in
	 * fixed-point units.
	 */
	private static int originX, originY, destX, destY;


	/**
	 * The actor to strike when travel ends. It is consumed once and reset to null on arrival.
	 */
	public static Actor blockingSprite = null;
	private static boolean blocked = false;
	/**
	 * Both tables are indexed by `GameView.difficulty`, so it must be 0, 1 or 2.
	 */
	private static int[] attackPower = {50, 40, 30};
	private static int[] delayTable = {80, 60, 40};
	/**
	 * Pickups copy `bonusTable` into `cooldownA` (actions 25 and 0) and `bonusTable2` into `ammo2`
	 * (actions 26 and 13).
	 */
	public static final int[] bonusTable = {15, 10, 5};
	public static final int[] bonusTable2 = {15, 10, 5};
	public static int cooldownA;
	public static int ammo2;

	/**
	 * Flag 128 marks a travelling actor as finished. The next call then falls into the first
	 * branch, where no case matches actions 1, 7 or 12, so the actor stays idle.
	 */
	private void update() {
		if ((action != 1 && action != 7 && action != 12) || (flags & 128) != 0) {
			if (action == 26 && intersects(bounds, GameView.player.bounds)) {
				// Effect 21 plays only if `checkCellFree` reports the slot free. Pickups use slots
				// 32, 33 and 34.
				if (GameView.checkCellFree(0, 0, 32, -1)) GameView.playEffect(21);
				ammo2 = bonusTable2[GameView.difficulty];
				GameView.playMusicTrack(8);
				GameView.player.setAction(112);
				GameView.clearInput();
				// The chained assignment runs right to left, so all four motion fields end at 0
				// and the player stops dead.
				GameView.player.accX = GameView.player.velY = GameView.player.velX = GameView.player.turnRate = 0;
				GameView.removeActor(this);
			} else if (action == 25 && intersects(bounds, GameView.player.bounds)) {
				if (GameView.checkCellFree(0, 0, 33, -1)) GameView.playEffect(21);
				cooldownA = bonusTable[GameView.difficulty];
				GameView.playMusicTrack(8);
				GameView.player.setAction(112);
				GameView.clearInput();
				GameView.player.accX = GameView.player.velY = GameView.player.velX = GameView.player.turnRate = 0;
				GameView.removeActor(this);
			} else if (action == 13 && intersects(bounds, GameView.player.bounds)) {
				if (GameView.checkCellFree(0, 0, 32, -1)) GameView.playEffect(21);
				addFlags(4);
				ammo2 = bonusTable2[GameView.difficulty];
				GameView.player.requestAction(4);
				GameView.playMusicTrack(8);
				GameView.player.setAction(112);
				GameView.clearInput();
				GameView.player.accX = GameView.player.velY = GameView.player.velX = GameView.player.turnRate = 0;
				GameView.removeActor(this);
			} else if (action == 0 && intersects(bounds, GameView.player.bounds)) {
				if (GameView.checkCellFree(0, 0, 33, -1)) GameView.playEffect(21);
				addFlags(1);
				cooldownA = bonusTable[GameView.difficulty];
				GameView.player.requestAction(1);
				GameView.playMusicTrack(8);
				GameView.player.setAction(112);
				GameView.clearInput();
				GameView.player.accX = GameView.player.velY = GameView.player.velX = GameView.player.turnRate = 0;
				GameView.removeActor(this);
			} else if (action == 11 && intersects(bounds, GameView.player.bounds)) {
				if (GameView.checkCellFree(0, 0, 34, -1)) GameView.playEffect(21);
				addFlags(2);
				GameView.player.requestAction(2);
				GameView.playMusicTrack(8);
				GameView.player.setAction(112);
				GameView.clearInput();
				GameView.player.accX = GameView.player.velY = GameView.player.velX = GameView.player.turnRate = 0;
				GameView.removeActor(this);
			} else {
				switch (action) {
					case 14:
						// Waits for the last animation frame, hits neighbours once during the
						// change, then becomes action 15.
						if (isAtLastFrame()) {
							getBounds();
							attackNearby();
							setAction(15);
						}
						return;

					case 15:
						// Frame 1 is the first tick of action 15, so the track plays once per
						// burst and only while `health` is 0.
						if (frame == 1 && health == 0) {
							GameView.playMusicTrack(15);
						}

						getBounds();
						attackNearby();
						if (intersects(hitBox, GameView.player.bounds)) {
							GameView.player.onEvent(4, 0, 0, this);
						}

						if (isAtLastFrame()) {
							GameView.removeActor(this);
						}
						return;

					case 16:
						// Action 16 has constant horizontal acceleration and turn rate. Landing or
						// hitting any target turns it into action 15.
						accX = (facingLeft ? 85 : -85);
						turnRate = 512;
						if (attackNearby()) {
							turnRate = 0;
							accX = velY = velX = 0;
							setAction(15);
						}

						// Clamps `velX` to a single sign per facing: it can never be positive when
						// `facingLeft` and never negative otherwise.
						if (facingLeft) {
							if (velX > 0) velX = 0;
						} else {
							if (velX < 0) velX = 0;
						}

						if (velX != 0 && bounds != null) {
							// Check the column of tiles just ahead of the bounds; values of 12 and above are solid
							int column = (facingLeft ? bounds[0] : bounds[2]) / 24 + (facingLeft ? -1 : 1);

							// Example: facing left with `bounds[0] = 50` checks column 50/24 - 1 =
							// 1; facing right with `bounds[2] = 50` checks column 3. Rows run from
							// `bounds[1]/24` to `bounds[3]/24` inclusive.
							boolean blocked = false;
							for (int row = bounds[1] / 24; row <= bounds[3] / 24; row++) {
								if (GameView.tileAt(column, row) >= 12) {
									blocked = true;
									break;
								}
							}

							if (blocked) {
								if (facingLeft) {
									// Snaps to a tile edge before bouncing: `posX` 53 becomes 48
									// when facing left and 72 when facing right. The reversal then
									// halves speed, so `velX` 1000 becomes -500.
									posX = (posX / 24) * 24;
								} else {
									posX = ((posX / 24) + 1) * 24;
								}


								facingLeft = !facingLeft;
								velX = -velX / 2;
							}
						}

						// Landing handling runs only when not rising and the tile under the
						// position is solid.
						if (velY < 0 || GameView.tileAt((posX / 24), (posY / 24)) < 12) {
							return;
						}

						// A fast landing bounces back up at half speed, e.g. `velY` 3000 becomes
						// -1500. A slow one with magnitude under 1024 settles into action 15;
						// anything between just stops vertical motion.
						if (velY > 2048) {
							velY = -velY / 2;
						} else {
							if (GameView.magnitude(velX, velY) < 1024) {
								turnRate = 0;
								accX = velY = velX = 0;
								setAction(15);
								return;
							}

							velY = 0;
						}
						return;

					case 17:
						if (attackNearby()) {
							GameView.removeActor(this);
							return;
						}

						// The player can catch it only while overlapping, facing it, idle and
						// pressing the checked key; this puts the player into action 156.
						if (intersects(bounds, GameView.player.bounds) && GameView.player.isFacing(this) && isIdleState(GameView.player.action)) {
							if (GameView.wasKeyPressed(65568)) {
								GameView.player.setAction(156);
							}
						}

						if (intersects(hitBox, GameView.player.hitBox)) {
							if (GameView.player.action == 156) {

								// The product is at most zero when the actor is still or moving
								// toward the player. Example: actor to the right (positive offset)
								// moving left (negative `velX`) gives a negative product, so it is
								// sent back.
								if (velX * (posX - GameView.player.posX) <= 0) {

									// Leaves a child at the player's position, then moves this
									// actor to the centre of the player's hit box and launches it
									// 3840 sideways in the player's facing and 1280 upward.
									createChild(8, 8, 15, 201);
									projectile.facingLeft = GameView.player.facingLeft;
									projectile.fixedX = GameView.player.posX << 8;
									projectile.fixedY = GameView.player.posY << 8;
									projectile.posX = GameView.player.posX;
									projectile.posY = GameView.player.posY;
									projectile.accX = projectile.turnRate = projectile.velY = projectile.velX = 0;
									projectile.getBounds();
									GameView.addActor(projectile);

									posX = (GameView.player.hitBox[0] + GameView.player.hitBox[2]) / 2;
									posY = (GameView.player.hitBox[1] + GameView.player.hitBox[3]) / 2;

									velX = GameView.player.facingLeft ? -3840 : 3840;
									velY = -1280;
								}
							} else {
								// Touching the player's hit box outside action 156 stops the actor
								// and turns it into action 18.
								velX = 0;
								setAction(18);
							}
						} else if(intersects(hitBox, GameView.player.bounds)) {
							GameView.player.onEvent(4, 0, 0, this);
						}
						// Gravity of 256 per tick. Reaching a tile of value 20 or more snaps
						// `posY` down to the tile boundary, e.g. 77 becomes 72, and starts action
						// 19.
						velY += 256;
						if (GameView.tileAt(posX / 24, posY / 24) >= 20) {
							velX = velY = 0;
							posY = (posY / 24) * 24;
							setAction(19);
						}
						return;

					case 18:
						velY += 1280;
						velX = 0;
						if (isAtLastFrame()) {
							GameView.removeActor(this);
						}
						return;

					case 19:
						if (isAtLastFrame()) {
							GameView.removeActor(this);
						}
						return;

					case 20:
					case 21:
						if (bounds == null) {
							GameView.removeActor(this);
						}

						if (intersects(GameView.player.bounds, bounds)) {
							GameView.player.onEvent(4, 0, 0, this);
							GameView.removeActor(this);
							return;
						}
						// Action 20 becomes 23 when its bottom-right corner is on a tile of value
						// 20 and its bottom edge is below the player's top edge.
						if (action == 20 && GameView.tileAt(bounds[2] / 24, bounds[3] / 24) == 20 && bounds[3] > GameView.player.bounds[1]) {
							setAction(23);
							turnRate = 0;
							accX = 0;
							velY = 0;
							velX = 0;
							return;
						}
						// Action 21 disappears once `isInRange` reports false.
						if (action == 21 && !isInRange()) {
							GameView.removeActor(this);
						}
						return;

					case 22:
						if (intersects(GameView.player.bounds, bounds)) {
							GameView.player.onEvent(4, 0, 0, this);
						}
						// On the same surface test, action 22 splits into two children facing
						// opposite ways at its own position, then removes itself.
						if (GameView.tileAt(bounds[2] / 24, bounds[3] / 24) == 20 && bounds[3] > GameView.player.bounds[1]) {

							createChild(8, 8, 4, 201);
							projectile.facingLeft = false;
							projectile.fixedX = posX << 8;
							projectile.fixedY = posY << 8;
							projectile.posX = posX;
							projectile.posY = posY;
							projectile.accX = projectile.turnRate = projectile.velY = projectile.velX = 0;
							projectile.getBounds();
							GameView.addActor(projectile);

							createChild(8, 8, 4, 201);
							projectile.facingLeft = true;
							projectile.fixedX = posX << 8;
							projectile.fixedY = posY << 8;
							projectile.posX = posX;
							projectile.posY = posY;
							projectile.accX = projectile.turnRate = projectile.velY = projectile.velX = 0;
							projectile.getBounds();
							GameView.addActor(projectile);

							GameView.removeActor(this);
						}
						return;
					case 23:
						if (isAtLastFrame()) {
							GameView.removeActor(this);
						}
						return;

				}
			}
		} else {
			// Travel ends (flag 128) on reaching a tile of value 20, or on hitting the player
			// while facing them, which also sends the player event 4.
			if (GameView.tileAt(posX / 24, posY / 24) == 20) {
				flags |= 128;
			}
			if (isFacing(GameView.player) && intersects(bounds, GameView.player.bounds)) {
				GameView.player.onEvent(4, 0, 0, this);
				flags |= 128;
			}
			int dx = destX - originX;
			int dy = destY - originY;
			frame = GameView.estimateDistance(dx, dy);
			int mag = GameView.magnitude(dx, dy);
			int nextX = 0;
			int nextY = 0;

			// A zero-length path moves nothing. It restores the player through `requestAction(0)`
			// and `chooseAirAction`, then marks the HUD actor done.
			if (mag == 0) {
				GameView.player.requestAction(0);
				GameView.player.chooseAirAction();
				GameView.hudActor.setAction(1);
				GameView.hudActor.flags |= 128;
				return;
			}
			// Each step adds `dx` and `dy` scaled by 5120/`mag`, i.e. up to 20 pixels in fixed
			// point. Integer division rounds each component toward zero.
			nextX = fixedX + (destX - originX) * 640 * 8 / mag;
			nextY = fixedY + (destY - originY) * 640 * 8 / mag;

			// The next step would overshoot the destination
			if (Math.abs(nextX - fixedX) + Math.abs(nextY - fixedY) > Math.abs(destX - fixedX) + Math.abs(destY - fixedY)) {
				// Only actions 1 and 12 strike a target on arrival; action 7 just finishes.
				if (action == 1 || action == 12) {
					if (blockingSprite != null) {
						if (blockingSprite.kind == 11 && blockingSprite.action != 0 && blockingSprite.action != 43 && blockingSprite.action != 54 && blockingSprite.action != 55 && blockingSprite.action != 30 && blockingSprite.action != 57) {
							blockingSprite.getBounds();
							// Each struck target pulls the end point to the centre of its bounds:
							// `(left + right) << 7` is the mean times 256. For example, left 40
							// and right 60 give 12800, which is pixel 50.
							nextX = (blockingSprite.bounds[0] + blockingSprite.bounds[2]) << 7;
							nextY = (blockingSprite.bounds[1] + blockingSprite.bounds[3]) << 7;
							activeActor = null;
							// The combo counter resets only while the player's phase is 0 or 1.
							if (GameView.player.phase <= 1) GameView.comboCount = 0;

							if (blockingSprite.action == 33 || blockingSprite.action == 32 || blockingSprite.action == 34) {
								blockingSprite.setAction(25);
								blockingSprite.setLink(null);
							} else if (blockingSprite.action < 38) {
								// A kind-11 target facing the player loses difficulty-scaled
								// points. Hit from behind, its points drop straight to 0, so the
								// check below always sends it to action 21.
								if (blockingSprite.isFacing(GameView.player)) {
									blockingSprite.setAction(6);
									blockingSprite.attackPower2 -= (attackPower[GameView.difficulty]);
								} else {
									blockingSprite.attackPower2 = 0;
								}

								if (blockingSprite.attackPower2 <= 0) {
									blockingSprite.setAction(21);
								}
							} else {
								if (blockingSprite.isFacing(GameView.player)) {
									blockingSprite.setAction(53);
								} else {
									blockingSprite.attackPower2 = 0;
								}
								if (blockingSprite.attackPower2 <= 0) {
									blockingSprite.setAction(21);
								}
							}
						} else if ((blockingSprite.kind == 7 && blockingSprite.action != 23 && blockingSprite.action != 29) || (blockingSprite.kind == 33 && blockingSprite.action != 17) || (blockingSprite.kind == 32 && blockingSprite.action != 44) || (blockingSprite.kind == 17 && blockingSprite.action != 61 && blockingSprite.action != 65)) {
							blockingSprite.getBounds();
							nextX = (blockingSprite.bounds[0] + blockingSprite.bounds[2]) << 7;
							nextY = (blockingSprite.bounds[1] + blockingSprite.bounds[3]) << 7;
							if (blockingSprite.kind == 7) {
								blockingSprite.setAction(22);
							} else if (blockingSprite.kind == 33) {
								blockingSprite.attackPower2 -= attackPower[GameView.difficulty];
								// For kind 33, exactly zero points left still gives action 10;
								// only a negative total reaches action 17.
								if (blockingSprite.attackPower2 < 0) {
									blockingSprite.setAction(17);
								} else {
									blockingSprite.setAction(10);
								}

							} else if(blockingSprite.kind == 32) {

								// Kind 32 is drained by `delayTable` instead of `attackPower`, and
								// this branch does not test for running out.
								blockingSprite.attackPower2 -= delayTable[GameView.difficulty];

								if(blockingSprite.action >= 45 && blockingSprite.action <= 51){
									blockingSprite.setAction(55);
								} else{
									blockingSprite.setAction(42);
								}
							} else if (blockingSprite.kind == 17) {
								blockingSprite.setAction(60);
							}
						} else if (blockingSprite.kind == 4 && blockingSprite.action == 87) {
							blockingSprite.getBounds();
							nextX = (blockingSprite.bounds[0] + blockingSprite.bounds[2]) << 7;
							nextY = (blockingSprite.bounds[1] + blockingSprite.bounds[3]) << 7;
							blockingSprite.setAction(88);
						} else if (blockingSprite.kind == 4 && (blockingSprite.action == 72 || blockingSprite.action == 73)) {
							blockingSprite.getBounds();
							nextX = (blockingSprite.bounds[0] + blockingSprite.bounds[2]) << 7;
							nextY = (blockingSprite.bounds[1] + blockingSprite.bounds[3]) << 7;
							if (blockingSprite.action == 72) {
								GameView.playMusicTrack(9);
								blockingSprite.setAction(74);
								if (blockingSprite.target != null) {
									blockingSprite.target.setAction(71);
								}
							}
						} else if (blockingSprite.kind == 4 && blockingSprite.action == 23) {
							blockingSprite.getBounds();
							nextX = (blockingSprite.bounds[0] + blockingSprite.bounds[2]) << 7;
							nextY = (blockingSprite.bounds[1] + blockingSprite.bounds[3]) << 7;
							blockingSprite.setAction(24);
							// Follows an id chain from the target: a kind-3 actor is set to 10 and
							// its link cleared to -1, then a kind-4 actor gets 22, then a further
							// kind-4 actor gets 4 with track 9. The chain stops at the first
							// missing actor or wrong kind.
							Actor actor = GameView.findActorById(blockingSprite.coins);
							if (actor != null && actor.kind == 3) {
								actor.setAction(10);
								Actor next = GameView.findActorById(actor.coins);
								actor.coins = -1;
								actor = next;
								if (actor != null && actor.kind == 4) {
									actor.setAction(22);
									actor = GameView.findActorById(actor.coins);
									if (actor != null && actor.kind == 4) {
										GameView.playMusicTrack(9);
										actor.setAction(4);
									}
								}
							}
						} else if (blockingSprite.kind == 12 && blockingSprite.action == 4) {
							blockingSprite.getBounds();
							nextX = (blockingSprite.bounds[0] + blockingSprite.bounds[2]) << 7;
							nextY = (blockingSprite.bounds[1] + blockingSprite.bounds[3]) << 7;
							blockingSprite.setAction(5);
							// 640 * 4 = 2560 of downward velocity.
							blockingSprite.velY = 640 * 4;
							blockingSprite.turnRate = 512;
						} else if (blockingSprite.kind == 19 && blockingSprite.action == 2) {
							blockingSprite.getBounds();
							nextX = (blockingSprite.bounds[0] + blockingSprite.bounds[2]) << 7;
							nextY = (blockingSprite.bounds[1] + blockingSprite.bounds[3]) << 7;
							blockingSprite.setAction(3);
						} else if (blockingSprite.kind == 3 && blockingSprite.action == 18) {
							blockingSprite.getBounds();
							nextX = (blockingSprite.bounds[0] + blockingSprite.bounds[2]) << 7;
							nextY = (blockingSprite.bounds[1] + blockingSprite.bounds[3]) << 7;
							blockingSprite.setAction(19);
						} else if (blockingSprite.kind == 3 && blockingSprite.action == 33) {
							blockingSprite.getBounds();
							nextX = (blockingSprite.bounds[0] + blockingSprite.bounds[2]) << 7;
							nextY = (blockingSprite.bounds[1] + blockingSprite.bounds[3]) << 7;
							blockingSprite.setAction(34);
							blockingSprite.velY = 640 * 4;
							blockingSprite.turnRate = 512;
						} else if (blockingSprite.kind == 3 && blockingSprite.action == 30) {
							blockingSprite.getBounds();
							nextX = (blockingSprite.bounds[0] + blockingSprite.bounds[2]) << 7;
							nextY = (blockingSprite.bounds[1] + blockingSprite.bounds[3]) << 7;
							// Only action 12 marks the target's cells and moves it to 37; action 1
							// just stops at its centre.
							if (action == 12) {
								blockingSprite.markCells(blockingSprite.bounds, true);
								blockingSprite.setAction(37);
							}
						}

						// Cleared so a later arrival cannot strike the same actor again.
						blockingSprite = null;
					} else {
						// With no target, the actor lands exactly on the destination.
						nextX = destX;
						nextY = destY;
					}

				}

				GameView.hudActor.setAction(1);
				GameView.hudActor.flags |= 128;
			}
			// Position is driven directly from the fixed-point step, so velocities are zeroed to
			// keep other motion code from adding to it.
			posX = (nextX) >> 8;
			posY = (nextY) >> 8;
			velX = velY = 0;
		}
	}

	/**
	 * `found` is set only by the branches below. The return value tells `update` whether this
	 * actor struck something, which ends actions 16 and 17.
	 */
	private boolean attackNearby() {
		boolean found = false;

		for (int i = 0; i < GameView.actorCount; i++) {
			Actor other = GameView.actors[i];
			if (other == null || other.bounds == null || hitBox == null) continue;

			if (intersects(other.bounds, hitBox)) {
				if (other.kind == 4) {
					found = true;
					if (other.action == 59) {
						other.setAction(60);
					} else if (other.action == 60) {
						other.setAction(61);
					} else if (other.action == 61) {
						other.setAction(62);
						// A kind-37 lock linked by id is consumed: its `coins` value 10 to 13
						// picks which `GameView` lock is zeroed before the lock is removed.
						if (other.coins != -1) {
							Actor lock = GameView.findActorById(other.coins);
							if (lock != null && lock.kind == 37) {
								if (lock.coins == 10) GameView.lockA = 0;
								if (lock.coins == 11) GameView.lockB = 0;
								if (lock.coins == 12) GameView.lockC = 0;
								if (lock.coins == 13) GameView.lockD = 0;
								GameView.removeActor(lock);
							}
						}
					} else if (other.action == 56) {
						other.setAction(57);
					} else if (other.action == 64 || other.action == 65 || other.action == 66 || other.action == 67) {
						other.setAction(68);
					} else if (other.action == 101) {
						other.setAction(102);
					} else {
						found = false;
					}
				}
				// These are separate `if`s, but each tests a different `kind`, so at most one of
				// them matches any given actor.
				if (other.kind == 19 && other.action == 2) {
					other.setAction(3);
					found = true;
				}
				if (other.kind == 3) {
					if (other.action == 30) {
						other.getBounds();
						other.markCells(other.bounds, true);
						other.setAction(31);
						found = true;
					}
					if (other.action == 18) {
						other.setAction(19);
						found = true;
					}
				}

				// A hit kind-11 actor always ends with `attackPower2` at 0, whichever action it
				// gets.
				if (other.kind == 11 && other.action != 0 && other.action != 43 && other.action != 54 && other.action != 55 && other.action != 30 && other.action != 57) {
					if (other.altTargetId == 1) {
						other.setAction(30);
						other.coins = 20;
					} else if (other.action == 32 || other.action == 33 || other.action == 34 || other.action == 36 || other.action == 25) {
						other.setAction(36);
						other.setLink(null);
					} else {
						other.setAction(57);
					}
					found = true;
					other.attackPower2 = 0;
				}

				if (other.kind == 7 && other.action != 28 && other.action != 29 && other.action != 23) {
					other.setAction(28);
					found = true;
				}

				// Only action 16 damages these kinds. Each kind's listed actions are treated as
				// already defeated and are skipped.
				if (action == 16 && ((other.kind == 17 && other.action != 61 && other.action != 65) || (other.kind == 21 && ((other.baseY2 == 0 && other.action != 16) || (other.baseY2 == 1 && other.action != 27))) || (other.kind == 33 && other.action != 17) || (other.kind == 32 && other.action != 44) || (other.kind == 23 && other.action != 80))) {
					other.attackPower2 -= attackPower[GameView.difficulty];
					if (other.attackPower2 > 0) {
						if (other.kind == 17) {
							other.setAction(59);
						} else if (other.kind == 21) {
							if (other.baseY2 == 0) {
								other.setAction(3);
							} else if (other.altTargetId - other.attackPower2 > (attackPower[GameView.difficulty] << 2)) {
								other.facingLeft = !other.facingLeft;
								other.setAction(25);
							} else if (other.action != 25) {
								other.setAction(26);
							}
						} else if (other.kind == 33) {
							other.setAction(10);
						} else if (other.kind == 32) {
							if(other.action >= 45 && other.action <= 51) {
								other.setAction(55);
							} else{
								other.setAction(42);
							}
						} else if (other.kind == 23) {
							other.setAction(74);
						}
					} else {
						// A kind-17 actor already at action 61 is left unchanged.
						if (other.kind == 17 && other.action != 61) {
							other.setAction(60);
						} else if (other.kind == 21) {
							if (other.baseY2 == 0) {
								other.setAction(16);
							} else {
								other.setAction(27);
							}
						} else if (other.kind == 33) {
							other.setAction(17);
						} else if (other.kind == 32) {
							if(other.action >= 45 && other.action <= 51) {
								other.setAction(55);
							} else{
								other.setAction(42);
							}
						} else if (other.kind == 23) {
							other.setAction(79);
						}
					}

					// Track 14 plays once per damaged actor, so hitting several actors in one
					// sweep plays it several times.
					GameView.playMusicTrack(14);
					found = true;
				}
			}

		}
		return found;
	}

}
