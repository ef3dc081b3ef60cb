/*
 * Events only latch state under the class lock. update, once a frame, copies that state into the
 * fields the game reads. keyPressed, pointerIn, tapped and softKey then answer from those copies.
 */
import java.util.Random;

import javax.microedition.lcdui.Image;

// Keys, soft keys, pointer, vibration and random numbers. Events are latched as they come and
// taken over at the start of each frame, so a press acts once and lives for one frame.
public final class Controls {
    static byte softKeyLeft;
    static byte softKeyRight;
    static boolean vibrationSupported;
    static boolean vibrationOn = true;
    static int pointerDown;
    static int pointerX;
    static int pointerY;
    static boolean touchMode;
    static Random random = new Random();
    static Image loadBarFrame;
    static Image loadBarFill;
    static int loadBarWidth;
    static int loadBarHeight;
    /**
     * These arrays are indexed by key code 0 to 19. held is the live state, latched gathers
     * presses between frames, and pressed is the copy for the current frame.
     */
    private static boolean[] held = new boolean[20];
    private static boolean[] latched = new boolean[20];
    private static boolean[] pressed = new boolean[20];
    private static boolean down;
    private static boolean tapLatched;
    private static boolean tapPending;
    private static int latchedX;
    private static int latchedY;

    static {
        try {
            loadBarFrame = Image.createImage("/lbar0.png");
            loadBarFill = Image.createImage("/lbar1.png");
            loadBarWidth = loadBarFrame.getWidth();
            loadBarHeight = loadBarFrame.getHeight();
        } catch (Exception e) {
        }
    }

    static synchronized void keyEvent(int key, boolean isDown) {
        if (key >= 0) {
            held[key] = isDown;
            if (isDown) {
                // Only a down event latches, so a key pressed and released between two frames
                // still shows as pressed in the next one.
                latched[key] = true;
            }
        }
    }

    static synchronized void pointerEvent(int x, int y, boolean isDown) {
        // A tap latches only on the up-to-down edge, so repeated down events while the pointer is
        // held add no taps.
        if (isDown && !down) {
            tapLatched = true;
        }
        down = isDown;
        latchedX = x;
        latchedY = y;
    }

    static synchronized void update() {
        for (int key = 0; key < pressed.length; key++) {
            pressed[key] = latched[key];
            latched[key] = false;
        }
        tapPending = tapLatched;
        // A tap that went down and up within one frame still gives pointerDown 1, because
        // tapLatched is read before it is cleared.
        pointerDown = down || tapLatched ? 1 : 0;
        tapLatched = false;
        pointerX = latchedX;
        pointerY = latchedY;
    }

    static boolean keyPressed(byte key, boolean consume) {
        if (consume) {
            // Consuming clears the copy, so a second consuming call in the same frame returns
            // false.
            boolean was = pressed[key];
            pressed[key] = false;
            return was;
        }
        return pressed[key] || held[key];
    }

    static boolean pointerIn(int x1, int y1, int x2, int y2, boolean tap, boolean isDown) {
        // The bounds are half-open: x1 and y1 are inside, x2 and y2 are not.
        if (pointerX < x1 || pointerX >= x2 || pointerY < y1 || pointerY >= y2) {
            return false;
        }
        if (tap) {
            boolean was = tapPending;
            // The first region that contains the pointer takes the tap, so regions checked later
            // in the frame see none.
            tapPending = false;
            return was;
        }
        return isDown && pointerDown == 1;
    }

    static boolean tapped(boolean tap, boolean isDown) {
        return pointerIn(0, 0, 176, 220, tap, isDown);
    }

    // 0 the left soft-key icon, 1 the right one, 2 the pause icon (the right one in a race)
    static boolean softKey(int which, boolean consume) {
        if (which == 0) {
            return pointerIn(0, 193, 29, 220, consume, false);
        }
        return pointerIn(147, 193, 176, 220, consume, false);
    }

    static boolean isTouchMode() {
        return touchMode;
    }

    static void vibrate() {
        if (vibrationOn) {
            RadikalSnowboard.display.vibrate(200);
        }
    }

    static int randomInt(int bound) {
        return random.nextInt(bound);
    }
}
