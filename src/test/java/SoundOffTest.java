/*
 * Starting with the right soft key leaves the sound engine disabled and creates no player, so the
 * menu plays no music.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class SoundOffTest {

    @Test
    public void rightSoftKeyLeavesSoundOffAndTheMenuSilent() throws Exception {
        Phone phone = Phone.atMenu(Phone.SOFT_RIGHT);
        assertEquals(Boolean.FALSE, phone.get("GameEngine", "enabled"));
        assertNull(phone.get("GameEngine", "player"));
    }
}
