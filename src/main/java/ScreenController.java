
/*
 * Runs the front-end screens: the timed splash screens, the language, sound and options menus, the
 * main menu, track selection with its sliding panels, the paged help text, the direction-input
 * screen, the stats lists, the quit dialog, the character chooser and the caption screens. All
 * state is in static fields that three methods share. enterScreen prepares a screen id.
 * updateScreen reads input each tick and picks the next GameState state. paintScreen draws on a
 * 176 by 220 canvas, and it also moves animations forward and can itself switch state. Text comes
 * from GameState.texts and sprites from SpriteSheet, both by numeric id. The tables built in the
 * static block are indexed by screen id, so a screen id must be in range for every table it
 * reaches.
 */
import javax.microedition.lcdui.Graphics;

public final class ScreenController
{
    /**
     * True while a slide animation in the track-select paint is still moving and false once it has
     * settled. enterScreen clears it, so a new screen starts as settled.
     */
    private static boolean needsRedraw;
    /**
     * Picks which of two labels the character screen shows in its second row and what its left
     * soft key shows. When it is set, choosing play in menu 4 skips the character screen even if
     * there is no save.
     */
    static boolean useAltLabels;
    /**
     * Stays -1 until a language has been chosen. The splash paint uses -1 to send a first run to
     * the language menu (state 1) and every later run straight to menu state 2.
     */
    static int languageIndex;
    /**
     * Time in milliseconds at which the current splash started. A value of 0 tells the splash
     * update to start timing again.
     */
    private static long stateStartTime;
    /**
     * Index of the splash being shown. Paint draws a splash while this is below introFrameCount,
     * and the update stops counting once it passes that count.
     */
    private static int introStep;
    private static short[] introSpriteIds;
    private static int[] introColors;
    private static byte introFrameCount;
    /**
     * Menu rows for each screen id. Each row is an array of text ids, and a null entry means the
     * screen has no item list. For example, screen 14 has a row of three ids (147, 148, 149) that
     * Menu can cycle through as options.
     */
    private static short[][][] screenItemIds;
    /**
     * Target state for each menu row, in the same order as screenItemIds. A value of -1 means the
     * row changes no state by itself. Screen 3 lists eight rows but seven actions, and
     * loadItemList copies only the first seven for state 3.
     */
    private static short[][] screenItemActions;
    /**
     * Back target for each state id from 0 to 22. A value of -1 turns off the shared back handling
     * at the top of updateScreen. For example, state 4 goes back to 3 and state 15 goes back to 9.
     */
    private static short[] screenBackStates;
    /**
     * Text id of each state's title for paintTitle, where -1 means no title. Entries are also
     * reused as menu ids, for example 169 and 180.
     */
    private static short[] screenTitleIds;
    /**
     * Rows handed to Menu for the current screen. Depending on state, this is either a filtered
     * copy of screenItemIds or the table row itself.
     */
    private static short[][] activeItemIds;
    private static short[] activeItemActions;
    /**
     * Number of rows in activeItemIds. Updates compare the selected index against it to find the
     * last row.
     */
    private static byte activeItemCount;
    /**
     * The x position read from here places the menu column.
     */
    private static short[] menuPosition;
    /**
     * Sum of the two fonts' maximum advances. It is the vertical unit used to place text blocks
     * below the screen centre at y 110.
     */
    private static int layoutOffsetY;
    /**
     * Top of the help-text area. With advances of 14 and 11, layoutOffsetY is 25, so the top is
     * 110 - 25 + 13 = 98 and layoutHeight is 220 - 98 - 18 = 104.
     */
    private static int layoutTop;
    private static int layoutHeight;
    /**
     * Count of updates since the screen was entered. enterScreen resets it for screen ids below
     * 99, and paint code waits for small thresholds (2, 3 or 6 ticks) before drawing text.
     */
    private static int frameTick;
    private static int pendingAnim;
    /**
     * Direction of the ping-pong drift on the character screen. The drift counts scrollDelay up to
     * 13 while the offsets grow, then back down to 0 while they shrink.
     */
    private static boolean isScrolling;
    private static int scrollDelay;
    /**
     * Current help page, an index into pageLines. pageLineCount, pageTextY and pageLineHeight hold
     * its wrapped layout.
     */
    private static int pageIndex;
    private static int pageLineCount;
    private static int pageTextY;
    private static int pageLineHeight;
    /**
     * Eighteen help pages, each a list of text ids that are wrapped together as one block. Most
     * pages share text 277 as their second id.
     */
    private static short[][] pageLines;
    private static int subpageIndex;
    private static int subpageLineCount;
    private static short[][] singlePageLines;
    static final int panelHalfHeight;
    /**
     * Sub-phase of the track-select screens (states 5 to 7). Phase 0 picks a track, 2 shows the
     * info panel, 3 shows a caption and 4 asks to ride. The phase indexes slideTargetYs, and text
     * 172 plus the phase gives the title.
     */
    private static int phaseIndex;
    /**
     * Track chosen on the track-select screens. It also picks the caption, the medal data and the
     * portrait text on the caption screens.
     */
    static int selectedTrack;
    private static int panelScrollX;
    /**
     * Passed as the last argument of the track-select title's drawText. Phase changes reset it to
     * 0, and every paint of those screens adds 2 to it.
     */
    private static int titleCharsShown;
    /**
     * The spacing values below are all derived in the static block from the second font's maximum
     * advance. halfSpacing is the only one read by the code shown here.
     */
    private static short baseSpacing;
    private static short halfSpacing;
    private static short gapSpacing;
    static final short unitWidth;
    private static short doubleSpacing;
    private static short sumSpacing;
    /**
     * Resting y of the track art for each phaseIndex: 165 for phase 0 and 55 for every later
     * phase. slideY eases toward the entry for the current phase.
     */
    private static short[] slideTargetYs;
    /**
     * Horizontal offset of the track art and its labels. It starts at 176, off to the right, and
     * shrinks to 0 once animationTick passes 3.
     */
    private static int slideOffset;
    private static int slideY;
    /**
     * Current and target x of the sliding panels in phases 2 to 4. Paint averages the current
     * value toward the target each frame.
     */
    private static int panelSlideX;
    private static int panelSlideTargetX;
    /**
     * Which answer the ride-confirm prompt in phase 4 has selected. True puts the cursor on the
     * option drawn at x 117.
     */
    private static boolean rideYesSelected;
    /**
     * Set when a press starts inside a tappable box. When the pointer is then released, a release
     * inside the box confirms and a release outside only clears this flag.
     */
    private static boolean touchHeld;
    private static int gapWidth;
    /**
     * Wrapped line count and pixel height of the locked-slot hint text that enterScreen builds for
     * state 5.
     */
    private static int textLineCount;
    private static int textBlockHeight;
    /**
     * Character that has been committed and saved. choiceIndex is the one being previewed on
     * screen 14 and goes back to savedChoice if that screen is left with back.
     */
    static int savedChoice;
    static int choiceIndex;
    static int confirmedChoice;
    static int pendingChoice;
    private static int cellSize;
    /**
     * Three selectable names, indexed by choiceIndex. currentPlayerName always holds one of them.
     */
    private static String[] playerNames;
    static String currentPlayerName;
    /**
     * Thirty characters: a space, A to Z, then '?', '!' and '-'. They are filled in the static
     * block.
     */
    private static char[] letterTable;
    private static int scrollOffsetX;
    private static int scrollOffsetY;
    /**
     * State that state 99 switches to after committing its sprite loads.
     */
    static int nextStateCode;
    /**
     * Counted down once per update. When it reaches 1, sound is turned back on, and when it
     * reaches 0, the menu music for the current state is chosen again.
     */
    private static int fadeTimer;
    /**
     * Label and value strings of the scrolling text list. The arrays hold up to 15 rows and are
     * reused by every list screen.
     */
    private static String[] rowLabels;
    private static String[] rowValues;
    private static int rowCount;
    private static int visibleRowCount;
    private static int listOriginY;
    private static int listOriginX;
    private static int listWidth;
    private static int listHeight;
    private static int listScrollIndex;
    private static int labelFontId;
    private static int valueFontId;
    private static int rowHeight;
    /**
     * Four unlock flags. Screen 18 shows a real row for each set flag. Flag 0 is set when screen
     * 22 is entered, and while it is clear, state 5 builds the hint about challenges left.
     */
    static boolean[] unlockedSlots;
    static int longestCombo;
    static int bestComboGain;
    /**
     * Play time in ticks. Screen 16 divides it by 30 to get seconds.
     */
    static int playTimeTicks;
    /**
     * Caption layout state. carouselIndex picks a set in carouselPages, carouselSlot picks the
     * page within that set, and the height, top and padding come from layoutCarousel.
     */
    private static int carouselMinHeight;
    private static int carouselIndex;
    private static int carouselLineCount;
    private static int carouselTop;
    private static int carouselHeight;
    private static int carouselPadding;
    private static int carouselTextHeight;
    private static int carouselSlot;
    private static int carouselSubSlot;
    /**
     * Seven caption sets of two pages each. Every page is a one-element list of text ids.
     */
    private static short[][][] carouselPages;
    /**
     * Caption text id for each track, shown on the portrait band of screens 20 to 22.
     */
    private static short[][] portraitTextIds;
    /**
     * Description lines for each character, drawn under the character screen's rows.
     */
    private static short[][][] choiceTextLines;
    /**
     * Directions that screen 11 expects in order. Input 0 is up, 1 down, 2 left and 3 right, going
     * by the tap regions in updateScreen.
     */
    private static int[] inputPattern;
    private static int inputStep;
    private static boolean inputEnabled;
    static boolean isPaused;
    /**
     * A one-element array that wraps a single text id, so that wrapLines and drawWrapped, which
     * take id lists, can be used on it. The hint and the dialog both write into it.
     */
    private static short[] textIdBuffer;
    static boolean hasSavedGame;
    private static boolean hintShown;
    /**
     * Sprite ids of the two corner icons drawn at y 214. Entry 0 is not read here.
     */
    private static byte[] sideIconIds;
    /**
     * The background gradient steps between consecutive palettes over 80 ticks. The bg fields hold
     * the current colour and the two ends of the current step.
     */
    private static int gradientTick;
    private static int gradientIndex;
    private static short[][] gradientPalettes;
    private static short bgRed;
    private static short bgGreen;
    private static short bgBlue;
    private static short bgStartRed;
    private static short bgStartGreen;
    private static short bgStartBlue;
    private static short bgEndRed;
    private static short bgEndGreen;
    private static short bgEndBlue;
    private static byte[] tileTypes;
    /**
     * Day cycle of the sky fill. The cycle is 2550 ticks split into ten 255-tick segments, and
     * skyPhaseDay and skyPhaseDusk mark segments 4 and 7.
     */
    private static int skyTick;
    private static int skyPhaseDay;
    private static int skyPhaseDusk;
    private static int skyCycleLength;
    private static int skyRed;
    private static int skyGreen;
    private static int skyBlue;
    /**
     * Yes/no dialog geometry and state, set by initChoiceDialog, changed by handleChoiceInput and
     * read by paintChoiceDialog.
     */
    private static int dialogTopY;
    private static int dialogButtonsY;
    private static int dialogTextFontId;
    private static int dialogFontId;
    private static int dialogHeight;
    static boolean choiceMade;
    private static boolean yesOnLeft;
    static boolean dialogYesSelected;
    /**
     * Ten pairs of label and value text ids for the stats list. The first five are always shown,
     * the next four depend on Race.unlockProgress, and the last pair matches the final row that
     * fillStatsList adds.
     */
    static final int[][] statLabelPairs;
    /**
     * Row heights of the info panel. The small row fits one text line or the check sprite plus 6
     * pixels, the big row three lines or that sprite, and listTextOffsetY centres three lines in
     * the big row.
     */
    private static int listRowSpan;
    private static int listRowSpanBig;
    private static int listTotalHeight;
    private static int listTextOffsetY;
    
