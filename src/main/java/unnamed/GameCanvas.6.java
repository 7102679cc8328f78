package unnamed;
import game.Main;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full-screen 240x320 canvas that draws the equipment, stats, settings, exit and stage-end pages
 * and handles their keys. Most state is static and shared across the whole game.
 */
public final class GameCanvas extends Canvas implements Runnable, GameConstants, StatLabels {

    // =========================================================================
    //  Fields
    // =========================================================================

    public static Font font = Font.getFont(32, 0, 8);
    public static Font textFont;
    public static final int charWidth;
    /**
     * Used to place dialog panels relative to the screen centre (x 120) and to size the recharge
     * panel.
     */
    public static final int lineHeight;
    public static boolean loaded;
    public static Actor player;
    public static Main game;
    public static int bannerY;
    public static int baseY;
    public static int tickCount;
    public static int stage;
    public static ObjectList audio;
    public static int gold;
    public static boolean[] unlocked;
    public static Image backImage;
    public static boolean menuOpen;
    public static boolean started;
    public static int animFrame2;
    public static int frameCounter;
    public int animFrame;
    public static int score;
    public static int energy;
    public static boolean buttonsLocked;
    public static boolean dialogOpen;
    public static byte equipTab;
    public static byte shopIndexA;
    public static byte armorIndex;
    public static byte itemIndex;
    public static int arrowOffset;
    public static int animFrame3;
    public static boolean buying;
    public static boolean confirmEquip;
    public static boolean[] ownedA;
    public static boolean[] armorBought;
    public static boolean[] enemyAlive;
    public static boolean[] boughtA;
    public static boolean[] armorEquipped;
    public static boolean[] boughtC;
    public static boolean[] availableA;
    public static boolean[] armorRevealed;
    public static boolean[] armorOwned;
    public byte animStep;
    /**
     * Slot order: 0 indexes swordItems, 1 shieldItems, 2 ringItems and weaponStats. The stats page
     * reads all three, so every entry must stay a valid index.
     */
    public static int[] equippedIndices;
    public boolean dialogShown;
    public boolean bannerShown;
    public static boolean hintActive;
    public static boolean[] hintsShown;
    public boolean hintPending;
    public static boolean askRecharge;
    public static byte pendingAction;
    public static boolean showAlert;
    public static boolean showSplash;
    public static boolean inBattle;
    public static int lastMenu;
    public static int pointerY;

    // =========================================================================
    //  Equipment page
    // =========================================================================

