package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Draws the shop and the battle world and runs the per-tick update. Layout coordinates assume a
 * 240 x 320 screen.
 */
public final class GameCanvas extends Canvas implements Runnable, GameConstants, StatLabels {

    public static Font font = Font.getFont(32, 0, 8);
    public static final int charWidth;
    public static final int lineHeight;
    public static boolean loaded2 = false;
    public static Actor player;
    public static int bannerY;
    public static int counter3;
    public static boolean paused;
    public static int stage;
    public static int coins;
    public static int gold;
    public static boolean[] unlocked;
    public static int fadeDirection;
    public static ObjectList enemies;
    public static ObjectList bottomPanel;
    public static ObjectList sprites;
    public static byte buttonState;
    public static int animFrame3;
    public boolean dialogShown;
    public static boolean hintActive;
    public static boolean[] hintShown2;
    public boolean showRow;
    public static boolean[] itemOwned;
    public static byte[] itemSlots;
    public static byte[] itemCounts;
    public static int[] itemTimers;
    public static byte selectedItem;
    public static boolean showUpgradePrompt;
    public static byte dialogOffset;
    public static boolean needsReset;
    public static int[] scores;
    public static int[] cooldowns;
    public static int count1;
    public static int count2;
    public static boolean[] bossDefeated;
    public static boolean stageAdvance;
    public static boolean askRecharge;
    public static byte lastScene;
    public static boolean hasAlert;
    public static boolean firstRun;
    public static int cameraLeft;
    public static int cameraTop;
    private void drawShop(Graphics g) {
        g.drawImage(getSpriteImage(52), 0, 0, 0);
        drawBorder(g, 0, 0, 240, 320);
        for (int i = 0; i < itemOwned.length; i++) {
            // Slot pitch is 180 / itemSlots.length + 5, centred on x = 120 for six slots. With 6
            // slots the pitch is 35 and the first slot sits at 120 - 105 = 15, which matches the
            // cursor at 16 + selectedItem * 35 below.
            drawBorder(g, 120 - (180 / itemSlots.length + 5) * 3 + i * (180 / itemSlots.length + 5), 35, 34, 34);
            if (itemTimers[i] != 0) {
                if (!itemOwned[i]) {
                    drawClippedIcon(g, itemTimers[i] - 5, getSpriteImage(87), 120 - (180 / itemSlots.length + 5) * 3 + i * (180 / itemSlots.length + 5) + 3, 35, 0, 0, 180 / itemSlots.length, 32);
                    g.drawImage(getSpriteImage(66), 120 - (180 / itemSlots.length + 5) * 3 + i * (180 / itemSlots.length + 5) + 8, 40, 0);
                } else {
                    drawClippedIcon(g, itemTimers[i] - 5, getSpriteImage(87), 120 - (180 / itemSlots.length + 5) * 3 + i * (180 / itemSlots.length + 5) + 3, 35, 0, 0, 180 / itemSlots.length, 32);
                }
            }
        }
        drawClippedIcon(g, 0, getSpriteImage(60), 79, 7, 0, 0, 83, 24);
        g.drawImage(getSpriteImage(74), 16 + selectedItem * 35, 36, 0);
        // Below count 19 both the current and the next-level column are drawn; at 19 only one box
        // is drawn, centred at (240 - 95) / 2.
        if (itemCounts[selectedItem] < 19) {
            drawBorder(g, 15, 85, 95, 115);
            drawBorder(g, 130, 85, 95, 115);
            if (itemOwned[selectedItem]) {
                drawSmallText(g, "等级:", 25, 95, 0, 0);
                drawSmallText(g, "生命:", 25, 100 + lineHeight, 0, 0);
                if (selectedItem == 4) {
                    drawSmallText(g, "治疗:", 25, 100 + lineHeight * 2, 0, 0);
                } else {
                    drawSmallText(g, "攻击:", 25, 100 + lineHeight * 2, 0, 0);
                }
                drawSmallText(g, "攻击速度:", 25, 100 + lineHeight * 3, 0, 0);
                drawSmallText(g, "移动速度:", 25, 100 + lineHeight * 4, 0, 0);
                for (int i = 0; i < 3; i++) {
                    g.drawImage(getSpriteImage(49), 115, 118 + i * 15, 0);
                }
                // The digit strip holds the 13 glyphs of "0123456789/%s", so each glyph is 91 / 13
                // = 7 pixels wide. The level shown is the zero-based count plus one.
                drawDigits(g, getSpriteImage(69), "" + (itemCounts[selectedItem] + 1), "0123456789/%s", 60, 97, 91 / "0123456789/%s".length(), 9, 0, 0, 0);
                // A stat at a level is base + count * growth: row 0 of castleStats holds the
                // bases, row 1 the growth per level.
                drawDigits(g, getSpriteImage(69), "" + (GameData.castleStats[selectedItem][0][0] + itemCounts[selectedItem] * GameData.castleStats[selectedItem][1][0]), "0123456789/%s", 60, 101 + lineHeight, 91 / "0123456789/%s".length(), 9, 0, 0, 0);
                drawDigits(g, getSpriteImage(69), "" + (GameData.castleStats[selectedItem][0][1] + itemCounts[selectedItem] * GameData.castleStats[selectedItem][1][1]), "0123456789/%s", 60, 101 + lineHeight * 2, 91 / "0123456789/%s".length(), 9, 0, 0, 0);
                drawDigits(g, getSpriteImage(69), "" + GameData.cooldowns[selectedItem], "0123456789/%s", 85, 101 + lineHeight * 3, 91 / "0123456789/%s".length(), 9, 0, 0, 0);
                drawDigits(g, getSpriteImage(69), "" + (GameData.castleStats[selectedItem][0][2] + itemCounts[selectedItem] * GameData.castleStats[selectedItem][1][2]), "0123456789/%s", 85, 101 + lineHeight * 4, 91 / "0123456789/%s".length(), 9, 0, 0, 0);
                drawSmallText(g, "下一级:", 140, 95, 2, 0);
                drawSmallText(g, "生命:", 140, 100 + lineHeight, 2, 0);
                if (selectedItem == 4) {
                    drawSmallText(g, "治疗:", 140, 100 + lineHeight * 2, 2, 0);
                } else {
                    drawSmallText(g, "攻击:", 140, 100 + lineHeight * 2, 2, 0);
                }
                drawSmallText(g, "攻击速度:", 140, 100 + lineHeight * 3, 2, 0);
                drawSmallText(g, "移动速度:", 140, 100 + lineHeight * 4, 2, 0);
                drawDigits(g, getSpriteImage(69), "" + (itemCounts[selectedItem] + 2), "0123456789/%s", 187, 97, 91 / "0123456789/%s".length(), 9, 0, 0, 0);
                drawDigits(g, getSpriteImage(69), "" + (GameData.castleStats[selectedItem][0][0] + (itemCounts[selectedItem] + 1) * GameData.castleStats[selectedItem][1][0]), "0123456789/%s", 175, 101 + lineHeight, 91 / "0123456789/%s".length(), 9, 0, 0, 0);
                drawDigits(g, getSpriteImage(69), "" + (GameData.castleStats[selectedItem][0][1] + (itemCounts[selectedItem] + 1) * GameData.castleStats[selectedItem][1][1]), "0123456789/%s", 175, 101 + lineHeight * 2, 91 / "0123456789/%s".length(), 9, 0, 0, 0);
                drawDigits(g, getSpriteImage(69), "" + GameData.cooldowns[selectedItem], "0123456789/%s", 200, 101 + lineHeight * 3, 91 / "0123456789/%s".length(), 9, 0, 0, 0);
                drawDigits(g, getSpriteImage(69), "" + (GameData.castleStats[selectedItem][0][2] + itemCounts[selectedItem] * GameData.castleStats[selectedItem][1][2]), "0123456789/%s", 200, 101 + lineHeight * 4, 91 / "0123456789/%s".length(), 9, 0, 0, 0);
                drawClippedIcon(g, 0, getSpriteImage(73), 240 / 2 - 78 / 2, 210, 0, 0, 78, 14);
            } else {
                drawSmallText(g, "等级:" + " ??", 25, 95, 0, 0);
                drawSmallText(g, "生命:" + "???", 25, 100 + lineHeight, 0, 0);
                if (selectedItem == 4) {
                    drawSmallText(g, "治疗:" + "???", 25, 100 + lineHeight * 2, 0, 0);
                } else {
                    drawSmallText(g, "攻击:" + "???", 25, 100 + lineHeight * 2, 0, 0);
                }
                drawSmallText(g, "攻击速度:" + "?", 25, 100 + lineHeight * 3, 0, 0);
                drawSmallText(g, "移动速度:" + "?", 25, 100 + lineHeight * 4, 0, 0);
                drawSmallText(g, "攻击速度:" + "?", 140, 100 + lineHeight * 3, 0, 0);
                drawSmallText(g, "移动速度:" + "?", 140, 100 + lineHeight * 4, 0, 0);
                for (int i = 0; i < 3; i++) {
                    g.drawImage(getSpriteImage(49), 115, 118 + i * 15, 0);
                }
                drawSmallText(g, "下一级:" + "??", 140, 95, 2, 0);
                drawSmallText(g, "生命:" + "???", 140, 100 + lineHeight, 2, 0);
                if (selectedItem == 4) {
                    drawSmallText(g, "治疗:" + "???", 140, 100 + lineHeight * 2, 2, 0);
                } else {
                    drawSmallText(g, "攻击:" + "???", 140, 100 + lineHeight * 2, 2, 0);
                }
                drawSmallText(g, "攻击速度:" + "?", 140, 100 + lineHeight * 3, 2, 0);
                drawSmallText(g, "移动速度:" + "?", 140, 100 + lineHeight * 4, 2, 0);
            }
        } else {
            drawBorder(g, 73, 85, 95, 115);
            drawSmallText(g, "攻击速度:", 81, 100 + lineHeight * 3, 0, 0);
            drawSmallText(g, "移动速度:", 81, 100 + lineHeight * 4, 0, 0);
            drawSmallText(g, "等级:", 81, 95, 0, 0);
            drawSmallText(g, "生命:", 81, 100 + lineHeight, 0, 0);
            if (selectedItem == 4) {
                drawSmallText(g, "治疗:", 81, 100 + lineHeight * 2, 0, 0);
            } else {
                drawSmallText(g, "攻击:", 81, 100 + lineHeight * 2, 0, 0);
            }
            drawDigits(g, getSpriteImage(69), "" + (itemCounts[selectedItem] + 1), "0123456789/%s", 116, 97, 91 / "0123456789/%s".length(), 9, 0, 0, 0);
            drawDigits(g, getSpriteImage(69), "" + (GameData.castleStats[selectedItem][0][0] + itemCounts[selectedItem] * GameData.castleStats[selectedItem][1][0]), "0123456789/%s", 116, 101 + lineHeight, 91 / "0123456789/%s".length(), 9, 0, 0, 0);
            drawDigits(g, getSpriteImage(69), "" + (GameData.castleStats[selectedItem][0][1] + itemCounts[selectedItem] * GameData.castleStats[selectedItem][1][1]), "0123456789/%s", 116, 101 + lineHeight * 2, 91 / "0123456789/%s".length(), 9, 0, 0, 0);
            drawDigits(g, getSpriteImage(69), "" + (GameData.cooldowns[selectedItem]), "0123456789/%s", 141, 101 + lineHeight * 3, 91 / "0123456789/%s".length(), 9, 0, 0, 0);
            drawDigits(g, getSpriteImage(69), "" + (GameData.castleStats[selectedItem][0][2] + itemCounts[selectedItem] * GameData.castleStats[selectedItem][1][2]), "0123456789/%s", 141, 101 + lineHeight * 4, 91 / "0123456789/%s".length(), 9, 0, 0, 0);
        }
        drawBorder(g, 15, 210, (GameStrings.soldierTypes[selectedItem][0].length() + 1) * 12, lineHeight + 4);
        drawBorder(g, 15, 230, 210, 50);
        drawSmallText(g, GameStrings.soldierTypes[selectedItem][0], 20, 216, 3, 0);
        drawWrappedText(g, GameStrings.soldierTypes[selectedItem][1], 25, 242, 3, 0, 14);
        g.drawImage(getSpriteImage(67), 75, 295, 0);
        drawSmallText(g, " " + gold, 95, 299, 3, 0);
        if (showUpgradePrompt) {
            drawPanel(g, 20, 160 - dialogOffset + 2, 200, lineHeight + 5);
            g.setColor(0);
            // The price is looked up by the current count, so growthCurves needs an entry for
            // every count this prompt can show.
            drawSmallText(g, "需要金钱" + GameData.growthCurves[selectedItem][itemCounts[selectedItem]] + "是否升级?", 36, 160 - dialogOffset + 8, 3, 0);
            drawSoftKeys(g, true, true);
        } else {
            drawPrevNextHighlight(g, true, true);
        }
        animFrame3++;
        // The side arrows sit 4 pixels inward for 3 of every 5 frames, which makes them pulse.
        if (animFrame3 % 5 < 3) {
            g.drawImage(getSpriteImage(48), 228, 48, 0);
            drawClippedIcon(g, 0, getSpriteImage(48), 8, 48, 2, 0, 5, 7);
        } else {
            g.drawImage(getSpriteImage(48), 232, 48, 0);
            drawClippedIcon(g, 0, getSpriteImage(48), 4, 48, 2, 0, 5, 7);
        }
        if (askRecharge) {
            drawPanel(g, 0, 160 - lineHeight / 2, 240, charWidth + 4 + 4);
            g.setColor(0xffffff);
            // The prompt is 10 characters, so starting 5 character widths left of 120 centres it.
            g.drawString("金钱不足,是否购买?", 120 - charWidth * 5, 160 - lineHeight / 2, 0);
            drawSoftKeys(g, true, true);
        }
        if (stage == GameConstants.indices[1] && !hintActive && !hintShown2[1]) {
            // The shown flag is set before entering state 16, so this hint opens only once.
            hintShown2[1] = true;
            hintActive = true;
            showRow = true;
            enterState((byte) 16, 4, null);
        }
    }