    static {
        ScreenController.languageIndex = -1;
        ScreenController.introStep = 0;
        ScreenController.introSpriteIds = new short[] { 0, 3 };
        // introColors is assigned inside the cast, so the frame count is the colour table's
        // length, 2. That matches the two entries of introSpriteIds.
        ScreenController.introFrameCount = (byte)(ScreenController.introColors = new int[] { 16777215, 5273773 }).length;
        ScreenController.screenItemIds = new short[][][] { null, { { 1 }, { 2 }, { 3 }, { 4 }, { 5 } }, { { 47 }, { 46 } }, { { 169 }, { 134 }, { 135 }, { 136 }, { 137 }, { 138 }, { 139 }, { 140 } }, { { 132 }, { 133 } }, null, null, null, { { 180 }, { 128 }, { 181 } }, { { 47, 46 }, { 44, 45 }, { 143 } }, null, null, null, null, { { 147, 148, 149 }, { 148 } }, { { 1 }, { 2 }, { 3 }, { 4 }, { 5 } }, null, null, null, null, null, null, null, { { 210 }, { 211 } }, null };
        ScreenController.screenItemActions = new short[][] { null, { 2, 2, 2, 2, 2 }, { 3, 3, 3, 3 }, { 4, 8, 14, 9, 10, 11, 12 }, { 5, 6, 7 }, null, null, null, { 16, 19, 17, 18 }, { -1, -1, -1, -1 }, null, null, null, null, { -1, 3 }, { 2, 2, 2, 2, 2 }, null, null, null, null, null, null, null };
        ScreenController.screenBackStates = new short[] { -1, -1, -1, -1, 3, -1, -1, -1, 3, 3, 3, 3, 3, 3, -1, 9, 8, 8, 8, 8, 3, -1, -1 };
        ScreenController.screenTitleIds = new short[] { -1, -1, 177, -1, 169, 132, 133, 168, 180, 136, 137, 138, 139, 140, 188, 166, 180, 165, 182, 128, 132, 226, 225 };
        ScreenController.menuPosition = new short[] { 66, 110 };
        // Depends on TextRenderer.maxAdvances being filled before this class initialises, like the
        // other font-based values below.
        ScreenController.layoutOffsetY = TextRenderer.maxAdvances[0] + TextRenderer.maxAdvances[1];
        ScreenController.layoutTop = 110 - ScreenController.layoutOffsetY + 13;
        ScreenController.layoutHeight = 220 - ScreenController.layoutTop - 18;
        ScreenController.isScrolling = false;
        ScreenController.scrollDelay = 6;
        ScreenController.pageLines = new short[][] { { 278, 277, 279 }, { 278, 277, 280 }, { 278, 277, 281 }, { 278, 277, 282 }, { 278, 277, 283 }, { 278, 277, 284 }, { 278, 277, 285 }, { 278, 277, 303 }, { 278, 277, 302 }, { 286, 277, 287 }, { 286, 277, 288 }, { 304, 277, 305 }, { 304, 277, 306 }, { 304, 277, 307 }, { 291, 277, 292 }, { 291, 277, 293 }, { 294, 277, 295, 296 }, { 297, 277, 298, 299, 300, 301 } };
        ScreenController.singlePageLines = new short[][] { { 309, 310, 311, 312 } };
        panelHalfHeight = TextRenderer.maxAdvances[1];
        // Assignments nested in one expression. baseSpacing is twice the second font's advance and
        // halfSpacing is half of that. With advance 11, this gives 22 and 11, gapSpacing 33 >> 1 =
        // 16 and unitWidth 33.
        ScreenController.halfSpacing = (short)((ScreenController.baseSpacing = (short)(TextRenderer.maxAdvances[1] << 1)) >> 1);
        ScreenController.gapSpacing = (short)(TextRenderer.maxAdvances[1] * 3 >> 1);
        unitWidth = (short)(TextRenderer.maxAdvances[1] * 3);
        // The addition binds before the shift, so doubleSpacing is (110 + layoutOffsetY +
        // halfSpacing) * 2. With 25 and 11 that is 292, and sumSpacing is 303.
        ScreenController.sumSpacing = (short)((ScreenController.doubleSpacing = (short)(110 + ScreenController.layoutOffsetY + ScreenController.halfSpacing << 1)) + ScreenController.halfSpacing);
        ScreenController.slideTargetYs = new short[] { 165, 55, 55, 55, 55 };
        ScreenController.slideOffset = 176;
        ScreenController.rideYesSelected = true;
        ScreenController.touchHeld = false;
        // Comes out negative with these formulas. With advance 11 it is 11 - 16 = -5.
        ScreenController.gapWidth = ScreenController.halfSpacing - ScreenController.gapSpacing;
        ScreenController.savedChoice = 0;
        ScreenController.choiceIndex = 0;
        ScreenController.confirmedChoice = 0;
        ScreenController.cellSize = TextRenderer.maxAdvances[0];
        ScreenController.currentPlayerName = (ScreenController.playerNames = new String[] { "STEVE", "LISA", "ROBERTO" })[0];
        (ScreenController.letterTable = new char[30])[0] = ' ';
        int index;
        // Slots 1 to 26 get 'A' to 'Z'. The loop ends with index at 27, so the three symbols go
        // into slots 27, 28 and 29.
        for (index = 1; index < 27; ++index) {
            ScreenController.letterTable[index] = (char)(65 + (index - 1));
        }
        ScreenController.letterTable[index++] = '?';
        ScreenController.letterTable[index++] = '!';
        ScreenController.letterTable[index] = '-';
        ScreenController.scrollOffsetX = 0;
        ScreenController.scrollOffsetY = 0;
        ScreenController.unlockedSlots = new boolean[4];
        // Half of entry 6 of sprite 32's frame data. layoutCarousel uses it as the smallest
        // caption height.
        ScreenController.carouselMinHeight = SpriteSheet.frames[32][6] / 2;
        ScreenController.carouselPages = new short[][][] { { { 248 }, { 249 } }, { { 250 }, { 251 } }, { { 252 }, { 253 } }, { { 254 }, { 255 } }, { { 256 }, { 257 } }, { { 258 }, { 259 } }, { { 260 }, { 261 } } };
        ScreenController.portraitTextIds = new short[][] { { 263 }, { 264 }, { 265 }, { 266 }, { 267 }, { 268 } };
        ScreenController.choiceTextLines = new short[][][] { { { 313 }, { 314 } }, { { 315 }, { 316 }, { 317 } }, { { 318 }, { 319 } } };
        ScreenController.inputPattern = new int[] { 0, 1, 2, 3, 0, 1, 2, 3, 0, 1, 2, 3 };
        ScreenController.inputEnabled = true;
        ScreenController.isPaused = false;
        ScreenController.textIdBuffer = new short[1];
        ScreenController.hintShown = false;
        ScreenController.sideIconIds = new byte[] { 0, 10, 11 };
        // Starting at 80 makes the first stepBackgroundColors call go past 80 at once, which loads
        // the first pair of palettes before any interpolation.
        ScreenController.gradientTick = 80;
        ScreenController.gradientIndex = 0;
        ScreenController.gradientPalettes = new short[][] { { 0, 80, 150 }, { 40, 40, 150 }, { 80, 0, 150 }, { 150, 0, 80 }, { 150, 40, 40 }, { 150, 80, 0 }, { 80, 150, 0 }, { 40, 150, 40 }, { 0, 150, 80 } };
        ScreenController.tileTypes = new byte[] { 0, 1, 2, 3, 4, 2, 3, 4, 7, 4, 5, 5, 6, 6, 7, 1, 6, 6, 6, 6, 0, 0, 0, 4, 0, 0, 9, 0, 0, 9, 0, 0, 0 };
        ScreenController.skyTick = 0;
        // The boundaries are multiples of 255: 1020 is 4 * 255, 1785 is 7 * 255 and 2550 is 10 *
        // 255. paintBackground works out the segment as skyTick / 255.
        ScreenController.skyPhaseDay = 1020;
        ScreenController.skyPhaseDusk = 1785;
        ScreenController.skyCycleLength = 2550;
        ScreenController.skyRed = 255;
        ScreenController.skyGreen = 185;
        ScreenController.skyBlue = 100;
        statLabelPairs = new int[][] { { 85, 86 }, { 87, 88 }, { 89, 90 }, { 99, 100 }, { 103, 104 }, { 91, 92 }, { 93, 94 }, { 95, 96 }, { 97, 98 }, { 101, 102 } };
        // Example: with advance 11 and frame entry 10, listRowSpan = max(11, 16) = 16 and
        // listRowSpanBig = max(33, 16) = 33. That gives listTotalHeight 49 and listTextOffsetY 16
        // + 0 = 16.
        ScreenController.listRowSpan = Math.max(TextRenderer.maxAdvances[1], SpriteSheet.frames[49][4] + 6);
        ScreenController.listRowSpanBig = Math.max(TextRenderer.maxAdvances[1] * 3, SpriteSheet.frames[49][4] + 6);
        ScreenController.listTotalHeight = ScreenController.listRowSpan + ScreenController.listRowSpanBig;
        ScreenController.listTextOffsetY = ScreenController.listRowSpan + (ScreenController.listRowSpanBig - TextRenderer.maxAdvances[1] * 3) / 2;
    }
    
    /**
     * Sets up a screen before it is updated and painted. The right soft key starts at 2 and the
     * left at 1 before any case changes them. Music is picked next, frameTick restarts for ids
     * below 99, and text bank 1 is reloaded when the previous state number was above 99. Case 21
     * ends with break rather than return, but nothing follows the switch, so the effect is the
     * same.
     */
    static void enterScreen(final int screenId) {
        Controls.softKeyLeft = 1;
        Controls.softKeyRight = 2;
        ScreenController.pendingAnim = 0;
        ScreenController.needsRedraw = false;
        playMenuMusic(screenId);
        // Ids of 99 and above keep counting frameTick, so a pass through the loading screen 99
        // does not restart delays measured on it.
        if (screenId < 99) {
            ScreenController.frameTick = 0;
        }
        if (GameState.lastState > 99) {
            SettingsStore.loadTexts((byte)1);
        }
        switch (screenId) {
            case 0: {
                Controls.softKeyLeft = 0;
                Controls.softKeyRight = 0;
                // Sprite 6 is loaded and committed on its own before the splash sprites, so it is
                // ready before the second batch.
                SpriteSheet.loadSprites(new short[] { 6 });
                SpriteSheet.reset();
                SpriteSheet.commit();
                SpriteSheet.loadSprites(new short[] { ScreenController.introSpriteIds[0], ScreenController.introSpriteIds[1], 8, 34 });
                SpriteSheet.reset();
                SpriteSheet.commit();
                // Display.vibrate(0) only reports whether vibration can be controlled, so the
                // result is stored as the device capability.
                Controls.vibrationSupported = RadikalSnowboard.display.vibrate(0);
                Race.loadResources();
                // Checks save records 0, 1 and 2, but only record 0's result is kept, as the
                // saved-game flag.
                ScreenController.hasSavedGame = SettingsStore.exists(0);
                SettingsStore.exists(1);
                SettingsStore.exists(2);
                // Starting the timer here makes the first splash last its full 3 seconds from the
                // moment the sprites are loaded.
                ScreenController.stateStartTime = System.currentTimeMillis();
                return;
            }
            case 1: {
                SettingsStore.loadTexts((byte)0);
                SpriteSheet.loading = true;
                loadItemList(screenId);
                Controls.softKeyRight = 0;
                return;
            }
            case 2: {
                loadItemList(screenId);
                Controls.softKeyLeft = 1;
                Controls.softKeyRight = 0;
                return;
            }
            case 3: {
                Race.loadBarProgress = 0;
                loadItemList(screenId);
                // Saves record 2 each time the main menu opens, which persists the language and
                // sound choice made on the earlier screens.
                SettingsStore.save(2);
                Controls.softKeyLeft = 1;
                Controls.softKeyRight = 0;
                return;
            }
            case 4:
            case 9: {
                loadItemList(screenId);
                Controls.softKeyLeft = 1;
                Controls.softKeyRight = 2;
                return;
            }
            case 5:
            case 6:
            case 7: {
                // Phases 0 and 1 are kept on re-entry, and any later phase starts over at 0.
                // slideY is set to that phase's target, so the art appears without sliding.
                if (ScreenController.phaseIndex > 1) {
                    ScreenController.phaseIndex = 0;
                }
                ScreenController.slideY = ScreenController.slideTargetYs[ScreenController.phaseIndex];
                ScreenController.titleCharsShown = 0;
                ScreenController.panelSlideTargetX = 176;
                ScreenController.panelSlideX = 176;
                ScreenController.panelScrollX = 0;
                if (screenId == 5) {
                    ScreenController.selectedTrack = Math.min(Race.highestTrack, 5);
                }
                else {
                    // Maps the last-played track index onto a track-select entry. For example,
                    // trackIndex 11 gives (11 + 1) / 6 = 2. Screen 5 instead starts at the highest
                    // unlocked track, capped at 5.
                    ScreenController.selectedTrack = (Race.trackIndex + 1) / 6;
                }
                // Tests the current GameState state, not screenId. The hint is built only on state
                // 5 while slot 0 is still locked.
                if (GameState.state == 5) {
                    if (!ScreenController.unlockedSlots[0]) {
                        // Builds text 217 at run time as text 215, the number of uncleared courses
                        // and text 216. It is then wrapped at width 166 with font 1, and the line
                        // count times the font advance gives its height.
                        GameState.texts[217] = new StringBuffer().append(GameState.texts[215]).append(countChallengesLeft()).append(GameState.texts[216]).toString();
                        ScreenController.textIdBuffer[0] = 217;
                        ScreenController.textBlockHeight = (ScreenController.textLineCount = TextRenderer.wrapLines(ScreenController.textIdBuffer, GameState.texts, 166, 1, -1)) * TextRenderer.maxAdvances[1];
                    }
                    Race.gameMode = 0;
                }
                else if (GameState.state == 6) {
                    Race.gameMode = 1;
                }
                SpriteSheet.refresh();
                return;
            }
            case 8:
            case 15: {
                loadItemList(screenId);
                return;
            }
            case 10: {
                ScreenController.inputStep = 0;
                ScreenController.pageIndex = 0;
                // Help layout: the page is wrapped at width 166 and centred in the area from
                // layoutTop, then the line height shrinks until the block ends above 220 minus one
                // advance. Example: top 98, height 104, advance 11 and 10 lines give line height
                // 12, y 98 + (104 - 120) / 2 = 90 and bottom 210, over the limit of 209. With line
                // height 11, y is 95 and the bottom is 205, which fits.
                ScreenController.pageLineCount = TextRenderer.wrapLines(ScreenController.pageLines[ScreenController.pageIndex], GameState.texts, 166, 1, -1);
                ScreenController.pageLineHeight = TextRenderer.maxAdvances[1] + 1;
                ScreenController.pageTextY = ScreenController.layoutTop + (ScreenController.layoutHeight - ScreenController.pageLineCount * ScreenController.pageLineHeight) / 2;
                while (ScreenController.pageTextY + ScreenController.pageLineCount * ScreenController.pageLineHeight > 220 - TextRenderer.maxAdvances[1]) {
                    --ScreenController.pageLineHeight;
                    ScreenController.pageTextY = ScreenController.layoutTop + (ScreenController.layoutHeight - ScreenController.pageLineCount * ScreenController.pageLineHeight) / 2;
                }
                Controls.softKeyLeft = 0;
                Controls.softKeyRight = 2;
                return;
            }
            case 11: {
                ScreenController.subpageIndex = 0;
                // Records the wrapped line count of the single page. The paint for state 11 wraps
                // it again when drawing.
                ScreenController.subpageLineCount = TextRenderer.wrapLines(ScreenController.singlePageLines[0], GameState.texts, 166, 1, -1);
                Controls.softKeyLeft = 0;
                Controls.softKeyRight = 2;
                return;
            }
            case 12: {
                // Opens the yes/no dialog for text 144, centred at y 110 + layoutOffsetY.
                initChoiceDialog(110 + ScreenController.layoutOffsetY, 144, 0, 1, true, false);
                return;
            }
            case 14: {
                loadMenuSprites();
                // Sprite set 11 + choiceIndex belongs to the character being previewed. The same
                // load runs again in updateScreen whenever the preview changes.
                SpriteSheet.load(11 + ScreenController.choiceIndex);
                SpriteSheet.reset();
                SpriteSheet.commit();
                loadItemList(screenId);
                Controls.softKeyLeft = 0;
                Controls.softKeyRight = 2;
                return;
            }
            case 16: {
                // Splits play time into hours, minutes and seconds and pads each part below 10
                // with a zero. For example, 113430 ticks is 3781 seconds, shown as 01:03:01. Hours
                // are not capped at two digits.
                final int totalSeconds = ScreenController.playTimeTicks / 30;
                // List screens 16 to 19 share one layout: origin (11, 97), width 88 and height
                // 110.
                initTextList(11, 97, 88, 110, 0, 1);
                final int hours = totalSeconds / 3600;
                final int minutes = totalSeconds % 3600 / 60;
                final int seconds = totalSeconds % 60;
                String hoursPad = "";
                String minutesPad = "";
                String secondsPad = "";
                if (hours < 10) {
                    hoursPad = "0";
                }
                if (minutes < 10) {
                    minutesPad = "0";
                }
                if (seconds < 10) {
                    secondsPad = "0";
                }
                addTextRow(GameState.texts[183], new StringBuffer().append(hoursPad).append(hours).append(":").append(minutesPad).append(minutes).append(":").append(secondsPad).append(seconds).toString());
                addTextRow(GameState.texts[184], String.valueOf(sumBestRoundScores()));
                addTextRow(GameState.texts[185], String.valueOf(countChallengesWon()));
                addTextRow(GameState.texts[186], String.valueOf(ScreenController.longestCombo));
                Controls.softKeyLeft = 0;
                return;
            }
            case 17: {
                initTextList(11, 97, 88, 110, 0, 1);
                int tierLabel = 0;
                // Maps each track's medal result 0, 1 or 2 to label 1, 2 or 3, and any other value
                // to 0. The value is text 210 plus the label. tierLabel is reset after each row so
                // one track's result cannot carry into the next.
                for (int i = 0; i < 6; ++i) {
                    if (Race.thresholdResults[i][0] == 0) {
                        tierLabel = 1;
                    }
                    else if (Race.thresholdResults[i][0] == 1) {
                        tierLabel = 2;
                    }
                    else if (Race.thresholdResults[i][0] == 2) {
                        tierLabel = 3;
                    }
                    addTextRow(GameState.texts[i + 230], GameState.texts[tierLabel + 210]);
                    tierLabel = 0;
                }
                Controls.softKeyLeft = 0;
                return;
            }
            case 18: {
                initTextList(11, 97, 88, 110, 0, 1);
                for (int j = 0; j < 4; ++j) {
                    if (ScreenController.unlockedSlots[j]) {
                        // An unlocked slot j shows texts 190 + 2j and 191 + 2j, so j = 2 gives 194
                        // and 195. A locked slot shows text 164 with an empty value.
                        addTextRow(GameState.texts[59 + (j << 1) + 131], GameState.texts[60 + (j << 1) + 131]);
                    }
                    else {
                        addTextRow(GameState.texts[164], "");
                    }
                }
                Controls.softKeyLeft = 0;
                return;
            }
            case 19: {
                initTextList(11, 97, 88, 110, 0, 1);
                fillStatsList();
                Controls.softKeyLeft = 0;
                return;
            }
            case 20: {
                Controls.softKeyLeft = 4;
                Controls.softKeyRight = 2;
                setCarouselIndex(0);
                // Marks a saved game as existing before writing record 0, so the saved data
                // records it.
                ScreenController.hasSavedGame = true;
                SettingsStore.save(0);
                return;
            }
            case 21: {
                Controls.softKeyLeft = 4;
                Controls.softKeyRight = 0;
                SettingsStore.save(0);
                break;
            }
            case 22: {
                Controls.softKeyLeft = 4;
                Controls.softKeyRight = 0;
                // The flag is set before saving, so record 0 stores the unlock.
                ScreenController.unlockedSlots[0] = true;
                SettingsStore.save(0);
                setCarouselIndex(6);
                return;
            }
            case 99: {
                loadMenuSprites();
                GameState.setFrameDelay(30);
                Controls.softKeyLeft = 0;
                Controls.softKeyRight = 0;
                return;
            }
            default:
                break;
        }
    }
    
