/*
 * Runs the play screen of a point-and-click game. A constructor builds a new game or rebuilds one
 * from a saved byte array, then starts a GameLoop ticker. Key handlers only record what should
 * happen: movement through the shared static move value, queued stage loads, exit requests and
 * popup choices. Each drawContent call then carries out that recorded work before painting the
 * scene, the inventory bar and popup text. Pressing fire twice runs runScript, which matches rows
 * of GameData.scripts against stage, selected slot and facing to change the static flags, the
 * inventory, sprites and text.
 */
package cat.game;

import cat.MenuScreen;
import cat.gameMIDlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

/**
 * Holds its state in two kinds of field. Instance fields describe the running game. Static fields
 * hold stage, camera, walker, flags and mode switches, so they keep their values across GameScreen
 * instances.
 */
public class GameScreen extends cat.screen.BaseScreen {
    private MenuScreen menu = null;
    private gameMIDlet midlet = null;
    private TileMap map = null;
    /**
     * Started by both constructors. It is stopped and restarted around every image or map reload.
     */
    public GameLoop ticker;
    /**
     * Written as save byte 0. It is passed to runScript as the stage to match and to loadImages
     * when a stage is reloaded.
     */
    public static int stageId = 0;
    /**
     * Recomputed by updateCamera on each painted frame from walkerX and walkerY. Together with
     * cameraY it is the top-left of the visible part of the map.
     */
    public static int cameraX = 0;
    public static int cameraY = 0;
    /**
     * Target sprite for script actions that act on "the current sprite". It is not assigned here.
     */
    public static short spriteId = 0;
    public static int walkerX = 0;
    public static int walkerY = 0;
    /**
     * Direction code taken from GameData.keyMap while a movement key is down. keyReleased sets it
     * back to 0.
     */
    public static int move = 0;
    /**
     * Passed as the slot when scripts run. When it is not -1, a marker is drawn at the left of the
     * bar.
     */
    public static int selectedSlot = -1;
    public static int facing = 0;
    /**
     * Index into GameData.texts. -1 means no popup is shown, and any key press resets it to -1.
     */
    public int textIndex = -1;
    /**
     * Row count returned by the first drawText of the current popup text. It is cached until a key
     * press sets it back to -1.
     */
    private int popupRows = -1;
    /**
     * With loadArgs, a stage load waiting to be done: stage, entry, x, y. drawContent consumes it
     * on its next call.
     */
    private boolean loadPending = false;
    private int[] loadArgs;
    /**
     * Set by the right soft key. drawContent then calls saveGame instead of painting.
     */
    private boolean exitRequested = false;
    /**
     * Cleared while switchStage reloads images. runScript refuses to run while it is false, and
     * drawContent stops before painting.
     */
    public static boolean running = false;
    /**
     * While true, the right soft key does not request an exit.
     */
    public static boolean backLocked = false;
    public boolean isActive = true;
    /**
     * A one-shot request. The next drawContent vibrates the phone and clears it.
     */
    public static boolean vibrating = false;
    /**
     * The three full-screen modes advance in a chain on key presses: the dialog picture loads
     * stage 9, the end picture leads to the credits, and the credits end the scene.
     */
    public boolean dialogOpen = false;
    public boolean endPictureOpen = false;
    public boolean creditsOpen = false;
    /**
     * Item ids, with -1 for an empty slot. Filled slots stay packed at the front, and their number
     * is inventoryCount. Slot 0 holds item 0, which removeItem refuses to remove, so slotCursor 0
     * means acting with an empty hand.
     */
    private byte[] inventory = { 0, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 };
    private int inventoryCount = 1;
    /**
     * While true, left and right move slotCursor. The next fire press leaves slot mode and runs
     * scripts.
     */
    private boolean inSlotMode = false;
    private int slotCursor = 0;
    /**
     * Set true on each painted frame and false after one cursor step, so the cursor moves at most
     * one slot per frame.
     */
    private boolean canMove = true;
    /**
     * Mode of the open Popup, or -1 when none is open. While a popup is open it takes all drawing
     * and keys.
     */
    private byte subMode = -1;
    private Popup subScreen;
    /**
     * Game-state bytes, seeded from GameData.defaultFlags and stored in saves. Scripts mostly use
     * 100 for "done" and 0 for "not done". Some rows also test 1 or 2.
     */
    public static byte[] flags = new byte[GameData.defaultFlags.length];
    /**
     * Once false, the next drawContent returns to the menu without saving.
     */
    public static boolean sceneLive = true;
    /**
     * Set by type 12 script rows.
     */
    public static boolean musicOn = true;
    private int frameCounter = 0;
    public static byte[][] sceneData;
    /**
     * Stage to switch to on the next drawContent, or -1 for none. Popup mode 0 sets it to 100.
     */
    private int pendingStage = -1;
    /**
     * Toggled by each paintKeypad call, so the input cursor bar shows on every other call.
     */
    private int blinkPhase = 0;
    /**
     * A countdown, the flag index and the value for that flag. A countdown of -1 means idle.
     * drawContent decrements the countdown and writes the flag when it reaches -1. For example,
     * {100, f, 0} sets flag f to 0 on the 101st draw.
     */
    private int[] timers = { -1, -1, -1 };
    /**
     * scrollOffset, scrollSpeed and scrollLimit make the camera sway sideways while flags[25] is
     * set. animTick counts draws between steps of flags[26].
     */
    private int scrollOffset = 0;
    public int scrollSpeed = 0;
    public int scrollLimit = 0;
    private int animTick = 0;

