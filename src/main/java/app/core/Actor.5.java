/*
 * Drives one game object through a per-tick state machine keyed on the integer action. Each Actor
 * keeps its own motion (pixel x/y, fixed-point fixedX/fixedY, velocities dx/dy, accelX, gravity),
 * its animation position (action, frame, frameTick) and links to child and contact actors. Many
 * static fields hold state that all actors share: the tile codes probed around the current box,
 * per-tick permission flags, weapon and timer counters, and the most recently spawned actor.
 * updateState first runs the global checks and calls updateBox, then dispatches on action through
 * nested labelled blocks. Last, it runs the shared input, weapon, ledge and special-tile handling
 * that the chosen case switched on.
 */
package app.core;

public final class Actor {
    /**
     * Fixed-point horizontal position. The spawn code sets it to x << 8, so 256 units make one
     * pixel. Action 122 combines it with dx in one sum, so dx is measured in the same units.
     */
    public int fixedX;
    private int fixedY;
    /**
     * Bit flags. Several states set 0x40 when their animation finishes, and it is cleared again
     * (with 0x80 in action 4) when control returns. Bit 0x10 is set on the actor launched from
     * action 2.
     */
    public int flags;
    /**
     * Read as the action held before the current one. Action 2 returns to it when finished, 38/40
     * check it for 89, and the landing and wall-grip tests refuse to act when it is 144.
     */
    private int prevAction = -1;
    /**
     * Single-slot queue for the attack states. When their animation ends, a value other than -1 is
     * taken and reset to -1; otherwise handleInput chooses the next state.
     */
    private int nextAction = -1;
    /**
     * Current state number that updateState switches on every tick; -1 until a state is set.
     */
    public int action = -1;
    /**
     * frame == 1 && frameTick == 0 is used throughout updateState as the first tick of frame 1.
     * This makes one-shot work such as launch velocities and jingles fire once per animation.
     */
    public int frame;
    public int frameTick;
    private int layer;
    /**
     * Box edges read as [left, top, right, bottom] in pixels. Index 0 is the front edge when flip
     * is set and index 2 otherwise, and y is snapped to index 3 as the bottom.
     */
    public int[] bounds;
    public int[] attackBox;
    public int[] collisionBox;
    private boolean frozen;
    public Sprite sprite;
    /**
     * Attached actor that several states keep aligned by copying flip, x and y into it each tick.
     * Many transitions simply drop the link by setting it to null.
     */
    public Actor child;
    /**
     * Actor this one is interacting with. Many states start a fall with startFall(0) once it
     * becomes null, and finished interactions clear it through setContact((Actor) null).
     */
    public Actor contact;
    /**
     * Horizontal velocity in fixedX units. Every directional value is negated when flip is set,
     * for example 3328 or -3328.
     */
    public int dx;
    /**
     * Vertical velocity: negative values move up, as every jump launch is negative, and falling is
     * capped at +5120.
     */
    public int dy;
    /**
     * Set with the opposite sign to dx in the launches shown, for example dx 3840 with accelX -85,
     * or ±208 against the ±3328 run. Every state that pins the actor zeroes it.
     */
    private int accelX;
    /**
     * Values used by updateState: 1536 for jumping and falling, 512 for the slower launches and
     * hops, and 0 whenever a state holds the actor still.
     */
    private int gravity;
    public int x;
    public int y;
    private boolean landed = false;
    public int points;
    /**
     * True when facing negative x. Every directional velocity then takes the negative value, and
     * bounds[0] is used as the front edge.
     */
    public boolean flip;
    /**
     * Type code that updateState compares on other actors: contact kinds 22 and 10, heldObject
     * kind 21 and child kind 14.
     */
    public int kind;
    /**
     * Ordering value. Children are created one step below (child effects) or above (target
     * markers), action 146 forces 99, and taking control in action 4 sets 100.
     */
    public int depth;
    /**
     * Mixes a level with flag bits. Underwater keeps it at most 1 and leaving water raises it to
     * 2. Bits 0x10 and 0x80 freeze the tick, while bits 8 and 4 each suppress weapon handling for
     * one tick and are cleared as they are used.
     */
    public int status;
    public int param;
    private boolean suspended = false;
    /**
     * Countdown used by actions 70 and 148; action 149 sets it to 18 before switching to 148.
     */
    public int timer;
    private int options;
    public int subtype;
    /**
     * Latch set to 1 when the grip masks are pressed in a state that allows wall grips. A later
     * wall contact while airborne consumes it (back to 0) to start the grip.
     */
    public int grabFlag;
    /**
     * Together with freeMove, replaces the whole tick with direct 20-pixel key movement and no
     * physics.
     */
    public static boolean debugEnabled;
    private static boolean lockedInput;
    /**
     * Shared counters. stats[1] at or below zero forces action 58, and action 58 writes 0 into it.
     */
    public static int[] stats;
    /**
     * Support the actor stands on. Most "unsupported" checks only start a fall when grounded is
     * false and this is also null, and the 159–161 climbs place y against its top edge.
     */
    public static Actor platform;
    /**
     * Read right after each spawn(...) call as the actor just created, so that it can be
     * configured before Game.addActor.
     */
    public static Actor lastSpawned;
    public static Actor heldObject;
    private static int[] attackTable = {77, 163, 164, 16388, 16388};
    /**
     * Tile codes around the current box. Because these are static, one set is shared by all
     * actors; updateState reads them after its updateBox call. Thresholds used: 12 or more is
     * floor for landing, 19 or more is a wall that stops horizontal motion, and 20 is the surface
     * a wall grip needs. Code 3 is the surface land(true) and actions 148/149 handle, and 5 is
     * what allowRope and actions 45–50 require.
     */
    private static int tileCenter;
    private static int tileTop;
    private static int tileBottom;
    private static int tileBelow;
    private static int tileBelowNext;
    private static int tileLeft;
    private static int tileRight;
    /**
     * Ledge height code per side. Values 1, 2 and 3 choose climb actions 159, 160 and 161, which
     * raise y by 24, 48 and 72.
     */
    private static int ledgeLeft;
    private static int ledgeRight;
    /**
     * Cleared when status bits freeze the tick. Most states start a fall when it is false and
     * platform is null.
     */
    public static boolean grounded;
    /**
     * While true, a wall contact can never start a wall grip.
     */
    private static boolean slideBlocked;
    public static final int[] animationTable = {0, 1, 2, 3, 4, 2, 5, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 11, 17, 18, 22, 23, 24,
            11, 25, 26, 27, 28, 29, 30, 27, 27, 23, 7, 32, 33, 21, -1, -1, -1};
    /**
     * Counts down by one per tick and stops at zero.
     */
    private static int cooldown;
    /**
     * Counts consecutive ticks in which dy had to be capped at 5120; any tick under the cap resets
     * it to 0.
     */
    private static int fallTicks;
    /**
     * Ticks spent moving in actions 14/15. Action 16 resets it, and the ledge hop needs more than
     * two.
     */
    private static int moveTicks;
    /**
     * Permissions rebuilt each tick. updateState clears all nine before the switch, and the case
     * for the current action sets the ones it allows. The shared code after the switch then runs
     * ledge, move, weapon, grab, drop, wall-grip and rope handling only when the matching flag is
     * on.
     */
    private static boolean allowLedge;
    private static boolean allowMove;
    private static boolean allowSpecial;
    private static boolean allowExtra;
    private static boolean allowWeapon;
    private static boolean allowGrab;
    private static boolean allowDrop;
    private static boolean allowWallGrip;
    private static boolean allowRope;
    /**
     * Challenge-mode countdown. It is decremented every few ticks and clamped at zero; at zero,
     * checkTimeUp runs every tick.
     */
    public static int timeLeft;
    public static boolean freeMove = false;
    /**
     * Actor chosen by weapon 2. Each tick weapon handling runs, it is released and re-acquired,
     * and the new target gets a marker child at its box centre.
     */
    public static Actor target = null;
    /**
     * Reset to 90 whenever action 108 starts; the starting frame is derived from it as (90 - 30 +
     * 10) / 20 = 3.
     */
    private static int chargeValue = 90;
    public static int lockCount;
    /**
     * Set to 8 each time weapon 2 fires.
     */
    public static int lockTimer;
    private static boolean halted = false;
    private Actor lastHit = null;
    public static final int[] chargeLevels = {15, 10, 5};
    /**
     * Weapon code as the fire branch reads it. 0 starts attack 77 (91 from action 89), 1 needs
     * weaponAmmo, 2 aims at target, 4 spends bombCount through action 2, and 8 or 1-with-ammo
     * starts action 108.
     */
    public static int weapon;
    public static int weaponAmmo;
    public static int bombCount;

