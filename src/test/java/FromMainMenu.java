import org.junit.After;
import org.junit.Before;

/** Each test starts the suite afresh, with no record stores, at its main menu, and ends it. */
abstract class FromMainMenu {
    @Before
    public void start() {
        // The record stores are deleted first, so no test sees progress left by another.
        Phone.startNew();
        Phone.toMainMenu();
    }

    @After
    public void stop() {
        Phone.stop();
    }
}
