package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable, GameEvents, StatLabels {
    /**
     * The arguments are FACE_MONOSPACE, STYLE_PLAIN and SIZE_SMALL.
     */
    public static Font font = Font.getFont(32, 0, 8);
    public static Font textFont;
    public static final int charWidth;
    public static final int lineHeight;

    public static Actor player;
    public static int baseY;
    public static int bannerY;
    public static int counter3;
    public static int gold;
    public static int score;
    public static int energy;
    public static String[] labels;
    public static int counter;

    public byte bannerType;
    public short lastInput;
    public short scrollY;
    public short scrollX;
    public boolean downloadPrompt;
    public byte animStep;
    public static byte blinkTick;
    public static int[] equippedIndices;
    public static String[] messageLines;

    /**
     * Draws the character sheet: the equipment names, the hp, mp, exp and energy bars, and the
     * digit-strip numbers. equippedIndices needs at least three entries, and each must be in range
     * for its item table.
     */
    private void drawResultPanel(Graphics g) {
        g.drawImage(getSpriteImage(52), 0, 0, 0);
        drawBorder(g, 0, 0, 240, 320);
        drawBorder(g, 17, 17, 92, 117);
        g.drawImage(getSpriteImage(51), 22, 22, 0);
        drawBorder(g, 32, 142, 180, 150);
        g.drawImage(getSpriteImage(67), 58, 298, 0);
        drawSmallText(g, " " + gold, 78, 300, 3, 0);
        drawSmallText(g, StatLabels.statNamesPrimary[0], 120, 21, 3, 0);
        drawSmallText(g, "" + score, 180, 21, 3, 0);
        drawSmallText(g, StatLabels.statNamesPrimary[1], 120, 45, 0, 0);
        // The digit strip has 13 glyphs ("0123456789/%s"), so each cell is 91 / 13 = 7 pixels wide
        // and 9 high.
        drawNumber(g, getSpriteImage(69), "" + player.attack, "0123456789/%s", 180, 46, 91 / "0123456789/%s".length(), 9, 0, 0, 0);
        drawSmallText(g, "暴击", 120, 25 + lineHeight * 1 + 20, 0, 0);
        drawNumber(g, getSpriteImage(69), "" + player.critical, "0123456789/%s", 180, 25 + lineHeight * 1 + 21, 91 / "0123456789/%s".length(), 9, 0, 0, 0);
        drawSmallText(g, StatLabels.statNamesPrimary[2], 120, 25 + lineHeight * 2 + 20, 0, 0);
        drawNumber(g, getSpriteImage(69), "" + player.defense, "0123456789/%s", 180, 25 + lineHeight * 2 + 21, 91 / "0123456789/%s".length(), 9, 0, 0, 0);
        drawSmallText(g, StatLabels.statNamesPrimary[3], 120, 25 + lineHeight * 3 + 20, 0, 0);
        // The ring index (equippedIndices[2]) also selects the weaponStats row. The shown value is
        // 5 plus that row's column 2 here, and column 1 two rows below.
        drawNumber(g, getSpriteImage(69), "" + (5 + GameData.weaponStats[equippedIndices[2]][2]), "0123456789/%s", 180, 25 + lineHeight * 3 + 21, 91 / "0123456789/%s".length(), 9, 0, 0, 0);
        drawSmallText(g, StatLabels.statNamesPrimary[4], 120, 25 + lineHeight * 4 + 20, 0, 0);
        drawNumber(g, getSpriteImage(69), "" + (5 + GameData.weaponStats[equippedIndices[2]][1]), "0123456789/%s", 180, 25 + lineHeight * 4 + 21, 91 / "0123456789/%s".length(), 9, 0, 0, 0);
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
        Actor.drawHpBar(g, player.hp, player.maxHp, 108, 152, 89, 7, 16711680);
        drawSmallText(g, StatLabels.statNamesPrimary[5], 57, 149, 0, 0);
        // With five or more hp digits the text starts 8 pixels further left, so the longer string
        // stays over the 89-wide bar.
        if (player.hp < 10000) {
            drawNumber(g, getSpriteImage(69), "" + player.hp + " / " + player.maxHp, "0123456789/%s", 115, 148, 91 / "0123456789/%s".length(), 9, 0, 0, 0);
        } else {
            drawNumber(g, getSpriteImage(69), "" + player.hp + " / " + player.maxHp, "0123456789/%s", 107, 148, 91 / "0123456789/%s".length(), 9, 0, 0, 0);
        }

        drawSmallText(g, StatLabels.statNamesPrimary[6], 57, 165, 0, 0);
        Actor.drawHpBar(g, player.mp, player.maxMp, 108, 168, 89, 7, 255);
        drawNumber(g, getSpriteImage(69), "" + player.mp + " / " + player.maxMp, "0123456789/%s", 115, 164, 91 / "0123456789/%s".length(), 9, 0, 0, 0);
        drawSmallText(g, StatLabels.statNamesPrimary[7], 57, 152 + lineHeight + 11, 0, 0);
        Actor.drawHpBar(g, player.exp, player.maxExp, 108, 152 + lineHeight + 14, 89, 7, 16776989);
        drawNumber(g, getSpriteImage(69), "" + player.exp + " / " + player.maxExp, "0123456789/%s", 115, 180, 91 / "0123456789/%s".length(), 9, 0, 0, 0);
        drawSmallText(g, StatLabels.statNamesPrimary[8], 57, 152 + lineHeight + 22 + 5, 0, 0);
        Actor.drawHpBar(g, energy, player.maxEnergy, 108, 152 + lineHeight + 28 + 3, 89, 7, 11272903);
        drawNumber(g, getSpriteImage(69), "" + energy + " / " + player.maxEnergy, "0123456789/%s", 115, 197, 91 / "0123456789/%s".length(), 9, 0, 0, 0);
        drawPrevNextNormal(g, false, true);
    }

    // Rotates the array by one step (0: towards the front, 1: towards the back) and logs its contents.
    private static void rotateArray(int[] values, int direction) {
        // Case 0 turns {1,2,3} into {2,3,1}, and case 1 turns it into {3,1,2}. Any other direction
        // leaves the array unchanged and only logs it. An empty array logs nothing.
        switch (direction) {
            case 0:
                int saved = 0;
                for (int idx = 0; idx < values.length; idx++) {
                    if (idx == 0) {
                        // The first element is saved before the shared assignment below overwrites
                        // it. That is why this branch has no continue.
                        saved = values[idx];
                    } else if (idx == values.length - 1) {
                        values[idx] = saved;
                        continue;
                    }
                    values[idx] = values[idx + 1];
                }
                break;

            case 1:
                saved = 0;
                for (int idx = values.length - 1; idx > -1; idx--) {
                    if (idx == values.length - 1) {
                        saved = values[idx];
                    } else if (idx == 0) {
                        values[idx] = saved;
                        continue;
                    }
                    values[idx] = values[idx - 1];
                }
                break;
        }

        for (int i = 0; i < values.length; i++) {
            logLine("array=" + values[i]);
        }

    }

    /**
     * The shop menu has rows 40 pixels apart starting at y = 40. The cursor row (counter) also
     * picks the description text shown in the panel.
     */
    private void drawMenu(Graphics g) {
        g.drawImage(getSpriteImage(52), 0, 0, 0);
        drawPanel(g, 10, 207, 220, 70);
        g.setColor(16777215);
        drawWrappedText(g, GameStrings.shopTexts[counter], 10, 210, 220);

        for (int i = 0; i < labels.length; i++) {
            g.drawImage(getSpriteImage(44), 53, 40 + i * 40, 0);
            // The loop does not run when labels is empty, so 80 / labels.length is never evaluated
            // with a zero divisor.
            drawOption(g, i, getSpriteImage(41), 70, 43 + i * 40, 0, 0, 97, 80 / labels.length);
            if (i == 0) {
                drawOption(g, 0, getSpriteImage(40), 32, 40 + i * 40 + 7, 0, 0, 43, 16);
            }

            if (i == 1) {
                drawOption(g, 1, getSpriteImage(40), 32, 40 + i * 40 + 7, 0, 0, 43, 16);
            }
        }

        g.drawImage(getSpriteImage(75), 157, 40 + counter * 40, 0);
        g.drawImage(getSpriteImage(67), 75, 295, 0);
        drawSmallText(g, " " + gold, 95, 299, 3, 0);
        drawPrevNextNormal(g, true, true);
    }

    private void drawIntroScreen(Graphics g) {
        fillBackground(g, 14873855);
        // The marquee moves 2 pixels per frame. The tiled background drifts up and left by 1 pixel
        // per frame.
        scrollX = (short) (scrollX + 2);
        scrollY = (short) (scrollY - 1);
        lastInput = (short) (lastInput - 1);
        // The reset happens at -369, which is exactly 3 tiles of 123 pixels. Snapping back to 0
        // therefore gives a seamless wrap. The 6x8 grid (738x984) still covers the 240x320 screen
        // at the largest offset.
        if (scrollY < -368) {
            scrollY = 0;
            lastInput = 0;
        }

        for (int i = 0; i < 6; i++) {
            for (int j = 0; j < 8; j++) {
                g.drawImage(getSpriteImage(35), lastInput + i * 123, scrollY + j * 123, 0);
            }
        }

        // The banner restarts once its last character has scrolled past the left edge. Text x is
        // 240 - scrollX + j * charWidth.
        if (scrollX > 240 + "UC\u73a9\u5bb6\u90fd\u5728\u73a9\uff0c\u4f60\u4e5f\u6765\u8bd5\u8bd5\uff01\u4ee5\u4e0b\u6e38\u620f\u5168\u90e8\u514d\u8d39\u4e0b\u8f7d\uff01\uff08\u4e0d\u542b\u6d41\u91cf\u8d39\uff09".length() * charWidth) {
            scrollX = 0;
        }

        fillTranslucentRect(g, 0, bannerY, 240, lineHeight + 10, -872415232);
        int redCount = 0;

        // Scrolling banner: the first two '免'/'费' characters are drawn in red.
        for (int j = 0; j < "UC\u73a9\u5bb6\u90fd\u5728\u73a9\uff0c\u4f60\u4e5f\u6765\u8bd5\u8bd5\uff01\u4ee5\u4e0b\u6e38\u620f\u5168\u90e8\u514d\u8d39\u4e0b\u8f7d\uff01\uff08\u4e0d\u542b\u6d41\u91cf\u8d39\uff09".length(); j++) {
            char ch;
            if ((ch = "UC\u73a9\u5bb6\u90fd\u5728\u73a9\uff0c\u4f60\u4e5f\u6765\u8bd5\u8bd5\uff01\u4ee5\u4e0b\u6e38\u620f\u5168\u90e8\u514d\u8d39\u4e0b\u8f7d\uff01\uff08\u4e0d\u542b\u6d41\u91cf\u8d39\uff09".charAt(j)) != '免' && ch != '费' || redCount >= 2) {
                g.setColor(16777215);
            } else {
                g.setColor(16711680);
                redCount++;
            }

            g.drawChar(ch, 240 - scrollX + j * charWidth, bannerY + 5, 0);
        }

        switch (bannerType) {
            case 0:
                g.drawImage(getSpriteImage(32), alignedX(60, 120, 240), baseY, 0);
                break;
            case 1:
                g.drawImage(getSpriteImage(33), alignedX(60, 120, 240), baseY, 0);
                break;
            case 2:
                g.drawImage(getSpriteImage(34), alignedX(60, 120, 240), baseY, 0);
        }

        // The arrows and game text appear only after the first 6 frames of this screen.
        if (animStep != 6) {
            animStep++;
        } else {
            blinkTick = (byte) (blinkTick + 1);
            if (blinkTick > 118) {
                blinkTick = 0;
            }

            // The arrows switch between two positions every 3 ticks, moving 2 pixels outward for a
            // pulsing effect.
            if (blinkTick % 6 < 3) {
                drawOption(g, 0, getSpriteImage(50), 30, baseY + 60, 0, 0, 18, 25);
                drawOption(g, 0, getSpriteImage(50), 190, baseY + 60, 3, 0, 18, 25);
            } else {
                drawOption(g, 0, getSpriteImage(50), 28, baseY + 60, 0, 0, 18, 25);
                drawOption(g, 0, getSpriteImage(50), 192, baseY + 60, 3, 0, 18, 25);
            }

            // The text is wrapped to counter3 - 10, which leaves 5 pixels of padding on each side
            // of the counter3-wide box. Each line is centred inside that inner width.
            String[] lines = wrapText(GameStrings.gameAdverts[bannerType], textFont, counter3 - 10, '^');
            g.setColor(16777091);
            g.fillRect((240 - (textFont.stringWidth(GameStrings.gameTitles[bannerType]) + 10)) / 2, baseY + 120 + 10, textFont.stringWidth(GameStrings.gameTitles[bannerType]) + 10, textFont.getHeight());
            g.setColor(0);
            g.drawRect((240 - (textFont.stringWidth(GameStrings.gameTitles[bannerType]) + 10)) / 2, baseY + 120 + 10, textFont.stringWidth(GameStrings.gameTitles[bannerType]) + 10, textFont.getHeight());
            g.drawString(GameStrings.gameTitles[bannerType], (240 - textFont.stringWidth(GameStrings.gameTitles[bannerType])) / 2, baseY + 120 + 10, 0);
            g.setColor(41181);
            g.fillRect((240 - counter3) / 2, baseY + 120 + 20 + textFont.getHeight(), counter3, lines.length * textFont.getHeight());
            g.setColor(0);
            g.drawRect((240 - counter3) / 2, baseY + 120 + 20 + textFont.getHeight(), counter3, lines.length * textFont.getHeight());

            for (int j = 0; j < lines.length; j++) {
                if (j < lines.length) {
                    g.drawString(lines[j], (240 - counter3) / 2 + (counter3 - 10 - textFont.stringWidth(lines[j])) / 2 + 5, baseY + 120 + 20 + textFont.getHeight() + j * textFont.getHeight(), 0);
                }
            }
        }

        if (downloadPrompt) {
            if (messageLines != null) {
                // The message box is centred on y = 160, half the 320 screen. It has 5 pixels of
                // padding above the first line. A null messageLines draws no box and no soft keys.
                int boxHeight = lineHeight * messageLines.length + 10;
                int boxY = 160 - boxHeight / 2;
                fillMessageBox(g, 0, boxY, 240, boxHeight);
                for (int line = 0; line < messageLines.length; line++) {
                    // Subtraction binds tighter than the shift, so this is (240 - width) / 2,
                    // which centres the line.
                    int textX = 240 - textFont.stringWidth(messageLines[line]) >> 1;
                    drawString(g, messageLines[line], textX, boxY + 5 + line * lineHeight);
                }

                drawSoftKeys(g, true, true);
            }
        } else {
            g.setColor(16711680);
            // Anchor 20 is TOP | LEFT. Both labels sit one font height above the bottom edge with
            // a 3-pixel side margin.
            g.drawString("下载", 3, 320 - textFont.getHeight(), 20);
            g.setColor(0);
            g.drawString("返回", 240 - textFont.stringWidth("返回") - 3, 320 - textFont.getHeight(), 20);
        }
    }
}
