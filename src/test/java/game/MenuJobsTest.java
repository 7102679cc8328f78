/*
 * Plays the start, main-menu, settings, help, about, more-games, pause and exit screens of one
 * running MIDlet by pressing keys through MidletDriver, then reading game fields by reflection and
 * checking the screen state it reports. The emulator starts once and all tests share it, so the
 * order annotations matter: each test expects the state the previous one left. The after-each step
 * restores the main menu so that a failed test does not break the rest. The last test quits the
 * MIDlet, after which recovery stops.
 */
package game;

import static game.MidletDriver.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;

import javax.microedition.media.Player;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.microemu.MIDletBridge;

/**
 * The start, main-menu, pause and quit jobs, played through one running MIDlet. The tests run
 * in order; each one starts and ends in the main menu (state 3), except the last, which quits.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MenuJobsTest {

    @BeforeAll
    static void startEmulator() throws Exception {
        // Boots the emulator once for the whole class; every test runs against this same MIDlet.
        start();
    }

    /** After a failed test, goes back to the main menu so the next test starts where it expects. */
    @AfterEach
    void backToMainMenu() throws Exception {
        if (get("game.Main", "canvas") == null) {
            return; // the MIDlet has ended
        }
        // If a test failed while paused, the pause screen is cleared the way the pause test does
        // it, with startApp and then right soft.
        if (flag("hidden")) {
            MIDletBridge.getMIDletAccess().startApp();
            press(SOFT2);
        }
        // Up to three right-soft presses, a second apart, until state 3 shows with no transition
        // running; the bound keeps a stuck screen from looping forever.
        for (int i = 0; i < 3 && (intField("lastScene") != 3 || flag("loadingActive")); i++) {
            press(SOFT2);
            sleep(1000);
        }
    }

    /** Moves the main-menu cursor with RIGHT to the given entry. */
    private static void selectEntry(int entry) {
        // At most six presses; if the entry is never reached, the assertion below fails instead of
        // looping.
        for (int i = 0; i < 6 && intField("menuCursor") != entry; i++) {
            press(RIGHT);
        }
        assertEquals(entry, intField("menuCursor"));
    }

    private static boolean musicPlaying() {
        Object[] players = (Object[]) field("midiPlayers");
        int track = intField("currentTrack");
        // A negative track or a missing player counts as silence rather than throwing before the
        // music is loaded.
        return players != null && track >= 0 && players[track] != null
                && ((Player) players[track]).getState() == Player.STARTED;
    }

    @Test
    @Order(1)
    void startGoesFromSplashToSoundQuestionToMainMenu() {
        waitScene(1, 10000);
        waitScene(2, 15000);
        press(SOFT1); // "是否开启声音?" yes
        waitScene(3, 15000);
        assertTrue(flag("musicOn"), "sound is on");
        assertTrue(musicPlaying(), "the music plays");
    }

    @Test
    @Order(2)
    void settingsToggleSound() {
        // Checks both directions: from entry 0, three RIGHT presses reach 3 and one LEFT comes
        // back to 2, the settings entry.
        assertEquals(0, intField("menuCursor"));
        press(RIGHT);
        press(RIGHT);
        press(RIGHT);
        press(LEFT);
        assertEquals(2, intField("menuCursor"));
        press(FIRE);
        waitScene(6, 5000);
        press(FIRE);
        assertFalse(flag("musicOn"), "fire turns sound off");
        assertFalse(musicPlaying(), "the music stops");
        press(SOFT1);
        assertTrue(flag("musicOn"), "left soft turns sound on");
        assertTrue(musicPlaying(), "the music plays");
        press(SOFT2);
        waitScene(3, 5000);
    }

    @Test
    @Order(3)
    void helpPagesTurnAndBack() {
        selectEntry(3);
        press(SOFT1);
        waitScene(5, 5000);
        // With two pages, RIGHT from page 1 wraps to 0 and LEFT from page 0 wraps to 1.
        assertEquals(0, intField("currentPage"), "help opens on its first page");
        assertEquals(2, intField("pageCount"));
        press(RIGHT);
        assertEquals(1, intField("currentPage"));
        press(RIGHT);
        assertEquals(0, intField("currentPage"), "RIGHT wraps to the first page");
        press(LEFT);
        assertEquals(1, intField("currentPage"), "LEFT wraps to the last page");
        press(SOFT2); // leave while reading page 2
        waitScene(3, 5000);
    }

    @Test
    @Order(4)
    void aboutPagesTurnAndBack() {
        selectEntry(4);
        press(FIRE);
        waitScene(4, 5000);
        int pages = intField("pageCount");
        assertEquals(0, intField("currentPage"), "about opens on its first page");
        press(RIGHT);
        // 1 % pages keeps the check right for a single page: with one page RIGHT stays on 0, with
        // more it moves to 1.
        assertEquals(1 % pages, intField("currentPage"));
        press(LEFT);
        assertEquals(0, intField("currentPage"));
        press(SOFT2);
        waitScene(3, 5000);
    }

    @Test
    @Order(5)
    void rightSoftOpensMoreGamesAndBack() {
        press(SOFT2);
        waitScene(50, 5000);
        press(SOFT2);
        waitScene(3, 5000);
    }

    @Test
    @Order(6)
    void hidingPausesAndRightSoftResumes() throws Exception {
        assertTrue(musicPlaying());
        // pauseApp is what the emulator calls when the MIDlet is hidden.
        MIDletBridge.getMIDletAccess().pauseApp();
        assertTrue(flag("hidden"), "pause screen is up");
        assertFalse(musicPlaying(), "the music stops");
        BufferedImage shot = frame();
        // The box x 90-150, y 155-180 holds the centred text; the box above it must stay dark.
        assertTrue(hasBright(shot, 90, 155, 150, 180), "\"暂停\" is drawn at the centre");
        assertFalse(hasBright(shot, 90, 100, 150, 150), "nothing else is drawn above it");
        press(FIRE); // only right soft resumes
        assertTrue(flag("hidden"));

        // The MIDlet is shown again first; the pause screen stays until right soft is pressed.
        MIDletBridge.getMIDletAccess().startApp();
        press(SOFT2);
        assertFalse(flag("hidden"), "right soft resumes");
        assertTrue(musicPlaying(), "the music plays again");
        waitScene(3, 5000);
    }

    /** Whether the box holds a near-white pixel (the white text; the pause screen is dark). */
    private static boolean hasBright(BufferedImage img, int x0, int y0, int x1, int y1) {
        for (int y = y0; y < y1; y++) {
            for (int x = x0; x < x1; x++) {
                int rgb = img.getRGB(x, y);
                // Each channel must exceed 200: 0xF0F0F0 counts, while 0xC8FFFF does not, because
                // its red channel is exactly 200.
                if ((rgb >> 16 & 255) > 200 && (rgb >> 8 & 255) > 200 && (rgb & 255) > 200) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    @Order(7)
    void exitAsksThenQuits() {
        selectEntry(5);
        press(FIRE);
        waitScene(7, 5000);
        // Left soft answers yes; the MIDlet then ends, which Main.canvas turning null shows.
        press(SOFT1);
        assertTrue(flag("quitRequested"));
        waitFor("the MIDlet to end (Main.canvas == null)", 5000, () -> get("game.Main", "canvas") == null);
    }
}
