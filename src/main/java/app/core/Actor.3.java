/*
 * Holds the position, speed, animation state and collision boxes of one game object, and reacts to
 * game events. updateAndDraw is called once per tick. It picks a sprite frame from kind and the
 * shared highlighted flag, paints the actor (a rotated frame or a chain for some kinds), and draws
 * connecting segments for certain actions. It then either counts down actionTimer or advances the
 * animation. onEvent maps an event code to a new action, speed and position, often reading
 * GameView.player. Static fields are shared by every actor: createChild leaves its new actor in
 * projectile, which spawnPending then moves into partner.
 */
package app.core;

import javax.microedition.lcdui.Graphics;

public final class Actor
{

	public int posX, posY;
	/** Position in 8.8 fixed point. */
	public int fixedX;
	/**
	 * Paired with fixedX. Painting shifts both right by 8 to get pixels, then subtracts the
	 * camera.
	 */
	private int fixedY;
	public int velX, velY;
	public boolean facingLeft;
	public int kind;
	public int frame;
	/**
	 * Stays -1 until the first setAction call.
	 */
	public int action = -1;
	/**
	 * While positive, updateAndDraw counts this down instead of advancing the frame. On reaching 0
	 * it drops straight to -1 (for example 1 to 0 to -1), after which setDelay no longer writes
	 * it.
	 */
	private int actionTimer = 0;
	public int auxValue;
	public int[] bounds;
	public int[] hitBox;
	public int[] auxBox;
	private boolean visible;
	public int flags;
	public Sprite sprite;
	public Actor partner;
	public Actor target;
	public Actor child;
	public int range = 10;
	public int level;
	public int actionTimer2;
	public int phase3;
	public int attackPower2;
	public int targetY;
	private int frameBase;

	/**
	 * Shared by all actors; many kinds show frame 1 instead of 0 while it is true.
	 */
	public static boolean highlighted = false;
	private int turnRate;
	private static boolean charging;
	private static int chargeLevel;
	public static int[] bonusScores;
	private static Actor hoverActor;
	/**
	 * Holds only the actor made by the latest createChild call, and the next call overwrites it.
	 */
	public static Actor projectile;
	/**
	 * runUntilFinished checks this after each updateCollision probe and stops once it is true.
	 */
	public static boolean grounded;
	public static Graphics graphics;
	private static int baseY;
	private static boolean ducking;

	/**
	 * Non-zero values make kind 0 in actions 114 to 118 draw segments from its hitBox centre to
	 * this point.
	 */
	public static int camX, camY;
	private static int originX, originY;
	private static int destX, destY;
	/**
	 * kind 16 in action 7 reads this as a tilt; kind 0 in action 108 derives its frame from it.
	 */
	private static int angle = 90;
	public static int ammo;
	public static Actor hero;
	private int laneIndex = 1;
	private int idleTimeout = 10;
	private int heading = 0;

	/**
	 * Probes one unit down with velY 1 through updateCollision, then restores velY to 0. If not
	 * grounded it moves down 24 and probes again, so it loops until grounded turns true.
	 */
	private void runUntilFinished()
	{
		for (;;) {
			velY = 1;
			updateCollision(true);
			velY = 0;
			if (grounded) {
				return;
			}
			posY += 24;
		}
	}

	/**
	 * Only data[3] is read.
	 */
	public final void syncTarget(final short[] data)
	{
		if (kind == 1) {
			// A larger data[3] means this move goes down, and only then is actionTimer2 set to
			// 200.
			if (posY < data[3]) {
				actionTimer2 = 200;
			}
			posY = data[3];
		} else if (kind == 27 && action != 1 && action != 2 && action != 4 && (flags & 0x40) == 0) {
			// Cells are marked or cleared only when starting from rest. When targetY is above,
			// bounds is stretched to span targetY..posY first; for example targetY 100 and posY
			// 160 give bounds[1] 100 and bounds[3] 160.
			if (velY == 0) {
				if (targetY < posY) {
					bounds[1] = targetY;
					bounds[3] = posY;
					markCells(bounds, true);
				} else {
					markCells(bounds, false);
				}
			}
			// Set to 1792, which is 7 shifted left by 8 like the other speeds here, and negated
			// when targetY lies above.
			velY = 7 * 256;
			if (targetY < posY) {
				velY = -velY;
			}
		} else if (kind == 4 && (action == 59 || action == 60 || action == 61)) {
			markCells(hitBox, false);
		} else if (kind == 3 && action == 30) {
			markCells(bounds, false);
		}
	}