    /**
     * Fills activeItemIds and activeItemActions for the current state, then sets Menu up with the
     * rows centred in the space below logo image 7. State 14 instead places the menu at y 110 with
     * spacing 22 and returns before the centring. State 9 applies the current sound and vibration
     * settings to its option rows.
     */
    private static void loadItemList(final int screenId) {
        // State 3 keeps the first seven of the screen's eight rows, by fixed indexes. Any change
        // to the number of rows on screen 3 has to be made in these copies too.
        if (GameState.state == 3) {
            ScreenController.activeItemIds = new short[ScreenController.activeItemCount = (byte)(ScreenController.screenItemIds[screenId].length - 1)][];
            ScreenController.activeItemActions = new short[ScreenController.activeItemCount];
            ScreenController.activeItemIds[0] = ScreenController.screenItemIds[screenId][0];
            ScreenController.activeItemActions[0] = ScreenController.screenItemActions[screenId][0];
            ScreenController.activeItemIds[1] = ScreenController.screenItemIds[screenId][1];
            ScreenController.activeItemActions[1] = ScreenController.screenItemActions[screenId][1];
            ScreenController.activeItemIds[2] = ScreenController.screenItemIds[screenId][2];
            ScreenController.activeItemActions[2] = ScreenController.screenItemActions[screenId][2];
            ScreenController.activeItemIds[3] = ScreenController.screenItemIds[screenId][3];
            ScreenController.activeItemActions[3] = ScreenController.screenItemActions[screenId][3];
            ScreenController.activeItemIds[4] = ScreenController.screenItemIds[screenId][4];
            ScreenController.activeItemActions[4] = ScreenController.screenItemActions[screenId][4];
            ScreenController.activeItemIds[5] = ScreenController.screenItemIds[screenId][5];
            ScreenController.activeItemActions[5] = ScreenController.screenItemActions[screenId][5];
            ScreenController.activeItemIds[6] = ScreenController.screenItemIds[screenId][6];
            ScreenController.activeItemActions[6] = ScreenController.screenItemActions[screenId][6];
        }
        else if (GameState.state == 8) {
            // State 8 keeps every row but the last.
            ScreenController.activeItemIds = new short[ScreenController.activeItemCount = (byte)(ScreenController.screenItemIds[screenId].length - 1)][];
            ScreenController.activeItemActions = new short[ScreenController.activeItemCount];
            for (int i = 0; i < ScreenController.activeItemCount; ++i) {
                ScreenController.activeItemIds[i] = ScreenController.screenItemIds[screenId][i];
                ScreenController.activeItemActions[i] = ScreenController.screenItemActions[screenId][i];
            }
        }
        else if (GameState.state == 14) {
            ScreenController.activeItemIds = new short[ScreenController.activeItemCount = (byte)ScreenController.screenItemIds[screenId].length][];
            ScreenController.activeItemActions = new short[ScreenController.activeItemCount];
            for (int j = 0; j < ScreenController.activeItemCount; ++j) {
                ScreenController.activeItemIds[j] = ScreenController.screenItemIds[screenId][j];
                ScreenController.activeItemActions[j] = ScreenController.screenItemActions[screenId][j];
            }
            Menu.init(GameState.texts, ScreenController.activeItemIds, (short)(-1), ScreenController.menuPosition[0], (short)110, 0, ScreenController.activeItemIds.length, 3, 1, 0, 0, -1, 22);
            return;
        }
        else if (GameState.state == 9) {
            // Options screen: a sound row, then a vibration row only if the device supports it,
            // and always the final row from table entry 2. With vibration the count goes 1, 2,
            // then the pre-increment makes 3. Without vibration the screen has 2 rows.
            ScreenController.activeItemCount = 1;
            if (Controls.vibrationSupported) {
                ++ScreenController.activeItemCount;
            }
            ScreenController.activeItemIds = new short[++ScreenController.activeItemCount][];
            ScreenController.activeItemActions = new short[ScreenController.activeItemCount];
            int slot = 0;
            ScreenController.activeItemIds[0] = ScreenController.screenItemIds[screenId][0];
            ScreenController.activeItemActions[0] = ScreenController.screenItemActions[screenId][0];
            if (Controls.vibrationSupported) {
                ++slot;
                ScreenController.activeItemIds[1] = ScreenController.screenItemIds[screenId][1];
                ScreenController.activeItemActions[1] = ScreenController.screenItemActions[screenId][1];
            }
            ++slot;
            ScreenController.activeItemIds[slot] = ScreenController.screenItemIds[screenId][2];
            ScreenController.activeItemActions[slot] = ScreenController.screenItemActions[screenId][2];
        }
        else {
            // Other states use the table rows themselves rather than copies.
            ScreenController.activeItemIds = ScreenController.screenItemIds[screenId];
            ScreenController.activeItemActions = ScreenController.screenItemActions[screenId];
            ScreenController.activeItemCount = (byte)ScreenController.activeItemIds.length;
        }
        final int height = SpriteSheet.images[7].getHeight();
        // Checks whether logo, gap and rows fit on the screen. Example: logo height 40, five rows
        // and advance 14 give 40 + 11 + 70 + 7 = 128, which fits in 220, so the row spacing stays
        // 14.
        final int totalHeight = height + 11 + ScreenController.activeItemCount * TextRenderer.maxAdvances[0] + (TextRenderer.maxAdvances[0] >> 1);
        int rowSpacing = TextRenderer.maxAdvances[0];
        if (totalHeight > 220) {
            // When the rows do not fit, the spacing shrinks by an eighth of the advance, for
            // example 14 - 1 = 13.
            rowSpacing = TextRenderer.maxAdvances[0] - (TextRenderer.maxAdvances[0] >> 3);
        }
        // The subtraction binds before the shift, so this is the middle of the free area below the
        // logo minus half the rows' height. In the example: 51 + (169 >> 1) - (70 >> 1) = 51 + 84
        // - 35 = 100.
        final int topY = height + 11 + (220 - (height + 11) >> 1) - (ScreenController.activeItemCount * rowSpacing >> 1);
        Menu.init(GameState.texts, ScreenController.activeItemIds, (short)(-1), ScreenController.menuPosition[0], (short)topY, 0, ScreenController.activeItemIds.length, 3, 1, 0, 0, -1, rowSpacing);
        if (GameState.state == 9) {
            // Sound is on when its option is 1, but vibration is on when its option is 0. The
            // option handler in updateScreen reads them back with the same two rules.
            Menu.setOption(0, SoundPlayer.enabled ? 1 : 0);
            if (Controls.vibrationSupported) {
                Menu.setOption(1, Controls.vibrationOn ? 0 : 1);
            }
        }
    }
    
