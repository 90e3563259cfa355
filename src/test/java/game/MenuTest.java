package game;

import static game.GameHarness.*;
import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The start, the menus and the settings, run through the real GameMidlet and driven by key codes. */
public class MenuTest {
    private GameHarness h;

    @Before
    public void setUp() {
        h = GameHarness.start();
    }

    @After
    public void tearDown() {
        h.stop();
    }

    private GameScreen s() {
        return h.screen();
    }

    /** Waits until the menu of a screen takes keys. */
    private void menu(int screen) {
        h.waitFor(() -> s().currentScreen == screen && s().menuPhase == 1, 20000);
    }

    /** Moves the cursor down to an item of the menu of a screen and presses a key there. */
    private void choose(int screen, int item, int key) {
        menu(screen);
        while (s().focusIndex != item) {
            int focus = s().focusIndex;
            h.key(DOWN);
            h.waitFor(() -> s().focusIndex != focus);
        }
        h.key(key);
        h.waitFor(() -> s().currentScreen != screen);
    }

    /** Language English, sound off (item 1) or on (item 2), then past the title to the main menu. */
    private void toMainMenu(int sound) {
        choose(10, 0, FIRE);
        choose(16, sound, FIRE);
        h.waitFor(() -> s().currentScreen == 2 && s().menuPhase == 1);
        h.key(FIRE);
        menu(3);
    }

    private String text(int id) {
        return s().getText(id).toString();
    }

    @Test
    public void startFillsTheLoadingBarShowsThreeSplashesThenTheLanguageMenu() {
        h.waitFor(() -> s().bgIndex == 7);
        Set<Integer> splashes = new HashSet<>();
        while (s().currentScreen == 1) {
            if (s().stateFrames > 1)
                splashes.add((int) s().step);
            Thread.yield();
        }
        assertEquals(new HashSet<>(Arrays.asList(0, 1, 2)), splashes);
        menu(10);
        assertEquals(5, s().menuItemCount);
        String[] names = {"English", "Français", "Deutsch", "Español", "Italiano"};
        for (int n = 0; n < 5; n++)
            assertEquals(names[n], GameScreen.labels[n].toString());
    }

    @Test
    public void languageChoiceChangesTheTextsAndIsSaved() {
        assertEquals("Play", text(0x10000));
        choose(10, 2, FIRE);
        assertEquals(2, s().language);
        assertEquals("Spielen", text(0x10000));
        h.restart();
        assertEquals(2, s().language);
        menu(10);
        assertEquals(2, s().focusIndex);
    }

    @Test
    public void soundOnStartsTheTitleMusicThenTheMainMenu() {
        choose(10, 0, FIRE);
        menu(16);
        assertEquals(3, s().menuItemCount);
        choose(16, 2, FIRE);
        assertEquals(1, s().soundLevel);
        h.waitFor(() -> s().currentScreen == 2 && s().currentTrack == 0 && s().soundData[0] != null);
        h.key(FIRE);
        menu(3);
        assertEquals(4, s().menuItemCount);
    }

    @Test
    public void soundOffStartsNoMusic() {
        choose(10, 0, FIRE);
        choose(16, 1, FIRE);
        assertEquals(0, s().soundLevel);
        h.waitFor(() -> s().currentScreen == 2 && s().stateFrames > 12);
        assertEquals(-1, s().playingSound);
        assertNull(s().player);
    }

    @Test
    public void mainMenuOpensTheLevelListHelpAndOptionsAndBackReturns() {
        toMainMenu(2);
        choose(3, 0, FIRE);
        menu(11);
        assertEquals("only level 1 is unlocked", 1, s().menuItemCount);
        assertEquals("Level 1", GameScreen.labels[0].toString());
        h.key(SOFT_RIGHT);
        choose(3, 1, FIRE);
        choose(5, 0, FIRE);
        menu(6);
        assertTrue("instructions scroll", (s().menuFlags & 0x40) != 0 && s().showScrollArrows);
        int top = s().scrollTarget;
        h.key(DOWN);
        h.waitFor(() -> s().scrollTarget < top);
        h.key(SOFT_RIGHT);
        choose(5, 1, FIRE);
        menu(19);
        int frame = s().stateFrames;
        h.waitFor(() -> s().stateFrames > frame + 8); // the focused character animates below the list
        choose(19, 1, FIRE);
        menu(21);
        h.key(SOFT_RIGHT);
        menu(19);
        h.key(SOFT_RIGHT);
        menu(5);
        h.key(SOFT_RIGHT);
        choose(3, 2, FIRE);
        choose(7, 2, FIRE);
        menu(4);
        assertEquals("1.5.4", GameScreen.labels[0].toString());
        h.key(SOFT_RIGHT);
        choose(7, 1, FIRE);
        choose(9, 0, FIRE);
        assertEquals(0, s().soundLevel);
        menu(7);
        h.key(SOFT_RIGHT);
        menu(3);
    }

    @Test
    public void exitAsksGoesOnToTheGoodbyeScreenAndEndsTheMidlet() {
        toMainMenu(1);
        choose(3, 3, FIRE);
        choose(12, 0, FIRE);
        menu(3);
        choose(3, 3, FIRE);
        choose(12, 1, FIRE);
        assertEquals(17, s().currentScreen);
        GameMidlet m = h.midlet();
        h.waitFor(() -> s().step == 1);
        h.key(FIRE);
        h.waitFor(() -> m.state == 0);
    }

    @Test
    public void settingsAreReadAtTheNextStart() {
        toMainMenu(2);
        choose(3, 2, FIRE);
        choose(7, 1, FIRE);
        choose(9, 0, FIRE);
        h.restart();
        assertEquals(0, s().soundLevel);
        assertEquals(1, s().unlockedLevels);
        assertEquals(8, GameScreen.readIntLE(GameScreen.loadRecord("S0", 0), 0));
    }
}
