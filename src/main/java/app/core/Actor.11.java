/*
 * Runs the per-frame behaviour of world objects by switching on their current action number,
 * mostly reacting to GameView.player. Each case tests overlap between bounds or hit boxes, links
 * or unlinks the player through setLink, moves or snaps positions and velocities, and chains into
 * the next action or removes the actor through GameView.removeActor. Actions 0 and 23 leave the
 * switch and run a shared block that handles the player standing on, pushing or grabbing the
 * object, and that starts a fall when nothing is below. State shared across actors lives in
 * statics such as selected, active and floorAction. Many cases call getBounds first so that bounds
 * reflects the current position before any overlap test.
 */
package app.core;

// Per-frame action logic of an actor; the class's other members are declared in its other source parts.
public final class Actor {

	public static int countA;
	public int posX;
	public int posY;
	private int accX;
	private int turnRate;
	private int phase;
	/**
	 * Id used to look up target lazily in the shared block; -1 means there is none to look up.
	 */
	private int targetIndex;
	public int bounds[];
	public int hitBox[];
	/**
	 * Linked actor; in the shared block, a target of kind 4 stops the object from falling even
	 * with no floor below.
	 */
	public Actor target;
	public Sprite sprite;
	public int flags;
	private boolean visible;
	public int kind;
	public int action = -1;
	public int velX;
	public int velY;
	public int baseY2;
	public int coins;			// id of the linked actor, -1 when none
	public int fixedX;
	private int fixedY;
	public int frame;
	public int health;
	public int actionTimer2;
	public int phase3;
	public int delay;
	public int timer;
	private int actionTimer = 0;
	public boolean facingLeft;
	public Actor partner;
	public static boolean active;
	public static int[] bonusScores;
	public static int flagBits;
	public static int counter;
	/**
	 * At most one actor the player is standing on; set when the player lands on a block's top and
	 * cleared once the player leaves it.
	 */
	public static Actor selected;
    private static int[] directionCodes = {77, 166, 167, 33024, 33024};
    /**
     * Read in case 14: the value 22 blocks the vertical and turning moves, and values of 12 or
     * more make key 16388 detach instead of climb.
     */
    private static int floorAction;
    private static Actor[] pool = new Actor[32];
    private static boolean blocked = false;
    public static Actor blockingSprite = null;

