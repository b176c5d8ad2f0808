/*
 * Moves through the title menu of a game put in state 3 once by Emulator.title. @Before resets the
 * selection to entry 0 because every test shares that game. open presses DOWN the given number of
 * times and then FIRE. subScreen reads -1 while the menu list is shown, and 0, 1 or 2 for the
 * pages opened from entries 3, 4 and 5.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class TitleTest {
    @BeforeClass
    public static void title() throws Exception {
        Emulator.title();
        assertEquals(3, Emulator.state());
    }

    @Before
    public void firstEntry() throws Exception {
        Emulator.set("menuSelectionIndex", Byte.valueOf((byte) 0));
    }

    private static int entry() throws Exception {
        return Emulator.number("menuSelectionIndex");
    }

    private static int subScreen() throws Exception {
        return Emulator.number("subScreen");
    }

    private static int scrollOffset() throws Exception {
        return Emulator.number("scrollOffset");
    }

    private static void open(int downs) throws Exception {
        for (int i = 0; i < downs; i++) {
            Emulator.press(Emulator.DOWN);
        }
        Emulator.press(Emulator.FIRE);
    }

    @Test
    public void upAndDownCycleTheEntriesAndContinueWaitsForASave() throws Exception {
        // From 0, DOWN visits 1 to 5, skips to 9 and wraps to 0. UP runs the same way back, so
        // entries 6 to 8 are passed over in both directions.
        int[] downs = {1, 2, 3, 4, 5, 9, 0};
        for (int i = 0; i < downs.length; i++) {
            Emulator.press(Emulator.DOWN);
            assertEquals(downs[i], entry());
        }
        Emulator.press(Emulator.UP);
        assertEquals(9, entry());
        Emulator.press(Emulator.UP);
        assertEquals(5, entry());
        // Entry 1 chosen with FIRE changes neither the state nor the sub-screen here.
        Emulator.set("menuSelectionIndex", Byte.valueOf((byte) 1));
        Emulator.press(Emulator.FIRE);
        assertEquals(3, Emulator.state());
        assertEquals(-1, subScreen());
    }

    @Test
    public void helpScrollsByTenAndGoesBack() throws Exception {
        open(3);
        assertEquals(0, subScreen());
        // Scrolling stops at 0 going up and moves by 10 per key.
        Emulator.press(Emulator.UP);
        assertEquals(0, scrollOffset());
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.DOWN);
        assertEquals(20, scrollOffset());
        Emulator.press(Emulator.UP);
        assertEquals(10, scrollOffset());
        Emulator.press(Emulator.RIGHT_SOFT);
        assertEquals(-1, subScreen());
        // Leaving the page keeps the selection at entry 3, so one DOWN gives 4.
        Emulator.press(Emulator.DOWN);
        assertEquals(4, entry());
    }

    @Test
    public void settingsPlayTheTitleTuneWhileTheMusicIsAboveZero() throws Exception {
        open(4);
        assertEquals(1, subScreen());
        // RIGHT lifts the music above 0, which enables sound with state 0. LEFT brings it back to
        // 0 and disables sound.
        Emulator.press(Emulator.RIGHT);
        assertTrue(BubbleDragon.sound.enabled);
        assertEquals(0, BubbleDragon.sound.state);
        Emulator.press(Emulator.LEFT);
        assertFalse(BubbleDragon.sound.enabled);
        Emulator.press(Emulator.FIRE);
        assertEquals(-1, subScreen());
    }

    @Test
    public void aboutShowsTheConfigIntroWrappedToItsBox() throws Exception {
        open(5);
        assertEquals(2, subScreen());
        String[] lines = (String[]) Emulator.get("aboutLines");
        String intro = new ConfigReader("/qy", "n73").readIntroText();
        StringBuffer joined = new StringBuffer();
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        for (int i = 0; i < lines.length; i++) {
            // Each wrapped line must fit 128 pixels in the small plain system font. The lines
            // joined with nothing between them must equal the intro minus its line breaks, so
            // wrapping keeps every other character, spaces included.
            assertTrue(font.stringWidth(lines[i]) <= 128);
            joined.append(lines[i]);
        }
        assertEquals(intro.replace("\n", ""), joined.toString());
        Emulator.press(Emulator.DOWN);
        // The about text scrolls by 10 per DOWN.
        assertEquals(10, scrollOffset());
        Emulator.press(Emulator.RIGHT_SOFT);
        assertEquals(-1, subScreen());
    }
}
