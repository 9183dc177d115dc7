import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the built MIDlet suite in MicroEmulator without a window, as the README's start does,
 * presses the phone's keys and reads the game's state.
 */
final class Phone {
    /**
     * Key codes handed to the canvas's keyPressed and keyReleased.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    private Phone() {
    }

    /** Starts the suite with no record stores, as on a phone it was never run on. */
    static void startNew() {
        File stores = new File(System.getProperty("user.home"), ".microemulator/suite-Game");
        File[] files = stores.listFiles();
        // listFiles gives null when the folder is missing.
        for (int i = 0; files != null && i < files.length; i++) {
            files[i].delete();
        }
        start();
    }

    /** Starts the suite, keeping its record stores. */
    static void start() {
        // The MIDlet of the last run, so that only a new instance counts as started.
        MIDlet before = game;
        // File record stores live in the folder that startNew empties. The jar path is relative to
        // the working folder.
        Headless.main(new String[] {"--rms", "file", new File("target/game.jar").getAbsolutePath()});
        waitFor("the game", () -> {
            MIDlet current = MIDletBridge.getCurrentMIDlet();
            if (current != null && current != before && current.getClass().getName().equals("GameMidlet")) {
                game = current;
            }
            return game != before && get("gameThread") != null;
        });
    }

    /** The game's MIDlet, as started last. */
    private static MIDlet game;

    /** Whether the game runs: destroyApp ends its thread. */
    static boolean running() {
        return game != null && get("gameThread") != null;
    }

