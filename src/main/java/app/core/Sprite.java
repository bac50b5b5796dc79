/*
 * Runs the per-update behaviour of several enemy kinds as state machines keyed on the action
 * index, reading and moving the shared player sprite and scanning the actor list kept in GameView.
 * Each update method first checks whether to remove the sprite and whether updateHurt has taken
 * over, then runs a switch on action, then applies common steps: damage from the player's hitbox,
 * hazard overlap, pushing the player out of the body, and pushStateToParent. The sprite's box
 * arrays, velocities and timers are instance state. Static fields carry state across all sprites
 * in the same update loop: blocker, projectile, focusState, bossRetreat and bossDefeated.
 */
package app.core;

import javax.microedition.lcdui.Graphics;

/**
 * One sprite instance holds both movement state and the AI state for whichever update method
 * drives it; the player is also a Sprite, reached through GameView.player.
 */
public final class Sprite {
    public int type;
    public int flags;
    /**
     * Starts at -1, which no case in the update switches matches, so nothing runs in those
     * switches until setAction assigns a real state.
     */
    public int action = -1;
    public int frame;
    public int delay;
    /**
     * Read as [left, top, right, bottom]; a vertical centre is taken as (bounds[1] + bounds[3]) >>
     * 1, so top 40 and bottom 80 give 60.
     */
    public int[] bounds;
    /**
     * Same layout as bounds; when hitBox[0] equals hitBox[2] the box has zero width and every
     * attack check here skips it.
     */
    public int[] hitBox;
    private boolean loaded;
    public Sprite partner;
    public Sprite target;
    public Sprite child;
    public int velX;
    public int velY;
    private int accX;
    private int turnRate;
    public int posX;
    public int posY;
    /**
     * In updateCommandAi this holds the target x and hitTimer holds the target y; a targetIndex of
     * 0 means no target is set.
     */
    private int targetIndex = 0;
    private int hitTimer = 0;
    private boolean dying = false;
    public int attackPower = 10;
    public boolean facingLeft;
    public int deathTimer;
    public int holdState;
    public int pauseState;
    private int combatMode;
    public int health;
    private boolean chasing = false;
    public int timer;
    private int stuckCount;
    private int phase;
    public int hoverOffset;
    private int attackTimer;
    private int altTargetId;
    private int attackKind;
    /**
     * Set in boss action 10 and not cleared anywhere in this class, so it stays true for every
     * sprite once any boss reaches that state.
     */
    public static boolean bossDefeated = false;
    public static int[] sharedData;
    /**
     * Shared by every sprite: each createChild call is followed by reads of this field, so the
     * next call replaces whatever it held.
     */
    public static Sprite projectile;
    public static final int[] ANIMS = {0, 1, 2, 3, 4, 2, 5, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 11, 17, 18, 22, 23, 24,
            11, 25, 26, 27, 28, 29, 30, 27, 27, 23, 7, 32, 33, 21, -1, -1, -1};
    public static Graphics graphics;
    private static boolean isRideable;
    private static boolean isCorrupted;
    private static boolean isFrozen;
    public static int anchorX;
    public static int anchorY;
    /**
     * Written by updateAdvancedAI on every update, so with several such sprites only the last one
     * updated in a frame is kept.
     */
    public static Sprite blocker = null;
    public static int sharedTimer;
    public static int sharedLimit;
    public static int sharedCount;
    private static boolean enabledFlag = true;
    private static boolean lockedFlag = false;
    private static boolean haltedFlag = false;
    private boolean engaged = false;
    private int aimSteps = 10;
    /**
     * Boss camera phase shared by all sprites: action 3 sets it to 1, action 6 sets it to 2, and
     * the contact checks after the boss switch test for 0 and 2.
     */
    public static int focusState = 0;
    /**
     * While positive, boss action 3 snaps the boss onto its target's top-left corner instead of
     * steering toward it.
     */
    private static int followTimer = 0;
    /**
     * When true, the boss climbs in action 0 and freezes in action 3; it is cleared when the boss
     * is removed for leaving range.
     */
    private static boolean bossRetreat = false;