    /**
     * Handles one tick of input for the current state. It then counts frameTick and steps
     * fadeTimer. The shared back check comes first and returns at once, so on a back tick
     * frameTick and fadeTimer do not move.
     */
    static void updateScreen() {
        // Key code 6 or soft key 1 goes to the state's back target. Track select and the character
        // screen have -1 here and handle back themselves.
        if (GameState.state != 99 && ScreenController.screenBackStates[GameState.state] != -1 && (Controls.keyPressed((byte)6, true) || Controls.softKey(1, true))) {
            GameState.setState(ScreenController.screenBackStates[GameState.state]);
            return;
        }
        switch (GameState.state) {
            case 0: {
                // Once every splash has been timed out, nothing more happens here. The splash
                // paint sees introStep reach the count and moves on to state 99.
                if (ScreenController.introStep > ScreenController.introFrameCount) {
                    return;
                }
                if (ScreenController.stateStartTime == 0L) {
                    ScreenController.stateStartTime = System.currentTimeMillis();
                }
                // Each splash is held for just over 3000 ms, measured against the time stored when
                // it started.
                if (System.currentTimeMillis() - ScreenController.stateStartTime > 3000L) {
                    ++ScreenController.introStep;
                    ScreenController.stateStartTime = System.currentTimeMillis();
                    break;
                }
                break;
            }
            case 1: {
                Menu.update();
                if (Menu.selected) {
                    // Stores the chosen language, loads its texts and opens menu 2. Record 2 is
                    // then saved with the new language.
                    ScreenController.languageIndex = Menu.selectedIndex;
                    SettingsStore.loadTexts((byte)1);
                    GameState.setState(2);
                    SettingsStore.save(2);
                    break;
                }
                break;
            }
            case 2: {
                Menu.update();
                if (Menu.selected) {
                    // Row 0 turns sound off and any other row turns it on, before the row's action
                    // is followed.
                    SoundPlayer.enabled = (Menu.selectedIndex != 0);
                    if (ScreenController.activeItemActions[Menu.selectedIndex] != -1) {
                        GameState.setState(ScreenController.activeItemActions[Menu.selectedIndex]);
                        break;
                    }
                    break;
                }
                else {
                    break;
                }
            }
            case 3: {
                Menu.update();
                if (Menu.selected && ScreenController.activeItemActions[Menu.selectedIndex] != -1) {
                    GameState.setState(ScreenController.activeItemActions[Menu.selectedIndex]);
                    break;
                }
                break;
            }
            case 4: {
                Menu.update();
                if (Menu.selected && ScreenController.activeItemActions[Menu.selectedIndex] != -1) {
                    // Action 5 (track select) goes first to the character screen 14 when there is
                    // no save and useAltLabels is false.
                    if (ScreenController.activeItemActions[Menu.selectedIndex] == 5) {
                        if (!ScreenController.hasSavedGame && !ScreenController.useAltLabels) {
                            GameState.setState(14);
                            break;
                        }
                        GameState.setState(5);
                        break;
                    }
                    else {
                        GameState.setState(ScreenController.activeItemActions[Menu.selectedIndex]);
                        break;
                    }
                }
                else {
                    break;
                }
            }
            case 5:
            case 6:
            case 7: {
                if (Controls.keyPressed((byte)6, true) || Controls.softKey(1, true)) {
                    // Back steps the phases in reverse. Phase 0 leaves to menu 3 and resets
                    // slideOffset so the art slides in again next time. Phase 3 goes to 2, 2 goes
                    // to 0, 4 goes to 3, and any other phase drops by one. Setting panelSlideX to
                    // 176 makes the next panel start from the right edge.
                    switch (ScreenController.phaseIndex) {
                        case 0: {
                            ScreenController.slideOffset = 176;
                            GameState.setState(3);
                            break;
                        }
                        case 3: {
                            ScreenController.phaseIndex = 2;
                            ScreenController.titleCharsShown = 0;
                            ScreenController.panelSlideX = 176;
                            break;
                        }
                        case 2: {
                            ScreenController.titleCharsShown = 0;
                            ScreenController.phaseIndex = 0;
                            ScreenController.panelSlideX = 176;
                            break;
                        }
                        case 4: {
                            ScreenController.phaseIndex = 3;
                            ScreenController.panelSlideX = 176;
                            ScreenController.titleCharsShown = 0;
                            ScreenController.rideYesSelected = true;
                            break;
                        }
                        default: {
                            --ScreenController.phaseIndex;
                            ScreenController.titleCharsShown = 0;
                            break;
                        }
                    }
                }
                if (ScreenController.phaseIndex == 0) {
                    boolean touchConfirmed = false;
                    // A press inside the box from (44, 55) to (132, 193) arms the tap. It counts
                    // as a confirm only if the pointer is released inside the same box.
                    if (Controls.pointerIn(44, 55, 132, 193, false, true)) {
                        ScreenController.touchHeld = true;
                    }
                    if (ScreenController.touchHeld && Controls.pointerDown == 0) {
                        if (Controls.pointerX > 44 && Controls.pointerX < 132 && Controls.pointerY > 55 && Controls.pointerY < 193) {
                            touchConfirmed = true;
                        }
                        ScreenController.touchHeld = false;
                    }
                    if (Controls.keyPressed((byte)5, true) || Controls.keyPressed((byte)15, true) || Controls.keyPressed((byte)4, true) || Controls.softKey(0, true) || touchConfirmed) {
                        // States 6 and 7 go straight to the ride prompt. State 5 first shows the
                        // info panel, which slides in from x 176.
                        if (GameState.state == 6 || GameState.state == 7) {
                            ScreenController.phaseIndex = 4;
                            ScreenController.panelSlideX = 0;
                            ScreenController.panelSlideTargetX = -176;
                            ScreenController.rideYesSelected = true;
                        }
                        else {
                            ScreenController.phaseIndex = 2;
                            ScreenController.titleCharsShown = 0;
                            ScreenController.panelSlideX = 176;
                            ScreenController.panelSlideTargetX = 0;
                        }
                    }
                    if (Controls.pointerIn(33, 150, 83, 178, true, false) || Controls.keyPressed((byte)2, true) || Controls.keyPressed((byte)14, true)) {
                        // Wraps around the unlocked tracks. With highestTrack 3 there are 4
                        // tracks, so left from 0 gives (0 - 1 + 4) % 4 = 3 and right from 3 gives
                        // 0. With highestTrack 0, both keys keep track 0.
                        ScreenController.selectedTrack = (ScreenController.selectedTrack - 1 + (Race.highestTrack + 1)) % (Race.highestTrack + 1);
                    }
                    else if (Controls.pointerIn(132, 150, 176, 178, true, false) || Controls.keyPressed((byte)3, true) || Controls.keyPressed((byte)16, true)) {
                        ScreenController.selectedTrack = (ScreenController.selectedTrack + 1 + (Race.highestTrack + 1)) % (Race.highestTrack + 1);
                    }
                }
                else if (ScreenController.phaseIndex == 2) {
                    boolean touchConfirmed = false;
                    // The box that arms the tap reaches down to y 247, but a release only confirms
                    // when it is inside y 55 to 193.
                    if (Controls.pointerIn(44, 55, 132, 247, false, true)) {
                        ScreenController.touchHeld = true;
                    }
                    if (ScreenController.touchHeld && Controls.pointerDown == 0) {
                        if (Controls.pointerX > 44 && Controls.pointerX < 132 && Controls.pointerY > 55 && Controls.pointerY < 193) {
                            touchConfirmed = true;
                        }
                        ScreenController.touchHeld = false;
                    }
                    if (Controls.keyPressed((byte)5, true) || Controls.keyPressed((byte)4, true) || Controls.keyPressed((byte)15, true) || Controls.softKey(0, true) || touchConfirmed) {
                        if (GameState.state == 6 || GameState.state == 7) {
                            ScreenController.phaseIndex = 4;
                            ScreenController.panelSlideX = 0;
                            ScreenController.panelSlideTargetX = 176;
                            ScreenController.rideYesSelected = true;
                        }
                        else {
                            ScreenController.phaseIndex = 3;
                            ScreenController.titleCharsShown = 0;
                            ScreenController.panelSlideX = 176;
                            ScreenController.panelSlideTargetX = 0;
                        }
                    }
                }
                else if (ScreenController.phaseIndex == 3) {
                    boolean touchConfirmed = false;
                    if (Controls.pointerIn(44, 55, 132, 247, false, true)) {
                        ScreenController.touchHeld = true;
                    }
                    if (ScreenController.touchHeld && Controls.pointerDown == 0) {
                        if (Controls.pointerX > 44 && Controls.pointerX < 132 && Controls.pointerY > 55 && Controls.pointerY < 193) {
                            touchConfirmed = true;
                        }
                        ScreenController.touchHeld = false;
                    }
                    if (Controls.keyPressed((byte)5, true) || Controls.keyPressed((byte)4, true) || Controls.keyPressed((byte)15, true) || Controls.softKey(0, true) || touchConfirmed) {
                        // Confirming a caption moves to the ride prompt, turning to the next
                        // caption page if there is one. The screen is left only when
                        // carouselHeight is 0 or less.
                        ScreenController.phaseIndex = 4;
                        ScreenController.panelSlideX = 176;
                        if (ScreenController.carouselSlot + 1 < ScreenController.carouselPages[ScreenController.carouselIndex].length) {
                            ++ScreenController.carouselSlot;
                            layoutCarousel(ScreenController.carouselIndex, false);
                        }
                        if (ScreenController.carouselHeight <= 0) {
                            if (GameState.state == 22) {
                                GameState.setState(3);
                            }
                            else {
                                GameState.setState(5);
                            }
                        }
                    }
                }
                else if (ScreenController.phaseIndex == 4) {
                    // While pressed, the half under the pointer sets the selection: right of x 88
                    // is the option at x 117. A release inside the band from y 110 to 193 acts on
                    // the x position: left of 88 goes back to phase 0, and anything else starts
                    // the ride.
                    if (Controls.pointerIn(0, 110, 176, 193, false, true)) {
                        ScreenController.rideYesSelected = (Controls.pointerX > 88);
                        ScreenController.touchHeld = true;
                    }
                    if (ScreenController.touchHeld && Controls.pointerDown == 0) {
                        if (Controls.pointerY > 110 && Controls.pointerY < 193) {
                            if (Controls.pointerX < 88) {
                                ScreenController.phaseIndex = 0;
                                ScreenController.titleCharsShown = 0;
                            }
                            else {
                                // Starting a ride stores the track, clears any offered challenge
                                // and moves to state 117.
                                Race.trackIndex = ScreenController.selectedTrack;
                                Race.offeredChallenge = -1;
                                GameState.setState(117);
                            }
                        }
                        ScreenController.touchHeld = false;
                    }
                    if (Controls.keyPressed((byte)5, true) || Controls.keyPressed((byte)4, true) || Controls.keyPressed((byte)15, true) || Controls.softKey(0, true)) {
                        if (ScreenController.rideYesSelected) {
                            Race.trackIndex = ScreenController.selectedTrack;
                            Race.offeredChallenge = -1;
                            GameState.setState(117);
                        }
                        else {
                            ScreenController.phaseIndex = 0;
                            ScreenController.titleCharsShown = 0;
                        }
                    }
                    else if (Controls.keyPressed((byte)2, true) || Controls.keyPressed((byte)3, true) || Controls.keyPressed((byte)14, true) || Controls.keyPressed((byte)16, true)) {
                        // Any horizontal key flips between the two answers, since there are only
                        // two.
                        ScreenController.rideYesSelected = !ScreenController.rideYesSelected;
                    }
                }
                break;
            }
            case 8: {
                Menu.update();
                if (Menu.selected) {
                    // Reads the action from the static table for state 8. A row with -1 clears the
                    // selection, so the menu stays open.
                    if (ScreenController.screenItemActions[GameState.state][Menu.selectedIndex] == -1) {
                        Menu.selected = false;
                        break;
                    }
                    GameState.setState(ScreenController.screenItemActions[GameState.state][Menu.selectedIndex]);
                    break;
                }
                else {
                    break;
                }
            }
            case 9: {
                Menu.update();
                if (Menu.selected) {
                    // Only the last row navigates, to the language menu 15. The other rows act
                    // through option changes.
                    if (Menu.selectedIndex == ScreenController.activeItemCount - 1) {
                        GameState.setState(15);
                    }
                }
                else if (Menu.optionChanged) {
                    if (Menu.selectedIndex == 0) {
                        // Option changes take effect at once. Sound off stops playback and sound
                        // on restarts music 0. Turning vibration on also vibrates once as
                        // feedback.
                        if (!(SoundPlayer.enabled = (Menu.optionValues[0] != 0))) {
                            SoundPlayer.stop();
                        }
                        else {
                            SoundPlayer.play((byte)0, true, 200);
                        }
                    }
                    else if (Controls.vibrationSupported && Menu.selectedIndex == 1) {
                        if (Controls.vibrationOn = (Menu.optionValues[1] == 0)) {
                            Controls.vibrate();
                        }
                    }
                }
                break;
            }
            case 10: {
                // Pointer taps count only when not in touch mode: the right box turns to the next
                // page and the left box to the previous one. The layout is worked out again
                // exactly as enterScreen does for the first page.
                if (Controls.keyPressed((byte)3, true) || Controls.keyPressed((byte)16, true) || (!Controls.isTouchMode() && Controls.pointerIn(88, 165, 132, 220, true, false))) {
                    if (ScreenController.pageIndex + 1 < ScreenController.pageLines.length) {
                        ScreenController.pageLineCount = TextRenderer.wrapLines(ScreenController.pageLines[++ScreenController.pageIndex], GameState.texts, 166, 1, -1);
                        ScreenController.pageLineHeight = TextRenderer.maxAdvances[1] + 1;
                        ScreenController.pageTextY = ScreenController.layoutTop + (ScreenController.layoutHeight - ScreenController.pageLineCount * ScreenController.pageLineHeight) / 2;
                        while (ScreenController.pageTextY + ScreenController.pageLineCount * ScreenController.pageLineHeight > 220 - TextRenderer.maxAdvances[1]) {
                            --ScreenController.pageLineHeight;
                            ScreenController.pageTextY = ScreenController.layoutTop + (ScreenController.layoutHeight - ScreenController.pageLineCount * ScreenController.pageLineHeight) / 2;
                        }
                        if (ScreenController.pageIndex + 1 == ScreenController.pageLines.length) {
                            Controls.softKeyLeft = 0;
                        }
                    }
                }
                else if ((Controls.keyPressed((byte)2, true) || Controls.keyPressed((byte)14, true) || (!Controls.isTouchMode() && Controls.pointerIn(44, 165, 88, 220, true, false))) && ScreenController.pageIndex > 0) {
                    ScreenController.pageLineCount = TextRenderer.wrapLines(ScreenController.pageLines[--ScreenController.pageIndex], GameState.texts, 166, 1, -1);
                    ScreenController.pageLineHeight = TextRenderer.maxAdvances[1] + 1;
                    ScreenController.pageTextY = ScreenController.layoutTop + (ScreenController.layoutHeight - ScreenController.pageLineCount * ScreenController.pageLineHeight) / 2;
                    while (ScreenController.pageTextY + ScreenController.pageLineCount * ScreenController.pageLineHeight > 220 - TextRenderer.maxAdvances[1]) {
                        --ScreenController.pageLineHeight;
                        ScreenController.pageTextY = ScreenController.layoutTop + (ScreenController.layoutHeight - ScreenController.pageLineCount * ScreenController.pageLineHeight) / 2;
                    }
                }
                // The left soft key is cleared on every tick of this screen, whatever page is
                // shown.
                Controls.softKeyLeft = 0;
                break;
            }
            case 11: {
                // Advances one step each tick the direction input matches inputPattern at
                // inputStep, by key or by a tap in the top, bottom, left or right region. A wrong
                // input is ignored and does not reset the count. After all twelve steps,
                // inputEnabled is false and the check stops.
                if (ScreenController.inputEnabled && ((((Controls.keyPressed((byte)0, true) || Controls.pointerIn(44, 0, 132, 55, true, false)) && ScreenController.inputPattern[ScreenController.inputStep] == 0) || ((Controls.keyPressed((byte)1, true) || Controls.pointerIn(44, 165, 132, 220, true, false)) && ScreenController.inputPattern[ScreenController.inputStep] == 1) || ((Controls.keyPressed((byte)2, true) || Controls.pointerIn(0, 55, 44, 165, true, false)) && ScreenController.inputPattern[ScreenController.inputStep] == 2) || ((Controls.keyPressed((byte)3, true) || Controls.pointerIn(132, 55, 176, 165, true, false)) && ScreenController.inputPattern[ScreenController.inputStep] == 3)))) {
                    ++ScreenController.inputStep;
                    ScreenController.inputEnabled = ScreenController.inputStep < ScreenController.inputPattern.length;
                }
                Controls.softKeyLeft = 0;
                Controls.softKeyRight = 2;
                break;
            }
            case 12: {
                handleChoiceInput();
                // Waits until the dialog is answered. Yes sets exitRequested, and no or back
                // returns to menu 3.
                if (!ScreenController.choiceMade) {
                    break;
                }
                if (ScreenController.dialogYesSelected) {
                    GameState.exitRequested = true;
                    break;
                }
                GameState.setState(3);
                break;
            }
            case 14: {
                if (Controls.keyPressed((byte)6, true) || Controls.softKey(1, true)) {
                    // Back undoes the preview: the committed character comes back, record 1 is
                    // saved and the screen returns to menu 3.
                    ScreenController.choiceIndex = ScreenController.savedChoice;
                    ScreenController.currentPlayerName = ScreenController.playerNames[ScreenController.choiceIndex];
                    GameState.setState(3);
                    SettingsStore.save(1);
                }
                boolean choiceChanged = false;
                Menu.update();
                if (Menu.selected) {
                    // The last row confirms. The previewed character is committed and saved, then
                    // the screen goes to menu 3 if a save exists or to caption screen 20 if not.
                    if (Menu.selectedIndex == ScreenController.activeItemCount - 1) {
                        ScreenController.savedChoice = ScreenController.choiceIndex;
                        ScreenController.currentPlayerName = ScreenController.playerNames[ScreenController.savedChoice];
                        SettingsStore.save(1);
                        GameState.setState(ScreenController.hasSavedGame ? 3 : 20);
                    }
                }
                else if (Menu.optionChanged && Menu.selectedIndex == 0) {
                    // Changing row 0's option previews another character. Its sprites are reloaded
                    // below with suppressRedraw set around the load.
                    ScreenController.choiceIndex = Menu.optionValues[0];
                    ScreenController.currentPlayerName = ScreenController.playerNames[ScreenController.choiceIndex];
                    choiceChanged = true;
                }
                if (choiceChanged) {
                    GameState.suppressRedraw = true;
                    loadMenuSprites();
                    SpriteSheet.load(11 + ScreenController.choiceIndex);
                    SpriteSheet.reset();
                    SpriteSheet.commit();
                    GameState.suppressRedraw = false;
                    break;
                }
                break;
            }
            case 15: {
                Menu.update();
                if (Menu.selected) {
                    ScreenController.languageIndex = Menu.selectedIndex;
                    SettingsStore.loadTexts((byte)1);
                    GameState.setState(9);
                    break;
                }
                break;
            }
            case 16:
            case 17:
            case 18:
            case 19: {
                scrollTextList();
                break;
            }
            case 20:
            case 21: {
                // Any confirm key leaves these screens. The state here is 20 or 21, so the branch
                // taken leads to track select 5.
                if (Controls.keyPressed((byte)5, true) || Controls.keyPressed((byte)4, true) || Controls.keyPressed((byte)15, true) || Controls.softKey(0, true)) {
                    if (GameState.state == 22) {
                        GameState.setState(3);
                        break;
                    }
                    GameState.setState(5);
                    break;
                }
                else {
                    break;
                }
            }
            case 22: {
                if (Controls.keyPressed((byte)5, true) || Controls.keyPressed((byte)4, true) || Controls.keyPressed((byte)15, true) || Controls.softKey(0, true)) {
                    // Confirm turns to the next caption page, or sets the height to 0 after the
                    // last page, which ends the screen below and returns to menu 3.
                    if (ScreenController.carouselSlot + 1 < ScreenController.carouselPages[ScreenController.carouselIndex].length) {
                        ++ScreenController.carouselSlot;
                        layoutCarousel(ScreenController.carouselIndex, false);
                    }
                    else {
                        ScreenController.carouselHeight = 0;
                    }
                }
                if (ScreenController.carouselHeight <= 0) {
                    if (GameState.state == 22) {
                        GameState.setState(3);
                        break;
                    }
                    GameState.setState(5);
                    break;
                }
                else {
                    break;
                }
            }
            case 99: {
                // Commits the sprites queued by enterScreen before switching to the state stored
                // in nextStateCode.
                SpriteSheet.reset();
                SpriteSheet.commit();
                GameState.setState(ScreenController.nextStateCode);
                break;
            }
            default:
                break;
        }
        ++ScreenController.frameTick;
        if (ScreenController.fadeTimer > 0) {
            // The countdown turns sound back on one tick before music is chosen again, so
            // playMenuMusic sees sound enabled.
            if (--ScreenController.fadeTimer == 1) {
                SoundPlayer.enabled = true;
            }
            if (ScreenController.fadeTimer == 0) {
                playMenuMusic(GameState.state);
            }
        }
    }
    
