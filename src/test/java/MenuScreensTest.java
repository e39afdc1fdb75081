/*
 * Drives the main menu's screens in a game booted with sound on: the options panel 13, the help
 * pages of panel 14, the credits in state 6 and the hidden frame rate display. Each test returns
 * to the main menu in state 7. The options test also checks that applied settings survive a reload
 * from the record store.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MenuScreensTest {

    /**
     * ON and OFF are the values an option row's element shows in each position. Elements 7, 8 and
     * 9 of panel 13 are the sound, hints and tips rows, as the key sequences in TipsAndHintsTest
     * show.
     */
    static final int ON = 5898, OFF = 5893;

    @Test
    public void optionsToggleRowsAndSaveThemWhenApplied() throws Exception {
        Phone phone = Phone.atMenu(Phone.SOFT_LEFT);
        phone.choose("Options");
        phone.await(9);
        assertEquals(ON, phone.element(13, 7));
        assertEquals(ON, phone.element(13, 8));
        assertEquals(ON, phone.element(13, 9));

        // Fire flips the selected row, and RIGHT or LEFT flip it too; turning sound back on plays
        // sound 177 at once.
        phone.press(Phone.FIRE);
        assertEquals(OFF, phone.element(13, 7));
        assertEquals(Boolean.FALSE, phone.get("GameEngine", "enabled"));
        phone.press(Phone.RIGHT);
        assertEquals(ON, phone.element(13, 7));
        assertEquals(177, phone.get("GameEngine", "playingId"));
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        phone.press(Phone.DOWN);
        phone.press(Phone.LEFT);
        assertEquals(OFF, phone.element(13, 8));
        assertEquals(OFF, phone.element(13, 9));

        phone.press(Phone.SOFT_LEFT);
        phone.await(10);
        assertEquals("Settings saved.", phone.text(((short[]) phone.get("GameCanvas", "dialogStack"))[0]));
        phone.press(Phone.FIRE);
        phone.await(7);

        // What the start-up loader (opcodes 18 and 16) reads back from the record store.
        phone.set("GameCanvas", "optionFlags", (byte) -1);
        // Because every bit of optionFlags is set first, the OFF rows that follow can only come
        // from the record just saved.
        phone.call("loadRecord");
        phone.call("readAllSections");
        phone.choose("Options");
        phone.await(9);
        assertEquals(OFF, phone.element(13, 8));
        assertEquals(OFF, phone.element(13, 9));
        phone.press(Phone.SOFT_RIGHT);
        phone.await(7);
    }

    @Test
    public void helpPagesTurnAndWrapThenBackLeaves() throws Exception {
        Phone phone = Phone.atMenu(Phone.SOFT_LEFT);
        phone.choose("How to play");
        phone.await(9);
        assertEquals("How to play", phone.text(phone.element(14, 2)));
        assertEquals("The case", phone.text(phone.element(14, 5)));
        // There are two pages: a second RIGHT wraps back to the first, and LEFT wraps the other
        // way.
        phone.press(Phone.RIGHT);
        assertEquals("Clues", phone.text(phone.element(14, 5)));
        phone.press(Phone.RIGHT);
        assertEquals("The case", phone.text(phone.element(14, 5)));
        phone.press(Phone.LEFT);
        assertEquals("Clues", phone.text(phone.element(14, 5)));
        phone.press(Phone.SOFT_RIGHT);
        phone.await(7);

        phone.choose("Controls");
        phone.await(9);
        assertEquals("Moving", phone.text(phone.element(14, 5)));
        phone.press(Phone.SOFT_RIGHT);
        phone.await(7);
        // The main menu takes the soft keys back, so another back press leaves it open.
        phone.press(Phone.SOFT_RIGHT);
        phone.await(7);
    }

    @Test
    public void creditsShowTheSuiteVersionAndBackLeaves() throws Exception {
        Phone phone = Phone.atMenu(Phone.SOFT_LEFT);
        phone.choose("About");
        phone.await(6);
        // 15360 is block 60, string 0, in the id scheme of Phone.text.
        assertEquals("Investigation, version 1.0.0", phone.text(15360));
        // Each page is revealed in a 67-frame wipe, then the next one follows.
        for (int i = 0; i < 150 && (Byte) phone.get("GameCanvas", "creditsPage") == 0; i++) {
            Thread.sleep(100);
        }
        assertEquals((byte) 1, phone.get("GameCanvas", "creditsPage"));
        phone.press(Phone.SOFT_RIGHT);
        phone.await(7);
    }

    @Test
    public void debugSequenceShowsAndHidesTheFrameRate() throws Exception {
        Phone phone = Phone.atMenu(Phone.SOFT_LEFT);
        for (int i = 0; i < 8; i++) {
            phone.press(Phone.STAR);
        }
        Thread.sleep(1000);
        String[] lines = (String[]) phone.get("GameCanvas", "debugText");
        assertTrue(lines[0], lines[0].startsWith("FPS : "));
        for (int i = 0; i < 8; i++) {
            phone.press(Phone.STAR);
        }
        // lines is the array read before, so the game must clear its first entry in place.
        assertNull(lines[0]);
        // A rising frame counter shows the loop kept running after the display went off.
        int frame = (Integer) phone.get("GameCanvas", "frameCounter");
        Thread.sleep(500);
        assertTrue((Integer) phone.get("GameCanvas", "frameCounter") > frame);
    }
}
