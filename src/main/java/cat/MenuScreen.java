/*
 * Runs the title and menu screens: a splash image shows for about three seconds, then scenes
 * described by the bytes of /m.d are drawn, each a background, sprites and text blocks, and key
 * presses move between scenes through a table of targets for each scene. The constructor loads the
 * settings and saved game bytes from record 1 of SaveStore, the images and the scene data, then
 * starts a GameLoop. Left and right moves slide the sliding sprites of the old and new scene
 * across the screen over several frames, and keys are ignored meanwhile. Targets of 140 and above
 * stop the loop, free the images and hand control to a GameScreen, and returnFromGame restarts the
 * loop and reloads the images. The settings and saved game bytes are stored together in one
 * record.
 */
package cat;

import cat.game.GameData;
import cat.game.GameLoop;
import cat.game.GameScreen;
import cat.screen.BaseScreen;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Title screen. It shows a splash image, then draws data-driven scenes from "/m.d" and switches to
 * a GameScreen when a key press leads to a state of 140 or above.
 */
public class MenuScreen extends BaseScreen {

    private gameMIDlet midlet = null;
    /**
     * The GameScreen last shown, kept so continueGame can resume it; newGame drops it, and so does
     * keyPressed unless a saved game was resumed.
     */
    private GameScreen screen = null;
    private GameLoop gameLoop;
    /**
     * Pixels added to scrollOffset on each scrolling frame, indexed by scrollStep; steps start at
     * 2 and stop at the last entry, so a slide moves 8, then 16, then 32 pixels a frame.
     */
    private static byte[] scrollSpeeds = { 2, 4, 8, 16, 32 };
    private boolean scrolling;
    private int scrollOffset;
    /**
     * 0 moves both scenes left, the incoming one entering from the right; 1 moves them right.
     */
    private int scrollDirection;
    private int scrollStep;
    /**
     * prevState and nextState are the scenes sliding out and in while scrolling is set.
     */
    private int prevState;
    private int nextState;
    private boolean splashShowing;
    private long splashStartTime;
    /**
     * Milliseconds of splash still to show; drawFrame takes the elapsed time off it on each frame.
     */
    private long splashTimeLeft = 3000L;
    /**
     * Four values from the head of /m.d, passed to drawFrameClipped by drawSprites; index 2 is
     * also the distance a scene slides.
     */
    private static short[] spriteMetrics;
    /**
     * Source x of each glyph in fontImage, indexed by character code, with charWidths giving the
     * matching width; code 79 is the word separator and has width 0.
     */
    public static final int[] charOffsets = { 0, 7, 14, 21, 28, 35, 42, 49, 56, 61, 68, 75, 82, 90, 97, 104, 111, 118, 125, 132,
            139, 146, 153, 162, 169, 176, 183, 190, 197, 204, 210, 218, 225, 236, 243, 250, 257, 264, 272, 279, 285, 292, 299,
            306, 313, 320, 327, 335, 341, 349, 358, 365, 373, 379, 384, 392, 399, 406, 410, 417, 424, 431, 438, 445, 452, 459,
            466, 470, 473, 480, 487, 494, 497, 500, 504, 511, 517, 523, 530, 0 };
    public static final byte[] charWidths = { 6, 6, 6, 6, 6, 6, 6, 6, 4, 6, 6, 6, 7, 6, 6, 6, 6, 6, 6, 6, 6, 6, 8, 6, 6, 6, 6, 6,
            6, 5, 7, 6, 10, 6, 6, 6, 6, 7, 6, 5, 6, 6, 6, 6, 6, 6, 6, 5, 7, 8, 6, 7, 5, 4, 7, 6, 6, 3,
            6, 6, 6, 6, 6, 6, 6, 6, 3, 2, 6, 6, 4, 2, 2, 3, 6, 6, 6, 6, 3, 0 };
    /**
     * Stored as the first two bytes of record 1, and also added to the frame index of sprite
     * references from 40 up; {1, 0} stays when no record can be read.
     */
    public static int[] settings = { 1, 0 };
    /**
     * Game bytes stored after the two settings bytes in record 1; only a newly built GameScreen
     * receives them.
     */
    private static byte[] savedData = null;
    /**
     * Set when a saved game was loaded or when returnFromGame reports one; while false, keyPressed
     * drops the kept GameScreen.
     */
    private static boolean resumed = false;
    /**
     * The last image stage asked for other than 0, reloaded by returnFromGame.
     */
    private int loadState;
    private static Image spriteSheet = null;
    private static Image textSheet = null;
    private static Image splashImage = null;
    public static Image fontImage = null;
    /**
     * Read cursor into data, advanced by nextByte during loadData.
     */
    int readPos;
    private int frameCount;
    /**
     * Four bytes each, passed as the frame of drawFrameFilled and drawFrameClipped, in the same
     * order as the glyph frames of drawTextWrapped, where index 0 is source x and index 2 width.
     */
    private short[][] frames;
    private static int offsetCount;
    /**
     * Big-endian values of three bytes each, used as background fills and as the fill argument of
     * drawFrameFilled.
     */
    private static int[] offsets;
    private int spriteDefCount;
    /**
     * Five values per sprite: frame index (100 added marks a sprite that slides during scrolling),
     * x, y, an offsets index or 100 for none, and a frame count that animates when above 1.
     */
    private int[][] spriteDefs;
    private int sceneCount;
    /**
     * Per scene, element 0 is an offsets index for the background, or 100 or more for the fallback
     * chosen in drawFrame; the rest are sprite references: below 40 a plain spriteDefs index, 40
     * or 80 added for a settings variant, 160 added for a text block.
     */
    private int[][] sceneSprites;
    private int reserved;
    /**
     * Seven targets per scene; keyMap selects the column and keyPressed interprets the value.
     */
    private int[][] stateTargets;
    private int textCount;
    /**
     * In each string, index 1 is an x shift and character codes start at index 2.
     */
    private byte[][] textStrings;
    private int animCount;
    /**
     * Each entry holds x, y and line spacing, then textStrings indices that drawAnimation draws
     * one below another.
     */
    private byte[][] animations;
    /**
     * Scene entered on return from a game: index 0 without a save, index 1 with one.
     */
    private int[] startStates;
    private int state;
    private boolean paused;
    /**
     * Counts drawn frames and drives the cycling of animated sprites.
     */
    private int frameCounter;
    /**
     * Width in pixels of the text last laid out by drawTextWrapped; mod 5 sets it without drawing.
     */
    public int lastTextWidth;
    private byte[] data;
    /**
     * Maps a key code to a column of stateTargets, 0 to 5; only the first matching entry counts,
     * so each key reaches one column.
     */
    public static final int[][] keyMap = { { Canvas.KEY_NUM4, 2 }, { Canvas.KEY_NUM6, 3 }, { Canvas.KEY_NUM2, 0 },
            { Canvas.KEY_NUM8, 1 }, { KEY_LEFT, 2 }, { KEY_RIGHT, 3 }, { KEY_UP, 0 }, { KEY_DOWN, 1 },
            { Canvas.KEY_NUM5, 4 }, { KEY_FIRE, 4 }, { KEY_SOFT_LEFT, 4 }, { KEY_SOFT_RIGHT, 5 } };