    private void drawEquipPage(Graphics g) {
        g.drawImage(getSpriteImage(52), 0, 0, 0);
        drawBorder(g, 0, 0, 240, 320);
        // Runs before any per-tab flag is read, so this frame already shows items unlocked since
        // the last one.
        checkUnlocks();
        drawItemTitle(g, equipTab);

        // The page-turn buttons are hidden while a buy or equip prompt is up, so only that
        // prompt's soft keys show.
        if (!buying && !confirmEquip) {
            drawPrevNextHighlight(g, true, true);
        }

        drawBorder(g, centerX(10, 220), 217 + lineHeight + 5, 220, 45);
        drawSmallText(g, "\u5f53\u524d\u88c5\u5907", -50, 140 + lineHeight, 0, 0);

        // ---- per-category content ----
        switch (equipTab) {
            case 0: {
                // The border width follows the name length, e.g. a 4-character name gives
                // (4+1)*12+2 = 62 px.
                drawBorder(g, centerX(10, 220), 214,
                        (GameStrings.swordItems[shopIndexA][0].length() + 1) * 12 + 2, lineHeight + 6);
                // Counts up once per frame and stops at 6.
                if (animStep != 6) animStep++;
                drawSmallText(g, GameStrings.swordItems[shopIndexA][0], centerX(16, 220), 220, 3, 0);
                drawSpriteAt(g, shopIndexA, getSpriteImage(88), centerX(45, 100), 85, 0, 0, 100, 100);
                if (availableA[shopIndexA]) {
                    drawSmallText(g, new StringBuffer().append("\u653b\u51fb:").append(GameData.mapLayouts[shopIndexA][0]).toString(),
                            centerX(130, 100), 130 - lineHeight, 0, 0);
                    drawSmallText(g, new StringBuffer().append("\u66b4\u51fb:").append(GameData.mapLayouts[shopIndexA][2]).toString(),
                            centerX(130, 100), 135, 0, 0);
                } else {
                    drawSmallText(g, "\u653b\u51fb:???", centerX(130, 100), 130 - lineHeight, 0, 0);
                    drawSmallText(g, "\u66b4\u51fb:???", centerX(130, 100), 135, 0, 0);
                }
                drawWrappedText(g, GameStrings.swordItems[shopIndexA][1],
                        centerX(18, 220), 216 + lineHeight * 2, 3, 0, 14);

                // The checks run in order: owned (equipped, equip prompt, or owned label); then
                // the buy prompt; then revealed (buy button, plus a price except at index 0); then
                // locked ("???" price and an unlock level, skipped at index 0).
                if (ownedA[shopIndexA]) {
                    if (boughtA[shopIndexA]) {
                        drawSmallText(g, "\u5f53\u524d\u88c5\u5907", centerX(130, 100), 140 + lineHeight, 0, 0);
                    } else if (confirmEquip) {
                        drawPanel(g, 120 - charWidth * 2 + charWidth / 2 - 5, 180 + lineHeight, 70, 22);
                        drawSmallText(g, "\u662f\u5426\u88c5\u5907?", 120 - charWidth * 2 + charWidth / 2, 185 + lineHeight, 0, 0);
                        drawSoftKeys(g, true, true);
                    } else {
                        drawSmallText(g, "\u5df2\u8d2d\u4e70", centerX(130, 100), 140 + lineHeight, 0, 0);
                    }
                } else if (buying) {
                    drawPanel(g, 67, 160 - lineHeight / 2 - 10, 105, 32);
                    drawSmallText(g, "\u662f\u5426\u8d2d\u4e70\u5e76\u88c5\u5907?", 72, 160 - lineHeight / 2, 0, 0);
                    drawSoftKeys(g, true, true);
                } else if (availableA[shopIndexA]) {
                    drawSpriteAt(g, 1, getSpriteImage(73), centerX(130, 100), 140 + lineHeight * 2, 0, 0, 78, 14);
                    if (shopIndexA != 0)
                        drawSmallText(g, new StringBuffer().append("\u4ef7\u683c:").append(GameData.mapLayouts[shopIndexA][1]).toString(),
                                centerX(130, 100), 140 + lineHeight, 0, 0);
                } else if (shopIndexA != 0) {
                    drawSmallText(g, "\u4ef7\u683c:???", centerX(130, 100), 140 + lineHeight, 0, 0);
                    drawSmallText(g, new StringBuffer().append("\u5f00\u542f\u7b49\u7ea7:").append(GameData.speedTable[shopIndexA - 2]).toString(),
                            centerX(130, 100), 195, 0, 0);
                }
                break;
            }
            // Same layout as tab 0, but uses armorRevealed/armorBought/armorEquipped and the
            // columns of GameData.shopTable. Column 3 is the price.
            case 1: {
                if (animStep != 6) animStep++;
                drawBorder(g, centerX(10, 220), 214,
                        (GameStrings.shieldItems[armorIndex][0].length() + 1) * 12 + 2, lineHeight + 6);
                drawSmallText(g, GameStrings.shieldItems[armorIndex][0], centerX(16, 220), 220, 3, 0);
                drawSpriteAt(g, armorIndex, getSpriteImage(38), centerX(45, 75), 95, 0, 0, 75, 75);
                if (armorRevealed[armorIndex]) {
                    drawSmallText(g, new StringBuffer().append("\u751f\u547d:").append(GameData.shopTable[armorIndex][0]).toString(),
                            centerX(130, 75), 110, 0, 0);
                    drawSmallText(g, new StringBuffer().append("\u9b54\u6cd5:").append(GameData.shopTable[armorIndex][1]).toString(),
                            centerX(130, 75), 126, 0, 0);
                    drawSmallText(g, new StringBuffer().append("\u80fd\u91cf:").append(GameData.shopTable[armorIndex][2]).toString(),
                            centerX(130, 75), 142, 0, 0);
                } else {
                    drawSmallText(g, "\u751f\u547d:???", centerX(130, 75), 110, 0, 0);
                    drawSmallText(g, "\u9b54\u6cd5:???", centerX(130, 75), 126, 0, 0);
                    drawSmallText(g, "\u80fd\u91cf:???", centerX(130, 75), 142, 0, 0);
                }
                drawWrappedText(g, GameStrings.shieldItems[armorIndex][1],
                        centerX(18, 220), 216 + lineHeight * 2, 3, 0, 14);

                if (armorBought[armorIndex]) {
                    if (armorEquipped[armorIndex]) {
                        drawSmallText(g, "\u5f53\u524d\u88c5\u5907", centerX(130, 75), 140 + lineHeight, 0, 0);
                    } else if (confirmEquip) {
                        drawPanel(g, 120 - charWidth * 2 + charWidth / 2 - 5, 180 + lineHeight, 70, 22);
                        drawSmallText(g, "\u662f\u5426\u88c5\u5907?", 120 - charWidth * 2 + charWidth / 2, 185 + lineHeight, 0, 0);
                        drawSoftKeys(g, true, true);
                    } else {
                        drawSmallText(g, "\u5df2\u8d2d\u4e70", centerX(130, 75), 163 + lineHeight, 0, 0);
                    }
                } else if (buying) {
                    drawPanel(g, 67, 160 - lineHeight / 2 - 10, 105, 32);
                    drawSmallText(g, "\u662f\u5426\u8d2d\u4e70\u5e76\u88c5\u5907?", 72, 160 - lineHeight / 2, 0, 0);
                    drawSoftKeys(g, true, true);
                } else if (armorRevealed[armorIndex]) {
                    if (armorIndex != 0) {
                        drawSmallText(g, new StringBuffer().append("\u4ef7\u683c:").append(GameData.shopTable[armorIndex][3]).toString(),
                                centerX(130, 75), 140 + lineHeight, 0, 0);
                    }
                    drawSpriteAt(g, 1, getSpriteImage(73), centerX(130, 100), 140 + lineHeight * 2, 0, 0, 78, 14);
                } else if (armorIndex != 0) {
                    drawSmallText(g, "\u4ef7\u683c:???", centerX(130, 75), 140 + lineHeight, 0, 0);
                    drawSmallText(g, new StringBuffer().append("\u5f00\u542f\u7b49\u7ea7:").append(GameData.speedTable[armorIndex - 2]).toString(),
                            centerX(130, 100), 195, 0, 0);
                }
                break;
            }
            // Same layout again, using armorOwned/enemyAlive/boughtC and GameData.weaponStats. The
            // unlock level comes from damageTable instead of speedTable.
            case 2: {
                if (animStep != 6) animStep++;
                drawBorder(g, centerX(10, 220), 214,
                        (GameStrings.ringItems[itemIndex][0].length() + 1) * 12 + 2, lineHeight + 6);
                drawSmallText(g, GameStrings.ringItems[itemIndex][0], centerX(16, 220), 220, 3, 0);
                drawSpriteAt(g, itemIndex, getSpriteImage(29), centerX(45, 60), 120, 0, 0, 60, 60);
                if (armorOwned[itemIndex]) {
                    drawSmallText(g, new StringBuffer().append("\u751f\u547d\u6062\u590d:").append(GameData.weaponStats[itemIndex][0]).toString(),
                            centerX(130, 75), 110, 0, 0);
                    drawSmallText(g, new StringBuffer().append("\u80fd\u91cf\u6062\u590d:").append(GameData.weaponStats[itemIndex][1]).toString(),
                            centerX(130, 75), 126, 0, 0);
                    drawSmallText(g, new StringBuffer().append("\u9b54\u6cd5\u6062\u590d:").append(GameData.weaponStats[itemIndex][2]).toString(),
                            centerX(130, 75), 142, 0, 0);
                } else {
                    drawSmallText(g, "\u751f\u547d\u6062\u590d:???", centerX(130, 75), 110, 0, 0);
                    drawSmallText(g, "\u80fd\u91cf\u6062\u590d:???", centerX(130, 75), 126, 0, 0);
                    drawSmallText(g, "\u9b54\u6cd5\u6062\u590d:???", centerX(130, 75), 142, 0, 0);
                }
                drawWrappedText(g, GameStrings.ringItems[itemIndex][1],
                        centerX(20, 220), 216 + lineHeight * 2, 3, 0, 14);

                if (enemyAlive[itemIndex]) {
                    if (boughtC[itemIndex]) {
                        drawSmallText(g, "\u5f53\u524d\u88c5\u5907", centerX(130, 75), 140 + lineHeight, 0, 0);
                    } else if (confirmEquip) {
                        drawPanel(g, 120 - charWidth * 2 + charWidth / 2 - 5, 180 + lineHeight, 70, 22);
                        drawSmallText(g, "\u662f\u5426\u88c5\u5907?", 120 - charWidth * 2 + charWidth / 2, 185 + lineHeight, 0, 0);
                        drawSoftKeys(g, true, true);
                    } else {
                        drawSmallText(g, "\u5df2\u8d2d\u4e70", 130, 180, 0, 0);
                    }
                } else if (buying) {
                    drawPanel(g, 67, 160 - lineHeight / 2 - 10, 105, 32);
                    drawSmallText(g, "\u662f\u5426\u8d2d\u4e70\u5e76\u88c5\u5907?", 72, 160 - lineHeight / 2, 0, 0);
                    drawSoftKeys(g, true, true);
                } else if (armorOwned[itemIndex]) {
                    drawSpriteAt(g, 1, getSpriteImage(73), centerX(130, 100), 140 + lineHeight * 2, 0, 0, 78, 14);
                    if (itemIndex != 0) {
                        drawSmallText(g, new StringBuffer().append("\u4ef7\u683c:").append(GameData.weaponStats[itemIndex][3]).toString(),
                                centerX(130, 75), 140 + lineHeight, 0, 0);
                    }
                } else if (itemIndex != 0) {
                    drawSmallText(g, "\u4ef7\u683c:???", centerX(130, 75), 140 + lineHeight, 0, 0);
                    drawSmallText(g, new StringBuffer().append("\u5f00\u542f\u7b49\u7ea7:").append(GameData.damageTable[itemIndex - 2]).toString(),
                            centerX(130, 100), 195, 0, 0);
                }
                break;
            }
        } // end switch

        // ---- title and left/right arrows ----
        drawSpriteAt(g, 2, getSpriteImage(60), 79, 7, 0, 0, 83, 24);
        // Advances once per paint. The two arrows step inward for 3 of every 5 frames and outward
        // for the other 2, so they pulse.
        animFrame3++;
        if (animFrame3 % 5 < 3) {
            g.drawImage(getSpriteImage(50), 15 + arrowOffset, 135, 0);
            drawSpriteAt(g, 0, getSpriteImage(50), 207 - arrowOffset, 135, 2, 0, 18, 25);
        } else {
            g.drawImage(getSpriteImage(50), 15 - arrowOffset, 135, 0);
            drawSpriteAt(g, 0, getSpriteImage(50), 207 + arrowOffset, 135, 2, 0, 18, 25);
        }

        // ---- gold display ----
        g.drawImage(getSpriteImage(67), 75, 295, 0);
        drawSmallText(g, new StringBuffer().append(" ").append(gold).toString(), 95, 299, 3, 0);

        // Drawn after everything else so the recharge prompt covers the page.
        // drawPrevNextHighlight also returns early while it is set.
        if (askRecharge) {
            drawPanel(g, 0, 160 - lineHeight / 2, 240, charWidth + 8);
            g.setColor(0xFFFFFF);
            g.drawString("\u91d1\u94b1\u4e0d\u8db3,\u662f\u5426\u8d2d\u4e70?", 120 - charWidth * 5, 160 - lineHeight / 2, 0);
            drawSoftKeys(g, true, true);
        }

        // one-time hint on this page for the given stage
        if (stage == GameConstants.indices[1] && !hintActive && !hintsShown[2]) {
            hintsShown[2] = true;
            hintActive = true;
            hintPending = true;
            enterState((byte) 16, 4, null);
        }
    }