    /**
     * Basic monster: hovers to a height or follows the player vertically (0), recoils after a hit
     * (1 then 3), walks in and attacks when close (3 then 4), and dies (2). After an attack
     * finishes it is marked engaged, falls under gravity in action 0, and is removed by the first
     * check once isInRange fails.
     */
    private void updateMonsterAI() {
        // IF (MONSTER_IS_ENGAGED) AND (NOT_IN_RANGE)
        if (engaged && !isInRange()) {
            // Returns straight away so a removed sprite runs no more logic and pushes no state.
            GameView.removeActor(this);
            return;
        }

        // IF (UPDATE_HURT_STATE)
        if (updateHurt()) {
            // A true result means updateHurt has handled this update, so the switch and the damage
            // checks are skipped.
            return;
        }

        // SWITCH (ACTION_INDEX)
        switch (action) {
            case 0:
                // IF (CONTACTED_PLAYER)
                if (engaged) {
                    // APPLY_GRAVITY_TO_MONSTER
                    velX = 0;
                    // Accumulates each update with no cap here, so a monster that keeps falling
                    // keeps gaining vertical speed.
                    velY += 2048;

                // ELSE_IF (MONSTER_HAS_TARGET_POSITION)
                } else if (hoverOffset >= 0) {
                    // IF (MONSTER_NOT_YET_AT_TARGET)
                    if (Math.abs(posY - (GameView.cameraY + hoverOffset)) > 10) {
                        // APPLY_VERTICAL_FORCE
                        if (posY < GameView.cameraY + hoverOffset) {
                            velY += 2048;
                        } else if (posY > GameView.cameraY + hoverOffset) {
                            velY -= 2048;
                        }

                        // CALCULATE_HORIZONTAL_VELOCITY
                        if (GameView.cosFixed(phase) != 0) {
                            velX = ((GameView.scrollAngle - velY) * GameView.sinFixed(phase)) / GameView.cosFixed(phase);
                        }
                    } else {
                        // CLEAR_TARGET_STATE
                        velX = 0;
                        // Setting -1 moves later updates into the else branch that follows the
                        // player vertically.
                        hoverOffset = -1;
                    }

                // ELSE (CHASE_MONSTER_VERTICALLY_ALIGN_PLAYER)
                } else {
                    // IF (MONSTER_CENTER_ABOVE_PLAYER)
                    if (((bounds[1] + bounds[3]) >> 1) < GameView.player.bounds[1]) {
                        velY += 2048;

                    // ELSE_IF (MONSTER_CENTER_BELOW_PLAYER)
                    } else if (((bounds[1] + bounds[3]) >> 1) > GameView.player.bounds[3]) {
                        velY -= 2048;

                    // ELSE (START_ATTACK_LOGIC)
                    } else {
                        setAction(3);
                    }
                }
                break;

            case 1:
                // IF (MONSTER_HIT_ANIMATION_FINISHED)
                if (isAtLastFrame()) {
                    // START_NEXT_ACTION
                    timer = 10;
                    setAction(3);
                }
                break;

            case 2:
                // IF (MONSTER_REMOVED_AFTER_DEATH)
                if (updateDeath()) {
                    return;
                }
                break;

            case 3:
                // IF (RECOIL_TIMER_RUNNING)
                if (timer-- > 0) {
                    // TURN_TOWARDS_PLAYER
                    facingLeft = posX >= GameView.player.posX;

                    // IF (MONSTER_IN_LIQUID)
                    if (isSubmerged()) {
                        velX = 0;
                    } else {
                        // Moves away from the player: a monster left of the player gets -256, one
                        // on the right gets +256.
                        velX = posX < GameView.player.posX ? -256 : 256;
                    }
                    break;
                }

                facingLeft = posX < GameView.player.posX;

                // ADJUST_CHASE_DIRECTION
                if (bounds[2] < GameView.player.bounds[0]) {
                    velX = 256;
                } else if (bounds[0] > GameView.player.bounds[2]) {
                    velX = -256;
                }

                // CHASE_VERTICALLY
                if (bounds[1] < GameView.player.bounds[1]) {
                    velY += 2048;
                } else if (bounds[3] > GameView.player.bounds[3]) {
                    velY -= 2048;
                }

                // IF (PLAYER_CLOSE_ENOUGH)
                if ((Math.abs(posX - GameView.player.posX) < 60) && (Math.abs(posY - GameView.player.posY) < 100)) {
                    setAction(4);
                }
                break;

            case 4:
                velX = 0;
                // LUNGE_TOWARDS_PLAYER_AFTER_FRAME_5
                if (frame > 5) {
                    velX = (posX - GameView.player.posX < 0) ? 768 : -768;
                }
                facingLeft = posX >= GameView.player.posX;
                {
                    // The player is only hit while the monster's hitBox has width, so attack
                    // frames with a zero-width box do no damage.
                    boolean _skipHb = (hitBox[0] == hitBox[2]);
                    if (!_skipHb && intersects(GameView.player.bounds, hitBox)) {
                        GameView.player.onEvent(38, 0, 0, this);
                    }
                }
                // IF (MONSTER_ATTACK_FINISHED)
                if (isAtLastFrame()) {
                    // Marks the monster as spent: action 0 then only applies gravity, and the
                    // range check at the top can remove it.
                    engaged = true;
                    setAction(0);
                }
                break;
        }

        // IF (MONSTER_ALIVE) AND (NOT_ON_HAZARD)
        if ((health > 0) && !hasNearbyHazard()) {
            // IF (HIT_BY_PLAYER)
            if (checkHitPlayer()) {
                setAction(1);
            }
        } else {
            setAction(2);
        }

        // PUSH_PLAYER_OUT_OF_MONSTER
        separateFromPlayer();

        pushStateToParent(true);
    }

