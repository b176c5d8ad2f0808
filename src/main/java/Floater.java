/**
 * A bubble rising on the title screen. frame indexes the two title bubble images, and timer counts
 * down to the next swap.
 */
public final class Floater {
    /**
     * Whole pixels held in shorts, so each coordinate ranges from -32768 to 32767.
     */
    public short x;
    public short y;
    public byte frame;
    public byte timer;
}
