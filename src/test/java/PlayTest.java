/*
 * Plays a started game through the emulator's reflective access. The @BeforeClass setup reaches
 * state 6 once, and each test then lays out its own board with Emulator.board, writes fields such
 * as aimAngle or score by name, and presses or holds keys while sleeping as the game runs on.
 * Results are read back by field name: waitForStill polls until no bubble flies or falls, and
 * stuckAt scans the stuck list for one cell. Because the game is shared, tests set the fields they
 * assert on rather than relying on earlier tests.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class PlayTest {
    @BeforeClass
    public static void play() throws Exception {
        Emulator.start();
        Emulator.newGame();
        assertEquals(6, Emulator.state());
    }

    private static int score() throws Exception {
        return Emulator.number("score");
    }

    private static void waitForStill() throws Exception {
        // Polls at most 60 times, 50 ms apart, so it gives up after about 3 s even if bubbles keep
        // moving. The extra 100 ms gives the game a little more time after the lists empty, before
        // the caller reads the score or board.
        for (int i = 0; i < 60 && Emulator.items("flyingBubbles").length + Emulator.items("fallingBubbles").length > 0; i++) {
            Thread.sleep(50);
        }
        Thread.sleep(100);
    }

    private static boolean stuckAt(int x, int y) throws Exception {
        Object[] stuck = Emulator.items("stuckBubbles");
        for (int i = 0; i < stuck.length; i++) {
            // Positions are compared exactly in whole pixels, so the caller must give the cell as
            // the game stores it, such as 110, 48.
            if (((Bubble) stuck[i]).x == x && ((Bubble) stuck[i]).y == y) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void aimTurnsWithinItsLimitsAndThePathBouncesOffTheWall() throws Exception {
        Emulator.board(new Bubble[0]);
        Emulator.set("aimAngle", Integer.valueOf(90));
        // Holding LEFT raises the angle. After 200 ms from 90 it must be higher and still even, so
        // each turn moves it by an even amount.
        Emulator.hold(Emulator.LEFT, 200);
        int angle = Emulator.number("aimAngle");
        assertTrue(angle > 90 && angle % 2 == 0);
        // From 156, 400 ms of LEFT can't pass 160, and from 24 RIGHT can't pass 20, so these are
        // the two limits of the aim.
        Emulator.set("aimAngle", Integer.valueOf(156));
        Emulator.hold(Emulator.LEFT, 400);
        assertEquals(160, Emulator.number("aimAngle"));
        Emulator.set("aimAngle", Integer.valueOf(24));
        Emulator.hold(Emulator.RIGHT, 400);
        assertEquals(20, Emulator.number("aimAngle"));
        // At 20 degrees the path meets the right wall and goes on from there.
        Object[] dots = Emulator.items("aimPath");
        AimDot last = (AimDot) dots[dots.length - 1];
        assertTrue(((AimDot) dots[0]).originX != last.originX);
        // The last dot's origin must lie within 10 pixels, in fixed point, of x 210, the same
        // right-wall x that RulesTest derives for a path from 110.
        assertEquals(FixedMath.toFixed(210), last.originX, FixedMath.toFixed(10));
        // KEY_0 must switch aimMode between two values that sum to 1, so 0 gives 1 and 1 gives 0.
        byte mode = ((Byte) Emulator.get("aimMode")).byteValue();
        Emulator.press(Emulator.KEY_0);
        assertEquals(1 - mode, ((Byte) Emulator.get("aimMode")).byteValue());
    }

    /** Fires at the angle and watches the shot until it sticks; returns x where it left the wall, or -1. */
    private static int fireAndWatch(int angle, int[] xs) throws Exception {
        Emulator.board(new Bubble[0]);
        Emulator.set("aimAngle", Integer.valueOf(angle));
        Emulator.press(Emulator.FIRE);
        int bounce = -1;
        // Samples up to 400 times, 5 ms apart. xs keeps the lowest and highest x seen and
        // accumulates across calls, because the caller passes the same array.
        for (int i = 0; i < 400; i++) {
            Object[] flying = Emulator.items("flyingBubbles");
            if (flying.length == 0) {
                break;
            }
            Bubble shot = (Bubble) flying[0];
            xs[0] = Math.min(xs[0], shot.x);
            xs[1] = Math.max(xs[1], shot.x);
            // Only the first sample with direction 1 sets bounce, converting the shot's
            // fixed-point startX to whole pixels.
            if (shot.direction == 1 && bounce == -1) {
                bounce = FixedMath.toInt(shot.startX);
            }
            Thread.sleep(5);
        }
        return bounce;
    }

    @Test
    public void shotsRiseStraightAtNinetyAndBounceOffTheRightWallAtSixty() throws Exception {
        // 1000 and -1000 are start values that any real x replaces in the min and the max.
        int[] xs = {1000, -1000};
        // With the eleven-bubble row on top, the ceiling keeps x 110 too.
        Emulator.set("rowShift", Byte.valueOf((byte) 0));
        assertEquals(-1, fireAndWatch(90, xs));
        // At 90 degrees x never leaves 110. Only this first call's range is checked; the 60-degree
        // call below widens xs without a further assertion.
        assertEquals(110, xs[0]);
        assertEquals(110, xs[1]);
        int bounce = fireAndWatch(60, xs);
        assertTrue(bounce >= 210 && bounce < 220);
    }

    @Test
    public void aShotSticksPopsThreeOfItsColourAndDropsWhatNoLongerHangs() throws Exception {
        Emulator.board(new Bubble[] {new Bubble((byte) 0, 100, 30), new Bubble((byte) 0, 120, 30),
                new Bubble((byte) 1, 130, 48)});
        Emulator.set("score", Integer.valueOf(0));
        Emulator.set("aimAngle", Integer.valueOf(90));
        Bubble launcher = (Bubble) Emulator.get("launcher");
        Bubble next = (Bubble) Emulator.get("nextBubble");
        launcher.color = 0;
        // Firing loads the next colour into the launcher, so the assertion compares against the
        // colour read before the press.
        byte nextColor = next.color;
        Emulator.press(Emulator.FIRE);
        assertEquals(nextColor, launcher.color);
        waitForStill();
        // Three of colour 0 score 30 and the bubble that hung from them drops for 10.
        assertEquals(40, score());
        assertEquals(0, Emulator.items("stuckBubbles").length);

        // A shot that meets no colour of its own sticks in the cell below and to the side.
        Emulator.board(new Bubble[] {new Bubble((byte) 1, 100, 30)});
        launcher.color = 2;
        Emulator.press(Emulator.FIRE);
        waitForStill();
        assertTrue(stuckAt(110, 48));
        // The score is not reset, so 40 again shows that the sticking shot earned nothing.
        assertEquals(40, score());
    }

    @Test
    public void aSeedReachedAfterItsTurnStillHoldsWhatHangsFromIt() throws Exception {
        // Each bubble touches the one before it: 10 across and 18 down between rows, and 20 apart
        // within a row. This makes a chain from the top row at y 30 down to y 66.
        Emulator.board(new Bubble[] {new Bubble((byte) 0, 20, 30), new Bubble((byte) 1, 50, 48),
                new Bubble((byte) 2, 30, 48), new Bubble((byte) 3, 60, 66)});
        Emulator.set("score", Integer.valueOf(0));
        // floatCheckPending makes the game run its hanging check without a shot. After 300 ms all
        // four bubbles must remain and no points may be added.
        Emulator.set("floatCheckPending", Boolean.TRUE);
        Thread.sleep(300);
        assertEquals(4, Emulator.items("stuckBubbles").length);
        assertEquals(0, score());
    }

    @Test
    public void aNewRowComesDownWhenTheTimeIsUp() throws Exception {
        Emulator.board(new Bubble[] {new Bubble((byte) 0, 100, 30)});
        // Setting elapsedTime to timeLimit makes the time run out on the next update.
        Emulator.set("elapsedTime", Emulator.get("timeLimit"));
        Thread.sleep(300);
        // The old bubble has moved one row down, from y 30 to 48. More than 10 stuck bubbles means
        // a full new row joined it.
        assertTrue(stuckAt(100, 48));
        assertTrue(Emulator.items("stuckBubbles").length > 10);
    }
}
