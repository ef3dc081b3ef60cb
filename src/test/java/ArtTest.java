/*
 * One JUnit test drives the running game through Harness with key presses. It checks pixel colours
 * on the first screen, then walks the records, help, about, rider select and other menus, waiting
 * for each state. It then starts a free ride and checks which sprite images the race loaded or
 * freed, and goes through pause, dialogs and results back to state 6. item and pixel are small
 * helpers for menu steps and colour reads.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

// Every screen is painted by Harness.key as the tour goes.
public class ArtTest {
    @Test
    public void placeholdersShowWherePicturesAndTextsGoOnEveryScreenAndTheRaceLoadsItsSet() {
        Harness.start();
        // The image is the 176 by 220 screen size that the game draws to.
        Image screen = Image.createImage(176, 220);
        Harness.canvas.paint(screen.getGraphics());
        assertEquals("the logo", 0x787878, pixel(screen, 88, 30));
        assertEquals("the first row's text", 0xfff0aa, pixel(screen, 66, 85));
        Harness.toMainMenu(0);

        // records: play statistics, rider statistics
        item(1, 8);
        // Records go through states 16 and 19; SOFT_RIGHT steps back out.
        Harness.key(Harness.FIRE);
        Harness.waitState(16, 500);
        Harness.key(Harness.SOFT_RIGHT);
        Harness.key(Harness.DOWN);
        Harness.key(Harness.FIRE);
        Harness.waitState(19, 500);
        Harness.key(Harness.SOFT_RIGHT);
        Harness.key(Harness.SOFT_RIGHT);
        // help pages, about, the language from the options
        item(4, 10);
        // Seventeen presses of right page through the help.
        for (int page = 0; page < 17; page++) {
            Harness.key(Harness.RIGHT);
        }
        Harness.key(Harness.SOFT_RIGHT);
        item(5, 11);
        // the about screen's whole key pattern, then one key more
        for (int key = 0; key < 13; key++) {
            Harness.key(new int[] { Harness.UP, Harness.DOWN, Harness.LEFT, Harness.RIGHT }[key % 4]);
        }
        Harness.key(Harness.SOFT_RIGHT);
        // the rider select: Lisa's three description lines one under another
        item(2, 14);
        Harness.key(Harness.RIGHT);
        Harness.canvas.paint(screen.getGraphics());
        // The third line lies two line advances plus 5 below 137.
        assertEquals("the third line", 0xfff0aa, pixel(screen, 88, 137 + 2 * TextRenderer.maxAdvances[1] + 5));
        Harness.key(Harness.SOFT_RIGHT);
        Harness.waitState(3, 500);
        item(3, 9);
        Harness.key(Harness.DOWN);
        Harness.key(Harness.FIRE);
        Harness.waitState(15, 500);
        Harness.key(Harness.FIRE);
        Harness.waitState(9, 500);
        Harness.key(Harness.SOFT_RIGHT);

        // a free ride: its loading set, the pause, statistics and quit dialog, the results
        item(0, 4);
        Harness.key(Harness.DOWN);
        Harness.key(Harness.FIRE);
        Harness.waitState(6, 500);
        Harness.key(Harness.FIRE);
        Harness.key(Harness.FIRE);
        // State 117 loads the race, and fromLoading waits it out.
        Harness.waitState(117, 500);
        Harness.fromLoading();
        assertEquals(SpriteSheet.totalCount, SpriteSheet.loadedCount);
        assertNotNull("the ground of the first track", SpriteSheet.images[16]);
        assertNotNull("the rider", SpriteSheet.images[Rider.spriteBases[0]]);
        // Image 54 is one of the menus' track pictures; the race frees it.
        assertNull("the track pictures of the menus are freed", SpriteSheet.images[54]);
        Image blank = Image.createImage(176, 220);
        Graphics g = blank.getGraphics();
        // Holds the class lock as the loop does, since paint also uses SpriteSheet.graphics.
        synchronized (GameState.class) {
            SpriteSheet.graphics = g;
            SpriteSheet.draw(22, 44, 55, 0);
        }
        // The pixel lies inside the area where frame 22 would appear at 44, 55, so white means
        // nothing was drawn.
        assertEquals("a frame whose image is not loaded draws nothing", 0xffffff, pixel(blank, 60, 70));

        Harness.key(Harness.SOFT_RIGHT);
        Harness.key(Harness.DOWN);
        Harness.key(Harness.FIRE);
        // The pause menu leads to 113; then UP and FIRE pick 107, and SOFT_RIGHT backs out to 106
        // and then 102, the running race.
        Harness.waitState(113, 500);
        Harness.key(Harness.SOFT_RIGHT);
        Harness.key(Harness.UP);
        Harness.key(Harness.FIRE);
        Harness.waitState(107, 500);
        Harness.key(Harness.SOFT_RIGHT);
        Harness.waitState(106, 500);
        Harness.key(Harness.FIRE);
        Harness.waitState(102, 500);
        // Places the rider five segments before the end (segments of 8192), then waits up to 8
        // seconds for the results, state 116.
        Harness.placeAt(Harness.trackLength / 8192 - 5, 0);
        Harness.waitState(116, 8000);
        Harness.key(Harness.FIRE);
        Harness.waitState(6, 2000);
    }

    /**
     * Moves down row times from the current cursor, fires, and waits up to 500 ms for the expected
     * state.
     */
    private static void item(int row, int state) {
        for (int i = 0; i < row; i++) {
            Harness.key(Harness.DOWN);
        }
        Harness.key(Harness.FIRE);
        Harness.waitState(state, 500);
    }

    private static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        // The alpha byte is masked off, so colours compare as plain RGB.
        return rgb[0] & 0xffffff;
    }
}
