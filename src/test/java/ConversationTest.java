/*
 * Talks to Tom in the park: after a new game, menu action 16 with argument 2 moves there, the
 * pointer finds Tom and fire opens the conversation in state 4. The test checks that LEFT and
 * RIGHT switch the topic shown in panel 1 together with its questions, and that UP and DOWN move
 * the selection. It checks that each question asked shows its reply and then changes mood, and
 * that SOFT_RIGHT leaves for state 1 with activeZone 0.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ConversationTest {

    @Test
    public void questionsOfEachTopicGetRepliesThatChangeTheMood() throws Exception {
        Phone phone = Phone.atMenu(Phone.SOFT_RIGHT);
        phone.newGame();
        phone.act(16, 2);
        phone.await(1);
        phone.fireUntil(1);
        phone.pointAt(15, 40);
        assertEquals("Tom", phone.hovered());
        phone.press(Phone.FIRE);
        phone.fireUntil(4);
        assertEquals(4, phone.get("GameCanvas", "talkingPerson"));
        assertEquals("Anna", phone.text(phone.element(1, 3)));
        assertArrayEquals(new String[] {"Have you seen her?", "Did she say anything?"}, phone.listTexts());

        phone.press(Phone.RIGHT);
        assertEquals("The park", phone.text(phone.element(1, 3)));
        assertArrayEquals(new String[] {"When do you close?"}, phone.listTexts());
        phone.press(Phone.LEFT);
        assertEquals("Anna", phone.text(phone.element(1, 3)));
        phone.press(Phone.DOWN);
        assertEquals(1, phone.selected());
        phone.press(Phone.UP);
        assertEquals(0, phone.selected());

        phone.press(Phone.FIRE);
        phone.await(0);
        assertEquals((short) 10501, phone.get("GameCanvas", "messageText"));
        phone.fireUntil(4);
        assertEquals(3, phone.get("GameCanvas", "mood"));
        // The reply's script made the man in the grey coat a known fact.
        assertEquals((short) 1, ((short[][]) phone.get("GameCanvas", "facts"))[1][14]);

        // RIGHT is pressed with the selection still on item 0, so the park topic's only question
        // is the one asked.
        phone.press(Phone.RIGHT);
        phone.press(Phone.FIRE);
        phone.await(0);
        assertEquals((short) 10504, phone.get("GameCanvas", "messageText"));
        phone.fireUntil(4);
        assertEquals(2, phone.get("GameCanvas", "mood"));

        phone.press(Phone.SOFT_RIGHT);
        phone.await(1);
        assertEquals(0, phone.get("GameCanvas", "activeZone"));
    }
}
