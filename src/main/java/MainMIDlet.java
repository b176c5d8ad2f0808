/*
 * Creates the BubbleDragon canvas on the first startApp only and makes it current on every start,
 * so a resume shows the same game. pauseApp hands the pause to the canvas's hideNotify, and
 * instance is set in the constructor so that other code can reach the MIDlet.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the host starts: it shows the one game canvas.
 */
public final class MainMIDlet extends MIDlet {
    public static MainMIDlet instance;
    private BubbleDragon canvas;

    public MainMIDlet() {
        instance = this;
    }

    protected void startApp() {
        if (canvas == null) {
            canvas = new BubbleDragon();
        }
        Display.getDisplay(this).setCurrent(canvas);
    }

    /**
     * The host pauses the MIDlet when it hides it, as a phone does on a call.
     */
    protected void pauseApp() {
        canvas.hideNotify();
    }

    protected void destroyApp(boolean unconditional) {
    }
}
