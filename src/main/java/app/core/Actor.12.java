/*
 * Drives one game entity per tick through three private state machines, each switching on the
 * entity's current action value and reacting to overlap with GameView.player via intersects on
 * bounds and hitBox rectangles. Most states advance with setAction once isAtLastFrame reports the
 * animation finished, and end with GameView.removeActor. Tile lookups divide pixel positions by 24
 * to get grid cells. Static fields (bonusScores, projectile, hero, bonusArmed, delayCounter,
 * countA, cooldownA) are shared by all actors, so one actor's state change is seen by the others.
 * updateMotion turns the actor into a carrier that copies its own motion onto the player and onto
 * its linked target every tick.
 */
package app.core;

/**
 * Main game entity with position, physics, sprite, and state fields.
 */
public final class Actor {
  public int health;
  private int cooldown;
  public int flags;
  private int lastFrameId = -1;
  private int prevAction = -1;
  public int action = -1;
  public int frame;
  public int actionTimer2;
  private int velY2;
  /**
   * Indexed as left, top, right, bottom: isPathClear reads bounds[0] and bounds[2] as side edges
   * and bounds[1] and bounds[3] as top and bottom rows.
   */
  public int[] bounds;
  public int[] hitBox;
  private boolean visible;
  public Sprite sprite;
  public Actor partner;
  /**
   * Linked actor: action 28 orbits around it, and updateMotion overwrites its motion with this
   * actor's own each tick.
   */
  public Actor target;
  public Actor child;
  public int velX;
  public int velY;
  private int accX;
  private int turnRate;
  public int posX;
  public int posY;
  public boolean facingLeft;
  public int kind;
  public int deathTimer;
  public int kind2;
  public int carryFlags;
  public int health2;
  /**
   * Countdown used by action 1 of updateBehavior, armed to 60 on contact.
   */
  public int timer;
  /**
   * Current orbit angle for action 28, advanced by duration every tick.
   */
  private int targetIndex;
  public int duration;
  /**
   * Orbit radius in pixels for action 28, measured once when the linked actor is first found.
   */
  public int phase;
  /**
   * In action 28 this holds an actor id to look up; it is reset to -1 once the lookup succeeds, so
   * the radius is measured only once.
   */
  public int coins;
  /**
   * Actor id resolved lazily by updateMotion whenever target is still null.
   */
  private int linkId;
  public static boolean bossAlive = false;
  /**
   * Only index 1 is written here, raised and capped by pickups in updateCombat and set to 100 by
   * the stat counter in updateEncounter.
   */
  public static int[] bonusScores;
  public static Actor selected;
  /**
   * Read back right after each createChild call, so it must refer to the newest child before the
   * next one is created.
   */
  public static Actor projectile;
  public static boolean active;
  private static boolean debugMode;
  private static boolean diving;
  private static Actor[] pool = new Actor[32]; // spawned elements pool
  public static int delayCounter;
  public static boolean bonusArmed;
  /**
   * Indexed by GameView.difficulty, so difficulty must stay in 0..2.
   */
  private static int[] bonusValues = { 40, 30, 20 };
  /**
   * Set by updateMotion to the carrier whose target has kind 7; other carriers halt while its
   * action is 0.
   */
  public static Actor hero;
  /**
   * Both tables are indexed by difficulty and compared with countA and cooldownA in combat action
   * 15.
   */
  public static final int[] bonusTable = { 15, 10, 5 };
  public static final int[] bonusTable2 = { 15, 10, 5 };
  /**
   * A grab key press in actions 20 to 25 is accepted only while this is 0.
   */
  public static int holdCounter;
  public static int cooldownA;
  public static int countA;