    /**
     * The sprite is placed after creation, so the position passed in overrides any position
     * createSprite sets.
     */
    public static Actor createActor(int spriteIndex, int ability, int posX, int posY) {
        Actor spr = createSprite(spriteIndex, ability, true);
        spr.x = posX;
        spr.y = posY;
        return spr;
    }

    private static void resetWaveState() {
        // Both wave counters restart at 1 so the first spawnForStage call sees 2.
        count1 = 1;
        count2 = 1;
        for (int i = 0; i < scores.length; i++) {
            scores[i] = 0;
        }
        for (int i = 0; i < cooldowns.length; i++) {
            cooldowns[i] = 0;
        }
        bottomPanel.clear();
        enemies.clear();
        for (int i = 0; i < sprites.size; i++) {
            Actor spr = (Actor) sprites.elementAt(i);
            switch (spr.typeId) {
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                case 10:
                case 11:
                case 12:
                case 13:
                case 14:
                case 15:
                case 16:
                case 17:
                case 21:
                case 22:
                case 23:
                case 24:
                case 25:
                case 27:
                case 28:
                case 29:
                case 30:
                    // type 17 on the first stage stops the reset here
                    if (spr.typeId == 17 && stage == 0) {
                        // Sprites after this one keep their flag unset, but the counters, scores,
                        // cooldowns and both record lists are already cleared.
                        return;
                    }
                    // Flag 0x40 marks the sprite for removal; drawWorld drops flagged sprites on
                    // the next frame.
                    spr.setFlag(0x40, true);
                    break;
                default:
                    break;
            }
        }
    }

