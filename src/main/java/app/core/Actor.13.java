/*
 * Holds the state of one game object: fixed-point and pixel positions, velocities, flag bits and
 * links to other actors. It also keeps static state that every instance shares, so one actor's
 * trigger changes what all the others see. applyOrder runs a zone rule picked by action; it tests
 * overlap with Game.player or Game.focus and then changes the player, linked actors, music, level
 * or game state, often removing the zone. assignNearbyTasks switches the actions of overlapping
 * actors by kind and action. updateBehavior2 steps a per-action state machine, which includes
 * clipping the projectile's path against hitBox.
 */
package app.core;

public final class Actor {
    /**
     * updateBehavior2 reads (fixedX + velX) >> 8 as a pixel coordinate, so this value carries
     * eight fraction bits, 256 units per pixel.
     */
    public int fixedX;
    private int fixedY;
    public int flags;
    private int lastFrameId = -1;
    /**
     * Picks the branch in applyOrder and updateBehavior2; the starting -1 matches no case there,
     * so both do nothing until an action is set.
     */
    public int action = -1;
    public int frame;
    public int level;
    private int cooldown;
    public int[] bounds;
    /**
     * Read as left, bottom, right, top when passed to computeOutcode; cases 11 and 12 treat equal
     * [0] and [2], a zero-width box, as having no hit area.
     */
    public int[] hitBox;
    private boolean visible;
    public Sprite sprite;
    public Actor partner;
    public Actor target;
    public Actor child;
    public int velX;
    public int velY;
    private int turnRate;
    public int posX;
    public int posY;
    private int attackTimer = 0;
    private int hitTimer = 0;
    private boolean engaged = false;
    public int health = 10;
    public boolean facingLeft;
    public int range;
    public int kind;
    public int actionTimer2;
    public int abilities;
    public int attackPower2;
    public int baseY2;
    public int coins;
    /**
     * assignNearbyTasks sends a kind-11 actor with value 1 here to action 30 with coins 20; any
     * other value sends it to action 57.
     */
    private int altTargetId;
    /**
     * Id passed to Game.findActorById; -1 means no linked actor, and every lookup is skipped in
     * that case.
     */
    private int targetIndex;
    private int attackKind;
    /**
     * While set, every zone in action 16 removes itself on its next update.
     */
    public static boolean bossAlive = false;
    public static int[] bonusScores;
    public static Actor selected;
    /**
     * Records the player's posY at the moment zone 0 or zone 1 fires.
     */
    private static int baseY;
    private static boolean waiting;
    private static boolean suspended;
    public static int cooldownTimer;
    private static Actor[] pool = new Actor[32];
    /**
     * Feeds the projectile frame in updateBehavior2: (90 - 30 + 10) / 20 = 70 / 20 = 3 in integer
     * division.
     */
    private static int angle = 90;
    /**
     * Set by zone 6 and cleared by zone 7; because it is static, the last zone the player touched
     * decides it for everyone.
     */
    private static boolean blocked = false;
    private boolean activated = false;
    /**
     * Mode value 0, 1 or 2 that changes zone 16's delay and the aiming and stopping rules of
     * behaviours 14 and 15.
     */
    public static int spawnCount = 0;
    private boolean initialized = false;
    /**
     * Shared count of updates with extra downward speed for zone 16; it is post-decremented, so
     * each zone-16 actor that steps it shortens it for all of them.
     */
    private static int countdown = 0;
    /**
     * Set once by zone 17; after that every zone-16 actor removes itself.
     */
    private static boolean allDone = false;
    public static final int[] bonusTable2 = new int[]{15, 10, 5};
    public static int cooldownA;

