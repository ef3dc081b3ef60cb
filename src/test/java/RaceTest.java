/*
 * Drives one career race on track 1 from the countdown to the results, with one JUnit method per
 * stretch of track. NAME_ASCENDING makes the letter prefixes the run order, and each method starts
 * where the previous one left the shared race. startRace boots the emulator, picks the first
 * language and the first rider, and ends in riding state 102. Later methods move the rider forward
 * with Harness.placeAt, which rewrites Race and Rider fields under the GameState lock. Each then
 * polls rider or game state until the expected event happens or a timeout fails the test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// A career race on the first track, in the order the track brings things.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RaceTest {
    /**
     * The player's rider, Race.riders[0], shared by every test method once the race has begun.
     */
    private static Rider rider;

    /**
     * Runs once for the class, so all methods share one emulator, one game and one race.
     */
    @BeforeClass
    public static void startRace() {
        Harness.start();
        Harness.toMainMenu(0);
        Harness.toFirstRace(0);
        rider = Race.riders[0];
    }

    @Test
    public void a_startsAfterTheCountdownScrollsAndOffersTheChallengeAtItsMarker() {
        // Taken before the countdown: the position must stay fixed for 60 frames, then pass start
        // + 8192, one slot further.
        int start = Race.trackPosition;
        Harness.frames(60);
        assertEquals("held by the countdown", start, Race.trackPosition);
        Harness.waitFor("the run", new Harness.Check() {
            public boolean ok() {
                return Race.trackPosition > start + 8192;
            }
        }, 4000);
        // the score attack of track 1 starts at slot 6
        Harness.waitState(103, 8000);
        // The first challenge of track 1 is the one offered; FIRE accepts it and riding resumes
        // with it active.
        assertEquals(0, Race.offeredChallenge);
        // trackLength is the position at race start, so the difference is track ridden: six slots
        // are at least 49152 units.
        assertTrue(Race.trackPosition - Harness.trackLength >= 6 * 8192);
        Harness.key(Harness.FIRE);
        Harness.waitState(102, 1000);
        assertEquals(0, Race.activeChallenge);
    }

    @Test
    public void b_steersAndPauses() {
        // Eight frames of RIGHT must move the rider more than 60 units, and ten frames of LEFT
        // must bring them back under that mark, so steering works both ways.
        int x = rider.lateralX;
        Harness.hold(Harness.RIGHT, 8);
        assertTrue(rider.lateralX > x + 60);
        Harness.hold(Harness.LEFT, 10);
        assertTrue(rider.lateralX < x + 60);

        // The right soft key pauses (state 106); a trackPosition unchanged over 5 frames shows the
        // race stops advancing.
        Harness.key(Harness.SOFT_RIGHT);
        Harness.waitState(106, 500);
        int time = Race.trackPosition;
        Harness.frames(5);
        assertEquals("paused", time, Race.trackPosition);
        // DOWN moves the pause cursor to row 1, UP returns it to row 0, so FIRE resumes riding.
        Harness.key(Harness.DOWN);
        assertEquals(1, Menu.selectedIndex);
        Harness.key(Harness.UP);
        Harness.key(Harness.FIRE);
        Harness.waitState(102, 500);
    }

    @Test
    public void c_jumpsOffTheRampWithSpinsWhosePointsWinTheScoreAttack() {
        // No placeAt here: the rider rides on from where b_ left off until the ramp launches them.
        Harness.waitFor("the jump off the ramp at slot 10", new Harness.Check() {
            public boolean ok() {
                return rider.airborne;
            }
        }, 5000);
        // Waiting for currentTrick to go back to -1 lets each spin end before the next LEFT, so
        // three keys give three separate tricks.
        for (int spin = 0; spin < 3; spin++) {
            Harness.key(Harness.LEFT);
            Harness.waitFor("the spin", new Harness.Check() {
                public boolean ok() {
                    return rider.currentTrick == -1;
                }
            }, 1000);
        }
        // 180, 360 and 540: 3000 points, times the combo multiplier
        assertEquals(7, rider.lastTrick);
        assertEquals(3, Race.comboCount);
        Harness.waitFor("the landing", new Harness.Check() {
            public boolean ok() {
                return !rider.airborne;
            }
        }, 3000);
        // State 6 is the crash state, as the later waitRider calls show, so this landing must not
        // be a crash.
        assertTrue(rider.state != 6);
        assertTrue(ScreenController.bestComboGain >= 3000);
        // The score attack ends by itself in state 105; two FIREs step through 105 and 112 back to
        // riding, and courseCleared[0][0] records the win.
        Harness.waitState(105, 15000);
        Harness.key(Harness.FIRE);
        Harness.waitState(112, 500);
        Harness.key(Harness.FIRE);
        Harness.waitState(102, 500);
        assertTrue(Race.courseCleared[0][0]);
    }

    @Test
    public void d_grindsTheBoxAfterTheRamp() {
        // At slot 33 on the centre line (x 0), the rider reaches the box unaided, grinds (rider
        // state 7), and the grind counts as one combo.
        Harness.placeAt(33, 0);
        Harness.waitRider("grinding", 7, 4000);
        assertEquals(1, Race.comboCount);
        // leaning left until the balance is lost drops the rider off the box onto the snow
        Harness.canvas.keyPressed(Harness.LEFT);
        Harness.waitRider("off the box", 1, 2000);
        Harness.canvas.keyReleased(Harness.LEFT);
        assertTrue("lost the balance", rider.gauge <= 0);
        // The assert inside the check fails at once if the rider lands back on the box while
        // falling.
        Harness.waitFor("the snow", new Harness.Check() {
            public boolean ok() {
                assertTrue("not back on the box", rider.state != 7);
                return !rider.airborne;
            }
        }, 2000);
    }

    @Test
    public void e_aChargedJumpIsBigAirAndLandingMidTrickIsACrash() {
        // Eight frames of FIRE at slot 37 charge the jump (rider state 11) before the ramp at slot
        // 39.
        Harness.placeAt(37, 0);
        Harness.hold(Harness.FIRE, 8);
        assertEquals("charged", 11, rider.state);
        Harness.waitFor("the launch off the ramp at slot 39", new Harness.Check() {
            public boolean ok() {
                return rider.airborne;
            }
        }, 3000);
        assertEquals("big air", 1, Race.comboCount);
        // A positive verticalSpeed means falling; DOWN within 80 units of the ground starts a
        // trick that is still running at touchdown, so the rider crashes and then gets back up to
        // state 0.
        Harness.waitFor("the way down", new Harness.Check() {
            public boolean ok() {
                return rider.verticalSpeed > 0 && rider.groundHeight - rider.height < 80;
            }
        }, 3000);
        Harness.key(Harness.DOWN);
        Harness.waitRider("crashed", 6, 1000);
        Harness.waitRider("back up", 0, 4000);
    }

    @Test
    public void f_crashesIntoARockAndGetsUp() {
        // An x of -256 lines the rider up with the rock at slot 45; the crash and the recovery
        // need no key.
        Harness.placeAt(45, -256);
        Harness.waitRider("crashed", 6, 2000);
        Harness.waitRider("back up", 0, 4000);
    }

    @Test
    public void g_losesTheTargetChallengeWhenItMissesTargets() {
        // Slot 48 comes just before the marker of challenge 2. FIRE accepts it, missing its
        // targets ends in state 104, and RIGHT then FIRE returns to riding with no active
        // challenge (-1).
        Harness.placeAt(48, 0);
        Harness.waitState(103, 3000);
        assertEquals(2, Race.offeredChallenge);
        Harness.key(Harness.FIRE);
        Harness.waitState(104, 14000);
        Harness.key(Harness.RIGHT);
        Harness.key(Harness.FIRE);
        Harness.waitState(102, 500);
        assertEquals(-1, Race.activeChallenge);
    }

    @Test
    public void h_theEndOfTheTrackBringsTheResults() throws Exception {
        // From slot 66 the finish (state 114) and the results (state 115) follow within seconds,
        // with the rider stopped.
        Harness.placeAt(66, 0);
        Harness.waitState(114, 4000);
        Harness.waitState(115, 4000);
        assertEquals(0, rider.speed);
        assertTrue(Race.bestRoundScores[0] >= Race.roundTargets[0]);
        // the message of the round's tier: 390 from the target + 20000, 391 from + 10000, else 392
        Harness.paint();
        // roundScore and messageIds are private to Race, so they are read by reflection. The
        // expected tier comes from track 0's thresholds: a score at or above
        // targetThresholds[0][2] expects message 390.
        int score = Harness.raceField("roundScore").getInt(null);
        int tier = score >= Race.targetThresholds[0][2] ? 390 : score >= Race.targetThresholds[0][1] ? 391 : 392;
        assertEquals("score " + score, tier, ((short[]) Harness.raceField("messageIds").get(null))[0]);
        // FIRE leaves the won round for state 21 and unlocks the next track, so highestTrack
        // becomes 1.
        Harness.key(Harness.FIRE);
        Harness.waitState(21, 2000);
        assertEquals(1, Race.highestTrack);
    }
}