    /**
     * Flying attacker with an aiming descent (13 with attackKind of 2 or more), a climb back to
     * its hover height (15), vertical alignment (14), a melee attack (16), a hurt state (17) and
     * death (18). It also drives its child sprite each update and reports itself through the
     * static blocker.
     */
    private void updateAdvancedAI() {
        // IF (ENGAGED) AND (FAR_BELOW_PLAYER)
        if (engaged && ((posY - GameView.player.posY) > 180)) {
            GameView.removeActor(this);
            return;
        }

        // IF (UPDATE_HURT_STATE)
        if (updateHurt()) {
            return;
        }

        // SWITCH (ACTION_INDEX)
        switch (action) {
            // With attackKind of 2 or more, the sprite descends for attackTimer updates and then
            // climbs in action 15; the first aimSteps updates (10 at start) add an extra 768 on
            // top of scrollAngle.
            case 13:
                if (attackKind >= 2) {
                    // IF (TIMER_NOT_EXPIRED)
                    if (attackTimer-- > 0) {
                        // IF (AIM_STEPS_REMAINING)
                        if (aimSteps-- > 0) {
                            velY = GameView.scrollAngle - 768;
                            break;
                        }

                        velY = GameView.scrollAngle;
                        break;
                    }

                    setAction(15);
                    break;

                // ELSE_IF (CONTACTED_PLAYER)
                } else if (engaged) {
                    // APPLY_GRAVITY_TO_MONSTER
                    velX = 0;
                    velY += 2048;
                    break;
                }

                // CHASE_MONSTER_HORIZONTALLY
                if (bounds[2] < GameView.player.bounds[0]) {
                    velX = 256;
                } else if (bounds[0] > GameView.player.bounds[2]) {
                    velX = -256;
                }

                // CHASE_MONSTER_VERTICALLY
                if (bounds[1] < GameView.player.bounds[1]) {
                    velY += 2048;
                } else if (bounds[3] > GameView.player.bounds[3]) {
                    velY -= 2048;
                }

                // IF (MONSTER_ALIGNED_WITH_PLAYER)
                if (Math.abs(posY - GameView.player.posY) < 100) {
                    if (bounds[2] < GameView.player.bounds[0]) {
                        velX = -256;
                    } else if (bounds[0] > GameView.player.bounds[2]) {
                        velX = 256;
                    }

                    // IF (CLOSE_HORIZONTALLY) AND (NOT_OVERLAPPING)
                    if ((Math.abs(posX - GameView.player.posX) <= 10) && !intersects(bounds, GameView.player.bounds)) {
                        break;
                    }

                    setAction(16);
                    break;
                }
                break;

            case 14:
                // IF (MONSTER_CENTER_ABOVE_PLAYER)
                if (((bounds[1] + bounds[3]) >> 1) < GameView.player.bounds[1]) {
                    velY += 2048;

                // ELSE_IF (MONSTER_CENTER_BELOW_PLAYER)
                } else if (((bounds[1] + bounds[3]) >> 1) > GameView.player.bounds[3]) {
                    velY -= 2048;

                } else {
                    setAction(13);
                }
                break;

            case 15:
                // IF (BELOW_HOVER_POSITION)
                if (posY > GameView.cameraY + hoverOffset) {
                    // APPLY_STRONG_UPWARD_FORCE
                    velY -= 2560;

                } else {
                    setAction(14);
                    attackKind = 0;
                }
                {
                    // The hitbox stays live while climbing, so the player can still be hit on the
                    // way up.
                    boolean _skipHb = (hitBox[0] == hitBox[2]);
                    if (!_skipHb && intersects(GameView.player.bounds, hitBox)) {
                        GameView.player.onEvent(38, 0, 0, this);
                    }
                }
                break;

            case 16:
                // Releases the partner link when the melee attack starts.
                partner = null;
                // STOP_MONSTER_MOVEMENT
                velX = 0;
                facingLeft = posX >= GameView.player.posX;
                {
                    boolean _skipHb = (hitBox[0] == hitBox[2]);
                    if (!_skipHb && intersects(GameView.player.bounds, hitBox)) {
                        GameView.player.onEvent(38, 0, 0, this);
                    }
                }
                // IF (MONSTER_ATTACK_FINISHED)
                if (isAtLastFrame()) {
                    engaged = true;
                    setAction(13);
                }
                break;

            case 17:
                // IF (MONSTER_HIT_ANIMATION_FINISHED)
                if (isAtLastFrame()) {
                    setAction(13);
                }
                break;

            case 18:
                // IF (MONSTER_REMOVED_AFTER_DEATH)
                if (updateDeath()) {
                    return;
                }
                break;
        }

        // IF (PLAYER_DIRECTLY_BELOW) AND (NOT_DYING)
        if ((Math.abs(GameView.player.posX - posX) < 5)
                && ((GameView.player.posY - posY) > 0)
                && (action != 18)) {
            blocker = this;
        } else {
            blocker = null;
        }

        // IF (NOT_ALREADY_HIT) AND (HIT_BY_PLAYER) AND (PLAYER_NOT_IN_ACTION_6)
        if ((action != 17)
                && checkHitPlayer()
                && (GameView.player.action != 6)) {
            setAction(17);
        }

        // PUSH_PLAYER_OUT_OF_MONSTER
        separateFromPlayer();

        // IF (DEAD) OR (ON_HAZARD)
        if ((health <= 0) || hasNearbyHazard()) {
            setAction(18);
        }

        // Runs every update with no null check, so child must be assigned before this method is
        // first called.
        child.setAction(0);

        // PUSH_MONSTER_STATE_DATA
        pushStateToParent(true);
    }

