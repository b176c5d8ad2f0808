/*
 * Checks pausing and resuming through the emulator. pauseApp drops the game to state 0 and
 * disables sound, and the right soft key brings back the earlier state with sound on. From start
 * that is state 1 with sound state 0. From a new game it is state 6 with sound state 1, and after
 * volume is set to 0, resuming leaves sound disabled.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PauseOnHideTest {
    @Test
    public void hidingPausesAndReleasesTheMusicAndTheRightSoftKeyRestoresBoth() throws Exception {
        Emulator.start();
        // Gives the game time to reach state 1, as StartTest also waits, before RIGHT raises the
        // music and enables sound.
        Thread.sleep(300);
        Emulator.press(Emulator.RIGHT);
        assertTrue(BubbleDragon.sound.enabled);
        MainMIDlet.instance.pauseApp();
        assertEquals(0, Emulator.state());
        assertFalse(BubbleDragon.sound.enabled);
        Emulator.press(Emulator.RIGHT_SOFT);
        assertEquals(1, Emulator.state());
        assertTrue(BubbleDragon.sound.enabled);
        assertEquals(0, BubbleDragon.sound.state);

        // In play the game tune comes back; with the music at 0 none does.
        Emulator.newGame();
        MainMIDlet.instance.pauseApp();
        Emulator.press(Emulator.RIGHT_SOFT);
        assertEquals(6, Emulator.state());
        assertEquals(1, BubbleDragon.sound.state);
        BubbleDragon.sound.volume = 0;
        MainMIDlet.instance.pauseApp();
        Emulator.press(Emulator.RIGHT_SOFT);
        assertEquals(6, Emulator.state());
        assertFalse(BubbleDragon.sound.enabled);
    }
}
