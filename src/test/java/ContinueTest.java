/*
 * Saves a small game from the pause menu, goes back to the title, wipes level and score, and picks
 * Continue to check that level, score, aim and the stuck bubbles return from the save. It then
 * builds a second BubbleDragon to show that a new start reads the save and opens the title on
 * Continue.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ContinueTest {
    @Test
    public void continuePlaysOnFromTheSaveWhichOutlivesARestart() throws Exception {
        Emulator.start();
        Emulator.newGame();
        Emulator.board(new Bubble[] {new Bubble((byte) 2, 100, 30), new Bubble((byte) 1, 110, 48)});
        Emulator.set("level", Integer.valueOf(3));
        Emulator.set("score", Integer.valueOf(1500));
        Emulator.set("aimAngle", Integer.valueOf(70));
        // Pause menu: save, then back to the title.
        Emulator.press(new int[] {Emulator.LEFT_SOFT, Emulator.DOWN, Emulator.DOWN, Emulator.DOWN,
                Emulator.FIRE, Emulator.LEFT_SOFT, Emulator.FIRE, Emulator.DOWN, Emulator.FIRE,
                Emulator.LEFT_SOFT});
        Emulator.reach(3);
        Emulator.set("score", Integer.valueOf(0));
        Emulator.set("level", Integer.valueOf(1));

        // Index 1 is Continue; setting it directly skips the menu keys.
        Emulator.set("menuSelectionIndex", Byte.valueOf((byte) 1));
        Emulator.press(Emulator.FIRE);
        Emulator.intoPlay();
        assertEquals(3, Emulator.number("level"));
        assertEquals(1500, Emulator.number("score"));
        assertEquals(70, Emulator.number("aimAngle"));
        Object[] stuck = Emulator.items("stuckBubbles");
        assertEquals(2, stuck.length);
        // The second board bubble, colour 1 at x 110, comes back second, so the save keeps the
        // order.
        assertEquals(110, ((Bubble) stuck[1]).x);
        assertEquals(1, ((Bubble) stuck[1]).color);

        // A new start reads the save and opens the title on Continue.
        BubbleDragon restarted = new BubbleDragon();
        // Emulator.set writes into Emulator.game, so this call reaches the old game and the one
        // after the swap reaches the new one.
        Emulator.set("running", Boolean.FALSE);
        Emulator.game = restarted;
        Emulator.set("running", Boolean.FALSE);
        assertEquals(Boolean.TRUE, Emulator.get("hasSave"));
        assertEquals(1, Emulator.number("menuSelectionIndex"));
    }
}