  /**
   * Called per tick; each case reacts to the player's current action and overlap, and some cases
   * change the player's position, velocity or link.
   */
  private void updateBehavior() {
    switch( action ) {
      case 0:
        // A jumping player that touches this actor is snapped onto its position with velocity
        // zeroed and put into action 65.
        if( isJumpState(GameView.player.action) && intersects(GameView.player.bounds, bounds) && (action != 21 || frame > 4) ) {
          GameView.player.posX = posX;
          GameView.player.posY = posY;
          GameView.player.velY = 0;
          GameView.player.velX = 0;
          GameView.player.setAction(65);
        }
        break;
      case 1:
        if( isJumpState(GameView.player.action) && intersects(GameView.player.bounds, bounds) && (action != 21 || frame > 4) ) {
          GameView.player.posX = posX;
          GameView.player.posY = posY;
          GameView.player.velY = 0;
          GameView.player.velX = 0;
          GameView.player.setAction(65);
          // Contact arms a 60-tick window during which the player can trigger the transition
          // below.
          timer = 60;
        }

        // Player action 21 cancels the window at once.
        if( GameView.player.action == 21 ) {
          timer = 0;
        }

        // The timer counts down and then holds at 1, so 60 reaches 1 after 59 ticks and stays
        // there until consumed.
        if( timer > 1 ) {
          timer--;
        }

        // Fires only while the timer is held at exactly 1; zeroing it afterwards keeps it from
        // firing twice.
        if( timer == 1 && (GameView.player.action == 68 || GameView.player.action == 66 || (GameView.player.action == 74 && GameView.player.isAtLastFrame())) ) {
          GameView.playMusicTrack(11);
          setAction(2);
          GameView.player.setAction(51);
          GameView.player.posY += 50;
          timer = 0;
        }
        break;
      case 2:
        if( isAtLastFrame() ) {
          setAction(3);
        }
        break;
      default:
        break;
      case 4:
      case 5:
        // The player's hitBox is tested only while the static active flag is set or some actor is
        // selected.
        if( active || selected != null ) {
          if( intersects(GameView.player.hitBox, bounds) ) {
            GameView.player.setAction(10);
          }
        }
        resolveStacking();
        break;
      case 7:
        // Falls at a constant velY of 4096 until the tile below its cell is solid.
        velY = 4096;
        // Row posY / 24 + 1 is the cell under the actor; with posY 100 that is row 5. Tile value 2
        // or any value of 12 and up stops the fall.
        if( GameView.tileAt(posX / 24, posY / 24 + 1) == 2 || GameView.tileAt(posX / 24, posY / 24 + 1) >= 12 ) {
          velY = 0;
          setAction(8);
        }
        // Event 4 goes to the player only when this actor is above the player's top edge.
        if( intersects(bounds, GameView.player.bounds) && posY < GameView.player.bounds[1] ) {
          GameView.player.onEvent(4, 0, 0, this);
        }
        break;
      case 8:
      case 12:
        // Held still while the final animation plays, then removed.
        velY = 0;
        if( isAtLastFrame() ) {
          GameView.removeActor(this);
        }
        break;
      case 9:
        if( isAtLastFrame() ) {
          setAction(11);
        }
        break;
      case 10:
        if( isAtLastFrame() ) {
          setAction(7);
        }
        break;
      case 11:
        // Same fall as action 7, but the player check runs before landing and the landing action
        // is 12.
        velY = 4096;
        if( intersects(bounds, GameView.player.bounds) && posY < GameView.player.bounds[1] ) {
          GameView.player.onEvent(4, 0, 0, this);
        }
        if( GameView.tileAt(posX / 24, posY / 24 + 1) == 2 || GameView.tileAt(posX / 24, posY / 24 + 1) >= 12 ) {
          velY = 0;
          setAction(12);
        }
        break;
      case 13:
        if( isAtLastFrame() ) {
          setAction(15);
        }
        break;
      case 14:
        if( isAtLastFrame() ) {
          setAction(16);
        }
        break;
      case 18:
        resolveStacking();
        break;
      case 20:
      case 21:
      case 22:
      case 23:
      case 24:
      case 25:
        // Snaps posY to the centre of its 24-pixel row: posY 50 gives 2 * 24 + 12 = 60.
        posY = posY / 24 * 24 + 12;
        velY = 0;
        // Leaving a row whose tile is 5 stops the actor and starts its end state.
        if( GameView.tileAt(posX / 24, posY / 24) != 5 ) {
          velX = 0;
          setAction(26);
        }
        if (action == 20) {
          resolveStacking();
        }
        // Contact with hitBox sends event 4; actions 21 to 25 then end, and the break skips the
        // grab and hit checks.
        if( intersects(GameView.player.bounds, hitBox) ) {
          velX = 0;
          GameView.player.onEvent(4, 0, 0, this);
          if( action != 20 ) {
            setAction(26);
          }
          break;
        } else if( intersects(GameView.player.bounds, bounds) && velX * (posX - GameView.player.posX) <= 0 ) {
          if( holdCounter == 0 && GameView.wasKeyPressed(65568) ) {
            GameView.player.setAction(47);
          }
        }
        // Action 20 is launched at 1536 in the player's facing direction; later actions gain a
        // quarter and reverse, so 1024 becomes -1280. The action then advances by one, and action
        // 25 advances to the end state 26.
        if( canAttackPlayer() && intersects(GameView.player.hitBox, bounds) && velX * (posX - GameView.player.posX) <= 0 ) {
          if( action == 20 ) {
            velX = GameView.player.facingLeft ? -1536 : 1536;
          } else {
            velX += velX >> 2;
            velX = -velX;
          }
          setAction(action + 1);
          GameView.player.setLink(this);
          GameView.player.setDelay(2);
        }
        break;
      case 26:
        if( isAtLastFrame() ) {
          // The player's link is cleared before removal.
          GameView.player.setLink(null);
          GameView.removeActor(this);
        }
        break;
      case 27:
        break;
      case 28:
        if( GameView.player.action == 58 ) {
          GameView.player.setLink(null);
        }

        // Bit 0x10 is set again on every tick of this state.
        flags |= 0x10;
        if( coins != -1 ) {
          setLink(GameView.findActorById(coins));
          if( target != null ) {
            // Offsets are scaled by 256 before computeDistance and shifted back by 8, so phase
            // ends up in pixels.
            phase = GameView.computeDistance(Math.abs(posX - target.posX) << 8, Math.abs(posY - target.posY) << 8);
            phase >>= 8;
            coins = -1;
          }
        }

        // orbit around the linked actor
        if( target != null ) {
          // Position is the linked actor's position plus radius times the fixed cos and sin values
          // shifted down by 8, and the angle steps by duration each tick.
          posX = target.posX + ((GameView.cosFixed(targetIndex) * phase) >> 8);
          posY = target.posY + ((GameView.sinFixed(targetIndex) * phase) >> 8);
          targetIndex += duration;
          
          if( isJumpState(GameView.player.action) ) {
            if( intersects(GameView.player.bounds, bounds) ) {
              // Attaches only if the player is not already linked here and flag 0x100 is clear;
              // input is cleared so the grab key does not act again.
              if( GameView.player.target != this && (flags & 0x100) == 0 ) {
                GameView.player.setLink(this);
                GameView.player.setAction(46);
                GameView.clearInput();
              }
            } else if( GameView.player.target == this ) {
              GameView.player.setLink(null);
            }
          }
          // While linked in actions 46, 47, 49 or 50, the player is pinned to this actor with all
          // motion zeroed, so its own physics cannot pull it off the orbit.
          if( GameView.player.target == this && (GameView.player.action == 49 || GameView.player.action == 50 || GameView.player.action == 46 || GameView.player.action == 47) ) {
            GameView.player.accX = 0;
            GameView.player.turnRate = 0;
            GameView.player.velX = 0;
            GameView.player.velY = 0;
            GameView.player.posX = posX;
            GameView.player.posY = posY;
          }
        }
        break;
    }
  }

