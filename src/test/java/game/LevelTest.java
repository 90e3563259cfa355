/*
 * Plays whole levels through GameHarness. Each test starts a fresh emulator, reaches a level
 * through the menus with load or play, then presses keys and polls GameScreen fields until
 * positions, flags and event codes reach the values it asserts. The helpers build on each other:
 * play calls load, toCheckpoint calls upTheLadder and act, and act and switchCharacters rely on
 * tap so that a key stays held through at least one of the game's once-a-frame key reads. A
 * character's position is read from actorData, which holds 15 ints per actor, indexed by
 * activePlayer. tearDown stops the harness after every test, so the game's threads have ended
 * before the next test starts.
 */
package game;

import static game.GameHarness.*;
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Playing the levels, run through the real GameMidlet and driven by key codes. */
public class LevelTest {
    /**
     * The character '0' widens to 48, which switchCharacters passes as a key code, so the device
     * profile must have a button with that code or GameHarness.button throws.
     */
    private static final int ZERO = '0';
    private GameHarness h;

    @Before
    public void setUp() {
        // Starts with an empty in-memory record store, so each test begins with only level 1
        // unlocked and default settings unless load writes more.
        h = GameHarness.start();
    }

    @After
    public void tearDown() {
        // Waits for the game's threads to end, so the next test's harness, the only one in the
        // JVM, does not share them.
        h.stop();
    }

    private GameScreen s() {
        return h.screen();
    }

    /** From the start, with the given levels unlocked in the saved settings, into a level's loading screen. */
    private void load(int unlocked, int level) {
        // To reach a locked level, the count is written to the saved settings and the MIDlet
        // restarted; restart keeps the same record store, so the new game reads the count back at
        // startup. With 1, the fresh store already lists just the first level.
        if (unlocked > 1) {
            s().unlockedLevels = (byte) unlocked;
            s().saveSettings();
            h.restart();
        }
        // Sound item 1 is off, so no music plays during the tests.
        h.toMainMenu(1);
        // Main-menu item 0 leads to the level list, screen 11, whose items are zero-based: level 0
        // is labelled "Level 1".
        h.choose(3, 0);
        h.choose(11, level);
        // Requires the painted image to hold that colour at (60, 150) while loadIndex is between
        // 21 and 35, so the test fails if the loading screen is never drawn; loading can take
        // longer than the default 10 s timeout, hence 20000.
        h.waitFor(() -> s().currentScreen == 0 && s().loadIndex > 20 && s().loadIndex <= 35
                && (h.screenImage().getRGB(60, 150) & 0xffffff) == 0x338D18, 20000);
        // loadIndex 36 is where loading stops and waits for a key, as the first test asserts.
        h.waitFor(() -> s().loadIndex == 36);
    }

    private void play(int unlocked, int level) {
        load(unlocked, level);
        // FIRE leaves the loading screen; loadIndex -1 marks play under way.
        tap(FIRE);
        h.waitFor(() -> s().loadIndex == -1);
    }

    /** Presses a key for two frames: in the game the held keys are read once a frame. */
    private void tap(int key) {
        // Two paints make sure at least one game frame reads the key as held; a bare press and
        // release could fall between two reads and be lost.
        h.press(key);
        h.waitFrames(2);
        h.release(key);
        // One more paint after the release lets the game see the key up before the next step
        // presses anything.
        h.waitFrames(1);
    }

    private int x() {
        // Offset 0 of the active actor's 15-int record; with activePlayer 1 that is actorData[15],
        // and y() reads offset 1, actorData[16].
        return s().actorData[s().activePlayer * 15];
    }

    private int y() {
        return s().actorData[s().activePlayer * 15 + 1];
    }

    private void walkTo(int key, int x) {
        h.press(key);
        // Holds the key until x passes the target, so the character can stop a few pixels beyond
        // it; any key other than RIGHT is taken as moving left and uses <=.
        h.waitFor(() -> key == RIGHT ? x() >= x : x() <= x);
        h.release(key);
        // Lets the walk come to rest before the next step reads positions.
        h.waitFrames(3);
    }

    /** Walks right until an object is highlighted. */
    private void approach() {
        h.press(RIGHT);
        // Flag bit 0x20 is the one this helper treats as an object being highlighted; the key is
        // released as soon as it is set, with no frames waited.
        h.waitFor(() -> (s().flags & 0x20) != 0);
        h.release(RIGHT);
    }

