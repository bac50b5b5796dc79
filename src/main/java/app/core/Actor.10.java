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
package app.core;

import javax.microedition.lcdui.Graphics;

public final class Actor {

    public Sprite sprite;
    /**
     * Starts at -1 so no state code is active until the first setAction call.
     */
    public int action = -1;
    public int frame;
    /**
     * Edges as read by this class: [0] left, [1] top, [2] right, [3] bottom, in pixels; the width
     * is bounds[2] - bounds[0].
     */
    public int[] bounds;
    /**
     * Same layout as bounds; when hitBox[0] equals hitBox[2] the box has no width and
     * updateThrowState spawns no projectile.
     */
    public int[] hitBox;
    /**
     * Bit 0x10 is set while attacking in action 75 and cleared in action 80; bit 0x40 is set by
     * the end states 44, 80 and 83.
     */
    public int flags;
    private boolean visible;
    /**
     * Used as a countdown in actions 48, 76 and 77, and in handleInput as a count of consecutive
     * blocked moves.
     */
    public int timer;
    public Actor target;
    public Actor partner;
    public int level;
    public int health;
    public int deathTimer;
    /**
     * The attack state machine uses this as a countdown: action 46 loads 30, and actions 50 and 51
     * decrement the same value until it passes zero.
     */
    public int coins;
    public int phase3;
    public int attackPower2;
    public int delay;
    public int posX;
    public int posY;
    public boolean facingLeft;
    public int fixedX;
    /**
     * Cleared to 0 whenever the actor lands on the ground.
     */
    private int accX;
    private int turnRate;
    /**
     * Velocities are in 1/256 pixel, so velX >> 8 is the pixel step; for example 768 is 3 px and
     * 2048 is 8 px.
     */
    public int velX;
    public int velY;
    public static int[] bonusScores;
    /**
     * Holds the actor that updateThrowState configures right after createChild and then hands to
     * GameView.addActor.
     */
    public static Actor projectile;
    public static Actor lastGrabber;
    /**
     * Indexed by GameView.difficulty, so that value must stay in 0..2; half of an entry is the
     * attackPower2 threshold used in action 48.
     */
    public static final int[] attackRangeByLevel = {150, 200, 250};
    /**
     * Compared against 12 in handleInput: a value below 12 lets the player step that way, 12 or
     * more blocks the player.
     */
    private static int leftTile;
    private static int rightTile;
    public static Graphics graphics;
    private boolean initialized = false;
    private static boolean allDone = false;
    public static int countA = 0;
    private static boolean ducking;
    private static boolean debugMode;
    public static int flagBits;
    public static int sharedCounter;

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
     * Switches to the given action only while the player's target is on subFrame 4 of action 39
     * and overlaps this actor. stateTimer is also reset when the player's phase3 is 0 or 1.
     */
    private void setStateIfGrabbed(int action)
    {
        if (GameView.player.target == null) {
            return;
        }
        if (GameView.player.target.subFrame == 4 && GameView.player.target.action == 39 && intersects(GameView.player.target.bounds, this.bounds)) {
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
                    this.showEffect(13, 45);
                }
                if (this.partner != null && Math.abs(this.posX - GameView.player.posX) < 80 && GameView.isKeyHeld(33024)) {
                    if (!GameView.player.isFacing(this)) {
                        final Actor player = GameView.player;
                        player.facingLeft = !player.facingLeft;
                    }
                    GameView.player.velX = (GameView.player.facingLeft ? -2560 : 2560);
                    this.flushChild();
                    this.showEffect(14, 45);
                    GameView.player.setAction(132);
                    this.setAction(54);
                    return;
                }
                // Timing out without a grab shows effect 15 and dashes in state 53.
                if (this.isAtLastFrame()) {
                    this.showEffect(15, 45);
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
                    this.showEffect(19, 45);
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
                    this.showEffect(20, 45);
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
    private void handleInput()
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

}