    // Runs one tick of the actor's state machine.
    private void updateState() {
        // Debug mode: the direction keys move the actor directly.
        if (debugEnabled && freeMove) {
            // Velocity is zeroed, and only the first matching mask in the order 4112, 8256, 16388,
            // 33024 moves the actor (x -20, x +20, y -20, y +20). The return skips all timers,
            // damage and state logic.
            dy = 0;
            dx = 0;
            if (!Game.keyPressed(4112) && !Game.keyHeld(4112)) {
                if (!Game.keyPressed(8256) && !Game.keyHeld(8256)) {
                    if (!Game.keyPressed(16388) && !Game.keyHeld(16388)) {
                        if (Game.keyPressed(33024) || Game.keyHeld(33024)) {
                            y += 20;
                        }
                        return;
                    }
                    y -= 20;
                    return;
                }
                x += 20;
                return;
            }
            x -= 20;
            return;
        }
        if (cooldown > 0) {
            cooldown--;
        }
        // The switch then runs case 58, which returns early on every tick.
        if (stats[1] <= 0) {
            setAction(58);
        }
        // Bit 0x10 freezes the actor unless it is already in action 58, and bit 0x80 freezes it in
        // any action. The position is synced and grounded cleared, and the state machine is
        // skipped.
        if ((this.status & 0x10) != 0 && action != 58 || (this.status & 0x80) != 0) {
            grounded = false;
            syncPosition();
            return;
        }
        // Caps falling speed: dy 5400 becomes 5120 and fallTicks goes up by one, while dy 4000 is
        // kept and resets fallTicks.
        if (dy > 5120) {
            dy = 5120;
            fallTicks++;
        } else {
            fallTicks = 0;
        }
        // The timer loses a unit every (3 - Game.difficulty) game ticks: every third tick at
        // difficulty 0, every tick at difficulty 2. It pauses while Game.focusActor is absent or
        // in action 19.
        if (Game.isChallengeMode()) {
            if (timeLeft == 0) {
                checkTimeUp();
            } else {
                if (Game.focusActor != null && Game.focusActor.action != 19 && Game.tick % (3 - Game.difficulty) == 0) {
                    timeLeft--;
                }
                if (timeLeft < 0) {
                    timeLeft = 0;
                }
            }
        }
        // Underwater the level is held at 1 or less; out of water any level of 1 or less is raised
        // to 2. Weapon 2 later drops itself below level 2.
        if (Game.underwater > 0) {
            if (this.status > 1) {
                this.status = 1;
            }
        } else if (this.status <= 1) {
            this.status = 2;
        }
        // Runs before any case reads the tile fields; the argument is true for every action up to
        // 51.
        updateBox(action <= 51);
        // Every permission starts off each tick, so a state only gets the shared handling its case
        // turns on again.
        allowLedge = false;
        allowMove = false;
        allowSpecial = false;
        allowExtra = false;
        allowWeapon = false;
        allowGrab = false;
        allowDrop = false;
        allowWallGrip = false;
        allowRope = false;
        // Control flow: break idle runs updateIdle and then the input check, and break checkInput
        // goes straight to the jump/handleInput check. break airborne runs the shared jump and
        // fall physics, break handled skips to the shared post-processing, and a plain break out
        // of the switch reaches the turn and crouch input code right after it.
        handled: {
            checkInput: {
                idle: {
                    airborne: {
                        switch (action) {
                            case 0:
                                break idle;
                            // These actions need only the generic input check this tick.
                            case 1:
                            case 3:
                            case 9:
                            case 13:
                            case 31:
                            case 89:
                            case 141:
                                break checkInput;
                            case 2:
                                // Action 2 is chosen from the weapon 4 branch. A new actor starts
                                // at the front top corner of the box with dx ±3840 toward facing,
                                // dy -1024, an opposing accelX of 85 and gravity 512. It is added
                                // to the game, and this actor returns to prevAction.
                                if (animationDone()) {
                                    spawn(16, 16, 16, 200);
                                    Actor.lastSpawned.flip = flip;
                                    Actor.lastSpawned.x = flip ? bounds[0] : bounds[2];
                                    Actor.lastSpawned.y = bounds[1];
                                    Actor.lastSpawned.dx = flip ? -3840 : 3840;
                                    Actor.lastSpawned.dy = -1024;
                                    Actor.lastSpawned.accelX = flip ? 85 : -85;
                                    Actor.lastSpawned.gravity = 512;
                                    Actor.lastSpawned.syncPosition();
                                    Actor.lastSpawned.flags |= 0x10;
                                    Game.addActor(Actor.lastSpawned);
                                    setAction(prevAction);
                                }
                                break handled;
                            case 4:
                                // The camera is pinned to the saved position on every tick of
                                // action 4. Mask 45392 hands control back: this actor becomes
                                // Game.activeActor at depth 100 and its wait flags are cleared.
                                Game.cameraX = Game.savedCameraX;
                                Game.cameraY = Game.savedCameraY;
                                if (animationDone()) {
                                    dx = 0;
                                    flags |= 0x40;
                                }
                                if (Game.keyPressed(45392)) {
                                    flags &= ~0x40;
                                    flags &= ~0x80;
                                    depth = 100;
                                    Game.activeActor = this;
                                    Game.clearInput();
                                    handleInput();
                                }
                                break handled;
                            case 5:
                            case 6:
                                // enterSound is requested on every tick of actions 5 and 6; the
                                // rest waits for the animation to end.
                                Game.playSound(Game.enterSound);
                                if (animationDone()) {
                                    flags |= 0x40;
                                    if (action == 5) {
                                        // With a contact, the actor moves to the bottom centre of
                                        // the contact's box (bounds 48 and 72 give x 60) and takes
                                        // its facing from bit 0 of contact.options. A subtype 1
                                        // contact allows this only when Game.keyCount equals
                                        // Game.keysNeeded, and then resets keyCount; otherwise the
                                        // actor stays in action 5.
                                        if (contact != null) {
                                            if (contact.subtype != 1 || Game.keyCount == Game.keysNeeded) {
                                                flip = (contact.options & 1) != 0;
                                                x = contact.bounds[0] + contact.bounds[2] >> 1;
                                                y = contact.bounds[3];
                                                syncPosition();
                                                if (contact.subtype == 1) {
                                                    Game.playSound(Game.exitSound);
                                                    Game.keyCount = 0;
                                                }
                                                setAction(6);
                                                setContact((Actor) null);
                                            }
                                        } else {
                                            setAction(146);
                                        }
                                    } else {
                                        setAction(0);
                                    }
                                    dx = 0;
                                }
                                break handled;
                            case 7:
                                // Motion is zeroed every tick of action 7, and challenge mode
                                // records action code 6 with the position.
                                updateIdle();
                                lastHit = null;
                                dx = 0;
                                dy = 0;
                                gravity = 0;
                                if (Game.isChallengeMode()) {
                                    recordAction(6, flip, x, y);
                                }
                                // Masks are tested relative to facing. 16388, or the facing-side
                                // mask (2 when flipped, 8 otherwise), chooses 25, and the other
                                // side chooses 23. The later checks in this case can still replace
                                // that choice in the same tick.
                                if (!Game.keyPressed(16388) && (!flip || !Game.keyPressed(2)) && (flip || !Game.keyPressed(8))) {
                                    if (!flip && Game.keyPressed(2) || flip && Game.keyPressed(8)) {
                                        this.child = null;
                                        setAction(23);
                                    }
                                } else {
                                    setAction(25);
                                    this.child = null;
                                }
                                // Holding mask 94324 leaves the state immediately through
                                // handleInput.
                                if (Game.keyHeld(94324)) {
                                    this.child = null;
                                    handleInput();
                                    break handled;
                                }
                                if (animationDone()) {
                                    this.child = null;
                                    // When the animation ends, a centre tile above 12 chooses
                                    // action 89 instead of 0.
                                    setAction(tileCenter > 12 ? 89 : 0);
                                    break handled;
                                }
                                // Tiles 14/15 under the actor start special handling only when
                                // facing +x, and 16/17 only when facing −x.
                                if (!flip && (tileBelow == 14 || tileBelow == 15) || flip && (tileBelow == 17 || tileBelow == 16)) {
                                    enterSpecialTile();
                                }
                                break handled;
                            case 8:
                                gravity = 0;
                                dy = 0;
                                dx = 0;
                                // Action 8 holds still while mask 16388 is held. On release,
                                // handleInput picks the next state and the 0x40 flag is cleared.
                                if (!Game.keyHeld(16388)) {
                                    handleInput();
                                    flags &= ~0x40;
                                }
                                if (animationDone()) {
                                    flags |= 0x40;
                                    releaseChild();
                                }
                                break handled;
                            case 10:
                                // Jingle 13 plays once, on the first tick of frame 1.
                                if (frame == 1 && frameTick == 0) {
                                    Game.playJingle(13);
                                }
                                gravity = 0;
                                dy = 0;
                                dx = 0;
                                // dx is pushed against facing, 1792 when flipped and -1792
                                // otherwise, for the whole animation; recover runs only if
                                // handleInput finds nothing at the end.
                                dx = flip ? 1792 : -1792;
                                if (animationDone()) {
                                    flags |= 0x40;
                                    if (!handleInput()) {
                                        recover();
                                    }
                                }
                                break handled;
                            case 11:
                            case 12:
                                {
                                    // Halving each tick decays the carried speed, for example
                                    // 3328, 1664, 832, 416, and integer division reaches 0 after
                                    // twelve halvings.
                                    dx /= 2;
                                    dy = 0;
                                    gravity = 0;
                                    if (this.child != null) {
                                        this.child.flip = flip;
                                        this.child.x = x;
                                        this.child.y = y;
                                    }
                                    if (!grounded && platform == null) {
                                        startFall(0);
                                    }
                                    int wallTile;
                                    // A tile of 19 or more on the side opposite facing (tileRight
                                    // when flipped) stops the slide at once.
                                    if ((wallTile = flip ? tileRight : tileLeft) >= 19) {
                                        dx = 0;
                                    }
                                    if (animationDone()) {
                                        this.child = null;
                                        handleInput();
                                    }
                                    break handled;
                                }
                            case 14:
                                // Walking into a wall tile of 19 or more on the facing side:
                                // without a platform, ledge code 1, 2 or 3 starts climb 159, 160
                                // or 161. Otherwise, after more than two moving ticks, nearLedge
                                // leads to either a ledge grab or the hop action 41 with dy -3072.
                                // Without a wall, action 14 continues down the idle path.
                                moveTicks++;
                                if (dx != 0) {
                                    int ledge = flip ? ledgeLeft : ledgeRight;
                                    int wall;
                                    if ((wall = flip ? tileLeft : tileRight) >= 19) {
                                        if (ledge == 1 && platform == null) {
                                            dx = 0;
                                            dy = 0;
                                            setAction(159);
                                            break handled;
                                        }
                                        if (ledge == 2 && platform == null) {
                                            dx = 0;
                                            dy = 0;
                                            setAction(160);
                                            break handled;
                                        }
                                        if (ledge == 3 && platform == null) {
                                            dx = 0;
                                            dy = 0;
                                            setAction(161);
                                            break handled;
                                        }
                                        if (moveTicks > 2 && nearLedge()) {
                                            if (tryGrabLedge()) {
                                                gravity = 0;
                                                dy = 0;
                                                dx = 0;
                                                break handled;
                                            }
                                            setAction(41);
                                            dx = 0;
                                            dy = -3072;
                                            break handled;
                                        }
                                    }
                                }
                                break idle;
                            case 15:
                                // Action 15 falls first when unsupported, then makes the same wall
                                // and ledge test as action 14.
                                if (!grounded && platform == null) {
                                    allowMove = false;
                                    startFall(0);
                                    break handled;
                                }
                                moveTicks++;
                                if (dx != 0) {
                                    int ledge = flip ? ledgeLeft : ledgeRight;
                                    int wall;
                                    if ((wall = flip ? tileLeft : tileRight) >= 19) {
                                        if (ledge == 1 && platform == null) {
                                            dx = 0;
                                            dy = 0;
                                            setAction(159);
                                            break handled;
                                        }
                                        if (ledge == 2 && platform == null) {
                                            dx = 0;
                                            dy = 0;
                                            setAction(160);
                                            break handled;
                                        }
                                        if (ledge == 3 && platform == null) {
                                            dx = 0;
                                            dy = 0;
                                            setAction(161);
                                            break handled;
                                        }
                                        if (moveTicks > 2 && nearLedge()) {
                                            if (tryGrabLedge()) {
                                                gravity = 0;
                                                dy = 0;
                                                dx = 0;
                                                break handled;
                                            }
                                            setAction(41);
                                            dx = 0;
                                            dy = -3072;
                                            break handled;
                                        }
                                    }
                                }
                                allowMove = true;
                                // With no bounce tile active (Game.bounceType other than 1 or 7),
                                // holding the facing-side mask keeps dx at ±3328, and letting go
                                // starts the slowdown action 16. On bounce types 1 and 7, a
                                // pending bounce instead launches action 17 at dy -7680 and clears
                                // the pending flag and the type.
                                if (Game.bounceType != 1 && Game.bounceType != 7) {
                                    if (flip ? Game.keyHeld(4112) : Game.keyHeld(8256)) {
                                        dx = flip ? -3328 : 3328;
                                        break handled;
                                    }
                                    setAction(16);
                                    break handled;
                                }
                                if (Game.bouncePending) {
                                    setAction(17);
                                    Game.clearInput();
                                    playEffect(4);
                                    dy = -7680;
                                    Game.bouncePending = false;
                                    Game.bounceType = -1;
                                }
                                break handled;
                            case 16:
                                {
                                    if (!grounded && platform == null) {
                                        allowMove = false;
                                        startFall(0);
                                        break handled;
                                    }
                                    // Resetting moveTicks means the ledge hop in 14/15 needs three
                                    // fresh ticks of movement. accelX opposes facing (208 when
                                    // flipped) to slow the run. The state ends when its animation
                                    // finishes or mask 12368 is pressed.
                                    moveTicks = 0;
                                    allowMove = true;
                                    if (Game.bounceType != 1 && Game.bounceType != 7) {
                                        accelX = flip ? 208 : -208;
                                    } else if (Game.bouncePending) {
                                        setAction(17);
                                        Game.clearInput();
                                        playEffect(4);
                                        dy = -7680;
                                        Game.bouncePending = false;
                                        Game.bounceType = -1;
                                    }
                                    if (!animationDone() && !Game.keyPressed(12368)) {
                                        break handled;
                                    }
                                    handleInput();
                                    break handled;
                                }
                            case 17:
                            case 20:
                            case 21:
                            case 25:
                            case 26:
                            case 44:
                                // Jumping states that also allow a wall grip before taking the
                                // shared airborne path.
                                allowWallGrip = true;
                                break airborne;
                            case 18:
                            case 43:
                            case 51:
                                // Falling states 18, 43 and 51 have their own landing, hang and
                                // wall-grip handling instead of the airborne path.
                                allowWallGrip = true;
                                allowLedge = true;
                                allowGrab = true;
                                allowRope = true;
                                if (weapon == 2) {
                                    allowWeapon = true;
                                }
                                // Either floor probe at 12 or more, or a tile 3 under either
                                // probe, ends the fall. land gets true only when tile 3 is
                                // involved.
                                if (prevAction != 144 && tileBelow >= 12 && tileBottom >= 12 && tileBottom != 23 || tileBelow >= 12 || tileBelowNext >= 12 || tileBelow == 3
                                        || tileBelowNext == 3) {
                                    land(tileBelow == 3 || tileBelowNext == 3);
                                    break handled;
                                }
                                // Tile 7 at both the centre and below starts action 53 and stops
                                // all motion; the airborne path makes the same test.
                                if (tileCenter == 7 && tileBelow == 7) {
                                    changeAction(53, 40);
                                    dx = 0;
                                    dy = 0;
                                    break handled;
                                }
                                gravity = 1536;
                                // When canHang allows it, dx is set to 1 only for the
                                // updateBox(true) call and cleared right after. The actor then
                                // moves down at 1536 with no gravity.
                                if (canHang()) {
                                    changeAction(37, 32);
                                    dx = 1;
                                    updateBox(true);
                                    dx = 0;
                                    dy = 1536;
                                    gravity = 0;
                                } else if (hitWall()) {
                                    // A wall grip needs all of these: this state allows it, the
                                    // previous action was not 144, grabFlag was latched on an
                                    // earlier tick, slideBlocked is false, and the facing-side
                                    // tile is 20. The actor is snapped to the tile edge: facing
                                    // −x, x = bounds[0] / 24 * 24 + 1 (50 gives 49); facing +x, x
                                    // = bounds[2] / 24 * 24 + 23 (50 gives 71).
                                    if (allowWallGrip && prevAction != 144 && grabFlag != 0 && !slideBlocked && (!flip ? tileRight == 20 : tileLeft == 20)) {
                                        grabFlag = 0;
                                        gravity = 0;
                                        accelX = 0;
                                        dy = 0;
                                        dx = 0;
                                        if (flip) {
                                            x = bounds[0] / 24 * 24 + 1;
                                        } else {
                                            x = bounds[2] / 24 * 24 + 24 - 1;
                                        }
                                        // A motionless effect actor is spawned at the same point,
                                        // with its fixed-point position set to x << 8 and y << 8,
                                        // and action 145 then holds the grip.
                                        spawn(8, 8, 17, 201);
                                        Actor.lastSpawned.flip = flip;
                                        Actor.lastSpawned.fixedX = x << 8;
                                        Actor.lastSpawned.fixedY = y << 8;
                                        Actor.lastSpawned.x = x;
                                        Actor.lastSpawned.y = y;
                                        Actor dxTarget = Actor.lastSpawned;
                                        Actor dyTarget = Actor.lastSpawned;
                                        Actor accelTarget = Actor.lastSpawned;
                                        Actor.lastSpawned.gravity = 0;
                                        accelTarget.accelX = 0;
                                        dyTarget.dy = 0;
                                        dxTarget.dx = 0;
                                        Actor.lastSpawned.syncPosition();
                                        Game.addActor(Actor.lastSpawned);
                                        setAction(145);
                                        break handled;
                                    }
                                    // Without a grip, hitting the wall leaves only a 512 push with
                                    // the sign of dx.
                                    if (dx != 0) {
                                        dx = dx > 0 ? 512 : -512;
                                    }
                                }
                                // Actions 18 and 51 become 43 once their animation ends; 43 keeps
                                // looping.
                                if (action != 43 && animationDone()) {
                                    setAction(43);
                                }
                                break handled;
                            case 19:
                                // Actions 19, 22 and 24 hold still during their wind-up, then
                                // launch into 20, 23 or 25 with the speeds set here.
                                dy = 0;
                                dx = 0;
                                if (animationDone()) {
                                    setAction(20);
                                    dx = flip ? -2304 : 2304;
                                    dy = -5120;
                                }
                                break handled;
                            case 22:
                                dy = 0;
                                dx = 0;
                                if (animationDone()) {
                                    setAction(23);
                                    dx = flip ? 2560 : -2560;
                                    dy = -6144;
                                }
                                break handled;
                            case 23:
                            case 27:
                            case 30:
                            case 123:
                            case 124:
                                break airborne;
                            case 24:
                                dy = 0;
                                dx = 0;
                                if (animationDone()) {
                                    if (Game.isChallengeMode()) {
                                        releaseChild();
                                    }
                                    setAction(25);
                                    dx = flip ? -2304 : 2304;
                                    dy = -5120;
                                }
                                break handled;
                            case 33:
                                // In challenge mode a child effect is created one depth below if
                                // missing and kept on the actor.
                                allowMove = true;
                                if (Game.isChallengeMode()) {
                                    if (this.child == null) {
                                        createChild(8, 8, 5, depth - 1);
                                    }
                                    this.child.flip = flip;
                                    this.child.x = x;
                                    this.child.y = y;
                                }
                                // This is the same tile set that starts enterSpecialTile after the
                                // switch; leaving it switches to falling action 51.
                                if (tileBelow != 13 && tileBelow != 12 && tileBelow != 24 && tileBelow != 25 && tileBelow != 26 && tileBelow != 27 && tileBelow != 14
                                        && tileBelow != 15 && tileBelow != 16 && tileBelow != 17) {
                                    if (Game.isChallengeMode()) {
                                        releaseChild();
                                    }
                                    setAction(51);
                                }
                                break handled;
                            case 35:
                                if (contact == null) {
                                    startFall(0);
                                }
                                break handled;
                            case 36:
                                // Mask 33024 drops from the hang and keeps the current dy as the
                                // starting fall speed.
                                if (Game.keyPressed(33024)) {
                                    startFall(dy);
                                }
                                break handled;
                            case 37:
                                // The box is snapped to the 24-pixel grid. Facing −x, bounds[2] 70
                                // leaves remainder 22, so x grows by 2 and the right edge reaches
                                // 72; facing +x, bounds[0] 50 leaves remainder 2, so x shrinks by
                                // 2.
                                if (flip) {
                                    if (bounds[2] % 24 != 0) {
                                        x += 24 - bounds[2] % 24;
                                    }
                                } else if (bounds[0] % 24 != 0) {
                                    x -= bounds[0] % 24;
                                }
                                // Once hanging is no longer possible, the actor switches to action
                                // 36 with no vertical speed.
                                if (!canHang()) {
                                    setAction(36);
                                    dy = 0;
                                }
                                if (animationDone()) {
                                    flags |= 0x40;
                                }
                                break handled;
                            case 38:
                            case 40:
                                // Actions 38 and 40 fall when unsupported. Action 38 moves at
                                // ±4608, and a wall contact stops it via changeAction(action, 4).
                                if (!grounded && platform == null) {
                                    allowMove = false;
                                    startFall(0);
                                    break handled;
                                }
                                if (action == 38) {
                                    dx = flip ? -4608 : 4608;
                                }
                                if (hitWall() && dx != 0) {
                                    dx = 0;
                                    changeAction(action, 4);
                                }
                                // At the end the actor returns to 89 if it came from 89, otherwise
                                // to 0. From 0 it snaps to the ground, and a centre tile above 12
                                // turns it into 89.
                                if (animationDone()) {
                                    dx = 0;
                                    setAction(prevAction == 89 ? 89 : 0);
                                    if (action == 0) {
                                        snapToGround();
                                        if (tileCenter > 12) {
                                            setAction(89);
                                        }
                                    }
                                }
                                break handled;
                            case 39:
                            case 85:
                            case 86:
                                if (contact == null) {
                                    handleInput();
                                }
                                allowMove = true;
                                break handled;
                            case 41:
                                // The hop keeps going only while the facing-side mask is held and
                                // dy is still negative.
                                allowLedge = true;
                                gravity = 512;
                                if ((flip ? Game.keyHeld(4112) : Game.keyHeld(8256)) && dy < 0) {
                                    allowGrab = true;
                                    if (animationDone()) {
                                        int found = 0;
                                        // When the hop animation ends, two rows are searched in
                                        // the column 6 pixels beyond the front edge. A tile of 19
                                        // or more there counts as a ledge when the tile above it
                                        // and both matching tiles in the neighbouring column
                                        // toward the actor are 0 or less. row starts at (bounds[1]
                                        // + 12) / 24: bounds[1] 40 gives row 2, then row 1.
                                        int row = (bounds[1] + 12) / 24;
                                        int col;
                                        int nextCol;
                                        if (flip) {
                                            nextCol = (col = (bounds[0] - 6) / 24) + 1;
                                        } else {
                                            nextCol = (col = (bounds[2] + 6) / 24) - 1;
                                        }
                                        for (int step = 0; step < 2; step++) {
                                            row -= step;
                                            int tile;
                                            if ((tile = Game.tileAt(col, row)) >= 19 && Game.tileAt(col, row - 1) <= 0
                                                    && Game.tileAt(nextCol, row) <= 0 && Game.tileAt(nextCol, row - 1) <= 0) {
                                                found = 1;
                                                break;
                                            }
                                        }
                                        if (found != 0 && tryGrabLedge()) {
                                            gravity = 0;
                                            dy = 0;
                                            dx = 0;
                                        }
                                    }
                                    break handled;
                                }
                                // Letting go, or reaching the top of the hop, switches to action
                                // 42, which slides down at 1536.
                                allowGrab = false;
                                dx = 0;
                                dy = 1536;
                                changeAction(42, 36);
                                break handled;
                            case 42:
                                // Mask 16388 or the grip-side mask (8264 when flipped, 4114
                                // otherwise) kicks off as action 113 and leaves a motionless
                                // effect actor at the current point.
                                if (Game.keyHeld(16388) || flip && Game.keyHeld(8264) || !flip && Game.keyHeld(4114)) {
                                    setAction(113);
                                    spawn(8, 8, 17, 201);
                                    Actor.lastSpawned.flip = flip;
                                    Actor.lastSpawned.fixedX = x << 8;
                                    Actor.lastSpawned.fixedY = y << 8;
                                    Actor.lastSpawned.x = x;
                                    Actor.lastSpawned.y = y;
                                    Actor dxTarget = Actor.lastSpawned;
                                    Actor dyTarget = Actor.lastSpawned;
                                    Actor accelTarget = Actor.lastSpawned;
                                    Actor.lastSpawned.gravity = 0;
                                    accelTarget.accelX = 0;
                                    dyTarget.dy = 0;
                                    dxTarget.dx = 0;
                                    Actor.lastSpawned.syncPosition();
                                    Game.addActor(Actor.lastSpawned);
                                }
                                // Losing the 20 tile on the facing side makes the actor fall, and
                                // a tile of 19 or more below hands control to handleInput.
                                if ((flip ? tileLeft : tileRight) != 20) {
                                    startFall(0);
                                }
                                if (tileBelow >= 19) {
                                    handleInput();
                                }
                                break handled;
                            case 45:
                                // Outside tile 5, action 45 puts y at the box bottom and falls as
                                // 51. On tile 5, y is centred on the tile row of the box top:
                                // bounds[1] 53 gives 48 + 12 = 60.
                                if (tileCenter != 5) {
                                    y = bounds[3];
                                    setAction(51);
                                    break handled;
                                }
                                y = bounds[1] / 24 * 24 + 12;
                                dx = 0;
                                if (weapon == 1 && Game.keyPressed(65568)) {
                                    setAction(49);
                                    syncPosition();
                                    refreshPose();
                                } else if (Game.keyPressed(65568)) {
                                    setAction(47);
                                    break handled;
                                }
                                // Holding the facing-side mask keeps the move at ±1536. Turning
                                // round tests the opposite-side mask: keyPressed(8256) when
                                // flipped, keyHeld(4112) otherwise.
                                if (flip ? Game.keyHeld(4112) : Game.keyHeld(8256)) {
                                    setAction(45);
                                    dx = flip ? -1536 : 1536;
                                    break handled;
                                }
                                if (flip ? Game.keyPressed(8256) : Game.keyHeld(4112)) {
                                    flip = !flip;
                                    break handled;
                                }
                                if (animationDone()) {
                                    setAction(46);
                                }
                                break handled;
                            case 46:
                            case 49:
                                // Each tick re-selects 49 when weapon is 1 and 46 otherwise; in 46
                                // any other weapon is reset to 0.
                                if (weapon == 1) {
                                    setAction(49);
                                } else {
                                    setWeapon(0);
                                    setAction(46);
                                }
                                // While the contact is a kind 22 actor in action 28, the tile 5
                                // requirement is skipped. Mask 1 opens the menu, and 65568 starts
                                // 47 unless the actor is in 49 or 50. 33024 drops into 51, and
                                // 16388 or the facing-side mask (2 flipped, 8 otherwise) starts
                                // action 26.
                                if (contact != null && contact.kind == 22 && contact.action == 28) {
                                    if (Game.keyPressed(1)) {
                                        Game.setState(16);
                                        Game.menu.open(2);
                                    }
                                    if (action == 49) {
                                        refreshPose();
                                    }
                                    if (action != 49 && action != 50 && Game.keyPressed(65568)) {
                                        setAction(47);
                                        break handled;
                                    }
                                    if (Game.keyHeld(33024)) {
                                        setAction(51);
                                        break handled;
                                    }
                                    if (!Game.keyHeld(16388) && (flip ? !Game.keyHeld(2) : !Game.keyHeld(8))) {
                                        if (flip ? Game.keyPressed(8256) : Game.keyHeld(4112)) {
                                            flip = !flip;
                                        }
                                        break handled;
                                    }
                                    setAction(26);
                                    break handled;
                                }
                                // On tile 5 the same inputs apply, except that holding the
                                // facing-side mask moves on as action 45.
                                if (tileCenter != 5) {
                                    y = bounds[3];
                                    setAction(51);
                                    break handled;
                                }
                                y = bounds[1] / 24 * 24 + 12;
                                dx = 0;
                                if (Game.keyPressed(1)) {
                                    Game.setState(16);
                                    Game.menu.open(2);
                                }
                                if (action == 49) {
                                    refreshPose();
                                }
                                if (action != 49 && action != 50 && Game.keyPressed(65568)) {
                                    setAction(47);
                                    break handled;
                                }
                                if (Game.keyHeld(33024)) {
                                    y = bounds[3];
                                    setAction(51);
                                    break handled;
                                }
                                if (flip ? Game.keyHeld(4112) : Game.keyHeld(8256)) {
                                    setAction(45);
                                    break handled;
                                }
                                if (flip ? Game.keyPressed(8256) : Game.keyHeld(4112)) {
                                    flip = !flip;
                                }
                                break handled;
                            case 47:
                            case 48:
                                // Actions 47 and 48 return to 46 when finished; action 50 returns
                                // to 49.
                                dx = 0;
                                if (animationDone()) {
                                    setAction(46);
                                }
                                break handled;
                            case 50:
                                if (animationDone()) {
                                    setAction(49);
                                }
                                break handled;
                            case 52:
                            case 53:
                            case 55:
                            case 56:
                            case 81:
                            case 82:
                                // These actions wait for their animation. At the end, 52 turns
                                // round and clears input; 52, 53, 55, 81 and 82 then leave the
                                // switch with a plain break into the input code after it.
                                if (animationDone()) {
                                    if (action == 52) {
                                        flip = !flip;
                                        Game.clearInput();
                                        break;
                                    }
                                    if (action != 56) {
                                        break;
                                    }
                                    // Action 56 turns round, moves x to the new front edge and
                                    // launches with dx ±2048 and dy -512. It becomes 25 when mask
                                    // 10 is down and 51 otherwise, passing 2048 or 4096 chosen
                                    // from the old facing.
                                    int turnFlags = flip ? 2048 : 4096;
                                    flip = !flip;
                                    x = flip ? bounds[0] : bounds[2];
                                    dx = flip ? -2048 : 2048;
                                    dy = -512;
                                    if (!Game.keyHeld(10) && !Game.keyHeld(10) && !Game.keyPressed(10) && !Game.keyPressed(10)) {
                                        changeAction(51, turnFlags);
                                    } else {
                                        changeAction(25, turnFlags);
                                    }
                                }
                                break handled;
                            case 54:
                            // Actions 54 and 80 run the input code after the switch on every tick.
                            case 80:
                                break;
                            case 58:
                                // On the first tick of frame 1, stats[1] is zeroed, the child
                                // dropped and jingle 12 played. Speed is quartered each tick
                                // (4096, 1024, 256), the end of the animation moves the game to
                                // state 12, and the return skips all post-processing.
                                if (frame == 1 && frameTick == 0) {
                                    stats[1] = 0;
                                    this.child = null;
                                    Game.playJingle(12);
                                }
                                dx >>= 2;
                                dy = 0;
                                gravity = 0;
                                if (animationDone()) {
                                    Game.setState(12);
                                }
                                return;
                            case 59:
                            case 60:
                            case 61:
                            case 62:
                            case 83:
                            case 96:
                            case 97:
                            case 98:
                            case 99:
                            case 100:
                            case 133:
                            case 137:
                            case 151:
                                // No per-tick logic for these actions; only the shared
                                // post-processing runs.
                                break handled;
                            case 64:
                                if (animationDone()) {
                                    setAction(68);
                                }
                                break handled;
                            case 144:
                                // There is no break after this block, so the case 65 code below
                                // also runs in the same tick.
                                dy = 0;
                                dx = 0;
                                if (animationDone()) {
                                    y = bounds[3];
                                    setAction(51);
                                }
                            case 65:
                                dy = 0;
                                dx = 0;
                                if (animationDone()) {
                                    // Holding mask 127999 at the end chooses action 74, and
                                    // otherwise action 68.
                                    if (Game.keyHeld(127999)) {
                                        setAction(74);
                                    } else {
                                        setAction(68);
                                    }
                                }
                                break handled;
                            case 66:
                                dy = 0;
                                dx = 0;
                                if (animationDone()) {
                                    if (Game.keyHeld(127999)) {
                                        setAction(74);
                                    } else {
                                        setAction(68);
                                    }
                                }
                                break handled;
                            case 68:
                                // Action 68 waits until mask 127999 is pressed or held, then moves
                                // to 66.
                                if (!Game.keyPressed(127999) && !Game.keyHeld(127999)) {
                                    break handled;
                                }
                                setAction(66);
                                break handled;
                            case 69:
                                // Action 69 holds only when entered from 72 and no grip or 16388
                                // mask is held; otherwise it moves to 71. allowDrop lets mask
                                // 33024 drop off in the post-processing.
                                if (prevAction != 72 || Game.keyHeld(16388) || flip && Game.keyHeld(4114) || !flip && Game.keyHeld(8264)) {
                                    setAction(71);
                                }
                                allowDrop = true;
                                break handled;
                            case 70:
                                // timer drops by one each tick. At zero, or when the tile 12
                                // pixels ahead at y + 12 is below 12, the child is released, y
                                // moves down by the box height and the actor falls.
                                if (--timer == 0 || Game.tileAt((x + (flip ? -12 : 12)) / 24, (y + 12) / 24) < 12) {
                                    releaseChild();
                                    y += bounds[3] - bounds[1];
                                    startFall(0);
                                }
                                // Mask 16388 or the grip-side mask also releases the child and
                                // moves to action 71.
                                if (!Game.keyHeld(16388) && (!flip || !Game.keyHeld(4114)) && (flip || !Game.keyHeld(8264))) {
                                    break handled;
                                }
                                releaseChild();
                                setAction(71);
                                break handled;
                            case 71:
                                if (animationDone()) {
                                    // At the end of 71 the actor steps 12 pixels forward and
                                    // becomes 89 over tiles above 12, or 0 otherwise.
                                    x += flip ? -12 : 12;
                                    changeAction(tileCenter > 12 ? 89 : 0, 9);
                                }
                                break handled;
                            case 72:
                                if (animationDone()) {
                                    setAction(69);
                                }
                                break handled;
                            case 74:
                                if (Game.keyReleased(127999)) {
                                    // The release of mask 127999 launches according to the current
                                    // frame. Frames up to 3: shift 20, up 20, dx 2304, dy -3840.
                                    // Frames 4–8: up 10, dx 1792, dy -2560. Later: shift 30, dx
                                    // 3328, dy -3840. The airborne launch table skips action 21,
                                    // so these velocities survive.
                                    if (frame <= 3) {
                                        x += flip ? -20 : 20;
                                        y -= 20;
                                        dx = flip ? -2304 : 2304;
                                        dy = -3840;
                                    } else if (frame <= 8) {
                                        x += flip ? -20 : 20;
                                        y -= 10;
                                        dx = flip ? -1792 : 1792;
                                        dy = -2560;
                                    } else {
                                        x += flip ? -30 : 30;
                                        y = y;
                                        dx = flip ? -3328 : 3328;
                                        dy = -3840;
                                    }
                                    setAction(21);
                                    Game.clearInput();
                                }
                                break handled;
                            case 76:
                                if (animationDone()) {
                                    changeAction(51, 32);
                                }
                                break handled;
                            case 77:
                            case 78:
                            case 79:
                            case 163:
                            case 164:
                            case 166:
                            case 167:
                                // Attack states run updateAttack every tick. At the end the queued
                                // nextAction takes over, or handleInput picks the next state.
                                allowWeapon = false;
                                updateAttack();
                                if (animationDone()) {
                                    if (nextAction != -1) {
                                        setAction(nextAction);
                                        nextAction = -1;
                                    } else {
                                        handleInput();
                                    }
                                }
                                break handled;
                            case 87:
                                allowMove = true;
                                break handled;
                            case 88:
                            case 90:
                                // At the end, 88 becomes 89 and 90 becomes 1.
                                if (animationDone()) {
                                    if (action == 88) {
                                        setAction(89);
                                    } else {
                                        setAction(1);
                                    }
                                }
                                break handled;
                            case 92:
                            case 94:
                            case 95:
                                if (contact == null) {
                                    startFall(0);
                                }
                                break handled;
                            case 93:
                                // Action 93 is held still while linked to a contact. At the end it
                                // turns away and launches into 44 (dy 0 on a centre tile of 20,
                                // otherwise -4352), switches the contact to 21 and drops it.
                                gravity = 0;
                                accelX = 0;
                                dy = 0;
                                dx = 0;
                                if (contact == null) {
                                    startFall(0);
                                }
                                if (animationDone()) {
                                    flip = !flip;
                                    dx = flip ? -3328 : 3328;
                                    dy = tileCenter == 20 ? 0 : -4352;
                                    changeAction(44, 36);
                                    contact.setAction(21);
                                    setContact((Actor) null);
                                }
                                break handled;
                            case 101:
                                if (animationDone()) {
                                    setAction(96);
                                }
                                break handled;
                            case 102:
                                if (animationDone()) {
                                    // When action 102 ends, the actor is shifted 36 pixels forward
                                    // and falls as 51.
                                    x += flip ? -36 : 36;
                                    setAction(51);
                                }
                                break handled;
                            case 103:
                                dy = 0;
                                // Actions 103 and 104 toggle on mask 65568, with dy held at 0 in
                                // both.
                                if (Game.keyPressed(65568)) {
                                    setAction(104);
                                }
                                break handled;
                            case 104:
                                dy = 0;
                                if (animationDone()) {
                                    setAction(103);
                                }
                                break handled;
                            case 105:
                                // Action 105 holds still, then becomes 106. Action 106 moves at
                                // ±1280, and at the end shifts 45 forward and 72 down before
                                // falling as 51.
                                gravity = 0;
                                accelX = 0;
                                dy = 0;
                                dx = 0;
                                if (animationDone()) {
                                    setAction(106);
                                }
                                break handled;
                            case 106:
                                dx = flip ? -1280 : 1280;
                                dy = 0;
                                gravity = 0;
                                accelX = 0;
                                if (animationDone()) {
                                    x += flip ? -45 : 45;
                                    y += 72;
                                    setAction(51);
                                }
                                break handled;
                            case 107:
                                // Action 107 waits for bit 0x80 of Game.overlay.flags. Weapon 1
                                // with no ammo is then dropped; otherwise the actor resets to
                                // action 0 and clears input.
                                if ((Game.overlay.flags & 0x80) != 0) {
                                    if (weapon == 1 && weaponAmmo <= 0) {
                                        setWeapon(0);
                                        handleInput();
                                    } else {
                                        setAction(0);
                                        handleInput();
                                        Game.clearInput();
                                    }
                                }
                                break handled;
                            case 108:
                                // Mask 12368 cancels the charge back to action 0; otherwise the
                                // pose is refreshed each tick.
                                if (Game.keyHeld(12368)) {
                                    setAction(0);
                                    handleInput();
                                    break handled;
                                }
                                refreshPose();
                                break handled;
                            case 109:
                                // Action 109 returns to 107 only on an even frame.
                                if (frame % 2 == 0) {
                                    setAction(107);
                                }
                                break handled;
                            case 110:
                                // emitAt runs every tick of action 110, 40 pixels above the box
                                // top.
                                emitAt(8, x, bounds[1] - 40);
                                dy = 0;
                                dx = 0;
                                if (animationDone()) {
                                    flags |= 0x40;
                                }
                                break handled;
                            case 111:
                                // Action 111 falls when its animation ends.
                                dy = 0;
                                if (animationDone()) {
                                    Game.clearInput();
                                    startFall(0);
                                }
                                break handled;
                            case 113:
                            case 145:
                                // Wall grips 113 and 145 hold still. At the end the actor turns
                                // away and launches at ±3328.
                                gravity = 0;
                                accelX = 0;
                                dy = 0;
                                dx = 0;
                                if (animationDone()) {
                                    flip = !flip;
                                    dx = flip ? -3328 : 3328;
                                    // dy is 0 when the centre tile is 20, and then the actor falls
                                    // at once instead of launching as action 44.
                                    dy = tileCenter == 20 ? 0 : -4352;
                                    if (dy == 0) {
                                        startFall(0);
                                    } else {
                                        changeAction(44, 36);
                                    }
                                }
                                break handled;
                            case 116:
                                // Action 116 sets gravity 1536, then shares the code of 114, 115
                                // and 152. It fires every tick, while the others fire once their
                                // animation has ended.
                                gravity = 1536;
                            case 114:
                            case 115:
                            case 152:
                                // Action 152 with no contact does nothing else; on a tile 20
                                // below, it is held in place.
                                if (action == 152 && contact == null) {
                                    if (tileBelow == 20) {
                                        gravity = 0;
                                        dy = 0;
                                    }
                                    break handled;
                                }
                                if (action == 116) {
                                    fireWeapon();
                                    break handled;
                                }
                                if (animationDone()) {
                                    flags |= 0x40;
                                    fireWeapon();
                                }
                                break handled;
                            case 117:
                            case 118:
                                // Actions 117 and 118 clear the shared heldObject before dropHeld
                                // runs.
                                heldObject = null;
                                dropHeld();
                                break handled;
                            case 119:
                                dx = 0;
                                dy = 0;
                                if (animationDone()) {
                                    setAction(121);
                                }
                                break handled;
                            case 121:
                                // Action 121 is pushed back against facing at 2304 until its
                                // animation ends.
                                dx = flip ? 2304 : -2304;
                                if (animationDone()) {
                                    handleInput();
                                }
                                break handled;
                            case 122:
                                // On the first tick of frame 1, velocity is set to one eighth of
                                // the gap to the contact's position advanced by nine steps of its
                                // own dx/dy. For example, a gap of 2400 with contact.dx 100 gives
                                // dx = (2400 + 900) / 8 = 412.
                                if (frame == 1 && frameTick == 0) {
                                    if (contact.child != null) {
                                        contact.releaseChild();
                                    }
                                    dx = (contact.fixedX + contact.dx * 9 - this.fixedX) / 8;
                                    dy = (contact.fixedY + contact.dy * 9 - fixedY) / 8;
                                }
                                // At the end the hold is dropped and the actor jumps off as 123
                                // with dx ±4608 and dy -5120.
                                if (animationDone()) {
                                    heldObject = null;
                                    setContact((Actor) null);
                                    setAction(123);
                                    dx = flip ? -4608 : 4608;
                                    dy = -5120;
                                }
                                break handled;
                            case 131:
                            case 132:
                                // Once frame 6 is reached, an effect child is attached if none
                                // exists.
                                if (this.child == null && frame >= 6) {
                                    attachEffect(17, 45);
                                }
                                dy = 0;
                                dx = 0;
                                if (animationDone()) {
                                    flags |= 0x40;
                                }
                                break handled;
                            case 135:
                                // Action 135 holds still, then turns round into 133.
                                gravity = 0;
                                accelX = 0;
                                dy = 0;
                                dx = 0;
                                if (animationDone()) {
                                    flip = !flip;
                                    setAction(133);
                                }
                                break handled;
                            case 136:
                                if (animationDone()) {
                                    flags |= 0x40;
                                }
                                break handled;
                            case 143:
                                // At the end of 143 the contact is placed one depth step behind
                                // this actor before moving to 144.
                                dy = 0;
                                dx = 0;
                                if (animationDone()) {
                                    if (contact != null) {
                                        contact.depth = depth - 1;
                                    }
                                    setAction(144);
                                }
                                break handled;
                            case 146:
                                // Action 146 forces depth 99 each tick until mask 33024 starts
                                // 147, which returns to 0.
                                depth = 99;
                                if (Game.keyHeld(33024)) {
                                    setAction(147);
                                }
                                break handled;
                            case 147:
                                if (animationDone()) {
                                    setAction(0);
                                }
                                break handled;
                            case 148:
                                // Landing hands control back to handleInput. Because the test is
                                // timer-- > 0, a timer of 18 gives eighteen ticks on a tile 3
                                // before the actor falls and is moved down 25 pixels.
                                if (grounded) {
                                    handleInput();
                                    break handled;
                                }
                                if (timer-- > 0 && tileBelow == 3) {
                                    if (Game.keyHeld(4112)) {
                                        flip = true;
                                        setAction(149);
                                        break handled;
                                    }
                                    if (Game.keyHeld(8256)) {
                                        flip = false;
                                        setAction(149);
                                        break handled;
                                    }
                                    if (!Game.keyPressed(16388) && (!flip || !Game.keyPressed(2)) && (flip || !Game.keyPressed(8))) {
                                        break handled;
                                    }
                                    setAction(19);
                                    break handled;
                                }
                                startFall(0);
                                y += 25;
                                break handled;
                            case 149:
                                // Action 149 moves at ±2560, and any tile of 12 or more on the
                                // side it moves toward stops it.
                                dx = flip ? -2560 : 2560;
                                if (tileLeft >= 12 && dx < 0) {
                                    dx = 0;
                                }
                                if (tileRight >= 12 && dx > 0) {
                                    dx = 0;
                                }
                                if (grounded) {
                                    handleInput();
                                    break handled;
                                }
                                // Leaving the tile 3 surface starts a fall; the jump masks start
                                // action 19 instead.
                                if (tileBelow != 3) {
                                    startFall(0);
                                    break handled;
                                }
                                if (!Game.keyPressed(16388) && (!flip || !Game.keyPressed(2)) && (flip || !Game.keyPressed(8))) {
                                    if (Game.keyHeld(4112)) {
                                        flip = true;
                                        setAction(149);
                                    } else if (Game.keyHeld(8256)) {
                                        flip = false;
                                        setAction(149);
                                    }
                                    if (animationDone()) {
                                        // Ending the move stops the actor and restarts the 148
                                        // countdown with timer 18.
                                        gravity = 0;
                                        accelX = 0;
                                        dy = 0;
                                        dx = 0;
                                        timer = 18;
                                        setAction(148);
                                    }
                                    break handled;
                                }
                                setAction(19);
                                break handled;
                            case 153:
                                // Action 153 zeroes motion, then shares 154/155's end-of-animation
                                // hand-off to handleInput.
                                gravity = 0;
                                accelX = 0;
                                dy = 0;
                                dx = 0;
                            case 154:
                            case 155:
                                if (animationDone()) {
                                    handleInput();
                                }
                                break handled;
                            case 159:
                            case 160:
                            case 161:
                                if (animationDone()) {
                                    // Climb heights: 159 raises y by 24, 160 by 48 and 161 by 72;
                                    // on a platform, y goes one pixel below its top edge instead.
                                    // x then moves half the box width forward, so a 20-wide box
                                    // moves 10.
                                    if (platform == null) {
                                        y -= (action - 159 + 1) * 24;
                                    } else {
                                        y = platform.bounds[1] + 1;
                                    }
                                    x += !flip ? (bounds[2] - bounds[0]) / 2 : -(bounds[2] - bounds[0]) / 2;
                                    changeAction(0, 9);
                                }
                                break handled;
                            default:
                                // Any other action waits for its animation; if handleInput then
                                // chooses nothing, the actor falls.
                                if (animationDone() && !handleInput()) {
                                    startFall(0);
                                }
                                break handled;
                        }
                        // Reached only by a plain break from the switch. Mask 12378 turns round
                        // through 56 when the grip-side mask is held, and through 52 otherwise.
                        if (Game.keyHeld(12378)) {
                            dy = 0;
                            if (!flip && Game.keyHeld(4114) || flip && Game.keyHeld(8264)) {
                                setAction(56);
                                break handled;
                            }
                            setAction(52);
                            break handled;
                        }
                        // On a tile 7 centre, holding mask 16388 starts action 80 moving up at
                        // 1536.
                        if (tileCenter == 7 && Game.keyHeld(16388)) {
                            setAction(80);
                            dy = -1536;
                            break handled;
                        }
                        // Mask 33024 on the ground turns round in place with changeAction(0,
                        // 8193). In the air it drops at 2560, unless a tile 7 is under either
                        // probe, which starts 55 at dy 2048.
                        if (Game.keyHeld(33024)) {
                            if (grounded) {
                                changeAction(0, 8193);
                                flip = !flip;
                                dy = 0;
                                Game.clearInput();
                                break handled;
                            }
                            if (tileBelow != 7 && tileBelowNext != 7) {
                                startFall(2560);
                                break handled;
                            }
                            setAction(55);
                            dy = 2048;
                            break handled;
                        }
                        // Mask 65568 starts action 81; with no input the actor rests as action 54.
                        if (Game.keyPressed(65568)) {
                            setAction(81);
                            dy = 0;
                            break handled;
                        }
                        setAction(54);
                        dy = 0;
                        break handled;
                    }
                    // Jumping and falling.
                    allowLedge = true;
                    // Shared physics for jumping actions: ledges, grabs and ropes are allowed, and
                    // weapon 2 can aim in mid-air.
                    allowGrab = true;
                    allowRope = true;
                    if (weapon == 2) {
                        allowWeapon = true;
                    }
                    gravity = 1536;
                    // On the first tick of frame 1, each jump gets its launch. dx is 2304 toward
                    // facing by default, 4864 for 17, 3328 for 44 and 0 for 27, and away from
                    // facing for 23 (2560) and 30 (1152). dy is -5120 unless 23 (-6144), 124
                    // (-5888), 44 (-4352) or 17 (-7680). Action 21 keeps the velocities its
                    // starter set.
                    if (frame == 1 && frameTick == 0 && action != 21) {
                        if (action == 23) {
                            dx = flip ? 2560 : -2560;
                        } else if (action == 30) {
                            dx = flip ? 1152 : -1152;
                        } else if (action == 17) {
                            dx = flip ? -4864 : 4864;
                        } else if (action == 44) {
                            dx = flip ? -3328 : 3328;
                        } else {
                            Actor actor;
                            int speed;
                            if (action == 27) {
                                actor = this;
                                speed = 0;
                            } else {
                                actor = this;
                                speed = flip ? -2304 : 2304;
                            }
                            actor.dx = speed;
                        }
                        if (action == 23) {
                            dy = -6144;
                        } else if (action == 124) {
                            dy = -5888;
                        } else if (action == 44) {
                            dy = -4352;
                        } else if (action == 17) {
                            dy = -7680;
                        } else {
                            dy = -5120;
                        }
                    }
                    // Same wall-grip test, snap and effect spawn as in falling actions 18, 43 and
                    // 51.
                    if (hitWall()) {
                        if (allowWallGrip && prevAction != 144 && grabFlag != 0 && !slideBlocked && (!flip ? tileRight == 20 : tileLeft == 20)) {
                            grabFlag = 0;
                            gravity = 0;
                            accelX = 0;
                            dy = 0;
                            dx = 0;
                            if (flip) {
                                x = bounds[0] / 24 * 24 + 1;
                            } else {
                                x = bounds[2] / 24 * 24 + 24 - 1;
                            }
                            spawn(8, 8, 17, 201);
                            Actor.lastSpawned.flip = flip;
                            Actor.lastSpawned.fixedX = x << 8;
                            Actor.lastSpawned.fixedY = y << 8;
                            Actor.lastSpawned.x = x;
                            Actor.lastSpawned.y = y;
                            Actor dxTarget = Actor.lastSpawned;
                            Actor dyTarget = Actor.lastSpawned;
                            Actor accelTarget = Actor.lastSpawned;
                            Actor.lastSpawned.gravity = 0;
                            accelTarget.accelX = 0;
                            dyTarget.dy = 0;
                            dxTarget.dx = 0;
                            Actor.lastSpawned.syncPosition();
                            Game.addActor(Actor.lastSpawned);
                            setAction(145);
                            break handled;
                        }
                        // For 25, 30, 17 and 21, hitting the wall without a grip leaves a 512 push
                        // with the sign of dx; a dx of 0 becomes -512.
                        if (action == 25 || action == 30 || action == 17 || action == 21) {
                            dx = dx > 0 ? 512 : -512;
                        }
                    }
                    // A centre tile of 20 or more while rising ends the jump.
                    if (tileCenter >= 20 && dy < 0) {
                        startFall(0);
                    }
                    // Action 123 clears input on every tick and never grabs.
                    if (action == 123) {
                        Game.clearInput();
                    }
                    if (action == 123) {
                        allowGrab = false;
                    }
                    // Landing is checked only while falling (dy > 0); either floor probe at 12 or
                    // more lands with land(false).
                    if (dy > 0 && (tileBelow >= 12 && tileBottom >= 12 && tileBottom != 23 || tileBelow >= 12 || tileBelowNext >= 12)) {
                        land(false);
                    }
                    if (tileCenter == 7 && tileBelow == 7) {
                        changeAction(53, 40);
                        dx = 0;
                        dy = 0;
                        break handled;
                    }
                    // When the jump animation ends, 17 continues as 18 and every other action as
                    // 51, with the box updated at once.
                    if (animationDone()) {
                        if (action == 17) {
                            changeAction(18, 36);
                        } else {
                            changeAction(51, 36);
                        }
                        updateBox(true);
                    }
                    break handled;
                }
                // Idle path for action 0 and for action 14 without a wall: updateIdle runs, and
                // challenge mode records action code 7 with the position.
                updateIdle();
                if (Game.isChallengeMode()) {
                    recordAction(7, flip, x, y);
                }
            }
            // Action 89 never keeps horizontal speed here. Mask 33024 tries tryJump first, and if
            // handleInput also chooses nothing, the child is dropped and the actor falls.
            if (action == 89) {
                dx = 0;
            }
            if (Game.keyHeld(33024) && tryJump()) {
                this.child = null;
            } else if (!handleInput()) {
                this.child = null;
                allowMove = false;
                startFall(0);
            }
        }
        // A child left in action 14 is dropped unless this actor is in action 11.
        if (action != 11 && this.child != null && this.child.action == 14) {
            this.child = null;
        }
        // Shared post-processing is skipped when a tile 2 is at the centre or below, or when
        // checkDamage returns true; the code after this block then stops the actor in action 58.
        if (tileBelow != 2 && tileCenter != 2 && !checkDamage()) {
            // A tile 6 at the centre or below spawns effect 18 on this actor every tick.
            if (tileCenter == 6 || tileBelow == 6) {
                spawnEffect(18, 0, 0, this);
            }
            // Status bit 8 blocks weapon use for this tick only; a plain status of 0 is raised to
            // 1.
            if ((this.status & 8) != 0) {
                allowWeapon = false;
                this.status &= ~8;
            } else if (this.status == 0) {
                this.status = 1;
            }
            if ((this.status & 4) != 0) {
                this.status &= ~4;
            } else if (allowWeapon) {
                // Weapon 2 re-aims every tick: the old target's marker is released, and below
                // level 2 the weapon is dropped.
                if (weapon == 2) {
                    if (target != null) {
                        target.releaseChild();
                    }
                    target = null;
                    if (this.status < 2) {
                        setWeapon(0);
                    } else {
                        // The box centre is passed in fixed-point. bounds[0] + bounds[2] is twice
                        // the centre, so shifting left by 7 equals centre << 8: bounds 40 and 60
                        // give 100 << 7 = 12800 = 50 << 8.
                        acquireTarget(bounds[0] + bounds[2] << 7, bounds[1] + bounds[3] << 7);
                        if (target != null) {
                            if (target.child == null) {
                                target.createChild(16, 16, 8, target.depth + 1);
                                target.child.flip = false;
                            }
                            target.child.x = (target.bounds[0] + target.bounds[2]) / 2;
                            target.child.y = (target.bounds[1] + target.bounds[3]) / 2;
                        }
                    }
                }
                // Fire on mask 65568, unless the contact is a kind 10 actor in action 3. Weapon 0
                // stops the actor and attacks as 77, or as 91 from action 89.
                if (Game.keyPressed(65568) && (contact == null || contact.kind != 10 || contact.action != 3)) {
                    if (weapon == 0) {
                        dx = 0;
                        dy = 0;
                        gravity = 0;
                        setAction(action == 89 ? 91 : 77);
                    } else if (weapon != 8 && (weapon != 1 || weaponAmmo <= 0) || action == 108) {
                        if (weapon == 2) {
                            if (target != null) {
                                // A targetable lock fires as 114 on the ground or 116 in the air,
                                // and an invalid lock is released. With no target, only a grounded
                                // actor fires, as 115.
                                if (target.isTargetable()) {
                                    if (grounded) {
                                        dx = 0;
                                        dy = 0;
                                        gravity = 0;
                                        setAction(114);
                                    } else {
                                        setAction(116);
                                    }
                                } else {
                                    target.releaseChild();
                                    target = null;
                                }
                            } else if (grounded) {
                                dx = 0;
                                dy = 0;
                                gravity = 0;
                                setAction(115);
                            }
                            lockTimer = 8;
                        } else if (weapon == 4 && bombCount > 0) {
                            // Weapon 4 throws through action 2, and the weapon is dropped when
                            // bombCount reaches zero.
                            setAction(2);
                            if (--bombCount <= 0) {
                                setWeapon(0);
                            }
                            Game.clearInput();
                        }
                    } else {
                        // Weapon 8, or weapon 1 with ammo, starts the charge action 108 from a
                        // standstill; with chargeValue 90 the first frame is (90 - 30 + 10) / 20 =
                        // 3.
                        dx = 0;
                        dy = 0;
                        gravity = 0;
                        setAction(108);
                        Game.clearInput();
                        chargeValue = 90;
                        frame = (chargeValue - 30 + 10) / 20;
                        syncPosition();
                        refreshPose();
                    }
                } else if (Game.keyPressed(1)) {
                    Game.setState(16);
                    Game.menu.open(2);
                }
            }
            // Tiles 7 and 9 at the centre block all jump input this tick.
            if (tileCenter == 7 || tileCenter == 9) {
                allowMove = false;
            }
            if (allowMove) {
                // Jump input on mask 16398. With a kind 21 heldObject and mask 16388 while
                // supported, the actor starts action 27, whose launch has no horizontal speed.
                if (Game.keyPressed(16398)) {
                    if (heldObject != null && heldObject.kind == 21 && Game.keyPressed(16388) && (grounded || platform != null)) {
                        setAction(27);
                        dy = 0;
                    } else if (Game.keyPressed(16388) || flip && Game.keyPressed(2) || !flip && Game.keyPressed(8)) {
                        dy = 0;
                        // Underwater every upward jump is action 3. From 15 or 16 it becomes the
                        // long action 17. Otherwise the actor uses 25 in the air and 24 on the
                        // ground.
                        if (Game.underwater > 0) {
                            setAction(3);
                        } else if (action != 15 && action != 16) {
                            if (action != 89 && action != 40 && action != 38) {
                                if (!grounded && platform == null) {
                                    setAction(25);
                                } else {
                                    setAction(24);
                                }
                            } else if (Game.tileAt((bounds[0] + bounds[2]) / 2 / 24, bounds[1] / 24 - 1) <= 12) {
                                setAction(24);
                            }
                        } else {
                            setAction(17);
                            Game.clearInput();
                        }
                    } else if (!flip && Game.keyPressed(2) || flip && Game.keyPressed(8)) {
                        if (!grounded && platform == null) {
                            setAction(23);
                        } else if (action != 89 && action != 40 && action != 38) {
                            setAction(22);
                        } else if (Game.tileAt((bounds[0] + bounds[2]) / 2 / 24, bounds[1] / 24 - 1) <= 12) {
                            setAction(22);
                        }
                        dy = 0;
                    }
                    // Every jump attempt zeroes dx and consumes the input, even when no new action
                    // was chosen.
                    dx = 0;
                    Game.clearInput();
                } else if ((flip && Game.keyTapped(8256) || !flip && Game.keyTapped(4112)) && Game.underwater > 0) {
                    setAction(30);
                    dx = 0;
                    dy = 0;
                }
            }
            if (allowLedge) {
                // A tile 10 below starts action 61 through changeAction(61, 137) and stops the
                // actor. A tile 9 at the bottom with a 9 at the centre or top needs mask 16388 or
                // action 51 to start 61. Any other arrangement tries tryGrabLedge, then tryClimb,
                // when grabs are allowed.
                if (tileBelow == 10) {
                    changeAction(61, 137);
                    dx = 0;
                    dy = 0;
                    gravity = 0;
                } else if (tileCenter != 9 && tileTop != 9 || tileBottom != 9) {
                    if (allowGrab && (tryGrabLedge() || tryClimb())) {
                        dx = 0;
                        dy = 0;
                        gravity = 0;
                    }
                } else if (Game.keyPressed(16388) || action == 51) {
                    changeAction(61, 40);
                    dx = 0;
                    dy = 0;
                    gravity = 0;
                }
            }
            // Dropping starts a fall at 2560 and releases a kind 14 child.
            if (allowDrop && Game.keyPressed(33024)) {
                startFall(2560);
                if (this.child != null && this.child.kind == 14) {
                    releaseChild();
                }
            }
            // grabFlag set here is read by the wall-grip tests on a later tick, since those
            // already ran earlier in this one.
            if (allowWallGrip && (Game.keyHeld(16388) || Game.keyPressed(16388) || flip && (Game.keyHeld(8264) || Game.keyPressed(8264))
                    || !flip && (Game.keyHeld(4114) || Game.keyPressed(4114)))) {
                grabFlag = 1;
                Game.clearInput();
            }
            // Entering a tile 5 stops all motion and centres y on the row of the box top:
            // bounds[1] 30 gives 24 + 12 = 36.
            if (allowRope && tileCenter == 5) {
                setAction(46);
                gravity = 0;
                accelX = 0;
                dy = 0;
                dx = 0;
                y = bounds[1] / 24 * 24 + 12;
            }
            // Tiles 12, 13 and 24–27 below always start enterSpecialTile, while 14–17 also need
            // mask 33024. Actions 33, 24 and 25 never enter from here.
            if ((tileBelow == 13 || tileBelow == 12 || tileBelow == 24 || tileBelow == 25 || tileBelow == 26 || tileBelow == 27
                    || tileBelow >= 14 && tileBelow <= 17 && Game.keyPressed(33024)) && action != 33 && action != 24 && action != 25) {
                enterSpecialTile();
            }
            return;
        }
        // Reached on a tile 2 at the centre or below, or when checkDamage returned true. The actor
        // is stopped and switched to action 58.
        dy = 0;
        gravity = 0;
        setAction(58);
    }
}
