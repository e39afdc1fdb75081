/*
 * Checks that the message that opens on entering a place follows the options. With tips off and
 * hints on, the office opens with no message and the park with HINT. With hints off and tips on,
 * the office opens with TIP and the park with none. The second round leaves the game through the
 * STAR menu and must answer Yes to replacing it.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TipsAndHintsTest {

    static final int TIP = 10298, HINT = 10299;

    @Test
    public void theOfficeTipAndTheParkHintShowOnlyWithTheirOptionOn() throws Exception {
        Phone phone = Phone.atMenu(Phone.SOFT_RIGHT);
        // Options: Tips off, Hints on.
        setOptions(phone, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        phone.choose("New game");
        phone.await(9);
        phone.startTheCase();
        assertEquals(-1, messageOnEntry(phone));
        phone.act(16, 2);
        assertEquals(HINT, messageOnEntry(phone));

        // Options: Hints off, Tips on again.
        phone.press(Phone.STAR);
        phone.await(10);
        phone.choose("Main menu");
        phone.await(7);
        setOptions(phone, Phone.DOWN, Phone.FIRE, Phone.DOWN, Phone.FIRE);
        phone.choose("New game");
        phone.await(10);
        phone.choose("Yes");
        phone.await(9);
        phone.startTheCase();
        assertEquals(TIP, messageOnEntry(phone));
        phone.act(16, 2);
        assertEquals(-1, messageOnEntry(phone));
    }

    /**
     * From the main menu: opens the options, presses the keys, applies them and closes the dialog
     * that says so, back to the main menu.
     */
    static void setOptions(Phone phone, int... keys) throws Exception {
        phone.choose("Options");
        phone.await(9);
        for (int key : keys) {
            phone.press(key);
        }
        phone.press(Phone.SOFT_LEFT);
        phone.await(10);
        phone.press(Phone.FIRE);
        phone.await(7);
    }

    /** Entering a place: the text of the message that opens over it, closed again, or -1. */
    static int messageOnEntry(Phone phone) throws Exception {
        for (int i = 0; i < 300 && phone.state() != 1 && phone.state() != 0; i++) {
            Thread.sleep(50);
        }
        // The half second gives a message time to open over the place before the state is read
        // again.
        Thread.sleep(500);
        if (phone.state() != 0) {
            return -1;
        }
        int text = (Short) phone.get("GameCanvas", "messageText");
        phone.fireUntil(1);
        return text;
    }
}