    // Trigger zones: cases that break out of the switch remove this trigger afterwards.
    private void applyOrder() {
        // Only case 10, once a target is found, and case 12 reach the trailing break. Every other
        // case either removes the zone itself or keeps it alive by returning.
        switch (this.action) {
            case 0:
                // Ability bit 16 is required, and the test reads Game.player.target.bounds
                // directly, so the player must hold a linked target whenever that bit is set.
                if ((Game.player.abilities & 16) != 0 && Actor.intersects(this.bounds, Game.player.target.bounds)) {
                    Actor.baseY = Game.player.posY;
                    // Launches the player at 3584 (14 << 8) horizontally, signed by facing, and
                    // -5120 (20 << 8) vertically, in the same fixed-point units as fixedX.
                    Game.player.velX = Game.player.facingLeft ? -3584 : 3584;
                    Game.player.velY = -5120;
                    // -17 is ~16, so this clears ability bit 16 and the launch cannot repeat until
                    // the bit is set again.
                    Game.player.abilities &= -17;
                    Game.player.setAction(25);
                    Game.player.target.setAction(3);
                    if (Game.player.target.partner != null) {
                        // The partner gets flag bit 128 before the link is dropped on the next
                        // lines.
                        Game.player.target.partner.flags = Game.player.target.partner.flags | 128;
                    }
                    Game.player.setLink(null);
                    return;
                }
                return;
            case 1:
                // Needs ability bit 128 and overlap with the linked target, plus key 16388 pressed
                // or held, or the direction key matching facing (2 when facing left, 8 otherwise)
                // just pressed.
                if ((Game.player.abilities & 128) != 0 && Actor.intersects(this.bounds, Game.player.target.bounds) && (Game.wasKeyPressed(16388) || Game.isKeyHeld(16388) || (Game.player.facingLeft ? Game.wasKeyPressed(2) : Game.wasKeyPressed(8)))) {
                    Game.player.coins = 1;
                    Actor.baseY = Game.player.posY;
                    return;
                }
                return;
            case 4:
                if (Actor.intersects(this.bounds, Game.player.bounds)) {
                    // The toast is rebuilt every update while the player overlaps. A timer of -1
                    // is not positive, so the else branch clears the text as soon as the player
                    // leaves; only a positive timer keeps it.
                    Game.toastText = Game.createSprite(Game.row + 2, this.coins);
                    Game.toastTimer = -1;
                } else {
                    if (Game.toastTimer > 0) return;
                    Game.toastText = null;
                }
                return;
            case 5:
                if (Actor.intersects(this.bounds, Game.player.bounds)) {
                    if (Game.wasKeyPressed(16388) || Game.isKeyHeld(16388) || (Game.player.facingLeft ? Game.wasKeyPressed(2) : Game.wasKeyPressed(8))) {
                        Game.player.setAction(25);
                    }
                }
                return;
            case 6:
                if (Actor.intersects(this.bounds, Game.player.bounds)) {
                    Actor.blocked = true;
                }
                return;
            case 7:
                if (Actor.intersects(this.bounds, Game.player.bounds)) {
                    Actor.blocked = false;
                }
                return;
            case 9:
                // Skipping players already in action 125 or 58 makes the trap fire once per entry
                // instead of on every overlapping update.
                if (Game.player.action != 125 && Game.player.action != 58 && Actor.intersects(this.bounds, Game.player.bounds)) {
                    Game.player.setAction(125);
                    onTrapTriggered();
                    return;
                }
                return;
            case 10:
                // The target is looked up lazily and kept. If it is still missing, overlap does
                // nothing and the zone stays.
                if (this.target == null && this.targetIndex != -1) {
                    this.target = Game.findActorById(this.targetIndex);
                }
                if (Actor.intersects(this.bounds, Game.player.bounds)) {
                    if (this.target == null) {
                        return;
                    }
                    // A target already in action 0 is left unchanged, but the zone is still
                    // removed through the break.
                    if (this.target.action != 0) {
                        this.target.setAction(28);
                    }
                } else {
                    return;
                }
                break;
            case 11:
                if (Actor.intersects(this.bounds, Game.player.bounds)) {
                    if (this.targetIndex != -1) {
                        Actor temp = Game.findActorById(this.targetIndex);
                        // Clears flag bit 32 only on a kind-27 actor in action 0; the zone is
                        // removed whether or not such an actor was found.
                        if (temp != null && temp.kind == 27 && temp.action == 0) {
                            temp.flags &= -33;
                        }
                    }
                    Game.removeActor(this);
                    return;
                }
                return;
            case 12:
                if (Actor.intersects(this.bounds, Game.player.bounds)) {
                    // Passes coins as the argument; the break then removes the zone.
                    Game.switchLevel(this.coins);
                } else {
                    return;
                }
                break;
            case 13:
            case 14:
                if (Actor.intersects(this.bounds, Game.player.bounds)) {
                    if (this.targetIndex != -1) {
                        Actor temp = Game.findActorById(this.targetIndex);
                        if (temp != null && temp.kind == 22) {
                            temp.flags = temp.flags | 16;
                            // Sets flag bit 16 first, then zone 14 sends the target to action 10
                            // and zone 13 sends it to action 9.
                            if (this.action == 14) {
                                temp.setAction(10);
                            } else {
                                temp.setAction(9);
                            }
                        }
                    }
                    Game.removeActor(this);
                    return;
                }
                return;
            case 15:
                // Links once the target reaches action 0; setting targetIndex to -1 stops further
                // lookups.
                if (this.targetIndex != -1) {
                    Actor temp = Game.findActorById(this.targetIndex);
                    if (temp != null && temp.action == 0) {
                        setLink(temp);
                        this.targetIndex = -1;
                    }
                }
                // While the target stays in action 0, the player is linked to this zone on
                // entering and unlinked on leaving. Once the target leaves action 0, both links
                // are cleared.
                if (this.target != null) {
                    if (this.target.action != 0) {
                        this.target = null;
                        Game.player.setLink(null);
                        return;
                    } else if (Game.player.target == null) {
                        if (!Actor.intersects(this.bounds, Game.player.bounds)) return;
                        Game.player.setLink(this);
                        return;
                    } else {
                        if (Game.player.target != this || Actor.intersects(this.bounds, Game.player.bounds)) return;
                        Game.player.setLink(null);
                        return;
                    }
                }
                return;
            case 16:
                if (Actor.allDone || Actor.bossAlive) {
                    Game.removeActor(this);
                } else {
                    if (Game.focus == null) return;
                    short delay;
                    // Only under row state 3. The first update sets the shared countdown to 110,
                    // or 230 when spawnCount is 2, and flag bit 16. Later updates ride the scroll
                    // with 2048 added while the countdown is positive; one zone alone gets exactly
                    // 110 or 230 such updates.
                    if (Game.stateFlags[Game.row] == 3) {
                        if (!this.initialized) {
                            this.initialized = true;
                            delay = 110;
                            if (Actor.spawnCount == 2) {
                                delay = 230;
                            }
                            Actor.countdown = delay;
                            this.flags |= 16;
                        } else {
                            this.velY = Game.scrollSpeed;
                            if (Actor.countdown-- > 0) {
                                this.velY += 2048;
                            }
                        }
                    }
                    if (this.targetIndex != -1 && this.target == null) {
                        this.target = Game.findActorById(this.targetIndex);
                    }
                    // In mode 2 with attackKind 1, the focus actor that is targeting this zone
                    // switches to action 12 and retargets to this zone's own target.
                    if (this.attackKind == 1 && Actor.spawnCount == 2 && Actor.intersects(Game.focus.bounds, this.bounds) && Game.focus.target == this) {
                        Game.focus.setAction(12);
                        Game.focus.target = Game.focus.target.target;
                    }
                }
                return;
            case 17:
                if (Actor.intersects(Game.focus.bounds, this.bounds)) {
                    Actor.allDone = true;
                    Game.removeActor(this);
                    return;
                }
                return;
            case 19:
                return;
            case 20:
                if (Actor.intersects(Game.player.bounds, this.bounds)) {
                    // Game state 21 is entered only when placement succeeds, but the zone is
                    // removed either way.
                    if (Game.tryPlace(0, Game.row + 2, this.coins, -1)) {
                        Game.setState(21);
                    }
                    Game.removeActor(this);
                    return;
                }
                return;
            case 21:
                if (Actor.intersects(Game.player.bounds, this.bounds)) {
                    // Unlike zone 20, this uses slot 2 and attackKind, and it records targetIndex
                    // in Game.lastTargetIndex even when placement fails.
                    if (Game.tryPlace(2, Game.row + 2, this.coins, this.attackKind)) {
                        Game.setState(21);
                    }
                    Game.lastTargetIndex = this.targetIndex;
                    Game.removeActor(this);
                    return;
                }
                return;
            case 22:
                if (Actor.intersects(this.bounds, Game.player.bounds)) {
                    // A negative coins value stops music, the value 5 goes through playMusic with
                    // -1, and any other value is played as a track number.
                    if (this.coins < 0) {
                        Game.stopMusic();
                    } else if (this.coins == 5) {
                        Game.playMusic(this.coins, -1);
                    } else {
                        Game.playMusicTrack(this.coins);
                    }
                    Game.removeActor(this);
                    return;
                }
                return;
            case 23:
                // Marks every kind-11 actor overlapping the zone as initialized; the zone itself
                // stays.
                for (int i = 0; i < Game.actorCount; i++) {
                    if (Game.actors[i].kind == 11 && Actor.intersects(Game.actors[i].bounds, this.bounds)) {
                        Game.actors[i].initialized = true;
                    }
                }
                return;
            case 24:
                // Cells under the zone are cleared on every update and set again only when a
                // kind-9 actor overlaps; that actor is stopped horizontally and aligned before the
                // zone is removed.
                markCells(this.bounds, false);
                for (int i = 0; i < Game.actorCount; i++) {
                    if (Game.actors[i].kind == 9 && Actor.intersects(this.bounds, Game.actors[i].bounds)) {
                        Game.actors[i].velX = 0;
                        Game.actors[i].applyAlignment(0, 8);
                        markCells(this.bounds, true);
                        Game.removeActor(this);
                    }
                }
                return;
            case 25:
                if (Actor.intersects(Game.player.bounds, this.bounds)) {
                    if (this.targetIndex != -1) {
                        Actor temp = Game.findActorById(this.targetIndex);
                        // Acts only on a kind-37 actor whose coins is not 1. A token is reset only
                        // when the matching edge still equals it: coins 10 checks bounds[0]
                        // against tokenA, 11 checks [2] against tokenB, 12 checks [1] against
                        // tokenC, and 13 checks [3] against tokenD.
                        if (!(temp == null || temp.kind != 37 || temp.coins == 1)) {
                            if (temp.coins == 10 && temp.bounds[0] == Game.tokenA) {
                                Game.tokenA = 0;
                            }
                            if (temp.coins == 11 && temp.bounds[2] == Game.tokenB) {
                                Game.tokenB = 0;
                            }
                            if (temp.coins == 12 && temp.bounds[1] == Game.tokenC) {
                                Game.tokenC = 0;
                            }
                            if (temp.coins == 13 && temp.bounds[3] == Game.tokenD) {
                                Game.tokenD = 0;
                            }
                            Game.removeActor(temp);
                        }
                    }
                    Game.removeActor(this);
                    return;
                }
                return;
            case 26:
                // Fires only while the player is in action 15 or 16 and retries are below 2; coins
                // is stored as the pending action before game state 28.
                if ((Game.player.action == 15 || Game.player.action == 16) && Actor.intersects(this.bounds, Game.player.bounds) && Game.retries < 2) {
                    Game.pendingAction = this.coins;
                    Game.setState(28);
                    Game.removeActor(this);
                    return;
                }
                return;
            default:
                return;
        }
        Game.removeActor(this);
    }

