package unnamed;

import game.FontDate;

public interface GameConstants extends FontDate,GameStrings,GameData{
    byte[] indices = new byte[]{0,1,2,3,4,5,6};

    /**
     * Interface fields are initialized once when GameConstants is first used; the local palettes
     * in initColorTable never reach the result.
     */
    int[] colorTable = Init.initColorTable();
    /**
     * Each value appears twice, so index i and i^1 give the same colour.
     */
    int[] shortColors = new int[]{65535, 65535,61183, 61183,54527, 54527,43775, 43775,37375, 37375,33023, 33023};
    int[] colorValues = new int[]{15858175, 15858175, 15398399, 15398399, 14019839, 14019839, 11262463, 11262463, 9620991, 9620991, 8176639, 8176639};
    /**
     * These eight bytes are the standard PNG file signature.
     */
    byte[] pngHeader = Init.initPngHeader();


    /**
     * MicroEmulator's class loader cannot call static interface methods, so the field
     * initialisers reach these through a nested class.
     */
    class Init {
    /**
     * Only the returned literal array is used; the local arrays are discarded.
     */
    static int[] initColorTable(){
        String[] searchTypeValues = {"状态","技能","武器","兵营","戒指","盾牌","装备","购买","升级"};
        int[] groupPresets = new int[4];
        groupPresets[0] = 65;
        groupPresets[1] = 130;
        groupPresets[2] = 190;
        groupPresets[3] = 255;
        int[] palette5 = new int[13];
        palette5[0] = 16258016;
        palette5[1] = 16329186;
        palette5[2] = 16332516;
        palette5[3] = 16534249;
        palette5[4] = 16670957;
        palette5[5] = 16675823;
        palette5[6] = 16679152;
        palette5[7] = 16750068;
        palette5[8] = 16754165;
        palette5[9] = 16758263;
        palette5[10] = 16763641;
        palette5[11] = 16702970;
        palette5[12] = 16777215;
        int[] palette4 = new int[3];
        palette4[0] = 9678080;
        palette4[1] = 16711680;
        palette4[2] = 11206656;
        int[] palette3 = new int[3];
        palette3[0] = 14544383;
        palette3[1] = 30975;
        palette3[2] = 14971;
        int[] palette2 = new int[3];
        palette2[0] = 16580585;
        palette2[1] = 16774656;
        palette2[2] = 9678080;
        int[] palette1 = new int[5];
        palette1[0] = 1840962;
        palette1[1] = 16750679;
        palette1[2] = 12215588;
        palette1[3] = 8748424;
        palette1[4] = 16443350;
        return new int[]{16777065, 16777065, 16380518, 16380518, 15651933, 15651933, 14990679, 14990679, 14395216, 14395216, 13931594, 13931594};
    }

    static byte[] initPngHeader(){
        int[] bValues = new int[4];
        bValues[0] = 830464;
        bValues[1] = 40191;
        bValues[2] = 16750080;
        bValues[3] = 16711680;
        return new byte[]{(byte) 0x89, (byte) 0x50, (byte) 0x4e, (byte) 0x47, (byte) 0x0d, (byte) 0x0a, (byte) 0x1a, (byte) 0x0a};
    }
    }


}