  /** Checks the next three tile columns on the top and bottom rows for solid tiles. */
  private boolean isPathClear(boolean toLeft) {
    // Rows checked are one inside each edge: bounds[1] 30 and bounds[3] 90 both give row 2. A tile
    // counts as blocking only above 12.
    int step = toLeft ? -1 : 1;
    int col = toLeft ? bounds[0] / 24 : bounds[2] / 24;
    int rowMid = bounds[3] / 24 - 1;
    int gridM = bounds[1] / 24 + 1;
   
    for (int i = 0; i < 3; i++) {
      if (GameView.tileAt(col, rowMid) > 12) return false;
      if (GameView.tileAt(col, gridM)   > 12) return false;
      col += step;
    }
    return true;
  }

  /**
   * Marks the actor visible every tick; updateMotion clears the same flag.
   */
  private void updateCombat() {
    visible = true;
    switch( action ) {
      case 0:
      case 1:
        if( isIdleState(GameView.player.action) && intersects(GameView.player.bounds, bounds) ) {
          // State flag 2 is set once, so the event check runs only on the first pickup.
          if( GameView.flagClear(2) ) {
            GameView.setStateFlag(2);
            if( GameView.checkCell(0, 0, 61, -1) ) {
              GameView.startEvent(21);
            }
          }
          // Adds a difficulty value and caps it: at difficulty 1, 90 + 30 = 120 is cut to 100 for
          // player kind 25, otherwise to healthCurrent.
          bonusScores[1] += bonusValues[GameView.difficulty];
          if( GameView.player.kind == 25 ) {
            if( bonusScores[1] > 100 ) {
              bonusScores[1] = 100;
            }
          } else if( bonusScores[1] > GameView.healthCurrent ) {
            bonusScores[1] = GameView.healthCurrent;
          }
          setAction(10);
          GameView.playMusicTrack(8);
        }
        break;
      case 2:
        if( intersects(GameView.player.bounds, hitBox) ) {
          GameView.player.onEvent(4, 0, 0, this);
          // The break skips the facing update on a tick where the player is hit.
          break;
        } else if( intersects(GameView.player.hitBox, bounds) ) {
          setAction(3);
        }
        // facingLeft becomes true when the player is to the right.
        facingLeft = posX < GameView.player.posX;
        break;
      case 3:
        if( isAtLastFrame() ) {
          setAction(4);
        }
        break;
      case 4:
        if( isAtLastFrame() ) {
          // -17 is ~0x10, so only bit 0x10 is cleared.
          flags &= -17;
        }
        break;
      case 5:
        updateCollision(true);
        if( isWallAhead() ) {
          facingLeft = !facingLeft;
          velX = facingLeft ? -2048 : 2048;
        }
        // Patrols at 2048 and turns at walls; at exactly 120 pixels apart neither this test nor
        // the one in action 6 fires, so the current state holds.
        if( Math.abs(GameView.player.posX - posX) > 120 ) {
          velX = 0;
          setAction(6);
        }
        break;
      case 6:
        if( Math.abs(GameView.player.posX - posX) < 120 ) {
          facingLeft = posX < GameView.player.posX;
          velX = facingLeft ? -2048 : 2048;
          setAction(5);
        }
        break;
      case 7:
      case 10:
      case 12:
        if( isAtLastFrame() ) {
          GameView.removeActor(this);
        }
        break;
      case 11:
        if( isIdleState(GameView.player.action) && intersects(bounds, GameView.player.bounds) ) {
          if( GameView.leader.action == 18 ) {
            GameView.leader.setAction(19);
          }
          setAction(12);
          GameView.playMusicTrack(8);
          if( GameView.checkCell(0, 0, 35, -1) ) {
            GameView.startEvent(21);
          }
          GameView.player.setAction(112);
          GameView.clearInput();
          // The chained assignment zeroes all four motion fields of the player.
          GameView.player.accX = GameView.player.turnRate = GameView.player.velY = GameView.player.velX = 0;
        }
        break;
      case 13:
        if( isIdleState(GameView.player.action) && intersects(bounds, GameView.player.bounds) ) {
          setAction(14);
          GameView.player.setAction(112);
          GameView.playMusicTrack(8);
          GameView.clearInput();
          GameView.player.accX = GameView.player.turnRate = GameView.player.velY = GameView.player.velX = 0;
        }
        break;
      case 14:
        // Input is cleared on every tick while the animation plays.
        GameView.clearInput();
        if( isAtLastFrame() ) {
          GameView.startEvent(17);
          GameView.removeActor(this);
          GameView.eventQueue.startEvent(21);
        }
        break;
      case 15:
        // Triggers only if countA or cooldownA differs from the difficulty tables, and refills
        // both to those values.
        if( isIdleState(GameView.player.action) && (countA != bonusTable2[GameView.difficulty] || cooldownA != bonusTable[GameView.difficulty]) && intersects(GameView.player.bounds, bounds) ) {
          countA = bonusTable2[GameView.difficulty];
          cooldownA = bonusTable[GameView.difficulty];
          GameView.player.setAction(112);
          GameView.player.accX = GameView.player.turnRate = GameView.player.velY = GameView.player.velX = 0;
          GameView.playMusicTrack(8);
          setAction(16);
        }
        break;
      case 16:
        if( isAtLastFrame() ) {
          // Returns to 15 so the refill can happen again once the counters change.
          setAction(15);
          if( GameView.checkCell(0, 0, 80, -1) ) {
            GameView.startEvent(21);
          }
        }
        break;
      default:
        break;
    }
  }

