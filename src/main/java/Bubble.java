/**
 * One bubble: a launcher, a shot in flight, a stuck board bubble or a falling one. x and y are the
 * top-left corner in pixels. A shot moves along a line from (startX, startY), fixed point,
 * distance pixels at primaryAngle (direction 0) or reflectedAngle (direction 1), in degrees.
 */
public final class Bubble {
    public byte color;
    public int x;
    public int y;
    public int distance;
    public byte direction;
    public int primaryAngle;
    public int reflectedAngle;
    public int fixedX;
    public int fixedY;
    /**
     * startX and startY are fixed point, unlike x and y, which are whole pixels.
     */
    public int startX;
    public int startY;
    // 悬挂检查用的标记
    public boolean visited;
    public boolean anchored;

    /**
     * Leaves every field at its default: colour 0 at (0, 0), neither visited nor anchored.
     */
    public Bubble() {
    }

    /**
     * Sets only colour and corner; distance, direction, both angles and the start point stay 0.
     */
    public Bubble(byte color, int x, int y) {
        this.color = color;
        this.x = x;
        this.y = y;
    }
}
