import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class StartTest {

    @Test
    public void splashLoadingAndSoundQuestionLeadToTheMenuWithSoundOn() throws Exception {
        Phone phone = new Phone();
        List<Integer> states = new ArrayList<Integer>();
        // Polls for up to 8 s (400 × 20 ms) until state 14, noting each state once, when it
        // changes.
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

        // Sound stays off until this key press; afterwards the engine is enabled and holds a
        // player.
        phone.press(Phone.FIRE);
        phone.await(9);
        assertEquals(Boolean.TRUE, phone.get("GameEngine", "enabled"));
        assertTrue(phone.get("GameEngine", "player") != null);
    }
}
