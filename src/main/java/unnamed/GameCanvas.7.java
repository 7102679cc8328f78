package unnamed;
import game.Main;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Most game state here is static, so every screen handler reads and writes the same fields, and
 * creating a new canvas does not reset them.
 */
public final class GameCanvas extends Canvas implements Runnable, GameConstants, StatLabels
{
    public static Font font = Font.getFont(32, 0, 8);

    public static final int charWidth;

    public static boolean loaded2;

    public static Actor player;

    public static Main game;

    public static int counter3;

    public static boolean keyLocked;

    public static boolean paused;

    public static int stage;

    public static int coins;

    public static ObjectList audio;

    public static int gold;

    public byte menuCursor;

    public boolean flag;

    public static int score;

    public static int energy;

    public static ObjectList enemies;

    public static ObjectList bottomPanel;

    public static ObjectList sprites;

    public static int arrowOffset;

    public static int animFrame3;

    public byte animStep;

    public byte direction;

    public boolean dialogShown;

    public boolean bannerShown;

    public static boolean hintActive;

    public static byte mode;

    public boolean showRow;

    public boolean hintPending;

    public int progress;

    public static boolean[] itemOwned;

    public static int timerA;

    public static int timerB;

    public static int timerC;

    public static boolean actionRunningA;

    public static boolean actionRunningB;

    public static boolean actionRunningC;

    public short actionTimerA;

    public short actionTimerB;

    public short actionTimerC;

    public static byte[] itemSlots;

    public static byte[] itemCounts;

    public static byte[] itemIds;

    public static byte selectedItem;

    public static boolean editingLevel;

    public static boolean showUpgradePrompt;

    public static byte upgradeType;

    public static int[] cooldowns;

    public static boolean askRecharge;

    public static int mapWidth;

    public static int[] flags2;

    /**
     * Stage select screen. Stage runs from 0 to 19 in chapters of five.
     */
    private void drawPageSelect(Graphics canvas)
    {
        canvas.drawImage(getSpriteImage(1), 0, 0, 0);
        drawBorder(canvas, 0, 0, 240, 320);
        drawPanel(canvas, centerX(70, 110), 110, 100, 100);
        // The extra marker appears on stage 0 and on the last stage of each chapter, since
        // (stage+1)%5 is 0 for 4, 9, 14 and 19.
        if ((stage + 1) % 5 == 0 || stage == 0)
        {
            canvas.drawImage(getSpriteImage(62), centerX(110, 94), 94, 0);
        }
        // Stages above coins are locked. They draw the same badge and label plus image 65, and
        // handlePageInput will not confirm them.
        if (stage <= coins)
        {
            drawBadge(canvas, stage / 5, getSpriteImage(63), centerX(80, 125), 125, 0, 0, 81, 20);
            // The label reads chapter-index, so stage 7 gives "2-3". Glyph width is 102/6 = 17,
            // and the x argument is 120 - 13*3/2 - 6 = 95 with integer division.
            drawCountText(canvas, getSpriteImage(64), (new StringBuffer().append(stage / 5 + 1).append("-").append(stage + 1 - stage / 5 * 5)).toString(), "12345-", centerX(120 - 81 / "12345-".length() * 3 / 2 - 6, 175), 165, 102 / "12345-".length(), 25, 0, 0, 0);
        }
        else
        {
            drawBadge(canvas, stage / 5, getSpriteImage(63), centerX(80, 125), 125, 0, 0, 81, 20);
            canvas.drawImage(getSpriteImage(65), centerX(102, 160), 160, 0);
            drawCountText(canvas, getSpriteImage(64), (new StringBuffer().append(stage / 5 + 1).append("-").append(stage + 1 - stage / 5 * 5)).toString(), "12345-", centerX(120 - 81 / "12345-".length() * 3 / 2 - 6, 175), 165, 102 / "12345-".length(), 25, 0, 0, 0);
        }
        // The arrows swing outward for three frames out of every five and inward for the other
        // two.
        animFrame3++;
        if (animFrame3 % 5 < 3)
        {
            canvas.drawImage(getSpriteImage(50), 47 + arrowOffset, 148, 0);
            drawBadge(canvas, 0, getSpriteImage(50), 175 - arrowOffset, 148, 2, 0, 18, 25);
        }
        else
        {
            canvas.drawImage(getSpriteImage(50), 47 - arrowOffset, 148, 0);
            drawBadge(canvas, 0, getSpriteImage(50), 175 + arrowOffset, 148, 2, 0, 18, 25);
        }
        drawPrevNextHighlight(canvas, true, true);
        // After a page change animStep counts up to 6 and then holds. handlePageInput sets it back
        // to 0.
        if (animStep != 6)
        {
            animStep++;
        }
    }

