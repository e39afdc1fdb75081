/*
 * Pauses and restarts the MIDlet during a game, then checks that the game comes back showing the
 * pause menu. Resume returns to play. A second pause and restart leaves through Main menu.
 */
import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class PauseTest {

    @Test
    public void resumingThePausedGameOpensThePauseMenu() throws Exception {
        Phone phone = Phone.atMenu(Phone.SOFT_RIGHT);
        phone.newGame();
        // What the emulator does when its window is minimized and restored.
        MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).pauseApp();
        MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).startApp();
        phone.await(10);
        assertArrayEquals(new String[] {"Resume", "Game menu", "Notebook", "Main menu"}, phone.listTexts());
        phone.choose("Resume");
        phone.await(1);

        MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).pauseApp();
        MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).startApp();
        phone.await(10);
        phone.choose("Main menu");
        phone.await(7);
    }
}