    /**
     * Draws the current state. This method also changes state: splash transitions, slide
     * positions, the title reveal counter, the drift offsets, the background cycles and soft-key
     * choices all advance here, so they move once per paint rather than once per update.
     */
    static void paintScreen(final Graphics graphics) {
        switch (GameState.state) {
            case 0: {
                if (ScreenController.introStep < ScreenController.introFrameCount) {
                    graphics.setColor(ScreenController.introColors[ScreenController.introStep]);
                    // Fills the whole 176 by 220 canvas with the splash colour, then centres the
                    // splash sprite on the point (88, 110).
                    graphics.fillRect(0, 0, 176, 220);
                    final int halfWidth = SpriteSheet.images[ScreenController.introSpriteIds[ScreenController.introStep]].getWidth() >> 1;
                    final int halfHeight = SpriteSheet.images[ScreenController.introSpriteIds[ScreenController.introStep]].getHeight() >> 1;
                    SpriteSheet.draw(ScreenController.introSpriteIds[ScreenController.introStep], 88 - halfWidth, 110 - halfHeight, 0);
                    return;
                }
                // After the last splash, a first run picks language 0 and goes on to the language
                // menu. Otherwise both text banks are loaded and menu 2 is next. Both paths go
                // through loading state 99.
                if (ScreenController.languageIndex == -1) {
                    ScreenController.languageIndex = 0;
                    ScreenController.nextStateCode = 1;
                }
                else {
                    SettingsStore.loadTexts((byte)0);
                    SettingsStore.loadTexts((byte)1);
                    ScreenController.nextStateCode = 2;
                }
                GameState.setState(99);
                return;
            }
            case 1:
            case 2:
            case 3:
            case 4:
            case 8:
            case 9:
            case 15: {
                paintBackground(graphics);
                Menu.paint(graphics);
                return;
            }
            case 5:
            case 6:
            case 7: {
                paintBackground(graphics);
                // Eases slideY to the phase target by half the gap plus one. Example, from 55 up
                // to 165: 111, 139, 153, 160, 163, 165. needsRedraw stays true while it is moving.
                if (ScreenController.slideY < ScreenController.slideTargetYs[ScreenController.phaseIndex]) {
                    ScreenController.slideY += (ScreenController.slideTargetYs[ScreenController.phaseIndex] - ScreenController.slideY >> 1) + 1;
                    ScreenController.needsRedraw = true;
                }
                else if (ScreenController.slideY > ScreenController.slideTargetYs[ScreenController.phaseIndex]) {
                    ScreenController.slideY += (ScreenController.slideTargetYs[ScreenController.phaseIndex] - ScreenController.slideY >> 1) - 1;
                    ScreenController.needsRedraw = true;
                }
                else {
                    ScreenController.needsRedraw = false;
                }
                if (ScreenController.phaseIndex >= 2 || ScreenController.needsRedraw) {
                    SpriteSheet.draw(ScreenController.sideIconIds[1], 5, 214, 0);
                    SpriteSheet.draw(ScreenController.sideIconIds[2], 171, 214, 0);
                }
                boolean completed = false;
                if (GameState.state == 7) {
                    // State 7 counts a track as completed by its level flag. The other
                    // track-select states compare the best round score with the round target.
                    if (Race.levelFlags[ScreenController.selectedTrack] == 1) {
                        completed = true;
                    }
                }
                else if (Race.bestRoundScores[ScreenController.selectedTrack] >= Race.roundTargets[ScreenController.selectedTrack]) {
                    completed = true;
                }
                if (GameState.state != 6) {
                    // The medal x is 137 - slideOffset, so the medal sits at -39 while the art is
                    // off screen and reaches 137 when slideOffset is 0.
                    final int medalX = -39 + (176 - ScreenController.slideOffset);
                    SpriteSheet.draw(370, medalX, ScreenController.slideY, 0);
                    if (completed) {
                        // Picks the medal from the three thresholds, highest first, and records
                        // the result in thresholdResults for the medal list on screen 17. Example:
                        // thresholds 100, 200 and 300 with a best of 250 give result 1 and sprite
                        // 373. A completed score below the first threshold draws no medal over
                        // base sprite 370.
                        if (Race.bestRoundScores[ScreenController.selectedTrack] >= Race.targetThresholds[ScreenController.selectedTrack][2]) {
                            Race.thresholdResults[ScreenController.selectedTrack][0] = 2;
                            SpriteSheet.draw(374, medalX, ScreenController.slideY, 0);
                        }
                        else if (Race.bestRoundScores[ScreenController.selectedTrack] < Race.targetThresholds[ScreenController.selectedTrack][2] && Race.bestRoundScores[ScreenController.selectedTrack] >= Race.targetThresholds[ScreenController.selectedTrack][1]) {
                            Race.thresholdResults[ScreenController.selectedTrack][0] = 1;
                            SpriteSheet.draw(373, medalX, ScreenController.slideY, 0);
                        }
                        else if (Race.bestRoundScores[ScreenController.selectedTrack] < Race.targetThresholds[ScreenController.selectedTrack][1] && Race.bestRoundScores[ScreenController.selectedTrack] >= Race.targetThresholds[ScreenController.selectedTrack][0]) {
                            Race.thresholdResults[ScreenController.selectedTrack][0] = 0;
                            SpriteSheet.draw(372, medalX, ScreenController.slideY, 0);
                        }
                    }
                    else {
                        SpriteSheet.draw(371, medalX, ScreenController.slideY, 0);
                    }
                }
                if (GameState.animationTick > 3) {
                    // Shrinks the offset by half plus one per paint: 176, 87, 43, 21, 10, 4, 1, 0.
                    // The offset stops at 0.
                    if (ScreenController.slideOffset > 0) {
                        ScreenController.slideOffset -= (ScreenController.slideOffset >> 1) + 1;
                    }
                    SpriteSheet.draw(22 + ScreenController.selectedTrack, ScreenController.slideOffset + 44, ScreenController.slideY, 0);
                    TextRenderer.drawText(graphics, 0, GameState.texts[6 + ScreenController.selectedTrack], -71 + (176 - ScreenController.slideOffset), ScreenController.slideY, -1, 17, GameState.animationTick);
                    TextRenderer.drawText(graphics, 1, new StringBuffer().append(GameState.texts[214]).append(" ").append(ScreenController.selectedTrack + 1).toString(), -77 + (176 - ScreenController.slideOffset), ScreenController.slideY - ScreenController.halfSpacing, -1, 17, GameState.animationTick);
                }
                if (ScreenController.phaseIndex == 0) {
                    // The side arrows blink on for 4 of every 6 frames, and only when more than
                    // one track is unlocked.
                    if (Race.highestTrack > 0 && GameState.frameCounter % 6 >= 2) {
                        SpriteSheet.draw(14, 22, ScreenController.slideY + 2, 0);
                        SpriteSheet.draw(15, 154, ScreenController.slideY + 2, 0);
                    }
                    SpriteSheet.draw(ScreenController.sideIconIds[1], 5, 214, 0);
                    SpriteSheet.draw(ScreenController.sideIconIds[2], 171, 214, 0);
                }
                if (ScreenController.phaseIndex > 0) {
                    // Averages the panel toward its target, then snaps once within 2 pixels.
                    // Example, from 176 to 0: 88, 44, 22, 11, 5, 2, then 0.
                    if (Math.abs(ScreenController.panelSlideX - ScreenController.panelSlideTargetX) > 2) {
                        ScreenController.panelSlideX = ScreenController.panelSlideTargetX + ScreenController.panelSlideX >> 1;
                        ScreenController.needsRedraw = true;
                    }
                    else {
                        ScreenController.panelSlideX = ScreenController.panelSlideTargetX;
                        ScreenController.needsRedraw = false;
                    }
                }
                if (ScreenController.frameTick >= 3 && ScreenController.phaseIndex != 3) {
                    // The title is text 172 plus the phase, drawn after 3 ticks and not in phase
                    // 3.
                    TextRenderer.drawText(graphics, 0, GameState.texts[172 + ScreenController.phaseIndex], 83, 105, -1, 17, ScreenController.titleCharsShown);
                }
                if (ScreenController.phaseIndex == 2) {
                    final int panelX = ScreenController.panelSlideX;
                    final int panelTop = 123;
                    // The info panel is 154 wide at panelX + 11. A 19-pixel column on the right
                    // holds check sprites, and values end 4 pixels left of that column. The top
                    // row shows cleared courses out of the track's total.
                    final int courseCount = Race.courseData[ScreenController.selectedTrack].length;
                    graphics.setColor(169, 19, 27);
                    graphics.fillRect(panelX + 11, panelTop, 154, ScreenController.listTotalHeight);
                    TextRenderer.drawText(graphics, 1, GameState.texts[80], panelX + 15, panelTop + ScreenController.listRowSpan / 3, -1, 20, -1);
                    TextRenderer.drawText(graphics, 1, new StringBuffer().append(countChallengesWonOnTrack(ScreenController.selectedTrack)).append("/").append(courseCount).toString(), panelX + 11 + 154 - 19 - 4, panelTop + ScreenController.listRowSpan / 3, -1, 24, -1);
                    // The lower rows start a quarter line below listTextOffsetY, and each row is
                    // one font advance below the one before.
                    final int labelY = ScreenController.listTextOffsetY + (TextRenderer.lineHeights[1] >> 2);
                    TextRenderer.drawText(graphics, 1, GameState.texts[81], panelX + 15, labelY + panelTop, -1, 20, -1);
                    final int targetY = labelY + TextRenderer.maxAdvances[1];
                    TextRenderer.drawText(graphics, 1, GameState.texts[83], panelX + 15, targetY + panelTop, -1, 20, -1);
                    TextRenderer.drawText(graphics, 1, String.valueOf(Race.roundTargets[ScreenController.selectedTrack]), panelX + 11 + 154 - 19 - 4, targetY + panelTop, -1, 24, -1);
                    final int scoreY = targetY + TextRenderer.maxAdvances[1];
                    TextRenderer.drawText(graphics, 1, GameState.texts[84], panelX + 15, scoreY + panelTop, -1, 20, -1);
                    TextRenderer.drawText(graphics, 1, String.valueOf(Race.bestRoundScores[ScreenController.selectedTrack]), panelX + 11 + 154 - 19 - 4, scoreY + panelTop, -1, 24, -1);
                    // A check sprite marks the top row when every course is cleared, and the lower
                    // area when the best score reaches the target.
                    if (countChallengesWonOnTrack(ScreenController.selectedTrack) == courseCount) {
                        SpriteSheet.draw(49, panelX + 156, panelTop + ScreenController.listRowSpan / 2, 0);
                    }
                    if (Race.bestRoundScores[ScreenController.selectedTrack] >= Race.roundTargets[ScreenController.selectedTrack]) {
                        SpriteSheet.draw(49, panelX + 156, panelTop + ScreenController.listRowSpan + ScreenController.listRowSpanBig / 2, 0);
                    }
                    graphics.setColor(8421504);
                    graphics.drawRect(panelX + 11, panelTop, 153, ScreenController.listTotalHeight - 1);
                    graphics.fillRect(panelX + 11, panelTop + ScreenController.listRowSpan, 154, 1);
                    graphics.fillRect(panelX + 11 + 154 - 19, panelTop, 1, ScreenController.listTotalHeight);
                }
                if (ScreenController.phaseIndex == 3) {
                    // Sets the caption set to the selected track on every paint, which also sets
                    // the page back to the first one and measures it again.
                    setCarouselIndex(ScreenController.selectedTrack);
                    final int panelX = ScreenController.panelSlideX;
                    graphics.setColor(169, 19, 27);
                    // The band is centred on y 150, with a height of image 55's height minus a
                    // sixteenth. Example: height 64 and width 50 give top 118, band height 60,
                    // text width 121 and text x 65. Without image 55, the text uses width 165
                    // centred at x 88.
                    final int height = SpriteSheet.images[55] == null ? 0 : SpriteSheet.images[55].getHeight();
                    final int width = SpriteSheet.images[55] == null ? 0 : SpriteSheet.images[55].getWidth();
                    final int bandTop = 150 - (height >> 1);
                    final int bandHeight = height - (height >> 4);
                    int textWidth = 176 - width - 5;
                    int textX = 5 + (textWidth >> 1);
                    graphics.fillRect(0, bandTop, 176, bandHeight);
                    if (SpriteSheet.images[55] != null) {
                        // Each pair of tracks has its own image: tracks 0 and 1 use 55, 2 and 3
                        // use 58, 4 uses 56 and 5 uses 57. The image is placed from the right edge
                        // minus panelX, so it slides with the panel.
                        if (ScreenController.selectedTrack != 0 && ScreenController.selectedTrack != 1) {
                            if (ScreenController.selectedTrack != 2 && ScreenController.selectedTrack != 3) {
                                if (ScreenController.selectedTrack == 4) {
                                    graphics.drawImage(SpriteSheet.images[56], 176 - width - panelX, bandTop + bandHeight - height, 0);
                                }
                                else if (ScreenController.selectedTrack == 5) {
                                    graphics.drawImage(SpriteSheet.images[57], 176 - width - panelX, bandTop + bandHeight - height, 0);
                                }
                            }
                            else {
                                graphics.drawImage(SpriteSheet.images[58], 176 - width - panelX, bandTop + bandHeight - height, 0);
                            }
                        }
                        else {
                            graphics.drawImage(SpriteSheet.images[55], 176 - width - panelX, bandTop + bandHeight - height, 0);
                        }
                    }
                    else {
                        textWidth = 165;
                        textX = 88;
                    }
                    TextRenderer.drawWrapped(graphics, ScreenController.carouselPages[ScreenController.selectedTrack][ScreenController.carouselSlot], GameState.texts, textX, bandTop + (bandHeight >> 1), textWidth, 1, -1, (TextRenderer.maxAdvances[1] >> 1) + (TextRenderer.maxAdvances[1] >> 2), 17, 2, true);
                }
                if (ScreenController.phaseIndex == 4) {
                    graphics.setColor(169, 19, 27);
                    // The prompt is two bands around y 134: the question text above, and the two
                    // options at x 58 and x 117 below.
                    graphics.fillRect(0, 134 - TextRenderer.lineHeights[1] - (TextRenderer.maxAdvances[0] >> 1), 176, TextRenderer.maxAdvances[0]);
                    graphics.setColor(0);
                    graphics.fillRect(0, 134 + TextRenderer.lineHeights[1] - (TextRenderer.maxAdvances[0] >> 1), 176, TextRenderer.maxAdvances[0]);
                    TextRenderer.drawText(graphics, 0, GameState.texts[227], 88, 134 - TextRenderer.lineHeights[1], -1, 3, -1);
                    TextRenderer.drawText(graphics, 0, GameState.texts[43], 58, 134 + TextRenderer.lineHeights[1], -1, 3, -1);
                    TextRenderer.drawText(graphics, 0, GameState.texts[42], 117, 134 + TextRenderer.lineHeights[1], -1, 3, -1);
                    // The blinking arrows sit 22 pixels either side of the selected option.
                    final int cursorX = ScreenController.rideYesSelected ? 117 : 58;
                    if (GameState.frameCounter % 6 >= 2) {
                        SpriteSheet.draw(14, cursorX - 22, 134 + TextRenderer.lineHeights[1], 0);
                        SpriteSheet.draw(15, cursorX + 22, 134 + TextRenderer.lineHeights[1], 0);
                    }
                }
                ScreenController.titleCharsShown += 2;
                return;
            }
            case 10: {
                paintBackground(graphics);
                paintTitle(graphics);
                if (ScreenController.frameTick >= 6) {
                    TextRenderer.drawWrapped(graphics, ScreenController.pageLines[ScreenController.pageIndex], GameState.texts, 88, ScreenController.pageTextY, 166, 1, -1, ScreenController.pageLineHeight, 17, 0, false);
                    // Page counter such as "3/18", drawn one advance above the bottom edge.
                    TextRenderer.drawText(graphics, 0, new StringBuffer().append(ScreenController.pageIndex + 1).append("/").append(ScreenController.pageLines.length).toString(), 88, 220 - TextRenderer.maxAdvances[0], -1, 17, -1);
                    SpriteSheet.draw(14, 66, 214, 0);
                    SpriteSheet.draw(15, 110, 214, 0);
                    return;
                }
                break;
            }
            case 11: {
                paintBackground(graphics);
                paintTitle(graphics);
                if (ScreenController.frameTick >= 6) {
                    TextRenderer.drawWrapped(graphics, ScreenController.singlePageLines[0], GameState.texts, 88, 97, 166, 1, -1, TextRenderer.maxAdvances[1] + 1, 17, 0, false);
                    return;
                }
                break;
            }
            case 12: {
                paintBackground(graphics);
                paintTitle(graphics);
                paintChoiceDialog(graphics);
                return;
            }
            case 14: {
                paintBackground(graphics);
                paintTitle(graphics);
                if (ScreenController.frameTick > 0) {
                    // Ping-pong drift: scrollDelay counts up to 13 while the vertical offset
                    // grows, then down to 0 while it shrinks. The horizontal offset moves only on
                    // ticks where frameTick is a multiple of 39.
                    if (!ScreenController.isScrolling) {
                        if (++ScreenController.scrollDelay > 13) {
                            ScreenController.isScrolling = true;
                        }
                        else {
                            ++ScreenController.scrollOffsetY;
                            if (ScreenController.frameTick % 39 == 0) {
                                ++ScreenController.scrollOffsetX;
                            }
                        }
                    }
                    else if (--ScreenController.scrollDelay <= 0) {
                        ScreenController.isScrolling = false;
                    }
                    else {
                        --ScreenController.scrollOffsetY;
                        if (ScreenController.frameTick % 39 == 0) {
                            --ScreenController.scrollOffsetX;
                        }
                    }
                }
                if (ScreenController.frameTick > 0) {
                    // The highlight sprite sits behind the selected row. On row 0, blinking arrows
                    // are placed half the name's length in line heights either side: a five-letter
                    // name puts them 2 line heights out.
                    if (Menu.selectedIndex == 0) {
                        final String playerName = ScreenController.currentPlayerName;
                        final short arrowOffsetY = SpriteSheet.frames[369][6];
                        SpriteSheet.draw(369, 66 - ScreenController.scrollOffsetX, 83 - ScreenController.scrollOffsetY, 0);
                        if ((GameState.frameCounter & 0x7) <= 2) {
                            SpriteSheet.draw(14, 66 - (playerName.length() >> 1) * TextRenderer.lineHeights[1], arrowOffsetY + 83, 0);
                            SpriteSheet.draw(15, 66 + (playerName.length() >> 1) * TextRenderer.lineHeights[1], arrowOffsetY + 83, 0);
                        }
                    }
                    else if (Menu.selectedIndex == 1) {
                        SpriteSheet.draw(369, 88 - ScreenController.scrollOffsetX, 110 - ScreenController.scrollOffsetY, 0);
                    }
                    TextRenderer.drawText(graphics, 1, ScreenController.playerNames[ScreenController.choiceIndex], 66, 83, 0, 17, -1);
                    TextRenderer.drawText(graphics, 1, ScreenController.useAltLabels ? GameState.texts[148] : GameState.texts[149], 88, 110, 0, 17, -1);
                    // The character sprite moves with +scrollOffsetY, the opposite way to the
                    // highlight.
                    SpriteSheet.draw(28 + ScreenController.choiceIndex, 138 - ScreenController.scrollOffsetX, 97 + ScreenController.scrollOffsetY, 17);
                    graphics.setColor(169, 19, 27);
                    graphics.fillRect(0, 137, 176, 110);
                    for (int line = 0; line < ScreenController.choiceTextLines[ScreenController.choiceIndex].length; ++line) {
                        TextRenderer.drawWrapped(graphics, ScreenController.choiceTextLines[ScreenController.choiceIndex][line], GameState.texts, 88, 137 + line * TextRenderer.maxAdvances[1], 176, 1, -1, (TextRenderer.maxAdvances[1] >> 1) + (TextRenderer.maxAdvances[1] >> 2), 17, 0, true);
                    }
                }
                if (Menu.selectedIndex == 1) {
                    // The left soft key is set on every paint, for row 1 from useAltLabels and
                    // otherwise to 0.
                    Controls.softKeyLeft = (byte)(ScreenController.useAltLabels ? 1 : 4);
                    return;
                }
                Controls.softKeyLeft = 0;
                return;
            }
            case 16:
            case 17:
            case 18:
            case 19: {
                paintBackground(graphics);
                paintTitle(graphics);
                if (ScreenController.frameTick >= 6) {
                    paintTextList(graphics);
                }
                if (GameState.state == 19) {
                    graphics.setColor(0);
                    // Progress as a percentage of 5 steps. For example, unlockProgress 3 shows 60.
                    TextRenderer.drawText(graphics, 1, new StringBuffer().append(Race.unlockProgress * 100 / 5).append(GameState.texts[106]).toString(), 88, 220, -1, 17, -1);
                    return;
                }
                break;
            }
            case 20:
            case 21:
            case 22: {
                paintBackground(graphics);
                int portraitIndex = 0;
                // The portrait comes from the committed character and the track's parity.
                // Character 0 uses 0 on even tracks and 2 on odd ones, character 1 uses 1 or 2,
                // and character 2 uses 0 or 1. The sprite drawn is 32 plus that index.
                if (ScreenController.savedChoice == 0) {
                    portraitIndex = ((ScreenController.selectedTrack % 2 == 0) ? 0 : 2);
                }
                else if (ScreenController.savedChoice == 1) {
                    portraitIndex = 1 + ScreenController.selectedTrack % 2;
                }
                else if (ScreenController.savedChoice == 2) {
                    portraitIndex = ScreenController.selectedTrack % 2;
                }
                // The band height comes from image 29, or 68 if that image is missing. The band
                // ends at y 202, and the text is centred in the width left after a third of the
                // image's width.
                int imageHeight = 68;
                int imageWidth = 0;
                if (SpriteSheet.images[29] != null) {
                    imageHeight = SpriteSheet.images[29].getHeight();
                    imageWidth = SpriteSheet.images[29].getWidth() / 3;
                }
                final int bandHeight = imageHeight - (imageHeight >> 4);
                final int bandTop = 202 - bandHeight;
                final int textWidth = 176 - imageWidth - 5;
                final int textX = 5 + (textWidth >> 1);
                graphics.setColor(169, 19, 27);
                graphics.fillRect(0, bandTop, 176, bandHeight);
                SpriteSheet.draw(portraitIndex + 32, 176, bandTop + bandHeight, 0);
                TextRenderer.drawWrapped(graphics, ScreenController.portraitTextIds[ScreenController.selectedTrack], GameState.texts, textX, bandTop + (bandHeight >> 1), textWidth, 1, -1, (TextRenderer.maxAdvances[1] >> 1) + (TextRenderer.maxAdvances[1] >> 2), 17, 2, true);
                paintTitle(graphics);
                break;
            }
            case 99: {
                paintBackground(graphics);
                Menu.paint(graphics);
                return;
            }
            default:
                break;
        }
    }
    
