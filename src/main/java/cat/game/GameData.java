package cat.game;

/**
 * The play screen's tables. texts is filled by the menu from "/m.d"; the rest is stage content.
 */
public class GameData {
    public static byte[][] texts;
    public static short[][] scripts = {};
    public static byte[] defaultFlags = new byte[66];
    public static byte[][] popupData = {};
    public static int[][] keyMap = {};
    public static short[][] frames = new short[80][];
    public static byte[] code = new byte[4];
    public static short[][] tiles = {};
    public static byte[][][] actionFrames = {};
    public static short[][] frameRects = {};
}
