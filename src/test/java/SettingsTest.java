/*
 * Checks that settings and records saved in the in-memory record store survive a new start of the
 * game. It picks language 2, the sound-on choice and vibration off on a simulated vibrating phone,
 * then races with rider 1 to earn a score, a one-trick combo and play time. It then overwrites
 * those values in memory and restarts at state 0, and the restart must read each of them back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class SettingsTest {
    @Test
    public void aRestartKeepsLanguageSoundVibrationRiderAndRecords() {
        Harness.start();
        // A new emulator with an empty in-memory store has no saved game yet.
        assertFalse("a new player", ScreenController.hasSavedGame);
        Harness.toMainMenu(2);
        // Without this flag the options menu has no vibration row, so DOWN then RIGHT could not
        // turn vibration off.
        Controls.vibrationSupported = true;
        for (int i = 0; i < 3; i++) {
            Harness.key(Harness.DOWN);
        }
        Harness.key(Harness.FIRE);
        Harness.key(Harness.DOWN);
        Harness.key(Harness.RIGHT);
        Harness.key(Harness.SOFT_RIGHT);
        Harness.waitState(3, 2000);

        Harness.toFirstRace(1);
        // Slot 8 brings a jump; the single trick from KEY_NUM1 is the longest combo of 1 that is
        // checked after the restart.
        Harness.placeAt(8, 0);
        Harness.waitFor("the jump", new Harness.Check() {
            public boolean ok() {
                return Race.riders[0].airborne;
            }
        }, 3000);
        Harness.key(Canvas.KEY_NUM1);
        Harness.waitFor("the landing", new Harness.Check() {
            public boolean ok() {
                return !Race.riders[0].airborne;
            }
        }, 3000);
        Harness.placeAt(66, 0);
        Harness.waitState(115, 8000);
        int best = Race.bestRoundScores[0];
        assertTrue(best > 0);
        int ticks = ScreenController.playTimeTicks;
        Harness.belowTargetToTrackSelect();

        // The lock keeps the game loop from running mid-reset. Every value differs from the saved
        // one, so each assert below proves a reload.
        synchronized (GameState.class) {
            // what a new start of the program has before it reads the records
            ScreenController.languageIndex = -1;
            ScreenController.savedChoice = 0;
            ScreenController.currentPlayerName = "STEVE";
            ScreenController.longestCombo = 0;
            ScreenController.playTimeTicks = 0;
            SoundPlayer.enabled = false;
            Controls.vibrationOn = true;
            Race.bestRoundScores = new int[6];
            for (int i = 0; i < GameState.texts.length; i++) {
                GameState.texts[i] = "";
            }
            GameState.setState(0);
        }
        Harness.waitState(2, 10000);
        // lastState is 99 when a stored language lets the restart skip the language menu.
        assertEquals("the language menu is skipped", 99, GameState.lastState);
        assertEquals(2, ScreenController.languageIndex);
        // Text 42 is "Oui" in language 2, so the texts were reloaded in the stored language.
        assertEquals("Oui", GameState.texts[42]);
        assertTrue(SoundPlayer.enabled);
        assertFalse(Controls.vibrationOn);
        assertEquals(1, ScreenController.savedChoice);
        assertEquals("LISA", ScreenController.currentPlayerName);
        assertTrue(ScreenController.hasSavedGame);
        assertEquals(best, Race.bestRoundScores[0]);
        assertEquals(1, ScreenController.longestCombo);
        assertEquals(ticks, ScreenController.playTimeTicks);
    }
}
