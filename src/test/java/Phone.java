/*
 * Drives the game for the tests from outside: it boots target/game.jar in a headless
 * MicroEmulator, then reads and writes the game's static fields by reflection through the MIDlet's
 * own class loader. It presses keys on the canvas and polls the state stack until an expected
 * state is on top. The small steps (press, await, fireUntil, pointAt and choose) build the longer
 * routes such as atMenu, newGame and parkWithGlove. Each route assumes the state the previous one
 * leaves, most often the main menu or a place in state 1.
 */
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Comparator;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet suite target/game.jar in MicroEmulator without a window, and reads and drives
 * the game through its own classes, which the emulator loads with the MIDlet's class loader.
 */
final class Phone {

    /**
     * Arrow, fire and soft keys use negative key codes; STAR and POUND are the character codes of
     * '*' and '#'.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7,
            STAR = 42, POUND = 35;

    final ClassLoader loader;
    final Object canvas;

    /** Boots the suite; options go to the emulator, e.g. --rms file to keep the record store. */
    Phone(String... options) throws Exception {
        // The jar path goes last, after any emulator options.
        String[] args = Arrays.copyOf(options, options.length + 1);
        args[options.length] = "target/game.jar";
        Headless.main(args);
        // The game's classes come from the MIDlet's class loader, so every later lookup goes
        // through it; copies loaded by the test classpath would have statics of their own.
        loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
        canvas = get("GameCanvas", "instance");
    }

    /** Boots the game and answers the sound question with the given key, up to the main menu. */
    static Phone atMenu(int answer, String... options) throws Exception {
        Phone phone = new Phone(options);
        // State 14 holds the sound question. The answer leads to state 9, which fire closes, and
        // then to state 7, the main menu.
        phone.await(14);
        phone.press(answer);
        phone.await(9);
        phone.press(FIRE);
        phone.await(7);
        return phone;
    }