    /** Opens the action menu on the highlighted object, runs the given action and returns the actions offered. */
    private int[] act(int action) {
        // The action menu opens only on a highlighted object, so this waits for bit 0x20 again in
        // case the caller has not.
        h.waitFor(() -> (s().flags & 0x20) != 0);
        tap(SOFT_LEFT);
        // playState 6 with selection 0 is the menu open at its first entry; reading menuActions
        // before this would copy a stale list.
        h.waitFor(() -> s().playState == 6 && s().menuSelection == 0);
        // Only the first menuCount entries are live; the rest of menuActions is ignored.
        int[] offered = Arrays.copyOf(s().menuActions, s().menuCount);
        int index = indexOf(offered, action);
        assertTrue(Arrays.toString(offered) + " offers " + action, index >= 0);
        // Moves down one entry per step and waits for the selection to change before the next tap.
        // Example: offered {131073, 131082} and action 131082 give index 1, so one DOWN.
        for (int i = 0; i < index; i++) {
            int at = s().menuSelection;
            tap(DOWN);
            h.waitFor(() -> s().menuSelection != at);
        }
        tap(SOFT_LEFT); // runs the entry too; a held centre key would also shoot
        // The three frames let the action start before the caller reads its effects.
        h.waitFor(() -> s().playState != 6);
        h.waitFrames(3);
        return offered;
    }

    /**
     * Returns the first position holding v, or -1 when the array has none.
     */
    private static int indexOf(int[] a, int v) {
        for (int i = 0; i < a.length; i++)
            if (a[i] == v)
                return i;
        return -1;
    }

    private void switchCharacters() {
        // Field 7 of both actors' records (indices 7 and 22) must be zero before the switch key is
        // pressed; the wait for activePlayer to change confirms the key took effect.
        h.waitFor(() -> s().actorData[7] == 0 && s().actorData[22] == 0);
        int side = s().activePlayer;
        tap(ZERO);
        h.waitFor(() -> s().activePlayer != side);
    }

    /** From the ground left of it, up the ladder to the upper floor. */
    private void upTheLadder() {
        // From the start at x 64 the ladder is reached at x 196; holding UP climbs until y is 68,
        // the upper floor, against 148 on the ground.
        walkTo(RIGHT, 196);
        h.press(UP);
        h.waitFor(() -> y() == 68);
        h.release(UP);
    }

    /** Up the ladder, through the upper door to the checkpoint. */
    private void toCheckpoint() {
        upTheLadder();
        walkTo(RIGHT, 436);
        // Opens the upper door (the test below asserts its flags after this action), waits 30
        // frames, then UP goes through it.
        act(131073);
        h.waitFrames(30);
        tap(UP);
        // Checkpoint 1 and x of at least 768 mark the far side of that door.
        h.waitFor(() -> s().checkpoint == 1 && x() >= 768);
        // Twenty frames let the move through the door settle before the caller acts.
        h.waitFrames(20);
    }

    @Test
    public void loadingShowsTheProgressBarAndTheIntroThenTheGameOnAKey() {
        load(1, 0);
        // The intro event 0x40000 has a text starting with "Level 1@".
        assertEquals(0x40000, s().eventCode);
        assertTrue(s().getText(s().eventCode).toString().startsWith("Level 1@"));
        h.waitFrames(5);
        assertEquals(36, s().loadIndex);
        tap(FIRE);
        h.waitFor(() -> s().loadIndex == -1);
        // The active character starts each level-one run at (64, 148).
        assertEquals(64, x());
        assertEquals(148, y());
    }

    @Test
    public void theCharacterWalksAndClimbsThePartnerFollowsAndTheyCanSwitch() {
        play(1, 0);
        walkTo(RIGHT, 160);
        // With activePlayer 0, actorData[15] is the partner's x, which must lie between the start
        // and the walker's position.
        assertTrue("the partner follows", s().actorData[15] > 64 && s().actorData[15] < x());
        switchCharacters();
        assertEquals(1, s().activePlayer);
        upTheLadder();
        // After the climb the character stands at x 208.
        assertEquals(208, x());
        h.press(DOWN);
        h.waitFor(() -> y() == 148);
        h.release(DOWN);
    }