    /**
     * This frees the images used by the stage select screen and loads nothing.
     */
    private static void loadImages()
    {
        releaseSpriteImage(1);
        releaseSpriteImage(65);
        releaseSpriteImage(64);
        releaseSpriteImage(63);
    }

    /**
     * Only the first matching key acts on each call.
     */
    private void handlePageInput()
    {
        if (isPressed(513))
        {
            animStep = 0;
            direction = 0;
            stage--;
            // Stepping back from 0 wraps to 19. Stepping forward wraps 19 to 0 through the modulo.
            if (stage < 0)
            {
                stage = 19;
            }
        }
        else if (isPressed(1026))
        {
            animStep = 0;
            direction = 1;
            stage++;
            // The value is already below 20 after the modulo, so the byte cast does not change it.
            stage = (byte) (stage % 20);
        }
        else if (isPressed(64))
        {
            enterState((byte) 3, 7, null);
        }
        else if (isPressed(176) && stage <= coins)
        {
            enterState((byte) 18, 7, null);
        }
    }

    /**
     * Upgrade screen input. The layers take priority in this order: recharge question, upgrade
     * prompt, level editing, then list navigation. A key reaches the list only when no layer is
     * open.
     */
    private void handleUpgradeInput2()
    {
        if (askRecharge)
        {
            if (isPressed(64))
            {
                askRecharge = false;
            }
            else if (isPressed(176))
            {
                askRecharge = false;
                // A charge is offered only when flags2[1] is 1 and flags2[4] is 0. Any other
                // flags2[1] shows a message instead. Whatever requestCharge returns is stored
                // through setOption for index 4.
                if (flags2[1] == 1)
                {
                    if (flags2[4] == 0)
                    {
                        if (getInstance().requestCharge(4, GameStrings.levelDescriptions[4], 20))
                        {
                            getInstance().setOption(true, 4);
                        }
                        else
                        {
                            getInstance().setOption(false, 4);
                        }
                    }
                }
                else
                {
                    showMessage("\u91d1\u94b1\u4e0d\u8db3", 0);
                }
                // The upgrade prompt closes whether or not the charge went through.
                showUpgradePrompt = false;
            }
        }
        else if (showUpgradePrompt)
        {
            if (isPressed(64))
            {
                showUpgradePrompt = false;
            }
            else if (isPressed(176))
            {
                // The cost is the growth curve entry at the item's current level, and gold must
                // exceed it, so an equal amount is refused. Levels stay below 19, so each curve
                // row needs at least 19 entries.
                if (gold > GameData.growthCurves[selectedItem][itemCounts[selectedItem]])
                {
                    gold -= GameData.growthCurves[selectedItem][itemCounts[selectedItem]];
                    itemCounts[selectedItem]++;
                    showUpgradePrompt = false;
                    editingLevel = false;
                    // The game is saved right after spending, so gold and level are stored
                    // together.
                    saveGame();
                    showMessage("\u5347\u7ea7\u6210\u529f", 0);
                }
                else
                {
                    // When gold is short, this either raises the recharge question or shows a
                    // message, and the prompt closes in both cases.
                    if (flags2[1] == 1)
                    {
                        if (flags2[4] == 0)
                        {
                            askRecharge = true;
                        }
                    }
                    else
                    {
                        showMessage("\u91d1\u94b1\u4e0d\u8db3", 0);
                    }
                    showUpgradePrompt = false;
                }
            }
        }
        else if (editingLevel)
        {
            if (isPressed(64))
            {
                editingLevel = false;
            }
            else if (isPressed(176))
            {
                switch (upgradeType)
                {
                case 0:
                    // Only upgradeType 0 is handled. Any other value leaves every flag as it was.
                    if (itemCounts[selectedItem] < 19)
                    {
                        showUpgradePrompt = true;
                    }
                    else
                    {
                        showUpgradePrompt = false;
                        editingLevel = false;
                        showMessage("\u7b49\u7ea7\u5df2\u5230\u4e0a\u9650", 0);
                    }
                    break;
                }
            }
        }
        else if (isPressed(513))
        {
            selectedItem--;
            if (selectedItem < 0)
            {
                selectedItem = 5;
            }
        }
        else if (isPressed(1026))
        {
            // There are six items, and both directions wrap within 0..5.
            selectedItem = (byte) ((selectedItem + 1) % 6);
        }
        else if (isPressed(144))
        {
            // The prompt opens only for owned items that are still below the level cap.
            if (itemCounts[selectedItem] < 19 && itemOwned[selectedItem])
            {
                showUpgradePrompt = true;
            }
        }
        else if (isPressed(64))
        {
            enterState((byte) 13, 7, null);
        }
        else if (isPressed(176))
        {
            enterState((byte) 17, 6, null);
        }
    }

