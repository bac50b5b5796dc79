/*
 * Holds the per-frame state of one game actor and two state machines, updateState4 and
 * updateEntity, that run an encounter against GameView.player by switching on the action code.
 * Each update refreshes the bounds with getBounds, publishes the actor in the static activeActor,
 * then handles the current action, usually moving to the next one once isAtLastFrame reports the
 * animation finished. The static projectile is shared scratch space: every spawnProjectile call is
 * followed by setting its facing, position and motion and handing it to GameView.addActor. The
 * static holdCounter is the key-press meter shared by both combo helpers and the grab sequence.
 */
package app.core;

public final class Actor {

    /**
     * Set to posX << 8 for spawned projectiles, so it is the position with 8 fractional bits;
     * fixedY matches posY the same way.
     */
    public int fixedX;
    private int fixedY;
    public int flags;
    /**
     * Starts at -1 and is read in action 8 to choose whether the jump homes on the target or on
     * the player.
     */
    private int prevAction = -1;
    public int action = -1;
    public int frame;
    public int health;


    /**
     * Index 0 and 2 are used as the horizontal edges and index 3 as the lower edge; tile lookups
     * divide these by the 24-unit tile size.
     */
    public int[] bounds;
    /**
     * Elements 0 and 1 are used as the spawn point for projectiles fired from this actor.
     */
    public int[] hitBox;
    public int[] hitBox2;
    private boolean checked;


    public Sprite sprite;
    /**
     * Attached child actor; it is moved to this actor's position each frame and set to null to
     * detach it.
     */
    public Actor partner;
    /**
     * Resolved once from the id in coins, and its posX becomes the home x in phase.
     */
    public Actor target;
    /**
     * Velocities carry 8 fractional bits: posX + (velX >> 8) is the next position, so 2048 means 8
     * units per step.
     */
    public int velX;
    public int velY;
    private int accX;
    private int turnRate;
    public int posX;
    public int posY;
    public boolean facingLeft;
    public int level;
    public int kind;
    public int actionTimer2;
    public int attackPower2;
    public int timer;
    private int phase;
    public int duration;
    /**
     * Id looked up through GameView.findActorById to link the target; -1 means no link, and
     * updateState4 then does nothing.
     */
    public int coins;
    private int altTargetId;
    /**
     * In updateState4 it counts the remaining passes of the 6/7 slide; in updateEntity a value of
     * 1 selects the drop-attack walk.
     */
    public int delay;
    private int attackKind;
    public static int[] bonusScores;
    public static Actor selected;
    /**
     * Always the most recently spawned projectile; actions 10 and 11 keep moving it with this
     * actor.
     */
    public static Actor projectile;

    /**
     * Assigned this at the start of each update and cleared when an encounter ends in actions 17
     * and 27.
     */
    public static Actor activeActor;
    public static boolean active;

    private static boolean triggered;
    private static boolean armed;

    public static final int[] animationTable = {0, 1, 2, 3, 4, 2, 5, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 11, 17, 18, 22, 23, 24, 11, 25, 26, 27, 28, 29, 30, 27, 27, 23, 7, 32, 33, 21, -1, -1, -1};
    public static int lockTimer;
    /**
     * Meter for the grab sequence: action 18 starts it at 20 and action 19 acts on it reaching 0
     * or 40.
     */
    public static int holdCounter;
    /**
     * Counts repeats of action 36 while delay is 1, from 0 up to 2.
     */
    private int aiState = 0;
    /**
     * Records the player's posY the first time active is seen, and is restored into posY when the
     * fall of action 37 ends.
     */
    private int heading = 0;
    private static int phase2 = 0;


