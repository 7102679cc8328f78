/*
 * Holds two label arrays: twelve primary stat names and six secondary names.
 */
package unnamed;

public interface StatLabels { //always final static
   String[] statNamesPrimary = new String[]{"等级", "攻击力", "生命恢复", "魔法恢复", "能量恢复", "生命", "魔法", "能量", "经验", "武器", "盾牌", "戒指"};
   String[] statNamesSecondary = new String[]{"等级", "伤害", "魔法消耗", "资源回复", "技能冷却", "击晕时间"};
}