    @Test
    public void theActionMenuOpensAndGoesThroughDoorsLooksThroughAndTakesTheItem() {
        play(1, 0);
        upTheLadder();
        walkTo(RIGHT, 436);
        // Only two actions are offered at this door; the one run is 131073.
        assertArrayEquals(new int[] {131073, 131082}, act(131073));
        // After opening, bit 0x40 of unitFlags[3] is clear and bit 1 of unitFlags[4] is set.
        assertTrue("opened", (s().unitFlags[3] & 0x40) == 0 && (s().unitFlags[4] & 1) != 0);
        h.waitFrames(30);
        tap(UP);
        h.waitFor(() -> s().checkpoint == 1 && x() >= 768 && y() == 148);
        h.waitFrames(20);
        switchCharacters();
        approach();
        h.waitFor(() -> (s().flags & 0x20) != 0);
        int[] offered = act(131076);
        assertTrue(Arrays.toString(offered), indexOf(offered, 131072) >= 0 && indexOf(offered, 131073) >= 0);
        // Action 131076 sets flag bit 0x80; while it is set, RIGHT moves scrollX instead of the
        // character, and FIRE clears the bit.
        assertTrue("looking through", (s().flags & 0x80) != 0);
        int view = s().scrollX;
        h.press(RIGHT);
        h.waitFor(() -> s().scrollX > view);
        h.release(RIGHT);
        tap(FIRE);
        h.waitFor(() -> (s().flags & 0x80) == 0);
        act(131073);
        // Opening this second door sets bit 1 of unitFlags[5]; the next approach then reaches the
        // item, and taking it raises stats[0] to 1.
        h.waitFor(() -> (s().unitFlags[5] & 1) != 0);
        approach();
        assertArrayEquals(new int[] {131080}, act(131080));
        assertEquals(1, s().stats[0]);
    }

    @Test
    public void thePauseMenuContinuesShowsObjectivesRestartsHelpsAndLeaves() {
        play(1, 0);
        walkTo(RIGHT, 120);
        // SOFT_RIGHT during play opens the pause menu, screen 18; item 0 continues with the
        // character where it was, within 4 pixels.
        tap(SOFT_RIGHT);
        h.choose(18, 0);
        h.waitFor(() -> s().currentScreen == 0);
        h.waitFrames(5);
        assertEquals(120, x(), 4);
        tap(SOFT_RIGHT);
        h.choose(18, 1);
        // Item 1 shows the level's intro event 0x40000 again as a message in playState 8; FIRE
        // returns to the pause menu.
        h.waitFor(() -> s().currentScreen == 0 && s().playState == 8 && s().eventCode == 0x40000);
        h.waitFrames(2);
        tap(FIRE);
        h.waitFor(() -> s().currentScreen == 18);
        // Item 2 restarts the level from x 64; savedX keeps one object, door 4, across a
        // checkpoint.
        h.choose(18, 2);
        h.waitFor(() -> s().currentScreen == 0);
        h.waitFrames(5);
        assertEquals(64, x());
        assertEquals("one object (door 4) kept across a checkpoint", 1, s().savedX.length);
        tap(SOFT_RIGHT);
        // Item 3 opens help, screen 6; the one SOFT_RIGHT after it must lead back to the pause
        // menu, since the next choose waits on screen 18.
        h.choose(18, 3);
        h.menu(6);
        tap(SOFT_RIGHT);
        h.choose(18, 4);
        // In the confirmation screen 12, item 0 returns to the pause menu and item 1 leaves to the
        // main menu, screen 3.
        h.choose(12, 0);
        h.choose(18, 4);
        h.choose(12, 1);
        h.menu(3);
        h.choose(3, 0);
        h.choose(11, 0);
        h.waitFor(() -> s().currentScreen == 0 && s().loadIndex == 36, 20000);
        tap(FIRE);
        h.waitFor(() -> s().loadIndex == -1);
        tap(SOFT_RIGHT);
        // Pause item 5 confirmed ends on screen 17, the screen the menu test's exit reaches before
        // the MIDlet ends.
        h.choose(18, 5);
        h.choose(12, 1);
        assertEquals(17, s().currentScreen);
    }

