package unnamed;

/**
 * One queued script step: addEvent fills id and time, addMove fills time, x, y and repeat.
 */
public final class Task {
    /**
     * Fields the filling method does not set keep 0 or false.
     */
    public int id;
    public int time;
    public int x;
    public int y;
    public boolean repeat;
}