    /**
     * Moves the background colour one tick along the gradient. Once the tick passes 80, the
     * palette just reached becomes the start, the next one (wrapping after all 9) becomes the end
     * and the tick restarts at 0. Between those points each channel is interpolated linearly.
     * Example: from (0, 80, 150) to (40, 40, 150) at tick 40, red is 20 and green is 60. At tick
     * 80 nothing changes, so the tick-79 colour is held for one extra step.
     */
    static void stepBackgroundColors() {
        if (++ScreenController.gradientTick > 80) {
            ScreenController.bgStartRed = ScreenController.gradientPalettes[ScreenController.gradientIndex][0];
            ScreenController.bgStartGreen = ScreenController.gradientPalettes[ScreenController.gradientIndex][1];
            ScreenController.bgStartBlue = ScreenController.gradientPalettes[ScreenController.gradientIndex][2];
            if (++ScreenController.gradientIndex >= ScreenController.gradientPalettes.length) {
                ScreenController.gradientIndex = 0;
            }
            ScreenController.bgEndRed = ScreenController.gradientPalettes[ScreenController.gradientIndex][0];
            ScreenController.bgEndGreen = ScreenController.gradientPalettes[ScreenController.gradientIndex][1];
            ScreenController.bgEndBlue = ScreenController.gradientPalettes[ScreenController.gradientIndex][2];
            ScreenController.gradientTick = 0;
        }
        else if (ScreenController.gradientTick < 80) {
            ScreenController.bgRed = (short)(ScreenController.bgStartRed + (ScreenController.bgEndRed - ScreenController.bgStartRed) * ScreenController.gradientTick / 80);
            ScreenController.bgGreen = (short)(ScreenController.bgStartGreen + (ScreenController.bgEndGreen - ScreenController.bgStartGreen) * ScreenController.gradientTick / 80);
            ScreenController.bgBlue = (short)(ScreenController.bgStartBlue + (ScreenController.bgEndBlue - ScreenController.bgStartBlue) * ScreenController.gradientTick / 80);
        }
    }
    
