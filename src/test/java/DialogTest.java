/*
 * Drives two list dialogs in a running game. Star opens the game menu, where up and down move the
 * selection and the right soft key closes it. Fire at the door opens Go and Stay. Stay closes it
 * with the player in place, so fire can open it again, and Go moves to zone 0.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DialogTest {

    @Test
    public void gameMenuAndScriptDialogsMoveRunAndCloseByTheirSoftKey() throws Exception {
        Phone phone = Phone.atMenu(Phone.SOFT_RIGHT);
        phone.newGame();
        phone.press(Phone.STAR);
        phone.await(10);
        assertArrayEquals(new String[] {"City map", "Clues", "Main menu"}, phone.listTexts());
        phone.press(Phone.DOWN);
        assertEquals(1, phone.selected());
        phone.press(Phone.UP);
        assertEquals(0, phone.selected());
        phone.press(Phone.SOFT_RIGHT);
        phone.await(1);

        phone.pointAtTheDoor();
        phone.press(Phone.FIRE);
        phone.await(10);
        assertArrayEquals(new String[] {"Go", "Stay"}, phone.listTexts());
        phone.choose("Stay");
        phone.await(1);
        phone.press(Phone.FIRE);
        phone.await(10);
        phone.choose("Go");
        phone.await(1);
        assertEquals(0, phone.get("GameCanvas", "activeZone"));
    }
}