    /**
     * Tutorial overlays, chosen by stage and the current hint mode.
     */
    private void drawPageOverlay(Graphics canvas)
    {
        switch (stage)
        {
        case 0:
            switch (mode)
            {
            case 0:
                canvas.drawImage(getSpriteImage(14), player.offsetX - 130, player.offsetY - 30, 0);
                canvas.drawImage(getSpriteImage(15), player.offsetX + 15, player.offsetY - 30, 0);
                break;
            case 1:
                canvas.drawImage(getSpriteImage(13), 155, 40, 0);
                break;
            case 2:
                canvas.drawImage(getSpriteImage(17), 10, 170, 0);
                canvas.drawImage(getSpriteImage(16), 167, 170, 0);
                break;
            case 3:
                // The camera pans 50 units per frame up to 1000, so it arrives after 20 frames and
                // then holds there.
                if (progress < 1000)
                {
                    progress += 50;
                    if (progress > 1000)
                    {
                        progress = 1000;
                    }
                }
                setCameraTarget(progress, 0, true);
                break;
            }
            break;
        case 1:
            if (showRow)
            {
                switch (mode)
                {
                case 0:
                    for (int i = 0; i < 6; i++)
                    {
                        canvas.drawImage(getSpriteImage(12), 25 + i * 35, 75, 0);
                    }
                    break;
                }
            }
            if (hintPending)
            {
                switch (mode)
                {
                case 0:
                    canvas.drawImage(getSpriteImage(11), 70, 45, 0);
                    break;
                }
            }
            break;
        }
    }

    /**
     * Each mode shows its help text. The final mode of each sequence moves to another state and
     * clears the hint flags.
     */
    private void handleSelectInput()
    {
        switch (stage)
        {
        case 0:
            switch (mode)
            {
            case 4:
                setCamera(player, true);
                enterState((byte) 8, 2, null);
                mode = 0;
                hintActive = false;
                break;
            case 0:
                showDialog("提示", GameStrings.helpTexts[0][0], 0, 0);
                break;
            case 1:
                showDialog("提示", GameStrings.helpTexts[0][1], 0, 0);
                break;
            case 2:
                showDialog("提示", GameStrings.helpTexts[0][2], 0, 0);
                break;
            case 3:
                showDialog("提示", GameStrings.helpTexts[0][3], 0, 0);
                break;
            }
            break;
        case 1:
            if (showRow)
            {
                switch (mode)
                {
                case 0:
                    showDialog("提示", GameStrings.helpTexts[1][0], 0, 0);
                    break;
                case 1:
                    enterState((byte) 18, 2, null);
                    mode = 0;
                    showRow = false;
                    hintActive = false;
                    break;
                }
            }
            if (hintPending)
            {
                switch (mode)
                {
                case 0:
                    showDialog("提示", GameStrings.helpTexts[2][0], 0, 0);
                    break;
                case 1:
                    showDialog("提示", GameStrings.helpTexts[2][1], 0, 0);
                    break;
                case 2:
                    enterState((byte) 22, 2, null);
                    mode = 0;
                    hintPending = false;
                    hintActive = false;
                    break;
                }
            }
            break;
        }
    }

    private static void formatTwoDigits(int i)
    {
        if (String.valueOf(i).length() == 1)
        {
            (new StringBuffer().append("0").append(String.valueOf(i))).toString();
        }
        else
        {
            String.valueOf(i);
        }
    }