    /**
     * Visits every actor whose bounds overlap this one's, and for each applies the first rule in
     * the chain that matches. Returns true if any rule fired, so action 5 can remove itself after
     * a hit.
     */
    private boolean assignNearbyTasks() {
        int j;
        Actor temp;
        boolean result = false;
        j = 0;
        while (j < Game.actorCount) {
            temp = Game.actors[j];
            // Actors without bounds are skipped, as is everything when this actor has none.
            if (temp != null && temp.bounds != null && this.bounds != null) {
                if (!Actor.intersects(temp.bounds, this.bounds)) {
                    j++;
                    continue;
                }
                if (temp.kind == 3 && temp.action == 30) {
                    Game.playMusicTrack(9);
                    temp.setAction(37);
                    markCells(temp.bounds, true);
                    result = true;
                } else if (temp.kind == 4 && temp.action == 50) {
                    Game.playMusicTrack(9);
                    temp.setAction(54);
                    result = true;
                } else if (this.kind == 4 && temp.kind == 7) {
                    if (!(temp.action == 28 || temp.action == 29 || temp.action == 23)) {
                        temp.setAction(28);
                    }
                    result = true;
                } else if (this.kind == 4 && temp.kind == 11) {
                    if (temp.altTargetId == 1) {
                        temp.setAction(30);
                        temp.coins = 20;
                    } else {
                        temp.setAction(57);
                    }
                    result = true;
                    // Both outcomes for kind 11 also reset attackPower2 to 0.
                    temp.attackPower2 = 0;
                } else if (temp.kind == 12 && temp.action == 1) {
                    Game.playMusicTrack(9);
                    temp.setAction(0);
                    result = true;
                } else if ((this.kind == 12 && this.action == 0) || (this.kind == 4 && this.action == 54)) {
                    if (temp.kind == 22 && temp.action == 18) {
                        temp.setAction(13);
                        result = true;
                    }
                    if (temp.kind == 22 && temp.action == 4) {
                        temp.setAction(14);
                        result = true;
                    }
                }
            }
            j++;
        }
        return result;
    }