    /** Ends the game as the phone does, through destroyApp. */
    static void stop() {
        if (running()) {
            try {
                // Called through reflection, since the class comes from the suite's own class
                // loader.
                midlet().getClass().getMethod("destroyApp", boolean.class).invoke(midlet(), true);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
        // Also waits for the emulator to drop the MIDlet, so that the next start finds a new one.
        waitFor("the end of the game", () -> !running() && MIDletBridge.getCurrentMIDlet() != game);
    }

    static MIDlet midlet() {
        return game;
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(game).getDisplayAccess();
    }

    /**
     * Presses and releases <key> on the game's canvas. The key is put in while the game's loop
     * waits for its frame to be painted, never while it empties its key queue (which would drop
     * the key): the phone's event thread is held, so that the frame cannot be painted, until the
     * loop waits for it.
     */
    static void press(int key) {
        settle();
        // While hidden, the loop paints no frame, so the key goes straight in.
        if (flag("inBackground")) {
            keys(key);
            return;
        }
        atFrameWait(() -> keys(key));
        pause(150);
    }

    /** Holds <key> down for <millis>, put in and taken out as press does. */
    static void hold(int key, int millis) {
        settle();
        atFrameWait(() -> key("keyPressed", key));
        pause(millis);
        atFrameWait(() -> key("keyReleased", key));
    }

    private static void atFrameWait(Runnable input) {
        held(() -> {
            // With the event thread held, the awaited frame cannot be painted, so the key lands
            // before the loop's next pass over its queue.
            waitFor("the loop to wait for its frame", () -> flag("paintPending") && !flag("frameShown"));
            input.run();
            return null;
        });
    }

    /**
     * The selected menu item. Painting a menu borrows the selection to measure each item, so it
     * is read while the phone's event thread, which paints, is held.
     */
    static int selection() {
        return held(() -> number("selectedItem"));
    }

    /** Runs <action> while the phone's event thread is held. */
    private static <T> T held(Supplier<T> action) {
        CountDownLatch held = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        // The event thread runs this and blocks until release. held.await ensures it is blocked
        // before action runs.
        display().getDisplay().callSerially(() -> {
            held.countDown();
            try {
                release.await();
            } catch (InterruptedException e) {
                // Restores the interrupt flag that the catch cleared.
                Thread.currentThread().interrupt();
            }
        });
        try {
            held.await();
            return action.get();
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        } finally {
            // Released even when action throws, or the event thread would stay blocked.
            release.countDown();
        }
    }

    private static void keys(int key) {
        key("keyPressed", key);
        key("keyReleased", key);
    }

    private static void key(String event, int key) {
        try {
            Object canvas = get("instance");
            canvas.getClass().getMethod(event, int.class).invoke(canvas, key);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Lets the game's loop finish the pass it is in, whose screen changes may drop queued keys. */
    static void settle() {
        if (flag("inBackground")) {
            return; // hidden, the loop waits at the top of its next pass
        }
        int pass = number("frameCount");
        // Two passes, so that at least one whole pass runs after the call. While assets load, it
        // returns at once.
        waitFor("the game's loop", () -> number("frameCount") - pass >= 2 || !flag("assetsLoaded"));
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
        // Waits up to 30 seconds, polling every 20 ms.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                // The state is read only while the game runs.
                throw new AssertionError("timed out waiting for " + what + " " + (running() ? state() : "(the game has ended)"));
            }
            pause(20);
        }
    }

    /** Ends the game and starts it again with its record stores, to the main menu. */
    static void restart() {
        stop();
        start();
        toMainMenu();
    }

    /** From the start to the main menu: the title screen is left with fire. */
    static void toMainMenu() {
        waitFor("the title screen", () -> flag("showingSplash") && flag("splashReady"));
        press(FIRE);
        // the first main menu loads the level tables on the way, which also counts the loop's passes
        waitFor("the main menu", () -> !flag("showingSplash") && flag("tablesReady") && inMenu(0));
        settle();
    }

    /** Whether menu entry <entry> is the one shown, and the world cards or level list have slid in. */
    static boolean inMenu(int entry) {
        // Only the world cards (12) and the level list (13) slide in, so only they wait for
        // slidePhase 0.
        return !flag("playingLevel") && number("menuDepth") >= 0 && at("menuStack", number("menuDepth")) == entry
                && (entry < 12 || number("slidePhase") == 0);
    }

    /** Waits for menu entry <entry>, once the pass of the game's loop that shows it is over. */
    static void awaitMenu(int entry) {
        waitFor("menu " + entry, () -> inMenu(entry));
        settle();
        // Checked again after settle, in case the pass moved on from the entry.
        waitFor("menu " + entry, () -> inMenu(entry));
    }

    /** Presses <key> to reach menu entry <entry>. */
    static void pressFor(int key, int entry) {
        press(key);
        awaitMenu(entry);
    }

    /** Chooses item <index> of the menu shown. */
    static void choose(int index) {
        int from = selection();
        // Steps from the current selection without wrapping.
        press(index < from ? UP : DOWN, Math.abs(index - from));
        press(FIRE);
    }

    /** What a timed-out wait reports of the game. */
    private static String state() {
        return "(menu " + number("menuDepth") + " " + at("menuStack", Math.max(0, number("menuDepth"))) + ", in a level " + flag("playingLevel") + ", mode " + number("mode") + ")";
    }
    /** The texts of the dialogs answered by answerDialogsUntil. */
    static final List<String> DIALOGS = new ArrayList<>();

    /** Chooses the item of the menu shown that runs <command>. */
    static void chooseCommand(int command) {
        for (int i = 0; i < number("itemCount"); i++) {
            if (at("menuItems", i) == command) {
                choose(i);
                return;
            }
        }
        throw new AssertionError("no command " + command + " in menu " + at("menuStack", number("menuDepth")));
    }

    /** Until <condition>, fire answers each dialog of a running level. */
    static void answerDialogsUntil(String what, BooleanSupplier condition) {
        waitFor(what, () -> {
            if (condition.getAsBoolean()) {
                return true;
            }
            // Mode 0 is a dialog and mode 11 the challenges; only dialog labels are recorded.
            if (flag("playingLevel") && (number("mode") == 0 || number("mode") == 11)) {
                if (number("mode") == 0) {
                    DIALOGS.add((String) dialog("label"));
                }
                press(FIRE);
            }
            return false;
        });
    }

    /** Through a level's intro and its dialogs, to play. */
    static void toPlay() {
        answerDialogsUntil("play", () -> flag("playingLevel") && number("mode") == 1);
    }

    /** Progress as a saved game would hold it: levels 1..<won> of <world> won, the next open; a level won before. */
    static void progress(int world, int won) {
        // A best score of 100 per won level, at index world * 10 + level. The unlocked count
        // includes the open level, so it is won + 1.
        for (int level = 0; level < won; level++) {
            ((int[]) get("bestScores"))[world * 10 + level] = 100;
        }
        ((byte[]) get("unlockedLevels"))[world] = (byte) (won + 1);
        // a first win in the first world always wins achievement 0
        ((byte[]) get("achievementFlags"))[0] = 1;
    }

    /** From the main menu, with progress, through the world cards and the level list into a level. */
    static void openLevel(int world, int level) {
        choose(0);
        awaitMenu(12);
        press(world < number("activeColumn") ? LEFT : RIGHT, Math.abs(world - number("activeColumn")));
        press(FIRE);
        awaitMenu(13);
        int from = number("levelCursor");
        press(level < from ? UP : DOWN, Math.abs(level - from));
        press(FIRE);
        waitFor("the level", () -> flag("playingLevel"));
    }

    /** Plays the first level to its first win, which ends in a tour of the world cards. */
    static void winFirstLevel() {
        choose(0);
        toPlay();
        meetGoal();
        answerDialogsUntil("the world cards", () -> inMenu(12) && flag("infoPageOpen"));
        press(FIRE);
    }

    /** With the levels before it won, plays the level of index <level> (from 0) of the first world. */
    static void playLevel(int level) {
        progress(0, level);
        openLevel(0, level);
        toPlay();
    }

    /** The level's goal as met by play: its count of cleared tiles reached, with a score. */
    static void meetGoal() {
        // Sixteen ints per level, with the goal count at entry 2: world 0, level 9 reads
        // levelTable 146.
        int row = (number("worldIndex") * 10 + number("levelIndex")) << 4;
        set("targetCellsCleared", at("levelTable", row + 2));
        set("levelScore", 1000);
    }

    /** Picks the tile at (<col>, <row>) with fire and swaps it with the neighbour the keys choose. */
    static void swap(int col, int row, int... keys) {
        set("cursorCol", col);
        set("cursorRow", row);
        press(FIRE);
        // Packed as col << 16 | row: (1, 11) is 65547.
        if (number("pickedCell") != (col << 16 | row)) {
            throw new AssertionError("the tile was not picked");
        }
        for (int key : keys) {
            press(key);
        }
        press(FIRE);
    }

    /** The board's rows from <first> down to 15, top row first; rows above are emptied. */
    static void board(int first, int[][] rows) {
        // the board steps are held off while the tiles are put down, and tiles in flight dropped
        set("slideTime", -1000000);
        // Lets the pass under way end before the grid is written.
        settle();
        set("activeSpriteCount", 0);
        int[] grid = (int[]) get("cellGrid");
        for (int i = 0; i < 64; i++) {
            // Four cells per row, 16 rows: index 37 is row 9, column 1. rows needs 16 - first
            // entries.
            int row = i >> 2;
            grid[i] = row < first ? 0 : rows[row - first][i & 3];
        }
        set("slideTime", 0);
    }

    static Class<?> game() {
        try {
            // Loaded through the MIDlet's own loader, so the statics read are the running suite's.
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
            // The game's fields are static, hence the null.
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
                // set refuses an Integer for a byte field, since it never narrows.
                field.setByte(null, ((Number) value).byteValue());
            } else {
                field.set(null, value);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** A member of the dialog at the head of the queue. */
    static Object dialog(String member) {
        // & 7 keeps the head within the ring of eight.
        Object slot = Array.get(get("dialogQueue"), number("dialogHead") & 7);
        try {
            Field field = slot.getClass().getDeclaredField(member);
            field.setAccessible(true);
            return field.get(slot);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static int number(String name) {
        // Number covers byte, short and int fields alike.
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
