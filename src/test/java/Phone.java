import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the built MIDlet suite in MicroEmulator without a window, as the README's start does,
 * presses the phone's keys and reads the game's state.
 */
final class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    private Phone() {
    }

    /** Starts the suite with no record stores, as on a phone it was never run on. */
    static void startNew() {
        File stores = new File(System.getProperty("user.home"), ".microemulator/suite-Game");
        File[] files = stores.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            files[i].delete();
        }
        start();
    }

    /** Starts the suite, keeping its record stores. */
    static void start() {
        Headless.main(new String[] {"--rms", "file", new File("target/game.jar").getAbsolutePath()});
        waitFor("the game", () -> running() && get("gameThread") != null);
    }

    static boolean running() {
        MIDlet midlet = midlet();
        return midlet != null && midlet.getClass().getName().equals("GameMidlet");
    }

    /** Ends the game as the phone does, through destroyApp. */
    static void stop() {
        if (running()) {
            try {
                midlet().getClass().getMethod("destroyApp", boolean.class).invoke(midlet(), true);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
        waitFor("the end of the game", () -> !running());
    }

    static MIDlet midlet() {
        return MIDletBridge.getCurrentMIDlet();
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static void press(int key) {
        display().keyPressed(key);
        display().keyReleased(key);
        pause(150);
    }

    static void press(int key, int times) {
        for (int i = 0; i < times; i++) {
            press(key);
        }
    }

    static void pause(int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            pause(20);
        }
    }

    /** From the start to the main menu: the title screen is left with fire. */
    static void toMainMenu() {
        waitFor("the title screen", () -> flag("isTimedMode") && flag("canExit"));
        press(FIRE);
        waitFor("the main menu", () -> !flag("isTimedMode") && inMenu(0));
    }

    /** Whether menu entry <entry> is the one shown. */
    static boolean inMenu(int entry) {
        return !flag("forceRedraw") && number("menuIndex") >= 0 && at("hudPositions", number("menuIndex")) == entry;
    }

    /** Chooses item <index> of the menu shown. */
    static void choose(int index) {
        press(DOWN, index - number("scoreD"));
        press(FIRE);
    }

    /** Through a level's intro and its dialogs, to play; fire dismisses each. */
    static void toPlay() {
        long end = System.currentTimeMillis() + 30000;
        while (!(flag("forceRedraw") && number("mode") == 1)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for play, in mode " + number("mode"));
            }
            if (flag("forceRedraw") && (number("mode") == 0 || number("mode") == 11)) {
                press(FIRE);
            }
            pause(100);
        }
    }

    /** The board's rows from <first> down to 15, top row first; rows above are emptied. */
    static void board(int first, int[][] rows) {
        int[] grid = (int[]) get("cellGrid");
        for (int i = 0; i < 64; i++) {
            int row = i >> 2;
            grid[i] = row < first ? 0 : rows[row - first][i & 3];
        }
    }

    static Class<?> game() {
        try {
            return midlet().getClass().getClassLoader().loadClass("GameScreen");
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    static Field field(String name) {
        try {
            Field field = game().getDeclaredField(name);
            field.setAccessible(true);
            return field;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static Object get(String name) {
        try {
            return field(name).get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Sets a field of the game, as a stand-in for play that would take long to reach. */
    static void set(String name, Object value) {
        try {
            Field field = field(name);
            if (field.getType() == byte.class) {
                field.setByte(null, ((Number) value).byteValue());
            } else {
                field.set(null, value);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static int number(String name) {
        return ((Number) get(name)).intValue();
    }

    static boolean flag(String name) {
        return (Boolean) get(name);
    }

    static int at(String array, int index) {
        return ((Number) Array.get(get(array), index)).intValue();
    }

    static String text(int index) {
        return (String) Array.get(get("textTable"), index);
    }
}