    @Test
    public void takingTheItemWinsLevelOneAndUnlocksLevelTwo() {
        play(1, 0);
        toCheckpoint();
        switchCharacters();
        approach();
        act(131073);
        approach();
        act(131080);
        // Event 0x30001 in playState 8 is the win checked for every level here.
        h.waitFor(() -> s().playState == 8 && s().eventCode == 0x30001);
        assertEquals(0, s().getProgressPercent());
        tap(FIRE);
        h.menu(11);
        // Winning level one raises unlockedLevels to 2, so the level list shows two entries, and
        // the count survives a restart because it is saved.
        assertEquals(2, s().unlockedLevels);
        assertEquals(2, s().menuItemCount);
        h.restart();
        assertEquals(2, s().unlockedLevels);
    }

    @Test
    public void aGuardThatCatchesTheCharacterFailsAndPlayResumesAtTheCheckpoint() {
        play(1, 0);
        toCheckpoint();
        switchCharacters();
        approach();
        act(131073);
        h.waitFrames(30);
        h.press(RIGHT);
        // RIGHT is held until the guard's alert starts; the wait for playState 8 can be long, so
        // it gets 20 s.
        h.waitFor(() -> s().health[7] > 0); // the guard's alert
        h.release(RIGHT);
        h.waitFor(() -> s().playState == 8, 20000);
        assertEquals(0x30005, s().eventCode);
        // Flag bit 256 set with event 0x30005 marks this end as a failure.
        assertTrue((s().flags & 256) != 0);
        // actorData[25] is offset 10 of actor 1's record.
        assertTrue("health emptied", s().actorData[25] <= 0);
        tap(FIRE);
        h.waitFor(() -> s().playState == 0);
        // FIRE after a failure resumes at the checkpoint, (768, 148), with the second door closed
        // again but the one behind the checkpoint open.
        assertEquals(768, x());
        assertEquals(148, y());
        assertEquals(0, s().unitFlags[5] & 1);
        assertTrue("the door behind the checkpoint stays open", (s().unitFlags[4] & 1) != 0);
    }

    /** Level 2 to 7, each won by its own rule, each win unlocking the next, then the ending. */
    @Test
    public void levelsTwoToSevenAreWonByTheirRulesThenTheEnding() {
        // Row level - 1 lists, in order, the actions that win level index level (levels 2 to 7).
        // Example: level 2 (the third level) takes down two targets with 131075, 131075.
        int[][] uses = {{131078}, {131075, 131075}, {131078}, {131078, 131078, 131078}, {131080, 131080},
                {131080, 131075, 131075, 131075}};
        for (int level = 1; level < 7; level++) {
            // Only the first pass loads through play; later passes start from the level list that
            // the previous win left open.
            if (level == 1)
                play(2, 1);
            else {
                h.choose(11, level);
                h.waitFor(() -> s().currentScreen == 0 && s().loadIndex == 36, 20000);
                tap(FIRE);
                h.waitFor(() -> s().loadIndex == -1);
            }
            for (int use = 0; use < uses[level - 1].length; use++) {
                int action = uses[level - 1][use];
                // Every action but 131080 is run as actor 1, so the characters switch when actor 0
                // is active.
                if (action != 131080 && s().activePlayer == 0)
                    switchCharacters();
                if (level == 4) { // sneak up on a sentry once it has just turned its back (or not moved yet)
                    // Sentries are units 1, 2 and 3, one per use; the approach waits for direction
                    // 2 within its first 3 frames.
                    int sentry = use + 1;
                    h.waitFor(() -> s().actorDir[sentry] == 2 && s().actorFrames[sentry] < 3);
                }
                approach();
                act(action);
                // After an action that did not end the level, a short walk right moves off the
                // object so that approach finds the next one.
                if (s().playState != 8) {
                    h.press(RIGHT);
                    h.waitFrames(6);
                    h.release(RIGHT);
                }
            }
            h.waitFor(() -> s().playState == 8 && s().eventCode == 0x30001);
            tap(FIRE);
            if (level < 6) {
                // Winning level index level unlocks level + 2 levels. Example: winning index 1
                // (level 2) gives 3.
                int unlocked = level + 2;
                h.menu(11);
                assertEquals(unlocked, s().unlockedLevels);
            }
        }
        // After the last level the ending, screen 15, shows instead of the level list; FIRE leads
        // to the main menu.
        h.waitFor(() -> s().currentScreen == 15);
        assertEquals(7, s().unlockedLevels);
        tap(FIRE);
        h.menu(3);
    }

