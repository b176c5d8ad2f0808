/**
 * A text shown in state state with a step counter, printed as "first/last": show() starts it at
 * step 0, and advance() counts one step and says whether all count steps are done. name and state
 * only say which dialog it is.
 */
public final class DialogBox {
    public String[] lines;
    public int first;
    public int last;

    public DialogBox(String name, byte count, byte state, String[] lines) {
        this.lines = lines;
        // The byte count widens to int, so last is at most 127; name and state are not kept.
        last = count;
    }

    public void show() {
        first = 0;
    }

    /**
     * With count 3, the third call after show() returns true; later calls stay true, since first
     * keeps growing.
     */
    public boolean advance() {
        first++;
        return first >= last;
    }
}
