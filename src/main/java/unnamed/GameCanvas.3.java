package unnamed;
import game.Main;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas for a fixed 240 by 320 screen; the drawing code hard-codes those bounds. Most game state
 * is held in static fields shared across the class.
 */
public final class GameCanvas extends Canvas implements Runnable, GameEvents, Renderable {
    // Advances the dialogue sequence of the current story stage by one step.
    private void updateStory() {
        // Each stage is matched against an entry of introLineIndices, and the nth entry selects
        // row n of storyDialogues and bossDefeated. Each call performs one step and returns, so at
        // most one dialogue line is created per call. A stage or step that matches no case does
        // nothing.
        if (stage == GameStrings.introLineIndices[0])
            switch (stepIndex) {
                case 0:
                    createActor(GameStrings.storyDialogues[0][0][0], GameStrings.storyDialogues[0][0][1], 2, 1);
                    stepIndex++;
                    return;

                case 1:
                    createActor(GameStrings.storyDialogues[0][1][0], GameStrings.storyDialogues[0][1][1], 1, 0);
                    stepIndex++;
                    return;

                case 2:
                    createActor(GameStrings.storyDialogues[0][2][0], GameStrings.storyDialogues[0][2][1], 2, 1);
                    stepIndex++;
                    return;

                case 3:
                    createActor(GameStrings.storyDialogues[0][3][0], GameStrings.storyDialogues[0][3][1], 1, 0);
                    stepIndex++;
                    return;

                case 4:
                    // stepIndex is not advanced here, so steps 5 to 9 are not reached by counting
                    // up from this step.
                    enterState((byte) 8, 2, null);
                    bossDefeated[0] = true;
                    return;

                case 5:
                    createActor(GameStrings.storyDialogues[0][4][0], GameStrings.storyDialogues[0][4][1], 1, 0);
                    stepIndex++;
                    return;

                case 6:
                    createActor(GameStrings.storyDialogues[0][5][0], GameStrings.storyDialogues[0][5][1], 0, 1);
                    stepIndex++;
                    return;

                case 7:
                    createActor(GameStrings.storyDialogues[0][6][0], GameStrings.storyDialogues[0][6][1], 1, 0);
                    stepIndex++;
                    return;

                case 8:
                    createActor(GameStrings.storyDialogues[0][7][0], GameStrings.storyDialogues[0][7][1], 3, 1);
                    stepIndex++;
                    return;

                case 9:
                    // stepIndex is reset before saving and changing state, so the next stage's
                    // dialogue starts from step 0.
                    stepIndex = 0;
                    bossDefeated[0] = true;
                    saveGame();
                    enterState((byte) 8, 2, null);
                    return;
            }
        else if (stage == GameStrings.introLineIndices[1])
            switch (stepIndex) {
                case 0:
                    createActor(GameStrings.storyDialogues[1][0][0], GameStrings.storyDialogues[1][0][1], 2, 1);
                    stepIndex++;
                    return;

                case 1:
                    createActor(GameStrings.storyDialogues[1][1][0], GameStrings.storyDialogues[1][1][1], 1, 0);
                    stepIndex++;
                    return;

                case 2:
                    createActor(GameStrings.storyDialogues[1][2][0], GameStrings.storyDialogues[1][2][1], 3, 1);
                    stepIndex = 99;
                    return;

                // Steps 3, 4 and 7 form a separate path that leaves the game and enters state 3
                // instead of marking the boss defeated.
                case 3:
                    createActor(GameStrings.storyDialogues[1][3][0], GameStrings.storyDialogues[1][3][1], 1, 0);
                    stepIndex = 4;
                    return;

                case 4:
                    createActor(GameStrings.storyDialogues[1][4][0], GameStrings.storyDialogues[1][4][1], 3, 1);
                    stepIndex = 7;
                    return;

                case 5:
                    createActor(GameStrings.storyDialogues[1][5][0], GameStrings.storyDialogues[1][5][1], 1, 0);
                    stepIndex = 6;
                    return;

                case 6:
                    stepIndex = 0;
                    bossDefeated[1] = true;
                    saveGame();
                    enterState((byte) 8, 2, null);
                    return;

                case 7:
                    stepIndex = 0;
                    leaveGame();
                    enterState((byte) 3, 7, null);
                    return;

                // Holding step entered from step 2. While flags2[1] is 0 and no boss has spawned,
                // every call opens pay dialog 1 at 40 and passes its result to answerDialog. Once
                // flags2[1] is 1 the sequence resumes at step 5. If flags2[1] is 0 and bossSpawned
                // is set, nothing happens and stepIndex stays at 99.
                case 99:
                    if (flags2[1] == 0 && !bossSpawned) {
                        if (getInstance().showPayDialog(1, GameStrings.levelDescriptions[1], 40))
                            getInstance().answerDialog(true, 1);
                        else
                            getInstance().answerDialog(false, 1);
                        return;
                    }
                    if (flags2[1] == 1) {
                        stepIndex = 5;
                        return;
                    }
                    break;
            }
        else if (stage == GameStrings.introLineIndices[2])
            switch (stepIndex) {
                case 0:
                    createActor(GameStrings.storyDialogues[2][0][0], GameStrings.storyDialogues[2][0][1], 2, 1);
                    stepIndex++;
                    return;

                case 1:
                    createActor(GameStrings.storyDialogues[2][1][0], GameStrings.storyDialogues[2][1][1], 3, 1);
                    stepIndex++;
                    return;

                case 2:
                    createActor(GameStrings.storyDialogues[2][2][0], GameStrings.storyDialogues[2][2][1], 1, 0);
                    stepIndex++;
                    return;

                case 3:
                    stepIndex = 0;
                    bossDefeated[2] = true;
                    enterState((byte) 8, 2, null);
                    return;
            }
        else if (stage == GameStrings.introLineIndices[3])
            switch (stepIndex) {
                case 0:
                    createActor(GameStrings.storyDialogues[3][0][0], GameStrings.storyDialogues[3][0][1], 2, 1);
                    stepIndex++;
                    return;

                case 1:
                    createActor(GameStrings.storyDialogues[3][1][0], GameStrings.storyDialogues[3][1][1], 1, 0);
                    stepIndex++;
                    return;

                // Step 2 ends the sequence, so steps 3 to 5 are not reached by counting up from
                // it.
                case 2:
                    stepIndex = 0;
                    bossDefeated[3] = true;
                    enterState((byte) 8, 2, null);
                    return;

                case 3:
                    createActor(GameStrings.storyDialogues[3][2][0], GameStrings.storyDialogues[3][2][1], 0, 0);
                    stepIndex++;
                    return;

                case 4:
                    createActor(GameStrings.storyDialogues[3][3][0], GameStrings.storyDialogues[3][3][1], 1, 0);
                    stepIndex++;
                    return;

                case 5:
                    stepIndex = 0;
                    bossDefeated[3] = true;
                    enterState((byte) 8, 2, null);
                    return;
            }
        else if (stage == GameStrings.introLineIndices[4])
            switch (stepIndex) {
                case 0:
                    createActor(GameStrings.storyDialogues[4][0][0], GameStrings.storyDialogues[4][0][1], 3, 1);
                    stepIndex++;
                    return;

                case 1:
                    createActor(GameStrings.storyDialogues[4][1][0], GameStrings.storyDialogues[4][1][1], 1, 0);
                    stepIndex++;
                    return;

                case 2:
                    stepIndex = 0;
                    bossDefeated[4] = true;
                    enterState((byte) 8, 2, null);
                    return;
            }
        else if (stage == GameStrings.introLineIndices[5])
            switch (stepIndex) {
                case 0:
                    createActor(GameStrings.storyDialogues[5][0][0], GameStrings.storyDialogues[5][0][1], 3, 1);
                    stepIndex++;
                    return;

                case 1:
                    createActor(GameStrings.storyDialogues[5][1][0], GameStrings.storyDialogues[5][1][1], 1, 0);
                    stepIndex++;
                    return;

                case 2:
                    stepIndex = 0;
                    bossDefeated[5] = true;
                    enterState((byte) 8, 2, null);
                    return;
            }
        else if (stage == GameStrings.introLineIndices[6])
            switch (stepIndex) {
                case 0:
                    createActor(GameStrings.storyDialogues[6][0][0], GameStrings.storyDialogues[6][0][1], 0, 1);
                    stepIndex++;
                    return;

                case 1:
                    createActor(GameStrings.storyDialogues[6][1][0], GameStrings.storyDialogues[6][1][1], 1, 0);
                    stepIndex++;
                    return;

                case 2:
                    createActor(GameStrings.storyDialogues[6][2][0], GameStrings.storyDialogues[6][2][1], 0, 0);
                    stepIndex++;
                    return;

                case 3:
                    createActor(GameStrings.storyDialogues[6][3][0], GameStrings.storyDialogues[6][3][1], 1, 0);
                    stepIndex++;
                    return;

                case 4:
                    stepIndex = 0;
                    bossDefeated[6] = true;
                    enterState((byte) 8, 2, null);
                    return;
            }
        else if (stage == GameStrings.introLineIndices[7])
            switch (stepIndex) {
                case 0:
                    createActor(GameStrings.storyDialogues[7][0][0], GameStrings.storyDialogues[7][0][1], 3, 1);
                    stepIndex++;
                    return;

                case 1:
                    createActor(GameStrings.storyDialogues[7][1][0], GameStrings.storyDialogues[7][1][1], 1, 0);
                    stepIndex++;
                    return;

                case 2:
                    bossDefeated[7] = true;
                    enterState((byte) 8, 2, null);
                    return;

                case 3:
                    createActor(GameStrings.storyDialogues[7][2][0], GameStrings.storyDialogues[7][2][1], 0, 0);
                    stepIndex++;
                    return;

                case 4:
                    createActor(GameStrings.storyDialogues[7][3][0], GameStrings.storyDialogues[7][3][1], 1, 0);
                    stepIndex++;
                    return;

                case 5:
                    stepIndex = 0;
                    bossDefeated[7] = true;
                    enterState((byte) 8, 2, null);
                    return;
            }
        else if (stage == GameStrings.introLineIndices[8])
            switch (stepIndex) {
                case 0:
                    createActor(GameStrings.storyDialogues[8][0][0], GameStrings.storyDialogues[8][0][1], 3, 1);
                    stepIndex++;
                    return;

                case 1:
                    createActor(GameStrings.storyDialogues[8][1][0], GameStrings.storyDialogues[8][1][1], 1, 0);
                    stepIndex++;
                    return;

                case 2:
                    stepIndex = 0;
                    bossDefeated[8] = true;
                    enterState((byte) 8, 2, null);
                    return;

                case 3:
                    createActor(GameStrings.storyDialogues[8][2][0], GameStrings.storyDialogues[8][2][1], 0, 0);
                    stepIndex++;
                    return;

                case 4:
                    createActor(GameStrings.storyDialogues[8][3][0], GameStrings.storyDialogues[8][3][1], 1, 0);
                    stepIndex++;
                    return;

                case 5:
                    stepIndex = 0;
                    bossDefeated[8] = true;
                    enterState((byte) 8, 2, null);
                    return;
            }
        return;
    }

