package unnamed;

import game.FontDate;

public interface GameConstants extends FontDate,GameStrings,GameData{
    byte[] indices = new byte[]{0,1,2,3,4,5,6};

    /**
     * Interface fields are initialized once when GameConstants is first used.
     */
    int[] goldRowColors = Init.initGoldRowColors();
    /**
     * Each value appears twice, so index i and i^1 give the same colour.
     */
    int[] cyanRowColors = new int[]{65535, 65535,61183, 61183,54527, 54527,43775, 43775,37375, 37375,33023, 33023};
    int[] paleBlueRowColors = new int[]{15858175, 15858175, 15398399, 15398399, 14019839, 14019839, 11262463, 11262463, 9620991, 9620991, 8176639, 8176639};
    /**
     * These eight bytes are the standard PNG file signature.
     */
    byte[] pngHeader = Init.initPngHeader();


    /**
     * MicroEmulator's class loader cannot call static interface methods, so the field
     * initialisers reach these through a nested class.
     */
    class Init {
    static int[] initGoldRowColors(){
        return new int[]{16777065, 16777065, 16380518, 16380518, 15651933, 15651933, 14990679, 14990679, 14395216, 14395216, 13931594, 13931594};
    }

    static byte[] initPngHeader(){
        return new byte[]{(byte) 0x89, (byte) 0x50, (byte) 0x4e, (byte) 0x47, (byte) 0x0d, (byte) 0x0a, (byte) 0x1a, (byte) 0x0a};
    }
    }


}
