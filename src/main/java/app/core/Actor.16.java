/*
 * Actor keeps per-object position, velocity, bounds and flag state, and steps through numbered
 * actions on each update. One routine looks up a target actor by id and follows it. Once the
 * target reaches a listed action, it homes in on the player, adds a bonus capped by current health
 * on contact, and removes itself after its last frame. Another routine pins the actor to a fixed
 * offset from the camera while the shared static phase2 equals 2, then removes it, records
 * state-dependent flags and stops the player. Static fields such as projectile, bonusScores and
 * counter are shared by all actors.
 */
package app.core;

public final class Actor {
    public int fixedX;
    public int flags;
    public int action = -1;
    public int[] bounds;
    public int[] hitBox2;
    private boolean visible;
    public Animation sprite;
    public Actor target;
    public Actor child;
    public int velX;
    public int velY;
    private int accX;
    private int turnRate;
    public int posX;
    public int posY;
    public boolean facingLeft;
    public int kind;
    private int targetIndex;
    private int attackKind;
    private static int chargeLevel;
    public static int[] bonusScores;
    public static Actor projectile;
    private static boolean ducking;
    private static boolean debugMode;
    private static int[] bonusValues = { 40, 30, 20 };
    private static int phase2 = 0;
    public static int counter;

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
                    // matchRule succeeds for 83 or 84 respectively.
                    if(GameView.state == 2)
                    {
                        addFlags(16);
                        if(GameView.matchRule(0, 0, 83, -1))
                            GameView.triggerCue(21);
                    } else
                    if(GameView.state == 8)
                    {
                        addFlags(32);
                        if(GameView.matchRule(0, 0, 84, -1))
                            GameView.triggerCue(21);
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
}
