package cat;

import static cat.Emu.*;
import static org.junit.Assert.*;

import cat.game.GameData;
import cat.screen.BaseScreen;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The title menu as cat.gameMIDlet shows it: one app for the whole class, tests in name order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    static final int FONT = 0x4080ff, SHEET = 0xc8aa28, BACKGROUND = 0x5a1e1e, HELP = 0xe0d0b0;

    @BeforeClass
    public static void startApp() {
        start();
    }

    static int state() {
        return getInt(current(), "state");
    }

    static Player music() {
        return ((Player[]) get(BaseScreen.class, "players"))[0];
    }

    static byte storedSound() throws Exception {
        RecordStore store = RecordStore.openRecordStore("g55152005", false);
        try {
            return store.getRecord(1)[0];
        } finally {
            store.closeRecordStore();
        }
    }

    @Test
    public void a_splashThenSoundPromptThenRightSoftStartsMusicAndOpensMenu() {
        assertEquals(6, state());
        sleep(300);
        assertEquals(0, pixel(2, 2));
        assertEquals(FONT, pixel(45, 62));
        assertNotEquals(Player.STARTED, music().getState());

        press(RIGHT_SOFT);
        assertEquals(0, state());
        assertEquals(0, MenuScreen.settings[0]);
        assertEquals(Player.STARTED, music().getState());
        assertEquals(BACKGROUND, pixel(2, 2));
        assertEquals(SHEET, pixel(22, 52));
    }

    @Test
    public void b_keysMoveBetweenScenesAndLeftRightSlide() {
        press(DOWN);
        assertEquals(1, state());
        assertEquals(SHEET, pixel(22, 64));
        press(UP, UP);
        assertEquals(3, state());
        press(SELECT);
        assertEquals(4, state());
        assertEquals("a fill colour with bytes above 127", HELP, pixel(2, 2));

        display().keyPressed(RIGHT);
        display().keyReleased(RIGHT);
        await(() -> (Boolean) get(current(), "scrolling"));
        assertEquals(5, state());
        await(() -> !(Boolean) get(current(), "scrolling"));
        press(LEFT);
        sleep(400);
        assertEquals(4, state());
        press(RIGHT_SOFT);
        assertEquals(3, state());
    }

    @Test
    public void c_soundToggleFlipsMusicAndIsSavedAtOnce() throws Exception {
        press(UP);
        assertEquals(2, state());
        assertEquals(SHEET, pixel(100, 77));

        press(SELECT);
        assertEquals(2, state());
        assertEquals(1, MenuScreen.settings[0]);
        assertEquals(1, storedSound());
        assertNotEquals(Player.STARTED, music().getState());
        assertEquals(BACKGROUND, pixel(100, 77));

        press(SELECT);
        assertEquals(0, storedSound());
        assertEquals(Player.STARTED, music().getState());
    }

    @Test
    public void d_textWrapsAtWordGapsAndNarrowsTheLinesBeforeTheWrapLine() {
        MenuScreen menu = (MenuScreen) get(midlet, "menu");
        Graphics g = Image.createImage(128, 160).getGraphics();
        byte[] slide = GameData.texts[4];
        assertEquals(3, menu.drawTextWrapped(g, slide, 0, 0, 5, 0, 0, 1));
        assertEquals(4, menu.drawTextWrapped(g, slide, 0, 0, 5, 5, 36, 1));
        assertEquals(7, menu.drawTextWrapped(g, slide, 0, 0, 5, 5, 36, 5));
        assertEquals("the last line's width", 28, menu.lastTextWidth);
    }
}
