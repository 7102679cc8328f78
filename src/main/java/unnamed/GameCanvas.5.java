package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable, GameConstants, StatLabels {

	public static Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	public static Font textFont;
	public static final int charWidth;
	public static final int lineHeight;
	public static boolean loaded2;
	public static int counter3;
	public static int gold;
	public static boolean townEntered;
	public static int score;
	public static boolean buyMode;
	public int posY;
	public static int animFrame3;
	public static boolean[] availableA;
	public static boolean[] armorRevealed;
	public static boolean[] armorOwned;
	public byte animStep;
	public byte direction;
	public int spacing;
	public static boolean[] skillOwned;
	public static byte[] itemIds;
	public static byte selectedSlot;
	public static byte dialogOffset;
	public static boolean askRecharge;

	/**
	 * Draws the equipment upgrade screen for the slot in selectedSlot (0, 1 or 2), each slot
	 * reading its own stat table: itemStats, bossStats or enemyStats.
	 */
	private void drawUpgradeScreen(Graphics g) {
		g.drawImage(getSpriteImage(52), 0, 0, 0);
		drawBorder(g, 0, 0, 240, 320);
		drawSpriteFrame(g, 1, getSpriteImage(60), 79, 7, 0, 0, 83, 24);
		drawSpriteFrame(g, 0, getSpriteImage(76), 56, 35, 0, 0, 32, 32);
		drawSpriteFrame(g, 1, getSpriteImage(76), 104, 35, 0, 0, 32, 32);
		drawSpriteFrame(g, 2, getSpriteImage(76), 152, 35, 0, 0, 32, 32);
		drawSpriteFrame(g, 3, getSpriteImage(76), 56 + GameCanvas.selectedSlot * 48, 35, 0, 0, 32, 32);
		// The right-hand "next level" column reads the row at itemIds + 1, so the side-by-side
		// view is only drawn while the level index is below 4. Otherwise a single centred panel
		// shows the current level alone.
		if (GameCanvas.itemIds[GameCanvas.selectedSlot] < 4) {
			drawBorder(g, 15, 85, 95, 115);
			drawBorder(g, 130, 85, 95, 115);
			drawSmallText(g, statNamesSecondary[0], 25, 95, 0, 0);
			if (GameCanvas.selectedSlot == 0) {
				drawSmallText(g, statNamesSecondary[1], 25, 116, 0, 0);
				// The digit strip holds the 13 glyphs "0123456789/%s", so every drawn string may
				// use only those characters. Each glyph is 91 / 13 = 7 px wide.
				drawNumberText(g, getSpriteImage(69), "" + GameData.itemStats[GameCanvas.itemIds[GameCanvas.selectedSlot]][0]
						+ "0%", "0123456789/%s", 65, 118, 91 / "0123456789/%s".length(), 9, 0, 0, 0);
				drawNumberText(g, getSpriteImage(69), "" + GameData.itemStats[GameCanvas.itemIds[GameCanvas.selectedSlot]][2],
						"0123456789/%s", 85, 133, 91 / "0123456789/%s".length(), 9, 0, 0, 0);
				// Column 1 is shown after integer division by 15 with an "s" suffix, so 45 and 50
				// both show as "3s".
				drawNumberText(g, getSpriteImage(69), "" + GameData.itemStats[GameCanvas.itemIds[GameCanvas.selectedSlot]][1] / 15
						+ "s", "0123456789/%s", 85, 149, 91 / "0123456789/%s".length(), 9, 0, 0, 0);
			} else if (GameCanvas.selectedSlot == 1) {
				drawSmallText(g, statNamesSecondary[3], 25, 116, 0, 0);
				drawNumberText(g, getSpriteImage(69), "" + GameData.bossStats[GameCanvas.itemIds[GameCanvas.selectedSlot]][0],
						"0123456789/%s", 85, 117, 91 / "0123456789/%s".length(), 9, 0, 0, 0);
				drawNumberText(g, getSpriteImage(69), "" + GameData.bossStats[GameCanvas.itemIds[GameCanvas.selectedSlot]][2],
						"0123456789/%s", 85, 133, 91 / "0123456789/%s".length(), 9, 0, 0, 0);
				drawNumberText(g, getSpriteImage(69), "" + GameData.bossStats[GameCanvas.itemIds[GameCanvas.selectedSlot]][1] / 15
						+ "s", "0123456789/%s", 85, 149, 91 / "0123456789/%s".length(), 9, 0, 0, 0);
			} else if (GameCanvas.selectedSlot == 2) {
				drawSmallText(g, statNamesSecondary[5], 25, 116, 0, 0);
				drawSmallText(g, statNamesSecondary[1], 25, 164, 0, 0);
				// For slot 2 the "s" value comes from column 3 and the "0%" value from column 0,
				// which needs an extra label row at y = 164.
				drawNumberText(g, getSpriteImage(69), "" + GameData.enemyStats[GameCanvas.itemIds[GameCanvas.selectedSlot]][3] / 15
						+ "s", "0123456789/%s", 85, 117, 91 / "0123456789/%s".length(), 9, 0, 0, 0);
				drawNumberText(g, getSpriteImage(69), "" + GameData.enemyStats[GameCanvas.itemIds[GameCanvas.selectedSlot]][2],
						"0123456789/%s", 85, 135, 91 / "0123456789/%s".length(), 9, 0, 0, 0);
				drawNumberText(g, getSpriteImage(69), "" + GameData.enemyStats[GameCanvas.itemIds[GameCanvas.selectedSlot]][1] / 15
						+ "s", "0123456789/%s", 85, 149, 91 / "0123456789/%s".length(), 9, 0, 0, 0);
				drawNumberText(g, getSpriteImage(69), "" + GameData.enemyStats[GameCanvas.itemIds[GameCanvas.selectedSlot]][0]
						+ "0%", "0123456789/%s", 65, 165, 91 / "0123456789/%s".length(), 9, 0, 0, 0);
			}
			drawSmallText(g, statNamesSecondary[2], 25, 132, 0, 0);
			drawSmallText(g, statNamesSecondary[4], 25, 148, 0, 0);
			// The level is stored zero-based and shown one-based; the next-level column shows
			// index + 2.
			drawNumberText(g, getSpriteImage(69), "" + (GameCanvas.itemIds[GameCanvas.selectedSlot] + 1), "0123456789/%s", 60, 96,
					91 / "0123456789/%s".length(), 9, 0, 0, 0);
			for (int _i = 0; _i < 3; _i++) {
				g.drawImage(getSpriteImage(49), 115, 118 + _i * 15, 0);
			}
			drawSmallText(g, "下一级", 140, 95, 2, 0);
			if (GameCanvas.selectedSlot == 0) {
				drawSmallText(g, statNamesSecondary[1], 140, 116, 2, 0);
				drawNumberText(g, getSpriteImage(69), "" + GameData.itemStats[GameCanvas.itemIds[GameCanvas.selectedSlot] + 1][0]
						+ "0%", "0123456789/%s", 180, 117, 91 / "0123456789/%s".length(), 9, 0, 0, 0);
				drawNumberText(g, getSpriteImage(69), "" + GameData.itemStats[GameCanvas.itemIds[GameCanvas.selectedSlot] + 1][2],
						"0123456789/%s", 200, 133, 91 / "0123456789/%s".length(), 9, 0, 0, 0);
				drawNumberText(g, getSpriteImage(69), "" + GameData.itemStats[GameCanvas.itemIds[GameCanvas.selectedSlot] + 1][1] / 15
						+ "s", "0123456789/%s", 200, 149, 91 / "0123456789/%s".length(), 9, 0, 0, 0);
			} else if (GameCanvas.selectedSlot == 1) {
				drawSmallText(g, statNamesSecondary[3], 140, 116, 2, 0);
				drawNumberText(g, getSpriteImage(69), "" + GameData.bossStats[GameCanvas.itemIds[GameCanvas.selectedSlot] + 1][0],
						"0123456789/%s", 200, 117, 91 / "0123456789/%s".length(), 9, 0, 0, 0);
				drawNumberText(g, getSpriteImage(69), "" + GameData.bossStats[GameCanvas.itemIds[GameCanvas.selectedSlot] + 1][2],
						"0123456789/%s", 200, 133, 91 / "0123456789/%s".length(), 9, 0, 0, 0);
				drawNumberText(g, getSpriteImage(69), "" + GameData.bossStats[GameCanvas.itemIds[GameCanvas.selectedSlot] + 1][1] / 15
						+ "s", "0123456789/%s", 200, 149, 91 / "0123456789/%s".length(), 9, 0, 0, 0);
			} else if (GameCanvas.selectedSlot == 2) {
				drawSmallText(g, statNamesSecondary[5], 140, 116, 2, 0);
				drawSmallText(g, statNamesSecondary[1], 140, 164, 2, 0);
				drawNumberText(g, getSpriteImage(69), "" + GameData.enemyStats[GameCanvas.itemIds[GameCanvas.selectedSlot] + 1][3] / 15
						+ "s", "0123456789/%s", 200, 117, 91 / "0123456789/%s".length(), 9, 0, 0, 0);
				drawNumberText(g, getSpriteImage(69), "" + GameData.enemyStats[GameCanvas.itemIds[GameCanvas.selectedSlot] + 1][2],
						"0123456789/%s", 200, 135, 91 / "0123456789/%s".length(), 9, 0, 0, 0);
				drawNumberText(g, getSpriteImage(69), "" + GameData.enemyStats[GameCanvas.itemIds[GameCanvas.selectedSlot] + 1][1] / 15
						+ "s", "0123456789/%s", 200, 149, 91 / "0123456789/%s".length(), 9, 0, 0, 0);
				drawNumberText(g, getSpriteImage(69), "" + GameData.enemyStats[GameCanvas.itemIds[GameCanvas.selectedSlot] + 1][0]
						+ "0%", "0123456789/%s", 180, 165, 91 / "0123456789/%s".length(), 9, 0, 0, 0);
			}
			drawSmallText(g, statNamesSecondary[4], 140, 148, 2, 0);
			drawSmallText(g, statNamesSecondary[2], 140, 132, 2, 0);
			drawNumberText(g, getSpriteImage(69), "" + (GameCanvas.itemIds[GameCanvas.selectedSlot] + 2), "0123456789/%s", 187, 96,
					91 / "0123456789/%s".length(), 9, 0, 0, 0);
			drawSpriteFrame(g, 0, getSpriteImage(73), 81, 210, 0, 0, 78, 14);
		} else {
			drawBorder(g, 73, 85, 95, 115);
			drawSmallText(g, statNamesSecondary[0], 81, 95, 0, 0);
			if (GameCanvas.selectedSlot == 0) {
				drawSmallText(g, statNamesSecondary[1], 81, 116, 0, 0);
				drawNumberText(g, getSpriteImage(69), "" + GameData.itemStats[GameCanvas.itemIds[GameCanvas.selectedSlot]][0]
						+ "0%", "0123456789/%s", 121, 117, 91 / "0123456789/%s".length(), 9, 0, 0, 0);
				drawNumberText(g, getSpriteImage(69), "" + GameData.itemStats[GameCanvas.itemIds[GameCanvas.selectedSlot]][2],
						"0123456789/%s", 141, 133, 91 / "0123456789/%s".length(), 9, 0, 0, 0);
				drawNumberText(g, getSpriteImage(69), "" + GameData.itemStats[GameCanvas.itemIds[GameCanvas.selectedSlot]][1] / 15
						+ "s", "0123456789/%s", 141, 149, 91 / "0123456789/%s".length(), 9, 0, 0, 0);
			} else if (GameCanvas.selectedSlot == 1) {
				drawSmallText(g, statNamesSecondary[3], 81, 116, 0, 0);
				drawNumberText(g, getSpriteImage(69), "" + GameData.bossStats[GameCanvas.itemIds[GameCanvas.selectedSlot]][0],
						"0123456789/%s", 141, 117, 91 / "0123456789/%s".length(), 9, 0, 0, 0);
				drawNumberText(g, getSpriteImage(69), "" + GameData.bossStats[GameCanvas.itemIds[GameCanvas.selectedSlot]][2],
						"0123456789/%s", 141, 133, 91 / "0123456789/%s".length(), 9, 0, 0, 0);
				drawNumberText(g, getSpriteImage(69), "" + GameData.bossStats[GameCanvas.itemIds[GameCanvas.selectedSlot]][1] / 15
						+ "s", "0123456789/%s", 141, 149, 91 / "0123456789/%s".length(), 9, 0, 0, 0);
			} else if (GameCanvas.selectedSlot == 2) {
				drawSmallText(g, statNamesSecondary[5], 81, 116, 0, 0);
				drawSmallText(g, statNamesSecondary[1], 81, 164, 0, 0);
				drawNumberText(g, getSpriteImage(69), "" + GameData.enemyStats[GameCanvas.itemIds[GameCanvas.selectedSlot]][3] / 15
						+ "s", "0123456789/%s", 141, 117, 91 / "0123456789/%s".length(), 9, 0, 0, 0);
				drawNumberText(g, getSpriteImage(69), "" + GameData.enemyStats[GameCanvas.itemIds[GameCanvas.selectedSlot]][2],
						"0123456789/%s", 141, 133, 91 / "0123456789/%s".length(), 9, 0, 0, 0);
				drawNumberText(g, getSpriteImage(69), "" + GameData.enemyStats[GameCanvas.itemIds[GameCanvas.selectedSlot]][1] / 15
						+ "s", "0123456789/%s", 141, 149, 91 / "0123456789/%s".length(), 9, 0, 0, 0);
				drawNumberText(g, getSpriteImage(69), "" + GameData.enemyStats[GameCanvas.itemIds[GameCanvas.selectedSlot]][0]
						+ "0%", "0123456789/%s", 121, 160, 91 / "0123456789/%s".length(), 9, 0, 0, 0);
			}
			drawSmallText(g, statNamesSecondary[2], 81, 132, 0, 0);
			drawSmallText(g, statNamesSecondary[4], 81, 148, 0, 0);
			drawNumberText(g, getSpriteImage(69), "" + (GameCanvas.itemIds[GameCanvas.selectedSlot] + 1), "0123456789/%s", 116, 95,
					91 / "0123456789/%s".length(), 9, 0, 0, 0);
		}
		// The name box is one 12 px cell wider than the name, so a 4-character name gets a 60 px
		// box.
		drawBorder(g, 15, 210, (Local.skillTypes[GameCanvas.selectedSlot][0].length() + 1) * 12, GameCanvas.lineHeight + 4);
		drawSmallText(g, Local.skillTypes[GameCanvas.selectedSlot][0], 20, 216, 3, 0);
		drawBorder(g, 15, 230, 210, 50);
		drawWrappedText(g, Local.skillTypes[GameCanvas.selectedSlot][1], 25, 242, 3, 0, 14);
		g.drawImage(getSpriteImage(67), 75, 295, 0);
		drawSmallText(g, " " + gold, 95, 299, 3, 0);
		// Confirm dialog for buying the next level. Its vertical position shifts with
		// dialogOffset.
		if (buyMode) {
			drawPanel(g, 20, 160 - dialogOffset + 2, 200, GameCanvas.lineHeight + 5);
			g.setColor(0);
			if (selectedSlot == 0) {
				// The cost is read from the next level's row: column 3 for slots 0 and 1, column 5
				// for slot 2.
				drawSmallText(g, "需要金钱" + GameData.itemStats[GameCanvas.itemIds[GameCanvas.selectedSlot] + 1][3] + "是否升级?", 36,
						160 - dialogOffset + 8, 3, 0);
			}
			if (selectedSlot == 1) {
				drawSmallText(g, "需要金钱" + GameData.bossStats[GameCanvas.itemIds[GameCanvas.selectedSlot] + 1][3] + "是否升级?", 36,
						160 - dialogOffset + 8, 3, 0);
			}
			if (selectedSlot == 2) {
				drawSmallText(g, "需要金钱" + GameData.enemyStats[GameCanvas.itemIds[GameCanvas.selectedSlot] + 1][5] + "是否升级?", 36,
						160 - dialogOffset + 8, 3, 0);
			}
			drawSoftKeys(g, true, true);
		} else {
			drawPrevNextHighlight(g, true, true);
		}
		// The frame counter advances once per draw. Arrows sit at one offset for 3 of every 5
		// frames and 4 px further out for the other 2; drawItemTitle reads this counter without
		// advancing it.
		GameCanvas.animFrame3++;
		if (GameCanvas.animFrame3 % 5 < 3) {
			g.drawImage(getSpriteImage(48), 228, 48, 0);
			drawSpriteFrame(g, 0, getSpriteImage(48), 8, 48, 2, 0, 5, 7);
		} else {
			g.drawImage(getSpriteImage(48), 232, 48, 0);
			drawSpriteFrame(g, 0, getSpriteImage(48), 4, 48, 2, 0, 5, 7);
		}
		// Drawn last so the low-gold prompt covers everything else on screen.
		if (GameCanvas.askRecharge) {
			drawPanel(g, 0, 160 - GameCanvas.lineHeight / 2, 240, GameCanvas.charWidth + 8);
			g.setColor(16777215);
			// Moving 5 character widths left of 120 centres the 10-character prompt.
			g.drawString("金钱不足,是否购买?", 120 - GameCanvas.charWidth * 5, 160 - GameCanvas.lineHeight / 2, 0);
			drawSoftKeys(g, true, true);
		}
	}

	/**
	 * Each call moves the story text up by value pixels until posY is no longer above 177. The
	 * last step can go past 177 by up to value - 1.
	 */
	private void drawStory(Graphics g, int value) {
		g.setColor(0);
		g.fillRect(0, 0, 240, 320);
		g.drawImage(getSpriteImage(20), 0, 0, 0);
		// The clip keeps the scrolling text inside the band below y = 204, so it never draws over
		// the picture above.
		g.setClip(0, 204, 240, 125 - GameCanvas.lineHeight * 2 + 10);
		drawWrappedText(g,
				"诺德王国是个美丽而富饶的国度，这里的人们一直过着和平安逸的生活。直到有一天，一支魔族军队突然出现并一举攻陷了王国首都巴尔克，国王卡修也在乱战中不幸逝世了，之后王国陷入一片混乱之中，魔军顺势占领了王国大部分领土。本在王国边境游玩的艾露公主，集合了当地的仅存的战力，肩负起了保卫祖国的重任。",
				15, posY, 1, 0, 15);
		// Scroll the story text upward until it reaches its resting position
		if (posY > 177) {
			posY -= value;
		}
		// The clip is reset so the skip label can draw outside the text band.
		g.setClip(0, 0, 240, 320);
		// Right-aligned by the width of two wide characters, one line above the bottom edge.
		g.drawString("跳过", 240 - GameCanvas.textFont.charWidth('中') * 2, 320 - GameCanvas.lineHeight, 0);
	}

	/**
	 * Shows the item-type title plus arrows above and below it that bob on the same 5-frame cycle
	 * as the upgrade screen.
	 */
	private static void drawItemTitle(Graphics g, int type) {
		if (type == 0) {
			drawSmallText(g, "武器", 108, 49, 0, 0);
		}
		if (type == 1) {
			drawSmallText(g, "盾牌", 108, 49, 0, 0);
		}
		if (type == 2) {
			drawSmallText(g, "戒指", 108, 49, 0, 0);
		}
		if (GameCanvas.animFrame3 % 5 < 3) {
			drawSpriteFrame(g, 0, getSpriteImage(48), 118, 41, 7, 0, 5, 7);
			drawSpriteFrame(g, 0, getSpriteImage(48), 118, 65, 4, 0, 5, 7);
		} else {
			drawSpriteFrame(g, 0, getSpriteImage(48), 118, 37, 7, 0, 5, 7);
			drawSpriteFrame(g, 0, getSpriteImage(48), 118, 69, 4, 0, 5, 7);
		}
	}

	/**
	 * Clears every flag, then sets one. If selectedIndex is out of range, all flags are already
	 * false when the array index exception is thrown.
	 */
	private static void selectSingle(boolean[] flags, int selectedIndex) {
		for (int _i = 0; _i < flags.length; _i++) {
			flags[_i] = false;
		}
		flags[selectedIndex] = true;
	}

	// X position of a sliding element for the current slide step; step 6 means it has settled
	private int centerX(int left, int width) {
		int _x = 0;
		if (animStep == 6) {
			_x = left;
		} else if (animStep != 0) {
			// The offset shrinks with each step and flips side on alternate steps, giving a damped
			// wobble. For a width of 80 the offsets are 20, 10, 6, 5, 4, then 0 at step 6.
			int _d = width / 4 / animStep;
			if (animStep % 2 == direction) {
				_x = left - _d;
			} else {
				_x = left + _d;
			}
		} else if (direction == 1) {
			_x = 240 - width / 2;
		} else if (direction == 0) {
			_x = -width / 2;
		}
		return _x;
	}

	/**
	 * Same motion as centerX, but the step offset is width / spacing and direction 1 starts
	 * centred on right. A spacing of 0 throws ArithmeticException on any step from 1 to 5.
	 */
	private int alignedX(int left, int width, int right) {
		int _x = 0;
		if (animStep == 6) {
			_x = left;
		} else if (animStep != 0) {
			int _d = width / spacing / animStep;
			if (animStep % 2 == direction) {
				_x = left - _d;
			} else {
				_x = left + _d;
			}
		} else if (direction == 1) {
			_x = (right) - width / 2;
		} else if (direction == 0) {
			_x = -width / 2;
		}
		return _x;
	}

	// Unlocks new equipment once progress reaches each threshold, announcing it once per threshold
	private static void checkUnlocks() {
		// Each threshold covers a half-open score range, and the ranges do not overlap, so one
		// call fires at most one unlock. Setting the skillOwned flag keeps the message from
		// repeating. Scores of 4, 11 and 12 fall in no range.
		if (score >= 2 && (!skillOwned[0] && score < 3)) {
			skillOwned[0] = true;
			availableA[2] = true;
			armorRevealed[2] = true;
			showMessage("已开启新装备", 1);
		}
		if (score >= 3 && (!skillOwned[1] && score < 4)) {
			skillOwned[1] = true;
			armorOwned[2] = true;
			availableA[3] = true;
			armorRevealed[3] = true;
			showMessage("已开启新装备", 1);
		}
		// Later ranges set all the earlier availableA and armorRevealed entries again. A score
		// that jumps past a range still ends with those entries set, but that range's skillOwned
		// flag stays false.
		if (score >= 5 && (!skillOwned[2] && score < 9)) {
			skillOwned[2] = true;
			for (int _i = 0; _i < 2; _i++) {
				availableA[_i + 2] = true;
				armorRevealed[_i + 2] = true;
			}
			armorOwned[2] = true;
			showMessage("已开启新装备", 1);
		}
		if (score >= 9 && (!skillOwned[3] && score < 10)) {
			skillOwned[3] = true;
			for (int _i = 0; _i < 3; _i++) {
				availableA[_i + 2] = true;
				armorRevealed[_i + 2] = true;
			}
			armorOwned[2] = true;
			showMessage("已开启新装备", 1);
		}
		if (score >= 10 && (!skillOwned[4] && score < 11)) {
			skillOwned[4] = true;
			for (int _i = 0; _i < 3; _i++) {
				availableA[_i + 2] = true;
				armorRevealed[_i + 2] = true;
			}
			armorOwned[2] = true;
			armorOwned[3] = true;
			showMessage("已开启新装备", 1);
		}
		if (score >= 13 && (!skillOwned[5] && score < 17)) {
			skillOwned[5] = true;
			for (int _i = 0; _i < 4; _i++) {
				availableA[_i + 2] = true;
				armorRevealed[_i + 2] = true;
			}
			armorOwned[2] = true;
			armorOwned[3] = true;
			showMessage("已开启新装备", 1);
		}
		if (score >= 17 && (!skillOwned[6] && score < 20)) {
			skillOwned[6] = true;
			for (int _i = 0; _i < 5; _i++) {
				availableA[_i + 2] = true;
				armorRevealed[_i + 2] = true;
			}
			armorOwned[2] = true;
			armorOwned[3] = true;
			showMessage("已开启新装备", 1);
		}
		if (score >= 20 && (!skillOwned[7] && score < 22)) {
			skillOwned[7] = true;
			for (int _i = 0; _i < 5; _i++) {
				availableA[_i + 2] = true;
				armorRevealed[_i + 2] = true;
			}
			armorOwned[2] = true;
			armorOwned[3] = true;
			armorOwned[4] = true;
			showMessage("已开启新装备", 1);
		}
		if (score >= 22 && (!skillOwned[8] && score < 27)) {
			skillOwned[8] = true;
			for (int _i = 0; _i < 6; _i++) {
				availableA[_i + 2] = true;
				armorRevealed[_i + 2] = true;
			}
			armorOwned[2] = true;
			armorOwned[3] = true;
			armorOwned[4] = true;
			showMessage("已开启新装备", 1);
		}
		if (score >= 27 && (!skillOwned[9] && score < 30)) {
			skillOwned[9] = true;
			for (int _i = 0; _i < 7; _i++) {
				availableA[_i + 2] = true;
				armorRevealed[_i + 2] = true;
			}
			armorOwned[2] = true;
			armorOwned[3] = true;
			armorOwned[4] = true;
			showMessage("已开启新装备", 1);
		}
		if (score >= 30 && (!skillOwned[10] && score < 32)) {
			skillOwned[10] = true;
			for (int _i = 0; _i < 7; _i++) {
				availableA[_i + 2] = true;
				armorRevealed[_i + 2] = true;
			}
			armorOwned[2] = true;
			armorOwned[3] = true;
			armorOwned[4] = true;
			armorOwned[5] = true;
			showMessage("已开启新装备", 1);
		}
		if (score >= 32 && (!skillOwned[11] && score < 37)) {
			skillOwned[11] = true;
			for (int _i = 0; _i < 8; _i++) {
				availableA[_i + 2] = true;
				armorRevealed[_i + 2] = true;
			}
			armorOwned[2] = true;
			armorOwned[3] = true;
			armorOwned[4] = true;
			armorOwned[5] = true;
			showMessage("已开启新装备", 1);
		}
		if (score >= 37 && (!skillOwned[12] && score < 99999)) {
			skillOwned[12] = true;
			for (int _i = 0; _i < 9; _i++) {
				availableA[_i + 2] = true;
				armorRevealed[_i + 2] = true;
			}
			armorOwned[2] = true;
			armorOwned[3] = true;
			armorOwned[4] = true;
			armorOwned[5] = true;
			showMessage("已开启新装备", 1);
		}
	}
}
