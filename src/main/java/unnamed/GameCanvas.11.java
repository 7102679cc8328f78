package unnamed;
import game.Main;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable, GameEvents, Renderable {
    /**
     * Face 32, style 0 and size 8 are the MIDP constants for monospace, plain, small. Every draw
     * routine here assumes a 240 by 320 screen.
     */
    public static Font monoFont = Font.getFont(32, 0, 8);
    public static Font textFont;
    public static final int charWidth;
    public static final int lineHeight;
    public static boolean paused;
    public static int frameCount;
    public static int mode;
    public static boolean soundEnabled;
    public static boolean busy;
    public static int mapId;
    public static TaskQueue scriptQueue;
    public static int entryX;
    public static int entryY;
    public static boolean[] keyFlags;
    public static Image bufferImage;
    public static Graphics bufferGraphics;
    public static Stage stage;
    public static byte[][] levelData;
    public static boolean[] switches;
    public static int counter;
    public static boolean ready;
    public static TaskQueue eventQueue;
    public static TaskQueue moveQueue;
    public static byte dialogStyle;
    public static boolean countDialogs;
    public static byte dialogCount;
    public static byte bannerOffset;
    public static boolean[] storyFlags;
    public static byte chapter;
    public static boolean scriptRunning;
    public static byte gameState;
    public static boolean dialogDone;
    public static String[] dialogParts;
    public static char[][] pageChars;
    public static String pageColorIndices;
    public static int dialogLines;
    public static final int charsPerLine;
    public static int pageStart;
    public static int pageEnd;
    public static int revealedChars;
    public static boolean lastPage;
    public static final int toastHeight;
    public static int speakerIndex;
    public static String titleText;
    public static int titleX;
    public static final int titleY;
    public static boolean messageShown;
    public static String[] messageLines;
    public static boolean noticeShown;
    public static String noticeText;
    public static int noticeTimer;
    public static boolean noticeDone;
    public static int noticeX;
    public static final int noticeHeight;
    public static final int noticeTop;
    public static final int noticeTextY;
    public static boolean toastShown;
    public static String toastText;
    public static int toastTimer;
    public static int toastX;
    public static boolean scrollShown;
    public static boolean scrollDone;
    public static int scrollHeight;
    public static String[] scrollLines;
    public static int scrollLineCount;
    public static int scrollFullHeight;
    public static int scrollTop;
    public static boolean pictureShown;
    public static String[] pictureLines;
    public static int pictureTimer;
    public static boolean pictureTextShown;
    public static Image pictureImage;
    public static int pictureTextY;
    public static int pictureX;
    public static int pictureY;
    public static boolean fading;
    public static boolean fadeDone;
    public static int fadeType;
    public static int fadeStep;
    public static boolean fadedOut;
    public static boolean flashing;
    public static boolean flashDone;
    public static int flashFrame;
    public static int flashLength;
    public static int waitFrame;
    public static int waitLength;
    public static boolean waiting;
    public static boolean waitDone;
    public static boolean shaking;
    public static boolean shakeDone;
    public static int shakeFrame;
    public static int shakeLength;
    public static final int[] shakeOffsetsX;
    public static final int[] shakeOffsetsY;
    public static boolean menuShown;
    public String[] menuItems;
    public int menuIndex;
    public static boolean cameraBounded;
    public static short[] cameraBounds;
    public static int cameraX;
    public static int cameraY;
    public static int targetX;
    public static int targetY;
    public static int cameraQuake;
    public static Actor cameraTarget;
    public static boolean cameraSettled;
    public static int cameraOffsetY;
    public static int baseLayers;
    public static int topLayers;
    public static boolean useMapBuffer;
    public static short[][][] layerTiles;
    public static Image[] tileImages;
    public static byte[] tileColumns;
    public static boolean redrawMap;
    public static boolean hasOverlay;
    public static boolean cameraLocked;
    public static int layerCount;
    public static short[] layerRows;
    public static short[] layerCols;
    public static byte[] tileWidths;
    public static byte[] tileHeights;
    public static byte[] layerTypes;
    public static Image mapBuffer;
    public static Graphics mapBufferGraphics;
    public static int bufferWidth;
    public static int bufferHeight;
    public static int mapRows;
    public static int mapCols;
    public static int tileWidth;
    public static int tileHeight;
    public static int mapWidth;
    public static int mapHeight;
    public static int bufferRows;
    public static int bufferCols;
    public static int upperRows;
    public static int upperCols;
    public static int upperTileWidth;
    public static int upperTileHeight;
    public static int upperWidth;

    private static void updateDialog() {
        if (isKeyPressed(208)) {
            if (speakerIndex != -1) {
                speakerIndex = -1;
            }
            // The first press while the page is still appearing shows it whole. Only a later press
            // turns the page or ends the dialog.
            if (revealedChars < pageChars[0].length) {
                revealedChars = pageChars[0].length;
            } else if (lastPage) {
                dialogDone = true;
                if (countDialogs) {
                    dialogCount++;
                    debugLog("over ....");
                }
                if (mapId == Story.mapIds[1] && chapter == 3 && !storyFlags[1]) {
                    debugLog("aaaaaaaaaaa");
                }
                // While a script runs, the dialog stays open and closing it is left to the script.
                if (!scriptRunning) {
                    closeDialog();
                }
            } else {
                nextDialogPage();
            }
            resetKeys();
        }
    }

    // Text between a pair of '@' is highlighted; a highlight starting with '0' carries its own
    // 8-character color code, otherwise red is used.
    private static void parseDialog(String text) {
        StringBuffer source = new StringBuffer(text);
        StringBuffer plain = new StringBuffer();
        StringBuffer marks = new StringBuffer();
        StringBuffer colors = new StringBuffer();
        StringBuffer indices = new StringBuffer();
        int segment = 0;
        int inMarkup = 0;
        int colorSet = 0;
        // This builds four strings of equal length except colors. plain holds the text with '&'
        // for each highlighted character. marks holds a fixed placeholder for plain characters and
        // the real character for highlighted ones. indices holds the plain character or the
        // segment number. colors holds 8 characters per segment, with segment n starting at offset
        // n*8.
        for (int pos = 0; pos < source.length(); pos++) {
            char charAt = source.charAt(pos);
            if (inMarkup == 0) {
                if (charAt == '@') {
                    inMarkup = 1;
                    continue;
                }
            } else if (charAt == '@') {
                inMarkup = 0;
                colorSet = 0;
                segment++;
                continue;
            }
            if (inMarkup == 0) {
                plain.append(charAt);
                indices.append(charAt);
                marks.append('\u6211');
            } else {
                if (charAt == '0') {
                    colorSet = 1;
                }
                if (colorSet != 0) {
                    // Each segment owns 8 characters of colors, so while its code is incomplete
                    // the character joins the code, not the text. Example: "@0x00ff00Hi@" stores
                    // "0x00ff00" (the leading '0' included) as segment 0's color and shows "Hi" as
                    // two '&' placeholders.
                    if (colors.length() / 8 == segment) {
                        colors.append(charAt);
                    } else {
                        indices.append(segment);
                        plain.append('&');
                        marks.append(charAt);
                    }
                } else {
                    // A segment whose first character is not '0' gets red, and that first
                    // character is shown as text.
                    colors.append("0xff0000");
                    indices.append(segment);
                    plain.append('&');
                    marks.append(charAt);
                    colorSet = 1;
                }
            }
        }
        dialogParts[0] = plain.toString();
        dialogParts[1] = marks.toString();
        dialogParts[2] = colors.toString();
        dialogParts[3] = indices.toString();
    }

    private static void nextDialogPage() {
        revealedChars = 0;
        pageChars[0] = new char[charsPerLine * dialogLines];
        // This relies on pageEnd still holding the end of the previous page, so the first page
        // needs pageEnd at 0 and lastPage false.
        pageStart = pageEnd;
        pageEnd += pageChars[0].length;
        if (pageEnd >= dialogParts[0].length()) {
            pageEnd = dialogParts[0].length();
            lastPage = true;
        }
        // All parts except colors line up by position, so one pageStart..pageEnd range cuts each
        // of them. The array built above only sets the page size.
        pageChars[0] = dialogParts[0].substring(pageStart, pageEnd).toCharArray();
        pageChars[1] = dialogParts[1].substring(pageStart, pageEnd).toCharArray();
        pageColorIndices = dialogParts[3].substring(pageStart, pageEnd);
    }

    private static void drawColoredChar(Graphics graphics, char character, int x, int y, int color) {
        graphics.setColor(color);
        // Anchor 20 is TOP | LEFT, so x and y give the top-left corner of the glyph.
        graphics.drawChar(character, x, y, 20);
    }

    private static void drawWhiteString(Graphics graphics, String text, int x, int y) {
        graphics.setColor(16777215);
        graphics.drawString(text, x, y, 20);
    }

    private static void drawTitle(Graphics graphics) {
        drawWhiteString(graphics, titleText, titleX, titleY);
    }

    private static void showMessage(String text) {
        messageShown = true;
        messageLines = splitText(text, textFont, 230, '~');
        resetKeys();
    }

    private static void hideMessage() {
        messageShown = false;
        messageLines = null;
        // The script queue resumes only when it is not already busy.
        if (!scriptQueue.isBusy()) {
            scriptQueue.process(0);
        }
    }

    private static void drawMessage(Graphics graphics, int style) {
        int height = 0;
        int top = 0;
        switch (style) {
            case 0:
                // Style 0 centres the box around y 160 with one spare line plus 10 pixels.
                // Example: 2 lines at lineHeight 16 give height 58 and top 131.
                height = lineHeight * (messageLines.length + 1) + 10;
                top = 160 - height / 2;
                if (dialogStyle == 1) {
                    drawPanel(graphics, 20, top, 240, 200);
                }
                break;
            case 1:
                height = lineHeight + 4;
                top = 160 - bannerOffset + 2;
                break;
            default:
                break;
        }
        drawPanel(graphics, 0, top + 2, 240, height);
        for (int line = 0; line < messageLines.length; line++) {
            // (240 - width) >> 1 centres each line. Subtraction binds before the shift.
            int x = (240 - textFont.stringWidth(messageLines[line]) >> 1) + 1;
            drawWhiteString(graphics, messageLines[line], x, top + 5 + line * lineHeight);
        }
    }

    private static void updateMessage() {
        if (isKeyPressed(144)) {
            hideMessage();
            resetKeys();
        }
    }

    private static void showNotice(String text) {
        noticeShown = true;
        noticeText = text;
        noticeDone = false;
        noticeTimer = 0;
        noticeX = (240 - textFont.stringWidth(text)) / 2;
        resetKeys();
    }

    private static void hideNotice() {
        noticeShown = false;
        noticeText = null;
        noticeDone = true;
        noticeTimer = 0;
    }

    private static void drawNotice(Graphics graphics) {
        drawPanel(graphics, 0, noticeTop, 240, noticeHeight);
        drawWhiteString(graphics, noticeText, noticeX, noticeTextY);
    }

    private static void updateNotice() {
        if (isKeyPressed(208)) {
            resetKeys();
            hideNotice();
            return;
        }
        // The timer is read before it is incremented, so the notice closes on the 32nd update
        // unless a key closes it first.
        if (noticeTimer++ > 30) {
            hideNotice();
        }
    }

    private static void hideToast() {
        toastShown = false;
        toastText = null;
        toastTimer = 0;
    }

    private static void drawToast(Graphics graphics) {
        drawPanel(graphics, toastX - 10, 0, textFont.stringWidth(toastText) + 20, toastHeight);
        drawWhiteString(graphics, toastText, toastX, 5);
        // The timer counts draws, not updates, so the toast lasts 47 painted frames.
        if (toastTimer++ > 45) {
            hideToast();
        }
    }

    private static void showScroll(String text) {
        scrollLines = splitText(text, textFont, 214, '^');
        // This centres the text block on the 320-pixel screen. Example: 5 lines at lineHeight 16
        // give (320-90)>>1 = 115. Text taller than the screen gives a negative top.
        scrollTop = 320 - scrollLines.length * (lineHeight + 2) >> 1;
        scrollFullHeight = scrollLines.length * (lineHeight + 2);
        scrollLineCount = scrollLines.length;
        scrollHeight = 0;
        scrollShown = true;
        scrollDone = false;
        resetKeys();
    }

    private static void hideScroll() {
        scrollShown = false;
        scrollDone = true;
        scrollHeight = 0;
        scrollLines = null;
        scrollTop = 0;
    }

    private static void drawScroll(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        graphics.setColor(16777215);
        // The clip grows each frame to reveal the text line by line
        graphics.setClip(0, scrollTop, 240, scrollHeight);
        for (int line = 0; line < scrollLineCount; line++) {
            graphics.drawString(scrollLines[line], 12, scrollTop + (lineHeight + 2) * line, 0);
        }
        graphics.setClip(0, 0, 240, 320);
    }

    private static void updateScroll() {
        if (isKeyPressed(144)) {
            if (scrollHeight < scrollFullHeight) {
                scrollHeight = scrollFullHeight;
            } else {
                scrollDone = true;
            }
            resetKeys();
            return;
        }
        if (scrollHeight < scrollFullHeight) {
            // The reveal grows one pixel per update. A key press first completes it, and a second
            // press only sets scrollDone.
            scrollHeight++;
        }
    }

    private static void hidePicture() {
        // A fully faded step is reset here so the picture does not leave the screen black.
        if (fadeStep >= 10) {
            fadeStep = 0;
        }
        pictureImage = null;
        pictureTextY = 0;
        pictureX = 0;
        pictureY = 0;
        pictureLines = null;
        pictureShown = false;
        if (gameState == 11) {
            busy = false;
            getInstance().changeState((byte) 3, 6, null);
        }
    }

    private static void drawPicture(Graphics graphics) {
        drawBackground(graphics, 0);
        if (pictureImage != null) {
            graphics.drawImage(pictureImage, pictureX, pictureY, 20);
        }
        if (pictureTextShown) {
            graphics.setColor(16777215);
            for (int line = 0; line < pictureLines.length; line++) {
                graphics.drawString(pictureLines[line], 10, pictureTextY + (lineHeight + 2) * line, 20);
            }
        }
        // The timer also advances in drawing, so the picture closes itself after 61 draws. A key
        // can close it only after 20.
        pictureTimer++;
        if (pictureTimer > 60) {
            hidePicture();
        }
    }

    private static void updatePicture() {
        if (pictureTimer > 20 && isKeyPressed(144)) {
            hidePicture();
        }
    }

    // Odd fade types fade out to black, even ones fade back in
    private static void startFade(int type) {
        if (type == 0) {
            fadedOut = false;
        }
        fadeType = type;
        fadeStep = 10;
        // A fade-out counts fadeStep up from 0 and a fade-in counts down from 10.
        if (type % 2 == 1) {
            fadeStep = 0;
        }
        fading = true;
        fadeDone = false;
    }

    private static void updateFade() {
        if (fading) {
            // A fade-out ends after 10 updates, with fadedOut set. A fade-in needs 11 updates (10
            // down to -1) and then clamps to 0.
            if (fadeType % 2 == 1) {
                fadeStep++;
                if (fadeStep >= 10) {
                    fadeDone = true;
                    fading = false;
                    fadeStep = 10;
                    fadedOut = true;
                    return;
                }
            } else {
                fadeStep--;
                if (fadeStep < 0) {
                    fadeDone = true;
                    fading = false;
                    fadeStep = 0;
                }
            }
        }
    }

    private static void drawFade(Graphics graphics) {
        if (fadeType == -1) {
            return;
        }
        graphics.setColor(0);
        // Progress is 16.16 fixed point: fadeStep 5 gives 32768, half of a full cell.
        int progress = Math.min(fadeStep * 65536 / 10, 65536);
        if (!fadeDone) {
            for (int row = 0; row < 15; row++) {
                for (int col = 0; col < 20; col++) {
                    // Integer division spreads the remainder, so cell heights alternate between 21
                    // and 22 pixels and still cover all 320 rows.
                    int cellX = col * 240 / 20;
                    int cellY = row * 320 / 15;
                    int cellWidth = (col + 1) * 240 / 20 - cellX;
                    int cellHeight = (row + 1) * 320 / 15 - cellY;
                    // Cells further right and down grow faster, so the dark sweeps in from the
                    // lower right. Example: at progress 32768, cell row 7, column 9 gives 32768 +
                    // 2*32768*63/64 = 97280, clamped to full.
                    int scale = Math.min(progress + 2 * progress * (row * col) / 64, 65536);
                    graphics.fillRect(cellX + 0, cellY + 0, cellWidth * scale / 65536, cellHeight * scale / 65536);
                }
            }
        } else if (fadeType % 2 == 1) {
            graphics.fillRect(0, 0, 240, 320);
        }
    }

    private static void startFlash(int length) {
        flashing = true;
        flashDone = false;
        flashFrame = 0;
        flashLength = length;
    }

    private static void stopFlash() {
        flashing = false;
        flashDone = true;
        flashFrame = -1;
        flashLength = -1;
    }

    private static void drawFlash(Graphics graphics) {
        // Odd frames are white, so the screen blinks every other frame.
        if (flashFrame % 2 != 0) {
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, 240, 320);
        }
        // flashDone is set after flashLength + 2 draws. The other flash fields are reset only by
        // stopFlash.
        if (flashFrame++ > flashLength) {
            flashDone = true;
        }
    }

    private static void startWait(int length) {
        waiting = true;
        waitDone = false;
        waitFrame = 0;
        waitLength = length;
    }

    private static void stopWait() {
        waiting = false;
        waitDone = true;
        waitFrame = -1;
        waitLength = -1;
    }

    private static void updateWait() {
        // Example: waitLength 10 sets waitDone on the 12th call.
        if (waitFrame++ > waitLength) {
            waitDone = true;
        }
    }

    public static void startShake(int length) {
        shaking = true;
        shakeDone = false;
        shakeFrame = 0;
        shakeLength = length;
    }

    public static void stopShake() {
        shaking = false;
        shakeDone = true;
        shakeFrame = -1;
        shakeLength = -1;
    }

    private static void applyShake(Graphics graphics) {
        // The offsets alternate between entries 0 and 1 each frame, so both arrays need at least
        // two entries.
        graphics.translate(shakeOffsetsX[shakeFrame % 2], shakeOffsetsY[shakeFrame % 2]);
        if (shakeFrame++ > shakeLength) {
            shakeDone = true;
            shaking = false;
            graphics.translate(0, 0);
        }
    }

    private static void changeMap(int map, int x, int y, int entryDirection) {
        mapId = map;
        entryX = x;
        entryY = y;
        Main.canvas.changeState((byte) 8, 7, null);
    }

    public static void addEvent(int id, int time) {
        Task task;
        (task = new Task()).id = id;
        task.time = time;
        eventQueue.push(task);
    }

    public static void addMove(int x, int y, int time, boolean repeat) {
        Task task;
        (task = new Task()).time = time;
        task.x = x;
        task.y = y;
        task.repeat = repeat;
        moveQueue.push(task);
    }

    public final void setMenu(int count, String title, String first, String second, String third, String fourth) {
        menuItems = new String[count];
        if ((!first.equals("") || first != null) && count >= 1) {
            menuItems[0] = first;
        }
        if ((!second.equals("") || second != null) && count >= 2) {
            menuItems[1] = second;
        }
        if ((!third.equals("") || third != null) && count >= 3) {
            menuItems[2] = third;
        }
        if ((!fourth.equals("") || fourth != null) && count >= 4) {
            menuItems[3] = fourth;
        }
        menuIndex = 0;
        menuShown = true;
    }

    private static void resetCamera() {
        cameraX = 0;
        cameraY = 0;
        cameraTarget = null;
    }

    public static void followActor(Actor actor, boolean snap) {
        // While cameraLocked is set the followed actor stays unchanged, but the snap and redraw
        // still apply.
        if (!cameraLocked) {
            cameraTarget = actor;
        }
        redrawMap = snap;
        cameraSettled = snap;
        updateCamera(snap);
    }

    private static void focusCamera(int x, int y, boolean snap) {
        // Dropping the actor makes updateCamera use targetX and targetY as given.
        if (cameraTarget != null) {
            cameraTarget = null;
        }
        targetX = x;
        targetY = y;
        redrawMap = snap;
        cameraSettled = snap;
        updateCamera(snap);
    }

    private static void updateCamera(boolean snap) {
        if (cameraTarget != null) {
            targetX = cameraTarget.posX;
            targetY = cameraTarget.posY;
        }
        // 120 is half the 240-pixel screen width, so the target sits horizontally centred.
        // Vertically it sits cameraOffsetY below the top.
        int x = targetX - 120;
        short minX = cameraBounded ? cameraBounds[0] : (short) 0;
        int maxX = cameraBounded ? (int) cameraBounds[2] : mapWidth - 240;
        // The result is clamped to [min, max - 1]. Without bounds the maximum is the last
        // full-screen scroll position.
        if (x < minX) {
            x = minX;
        } else if (x >= maxX) {
            x = maxX - 1;
        }
        int y = targetY - cameraOffsetY;
        short minY = cameraBounded ? cameraBounds[1] : (short) 0;
        int maxY = cameraBounded ? (int) cameraBounds[3] : mapHeight - 320;
        if (y < minY) {
            y = minY;
        } else if (y >= maxY) {
            y = maxY - 1;
            if (y < 0) {
                y = 0;
            }
        }
        // Each call nudges cameraY by 4 pixels, alternating the sign, and counts the quake down. A
        // snap below overwrites cameraY.
        if (cameraQuake > 0) {
            cameraY += cameraQuake % 2 == 1 ? 4 : -4;
            cameraQuake--;
        }
        // A snap also rewrites the target to the clamped position, so later updates with no actor
        // start from where the camera actually is.
        if (snap) {
            cameraX = x;
            cameraY = y;
            targetX = x + 120;
            targetY = y + cameraOffsetY;
        } else {
            int dx = x - cameraX;
            int dy = y - cameraY;
            int absX = Math.abs(dx);
            int absY = Math.abs(dy);
            // Move at most 30 pixels per frame along the major axis, keeping the direction
            if (absX > absY) {
                if (absX > 30) {
                    // The slope is kept in 8-bit fixed point, so the minor axis keeps the
                    // direction. Example: dx 90, dy 45 gives slope 128, then dx 30 and dy
                    // 30*128>>8 = 15.
                    int slope = (dy << 8) / dx;
                    dx = dx > 0 ? 30 : -30;
                    dy = dx * slope >> 8;
                }
            } else if (absX < absY && absY > 30) {
                int slope = (dx << 8) / dy;
                dy = dy > 0 ? 30 : -30;
                dx = dy * slope >> 8;
            }
            cameraX += dx;
            cameraY += dy;
        }
        // This compares positions in 4-pixel blocks, and blocks at most one apart count as
        // settled. Only the horizontal axis is checked.
        if (x >> 2 == cameraX >> 2 || (x >> 2) - 1 == cameraX >> 2 || x >> 2 == (cameraX >> 2) - 1) {
            cameraSettled = true;
        }
    }

    /**
     * Tile images and layer types are kept; only the per-layer tile data is dropped.
     */
    private static void releaseLayerData() {
        tileColumns = null;
        layerRows = null;
        layerCols = null;
        tileWidths = null;
        tileHeights = null;
        layerTiles = (short[][][]) null;
    }

    private static void loadLayers(int mapIndex) {
        DataInputStream stream = null;
        try {
            stream = openResource(ResourceNames.files[26], mapIndex);
            layerCount = stream.readUnsignedByte();
            layerTypes = new byte[layerCount];
            layerRows = new short[layerCount];
            layerCols = new short[layerCount];
            tileWidths = new byte[layerCount];
            tileHeights = new byte[layerCount];
            layerTiles = new short[layerCount][][];
            for (int layer = 0; layer < layerCount; layer++) {
                layerTypes[layer] = stream.readByte();
                layerCols[layer] = stream.readShort();
                layerRows[layer] = stream.readShort();
                tileWidths[layer] = stream.readByte();
                tileHeights[layer] = stream.readByte();
                layerTiles[layer] = new short[layerRows[layer]][layerCols[layer]];
                // The last layer is stored as bytes, the others as shorts
                if (layer + 1 == layerCount) {
                    for (int row = 0; row < layerRows[layer]; row++) {
                        for (int col = 0; col < layerCols[layer]; col++) {
                            layerTiles[layer][row][col] = (short) stream.readByte();
                        }
                    }
                } else {
                    for (int row = 0; row < layerRows[layer]; row++) {
                        for (int col = 0; col < layerCols[layer]; col++) {
                            layerTiles[layer][row][col] = stream.readShort();
                        }
                    }
                }
            }
        } catch (Exception e) {
            reportError("plfd");
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {}
            }
        }
    }

    private static void loadTileImages(boolean fromPack) {
        // Images load only when tileImages is null, so releaseMap must clear it before another
        // map's tiles can load.
        if (tileImages == null) {
            tileImages = new Image[TileSets.mapTiles[mapId].length];
            tileColumns = new byte[tileImages.length];
            for (int index = 0; index < tileImages.length; index++) {
                try {
                    int imageId = TileSets.mapTiles[mapId][index];
                    // Neighbouring entries with the same image id share one Image rather than
                    // loading it twice.
                    if (index > 0 && TileSets.mapTiles[mapId][index - 1] == imageId) {
                        tileImages[index] = tileImages[index - 1];
                    } else if (fromPack) {
                        DataInputStream stream = null;
                        try {
                            stream = openResource(ResourceNames.files[2], imageId);
                            // A packed image is an unsigned-short byte length followed by that
                            // many bytes of image data.
                            int length = stream.readUnsignedShort();
                            byte[] data = new byte[length];
                            stream.read(data);
                            tileImages[index] = Image.createImage(data, 0, length);
                        } catch (Exception e) {} finally {
                            if (stream != null) {
                                try {
                                    stream.close();
                                } catch (IOException e) {}
                            }
                        }
                    } else if (mapId >= 43 && mapId <= 47 || mapId == 50 || mapId == 51 || mapId == 53 || mapId == 59 || mapId == 62 || mapId == 68) {
                        tileImages[index] = filterImage(Image.createImage(new StringBuffer().append("/").append(TileSets.imageFiles[imageId]).toString()));
                    } else {
                        tileImages[index] = Image.createImage(new StringBuffer().append("/").append(TileSets.imageFiles[imageId]).toString());
                    }
                } catch (IOException e) {
                    reportError(new StringBuffer().append("!!! /").append(TileSets.imageFiles[TileSets.mapTiles[mapId][index]]).toString());
                }
                // The tile image index doubles as the layer index for the tile width, so image i
                // must match layer i.
                tileColumns[index] = (byte) (tileImages[index].getWidth() / tileWidths[index]);
            }
        }
    }

    private static void initMap() {
        // This needs loadLayers to have run and at least three layers, since layer 0 sets the map
        // size and layer 2 the upper layer.
        hasOverlay = layerTypes[layerCount - 1] == 1;
        mapRows = layerRows[0];
        mapCols = layerCols[0];
        tileWidth = tileWidths[0];
        tileHeight = tileHeights[0];
        mapWidth = mapCols * tileWidth;
        mapHeight = mapRows * tileHeight;
        upperRows = layerRows[2];
        upperCols = layerCols[2];
        upperTileWidth = tileWidths[2];
        upperTileHeight = tileHeights[2];
        upperWidth = upperRows * upperTileWidth;
        // The buffer is the screen rounded to whole tiles plus one extra tile. Example: 16-pixel
        // tiles give 256 wide, and 32-pixel tiles give (240+16)/32*32+32 = 288.
        bufferWidth = (240 + 240 % tileWidth) / tileWidth * tileWidth + tileWidth;
        bufferHeight = (320 + 320 % tileHeight) / tileHeight * tileHeight + tileHeight;
        bufferRows = bufferHeight / tileHeight;
        bufferCols = bufferWidth / tileWidth;
        if (useMapBuffer) {
            mapBuffer = Image.createImage(bufferWidth, bufferHeight);
            mapBufferGraphics = mapBuffer.getGraphics();
        }
        // This comes after the sizes because loadTileImages reads tileWidths.
        loadTileImages(true);
        if (hasOverlay) {
            baseLayers = 4;
            topLayers = 3;
        } else {
            baseLayers = 4;
            topLayers = 4;
        }
        redrawMap = true;
    }

    private static void releaseMap() {
        layerTiles = (short[][][]) null;
        tileImages = null;
        layerRows = null;
        layerCols = null;
        tileWidths = null;
        tileHeights = null;
        mapBuffer = null;
        mapBufferGraphics = null;
        System.gc();
    }
}