    // Counts key presses while the player is in one of the held states; true once the count reaches 40.
    private static boolean updateComboHit(int keyMask) {
        // Only actions 137, 114 and 152 fill the meter; any other action resets it, so a count
        // never carries over between holds.
        if (GameView.player.action != 137 && GameView.player.action != 114 && GameView.player.action != 152) {
            holdCounter = 0;
            return false;
        }

        if (GameView.isKeyHeld(keyMask)) {
            // Worked example: from the 20 set by action 18, three held frames at +8 reach 44 and
            // return true; twenty frames without the key drain it to 0.
            holdCounter += (GameView.player.action == 152 && GameView.player.target == null) ? 5 : 8;
        } else {
            --holdCounter;
        }
        // The decrement never takes the meter below zero, so idle frames cannot build a deficit.
        if (holdCounter < 0) {
            holdCounter = 0;
        }
        if (holdCounter >= 40) {
            return true;
        }
        return false;
    }

    /**
     * Same meter with a fixed step of 8 and no action check; it shares holdCounter, so calls to
     * either helper affect the other.
     */
    private static boolean updateComboStreak(int keyMask) {
        if (GameView.isKeyHeld(keyMask)) {
            holdCounter += 8;
        } else {
            --holdCounter;
        }
        if (holdCounter < 0) {
            holdCounter = 0;
        }
        if (holdCounter >= 40) {
            return true;
        }
        return false;
    }


    // Creates the attached partner if needed and moves it to the given place.
    private void spawnChild(int animIdx, boolean flipX, int x, int y) {
        // A child is created only when none exists, so repeated calls just move the existing one;
        // the next lines rely on createChild having assigned partner.
        if (partner == null) {
            createChild(8, 8, animIdx, actionTimer2 - 1);
        }
        partner.facingLeft = flipX;
        partner.posX = x;
        partner.posY = y;
    }


    /**
     * Same as spawnChild but passes 12, 12 instead of 8, 8 to createChild.
     */
    private void spawnSentinel(int animIdx, boolean flipX, int x, int y) {
        if (partner == null) {
            createChild(12, 12, animIdx, actionTimer2 - 1);
        }
        partner.facingLeft = flipX;
        partner.posX = x;
        partner.posY = y;
    }


