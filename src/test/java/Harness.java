import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

// Runs the game in MicroEmulator's headless host inside the test's JVM and drives its canvas.
final class Harness {
    /**
     * These are the raw key codes the canvas receives here; the soft keys are -6 and -7.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    static GameState canvas;
    static int trackLength;

    static void start() {
        // Headless.main runs on its own thread so this thread can go on polling the game's static
        // fields.
        new Thread(new Runnable() {
            public void run() {
                // The system class loader makes the game's classes the same ones the tests read.
                // Records are kept in memory, and the size matches the 176 by 220 images painted
                // here.
                Headless.main(new String[] { "--appclassloader", "system", "--rms", "memory", "--resizableDevice",
                        "176", "220", "RadikalSnowboard" });
            }
        }).start();
        waitFor("the language menu", new Check() {
            public boolean ok() {
                return GameState.state == 1;
            }
        }, 20000);
        canvas = (GameState) RadikalSnowboard.display.getCurrent();
    }

    // a key pressed and released between two frames; then the screen is painted here too, so
    // that a screen which cannot paint fails the test
    static void key(int keyCode) {
        canvas.keyPressed(keyCode);
        canvas.keyReleased(keyCode);
        frames(2);
        paint();
    }

    static void paint() {
        canvas.paint(Image.createImage(176, 220).getGraphics());
    }

    // a private field of Race, opened for reading
    static Field raceField(String name) throws Exception {
        Field field = Race.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    static void hold(int keyCode, int frameCount) {
        canvas.keyPressed(keyCode);
        frames(frameCount);
        canvas.keyReleased(keyCode);
        frames(1);
    }

    static void tap(int x, int y) {
        canvas.pointerPressed(x, y);
        canvas.pointerReleased(x, y);
        frames(2);
        paint();
    }

    static void frames(int count) {
        // The wait ends once the counter has advanced by count. The timeout grows 100 ms per
        // frame, so 12 frames allow 3200 ms.
        final int until = GameState.frameCounter + count;
        waitFor(count + " frames of the game loop", new Check() {
            public boolean ok() {
                return GameState.frameCounter >= until;
            }
        }, 2000 + count * 100);
    }

    static void waitState(final int state, int millis) {
        waitFor("state " + state + " (now " + GameState.state + ")", new Check() {
            public boolean ok() {
                return GameState.state == state;
            }
        }, millis);
    }

    static void waitFor(String what, Check check, int millis) {
        long end = System.currentTimeMillis() + millis;
        // The check runs before any sleep, so a condition that already holds returns at once.
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) {
                // An AssertionError makes JUnit report a timeout as a test failure.
                throw new AssertionError("timed out waiting for " + what);
            }
            sleep(5);
        }
    }

    // language (row), sound on, then the main menu
    static void toMainMenu(int language) {
        for (int i = 0; i < language; i++) {
            key(DOWN);
        }
        key(FIRE);
        waitState(2, 2000);
        key(DOWN);
        key(FIRE);
        waitState(3, 2000);
    }

    // main menu -> Play -> Career -> rider select (moved right `rider` times) -> story -> track select
    static void toTrackSelect(int rider) {
        key(FIRE);
        waitState(4, 2000);
        key(FIRE);
        waitState(14, 2000);
        for (int i = 0; i < rider; i++) {
            key(RIGHT);
        }
        key(DOWN);
        key(FIRE);
        waitState(20, 2000);
        key(FIRE);
        waitState(5, 2000);
    }

    static void toFirstRace(int rider) {
        toTrackSelect(rider);
        toRace();
    }

    // track select: info, story, confirm, then the race
    static void toRace() {
        key(FIRE);
        key(FIRE);
        key(FIRE);
        waitState(5, 2000);
        key(FIRE);
        waitState(117, 2000);
        fromLoading();
    }

    // the loading screen's bar fills, a key starts the race
    static void fromLoading() {
        frames(12);
        key(FIRE);
        waitState(102, 5000);
        // placeAt slots count from here: slot 6 is trackLength + 49152.
        trackLength = Race.trackPosition - 2000;
    }

    // results below the target: the retry menu, then back to the track select
    static void belowTargetToTrackSelect() {
        key(FIRE);
        waitState(118, 500);
        key(DOWN);
        key(FIRE);
        waitState(5, 2000);
    }

    // puts the rider, riding at full speed, at the start of a slot (8192 track units) of the track
    static void placeAt(int slot, int x) {
        // All rider fields are set together under GameState.class, the lock the tests hold for
        // every change of game state.
        synchronized (GameState.class) {
            Rider rider = Race.riders[0];
            Race.trackPosition = trackLength + slot * 8192;
            // The previous values equal the new ones, so there is no gap between the last and the
            // current position.
            rider.distance = Race.trackPosition;
            rider.previousDistance = Race.trackPosition;
            rider.lateralX = x;
            rider.previousX = x;
            rider.turnSpeed = 0;
            rider.countdown = 0;
            rider.speed = rider.maxSpeed;
            rider.state = 0;
            rider.airborne = false;
            // -1 means no trick, which is what the spin waits in RaceTest look for.
            rider.currentTrick = -1;
        }
        frames(2);
    }

    static void waitRider(final String what, final int state, int millis) {
        waitFor("the rider " + what, new Check() {
            public boolean ok() {
                return Race.riders[0].state == state;
            }
        }, millis);
    }

    static void sleep(int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // The interrupt is rethrown unchecked so callers of waitFor need no throws clause.
            throw new RuntimeException(e);
        }
    }

    interface Check {
        boolean ok();
    }
}