    private static void spawnForStage(int stageIndex) {
        count1++;
        if (scores[6] < GameData.dropRates[6]) {
            // count2 only climbs while the type-17 count is under its cap; at the cap it drops
            // back to 1, so type 17 then spawns only from groups whose period is 1.
            count2++;
        } else {
            count2 = 1;
        }
        for (int typeGroup = 0; typeGroup < GameData.unitStats[stageIndex].length; typeGroup++) {
            // Each unitStats row reads as {type, period, units per wave}; a group spawns on every
            // call where the counter is a multiple of its period, so the period must never be 0.
            if (count1 % GameData.unitStats[stageIndex][typeGroup][1] == 0) {
                for (int i = 0; i < GameData.unitStats[stageIndex][typeGroup][2]; i++) {
                    int typeIndex = GameData.unitStats[stageIndex][typeGroup][0];
                    // Spawn types index scores and dropRates at typeIndex - 11, so every spawnable
                    // type must be at least 11 and map inside both arrays; type 17 lands on slot
                    // 6, the same slot that drives count2 above.
                    if (scores[typeIndex - 11] < GameData.dropRates[typeIndex - 11] && typeIndex != 17) {
                        // The cap is checked against scores as they stand, and this loop never
                        // raises them, so every unit of a group spawns in the same call if the cap
                        // has room. Spawns start at x = statValues[1] and y = statValues[2] plus a
                        // random spread of up to statValues[3] either way.
                        createActor(typeIndex, 0, GameData.statValues[1], GameData.statValues[2] + randomSpread(-GameData.statValues[3], GameData.statValues[3]));
                    }
                }
            }
            // type 17 follows its own counter
            if (count2 % GameData.unitStats[stageIndex][typeGroup][1] == 0) {
                for (int i = 0; i < GameData.unitStats[stageIndex][typeGroup][2]; i++) {
                    int typeIndex = GameData.unitStats[stageIndex][typeGroup][0];
                    if (typeIndex == 17) {
                        createActor(typeIndex, 0, GameData.statValues[1], GameData.statValues[2] + randomSpread(-GameData.statValues[3], GameData.statValues[3]));
                    }
                }
            }
        }
    }