    // =========================================================================
    //  Stats page
    // =========================================================================

    private void drawStatsPage(Graphics g) {
        g.drawImage(getSpriteImage(52), 0, 0, 0);
        drawBorder(g, 0, 0, 240, 320);
        drawBorder(g, 17, 17, 92, 117);
        g.drawImage(getSpriteImage(51), 22, 22, 0);
        drawBorder(g, 32, 142, 180, 150);
        g.drawImage(getSpriteImage(67), 58, 298, 0);
        drawSmallText(g, new StringBuffer().append(" ").append(gold).toString(), 78, 300, 3, 0);

        // ---- stats ----
        drawSmallText(g, StatLabels.statNamesPrimary[0], 120, 21, 3, 0);
        drawSmallText(g, new StringBuffer().append("").append(score).toString(), 180, 21, 3, 0);
        drawSmallText(g, StatLabels.statNamesPrimary[1], 120, 45, 0, 0);
        // Glyph width is 91 / 13 characters = 7 px per character of the digit strip (integer
        // division).
        drawNumber(g, getSpriteImage(69), new StringBuffer().append("").append(player.attack).toString(), "0123456789/%s",
                180, 46, 91 / "0123456789/%s".length(), 9, 0, 0, 0);
        drawSmallText(g, "\u66b4\u51fb", 120, 25 + lineHeight + 20, 0, 0);
        drawNumber(g, getSpriteImage(69), new StringBuffer().append("").append(player.critical).toString(), "0123456789/%s",
                180, 25 + lineHeight + 21, 91 / "0123456789/%s".length(), 9, 0, 0, 0);
        drawSmallText(g, StatLabels.statNamesPrimary[2], 120, 25 + lineHeight * 2 + 20, 0, 0);
        drawNumber(g, getSpriteImage(69), new StringBuffer().append("").append(player.defense).toString(), "0123456789/%s",
                180, 25 + lineHeight * 2 + 21, 91 / "0123456789/%s".length(), 9, 0, 0, 0);
        drawSmallText(g, StatLabels.statNamesPrimary[3], 120, 25 + lineHeight * 3 + 20, 0, 0);
        // These two values are 5 plus a column of the equipped slot-2 entry in weaponStats, not
        // fields of player.
        drawNumber(g, getSpriteImage(69), new StringBuffer().append("").append(5 + GameData.weaponStats[equippedIndices[2]][2]).toString(),
                "0123456789/%s", 180, 25 + lineHeight * 3 + 21, 91 / "0123456789/%s".length(), 9, 0, 0, 0);
        drawSmallText(g, StatLabels.statNamesPrimary[4], 120, 25 + lineHeight * 4 + 20, 0, 0);
        drawNumber(g, getSpriteImage(69), new StringBuffer().append("").append(5 + GameData.weaponStats[equippedIndices[2]][1]).toString(),
                "0123456789/%s", 180, 25 + lineHeight * 4 + 21, 91 / "0123456789/%s".length(), 9, 0, 0, 0);

        // ---- equipment slots ----
        drawBorder(g, 43, 213, 52, 22);
        drawBorder(g, 43, 238, 52, 22);
        drawBorder(g, 43, 263, 52, 22);
        drawBorder(g, 108, 213, 91, 22);
        drawBorder(g, 108, 238, 91, 22);
        drawBorder(g, 108, 263, 91, 22);
        drawSmallText(g, StatLabels.statNamesPrimary[9], 57, 218, 3, 0);
        drawSmallText(g, GameStrings.swordItems[equippedIndices[0]][0], 117, 218, 3, 0);
        drawSmallText(g, StatLabels.statNamesPrimary[10], 57, 243, 3, 0);
        drawSmallText(g, GameStrings.shieldItems[equippedIndices[1]][0], 117, 243, 3, 0);
        drawSmallText(g, StatLabels.statNamesPrimary[11], 57, 269, 3, 0);
        drawSmallText(g, GameStrings.ringItems[equippedIndices[2]][0], 117, 269, 3, 0);

        // ---- bars ----
        Actor.drawHpBar(g, player.hp, player.maxHp, 108, 152, 89, 7, 0xFF0000);
        drawSmallText(g, StatLabels.statNamesPrimary[5], 57, 149, 0, 0);
        // From 10000 up the text starts 8 px further left, so the wider number still fits over the
        // bar.
        if (player.hp < 10000) {
            drawNumber(g, getSpriteImage(69), new StringBuffer().append("").append(player.hp).append(" / ").append(player.maxHp).toString(),
                    "0123456789/%s", 115, 148, 91 / "0123456789/%s".length(), 9, 0, 0, 0);
        } else {
            drawNumber(g, getSpriteImage(69), new StringBuffer().append("").append(player.hp).append(" / ").append(player.maxHp).toString(),
                    "0123456789/%s", 107, 148, 91 / "0123456789/%s".length(), 9, 0, 0, 0);
        }

        drawSmallText(g, StatLabels.statNamesPrimary[6], 57, 165, 0, 0);
        Actor.drawHpBar(g, player.mp, player.maxMp, 108, 168, 89, 7, 255);
        drawNumber(g, getSpriteImage(69), new StringBuffer().append("").append(player.mp).append(" / ").append(player.maxMp).toString(),
                "0123456789/%s", 115, 164, 91 / "0123456789/%s".length(), 9, 0, 0, 0);

        drawSmallText(g, StatLabels.statNamesPrimary[7], 57, 152 + lineHeight + 11, 0, 0);
        Actor.drawHpBar(g, player.sp, player.maxSp, 108, 152 + lineHeight + 14, 89, 7, 0xFFFF1D);
        drawNumber(g, getSpriteImage(69), new StringBuffer().append("").append(player.sp).append(" / ").append(player.maxSp).toString(),
                "0123456789/%s", 115, 180, 91 / "0123456789/%s".length(), 9, 0, 0, 0);

        drawSmallText(g, StatLabels.statNamesPrimary[8], 57, 152 + lineHeight + 22 + 5, 0, 0);
        // This bar uses the static energy with player.maxEnergy, unlike the other bars, which read
        // both values from player.
        Actor.drawHpBar(g, energy, player.maxEnergy, 108, 152 + lineHeight + 28 + 3, 89, 7, 0xAC02C7);
        drawNumber(g, getSpriteImage(69), new StringBuffer().append("").append(energy).append(" / ").append(player.maxEnergy).toString(),
                "0123456789/%s", 115, 197, 91 / "0123456789/%s".length(), 9, 0, 0, 0);

        drawPrevNextNormal(g, false, true);
    }

