/*
 * Goes through the exit entry twice. The right soft key on the confirm state 13 returns to the
 * title with the cursor kept, so UP moves from 9 to 5; the left soft key opens the prompt, state
 * 110. Hiding the MIDlet there and painting brings up the pause screen, one right soft key resumes
 * the prompt, and the next ends the MIDlet without asking for the download address.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
    @Test
    public void noGoesBackAndYesShowsThePromptWhoseRightSoftKeyEnds() throws Exception {
        Emulator.title();
        Emulator.set("menuSelectionIndex", Byte.valueOf((byte) 9));
        Emulator.press(Emulator.FIRE);
        assertEquals(13, Emulator.state());
        Emulator.press(Emulator.RIGHT_SOFT);
        assertEquals(3, Emulator.state());
        Emulator.press(Emulator.UP);
        assertEquals(5, Emulator.number("menuSelectionIndex"));

        Emulator.set("menuSelectionIndex", Byte.valueOf((byte) 9));
        Emulator.press(new int[] {Emulator.FIRE, Emulator.LEFT_SOFT});
        assertEquals(110, Emulator.state());
        assertSame(MainMIDlet.instance, MIDletBridge.getCurrentMIDlet());
        // Hidden there, the pause screen draws over the prompt, and the right soft key resumes it.
        MainMIDlet.instance.pauseApp();
        Emulator.game.paint(Image.createImage(240, 320).getGraphics());
        Emulator.press(Emulator.RIGHT_SOFT);
        assertEquals(110, Emulator.state());
        Emulator.press(Emulator.RIGHT_SOFT);
        Thread.sleep(500);
        assertTrue(Emulator.messages.toString().indexOf("http://localhost/") == -1);
        assertNotSame(MainMIDlet.instance, MIDletBridge.getCurrentMIDlet());
    }
}