    private void updateState4() {
        // The link is made once: when target is null, coins must name an actor, because
        // target.posX is read right away as the home x.
        if (target == null) {
            if (coins == -1) {
                return;
            }

            setLink(GameView.findActorById(coins));
            phase = target.posX;
        }
        // Bounds must be current before the tile and intersects checks below.
        getBounds();
        activeActor = this;
        switch (action) {
            case 1: {
                // Idle: keep turning to face the player and count timer down; an attackPower2 of
                // exactly 900 keeps the actor idle.
                if (!isFacing(GameView.player)) {
                    facingLeft = !facingLeft;
                }
                tryCounterAttack();
                if (timer-- <= 0 && attackPower2 != 900) {
                    facingLeft = phase < posX;
                    setAction(4);
                }
                break;
            }
            case 2: {
                altTargetId = attackPower2;
                if (isAtLastFrame()) {
                    // A value under 90 starts the grab (action 18) and turns the player to face
                    // this actor; otherwise the actor walks home.
                    if (attackPower2 < 90) {
                        if (!isFacing(GameView.player)) {
                            facingLeft = !facingLeft;
                        }
                        GameView.player.facingLeft = !facingLeft;
                        setAction(18);
                    } else {
                        facingLeft = phase < posX;
                        setAction(4);
                    }
                }
                break;
            }
            case 3: {
                if (isAtLastFrame()) {
                    timer = 25;
                    setAction(1);
                }
                break;
            }
            case 4: {
                // 2048 >> 8 moves 8 units per step. Example: posX 100 and phase 103 give |108-103|
                // = 5 > 3, so posX snaps to 103 and action 5 begins.
                velX = facingLeft ? -2048 : 2048;
                // stop once the next step would overshoot the target position
                if (Math.abs(posX + (velX >> 8) - phase) > Math.abs(posX - phase)) {
                    posX = phase;
                    int targetPosX = posX;
                    boolean useBounds = facingLeft;
                    posX = targetPosX;
                    posY -= 120;
                    setAction(5);
                }
                break;
            }
            case 5: {
                turnRate = 0;
                accX = 0;
                velY = 0;
                velX = 0;
                if (isAtLastFrame()) {
                    // Offsets 90 units toward the facing side. An attackPower2 under 450 picks
                    // action 7, which also attaches child animation 2.
                    posX += (facingLeft ? -90 : 90);
                    posY = posY;
                    timer = 15;
                    // delay sets how many slide passes run before the jump in action 8.
                    delay = GameView.randomRange(1, 3);
                    setAction(attackPower2 < 450 ? 7 : 6);
                    if (action == 7) {
                        spawnChild(2, facingLeft, posX, posY);
                    }
                }
                break;
            }
            case 6:
            case 7: {
                turnRate = 0;
                accX = 0;
                velY = 0;
                velX = 0;
                // Slides 12 units per frame toward the facing side, only while the tile at the
                // leading edge is numbered below 12.
                if (facingLeft) {
                    if (GameView.tileAt(bounds[0] / 24, posY / 24) < 12) {
                        posX -= 12;
                    }
                } else if (GameView.tileAt(bounds[2] / 24, posY / 24) < 12) {
                    posX += 12;
                }
                // After 15 frames the child is dropped. While delay stays non-zero the actor steps
                // 90 units back and goes through action 9, which turns it and slides again; at
                // zero it turns and jumps.
                if (timer-- <= 0) {
                    partner = null;
                    if (--delay == 0) {
                        facingLeft = !facingLeft;
                        setAction(8);
                        break;
                    }
                    posX += (facingLeft ? 90 : -90);
                    posY = posY;
                    timer = 15;
                    setAction(9);
                    break;
                }
                break;
            }
            case 8: {
                turnRate = 1536;
                // Launch velocities are applied only on frame 1 and only when health is 0.
                if (frame == 1 && health == 0) {
                    velX = facingLeft ? -3328 : 3328;
                    velY = -4352;
                }
                // The horizontal speed is cut once the next step would pass the chosen x, so the
                // jump never flies past its mark.
                int n9 = prevAction == 7 ? target.posX : GameView.player.posX;
                if (Math.abs(posX + (velX >> 8) - n9) > Math.abs(posX - n9)) {
                    velX = 0;
                }
                if (isAtLastFrame()) {
                    // Landing uses the same attackPower2 split as the slide: under 450 picks the
                    // child-carrying action 11.
                    setAction(attackPower2 < 450 ? 11 : 10);
                    if (action == 11) {
                        spawnChild(3, facingLeft, posX, posY);
                    }
                }
                break;
            }
            case 9: {
                turnRate = 0;
                accX = 0;
                velY = 0;
                velX = 0;
                if (isAtLastFrame()) {
                    facingLeft = !facingLeft;
                    posX += (facingLeft ? -90 : 90);
                    posY = posY;
                    setAction(attackPower2 < 450 ? 7 : 6);
                    if (action == 7) {
                        spawnChild(2, facingLeft, posX, posY);
                    }
                }
                break;
            }
            case 11: {
                // Action 11 keeps its child attached each frame and then shares action 10's logic.
                spawnChild(3, facingLeft, posX, posY);
            }
            // falls through
            case 10: {
                turnRate = 1536;
                // Action 11 homes on the target's x and action 10 on the player's.
                int n10 = action == 11 ? target.posX : GameView.player.posX;
                if (Math.abs(posX + (velX >> 8) - n10) > Math.abs(posX - n10)) {
                    velX = 0;
                }
                // Touching the player during the fall sends event 4 to the player.
                if (intersects(GameView.player.bounds, bounds)) {
                    GameView.player.onEvent(4, 0, 0, this);
                }
                if (projectile != null) {
                    projectile.posX = posX;
                    projectile.posY = posY;
                }
                // landed on solid ground within the next two tiles
                if (GameView.tileAt(posX / 24, posY / 24) >= 18 || GameView.tileAt(posX / 24, posY / 24 + 1) >= 18 || GameView.tileAt(posX / 24, posY / 24 + 2) >= 18) {
                    if (GameView.tileAt(posX / 24, posY / 24) < 18) {
                        if (GameView.tileAt(posX / 24, posY / 24 + 1) >= 18) {
                            posY += 24;
                        } else if (GameView.tileAt(posX / 24, posY / 24 + 2) >= 18) {
                            posY += 48;
                        }
                    }
                    // Puts posY one unit past the tile boundary so it rests on the row found.
                    posY = posY / 24 * 24 + 1;
                    turnRate = 0;
                    accX = 0;
                    velY = 0;
                    velX = 0;
                    // Action 11 detaches its child and spawns two projectiles at the landing
                    // point, one facing each way.
                    if (action == 11) {
                        partner = null;
                        spawnProjectile(8, 8, 4, 201);
                        projectile.facingLeft = false;
                        projectile.fixedX = posX << 8;
                        projectile.fixedY = posY << 8;
                        projectile.posX = posX;
                        projectile.posY = posY;
                        Actor actor = projectile;

                        actor.turnRate = 0;
                        actor.accX = 0;
                        actor.velY = 0;
                        actor.velX = 0;
                        projectile.getBounds();
                        GameView.addActor(projectile);

                        spawnProjectile(8, 8, 4, 201);
                        projectile.facingLeft = true;
                        projectile.fixedX = posX << 8;
                        projectile.fixedY = posY << 8;
                        projectile.posX = posX;
                        projectile.posY = posY;
                        actor = projectile;

                        actor.turnRate = 0;
                        actor.accX = 0;
                        actor.velY = 0;
                        actor.velX = 0;
                        projectile.getBounds();
                        GameView.addActor(projectile);
                    }
                    setAction(14);
                }
                break;
            }
            case 14: {
                tryCounterAttack();
                if (isAtLastFrame()) {
                    facingLeft = phase < posX;
                    setAction(4);
                }
                break;
            }
            case 16: {
                // Zeroes attackPower2, then on the last frame moves to 17, calls resetAttack and
                // sets phase2 to 2.
                attackPower2 = 0;
                if (isAtLastFrame()) {
                    setAction(17);
                    Actor.resetAttack();
                    phase2 = 2;
                }
                break;
            }
            case 17: {
                // Flag 32 makes this spawn happen once. The projectile is mirrored across this
                // actor from the player: posX 200 with the player at 170 gives 230.
                if ((flags & 32) == 0) {
                    activeActor = null;
                    flags |= 64;
                    flags |= 32;
                    spawnProjectile(16, 16, 11, 201);
                    projectile.facingLeft = false;
                    projectile.posX = posX + (posX - GameView.player.posX);
                    projectile.posY = posY - 40;
                    Actor actor = projectile;

                    actor.turnRate = 0;
                    actor.accX = 0;
                    actor.velY = 0;
                    actor.velX = 0;
                    projectile.getBounds();
                    GameView.addActor(projectile);
                }
                break;
            }
            case 18: {
                if (isAtLastFrame()) {
                    // The grab starts: the player is turned to face this actor, put in action 152
                    // and stopped, and the meter is set to 20.
                    setAction(19);
                    if (!GameView.player.isFacing(this)) {
                        GameView.player.facingLeft = !GameView.player.facingLeft;
                    }
                    GameView.player.setAction(152);
                    Actor actor = GameView.player;

                    actor.accX = 0;
                    actor.velY = 0;
                    actor.velX = 0;
                    spawnEffect(17, 35);
                    holdCounter = 20;
                }
                break;
            }
            case 19: {
                // If the meter drains to 0, the player is pulled toward this actor at 4096 (16
                // units per step), and contact sends event 4 and moves to action 21.
                if (holdCounter == 0) {
                    if (partner != null) {
                        flushChild();
                    }
                    GameView.player.velX = posX > GameView.player.posX ? 4096 : -4096;
                    if (Actor.intersects(bounds, GameView.player.bounds)) {
                        setAction(21);
                        GameView.player.onEvent(4, 0, 0, this);
                        Actor actor = GameView.player;

                        actor.accX = 0;
                        actor.velY = 0;
                        actor.velX = 0;
                    }
                    break;

                }
                // Filling the meter to 40 with this key mask breaks the grab: action 20 and
                // startCharge(4).
                if (Actor.updateComboHit(65568)) {
                    setAction(20);
                    startCharge(4);
                }
                break;
            }
            case 20: {
                if (partner != null) {
                    flushChild();
                }
                // Moves toward the player at 16 units per step; on contact the player goes to
                // action 57 and this actor to action 16.
                velX = posX > GameView.player.posX ? -4096 : 4096;
                if (intersects(bounds, GameView.player.bounds)) {
                    resetPlayer();
                    velX = 0;
                    setAction(16);
                    GameView.player.setAction(57);
                }
                break;
            }
            case 21: {
                if (isAtLastFrame()) {
                    // Walks back toward the home x after the hit.
                    facingLeft = phase < posX;
                    setAction(4);
                }
                break;
            }
            case 23: {
                if (isAtLastFrame()) {
                    setAction(1);
                }
                break;
            }
            default:
                break;
        }
    }

