/*
 * Smoke test that starts the game through GameHarness before each test and stops it afterwards,
 * checking that the screen exists, was initialized with a live worker thread, and paints within
 * one frame.
 */
package game;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class StartTest {
    private GameHarness h;

    @Before
    public void setUp() {
        h = GameHarness.start();
    }

    @After
    public void tearDown() {
        // If start() threw, h stays null in this fresh test instance, so stop() is skipped.
        if (h != null)
            h.stop();
    }

    @Test
    public void midletStartsInitializesAndPaints() {
        GameScreen screen = h.screen();
        assertNotNull("GameMidlet.canvas", screen);
        assertNotNull("initialize() ran", screen.worker);
        assertTrue("worker thread alive", screen.workerThread.isAlive());
        // Waiting one frame lets paint() run before paintedScreen is read.
        h.waitFrames(1);
        // paint() copies currentScreen (1 at start) into paintedScreen, which starts at 0
        assertNotEquals("paint() ran", 0, screen.paintedScreen);
        assertNotNull(h.screenImage());
    }
}