	/**
	 * type 0 adds value to actionTimer2. type 1 maps value 1 to clearing 0x20, value 0 to setting
	 * it, and value 2 to setting 0x10, which makes drawing depend on isInRange. type 2 removes the
	 * actor from GameView. Other codes do nothing.
	 */
	final void applyEffect(final int type, final int value)
	{
		switch (type) {
		case 0:
			if (value != 0) {
				actionTimer2 += value;
			}
			break;
		case 1:
			if (value == 1) {
				flags &= ~0x20;
			} else if (value == 0) {
				flags |= 0x20;
			} else if (value == 2) {
				flags |= 0x10;
			}
			break;
		case 2:
			GameView.removeActor(this);
			break;
		}
	}

	private void setDelay(final int val)
	{
		if (actionTimer >= 0) {
			actionTimer = val;
		}
	}

	private void spawnPending(final int childKind, final int animationId, final int childAction, final int timer)
	{
		if (partner != null) {
			partner = null;
		}
		createChild(childKind, animationId, childAction, timer);
		// Takes the new actor out of the shared static field so later createChild calls don't
		// overwrite it.
		partner = projectile;
		projectile = null;
	}

	/**
	 * The child starts at this actor's position and facing, with level -1 and range 0. getBounds
	 * runs last so its boxes match that position at once.
	 */
	public final void createChild(final int childKind, final int animationId, final int childAction, final int timer)
	{
		projectile = new Actor();
		projectile.level = -1;
		projectile.range = 0;
		projectile.kind = childKind;
		projectile.sprite = GameView.loadAnimation(animationId);
		projectile.setAction(childAction);
		projectile.actionTimer2 = timer;
		projectile.posX = posX;
		projectile.posY = posY;
		projectile.facingLeft = facingLeft;
		projectile.getBounds();
	}

	/**
	 * Releases and forgets the partner.
	 */
	public final void flushChild()
	{
		if (partner != null) {
			partner.release();
			partner = null;
		}
	}