    /**
     * Keeps the record store in files, under a home of its own emptied first, for the starts that
     * pass --rms file.
     */
    static void keepStoreIn(String home) throws Exception {
        File dir = new File("target", home).getAbsoluteFile();
        if (dir.exists()) {
            // Deleting in reverse path order removes files before the directories that hold them,
            // since a directory must be empty to be deleted.
            Files.walk(dir.toPath()).sorted(Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
        }
        // Pointing user.home here keeps each test's file record store apart from the others.
        System.setProperty("user.home", dir.getPath());
    }

    /** From the main menu: quits the game and waits until it has stopped. */
    void quit() throws Exception {
        choose("Quit");
        await(10);
        choose("Yes");
        // destroyApp clears gameThread, so this polls for up to 5 seconds, 100 times 50 ms, for
        // the MIDlet to finish.
        for (int i = 0; i < 100 && get("GameCanvas", "gameThread") != null; i++) {
            Thread.sleep(50);
        }
    }

    /** From the main menu through a new game (first difficulty) to the office, past its tip. */
    void newGame() throws Exception {
        choose("New game");
        await(9);
        startTheCase();
        fireUntil(1);
    }

    /** From the difficulty box: the selected level, the first page and the start, to the office. */
    void startTheCase() throws Exception {
        press(FIRE);
        await(9);
        press(FIRE);
        await(10);
        press(FIRE);
        await(1);
    }

    Object get(String className, String field) throws Exception {
        Field f = loader.loadClass(className).getDeclaredField(field);
        f.setAccessible(true);
        return f.get(null);
    }

    void set(String className, String field, Object value) throws Exception {
        Field f = loader.loadClass(className).getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    Object call(String method) throws Exception {
        Method m = loader.loadClass("GameCanvas").getDeclaredMethod(method);
        m.setAccessible(true);
        return m.invoke(null);
    }

    /** Runs a menu action of the game (GameCanvas.runAction) between two frames. */
    void act(final int action, final int argument) throws Exception {
        final Method m = loader.loadClass("GameCanvas").getDeclaredMethod("runAction", int.class, int.class);
        m.setAccessible(true);
        final Exception[] failure = new Exception[1];
        Display display = (Display) get("GameCanvas", "display");
        // The lock is taken before callSerially so the runnable's notify cannot come before wait;
        // wait releases the lock, and the runnable needs it to notify.
        synchronized (failure) {
            display.callSerially(new Runnable() {
                public void run() {
                    try {
                        m.invoke(null, action, argument);
                    } catch (Exception e) {
                        // A failure is kept and rethrown on the test thread, where JUnit sees it.
                        failure[0] = e;
                    }
                    synchronized (failure) {
                        failure.notify();
                    }
                }
            });
            failure.wait(5000);
        }
        if (failure[0] != null) {
            throw failure[0];
        }
    }

    /** The id of the state on top of the stack, or -1 before the first one. */
    int state() throws Exception {
        int level = (Integer) get("GameCanvas", "stateTop");
        // The top bit of a stack entry is masked off, so an entry with it set still compares by
        // its id.
        return level < 0 ? -1 : ((int[]) get("GameCanvas", "stateStack"))[level] & 0x7fffffff;
    }

    void press(int key) throws Exception {
        Method pressed = canvas.getClass().getMethod("keyPressed", int.class);
        Method released = canvas.getClass().getMethod("keyReleased", int.class);
        pressed.invoke(canvas, key);
        // The pauses give the game's thread time to see the key down, then up, before the next
        // press.
        Thread.sleep(150);
        released.invoke(canvas, key);
        Thread.sleep(250);
    }

    /** Waits up to 15 seconds for the given state to be on top. */
    void await(int state) throws Exception {
        // 300 polls of 50 ms make the 15 seconds, and the last check throws with the state
        // actually on top.
        for (int i = 0; i < 300 && state() != state; i++) {
            Thread.sleep(50);
        }
        if (state() != state) {
            throw new AssertionError("state " + state + " not reached, at " + state());
        }
        Thread.sleep(300);
    }

    /** The texts of the visible list's items. */
    String[] listTexts() throws Exception {
        int list = (Byte) get("GameCanvas", "activeList");
        // Each list's text ids sit in a row of listTexts, but only the first listSizes entries are
        // in use.
        short[] ids = ((short[][]) get("GameCanvas", "listTexts"))[list];
        int count = ((int[]) get("GameCanvas", "listSizes"))[list];
        String[] items = new String[count];
        for (int i = 0; i < count; i++) {
            items[i] = text(ids[i]);
        }
        return items;
    }

    /** A loaded text, by id (block << 8 | string), with the line breaks that wrapping put in. */
    String text(int id) throws Exception {
        byte[][][] texts = (byte[][][]) get("GameCanvas", "textBlocks");
        // For example, id 6913 is block 27, string 1; line breaks from wrapping become spaces, so
        // a text compares as one line.
        return new String(texts[id >> 8][id & 255], "US-ASCII").replace('\n', ' ');
    }

    /** The resource field (text, frame or number) of a panel element. */
    int element(int panel, int index) throws Exception {
        // Each element takes 8 shorts, with the resource at offset 1: element(7, 12) reads
        // panelElements[7][97].
        return ((short[][]) get("GameCanvas", "panelElements"))[panel][index * 8 + 1];
    }

    /** Moves the selection of the visible list to the given item and presses fire. */
    void choose(String item) throws Exception {
        int index = Arrays.asList(listTexts()).indexOf(item);
        if (index < 0) {
            throw new AssertionError(item + " not in " + Arrays.asList(listTexts()));
        }
        // The selection moves one step per key press until it reaches the index, and then fire
        // chooses the item.
        while (selected() < index) {
            press(DOWN);
        }
        while (selected() > index) {
            press(UP);
        }
        press(FIRE);
    }

    /**
     * A new game up to the park with its bench searched: the note from the office desk and the
     * glove from the bench are carried and in the clues, and the lost property box is open. The
     * menu action that goes to a place (16) takes the game from the office to the park.
     */
    void parkWithGlove() throws Exception {
        newGame();
        readTheNote();
        // Argument 2 is the park, the place PlaceTest reaches as activeZone 2.
        act(16, 2);
        await(1);
        fireUntil(1);
        pointAt(55, 65);
        press(FIRE);
        fireUntil(1);
    }

    /** In the office: fire on the desk, through the note and what it brings, back to the office. */
    void readTheNote() throws Exception {
        pointAt(40, 62);
        press(FIRE);
        fireUntil(1);
    }

    /** In the office: turns the view to its second part and points at the door. */
    void pointAtTheDoor() throws Exception {
        // Fire at the right edge turns the view, and the door lies in the second part.
        pointAt(200, 50);
        press(FIRE);
        pointAt(210, 50);
    }

    /**
     * At the main menu: saves the game as the loader's opcode 20 does, then visits More games
     * and comes back, so that the main menu is built again.
     */
    void saveAndReturnToMenu() throws Exception {
        set("GameCanvas", "optionFlags", (byte) ((Byte) get("GameCanvas", "optionFlags") & ~1));
        // Bit 0 of optionFlags is cleared before the sections are written and the record saved;
        // NewGameTest and TipsAndHintsTest then need New game to find a save and ask first.
        call("writeAllSections");
        call("saveRecord");
        press(DOWN);
        press(FIRE);
        await(8);
        press(SOFT_RIGHT);
        await(7);
    }

    /** Presses fire until the given state stays on top: through messages and dialogs. */
    void fireUntil(int state) throws Exception {
        // A state counts only if it is still on top after half a second, so passing through it
        // between messages does not end the loop.
        for (int i = 0; i < 12; i++) {
            if (state() == state) {
                Thread.sleep(500);
                if (state() == state) {
                    return;
                }
            }
            press(FIRE);
        }
        await(state);
    }

    /**
     * Moves the pointer of a place until it is within a few pixels of the given point, or as near
     * as the view lets it go.
     */
    void pointAt(int x, int y) throws Exception {
        for (int i = 0; i < 60; i++) {
            int atX = (Integer) get("GameCanvas", "cursorX");
            int atY = (Integer) get("GameCanvas", "cursorY");
            // The horizontal distance is closed first, then the vertical one, each to within 4
            // pixels.
            if (Math.abs(x - atX) > 4) {
                press(x < atX ? LEFT : RIGHT);
            } else if (Math.abs(y - atY) > 4) {
                press(y < atY ? UP : DOWN);
            } else {
                return;
            }
            // A press that moved neither coordinate means the view's edge was reached, so the
            // nearest reachable point is accepted.
            if (atX == (Integer) get("GameCanvas", "cursorX") && atY == (Integer) get("GameCanvas", "cursorY")) {
                return;
            }
        }
        throw new AssertionError("pointer not at " + x + "," + y);
    }

    /** The name of the hotspot under the pointer, or null. */
    String hovered() throws Exception {
        int spot = (Integer) get("GameCanvas", "hoverHotspot");
        short[][] spots = (short[][]) get("GameCanvas", "hotspots");
        // hoverHotspot keeps the group in its high 16 bits and the index in its low 16. The name's
        // text id lies 8 shorts past the index, so 0x00020003 reads hotspots[2][11].
        return spot == -1 ? null : text(spots[spot >> 16][(spot & 0xffff) + 8]);
    }

    /** Whether anything other than black is on the phone's screen in the given rectangle. */
    boolean drawn(int x, int y, int width, int height) throws Exception {
        // emulatorContext is read by reflection from the emulator object to reach the displayed
        // image.
        Field f = Common.class.getDeclaredField("emulatorContext");
        f.setAccessible(true);
        Image screen = ((EmulatorContext) f.get(MIDletBridge.getMicroEmulator())).getDisplayComponent().getDisplayImage();
        int[] pixels = new int[width * height];
        screen.getRGB(pixels, 0, width, x, y, width, height);
        for (int pixel : pixels) {
            if ((pixel & 0xffffff) != 0) {
                return true;
            }
        }
        return false;
    }

    int selected() throws Exception {
        // Each list keeps its own cursor, indexed by activeList in the same way as listTexts.
        return ((int[]) get("GameCanvas", "listCursors"))[(Byte) get("GameCanvas", "activeList")];
    }
}
