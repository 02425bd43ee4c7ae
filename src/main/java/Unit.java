// A customer walking the casino floor; positions are in pixels, 16 to a tile.
public final class Unit
{
    /**
     * Pixel position; halt copies it into both the target and the turn pairs, so a halted unit
     * stands on its own target.
     */
    public int x;
    public int y;
    public int targetX;
    public int targetY;
    public int turnX;
    public int turnY;
    // 0 right, 1 up, 2 down, 3 left
    public int direction;
    public int homeDirection;
    public int speed;
    public int kind;
    public int state;
    // the state before the current one
    public int previousState;
    /**
     * -1 after reset.
     */
    public int complaint;
    public int seat;
    public int machineKind;
    public int patience;
    public int timer;
    public int lingerMode;
    public int frame;
    public boolean active;

    /**
     * Speed 2 for kind 3 and 4 otherwise; both divide the 16-pixel tile, so steps can land exactly
     * on a tile edge, which hasArrived requires. x and y are left as they are.
     */
    public final void reset()
    {
        kind = GameLogic.randomInt(1, 4);
        speed = kind == 3 ? 2 : 4;
        state = -1;
        previousState = -1;
        complaint = -1;
        seat = 0;
        machineKind = 0;
        patience = GameLogic.randomInt(600, 1200);
        timer = 0;
        lingerMode = 0;
        frame = 0;
        direction = 0;
        homeDirection = 0;
        // Pins the target to the current x, y, so the unit must be placed before it is expected to
        // walk anywhere.
        halt();
        active = true;
    }

    public final void setState(int newState)
    {
        // Only one step of history is kept; a second setState loses the older state.
        previousState = state;
        state = newState;
        // leaving: back to the door in the corner
        if(newState == 13)
        {
            // State 13 sends the unit toward pixel 0, 0.
            targetX = 0;
            targetY = 0;
        }
    }

    public final void halt()
    {
        targetX = x;
        targetY = y;
        turnX = x;
        turnY = y;
    }

    /**
     * Needs both the exact target and a tile edge: with 16-pixel tiles x = 32 passes, while x = 34
     * fails even when it is the target.
     */
    public final boolean hasArrived(int tileWidth, int tileHeight)
    {
        return x == targetX && y == targetY && x % tileWidth == 0 && y % tileHeight == 0;
    }

    public final int animationIndex()
    {
        return kind;
    }

    /**
     * Wraps to 0 at frameCount: with 4 frames it runs 0, 1, 2, 3, 0; a frame left above a smaller
     * count resets on the next call.
     */
    public final void updateAnimation(int frameCount)
    {
        frame++;
        if(frame >= frameCount)
            frame = 0;
    }

    public final int getFrame(int firstImage)
    {
        return firstImage + frame;
    }

    /**
     * Drawn 8 pixels to the right of its position, half a 16-pixel tile.
     */
    public final int getDrawX()
    {
        return x + 8;
    }

    public final int getDrawY()
    {
        return y;
    }
}
