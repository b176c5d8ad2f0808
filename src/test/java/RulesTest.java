/*
 * Checks game helpers that need no emulator: FixedMath trigonometry and arithmetic at the angles
 * play uses, ObjectList removal and resizing, and ConfigReader reading one named section of the
 * /qy resource. radians turns degrees into FixedMath radians as degrees times PI over 180. It
 * multiplies before dividing so the fixed-point quotient keeps its precision.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RulesTest {
    private static int radians(int degrees) {
        return FixedMath.div(FixedMath.mul(FixedMath.toFixed(degrees), FixedMath.PI), FixedMath.toFixed(180));
    }

    @Test
    public void fixedPointTrigonometryAtTheAnglesTheGameUses() {
        int one = FixedMath.toFixed(1);
        // Cos 90 must be exactly 0, while the other values may be off by 2 fixed-point units.
        assertEquals(0, FixedMath.cos(radians(90)));
        assertEquals(one, FixedMath.sin(radians(90)), 2);
        assertEquals(one / 2, FixedMath.cos(radians(60)), 2);
        assertEquals(-one / 2, FixedMath.cos(radians(120)), 2);
        assertEquals(one / 2, FixedMath.sin(radians(150)), 2);
        assertEquals(-one, FixedMath.sin(radians(270)), 2);
        assertEquals(FixedMath.toFixed(20), FixedMath.mul(FixedMath.toFixed(40), one / 2));
        // 10 divided by 2.5 gives 4, just as 40 times one half gives 20 on the line above.
        assertEquals(FixedMath.toFixed(4), FixedMath.div(FixedMath.toFixed(10), FixedMath.toFixed(5) / 2));
        // Whole pixels round down, below zero too.
        assertEquals(-1, FixedMath.toInt(-one / 2));
        // 20 steps of 10 at 60 degrees from x 110 reach the right wall at 210.
        assertEquals(210, FixedMath.toInt(FixedMath.toFixed(110)
                + FixedMath.mul(FixedMath.toFixed(200), FixedMath.cos(radians(60)))));
    }

    @Test
    public void listRemovalKeepsTheOrderAndSetSizeShrinks() {
        ObjectList list = new ObjectList();
        String a = "a";
        String b = "b";
        String c = "c";
        list.add(a);
        list.add(b);
        list.add(c);
        // The second remove of b finds nothing and leaves both entries. items is sized to the
        // element count, not to a spare capacity.
        list.remove(b);
        assertArrayEquals(new Object[] {a, c}, list.items);
        list.remove(b);
        assertEquals(2, list.items.length);
        assertEquals(-1, list.indexOf(b));
        assertEquals(1, list.indexOf(c));
        list.setSize(1);
        assertArrayEquals(new Object[] {a}, list.items);
        list.clear();
        assertEquals(0, list.items.length);
    }

    @Test
    public void configReadsOnlyItsOwnSectionWithLineBreaks() {
        // The n73 section gives divisor 1, the app URL, and a prompt whose escaped \n sequences
        // become real line breaks, two lines in all.
        ConfigReader config = new ConfigReader("/qy", "n73");
        assertEquals(1, config.readDivisor());
        assertEquals("http://localhost/", config.readAppUrl());
        assertEquals(-1, config.readPromptText().indexOf("\\n"));
        assertEquals(2, config.readPromptText().split("\n").length);
        // A section name absent from the resource yields 0, an empty string and false.
        ConfigReader other = new ConfigReader("/qy", "none");
        assertEquals(0, other.readDivisor());
        assertEquals("", other.readIntroText());
        assertEquals(false, other.readCanRetry());
    }
}