    /** Up the ladder, then left until the upstairs door at its left is highlighted. */
    private void toUpstairsDoorLeftOfTheLadder() {
        upTheLadder();
        h.press(LEFT);
        h.waitFor(() -> (s().flags & 0x20) != 0);
        h.release(LEFT);
    }

    /** Level 3: Max throws the thing through the upstairs door; it flies out of the far door and stuns the guard there. */
    @Test
    public void levelThreeMaxThrowsThroughADoorAndStunsTheGuardBehindIt() {
        play(3, 2);
        toUpstairsDoorLeftOfTheLadder();
        assertArrayEquals(new int[] {131073, 131077, 131082}, act(131077));
        // Offset 12 of actor 0's record falls to 0 after the one throw.
        assertEquals("one thing thrown", 0, s().actorData[12]);
        // Both bits of 0x600 set mean the view has moved to the far door and the thing is in
        // flight; the thrower's y stays 148 there.
        h.waitFor(() -> (s().flags & 0x600) == 0x600); // the view at the far door, the thing in flight
        assertEquals(148, y());
        int from = s().throwX;
        h.waitFor(() -> (s().flags & 0x1000) != 0); // landed: smoke
        // The thing moves left from where it came out, throwX falling.
        assertTrue("flew out leftwards", s().throwX < from);
        assertEquals(0, s().flags & 8);
        h.waitFor(() -> s().actorState[5] == 5);
        // Clearing all of 0x1600 returns the view to the thrower, back on the upper floor at y 68.
        h.waitFor(() -> (s().flags & 0x1600) == 0); // back to Max
        assertEquals(68, y());
        assertEquals("the guard stays stunned", 5, s().actorState[5]);
    }

    /** Level 6: the throw lands in a white flash; the trap catches Max walking into its front; Lia disarms it from behind. */
    @Test
    public void levelSixThrowFlashesWhiteTheTrapCatchesFromItsFrontAndLiaDisarmsItFromBehind() {
        play(6, 5);
        // This level starts with flag bit 8 set, which the level-three test finds clear, and a
        // failure restart keeps it set.
        assertEquals(8, s().flags & 8);
        h.press(RIGHT);
        h.waitFor(() -> (s().flags & 0x100) != 0);
        h.release(RIGHT);
        assertEquals(0x30005, s().eventCode);
        // Bit 4 of unitFlags[6] set with x still below 432 shows the trap sprang from its left
        // side.
        assertTrue("sprung on touching its front (left) side", (s().unitFlags[6] & 4) != 0 && x() < 432);
        h.waitFor(() -> s().playState == 8, 20000);
        tap(FIRE);
        h.waitFor(() -> s().playState == 0);
        assertEquals(64, x());
        assertEquals(8, s().flags & 8);
        toUpstairsDoorLeftOfTheLadder();
        act(131077);
        h.waitFor(() -> (s().flags & 0x1400) == 0x1400);
        h.waitFrames(2);
        // Two frames after bits 0x1400 are both set, the painted screen is white at (66, 80).
        assertEquals("white while landing", 0xffffff, h.screenImage().getRGB(66, 80) & 0xffffff);
        h.waitFor(() -> s().actorState[5] == 5);
        h.waitFor(() -> (s().flags & 0x1600) == 0);
        h.waitFor(() -> (s().unitFlags[3] & 1) != 0); // the near door stands open after the throw
        switchCharacters();
        walkTo(LEFT, 160);
        tap(UP);
        h.waitFor(() -> x() >= 528 && y() == 148);
        h.waitFrames(20);
        // Walking left past the stunned guard; the highlight then comes from the guard, who offers
        // only action 131075, and using it raises stats[1] and leaves no failure.
        walkTo(LEFT, 500); // past the stunned guard, who offers Take down
        h.press(LEFT);
        h.waitFor(() -> (s().flags & 0x20) != 0);
        h.release(LEFT);
        assertArrayEquals(new int[] {131075}, act(131075));
        assertEquals("a secret", 1, s().stats[1]);
        assertEquals(0, s().flags & 0x100);
    }

    /** Runs an action that answers with a message, checks the message and closes the menu that then opens again. */
    private int[] actForMessage(int action, int message) {
        int[] offered = act(action);
        // playState 7 shows the answer message; the action menu then reopens in state 6 and
        // SOFT_RIGHT closes it back to play.
        h.waitFor(() -> s().playState == 7);
        assertEquals(message, s().messageId);
        h.waitFor(() -> s().playState == 6);
        tap(SOFT_RIGHT);
        h.waitFor(() -> s().playState == 0);
        return offered;
    }

