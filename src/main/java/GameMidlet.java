import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the phone starts: it makes the one GameScreen, shows it and starts its game thread.
 */
public class GameMidlet extends MIDlet {
    private GameScreen screen;

    protected void startApp() {
        // The screen and its thread are made only once. A thread cannot be started twice, so later
        // calls only show the screen again.
        if (screen == null) {
            screen = new GameScreen(this);
            Display.getDisplay(this).setCurrent(screen);
            GameScreen.gameThread.start();
        } else {
            // Back from pauseApp: the screen is still the current one, and the game thread runs on.
            screen.showNotify();
        }
    }

    // The phone hid the game: a level goes to its pause menu, and the game waits for startApp.
    protected void pauseApp() {
        screen.hideNotify();
    }

    public void destroyApp(boolean unconditional) {
        GameScreen.stopGame();
        notifyDestroyed();
    }
}
