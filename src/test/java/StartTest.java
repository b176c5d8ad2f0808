/*
 * Starts the game and checks it is the current Displayable. It then steps the two volumes with the
 * arrow keys and leaves with the left soft key for state 3.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Display;

import org.junit.Test;

public class StartTest {
    @Test
    public void startsOnTheSoundPageAndGoesOnToTheTitle() throws Exception {
        BubbleDragon game = Emulator.start();
        assertSame(game, Display.getDisplay(MainMIDlet.instance).getCurrent());
        Thread.sleep(300);
        assertEquals(1, Emulator.state());
        // Music row: up by 20 twice, then down to the effects row, which stops at 100.
        Emulator.press(new int[] {Emulator.RIGHT, Emulator.RIGHT, Emulator.DOWN});
        assertEquals(40, BubbleDragon.sound.volume);
        for (int i = 0; i < 7; i++) {
            Emulator.press(Emulator.RIGHT);
        }
        assertEquals(100, BubbleDragon.sfxVolume);
        // LEFT takes effects from 100 to 80. UP returns to music, where three LEFTs from 40 give
        // 20, 0 and 0, since the level stops at 0.
        Emulator.press(new int[] {Emulator.LEFT, Emulator.UP, Emulator.LEFT, Emulator.LEFT, Emulator.LEFT});
        assertEquals(80, BubbleDragon.sfxVolume);
        assertEquals(0, BubbleDragon.sound.volume);
        Emulator.press(Emulator.LEFT_SOFT);
        Thread.sleep(200);
        assertEquals(3, Emulator.state());
    }
}