    private void updateEntity() {
        int i;


        // Flag 16 is set on every update while isInRange holds and is cleared again at the end of
        // action 27.
        if (isInRange()) {
            flags |= 16;
        }
        getBounds();
        activeActor = this;
        // The child is removed as soon as its animation has finished.
        if (partner != null && partner.isAtLastFrame()) {
            flushChild();
        }


        // Caps the falling speed at 5120, that is 20 units per step.
        if (velY > 5120) {
            velY = 5120;
        }
        // heading is captured only once, the first time active is true while it is still 0.
        if (heading == 0 && active) {
            heading = GameView.player.posY;
        }
        boolean blocked = false;
        // Scans the overlapping kind-4 actors. One in action 71 starts the fall of action 37 and
        // saves posY in duration. Otherwise blocked is set when the actor faces left with its
        // right edge left of theirs, or faces right with its left edge right of theirs.
        for (i = 0; i < GameView.actorCount; ++i) {
            if (GameView.actors[i].kind != 4 || !Actor.intersects(GameView.actors[i].bounds, bounds)) {
                continue;
            }
            if (GameView.actors[i].action == 71 && action != 37) {
                duration = posY;
                setAction(37);
                velY = 2560;
                turnRate = 1536;
                accX = 0;
                velX = 0;
                continue;
            }
            if (GameView.actors[i].action == 71 || (!facingLeft || bounds[2] >= GameView.actors[i].bounds[2]) && (facingLeft || bounds[0] <= GameView.actors[i].bounds[0])) {
                continue;
            }
            blocked = true;
        }

        switch (action) {
            case 24: {
                // phase 0 sends the actor walking (action 33); action 38 sets phase to 1 after a
                // fall.
                if (phase == 0) {
                    setAction(33);
                    break;
                }

                if (!isFacing(GameView.player)) {
                    facingLeft = !facingLeft;
                }
                tryCounterAttack();
                // Each multiple of 10 alternates the attacks by the parity of timer/10. Example: 9
                // from action 38 becomes 10, giving 29 and 15; action 29 counts down to 10 and
                // moves to 30, which rounds to 10; 11 to 20 here then gives 31.
                timer++;
                if (timer % 10 == 0) {
                    if (timer / 10 % 2 == 1) {
                        setAction(29);
                    } else {
                        setAction(31);
                    }
                    timer += 5;
                    break;
                }
                break;
            }
            case 25: {
                velX = facingLeft ? -2304 : 2304;
                // Walks 9 units per step. Once phase is 1 and the actor leaves range, posY is
                // restored from duration, the actor turns and phase returns to 0.
                if (phase == 1 && !isInRange()) {
                    posY = duration;
                    facingLeft = !facingLeft;
                    phase = 0;
                    altTargetId = attackPower2;
                    if (delay == 1) {
                        aiState = 0;
                        break;
                    }
                    break;
                }
                // Blocked while in range, with delay 0, it turns and plays action 36.
                if (phase == 0 && blocked && isInRange() && delay == 0) {
                    facingLeft = !facingLeft;
                    velX = 0;
                    setAction(36);
                    break;
                }
                // On the drop-attack walk it stops within 8 units of GameView.floorY + 120 to
                // begin the drops.
                if (phase == 0 && delay == 1 && attackKind == 0 && posX >= GameView.floorY + 120 - 8 && posX <= GameView.floorY + 120 + 8) {
                    velX = 0;
                    setAction(34);
                    break;
                }
                // After drops, attackKind is non-zero, and the walk continues until a tile
                // numbered 20 lies ahead of the lower edge.
                if (phase == 0 && delay == 1 && attackKind != 0) {
                    if (facingLeft) {
                        if (GameView.tileAt(bounds[0] / 24, bounds[3] / 24 - 1) == 20) {
                            setAction(36);
                            velX = 0;
                            attackKind = 0;
                            break;
                        }
                    } else if (GameView.tileAt(bounds[2] / 24, bounds[3] / 24 - 1) == 20) {
                        setAction(36);
                        velX = 0;
                        attackKind = 0;
                        break;
                    }
                }
                break;
            }
            case 26: {
                if (isAtLastFrame()) {
                    setAction(24);
                    // Rounds timer down to a multiple of 10 so the cycle in action 24 restarts
                    // cleanly.
                    timer -= timer % 10;
                }
                break;
            }
            case 27: {
                // On frame 1: one projectile mirrored across this actor from the player and one 80
                // units above the player.
                if (frame == 1) {
                    resetPlayer();
                    phase2 = 2;
                    spawnProjectile(16, 16, 0, 201);
                    projectile.facingLeft = false;
                    projectile.fixedX = hitBox[0] << 8;
                    projectile.fixedY = hitBox[1] << 8;
                    projectile.posX = posX + (posX - GameView.player.posX);
                    projectile.posY = posY - 40;
                    Actor actor = projectile;

                    actor.turnRate = 0;
                    actor.velY = 0;
                    actor.accX = 0;
                    actor.velX = 0;
                    projectile.getBounds();
                    GameView.addActor(projectile);

                    spawnProjectile(14, 14, 28, 201);
                    projectile.facingLeft = true;
                    projectile.fixedX = GameView.player.posX << 8;
                    projectile.fixedY = GameView.player.posY - 80 << 8;
                    projectile.posX = GameView.player.posX;
                    projectile.posY = GameView.player.posY - 80;
                    actor = projectile;

                    actor.turnRate = 0;
                    actor.velY = 0;
                    actor.accX = 0;
                    actor.velX = 0;
                    GameView.addActor(projectile);
                }
                // Ends the encounter: clears activeActor, sets flag 64 and clears flag 16.
                if (isAtLastFrame()) {
                    activeActor = null;
                    flags |= 64;
                    flags &= 0xFFFFFFEF;
                }
                break;
            }
            case 29:
            case 31: {
                tryCounterAttack();
                if (partner == null) {
                    // Action 29 attaches child animation 12 and action 31 animation 13.
                    createChild(8, 8, action == 29 ? 12 : 13, actionTimer2 - 1);
                }
                partner.facingLeft = facingLeft;
                partner.posX = posX;
                partner.posY = posY;
                // Counts timer down to the next multiple of 10, then moves to 30 or 32.
                if (--timer % 10 == 0 && (action == 29 || action == 31)) {
                    setAction(action + 1);
                    break;
                }
                break;
            }
            case 30:
            case 32: {
                // Fires a horizontal projectile from the hitBox point at 3072, that is 12 units
                // per step, and returns to action 24.
                if (isAtLastFrame()) {
                    setAction(24);
                    timer -= timer % 10;
                    spawnProjectile(16, 16, 21, 201);
                    projectile.facingLeft = facingLeft;
                    projectile.fixedX = hitBox[0] << 8;
                    projectile.fixedY = hitBox[1] << 8;
                    projectile.posX = hitBox[0];
                    projectile.posY = hitBox[1];
                    Actor actor = projectile;

                    actor.turnRate = 0;
                    actor.accX = 0;
                    actor.velY = 0;
                    projectile.velX = projectile.facingLeft ? -3072 : 3072;
                    projectile.getBounds();
                    GameView.addActor(projectile);
                }
                break;
            }
            case 33: {
                velX = facingLeft ? -2304 : 2304;
                // A tile numbered 20 ahead of the lower edge stops the walk and switches to action
                // 36.
                if (facingLeft) {
                    if (GameView.tileAt(bounds[0] / 24, bounds[3] / 24 - 1) == 20) {
                        setAction(36);
                        velX = 0;
                    }
                } else if (GameView.tileAt(bounds[2] / 24, bounds[3] / 24 - 1) == 20) {
                    setAction(36);
                    velX = 0;
                }
                // drop a projectile every sixth frame
                if (GameView.frameCounter % 6 == 0) {
                    spawnProjectile(16, 16, 20, 201);
                    projectile.facingLeft = false;
                    projectile.fixedX = hitBox[0] << 8;
                    projectile.fixedY = hitBox[1] << 8;
                    projectile.posX = hitBox[0];
                    projectile.posY = hitBox[1];
                    Actor actor = projectile;

                    actor.turnRate = 0;
                    actor.accX = 0;
                    actor.velX = 0;
                    projectile.velY = 3584;
                    projectile.getBounds();
                    GameView.addActor(projectile);
                    break;
                }
                break;
            }
            case 34: {
                // Attaches child animation 11 while winding up the drop.
                if (partner == null) {
                    createChild(8, 8, 11, actionTimer2 - 1);
                }
                partner.facingLeft = facingLeft;
                partner.posX = posX;
                partner.posY = posY;
                if (isAtLastFrame()) {
                    setAction(35);
                    break;
                }

                break;
            }
            case 35: {
                if (isAtLastFrame()) {
                    spawnProjectile(16, 16, 22, 201);
                    projectile.facingLeft = false;
                    projectile.fixedX = hitBox[0] << 8;
                    projectile.fixedY = hitBox[1] << 8;
                    projectile.posX = hitBox[0];
                    projectile.posY = hitBox[1];
                    Actor actor = projectile;

                    actor.turnRate = 0;
                    actor.accX = 0;
                    actor.velX = 0;
                    projectile.velY = 3584;
                    projectile.getBounds();
                    GameView.addActor(projectile);
                    // Counts drops: the limit is 2, or 3 when attackPower2 is under 300. Example:
                    // at 250, counts 1 and 2 repeat action 34 and count 3 ends the run.
                    ++attackKind;
                    if (attackKind < 2 + (attackPower2 < 300 ? 1 : 0)) {
                        setAction(34);
                    } else {
                        // Picks a random direction for the walk. attackKind is left non-zero so
                        // that action 25 waits for a tile numbered 20.
                        if (GameView.randomRange(0, 100) < 50) {
                            facingLeft = !facingLeft;
                        }
                        setAction(25);
                    }
                }
                break;
            }
            case 36: {
                if (isAtLastFrame()) {
                    // While delay is 1, the first two finishes only raise aiState; at 2 the else
                    // branch chooses action 33 above 600 attackPower2 or action 25 with delay 1,
                    // then turns.
                    if (aiState < 2 && delay == 1) {
                        ++aiState;
                    } else {
                        if (attackPower2 > 600) {
                            setAction(33);
                        } else {
                            setAction(25);
                            delay = 1;
                        }
                        facingLeft = !facingLeft;
                        aiState = 0;
                    }
                }
                break;
            }
            case 37: {
                // The fall ends only when the tile under the lower-right corner is 20, the lower
                // edge is below the player's top, and it is below GameView.groundY + 240.
                if (GameView.tileAt(bounds[2] / 24, bounds[3] / 24) != 20 || bounds[3] <= GameView.player.bounds[1] || bounds[3] <= GameView.groundY + 240) {
                    break;
                }
                setAction(38);
                velY = 0;
                turnRate = 0;
                posY = heading;
                phase = 1;
                break;
            }
            case 38: {
                if (!isAtLastFrame()) {
                    break;
                }
                // A timer of 9 makes the first increment in action 24 reach 10 and start an attack
                // at once.
                timer = 9;
                setAction(24);
                break;
            }
            default:
                break;
        }
    }


}
