import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Achievements: won in play, on their screen, kept; the world's challenges; the first clear. */
public class AchievementsTest extends FromMainMenu {
    // rows 8..15: picking (1, 11) and swapping it with the tile above lines up exactly five of
    // colour 1 at (0, 9), (1, 10), (1, 11), (2, 12), (2, 13)
    static final int[][] FIVE = {{4, 5, 3, 1}, {1, 1, 5, 0}, {2, 1, 3, 4}, {3, 3, 5, 0}, {3, 4, 1, 5}, {1, 1, 1, 0},
        {3, 4, 3, 5}, {5, 3, 2, 0}};

    @Test
    public void anAchievementWonInPlayShowsItsBannerThenItsDialogAndIsKept() {
        // Index 9 is a level of the first world other than its first, as the achievement asks.
        Phone.playLevel(9);
        Phone.board(8, FIVE);
        Phone.swap(1, 11, Phone.UP);
        // "a line of exactly five", in any level of the first world but its first
        Phone.waitFor("the banner", () -> Phone.number("mode") == 9 && Phone.number("achievementPending") == 2);
        assertEquals(1, Phone.at("achievementFlags", 2));
        Phone.waitFor("play again", () -> Phone.number("mode") == 1);
        Phone.meetGoal();
        // Only the dialogs at this level's end are checked.
        Phone.DIALOGS.clear();
        Phone.answerDialogsUntil("the world cards", () -> Phone.inMenu(12));
        // The expected dialog is text 52 with its two placeholders filled by texts 57 and 83.
        String unlocked = Phone.text(52).replace("%1", Phone.text(57)).replace("%2", Phone.text(83));
        assertTrue(Phone.DIALOGS.toString(), Phone.DIALOGS.contains(unlocked));
        // After a restart, the flag must come back from the record store.
        Phone.restart();
        Phone.choose(2); // Achievements
        Phone.awaitMenu(11);
        assertEquals(1, Phone.at("achievementFlags", 2));
        // Winning one achievement marks no other.
        assertEquals(0, Phone.at("achievementFlags", 1));
    }

    @Test
    public void winningTheOceanLevelsInOneRunIsAnAchievement() {
        Phone.progress(0, 10);
        Phone.progress(2, 9);
        ((byte[]) Phone.get("achievementFlags"))[10] = 1; // a fast win there
        ((byte[]) Phone.get("achievementFlags"))[14] = 1; // every level won
        // With achievements 10 and 14 already won, the banner that follows is achievement 13's.
        Phone.openLevel(2, 9);
        Phone.toPlay();
        Phone.set("attemptCount", 9); // nine levels in a row since level 1, without a retry
        Phone.set("streakStartLevel", 0);
        Phone.meetGoal();
        Phone.answerDialogsUntil("the banner", () -> Phone.number("mode") == 9);
        assertEquals(13, Phone.number("achievementPending"));
    }

    @Test
    public void theAchievementsScreenBrowsesAllTwentySixAndGoesBack() {
        Phone.choose(2);
        Phone.awaitMenu(11);
        assertEquals(0, Phone.number("achievementCursor"));
        // Each page shows text 55 plus the cursor: 56 at 1, 80 at 25.
        pressForText(Phone.RIGHT, 56);
        assertEquals(1, Phone.number("achievementCursor"));
        pressForText(Phone.LEFT, 55);
        // Left from the first achievement wraps to the last, 25.
        pressForText(Phone.LEFT, 80);
        assertEquals(25, Phone.number("achievementCursor"));
        Phone.pressFor(Phone.SOFT_RIGHT, 0);
    }

    /** Presses <key> and waits for text <index> to show: laying the text out drops the keys queued. */
    private static void pressForText(int key, int index) {
        Phone.press(key);
        Phone.waitFor("text " + index, () -> ((String) Phone.get("currentText")).contains(Phone.text(index)));
    }

    @Test
    public void theWorldsChallengesShowOnAFirstAttemptAndFromThePauseMenu() {
        Phone.progress(0, 1);
        Phone.openLevel(0, 1);
        Phone.waitFor("the challenges", () -> Phone.number("mode") == 11);
        // the first world's challenges, from the first one not won yet
        assertEquals(0, Phone.number("achievementGroup"));
        // progress wins achievement 0, so the first not yet won is 1.
        assertEquals(1, Phone.number("achievementCursor"));
        assertTrue(((String) Phone.get("currentText")).contains(Phone.text(56)));
        Phone.toPlay();
        Phone.pressFor(Phone.SOFT_RIGHT, 2);
        // Command 13 opens the challenges from the pause menu.
        Phone.chooseCommand(13);
        Phone.waitFor("the challenges", () -> Phone.flag("playingLevel") && Phone.number("mode") == 11);
        Phone.press(Phone.FIRE);
        Phone.waitFor("play", () -> Phone.number("mode") == 1);
    }

    @Test
    public void onlyALevelsFirstClearIsCelebrated() {
        Phone.progress(0, 1);
        // progress already won level 0, so winning it again is not a first clear.
        Phone.openLevel(0, 0);
        Phone.toPlay();
        Phone.meetGoal();
        boolean celebrated = false;
        // Watches play, mode 10 and the celebration (mode 5) until the level moves on.
        while (Phone.number("mode") == 1 || Phone.number("mode") == 10 || Phone.number("mode") == 5) {
            celebrated |= Phone.number("mode") == 5;
            Phone.pause(20);
        }
        assertFalse(celebrated);
        Phone.answerDialogsUntil("the next level", () -> Phone.number("levelIndex") == 1 && Phone.number("mode") == 1);
        // Level 1 was never won before, so this win is celebrated.
        Phone.meetGoal();
        Phone.waitFor("the celebration", () -> Phone.number("mode") == 5);
    }
}
