package cat.game;

import cat.screen.BaseScreen;

import javax.microedition.lcdui.Canvas;

/**
 * The play screen's tables. texts is filled by the menu from "/m.d"; the rest is stage content.
 */
public class GameData {
    public static byte[][] texts;

    // {action, slot, facing, stage, ...}, the rest as runScript reads it for that action
    public static short[][] scripts = {
        { 6, 3, -1, 0, 1, 5, 0 },
        { 0, 4, -1, 0, 9, 0, 20, 50, 0, 5 },
        { 1, 4, -1, 0, 0, 1, 5, 0 },
        { 2, 5, 2, 0, 0, 2, 2, 2 },
        { 7, 6, -1, 0, 1, 3, 30, 9, 1, -1 },
        { 5, 7, -1, 0, 0, 31, 32 },
        { 1, 7, -1, 0, 0, 6 },
        { 3, 8, -1, 0, 0, 0, 0, -1, -1, 0, -1, 0 },
        { 3, 9, -1, 0, 0, 1, 0, 22, -1, 0, -1, 0 },
        { 3, 10, -1, 0, 0, 2, 0, -1, -1, 0, -1, 0 },
        { 0, 4, -1, 9, 0, 1, 130, 50, 0, -1 },
        { 13, 5, -1, 9, 11, 2, 40, 41, 42, 43, 0, 0, 0, 0, 3 },
        { 13, 6, -1, 9, 12, 3, 5, 100 } };

    public static byte[] defaultFlags = new byte[66];

    // mode 0: {side, text index, start line} a panel
    public static byte[][] popupData = { { 0, 4, 1, 1, 5, 5 } };

    // {keyCode, move}: move 1 left, 2 right, 3 up, 4 down
    public static int[][] keyMap = { { BaseScreen.KEY_LEFT, 1 }, { BaseScreen.KEY_RIGHT, 2 },
            { BaseScreen.KEY_UP, 3 }, { BaseScreen.KEY_DOWN, 4 }, { Canvas.KEY_NUM4, 1 },
            { Canvas.KEY_NUM6, 2 }, { Canvas.KEY_NUM2, 3 }, { Canvas.KEY_NUM8, 4 } };

    // Only the bars in "/b1.png" are read, as rows 78 and 79.
    public static short[][] frames = new short[80][];

    public static byte[] code = { 1, 9, 8, 4 };

    // {8, slot, -1, stage, flag}: the zone pushes the cat back while the flag is 0
    public static short[][] tiles = { { 8, 10, -1, 0, 22 } };

    // per action, ticks of {frame, dx, dy}
    public static byte[][][] actionFrames = {
        { { 18, 0, 0 }, { 19, 0, 0 }, { 20, 0, 0 }, { 20, 0, 0 }, { 19, 0, 0 }, { 18, 0, 0 } },
        { { 0, 0, 0 }, { 1, 0, -1 }, { 1, 0, 1 }, { 1, 0, 0 } } };

    // {srcX, srcY, w, h} in the stage image, row t - 10 for sprite type t
    public static short[][] frameRects = { { 0, 120, 12, 10 }, { 24, 120, 8, 8 } };

    static {
        frames[78] = new short[] { 0, 0, 128, 28 };
        frames[79] = new short[] { 0, 28, 128, 48 };
    }
}
