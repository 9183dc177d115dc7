import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Play: the first level at once, then the world cards and each world's level list. */
public class WorldsTest extends FromMainMenu {
    @Test
    public void playStartsTheFirstLevelOfTheFirstWorldWhileNoLevelIsWon() {
        Phone.choose(0);
        Phone.toPlay();
        assertEquals(0, Phone.number("worldIndex"));
        assertEquals(0, Phone.number("levelIndex"));
    }

    @Test
    public void afterAWinPlayShowsTheWorldsAndTheirLevelsAndOnlyAnOpenLevelStarts() {
        Phone.choose(0);
        Phone.toPlay();
        Phone.meetGoal();
        // after the very first win the cards are toured down to the first world, which is explained
        Phone.answerDialogsUntil("the world cards", () -> Phone.inMenu(12) && Phone.flag("infoPageOpen"));
        assertEquals(0, Phone.number("activeColumn"));
        Phone.press(Phone.FIRE);
        Phone.press(Phone.RIGHT);
        assertEquals(1, Phone.number("activeColumn"));
        // Two presses from column 1 still end on column 0, so the cards stop at the first world
        // and do not wrap.
        Phone.press(Phone.LEFT, 2);
        assertEquals(0, Phone.number("activeColumn"));
        Phone.pressFor(Phone.FIRE, 13);
        // level 1 is won with its score, level 2 open, level 3 locked
        assertEquals(1000, Phone.at("bestScores", 0));
        assertEquals(2, Phone.at("unlockedLevels", 0));
        // The cursor starts on level 2, the one that is open.
        assertEquals(1, Phone.number("levelCursor"));
        // Firing on the locked level 3 must leave the level list showing.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.pause(500);
        assertTrue(Phone.inMenu(13));
        assertFalse(Phone.flag("leavingMenu"));
        // back, step by step, to the main menu; Play now opens the world cards
        Phone.pressFor(Phone.SOFT_RIGHT, 12);
        Phone.pressFor(Phone.SOFT_RIGHT, 0);
        // Once a level is won, Play goes through the world cards, so the level has to be chosen
        // there.
        Phone.openLevel(0, 1);
        Phone.toPlay();
        assertEquals(1, Phone.number("levelIndex"));
    }

    @Test
    public void theOtherWorldsOpenTheirFirstLevel() {
        Phone.progress(0, 1);
        Phone.openLevel(3, 0);
        Phone.toPlay();
        assertEquals(3, Phone.number("worldIndex"));
        assertEquals(0, Phone.number("levelIndex"));
    }
}
