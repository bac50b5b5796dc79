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
package app.core;

public final class Actor {
    public int fixedX;
    private int fixedY;
    /**
     * Bit set read and written by the update routines: bit 16 is set by updateBoss when out of
     * view and by updateTrap at zero health, bit 64 when a finishing animation ends, bit 32 when a
     * charge switch expires, and bit 128 by updateHold, which mirrors it onto child.
     */
    public int flags;
    /**
     * Starts at -1, which matches no case in any switch here, so an actor runs none of its action
     * branches until setAction gives it a real code.
     */
    public int action = -1;
    public int frame;
    public int frameTick;
    /**
     * Laid out as left, top, right, bottom: index 0 is compared with limitLeft, 1 with limitTop, 2
     * with limitRight and 3 with limitBottom.
     */
    public int[] bounds;
    /**
     * Same left, top, right, bottom layout as bounds; overlap with the player's bounds deals hits,
     * and trigger kind 3 reads indexes 2 and 3 as a warp point.
     */
    public int[] attackBox;
    private boolean activated;
    public Sprite sprite;
    public Actor attached;
    public Actor contact;
    public Actor child;
    public int velX;
    public int velY;
    private int accelX;
    private int accelY;
    public int x;
    public int y;
    private boolean locked = false;
    public int health = 10;
    public boolean facingLeft;
    public int group;
    public int type;
    public int depth;
    public int status;
    private int collision;
    public int energy;
    public int timer;
    /**
     * Reused per type: the x where a boss dash stops, or the left end of a patrol range.
     */
    private int targetX;
    /**
     * Reused per type: the action a boss enters after its dash ends, or the right end of a patrol
     * range.
     */
    public int auxValue;
    public int variant;
    /**
     * Reused per type: the trigger kind in updateTrigger, the boss's last energy mark, the
     * left-turn wait of a patrol, the charge duration of a switch, or the countdown in updateHold.
     */
    public int param;
    /**
     * Reused per type: the boss dialog stage (0, 1, then 2), the right-turn wait of a patrol, the
     * charge level of a switch, or the id of the actor a trigger waits on.
     */
    private int extraParam;
    public int linkId;
    private int tag;
    /**
     * Shared by every switch in action 3, so while any charge runs, every such switch counts down
     * its own timer.
     */
    private static boolean charging;
    private static int chargeLevel;
    public static boolean released = false;
    public static Actor carried;
    public static Actor previous;
    /**
     * Reassigned on every updateBoss call and cleared when the defeat animation ends.
     */
    public static Actor boss;
    public static boolean unlocked;
    private int delay = 0;
    private static boolean sceneFlag;
    private static boolean eventFlag;
    private static boolean cutsceneFlag;
    private static boolean bonusFlag;
    private static boolean warpFlag;
    private static boolean alarmFlag;
    private static boolean lockFlag;
    private static boolean shakeFlag;
    public static int globalCounter;
    /**
     * Static, and only patrol actions 24 to 26 assign it, so other actions read whatever value was
     * last stored by any patrol actor.
     */
    private static boolean playerOverlap = false;
    private static boolean initialized = false;
    /**
     * Indexed by GameView.difficulty and subtracted from boss energy per landed hit, so there must
     * be exactly three entries.
     */
    private static int[] damageByLevel = {50, 40, 30};
    private static int effectStep = 0;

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
        if (GameView.player.contact != null && GameView.player.contact.type == 10 && GameView.player.contact.action == 15) {
            inZone = intersects(GameView.player.contact.bounds, GameView.player.bounds);
            if (this.x >= GameView.player.contact.bounds[0] && this.x <= GameView.player.contact.bounds[2]) {
                insideSpan = 1;
            }
        }
        // Bounds are refreshed before the collision check and before the hit tests at the end,
        // which read them; boss is set here so that case 13 writing boss.extraParam writes to this
        // actor.
        updateBounds();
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
                            if (GameView.random(0, 2) == 1) {
                                setAction(12);
                                this.velX = 0;
                            } else {
                                setAction(2);
                                this.velX = this.facingLeft ? -1024 : 1024;
                            }
                        } else {
                            this.accelY = 0;
                            this.accelX = 0;
                            this.velY = 0;
                            this.velX = 0;
                            // Snaps to the nearer zone edge: with edges 100 and 300 and x 180, the
                            // distances are 80 and 120, so x becomes 100; a tie goes to the right
                            // edge because the test is strict.
                            if (Math.abs(GameView.player.contact.bounds[0] - this.x) < Math.abs(GameView.player.contact.bounds[2] - this.x)) {
                                this.x = GameView.player.contact.bounds[0];
                            } else {
                                this.x = GameView.player.contact.bounds[2];
                            }
                            if (isIdleState(GameView.player.action)) {
                                this.y = GameView.player.y;
                            }
                            setAction(11);
                        }
                    } else if (insideSpan != 0) {
                        // Dashes to the zone edge on the boss's side of the player and then enters
                        // action 12 through auxValue; facingLeft is true when the boss is left of
                        // the player.
                        this.targetX = GameView.player.contact.bounds[this.x < GameView.player.x ? 0 : 2];
                        this.auxValue = 12;
                        this.facingLeft = this.x < GameView.player.x;
                        setAction(3);
                    } else {
                        setAction(12);
                    }
                } else {
                    this.velX = 0;
                    // The stop branch picks action 5 on a roll of 0 and action 16 on any other
                    // roll.
                    if (GameView.random(0, 2) == 0) {
                        setAction(5);
                    } else {
                        setAction(16);
                    }
                }
                // Distance is measured in whole tiles: 144 pixels gives 6, which reverts to action
                // 2, while 120 gives 5 and stays in 16.
                if (this.action == 16 && Math.abs(GameView.player.x - this.x) / 24 > 5) {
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
                    if (this.x < this.targetX) {
                        this.accelY = 0;
                        this.velY = 0;
                        this.accelX = 0;
                        this.velX = 0;
                        setAction(this.auxValue);
                        break;
                    }
                } else if (this.x > this.targetX) {
                    this.accelY = 0;
                    this.velY = 0;
                    this.accelX = 0;
                    this.velX = 0;
                    setAction(this.auxValue);
                    break;
                }
                break;
            case 4:
                canHit = 1;
                if (isAnimationDone()) {
                    if (inZone) {
                        if (insideSpan != 0) {
                            setAction(2);
                            break;
                        }
                        this.accelY = 0;
                        this.accelX = 0;
                        this.velY = 0;
                        this.velX = 0;
                        if (GameView.random(0, 2) == 1) {
                            this.x = GameView.player.contact.bounds[0];
                        } else {
                            this.x = GameView.player.contact.bounds[2];
                        }
                        if (isIdleState(GameView.player.action)) {
                            this.y = GameView.player.y;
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
                if (isAnimationDone()) {
                    setAction(6);
                    break;
                }
                // falls through
            case 6:
                canHit = 1;
                if (isAnimationDone()) {
                    // Roll 0 or 1 gives action 7 and roll 2 or 3 gives action 8; both fall through
                    // to the hit test. Roll 4 or more goes to action 16 and breaks.
                    int roll = GameView.random(0, 10);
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
                if (intersects(this.attackBox, GameView.player.bounds)) {
                    if (this.delay == 0) {
                        setDelay(3);
                    }
                    // Event 34 is sent only during actions 5 and 6, when the player faces the boss
                    // and GameView.checkFlag(49412) holds; otherwise a jumping player gets event
                    // 20 and any other player gets event 4.
                    if ((this.action == 5 || this.action == 6) && GameView.player.isFacing(this) && GameView.checkFlag(49412)) {
                        GameView.player.onEvent(34, 0, 0, this);
                    } else if (isJumpState(GameView.player.action)) {
                        GameView.player.onEvent(20, 0, 0, this);
                    } else {
                        GameView.player.onEvent(4, 0, 0, this);
                    }
                }
                // Both branches end in action 16, so inZone makes no difference once the attack
                // animation ends.
                if (!isAnimationDone()) {
                    break;
                } else if (inZone) {
                    setAction(16);
                    break;
                } else {
                    setAction(16);
                    break;
                }
            case 9:
                if (isAnimationDone()) {
                    setAction(2);
                    break;
                }
                break;
            case 10:
                // Dashes again after energy drops more than 360 below the last mark: with a mark
                // of 900 and energy 500 the drop is 400, so the mark becomes 500 and the boss
                // heads to the x of the player's contact's own contact, then enters action 13.
                if (this.param - this.energy > 360) {
                    this.param = this.energy;
                    if (GameView.player.contact != null && GameView.player.contact.contact != null) {
                        this.targetX = GameView.player.contact.contact.x;
                        this.auxValue = 13;
                        setAction(3);
                        break;
                    }
                }
                if (isAnimationDone()) {
                    setAction(2);
                    break;
                }
                break;
            case 11:
                if (isAnimationDone()) {
                    if (isIdleState(GameView.player.action)) {
                        this.y = GameView.player.y;
                    }
                    setAction(2);
                    break;
                }
                break;
            case 12:
                if (isAnimationDone()) {
                    if (GameView.player.contact != null) {
                        if (Math.abs(GameView.player.contact.bounds[0] - this.x) < Math.abs(GameView.player.contact.bounds[2] - this.x)) {
                            // Places the boss 80 pixels outside the nearer zone edge, or leaves x
                            // as it is when the player has no contact, and waits 30 calls in
                            // action 15.
                            this.x = GameView.player.contact.bounds[0] - 80;
                        } else {
                            this.x = GameView.player.contact.bounds[2] + 80;
                        }
                    }
                    this.timer = 30;
                    setAction(15);
                    break;
                }
                break;
            case 13:
                if (isAnimationDone()) {
                    if (GameView.player.contact != null && GameView.player.contact.contact != null) {
                        GameView.player.contact.contact.setAction(1);
                    }
                    // Stages 0 and 1 both move to stage 2, so the dialog starting at 43 is shown
                    // at most once.
                    if (this.extraParam == 1 || this.extraParam == 0) {
                        boss.extraParam = 2;
                        if (GameView.prepareDialog(2, 0, 43, -1)) {
                            GameView.setState(21);
                        }
                    }
                    this.timer = 30;
                    setAction(15);
                    break;
                }
                break;
            case 14:
                if (intersects(this.attackBox, GameView.player.bounds)) {
                    if (this.delay == 0) {
                        setDelay(3);
                    }
                    if (isJumpState(GameView.player.action)) {
                        GameView.player.onEvent(20, 0, 0, this);
                    } else {
                        GameView.player.onEvent(4, 0, 0, this);
                    }
                }
                if (isAnimationDone()) {
                    setAction(15);
                    break;
                }
                break;
            case 15:
                // Stage 0 shows the opening dialog once and moves to stage 1.
                if (this.extraParam == 0) {
                    this.extraParam = 1;
                    if (GameView.prepareDialog(2, 0, 41, 42)) {
                        GameView.setState(21);
                    }
                }
                // The timer drops by one per call. At zero, a player in the zone makes the boss
                // snap to the nearer edge and enter action 11; otherwise the boss jumps to the
                // player's x, resets the timer to 50 and strikes in action 14.
                if (inZone) {
                    if (this.timer == 0) {
                        this.accelY = 0;
                        this.accelX = 0;
                        this.velY = 0;
                        this.velX = 0;
                        if (Math.abs(GameView.player.contact.bounds[0] - this.x) < Math.abs(GameView.player.contact.bounds[2] - this.x)) {
                            this.x = GameView.player.contact.bounds[0];
                        } else {
                            this.x = GameView.player.contact.bounds[2];
                        }
                        if (isIdleState(GameView.player.action)) {
                            this.y = GameView.player.y;
                        }
                        setAction(11);
                        break;
                    } else {
                        this.timer--;
                        break;
                    }
                } else if (this.timer == 0) {
                    this.timer = 50;
                    this.accelY = 0;
                    this.accelX = 0;
                    this.velY = 0;
                    this.velX = 0;
                    this.x = GameView.player.x;
                    if (isIdleState(GameView.player.action)) {
                        this.y = GameView.player.y;
                    }
                    setAction(14);
                    break;
                } else {
                    this.timer--;
                    break;
                }
            case 17:
                if (isAnimationDone()) {
                    this.flags |= 64;
                    if (GameView.prepareDialog(3, 0, 44, 45)) {
                        GameView.setState(21);
                    }
                    boss = null;
                    break;
                }
                break;
        }
        // The counter branch is taken when a roll whose lower bound is the current energy comes
        // out under a roll starting at 0; otherwise damage lands. For example, at difficulty 1
        // with energy 30, the energy becomes -10 and the boss enters defeat action 17.
        if (canHit != 0 && intersects(this.bounds, GameView.player.attackBox)) {
            if (GameView.random(this.energy, 900) < GameView.random(0, 900)) {
                GameView.player.setAction(10);
                setAction(9);
            } else {
                this.energy -= damageByLevel[GameView.difficulty];
                if (this.energy <= 0) {
                    setAction(17);
                    GameView.playSound(14);
                } else {
                    // Clears the player's delay first, matching the pattern used elsewhere where
                    // setDelay runs only when delay is 0, so the new delay of 3 always takes
                    // effect.
                    GameView.player.delay = 0;
                    GameView.player.setDelay(3);
                    setAction(10);
                    GameView.playSound(14);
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
            this.accelY = 0;
            this.accelX = 0;
            this.velY = 0;
            this.velX = 0;
            GameView.player.resetPlayer();
        }
    }

    /**
     * param selects the trigger kind: 0 and 2 are overlap triggers, 1 is a proximity trigger
     * tested against attackBox, 3 is a one-shot warp offset, and 10 to 13 set one camera limit
     * each.
     */
    private void updateTrigger() {
        // A limit this trigger set is cleared on every call and then set again below only while
        // the trigger is in view, so the limit lasts exactly as long as the trigger stays visible.
        if (this.param == 10 && this.bounds[0] == GameView.limitLeft) {
            GameView.limitLeft = 0;
        }
        if (this.param == 11 && this.bounds[2] == GameView.limitRight) {
            GameView.limitRight = 0;
        }
        if (this.param == 12 && this.bounds[1] == GameView.limitTop) {
            GameView.limitTop = 0;
        }
        if (this.param == 13 && this.bounds[3] == GameView.limitBottom) {
            GameView.limitBottom = 0;
        }
        if (intersects(this.bounds, GameView.viewRect)) {
            Actor actor = GameView.player;
            if ((GameView.player.status & 32) != 0) {
                actor = null;
            }
            if (this.param != 1 || intersects(actor.bounds, this.attackBox)) {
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
                        // passes the findActor result without that check, and isReleasable treats
                        // a missing actor as released.
                        if (intersects(actor.bounds, this.bounds) && GameView.activeTrigger != null && GameView.findActor(GameView.activeTrigger.extraParam) != null && isReleasable(GameView.findActor(GameView.activeTrigger.extraParam))) {
                            GameView.clearTrigger();
                            GameView.removeActor(this);
                            return;
                        }
                        return;
                    case 1:
                        if (GameView.activeTrigger == null && intersects(actor.bounds, this.attackBox)) {
                            GameView.setTrigger(this);
                        }
                        if (GameView.activeTrigger != null && isReleasable(GameView.findActor(GameView.activeTrigger.extraParam))) {
                            GameView.clearTrigger();
                            GameView.removeActor(this);
                            return;
                        }
                        return;
                    case 3:
                        if (intersects(actor.bounds, this.bounds)) {
                            // Each nonzero offset of attackBox from the trigger's position moves
                            // the warp point from the anchor: with x 200 and attackBox[2] 260,
                            // warpX becomes anchor.x - 60. A zero offset leaves that axis
                            // unchanged, and the trigger removes itself after one use.
                            if (this.attackBox[2] - this.x != 0) {
                                GameView.warpX = GameView.anchor.x - (this.attackBox[2] - this.x);
                            }
                            if (this.attackBox[3] - this.y != 0) {
                                GameView.warpY = GameView.anchor.y - (this.attackBox[3] - this.y);
                            }
                            GameView.removeActor(this);
                            return;
                        }
                        return;
                    case 10:
                        if (intersects(this.bounds, GameView.viewRect)) {
                            GameView.limitLeft = this.bounds[0];
                            return;
                        }
                        return;
                    case 11:
                        if (intersects(this.bounds, GameView.viewRect)) {
                            GameView.limitRight = this.bounds[2];
                            return;
                        }
                        return;
                    case 12:
                        if (intersects(this.bounds, GameView.viewRect)) {
                            GameView.limitTop = this.bounds[1];
                            return;
                        }
                        return;
                    case 13:
                        if (intersects(this.bounds, GameView.viewRect)) {
                            GameView.limitBottom = this.bounds[3];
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
        if ((actor.type == 7 && actor.action == 23) || ((actor.type == 11 && (actor.action == 43 || actor.action == 0)) || ((actor.type == 21 && actor.variant == 0 && actor.action == 17) || (actor.type == 21 && actor.variant == 1 && actor.action == 27)))) {
            return true;
        }
        return false;
    }

    // Tiles are 24 pixels wide; values of 12 and above are solid.
    private boolean wallAhead() {
        // Checks the column one tile ahead over the three rows above the actor's row: x 100, y
        // 240, facing right gives column 5 and rows 9, 8 and 7.
        int i = (this.x / 24) + (this.facingLeft ? -1 : 1);
        for (int i2 = 1; i2 <= 3; i2++) {
            if (GameView.tileAt(i, (this.y / 24) - i2) >= 12) {
                return true;
            }
        }
        return false;
    }

    private boolean wallBehind() {
        // Same test as wallAhead, but in the column behind the actor.
        int i = (this.x / 24) + (this.facingLeft ? 1 : -1);
        for (int i2 = 1; i2 <= 3; i2++) {
            if (GameView.tileAt(i, (this.y / 24) - i2) >= 12) {
                return true;
            }
        }
        return false;
    }

    private boolean onMarkerTile() {
        // True only when the actor's own cell holds tile code 2.
        return GameView.tileAt(this.x / 24, this.y / 24) == 2;
    }

    private boolean solidAhead() {
        // Unlike wallAhead, this looks at the actor's own row rather than the rows above it.
        if (GameView.tileAt((this.x / 24) + (this.facingLeft ? -1 : 1), this.y / 24) >= 12) {
            return true;
        }
        return false;
    }

    private boolean solidBehind() {
        if (GameView.tileAt((this.x / 24) + (this.facingLeft ? 1 : -1), this.y / 24) >= 12) {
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
        if (this.health <= 0) {
            this.flags |= 16;
        }
        this.collision = checkCollision();
        // Reads the tile just below the trap's bottom edge. Tiles 14 and 15 turn half of velX into
        // downward speed and 16 and 17 use the negated half; for example, velX 768 gives velY 384.
        // Negative results are clamped to 0, so slopes never lift the trap.
        int tile = GameView.tileAt(this.x, (this.bounds[3] + 1) / 24);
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
                if (isAnimationDone()) {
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
                if (isAnimationDone()) {
                    setAction(23);
                    GameView.focus = null;
                    released = true;
                    GameView.registerDefeat(this);
                }
                return;
            case 29:
                // Spawns a sentinel on every call in action 29, then shares action 23's handling.
                spawnSentinel(18, this.facingLeft, this.x, this.y);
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
                GameView.player.x = this.x;
                GameView.player.y = this.y - 35;
                break;
            case 26:
                GameView.player.x = this.x;
                GameView.player.y = this.y - 67;
                break;
            case 28:
                spawnSentinel(17, this.facingLeft, this.x, this.y);
                if (isAnimationDone()) {
                    this.attached = null;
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
                GameView.player.y = this.bounds[1];
                // Centres the player on the trap: left 80 and right 120 give x 100.
                GameView.player.x = this.bounds[0] + this.bounds[2] >> 1;
                // positions are also kept in 8-bit fixed point
                GameView.player.fixedY = GameView.player.y << 8;
                GameView.player.fixedX = GameView.player.x << 8;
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
        if (isHit() || isCrushed() || (GameView.player.contact != null && GameView.player.contact.type == 22 && intersects(GameView.player.contact.bounds, this.bounds))) {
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
            if (GameView.actors[i] != null && GameView.actors[i].type == 10 && GameView.actors[i].action == 3 && intersects(this.bounds, GameView.actors[i].bounds)) {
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
                    if (this.x <= this.targetX || this.x >= this.auxValue) {
                        this.facingLeft = !this.facingLeft;
                    }
                    setAction((this.action % 3) + 3);
                }
                break;
            case 3:
            case 4:
            case 5:
                this.velX = this.facingLeft ? -768 : 768;
                if ((this.facingLeft && this.x <= this.targetX) || ((!this.facingLeft && this.x >= this.auxValue) || wallAhead())) {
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
                if (isAnimationDone() || (GameView.player.status & 128) != 0) {
                    this.timer = 30;
                    setAction((this.action % 3) + 6);
                    // facingLeft is true when the player is to the right, so the next 6 to 8
                    // motion heads away from the player.
                    this.facingLeft = this.x < GameView.player.x;
                    return;
                }
                return;
            case 24:
                this.velX = 0;
                playerOverlap = intersects(GameView.player.bounds, this.bounds);
                if (isAnimationDone()) {
                    this.flags |= 64;
                }
                break;
            case 25:
                playerOverlap = intersects(GameView.player.bounds, this.bounds);
                // Once at or below 768, speed is trimmed by 5 per call against the direction of
                // travel; at or below 192 the patrol stops in action 26 for 20 calls.
                if (Math.abs(this.velX) <= 768) {
                    this.accelX = this.facingLeft ? 5 : -5;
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
                if ((this.facingLeft && this.x <= this.targetX) || ((!this.facingLeft && this.x >= this.auxValue) || wallAhead())) {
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
            if (GameView.tileAt((this.x / 24) + (this.facingLeft ? -1 : 1), (this.y / 24) - 2) >= 12) {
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
                    // eventData stores four ints per event; entries 2 and 3 of the current event
                    // are passed as the dialog ids. State 21 is used when the dialog is prepared,
                    // and state 15 otherwise.
                    if (GameView.prepareDialog(3, 1, GameView.eventData[(GameView.eventIndex << 2) + 2], GameView.eventData[(GameView.eventIndex << 2) + 3])) {
                        GameView.setState(21);
                        return;
                    } else {
                        GameView.setState(15);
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
                    GameView.enterLink(GameView.findLink(this.linkId));
                    GameView.removeActor(this);
                    return;
                }
                return;
            case 10:
                // Sets state 12 on every call made in this action.
                GameView.setState(12);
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
        return (actor.x < this.x) == this.facingLeft;
    }

    /**
     * Returns true while the hold is still running. Variant -3 waits until the actor leaves view
     * and then becomes -2. Otherwise param counts down one per call: with param 3 the method
     * returns true three times and false from then on, while param keeps falling below zero. Bit
     * 128 is set on the actor and its child during the hold and cleared afterwards.
     */
    private boolean updateHold() {
        if (this.variant == -3) {
            if (isOutOfView()) {
                this.variant = -2;
            }
            return true;
        }
        if (this.energy > 0) {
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
}
