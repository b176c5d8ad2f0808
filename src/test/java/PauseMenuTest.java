/*
 * Walks the pause menu (state 4) from play: FIRE resumes; help opens sub screen 0, which the right
 * soft key closes; settings is sub screen 1, where RIGHT starts the game tune and LEFT stops it;
 * save asks on sub screen 5 and then shows a pending saved message. The next entry opens state 12,
 * whose right soft key returns to the menu and whose left soft key goes to the title.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PauseMenuTest {
    private static int subScreen() throws Exception {
        return Emulator.number("subScreen");
    }

    private static boolean inputEnabled() throws Exception {
        return ((Boolean) Emulator.get("inputEnabled")).booleanValue();
    }

    @Test
    public void pauseMenuResumesHelpsSetsSavesAndGoesBackToTheTitle() throws Exception {
        Emulator.start();
        Emulator.newGame();
        Emulator.press(Emulator.LEFT_SOFT);
        assertEquals(4, Emulator.state());
        Emulator.press(Emulator.FIRE);
        assertEquals(6, Emulator.state());

        Emulator.press(new int[] {Emulator.LEFT_SOFT, Emulator.DOWN, Emulator.FIRE});
        assertEquals(0, subScreen());
        Emulator.press(Emulator.RIGHT_SOFT);
        // Closing a sub screen gives the keys back to the menu, which inputEnabled shows.
        assertTrue(inputEnabled());

        // Settings: music above 0 plays the game tune.
        Emulator.press(new int[] {Emulator.DOWN, Emulator.FIRE});
        assertEquals(1, subScreen());
        Emulator.press(Emulator.RIGHT);
        assertTrue(BubbleDragon.sound.enabled);
        assertEquals(1, BubbleDragon.sound.state);
        Emulator.press(Emulator.LEFT);
        assertFalse(BubbleDragon.sound.enabled);
        Emulator.press(Emulator.FIRE);
        assertTrue(inputEnabled());

        // Save: the overwrite prompt, then the saved message.
        Emulator.press(new int[] {Emulator.DOWN, Emulator.FIRE});
        assertEquals(5, subScreen());
        Emulator.press(Emulator.LEFT_SOFT);
        assertEquals(Boolean.TRUE, Emulator.get("hasSave"));
        assertEquals(Boolean.TRUE, Emulator.get("savePending"));
        // FIRE dismisses the saved message and leaves the pause menu open.
        Emulator.press(Emulator.FIRE);
        assertEquals(Boolean.FALSE, Emulator.get("savePending"));
        assertEquals(4, Emulator.state());

        Emulator.press(new int[] {Emulator.DOWN, Emulator.FIRE});
        assertEquals(12, Emulator.state());
        Emulator.press(Emulator.RIGHT_SOFT);
        assertEquals(4, Emulator.state());
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.LEFT_SOFT);
        assertEquals(3, Emulator.state());
    }
}
