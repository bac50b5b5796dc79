/*
 * Defines a game entity whose kind code, read from a short[] record, selects its sprite, starting
 * values and combat rules. The constructor decodes the record, remaps some kinds into variants by
 * their starting action and builds the bounds box. Enemy decisions run through chooseAction,
 * tryEngage, tryCounterAttack and tryAttack, which compare this actor with Game.player using
 * distance bands, a facing-mirrored attack zone and a line walked across 24-unit tiles. Damage and
 * thresholds come from static tables indexed by Game.difficulty, and attackPower2 serves as the
 * actor's remaining strength. Shared static state, such as the 32-slot pool, camera offsets and
 * actor references, is cleared together by reset.
 */
package app.core;

import javax.microedition.lcdui.Graphics;

/**
 * Instances are mutable, and isInAttackZone writes the shared static tmpRect before reading it, so
 * a zone computed by one call does not survive the next.
 */
public final class Actor {
    /**
     * Set to posX << 8 by the constructor, so a posX of 100 gives 25600; the low 8 bits hold a
     * fraction posX cannot.
     */
    public int fixedX;
    private int fixedY;
    /**
     * Starts as the record's data[6], whose bit 0 also gives facingLeft; the constructor then ORs
     * in per-kind bits such as 0x10, 0x20, 0x80, 0x90 or 0xA0.
     */
    public int flags;
    /**
     * Stays -1 until setAction runs; kind 37 gets no starting action in the constructor, so it
     * keeps -1.
     */
    public int action = -1;
    public int health;
    /**
     * Laid out as left, top, right, bottom, as the constructor's bounds[2] = bounds[0] + width and
     * the midpoint math show.
     */
    public int[] bounds;
    /**
     * Same layout as bounds; when hitBox[0] equals hitBox[2] the box has zero width and
     * tryCounterAttack treats the player as not hitting.
     */
    public int[] hitBox;
    public int[] hitBox2;
    private boolean visible;
    public Sprite sprite;
    public Actor partner;
    public Actor target;
    public Actor child;
    public int velX;
    public int velY;
    public int posX;
    public int posY;
    /**
     * Set by tryCounterAttack once a kind-11 actor falls to half of its starting strength.
     */
    private boolean dying = false;
    /**
     * Defaults to 1; the constructor sets 2 for kinds 4 and 3.
     */
    private int moveMode = 1;
    public boolean facingLeft;
    public int level;
    public int kind;
    public int deathTimer;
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
    public int timer;
    private int phase;
    public int duration;
    public int baseY2;
    public int coins;
    /**
     * For kind 21 this holds the starting strength of 900, so altTargetId - attackPower2 is the
     * damage taken so far.
     */
    private int altTargetId;
    public int delay;
    private int targetIndex;
    private int attackKind;
    private static boolean initialized;
    private static int spawnLimit;
    /**
     * Scratch rectangle reused by every isInAttackZone call.
     */
    private static int[] tmpRect;
    public static int[] bonusScores;
    public static Actor selected;
    private static Actor hoverActor;
    public static Actor projectile;
    public static Actor activeActor;
    /**
     * Indexed by the kind read from the record; -1 means no sprite is loaded.
     */
    public static final int[] animationTable;
    public static Graphics graphics;
    private int actionTimer = 0;
    private static int fireCooldown;
    private static boolean debugMode;
    private static boolean diving;
    public static int camX;
    public static int camY;
    public static Actor blockingSprite;
    /**
     * Cleared slot by slot in reset; it has exactly 32 entries.
     */
    private static Actor[] pool;
    public static int ammo;
    private static boolean autoAim;
    private static boolean blocked;
    /**
     * This table and the five below hold one value per Game.difficulty, 0 to 2.
     */
    public static final int[] jumpSpeeds;
    public static final int[] attackRangeByLevel;
    private static int[] hpTable;
    private static int[] attackPower;
    private static int[] delayTable;
    private static int[] critChanceByLevel;
    private static int[] dodgeChanceByLevel;
    public static int spawnCount;
    public static Actor hero;
    private int idleTimeout = 10;
    public static final int[] bonusTable2;
    private static int phase2;

