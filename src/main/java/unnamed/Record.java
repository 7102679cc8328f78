package unnamed;

/**
 * Plain mutable stats holder; hp is not clamped to maxHp here.
 */
public final class Record {
    public String name;
    public int hp;
    public int maxHp;
    public int attack;
    public int defense;
    public int speed;
    public boolean dead = false;
}
