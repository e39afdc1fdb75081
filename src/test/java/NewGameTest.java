/*
 * Starts a new game from the main menu. With no save, the difficulty box in state 9 appears
 * directly and offers only Normal. Fire then shows the first page, then a dialog with Go, then the
 * office in state 1 with activeZone 1 and the office music. With a save present, New game first
 * asks Yes or No: No returns to the menu, and Yes goes on to the difficulty box.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NewGameTest {

    @Test
    public void newGameLeadsThroughTheFirstPageToTheOffice() throws Exception {
        // SOFT_LEFT answers the sound question so that sound is on; otherwise play returns early
        // and playingId stays -1.
        Phone phone = Phone.atMenu(Phone.SOFT_LEFT);
        phone.choose("New game");
        phone.await(9);
        assertArrayEquals(new String[] {"Normal"}, phone.listTexts());
        // The menu is drawn again behind the box: its title shows above it.
        assertTrue(phone.drawn(0, 4, 128, 10));
        phone.press(Phone.FIRE);
        phone.await(9);
        assertEquals("Page 1", phone.text(6913));
        assertEquals("What you know", phone.text(phone.element(11, 5)));
        assertArrayEquals(new String[] {"Anna has not come home since Monday.", "She works in an office in town."},
                phone.listTexts());
        phone.press(Phone.FIRE);
        phone.await(10);
        assertArrayEquals(new String[] {"Go"}, phone.listTexts());
        phone.press(Phone.FIRE);
        phone.await(1);
        assertEquals(1, phone.get("GameCanvas", "activeZone"));
        assertEquals((short) 1, ((short[]) phone.get("GameCanvas", "gameStats"))[5]);
        // gameStats[5] reads 1 here and 2 once level 1 is finished, as GameEndTest shows.
        assertEquals(178, phone.get("GameEngine", "playingId"));
    }

    @Test
    public void overASaveItAsksFirst() throws Exception {
        Phone phone = Phone.atMenu(Phone.SOFT_RIGHT);
        phone.saveAndReturnToMenu();

        phone.choose("New game");
        phone.await(10);
        assertArrayEquals(new String[] {"Yes", "No"}, phone.listTexts());
        phone.choose("No");
        phone.await(7);
        phone.choose("New game");
        phone.await(10);
        phone.choose("Yes");
        phone.await(9);
        assertArrayEquals(new String[] {"Normal"}, phone.listTexts());
        phone.press(Phone.FIRE);
        phone.await(9);
        assertEquals(8, phone.get("GameCanvas", "activeZone"));
    }
}