    /** Level 4: the locked door, peeking into the leader's room, the trapped door and the passage. */
    @Test
    public void levelFourHasALockedDoorAPeekATrappedDoorAndAPassage() {
        play(4, 3);
        walkTo(LEFT, 24);
        switchCharacters();
        // Actor 1 gets four actions at the locked door and actor 0 only two, and neither opens it:
        // both answer with message 131084.
        assertArrayEquals(new int[] {131073, 131072, 131076, 131082}, actForMessage(131072, 131084));
        switchCharacters();
        assertArrayEquals(new int[] {131073, 131082}, actForMessage(131073, 131084));
        assertEquals("still locked", 0, s().unitFlags[2] & 1);
        switchCharacters();
        // Actor 1's action 131079 answers with message 131083; the door then opens with 131073.
        assertArrayEquals(new int[] {131073, 131079, 131076, 131082}, actForMessage(131079, 131083));
        act(131073);
        h.waitFrames(30);
        tap(UP);
        h.waitFor(() -> s().checkpoint == 1 && x() >= 768 && y() == 148);
        h.waitFrames(20);

        walkTo(LEFT, 720);
        assertArrayEquals(new int[] {131081}, act(131081));
        // Peeking sets flag bit 1 and moves the camera so that x 200 lies inside its 132-pixel
        // window.
        assertTrue("the view in the leader's room", (s().flags & 1) != 0 && s().cameraX < 200 && 200 < s().cameraX + 132);
        tap(FIRE);
        h.waitFor(() -> (s().flags & 1) == 0);
        assertTrue("back", x() >= 704 && x() <= 728);

        switchCharacters();
        walkTo(RIGHT, 860);
        // Opening this door directly fails with event 0x30005, and the game resumes at the
        // checkpoint with actor 0 active.
        assertArrayEquals(new int[] {131073, 131082}, act(131073));
        h.waitFor(() -> s().playState == 8, 20000);
        assertEquals(0x30005, s().eventCode);
        assertTrue((s().flags & 256) != 0);
        tap(FIRE);
        h.waitFor(() -> s().playState == 0);
        assertEquals(768, x());
        assertEquals(0, s().activePlayer);

        switchCharacters();
        walkTo(RIGHT, 860);
        actForMessage(131072, 131085);
        // Message 131085 comes first; then actor 1's 131075 counts a secret, and the door opens
        // afterwards without failing.
        assertArrayEquals(new int[] {131073, 131075, 131076, 131082}, actForMessage(131075, 131083));
        assertEquals("a secret", 1, s().stats[1]);
        act(131073);
        h.waitFrames(30);
        assertTrue("open, no trap", (s().unitFlags[4] & 1) != 0 && s().playState == 0);

        walkTo(RIGHT, 940);
        assertArrayEquals(new int[] {131073, 131082}, act(131073));
        h.waitFrames(30);
        tap(UP);
        // playState 9 lasts while the passage scrolls the camera more than 100 pixels; it then
        // ends past x 1104 with the door shut again (bit 0x40 set, bit 1 clear).
        h.waitFor(() -> s().playState == 9);
        int from = s().cameraX;
        h.waitFor(() -> s().playState == 0);
        assertTrue("the view scrolled over", s().cameraX > from + 100);
        assertTrue(x() >= 1104);
        assertTrue("closed again behind", (s().unitFlags[6] & 0x41) == 0x40);
    }

    /** Walks left until a zone message shows. */
    private void walkLeftToMessage() {
        h.press(LEFT);
        // Holding LEFT stops only when a zone message, playState 8, is up.
        h.waitFor(() -> s().playState == 8);
        h.release(LEFT);
    }