    /**
     * Builds a new game at stage 0.
     */
    public GameScreen(gameMIDlet midlet, MenuScreen menu) {
        this.menu = menu;
        this.midlet = midlet;
        sceneLive = true;
        running = false;
        this.isActive = true;
        // Loads sound players 0 to 7 as MIDI. The ids given to playTrack and controlPlayer refer
        // to these slots.
        loadPlayer(0, "/0.s", "audio/midi");
        loadPlayer(1, "/1.s", "audio/midi");
        loadPlayer(2, "/2.s", "audio/midi");
        loadPlayer(3, "/3.s", "audio/midi");
        loadPlayer(4, "/4.s", "audio/midi");
        loadPlayer(5, "/5.s", "audio/midi");
        loadPlayer(6, "/6.s", "audio/midi");
        loadPlayer(7, "/7.s", "audio/midi");
        stageId = 0;
        // Copies the defaults, because flags is static and could still hold values from an earlier
        // game.
        for (int i = 0; i < GameData.defaultFlags.length; i++) {
            flags[i] = GameData.defaultFlags[i];
        }
        inventoryCount = 1;
        // Empties every slot, then puts the base item 0 in slot 0 with a count of 1.
        for (int i = 0; i < inventory.length; i++) {
            inventory[i] = -1;
        }
        inventory[0] = 0;
        try {
            // Arguments follow the queueLoad order: stage, entry, x, y. An exception here is
            // swallowed.
            map = new TileMap(stageId, 0, 97, 42);
        } catch (Exception e) {}
        loadPending = false;
        ticker = new GameLoop(this, 100);
        ticker.start();
    }

    /**
     * Only records the load. A second call before the next draw replaces the first.
     */
    public void queueLoad(int stage, int entry, int x, int y) {
        loadPending = true;
        loadArgs = new int[] { stage, entry, x, y };
    }

    /**
     * Keeps the given array itself. It must have at least four elements in stage, entry, x, y
     * order.
     */
    public void queueLoad(int[] args) {
        loadPending = true;
        loadArgs = args;
    }

    /**
     * Rebuilds a game from bytes written by saveGame.
     */
    public GameScreen(gameMIDlet midlet, MenuScreen menu, byte[] save) {
        this.menu = menu;
        this.midlet = midlet;
        sceneLive = true;
        stageId = save[0];
        // Skips the six header bytes: stage, facing, and two bytes each for x and y.
        int pos = 6;
        // flags.length equals defaultFlags.length, so the save must have been written with the
        // same flag count for the later offsets to line up.
        for (int i = 0; i < flags.length; i++) {
            flags[i] = save[pos++];
        }
        inventoryCount = save[pos++];
        // If the array is short, the read stops early. The remaining slots keep their initial
        // values.
        try {
            for (int i = 0; i < inventory.length; i++) {
                inventory[i] = save[pos++];
            }
        } catch (Exception e) {}
        try {
            // positions are stored as two unsigned bytes each
            map = new TileMap(stageId, save[1], (save[2] & 0xFF) * 256 + (save[3] & 0xFF), (save[4] & 0xFF) * 256 + (save[5] & 0xFF));
        } catch (Exception e) {}
        loadPending = false;
        ticker = new GameLoop(this, 100);
        ticker.start();
    }

    /**
     * Stops the ticker and calls loadImages(-1) before handing the save to the menu and showing
     * it. resume undoes both.
     */
    private void saveGame() {
        ticker.stop();
        map.loadImages(-1);
        // Save layout: stageId, facing, walkerX high and low, walkerY high and low, then every
        // flag, then inventoryCount, then every inventory slot. The loading constructor reads the
        // same offsets, so both must change together. The last two bytes are never written here
        // and stay zero.
        byte[] data = new byte[6 + flags.length + inventory.length + 2];
        int pos = 0;
        data[pos++] = (byte)stageId;
        data[pos++] = (byte)facing;
        // walkerX / 256 and walkerX % 256 split the value into two bytes. For example, 300 becomes 1
        // and 44.
        data[pos++] = (byte)(walkerX / 256);
        data[pos++] = (byte)(walkerX % 256);
        data[pos++] = (byte)(walkerY / 256);
        data[pos++] = (byte)(walkerY % 256);
        for (int i = 0; i < flags.length; i++) {
            data[pos++] = flags[i];
        }
        data[pos++] = (byte)inventoryCount;
        for (int i = 0; i < inventory.length; i++) {
            data[pos++] = inventory[i];
        }
        // The menu keeps the bytes. returnFromGame(true) tells it a game was saved.
        menu.setSavedData(data);
        menu.returnFromGame(true);
        this.midlet.show(this.menu);
    }

    /**
     * Leaves without a save: the saved data is cleared and returnFromGame gets false.
     */
    private void returnToMenu() {
        switchStage(-1);
        menu.setSavedData(null);
        menu.returnFromGame(false);
        this.midlet.show(this.menu);
    }

