package unnamed;

/**
 * Plain mutable holder for one queued message, gain popup or damage popup.
 */
public final class Record {
    public String text;
    public int x;
    public int y;
    public int rise;
    public int kind;
    public int amount;
    public boolean crit = false;
}
