/*
 * Runs one race screen. It loads a track and its challenge table, builds the track into a ring of
 * ten 8192-unit slices ahead of the camera, moves riders and resolves their hits on placed
 * objects, and paints the perspective road, scenery, HUD and race dialogs. enterState sets up a
 * race state when it is entered, and updateState handles input and state changes each frame and
 * calls updateRace. updateRace advances the riders and refreshes the ring through
 * generateSegments, and render then draws from the same ring arrays. All state is static and
 * shared: the projection helpers write into projectedX and projectedY, scanIndex walks the 20-slot
 * object ring in both collision checks and drawing, and drawBackground uses up the headingX that
 * generateSegments sets. Trick calls feed a combo, which bankScore or endCombo folds into the race
 * score, the round score and the per-track records.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public final class Race {
    /**
     * Prefix of the track resource name. enterState opens this prefix, an underscore and
     * trackIndex, so track 2 reads the resource "trk_2".
     */
    private static String trackPrefix = "trk";
    /**
     * Index 0..5 of the track being raced. It selects entries in the six-element per-track tables
     * below and the row of courseData, bestScores and the record arrays.
     */
    static int trackIndex;
    /**
     * Width of the repeating ground-band tile. It is read from the loaded image on entry, or is
     * 176 when that image is absent, and drawBackground steps its tiles by it.
     */
    private static int tileWidth;
    /**
     * Width of the hill tile. It falls back to the width of image 40 and then to 50, and the hill
     * sprites repeat at this spacing.
     */
    private static int tileSpacing;
    /**
     * Parallax scroll accumulator. updateRace subtracts curve-driven amounts from it, and
     * drawBackground divides it by 32 for the ground band and by 24 for the hills. Entry resets it
     * to 1073741823, so it can fall by that much before turning negative.
     */
    private static int scrollOffset;
    /**
     * Per-palette RGB triples, with rows chosen through trackPalette. drawBackground fills the
     * band under the hills with the skyColors entry moved five sixths of the way toward the
     * matching entry here.
     */
    private static int[][] horizonColors = {{181, 201, 208}, {181, 201, 208}, {249, 140, 26}};
    private static int[][] skyColors = {{115, 118, 124}, {65, 90, 152}, {136, 166, 187}};
    /**
     * Per-track palette row (0..2). It picks the colour rows above, the tint in tintColors, the
     * ground image 14+value and sprite 36+value; track 2, for example, uses palette 1.
     */
    private static byte[] trackPalette = {2, 0, 1, 0, 2, 1};
    /**
     * Per-track hill choice, used as image 40+value for the tile width and as sprite 39+value when
     * drawing.
     */
    private static byte[] trackLayout = {0, 1, 2, 1, 0, 2};
    /**
     * Tracks on which updateRace spawns two snow particles every second frame.
     */
    private static boolean[] snowingTracks = {false, false, true, true, false, true};
    /**
     * Per-segment data read from the track resource: start position, length, curve acceleration,
     * slope acceleration and the slope's upper and lower limits. All these arrays hold
     * segmentCount entries, indexed by segment number.
     */
    private static int[] segmentStartX;
    private static int[] segmentLength;
    private static int[] segmentZMax;
    private static int[] segmentZMin;
    private static int[] segmentZRate;
    static int[] segmentCurve;
    /**
     * Two packed scenery codes per segment, one per road side. generateSegments reads the high
     * byte as the upper scenery kind and the low byte as the lower kind, and turns them into the
     * topTypes and bottomTypes codes.
     */
    private static short[][] segmentPoints;
    private static int segmentCount;
    /**
     * Sum of all segment lengths. Track positions wrap modulo this value when the generator looks
     * up objects, features and challenge zones.
     */
    private static int trackLength;
    static final int[] stateSteps = {0, 3, 6, 8, 10, 12};
    /**
     * Ring of 10 slots, each the start of one 8192-unit slice of road, filled by generateSegments
     * and read by the renderer and riders. roadZs holds the road height at each slot.
     */
    static int[] roadZs = new int[10];
    /**
     * Track distance at each slot's start. Going forward from the oldest slot to headSegment, each
     * slot is exactly 8192 past the one before it.
     */
    static int[] segmentDistances = new int[10];
    /**
     * Track segment whose data produced each slot. currentSegment is read from the slot under the
     * camera.
     */
    private static int[] segmentIndexAt = new int[10];
    /**
     * Lateral road centre at each slot from the double-integrated curve. curveSteps holds the
     * change from each slot to the next one.
     */
    private static int[] curveXs = new int[10];
    private static int[] curveSteps = new int[10];
    /**
     * Slot centre after the camera's current bend is subtracted. drawBackground fills it in as it
     * walks the ring toward the camera.
     */
    private static int[] roadXs = new int[10];
    /**
     * Scenery codes per slot for the upper and lower layer on the left (index 0) and right (index
     * 1) side. The value 255 means nothing is drawn there.
     */
    private static int[][] topTypes = new int[10][2];
    private static int[][] bottomTypes = new int[10][2];
    /**
     * Up to four feature strips per slot: lateral x, height and featureDefs index. An x of 641
     * marks an empty lane, since drawBackground only uses strips with x at most 640.
     */
    static int[][] featureXs = new int[10][4];
    static int[][] featureYs = new int[10][4];
    static int[][] featureIds = new int[10][4];
    static byte[] challengeFlags = new byte[10];
    static byte[] challengeIds = new byte[10];
    /**
     * Ring slot most recently generated, the farthest ahead of the camera.
     */
    private static int headSegment;
    /**
     * Segment feeding the generator. It wraps to 0 after the last segment, so the track repeats as
     * laps.
     */
    static int segmentIndex;
    /**
     * Offset of the next slot within segmentIndex, in steps of 8192. It goes back to 0 when the
     * segment's length is used up.
     */
    private static int segmentOffset;
    /**
     * Slope, added eight times per slot into roadZ. Each addition first moves it by the segment's
     * slope acceleration and clamps it between that segment's limits.
     */
    private static int zRate;
    private static int roadZ;
    /**
     * Curve position and its rate of change. The segment curve value is added to curveRate and
     * curveRate to curveX eight times per slot, so a constant curve value bends the road
     * quadratically.
     */
    private static int curveX;
    private static int curveRate;
    /**
     * Lateral shift of the camera's current heading at the head slot. drawBackground lowers it by
     * curveStep for each slot it walks back.
     */
    private static int headingX;
    static int[] powerupCounts = new int[4];
    static int horizonY;
    /**
     * Camera tilt in 1/256 units. tiltCurrent eases toward tiltTarget by 256 per frame step, and
     * every projection shifts y by it in proportion to depth beyond 5096.
     */
    private static int tiltTarget;
    private static int tiltCurrent;
    /**
     * Results of the last projection call. Each call overwrites them, so callers copy them out at
     * once.
     */
    static int projectedX;
    static int projectedY;
    /**
     * Camera distance along the track. It is kept one trackLength ahead of the raw position
     * (resetTrack adds trackLength), and generateSegments reduces slot positions modulo
     * trackLength.
     */
    static int trackPosition;
    static int currentSegment;
    /**
     * Ring slot at or just behind trackPosition. farSegment is the slot after it, and the two
     * bracket the camera for interpolation.
     */
    static int nearSegment;
    private static int farSegment;
    /**
     * Road centre at the camera, interpolated between the near slot and the next one. cameraX and
     * the rider's x are measured against it.
     */
    static int trackOffset;
    private static int cameraX;
    private static int curveStep;
    private static int heightDelta;
    private static int[] baseColors;
    /**
     * One row per base colour and 14 fog steps. baseColors is assigned inside this initializer, so
     * the row count equals its 21 entries, and buildColorTables fills the rows.
     */
    static final int[][] gradientColors = new int[(baseColors = new int[]{14869218, 0, 12619776, 16750865, 13487565,
            11184810, 8947848, 2105472, 255, 5263504, 10493984, 16711680, 6307856, 3481616, 10246403, 9482432, 2441253,
            65280, 15263976, 15658734, 15987699}).length][14];
    private static int[] rowBaseColors;
    /**
     * A single base colour blended in 24 steps. drawBackground picks road strip colours from it by
     * slope shade plus distance.
     */
    private static int[][] rowColors = new int[(rowBaseColors = new int[]{10526880}).length][24];
    /**
     * Polygon models for object types 1..10, indexed by obstacle type and null for sprite-drawn
     * types. Each point is {x, y, depth}, and depth 0..4096 places the point between the object's
     * slot and the next one, since drawBackground divides it by 8192.
     */
    private static short[][][] sceneryShapes = {null,
            {{-560, -40, 4096}, {-600, 0, 0}, {-720, 0, 4096}, {560, -40, 4096}, {600, 0, 0}, {720, 0, 4096},
            {-520, -80, 4096}, {-640, -40, 0}, {-560, -40, 4096}, {520, -80, 4096}, {640, -40, 0}, {560, -40, 4096},
            {-500, -100, 4096}, {-640, -80, 0}, {-520, -80, 4096}, {500, -100, 4096}, {640, -80, 0}, {520, -80, 4096},
            {-555, -40, 4096}, {-637, 0, 0}, {555, -40, 4096}, {637, 0, 0}},
            {{-240, -40, 4096}, {-280, 0, 0}, {-400, 0, 4096}, {240, -40, 4096}, {280, 0, 0}, {400, 0, 4096},
            {-200, -80, 4096}, {-320, -40, 0}, {-240, -40, 4096}, {200, -80, 4096}, {320, -40, 0}, {240, -40, 4096},
            {-180, -100, 4096}, {-320, -80, 0}, {-200, -80, 4096}, {180, -100, 4096}, {320, -80, 0}, {200, -80, 4096},
            {-235, -40, 4096}, {-317, 0, 0}, {235, -40, 4096}, {317, 0, 0}},
            {{-240, -40, 4096}, {-280, 0, 0}, {-400, 0, 4096}, {240, -40, 4096}, {280, 0, 0}, {400, 0, 4096},
            {-200, -80, 4096}, {-320, -40, 0}, {-240, -40, 4096}, {200, -80, 4096}, {320, -40, 0}, {240, -40, 4096},
            {-235, -40, 4096}, {-317, 0, 0}, {235, -40, 4096}, {317, 0, 0}},
            {{-80, -40, 4096}, {-120, 0, 0}, {-240, 0, 4096}, {80, -40, 4096}, {120, 0, 0}, {240, 0, 4096},
            {-40, -80, 4096}, {-160, -40, 0}, {-80, -40, 4096}, {40, -80, 4096}, {160, -40, 0}, {80, -40, 4096},
            {-75, -40, 4096}, {-157, 0, 0}, {75, -40, 4096}, {157, 0, 0}},
            {{-240, -40, 4096}, {-280, 0, 0}, {-400, 0, 4096}, {240, -40, 4096}, {280, 0, 0}, {400, 0, 4096},
            {-235, -40, 4096}, {-317, 0, 0}, {235, -40, 4096}, {317, 0, 0}},
            {{-80, -40, 4096}, {-120, 0, 0}, {-240, 0, 4096}, {80, -40, 4096}, {120, 0, 0}, {240, 0, 4096},
            {-75, -40, 4096}, {-157, 0, 0}, {75, -40, 4096}, {157, 0, 0}},
            {{-75, -150, 0}, {-65, 0, 0}, {-75, 0, 0}, {-65, -150, 0}, {-90, -140, 0}, {-75, -140, 0}, {-90, -110, 0},
            {-75, -110, 0}, {-90, -135, 0}, {-90, -105, 0}, {-115, -120, 0}, {75, -150, 0}, {85, 0, 0}, {75, 0, 0},
            {85, -150, 0}, {60, -140, 0}, {75, -140, 0}, {60, -110, 0}, {75, -110, 0}, {60, -135, 0}, {60, -105, 0},
            {35, -120, 0}},
            {{-75, -150, 0}, {-65, 0, 0}, {-75, 0, 0}, {-65, -150, 0}, {-90, -140, 0}, {-75, -140, 0}, {-90, -110, 0},
            {-75, -110, 0}, {-90, -135, 0}, {-90, -105, 0}, {-115, -120, 0}, {75, -150, 0}, {85, 0, 0}, {75, 0, 0},
            {85, -150, 0}, {60, -140, 0}, {75, -140, 0}, {60, -110, 0}, {75, -110, 0}, {60, -135, 0}, {60, -105, 0},
            {35, -120, 0}},
            {{-640, 0, 512}, {-640, 0, -512}, {640, 0, 512}, {640, 0, -512}, {-640, -65, 0}, {-640, -60, 0},
            {-640, -55, 0}, {640, -65, 0}, {640, -60, 0}, {640, -55, 0}, {-620, -55, 0}, {-610, -55, 0}, {-620, 0, 0},
            {-610, 0, 0}, {620, -55, 0}, {610, -55, 0}, {620, 0, 0}, {610, 0, 0}, {-20, -75, 0}, {-20, -45, 0},
            {20, -75, 0}, {20, -45, 0}, {0, -50, 0}, {-15, -70, 0}, {15, -70, 0}},
            {{-640, 0, 512}, {-640, 0, -512}, {640, 0, 512}, {640, 0, -512}, {-640, -20, 0}, {-640, -15, 0},
            {-640, -10, 0}, {640, -20, 0}, {640, -15, 0}, {640, -10, 0}, {-620, -10, 0}, {-610, -10, 0}, {-620, 0, 0},
            {-610, 0, 0}, {620, -10, 0}, {610, -10, 0}, {620, 0, 0}, {610, 0, 0}, {-20, -30, 0}, {-20, 0, 0},
            {20, -30, 0}, {20, 0, 0}, {0, -25, 0}, {-15, -5, 0}, {15, -5, 0}}, null, null, null, null, null, null, null};
    /**
     * Triangle lists for the models above. Each entry holds two lists, and each triangle is
     * {point, point, point, colour row}. drawBackground draws both lists and picks which goes
     * first from the on-screen order of the first two points.
     */
    private static byte[][][][] sceneryPolys = {null,
            {{{12, 1, 0, 19}, {15, 4, 3, 19}},
            {{0, 3, 4, 18}, {0, 1, 4, 18}, {6, 9, 11, 19}, {6, 8, 11, 19}, {12, 15, 17, 20}, {12, 14, 17, 20},
            {0, 1, 19, 11}, {0, 19, 18, 11}, {20, 21, 4, 11}, {20, 4, 3, 11}}},
            {{{12, 1, 0, 19}, {15, 4, 3, 19}},
            {{0, 3, 4, 18}, {0, 1, 4, 18}, {6, 9, 11, 19}, {6, 8, 11, 19}, {12, 15, 17, 20}, {12, 14, 17, 20},
            {0, 1, 19, 2}, {0, 19, 18, 2}, {20, 21, 4, 2}, {20, 4, 3, 2}}},
            {{{0, 1, 3, 19}, {3, 4, 0, 19}},
            {{0, 3, 4, 18}, {0, 1, 4, 18}, {6, 9, 11, 19}, {6, 8, 11, 19}, {0, 1, 13, 8}, {0, 13, 12, 8},
            {14, 15, 4, 8}, {14, 4, 3, 8}}},
            {{{0, 1, 3, 19}, {3, 4, 0, 19}},
            {{0, 3, 4, 18}, {0, 1, 4, 18}, {6, 9, 11, 19}, {6, 8, 11, 19}, {0, 1, 13, 14}, {0, 13, 12, 14},
            {14, 15, 4, 14}, {14, 4, 3, 14}}},
            {{{0, 1, 3, 19}, {3, 4, 0, 19}},
            {{0, 3, 4, 18}, {0, 1, 4, 18}, {0, 1, 7, 17}, {0, 7, 6, 17}, {8, 9, 4, 17}, {9, 4, 3, 17}}},
            {{{0, 1, 3, 19}, {3, 4, 0, 19}},
            {{0, 3, 4, 18}, {0, 1, 4, 18}, {0, 1, 7, 15}, {0, 7, 6, 15}, {7, 9, 4, 15}, {9, 4, 3, 15}}},
            {new byte[0][],
            {{0, 1, 2, 1}, {0, 2, 3, 1}, {4, 5, 6, 11}, {5, 6, 7, 11}, {8, 9, 10, 11}, {11, 12, 13, 1}, {11, 13, 14, 1},
            {15, 16, 17, 11}, {16, 17, 18, 11}, {19, 20, 21, 11}}},
            {new byte[0][],
            {{0, 1, 2, 1}, {0, 2, 3, 1}, {4, 5, 6, 15}, {5, 6, 7, 15}, {8, 9, 10, 15}, {11, 12, 13, 1}, {11, 13, 14, 1},
            {15, 16, 17, 15}, {16, 17, 18, 15}, {19, 20, 21, 15}}},
            {new byte[0][],
            {{0, 1, 2, 6}, {1, 2, 3, 6}, {4, 5, 7, 14}, {5, 7, 8, 14}, {5, 6, 8, 12}, {6, 8, 9, 12}, {10, 11, 12, 12},
            {11, 12, 13, 12}, {14, 15, 16, 12}, {15, 16, 17, 12}, {18, 19, 20, 3}, {19, 20, 21, 3}, {22, 23, 24, 1}}},
            {new byte[0][],
            {{0, 1, 2, 6}, {1, 2, 3, 6}, {4, 5, 7, 14}, {5, 7, 8, 14}, {5, 6, 8, 12}, {6, 8, 9, 12}, {10, 11, 12, 12},
            {11, 12, 13, 12}, {14, 15, 16, 12}, {15, 16, 17, 12}, {18, 19, 20, 3}, {19, 20, 21, 3}, {22, 23, 24, 1}}},
            null, null, null, null, null, null, null};
    /**
     * Roadside scenery models indexed by the topTypes and bottomTypes codes. Each point is {x
     * offset from the road edge, height, depth}; x is mirrored for the right side, and the static
     * block multiplies depth by 8.
     */
    private static short[][][] sceneryPoints = {null, null,
            {{0, -50, 0}, {0, -50, 1024}, {0, -60, 0}, {0, -60, 1024}, {30, 0, 512}, {0, -10, 512}},
            {{0, -50, 0}, {0, -50, 1024}, {0, -60, 0}, {0, -60, 1024}, {30, 0, 0}, {0, -10, 0}, {30, 0, 1024},
            {0, -10, 1024}}, {{0, -50, 0}, {0, -50, 1024}, {0, -60, 0}, {0, -60, 1024}}, null,
            {{-20, -48, 1024}, {-10, -42, 0}, {-10, -42, 1024}, {-10, -33, 0}, {-10, -33, 1024}, {-10, -18, 0},
            {-10, -18, 1024}, {-10, -9, 0}, {-10, -9, 1024}},
            {{-20, -48, 1024}, {-10, -42, 0}, {-10, -42, 1024}, {-10, -33, 0}, {-10, -33, 1024}, {-10, -18, 0},
            {-10, -18, 1024}, {-10, -9, 0}, {-10, -9, 1024}, {-20, -48, 0}},
            {{-250, -200, 320}, {-250, -200, 2368}, {-800, -200, 320}, {-250, 0, 320}, {-250, 0, 2368},
            {-250, -500, 704}, {-200, -200, 320}, {-850, -200, 320}, {-200, -500, 704}, {-850, -500, 704},
            {-220, -200, 2368}, {-850, -200, 2368}, {-200, 0, 128}, {-600, -150, 128}, {-100, -50, 128},
            {-600, -150, 128}, {-250, -150, 960}, {-250, -150, 1216}, {-250, -50, 960}, {-250, -50, 1216},
            {-350, -550, 320}, {-300, -450, 320}, {-360, -550, 320}},
            {{-200, 0, 0}, {-275, 0, 256}, {-150, 0, 512}, {-125, 0, 768}, {-200, 0, 1024}, {-3000, 0, 0},
            {-3000, 0, 1024}}, {{-5000, -5000, 0}, {-5000, -8000, 0}},
            {{30, 0, 128}, {30, 0, 0}, {-50, 0, 0}, {30, -200, 128}, {30, -200, 0}, {-50, -240, 0}, {90, -250, 128},
            {90, -250, 0}, {40, -310, 0}, {0, -300, 128}, {0, -300, 0}, {0, -380, 0}, {650, -300, 128}, {650, -300, 0},
            {640, -380, 0}}, {{-3000, -1152, 1024}, {-3000, 0, 1024}, {-35, 0, 1024}},
            {{-50, 0, 1024}, {-50, 0, 0}, {-3000, -1152, 0}, {-3000, -1152, 1024}, {-75, 0, 768}, {-1200, -476, 0},
            {-1100, -476, 0}, {-1150, -676, 0}, {-1000, -402, 512}, {-900, -402, 512}, {-950, -602, 512}},
            {{-50, 0, 1024}, {-50, 0, 0}, {-3000, -1152, 0}, {-3000, -1152, 1024}},
            {{-50, 0, 1024}, {-50, 0, 0}, {-3000, -1152, 0}, {-3000, -1152, 1024}, {-75, 0, 256}, {-1180, -476, 512},
            {-1100, -476, 512}, {-1140, -626, 512}, {-950, -402, 0}, {-900, -402, 0}, {-925, -502, 0}},
            {{-50, 0, 1024}, {-50, 0, 0}, {-3000, -1152, 0}, {-3000, -1152, 1024}, {-35, 0, 512}, {-960, -402, 0},
            {-900, -402, 0}, {-930, -602, 0}, {-800, -322, 256}, {-700, -322, 256}, {-750, -522, 256}},
            {{-30, -80, 512}, {0, 0, 512}, {-25, -410, 512}, {-5, -80, 512}, {-5, -80, 512}, {-10, -410, 512},
            {-85, -330, 512}, {-85, -410, 512}, {55, -330, 512}, {-85, -390, 512}, {55, -390, 512}, {-85, -410, 0},
            {55, -360, 0}, {55, -405, 512}, {55, -385, 512}, {-85, -410, 1024}, {55, -360, 1024}, {-110, -330, 512},
            {-60, -300, 512}, {30, -330, 512}, {80, -300, 512}},
            {{-30, -80, 0}, {0, 0, 0}, {-25, -310, 0}, {-5, -80, 0}, {-5, -80, 0}, {-10, -310, 0}, {0, 0, 0},
            {-85, -310, 0}, {55, -310, 0}, {-85, -290, 0}, {55, -290, 0}, {55, -305, 0}, {55, -285, 0}}};
    /**
     * Drawing parts per scenery code. The first byte is the part kind (0 line, 1 filled rectangle,
     * 2 triangle, 3 one-pixel vertical bar), then come point indices and lastly a colour row.
     * Index 0 is the far road edge, 1 the near edge, and n+2 is sceneryPoints entry n.
     */
    private static byte[][][] shapeDefs;
    /**
     * Scratch buffer of projected screen points shared by both scenery painters. The largest model
     * needs 25 entries.
     */
    private static int[][] projectedPoints;
    static int riderCount;
    static Rider[] riders;
    /**
     * Sprite size level for each 1024-unit depth step from depth 4096. It is built once by
     * buildScaleTable and indexed by the fog value of distant objects.
     */
    private static int[] scaleLevels;
    /**
     * Size thresholds, in thousandths of the on-screen width at depth 4096, below which each next
     * sprite level starts.
     */
    private static short[] scaleRatios;
    static int[][] featureDefs;
    static int[] pickupCounts;
    static int[] pickupTimers;
    static boolean respawning;
    /**
     * Per obstacle type: sprite id (-1 means drawn as a polygon model), collision half-width and
     * collision height.
     */
    private static short[] obstacleSpriteIds;
    private static short[] obstacleWidths;
    private static short[] obstacleHeights;
    /**
     * Height change applied at each of the ten hop steps of a crate. The values sum to zero, so a
     * hop ends at the height it started.
     */
    private static short[] jumpOffsets;
    /**
     * Indexed by a crate's hop state in obstacleDefs field 6. States 2 and 3 hop with drift +10 or
     * -10 and their own draw flag, and states 0 and 1 rest.
     */
    private static int[] hopMirrorFlags;
    private static int[] hopDriftX;
    /**
     * First sprite per pickup subtype; the scale level is added to it.
     */
    private static short[] pickupSpriteBases;
    /**
     * Collision half-width and height per subtype, used only for type 0 objects.
     */
    private static short[] obstacleRadiiX;
    private static short[] obstacleRadiiY;
    /**
     * One row per placed object: type, subtype, track position, lateral percent, owning challenge,
     * height above the road, and two runtime fields (hop or fall state and step). enterState
     * zeroes the two runtime fields.
     */
    private static int[][] obstacleDefs;
    /**
     * Next definition the generator waits to place. It wraps to 0 after the last one.
     */
    private static int nextObjectIndex;
    /**
     * Ring of up to 20 placed objects. generateSegments stores each new object one slot before the
     * previous one, so reading forward from objectCursor runs from the farthest object to the
     * nearest.
     */
    private static int[] activeObjectIds;
    private static int[] activeObjectDistances;
    private static int[] activeObjectOffsets;
    private static int[] activeObjectHeights;
    private static byte[] activeObjectChallenges;
    private static boolean[] activeObjectDone;
    /**
     * Slot of the newest, farthest placed object.
     */
    private static int objectCursor;
    /**
     * Shared ring cursor. Both checkCollisions and drawBackground restart it from objectCursor.
     */
    private static int scanIndex;
    /**
     * Points awarded per trick index when showTrickMessage is asked to award them.
     */
    static final int[] scoreValues;
    private static int[] trickGroupTextIds;
    private static int digitHeight;
    private static String[] trickMessages;
    private static int comboPoints;
    private static int scoreDisplay;
    private static int comboMultiplier;
    static int comboCount;
    static boolean scorePopupShown;
    static boolean trickEnded;
    private static long lastTimeMillis;
    private static int score;
    /**
     * Challenges per track, parsed by loadResources: type code index, goal code index, then
     * parameters. Parameter [2] is the time in seconds, [3] the start position (already multiplied
     * by 8192), [4] the target and [5] an extra value.
     */
    static int[][][] courseData;
    /**
     * Best result per track and challenge. What it measures depends on the challenge type, as
     * recorded on entering state 105.
     */
    static int[][] bestScores;
    static int[] bestRoundScores;
    static int[] roundTargets;
    static byte[] levelFlags;
    /**
     * Three score bands per track: the round target, target+10000 and target+20000.
     * thresholdResults holds the band reached as 0..2, or -1 before any.
     */
    static int[][] targetThresholds;
    static int[][] thresholdResults;
    /**
     * Challenges already won, per track and challenge. A first win shows the unlock message, and a
     * repeat offer shows a yes/no choice.
     */
    static boolean[][] courseCleared;
    /**
     * Challenge offered at a start line and the challenge being played. Both use -1 for none.
     */
    static int offeredChallenge;
    static int activeChallenge;
    /**
     * courseData row of the active challenge. courseType caches its first element.
     */
    private static int[] courseEntry;
    static int courseType;
    /**
     * Remaining challenge time in frames, starting at seconds*30. updateRace lowers it by the
     * frame step, and pickups of types 7 and 8 add 60.
     */
    private static int timer;
    private static int progress;
    private static int hitCount;
    private static int doubleCount;
    private static int pickupCount;
    private static int gateCount;
    private static int crateCount;
    private static int targetScore;
    private static int targetPickups;
    private static int targetDoubles;
    private static int gateLimit;
    private static int targetHits;
    private static int targetCrates;
    /**
     * Set of trick indices, one bit per trick, whose points count toward a trick-group challenge
     * (course type 1).
     */
    private static int trickGroupMask;
    private static int trickGroupTextId;
    private static int trickGroupPoints;
    static int[] freeRideBests;
    /**
     * Failure message chosen on failing a challenge. enterState shows text 339 plus this value.
     */
    private static int pendingMessageKind;
    /**
     * Bit sets of trick indices per trick group. Mask 16, for example, keeps only trick 4.
     */
    private static int[] trickGroupMasks;
    /**
     * Race mode. In mode 0 the round uses challenges, targets and the score bar, and mode 1 is a
     * free ride judged only by score.
     */
    static int gameMode;
    static int modeOption;
    private static short[] resumeItemIds;
    private static short[] soundItemIds;
    private static short[] vibrationItemIds;
    private static short[] backItemIds;
    private static short[] quitChallengeItemIds;
    private static short[] statsItemIds;
    /**
     * Row of each pause-menu item, or -1 when the item is not in the menu this time.
     */
    private static int resumeIndex;
    private static int soundToggleIndex;
    private static int vibrationToggleIndex;
    private static int backIndex;
    private static int quitChallengeIndex;
    private static int statsIndex;
    private static int panelHeight;
    private static int panelY;
    private static short[][] menuRowIds;
    private static int markerHeight;
    private static int markerWidth;
    private static int flagWidth;
    private static int flagHeight;
    private static int barWidth;
    private static int barHeight;
    private static int barX;
    private static int roundScore;
    private static int savedRoundScore;
    private static final int scoreBarY;
    private static final int scoreDigitWidth;
    /**
     * Slide-in offsets for the HUD, set by startChallenge and shrunk on every drawStatus call
     * until they reach zero.
     */
    private static int timerSlideOffset;
    private static int sideSlideOffset;
    private static int topSlideOffset;
    private static int halfLineHeight;
    private static int unlockLineCount;
    private static int unlockTextHeight;
    static int unlockProgress;
    static int highestTrack;
    private static short[] messageIds;
    private static boolean chooseLeft;
    private static int panelHeightBase;
    private static int panelTopY;
    private static int previousFreeRideBest;
    private static int introLineCount;
    private static int topRowHeight;
    private static int bottomRowHeight;
    private static int rowsHeight;
    private static int rowsOffsetY;
    private static int resultsPanelHeight;
    private static int panelTopOffset;
    /**
     * Shows a "+2" popup for about ten frames after a hit in course type 2.
     */
    private static boolean showPlusTwo;
    private static int plusTwoStart;
    private static boolean messageWrapped;
    /**
     * Blocks the challenge offer from taking input again after a choice. updateRace clears it once
     * the rider is not respawning.
     */
    static boolean advanceLocked;
    /**
     * A pointer went down inside a choice region. The choice is confirmed on the later frame when
     * the pointer is released.
     */
    private static boolean tapPending;
    /**
     * Width in pixels of the visible part of the loading bar fill. The loading screen accepts
     * input once it reaches 10.
     */
    static int loadBarProgress;
    /**
     * Screen row 27 pixels above the projected horizon. The ground band is drawn at it and the
     * hills 27 pixels above it.
     */
    private static int groundY;
    static final int[] menuColors;
    private static char[] challengeTypeCodes;
    private static int[] challengeParamCounts;
    private static char[] challengeGoalCodes;
    private static int[] tintColors;

    static {
        // depth values of the scenery points are stored in 1/8 units
        for (int shape = 0; shape < sceneryPoints.length; shape++) {
            if (sceneryPoints[shape] != null) {
                for (int point = 0; point < sceneryPoints[shape].length; point++) {
                    sceneryPoints[shape][point][2] <<= 3;
                }
            }
        }
        // Parts for each roadside scenery code, in the layout described at the field. Codes
        // without scenery are null, and code 11 has an empty part list.
        shapeDefs = new byte[][][]{null, null,
                {{2, 2, 3, 1, 17}, {2, 3, 1, 0, 17}, {3, 4, 1, 16}, {3, 5, 0, 16}, {2, 6, 7, 0, 0}, {2, 6, 7, 1, 0}},
                {{2, 2, 3, 1, 17}, {2, 3, 1, 0, 17}, {3, 4, 1, 16}, {3, 5, 0, 16}, {2, 6, 7, 0, 0}, {2, 8, 9, 1, 0}},
                {{2, 2, 3, 1, 17}, {2, 3, 1, 0, 17}, {3, 4, 1, 16}, {3, 5, 0, 16}}, null,
                {{1, 2, 0, 7}, {2, 3, 4, 5, 9}, {2, 4, 5, 6, 9}, {2, 7, 8, 9, 9}, {2, 8, 9, 10, 9}},
                {{1, 2, 0, 7}, {1, 11, 1, 7}, {2, 3, 4, 5, 9}, {2, 4, 5, 6, 9}, {2, 7, 8, 9, 9}, {2, 8, 9, 10, 9}},
                {{2, 10, 11, 12, 6}, {2, 11, 12, 13, 6}, {2, 2, 3, 5, 12}, {2, 3, 5, 6, 12}, {2, 7, 2, 3, 12},
                {1, 4, 5, 13}, {2, 8, 9, 11, 0}, {2, 8, 10, 11, 0}, {2, 18, 19, 20, 7}, {2, 19, 20, 21, 7},
                {1, 22, 23, 13}, {1, 23, 24, 13}},
                {{2, 2, 3, 4, 15}, {2, 2, 4, 5, 15}, {2, 5, 6, 8, 15}, {2, 8, 5, 7, 15}, {2, 7, 5, 2, 15}},
                new byte[0][],
                {{2, 3, 6, 7, 14}, {2, 3, 4, 7, 14}, {2, 2, 3, 6, 12}, {2, 2, 5, 6, 12}, {2, 6, 7, 8, 14},
                {2, 6, 14, 15, 12}, {2, 6, 7, 14, 12}, {2, 6, 7, 16, 14}, {2, 6, 15, 16, 14}, {2, 5, 6, 15, 12}},
                {{2, 4, 2, 3, 6}},
                {{2, 2, 5, 6, 5}, {2, 4, 5, 6, 0}, {2, 4, 3, 6, 4}, {2, 7, 8, 9, 16}, {2, 10, 11, 12, 16}},
                {{2, 2, 3, 4, 0}, {2, 2, 4, 5, 0}},
                {{2, 2, 5, 6, 5}, {2, 4, 5, 6, 0}, {2, 4, 3, 6, 4}, {2, 7, 8, 9, 16}, {2, 10, 11, 12, 16}},
                {{2, 2, 5, 6, 4}, {2, 4, 5, 6, 0}, {2, 4, 3, 6, 5}, {2, 7, 8, 9, 16}, {2, 10, 11, 12, 16}},
                {{1, 4, 5, 12}, {1, 7, 5, 14}, {1, 2, 3, 6}, {1, 6, 3, 5}, {0, 18, 14, 1}}, null};
        // Large enough for the biggest model, which needs 25 projected points.
        projectedPoints = new int[40][2];
        riderCount = 1;
        riders = new Rider[3];
        // Twelve levels. buildScaleTable moves up one level each time the width ratio falls to or
        // below the next entry.
        scaleRatios = new short[]{1000, 900, 765, 650, 520, 416, 312, 234, 163, 114, 80, 56};
        pickupCounts = new int[4];
        pickupTimers = new int[4];
        obstacleSpriteIds = new short[]{-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 213, 225, 275, 287};
        obstacleWidths = new short[]{20, 650, 330, 330, 170, 330, 170, 75, 75, 1280, 1280, 40, 40, 22, 44};
        obstacleHeights = new short[]{1, 1, 1, 1, 1, 1, 1, 150, 150, 50, 50, 50, 50, 50, 50};
        // Ten steps that sum to zero. drawBackground compares the step index with half this length
        // to pick the crate's mid-hop frame.
        jumpOffsets = new short[]{14, 8, 4, 2, 1, -1, -2, -4, -8, -14};
        hopMirrorFlags = new int[]{0, 2, 0, 2};
        hopDriftX = new int[]{10, -10, 10, -10};
        pickupSpriteBases = new short[]{189, 177, 177, 201};
        obstacleRadiiX = new short[]{44, 20, 20, 88};
        obstacleRadiiY = new short[]{27, 10, 10, 1};
        activeObjectIds = new int[20];
        activeObjectDistances = new int[20];
        activeObjectOffsets = new int[20];
        activeObjectHeights = new int[20];
        activeObjectChallenges = new byte[20];
        activeObjectDone = new boolean[20];
        // Points per trick index. Trick 14 is always turned into 9 before the lookup.
        scoreValues = new int[]{25, 34, 36, 38, 40, 500, 1000, 1500, 2000, 2500, 501, 1001, 1501, 2001, 2501, 1000, 2000,
                3000, 1001, 2001, 3001, 15, 25, 3001, 1200};
        trickGroupTextIds = new int[]{56, 77, 78, 79, 73, 75};
        digitHeight = SpriteSheet.frames[334][4];
        trickMessages = new String[2];
        bestRoundScores = new int[6];
        roundTargets = new int[6];
        levelFlags = new byte[6];
        targetThresholds = new int[6][3];
        thresholdResults = new int[6][1];
        freeRideBests = new int[6];
        // Bit sets per trick group. 32736, for example, covers tricks 5 through 14, and
        // courseEntry[5] picks the group.
        trickGroupMasks = new int[]{16, 32736, 2064384, 12582912, 2097152, 8388608};
        resumeItemIds = new short[]{321};
        soundItemIds = new short[]{47, 46};
        vibrationItemIds = new short[]{44, 45};
        backItemIds = new short[]{322};
        quitChallengeItemIds = new short[]{372};
        statsItemIds = new short[]{128};
        menuRowIds = new short[][]{{323}, {322}};
        markerHeight = SpriteSheet.frames[348][4];
        // Marker and flag sizes are the sprite frame size enlarged by half; the bar is narrowed by
        // a third and takes a quarter of its height.
        markerWidth = SpriteSheet.frames[348][3] + SpriteSheet.frames[348][3] / 2;
        flagWidth = SpriteSheet.frames[349][3];
        flagHeight = SpriteSheet.frames[349][4] + SpriteSheet.frames[349][4] / 2;
        barWidth = SpriteSheet.frames[352][3] - SpriteSheet.frames[352][3] / 3;
        barHeight = SpriteSheet.frames[352][4] >> 2;
        // Centres the bar on the 176-pixel screen; a width of 120 gives x 28.
        barX = 176 - barWidth >> 1;
        scoreBarY = 0 + TextRenderer.maxAdvances[0] + 6;
        scoreDigitWidth = TextRenderer.textWidth(0, ".00000", 0);
        halfLineHeight = TextRenderer.maxAdvances[1] >> 1;
        messageIds = new short[1];
        chooseLeft = false;
        panelHeightBase = 52 + (TextRenderer.maxAdvances[0] << 1) + (TextRenderer.maxAdvances[1] << 1);
        // Centres the free-ride result panel vertically on the 220-pixel screen.
        panelTopY = (220 - panelHeightBase) / 2;
        // Each results row is as tall as its text, or the trophy sprite plus 6, whichever is
        // larger. The lower row holds four text lines.
        topRowHeight = Math.max(TextRenderer.maxAdvances[1], SpriteSheet.frames[49][4] + 6);
        bottomRowHeight = Math.max(TextRenderer.maxAdvances[1] << 2, SpriteSheet.frames[49][4] + 6);
        rowsHeight = topRowHeight + bottomRowHeight;
        // Y of the first lower-row text line: the top row height plus half of the space left over
        // in the lower row.
        rowsOffsetY = topRowHeight + (bottomRowHeight - (TextRenderer.maxAdvances[1] << 2) >> 1);
        resultsPanelHeight = rowsHeight + TextRenderer.maxAdvances[0] + 26;
        // Centres the round results panel vertically.
        panelTopOffset = 220 - resultsPanelHeight >> 1;
        showPlusTwo = false;
        plusTwoStart = 0;
        messageWrapped = false;
        advanceLocked = false;
        tapPending = false;
        loadBarProgress = 0;
        menuColors = new int[]{13421772, 14540253, 15658734};
        challengeTypeCodes = new char[]{'Q', 'C', 'H', 'S', 'L', 'F', 'V', 'I', 'P', 'Y', 'B'};
        // Number of numeric parameters per challenge type, in the order of challengeTypeCodes.
        // courseData rows get two more slots for the type and goal.
        challengeParamCounts = new int[]{4, 4, 3, 3, 4, 3, 3, 3, 3, 3, 3, 4, 3};
        challengeGoalCodes = new char[]{'P', 'T', 'S', 'N'};
        tintColors = new int[]{6711005, 0, 16750848};
    }

    /**
     * Runs once when GameState enters a race state. It loads data, resets counters, lays out menus
     * or dialogs and sets the soft key labels, and states that break out of the switch share the
     * soft key pair set at its end.
     */
    static void enterState() {
        switch (GameState.state) {
            case 100: {
                SettingsStore.loadTexts((byte) 2);
                DataInputStream stream = null;
                InputStream input = null;
                try {
                    // Opens the track resource, for example "trk_0" for the first track.
                    input = RadikalSnowboard.instance.getClass()
                            .getResourceAsStream(new StringBuffer().append(trackPrefix).append("_").append(trackIndex).toString());
                    (stream = new DataInputStream(input)).readInt();
                    // The segment count is a short, and each segment record is six ints and two
                    // shorts.
                    segmentStartX = new int[segmentCount = stream.readShort()];
                    segmentLength = new int[segmentCount];
                    segmentCurve = new int[segmentCount];
                    segmentZRate = new int[segmentCount];
                    segmentZMin = new int[segmentCount];
                    segmentZMax = new int[segmentCount];
                    segmentPoints = new short[segmentCount][2];
                    for (int seg = 0; seg < segmentCount; seg++) {
                        segmentStartX[seg] = stream.readInt();
                        segmentLength[seg] = stream.readInt();
                        segmentCurve[seg] = stream.readInt();
                        segmentZRate[seg] = stream.readInt();
                        segmentZMin[seg] = stream.readInt();
                        segmentZMax[seg] = stream.readInt();
                        segmentPoints[seg][0] = stream.readShort();
                        segmentPoints[seg][1] = stream.readShort();
                    }
                    short objectTotal;
                    // Each object stores six ints. The two runtime fields start at zero and are
                    // later changed by the crate and falling-target animations.
                    obstacleDefs = new int[objectTotal = stream.readShort()][8];
                    for (int obj = 0; obj < objectTotal; obj++) {
                        for (int field = 0; field < 8; field++) {
                            if (field < 6) {
                                obstacleDefs[obj][field] = stream.readInt();
                            } else {
                                obstacleDefs[obj][field] = 0;
                            }
                        }
                    }
                    short featureTotal;
                    // Each feature is nine ints: start, length, start and end x, start and end
                    // height, width, one more value, and kind.
                    featureDefs = new int[featureTotal = stream.readShort()][9];
                    for (int feature = 0; feature < featureTotal; feature++) {
                        for (int field = 0; field < 9; field++) {
                            featureDefs[feature][field] = stream.readInt();
                        }
                    }
                } catch (Exception exception) {}
                // Closing errors are ignored, including the case where the stream was never
                // opened.
                try {
                    stream.close();
                    input.close();
                } catch (Exception exception) {}
                // Tile widths come from the loaded images, with fixed fallbacks so the tile loops
                // still advance when images are missing.
                tileWidth = 176;
                if (SpriteSheet.images[14 + trackPalette[trackIndex]] != null) {
                    tileWidth = SpriteSheet.images[14 + trackPalette[trackIndex]].getWidth();
                }
                if (SpriteSheet.images[40 + trackLayout[trackIndex]] != null) {
                    tileSpacing = SpriteSheet.images[40 + trackLayout[trackIndex]].getWidth();
                } else if (SpriteSheet.images[40] != null) {
                    tileSpacing = SpriteSheet.images[40].getWidth();
                } else {
                    tileSpacing = 50;
                }
                // Restarts the parallax scroll with its full headroom.
                scrollOffset = 1073741823;
                scorePopupShown = false;
                activeChallenge = -1;
                roundScore = 0;
                horizonY = 110;
                tiltTarget = 0;
                tiltCurrent = 0;
                respawning = false;
                for (int i = 0; i < 4; i++) {
                    pickupCounts[i] = 0;
                    pickupTimers[i] = 0;
                }
                currentSegment = 0;
                trackLength = 0;
                // trackLength must be known before the ring is generated, since slot positions and
                // challenge zones wrap by it.
                for (int seg = 0; seg < segmentCount; seg++) {
                    trackLength += segmentLength[seg];
                }
                // The camera starts 2000 units into the second copy of the track's coordinates,
                // which keeps positions at or above trackLength.
                trackPosition = trackLength + 2000;
                trackOffset = 0;
                for (int i = 0; i < activeObjectIds.length; i++) {
                    activeObjectIds[i] = 0;
                }
                for (int i = 0; i < activeObjectDistances.length; i++) {
                    activeObjectDistances[i] = 0;
                }
                // Empties the object ring. The cursor stays on slot 19 with distance 0, so the
                // first object lands in slot 18 and forward scans stop on the zeroed slots.
                objectCursor = 19;
                activeObjectDistances[objectCursor] = 0;
                nextObjectIndex = 0;
                score = 0;
                riderCount = 1;
                for (int i = 0; i < riderCount; i++) {
                    riders[i].reset(0);
                }
                // Colour tables are rebuilt on every entry because the tint depends on the current
                // track's palette.
                buildColorTables();
                // The scale table is built only the first time. tiltCurrent was just reset, so its
                // projections carry no tilt.
                if (scaleLevels == null) {
                    buildScaleTable();
                }
                // Rebuilds the ring from the start of the track before the first frame of play is
                // drawn.
                generateSegments(true);
                GameState.setState(102);
                // The combo is cleared after the state change, so no points from the previous run
                // carry over.
                resetCombo(true);
                SoundPlayer.play((byte) (1 + ScreenController.selectedTrack), true, 0);
                GameState.setFrameDelay(30);
                Controls.softKeyLeft = 0;
                Controls.softKeyRight = 5;
                return;
            }
            case 102:
                Controls.softKeyLeft = 0;
                Controls.softKeyRight = 5;
                return;
            case 103: {
                // Any running combo is banked before the offer. savedRoundScore lets
                // startChallenge restore the round score afterwards.
                bankScore(true);
                // The description text is 352 plus the challenge type, wrapped to 165 pixels for
                // drawing.
                messageIds[0] = (short) (352 + courseData[trackIndex][offeredChallenge][0]);
                chooseLeft = true;
                TextRenderer.wrapLines(messageIds, GameState.texts, 165, 1, -1);
                savedRoundScore = roundScore;
                break;
            }
            case 104: {
                messageIds[0] = (short) (339 + pendingMessageKind);
                chooseLeft = true;
                TextRenderer.wrapLines(messageIds, GameState.texts, 165, 1, -1);
                break;
            }
            case 105: {
                switch (courseType) {
                    case 0:
                    case 6:
                    case 7:
                        // Records the best result using the measure of the challenge type: score
                        // for 0, 6 and 7, trick-group progress for 1, hits for 2, pickups for 3
                        // and 4, crates for 5, and doubles for 8.
                        if (score > bestScores[trackIndex][activeChallenge]) {
                            bestScores[trackIndex][activeChallenge] = score;
                        }
                        break;
                    case 1:
                        if (progress > bestScores[trackIndex][activeChallenge]) {
                            bestScores[trackIndex][activeChallenge] = progress;
                        }
                        break;
                    case 2:
                        if (hitCount > bestScores[trackIndex][activeChallenge]) {
                            bestScores[trackIndex][activeChallenge] = hitCount;
                        }
                        break;
                    case 3:
                    case 4:
                        if (pickupCount > bestScores[trackIndex][activeChallenge]) {
                            bestScores[trackIndex][activeChallenge] = pickupCount;
                        }
                        break;
                    case 5:
                        if (crateCount > bestScores[trackIndex][activeChallenge]) {
                            bestScores[trackIndex][activeChallenge] = crateCount;
                        }
                        break;
                    case 8:
                        if (doubleCount > bestScores[trackIndex][activeChallenge]) {
                            bestScores[trackIndex][activeChallenge] = doubleCount;
                        }
                        break;
                    default:
                        break;
                }
                Controls.softKeyLeft = 1;
                Controls.softKeyRight = 0;
                return;
            }
            case 106: {
                resumeIndex = -1;
                statsIndex = -1;
                quitChallengeIndex = -1;
                soundToggleIndex = -1;
                vibrationToggleIndex = -1;
                backIndex = -1;
                // Resume, stats, sound and back are always present. The quit-challenge row is
                // added only during a challenge in mode 0, and the vibration row only when the
                // device supports it.
                int itemCount = 3;
                if (gameMode == 0 && activeChallenge != -1) {
                    itemCount++;
                }
                if (Controls.vibrationSupported) {
                    itemCount++;
                }
                itemCount++;
                int row = 0;
                short[][] items = new short[itemCount][];
                // Rows are assigned in display order, and the index fields record where each
                // optional row ended up.
                resumeIndex = 0;
                items[0] = resumeItemIds;
                row++;
                if (gameMode == 0 && activeChallenge != -1) {
                    quitChallengeIndex = 1;
                    items[1] = quitChallengeItemIds;
                    row++;
                }
                statsIndex = row;
                items[row] = statsItemIds;
                row++;
                soundToggleIndex = row;
                items[row] = soundItemIds;
                row++;
                if (Controls.vibrationSupported) {
                    vibrationToggleIndex = row;
                    items[row] = vibrationItemIds;
                    row++;
                }
                backIndex = row;
                items[row] = backItemIds;
                Menu.init(GameState.texts, items, (short) -1, (short) 66, (short) 55, 0, itemCount, 3, 0, 0, 0, 0,
                        TextRenderer.maxAdvances[0]);
                // The sound toggle shows option 1 while sound is enabled.
                Menu.setOption(soundToggleIndex, SoundPlayer.enabled ? 1 : 0);
                if (Controls.vibrationSupported) {
                    // The vibration option is inverted: option 0 means vibration is on, matching
                    // the != 1 test in updateState.
                    Menu.setOption(vibrationToggleIndex, Controls.vibrationOn ? 0 : 1);
                }
                Controls.softKeyLeft = 1;
                Controls.softKeyRight = 2;
                return;
            }
            case 107:
                ScreenController.initChoiceDialog(110, 371, 0, 1, true, false);
                Controls.softKeyLeft = 1;
                Controls.softKeyRight = 2;
                return;
            case 111:
                ScreenController.initChoiceDialog(110, 370, 0, 1, true, false);
                Controls.softKeyLeft = 1;
                Controls.softKeyRight = 2;
                return;
            case 112: {
                // Unlock message for the goal kind of the challenge just won, wrapped to 165
                // pixels. Its height adds a title line and half a line.
                messageIds[0] = (short) (366 + courseEntry[1]);
                unlockLineCount = TextRenderer.wrapLines(messageIds, GameState.texts, 165, 1, -1);
                unlockTextHeight = TextRenderer.maxAdvances[0] + halfLineHeight
                        + unlockLineCount * TextRenderer.maxAdvances[1];
                // Goal kind 1 also shows a stat label line in render, so the text block grows by
                // one line.
                if (courseEntry[1] == 1) {
                    unlockTextHeight += TextRenderer.maxAdvances[1];
                }
                switch (courseEntry[1]) {
                    case 1:
                        // Counts goal-kind-1 wins up to 5. The stats screen shows this as
                        // unlockProgress*100/5 percent.
                        if (unlockProgress < 5) {
                            unlockProgress++;
                        }
                        break;
                    default:
                        break;
                }
                Controls.softKeyLeft = 1;
                Controls.softKeyRight = 0;
                return;
            }
            case 113:
                ScreenController.initTextList(22, 37, 132, 146, 0, 1);
                ScreenController.fillStatsList();
                Controls.softKeyLeft = 0;
                Controls.softKeyRight = 2;
                return;
            case 115:
                // Keeps the best round score for the track before both settings records are saved.
                if (roundScore > bestRoundScores[trackIndex]) {
                    bestRoundScores[trackIndex] = roundScore;
                }
                SettingsStore.save(0);
                SettingsStore.save(1);
                SoundPlayer.stop();
                SoundPlayer.play((byte) 7, false, 0);
                break;
            case 116:
                // Keeps the old best before it is overwritten, so the results screen can show it
                // and compare the new score with it.
                previousFreeRideBest = freeRideBests[trackIndex];
                if (score > freeRideBests[trackIndex]) {
                    freeRideBests[trackIndex] = score;
                }
                SettingsStore.save(0);
                SettingsStore.save(1);
                break;
            case 117:
                Controls.softKeyLeft = 0;
                Controls.softKeyRight = 0;
                // Each of the four power-ups starts the race with a count of one.
                powerupCounts[0] = 1;
                powerupCounts[1] = 1;
                powerupCounts[2] = 1;
                powerupCounts[3] = 1;
                // The first batch loads only images 6 and 7, which the loading screen draws. The
                // second batch loads everything the race needs, repeating those two.
                SpriteSheet.beginLoad();
                SpriteSheet.load(6);
                SpriteSheet.load(7);
                SpriteSheet.finishLoad();
                SpriteSheet.beginLoad();
                SpriteSheet.load(6);
                SpriteSheet.load(7);
                SpriteSheet.load(14 + trackPalette[trackIndex]);
                SpriteSheet.load(40 + trackLayout[trackIndex]);
                SpriteSheet.load(40);
                riders[0] = null;
                riders[0] = new Rider();
                riders[0].character = ScreenController.savedChoice;
                // Marks the chosen rider's first two sprite images as required, then loads its
                // three images.
                SpriteSheet.required[Rider.spriteBases[riders[0].character]] = 1;
                SpriteSheet.required[Rider.spriteBases[riders[0].character] + 1] = 1;
                SpriteSheet.load(Rider.spriteBases[riders[0].character]);
                SpriteSheet.load(Rider.spriteBases[riders[0].character] + 1);
                SpriteSheet.load(Rider.spriteBases[riders[0].character] + 2);
                SpriteSheet.load(33);
                SpriteSheet.load(34);
                SpriteSheet.load(43);
                SpriteSheet.load(53);
                SpriteSheet.load(31);
                SpriteSheet.load(19);
                SpriteSheet.load(32);
                // Loads extra sprites only for challenge types present on this track: 8, 5, 7 and
                // 2 each bring their own images.
                for (int challenge = 0; challenge < courseData[trackIndex].length; challenge++) {
                    if (courseData[trackIndex][challenge][0] == 8) {
                        SpriteSheet.load(38);
                    } else if (courseData[trackIndex][challenge][0] == 5) {
                        SpriteSheet.load(30);
                    } else if (courseData[trackIndex][challenge][0] == 7) {
                        SpriteSheet.load(36);
                        SpriteSheet.load(37);
                    } else if (courseData[trackIndex][challenge][0] == 2) {
                        SpriteSheet.load(35);
                    }
                }
                SpriteSheet.load(8);
                SpriteSheet.load(60);
                // Picks one of five hint texts (108..112) once per loading screen. messageWrapped
                // stops it being chosen again on later entries.
                if (!messageWrapped) {
                    int hint = Controls.randomInt(5);
                    messageIds[0] = (short) (hint + 108);
                    introLineCount = TextRenderer.wrapLines(messageIds, GameState.texts, 165, 1, -1);
                    messageWrapped = true;
                }
                GameState.loadingPending = false;
                SpriteSheet.finishLoad();
                return;
            case 118:
                Menu.init(GameState.texts, menuRowIds, (short) -1, (short) 88, (short) 123, 0, menuRowIds.length, 17, 1, 0,
                        0, 1, TextRenderer.maxAdvances[0]);
                // The panel holds the menu rows, a title line and two 13-pixel margins top and
                // bottom. panelY centres it, and the menu starts below the title.
                panelHeight = Menu.rowCount * TextRenderer.maxAdvances[1] + 26 + (13 + TextRenderer.maxAdvances[0]);
                Menu.topY = (short) ((panelY = 220 - panelHeight >> 1) + 13 + TextRenderer.maxAdvances[0] + 13);
                break;
            case 120:
                break;
            default:
                return;
        }
        // States that break out of the switch (103, 104, 115, 116, 118 and 120) share this soft
        // key pair.
        Controls.softKeyLeft = 1;
        Controls.softKeyRight = 0;
    }

    /**
     * Called every frame. It handles input for the current race state, usually after a updateRace
     * call that keeps the scene alive, and then projects the player rider to the screen for
     * drawing.
     */
    static void updateState() {
        switch (GameState.state) {
            case 103:
                updateRace();
                // Input is ignored while advanceLocked is set, so the choice that started play
                // cannot trigger a second time.
                if (!advanceLocked) {
                    int confirm = 0;
                    // A challenge already won offers a yes/no choice by tapping the left or right
                    // half, or the corner button. A new challenge is accepted by tapping anywhere
                    // below the title.
                    if (courseCleared[trackIndex][offeredChallenge]) {
                        if (Controls.pointerIn(0, 110, 88, 193, false, true)) {
                            chooseLeft = true;
                            tapPending = true;
                        } else if (Controls.pointerIn(88, 110, 176, 193, false, true)) {
                            chooseLeft = false;
                            tapPending = true;
                        } else if (Controls.pointerIn(0, 193, 29, 220, false, true)) {
                            tapPending = true;
                        }
                        // Confirmation happens on release, and only if the pointer is still inside
                        // the choice band or the corner button.
                        if (tapPending && Controls.pointerDown == 0) {
                            if (Controls.pointerY > 110 && Controls.pointerY < 193) {
                                confirm = 1;
                            } else if (Controls.pointerY > 193 && Controls.pointerX < 29) {
                                confirm = 1;
                            }
                            tapPending = false;
                        }
                    } else {
                        if (Controls.pointerIn(0, 27, 176, 220, false, true)) {
                            tapPending = true;
                        }
                        if (tapPending && Controls.pointerDown == 0) {
                            confirm = 1;
                            tapPending = false;
                            chooseLeft = true;
                        }
                    }
                    // Any of the first four keys only flips the highlighted choice. Any of the
                    // next three keys, or a confirmed tap, acts on it.
                    if (!Controls.keyPressed((byte) 2, true) && !Controls.keyPressed((byte) 14, true)
                            && !Controls.keyPressed((byte) 16, true) && !Controls.keyPressed((byte) 3, true)) {
                        if (!Controls.keyPressed((byte) 4, true) && !Controls.keyPressed((byte) 15, true)
                                && !Controls.keyPressed((byte) 5, true) && confirm == 0) {
                            break;
                        }
                        // On yes, the challenge starts here without moving the track, because
                        // startChallenge skips resetTrack in state 103. The rider is then put on
                        // the current ground height.
                        if (chooseLeft) {
                            startChallenge(offeredChallenge, false);
                            riders[0].farSegment = farSegment;
                            riders[0].nearSegment = nearSegment;
                            riders[0].groundHeight = riders[0].previousHeight = roadZs[riders[0].nearSegment];
                            riders[0].height = riders[0].previousHeight = riders[0].groundHeight;
                        } else {
                            activeChallenge = -1;
                        }
                        GameState.setState(102);
                        // Locks input until updateRace clears the lock on a later frame.
                        advanceLocked = true;
                        break;
                    }
                    chooseLeft = !chooseLeft;
                }
                break;
            case 104: {
                // Errors from the frozen scene update are ignored so the retry dialog stays
                // responsive.
                try {
                    updateRace();
                } catch (Exception exception) {}
                int confirm = 0;
                // Tapping the left or right half of the dialog band selects yes or no, and
                // releasing inside it confirms.
                if (Controls.pointerIn(0, 83, 88, 137, false, true)) {
                    chooseLeft = true;
                    tapPending = true;
                } else if (Controls.pointerIn(88, 83, 176, 137, false, true)) {
                    chooseLeft = false;
                    tapPending = true;
                }
                if (tapPending && Controls.pointerDown == 0) {
                    if (Controls.pointerY > 83 && Controls.pointerY < 137) {
                        confirm = 1;
                    }
                    tapPending = false;
                }
                if (!Controls.keyPressed((byte) 2, true) && !Controls.keyPressed((byte) 14, true)
                        && !Controls.keyPressed((byte) 16, true) && !Controls.keyPressed((byte) 3, true)) {
                    if (!Controls.keyPressed((byte) 4, true) && !Controls.keyPressed((byte) 15, true)
                            && !Controls.keyPressed((byte) 5, true) && !Controls.softKey(0, true) && confirm == 0) {
                        break;
                    }
                    // Yes restarts the failed challenge. startChallenge moves the track back to
                    // the challenge start, and the rider is placed on the ground there.
                    if (chooseLeft) {
                        startChallenge(activeChallenge, false);
                        riders[0].farSegment = farSegment;
                        riders[0].nearSegment = nearSegment;
                        riders[0].groundHeight = riders[0].previousHeight = roadZs[riders[0].nearSegment];
                        riders[0].height = riders[0].previousHeight = riders[0].groundHeight;
                        GameState.setState(102);
                        break;
                    }
                    activeChallenge = -1;
                    GameState.setState(102);
                    break;
                }
                chooseLeft = !chooseLeft;
                break;
            }
            case 105:
                try {
                    updateRace();
                } catch (Exception exception) {}
                if (!Controls.keyPressed((byte) 4, true) && !Controls.keyPressed((byte) 15, true)
                        && !Controls.keyPressed((byte) 5, true) && !Controls.tapped(true, false)) {
                    break;
                }
                // A first win shows the unlock message unless the goal kind is 3; later wins
                // return straight to play. The challenge is then marked won and cleared.
                if (!courseCleared[trackIndex][activeChallenge] && courseEntry[1] != 3) {
                    GameState.setState(112);
                } else {
                    GameState.setState(102);
                }
                courseCleared[trackIndex][activeChallenge] = true;
                activeChallenge = -1;
                break;
            case 106:
                updateRace();
                // Back or the soft key leaves the menu. Otherwise the menu handles the input, and
                // the chosen row or changed option is acted on.
                if (!Controls.keyPressed((byte) 6, true) && !Controls.softKey(1, true)) {
                    Menu.update();
                    if (Menu.selected) {
                        // Resume saves settings and restarts the track's music with a 250 fade
                        // parameter.
                        if (Menu.selectedIndex == resumeIndex) {
                            GameState.setState(102);
                            SettingsStore.save(2);
                            SoundPlayer.stop();
                            SoundPlayer.play((byte) (1 + ScreenController.selectedTrack), true, 250);
                            break;
                        }
                        if (Menu.selectedIndex == quitChallengeIndex) {
                            GameState.setState(111);
                            break;
                        }
                        if (Menu.selectedIndex == backIndex) {
                            GameState.setState(107);
                            break;
                        }
                        if (Menu.selectedIndex == statsIndex) {
                            GameState.setState(113);
                        }
                        break;
                    }
                    if (Menu.optionChanged) {
                        if (Menu.selectedIndex == soundToggleIndex) {
                            // Sets the sound flag from the option and plays a sample when sound
                            // was turned on.
                            if (SoundPlayer.enabled = Menu.optionValues[soundToggleIndex] != 0) {
                                SoundPlayer.play((byte) 10, false, 0);
                            }
                            break;
                        }
                        if (Controls.vibrationSupported && Menu.selectedIndex == vibrationToggleIndex) {
                            // Option 0 means vibration on. The setting is saved at once and a
                            // short vibration confirms it.
                            Controls.vibrationOn = Menu.optionValues[vibrationToggleIndex] != 1;
                            SettingsStore.save(2);
                            if (Controls.vibrationOn) {
                                Controls.vibrate();
                            }
                        }
                    }
                    break;
                }
                // Leaving the menu while the stats row is highlighted goes to state 7, and any
                // other row resumes play with the music restarted.
                if (Menu.selectedIndex == statsIndex) {
                    GameState.setState(7);
                    break;
                }
                GameState.setState(102);
                SoundPlayer.stop();
                SoundPlayer.play((byte) (1 + ScreenController.selectedTrack), true, 250);
                break;
            case 107:
                updateRace();
                if (!Controls.keyPressed((byte) 6, true) && !Controls.softKey(1, true)) {
                    ScreenController.handleChoiceInput();
                    if (ScreenController.choiceMade) {
                        if (ScreenController.dialogYesSelected) {
                            // Confirming quit hands over to state 99 with next-screen code 3.
                            ScreenController.nextStateCode = 3;
                            GameState.setState(99);
                            break;
                        }
                        GameState.setState(106);
                        SoundPlayer.stop();
                    }
                    break;
                }
                GameState.setState(106);
                SoundPlayer.stop();
                break;
            case 110:
                if (!Controls.keyPressed((byte) 6, true) && !Controls.softKey(1, true)) {
                    if (courseCleared[trackIndex][offeredChallenge]) {
                        // For a won challenge, a tap on the left half of the dialog picks yes and
                        // the right half picks no. A yes tap is confirmed on release inside the
                        // band.
                        if (Controls.pointerIn(0, 137, 88, 193, false, true)) {
                            ScreenController.dialogYesSelected = true;
                            tapPending = true;
                        } else if (Controls.pointerIn(88, 137, 176, 193, false, true)) {
                            ScreenController.dialogYesSelected = false;
                            advanceLocked = true;
                        }
                    }
                    if (tapPending && Controls.pointerDown == 0) {
                        if (Controls.pointerY > 137 && Controls.pointerY < 193) {
                            ScreenController.choiceMade = true;
                        }
                        tapPending = false;
                    }
                    ScreenController.handleChoiceInput();
                    if (ScreenController.choiceMade) {
                        if (ScreenController.dialogYesSelected) {
                            // Yes restarts the active challenge from its start line, and no
                            // returns to the pause menu.
                            startChallenge(activeChallenge, false);
                            riders[0].farSegment = farSegment;
                            riders[0].nearSegment = nearSegment;
                            riders[0].groundHeight = riders[0].previousHeight = roadZs[riders[0].nearSegment];
                            riders[0].height = riders[0].previousHeight = riders[0].groundHeight;
                            GameState.setState(102);
                            break;
                        }
                        GameState.setState(106);
                        SoundPlayer.stop();
                    }
                    break;
                }
                GameState.setState(106);
                SoundPlayer.stop();
                break;
            case 111:
                updateRace();
                if (!Controls.keyPressed((byte) 6, true) && !Controls.softKey(1, true)) {
                    ScreenController.handleChoiceInput();
                    if (ScreenController.choiceMade) {
                        if (ScreenController.dialogYesSelected) {
                            // Quitting clears both the active and the offered challenge, so play
                            // resumes without a challenge.
                            activeChallenge = -1;
                            offeredChallenge = -1;
                            GameState.setState(102);
                            break;
                        }
                        GameState.setState(106);
                        SoundPlayer.stop();
                    }
                    break;
                }
                // Backing out of this dialog returns straight to play, not to the pause menu.
                GameState.setState(102);
                break;
            case 112:
                updateRace();
                if (!Controls.keyPressed((byte) 4, true) && !Controls.keyPressed((byte) 15, true)
                        && !Controls.keyPressed((byte) 5, true) && !Controls.tapped(true, false)) {
                    break;
                }
                activeChallenge = -1;
                GameState.setState(102);
                break;
            case 113:
                updateRace();
                if (!Controls.keyPressed((byte) 6, true) && !Controls.softKey(1, true)) {
                    ScreenController.scrollTextList();
                    break;
                }
                GameState.setState(106);
                SoundPlayer.stop();
                break;
            case 114:
                updateRace();
                // Past the finish line a crashed rider still plays the crash and slows to three
                // quarters per frame step; a speed of 400 becomes 300 and then 225. Landing ends
                // the crash state.
                if (riders[0].state == 6) {
                    riders[0].updateCrash();
                    for (int step = 0; step < GameState.frameStep; step++) {
                        riders[0].turnSpeed = riders[0].turnSpeed * 3 >> 2;
                        riders[0].speed = riders[0].speed * 3 >> 2;
                    }
                    if (riders[0].landed) {
                        riders[0].state = 0;
                    }
                }
                if (riders[0].state == 10) {
                    riders[0].state = 0;
                }
                break;
            case 115: {
                // Waits for a confirm key or a tap before leaving the round results.
                if (!Controls.keyPressed((byte) 4, false) && !Controls.keyPressed((byte) 15, true)
                        && !Controls.keyPressed((byte) 5, false) && !Controls.tapped(true, false)) {
                    break;
                }
                ScreenController.nextStateCode = 5;
                int passed = 1;
                // The round passes when the best round score on the track reaches its target.
                if (bestRoundScores[trackIndex] < roundTargets[trackIndex]) {
                    passed = 0;
                }
                // A pass on the highest unlocked track unlocks the next one, with code 21. Past
                // the last track, highestTrack stays at 5 and code 22 is used.
                if (passed != 0 && highestTrack == ScreenController.selectedTrack) {
                    if (++highestTrack > 5) {
                        highestTrack = 5;
                        ScreenController.nextStateCode = 22;
                    } else {
                        ScreenController.nextStateCode = 21;
                    }
                    SoundPlayer.stop();
                    GameState.setState(99);
                    break;
                }
                int passedAgain = 1;
                if (bestRoundScores[trackIndex] < roundTargets[trackIndex]) {
                    passedAgain = 0;
                }
                // A pass on an earlier track returns with code 5, and a failed round opens the
                // retry menu.
                if (passedAgain != 0) {
                    ScreenController.nextStateCode = 5;
                    SoundPlayer.stop();
                    GameState.setState(99);
                    break;
                }
                GameState.setState(118);
                break;
            }
            case 116:
                updateRace();
                if (!Controls.keyPressed((byte) 4, true) && !Controls.keyPressed((byte) 15, true)
                        && !Controls.keyPressed((byte) 5, true) && !Controls.tapped(true, false)) {
                    break;
                }
                ScreenController.nextStateCode = 6;
                GameState.setState(99);
                break;
            case 117:
                if (!Controls.keyPressed((byte) 5, true) && !Controls.keyPressed((byte) 4, true)
                        && !Controls.keyPressed((byte) 15, true) && !Controls.tapped(true, false) || loadBarProgress < 10) {
                    break;
                }
                GameState.setState(100);
                SoundPlayer.stop();
                break;
            case 118:
                Menu.update();
                if (Menu.selected) {
                    // Retry resets the combo, challenges and round score and restarts the track
                    // from position 0.
                    if (Menu.selectedIndex == 0) {
                        resetCombo(true);
                        activeChallenge = -1;
                        offeredChallenge = -1;
                        roundScore = 0;
                        resetTrack(0, false);
                        SoundPlayer.stop();
                        GameState.setState(102);
                        break;
                    }
                    if (Menu.selectedIndex == 1) {
                        // Quitting returns to the menu for the current mode, code 5 for rounds and
                        // 6 for free ride.
                        if (gameMode == 0) {
                            ScreenController.nextStateCode = 5;
                        } else if (gameMode == 1) {
                            ScreenController.nextStateCode = 6;
                        }
                        SoundPlayer.stop();
                        GameState.setState(99);
                    }
                }
                break;
            case 120:
                updateRace();
                if (!Controls.keyPressed((byte) 4, true) && !Controls.keyPressed((byte) 15, true)
                        && !Controls.keyPressed((byte) 5, true) && !Controls.softKey(0, true)) {
                    break;
                }
                GameState.setState(102);
                break;
            default:
                updateRace();
                break;
        }
        // The rider sits 5096 units in front of the camera, the same offset drawBackground
        // subtracts from slot distances. Its screen x follows trackOffset plus its lateral
        // position.
        projectPoint(trackOffset + riders[0].lateralX, horizonY + riders[0].height - riders[0].heightOffset, 5096);
        riders[0].previousScreenX = riders[0].screenX;
        riders[0].screenX = projectedX;
        riders[0].screenY = projectedY;
        // While airborne or in states 7 and 8, the shadow goes on the ground height; otherwise it
        // stays under the rider.
        if (riders[0].airborne || riders[0].state == 7 || riders[0].state == 8) {
            projectY(horizonY + riders[0].groundHeight - riders[0].heightOffset, 5096);
        }
        riders[0].shadowY = projectedY;
    }

    /**
     * Advances one frame of racing: pause key, challenge timer, finish detection, rider movement,
     * camera tilt, background scroll and snow. The ring and camera values are refreshed in every
     * state, but the world only moves in states 102 and 114.
     */
    private static void updateRace() {
        // Any state other than play (102) or the finish run-out (114) counts as paused.
        int paused = GameState.state != 102 && GameState.state != 114 ? 1 : 0;
        if (!respawning && advanceLocked) {
            advanceLocked = false;
        }
        if (paused == 0) {
            // A point at a very large depth lands almost on the horizon row, so groundY follows
            // the horizon and the tilt.
            projectPoint(0, 0, 1048576);
            groundY = projectedY - 27;
            if (Controls.keyPressed((byte) 6, false) || Controls.softKey(2, true)) {
                GameState.setState(106);
                SoundPlayer.stop();
            }
            // When time runs out, the challenge type decides success (state 105) or failure (state
            // 104), and the failure message is picked by pendingMessageKind.
            if (activeChallenge != -1 && (timer -= GameState.frameStep) <= 0) {
                timer = 0;
                switch (courseType) {
                    case 0:
                    case 6:
                    case 7:
                        if (score < targetScore) {
                            GameState.setState(104);
                            pendingMessageKind = 1;
                            break;
                        }
                        GameState.setState(105);
                        break;
                    case 1:
                        if (progress < targetScore) {
                            GameState.setState(104);
                            pendingMessageKind = 4;
                            break;
                        }
                        GameState.setState(105);
                        break;
                    case 2:
                        if (hitCount < targetHits) {
                            GameState.setState(104);
                            pendingMessageKind = 2;
                            break;
                        }
                        GameState.setState(105);
                        break;
                    case 3:
                        // For course type 3 running out of time is always a failure.
                        pendingMessageKind = 0;
                        GameState.setState(104);
                        break;
                    case 4:
                        if (pickupCount < targetPickups) {
                            GameState.setState(104);
                            pendingMessageKind = 0;
                            break;
                        }
                        GameState.setState(105);
                        break;
                    case 5:
                        if (crateCount < targetCrates) {
                            GameState.setState(104);
                            pendingMessageKind = 2;
                            break;
                        }
                        GameState.setState(105);
                        break;
                    case 8:
                        if (doubleCount < targetDoubles) {
                            GameState.setState(104);
                            pendingMessageKind = 2;
                            break;
                        }
                        GameState.setState(105);
                        break;
                    default:
                        break;
                }
            }
            if (GameState.state == 102) {
                // Reaching the last track segment starts the finish run-out. Once the player has
                // stopped, mode 0 shows round results (115) and mode 1 free-ride results (116).
                if (currentSegment >= segmentCount - 1) {
                    GameState.setState(114);
                }
            } else if (GameState.state == 114 && riders[0].speed == 0) {
                if (gameMode == 0) {
                    GameState.setState(115);
                } else if (gameMode == 1) {
                    messageWrapped = false;
                    GameState.setState(116);
                }
            }
            // Riders move before the ring is regenerated, so the new trackPosition decides which
            // slots are generated and which slots are near and far.
            for (int r = 0; r < riderCount; r++) {
                riders[r].move();
            }
        }
        generateSegments(false);
        if (paused == 0) {
            // The horizon moves up as the ground under the player rises, keeping the rider at a
            // steady screen height.
            horizonY = 110 - riders[0].groundHeight;
            // The target tilt comes from the rise ahead. A heightDelta of 400 gives -(200 >> 2) <<
            // 8 = -12800, which tiltCurrent reaches in 50 steps of 256.
            tiltTarget = -(heightDelta / 2 >> 2) << 8;
            if (tiltCurrent < tiltTarget) {
                if ((tiltCurrent += 256 * GameState.frameStep) > tiltTarget) {
                    tiltCurrent = tiltTarget;
                }
            } else if (tiltCurrent > tiltTarget && (tiltCurrent -= 256 * GameState.frameStep) < tiltTarget) {
                tiltCurrent = tiltTarget;
            }
            // The trick popup stays 1750 ms after the combo ends; endCombo stamps the time when it
            // ends.
            if (trickEnded && System.currentTimeMillis() - lastTimeMillis > 1750L) {
                scorePopupShown = false;
            }
            for (int r = 0; r < riderCount; r++) {
                riders[r].animate();
            }
            if (riders[0].state < 12) {
                // The background scrolls against the curve of the current segment, in proportion
                // to the player's share of top speed.
                scrollOffset -= (segmentCurve[currentSegment] << 4) * GameState.frameStep * riders[0].speed / riders[0].maxSpeed;
            }
        }
        // The camera follows the rider sideways but trails by a sixteenth of the rider's offset.
        cameraX = trackOffset + riders[0].lateralX - (riders[0].lateralX >> 4);
        // Snow falls on snowy tracks: every second frame two particles start at a random x and
        // just above the screen top.
        if (snowingTracks[trackIndex] && GameState.frameCounter % 2 == 0) {
            SpriteSheet.addParticle(Controls.random.nextInt() % 176, -20 + Controls.random.nextInt() % 15, (byte) 2,
                    (byte) 3, (byte) 0, (byte) 0, (byte) 2, (byte) 3, (byte) 1, (byte) 2, (byte) 72, 16777215, (byte) 2);
            SpriteSheet.addParticle(Controls.random.nextInt() % 176, -20 + Controls.random.nextInt() % 15, (byte) 1,
                    (byte) 4, (byte) 0, (byte) 0, (byte) 1, (byte) 2, (byte) 1, (byte) 2, (byte) 72, 16777215, (byte) 2);
        }
    }

    /**
     * Sweeps every placed object that the rider passed this frame, from previousDistance to
     * distance. Each is checked against the rider's swept x span and swept height, and the result
     * may count a pass, launch from a ramp, bounce, crash, count a challenge item or end the
     * challenge.
     */
    static void checkCollisions(Rider rider) {
        // Starts at the farthest placed object and walks toward nearer ones. The walk stops at the
        // first slot closer than where the rider was last frame.
        scanIndex = objectCursor;
        while (activeObjectDistances[scanIndex] >= rider.previousDistance) {
            // Objects still ahead of the rider this frame are skipped but do not stop the walk.
            if (activeObjectDistances[scanIndex] <= rider.distance) {
                int type;
                // Gates (types 9 and 10) count only during a challenge. Each gate reached counts
                // toward gateLimit, and it counts as passed when the rider is in state 11 at a
                // type 9, airborne at a type 10, or below the gate height.
                if (((type = obstacleDefs[activeObjectIds[scanIndex]][0]) == 9 || type == 10) && activeChallenge != -1) {
                    if ((type == 9 && rider.state == 11 || type == 10 && rider.airborne
                            || rider.height < activeObjectHeights[scanIndex]) && !activeObjectDone[scanIndex]) {
                        activeObjectDone[scanIndex] = true;
                        pickupCount++;
                    } else {
                        Controls.vibrate();
                    }
                    // Reaching the gate limit ends the challenge: a success if enough gates were
                    // passed, otherwise failure message 5.
                    if (++gateCount >= gateLimit) {
                        if (pickupCount < targetPickups) {
                            GameState.setState(104);
                            pendingMessageKind = 5;
                        } else {
                            GameState.setState(105);
                        }
                    }
                }
                short radiusX;
                // Type 0 objects take their half-width from the subtype radii, and all others from
                // their type.
                if (type == 0) {
                    radiusX = obstacleRadiiX[obstacleDefs[activeObjectIds[scanIndex]][1]];
                } else {
                    radiusX = obstacleWidths[obstacleDefs[activeObjectIds[scanIndex]][0]];
                }
                int offset = activeObjectOffsets[scanIndex];
                int minX;
                int maxX;
                // The rider's x span covers this frame's movement, so a fast sideways move cannot
                // step over a narrow object.
                if (rider.lateralX < rider.previousX) {
                    minX = rider.lateralX;
                    maxX = rider.previousX;
                } else {
                    minX = rider.previousX;
                    maxX = rider.lateralX;
                }
                // Overlap when the object's span offset±radiusX crosses the rider's span. With
                // offset 100 and radius 44, riders anywhere in 56..144 hit it.
                if (offset + radiusX > minX && offset - radiusX < maxX) {
                    short radiusY;
                    if (type == 0) {
                        radiusY = obstacleRadiiY[obstacleDefs[activeObjectIds[scanIndex]][1]];
                    } else {
                        radiusY = obstacleHeights[obstacleDefs[activeObjectIds[scanIndex]][0]];
                    }
                    int objectHeight = activeObjectHeights[scanIndex];
                    int minY;
                    int maxY;
                    // The height span likewise covers the rider's vertical movement this frame.
                    if (rider.height < rider.previousHeight) {
                        minY = rider.height;
                        maxY = rider.previousHeight;
                    } else {
                        minY = rider.previousHeight;
                        maxY = rider.height;
                    }
                    if (objectHeight + rider.height >= minY && objectHeight - radiusY <= maxY) {
                        if (type == 0) {
                            // Subtype 0 bounces an airborne rider not in state 5 upward as a new
                            // jump; at full speed its vertical speed is -5973. Any other type 0
                            // hit ends the combo without banking and crashes the rider.
                            if (obstacleDefs[activeObjectIds[scanIndex]][1] == 0 && rider.airborne && rider.state != 5) {
                                rider.verticalSpeed = -5973 * rider.speed / rider.maxSpeed;
                                rider.state = 1;
                                rider.jumping = true;
                                rider.jumpStarted = true;
                                rider.airborne = true;
                                rider.setAnimation(0, 0);
                            } else {
                                endCombo(rider.isPlayer, false);
                                rider.crash();
                            }
                        } else if (type <= 6) {
                            // ramps: the lower the ramp type, the stronger the launch
                            if (!trickEnded && rider.state != 10) {
                                // Hitting a ramp banks and restarts any open combo, unless it has
                                // already ended or the rider is in state 10.
                                endCombo(rider.isPlayer, true);
                                resetCombo(rider.isPlayer);
                            }
                            // Launch strength by ramp type: 1–2 give -5973, 3–4 give -4693 and 5–6
                            // give -3413.
                            rider.verticalSpeed = -4693;
                            if (type <= 6) {
                                rider.verticalSpeed = -3413;
                            }
                            if (type <= 4) {
                                rider.verticalSpeed = -4693;
                            }
                            if (type <= 2) {
                                rider.verticalSpeed = -5973;
                            }
                            // A charged jump in state 11 adds its stored power and uses it up.
                            if (rider.state == 11) {
                                rider.verticalSpeed -= rider.chargePower;
                                rider.chargePower = 0;
                            }
                            // Launch speed scales with the rider's share of top speed; a type 3
                            // ramp at half speed gives -4693/2 = -2346.
                            rider.verticalSpeed = rider.verticalSpeed * rider.speed / rider.maxSpeed;
                            rider.layer = -1;
                            rider.state = 1;
                            rider.airborne = true;
                            rider.jumpStarted = true;
                            rider.jumping = true;
                            rider.setAnimation(0, 0);
                        } else if (activeObjectChallenges[scanIndex] == activeChallenge && !activeObjectDone[scanIndex]
                                && activeChallenge != -1) {
                            // Challenge items count only for the challenge type that uses them:
                            // targets (11) in type 2, falling targets (14) in type 8 and crates
                            // (12) in type 5. Type 13 in any challenge switches the rider to state
                            // 12 and saves its state.
                            if (type != 7 && type != 8) {
                                if (type == 11 && courseType == 2) {
                                    activeObjectDone[scanIndex] = true;
                                    hitCount++;
                                    Controls.vibrate();
                                    showPlusTwo = true;
                                } else if (type == 14 && courseType == 8) {
                                    activeObjectDone[scanIndex] = true;
                                    doubleCount++;
                                    Controls.vibrate();
                                } else if (type == 12 && courseType == 5) {
                                    activeObjectDone[scanIndex] = true;
                                    crateCount++;
                                    Controls.vibrate();
                                } else if (type == 13) {
                                    activeObjectDone[scanIndex] = true;
                                    rider.savedState = rider.state;
                                    rider.stateTimer = 0;
                                    rider.state = 12;
                                    Controls.vibrate();
                                }
                            } else if (offset + (radiusX + (radiusX >> 2)) > minX
                                    && offset - (radiusX + (radiusX >> 2)) < maxX) {
                                // Types 7 and 8 are pickups with a quarter-wider window: a radius
                                // of 75 accepts 93. Each adds 60 timer frames and counts as a
                                // pickup, and type 8 ends the challenge.
                                activeObjectDone[scanIndex] = true;
                                timer += 60;
                                pickupCount++;
                                Controls.vibrate();
                                if (type == 8) {
                                    GameState.setState(105);
                                    if (pickupCount < targetPickups) {
                                        GameState.setState(104);
                                        pendingMessageKind = 5;
                                    } else {
                                        GameState.setState(105);
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Pickups of types 7 and 8 also count when the rider misses the narrow span
                    // but is inside the quarter-wider window, with the same time bonus and
                    // counting.
                    int missedType = obstacleDefs[activeObjectIds[scanIndex]][0];
                    if (activeObjectChallenges[scanIndex] == activeChallenge && !activeObjectDone[scanIndex]
                            && (missedType == 7 || missedType == 8) && offset + (radiusX + (radiusX >> 2)) > minX
                            && offset - (radiusX + (radiusX >> 2)) < maxX) {
                        activeObjectDone[scanIndex] = true;
                        timer += 60;
                        pickupCount++;
                        Controls.vibrate();
                        if (missedType == 8) {
                            // On a type 8 pickup with the rider in state 0, the open combo points
                            // are added straight to the score.
                            if (rider.state == 0) {
                                score += comboPoints;
                            }
                            if (pickupCount < targetPickups) {
                                GameState.setState(104);
                                pendingMessageKind = 5;
                            } else {
                                GameState.setState(105);
                            }
                        }
                    }
                }
            }
            // Moves to the next nearer slot, wrapping the 20-entry ring.
            if (++scanIndex >= 20) {
                scanIndex = 0;
            }
        }
    }

    /**
     * Reports whether the rider's swept x span overlaps any type 0 object in the ring. Distance
     * along the track is not checked, and empty slots are read with object id 0.
     */
    static boolean touchesGround(Rider rider) {
        boolean overlaps = false;
        for (int i = 0; i < activeObjectIds.length; i++) {
            if (obstacleDefs[activeObjectIds[i]][0] == 0) {
                short radiusX = obstacleRadiiX[obstacleDefs[activeObjectIds[i]][1]];
                int offset = activeObjectOffsets[i];
                int minX;
                int maxX;
                if (rider.lateralX < rider.previousX) {
                    minX = rider.lateralX;
                    maxX = rider.previousX;
                } else {
                    minX = rider.previousX;
                    maxX = rider.lateralX;
                }
                if (offset + radiusX > minX && offset - radiusX < maxX) {
                    overlaps = true;
                }
            }
        }
        return overlaps;
    }

    // perspective projection onto the 176x220 screen, centred at (88, 110)
    static void projectPoint(int x, int y, int depth) {
        // Tilt grows with distance past the rider's depth of 5096, so nearer points shift less
        // than far ones.
        int tilt = (tiltCurrent >> 8) * (depth - 5096) >> 10;
        // Worked example: with no tilt, a point 1000 right of the camera at depth 4096 lands at x
        // 88 + 1000 = 1088, and at depth 8192 at 88 + 500 = 588.
        projectedX = 88 + (x - cameraX << 12) / depth;
        projectedY = 110 + (y + tilt << 12) / depth;
    }

    /**
     * x only, for when y has already been taken from a matching projectPoint call at the same
     * depth.
     */
    private static void projectX(int x, int depth) {
        projectedX = 88 + (x - cameraX << 12) / depth;
    }

    /**
     * y only, with the same tilt term as projectPoint.
     */
    private static void projectY(int y, int depth) {
        projectedY = 110 + (y + ((tiltCurrent >> 8) * (depth - 5096) >> 10) << 12) / depth;
    }

    /**
     * Used when a near slot lies behind the camera (depth not above zero). Adding 8192 to the
     * divisor and scaling by 16384 keeps the divisor positive for depths above -8192. At depth 0 a
     * point 1000 to the side lands at 88 + 2000.
     */
    private static void projectPointFar(int x, int y, int depth) {
        int tilt = (tiltCurrent >> 8) * (depth - 5096) >> 10;
        projectedX = 88 + (x - cameraX << 14) / (depth + 4096 + 4096);
        projectedY = 110 + (y + tilt << 14) / (depth + 4096 + 4096);
    }

    /**
     * x only, matching projectPointFar.
     */
    private static void projectXFar(int x, int depth) {
        projectedX = 88 + (x - cameraX << 14) / (depth + 4096 + 4096);
    }

    // fills the ring of 10 slots, each 8192 track units long, up to the view distance
    private static void generateSegments(boolean reset) {
        // Adds slots at the head until the ring reaches 55904-1000 units past trackPosition. It
        // then finds the slots around the camera and sets trackOffset, curveStep, heightDelta, the
        // player's ground height and headingX from them; any error ends the pass early.
        try {
            // A reset starts the ring one slot before the track start: the head is the last 8192
            // units of the last segment, at distance trackLength-8192. The next generated slot
            // therefore begins segment 0 at distance trackLength.
            if (reset) {
                headSegment = 0;
                zRate = 0;
                roadZ = 0;
                curveX = 0;
                curveRate = 0;
                segmentIndex = segmentCount - 1;
                segmentOffset = segmentLength[segmentIndex] - 8192;
                segmentDistances[0] = trackLength - 8192;
                curveXs[0] = 0;
                roadZs[0] = 0;
                challengeFlags[0] = 0;
                challengeIds[0] = -1;
                segmentIndexAt[0] = segmentCount - 1;
                // Clears every feature lane to the empty marker 641.
                for (int slot = 0; slot < featureXs.length; slot++) {
                    for (int lane = 0; lane < 4; lane++) {
                        featureXs[slot][lane] = 641;
                    }
                }
            }
            // Generation target. With trackLength 81920 and the camera at 83920, slots are added
            // until the head passes 138824, which takes eight slots from 73728 up to 139264.
            int fillLimit = trackPosition - 1000 + 55904;
            while (segmentDistances[headSegment] < fillLimit) {
                int next = headSegment;
                if (++next >= 10) {
                    next = 0;
                }
                // Eight integration sub-steps per slot smooth the slope and curve. Only the curve
                // value after the last step is stored for the new slot.
                for (int step = 8; step > 0; step--) {
                    // Slope moves by the segment's slope acceleration and is clamped to its limits
                    // before being added to the height, so the height changes smoothly between
                    // segments.
                    if ((zRate += segmentZRate[segmentIndex]) > segmentZMax[segmentIndex]) {
                        zRate = segmentZMax[segmentIndex];
                    }
                    if (zRate < segmentZMin[segmentIndex]) {
                        zRate = segmentZMin[segmentIndex];
                    }
                    roadZ += zRate;
                    curveRate += segmentCurve[segmentIndex];
                    curveX += curveRate;
                    curveXs[next] = curveX;
                }
                int position;
                // Reduces the head's distance into 0..trackLength-1, the coordinates that object,
                // feature and challenge positions use.
                for (position = segmentDistances[headSegment]; position >= trackLength; position -= trackLength) {}
                // Places every object whose definition position equals the new slot's start. Only
                // the definition at nextObjectIndex is compared, so definitions are taken strictly
                // in array order and each must sit exactly on a slot boundary.
                while (position + 8192 == obstacleDefs[nextObjectIndex][2]) {
                    if (--objectCursor < 0) {
                        objectCursor = 19;
                    }
                    activeObjectIds[objectCursor] = nextObjectIndex;
                    activeObjectDone[objectCursor] = false;
                    // Stores the object at the new slot's distance, its x as -640..640 from a
                    // 0..100 percent (50 maps to 0), and its height relative to the road.
                    activeObjectDistances[objectCursor] = segmentDistances[headSegment] + 8192;
                    activeObjectOffsets[objectCursor] = obstacleDefs[nextObjectIndex][3] * 1280 / 100 - 640;
                    activeObjectHeights[objectCursor] = roadZs[headSegment] - obstacleDefs[nextObjectIndex][5];
                    activeObjectChallenges[objectCursor] = (byte) obstacleDefs[nextObjectIndex][4];
                    if (++nextObjectIndex >= obstacleDefs.length) {
                        nextObjectIndex = 0;
                    }
                }
                // Clears the new slot's four feature lanes before they are refilled.
                for (int lane = 0; lane < 4; lane++) {
                    featureXs[next][lane] = 641;
                    featureIds[next][lane] = 0;
                }
                int lane = 0;
                // Up to four features covering the head position get a lane, each with x and
                // height interpolated along it. A feature starting at 16384, 32768 long and going
                // from x 0 to 320 gives x 80 at position 24576.
                for (int feature = 0; feature < featureDefs.length; feature++) {
                    if (position >= featureDefs[feature][0] && position < featureDefs[feature][0] + featureDefs[feature][1]) {
                        int spanX = featureDefs[feature][3] - featureDefs[feature][2];
                        int spanY = featureDefs[feature][5] - featureDefs[feature][4];
                        featureXs[next][lane] = featureDefs[feature][2]
                                + spanX * (position - featureDefs[feature][0]) / featureDefs[feature][1];
                        featureYs[next][lane] = roadZ + featureDefs[feature][4]
                                + spanY * (position - featureDefs[feature][0]) / featureDefs[feature][1];
                        featureIds[next][lane] = feature;
                        lane++;
                    }
                }
                // The new slot's height is stored, and the step from the head to the new slot
                // becomes the head's curveSteps entry.
                roadZs[next] = roadZ;
                curveSteps[headSegment] = curveXs[next] - curveXs[headSegment];
                segmentDistances[next] = segmentDistances[headSegment] + 8192;
                // Moves on to the next segment once its length is used up, wrapping after the last
                // segment.
                if ((segmentOffset += 8192) >= segmentLength[segmentIndex]) {
                    if (++segmentIndex >= segmentCount) {
                        segmentIndex = 0;
                    }
                    segmentOffset = 0;
                }
                segmentIndexAt[next] = segmentIndex;
                for (int side = 0; side < 2; side++) {
                    // High byte kind 0 gives code 12 at the first slot of such a segment when the
                    // previous slot's kind was different, and otherwise codes 13..16 cycling every
                    // four slots; offset 40960 gives 13 + 1 = 14. Kind 3 draws code 8 on every
                    // second slot, kind 4 gives code 9, and other kinds draw nothing.
                    switch (segmentPoints[segmentIndex][side] >> 8) {
                        case 0:
                            if (segmentOffset == 0 && segmentPoints[segmentIndexAt[headSegment]][side] >> 8 != 0) {
                                topTypes[next][side] = 12;
                                break;
                            }
                            topTypes[next][side] = 13 + (segmentOffset % 32768 >> 13);
                            break;
                        case 3:
                            if (segmentOffset % 16384 == 0) {
                                topTypes[next][side] = 8;
                                break;
                            }
                            topTypes[next][side] = 255;
                            break;
                        case 4:
                            topTypes[next][side] = 9;
                            break;
                        default:
                            topTypes[next][side] = 255;
                            break;
                    }
                    // Low byte kind 1 gives codes 2..4 in a four-slot cycle, with the fourth slot
                    // falling through to empty. Kind 2 gives 7 on a segment's first slot when the
                    // previous slot's high byte was not 2, otherwise 6; kinds 5, 6 and 7 give
                    // codes 10, 11 and 17.
                    switch (segmentPoints[segmentIndex][side] & 0xff) {
                        case 1: {
                            int phase;
                            if ((phase = segmentOffset % 32768 >> 13) != 3) {
                                bottomTypes[next][side] = phase + 2;
                                break;
                            }
                        }
                        default:
                            bottomTypes[next][side] = 255;
                            break;
                        case 2:
                            if (segmentOffset == 0 && segmentPoints[segmentIndexAt[headSegment]][side] >> 8 != 2) {
                                bottomTypes[next][side] = 7;
                                break;
                            }
                            bottomTypes[next][side] = 6;
                            break;
                        case 5:
                            bottomTypes[next][side] = 10;
                            break;
                        case 6:
                            bottomTypes[next][side] = 11;
                            break;
                        case 7:
                            bottomTypes[next][side] = 17;
                            break;
                    }
                }
                // Challenge zones span 32768 units from their start position. The first challenge
                // whose zone holds the new slot sets the marker bits, and later ones are not
                // checked.
                challengeFlags[next] = 0;
                challengeIds[next] = -1;
                int challenge = 0;
                while (challenge < courseData[trackIndex].length) {
                    if (courseData[trackIndex][challenge][3] > position + 8192
                            || courseData[trackIndex][challenge][3] + 32768 < position + 8192) {
                        challenge++;
                        continue;
                    }
                    // Exactly at the start the slot gets both the start line bit and the zone bit
                    // and records the challenge. Exactly at the end it gets only the end line bit,
                    // and inside it gets the zone bit and the challenge.
                    if (courseData[trackIndex][challenge][3] == position + 8192) {
                        challengeFlags[next] |= 1;
                        challengeFlags[next] |= 4;
                        challengeIds[next] = (byte) challenge;
                    } else if (courseData[trackIndex][challenge][3] + 32768 == position + 8192) {
                        challengeFlags[next] |= 2;
                    } else {
                        challengeFlags[next] |= 4;
                        challengeIds[next] = (byte) challenge;
                    }
                    break;
                }
                // The new slot becomes the head, and the loop repeats until the target is reached.
                headSegment = next;
            }
            farSegment = headSegment;
            nearSegment = headSegment;
            // Walks back from the head to the last slot at or before the camera. farSegment is
            // left on the slot just after it.
            while (segmentDistances[nearSegment] > trackPosition) {
                farSegment = nearSegment;
                if (--nearSegment < 0) {
                    nearSegment = 9;
                }
            }
            // In play and finish states the rider's height offset is cleared each frame.
            if (GameState.state == 102 || GameState.state == 114) {
                riders[0].heightOffset = 0;
            }
            // Interpolates the road centre at the camera by its fraction of the slot. A step of
            // 800 with the camera 2048 into the slot adds 200.
            trackOffset = curveXs[nearSegment] + (curveSteps[nearSegment] * (trackPosition - segmentDistances[nearSegment]) >> 13);
            // The current bend blends the near and next slot steps by the same fraction.
            curveStep = curveSteps[nearSegment] + ((curveSteps[farSegment] - curveSteps[nearSegment])
                    * (trackPosition - segmentDistances[nearSegment]) >> 13);
            heightDelta = roadZs[farSegment] - roadZs[nearSegment];
            riders[0].farSegment = farSegment;
            riders[0].nearSegment = nearSegment;
            // The rider's ground height is linear between the two slot heights, using the same
            // fraction.
            riders[0].groundHeight = roadZs[nearSegment] + (heightDelta * (trackPosition - segmentDistances[nearSegment]) >> 13);
            // Projects the current bend straight out to the head. drawBackground starts from this
            // value and subtracts the bend per slot, so road lying in the current direction
            // appears straight.
            headingX = curveStep * (segmentDistances[headSegment] - trackPosition) >> 13;
            roadXs[headSegment] = curveXs[headSegment] - headingX;
            // currentSegment follows the slot under the camera, which updateRace compares with the
            // last segment to detect the finish.
            currentSegment = segmentIndexAt[nearSegment];
            return;
        } catch (Exception exception) {
            return;
        }
    }

    /**
     * Paints the screen for the current race state: the scene, then state-specific HUD, dialogs or
     * result panels, and finally the shared overlay from ScreenController.
     */
    static void render(Graphics graphics) {
        switch (GameState.state) {
            case 102:
            case 114: {
                drawBackground(graphics);
                drawHud(graphics, scoreDisplay, scorePopupShown, true);
                drawStatus(graphics);
                break;
            }
            case 103: {
                drawBackground(graphics);
                graphics.setColor(169, 19, 27);
                graphics.fillRoundRect(11, 27, 154, 110, 22, 22);
                graphics.setColor(0);
                graphics.fillRect(11, 55, 154, 55);
                // Offer panel: title, challenge type name, description centred around y 82, and
                // goal text 124 plus the goal kind.
                TextRenderer.drawText(graphics, 0, GameState.texts[351], 22, 40, -1, 6, -1);
                TextRenderer.drawText(graphics, 0, GameState.texts[113 + courseData[trackIndex][offeredChallenge][0]],
                        154, 40, -1, 10, -1);
                // A won challenge shows a badge and a yes/no choice with blinking arrows around
                // the highlighted answer. A new challenge shows a single prompt.
                if (courseCleared[trackIndex][offeredChallenge]) {
                    SpriteSheet.draw(49, 165, 13, 0);
                }
                // The description is re-wrapped to 143 pixels each frame, and its line count
                // centres the block.
                byte lineCount = TextRenderer.wrapLines(messageIds, GameState.texts, 143, 1, -1);
                int textY = 82 - (TextRenderer.maxAdvances[1] * lineCount >> 1);
                TextRenderer.drawWrapped(graphics, messageIds, GameState.texts, 88, textY, 143, 1, -1,
                        TextRenderer.maxAdvances[1], 17, 0, false);
                TextRenderer.drawText(graphics, 1, new StringBuffer().append(GameState.texts[335])
                        .append(GameState.texts[124 + courseData[trackIndex][offeredChallenge][1]]).toString(), 22, 123, -1,
                        6, -1);
                if (courseCleared[trackIndex][offeredChallenge]) {
                    TextRenderer.drawText(graphics, 0, GameState.texts[337], 88, 150, -1, 17, -1);
                    TextRenderer.drawText(graphics, 1, GameState.texts[42], 58, 165, -1, 17, -1);
                    TextRenderer.drawText(graphics, 1, GameState.texts[43], 117, 165, -1, 17, -1);
                    int cursorX = chooseLeft ? 58 : 117;
                    // The arrows show on four frames of every six, which makes them blink.
                    if (GameState.frameCounter % 6 >= 2) {
                        SpriteSheet.draw(14, cursorX - 22, 165 + (TextRenderer.lineHeights[1] >> 1), 0);
                        SpriteSheet.draw(15, cursorX + 22, 165 + (TextRenderer.lineHeights[1] >> 1), 0);
                    }
                } else {
                    TextRenderer.drawText(graphics, 0, GameState.texts[330], 88, 193, -1, 17, -1);
                }
                SpriteSheet.draw(10, 5, 214, 0);
                break;
            }
            case 104: {
                drawBackground(graphics);
                graphics.setColor(169, 19, 27);
                graphics.fillRoundRect(11, 27, 154, 110, 22, 22);
                graphics.setColor(0);
                graphics.fillRect(11, 82, 154, 42);
                TextRenderer.drawText(graphics, 0, GameState.texts[338], 88, 55, -1, 3, -1);
                TextRenderer.drawText(graphics, 0, GameState.texts[345], 88, 95, -1, 3, -1);
                TextRenderer.drawText(graphics, 1, GameState.texts[42], 58, 110, -1, 3, -1);
                TextRenderer.drawText(graphics, 1, GameState.texts[43], 117, 110, -1, 3, -1);
                int cursorX = chooseLeft ? 58 : 117;
                if (GameState.frameCounter % 6 >= 2) {
                    SpriteSheet.draw(14, cursorX - 22, 110, 0);
                    SpriteSheet.draw(15, cursorX + 22, 110, 0);
                }
                break;
            }
            case 105:
                drawBackground(graphics);
                graphics.setColor(169, 19, 27);
                graphics.fillRoundRect(11, 27, 154, 110, 22, 22);
                TextRenderer.drawText(graphics, 1, GameState.texts[346], 88, 55, -1, 3, -1);
                // Success panel with the score reached.
                TextRenderer.drawText(graphics, 1, new StringBuffer().append(GameState.texts[347]).append(score)
                        .toString(), 88, 110, -1, 3, -1);
                break;
            case 106: {
                drawBackground(graphics);
                drawHud(graphics, scoreDisplay, scorePopupShown, true);
                drawStatus(graphics);
                Menu.paint(graphics);
                break;
            }
            case 107:
            case 110:
            case 111: {
                drawBackground(graphics);
                drawHud(graphics, scoreDisplay, scorePopupShown, true);
                drawStatus(graphics);
                // The dialog box is red in the upper half and black in the lower half, done by
                // clipping the same rounded rectangle twice.
                graphics.setClip(0, 0, 176, 110);
                graphics.setColor(169, 19, 27);
                graphics.fillRoundRect(11, 68, 154, 83, 22, 22);
                graphics.setClip(0, 110, 176, 110);
                graphics.setColor(0);
                graphics.fillRoundRect(11, 68, 154, 83, 22, 22);
                graphics.setClip(0, 0, 176, 220);
                ScreenController.paintChoiceDialog(graphics);
                break;
            }
            case 112:
                drawBackground(graphics);
                drawStatus(graphics);
                graphics.setColor(169, 19, 27);
                graphics.fillRoundRect(11, 27, 154, 110, 22, 22);
                // The unlock message blinks on four frames of every six.
                if (GameState.frameCounter % 6 >= 2) {
                    messageIds[0] = (short) (363 + courseEntry[1]);
                    TextRenderer.drawWrapped(graphics, messageIds, GameState.texts, 88,
                            55 + (TextRenderer.maxAdvances[1] >> 1), 143, 1, -1, TextRenderer.maxAdvances[1], 3,
                            2, true);
                }
                messageWrapped = true;
                if (courseEntry[1] == 1) {
                    // Goal kind 1 also shows the stat label for the current unlockProgress step,
                    // at 1..5.
                    TextRenderer.drawText(graphics, 1,
                            GameState.texts[ScreenController.statLabelPairs[5 + unlockProgress - 1][0]], 88, 110, -1, 3, -1);
                }
                break;
            case 113:
                drawBackground(graphics);
                drawStatus(graphics);
                ScreenController.paintTextList(graphics);
                graphics.fillRect(0, 220 - TextRenderer.maxAdvances[1], 176, TextRenderer.maxAdvances[1]);
                // Shows completion as a percentage: 3 of 5 steps prints 60 followed by text 106.
                TextRenderer.drawText(graphics, 1, new StringBuffer().append(unlockProgress * 100 / 5)
                        .append(GameState.texts[106]).toString(), 88, 220, -1, 65, -1);
                break;
            case 115: {
                drawBackground(graphics);
                // The headline depends on the round score: below target, or in the lowest, middle
                // or top band.
                if (roundScore < roundTargets[trackIndex]) {
                    messageIds[0] = 327;
                } else if (roundScore >= roundTargets[trackIndex]) {
                    if (roundScore >= targetThresholds[trackIndex][2]) {
                        messageIds[0] = 390;
                    } else if (roundScore >= targetThresholds[trackIndex][1] && roundScore < targetThresholds[trackIndex][2]) {
                        messageIds[0] = 391;
                    } else if (roundScore >= targetThresholds[trackIndex][0] && roundScore < targetThresholds[trackIndex][1]) {
                        messageIds[0] = 392;
                    }
                }
                // The headline types out only the first time it is drawn; messageWrapped then
                // marks it as already shown.
                TextRenderer.drawWrapped(graphics, messageIds, GameState.texts, 88, panelTopOffset + 13, 207, 1, -1,
                        TextRenderer.maxAdvances[1], 17, 32, !messageWrapped);
                messageWrapped = true;
                int top = panelTopOffset + 13 + TextRenderer.maxAdvances[0];
                // Results rows: challenges won out of the track total, the round target, this
                // round's score and the best round score.
                int total = courseData[ScreenController.selectedTrack].length;
                graphics.setColor(169, 19, 27);
                graphics.fillRect(11, top, 154, rowsHeight);
                TextRenderer.drawText(graphics, 1, GameState.texts[80], 15, top + (topRowHeight >> 1), -1, 6, -1);
                TextRenderer.drawText(graphics, 1, new StringBuffer()
                        .append(ScreenController.countChallengesWonOnTrack(ScreenController.selectedTrack)).append("/")
                        .append(total).toString(), 142, top + (topRowHeight >> 1), -1, 10, -1);
                int roundRowY = rowsOffsetY + (TextRenderer.lineHeights[1] >> 2);
                TextRenderer.drawText(graphics, 1, GameState.texts[81], 15, top + roundRowY, -1, 20, -1);
                int targetRowY = roundRowY + TextRenderer.maxAdvances[1];
                TextRenderer.drawText(graphics, 1, GameState.texts[83], 15, top + targetRowY, -1, 20, -1);
                TextRenderer.drawText(graphics, 1, String.valueOf(roundTargets[ScreenController.selectedTrack]),
                        142, top + targetRowY, -1, 24, -1);
                int scoreRowY = targetRowY + TextRenderer.maxAdvances[1];
                TextRenderer.drawText(graphics, 1, GameState.texts[82], 15, top + scoreRowY, -1, 20, -1);
                TextRenderer.drawText(graphics, 1, String.valueOf(roundScore), 142, top + scoreRowY, -1, 24, -1);
                int bestRowY = scoreRowY + TextRenderer.maxAdvances[1];
                TextRenderer.drawText(graphics, 1, GameState.texts[84], 15, top + bestRowY, -1, 20, -1);
                TextRenderer.drawText(graphics, 1,
                        String.valueOf(bestRoundScores[ScreenController.selectedTrack]), 142, top + bestRowY, -1, 24, -1);
                // Winning every challenge on the track adds a badge to the top row.
                if (ScreenController.countChallengesWonOnTrack(ScreenController.selectedTrack) == total) {
                    SpriteSheet.draw(49, 156, top + (topRowHeight >> 1), 0);
                }
                int selected = ScreenController.selectedTrack;
                // Stores the best band reached and draws its medal: 2 at or above target+20000, 1
                // at target+10000 and 0 at the target.
                if (bestRoundScores[selected] >= targetThresholds[selected][2]) {
                    thresholdResults[selected][0] = 2;
                    SpriteSheet.draw(374, 146, top + topRowHeight + (bottomRowHeight >> 1), 0);
                } else if (bestRoundScores[selected] < targetThresholds[selected][2]
                        && bestRoundScores[selected] >= targetThresholds[selected][1]) {
                    thresholdResults[selected][0] = 1;
                    SpriteSheet.draw(373, 146, top + topRowHeight + (bottomRowHeight >> 1), 0);
                } else if (bestRoundScores[selected] < targetThresholds[selected][1]
                        && bestRoundScores[selected] >= targetThresholds[selected][0]) {
                    thresholdResults[selected][0] = 0;
                    SpriteSheet.draw(372, 146, top + topRowHeight + (bottomRowHeight >> 1), 0);
                }
                // Frames the panel and draws the row and column divider lines.
                graphics.setColor(8421504);
                graphics.drawRect(11, top, 153, rowsHeight - 1);
                graphics.fillRect(11, top + topRowHeight, 154, 1);
                graphics.fillRect(146, top, 1, rowsHeight);
                break;
            }
            case 116: {
                drawBackground(graphics);
                int lineY = panelTopY + 13 + TextRenderer.maxAdvances[1] + 13;
                TextRenderer.drawText(graphics, 1, new StringBuffer().append(GameState.texts[336]).append(previousFreeRideBest)
                        .toString(), 88, lineY, -1, 17, -1);
                int nextLineY = lineY + TextRenderer.maxAdvances[1];
                TextRenderer.drawText(graphics, 1, new StringBuffer().append(GameState.texts[347]).append(score)
                        .toString(), 88, nextLineY, -1, 17, -1);
                // Text 348 when the new score beats the old best, otherwise 349. A new best blinks
                // by skipping the text on two frames of every six.
                int resultText = score > previousFreeRideBest ? 348 : 349;
                messageIds[0] = (short) resultText;
                if (score > previousFreeRideBest && GameState.frameCounter % 6 < 2) {
                    break;
                }
                TextRenderer.drawWrapped(graphics, messageIds, GameState.texts, 88, 137, 207, 1, -1,
                        TextRenderer.maxAdvances[1], 17, 0, !messageWrapped);
                messageWrapped = true;
                break;
            }
            case 117: {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 176, 220);
                // The bar sits 9 pixels above the bottom. Its fill is clipped to loadBarProgress
                // pixels, which grows by a tenth of the fill width each drawn frame until it
                // reaches the full width.
                int barY = 220 - Controls.loadBarHeight - 9;
                graphics.drawImage(Controls.loadBarFrame, 88 - (Controls.loadBarWidth >> 1), barY, 0);
                if (loadBarProgress < Controls.loadBarFill.getWidth() && GameState.state % 3 == 0) {
                    graphics.setClip(88 - (Controls.loadBarWidth >> 1), barY, loadBarProgress, Controls.loadBarHeight);
                    loadBarProgress += Controls.loadBarFill.getWidth() / 10;
                } else {
                    graphics.setClip(88 - (Controls.loadBarWidth >> 1), barY, loadBarProgress, Controls.loadBarHeight);
                }
                graphics.drawImage(Controls.loadBarFill, 88 - (Controls.loadBarWidth >> 1), barY, 0);
                graphics.setClip(0, 0, 176, 220);
                try {
                    // Shows prompt text 107 once every sprite has loaded and the bar shows 10
                    // pixels, and loading text 40 until then.
                    if (SpriteSheet.loadedCount == SpriteSheet.totalCount) {
                        if (loadBarProgress >= 10) {
                            TextRenderer.drawText(graphics, 0, GameState.texts[107], 88,
                                    barY - TextRenderer.maxAdvances[0], -1, 17, -1);
                        }
                    } else {
                        TextRenderer.drawText(graphics, 0, GameState.texts[40], 88,
                                barY - TextRenderer.maxAdvances[0], -1, 17, -1);
                    }
                } catch (Exception exception) {}
                // The image drawn at the top sets where the hint text goes: centred between it and
                // the bar.
                int logoHeight = 0;
                if (SpriteSheet.images[7] != null) {
                    int logoWidth = SpriteSheet.images[7].getWidth();
                    logoHeight = SpriteSheet.images[7].getHeight();
                    SpriteSheet.draw(6, 88 - (logoWidth >> 1), 13, 0);
                }
                TextRenderer.drawWrapped(graphics, messageIds, GameState.texts, 88,
                        logoHeight + 13 + (barY - (logoHeight + 13) >> 1), 165, 1, -1, TextRenderer.maxAdvances[1], 65,
                        2, GameState.transitionStep == 0);
                break;
            }
            case 118:
                drawBackground(graphics);
                // Retry menu panel with its title, typed out on first display.
                messageIds[0] = 333;
                TextRenderer.drawWrapped(graphics, messageIds, GameState.texts, 88,
                        panelY + 13 - (TextRenderer.maxAdvances[0] >> 1), 207, 1, -1, TextRenderer.maxAdvances[1],
                        17, 0, !messageWrapped);
                messageWrapped = true;
                Menu.paint(graphics);
                break;
            default:
                break;
        }
        // Draws the shared overlay from ScreenController on every state.
        ScreenController.paintScreen(graphics);
    }

    /**
     * Paints the whole scene: parallax ground and hills, then the road from the farthest slot
     * toward the camera, with strips, roadside scenery, challenge lines, placed objects and
     * feature strips, and the riders. It assumes generateSegments has refreshed headingX since the
     * last draw, because it decreases headingX as it goes.
     */
    private static void drawBackground(Graphics graphics) {
        graphics.setClip(0, 0, 176, 220);
        int scroll;
        // Ground tiles scroll at 1/32 of the scroll value, which shifts by four times the rider's
        // x. The first tile starts one tile width left of the remainder so the band is covered
        // from the left edge.
        for (int x = ((scroll = scrollOffset - (riders[0].lateralX << 2)) >> 5) % tileWidth - tileWidth; x < 176;
                x += tileWidth) {
            SpriteSheet.draw(36 + trackPalette[trackIndex], x, groundY, 0);
        }
        // Hills use the same scroll at 1/24, giving a different parallax speed.
        int hillX = scroll / 24 % tileSpacing - tileSpacing;
        // The band colour sits five sixths of the way from the sky to the horizon colour, per
        // channel. For palette 0 red, (181-115)/6*5 = 55, giving 170.
        graphics.setColor(skyColors[trackPalette[trackIndex]][0]
                + (horizonColors[trackPalette[trackIndex]][0] - skyColors[trackPalette[trackIndex]][0]) / 6 * 5,
                skyColors[trackPalette[trackIndex]][1]
                + (horizonColors[trackPalette[trackIndex]][1] - skyColors[trackPalette[trackIndex]][1]) / 6 * 5,
                skyColors[trackPalette[trackIndex]][2]
                + (horizonColors[trackPalette[trackIndex]][2] - skyColors[trackPalette[trackIndex]][2]) / 6 * 5);
        graphics.fillRect(0, groundY, 176, 220 - groundY);
        for (; hillX < 176; hillX += tileSpacing) {
            SpriteSheet.draw(39 + trackLayout[trackIndex], hillX, groundY - 27, 0);
        }
        // Slots are drawn until one starts 2000 or more behind the camera's position.
        int farLimit = trackPosition - 1000 - 1000;
        int slot = headSegment;
        // The object cursor starts at the farthest object, matching this far-to-near walk.
        scanIndex = objectCursor;
        // draws the road from the farthest slot towards the camera
        while (segmentDistances[slot] > farLimit) {
            int farSlot = slot;
            if (--slot < 0) {
                slot = 9;
            }
            int nearSlot = slot;
            // Each slot nearer the camera removes one more bend step, so roadXs holds each slot
            // relative to the current heading.
            headingX -= curveStep;
            roadXs[nearSlot] = curveXs[nearSlot] - headingX;
            // Depths are measured from a camera plane 5096 behind trackPosition. A slot start at
            // trackPosition lies at depth 5096, where the rider is drawn.
            int nearDepth = segmentDistances[nearSlot] - (trackPosition - 5096);
            int farDepth = segmentDistances[farSlot] - (trackPosition - 5096);
            int roadNearLeft;
            int roadNearY;
            int roadNearRight;
            // A near slot behind the camera plane is clipped: the road is cut where it crosses the
            // plane and projected at depth 1. An overshoot of 4096 takes half the change toward
            // the far slot.
            if (nearDepth > 0) {
                projectPoint(roadXs[nearSlot] - 640, horizonY + roadZs[nearSlot] - riders[0].heightOffset, nearDepth);
                roadNearLeft = projectedX;
                roadNearY = projectedY;
                projectX(roadXs[nearSlot] + 640, nearDepth);
                roadNearRight = projectedX;
            } else {
                int overshoot = 0 - nearDepth;
                int clippedX = roadXs[nearSlot] + (overshoot * (roadXs[farSlot] - roadXs[nearSlot]) >> 13);
                int clippedZ = roadZs[nearSlot] + (overshoot * (roadZs[farSlot] - roadZs[nearSlot]) >> 13);
                projectPoint(clippedX - 640, horizonY + clippedZ - riders[0].heightOffset, 1);
                roadNearLeft = projectedX;
                roadNearY = projectedY;
                projectX(clippedX + 640, 1);
                roadNearRight = projectedX;
            }
            // The far edge pair at the far slot's depth; the road half-width is 640 on each side.
            projectPoint(roadXs[farSlot] - 640, horizonY + roadZs[farSlot] - riders[0].heightOffset, farDepth);
            int roadFarLeft = projectedX;
            int roadFarY = projectedY;
            projectX(roadXs[farSlot] + 640, farDepth);
            int roadFarRight = projectedX;
            // A full-width strip fills from the far edge row to the near edge row, and only when
            // the far row lies above the near row. A nearer, lower strip can cover the one before
            // it.
            if (roadFarY < roadNearY) {
                int shade;
                // Steeper slices are darker: shade is 10 minus the height change over 50, not
                // below 0. A change of 150 gives 7, and slices farther away add one step per 4096
                // units.
                if ((shade = 10 - Math.abs(roadZs[farSlot] - roadZs[nearSlot]) / 50) < 0) {
                    shade = 0;
                }
                if (nearDepth > 0) {
                    int fog;
                    if ((fog = shade + (segmentDistances[nearSlot] - (trackPosition - 1000 - 1000) >> 12)) < 0) {
                        fog = 0;
                    }
                    graphics.setColor(rowColors[0][fog]);
                } else {
                    graphics.setColor(rowColors[0][shade]);
                }
                int stripHeight;
                // Strips taller than the screen are cut to 137 pixels.
                if ((stripHeight = roadNearY - roadFarY) > 220) {
                    stripHeight = 137;
                }
                graphics.fillRect(0, roadFarY, 176, stripHeight);
            }
            if (nearDepth > 0) {
                // Both sides' scenery is drawn, left first when the road curves one way and right
                // first when it curves the other. The side drawn second overdraws the first.
                if (curveSteps[nearSlot] > 0) {
                    if (topTypes[nearSlot][0] != 255) {
                        drawSegmentScenery(graphics, topTypes[nearSlot][0], true, nearSlot, farSlot, roadFarLeft, roadFarY,
                                roadNearLeft, roadNearY);
                    }
                    if (bottomTypes[nearSlot][0] != 255) {
                        drawSegmentScenery(graphics, bottomTypes[nearSlot][0], true, nearSlot, farSlot, roadFarLeft,
                                roadFarY, roadNearLeft, roadNearY);
                    }
                } else {
                    if (topTypes[nearSlot][1] != 255) {
                        drawSegmentScenery(graphics, topTypes[nearSlot][1], false, nearSlot, farSlot, roadFarRight,
                                roadFarY, roadNearRight, roadNearY);
                    }
                    if (bottomTypes[nearSlot][1] != 255) {
                        drawSegmentScenery(graphics, bottomTypes[nearSlot][1], false, nearSlot, farSlot, roadFarRight,
                                roadFarY, roadNearRight, roadNearY);
                    }
                }
                if (curveSteps[nearSlot] > 0) {
                    if (topTypes[nearSlot][1] != 255) {
                        drawSegmentScenery(graphics, topTypes[nearSlot][1], false, nearSlot, farSlot, roadFarRight,
                                roadFarY, roadNearRight, roadNearY);
                    }
                    if (bottomTypes[nearSlot][1] != 255) {
                        drawSegmentScenery(graphics, bottomTypes[nearSlot][1], false, nearSlot, farSlot, roadFarRight,
                                roadFarY, roadNearRight, roadNearY);
                    }
                } else {
                    if (topTypes[nearSlot][0] != 255) {
                        drawSegmentScenery(graphics, topTypes[nearSlot][0], true, nearSlot, farSlot, roadFarLeft, roadFarY,
                                roadNearLeft, roadNearY);
                    }
                    if (bottomTypes[nearSlot][0] != 255) {
                        drawSegmentScenery(graphics, bottomTypes[nearSlot][0], true, nearSlot, farSlot, roadFarLeft,
                                roadFarY, roadNearLeft, roadNearY);
                    }
                }
            } else {
                // With the near slot clipped, no scenery is drawn for this slice.
                projectedPoints[0][1] = roadFarY;
            }
            // The player is drawn once the strips reach the screen bottom. Layer 1 riders wait
            // until after the objects and features of that slice.
            if (roadNearY >= 220 && riders[0].layer != 1) {
                riders[0].paintInScene(graphics);
            }
            // Challenge start and end lines are shown only in mode 0. Their sprite level comes
            // from the distance beyond trackPosition-2000, in steps of 1024, clamped to the scale
            // table.
            if (gameMode == 0) {
                if ((challengeFlags[farSlot] & 1) != 0) {
                    int fog;
                    if ((fog = segmentDistances[farSlot] - trackPosition + 1000 + 1000 >> 10) < 0) {
                        fog = 0;
                    } else if (fog > scaleLevels.length - 1) {
                        fog = scaleLevels.length - 1;
                    }
                    drawTicks(roadFarLeft, roadFarRight, roadFarY, scaleLevels[fog], true);
                } else if ((challengeFlags[farSlot] & 2) != 0) {
                    int fog;
                    if ((fog = segmentDistances[farSlot] - trackPosition + 1000 + 1000 >> 10) < 0) {
                        fog = 0;
                    } else if (fog > scaleLevels.length - 1) {
                        fog = scaleLevels.length - 1;
                    }
                    drawTicks(roadFarLeft, roadFarRight, roadFarY, scaleLevels[fog], false);
                }
            }
            // Draws every placed object whose distance equals the far slot's start. Objects were
            // placed at a slot start plus 8192, so they match here in far-to-near order.
            while (segmentDistances[nearSlot] + 8192 == activeObjectDistances[scanIndex]) {
                int type = obstacleDefs[activeObjectIds[scanIndex]][0];
                int subtype = obstacleDefs[activeObjectIds[scanIndex]][1];
                projectPoint(roadXs[farSlot] + activeObjectOffsets[scanIndex], horizonY - riders[0].heightOffset
                        + roadZs[farSlot] - obstacleDefs[activeObjectIds[scanIndex]][5], farDepth);
                int objectX = projectedX;
                int objectY = projectedY;
                // Pickups use the sprite for their subtype at the distance's scale level. Subtypes
                // 1 and 2 are drawn again one pixel right with draw flag 2.
                if (type == 0) {
                    int fog;
                    if ((fog = segmentDistances[farSlot] - trackPosition + 1000 + 1000 >> 10) < 0) {
                        fog = 0;
                    } else if (fog > scaleLevels.length - 1) {
                        fog = scaleLevels.length - 1;
                    }
                    SpriteSheet.draw(pickupSpriteBases[subtype] + scaleLevels[fog], objectX, objectY, 0);
                    if (subtype == 1 || subtype == 2) {
                        SpriteSheet.draw(pickupSpriteBases[subtype] + scaleLevels[fog], objectX + 1, objectY, 2);
                    }
                } else if (obstacleSpriteIds[type] != -1) {
                    // Sprite objects (types 11..14) are shown only while they belong to the active
                    // challenge and have not been taken.
                    if (activeObjectChallenges[scanIndex] == activeChallenge && !activeObjectDone[scanIndex]) {
                        int fog;
                        if ((fog = segmentDistances[farSlot] - trackPosition + 1000 + 1000 >> 10) < 0) {
                            fog = 0;
                        } else if (fog > scaleLevels.length - 1) {
                            fog = scaleLevels.length - 1;
                        }
                        if (type == 12 && courseType == 5) {
                            int frame = 0;
                            // Crate frame: 0 at rest, 1 in the first half of a hop and 2 in the
                            // second half; each scale level has three frames starting at 225.
                            if (obstacleDefs[activeObjectIds[scanIndex]][6] > 1) {
                                frame++;
                                if (obstacleDefs[activeObjectIds[scanIndex]][7] > jumpOffsets.length >> 1) {
                                    frame++;
                                }
                            }
                            SpriteSheet.draw(frame + 225 + scaleLevels[fog] * 3, objectX, objectY,
                                    hopMirrorFlags[obstacleDefs[activeObjectIds[scanIndex]][6]]);
                        } else if (type == 14 && courseType == 8) {
                            // A falling target drops from the height 1000 set by startChallenge.
                            // Its fall speed grows by 2 per frame step, so the drops run 2, 4, 6
                            // and it lands on step 32, when the total passes 1000. It then rests
                            // with state 1.
                            if (obstacleDefs[activeObjectIds[scanIndex]][6] == 0) {
                                for (int step = GameState.frameStep; step > 0; step--) {
                                    obstacleDefs[activeObjectIds[scanIndex]][7] += 2;
                                    obstacleDefs[activeObjectIds[scanIndex]][5] -= obstacleDefs[activeObjectIds[scanIndex]][7];
                                }
                                if (obstacleDefs[activeObjectIds[scanIndex]][5] < 0) {
                                    obstacleDefs[activeObjectIds[scanIndex]][5] = 0;
                                    obstacleDefs[activeObjectIds[scanIndex]][6] = 1;
                                }
                            }
                            SpriteSheet.draw(obstacleSpriteIds[type] + scaleLevels[fog], objectX, objectY, 0);
                            short halfSize = SpriteSheet.frames[obstacleSpriteIds[type] + scaleLevels[fog]][4];
                            // Falling targets get a box that alternates colour every five frames.
                            graphics.setColor(GameState.frameCounter % 10 < 5 ? 16777215 : 16711680);
                            graphics.drawRect(objectX - halfSize, objectY - halfSize, halfSize << 1, halfSize << 1);
                        } else if (type != 11 || courseType == 2) {
                            SpriteSheet.draw(obstacleSpriteIds[type] + scaleLevels[fog], objectX, objectY, 0);
                        }
                        if (type == 12) {
                            // A hopping crate rises and falls through jumpOffsets and drifts
                            // sideways 10 per drawn frame. After ten steps its state drops by 2,
                            // back to rest.
                            if (obstacleDefs[activeObjectIds[scanIndex]][6] > 1) {
                                obstacleDefs[activeObjectIds[scanIndex]][5] += jumpOffsets[obstacleDefs[activeObjectIds[scanIndex]][7]];
                                activeObjectOffsets[scanIndex] += hopDriftX[obstacleDefs[activeObjectIds[scanIndex]][6]];
                                obstacleDefs[activeObjectIds[scanIndex]][7]++;
                                if (obstacleDefs[activeObjectIds[scanIndex]][7] >= jumpOffsets.length) {
                                    obstacleDefs[activeObjectIds[scanIndex]][6] -= 2;
                                }
                            }
                            // A resting crate starts a hop in either direction with a chance of 1
                            // in 50 on each drawn frame.
                            if (Controls.randomInt(50) == 1 && obstacleDefs[activeObjectIds[scanIndex]][6] < 2) {
                                obstacleDefs[activeObjectIds[scanIndex]][6] = Controls.randomInt(2) == 1 ? 2 : 3;
                                obstacleDefs[activeObjectIds[scanIndex]][7] = 0;
                            }
                        }
                    }
                } else if (type <= 10 && farSlot != headSegment
                        && (type != 7 && type != 8 && type != 9 && type != 10 || activeObjectChallenges[scanIndex] == activeChallenge)) {
                    // Polygon models need the slot after the far slot to place their points, so
                    // they are skipped on the head slot. Gates and pickups (types 7..10) are shown
                    // only for the active challenge.
                    int beyondSlot;
                    if ((beyondSlot = farSlot + 1) >= 10) {
                        beyondSlot = 0;
                    }
                    int offset = activeObjectOffsets[scanIndex];
                    // Each point is shifted along the slice by its depth over 8192, with x and
                    // height taken from the road there. A depth of 4096 lands halfway between the
                    // two slots' centres and heights.
                    for (int point = 0; point < sceneryShapes[type].length; point++) {
                        int pointX = ((roadXs[beyondSlot] - roadXs[farSlot]) * sceneryShapes[type][point][2] >> 13)
                                + roadXs[farSlot] + sceneryShapes[type][point][0];
                        int pointY = ((roadZs[beyondSlot] - roadZs[farSlot]) * sceneryShapes[type][point][2] >> 13)
                                + roadZs[farSlot] + sceneryShapes[type][point][1];
                        projectPoint(offset + pointX, horizonY + pointY - riders[0].heightOffset
                                - obstacleDefs[activeObjectIds[scanIndex]][5],
                                segmentDistances[farSlot] - (trackPosition - 5096) + sceneryShapes[type][point][2]);
                        projectedPoints[point][0] = projectedX;
                        projectedPoints[point][1] = projectedY;
                    }
                    int fog;
                    // Fog rises one step per 4096 units beyond trackPosition-2000 and picks the
                    // colour column in gradientColors.
                    if ((fog = segmentDistances[farSlot] - (trackPosition - 1000 - 1000) >> 12) < 0) {
                        fog = 0;
                    }
                    int side;
                    // When point 0 projects left of point 1, list 1 is drawn first, otherwise list
                    // 0. Both lists are drawn, so the order decides which faces end up on top.
                    if (sceneryPolys[type].length == 2) {
                        if (projectedPoints[0][0] < projectedPoints[1][0]) {
                            side = 1;
                        } else {
                            side = 0;
                        }
                    } else {
                        side = 0;
                    }
                    for (int length = sceneryPolys[type].length; length > 0; length--) {
                        for (int poly = 0; poly < sceneryPolys[type][side].length; poly++) {
                            graphics.setColor(gradientColors[sceneryPolys[type][side][poly][3]][fog]);
                            SpriteSheet.fillTriangle(graphics, projectedPoints[sceneryPolys[type][side][poly][0]][0],
                                    projectedPoints[sceneryPolys[type][side][poly][0]][1],
                                    projectedPoints[sceneryPolys[type][side][poly][1]][0],
                                    projectedPoints[sceneryPolys[type][side][poly][1]][1],
                                    projectedPoints[sceneryPolys[type][side][poly][2]][0],
                                    projectedPoints[sceneryPolys[type][side][poly][2]][1]);
                        }
                        // Switches to the other triangle list for the second pass.
                        side = 1 - side;
                    }
                }
                if (++scanIndex >= 20) {
                    scanIndex = 0;
                }
            }
            // A strip joins a near lane to a far lane that shows the same feature, or the next
            // feature when it starts where the near one ends, in both position and height.
            for (int nearLane = 0; nearLane < 4; nearLane++) {
                for (int farLane = 0; farLane < 4; farLane++) {
                    if (featureXs[nearSlot][nearLane] <= 640 && featureXs[farSlot][farLane] <= 640
                            && (featureIds[nearSlot][nearLane] == featureIds[farSlot][farLane]
                            || featureDefs[featureIds[nearSlot][nearLane]][5] == featureDefs[featureIds[farSlot][farLane]][4]
                            && featureDefs[featureIds[nearSlot][nearLane]][0] + featureDefs[featureIds[nearSlot][nearLane]][1]
                            == featureDefs[featureIds[farSlot][farLane]][0])) {
                        // Kind 1 is a wide block with half its stored width plus 40-unit ramps to
                        // the road, kind 0 a post 10 each side, and any other kind 5 each side.
                        int kind = featureDefs[featureIds[nearSlot][nearLane]][8];
                        int nearHalfWidth;
                        int farHalfWidth;
                        if (kind == 1) {
                            nearHalfWidth = featureDefs[featureIds[nearSlot][nearLane]][6] >> 1;
                            farHalfWidth = nearHalfWidth;
                        } else if (kind == 0) {
                            nearHalfWidth = 10;
                            farHalfWidth = 10;
                        } else {
                            nearHalfWidth = 5;
                            farHalfWidth = 5;
                        }
                        int baseY = horizonY - riders[0].heightOffset;
                        projectPoint(roadXs[farSlot] + featureXs[farSlot][farLane] - farHalfWidth,
                                baseY + featureYs[farSlot][farLane], farDepth);
                        int farLeft = projectedX;
                        int farTop = projectedY;
                        projectPoint(roadXs[farSlot] + featureXs[farSlot][farLane] + farHalfWidth,
                                baseY + featureYs[farSlot][farLane], farDepth);
                        int farRight = projectedX;
                        // farBase is the road surface under the far end, used for the sides of
                        // posts and walls.
                        projectY(baseY + roadZs[farSlot], farDepth);
                        int farBase = projectedY;
                        int nearRampRight = 0;
                        int nearRampLeft = 0;
                        int farRampRight = 0;
                        int farRampLeft = 0;
                        int nearRampY = 0;
                        int farRampY = 0;
                        if (kind == 1) {
                            projectPoint(roadXs[farSlot] + featureXs[farSlot][farLane] - (nearHalfWidth + 40),
                                    baseY + roadZs[farSlot], farDepth);
                            farRampLeft = projectedX;
                            farRampY = projectedY;
                            projectX(roadXs[farSlot] + featureXs[farSlot][farLane] + (nearHalfWidth + 40), farDepth);
                            farRampRight = projectedX;
                        }
                        // Strips whose far top is below the screen are skipped.
                        if (farTop < 220) {
                            int nearLeft;
                            int nearTop;
                            int nearRight;
                            int nearBase;
                            // A near end behind the camera plane is projected with the far-depth
                            // helpers. Its base row is computed inline with the same formula, with
                            // tilt measured from depth+4096.
                            if (nearDepth > 0) {
                                if (kind == 1) {
                                    projectPoint(roadXs[nearSlot] + featureXs[nearSlot][nearLane] - (nearHalfWidth + 40),
                                            baseY + roadZs[nearSlot], nearDepth);
                                    nearRampLeft = projectedX;
                                    nearRampY = projectedY;
                                    projectX(roadXs[nearSlot] + featureXs[nearSlot][nearLane] + (nearHalfWidth + 40), nearDepth);
                                    nearRampRight = projectedX;
                                }
                                projectPoint(roadXs[nearSlot] + featureXs[nearSlot][nearLane] - nearHalfWidth,
                                        baseY + featureYs[nearSlot][nearLane], nearDepth);
                                nearLeft = projectedX;
                                nearTop = projectedY;
                                projectX(roadXs[nearSlot] + featureXs[nearSlot][nearLane] + nearHalfWidth, nearDepth);
                                nearRight = projectedX;
                                projectY(baseY + roadZs[nearSlot], nearDepth);
                                nearBase = projectedY;
                            } else {
                                if (kind == 1) {
                                    projectPointFar(roadXs[nearSlot] + featureXs[nearSlot][nearLane] - (nearHalfWidth + 40),
                                            baseY + roadZs[nearSlot], nearDepth);
                                    nearRampLeft = projectedX;
                                    nearRampY = projectedY;
                                    projectXFar(roadXs[nearSlot] + featureXs[nearSlot][nearLane] + (nearHalfWidth + 40),
                                            nearDepth);
                                    nearRampRight = projectedX;
                                }
                                projectPointFar(roadXs[nearSlot] + featureXs[nearSlot][nearLane] - nearHalfWidth,
                                        baseY + featureYs[nearSlot][nearLane], nearDepth);
                                nearLeft = projectedX;
                                nearTop = projectedY;
                                projectXFar(roadXs[nearSlot] + featureXs[nearSlot][nearLane] + nearHalfWidth, nearDepth);
                                nearRight = projectedX;
                                int groundLevel = baseY + roadZs[nearSlot];
                                nearBase = projectedY = 110
                                        + (groundLevel + ((tiltCurrent >> 8) * (nearDepth + 4096 - 5096) >> 10) << 14)
                                        / (nearDepth + 4096 + 4096);
                            }
                            int fog;
                            if ((fog = segmentDistances[nearSlot] - (trackPosition - 1000 - 1000) >> 12) < 0) {
                                fog = 0;
                            }
                            // Kind 1: ramp faces on both sides, then a top face when it faces the
                            // camera, then the near ramp. When the near end was clipped, the far
                            // end's own face is drawn first.
                            if (kind == 1) {
                                int shadeFog;
                                if ((shadeFog = 10 - Math.abs(roadZs[farSlot] - roadZs[nearSlot]) / 50
                                        + (segmentDistances[nearSlot] - (trackPosition - 1000 - 1000) >> 12)) < 0) {
                                    shadeFog = 0;
                                }
                                // A clipped near end hides the strip's start, so the far end's
                                // face is filled to keep it closed.
                                if (nearDepth <= 0) {
                                    graphics.setColor(rowColors[0][shadeFog]);
                                    SpriteSheet.fillTriangle(graphics, farLeft, farTop, farRight, farTop, farRampLeft, farRampY);
                                    SpriteSheet.fillTriangle(graphics, farRight, farTop, farLeft, farRampY, farRampRight, farRampY);
                                }
                                graphics.setColor(gradientColors[0][fog]);
                                SpriteSheet.fillTriangle(graphics, farLeft, farTop, farRampLeft, farRampY, nearLeft, nearTop);
                                SpriteSheet.fillTriangle(graphics, farRampLeft, farRampY, nearLeft, nearTop, nearRampLeft, nearRampY);
                                SpriteSheet.fillTriangle(graphics, farRight, farTop, farRampRight, farRampY, nearRight, nearTop);
                                SpriteSheet.fillTriangle(graphics, farRampRight, farRampY, nearRight, nearTop, nearRampRight,
                                        nearRampY);
                                graphics.setColor(rowColors[0][shadeFog]);
                                if (farTop < nearTop) {
                                    SpriteSheet.fillTriangle(graphics, farLeft, farTop, farRight, farTop, nearLeft, nearTop);
                                    SpriteSheet.fillTriangle(graphics, farRight, farTop, nearLeft, nearTop, nearRight, nearTop);
                                }
                                graphics.setColor(gradientColors[0][fog]);
                                SpriteSheet.fillTriangle(graphics, nearLeft, nearTop, nearRight, nearTop, nearRampLeft, nearRampY);
                                SpriteSheet.fillTriangle(graphics, nearRight, nearTop, nearRampLeft, nearRampY, nearRampRight,
                                        nearRampY);
                            } else if (kind == 0) {
                                graphics.setColor(gradientColors[5][fog]);
                                // A near base of exactly 0 is moved to the screen bottom.
                                if (nearBase == 0) {
                                    nearBase = 220;
                                }
                                // Kind 0: walls from top to road on both sides, an end face when
                                // the near end was clipped, and a lighter top when it faces the
                                // camera.
                                if (nearDepth <= 0) {
                                    SpriteSheet.fillTriangle(graphics, farLeft, farTop, farRight, farTop, farLeft, farBase);
                                    SpriteSheet.fillTriangle(graphics, farRight, farTop, farLeft, farBase, farRight, farBase);
                                }
                                SpriteSheet.fillTriangle(graphics, farLeft, farTop, farLeft, farBase, nearLeft, nearTop);
                                SpriteSheet.fillTriangle(graphics, farLeft, farBase, nearLeft, nearTop, nearLeft, nearBase);
                                SpriteSheet.fillTriangle(graphics, farRight, farTop, farRight, farBase, nearRight, nearTop);
                                SpriteSheet.fillTriangle(graphics, farRight, farBase, nearRight, nearTop, nearRight, nearBase);
                                if (farTop < nearTop) {
                                    graphics.setColor(gradientColors[11][fog]);
                                    SpriteSheet.fillTriangle(graphics, farLeft, farTop, farRight, farTop, nearLeft, nearTop);
                                    SpriteSheet.fillTriangle(graphics, farRight, farTop, nearLeft, nearTop, nearRight, nearTop);
                                }
                                graphics.setColor(gradientColors[5][fog]);
                                SpriteSheet.fillTriangle(graphics, nearLeft, nearTop, nearRight, nearTop, nearLeft, nearBase);
                                SpriteSheet.fillTriangle(graphics, nearRight, nearTop, nearLeft, nearBase, nearRight, nearBase);
                            } else if (kind == 2) {
                                // Kind 2: plain rectangles at both ends, with the near one only
                                // when it is in front of the camera, joined by a top face.
                                graphics.setColor(gradientColors[13][fog]);
                                graphics.fillRect(farLeft, farTop, farRight - farLeft, farBase - farTop);
                                if (nearDepth > 0) {
                                    graphics.fillRect(nearLeft, nearTop, nearRight - nearLeft, nearBase - nearTop);
                                }
                                graphics.setColor(gradientColors[12][fog]);
                                SpriteSheet.fillTriangle(graphics, farLeft, farTop, farRight, farTop, nearLeft, nearTop);
                                SpriteSheet.fillTriangle(graphics, farRight, farTop, nearLeft, nearTop, nearRight, nearTop);
                            }
                        }
                    }
                }
            }
            if (roadNearY >= 220 && riders[0].layer == 1) {
                riders[0].paintInScene(graphics);
            }
            // Other riders between this slice's ends are placed by the same linear blend as the
            // road. They are projected at a depth based on how far they trail the player, and get
            // a shadow sized from their sprite height.
            for (int r = 1; r < riderCount; r++) {
                if (riders[r].distance < segmentDistances[farSlot]) {
                    riders[r].farSegment = farSlot;
                    riders[r].nearSegment = nearSlot;
                    riders[r].groundHeight = roadZs[nearSlot] + ((roadZs[farSlot] - roadZs[nearSlot])
                            * (riders[r].distance - segmentDistances[nearSlot]) >> 13);
                    // Their screen x follows the road centre blended across the slice plus their
                    // own offset.
                    int riderX = riders[r].lateralX + roadXs[nearSlot] + ((roadXs[farSlot] - roadXs[nearSlot])
                            * (riders[r].distance - segmentDistances[nearSlot]) >> 13);
                    int riderY = horizonY - riders[0].heightOffset + riders[r].height;
                    projectPoint(riderX, riderY, 5096 - (riders[0].distance - riders[r].distance));
                    riders[r].previousScreenX = riders[r].screenX;
                    riders[r].screenX = projectedX;
                    riders[r].screenY = projectedY;
                    riders[r].shadowY = projectedY;
                    short spriteHeight = SpriteSheet.frames[58][4];
                    projectY(riderY - spriteHeight, 5096 - (riders[0].distance - riders[r].distance));
                    // Shadow size grows with the rider's on-screen height. At full sprite height
                    // it is 48+240, and drawing uses it divided by 8 for width and by 32 for
                    // height.
                    riders[r].shadowSize = 48 + 240 * (riders[r].screenY - projectedY) / spriteHeight;
                    projectY(horizonY - riders[0].heightOffset + riders[r].groundHeight,
                            5096 - (riders[0].distance - riders[r].distance));
                    graphics.setColor(132, 160, 180);
                    graphics.fillRoundRect(projectedX - (riders[r].shadowSize >> 4), projectedY, riders[r].shadowSize >> 3,
                            riders[r].shadowSize >> 5, riders[r].shadowSize >> 3, riders[r].shadowSize >> 5);
                    riders[r].paint(graphics);
                } else if (riders[r].distance < riders[0].distance - 4096 && roadNearY >= 220) {
                    // A rider more than 4096 behind the player is shown as a small red and black
                    // arrow at the screen bottom, below its lane.
                    projectX(riders[r].lateralX + roadXs[nearSlot], 5096);
                    riders[r].previousScreenX = riders[r].screenX;
                    riders[r].screenX = projectedX;
                    graphics.setColor(0);
                    SpriteSheet.fillTriangle(graphics, projectedX - 3, 216, projectedX, 219, projectedX + 3, 216);
                    graphics.setColor(16711680);
                    SpriteSheet.fillTriangle(graphics, projectedX - 3, 217, projectedX, 220, projectedX + 3, 217);
                }
            }
        }
        // The player is painted last, over the whole scene.
        riders[0].paint(graphics);
    }

    /**
     * Draws one roadside scenery code beside a slice. leftSide mirrors the model's x and picks
     * which road edge it hangs from; farX, farY, nearX and nearY are that edge's projected ends.
     */
    private static void drawSegmentScenery(Graphics graphics, int shape, boolean leftSide, int nearSlot, int farSlot,
            int farX, int farY, int nearX, int nearY) {
        // Entries 0 and 1 hold the road edge ends, so shapeDefs can join scenery to the road.
        projectedPoints[0][0] = farX;
        projectedPoints[0][1] = farY;
        projectedPoints[1][0] = nearX;
        projectedPoints[1][1] = nearY;
        for (int point = sceneryPoints[shape].length - 1; point >= 0; point--) {
            // Depth was multiplied by 8 at startup, so a stored depth of 1024 reaches 8192, the
            // full slice. For the right side x is negated and the model is pushed out from +640
            // instead of -640.
            int pointX = ((roadXs[farSlot] - roadXs[nearSlot]) * sceneryPoints[shape][point][2] >> 13)
                    + roadXs[nearSlot] + (leftSide ? sceneryPoints[shape][point][0] : -sceneryPoints[shape][point][0]);
            int pointY = ((roadZs[farSlot] - roadZs[nearSlot]) * sceneryPoints[shape][point][2] >> 13)
                    + roadZs[nearSlot] + sceneryPoints[shape][point][1];
            // Each point sits at its own depth inside the slice, counted from the camera plane.
            projectPoint(pointX + (leftSide ? -640 : 640), horizonY + pointY - riders[0].heightOffset,
                    segmentDistances[nearSlot] - (trackPosition - 5096) + sceneryPoints[shape][point][2]);
            projectedPoints[point + 2][0] = projectedX;
            projectedPoints[point + 2][1] = projectedY;
        }
        int fog;
        if ((fog = segmentDistances[nearSlot] - (trackPosition - 1000 - 1000) >> 12) < 0) {
            fog = 0;
        }
        // Parts are drawn in order, so later parts cover earlier ones.
        for (int part = 0; part < shapeDefs[shape].length; part++) {
            switch (shapeDefs[shape][part][0]) {
                case 0:
                    graphics.setColor(gradientColors[shapeDefs[shape][part][3]][fog]);
                    graphics.drawLine(projectedPoints[shapeDefs[shape][part][1]][0],
                            projectedPoints[shapeDefs[shape][part][1]][1], projectedPoints[shapeDefs[shape][part][2]][0],
                            projectedPoints[shapeDefs[shape][part][2]][1]);
                    break;
                case 1:
                    graphics.setColor(gradientColors[shapeDefs[shape][part][3]][fog]);
                    // Rectangles run from the first point to the second. On the right side the x
                    // ends are swapped because the model is mirrored.
                    if (leftSide) {
                        graphics.fillRect(projectedPoints[shapeDefs[shape][part][1]][0],
                                projectedPoints[shapeDefs[shape][part][1]][1],
                                projectedPoints[shapeDefs[shape][part][2]][0] - projectedPoints[shapeDefs[shape][part][1]][0] + 1,
                                projectedPoints[shapeDefs[shape][part][2]][1] - projectedPoints[shapeDefs[shape][part][1]][1] + 1);
                        break;
                    }
                    graphics.fillRect(projectedPoints[shapeDefs[shape][part][2]][0],
                            projectedPoints[shapeDefs[shape][part][1]][1],
                            projectedPoints[shapeDefs[shape][part][1]][0] - projectedPoints[shapeDefs[shape][part][2]][0] + 1,
                            projectedPoints[shapeDefs[shape][part][2]][1] - projectedPoints[shapeDefs[shape][part][1]][1] + 1);
                    break;
                // Triangles carry their colour row in the fifth byte; lines, rectangles and bars
                // carry it in the fourth.
                case 2:
                    graphics.setColor(gradientColors[shapeDefs[shape][part][4]][fog]);
                    SpriteSheet.fillTriangle(graphics, projectedPoints[shapeDefs[shape][part][1]][0],
                            projectedPoints[shapeDefs[shape][part][1]][1], projectedPoints[shapeDefs[shape][part][2]][0],
                            projectedPoints[shapeDefs[shape][part][2]][1], projectedPoints[shapeDefs[shape][part][3]][0],
                            projectedPoints[shapeDefs[shape][part][3]][1]);
                    break;
                case 3:
                    // A one-pixel-wide bar from the first point down to the second point's row.
                    graphics.setColor(gradientColors[shapeDefs[shape][part][3]][fog]);
                    graphics.fillRect(projectedPoints[shapeDefs[shape][part][1]][0],
                            projectedPoints[shapeDefs[shape][part][1]][1], 1,
                            projectedPoints[shapeDefs[shape][part][2]][1] - projectedPoints[shapeDefs[shape][part][1]][1]);
                    break;
                default:
                    break;
            }
        }
    }

    // maps each 1024-unit depth step to a sprite level by its on-screen scale
    private static void buildScaleTable() {
        // Slot k holds the sprite level for depth 4096+1024k, judged by how wide a 1000-unit
        // offset appears there compared with depth 4096.
        int depth = 4096;
        int slot = 0;
        scaleLevels = new int[56];
        // Reference width at depth 4096; with the camera at 0 it is 1000 pixels.
        projectPoint(1000, 0, 4096);
        int baseWidth = projectedX - 88;
        int level = 0;
        // Fills the 55 slots for depths 4096..59392, and the last slot repeats the final level.
        while (depth <= 60000) {
            // Once level 10 is reached, no more projections are made and the level stays.
            if (level < 10) {
                projectPoint(1000, 0, depth);
                // At depth 8192 the width halves to a ratio of 500. That passes 900, 765, 650 and
                // 520 but not 416, so level 4.
                int ratio = (projectedX - 88) * 1000 / baseWidth;
                for (; level < 11 && ratio <= scaleRatios[level + 1]; level++) {}
            }
            // The level is stored after depth steps, so each slot keeps the level found at its own
            // depth.
            depth += 1024;
            scaleLevels[slot] = level;
            slot++;
        }
        for (; slot < scaleLevels.length; slot++) {
            scaleLevels[slot] = scaleLevels[slot - 1];
        }
    }

    /**
     * Makes a challenge active. It sets the type, timer, target counters and HUD slide-ins,
     * restores the round score saved at the offer, and outside the offer state moves the track to
     * two slots past the challenge start.
     */
    private static void startChallenge(int challenge, boolean unused) {
        activeChallenge = challenge;
        courseType = (courseEntry = courseData[trackIndex][challenge])[0];
        // Time in seconds becomes frames at 30 per second, so 20 seconds is 600 frames.
        timer = courseEntry[2] * 30;
        score = 0;
        // Each type clears only the counter it is judged on and reads its target from parameter
        // [4]. Type 1 also picks a trick group, and type 4 a gate limit, from parameter [5].
        switch (courseType) {
            case 0:
            case 6:
            case 7:
                targetScore = courseEntry[4];
                break;
            case 1:
                progress = 0;
                trickGroupPoints = 0;
                trickGroupMask = trickGroupMasks[courseEntry[5]];
                trickGroupTextId = trickGroupTextIds[courseEntry[5]];
                targetScore = courseEntry[4];
                break;
            case 2:
                hitCount = 0;
                targetHits = courseEntry[4];
                break;
            case 3:
                pickupCount = 0;
                targetPickups = courseEntry[4];
                break;
            case 4:
                pickupCount = 0;
                gateCount = 0;
                targetPickups = courseEntry[4];
                gateLimit = courseEntry[5];
                break;
            case 5:
                crateCount = 0;
                targetCrates = courseEntry[4];
                break;
            case 8:
                // Falling targets are raised back to height 1000 with their fall state cleared, so
                // every restart drops them again.
                for (int obj = 0; obj < obstacleDefs.length; obj++) {
                    if (obstacleDefs[obj][0] == 14) {
                        obstacleDefs[obj][6] = 0;
                        obstacleDefs[obj][7] = 0;
                        obstacleDefs[obj][5] = 1000;
                    }
                }
                doubleCount = 0;
                targetDoubles = courseEntry[4];
                break;
            default:
                break;
        }
        resetCombo(true);
        timerSlideOffset = 44;
        sideSlideOffset = 352;
        topSlideOffset = 110;
        // Restores the round score saved when the challenge was offered, so a restart drops points
        // gained during the failed attempt.
        roundScore = savedRoundScore;
        // In the offer state play goes on from where the rider is; otherwise the track restarts
        // 16384 past the challenge start.
        if (GameState.state != 103) {
            resetTrack(courseEntry[3] + 16384, false);
        }
    }

    /**
     * Restarts play at a track position: the segment holding it, the riders, power-ups and object
     * ring are reset and the ring is rebuilt. With resetCamera, the tilt and horizon snap to the
     * new ground.
     */
    private static void resetTrack(int position, boolean resetCamera) {
        currentSegment = 0;
        // Finds the first segment whose end lies past the position.
        while (segmentStartX[currentSegment] + segmentLength[currentSegment] <= position) {
            currentSegment++;
        }
        riders[0].countdownTimer = 0;
        respawning = false;
        // Adds trackLength so the position keeps the lap offset used by generateSegments.
        trackPosition = position + trackLength;
        for (int r = 0; r < riderCount; r++) {
            riders[r].reset(r);
        }
        for (int i = 0; i < 4; i++) {
            pickupCounts[i] = 0;
            pickupTimers[i] = 0;
        }
        riders[0].countdown = 3;
        trackOffset = 0;
        riders[0].lateralX = 0;
        riders[0].previousX = riders[0].lateralX;
        for (int i = 0; i < activeObjectIds.length; i++) {
            activeObjectIds[i] = 0;
        }
        for (int i = 0; i < activeObjectDistances.length; i++) {
            activeObjectDistances[i] = 0;
        }
        objectCursor = 19;
        // The object ring restarts empty with the cursor on slot 19 holding the largest int
        // distance.
        activeObjectDistances[objectCursor] = Integer.MAX_VALUE;
        nextObjectIndex = 0;
        score = 0;
        // Regenerates the ring here so the rider's ground height is valid before the optional
        // camera snap.
        generateSegments(true);
        if (resetCamera) {
            tiltCurrent = 0;
            horizonY = 110 - riders[0].groundHeight;
            riders[0].height = riders[0].groundHeight;
            riders[0].previousHeight = riders[0].height;
        }
    }

    /**
     * Clears the open combo and the popup value when asked. In a trick-group challenge, progress
     * falls back to the points kept so far.
     */
    static void resetCombo(boolean reset) {
        if (!reset) {
            return;
        }
        riders[0].lastTrick = -1;
        comboPoints = 0;
        comboCount = 0;
        riders[0].currentTrick = -1;
        scoreDisplay = 0;
        if (courseType == 1) {
            progress = trickGroupPoints;
        }
    }

    /**
     * Adds points to the open combo and the popup. In a trick-group challenge they also count
     * toward the group when the trick's bit is in the mask.
     */
    static void addScore(int trick, int points) {
        scoreDisplay = comboPoints += points;
        // For mask 16 only trick 4 adds to the group total.
        if (courseType == 1 && (trickGroupMask & 1 << trick) != 0) {
            trickGroupPoints += points;
        }
    }

    /**
     * Records a finished trick: it raises the combo multiplier, shifts the two message lines up,
     * adds the trick name (prefixed "+ " after the first), counts the combo and, when award is
     * set, adds the trick's points. Trick 14 is treated as 9.
     */
    static void showTrickMessage(boolean show, int trick, boolean award) {
        if (trick == 9 || trick == 14) {
            trick = 9;
        }
        if (!show) {
            return;
        }
        riders[0].currentTrick = -1;
        // The multiplier starts at 10 (x1.0) and gains a tenth of its gap to 40. It runs 10, 13,
        // 15, 17, 19, 21, 22 and onward, capped at 30.
        if (comboCount == 0) {
            comboMultiplier = 10;
        } else {
            comboMultiplier += (40 - comboMultiplier) / 10;
        }
        if (comboMultiplier > 30) {
            comboMultiplier = 30;
        }
        // A trick after the combo ended starts a fresh popup: open points and both lines are
        // cleared.
        if (trickEnded) {
            comboPoints = 0;
            for (int line = 0; line < 2; line++) {
                trickMessages[line] = null;
            }
        }
        int line;
        for (line = 0; line <= 0; line++) {
            trickMessages[line] = trickMessages[line + 1];
        }
        if (comboCount == 0) {
            trickMessages[line] = GameState.texts[trick + 52];
        } else {
            trickMessages[line] = new StringBuffer("+ ").append(GameState.texts[trick + 52]).toString();
        }
        comboCount++;
        scorePopupShown = true;
        trickEnded = false;
        if (award) {
            addScore(trick, scoreValues[trick]);
        }
    }

    /**
     * Stamps the popup timer when a run of tricks starts, unless the combo has already ended.
     */
    static void commitScoreStart(boolean start) {
        if (!start) {
            return;
        }
        if (!trickEnded) {
            lastTimeMillis = System.currentTimeMillis();
        }
    }

    /**
     * Folds the open combo into the score and round score using the multiplier, and updates
     * longest-combo and best-gain stats. A 12-trick combo unlocks slot 1, and a score of 25000
     * unlocks slot 2.
     */
    private static void bankScore(boolean bank) {
        if (!bank) {
            return;
        }
        // The multiplier is in tenths: 250 points at 15 give 375.
        int gained = comboPoints * comboMultiplier / 10;
        score += gained;
        roundScore += gained;
        // In a trick-group challenge the group points become the new progress.
        if (courseType == 1) {
            progress = trickGroupPoints;
        }
        if (comboCount > ScreenController.longestCombo) {
            ScreenController.longestCombo = comboCount;
        }
        if (gained > ScreenController.bestComboGain) {
            ScreenController.bestComboGain = gained;
        }
        if (comboCount >= 12) {
            ScreenController.unlockedSlots[1] = true;
        }
        if (score >= 25000) {
            ScreenController.unlockedSlots[2] = true;
        }
    }

    /**
     * Closes the open combo, banking it first when asked. The popup timer starts when the combo
     * first ends.
     */
    static void endCombo(boolean end, boolean bank) {
        if (!end) {
            return;
        }
        if (bank) {
            bankScore(end);
        }
        if (!trickEnded) {
            lastTimeMillis = System.currentTimeMillis();
        }
        trickEnded = true;
        comboCount = 0;
        riders[0].currentTrick = -1;
        // In a trick-group challenge, unbanked group points are thrown away by resetting them to
        // the banked progress.
        if (courseType == 1) {
            trickGroupPoints = progress;
        }
    }

    /**
     * Draws the combo popup: the value in digit sprites centred at y 86, sparks for large values,
     * the trick lines above and the multiplier beside it. Nothing is drawn when hidden or when the
     * value is 0.
     */
    private static void drawHud(Graphics graphics, int value, boolean visible, boolean unused) {
        int[] digits = new int[8];
        if (visible && value > 0) {
            int count = 0;
            int width = 0;
            int rest = value;
            // Digits fill the 8-entry array from the right while their widths add up, so 375 sits
            // in the last three entries with its total width known.
            while (rest > 0) {
                digits[7 - count] = rest % 10;
                width += SpriteSheet.frames[digits[7 - count] + 334][3];
                rest /= 10;
                count++;
            }
            // Centres the digits on the 176-pixel screen.
            int x = 176 - width >> 1;
            int sparkRate = 0;
            // Above 2000, 5000 or 10000 points, sparks come every 8, 6 or 2 frames. They come from
            // the left edge on one frame of the cycle and the right edge half a cycle later.
            if (value > 10000) {
                sparkRate = 2;
            } else if (value > 5000) {
                sparkRate = 6;
            } else if (value > 2000) {
                sparkRate = 8;
            }
            if (sparkRate > 0) {
                if (GameState.frameCounter % sparkRate == 0) {
                    SpriteSheet.addParticle(x, 86 + Math.abs(Controls.random.nextInt() % digitHeight),
                            (byte) -(6 + Math.abs(Controls.random.nextInt() % 6)), (byte) (Controls.random.nextInt() % 6),
                            (byte) 0, (byte) 0, (byte) 1, (byte) 1, (byte) 1, (byte) 1, (byte) 12,
                            Controls.random.nextInt() % 2 == 0 ? 255 : 16776960, (byte) 1);
                } else if (GameState.frameCounter % sparkRate == sparkRate >> 1) {
                    SpriteSheet.addParticle(x + width, 86 + Math.abs(Controls.random.nextInt() % digitHeight),
                            (byte) (6 + Math.abs(Controls.random.nextInt() % 6)), (byte) (Controls.random.nextInt() % 6),
                            (byte) 0, (byte) 0, (byte) 1, (byte) 1, (byte) 1, (byte) 1, (byte) 12,
                            Controls.random.nextInt() % 2 == 0 ? 255 : 16776960, (byte) 1);
                }
            }
            for (int i = 0; i < count; i++) {
                SpriteSheet.draw(334 + digits[8 - count + i], x, 86, 0);
                x += SpriteSheet.frames[334 + digits[8 - count + i]][3];
            }
            // Trick lines sit just above the digits. During a challenge only the newest line is
            // shown.
            int lineY = 82 - (TextRenderer.maxAdvances[1] << 1);
            for (int line = 0; line < 2; line++) {
                if (trickMessages[line] != null && (activeChallenge == -1 || line == 1)) {
                    TextRenderer.drawText(graphics, 1, trickMessages[line], 88, lineY, 0, 17, -1);
                }
                lineY += TextRenderer.maxAdvances[1];
            }
            // The multiplier prints as a decimal; 15 shows " x1.5" after the last digit.
            if (comboMultiplier > 10) {
                TextRenderer.drawText(graphics, 1, new StringBuffer(" x").append(comboMultiplier / 10).append(".")
                        .append(comboMultiplier % 10).toString(), x, 86 + digitHeight - 2, 0, 68, -1);
            }
        }
    }

    /**
     * Draws the race HUD in play and finish states: round score and target bar, the active
     * challenge's counter, timer and trick-group bar. It then moves the slide-in offsets and, for
     * states 10, 7 and 8, draws the rider's gauge.
     */
    private static void drawStatus(Graphics graphics) {
        if (GameState.state == 102 || GameState.state == 114) {
            // Free ride shows only the round score. Mode 0 also shows the target and a 58-pixel
            // progress bar.
            if (gameMode == 1) {
                TextRenderer.drawText(graphics, 0, String.valueOf(roundScore), 7, 0 + TextRenderer.maxAdvances[0],
                        0, 68, -1);
            } else {
                TextRenderer.drawText(graphics, 0, String.valueOf(roundScore), 7 + scoreDigitWidth,
                        0 + TextRenderer.maxAdvances[0], 0, 72, -1);
                TextRenderer.drawText(graphics, 1, new StringBuffer("/")
                        .append(roundTargets[ScreenController.selectedTrack]).toString(), 7 + scoreDigitWidth,
                        0 + TextRenderer.maxAdvances[0], 0, 68, -1);
                int barFill = 58;
                if (roundScore < roundTargets[trackIndex]) {
                    // Bar fill in pixels: with target 20000 and score 5000, 5000/20*58/1000 = 14.
                    // A score at or above target fills all 58.
                    barFill = roundScore / (roundTargets[trackIndex] / 1000) * 58 / 1000;
                }
                graphics.setColor(GameState.frameCounter % 5 == 0 ? -2130771968 : -2130706688);
                graphics.fillRect(8, scoreBarY + 1, barFill, 3);
                graphics.setClip(0, 0, 176, 220);
                graphics.setColor(0);
                graphics.fillRect(7, scoreBarY + 1, 2, 4);
                graphics.fillRect(8, scoreBarY, 58, 2);
                graphics.fillRect(65, scoreBarY + 1, 2, 4);
                graphics.fillRect(8, scoreBarY + 4, 58, 2);
                // Each challenge type shows its counter against its target with its own icon.
                if (activeChallenge != -1) {
                    if (courseType == 4 || courseType == 3) {
                        drawLabel(graphics, 110, 27, 0, new StringBuffer().append(pickupCount).append(" of ")
                                .append(targetPickups).toString(), 354, 0, false);
                    }
                    if (courseType == 0 || courseType == 6 || courseType == 7) {
                        drawLabel(graphics, 110, 27, 0, new StringBuffer().append(score).append("/").append(targetScore)
                                .toString(), 353, 0, true);
                    }
                    if (courseType == 2) {
                        drawLabel(graphics, 110, 27, 0, new StringBuffer().append(hitCount).append(" / ").append(targetHits)
                                .toString(), 356, 0, true);
                        // The "+2" stays about ten frames from the first frame it is drawn, then
                        // is cleared.
                        if (showPlusTwo) {
                            if (plusTwoStart == 0) {
                                plusTwoStart = GameState.frameCounter;
                                TextRenderer.drawText(graphics, 0, "+2", 88, 55, 0, 17, -1);
                            } else if (GameState.frameCounter - plusTwoStart > 10) {
                                showPlusTwo = false;
                                plusTwoStart = 0;
                            } else {
                                TextRenderer.drawText(graphics, 0, "+2", 88, 55, 0, 17, -1);
                            }
                        }
                    }
                    if (courseType == 8) {
                        drawLabel(graphics, 110, 27, 0, new StringBuffer().append(doubleCount).append(" / ")
                                .append(targetDoubles).toString(), 357, 0, true);
                    }
                    if (courseType == 5) {
                        drawLabel(graphics, 110, 27, 0, new StringBuffer().append(crateCount).append(" / ")
                                .append(targetCrates).toString(), 359, 0, true);
                    }
                    // Seconds are rounded up from frames; 200 frames shows "0:07". The extra zero
                    // is dropped from ten seconds up.
                    String timeText = new StringBuffer().append(timer + 30 >= 300 ? "0:" : "0:0").append((timer + 30) / 30)
                            .toString();
                    SpriteSheet.draw(355, 154 + SpriteSheet.frames[355][3] + timerSlideOffset,
                            13 + (TextRenderer.maxAdvances[0] >> 1) + (SpriteSheet.frames[355][6] >> 1), 0);
                    TextRenderer.drawText(graphics, 0, timeText, 154 + timerSlideOffset, 13, 0, 8, -1);
                    // Trick-group challenges add a bar under the group name. The grey part shows
                    // all group points and the yellow part banked progress, both as fractions of
                    // the target.
                    if (courseType == 1) {
                        SpriteSheet.draw(352, 88, 52, 0);
                        graphics.setColor(0);
                        graphics.fillRect(barX, 52 - (barHeight >> 1), barWidth, barHeight);
                        graphics.setClip(barX, 52 - (barHeight >> 1), barWidth, barHeight);
                        graphics.setColor(6316128);
                        graphics.fillRect(barX, 52 - (barHeight >> 1), trickGroupPoints * barWidth / targetScore, barHeight);
                        graphics.setColor(16776960);
                        graphics.fillRect(barX, 52 - (barHeight >> 1), progress * barWidth / targetScore, barHeight);
                        graphics.setClip(0, 0, 176, 220);
                        TextRenderer.drawText(graphics, 1, GameState.texts[trickGroupTextId], 88,
                                52 - TextRenderer.maxAdvances[1], 0, 17, -1);
                    }
                }
            }
        }
        // The timer offset roughly halves each draw, 44, 21, 10, 4, 1, 0, so the timer slides in
        // from the right.
        if (timerSlideOffset > 0) {
            timerSlideOffset -= (timerSlideOffset >> 1) + 1;
        }
        if (sideSlideOffset > 0) {
            sideSlideOffset -= (timerSlideOffset >> 1) + 1;
        }
        if (topSlideOffset > 0) {
            topSlideOffset -= (timerSlideOffset >> 1) + 1;
        }
        // In state 10 a vertical marker beside the rider shows gauge/4096 of its height. It goes
        // on the side of the rider nearer the screen centre.
        if (riders[0].state == 10) {
            int gaugeY = markerHeight * riders[0].gauge / 4096;
            int markerX;
            if (riders[0].screenX < 88) {
                markerX = riders[0].screenX + 11;
            } else {
                markerX = riders[0].screenX - 22;
            }
            SpriteSheet.draw(348, markerX, riders[0].screenY - (markerHeight >> 1), 0);
            graphics.setColor(0);
            graphics.fillRect(markerX - (markerWidth >> 1), riders[0].screenY - markerHeight + gaugeY, markerWidth, 3);
            graphics.setColor(16776960);
            graphics.fillRect(markerX - (markerWidth >> 1) + 1, riders[0].screenY - markerHeight + gaugeY + 1,
                    markerWidth - 2, 1);
            return;
        }
        // In states 7 and 8 a horizontal flag under the rider shows the gauge as a fraction of its
        // width.
        if (riders[0].state == 7 || riders[0].state == 8) {
            int gaugeX = flagWidth * riders[0].gauge / 4096;
            SpriteSheet.draw(349, riders[0].screenX, riders[0].screenY + 14, 0);
            graphics.setColor(0);
            graphics.fillRect(riders[0].screenX - (flagWidth >> 1) + gaugeX, riders[0].screenY + 14 - (flagHeight >> 1), 3,
                    flagHeight);
            graphics.setColor(16776960);
            graphics.fillRect(riders[0].screenX - (flagWidth >> 1) + gaugeX + 1,
                    riders[0].screenY + 14 - (flagHeight >> 1) + 1, 1, flagHeight - 2);
        }
    }

    /**
     * Draws a challenge counter right of centre near the top, then the icon matching its id at a
     * fixed x. Score-type counters use a wider text position.
     */
    private static void drawLabel(Graphics graphics, int labelX, int labelY, int padding, String text, int icon,
            int option, boolean scoreText) {
        TextRenderer.drawText(graphics, 0, text, scoreText ? 158 : 103, 27 + (TextRenderer.maxAdvances[0] >> 1),
                0, 10, -1);
        if (icon == 353) {
            SpriteSheet.draw(icon, 132, 27 + (TextRenderer.maxAdvances[0] >> 1), 0);
            return;
        }
        if (icon == 354) {
            SpriteSheet.draw(icon, 110, 27 + (TextRenderer.maxAdvances[0] >> 1), 0);
            return;
        }
        if (icon == 356) {
            SpriteSheet.draw(icon, 110, 27 + (TextRenderer.maxAdvances[0] >> 1), 0);
            return;
        }
        if (icon == 357) {
            SpriteSheet.draw(icon, 110, 27 + (TextRenderer.maxAdvances[0] >> 1), 0);
            return;
        }
        if (icon == 358) {
            SpriteSheet.draw(icon, 132, 27 + (TextRenderer.maxAdvances[0] >> 1), 0);
            return;
        }
        if (icon == 359) {
            SpriteSheet.draw(icon, 110, 27 + (TextRenderer.maxAdvances[0] >> 1), 0);
        }
    }

    /**
     * Draws ten animated markers across a start or end line. The road's width is split into 11
     * steps in 8.8 fixed point, and the frame cycles forward on start lines and backward on end
     * lines.
     */
    private static void drawTicks(int startX, int endX, int y, int fogLevel, boolean forward) {
        int step;
        int offset = step = (endX - startX << 8) / 11;
        // The first frame changes every five animation ticks, and each next marker shifts one
        // frame so the pattern appears to move.
        int frame = GameState.animationTick / 5 % 3;
        for (int i = 0; i < 10; i++) {
            SpriteSheet.draw(fogLevel + 261 + frame, startX + (offset >> 8), y, 0);
            offset += step;
            if (forward) {
                if (++frame >= 3) {
                    frame = 0;
                }
            } else if (--frame < 0) {
                frame = 2;
            }
        }
    }

    /**
     * Parses the challenge text resource into courseData, the round targets and the score bands
     * for all six tracks, then sizes the best-score and cleared tables to match. Any read or
     * lookup error stops parsing and keeps what was read.
     */
    static void loadResources() {
        int[] digits = new int[10];
        courseData = new int[6][][];
        // Each track is a digit giving its challenge count, then a number after '*' for the round
        // target. Each challenge follows as '#' plus a type letter, '$' plus a goal letter, and
        // its numbers.
        InputStream input = RadikalSnowboard.instance.getClass().getResourceAsStream("chll.txt");
        DataInputStream stream = new DataInputStream(input);
        try {
            for (int track = 0; track < 6; track++) {
                char countChar;
                // The challenge count is a single digit, so a track holds at most nine challenges.
                for (countChar = (char) stream.readByte(); countChar < '0' || countChar > '9';
                        countChar = (char) stream.readByte()) {}
                int challengeCount = countChar - 48;
                courseData[track] = new int[challengeCount][];
                int digitCount = 0;
                int scale = 1;
                char markerChar = (char) stream.readByte();
                roundTargets[track] = 0;
                for (; markerChar != '*'; markerChar = (char) stream.readByte()) {}
                char digitChar;
                for (digitChar = (char) stream.readByte(); digitChar < '0' || digitChar > '9';
                        digitChar = (char) stream.readByte()) {}
                // Collects digits until the first non-digit, which is consumed. For "250" the
                // place value starts at 100, giving 200+50+0.
                for (; digitChar >= '0' && digitChar <= '9'; digitChar = (char) stream.readByte()) {
                    scale *= 10;
                    digits[digitCount] = digitChar - 48;
                    digitCount++;
                }
                int place = scale / 10;
                for (int digit = 0; digit < digitCount; digit++) {
                    roundTargets[track] += digits[digit] * place;
                    // Bands are the target, target+10000 and target+20000, and no band is yet
                    // reached.
                    targetThresholds[track][0] = roundTargets[track];
                    targetThresholds[track][1] = roundTargets[track] + 10000;
                    targetThresholds[track][2] = roundTargets[track] + 20000;
                    thresholdResults[track][0] = -1;
                    place /= 10;
                }
                for (int challenge = 0; challenge < challengeCount; challenge++) {
                    for (char skipChar = (char) stream.readByte(); skipChar != '#'; skipChar = (char) stream.readByte()) {}
                    char typeChar = (char) stream.readByte();
                    int type;
                    // The letter's position in challengeTypeCodes becomes the type, and the row
                    // gets two slots plus that type's parameter count.
                    for (type = 0; typeChar != challengeTypeCodes[type]; type++) {}
                    courseData[track][challenge] = new int[2 + challengeParamCounts[type]];
                    courseData[track][challenge][0] = type;
                    for (char skipChar = (char) stream.readByte(); skipChar != '$'; skipChar = (char) stream.readByte()) {}
                    char targetChar = (char) stream.readByte();
                    int target;
                    // The goal letter's position in challengeGoalCodes becomes the goal kind.
                    for (target = 0; targetChar != challengeGoalCodes[target]; target++) {}
                    courseData[track][challenge][1] = target;
                    // Each parameter is the next run of digits, with any separators before it
                    // skipped.
                    for (int param = 0; param < challengeParamCounts[type]; param++) {
                        courseData[track][challenge][param + 2] = 0;
                        int paramDigits = 0;
                        int paramScale = 1;
                        char paramChar;
                        for (paramChar = (char) stream.readByte(); paramChar < '0' || paramChar > '9';
                                paramChar = (char) stream.readByte()) {}
                        for (; paramChar >= '0' && paramChar <= '9'; paramChar = (char) stream.readByte()) {
                            paramScale *= 10;
                            digits[paramDigits] = paramChar - 48;
                            paramDigits++;
                        }
                        int paramPlace = paramScale / 10;
                        for (int digit = 0; digit < paramDigits; digit++) {
                            courseData[track][challenge][param + 2] += digits[digit] * paramPlace;
                            paramPlace /= 10;
                        }
                        // the position parameter is given in track units of 8192
                        if (param + 2 == 3) {
                            courseData[track][challenge][param + 2] <<= 13;
                        }
                    }
                }
            }
        } catch (Exception exception) {}
        // Best scores and won flags get one entry per parsed challenge, all starting at zero or
        // false.
        bestScores = new int[courseData.length][];
        courseCleared = new boolean[courseData.length][];
        for (int track = 0; track < courseData.length; track++) {
            bestScores[track] = new int[courseData[track].length];
            courseCleared[track] = new boolean[courseData[track].length];
        }
        // Closing errors are ignored.
        try {
            input.close();
            stream.close();
            return;
        } catch (Exception exception) {
            return;
        }
    }

    /**
     * Fills the fog colour tables for the current track: each base colour blended toward white
     * over 14 steps (and 24 for the road rows). When the palette has a tint, every entry is then
     * blended lightly toward it.
     */
    private static void buildColorTables() {
        for (int color = 0; color < gradientColors.length; color++) {
            for (int step = 0; step < 14; step++) {
                // The blend weight toward white rises from 0 to 118 over the 14 steps.
                gradientColors[color][step] = SpriteSheet.blend(baseColors[color], 16777215, step * 128 / 14);
            }
        }
        // Palettes with tint 0 are left untinted.
        if (tintColors[trackPalette[trackIndex]] != 0) {
            for (int color = 0; color < gradientColors.length; color++) {
                for (int step = 0; step < 14; step++) {
                    gradientColors[color][step] = SpriteSheet.blend(gradientColors[color][step],
                            tintColors[trackPalette[trackIndex]], 16);
                }
            }
        }
        for (int color = 0; color < rowColors.length; color++) {
            for (int step = 0; step < 24; step++) {
                // Road rows blend toward white with weights 0 up to 210 over 24 steps, giving the
                // shade and fog range used by drawBackground.
                rowColors[color][step] = SpriteSheet.blend(rowBaseColors[color], 16777215, step * 219 / 24);
            }
        }
        if (tintColors[trackPalette[trackIndex]] != 0) {
            for (int color = 0; color < rowColors.length; color++) {
                for (int step = 0; step < 24; step++) {
                    rowColors[color][step] = SpriteSheet.blend(rowColors[color][step], tintColors[trackPalette[trackIndex]], 16);
                }
            }
        }
    }
}