    /**
     * Runs every matching script row for the current action. Row layout: index 0 is the type, 1
     * the slot, 2 the facing, 3 the stage, and from 4 on, type-specific fields. A type of -1, as
     * passed by keyPressed, accepts every row type. The method returns false only when not
     * running. It returns true otherwise, even when nothing matched. inventory[slotCursor] is the
     * held item.
     */
    public boolean runScript(int stage, int slot, int facing, int type) {
        if (!running) {
            return false;
        }
        for (int i = 0; i < GameData.scripts.length; i++) {
            short[] entry = GameData.scripts[i];
            // An entry is matched by stage (index 3), slot (index 1) and facing (index 2). A facing
            // of -1 matches any facing. Branches without a return let later matching entries run as
            // well, so the last one to set textIndex decides the text shown.
            if (entry[3] == stage && entry[1] == slot && (entry[2] == facing || entry[2] == -1)) {
                // Number of fields from index 5 to the end. It is used by type 5 rows as a list of
                // flag indexes.
                int dataLen = entry.length - 5;
                // Type 0 changes place. When the held item is entry[8] and the optional flag
                // entry[9] is 100, it queues stage entry[4] and stops the scan.
                if (entry[0] == 0 && (entry[0] == type || type == -1)) {
                    if (!inSlotMode && inventory[slotCursor] == entry[8] && (entry[9] == -1 || flags[entry[9]] == 100)) {
                        queueLoad(entry[4], entry[5], entry[6], entry[7]);
                        return true;
                    }
                } else if (entry[0] == 1 && inventory[slotCursor] == entry[4] && (entry[0] == type || type == -1)) {
                    if (entry.length != 6 && (entry.length != 8 || flags[entry[6]] != entry[7])) {
                        // no-op
                    } else {
                        textIndex = entry[5];
                    }
                } else if (entry[0] == 5 && inventory[slotCursor] == entry[4] && (entry[0] == type || type == -1)) {
                    for (int i2 = 0; i2 < dataLen; i2++) {
                        if (flags[entry[5 + i2]] != 100) {
                            flags[entry[5 + i2]] = (byte)(1 - flags[entry[5 + i2]]);
                            if (entry[5 + i2] == 17) {
                                flags[18] = 100;
                            }
                            playTrack(7);
                        }
                    }
                } else if (entry[0] == 6 && slotCursor == 0 && (entry[0] == type || type == -1)) {
                    if (entry[5] == -1 || flags[entry[5]] == 0) {
                        if (entry.length != 7 && (entry.length != 9 || flags[entry[7]] != entry[8])) {
                            // no-op
                        } else {
                            addItem((byte)entry[4]);
                            if (entry[5] != -1) {
                                flags[entry[5]] = 100;
                            }
                            if (entry[5] == 5) {
                                playTrack(7);
                            }
                            if (entry[5] == 62) {
                                playTrack(1);
                            }
                            textIndex = entry[6];
                        }
                    }
                } else if (entry[0] == 12 && slotCursor == 0 && (entry[0] == type || type == -1)) {
                    if (flags[entry[4]] == 2) {
                        map.setSpritePosition(spriteId, entry[5], entry[6]);
                        musicOn = entry[7] == 1;
                    }
                } else if (entry[0] == 13 && (entry[0] == type || type == -1)) {
                    // Subtype 0 is a passage that opens only when flags 3, 5 and 2 hold 1, 100 and
                    // 100. Otherwise it shows text 17.
                    if (entry[4] == 0 && slotCursor == 0) {
                        if (flags[3] == 1 && flags[5] == 100 && flags[2] == 100) {
                            queueLoad(entry[5], entry[6], entry[7], entry[8]);
                        } else {
                            textIndex = 17;
                        }
                    } else if (entry[4] == 1) {
                        if (slotCursor == 0) {
                            if (flags[entry[6]] == 100) {
                                // A countdown still running selects text entry[9]. An idle
                                // countdown selects entry[10].
                                if (timers[0] != -1) {
                                    textIndex = entry[9];
                                } else {
                                    textIndex = entry[10];
                                }
                            } else if (flags[entry[6]] == 0) {
                                textIndex = entry[5];
                            }
                        } else if (inventory[slotCursor] == entry[7] && flags[entry[6]] == 0) {
                            if (flags[entry[8]] == 0) {
                                flags[entry[6]] = 100;
                                removeItem((byte)entry[7]);
                            } else {
                                flags[entry[6]] = 100;
                                timers = new int[] { 100, entry[6], 0 };
                            }
                            showSprite((short)8, (byte)17);
                            showSprite((short)9, (byte)18);
                            showSprite((short)10, (byte)18);
                            showSprite((short)11, (byte)18);
                            playTrack(1);
                            textIndex = 66;
                        } else if (inventory[slotCursor] == entry[11] && timers[0] == -1 && flags[entry[8]] == 0 && flags[entry[6]] == 100) {
                            queueLoad(entry[12], entry[13], entry[14], entry[15]);
                            removeItem((byte)entry[11]);
                        }
                    } else if (entry[4] == 2 && inventory[slotCursor] == entry[5]) {
                        if (flags[entry[6]] == 1 && flags[entry[7]] == 100) {
                            flags[entry[7]] = 0;
                        }
                    } else if (entry[4] == 3 && inventory[slotCursor] == entry[5]) {
                        if (flags[entry[6]] == 0 && flags[entry[7]] == 100) {
                            playTrack(7);
                            flags[entry[7]] = 0;
                            removeItem((byte)entry[5]);
                        }
                    } else if (entry[4] == 4 && slotCursor == 0) {
                        flags[entry[5]] = (byte)(1 - flags[entry[5]]);
                        playTrack(7);
                        if (flags[entry[5]] == 0) {
                            flags[entry[6]] = 100;
                            flags[entry[7]] = 0;
                        } else {
                            flags[entry[6]] = 100;
                            flags[entry[7]] = 100;
                            flags[entry[8]] = 0;
                        }
                    } else if (entry[4] == 5 && inventory[slotCursor] == entry[5] && flags[entry[6]] == entry[7]) {
                        queueLoad(entry[8], entry[9], entry[10], entry[11]);
                        removeItem((byte)entry[5]);
                        removeItem((byte)22);
                        return true;
                    } else if (entry[4] == 6 && inventory[slotCursor] == entry[5] && flags[entry[6]] == entry[7]) {
                        int maxCount = entry[9];
                        for (int i2 = 0; i2 < maxCount; i2++) {
                            if (flags[i2 + entry[8]] == 100) {
                                flags[i2 + entry[8]] = 0;
                                removeItem((byte)entry[5]);
                                textIndex = entry[10];
                                break;
                            }
                        }
                        int allEmpty = 1;
                        for (int i2 = 0; i2 < maxCount; i2++) {
                            if (flags[i2 + entry[8]] == 100) {
                                allEmpty = 0;
                                break;
                            }
                        }
                        if (allEmpty != 0) {
                            textIndex = entry[11];
                            addItem((byte)entry[12]);
                            flags[entry[6]] = 1;
                            return true;
                        }
                        playTrack(1);
                    } else if (entry[4] == 7 && inventory[slotCursor] == entry[5]) {
                        flags[entry[6]] = 100;
                        flags[entry[7]] = 100;
                        flags[entry[8]] = 100;
                        flags[entry[9]] = 0;
                        removeItem((byte)entry[5]);
                        playTrack(1);
                        return true;
                    } else if (entry[4] == 8 && inventory[slotCursor] == entry[5] && flags[entry[6]] == entry[7]) {
                        showSprite(spriteId, (byte)entry[8]);
                        return true;
                    } else if (entry[4] == 9 && inventory[slotCursor] == entry[5] && flags[entry[6]] == 100) {
                        int cnt = -1;
                        for (int i2 = 0; i2 < 3; i2++) {
                            if (flags[entry[7] + i2] == 0) {
                                cnt = entry[7] + i2;
                                break;
                            }
                        }
                        if (cnt != -1 && !hasItem((byte)entry[8])) {
                            flags[cnt] = 100;
                            addItem((byte)entry[8]);
                            textIndex = entry[9];
                            return true;
                        }
                        if (cnt == -1 && flags[entry[11]] == 0) {
                            addItem((byte)entry[10]);
                            flags[entry[11]] = 100;
                            textIndex = entry[12];
                            return true;
                        }
                    } else if (entry[4] == 10 && inventory[slotCursor] == entry[5]) {
                        int cnt = -1;
                        for (int i2 = 0; i2 < 3; i2++) {
                            if (flags[entry[6] + i2] == 0) {
                                cnt = i2;
                                break;
                            }
                        }
                        if (cnt != -1) {
                            flags[entry[6] + cnt] = 100;
                            flags[entry[7] + cnt] = 0;
                            removeItem((byte)entry[5]);
                            showSprite((short)22, (byte)25);
                            showSprite((short)23, (byte)25);
                            showSprite((short)24, (byte)25);
                            playTrack(1);
                            return true;
                        }
                    } else if (entry[4] == 11 && inventory[slotCursor] == entry[5]) {
                        int cnt = 1;
                        for (int i2 = 0; i2 < 4; i2++) {
                            if (flags[entry[6 + i2]] != 0) {
                                cnt = 0;
                                break;
                            }
                        }
                        if (cnt != 0) {
                            removeItem((byte)18);
                            addItem((byte)entry[14]);
                            switchStage(-1);
                            switchStage(101);
                            dialogOpen = true;
                            playTrack(0);
                            return true;
                        }
                    } else if (entry[4] == 12 && inventory[slotCursor] == entry[5] && flags[entry[6]] == entry[7]) {
                        switchStage(-1);
                        switchStage(102);
                        endPictureOpen = true;
                        playTrack(0);
                        return true;
                    } else if (entry[4] == 13 && inventory[slotCursor] == entry[5] && flags[entry[7]] != 0 && !hasItem((byte)entry[6])) {
                        addItem((byte)entry[6]);
                        textIndex = entry[8];
                        flags[entry[7]]--;
                        showSprite((short)15, (byte)21);
                        showSprite((short)16, (byte)22);
                        showSprite((short)17, (byte)23);
                        showSprite((short)18, (byte)22);
                        showSprite((short)19, (byte)21);
                        showSprite((short)20, (byte)23);
                        if (flags[entry[7]] == 0) {
                            removeItem((byte)entry[5]);
                        }
                        return true;
                    }
                } else if (entry[0] == 10 && slotCursor == 0 && (entry[0] == type || type == -1)) {
                    if (flags[entry[5]] == 0) {
                        addItem((byte)entry[4]);
                        flags[entry[5]] = 100;
                        textIndex = entry[6];
                    }
                } else if (entry[0] == 11 && inventory[slotCursor] == entry[4] && (entry[0] == type || type == -1)) {
                    if (flags[entry[5]] == 100) {
                        removeItem((byte)entry[4]);
                        flags[entry[5]] = 0;
                        textIndex = entry[6];
                        if (entry[5] == 1 || entry[5] == 9 || entry[5] == 50 || entry[5] == 58 || entry[5] == 65) {
                            playTrack(7);
                        }
                        return true;
                    }
                } else if (entry[0] == 4 && !inSlotMode && inventory[slotCursor] == entry[4] && (entry[0] == type || type == -1)) {
                    // && binds tighter than ||: a length-8 row always passes. A length-10 row
                    // passes only when flags[entry[8]] equals entry[9].
                    if (entry.length == 8 || entry.length == 10 && flags[entry[8]] == entry[9]) {
                        if (entry[6] == -1 || flags[entry[6]] != 100) {
                            removeItem((byte)entry[4]);
                            addItem((byte)entry[5]);
                            if (entry[6] != -1) {
                                flags[entry[6]] = 100;
                            }
                            if (entry[6] == 20) {
                                showSprite((short)12, (byte)19);
                                showSprite((short)13, (byte)20);
                                playTrack(1);
                            }
                            if (entry[6] == 21) {
                                showSprite((short)15, (byte)19);
                                showSprite((short)16, (byte)20);
                                playTrack(1);
                            }
                            if (entry[6] == 36) {
                                showSprite(spriteId, (byte)24);
                                playTrack(5);
                            }
                            if (entry[6] == 65) {
                                flags[65] = 100;
                                flags[64] = 100;
                                showSprite((short)3, (byte)29);
                                showSprite((short)5, (byte)29);
                                showSprite((short)6, (byte)33);
                                showSprite((short)7, (byte)30);
                                showSprite((short)8, (byte)30);
                                showSprite((short)12, (byte)31);
                                showSprite((short)13, (byte)32);
                                showSprite((short)14, (byte)32);
                                showSprite((short)15, (byte)32);
                                showSprite((short)16, (byte)34);
                                showSprite((short)17, (byte)34);
                                showSprite((short)10, (byte)35);
                                playTrack(6);
                            }
                            textIndex = entry[7];
                            return true;
                        }
                    }
                } else if (entry[0] == 3 && inventory[slotCursor] == entry[4] && (entry[0] == type || type == -1)) {
                    if (entry[7] == -1 || flags[entry[7]] == 0) {
                        subMode = (byte)entry[5];
                        if (1 == subMode) {
                            subScreen = new Popup(this, subMode, GameData.popupData[entry[6]]);
                        } else if (2 == subMode) {
                            subScreen = new Popup(this, subMode, GameData.popupData[entry[6]]);
                        } else if (0 == subMode) {
                            pendingStage = 100;
                            subScreen = new Popup(this, subMode, GameData.popupData[entry[6]]);
                            if (entry[8] != -1) {
                                flags[entry[8]] = (byte)entry[9];
                            }
                            if (entry[10] != -1) {
                                flags[entry[10]] = (byte)entry[11];
                            }
                        }
                    }
                } else if (entry[0] == 2 && slotCursor == 0 && (entry[0] == type || type == -1)) {
                    showSprite(spriteId, (byte)entry[4]);
                    // facing is saved as byte 1 and is passed as the facing when scripts are run.
                    facing = entry[5];
                    if (entry[6] != -1) {
                        if (!hasItem((byte)entry[6])) {
                            textIndex = entry[7];
                        }
                        addItem((byte)entry[6]);
                    }
                } else if (entry[0] == 7 && !inSlotMode && inventory[slotCursor] == entry[4] && (entry[0] == type || type == -1)) {
                    if (flags[entry[6]] != 2 && (entry[9] == -1 || entry[9] != -1 && flags[entry[9]] == 2)) {
                        playTrack(1);
                        removeItem((byte)entry[4]);
                        textIndex = entry[5];
                        flags[entry[6]] = 2;
                        showSprite((short)entry[7], (byte)entry[8]);
                    }
                } else if (entry[0] == 9 && !inSlotMode && inventory[slotCursor] == entry[4] && (entry[0] == type || type == -1) && flags[entry[6]] != 1) {
                    removeItem((byte)entry[4]);
                    addItem((byte)entry[5]);
                    flags[entry[6]] = 1;
                    textIndex = entry[7];
                }
            }
        }
        return true;
    }