    /**
     * Leaves for state 13 only on input 64; any other input is ignored.
     */
    private void updateReturnToStatus() {
        if (isPressed(64))
            enterState((byte) 13, 7, null);
    }

    /**
     * Leaves for state 12 only on input 64; any other input is ignored.
     */
    private void updateReturnToMainMenu() {
        if (isPressed(64))
            enterState((byte) 12, 2, null);
    }

    // Handles input on the three-tab equipment shop screen.
    private void updateShop() {
        // The recharge prompt takes priority. Input 64 dismisses it. Input 176 dismisses it and
        // opens pay dialog 4 at 20 when flags2[1] is 1 and flags2[4] is 0. With any other input,
        // the normal tab handling below still runs in the same frame.
        if (askRecharge) {
            if (isPressed(64)) {
                askRecharge = false;
                return;
            }
            if (isPressed(176)) {
                askRecharge = false;
                if (flags2[1] == 1) {
                    if (flags2[4] == 0)
                        if (getInstance().showPayDialog(4, GameStrings.levelDescriptions[4], 20))
                            getInstance().answerDialog(true, 4);
                        else
                            getInstance().answerDialog(false, 4);
                } else {
                    showMessage("\u91D1\u94B1\u4E0D\u8DB3", 0);
                }
                return;
            }
        }
        // Prices come from a different table per tab: mapLayouts[i][1] for tab 0, shopTable[i][3]
        // for tab 1 and weaponStats[i][3] for tab 2. Each tab is in exactly one mode at a time:
        // buying, confirming an equip, or browsing.
        switch (equipTab) {
            case 0:
                // This tab has no cancel inside buying mode. Input 64 reaches the cancel branch
                // after the switch, which clears buying.
                if (buying) {
                    if (isPressed(176)) {
                        // Gold is not checked again here; this step relies on the affordability
                        // check made when buying was set.
                        gold -= GameData.mapLayouts[shopIndexA][1];
                        ownedA[shopIndexA] = true;
                        boughtA[shopIndexA] = true;
                        selectSingle(boughtA, shopIndexA);
                        equippedIndices[0] = shopIndexA;
                        showMessage("\u8D2D\u4E70\u6210\u529F", 0);
                        buying = false;
                        saveGame();
                        return;
                    }
                    break;
                }
                if (confirmEquip) {
                    if (isPressed(176)) {
                        selectSingle(boughtA, shopIndexA);
                        boughtA[shopIndexA] = true;
                        equippedIndices[0] = shopIndexA;
                        confirmEquip = false;
                        saveGame();
                        return;
                    }
                    if (isPressed(64)) {
                        confirmEquip = false;
                        return;
                    }
                    break;
                }
                if (isPressed(513)) {
                    --shopIndexA;
                    if (shopIndexA < 0)
                        shopIndexA = 10;
                    direction = 0;
                    animStep = 0;
                } else if (isPressed(1026)) {
                    // The selection wraps over 11 entries: 10 moves to 0, and -1 moves to 10.
                    // direction records which way it moved and animStep restarts from 0.
                    shopIndexA = (byte) ((shopIndexA + 1) % 11);
                    direction = 1;
                    animStep = 0;
                }
                // Acting on an entry needs input 144 and a visible entry. An entry that is owned
                // and equipped is ignored; one that is owned but not equipped asks for equip
                // confirmation. Entry 0 is never bought with gold; it opens pay dialog 6 while
                // flags2[6] is 0. Other entries move to buying only when input 176 is pressed in
                // the same frame. If gold is short and flags2[1] is 1, the recharge prompt opens
                // only while flags2[4] is 0.
                if (isPressed(144) && availableA[shopIndexA])
                    if (ownedA[shopIndexA]) {
                        if (boughtA[shopIndexA])
                            break;
                        confirmEquip = true;
                    } else if (shopIndexA == 0) {
                        if (flags2[6] == 0)
                            if (getInstance().showPayDialog(6, GameStrings.levelDescriptions[6], 40))
                                getInstance().answerDialog(true, 6);
                            else
                                getInstance().answerDialog(false, 6);
                    } else if (gold >= GameData.mapLayouts[shopIndexA][1]) {
                        if (isPressed(176))
                            buying = true;
                    } else if (flags2[1] == 1) {
                        if (flags2[4] == 0)
                            askRecharge = true;
                    } else {
                        showMessage("\u91D1\u94B1\u4E0D\u8DB3", 0);
                    }
                break;

            case 1:
                if (buying) {
                    if (isPressed(64)) {
                        buying = false;
                        return;
                    }
                    if (isPressed(176)) {
                        gold -= GameData.shopTable[armorIndex][3];
                        armorBought[armorIndex] = true;
                        armorEquipped[armorIndex] = true;
                        showMessage("\u8D2D\u4E70\u6210\u529F", 0);
                        selectSingle(armorEquipped, armorIndex);
                        equippedIndices[1] = armorIndex;
                        saveGame();
                        buying = false;
                        return;
                    }
                    break;
                }
                if (confirmEquip) {
                    if (isPressed(64)) {
                        confirmEquip = false;
                        return;
                    }
                    if (isPressed(176)) {
                        selectSingle(armorEquipped, armorIndex);
                        equippedIndices[1] = armorIndex;
                        armorEquipped[armorIndex] = true;
                        confirmEquip = false;
                        saveGame();
                        return;
                    }
                    break;
                }
                if (isPressed(513)) {
                    --armorIndex;
                    if (armorIndex < 0)
                        armorIndex = 10;
                    direction = 0;
                    animStep = 0;
                } else if (isPressed(1026)) {
                    armorIndex = (byte) ((armorIndex + 1) % 11);
                    direction = 1;
                    animStep = 0;
                }
                if (isPressed(64)) {
                    confirmEquip = false;
                    break;
                }
                if (isPressed(144) && armorRevealed[armorIndex])
                    if (armorBought[armorIndex]) {
                        if (armorEquipped[armorIndex])
                            break;
                        confirmEquip = true;
                    } else if (armorIndex == 0) {
                        if (flags2[6] == 0)
                            if (getInstance().showPayDialog(6, GameStrings.levelDescriptions[6], 40))
                                getInstance().answerDialog(true, 6);
                            else
                                getInstance().answerDialog(false, 6);
                    } else if (gold >= GameData.shopTable[armorIndex][3]) {
                        if (isPressed(176))
                            buying = true;
                    } else if (flags2[1] == 1) {
                        if (flags2[4] == 0)
                            if (getInstance().showPayDialog(4, GameStrings.levelDescriptions[4], 20))
                                getInstance().answerDialog(true, 4);
                            else
                                getInstance().answerDialog(false, 4);
                    } else if (flags2[1] == 1) {
                        if (flags2[4] == 0)
                            askRecharge = true;
                    } else {
                        showMessage("\u91D1\u94B1\u4E0D\u8DB3", 0);
                    }
                break;

            case 2:
                if (buying) {
                    if (isPressed(64)) {
                        buying = false;
                        return;
                    }
                    if (isPressed(176)) {
                        gold -= GameData.weaponStats[itemIndex][3];
                        // Tab 2 keeps ownership in enemyAlive, visibility in armorOwned and the
                        // equipped mark in boughtC, so those arrays must be kept in step for this
                        // tab.
                        enemyAlive[itemIndex] = true;
                        selectSingle(boughtC, itemIndex);
                        boughtC[itemIndex] = true;
                        equippedIndices[2] = itemIndex;
                        showMessage("\u8D2D\u4E70\u6210\u529F", 0);
                        buying = false;
                        saveGame();
                        return;
                    }
                    break;
                }
                if (confirmEquip) {
                    if (isPressed(64)) {
                        confirmEquip = false;
                        return;
                    }
                    if (isPressed(176)) {
                        selectSingle(boughtC, itemIndex);
                        equippedIndices[2] = itemIndex;
                        confirmEquip = false;
                        saveGame();
                        return;
                    }
                    break;
                }
                if (isPressed(513)) {
                    --itemIndex;
                    if (itemIndex < 0)
                        itemIndex = 5;
                    direction = 0;
                    animStep = 0;
                } else if (isPressed(1026)) {
                    // Tab 2 wraps over 6 entries: 5 moves to 0, and -1 moves to 5.
                    itemIndex = (byte) ((itemIndex + 1) % 6);
                    direction = 1;
                    animStep = 0;
                }
                if (isPressed(144) && armorOwned[itemIndex])
                    if (enemyAlive[itemIndex]) {
                        if (boughtC[itemIndex])
                            break;
                        confirmEquip = true;
                    } else if (itemIndex == 0) {
                        if (flags2[6] == 0)
                            if (getInstance().showPayDialog(6, GameStrings.levelDescriptions[6], 40))
                                getInstance().answerDialog(true, 6);
                            else
                                getInstance().answerDialog(false, 6);
                    } else if (gold >= GameData.weaponStats[itemIndex][3]) {
                        if (isPressed(176))
                            buying = true;
                    } else if (flags2[1] == 1) {
                        if (flags2[4] == 0)
                            askRecharge = true;
                    } else {
                        showMessage("\u91D1\u94B1\u4E0D\u8DB3", 0);
                    }
                break;
        }
        // Switching tabs is blocked while a purchase or equip prompt is open. Any switch resets
        // all three list indices to 0, so every tab reopens at its first entry.
        if (isPressed(260) && !buying && !confirmEquip) {
            --equipTab;
            if (equipTab < 0)
                equipTab = 2;
            shopIndexA = 0;
            armorIndex = 0;
            itemIndex = 0;
        } else if (isPressed(2056) && !buying && !confirmEquip) {
            // The tab index wraps over 3 tabs: 2 moves to 0, and below 0 moves to 2.
            equipTab = (byte) ((equipTab + 1) % 3);
            shopIndexA = 0;
            armorIndex = 0;
            itemIndex = 0;
        } else if (isPressed(64)) {
            if (buying || confirmEquip) {
                if (isPressed(64)) {
                    buying = false;
                    confirmEquip = false;
                }
            } else {
                enterState((byte) 17, 6, null);
                shopIndexA = 0;
                armorIndex = 0;
                itemIndex = 0;
            }
        } else if (isPressed(32)) {
            saveGame();
            shopIndexA = 0;
            armorIndex = 0;
            itemIndex = 0;
            enterState((byte) 8, 7, null);
        }
    }

