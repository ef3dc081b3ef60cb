import javax.microedition.media.Manager;
import javax.microedition.media.Player;

// Music and jingles through the host's media players: tune 0 the menus, 1 + track the tracks,
// 7 the results, 10 the sound-on blip. A tune asked for starts at the next frame once its delay
// has passed, so stop() in the same frame stops only what played before it. A host without
// audio leaves the game silent.
public final class SoundPlayer {
    static boolean enabled;
    static int musicId = -1;
    private static Player player;
    private static Player pending;
    private static long startTime;

    static void play(byte tune, boolean loop, int delay) {
        if (!enabled) {
            return;
        }
        stop();
        if (pending != null) {
            pending.close();
            pending = null;
        }
        musicId = tune;
        try {
            pending = Manager.createPlayer(SoundPlayer.class.getResourceAsStream("/tune" + tune + ".mid"), "audio/midi");
            pending.setLoopCount(loop ? -1 : 1);
            startTime = System.currentTimeMillis() + delay;
        } catch (Exception e) {
        }
    }

    static void stop() {
        if (player != null) {
            player.close();
            player = null;
        }
        if (pending == null) {
            musicId = -1;
        }
    }

    // once a frame: starts the tune asked for when its delay has passed
    static void update() {
        if (pending != null && System.currentTimeMillis() >= startTime) {
            if (enabled) {
                player = pending;
                try {
                    player.start();
                } catch (Exception e) {
                }
            } else {
                pending.close();
                musicId = -1;
            }
            pending = null;
        }
    }
}
