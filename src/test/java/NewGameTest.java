import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NewGameTest {
    private static int number(String field) throws Exception {
        return ((Number) Emulator.get(field)).intValue();
    }

    @Test
    public void aNewGameGoesThroughMapFactStoryAndLoadingIntoPlay() throws Exception {
        Emulator.start();
        Emulator.press(Emulator.FIRE);
        Emulator.reach(3, false);
        Emulator.press(Emulator.FIRE);
        assertTrue(Emulator.reach(16, false));
        Thread.sleep(200);
        int fact = number("quoteIndex");
        assertTrue(fact >= 0 && fact < 7);
        Emulator.press(Emulator.FIRE);
        assertEquals(17, Emulator.state());
        // Two lines a press, then the next sentence, until the group's story ends on the map.
        int presses = 0;
        while (Emulator.state() == 17 && presses++ < 40) {
            int offset = number("lineOffset");
            int sentence = number("lineIndex");
            int lines = ((String[]) Emulator.get("wrappedLines")).length;
            Emulator.press(Emulator.FIRE);
            if (Emulator.state() == 17 && number("lineIndex") == sentence) {
                assertEquals(offset + 2, number("lineOffset"));
                assertTrue(offset + 2 < lines);
            }
        }
        assertEquals(14, Emulator.state());
        assertEquals(Boolean.FALSE, Emulator.get("showStory"));
        Emulator.press(Emulator.FIRE);
        assertEquals(Boolean.TRUE, Emulator.get("showStory"));
        Emulator.press(Emulator.FIRE);
        assertTrue(Emulator.reach(8, false));
        assertTrue(Emulator.reach(6, false));
        assertEquals(31, Emulator.items("stuckBubbles").length);
        assertEquals(1, number("level"));
        assertEquals(0, number("score"));
    }
}