    // =========================================================================
    //  Soft keys and page buttons
    // =========================================================================
    private void drawSoftKeys(Graphics g, boolean hasLeft, boolean hasRight) {
        if (audio.isEnabled()) {
            if (!dialogOpen && !buttonsLocked) {
                if (hasLeft) drawLeftSoftKey(g, 4, 316);
                if (hasRight) drawRightSoftKey(g, 236, 316);
            }
        }
    }

    /**
     * Frame 0 is the left button at x 5 and frame 1 the right button at x 185. Each frame is
     * 50x25.
     */
    private static void drawPrevNextButtons(Graphics g, boolean hasLeft, boolean hasRight) {
        if (hasLeft) drawSpriteAt(g, 0, getSpriteImage(85), 5, 292, 0, 0, 50, 25);
        if (hasRight) drawSpriteAt(g, 1, getSpriteImage(85), 185, 292, 0, 0, 50, 25);
    }

    private static void drawPrevNextHighlight(Graphics g, boolean hasLeft, boolean hasRight) {
        if (askRecharge) return;
        if (hasLeft) drawSpriteAt(g, 0, getSpriteImage(86), 5, 292, 0, 0, 50, 25);
        if (hasRight) drawSpriteAt(g, 1, getSpriteImage(86), 185, 292, 0, 0, 50, 25);
    }

