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
package app.core;

public final class Actor {
    public int id;
    private int auxState;
    public int flags;
    /**
     * Starts at -1, which no case in runStateMachine handles, so a new actor does nothing there
     * until setAction gives it a real action.
     */
    public int action = -1;
    public int frame;
    public int health;
    private int animTimer;
    /**
     * Rectangle read as [0]=left x, [1]=top y, [2]=right x, [3]=bottom y. Cases compare posX
     * against [0] and [2], and posY against [1] and [3]. Several states refresh it with getBounds
     * before testing overlaps.
     */
    public int[] bounds;
    /**
     * Second rectangle, tested separately from bounds; for example, the player's hitBox is checked
     * against this actor's bounds in states 56 and 72.
     */
    public int[] hitBox;
    private boolean visible;
    public Sprite sprite;
    /**
     * Secondary actor that states 43 and 96 place each tick; when it is null they call
     * spawnPending before writing to it.
     */
    public Actor partner;
    /**
     * Linked actor, read after setLink in many states. It is filled lazily from coins or
     * altTargetId, and its kind and action decide this actor's transitions.
     */
    public Actor target;
    /**
     * Receives either a full copy of this actor's motion or a damped fall in pushStateToParent.
     */
    public Actor child;
    /**
     * Horizontal velocity in fixed point with 8 fractional bits: 1280 >> 8 is 5 pixels per step,
     * and 2560 is 10.
     */
    public int velX;
    /**
     * Vertical velocity in the same fixed point. Positive values move toward larger posY, as the
     * range check in state 90 shows.
     */
    public int velY;
    private int accX;
    private int turnRate;
    public int posX;
    public int posY;
    public boolean facingLeft;
    /**
     * Category number compared against 3, 4, 7 and 11 when one actor decides how to react to
     * another.
     */
    public int kind;
    public int actionTimer2;
    public int phase3;
    /**
     * Per-state counter: counted up in 18 and down from duration in 32 and 48.
     */
    public int timer;
    /**
     * Dual use: an initial count for 32 and 48, a countdown consumed directly in state 75, a speed
     * in pixels for state 90, and a divisor in 18.
     */
    public int duration;
    public int baseY2;
    /**
     * Holds an actor id passed to GameView.findActorById, with -1 meaning none. On the player,
     * states 34 and 38 instead test it for zero.
     */
    public int coins;
    /**
     * Fallback actor id, looked up only while target is null; -1 means none.
     */
    private int altTargetId;
    /**
     * Selects which of the target's actions (72 or 75) triggers states 80 and 82. In state 90 it
     * also multiplies the speed, so its sign picks the direction.
     */
    private int attackKind;
    public static int[] workBuffer;
    /**
     * The one actor currently carrying the player in states 89/90, or null. Because it is static,
     * at most one actor can hold the player at a time.
     */
    public static Actor selected;
    /**
     * Shared probe results read by updateSpeed and states 34/35: an action code for the left side
     * and tile values on each side.
     */
    private static int leftAction;
    private static int leftTile;
    private static int rightTile;
    /**
     * Shared timers for each side; updateSpeed only takes action 31 while the timer in the facing
     * direction is under 12.
     */
    private static int leftTimer;
    private static int rightTimer;
    public static boolean active;
    /**
     * Per-side blocking flags that stop updateSpeed from choosing action 31 toward that side.
     */
    private static boolean blockLeft;
    private static boolean blockRight;
    private static int stateCounter;
    private static boolean actionPressed;
    private static boolean allowAttack;
    public static Actor lastActor = null;
    public static int globalCounter;
    /**
     * Keeps duration's value while state 75 counts duration itself down, so the value can be
     * restored afterwards.
     */
    private int savedStep;
    /**
     * Shared meter for the press-driven states. State 38 adds 3 per press and removes 2 otherwise,
     * 44 seeds it with 8, and 72/73 add 15 per touch and lose 1 per tick. It is clamped at 0, and
     * 40 or more completes the action.
     */
    public static int ammo;
    /**
     * Edge gate for state 73: one continuous overlap adds 15 only once, and the gate re-arms only
     * after the overlap ends.
     */
    private static boolean soundEnabled = true;
    public static int globalState;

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
            actionPressed = false;
            allowAttack = false;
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
                    GameView.player.chooseAirAction();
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
                // enterState(2560). Only 60 and 61 also send event 4 on overlap.
                if ((GameView.player.action != 51) && (isJumpState(GameView.player.action) || GameView.player.action == 41
                		|| GameView.player.action == 69 || GameView.player.action == 70) && Actor.intersects(GameView.player.bounds, this.bounds)) {
                    GameView.player.enterState(2560);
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
                    if (GameView.actors[ai].kind == 11 && Actor.intersects(this.hitBox, GameView.actors[ai].bounds)) GameView.actors[ai].setAction(57);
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
                    if (GameView.actors[ai74].kind == 4 && GameView.actors[ai74].action == 87 && Actor.intersects(this.bounds, GameView.actors[ai74].bounds)) {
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
                    if (GameView.actors[ai76].kind == 3 && GameView.actors[ai76].action == 0 && Actor.intersects(this.bounds, GameView.actors[ai76].bounds)) {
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
                    if (GameView.actors[ai77].kind == 3 && GameView.actors[ai77].action == 0 && !Actor.intersects(this.bounds, GameView.actors[ai77].bounds)) {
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
                    if (GameView.actors[ai84].kind == 7 && GameView.actors[ai84].action != 23 && Actor.intersects(this.bounds, GameView.actors[ai84].bounds)) {
                        GameView.actors[ai84].setAction(22);
                        return;
                    }
                }
                break;
            case 85:
                // A kind-4 actor in action 88 overlapping this one moves it to 86, which then
                // enters the 75 countdown with duration saved.
                for (int ai85 = 0; ai85 < GameView.actorCount; ai85++) {
                    if (GameView.actors[ai85].kind == 4 && GameView.actors[ai85].action == 88 && Actor.intersects(this.bounds, GameView.actors[ai85].bounds)) {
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
                    if (GameView.actors[ai95].kind == 3 && (GameView.actors[ai95].action == 0 || GameView.actors[ai95].action == 23) && Actor.intersects(this.bounds, GameView.actors[ai95].bounds)) {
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
                    if (GameView.actors[ai96].kind == 3 && (GameView.actors[ai96].action == 23 || GameView.actors[ai96].action == 0)) {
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
                    if (GameView.actors[ai97].kind == 3 && (GameView.actors[ai97].action == 0 || GameView.actors[ai97].action == 23) && Actor.intersects(this.bounds, GameView.actors[ai97].bounds)) {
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
                    if (GameView.actors[ai98].kind == 3 && (GameView.actors[ai98].action == 0 || GameView.actors[ai98].action == 23)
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
                    if (GameView.actors[ai99].kind == 3 && (GameView.actors[ai99].action == 0 || GameView.actors[ai99].action == 23) && Actor.intersects(this.bounds, GameView.actors[ai99].bounds)) {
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
}
