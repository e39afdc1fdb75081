/*
 * Checks that a save outlives a full restart. The first start keeps records in files, plays
 * through the door, returns to the main menu and quits. The second start offers Continue and
 * resumes in zone 0 with Park under the pointer.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ContinueTest {

    @Test
    public void continueAfterARestartResumesTheSavedGame() throws Exception {
        // The record store is kept in files for the second start.
        Phone.keepStoreIn("continue-home");
        Phone phone = Phone.atMenu(Phone.SOFT_RIGHT, "--rms", "file");
        assertEquals("New game", phone.listTexts()[0]);
        phone.newGame();
        phone.readTheNote();
        phone.pointAtTheDoor();
        phone.press(Phone.FIRE);
        phone.await(10);
        phone.choose("Go");
        phone.await(1);
        phone.press(Phone.STAR);
        phone.await(10);
        phone.choose("Main menu");
        phone.await(7);
        phone.quit();

        // The same "--rms file" arguments as the first start, so this run reads the records the
        // first one left.
        phone = Phone.atMenu(Phone.SOFT_RIGHT, "--rms", "file");
        phone.choose("Continue");
        phone.await(1);
        assertEquals(0, phone.get("GameCanvas", "activeZone"));
        phone.pointAt(90, 52);
        assertEquals("Park", phone.hovered());
    }
}
