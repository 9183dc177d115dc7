/**
 * One entry of the dialog queue, a ring of eight in GameScreen.dialogQueue.
 */
final class CardSlot {
    // 0 OK dialog, 1 yes/no dialog, 2 result whose first key completes the count-up
    byte type;
    // screen entered when the dialog is dismissed; -1 returns to the previous screen
    byte nextScreen;
    /**
     * The dialog's text; Phone.answerDialogsUntil records it from the head of the queue.
     */
    String label;
    // added to box frame 39
    int frameOffset;
    // non-zero: the box slides in at the bottom
    int data;
}
