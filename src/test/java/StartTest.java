/*
 * Boots without answering anything and watches the start: the distinct states seen are collected
 * until the sound question appears in state 14, and they must be 3, 5 and then 14. The test then
 * checks that sound is off before the answer. It checks that the record store's section data is as
 * long as its sections added up, and that a font reloads identically from a stream giving small
 * reads. Last, it checks that fire turns sound on and creates a Player.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class StartTest {

    @Test
    public void splashLoadingAndSoundQuestionLeadToTheMenuWithSoundOn() throws Exception {
        Phone phone = new Phone();
        List<Integer> states = new ArrayList<Integer>();
        // 400 polls of 20 ms give the start 8 seconds, and a state is added only when it differs
        // from the last one.
        for (int i = 0; i < 400 && phone.state() != 14; i++) {
            if (states.isEmpty() || states.get(states.size() - 1) != phone.state()) {
                states.add(phone.state());
            }
            Thread.sleep(20);
        }
        states.add(phone.state());
        assertEquals("[3, 5, 14]", states.toString());
        Thread.sleep(300);
        assertEquals(Boolean.FALSE, phone.get("GameEngine", "enabled"));
        // The record store was created with every section of resource 74.
        int length = 0;
        for (short section : (short[]) phone.get("GameCanvas", "sectionLengths")) {
            length += section;
        }
        assertEquals(length, ((byte[]) phone.get("GameCanvas", "sectionData")).length);

        // The first font again, from a stream that hands out at most three bytes a read, as a
        // phone's may: it loads the same as the game's.
        final byte[] data = (byte[]) phone.loader.loadClass("GameCanvas").getMethod("readResource", int.class).invoke(null, 65);
        Object font = phone.loader.loadClass("FontRenderer").newInstance();
        font.getClass().getMethod("load", InputStream.class, int.class, int.class).invoke(font, new ByteArrayInputStream(data) {
            public int read(byte[] b, int off, int len) {
                // Because every read is capped at three bytes, load returns the same arrays only
                // if it keeps reading until it has all the bytes it asked for.
                return super.read(b, off, Math.min(len, 3));
            }
        }, 0, data.length);
        Object loaded = ((Object[]) phone.get("GameCanvas", "fonts"))[0];
        for (String field : new String[] {"charTable", "animationEntries", "pixelData"}) {
            assertArrayEquals(field, (byte[]) font.getClass().getField(field).get(loaded), (byte[]) font.getClass().getField(field).get(font));
        }

        phone.press(Phone.FIRE);
        phone.await(9);
        assertEquals(Boolean.TRUE, phone.get("GameEngine", "enabled"));
        assertTrue(phone.get("GameEngine", "player") != null);
    }
}
