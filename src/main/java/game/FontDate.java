/*
 * Supplies the labels for the system menu and the shop menu as constant string arrays, inherited
 * by GameConstants.
 */
package game;

public interface FontDate {


  /**
   * System menu text
   */
  public final static String[] SYSTEM_MENU_S = {
    "继续游戏",
    "状态",
    "帮助",
    "设置",
    "回主菜单"
  };


  /**
   * Shop menu
   */
  public final static String[] SHOP_MENU_S =
          {
            "风车",
            "升龙",
            "天遁"
          };
}