    // Outcode of a point against a box, for line clipping.
    private static int computeOutcode(int x, int y, int left, int bottom, int right, int top) {
        // Bit 1 means above top, 2 below bottom, 4 right of right and 8 left of left. Example:
        // with box 0,0,10,10, the point (12, -3) gets 2 | 4 = 6.
        int code = 0;
        if (y > top) {
            code = 1;
        }
        if (y < bottom) {
            code |= 2;
        }
        if (x > right) {
            code |= 4;
        }
        if (x < left) {
            return code | 8;
        }
        return code;
    }

    private void updateBehavior2() {
        int x0;
        int y0;
        int x1;
        int y1;
        int left;
        int bottom;
        int right;
        int top;
        int outcode;
        this.getBounds();
        switch(this.action) {
            case 0: {
                // Clip the projectile's path from its last to its current position against the hit box.
                if (Game.projectile != null && (Game.projectile.flags & 128) == 0) {
                    // The start point is the projectile's fixed position advanced by its velocity
                    // and shifted to pixels; the end point is its pixel position.
                    x0 = Game.projectile.fixedX + Game.projectile.velX >> 8;
                    y0 = Game.projectile.fixedY + Game.projectile.velY >> 8;
                    x1 = Game.projectile.posX;
                    y1 = Game.projectile.posY;
                    left = this.hitBox[0];
                    bottom = this.hitBox[1];
                    right = this.hitBox[2];
                    top = this.hitBox[3];
                    int outcode0 = Actor.computeOutcode(x0, y0, left, bottom, right, top);
                    outcode = Actor.computeOutcode(x1, y1, left, bottom, right, top);
                    boolean accept = false;
                    while (true) {
                        // Both codes zero means the segment lies inside the box and is a hit. A
                        // shared bit means both ends are outside the same edge, so there is no
                        // hit.
                        if ((outcode0 | outcode) == 0) {
                            accept = true;
                            break;
                        }
                        if ((outcode0 & outcode) != 0) break;
                        // Moves one outside endpoint onto the crossed edge by similar triangles.
                        // The divisor is never zero: only one end can be past that edge, so the
                        // coordinates differ. Example: (0,20) to (10,0) against top 10 gives x = 0
                        // + 10 * (10 - 20) / (0 - 20) = 5, y = 10.
                        int outcodeOut = outcode0 != 0 ? outcode0 : outcode;
                        int x = 0;
                        int y = 0;
                        if ((outcodeOut & 1) != 0) {
                            x = x0 + (x1 - x0) * (top - y0) / (y1 - y0);
                            y = top;
                        } else if ((outcodeOut & 2) != 0) {
                            x = x0 + (x1 - x0) * (bottom - y0) / (y1 - y0);
                            y = bottom;
                        } else if ((outcodeOut & 4) != 0) {
                            y = y0 + (y1 - y0) * (right - x0) / (x1 - x0);
                            x = right;
                        } else if ((outcodeOut & 8) != 0) {
                            y = y0 + (y1 - y0) * (left - x0) / (x1 - x0);
                            x = left;
                        }
                        // Only the endpoint that was moved gets a new code, so each pass clips one
                        // edge until accept or reject.
                        if (outcodeOut == outcode0) {
                            x0 = x;
                            y0 = y;
                            outcode0 = Actor.computeOutcode(x0, y0, left, bottom, right, top);
                            continue;
                        }
                        x1 = x;
                        y1 = y;
                        outcode = Actor.computeOutcode(x1, y1, left, bottom, right, top);
                    }
                    if (accept) {
                        // On a hit the projectile goes to action 12 with a frame taken from the
                        // shared angle.
                        Game.projectile.setAction(12);
                        Game.projectile.frame = (Actor.angle - 30 + 10) / 20;
                    }
                }
                // Then falls into the shared overlap checks of actions 2 and 3.
                this.assignNearbyTasks();
                // falls through
            }
            case 2:
            case 3: {
                // Because of short-circuiting, cooldownTimer grows by 6 only while the player
                // overlaps, and then it is clamped. Example: maxCharge 100 and timer 98 gives 104,
                // which is clamped to 100.
                if (Actor.intersects(this.bounds, Game.player.bounds) && (Actor.cooldownTimer += 6) > Game.maxCharge) {
                    Actor.cooldownTimer = Game.maxCharge;
                }
                // Only action 3 hurts. Players in action 58 are skipped, and resolveStacking runs
                // before event 4 is sent.
                if (this.action == 3 && Game.player.action != 58 && Actor.intersects(this.hitBox, Game.player.bounds)) {
                    this.resolveStacking();
                    Game.player.onEvent(4, 0, 0, this);
                }
                // Action 3 moves on to 8 when the player's linked kind-22 target in action 7
                // touches the hit box.
                if (this.action == 3 && Game.player.target != null && Game.player.target.kind == 22 && Game.player.target.action == 7 && Actor.intersects(this.hitBox, Game.player.target.bounds)) {
                    this.setAction(8);
                    break;
                }
                break;
            }
            case 1: {
                break;
            }
            case 4: {
                // Needs canAttackPlayer and overlap with the player's hit box. Then it falls at
                // 2560 with turnRate 0x200 and flag bit 16 in action 5; a positive coins value
                // also makes the camera follow its sprite and resets the player's action to 0.
                if (!this.canAttackPlayer() || !Actor.intersects(Game.player.hitBox, this.bounds)) break;
                this.velY = 2560;
                this.turnRate = 0x200;
                this.flags |= 0x10;
                this.setAction(5);
                if (this.coins <= 0) break;
                Game.followSprite(Game.spriteFor(this.coins));
                Game.player.setAction(0);
                break;
            }
            case 5: {
                if (this.assignNearbyTasks()) {
                    Game.removeActor(this);
                    break;
                }
                // Tiles are 24 pixels; a tile value of 20 or more stops the fall and snaps posY
                // down to a tile edge (53 becomes 48) before removal.
                if (Game.tileAt(this.posX / 24, this.posY / 24) >= 20) {
                    this.velY = 0;
                    this.posY = this.posY / 24 * 24;
                    Game.removeActor(this);
                    break;
                }
                break;
            }
            case 8: {
                // Action 8 waits for its animation to finish, then enters action 9, which does
                // nothing.
                if (!this.isAtLastFrame()) break;
                this.setAction(9);
                break;
            }
            case 9: {
                break;
            }
            case 10: {
                // Falls at scroll speed plus 12288 until it reaches groundY + baseY2, then moves
                // with the scroll in action 11.
                this.velY = Game.scrollSpeed + 12288;
                if (this.posY < Game.groundY + this.baseY2) break;
                this.velY = Game.scrollSpeed;
                this.setAction(11);
                break;
            }
            case 11: {
                if (this.hitBox[0] != this.hitBox[2] && Actor.intersects(Game.player.bounds, this.hitBox)) {
                    Game.player.onEvent(38, 0, 0, this);
                }
                this.velY = Game.scrollSpeed;
                if (!this.isAtLastFrame()) break;
                this.setAction(12);
                break;
            }
            case 12: {
                if (this.hitBox[0] != this.hitBox[2] && Actor.intersects(Game.player.bounds, this.hitBox)) {
                    Game.player.onEvent(38, 0, 0, this);
                }
                this.velY = 0;
                this.velX = 0;
                // Stays idle while in range and is removed once it leaves.
                if (this.isInRange()) break;
                Game.removeActor(this);
                break;
            }
            case 13: {
                if (this.isInRange()) {
                    // Holds at the ground offset while in range; when the animation ends it sits
                    // exactly on groundY and restarts the fall of action 10.
                    this.posY = Game.groundY + this.baseY2;
                }
                if (!this.isAtLastFrame()) break;
                this.posY = Game.groundY;
                this.setAction(10);
                break;
            }
            case 14: {
                if (Game.focus == null) break;
                // Mode 1 moves 2560 against the scroll while the focus's bounds[1] lies below the
                // player's posY; otherwise it moves 2560 with it.
                if (Game.focus.bounds[1] > Game.player.posY && Actor.spawnCount == 1) {
                    this.velY = Game.scrollSpeed - 2560;
                } else {
                    this.velY = Game.scrollSpeed + 2560;
                }
                // Mode 0 stops at groundY + baseY2. Mode 1 stops within 6 pixels of the aim point
                // on either axis, since the bounds of ±7 are strict. Mode 2 never stops here.
                if (this.posY >= Game.groundY + this.baseY2 && Actor.spawnCount == 0
                        || (this.posY > this.hitTimer - 7 && this.posY < this.hitTimer + 7 || this.posX > this.attackTimer - 7 && this.posX < this.attackTimer + 7) && Actor.spawnCount == 1) {
                    this.velX = 0;
                    this.velY = Game.scrollSpeed;
                    this.setAction(11);
                }
                break;
            }
            case 15: {
                // Reset to 301 on every update of action 15.
                this.actionTimer2 = 301;
                if (Actor.spawnCount == 1) {
                    if (!this.initialized) {
                        // On the first mode-1 update the aim point is the centre of the player's
                        // bounds, for example (100 + 120) >> 1 = 110. Later, hitTimer drifts by
                        // scrollSpeed so the point moves with the scroll.
                        this.posX = this.attackTimer = Game.player.bounds[0] + Game.player.bounds[2] >> 1;
                        this.posY = this.hitTimer = Game.player.bounds[1] + Game.player.bounds[3] >> 1;
                        this.initialized = true;
                    } else {
                        this.hitTimer -= Game.scrollSpeed;
                        this.velY = Game.scrollSpeed;
                    }
                } else if (this.isInRange() || Actor.spawnCount == 0) {
                    this.posY = Game.groundY + this.baseY2;
                }
                if (!this.isAtLastFrame()) break;
                // 0xA00 is 2560, the vertical speed used in action 14, so velX = 2560 * dx / dy
                // keeps the path on a straight line. Example: dx 30 and dy 60 give 1280. A zero dy
                // skips the division and leaves velX unchanged.
                if (Game.focus.bounds[1] - this.posY != 0) {
                    if (Actor.spawnCount == 0) {
                        this.velX = 0xA00 * (Game.focus.bounds[2] - this.posX) / (Game.focus.bounds[1] - this.posY);
                    } else {
                        this.velX = 0xA00 * (Game.focus.bounds[2] - this.attackTimer) / (Game.focus.bounds[1] - this.posY);
                    }
                }
                if (Actor.spawnCount == 1) {
                    // Mode 1 keeps the size but forces the sign toward the player: positive when
                    // the focus lies left of the player's posX.
                    this.velX = Game.focus.bounds[2] < Game.player.posX ? Math.abs(this.velX) : -Math.abs(this.velX);
                }
                // Then it jumps to the focus point, puts the focus in action 5 for mode 1 or
                // action 2 otherwise, and starts moving in action 14.
                this.posX = Game.focus.bounds[2];
                this.posY = Game.focus.bounds[1];
                if (Actor.spawnCount == 1) {
                    Game.focus.setAction(5);
                } else {
                    Game.focus.setAction(2);
                }
                this.setAction(14);
                break;
            }
            case 16: {
                if (Actor.intersects(Game.player.bounds, this.bounds)) {
                    // Sends event 38 to the player on any overlap with bounds, not hitBox, and is
                    // removed once out of range.
                    Game.player.onEvent(38, 0, 0, this);
                }
                if (this.isInRange()) break;
                Game.removeActor(this);
                break;
            }
            default:
                break;
        }
    }
}
