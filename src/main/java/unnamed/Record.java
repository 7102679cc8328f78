package unnamed;

/**
 * Plain mutable stats holder; hp is not clamped to maxHp here.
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
