package cat.game;

import static cat.Emu.*;
import static org.junit.Assert.*;

import cat.MenuScreen;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

/** The play jobs, each from a new game chosen in the menu, keys pressed through the host. */
public class PlayTest {
    static final int CAT = 0xe6781e, STAGE0 = 0x285a28, BOX = 0xeee6b1, KEYPAD = 0x3c3c3c, PICTURE = 0x78285a;
    GameScreen play;

    /** Leaves whatever is shown for the menu, then starts a new game from it. */
    @Before
    public void newGame() {
        start();
        for (int i = 0; i < 10 && !(current() instanceof MenuScreen); i++) {
            press(RIGHT_SOFT);
        }
        if (getInt(current(), "state") == 6) {
            press(LEFT_SOFT);
        }
        while (getInt(current(), "state") != 0) {
            press(UP);
        }
        press(SELECT);
        await(() -> current() instanceof GameScreen && GameScreen.running);
        play = (GameScreen) current();
        sleep(200);
    }

    static void walkX(int x) {
        if (GameScreen.walkerX < x) {
            holdUntil(RIGHT, () -> GameScreen.walkerX >= x);
        } else if (GameScreen.walkerX > x) {
            holdUntil(LEFT, () -> GameScreen.walkerX <= x);
        }
    }

    static void walkY(int y) {
        if (GameScreen.walkerY < y) {
            holdUntil(DOWN, () -> GameScreen.walkerY >= y);
        } else if (GameScreen.walkerY > y) {
            holdUntil(UP, () -> GameScreen.walkerY <= y);
        }
    }

    /** Opens the inventory, moves the cursor right to the given slot, and uses it. */
    static void use(int slot) {
        press(SELECT);
        for (int i = 0; i < slot; i++) {
            press(RIGHT);
        }
        press(SELECT);
    }

    byte[] items() {
        return Arrays.copyOf((byte[]) get(play, "inventory"), getInt(play, "inventoryCount"));
    }

    Sprite sprite(int index) {
        return ((Sprite[]) get(get(play, "map"), "sprites"))[index];
    }

    void takeKey() {
        walkY(56);
        walkX(12);
        use(0);
        press('*');
    }

    void takeFish() {
        walkY(56);
        walkX(85);
        walkY(70);
        use(0);
        press('*');
    }

    @Test
    public void newGameStartsOnStageZeroWithTheCatAt97_42() {
        assertEquals(0, GameScreen.stageId);
        assertEquals(97, GameScreen.walkerX);
        assertEquals(42, GameScreen.walkerY);
        assertEquals(0, GameScreen.facing);
        assertArrayEquals(new byte[] { 0 }, items());
        assertEquals(CAT, pixel(55, 75));
        assertEquals(STAGE0, pixel(30, 75));
    }

    @Test
    public void arrowsWalkAndAnimateTheCatUntilBlockedAndTheViewFollows() {
        Set<Object> frames = new HashSet<Object>();
        holdUntil(LEFT, () -> {
            frames.add(get(sprite(0), "frame"));
            return GameScreen.walkerX == 70 && frames.size() > 3;
        });
        hold(LEFT, 500);
        assertEquals("the table stops the cat", 70, GameScreen.walkerX);
        assertEquals(22, GameScreen.cameraX);
        assertEquals(1, GameScreen.facing);

        hold(RIGHT, 3000);
        assertEquals("the stage's right edge stops the cat", 151, GameScreen.walkerX);
        assertEquals(48, GameScreen.cameraX);
        hold(UP, 2000);
        assertEquals("the wall rows stop the cat", 12, GameScreen.walkerY);
        assertEquals(0, GameScreen.cameraY);
        assertEquals(CAT, pixel(151 - 48 + 10, 12 + 28 + 10));
    }

    @Test
    public void standingOnAZoneMarksItsSlotAndTheCursorStaysOnHeldItems() {
        assertEquals(-1, GameScreen.selectedSlot);
        walkY(56);
        walkX(12);
        assertEquals(3, GameScreen.selectedSlot);

        press(SELECT);
        assertTrue((Boolean) get(play, "inSlotMode"));
        press(RIGHT);
        assertEquals("one item held", 0, getInt(play, "slotCursor"));
        press(SELECT);
        assertArrayEquals("the empty paw takes the key", new byte[] { 0, 1 }, items());
        assertEquals(100, GameScreen.flags[5]);
        assertEquals(0, play.textIndex);
        press('*');

        press(SELECT, RIGHT, RIGHT);
        assertEquals(1, getInt(play, "slotCursor"));
        press(LEFT, LEFT);
        assertEquals(0, getInt(play, "slotCursor"));
        press(SELECT);
        assertEquals("taken once", 2, items().length);
        assertEquals(-1, play.textIndex);
    }