    /**
     * Steps the gradient, then moves the sky one tick and fills the screen. The segment is skyTick
     * / 255: segments 0 and 1 change every 4th tick, 2 and 3 darken and then brighten from a fixed
     * colour, 4 to 6 do the same from later fixed colours, 7 darkens slowly and 8 and 9 warm up.
     * The logo and the footer image are drawn last.
     */
    private static void paintBackground(final Graphics graphics) {
        stepBackgroundColors();
        // The whole cycle restarts once skyTick + 1 reaches 2550, which happens at tick 2549.
        if ((ScreenController.skyTick + 1) / ScreenController.skyCycleLength == 1) {
            ScreenController.skyTick = 0;
            ScreenController.skyRed = 255;
            ScreenController.skyGreen = 185;
            ScreenController.skyBlue = 100;
        }
        else {
            ++ScreenController.skyTick;
        }
        if (ScreenController.skyTick < ScreenController.skyPhaseDay) {
            if (ScreenController.skyTick / 255 == 0 || ScreenController.skyTick / 255 == 1) {
                // Green drops only on ticks that are multiples of both 4 and 7, so every 28 ticks.
                if ((ScreenController.skyTick / 255 == 0 || ScreenController.skyTick / 255 == 1) && ScreenController.skyTick % 4 == 0) {
                    --ScreenController.skyRed;
                    ++ScreenController.skyBlue;
                    if (ScreenController.skyTick % 7 == 0) {
                        --ScreenController.skyGreen;
                    }
                }
                graphics.setColor(ScreenController.skyRed, ScreenController.skyGreen, ScreenController.skyBlue);
                graphics.fillRect(0, 0, 176, 220);
            }
            else if (ScreenController.skyTick / 255 == 2 || ScreenController.skyTick / 255 >= 3) {
                // True only on the first tick of segment 2 (tick 510), which sets the fixed
                // starting colour. The later resets at ticks 1530 and 1785 follow the same rule.
                if ((ScreenController.skyTick - 1) / 255 < 2) {
                    ScreenController.skyRed = 128;
                    ScreenController.skyGreen = 167;
                    ScreenController.skyBlue = 227;
                }
                if (ScreenController.skyTick / 255 == 2 && ScreenController.skyTick % 4 == 0) {
                    --ScreenController.skyRed;
                    --ScreenController.skyGreen;
                }
                else if (ScreenController.skyTick / 255 == 3 && ScreenController.skyTick % 4 == 0) {
                    ++ScreenController.skyRed;
                    ++ScreenController.skyGreen;
                }
                graphics.setColor(ScreenController.skyRed, ScreenController.skyGreen, ScreenController.skyBlue);
                graphics.fillRect(0, 0, 176, 220);
            }
        }
        else if (ScreenController.skyTick >= ScreenController.skyPhaseDay && ScreenController.skyTick < ScreenController.skyPhaseDusk) {
            if (ScreenController.skyTick / 255 == 4 || ScreenController.skyTick / 255 == 5) {
                if (ScreenController.skyTick / 255 == 4 && ScreenController.skyTick % 4 == 0) {
                    --ScreenController.skyRed;
                    --ScreenController.skyGreen;
                }
                else if (ScreenController.skyTick / 255 == 5 && ScreenController.skyTick % 4 == 0) {
                    ++ScreenController.skyRed;
                    ++ScreenController.skyGreen;
                }
                graphics.setColor(ScreenController.skyRed, ScreenController.skyGreen, ScreenController.skyBlue);
                graphics.fillRect(0, 0, 176, 220);
            }
            else if (ScreenController.skyTick / 255 == 6) {
                if ((ScreenController.skyTick - 1) / 255 < 6) {
                    ScreenController.skyRed = 127;
                    ScreenController.skyGreen = 166;
                    ScreenController.skyBlue = 227;
                }
                if ((ScreenController.skyTick / 255 == 6 || ScreenController.skyTick / 255 == 7) && ScreenController.skyTick % 3 == 0) {
                    --ScreenController.skyRed;
                    --ScreenController.skyGreen;
                    if (ScreenController.skyTick % 4 == 0) {
                        --ScreenController.skyBlue;
                    }
                }
                graphics.setColor(ScreenController.skyRed, ScreenController.skyGreen, ScreenController.skyBlue);
                graphics.fillRect(0, 0, 176, 220);
            }
        }
        else if (ScreenController.skyTick >= ScreenController.skyPhaseDusk && ScreenController.skyTick < ScreenController.skyCycleLength) {
            if ((ScreenController.skyTick - 1) / 255 < 7) {
                ScreenController.skyRed = 42;
                ScreenController.skyGreen = 81;
                ScreenController.skyBlue = 206;
            }
            if (ScreenController.skyTick / 255 == 7) {
                if (ScreenController.skyTick % 6 == 0) {
                    --ScreenController.skyRed;
                    --ScreenController.skyGreen;
                    if (ScreenController.skyTick % 7 == 0) {
                        --ScreenController.skyBlue;
                    }
                }
                graphics.setColor(ScreenController.skyRed, ScreenController.skyGreen, ScreenController.skyBlue);
                graphics.fillRect(0, 0, 176, 220);
            }
            else if (ScreenController.skyTick / 255 == 8 || ScreenController.skyTick / 255 == 9) {
                if (ScreenController.skyTick % 5 == 0) {
                    --ScreenController.skyBlue;
                }
                if (ScreenController.skyTick % 4 == 0) {
                    ++ScreenController.skyGreen;
                }
                if (ScreenController.skyTick % 2 == 0) {
                    ++ScreenController.skyRed;
                }
                graphics.setColor(ScreenController.skyRed, ScreenController.skyGreen, ScreenController.skyBlue);
                graphics.fillRect(0, 0, 176, 220);
            }
        }
        int logoY = 11;
        if (GameState.state == 5 || GameState.state == 6 || GameState.state == 7) {
            // In track select the logo follows the art: y is 11 + slideY - 165, so it rises off
            // the top of the screen when the art moves up to 55.
            logoY = 11 + ScreenController.slideY - ScreenController.slideTargetYs[0];
        }
        SpriteSheet.draw(6, 88 - (SpriteSheet.images[7].getWidth() >> 1), logoY, 0);
        if (SpriteSheet.images[52] != null) {
            graphics.drawImage(SpriteSheet.images[52], 0, 220 - SpriteSheet.images[52].getHeight(), 0);
        }
    }
    
    /**
     * Draws the state's title in upper case, at a position that depends on the state. The colour
     * is 205 minus the gradient colour: for a background of (20, 60, 150) that is (185, 145, 55).
     * The colour is set even when no title is drawn.
     */
    private static void paintTitle(final Graphics graphics) {
        graphics.setColor(205 - ScreenController.bgRed, 205 - ScreenController.bgGreen, 205 - ScreenController.bgBlue);
        // The title is skipped for states without one and for the first 2 ticks of a screen.
        if (ScreenController.screenTitleIds[GameState.state] == -1 || ScreenController.frameTick < 2) {
            return;
        }
        if (GameState.state == 5 || GameState.state == 7 || GameState.state == 6) {
            TextRenderer.drawText(graphics, 0, GameState.texts[ScreenController.screenTitleIds[GameState.state]].toUpperCase(), 88, 110, -1, 17, -1);
        }
        else if (GameState.state == 1) {
            TextRenderer.drawText(graphics, 0, GameState.texts[ScreenController.screenTitleIds[GameState.state]].toUpperCase(), 88, 55, -1, 17, -1);
        }
        else if (GameState.state == 2 || GameState.state == 3) {
            TextRenderer.drawText(graphics, 0, GameState.texts[ScreenController.screenTitleIds[GameState.state]].toUpperCase(), 88, 110, -1, 17, -1);
        }
        else if (GameState.state == 8 || GameState.state == 16 || GameState.state == 17 || GameState.state == 18 || GameState.state == 19 || GameState.state == 14 || GameState.state == 9 || GameState.state == 15 || GameState.state == 10 || GameState.state == 11) {
            TextRenderer.drawText(graphics, 0, GameState.texts[ScreenController.screenTitleIds[GameState.state]].toUpperCase(), 66, 68, -1, 17, -1);
        }
        else if (GameState.state == 12) {
            TextRenderer.drawText(graphics, 0, GameState.texts[ScreenController.screenTitleIds[GameState.state]].toUpperCase(), 88, 55, -1, 17, -1);
        }
        else {
            TextRenderer.drawText(graphics, 0, GameState.texts[ScreenController.screenTitleIds[GameState.state]].toUpperCase(), 88, 110, -1, 17, -1);
        }
    }
    
    /**
     * Starts an empty list. Row height is the sum of both font advances and the visible count is
     * the height divided by that. For example, a height of 110 with advances 14 and 11 gives 110 /
     * 25 = 4 rows. The two 15-slot arrays are allocated once and then reused.
     */
    static void initTextList(final int originX, final int originY, final int width, final int height, final int unusedA, final int unusedB) {
        ScreenController.listOriginY = originY;
        ScreenController.listOriginX = originX;
        ScreenController.listWidth = width;
        ScreenController.listHeight = height;
        ScreenController.labelFontId = 0;
        ScreenController.valueFontId = 1;
        ScreenController.rowCount = 0;
        ScreenController.listScrollIndex = 0;
        ScreenController.rowHeight = TextRenderer.maxAdvances[0] + TextRenderer.maxAdvances[1];
        ScreenController.visibleRowCount = height / ScreenController.rowHeight;
        if (ScreenController.rowLabels == null) {
            ScreenController.rowLabels = new String[15];
        }
        if (ScreenController.rowValues == null) {
            ScreenController.rowValues = new String[15];
        }
    }
    
    /**
     * Adds the row at rowCount. No more than 15 rows may be added after each initTextList, the
     * size of the arrays.
     */
    private static void addTextRow(final String label, final String value) {
        ScreenController.rowLabels[ScreenController.rowCount] = label;
        ScreenController.rowValues[ScreenController.rowCount] = value;
        ++ScreenController.rowCount;
    }
    
