package game;

import static game.MidletDriver.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.rms.RecordStore;

/**
 * Shared steps of the battle tests (BattleJobsTest, StageEndJobsTest): the key paths a player takes
 * to a battle, the live actors, and the saved progress. Game objects are the emulator's copies, so
 * their fields are reached by reflection.
 */
final class Play {
    /**
     * Number keys reach the game as their character codes, e.g. 53 for '5'.
     */
    static final int KEY_5 = '5', KEY_4 = '4', KEY_6 = '6', KEY_7 = '7';

    private Play() {
    }

    /** A field of a game object (an Actor, say), searched up its class chain. */
    static Object of(Object obj, String name) {
        try {
            // getClass gives the runtime class. fieldOf then walks up, so fields declared in a
            // superclass are found too.
            return fieldOf(obj.getClass(), name).get(obj);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(name, e);
        }
    }

    static int intOf(Object obj, String name) {
        return ((Number) of(obj, name)).intValue();
    }

    static void setOn(Object obj, String name, Object value) {
        try {
            fieldOf(obj.getClass(), name).set(obj, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(name, e);
        }
    }

    private static Field fieldOf(Class<?> c, String name) throws NoSuchFieldException {
        // The first declaration found wins, so a subclass field hides a same-named superclass one.
        // The walk stops after Object.
        for (; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        // Reached only when no class in the chain declares the name.
        throw new NoSuchFieldException(name);
    }

    static Object player() {
        return field("player");
    }

    /** The live actors (GameCanvas.actorList). */
    static List<Object> actors() {
        return listed("actorList");
    }

    /**
     * The entries of one of GameCanvas's ObjectLists. Read through a method handle: Method.invoke,
     * once inflated, defines an accessor class that the MIDlet class loader refuses.
     */
    static List<Object> listed(String name) {
        Object items = field(name);
        List<Object> list = new ArrayList<Object>();
        try {
            // "get" is looked up on the list's runtime class, which belongs to the MIDlet loader.
            MethodHandle get = MethodHandles.lookup().unreflect(items.getClass().getMethod("get", int.class));
            // The size is read once. If the game thread shrinks the list meanwhile, get throws and
            // the caught exception keeps what was read. Null slots are skipped.
            for (int i = 0, n = intOf(items, "size"); i < n; i++) {
                Object entry = get.invoke(items, i);
                if (entry != null) {
                    list.add(entry);
                }
            }
        } catch (IndexOutOfBoundsException e) {
            // the list shrank meanwhile (the game thread removes dead actors); take what was read
        } catch (Throwable t) {
            throw new AssertionError(t);
        }
        return list;
    }

    /** A new actor of the type at x, y, made by the game's own createActor. */
    static Object spawn(int type, int x, int y) throws Throwable {
        // The class comes from the player's own loader, so createActor is the running game's.
        Class<?> canvas = Class.forName("unnamed.GameCanvas", true, player().getClass().getClassLoader());
        return MethodHandles.lookup().unreflect(canvas.getMethod("createActor", int.class, int.class, int.class, int.class))
                .invoke(type, 0, x, y);
    }

    /** Live actors whose typeId lies in from..to. */
    static List<Object> actors(int from, int to) {
        List<Object> list = new ArrayList<Object>();
        for (Object actor : actors()) {
            int type = intOf(actor, "typeId");
            if (type >= from && type <= to) {
                list.add(actor);
            }
        }
        return list;
    }

    /** Splash, sound question (yes), main menu. */
    static void startToMainMenu() throws Exception {
        start();
        // start returns once the canvas is current; the splash still has to pass.
        waitScene(2, 20000);
        press(SOFT1);
        waitScene(3, 15000);
    }

    /** Main menu entry 0 (new game, no save yet) → story intro → right soft → stage map. */
    static void newGameToStageMap() {
        assertEquals(0, intField("menuCursor"));
        // Holds only with no save. With a save the menu opens on entry 1, and FIRE on entry 0 asks
        // first (see SaveJobsTest).
        press(FIRE);
        waitScene(23, 15000);
        press(SOFT2);
        waitScene(13, 15000);
    }

    /** Stage map → OK → barracks → skill shop → equipment shop → battle (or its story/hint). */
    static void stageMapToBattle() {
        press(FIRE);
        waitScene(18, 15000);
        press(SOFT1);
        waitScene(17, 15000);
        press(SOFT1);
        waitScene(22, 15000);
        // Each FIRE closes one message, so the loop runs until none is left.
        while (flag("messageShown")) {
            press(FIRE); // e.g. "已开启新装备" after a level-up
        }
        press(SOFT1);
        // The battle is reached once gameMode leaves 22 and no transition runs.
        waitFor("the battle", 15000, () -> intField("gameMode") != 22 && !flag("loadingActive"));
    }

    /**
     * Closes the story lines and tutorial hints (FIRE) until the battle runs with no dialog for a
     * second. Returns each dialog shown as {title, text}, in order.
     */
    static List<String[]> playDialogsToBattle() {
        List<String[]> shown = readDialogs();
        long end = System.currentTimeMillis() + 30000;
        // Fifteen calm frames in a row, about one second (15 × 66 ms). Any other scene, a
        // transition or a dialog resets the count.
        for (int calm = 0; calm < 15; calm++) {
            if (intField("lastScene") != 8 || flag("loadingActive") || flag("dialogVisible")) {
                calm = 0;
                shown.addAll(readDialogs());
                // The 30-second limit is checked only while the battle is unsettled.
                assertTrue(System.currentTimeMillis() < end, "the battle settles");
            }
            sleep(FRAME);
        }
        return shown;
    }

    /**
     * Reads and closes (FIRE) every dialog opened until none opens for half a second; returns each
     * as {title, text} in the order shown. A dialog is told apart by its dialogLines array, which
     * showDialog makes anew.
     */
    static List<String[]> readDialogs() {
        List<String[]> shown = new ArrayList<String[]>();
        Object last = null;
        // Eight idle polls of one frame each, about half a second.
        for (int idle = 0; idle < 8; idle++) {
            Object lines = field("dialogLines");
            if (flag("dialogVisible") && lines != null) {
                idle = 0;
                // A dialog still open after FIRE keeps the same array, so it is recorded only
                // once.
                if (lines != last) {
                    last = lines;
                    // Only the first text line is kept.
                    shown.add(new String[] { (String) field("dialogTitle"), ((String[]) lines)[0] });
                }
                press(FIRE);
            } else {
                sleep(FRAME);
            }
        }
        return shown;
    }

    /** Record 1 of the game's save store, or null when there is none. */
    static byte[] savedRecord() {
        try {
            // false means the store is not created. A missing store throws, and that reads as no
            // save.
            RecordStore store = RecordStore.openRecordStore("GameSave", false);
            try {
                // Record ids start at 1, so with any record present, record 1 is read.
                return store.getNumRecords() > 0 ? store.getRecord(1) : null;
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception e) {
            return null;
        }
    }

    /** The first ints of the save: stage, furthestStage, gold, playerLevel, playerExperience. */
    static int[] savedProgress() throws IOException {
        byte[] record = savedRecord();
        assertNotNull(record, "a save exists");
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
        // Five big-endian ints from the start of the record; the rest is ignored.
        int[] values = new int[5];
        for (int i = 0; i < values.length; i++) {
            values[i] = in.readInt();
        }
        return values;
    }

    /** A value of a game data table (GameData, GameStrings), by class and field name. */
    static Object table(String className, String name) {
        // Game classes live in package "unnamed".
        return get("unnamed." + className, name);
    }
}
