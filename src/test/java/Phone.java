import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet suite target/game.jar in MicroEmulator without a window, and reads and drives
 * the game through its own classes, which the emulator loads with the MIDlet's class loader.
 */
final class Phone {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7,
            STAR = 42;

    final ClassLoader loader;
    final Object canvas;

    /** Boots the suite; options go to the emulator, e.g. --rms file to keep the record store. */
    Phone(String... options) throws Exception {
        String[] args = Arrays.copyOf(options, options.length + 1);
        args[options.length] = "target/game.jar";
        Headless.main(args);
        loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
        canvas = get("GameCanvas", "instance");
    }

    /** Boots the game and answers the sound question with the given key, up to the main menu. */
    static Phone atMenu(int answer, String... options) throws Exception {
        Phone phone = new Phone(options);
        phone.await(14);
        phone.press(answer);
        phone.await(9);
        phone.press(FIRE);
        phone.await(7);
        return phone;
    }

    /** From the main menu through a new game (first difficulty, first page, start) to the office. */
    void newGame() throws Exception {
        choose("New game");
        await(9);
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

    /** The id of the state on top of the stack, or -1 before the first one. */
    int state() throws Exception {
        int level = (Integer) get("GameCanvas", "currentLevel");
        return level < 0 ? -1 : ((int[]) get("GameCanvas", "evidenceStates"))[level] & 0x7fffffff;
    }

    void press(int key) throws Exception {
        Method pressed = canvas.getClass().getMethod("keyPressed", int.class);
        Method released = canvas.getClass().getMethod("keyReleased", int.class);
        pressed.invoke(canvas, key);
        Thread.sleep(150);
        released.invoke(canvas, key);
        Thread.sleep(250);
    }

    /** Waits up to 15 seconds for the given state to be on top. */
    void await(int state) throws Exception {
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
        int list = (Byte) get("GameCanvas", "facing");
        short[] ids = ((short[][]) get("GameCanvas", "cellGfx"))[list];
        int count = ((int[]) get("GameCanvas", "cellCount2"))[list];
        String[] items = new String[count];
        for (int i = 0; i < count; i++) {
            items[i] = text(ids[i]);
        }
        return items;
    }

    /** A loaded text, by id (block << 8 | string), with the line breaks that wrapping put in. */
    String text(int id) throws Exception {
        byte[][][] texts = (byte[][][]) get("GameCanvas", "levelTiles");
        return new String(texts[id >> 8][id & 255], "US-ASCII").replace('\n', ' ');
    }

    /** The resource field (text, frame or number) of a panel element. */
    int element(int panel, int index) throws Exception {
        return ((short[][]) get("GameCanvas", "frameTable"))[panel][index * 8 + 1];
    }

    /** Moves the selection of the visible list to the given item and presses fire. */
    void choose(String item) throws Exception {
        int index = Arrays.asList(listTexts()).indexOf(item);
        if (index < 0) {
            throw new AssertionError(item + " not in " + Arrays.asList(listTexts()));
        }
        while (selected() < index) {
            press(DOWN);
        }
        while (selected() > index) {
            press(UP);
        }
        press(FIRE);
    }

    /** Moves the pointer of a place until it is within a few pixels of the given point. */
    void pointAt(int x, int y) throws Exception {
        for (int i = 0; i < 60; i++) {
            int dx = x - (Integer) get("GameCanvas", "anchorX");
            int dy = y - (Integer) get("GameCanvas", "anchorY");
            if (Math.abs(dx) > 4) {
                press(dx < 0 ? LEFT : RIGHT);
            } else if (Math.abs(dy) > 4) {
                press(dy < 0 ? UP : DOWN);
            } else {
                return;
            }
        }
        throw new AssertionError("pointer not at " + x + "," + y);
    }

    /** The name of the hotspot under the pointer, or null. */
    String hovered() throws Exception {
        int spot = (Integer) get("GameCanvas", "soundChannel");
        short[][] spots = (short[][]) get("GameCanvas", "cellData");
        return spot == -1 ? null : text(spots[spot >> 16][(spot & 0xffff) + 8]);
    }

    int selected() throws Exception {
        return ((int[]) get("GameCanvas", "cursorIndex"))[(Byte) get("GameCanvas", "facing")];
    }
}