    private void drawWorld(Graphics g) {
        drawBackground(g, 0);
        if (needsReset) {
            // The reset runs before the removal loop, so the sprites it flags are dropped in this
            // same frame.
            resetWaveState();
            needsReset = false;
        }
        // drop sprites flagged 0x40
        for (int i = 0; i < sprites.size; i++) {
            Actor spr = (Actor) sprites.elementAt(i);
            if (spr.hasFlag(0x40)) {
                sprites.removeElement(spr);
            }
        }
        // A copy is sorted so that depth order drives drawing without reordering the live list.
        Actor[] sortedSprites = new Actor[sprites.size];
        for (int i = 0; i < sprites.size; i++) {
            sortedSprites[i] = (Actor) sprites.elementAt(i);
        }
        sortByDepth(sortedSprites, sprites.size);
        if (lastScene == 8) {
            updateCamera(false);
        }
        drawMap(g);
        // three passes, so later types are drawn over earlier ones
        for (int i = 0; i < sprites.size; i++) {
            // A sprite with no image is never drawn and logs a warning once in each pass, three
            // times per frame.
            if (sortedSprites[i].image != null) {
                switch (sortedSprites[i].typeId) {
                    case 23:
                    case 24:
                    case 30:
                    case 21:
                    case 22:
                    case 29:
                    case 28:
                    case 33:
                    case 32:
                        continue;
                }
                sortedSprites[i].draw(g);
            } else {
                logWarning(sortedSprites[i].typeId + "精灵图片为空");
            }
        }
        for (int i = 0; i < sprites.size; i++) {
            if (sortedSprites[i].image != null) {
                switch (sortedSprites[i].typeId) {
                    case 21:
                    case 22:
                    case 29:
                    case 28:
                    case 33:
                    case 32:
                        sortedSprites[i].draw(g);
                        continue;
                    case 23:
                    case 24:
                    case 30:
                        continue;
                }
            } else {
                logWarning(sortedSprites[i].typeId + "精灵图片为空");
            }
        }
        for (int i = 0; i < sprites.size; i++) {
            if (sortedSprites[i].image != null) {
                switch (sortedSprites[i].typeId) {
                    case 23:
                    case 24:
                    case 30:
                        sortedSprites[i].draw(g);
                        continue;
                }
            } else {
                logWarning(sortedSprites[i].typeId + "精灵图片为空");
            }
        }
        drawStatusScreen(g);
        if (!enemies.isEmpty()) {
            for (int i = 0; i < enemies.size; i++) {
                Record rec = (Record) enemies.elementAt(i);
                enemies.elementAt(i);
                // Enemy records float at a fixed offset from the player, not from their own
                // position.
                int offsetX = player.x - cameraLeft - 17;
                int offsetY = player.y - cameraTop - 70;
                enemies.elementAt(i);
                drawFloatText(g, rec, offsetX, offsetY);
            }
        }
        if (!bottomPanel.isEmpty()) {
            for (int i = 0; i < bottomPanel.size; i++) {
                Record rec = (Record) bottomPanel.elementAt(i);
                bottomPanel.elementAt(i);
                // Bottom-panel records keep their world x in hp and their world y in maxHp.
                int offsetX = ((Record) bottomPanel.elementAt(i)).hp + -cameraLeft - 35;
                int offsetY = ((Record) bottomPanel.elementAt(i)).maxHp - cameraTop - 70;
                bottomPanel.elementAt(i);
                drawFloatCount(g, rec, offsetX, offsetY);
            }
        }
    }

