package unnamed;

public final class Resources {
   /**
    * Order matters if sprites are looked up by position in this array.
    */
   public static final String[] spriteFileNames = new String[]{"coin.png", "boom.png", "water.png", "light_2.png", "wind.png", "fire.png", "jian.png", "scene0_fangzi0.png", "battle_texiao.png", "hit.png", "lightning.png", "Boss_3.png", "stars.png", "Boss_2.png", "Boss_1.png", "princessboss.png", "Enemy_5.png", "Enemy_4.png", "Enemy_3.png", "Enemy_2.png", "Enemy_1.png", "Enemy_0.png", "Soldier_5.png", "Soldier_4.png", "magic.png", "Soldier_3.png", "Soldier_2.png", "Soldier_1.png", "Soldier_0.png", "princess.png", "waker.gif"};
   public static final String[] backgroundFileNames = new String[]{"map0_templet.png", "level_4_Back.png", "level_3_Back.png", "Level_2_Back.png", "level_1_Back.png"};
   /**
    * Each row is a pair of values; the first counts down from 4 to 1 (five rows each of 4, 3 and 2,
    * then six of 1), the second is always 0.
    */
   public static final int[][] frameTable = new int[][]{{4, 0}, {4, 0}, {4, 0}, {4, 0}, {4, 0}, {3, 0}, {3, 0}, {3, 0}, {3, 0}, {3, 0}, {2, 0}, {2, 0}, {2, 0}, {2, 0}, {2, 0}, {1, 0}, {1, 0}, {1, 0}, {1, 0}, {1, 0}, {1, 0}};
}
