/*
 * Opens the lost property box in the park and tries both items. The note, second in the picker's
 * list, gives message 11787 and raises gameStats[1] to 1. Reopening the box and taking the first
 * item, the glove, gives 10285.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ItemPickerTest {

    @Test
    public void onlyTheRightItemOpensTheBoxAWrongOneCountsAMistake() throws Exception {
        Phone phone = Phone.atMenu(Phone.SOFT_RIGHT);
        phone.parkWithGlove();
        phone.pointAt(75, 20);
        assertEquals("Lost property", phone.hovered());
        phone.press(Phone.FIRE);
        phone.await(11);
        assertEquals(2, phone.get("GameCanvas", "pickerItemCount"));
        assertEquals("Glove", phone.text(phone.element(5, 10)));
        phone.press(Phone.DOWN);
        assertEquals("Note", phone.text(phone.element(5, 10)));
        phone.press(Phone.FIRE);
        phone.await(0);
        assertEquals((short) 11787, phone.get("GameCanvas", "messageText"));
        assertEquals((short) 1, ((short[]) phone.get("GameCanvas", "gameStats"))[1]);
        phone.fireUntil(11);

        // SOFT_RIGHT closes the picker back to state 1 before the box is opened again.
        phone.press(Phone.SOFT_RIGHT);
        phone.await(1);
        phone.press(Phone.FIRE);
        phone.await(11);
        phone.press(Phone.FIRE);
        phone.await(0);
        assertEquals((short) 10285, phone.get("GameCanvas", "messageText"));
    }
}
