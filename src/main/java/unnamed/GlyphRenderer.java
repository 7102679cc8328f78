/*
 * Draws a square monochrome bitmap onto an LCDUI Graphics one pixel at a time. The colour is
 * picked per row from one of three per-row colour tables or plain white, chosen by colorMode.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Mode 0 uses cyanRowColors, 1 plain white, 2 paleBlueRowColors and 3 goldRowColors; any other
 * mode logs an error and leaves the current colour unchanged. The tables are indexed by row
 * number, so they need at least size entries.
 */
public final class GlyphRenderer implements GameConstants {
        // each bitmap row is packed 8 pixels per byte, most significant bit first
        public static void drawBitmap(byte[] bitmap,
                                      Graphics graphics,
                                      int size,
                                      int x,
                                      int y,
                                      int colorMode) {
        // Rounds the row width up to whole bytes: size 12 gives (11 / 8) + 1 = 2 bytes per row,
        // and size 16 also gives 2.
        int bytesPerRow = (size - 1) / 8 + 1;
        for (int i = 0; i < size; i++) {
            switch (colorMode) {
                case 0:
                    graphics.setColor(GameConstants.cyanRowColors[i]);
                    break;
                case 1:
                    graphics.setColor(0xFFFFFF);
                    break;
                case 2:
                    graphics.setColor(GameConstants.paleBlueRowColors[i]);
                    break;
                case 3:
                    graphics.setColor(GameConstants.goldRowColors[i]);
                    break;
                default:
                    GameCanvas.logError("字库颜色设置错误");
            }
            // Each byte's 8 bits are drawn, so a row spans bytesPerRow * 8 columns. Set padding
            // bits past size in the last byte would still be drawn.
            for (int j = 0; j < bytesPerRow; j++) {
                for (int shift = 0; shift < 8; shift++) {
                    // The shift binds tighter than &, so this tests bit (7 - shift) of the byte,
                    // leftmost pixel first.
                    if ((bitmap[i * bytesPerRow + j] & 128 >> shift) != 0) {
                        // A zero-length line is used to plot a single pixel.
                        graphics.drawLine(x + j * 8 + shift, y + i,
                                x + j * 8 + shift, y + i);
                    }
                }
            }
        }
    }
}
