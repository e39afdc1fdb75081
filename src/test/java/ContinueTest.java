import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Comparator;

import org.junit.Test;

public class ContinueTest {

    @Test
    public void continueAfterARestartResumesTheSavedGame() throws Exception {
        // The record store is kept in files, under a home of its own, for the second start.
        File home = new File("target/continue-home").getAbsoluteFile();
        if (home.exists()) {
            Files.walk(home.toPath()).sorted(Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
        }
        System.setProperty("user.home", home.getPath());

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
        phone.choose("Quit");
        phone.await(10);
        phone.choose("Yes");
        for (int i = 0; i < 100 && phone.get("GameCanvas", "gameThread") != null; i++) {
            Thread.sleep(50);
        }

        phone = Phone.atMenu(Phone.SOFT_RIGHT, "--rms", "file");
        phone.choose("Continue");
        phone.await(1);
        assertEquals(0, phone.get("GameCanvas", "activeZone"));
        phone.pointAt(90, 52);
        assertEquals("Park", phone.hovered());
    }
}