	/**
	 * Always returns true. Painting is skipped when flag 0x10 is set and isInRange fails, but the
	 * timer and frame step below still run.
	 */
	public final boolean updateAndDraw()
	{
		if ((flags & 0x10) == 0 || isInRange()) {
			if (kind != 13) {
				if (GameView.stateCodes[GameView.stateIndex] == 3 && kind == 25) {
					if (highlighted) {
						sprite.setFrame(1);
					} else {
						sprite.setFrame(0);
					}
				}
				if (GameView.stateCodes[GameView.stateIndex] == 3 && kind == 26) {
					if (highlighted) {
						sprite.setFrame(1);
					} else {
						sprite.setFrame(0);
					}
				}
				if (GameView.stateCodes[GameView.stateIndex] == 3 && kind == 34) {
					if (highlighted) {
						sprite.setFrame(1);
					} else {
						sprite.setFrame(0);
					}
				}
				if (GameView.stateCodes[GameView.stateIndex] == 3 && kind == 24) {
					if (this == GameView.player.child) {
						sprite.setFrame(0);
					} else {
						sprite.setFrame(1);
					}
				}
				if (kind == 1) {
					// For kind 1, targetY doubles as the frame index.
					sprite.setFrame(targetY);
				}
				if (this.kind == 11) {
					if (highlighted) {
						sprite.setFrame(frameBase + 3);
					} else {
						sprite.setFrame(frameBase);
					}
				}
				if (this.kind == 23) {
					if (highlighted) {
						sprite.setFrame(5);
					} else {
						sprite.setFrame(2);
					}
				}
				if (this.kind == 8) {
					if (this == GameView.player.partner && this.action == 14) {
						sprite.setFrame(1);
					} else {
						sprite.setFrame(0);
					}
				}
				if (this.kind == 21) {
					if (highlighted) {
						sprite.setFrame(1);
					} else {
						sprite.setFrame(0);
					}
				}
				if (this.kind == 33) {
					if (highlighted) {
						sprite.setFrame(1);
					} else {
						sprite.setFrame(0);
					}
				}
				if (this.kind == 7) {
					if (highlighted) {
						sprite.setFrame(3);
					} else {
						sprite.setFrame(2);
					}
				}
				if (this.kind == 19) {
					if (highlighted) {
						sprite.setFrame(1);
					} else {
						sprite.setFrame(0);
					}
				}
				if (this.kind == 4) {
					if (highlighted) {
						sprite.setFrame(1);
					} else {
						sprite.setFrame(0);
					}
				}
				if (this.kind == 39) {
					if (highlighted) {
						sprite.setFrame(1);
					} else {
						sprite.setFrame(0);
					}
				}
				// Flag 0x80 hides only the main sprite; segments and animation timing still run.
				if ((flags & 0x80) == 0) {
					if (kind == 39 && action == 0) {
						GameView.drawBand(0, 70, 240, 80);
					}
					if (kind == 0 && action == 118) {
						Graphics gfx = graphics;
						int screenX = (fixedX >> 8) - GameView.cameraX;
						int screenY = (fixedY >> 8) - GameView.cameraY;
						// Heading is negated when facing left, and 2560 (half of 5120) rounds to
						// the nearest step. Heading 0 gives (0+23040+2560)/5120 = 5, so frame 417
						// is painted.
						int rotationFrame = (heading * (facingLeft ? -1 : 1) + 23040 + 2560) / 5120;
						sprite.paint(gfx, rotationFrame + 412, screenX, screenY, flags, 0, 0);
					} else {
						draw(GameView.cameraX, GameView.cameraY);
					}
				}
			} else {
				// Head frame, then links along the heading, then the rest hanging straight down
				Graphics gfx = graphics;
				int screenX = (fixedX >> 8) - GameView.cameraX;
				int screenY = (fixedY >> 8) - GameView.cameraY;
				// Each link step is 3072 (12 pixels shifted left by 8) scaled by cosFixed and
				// sinFixed of heading>>8, then shifted right by 8.
				int stepX = 3072 * GameView.cosFixed(heading >> 8) >> 8;
				int stepY = 3072 * GameView.sinFixed(heading >> 8) >> 8;
				// 2880 is half of 5760, so this rounds to the nearest step; heading 0 gives
				// 25920/5760 = 4.
				int linkFrame = (heading + 23040 + 2880) / 5760;
				int links = laneIndex;
				int total = idleTimeout;
				int x = screenX << 8;
				int y = screenY << 8;
				// With no horizontal step, only one link follows the heading and the rest hang
				// down.
				if (stepX == 0) {
					links = 1;
				}
				sprite.paint(gfx, 9, screenX, screenY, flags, 0, 0);
				// Links start 12 pixels below the head.
				y += 3072;
				for (int n = 1; n <= links; ++n) {
					sprite.paint(gfx, linkFrame, x >> 8, y >> 8, 0, 0, 0);
					x += stepX;
					y += stepY;
				}
				int endX = x >> 8;
				int endY = y >> 8;
				// Links past laneIndex, up to idleTimeout in total, are stacked 12 pixels apart
				// below the last angled link.
				for (int n = links + 1; n <= total; ++n) {
					sprite.paint(gfx, 4, endX, endY, 0, 0, 0);
					endY += 12;
				}
			}
			if (kind == 0 && action == 108 && GameView.screenState != 16) {
				drawSegments(Actor.graphics, GameView.sprites[16], 2, originX, originY, destX, destY);
				GameView.sprites[16].paintFrame(Actor.graphics, 2, GameView.frameCounter % 4 >> 1, (destX >> 8) - GameView.cameraX, (destY >> 8) - GameView.cameraY, 0, 0, 0);
			} else if (kind == 0 && (camX != 0 || camY != 0) && (action == 114 || action == 115 || action == 116 || action == 117 || action == 118)) {
				getBounds();
				// Addition binds before the shift, so (hitBox[0]+hitBox[2])<<7 is the box centre
				// shifted left by 8. For example 10 and 30 give 5120, which is 20<<8.
				drawSegments(Actor.graphics, GameView.sprites[16], 15, hitBox[0] + hitBox[2] << 7, hitBox[1] + hitBox[3] << 7, camX, camY);
			} else if (kind == 21 && (action == 19 || action == 20 || action == 22)) {
				getBounds();
				GameView.player.getBounds();
				drawSegments(Actor.graphics, GameView.sprites[16], 15, hitBox[0] + hitBox[2] << 7, hitBox[1] + hitBox[3] << 7, GameView.player.hitBox[0] + GameView.player.hitBox[2] << 7, GameView.player.hitBox[1] + GameView.player.hitBox[3] << 7);
			} else if (kind == 0 && target != null && (action == 122 || action == 152)) {
				getBounds();
				drawSegments(Actor.graphics, GameView.sprites[16], 15, hitBox[0] + hitBox[2] << 7, hitBox[1] + hitBox[3] << 7, target.bounds[0] + target.bounds[2] << 7, target.bounds[1] + target.bounds[3] << 7);
			} else if (kind == 16 && action == 7) {
				// Tilt is -angle up to 90 and 180-angle above it, and is mirrored when the player
				// faces left. Angle 60 gives -60, so the frame is (-60+101)/22+11 = 12.
				int tilt = angle <= 90 ? -angle : 180 - angle;
				if (GameView.player.facingLeft) {
					tilt = -tilt;
				}
				drawSegments(Actor.graphics, GameView.sprites[13], (tilt + 90 + 11) / 22 + 11, originX, originY, posX << 8, posY << 8);
			} else if (kind == 21 && (action == 5 || action == 6 || action == 7 || action == 9)) {
				getBounds();
				drawSegments(Actor.graphics, GameView.sprites[16], 15, hitBox[0] + hitBox[2] << 7, hitBox[1] + hitBox[3] << 7, target.bounds[0] + target.bounds[2] << 7, target.bounds[1] + target.bounds[3] << 7);
			}
		}

		if (kind == 0 && action == 108) {
			// Angle 90 gives frame (90-20)/20 = 3.
			frame = (angle - 30 + 10) / 20;
			return true;
		}
		// While charging, the animation only steps on every chargeLevel-th frame, so chargeLevel
		// must be non-zero then.
		if (charging && GameView.frameCounter % chargeLevel != 0) {
			return true;
		}
		// Locked input freezes every actor except one using sprites[19].
		if (GameView.inputLocked && sprite != GameView.sprites[19]) {
			return true;
		}
		if (actionTimer > 0) {
			actionTimer--;
			if (actionTimer == 0) {
				actionTimer--;
			}
		} else {
			advanceFrame();
		}
		return true;
	}