    @Test
    public void theTextBoxIsSizedToTheTextAndAnyKeyClosesIt() {
        walkY(56);
        walkX(150);
        walkY(44);
        assertEquals(4, GameScreen.selectedSlot);
        use(0);
        assertEquals("the locked door is looked at", 1, play.textIndex);
        sleep(200);
        assertEquals("two rows", 2, getInt(play, "popupRows"));
        assertEquals(BOX, pixel(120, 17));
        assertNotEquals(BOX, pixel(120, 21));
        press('*');
        assertEquals(-1, play.textIndex);
        assertNotEquals(BOX, pixel(120, 17));
    }

    /** The threads ticking a GameLoop now. */
    static int loops() {
        int n = 0;
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                n += frame.getClassName().equals(GameLoop.class.getName()) && frame.getMethodName().equals("run") ? 1 : 0;
            }
        }
        return n;
    }

    @Test
    public void theDoorLeadsToStageNineOnceTheKeyIsTakenAndBack() {
        takeKey();
        int loops = loops();
        walkX(150);
        walkY(44);
        use(0);
        await(() -> GameScreen.stageId == 9 && GameScreen.running);
        sleep(200);
        assertEquals(20, GameScreen.walkerX);
        assertEquals(50, GameScreen.walkerY);
        assertEquals(0x1e3264, pixel(30, 60));

        walkX(6);
        use(0);
        await(() -> GameScreen.stageId == 0 && GameScreen.running);
        sleep(200);
        assertEquals(130, GameScreen.walkerX);
        assertEquals(50, GameScreen.walkerY);
        assertEquals(1, GameScreen.facing);
        assertEquals("stopping and starting the loop inside its ticks keeps one thread", loops, loops());
    }

    @Test
    public void theCatsOwnActionAtThePondTakesTheFishOnlyFacingDown() {
        walkY(56);
        walkX(85);
        walkY(70);
        holdUntil(UP, () -> GameScreen.facing == 3);
        use(0);
        assertArrayEquals("facing up does nothing", new byte[] { 0 }, items());

        holdUntil(DOWN, () -> GameScreen.facing == 2);
        press(SELECT);
        tap(SELECT);
        await(() -> sprite(0).actionId == 0);
        await(() -> GameScreen.backLocked);
        assertArrayEquals(new byte[] { 0, 2 }, items());
        assertEquals(2, play.textIndex);
        await(() -> sprite(0).actionId == -1);
        press('*');
        assertEquals(2, GameScreen.facing);
    }

    @Test
    public void theKeyUsedOnTheChestMakesItPlayItsActionAndIsSpent() {
        takeFish();
        takeKey();
        assertArrayEquals(new byte[] { 0, 2, 1 }, items());
        walkX(26);
        walkY(30);
        assertEquals(6, GameScreen.selectedSlot);
        use(1);
        assertEquals("the fish does nothing here", -1, play.textIndex);
        press(SELECT, RIGHT, RIGHT);
        tap(SELECT);
        await(() -> sprite(9).actionId == 1);
        await(() -> sprite(9).actionId == -1);
        assertEquals(3, play.textIndex);
        assertEquals(2, GameScreen.flags[30]);
        assertArrayEquals(new byte[] { 0, 2 }, items());
        assertEquals(-1, ((byte[]) get(play, "inventory"))[2]);
    }

    @Test
    public void theSwitchTogglesItsFlagsAndTheNextRowForItStillRuns() {
        walkX(115);
        walkY(30);
        assertEquals(7, GameScreen.selectedSlot);
        assertEquals(0, sprite(10).getFrameIndex());
        use(0);
        assertEquals(1, GameScreen.flags[31]);
        assertEquals(1, GameScreen.flags[32]);
        assertEquals("the look row after the switch", 6, play.textIndex);
        assertEquals(1, sprite(10).getFrameIndex());
        press('*');
        use(0);
        assertEquals(0, GameScreen.flags[31]);
        assertEquals(0, GameScreen.flags[32]);
        assertEquals(0, sprite(10).getFrameIndex());
    }

    @Test
    public void aZonePushesTheCatBackUntilTheSafeIsOpened() {
        walkY(26);
        hold(LEFT, 1500);
        assertTrue("pushed back at " + GameScreen.walkerX, GameScreen.walkerX >= 89);
        assertEquals(0, GameScreen.flags[22]);
    }

    @Test
    public void theBookShowsItsSlidesAndRightSoftTurnsThemThenCloses() {
        walkY(56);
        walkX(20);
        walkY(70);
        assertEquals(8, GameScreen.selectedSlot);
        use(0);
        sleep(200);
        assertEquals(0, getInt(play, "subMode"));
        assertEquals(BOX, pixel(100, 100));
        press(RIGHT_SOFT);
        assertEquals(0, getInt(play, "subMode"));
        press(RIGHT_SOFT);
        assertEquals(-1, getInt(play, "subMode"));
        sleep(200);
        assertEquals(CAT, pixel(20 + 8, 70 + 28 - 30 + 8));
    }

    @Test
    public void theKeypadTakesTheRightCodeThenSwaysTheViewAndLetsTheCatThrough() {
        walkX(125);
        walkY(70);
        assertEquals(9, GameScreen.selectedSlot);
        use(0);
        sleep(200);
        assertEquals(1, getInt(play, "subMode"));
        assertEquals(KEYPAD, pixel(60, 60));
        press('1', '9', '7', '#', '8', '4', LEFT_SOFT);
        assertEquals(-1, getInt(play, "subMode"));
        assertArrayEquals(new byte[] { 100, 100, 0, 1 }, Arrays.copyOfRange(GameScreen.flags, 22, 26));

        Set<Integer> views = new HashSet<Integer>();
        await(() -> {
            views.add(GameScreen.cameraX);
            return views.size() > 3;
        });

        walkY(26);
        walkX(85);
        assertEquals(10, GameScreen.selectedSlot);
        use(0);
        sleep(200);
        assertEquals(2, getInt(play, "subMode"));
        assertEquals(PICTURE, pixel(60, 60));
        press(RIGHT_SOFT);
        await(() -> GameScreen.stageId == 9 && GameScreen.running);
        assertEquals(2, GameScreen.walkerX);
        assertEquals(34, GameScreen.walkerY);
    }

    @Test
    public void theThirdWrongCodeFailsAndRightSoftLeavesTheKeypad() {
        walkX(125);
        walkY(70);
        use(0);
        press(RIGHT_SOFT);
        assertEquals(-1, getInt(play, "subMode"));
        assertEquals(0, GameScreen.flags[23]);

        use(0);
        press('1', '1', '1', '1', LEFT_SOFT);
        press('2', '2', '2', '2', LEFT_SOFT);
        assertEquals(1, getInt(play, "subMode"));
        press('3', '3', '3', '3', LEFT_SOFT);
        assertEquals(-1, getInt(play, "subMode"));
        assertArrayEquals(new byte[] { 0, 100, 100, 0 }, Arrays.copyOfRange(GameScreen.flags, 22, 26));
    }

    @Test
    public void rightSoftSavesAndGoesToTheMenuAndContinueResumes() throws Exception {
        takeKey();
        int x = GameScreen.walkerX, y = GameScreen.walkerY;
        press(RIGHT_SOFT);
        assertTrue(current() instanceof MenuScreen);
        assertEquals(1, getInt(current(), "state"));
        RecordStore store = RecordStore.openRecordStore("g55152005", false);
        byte[] record = store.getRecord(1);
        store.closeRecordStore();
        assertEquals(2 + 6 + 66 + 13 + 2, record.length);
        assertEquals(0, record[2]);
        assertEquals(x, record[5] & 0xff);
        assertEquals(y, record[7] & 0xff);
        assertEquals(100, record[8 + 5]);
        assertEquals(2, record[8 + 66]);

        press(SELECT);
        assertSame(play, current());
        sleep(200);
        assertEquals(x, GameScreen.walkerX);
        assertArrayEquals(new byte[] { 0, 1 }, items());
    }

    @Test
    public void theEndingsLeadToStageNineThenTheCreditsThenAClearedMenu() throws Exception {
        takeFish();
        takeKey();
        walkX(150);
        walkY(44);
        use(0);
        await(() -> GameScreen.stageId == 9 && GameScreen.running);
        walkX(70);
        assertEquals(5, GameScreen.selectedSlot);
        use(1);
        sleep(200);
        assertTrue(play.dialogOpen);
        assertEquals(PICTURE, pixel(60, 60));
        assertArrayEquals(new byte[] { 0, 2, 1, 3 }, items());
        press(RIGHT_SOFT);
        await(() -> GameScreen.walkerX == 2 && GameScreen.running);
        assertEquals(9, GameScreen.stageId);

        walkX(140);
        assertEquals(6, GameScreen.selectedSlot);
        use(3);
        sleep(200);
        assertTrue(play.endPictureOpen);
        assertEquals(0x287878, pixel(60, 60));
        press(RIGHT_SOFT);
        assertTrue(play.creditsOpen);
        assertEquals(0, pixel(2, 2));
        press('*');
        await(() -> current() instanceof MenuScreen);
        sleep(300);
        assertEquals(0, getInt(current(), "state"));
        assertNull(get(MenuScreen.class, "savedData"));
        RecordStore store = RecordStore.openRecordStore("g55152005", false);
        assertEquals(2, store.getRecord(1).length);
        store.closeRecordStore();

        press(DOWN);
        assertEquals("the menu stays usable", 1, getInt(current(), "state"));
    }
}
