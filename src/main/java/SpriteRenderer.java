/*
 * Builds one row of the colour and draws it h times with drawRGB and processAlpha set, so each
 * pixel blends by the alpha byte with what is already on screen.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Translucent fills, which Graphics cannot draw with fillRect.
 */
public final class SpriteRenderer {
    /**
     * Fills the rectangle with argb, blended by its alpha byte.
     */
    public static void draw(Graphics g, int argb, int x, int y, int w, int h) {
        int[] row = new int[w];
        for (int i = 0; i < w; i++) {
            row[i] = argb;
        }
        for (int j = 0; j < h; j++) {
            g.drawRGB(row, 0, w, x, y + j, w, 1, true);
        }
    }
}
