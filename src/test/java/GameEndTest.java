/*
 * Finishes level 1 and checks what carries over to a second boot. The store lives in files under
 * target/game-end-home, so the second Phone reads what the first wrote. The first run opens the
 * lost property box, takes the glove with fire and reaches the score panel 12 in state 9; fire and
 * SOFT_RIGHT then return through state 6 to the main menu. The second run must offer New game
 * first, list both difficulties and start with gameStats[5] at 2.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class GameEndTest {

    @Test
    public void theEndShowsTheScoresSavesTheFinishedLevelAndOpensTheNext() throws Exception {
        // The record store is kept in files for the second start.
        Phone.keepStoreIn("game-end-home");
        Phone phone = Phone.atMenu(Phone.SOFT_RIGHT, "--rms", "file");
        phone.parkWithGlove();
        phone.pointAt(75, 20);
        phone.press(Phone.FIRE);
        phone.await(11);
        phone.press(Phone.FIRE);
        phone.await(0);
        phone.fireUntil(9);
        // statePanels maps the state on top, found through stateTop, to the panel it shows.
        assertEquals(12, ((int[]) phone.get("GameCanvas", "statePanels"))[(Integer) phone.get("GameCanvas", "stateTop")]);
        assertEquals("Normal", phone.text(phone.element(12, 5)));
        // Both clues found and no mistake: the clue grade and the last grade are the full 10.
        assertEquals(10, phone.element(12, 15));
        assertEquals(10, phone.element(12, 27));
        // No fact asked for: 20 + 35 percent of the full score, halved on Normal, level 1 of 4.
        assertEquals(275000, phone.get("GameCanvas", "score"));

        phone.press(Phone.FIRE);
        phone.await(6);
        phone.press(Phone.SOFT_RIGHT);
        phone.await(7);
        assertEquals("New game", phone.listTexts()[0]);
        phone.quit();

        // Started again: no finished game to continue, and the next level is open, with its own
        // description and fewer hints in the place bar.
        phone = Phone.atMenu(Phone.SOFT_RIGHT, "--rms", "file");
        assertEquals("New game", phone.listTexts()[0]);
        phone.choose("New game");
        phone.await(9);
        assertArrayEquals(new String[] {"Normal", "Hard"}, phone.listTexts());
        assertEquals(7691, phone.element(19, 5));
        phone.press(Phone.DOWN);
        assertEquals(7692, phone.element(19, 5));
        phone.startTheCase();
        assertEquals((short) 2, ((short[]) phone.get("GameCanvas", "gameStats"))[5]);
        short[] bar = ((short[][]) phone.get("GameCanvas", "panelElements"))[7];
        for (int element : new int[] {5, 6, 9, 10}) {
            // Offset 2 of each 8-short element holds flags, and the 0x1000 bit must be set on bar
            // elements 5, 6, 9 and 10.
            assertEquals(0x1000, bar[element * 8 + 2] & 0x1000);
        }
    }
}