    /**
     * Paints one frame. Only the first matching base layer is drawn, in this order: loading bar,
     * pause screen, save dialog, then the scene chosen by lastScene. The overlays below are drawn
     * afterwards unless hidden is set.
     */
    private void paintScene(Graphics g) {
        g.setFont(textFont);
        if (fadingIn) {
            try {
                drawLoadingBar(g);
            } catch (Exception e) {
                e.printStackTrace();
                e.toString();
            }
        } else if (hidden) {
            fillBackground(g, 0);
            fillTranslucentRect(g, 0, 0, 240, 320);
            g.setColor(0xffffff);
            // Centring uses (240 - width) >> 1, since minus binds tighter than the shift. A
            // 48-pixel-wide string starts at x 96.
            g.drawString("\u6682\u505c", 240 - g.getFont()
                    .stringWidth("\u6682\u505c") >> 1, 160, 20);
            drawCornerKey(g, 237, 315);
        } else if (refreshNeeded) {
            drawWorld(g);
            drawSaveDialog(g);
        } else {
            // The first queued audio record's name is shown only when nothing is selected
            // (selectedItem2 is -1) and no dialog is already open.
            if (!audio.isEmpty() && selectedItem2 == -1 && !inDialog)
                showDialog(((Record) audio.get(0)).name);
            switch (lastScene) {
                case 1: // '\001'
                    drawIntroScroll(g);
                    break;

                case 2: // '\002'
                    fillBackground(g, 0);
                    g.setColor(0xffffff);
                    g.drawString("\u662F\u5426\u5F00\u542F\u58F0\u97F3?", 240 - g.getFont().stringWidth("\u662F\u5426\u5F00\u542F\u58F0\u97F3\uFF1F") >> 1, 160, 20);
                    drawSoftKeys(g, true, true);
                    break;

                case 3: // '\003'
                    try {
                        drawTitle(g);
                    } catch (Exception e) {
                        e.printStackTrace();
                        e.toString();
                    }
                    break;

                case 4: // '\004'
                case 5: // '\005'
                    fillBackground(g, 0);
                    g.setColor(0);
                    g.drawImage(getSpriteImage(52), 0, 0, 0);
                    // Paged text is clipped to start at y 40. The clip is then restored to the
                    // full screen so that later drawing is not cut.
                    g.setClip(0, 40, 240, 320);
                    drawPagedText(g, 10, 40, 220, 260, "", true);
                    g.setClip(0, 0, 240, 320);
                    drawCornerKey(g, 237, 315);
                    break;

                case 6: // '\006'
                    drawIntro(g);
                    drawLabel(g, 3, 315);
                    drawCornerKey(g, 237, 315);
                    break;

                case 10: // '\n'
                    blackout = false;
                    fillBackground(g, 0);
                    drawString(g, "\u6309\u786E\u8BA4\u952E\u7EE7\u7EED", 240 - g.getFont().stringWidth("\u6309\u786E\u8BA4\u952E\u7EE7\u7EED") >> 1, 320 - 2 * lineHeight);
                    drawSoftKeys(g, true, false);
                    break;

                case 7: // '\007'
                    drawMenu(g);
                    break;

                case 12: // '\f'
                    drawWorld(g);
                    drawMainMenu(g);
                    break;

                case 13: // '\r'
                    drawStatusScreen(g);
                    break;

                case 14: // '\016'
                    drawWorld(g);
                    // updateGame is called from painting, so game logic advances once per painted
                    // frame in scenes 14 and 8. Scene 14 updates after drawing the world; scene 8
                    // updates before it.
                    updateGame();
                    drawShop(g);
                    break;

                case 8: // '\b'
                    updateGame();
                    drawWorld(g);
                    if (busy) {
                        // The fade colour is ARGB with fadeAlpha in the top byte and black RGB.
                        // The shift keeps only the low 8 bits of fadeAlpha, so it must stay within
                        // 0 to 255: 100 gives 0x64000000, but 260 wraps to 0x04000000. Nothing
                        // here clamps the 10-per-frame change.
                        int alpha = 0;
                        alpha |= fadeAlpha << 24;
                        fillAlphaRect(g, 0, 0, 240, 320, alpha);
                        if (fadeDirection == 0) {
                            fadeAlpha += 10;
                        } else if (fadeDirection == 1) {
                            fadeAlpha -= 10;
                        }
                    }
                    if (flashing) {
                        drawToast(g);
                    }
                    break;

                case 15: // '\017'
                    drawWorld(g);
                    drawExitConfirm(g);
                    break;

                case 18: // '\022'
                    drawBanner(g);
                    break;

                case 16: // '\020'
                    if (stage == 0)
                        drawWorld(g);
                    if (showRow)
                        drawBanner(g);
                    if (hintPending)
                        drawEquipPage(g);
                    drawPageOverlay(g);
                    break;

                case 17: // '\021'
                    drawUpgradeScreen(g);
                    break;

                case 99: // 'c'
                    drawScreen(g);
                    break;

                case 24: // '\030'
                    drawWorld(g);
                    break;

                case 50: // '2'
                    drawIntroScreen(g);
                    break;

                // Scenes 11 and 19 draw no base layer, only the overlays that follow.
                case 11: // '\013'
                case 19: // '\023'
                default:
                    break;

                case 20: // '\024'
                    drawPageSelect(g);
                    break;

                case 23: // '\027'
                    drawStory(g, 1);
                    break;

                case 21: // '\025'
                    drawStatsPage(g);
                    break;

                case 22: // '\026'
                    drawEquipPage(g);
                    break;
            }
        }
        // Overlays are drawn in this order, so later ones cover earlier ones. The lock screen,
        // message box, dialog box, title and dialog sprite are drawn even when hideHud is set.
        if (!hidden) {
            if (!hideHud) {
                if (showBanner) {
                    updateFade();
                    drawFade(g);
                }
                if (blackout && !fadingIn) {
                    g.setColor(0);
                    g.fillRect(0, 0, 240, 320);
                }
                // The letterbox bars move by fadeSpeed toward 100 or 0 and can overshoot by less
                // than one step. With speed 30, they go from 90 to 120. The top bar covers 0 to
                // fadeBars and the bottom bar covers 320 - fadeBars to 320.
                if (fadeIn) {
                    if (fadeBars < 100) {
                        fadeBars += fadeSpeed;
                    }
                } else {
                    if (fadeBars > 0) {
                        fadeBars -= fadeSpeed;
                    }
                }
                g.setColor(0);
                g.fillRect(0, 0, 240, fadeBars);
                g.fillRect(0, 320 - fadeBars, 240, fadeBars);
                if (hasOverlay) {
                    effectSprite.drawAt(g, 120, 160, false, false, false);
                    effectSprite.update();
                }
                if (dialogVisible2) {
                    updateTextScroll();
                    drawDialog(g, false);
                }
                if (showPanelB) {
                    updateCredits();
                    drawCredits(g);
                }
                if (showPanelC) {
                    drawOverlay(g);
                }
                if (showPanelD) {
                    drawWipe(g);
                }
            }
            if (inputLocked) {
                drawLockScreen(g);
            }
            if (buttonsLocked && messageLines != null) {
                // The message box is sized for all lines plus one extra line and 10 pixels, and is
                // centred on y 160. With lineHeight 16 and 2 lines, it is 58 high with its top at
                // 131.
                int boxHeight = lineHeight * (messageLines.length + 1) + 10;
                int boxTop = 160 - boxHeight / 2;
                drawPanel(g, 0, boxTop, 240, boxHeight);
                for (int i = 0; i < messageLines.length; i++) {
                    int lineX = 240 - textFont.stringWidth(messageLines[i]) >> 1;
                    drawString(g, messageLines[i], lineX, boxTop + 5 + i * lineHeight);
                }
                drawLabel(g, 2, (boxTop + boxHeight) - 3);
                drawCornerKey(g, 240, (boxTop + boxHeight) - 2);
            }
            if (inDialog) {
                drawDialogBox(g, 1);
            }
            if (showExtra) {
                drawTitle2(g);
            }
            if (dialogVisible) {
                fillBackground(g, 0);
                dialog.drawAt(g, dialog.offsetX, dialog.offsetY, false, false, false);
                dialog.update();
                animCounter++;
                // The dialog sprite stays visible until it reports finished and animCounter has
                // passed animFrame.
                if (dialog.finished && animCounter > animFrame) {
                    dialogVisible = false;
                }
            }
        }
    }