    /**
     * Returns true on the first actor overlapping this sprite that is either kind 28 in action 0
     * or 7, or kind 12 in action 11 or 12 with a bounds array; a matching kind 28 actor still in
     * action 0 is also moved to action 1, so detecting it sets it off.
     */
    private boolean hasNearbyHazard() {
        for (int i = 0; i < GameView.actorCount; i++) {
            // IF (ACTOR_KIND_28)
            //         AND (ACTION_0_OR_7)
            //         AND (OVERLAPS_MONSTER)
            if ((GameView.actors[i].kind == 28)
                    && ((GameView.actors[i].action == 0) || (GameView.actors[i].action == 7))
                    && intersects(bounds, GameView.actors[i].bounds)) {
                // TRIGGER_IT_IF_IDLE
                if (GameView.actors[i].action == 0) {
                    GameView.actors[i].setAction(1);
                }
                return true;
            } else if ((GameView.actors[i].kind == 12)
                    && ((GameView.actors[i].action == 11) || (GameView.actors[i].action == 12))
                    && (GameView.actors[i].bounds != null)
                    && intersects(bounds, GameView.actors[i].bounds)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Shared death step: stops vertical motion, halves horizontal speed each update (1024, then
     * 512, then 256), and sets bit 64 of flags once the death animation is on its last frame.
     * Returns true only when it has removed the sprite, so callers return at once.
     */
    private boolean updateDeath() {
        velY = 0;
        velX >>= 1;

        engaged = true;

        // IF (MONSTER_DEATH_ANIMATION_FINISHED)
        if (isAtLastFrame()) {
            accX = 0;
            turnRate = 0;

            velX = 0;
            velY = 0;

            // Set on every update spent on the last frame, not only the first.
            flags |= 64;
        }

        // IF (NO_DEATH_TIMER)
        //         AND (MONSTER_FALLEN_OFF_SCREEN)
        if ((deathTimer == -1) && (posY > GameView.cameraY + 320 + 67)) {
            GameView.removeActor(this);
            return true;
        }
        return false;
    }

    /**
     * Takes 100 health on each call that finds the player's hitbox overlapping this body, so an
     * overlap that lasts several updates deducts it each time; a zero-width player hitbox never
     * hits.
     */
    private boolean checkHitPlayer() {
        {
            boolean _skipBox = (GameView.player.hitBox[0] == GameView.player.hitBox[2]);
            if (!_skipBox && intersects(bounds, GameView.player.hitBox)) {
                health -= 100;
                return true;
            }
        }

        return false;
    }

    /**
     * Stops the player walking through the body: when the boxes overlap and the player is in
     * action 0, 1, 7 or 8, or in action 3 facing this sprite, the player is clamped to the near
     * edge and loses horizontal speed.
     */
    private void separateFromPlayer() {
        // IF (MONSTER_OVERLAPS_PLAYER)
        if (intersects(GameView.player.bounds, bounds)) {
            // IF (PLAYER_LEFT_OF_MONSTER)
            if (GameView.player.posX <= posX) {
                // IF (PLAYER_IN_PUSHABLE_ACTION)
                if (((GameView.player.action == 3) && GameView.player.facingLeft)
                        || (GameView.player.action == 0)
                        || (GameView.player.action == 1)
                        || (GameView.player.action == 7)
                        || (GameView.player.action == 8)) {
                    // IF (PLAYER_INSIDE_MONSTER)
                    if (GameView.player.posX > (posX - ((GameView.player.bounds[2] - GameView.player.bounds[0]) / 2)) - ((bounds[2] - bounds[0]) / 2)) {
                        // MOVE_PLAYER_TO_MONSTER_EDGE
                        GameView.player.posX = (posX - ((GameView.player.bounds[2] - GameView.player.bounds[0]) / 2)) - ((bounds[2] - bounds[0]) / 2);
                    }

                    // RESET_MOMENTUM
                    Sprite playerRef = GameView.player;
                    // Both acceleration and velocity are zeroed; clearing only velX would let accX
                    // push the player back in on the next update.
                    GameView.player.accX = 0;
                    playerRef.velX = 0;

            }
            // ELSE_IF (PLAYER_RIGHT_OF_MONSTER)
            } else if (GameView.player.posX > posX) {
                // IF (PLAYER_IN_PUSHABLE_ACTION)
            if (((GameView.player.action == 3) && !GameView.player.facingLeft)

                || (GameView.player.action == 0)
                || (GameView.player.action == 1)
                    || (GameView.player.action == 7)
                    || (GameView.player.action == 8)) {

                // Mirror image for the right side: with the same sizes the player is held at x 125
                // or more.
                if (GameView.player.posX < (posX + ((GameView.player.bounds[2] - GameView.player.bounds[0]) / 2)) + ((bounds[2] - bounds[0]) / 2)) {
                    GameView.player.posX = (posX + ((GameView.player.bounds[2] - GameView.player.bounds[0]) / 2)) + ((bounds[2] - bounds[0]) / 2);
                }

                Sprite playerRef = GameView.player;
                GameView.player.accX = 0;
                playerRef.velX = 0;
            }
            }

            // Runs whenever the boxes overlap, even when no clamping was done, so the player's
            // current state is always sent on.
            GameView.player.pushStateToParent(true);
        }
    }

    /**
     * Latching enemy: lines up vertically (5), recoils (6 then 8), leaps at the player (9 then
     * 10), sticks to the player on contact (12) until a key release or sharedCount runs out, and
     * dies in 7 or 11. The labelled block lets most cases leave early while 5 and 8 go on to the
     * vertical alignment step.
     */
    private void updateSkirmishAi() {
        // IF (ENGAGED) AND (FAR_BELOW_PLAYER)
        if (engaged && ((posY - GameView.player.posY) > 180)) {
            GameView.removeActor(this);
            return;
        }

        // IF (HURT_STATE_UPDATED)
        if (updateHurt()) {
            return;
        }

        // SWITCH (ACTION_ID); ACTIONS 5 AND 8 GO ON TO THE ALIGNMENT STEP AFTER THE SWITCH
        alignment:
        {
            switch (action) {
                case 5:
                    // A plain break leaves only the switch and goes to the alignment step.
                    break;

                case 6:
                    // IF (MONSTER_AT_LAST_FRAME)
                    if (isAtLastFrame()) {
                        // RESET_TIMER
                        timer = 10;
                        setAction(8);
                    }
                    break alignment;

                case 7:
                case 11:
                    if (updateDeath()) {
                        return;
                    }
                    break alignment;

                case 8:
                    // IF (RECOIL_TIMER_RUNNING)
                    if (timer-- > 0) {
                        facingLeft = posX >= GameView.player.posX;
                        if (isSubmerged()) {
                            velX = 0;
                            break alignment;
                        }
                        velX = posX < GameView.player.posX ? -256 : 256;
                        break alignment;
                    }
                    facingLeft = posX < GameView.player.posX;
                    // A dead zone of 50 either side of the player, where velX keeps its old value;
                    // after this the plain break goes on to alignment.
                    if (posX < GameView.player.posX - 50) {
                        velX = 256;
                        break;
                    }
                    if (posX > GameView.player.posX + 50) {
                        velX = -256;
                    }
                    break;

                case 9:
                    velX = 0;

                    facingLeft = posX >= GameView.player.posX;

                    // IF (MONSTER_ANIMATION_FINISHED)
                    if (isAtLastFrame()) {
                        // LEAP_TOWARDS_PLAYER
                        velX = ((GameView.player.posX - posX) << 8) / 4;
                        velY = (((GameView.player.posY - posY) << 8) / 4) + GameView.player.velY;

                        setAction(10);
                        engaged = true;
                    }
                    break alignment;

                case 10:
                    // WAIT_FOR_ANIMATION_FINISHED
                    if (isAtLastFrame()) {
                        // IF (MONSTER_OVERLAPS_PLAYER)
                        if (intersects(bounds, GameView.player.bounds)) {
                            // STICK_TO_PLAYER
                            velX = 0;
                            velY = GameView.player.velY;
                            posX = GameView.player.posX;
                            // The latched sprite sits 8 above the player's position, and holdState
                            // is set to 101 while it holds on.
                            posY = GameView.player.posY - 8;

                            setAction(12);

                            GameView.player.onEvent(39, 0, 0, this);
                            holdState = 101;
                        } else {
                            velX = 0;
                            setAction(11);
                        }
                    }
                    break alignment;

                case 12:
                    // Each update moves this sprite and its partner onto the player, with the
                    // partner 85 above; partner must be set before this action is reached.
                    posX = partner.posX = GameView.player.posX;
                    posY = GameView.player.posY - 8;
                    partner.posY = GameView.player.posY - 85;

                    // IF (KEY_RELEASED)
                    if (wasKeyReleasedFrame(65568)) {
                        GameView.player.onEvent(39, 1, 0, this);
                        setAction(11);
                        break alignment;
                    }
                    // When the shared count is used up, the player is set to action 2 and the
                    // sprite lets go.
                    if (sharedCount <= 0) {
                        GameView.player.setAction(2);
                        setAction(11);
                    }
                    break alignment;

                default:
                    break alignment;
            }

            // ALIGN_VERTICALLY_WITH_PLAYER_OR_ADVANCE_ATTACK
            if (posY < GameView.player.posY - 30) {
                velY += 2048;
                setAction(5);
            } else if (posY > GameView.player.posY + 30) {
                velY -= 2048;
                setAction(5);
            } else if (action == 8) {
                setAction(9);
            } else {
                setAction(8);
            }
        }

        // IF (HIT_BY_PLAYER)
        if (checkHitPlayer()) {
            // A hit during the leap ends it in action 11 instead of the hurt action.
            if (action == 10) {
                setAction(11);
            } else {
                setAction(6);
            }
        }

        // IF (HIT_POINTS_DEPLETED)
        if (health <= 0) {
            setAction(7);
        }

        // Once engaged (after a leap), body pushing and hazard checks stop, and the argument to
        // pushStateToParent turns false as well.
        if (!engaged) {
            separateFromPlayer();

            // IF (ON_HAZARD)
            if (hasNearbyHazard()) {
                setAction(7);
            }
        }

        pushStateToParent(!engaged);
    }

    /**
     * Boss state machine: roaming (0), hurt reactions (1, 2), following a chain of target actors
     * (3 and 8), rising into view (6, 7), firing (11), summoning a partner (12), being held by the
     * player (13) and dying (10). It takes camera focus through GameView.focusActor and
     * focusState, and spawns child sprites through the shared projectile field.
     */
    private void updateBossAi() {
        // IF (RETREATING) AND (OUT_OF_RANGE)
        if (bossRetreat && !isInRange()) {
            bossRetreat = false;
            GameView.removeActor(this);
            GameView.focusActor = null;
            return;
        }

        // IF (HURT_STATE_UPDATED)
        if (updateHurt()) {
            return;
        }

        switch (action) {
            case 0:
                // IF (RETREATING)
                if (bossRetreat) {
                    velY -= 2048;
                    break;
                }

                // IF (ABOVE_MIN_HEIGHT)
                if (posY < (GameView.cameraY + 80)) {
                    velY += 2048;
                }

                // IF (IN_LIQUID)
                if (isSubmerged()) {
                    velX = 0;
                }
                else if (timer-- > 0) {
                    // Keeps the current horizontal speed and only starts at 256 when it is zero;
                    // after the countdown the direction flips and 30 more updates are counted.
                    velX = velX == 0 ? 256 : velX;
                } else {
                    // FLIP_DIRECTION
                    velX = -velX;
                    timer = 30;
                }
                break;

            case 1:
                if (isAtLastFrame()) {
                    setAction(0);
                }
                break;

            case 2:
                if (isAtLastFrame()) {
                    setAction(0);
                }
                break;

            case 3:
                // IF (RETREATING)
                if (bossRetreat) {
                    // STOP_MOVEMENT
                    velY = 0;
                    velX = 0;
                    break;
                }

                // TAKE_CAMERA_FOCUS
                if (GameView.focusActor != this) {
                    focusState = 1;
                    GameView.focusActor = this;
                }

                // IF (TARGET_ID_SET) AND (NO_TARGET)
                if ((altTargetId != -1) && (target == null)) {
                    // Looks up the first target only once; after that, reaching a target moves on
                    // to that target's own target, forming a path.
                    target = GameView.findActorById(altTargetId);
                }

                if (target != null) {
                    if (followTimer > 0) {
                        posX = target.bounds[0];
                        posY = target.bounds[1];
                    }
                    else {
                        // MOVE_TOWARDS_TARGET
                        velX = (target.posX - posX) > 0 ? target.coins : -target.coins;
                        if ((target.posX - posX) != 0) {
                            velY += (Math.abs(velX) * (target.posY - posY)) / Math.abs(target.posX - posX);
                        }
                    }
                }

                // IF (TARGET_REACHED) -> FOLLOW_TO_NEXT_TARGET
                if ((target != null)
                        && (bounds != null)
                        && (target.bounds != null)
                        && intersects(target.bounds, bounds)) {
                    target = target.target;
                }
                break;

            case 4:
                if (isAtLastFrame()) {
                    setAction(3);
                }
                break;

            case 5:
                if (isAtLastFrame()) {
                    setAction(3);
                }
                break;

            case 6:
                // IF (NO_FOCUS) OR (FOCUS_STATE_NOT_2)
                if ((GameView.focusActor == null) || (focusState != 2)) {
                    // On first entry the boss is placed 320 below the camera top, then rises by
                    // 2048 per update until it is within 160, where action 7 starts.
                    posY = GameView.cameraY + 320;

                    focusState = 2;
                    GameView.focusActor = this;
                }

                velY -= 2048;

                if (posY <= (GameView.cameraY + 160)) {
                    setAction(7);
                }
                break;

            case 7:
                if (isAtLastFrame()) {
                    // Health is reset to 400 when the rise animation ends, before the second phase
                    // in action 8.
                    health = 400;
                    setAction(8);
                }
                break;

            case 8:
                // IF (TARGET_ID_SET) AND (NO_TARGET)
                if ((altTargetId != -1) && (target == null)) {
                    target = GameView.findActorById(altTargetId);
                }

                if (target != null) {
                    // MOVE_TOWARDS_TARGET
                    velX = (target.posX - posX) > 0 ? target.coins : -target.coins;
                    if ((target.posX - posX) != 0) {
                        velY += (Math.abs(velX) * (target.posY - posY)) / Math.abs(target.posX - posX);
                    }
                }

                // IF (TARGET_REACHED) AND (TARGET_ATTACK_KIND_NOT_1)
                if ((target != null)
                        && intersects(target.bounds, bounds)
                        && (target.attackKind != 1)) {
                    target = target.target;
                }

                // IF (HITBOX_ACTIVE) AND (HITS_PLAYER)
                if ((hitBox[0] != hitBox[2]) && intersects(GameView.player.bounds, hitBox)) {
                    GameView.player.onEvent(38, 0, 0, this);
                }
                break;

            case 9:
                velY = 0;
                velX = 0;

                if (isAtLastFrame()) {
                    setAction(8);
                }
                break;

            case 10:
                // Returns from the method at the end of this case, so the death check below runs
                // only once and spawns one death child.
                bossDefeated = true;

                velY = (velY * 3) / 4;
                velX >>= 1;

                engaged = true;

                if (isAtLastFrame()) {
                    accX = 0;
                    turnRate = 0;

                    velX = 0;
                    velY = 0;

                    flags |= 64;
                }

                // IF (FALLEN_OFF_SCREEN)
                if (posY > (GameView.cameraY + 320 + 67)) {
                    GameView.focusActor = null;
                    GameView.removeActor(this);
                }
                return;

            case 11:
                velX = 0;

                // True when the boss is left of the player; the projectile then gets +1280, so it
                // travels toward the player on either side.
                facingLeft = (posX - GameView.player.posX) < 0;

                // IF (HITBOX_ACTIVE)
                if (hitBox[0] != hitBox[2]) {
                    // INITIALIZE_PROJECTILE_OBJECT
                    createChild(12, 12, 16, 200);
                    projectile.deathTimer = -1;

                    projectile.facingLeft = facingLeft;
                    // DEFINE_PROJECTILE_POSITION
                    projectile.posX = (hitBox[0] + hitBox[2]) >> 1;
                    projectile.posY = (hitBox[1] + hitBox[3]) >> 1;

                    // SET_PROJECTILE_SPEED
                    projectile.velX = facingLeft ? 1280 : -1280;
                    projectile.velY = velY;

                    projectile.getBounds();
                    projectile.flags |= 16;

                    GameView.addActor(projectile);
                }

                if (isAtLastFrame()) {
                    facingLeft = false;

                    setAction(8);
                }
                break;

            case 12:
                velX = 0;

                facingLeft = (posX - GameView.player.posX) < 0;

                // IF (NO_PARTNER_SPRITE)
                if (partner == null) {
                    // Only spawns when no partner is held; the check after it is needed because
                    // this call may leave partner unset.
                    spawnPending(14, 14, 8, 302);
                }

                // UPDATE_PARTNER_SPRITE_STATE
                if (partner != null) {
                    partner.facingLeft = false;

                    partner.posX = posX;
                    partner.posY = posY - 100;
                }

                if (isAtLastFrame()) {
                    partner = null;

                    setAction(11);
                }
                break;

            case 13:
                // IF (KEY_RELEASED)
                if (wasKeyReleasedFrame(65568)) {
                    GameView.player.setAction(12);

                    health -= 100;

                    setAction(9);
                    // The release costs the boss 100 health and sends the player to action 12.
                    flushChild();
                }
                else if (sharedCount <= 0) {
                    GameView.player.setAction(0);
                    setAction(11);
                }
                break;
        }

        // IF (BOSS_DEAD)
        if (health <= 0) {
            // INITIALIZE_PROJECTILE_OBJECT
            createChild(28, 29, 15, 201);
            projectile.deathTimer = -1;

            // DEFINE_PROJECTILE_POSITION
            projectile.posX = (hitBox[0] + hitBox[2]) >> 1;
            projectile.posY = (hitBox[1] + hitBox[3]) >> 1;

            // SET_PROJECTILE_SPEED
            projectile.velX = 0;
            projectile.velY = velY;

            projectile.getBounds();
            projectile.flags |= 16;

            GameView.addActor(projectile);

            setAction(10);
            return;
        } else {
            // IF (FOCUS_STATE_2) AND (PLAYER_HITS_BOSS) AND (ACTION_12)
            if ((focusState == 2) && intersects(GameView.player.hitBox, bounds) && (action == 12)) {
                setAction(13);
                GameView.player.onEvent(41, 0, 0, this);
            }
            // ELSE_IF (FOCUS_STATE_0) AND (PLAYER_HITS_BOSS) AND (NOT_ACTION_1)
            else if ((focusState == 0) && intersects(GameView.player.hitBox, bounds) && (action != 1)) {
                // PUSH_PLAYER_BACK
                GameView.player.velX = (GameView.player.posX < posX) ? -3840 : 3840;
                GameView.player.setAction(13);
                setAction(1);
            }
        }

        separateFromPlayer();

        pushStateToParent(true);
    }

    /**
     * Moves to a set position or reacts to the player's distance according to combatMode, holding
     * GameView.pauseTimer at 60 until it reaches that position or a countdown ends. Actions 38 and
     * above select a second set of action numbers throughout.
     */
    private void updateCommandAi() {

        GameView.pauseTimer = 60;
        facingLeft = GameView.player.posX < posX;

        int dX, dY;
        // IF (TARGET_POSITION_SET)
        if (targetIndex != 0) {
            // Measures against the stored target; reaching it within 12 horizontally clears the
            // target and releases the pause, whatever the vertical gap.
            dX = Math.abs(targetIndex - posX);
            dY = Math.abs(hitTimer - posY);
            facingLeft = targetIndex < posX;

            // IF (TARGET_POSITION_REACHED)
            if (dX < 12) {
                // RESET_TARGET_VARIABLES
                hitTimer = 0;
                targetIndex = 0;

                GameView.pauseTimer = 0;
                pauseState = 0;

                setAction(2);
            }
        }
        else {
            // CALCULATE_DISTANCE_TO_PLAYER
            dX = Math.abs(GameView.player.posX - posX);
            dY = Math.abs(GameView.player.posY - posY);
        }

        // IF (COMBAT_MODE_0) AND (FAR_FROM_TARGET)
        if ((combatMode == 0) && ((dX > 360) || (dY > 50))) {
            // IF (TIMER_IS_0)
            if (timer == 0) {
                // The first far update starts a 60-update wait; when it runs out, the pause is
                // released and the sprite returns to its chase or idle action depending on
                // chasing.
                timer = 60;
                if (action >= 38) {
                    setAction(42);
                } else {
                    setAction(23);
                }
            }
            else {
                timer--;
                // IF (TIMER_EXPIRED)
                if (timer <= 0) {
                    GameView.pauseTimer = 0;
                    pauseState = 0;

                    if (chasing) {
                        setAction(action >= 38 ? 38 : 3);
                    }
                    else {
                        setAction(action >= 38 ? 40 : 2);
                    }
                    chasing = false;
                    return;
                }
            }
        }
        else if (combatMode == 6) {
            if (action >= 38) {
                setAction(42);

                // The high action set waits until timer drops below zero, one update longer than
                // the low set's check of <= 0; setAction(42) runs first and is overridden by 45 on
                // the final update.
                if (timer-- < 0) {
                    setAction(45);
                }
            }
            else {
                setAction(23);

                if (timer-- <= 0) {
                    startAttack(14, 9, attackKind);

                    return;
                }
            }
        }
        else {
            if (combatMode == 5) {
                // Raises stuckCount by one and lifts any value of 0 or less to 1: 0 becomes 1, -3
                // becomes 1, 2 becomes 3.
                if (stuckCount++ <= 0) {
                    stuckCount = 1;
                }

                if (action >= 38) {
                    if (timer-- < 0) {
                        setAction(45);
                    }
                    else {
                        setAction(42);
                    }
                }
                else {
                    if (timer-- < 0) {
                        startAttack(14, 9, attackKind);
                        return;
                    }
                    setAction(23);
                }
            }
            else {
                if (combatMode == 2) {
                    if (action >= 38) {
                        if (timer-- <= 0) {
                            setAction(41);
                        }
                    }
                    else {
                        if (timer-- <= 0) {
                            setAction(22);
                        }
                    }
                }
                else if (combatMode == 1) {
                    if (action >= 38) {
                        setAction(41);

                    }
                    else {
                        setAction(4);
                    }
                }
            }
        }
    }

    /**
     * Launches at 2048 toward the facing side; a dying sprite picks bothAlive when mode is 1 and
     * oneAlive otherwise, while a living one picks action 15 or 10 the same way.
     */
    private void startAttack(int bothAlive, int oneAlive, int mode) {
        velX = facingLeft ? -2048 : 2048;
        if (dying) {
            setAction(mode == 1 ? bothAlive : oneAlive);
        } else {
            setAction(mode == 1 ? 15 : 10);
        }
    }


    /**
     * Dereferences partner right after spawnPending, so partner must be set by that call; the
     * effect is placed 120 right of the camera's left edge and offsetY above 160 below its top.
     */
    private void spawnEffect(int kind, int offsetY) {
        spawnPending(14, 14, kind, 302);
        partner.facingLeft = false;
        partner.posX = GameView.cameraX + 120;
        partner.posY = (GameView.cameraY + 160) - offsetY;
    }

    /**
     * Returns true when this sprite's bounds overlap the hitBox of any actor of kind 4 in action
     * 80; the checks skip null slots and missing arrays.
     */
    private boolean isCollidingBarrier(int x, int y) {
        for (int i = 0; i < GameView.actorCount; i++) {
            // IF (ACTOR_KIND_4)
            //         AND (ACTION_80)
            //         AND (HITBOX_ARRAY_PRESENT)
            //         AND (BOUNDS_ARRAY_PRESENT)
            //         AND (OBJECTS_INTERSECT)
            if ((GameView.actors[i] != null)
                    && (GameView.actors[i].kind == 4)
                    && (GameView.actors[i].action == 80)
                    && (GameView.actors[i].hitBox != null)
                    && (bounds != null)
                    && intersects(bounds, GameView.actors[i].hitBox)) {
                return true;
            }
        }

        return false;
    }

    /**
     * A kind 22 target takes over the position; otherwise posY snaps to the middle of a 24-high
     * row, so a top of 50 gives 50 / 24 = 2, then 48 + 12 = 60. Division truncates toward zero, so
     * a top of -10 also gives row 0 and y 12.
     */
    private void alignToRow() {
        // IF (TARGET_IS_KIND_22)
        if ((target != null) && (target.kind == 22)) {
            posX = target.posX;
            posY = target.posY;
        }
        else {
            // ALIGN_TO_ROW (floor bounds top / 24 * 24 + 12)
            posY = (((bounds[1] / 24) * 24) + 12);
        }
    }

    /**
     * A hit from the player's hitbox costs 250 health, sets the player's delay to 2, plays track
     * 14 and moves this sprite to action 35; the true result tells the caller that the hit was
     * handled.
     */
    private boolean attemptGrab() {
        // IF (PLAYER_HITS_MONSTER)
        if (intersects(GameView.player.hitBox, bounds)) {
            GameView.player.setDelay(2);
            health -= 250;

            GameView.playMusicTrack(14);
            setAction(35);
            return true;
        }
        return false;
    }


}