    // Sends a billing request; the index is passed zero-padded to two digits.
    private boolean requestCharge(int index, String description, int price)
    {
        String code;
        // Index 4 becomes "04". Indexes with two or more digits pass through unchanged.
        if (String.valueOf(index).length() == 1)
        {
            code = (new StringBuffer().append("0").append(String.valueOf(index))).toString();
        }
        else
        {
            code = String.valueOf(index);
        }
        return Billing.charge(game, this, description, "240", "07", code, "01", price);
    }

    /**
     * timerA is static, so every actor passed here shares it. Rage gains stunTime once every
     * pathIndex calls and is clamped to maxRage. A pathIndex of 0 throws ArithmeticException.
     */
    private static void advanceBarA(Actor actor)
    {
        if (actor.rage < actor.maxRage)
        {
            timerA++;
            if (timerA % actor.pathIndex == 0)
            {
                actor.rage += actor.stunTime;
                if (actor.rage > actor.maxRage)
                {
                    actor.rage = actor.maxRage;
                }
            }
        }
        else
        {
            // The counter restarts only once rage is full, so the next gain waits a full period.
            timerA = 0;
        }
    }

    /**
     * This follows the same pattern for mana: the period is buffTimer, each step adds extraRange,
     * and the cap is energy. timerB is not reset when the bar is full.
     */
    private static void advanceBarB(Actor actor)
    {
        if (actor.mana < actor.energy)
        {
            timerB++;
            if (timerB % actor.buffTimer == 0)
            {
                actor.mana += actor.extraRange;
                if (actor.mana > actor.energy)
                {
                    actor.mana = actor.energy;
                }
            }
        }
    }

    /**
     * Hp regains shield every playerConfig[0][5] calls, capped at maxHp.
     */
    private static void advanceBarC(Actor actor)
    {
        if (actor.hp < actor.maxHp)
        {
            timerC++;
            if (timerC % GameData.playerConfig[0][5] == 0)
            {
                actor.hp += actor.shield;
                if (actor.hp > actor.maxHp)
                {
                    actor.hp = actor.maxHp;
                }
            }
        }
    }

    /**
     * Bar width is value*field4/max, so hp 30 of 100 with width 65 gives 19 px. Nothing is drawn
     * for a value of 0 or below. A max of 0 with a positive value throws.
     */
    private static void fillBar(Graphics canvas, int value, int max, int field2, int field3, int field4, int field5, int colorValue)
    {
        if (value <= 0)
        {
            return;
        }
        else
        {
            canvas.setColor(colorValue);
            canvas.fillRect(field2 + 1, field3 - 1, value * field4 / max, field5 - 1);
            return;
        }
    }

    /**
     * Minimap. Positions shrink by a factor of k+1, where k = mapWidth/amount, and the +1 keeps
     * the divisor nonzero when mapWidth < amount. With mapWidth 1000 and amount 125, k is 8, so
     * offsetX 450 lands at 120 - 62 + 50 = 108. An amount of 0 throws.
     */
    private static void drawMapMarkers(Graphics canvas, int amount, int field2)
    {
        canvas.setColor(0, 255, 0);
        int k = mapWidth / amount;
        canvas.setColor(GameData.redColorPairs[1][1]);
        for (int i = 0; i < sprites.size; i++)
        {
            Actor actor;
            if (((actor = (Actor) sprites.get(i)).typeId == 11 || actor.typeId == 12 || actor.typeId == 13 || actor.typeId == 14 || actor.typeId == 15 || actor.typeId == 16 || actor.typeId == 18 || actor.typeId == 19 || actor.typeId == 20 || actor.typeId == 17))
            {
                canvas.fillRect(120 - amount / 2 + actor.offsetX / (k + 1), field2 + 5, 5, 5);
            }
        }

        // Groups are drawn in sequence, so a later group covers any earlier marker at the same
        // spot.
        canvas.setColor(GameData.redColorPairs[0][1]);
        for (int j = 0; j < sprites.size; j++)
        {
            Actor actor1;
            if (((actor1 = (Actor) sprites.get(j)).typeId == 5 || actor1.typeId == 6 || actor1.typeId == 7 || actor1.typeId == 8 || actor1.typeId == 9 || actor1.typeId == 10))
            {
                canvas.fillRect(120 - amount / 2 + actor1.offsetX / (k + 1), field2 + 5, 5, 5);
            }
        }

        canvas.setColor(GameData.redColorPairs[0][2]);
        for (int l = 0; l < sprites.size; l++)
        {
            Actor actor2 = (Actor) sprites.get(l);
            SpriteAnimator animator = actor2;
            if (actor2.typeId == 26)
            {
                canvas.fillRect(120 - amount / 2 + animator.offsetX / (k + 1), field2 + 5, 5, 5);
            }
        }

        canvas.setColor(GameData.redColorPairs[1][2]);
        for (int i1 = 0; i1 < sprites.size; i1++)
        {
            Actor actor3 = (Actor) sprites.get(i1);
            SpriteAnimator animator1 = actor3;
            if (actor3.typeId == 25)
            {
                canvas.fillRect(120 - amount / 2 + animator1.offsetX / (k + 1), field2 + 5, 5, 5);
            }
        }

        // The player marker is mirrored for facing 1, drawn plain for facing 2, and left out for
        // any other value.
        if (player == null)
        {
            return;
        }
        if (player.facing == 1)
        {
            drawBadge(canvas, 0, getSpriteImage(23), 120 - amount / 2 + player.offsetX / (k + 1), field2, 2, 0, 10, 15);
        }
        else if (player.facing == 2)
        {
            canvas.drawImage(getSpriteImage(23), 120 - amount / 2 + player.offsetX / (k + 1), field2, 0);
        }
    }

