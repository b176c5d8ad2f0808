/*
 * Counts effect clip starts through SilentMixer while the game plays. Effects volume is raised on
 * the page shown after start, then each effect array is looked up by name and a fixed index, and
 * its clip must have started exactly once at the named moment.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SoundEffectsTest {
    private static SoundManager effect(String name, int index) throws Exception {
        return ((SoundManager[]) Emulator.get(name))[index];
    }

    @Test
    public void effectsPlayAtTheirMomentsAndNotAtVolumeZero() throws Exception {
        Emulator.start();
        // Lets the game reach the volume page before any keys are sent.
        Thread.sleep(300);
        // Effects volume up to 100 on the sound page.
        Emulator.press(new int[] {Emulator.DOWN, Emulator.RIGHT, Emulator.RIGHT, Emulator.RIGHT,
                Emulator.RIGHT, Emulator.RIGHT});
        Emulator.newGame();
        assertEquals(1, SilentMixer.started((SoundManager) Emulator.get("startEffect")));

        // A shot straight up at a pair of its colour: shot, stick, and the drop after the pop.
        Emulator.board(new Bubble[] {new Bubble((byte) 0, 100, 30), new Bubble((byte) 0, 120, 30)});
        Emulator.set("aimAngle", Integer.valueOf(90));
        ((Bubble) Emulator.get("launcher")).color = 0;
        Emulator.press(Emulator.FIRE);
        Thread.sleep(500);
        // The first shot is read at index 0 of each array. The shot at volume 0 below is the third
        // of the game and is read at index 2.
        assertEquals(1, SilentMixer.started(effect("shotEffects", 0)));
        assertEquals(1, SilentMixer.started(effect("stickEffects", 0)));
        assertEquals(1, SilentMixer.started(effect("dropEffects", 0)));

        // A shot at 30 degrees meets the right wall first.
        Emulator.board(new Bubble[0]);
        Emulator.set("aimAngle", Integer.valueOf(30));
        Emulator.press(Emulator.FIRE);
        Thread.sleep(500);
        assertEquals(1, SilentMixer.started(effect("wallEffects", 0)));

        // At effects volume 0 a shot is silent.
        BubbleDragon.sfxVolume = 0;
        Emulator.press(Emulator.FIRE);
        Thread.sleep(300);
        assertEquals(0, SilentMixer.started(effect("shotEffects", 2)));
    }
}
