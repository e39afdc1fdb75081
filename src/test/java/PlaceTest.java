/*
 * Walks the office and the city map with their hotspots. The first test shows the desk's name both
 * under the pointer and in panel 7, pages the desk's message, and turns the office view with fire
 * at its edges. The second test reads the note, leaves through the door's Go dialog to the map,
 * and checks what that saved. It then goes on to the park, which has its own music.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class PlaceTest {

    static final int OFFICE_MUSIC = 178, PARK_MUSIC = 179;

    @Test
    public void hotspotRunsItsScriptTheMessagePagesAndTheViewTurnsAtItsEdges() throws Exception {
        Phone phone = Phone.atMenu(Phone.SOFT_RIGHT);
        phone.newGame();
        assertNull(phone.hovered());
        phone.pointAt(40, 62);
        assertEquals("Desk", phone.hovered());
        assertEquals("Desk", phone.text(phone.element(7, 2)));

        phone.press(Phone.FIRE);
        phone.await(0);
        assertEquals(0, phone.get("GameCanvas", "messageLine"));
        phone.press(Phone.FIRE);
        // One fire moves messageLine from 0 to 3, and SOFT_RIGHT sets it back to 0.
        assertEquals(3, phone.get("GameCanvas", "messageLine"));
        phone.press(Phone.SOFT_RIGHT);
        assertEquals(0, phone.get("GameCanvas", "messageLine"));
        phone.fireUntil(1);
        // The note's script also opened the park on the city map.
        assertEquals((short) 1, ((short[]) phone.get("GameCanvas", "places"))[2 * 7]);

        // Fire at an edge of the view turns it to the next part of the office, and back.
        assertEquals(64, phone.get("GameCanvas", "cameraX"));
        phone.pointAt(200, 48);
        phone.press(Phone.FIRE);
        // The turn moves cameraX from 64 to 160, a shift of 96 pixels.
        assertEquals(160, phone.get("GameCanvas", "cameraX"));
        phone.pointAt(210, 50);
        assertEquals("Door", phone.hovered());
        phone.pointAt(0, 48);
        phone.press(Phone.FIRE);
        assertEquals(64, phone.get("GameCanvas", "cameraX"));
    }

    @Test
    public void scriptsTakeThePlayerToOtherPlacesThatLoadPlayAndSave() throws Exception {
        Phone phone = Phone.atMenu(Phone.SOFT_LEFT);
        phone.newGame();
        assertEquals(OFFICE_MUSIC, phone.get("GameEngine", "playingId"));
        phone.readTheNote();

        phone.pointAtTheDoor();
        assertEquals("Door", phone.hovered());
        phone.press(Phone.FIRE);
        phone.await(10);
        phone.choose("Go");
        phone.await(1);
        assertEquals(0, phone.get("GameCanvas", "activeZone"));
        // Entering the map saved the game, with the park open.
        byte[] saved = RecordStore.openRecordStore("CSU", false).getRecord(1);
        // The saved record is read from byte 34 + 1 + 14 = 49. Byte 51, two past that, must hold
        // 1, as places[2 * 7] does in memory.
        int places = 34 + 1 + 14;
        assertEquals(1, saved[places + 2]);

        phone.pointAt(90, 52);
        assertEquals("Park", phone.hovered());
        phone.press(Phone.FIRE);
        phone.await(10);
        phone.choose("Go");
        phone.await(1);
        assertEquals(2, phone.get("GameCanvas", "activeZone"));
        assertEquals(PARK_MUSIC, phone.get("GameEngine", "playingId"));
    }
}
