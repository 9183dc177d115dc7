import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A level's rules: swaps, lines, scores, goals, and its losses with their "try again?". */
public class PlayTest extends FromMainMenu {
    // rows 8..15, no line of three; picking the tile at (1, 12) and swapping it with the one above
    // lines up three tiles of colour 1 at (0, 11), (1, 12), (1, 13)
    static final int[][] THREE = {{4, 5, 4, 3}, {4, 5, 4, 0}, {3, 1, 2, 2}, {1, 1, 5, 0}, {3, 2, 4, 3}, {4, 1, 5, 0},
        {1, 1, 5, 4}, {2, 3, 2, 0}};
    // the same swap lines up four: (0, 11), (1, 12), (1, 13), (2, 14)
    static final int[][] FOUR = {{1, 5, 3, 5}, {3, 4, 5, 0}, {3, 1, 3, 1}, {1, 4, 4, 0}, {3, 2, 5, 4}, {3, 1, 4, 0},
        {1, 4, 1, 2}, {5, 1, 3, 0}};
    // rows 8..15 on which no swap lines anything up
    static final int[][] STUCK = {{3, 1, 4, 1}, {2, 3, 1, 0}, {4, 5, 3, 2}, {3, 4, 4, 0}, {5, 2, 5, 5}, {1, 1, 2, 0},
        {3, 3, 3, 3}, {2, 5, 4, 0}};
    // rows 2..15, full down from the overflow row, no line
    static final int[][] FULL = {{5, 3, 4, 2}, {1, 3, 4, 0}, {1, 2, 2, 5}, {3, 3, 1, 0}, {2, 2, 2, 1}, {3, 1, 3, 0},
        {1, 3, 1, 5}, {5, 2, 3, 0}, {2, 4, 2, 3}, {5, 1, 1, 0}, {3, 2, 1, 5}, {1, 2, 4, 0}, {4, 3, 4, 3}, {3, 1, 2, 0}};

    /** Picks the tile at (1, 12) and swaps it as the keys after the pick choose. */
    static void swap(int... keys) {
        Phone.swap(1, 12, keys);
    }

    /** The value of the score that the first clear floats up. */
    static int firstScore() {
        Phone.waitFor("a clear", () -> Phone.number("targetCellsCleared") > 0);
        // The bits from 16 up must read 7 for this to be the score text; the low 16 bits hold the
        // points, so 300 is stored as (7 << 16) | 300.
        assertEquals(7, Phone.at("floatingTexts", 3) >> 16);
        return Phone.at("floatingTexts", 3) & 0xffff;
    }

    // The swaps are made in level 10 of the first world, which takes no new tiles that could line
    // up with the board's top row first.

    @Test
    public void aSwapThatLinesUpThreeClearsThemForThreeHundred() {
        Phone.playLevel(9);
        Phone.board(8, THREE);
        swap(Phone.UP);
        assertEquals(300, firstScore());
        assertEquals(3, Phone.number("targetCellsCleared"));
        Phone.waitFor("the score", () -> Phone.number("levelScore") >= 300);
    }

    @Test
    public void aLongerLineDoublesItsScoreForEachMoreTileAndABonusTileDoublesItToo() {
        Phone.playLevel(9);
        Phone.board(8, FOUR);
        swap(Phone.UP);
        // Four in a line is one more tile than three, so the 300 doubles to 600.
        assertEquals(600, firstScore());
        assertEquals(4, Phone.number("targetCellsCleared"));
        Phone.board(8, THREE);
        // Both counters are reset so that firstScore waits for this second clear and reads its
        // text, not the first one's.
        Phone.set("targetCellsCleared", 0);
        Phone.set("floatingTextCount", 0);
        ((int[]) Phone.get("cellGrid"))[(13 << 2) + 1] |= 1 << 5; // x2 on (1, 13)
        swap(Phone.UP);
        // Three tiles give 300, and the bonus tile doubles that to 600.
        assertEquals(600, firstScore());
    }

    @Test
    public void whereEverySwapMustMakeALineOneThatMakesNoneIsUndone() {
        Phone.playLevel(9);
        Phone.board(8, THREE);
        int[] grid = (int[]) Phone.get("cellGrid");
        swap(Phone.DOWN, Phone.LEFT); // with (0, 13): no line
        // The swap is undone after it is tried, so the pause lets the swap back finish before the
        // cells are read.
        Phone.waitFor("the swap to be tried", () -> !Phone.flag("pendingMove"));
        Phone.pause(400);
        // cellGrid holds four columns per row, so (col, row) is at (row << 2) + col; the two tiles
        // hold their colours from THREE again.
        assertEquals(2, grid[(12 << 2) + 1]);
        assertEquals(4, grid[(13 << 2)]);
        assertEquals(0, Phone.number("targetCellsCleared"));
        swap(Phone.UP);
        assertEquals(300, firstScore());
    }