    private static void drawPrevNextNormal(Graphics g, boolean hasLeft, boolean hasRight) {
        if (askRecharge) return;
        if (hasLeft) drawSpriteAt(g, 0, getSpriteImage(84), 5, 292, 0, 0, 50, 25);
        if (hasRight) drawSpriteAt(g, 1, getSpriteImage(84), 185, 292, 0, 0, 50, 25);
    }

    /**
     * Order matters: the shake draws first, then the flash state advances, then the transition
     * draws on top.
     */
    public final void paint(Graphics g) {
        if (showSplash) drawShake(g);
        if (showAlert) updateFlash();
        drawTransition(g);
    }

    /**
     * The value shown after the label depends on inBattle. Its x is the centred label's start plus
     * the label width.
     */
    private static void drawSoundToggle(Graphics g) {
        drawFrame(g, 0, 0, 240, 320);
        g.setColor(0xFFFFFF);
        g.drawString("\u58f0\u97f3:", (240 - g.getFont().stringWidth("\u58f0\u97f3:")) >> 1, 160, 20);
        if (inBattle) {
            g.drawString("\u5f00", ((240 - g.getFont().stringWidth("\u58f0\u97f3:")) >> 1) + textFont.stringWidth("\u58f0\u97f3:"), 160, 20);
        } else {
            g.drawString("\u5173", ((240 - g.getFont().stringWidth("\u58f0\u97f3:")) >> 1) + textFont.stringWidth("\u58f0\u97f3:"), 160, 20);
        }
    }