  private void updateEncounter() {
    switch( action ) {
      case 0:
        if( GameView.player.action != 6 && intersects(bounds, GameView.player.bounds) ) {
          // Overlap sets the player's velY, sends event 40 and ends this state; the companion can
          // trigger it too.
          GameView.player.velY = GameView.speedBonus + 768;
          GameView.player.onEvent(40, 0, 0, this);
          setAction(1);
        }
        if( GameView.companion != null && intersects(bounds, GameView.companion.bounds) ) {
          GameView.companion.setAction(4);
          setAction(1);
        }
        break;
      case 2:
        if( intersects(bounds, GameView.player.bounds) ) {
          setAction(action + 3);
          GameView.player.velY = GameView.rangeBonus + 768;
        }
        if( intersects(bounds, GameView.player.hitBox) ) {
          setAction(action + 3);
        }
        break;
      case 3:
        if( isAtLastFrame() ) {
          if( action == 3 ) {
            Actor actor = this;
            // Creates four children placed 10 pixels apart (x, x+10, x+20, x+30), each with motion
            // zeroed and bounds computed before it is added.
            for( int i = 0; i < 4; i++ ) {
              actor.createChild(28, 29, 9, 300);
              projectile.posX = actor.posX + i * 10;
              projectile.posY = actor.posY;
              projectile.turnRate = 0;
              projectile.accX = 0;
              projectile.velY = 0;
              projectile.velX = 0;
              projectile.getBounds();
              GameView.addActor(projectile);
            }
          }
          setAction(action + 3);
        }
        break;
      case 7:
      case 12:
        // An armed bonus whose bounds contain the player's position sends the player to action 6,
        // disarms the shared flag and removes itself.
        if( bonusArmed && containsPoint(GameView.player.posX, GameView.player.posY, bounds) ) {
          GameView.player.setAction(6);
          GameView.player.child.setAction(1);
          delayCounter = -1;
          bonusArmed = false;
          GameView.removeActor(this);
        } else if( GameView.player.posY < posY && GameView.player.action != 6 ) {
          delayCounter = -1;
          bonusArmed = false;
          if( action == 7 ) {
            GameView.startEvent(12);
          } else {
            GameView.removeActor(this);
          }
        }
        break;
      case 13:
        // Chases at 1280 horizontally and adds or subtracts 1280 vertically until posY lies
        // between the player's top and bottom edges.
        velY = GameView.speedBonus;
        velX = posX < GameView.player.posX ? 1280 : -1280;
        if( posY < GameView.player.bounds[1] ) {
          velY += 1280;
        } else if( posY > GameView.player.bounds[3] ) {
          velY -= 1280;
        }
        // Bounds are refreshed before the overlap test.
        getBounds();
        if( intersects(GameView.player.bounds, bounds) ) {
          setAction(14);
        }
        break;
      case 14:
        velY = GameView.speedBonus;
        velX = 0;
        if( isAtLastFrame() ) {
          // The static bossAlive flag is cleared as this actor is removed.
          bossAlive = false;
          GameView.removeActor(this);
          if( GameView.checkCell(5, 0, 50, -1) ) {
            GameView.startEvent(21);
          }
        }
        break;
      case 8:
        if( intersects(hitBox, GameView.player.bounds) ) {
          setAction(9);
          GameView.countStat(4);
          // Equality, not a threshold, so the bonus is granted only when the count is exactly 25.
          if( GameView.statCounters[4] == 25 ) {
            bonusScores[1] = 100;
          }
        }
        break;
      case 9:
        // Homes in at 2560 horizontally; velY drops by 1536 per tick while above the player's
        // velY, then is nudged by the edge comparisons.
        velX = posX < GameView.player.posX ? 2560 : -2560;
        if( velY > GameView.player.velY ) {
          velY -= 1536;
        }
        if( bounds[1] < GameView.player.bounds[1] ) {
          velY = 512;
        } else if( bounds[3] > GameView.player.bounds[3] ) {
          velY -= 512;
        }
        if( intersects(GameView.player.bounds, bounds) ) {
          accX = velX = velY = 0;
          setAction(16);
        }
        break;
      case 15:
        if( isAtLastFrame() ) {
          setAction(13);
        }
        break;
      case 16:
        if( isAtLastFrame() ) {
          GameView.removeActor(this);
        }
        break;
      default:
        break;
    }
    // Actors with deathTimer -1 are removed once posY passes levelWidth + 480.
    if( deathTimer == -1 && posY > GameView.levelWidth + 320 + 160 ) {
      GameView.removeActor(this);
    }
  }