	public final void onEvent(int event, final int arg1, final int arg2, final Actor actor)
	{
		// A hit while the player is in a jump state is handled as event 18
		if (event == 4 && isJumpState(GameView.player.action)) {
			event = 18;
			velX = 0;
		}
		switch (event) {
		case 6:
			setAction(arg1);
			this.posX = arg2;
			if (arg1 != 111) {
				posY = actor.posY;
			}
			turnRate = 0;
			velY = 0;
			velX = 0;
			break;
		case 4:
			// In these player actions the hit is dropped entirely, with no music.
			if (GameView.player.action == 5 || GameView.player.action == 6 || GameView.player.action == 58 || GameView.player.action == 133) {
				return;
			}
			if (GameView.player.action == 45 || GameView.player.action == 46 || GameView.player.action == 47) {
				bonusScores[1] -= 2;
			}
			if (action != 11 && tryUseItem()) {
				hoverActor = null;
				GameView.player.attackPower2 = 3;
				if (GameView.player.action == 52 || GameView.player.action == 53 || GameView.player.action == 54 || GameView.player.action == 55 || GameView.player.action == 56 || GameView.player.action == 80 || GameView.player.action == 81) {
					setAction(82);
				} else if (GameView.player.action == 45 || GameView.player.action == 46 || GameView.player.action == 47) {
					setAction(48);
					facingLeft = actor.posX < this.posX;
					// Knockback of 3072 runs against the facing direction: facing left gives
					// positive velX.
					velX = facingLeft ? 3072 : -3072;
				} else {
					setAction(11);
					spawnChild(14, facingLeft, this.posX, posY);
					if (actor.kind == 11 || actor.kind == 17 || actor.kind == 23 || actor.kind == 32 || actor.kind == 7 || actor.kind == 21 || actor.kind == 33) {
						facingLeft = actor.posX < this.posX;
					}
					velX = facingLeft ? 3072 : -3072;
				}
			}
			// tryUseItem is called again here, apart from the call above.
			if (tryUseItem() && actor.kind == 33) {
				bonusScores[1] += 1;
			}
			GameView.playMusicTrack(12);
			break;
		case 11:
			if (arg1 == 0) {
				setAction(27);
			} else {
				setAction(25);
			}
			// Lands on the top of actor.bounds. A non-zero arg1 sets both facing and horizontal
			// speed; zero keeps the facing.
			posY = actor.bounds[1];
			velY = arg2 << 8;
			if (arg1 != 0)
				facingLeft = arg1 < 0;
			velX = arg1 << 8;
			break;
		case 39:
			if (arg1 == 0) {
				actor.spawnEffect(8, this.posX, posY - 85);
				// Reads actor.partner right after spawnEffect, so it must be non-null by then.
				actor.partner.velY = GameView.stepTime;
				setAction(9);
				ammo = 20;
			} else {
				actor.flushChild();
				setAction(10);
			}
			break;
		case 41:
			actor.spawnEffect(8, this.posX, posY - 85);
			actor.partner.velY = GameView.stepTime;
			posY = actor.posY;
			setAction(11);
			ammo = 20;
			break;
		case 29:
			facingLeft = !actor.facingLeft;
			setAction(12);
			velX = facingLeft ? 3072 : -3072;
			break;
		case 28:
		case 20:
			hoverActor = null;
			setAction(51);
			if (tryUseItem() && actor.kind == 33) {
				bonusScores[1] += 1;
			}
			GameView.player.attackPower2 = 3;
			break;
		case 38:
			if (action != 1 && tryUseItem() && action != 9) {
				hoverActor = actor;
				attackPower2 = 3;
				setAction(1);
				facingLeft = actor.posX < this.posX;
				velX = facingLeft ? 512 : -512;
			}
			break;
		case 40:
			if (action != 1 && tryUseItem() && action != 14) {
				hoverActor = actor;
				attackPower2 = 3;
				setAction(1);
				facingLeft = actor.posX < this.posX;
				velX = facingLeft ? 512 : -512;
			}
			break;
		case 30:
			setAction(arg1);
			// Speed becomes 1792 in the current direction; a velX of 0 counts as negative.
			velX = velX > 0 ? 512 * 3 + 256 : -(512 * 3 + 256);
			break;
		case 8:
		case 24:
			setAction(arg1);
			turnRate = 0;
			velY = 0;
			velX = 0;
			this.posX = actor.bounds[0];
			posY = actor.bounds[1];
			break;
		case 26:
			facingLeft = actor.facingLeft;
			velX = facingLeft ? 512 * 8 : -(512 * 8);
			velY = -(512 * 8);
			turnRate = 3 * 512;
			applyAlignment(51, 32);
			break;
		case 18:
			tryUseItem();
			setAction(51);
			break;
		case 32:
			int distance;
			// A phase3 above 1 gains bit 4. Otherwise phase3 resets to 0 when the actors are less
			// than 150 apart, for example a distance of 100.
			if (phase3 > 1) {
				phase3 |= 4;
			} else if ((distance = this.posX - actor.posX) > -150 && distance < 150) {
				phase3 = 0;
			}
			break;
		case 9:
		case 25:
			if (action == arg1) {
				// Speed equals the jump to actor.bounds shifted left by 8, then the position snaps
				// there.
				velX = actor.bounds[0] - this.posX << 8;
				velY = actor.bounds[1] - posY << 8;
				this.posX = actor.bounds[0];
				posY = actor.bounds[1];
				turnRate = 3 * 512;
				applyAlignment(51, 32);
			}
			break;
		case 31:
			if (phase3 > 1) {
				phase3 |= 8;
			}
			break;
		case 37:
			this.posX = arg1;
			posY = arg2;
			setAction(151);
			break;
		case 36:
			this.posX = arg2;
			setAction(119);
			break;
		case 34:
			if (actor.kind == 33) {
				this.posX += facingLeft ? 3 : -3;
				this.spawnChild(18, facingLeft, this.posX, posY);
			}
			turnRate = 0;
			velY = 0;
			velX = 0;
			setAction(8);
			GameView.playMusicTrack(13);
			break;
		case 10:
			if (kind == 1) {
				if (action == 0 || action == 3 || action == 1 || action == 4 || action == 2 || action == 5) {
					Actor probe = new Actor();
					probe.posX = arg1;
					probe.posY = arg2;
					probe.getBounds();
					// Tests an area ahead and one behind. The new action keeps the row of
					// action%3, so action 4 becomes 19.
					if (isInAttackZone(probe, 0, -32, 140, 32) || isInAttackZone(probe, -80, -32, 80, 32)) {
						setAction(18 + action % 3);
					}
				}
			}
			break;
		case 19:
			velY = 0;
			turnRate = 0;
			if (arg1 == 5) {
				this.posX = actor.posX;
				velX = 0;
				setAction(4);
			}
			// 99 ticks.
			actionTimer2 = 8 * 12 + 3;
			break;
		case 21:
			// Each 24 below baseY counts, less 8. A drop of 240 removes 2, while a drop of 96 adds
			// 4. The result is kept at 0 or above.
			bonusScores[1] -= (posY - baseY) / 24 - 8;
			if (bonusScores[1] < 0) {
				bonusScores[1] = 0;
			}
			break;
		}
		// Boxes are refreshed only for visible actors, after any position change above.
		if (visible) {
			getBounds();
		}
	}

}
