/*
 * Opens the exit entry (index 9) from the title, accepts with the left soft key, then takes the
 * prompt's left soft key and checks that the MIDlet asked the host to open the download address
 * and ended.
 */
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitPromptTest {
    @Test
    public void theExitPromptsLeftSoftKeyAsksForTheDownloadAddressAndEnds() throws Exception {
        Emulator.title();
        Emulator.set("menuSelectionIndex", Byte.valueOf((byte) 9));
        Emulator.press(new int[] {Emulator.FIRE, Emulator.LEFT_SOFT, Emulator.LEFT_SOFT});
        Thread.sleep(500);
        assertTrue(Emulator.messages.toString().indexOf("http://localhost/") != -1);
        assertNotSame(MainMIDlet.instance, MIDletBridge.getCurrentMIDlet());
    }
}
