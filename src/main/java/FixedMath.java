/**
 * 16.16 fixed-point arithmetic for the aim path, the shots and the dots. Angles are fixed-point
 * radians.
 */
public final class FixedMath {
    private static final int SHIFT = 16;
    /**
     * PI times 65536, rounded; HALF_PI and TWO_PI come from shifts, so HALF_PI drops the odd last
     * bit.
     */
    public static final int PI = 205887;
    private static final int HALF_PI = PI >> 1;
    private static final int TWO_PI = PI << 1;

    public static int toFixed(int value) {
        return value << SHIFT;
    }

    /**
     * Rounds toward negative infinity.
     */
    public static int toInt(int value) {
        return value >> SHIFT;
    }

    public static int mul(int a, int b) {
        // The long product keeps the high bits before the shift: 1.5 times 2.0 is 98304 * 131072
        // >> 16 = 196608, which is 3.0.
        return (int) (((long) a * b) >> SHIFT);
    }

    public static int div(int a, int b) {
        // Shifting the dividend first keeps the fraction in the quotient; a b of 0 throws
        // ArithmeticException.
        return (int) (((long) a << SHIFT) / b);
    }

    public static int sin(int angle) {
        // Java's % keeps the dividend's sign, so a negative angle is lifted into 0..TWO_PI by the
        // next step.
        angle %= TWO_PI;
        if (angle < 0) {
            angle += TWO_PI;
        }
        // sin(x) = -sin(x - PI) and then sin(x) = sin(PI - x) fold every angle into 0..PI/2, where
        // the series is accurate.
        if (angle > PI) {
            return -sin(angle - PI);
        }
        if (angle > HALF_PI) {
            angle = PI - angle;
        }
        // Taylor series up to x^11 / 11!, within one unit of 1/65536 on 0..PI/2.
        long square = ((long) angle * angle) >> SHIFT;
        long term = angle;
        long sum = angle;
        for (int n = 2; n <= 10; n += 2) {
            // Each term is the previous one times -x^2 / (n(n+1)): x^3/6 from x at n = 2, then
            // x^5/120 at n = 4, and so on.
            term = -((term * square) >> SHIFT) / (n * (n + 1));
            sum += term;
        }
        return (int) sum;
    }

    /**
     * cos(a) = sin(PI/2 - a), so a right angle gives exactly 0.
     */
    public static int cos(int angle) {
        return sin(HALF_PI - angle);
    }
}
