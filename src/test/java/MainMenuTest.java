/*
 * Checks the main menu started with the left soft key: its entries, the menu music id, and moving
 * and running entries. Quit asks Yes or No, and Yes ends the game thread. After a save, Continue
 * takes first place from New game.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MainMenuTest {

    @Test
    public void entriesMoveAndRunWithMenuMusic() throws Exception {
        Phone phone = Phone.atMenu(Phone.SOFT_LEFT);
        assertArrayEquals(new String[] {"New game", "More games", "Options", "How to play", "Controls", "About", "Quit"},
                phone.listTexts());
        assertEquals(173, phone.get("GameEngine", "playingId"));

        phone.press(Phone.UP);
        assertEquals(0, phone.selected());
        phone.press(Phone.DOWN);
        assertEquals(1, phone.selected());
        phone.press(Phone.FIRE);
        phone.await(8);

        // The right soft key leaves the screen that More games opened.
        phone.press(Phone.SOFT_RIGHT);
        phone.await(7);
        phone.choose("Quit");
        phone.await(10);
        assertArrayEquals(new String[] {"Yes", "No"}, phone.listTexts());
        phone.press(Phone.FIRE);
        // The game thread ends on its own, so this polls up to 100 times at 50 ms, about five
        // seconds, before the assert.
        for (int i = 0; i < 100 && phone.get("GameCanvas", "gameThread") != null; i++) {
            Thread.sleep(50);
        }
        assertEquals(null, phone.get("GameCanvas", "gameThread"));
    }

    @Test
    public void continueIsOfferedOnceASaveExists() throws Exception {
        Phone phone = Phone.atMenu(Phone.SOFT_LEFT);
        assertEquals("New game", phone.listTexts()[0]);

        phone.saveAndReturnToMenu();
        assertEquals("Continue", phone.listTexts()[0]);
    }
}
