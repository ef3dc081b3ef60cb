/*
 * Runs the whole game on one thread started by the MIDlet. run loads images, enters state 0, and
 * then loops at a fixed frame delay, and it raises frameStep when it falls behind. Each frame,
 * under the class lock, it reads input, sends the update to ScreenController or Race according to
 * state, and updates sound. It then paints synchronously through the same lock, so an update and a
 * paint never interleave. animationTick and transitionStep count frames since the last setState.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

// The game canvas and loop: states below 100 are ScreenController's, 100 and above Race's.
public final class GameState extends Canvas implements Runnable {
    /**
     * Filled by SettingsStore.loadTexts by index; the static block leaves no null entry behind.
     */
    static String[] texts = new String[393];
    static int state;
    static int lastState;
    static int frameCounter;
    static int animationTick;
    static int transitionStep;
    /**
     * How many frame delays this update covers: 1 when on time, more when the loop is late.
     */
    static int frameStep = 1;
    static boolean suppressRedraw;
    static boolean exitRequested;
    static boolean loadingPending;
    private static int frameDelay = 30;
    /**
     * Bumped by each setState so the loop can tell whether the state changed while it painted.
     */
    private static int stateSerial;
    /**
     * Carries the part of a tick not yet counted, scaled by 30, between frames.
     */
    private static long playClock;
    /**
     * Until run finishes loading, paint draws nothing, so a paint from the host before that is
     * harmless.
     */
    private static boolean running;

    static {
        for (int i = 0; i < texts.length; i++) {
            texts[i] = "";
        }
    }

    GameState() {
        setFullScreenMode(true);
        Controls.touchMode = hasPointerEvents();
    }

    /**
     * The enter hook runs after state is already set, so it sees the new state and can call
     * setState itself.
     */
    static void setState(int next) {
        lastState = state;
        state = next;
        animationTick = 0;
        transitionStep = 0;
        stateSerial++;
        if (next < 100) {
            ScreenController.enterScreen(next);
        } else {
            Race.enterState();
        }
    }

    static void setFrameDelay(int delay) {
        frameDelay = delay;
    }

    // updates and paints take turns: the host may paint at any time
    public void run() {
        synchronized (GameState.class) {
            TextRenderer.loadImages();
            setState(0);
            running = true;
        }
        long next = System.currentTimeMillis();
        while (!exitRequested) {
            long now = System.currentTimeMillis();
            // An early wake-up or an ignored interrupt just loops back and sleeps again until the
            // frame is due.
            if (now < next) {
                try {
                    Thread.sleep(next - now);
                } catch (InterruptedException e) {
                }
                continue;
            }
            // Example with frameDelay 30: next 1000 and now 1065 give frameStep 1 + 65/30 = 3 and
            // next 1090, so the update moves three frames' worth.
            frameStep = 1 + (int) ((now - next) / frameDelay);
            next += frameStep * frameDelay;
            synchronized (GameState.class) {
                Controls.update();
                if (state < 100) {
                    ScreenController.updateScreen();
                } else {
                    Race.updateState();
                    // the records screen counts 30 a second of play
                    playClock += frameStep * frameDelay * 30;
                    // With 30 ms frames each frame adds 900: 900 gives 0 ticks, then 1800 gives 1
                    // tick and leaves 800, which is 30 ticks per 1000 ms.
                    ScreenController.playTimeTicks += (int) (playClock / 1000);
                    playClock %= 1000;
                }
                SoundPlayer.update();
            }
            // Read after the update, so a setState from the update still counts up normally; only
            // a change during the repaint keeps the new state's counters at 0.
            int serial = stateSerial;
            if (!suppressRedraw) {
                repaint();
                // Waits for paint to finish, so the next update never starts before this frame is
                // drawn.
                serviceRepaints();
            }
            frameCounter++;
            if (serial == stateSerial) {
                animationTick++;
                transitionStep++;
            }
        }
        // exitRequested is set by the MIDlet's destroyApp; the loop ends and tells the host it is
        // done.
        RadikalSnowboard.instance.notifyDestroyed();
    }

    protected void paint(Graphics g) {
        synchronized (GameState.class) {
            if (!running) {
                return;
            }
            // SpriteSheet.draw paints onto this Graphics, so it must be set before any screen
            // paints.
            SpriteSheet.graphics = g;
            if (state < 100) {
                ScreenController.paintScreen(g);
            } else {
                Race.render(g);
            }
            // Particles and the soft key labels go over either kind of screen, and the labels at
            // the bottom corners go last.
            SpriteSheet.paintParticles(g);
            if (Controls.softKeyLeft != 0) {
                SpriteSheet.draw(10, 5, 214, 0);
            }
            if (Controls.softKeyRight != 0) {
                SpriteSheet.draw(11, 171, 214, 0);
            }
        }
    }

    protected void keyPressed(int keyCode) {
        Controls.keyEvent(key(keyCode), true);
    }

    protected void keyReleased(int keyCode) {
        Controls.keyEvent(key(keyCode), false);
    }

    protected void pointerPressed(int x, int y) {
        Controls.pointerEvent(x, y, true);
    }

    protected void pointerDragged(int x, int y) {
        Controls.pointerEvent(x, y, true);
    }

    protected void pointerReleased(int x, int y) {
        Controls.pointerEvent(x, y, false);
    }

    // 0 up, 1 down, 2 left, 3 right, 4 fire, 5 left soft key, 6 right soft key, 10 + n number key n
    private int key(int keyCode) {
        // The number key codes are consecutive, so KEY_NUM5 maps to 15.
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            return 10 + keyCode - KEY_NUM0;
        }
        // The raw codes -6 and -7 are checked before game actions, so they are never read as a
        // direction.
        if (keyCode == -6) {
            return 5;
        }
        if (keyCode == -7) {
            return 6;
        }
        // Any key without one of these game actions maps to -1.
        switch (getGameAction(keyCode)) {
            case UP:
                return 0;
            case DOWN:
                return 1;
            case LEFT:
                return 2;
            case RIGHT:
                return 3;
            case FIRE:
                return 4;
            default:
                return -1;
        }
    }
}