    public MenuScreen(gameMIDlet gMidlet) {
        state = 1;
        lastTextWidth = 0;
        readPos = 0;
        loadState = 0;

        midlet = gMidlet;
        paused = false;
        loadSettings();
        loadImages(3);
        // The splash loads first; if it loaded, the sprite sheet waits until drawFrame ends the
        // splash, otherwise it loads now.
        if (splashShowing) {
            splashStartTime = System.currentTimeMillis();
        } else {
            loadImages(1);
        }
        loadData();
        loadPlayer(0, "/0.s", "audio/midi");

        // Scene 6 is the first menu scene, where keyPressed hands keys to handleSoftKey.
        state = 6;
        frameCounter = 0;
        scrolling = false;
        scrollOffset = 0;
        gameLoop = new GameLoop(this, 100);
        gameLoop.start();
    }

    /**
     * Returns the byte at readPos as 0 to 255 and advances; every count and value in /m.d is read
     * this way.
     */
    private short nextByte() {
        return (short) (data[readPos++] & 255);
    }

    private short byteAt(int offset) {
        return (short) (data[offset] & 255);
    }

    /**
     * Parses /m.d in one pass, in a fixed order: two start states, four metrics, frames, offsets,
     * sprite definitions, scenes, state targets, text strings, animations, then scripts. Each
     * variable section starts with a count byte, except the state targets, which reuse the scene
     * count.
     */
    private void loadData() {
        InputStream stream = null;
        try {
            stream = getClass().getResourceAsStream("/m.d");
            // A fixed 5000-byte buffer: a longer file is cut off, and bytes past the end of a
            // shorter one stay zero. The loop ends on end of stream or when the buffer is full.
            data = new byte[5000];
            // One read may return only part of the stream, so reading goes on to its end.
            int total = 0;
            int count;
            while ((count = stream.read(data, total, data.length - total)) > 0) {
                total += count;
            }
        } catch (Exception e) {
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                }
            }
        }

        readPos = 0;
        startStates = new int[2];
        startStates[0] = nextByte();
        startStates[1] = nextByte();

        spriteMetrics = new short[4];
        spriteMetrics[0] = nextByte();
        spriteMetrics[1] = nextByte();
        spriteMetrics[2] = nextByte();
        spriteMetrics[3] = nextByte();

        frameCount = nextByte();
        frames = new short[frameCount][4];

        for (int i = 0; i < frameCount; ++i) {
            for (int j = 0; j < 4; ++j) {
                frames[i][j] = nextByte();
            }
        }

        offsetCount = nextByte();
        offsets = new int[offsetCount];

        for (int i = 0; i < offsetCount; ++i) {
            // Example: bytes 1, 2, 3 give 1 * 65536 + 2 * 256 + 3 = 66051.
            offsets[i] = byteAt(readPos + 2) + byteAt(readPos + 1) * 256 + byteAt(readPos) * 65536;
            readPos += 3;
        }

        spriteDefCount = nextByte();
        spriteDefs = new int[spriteDefCount][5];

        for (int i = 0; i < spriteDefCount; ++i) {
            for (int j = 0; j < 5; ++j) {
                spriteDefs[i][j] = nextByte();
            }
        }

        sceneCount = nextByte();
        sceneSprites = new int[sceneCount][];

        for (int i = 0; i < sceneCount; ++i) {

            // A count byte n is followed by n + 1 entries: the background plus n sprite
            // references.
            int[] sprites = new int[nextByte() + 1];

            for (int j = 0; j < sprites.length; ++j) {
                sprites[j] = nextByte();
            }

            sceneSprites[i] = sprites;
        }

        // One row of seven for each scene, with no count byte of its own.
        stateTargets = new int[sceneCount][7];

        for (int i = 0; i < sceneCount; ++i) {
            for (int j = 0; j < 7; ++j) {
                stateTargets[i][j] = nextByte();
            }
        }

        textCount = nextByte();
        textStrings = new byte[textCount][];

        for (int i = 0; i < textCount; ++i) {
            // A length byte n is followed by n + 2 bytes: two leading bytes, then n character
            // codes.
            byte[] text = new byte[nextByte() + 2];

            for (int j = 0; j < text.length; ++j) {
                text[j] = (byte) nextByte();
            }

            textStrings[i] = text;
        }

        animCount = nextByte();
        animations = new byte[animCount][];

        for (int i = 0; i < animCount; ++i) {

            // A length byte n is followed by n + 3 bytes: x, y, line spacing, then n text indices.
            byte[] animFrames = new byte[nextByte() + 3];

            for (int j = 0; j < animFrames.length; ++j) {
                animFrames[j] = (byte) nextByte();
            }
            animations[i] = animFrames;
        }

        // The rest of the data holds scripts, each terminated by a 255 byte
        int remaining = data.length - readPos;
        int scriptCount = 0;
        // Room for the lengths of up to 90 scripts.
        int[] counts = new int[90];
        byte b;
        int k = 0;
        int run = 0;

        // Each run length counts its terminator, so zero bytes after the last 255 form no script.
        for (k = 0; k < remaining; ++k) {

            ++run;
            if (byteAt(readPos + k) == 255) {
                counts[scriptCount] = run;
                run = 0;
                ++scriptCount;
            }
        }

        GameData.texts = new byte[scriptCount][];

        for (int i = 0; i < scriptCount; ++i) {

            // Length run + 1 holds the leading bytes 2 and 0 followed by the run without its 255.
            // Example: bytes 5, 6, 255 give a run of 3 and the array {2, 0, 5, 6}.
            GameData.texts[i] = new byte[counts[i] + 1];
            GameData.texts[i][0] = 2;
            GameData.texts[i][1] = 0;

            for (k = 0; k < counts[i]; ++k) {
                // nextByte also steps over the terminator, so the next script starts right after
                // it.
                if ((b = (byte) nextByte()) != -1) {
                    GameData.texts[i][k + 2] = b;
                }
            }
        }
    }

    /**
     * Stage 1 loads the sprite sheet, 2 the sprite and text sheets, 3 the splash, and 0 drops all
     * three; fontImage loads on the first call and stage 0 does not drop it. Load failures are
     * ignored.
     */
    private void loadImages(int stage) {
        if (stage > 0) {
            // Stage 0 only frees images and is not recorded. returnFromGame reloads the last set
            // that was asked for.
            loadState = stage;
        }
        try {
            if (fontImage == null) {
                fontImage = Image.createImage("/f.p");
            }
            switch (stage) {
                case 2:
                    spriteSheet = Image.createImage("/m.p");
                    textSheet = Image.createImage("/t.p");
                    break;
                case 1:
                    spriteSheet = Image.createImage("/m.p");
                    break;
                case 0:
                    spriteSheet = null;
                    textSheet = null;
                    splashImage = null;
                    System.gc();
                    break;
                case 3:
                    // Cleared first so a failed load leaves splashShowing false and the
                    // constructor loads the sprite sheet instead.
                    splashShowing = false;
                    splashImage = Image.createImage("/p.p");
                    splashShowing = true;
                    break;
            }
        } catch (Exception e) {
        }
    }

    private void reset() {
    }

    /**
     * Draws the splash while it lasts, otherwise the background and sprites of the given scene;
     * sliding sprites are skipped during a scroll because updateScroll draws them.
     */
    private void drawFrame(Graphics g, int scene) {
        int frameIdx;
        int adjust;
        boolean draw;
        boolean textMode;
        int spriteIdx;

        if (splashShowing) {
            g.drawImage(splashImage, g.getClipWidth() >> 1, g.getClipHeight() >> 1, Graphics.VCENTER | Graphics.HCENTER);
            // The time since the last frame comes off the remaining 3000 ms, and the splash ends
            // on the first frame where the total drops below zero.
            splashTimeLeft -= (System.currentTimeMillis() - splashStartTime);
            if (splashTimeLeft >= 0) {
                splashStartTime = System.currentTimeMillis();
                return;
            }
            splashShowing = false;
            // The splash is freed before the sprite sheet loads.
            loadImages(0);
            loadImages(1);
        }

        // Scene 12 always gets a 0 fill, whatever its first element.
        if (scene != 12) {
            if (sceneSprites[scene][0] < 100) {
                BaseScreen.fillBackground(g, offsets[sceneSprites[scene][0]]);
            } else if (state >= 6 && state <= 13) {
                BaseScreen.fillBackground(g, 0);
            } else {
                g.drawImage(textSheet, 0, 0, 0);
            }
        } else {
            BaseScreen.fillBackground(g, 0);
        }

        for (int i = 1; i < sceneSprites[scene].length; ++i) {

            draw = true;
            textMode = false;
            spriteIdx = sceneSprites[scene][i];
            adjust = 0;
            // 160 and above marks a text block; 80 and 40 pick a frame variant from the settings
            if (spriteIdx >= 160) {
                spriteIdx -= 160;
                textMode = true;
            } else if (spriteIdx >= 80) {
                spriteIdx -= 80;
                adjust = settings[1];
            } else if (spriteIdx >= 40) {
                spriteIdx -= 40;
                adjust = settings[0];
            }
            if (textMode) {
                drawAnimation(g, spriteIdx);
                continue;
            }
            frameIdx = spriteDefs[spriteIdx][0];
            // A frame index of 100 or more marks a sliding sprite, drawn here only while no scroll
            // runs.
            if (frameIdx >= 100) {
                frameIdx -= 100;
                if (scrolling) {
                    draw = false;
                }
            }
            if (!draw) {
                continue;
            }
            // With a frame count above 1 the frame cycles with frameCounter and no settings
            // variant is added. Example: count 3 and frameCounter 7 show frame frameIdx + 1.
            if (spriteDefs[spriteIdx][4] > 1) {
                BaseScreen
                        .drawFrameFilled(
                                g,
                                spriteSheet,
                                spriteDefs[spriteIdx][1],
                                spriteDefs[spriteIdx][2],
                                frames[frameIdx
                                        + (frameCounter % spriteDefs[spriteIdx][4])],
                                spriteDefs[spriteIdx][3] != 100 ? offsets[spriteDefs[spriteIdx][3]]
                                        : -1);
            } else {
                BaseScreen.drawFrameFilled(g, spriteSheet,
                        spriteDefs[spriteIdx][1], spriteDefs[spriteIdx][2],
                        frames[frameIdx + adjust],
                        spriteDefs[spriteIdx][3] != 100 ? offsets[spriteDefs[spriteIdx][3]] : -1);
            }
        }
    }

    /**
     * Draws only the sliding sprites of a scene, shifted by scrollOffset; base 0 is the scene
     * leaving and base 1 the scene arriving, which starts spriteMetrics[2] away on the opposite
     * side. Text blocks are skipped.
     */
    private void drawSprites(Graphics g, int base, int scene) {

        for (int i = 1; i < sceneSprites[scene].length; ++i) {

            int spriteIdx = sceneSprites[scene][i];
            int adjust = 0;

            if (spriteIdx < 160) {
                if (spriteIdx >= 80) {
                    spriteIdx -= 80;
                    adjust = settings[1];
                } else if (spriteIdx >= 40) {
                    spriteIdx -= 40;
                    adjust = settings[0];
                }

                int newIdx = spriteDefs[spriteIdx][0];

                if (newIdx >= 100) {
                    newIdx -= 100;

                    // Direction 0: both scenes move left, the arriving one starting at x +
                    // spriteMetrics[2]; direction 1 mirrors this.
                    if (scrollDirection == 0) {
                        if (base == 0) {
                            BaseScreen.drawFrameClipped(g, spriteMetrics, spriteSheet,
                                    (spriteDefs[spriteIdx][1] & 0xff) - scrollOffset, spriteDefs[spriteIdx][2],
                                    frames[newIdx + adjust]);
                        } else {
                            BaseScreen.drawFrameClipped(g, spriteMetrics, spriteSheet,
                                    (spriteDefs[spriteIdx][1] & 0xff) + spriteMetrics[2] - scrollOffset, spriteDefs[spriteIdx][2],
                                    frames[newIdx + adjust]);
                        }
                    } else if (base == 0) {
                        BaseScreen.drawFrameClipped(g, spriteMetrics, spriteSheet,
                                (spriteDefs[spriteIdx][1] & 0xff) + scrollOffset, spriteDefs[spriteIdx][2], frames[newIdx + adjust]);

                    } else {
                        BaseScreen.drawFrameClipped(g, spriteMetrics, spriteSheet,
                                (spriteDefs[spriteIdx][1] & 0xff) - spriteMetrics[2] + scrollOffset, spriteDefs[spriteIdx][2],
                                frames[newIdx + adjust]);

                    }
                }
            }

        }
    }

    /**
     * Draws one frame of a slide, then speeds it up. Example: with spriteMetrics[2] at 100, the
     * frames are drawn at offsets 0, 8, 24, 56 and 88, after which the offset reaches 120 and the
     * slide ends.
     */
    private void updateScroll(Graphics g) {
        if (!scrolling) {
            return;
        } else {
            drawSprites(g, 0, prevState);
            drawSprites(g, 1, nextState);
            scrollOffset += scrollSpeeds[scrollStep];
            if (scrollStep < scrollSpeeds.length - 1) {
                scrollStep++;
            }
            if (scrollOffset > spriteMetrics[2]) {
                scrolling = false;
                scrollOffset = 0;
            }
        }
    }

    /**
     * Idle while paused, which keyPressed sets before a GameScreen takes over and returnFromGame
     * clears. Drawing errors are swallowed, and frameCounter advances anyway.
     */
    public void drawContent(Graphics g) {
        if (paused) {
            return;
        }
        try {
            drawFrame(g, state);
            updateScroll(g);
        } catch (Exception e) {
        }
        frameCounter++;
    }

    private void continueGame() {
        // The menu loop stops and the images are freed before the game screen is shown.
        gameLoop.stop();
        loadImages(0);
        // An existing GameScreen is resumed. Only a new one receives savedData.
        if (screen != null) {
            screen.resume();
        } else {
            if (savedData != null) {
                screen = new GameScreen(midlet, this, savedData);
            } else {
                screen = new GameScreen(midlet, this);
            }
        }

        midlet.show(screen);
    }

    private void newGame() {
        gameLoop.stop();
        loadImages(0);
        // The old GameScreen is always discarded here, and saved data is not passed on.
        screen = null;
        // The old screen is released before the new one is built, so the two need not be held at
        // once.
        System.gc();
        screen = new GameScreen(midlet, this);
        midlet.show(screen);
    }

    private void exitGame() {
        midlet.notifyDestroyed();
    }

    /**
     * Used only in scene 6. The right soft key sets settings[0] to 0 and calls controlPlayer(0,
     * true), the left sets it to 1; both move to scene 0 without a slide and load the sprite and
     * text sheets. Other keys do nothing and return false.
     */
    private boolean handleSoftKey(int keyCode) {
        if (keyCode == KEY_SOFT_RIGHT) {
            settings[0] = 0;
            reset();
            controlPlayer(0, true);
            state = 0;
            // The images are freed before the new set loads.
            loadImages(0);
            loadImages(2);
            return true;
        }
        if (keyCode == KEY_SOFT_LEFT) {
            settings[0] = 1;
            state = 0;
            loadImages(0);
            loadImages(2);
            return true;
        }
        return false;
    }

    public void keyPressed(int keyCode) {
        // Without a resumed game, the next continueGame builds a fresh GameScreen.
        if (!resumed && screen != null) {
            screen = null;
        }

        if (splashShowing) {
            return;
        }
        if (scrolling) {
            return;
        }

        // Kept as the scene sliding out if this key starts a scroll.
        prevState = state;
        if (state == 6) {
            handleSoftKey(keyCode);
            return;
        }

        for (int i = 0; i < keyMap.length; ++i) {
            if (keyMap[i][0] != keyCode) {
                continue;
            }
            // 100 means no action. 180 and above means continue and 140 and above new game, each
            // with the state stored as target minus the base. 66 means save and exit, 40 toggles
            // settings[0], and 80 or below is a plain state jump. The order of these checks
            // matters, because 40 and 66 are also 80 or below.
            int target = stateTargets[state][keyMap[i][1]];
            if (target == 100) {
                break;
            }
            // Example: 183 enters scene 3 and continues the game.
            if (target >= 180) {
                // Set before the handoff so drawContent stays idle until returnFromGame.
                paused = true;
                state = target - 180;
                continueGame();
                break;
            }
            if (target >= 140) {
                paused = true;
                state = target - 140;
                newGame();
                break;
            }
            if (target == 66) {
                saveSettings();
                exitGame();
            } else {
                if (target == 40) {
                    // controlPlayer(0, true) is called when settings[0] becomes 0 and
                    // controlPlayer(0, false) when it becomes 1; the new value is saved at once.
                    settings[0] = 1 - settings[0];
                    if (settings[0] == 0) {
                        reset();
                        controlPlayer(0, true);
                    } else {
                        controlPlayer(0, false);
                    }
                    saveSettings();
                } else if (target <= 80) {
                    state = target;
                }
            }
            // For 40 and for values not matched above the state stays the same, so a left or right
            // key still slides the same scene out and back in.
            nextState = state;
            scrollOffset = 0;
            // Column 2 moves sprites right and column 3 moves them left; other columns change the
            // scene at once.
            if (keyMap[i][1] == 2) {
                scrollDirection = 1;
                scrollStep = 2;
                scrolling = true;
            } else if (keyMap[i][1] == 3) {
                scrollDirection = 0;
                scrollStep = 2;
                scrolling = true;
            }
            break;
        }
    }

    public int drawText(Graphics g, byte[] strBytes, int x, int y, int mod) {
        return drawTextWrapped(g, strBytes, x, y, mod, 0, 0, 1);
    }

    /**
     * Draws character codes from index 2 on using fontImage glyphs, on 8-pixel lines with a
     * 112-pixel line width, breaking before a word that would pass the limit. While the line
     * number is below wrap, lines are shortened and shifted right by baseLine. Returns the line
     * reached, counted from 1, so a caller can go on below it.
     */
    public int drawTextWrapped(Graphics g, byte[] strBytes, int x, int y, int mod, int wrap, int baseLine, int startLine) {
        int i;
        int currentX;
        short[] leftFrame;
        short[] rightFrame;
        short[] frame;

        frame = new short[4];
        frame[0] = 0;
        frame[1] = 0;
        frame[2] = 7;
        frame[3] = 7;

        leftFrame = new short[4];
        leftFrame[0] = 536;
        leftFrame[1] = 0;
        leftFrame[2] = 7;
        leftFrame[3] = 7;

        rightFrame = new short[4];
        rightFrame[0] = 545;
        rightFrame[1] = 0;
        rightFrame[2] = 7;
        rightFrame[3] = 7;

        currentX = 0;
        i = 0;
        // Example: startLine 3 starts 16 pixels below y.
        y += (startLine - 1) * 8;

        for (i = 2; i < strBytes.length; ++i) {
            int limit;
            int shift;

            if (startLine < wrap) {
                limit = 112 - baseLine;
                shift = baseLine;
            } else {
                limit = 112;
                shift = 0;
            }

            // Codes of 79 and up separate words. The width of the following word, up to and
            // including the next 79, decides between a 3-pixel space and a new line. Example: at
            // currentX 104 with a 112 limit, a word of two 6-pixel glyphs needs 116 and wraps.
            if (strBytes[i] >= 79) {

                int wordWidth = 0;

                for (int j = i + 1; j < strBytes.length; ++j) {
                    wordWidth += charWidths[strBytes[j]];
                    if (strBytes[j] == 79) {
                        break;
                    }
                }

                if (wordWidth + currentX > limit) {
                    currentX = 0;
                    y += 8;
                    startLine++;
                } else {
                    currentX += 3;
                }

            } else {
                // The glyphs sit side by side in one strip: source x comes from charOffsets and
                // width from charWidths.
                frame[0] = (short) charOffsets[strBytes[i]];
                frame[2] = (short) charWidths[strBytes[i]];

                leftFrame[2] = (short) charWidths[strBytes[i]];
                rightFrame[2] = (short) charWidths[strBytes[i]];

                // Mod 0 takes glyphs from row 0 and other values from row 7; mod 5 draws nothing
                // but still measures.
                if (mod != 5) {
                    if (mod == 0) {
                        frame[1] = 0;
                        BaseScreen.drawFrameFilled(g, fontImage, x + currentX + strBytes[1] + shift, y, frame, -1);
                    } else {
                        frame[1] = 7;
                        BaseScreen.drawFrameFilled(g, fontImage, x + currentX + strBytes[1] + shift, y, frame, -1);
                    }
                }

                // Each glyph advances by its width plus a 1-pixel gap. Example: code 8, width 4,
                // advances 5.
                currentX += frame[2] + 1;
            }
        }

        lastTextWidth = currentX;
        return startLine;
    }

    /**
     * Draws each listed string at x anim[0], with y starting at anim[1] read as 0 to 255 and
     * growing by anim[2] per line. Example: {10, 20, 9, 4, 7} draws text 4 at (10, 20) and text 7
     * at (10, 29).
     */
    private void drawAnimation(Graphics g, int index) {
        byte[] anim = animations[index];
        int y = 0;

        for (int i = 3; i < anim.length; ++i) {

            drawText(g, textStrings[anim[i]], anim[0], (anim[1] & 0xff) + y, 0);

            y += anim[2];
        }
    }

    /**
     * Picks the start scene from startStates by whether the game was saved, reloads the last image
     * set and restarts the loop.
     */
    public void returnFromGame(boolean saved) {
        paused = false;
        if (saved) {
            state = startStates[1];
        } else {
            state = startStates[0];
        }
        loadImages(loadState);
        // Controls whether keyPressed keeps the current GameScreen.
        resumed = saved;
        gameLoop.start();
    }

    /**
     * The game bytes are written to record 1 at once, together with the settings.
     */
    public void setSavedData(byte[] data) {
        savedData = data;
        saveSettings();
    }

    /**
     * Reads record 1 as two settings bytes followed by saved game bytes, which also set resumed.
     * An empty or unreadable record throws inside the try and leaves the defaults.
     */
    private void loadSettings() {
        int i = 0;
        try {
            SaveStore store = SaveStore.getInstance();
            store.openStore();
            String saved = store.getRecord(1);
            store.closeStore();

            // ISO-8859-1 turns each char back into one byte, mirroring saveSettings.
            byte[] bytes = saved.getBytes("ISO-8859-1");

            settings[0] = bytes[0];
            settings[1] = bytes[1];

            if (bytes.length > 2) {
                resumed = true;
                int n = 0;
                savedData = new byte[bytes.length - 2];

                for (i = 2; i < bytes.length; ++i) {
                    savedData[n++] = bytes[i];
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Builds the layout loadSettings reads: settings[0], settings[1], then savedData if any, each
     * setting cut to one byte. Store errors are ignored.
     */
    private void saveSettings() {
        int dataLength = 0;

        if (savedData != null) {
            dataLength = savedData.length;
        }
        byte[] bytes = new byte[2 + dataLength];

        bytes[0] = (byte) settings[0];
        bytes[1] = (byte) settings[1];

        if (dataLength != 0) {
            for (int i = 0; i < dataLength; ++i) {
                bytes[i + 2] = savedData[i];
            }
        }

        try {
            SaveStore store = SaveStore.getInstance();
            store.openStore();
            // ISO-8859-1 keeps one char for each byte, whatever the device's own encoding.
            store.saveRecord(1, new String(bytes, "ISO-8859-1"));
            store.closeStore();
        } catch (Exception e) {
        }
    }
}
