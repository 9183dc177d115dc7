/*
 * Starts a new session, reaches the main menu, checks the codes of its items in order and that the
 * down and up keys move the selection, then stops the session.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
    @Test
    public void leavesTheTitleScreenForTheMainMenuAndMovesItsSelection() {
        Phone.startNew();
        Phone.toMainMenu();
        // Play, More games (put in after Play), Achievements, Options, Help, About, Exit
        int[] items = new int[Phone.number("itemCount")];
        for (int i = 0; i < items.length; i++) {
            items[i] = Phone.at("menuItems", i);
        }
        assertArrayEquals(new int[] {1, 11, 14, 0, 2, 3, 5}, items);
        assertEquals(0, Phone.selection());
        // From item 0, two presses of down land on item 2, so one press of up then leads back to
        // item 1.
        Phone.press(Phone.DOWN, 2);
        assertEquals(2, Phone.selection());
        Phone.press(Phone.UP);
        assertEquals(1, Phone.selection());
        Phone.stop();
    }
}
