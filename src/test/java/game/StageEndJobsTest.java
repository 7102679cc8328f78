package game;

import static game.MidletDriver.*;
import static game.Play.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Finishing a stage: a level-up, a boss's reward, a lost, a won and a replayed stage 0, through one
 * running MIDlet. It starts in the stage-0 battle; tests 1 and 2 end there, tests 3-5 on the stage map.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class StageEndJobsTest {

    @BeforeAll
    static void startTheFirstBattle() throws Exception {
        // No --rms option here, so the saves go to the emulator's default store.
        startToMainMenu();
        newGameToStageMap();
        stageMapToBattle();
        playDialogsToBattle();
    }

    /**
     * Precondition for a short fight: a hero that cannot die and kills with one blow, and
     * enemies and coins worth no gold, so only the stage reward moves the gold.
     */
    private static void strongHero() {
        Object hero = player();
        setOn(hero, "hp", 100000);
        setOn(hero, "attack", 100000);
        for (Object actor : actors()) {
            int type = intOf(actor, "typeId");
            // Types 11 to 20 and 34 carry coinValue. Zeroing it keeps kills and pickups from
            // adding gold.
            if (type >= 11 && type <= 20 || type == 34) {
                setOn(actor, "coinValue", 0);
            }
        }
    }

    /** Attacks (5) until the actor is dead. */
    private static void attackUntilDead(Object enemy, String what) {
        // At most 40 blows. strongHero runs before each one, so actors that came in meanwhile are
        // covered too.
        for (int i = 0; i < 40 && intOf(enemy, "hp") > 0; i++) {
            strongHero();
            press(KEY_5);
        }
        assertTrue(intOf(enemy, "hp") <= 0, what + " dies");
    }

    /**
     * Walks the hero up to the enemy base and kills it, then the boss that comes (stage 0 is a boss
     * stage), until the stage-end panel shows. Returns the dialogs shown when the base fell.
     */
    private static List<String[]> winBossStage() {
        Object hero = player();
        // mapWidth - 80 puts the hero within reach of the base.
        setOn(hero, "offsetX", intField("mapWidth") - 80); // precondition: walked up to the enemy base
        attackUntilDead(actors(25, 25).get(0), "the enemy base");
        List<String[]> story = playDialogsToBattle();
        // With the base down but the boss alive, the battle (8) goes on.
        assertEquals(8, intField("lastScene"), "no win without the boss");
        int bossType = ((byte[]) table("GameData", "bossTypes"))[0];
        Object boss = actors(bossType, bossType).get(0);
        // 40 px to the boss's left, within reach of a blow.
        setOn(hero, "offsetX", intOf(boss, "offsetX") - 40);
        attackUntilDead(boss, "the boss");
        waitScene(14, 15000);
        return story;
    }

    @Test
    @Order(1)
    void enoughExperienceRaisesTheLevelAndItsStats() {
        Object hero = player();
        int[][] growth = (int[][]) table("GameData", "heroStats");
        int maxHp = intOf(hero, "maxHp"), maxMp = intOf(hero, "maxMana"), maxEnergy = intOf(hero, "maxRage");
        assertEquals(1, intField("playerLevel"));
        set("unnamed.GameCanvas", "playerExperience", intOf(hero, "expToNextLevel") - 1); // one point short
        // The enemies come in near x = 880.
        setOn(hero, "offsetX", 880); // where the enemies come in
        waitFor("an enemy near the hero", 30000, () -> !BattleJobsTest.enemiesNear(hero).isEmpty());
        Object enemy = BattleJobsTest.enemiesNear(hero).get(0);
        attackUntilDead(enemy, "the enemy");
        waitFor("the level-up", 5000, () -> intField("playerLevel") == 2);
        // Row 1 of heroStats holds the gains for level 2, with columns hp, mana and rage.
        assertEquals(maxHp + growth[1][0], intOf(hero, "maxHp"));
        assertEquals(maxMp + growth[1][1], intOf(hero, "maxMana"));
        assertEquals(maxEnergy + growth[1][2], intOf(hero, "maxRage"));
        // The level-2 threshold is 10 × (2² + 2) = 60.
        assertEquals(10 * (2 * 2 + 2), intOf(hero, "expToNextLevel"), "next threshold");
    }

    @Test
    @Order(2)
    void killingABossOfTheLaterChaptersPaysItsExperience() throws Throwable {
        Object hero = player();
        set("unnamed.GameCanvas", "playerExperience", 0);
        // Spawned 30 px to the hero's right, at the hero's height.
        Object boss = spawn(18, intOf(hero, "offsetX") + 30, intOf(hero, "offsetY")); // types 18-20
        int reward = intOf(boss, "expReward");
        attackUntilDead(boss, "the boss");
        // Experience was zeroed first, so it must equal the reward exactly.
        waitFor("the boss's experience", 5000, () -> intField("playerExperience") == reward);
    }

    @Test
    @Order(3)
    void lostStageEndsOnTheStageMapWithProgressUnchangedAndUnsaved() throws Exception {
        // Null without a save; two nulls also compare equal below.
        byte[] save = savedRecord();
        int stage = intField("stage"), furthestStage = intField("furthestStage"), gold = intField("gold");
        // Coins the hero picks up while dying would otherwise change the gold.
        for (Object coin : actors(34, 34)) {
            setOn(coin, "coinValue", 0);
        }
        Object hero = player();
        setOn(hero, "hp", 1); // precondition: the next blow kills the hero
        waitScene(15, 40000); // hero dies → revive offer refused (billing stand-in) → failed panel
        assertFalse(flag("isRegistered"), "the revive offer was answered");
        // Left soft on the failed panel returns to the stage map.
        press(SOFT1);
        waitScene(13, 15000);
        assertEquals(stage, intField("stage"));
        assertEquals(furthestStage, intField("furthestStage"));
        assertEquals(gold, intField("gold"));
        assertArrayEquals(save, savedRecord(), "nothing saved");
    }

    @Test
    @Order(4)
    void wonBossStageRaisesTheFurthestStageAndGoldAndSavesThem() throws Exception {
        assertEquals(0, intField("stage"));
        stageMapToBattle();
        // playDialogsToBattle would wait out dialogs that no longer come, so only the battle state
        // is awaited.
        waitScene(8, 15000); // story and hints of stage 0 were seen in the first battle
        int furthestStage = intField("furthestStage");
        strongHero();
        // Read after strongHero has zeroed the coins, so only the stage reward can change it.
        int gold = intField("gold");
        List<String[]> story = winBossStage();
        // The last dialog read when the base fell must be entry 7 of stage 0's story.
        assertEquals(((String[][][]) table("GameStrings", "storyDialogues"))[0][7][1],
                story.get(story.size() - 1)[1], "the boss story is told");
        // Row 0 of stageRewards is paid on a first clear and row 1 on a repeat; the column is the
        // stage.
        int reward = ((int[][]) table("GameData", "stageRewards"))[0][0]; // first clear of stage 0
        assertEquals(furthestStage + 1, intField("furthestStage"));
        assertEquals(gold + reward, intField("gold"));
        assertEquals(1, intField("stage"), "next stage");
        int[] saved = savedProgress();
        // The first three saved ints: stage, furthestStage, gold.
        assertArrayEquals(new int[] { 1, furthestStage + 1, gold + reward }, Arrays.copyOf(saved, 3), "saved");
        press(SOFT1);
        waitScene(13, 15000);
        assertEquals(1, intField("stage"));
    }

    @Test
    @Order(5)
    void replayedStagePaysTheRepeatRewardAndThePanelShowsIt() {
        // From stage 1 on the map, LEFT selects stage 0.
        press(LEFT);
        assertEquals(0, intField("stage"));
        stageMapToBattle();
        playDialogsToBattle();
        strongHero();
        int gold = intField("gold");
        winBossStage();
        int reward = ((int[][]) table("GameData", "stageRewards"))[1][0]; // stage 0 again
        assertEquals(gold + reward, intField("gold"));
        assertEquals(reward, intField("stageReward"), "the stage-end panel's amount");
        press(SOFT1);
        waitScene(13, 15000);
    }
}
