package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable, GameConstants, StatLabels {
    /**
     * 32, 0, 8 are FACE_MONOSPACE, STYLE_PLAIN and SIZE_SMALL.
     */
    public static Font text = Font.getFont(32, 0, 8);
    public static final int charWidth;
    public static boolean loaded2;
    public static Actor player;
    public static int counter3;
    public static boolean hasBoughtThird;
    public static boolean hasBoughtSecond;
    public static int animIndex;
    public static int selection;
    public static int gold;
    public static boolean[] unlocked;
    public static Image backImage;
    public static Graphics menuGraphics;
    public static int score;
    public static boolean[] ownedA;
    public static boolean[] armorBought;
    public static boolean[] enemyAlive;
    public boolean bannerShown;
    public static boolean[] boughtA;
    public static boolean[] armorEquipped;
    public static boolean[] boughtC;
    public static int[] equippedIndices;
    public boolean bossSpawned;
    public static byte stepIndex;
    public static boolean isRegistered;
    public static boolean backgrounded;
    public static boolean useSimpleSort;
    public static Random random;
    public static Actor[] activeSprites;
    public static byte[] readBuffer;
    public static int animHeaderLength;
    public static Player[] midiPlayers;
    public static boolean inBattle;
    public static int lastMenu;
    public static int pointerY;
    public static long lastPlayTime;
    public static int prevKeys;
    public static int pressedKeys;
    public static int releasedKeys;
    public static int doubleTapKeys;
    public static int lastTapKeys;
    public static int tapFrames;
    public static int keyState;
    public static int[] keyHoldFrames;
    public static int[] flags2;

    public static Actor findSprite(final int n) {
        // Every slot must be non-null. Returns null when no actor has slot id n.
        for (int i = 0; i < GameCanvas.activeSprites.length; ++i) {
            if (n == GameCanvas.activeSprites[i].slotId) {
                return GameCanvas.activeSprites[i];
            }
        }
        return null;
    }

    private static void logError(final String obj) {
        System.out.println(obj);
    }

    public static void print(final String text) {
        System.out.println(text);
    }

    public static void printNumber(final int n) {
        System.out.println(n);
    }

    private static DataInputStream openResource(final String s) {
        // The path is resolved against String's class, so it needs a leading '/' to reach the jar
        // root.
        return new DataInputStream(s.getClass().getResourceAsStream(s));
    }

    /**
     * Opens a packed resource and positions the stream at the data of entry {@code i}.
     * Each 6-byte table entry holds a 4-byte end offset and a 2-byte index of the
     * entry whose data it shares (-1: its own data).
     */
    private static DataInputStream openEntry(final String s, int i) throws Exception {
        final DataInputStream dataInputStream = new DataInputStream(s.getClass().getResourceAsStream(s));
        // The entry count is left in animHeaderLength, and the table is left in readBuffer, for
        // entryLength and for sizing midiPlayers.
        GameCanvas.animHeaderLength = dataInputStream.readUnsignedShort();
        GameCanvas.readBuffer = new byte[GameCanvas.animHeaderLength * 6];
        dataInputStream.readFully(GameCanvas.readBuffer, 0, GameCanvas.animHeaderLength * 6);
        int offset;
        int n;
        // The last two bytes of the entry are read as a signed short, so 0xFFFF gives -1 and marks
        // an entry that has its own data.
        if ((n = (short) readBigEndian(GameCanvas.readBuffer, i * 6 + 4, 2)) == -1) {
            if (i > 0) {
                // The data starts where the previous entry ends. Offsets count from the end of the
                // table, which the stream has already passed.
                offset = readBigEndian(GameCanvas.readBuffer, (i - 1) * 6, 4);
            }
            else {
                offset = 0;
            }
            // Walks back past earlier entries whose end offset is -1 until a real end offset is
            // found.
            for (i = i - 1; offset == -1; offset = readBigEndian(GameCanvas.readBuffer, i * 6, 4), --i) {}
        }
        else {
            // A shared entry starts where the entry before the one it points to ends.
            if (n > 0) {
                offset = readBigEndian(GameCanvas.readBuffer, (n - 1) * 6, 4);
            }
            else {
                offset = 0;
            }
            for (i = n - 1; offset == -1; offset = readBigEndian(GameCanvas.readBuffer, i * 6, 4), --i) {}
        }
        dataInputStream.skip(offset);
        return dataInputStream;
    }

    private static int entryLength(final int n) {
        int n2 = 0;
        if (n > 0) {
            n2 = readBigEndian(GameCanvas.readBuffer, (n - 1) * 6, 4);
        }
        // Uses the table left in readBuffer by the last openEntry call. For example, end(2)=500
        // and end(1)=320 give 180 bytes. Entry 0 starts at 0.
        return readBigEndian(GameCanvas.readBuffer, n * 6, 4) - n2;
    }

    /**
     * Reads n2 bytes high byte first. For example, 0x01 0x02 gives 258. Four bytes can give a
     * negative value.
     */
    private static int readBigEndian(final byte[] array, final int n, final int n2) {
        int n3 = 0;
        for (int i = 0; i < n2; ++i) {
            n3 = (n3 << 8 | (array[n + i] & 0xFF));
        }
        return n3;
    }

    public static short readShort(final byte[] array, final int n) {
        // Signed, so for example 0xFF 0xFE gives -2.
        return (short)((array[n] << 8) + (array[n + 1] & 0xFF));
    }

    public static byte readByte(final byte[] array, final int n) {
        return array[n];
    }

    private static byte[] copyBytes(final byte[] array, final int n, final byte[] array2) {
        // Copies array2.length bytes starting at offset n.
        System.arraycopy(array, n, array2, 0, array2.length);
        return array2;
    }

    private static void loadPlayer(final int n) {
        // Players are created and realized once per track, and later calls reuse them.
        if (GameCanvas.midiPlayers[n] == null) {
            DataInputStream openEntry = null;
            try {
                openEntry = openEntry(Resources.resourcePaths[37], n);
                final byte[] array = new byte[entryLength(n)];
                openEntry.readFully(array);
                final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(array);
                GameCanvas.midiPlayers[n] = Manager.createPlayer((InputStream)byteArrayInputStream, "audio/midi");
                GameCanvas.midiPlayers[n].realize();
                byteArrayInputStream.close();
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
            finally {
                if (openEntry != null) {
                    try {
                        openEntry.close();
                        // Drops the offset table once the track bytes are read.
                        GameCanvas.readBuffer = null;
                        System.gc();
                    }
                    catch (IOException ex2) {}
                }
            }
            // Set even when loading failed.
            GameCanvas.lastPlayTime = System.currentTimeMillis();
        }
    }

    private static void playMidi(final int n, final int n2) {
        if (n < 0) {
            return;
        }
        // The requested track and loop count are recorded even when nothing is played because
        // sound is off.
        GameCanvas.pointerY = n2;
        GameCanvas.lastMenu = n;
        if (!GameCanvas.inBattle || backgrounded) {
            return;
        }
        if (GameCanvas.midiPlayers == null) {
            try {
                final DataInputStream openEntry;
                (openEntry = openEntry(Resources.resourcePaths[37], 0)).close();
                // Entry 0 is opened only to read the entry count, which sizes the player cache.
                GameCanvas.midiPlayers = new Player[GameCanvas.animHeaderLength];
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        loadPlayer(n);
        // 400 is Player.STARTED. In that state, or when no player exists, the current track is
        // stopped first.
        if (GameCanvas.midiPlayers[n] == null || GameCanvas.midiPlayers[n].getState() == 400) {
            stopCurrent();
        }
        try {
            // Keeps at least 100 ms between player changes.
            if (System.currentTimeMillis() - GameCanvas.lastPlayTime < 100L) {
                Thread.sleep(100L);
            }
            GameCanvas.pointerY = n2;
            GameCanvas.lastMenu = n;
            // n2 is the MMAPI loop count, where -1 means loop forever.
            GameCanvas.midiPlayers[n].setLoopCount(n2);
            GameCanvas.midiPlayers[n].start();
        }
        catch (Exception ex2) {
            logError("pSd");
        }
    }

    private static void stopMidi(final int lastMenu, final boolean b) {
        if (lastMenu >= 0 && GameCanvas.midiPlayers != null && GameCanvas.midiPlayers[lastMenu] != null) {
            try {
                GameCanvas.midiPlayers[lastMenu].stop();
                if (b) {
                    // Closing frees the player. The current track and loop count are then reset to
                    // -1.
                    GameCanvas.midiPlayers[lastMenu].close();
                    GameCanvas.midiPlayers[lastMenu] = null;
                    GameCanvas.pointerY = (GameCanvas.lastMenu = -1);
                    System.gc();
                }
                GameCanvas.lastPlayTime = System.currentTimeMillis();
            }
            catch (Exception ex) {
                logError("sSd");
            }
        }
    }

    private static void stopCurrent() {
        stopMidi(GameCanvas.lastMenu, false);
    }

    private static void closeAllPlayers() {
        if (GameCanvas.midiPlayers == null) {
            return;
        }
        for (int i = 0; i < GameCanvas.midiPlayers.length; ++i) {
            stopMidi(i, true);
        }
    }

    public static void resetKeys() {
        // Keys held at reset are reported as released. keyHoldFrames must have at least 32
        // entries.
        releasedKeys |= pressedKeys;
        lastTapKeys = 0;
        doubleTapKeys = 0;
        pressedKeys = 0;
        prevKeys = 0;
        GameCanvas.tapFrames = 0;
        keyState = 0;
        for (int i = 0; i < 32; ++i) {
            GameCanvas.keyHoldFrames[i] = 0;
        }
    }

    private static int readKeys() {
        return keyState;
    }

    private static void updateKeys() {
        final int keys = readKeys();
        // Edge detection: pressedKeys holds bits that went down since the last frame, and
        // releasedKeys holds bits that went up.
        pressedKeys = (~prevKeys & keys);
        releasedKeys = (prevKeys & ~keys);
        prevKeys = keys;
        ++GameCanvas.tapFrames;
        if (pressedKeys != 0) {
            // The same key set pressed again within fewer than 4 frames counts as a double tap.
            // lastTapKeys is cleared so a third quick press starts a new pair.
            if (lastTapKeys != 0 && GameCanvas.tapFrames < 4 && lastTapKeys == pressedKeys) {
                doubleTapKeys = pressedKeys;
                lastTapKeys = 0;
                return;
            }
            GameCanvas.tapFrames = 0;
            doubleTapKeys = 0;
            lastTapKeys = pressedKeys;
        }
        else if (doubleTapKeys != 0) {
            // A double tap is reported for one frame only.
            doubleTapKeys = 0;
        }
    }

    public static boolean isHeld(final int n) {
        return (prevKeys & n) != 0;
    }

    public static boolean isPressed(final int n) {
        return (pressedKeys & n) != 0x0;
    }

    /**
     * Key events only set or clear bits in keyState. updateKeys samples keyState once per frame.
     */
    public final void keyPressed(final int n) {
        pressKey(this.mapKey(n));
    }

    public final void keyReleased(final int n) {
        releaseKey(this.mapKey(n));
    }

    private static void pressKey(final int n) {
        keyState |= n;
    }

    private static void releaseKey(final int n) {
        keyState &= ~n;
    }

    private int mapKey(int n) {
        switch (n) {
            // Digit keys 0 to 9, '*' (42) and '#' (35) each map to their own bit.
            case 48: {
                return 65536;
            }
            case 49: {
                return 4096;
            }
            case 50: {
                return 256;
            }
            case 51: {
                return 8192;
            }
            case 52: {
                return 512;
            }
            case 53: {
                return 128;
            }
            case 54: {
                return 1024;
            }
            case 55: {
                return 16384;
            }
            case 56: {
                return 2048;
            }
            case 57: {
                return 32768;
            }
            case 42: {
                return 524288;
            }
            case 35: {
                return 1048576;
            }
            default: {
                try {
                    // getGameAction may throw for a code it doesn't recognise. In that case the
                    // raw codes below are tried.
                    switch (this.getGameAction(n)) {
                        case 1: {
                            return 4;
                        }
                        case 6: {
                            return 8;
                        }
                        case 2: {
                            return 1;
                        }
                        case 5: {
                            return 2;
                        }
                    }
                }
                catch (Exception ex) {}
                // Raw codes are matched by absolute value, so a code and its negative map alike.
                // Unmapped keys give 0 and have no effect.
                switch (Math.abs(n)) {
                    case 5:
                    case 20: {
                        return 16;
                    }
                    case 6:
                    case 21: {
                        return 32;
                    }
                    case 7:
                    case 22: {
                        return 64;
                    }
                    default: {
                        return 0;
                    }
                }
            }
        }
    }

    public static void drawAnchored(Graphics graphics, final Image image, final int n, final int n2, final int n3, final int n4, final int n5, int n6, int n7, final int n8, final boolean b, final int n9, final int n10) {
        final int anchor;
        // anchorOffset packs the anchor point as x << 16 | y.
        final int n11 = (anchor = anchorOffset(n8, n5, n3, n4)) >> 16 & 0xFFFF;
        final int n12 = (short) (anchor & 0xFFFF);
        n6 -= n11;
        n7 -= n12;
        if (b) {
            graphics = GameCanvas.menuGraphics;
            // The position is made relative to backImage, so that (n9, n10) lands at its bottom
            // centre. For example, with a 100x80 backImage and n9 = n10 = 0, this adds 50 to x and
            // 80 to y.
            n6 = n6 - n9 + backImage.getWidth() / 2;
            n7 = n7 - n10 + backImage.getHeight();
        }
        // 20 is TOP | LEFT, because the anchor has already been applied to the position.
        graphics.drawRegion(image, n, n2, n3, n4, n5, n6, n7, 20);
    }

    /**
     * Draw a uniform-grid sprite sheet by auto-computing the per-frame source
     * region from the image width.
     */
    private static void drawGridFrame(Graphics g, int frame, Image img, int dx, int dy,
                              int flip, int anchor, int frameW, int frameH) {
        if (frame == -1) return;
        // Frames run row by row. For example, a 66-wide sheet of 22-wide frames has 3 columns, and
        // frame 4 is taken from (22, frameH).
        int cols = img.getWidth() / frameW;
        drawAnchored(g, img, (frame % cols) * frameW, (frame / cols) * frameH,
                     frameW, frameH, flip, dx, dy, anchor, false, dx, dy);
    }

    /**
     * Draw text from a single-row glyph strip: {@code text} is left padded with
     * '0's to {@code textLen} characters, placed at (dx, dy) by the anchor bits in
     * {@code flip}, and each character advances fontW + {@code anchor} px.
     * {@code map} lists the characters in strip order; glyph height = fontH.
     */
    private static void drawGlyphText(Graphics g, Image src, String text, String map,
                              int dx, int dy, int fontW, int fontH,
                              int flip, int anchor, int textLen) {
        StringBuffer sb = new StringBuffer();
        sb.append(text);
        // Text longer than textLen is not cut.
        for (int i = sb.length(); i < textLen; i++) sb.insert(0, "0");
        String full = sb.toString();
        int count = full.length();
        // The block width adds the spacing once, not once per gap.
        int offset = anchorOffset(flip, 0, count * fontW + anchor, fontH);
        int ax = dx - ((offset & 0xFFFF0000) >> 16);
        int ay = dy - (offset & 0xFFFF);
        for (int i = 0; i < count; i++) {
            int idx = map.indexOf(full.charAt(i));
            // A character missing from the map leaves a blank cell but still advances.
            if (idx != -1) {
                drawAnchored(g, src, idx * fontW, 0, fontW, fontH, 0, ax, ay, 0, false, 0, 0);
            }
            ax += fontW + anchor;
        }
    }

    private static void fillScreen(Graphics g, int color) {
        g.setColor(color);
        // Always fills a fixed 240x320 area, whatever the canvas size.
        g.fillRect(0, 0, 240, 320);
    }

    /**
     * Offset of the anchor point inside an n3 x n4 region (sides swapped when
     * transform bit 4 is set), packed as x << 16 | y.
     */
    private static int anchorOffset(final int n, final int n2, int n3, int n4) {
        int n5 = 0;
        int n6 = 0;
        if ((n2 & 0x4) != 0x0) {
            final int n7 = n3;
            n3 = n4;
            n4 = n7;
        }
        // 0x40 is BASELINE, which has no meaning for an image region.
        if ((n & 0x40) != 0x0) {
            throw new IllegalArgumentException();
        }
        // HCENTER (1) takes half the width, and RIGHT (8) takes all of it. For example, HCENTER |
        // BOTTOM on 22x21 gives x 11 and y 21.
        if ((n & 0x1) != 0x0) {
            n5 = n3 >> 1;
        }
        else if ((n & 0x8) != 0x0) {
            n5 = n3;
        }
        if ((n & 0x2) != 0x0) {
            n6 = n4 >> 1;
        }
        else if ((n & 0x20) != 0x0) {
            n6 = n4;
        }
        return n5 << 16 | n6;
    }

    private static String[] wrapText(String text, final Font font, final int n, final char c) {
        final Vector vector = new Vector();
        try {
            // Appending the terminator makes the last line flush on its final character.
            text = text + c;
            int breakAt = 0;
            int lineStart = 0;
            for (int i = 0; i < text.length(); ++i) {
                final char ch = text.charAt(i);
                final boolean isEnd = ch == c;
                // a break is allowed at a space or comma, at the terminator and at any wide character
                if ((ch == ' ' || ch == ',') && isNarrow(ch) || isEnd || !isNarrow(ch)) {
                    breakAt = i;
                }
                final boolean tooWide = font.stringWidth(text.substring(lineStart, i + 1)) > n;
                // A line that overflows ends just before character i, and that character starts
                // the next line. A line ended by the terminator drops the terminator itself.
                if (tooWide || isEnd) {
                    if (tooWide) {
                        breakAt = i;
                    }
                    vector.addElement(text.substring(lineStart, breakAt));
                    if (isEnd) {
                        // A terminator inside the text forces a line break. For example, "ab" with
                        // '\n' yields one line "ab", and empty text yields one empty line.
                        lineStart = breakAt + 1;
                    }
                    else {
                        lineStart = breakAt;
                    }
                }
            }
        }
        catch (Exception ex) {
            // If an exception is thrown, the lines collected so far are still returned.
            logError("subS");
        }
        final String[] array = new String[vector.size()];
        vector.copyInto(array);
        return array;
    }

    private static boolean isNarrow(final char c) {
        return (short)c < 255;
    }

    /** Draws frame 0 of the 22x21 icon sheet with its bottom-left corner at (dx, dy). */
    private static void drawIconLeft(Graphics g, int dx, int dy) {
        Image sheet = getSpriteImage(83);
        drawGridFrame(g, 0, sheet, dx, dy - 21, 0, 20, 22, 21);
    }

    /** Draws frame 1 of the 22x21 icon sheet with its bottom-right corner at (dx, dy). */
    private static void drawIconRight(Graphics g, int dx, int dy) {
        Image sheet = getSpriteImage(83);
        drawGridFrame(g, 1, sheet, dx - 22, dy - 21, 0, 20, 22, 21);
    }

    private void sortActors(final Actor[] array, final int n) {
        if (n > 1) {
            final Actor[] array2 = new Actor[n >> 1];
            final Actor[] array3 = new Actor[n - (n >> 1)];
            for (int i = 0; i < n >> 1; ++i) {
                array2[i] = array[i];
            }
            for (int j = n >> 1; j < n; ++j) {
                array3[j - (n >> 1)] = array[j];
            }
            sortActors(array2, n >> 1);
            sortActors(array3, n - (n >> 1));
            if (GameCanvas.useSimpleSort) {
                for (int k = 0; k < n; ++k) {
                    for (int l = k + 1; l < n; ++l) {
                        final int packed;
                        // packCell's low 16 bits are used as y, with curBox[3] as height, and its
                        // high 16 bits as x, with curBox[2] as width.
                        final short n2 = (short)((packed = packCell(array[k].cellX, array[k].cellHeight * array[k].phase)) & 0xFFFF);
                        final short n3 = (short)(packed >> 16 & 0xFFFF);
                        final int n4 = n3 + array[k].curBox[2];
                        final int n5 = n2 + array[k].curBox[3];
                        final int packed2;
                        final short n6 = (short)((packed2 = packCell(array[l].cellX, array[l].cellHeight * array[l].phase)) & 0xFFFF);
                        final short n7 = (short)(packed2 >> 16 & 0xFFFF);
                        final int n8 = n7 + array[l].curBox[2];
                        final int n9 = n6 + array[l].curBox[3];
                        // Swaps when actor k lies wholly below or to the right of actor l but
                        // still reaches past l's top and left edges. Each pair is tested once in
                        // index order, with no repeat pass.
                        if (n5 > n6 && n4 > n7 && (n2 >= n9 || n3 >= n8)) {
                            final Actor actor = array[l];
                            array[l] = array[k];
                            array[k] = actor;
                        }
                    }
                }
            }
            else {
                // Otherwise this is a merge sort, ascending by cellWidth * phase.
                mergeActors(array, array2, array3, n >> 1, n - (n >> 1));
            }
        }
    }

    private void mergeActors(final Actor[] array, final Actor[] array2, final Actor[] array3, final int n, final int n2) {
        int n3 = 0;
        int n4 = 0;
        for (int i = 0; i < n + n2; ++i) {
            // Ties take the left half first, which keeps equal actors in their original order.
            if (n3 < n && n4 < n2 && isSmallerOrEqual(array2[n3], array3[n4])) {
                array[i] = array2[n3++];
            }
            else if (n3 < n && n4 < n2 && !isSmallerOrEqual(array2[n3], array3[n4])) {
                array[i] = array3[n4++];
            }
            else if (n3 >= n) {
                array[i] = array3[n4++];
            }
            else if (n4 >= n2) {
                array[i] = array2[n3++];
            }
        }
    }

    private static int[] readPixels(final Image image) {
        final int width = image.getWidth();
        final int height = image.getHeight();
        final int[] array = new int[width * height];
        image.getRGB(array, 0, width, 0, 0, width, height);
        return array;
    }

    private static Image createImage(final int[] array, final int n, final int n2) {
        final Image rgbImage = Image.createRGBImage(array, n, n2, true);
        return rgbImage;
    }

    private static Image invertImage(final Image image) {
        final int width = image.getWidth();
        final int height = image.getHeight();
        final int[] pixels = readPixels(image);
        for (int i = 0; i < height; ++i) {
            for (int j = 0; j < width; ++j) {
                // opaque white becomes fully transparent before inverting
                if (pixels[i * width + j] == -1) {
                    pixels[i * width + j] = 16777215;
                }
                // For example, 0xFF102030 becomes 0xFFEFDFCF, and opaque white ends up as
                // 0x00000000.
                final int pixel = pixels[i * width + j];
                // keep the alpha, invert each colour channel
                pixels[i * width + j] = (pixel & 0xFF000000) >> 24 << 24
                        | 255 - ((pixel & 0xFF0000) >> 16) << 16 | 255 - ((pixel & 0xFF00) >> 8) << 8 | 255 - (pixel & 0xFF);
            }
        }
        return createImage(pixels, width, height);
    }

    private static boolean isSmallerOrEqual(final Actor actor, final Actor actor2) {
        boolean b = false;
        if (actor.cellWidth * actor.phase <= actor2.cellWidth * actor2.phase) {
            b = true;
        }
        return b;
    }

    public static int nextInRange(final int n, final int n2) {
        // >>> 1 makes the value non-negative. The result lies in [n, n2], both ends included. For
        // example, (3, 5) gives 3, 4 or 5.
        return (random.nextInt() >>> 1) % (n2 + 1 - n) + n;
    }

    private static void saveProgress() {
        try {
            final RecordStore openRecordStore = RecordStore.openRecordStore("DiabloAlliance_SMS", true);
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            // The record is always 7 ints, which is 28 bytes, in flags2 order.
            for (int i = 0; i < 7; ++i) {
                dataOutputStream.writeInt(GameCanvas.flags2[i]);
            }
            final byte[] byteArray = byteArrayOutputStream.toByteArray();
            // The store's first added record gets ID 1, so later saves overwrite it.
            if (openRecordStore.getNumRecords() > 0) {
                openRecordStore.setRecord(1, byteArray, 0, byteArray.length);
            }
            else {
                openRecordStore.addRecord(byteArray, 0, byteArray.length);
            }
            openRecordStore.closeRecordStore();
            dataOutputStream.close();
        }
        catch (Exception ex) {}
    }

    private static void loadProgress() {
        DataInputStream dataInputStream = null;
        try {
            final RecordStore openRecordStore;
            // A missing store throws, because it is opened without create. In that case flags2
            // stays as it was.
            if ((openRecordStore = RecordStore.openRecordStore("DiabloAlliance_SMS", false)).getNumRecords() > 0) {
                final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(openRecordStore.getRecord(1));
                dataInputStream = new DataInputStream((InputStream)byteArrayInputStream);
                for (int i = 0; i < 7; ++i) {
                    // A short record stops at EOF and keeps the ints already read.
                    GameCanvas.flags2[i] = dataInputStream.readInt();
                }
                openRecordStore.closeRecordStore();
            }
        }
        catch (Exception ex) {
            logError("无短信存档");
        }
        finally {
            if (dataInputStream != null) {
                try {
                    dataInputStream.close();
                }
                catch (IOException ex2) {
                    logError("无短信存档");
                }
            }
        }
    }

    private void applyPurchase(final boolean b, final int n) {
        // b is false: only these cases react, and nothing is saved.
        if (!b) {
            switch (n) {
                case 1: {
                    GameCanvas.flags2[1] = 0;
                    GameCanvas.stepIndex = 3;
                    return;
                }
                case 7: {
                    this.bossSpawned = false;
                    GameCanvas.isRegistered = false;
                    this.bannerShown = true;
                    enterState((byte)15, 4, null);
                    return;
                }
                case 4: {
                    resetKeys();
                    return;
                }
            }
        }
        else if (b) {
            switch (n) {
                case 7: {
                    resetKeys();
                    this.bossSpawned = false;
                    GameCanvas.isRegistered = false;
                    this.bannerShown = false;
                    GameCanvas.player.state = 0;
                    score += 3;
                    refreshPlayerStats();
                    break;
                }
                case 1: {
                    this.bossSpawned = false;
                    GameCanvas.flags2[1] = 1;
                    gold += 1500;
                    GameCanvas.stepIndex = 5;
                    break;
                }
                case 2: {
                    GameCanvas.flags2[2] = 1;
                    GameCanvas.hasBoughtSecond = true;
                    break;
                }
                case 3: {
                    GameCanvas.flags2[3] = 1;
                    GameCanvas.hasBoughtThird = true;
                    break;
                }
                case 5: {
                    score += 3;
                    refreshPlayerStats();
                    break;
                }
                case 4: {
                    gold += 6000;
                    break;
                }
                case 6: {
                    GameCanvas.flags2[6] = 1;
                    // Resets all three equipped slots to item 0, and marks item 0 as owned in each
                    // list.
                    GameCanvas.equippedIndices[0] = (GameCanvas.equippedIndices[1] = (GameCanvas.equippedIndices[2] = 0));
                    GameCanvas.ownedA[0] = (GameCanvas.armorBought[0] = (GameCanvas.enemyAlive[0] = true));
                    selectSingle(GameCanvas.boughtA, 0);
                    selectSingle(GameCanvas.armorEquipped, 0);
                    selectSingle(GameCanvas.boughtC, 0);
                    break;
                }
            }
            // Every successful case is persisted before returning.
            saveProgress();
            saveGame();
            formatTwoDigits(n);
        }
    }
}
