/*
 * Starts the game and checks that the intro lasted over 150 frames. It then moves the language
 * menu cursor with arrow and number keys, which wrap around five rows. UP from the first main-menu
 * row reaches the exit dialog (state 12), where LEFT then FIRE sets exitRequested and stops
 * frameCounter.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class StartTest {
    @Test
    public void introThenLanguageMenuWhoseCursorMovesAndTheExitDialogEndsTheGame() {
        Harness.start();
        // the intro shows its two pictures three seconds each before the language menu
        assertTrue(GameState.frameCounter > 150);
        assertEquals(0, Menu.selectedIndex);
        Harness.key(Harness.DOWN);
        assertEquals(1, Menu.selectedIndex);
        Harness.key(Canvas.KEY_NUM8);
        assertEquals(2, Menu.selectedIndex);
        // UP, NUM2 and UP take the cursor from 2 to 1 to 0, then wrap from the top to row 4.
        Harness.key(Harness.UP);
        Harness.key(Canvas.KEY_NUM2);
        Harness.key(Harness.UP);
        assertEquals(4, Menu.selectedIndex);

        Harness.key(Harness.FIRE);
        Harness.waitState(2, 2000);
        Harness.key(Harness.FIRE);
        Harness.waitState(3, 2000);
        Harness.key(Harness.UP);
        Harness.key(Harness.FIRE);
        Harness.waitState(12, 2000);
        Harness.key(Harness.LEFT);
        // Raw key calls are used because Harness.key waits for frames, which would time out once
        // the loop stops.
        Harness.canvas.keyPressed(Harness.FIRE);
        Harness.canvas.keyReleased(Harness.FIRE);
        Harness.waitFor("the end", new Harness.Check() {
            public boolean ok() {
                return GameState.exitRequested;
            }
        }, 2000);
        // The first sleep lets the loop finish any last frame; a counter unchanged over the next
        // 300 ms shows it has ended.
        Harness.sleep(200);
        int frame = GameState.frameCounter;
        Harness.sleep(300);
        assertEquals("the game loop has ended", frame, GameState.frameCounter);
    }
}
