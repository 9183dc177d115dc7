import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the phone starts: it makes the one GameScreen, shows it and starts its game thread.
 */
public class GameMidlet extends MIDlet {
    private GameScreen screen;
    private boolean started;

    protected void startApp() {
        if (screen == null) {
            screen = new GameScreen(this);
        }
        Display.getDisplay(this).setCurrent(screen);
        // startApp runs again after pauseApp, and a thread can be started only once.
        if (!started) {
            started = true;
            GameScreen.gameThread.start();
        }
    }

    protected void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        GameScreen.stopGame();
        notifyDestroyed();
    }
}