	/**
	 * Per-frame update for the current action.
	 */
	private void updateState() {
		// Every case except 0 and 23 returns, so only those two reach the shared block after the
		// switch.
		switch (action) {
		case 0:
			partner = null;
			break;

		case 1:
			// Track 15 plays only on frame 1 with zero health, so it plays once per run of this
			// action rather than every frame.
			if (frame == 1 && health == 0) GameView.playMusicTrack(15);
			if (isAtLastFrame()) {
				GameView.removeActor(this);
			}
			return;
		case 2: {
			this.getBounds();
			// The division truncates toward zero, so the test allows |dx| up to 23 and |dy| up to
			// 47; for example dx = 23 gives 0 and passes, while dx = 24 gives 1 and fails.
			if ((GameView.player.target == null) && (GameView.player.phase3 == 2)
					&& (this.bounds[0] < GameView.player.posX) && (this.bounds[2] > GameView.player.posX)
					&& (Math.abs((this.posX - GameView.player.posX) / 24) < 1)
					&& (Math.abs((this.posY - GameView.player.posY) / 24) < 2)
					&& (this.facingLeft == GameView.player.facingLeft) && isIdleState(GameView.player.action)) {
				// The chained assignment zeroes the player's velX and this actor's own velY, not
				// the player's velY.
				GameView.player.velX = this.velY = 0;
				GameView.player.setLink(this);
				GameView.player.setAction(95);
			}
			// While linked here the player's input is handled through this object, unless the
			// player is in action 58, which releases links throughout this method.
			if ((GameView.player.target == this) && (GameView.player.action != 58)) {
				GameView.player.handleInput();
			}
			return;
		}
		case 3:
		case 21: {
			this.getBounds();
			if ((GameView.player.target == this) && (GameView.player.action != 58)) {
				GameView.player.handleInput();
			}
			if (isAtLastFrame()) {
				this.setAction(2);
			}
			return;
		}
		case 4: {
			// Because + binds tighter than >>, this tests the midpoint of the player's top and
			// bottom: with bounds 100 and 140 the midpoint is 120 and must lie above
			// this.bounds[1] while the player is not rising.
			if (intersects(GameView.player.bounds, this.bounds) && (GameView.player.velY >= 0)
					&& ((GameView.player.bounds[1] + GameView.player.bounds[3] >> 1) < this.bounds[1])) {
				GameView.player.requestAction(2);
				GameView.player.facingLeft = !this.facingLeft;
				GameView.player.onEvent(11, this.phase, this.baseY2, this);
				this.setAction(5);
			}
			return;
		}
		case 5: {
			if (isAtLastFrame()) {
				this.setAction(4);
			}
			return;
		}
		case 6: {
			this.timer++;
			// A nonzero phase makes the trigger fire by itself once timer reaches baseY2; for
			// example baseY2 = 60 fires on the 60th update even without contact.
			this.delay = ((this.phase != 0) && (this.timer >= this.baseY2)) ? 1 : 0;
			if ((intersects(GameView.player.bounds, this.bounds) && (GameView.player.facingLeft == this.facingLeft))
					|| (this.delay != 0)) {
				this.timer = 0;
				// Event 24 is sent only when contact, not the timer, started the trigger.
				if (this.delay == 0){
					GameView.player.onEvent(24, 0x53, 0, this);
				}
				this.setAction(7);
			}
			return;
		}
		case 7: {
			this.getBounds();
			if (isAtLastFrame()) {
				this.setAction(6);
				// At the end of the cycle the player is forced into action 0x33, thrown at 1280
				// toward this actor's facing and moved 48 down.
				GameView.player.setAction(0x33);
				GameView.player.velX = (this.facingLeft ? -1280 : 1280);
				GameView.player.posY += 48;
			}
			else {
				if (this.delay == 0) {
					// While the animation runs, event 24 fires when the bounds have width;
					// otherwise event 25 fires when bounds[0] has moved away from posX.
					if (this.bounds[0] != this.bounds[2]){
						GameView.player.onEvent(24, 0x53, 0, this);
					}
					else if (this.bounds[0] != this.posX){
						GameView.player.onEvent(25, 0x53, 0, this);
					}
				}
			}
			return;
		}
		case 10: {
			// A falling block can no longer carry the player, so the selection is dropped and the
			// player is pushed back.
			if (selected == this) {
				selected = null;
				GameView.player.pushBack(2560);
			}
			// A linked actor of kind 11 that overlaps the falling block is switched to action 20.
			if ((this.target != null) && (this.target.kind == 11) && intersects(this.target.bounds, this.bounds)) {
				this.target.setAction(20);
				GameView.playMusicTrack(14);
			}
			// This block is above the player (smaller y) and overlapping, so event 37 is sent
			// once, with action 151 as the guard; if they no longer meet while the player is still
			// in 151, the player is held at the block's position.
			if (intersects(GameView.player.bounds, this.bounds) && (this.posY < GameView.player.posY)
					&& (GameView.player.action != 86) && (GameView.player.action != 87)) {
				if (GameView.player.action != 151) {
					GameView.player.onEvent(37, this.posX, this.posY, this);
				}
			} else if (GameView.player.action == 151) {
				GameView.player.posX = this.posX;
				GameView.player.posY = this.posY;
			}
			// On landing the drop is measured in whole tiles from baseY2, the height the fall
			// started from: 230 - 100 = 130 gives 5, which is more than 4 and selects action 1;
			// 215 - 100 = 115 gives 4 and selects action 0.
			if (this.hasFloorBelow()) {
				if (GameView.player.action == 151) {
					GameView.player.setAction(58);
				}
				if ((this.posY - this.baseY2) / 24 > 4) {
					this.setAction(1);
				} else {
					this.setAction(0);
				}
				// Snaps to the tile row of the bottom edge plus one; bounds[3] = 250 gives 241.
				this.posY = ((this.bounds[3] / 24) * 24) + 1;
				this.velY = 0;
				this.turnRate = 0;
				return;
			}
			// In the air there is no sideways motion, and turnRate is 512 until landing resets it
			// to 0.
			this.velX = 0;
			this.turnRate = 512;
			return;
		}
		case 14: {
			// Action 58 releases the grab on every update, before any attach test.
			if (GameView.player.action == 58) {
				this.velX = 0;
				GameView.player.setLink(null);
				return;
			}
			this.getBounds();
			// The player can attach only while unlinked and while grabCooldown has run out.
			if ((GameView.player.target == null) && (GameView.grabCooldown <= 0)) {
				if (intersects(GameView.player.bounds, this.bounds)) {
					// When overlapping, attaching needs the player to be in a jump state, or to be
					// idle and pressing key 16388; every other case returns here.
					if (!isJumpState(GameView.player.action)
							&& (!GameView.wasKeyPressed(16388) || !isIdleState(GameView.player.action))) {
						return;
					}
					GameView.player.setLink(this);
					GameView.player.setAction(61);
					GameView.player.posX = this.posX;
					// If this top is below the player's top, the player is lifted so that posY
					// sits one player height below this.bounds[1]; top 200 and player bounds
					// 150..190 give posY 240.
					if (this.bounds[1] > GameView.player.bounds[1]) {
						GameView.player.posY = this.bounds[1] + GameView.player.bounds[3] - GameView.player.bounds[1];
					}
					this.velX = 0;
					this.velY = 0;
					return;
				}
				// With no overlap, the player can still attach from just above: this posX must lie
				// within the player's width and the gap between this top and the player's bottom
				// must be 1..23, with key 33024 pressed.
				if ((this.posX > GameView.player.bounds[0]) && (this.posX < GameView.player.bounds[2])
						&& (this.bounds[1] - GameView.player.bounds[3] > 0)
						&& (this.bounds[1] - GameView.player.bounds[3] < 24) && GameView.wasKeyPressed(33024)) {
					GameView.player.setLink(this);
					GameView.player.setAction(61);
					// The player's bounds are refreshed after the action change so that the height
					// used below is current.
					GameView.player.getBounds();
					GameView.player.posX = this.posX;
					GameView.player.posY = this.bounds[1] + GameView.player.bounds[3] - GameView.player.bounds[1];
					this.velX = 0;
					this.velY = 0;
				}
				return;
			}
			// While linked, input is checked in a fixed priority order and only the first match is
			// applied.
			if (GameView.player.target == this) {
				if (GameView.player.action == 58) {
					GameView.player.setLink(null);
					return;
				}
				if (intersects(GameView.player.bounds, this.bounds)) {
					if (!isJumpState(GameView.player.action)) {
						GameView.player.posX = this.posX;
					}
					// Key 16388 climbs with velY -2048 in action 59, or detaches with an alignment
					// when floorAction is 12 or more.
					if (GameView.wasKeyPressed(16388) && (floorAction != 22)) {
						GameView.player.velX = 0;
						if (floorAction >= 12) {
							GameView.player.setLink(null);
							GameView.player.applyAlignment(63, 257);
							GameView.clearInput();
							return;
						}
						GameView.player.setAction(59);
						GameView.player.velY = -2048;
						if (this.bounds[1] > GameView.player.bounds[1]) {
							GameView.player.posY = this.bounds[1] + GameView.player.bounds[3] - GameView.player.bounds[1];
							GameView.player.velY = 0;
						}
						return;
					}
					// Key 33024 detaches when the static active flag is set, and otherwise
					// descends with velY 2048 in action 60.
					if (GameView.wasKeyPressed(33024)) {
						GameView.player.velX = 0;
						if (active) {
							GameView.player.setLink(null);
							GameView.player.applyAlignment(0, 8201);
							GameView.clearInput();
							return;
						}
						GameView.player.setAction(60);
						GameView.player.velY = 2048;
						return;
					}
					// Sideways keys move this object and the player together at 1536 in either
					// direction, but only if isPathClear allows it; action 22 then carries the
					// player until its last frame.
					if (GameView.wasKeyPressed(4112) && this.isPathClear(true)) {
						this.velX = -1536;
						GameView.player.velX = this.velX;
						GameView.player.facingLeft = this.facingLeft = true;
						this.setAction(22);
						GameView.player.setAction(62);
						return;
					}
					if (GameView.wasKeyPressed(8256) && this.isPathClear(false)) {
						this.velX = 1536;
						GameView.player.velX = this.velX;
						GameView.player.facingLeft = this.facingLeft = false;
						this.setAction(22);
						GameView.player.setAction(62);
						return;
					}
					if (GameView.wasKeyPressed(2) && (floorAction != 22) && !isJumpState(GameView.player.action)) {
						GameView.player.facingLeft = true;
						GameView.player.setAction(25);
						return;
					}
					if (GameView.wasKeyPressed(8) && (floorAction != 22) && !isJumpState(GameView.player.action)) {
						GameView.player.facingLeft = false;
						GameView.player.setAction(25);
						return;
					}
					// With no key matched, a grounded player is held still and centred on this
					// object in action 61.
					if (!isJumpState(GameView.player.action)) {
						GameView.player.setAction(61);
						GameView.player.velX = 0;
						GameView.player.velY = 0;
						GameView.player.posX = this.posX;
					}
					return;
				}
				// The player has left this object's bounds, so the link is dropped.
				GameView.player.setLink(null);
			}
			return;
		}
		case 15: {
			this.getBounds();
			// Bit 0x10 of the player's phase3 gates this case; the player's linked actor is thrown
			// at 2560 in its facing direction, and player action 0x1d becomes 0x7d while 0x7e
			// becomes 0x80.
			if (((GameView.player.phase3 & 0x10) != 0) && intersects(GameView.player.target.bounds, this.bounds)) {
				GameView.player.target.velX = (GameView.player.target.facingLeft ? -2560 : 2560);
				if (GameView.player.action == 0x1d) GameView.player.setAction(0x7d);
				else if (GameView.player.action == 0x7e) GameView.player.setAction(0x80);
				Actor.tryUseItem();
				this.setAction(0x14);
				GameView.playMusicTrack(11);
			}
			return;
		}
		case 16: {
			this.getBounds();
			// Excluding actions 0x69 and 0x6a keeps an already captured player from being snapped
			// and reset on every frame.
			if ((GameView.player.action != 0x69) && (GameView.player.action != 0x6a) && intersects(GameView.player.bounds, this.bounds)) {
				GameView.player.posX = this.posX;
				GameView.player.posY = this.posY;
				GameView.player.velY = GameView.player.velX = 0;
				GameView.player.setAction(0x69);
			}
			return;
		}
		case 18: {
			if (canAttackPlayer()) {
				if (intersects(GameView.player.hitBox, this.bounds)) {
					// The player's private actionTimer can be written here because both objects
					// are instances of this class.
					GameView.player.actionTimer = 0;
					GameView.player.setDelay(2);
					GameView.playMusicTrack(11);
					this.setAction(0x13);
				}
			}
			return;
		}
		case 19: {
			// On frame 2 the linked actor loses flag bit 128; on the last frame it loses bit 32
			// and the link is cleared before this actor is removed.
			if ((this.frame == 2) && (this.coins != -1)) {
				Actor actor = GameView.findActorById(this.coins);
				if (actor != null) {
					actor.flags &= -129;
				}
			}
			if (isAtLastFrame()) {
				if (this.coins != -1) {
					Actor actor = GameView.findActorById(this.coins);
					if (actor != null) {
						actor.flags &= -33;
					}
					this.coins = -1;
				}
				GameView.removeActor(this);
			}
			return;
		}
		case 20: {
			if (isAtLastFrame()) {
				GameView.removeActor(this);
			}
			return;
		}
		case 22: {
			// Action 58 cancels the slide at once and returns this object to the idle grab state
			// 14.
			if (GameView.player.action == 58) {
				this.velX = 0;
				this.setAction(14);
				GameView.player.setLink(null);
				return;
			}
			if (isAtLastFrame()) {
				this.velX = 0;
				this.setAction(14);
				GameView.player.setAction(61);
			}
			// The player is copied to this object's horizontal motion and position each frame, so
			// both slide as one.
			GameView.player.velY = 0;
			GameView.player.velX = this.velX;
			GameView.player.posX = this.posX;
			return;
		}
		case 23:
			break;
		case 24:
		case 25: {
			// Contact counts the player or any kind-3 actor in action 0, 0x17, 0x26 or 0x27; only
			// the first such actor found is flagged with bit 16.
			int touching = 0;
			if (intersects(this.bounds, GameView.player.bounds)) {
				touching = 1;
			}
			if (touching == 0) {
				for (int i = 0; i < GameView.actorCount; i++) {
					Actor other = GameView.actors[i];
							// Entries of actors are null-checked before use.
							if (((other != null) && (other.kind == 3))
									&& ((other.action == 0) || (other.action == 0x17) || (other
											.action == 0x26) || (other.action == 0x27))) {
								if (intersects(this.bounds, other.bounds)) {
									if (GameView.hasFlag(2)) {
										GameView.setStateFlags(2);
										GameView.playMusicTrack(9);
									}
									other.flags |= 16;
									touching = 1;
									break;
								}
							}
				}
			}
			if (this.action == 24) {
				if (touching != 0) {
					this.setAction(25);
				}
			} else {
				// Flag bit 64 makes the linked actor's action 4 fire only on the first update at
				// the last frame, not on every later one.
				if (this.isAtLastFrame() && ((this.flags & 64) == 0)) {
					this.flags |= 64;
					if (this.coins != -1) {
						Actor actor = GameView.findActorById(this.coins);
						if (actor != null) {
							actor.setAction(4);
						}
					}
				}
				// When contact ends, the actor returns to 24 and the linked actor is set to action
				// 42.
				if (touching == 0) {
					this.setAction(24);
					if (this.coins != -1) {
						Actor actor = GameView.findActorById(this.coins);
						if (actor != null) {
							actor.setAction(42);
						}
					}
				}
			}
			return;
		}
		case 26: {
			if (intersects(GameView.player.bounds, this.bounds)) {
				// Key 33024 while not already linked captures the player in action 143, after
				// flushChild has dealt with any partner.
				if (GameView.wasKeyPressed(33024) && (GameView.player.target != this)) {
					if (this.partner != null) {
						this.flushChild();
					}
					GameView.player.setAction(143);
					GameView.player.setLink(this);
					GameView.player.posX = this.posX;
					this.actionTimer2 = 1;
				}
				else {
					if (this.partner == null) {
						// The partner is created on first contact when there is none, and is then
						// kept 20 below the bottom of the bounds with flag bit 128 cleared; bit
						// 128 is set again when the player is not overlapping.
						this.spawnPending(14, 14, 6, 302);
					}
					this.partner.flags &= -129;
					this.partner.posY = this.bounds[3] + 20;
					this.partner.posX = this.posX;
					this.partner.facingLeft = false;
				}
			}
			else {
				if (GameView.player.target == this) {
					GameView.player.setLink(null);
				}
				if (this.partner != null) {
					this.partner.flags |= 128;
				}
			}
			return;
		}
		case 27: {
			int i = 0;
			this.getBounds();
			// A positive product means the actor is moving toward this object: other at 100, this
			// at 200 and velX 512 give 51200 > 0, so it is stopped; with velX -512 it moves away
			// and is left alone.
			if ((GameView.player.target != null)
					&& (GameView.player.target.kind == 3)
					&& ((GameView.player.target.action == 0) || (GameView.player.target.action == 0x17))
					&& ((GameView.player.target.velX * (this.posX - GameView.player.target.posX)) > 0)) {
				if (intersects(GameView.player.target.bounds, this.bounds)) {
					GameView.player.target.setAction(0);
					GameView.player.chooseAirAction();
					GameView.player.target.velX = GameView.player.velX = 0;
					GameView.player.setLink(null);
					return;
				}
			}
			// Other kind-3 actors that meet the same test are stopped as well, but the player is
			// unaffected.
			for (i = 0; i < GameView.actorCount; i++) {
				if ((GameView.actors[i].kind == 3)
						&& ((GameView.actors[i].action == 0) || (GameView.actors[i].action == 0x17))
						&& intersects(GameView.actors[i].bounds, this.bounds)
						&& ((GameView.actors[i].velX * (this.posX - GameView.actors[i].posX)) > 0)) {
					GameView.actors[i].setAction(0);
					GameView.actors[i].velX = 0;
				}
			}
			return;
		}
		case 31: {
			if (isAtLastFrame()) {
				GameView.removeActor(this);			}
			return;
		}
		case 0x23: {
			if (isAtLastFrame()) {
				// Only flag bit 64 changes here; the actor stays in action 0x23.
				this.flags |= 64;
			}
			return;
		}
		case 34: {
			// The linked kind-3 actor in action 0x24 is switched to action 8 once, and then the
			// link is cleared.
			if (this.coins != -1) {
				Actor actor = GameView.findActorById(this.coins);
				if ((actor != null) && (actor.kind == 3) && (actor.action == 0x24)) {
					actor.setAction(8);
				}
				this.coins = -1;
			}
			// Caps the fall speed at 5120.
			if (this.velY > 5120) {
				this.velY = 5120;
			}
			// The tile under the actor is read in 24-pixel cells; a tile of 20 or more, or tile 2,
			// stops the fall and snaps to the row, so posY 250 gives 240.
			int tile = GameView.tileAt(this.posX / 24, this.posY / 24);
			if ((tile >= 20) || (tile == 2)) {
				this.velY = 0;
				this.posY = ((this.posY / 24) * 24);
				this.setAction(35);
			}
			return;
		}
		case 37: {
			if (isAtLastFrame()) {
				GameView.removeActor(this);
			}
			return;
		}
		case 38: {
			// actionTimer2 is held at 101 in both actions 38 and 39.
			this.actionTimer2 = 101;
			if (this.hasFloorBelow() == false) {
				this.setAction(39);
			}
			return;
		}
		case 39: {
			this.actionTimer2 = 101;
			if (this.hasFloorBelow()) {
				this.setAction(38);
				this.getBounds();
				// On landing the occupied cells are marked with false before the position is
				// snapped to the tile row.
				this.markCells(this.bounds, false);
				this.posY = ((this.bounds[3] / 24) * 24) + 1;
				this.velY = 0;
				this.turnRate = 0;
			} else {
				this.turnRate = 512;
			}
			return;
		}
		default:
			return;
		}

		// Actions 0 and 23 share the block logic below.
		if (GameView.player.action == 58) {
			GameView.player.setLink(null);
			this.velX = 0;
			return;
		}
		this.getBounds();
		// Blocks have no sideways motion of their own here; velX is zeroed on every update.
		this.velX = 0;
		if ((selected != this) && (this == GameView.player.target)) {
			this.updateStanding();
		} else if ((selected != this) && (Math.abs(GameView.player.posX - this.posX) < 72) && (GameView.player.action != 58)) {
			if (Math.abs(GameView.player.posY - this.posY) < 48) {
				this.resolveStacking();
			}
			if (GameView.player.action == 87) {
				this.updateStanding();
			} else if (isIdleState(GameView.player.action) && GameView.player.isFacing(this)
					&& (GameView.player.posY > this.bounds[1] + this.bounds[3] >> 1)
					&& (Math.abs(GameView.player.posY - this.posY) < 24)) {
				if (GameView.wasKeyPressed(65568) && (this.action != 23)) {
					GameView.clearInput();
					GameView.player.setLink(this);
				}
				if (intersects(GameView.player.bounds, this.bounds) || (GameView.player.target == this)) {
					GameView.player.velX = 0;
					GameView.player.velY = 0;
					if (GameView.player.posX - this.posX < 0) {
						// Places the player flush against the block's side: block at 200 with
						// bounds 188..212 and player at 190 with right edge 198 gives 200 - 12 - 8
						// = 180, so the player's right edge meets 188.
						GameView.player.posX = this.posX - (this.bounds[2] - this.bounds[0] >> 1)
								- (GameView.player.bounds[2] - GameView.player.posX);
					} else if (GameView.player.posX - this.posX > 0) {
						GameView.player.posX = this.posX + (this.bounds[2] - this.bounds[0] >> 1)
								+ (GameView.player.posX - GameView.player.bounds[0]);
					}
					this.updateStanding();
				}
			} else if ((selected == null) && (GameView.player.posY < this.bounds[1] + this.bounds[3] >> 1)
					&& intersects(GameView.player.bounds, this.bounds)) {
				if (!isJumpState(GameView.player.action) && (GameView.player.action != 42)) {
					if (GameView.player.action == 71) {
						GameView.player.pushBack(2560);
					} else if (GameView.player.action == 72) {
						// Action 72 steps the player 12 pixels back, turns them around and resets
						// to action 0.
						GameView.player.posX = GameView.player.posX + (GameView.player.facingLeft ? -12 : 12);
						GameView.player.facingLeft = !GameView.player.facingLeft;
						GameView.player.setAction(0);
					}
				} else if ((GameView.player.velY > 0) && (GameView.player.posX > this.bounds[0])
						&& (GameView.player.posX < this.bounds[2])) {
					// A falling player within the block's width lands on top: the block becomes
					// selected and the player stands at bounds[1] + 1 in action 7, moving on to
					// action 25 if key 16388 or the key matching the player's facing is pressed or
					// held.
					selected = this;
					GameView.player.setAction(7);
					GameView.player.posY = this.bounds[1] + 1;
					GameView.player.velX = 0;
					GameView.player.velY = 0;
					GameView.player.turnRate = 0;
					if (GameView.wasKeyPressed(16388) || GameView.isKeyHeld(16388)
							|| GameView.player.facingLeft && (GameView.wasKeyPressed(2) || GameView.isKeyHeld(2))
							|| !GameView.player.facingLeft && (GameView.wasKeyPressed(8) || GameView.isKeyHeld(8))) {
						GameView.player.setAction(25);
					}
				} else {
					// Otherwise the player is pushed out sideways by the sum of both half widths
					// and loses velX and accX.
					if ((GameView.player.posX <= this.posX) && (GameView.player.velX > 0)) {
						GameView.player.posX = this.posX - (GameView.player.bounds[2] - GameView.player.bounds[0]) / 2
								- (this.bounds[2] - this.bounds[0]) / 2;
						GameView.player.velX = GameView.player.accX = 0;
					} else if ((GameView.player.posX > this.posX) && (GameView.player.velX < 0)) {
						GameView.player.posX = this.posX + (GameView.player.bounds[2] - GameView.player.bounds[0]) / 2
								+ (this.bounds[2] - this.bounds[0]) / 2;
						GameView.player.velX = GameView.player.accX = 0;
					}
					GameView.player.pushBack(2560);
				}
			}
		} else if ((selected == this) && ((GameView.player.action < 159) || (GameView.player.action > 161))
				&& !intersects(GameView.player.bounds, this.bounds)) {
			selected = null;
		} else if ((active || (selected != null)) && intersects(GameView.player.hitBox, this.bounds)
				&& (Math.abs(this.posY - GameView.player.posY) < 48)) {
			GameView.player.setAction(10);
		}
		// target is resolved lazily from targetIndex only while it is still null.
		if ((this.target == null) && (this.targetIndex != -1)) {
			this.target = GameView.findActorById(this.targetIndex);
		}
		// Without a floor, and unless resting on a kind-4 target, the block starts falling; baseY2
		// records the starting height that case 10 uses to choose between actions 1 and 0.
		if (((this.target == null) || (this.target.kind != 4)) && !this.hasFloorBelow()) {
			this.setAction(10);
			this.baseY2 = this.posY;
			this.velX = 0;
			this.velY = 2560;
			// A player in action 86, 87, 39 or 85 is released, reset to action 0 and has input
			// cleared.
			if ((GameView.player.action == 86) || (GameView.player.action == 87)
					|| (GameView.player.action == 39) || (GameView.player.action == 85)) {
				GameView.player.setLink(null);
				GameView.player.setAction(0);
				GameView.clearInput();
				return;
			}
		}
	}
}
