/*
 * Two DOWNs from the title's first entry reach more games; FIRE must ask the host to open the
 * download address and end the MIDlet.
 */
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class MoreGamesTest {
    @Test
    public void moreGamesAsksForTheDownloadAddressAndEnds() throws Exception {
        Emulator.title();
        Emulator.press(new int[] {Emulator.DOWN, Emulator.DOWN, Emulator.FIRE});
        Thread.sleep(500);
        assertTrue(Emulator.messages.toString().indexOf("http://localhost/") != -1);
        assertNotSame(MainMIDlet.instance, MIDletBridge.getCurrentMIDlet());
    }
}
