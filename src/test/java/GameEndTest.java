import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class GameEndTest {

    @Test
    public void theEndShowsTheScoresSavesAndRunsTheCreditsBackToTheMenu() throws Exception {
        Phone phone = Phone.atMenu(Phone.SOFT_RIGHT);
        phone.parkWithGlove();
        int version = RecordStore.openRecordStore("CSU", false).getVersion();
        phone.pointAt(75, 20);
        phone.press(Phone.FIRE);
        phone.await(11);
        phone.press(Phone.FIRE);
        phone.await(0);
        phone.fireUntil(9);
        assertEquals(12, ((int[]) phone.get("GameCanvas", "focusIndex"))[(Integer) phone.get("GameCanvas", "currentLevel")]);
        assertEquals("Normal", phone.text(phone.element(12, 5)));
        // Both clues found and no mistake: the clue grade and the last grade are the full 10.
        assertEquals(10, phone.element(12, 15));
        assertEquals(10, phone.element(12, 27));
        assertTrue((Integer) phone.get("GameCanvas", "animFrame") > 0);
        assertTrue(RecordStore.openRecordStore("CSU", false).getVersion() > version);

        phone.press(Phone.FIRE);
        phone.await(6);
        phone.press(Phone.SOFT_RIGHT);
        phone.await(7);
        assertEquals("New game", phone.listTexts()[0]);
    }
}
