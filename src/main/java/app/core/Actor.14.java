/*
 * Runs per-object behaviour for the game's ropes, trigger zones, moving platforms, chasers and
 * checkpoints, and handles power selection, working directly on shared state in GameView (player,
 * camera, tile map, save data). A rope actor and the actor hanging on it point at each other
 * through swingPartner. updateSwing swings the rope, reads the player's input while hanging and
 * tests for a new grab; placeOnSwing then pins the hanger to the rope, and releaseSwing breaks
 * both links. Platforms write solid or empty tiles through fillTiles as they move and share the
 * static ridingPlatform to carry the player. Static fields are shared by every actor.
 */
package app.core;

import javax.microedition.lcdui.Graphics;

/**
 * Mutable game object whose public fields are read and written directly by other actors, as the
 * rope and platform code here does to the player.
 */
public final class Actor {
    // Position in 24.8 fixed point; posX/posY hold the pixel values.
    public int x;
    /**
     * y increases downward: placeOnSwing adds the rope's cosine offset to it to reach points below
     * the anchor, and a player whose y is less than the rope's cannot grab it.
     */
    private int y;
    public int flags;
    public int action = -1;
    public int frame;
    public int timer;
    /**
     * Pixel box {left, top, right, bottom} as compared by overlaps; a rope overwrites its own box
     * with its grab region on each grab test.
     */
    public int[] bounds;
    public int[] hitBox;
    public int[] hitBox2;
    private boolean ducking;
    public Sprite sprite;
    /**
     * Carried actor made by createAttachment and dropped by releaseAttachment; on a variant 2 rope
     * it follows the player.
     */
    public Actor attachment;
    public int velX;
    public int velY;
    private int accX;
    private int accY;
    public int posX;
    public int posY;
    private int turnRate = 0;
    private int boxSize = 1;
    public boolean facingLeft;
    public int id;
    public int kind;
    public int nextAction;
    /**
     * On a rope, 1 means an actor is hanging on it; on the hanging actor, bit 0x40 marks that it
     * is on a rope.
     */
    public int linkState;
    /**
     * Sign of the swing angle on the previous tick; a change means the rope crossed the vertical.
     */
    private int swingSide;
    public int counter;
    private int frameHit;
    private int lastTileY;
    public int delay;
    public int targetY;
    /**
     * Platforms: id of the actor whose 0x20 flag is cleared, set to -1 once that is done;
     * triggers: set to 1 once the player has entered.
     */
    public int linkedId;
    public int variant;
    public static boolean paused;
    public static int[] sharedBox;
    /**
     * Platform currently carrying the player, or null; one value for all platforms.
     */
    public static Actor ridingPlatform;
    private static int[] keyCodes = {77, 163, 164, 16388, 16388};
    public static boolean debugEnabled = false;
    public static Actor leader = null;
    /**
     * Reset to 90 when power 1 or 8 is chosen; the frame is derived from it.
     */
    private static int powerTimer = 90;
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
     * currentPower, powerCharges and unlockedPowers are shared by all actors; unlockedPowers is a
     * bit mask of powers.
     */
    public static int currentPower;
    public static int powerCharges;
    public static int unlockedPowers;