    private void updateGame() {
        if (firstRun) {
            startFade(0);
            firstRun = false;
        }
        if (!hasAlert) {
            // While hasAlert is false nothing below runs: no intro, spawning, updates or stage
            // advance.
            return;
        }
        // The first intro stage ignores dialogShown; the others wait until it is cleared. Each one
        // re-enters state 24 on every tick until its boss is marked defeated.
        if (stage == GameStrings.introLineIndices[0] && !bossDefeated[0]) {
            if (stage == GameStrings.introLineIndices[0]) {
                enterState((byte) 24 , 4, null);
            }
        } else if (stage == GameStrings.introLineIndices[1] && !bossDefeated[1] && !dialogShown) { 
            if (stage == GameStrings.introLineIndices[1]) {
                enterState((byte) 24, 4, null);
            }
        } else if (stage == GameStrings.introLineIndices[2] && !bossDefeated[2] && !dialogShown) {
            if (stage == GameStrings.introLineIndices[2]) {
                enterState((byte) 24, 4, null);
            }
        } else if (stage == GameStrings.introLineIndices[3] && !bossDefeated[3] && !dialogShown) {
            if (stage == GameStrings.introLineIndices[3]) {
                enterState((byte) 24, 4, null);
            }
        } else if (stage == GameStrings.introLineIndices[4] && !bossDefeated[4] && !dialogShown) {
            if (stage == GameStrings.introLineIndices[4]) {
                enterState((byte) 24, 4, null);
            }
        } else if (stage == GameStrings.introLineIndices[5] && !bossDefeated[5] && !dialogShown) {
            if (stage == GameStrings.introLineIndices[5]) {
                enterState((byte) 24, 4, null);
            }
        } else if (stage == GameStrings.introLineIndices[6] && !bossDefeated[6] && !dialogShown) {
            if (stage == GameStrings.introLineIndices[6]) {
                enterState((byte) 24, 4, null);
            }
        } else if (stage == GameStrings.introLineIndices[7] && !bossDefeated[7] && !dialogShown) {
            if (stage == GameStrings.introLineIndices[7]) {
                enterState((byte) 24, 4, null);
            }
        } else if (stage == GameStrings.introLineIndices[8] && !bossDefeated[8] && !dialogShown) {
            if (stage == GameStrings.introLineIndices[8]) {
                enterState((byte) 24, 4, null);
            }
        } else
        {
            if (stage == GameConstants.indices[0] && !hintActive && !hintShown2[0]) {
                hintShown2[0] = true;
                hintActive = true;
                enterState((byte) 16, 4, null);
                // Returning here skips spawning and updates for this tick.
                return;
            }
            advanceBarC(player);
            advanceBarB(player);
            advanceBarA(player);
            if (!dialogShown) {
                // Spawning pauses while a dialog is up, but timers and sprites still update.
                spawnForStage(stage);
            }
            updateTimers();
            for (int i = 0; i < sprites.size; i++) {
                Actor spr = (Actor) sprites.elementAt(i);
                if (spr != null) {
                    try {
                        // A uid of -1 skips the update. An exception from one sprite is swallowed
                        // so the rest still update this tick.
                        if (spr.uid != -1) {
                            spr.update2();
                        }
                    } catch (Exception e) {
                    }
                }
            }
            if (!enemies.isEmpty()) {
                for (int i = 0; i < enemies.size; i++) {
                    // The attack field works as an age. Enemy records last 15 ticks, and
                    // bottom-panel records, aging by 2 from 0, reach 16 after 8 ticks.
                    if (((Record) enemies.elementAt(i)).attack < 15) {
                        ((Record) enemies.elementAt(i)).attack++;
                    } else {
                        // Removal takes index 0, the oldest record, as records are only ever
                        // appended.
                        enemies.removeAt(0);
                    }
                }
            }
            if (!bottomPanel.isEmpty()) {
                for (int i = 0; i < bottomPanel.size; i++) {
                    if (((Record) bottomPanel.elementAt(i)).attack < 15) {
                        ((Record) bottomPanel.elementAt(i)).attack += 2;
                    } else {
                        bottomPanel.removeAt(0);
                    }
                }
            }
            if (stageAdvance) {
                for (int i = 0; i < sprites.size; i++) {
                    Actor spr = (Actor) sprites.elementAt(i);
                    switch (spr.typeId) {
                        case 17:
                        case 18:
                        case 11:
                        case 12:
                        case 13:
                        case 14:
                        case 15:
                        case 16:
                        case 19:
                        case 20:
                        case 25:
                            // Listed types go to state 3 when the stage ends.
                            spr.state = 3;
                            break;
                    }
                }
                stageAdvance = false;
                // coins tracks the furthest stage reached; it moves only when the stage just
                // cleared is that furthest one, and it stops at 19.
                if (stage == coins) {
                    coins++;
                    if (coins > 19) {
                        coins = 19;
                    }
                }
                // The unlocked flag pays the trapTable[0] reward once and is then cleared, so
                // later clears of the same stage pay trapTable[1]. The reward uses the stage
                // before it is advanced.
                if (unlocked[stage]) {
                    gold += GameData.trapTable[0][stage];
                    unlocked[stage] = false;
                } else {
                    gold += GameData.trapTable[1][stage];
                }
                // Stage stops at 19, the last index of the 20-entry stage tables this code reads.
                if (stage < 19) {
                    stage++;
                }
                // This blocks spawning until the dialog is dismissed.
                dialogShown = true;
                // Saving comes after stage, coins and gold change, so the save holds the new
                // values.
                saveGame();
                player.state = 0;
                enterState((byte) 14 , 4, null);
            }
        }
    }

}