    /** Level 2: a zone's message, the failure zone that restarts the level, the device that shows the hidden item. */
    @Test
    public void levelTwoShowsZoneMessagesFailsInItsFailureZoneAndItsDeviceShowsTheHiddenItem() {
        play(2, 1);
        walkLeftToMessage();
        assertEquals(0x50001, s().eventCode);
        assertEquals("The informer is the other way.", s().getText(s().eventCode).toString());
        // The first zone's message 0x50001 leaves flag bit 256 clear; the next, 0x50004, sets it
        // and the level restarts at x 64.
        assertEquals(0, s().flags & 256);
        tap(FIRE);
        h.waitFor(() -> s().playState == 0);
        walkLeftToMessage();
        assertEquals(0x50004, s().eventCode);
        assertEquals("The informer got away.", s().getText(s().eventCode).toString());
        assertTrue("a failure", (s().flags & 256) != 0);
        tap(FIRE);
        h.waitFor(() -> s().playState == 0);
        assertEquals(64, x());
        switchCharacters();
        upTheLadder();
        approach();
        assertArrayEquals(new int[] {131074}, act(131074));
        h.waitFor(() -> (s().flags & 0x200) != 0);
        // While bit 0x200 is set the camera is past x 400, at the device, and unit 8 drops to
        // actorState 5.
        assertTrue("the view is at the device", s().cameraX > 400);
        h.waitFor(() -> s().actorState[8] == 5); // the guard there drops
        assertTrue("the cabinet goes, the item shows", (s().unitFlags[6] & 1) != 0 && (s().unitFlags[7] & 1) == 0);
        h.waitFor(() -> (s().flags & 0x200) == 0);
        approach();
        act(131078);
        // The hidden item shows once unit 6 sets and unit 7 clears bit 1; action 131078 raises
        // stats[3] before the item is taken.
        assertEquals(1, s().stats[3]);
        approach();
        assertArrayEquals(new int[] {131080}, act(131080));
        assertEquals(1, s().stats[0]);
    }

    /** Level 7: the beams and their switches (the alarm first), the gate, the intercom and the patrolling guard. */
    @Test
    public void levelSevenBeamsSwitchesGateIntercomAndPatrol() {
        play(7, 6);
        upTheLadder();
        h.press(RIGHT); // into the live beam
        h.waitFor(() -> s().playState == 8);
        h.release(RIGHT);
        // Walking into the live beam fails with event 0x30008.
        assertEquals(0x30008, s().eventCode);
        assertTrue("a failure", (s().flags & 256) != 0);
        tap(FIRE);
        h.waitFor(() -> s().playState == 0);
        assertEquals(64, x());
        switchCharacters();
        upTheLadder();
        approach();
        assertArrayEquals(new int[] {131074}, act(131074));
        // effectUnit returns to -1 when a switch's effect is over; actorMode 0 is a beam off and
        // -1 one live.
        h.waitFor(() -> s().effectUnit == -1);
        assertEquals("the beam is off", 0, s().actorMode[7]);
        approach(); // past the beam to the gate's switch
        act(131074);
        h.waitFor(() -> s().effectUnit == -1);
        assertTrue("the gate is gone", (s().unitFlags[9] & 1) != 0);
        walkTo(RIGHT, 456);
        tap(UP);
        h.waitFor(() -> x() >= 720 && y() == 148);
        h.waitFrames(20);
        // Unit 15 reaches x 1064 or less and then 1124 or more, proving it patrols between the
        // two; unit 12 sweeps between 884 and 936.
        h.waitFor(() -> s().unitX[15] <= 1064); // the guard walks to one waypoint
        h.waitFor(() -> s().unitX[15] >= 1124); // and back to the other
        assertEquals("the moving beam is live", -1, s().actorMode[12]);
        h.waitFor(() -> s().unitX[12] >= 936);
        h.waitFor(() -> s().unitX[12] <= 884); // it sweeps between its bounds
        approach();
        act(131074);
        h.waitFor(() -> (s().flags & 0x200) != 0);
        assertTrue("the view is at the moving beam", s().cameraX > 800);
        h.waitFor(() -> s().effectUnit == -1);
        assertEquals("the moving beam is off", 0, s().actorMode[12]);
        h.waitFor(() -> (s().flags & 0x200) == 0);
        approach();
        act(131074);
        h.waitFor(() -> (s().flags & 0x200) != 0);
        assertTrue("the view is at the far end", s().cameraX > 1000);
        h.waitFor(() -> s().actorState[15] == 5); // the guard there drops
        h.waitFor(() -> (s().flags & 0x200) == 0);
        walkTo(LEFT, 728);
        tap(UP);
        h.waitFor(() -> y() == 68);
        // Going back through the door leaves the guard, unit 15, with actorState 1 and actorMode 1
        // again.
        assertEquals("the door resets the guard to its patrol", 1, s().actorState[15]);
        assertEquals(1, s().actorMode[15]);
    }
}
