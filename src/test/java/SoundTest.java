/*
 * Follows SoundPlayer.musicId and enabled through the options, a race and its pause menu. The menu
 * tune is 0, the first track's tune is 1, and -1 means nothing plays. Turning sound off stops
 * music at once, and turning it back on restarts the menu tune. Pausing stops the track tune, and
 * turning sound on from the pause menu plays blip 10.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SoundTest {
    @Test
    public void menuTuneTrackTuneAndTheSwitchesOfTheOptionsAndThePause() {
        Harness.start();
        Harness.toMainMenu(0);
        assertTrue(SoundPlayer.enabled);
        assertEquals("the menu tune", 0, SoundPlayer.musicId);

        for (int i = 0; i < 3; i++) {
            Harness.key(Harness.DOWN);
        }
        Harness.key(Harness.FIRE);
        Harness.waitState(9, 2000);
        // In the options (state 9) the cursor starts on the sound row, where LEFT turns sound off
        // and RIGHT turns it on.
        Harness.key(Harness.LEFT);
        assertFalse(SoundPlayer.enabled);
        assertEquals(-1, SoundPlayer.musicId);
        Harness.key(Harness.RIGHT);
        assertEquals(0, SoundPlayer.musicId);
        Harness.key(Harness.SOFT_RIGHT);
        Harness.waitState(3, 2000);

        Harness.toFirstRace(0);
        assertEquals("the first track's tune", 1, SoundPlayer.musicId);
        Harness.key(Harness.SOFT_RIGHT);
        Harness.waitState(106, 500);
        assertEquals("paused", -1, SoundPlayer.musicId);
        // resume, statistics, then the sound row
        Harness.key(Harness.DOWN);
        Harness.key(Harness.DOWN);
        Harness.key(Harness.FIRE);
        assertFalse(SoundPlayer.enabled);
        Harness.key(Harness.FIRE);
        assertEquals("the sound-on blip", 10, SoundPlayer.musicId);
        // Sound is turned off again before resuming, so 10 frames of riding must not restart the
        // track tune.
        Harness.key(Harness.LEFT);
        Harness.key(Harness.SOFT_RIGHT);
        Harness.waitState(102, 500);
        Harness.frames(10);
        assertEquals("nothing plays with sound off", -1, SoundPlayer.musicId);
    }
}
