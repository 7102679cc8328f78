/*
 * Drives one running MIDlet with key presses and reflection. It checks a story stage whose
 * activation is refused, then movement, summoning, skills, menus, the paid shop and soldier blows
 * inside the stage-0 battle. The helpers press, waitScene, field, intOf, setOn, actors and spawn
 * are statically imported from MidletDriver and Play. All tests share one game, so the order fixed
 * by @Order matters: each relies on the screen and hero the one before left. Tests that move the
 * hero or change its stats put them back at their end or in a finally block.
 */
package game;

import static game.MidletDriver.*;
import static game.Play.*;
import static org.junit.jupiter.api.Assertions.*;

import java.lang.invoke.MethodHandles;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.microemu.MIDletBridge;

/**
 * Playing a stage and the activation gate, through one running MIDlet.
 * Test 0 draws a story portrait's first wipe frame from the main menu. Test 1 plays the story stage
 * from a new game and ends in the main menu; test 2 continues to the stage-0 battle, where tests
 * 3-10 run and each ends in the battle (state 8).
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class BattleJobsTest {

    /**
     * Boots the emulator and stops on the main menu, where tests 0 and 1 begin.
     */
    @BeforeAll
    static void startEmulator() throws Exception {
        startToMainMenu();
    }

    @Test
    @Order(0)
    void storyPortraitWipeOpensEveryStripAtOnce() throws Throwable {
        // A 12-px-high portrait with stripCount 2 gives two strips of 6 rows each. A mutable image
        // starts white, so on the black screen every pixel the wipe draws shows up as white.
        Image portrait = Image.createImage(12, 12); // two 6-px strips, all white
        Image screen = Image.createImage(240, 320);
        Graphics g = screen.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        set("unnamed.GameCanvas", "stripCount", 2); // precondition: a wipe just begun, as showDialog sets it
        set("unnamed.GameCanvas", "transitionMaxY", 6);
        set("unnamed.GameCanvas", "transitionY", 0);
        // drawWipe is private and is looked up through the MIDlet's own class loader, the same one
        // whose static fields set has just written; a class loaded by the test's loader would have
        // separate statics.
        Method wipe = Class.forName("unnamed.GameCanvas", true, MIDletBridge.getCurrentMIDlet().getClass().getClassLoader())
                .getDeclaredMethod("drawWipe", Graphics.class, Image.class, int.class, int.class);
        wipe.setAccessible(true);
        // The method is static, so the handle takes only its arguments: the graphics, the portrait
        // and the top-left corner 0,0.
        MethodHandles.lookup().unreflect(wipe).invoke(g, portrait, 0, 0);
        // Reads rows 0-7 of column 0. With transitionY at 0 each strip reveals only its first row,
        // so rows 0 and 6 are white and row 1 stays black.
        int[] column = new int[8];
        screen.getRGB(column, 0, 1, 0, 0, 1, 8);
        assertEquals(0xFFFFFF, column[0] & 0xFFFFFF, "row 0 of strip 0");
        assertEquals(0, column[1] & 0xFFFFFF, "one row a frame");
        assertEquals(0xFFFFFF, column[6] & 0xFFFFFF, "row 0 of the bottom strip");
    }

    @Test
    @Order(1)
    void storyStageShowsItsLinesAndARefusedActivationEndsInTheMainMenu() {
        // Starts a new game and waits on the stage map; furthestStage is then raised so the story
        // stage can be chosen.
        newGameToStageMap();
        set("unnamed.GameCanvas", "furthestStage", 2); // precondition: stages 0-2 are open
        // Story 1, the activation gate, sits at index 1 of storyStages; pinning it to stage 2 is
        // what lets two RIGHT presses from stage 0 reach it.
        int storyStage = ((int[]) table("GameStrings", "storyStages"))[1];
        assertEquals(2, storyStage);
        press(RIGHT);
        press(RIGHT);
        assertEquals(storyStage, intField("stage"));
        // Gold is read before the battle, so the test can show that a refused activation adds none
        // of the 1500 it offers.
        int gold = intField("gold");
        stageMapToBattle();
        // Waits up to 15 s for state 24 before the dialogs shown so far are read.
        waitScene(24, 15000);

        List<String[]> shown = readDialogs();
        String[][] lines = ((String[][][]) table("GameStrings", "storyDialogues"))[1];
        // lines 0-2, the activation question (answered unpaid by the billing stand-in), then the
        // two "retreat" lines 3-4; line 5 ("援军到了") belongs to the paid branch
        List<String[]> expected = Arrays.asList(lines).subList(0, 5);
        // Checking the count first turns an extra or missing line into one clear failure before
        // the lines are compared one by one.
        assertEquals(expected.size(), shown.size(), "dialogs shown");
        for (int i = 0; i < expected.size(); i++) {
            assertArrayEquals(expected.get(i), shown.get(i), "line " + i);
        }
        // State 3 is the main menu, where BetweenStagesJobsTest also starts its new game. There
        // keyHistory[1] (pay item 1, activation) stays 0, story 1 stays unplayed so it would show
        // again, and gold is unchanged.
        waitScene(3, 15000);
        assertEquals(0, ((int[]) field("keyHistory"))[1], "not activated");
        assertFalse(((boolean[]) field("storyPlayed"))[1], "the story stays unseen");
        assertEquals(gold, intField("gold"), "no activation gold");
    }

    @Test
    @Order(2)
    void continueToTheFirstStageBattle() {
        // One RIGHT must land on menu entry 1, continue, which reopens the stage map, state 13.
        press(RIGHT);
        assertEquals(1, intField("menuCursor"));
        press(FIRE); // continue: back on the furthest stage's map
        waitScene(13, 15000);
        // From stage 2, the furthest stage, two LEFT presses step back to stage 0.
        press(LEFT);
        press(LEFT);
        assertEquals(0, intField("stage"));
        stageMapToBattle();
        // Stage 0 is story 0's stage, so its lines come first and the 提示 tutorial hints come last
        // before the fight.
        List<String[]> shown = playDialogsToBattle();
        assertEquals(((String[][][]) table("GameStrings", "storyDialogues"))[0][0][1], shown.get(0)[1],
                "stage 0 opens with its story");
        assertEquals("提示", shown.get(shown.size() - 1)[0], "and ends with the tutorial hints");
    }

    @Test
    @Order(3)
    void heroWalksLeftAndRight() {
        // Each move key shifts offsetX by 4 px, and 4 and 6 act like LEFT and RIGHT, so the four
        // presses bring the hero back to x.
        Object hero = player();
        int x = intOf(hero, "offsetX");
        press(RIGHT);
        assertEquals(x + 4, intOf(hero, "offsetX"), "RIGHT");
        press(KEY_6);
        assertEquals(x + 8, intOf(hero, "offsetX"), "6");
        press(LEFT);
        assertEquals(x + 4, intOf(hero, "offsetX"), "LEFT");
        press(KEY_4);
        assertEquals(x, intOf(hero, "offsetX"), "4");

        // From 20, three LEFT steps of 4 would reach 8, but the hero must stop at 15.
        setOn(hero, "offsetX", 20);
        for (int i = 0; i < 3; i++) {
            press(LEFT);
        }
        assertEquals(15, intOf(hero, "offsetX"), "stops at the left end of the map");
        // The right limit is mapWidth - 55. Starting 2 px short of it, one RIGHT step of 4 would
        // overshoot to limit + 2, and the hero must instead be pushed back to limit - 10.
        int right = intField("mapWidth") - 55;
        setOn(hero, "offsetX", right - 2);
        for (int i = 0; i < 3 && intOf(hero, "offsetX") == right - 2; i++) {
            press(RIGHT); // until the hero moves: an idle hero's key state may be reset mid-press
        }
        assertEquals(right - 10, intOf(hero, "offsetX"), "pulled back from the right end");
        setOn(hero, "offsetX", x);
    }

    @Test
    @Order(4)
    void heroHitsAnEnemyWithFiveAndFire() {
        Object hero = player();
        // The test then waits up to 30 s for a living enemy to come within reach.
        setOn(hero, "offsetX", 880); // precondition: the hero waits where the enemies come in
        waitFor("an enemy near the hero", 30000, () -> !enemiesNear(hero).isEmpty());
        Object enemy = enemiesNear(hero).get(0);
        int hp = intOf(enemy, "hp");
        // KEY_5 and FIRE alternate so both keys get tried; the loop stops at the first press that
        // lowers the enemy's HP, or after ten presses.
        for (int i = 0; i < 10 && intOf(enemy, "hp") == hp; i++) {
            press(i % 2 == 0 ? KEY_5 : FIRE);
        }
        assertTrue(intOf(enemy, "hp") < hp, "the enemy's HP falls");
        assertTrue(intOf(field("damagePopups"), "size") > 0, "the damage floats up");
        setOn(hero, "offsetX", 150); // back by the own base, away from the fight
    }

    /** Living enemies within 60 px of the hero. */
    static List<Object> enemiesNear(Object hero) {
        // Actor types 11-20 are taken as enemies; in these tests 5-10 are soldiers, 25 the camp
        // and 30 skill 1's projectile.
        List<Object> near = actors(11, 20);
        // An enemy is dropped when its x lies more than 60 px from the hero's, or when its HP is 0
        // or less.
        near.removeIf(enemy -> Math.abs(intOf(enemy, "offsetX") - intOf(hero, "offsetX")) > 60 || intOf(enemy, "hp") <= 0);
        return near;
    }

    @Test
    @Order(5)
    void summonSpendsEnergyAndPutsASoldierOnTheField() {
        // soldierTypeIds[0] is the actor type that KEY_7 summons. soldierStats is indexed by type
        // - 5, and row 0, column 3 of that entry is read as the energy cost.
        int type = ((int[]) field("soldierTypeIds"))[0];
        int cost = ((int[][][]) table("GameData", "soldierStats"))[type - 5][0][3];
        Object hero = player();
        // With rage exactly at the cost, one summon must spend enough that the second KEY_7 is
        // refused.
        setOn(hero, "rage", cost); // precondition: energy for exactly one soldier
        int soldiers = actors(5, 10).size();
        press(KEY_7);
        assertEquals(soldiers + 1, actors(5, 10).size(), "a soldier comes out");
        assertTrue(actors(type, type).size() > 0, "of slot 0's type");
        assertTrue(intOf(hero, "rage") < cost, "its energy is spent");
        press(KEY_7);
        assertEquals(soldiers + 1, actors(5, 10).size(), "no second soldier without energy");
    }

    @Test
    @Order(6)
    void skillsSpendManaAndWaitForTheirCoolDown() {
        Object hero = player();
        byte[] skillLevels = (byte[]) field("skillLevels");
        String[] tables = { "skill1Stats", "skill2Stats", "skill3Stats" }; // skills 1, 2, 3
        String[] running = { "skill1Cooling", "skill2Cooling", "skill3Cooling" };
        for (int k = 0; k < 3; k++) {
            // Column 2 of each skill table, at the skill's current level, is read as its mana
            // cost.
            int cost = ((int[][]) table("GameData", tables[k]))[skillLevels[k]][2];
            int mana = intOf(hero, "maxMana");
            setOn(hero, "mana", mana); // precondition: full mana
            setOn(hero, "rage", 0);
            // '1' + k presses keys 1, 2 and 3 in turn.
            press('1' + k);
            assertEquals(mana - cost, intOf(hero, "mana"), "skill " + (k + 1) + " costs its mana");
            assertTrue(flag(running[k]), "skill " + (k + 1) + " cools down");
            // Mana is refilled, so an unchanged value after the second press shows that the
            // cool-down refused the cast, not a lack of mana.
            setOn(hero, "mana", mana);
            press('1' + k);
            assertEquals(mana, intOf(hero, "mana"), "no second cast while it cools down");
            // Skill 1 must put a projectile (type 30) on the field within 3 s; skill 2 must lift
            // rage above the 0 set before its cast.
            if (k == 0) {
                waitFor("the projectile", 3000, () -> !actors(30, 30).isEmpty());
            } else if (k == 1) {
                assertTrue(intOf(hero, "rage") > 0, "skill 2 restores energy");
            }
        }
        // All three cool-downs must end, leaving the skills ready for the next test.
        waitFor("the cool-downs end", 30000, () -> !flag(running[0]) && !flag(running[1]) && !flag(running[2]));
    }

    @Test
    @Order(7)
    void eachSkillHitAppliesItsOwnLevelsFactorOnce() throws Throwable {
        Object hero = player();
        byte[] skillLevels = (byte[]) field("skillLevels");
        // With attack at 1000, a skill hit is 1000 * factor / 10 = 100 * factor before the 80-100
        // percent roll, which gives the range factor * 80 to factor * 100; a factor of 15, say,
        // allows 1200-1500.
        int attack = intOf(hero, "attack");
        skillLevels[0] = 4; // precondition: skill 1 at its top level, skill 3 at its first
        setOn(hero, "attack", 1000);
        press(RIGHT); // face the enemy
        // The enemy is spawned 30 px ahead at the hero's height with a million HP, so no hit kills
        // it.
        Object enemy = spawn(11, intOf(hero, "offsetX") + 30, intOf(hero, "offsetY"));
        setOn(enemy, "hp", 1000000);
        try {
            int[] factor = { ((int[][]) table("GameData", "skill1Stats"))[4][0],
                    ((int[][]) table("GameData", "skill3Stats"))[0][0] }; // skills 1 and 3, in tenths
            for (int k = 0; k < 2; k++) {
                setOn(hero, "mana", intOf(hero, "maxMana"));
                // Round k 0 presses key 1 (skill 1) and round k 1 presses key 3 (skill 3); mana is
                // refilled before each so the cost never blocks a cast.
                List<Integer> hits = hitsShownAfter(k == 0 ? '1' : '3');
                assertFalse(hits.isEmpty(), "skill " + (2 * k + 1) + " hits the enemy");
                for (int damage : hits) {
                    // attack * factor / 10, then 80-100 percent
                    assertTrue(damage >= factor[k] * 80 && damage <= factor[k] * 100,
                            "skill " + (2 * k + 1) + " dealt " + damage);
                }
            }
        } finally {
            // Level, attack and the spawned enemy are undone even when an assertion fails, because
            // later tests play on in this battle.
            skillLevels[0] = 0;
            setOn(hero, "attack", attack);
            setOn(enemy, "offsetX", -1); // past the left edge: the game removes it
        }
    }

    /** Presses the key and collects the damage numbers (crits left out) shown in the next 1.5 s. */
    private static List<Integer> hitsShownAfter(int key) {
        press(key);
        // A popup stays listed over many polls, so an identity set counts each object once; an
        // equals-based set would merge two hits of the same amount.
        Set<Object> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        List<Integer> hits = new ArrayList<>();
        // Polls every 10 ms for 1.5 s; crits are skipped so that only normal hits are held against
        // the range.
        for (long end = System.currentTimeMillis() + 1500; System.currentTimeMillis() < end; sleep(10)) {
            for (Object particle : listed("damagePopups")) {
                if (seen.add(particle) && !(Boolean) of(particle, "crit")) {
                    hits.add(intOf(particle, "amount"));
                }
            }
        }
        return hits;
    }

    @Test
    @Order(8)
    void systemMenuAndStatusPageOpenAndClose() {
        // SOFT1 opens the system menu (state 12) with its cursor on entry 0. Each SOFT2 then goes
        // back one screen, from the status page (21) to the menu and from the menu to the battle.
        press(SOFT1);
        waitScene(12, 5000);
        assertEquals(0, intField("systemMenuCursor"));
        press(DOWN);
        press(FIRE); // entry 1: status
        waitScene(21, 5000);
        press(SOFT2);
        waitScene(12, 5000);
        press(SOFT2);
        waitScene(8, 5000);
    }

    @Test
    @Order(9)
    void refusedPaidItemsChangeNothing() {
        // SOFT2 opens the paid shop, state 20, and its cursor, the counter field, starts on row 0.
        int gold = intField("gold");
        int[] bought = ((int[]) field("keyHistory")).clone();
        press(SOFT2);
        waitScene(20, 5000);
        // FIRE on each of the four rows asks for a payment that is refused. Gold, keyHistory, both
        // double flags and level 1 must all stay as they were, and DOWN moves to the next row.
        for (int entry = 0; entry < 4; entry++) {
            assertEquals(entry, intField("counter"));
            press(FIRE);
            assertEquals(20, intField("lastScene"), "the shop stays open");
            assertEquals(gold, intField("gold"));
            assertArrayEquals(bought, (int[]) field("keyHistory"));
            assertFalse(flag("hasBoughtSecond"));
            assertFalse(flag("hasBoughtThird"));
            assertEquals(1, intField("playerLevel"));
            press(DOWN);
        }
        press(SOFT2);
        waitScene(8, 5000);
    }

    @Test
    @Order(10)
    void soldierAtTheEnemyCampStrikesTheEnemyInFrontOfIt() throws Throwable {
        // The camp is the first type-25 actor; the spawns below are placed from its x and the
        // hero's y.
        Object camp = actors(25, 25).get(0);
        int x = intOf(camp, "offsetX"), y = intOf(player(), "offsetY");
        spawn(11, x - 400, y); // precondition: an enemy elsewhere on the field, listed first
        Object inFront = spawn(11, x - 30, y);
        int hp = intOf(inFront, "hp");
        spawn(5, x - 40, y); // in contact with the camp and the enemy
        // The blow must land on the enemy 30 px ahead even though the one 400 px back was spawned
        // first.
        waitFor("the soldier's blow", 5000, () -> intOf(inFront, "hp") < hp);
    }
}
