/*
 * Unlocks every track, then walks the track select and rides every challenge of all six tracks in
 * turn. ownObjects maps a challenge type to the obstacle types that belong to it. For each
 * challenge, the test counts those objects placed after its marker and checks there are enough. It
 * then jumps to just before the marker and checks that the challenge is offered. After the last
 * track's results, the career-complete screen must lead back to the main menu with save slot 0
 * unlocked.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TrackTest {
    // the objects each challenge type needs: type letter index -> object types
    private static final int[][] ownObjects = { {}, {}, { 11 }, { 7, 8 }, { 9, 10 }, { 12 }, {}, { 13 }, { 14 } };

    @BeforeClass
    public static void startCareerWithEveryTrackUnlocked() {
        Harness.start();
        Harness.toMainMenu(0);
        // Set before toTrackSelect, these make the select open on track 5 with every track
        // available.
        Race.highestTrack = 5;
        Race.courseCleared[0][0] = true;
        Harness.toTrackSelect(0);
    }

    @Test
    public void a_theTrackSelectOpensEveryUnlockedTrack() {
        // For each track, FIRE opens it and SOFT_RIGHT closes it, while LEFT moves one track down;
        // painting in between makes each screen draw.
        for (int track = 5; track >= 0; track--) {
            assertEquals(track, ScreenController.selectedTrack);
            Harness.key(Harness.FIRE);
            Harness.frames(4);
            Harness.paint();
            Harness.key(Harness.SOFT_RIGHT);
            Harness.key(Harness.LEFT);
        }
        assertEquals(5, ScreenController.selectedTrack);
        // the track's story where its picture could not be loaded
        Harness.key(Harness.FIRE);
        Harness.key(Harness.FIRE);
        // Image 55 is removed for a single paint and restored in finally, so painting with the
        // picture missing must not throw.
        synchronized (GameState.class) {
            Image picture = SpriteSheet.images[55];
            SpriteSheet.images[55] = null;
            try {
                Harness.paint();
            } finally {
                SpriteSheet.images[55] = picture;
            }
        }
        Harness.key(Harness.SOFT_RIGHT);
        Harness.key(Harness.SOFT_RIGHT);
    }

    @Test
    public void b_everyTrackOffersItsChallengesAndIsRiddenToItsEnd() throws Exception {
        Field field = Harness.raceField("obstacleDefs");
        for (int track = 0; track < 6; track++) {
            while (ScreenController.selectedTrack != track) {
                Harness.key(Harness.RIGHT);
            }
            Harness.toRace();
            assertEquals(track, Race.trackIndex);
            // Read after each toRace so it holds this track's objects: column 0 is the type, 2 the
            // track position and 4 the owning challenge.
            int[][] objects = (int[][]) field.get(null);
            for (int challenge = 0; challenge < Race.courseData[track].length; challenge++) {
                int[] entry = Race.courseData[track][challenge];
                int own = 0;
                for (int i = 0; i < objects.length; i++) {
                    for (int type : ownObjects[entry[0]]) {
                        if (objects[i][0] == type && objects[i][4] == challenge) {
                            assertTrue("track " + track + " challenge " + challenge + " object at " + objects[i][2] / 8192,
                                    objects[i][2] > entry[3]);
                            own++;
                        }
                    }
                }
                // Types with no own objects need none, type 4 needs entry[5], type 7 needs one,
                // and the rest need entry[4]; for example, type 3 with entry[4] = 3 needs three
                // objects of types 7 or 8.
                int needed = ownObjects[entry[0]].length == 0 ? 0 : entry[0] == 4 ? entry[5] : entry[0] == 7 ? 1 : entry[4];
                assertTrue("track " + track + " challenge " + challenge, own >= needed);
                // One slot before the marker at entry[3] the challenge is offered, and RIGHT then
                // FIRE picks the second choice so riding resumes.
                Harness.placeAt(entry[3] / 8192 - 1, 0);
                Harness.waitState(103, 3000);
                assertEquals(challenge, Race.offeredChallenge);
                Harness.key(Harness.RIGHT);
                Harness.key(Harness.FIRE);
                Harness.waitState(102, 500);
            }
            // This slot brings the end of the track within reach, so the results (state 115)
            // follow.
            Harness.placeAt(Harness.trackLength / 8192 - 5, 0);
            Harness.waitState(115, 8000);
            // The sixth track stays on its results screen for the career-complete steps below.
            if (track == 5) {
                break;
            }
            Harness.belowTargetToTrackSelect();
        }
        // the sixth track beaten: the career-complete screen pages on into the main menu
        synchronized (GameState.class) {
            // Raising the last round's best to its target counts the sixth track as beaten, so
            // FIRE leads to state 22.
            Race.bestRoundScores[5] = Race.roundTargets[5];
        }
        Harness.key(Harness.FIRE);
        Harness.waitState(22, 2000);
        Harness.paint();
        // A FIRE on state 22 turns a page without leaving it; the next FIRE goes to the main menu.
        Harness.key(Harness.FIRE);
        assertEquals(22, GameState.state);
        Harness.key(Harness.FIRE);
        Harness.waitState(3, 2000);
        assertTrue(ScreenController.unlockedSlots[0]);
        // After the flag is cleared, exists(0) sets it true again, which shows slot 0 really is in
        // the store.
        ScreenController.unlockedSlots[0] = false;
        assertTrue(SettingsStore.exists(0) && ScreenController.unlockedSlots[0]);
    }
}