    /**
     * States above 100 scroll on every tick while the pointer is in the upper or lower region.
     * Lower states need pointerDown to be 1. Scrolling down stops at rowCount - visibleRowCount:
     * with 10 rows and 4 visible, the index stops at 6.
     */
    static void scrollTextList() {
        if (GameState.state > 100) {
            if (Controls.keyPressed((byte)0, true) || Controls.keyPressed((byte)12, true) || Controls.pointerIn(0, 0, 176, 104, false, true)) {
                if (--ScreenController.listScrollIndex < 0) {
                    ScreenController.listScrollIndex = 0;
                }
            }
            else if ((Controls.keyPressed((byte)1, true) || Controls.keyPressed((byte)18, true) || Controls.pointerIn(0, 123, 176, 220, false, true)) && ++ScreenController.listScrollIndex >= ScreenController.rowCount - ScreenController.visibleRowCount) {
                ScreenController.listScrollIndex = ScreenController.rowCount - ScreenController.visibleRowCount;
            }
        }
        else if (Controls.keyPressed((byte)0, true) || Controls.keyPressed((byte)12, true) || (Controls.pointerIn(0, 0, 176, 104, false, true) && Controls.pointerDown == 1)) {
            if (--ScreenController.listScrollIndex < 0) {
                ScreenController.listScrollIndex = 0;
            }
        }
        else if ((Controls.keyPressed((byte)1, true) || Controls.keyPressed((byte)18, true) || (Controls.pointerIn(0, 123, 176, 220, false, true) && Controls.pointerDown == 1)) && ++ScreenController.listScrollIndex >= ScreenController.rowCount - ScreenController.visibleRowCount) {
            ScreenController.listScrollIndex = ScreenController.rowCount - ScreenController.visibleRowCount;
        }
    }
    
    static void paintTextList(final Graphics graphics) {
        int row = ScreenController.listScrollIndex;
        // Rows are centred in the list height. Each visible row draws its label, then its value 11
        // pixels lower. The x position moves 9 pixels further right per row: from origin 11, the
        // rows start at x 20, 29, 38 and 47.
        int rowY = ScreenController.listOriginY + (ScreenController.listHeight - ScreenController.visibleRowCount * ScreenController.rowHeight) / 2;
        for (int i = 0; i < ScreenController.visibleRowCount; ++i) {
            TextRenderer.drawText(graphics, ScreenController.labelFontId, ScreenController.rowLabels[row], ScreenController.listOriginX + (i + 1) * 9, rowY, -1, 20, -1);
            TextRenderer.drawText(graphics, ScreenController.valueFontId, ScreenController.rowValues[row], ScreenController.listOriginX + (i + 1) * 9, rowY + 11, -1, 20, -1);
            rowY += ScreenController.rowHeight;
            ++row;
        }
        // Blinking arrows show only when there are rows above the first visible one, or below the
        // last.
        if (GameState.frameCounter % 6 >= 2) {
            if (ScreenController.listScrollIndex > 0) {
                SpriteSheet.draw(16, ScreenController.listOriginX + ScreenController.listWidth / 2, ScreenController.listOriginY, 0);
            }
            if (ScreenController.listScrollIndex + ScreenController.visibleRowCount < ScreenController.rowCount) {
                SpriteSheet.draw(17, ScreenController.listOriginX + ScreenController.listWidth / 2, ScreenController.listOriginY + ScreenController.listHeight - 3, 0);
            }
        }
    }
    
    /**
     * Stores the text id in textIdBuffer and wraps it at width 165 with font 0. The dialog's top
     * is centred on centerY and the button row is placed near its bottom. Example: centerY 135,
     * advances 14 and 11, 3 lines: height 26 + 42 + 11 + 27 = 106, top 82, buttons at 82 + 106 -
     * 13 - 11 = 164.
     */
    static void initChoiceDialog(final int centerY, final int textId, final int unusedA, final int unusedB, final boolean unusedC, final boolean unusedD) {
        ScreenController.dialogTextFontId = 0;
        ScreenController.dialogFontId = 1;
        ScreenController.choiceMade = false;
        ScreenController.dialogYesSelected = false;
        ScreenController.yesOnLeft = true;
        ScreenController.textIdBuffer[0] = (short)textId;
        final byte lineCount = TextRenderer.wrapLines(ScreenController.textIdBuffer, GameState.texts, 165, 0, -1);
        ScreenController.dialogHeight = 26 + TextRenderer.maxAdvances[0] * lineCount + TextRenderer.maxAdvances[1] + 27;
        ScreenController.dialogButtonsY = (ScreenController.dialogTopY = centerY - ScreenController.dialogHeight / 2) + ScreenController.dialogHeight - 13 - TextRenderer.maxAdvances[ScreenController.dialogFontId];
    }
    
    /**
     * A pointer in the left half selects yes and one in the right half selects no. A horizontal
     * key flips the choice and ends the tick. A confirm key answers with the current choice, and
     * back answers no. Because of the early returns, only one of these actions happens per tick.
     */
    static void handleChoiceInput() {
        if (Controls.pointerIn(0, 55, 88, 193, false, true)) {
            ScreenController.dialogYesSelected = true;
        }
        else if (Controls.pointerIn(88, 55, 176, 193, false, true)) {
            ScreenController.dialogYesSelected = false;
        }
        if (Controls.keyPressed((byte)2, true) || Controls.keyPressed((byte)14, true) || Controls.keyPressed((byte)16, true) || Controls.keyPressed((byte)3, true)) {
            ScreenController.dialogYesSelected = !ScreenController.dialogYesSelected;
            return;
        }
        if (Controls.keyPressed((byte)4, true) || Controls.keyPressed((byte)15, true) || Controls.keyPressed((byte)5, true) || Controls.softKey(0, true)) {
            ScreenController.choiceMade = true;
            return;
        }
        if (Controls.keyPressed((byte)6, true) || Controls.softKey(1, true)) {
            ScreenController.dialogYesSelected = false;
            ScreenController.choiceMade = true;
        }
    }
    
    static void paintChoiceDialog(final Graphics graphics) {
        TextRenderer.drawWrapped(graphics, ScreenController.textIdBuffer, GameState.texts, 88, ScreenController.dialogTopY + 13 + (TextRenderer.lineHeights[1] >> 2), 165, ScreenController.dialogTextFontId, -1, TextRenderer.maxAdvances[ScreenController.dialogTextFontId], 17, 0, false);
        // Works out which side holds the selected answer from yesOnLeft and the selection. The
        // arrows then blink around x 44 or x 132, 22 pixels either side.
        final int leftChosen = (ScreenController.yesOnLeft && ScreenController.dialogYesSelected) || (!ScreenController.yesOnLeft && !ScreenController.dialogYesSelected) ? 1 : 0;
        TextRenderer.drawText(graphics, ScreenController.dialogFontId, GameState.texts[ScreenController.yesOnLeft ? 42 : 43].toUpperCase(), 44, ScreenController.dialogButtonsY, -1, 17, -1);
        final int rightChosen = (leftChosen == 0) ? 1 : 0;
        TextRenderer.drawText(graphics, ScreenController.dialogFontId, GameState.texts[!ScreenController.yesOnLeft ? 42 : 43].toUpperCase(), 132, ScreenController.dialogButtonsY, -1, 17, -1);
        if (GameState.frameCounter % 6 >= 2) {
            SpriteSheet.draw(14, 44 + (rightChosen != 0 ? 88 : 0) - 22, ScreenController.dialogButtonsY + (TextRenderer.lineHeights[1] >> 1), 0);
            SpriteSheet.draw(15, 44 + (rightChosen != 0 ? 88 : 0) + 22, ScreenController.dialogButtonsY + (TextRenderer.lineHeights[1] >> 1), 0);
        }
    }
    
    /**
     * Builds all ten rows. The first five are always real. Rows 6 to 9 are real while
     * Race.unlockProgress is above their index and otherwise use text 105, and the final row needs
     * progress above 4. Example: progress 2 gives real rows 6 and 7, with rows 8, 9 and the final
     * row showing text 105.
     */
    static void fillStatsList() {
        for (int i = 0; i < 5; ++i) {
            addTextRow(GameState.texts[ScreenController.statLabelPairs[i][0]], GameState.texts[ScreenController.statLabelPairs[i][1]]);
        }
        for (int j = 0; j < 4; ++j) {
            if (Race.unlockProgress > j) {
                addTextRow(GameState.texts[ScreenController.statLabelPairs[j + 5][0]], GameState.texts[ScreenController.statLabelPairs[j + 5][1]]);
            }
            else {
                addTextRow(GameState.texts[ScreenController.statLabelPairs[j + 5][0]], GameState.texts[105]);
            }
        }
        if (Race.unlockProgress > 4) {
            addTextRow(GameState.texts[101], GameState.texts[102]);
            return;
        }
        addTextRow(GameState.texts[101], GameState.texts[105]);
    }
    
    private static void loadMenuSprites() {
        SpriteSheet.loadSprites(new short[] { 7, 51, 50, 52, 53, 6, 8, 34, 59, 54, 59, 55, 56, 57, 58, 9, 29 });
    }
    
    /**
     * Selects a caption set, goes back to its first page and measures its height again.
     */
    private static void setCarouselIndex(final int carouselIndex) {
        ScreenController.carouselIndex = carouselIndex;
        ScreenController.carouselSlot = 0;
        layoutCarousel(carouselIndex, true);
    }
    
    /**
     * With remeasure set, every page of the set is wrapped at width 176 to find the most lines.
     * The height is that count times (advance - 2) + 2, raised to at least carouselMinHeight with
     * padding to centre the text, plus 22. The block is centred below y 110 + layoutOffsetY.
     * Example: 3 lines at advance 11 give 29, a minimum of 40 gives padding 5, and the height is
     * 62. With offset 25, the top is 135 + (85 - 62) / 2 = 146. Without remeasure, only the
     * current page's line count changes.
     */
    private static void layoutCarousel(final int frameSet, final boolean remeasure) {
        int maxLines = -1;
        if (remeasure) {
            // The loop runs from the last page down, so afterwards carouselLineCount holds page
            // 0's count.
            for (int i = ScreenController.carouselPages[frameSet].length - 1; i >= 0; --i) {
                if ((ScreenController.carouselLineCount = TextRenderer.wrapLines(ScreenController.carouselPages[frameSet][i], GameState.texts, 176, 1, -1)) > maxLines) {
                    maxLines = ScreenController.carouselLineCount;
                }
            }
            if ((ScreenController.carouselTextHeight = maxLines * (TextRenderer.maxAdvances[1] - 2) + 2) < ScreenController.carouselMinHeight) {
                ScreenController.carouselHeight = ScreenController.carouselMinHeight;
                ScreenController.carouselPadding = (ScreenController.carouselMinHeight - ScreenController.carouselTextHeight) / 2;
            }
            else {
                ScreenController.carouselHeight = ScreenController.carouselTextHeight;
                ScreenController.carouselPadding = 0;
            }
            ScreenController.carouselHeight += 22;
            ScreenController.carouselTop = 110 + ScreenController.layoutOffsetY + (220 - (110 + ScreenController.layoutOffsetY) - ScreenController.carouselHeight) / 2;
        }
        else {
            ScreenController.carouselLineCount = TextRenderer.wrapLines(ScreenController.carouselPages[frameSet][ScreenController.carouselSlot], GameState.texts, 176, 1, -1);
        }
    }
    
    private static int sumBestRoundScores() {
        int total = 0;
        // Adds up the best round score of all six tracks for the stats screen.
        for (int i = 0; i < 6; ++i) {
            total += Race.bestRoundScores[i];
        }
        return total;
    }
    
    private static int countChallengesWon() {
        int count = 0;
        for (int i = 0; i < 6; ++i) {
            // Counts cleared courses on all six tracks. Each track's course count is taken from
            // the length of its bestScores row.
            for (int j = 0; j < Race.bestScores[i].length; ++j) {
                if (Race.courseCleared[i][j]) {
                    ++count;
                }
            }
        }
        return count;
    }
    
    static int countChallengesWonOnTrack(final int row) {
        int count = 0;
        for (int i = 0; i < Race.bestScores[row].length; ++i) {
            if (Race.courseCleared[row][i]) {
                ++count;
            }
        }
        return count;
    }
    
    private static int countChallengesLeft() {
        int count = 0;
        // Counts uncleared courses on the two tracks at 2 * selectedTrack and the next one,
        // wrapping modulo 6. For example, track 2 checks tracks 4 and 5, and track 3 checks tracks
        // 0 and 1.
        for (int i = 0; i < 2; ++i) {
            for (int j = 0; j < Race.courseCleared[((ScreenController.selectedTrack << 1) + i) % 6].length; ++j) {
                if (!Race.courseCleared[((ScreenController.selectedTrack << 1) + i) % 6][j]) {
                    ++count;
                }
            }
        }
        return count;
    }
    
    /**
     * For the listed screen ids, music 0 is restarted looping, but only when sound is enabled and
     * the current music id is not 0. If music 0 is already playing, or the id is not listed, the
     * music is left unchanged.
     */
    private static void playMenuMusic(final int screenId) {
        switch (screenId) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case 39:
            case 99: {
                if (SoundPlayer.enabled && SoundPlayer.musicId != 0) {
                    SoundPlayer.stop();
                    SoundPlayer.play((byte)0, true, 200);
                    return;
                }
                break;
            }
            case 5:
            case 6:
            case 7:
            case 21:
            case 22: {
                if (SoundPlayer.enabled && SoundPlayer.musicId != 0) {
                    SoundPlayer.stop();
                    SoundPlayer.play((byte)0, true, 200);
                }
                break;
            }
            default:
                break;
        }
    }
}
