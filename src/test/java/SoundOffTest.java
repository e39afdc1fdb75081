import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class SoundOffTest {

    @Test
    public void rightSoftKeyLeavesSoundOffAndTheMenuSilent() throws Exception {
        Phone phone = new Phone();
        phone.await(14);
        phone.press(Phone.SOFT_RIGHT);
        phone.await(9);
        phone.press(Phone.FIRE);
        phone.await(7);
        assertEquals(Boolean.FALSE, phone.get("GameEngine", "enabled"));
        assertNull(phone.get("GameEngine", "player"));
    }
}
