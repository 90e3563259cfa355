/*
 * Checks the start-up sequence, the menus and the saved settings through GameHarness, choosing
 * entries by screen number and item index and asserting on GameScreen fields and on the texts
 * getText returns for ids. Each test gets a fresh harness with an empty in-memory record store;
 * tests of saving call restart, which keeps that store, then read the values back.
 */
package game;

import static game.GameHarness.*;
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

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

    private String text(int id) {
        return s().getText(id).toString();
    }

    @Test
    public void startFillsTheLoadingBarShowsThreeSplashesThenTheLanguageMenu() {
        h.waitFor(() -> s().preloadFlags == 7);
        List<Integer> splashes = new ArrayList<>();
        long shown = 0;
        // Polls without parking, since a splash can be missed only if step and messageStartTime
        // change between two reads; each new messageStartTime records the step once.
        while (s().currentScreen == 1) {
            long drawn = s().messageStartTime; // set as each splash is drawn; step then stays for 2 s
            if (drawn != shown) {
                splashes.add((int) s().step);
                shown = drawn;
            }
            Thread.yield();
        }
        assertEquals(Arrays.asList(0, 1, 2), splashes);
        h.menu(10);
        // The language menu, screen 10, has five items whose labels are in GameScreen.labels.
        assertEquals(5, s().menuItemCount);
        String[] names = {"English", "Français", "Deutsch", "Español", "Italiano"};
        for (int n = 0; n < 5; n++)
            assertEquals(names[n], GameScreen.labels[n].toString());
    }

    @Test
    public void languageChoiceChangesTheTextsAndIsSaved() {
        assertEquals("Play", text(0x10000));
        h.choose(10, 2);
        assertEquals(2, s().language);
        // Text id 0x10000 reads "Play" by default and "Spielen" after language 2 is chosen.
        assertEquals("Spielen", text(0x10000));
        h.restart();
        assertEquals(2, s().language);
        h.menu(10);
        // After a restart the language menu's focus starts on the saved language.
        assertEquals(2, s().focusIndex);
    }

    @Test
    public void soundOnStartsTheTitleMusicThenTheMainMenu() {
        h.choose(10, 0);
        h.menu(16);
        assertEquals(3, s().menuItemCount);
        h.choose(16, 2);
        // Sound item 2 sets soundLevel 1; the title screen, 2, then loads track 0.
        assertEquals(1, s().soundLevel);
        h.waitFor(() -> s().currentScreen == 2 && s().currentTrack == 0 && s().soundData[0] != null);
        h.key(FIRE);
        h.menu(3);
        assertEquals(4, s().menuItemCount);
    }

    @Test
    public void soundOffStartsNoMusic() {
        h.choose(10, 0);
        h.choose(16, 1);
        assertEquals(0, s().soundLevel);
        // Waiting over 12 title frames gives music time to start; with sound off no sound plays
        // and no player exists.
        h.waitFor(() -> s().currentScreen == 2 && s().stateFrames > 12);
        assertEquals(-1, s().playingSound);
        assertNull(s().player);
    }

    @Test
    public void mainMenuOpensTheLevelListHelpAndOptionsAndBackReturns() {
        h.toMainMenu(2);
        h.choose(3, 0);
        h.menu(11);
        // With a fresh store the level list has one entry.
        assertEquals("only level 1 is unlocked", 1, s().menuItemCount);
        assertEquals("Level 1", GameScreen.labels[0].toString());
        h.key(SOFT_RIGHT);
        h.choose(3, 1);
        h.choose(5, 0);
        h.menu(6);
        // Help item 0, screen 6, scrolls: DOWN lowers scrollTarget.
        assertTrue("instructions scroll", (s().menuFlags & 0x40) != 0 && s().showScrollArrows);
        int top = s().scrollTarget;
        h.key(DOWN);
        h.waitFor(() -> s().scrollTarget < top);
        h.key(SOFT_RIGHT);
        h.choose(5, 1);
        h.menu(19);
        int frame = s().stateFrames;
        h.waitFor(() -> s().stateFrames > frame + 8); // the focused character animates below the list
        h.choose(19, 1);
        h.menu(21);
        h.key(SOFT_RIGHT);
        h.menu(19);
        h.key(SOFT_RIGHT);
        h.menu(5);
        h.key(SOFT_RIGHT);
        h.choose(3, 2);
        // Options item 2 shows screen 4 with the version label; item 1 leads to sound screen 9,
        // whose item 0 sets soundLevel 0.
        h.choose(7, 2);
        h.menu(4);
        assertEquals("1.5.4", GameScreen.labels[0].toString());
        h.key(SOFT_RIGHT);
        h.choose(7, 1);
        h.choose(9, 0);
        assertEquals(0, s().soundLevel);
        h.menu(7);
        h.key(SOFT_RIGHT);
        h.menu(3);
    }

    @Test
    public void exitAsksGoesOnToTheGoodbyeScreenAndEndsTheMidlet() {
        h.toMainMenu(1);
        h.choose(3, 3);
        // At the exit confirmation, item 0 returns to the main menu and item 1 goes to screen 17;
        // FIRE there once step is 1 sets the MIDlet's state to 0.
        h.choose(12, 0);
        h.menu(3);
        h.choose(3, 3);
        h.choose(12, 1);
        assertEquals(17, s().currentScreen);
        GameMidlet m = h.midlet();
        h.waitFor(() -> s().step == 1);
        h.key(FIRE);
        h.waitFor(() -> m.state == 0);
    }

    @Test
    public void settingsAreReadAtTheNextStart() {
        h.toMainMenu(2);
        h.choose(3, 2);
        h.choose(7, 1);
        h.choose(9, 0);
        h.restart();
        assertEquals(0, s().soundLevel);
        assertEquals(1, s().unlockedLevels);
        // Reads the raw settings record "S0" directly rather than game fields: its first
        // little-endian int is 8 after these choices.
        assertEquals(8, GameScreen.readIntLE(GameScreen.loadRecord("S0", 0), 0));
    }
}