    /**
     * Keys are checked in a fixed order and the first match returns. The first four codes are
     * taken with no effect, so they never reach the later checks.
     */
    private void handleSettingsKeys() {
        if (isKeyPressed(260))  return;
        if (isKeyPressed(2056)) return;
        if (isKeyPressed(513))  return;
        if (isKeyPressed(1026)) return;
        // Leaves the settings page for whatever state pendingAction holds.
        if (isKeyPressed(64))   {
            enterState(pendingAction, 2, null);
            return;
        }
        // Toggles inBattle. When it turns on, a lastMenu of -1 (nothing chosen yet) falls back to
        // entry 0 before the item is selected again.
        if (isKeyPressed(176)) {
            inBattle = !inBattle;
            if (inBattle) {
                if (lastMenu == -1) lastMenu = 0;
                closeSettings();
                selectSettingsItem(lastMenu, pointerY);
            } else {
                closeSettings();
            }
        }
    }

    /**
     * Centred single-line confirm prompt over the backdrop. Its answer comes from the soft keys.
     */
    private void drawExitConfirm(Graphics g) {
        drawBackdrop(g, 0);
        drawFrame(g, 0, 0, 240, 320);
        g.setColor(0xFFFFFF);
        g.drawString("\u786e\u8ba4\u9000\u51fa\uff1f",
                (240 - g.getFont().stringWidth("\u786e\u8ba4\u9000\u51fa\uff1f")) >> 1, 160, 20);
        drawSoftKeys(g, true, true);
    }

