/*
 * A text table is read once, when the class loads, into a frame table that draw uses to cut
 * regions out of slot images. beginLoad clears the wanted set and load or loadSprites mark slots.
 * finishLoad then frees the slots outside the set, loads the missing ones and keeps counts for
 * progress. Particles live in a fixed ring that addParticle fills and paintParticles steps and
 * draws.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

// Image slots, the frame table, drawing, loading and particles.
public final class SpriteSheet {
    static Image[] images = new Image[64];
    // one row a frame: image, x, y, width, height, anchor x, anchor y (read from /frames.txt)
    static short[][] frames = new short[375][7];
    static byte[] required = new byte[64];
    static boolean loading;
    static int loadedCount;
    static int totalCount;
    static Graphics graphics;
    // one row a particle: x, y, speed x, speed y, acceleration x, acceleration y, width, height, frames left, colour
    private static int[][] particles = new int[96][10];
    private static int nextParticle;

    static {
        try {
            InputStream input = SpriteSheet.class.getResourceAsStream("/frames.txt");
            // Each line holds the frame index and then its seven fields, so "12 3 0 0 16 16 8 16"
            // sets frames[12] to {3, 0, 0, 16, 16, 8, 16}.
            int[] row = new int[8];
            int field = 0;
            int value = 0;
            boolean inNumber = false;
            for (int c = input.read(); ; c = input.read()) {
                // Only digits build a number, and any other character ends it, so values are
                // non-negative and any separator works.
                if (c >= '0' && c <= '9') {
                    value = value * 10 + c - '0';
                    inNumber = true;
                    continue;
                }
                if (inNumber) {
                    row[field++] = value;
                    value = 0;
                    inNumber = false;
                }
                // End of input counts as a newline, so a last line without one is still stored.
                // Lines with any other number of fields are skipped.
                if ((c == '\n' || c == -1) && field == 8) {
                    for (int i = 0; i < 7; i++) {
                        frames[row[0]][i] = (short) row[i + 1];
                    }
                }
                if (c == '\n') {
                    field = 0;
                } else if (c == -1) {
                    break;
                }
            }
            input.close();
        } catch (Exception e) {
        }
    }

    static void draw(int frame, int x, int y, int flags) {
        short[] f = frames[frame];
        Image image = images[f[0]];
        // A frame with no row in the table has width 0 and draws nothing.
        if (image == null || f[3] == 0) {
            return;
        }
        if ((flags & 2) != 0) {
            // The anchor is mirrored too. With width 20 and anchor x 5 drawn at x 100, the plain
            // copy starts at 95 and the mirrored one at 85, so the anchor column, now 15 from the
            // left, still lands on 100.
            graphics.drawRegion(image, f[1], f[2], f[3], f[4], Sprite.TRANS_MIRROR, x - f[3] + f[5], y - f[6], 0);
        } else {
            graphics.drawRegion(image, f[1], f[2], f[3], f[4], Sprite.TRANS_NONE, x - f[5], y - f[6], 0);
        }
    }

    // starts a new set of images
    static void beginLoad() {
        for (int i = 0; i < required.length; i++) {
            required[i] = 0;
        }
    }

    // adds an image to the set
    static void load(int id) {
        required[id] = 1;
    }

    static void loadSprites(short[] ids) {
        beginLoad();
        for (int i = 0; i < ids.length; i++) {
            load(ids[i]);
        }
    }

    // frees the images outside the set
    static void reset() {
        totalCount = 0;
        loadedCount = 0;
        for (int i = 0; i < images.length; i++) {
            // This must run before commit. It frees the slots outside the set and counts the
            // wanted slots and those already loaded.
            if (required[i] == 0) {
                images[i] = null;
            } else {
                totalCount++;
                if (images[i] != null) {
                    loadedCount++;
                }
            }
        }
    }

    // loads the images of the set
    static void commit() {
        for (int i = 0; i < images.length; i++) {
            if (required[i] != 0 && images[i] == null) {
                try {
                    images[i] = Image.createImage("/i" + i + ".png");
                } catch (Exception e) {
                }
                // The count rises after each attempt, whether or not the image was created.
                loadedCount++;
            }
        }
    }

    static void finishLoad() {
        reset();
        commit();
    }

    static void refresh() {
        finishLoad();
    }

    static void fillTriangle(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3) {
        g.fillTriangle(x1, y1, x2, y2, x3, y3);
    }

    // mixes colour b into colour a by amount/256
    static int blend(int a, int b, int amount) {
        int result = 0;
        // Each 8-bit channel is mixed on its own and the top byte is dropped. A channel going from
        // 0 to 255 with amount 128 gives 0 + 255 * 128 / 256 = 127.
        for (int shift = 0; shift <= 16; shift += 8) {
            int from = a >> shift & 0xff;
            int to = b >> shift & 0xff;
            result |= (from + (to - from) * amount / 256) << shift;
        }
        return result;
    }

    static void addParticle(int x, int y, byte speedX, byte speedY, byte accelerationX, byte accelerationY, byte width,
            byte height, byte unusedA, byte unusedB, byte life, int colour, byte kind) {
        int[] p = particles[nextParticle];
        // The index wraps at 96, so a new particle overwrites the oldest slot once the ring is
        // full.
        nextParticle = (nextParticle + 1) % particles.length;
        p[0] = x;
        p[1] = y;
        p[2] = speedX;
        p[3] = speedY;
        p[4] = accelerationX;
        p[5] = accelerationY;
        p[6] = width;
        p[7] = height;
        p[8] = life;
        p[9] = colour;
    }

    // moves and draws the living particles, once a frame
    static void paintParticles(Graphics g) {
        for (int i = 0; i < particles.length; i++) {
            int[] p = particles[i];
            if (p[8] > 0) {
                p[8]--;
                // Position moves by the old speed before acceleration is added, so the first step
                // moves by exactly the starting speed.
                p[0] += p[2];
                p[1] += p[3];
                p[2] += p[4];
                p[3] += p[5];
                g.setColor(p[9]);
                g.fillRect(p[0], p[1], p[6], p[7]);
            }
        }
    }
}
