/*
 * Follows a new game from the title through the fact state 16 with a quote index from 0 to 6, the
 * story 17, the map 14 and loading 8 into play on level 1 with 31 stuck bubbles and no score. In
 * the story, every FIRE that stays on the same sentence must move lineOffset by two and still
 * point inside wrappedLines.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NewGameTest {
    @Test
    public void aNewGameGoesThroughMapFactStoryAndLoadingIntoPlay() throws Exception {
        Emulator.title();
        Emulator.press(Emulator.FIRE);
        assertTrue(Emulator.reach(16));
        Thread.sleep(200);
        int fact = Emulator.number("quoteIndex");
        assertTrue(fact >= 0 && fact < 7);
        Emulator.press(Emulator.FIRE);
        assertEquals(17, Emulator.state());
        // Two lines a press, then the next sentence, until the group's story ends on the map.
        int presses = 0;
        // Capped at 40 presses, so a story that never ends fails on the state check instead of
        // hanging.
        while (Emulator.state() == 17 && presses++ < 40) {
            int offset = Emulator.number("lineOffset");
            int sentence = Emulator.number("lineIndex");
            int lines = ((String[]) Emulator.get("wrappedLines")).length;
            Emulator.press(Emulator.FIRE);
            if (Emulator.state() == 17 && Emulator.number("lineIndex") == sentence) {
                assertEquals(offset + 2, Emulator.number("lineOffset"));
                assertTrue(offset + 2 < lines);
            }
        }
        assertEquals(14, Emulator.state());
        // The map shows first without the story; one FIRE turns showStory on and the next starts
        // loading.
        assertEquals(Boolean.FALSE, Emulator.get("showStory"));
        Emulator.press(Emulator.FIRE);
        assertEquals(Boolean.TRUE, Emulator.get("showStory"));
        Emulator.press(Emulator.FIRE);
        assertTrue(Emulator.reach(8));
        assertTrue(Emulator.reach(6));
        assertEquals(31, Emulator.items("stuckBubbles").length);
        assertEquals(1, Emulator.number("level"));
        assertEquals(0, Emulator.number("score"));
    }
}
