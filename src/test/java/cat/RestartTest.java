package cat;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Closing the app and starting it again: each run is its own JVM, the record store kept in files,
 * on a device whose own encoding is UTF-8.
 */
public class RestartTest {
    @Rule
    public TemporaryFolder home = new TemporaryFolder();

    /** Starts the game, plays the keys and returns the state it printed before it was closed. */
    String run(String... keys) throws Exception {
        List<String> cmd = new ArrayList<String>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Duser.home=" + home.getRoot(), "-Djava.awt.headless=true", "-Dfile.encoding=UTF-8",
                "-cp", System.getProperty("java.class.path"), "cat.Emu"));
        cmd.addAll(Arrays.asList(keys));
        Process p = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        String state = null;
        BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream()));
        for (String line; (line = out.readLine()) != null;) {
            if (line.startsWith("state ")) {
                state = line;
            }
        }
        assertTrue(p.waitFor(60, TimeUnit.SECONDS));
        assertNotNull("no state printed", state);
        return state;
    }

    @Test
    public void soundChoiceSurvivesRestartAndExitEndsTheMidlet() throws Exception {
        // left soft answers the prompt with sound off, then the menu's toggle turns it on, then exit
        String first = run("-6", "-2", "-2", "-5", "-7");
        assertTrue(first, first.contains("sound=0 exited=true"));
        String second = run();
        assertTrue(second, second.contains("sound=0 exited=false screen=cat.MenuScreen"));
    }

    @Test
    public void continueAfterARestartRestoresStagePlaceFacingFlagsAndItems() throws Exception {
        // new game; walk down, then left onto the key; take it; close the text; save; continue
        String first = run("-7", "-5", "w1500", "h-2:800", "h-3:5000", "-5", "-5", "42", "-7", "-5", "w1500");
        assertTrue(first, first.contains("screen=cat.game.GameScreen stage=0 x=1 "));
        assertTrue(first, first.contains("facing=1 flag5=100 items=[0,1,-1,"));
        String second = run("-7", "-2", "-5", "w1500");
        assertEquals(first.substring(first.indexOf(" screen=")), second.substring(second.indexOf(" screen=")));
    }

    @Test
    public void aNewGameSavedAtOnceContinuesWithItsTwelveEmptySlots() throws Exception {
        String first = run("-7", "-5", "w1500", "-7", "-5", "w1500");
        assertTrue(first, first.contains("items=[0,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1]"));
        String second = run("-7", "-2", "-5", "w1500");
        assertEquals(first.substring(first.indexOf(" screen=")), second.substring(second.indexOf(" screen=")));
    }
}