    /**
     * Picks a behaviour code from the offset to Game.player, tested in priority order: overlapping
     * bounds give 6, and a player 30 to 60 units lower in posY inside a 20-unit strip on the
     * facing side gives 7. After that, several guards return 0 before the distance bands are
     * tried. For example, dx = -60 and dy = 10 while facing left passes the facing test, and then
     * absDy 10 with absDx 60 returns 5.
     */
    private int chooseAction() {
        final int dx = Game.player.posX - this.posX;
        final int dy = Game.player.posY - this.posY;
        if (intersects(Game.player.bounds, this.bounds)) {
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
        if (Game.player.action == 4 || Game.player.action == 146 || Game.player.action == 5) {
            return 0;
        }
        // With stance 0 the wall test is skipped, so such an actor reacts through solid tiles.
        if (this.stance != 0 && this.hasWallBetween(Game.player)) {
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
     * toward Game.player, set phase3 to 1 and return true; later calls return false because phase3
     * has changed. Facing is checked against Game.player, while the range checks use target.
     */
    private boolean tryEngage(final Actor target) {
        if (this.hasWallBetween(target)) {
            return false;
        }
        if (Actor.autoAim && Actor.blocked) {
            return false;
        }
        if (Game.player.action == 4 || Game.player.action == 146 || Game.player.action == 5) {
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
            if (!this.isFacing(Game.player)) {
                this.facingLeft = !this.facingLeft;
            }
            // When blocked is set, engaging clears autoAim, switches Game to mode 13 and zeroes
            // its cooldown.
            if (Actor.blocked) {
                Actor.autoAim = false;
                Game.setMode(13);
                Game.cooldown = 0;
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
        if (Game.player.hitBox[0] == Game.player.hitBox[2] || !intersects(this.bounds, Game.player.hitBox)) {
            return false;
        }
        // Player actions 79, 164 and 167 deal delayTable damage (80, 60 or 40 by difficulty).
        // Other hits deal attackPower damage (50, 40 or 30), except that kind 11 at action 38 or
        // above takes none here.
        if (Game.player.action == 79 || Game.player.action == 164 || Game.player.action == 167) {
            this.attackPower2 -= Actor.delayTable[Game.difficulty];
        }
        else if (this.kind != 11 || this.action < 38) {
            this.attackPower2 -= Actor.attackPower[Game.difficulty];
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
                    if (Game.player.action == 120 || Game.player.action == 119) {
                        return false;
                    }
                    this.setAction(44);
                }
                else if (this.attackPower2 <= Actor.jumpSpeeds[Game.difficulty] >> 1) {
                    this.dying = true;
                    if (Game.randomRange(0, 100) < Actor.critChanceByLevel[Game.difficulty]) {
                        this.attackPower2 += Actor.attackPower[Game.difficulty];
                        this.setAction(17);
                    }
                    else {
                        this.setAction(6);
                        Game.playMusicTrack(14);
                    }
                }
                else if (Game.randomRange(0, 100) < Actor.dodgeChanceByLevel[Game.difficulty]) {
                    this.attackPower2 += Actor.attackPower[Game.difficulty];
                    this.setAction(17);
                }
                else {
                    this.setAction(6);
                    Game.playMusicTrack(14);
                }
            }
            else if (this.kind == 17) {
                if (this.action == 59) {
                    return false;
                }
                // The heavy hits 79, 164 and 167 also move the player 45 units to the side this
                // actor faces, at its height.
                if (Game.player.action == 79 || Game.player.action == 164 || Game.player.action == 167) {
                    Game.player.posX = this.posX + (this.facingLeft ? -45 : 45);
                    Game.player.posY = this.posY;
                }
                this.setAction(59);
                Game.playMusicTrack(14);
            }
            else if (this.kind == 32) {
                if (this.action == 42) {
                    return false;
                }
                if (Game.player.action == 79 || Game.player.action == 164 || Game.player.action == 167) {
                    Game.player.posX = this.posX + (this.facingLeft ? -45 : 45);
                    Game.player.posY = this.posY;
                }
                this.setAction(42);
                Game.playMusicTrack(14);
                this.spawnChild(14, this.facingLeft, this.posX, this.posY);
            }
            else if (this.kind == 23) {
                if (Game.player.action == 79 || Game.player.action == 164 || Game.player.action == 167) {
                    Game.player.posX = this.posX + (this.facingLeft ? -45 : 45);
                    Game.player.posY = this.posY;
                }
                Game.playMusicTrack(14);
                this.setAction(74);
            }
            else if (this.kind == 21) {
                // With baseY2 0 at difficulty 0 the threshold is 50 << 2 = 200. Hits of 50 leave
                // 700 after four (a difference of 200, not enough) and 650 after five, which
                // triggers the knockdown.
                if (this.baseY2 == 0) {
                    if (this.altTargetId - this.attackPower2 > Actor.attackPower[Game.difficulty] << 2 || this.attackPower2 < 90) {
                        // Strength below 90 is raised or held at 89, so this branch leaves the
                        // actor alive.
                        if (this.attackPower2 < 90) {
                            this.attackPower2 = 89;
                        }
                        Game.player.setAction(10);
                        if (this.action != 2) {
                            this.setAction(2);
                        }
                        return true;
                    }
                    Game.playMusicTrack(14);
                    this.setAction(3);
                }
                else if (this.altTargetId - this.attackPower2 > Actor.attackPower[Game.difficulty] << 2) {
                    this.facingLeft = !this.facingLeft;
                    this.setAction(25);
                }
                else {
                    Game.playMusicTrack(14);
                    this.setAction(26);
                }
            }
        }
        else if (this.kind == 11) {
            this.partner = null;
            this.setAction(21);
            Game.playMusicTrack(14);
            Game.player.onEvent(6, 77, Game.player.facingLeft ? (this.posX + 20) : (this.posX - 20), this);
        }
        else if (this.kind == 17) {
            this.setAction(60);
            Game.playMusicTrack(14);
            Game.player.onEvent(6, 77, Game.player.facingLeft ? (this.posX + 20) : (this.posX - 20), this);
        }
        else if (this.kind == 23) {
            this.setAction(79);
            Game.playMusicTrack(14);
        }
        else if (this.kind == 32) {
            this.setAction(43);
            Game.playMusicTrack(14);
            Game.player.onEvent(6, 77, Game.player.facingLeft ? (this.posX + 20) : (this.posX - 20), this);
        }
        else if (this.kind == 21) {
            if (this.baseY2 == 0) {
                this.setAction(16);
                Game.playMusicTrack(14);
                Game.player.onEvent(6, 77, Game.player.facingLeft ? (this.posX + 20) : (this.posX - 20), this);
                this.resetPlayer();
            }
            else {
                Game.playMusicTrack(14);
                this.setAction(27);
            }
        }
        Game.player.actionTimer = 0;
        if (Game.player.action == 79 || Game.player.action == 164 || Game.player.action == 167) {
            Game.player.setDelay(3);
        }
        else if (Game.player.action == 78 || Game.player.action == 163 || Game.player.action == 166) {
            Game.player.setDelay(3);
        }
        else {
            Game.player.setDelay(2);
        }
        return true;
    }

    /**
     * Matches three player input cases against this actor and, on a match, zeroes velX and plays
     * the kind's reaction. It returns false when no case matches or when the autoAim/blocked and
     * player-action guards apply.
     */
    private boolean tryAttack() {
        final int dx = Game.player.posX - this.posX;
        final int dy = Game.player.posY - this.posY;
        final int absDx = (dx < 0) ? (-dx) : dx;
        final int absDy = (dy < 0) ? (-dy) : dy;
        int actionCode = -1;
        if (Actor.autoAim && Actor.blocked) {
            return false;
        }
        if (Game.player.action == 4 || Game.player.action == 146 || Game.player.action == 5) {
            return false;
        }
        // Case one needs key mask 65568 held, the player within 50 horizontally and 20 vertically,
        // and a player action outside 119 to 121.
        if (Game.isKeyHeld(65568) && absDx < 50 && absDy < 20 && (Game.player.action < 119 || Game.player.action > 121)) {
            // The test posX > this.posX == facingLeft holds when the player is right of this actor
            // facing left, or left of it facing right. Together with opposite facings, this means
            // the two face each other.
            if (Game.player.facingLeft != this.facingLeft && Game.player.posX > this.posX == Game.player.facingLeft && this.action < 38) {
                this.partner = null;
                actionCode = 21;
                // The event x lies 20 units from this actor on the player's side.
                Game.player.onEvent(6, 57, (dx < 0) ? (this.posX - 20) : (this.posX + 20), this);
            }
            else if (Game.player.isFacing(this) && this.action < 38) {
                this.partner = null;
                actionCode = 21;
                Game.player.onEvent(6, 57, (dx < 0) ? (this.posX - 20) : (this.posX + 20), this);
            }
        }
        else if (this.action == 48 && Game.player.action == 119 && Game.isKeyHeld(327712)) {
            this.flushChild();
            this.attackPower2 -= 200;
            Game.player.actionTimer = 0;
            if (this.attackPower2 > 0) {
                actionCode = 50;
                Game.player.onEvent(6, 120, Game.player.posX, this);
            }
            else {
                actionCode = 49;
                Game.player.onEvent(6, 120, Game.player.posX, this);
            }
        }
        else if (this.stance == 6 && Game.player.action == 110 && Game.isKeyHeld(65568)) {
            this.phase3 = 2;
            this.attackPower2 = 0;
            Game.player.flushChild();
            actionCode = 20;
            Game.player.onEvent(6, 111, this.posX, this);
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
                Game.playMusicTrack(14);
            }
            else {
                this.setAction(22);
                Game.playMusicTrack(14);
            }
        }
        else if (this.kind == 11) {
            this.setAction(actionCode);
            Game.playMusicTrack(14);
        }
        else if (this.kind == 17) {
            this.setAction(59);
            Game.playMusicTrack(14);
        }
        return true;
    }

    /**
     * True only if the player is in this kind's zone, no solid tile lies between the two centers,
     * and the player's action is not 4.
     */
    private boolean isTargetReachable() {
        return this.isTargetInRange(Game.player) && !this.hasWallBetween(Game.player) && Game.player.action != 4;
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
                if (Game.tileAt(col0, row0) >= 12) {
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
                if (Game.tileAt(col0, row0) >= 12) {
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
     * player, lastTarget, anchor and keyActor, empties all 32 pool slots, and sets spawnLimit back
     * to 1.
     */
    public static void reset() {
        Actor.initialized = false;
        Actor.spawnLimit = 1;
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
        Game.player = null;
        Game.lastTarget = null;
        Game.anchor = null;
        Game.keyActor = null;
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
        this.level = data[1];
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
            this.sprite = Game.loadSprite(Actor.animationTable[this.kind]);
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
                // Kind 34 claims Game.anchor only when none is set, whereas kind 7 always takes
                // it.
                if (Game.anchor == null) {
                    Game.anchor = this;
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
                Game.anchor = this;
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
                this.attackPower2 = Actor.jumpSpeeds[Game.difficulty];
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
                    Game.keyActor = this;
                    break;
                }
                break;
            }
            case 17: {
                this.delay = data[4];
                this.actionTimer2 = 100;
                this.attackPower2 = Actor.jumpSpeeds[Game.difficulty];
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
                this.attackPower2 = Actor.attackRangeByLevel[Game.difficulty];
                break;
            }
            case 23: {
                this.actionTimer2 = 100;
                this.attackPower2 = Actor.hpTable[Game.difficulty];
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
                Actor.bonusScores[1] = Game.healthCurrent;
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
}