  /** Copies movement/position fields from this actor onto the player. */
  private void copyStateToPlayer() {
    GameView.player.accX = accX;
    GameView.player.turnRate = turnRate;
    GameView.player.velX = velX;
    GameView.player.velY = velY;
    GameView.player.posX = posX;
    // The player is placed at this actor's top edge, not at its posY.
    GameView.player.posY = bounds[1];
    GameView.player.facingLeft = facingLeft;
  }

  /** Moves this carrier actor and carries the player and the linked actor along with it. */
  private void updateMotion() {
    // While the player is linked here in action 58, nothing in this method runs, including the
    // bounds refresh.
    if( GameView.player.target == this && GameView.player.action == 58 ) {
      return;
    }
    visible = false;
    getBounds();

    // Bit 0x10 of the player's carryFlags means the player is riding; it is set when boarding
    // below.
    boolean hasFocus = (GameView.player.carryFlags & 0x10) != 0;
    if( target == null && linkId != -1 ) {
      setLink(GameView.findActorById(linkId));
    }
    // A target that reaches action 23 or 27 is unlinked.
    if( target != null && (target.action == 23 || target.action == 27) ) {
      setLink(null);
    }
    if( target != null && target.kind == 7 ) {
      hero = this;
    }
    switch( action ) {
      case 0:
        velX = 0;
        // Starting speed is applied only if setAction actually switched to action 1.
        if( hasFocus && !isWallAhead() ) {
          setAction(1);
          if( action == 1 ) {
            velX = facingLeft ? -2560 : 2560;
          }
          GameView.player.setAction(28);
        } else if( GameView.player.action != 58 && intersects(bounds, GameView.player.bounds) && target == null ) {
          GameView.player.kind2 = 101;
          hasFocus = true;
          GameView.player.setLink(this);
          GameView.player.setAction(28);
          GameView.player.carryFlags |= 16;
        }
        break;
      case 1:
        updateCollision(true);
        // A wall ahead skips the rest of this case for the tick.
        if( isWallAhead() ) {
          if( hasFocus ) {
            GameView.player.setAction(28);
          }
          break;
        }
        if( hero != null && hero.action == 0 ) {
          velX = 0;
          applyAlignment(0, 4);
          break;
        } else if( target != null ) {
          flags |= 0x10;
          if( target.kind == 7 ) {
            velX = facingLeft ? -3584 : 3584;
            // More than 280 pixels from the player starts event 13 and sets the cutscene.
            if( Math.abs(GameView.player.posX - posX) > 280 ) {
              GameView.startEvent(13);
              GameView.cutscene = 1;
            }
          } else {

            velX = facingLeft ? -3584 : 3584;
            // When the player is more than 100 pixels to the left, the player's own velX is used
            // if faster than 2560, otherwise 2560 in the facing direction.
            if( GameView.player.posX - posX < -100 && hasFocus ) {
              velX = Math.abs(GameView.player.velX) > 2560 ? GameView.player.velX : (facingLeft ? -2560 : 2560);
            }
          }
        }
        if( hasFocus && GameView.player.target == this ) {
          if( GameView.player.action == 29 && (GameView.wasKeyPressed(16388) || (facingLeft ? GameView.wasKeyPressed(2) : GameView.wasKeyPressed(8))) ) {
            setAction(4);
            break;
          }

          // Action 4 above and player action 125 here both need the player in action 29.
          if( GameView.player.action == 29 && (GameView.wasKeyPressed(33024) || (facingLeft ? GameView.wasKeyPressed(128) : GameView.wasKeyPressed(512))) ) {
            GameView.player.setAction(125);
            break;
          }

          // Below 2560 the carrier stops and returns to action 0.
          if( Math.abs(velX) < 2560 ) {
            velX = 0;
            setAction(0);
            GameView.player.setAction(28);
            break;
          }

          // Accelerates by 256 toward the facing direction until speed passes 3584: velX 3000 gets
          // accX 256, 3600 gets 0.
          if( facingLeft ) {
            if( velX < -3584 ) {
              accX = 0;
            } else {
              accX = -256;
            }
          } else {
            if( velX > 3584 ) {
              accX = 0;
            } else {
              accX = 256;
            }
          }
          // This local shadows the field, so the inner switch runs on the player's action.
          int action = GameView.player.action;
          switch( action ) {
            case 125:
              if( GameView.player.isAtLastFrame() ) {
                GameView.player.setAction(126);
              }
              break;
            case 126:
              if( partner == null ) {
                // The partner is spawned on the first tick of player action 126 and then held 20
                // pixels above the top edge, facing right, with bit 128 cleared (-129 is ~128);
                // action 127 sets that bit again.
                spawnPending(14, 14, 7, 302);
              }
              partner.posY = bounds[1] - 20;
              partner.posX = posX;
              partner.facingLeft = false;
              partner.flags &= -129;
              if( GameView.wasKeyPressed(16388) ) {
                GameView.player.setAction(127);
              }
              break;
            case 127:
              if( partner != null ) {
                partner.flags |= 128;
              }
              if( GameView.player.isAtLastFrame() ) {
                GameView.player.setAction(29);
              }
              break;
            case 128:
              if( GameView.player.isAtLastFrame() ) {
                GameView.player.setAction(126);
              }
              break;
            default:
              // Any other player action is forced back to 29 while carried.
              GameView.player.setAction(29);
              break;
            }
          }
        break;
      case 3:
        // Speed halves each tick: 4000, 2000, 1000.
        velX /= 2;
        if( isAtLastFrame() ) {
          setAction(0);
        }
        break;
      case 4:
        // Boost at 4608 until the animation ends, then back to action 1.
        velX = facingLeft ? -4608 : 4608;
        if( hasFocus ) {
          GameView.player.setAction(129);
        }
        if( isAtLastFrame() ) {
          setAction(1);
        }
        break;
      default:
        break;
    }
    if( hasFocus && GameView.player.target == this ) {
      copyStateToPlayer();
    }
    // The target gets this actor's exact posY, while the player gets the top edge.
    if( target != null ) {
      Actor overlay = this;
      target.accX = overlay.accX;
      overlay.target.turnRate = overlay.turnRate;
      overlay.target.velX = overlay.velX;
      overlay.target.velY = overlay.velY;
      overlay.target.posX = overlay.posX;
      overlay.target.posY = overlay.posY;
      overlay.target.facingLeft = overlay.facingLeft;
    }
  }

}