    /**
     * The reward amount comes from row 0 of trapTable when unlocked[stage] is set, otherwise from
     * row 1. The column is stage - 1, so stage must be at least 1 here.
     */
    private void drawStageReward(Graphics g) {
        drawPanel(g, 55, 91, 130, 110);
        drawSpriteAt(g, 0, getSpriteImage(42), 66, 75, 0, 0, 108, 33);
        g.drawImage(getSpriteImage(43), 78, 170, 0);
        drawSmallText(g, "\u8fc7\u5173\u5956\u52b1", 94, 118, 3, 0);
        g.drawImage(getSpriteImage(67), 92, 140, 0);
        g.setColor(0xFFFFFF);

        if (unlocked[stage]) {
            drawNumber(g, getSpriteImage(69), new StringBuffer().append("").append(GameData.trapTable[0][stage - 1]).toString(), "0123456789/%s",
                    122, 146, 91 / "0123456789/%s".length(), 9, 0, 0, 0);
        } else {
            drawNumber(g, getSpriteImage(69), new StringBuffer().append("").append(GameData.trapTable[1][stage - 1]).toString(), "0123456789/%s",
                    122, 146, 91 / "0123456789/%s".length(), 9, 0, 0, 0);
        }
        drawPrevNextHighlight(g, true, false);
    }

    /**
     * Order: change state, clear dialogShown so the reward can show again later, save, then leave.
     * Saving happens before leaveGame.
     */
    private void handleRewardKey() {
        if (isKeyPressed(32)) {
            enterState((byte) 13, 7, null);
            dialogShown = false;
            saveGame();
            leaveGame();
        }
    }

    /**
     * Same panel as the reward screen, but uses frame 1 of the header sprite and shows no amount.
     */
    private void drawStageBanner(Graphics g) {
        drawPanel(g, 55, 91, 130, 110);
        drawSpriteAt(g, 1, getSpriteImage(42), 66, 75, 0, 0, 108, 33);
        g.drawImage(getSpriteImage(43), 78, 175, 0);
        drawPrevNextHighlight(g, true, false);
    }

    /**
     * Unlike handleRewardKey, this path does not call saveGame before leaving.
     */
    private void handleBannerKey() {
        if (isKeyPressed(32)) {
            enterState((byte) 13, 7, null);
            bannerShown = false;
            leaveGame();
        }
    }

}
