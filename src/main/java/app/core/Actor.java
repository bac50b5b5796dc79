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

    public int level;
    private int stepCount;
    public int flags;
    private int prevAction = -1;
    private int lastFrameId = -1;
    public int action = -1;
    /**
     * Index of the current frame within the current action's animation; with a negative health it
     * is used by itself as a frame index.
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
    public int[] bounds;
    public int[] hitBox;
    public int[] hitBox2;
    private boolean visible;
    public Sprite sprite;
    public Actor partner;
    public Actor target;
    public Actor child;
    public int velX;
    public int velY;
    private int accX;
    private int turnRate;
    public int posX;
    public int posY;
    private int anchorX = 0;
    private int anchorY = 0;
    private boolean highlighted = false;
    public int duration;
    /**
     * Distance from the camera reference point in screen-sized units, recomputed by isInRange.
     */
    public int range = 10;
    /**
     * Largest range value at which isInRange still tests this actor for overlap.
     */
    private int moveMode = 1;
    public boolean facingLeft;
    public int attackPower;
    public int kind;
    public int subKind;
    public int variant;
    public int param;
    private int phase;
    /**
     * Value -1 means no follow-up action is pending, which is the only state in which
     * checkPowerUps looks for a trigger.
     */
    public int deathTimer;
    private boolean dying = false;
    public int timer;
    private int spawnX;
    private int spawnY;
    public int rangeMin;
    public int rangeMax;
    public int step;
    private int savedStep;
    public int ammo;
    private int aiState;
    private int laneIndex;
    public static boolean debugEnabled;
    private static boolean charging;
    private static int chargeTime;
    public static boolean paused = false;
    private static int[] scratchRect = new int[4];
    public static int[] bonusScores;
    public static Actor current;
    private static Actor lastHit;
    public static Actor focus;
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
    private static int floorAction;
    private static int ceilingAction;
    /**
     * The static fields from here to blockDown are scratch results of computeGroundY,
     * updateCollision and isSubmerged, which overwrite them on every call. Readers must run after
     * the probe that fills them.
     */
    private static int tileBelowLeft;
    private static int leftAction;
    private static int prevWorldId;
    private static int leftTile;
    private static int rightTile;
    private static int leftTimer;
    private static int rightTimer;
    private static int leftSlope;
    private static int rightSlope;
    public static boolean active;
    /**
     * Set by updateCollision when the actor is pushed down out of a solid tile above it.
     */
    private static boolean delayCounter;
    private static boolean blockLeft;
    private static boolean blockRight;
    private static boolean blockUp;
    private static boolean blockDown;
    public static final int[] actionMap = {0, 1, 2, 3, 4, 2, 5, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 11, 17, 18, 22, 23, 24,
            11, 25, 26, 27, 28, 29, 30, 27, 27, 23, 7, 32, 33, 21, -1, -1, -1};
    public static Graphics graphics;
    private int actionTimer = 0;
    public static boolean frozen = false;
    private static int itemCooldown;
    private static int baseY;
    private static int baseY2;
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
    public static int chargeLevel;
    public static boolean bossActive = false;
    private static int bossTimer;
    public static int targetX;
    public static int targetY;
    private static int shakeX;
    private static int shakeY;
    private static int shakeTimer;
    private static int shakePower;
    public static Actor boss = null;
    private static Actor[] pool = new Actor[32];
    private static int angle = 90;
    public static int killCount;
    public static int comboCount;
    public static boolean levelComplete;
    private int attackDelay;
    public static int enemyCount;
    private static boolean firstUpdate = true;
    private static boolean inWater = false;
    private static boolean onLadder = false;
    public static final int[] maxHealthByLevel = {300, 400, 500};
    public static final int[] healthByLevel = {150, 200, 250};
    private static int[] attackRangeByLevel = {100, 140, 200};
    private static int[] reloadDelays = {50, 40, 30};
    private static int[] jumpSpeeds = {80, 60, 40};
    private static int[] attackPowers = {20, 30, 30};
    private static int[] defensePowers = {10, 20, 30};
    private boolean hit = false;
    private int hitPoints = 10;
    public static int coins = 0;
    private static int[] invincibleTimes = {40, 30, 20};
    public static Actor heldItem;
    private boolean removed = false;
    private static int spawnTimer = 0;
    private static boolean spawned = false;
    private Actor owner = null;
    private int jumps = 1;
    private int idleTimeout = 10;
    private int aiCounter = 0;
    private int aiStep = 0;
    public static final int[] bonusTimes = {15, 10, 5};
    public static final int[] bonusDelays = {15, 10, 5};
    public static int stageScore;
    public static int stageTime;
    public static int stageBonus;
    public static int abilityFlags;
    private static int lastTick = 0;
    public static boolean gameOver = false;
    public static int totalScore;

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
        if (this.kind == 37 || ((this.kind == 10 && (GameView.stageTypes[GameView.stageIndex] != 3 || this.action == 21)) || this.kind == 5)) {
            return this.bounds;
        }
        if (this.kind == 14 && GameView.stageTypes[GameView.stageIndex] != 3) {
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
                if (GameView.stageTypes[GameView.stageIndex] == 3) {
                    return intersects(GameView.screenRect, this.bounds);
                }
                return intersects(GameView.player.bounds, this.bounds);
            }
            return intersects(GameView.screenRect, this.hitBox2);
        }
        return false;
    }

    public Actor() {
    }

    // Bit 1 switches the action after aligning instead of before; the other bits pick how
    // posX/posY snap to the new bounds or to the 24-pixel tile grid.
    private void applyAlignment(int newAction, int alignFlags) {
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
    private void enterState(int jumpVelY) {
        applyAlignment(51, 32);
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
    private void checkPowerUps() {
        if (this.lastFrameId != -1) {
            return;
        }
        if (checkTriggers(Actor.powerUpActions1)) {
            return;
        }
        if ((Actor.abilityFlags & 0x10) != 0 && checkTriggers(Actor.keyCodes)) {
            return;
        }
        if ((Actor.abilityFlags & 0x20) != 0) {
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
                this.lastFrameId = triggers[i + 1];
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

    private boolean tryStartClimb() {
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

    private boolean tryTurnAround() {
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
        applyAlignment(72, 16385);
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
        Actor.floorAction = GameView.tileAt((col = this.posX / 24), top / 24);
        Actor.ceilingAction = GameView.tileAt(col, (top / 24) + 1);
        Actor.leftAction = GameView.tileAt(col, bottom / 24);
        Actor.tileBelowLeft = GameView.tileAt(col, (bottom / 24) - 1);
        Actor.prevWorldId = GameView.tileAt(col, (bottom / 24) + 1);
        Actor.leftTimer = GameView.tileAt(col - 1, bottom / 24);
        Actor.rightTimer = GameView.tileAt(col + 1, bottom / 24);
        // A ground value of 10 or more is solid, and the result is how deep the foot pixel sits
        // into its row. Bottom 100 gives foot 101 and result 5; updateCollision then raises posY
        // by 5 so the bottom rests at 95, one pixel above row 4.
        if (Actor.leftAction >= 10) {
            result = bottom % 24;
            if (Actor.floorAction >= 12 && Actor.ceilingAction >= 12) {
                Actor.blockDown = false;
            } else if (Actor.tileBelowLeft >= 10) {
                result += 24;
                Actor.prevWorldId = Actor.leftAction;
                Actor.leftAction = Actor.tileBelowLeft;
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
        Actor.delayCounter = false;
        Actor.leftTile = 0;
        Actor.rightTile = 0;
        if (adjust) {
            if (Actor.blockDown) {
                if (Actor.leftAction >= 10) {
                    this.posY -= groundY;
                } else if (Actor.floorAction >= 12 && Actor.floorAction != 23) {
                    Actor.delayCounter = true;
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
                        Actor.leftSlope = ((bottom / 24) - ((top / 24) - 1)) + 1;
                    } else {
                        Actor.leftSlope = (bottom / 24) - row + 1;
                    }
                    Actor.blockLeft = true;
                }
            }
            int tileRight;
            if ((tileRight = GameView.tileAt(right / 24, row)) > Actor.rightTile) {
                Actor.rightTile = tileRight;
                if (tileRight >= 18) {
                    if (tileAboveRight >= 18) {
                        Actor.rightSlope = ((bottom / 24) - ((top / 24) - 1)) + 1;
                    } else {
                        Actor.rightSlope = (bottom / 24) - row + 1;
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
        // The bounds centre is kept for the centring flags in applyAlignment and for enterState.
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

    private boolean isEdgeClear() {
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

    private boolean isOnBridge() {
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
        // shared tile fields that tryTurnAround and updateCollision also use.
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

}
