/*
 * Drives one game entity: its position, velocity and action code, plus static state shared by all
 * instances for the camera point, aim ray and current target. Positions in fixed-point hold pixels
 * times 256, so a box centre is built as (left + right) << 7; the level grid uses 24-pixel cells.
 * updateCamera moves the static camera point toward a goal 70 pixels per call and, on arrival,
 * branches on the kind of blockingSprite. findTargets and aimProjectile fill the shared 32-slot
 * pool and pick blockingSprite, which updateCamera and handleInput2 then act on. chooseAirAction
 * ends in chooseGroundAction; camX and camY both zero mean the camera point is unset.
 */
package app.core;

public final class Actor {
    /**
     * Rate of change of heading in handleInput2: each call adds twice this value to heading, and a
     * cosine of heading is taken back out of it.
     */
    private int aiState = 0;
    public int[] bounds;

    public int coins;
    public int posX;
    public int posY;
    public int action = -1;
    private int prevAction = -1;
    public int frame;

    public static int[] bonusScores;
    public static final int[] bonusTable2 = {15, 10, 5};

    private static int[] keyCodes = { 77, 163, 164, 16388, 16388 };
    private static int[] directionCodes = { 77, 166, 167, 33024, 33024 };

    public int kind;
    public int timer;
    public int phase3;
    /**
     * Fixed-point angle; heading >> 8 is the index passed to GameView.cosFixed and sinFixed, and
     * handleInput2 clamps it to ±15360, which is index ±60.
     */
    private int heading = 0;
    public int[] hitBox, hitBox2;
    public int health;
    public int attackPower2;
    public boolean facingLeft;

    private static boolean paused;
    private int cooldown;
    public int timer2;
    private int altTargetId;
    private boolean visible;

    public int velX, velY;
    private int accX, turnRate;

    public int flags;
    public Actor target;

    /**
     * Camera point in fixed-point; when both are zero, updateCamera resets it to this actor's
     * hitBox centre and sets camMode to 0.
     */
    public static int camX, camY;
    /**
     * In updateCamera, 0 means moving toward the goal and anything else means moving back to the
     * actor; handleInput2 reuses it for the sign of heading (1 or -1).
     */
    private static int camMode;

    /**
     * Start and current end of the aim ray traced by aimProjectile, in fixed-point level
     * coordinates.
     */
    private static int destX, destY, originX, originY;
    private Actor carrier = null;

    public Sprite sprite;

    private boolean chasing = false;
    public int fixedX;
    private int fixedY;

    private static boolean blocked = false;
    public static boolean active;
    public static Actor activeActor;
    public static Actor blockingSprite = null;
    /**
     * Radius multiplier for handleInput2: the player sits laneIndex * 2560 (laneIndex * 10 pixels)
     * from the camera point, kept in 4..16 and moved one step per call toward 8..12.
     */
    private int laneIndex = 1;
    public static Actor selected;

    /**
     * Aim angle, kept in 30..150 with 90 as the reset value; the frame shown is (angle - 20) / 20,
     * so 30 gives 0, 90 gives 3 and 150 gives 6.
     */
    private static int angle = 90;

    public static int ammo;
    public static int counter;

    public static int countA, cooldownA;
    private static int leftAction, prevWorldId, leftTile, rightTile;
    private static int floorAction;

    public static boolean active2 = false;
    public static boolean debugEnabled;

    /**
     * Shared candidate list filled from slot 0 by findTargets and aimProjectile; the scans stop at
     * the first null slot, which is why both methods clear all 32 slots first.
     */
    private static Actor[] pool = new Actor[32];
    private static int baseY;

    public Actor partner;

    private static int airCount;

    private static boolean allowJump, actionPressed, allowAttack;

    private void resetMotion() {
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

    private void updateCamera() {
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
                    // Starts the swing handled by handleInput2: heading becomes ±3840 (index ±15)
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
                    if (!isKeyHeld(65568) && action != 116) {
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
                    if (isKeyHeld(65568) || action == 116) {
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
                chooseAirAction();
            }
        }
    }

    private void handleInput2() {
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

    private void aimProjectile() {
        frame = (angle - 30 + 10) / 20;
        // Aiming runs only while hero flag 0x80 is set and, in mode 1, while cooldownA is still
        // above zero.
        if (((GameView.hero.flags & 0x80) == 0) || (countA == 1 && cooldownA <= 0)) {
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
            // The ray ends once it leaves the 240 by 320 pixel view that starts at levelLeft and
            // levelTop.
            if ((destX < (GameView.levelLeft << 8))
                    || (destX > (GameView.levelLeft + 240 << 8))
                    || (destY < GameView.levelTop << 8)) {
                break;
            }
            if (destY > GameView.levelTop + 320 << 8) {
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
        if (GameView.isKeyDown(65568)) {
            turnRate = 0;
            accX = 0;
            velY = 0;
            velX = 0;
            setAction((action == 49) || (action == 46)
                    || (action == 45) ? 50 : 109);
            GameView.hero.facingLeft = facingLeft;
            GameView.hero.fixedX = originX;
            GameView.hero.fixedY = originY;
            GameView.hero.posX = originX >> 8;
            GameView.hero.posY = originY >> 8;
            GameView.hero.flags &= 0xFFFFFF7F;
            GameView.hero.frame = (angle - 30 + 10) / 20;
            activeActor = null;
            // Mode 1 spends one cooldownA per shot; when that reaches zero, aiming ends through
            // requestAction(0) and either chooseAirAction or action 46 during actions 49 and 50.
            if (countA == 1) {
                GameView.hero.setAction(1);
                cooldownA--;
            } else if (countA == 8) {
                GameView.hero.setAction(7);
            }
            if ((countA == 1) && (cooldownA <= 0)) {
                requestAction(0);
                if ((action != 49) && (action != 50)) {
                    chooseAirAction();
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

    private void startJump(boolean standing) {
        // Snaps to the lowest pixel row of the 24-pixel cell holding the box bottom: bounds[3] =
        // 50 gives 51 / 24 * 24 - 1 = 47.
        posY = (bounds[3] + 1) / 24 * 24;
        posY--;
        if (standing) {
            // The result moves down one more row depending on how leftAction and prevWorldId
            // relate to 3 (standing) or to 12 (otherwise).
            if (leftAction != 3 && prevWorldId == 3) {
                posY += 24;
            }
        } else if (leftAction < 12 && prevWorldId >= 12) {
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
        if (target.action == 2) {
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
                        // Passing back over edgeA means leaving the target: enterState(0) runs,
                        // the link is cleared and the method returns.
                        if (posX < edgeA) {
                            enterState(0);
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
                            enterState(0);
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

    private boolean chooseAirAction() {
        // Resets carrier, coins and the three static permission flags before choosing.
        carrier = null;
        coins = 0;
        allowJump = true;
        actionPressed = true;
        allowAttack = true;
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
        } else if (((action == 14) && (airCount >= 8)) || (action == 13)) {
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
                actionPressed = false;
            } else if ((action != 3) && (GameView.wasKeyPressed(33024))) {
                if (GameView.isShakeScene()) {
                    partner = null;
                }
                setAction(88);
            } else if (GameView.wasKeyPressed(16388) && (floorAction == 7)) {
                applyAlignment(53, 40);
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
            // Without active or a selected actor, enterState(0) runs, actionPressed and
            // allowAttack are cleared, and the method returns false.
            enterState(0);
            actionPressed = allowAttack = false;
            return false;
        }
        if (action == 3) {
            actionPressed = false;
        }
        return true;
    }
}
