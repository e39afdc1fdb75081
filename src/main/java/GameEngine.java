/*
 * Plays one sound resource at a time as MIDI through MMAPI, and only while enabled is set. play
 * closes whatever is playing before it builds a new Player from the resource bytes. It records the
 * id in playingId, so that setLooping and stop(id) act only on that sound. stop() closes the
 * Player and sets playingId back to -1, which callers and tests read as silence.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * The sound player. Plays the game's sound resources by id, read with
 * GameCanvas.readResource, as MIDI through MMAPI, one at a time and only while sound is on.
 */
public final class GameEngine {

    public static final int MENU_MUSIC = 173;

    public static boolean enabled;

    private static Player player;
    private static int playingId = -1;

    public static void init() {
        stop();
    }

    public static void play(int id) {
        if (!enabled) {
            return;
        }
        stop();
        try {
            player = Manager.createPlayer(new ByteArrayInputStream(GameCanvas.readResource(id)), "audio/midi");
            playingId = id;
            player.realize();
            player.prefetch();
            if (id == MENU_MUSIC) {
                player.setLoopCount(-1);
            }
            player.start();
        } catch (Exception e) {
        }
    }

    public static void setLooping(int id) {
        if (player != null && playingId == id) {
            try {
                // The Player is stopped before its loop count changes, because MMAPI refuses
                // setLoopCount on a started Player.
                player.stop();
                player.setLoopCount(-1);
                player.start();
            } catch (Exception e) {
            }
        }
    }

    public static void stop(int id) {
        if (playingId == id) {
            stop();
        }
    }

    public static void stop() {
        if (player != null) {
            try {
                player.close();
            } catch (Exception e) {
            }
        }
        player = null;
        playingId = -1;
    }
}
