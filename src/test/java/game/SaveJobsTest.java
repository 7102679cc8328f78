package game;

import static game.MidletDriver.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Comparator;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * New game, continue and save, with record stores kept in files
 * (MicroEmulator {@code --rms file}) under a private home, target/rms-home, wiped first.
 *
 * <p>Restart: MicroEmulator allows one MIDlet per JVM, so the first session runs in a child JVM
 * ({@link #main}, started with ProcessBuilder on this JVM's class path and the same home): it
 * changes the progress and saves it the way a player does, by leaving through the main menu's
 * exit entry. Only when that JVM has ended does this JVM start the MIDlet again, so the tests
 * here see a fresh start reading the file store. This keeps the whole job in one test class, with
 * no reliance on the order Surefire runs classes in.
 *
 * <p>The tests run in order and each ends back in the main menu (state 3).
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SaveJobsTest {
    /** Progress the first session saves; all differ from the start values (0, 0, 1, 0). */
    static final int GOLD = 2345, FURTHEST_STAGE = 3, LEVEL = 5, SOLDIER = 2, SOLDIER_LEVEL = 4;
    /**
     * basedir is set by Maven; without it the working directory is used.
     */
    static final File HOME = new File(System.getProperty("basedir", "."), "target/rms-home").getAbsoluteFile();

    /** The first session, run in a child JVM: change the progress, save it by exiting, quit. */
    public static void main(String[] args) throws Throwable {
        // --rms file keeps the record stores as files under user.home, so the next JVM can read
        // them.
        start("--rms", "file");
        waitScene(2, 20000);
        // Right soft answers no to the sound question.
        press(SOFT2); // sound off
        waitScene(3, 20000);
        set("unnamed.GameCanvas", "gold", GOLD);
        set("unnamed.GameCanvas", "furthestStage", FURTHEST_STAGE);
        set("unnamed.GameCanvas", "playerLevel", LEVEL);
        ((byte[]) field("soldierLevels"))[SOLDIER] = SOLDIER_LEVEL;
        ((int[]) field("keyHistory"))[2] = 1; // double EXP bought: written to the purchase store
        // saveProgress is private and is called directly so the values set above are written. The
        // class is looked up through the canvas's own loader.
        Method saveProgress = Class.forName("unnamed.GameCanvas", true, get("game.Main", "canvas").getClass()
                .getClassLoader()).getDeclaredMethod("saveProgress");
        saveProgress.setAccessible(true);
        // Called through a method handle, as in Play.listed, because Method.invoke can define an
        // accessor class the MIDlet loader refuses.
        MethodHandles.lookup().unreflect(saveProgress).invoke();
        // In a fresh home there is no save, so the cursor starts on entry 0.
        press(LEFT); // entry 0 wraps to 5: exit
        press(FIRE); // saves, then asks
        waitScene(7, 5000);
        press(SOFT1);
        waitFor("the MIDlet to end", 5000, () -> get("game.Main", "canvas") == null);
        // Ends the child JVM with status 0, which the parent checks, without waiting on emulator
        // threads.
        System.exit(0);
    }

    @BeforeAll
    static void firstSessionSavesThenMidletStartsAgain() throws Exception {
        // The wipe leaves no earlier run's store behind. Reverse order deletes files before their
        // directories.
        if (HOME.exists()) {
            Files.walk(HOME.toPath()).sorted(Comparator.reverseOrder()).map(java.nio.file.Path::toFile)
                    .forEach(File::delete);
        }
        assertTrue(HOME.mkdirs());
        // Set before start in this JVM, so the second session reads the store the child wrote.
        System.setProperty("user.home", HOME.getPath()); // read by MicroEmulator when it starts
        File log = new File(HOME, "first-session.log");
        // The child runs main above on the same class path and home, with both its streams sent to
        // one log.
        Process first = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Djava.awt.headless=true", "-Duser.home=" + HOME.getPath(), "-Dfile.encoding=UTF-8",
                "-cp", System.getProperty("java.class.path"), SaveJobsTest.class.getName())
                .redirectErrorStream(true).redirectOutput(log).start();
        // After two minutes a hung child is killed, and the assert below fails with its log.
        boolean ended = first.waitFor(120, TimeUnit.SECONDS);
        if (!ended) {
            first.destroyForcibly();
        }
        String output = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
        // exitValue is read only when ended is true; on a running process it would throw.
        assertTrue(ended && first.exitValue() == 0, "the first session failed:\n" + output);
        assertNotNull(saveFile(), "the first session left a save file");
        start("--rms", "file");
        waitScene(2, 20000);
        press(SOFT2);
        waitScene(3, 20000);
    }

    /** The game's save store file, or null when there is none. */
    private static File saveFile() {
        // listFiles gives null when .microemulator is missing, and that reads as no save file.
        File[] suites = new File(HOME, ".microemulator").listFiles((dir, name) -> name.startsWith("suite-"));
        return suites == null ? null : Arrays.stream(suites).map(suite -> new File(suite, "GameSave.rs"))
                .filter(File::exists).findFirst().orElse(null);
    }

    @AfterEach
    void backToMainMenu() {
        // A message left open would take the first key of the next test.
        if (flag("messageShown")) {
            press(FIRE);
        }
        // Up to four backs, each after any transition has finished, so lastScene is read on a
        // settled screen.
        for (int i = 0; i < 4; i++) {
            waitFor("no transition", 15000, () -> !flag("loadingActive"));
            if (intField("lastScene") == 3) {
                break;
            }
            press(SOFT2);
            sleep(300);
        }
        waitScene(3, 5000);
    }

    /** The text of the one-line message or question drawn over the screen. */
    private static String shownText() {
        // The lines are joined with no separator.
        return String.join("", (String[]) field("messageLines"));
    }

    @Test
    @Order(1)
    void continueAfterRestartBringsSavedProgressBack() {
        assertEquals(1, intField("menuCursor"), "with a save, the menu opens on continue");
        press(FIRE);
        waitScene(13, 15000);
        assertEquals(GOLD, intField("gold"));
        assertEquals(FURTHEST_STAGE, intField("furthestStage"));
        assertEquals(LEVEL, intField("playerLevel"));
        assertEquals(SOLDIER_LEVEL, ((byte[]) field("soldierLevels"))[SOLDIER]);
        assertEquals(FURTHEST_STAGE, intField("stage"), "the map opens on the furthest stage");
        assertTrue(flag("hasBoughtSecond"), "double EXP comes back from the purchase store");
    }

    @Test
    @Order(2)
    void newGameOverSaveAsksThenStartsFromTheBeginning() {
        // With a save the cursor starts on 1 (test 1), so LEFT brings it to new game.
        press(LEFT);
        assertEquals(0, intField("menuCursor"));
        press(FIRE);
        assertTrue(flag("confirmingNewGame"));
        assertEquals("选择新游戏会清除已有存档，是否继续？", shownText());
        assertEquals(3, intField("gameMode"), "nothing starts before the answer");
        press(SOFT1); // yes
        waitScene(23, 15000);
        assertFalse(flag("confirmingNewGame"));
        assertEquals(0, intField("gold"));
        assertEquals(0, intField("furthestStage"));
        assertEquals(1, intField("playerLevel"));
        assertEquals(0, intField("stage"));
        // All six soldier levels are back to zero.
        assertArrayEquals(new byte[6], (byte[]) field("soldierLevels"));
        // The save is gone, so test 3 sees no progress and test 4 is not asked.
        assertNull(saveFile(), "the save is erased");
    }

    @Test
    @Order(3)
    void continueWithoutSaveSaysThereIsNone() {
        press(RIGHT);
        assertEquals(1, intField("menuCursor"));
        press(FIRE);
        // The message can appear a frame or more after the press.
        waitFor("a message", 3000, () -> flag("messageShown"));
        assertEquals("当前无可用进度", shownText());
        assertEquals(3, intField("gameMode"), "the main menu stays");
        press(FIRE);
        assertFalse(flag("messageShown"), "FIRE closes the message");
    }

    @Test
    @Order(4)
    void newGameGoesThroughTheStoryToTheStageMap() {
        press(LEFT);
        assertEquals(0, intField("menuCursor"));
        press(FIRE);
        assertFalse(flag("confirmingNewGame"), "without a save nothing is asked");
        waitScene(23, 15000);
        press(SOFT2); // skip the story
        waitScene(13, 15000);
        assertEquals(0, intField("stage"));
    }
}
