import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.ui.Message;

/** The main menu's jobs: options, help and about pages, the confirmation, more games, exit. */
public class MenuTest extends FromMainMenu {
    // main menu: Play, More games, Achievements, Options, Help, About, Exit
    static final int MORE_GAMES = 1, OPTIONS = 3, HELP = 4, ABOUT = 5, EXIT = 6;
    /**
     * Copy-on-write, since the emulator calls the listener on its own thread while the test reads
     * the list.
     */
    static final List<String> MESSAGES = new CopyOnWriteArrayList<>();

    @BeforeClass
    public static void listen() {
        // Added once for the class; each test clears the list before use.
        Message.addListener((level, title, text, error) -> MESSAGES.add(text));
    }

    @Test
    public void anOptionKeepsItsValueAfterTheGameIsStartedAgain() {
        Phone.choose(OPTIONS);
        Phone.awaitMenu(1);
        assertEquals(0, Phone.at("optionBytes", 0));
        Phone.press(Phone.FIRE); // Sound : Off -> On
        assertEquals(1, Phone.at("optionBytes", 0));
        Phone.restart();
        assertEquals(1, Phone.at("optionBytes", 0));
        // Vibration, byte 1, is untouched by the sound option.
        assertEquals(0, Phone.at("optionBytes", 1));
    }

    @Test
    public void aHelpPageScrollsOnItsKeysKeepsScrollingWhileOneIsHeldAndGoesBack() {
        Phone.choose(HELP);
        Phone.awaitMenu(4);
        Phone.choose(0); // How to play
        Phone.waitFor("the page", () -> Phone.inMenu(6) && Phone.number("menuKind") == 1);
        assertTrue("the page is longer than the screen", Phone.number("maxFirstLine") > 3);
        Phone.press(Phone.DOWN);
        assertEquals(1, Phone.number("firstLine"));
        Phone.press(Phone.UP);
        assertEquals(0, Phone.number("firstLine"));
        Phone.hold(Phone.DOWN, 1500);
        assertTrue("held, the page scrolls past its first line", Phone.number("firstLine") > 1);
        Phone.pressFor(Phone.SOFT_RIGHT, 4);
    }

    @Test
    public void theAboutPageShowsTheTitleCreditsAndFooter() {
        Phone.choose(ABOUT);
        Phone.waitFor("the page", () -> Phone.inMenu(3) && Phone.number("menuKind") == 1);
        assertEquals(Phone.text(33) + Phone.text(108) + "\n\n" + Phone.text(110), Phone.get("currentText"));
    }

    @Test
    public void exitAsksFirstAndNoKeepsTheGame() {
        Phone.choose(EXIT);
        assertTrue(Phone.flag("confirmShown"));
        assertEquals(Phone.text(18) + " - are you sure?", Phone.get("confirmText"));
        Phone.press(Phone.SOFT_RIGHT); // no
        assertFalse(Phone.flag("confirmShown"));
        // Gives the game time to end, had no ended it, before running is checked.
        Phone.pause(500);
        assertTrue(Phone.running());
        assertTrue(Phone.inMenu(0));
    }

    @Test
    public void backAtTheMainMenuAsksAndYesEndsTheGameWithItsOptionsSaved() {
        Phone.choose(OPTIONS);
        Phone.awaitMenu(1);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE); // Vibration : On
        Phone.pressFor(Phone.SOFT_RIGHT, 0);
        // The first press leaves Options for the main menu; the second, at the main menu, asks to
        // exit.
        Phone.press(Phone.SOFT_RIGHT);
        assertTrue(Phone.flag("confirmShown"));
        Phone.press(Phone.FIRE); // yes
        Phone.waitFor("the end of the game", () -> !Phone.running());
        // start, not startNew, so the record stores and the vibration option survive.
        Phone.start();
        Phone.toMainMenu();
        assertEquals(1, Phone.at("optionBytes", 1));
    }

    @Test
    public void moreGamesAsksThePhoneToOpenTheLinkAndEnds() {
        MESSAGES.clear();
        Phone.choose(MORE_GAMES);
        Phone.waitFor("the end of the game", () -> !Phone.running());
        assertTrue(MESSAGES.toString(), MESSAGES.toString().contains("http://127.0.0.1:8080/games"));
    }

    @Test
    public void thePromoPageOpensTheLinkOnSelectAndBackLeavesIt() {
        MESSAGES.clear();
        Phone.choose(HELP);
        Phone.awaitMenu(4);
        Phone.choose(2); // Free games
        Phone.awaitMenu(5);
        // Back from the promo page returns to Help, and fire opens the promo page again before the
        // second fire follows its link.
        Phone.pressFor(Phone.SOFT_RIGHT, 4);
        Phone.pressFor(Phone.FIRE, 5);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the end of the game", () -> !Phone.running());
        assertTrue(MESSAGES.toString(), MESSAGES.toString().contains("http://127.0.0.1:8080/games"));
    }
}
