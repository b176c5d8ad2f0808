/**
 * One dot of the aim path: it sits distance pixels from (originX, originY), fixed point, along
 * angle, in fixed-point radians. frame picks /d1 or /d2 and flips every third frame.
 */
public final class AimDot {
    // 所有点共用的滚动计时
    public static int scrollTimer = 0;

    /**
     * Stored in 16.16 fixed point, as FixedMath.toFixed makes it; FixedMath.toInt gives back whole
     * pixels, rounded down.
     */
    public int originX;
    public int originY;
    public int distance;
    public int angle;
    public byte frame;
    public byte frameTimer;
}
