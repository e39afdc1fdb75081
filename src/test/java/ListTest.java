/*
 * Exercises the two in-game lists in state 2: the Clues list, reached from the STAR menu, and the
 * People list, which POUND opens directly. Panel 7 shows the list's title as element 2 and the
 * current entry as element 12. RIGHT moves to the next entry and replaces the action list under
 * it. Firing an action either shows a message or, for Anna's Her flat, moves to activeZone 9.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ListTest {

    @Test
    public void peopleAndCluesListsChangeEntriesAndActOnThem() throws Exception {
        Phone phone = Phone.atMenu(Phone.SOFT_RIGHT);
        phone.parkWithGlove();

        phone.press(Phone.STAR);
        phone.await(10);
        phone.choose("Clues");
        phone.await(2);
        assertEquals("Clues", phone.text(phone.element(7, 2)));
        assertEquals("Anna's note", phone.text(phone.element(7, 12)));
        phone.press(Phone.RIGHT);
        assertEquals("A glove", phone.text(phone.element(7, 12)));
        assertArrayEquals(new String[] {"Brown leather", "Read it again"}, phone.listTexts());
        phone.press(Phone.DOWN);
        assertEquals(1, phone.selected());
        phone.press(Phone.FIRE);
        phone.await(0);
        assertEquals((short) 10291, phone.get("GameCanvas", "messageText"));
        phone.fireUntil(2);
        phone.press(Phone.SOFT_RIGHT);
        phone.await(1);

        phone.press(Phone.POUND);
        phone.await(2);
        assertEquals("People", phone.text(phone.element(7, 2)));
        assertEquals("Anna", phone.text(phone.element(7, 12)));
        assertArrayEquals(new String[] {"Her flat"}, phone.listTexts());
        phone.press(Phone.FIRE);
        phone.await(1);
        assertEquals(9, phone.get("GameCanvas", "activeZone"));
    }
}
