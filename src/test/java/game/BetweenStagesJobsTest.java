/*
 * Walks a new game from the stage map through the barracks, skill shop and equipment shop into
 * battle. Along the way it checks that each screen spends gold, raises levels, and refuses or asks
 * as the prices require. Prices come from GameData tables, and gold is set to exactly the price,
 * one short of it or zero, so each check sits on the boundary. Messages are waited for and closed
 * with FIRE, and closeMessage closes any left open so the next test starts clean. The last test
 * deletes the save store and checks that starting the stage writes it again.
 */
package game;

import static game.MidletDriver.*;
import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Method;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.microemu.MIDletBridge;

/**
 * Preparing the next stage: stage map 13 → barracks 18 → skill shop 17 →
 * equipment shop 22 → battle 8, in one running MIDlet (record stores in memory). The tests run
 * in order along that way; each starts on the screen the one before left. Gold and the
 * activation flag are set by reflection; everything else is played with keys. Payments are all
 * answered unpaid by the billing stand-in.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class BetweenStagesJobsTest {

    @BeforeAll
    static void newGameOnTheStageMap() throws Exception {
        // The states pass in this order: 2, where SOFT2 answers the sound question, 3 the main
        // menu, 23 the story and 13 the stage map; each wait allows for loading.
        start();
        waitScene(2, 20000);
        press(SOFT2); // sound off
        waitScene(3, 20000);
        press(FIRE); // new game
        waitScene(23, 15000);
        press(SOFT2); // skip the story
        waitScene(13, 15000);
    }

    @AfterEach
    void closeMessage() {
        // Without this, a test that fails before closing its message would leave it over the next
        // screen.
        if (flag("messageShown")) {
            press(FIRE);
        }
    }

    private static void setGold(int gold) {
        set("unnamed.GameCanvas", "gold", gold);
    }

    /**
     * Reads one cell of a GameData int table; what the row and column mean depends on the table,
     * as each test uses it.
     */
    private static int price(String table, int row, int column) {
        return ((int[][]) get("unnamed.GameData", table))[row][column];
    }

    /** Waits for the queued one-line message, checks its text and closes it with FIRE. */
    private static void expectMessage(String text) {
        waitFor("message " + text, 3000, () -> flag("messageShown"));
        // messageLines holds the wrapped lines; joining them compares the whole text whatever the
        // wrapping.
        assertEquals(text, String.join("", (String[]) field("messageLines")));
        press(FIRE);
        assertFalse(flag("messageShown"));
    }

    /** A static method of a class as the MIDlet sees it. */
    private static Object call(String className, String method, Object... args) throws Exception {
        // Every parameter type is taken as String, so only methods whose parameters are all
        // Strings can be found; with no arguments it finds a no-argument method.
        Class<?>[] types = new Class<?>[args.length];
        java.util.Arrays.fill(types, String.class);
        // The MIDlet's class loader is used, so the call reaches the same classes and record
        // stores as the running game.
        Method m = Class.forName(className, true, MIDletBridge.getCurrentMIDlet().getClass().getClassLoader())
                .getDeclaredMethod(method, types);
        m.setAccessible(true);
        return m.invoke(null, args);
    }

    private static boolean saveExists() throws Exception {
        return (Boolean) call("unnamed.GameCanvas", "hasSaveRecord");
    }

    @Test
    @Order(1)
    void stageMapPicksStagesButOnlyReachedOnesOpen() {
        assertEquals(0, intField("furthestStage"), "a new game has reached stage 0 only");
        // RIGHT selects stage 1. Once the panel reaches slide step 6, SOFT1 must leave gameMode at
        // 13, because stage 1 lies above furthestStage.
        press(RIGHT);
        assertEquals(1, intField("stage"));
        waitFor("the stage panel slides in", 1000, () -> intField("slideStep") == 6);
        press(SOFT1);
        sleep(500);
        assertEquals(13, intField("gameMode"), "stage 1 is above the furthest stage: stays locked");
        // Two LEFT presses go 1 → 0 → 19, wrapping over the 20 stages, and RIGHT wraps back to 0.
        press(LEFT);
        press(LEFT);
        assertEquals(19, intField("stage"), "LEFT wraps from 0 to 19");
        press(RIGHT);
        assertEquals(0, intField("stage"));
        // Stage 0 is open, so SOFT1 goes on to the barracks, state 18.
        press(SOFT1);
        waitScene(18, 15000);
    }

    @Test
    @Order(2)
    void barracksUpgradeSpendsGoldAndRaisesTheLevel() {
        byte[] levels = (byte[]) field("soldierLevels");
        // Row 0 is soldier slot 0 and column 0 its first price; gold equal to it must buy level 1
        // and leave exactly 0.
        int cost = price("soldierUpgradePrices", 0, 0);
        setGold(cost); // exactly the price asked
        assertEquals(0, intField("selectedSoldier"));
        press(FIRE);
        assertTrue(flag("showUpgradePrompt"));
        // FIRE opens the upgrade prompt and SOFT1 confirms it.
        press(SOFT1);
        assertEquals(0, intField("gold"));
        assertEquals(1, levels[0]);
        expectMessage("升级成功");
    }

    @Test
    @Order(3)
    void barracksShortOfGoldChangesNothing() {
        byte[] levels = (byte[]) field("soldierLevels");
        // Slot 0 is now at level 1, so column 1 is its next price. Being one short must bring up
        // 金钱不足 and leave gold, level and screen alone.
        setGold(price("soldierUpgradePrices", 0, 1) - 1); // one short of the price
        press(FIRE);
        press(SOFT1);
        expectMessage("金钱不足");
        assertEquals(price("soldierUpgradePrices", 0, 1) - 1, intField("gold"));
        assertEquals(1, levels[0]);
        assertEquals(18, intField("lastScene"));
    }

    @Test
    @Order(4)
    void activatedShortOfGoldOffersGoldAndUnpaidBuysNothing() {
        int[] purchases = (int[]) field("keyHistory");
        byte[] levels = (byte[]) field("soldierLevels");
        // keyHistory[1] marks the activation (pay item 1); the finally block clears it so later
        // tests see an unactivated game.
        purchases[1] = 1; // the full game is activated
        try {
            setGold(0);
            press(FIRE);
            press(SOFT1);
            assertTrue(flag("askRecharge"), "\"金钱不足,是否购买?\" instead of the message");
            assertFalse(flag("messageShown"));
            // The refused charge must leave keyHistory[4], the gold pack, at 0, and must show no
            // message.
            press(SOFT1); // yes, buy gold: the charge is answered unpaid
            assertFalse(flag("askRecharge"));
            assertEquals(0, intField("gold"));
            assertEquals(0, purchases[4]);
            assertEquals(1, levels[0]);
            assertFalse(flag("messageShown"));
        } finally {
            purchases[1] = 0;
        }
    }

    @Test
    @Order(5)
    void skillShopUpgradesTheChosenSkill() {
        // SOFT1 moves on from the barracks to the skill shop, state 17.
        press(SOFT1);
        waitScene(17, 15000);
        byte[] skills = (byte[]) field("skillLevels");
        press(RIGHT);
        assertEquals(1, intField("selectedSkill"));
        // Gold equals the price read for the selected skill's next level, so confirming must leave
        // exactly 0 and raise only skillLevels[1].
        setGold(price("skill2Stats", 1, 3)); // level 2 of skill 1
        press(FIRE);
        assertTrue(flag("buyMode"), "\"需要金钱N是否升级?\"");
        press(SOFT1);
        assertFalse(flag("buyMode"));
        assertEquals(0, intField("gold"));
        assertArrayEquals(new byte[] {0, 1, 0}, skills);
    }

    @Test
    @Order(6)
    void equipmentShopBuysAndEquipsThenEquipsAnOwnedItem() {
        // SOFT1 moves on to the equipment shop, state 22. Its tabs are 0 weapons, 1 shields and 2
        // rings, and DOWN and UP step through them with wrapping.
        press(SOFT1);
        waitScene(22, 15000);
        press(DOWN);
        assertEquals(1, intField("equipTab"));
        press(UP);
        press(UP);
        assertEquals(2, intField("equipTab"), "UP wraps from the first tab to the last");
        press(DOWN);
        assertEquals(0, intField("equipTab"));

        boolean[] revealed = (boolean[]) field("swordRevealed");
        set("unnamed.GameCanvas", "playerLevel", 3); // level 3 reached
        expectMessage("已开启新装备");
        assertTrue(revealed[2], "level 3 reveals weapon 2");
        assertFalse(revealed[3], "weapon 3 waits for level 5");
        // Having 5 gold over the price leaves exactly 5 after buying, which later also shows that
        // re-equipping weapon 1 costs nothing.
        setGold(price("swordStats", 2, 1) + 5);
        press(RIGHT);
        press(RIGHT);
        assertEquals(2, intField("swordIndex"));
        press(FIRE);
        assertTrue(flag("buying"), "\"是否购买并装备?\"");
        press(FIRE);
        expectMessage("购买成功");
        assertEquals(5, intField("gold"));
        assertTrue(((boolean[]) field("swordOwned"))[2]);
        // equippedLevels[0] holds the equipped weapon's row: 2 after buying, then 1 after
        // re-equipping the default.
        assertEquals(2, ((int[]) field("equippedLevels"))[0], "bought and equipped");

        press(LEFT); // weapon 1: owned, no longer equipped
        press(FIRE);
        assertTrue(flag("confirmEquip"), "\"是否装备?\"");
        press(FIRE);
        assertFalse(flag("confirmEquip"));
        assertEquals(1, ((int[]) field("equippedLevels"))[0]);
        assertEquals(5, intField("gold"), "equipping is free");
    }

    @Test
    @Order(7)
    void paidSetAnsweredUnpaidStaysUnowned() {
        press(DOWN); // shields; item 0 is the paid set
        assertEquals(0, intField("shieldIndex"));
        press(FIRE);
        // FIRE on row 0 asks for pay item 6, the premium set. Once refused, the shield stays
        // unowned, keyHistory[6] stays 0, the default shield (row 1) stays equipped and the shop
        // stays open.
        assertFalse(((boolean[]) field("shieldOwned"))[0]);
        assertEquals(0, ((int[]) field("keyHistory"))[6]);
        assertEquals(1, ((int[]) field("equippedLevels"))[1]);
        assertEquals(22, intField("lastScene"));
    }

    @Test
    @Order(8)
    void leftSoftSavesAndStartsTheStage() throws Exception {
        // Deleting the store first means the later check can pass only if leaving the shop writes
        // a new save.
        call("javax.microedition.rms.RecordStore", "deleteRecordStore", (String) field("SAVE_STORE"));
        assertFalse(saveExists());
        // The old hero object is kept so the test can tell that setting up the stage builds a new
        // one.
        Object heroBefore = field("player");
        press(SOFT1);
        waitFor("the battle", 20000, () -> intField("lastScene") == 8);
        assertTrue(saveExists(), "saved on the way to battle");
        assertEquals(0, intField("stage"));
        assertNotNull(field("player"));
        assertNotSame(heroBefore, field("player"), "the stage was set up with a new hero");
    }
}