    /**
     * This uses the MIDP Font constants for a monospace face, plain style and small size.
     */
    public static Font font = Font.getFont(32, 0, 8);
    public static Font textFont;
    public static final int charWidth;
    public static final int lineHeight;
    public static boolean running;
    public static Main game;
    public boolean hidden;
    public static int frameCount;
    public static int timer;
    public static int counter;
    public static boolean loaded;
    public static int stage;
    public static ObjectList audio;
    public static int selectedIndex;
    public static int gold;
    public static boolean[] unlocked;
    public static Image backImage;
    public static Graphics menuGraphics;
    public static Level level;
    public static byte[][] saveSlots;
    public static boolean[] eventFlags;
    public static int fadeAlpha;
    public static boolean busy;
    public static int fadeDirection;
    public static Sprite dialog;
    public static boolean dialogVisible;
    public static int animFrame;
    public static int animCounter;
    public static byte buttonState;
    public static boolean buttonsLocked;
    public static byte equipTab;
    public static byte shopIndexA;
    public static byte armorIndex;
    public static byte itemIndex;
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
    public byte direction;
    /**
     * Holds one equipped index per shop tab: slot 0 for tab 0, slot 1 for tab 1 and slot 2 for tab
     * 2.
     */
    public static int[] equippedIndices;
    public boolean showRow;
    public boolean hintPending;
    public boolean bossSpawned;
    /**
     * Indexed by stage order, in step with the introLineIndices entries.
     */
    public static boolean[] bossDefeated;
    /**
     * The dialogue step within the current stage. The value 99 is the holding step used by the
     * second stage.
     */
    public static byte stepIndex;
    public static boolean refreshNeeded;
    public static boolean hideHud;
    public static boolean askRecharge;
    public static String[] messageLines;
    public static byte lastScene;
    public boolean fadingIn;
    public static boolean dialogVisible2;
    public static int selectedItem2;
    public static boolean showExtra;
    public static boolean inDialog;
    public static boolean inputLocked;
    public static boolean flashing;
    public static boolean showPanelB;
    public static boolean showPanelC;
    public static boolean showBanner;
    public static boolean blackout;
    public static boolean showPanelD;
    /**
     * The height in pixels of each black letterbox bar, moving between 0 and about 100.
     */
    public static int fadeBars;
    public static int fadeSpeed;
    public static boolean hasOverlay;
    public static Sprite effectSprite;
    public static boolean fadeIn;
    /**
     * Entries 1, 4 and 6 gate the pay dialogs in the story and in the shop.
     */
    public static int[] flags2;
}