    /**
     * Each skill cooldown counts up to the duration in column 1 of its table, then clears.
     * itemIds[0..2] pick the rows.
     */
    private void updateTimers()
    {
        if (actionRunningA)
        {
            if (actionTimerA < GameData.itemStats[itemIds[0]][1])
            {
                actionTimerA++;
            }
            else
            {
                actionRunningA = false;
                actionTimerA = 0;
            }
        }
        if (actionRunningB)
        {
            if (actionTimerB < GameData.bossStats[itemIds[1]][1])
            {
                actionTimerB++;
            }
            else
            {
                actionRunningB = false;
                actionTimerB = 0;
            }
        }
        if (actionRunningC)
        {
            if (actionTimerC < GameData.enemyStats[itemIds[2]][1])
            {
                actionTimerC++;
            }
            else
            {
                actionRunningC = false;
                actionTimerC = 0;
            }
        }
    }

    private void resetTimers()
    {
        actionRunningA = false;
        actionTimerA = 0;
        actionRunningB = false;
        actionTimerB = 0;
        actionRunningC = false;
        actionTimerC = 0;
    }

    private void drawStatusScreen(Graphics canvas)
    {
        canvas.drawImage(getSpriteImage(28), 0, 240, 0);
        canvas.drawImage(getSpriteImage(18), 0, 0, 0);
        int j;
        int k;
        j = k = 0;
        // j and k right-align the rage and mana numbers. Glyphs are 96/12 = 8 px wide, so the x
        // offset is 43 for one digit, 35 for two, 27 for three and 19 for four or more.
        if (player.rage < 10)
        {
            j = 43;
        }
        else if (player.rage >= 10 && player.rage < 100)
        {
            j = 43 - 96 / "0123456789:/".length();
        }
        else if (player.rage >= 100 && player.rage < 1000)
        {
            j = 43 - 96 / "0123456789:/".length() * 2;
        }
        else if (player.rage >= 1000)
        {
            j = 43 - 96 / "0123456789:/".length() * 3;
        }
        if (player.mana < 10)
        {
            k = 43;
        }
        else if (player.mana >= 10 && player.mana < 100)
        {
            k = 43 - 96 / "0123456789:/".length();
        }
        else if (player.mana >= 100 && player.mana < 1000)
        {
            k = 43 - 96 / "0123456789:/".length() * 2;
        }
        else if (player.mana >= 1000)
        {
            k = 43 - 96 / "0123456789:/".length() * 3;
        }
        // Score glyphs are 91/13 = 7 px wide. Scores from 10 to 99 fall to the else branch at 41,
        // so x steps through 45, 41, 37 and 33 as digits are added.
        if (score < 10)
        {
            drawCountText(canvas, getSpriteImage(69), (new StringBuffer().append("").append(score)).toString(), "0123456789/%s", 45, 10, 91 / "0123456789/%s".length(), 9, 0, 0, 0);
        }
        else if (score > 99 && score <= 999)
        {
            drawCountText(canvas, getSpriteImage(69), (new StringBuffer().append("").append(score)).toString(), "0123456789/%s", 37, 10, 91 / "0123456789/%s".length(), 9, 0, 0, 0);
        }
        else if (score > 999)
        {
            drawCountText(canvas, getSpriteImage(69), (new StringBuffer().append("").append(score)).toString(), "0123456789/%s", 33, 10, 91 / "0123456789/%s".length(), 9, 0, 0, 0);
        }
        else
        {
            drawCountText(canvas, getSpriteImage(69), (new StringBuffer().append("").append(score)).toString(), "0123456789/%s", 41, 10, 91 / "0123456789/%s".length(), 9, 0, 0, 0);
        }
        canvas.drawImage(getSpriteImage(54), 5, 205, 0);
        if (player.rage != 0)
        {
            // Bar width is rage*90/maxRage. Any exception, such as a maxRage of 0, skips the bar
            // without stopping the frame.
            try
            {
                drawBadge(canvas, 0, getSpriteImage(55), 25, 222, 0, 0, player.rage * 90 / player.maxRage, 9);
            }
            catch (Exception exception) { }
        }
        drawCountText(canvas, getSpriteImage(70), (new StringBuffer().append("/").append(player.maxRage)).toString(), "0123456789:/", 64, 222, 96 / "0123456789:/".length(), 9, 0, 0, 0);
        drawCountText(canvas, getSpriteImage(70), (new StringBuffer().append("").append(player.rage)).toString(), "0123456789:/", 10 + j, 222, 96 / "0123456789:/".length(), 9, 0, 0, 0);
        if (player.mana != 0)
        {
            try
            {
                // The mana bar grows leftward from x 214. Mana 45 of energy 90 gives width 45
                // drawn at x 169.
                drawBadge(canvas, 0, getSpriteImage(58), 104 + 20 + (90 - player.mana * 90 / player.energy), 222, 0, 0, player.mana * 90 / player.energy, 9);
            }
            catch (Exception exception1) { }
        }
        canvas.drawImage(getSpriteImage(57), 122, 206, 0);
        drawCountText(canvas, getSpriteImage(70), (new StringBuffer().append("/").append(player.energy)).toString(), "0123456789:/", 170, 222, 96 / "0123456789:/".length(), 9, 0, 0, 0);
        drawCountText(canvas, getSpriteImage(70), (new StringBuffer().append("").append(player.mana)).toString(), "0123456789:/", (240 - 120 - 11) + k, 222, 96 / "0123456789:/".length(), 9, 0, 0, 0);
        fillBar(canvas, player.hp, player.maxHp, 60, 11, 65, 7, 65280);
        // The second bar compares the static energy against player.cooldownTimer.
        fillBar(canvas, energy, player.cooldownTimer, 60, 18, 65, 4, 11272903);
        drawMapMarkers(canvas, 125, 295);
        // Slots are spaced 37 px apart. Unowned slots draw image 66 instead of their numbers.
        for (int i = 0; i < itemSlots.length; i++)
        {
            if (itemOwned[i])
            {
                drawCountText(canvas, getSpriteImage(69), (new StringBuffer().append("/").append(GameData.stageSpeeds[i][0])).toString(), "0123456789/%s", 25 + i * 37, 266, 91 / "0123456789/%s".length(), 9, 0, 0, 0);
                canvas.drawImage(getSpriteImage(56), 12 + i * 37, 277, 0);
                drawCountText(canvas, getSpriteImage(68), (new StringBuffer().append("").append(GameData.castleStats[i][0][3])).toString(), "0123456789", 26 + i * 37, 280, 50 / "0123456789".length(), 8, 0, 0, 0);
            }
            else
            {
                canvas.drawImage(getSpriteImage(66), 12 + i * 37 + 5, 240 + 10, 0);
            }
        }

        if (itemOwned[0])
        {
            drawCountText(canvas, getSpriteImage(69), (new StringBuffer().append("").append(cooldowns[0])).toString(), "0123456789/%s", 25 - 8, 266, 91 / "0123456789/%s".length(), 9, 0, 0, 0);
        }
        if (itemOwned[1])
        {
            drawCountText(canvas, getSpriteImage(69), (new StringBuffer().append("").append(cooldowns[1])).toString(), "0123456789/%s", 62 - 6, 266, 91 / "0123456789/%s".length(), 9, 0, 0, 0);
        }
        if (itemOwned[2])
        {
            drawCountText(canvas, getSpriteImage(69), (new StringBuffer().append("").append(cooldowns[2])).toString(), "0123456789/%s", 99 - 7, 266, 91 / "0123456789/%s".length(), 9, 0, 0, 0);
        }
        if (itemOwned[3])
        {
            drawCountText(canvas, getSpriteImage(69), (new StringBuffer().append("").append(cooldowns[3])).toString(), "0123456789/%s", 136 - 7, 266, 91 / "0123456789/%s".length(), 9, 0, 0, 0);
        }
        if (itemOwned[4])
        {
            drawCountText(canvas, getSpriteImage(69), (new StringBuffer().append("").append(cooldowns[4])).toString(), "0123456789/%s", 173 - 8, 266, 91 / "0123456789/%s".length(), 9, 0, 0, 0);
        }
        if (itemOwned[5])
        {
            drawCountText(canvas, getSpriteImage(69), (new StringBuffer().append("").append(cooldowns[5])).toString(), "0123456789/%s", 210 - 7, 266, 91 / "0123456789/%s".length(), 9, 0, 0, 0);
        }
        // A skill icon switches to the alternate image, 3 px lower, while mana is below the cost
        // in column 2.
        if (player.mana >= GameData.itemStats[itemIds[0]][2])
        {
            canvas.drawImage(getSpriteImage(77), 240 - 38 - 54, 3, 0);
        }
        else
        {
            canvas.drawImage(getSpriteImage(78), 240 - 38 - 54, 3 + 3, 0);
        }
        if (player.mana >= GameData.bossStats[itemIds[1]][2])
        {
            canvas.drawImage(getSpriteImage(79), 178, 3, 0);
        }
        else
        {
            canvas.drawImage(getSpriteImage(80), 178, 3 + 3, 0);
        }

        if (player.mana >= GameData.enemyStats[itemIds[2]][2])
        {
            canvas.drawImage(getSpriteImage(81), 208, 3, 0);
        }
        else
        {
            canvas.drawImage(getSpriteImage(82), 208, 3 + 3, 0);
        }

        if (actionRunningA)
        {
            // The cooldown cover shrinks as the timer runs, so halfway through 28 - 14 = 14 px
            // remain. A duration of 0 in column 1 throws here.
            drawBadge(canvas, 0, getSpriteImage(39), 240 - 38 - 54, 3 + 3, 0, 0, 28, 28 - actionTimerA * 28 / GameData.itemStats[itemIds[0]][1]);
        }

        if (actionRunningB)
        {
            drawBadge(canvas, 0, getSpriteImage(39), 178, 3 + 3, 0, 0, 28, 28 - actionTimerB * 28 / GameData.bossStats[itemIds[1]][1]);
        }

        if (actionRunningC)
        {
            drawBadge(canvas, 0, getSpriteImage(39), 208, 3 + 3, 0, 0, 28, 28 - actionTimerC * 28 / GameData.enemyStats[itemIds[2]][1]);
        }

        canvas.drawImage(getSpriteImage(59), 150, 3 + 23, 0);
        drawCountText(canvas, getSpriteImage(69), (new StringBuffer().append("").append(GameData.itemStats[itemIds[0]][2])).toString(), "0123456789/%s", 164, 3 + 25, 91 / "0123456789/%s".length(), 9, 0, 0, 0);

        canvas.drawImage(getSpriteImage(59), 180, 3 + 23, 0);
        drawCountText(canvas, getSpriteImage(69), (new StringBuffer().append("").append(GameData.bossStats[itemIds[1]][2])).toString(), "0123456789/%s", 194, 3 + 25, 91 / "0123456789/%s".length(), 9, 0, 0, 0);

        canvas.drawImage(getSpriteImage(59), 210, 3 + 23, 0);
        drawCountText(canvas, getSpriteImage(69), (new StringBuffer().append("").append(GameData.enemyStats[itemIds[2]][2])).toString(), "0123456789/%s", 224, 3 + 25, 91 / "0123456789/%s".length(), 9, 0, 0, 0);

        // The prev/next buttons stay hidden while a dialog or banner is up.
        if (!dialogShown && !bannerShown)
        {
            drawPrevNextButtons(canvas, true, true);
        }
    }
}