    // Rope physics: swings the rope, handles the player's input while hanging on it
    // and lets the player grab it.
    private void updateSwing() {
        // Integration is skipped at rest, so a resting rope stays exactly at zero.
        if (swingSpeed != 0 || swingAngle != 0) {
            int previousSpeed = swingSpeed;
            // The angle moves by twice the speed, and the speed is pulled back by twice the sine,
            // giving a pendulum that swings toward zero.
            swingAngle += swingSpeed << 1;
            swingSpeed -= GameView.sin(swingAngle >> 8) << 1;
            // A variant 1 rope throws the player off at a turning point, when the speed changes
            // sign (the product goes negative), facing the side the rope is on.
            if (linkState == 1 && swingPartner == GameView.player && variant == 1 && previousSpeed * swingSpeed < 0) {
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
            if (swingPartner == GameView.player && (player = GameView.player).swingPartner.variant != 1) {
                Actor rope = player.swingPartner;
                if (GameView.isKeyPressed(65568)) {
                    player.setAction(101);
                } else if (GameView.isKeyDown(4112)) {
                    player.facingLeft = true;
                } else if (GameView.isKeyDown(8256)) {
                    player.facingLeft = false;
                } else if (GameView.isKeyPressed(2)) {
                    player.facingLeft = true;
                    player.releaseSwing();
                } else if (GameView.isKeyPressed(8)) {
                    player.facingLeft = false;
                    player.releaseSwing();
                } else if (GameView.isKeyPressed(8256)) {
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
                } else if (GameView.isKeyPressed(4112)) {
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
                } else if (GameView.isKeyPressed(16388)) {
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
                    } else if (player.action != 97 && player.isAnimationDone()) {
                        player.setAction(96);
                    }
                } else if (GameView.isKeyPressed(33024)) {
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
                            if (player.swingPartner.variant == 2) {
                                GameView.player.releaseAttachment();
                            }
                            player.swingPartner.linkState = 0;
                            player.swingPartner.swingPartner = null;
                            player.linkState &= ~0x40;
                        }
                    } else {
                        rope.swingAngle = 0;
                        rope.swingSpeed = 0;
                    }
                } else if (player.action != 96 && (player.isAnimationDone() || player.frame == 0)) {
                    player.setAction(96);
                }
            }
            // Checked again because the input above may have released the player.
            if (linkState == 1) {
                placeOnSwing(swingPartner);
                // On a variant 2 rope the player's attachment is made on demand and kept at the
                // player's x and the vertical middle of its box.
                if (variant == 2) {
                    if (GameView.player.attachment == null) {
                        GameView.player.createAttachment(14, 14, 11, 302);
                    }
                    GameView.player.attachment.posY = (GameView.player.bounds[1] + GameView.player.bounds[3]) / 2;
                    GameView.player.attachment.posX = GameView.player.posX;
                    GameView.player.attachment.facingLeft = false;
                }
            }
        }
        // Grab test: the player is in a grabbing action, is on no rope, and this rope is free.
        if (canGrab(GameView.player.action) && GameView.player.swingPartner != this && (GameView.player.linkState & 0x40) == 0 && linkState == 0) {
            Actor player = GameView.player;
            Actor rope = this;
            int segment;
            // Quick rejection before the box test: the player is above the anchor, outside the
            // reach sideways, or more than reach plus 64 pixels below.
            if (player.y < rope.y) {
                segment = -1;
            } else {
                int reach = 3072 * rope.ropeLength;
                if (player.x > rope.x + reach) {
                    segment = -1;
                } else if (player.x < rope.x - reach) {
                    segment = -1;
                } else if (player.y > rope.y + reach + 16384) {
                    segment = -1;
                } else {
                    int[] playerBox = player.getBounds();
                    // The player's box is widened 24 pixels on the side given by the rope's
                    // facingLeft.
                    if (rope.facingLeft) {
                        playerBox[0] = (player.x >> 8) - 24;
                        playerBox[2] = player.x >> 8;
                    } else {
                        playerBox[0] = player.x >> 8;
                        playerBox[2] = (player.x >> 8) + 24;
                    }
                    int grabLength = 3072 * rope.ropeIndex;
                    int angle = rope.swingAngle >> 8;
                    int offsetX = grabLength * GameView.sin(angle) >> 8;
                    int offsetY = grabLength * GameView.cos(angle) >> 8;
                    // The rope's box runs from the anchor to the point at the current ropeIndex
                    // sideways, with a 4 pixel margin, and down from the anchor by offsetY plus
                    // the length below that point.
                    if (offsetX > 0) {
                        rope.bounds[0] = (rope.x >> 8) - 4;
                        rope.bounds[2] = (rope.x + offsetX >> 8) + 4;
                    } else {
                        rope.bounds[0] = (rope.x + offsetX >> 8) - 4;
                        rope.bounds[2] = (rope.x >> 8) + 4;
                    }
                    rope.bounds[1] = rope.y >> 8;
                    rope.bounds[3] = rope.y + offsetY + reach - grabLength >> 8;
                    if (!overlaps(playerBox, rope.bounds)) {
                        segment = -1;
                    } else {
                        int index;
                        // Segment from height below the anchor: (dy - 24 px) / 12 px, clamped to
                        // 0..ropeLength-2, then rounded down to even. For dy of 60 px, (15360 -
                        // 6144) / 3072 = 3, which becomes 2.
                        if ((index = (player.y - rope.y - 6144) / 3072) < 0) {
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
                selectPower(0);
                GameView.resetKeys();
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
                if (variant == 1) {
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
        int offsetX = length * GameView.sin(angle) >> 8;
        int offsetY = length * GameView.cos(angle) >> 8;
        target.x = x + offsetX;
        // The target's box height is added, in fixed point, to the rope point's y.
        target.y = y + offsetY + (target.bounds[3] - target.bounds[1] << 8);
        target.posX = target.x >> 8;
        target.posY = target.y >> 8;
        // Velocities and accelerations are zeroed, so only the rope moves the hanger.
        target.accY = 0;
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
        if (swingPartner.variant == 1) {
            setAction(26);
            velX = facingLeft ? -2304 : 2304;
            velY = -2560;
        } else {
            setAction(51);
            velX = facingLeft ? -3072 : 3072;
            velY = -3840;
            if (isBlocked()) {
                velX = 0;
            }
        }
        if (swingPartner.variant == 2) {
            GameView.player.releaseAttachment();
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
    private void updateTrigger() {
        if (action == 32) {
            if (posY >= GameView.cameraY + targetY) {
                if (!fallLocked && fallState < 0) {
                    fallState = 0;
                    fallTick = GameView.tickCount + 15;
                }
                posY = GameView.cameraY + targetY;
                if (isAnimationDone()) {
                    GameView.removeActor(this);
                }
            }
            return;
        }
        if (bounds == null) {
            return;
        }
        if (overlaps(GameView.player.bounds, bounds)) {
            linkedId = 1;
        }
        if (linkedId == 1 && !overlaps(GameView.player.bounds, bounds)) {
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
                    if ((carrying = bounds[0] < GameView.player.bounds[0] && bounds[2] > GameView.player.bounds[2] && overlaps(bounds, GameView.player.bounds) ? 1 : 0) != 0) {
                        ridingPlatform = this;
                    }
                    // Ticks spent away from the target are counted; past delay, a linked kind 27
                    // platform in action 0 or 3 has 0x20 cleared, just once.
                    if (posY != targetY) {
                        counter++;
                        if (counter > delay && linkedId != -1) {
                            Actor linked;
                            if ((linked = GameView.findActor(linkedId)) != null && linked.kind == 27 && (linked.action == 0 || linked.action == 3)) {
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
                                fillTiles(bounds, true);
                            }
                            if ((posY - lastTileY) / 24 > 0) {
                                lastTileY = posY;
                            }
                        } else if ((lastTileY - posY) / 24 > 0) {
                            bounds[1] = posY;
                            bounds[3] = lastTileY;
                            fillTiles(bounds, false);
                            lastTileY = posY;
                        }
                        if (bounds[0] > GameView.player.bounds[2] || bounds[2] < GameView.player.bounds[0]) {
                            ridingPlatform = null;
                        }
                        // Arrival is found when the next step would end farther from targetY than
                        // now: it snaps to targetY, stops, sets 0x40, makes its tiles solid and
                        // sets down a riding player.
                        if (Math.abs(posY + (velY >> 8) - targetY) > Math.abs(posY - targetY)) {
                            if (linkedId != -1) {
                                Actor linked;
                                if ((linked = GameView.findActor(linkedId)) != null && linked.kind == 27 && (linked.action == 0 || linked.action == 3)) {
                                    linked.flags &= ~0x20;
                                }
                                linkedId = -1;
                            }
                            if (ridingPlatform == this) {
                                Actor player = GameView.player;
                                GameView.player.accY = 0;
                                player.velY = 0;
                                GameView.player.posY = posY;
                                ridingPlatform = null;
                            }
                            flags |= 0x40;
                            velY = 0;
                            posY = targetY;
                            fillTiles(bounds, false);
                        }
                        // A player that is neither riding nor carried but overlaps is moved with
                        // it in actions 41, 69, 70 and 71, and takes damage in other grabbing
                        // actions except 51.
                        if (ridingPlatform != this && carrying == 0) {
                            if (overlaps(bounds, GameView.player.bounds)) {
                                if (GameView.player.action != 41 && GameView.player.action != 71 && GameView.player.action != 69 && GameView.player.action != 70) {
                                    if (GameView.player.action != 51 && canGrab(GameView.player.action)) {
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
                    if (ridingPlatform == this && carrying == 0) {
                        if (velY != 0) {
                            GameView.player.velY = velY;
                            GameView.player.posY = posY;
                        }
                        ridingPlatform = null;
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
                if (overlaps(bounds, GameView.player.bounds)) {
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
                if (overlaps(bounds, GameView.player.bounds)) {
                    GameView.player.setAction(58);
                }
                break;
            default:
                break;
        }
    }

    // Sets every 24-pixel tile under the box to empty or to a solid tile.
    private void fillTiles(int[] box, boolean clear) {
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
        if (GameView.levelTypes[GameView.currentLevel] == 3) {
            if (GameView.autoScroll != 0 || posY < GameView.player.posY) {
                return;
            }
        } else if (!overlaps(bounds, GameView.player.bounds)) {
            return;
        }
        // Only a higher level number replaces the stored one.
        if (GameView.readShort(GameView.saveData, 14) < GameView.currentLevel) {
            GameView.writeShort(GameView.saveData, 14, GameView.currentLevel);
        }
        GameView.writeShort(GameView.saveData, 15, (short) id);
        GameView.writeShort(GameView.saveData, 16, (short) posX);
        GameView.writeShort(GameView.saveData, 18, (short) posY);
        GameView.writeShort(GameView.saveData, 20, (short) (GameView.player.facingLeft ? 1 : 0));
        GameView.writeShort(GameView.saveData, 22, (short) unlockedPowers);
        GameView.writeShort(GameView.saveData, 24, (short) currentPower);
        GameView.writeShort(GameView.saveData, 32, (short) GameView.stats[0]);
        GameView.writeShort(GameView.saveData, 34, (short) GameView.stats[3]);
        // stats[2] is stored divided by 1000 to fit a short.
        GameView.writeShort(GameView.saveData, 36, (short) (GameView.stats[2] / 1000));
        GameView.writeShort(GameView.saveData, 38, (short) GameView.stats[4]);
        GameView.writeShort(GameView.saveData, 26, (short) GameView.score);
        GameView.writeShort(GameView.saveData, 28, (short) GameView.lives);
        GameView.writeShort(GameView.saveData, 30, (short) GameView.bonus);
        GameView.removeActor(this);
        // After saving, the checkpoint is removed, items whose state is not -98 are restored, and
        // spawns whose state is -99 get -99 in their 14-entry block of spawnData.
        for (int i = 0; i < GameView.itemCount; i++) {
            if (GameView.items[i] != null && GameView.items[i].state != -98) {
                GameView.restoreItem(GameView.items[i], GameView.items[i].state);
            }
        }
        for (int i = 0; i < GameView.spawnCount; i++) {
            if (GameView.spawnStates[i] == -99) {
                GameView.spawnData[i * 14] = -99;
            }
        }
    }

    public static void unlockPower(int power) {
        // Bits are ORed in, so repeats do nothing.
        unlockedPowers |= power;
    }

    /**
     * Power 0 is always allowed; a locked power returns false. currentPower is set before the
     * checks and put back to 0 on some failures.
     */
    public final boolean selectPower(int power) {
        if (power != 0 && (unlockedPowers & power) == 0) {
            return false;
        }
        currentPower = power;
        if (leader != null && leader.attachment != null && leader.attachment.kind == 16 && (leader.attachment.action == 2 || leader.attachment.action == 8)) {
            leader.releaseAttachment();
        }
        // Powers other than 1 and 8 are refused in actions 46 and 49.
        if (power != 1 && power != 8) {
            if (power != 0 && (action == 46 || action == 49)) {
                currentPower = 0;
                if (leader != null && leader.attachment != null && leader.attachment.kind == 16 && leader.attachment.action == 2) {
                    leader.releaseAttachment();
                }
                return false;
            }
        } else {
            // Power 1 needs charges, otherwise it falls back to 0; that call takes the other
            // branch, so it recurses only once.
            if (powerCharges <= 0 && power != 8) {
                selectPower(0);
                if (leader != null && leader.attachment != null && leader.attachment.kind == 16 && leader.attachment.action == 2) {
                    leader.releaseAttachment();
                }
                return false;
            }
            if (action != 46 && action != 49) {
                setAction(108);
            } else {
                setAction(49);
            }
            GameView.resetKeys();
            powerTimer = 90;
            // With powerTimer at 90, the frame is (90 - 30 + 10) / 20 = 3.
            frame = (powerTimer - 30 + 10) / 20;
            getBounds();
            updateSprite();
        }
        return true;
    }

    // Draws a chain of sprite frames between two fixed-point points.
    private static void drawChain(Graphics graphics, Sprite sheet, int frameIndex, int startX, int startY, int endX, int endY) {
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
}
