package unnamed;

/**
 * Growable list of objects in insertion order. The element count is the public field size, read
 * directly by callers; only the methods below change it. Null elements are allowed.
 */
public final class ObjectList {
    /** Number of elements held; read-only for callers. */
    public int size;

    /**
     * Slots from size on always hold null, so removed objects are not kept reachable.
     */
    private Object[] elements;

    public ObjectList() {
        elements = new Object[10];
        size = 0;
    }

    /**
     * Returns the element at index; an index outside 0..size-1 throws
     * ArrayIndexOutOfBoundsException.
     */
    public Object get(int index) {
        if (index < 0 || index >= size) {
            throw new ArrayIndexOutOfBoundsException(index);
        }
        return elements[index];
    }

    /** Appends obj at the end, doubling the backing array when it is full. */
    public void add(Object obj) {
        if (size == elements.length) {
            // Doubling from the initial 10 gives lengths 20, 40, 80; add never fails for lack of
            // room.
            Object[] grown = new Object[elements.length * 2];
            System.arraycopy(elements, 0, grown, 0, size);
            elements = grown;
        }
        elements[size] = obj;
        size++;
    }

    public boolean isEmpty() {
        return size == 0;
    }

    /** Drops every element; the backing array keeps its length. */
    public void clear() {
        for (int i = 0; i < size; i++) {
            elements[i] = null;
        }
        size = 0;
    }

    /**
     * Removes element index and shifts the later ones down by one, so removeAt(0) pops the
     * oldest element. An index outside 0..size-1 throws ArrayIndexOutOfBoundsException.
     */
    public void removeAt(int index) {
        if (index < 0 || index >= size) {
            throw new ArrayIndexOutOfBoundsException(index);
        }
        // Number of elements after index to shift down: size 5, index 1 moves 3.
        int moved = size - index - 1;
        if (moved > 0) {
            System.arraycopy(elements, index + 1, elements, index, moved);
        }
        size--;
        // Clears the now duplicated last slot so the null rule above holds.
        elements[size] = null;
    }

    /** Removes the first element that is obj itself (compared with ==); does nothing if absent. */
    public void removeElement(Object obj) {
        for (int i = 0; i < size; i++) {
            if (elements[i] == obj) {
                // Returns at once: only the first match goes, and the indices after i have
                // shifted.
                removeAt(i);
                return;
            }
        }
    }
}
