import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class ArtTest {
    @Test
    public void placeholdersShowWherePicturesAndTextsGoAndTheRaceLoadsItsSet() {
        Harness.start();
        Image screen = Image.createImage(176, 220);
        Harness.canvas.paint(screen.getGraphics());
        assertEquals("the logo", 0x787878, pixel(screen, 88, 30));
        assertEquals("the first row's text", 0xfff0aa, pixel(screen, 66, 85));

        Harness.toMainMenu(0);
        Harness.toFirstRace(0);
        assertEquals(SpriteSheet.totalCount, SpriteSheet.loadedCount);
        assertNotNull("the ground of the first track", SpriteSheet.images[16]);
        assertNotNull("the rider", SpriteSheet.images[Rider.spriteBases[0]]);
        assertNull("the track pictures of the menus are freed", SpriteSheet.images[54]);
        Image blank = Image.createImage(176, 220);
        Graphics g = blank.getGraphics();
        synchronized (GameState.class) {
            SpriteSheet.graphics = g;
            SpriteSheet.draw(22, 44, 55, 0);
        }
        assertEquals("a frame whose image is not loaded draws nothing", 0xffffff, pixel(blank, 60, 70));
    }

    private static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }
}
