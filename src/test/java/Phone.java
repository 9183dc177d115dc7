import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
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

    static void start() {
        // Record stores in files, so that they outlive the MIDlet as on a phone
        Headless.main(new String[] {"--rms", "file", new File("target/game.jar").getAbsolutePath()});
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

    static void pause(int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            pause(50);
        }
    }

    static Class<?> game() {
        try {
            return midlet().getClass().getClassLoader().loadClass("GameScreen");
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    static Object get(String name) {
        try {
            Field field = game().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(null);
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
}
