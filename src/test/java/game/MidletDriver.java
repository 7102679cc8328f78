package game;

import static org.junit.jupiter.api.Assertions.fail;

import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.microemu.DisplayAccess;
import org.microemu.EmulatorContext;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Runs game.Main headless in MicroEmulator (one emulator per JVM) and drives it like a player.
 * Game classes are the emulator's instrumented copies, so their fields are reached by reflection
 * through the MIDlet's class loader, never by a direct reference.
 */
final class MidletDriver {
    /**
     * Key codes handed to the game for the soft keys, fire and arrows. They are negative, apart
     * from the character codes used for number keys (Play.KEY_5).
     */
    static final int SOFT1 = -6, SOFT2 = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
    /** One game frame is about 66 ms (targetFps 15). */
    static final long FRAME = 66;

    private static ClassLoader loader;
    /**
     * Read once in start. With one MIDlet per JVM it stays the running canvas for the whole run.
     */
    private static Object canvas;
    /**
     * Written by the emulator's repaint thread and read by the test thread.
     */
    private static volatile BufferedImage lastFrame;

    private MidletDriver() {
    }

    /** Starts the emulator; extra options (e.g. "--rms", "file") go before the MIDlet name. */
    static void start(String... options) throws Exception {
        // A 240x320 screen; copy and the pixel boxes in the tests assume that size.
        List<String> args = new ArrayList<String>(Arrays.asList("--resizableDevice", "240", "320"));
        args.addAll(Arrays.asList(options));
        args.add("game.Main");
        Headless.main(args.toArray(new String[0]));
        // The MIDlet is usable only once its display has a current screen and the current MIDlet
        // is game.Main.
        waitFor("the game canvas is current", 20000, () -> {
            MIDletAccess access = MIDletBridge.getMIDletAccess();
            return access != null && access.getDisplayAccess() != null
                    && access.getDisplayAccess().getCurrent() != null
                    && "game.Main".equals(MIDletBridge.getCurrentMIDlet().getClass().getName());
        });
        // Game classes must be looked up through this loader. Any other loader gives classes that
        // are not the running ones.
        loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
        canvas = get("game.Main", "canvas");
        // Common.emulatorContext is private. It is reached by reflection to hook the display's
        // repaints.
        Field f = Common.class.getDeclaredField("emulatorContext");
        f.setAccessible(true);
        ((EmulatorContext) f.get(MIDletBridge.getMicroEmulator())).getDisplayComponent()
                .addDisplayRepaintListener(image -> lastFrame = copy(((J2SEMutableImage) image).getImage()));
    }

    /**
     * The painted image is copied into a new one, so lastFrame keeps the pixels as they were at
     * that repaint.
     */
    private static BufferedImage copy(java.awt.Image src) {
        BufferedImage image = new BufferedImage(240, 320, BufferedImage.TYPE_INT_RGB);
        image.getGraphics().drawImage(src, 0, 0, null);
        return image;
    }

    /** The last frame the emulator painted, after waiting a few frames for a fresh one. */
    static BufferedImage frame() {
        // Four frames, about 264 ms.
        sleep(4 * FRAME);
        return lastFrame;
    }

    /** A key tap: held for two frames, then released for two, so the game sees one edge. */
    static void press(int key) {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(key);
        // Two frames each way: a full press takes about 264 ms, and the following reads see its
        // effect.
        sleep(2 * FRAME);
        display.keyReleased(key);
        sleep(2 * FRAME);
    }

    /** A field of the game canvas (static or of the running instance). */
    static Object field(String name) {
        return get("unnamed.GameCanvas", name);
    }

    static int intField(String name) {
        return ((Number) field(name)).intValue();
    }

    static boolean flag(String name) {
        return (Boolean) field(name);
    }

    /** Reads a field of a game class; instance fields are read from the canvas. */
    static Object get(String className, String name) {
        try {
            Field f = Class.forName(className, true, loader).getDeclaredField(name);
            f.setAccessible(true);
            // A static field takes a null receiver; an instance field is read from the canvas.
            return f.get(Modifier.isStatic(f.getModifiers()) ? null : canvas);
        } catch (ReflectiveOperationException e) {
            // A missing class or field fails the test with its full name, e.g.
            // "unnamed.GameCanvas.gold".
            throw new AssertionError(className + "." + name, e);
        }
    }

    /** Sets a field of a game class; instance fields are set on the canvas. */
    static void set(String className, String name, Object value) {
        try {
            Field f = Class.forName(className, true, loader).getDeclaredField(name);
            f.setAccessible(true);
            f.set(Modifier.isStatic(f.getModifiers()) ? null : canvas, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(className + "." + name, e);
        }
    }

    /** Waits until the screen is state s with no transition running, plus a frame to paint it. */
    static void waitScene(int s, long timeoutMs) {
        waitFor("state " + s, timeoutMs, () -> intField("lastScene") == s && !flag("loadingActive"));
        // Two more frames (about 132 ms) let the new state paint before keys or screenshots
        // follow.
        sleep(2 * FRAME);
    }

    static void waitFor(String what, long timeoutMs, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                // Before start has found the MIDlet, loader is null and no game field can be read
                // for the message.
                fail("timed out waiting for " + what + (loader == null ? ""
                        : "; lastScene=" + field("lastScene") + " gameMode=" + field("gameMode")
                                + " fadingIn=" + field("loadingActive")));
            }
            sleep(20);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // The interrupt flag is restored so callers can see it; the sleep just ends early.
            Thread.currentThread().interrupt();
        }
    }
}
