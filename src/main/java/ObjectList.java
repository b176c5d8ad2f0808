/**
 * A list whose items array is always exactly as long as the count, so callers walk items directly
 * and read items.length as the size. Every change makes a new array.
 */
public final class ObjectList {
    /**
     * set writes into the current array, so a caller holding it sees that change, while add,
     * remove, clear and setSize swap in a new array.
     */
    public Object[] items = new Object[0];

    /**
     * Each add copies the whole array, so building a list of n items takes about n*n/2 element
     * copies.
     */
    public void add(Object item) {
        Object[] grown = new Object[items.length + 1];
        System.arraycopy(items, 0, grown, 0, items.length);
        grown[items.length] = item;
        items = grown;
    }

    /**
     * Removes the first occurrence and keeps the order of the rest.
     */
    public void remove(Object item) {
        // Matches by identity (==), not equals; an absent item leaves the list unchanged.
        int index = indexOf(item);
        if (index == -1) {
            return;
        }
        Object[] shrunk = new Object[items.length - 1];
        System.arraycopy(items, 0, shrunk, 0, index);
        // Shifts the tail left by one: removing index 1 from [a, b, c] copies a, then c.
        System.arraycopy(items, index + 1, shrunk, index, shrunk.length - index);
        items = shrunk;
    }

    public void clear() {
        items = new Object[0];
    }

    public void set(int index, Object item) {
        items[index] = item;
    }

    public int indexOf(Object item) {
        for (int i = 0; i < items.length; i++) {
            if (items[i] == item) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Keeps the first size items.
     */
    public void setSize(int size) {
        // A size above the count makes arraycopy throw IndexOutOfBoundsException, and a negative
        // size throws NegativeArraySizeException.
        Object[] resized = new Object[size];
        System.arraycopy(items, 0, resized, 0, size);
        items = resized;
    }
}
