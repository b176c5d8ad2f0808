/*
 * Drives the game for the tests: start launches the headless MicroEmulator on a 240x320 device
 * with MainMIDlet and polls until its canvas exists, then keeps the emulator's display for key
 * events and the MIDlet's Display for callSerially. Presses go through hold, which waits on the
 * event thread before releasing, and every read or write of the game's private fields goes through
 * reflection on game. board, title, newGame and intoPlay chain these to reach a state; every
 * helper but start expects start to have set game.
 */
import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Display;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/**
 * Starts MainMIDlet in the headless emulator, presses keys through the emulator's display as the
 * device does, and reads the game's fields.
 */
final class Emulator {
    /**
     * Key codes as the emulated device reports them: negative for navigation and soft keys, 48 for
     * the digit 0, its character code.
     */
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int FIRE = -5;
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;
    static final int KEY_0 = 48;

    // What the MIDlet asked the host for, such as the addresses it asked to open.
    static final Vector messages = new Vector();

    /**
     * Set by start; a test may swap in another BubbleDragon, and get, set, number and items then
     * act on that one.
     */
    static BubbleDragon game;

    static BubbleDragon start() throws Exception {
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable throwable) {
                // Keeps only the text, which the tests search for the download address.
                messages.addElement(text);
            }
        });
        Headless.main(new String[] {"--appclassloader", "system", "--resizableDevice", "240", "320", "MainMIDlet"});
        // Up to 100 polls 50 ms apart, about five seconds; if the canvas never appears, game stays
        // null and later calls fail.
        for (int i = 0; i < 100 && game == null; i++) {
            Thread.sleep(50);
            if (MainMIDlet.instance != null) {
                // canvas is private in MainMIDlet, so it is read by reflection.
                game = (BubbleDragon) get(MainMIDlet.instance, "canvas");
            }
        }
        display = MIDletBridge.getMIDletAccess(MainMIDlet.instance).getDisplayAccess();
        events = Display.getDisplay(MainMIDlet.instance);
        return game;
    }

    // The device's display, which stays when the MIDlet ends.
    private static DisplayAccess display;
    private static Display events;

    /** Runs the task on the emulator's event thread, after every event handed on before it. */
    static void serially(final Runnable task) throws Exception {
        final Object done = new Object();
        // Holding the lock before callSerially means the task's notify cannot come before wait
        // starts, since the event thread must first take the lock.
        synchronized (done) {
            events.callSerially(new Runnable() {
                public void run() {
                    task.run();
                    synchronized (done) {
                        done.notify();
                    }
                }
            });
            // Gives up after five seconds so a stuck event thread cannot hang the test.
            done.wait(5000);
        }
    }

    /** Holds the key for millis, as a finger does, once the game has been handed the press. */
    static void hold(int code, long millis) throws Exception {
        display.keyPressed(code);
        serially(new Runnable() {
            public void run() {
            }
        });
        Thread.sleep(millis);
        display.keyReleased(code);
        // The pause after the release lets the game react before the next key or check.
        Thread.sleep(60);
    }

    /**
     * Lays out the board while the game thread stands still, between two frames, then plays on
     * in state 6.
     */
    static void board(final Bubble[] bubbles) throws Exception {
        set("pausedState", Byte.valueOf((byte) 6));
        set("state", Byte.valueOf((byte) 0));
        // With state 0 and pausedState 6 the game holds still; 150 ms lets a running frame finish
        // before the board is swapped.
        Thread.sleep(150);
        serially(new Runnable() {
            public void run() {
                // A fresh list replaces stuckBubbles and elapsedTime restarts at 0, both on the
                // event thread, so no key event runs between them.
                ObjectList stuck = new ObjectList();
                for (int i = 0; i < bubbles.length; i++) {
                    stuck.add(bubbles[i]);
                }
                try {
                    set("stuckBubbles", stuck);
                    set("elapsedTime", Integer.valueOf(0));
                    set("state", Byte.valueOf((byte) 6));
                } catch (Exception e) {
                    // Runnable.run cannot throw checked exceptions, so reflection errors are
                    // rethrown unchecked.
                    throw new RuntimeException(e);
                }
            }
        });
    }

    static void press(int code) throws Exception {
        // Every press is a 120 ms hold followed by the 60 ms pause in hold.
        hold(code, 120);
    }

    /** Presses the keys one after another. */
    static void press(int[] codes) throws Exception {
        for (int i = 0; i < codes.length; i++) {
            press(codes[i]);
        }
    }

    static int state() throws Exception {
        return ((Number) get("state")).intValue();
    }

    /** Waits up to ten seconds for the state. */
    static boolean reach(int wanted) throws Exception {
        // 100 checks 100 ms apart; it returns false rather than failing, so the caller decides
        // what to assert.
        for (int i = 0; i < 100 && state() != wanted; i++) {
            Thread.sleep(100);
        }
        return state() == wanted;
    }

    /** Starts the game and goes on from the sound page to the title. */
    static void title() throws Exception {
        start();
        press(FIRE);
        reach(3);
    }

    /** Fire on the fact, the story and the map until play starts. */
    static void intoPlay() throws Exception {
        // Up to 200 rounds; it fires only on the fact (16), story (17) and map (14) states and
        // just waits through others such as loading.
        for (int i = 0; i < 200 && state() != 6; i++) {
            if (state() == 16 || state() == 17 || state() == 14) {
                press(FIRE);
            } else {
                Thread.sleep(50);
            }
        }
    }

    /** From the intro to play on a new game. */
    static void newGame() throws Exception {
        // The first FIRE leaves the sound page for the title (3), the second picks the highlighted
        // entry.
        press(FIRE);
        reach(3);
        press(FIRE);
        intoPlay();
    }

    static int number(String field) throws Exception {
        return ((Number) get(field)).intValue();
    }

    static Object get(String name) throws Exception {
        return get(game, name);
    }

    static Object get(Object owner, String name) throws Exception {
        Field field = field(owner, name);
        return field.get(owner);
    }

    static void set(String name, Object value) throws Exception {
        field(game, name).set(game, value);
    }

    private static Field field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the object's own class, so inherited fields are not
        // found.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    static Object[] items(String list) throws Exception {
        // Returns the list's current array; a later add or remove makes a new one that this array
        // does not show.
        return ((ObjectList) get(list)).items;
    }
}