    @Test
    public void aTileSwapsOnlyWithANeighbourAndATileMarkedSevenNeverSwaps() {
        Phone.playLevel(4); // no line needed for a swap
        Phone.board(8, THREE);
        int[] grid = (int[]) Phone.get("cellGrid");
        // The mark sits in bits 5 to 7 above the colour, and the byte cast makes 226 read as -30.
        grid[(12 << 2) + 1] = (byte) (7 << 5 | 2); // mark 7, read from a level's bytes
        swap(Phone.UP);
        Phone.pause(700);
        assertEquals((byte) (7 << 5 | 2), grid[(12 << 2) + 1]);
        // the cursor four rows above the pick, as after a neighbour it stood on was cleared
        Phone.set("cursorCol", 0);
        // Picking (0, 12) and then firing on (0, 8) must not swap, because (0, 8) is not a
        // neighbour.
        Phone.set("cursorRow", 12);
        Phone.press(Phone.FIRE);
        Phone.set("cursorRow", 8);
        Phone.press(Phone.FIRE);
        Phone.pause(700);
        // Both cells still hold their colours from THREE, so no swap was made.
        assertEquals(3, grid[12 << 2]);
        assertEquals(4, grid[8 << 2]);
    }

    @Test
    public void reachingTheGoalWinsTheLevel() {
        Phone.playLevel(9);
        Phone.board(8, THREE);
        // The three tiles of the swap bring the count from 18 to 21, past the goal.
        Phone.set("targetCellsCleared", 18); // of 20
        swap(Phone.UP);
        Phone.waitFor("the win", () -> Phone.number("levelOutcome") == 0);
        Phone.waitFor("the first clear's celebration", () -> Phone.number("mode") == 5);
    }

    /** The "try again?" dialog that a lost level shows, for the given loss text. */
    static void assertRetryDialog(int lossText) {
        Phone.waitFor("the retry dialog", () -> Phone.number("mode") == 0 && Phone.number("dialogCount") > 0);
        assertEquals((byte) 1, Phone.dialog("type"));
        // The label is the loss text followed by text 172.
        assertEquals(Phone.text(lossText) + Phone.text(172), Phone.dialog("label"));
    }

    @Test
    public void aBoardFilledToItsOverflowRowLosesAndYesPlaysTheLevelAgain() {
        Phone.choose(0);
        Phone.toPlay();
        // FULL starts on row 2, so the overflow row is already filled.
        Phone.board(2, FULL);
        Phone.waitFor("the loss", () -> Phone.number("levelOutcome") == 2);
        assertRetryDialog(170);
        Phone.press(Phone.FIRE);
        // Either test passes, so the wait holds whether the intro is still showing or has already
        // been left.
        Phone.waitFor("the level's intro", () -> Phone.number("mode") == 8 || Phone.number("previousScreen") == 8);
        assertEquals(2, Phone.number("attemptCount"));
        assertEquals(0, Phone.number("targetCellsCleared"));
    }

    @Test
    public void runningOutOfTimeLosesAndNoLeavesTheLevel() {
        Phone.playLevel(1);
        // This is one ms past the limit.
        Phone.set("levelTime", 180001); // ms played, of 180000
        Phone.waitFor("the loss", () -> Phone.number("levelOutcome") == 1);
        assertRetryDialog(44);
        Phone.pressFor(Phone.SOFT_RIGHT, 12);
    }

    @Test
    public void usingUpTheMovesLoses() {
        Phone.playLevel(3);
        Phone.set("movesUsed", 30); // swaps made, of 30
        Phone.waitFor("the loss", () -> Phone.number("levelOutcome") == 1);
        assertRetryDialog(44);
    }

    @Test
    public void aBoardWithoutAnyMoveLosesWhereEverySwapMustMakeALine() {
        Phone.playLevel(9);
        Phone.board(8, STUCK);
        Phone.waitFor("the loss", () -> Phone.number("levelOutcome") == 3);
        assertRetryDialog(171);
    }
}
