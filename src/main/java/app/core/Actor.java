/*
 * Holds the state of one on-screen game object, and a set of static scratch values shared by the
 * tile-collision routines. Animation runs through setAction, advanceFrame and isAtLastFrame, which
 * reset and step a frame and a per-frame tick counter that draw and getBounds read. getBounds
 * turns the sprite's sprite-relative rectangles into world coordinates. The tile probes then work
 * on those world rectangles over a 24-pixel grid, in a fixed order: computeGroundY and
 * updateCollision fill the static tile, block and pivot fields, and the movement helpers called
 * after them read those fields.
 */
package app.core;

import javax.microedition.lcdui.Graphics;

public final class Actor {
    private int stepCount;
    /**
     * Starts as the record's data[6], whose bit 0 also gives facingLeft; the constructor then ORs
     * in per-kind bits such as 0x10, 0x20, 0x80, 0x90 or 0xA0.
     *
     * Bit flags: bit 0 is rewritten from facingLeft at the end of every update, the kind-11 and
     * kind-17 steps set and clear 0x10 and 0x40, and bit 0x80 on the shared GameView.bullet must
     * be set before a kind-17 actor may fire it.
     *
     * Bit flags. Several states set 0x40 when their animation finishes, and it is cleared again
     * (with 0x80 in action 4) when control returns. Bit 0x10 is set on the actor launched from
     * action 2.
     *
     * Bit set read and written by the update routines: bit 16 is set by updateBoss when out of
     * view and by updateTrap at zero health, bit 64 when a finishing animation ends, bit 32 when a
     * charge switch expires, and bit 128 by updateHurt, which mirrors it onto child.
     *
     * Bit 0x10 is set while attacking in action 75 and cleared in action 80; bit 0x40 is set by
     * the end states 44, 80 and 83.
     */
    public int flags;
    /**
     * Compared with 6 in the kind-11 step, where a match clears partner; starting at -1 means a
     * fresh actor matches no action.
     *
     * Read as the action held before the current one. Action 2 returns to it when finished, 38/40
     * check it for 89, and the landing and wall-grip tests refuse to act when it is 144.
     *
     * Starts at -1 and is read in action 8 to choose whether the jump homes on the target or on
     * the player.
     */
    private int prevAction = -1;
    /**
     * Single-slot queue for the attack states. When their animation ends, a value other than -1 is
     * taken and reset to -1; otherwise handleInput chooses the next state.
     */
    private int nextAction = -1;
    /**
     * Stays -1 until setAction runs; kind 37 gets no starting action in the constructor, so it
     * keeps -1.
     *
     * Stays -1 until the first setAction call.
     *
     * Stays -1 until setAction runs; in the kind-11 and kind-17 steps, values of 38 and above pick
     * a parallel set of follow-up states.
     *
     * Current state number that updateState switches on every tick; -1 until a state is set.
     *
     * Starts at -1, which no case in runStateMachine handles, so a new actor does nothing there
     * until setAction gives it a real action.
     *
     * Starts at -1, which matches no case in any switch here, so an actor runs none of its action
     * branches until setAction gives it a real code.
     *
     * Starts at -1 so no state code is active until the first setAction call.
     *
     * Picks the branch in applyOrder and updateBehavior2; the starting -1 matches no case there,
     * so both do nothing until an action is set.
     *
     * `action` is the state code `update` dispatches on and starts at -1. In the travelling branch
     * `frame` is overwritten with the estimated path distance, so it is not only an animation
     * index there.
     *
     * Starts at -1, which no case in the update switches matches, so nothing runs in those
     * switches until setAction assigns a real state.
     */
    public int action = -1;
    /**
     * Index of the current frame within the current action's animation; with a negative health it
     * is used by itself as a frame index.
     *
     * frame == 1 && health == 0 is used throughout updateState as the first tick of frame 1.
     * This makes one-shot work such as launch velocities and jingles fire once per animation.
     */
    public int frame;
    /**
     * Counts ticks spent on the current frame, not hit points: advanceFrame raises it and wraps it
     * at the frame's duration. A negative value makes draw and getBounds use the action-only or
     * frame-only sprite calls instead.
     */
    public int health;
    /**
     * Ticks since the last action change; reset by setAction and raised with health in
     * advanceFrame, but never wrapped.
     */
    private int cooldown;
    /**
     * Laid out as left, top, right, bottom, as the constructor's bounds[2] = bounds[0] + width and
     * the midpoint math show.
     *
     * Read as left, top, right and bottom in pixels: centres are taken as
     * (bounds[0]+bounds[2])>>1, and the tile under the feet is found from bounds[3]/24.
     *
     * Box edges read as [left, top, right, bottom] in pixels. Index 0 is the front edge when flip
     * is set and index 2 otherwise, and y is snapped to index 3 as the bottom.
     *
     * Rectangle read as [0]=left x, [1]=top y, [2]=right x, [3]=bottom y. Cases compare posX
     * against [0] and [2], and posY against [1] and [3]. Several states refresh it with getBounds
     * before testing overlaps.
     *
     * Index 0 and 2 are used as the horizontal edges and index 3 as the lower edge; tile lookups
     * divide these by the 24-unit tile size.
     *
     * Laid out as left, top, right, bottom: index 0 is compared with cameraMinX, 1 with cameraMinY, 2
     * with cameraMaxX and 3 with cameraMaxY.
     *
     * Edges as read by this class: [0] left, [1] top, [2] right, [3] bottom, in pixels; the width
     * is bounds[2] - bounds[0].
     *
     * Indexed as left, top, right, bottom: isPathClear reads bounds[0] and bounds[2] as side edges
     * and bounds[1] and bounds[3] as top and bottom rows.
     *
     * Pixel box {left, top, right, bottom} as compared by overlaps; a rope overwrites its own box
     * with its grab region on each grab test.
     *
     * Both arrays are read as left, top, right, bottom. Indices 0 and 2 are horizontal, 1 and 3
     * vertical, and they are divided by 24 to find tile columns and rows.
     *
     * Read as [left, top, right, bottom]; a vertical centre is taken as (bounds[1] + bounds[3]) >>
     * 1, so top 40 and bottom 80 give 60.
     */
    public int[] bounds;
    /**
     * Same layout as bounds; when hitBox[0] equals hitBox[2] the box has zero width and
     * tryCounterAttack treats the player as not hitting.
     *
     * A box whose left and right entries are equal counts as empty, which is why several checks
     * test hitBox[0] != hitBox[2] before intersecting.
     *
     * Second rectangle, tested separately from bounds; for example, the player's hitBox is checked
     * against this actor's bounds in states 56 and 72.
     *
     * Elements 0 and 1 are used as the spawn point for projectiles fired from this actor.
     *
     * Same left, top, right, bottom layout as bounds; overlap with the player's bounds deals hits,
     * and trigger kind 3 reads indexes 2 and 3 as a warp point.
     *
     * Same layout as bounds; when hitBox[0] equals hitBox[2] the box has no width and
     * updateThrowState spawns no projectile.
     *
     * Read as left, bottom, right, top when passed to computeOutcode; cases 11 and 12 treat equal
     * [0] and [2], a zero-width box, as having no hit area.
     *
     * Same layout as bounds; when hitBox[0] equals hitBox[2] the box has zero width and every
     * attack check here skips it.
     */
    public int[] hitBox;
    public int[] hitBox2;
    /** When set, the bounds are recomputed after every update. */
    private boolean visible;
    public Sprite sprite;
    /**
     * Attached actor that several states keep aligned by copying flip, x and y into it each tick.
     * Many transitions simply drop the link by setting it to null.
     *
     * Secondary actor that states 43 and 96 place each tick; when it is null they call
     * spawnPending before writing to it.
     *
     * Attached child actor; it is moved to this actor's position each frame and set to null to
     * detach it.
     *
     * Carried actor made by spawnPending and dropped by flushChild; on a variant 2 rope
     * it follows the player.
     */
    public Actor partner;
    /**
     * Actor this one is interacting with. Many states start a fall with startFall(0) once it
     * becomes null, and finished interactions clear it through setLink((Actor) null).
     *
     * Linked actor, read after setLink in many states. It is filled lazily from coins or
     * altTargetId, and its kind and action decide this actor's transitions.
     *
     * Resolved once from the id in coins, and its posX becomes the home x in phase.
     *
     * Linked actor; in the shared block, a target of kind 4 stops the object from falling even
     * with no floor below.
     *
     * Linked actor: action 28 orbits around it, and updateMotion overwrites its motion with this
     * actor's own each tick.
     */
    public Actor target;
    /**
     * Receives either a full copy of this actor's motion or a damped fall in pushStateToParent.
     */
    public Actor child;
    /**
     * Velocity in 1/256 pixel per tick, added to the 24.8 position on each update, so 2048 moves 8
     * pixels and 512 moves 2 pixels per tick.
     *
     * Horizontal velocity in fixedX units. Every directional value is negated when flip is set,
     * for example 3328 or -3328.
     *
     * Horizontal velocity in fixed point with 8 fractional bits: 1280 >> 8 is 5 pixels per step,
     * and 2560 is 10.
     *
     * Velocities carry 8 fractional bits: posX + (velX >> 8) is the next position, so 2048 means 8
     * units per step.
     *
     * Velocities are in 1/256 pixel, so velX >> 8 is the pixel step; for example 768 is 3 px and
     * 2048 is 8 px.
     *
     * Velocities are in sub-pixel units: action 17 adds 256 to `velY` every tick, and thresholds
     * of 1024 and 2048 are compared against them.
     */
    public int velX;
    /**
     * Vertical velocity: negative values move up, as every jump launch is negative, and falling is
     * capped at +5120.
     *
     * Vertical velocity in the same fixed point. Positive values move toward larger posY, as the
     * range check in state 90 shows.
     */
    public int velY;
    /**
     * Added to velX once per update and then zeroed, so it acts as a one-tick impulse unless a
     * state sets it again on every tick.
     *
     * Set with the opposite sign to dx in the launches shown, for example dx 3840 with accX -85,
     * or ±208 against the ±3328 run. Every state that pins the actor zeroes it.
     *
     * Cleared to 0 whenever the actor lands on the ground.
     *
     * Set to ±85 and 512 by action 16, and zeroed on the player whenever a pickup freezes it.
     */
    private int accX;
    /**
     * Added to velY once per update and then zeroed; the falling states store 1536 here on every
     * tick.
     *
     * Values used by updateState: 1536 for jumping and falling, 512 for the slower launches and
     * hops, and 0 whenever a state holds the actor still.
     */
    private int turnRate;
    /** Current X position in pixels. */
    public int posX;
    /** Current Y position in pixels. */
    public int posY;
    /**
     * Dual use: an initial count for 32 and 48, a countdown consumed directly in state 75, a speed
     * in pixels for state 90, and a divisor in 18.
     */
    public int duration;
    /**
     * Distance from the camera reference point in screen-sized units, recomputed by isInRange.
     */
    public int range = 10;
    /**
     * Largest range value at which isInRange still tests this actor for overlap.
     *
     * Defaults to 1; the constructor sets 2 for kinds 4 and 3.
     */
    private int moveMode = 1;
    /**
     * True when facing negative x. Every directional velocity then takes the negative value, and
     * bounds[0] is used as the front edge.
     */
    public boolean facingLeft;
    /**
     * Selects the branch of update; a value with no case gets only the position integration and
     * the end-of-tick bounds and flag updates.
     *
     * Type code that updateState compares on other actors: contact kinds 22 and 10, heldObject
     * kind 21 and child kind 14.
     *
     * Category number compared against 3, 4, 7 and 11 when one actor decides how to react to
     * another.
     */
    public int kind;
    public int subKind;
    /**
     * Reused per type: the trigger kind in handleEvent, the boss's last energy mark, the
     * left-turn wait of a patrol, the charge duration of a switch, or the countdown in updateHurt.
     */
    public int param;
    /**
     * Together with duration, the patrol reach in 24-pixel tiles to the left and right of homeX
     * for kind 11.
     *
     * Orbit radius in pixels for action 28, measured once when the linked actor is first found.
     */
    private int phase;
    /**
     * Value -1 means no follow-up action is pending, which is the only state in which
     * updateAttack looks for a trigger.
     */
    public int deathTimer;
    /**
     * Set by tryCounterAttack once a kind-11 actor falls to half of its starting strength.
     */
    private boolean dying = false;
    /**
     * Countdown used by actions 70 and 148; action 149 sets it to 18 before switching to 148.
     *
     * Per-state counter: counted up in 18 and down from duration in 32 and 48.
     *
     * Used as a countdown in actions 48, 76 and 77, and in handleInput as a count of consecutive
     * blocked moves.
     *
     * Countdown used by action 1 of updateBehavior, armed to 60 on contact.
     */
    public int timer;
    private int spawnX;
    private int spawnY;
    public int rangeMin;
    public int rangeMax;
    public int step;
    /**
     * Keeps duration's value while state 75 counts duration itself down, so the value can be
     * restored afterwards.
     */
    private int savedStep;
    /**
     * Together with freeMove, replaces the whole tick with direct 20-pixel key movement and no
     * physics.
     */
    public static boolean debugEnabled;
    /**
     * When set, every velocity and acceleration increment is integer-divided by chargeLevel (velX
     * 2048 with chargeLevel 4 adds 512), so chargeLevel must be nonzero whenever this is true.
     *
     * Shared by every switch in action 3, so while any charge runs, every such switch counts down
     * its own timer.
     */
    private static boolean charging;
    private static int chargeTime;
    public static boolean paused = false;
    private static int[] scratchRect = new int[4];
    /**
     * Kind 25 reads entry 1 on every tick, so the array must hold at least two entries before such
     * an actor updates.
     *
     * Shared counters. stats[1] at or below zero forces action 58, and action 58 writes 0 into it.
     *
     * Only index 1 is written here, raised and capped by pickups in updateCombat and set to 100 by
     * the stat counter in updateEncounter.
     */
    public static int[] bonusScores;
    public static Actor current;
    public static Actor carried;
    private static int[] itemCosts = {5, 10, 15};
    /**
     * Trigger tables read by checkTriggers: the first (length+1)/2 entries are actions and the
     * rest are key codes, paired by position.
     */
    private static int[] powerUpActions1 = {77, 78, 79, 65568, 65568};
    private static int[] keyCodes = {77, 163, 164, 16388, 16388};
    private static int[] directionCodes = {77, 166, 167, 33024, 33024};
    private static int pivotX;
    private static int pivotY;
    /**
     * Tile codes around the current box. Because these are static, one set is shared by all
     * actors; updateState reads them after its updateCollision call. Thresholds used: 12 or more is
     * floor for landing, 19 or more is a wall that stops horizontal motion, and 20 is the surface
     * a wall grip needs. Code 3 is the surface land(true) and actions 148/149 handle, and 5 is
     * what allowRope and actions 45–50 require.
     *
     * Read in case 14: the value 22 blocks the vertical and turning moves, and values of 12 or
     * more make key 16388 detach instead of climb.
     */
    private static int tileCenter;
    private static int ceilingAction;
    /**
     * The static fields from here to blockDown are scratch results of computeGroundY,
     * updateCollision and isSubmerged, which overwrite them on every call. Readers must run after
     * the probe that fills them.
     */
    private static int tileBottom;
    /**
     * Shared probe results read by updateSpeed and states 34/35: an action code for the left side
     * and tile values on each side.
     */
    private static int leftAction;
    private static int tileBelowNext;
    /**
     * Compared against 12 in handleInput: a value below 12 lets the player step that way, 12 or
     * more blocks the player.
     */
    private static int leftTile;
    private static int rightTile;
    /**
     * Shared timers for each side; updateSpeed only takes action 31 while the timer in the facing
     * direction is under 12.
     */
    private static int leftTimer;
    private static int rightTimer;
    /**
     * Ledge height code per side. Values 1, 2 and 3 choose climb actions 159, 160 and 161, which
     * raise y by 24, 48 and 72.
     */
    private static int ledgeLeft;
    private static int ledgeRight;
    /**
     * runUntilFinished checks this after each updateCollision probe and stops once it is true.
     *
     * Cleared when status bits freeze the tick. Most states start a fall when it is false and
     * platform is null.
     */
    public static boolean active;
    /**
     * Set by updateCollision when the actor is pushed down out of a solid tile above it.
     *
     * While true, a wall contact can never start a wall grip.
     */
    private static boolean slideBlocked;
    /**
     * Per-side blocking flags that stop updateSpeed from choosing action 31 toward that side.
     */
    private static boolean blockLeft;
    private static boolean blockRight;
    private static boolean blockUp;
    private static boolean blockDown;
    public static Graphics graphics;
    /**
     * While positive, updateAndDraw counts this down instead of advancing the frame. On reaching 0
     * it drops straight to -1 (for example 1 to 0 to -1), after which setDelay no longer writes
     * it.
     */
    private int actionTimer = 0;
    /**
     * While true, kind-11 actors skip resolveStacking at the end of their step.
     */
    public static boolean frozen = false;
    /**
     * Counts down by one per tick and stops at zero.
     */
    private static int itemCooldown;
    /**
     * Records the player's posY at the moment zone 0 or zone 1 fires.
     */
    private static int baseY;
    private static int baseX;
    private static boolean wasOnGround;
    private static boolean wasInWater;
    private static boolean wasClimbing;
    private static boolean wasHurt;
    private static boolean wasAttacking;
    private static boolean canJump;
    private static boolean canAttack;
    private static boolean canClimb;
    private static boolean canSwim;
    public static boolean bossActive = false;
    private static int bossTimer;
    private static int shakeX;
    private static int shakeY;
    private static int shakeTimer;
    private static int shakePower;
    /**
     * Reassigned on every updateBoss call and cleared when the defeat animation ends.
     */
    public static Actor boss = null;
    /**
     * Cleared slot by slot in reset; it has exactly 32 entries.
     *
     * Shared candidate list filled from slot 0 by findTargets and refreshPose; the scans stop at
     * the first null slot, which is why both methods clear all 32 slots first.
     */
    private static Actor[] pool = new Actor[32];
    /**
     * kind 16 in action 7 reads this as a tilt; kind 0 in action 108 derives its frame from it.
     *
     * Reset to 90 whenever action 108 starts; the starting frame is derived from it as (90 - 30 +
     * 10) / 20 = 3.
     *
     * Aim angle, kept in 30..150 with 90 as the reset value; the frame shown is (angle - 20) / 20,
     * so 30 gives 0, 90 gives 3 and 150 gives 6.
     *
     * Feeds the projectile frame in updateBehavior2: (90 - 30 + 10) / 20 = 70 / 20 = 3 in integer
     * division.
     *
     * Reset to 90 when power 1 or 8 is chosen; the frame is derived from it.
     */
    private static int angle = 90;
    public static int killCount;
    public static int comboCount;
    public static boolean levelComplete;
    private int attackDelay;
    public static int enemyCount;
    private static boolean firstUpdate = true;
    private static boolean inWater = false;
    private static boolean onLadder = false;
    private boolean hit = false;
    private int hitPoints = 10;
    public static Actor heldItem;
    private boolean removed = false;
    private static int spawnTimer = 0;
    private static boolean spawned = false;
    private Actor owner = null;
    private int idleTimeout = 10;
    private int aiCounter = 0;
    private int aiStep = 0;
    public static int stageScore;
    public static int stageTime;
    public static int stageBonus;
    public static int flagBits;
    private static int lastTick = 0;
    public static boolean gameOver = false;
    public static int totalScore;
    /** Position in 8.8 fixed point. */
    /** X position in 24.8 fixed point. */
    // id of the linked actor, -1 when none
    // Position in 24.8 fixed point; posX/posY hold the pixel values.
    /**
     * Set to posX << 8 by the constructor, so a posX of 100 gives 25600; the low 8 bits hold a
     * fraction posX cannot.
     *
     * Fixed-point horizontal position. The spawn code sets it to x << 8, so 256 units make one
     * pixel. Action 122 combines it with dx in one sum, so dx is measured in the same units.
     *
     * Set to posX << 8 for spawned projectiles, so it is the position with 8 fractional bits;
     * fixedY matches posY the same way.
     *
     * updateBehavior2 reads (fixedX + velX) >> 8 as a pixel coordinate, so this value carries
     * eight fraction bits, 256 units per pixel.
     */
    public int fixedX;
    /** Y position in 24.8 fixed point. */
    /**
     * Paired with fixedX. Painting shifts both right by 8 to get pixels, then subtracts the
     * camera.
     *
     * y increases downward: placeOnSwing adds the rope's cosine offset to it to reach points below
     * the anchor, and a player whose y is less than the rope's cannot grab it.
     *
     * Vertical position scaled by 256, the partner of `fixedX`. Spawned children get it from `posY
     * << 8`.
     */
    private int fixedY;
    public int jumps;
    public int actionTimer2;
    /**
     * At 0, tryEngage may engage once and then sets 1; tryAttack and kinds 0 and 25 set 2, and
     * chooseAction checks for 3.
     */
    public int phase3;
    private int stance;
    /**
     * Works as remaining strength: combat subtracts damage from it, and zero or below takes the
     * defeat branches of tryCounterAttack.
     */
    public int attackPower2;
    public int baseY2;
    /**
     * Holds an actor id passed to GameView.findActorById, with -1 meaning none. On the player,
     * states 34 and 38 instead test it for zero.
     *
     * Id looked up through GameView.findActorById to link the target; -1 means no link, and
     * updateState4 then does nothing.
     *
     * The attack state machine uses this as a countdown: action 46 loads 30, and actions 50 and 51
     * decrement the same value until it passes zero.
     *
     * In action 28 this holds an actor id to look up; it is reset to -1 once the lookup succeeds, so
     * the radius is measured only once.
     *
     * Actor id resolved lazily by updateMotion whenever target is still null.
     */
    public int coins;
    /**
     * For kind 21 this holds the starting strength of 900, so altTargetId - attackPower2 is the
     * damage taken so far.
     *
     * Fallback actor id, looked up only while target is null; -1 means none.
     *
     * assignNearbyTasks sends a kind-11 actor with value 1 here to action 30 with coins 20; any
     * other value sends it to action 57.
     *
     * On kind 11 the value 1 diverts a hit to action 30. On kind 21 it serves as the reference
     * total that `attackPower2` is measured against.
     */
    private int altTargetId;
    /**
     * In updateState4 it counts the remaining passes of the 6/7 slide; in updateEntity a value of
     * 1 selects the drop-attack walk.
     */
    public int delay;
    /**
     * Id passed to GameView.findActorById to fill target lazily; -1 means there is no id to look
     * up.
     *
     * Id used to look up target lazily in the shared block; -1 means there is none to look up.
     *
     * Current orbit angle for action 28, advanced by duration every tick.
     *
     * Id passed to GameView.findActorById; -1 means no linked actor, and every lookup is skipped in
     * that case.
     *
     * In updateCommandAi this holds the target x and hitTimer holds the target y; a targetIndex of
     * 0 means no target is set.
     */
    private int targetIndex;
    /**
     * Selects which of the target's actions (72 or 75) triggers states 80 and 82. In state 90 it
     * also multiplies the speed, so its sign picks the direction.
     */
    private int attackKind;
    private static int chargeLevel;
    /**
     * Scratch rectangle reused by every isInAttackZone call.
     */
    private static int[] tmpRect;
    /**
     * The one actor currently carrying the player in states 89/90, or null. Because it is static,
     * at most one actor can hold the player at a time.
     *
     * At most one actor the player is standing on; set when the player lands on a block's top and
     * cleared once the player leaves it.
     */
    public static Actor selected;
    /**
     * Set by a kind-11 actor when the player counters it; action 1 of kind 25 reads its kind and
     * action, so it must be set before that state runs.
     */
    private static Actor hoverActor;
    /**
     * Holds only the actor made by the latest createChild call, and the next call overwrites it.
     *
     * Read right after each spawn(...) call as the actor just created, so that it can be
     * configured before GameView.addActor.
     *
     * Always the most recently spawned projectile; actions 10 and 11 keep moving it with this
     * actor.
     *
     * Holds the actor that updateThrowState configures right after createChild and then hands to
     * GameView.addActor.
     *
     * Read back right after each createChild call, so it must refer to the newest child before the
     * next one is created.
     *
     * The child most recently made by `createChild`; callers set its position and motion right
     * after the call, before `addActor`.
     *
     * Shared by every sprite: each createChild call is followed by reads of this field, so the
     * next call replaces whatever it held.
     */
    public static Actor projectile;
    /**
     * Assigned this at the start of each update and cleared when an encounter ends in actions 17
     * and 27.
     */
    public static Actor activeActor;
    /**
     * Indexed by the kind read from the record; -1 means no sprite is loaded.
     */
    public static final int[] animationTable;
    /**
     * Counted down by one on each kind-25 tick and held at zero.
     */
    private static int fireCooldown;
    private static boolean debugMode;
    private static boolean diving;
    /**
     * Shared meter for the press-driven states. State 38 adds 3 per press and removes 2 otherwise,
     * 44 seeds it with 8, and 72/73 add 15 per touch and lose 1 per tick. It is clamped at 0, and
     * 40 or more completes the action.
     */
    public static int ammo;
    private static boolean autoAim;
    /**
     * This table and the five below hold one value per GameView.difficulty, 0 to 2.
     */
    public static final int[] jumpSpeeds;
    /**
     * Indexed by GameView.difficulty, so that value must stay in 0..2; half of an entry is the
     * attackPower2 threshold used in action 48.
     */
    public static final int[] attackRangeByLevel;
    private static int[] hpTable;
    private static int[] critChanceByLevel;
    private static int[] dodgeChanceByLevel;
    /**
     * Mode value 0, 1 or 2 that changes zone 16's delay and the aiming and stopping rules of
     * behaviours 14 and 15.
     */
    public static int spawnCount;
    /**
     * Set by updateMotion to the carrier whose target has kind 7; other carriers halt while its
     * action is 0.
     */
    public static Actor hero;
    public static final int[] bonusTable2;
    /**
     * Reused per type: the action a boss enters after its dash ends, or the right end of a patrol
     * range.
     */
    public int auxValue;
    public int[] auxBox;
    public int targetY;
    private int frameBase;
    /**
     * Shared by all actors; many kinds show frame 1 instead of 0 while it is true.
     */
    public static boolean highlighted = false;
    private static boolean ducking;
    /**
     * Non-zero values make kind 0 in actions 114 to 118 draw segments from its hitBox centre to
     * this point.
     *
     * Camera point in fixed-point; when both are zero, updateCamera resets it to this actor's
     * hitBox centre and sets camMode to 0.
     */
    public static int camX, camY;
    /**
     * Radius multiplier for dropHeld: the player sits laneIndex * 2560 (laneIndex * 10 pixels)
     * from the camera point, kept in 4..16 and moved one step per call toward 8..12.
     */
    private int laneIndex = 1;
    /**
     * Fixed-point angle; heading >> 8 is the index passed to GameView.cosFixed and sinFixed, and
     * dropHeld clamps it to ±15360, which is index ±60.
     *
     * Records the player's posY the first time active is seen, and is restored into posY when the
     * fall of action 37 ends.
     */
    private int heading = 0;
    private int lastFrameId = -1;
    public int[] extraBox;
    private int attackTimer = 0;
    private int hitTimer = 0;
    public int spawnId;
    public int mode;
    /**
     * Overwritten by chooseAction at the start of every kind-11 tick; the values 0 and 6 lead to
     * different branches later in that step.
     */
    private int chosenAction;
    /**
     * Set once a kind-11 actor runs action 3 or 38 and cleared only by the kind-32 step, so from
     * then on the kind-11 patrol edge check runs in actions 2, 3, 38 and 40.
     */
    private boolean chasing = false;
    /**
     * Patrol centre for kind 11; action 30 reuses it as a countdown that is post-decremented once
     * per tick.
     */
    public int homeX;
    private int auxState;
    public int subtype;
    public static Actor focusActor;
    /**
     * Set while a kind-11 actor is in action 5 or 39, and cleared when one starts falling or is
     * stopped.
     */
    public static Actor activeAttacker;
    private static boolean lockFlag;
    private static boolean holdFlag;
    private int hitState = 0;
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
    // spawned elements pool
    /**
     * Held-key tick count for kind 25; a negative value turns the counting off and sends the held
     * key to the nearest-target search instead.
     */
    public static int delayCounter;
    public static boolean bonusArmed;
    public static int stageValue;
    private static boolean activeFlag = true;
    private static boolean silentFlag = false;
    private boolean markedFlag = false;
    public static int globalTimer = 0;
    private boolean engaged = false;
    private static boolean lockedFlag = false;
    public static int countA;
    public static int hudCounter;
    private int layer;
    private boolean landed = false;
    public int points;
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
    /**
     * Latch set to 1 when the grip masks are pressed in a state that allows wall grips. A later
     * wall contact while airborne consumes it (back to 0) to start the grip.
     */
    public int grabFlag;
    private static boolean lockedInput;
    /**
     * Support the actor stands on. Most "unsupported" checks only start a fall when grounded is
     * false and this is also null, and the 159–161 climbs place y against its top edge.
     *
     * Platform currently carrying the player, or null; one value for all platforms.
     */
    public static Actor platform;
    public static Actor heldObject;
    private static int[] attackTable = {77, 163, 164, 16388, 16388};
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
     *
     * The actor to strike when travel ends. It is consumed once and reset to null on arrival.
     */
    public static Actor blockingSprite = null;
    public static int lockCount;
    /**
     * Set to 8 each time weapon 2 fires.
     */
    public static int lockTimer;
    private static boolean halted = false;
    private Actor lastHit = null;
    /**
     * Weapon code as the fire branch reads it. 0 starts attack 77 (91 from action 89), 1 needs
     * primaryAmmo, 2 aims at target, 4 spends secondaryAmmo through action 2, and 8 or 1-with-ammo
     * starts action 108.
     *
     * weapon, primaryAmmo and flagBits are shared by all actors; flagBits is a
     * bit mask of powers.
     */
    public static int weapon;
    public static int primaryAmmo;
    public static int secondaryAmmo;
    /**
     * Rate of change of heading in dropHeld: each call adds twice this value to heading, and a
     * cosine of heading is taken back out of it.
     *
     * Counts repeats of action 36 while delay is 1, from 0 up to 2.
     */
    private int aiState = 0;
    public int timer2;
    /**
     * In updateCamera, 0 means moving toward the goal and anything else means moving back to the
     * actor; dropHeld reuses it for the sign of heading (1 or -1).
     */
    private static int camMode;
    /**
     * Start and current end of the aim ray traced by refreshPose, in fixed-point level
     * coordinates.
     */
    private static int destX, destY, originX, originY;
    private Actor carrier = null;
    /**
     * Set by zone 6 and cleared by zone 7; because it is static, the last zone the player touched
     * decides it for everyone.
     */
    private static boolean blocked = false;
    public static int counter;
    public static boolean active2 = false;
    public int id;
    private int animTimer;
    public static int[] workBuffer;
    private static int stateCounter;
    public static Actor lastActor = null;
    public static int globalCounter;
    /**
     * Edge gate for state 73: one continuous overlap adds 15 only once, and the gate re-arms only
     * after the overlap ends.
     */
    private static boolean soundEnabled = true;
    public static int globalState;
    private boolean checked;
    private static boolean triggered;
    private static boolean armed;
    /**
     * Meter for the grab sequence: action 18 starts it at 20 and action 19 acts on it reaching 0
     * or 40.
     *
     * A grab key press in actions 20 to 25 is accepted only while this is 0.
     */
    public static int holdCounter;
    private static int phase2 = 0;
    private boolean activated;
    private boolean locked = false;
    public int group;
    private int collision;
    /**
     * Reused per type: the x where a boss dash stops, or the left end of a patrol range.
     */
    private int targetX;
    /**
     * Reused per type: the boss dialog stage (0, 1, then 2), the right-turn wait of a patrol, the
     * charge level of a switch, or the id of the actor a trigger waits on.
     */
    private int extraParam;
    private int tag;
    public static boolean released = false;
    public static Actor previous;
    public static boolean unlocked;
    private static boolean sceneFlag;
    private static boolean cutsceneFlag;
    private static boolean bonusFlag;
    private static boolean warpFlag;
    private static boolean alarmFlag;
    private static boolean shakeFlag;
    /**
     * Static, and only patrol actions 24 to 26 assign it, so other actions read whatever value was
     * last stored by any patrol actor.
     */
    private static boolean playerOverlap = false;
    /**
     * Indexed by GameView.difficulty and subtracted from boss energy per landed hit, so there must
     * be exactly three entries.
     *
     * Both tables are indexed by `GameView.difficulty`, so it must be 0, 1 or 2.
     */
    private static int[] attackPower = {50, 40, 30};
    private static int effectStep = 0;
    public static Actor lastGrabber;
    private boolean initialized = false;
    /**
     * Set once by zone 17; after that every zone-16 actor removes itself.
     */
    private static boolean allDone = false;
    public static int sharedCounter;
    private int velY2;
    public int kind2;
    public int carryFlags;
    public int health2;
    /**
     * While set, every zone in action 16 removes itself on its next update.
     */
    public static boolean bossAlive = false;
    /**
     * Indexed by GameView.difficulty, so difficulty must stay in 0..2.
     */
    private static int[] bonusValues = { 40, 30, 20 };
    /**
     * Both tables are indexed by difficulty and compared with countA and cooldownA in combat action
     * 15.
     *
     * Pickups copy `bonusTable` into `cooldownA` (actions 25 and 0) and `bonusTable2` into `ammo2`
     * (actions 26 and 13).
     */
    public static final int[] bonusTable = { 15, 10, 5 };
    public static int cooldownA;
    public int abilities;
    private static boolean waiting;
    private static boolean suspended;
    public static int cooldownTimer;
    /**
     * Shared count of updates with extra downward speed for zone 16; it is post-decremented, so
     * each zone-16 actor that steps it shortens it for all of them.
     */
    private static int countdown = 0;
    private int boxSize = 1;
    /**
     * On a rope, 1 means an actor is hanging on it; on the hanging actor, bit 0x40 marks that it
     * is on a rope.
     */
    public int linkState;
    /**
     * Sign of the swing angle on the previous tick; a change means the rope crossed the vertical.
     */
    private int swingSide;
    public int platformTick;
    private int frameHit;
    private int lastTileY;
    /**
     * Platforms: id of the actor whose 0x20 flag is cleared, set to -1 once that is done;
     * triggers: set to 1 once the player has entered.
     */
    public int linkedId;
    public static int[] sharedBox;
    public static Actor leader = null;
    /**
     * fallTick, fallState and fallLocked are started by an action 32 trigger: fallState goes to 0
     * and fallTick to 15 ticks ahead, only while unlocked and fallState is negative.
     */
    public static int fallTick;
    public static int fallState;
    public static boolean fallLocked;
    /**
     * Set and cleared on both sides together: the rope points at its hanger and the hanger at its
     * rope.
     */
    private Actor swingPartner = null;
    /**
     * Grabbed segment; each segment is 3072 in fixed point, 12 pixels.
     */
    private int ropeIndex = 1;
    private int ropeLength = 10;
    /**
     * swingAngle and swingSpeed are in fixed point; the integer part (>> 8) of the angle is passed
     * to GameView.sin and cos, and the angle is clamped to plus or minus 20480.
     */
    private int swingSpeed = 0;
    private int swingAngle = 0;
    /**
     * `attackPower2` is the hit-point pool that attacks subtract from. `coins` holds another
     * actor's id for `findActorById` chains, with -1 meaning none; on kind-37 lock actors it
     * instead holds 10 to 13 to pick which `GameView` lock to clear.
     */
    public int switchFlag;
    private static int[] delayTable = {80, 60, 40};
    public static int ammo2;
    private boolean loaded;
    public int holdState;
    public int pauseState;
    private int combatMode;
    private int stuckCount;
    public int hoverOffset;
    /**
     * Set in boss action 10 and not cleared anywhere in this class, so it stays true for every
     * sprite once any boss reaches that state.
     */
    public static boolean bossDefeated = false;
    public static int[] sharedData;
    private static boolean isRideable;
    private static boolean isCorrupted;
    private static boolean isFrozen;
    public static int anchorX;
    public static int anchorY;
    /**
     * Written by updateAdvancedAI on every update, so with several such sprites only the last one
     * updated in a frame is kept.
     */
    public static Actor blocker = null;
    public static int sharedTimer;
    public static int sharedLimit;
    public static int sharedCount;
    private static boolean enabledFlag = true;
    private static boolean haltedFlag = false;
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
     * Slot of this actor in GameView.actorFlags and actorSaveData; -98 marks an actor that did not
     * come from the level data.
     */
    public int saveSlot;
    /**
     * Camera follow speed in fixed point, raised or lowered toward GameView.cameraLagFixed.
     */
    public int lagX;
    /**
     * Bar shown over kind-4 and kind-22 actors: progress out of progressMax.
     */
    public int progress;
    public int progressMax;
    /**
     * Cheat camera centring, toggled by GameView while debugEnabled is set.
     */
    public static boolean cameraCentered;
    /**
     * Holds the camera target 230 pixels below the top of the view.
     */
    public static boolean cameraRaised;
    public static boolean alertState;
    /**
     * Cleared by GameView once the camera passes the area that starts the level's area trigger.
     */
    public static boolean areaTriggerEnabled = true;
    /**
     * Maximum of the ammo2 gauge GameView draws.
     */
    public static int zSpawn;
    public static int bonusCounter;
    /**
     * Actor the hero is linked to and the offset kept to it; GameView drops the link when the
     * actor leaves the view.
     */
    public static Actor linkedActor;
    public static int linkOffsetX;
    public static int linkOffsetY;
    /**
     * Actor the hero is touching; GameView keeps the camera still while it is a kind-4 actor in
     * action 90.
     */
    public static Actor contactActor;
    /**
     * Ammunition each hero starts a level with, indexed by GameView.difficulty.
     */
    public static int[] primaryAmmoStart = {3, 3, 3};
    public static int[] secondaryAmmoStart = {3, 3, 3};

    /**
     * Drops this actor's rectangle arrays and partner, and walks down the child chain, releasing
     * each child in turn. target and sprite are left as they are.
     */
    final void release() {
        this.bounds = null;
        this.hitBox = null;
        this.hitBox2 = null;
        this.partner = null;
        if (this.child != null) {
            this.child.release();
        }
        this.child = null;
    }

    /**
     * Bit 0x100 on an actor's flags marks it as some actor's target. The old target loses the bit
     * before the new one gains it, so re-linking the same actor leaves the bit set.
     */
    private void setLink(Actor link) {
        if (this.target != null) {
            this.target.flags &= ~0x100;
            this.target = null;
        }
        if (link != null) {
            this.target = link;
            link.flags |= 0x100;
        }
    }

    /**
     * The kind-0 rules run before the change check. While action is 5, any request other than 6 or
     * 146 returns early, which also skips the stat count below. Going from 70 to 51 moves posY
     * down by the current bounds height, using bounds as the last getBounds left them.
     */
    final void setAction(int newAction) {
        if (this.kind == 0) {
            if (this.action == 17 && Actor.charging) {
                stopCharge();
            }
            if (newAction == 51) {
                Actor.baseY = this.posY;
            }
            if (newAction == 51 && this.action == 70) {
                this.posY += this.bounds[3] - this.bounds[1];
            }
            if (this.action == 5 && newAction != 6 && newAction != 146) {
                return;
            }
        }
        if (GameView.screenState == 8 && ((this.kind == 11 && (newAction == 0 || newAction == 43)) || (this.kind == 17 && newAction == 61) || ((this.kind == 23 && newAction == 80) || ((this.kind == 32 && newAction == 44) || ((this.kind == 26 && newAction == 2 && this.action != 2) || ((this.kind == 30 && newAction == 7 && this.action != 7) || (this.kind == 31 && newAction == 18 && this.action != 18))))))) {
            GameView.countStat(0);
        }
        // Re-requesting the current action changes nothing, so its animation keeps running. A real
        // change restarts at frame 0, clears the tick counters, and clears bit 0x40, which
        // otherwise halts advanceFrame. prevAction is not overwritten when leaving action 43.
        if (newAction != this.action) {
            if (this.action != 43) {
                this.prevAction = this.action;
            }
            this.action = newAction;
            this.frame = 0;
            this.health = 0;
            this.cooldown = 0;
            this.flags &= 0xffffffbf;
            this.visible = true;
        }
    }

    /**
     * True only on the final tick of the final frame. With a duration of 4 that means frame ==
     * count-1 and health == 3, which is the tick after which advanceFrame wraps to frame 0. A zero
     * duration counts as finished as soon as the last frame is reached.
     */
    final boolean isAtLastFrame() {
        if (this.frame != this.sprite.frameCount(this.action) - 1) {
            return false;
        }
        int frameCount;
        if (!((frameCount = this.sprite.frameDuration(this.action, this.frame)) == 0 || this.health == frameCount - 1)) {
            return false;
        }
        return true;
    }

    final void draw(int offsetX, int offsetY) {
        if (this.sprite == null) {
            return;
        }
        // The branch order mirrors getBounds: a tick counter of zero or more means an animated
        // action. Otherwise action, or failing that frame, selects a single image. If all three
        // are negative, nothing is drawn.
        if (this.health >= 0) {
            this.sprite.draw(graphics, this.action, this.frame, this.posX, this.posY, this.flags, offsetX, offsetY);
        } else if (this.action >= 0) {
            this.sprite.draw(graphics, this.action, this.posX, this.posY, this.flags);
        } else if (this.frame >= 0) {
            this.sprite.draw(graphics, this.frame, this.posX, this.posY, this.flags, offsetX, offsetY);
        }
    }

    /**
     * A frame with duration 0 holds forever. Otherwise, with duration 3, health goes 1, 2, 3 over
     * three calls, and the third call moves to the next frame. Passing the last frame wraps to 0
     * and clears actionTimer.
     */
    final void advanceFrame() {
        if ((this.flags & 0x40) != 0 || this.sprite == null || this.health < 0) {
            return;
        }
        int frameCount;
        if ((frameCount = this.sprite.frameDuration(this.action, this.frame)) == 0) {
            return;
        }
        this.health++;
        this.cooldown++;
        if (frameCount > this.health) {
            return;
        }
        this.health = 0;
        this.frame++;
        if (this.frame >= this.sprite.frameCount(this.action)) {
            this.frame = 0;
            this.actionTimer = 0;
        }
    }

    public final int[] getBounds() {
        // For these kinds and stage conditions the stored rectangles are returned as they are,
        // without recomputing or allocating. The result can therefore be stale, or null if it was
        // never built.
        if (this.kind == 37 || ((this.kind == 10 && (GameView.levelTypes[GameView.levelIndex] != 3 || this.action == 21)) || this.kind == 5)) {
            return this.bounds;
        }
        if (this.kind == 14 && GameView.levelTypes[GameView.levelIndex] != 3) {
            return this.bounds;
        }
        this.visible = false;
        // The three arrays are allocated once and reused, so callers holding the returned array
        // see it change on the next call.
        if (this.bounds == null) {
            this.bounds = new int[4];
            this.hitBox = new int[4];
            this.hitBox2 = new int[4];
        }
        if (this.sprite != null) {
            if (this.health >= 0) {
                this.sprite.getRect(this.bounds, this.action, this.frame, 0, this.flags, 0, 0);
            } else if (this.action >= 0) {
                this.sprite.getRect(this.bounds, this.action);
            } else if (this.frame >= 0) {
                this.sprite.getRect(this.bounds, this.frame, 0, this.flags, 0, 0);
            }
            if (this.health >= 0) {
                this.sprite.getRect(this.hitBox, this.action, this.frame, 1, this.flags, 0, 0);
            } else {
                this.sprite.getRect(this.hitBox, this.action, 1, this.flags, 0, 0);
            }
            // For kind 13 the third box is a square below the origin sized from idleTimeout. With
            // the default 10 it spans x from -120 to 120 and y from 0 to 120 before the position
            // shift.
            if (this.kind == 13) {
                this.hitBox2[0] = -this.idleTimeout * 12;
                this.hitBox2[1] = 0;
                this.hitBox2[2] = this.idleTimeout * 12;
                this.hitBox2[3] = this.idleTimeout * 12;
            } else if (this.health >= 0) {
                this.sprite.getRect(this.hitBox2, this.action, this.frame, -1, this.flags, 0, 0);
            } else {
                this.sprite.getRect(this.hitBox2, this.action, -1, this.flags, 0, 0);
            }
        }
        // The sprite rectangles come back relative to the actor. Adding posX and posY to each x
        // and y makes all three world rectangles.
        this.bounds[0] += this.posX;
        this.bounds[1] += this.posY;
        this.bounds[2] += this.posX;
        this.bounds[3] += this.posY;
        this.hitBox[0] += this.posX;
        this.hitBox[1] += this.posY;
        this.hitBox[2] += this.posX;
        this.hitBox[3] += this.posY;
        this.hitBox2[0] += this.posX;
        this.hitBox2[1] += this.posY;
        this.hitBox2[2] += this.posX;
        this.hitBox2[3] += this.posY;
        return this.bounds;
    }

    /**
     * Edges count as touching: a rectangle ending at x 50 meets one starting at 50. A rectangle
     * that is a single point never intersects. A null or short array is caught and reported as no
     * overlap.
     */
    private static boolean intersects(int[] rect, int[] other) {
        try {
            if (rect[0] > other[2]) {
                return false;
            }
            if (rect[2] < other[0]) {
                return false;
            }
            if (rect[1] > other[3]) {
                return false;
            }
            if (rect[3] < other[1]) {
                return false;
            }
            if (rect[0] == rect[2] && rect[1] == rect[3]) {
                return false;
            }
            if (other[0] == other[2] && other[1] == other[3]) {
                return false;
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Inclusive on all four edges, so a point exactly on the border counts as inside.
     */
    private static boolean containsPoint(int x, int y, int[] rect) {
        if (x < rect[0]) {
            return false;
        }
        if (x > rect[2]) {
            return false;
        }
        if (y < rect[1]) {
            return false;
        }
        if (y > rect[3]) {
            return false;
        }
        return true;
    }

    public final boolean isInRange() {
        // Measures from the camera origin offset by 120 and 160. Dividing by those amounts gives
        // range in whole units, e.g. dx 250 and dy 100 give 2 + 0 = 2, which exceeds the default
        // moveMode of 1.
        int dx = this.posX - (GameView.cameraX + 120);
        int dy = this.posY - (GameView.cameraY + 160);
        if (dx < 0) {
            dx = -dx;
        }
        if (dy < 0) {
            dy = -dy;
        }
        this.range = (dx / 120) + (dy / 160);
        // Bounds are only rebuilt for actors within moveMode units, which keeps distant actors
        // from doing rectangle work.
        if (this.range <= this.moveMode) {
            getBounds();
            if (this.kind == 14) {
                if (this.bounds == null) {
                    return true;
                }
                if (GameView.levelTypes[GameView.levelIndex] == 3) {
                    return intersects(GameView.cameraBounds, this.bounds);
                }
                return intersects(GameView.player.bounds, this.bounds);
            }
            return intersects(GameView.cameraBounds, this.hitBox2);
        }
        return false;
    }

    public Actor() {
    }

    // Bit 1 switches the action after aligning instead of before; the other bits pick how
    // posX/posY snap to the new bounds or to the 24-pixel tile grid.
    private void changeAction(int newAction, int alignFlags) {
        // When bit 1 is set the action changes only at the end, so every snap below uses the
        // bounds from the previous getBounds call.
        if ((alignFlags & 1) == 0) {
            setAction(newAction);
            getBounds();
        }
        if ((alignFlags & 2048) != 0) {
            this.posX = this.bounds[0];
        } else if ((alignFlags & 4096) != 0) {
            this.posX = this.bounds[2];
        } else if ((alignFlags & 4) != 0) {
            int mid = (this.bounds[0] + this.bounds[2]) >> 1;
            this.posX += Actor.pivotX - mid;
        } else if ((alignFlags & 8) != 0) {
            // Snaps to the centre of the current 24-pixel column: posX 50 gives 50 - (2 - 12) =
            // 60, and posX 70 gives 70 - (22 - 12) = 60.
            this.posX -= (this.posX % 24) - 12;
        }
        if ((alignFlags & 64) != 0) {
            this.posY = this.bounds[1];
        } else if ((alignFlags & 128) != 0) {
            this.posY = this.bounds[3];
        } else if ((alignFlags & 8192) != 0) {
            // Puts posY one pixel above the grid line at or below the bottom edge: bottom 100
            // gives 4*24-1 = 95. The next flag rounds instead, so bottom 110 gives (122/24)*24-1 =
            // 119.
            this.posY = ((this.bounds[3] / 24) * 24) - 1;
        } else if ((alignFlags & 16384) != 0) {
            this.posY = (((this.bounds[3] + 12) / 24) * 24) - 1;
        } else if ((alignFlags & 256) != 0) {
            this.posY = ((this.bounds[1] / 24) * 24) - 1;
        } else if ((alignFlags & 512) != 0) {
            this.posY = (((this.bounds[1] / 24) + 1) * 24) - 1;
        } else if ((alignFlags & 32) != 0) {
            int mid = (this.bounds[1] + this.bounds[3]) >> 1;
            // Centres the new bounds vertically on pivotY, the rectangle centre that
            // updateCollision last recorded.
            this.posY += Actor.pivotY - mid;
        } else if ((alignFlags & 1024) != 0) {
            this.posY += this.posY - this.bounds[1];
        }
        if ((alignFlags & 16) != 0) {
            this.posY -= (this.posY % 24) - 12;
        }
        if ((alignFlags & 1) != 0) {
            setAction(newAction);
        }
    }

    /**
     * Switches to action 51 centred on the last pivot, drops 12 pixels, and sets the vertical
     * speed and turnRate for the new state.
     */
    private void startFall(int jumpVelY) {
        changeAction(51, 32);
        this.posY += 12;
        this.velY = jumpVelY;
        this.turnRate = 1536;
    }

    /**
     * A cooldown of 3 is started on every successful use. The cost, chosen by difficulty (e.g. 10
     * at difficulty 1), is taken only while bonusScores[1] is positive, and it can drive the value
     * below zero. The method still returns true when nothing was deducted.
     */
    private static boolean tryUseItem() {
        if (Actor.itemCooldown != 0 || Actor.debugEnabled) {
            return false;
        }
        Actor.itemCooldown = 3;
        if (Actor.bonusScores[1] > 0) {
            Actor.bonusScores[1] -= Actor.itemCosts[GameView.difficulty];
            GameView.countStat(3);
        }
        return true;
    }

    /**
     * The default table is always tried first. The key and direction tables need ability bits 0x10
     * and 0x20. The first match wins and leaves lastFrameId set, so no other table is checked
     * until it is cleared to -1.
     */
    private void updateAttack() {
        if (this.nextAction != -1) {
            return;
        }
        if (checkTriggers(Actor.powerUpActions1)) {
            return;
        }
        if ((Actor.flagBits & 0x10) != 0 && checkTriggers(Actor.keyCodes)) {
            return;
        }
        if ((Actor.flagBits & 0x20) != 0) {
            checkTriggers(Actor.directionCodes);
        }
    }

    private boolean checkTriggers(int[] triggers) {
        // With a five-entry table, half is 3 and the loop tests i = 0 and 1. For powerUpActions1,
        // action 77 with key 65568 held stores 78, and action 78 with the same key stores 79. The
        // follow-up is always the next action entry, triggers[i+1].
        int half = (triggers.length + 1) / 2;
        for (int i = 0; i < half - 1; i++) {
            if (this.action == triggers[i] && GameView.isKeyHeld(triggers[i + half])) {
                this.nextAction = triggers[i + 1];
                return true;
            }
        }
        return false;
    }

    private void resolveStacking() {
        int[] box;
        // These two kind and action pairs block with their hit box; all others use the full
        // bounds. The player's bounds must already be current.
        if ((this.kind == 12 && this.action == 3) || (this.kind == 22 && this.action == 20)) {
            box = this.hitBox;
        } else {
            box = this.bounds;
        }
        if (intersects(GameView.player.bounds, box) && GameView.player.action <= 51) {
            if (GameView.player.posX <= this.posX && (GameView.player.velX > 0 || (GameView.player.action == 11 && GameView.player.velX <= 0))) {
                // Places the player so the half widths of both boxes separate the centres. With
                // posX 200, player width 20 and box width 40, the player lands at 200 - 10 - 20 =
                // 170. Both velocity and acceleration are zeroed so the push does not undo itself
                // next tick.
                GameView.player.posX = (this.posX - ((GameView.player.bounds[2] - GameView.player.bounds[0]) / 2)) - ((box[2] - box[0]) / 2);
                Actor actor = GameView.player;
                GameView.player.accX = 0;
                actor.velX = 0;
            } else if (GameView.player.posX > this.posX && (GameView.player.velX < 0 || (GameView.player.action == 11 && GameView.player.velX >= 0))) {
                GameView.player.posX = (this.posX + ((GameView.player.bounds[2] - GameView.player.bounds[0]) / 2)) + ((box[2] - box[0]) / 2);
                Actor actor2 = GameView.player;
                GameView.player.accX = 0;
                actor2.velX = 0;
            }
        }
    }

    private boolean tryGrabLedge() {
        // The row is the top edge rounded to the nearest tile. col is the tile 6 pixels beyond the
        // leading edge, and otherCol is the column next to it on the actor's side.
        int row = (this.bounds[1] + 12) / 24;
        int col;
        int otherCol;
        if (this.facingLeft) {
            otherCol = (col = (this.bounds[0] - 6) / 24) + 1;
        } else {
            otherCol = (col = (this.bounds[2] + 6) / 24) - 1;
        }
        int tile;
        // Climbing needs a tile value of 19 or more at the grab point and nothing above it. The
        // four rows of otherCol from row-1 to row+2 must also be clear. Coming from action 70
        // blocks the grab.
        if ((tile = GameView.tileAt(col, row)) < 19 || this.prevAction == 70 || GameView.tileAt(col, row - 1) > 0 || GameView.tileAt(otherCol, row) > 0 || GameView.tileAt(otherCol, row - 1) > 0 || GameView.tileAt(otherCol, row + 1) > 0 || GameView.tileAt(otherCol, row + 2) > 0) {
            return false;
        }
        // Snaps to the grid line between col and otherCol, with posY one pixel above the grab row.
        this.posX = this.facingLeft ? (col * 24) + 24 : col * 24;
        this.posY = (row * 24) - 1;
        setAction(tile == 21 ? 102 : 69);
        return true;
    }

    private boolean tryLaunch() {
        int row = (this.bounds[1] + 12) / 24;
        int col;
        int otherCol;
        if (this.facingLeft) {
            otherCol = (col = (this.bounds[0] - 30) / 24) + 1;
        } else {
            // Facing right, col is one column past the tile reached 30 pixels ahead, and otherCol
            // is that reached tile.
            otherCol = (col = ((this.bounds[2] + 30) / 24) + 1) - 1;
        }
        int tile;
        if ((tile = GameView.tileAt(col, row)) < 19 || GameView.tileAt(col, row - 1) > 0 || GameView.tileAt(otherCol, row) > 0 || GameView.tileAt(otherCol, row - 1) > 0 || GameView.tileAt(otherCol, row + 1) > 0 || GameView.tileAt(otherCol, row + 2) > 0) {
            return false;
        }
        this.posX = this.facingLeft ? (col * 24) + 24 : col * 24;
        this.posY = (row * 24) - 1;
        if (tile == 21) {
            setAction(102);
        } else {
            // Input is cleared, a 40-tick timer starts, and the partner filled in by spawnPending
            // is placed 40 pixels above the bounds top at the same x, facing right.
            GameView.clearInput();
            setAction(70);
            this.timer = 40;
            spawnPending(14, 14, 7, 302);
            this.partner.posY = this.bounds[1] - 40;
            this.partner.posX = this.posX;
            this.partner.facingLeft = false;
        }
        return true;
    }

    private boolean tryJump() {
        // Reads the tiles computeGroundY left in the neighbour fields, so it must run after a
        // ground probe. Moving right with value 19 in the left-neighbour field and an empty ground
        // tile turns left and snaps to the current column's left edge. The next branch mirrors
        // this for moving left.
        if (this.velX > 0 && Actor.leftTimer == 19 && Actor.leftAction == 0) {
            this.facingLeft = true;
            this.posX = (this.posX / 24) * 24;
        } else if (this.velX < 0 && Actor.rightTimer == 19 && Actor.leftAction == 0) {
            this.facingLeft = false;
            this.posX = ((this.posX / 24) * 24) + 24;
        } else {
            if (this.velX != 0 || Actor.leftAction != 19 || !GameView.wasKeyPressed(33024)) {
                return false;
            }
            // Both checks run in sequence, so if both neighbours are empty the actor ends up
            // facing left.
            if (Actor.leftTimer == 0) {
                this.facingLeft = false;
            }
            if (Actor.rightTimer == 0) {
                this.facingLeft = true;
            }
            this.posX = ((this.posX / 24) * 24) + (this.facingLeft ? 24 : 0);
        }
        this.turnRate = 0;
        this.velY = 0;
        this.velX = 0;
        // Flags 16385 combine bit 1 and 16384. The posY rounding therefore uses the bounds from
        // the last probe, and action 72 is set afterwards.
        changeAction(72, 16385);
        return true;
    }

    /**
     * Samples the column under posX at the top row, the row below it, the foot row, the rows above
     * and below the foot row, and both side neighbours on the foot row. bottom is one pixel under
     * the bounds, so the foot row is the first row below the actor.
     */
    private int computeGroundY() {
        getBounds();
        int result = 0;
        int top = this.bounds[1];
        int bottom = this.bounds[3] + 1;
        Actor.active = false;
        Actor.blockDown = this.velY != 0;
        int col;
        Actor.tileCenter = GameView.tileAt((col = this.posX / 24), top / 24);
        Actor.ceilingAction = GameView.tileAt(col, (top / 24) + 1);
        Actor.leftAction = GameView.tileAt(col, bottom / 24);
        Actor.tileBottom = GameView.tileAt(col, (bottom / 24) - 1);
        Actor.tileBelowNext = GameView.tileAt(col, (bottom / 24) + 1);
        Actor.leftTimer = GameView.tileAt(col - 1, bottom / 24);
        Actor.rightTimer = GameView.tileAt(col + 1, bottom / 24);
        // A ground value of 10 or more is solid, and the result is how deep the foot pixel sits
        // into its row. Bottom 100 gives foot 101 and result 5; updateCollision then raises posY
        // by 5 so the bottom rests at 95, one pixel above row 4.
        if (Actor.leftAction >= 10) {
            result = bottom % 24;
            if (Actor.tileCenter >= 12 && Actor.ceilingAction >= 12) {
                Actor.blockDown = false;
            } else if (Actor.tileBottom >= 10) {
                result += 24;
                Actor.tileBelowNext = Actor.leftAction;
                Actor.leftAction = Actor.tileBottom;
                Actor.blockUp = false;
            }
            if (Actor.leftAction != 18) {
                Actor.active = true;
            }
            if ((Actor.leftAction >= 14 && Actor.leftAction <= 17) || (Actor.leftAction >= 24 && Actor.leftAction <= 27)) {
                // Ramp tiles lift the surface by half of posX within the tile (0 to 11), plus 12
                // for the upper-half variants. E.g. tile 14 at posX%24 = 10 subtracts 5. The 24-27
                // ramps, and 14-17 while the player is in action 33, sit 5 pixels higher.
                int offset = (this.posX % 24) >> 1;
                if (Actor.leftAction == 14 || Actor.leftAction == 24) {
                    result -= offset;
                } else if (Actor.leftAction == 15 || Actor.leftAction == 25) {
                    result -= offset + 12;
                    if (this.kind == 11) {
                        result--;
                    }
                } else if (Actor.leftAction == 16 || Actor.leftAction == 26) {
                    result -= (12 - offset) + 12;
                } else if (Actor.leftAction == 17 || Actor.leftAction == 27) {
                    result -= 12 - offset;
                }
                if ((Actor.leftAction >= 24 && Actor.leftAction <= 27) || ((Actor.leftAction >= 14 && Actor.leftAction <= 17) && GameView.player.action == 33)) {
                    result -= 5;
                }
                Actor.blockUp = false;
                Actor.blockDown = true;
            } else if (Actor.leftAction == 12) {
                result -= this.posX % 24;
                Actor.blockUp = false;
            } else if (Actor.leftAction == 13) {
                result -= 24 - (this.posX % 24);
                Actor.blockUp = false;
            }
        }
        return result;
    }

    private void updateCollision(boolean adjust) {
        // blockUp starts true here and only computeGroundY clears it. The wall push at the end
        // therefore runs only on flat ground or in the air.
        Actor.blockUp = true;
        int groundY = computeGroundY();
        int left = this.bounds[0] - 1;
        int right = this.bounds[2] + 1;
        int top = this.bounds[1];
        // The wall scan stops 12 pixels above the bottom, or 24 for the listed actions, so ground
        // and ramp tiles at the feet are not taken for walls.
        int bottom = this.bounds[3] - 12;
        if (this.action == 14 || this.action == 9 || this.action == 38 || this.action == 40) {
            bottom -= 12;
        }
        Actor.blockLeft = false;
        Actor.blockRight = false;
        Actor.slideBlocked = false;
        Actor.leftTile = 0;
        Actor.rightTile = 0;
        if (adjust) {
            if (Actor.blockDown) {
                if (Actor.leftAction >= 10) {
                    this.posY -= groundY;
                } else if (Actor.tileCenter >= 12 && Actor.tileCenter != 23) {
                    Actor.slideBlocked = true;
                    // Moves the top edge just below the solid tile it is in. A top of 100 gives
                    // 100 + (24 - 4) + 1 = 117, one pixel into the next row.
                    this.posY += (24 - (top % 24)) + 1;
                }
            }
            getBounds();
            left = this.bounds[0] - 1;
            right = this.bounds[2] + 1;
            top = this.bounds[1];
            bottom = this.bounds[3] - 12;
        }
        int tileAboveLeft = GameView.tileAt(left / 24, (top / 24) - 1);
        int tileAboveRight = GameView.tileAt(right / 24, (top / 24) - 1);
        // Keeps the highest value seen on each side. A value of 18 or more is a wall, and the
        // slope count records how many rows from the hit row, or from the row above the top when
        // that is also a wall, down to the scan bottom. The scan stops at the first wall.
        for (int row = top / 24; row <= bottom / 24; row++) {
            int tileLeft;
            if ((tileLeft = GameView.tileAt(left / 24, row)) > Actor.leftTile) {
                Actor.leftTile = tileLeft;
                if (tileLeft >= 18) {
                    if (tileAboveLeft >= 18) {
                        Actor.ledgeLeft = ((bottom / 24) - ((top / 24) - 1)) + 1;
                    } else {
                        Actor.ledgeLeft = (bottom / 24) - row + 1;
                    }
                    Actor.blockLeft = true;
                }
            }
            int tileRight;
            if ((tileRight = GameView.tileAt(right / 24, row)) > Actor.rightTile) {
                Actor.rightTile = tileRight;
                if (tileRight >= 18) {
                    if (tileAboveRight >= 18) {
                        Actor.ledgeRight = ((bottom / 24) - ((top / 24) - 1)) + 1;
                    } else {
                        Actor.ledgeRight = (bottom / 24) - row + 1;
                    }
                    Actor.blockRight = true;
                }
            }
            if (Actor.blockLeft || Actor.blockRight) {
                break;
            }
        }
        if (adjust && Actor.blockUp) {
            // Walls on both sides, or none, cancel out with no push. Otherwise the actor is moved
            // clear of the single blocked side, whatever its velocity, and the ground is probed
            // again.
            if (Actor.blockLeft == Actor.blockRight) {
                Actor.blockRight = false;
                Actor.blockLeft = false;
            } else if (this.velX <= 0) {
                if (Actor.blockLeft) {
                    // Moves the left probe to the last pixel of its column: left 40 gives (64 %
                    // 24) = 16 and a push of 7, so bounds[0] becomes 48, the start of the next
                    // column. Adding 24 first keeps the modulo positive for a slightly negative
                    // left.
                    this.posX += (24 - ((left + 24) % 24)) - 1;
                    computeGroundY();
                } else {
                    // Pulls back by how far the right probe sits into its column: right 50 moves
                    // left by 2, so bounds[2] ends at 47.
                    this.posX -= right % 24;
                    computeGroundY();
                }
            } else if (Actor.blockRight) {
                this.posX -= right % 24;
                computeGroundY();
            } else {
                this.posX += (24 - ((left + 24) % 24)) - 1;
                computeGroundY();
            }
        }
        getBounds();
        // The bounds centre is kept for the centring flags in changeAction and for startFall.
        Actor.pivotX = (this.bounds[0] + this.bounds[2]) >> 1;
        Actor.pivotY = (this.bounds[1] + this.bounds[3]) >> 1;
    }

    /**
     * Uses the block flags from the last collision pass. The velocity sign picks the side, and
     * facing breaks the tie when standing still.
     */
    private boolean isWallAhead() {
        if (this.velX < 0) {
            return Actor.blockLeft;
        }
        if (this.velX > 0) {
            return Actor.blockRight;
        }
        if (this.facingLeft) {
            return Actor.blockLeft;
        }
        return Actor.blockRight;
    }

    private boolean nearLedge() {
        // Looks at the column just past the leading edge, chosen by velocity with zero counting as
        // right. It is true only if every row the bounds span holds a tile value of 19 or more.
        int col = this.velX < 0 ? (this.bounds[0] / 24) - 1 : (this.bounds[2] / 24) + 1;
        int rowTop = this.bounds[1] / 24;
        int rowBottom = this.bounds[3] / 24;
        for (int row = rowTop; row <= rowBottom; row++) {
            if (GameView.tileAt(col, row) < 19) {
                return false;
            }
        }
        return true;
    }

    private boolean canHang() {
        // Returns false when the last ground probe found solid, non-18 ground. Otherwise it
        // requires tile value 20 in both neighbouring columns on every row the actor spans.
        if (Actor.active) {
            return false;
        }
        int left = this.bounds[0] / 24;
        int right = this.bounds[2] / 24;
        int top = this.bounds[1] / 24;
        int bottom = this.bounds[3] / 24;
        for (int row = top; row <= bottom; row++) {
            if (GameView.tileAt(left - 1, row) != 20 || GameView.tileAt(right + 1, row) != 20) {
                return false;
            }
        }
        return true;
    }

    private boolean isSubmerged() {
        int left = this.bounds[0];
        int right = this.bounds[2];
        // Vertical positions are wrapped modulo 360 and shifted by 360, so the rows probed stay
        // non-negative even for negative y.
        int top = this.bounds[1] % 360 + 360;
        int bottom = this.bounds[3] % 360 + 360;
        Actor.leftTile = GameView.tileAt(left / 24, top / 24);
        Actor.rightTile = GameView.tileAt(right / 24, top / 24);
        Actor.leftTimer = GameView.tileAt(left / 24, bottom / 24);
        Actor.rightTimer = GameView.tileAt(right / 24, bottom / 24);
        Actor.blockRight = false;
        Actor.blockLeft = false;
        // All four corners below 10 means no overlap and no move. These probes overwrite the
        // shared tile fields that tryJump and updateCollision also use.
        if (Actor.leftTile < 10 && Actor.leftTimer < 10 && Actor.rightTile < 10 && Actor.rightTimer < 10) {
            getBounds();
            return false;
        }
        // Pushes the actor out on the side away from focusX, by the same column arithmetic as
        // updateCollision, plus one extra pixel when moving left.
        if (GameView.focusX < this.posX) {
            Actor.blockRight = true;
            this.posX -= (right % 24) + 1;
        } else {
            Actor.blockLeft = true;
            this.posX += 24 - ((left + 24) % 24);
        }
        getBounds();
        return true;
    }

    /*
     * Defines a game entity whose kind code, read from a short[] record, selects its sprite, starting
     * values and combat rules. The constructor decodes the record, remaps some kinds into variants by
     * their starting action and builds the bounds box. Enemy decisions run through chooseAction,
     * tryEngage, tryCounterAttack and tryAttack, which compare this actor with GameView.player using
     * distance bands, a facing-mirrored attack zone and a line walked across 24-unit tiles. Damage and
     * thresholds come from static tables indexed by GameView.difficulty, and attackPower2 serves as the
     * actor's remaining strength. Shared static state, such as the 32-slot pool, camera offsets and
     * actor references, is cleared together by reset.
     */
    /*
     * Instances are mutable, and isInAttackZone writes the shared static tmpRect before reading it, so
     * a zone computed by one call does not survive the next.
     */

    /**
     * Picks a behaviour code from the offset to GameView.player, tested in priority order: overlapping
     * bounds give 6, and a player 30 to 60 units lower in posY inside a 20-unit strip on the
     * facing side gives 7. After that, several guards return 0 before the distance bands are
     * tried. For example, dx = -60 and dy = 10 while facing left passes the facing test, and then
     * absDy 10 with absDx 60 returns 5.
     */
    private int chooseAction() {
        final int dx = GameView.player.posX - this.posX;
        final int dy = GameView.player.posY - this.posY;
        if (intersects(GameView.player.bounds, this.bounds)) {
            return 6;
        }
        if (dy <= -30 && dy >= -60) {
            final int attackDx = this.facingLeft ? -20 : 0;
            final int attackDx2 = this.facingLeft ? 0 : 20;
            if (dx >= attackDx && dx <= attackDx2) {
                return 7;
            }
        }
        // Player actions 4, 146 and 5 make this actor idle; the same three codes also block
        // tryEngage and tryAttack.
        if (GameView.player.action == 4 || GameView.player.action == 146 || GameView.player.action == 5) {
            return 0;
        }
        // With stance 0 the wall test is skipped, so such an actor reacts through solid tiles.
        if (this.stance != 0 && this.hasWallBetween(GameView.player)) {
            return 0;
        }
        if (dy < -50 || dy > 144) {
            return 0;
        }
        // Relational operators bind tighter than !=, so this reads facingLeft != (dx <= 0): an
        // actor facing away from the player returns 0.
        if (this.facingLeft != dx <= 0) {
            return 0;
        }
        int absDx = dx;
        if (dx < 0) {
            absDx = -absDx;
        }
        int absDy = dy;
        if (dy < 0) {
            absDy = -absDy;
        }
        // Within 15 vertically, the close band wins up to 70; beyond that, only phase3 3 gives 4,
        // and otherwise the wider bands below still apply.
        if (absDy <= 15) {
            if (absDx <= 70) {
                return 5;
            }
            if (this.phase3 == 3) {
                return 4;
            }
        }
        // The bands are inclusive: exactly 120 gives 2 and exactly 180 gives 1.
        if (absDx <= 120) {
            return 2;
        }
        if (absDx <= 180) {
            return 1;
        }
        return 0;
    }

    /**
     * Starts an engagement once. Every guard must pass, and only while phase3 is 0 does it turn
     * toward GameView.player, set phase3 to 1 and return true; later calls return false because phase3
     * has changed. Facing is checked against GameView.player, while the range checks use target.
     */
    private boolean tryEngage(final Actor target) {
        if (this.hasWallBetween(target)) {
            return false;
        }
        if (Actor.autoAim && Actor.blocked) {
            return false;
        }
        if (GameView.player.action == 4 || GameView.player.action == 146 || GameView.player.action == 5) {
            return false;
        }
        if (!this.isInRange()) {
            return false;
        }
        final int dist = Math.abs(this.posX - target.posX);
        // Passes when target lies in the kind's zone and less than 180 away horizontally, or when
        // the two bounds overlap at any distance.
        if (!(this.isTargetInRange(target) && dist < 180) && !intersects(target.bounds, this.bounds)) {
            return false;
        }
        if (this.phase3 == 0) {
            if (!this.isFacing(GameView.player)) {
                this.facingLeft = !this.facingLeft;
            }
            // When blocked is set, engaging clears autoAim, switches Game to mode 13 and zeroes
            // its cooldown.
            if (Actor.blocked) {
                Actor.autoAim = false;
                GameView.setMode(13);
                GameView.cooldown = 0;
            }
            this.phase3 = 1;
            // Kind 11 already at action 38 or above moves to 39; lower actions start 5.
            if (this.kind == 11) {
                if (this.action >= 38) {
                    this.setAction(39);
                }
                else {
                    this.setAction(5);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Applies the player's current hit to this actor and picks a reaction by kind. When a hit
     * lands it returns true, after zeroing the player's actionTimer and setting its delay: 3 after
     * actions 78, 79, 163, 164, 166 or 167, and 2 otherwise. The kind-21 knockdown path returns
     * true early and skips that player update.
     */
    private boolean tryCounterAttack() {
        if (!this.canAttackPlayer()) {
            return false;
        }
        if (GameView.player.hitBox[0] == GameView.player.hitBox[2] || !intersects(this.bounds, GameView.player.hitBox)) {
            return false;
        }
        // Player actions 79, 164 and 167 deal delayTable damage (80, 60 or 40 by difficulty).
        // Other hits deal attackPower damage (50, 40 or 30), except that kind 11 at action 38 or
        // above takes none here.
        if (GameView.player.action == 79 || GameView.player.action == 164 || GameView.player.action == 167) {
            this.attackPower2 -= Actor.delayTable[GameView.difficulty];
        }
        else if (this.kind != 11 || this.action < 38) {
            this.attackPower2 -= Actor.attackPower[GameView.difficulty];
        }
        // A positive remainder means the actor survives and reacts; zero or below falls through to
        // the defeat branches further down.
        if (this.attackPower2 > 0) {
            if (this.kind == 11 && this.action != 48) {
                this.partner = null;
            }
            if (this.kind == 11) {
                if (this.action >= 38) {
                    // This early false leaves the damage already subtracted in place.
                    if (GameView.player.action == 120 || GameView.player.action == 119) {
                        return false;
                    }
                    this.setAction(44);
                }
                else if (this.attackPower2 <= Actor.jumpSpeeds[GameView.difficulty] >> 1) {
                    this.dying = true;
                    if (GameView.randomRange(0, 100) < Actor.critChanceByLevel[GameView.difficulty]) {
                        this.attackPower2 += Actor.attackPower[GameView.difficulty];
                        this.setAction(17);
                    }
                    else {
                        this.setAction(6);
                        GameView.playMusicTrack(14);
                    }
                }
                else if (GameView.randomRange(0, 100) < Actor.dodgeChanceByLevel[GameView.difficulty]) {
                    this.attackPower2 += Actor.attackPower[GameView.difficulty];
                    this.setAction(17);
                }
                else {
                    this.setAction(6);
                    GameView.playMusicTrack(14);
                }
            }
            else if (this.kind == 17) {
                if (this.action == 59) {
                    return false;
                }
                // The heavy hits 79, 164 and 167 also move the player 45 units to the side this
                // actor faces, at its height.
                if (GameView.player.action == 79 || GameView.player.action == 164 || GameView.player.action == 167) {
                    GameView.player.posX = this.posX + (this.facingLeft ? -45 : 45);
                    GameView.player.posY = this.posY;
                }
                this.setAction(59);
                GameView.playMusicTrack(14);
            }
            else if (this.kind == 32) {
                if (this.action == 42) {
                    return false;
                }
                if (GameView.player.action == 79 || GameView.player.action == 164 || GameView.player.action == 167) {
                    GameView.player.posX = this.posX + (this.facingLeft ? -45 : 45);
                    GameView.player.posY = this.posY;
                }
                this.setAction(42);
                GameView.playMusicTrack(14);
                this.spawnChild(14, this.facingLeft, this.posX, this.posY);
            }
            else if (this.kind == 23) {
                if (GameView.player.action == 79 || GameView.player.action == 164 || GameView.player.action == 167) {
                    GameView.player.posX = this.posX + (this.facingLeft ? -45 : 45);
                    GameView.player.posY = this.posY;
                }
                GameView.playMusicTrack(14);
                this.setAction(74);
            }
            else if (this.kind == 21) {
                // With baseY2 0 at difficulty 0 the threshold is 50 << 2 = 200. Hits of 50 leave
                // 700 after four (a difference of 200, not enough) and 650 after five, which
                // triggers the knockdown.
                if (this.baseY2 == 0) {
                    if (this.altTargetId - this.attackPower2 > Actor.attackPower[GameView.difficulty] << 2 || this.attackPower2 < 90) {
                        // Strength below 90 is raised or held at 89, so this branch leaves the
                        // actor alive.
                        if (this.attackPower2 < 90) {
                            this.attackPower2 = 89;
                        }
                        GameView.player.setAction(10);
                        if (this.action != 2) {
                            this.setAction(2);
                        }
                        return true;
                    }
                    GameView.playMusicTrack(14);
                    this.setAction(3);
                }
                else if (this.altTargetId - this.attackPower2 > Actor.attackPower[GameView.difficulty] << 2) {
                    this.facingLeft = !this.facingLeft;
                    this.setAction(25);
                }
                else {
                    GameView.playMusicTrack(14);
                    this.setAction(26);
                }
            }
        }
        else if (this.kind == 11) {
            this.partner = null;
            this.setAction(21);
            GameView.playMusicTrack(14);
            GameView.player.onEvent(6, 77, GameView.player.facingLeft ? (this.posX + 20) : (this.posX - 20), this);
        }
        else if (this.kind == 17) {
            this.setAction(60);
            GameView.playMusicTrack(14);
            GameView.player.onEvent(6, 77, GameView.player.facingLeft ? (this.posX + 20) : (this.posX - 20), this);
        }
        else if (this.kind == 23) {
            this.setAction(79);
            GameView.playMusicTrack(14);
        }
        else if (this.kind == 32) {
            this.setAction(43);
            GameView.playMusicTrack(14);
            GameView.player.onEvent(6, 77, GameView.player.facingLeft ? (this.posX + 20) : (this.posX - 20), this);
        }
        else if (this.kind == 21) {
            if (this.baseY2 == 0) {
                this.setAction(16);
                GameView.playMusicTrack(14);
                GameView.player.onEvent(6, 77, GameView.player.facingLeft ? (this.posX + 20) : (this.posX - 20), this);
                this.resetPlayer();
            }
            else {
                GameView.playMusicTrack(14);
                this.setAction(27);
            }
        }
        GameView.player.actionTimer = 0;
        if (GameView.player.action == 79 || GameView.player.action == 164 || GameView.player.action == 167) {
            GameView.player.setDelay(3);
        }
        else if (GameView.player.action == 78 || GameView.player.action == 163 || GameView.player.action == 166) {
            GameView.player.setDelay(3);
        }
        else {
            GameView.player.setDelay(2);
        }
        return true;
    }

    /**
     * Matches three player input cases against this actor and, on a match, zeroes velX and plays
     * the kind's reaction. It returns false when no case matches or when the autoAim/blocked and
     * player-action guards apply.
     */
    private boolean tryAttack() {
        final int dx = GameView.player.posX - this.posX;
        final int dy = GameView.player.posY - this.posY;
        final int absDx = (dx < 0) ? (-dx) : dx;
        final int absDy = (dy < 0) ? (-dy) : dy;
        int actionCode = -1;
        if (Actor.autoAim && Actor.blocked) {
            return false;
        }
        if (GameView.player.action == 4 || GameView.player.action == 146 || GameView.player.action == 5) {
            return false;
        }
        // Case one needs key mask 65568 held, the player within 50 horizontally and 20 vertically,
        // and a player action outside 119 to 121.
        if (GameView.isKeyHeld(65568) && absDx < 50 && absDy < 20 && (GameView.player.action < 119 || GameView.player.action > 121)) {
            // The test posX > this.posX == facingLeft holds when the player is right of this actor
            // facing left, or left of it facing right. Together with opposite facings, this means
            // the two face each other.
            if (GameView.player.facingLeft != this.facingLeft && GameView.player.posX > this.posX == GameView.player.facingLeft && this.action < 38) {
                this.partner = null;
                actionCode = 21;
                // The event x lies 20 units from this actor on the player's side.
                GameView.player.onEvent(6, 57, (dx < 0) ? (this.posX - 20) : (this.posX + 20), this);
            }
            else if (GameView.player.isFacing(this) && this.action < 38) {
                this.partner = null;
                actionCode = 21;
                GameView.player.onEvent(6, 57, (dx < 0) ? (this.posX - 20) : (this.posX + 20), this);
            }
        }
        else if (this.action == 48 && GameView.player.action == 119 && GameView.isKeyHeld(327712)) {
            this.flushChild();
            this.attackPower2 -= 200;
            GameView.player.actionTimer = 0;
            if (this.attackPower2 > 0) {
                actionCode = 50;
                GameView.player.onEvent(6, 120, GameView.player.posX, this);
            }
            else {
                actionCode = 49;
                GameView.player.onEvent(6, 120, GameView.player.posX, this);
            }
        }
        else if (this.stance == 6 && GameView.player.action == 110 && GameView.isKeyHeld(65568)) {
            this.phase3 = 2;
            this.attackPower2 = 0;
            GameView.player.flushChild();
            actionCode = 20;
            GameView.player.onEvent(6, 111, this.posX, this);
        }
        if (actionCode == -1) {
            return false;
        }
        // Only kinds 7, 11 and 17 set an action below, and only kind 11 uses actionCode; any other
        // kind just stops horizontally and still returns true.
        this.velX = 0;
        if (this.kind == 7) {
            if (this.action >= 25) {
                this.setAction(27);
                GameView.playMusicTrack(14);
            }
            else {
                this.setAction(22);
                GameView.playMusicTrack(14);
            }
        }
        else if (this.kind == 11) {
            this.setAction(actionCode);
            GameView.playMusicTrack(14);
        }
        else if (this.kind == 17) {
            this.setAction(59);
            GameView.playMusicTrack(14);
        }
        return true;
    }

    /**
     * True only if the player is in this kind's zone, no solid tile lies between the two centers,
     * and the player's action is not 4.
     */
    private boolean isTargetReachable() {
        return this.isTargetInRange(GameView.player) && !this.hasWallBetween(GameView.player) && GameView.player.action != 4;
    }

    /**
     * Sets a forward reach and a vertical band per kind and passes them to isInAttackZone with no
     * reach behind. Kinds other than 1, 11, 17 and 32 pass an all-zero zone.
     */
    private boolean isTargetInRange(final Actor target) {
        int top = 0;
        int reach = 0;
        int bottom = 0;
        switch (this.kind) {
            case 1: {
                reach = 140;
                top = -32;
                bottom = 32;
                break;
            }
            case 11: {
                // Kind 11 first requires rows within one: a vertical gap of 47 gives 1 and passes,
                // while 48 gives 2 and fails.
                final int rowDiff = Math.abs(this.posY - target.posY) / 24;
                if (rowDiff > 1) {
                    return false;
                }
            }
            // falls through: within one row, kind 11 uses the kind 32 zone
            case 32: {
                reach = 180;
                top = -50;
                bottom = 144;
                break;
            }
            case 17: {
                reach = 180;
                top = -144;
                bottom = 72;
                break;
            }
            default: {
                break;
            }
        }
        return this.isInAttackZone(target, 0, top, reach, bottom);
    }

    // Walks the tile line between both centers and reports a solid tile on the way.
    private boolean hasWallBetween(final Actor target) {
        // Addition binds tighter than >>, so each value is the box midpoint; for example, edges 10
        // and 34 give 22.
        final int srcX = this.bounds[0] + this.bounds[2] >> 1;
        final int srcY = this.bounds[1] + this.bounds[3] >> 1;
        final int dstX = target.bounds[0] + target.bounds[2] >> 1;
        final int dstY = target.bounds[1] + target.bounds[3] >> 1;
        // Centers become 24-unit tile indices, so a center at 50 lies in column 2.
        int col0 = srcX / 24;
        int col2 = dstX / 24;
        int row0 = srcY / 24;
        int row2 = dstY / 24;
        int dc = col2 - col0;
        int dr = row2 - row0;
        int sc = 1;
        int sr = 1;
        if (dc < 0) {
            dc = -dc;
            sc = -1;
        }
        if (dr < 0) {
            dr = -dr;
            sr = -1;
        }
        // Steps along the longer axis. err starts at half the major span, grows by the minor span
        // each step, and moves the minor axis once it exceeds the major span; equal spans take the
        // row branch. Each tile is tested before stepping, so the start tile counts and the loop
        // ends on reaching the target's major coordinate without testing that tile.
        if (dc > dr) {
            int err = dc >> 1;
            while (col0 != col2) {
                // Tile codes of 12 and above block; actors in the same tile skip both loops and
                // get false.
                if (GameView.tileAt(col0, row0) >= 12) {
                    return true;
                }
                col0 += sc;
                err += dr;
                if (err > dc) {
                    row0 += sr;
                    err -= dc;
                }
            }
        }
        else {
            int err = dr >> 1;
            while (row0 != row2) {
                if (GameView.tileAt(col0, row0) >= 12) {
                    return true;
                }
                row0 += sr;
                err += dc;
                if (err > dr) {
                    col0 += sc;
                    err -= dr;
                }
            }
        }
        return false;
    }

    /**
     * Tests whether the target's center lies in a rectangle around this actor's center. The
     * rectangle is given as back and front reach along the facing, plus top and bottom vertical
     * offsets. For example, facing left with back 0 and front 180 spans -180 to 0 from the center.
     */
    private boolean isInAttackZone(final Actor target, final int back, final int top, final int front, final int bottom) {
        final int tx = target.bounds[0] + target.bounds[2] >> 1;
        final int ty = target.bounds[1] + target.bounds[3] >> 1;
        final int cx = this.bounds[0] + this.bounds[2] >> 1;
        final int cy = this.bounds[1] + this.bounds[3] >> 1;
        int left;
        int right;
        // the horizontal range is mirrored when facing left
        if (!this.facingLeft) {
            left = back;
            right = front;
        }
        else {
            left = -front;
            right = -back;
        }
        Actor.tmpRect[0] = cx + left;
        Actor.tmpRect[1] = cy + top;
        Actor.tmpRect[2] = cx + right;
        Actor.tmpRect[3] = cy + bottom;
        return containsPoint(tx, ty, Actor.tmpRect);
    }

    /**
     * Clears the static references, camera offsets, counters and flags together with Game's
     * player, lastTarget, anchor and keyActor, empties all 32 pool slots, and sets chargeLevel back
     * to 1.
     */
    public static void reset() {
        Actor.charging = false;
        Actor.chargeLevel = 1;
        Actor.hoverActor = null;
        Actor.selected = null;
        Actor.projectile = null;
        Actor.bonusScores = null;
        Actor.activeActor = null;
        Actor.blockingSprite = null;
        Actor.camX = 0;
        Actor.camY = 0;
        Actor.fireCooldown = 0;
        Actor.autoAim = false;
        Actor.blocked = false;
        GameView.player = null;
        GameView.lastTarget = null;
        GameView.anchor = null;
        GameView.keyActor = null;
        for (int i = 0; i < 32; ++i) {
            Actor.pool[i] = null;
        }
        Actor.phase2 = 0;
        Actor.ammo = 0;
        Actor.spawnCount = 0;
    }

    /**
     * Decodes a record: data[0] is the kind, data[1] the level, data[2] and data[3] the position,
     * data[5] the starting action and data[6] the flags, with bit 0 for facing left. Further slots
     * are read per kind. Kinds that spawn a kind-24 child overwrite data[0], so the caller's array
     * holds 24 afterward.
     */
    public Actor(final short[] data) {
        this.jumps = data[1];
        this.posX = data[2];
        this.posY = data[3];
        // Fixed-point copies scale by 256, so posY 40 gives 10240.
        this.fixedX = this.posX << 8;
        this.fixedY = this.posY << 8;
        this.kind = data[0];
        this.facingLeft = ((data[6] & 0x1) != 0x0);
        this.flags = data[6];
        // The sprite is looked up before any remapping, which still fits because the table gives
        // each variant the same entry. Kinds 11, 17 and 23 all map to 11; 21 and 32 map to 23; 26,
        // 30 and 31 map to 27; and 33 and 7 map to 7.
        if (Actor.animationTable[this.kind] != -1) {
            this.sprite = GameView.getSprite(Actor.animationTable[this.kind]);
        }
        // Variants are picked by the starting action: kind 11 with data[5] of 71 or more becomes
        // 23, and 58 to 70 becomes 17. The same pattern remaps 21, 26 and 33.
        if (this.kind == 11) {
            if (data[5] >= 71) {
                this.kind = 23;
            }
            else if (data[5] >= 58) {
                this.kind = 17;
            }
        }
        if (this.kind == 21 && data[5] >= 39) {
            this.kind = 32;
        }
        if (this.kind == 26) {
            if (data[5] >= 13) {
                this.kind = 31;
            }
            else if (data[5] >= 5) {
                this.kind = 30;
            }
        }
        if (this.kind == 33 && data[5] >= 20) {
            this.kind = 7;
        }
        switch (this.kind) {
            case 14: {
                this.actionTimer2 = 302;
                this.phase = data[7];
                this.baseY2 = data[8];
                break;
            }
            case 15: {
                this.actionTimer2 = 301;
                break;
            }
            case 13: {
                this.actionTimer2 = 99;
                this.delay = 0;
                // The labelled block gives delay 1 for data[4] of 1, delay 2 for 2, and keeps 0
                // for anything else.
                pickDelay: {
                    if (data[4] != 1) {
                        if (data[4] == 2) {
                            this.delay = 2;
                            break pickDelay;
                        }
                        else {
                            break pickDelay;
                        }
                    }
                    this.delay = 1;
                }
                this.idleTimeout = data[7];
                break;
            }
            case 37: {
                this.coins = data[13];
                this.altTargetId = data[14];
                this.flags |= 0x10;
                break;
            }
            case 36: {
                this.actionTimer2 = 300;
                this.targetIndex = data[7];
                this.flags |= 0x80;
                break;
            }
            case 27: {
                this.timer = 0;
                this.actionTimer2 = 0;
                this.baseY2 = this.posY + data[4] * 24;
                this.phase = this.posY;
                this.duration = data[7];
                this.coins = data[8];
                if (data[5] == 0 || data[5] == 3) {
                    this.flags |= 0x20;
                    break;
                }
                break;
            }
            case 34: {
                this.deathTimer = data[4];
                this.actionTimer2 = 100;
                this.attackPower2 = 400;
                // Rewriting data[0] to 24 makes the recursive call build a kind-24 child from the
                // same record. Kind 24 spawns no child of its own, so the recursion is one level
                // deep.
                data[0] = 24;
                this.child = new Actor(data);
                this.targetIndex = data[7];
                this.delay = data[8];
                // Kind 34 claims GameView.anchor only when none is set, whereas kind 7 always takes
                // it.
                if (GameView.anchor == null) {
                    GameView.anchor = this;
                    break;
                }
                break;
            }
            case 10: {
                this.actionTimer2 = 0;
                this.coins = data[11];
                this.targetIndex = data[12];
                this.attackKind = data[13];
                this.delay = data[14];
                this.deathTimer = data[15];
                break;
            }
            case 6: {
                this.actionTimer2 = 100;
                break;
            }
            case 7: {
                GameView.anchor = this;
                this.phase = data[7];
                this.duration = data[8];
                this.coins = data[9];
                this.actionTimer2 = 100;
                break;
            }
            case 12: {
                this.actionTimer2 = 0;
                if (data[5] == 1) {
                    this.flags |= 0x10;
                }
                this.coins = data[7];
                this.baseY2 = data[8];
                break;
            }
            case 5: {
                this.actionTimer2 = 300;
                this.baseY2 = data[4];
                this.coins = data[7];
                this.altTargetId = data[8];
                this.delay = data[9];
                this.phase = data[10];
                this.duration = data[11];
                this.flags |= 0x80;
                break;
            }
            case 28: {
                this.actionTimer2 = 100;
                this.deathTimer = data[4];
                this.delay = data[7];
                this.baseY2 = data[8];
                this.coins = data[9];
                break;
            }
            case 29: {
                this.actionTimer2 = 300;
                this.deathTimer = data[4];
                this.delay = data[7];
                break;
            }
            case 26: {
                this.actionTimer2 = 100;
                this.deathTimer = data[4];
                data[0] = 24;
                this.child = new Actor(data);
                this.delay = data[7];
                this.baseY2 = data[8];
                this.coins = data[9];
                this.attackPower2 = 100;
                this.phase = data[10];
                this.duration = data[11];
                this.attackKind = data[12];
                this.altTargetId = data[13];
                this.targetIndex = data[14];
                break;
            }
            case 31: {
                this.actionTimer2 = 100;
                this.deathTimer = data[4];
                data[0] = 24;
                this.child = new Actor(data);
                this.delay = data[7];
                this.baseY2 = data[8];
                this.coins = data[9];
                this.attackPower2 = 400;
                this.phase = data[10];
                this.duration = data[11];
                this.attackKind = data[12];
                this.altTargetId = data[13];
                this.targetIndex = data[14];
                break;
            }
            case 30: {
                this.actionTimer2 = 100;
                this.deathTimer = data[4];
                data[0] = 24;
                this.child = new Actor(data);
                this.delay = data[7];
                this.baseY2 = data[8];
                this.coins = data[9];
                this.attackPower2 = 100;
                this.phase = data[10];
                this.duration = data[11];
                break;
            }
            case 4: {
                this.actionTimer2 = 0;
                if (data[5] == 23 || data[5] == 43) {
                    this.actionTimer2 = 20;
                }
                if (data[5] == 50) {
                    this.flags |= 0x10;
                }
                this.phase = data[4];
                this.baseY2 = data[5];
                this.coins = data[7];
                this.altTargetId = data[8];
                this.duration = data[9];
                this.attackKind = data[10];
                this.moveMode = 2;
                break;
            }
            case 9: {
                this.actionTimer2 = 99;
                this.targetIndex = data[7];
                break;
            }
            case 24: {
                this.actionTimer2 = 99;
                break;
            }
            case 19: {
                if ((data[6] & 0x20) != 0x0) {
                    this.flags |= 0xA0;
                }
                if (data[5] == 5) {
                    this.velX = 2048;
                }
                this.actionTimer2 = 200;
                break;
            }
            case 11: {
                this.actionTimer2 = 100;
                // coins takes data[2], the record's x position.
                this.coins = data[2];
                this.delay = 1;
                if (data[4] == 1) {
                    this.delay = 0;
                }
                // Kind 11 strength comes from jumpSpeeds, 300, 400 or 500 by difficulty; kind 17
                // uses the same table.
                this.attackPower2 = Actor.jumpSpeeds[GameView.difficulty];
                this.phase = data[7];
                this.duration = data[8];
                this.targetIndex = data[9];
                this.attackKind = data[10];
                this.altTargetId = data[11];
                if (data[5] == 33) {
                    this.flags |= 0x10;
                    break;
                }
                break;
            }
            case 25: {
                this.actionTimer2 = 101;
                Actor.bonusScores = new int[2];
                Actor.bonusScores[1] = 100;
                this.phase3 = 2;
                this.attackPower2 = 3;
                this.velY = -2560;
                data[0] = 24;
                this.child = new Actor(data);
                break;
            }
            case 18: {
                this.actionTimer2 = -1;
                break;
            }
            case 2: {
                this.actionTimer2 = 300;
                this.flags |= 0x80;
                break;
            }
            case 1: {
                this.actionTimer2 = 101;
                // Kind 1 stores a horizontal range, data[7] left and data[8] right of the start.
                // For example, x 200 with 40 and 60 gives 160 to 260. baseY2 is clamped to 0..2.
                this.phase = this.posX - data[7];
                this.duration = this.posX + data[8];
                this.coins = data[9];
                this.altTargetId = data[10];
                this.baseY2 = data[11];
                if (this.baseY2 < 0) {
                    this.baseY2 = 0;
                }
                if (this.baseY2 > 2) {
                    this.baseY2 = 2;
                }
                this.timer = 0;
                break;
            }
            case 22: {
                this.phase = data[7];
                this.duration = data[8];
                this.coins = data[9];
                this.actionTimer2 = 1;
                if (data[5] == 28 || data[5] == 4 || data[5] == 18) {
                    if (data[5] == 28) {
                        this.actionTimer2 = 2;
                    }
                    this.flags |= 0x10;
                    break;
                }
                break;
            }
            case 16: {
                this.actionTimer2 = 200;
                if (data[5] == 1) {
                    this.flags |= 0x90;
                    GameView.keyActor = this;
                    break;
                }
                break;
            }
            case 17: {
                this.delay = data[4];
                this.actionTimer2 = 100;
                this.attackPower2 = Actor.jumpSpeeds[GameView.difficulty];
                break;
            }
            case 20: {
                this.actionTimer2 = 300;
                break;
            }
            case 21: {
                this.actionTimer2 = 102;
                this.attackPower2 = 900;
                this.baseY2 = data[7];
                this.coins = data[8];
                // Records the starting 900 so tryCounterAttack can measure damage taken.
                this.altTargetId = this.attackPower2;
                break;
            }
            case 33: {
                this.actionTimer2 = 102;
                this.attackPower2 = 900;
                this.coins = this.attackPower2;
                this.altTargetId = 0;
                break;
            }
            case 32: {
                this.actionTimer2 = 100;
                this.attackPower2 = Actor.attackRangeByLevel[GameView.difficulty];
                break;
            }
            case 23: {
                this.actionTimer2 = 100;
                this.attackPower2 = Actor.hpTable[GameView.difficulty];
                if (data[5] == 81) {
                    this.actionTimer2 = -1;
                    break;
                }
                break;
            }
            case 3: {
                if (data[5] == 26) {
                    this.actionTimer2 = 102;
                }
                else {
                    this.actionTimer2 = 1;
                }
                if (data[5] == 17) {
                    this.phase = this.posX - data[7];
                    this.duration = this.posX + data[8];
                }
                else {
                    this.phase = data[7];
                    this.baseY2 = data[8];
                }
                // Starting actions 0, 15 and 33 override actionTimer2 to 2, even after the check
                // for 26.
                if (data[5] == 0 || data[5] == 15 || data[5] == 33) {
                    this.actionTimer2 = 2;
                }
                this.moveMode = 2;
                this.coins = data[9];
                this.targetIndex = data[10];
                break;
            }
            case 0: {
                this.actionTimer2 = 101;
                Actor.bonusScores = new int[2];
                Actor.bonusScores[1] = GameView.healthCurrent;
                this.phase3 = 2;
                this.attackPower2 = 3;
                break;
            }
        }
        // Kind 24 always starts at action 0, and kind 37 gets no starting action; every other kind
        // starts at data[5].
        if (this.kind == 24) {
            this.setAction(0);
        }
        else if (this.kind != 37) {
            if (this.kind == 27 && (this.flags & 0x40) != 0x0) {
                this.setAction(data[5]);
                this.flags |= 0x40;
            }
            else {
                this.setAction(data[5]);
            }
        }
        if (this.kind == 0 || this.kind == 1) {
            this.runUntilFinished();
        }
        else if (this.kind == 14 || this.kind == 37 || this.kind == 10) {
            this.bounds = new int[4];
            this.hitBox = new int[4];
            this.hitBox2 = new int[4];
            this.bounds[0] = data[7] + this.posX;
            this.bounds[1] = data[8] + this.posY;
            this.bounds[2] = this.bounds[0] + data[9];
            this.bounds[3] = this.bounds[1] + data[10];
            if (this.kind == 37) {
                this.hitBox[0] = this.posX;
                this.hitBox[1] = this.posY;
                this.hitBox[2] = this.hitBox[0] + data[11];
                this.hitBox[3] = this.hitBox[1] + data[12];
            }
        }
        else if (this.kind == 5) {
            // Kind 5 anchors its box at the position, sized by data[12] and data[13].
            this.bounds = new int[4];
            this.hitBox = new int[4];
            this.hitBox2 = new int[4];
            this.bounds[0] = this.posX;
            this.bounds[1] = this.posY;
            this.bounds[2] = this.bounds[0] + data[12];
            this.bounds[3] = this.bounds[1] + data[13];
        }
        else {
            this.getBounds();
        }
    }

    static {
        tmpRect = new int[4];
        // One entry for each kind from 0 to 39; the -1 entries skip sprite loading.
        animationTable = new int[] { 0, 1, 2, 3, 4, 2, 5, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 11, 17, 18, 22, 23, 24, 11, 25, 26, 27, 28, 29, 30, 27, 27, 23, 7, 32, 33, 21, -1, -1, -1 };
        Actor.blockingSprite = null;
        Actor.pool = new Actor[32];
        Actor.autoAim = false;
        Actor.blocked = false;
        jumpSpeeds = new int[] { 300, 400, 500 };
        attackRangeByLevel = new int[] { 150, 200, 250 };
        hpTable = new int[] { 100, 140, 200 };
        attackPower = new int[] { 50, 40, 30 };
        delayTable = new int[] { 80, 60, 40 };
        critChanceByLevel = new int[] { 20, 30, 30 };
        dodgeChanceByLevel = new int[] { 10, 20, 30 };
        Actor.spawnCount = 0;
        bonusTable2 = new int[] { 15, 10, 5 };
        Actor.phase2 = 0;
    }

    /*
     * Holds the position, speed, animation state and collision boxes of one game object, and reacts to
     * game events. updateAndDraw is called once per tick. It picks a sprite frame from kind and the
     * shared highlighted flag, paints the actor (a rotated frame or a chain for some kinds), and draws
     * connecting segments for certain actions. It then either counts down actionTimer or advances the
     * animation. onEvent maps an event code to a new action, speed and position, often reading
     * GameView.player. Static fields are shared by every actor: createChild leaves its new actor in
     * projectile, which spawnPending then moves into partner.
     */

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
            if (active) {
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
        projectile.jumps = -1;
        projectile.range = 0;
        projectile.kind = childKind;
        projectile.sprite = GameView.getSprite(animationId);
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
                if (GameView.levelTypes[GameView.levelIndex] == 3 && kind == 25) {
                    if (highlighted) {
                        sprite.setFrame(1);
                    } else {
                        sprite.setFrame(0);
                    }
                }
                if (GameView.levelTypes[GameView.levelIndex] == 3 && kind == 26) {
                    if (highlighted) {
                        sprite.setFrame(1);
                    } else {
                        sprite.setFrame(0);
                    }
                }
                if (GameView.levelTypes[GameView.levelIndex] == 3 && kind == 34) {
                    if (highlighted) {
                        sprite.setFrame(1);
                    } else {
                        sprite.setFrame(0);
                    }
                }
                if (GameView.levelTypes[GameView.levelIndex] == 3 && kind == 24) {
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
                        sprite.draw(gfx, rotationFrame + 412, screenX, screenY, flags, 0, 0);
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
                sprite.draw(gfx, 9, screenX, screenY, flags, 0, 0);
                // Links start 12 pixels below the head.
                y += 3072;
                for (int n = 1; n <= links; ++n) {
                    sprite.draw(gfx, linkFrame, x >> 8, y >> 8, 0, 0, 0);
                    x += stepX;
                    y += stepY;
                }
                int endX = x >> 8;
                int endY = y >> 8;
                // Links past laneIndex, up to idleTimeout in total, are stacked 12 pixels apart
                // below the last angled link.
                for (int n = links + 1; n <= total; ++n) {
                    sprite.draw(gfx, 4, endX, endY, 0, 0, 0);
                    endY += 12;
                }
            }
            if (kind == 0 && action == 108 && GameView.screenState != 16) {
                drawSegments(Actor.graphics, GameView.sprites[16], 2, originX, originY, destX, destY);
                GameView.sprites[16].draw(Actor.graphics, 2, GameView.frameCounter % 4 >> 1, (destX >> 8) - GameView.cameraX, (destY >> 8) - GameView.cameraY, 0, 0, 0);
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
        if (GameView.overlayVisible && sprite != GameView.sprites[19]) {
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
            changeAction(51, 32);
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
                changeAction(51, 32);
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

    /*
     * Runs one game tick for an actor. update first brings the 24.8 fixed-point position in line with
     * the pixel position and adds velocity, then dispatches on kind to a per-kind step. Most kinds
     * call other methods of this class, while kinds 6, 8, 11, 17, 25 and 29 run inline state machines
     * over the action number, usually advancing when isAtLastFrame reports the end of the current
     * animation. These inline steps read and change GameView's player, second player, shared bullet,
     * tile map and key state, and static fields here that all actors share, such as activeAttacker,
     * hoverActor and the bonus counters. After the dispatch the bounds may be refreshed and bit 0 of
     * flags is rewritten from facingLeft.
     */

    /** Per-frame state machine — dispatches on kind to run the appropriate AI step. */
    public final void update() {
        // resync the fixed-point position with the pixel position, then integrate velocity and acceleration
        if (charging) {
            // Operators bind as ((posX - (fixedX >> 8)) << 8), so any change other code made to
            // posX since the last tick is carried into fixedX while the sub-pixel fraction is
            // kept; fixedX 25700 (pixel 100) with posX moved to 110 becomes 28260.
            fixedX += posX - (fixedX >> 8) << 8;
            fixedY += posY - (fixedY >> 8) << 8;
            // Each increment is integer-divided, so small ones can vanish: accX 3 with chargeLevel 4
            // adds nothing to velX.
            fixedX += velX / chargeLevel;
            fixedY += velY / chargeLevel;
            velX += accX / chargeLevel;
            velY += turnRate / chargeLevel;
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
                updatePatrol();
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
                updateSwitch();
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
                updateTrap();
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
                                // while hasFlag(1) is true and calls setStateFlag(1) first,
                                // while spawnEffect runs on every such tick.
                                if (actor.partner == null && Math.abs(actor.posX - GameView.player.posX) < 80) {
                                    if (actor.frame >= 6) {
                                        if (GameView.hasFlag(1)) {
                                            GameView.setStateFlag(1);
                                            if (GameView.loadChoices(0, 0, 54, -1)) {
                                                GameView.setScreen(21);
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
                                // next update.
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
                            actor.spawnEffect(1, actor.posX, actor.bounds[1] - 45);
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
                                    actor.spawnEffect(8, actor.posX + 47, actor.bounds[1] - 45);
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
                                    shotTargetX = GameView.player.posX - actor.posX < 0 ? GameView.cameraX << 8 : GameView.cameraX + 240 << 8;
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
                        updateCommandAi();
                        break;
                }
                break;
            }
            case 12:
                updateBehavior2();
                break;
            case 13:
                updateSwing();
                break;
            case 14:
                updateRetreatAi();
                break;
            case 16:
                updatePickup();
                break;
            case 19:
                updateCombat();
                break;
            case 21:
                if (jumps == 0) {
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
                            GameView.setScreen(12);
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
                        // posX is moved directly by one pixel, and the resync at the next update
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
                updateMonsterAI();
                break;
            case 27:
                updatePlatform();
                break;
            case 28:
                runStateMachine();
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
                updateAdvancedAI();
                break;
            case 33:
                updateBoss();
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
    private static boolean isJumpState(int action) {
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
    private static boolean isIdleState(int action) {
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

    /*
     * Drives one game object through a per-tick state machine keyed on the integer action. Each Actor
     * keeps its own motion (pixel x/y, fixed-point fixedX/fixedY, velocities dx/dy, accX, gravity),
     * its animation position (action, frame, health) and links to child and contact actors. Many
     * static fields hold state that all actors share: the tile codes probed around the current box,
     * per-tick permission flags, weapon and timer counters, and the most recently spawned actor.
     * updateState first runs the global checks and calls updateCollision, then dispatches on action through
     * nested labelled blocks. Last, it runs the shared input, weapon, ledge and special-tile handling
     * that the chosen case switched on.
     */

    // Runs one tick of the actor's state machine.
    private void updateState3() {
        // Debug mode: the direction keys move the actor directly.
        if (debugEnabled && freeMove) {
            // Velocity is zeroed, and only the first matching mask in the order 4112, 8256, 16388,
            // 33024 moves the actor (x -20, x +20, y -20, y +20). The return skips all timers,
            // damage and state logic.
            velY = 0;
            velX = 0;
            if (!GameView.wasKeyPressed(4112) && !GameView.isKeyHeld(4112)) {
                if (!GameView.wasKeyPressed(8256) && !GameView.isKeyHeld(8256)) {
                    if (!GameView.wasKeyPressed(16388) && !GameView.isKeyHeld(16388)) {
                        if (GameView.wasKeyPressed(33024) || GameView.isKeyHeld(33024)) {
                            posY += 20;
                        }
                        return;
                    }
                    posY -= 20;
                    return;
                }
                posX += 20;
                return;
            }
            posX -= 20;
            return;
        }
        if (itemCooldown > 0) {
            itemCooldown--;
        }
        // The switch then runs case 58, which returns early on every tick.
        if (bonusScores[1] <= 0) {
            setAction(58);
        }
        // Bit 0x10 freezes the actor unless it is already in action 58, and bit 0x80 freezes it in
        // any action. The position is synced and grounded cleared, and the state machine is
        // skipped.
        if ((this.status & 0x10) != 0 && action != 58 || (this.status & 0x80) != 0) {
            active = false;
            syncPosition();
            return;
        }
        // Caps falling speed: dy 5400 becomes 5120 and fallTicks goes up by one, while dy 4000 is
        // kept and resets fallTicks.
        if (velY > 5120) {
            velY = 5120;
            fallTicks++;
        } else {
            fallTicks = 0;
        }
        // The timer loses a unit every (3 - GameView.difficulty) game ticks: every third tick at
        // difficulty 0, every tick at difficulty 2. It pauses while GameView.focusActor is absent or
        // in action 19.
        if (GameView.isChallengeMode()) {
            if (timeLeft == 0) {
                checkTimeUp();
            } else {
                if (GameView.focusActor != null && GameView.focusActor.action != 19 && GameView.frameCounter % (3 - GameView.difficulty) == 0) {
                    timeLeft--;
                }
                if (timeLeft < 0) {
                    timeLeft = 0;
                }
            }
        }
        // Underwater the level is held at 1 or less; out of water any level of 1 or less is raised
        // to 2. Weapon 2 later drops itself below level 2.
        if (GameView.underwater > 0) {
            if (this.status > 1) {
                this.status = 1;
            }
        } else if (this.status <= 1) {
            this.status = 2;
        }
        // Runs before any case reads the tile fields; the argument is true for every action up to
        // 51.
        updateCollision(action <= 51);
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
                                // dy -1024, an opposing accX of 85 and gravity 512. It is added
                                // to the game, and this actor returns to prevAction.
                                if (isAtLastFrame()) {
                                    createChild(16, 16, 16, 200);
                                    Actor.projectile.facingLeft = facingLeft;
                                    Actor.projectile.posX = facingLeft ? bounds[0] : bounds[2];
                                    Actor.projectile.posY = bounds[1];
                                    Actor.projectile.velX = facingLeft ? -3840 : 3840;
                                    Actor.projectile.velY = -1024;
                                    Actor.projectile.accX = facingLeft ? 85 : -85;
                                    Actor.projectile.turnRate = 512;
                                    Actor.projectile.syncPosition();
                                    Actor.projectile.flags |= 0x10;
                                    GameView.addActor(Actor.projectile);
                                    setAction(prevAction);
                                }
                                break handled;
                            case 4:
                                // The camera is pinned to the saved position on every tick of
                                // action 4. Mask 45392 hands control back: this actor becomes
                                // Actor.activeActor at depth 100 and its wait flags are cleared.
                                GameView.cameraX = GameView.savedCameraX;
                                GameView.cameraY = GameView.savedCameraY;
                                if (isAtLastFrame()) {
                                    velX = 0;
                                    flags |= 0x40;
                                }
                                if (GameView.wasKeyPressed(45392)) {
                                    flags &= ~0x40;
                                    flags &= ~0x80;
                                    depth = 100;
                                    Actor.activeActor = this;
                                    GameView.clearInput();
                                    handleInput();
                                }
                                break handled;
                            case 5:
                            case 6:
                                // enterSound is requested on every tick of actions 5 and 6; the
                                // rest waits for the animation to end.
                                GameView.playMusicTrack(GameView.enterSound);
                                if (isAtLastFrame()) {
                                    flags |= 0x40;
                                    if (action == 5) {
                                        // With a contact, the actor moves to the bottom centre of
                                        // the contact's box (bounds 48 and 72 give x 60) and takes
                                        // its facing from bit 0 of contact.options. A subtype 1
                                        // contact allows this only when GameView.keyCount equals
                                        // GameView.keysNeeded, and then resets keyCount; otherwise the
                                        // actor stays in action 5.
                                        if (target != null) {
                                            if (target.subtype != 1 || GameView.keyCount == GameView.keysNeeded) {
                                                facingLeft = (target.flags & 1) != 0;
                                                posX = target.bounds[0] + target.bounds[2] >> 1;
                                                posY = target.bounds[3];
                                                syncPosition();
                                                if (target.subtype == 1) {
                                                    GameView.playMusicTrack(GameView.exitSound);
                                                    GameView.keyCount = 0;
                                                }
                                                setAction(6);
                                                setLink((Actor) null);
                                            }
                                        } else {
                                            setAction(146);
                                        }
                                    } else {
                                        setAction(0);
                                    }
                                    velX = 0;
                                }
                                break handled;
                            case 7:
                                // Motion is zeroed every tick of action 7, and challenge mode
                                // records action code 6 with the position.
                                updateIdle();
                                lastHit = null;
                                velX = 0;
                                velY = 0;
                                turnRate = 0;
                                if (GameView.isChallengeMode()) {
                                    spawnChild(6, facingLeft, posX, posY);
                                }
                                // Masks are tested relative to facing. 16388, or the facing-side
                                // mask (2 when flipped, 8 otherwise), chooses 25, and the other
                                // side chooses 23. The later checks in this case can still replace
                                // that choice in the same tick.
                                if (!GameView.wasKeyPressed(16388) && (!facingLeft || !GameView.wasKeyPressed(2)) && (facingLeft || !GameView.wasKeyPressed(8))) {
                                    if (!facingLeft && GameView.wasKeyPressed(2) || facingLeft && GameView.wasKeyPressed(8)) {
                                        this.partner = null;
                                        setAction(23);
                                    }
                                } else {
                                    setAction(25);
                                    this.partner = null;
                                }
                                // Holding mask 94324 leaves the state immediately through
                                // handleInput.
                                if (GameView.isKeyHeld(94324)) {
                                    this.partner = null;
                                    handleInput();
                                    break handled;
                                }
                                if (isAtLastFrame()) {
                                    this.partner = null;
                                    // When the animation ends, a centre tile above 12 chooses
                                    // action 89 instead of 0.
                                    setAction(tileCenter > 12 ? 89 : 0);
                                    break handled;
                                }
                                // Tiles 14/15 under the actor start special handling only when
                                // facing +x, and 16/17 only when facing −x.
                                if (!facingLeft && (leftAction == 14 || leftAction == 15) || facingLeft && (leftAction == 17 || leftAction == 16)) {
                                    enterSpecialTile();
                                }
                                break handled;
                            case 8:
                                turnRate = 0;
                                velY = 0;
                                velX = 0;
                                // Action 8 holds still while mask 16388 is held. On release,
                                // handleInput picks the next state and the 0x40 flag is cleared.
                                if (!GameView.isKeyHeld(16388)) {
                                    handleInput();
                                    flags &= ~0x40;
                                }
                                if (isAtLastFrame()) {
                                    flags |= 0x40;
                                    flushChild();
                                }
                                break handled;
                            case 10:
                                // Jingle 13 plays once, on the first tick of frame 1.
                                if (frame == 1 && health == 0) {
                                    GameView.playMusicTrack(13);
                                }
                                turnRate = 0;
                                velY = 0;
                                velX = 0;
                                // dx is pushed against facing, 1792 when flipped and -1792
                                // otherwise, for the whole animation; recover runs only if
                                // handleInput finds nothing at the end.
                                velX = facingLeft ? 1792 : -1792;
                                if (isAtLastFrame()) {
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
                                    velX /= 2;
                                    velY = 0;
                                    turnRate = 0;
                                    if (this.partner != null) {
                                        this.partner.facingLeft = facingLeft;
                                        this.partner.posX = posX;
                                        this.partner.posY = posY;
                                    }
                                    if (!active && platform == null) {
                                        startFall(0);
                                    }
                                    int wallTile;
                                    // A tile of 19 or more on the side opposite facing (tileRight
                                    // when flipped) stops the slide at once.
                                    if ((wallTile = facingLeft ? rightTile : leftTile) >= 19) {
                                        velX = 0;
                                    }
                                    if (isAtLastFrame()) {
                                        this.partner = null;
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
                                if (velX != 0) {
                                    int ledge = facingLeft ? ledgeLeft : ledgeRight;
                                    int wall;
                                    if ((wall = facingLeft ? leftTile : rightTile) >= 19) {
                                        if (ledge == 1 && platform == null) {
                                            velX = 0;
                                            velY = 0;
                                            setAction(159);
                                            break handled;
                                        }
                                        if (ledge == 2 && platform == null) {
                                            velX = 0;
                                            velY = 0;
                                            setAction(160);
                                            break handled;
                                        }
                                        if (ledge == 3 && platform == null) {
                                            velX = 0;
                                            velY = 0;
                                            setAction(161);
                                            break handled;
                                        }
                                        if (moveTicks > 2 && nearLedge()) {
                                            if (tryGrabLedge()) {
                                                turnRate = 0;
                                                velY = 0;
                                                velX = 0;
                                                break handled;
                                            }
                                            setAction(41);
                                            velX = 0;
                                            velY = -3072;
                                            break handled;
                                        }
                                    }
                                }
                                break idle;
                            case 15:
                                // Action 15 falls first when unsupported, then makes the same wall
                                // and ledge test as action 14.
                                if (!active && platform == null) {
                                    allowMove = false;
                                    startFall(0);
                                    break handled;
                                }
                                moveTicks++;
                                if (velX != 0) {
                                    int ledge = facingLeft ? ledgeLeft : ledgeRight;
                                    int wall;
                                    if ((wall = facingLeft ? leftTile : rightTile) >= 19) {
                                        if (ledge == 1 && platform == null) {
                                            velX = 0;
                                            velY = 0;
                                            setAction(159);
                                            break handled;
                                        }
                                        if (ledge == 2 && platform == null) {
                                            velX = 0;
                                            velY = 0;
                                            setAction(160);
                                            break handled;
                                        }
                                        if (ledge == 3 && platform == null) {
                                            velX = 0;
                                            velY = 0;
                                            setAction(161);
                                            break handled;
                                        }
                                        if (moveTicks > 2 && nearLedge()) {
                                            if (tryGrabLedge()) {
                                                turnRate = 0;
                                                velY = 0;
                                                velX = 0;
                                                break handled;
                                            }
                                            setAction(41);
                                            velX = 0;
                                            velY = -3072;
                                            break handled;
                                        }
                                    }
                                }
                                allowMove = true;
                                // With no bounce tile active (GameView.bounceType other than 1 or 7),
                                // holding the facing-side mask keeps dx at ±3328, and letting go
                                // starts the slowdown action 16. On bounce types 1 and 7, a
                                // pending bounce instead launches action 17 at dy -7680 and clears
                                // the pending flag and the type.
                                if (GameView.bounceType != 1 && GameView.bounceType != 7) {
                                    if (facingLeft ? GameView.isKeyHeld(4112) : GameView.isKeyHeld(8256)) {
                                        velX = facingLeft ? -3328 : 3328;
                                        break handled;
                                    }
                                    setAction(16);
                                    break handled;
                                }
                                if (GameView.bouncePending) {
                                    setAction(17);
                                    GameView.clearInput();
                                    GameView.playMusicTrack(4);
                                    velY = -7680;
                                    GameView.bouncePending = false;
                                    GameView.bounceType = -1;
                                }
                                break handled;
                            case 16:
                                {
                                    if (!active && platform == null) {
                                        allowMove = false;
                                        startFall(0);
                                        break handled;
                                    }
                                    // Resetting moveTicks means the ledge hop in 14/15 needs three
                                    // fresh ticks of movement. accX opposes facing (208 when
                                    // flipped) to slow the run. The state ends when its animation
                                    // finishes or mask 12368 is pressed.
                                    moveTicks = 0;
                                    allowMove = true;
                                    if (GameView.bounceType != 1 && GameView.bounceType != 7) {
                                        accX = facingLeft ? 208 : -208;
                                    } else if (GameView.bouncePending) {
                                        setAction(17);
                                        GameView.clearInput();
                                        GameView.playMusicTrack(4);
                                        velY = -7680;
                                        GameView.bouncePending = false;
                                        GameView.bounceType = -1;
                                    }
                                    if (!isAtLastFrame() && !GameView.wasKeyPressed(12368)) {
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
                                if (prevAction != 144 && leftAction >= 12 && tileBottom >= 12 && tileBottom != 23 || leftAction >= 12 || tileBelowNext >= 12 || leftAction == 3
                                        || tileBelowNext == 3) {
                                    land(leftAction == 3 || tileBelowNext == 3);
                                    break handled;
                                }
                                // Tile 7 at both the centre and below starts action 53 and stops
                                // all motion; the airborne path makes the same test.
                                if (tileCenter == 7 && leftAction == 7) {
                                    changeAction(53, 40);
                                    velX = 0;
                                    velY = 0;
                                    break handled;
                                }
                                turnRate = 1536;
                                // When canHang allows it, dx is set to 1 only for the
                                // updateCollision(true) call and cleared right after. The actor then
                                // moves down at 1536 with no gravity.
                                if (canHang()) {
                                    changeAction(37, 32);
                                    velX = 1;
                                    updateCollision(true);
                                    velX = 0;
                                    velY = 1536;
                                    turnRate = 0;
                                } else if (isWallAhead()) {
                                    // A wall grip needs all of these: this state allows it, the
                                    // previous action was not 144, grabFlag was latched on an
                                    // earlier tick, slideBlocked is false, and the facing-side
                                    // tile is 20. The actor is snapped to the tile edge: facing
                                    // −x, x = bounds[0] / 24 * 24 + 1 (50 gives 49); facing +x, x
                                    // = bounds[2] / 24 * 24 + 23 (50 gives 71).
                                    if (allowWallGrip && prevAction != 144 && grabFlag != 0 && !slideBlocked && (!facingLeft ? rightTile == 20 : leftTile == 20)) {
                                        grabFlag = 0;
                                        turnRate = 0;
                                        accX = 0;
                                        velY = 0;
                                        velX = 0;
                                        if (facingLeft) {
                                            posX = bounds[0] / 24 * 24 + 1;
                                        } else {
                                            posX = bounds[2] / 24 * 24 + 24 - 1;
                                        }
                                        // A motionless effect actor is spawned at the same point,
                                        // with its fixed-point position set to x << 8 and y << 8,
                                        // and action 145 then holds the grip.
                                        createChild(8, 8, 17, 201);
                                        Actor.projectile.facingLeft = facingLeft;
                                        Actor.projectile.fixedX = posX << 8;
                                        Actor.projectile.fixedY = posY << 8;
                                        Actor.projectile.posX = posX;
                                        Actor.projectile.posY = posY;
                                        Actor dxTarget = Actor.projectile;
                                        Actor dyTarget = Actor.projectile;
                                        Actor accelTarget = Actor.projectile;
                                        Actor.projectile.turnRate = 0;
                                        accelTarget.accX = 0;
                                        dyTarget.velY = 0;
                                        dxTarget.velX = 0;
                                        Actor.projectile.syncPosition();
                                        GameView.addActor(Actor.projectile);
                                        setAction(145);
                                        break handled;
                                    }
                                    // Without a grip, hitting the wall leaves only a 512 push with
                                    // the sign of dx.
                                    if (velX != 0) {
                                        velX = velX > 0 ? 512 : -512;
                                    }
                                }
                                // Actions 18 and 51 become 43 once their animation ends; 43 keeps
                                // looping.
                                if (action != 43 && isAtLastFrame()) {
                                    setAction(43);
                                }
                                break handled;
                            case 19:
                                // Actions 19, 22 and 24 hold still during their wind-up, then
                                // launch into 20, 23 or 25 with the speeds set here.
                                velY = 0;
                                velX = 0;
                                if (isAtLastFrame()) {
                                    setAction(20);
                                    velX = facingLeft ? -2304 : 2304;
                                    velY = -5120;
                                }
                                break handled;
                            case 22:
                                velY = 0;
                                velX = 0;
                                if (isAtLastFrame()) {
                                    setAction(23);
                                    velX = facingLeft ? 2560 : -2560;
                                    velY = -6144;
                                }
                                break handled;
                            case 23:
                            case 27:
                            case 30:
                            case 123:
                            case 124:
                                break airborne;
                            case 24:
                                velY = 0;
                                velX = 0;
                                if (isAtLastFrame()) {
                                    if (GameView.isChallengeMode()) {
                                        flushChild();
                                    }
                                    setAction(25);
                                    velX = facingLeft ? -2304 : 2304;
                                    velY = -5120;
                                }
                                break handled;
                            case 33:
                                // In challenge mode a child effect is created one depth below if
                                // missing and kept on the actor.
                                allowMove = true;
                                if (GameView.isChallengeMode()) {
                                    if (this.partner == null) {
                                        spawnPending(8, 8, 5, depth - 1);
                                    }
                                    this.partner.facingLeft = facingLeft;
                                    this.partner.posX = posX;
                                    this.partner.posY = posY;
                                }
                                // This is the same tile set that starts enterSpecialTile after the
                                // switch; leaving it switches to falling action 51.
                                if (leftAction != 13 && leftAction != 12 && leftAction != 24 && leftAction != 25 && leftAction != 26 && leftAction != 27 && leftAction != 14
                                        && leftAction != 15 && leftAction != 16 && leftAction != 17) {
                                    if (GameView.isChallengeMode()) {
                                        flushChild();
                                    }
                                    setAction(51);
                                }
                                break handled;
                            case 35:
                                if (target == null) {
                                    startFall(0);
                                }
                                break handled;
                            case 36:
                                // Mask 33024 drops from the hang and keeps the current dy as the
                                // starting fall speed.
                                if (GameView.wasKeyPressed(33024)) {
                                    startFall(velY);
                                }
                                break handled;
                            case 37:
                                // The box is snapped to the 24-pixel grid. Facing −x, bounds[2] 70
                                // leaves remainder 22, so x grows by 2 and the right edge reaches
                                // 72; facing +x, bounds[0] 50 leaves remainder 2, so x shrinks by
                                // 2.
                                if (facingLeft) {
                                    if (bounds[2] % 24 != 0) {
                                        posX += 24 - bounds[2] % 24;
                                    }
                                } else if (bounds[0] % 24 != 0) {
                                    posX -= bounds[0] % 24;
                                }
                                // Once hanging is no longer possible, the actor switches to action
                                // 36 with no vertical speed.
                                if (!canHang()) {
                                    setAction(36);
                                    velY = 0;
                                }
                                if (isAtLastFrame()) {
                                    flags |= 0x40;
                                }
                                break handled;
                            case 38:
                            case 40:
                                // Actions 38 and 40 fall when unsupported. Action 38 moves at
                                // ±4608, and a wall contact stops it via changeAction(action, 4).
                                if (!active && platform == null) {
                                    allowMove = false;
                                    startFall(0);
                                    break handled;
                                }
                                if (action == 38) {
                                    velX = facingLeft ? -4608 : 4608;
                                }
                                if (isWallAhead() && velX != 0) {
                                    velX = 0;
                                    changeAction(action, 4);
                                }
                                // At the end the actor returns to 89 if it came from 89, otherwise
                                // to 0. From 0 it snaps to the ground, and a centre tile above 12
                                // turns it into 89.
                                if (isAtLastFrame()) {
                                    velX = 0;
                                    setAction(prevAction == 89 ? 89 : 0);
                                    if (action == 0) {
                                        runUntilFinished();
                                        if (tileCenter > 12) {
                                            setAction(89);
                                        }
                                    }
                                }
                                break handled;
                            case 39:
                            case 85:
                            case 86:
                                if (target == null) {
                                    handleInput();
                                }
                                allowMove = true;
                                break handled;
                            case 41:
                                // The hop keeps going only while the facing-side mask is held and
                                // dy is still negative.
                                allowLedge = true;
                                turnRate = 512;
                                if ((facingLeft ? GameView.isKeyHeld(4112) : GameView.isKeyHeld(8256)) && velY < 0) {
                                    allowGrab = true;
                                    if (isAtLastFrame()) {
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
                                        if (facingLeft) {
                                            nextCol = (col = (bounds[0] - 6) / 24) + 1;
                                        } else {
                                            nextCol = (col = (bounds[2] + 6) / 24) - 1;
                                        }
                                        for (int step = 0; step < 2; step++) {
                                            row -= step;
                                            int tile;
                                            if ((tile = GameView.tileAt(col, row)) >= 19 && GameView.tileAt(col, row - 1) <= 0
                                                    && GameView.tileAt(nextCol, row) <= 0 && GameView.tileAt(nextCol, row - 1) <= 0) {
                                                found = 1;
                                                break;
                                            }
                                        }
                                        if (found != 0 && tryGrabLedge()) {
                                            turnRate = 0;
                                            velY = 0;
                                            velX = 0;
                                        }
                                    }
                                    break handled;
                                }
                                // Letting go, or reaching the top of the hop, switches to action
                                // 42, which slides down at 1536.
                                allowGrab = false;
                                velX = 0;
                                velY = 1536;
                                changeAction(42, 36);
                                break handled;
                            case 42:
                                // Mask 16388 or the grip-side mask (8264 when flipped, 4114
                                // otherwise) kicks off as action 113 and leaves a motionless
                                // effect actor at the current point.
                                if (GameView.isKeyHeld(16388) || facingLeft && GameView.isKeyHeld(8264) || !facingLeft && GameView.isKeyHeld(4114)) {
                                    setAction(113);
                                    createChild(8, 8, 17, 201);
                                    Actor.projectile.facingLeft = facingLeft;
                                    Actor.projectile.fixedX = posX << 8;
                                    Actor.projectile.fixedY = posY << 8;
                                    Actor.projectile.posX = posX;
                                    Actor.projectile.posY = posY;
                                    Actor dxTarget = Actor.projectile;
                                    Actor dyTarget = Actor.projectile;
                                    Actor accelTarget = Actor.projectile;
                                    Actor.projectile.turnRate = 0;
                                    accelTarget.accX = 0;
                                    dyTarget.velY = 0;
                                    dxTarget.velX = 0;
                                    Actor.projectile.syncPosition();
                                    GameView.addActor(Actor.projectile);
                                }
                                // Losing the 20 tile on the facing side makes the actor fall, and
                                // a tile of 19 or more below hands control to handleInput.
                                if ((facingLeft ? leftTile : rightTile) != 20) {
                                    startFall(0);
                                }
                                if (leftAction >= 19) {
                                    handleInput();
                                }
                                break handled;
                            case 45:
                                // Outside tile 5, action 45 puts y at the box bottom and falls as
                                // 51. On tile 5, y is centred on the tile row of the box top:
                                // bounds[1] 53 gives 48 + 12 = 60.
                                if (tileCenter != 5) {
                                    posY = bounds[3];
                                    setAction(51);
                                    break handled;
                                }
                                posY = bounds[1] / 24 * 24 + 12;
                                velX = 0;
                                if (weapon == 1 && GameView.wasKeyPressed(65568)) {
                                    setAction(49);
                                    syncPosition();
                                    refreshPose();
                                } else if (GameView.wasKeyPressed(65568)) {
                                    setAction(47);
                                    break handled;
                                }
                                // Holding the facing-side mask keeps the move at ±1536. Turning
                                // round tests the opposite-side mask: keyPressed(8256) when
                                // flipped, keyHeld(4112) otherwise.
                                if (facingLeft ? GameView.isKeyHeld(4112) : GameView.isKeyHeld(8256)) {
                                    setAction(45);
                                    velX = facingLeft ? -1536 : 1536;
                                    break handled;
                                }
                                if (facingLeft ? GameView.wasKeyPressed(8256) : GameView.isKeyHeld(4112)) {
                                    facingLeft = !facingLeft;
                                    break handled;
                                }
                                if (isAtLastFrame()) {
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
                                    requestAction(0);
                                    setAction(46);
                                }
                                // While the contact is a kind 22 actor in action 28, the tile 5
                                // requirement is skipped. Mask 1 opens the menu, and 65568 starts
                                // 47 unless the actor is in 49 or 50. 33024 drops into 51, and
                                // 16388 or the facing-side mask (2 flipped, 8 otherwise) starts
                                // action 26.
                                if (target != null && target.kind == 22 && target.action == 28) {
                                    if (GameView.wasKeyPressed(1)) {
                                        GameView.setScreen(16);
                                        GameView.dialogActor.setAction(2);
                                    }
                                    if (action == 49) {
                                        refreshPose();
                                    }
                                    if (action != 49 && action != 50 && GameView.wasKeyPressed(65568)) {
                                        setAction(47);
                                        break handled;
                                    }
                                    if (GameView.isKeyHeld(33024)) {
                                        setAction(51);
                                        break handled;
                                    }
                                    if (!GameView.isKeyHeld(16388) && (facingLeft ? !GameView.isKeyHeld(2) : !GameView.isKeyHeld(8))) {
                                        if (facingLeft ? GameView.wasKeyPressed(8256) : GameView.isKeyHeld(4112)) {
                                            facingLeft = !facingLeft;
                                        }
                                        break handled;
                                    }
                                    setAction(26);
                                    break handled;
                                }
                                // On tile 5 the same inputs apply, except that holding the
                                // facing-side mask moves on as action 45.
                                if (tileCenter != 5) {
                                    posY = bounds[3];
                                    setAction(51);
                                    break handled;
                                }
                                posY = bounds[1] / 24 * 24 + 12;
                                velX = 0;
                                if (GameView.wasKeyPressed(1)) {
                                    GameView.setScreen(16);
                                    GameView.dialogActor.setAction(2);
                                }
                                if (action == 49) {
                                    refreshPose();
                                }
                                if (action != 49 && action != 50 && GameView.wasKeyPressed(65568)) {
                                    setAction(47);
                                    break handled;
                                }
                                if (GameView.isKeyHeld(33024)) {
                                    posY = bounds[3];
                                    setAction(51);
                                    break handled;
                                }
                                if (facingLeft ? GameView.isKeyHeld(4112) : GameView.isKeyHeld(8256)) {
                                    setAction(45);
                                    break handled;
                                }
                                if (facingLeft ? GameView.wasKeyPressed(8256) : GameView.isKeyHeld(4112)) {
                                    facingLeft = !facingLeft;
                                }
                                break handled;
                            case 47:
                            case 48:
                                // Actions 47 and 48 return to 46 when finished; action 50 returns
                                // to 49.
                                velX = 0;
                                if (isAtLastFrame()) {
                                    setAction(46);
                                }
                                break handled;
                            case 50:
                                if (isAtLastFrame()) {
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
                                if (isAtLastFrame()) {
                                    if (action == 52) {
                                        facingLeft = !facingLeft;
                                        GameView.clearInput();
                                        break;
                                    }
                                    if (action != 56) {
                                        break;
                                    }
                                    // Action 56 turns round, moves x to the new front edge and
                                    // launches with dx ±2048 and dy -512. It becomes 25 when mask
                                    // 10 is down and 51 otherwise, passing 2048 or 4096 chosen
                                    // from the old facing.
                                    int turnFlags = facingLeft ? 2048 : 4096;
                                    facingLeft = !facingLeft;
                                    posX = facingLeft ? bounds[0] : bounds[2];
                                    velX = facingLeft ? -2048 : 2048;
                                    velY = -512;
                                    if (!GameView.isKeyHeld(10) && !GameView.isKeyHeld(10) && !GameView.wasKeyPressed(10) && !GameView.wasKeyPressed(10)) {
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
                                if (frame == 1 && health == 0) {
                                    bonusScores[1] = 0;
                                    this.partner = null;
                                    GameView.playMusicTrack(12);
                                }
                                velX >>= 2;
                                velY = 0;
                                turnRate = 0;
                                if (isAtLastFrame()) {
                                    GameView.setScreen(12);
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
                                if (isAtLastFrame()) {
                                    setAction(68);
                                }
                                break handled;
                            case 144:
                                // There is no break after this block, so the case 65 code below
                                // also runs in the same tick.
                                velY = 0;
                                velX = 0;
                                if (isAtLastFrame()) {
                                    posY = bounds[3];
                                    setAction(51);
                                }
                            case 65:
                                velY = 0;
                                velX = 0;
                                if (isAtLastFrame()) {
                                    // Holding mask 127999 at the end chooses action 74, and
                                    // otherwise action 68.
                                    if (GameView.isKeyHeld(127999)) {
                                        setAction(74);
                                    } else {
                                        setAction(68);
                                    }
                                }
                                break handled;
                            case 66:
                                velY = 0;
                                velX = 0;
                                if (isAtLastFrame()) {
                                    if (GameView.isKeyHeld(127999)) {
                                        setAction(74);
                                    } else {
                                        setAction(68);
                                    }
                                }
                                break handled;
                            case 68:
                                // Action 68 waits until mask 127999 is pressed or held, then moves
                                // to 66.
                                if (!GameView.wasKeyPressed(127999) && !GameView.isKeyHeld(127999)) {
                                    break handled;
                                }
                                setAction(66);
                                break handled;
                            case 69:
                                // Action 69 holds only when entered from 72 and no grip or 16388
                                // mask is held; otherwise it moves to 71. allowDrop lets mask
                                // 33024 drop off in the post-processing.
                                if (prevAction != 72 || GameView.isKeyHeld(16388) || facingLeft && GameView.isKeyHeld(4114) || !facingLeft && GameView.isKeyHeld(8264)) {
                                    setAction(71);
                                }
                                allowDrop = true;
                                break handled;
                            case 70:
                                // timer drops by one each tick. At zero, or when the tile 12
                                // pixels ahead at y + 12 is below 12, the child is released, y
                                // moves down by the box height and the actor falls.
                                if (--timer == 0 || GameView.tileAt((posX + (facingLeft ? -12 : 12)) / 24, (posY + 12) / 24) < 12) {
                                    flushChild();
                                    posY += bounds[3] - bounds[1];
                                    startFall(0);
                                }
                                // Mask 16388 or the grip-side mask also releases the child and
                                // moves to action 71.
                                if (!GameView.isKeyHeld(16388) && (!facingLeft || !GameView.isKeyHeld(4114)) && (facingLeft || !GameView.isKeyHeld(8264))) {
                                    break handled;
                                }
                                flushChild();
                                setAction(71);
                                break handled;
                            case 71:
                                if (isAtLastFrame()) {
                                    // At the end of 71 the actor steps 12 pixels forward and
                                    // becomes 89 over tiles above 12, or 0 otherwise.
                                    posX += facingLeft ? -12 : 12;
                                    changeAction(tileCenter > 12 ? 89 : 0, 9);
                                }
                                break handled;
                            case 72:
                                if (isAtLastFrame()) {
                                    setAction(69);
                                }
                                break handled;
                            case 74:
                                if (GameView.wasKeyReleasedFrame(127999)) {
                                    // The release of mask 127999 launches according to the current
                                    // frame. Frames up to 3: shift 20, up 20, dx 2304, dy -3840.
                                    // Frames 4–8: up 10, dx 1792, dy -2560. Later: shift 30, dx
                                    // 3328, dy -3840. The airborne launch table skips action 21,
                                    // so these velocities survive.
                                    if (frame <= 3) {
                                        posX += facingLeft ? -20 : 20;
                                        posY -= 20;
                                        velX = facingLeft ? -2304 : 2304;
                                        velY = -3840;
                                    } else if (frame <= 8) {
                                        posX += facingLeft ? -20 : 20;
                                        posY -= 10;
                                        velX = facingLeft ? -1792 : 1792;
                                        velY = -2560;
                                    } else {
                                        posX += facingLeft ? -30 : 30;
                                        posY = posY;
                                        velX = facingLeft ? -3328 : 3328;
                                        velY = -3840;
                                    }
                                    setAction(21);
                                    GameView.clearInput();
                                }
                                break handled;
                            case 76:
                                if (isAtLastFrame()) {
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
                                if (isAtLastFrame()) {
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
                                if (isAtLastFrame()) {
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
                                if (target == null) {
                                    startFall(0);
                                }
                                break handled;
                            case 93:
                                // Action 93 is held still while linked to a contact. At the end it
                                // turns away and launches into 44 (dy 0 on a centre tile of 20,
                                // otherwise -4352), switches the contact to 21 and drops it.
                                turnRate = 0;
                                accX = 0;
                                velY = 0;
                                velX = 0;
                                if (target == null) {
                                    startFall(0);
                                }
                                if (isAtLastFrame()) {
                                    facingLeft = !facingLeft;
                                    velX = facingLeft ? -3328 : 3328;
                                    velY = tileCenter == 20 ? 0 : -4352;
                                    changeAction(44, 36);
                                    target.setAction(21);
                                    setLink((Actor) null);
                                }
                                break handled;
                            case 101:
                                if (isAtLastFrame()) {
                                    setAction(96);
                                }
                                break handled;
                            case 102:
                                if (isAtLastFrame()) {
                                    // When action 102 ends, the actor is shifted 36 pixels forward
                                    // and falls as 51.
                                    posX += facingLeft ? -36 : 36;
                                    setAction(51);
                                }
                                break handled;
                            case 103:
                                velY = 0;
                                // Actions 103 and 104 toggle on mask 65568, with dy held at 0 in
                                // both.
                                if (GameView.wasKeyPressed(65568)) {
                                    setAction(104);
                                }
                                break handled;
                            case 104:
                                velY = 0;
                                if (isAtLastFrame()) {
                                    setAction(103);
                                }
                                break handled;
                            case 105:
                                // Action 105 holds still, then becomes 106. Action 106 moves at
                                // ±1280, and at the end shifts 45 forward and 72 down before
                                // falling as 51.
                                turnRate = 0;
                                accX = 0;
                                velY = 0;
                                velX = 0;
                                if (isAtLastFrame()) {
                                    setAction(106);
                                }
                                break handled;
                            case 106:
                                velX = facingLeft ? -1280 : 1280;
                                velY = 0;
                                turnRate = 0;
                                accX = 0;
                                if (isAtLastFrame()) {
                                    posX += facingLeft ? -45 : 45;
                                    posY += 72;
                                    setAction(51);
                                }
                                break handled;
                            case 107:
                                // Action 107 waits for bit 0x80 of GameView.overlay.flags. Weapon 1
                                // with no ammo is then dropped; otherwise the actor resets to
                                // action 0 and clears input.
                                if ((GameView.overlay.flags & 0x80) != 0) {
                                    if (weapon == 1 && primaryAmmo <= 0) {
                                        requestAction(0);
                                        handleInput();
                                    } else {
                                        setAction(0);
                                        handleInput();
                                        GameView.clearInput();
                                    }
                                }
                                break handled;
                            case 108:
                                // Mask 12368 cancels the charge back to action 0; otherwise the
                                // pose is refreshed each tick.
                                if (GameView.isKeyHeld(12368)) {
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
                                // spawnEffect runs every tick of action 110, 40 pixels above the box
                                // top.
                                spawnEffect(8, posX, bounds[1] - 40);
                                velY = 0;
                                velX = 0;
                                if (isAtLastFrame()) {
                                    flags |= 0x40;
                                }
                                break handled;
                            case 111:
                                // Action 111 falls when its animation ends.
                                velY = 0;
                                if (isAtLastFrame()) {
                                    GameView.clearInput();
                                    startFall(0);
                                }
                                break handled;
                            case 113:
                            case 145:
                                // Wall grips 113 and 145 hold still. At the end the actor turns
                                // away and launches at ±3328.
                                turnRate = 0;
                                accX = 0;
                                velY = 0;
                                velX = 0;
                                if (isAtLastFrame()) {
                                    facingLeft = !facingLeft;
                                    velX = facingLeft ? -3328 : 3328;
                                    // dy is 0 when the centre tile is 20, and then the actor falls
                                    // at once instead of launching as action 44.
                                    velY = tileCenter == 20 ? 0 : -4352;
                                    if (velY == 0) {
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
                                turnRate = 1536;
                            case 114:
                            case 115:
                            case 152:
                                // Action 152 with no contact does nothing else; on a tile 20
                                // below, it is held in place.
                                if (action == 152 && target == null) {
                                    if (leftAction == 20) {
                                        turnRate = 0;
                                        velY = 0;
                                    }
                                    break handled;
                                }
                                if (action == 116) {
                                    fireWeapon();
                                    break handled;
                                }
                                if (isAtLastFrame()) {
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
                                velX = 0;
                                velY = 0;
                                if (isAtLastFrame()) {
                                    setAction(121);
                                }
                                break handled;
                            case 121:
                                // Action 121 is pushed back against facing at 2304 until its
                                // animation ends.
                                velX = facingLeft ? 2304 : -2304;
                                if (isAtLastFrame()) {
                                    handleInput();
                                }
                                break handled;
                            case 122:
                                // On the first tick of frame 1, velocity is set to one eighth of
                                // the gap to the contact's position advanced by nine steps of its
                                // own dx/dy. For example, a gap of 2400 with contact.dx 100 gives
                                // dx = (2400 + 900) / 8 = 412.
                                if (frame == 1 && health == 0) {
                                    if (target.partner != null) {
                                        target.flushChild();
                                    }
                                    velX = (target.fixedX + target.velX * 9 - this.fixedX) / 8;
                                    velY = (target.fixedY + target.velY * 9 - fixedY) / 8;
                                }
                                // At the end the hold is dropped and the actor jumps off as 123
                                // with dx ±4608 and dy -5120.
                                if (isAtLastFrame()) {
                                    heldObject = null;
                                    setLink((Actor) null);
                                    setAction(123);
                                    velX = facingLeft ? -4608 : 4608;
                                    velY = -5120;
                                }
                                break handled;
                            case 131:
                            case 132:
                                // Once frame 6 is reached, an effect child is attached if none
                                // exists.
                                if (this.partner == null && frame >= 6) {
                                    spawnEffect(17, 45);
                                }
                                velY = 0;
                                velX = 0;
                                if (isAtLastFrame()) {
                                    flags |= 0x40;
                                }
                                break handled;
                            case 135:
                                // Action 135 holds still, then turns round into 133.
                                turnRate = 0;
                                accX = 0;
                                velY = 0;
                                velX = 0;
                                if (isAtLastFrame()) {
                                    facingLeft = !facingLeft;
                                    setAction(133);
                                }
                                break handled;
                            case 136:
                                if (isAtLastFrame()) {
                                    flags |= 0x40;
                                }
                                break handled;
                            case 143:
                                // At the end of 143 the contact is placed one depth step behind
                                // this actor before moving to 144.
                                velY = 0;
                                velX = 0;
                                if (isAtLastFrame()) {
                                    if (target != null) {
                                        target.depth = depth - 1;
                                    }
                                    setAction(144);
                                }
                                break handled;
                            case 146:
                                // Action 146 forces depth 99 each tick until mask 33024 starts
                                // 147, which returns to 0.
                                depth = 99;
                                if (GameView.isKeyHeld(33024)) {
                                    setAction(147);
                                }
                                break handled;
                            case 147:
                                if (isAtLastFrame()) {
                                    setAction(0);
                                }
                                break handled;
                            case 148:
                                // Landing hands control back to handleInput. Because the test is
                                // timer-- > 0, a timer of 18 gives eighteen ticks on a tile 3
                                // before the actor falls and is moved down 25 pixels.
                                if (active) {
                                    handleInput();
                                    break handled;
                                }
                                if (timer-- > 0 && leftAction == 3) {
                                    if (GameView.isKeyHeld(4112)) {
                                        facingLeft = true;
                                        setAction(149);
                                        break handled;
                                    }
                                    if (GameView.isKeyHeld(8256)) {
                                        facingLeft = false;
                                        setAction(149);
                                        break handled;
                                    }
                                    if (!GameView.wasKeyPressed(16388) && (!facingLeft || !GameView.wasKeyPressed(2)) && (facingLeft || !GameView.wasKeyPressed(8))) {
                                        break handled;
                                    }
                                    setAction(19);
                                    break handled;
                                }
                                startFall(0);
                                posY += 25;
                                break handled;
                            case 149:
                                // Action 149 moves at ±2560, and any tile of 12 or more on the
                                // side it moves toward stops it.
                                velX = facingLeft ? -2560 : 2560;
                                if (leftTile >= 12 && velX < 0) {
                                    velX = 0;
                                }
                                if (rightTile >= 12 && velX > 0) {
                                    velX = 0;
                                }
                                if (active) {
                                    handleInput();
                                    break handled;
                                }
                                // Leaving the tile 3 surface starts a fall; the jump masks start
                                // action 19 instead.
                                if (leftAction != 3) {
                                    startFall(0);
                                    break handled;
                                }
                                if (!GameView.wasKeyPressed(16388) && (!facingLeft || !GameView.wasKeyPressed(2)) && (facingLeft || !GameView.wasKeyPressed(8))) {
                                    if (GameView.isKeyHeld(4112)) {
                                        facingLeft = true;
                                        setAction(149);
                                    } else if (GameView.isKeyHeld(8256)) {
                                        facingLeft = false;
                                        setAction(149);
                                    }
                                    if (isAtLastFrame()) {
                                        // Ending the move stops the actor and restarts the 148
                                        // countdown with timer 18.
                                        turnRate = 0;
                                        accX = 0;
                                        velY = 0;
                                        velX = 0;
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
                                turnRate = 0;
                                accX = 0;
                                velY = 0;
                                velX = 0;
                            case 154:
                            case 155:
                                if (isAtLastFrame()) {
                                    handleInput();
                                }
                                break handled;
                            case 159:
                            case 160:
                            case 161:
                                if (isAtLastFrame()) {
                                    // Climb heights: 159 raises y by 24, 160 by 48 and 161 by 72;
                                    // on a platform, y goes one pixel below its top edge instead.
                                    // x then moves half the box width forward, so a 20-wide box
                                    // moves 10.
                                    if (platform == null) {
                                        posY -= (action - 159 + 1) * 24;
                                    } else {
                                        posY = platform.bounds[1] + 1;
                                    }
                                    posX += !facingLeft ? (bounds[2] - bounds[0]) / 2 : -(bounds[2] - bounds[0]) / 2;
                                    changeAction(0, 9);
                                }
                                break handled;
                            default:
                                // Any other action waits for its animation; if handleInput then
                                // chooses nothing, the actor falls.
                                if (isAtLastFrame() && !handleInput()) {
                                    startFall(0);
                                }
                                break handled;
                        }
                        // Reached only by a plain break from the switch. Mask 12378 turns round
                        // through 56 when the grip-side mask is held, and through 52 otherwise.
                        if (GameView.isKeyHeld(12378)) {
                            velY = 0;
                            if (!facingLeft && GameView.isKeyHeld(4114) || facingLeft && GameView.isKeyHeld(8264)) {
                                setAction(56);
                                break handled;
                            }
                            setAction(52);
                            break handled;
                        }
                        // On a tile 7 centre, holding mask 16388 starts action 80 moving up at
                        // 1536.
                        if (tileCenter == 7 && GameView.isKeyHeld(16388)) {
                            setAction(80);
                            velY = -1536;
                            break handled;
                        }
                        // Mask 33024 on the ground turns round in place with changeAction(0,
                        // 8193). In the air it drops at 2560, unless a tile 7 is under either
                        // probe, which starts 55 at dy 2048.
                        if (GameView.isKeyHeld(33024)) {
                            if (active) {
                                changeAction(0, 8193);
                                facingLeft = !facingLeft;
                                velY = 0;
                                GameView.clearInput();
                                break handled;
                            }
                            if (leftAction != 7 && tileBelowNext != 7) {
                                startFall(2560);
                                break handled;
                            }
                            setAction(55);
                            velY = 2048;
                            break handled;
                        }
                        // Mask 65568 starts action 81; with no input the actor rests as action 54.
                        if (GameView.wasKeyPressed(65568)) {
                            setAction(81);
                            velY = 0;
                            break handled;
                        }
                        setAction(54);
                        velY = 0;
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
                    turnRate = 1536;
                    // On the first tick of frame 1, each jump gets its launch. dx is 2304 toward
                    // facing by default, 4864 for 17, 3328 for 44 and 0 for 27, and away from
                    // facing for 23 (2560) and 30 (1152). dy is -5120 unless 23 (-6144), 124
                    // (-5888), 44 (-4352) or 17 (-7680). Action 21 keeps the velocities its
                    // starter set.
                    if (frame == 1 && health == 0 && action != 21) {
                        if (action == 23) {
                            velX = facingLeft ? 2560 : -2560;
                        } else if (action == 30) {
                            velX = facingLeft ? 1152 : -1152;
                        } else if (action == 17) {
                            velX = facingLeft ? -4864 : 4864;
                        } else if (action == 44) {
                            velX = facingLeft ? -3328 : 3328;
                        } else {
                            Actor actor;
                            int speed;
                            if (action == 27) {
                                actor = this;
                                speed = 0;
                            } else {
                                actor = this;
                                speed = facingLeft ? -2304 : 2304;
                            }
                            actor.velX = speed;
                        }
                        if (action == 23) {
                            velY = -6144;
                        } else if (action == 124) {
                            velY = -5888;
                        } else if (action == 44) {
                            velY = -4352;
                        } else if (action == 17) {
                            velY = -7680;
                        } else {
                            velY = -5120;
                        }
                    }
                    // Same wall-grip test, snap and effect spawn as in falling actions 18, 43 and
                    // 51.
                    if (isWallAhead()) {
                        if (allowWallGrip && prevAction != 144 && grabFlag != 0 && !slideBlocked && (!facingLeft ? rightTile == 20 : leftTile == 20)) {
                            grabFlag = 0;
                            turnRate = 0;
                            accX = 0;
                            velY = 0;
                            velX = 0;
                            if (facingLeft) {
                                posX = bounds[0] / 24 * 24 + 1;
                            } else {
                                posX = bounds[2] / 24 * 24 + 24 - 1;
                            }
                            createChild(8, 8, 17, 201);
                            Actor.projectile.facingLeft = facingLeft;
                            Actor.projectile.fixedX = posX << 8;
                            Actor.projectile.fixedY = posY << 8;
                            Actor.projectile.posX = posX;
                            Actor.projectile.posY = posY;
                            Actor dxTarget = Actor.projectile;
                            Actor dyTarget = Actor.projectile;
                            Actor accelTarget = Actor.projectile;
                            Actor.projectile.turnRate = 0;
                            accelTarget.accX = 0;
                            dyTarget.velY = 0;
                            dxTarget.velX = 0;
                            Actor.projectile.syncPosition();
                            GameView.addActor(Actor.projectile);
                            setAction(145);
                            break handled;
                        }
                        // For 25, 30, 17 and 21, hitting the wall without a grip leaves a 512 push
                        // with the sign of dx; a dx of 0 becomes -512.
                        if (action == 25 || action == 30 || action == 17 || action == 21) {
                            velX = velX > 0 ? 512 : -512;
                        }
                    }
                    // A centre tile of 20 or more while rising ends the jump.
                    if (tileCenter >= 20 && velY < 0) {
                        startFall(0);
                    }
                    // Action 123 clears input on every tick and never grabs.
                    if (action == 123) {
                        GameView.clearInput();
                    }
                    if (action == 123) {
                        allowGrab = false;
                    }
                    // Landing is checked only while falling (dy > 0); either floor probe at 12 or
                    // more lands with land(false).
                    if (velY > 0 && (leftAction >= 12 && tileBottom >= 12 && tileBottom != 23 || leftAction >= 12 || tileBelowNext >= 12)) {
                        land(false);
                    }
                    if (tileCenter == 7 && leftAction == 7) {
                        changeAction(53, 40);
                        velX = 0;
                        velY = 0;
                        break handled;
                    }
                    // When the jump animation ends, 17 continues as 18 and every other action as
                    // 51, with the box updated at once.
                    if (isAtLastFrame()) {
                        if (action == 17) {
                            changeAction(18, 36);
                        } else {
                            changeAction(51, 36);
                        }
                        updateCollision(true);
                    }
                    break handled;
                }
                // Idle path for action 0 and for action 14 without a wall: updateIdle runs, and
                // challenge mode records action code 7 with the position.
                updateIdle();
                if (GameView.isChallengeMode()) {
                    spawnChild(7, facingLeft, posX, posY);
                }
            }
            // Action 89 never keeps horizontal speed here. Mask 33024 tries tryJump first, and if
            // handleInput also chooses nothing, the child is dropped and the actor falls.
            if (action == 89) {
                velX = 0;
            }
            if (GameView.isKeyHeld(33024) && tryJump()) {
                this.partner = null;
            } else if (!handleInput()) {
                this.partner = null;
                allowMove = false;
                startFall(0);
            }
        }
        // A child left in action 14 is dropped unless this actor is in action 11.
        if (action != 11 && this.partner != null && this.partner.action == 14) {
            this.partner = null;
        }
        // Shared post-processing is skipped when a tile 2 is at the centre or below, or when
        // checkDamage returns true; the code after this block then stops the actor in action 58.
        if (leftAction != 2 && tileCenter != 2 && !checkDamage()) {
            // A tile 6 at the centre or below spawns effect 18 on this actor every tick.
            if (tileCenter == 6 || leftAction == 6) {
                onEvent(18, 0, 0, this);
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
                    if (blockingSprite != null) {
                        blockingSprite.flushChild();
                    }
                    blockingSprite = null;
                    if (this.status < 2) {
                        requestAction(0);
                    } else {
                        // The box centre is passed in fixed-point. bounds[0] + bounds[2] is twice
                        // the centre, so shifting left by 7 equals centre << 8: bounds 40 and 60
                        // give 100 << 7 = 12800 = 50 << 8.
                        findTargets(bounds[0] + bounds[2] << 7, bounds[1] + bounds[3] << 7);
                        if (blockingSprite != null) {
                            if (blockingSprite.partner == null) {
                                blockingSprite.spawnPending(16, 16, 8, blockingSprite.depth + 1);
                                blockingSprite.partner.facingLeft = false;
                            }
                            blockingSprite.partner.posX = (blockingSprite.bounds[0] + blockingSprite.bounds[2]) / 2;
                            blockingSprite.partner.posY = (blockingSprite.bounds[1] + blockingSprite.bounds[3]) / 2;
                        }
                    }
                }
                // Fire on mask 65568, unless the contact is a kind 10 actor in action 3. Weapon 0
                // stops the actor and attacks as 77, or as 91 from action 89.
                if (GameView.wasKeyPressed(65568) && (target == null || target.kind != 10 || target.action != 3)) {
                    if (weapon == 0) {
                        velX = 0;
                        velY = 0;
                        turnRate = 0;
                        setAction(action == 89 ? 91 : 77);
                    } else if (weapon != 8 && (weapon != 1 || primaryAmmo <= 0) || action == 108) {
                        if (weapon == 2) {
                            if (blockingSprite != null) {
                                // A targetable lock fires as 114 on the ground or 116 in the air,
                                // and an invalid lock is released. With no target, only a grounded
                                // actor fires, as 115.
                                if (blockingSprite.isTargetable()) {
                                    if (active) {
                                        velX = 0;
                                        velY = 0;
                                        turnRate = 0;
                                        setAction(114);
                                    } else {
                                        setAction(116);
                                    }
                                } else {
                                    blockingSprite.flushChild();
                                    blockingSprite = null;
                                }
                            } else if (active) {
                                velX = 0;
                                velY = 0;
                                turnRate = 0;
                                setAction(115);
                            }
                            lockTimer = 8;
                        } else if (weapon == 4 && secondaryAmmo > 0) {
                            // Weapon 4 throws through action 2, and the weapon is dropped when
                            // secondaryAmmo reaches zero.
                            setAction(2);
                            if (--secondaryAmmo <= 0) {
                                requestAction(0);
                            }
                            GameView.clearInput();
                        }
                    } else {
                        // Weapon 8, or weapon 1 with ammo, starts the charge action 108 from a
                        // standstill; with angle 90 the first frame is (90 - 30 + 10) / 20 =
                        // 3.
                        velX = 0;
                        velY = 0;
                        turnRate = 0;
                        setAction(108);
                        GameView.clearInput();
                        angle = 90;
                        frame = (angle - 30 + 10) / 20;
                        syncPosition();
                        refreshPose();
                    }
                } else if (GameView.wasKeyPressed(1)) {
                    GameView.setScreen(16);
                    GameView.dialogActor.setAction(2);
                }
            }
            // Tiles 7 and 9 at the centre block all jump input this tick.
            if (tileCenter == 7 || tileCenter == 9) {
                allowMove = false;
            }
            if (allowMove) {
                // Jump input on mask 16398. With a kind 21 heldObject and mask 16388 while
                // supported, the actor starts action 27, whose launch has no horizontal speed.
                if (GameView.wasKeyPressed(16398)) {
                    if (heldObject != null && heldObject.kind == 21 && GameView.wasKeyPressed(16388) && (active || platform != null)) {
                        setAction(27);
                        velY = 0;
                    } else if (GameView.wasKeyPressed(16388) || facingLeft && GameView.wasKeyPressed(2) || !facingLeft && GameView.wasKeyPressed(8)) {
                        velY = 0;
                        // Underwater every upward jump is action 3. From 15 or 16 it becomes the
                        // long action 17. Otherwise the actor uses 25 in the air and 24 on the
                        // ground.
                        if (GameView.underwater > 0) {
                            setAction(3);
                        } else if (action != 15 && action != 16) {
                            if (action != 89 && action != 40 && action != 38) {
                                if (!active && platform == null) {
                                    setAction(25);
                                } else {
                                    setAction(24);
                                }
                            } else if (GameView.tileAt((bounds[0] + bounds[2]) / 2 / 24, bounds[1] / 24 - 1) <= 12) {
                                setAction(24);
                            }
                        } else {
                            setAction(17);
                            GameView.clearInput();
                        }
                    } else if (!facingLeft && GameView.wasKeyPressed(2) || facingLeft && GameView.wasKeyPressed(8)) {
                        if (!active && platform == null) {
                            setAction(23);
                        } else if (action != 89 && action != 40 && action != 38) {
                            setAction(22);
                        } else if (GameView.tileAt((bounds[0] + bounds[2]) / 2 / 24, bounds[1] / 24 - 1) <= 12) {
                            setAction(22);
                        }
                        velY = 0;
                    }
                    // Every jump attempt zeroes dx and consumes the input, even when no new action
                    // was chosen.
                    velX = 0;
                    GameView.clearInput();
                } else if ((facingLeft && GameView.wasKeyPressed(8256) || !facingLeft && GameView.wasKeyPressed(4112)) && GameView.underwater > 0) {
                    setAction(30);
                    velX = 0;
                    velY = 0;
                }
            }
            if (allowLedge) {
                // A tile 10 below starts action 61 through changeAction(61, 137) and stops the
                // actor. A tile 9 at the bottom with a 9 at the centre or top needs mask 16388 or
                // action 51 to start 61. Any other arrangement tries tryGrabLedge, then tryLaunch,
                // when grabs are allowed.
                if (leftAction == 10) {
                    changeAction(61, 137);
                    velX = 0;
                    velY = 0;
                    turnRate = 0;
                } else if (tileCenter != 9 && ceilingAction != 9 || tileBottom != 9) {
                    if (allowGrab && (tryGrabLedge() || tryLaunch())) {
                        velX = 0;
                        velY = 0;
                        turnRate = 0;
                    }
                } else if (GameView.wasKeyPressed(16388) || action == 51) {
                    changeAction(61, 40);
                    velX = 0;
                    velY = 0;
                    turnRate = 0;
                }
            }
            // Dropping starts a fall at 2560 and releases a kind 14 child.
            if (allowDrop && GameView.wasKeyPressed(33024)) {
                startFall(2560);
                if (this.partner != null && this.partner.kind == 14) {
                    flushChild();
                }
            }
            // grabFlag set here is read by the wall-grip tests on a later tick, since those
            // already ran earlier in this one.
            if (allowWallGrip && (GameView.isKeyHeld(16388) || GameView.wasKeyPressed(16388) || facingLeft && (GameView.isKeyHeld(8264) || GameView.wasKeyPressed(8264))
                    || !facingLeft && (GameView.isKeyHeld(4114) || GameView.wasKeyPressed(4114)))) {
                grabFlag = 1;
                GameView.clearInput();
            }
            // Entering a tile 5 stops all motion and centres y on the row of the box top:
            // bounds[1] 30 gives 24 + 12 = 36.
            if (allowRope && tileCenter == 5) {
                setAction(46);
                turnRate = 0;
                accX = 0;
                velY = 0;
                velX = 0;
                posY = bounds[1] / 24 * 24 + 12;
            }
            // Tiles 12, 13 and 24–27 below always start enterSpecialTile, while 14–17 also need
            // mask 33024. Actions 33, 24 and 25 never enter from here.
            if ((leftAction == 13 || leftAction == 12 || leftAction == 24 || leftAction == 25 || leftAction == 26 || leftAction == 27
                    || leftAction >= 14 && leftAction <= 17 && GameView.wasKeyPressed(33024)) && action != 33 && action != 24 && action != 25) {
                enterSpecialTile();
            }
            return;
        }
        // Reached on a tile 2 at the centre or below, or when checkDamage returned true. The actor
        // is stopped and switched to action 58.
        velY = 0;
        turnRate = 0;
        setAction(58);
    }

    /*
     * Drives one game entity: its position, velocity and action code, plus static state shared by all
     * instances for the camera point, aim ray and current target. Positions in fixed-point hold pixels
     * times 256, so a box centre is built as (left + right) << 7; the level grid uses 24-pixel cells.
     * updateCamera moves the static camera point toward a goal 70 pixels per call and, on arrival,
     * branches on the kind of blockingSprite. findTargets and refreshPose fill the shared 32-slot
     * pool and pick blockingSprite, which updateCamera and dropHeld then act on. handleInput
     * ends in chooseGroundAction; camX and camY both zero mean the camera point is unset.
     */

    private void enterSpecialTile() {
        // Facing comes from the action code stored in leftAction: 13, 16, 17, 26 and 27 mean left.
        facingLeft = (leftAction == 26 || leftAction == 27 || leftAction == 13 || leftAction == 16 || leftAction == 17);
        setAction(33);
        partner = null;
        // 3072 is 12 pixels per step in fixed-point; leftAction values up to 13 get twice the
        // vertical speed of the others (1536 against 768).
        velX = facingLeft ? -3072 : 3072;
        if (leftAction <= 13) {
            velY = 1536;
        } else {
            velY = 768;
        }
        turnRate = 0;
    }

    private void fireWeapon() {
        // Box centre times 256: with hitBox[0] = 100 and hitBox[2] = 140, (240) << 7 = 30720,
        // which is 120 pixels.
        int cx = hitBox[0] + hitBox[2] << 7;
        int cy = hitBox[1] + hitBox[3] << 7;
        if ((camX == 0) && (camY == 0)) {
            camMode = 0;
            camX = cx;
            camY = cy;
        }
        int targetX, targetY;
        if (blockingSprite == null) {
            // With no target, the goal lies 35840 units (140 pixels) ahead of the actor on the
            // side it faces.
            targetX = facingLeft ? cx - 35840 : 35840 + cx;
            targetY = cy;
        } else {
            targetX = ((blockingSprite.bounds[0] + blockingSprite.bounds[2]) << 7);
            targetY = (blockingSprite.bounds[1] + blockingSprite.bounds[3]) << 7;
        }
        if (camMode == 0) {
            // Move the camera toward the target at a fixed step
            int dist;
            if ((dist = GameView.distance(targetX - camX, targetY - camY)) == 0) {
                camX = targetX;
                camY = targetY;
            } else {
                // Moves a fixed 17920 units (70 pixels) along the unit direction to the goal; dist
                // == 0 is handled above so the division cannot be by zero.
                camX += 17920 * (targetX - camX) / dist;
                camY += 17920 * (targetY - camY) / dist;
            }
            // Under one step from the goal counts as arrival; with no target the camera then
            // switches to moving back.
            if (dist < 17920) {
                if (blockingSprite == null) {
                    camMode = 1;
                    return;
                }
                if ((blockingSprite.kind == 3)
                        && (blockingSprite.action == 8)) {
                    setAction(118);
                    camX = targetX;
                    camY = targetY;
                    if (blockingSprite.partner != null) {
                        blockingSprite.flushChild();
                    }
                    blockingSprite = null;
                    // Starts the swing handled by dropHeld: heading becomes ±3840 (index ±15)
                    // and aiState is -heading / 5, so facing right gives heading -3840 and aiState
                    // 768.
                    heading = facingLeft ? 0x0F00 : -15 * 256;
                    aiState = -heading / 5;
                    // Radius from the actor to the goal in 10-pixel units plus 4: a 100-pixel gap
                    // (25600) gives laneIndex 14.
                    laneIndex = (GameView.distance(targetX - cx, targetY - cy)
                            / 2560) + 4;
                    return;
                }
                if ((blockingSprite.kind == 22)
                        && ((target == null) || (target.action != 7))) {
                    // Kind 22: without key 65568 held and outside action 116, the target is taken
                    // only if ammo remains; holding the key or being in action 116 releases it
                    // with action 155 instead.
                    if (!GameView.isKeyHeld(65568) && action != 116) {
                        if (ammo <= 0) {
                            setAction(153);
                            blockingSprite.setAction(5);
                            partner = null;
                            blockingSprite = null;
                            // Zeroing both coordinates marks the camera point as unset for the
                            // next call.
                            camY = 0;
                            camX = 0;
                            return;
                        }
                        setAction(152);
                        blockingSprite.setAction(6);
                        setLink(blockingSprite);
                        spawnEffect(8, posX + 40, bounds[1]);
                        return;
                    }
                    setAction(155);
                    blockingSprite.setAction(7);
                    setLink(blockingSprite);
                    blockingSprite.partner = null;
                    blockingSprite = null;
                    partner = null;
                    camY = 0;
                    camX = 0;
                    return;
                }
                if (blockingSprite.kind == 11) {
                    // Kind 11 is taken with action 122 when the key is held or action is 116;
                    // state flag 16 additionally starts startCharge(4) and is passed to
                    // setStateFlags.
                    if (GameView.isKeyHeld(65568) || action == 116) {
                        if (GameView.hasFlag(16)) {
                            startCharge(4);
                            GameView.setStateFlags(16);
                        }
                        setAction(122);
                        blockingSprite.setAction(26);
                        setLink(blockingSprite);
                        blockingSprite = null;
                        camY = 0;
                        camX = 0;
                        return;
                    }
                    if (ammo <= 0) {
                        setAction(153);
                        blockingSprite.setAction(2);
                        partner = null;
                        blockingSprite = null;
                        camY = 0;
                        camX = 0;
                        return;
                    }
                    setAction(152);
                    blockingSprite.setAction(29);
                    setLink(blockingSprite);
                    spawnEffect(8, posX, bounds[1] - 40);
                    return;
                }
            }
        } else {
            int dist;
            // Return leg: the camera point steps 70 pixels back toward the actor centre, and on
            // arrival it is cleared together with the target and a normal action is chosen.
            if ((dist = GameView.distance(camX - cx, camY - cy)) == 0) {
                camX = cx;
                camY = cy;
            } else {
                camX -= 17920 * (camX - cx) / dist;
                camY -= 17920 * (camY - cy) / dist;
            }
            if (dist < 17920) {
                camX = 0;
                camY = 0;
                blockingSprite = null;
                handleInput();
            }
        }
    }

    private void dropHeld() {
        if ((aiState != 0) || (heading != 0)) {
            // Swing update: heading advances by twice aiState, then aiState loses twice the cosine
            // at the new angle.
            heading += aiState << 1;
            aiState -= GameView.cosFixed(heading >> 8) << 1;
            int prevDir = camMode;
            camMode = heading > 0 ? 1 : -1;
            // Each time heading changes sign, aiState loses an eighth of its value, so the swing
            // slowly dies out.
            if (prevDir != camMode) {
                aiState -= aiState >> 3;
            }
            GameView.player.facingLeft = aiState < 0;
        }
        if (GameView.isKeyRepeat(4112)) {
            facingLeft = true;
        } else if (GameView.isKeyRepeat(8256)) {
            facingLeft = false;
        } else if (GameView.wasKeyPressed(2)) {
            facingLeft = true;
            setAction(51);
            velX = facingLeft ? -2304 : 2304;
            velY = -2560;
            camX = 0;
            camY = 0;
            blockingSprite = null;
            return;
        } else if (GameView.wasKeyPressed(8)) {
            facingLeft = false;
            setAction(51);
            velX = facingLeft ? -2304 : 2304;
            velY = -2560;
            camX = 0;
            camY = 0;
            blockingSprite = null;
            return;
        } else if (GameView.wasKeyPressed(8256)) {
            // Pushing right only counts while heading <= 0 and aiState >= 0. A heading in (-1280,
            // 0] is set to -1280, otherwise 512 is added; the kick is (20480 + heading) / 80, so
            // at -1280 aiState gains 240.
            if (heading <= 0 && aiState >= 0) {
                if ((heading <= 0) && (heading > -5 * 256)) {
                    heading = -5 * 256;
                } else {
                    heading += 512;
                }
                aiState += (20480 + heading) / 80;
            }
            setAction(118);
        } else if (GameView.wasKeyPressed(4112)) {
            if ((heading >= 0) && (aiState <= 0)) {
                if ((heading >= 0) && (heading < 5 * 256)) {
                    heading = 5 * 256;
                } else {
                    heading -= 512;
                }
                aiState -= (20480 - heading) / 80;
            }
            setAction(118);
        } else if (GameView.wasKeyPressed(16388)) {
            // Keys 16388 and 33024 change the radius, but only within 8..12.
            if (laneIndex > 8) {
                laneIndex--;
            }
        } else if (GameView.wasKeyPressed(33024)) {
            if (laneIndex < 12) {
                laneIndex++;
            }
        } else if ((action != 117) && (isAtLastFrame() || (frame == 0))) {
            setAction(117);
        }
        // Out-of-range radii are clamped to 4..16, then moved one step per call back toward 8..12.
        if (laneIndex > 16) {
            laneIndex = 16;
        }
        if (laneIndex < 4) {
            laneIndex = 4;
        }
        if (laneIndex > 12) {
            laneIndex--;
        }
        if (laneIndex < 8) {
            laneIndex++;
        }
        Actor player = GameView.player;
        // The player is placed on the arc around the camera point instead of being moved by
        // velocity. Math.abs keeps fixedY at or beyond camY, and the player's velocities are
        // zeroed so that no other movement adds to this placement.
        int speed = laneIndex * 2560;
        int angleIdx = heading >> 8;
        int dx = speed * GameView.cosFixed(angleIdx) >> 8;
        int dy = speed * GameView.sinFixed(angleIdx) >> 8;
        player.fixedX = camX + dx;
        player.fixedY = camY + Math.abs(dy);
        player.posX = player.fixedX >> 8;
        player.posY = player.fixedY >> 8;
        player.turnRate = 0;
        player.accX = 0;
        player.velY = 0;
        player.velX = 0;
        if (heading < -15360) {
            heading = -15360;
            aiState = 0;
        }
        if (heading > 15360) {
            heading = 15360;
            aiState = 0;
        }
        // The mask keeps only bits from 128 upward, so this is true only when heading and aiState
        // are both in 0..127; the swing is then stopped at rest.
        if ((heading & 0xFFFFFF80) == 0 && (aiState & 0xFFFFFF80) == 0) {
            aiState = 0;
            heading = 0;
        }
    }

    private void findTargets(int x, int y) {
        // Slots left over from an earlier scan must be cleared, because the selection loop below
        // stops at the first null.
        for (int k = 0; k < 32; k++) {
            pool[k] = null;
        }
        int count = 0;
        for (int idx = 0; idx < GameView.actorCount; idx++) {
            Actor candidate;
            // Accepted: kind 3 in action 8 within 280 pixels of the player, or kind 22 in action 5
            // or 6, in both cases only while this actor is lower than the candidate (greater
            // posY); or kind 11 in action 2 or 3 within 2 rows and 280 pixels with altTargetId 2.
            // Every candidate must also be faced by the player while the player's phase3 is at
            // most 2.
            if ((candidate = GameView.actors[idx]) != null
                    && (((candidate.kind == 3) && (candidate.action == 8)
                    && (GameView.distance(candidate.posX - GameView.player.posX, candidate.posY - GameView.player.posY) < 7
                    * 40) || (candidate.kind == 22)
                    && ((candidate.action == 5) || (candidate.action == 6)))
                    && (GameView.player.phase3 <= 2) && GameView.player.isFacing(candidate) && (posY > candidate.posY)
                    || (candidate.kind == 11)
                    && ((candidate.action == 3) || (candidate.action == 2))
                    && (Math.abs(candidate.posY - GameView.player.posY) / 24 < 2)
                    && (GameView.distance(candidate.posX - GameView.player.posX, candidate.posY - GameView.player.posY) < 7
                    * 40) && (candidate.altTargetId == 2))
                    && GameView.player.isFacing(candidate)
                    && (GameView.player.phase3 <= 2)) {
                pool[count++] = candidate;
            }
        }
        // The starting best distance is that of a 240 by 320 pixel span, so any candidate closer
        // than that can win.
        int best = GameView.distance(240 * 256, 320 * 256);
        for (int idx = 0; idx < 32; idx++) {
            if (pool[idx] == null) {
                break;
            }
            pool[idx].getBounds();
            int d2;
            // Nearest centre to (x, y) wins, but a candidate that is not kind 3 replaces a kind-3
            // blockingSprite even when it is farther, and a kind-3 candidate never replaces one of
            // another kind. blockingSprite is not cleared first, so a target from an earlier call
            // also takes part in these rules.
            if ((((d2 = GameView.distance((pool[idx].bounds[0] + pool[idx].bounds[2] << 7) - x, (pool[idx].bounds[1] + pool[idx].bounds[3] << 7) - y)) < best)
                    || ((pool[idx].kind != 3) && (blockingSprite != null) && (blockingSprite.kind == 3)))
                    && ((pool[idx].kind != 3) || (blockingSprite == null) || (blockingSprite.kind == 3))) {
                best = d2;
                Actor actor = pool[idx];
                activeActor = actor;
                blockingSprite = actor;
            }
        }
        // A kind-22 target is dropped unless the player is in an idle action.
        if ((blockingSprite != null) && (blockingSprite.kind == 22)
                && (!isIdleState(GameView.player.action))) {
            blockingSprite = null;
            activeActor = null;
        }
    }

    private void refreshPose() {
        frame = (angle - 30 + 10) / 20;
        // Aiming runs only while hero flag 0x80 is set and, in mode 1, while cooldownA is still
        // above zero.
        if (((hero.flags & 0x80) == 0) || (countA == 1 && cooldownA <= 0)) {
            return;
        }
        // During actions 45, 46 and 49 the angle is held at 90; otherwise keys 16388 and 33024
        // turn it by 5, and the keys for the facing side snap it to 130 or 50.
        if ((action != 49) && (action != 46) && (action != 45)) {
            if (GameView.wasKeyPressed(16388)) {
                angle -= 5;
            } else if (GameView.wasKeyPressed(33024)) {
                angle += 5;
            }
            if (facingLeft) {
                if (GameView.wasKeyPressed(128)) {
                    angle = 130;
                } else if (GameView.wasKeyPressed(2)) {
                    angle = 50;
                }
            } else if (GameView.wasKeyPressed(512)) {
                angle = 130;
            } else if (GameView.wasKeyPressed(8)) {
                angle = 50;
            }
            if (angle > 150) {
                angle = 150;
            }
            if (angle < 30) {
                angle = 30;
            }
        } else {
            angle = 90;
        }
        // The previous target is dropped on every call, releasing its child first when that child
        // is kind 16, so only what the ray hits this time becomes blockingSprite.
        if ((blockingSprite != null) && (blockingSprite.partner != null)
                && (blockingSprite.partner.kind == 16)) {
            blockingSprite.flushChild();
        }
        blockingSprite = null;
        int sx = hitBox[0] + hitBox[2] << 7;
        int sy = hitBox[1] + hitBox[3] << 7;
        int startX = sx;
        int found = 0;
        for (int k = 0; k < 32; k++) {
            pool[k] = null;
        }
        for (int j = 0; j < GameView.actorCount; j++) {
            Actor cand;
            // countA selects the list: mode 1 accepts the kinds and kind/action pairs listed, mode
            // 8 accepts only kind 3 in action 8; each must also pass isInRange while the player's
            // phase3 is at most 2.
            if (((cand = GameView.actors[j]) != null)
                    && (GameView.player.phase3 <= 2)
                    && ((countA == 1)
                    && ((cand.kind == 11) || (cand.kind == 7)
                    || (cand.kind == 33)
                    || (cand.kind == 32)
                    || (cand.kind == 17)
                    || ((cand.kind == 4) && (cand.action == 23))
                    || ((cand.kind == 4) && (cand.action == 72))
                    || ((cand.kind == 4) && (cand.action == 73))
                    || ((cand.kind == 4) && (cand.action == 87))
                    || ((cand.kind == 12) && (cand.action == 4))
                    || ((cand.kind == 19) && (cand.action == 2))
                    || ((cand.kind == 3) && (cand.action == 18))
                    || ((cand.kind == 3) && (cand.action == 33)) || ((cand.kind == 3) && (cand.action == 30))) || ((countA == 8)
                    && (cand.kind == 3) && (cand.action == 8)))
                    && (cand.isInRange())) {
                pool[found++] = cand;
            }
        }
        originX = startX;
        originY = sy;
        destX = originX;
        destY = originY;
        // Each step is twice the sine and cosine of 90 - angle, with the horizontal part mirrored
        // when facing left; angle 90 gives stepX 0, so the ray goes straight up (negative y).
        int stepX = (GameView.sinFixed(90 - angle) * 2) * (facingLeft ? -1 : 1);
        int stepY = -GameView.cosFixed(90 - angle) * 2;
        int cellX = (originX >> 8) / 24;
        int cellY = (originY >> 8) / 24;
        // Trace the aim line until it leaves the screen, hits a solid tile or hits a candidate
        scan:
        while (true) {
            int tileX = (destX >> 8) / 24;
            int tileY = (destY >> 8) / 24;
            // The ray ends once it leaves the 240 by 320 pixel view that starts at cameraX and
            // cameraY.
            if ((destX < (GameView.cameraX << 8))
                    || (destX > (GameView.cameraX + 240 << 8))
                    || (destY < GameView.cameraY << 8)) {
                break;
            }
            if (destY > GameView.cameraY + 320 << 8) {
                break;
            }
            // The start cell is always tested; after that a tile is tested only when the ray
            // enters a new 24-pixel cell, and tile values of 12 or more stop the ray.
            if (originX == destX && originY == destY) {
                if (GameView.tileAt(tileX, tileY) >= 12) {
                    break;
                }
            } else {
                if (cellX == tileX && cellY == tileY) {
                } else if (GameView.tileAt(tileX, tileY) >= 12) {
                    break;
                } else {
                    cellX = tileX;
                    cellY = tileY;
                }
            }
            int k = 0;
            while (true) {
                // When no candidate contains the point, the ray advances one step and the outer
                // loop repeats; a hit breaks out of this loop, and the break below then ends the
                // scan.
                if ((k >= 32) || (pool[k] == null)) {
                    destX += stepX;
                    destY += stepY;
                    continue scan;
                }
                Actor cand;
                (cand = pool[k]).getBounds();
                if (containsPoint(destX >> 8, destY >> 8, cand.bounds)) {
                    activeActor = cand;
                    blockingSprite = cand;
                    break;
                }
                k++;
            }
            break;
        }
        // Firing: this actor stops, the hero is placed at the ray origin facing the same way, flag
        // 0x80 is cleared and its frame is taken from the angle.
        if (GameView.isKeyHeld(65568)) {
            turnRate = 0;
            accX = 0;
            velY = 0;
            velX = 0;
            setAction((action == 49) || (action == 46)
                    || (action == 45) ? 50 : 109);
            hero.facingLeft = facingLeft;
            hero.fixedX = originX;
            hero.fixedY = originY;
            hero.posX = originX >> 8;
            hero.posY = originY >> 8;
            hero.flags &= 0xFFFFFF7F;
            hero.frame = (angle - 30 + 10) / 20;
            activeActor = null;
            // Mode 1 spends one cooldownA per shot; when that reaches zero, aiming ends through
            // requestAction(0) and either handleInput or action 46 during actions 49 and 50.
            if (countA == 1) {
                hero.setAction(1);
                cooldownA--;
            } else if (countA == 8) {
                hero.setAction(7);
            }
            if ((countA == 1) && (cooldownA <= 0)) {
                requestAction(0);
                if ((action != 49) && (action != 50)) {
                    handleInput();
                } else {
                    setAction(46);
                }
            } else {
                if (action == 108) {
                    frame = (angle - 30 + 10) / 20 << 1;
                }
                return;
            }
        }
    }

    private void land(boolean standing) {
        // Snaps to the lowest pixel row of the 24-pixel cell holding the box bottom: bounds[3] =
        // 50 gives 51 / 24 * 24 - 1 = 47.
        posY = (bounds[3] + 1) / 24 * 24;
        posY--;
        if (standing) {
            // The result moves down one more row depending on how leftAction and tileBelowNext
            // relate to 3 (standing) or to 12 (otherwise).
            if (leftAction != 3 && tileBelowNext == 3) {
                posY += 24;
            }
        } else if (leftAction < 12 && tileBelowNext >= 12) {
            posY += 24;
        }
        velY = 1;
        int jumped = 0;
        // Standing: all motion stops, timer becomes 18 and action 148 is set.
        if (standing) {
            turnRate = 0;
            accX = 0;
            velY = 0;
            velX = 0;
            timer = 18;
            setAction(148);
        } else {
            if ((action == 18) || (prevAction == 18)) {
                setAction(38);
                velX = 0;
            } else {
                // Landing action depends on the rows between baseY and posY: 6 or more rows gives
                // 38, fewer gives 7.
                if (((posY - baseY) / 24 >= 6)) {
                    setAction(38);
                } else {
                    setAction(7);
                }
                velX = 0;
                jumped = 1;
            }
        }
        // Event 21 is raised only on a landing that did not come from action 18, with at least 8
        // rows (192 pixels) between baseY and posY and debugEnabled off.
        if (action != 18 && (prevAction != 18) && !standing && jumped != 0
                && ((posY - baseY) / 24 >= 8) && !debugEnabled) {
            onEvent(21, 0, 0, this);
        }
    }

    private void updateStanding() {
        // While the target is in action 2, pressing the key for the opposite side unlinks this
        // actor, turns it and sets action 25.
        if (target != null && target.action == 2) {
            if (facingLeft && GameView.wasKeyPressed(8)) {
                setLink(null);
                facingLeft = false;
                setAction(25);
            } else if (!facingLeft && GameView.wasKeyPressed(2)) {
                setLink(null);
                facingLeft = true;
                setAction(25);
            }
        }
        if (target != null) {
            turnRate = 0;
            velY = 0;
            velX = 0;
            // side is 1 when the midpoint of the target's bounds lies right of target.posX. edgeA
            // is then the entry edge and edgeB the far edge this actor is held at; a target of
            // zero width uses one edge for both.
            int side = (((target.bounds[0] + target.bounds[2] >> 1) > target.posX) ? 1
                    : 0);
            int edgeA, edgeB;
            if ((target.bounds[0] == target.bounds[2])) {
                edgeA = edgeB = target.bounds[0];
            } else if (side != 0) {
                edgeA = target.bounds[0];
                edgeB = target.bounds[2];
            } else {
                edgeA = target.bounds[2];
                edgeB = target.bounds[0];
            }
            int targetTop = target.bounds[1];
            int targetBottom = target.bounds[3];
            facingLeft = side == 0;
            posX += velX >> 8;
            int onEdge = 0;
            // In target actions 3 and 21, or 2 with cooldown 1, this actor is pinned at edgeB on
            // the top of the target.
            if (target.action == 3 || (target.action == 21)
                    || (target.action == 2 && (target.cooldown == 1))) {
                velX = 0;
                posX = edgeB;
                onEdge = 1;
            } else {
                if (side != 0) {
                    if (posX >= edgeB) {
                        onEdge = 1;
                        posX = edgeB;
                    } else {
                        // Passing back over edgeA means leaving the target: startFall(0) runs,
                        // the link is cleared and the method returns.
                        if (posX < edgeA) {
                            startFall(0);
                            setLink(null);
                            return;
                        }
                    }
                } else {
                    if (posX <= edgeB) {
                        onEdge = 1;
                        posX = edgeB;
                    } else {
                        if (posX > edgeA) {
                            startFall(0);
                            setLink(null);
                            return;
                        }
                    }
                }
            }
            // While in actions 92, 94 or 95, the actor walks at ±1024 (action 94) until it reaches
            // the edge, then switches to 92 or 95 to match the target's action.
            if (action == 94 || (action == 95) || (action == 92)) {
                if (onEdge == 0) {
                    velX = facingLeft ? -1024 : 1024;
                    setAction(94);
                } else {
                    velX = 0;
                    if (target.action == 3) {
                        setAction(92);
                    } else if (target.action == 2) {
                        setAction(95);
                    }
                }
            }
            if (target.action == 3 || (target.action == 21)
                    || (target.action == 2 && (target.cooldown == 1))) {
                posY = targetTop;
            } else {
                // Height on a sloped target, interpolated between bottom and top: with top 100,
                // bottom 148, edgeA 200, edgeB 296 and posX 248, (48 * 48 << 8) / 96 >> 8 = 24,
                // giving posY 124.
                posY = targetBottom
                        - (((targetBottom - targetTop) * (side != 0 ? posX
                        - edgeA
                        : edgeA
                        - posX) << 8)
                        / (side != 0 ? edgeB - edgeA : edgeA - edgeB) >> 8);
            }
            if (action == 92 && target.action == 3) {
                // Only during frame 5 of the target's action 3 is the partner created if missing,
                // kept 40 pixels beside this actor and 20 above its box, and offered the key that
                // sets action 93 and target flag 0x40.
                if ((target.frame > 4) && (target.frame < 6)) {
                    if (partner == null) {
                        spawnPending(14, 14, facingLeft ? 9 : 10, 302);
                    }
                    partner.posY = bounds[1] - 20;
                    partner.posX = (posX + (facingLeft ? 40 : -40));
                    partner.facingLeft = false;
                    partner.flags &= 0xFFFFFF7F;
                    if (facingLeft ? GameView.wasKeyPressed(24652)
                            : GameView.wasKeyPressed(20502)) {
                        if (partner != null) {
                            flushChild();
                        }
                        setAction(93);
                        target.flags |= 0x40;
                    }
                } else if (partner != null) {
                    partner.flags |= 0x80;
                }
            } else {
                // At the edge, key 65568 starts action 35; when action 35 reaches its last frame,
                // this actor goes to 92 and the target is set to action 3.
                if (onEdge != 0 && (action != 35)
                        && (action != 92)) {
                    if (GameView.wasKeyPressed(65568)) {
                        setAction(35);
                        return;
                    }
                }
                if (action == 35 && isAtLastFrame()) {
                    setAction(92);
                    target.setAction(3);
                }
            }
        }
    }

    private boolean handleInput() {
        // Resets carrier, coins and the three static permission flags before choosing.
        carrier = null;
        coins = 0;
        allowMove = true;
        allowDrop = true;
        allowWeapon = true;
        if (action == 89) {
            // From action 89, a press toward the facing side moves (action 38 at 4608 once
            // stepCount reaches 4 or the key repeats, else action 40 at 1280), a press toward the
            // other side only turns, and the result depends on active or selected unless key 16388
            // is pressed.
            if (GameView.wasKeyPressed(4112)) {
                if (facingLeft) {
                    setAction((GameView.stepCount >= 4)
                            || GameView.isKeyRepeat(4112) ? 38 : 40);
                    velX = isWallAhead() ? 0
                            : ((GameView.stepCount < 4) ? -1280 : -4608);
                } else {
                    facingLeft = true;
                }
            } else if (GameView.wasKeyPressed(8256)) {
                if (!facingLeft) {
                    setAction((GameView.stepCount >= 4)
                            || GameView.isKeyRepeat(8256) ? 38 : 40);
                    velX = isWallAhead() ? 0
                            : ((GameView.stepCount < 4) ? 1280 : 4608);
                } else {
                    facingLeft = false;
                }
            }
            if (!GameView.wasKeyPressed(16388)) {
                if (!active && (selected == null)) {
                    return false;
                }
                return true;
            }
        }
        // A pressed and repeating key toward the facing side, with phase3 bit 8 clear and counter
        // odd, starts action 15 at ±3328, or ±512 when the tile on that side is in 18..23.
        if (((phase3 & 8) == 0) && ((counter & 1) != 0)
                && (facingLeft ? (GameView.wasKeyPressed(4112) && GameView.isKeyRepeat(4112))
                : (GameView.wasKeyPressed(8256) && GameView.isKeyRepeat(8256)))) {
            setAction(15);
            if (facingLeft) {
                velX = (leftTile < 18 || leftTile > 23) ? -3328 : -512;
            } else {
                velX = (rightTile < 18 || rightTile > 23) ? 3328 : 512;
            }
            return true;
        }
        // Pressing toward the facing side defers to updateSpeed; pressing the other way with
        // phase3 zero starts turn action 12 at ±4096, zeroed when a wall is ahead.
        if (GameView.wasKeyPressed(4112)) {
            if (facingLeft) {
                return updateSpeed();
            }
            if (phase3 == 0) {
                setAction(12);
                velX = -4096;
                velX = isWallAhead() ? 0 : velX;
                return true;
            }
            facingLeft = true;
        } else if (GameView.wasKeyPressed(8256)) {
            if (!facingLeft) {
                return updateSpeed();
            }
            if (phase3 == 0) {
                setAction(12);
                velX = 4096;
                velX = isWallAhead() ? 0 : velX;
                return true;
            }
            facingLeft = false;
        } else if (((action == 14) && (moveTicks >= 8)) || (action == 13)) {
            if ((action != 13) || !isAtLastFrame()) {
                setAction(13);
                velX = 0;
                return true;
            }
        }
        return chooseGroundAction();
    }

    private boolean chooseGroundAction() {
        // Velocity is zeroed first, so any action chosen here starts from rest.
        velX = 0;
        velY = 0;
        if (active || (selected != null)) {
            if (action == 89) {
                // From action 89, key 16388 moves to action 90 only when the tile above the box
                // centre is 12 or less; input is then cleared.
                if (GameView.tileAt(
                        (((bounds[0] + bounds[2]) / 2) / 24),
                        (bounds[1] / 24) - 1) <= 12 && GameView.wasKeyPressed(16388)) {
                    setAction(90);
                    GameView.clearInput();
                }
            } else if (action == 3 && (GameView.wasKeyPressed(49412))) {
                setAction(8);
                allowDrop = false;
            } else if ((action != 3) && (GameView.wasKeyPressed(33024))) {
                if (GameView.isShakeScene()) {
                    partner = null;
                }
                setAction(88);
            } else if (GameView.wasKeyPressed(16388) && (tileCenter == 7)) {
                changeAction(53, 40);
                velX = 0;
                velY = 0;
            } else if (GameView.stunFrames > 0) {
                setAction(3);
            } else if ((GameView.frameCounter % 100) == 0) {
                setAction(1);
            } else if ((action != 1) || isAtLastFrame()) {
                setAction((phase3 & 8) != 0 ? 142 : (action == 91 ? 89 : 0));
            }
        } else {
            // Without active or a selected actor, startFall(0) runs, allowDrop and
            // allowWeapon are cleared, and the method returns false.
            startFall(0);
            allowDrop = allowWeapon = false;
            return false;
        }
        if (action == 3) {
            allowDrop = false;
        }
        return true;
    }

    /*
     * Actor is one moving game object. It holds its position, its velocity (fixed-point, so a shift
     * right by 8 gives pixels), its action number and animation frame, and links to other actors.
     * runStateMachine switches on action to react to overlaps with GameView.player and with the actors
     * in GameView.actors, and it moves this actor, the player or linked actors into new actions. Many
     * states wait for isAtLastFrame before they advance. The static fields (selected, ammo,
     * soundEnabled and the left/right probes) are shared by every instance, so one actor's state feeds
     * counters and checks that others read. updateSpeed picks a movement action from those probes, and
     * pushStateToParent copies or damps motion into child.
     */

    /**
     * Chooses a movement action and velocity from the shared probes. It returns false and clears
     * both input flags when neither active is set nor any actor is selected. Vertical speed comes
     * from the horizontal speed only on leftAction 14–17. Example: facing right at 2560 with
     * leftAction 14 gives velY 1280; with leftAction 16 it gives -1280, which the clamp turns to
     * 0.
     */
    private boolean updateSpeed() {
        // During a shake scene the partner link is dropped before any movement is chosen.
        if (GameView.isShakeScene()) {
            this.partner = null;
        }
        // Reset on every call, so only the slope cases below give a vertical speed.
        this.velY = 0;
        if (!active && selected == null) {
            allowDrop = false;
            allowWeapon = false;
            return false;
        }
        // Bit 8 of phase3 overrides both probe-based choices and forces action 141 at 5 pixels per
        // step.
        if ((this.phase3 & 8) != 0) {
            this.setAction(141);
            this.velX = this.facingLeft ? -1280 : 1280;
        } else if (leftAction > 18 && (this.facingLeft && leftTimer < 12 && !blockLeft || !this.facingLeft && rightTimer < 12 && !blockRight)) {
            // Chosen only when leftAction exceeds 18 and the side faced has a timer under 12 and
            // is not blocked.
            this.setAction(31);
            this.velX = this.facingLeft ? -1280 : 1280;
        } else {
            // stateCounter is reset only when entering 14 from another action, so calls made while
            // already in 14 keep its value.
            if (this.action != 14) {
                stateCounter = 0;
            }
            this.setAction(14);
            if (this.facingLeft) {
                // A tile value of 18 to 23 on the side faced slows the step to 512 (2 pixels)
                // instead of 2560 (10 pixels).
                this.velX = leftTile >= 18 && leftTile <= 23 ? -512 : -2560;
            } else {
                this.velX = rightTile >= 18 && rightTile <= 23 ? 512 : 2560;
            }
        }
        if (leftAction != 14 && leftAction != 15) {
            if (leftAction == 17 || leftAction == 16) {
                // Negating before the shift gives the opposite sign to case 14/15: facing left at
                // -2560 gives 1280.
                this.velY = -this.velX >> 1;
            }
        } else {
            this.velY = this.velX >> 1;
        }
        // Vertical speed from this method is never upward.
        if (this.velY < 0) this.velY = 0;
        return true;
    }

    /**
     * Mirrors this actor's facing into bit 1 of child.flags. With force, it copies position,
     * velocity, accX and turnRate into the child. Otherwise it damps the child's fall to 4/5 per
     * call (1000 → 800 → 640, and integer division brings small values to 0), stops its horizontal
     * motion, and releases it once it is more than 480 pixels below cameraY.
     */
    public final void pushStateToParent(boolean force) {
        if (this.child == null) return;
        if (this.child.facingLeft) this.child.flags |= 1;
        else this.child.flags &= ~1;
        if (force) {
            this.child.posX = this.posX;
            this.child.posY = this.posY;
            this.child.velX = this.velX;
            this.child.velY = this.velY;
            this.child.accX = this.accX;
            this.child.turnRate = this.turnRate;
            return;
        }
        this.child.velY = ((this.child.velY) * 4) / 5;
        this.child.turnRate = this.child.accX = this.child.velX = 0;
        // 320 + 160 places the cut-off 480 pixels below cameraY. Nulling child after release makes
        // later calls return at the first check.
        if (this.child.posY > GameView.cameraY + 320 + 160) {
            this.child.release();
            this.child = null;
        }
    }

    /**
     * Runs one tick of this actor's state logic. Each case reads overlaps and the player's action,
     * then may change this actor's action, the player's action or position, linked actors, or the
     * shared meters. Early returns in states such as 80, 95 or 98 skip only the trailing copy
     * block, which applies to actions 34–37 alone.
     */
    private void runStateMachine() {
        // set while the player is attached to this actor
        boolean childDriven = (GameView.player.phase3 & 0x80) != 0;
        switch (this.action) {
            case 0:
            case 3:
                // Only a player in an idle state and overlapping this actor can trigger it; the
                // key press then goes through the checks below.
                if (isIdleState(GameView.player.action) && Actor.intersects(GameView.player.bounds, this.bounds)) {
                    if (GameView.wasKeyPressed(16388)) {
                        if (this.coins != -1) {
                            // duration picks the mode: 0 links the player to the actor whose id is
                            // coins, and any other value sets GameView.delayFrames to 160 instead.
                            if (this.duration == 0) {
                                Actor target = GameView.findActorById(this.coins);
                                if (target != null) {
                                    GameView.player.setLink(target);
                                }
                            } else {
                                GameView.delayFrames = 160;
                            }
                            // The player's motion is zeroed and its posX snapped to this actor
                            // only once, on entry into action 5, so repeated presses do not
                            // re-snap it.
                            if (GameView.player.action != 5) {
                                GameView.player.turnRate = GameView.player.accX = GameView.player.velY = GameView.player.velX = 0;
                                GameView.player.posX = this.posX;
                                GameView.player.setAction(5);
                            }
                        }
                        GameView.clearInput();
                    }
                    // In mode 1 the player stays linked to the coins actor every tick while in
                    // action 5, and bit 64 is set on the player at that action's last frame.
                    if (this.coins != -1 && this.duration == 1 && GameView.player.action == 5) {
                        if (GameView.player.isAtLastFrame()) {
                            GameView.player.flags = GameView.player.flags | 64;
                        }
                        Actor target2 = GameView.findActorById(this.coins);
                        if (target2 != null) {
                            GameView.player.setLink(target2);
                        }
                    }
                }
                // A linked kind-4 actor in action 72 moves this actor to 42, which returns to 2 at
                // its last frame.
                if (this.altTargetId != -1 && this.target != null && this.target.kind == 4 && this.target.action == 72) {
                    setAction(42);
                }
                break;
            case 1:
            case 2:
                // In states 1/2 holding the key over this actor only clears input; it starts
                // nothing.
                if (this.coins != -1 && GameView.isKeyHeld(16388) && Actor.intersects(GameView.player.bounds, this.bounds)) {
                    GameView.clearInput();
                }
                if (this.target == null && this.altTargetId != -1) {
                    setLink(GameView.findActorById(this.altTargetId));
                }
                // A kind-4 target reaching action 75 sends this actor to 4, which settles in 3 at
                // its last frame.
                if (this.target != null && this.target.kind == 4 && this.target.action == 75) {
                    setAction(4);
                }
                break;
            case 4:
                if (isAtLastFrame()) {
                    this.setAction(3);
                }
                break;
            case 5:
                // posY - player.posY < 6 also holds whenever the player is below this actor, so
                // only a player 6 or more pixels above it is refused.
                if (GameView.wasKeyPressed(16388) && Actor.intersects(GameView.player.bounds, this.bounds) && this.posY - GameView.player.posY < 6) {
                    GameView.cameraTarget = this;
                    GameView.player.onEvent(19, this.action, 0, this);
                    GameView.clearInput();
                }
                break;
            case 10:
                if (Actor.intersects(GameView.player.bounds, this.bounds) && GameView.player.action == 104) {
                    setAction(11);
                }
                break;
            case 11:
                if (isAtLastFrame()) {
                    this.setAction(19);
                }
                break;
            case 12:
                // On touch, this actor becomes 18 and carries the player: both are placed at its
                // position, and both get 12 pixels per step in the player's facing direction.
                if (Actor.intersects(GameView.player.bounds, this.bounds)) {
                    this.setAction(18);
                    this.getBounds();
                    GameView.player.posX = this.posX;
                    GameView.player.setAction(103);
                    GameView.player.posY = this.posY;
                    GameView.player.velY = 0;
                    this.velX = GameView.player.velX = GameView.player.facingLeft ? -3072 : 3072;
                    this.timer = 0;
                }
                break;
            case 16:
                this.getBounds();
                // Triggers only while the player is falling (velY > 0) with posX strictly inside
                // the x range. The player is thrown up at -5120 (20 pixels per step), and this
                // actor plays 17 and is removed.
                if (GameView.player.velY > 0 && GameView.player.posX > this.bounds[0] && GameView.player.posX < this.bounds[2] && Actor.intersects(GameView.player.bounds, this.bounds)) {
                    this.setAction(17);
                    GameView.player.setAction(25);
                    GameView.player.velX = GameView.player.facingLeft ? -2304 : 2304;
                    GameView.player.velY = -5120;
                }
                break;
            case 17:
                if (isAtLastFrame()) {
                    GameView.removeActor(this);
                }
                break;
            case 18:
                this.timer++;
                // Ends the ride after duration/12 ticks; for example, duration 240 ends when timer
                // reaches 21. It also ends at once if the player has already entered action 25.
                if (this.timer > this.duration / 12) {
                    this.velX = 0;
                    GameView.player.setAction(51);
                    this.setAction(25);
                }
                if (GameView.player.action == 25) {
                    this.velX = 0;
                    this.setAction(25);
                }
                break;
            case 19:
                if (isAtLastFrame()) {
                    this.flags |= 64;
                }
                break;
            case 22:
            case 24:
                if (isAtLastFrame()) {
                    this.flags |= 64;
                }
                break;
            case 31:
                // On the first frame with health 0, markCells is called with false over the
                // bounds. States 33, 57, 62 and 102 later call it with true.
                if (this.frame == 0 && this.health == 0) {
                    this.getBounds();
                    this.markCells(this.bounds, false);
                }
                // When the tile at the top edge's cell has a value above 12, the top edge moves up
                // by one 24-pixel cell.
                if (GameView.tileAt(this.posX / 24, this.bounds[1] / 24) > 12) this.bounds[1] -= 24;
                if (Actor.intersects(GameView.player.bounds, this.bounds)) {
                    this.setAction(32);
                    // Loads the countdown; state 32 then also waits for the animation's last frame
                    // before moving to 33.
                    this.timer = this.duration;
                }
                break;
            case 32:
                this.timer--;
                if (this.timer < 0 && isAtLastFrame()) {
                    this.setAction(33);
                }
                break;
            case 33:
                // The cells are marked back with true on frame 1, and the actor is removed at the
                // last frame.
                if (this.frame == 1 && this.health == 0) this.markCells(this.bounds, true);
                if (isAtLastFrame()) {
                    GameView.removeActor(this);
                }
                break;
            case 34: {
                this.updateCollision(true);
                // Uses the tile on the side faced: value 2 or 20 counts, but only 20 counts when
                // the player's coins is zero.
                boolean rising = !this.facingLeft ? rightTile == 2 || rightTile == 20 : leftTile == 2 || leftTile == 20;
                if (GameView.player.coins == 0) {
                    rising = !this.facingLeft ? rightTile == 20 : leftTile == 20;
                }
                // Detaches the player by clearing bit 0x80 and the link. If coins was nonzero, it
                // is also zeroed and the player is put in action 124. This actor stops and plays
                // 37 until it is removed.
                if (rising && childDriven) {
                    GameView.player.phase3 &= ~0x80;
                    if (GameView.player.coins != 0) {
                        GameView.player.coins = 0;
                        GameView.player.setAction(124);
                    }
                    GameView.player.setLink(null);
                    GameView.playMusicTrack(11);
                    this.setAction(37);
                    this.velX = 0;
                    this.velY = 0;
                }
                break;
            }
            case 35:
                this.updateCollision(true);
                // leftAction 20 turns the vertical speed into horizontal speed in the facing
                // direction; for example, facing right with velX 512 and velY 1024 becomes velX
                // 1536.
                if (leftAction == 20) {
                    this.velX += this.facingLeft ? -this.velY : this.velY;
                    this.velY = 0;
                    if (childDriven) this.setAction(34);
                    GameView.player.setAction(89);
                    break;
                } else if (childDriven) {
                    // While driven, it accelerates by 512 per tick toward the facing side until
                    // the speed passes 2560 (10 pixels per step), then coasts.
                    if (this.facingLeft) {
                        this.accX = this.velX < -2560 ? 0 : -512;
                    } else {
                        this.accX = this.velX > 2560 ? 0 : 512;
                    }
                    // turnRate is held at 0 once the fall speed exceeds 2560; otherwise it is set
                    // to 256.
                    if (this.velY > 2560) {
                        this.turnRate = 0;
                        break;
                    }
                    this.turnRate = 256;
                    break;
                } else {
                    break;
                }
            case 36:
                // State 36 holds still. Once driven, it launches into 35 at 2 pixels across and 1
                // pixel down per step.
                this.velX = 0;
                this.velY = 0;
                if (childDriven && (!this.isWallAhead() || this.velX == 0)) {
                    this.setAction(35);
                    this.velX = this.facingLeft ? -512 : 512;
                    this.velY = 256;
                    GameView.player.setAction(33);
                    break;
                }
                if ((isJumpState(GameView.player.action) || GameView.player.action == 7) && Actor.intersects(this.bounds, GameView.player.bounds) && this.target == null) {
                    // Setting the local flag as well as the player's bit makes the trailing block
                    // copy state to the player during this same call.
                    childDriven = true;
                    GameView.player.phase3 |= 0x80;
                    GameView.player.setLink(this);
                }
                break;
            case 37:
                if (isAtLastFrame()) {
                    GameView.removeActor(this);
                }
                break;
            case 38: {
                // Player action 58 ends the interaction immediately: it unlinks and flushes the
                // player's child.
                if (GameView.player.action == 58) {
                    GameView.player.setLink(null);
                    GameView.player.flushChild();
                    break;
                }
                if (Actor.intersects(this.bounds, GameView.player.bounds)) {
                    // A player facing the opposite way and standing right of posX goes into 133.
                    // Otherwise, a held key with the player at or left of posX, or a jump state,
                    // snaps the player to the left edge facing right in 135.
                    if ((!this.facingLeft && GameView.player.facingLeft || this.facingLeft && !GameView.player.facingLeft) && GameView.player.posX - this.posX > 0) {
                        GameView.player.setAction(133);
                    } else if ((GameView.isKeyHeld(16388) && GameView.player.posX - this.posX <= 0) || isJumpState(GameView.player.action)) {
                        GameView.player.posX = this.bounds[0];
                        GameView.player.facingLeft = false;
                        GameView.player.setAction(135);
                    }
                    // Any overlap stops all of the player's motion, whichever branch ran.
                    GameView.player.turnRate = GameView.player.accX = GameView.player.velY = GameView.player.velX = 0;
                }
                if (GameView.player.action == 133) {
                    // While the player is in 133 it is pinned each tick to the bounds edge on this
                    // actor's facing side, and spawnChild is called again; leaving 133 flushes
                    // that child.
                    GameView.player.posX = this.facingLeft ? this.bounds[0] : this.bounds[2];
                    GameView.player.posY = this.posY;
                    GameView.player.spawnChild(8, this.facingLeft, this.posX, this.posY);
                } else {
                    GameView.player.flushChild();
                }
                // Press meter: +3 on a tick with a press of mask 65568, -2 on a tick without one,
                // floored at 0. Pressing on every tick reaches 40 after 14 ticks (42). Pressing on
                // every other tick gains only 1 per two ticks. Leaving action 133 resets the meter
                // to 0.
                int jumpMask = 65568;
                boolean fired = false;
                if (GameView.player.action != 133) {
                    ammo = 0;
                } else {
                    if (GameView.wasKeyPressed(jumpMask)) {
                        ammo += 3;
                    } else {
                        ammo -= 2;
                    }
                    if (ammo < 0) ammo = 0;
                    if (ammo >= 40) fired = true;
                }
                // On completion, the player is linked to this actor and put in 134, and this actor
                // moves on to 39.
                if (fired) {
                    GameView.player.setLink(this);
                    GameView.player.flushChild();
                    GameView.player.setAction(134);
                    this.setAction(39);
                }
                this.resolveStacking();
                break;
            }
            case 39:
                // The sign is the reverse of the usual facing convention: facing left gives +3840.
                // It moves 15 pixels per step until isBlockedBehind reports a stop.
                this.velX = this.facingLeft ? 3840 : -3840;
                if (this.isBlockedBehind()) {
                    this.velY = 0;
                    this.velX = 0;
                    this.setAction(40);
                    GameView.playMusicTrack(11);
                }
                break;
            case 40:
                // When the landing animation ends, the camera is locked back onto the player and
                // the player's target link is cleared.
                if (isAtLastFrame()) {
                    GameView.cameraLocked = true;
                    GameView.cameraTarget = GameView.player;
                    GameView.player.target = null;
                    this.setAction(41);
                }
                break;
            case 42:
                if (isAtLastFrame()) {
                    this.setAction(2);
                }
                break;
            case 43:
                {
                // Bounds are refreshed first because both the overlap test and the partner's
                // placement use them.
                this.getBounds();
                if (isIdleState(GameView.player.action) && Actor.intersects(GameView.player.bounds, this.bounds)) {
                    // A press starts the sequence: any existing partner is flushed, this actor
                    // goes to 44, and the player is snapped to posX in 136 with zero motion.
                    if (GameView.wasKeyPressed(65568)) {
                        if (this.partner != null) {
                            this.flushChild();
                        }
                        this.setAction(44);
                        GameView.player.setAction(136);
                        GameView.player.velX = GameView.player.accX = GameView.player.velY = GameView.player.turnRate = 0;
                        GameView.player.posX = this.posX;
                        break;
                    }
                    // Without a press, the partner is kept 40 pixels above the top edge with bit
                    // 0x80 cleared. Once the player stops overlapping, the bit is set again.
                    if (this.partner == null) {
                        this.spawnPending(14, 14, 4, 302);
                    }
                    this.partner.flags = this.partner.flags & ~0x80;
                    this.partner.posY = this.bounds[1] - 40;
                    this.partner.posX = this.posX;
                    this.partner.facingLeft = false;
                    break;
                }
                if (this.partner != null) {
                    this.partner.flags = this.partner.flags | 0x80;
                }
                break;
                }
            case 44:
                // Seeds the shared meter with 8 for state 45 and starts the player's matching
                // action along with an effect.
                if (isAtLastFrame()) {
                    ammo = 8;
                    this.setAction(45);
                    GameView.player.setAction(137);
                    GameView.player.spawnEffect(17, 45);
                }
                break;
            case 45:
                // A successful combo check moves on to 46. If the meter has run down to 0 or
                // below, the player is released into an air action and this actor goes back to 43
                // through 47.
                if (updateComboHit(65568)) {
                    GameView.player.flushChild();
                    GameView.player.setAction(138);
                    this.setAction(46);
                } else if (ammo <= 0) {
                    GameView.player.flushChild();
                    GameView.player.handleInput();
                    this.setAction(47);
                }
                break;
            case 46:
                if (isAtLastFrame()) {
                    // At the end of 46, the actor named by coins is sent to 4 and given flag 0x10.
                    // Shared state flag 1 and track 9 are applied only when GameView.hasFlag(1)
                    // reports true.
                    if (this.coins != -1) {
                        Actor target3 = GameView.findActorById(this.coins);
                        if (target3 != null) {
                            if (GameView.hasFlag(1)) {
                                GameView.setStateFlags(1);
                                GameView.playMusicTrack(9);
                            }
                            target3.setAction(4);
                            target3.flags |= 0x10;
                        }
                    }
                    // Holds this actor in 48 for duration ticks. Then 49 sends the coins actor to
                    // 42 and returns to 43, so the sequence can repeat.
                    this.timer = this.duration;
                    this.setAction(48);
                    this.flags |= 0x10;
                }
                break;
            case 47:
                if (isAtLastFrame()) {
                    this.setAction(43);
                }
                break;
            case 48:
                this.timer--;
                if (this.timer <= 0) {
                    this.setAction(49);
                }
                break;
            case 49:
                if (isAtLastFrame()) {
                    if (this.coins != -1) {
                        Actor target4 = GameView.findActorById(this.coins);
                        if (target4 != null) {
                            target4.setAction(42);
                        }
                    }
                    this.setAction(43);
                    this.timer = 0;
                }
                break;
            case 50:
                // Each tick of overlap cuts the player's horizontal speed to 60%, e.g. 2560 → 1536
                // → 921, unless the player is in 15 or 16.
                if (active && GameView.player.action != 15 && GameView.player.action != 16 && Actor.intersects(GameView.player.bounds, this.bounds)) {
                    GameView.player.velX = (GameView.player.velX * 60) / 100;
                }
                break;
            case 54:
                if (isAtLastFrame()) {
                    this.assignNearbyTasks();
                    this.setAction(55);
                }
                break;
            case 55:
                if (isAtLastFrame()) {
                    GameView.removeActor(this);
                }
                break;
            case 56:
                // Marks its cells with false on entry. An overlap with the player's hitBox then
                // sends the player to 10, but only when active is set or an actor is selected.
                if (this.frame == 0 && this.health == 0) {
                    this.getBounds();
                    this.markCells(this.bounds, false);
                }
                if ((active || selected != null) && Actor.intersects(GameView.player.hitBox, this.bounds)) {
                    GameView.player.setAction(10);
                }
                break;
            case 57:
                if (this.frame == 1 && this.health == 0) {
                    this.getBounds();
                    this.markCells(this.bounds, true);
                }
                if (isAtLastFrame()) {
                    GameView.removeActor(this);
                }
                break;
            case 59:
            case 60:
            case 61:
                // A player in a jump state or in 41, 69 or 70 (but not 51) is sent through
                // startFall(2560). Only 60 and 61 also send event 4 on overlap.
                if ((GameView.player.action != 51) && (isJumpState(GameView.player.action) || GameView.player.action == 41
                        || GameView.player.action == 69 || GameView.player.action == 70) && Actor.intersects(GameView.player.bounds, this.bounds)) {
                    GameView.player.startFall(2560);
                }
                if (Actor.intersects(GameView.player.bounds, this.bounds) && this.action != 59) {
                    GameView.player.onEvent(4, 0, 0, this);
                }
                break;
            case 62:
                if (this.frame == 1 && this.health == 0) {
                    this.getBounds();
                    this.markCells(this.bounds, true);
                }
                if (isAtLastFrame()) {
                    GameView.removeActor(this);
                }
                break;
            case 64:
                if (isAtLastFrame()) {
                    this.setAction(65);
                }
                break;
            case 65:
            case 66:
                this.getBounds();
                // While in 65/66, every kind-11 actor whose bounds meet this hitBox is sent to 57,
                // and the player gets event 4 on contact.
                for (int ai = 0; ai < GameView.actorCount; ai++) {
                    if (GameView.actors[ai] != null && GameView.actors[ai].kind == 11 && Actor.intersects(this.hitBox, GameView.actors[ai].bounds)) GameView.actors[ai].setAction(57);
                }
                if (Actor.intersects(this.hitBox, GameView.player.bounds)) GameView.player.onEvent(4, 0, 0, this);
                // With baseY2 equal to 66 the actor never leaves 65/66. Otherwise it cycles 65 →
                // 67 → 64 → 65 at each last frame.
                if (this.baseY2 != 66 && isAtLastFrame()) {
                    this.setAction(67);
                }
                break;
            case 67:
                if (isAtLastFrame()) {
                    this.setAction(64);
                }
                break;
            case 68:
                if (isAtLastFrame()) {
                    GameView.removeActor(this);
                }
                break;
            case 71:
                if (isAtLastFrame()) {
                    this.setAction(69);
                }
                break;
            case 72:
                // The coins id is resolved lazily each tick until a link exists.
                if (this.target == null && this.coins != -1) {
                    this.setLink(GameView.findActorById(this.coins));
                }
                // Contact restarts the shared meter at exactly 15 (it is zeroed first), sends this
                // actor to 73 and the linked actor to 70.
                if (canAttackPlayer() && Actor.intersects(this.bounds, GameView.player.hitBox)) {
                    GameView.player.setDelay(2);
                    ammo = 0;
                    ammo += 15;
                    GameView.playMusicTrack(13);
                    this.setAction(73);
                    if (this.target != null) {
                        this.target.setAction(70);
                    }
                }
                break;
            case 73:
                // A fresh contact adds 15 once. Every other tick costs 1, and soundEnabled re-arms
                // only when contact is lost. Example: at 30, one new touch gives 45 and completes;
                // without touches, 30 ticks of decay bring it to 0 and back to 72.
                if (Actor.intersects(this.bounds, GameView.player.hitBox) && soundEnabled) {
                    GameView.playMusicTrack(13);
                    ammo += 15;
                    soundEnabled = false;
                } else {
                    ammo--;
                    if (!Actor.intersects(this.bounds, GameView.player.hitBox)) {
                        soundEnabled = true;
                    }
                }
                if (ammo < 0) ammo = 0;
                // Completion resets the meter and moves this actor and its target on to 74 and 71.
                // Shared flag 4 and track 9 are applied only when hasFlag(4) reports true.
                if (ammo >= 40) {
                    if (GameView.hasFlag(4)) {
                        GameView.setStateFlags(4);
                        GameView.playMusicTrack(9);
                    }
                    ammo = 0;
                    this.setAction(74);
                    if (this.target != null) {
                        this.target.setAction(71);
                    }
                } else if (ammo <= 0) {
                    // Running out sends both this actor and its target back to their waiting
                    // actions, 72 and 69.
                    this.setAction(72);
                    if (this.target != null) {
                        this.target.setAction(69);
                    }
                }
                break;
            case 74:
                // The break leaves only the loop, so the last-frame check below still runs in the
                // same tick and can override the switch to 85.
                for (int ai74 = 0; ai74 < GameView.actorCount; ai74++) {
                    if (GameView.actors[ai74] != null && GameView.actors[ai74].kind == 4 && GameView.actors[ai74].action == 87 && Actor.intersects(this.bounds, GameView.actors[ai74].bounds)) {
                        this.setAction(85);
                        break;
                    }
                }
                if (isAtLastFrame()) {
                    // duration is saved before state 75 counts it down, so it can be restored when
                    // the countdown ends.
                    this.savedStep = this.duration;
                    this.setAction(75);
                }
                break;
            case 75:
                // The decrement comes after the test, so a duration of 3 lasts four ticks (3, 2,
                // 1, 0) before the saved value is restored.
                if (this.duration-- <= 0) {
                    this.duration = this.savedStep;
                    this.setAction(76);
                }
                break;
            case 76:
                // A kind-3 actor in action 0 overlapping this one diverts it to 77; otherwise it
                // returns to 72 at its last frame.
                for (int ai76 = 0; ai76 < GameView.actorCount; ai76++) {
                    if (GameView.actors[ai76] != null && GameView.actors[ai76].kind == 3 && GameView.actors[ai76].action == 0 && Actor.intersects(this.bounds, GameView.actors[ai76].bounds)) {
                        this.setAction(77);
                        break;
                    }
                }
                if (isAtLastFrame()) {
                    this.setAction(72);
                }
                break;
            case 77:
                // The check is repeated for every such actor, so any one kind-3 actor in action 0
                // that does not overlap is enough to move on to 78.
                for (int ai77 = 0; ai77 < GameView.actorCount; ai77++) {
                    if (GameView.actors[ai77] != null && GameView.actors[ai77].kind == 3 && GameView.actors[ai77].action == 0 && !Actor.intersects(this.bounds, GameView.actors[ai77].bounds)) {
                        this.setAction(78);
                    }
                }
                break;
            case 78:
                if (isAtLastFrame()) {
                    this.setAction(72);
                }
                break;
            case 80:
                // Flag 0x10 is set again on every tick spent in this state.
                this.flags |= 0x10;
                if (this.target == null && this.coins != -1) {
                    this.setLink(GameView.findActorById(this.coins));
                }
                // attackKind 1 reacts to the target entering 72 and any other value to 75; state
                // 82 waits for the opposite action, so the actor alternates.
                if (this.attackKind == 1) {
                    if (this.target != null && this.target.kind == 4 && this.target.action == 72) {
                        this.setAction(81);
                    }
                } else if (this.target != null && this.target.kind == 4 && this.target.action == 75) {
                    this.setAction(81);
                }
                // Touching the hitBox zeroes this actor's vertical motion and puts the player in
                // 58, then returns at once.
                if (Actor.intersects(GameView.player.bounds, this.hitBox)) {
                    this.turnRate = this.velY = 0;
                    GameView.player.setAction(58);
                    return;
                }
                break;
            case 81:
                if (isAtLastFrame()) {
                    this.setAction(82);
                }
                break;
            case 82:
                this.flags |= 0x10;
                // Only attackKind 1 re-resolves the coins link here. It goes straight to 84, while
                // other values go through 83 first.
                if (this.attackKind == 1 && this.target == null && this.coins != -1) {
                    this.setLink(GameView.findActorById(this.coins));
                }
                if (this.attackKind == 1) {
                    if (this.target != null && this.target.kind == 4 && this.target.action == 75) {
                        this.setAction(84);
                    }
                } else if (this.target != null && this.target.kind == 4 && this.target.action == 72) {
                    this.setAction(83);
                }
                if (Actor.intersects(GameView.player.bounds, this.hitBox)) {
                    this.turnRate = this.velY = 0;
                    GameView.player.setAction(58);
                    return;
                }
                break;
            case 83:
                if (isAtLastFrame()) {
                    this.setAction(84);
                }
                break;
            case 84:
                if (isAtLastFrame()) {
                    this.setAction(80);
                }
                // The first kind-7 actor not in action 23 that overlaps is sent to 22, and the
                // method returns, so only one is hit per tick.
                for (int ai84 = 0; ai84 < GameView.actorCount; ai84++) {
                    if (GameView.actors[ai84] != null && GameView.actors[ai84].kind == 7 && GameView.actors[ai84].action != 23 && Actor.intersects(this.bounds, GameView.actors[ai84].bounds)) {
                        GameView.actors[ai84].setAction(22);
                        return;
                    }
                }
                break;
            case 85:
                // A kind-4 actor in action 88 overlapping this one moves it to 86, which then
                // enters the 75 countdown with duration saved.
                for (int ai85 = 0; ai85 < GameView.actorCount; ai85++) {
                    if (GameView.actors[ai85] != null && GameView.actors[ai85].kind == 4 && GameView.actors[ai85].action == 88 && Actor.intersects(this.bounds, GameView.actors[ai85].bounds)) {
                        this.setAction(86);
                    }
                }
                break;
            case 86:
                if (isAtLastFrame()) {
                    this.savedStep = this.duration;
                    this.setAction(75);
                }
                break;
            case 88:
                if (isAtLastFrame()) {
                    GameView.removeActor(this);
                }
                break;
            case 89:
                // State 89 holds vertically and then shares all of state 90's carrying logic.
                this.velY = 0;
                // fall through
            case 90:
 {
                // Runs once: coins is set to -1 after a successful lookup, so the actor is aligned
                // to the linked actor's posX only on the first tick.
                if (this.target == null && this.coins != -1) {
                    Actor lever = GameView.findActorById(this.coins);
                    if (lever != null) {
                        this.setLink(lever);
                        this.coins = -1;
                        this.posX = this.target.posX;
                        this.turnRate = this.accX = this.velY = this.velX = 0;
                        if (this.action == 90) {
                            // The speed is duration pixels shifted into fixed point and scaled by
                            // attackKind; duration 2 with attackKind -1 gives -512, 2 pixels per
                            // step toward smaller posY. A zero product leaves it in 89.
                            this.velY = this.duration;
                            this.velY <<= 8;
                            this.velY *= this.attackKind;
                            if (this.velY == 0) this.setAction(89);
                        }
                    }
                }
                // reverse direction when the next step would leave the linked actor's vertical range
                boolean bounce = this.action == 90 && this.target != null && ((this.posY + (this.velY >> 8) > this.target.bounds[3] && this.velY > 0) || (this.posY + (this.velY >> 8) < this.target.bounds[1] && this.velY < 0));
                // Example: posY 100, velY 512 and target bounds[3] 101 give a next position of
                // 102, so the velocity flips to -512.
                if (bounce) {
                    this.velY = -this.velY;
                }
                this.getBounds();
                // When nothing is selected, this actor can pick up the player. With the player
                // already selected by this actor, it keeps carrying them. When another actor holds
                // the player, this one skips the player entirely.
                if (selected == null) {
                    // Pickup needs a player that is not rising, whose posX lies strictly inside
                    // the x range, and whose bounds overlap.
                    if (GameView.player.velY < 0 || GameView.player.posX <= this.bounds[0] || GameView.player.posX >= this.bounds[2] || !Actor.intersects(GameView.player.bounds, this.bounds)) {
                        break;
                    }
                    selected = this;
                    // A stationary 89 actor starts moving once it is boarded, provided duration
                    // and attackKind are both nonzero.
                    if (this.duration * this.attackKind != 0 && this.action == 89) {
                        this.velY = this.duration;
                        this.velY <<= 8;
                        this.velY *= this.attackKind;
                        this.setAction(90);
                    }
                    GameView.player.setAction(7);
                    // The player is placed one pixel below the top edge and takes this actor's
                    // motion, so both move together.
                    GameView.player.posY = this.bounds[1] + 1;
                    GameView.player.velX = this.velX;
                    GameView.player.velY = this.velY;
                    GameView.player.accX = this.accX;
                    GameView.player.turnRate = this.turnRate;
                    // Key mask 16388, or the direction mask matching the player's facing (2 when
                    // facing left, 8 when facing right), either pressed or held, sends the player
                    // to 25.
                    if (GameView.wasKeyPressed(16388) || GameView.isKeyHeld(16388) || (GameView.player.facingLeft && (GameView.wasKeyPressed(2) || GameView.isKeyHeld(2))) || (!GameView.player.facingLeft && (GameView.wasKeyPressed(8) || GameView.isKeyHeld(8)))) {
                        GameView.player.setAction(25);
                    }
                } else if (selected == this) {
                    // Losing the overlap frees the shared selection so any carrier can pick the
                    // player up again.
                    if (!Actor.intersects(GameView.player.bounds, this.bounds)) {
                        selected = null;
                    } else {
                        GameView.player.posY = this.bounds[1] + 1;
                        GameView.player.velY = this.velY;
                        GameView.player.turnRate = this.turnRate;
                    }
                }
                break;
            }
            case 94:
                // Rewritten on every tick in 94. State 96 passes this value minus one (101) to
                // spawnPending.
                this.actionTimer2 = 102;
                // Moves on when the linked kind-3 actor enters 24, or at the last frame if there
                // is no link.
                if (this.target != null && this.target.kind == 3 && this.target.action == 24) {
                    this.setAction(95);
                }
                if (this.target == null && isAtLastFrame()) {
                    this.setAction(95);
                }
                break;
            case 95:
                this.getBounds();
                // States 95, 97 and 99 share one pattern. Contact puts the player in 58. A kind-3
                // actor in action 0 or 23 overlapping (the player's target first, then any actor)
                // diverts to 96. Otherwise the last frame advances 95 → 98, 97 → 99 and 99 → 94.
                if (Actor.intersects(GameView.player.bounds, this.hitBox)) {
                    this.turnRate = this.velY = 0;
                    GameView.player.setAction(58);
                    return;
                }
                if (GameView.player.target != null && GameView.player.target.kind == 3 && (GameView.player.target.action == 0 || GameView.player.target.action == 23)
                        && Actor.intersects(this.bounds, GameView.player.target.bounds)) {
                    this.setAction(96);
                    return;
                }
                for (int ai95 = 0; ai95 < GameView.actorCount; ai95++) {
                    if (GameView.actors[ai95] != null && GameView.actors[ai95].kind == 3 && (GameView.actors[ai95].action == 0 || GameView.actors[ai95].action == 23) && Actor.intersects(this.bounds, GameView.actors[ai95].bounds)) {
                        this.setAction(96);
                        return;
                    }
                }
                if (isAtLastFrame()) {
                    this.setAction(98);
                }
                break;
            case 96: {
                // Stays true only if neither the player's target nor any kind-3 actor in action 0
                // or 23 overlaps; in that case the actor leaves for 97.
                boolean clear96 = true;
                if (Actor.intersects(this.bounds, GameView.player.bounds)) {
                    GameView.player.setAction(58);
                }
                if (GameView.player.target != null && GameView.player.target.kind == 3 && (GameView.player.target.action == 23 || GameView.player.target.action == 0) && Actor.intersects(this.bounds, GameView.player.target.bounds)) {
                    // The player keeps a partner pinned to its target's position only while in
                    // action 39 or 86; in any other action its child is flushed.
                    if (GameView.player.action != 39 && GameView.player.action != 86) {
                        GameView.player.flushChild();
                    } else {
                        if (GameView.player.partner == null) {
                            GameView.player.spawnPending(8, 8, 16, this.actionTimer2 - 1);
                        }
                        GameView.player.partner.posX = GameView.player.target.posX;
                        GameView.player.partner.posY = GameView.player.target.posY;
                    }
                    clear96 = false;
                } else {
                    GameView.player.flushChild();
                }
                // Each kind-3 actor in action 0 or 23 gets flag 0x10 while overlapping and loses
                // it otherwise, and the flag is rewritten every tick.
                for (int ai96 = 0; ai96 < GameView.actorCount; ai96++) {
                    if (GameView.actors[ai96] != null && GameView.actors[ai96].kind == 3 && (GameView.actors[ai96].action == 23 || GameView.actors[ai96].action == 0)) {
                        if (Actor.intersects(this.bounds, GameView.actors[ai96].bounds)) {
                            GameView.actors[ai96].flags |= 0x10;
                            if (GameView.actors[ai96].action == 23) {
                                if (GameView.actors[ai96].partner == null) {
                                    GameView.actors[ai96].spawnPending(8, 8, 16, this.actionTimer2 - 1);
                                }
                                GameView.actors[ai96].partner.posX = GameView.actors[ai96].posX;
                                GameView.actors[ai96].partner.posY = GameView.actors[ai96].posY;
                            } else {
                                GameView.actors[ai96].partner = null;
                            }
                            clear96 = false;
                        } else {
                            GameView.actors[ai96].flags &= ~0x10;
                        }
                        GameView.actors[ai96].partner = null;
                    }
                }
                if (clear96) {
                    this.setAction(97);
                }
                break;
            }
            case 97:
                this.getBounds();
                if (Actor.intersects(GameView.player.bounds, this.hitBox)) {
                    this.turnRate = this.velY = 0;
                    GameView.player.setAction(58);
                    return;
                }
                if (GameView.player.target != null && GameView.player.target.kind == 3 && (GameView.player.target.action == 0 || GameView.player.target.action == 23)
                        && Actor.intersects(this.bounds, GameView.player.target.bounds)) {
                    this.setAction(96);
                    return;
                }
                for (int ai97 = 0; ai97 < GameView.actorCount; ai97++) {
                    if (GameView.actors[ai97] != null && GameView.actors[ai97].kind == 3 && (GameView.actors[ai97].action == 0 || GameView.actors[ai97].action == 23) && Actor.intersects(this.bounds, GameView.actors[ai97].bounds)) {
                        this.setAction(96);
                        return;
                    }
                }
                if (isAtLastFrame()) {
                    this.setAction(99);
                }
                break;
            case 98:
                this.getBounds();
                // The altTargetId link is resolved lazily. Its kind-3 target entering 25 ends this
                // state early by moving to 99.
                if (this.altTargetId != -1 && this.target == null) {
                    this.setLink(GameView.findActorById(this.altTargetId));
                }
                if (this.target != null && this.target.kind == 3 && this.target.action == 25) {
                    this.setAction(99);
                }
                if (Actor.intersects(GameView.player.bounds, this.hitBox)) {
                    this.turnRate = this.velY = 0;
                    GameView.player.setAction(58);
                    return;
                }
                for (int ai98 = 0; ai98 < GameView.actorCount; ai98++) {
                    if (GameView.actors[ai98] != null && GameView.actors[ai98].kind == 3 && (GameView.actors[ai98].action == 0 || GameView.actors[ai98].action == 23)
                            && Actor.intersects(this.bounds, GameView.actors[ai98].bounds)) {
                        // The first overlapping kind-3 actor is forced to action 0 and stopped,
                        // the player's horizontal speed is also zeroed, and the method returns
                        // after one push.
                        GameView.actors[ai98].setAction(0);
                        GameView.actors[ai98].velX = GameView.player.velX = 0;
                        // push the overlapping actor out to the nearer side
                        if (GameView.actors[ai98].posX <= this.posX) {
                            // The actor is placed one pixel clear of the edge; for example,
                            // bounds[0] 200 and the other's right edge 210 move it by -11.
                            GameView.actors[ai98].posX += (this.bounds[0] - GameView.actors[ai98].bounds[2]) - 1;
                            return;
                        }
                        if (GameView.actors[ai98].posX > this.posX) {
                            GameView.actors[ai98].posX += (this.bounds[2] - GameView.actors[ai98].bounds[0]) + 1;
                        }
                        return;
                    }
                }
                if (this.target == null && isAtLastFrame()) {
                    this.setAction(99);
                }
                break;
            case 99:
                this.getBounds();
                if (Actor.intersects(GameView.player.bounds, this.hitBox)) {
                    this.turnRate = this.velY = 0;
                    GameView.player.setAction(58);
                    return;
                }
                if (GameView.player.target != null && GameView.player.target.kind == 3 && (GameView.player.target.action == 0 || GameView.player.target.action == 23)
                        && Actor.intersects(this.bounds, GameView.player.target.bounds)) {
                    this.setAction(96);
                    return;
                }
                for (int ai99 = 0; ai99 < GameView.actorCount; ai99++) {
                    if (GameView.actors[ai99] != null && GameView.actors[ai99].kind == 3 && (GameView.actors[ai99].action == 0 || GameView.actors[ai99].action == 23) && Actor.intersects(this.bounds, GameView.actors[ai99].bounds)) {
                        this.setAction(96);
                        return;
                    }
                }
                if (isAtLastFrame()) {
                    this.setAction(94);
                }
                break;
            case 102:
                this.getBounds();
                // Cells are marked with true on every tick until the last frame removes the actor.
                this.markCells(this.bounds, true);
                if (isAtLastFrame()) {
                    GameView.removeActor(this);
                }
                break;
            default:
                break;
        }
        // For actions 34–37 the driven state is copied onto the player each tick. The player's
        // visible flag is set directly, which is allowed because it is the same class.
        if (childDriven && this.action >= 34 && this.action <= 37) {
            copyStateToPlayer();
            GameView.player.visible = true;
        }
    }

    /*
     * Holds the per-frame state of one game actor and two state machines, updateState4 and
     * updateEntity, that run an encounter against GameView.player by switching on the action code.
     * Each update refreshes the bounds with getBounds, publishes the actor in the static activeActor,
     * then handles the current action, usually moving to the next one once isAtLastFrame reports the
     * animation finished. The static projectile is shared scratch space: every createChild call is
     * followed by setting its facing, position and motion and handing it to GameView.addActor. The
     * static holdCounter is the key-press meter shared by both combo helpers and the grab sequence.
     */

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
            spawnPending(8, 8, animIdx, actionTimer2 - 1);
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
            spawnPending(12, 12, animIdx, actionTimer2 - 1);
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
                        createChild(8, 8, 4, 201);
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

                        createChild(8, 8, 4, 201);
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
                    createChild(16, 16, 11, 201);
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
            if (GameView.actors[i] == null || GameView.actors[i].kind != 4 || !Actor.intersects(GameView.actors[i].bounds, bounds)) {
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
                    createChild(16, 16, 0, 201);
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

                    createChild(14, 14, 28, 201);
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
                    spawnPending(8, 8, action == 29 ? 12 : 13, actionTimer2 - 1);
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
                    createChild(16, 16, 21, 201);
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
                    createChild(16, 16, 20, 201);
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
                    spawnPending(8, 8, 11, actionTimer2 - 1);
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
                    createChild(16, 16, 22, 201);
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

    /*
     * Holds the state of one world object and runs per-type state machines that move it, animate it
     * and make it react to the player in a tile-based level. Each update routine switches on the
     * current action code, checks animation end, collision and box overlaps, then picks the next
     * action through setAction and sets velocity, position or flag bits. Much of the work reads and
     * writes shared level state in GameView: the player, the actor list, camera limits, the active
     * trigger, dialogs and game state. Static fields hold state shared by every instance, such as the
     * current boss, the charge state and the carried actor. Tile cells are found by dividing pixel
     * positions by 24.
     */

    /**
     * Runs one call of the boss state machine. It first works out whether the player stands in the
     * contact zone, then handles the current action, then resolves player hits if the action is
     * marked vulnerable by canHit, and last locks the player to face the boss unless the boss is
     * in a waiting action.
     */
    private void updateBoss() {
        // Only marks the flag; the boss keeps updating while off screen.
        if (isOutOfView()) {
            this.flags |= 16;
        }
        int canHit = 0;
        boolean inZone = false;
        int insideSpan = 0;
        // inZone needs a player contact of type 10 in action 15; insideSpan is set when the boss x
        // lies between that contact's left and right edges. Because both stay false without a
        // contact, the later reads of contact.bounds under inZone or insideSpan never see a null
        // contact.
        if (GameView.player.target != null && GameView.player.target.kind == 10 && GameView.player.target.action == 15) {
            inZone = intersects(GameView.player.target.bounds, GameView.player.bounds);
            if (this.posX >= GameView.player.target.bounds[0] && this.posX <= GameView.player.target.bounds[2]) {
                insideSpan = 1;
            }
        }
        // Bounds are refreshed before the collision check and before the hit tests at the end,
        // which read them; boss is set here so that case 13 writing boss.extraParam writes to this
        // actor.
        getBounds();
        boss = this;
        this.collision = checkCollision();
        switch (this.action) {
            case 1:
                canHit = 1;
                if (!isFacing(GameView.player)) {
                    this.facingLeft = !this.facingLeft;
                }
                if (this.collision != 0) {
                    setAction(4);
                    break;
                }
                break;
            case 2:
            case 16:
                canHit = 1;
                if (!isFacing(GameView.player)) {
                    if (this.action == 16) {
                        setAction(2);
                        this.velX = 0;
                    }
                    this.facingLeft = !this.facingLeft;
                }
                // The chase logic runs unless collision is 6, or collision is above 3 while in
                // action 2; in action 16 only collision 6 sends control to the stop branch.
                if (this.collision != 6 && (this.collision <= 3 || this.action != 2)) {
                    if (inZone) {
                        if (insideSpan != 0) {
                            if (this.action == 16) {
                                // With facingLeft true, action 16 gives +512 while action 2 gives
                                // -1024, so the two actions push in opposite directions at
                                // different speeds.
                                this.velX = this.facingLeft ? 512 : -512;
                            } else {
                                this.velX = this.facingLeft ? -1024 : 1024;
                            }
                        } else if (this.action == 16) {
                            if (GameView.randomRange(0, 2) == 1) {
                                setAction(12);
                                this.velX = 0;
                            } else {
                                setAction(2);
                                this.velX = this.facingLeft ? -1024 : 1024;
                            }
                        } else {
                            this.turnRate = 0;
                            this.accX = 0;
                            this.velY = 0;
                            this.velX = 0;
                            // Snaps to the nearer zone edge: with edges 100 and 300 and x 180, the
                            // distances are 80 and 120, so x becomes 100; a tie goes to the right
                            // edge because the test is strict.
                            if (Math.abs(GameView.player.target.bounds[0] - this.posX) < Math.abs(GameView.player.target.bounds[2] - this.posX)) {
                                this.posX = GameView.player.target.bounds[0];
                            } else {
                                this.posX = GameView.player.target.bounds[2];
                            }
                            if (isIdleState(GameView.player.action)) {
                                this.posY = GameView.player.posY;
                            }
                            setAction(11);
                        }
                    } else if (insideSpan != 0) {
                        // Dashes to the zone edge on the boss's side of the player and then enters
                        // action 12 through auxValue; facingLeft is true when the boss is left of
                        // the player.
                        this.targetX = GameView.player.target.bounds[this.posX < GameView.player.posX ? 0 : 2];
                        this.auxValue = 12;
                        this.facingLeft = this.posX < GameView.player.posX;
                        setAction(3);
                    } else {
                        setAction(12);
                    }
                } else {
                    this.velX = 0;
                    // The stop branch picks action 5 on a roll of 0 and action 16 on any other
                    // roll.
                    if (GameView.randomRange(0, 2) == 0) {
                        setAction(5);
                    } else {
                        setAction(16);
                    }
                }
                // Distance is measured in whole tiles: 144 pixels gives 6, which reverts to action
                // 2, while 120 gives 5 and stays in 16.
                if (this.action == 16 && Math.abs(GameView.player.posX - this.posX) / 24 > 5) {
                    setAction(2);
                    break;
                }
                break;
            case 3:
                // Dash speed is fixed at 2048; arrival is tested with a strict comparison, so the
                // boss stops on the first call after it passes targetX, then clears all motion and
                // enters the action held in auxValue.
                if (this.facingLeft) {
                    this.velX = -2048;
                } else {
                    this.velX = 2048;
                }
                if (this.facingLeft) {
                    if (this.posX < this.targetX) {
                        this.turnRate = 0;
                        this.velY = 0;
                        this.accX = 0;
                        this.velX = 0;
                        setAction(this.auxValue);
                        break;
                    }
                } else if (this.posX > this.targetX) {
                    this.turnRate = 0;
                    this.velY = 0;
                    this.accX = 0;
                    this.velX = 0;
                    setAction(this.auxValue);
                    break;
                }
                break;
            case 4:
                canHit = 1;
                if (isAtLastFrame()) {
                    if (inZone) {
                        if (insideSpan != 0) {
                            setAction(2);
                            break;
                        }
                        this.turnRate = 0;
                        this.accX = 0;
                        this.velY = 0;
                        this.velX = 0;
                        if (GameView.randomRange(0, 2) == 1) {
                            this.posX = GameView.player.target.bounds[0];
                        } else {
                            this.posX = GameView.player.target.bounds[2];
                        }
                        if (isIdleState(GameView.player.action)) {
                            this.posY = GameView.player.posY;
                        }
                        setAction(11);
                        break;
                    }
                    setAction(2);
                }
                break;
            // When the animation is not done, case 5 falls into case 6 and then into the shared
            // hit test of cases 7 and 8, so the attack box is active during the wind-up too.
            case 5:
                canHit = 1;
                if (isAtLastFrame()) {
                    setAction(6);
                    break;
                }
                // falls through
            case 6:
                canHit = 1;
                if (isAtLastFrame()) {
                    // Roll 0 or 1 gives action 7 and roll 2 or 3 gives action 8; both fall through
                    // to the hit test. Roll 4 or more goes to action 16 and breaks.
                    int roll = GameView.randomRange(0, 10);
                    if (roll < 2) {
                        setAction(7);
                    } else {
                        if (roll >= 4) {
                            setAction(16);
                            break;
                        }
                        setAction(8);
                    }
                }
                // falls through
            case 7:
            case 8:
                canHit = 1;
                if (intersects(this.hitBox, GameView.player.bounds)) {
                    if (this.delay == 0) {
                        setDelay(3);
                    }
                    // Event 34 is sent only during actions 5 and 6, when the player faces the boss
                    // and GameView.isKeyHeld(49412) holds; otherwise a jumping player gets event
                    // 20 and any other player gets event 4.
                    if ((this.action == 5 || this.action == 6) && GameView.player.isFacing(this) && GameView.isKeyHeld(49412)) {
                        GameView.player.onEvent(34, 0, 0, this);
                    } else if (isJumpState(GameView.player.action)) {
                        GameView.player.onEvent(20, 0, 0, this);
                    } else {
                        GameView.player.onEvent(4, 0, 0, this);
                    }
                }
                // Both branches end in action 16, so inZone makes no difference once the attack
                // animation ends.
                if (!isAtLastFrame()) {
                    break;
                } else if (inZone) {
                    setAction(16);
                    break;
                } else {
                    setAction(16);
                    break;
                }
            case 9:
                if (isAtLastFrame()) {
                    setAction(2);
                    break;
                }
                break;
            case 10:
                // Dashes again after energy drops more than 360 below the last mark: with a mark
                // of 900 and energy 500 the drop is 400, so the mark becomes 500 and the boss
                // heads to the x of the player's contact's own contact, then enters action 13.
                if (this.param - this.attackPower2 > 360) {
                    this.param = this.attackPower2;
                    if (GameView.player.target != null && GameView.player.target.target != null) {
                        this.targetX = GameView.player.target.target.posX;
                        this.auxValue = 13;
                        setAction(3);
                        break;
                    }
                }
                if (isAtLastFrame()) {
                    setAction(2);
                    break;
                }
                break;
            case 11:
                if (isAtLastFrame()) {
                    if (isIdleState(GameView.player.action)) {
                        this.posY = GameView.player.posY;
                    }
                    setAction(2);
                    break;
                }
                break;
            case 12:
                if (isAtLastFrame()) {
                    if (GameView.player.target != null) {
                        if (Math.abs(GameView.player.target.bounds[0] - this.posX) < Math.abs(GameView.player.target.bounds[2] - this.posX)) {
                            // Places the boss 80 pixels outside the nearer zone edge, or leaves x
                            // as it is when the player has no contact, and waits 30 calls in
                            // action 15.
                            this.posX = GameView.player.target.bounds[0] - 80;
                        } else {
                            this.posX = GameView.player.target.bounds[2] + 80;
                        }
                    }
                    this.timer = 30;
                    setAction(15);
                    break;
                }
                break;
            case 13:
                if (isAtLastFrame()) {
                    if (GameView.player.target != null && GameView.player.target.target != null) {
                        GameView.player.target.target.setAction(1);
                    }
                    // Stages 0 and 1 both move to stage 2, so the dialog starting at 43 is shown
                    // at most once.
                    if (this.extraParam == 1 || this.extraParam == 0) {
                        boss.extraParam = 2;
                        if (GameView.loadChoices(2, 0, 43, -1)) {
                            GameView.setScreen(21);
                        }
                    }
                    this.timer = 30;
                    setAction(15);
                    break;
                }
                break;
            case 14:
                if (intersects(this.hitBox, GameView.player.bounds)) {
                    if (this.delay == 0) {
                        setDelay(3);
                    }
                    if (isJumpState(GameView.player.action)) {
                        GameView.player.onEvent(20, 0, 0, this);
                    } else {
                        GameView.player.onEvent(4, 0, 0, this);
                    }
                }
                if (isAtLastFrame()) {
                    setAction(15);
                    break;
                }
                break;
            case 15:
                // Stage 0 shows the opening dialog once and moves to stage 1.
                if (this.extraParam == 0) {
                    this.extraParam = 1;
                    if (GameView.loadChoices(2, 0, 41, 42)) {
                        GameView.setScreen(21);
                    }
                }
                // The timer drops by one per call. At zero, a player in the zone makes the boss
                // snap to the nearer edge and enter action 11; otherwise the boss jumps to the
                // player's x, resets the timer to 50 and strikes in action 14.
                if (inZone) {
                    if (this.timer == 0) {
                        this.turnRate = 0;
                        this.accX = 0;
                        this.velY = 0;
                        this.velX = 0;
                        if (Math.abs(GameView.player.target.bounds[0] - this.posX) < Math.abs(GameView.player.target.bounds[2] - this.posX)) {
                            this.posX = GameView.player.target.bounds[0];
                        } else {
                            this.posX = GameView.player.target.bounds[2];
                        }
                        if (isIdleState(GameView.player.action)) {
                            this.posY = GameView.player.posY;
                        }
                        setAction(11);
                        break;
                    } else {
                        this.timer--;
                        break;
                    }
                } else if (this.timer == 0) {
                    this.timer = 50;
                    this.turnRate = 0;
                    this.accX = 0;
                    this.velY = 0;
                    this.velX = 0;
                    this.posX = GameView.player.posX;
                    if (isIdleState(GameView.player.action)) {
                        this.posY = GameView.player.posY;
                    }
                    setAction(14);
                    break;
                } else {
                    this.timer--;
                    break;
                }
            case 17:
                if (isAtLastFrame()) {
                    this.flags |= 64;
                    if (GameView.loadChoices(3, 0, 44, 45)) {
                        GameView.setScreen(21);
                    }
                    boss = null;
                    break;
                }
                break;
        }
        // The counter branch is taken when a roll whose lower bound is the current energy comes
        // out under a roll starting at 0; otherwise damage lands. For example, at difficulty 1
        // with energy 30, the energy becomes -10 and the boss enters defeat action 17.
        if (canHit != 0 && intersects(this.bounds, GameView.player.hitBox)) {
            if (GameView.randomRange(this.attackPower2, 900) < GameView.randomRange(0, 900)) {
                GameView.player.setAction(10);
                setAction(9);
            } else {
                this.attackPower2 -= attackPower[GameView.difficulty];
                if (this.attackPower2 <= 0) {
                    setAction(17);
                    GameView.playMusicTrack(14);
                } else {
                    // Clears the player's delay first, matching the pattern used elsewhere where
                    // setDelay runs only when delay is 0, so the new delay of 3 always takes
                    // effect.
                    GameView.player.delay = 0;
                    GameView.player.setDelay(3);
                    setAction(10);
                    GameView.playMusicTrack(14);
                }
            }
        }
        // Actions 0, 14 and 15 clear the HUD timer and leave the player free. Every other action
        // sends event 32 to the player on each call and turns the player to face the boss; when a
        // turn happens, the boss's motion is cleared and the player is reset.
        if (this.action == 0 || this.action == 15 || this.action == 14) {
            GameView.hudTimer = 0;
            return;
        }
        GameView.player.onEvent(32, 0, 0, this);
        GameView.hudTimer = 60;
        if (!GameView.player.isFacing(this)) {
            GameView.player.facingLeft = !GameView.player.facingLeft;
            this.turnRate = 0;
            this.accX = 0;
            this.velY = 0;
            this.velX = 0;
            GameView.player.resetPlayer();
        }
    }

    /**
     * param selects the trigger kind: 0 and 2 are overlap triggers, 1 is a proximity trigger
     * tested against hitBox, 3 is a one-shot warp offset, and 10 to 13 set one camera limit
     * each.
     */
    private void handleEvent() {
        // A limit this trigger set is cleared on every call and then set again below only while
        // the trigger is in view, so the limit lasts exactly as long as the trigger stays visible.
        if (this.param == 10 && this.bounds[0] == GameView.cameraMinX) {
            GameView.cameraMinX = 0;
        }
        if (this.param == 11 && this.bounds[2] == GameView.cameraMaxX) {
            GameView.cameraMaxX = 0;
        }
        if (this.param == 12 && this.bounds[1] == GameView.cameraMinY) {
            GameView.cameraMinY = 0;
        }
        if (this.param == 13 && this.bounds[3] == GameView.cameraMaxY) {
            GameView.cameraMaxY = 0;
        }
        if (intersects(this.bounds, GameView.cameraBounds)) {
            Actor actor = GameView.player;
            if ((GameView.player.status & 32) != 0) {
                actor = null;
            }
            if (this.param != 1 || intersects(actor.bounds, this.hitBox)) {
                switch (this.param) {
                    case 0:
                    case 2:
                        // Becomes the active trigger while the player overlaps it and is not in
                        // action 83, and clears the active trigger once the player leaves that
                        // trigger's bounds.
                        if (intersects(actor.bounds, this.bounds) && actor.action != 83) {
                            GameView.setTrigger(this);
                        } else if (GameView.activeTrigger != null && !intersects(actor.bounds, GameView.activeTrigger.bounds)) {
                            GameView.clearTrigger();
                        }
                        // Removal needs the awaited actor to exist and be releasable. Kind 1 below
                        // passes the findActorById result without that check, and isReleasable treats
                        // a missing actor as released.
                        if (intersects(actor.bounds, this.bounds) && GameView.activeTrigger != null && GameView.findActorById(GameView.activeTrigger.extraParam) != null && isReleasable(GameView.findActorById(GameView.activeTrigger.extraParam))) {
                            GameView.clearTrigger();
                            GameView.removeActor(this);
                            return;
                        }
                        return;
                    case 1:
                        if (GameView.activeTrigger == null && intersects(actor.bounds, this.hitBox)) {
                            GameView.setTrigger(this);
                        }
                        if (GameView.activeTrigger != null && isReleasable(GameView.findActorById(GameView.activeTrigger.extraParam))) {
                            GameView.clearTrigger();
                            GameView.removeActor(this);
                            return;
                        }
                        return;
                    case 3:
                        if (intersects(actor.bounds, this.bounds)) {
                            // Each nonzero offset of hitBox from the trigger's position moves
                            // the warp point from the anchor: with x 200 and hitBox[2] 260,
                            // warpX becomes anchor.x - 60. A zero offset leaves that axis
                            // unchanged, and the trigger removes itself after one use.
                            if (this.hitBox[2] - this.posX != 0) {
                                GameView.warpX = GameView.anchor.posX - (this.hitBox[2] - this.posX);
                            }
                            if (this.hitBox[3] - this.posY != 0) {
                                GameView.warpY = GameView.anchor.posY - (this.hitBox[3] - this.posY);
                            }
                            GameView.removeActor(this);
                            return;
                        }
                        return;
                    case 10:
                        if (intersects(this.bounds, GameView.cameraBounds)) {
                            GameView.cameraMinX = this.bounds[0];
                            return;
                        }
                        return;
                    case 11:
                        if (intersects(this.bounds, GameView.cameraBounds)) {
                            GameView.cameraMaxX = this.bounds[2];
                            return;
                        }
                        return;
                    case 12:
                        if (intersects(this.bounds, GameView.cameraBounds)) {
                            GameView.cameraMinY = this.bounds[1];
                            return;
                        }
                        return;
                    case 13:
                        if (intersects(this.bounds, GameView.cameraBounds)) {
                            GameView.cameraMaxY = this.bounds[3];
                            return;
                        }
                        return;
                    default:
                        return;
                }
            }
        }
    }

    /**
     * A null actor counts as releasable; otherwise only the listed type, action and variant
     * combinations do.
     */
    private static boolean isReleasable(Actor actor) {
        if (actor == null) {
            return true;
        }
        if ((actor.kind == 7 && actor.action == 23) || ((actor.kind == 11 && (actor.action == 43 || actor.action == 0)) || ((actor.kind == 21 && actor.jumps == 0 && actor.action == 17) || (actor.kind == 21 && actor.jumps == 1 && actor.action == 27)))) {
            return true;
        }
        return false;
    }

    // Tiles are 24 pixels wide; values of 12 and above are solid.
    private boolean isWallAhead2() {
        // Checks the column one tile ahead over the three rows above the actor's row: x 100, y
        // 240, facing right gives column 5 and rows 9, 8 and 7.
        int i = (this.posX / 24) + (this.facingLeft ? -1 : 1);
        for (int i2 = 1; i2 <= 3; i2++) {
            if (GameView.tileAt(i, (this.posY / 24) - i2) >= 12) {
                return true;
            }
        }
        return false;
    }

    private boolean isWallBehind() {
        // Same test as isWallAhead2, but in the column behind the actor.
        int i = (this.posX / 24) + (this.facingLeft ? 1 : -1);
        for (int i2 = 1; i2 <= 3; i2++) {
            if (GameView.tileAt(i, (this.posY / 24) - i2) >= 12) {
                return true;
            }
        }
        return false;
    }

    private boolean isCrushed() {
        // True only when the actor's own cell holds tile code 2.
        return GameView.tileAt(this.posX / 24, this.posY / 24) == 2;
    }

    private boolean isBlockedAhead() {
        // Unlike isWallAhead2, this looks at the actor's own row rather than the rows above it.
        if (GameView.tileAt((this.posX / 24) + (this.facingLeft ? -1 : 1), this.posY / 24) >= 12) {
            return true;
        }
        return false;
    }

    private boolean isBlockedBehind() {
        if (GameView.tileAt((this.posX / 24) + (this.facingLeft ? 1 : -1), this.posY / 24) >= 12) {
            return true;
        }
        return false;
    }

    /**
     * Runs the trap state machine: slope handling, animation loops, carrying the player, capture
     * when the player lands on top, and release when hit.
     */
    private void updateTrap() {
        // Only marks the flag; the trap keeps updating, and action 23 below clears the same bit.
        if (this.range <= 0) {
            this.flags |= 16;
        }
        this.collision = checkCollision();
        // Reads the tile just below the trap's bottom edge. Tiles 14 and 15 turn half of velX into
        // downward speed and 16 and 17 use the negated half; for example, velX 768 gives velY 384.
        // Negative results are clamped to 0, so slopes never lift the trap.
        int tile = GameView.tileAt(this.posX / 24, (this.bounds[3] + 1) / 24);
        if (tile == 14 || tile == 15) {
            this.velY = this.velX >> 1;
        } else if (tile == 17 || tile == 16) {
            this.velY = (-this.velX) >> 1;
        }
        if (this.velY < 0) {
            this.velY = 0;
        }
        switch (this.action) {
            case 20:
            case 21:
                if (isAtLastFrame()) {
                    if (this.action == 21) {
                        setAction(20);
                        break;
                    } else {
                        setAction(21);
                        break;
                    }
                }
                break;
            case 22:
            // Returns early, so a trap that is being destroyed skips the capture and hit checks;
            // when the animation ends it marks the defeat and sets released.
            case 27:
                this.velX = 0;
                effectStep = 2;
                if (isAtLastFrame()) {
                    setAction(23);
                    GameView.focusActor = null;
                    released = true;
                    GameView.registerDefeat(this);
                }
                return;
            case 29:
                // Spawns a sentinel on every call in action 29, then shares action 23's handling.
                spawnSentinel(18, this.facingLeft, this.posX, this.posY);
                // falls through
            case 23:
                // Clears bit 16, and a player still in action 110 is switched back to mode 0.
                this.flags &= -17;
                if (GameView.player.action == 110) {
                    GameView.player.setMode(0);
                    return;
                }
                return;
            case 24:
                // Carries the player on top of the trap; the y offsets 35 and 67 match the two
                // carry actions 24 and 26.
                GameView.player.posX = this.posX;
                GameView.player.posY = this.posY - 35;
                break;
            case 26:
                GameView.player.posX = this.posX;
                GameView.player.posY = this.posY - 67;
                break;
            case 28:
                spawnSentinel(17, this.facingLeft, this.posX, this.posY);
                if (isAtLastFrame()) {
                    this.partner = null;
                    releaseLink();
                    effectStep = 2;
                    setAction(29);
                }
                return;
        }
        // Captures a player in action 27, 25, 51 or 43 when collision is 6 and the player's bottom
        // is above the trap's vertical midpoint. Addition binds tighter than the shift, so top 100
        // and bottom 140 give a midpoint of 120.
        if (this.action != 22 && this.action != 26 && this.collision == 6 && (GameView.player.action == 27 || GameView.player.action == 25 || GameView.player.action == 51 || GameView.player.action == 43)) {
            if (GameView.player.bounds[3] < this.bounds[1] + this.bounds[3] >> 1) {
                GameView.player.setAction(110);
                this.velY = 0;
                this.velX = 0;
                GameView.player.posY = this.bounds[1];
                // Centres the player on the trap: left 80 and right 120 give x 100.
                GameView.player.posX = this.bounds[0] + this.bounds[2] >> 1;
                // positions are also kept in 8-bit fixed point
                GameView.player.fixedY = GameView.player.posY << 8;
                GameView.player.fixedX = GameView.player.posX << 8;
                // Traps at action 25 or above enter the higher carry action 26 and drop their
                // link; lower ones enter action 24.
                if (this.action >= 25) {
                    setAction(26);
                    releaseLink();
                } else {
                    setAction(24);
                }
            }
        }
        // A hit, a crush, or the player's contact of type 22 overlapping the trap sends it to its
        // destroy action: 27 for actions 25 and above, otherwise 22 with the link dropped.
        if (isHit() || isCrushed() || (GameView.player.target != null && GameView.player.target.kind == 22 && intersects(GameView.player.target.bounds, this.bounds))) {
            if (this.action >= 25) {
                setAction(27);
                return;
            } else {
                setAction(22);
                releaseLink();
                effectStep = 2;
            }
        }
    }

    /**
     * Runs the patrol state machine. The actions come in groups of three, and action % 3 keeps the
     * same variant across phases: action 19 gives 1, so it leads to 7, and then to waiting action
     * 1.
     */
    private void updatePatrol() {
        this.activated = true;
        // While any type 10 actor in action 3 overlaps this one, the patrol only raises its depth
        // above the player and skips all other handling, including the player event at the end.
        for (int i = 0; i < GameView.actorCount; i++) {
            if (GameView.actors[i] != null && GameView.actors[i].kind == 10 && GameView.actors[i].action == 3 && intersects(this.bounds, GameView.actors[i].bounds)) {
                this.depth = GameView.player.depth + 1;
                return;
            }
        }
        switch (this.action) {
            case 0:
            case 1:
            case 2:
                this.velX = 0;
                // The post-decrement makes a wait of T last T + 2 calls: the test sees T down to 0
                // without passing, and passes when it sees -1.
                if (this.timer-- < 0) {
                    // A zero-width range (targetX equal to auxValue) switches to the stationary
                    // actions 15 to 17 instead of walking.
                    if (this.targetX == this.auxValue) {
                        setAction((this.action % 3) + 15);
                        break;
                    }
                    if (this.posX <= this.targetX || this.posX >= this.auxValue) {
                        this.facingLeft = !this.facingLeft;
                    }
                    setAction((this.action % 3) + 3);
                }
                break;
            case 3:
            case 4:
            case 5:
                this.velX = this.facingLeft ? -768 : 768;
                if ((this.facingLeft && this.posX <= this.targetX) || ((!this.facingLeft && this.posX >= this.auxValue) || isWallAhead2())) {
                    // Heading left loads the wait from param and heading right loads it from
                    // extraParam, so each end of the range can have its own pause.
                    this.timer = this.facingLeft ? this.param : this.extraParam;
                    setAction((this.action % 3) + 0);
                }
                break;
            case 6:
            case 7:
            case 8:
                // Speeds of 768, 769 and 770 for the three variants. The timer is compared with
                // exactly 0 after each decrement, so it must start above 0; case 18 sets it to 30.
                this.velX = 768 + (this.action - 6);
                if (this.facingLeft) {
                    this.velX = -this.velX;
                }
                this.timer--;
                if (this.timer == 0) {
                    setAction((this.action % 3) + 0);
                    this.velX = 0;
                    return;
                }
                return;
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
                this.timer--;
                if (this.timer < 0) {
                    setAction((this.action % 3) + 0);
                    return;
                }
                return;
            case 15:
            case 16:
            case 17:
                this.depth = 98;
                break;
            case 18:
            case 19:
            case 20:
                this.velX = 0;
                if (isAtLastFrame() || (GameView.player.status & 128) != 0) {
                    this.timer = 30;
                    setAction((this.action % 3) + 6);
                    // facingLeft is true when the player is to the right, so the next 6 to 8
                    // motion heads away from the player.
                    this.facingLeft = this.posX < GameView.player.posX;
                    return;
                }
                return;
            case 24:
                this.velX = 0;
                playerOverlap = intersects(GameView.player.bounds, this.bounds);
                if (isAtLastFrame()) {
                    this.flags |= 64;
                }
                break;
            case 25:
                playerOverlap = intersects(GameView.player.bounds, this.bounds);
                // Once at or below 768, speed is trimmed by 5 per call against the direction of
                // travel; at or below 192 the patrol stops in action 26 for 20 calls.
                if (Math.abs(this.velX) <= 768) {
                    this.accX = this.facingLeft ? 5 : -5;
                }
                if (Math.abs(this.velX) <= 192) {
                    setAction(26);
                    this.timer = 20;
                }
                // An overlapping player is placed at depth 98 and the patrol at 99; otherwise the
                // player's depth is 101.
                if (intersects(GameView.player.bounds, this.bounds)) {
                    GameView.player.depth = 98;
                    this.depth = 99;
                } else {
                    GameView.player.depth = 101;
                }
                if ((this.facingLeft && this.posX <= this.targetX) || ((!this.facingLeft && this.posX >= this.auxValue) || isWallAhead2())) {
                    setAction(24);
                }
                break;
            case 26:
                this.velX = 0;
                playerOverlap = intersects(GameView.player.bounds, this.bounds);
                // Starts moving again only when the player overlaps and the 20-call wait has run
                // out.
                if (intersects(GameView.player.bounds, this.bounds) && this.timer <= 0) {
                    this.velX = this.facingLeft ? -768 : 768;
                    setAction(25);
                }
                this.timer--;
                break;
            default:
                break;
        }
        // Without overlap, the patrol halts at a solid tile two rows up in the column ahead; with
        // overlap, the player gets event 31 instead.
        if (!playerOverlap) {
            if (GameView.tileAt((this.posX / 24) + (this.facingLeft ? -1 : 1), (this.posY / 24) - 2) >= 12) {
                this.velX = 0;
            }
            return;
        }
        GameView.player.onEvent(31, 0, 0, null);
    }

    /**
     * Runs the switch behaviour for four action codes: charge pad (3), dialog point (4), link
     * entrance (8) and a state change (10).
     */
    private void updateSwitch() {
        switch (this.action) {
            case 3:
                if (charging) {
                    this.timer--;
                    if (this.timer <= 0) {
                        stopCharge();
                        this.flags |= 32;
                        GameView.removeActor(this);
                        return;
                    }
                    return;
                } else if (intersects(GameView.player.bounds, this.bounds)) {
                    // The charge level comes from extraParam and is raised to at least 1. The
                    // countdown is param / 66 calls, so a param of 1980 gives 30.
                    startCharge(this.extraParam);
                    if (chargeLevel <= 0) {
                        chargeLevel = 1;
                    }
                    this.timer = this.param / 66;
                    return;
                } else {
                    return;
                }
            case 4:
                if (intersects(GameView.player.bounds, this.bounds)) {
                    // levelTextRanges stores four ints per event; entries 2 and 3 of the current event
                    // are passed as the dialog ids. State 21 is used when the dialog is prepared,
                    // and state 15 otherwise.
                    if (GameView.loadChoices(3, 1, GameView.levelTextRanges[(GameView.levelIndex << 2) + 2], GameView.levelTextRanges[(GameView.levelIndex << 2) + 3])) {
                        GameView.setScreen(21);
                        return;
                    } else {
                        GameView.setScreen(15);
                        return;
                    }
                } else {
                    return;
                }
            case 8:
                // Entering needs unlocked, a carried actor, or the player in action 65. Bit 1 of
                // the player's flags is then set to match facingLeft before the link is entered
                // and the switch removes itself.
                if (intersects(GameView.player.bounds, this.bounds) && (unlocked || carried != null || GameView.player.action == 65)) {
                    GameView.player.facingLeft = this.facingLeft;
                    if (this.facingLeft) {
                        Actor actor = GameView.player;
                        actor.flags |= 1;
                    } else {
                        Actor actor2 = GameView.player;
                        actor2.flags &= -2;
                    }
                    GameView.enterLink(GameView.findActorById(this.coins));
                    GameView.removeActor(this);
                    return;
                }
                return;
            case 10:
                // Sets state 12 on every call made in this action.
                GameView.setScreen(12);
                return;
            default:
                return;
        }
    }

    private static void startCharge(int i) {
        charging = true;
        chargeLevel = i;
        // The charge display timer starts at 35; stopCharge resets it to 0.
        GameView.chargeTimer = 35;
    }

    private static void stopCharge() {
        charging = false;
        GameView.chargeTimer = 0;
    }

    private boolean isFacing(Actor actor) {
        // True when the other actor is on the side this actor faces: x 100 facing left with the
        // other at 80 gives true. An equal x counts as being on the right.
        return (actor.posX < this.posX) == this.facingLeft;
    }

    /**
     * Returns true while the hold is still running. Variant -3 waits until the actor leaves view
     * and then becomes -2. Otherwise param counts down one per call: with param 3 the method
     * returns true three times and false from then on, while param keeps falling below zero. Bit
     * 128 is set on the actor and its child during the hold and cleared afterwards.
     */
    private boolean updateHurt() {
        if (this.jumps == -3) {
            if (isOutOfView()) {
                this.jumps = -2;
            }
            return true;
        }
        if (this.attackPower2 > 0) {
            this.velY = GameView.gravity;
        }
        this.depth = GameView.player.depth;
        if (this.param-- > 0) {
            this.velY = GameView.gravity;
            this.flags |= 128;
            if (this.child != null) {
                this.child.flags |= 128;
            }
            return true;
        }
        this.flags &= -129;
        if (this.child != null) {
            this.child.flags &= -129;
        }
        return false;
    }

    /*
     * Actor runs per-update state machines for game entities, each keyed by an integer action code.
     * updateThrowState and updateAttackState switch on the current action, set velocities in
     * 1/256-pixel units, and advance to the next action when the animation ends or a countdown runs
     * out. After the switch they run shared checks: tryCounterAttack, resolveStacking, and falling or
     * landing tests against GameView's 24-pixel tile grid. The player, input and tiles are all read
     * through GameView statics, and static fields here such as projectile, lastGrabber, leftTile and
     * rightTile hand results between calls. handleInput moves an actor alongside the player while the
     * two are linked, and stops both when either side meets a solid tile.
     */

    /**
     * Returns true only when the player's target has its hitBox overlapping this actor's bounds,
     * which sets the target to action 26 and this actor to 25. It returns false at once if the
     * target's action lies outside 20..26.
     */
    private boolean tryThrow()
    {
        if (GameView.player.target != null && (GameView.player.target.action > 26 || GameView.player.target.action < 20)) {
            return false;
        }
        // A product of velX and the horizontal offset that is at most zero means the target is
        // still or moving toward this actor; for example, a target 30 px to the right moving with
        // velX -512 gives a product below zero.
        if (GameView.player.target != null && GameView.player.target.action != 25 && intersects(GameView.player.target.bounds, this.bounds)
                && GameView.player.target.velX * (GameView.player.target.posX - this.posX) <= 0 && this.isTargetReachable()) {
            // Speeds the target up by a quarter and reverses it: 1024 becomes 1280, then -1280.
            // The target's action is then bumped to the next code.
            GameView.player.target.velX += GameView.player.target.velX >> 2;
            GameView.player.target.velX = -GameView.player.target.velX;
            this.setAction(34);
            GameView.player.target.setAction(GameView.player.target.action + 1);
        }
        if (GameView.player.target != null && intersects(GameView.player.target.hitBox, this.bounds)) {
            GameView.player.target.setAction(26);
            this.setAction(25);
            return true;
        }
        return false;
    }

    /**
     * Acts only when there is no partner yet; it requests a spawn and then places the partner at
     * (x, y) facing right.
     */
    private void spawnEffect(int type, int x, int y) {
        if (this.partner == null) {
            spawnPending(14, 14, type, 302);
            this.partner.posX = x;
            this.partner.posY = y;
            this.partner.facingLeft = false;
        }
    }

    /**
     * Switches to the given action only while the player's target is on frame 4 of action 39
     * and overlaps this actor. stateTimer is also reset when the player's phase3 is 0 or 1.
     */
    private void setStateIfGrabbed(int action)
    {
        if (GameView.player.target == null) {
            return;
        }
        if (GameView.player.target.frame == 4 && GameView.player.target.action == 39 && intersects(GameView.player.target.bounds, this.bounds)) {
            this.setAction(action);
            if (GameView.player.phase3 <= 1) {
                GameView.stateTimer = 0;
            }
        }
    }

    /**
     * Runs the ranged-attacker states 71 to 83; phase3 defaults to 1 on each update, and states 71
     * and 74 overwrite it.
     */
    private void updateThrowState() {
        boolean collision = false;
        this.phase3 = 1;
        // Turns to face the player every update, except in resting state 80.
        if (!isFacing(GameView.player) && this.action != 80) {
            this.facingLeft = !this.facingLeft;
        }
        switch (this.action) {
            case 71: {
                this.phase3 = 0;
                this.velX = 0;
                collision = true;
                if (isInRange()) {
                    this.setAction(75);
                    break;
                }
                break;
            }
            case 74: {
                this.spawnChild(14, this.facingLeft, this.posX, this.posY);
                this.phase3 = 1;
                // Pushes the actor back at 3 px per update, against its facing, only when the
                // tiles one row above the bottom at both the left and right edges are below 12.
                if ((GameView.tileAt(this.bounds[0] / 24, this.bounds[3] / 24 - 1) < 12)&& (GameView.tileAt(this.bounds[2] / 24, this.bounds[3] / 24 - 1) < 12)) {
                    this.velX = this.facingLeft ? 768 : -768;
                }
                if (this.isAtLastFrame()) {
                    this.partner = null;
                    this.setAction(71);
                    break;
                }
                break;
            }
            case 75: {
                collision = true;
                this.velX = 0;
                flags |= 0x10;
                // Runs on every update where the hit box has width, so one projectile is created
                // per such frame.
                if (this.hitBox[0] != this.hitBox[2]) {
                    this.createChild(16, 16, 17, 200);
                    projectile.facingLeft = false;
                    // Addition binds tighter than the shift, so this is the midpoint: edges 100
                    // and 140 give 120.
                    projectile.posX = this.hitBox[0] + this.hitBox[2] >> 1;
                    projectile.posY = this.hitBox[1] + this.hitBox[3] >> 1;
                    projectile.velX = this.facingLeft ? -768 : 768;
                    projectile.velY = -2304;
                    projectile.getBounds();
                    projectile.flags |= 0x10;
                    GameView.addActor(projectile);
                }
                if (this.isAtLastFrame()) {
                    // A player within 100 px sends the actor to state 77, which backs away while
                    // isWallBehind holds; otherwise it goes to state 76, which advances.
                    if (Math.abs(GameView.player.posX - this.posX) < 100) {
                        this.setAction(77);
                    }
                    else {
                        this.setAction(76);
                    }
                    // With timer 30, the post-decrement test in states 76 and 77 sees 30, 29 ...
                    // 0, -1, so state 75 resumes on the 32nd update.
                    this.timer = 30;
                    break;
                }
                break;
            }
            case 76: {
                collision = true;
                if (this.isWallAhead2()) {
                    this.velX = (this.facingLeft ? -512 : 512);
                }
                else {
                    this.velX = 0;
                }
                if (intersects(GameView.player.bounds, this.bounds)) {
                    this.setAction(77);
                }
                if (this.timer-- < 0) {
                    this.setAction(75);
                    break;
                }
                break;
            }
            case 77: {
                collision = true;
                if (this.isWallBehind()) {
                    this.velX = (this.facingLeft ? 512 : -512);
                }
                else {
                    this.velX = 0;
                }
                if (this.timer-- < 0) {
                    this.setAction(75);
                    break;
                }
                break;
            }
            case 78: {
                // Still falling while the tile at the actor's row and the two rows below are all
                // below 18; the loop stops at the first ground tile, 18 or more.
                if (GameView.tileAt(this.posX / 24, this.posY / 24) < 18 && GameView.tileAt(this.posX / 24, this.posY / 24 + 1) < 18 && GameView.tileAt(this.posX / 24, this.posY / 24 + 2) < 18) {
                    break;
                }
                if (GameView.tileAt(this.posX / 24, this.posY / 24) < 18) {
                    if (GameView.tileAt(this.posX / 24, this.posY / 24 + 1) >= 18) {
                        // Steps down to the first ground row, so a landing is not missed at high
                        // fall speed.
                        this.posY += 24;
                    }
                    else if (GameView.tileAt(this.posX / 24, this.posY / 24 + 2) >= 18) {
                        this.posY += 48;
                    }
                }
                // Snaps to one pixel below the top of the tile row: posY 70 is in row 2 and
                // becomes 49, while posY 94 becomes 73.
                this.posY = this.posY / 24 * 24 + 1;
                this.turnRate = 0;
                this.accX = 0;
                this.velY = 0;
                this.velX = 0;
                this.setAction(80);
                break;
            }
            case 79: {
                if (this.isAtLastFrame()) {
                    this.setAction(80);
                    break;
                }
                break;
            }
            case 80: {
                this.velY = 0;
                this.velX = 0;
                // Clears only bit 0x10 and keeps the other bits.
                flags &= 0xFFFFFFEF;
                flags |= 0x40;
                break;
            }
            case 81: {
                if (intersects(GameView.player.bounds, this.bounds) && GameView.player.action == 104) {
                    GameView.playMusicTrack(14);
                    this.setAction(82);
                    // States 81 to 83 return here, so they skip the stacking, counter-attack and
                    // fall checks below.
                    return;
                }
                return;
            }
            case 82: {
                if (this.isAtLastFrame()) {
                    this.setAction(83);
                    return;
                }
                return;
            }
            case 83: {
                if (this.isAtLastFrame()) {
                    flags |= 0x40;
                    return;
                }
                return;
            }
        }
        // The resting state 80 is excluded from stacking resolution.
        if (this.action != 80) {
            resolveStacking();
        }
        if (collision) {
            this.tryCounterAttack();
        }
        // When the tile under the actor is below 12, it starts to fall: state 78 with velY 5120,
        // which is 20 px per update, until the landing code above catches it.
        if (GameView.tileAt(this.posX / 24, this.posY / 24) < 12 && this.action != 78) {
            this.setAction(78);
            this.velX = 0;
            this.turnRate = 1536;
            this.velY = 5120;
        }
    }

    /**
     * Runs the melee states 39 to 55. States that set collision may be interrupted by a
     * counter-attack, and any state except 44 is forced into state 44 by a barrier hit.
     */
    private void updateAttackState() {
        boolean collision = false;
        switch (this.action) {
            case 39: {
                this.phase3 = 0;
                collision = true;
                if (this.isTargetReachable()) {
                    this.setAction(41);
                    break;
                }
                break;
            }
            // Chases the player at 8 px per update until within 100 px, then stops and moves to
            // state 45.
            case 40: {
                collision = true;
                if (!isFacing(GameView.player)) {
                    this.facingLeft = !this.facingLeft;
                }
                if (Math.abs(this.posX - GameView.player.posX) > 100) {
                    this.velX = (this.facingLeft ? -2048 : 2048);
                    break;
                }
                this.velY = 0;
                this.velX = 0;
                this.setAction(45);
                break;
            }
            case 41: {
                this.phase3 = 1;
                collision = true;
                if (!isFacing(GameView.player)) {
                    this.facingLeft = !this.facingLeft;
                }
                if (this.isAtLastFrame()) {
                    this.setAction(45);
                    break;
                }
                break;
            }
            // Always faces the player and is pushed away at 3 px per update when the tiles above
            // both bottom corners are open.
            case 42: {
                this.velY = 0;
                this.velX = 0;
                this.facingLeft = (GameView.player.posX - this.posX < 0);
                if ((GameView.tileAt(this.bounds[0] / 24, this.bounds[3] / 24 - 1) < 12)&& (GameView.tileAt(this.bounds[2] / 24, this.bounds[3] / 24 - 1) < 12)) {
                    this.velX = (this.facingLeft ? 768 : -768);
                }
                if (this.isAtLastFrame()) {
                    this.partner = null;
                    this.velY = 0;
                    this.velX = 0;
                    // A positive attackPower2 resumes the fight at state 39; otherwise the actor
                    // goes to the end sequence 43 and then 44.
                    if (this.attackPower2 > 0) {
                        this.setAction(39);
                        break;
                    }
                    this.setAction(43);
                    break;
                }
                break;
            }
            // The returns in states 43 and 44 skip the counter-attack, barrier and stacking
            // checks.
            case 43: {
                this.phase3 = 0;
                if (this.isAtLastFrame()) {
                    this.flushChild();
                    this.setAction(44);
                    return;
                }
                return;
            }
            case 44: {
                this.velY = 0;
                this.velX = 0;
                flags |= 0x40;
                return;
            }
            case 45: {
                collision = true;
                if (!isFacing(GameView.player)) {
                    this.facingLeft = !this.facingLeft;
                }
                if (this.isAtLastFrame()) {
                    this.flushChild();
                    this.setAction(46);
                    break;
                }
                break;
            }
            // While in range and without a partner, shows effect 13. Holding key mask 33024 while
            // the partner exists starts the grab sequence 54 and throws the player forward at 10
            // px per update.
            case 52: {
                this.facingLeft = (this.posX - GameView.player.posX > 0);
                if (this.partner == null && Math.abs(this.posX - GameView.player.posX) < 80) {
                    this.spawnEffect(13, 45);
                }
                if (this.partner != null && Math.abs(this.posX - GameView.player.posX) < 80 && GameView.isKeyHeld(33024)) {
                    if (!GameView.player.isFacing(this)) {
                        final Actor player = GameView.player;
                        player.facingLeft = !player.facingLeft;
                    }
                    GameView.player.velX = (GameView.player.facingLeft ? -2560 : 2560);
                    this.flushChild();
                    this.spawnEffect(14, 45);
                    GameView.player.setAction(132);
                    this.setAction(54);
                    return;
                }
                // Timing out without a grab shows effect 15 and dashes in state 53.
                if (this.isAtLastFrame()) {
                    this.spawnEffect(15, 45);
                    this.setAction(53);
                    break;
                }
                break;
            }
            case 53: {
                // Touching the hit box during the dash sends event 4 to the player each
                // overlapping update.
                if (intersects(GameView.player.bounds, this.hitBox)) {
                    GameView.player.onEvent(4, 0, 0, this);
                }
                this.velX = (this.facingLeft ? -2048 : 2048);
                if (this.isAtLastFrame()) {
                    this.flushChild();
                    this.setAction(45);
                    break;
                }
                break;
            }
            // Leaves for chase state 40 if the player is more than 100 px away; otherwise counts
            // timer down, so timer 10 gives 11 updates.
            case 48: {
                collision = true;
                if (Math.abs(this.posX - GameView.player.posX) > 100) {
                    this.setAction(40);
                    break;
                }
                if (this.timer-- <= 0) {
                    // At difficulty 1 the threshold is 200 >> 1 = 100, so attackPower2 of 100 or
                    // less chooses the grab state 52, and a higher value chooses the leap state
                    // 45.
                    if (this.attackPower2 <= attackRangeByLevel[GameView.difficulty] >> 1) {
                        this.setAction(52);
                        break;
                    }
                    this.setAction(45);
                    break;
                }
                break;
            }
            // Leaps upward at velY -11520 (45 px per update) and holds horizontal motion at 15 px
            // per update while that keeps closing in on the player.
            case 46: {
                this.velY = -11520;
                this.turnRate = 1536;
                final int playerX = GameView.player.posX;
                // stop horizontal motion once it would carry the actor away from the player
                if (Math.abs(this.posX + (this.velX >> 8) - playerX) > Math.abs(this.posX - playerX)) {
                    this.velX = 0;
                }
                else {
                    this.velX = (this.facingLeft ? -3840 : 3840);
                }
                if (this.isAtLastFrame()) {
                    // Loads the shared countdown that states 50 and 51 use: 30 gives 31 updates
                    // before state 49.
                    this.coins = 30;
                    this.setAction(51);
                    break;
                }
                break;
            }
            case 47: {
                this.velY = 7680;
                this.turnRate = 1536;
                final int playerX = GameView.player.posX;
                // Same distance rule as in state 46: at posX 100 with velX 3840 and the player at
                // 110, the next x of 115 is 5 px away, which is not farther than 10, so velX is
                // kept.
                if (Math.abs(this.posX + (this.velX >> 8) - playerX) > Math.abs(this.posX - playerX)) {
                    this.velX = 0;
                }
                // The falling body hurts the player with event 4 on every overlapping update.
                if (intersects(GameView.player.bounds, this.bounds)) {
                    GameView.player.onEvent(4, 0, 0, this);
                }
                if (GameView.tileAt(this.posX / 24, this.posY / 24) < 18 && GameView.tileAt(this.posX / 24, this.posY / 24 + 1) < 18 && GameView.tileAt(this.posX / 24, this.posY / 24 + 2) < 18) {
                    break;
                }
                if (GameView.tileAt(this.posX / 24, this.posY / 24) < 18) {
                    if (GameView.tileAt(this.posX / 24, this.posY / 24 + 1) >= 18) {
                        this.posY += 24;
                    }
                    else if (GameView.tileAt(this.posX / 24, this.posY / 24 + 2) >= 18) {
                        this.posY += 48;
                    }
                }
                this.posY = this.posY / 24 * 24 + 1;
                this.turnRate = 0;
                this.accX = 0;
                this.velY = 0;
                this.velX = 0;
                // Reloads timer so that state 48 waits 11 updates before it chooses the next
                // attack.
                this.timer = 10;
                this.setAction(48);
                break;
            }
            // States 50 and 51 switch between waiting and walking at a 20 px distance while they
            // both drain coins.
            case 50: {
                this.velY = 0;
                this.velX = 0;
                if (Math.abs(this.posX - GameView.player.posX) >= 20) {
                    this.setAction(51);
                }
                if (this.coins-- <= 0) {
                    this.setAction(49);
                    break;
                }
                break;
            }
            case 51: {
                this.velY = 0;
                this.facingLeft = this.posX - GameView.player.posX > 0;
                // Walks toward the player at 3 px per update.
                this.velX = (this.facingLeft ? -768 : 768);
                if (Math.abs(this.posX - GameView.player.posX) < 20) {
                    this.setAction(50);
                }
                if (this.coins-- <= 0) {
                    this.setAction(49);
                    break;
                }
                break;
            }
            case 49: {
                if (!isFacing(GameView.player)) {
                    this.facingLeft = !this.facingLeft;
                }
                this.velY = 0;
                this.velX = 0;
                if (this.isAtLastFrame()) {
                    this.setAction(47);
                    break;
                }
                break;
            }
            // Falls with the same landing snap as states 47 and 78, then picks state 39 or the end
            // state 43 based on attackPower2.
            case 55: {
                this.velY = 7680;
                this.turnRate = 1536;
                if (GameView.tileAt(this.posX / 24, this.posY / 24) < 18 && GameView.tileAt(this.posX / 24, this.posY / 24 + 1) < 18 && GameView.tileAt(this.posX / 24, this.posY / 24 + 2) < 18) {
                    break;
                }
                if (GameView.tileAt(this.posX / 24, this.posY / 24) < 18) {
                    if (GameView.tileAt(this.posX / 24, this.posY / 24 + 1) >= 18) {
                        this.posY += 24;
                    }
                    else if (GameView.tileAt(this.posX / 24, this.posY / 24 + 2) >= 18) {
                        this.posY += 48;
                    }
                }
                this.posY = this.posY / 24 * 24 + 1;
                this.turnRate = 0;
                this.accX = 0;
                this.velY = 0;
                this.velX = 0;
                this.timer = 10;
                if (this.attackPower2 > 0) {
                    this.setAction(39);
                    break;
                }
                this.setAction(43);
                break;
            }
            // For frames 0 to 5 it drives the player at 18 px per update; from frame 6 it pins the
            // player to this actor's position.
            case 54: {
                if (this.frame < 6) {
                    GameView.player.velX = (GameView.player.facingLeft ? -4608 : 4608);
                }
                else {
                    this.flushChild();
                    GameView.player.posX = this.posX;
                    GameView.player.posY = this.posY;
                }
                // Pressing key mask 65568 breaks the hold: attackPower2 drops to 0, this actor
                // ends through state 43, and the player gets event 6 with 130 and this posX.
                if (GameView.isKeyHeld(65568)) {
                    this.flushChild();
                    this.spawnEffect(19, 45);
                    this.attackPower2 = 0;
                    this.setAction(43);
                    GameView.player.onEvent(6, 130, this.posX, this);
                    GameView.player.flushChild();
                    return;
                }
                // If the hold lasts to the last frame, the actor shows effect 20, returns to state
                // 45, and frees the player into action 10.
                if (this.isAtLastFrame()) {
                    this.flushChild();
                    this.spawnEffect(20, 45);
                    this.setAction(45);
                    GameView.player.setAction(10);
                    GameView.player.flushChild();
                    return;
                }
                break;
            }
        }
        // A successful counter-attack sets the player's attackPower2 to 3 and skips the barrier
        // and stacking checks for this update.
        if (collision && tryCounterAttack()) {
            GameView.player.attackPower2 = 3;
            return;
        }
        // Zeroes attackPower2 as it enters state 44, so state 44 is not entered again.
        if (this.isCollidingBarrier(4, 80) && this.action != 44) {
            this.velY = 0;
            this.velX = 0;
            this.attackPower2 = 0;
            this.setAction(44);
        }
        resolveStacking();
    }

    /**
     * Refreshes bounds first, then samples the tile row one pixel below the bottom edge at both
     * corners; either tile at 12 or more counts as floor.
     */
    private boolean hasFloorBelow()
    {
        this.getBounds();
        // With a bottom edge of 47, the row sampled is 48 / 24 = 2.
        final int left = GameView.tileAt(this.bounds[0] / 24, (this.bounds[3] + 1) / 24);
        final int right = GameView.tileAt(this.bounds[2] / 24, (this.bounds[3] + 1) / 24);
        return left >= 12 || right >= 12;
    }

    /**
     * Moves this actor together with the player while they are linked, following the player's
     * direction keys.
     */
    private void handleLinkedInput()
    {
        // Release key (mask 65568) while linked: both return to action 0, the link is cleared, and
        // pending input is cleared so the press is not handled again.
        if (GameView.wasKeyPressed(65568) && GameView.player.target == this) {
            this.setAction(0);
            GameView.player.setLink(null);
            GameView.player.setAction(0);
            GameView.clearInput();
            return;
        }
        // Key mask 16398 also releases the link, but leaves the player's action unchanged.
        if (GameView.wasKeyPressed(16398) && GameView.player.target == this) {
            this.setAction(0);
            GameView.player.setLink(null);
            return;
        }
        // Key mask 4112 is the leftward direction, since it gives the player velX -1280 (5 px per
        // update). Action 86 is used when this is the player's target and 87 otherwise.
        if (GameView.wasKeyPressed(4112)) {
            if (GameView.player.facingLeft) {
                this.setAction(23);
                if (GameView.player.target == this) {
                    GameView.player.setAction(86);
                }
                else {
                    GameView.player.setAction(87);
                }
                GameView.player.velX = -1280;
            }
            else if (GameView.player.target != this) {
                this.setAction(0);
                GameView.player.setAction(0);
            }
            else {
                this.setAction(23);
                // Facing right while linked, the player backs off to the left only when leftTile
                // is below 12; otherwise the player holds in action 85.
                if (Actor.leftTile < 12) {
                    GameView.player.setAction(39);
                    GameView.player.velX = -1280;
                }
                else {
                    this.setAction(0);
                    GameView.player.setAction(85);
                    GameView.player.velX = 0;
                }
            }
        }
        else if (GameView.wasKeyPressed(8256)) {
            if (!GameView.player.facingLeft) {
                this.setAction(23);
                if (GameView.player.target == this) {
                    GameView.player.setAction(86);
                }
                else {
                    GameView.player.setAction(87);
                }
                GameView.player.velX = 1280;
            }
            else if (GameView.player.target != this) {
                this.setAction(0);
                GameView.player.setAction(0);
            }
            else {
                this.setAction(23);
                if (Actor.rightTile < 12) {
                    GameView.player.setAction(39);
                    GameView.player.velX = 1280;
                }
                else {
                    this.setAction(0);
                    GameView.player.setAction(85);
                    GameView.player.velX = 0;
                }
            }
        }
        else {
            this.setAction(0);
            if (GameView.player.target == this) {
                GameView.player.setAction(85);
            }
            else {
                GameView.player.setAction(0);
            }
            GameView.player.velX = 0;
        }
        // The actor copies the player's velocity so the two move as one; a block below zeroes
        // both.
        this.velX = GameView.player.velX;
        if (this.velX > 0) {
            // Looks one step ahead of the right edge: velX 1280 is 5 px, so a right edge of 118
            // samples tile column 123 / 24 = 5 at mid-body height.
            final int tileX = ((this.velX >> 8) + this.bounds[2]) / 24;
            if (GameView.tileAt(tileX, (this.posY - 12) / 24) >= 12) {
                ++this.timer;
                this.velX = 0;
                GameView.player.velX = 0;
                // Places posX half the width left of the blocking column's left edge: column 5
                // puts it at 120 minus half the width.
                this.posX = tileX * 24 - (this.bounds[2] - this.bounds[0]) / 2;
            }
            else {
                // Any unblocked move resets the blocked count, so timer > 4 below needs more than
                // four consecutive blocked updates.
                this.timer = 0;
            }
        }
        else if (this.velX < 0) {
            final int tileX = ((this.velX >> 8) + this.bounds[0]) / 24;
            if (GameView.tileAt(tileX, (this.posY - 12) / 24) >= 12) {
                ++this.timer;
                this.velX = 0;
                GameView.player.velX = 0;
                // The mirror case places posX half the width right of the blocking column's right
                // edge: column 5 gives 144 plus half the width.
                this.posX = tileX * 24 + 24 + (this.bounds[2] - this.bounds[0]) / 2;
            }
            else {
                this.timer = 0;
            }
        }
        if (GameView.player.target == this || GameView.player.action == 87) {
            GameView.player.getBounds();
            // keep the player pressed against the side of this actor
            if (GameView.player.posX - this.posX < 0) {
                // Uses the player's distance from posX to its right edge, so that the player's
                // right edge lands on this actor's left edge.
                GameView.player.posX = this.posX - (this.bounds[2] - this.bounds[0] >> 1) - (GameView.player.bounds[2] - GameView.player.posX);
            }
            else if (GameView.player.posX - this.posX > 0) {
                GameView.player.posX = this.posX + (this.bounds[2] - this.bounds[0] >> 1) + (GameView.player.posX - GameView.player.bounds[0]);
            }
            // After repeated blocking, if the tile above this actor's top row is 0, the link ends:
            // the player goes to action 161 at this actor's near edge and lastGrabber records this
            // actor.
            if (this.timer > 4 && GameView.tileAt(this.posX / 24, this.bounds[1] / 24 - 1) == 0) {
                this.setAction(0);
                GameView.player.velX = 0;
                GameView.player.velY = 0;
                GameView.player.setAction(161);
                GameView.player.setLink(null);
                this.timer = 0;
                GameView.player.posX = ((GameView.player.posX - this.posX > 0) ? this.bounds[2] : this.bounds[0]);
                Actor.lastGrabber = this;
            }
        }
    }

    /*
     * Runs the per-frame behaviour of world objects by switching on their current action number,
     * mostly reacting to GameView.player. Each case tests overlap between bounds or hit boxes, links
     * or unlinks the player through setLink, moves or snaps positions and velocities, and chains into
     * the next action or removes the actor through GameView.removeActor. Actions 0 and 23 leave the
     * switch and run a shared block that handles the player standing on, pushing or grabbing the
     * object, and that starts a fall when nothing is below. State shared across actors lives in
     * statics such as selected, active and tileCenter. Many cases call getBounds first so that bounds
     * reflects the current position before any overlap test.
     */
    // Per-frame action logic of an actor; the class's other members are declared in its other source parts.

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
                    // when tileCenter is 12 or more.
                    if (GameView.wasKeyPressed(16388) && (tileCenter != 22)) {
                        GameView.player.velX = 0;
                        if (tileCenter >= 12) {
                            GameView.player.setLink(null);
                            GameView.player.changeAction(63, 257);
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
                            GameView.player.changeAction(0, 8201);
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
                    if (GameView.wasKeyPressed(2) && (tileCenter != 22) && !isJumpState(GameView.player.action)) {
                        GameView.player.facingLeft = true;
                        GameView.player.setAction(25);
                        return;
                    }
                    if (GameView.wasKeyPressed(8) && (tileCenter != 22) && !isJumpState(GameView.player.action)) {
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
                    GameView.player.handleInput();
                    GameView.player.target.velX = GameView.player.velX = 0;
                    GameView.player.setLink(null);
                    return;
                }
            }
            // Other kind-3 actors that meet the same test are stopped as well, but the player is
            // unaffected.
            for (i = 0; i < GameView.actorCount; i++) {
                if (GameView.actors[i] != null && (GameView.actors[i].kind == 3)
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
    /*
     * Main game entity with position, physics, sprite, and state fields.
     */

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
            // Offsets are scaled by 256 before GameView.distance and shifted back by 8, so phase
            // ends up in pixels.
            phase = GameView.distance(Math.abs(posX - target.posX) << 8, Math.abs(posY - target.posY) << 8);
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
          if( GameView.hasFlag(2) ) {
            GameView.setStateFlag(2);
            if( GameView.loadChoices(0, 0, 61, -1) ) {
              GameView.setScreen(21);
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
          if( GameView.loadChoices(0, 0, 35, -1) ) {
            GameView.setScreen(21);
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
          GameView.setScreen(17);
          GameView.removeActor(this);
          GameView.setScreen(21);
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
          if( GameView.loadChoices(0, 0, 80, -1) ) {
            GameView.setScreen(21);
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
            GameView.setScreen(12);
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
          if( GameView.loadChoices(5, 0, 50, -1) ) {
            GameView.setScreen(21);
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
    // Actors with deathTimer -1 are removed once posY passes cameraY + 480.
    if( deathTimer == -1 && posY > GameView.cameraY + 320 + 160 ) {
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
    if( target == null && coins != -1 ) {
      setLink(GameView.findActorById(coins));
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
          changeAction(0, 4);
          break;
        } else if( target != null ) {
          flags |= 0x10;
          if( target.kind == 7 ) {
            velX = facingLeft ? -3584 : 3584;
            // More than 280 pixels from the player starts event 13 and sets the cutscene.
            if( Math.abs(GameView.player.posX - posX) > 280 ) {
              GameView.setScreen(13);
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

    /*
     * Holds the state of one game object: fixed-point and pixel positions, velocities, flag bits and
     * links to other actors. It also keeps static state that every instance shares, so one actor's
     * trigger changes what all the others see. applyOrder runs a zone rule picked by action; it tests
     * overlap with GameView.player or GameView.focusActor and then changes the player, linked actors, music, level
     * or game state, often removing the zone. assignNearbyTasks switches the actions of overlapping
     * actors by kind and action. updateBehavior2 steps a per-action state machine, which includes
     * clipping the projectile's path against hitBox.
     */

    // Trigger zones: cases that break out of the switch remove this trigger afterwards.
    private void applyOrder() {
        // Only case 10, once a target is found, and case 12 reach the trailing break. Every other
        // case either removes the zone itself or keeps it alive by returning.
        switch (this.action) {
            case 0:
                // Ability bit 16 is required, and the test reads GameView.player.target.bounds
                // directly, so the player must hold a linked target whenever that bit is set.
                if ((GameView.player.abilities & 16) != 0 && Actor.intersects(this.bounds, GameView.player.target.bounds)) {
                    Actor.baseY = GameView.player.posY;
                    // Launches the player at 3584 (14 << 8) horizontally, signed by facing, and
                    // -5120 (20 << 8) vertically, in the same fixed-point units as fixedX.
                    GameView.player.velX = GameView.player.facingLeft ? -3584 : 3584;
                    GameView.player.velY = -5120;
                    // -17 is ~16, so this clears ability bit 16 and the launch cannot repeat until
                    // the bit is set again.
                    GameView.player.abilities &= -17;
                    GameView.player.setAction(25);
                    GameView.player.target.setAction(3);
                    if (GameView.player.target.partner != null) {
                        // The partner gets flag bit 128 before the link is dropped on the next
                        // lines.
                        GameView.player.target.partner.flags = GameView.player.target.partner.flags | 128;
                    }
                    GameView.player.setLink(null);
                    return;
                }
                return;
            case 1:
                // Needs ability bit 128 and overlap with the linked target, plus key 16388 pressed
                // or held, or the direction key matching facing (2 when facing left, 8 otherwise)
                // just pressed.
                if ((GameView.player.abilities & 128) != 0 && Actor.intersects(this.bounds, GameView.player.target.bounds) && (GameView.wasKeyPressed(16388) || GameView.isKeyHeld(16388) || (GameView.player.facingLeft ? GameView.wasKeyPressed(2) : GameView.wasKeyPressed(8)))) {
                    GameView.player.coins = 1;
                    Actor.baseY = GameView.player.posY;
                    return;
                }
                return;
            case 4:
                if (Actor.intersects(this.bounds, GameView.player.bounds)) {
                    // The toast is rebuilt every update while the player overlaps. A timer of -1
                    // is not positive, so the else branch clears the text as soon as the player
                    // leaves; only a positive timer keeps it.
                    GameView.toastText = GameView.getText(GameView.levelIndex + 2, this.coins);
                    GameView.toastTimer = -1;
                } else {
                    if (GameView.toastTimer > 0) return;
                    GameView.toastText = null;
                }
                return;
            case 5:
                if (Actor.intersects(this.bounds, GameView.player.bounds)) {
                    if (GameView.wasKeyPressed(16388) || GameView.isKeyHeld(16388) || (GameView.player.facingLeft ? GameView.wasKeyPressed(2) : GameView.wasKeyPressed(8))) {
                        GameView.player.setAction(25);
                    }
                }
                return;
            case 6:
                if (Actor.intersects(this.bounds, GameView.player.bounds)) {
                    Actor.blocked = true;
                }
                return;
            case 7:
                if (Actor.intersects(this.bounds, GameView.player.bounds)) {
                    Actor.blocked = false;
                }
                return;
            case 9:
                // Skipping players already in action 125 or 58 makes the trap fire once per entry
                // instead of on every overlapping update.
                if (GameView.player.action != 125 && GameView.player.action != 58 && Actor.intersects(this.bounds, GameView.player.bounds)) {
                    GameView.player.setAction(125);
                    onTrapTriggered();
                    return;
                }
                return;
            case 10:
                // The target is looked up lazily and kept. If it is still missing, overlap does
                // nothing and the zone stays.
                if (this.target == null && this.targetIndex != -1) {
                    this.target = GameView.findActorById(this.targetIndex);
                }
                if (Actor.intersects(this.bounds, GameView.player.bounds)) {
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
                if (Actor.intersects(this.bounds, GameView.player.bounds)) {
                    if (this.targetIndex != -1) {
                        Actor temp = GameView.findActorById(this.targetIndex);
                        // Clears flag bit 32 only on a kind-27 actor in action 0; the zone is
                        // removed whether or not such an actor was found.
                        if (temp != null && temp.kind == 27 && temp.action == 0) {
                            temp.flags &= -33;
                        }
                    }
                    GameView.removeActor(this);
                    return;
                }
                return;
            case 12:
                if (Actor.intersects(this.bounds, GameView.player.bounds)) {
                    // Passes coins as the argument; the break then removes the zone.
                    GameView.switchLevel(this.coins);
                } else {
                    return;
                }
                break;
            case 13:
            case 14:
                if (Actor.intersects(this.bounds, GameView.player.bounds)) {
                    if (this.targetIndex != -1) {
                        Actor temp = GameView.findActorById(this.targetIndex);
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
                    GameView.removeActor(this);
                    return;
                }
                return;
            case 15:
                // Links once the target reaches action 0; setting targetIndex to -1 stops further
                // lookups.
                if (this.targetIndex != -1) {
                    Actor temp = GameView.findActorById(this.targetIndex);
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
                        GameView.player.setLink(null);
                        return;
                    } else if (GameView.player.target == null) {
                        if (!Actor.intersects(this.bounds, GameView.player.bounds)) return;
                        GameView.player.setLink(this);
                        return;
                    } else {
                        if (GameView.player.target != this || Actor.intersects(this.bounds, GameView.player.bounds)) return;
                        GameView.player.setLink(null);
                        return;
                    }
                }
                return;
            case 16:
                if (Actor.allDone || Actor.bossAlive) {
                    GameView.removeActor(this);
                } else {
                    if (GameView.focusActor == null) return;
                    short delay;
                    // Only under row state 3. The first update sets the shared countdown to 110,
                    // or 230 when spawnCount is 2, and flag bit 16. Later updates ride the scroll
                    // with 2048 added while the countdown is positive; one zone alone gets exactly
                    // 110 or 230 such updates.
                    if (GameView.levelTypes[GameView.levelIndex] == 3) {
                        if (!this.initialized) {
                            this.initialized = true;
                            delay = 110;
                            if (Actor.spawnCount == 2) {
                                delay = 230;
                            }
                            Actor.countdown = delay;
                            this.flags |= 16;
                        } else {
                            this.velY = GameView.scrollSpeed;
                            if (Actor.countdown-- > 0) {
                                this.velY += 2048;
                            }
                        }
                    }
                    if (this.targetIndex != -1 && this.target == null) {
                        this.target = GameView.findActorById(this.targetIndex);
                    }
                    // In mode 2 with attackKind 1, the focus actor that is targeting this zone
                    // switches to action 12 and retargets to this zone's own target.
                    if (this.attackKind == 1 && Actor.spawnCount == 2 && Actor.intersects(GameView.focusActor.bounds, this.bounds) && GameView.focusActor.target == this) {
                        GameView.focusActor.setAction(12);
                        GameView.focusActor.target = GameView.focusActor.target.target;
                    }
                }
                return;
            case 17:
                if (Actor.intersects(GameView.focusActor.bounds, this.bounds)) {
                    Actor.allDone = true;
                    GameView.removeActor(this);
                    return;
                }
                return;
            case 19:
                return;
            case 20:
                if (Actor.intersects(GameView.player.bounds, this.bounds)) {
                    // Game state 21 is entered only when placement succeeds, but the zone is
                    // removed either way.
                    if (GameView.loadChoices(0, GameView.levelIndex + 2, this.coins, -1)) {
                        GameView.setScreen(21);
                    }
                    GameView.removeActor(this);
                    return;
                }
                return;
            case 21:
                if (Actor.intersects(GameView.player.bounds, this.bounds)) {
                    // Unlike zone 20, this uses slot 2 and attackKind, and it records targetIndex
                    // in GameView.lastTargetIndex even when placement fails.
                    if (GameView.loadChoices(2, GameView.levelIndex + 2, this.coins, this.attackKind)) {
                        GameView.setScreen(21);
                    }
                    GameView.lastTargetIndex = this.targetIndex;
                    GameView.removeActor(this);
                    return;
                }
                return;
            case 22:
                if (Actor.intersects(this.bounds, GameView.player.bounds)) {
                    // A negative coins value stops music, the value 5 goes through playMusic with
                    // -1, and any other value is played as a track number.
                    if (this.coins < 0) {
                        GameView.stopMusic();
                    } else if (this.coins == 5) {
                        GameView.playMusic(this.coins, -1);
                    } else {
                        GameView.playMusicTrack(this.coins);
                    }
                    GameView.removeActor(this);
                    return;
                }
                return;
            case 23:
                // Marks every kind-11 actor overlapping the zone as initialized; the zone itself
                // stays.
                for (int i = 0; i < GameView.actorCount; i++) {
                    if (GameView.actors[i] != null && GameView.actors[i].kind == 11 && Actor.intersects(GameView.actors[i].bounds, this.bounds)) {
                        GameView.actors[i].initialized = true;
                    }
                }
                return;
            case 24:
                // Cells under the zone are cleared on every update and set again only when a
                // kind-9 actor overlaps; that actor is stopped horizontally and aligned before the
                // zone is removed.
                markCells(this.bounds, false);
                for (int i = 0; i < GameView.actorCount; i++) {
                    if (GameView.actors[i] != null && GameView.actors[i].kind == 9 && Actor.intersects(this.bounds, GameView.actors[i].bounds)) {
                        GameView.actors[i].velX = 0;
                        GameView.actors[i].changeAction(0, 8);
                        markCells(this.bounds, true);
                        GameView.removeActor(this);
                    }
                }
                return;
            case 25:
                if (Actor.intersects(GameView.player.bounds, this.bounds)) {
                    if (this.targetIndex != -1) {
                        Actor temp = GameView.findActorById(this.targetIndex);
                        // Acts only on a kind-37 actor whose coins is not 1. A token is reset only
                        // when the matching edge still equals it: coins 10 checks bounds[0]
                        // against tokenA, 11 checks [2] against tokenB, 12 checks [1] against
                        // tokenC, and 13 checks [3] against tokenD.
                        if (!(temp == null || temp.kind != 37 || temp.coins == 1)) {
                            if (temp.coins == 10 && temp.bounds[0] == GameView.tokenA) {
                                GameView.tokenA = 0;
                            }
                            if (temp.coins == 11 && temp.bounds[2] == GameView.tokenB) {
                                GameView.tokenB = 0;
                            }
                            if (temp.coins == 12 && temp.bounds[1] == GameView.tokenC) {
                                GameView.tokenC = 0;
                            }
                            if (temp.coins == 13 && temp.bounds[3] == GameView.tokenD) {
                                GameView.tokenD = 0;
                            }
                            GameView.removeActor(temp);
                        }
                    }
                    GameView.removeActor(this);
                    return;
                }
                return;
            case 26:
                // Fires only while the player is in action 15 or 16 and retries are below 2; coins
                // is stored as the pending action before game state 28.
                if ((GameView.player.action == 15 || GameView.player.action == 16) && Actor.intersects(this.bounds, GameView.player.bounds) && GameView.retries < 2) {
                    GameView.pendingDialog = this.coins;
                    GameView.setScreen(28);
                    GameView.removeActor(this);
                    return;
                }
                return;
            default:
                return;
        }
        GameView.removeActor(this);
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
        while (j < GameView.actorCount) {
            temp = GameView.actors[j];
            // Actors without bounds are skipped, as is everything when this actor has none.
            if (temp != null && temp.bounds != null && this.bounds != null) {
                if (!Actor.intersects(temp.bounds, this.bounds)) {
                    j++;
                    continue;
                }
                if (temp.kind == 3 && temp.action == 30) {
                    GameView.playMusicTrack(9);
                    temp.setAction(37);
                    markCells(temp.bounds, true);
                    result = true;
                } else if (temp.kind == 4 && temp.action == 50) {
                    GameView.playMusicTrack(9);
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
                    GameView.playMusicTrack(9);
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
                if (Actor.projectile != null && (Actor.projectile.flags & 128) == 0) {
                    // The start point is the projectile's fixed position advanced by its velocity
                    // and shifted to pixels; the end point is its pixel position.
                    x0 = Actor.projectile.fixedX + Actor.projectile.velX >> 8;
                    y0 = Actor.projectile.fixedY + Actor.projectile.velY >> 8;
                    x1 = Actor.projectile.posX;
                    y1 = Actor.projectile.posY;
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
                        Actor.projectile.setAction(12);
                        Actor.projectile.frame = (Actor.angle - 30 + 10) / 20;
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
                if (Actor.intersects(this.bounds, GameView.player.bounds) && (Actor.cooldownTimer += 6) > GameView.maxCharge) {
                    Actor.cooldownTimer = GameView.maxCharge;
                }
                // Only action 3 hurts. Players in action 58 are skipped, and resolveStacking runs
                // before event 4 is sent.
                if (this.action == 3 && GameView.player.action != 58 && Actor.intersects(this.hitBox, GameView.player.bounds)) {
                    this.resolveStacking();
                    GameView.player.onEvent(4, 0, 0, this);
                }
                // Action 3 moves on to 8 when the player's linked kind-22 target in action 7
                // touches the hit box.
                if (this.action == 3 && GameView.player.target != null && GameView.player.target.kind == 22 && GameView.player.target.action == 7 && Actor.intersects(this.hitBox, GameView.player.target.bounds)) {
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
                if (!this.canAttackPlayer() || !Actor.intersects(GameView.player.hitBox, this.bounds)) break;
                this.velY = 2560;
                this.turnRate = 0x200;
                this.flags |= 0x10;
                this.setAction(5);
                if (this.coins <= 0) break;
                GameView.setFocusActor(GameView.findActorById(this.coins));
                GameView.player.setAction(0);
                break;
            }
            case 5: {
                if (this.assignNearbyTasks()) {
                    GameView.removeActor(this);
                    break;
                }
                // Tiles are 24 pixels; a tile value of 20 or more stops the fall and snaps posY
                // down to a tile edge (53 becomes 48) before removal.
                if (GameView.tileAt(this.posX / 24, this.posY / 24) >= 20) {
                    this.velY = 0;
                    this.posY = this.posY / 24 * 24;
                    GameView.removeActor(this);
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
                this.velY = GameView.scrollSpeed + 12288;
                if (this.posY < GameView.groundY + this.baseY2) break;
                this.velY = GameView.scrollSpeed;
                this.setAction(11);
                break;
            }
            case 11: {
                if (this.hitBox[0] != this.hitBox[2] && Actor.intersects(GameView.player.bounds, this.hitBox)) {
                    GameView.player.onEvent(38, 0, 0, this);
                }
                this.velY = GameView.scrollSpeed;
                if (!this.isAtLastFrame()) break;
                this.setAction(12);
                break;
            }
            case 12: {
                if (this.hitBox[0] != this.hitBox[2] && Actor.intersects(GameView.player.bounds, this.hitBox)) {
                    GameView.player.onEvent(38, 0, 0, this);
                }
                this.velY = 0;
                this.velX = 0;
                // Stays idle while in range and is removed once it leaves.
                if (this.isInRange()) break;
                GameView.removeActor(this);
                break;
            }
            case 13: {
                if (this.isInRange()) {
                    // Holds at the ground offset while in range; when the animation ends it sits
                    // exactly on groundY and restarts the fall of action 10.
                    this.posY = GameView.groundY + this.baseY2;
                }
                if (!this.isAtLastFrame()) break;
                this.posY = GameView.groundY;
                this.setAction(10);
                break;
            }
            case 14: {
                if (GameView.focusActor == null) break;
                // Mode 1 moves 2560 against the scroll while the focus's bounds[1] lies below the
                // player's posY; otherwise it moves 2560 with it.
                if (GameView.focusActor.bounds[1] > GameView.player.posY && Actor.spawnCount == 1) {
                    this.velY = GameView.scrollSpeed - 2560;
                } else {
                    this.velY = GameView.scrollSpeed + 2560;
                }
                // Mode 0 stops at groundY + baseY2. Mode 1 stops within 6 pixels of the aim point
                // on either axis, since the bounds of ±7 are strict. Mode 2 never stops here.
                if (this.posY >= GameView.groundY + this.baseY2 && Actor.spawnCount == 0
                        || (this.posY > this.hitTimer - 7 && this.posY < this.hitTimer + 7 || this.posX > this.attackTimer - 7 && this.posX < this.attackTimer + 7) && Actor.spawnCount == 1) {
                    this.velX = 0;
                    this.velY = GameView.scrollSpeed;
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
                        this.posX = this.attackTimer = GameView.player.bounds[0] + GameView.player.bounds[2] >> 1;
                        this.posY = this.hitTimer = GameView.player.bounds[1] + GameView.player.bounds[3] >> 1;
                        this.initialized = true;
                    } else {
                        this.hitTimer -= GameView.scrollSpeed;
                        this.velY = GameView.scrollSpeed;
                    }
                } else if (this.isInRange() || Actor.spawnCount == 0) {
                    this.posY = GameView.groundY + this.baseY2;
                }
                if (!this.isAtLastFrame()) break;
                // 0xA00 is 2560, the vertical speed used in action 14, so velX = 2560 * dx / dy
                // keeps the path on a straight line. Example: dx 30 and dy 60 give 1280. A zero dy
                // skips the division and leaves velX unchanged.
                if (GameView.focusActor.bounds[1] - this.posY != 0) {
                    if (Actor.spawnCount == 0) {
                        this.velX = 0xA00 * (GameView.focusActor.bounds[2] - this.posX) / (GameView.focusActor.bounds[1] - this.posY);
                    } else {
                        this.velX = 0xA00 * (GameView.focusActor.bounds[2] - this.attackTimer) / (GameView.focusActor.bounds[1] - this.posY);
                    }
                }
                if (Actor.spawnCount == 1) {
                    // Mode 1 keeps the size but forces the sign toward the player: positive when
                    // the focus lies left of the player's posX.
                    this.velX = GameView.focusActor.bounds[2] < GameView.player.posX ? Math.abs(this.velX) : -Math.abs(this.velX);
                }
                // Then it jumps to the focus point, puts the focus in action 5 for mode 1 or
                // action 2 otherwise, and starts moving in action 14.
                this.posX = GameView.focusActor.bounds[2];
                this.posY = GameView.focusActor.bounds[1];
                if (Actor.spawnCount == 1) {
                    GameView.focusActor.setAction(5);
                } else {
                    GameView.focusActor.setAction(2);
                }
                this.setAction(14);
                break;
            }
            case 16: {
                if (Actor.intersects(GameView.player.bounds, this.bounds)) {
                    // Sends event 38 to the player on any overlap with bounds, not hitBox, and is
                    // removed once out of range.
                    GameView.player.onEvent(38, 0, 0, this);
                }
                if (this.isInRange()) break;
                GameView.removeActor(this);
                break;
            }
            default:
                break;
        }
    }

    /*
     * Runs per-object behaviour for the game's ropes, trigger zones, moving platforms, chasers and
     * checkpoints, and handles power selection, working directly on shared state in GameView (player,
     * camera, tile map, save data). A rope actor and the actor hanging on it point at each other
     * through swingPartner. updateSwing swings the rope, reads the player's input while hanging and
     * tests for a new grab; placeOnSwing then pins the hanger to the rope, and releaseSwing breaks
     * both links. Platforms write solid or empty tiles through markCells as they move and share the
     * static platform to carry the player. Static fields are shared by every actor.
     */
    /*
     * Mutable game object whose public fields are read and written directly by other actors, as the
     * rope and platform code here does to the player.
     */

    // Rope physics: swings the rope, handles the player's input while hanging on it
    // and lets the player grab it.
    private void updateSwing() {
        // Integration is skipped at rest, so a resting rope stays exactly at zero.
        if (swingSpeed != 0 || swingAngle != 0) {
            int previousSpeed = swingSpeed;
            // The angle moves by twice the speed, and the speed is pulled back by twice the sine,
            // giving a pendulum that swings toward zero.
            swingAngle += swingSpeed << 1;
            swingSpeed -= GameView.sinFixed(swingAngle >> 8) << 1;
            // A variant 1 rope throws the player off at a turning point, when the speed changes
            // sign (the product goes negative), facing the side the rope is on.
            if (linkState == 1 && swingPartner == GameView.player && delay == 1 && previousSpeed * swingSpeed < 0) {
                facingLeft = swingAngle < 0;
                GameView.player.releaseSwing();
            }
            int previousSide = swingSide;
            swingSide = swingAngle > 0 ? 1 : -1;
            // Each crossing of the vertical drops an eighth of the speed: 800 becomes 700.
            if (previousSide != swingSide) {
                swingSpeed -= swingSpeed >> 3;
            }
        }
        if (linkState == 1) {
            Actor player;
            // Only the player's input is read, and never on a variant 1 rope; player.swingPartner
            // is this rope, and the else-if chain lets one key act per tick.
            if (swingPartner == GameView.player && (player = GameView.player).swingPartner.delay != 1) {
                Actor rope = player.swingPartner;
                if (GameView.wasKeyPressed(65568)) {
                    player.setAction(101);
                } else if (GameView.isKeyHeld(4112)) {
                    player.facingLeft = true;
                } else if (GameView.isKeyHeld(8256)) {
                    player.facingLeft = false;
                } else if (GameView.wasKeyPressed(2)) {
                    player.facingLeft = true;
                    player.releaseSwing();
                } else if (GameView.wasKeyPressed(8)) {
                    player.facingLeft = false;
                    player.releaseSwing();
                } else if (GameView.wasKeyPressed(8256)) {
                    // Pumping only works from the left side while moving right: from near vertical
                    // the angle jumps to -1280, otherwise it gains 512, and the push shrinks
                    // toward the extreme; at -1280 the speed gains (20480 - 1280) / 80 = 240.
                    if (rope.swingAngle <= 0 && rope.swingSpeed >= 0) {
                        if (rope.swingAngle <= 0 && rope.swingAngle > -1280) {
                            rope.swingAngle = -1280;
                        } else {
                            rope.swingAngle += 512;
                        }
                        rope.swingSpeed += (20480 + rope.swingAngle) / 80;
                    }
                    player.setAction(!player.facingLeft ? 99 : 100);
                } else if (GameView.wasKeyPressed(4112)) {
                    // Mirror of the right-key pump for the other side.
                    if (rope.swingAngle >= 0 && rope.swingSpeed <= 0) {
                        if (rope.swingAngle >= 0 && rope.swingAngle < 1280) {
                            rope.swingAngle = 1280;
                        } else {
                            rope.swingAngle -= 512;
                        }
                        rope.swingSpeed -= (20480 - rope.swingAngle) / 80;
                    }
                    player.setAction(player.facingLeft ? 99 : 100);
                } else if (GameView.wasKeyPressed(16388)) {
                    // A first press stops the swing; later presses climb one segment while
                    // ropeIndex is at least 2, so it never drops below 1.
                    if (rope.swingSpeed != 0 || rope.swingAngle != 0) {
                        rope.swingAngle = 0;
                        rope.swingSpeed = 0;
                    } else if (player.action == 96 || player.action == 98 || player.action == 97 && player.frame == 0) {
                        if (rope.ropeIndex - 2 >= 0) {
                            rope.ropeIndex--;
                            player.setAction(97);
                        } else {
                            player.setAction(96);
                        }
                    } else if (player.action != 97 && player.isAtLastFrame()) {
                        player.setAction(96);
                    }
                } else if (GameView.wasKeyPressed(33024)) {
                    // A moving rope is stopped first; at rest the player climbs down while
                    // ropeIndex + 2 <= ropeLength - 2. With ropeLength 10 the lowest index is 7,
                    // and the next press drops the player with both links cleared.
                    if (rope.swingSpeed == 0 && rope.swingAngle == 0) {
                        if (rope.ropeIndex + 2 <= rope.ropeLength - 2) {
                            rope.ropeIndex++;
                            player.setAction(60);
                        } else {
                            player.setAction(51);
                            player.velX = 0;
                            player.velY = 2560;
                            if (player.swingPartner.delay == 2) {
                                GameView.player.flushChild();
                            }
                            player.swingPartner.linkState = 0;
                            player.swingPartner.swingPartner = null;
                            player.linkState &= ~0x40;
                        }
                    } else {
                        rope.swingAngle = 0;
                        rope.swingSpeed = 0;
                    }
                } else if (player.action != 96 && (player.isAtLastFrame() || player.frame == 0)) {
                    player.setAction(96);
                }
            }
            // Checked again because the input above may have released the player.
            if (linkState == 1) {
                placeOnSwing(swingPartner);
                // On a variant 2 rope the player's attachment is made on demand and kept at the
                // player's x and the vertical middle of its box.
                if (delay == 2) {
                    if (GameView.player.partner == null) {
                        GameView.player.spawnPending(14, 14, 11, 302);
                    }
                    GameView.player.partner.posY = (GameView.player.bounds[1] + GameView.player.bounds[3]) / 2;
                    GameView.player.partner.posX = GameView.player.posX;
                    GameView.player.partner.facingLeft = false;
                }
            }
        }
        // Grab test: the player is in a grabbing action, is on no rope, and this rope is free.
        if (isJumpState(GameView.player.action) && GameView.player.swingPartner != this && (GameView.player.linkState & 0x40) == 0 && linkState == 0) {
            Actor player = GameView.player;
            Actor rope = this;
            int segment;
            // Quick rejection before the box test: the player is above the anchor, outside the
            // reach sideways, or more than reach plus 64 pixels below.
            if (player.fixedY < rope.fixedY) {
                segment = -1;
            } else {
                int reach = 3072 * rope.ropeLength;
                if (player.fixedX > rope.fixedX + reach) {
                    segment = -1;
                } else if (player.fixedX < rope.fixedX - reach) {
                    segment = -1;
                } else if (player.fixedY > rope.fixedY + reach + 16384) {
                    segment = -1;
                } else {
                    int[] playerBox = player.getBounds();
                    // The player's box is widened 24 pixels on the side given by the rope's
                    // facingLeft.
                    if (rope.facingLeft) {
                        playerBox[0] = (player.fixedX >> 8) - 24;
                        playerBox[2] = player.fixedX >> 8;
                    } else {
                        playerBox[0] = player.fixedX >> 8;
                        playerBox[2] = (player.fixedX >> 8) + 24;
                    }
                    int grabLength = 3072 * rope.ropeIndex;
                    int angle = rope.swingAngle >> 8;
                    int offsetX = grabLength * GameView.sinFixed(angle) >> 8;
                    int offsetY = grabLength * GameView.cosFixed(angle) >> 8;
                    // The rope's box runs from the anchor to the point at the current ropeIndex
                    // sideways, with a 4 pixel margin, and down from the anchor by offsetY plus
                    // the length below that point.
                    if (offsetX > 0) {
                        rope.bounds[0] = (rope.fixedX >> 8) - 4;
                        rope.bounds[2] = (rope.fixedX + offsetX >> 8) + 4;
                    } else {
                        rope.bounds[0] = (rope.fixedX + offsetX >> 8) - 4;
                        rope.bounds[2] = (rope.fixedX >> 8) + 4;
                    }
                    rope.bounds[1] = rope.fixedY >> 8;
                    rope.bounds[3] = rope.fixedY + offsetY + reach - grabLength >> 8;
                    if (!intersects(playerBox, rope.bounds)) {
                        segment = -1;
                    } else {
                        int index;
                        // Segment from height below the anchor: (dy - 24 px) / 12 px, clamped to
                        // 0..ropeLength-2, then rounded down to even. For dy of 60 px, (15360 -
                        // 6144) / 3072 = 3, which becomes 2.
                        if ((index = (player.fixedY - rope.fixedY - 6144) / 3072) < 0) {
                            index = 0;
                        }
                        if (index > rope.ropeLength - 2) {
                            index = rope.ropeLength - 2;
                        }
                        segment = index < 0 ? -1 : index & 0xfffe;
                    }
                }
            }
            int grabIndex = segment;
            // On a grab, power goes back to 0, keys are reset, both links are set and the rope
            // gets a push toward the player's facing side, four times as strong on variant 1.
            if (segment >= 0) {
                requestAction(0);
                GameView.clearInput();
                ropeIndex = grabIndex;
                linkState = 1;
                swingPartner = GameView.player;
                GameView.player.swingPartner = this;
                GameView.player.nextAction = 101;
                if (GameView.player.facingLeft) {
                    swingAngle -= 256;
                    swingSpeed -= 512;
                } else {
                    swingAngle += 256;
                    swingSpeed += 512;
                }
                if (delay == 1) {
                    swingAngle <<= 2;
                    swingSpeed <<= 2;
                }
                placeOnSwing(GameView.player);
                GameView.player.linkState |= 0x40;
                GameView.player.setAction(96);
            }
        }
        // At either extreme the speed is zeroed, so the rope stops there.
        if (swingAngle < -20480) {
            swingAngle = -20480;
            swingSpeed = 0;
        }
        if (swingAngle > 20480) {
            swingAngle = 20480;
            swingSpeed = 0;
        }
        // Only values 0..127 pass the mask, since negatives keep their high bits; small
        // non-negative angle and speed are snapped to rest.
        if ((swingAngle & ~0x7f) == 0 && (swingSpeed & ~0x7f) == 0) {
            swingSpeed = 0;
            swingAngle = 0;
        }
    }

    // Puts the hanging actor at the grabbed point of the rope.
    private void placeOnSwing(Actor target) {
        int length = ropeIndex * 3072;
        int angle = swingAngle >> 8;
        int offsetX = length * GameView.sinFixed(angle) >> 8;
        int offsetY = length * GameView.cosFixed(angle) >> 8;
        target.fixedX = fixedX + offsetX;
        // The target's box height is added, in fixed point, to the rope point's y.
        target.fixedY = fixedY + offsetY + (target.bounds[3] - target.bounds[1] << 8);
        target.posX = target.fixedX >> 8;
        target.posY = target.fixedY >> 8;
        // Velocities and accelerations are zeroed, so only the rope moves the hanger.
        target.turnRate = 0;
        target.accX = 0;
        target.velY = 0;
        target.velX = 0;
    }

    /**
     * Jumps off the rope held in swingPartner, which must not be null: variant 1 gives a smaller
     * launch with action 26, others action 51 with no sideways speed when isBlocked. Both links
     * and bit 0x40 are then cleared.
     */
    private void releaseSwing() {
        if (swingPartner.delay == 1) {
            setAction(26);
            velX = facingLeft ? -2304 : 2304;
            velY = -2560;
        } else {
            setAction(51);
            velX = facingLeft ? -3072 : 3072;
            velY = -3840;
            if (isWallAhead()) {
                velX = 0;
            }
        }
        if (swingPartner.delay == 2) {
            GameView.player.flushChild();
        }
        swingPartner.linkState = 0;
        swingPartner.swingPartner = null;
        linkState &= ~0x40;
    }

    /**
     * Action 32 drops until posY reaches targetY below the camera, is held there, starts the fall
     * sequence once and is removed when its animation ends. Any other action is a zone that is
     * removed once the player has entered and then left.
     */
    private void updateRetreatAi() {
        if (action == 32) {
            if (posY >= GameView.cameraY + targetY) {
                if (!fallLocked && fallState < 0) {
                    fallState = 0;
                    fallTick = GameView.frameCounter + 15;
                }
                posY = GameView.cameraY + targetY;
                if (isAtLastFrame()) {
                    GameView.removeActor(this);
                }
            }
            return;
        }
        if (bounds == null) {
            return;
        }
        if (intersects(GameView.player.bounds, bounds)) {
            linkedId = 1;
        }
        if (linkedId == 1 && !intersects(GameView.player.bounds, bounds)) {
            GameView.removeActor(this);
        }
    }

    private void updatePlatform() {
        // Bit 0x40 is set on arrival at targetY; from then on the platform does nothing.
        if ((flags & 0x40) != 0) {
            return;
        }
        getBounds();
        switch (action) {
            case 0:
            case 3:
                {
                    int carrying;
                    // The player is carried only when the platform is wider than the player on
                    // both sides and overlaps it.
                    if ((carrying = bounds[0] < GameView.player.bounds[0] && bounds[2] > GameView.player.bounds[2] && intersects(bounds, GameView.player.bounds) ? 1 : 0) != 0) {
                        platform = this;
                    }
                    // Ticks spent away from the target are counted; past delay, a linked kind 27
                    // platform in action 0 or 3 has 0x20 cleared, just once.
                    if (posY != targetY) {
                        platformTick++;
                        if (platformTick > delay && linkedId != -1) {
                            Actor linked;
                            if ((linked = GameView.findActorById(linkedId)) != null && linked.kind == 27 && (linked.action == 0 || linked.action == 3)) {
                                linked.flags &= ~0x20;
                            }
                            linkedId = -1;
                        }
                    }
                    if (velY != 0) {
                        // Going down, the tiles it has left are cleared, and lastTileY moves on
                        // after each full 24 pixels; going up, each full tile it covers is made
                        // solid.
                        if (velY > 0) {
                            if (posY - lastTileY <= velY >> 8) {
                                bounds[1] = lastTileY;
                                bounds[3] = posY + 24;
                                markCells(bounds, true);
                            }
                            if ((posY - lastTileY) / 24 > 0) {
                                lastTileY = posY;
                            }
                        } else if ((lastTileY - posY) / 24 > 0) {
                            bounds[1] = posY;
                            bounds[3] = lastTileY;
                            markCells(bounds, false);
                            lastTileY = posY;
                        }
                        if (bounds[0] > GameView.player.bounds[2] || bounds[2] < GameView.player.bounds[0]) {
                            platform = null;
                        }
                        // Arrival is found when the next step would end farther from targetY than
                        // now: it snaps to targetY, stops, sets 0x40, makes its tiles solid and
                        // sets down a riding player.
                        if (Math.abs(posY + (velY >> 8) - targetY) > Math.abs(posY - targetY)) {
                            if (linkedId != -1) {
                                Actor linked;
                                if ((linked = GameView.findActorById(linkedId)) != null && linked.kind == 27 && (linked.action == 0 || linked.action == 3)) {
                                    linked.flags &= ~0x20;
                                }
                                linkedId = -1;
                            }
                            if (platform == this) {
                                Actor player = GameView.player;
                                GameView.player.turnRate = 0;
                                player.velY = 0;
                                GameView.player.posY = posY;
                                platform = null;
                            }
                            flags |= 0x40;
                            velY = 0;
                            posY = targetY;
                            markCells(bounds, false);
                        }
                        // A player that is neither riding nor carried but overlaps is moved with
                        // it in actions 41, 69, 70 and 71, and takes damage in other grabbing
                        // actions except 51.
                        if (platform != this && carrying == 0) {
                            if (intersects(bounds, GameView.player.bounds)) {
                                if (GameView.player.action != 41 && GameView.player.action != 71 && GameView.player.action != 69 && GameView.player.action != 70) {
                                    if (GameView.player.action != 51 && isJumpState(GameView.player.action)) {
                                        GameView.player.takeDamage(0);
                                        return;
                                    }
                                    break;
                                }
                                GameView.player.velY = velY;
                                GameView.player.posY = posY;
                                return;
                            }
                            break;
                        }
                        GameView.player.landOnPlatform();
                        if (velY != 0) {
                            GameView.player.velY = velY;
                            GameView.player.posY = posY;
                            return;
                        }
                        break;
                    }
                    // On a stopped platform, a player who was riding but is no longer carried gets
                    // its speed and is let go.
                    if (platform == this && carrying == 0) {
                        if (velY != 0) {
                            GameView.player.velY = velY;
                            GameView.player.posY = posY;
                        }
                        platform = null;
                        return;
                    }
                    break;
                }
            case 1:
                flags |= 0x10;
                // The camera follows this chaser while it is within 120 pixels of the player and
                // the player moves in the facing direction.
                if (Math.abs(GameView.player.posX - posX) < 120 && (facingLeft ? GameView.player.velX <= 0 : GameView.player.velX >= 0) && GameView.player.action != 0
                        && GameView.player.action != 58) {
                    GameView.cameraTarget = this;
                } else {
                    GameView.cameraTarget = GameView.player;
                }
                velX = facingLeft ? 1536 : -1536;
                // More than 200 pixels behind the player, it moves at the player's speed if that
                // exceeds 2560, otherwise at 2560.
                if (GameView.player.posX - posX > 200) {
                    velX = Math.abs(GameView.player.velX) > 2560 ? GameView.player.velX : facingLeft ? 2560 : -2560;
                }
                if (intersects(bounds, GameView.player.bounds)) {
                    velX = 0;
                    GameView.cameraTarget = GameView.player;
                    GameView.player.setAction(58);
                    return;
                }
                break;
            // Vertical chaser fixed 150 pixels right of the camera, rising 256 a tick, or moving
            // at the player's velY when the player is more than 200 pixels below.
            case 2:
                flags |= 0x10;
                GameView.cameraTarget = GameView.player;
                nextAction = 302;
                posX = GameView.cameraX + 150;
                velY = -256;
                if (GameView.player.posY - posY > 200) {
                    velY = GameView.player.velY;
                }
                if (intersects(bounds, GameView.player.bounds)) {
                    GameView.player.setAction(58);
                }
                break;
            default:
                break;
        }
    }

    // Sets every 24-pixel tile under the box to empty or to a solid tile.
    private void markCells(int[] box, boolean clear) {
        // The 12 pixel offsets pick only tiles whose centre lies in the box: a box from 10 to 40
        // covers columns 0 and 1, whose centres are 12 and 36.
        int firstColumn = (box[0] + 12) / 24;
        int lastColumn = (box[2] - 12) / 24;
        int firstRow = (box[1] + 12) / 24;
        int lastRow = (box[3] - 12) / 24;
        for (int column = firstColumn; column <= lastColumn; column++) {
            for (int row = firstRow; row <= lastRow; row++) {
                if (clear) {
                    GameView.setTile(column, row, 0);
                } else if (kind == 3 && action == 30) {
                    GameView.setTile(column, row, 2);
                } else {
                    GameView.setTile(column, row, 20);
                }
            }
        }
    }

    private void saveCheckpoint() {
        // Level type 3 saves once autoScroll is 0 and the checkpoint is not above the player;
        // other levels need the player to overlap it.
        if (GameView.levelTypes[GameView.levelIndex] == 3) {
            if (GameView.autoScroll != 0 || posY < GameView.player.posY) {
                return;
            }
        } else if (!intersects(bounds, GameView.player.bounds)) {
            return;
        }
        // Only a higher level number replaces the stored one.
        if (GameView.saveData[14] < GameView.levelIndex) {
            GameView.writeShort(GameView.saveData, 14, (short) GameView.levelIndex);
        }
        GameView.writeShort(GameView.saveData, 15, (short) id);
        GameView.writeShort(GameView.saveData, 16, (short) posX);
        GameView.writeShort(GameView.saveData, 18, (short) posY);
        GameView.writeShort(GameView.saveData, 20, (short) (GameView.player.facingLeft ? 1 : 0));
        GameView.writeShort(GameView.saveData, 22, (short) flagBits);
        GameView.writeShort(GameView.saveData, 24, (short) weapon);
        GameView.writeShort(GameView.saveData, 32, (short) GameView.statCounters[0]);
        GameView.writeShort(GameView.saveData, 34, (short) GameView.statCounters[3]);
        // stats[2] is stored divided by 1000 to fit a short.
        GameView.writeShort(GameView.saveData, 36, (short) (GameView.statCounters[2] / 1000));
        GameView.writeShort(GameView.saveData, 38, (short) GameView.statCounters[4]);
        GameView.writeShort(GameView.saveData, 26, (short) GameView.score);
        GameView.writeShort(GameView.saveData, 28, (short) GameView.lives);
        GameView.writeShort(GameView.saveData, 30, (short) GameView.bonus);
        GameView.removeActor(this);
        // After saving, the checkpoint is removed, items whose state is not -98 are restored, and
        // spawns whose state is -99 get -99 in their 14-entry block of actorSaveData.
        for (int i = 0; i < GameView.actorCount; i++) {
            if (GameView.actors[i] != null && GameView.actors[i].saveSlot != -98) {
                GameView.saveActorState(GameView.actors[i], GameView.actors[i].saveSlot);
            }
        }
        for (int i = 0; i < GameView.maxActors; i++) {
            if (GameView.actorFlags[i] == -99) {
                GameView.actorSaveData[i * 14] = -99;
            }
        }
    }

    public static void addFlags(int power) {
        // Bits are ORed in, so repeats do nothing.
        flagBits |= power;
    }

    /**
     * Power 0 is always allowed; a locked power returns false. weapon is set before the
     * checks and put back to 0 on some failures.
     */
    public final boolean requestAction(int power) {
        if (power != 0 && (flagBits & power) == 0) {
            return false;
        }
        weapon = power;
        if (leader != null && leader.partner != null && leader.partner.kind == 16 && (leader.partner.action == 2 || leader.partner.action == 8)) {
            leader.flushChild();
        }
        // Powers other than 1 and 8 are refused in actions 46 and 49.
        if (power != 1 && power != 8) {
            if (power != 0 && (action == 46 || action == 49)) {
                weapon = 0;
                if (leader != null && leader.partner != null && leader.partner.kind == 16 && leader.partner.action == 2) {
                    leader.flushChild();
                }
                return false;
            }
        } else {
            // Power 1 needs charges, otherwise it falls back to 0; that call takes the other
            // branch, so it recurses only once.
            if (primaryAmmo <= 0 && power != 8) {
                requestAction(0);
                if (leader != null && leader.partner != null && leader.partner.kind == 16 && leader.partner.action == 2) {
                    leader.flushChild();
                }
                return false;
            }
            if (action != 46 && action != 49) {
                setAction(108);
            } else {
                setAction(49);
            }
            GameView.clearInput();
            angle = 90;
            // With angle at 90, the frame is (90 - 30 + 10) / 20 = 3.
            frame = (angle - 30 + 10) / 20;
            getBounds();
            refreshPose();
        }
        return true;
    }

    // Draws a chain of sprite frames between two fixed-point points.
    private static void drawSegments(Graphics graphics, Sprite sheet, int frameIndex, int startX, int startY, int endX, int endY) {
        // Camera offset is removed in fixed point, giving screen coordinates.
        int fromX = startX - (GameView.cameraX << 8);
        int toX = endX - (GameView.cameraX << 8);
        int fromY = startY - (GameView.cameraY << 8);
        int toY = endY - (GameView.cameraY << 8);
        int length = GameView.distance(fromX - toX, fromY - toY);
        int links;
        // Frame 75 is drawn every 5 pixels, others every 10.
        if (frameIndex == 75) {
            links = length / 1280;
        } else {
            links = length / 2560;
        }
        // Shorter than one spacing, a single sprite is drawn at the end point.
        if (links == 0) {
            sheet.draw(graphics, frameIndex, toX >> 8, toY >> 8, 0, 0, 0);
            return;
        }
        // Links start at the start point and step evenly, so the last is one step short of the
        // end: 25 pixels with 10 spacing draws 2, at 0 and 12.5 pixels.
        int stepX = (toX - fromX) / links;
        int stepY = (toY - fromY) / links;
        for (int link = 0; link < links; link++) {
            sheet.draw(graphics, frameIndex, fromX + link * stepX >> 8, fromY + link * stepY >> 8, 0, 0, 0);
        }
    }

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

    /**
     * Flag 128 marks a travelling actor as finished. The next call then falls into the first
     * branch, where no case matches actions 1, 7 or 12, so the actor stays idle.
     */
    private void updatePickup() {
        if ((action != 1 && action != 7 && action != 12) || (flags & 128) != 0) {
            if (action == 26 && intersects(bounds, GameView.player.bounds)) {
                // Effect 21 plays only if `loadChoices` reports the slot free. Pickups use slots
                // 32, 33 and 34.
                if (GameView.loadChoices(0, 0, 32, -1)) GameView.setScreen(21);
                ammo2 = bonusTable2[GameView.difficulty];
                GameView.playMusicTrack(8);
                GameView.player.setAction(112);
                GameView.clearInput();
                // The chained assignment runs right to left, so all four motion fields end at 0
                // and the player stops dead.
                GameView.player.accX = GameView.player.velY = GameView.player.velX = GameView.player.turnRate = 0;
                GameView.removeActor(this);
            } else if (action == 25 && intersects(bounds, GameView.player.bounds)) {
                if (GameView.loadChoices(0, 0, 33, -1)) GameView.setScreen(21);
                cooldownA = bonusTable[GameView.difficulty];
                GameView.playMusicTrack(8);
                GameView.player.setAction(112);
                GameView.clearInput();
                GameView.player.accX = GameView.player.velY = GameView.player.velX = GameView.player.turnRate = 0;
                GameView.removeActor(this);
            } else if (action == 13 && intersects(bounds, GameView.player.bounds)) {
                if (GameView.loadChoices(0, 0, 32, -1)) GameView.setScreen(21);
                addFlags(4);
                ammo2 = bonusTable2[GameView.difficulty];
                GameView.player.requestAction(4);
                GameView.playMusicTrack(8);
                GameView.player.setAction(112);
                GameView.clearInput();
                GameView.player.accX = GameView.player.velY = GameView.player.velX = GameView.player.turnRate = 0;
                GameView.removeActor(this);
            } else if (action == 0 && intersects(bounds, GameView.player.bounds)) {
                if (GameView.loadChoices(0, 0, 33, -1)) GameView.setScreen(21);
                addFlags(1);
                cooldownA = bonusTable[GameView.difficulty];
                GameView.player.requestAction(1);
                GameView.playMusicTrack(8);
                GameView.player.setAction(112);
                GameView.clearInput();
                GameView.player.accX = GameView.player.velY = GameView.player.velX = GameView.player.turnRate = 0;
                GameView.removeActor(this);
            } else if (action == 11 && intersects(bounds, GameView.player.bounds)) {
                if (GameView.loadChoices(0, 0, 34, -1)) GameView.setScreen(21);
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
                            if (GameView.distance(velX, velY) < 1024) {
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
            frame = GameView.distance(dx, dy);
            int mag = GameView.distance(dx, dy);
            int nextX = 0;
            int nextY = 0;

            // A zero-length path moves nothing. It restores the player through `requestAction(0)`
            // and `handleInput`, then marks the HUD actor done.
            if (mag == 0) {
                GameView.player.requestAction(0);
                GameView.player.handleInput();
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
                            if (GameView.player.phase <= 1) Actor.comboCount = 0;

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

    /*
     * Actor keeps per-object position, velocity, bounds and flag state, and steps through numbered
     * actions on each update. One routine looks up a target actor by id and follows it. Once the
     * target reaches a listed action, it homes in on the player, adds a bonus capped by current health
     * on contact, and removes itself after its last frame. Another routine pins the actor to a fixed
     * offset from the camera while the shared static phase2 equals 2, then removes it, records
     * state-dependent flags and stops the player. Static fields such as projectile, bonusScores and
     * counter are shared by all actors.
     */

    private void updateState2()
    {
        Actor actor;
        int i;
        int j;
        // The target is resolved lazily: when none is linked and an id is pending, it is looked up
        // and targetIndex is reset to -1, so the lookup is not repeated.
        if(targetIndex != -1 && target == null)
        {
            setLink(GameView.findActorById(targetIndex));
            targetIndex = -1;
        }
        // In action 0 the actor copies the target's position, and i becomes 1 only for a listed
        // kind/action pair, such as kind 3 with action 1 or 18; any other kind gives 0 and the
        // actor keeps waiting.
        switch(action)
        {
        case 0: // '\0'
            if(target == null)
                break;
            posX = target.posX;
            posY = target.posY;
            actor = this;
            j = 0;
            if(target != null)
                switch(actor.target.kind)
                {
                case 11: // '\013'
                    if(actor.target.action != 0 && actor.target.action != 43)
                        i = j;
                    else
                        i = 1;
                    break;

                case 3: // '\003'
                    if(actor.target.action != 1 && actor.target.action != 18)
                        i = j;
                    else
                        i = 1;
                    break;

                case 4: // '\004'
                    if(actor.target.action != 58 && actor.target.action != 68)
                        i = j;
                    else
                        i = 1;
                    break;

                case 7: // '\007'
                    if(actor.target.action != 23)
                        i = j;
                    else
                        i = 1;
                    break;

                case 12: // '\f'
                    if(actor.target.action != 5)
                        i = j;
                    else
                        i = 1;
                    break;

                case 17: // '\021'
                    if(actor.target.action != 61)
                        i = j;
                    else
                        i = 1;
                    break;

                case 21: // '\025'
                    if(actor.target.action != 28)
                        i = j;
                    else
                        i = 1;
                    break;

                case 23: // '\027'
                    if(actor.target.action != 80)
                        i = j;
                    else
                        i = 1;
                    break;

                case 32: // ' '
                    if(actor.target.action != 44)
                        i = j;
                    else
                        i = 1;
                    break;

                default:
                    i = j;
                    break;
                }
            else
                i = j;
            if(i == 0)
                break;
            // After a match, bit 0x80 is cleared and 0x10 set, but the actor starts moving only
            // once its animation reaches the last frame.
            flags &= 0xffffff7f;
            flags |= 0x10;
            if(!isAtLastFrame())
                break;
            // The launch speed points toward the player: an actor at or right of the player gets
            // -1280.
            velX = posX >= GameView.player.posX ? -1280 : 1280;
            setAction(1);
            break;

        case 1: // '\001'
            // Acceleration stops once velX exceeds 5120; otherwise it is 1280 toward the player's
            // side.
            accX = velX > 5120 ? 0 : posX < GameView.player.posX ? 1280 : -1280;
            // Vertical speed steers posY into the band from bounds[1]+3 to bounds[3]-5 of the
            // player and is zero inside it.
            if(posY < GameView.player.bounds[1] + 3)
                velY = 7680;
            else
            if(posY > GameView.player.bounds[3] - 5)
                velY = -7680;
            else
                velY = 0;
            if(intersects(GameView.player.bounds, bounds))
            {
                velX = accX = velY = 0;
                posX = GameView.player.posX;
                if(action == 1)
                {
                    // The bonus comes from bonusValues by difficulty, so difficulty must be 0 to
                    // 2. Example: at difficulty 1 with 80 stored and health 100, 80+30=110 is
                    // capped to 100.
                    bonusScores[1] += bonusValues[GameView.difficulty];
                    if(bonusScores[1] > GameView.healthCurrent)
                        bonusScores[1] = GameView.healthCurrent;
                }
                GameView.playMusicTrack(10);
                setAction(2);
            }
            break;

        case 2: // '\002'
            // During the final action the actor tracks the player's x and is removed at its last
            // frame.
            posX = GameView.player.posX;
            if(isAtLastFrame())
            {
                GameView.removeActor(this);
            }
            break;
        }
    }

    /**
     * Places the static projectile at camera offset (120, 80) facing right with zero motion,
     * computes its bounds before adding it, then sets flags 0x80 and 0x40.
     */
    private void resetPlayer()
    {
        createChild(39, 22, 0, 300);
        projectile.posX = GameView.cameraX + 120;
        projectile.posY = GameView.cameraY + 80;
        projectile.facingLeft = false;
        projectile.velX = projectile.velY = (projectile.accX = projectile.turnRate = 0);
        projectile.getBounds();
        GameView.addActor(projectile);
        projectile.flags |= 0x80;
        projectile.flags |= 0x40;
    }

    private void updateLevelState()
    {
        // Only in phase 2 are bits 0x80 and 0x40 cleared and the actor pinned to the camera; in
        // any other phase bit 0x80 is set.
        if(phase2 == 2)
        {
            flags &= 0xffffff7f;
            flags &= 0xffffffbf;
            posX = GameView.cameraX + 120;
            posY = GameView.cameraY + 80;
            switch(action)
            {
            case 0: // '\0'
                if(isAtLastFrame())
                {
                    GameView.removeActor(this);
                    // State 2 adds flag 16 and state 8 adds flag 32; cue 21 fires only when
                    // loadChoices succeeds for 83 or 84 respectively.
                    if(GameView.screenState == 2)
                    {
                        addFlags(16);
                        if(GameView.loadChoices(0, 0, 83, -1))
                            GameView.setScreen(21);
                    } else
                    if(GameView.screenState == 8)
                    {
                        addFlags(32);
                        if(GameView.loadChoices(0, 0, 84, -1))
                            GameView.setScreen(21);
                    }
                    // Zeroing the player's speed, acceleration and turn rate stops it once the
                    // actor ends.
                    GameView.player.velX = GameView.player.velY = (GameView.player.accX = (GameView.player.turnRate = 0));
                }
                break;

            default:
                break;
            }
        } else
        {
            flags |= 0x80;
        }
    }

    /**
     * Sets the lowest bit of counter whatever i is, leaving the other bits unchanged.
     */
    public static void setStartFlag(int i)
    {
        counter |= 1;
    }

    /*
     * Runs the per-update behaviour of several enemy kinds as state machines keyed on the action
     * index, reading and moving the shared player sprite and scanning the actor list kept in GameView.
     * Each update method first checks whether to remove the sprite and whether updateHurt has taken
     * over, then runs a switch on action, then applies common steps: damage from the player's hitbox,
     * hazard overlap, pushing the player out of the body, and pushStateToParent. The sprite's box
     * arrays, velocities and timers are instance state. Static fields carry state across all sprites
     * in the same update loop: blocker, projectile, focusState, bossRetreat and bossDefeated.
     */
    /*
     * One sprite instance holds both movement state and the AI state for whichever update method
     * drives it; the player is also a Sprite, reached through GameView.player.
     */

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
        if ((attackPower2 > 0) && !hasNearbyHazard()) {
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
        if ((attackPower2 <= 0) || hasNearbyHazard()) {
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
            if (GameView.actors[i] != null && (GameView.actors[i].kind == 28)
                    && ((GameView.actors[i].action == 0) || (GameView.actors[i].action == 7))
                    && intersects(bounds, GameView.actors[i].bounds)) {
                // TRIGGER_IT_IF_IDLE
                if (GameView.actors[i].action == 0) {
                    GameView.actors[i].setAction(1);
                }
                return true;
            } else if (GameView.actors[i] != null && (GameView.actors[i].kind == 12)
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
                attackPower2 -= 100;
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
                    Actor playerRef = GameView.player;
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

                Actor playerRef = GameView.player;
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
                    if (GameView.wasKeyReleasedFrame(65568)) {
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
        if (attackPower2 <= 0) {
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
                    attackPower2 = 400;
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
                if (GameView.wasKeyReleasedFrame(65568)) {
                    GameView.player.setAction(12);

                    attackPower2 -= 100;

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
        if (attackPower2 <= 0) {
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
            attackPower2 -= 250;

            GameView.playMusicTrack(14);
            setAction(35);
            return true;
        }
        return false;
    }

    /**
     * Copies the pixel position into the fixed-point one, after code that moved posX or posY
     * directly.
     */
    final void syncPosition() {
        this.fixedX = this.posX << 8;
        this.fixedY = this.posY << 8;
    }

    /**
     * True while the actor lies outside the range isInRange tests, that is, off the screen.
     */
    private boolean isOutOfView() {
        return !isInRange();
    }

    /**
     * Contact with the player for the boss and trap steps: 6 when the two bounds overlap, 4 when
     * a wall stands ahead, 0 otherwise.
     */
    private int checkCollision() {
        if (GameView.player.bounds != null && intersects(GameView.player.bounds, this.bounds)) {
            return 6;
        }
        if (isWallAhead2()) {
            return 4;
        }
        return 0;
    }

    /**
     * Drops the link to the actor this one holds.
     */
    private void releaseLink() {
        setLink((Actor) null);
    }

    /**
     * Pushes this actor back against its facing at the given speed and lets it fall.
     */
    final void pushBack(int speed) {
        startFall(0);
        this.velX = this.facingLeft ? speed : -speed;
    }

    /**
     * True when the player's hit box, which has zero width outside attacks, overlaps this actor.
     */
    private boolean isHit() {
        int[] box = GameView.player.hitBox;
        return box != null && box[0] != box[2] && intersects(box, this.bounds);
    }

    /**
     * Puts the actor into the given action, as the trap does when it lets the player go.
     */
    final void setMode(int mode) {
        setAction(mode);
    }

    /**
     * Hits the player: the damage is taken from the player's health and the player is pushed
     * away from this actor at push pixels per tick. attackKind 1 doubles the damage.
     */
    final void attackPower(int damage, int push, int attackKind) {
        bonusScores[1] -= attackKind == 1 ? damage * 2 : damage;
        if (bonusScores[1] < 0) {
            bonusScores[1] = 0;
        }
        GameView.player.velX = GameView.player.posX < this.posX ? -(push << 8) : push << 8;
    }

    /**
     * Challenge-mode time is up: the player's health goes to zero, which the next update turns
     * into action 58.
     */
    private void checkTimeUp() {
        bonusScores[1] = 0;
    }

    /**
     * Idle step: with neither ground nor a platform below, the actor starts to fall.
     */
    private void updateIdle() {
        if (!active && platform == null) {
            startFall(0);
        }
    }

    /**
     * Ends a knock-back: the actor falls when nothing holds it up, and stands otherwise.
     */
    private void recover() {
        if (!active && platform == null) {
            startFall(0);
        } else {
            setAction(0);
        }
    }

    /**
     * True when the player has no health left.
     */
    private boolean checkDamage() {
        return bonusScores[1] <= 0;
    }

    /**
     * A lock stays valid while its actor is still on the screen.
     */
    private boolean isTargetable() {
        return isInRange();
    }

    /**
     * Empties the key-press meter.
     */
    private static void resetAttack() {
        holdCounter = 0;
    }

    /**
     * A trap caught the player: the hit costs health as any other hit does.
     */
    private void onTrapTriggered() {
        tryUseItem();
    }

    /**
     * The player is hit by this actor.
     */
    final void takeDamage(int arg) {
        onEvent(4, arg, 0, this);
    }

    /**
     * The player comes to rest on the platform that carries it.
     */
    final void landOnPlatform() {
        this.turnRate = 0;
        this.velY = 0;
    }
}
