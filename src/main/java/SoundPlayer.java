import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

// Music and jingles through the host's media players: tune 0 the menus, 1 + track the tracks,
// 7 the results, 10 the sound-on blip. A host without audio leaves the game silent.
public final class SoundPlayer {
    static boolean enabled;
    static int musicId = -1;
    private static Player player;
    private static Timer timer = new Timer();

    static void play(byte tune, boolean loop, int delay) {
        if (!enabled) {
            return;
        }
        stop();
        musicId = tune;
        try {
            final Player next = Manager.createPlayer(SoundPlayer.class.getResourceAsStream("/tune" + tune + ".mid"),
                    "audio/midi");
            next.setLoopCount(loop ? -1 : 1);
            player = next;
            timer.schedule(new TimerTask() {
                public void run() {
                    try {
                        if (player == next) {
                            next.start();
                        }
                    } catch (Exception e) {
                    }
                }
            }, delay);
        } catch (Exception e) {
        }
    }

    static void stop() {
        musicId = -1;
        if (player != null) {
            player.close();
            player = null;
        }
    }
}
