import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class ControlsTest {
    @Test
    public void tapsSoftKeysNumberKeysAndTheVibrationOption() {
        Harness.start();
        // a tap on the third row of the language menu picks it
        Harness.tap(66, 125);
        Harness.waitState(2, 2000);
        assertEquals(2, ScreenController.languageIndex);
        // KEY_NUM5 selects like FIRE. The cursor is still on the first row, so sound ends up off.
        Harness.key(Canvas.KEY_NUM5);
        Harness.waitState(3, 2000);
        assertFalse(SoundPlayer.enabled);

        Harness.key(Harness.SOFT_LEFT);
        Harness.waitState(4, 2000);
        Harness.key(Harness.SOFT_RIGHT);
        Harness.waitState(3, 2000);
        Harness.key(Harness.FIRE);
        Harness.waitState(4, 2000);
        // a tap on the right soft-key icon goes back too
        Harness.tap(165, 210);
        Harness.waitState(3, 2000);

        // MicroEmulator cannot vibrate: play a phone that can, to reach the option
        Controls.vibrationSupported = true;
        // KEY_NUM8 moves the cursor down like DOWN; three rows reach the options row.
        for (int i = 0; i < 3; i++) {
            Harness.key(Canvas.KEY_NUM8);
        }
        Harness.key(Harness.FIRE);
        Harness.waitState(9, 2000);
        Harness.key(Harness.DOWN);
        Harness.key(Harness.RIGHT);
        assertFalse(Controls.vibrationOn);
        // KEY_NUM4 acts as LEFT and switches vibration back on after the RIGHT above switched it
        // off.
        Harness.key(Canvas.KEY_NUM4);
        assertTrue(Controls.vibrationOn);
    }
}
