/*
 * Lays a board with one bubble near the bottom: at y 264 play goes on, at y 282 the game reaches
 * the lost state 10. FIRE then returns to the title with the aim dots and /p0 gone from the image
 * cache, and the title menu still moves.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;

import org.junit.Test;

public class FailureTest {
    @Test
    public void aBubbleNearTheBottomLosesAndFireGoesBackToTheTitle() throws Exception {
        Emulator.start();
        Emulator.newGame();
        Emulator.board(new Bubble[] {new Bubble((byte) 0, 100, 30), new Bubble((byte) 0, 100, 264)});
        // 300 ms lets several frames run, so a loss at y 264 would have shown.
        Thread.sleep(300);
        assertEquals(6, Emulator.state());
        Emulator.board(new Bubble[] {new Bubble((byte) 0, 100, 30), new Bubble((byte) 0, 100, 282)});
        assertTrue(Emulator.reach(10));
        Emulator.press(Emulator.FIRE);
        assertEquals(3, Emulator.state());
        // Every picture of the game is released, the aim dots among them.
        Hashtable cache = (Hashtable) Emulator.get("imageCache");
        assertFalse(cache.containsKey("/d1"));
        assertFalse(cache.containsKey("/d2"));
        assertFalse(cache.containsKey("/p0"));
        Emulator.press(Emulator.DOWN);
        assertEquals(2, Emulator.number("menuSelectionIndex"));
    }
}
