/*
 * Plays levels by shortcut: finish lays a two-bubble board with the score 30 below the goal and
 * fires. Level 1 moves to level 2 with goal 2000; levels 5, 10 and 15 end a stage in state 9,
 * where FIRE saves, asking first in state 19 once a save exists, and the right soft key goes on
 * without saving. nextStage then walks fact, story and map into play on a fresh 31-bubble board.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LevelsTest {
    /** Pops three of colour 0 on level level, 30 points short of its goal. */
    private static void finish(int level, int goal) throws Exception {
        Emulator.board(new Bubble[] {new Bubble((byte) 0, 100, 30), new Bubble((byte) 0, 120, 30)});
        Emulator.set("level", Integer.valueOf(level));
        Emulator.set("scoreGoal", Integer.valueOf(goal));
        Emulator.set("score", Integer.valueOf(goal - 30));
        Emulator.set("aimAngle", Integer.valueOf(90));
        ((Bubble) Emulator.get("launcher")).color = 0;
        Emulator.press(Emulator.FIRE);
        // 500 ms for the shot to fly, pop and score.
        Thread.sleep(500);
    }

    /** From the saved message or the skipped prompt through map, fact and story into play. */
    private static void nextStage() throws Exception {
        assertTrue(Emulator.reach(16));
        Emulator.intoPlay();
        assertEquals(6, Emulator.state());
        assertEquals(31, Emulator.items("stuckBubbles").length);
    }

    @Test
    public void theGoalGivesTheNextLevelAndEveryFifthAStageWithTheSavePrompt() throws Exception {
        Emulator.start();
        Emulator.newGame();
        finish(1, 1200);
        assertEquals(2, Emulator.number("level"));
        assertEquals(2000, Emulator.number("scoreGoal"));
        assertEquals(6, Emulator.state());

        // Level 5 done: stage clear asks to save; there is no save yet, so fire saves at once.
        finish(5, 2000);
        assertEquals(9, Emulator.state());
        assertEquals(6, Emulator.number("level"));
        assertEquals(0, Emulator.number("score"));
        Emulator.press(Emulator.FIRE);
        assertEquals(Boolean.TRUE, Emulator.get("hasSave"));
        // The save holds the next level, 6, not the one just finished.
        assertEquals(6, Emulator.number("savedLevel"));
        Emulator.press(Emulator.FIRE);
        nextStage();
        assertEquals(2, Emulator.number("stageNumber"));
        assertEquals(4, Emulator.number("colorCount"));

        // With a save, fire asks before it overwrites.
        finish(10, 3000);
        Emulator.press(Emulator.FIRE);
        assertEquals(19, Emulator.state());
        Emulator.press(Emulator.LEFT_SOFT);
        // 11 after finishing 10, the level the next stage starts on.
        assertEquals(11, Emulator.number("savedLevel"));
        Emulator.press(Emulator.FIRE);
        nextStage();

        // The right soft key goes on without saving.
        finish(15, 4000);
        assertEquals(9, Emulator.state());
        Emulator.press(Emulator.RIGHT_SOFT);
        nextStage();
        assertEquals(4, Emulator.number("stageNumber"));
        // Still 11: the right soft key left the save from level 10 alone.
        assertEquals(11, Emulator.number("savedLevel"));
    }
}
