import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Pause, resume, restart, save and quit, and progress kept between runs. */
public class PauseTest extends FromMainMenu {
    static void assertPauseMenu() {
        Phone.awaitMenu(2);
        // Continue, Restart level, Sound, Help, Main menu (the world's challenges are hidden in level 1)
        int[] items = new int[Phone.number("itemCount")];
        for (int i = 0; i < items.length; i++) {
            items[i] = Phone.at("menuItems", i);
        }
        // The items are command numbers, in the order listed above.
        assertArrayEquals(new int[] {6, 19, 4, 2, 7}, items);
    }

    @Test
    public void thePauseKeyOpensThePauseMenuAndContinueGoesBackToPlay() {
        Phone.choose(0);
        Phone.toPlay();
        Phone.press(Phone.SOFT_RIGHT);
        assertPauseMenu();
        Phone.press(Phone.FIRE);
        Phone.waitFor("play", () -> Phone.flag("playingLevel") && Phone.number("mode") == 1);
    }

    @Test
    public void hidingTheGamePausesItUntilItIsShownAgain() {
        Phone.choose(0);
        Phone.toPlay();
        // Hidden through the emulator, as the phone does, with no key pressed.
        MIDletBridge.getMIDletAccess(Phone.midlet()).pauseApp();
        assertPauseMenu();
        assertTrue(Phone.flag("inBackground"));
        try {
            MIDletBridge.getMIDletAccess(Phone.midlet()).startApp();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        assertFalse(Phone.flag("inBackground"));
        Phone.press(Phone.SOFT_RIGHT); // back at the top of the pause menu: continue
        Phone.waitFor("play", () -> Phone.flag("playingLevel") && Phone.number("mode") == 1);
    }

    @Test
    public void restartLevelPlaysTheLevelAgainFromItsStart() {
        Phone.choose(0);
        Phone.toPlay();
        // Set so that the restart must be seen to clear it.
        Phone.set("targetCellsCleared", 10);
        Phone.press(Phone.SOFT_RIGHT);
        assertPauseMenu();
        Phone.chooseCommand(19);
        Phone.waitFor("the level's intro", () -> Phone.flag("playingLevel") && Phone.number("previousScreen") == 8);
        // The restart counts as a second attempt.
        assertEquals(2, Phone.number("attemptCount"));
        assertEquals(0, Phone.number("targetCellsCleared"));
    }

    @Test
    public void aWonLevelAndTheQuitLevelAreKeptForTheNextRun() {
        Phone.winFirstLevel();
        // From the world cards to the level list, where fire opens the level after the one won.
        Phone.pressFor(Phone.FIRE, 13);
        Phone.press(Phone.FIRE);
        Phone.toPlay();
        Phone.pressFor(Phone.SOFT_RIGHT, 2);
        Phone.chooseCommand(7); // Main menu: save and quit
        Phone.awaitMenu(12);
        Phone.restart();
        // 1000 is the score meetGoal sets.
        assertEquals(1000, Phone.at("bestScores", 0));
        assertEquals(2, Phone.at("unlockedLevels", 0));
        assertEquals(1, Phone.number("levelIndex"));
        Phone.choose(0);
        Phone.awaitMenu(12);
        // The level list opens on the level quit, index 1.
        Phone.pressFor(Phone.FIRE, 13);
        assertEquals(1, Phone.number("levelCursor"));
    }

    @Test
    public void resetProgressAsksFirstAndClearsItOnlyOnYes() {
        Phone.winFirstLevel();
        // Back to the main menu, then into Options.
        Phone.pressFor(Phone.SOFT_RIGHT, 0);
        Phone.choose(3);
        Phone.awaitMenu(1);
        Phone.choose(2); // Reset progress
        assertTrue(Phone.flag("confirmShown"));
        Phone.press(Phone.SOFT_RIGHT); // no
        assertEquals(2, Phone.at("unlockedLevels", 0));
        assertEquals(1000, Phone.at("bestScores", 0));
        // Fire on the same item asks again.
        Phone.press(Phone.FIRE);
        assertTrue(Phone.flag("confirmShown"));
        Phone.press(Phone.FIRE); // yes
        assertEquals(1, Phone.at("unlockedLevels", 0));
        assertEquals(0, Phone.at("bestScores", 0));
        assertEquals(0, Phone.at("achievementFlags", 0));
        Phone.restart();
        assertEquals(1, Phone.at("unlockedLevels", 0));
        assertEquals(0, Phone.at("bestScores", 0));
    }
}
