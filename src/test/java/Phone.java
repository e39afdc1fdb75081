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

    Phone() throws Exception {
        Headless.main(new String[] {"target/game.jar"});
        loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
        canvas = get("GameCanvas", "instance");
    }

    /** Boots the game and answers the sound question with the given key, up to the main menu. */
    static Phone atMenu(int answer) throws Exception {
        Phone phone = new Phone();
        phone.await(14);
        phone.press(answer);
        phone.await(9);
        phone.press(FIRE);
        phone.await(7);
        return phone;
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

    /** A loaded text, by id (block << 8 | string). */
    String text(int id) throws Exception {
        byte[][][] texts = (byte[][][]) get("GameCanvas", "levelTiles");
        return new String(texts[id >> 8][id & 255], "US-ASCII");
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

    int selected() throws Exception {
        return ((int[]) get("GameCanvas", "cursorIndex"))[(Byte) get("GameCanvas", "facing")];
    }
}
