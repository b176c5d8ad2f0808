/*
 * Checks that passing level 40 ends the game: from a save-cleared play state it lays a board of
 * two colour-0 bubbles, sets the score 30 short of the goal and fires a colour-0 shot at aim angle
 * 90. It expects state 18, then after FIRE the title with no sub screen, /p0 gone from the image
 * cache and a title menu that still moves and answers the right soft key.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;

import org.junit.Test;

public class AllClearedTest {
    @Test
    public void passingLevelFortyCongratulatesAndFireGivesAWorkingTitle() throws Exception {
        Emulator.start();
        Emulator.newGame();
        // A save from the pause menu leaves its prompt behind.
        Emulator.press(new int[] {Emulator.LEFT_SOFT, Emulator.DOWN, Emulator.DOWN, Emulator.DOWN,
                Emulator.FIRE, Emulator.LEFT_SOFT, Emulator.FIRE, Emulator.RIGHT_SOFT});
        assertEquals(6, Emulator.state());
        Emulator.board(new Bubble[] {new Bubble((byte) 0, 100, 30), new Bubble((byte) 0, 120, 30)});
        Emulator.set("level", Integer.valueOf(40));
        // 6470 is 30 short of the 6500 goal, the same gap LevelsTest.finish uses, so a pop of
        // three passes the level.
        Emulator.set("score", Integer.valueOf(6470));
        Emulator.set("scoreGoal", Integer.valueOf(6500));
        Emulator.set("aimAngle", Integer.valueOf(90));
        ((Bubble) Emulator.get("launcher")).color = 0;
        Emulator.press(Emulator.FIRE);
        assertTrue(Emulator.reach(18));
        Emulator.press(Emulator.FIRE);
        assertEquals(3, Emulator.state());
        assertEquals(-1, Emulator.number("subScreen"));
        assertFalse(((Hashtable) Emulator.get("imageCache")).containsKey("/p0"));
        Emulator.press(Emulator.DOWN);
        assertEquals(2, Emulator.number("menuSelectionIndex"));
        Emulator.press(Emulator.RIGHT_SOFT);
        assertEquals(3, Emulator.state());
    }
}