    /**
     * Delegates to the map, which owns the sprites.
     */
    public void showSprite(short spriteId, byte flag) {
        map.setSpriteAction(spriteId, flag);
    }

    /**
     * Counterpart of saveGame: it reloads the images of the current stage and restarts the ticker.
     */
    public void resume() {
        exitRequested = false;
        map.loadImages(stageId);
        ticker.start();
    }

    /**
     * Runs the per-frame logic, then paints. Timed effects come first. Then, in order, pending
     * stage, scene end, queued load, not running, exit request, full-screen pictures and popup.
     * Each of these returns without painting the scene that frame.
     */
    public void drawContent(Graphics g) {
        try {
        // While flags[25] is set, the camera sways up to 20 pixels, and flags[26] rises by one
        // every 5 draws. After 100 increments (500 draws from 0), flags[25] is cleared and the
        // sway stops and resets.
        if (flags[25] == 0) {
            scrollSpeed = 0;
            scrollLimit = 0;
            scrollOffset = 0;
        } else {
            // Keeps the current direction if the sway is already moving.
            if (scrollSpeed == 0) {
                scrollSpeed = 1;
            }
            scrollLimit = 20;
            animTick++;
            if (animTick == 5) {
                animTick = 0;
                flags[26]++;
            }
            if (flags[26] >= 100) {
                flags[25] = 0;
            }
        }
        // Counts down the timer set by script subtype 1 and writes the stored value into the
        // stored flag when it expires.
        if (timers[0] != -1) {
            timers[0]--;
            if (timers[0] == -1) {
                flags[timers[1]] = (byte)timers[2];
            }
        }
        if (vibrating) {
            vibrate();
        }
        // switchStage restarts the ticker after the stop above.
        if (pendingStage > -1) {
            ticker.stop();
            switchStage(pendingStage);
            pendingStage = -1;
            return;
        }
        if (!sceneLive) {
            returnToMenu();
            return;
        }
        // Unloads the old stage through switchStage(-1), then builds the new TileMap from the
        // queued stage, entry and position.
        if (loadPending) {
            ticker.stop();
            switchStage(-1);
            stageId = loadArgs[0];
            map = null;
            map = new TileMap(loadArgs[0], loadArgs[1], loadArgs[2], loadArgs[3]);
            loadPending = false;
            ticker.start();
            return;
        }
        if (!running) {
            return;
        }
        if (exitRequested) {
            saveGame();
            return;
        }
        if (dialogOpen) {
            paintPicture(g);
            return;
        }
        if (endPictureOpen) {
            paintEndPicture(g);
            return;
        }
        if (creditsOpen) {
            paintCredits(g);
            return;
        }
        if (subMode != -1 && subScreen != null) {
            subScreen.render(g);
            return;
        }
        // Sprite 0 is updated before the camera, since the camera follows the walker.
        map.updateSprite((short)0);
        updateCamera();
        // Stages 1 and 3 draw an extra strip of the background image at y 28 first.
        if (stageId == 1) {
            cat.screen.BaseScreen.drawFrameFilled(g, map.images[0], 0, 28, new short[]{0, 84, 132, 42}, -1);
        }
        if (stageId == 3) {
            cat.screen.BaseScreen.drawFrameFilled(g, map.images[0], 0, 28, new short[]{0, 84, 132, 38}, -1);
        }
        // The background is drawn from the camera position, 84 pixels high, at screen y 28.
        // drawLevel gets cameraY - 28 so the level lines up with that offset.
        cat.screen.BaseScreen.drawFrameFilled(g, map.images[0], 0, 28, new short[]{(short)cameraX, (short)cameraY, (short)gameMIDlet.screenWidth, 84}, -1);
        map.drawLevel(g, cameraX, cameraY - 28);
        // Resets the clip before the overlay, because the calls above may narrow it.
        g.setClip(0, 0, gameMIDlet.screenWidth, gameMIDlet.screenHeight);
        if (selectedSlot != -1) {
            cat.screen.BaseScreen.drawFrameFilled(g, map.images[3], 2, 27, new short[]{0, 2, 12, 12}, -1);
        }
        // Re-enables one cursor step for the next key press.
        canMove = true;
        paintInventory(g, slotCursor);
        // The popup is painted last so it covers the scene and the bar.
        if (textIndex != -1) {
            paintPopup(g);
        }
        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * Checks keys in priority order: popup text, full-screen pictures, open Popup, exit, fire and
     * slot mode, then movement.
     */
    public void keyPressed(int keyCode) {
        // Any key dismisses the text. The right soft key is used up by this, and other keys go on
        // to act.
        if (textIndex != -1) {
            textIndex = -1;
            popupRows = -1;
            if (keyCode == KEY_SOFT_RIGHT) {
                return;
            }
        }
        // Leaving the dialog picture queues stage 9 and stops player 0.
        if (dialogOpen && keyCode == KEY_SOFT_RIGHT) {
            queueLoad(9, 0, 2, 34);
            dialogOpen = false;
            controlPlayer(0, false);
            return;
        }
        if (endPictureOpen && keyCode == KEY_SOFT_RIGHT) {
            endPictureOpen = false;
            creditsOpen = true;
            controlPlayer(0, false);
            return;
        }
        // Any key on the credits ends the scene. The next draw returns to the menu.
        if (creditsOpen) {
            sceneLive = false;
            return;
        }
        if (dialogOpen || endPictureOpen || creditsOpen) {
            return;
        }
        // onKey returns true when the popup is finished. mode is read before the popup is dropped.
        // Any mode below 3, including -1, reloads the current stage. Mode 2 then also moves to
        // stage 9.
        if (subMode != -1) {
            if (subScreen.onKey(keyCode)) {
                int mode = subScreen.getMode();
                if (subScreen.getMode() != -1) {
                    switchStage(-1);
                }
                if (subScreen.getMode() < 3) {
                    ticker.stop();
                    if (subScreen.getMode() == 0 && subScreen.getFirstByte() == 0) {
                        playTrack(4);
                    }
                    subScreen = null;
                    subMode = -1;
                    System.gc();
                    switchStage(stageId);
                }
                subScreen = null;
                subMode = -1;
                if (mode == 2) {
                    queueLoad(9, 0, 2, 34);
                    stageId = 9;
                    switchStage(stageId);
                    ticker.start();
                }
            }
            return;
        }
        if (keyCode == KEY_SOFT_RIGHT && !backLocked) {
            exitRequested = true;
            return;
        }
        // The first fire press enters slot mode at slot 0. The second leaves it and runs scripts
        // for the selected slot and facing with any type.
        if (keyCode == Canvas.KEY_NUM5 || keyCode == KEY_FIRE) {
            if (!inSlotMode) {
                slotCursor = 0;
                inSlotMode = true;
            } else {
                inSlotMode = false;
                runScript(stageId, selectedSlot, facing, -1);
            }
        }
        // Movement keys are translated through GameData.keyMap only outside slot mode. keyReleased
        // sets the shared move back to 0.
        if (!inSlotMode) {
            for (int i = 0; i < GameData.keyMap.length; i++) {
                if (keyCode == GameData.keyMap[i][0]) {
                    GameScreen.move = GameData.keyMap[i][1];
                    return;
                }
            }
            return;
        }
        // Keeps slotCursor in the range 0 to inventoryCount - 1. For example, with 3 items and the
        // cursor at 2, right makes 3 and then steps back to 2.
        if (canMove && (keyCode == Canvas.KEY_NUM4 || keyCode == KEY_LEFT)) {
            slotCursor--;
            if (slotCursor < 0) {
                slotCursor++;
            }
            canMove = false;
        }
        if (canMove && (keyCode == Canvas.KEY_NUM6 || keyCode == KEY_RIGHT)) {
            slotCursor++;
            if (slotCursor >= inventoryCount) {
                slotCursor--;
            }
            canMove = false;
        }
    }

    /**
     * Any released key stops movement.
     */
    public void keyReleased(int keyCode) {
        GameScreen.move = 0;
    }

    /**
     * Draws a popup box sized to its text. The first frame draws the text only to learn its row
     * count. The box then covers that, and the text is redrawn one pixel up and left. For example,
     * 3 rows give a box 26 pixels high.
     */
    private void paintPopup(Graphics g) {
        if (popupRows == -1) {
            popupRows = menu.drawText(g, GameData.texts[textIndex], 5, 4, 1);
        }
        g.setClip(0, 0, gameMIDlet.screenWidth, gameMIDlet.screenHeight);
        g.setColor(15656625);
        g.fillRect(1, 1, gameMIDlet.screenWidth - 2, popupRows * 8 + 2);
        g.setColor(7288080);
        g.drawRect(1, 1, gameMIDlet.screenWidth - 2, popupRows * 8 + 2);
        menu.drawText(g, GameData.texts[textIndex], 4, 3, 1);
    }

    /**
     * Without sway, the camera stays inside 0 to playerXLimit minus the screen width. With sway,
     * it is clamped 20 pixels further in on each side, and the offset (at most ±20) is added
     * afterwards. For example, walkerX 30 with no sway gives -18, which is clamped to 0.
     */
    private void updateCamera() {
        // Centres the view on the walker, then sways it by scrollOffset. scrollOffset
        // reverses at plus or minus scrollLimit.
        cameraX = walkerX - 48;
        cameraY = walkerY - 40;
        scrollOffset += scrollSpeed;
        if (scrollOffset <= -scrollLimit || scrollOffset >= scrollLimit) {
            scrollSpeed = -scrollSpeed;
        }
        if (cameraX < scrollLimit) {
            cameraX = scrollLimit;
        }
        if (cameraY < 0) {
            cameraY = 0;
        }
        if (cameraX > map.playerXLimit - gameMIDlet.screenWidth - scrollLimit) {
            cameraX = map.playerXLimit - gameMIDlet.screenWidth - scrollLimit;
        }
        // 84 is the height of the scene strip drawn in drawContent.
        if (cameraY > map.playerYLimit - 84) {
            cameraY = map.playerYLimit - 84;
        }
        cameraX += scrollOffset;
    }

    /**
     * Draws the bar, then five visible slots 21 pixels apart. Past slot 4, the window scrolls so
     * the cursor stays in the last visible place. For example, cursor 6 gives a scroll of 2, slots
     * 2 to 6 are shown, and the highlight sits at place 4. The item id is passed as the frame
     * index into images[3].
     */
    private void paintInventory(Graphics g, int slotCursor) {
        int barIndex = 78;
        cat.screen.BaseScreen.drawFrameOffset(g, map.images[4], 0, 0, 0, GameData.frames[barIndex]);
        cat.screen.BaseScreen.drawFrameOffset(g, map.images[4], 0, 0, 112, GameData.frames[barIndex + 1]);
        int scroll = 0;
        if (slotCursor > 4) {
            scroll = slotCursor - 4;
        }
        int xBase = 1;
        int yBase = 27;
        for (int i = 0; i < 5; i++) {
            g.setClip(0, 0, gameMIDlet.screenWidth, gameMIDlet.screenHeight);
            if (slotCursor == i + scroll && inSlotMode) {
                g.setColor(13369344);
                g.fillRect(xBase + 13 + i * 21, gameMIDlet.screenHeight - (yBase + 1), 17, 17);
            }
            if (inventory[i + scroll] != -1) {
                cat.screen.BaseScreen.drawFrameOffset(g, map.images[3], inventory[i + scroll], xBase + 16 + i * 21, gameMIDlet.screenHeight - yBase, new short[]{0, 0, 12, 15});
            }
        }
        if (inSlotMode) {
            int cur = slotCursor;
            if (cur > 4) {
                cur = 4;
            }
            g.setClip(0, 0, gameMIDlet.screenWidth, gameMIDlet.screenHeight);
            g.drawImage(map.images[1], xBase + cur * 21 + 6, gameMIDlet.screenHeight - (yBase + 9), 0);
        }
    }

    /**
     * Paints a full-screen text slide: background, an optional divider for sides 1 and 2, corner
     * pieces, a picture chosen by side, and wrapped text GameData.texts[title] with an icon.
     */
    public void paintSlide(Graphics g, int title, int side, int icon) {
        g.setColor(15656625);
        g.fillRect(0, 0, gameMIDlet.screenWidth, gameMIDlet.screenHeight);
        if (side == 1 || side == 2) {
            g.setColor(0);
            g.fillRect(3, 33, 49, 1);
        }
        cat.screen.BaseScreen.drawFrameOffset(g, map.images[3], 0, 0, gameMIDlet.screenHeight - 27, new short[]{136, 0, 27, 27});
        cat.screen.BaseScreen.drawFrameOffset(g, map.images[3], 1, gameMIDlet.screenWidth - 27, 0, new short[]{136, 0, 27, 27});
        cat.screen.BaseScreen.drawFrameOffset(g, map.images[3], side, 8, 5, new short[]{8, 0, 32, 28});
        cat.screen.BaseScreen.drawFrameOffset(g, map.images[3], 0, gameMIDlet.screenWidth - 12, gameMIDlet.screenHeight - 10, new short[]{0, 0, 8, 7});
        menu.drawTextWrapped(g, GameData.texts[title], 6, 1, 1, 5, 36, icon);
    }

    /**
     * Picture for the dialog mode, drawn from the stage 101 images at y 28 on black.
     */
    public void paintPicture(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, gameMIDlet.screenWidth, gameMIDlet.screenHeight);
        g.drawImage(map.images[0], 0, 28, 0);
    }

    public void paintEndPicture(Graphics g) {
        g.drawImage(map.images[0], 0, 0, 0);
    }

    /**
     * Credits are text 80 on black.
     */
    public void paintCredits(Graphics g) {
        g.setClip(0, 0, gameMIDlet.screenWidth, gameMIDlet.screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, gameMIDlet.screenWidth, gameMIDlet.screenHeight);
        menu.drawText(g, GameData.texts[80], 35, 68, 0);
    }

    /**
     * Draws count entry marks centred on the screen, plus a blinking bar after the last one. For
     * example, a width of 128 and count 3 give a gap of 46, marks at 46, 58 and 70, and the bar at
     * 82.
     */
    public void paintKeypad(Graphics g, int x, int y, int count) {
        g.drawImage(map.images[2], 0, 0, 0);
        g.setColor(3193349);
        g.drawRect(x, y, 70, 15);
        int gap = (gameMIDlet.screenWidth - count * 12) / 2;
        if (blinkPhase == 0) {
            g.fillRect(gap + count * 12, y + 12, 10, 2);
        }
        for (int i = 0; i < count; i++) {
            cat.screen.BaseScreen.drawFrameOffset(g, map.images[0], 0, gap + i * 12, y + 2, new short[]{78, 112, 10, 10});
        }
        blinkPhase = 1 - blinkPhase;
    }

    /**
     * Appends the item after the filled slots and plays track 2. An item already held is ignored,
     * so no id appears twice.
     */
    public void addItem(byte id) {
        if (!hasItem(id)) {
            inventory[inventoryCount++] = id;
            playTrack(2);
        }
    }

    /**
     * Item 0 is never removed, so slot 0 keeps the empty hand. The last match is found and later
     * slots shift left. For example, [0,5,7,-1] with count 3 minus item 5 gives [0,7,-1,-1] with
     * count 2. An absent id changes nothing.
     */
    public void removeItem(byte id) {
        if (id == 0) {
            return;
        }
        for (int i = inventoryCount + 1; i > 0; i--) {
            if (inventory[i - 1] == id) {
                for (int j = i - 1; j < inventoryCount; j++) {
                    inventory[j] = inventory[j + 1];
                }
                inventory[inventoryCount] = -1;
                inventoryCount--;
                break;
            }
        }
    }

    /**
     * Searches only the first inventoryCount slots.
     */
    private boolean hasItem(byte id) {
        for (int i = 0; i < inventoryCount; i++) {
            if (inventory[i] == id) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reloads images for a stage with the ticker stopped and running false. -1 is passed before a
     * different stage is loaded or the menu is shown.
     */
    public void switchStage(int stage) {
        running = false;
        ticker.stop();
        map.loadImages(stage);
        ticker.start();
        running = true;
    }

    /**
     * Vibrates for 200 milliseconds, as MIDP Display.vibrate takes a duration in milliseconds, and
     * clears the request.
     */
    public void vibrate() {
        Display.getDisplay(midlet).vibrate(200);
        vibrating = false;
    }

    /**
     * Plays only while menu setting 0 is 0. Any other value keeps the game silent.
     */
    public void playTrack(int id) {
        if (MenuScreen.settings[0] != 0) {
            // no-op
        } else {
            controlPlayer(id, true);
        }
    }
}
