/*
 * A single static menu. init stores texts, rows and layout and resets the option values. update,
 * called once a frame, moves the cursor by keys or pointer, cycles option values or raises
 * selected. paint draws each row's current text, with blinking arrows on the selected row. Callers
 * read selected, optionChanged, selectedIndex and optionValues after update, and only one menu can
 * be active at a time.
 */
import javax.microedition.lcdui.Graphics;

// The menu widget: rows of text ids; a row with one id is a command, a row with several an
// option whose value picks the id shown.
public final class Menu {
    static boolean selected;
    static boolean optionChanged;
    static int selectedIndex;
    static int rowCount;
    static short topY;
    /**
     * One value per row, used as the index into that row's item ids; it stays unused for command
     * rows.
     */
    static int[] optionValues = new int[0];
    private static String[] texts;
    private static short[][] items;
    private static short x;
    private static int anchor;
    private static int font;
    private static int rowSpacing;

    static void init(String[] menuTexts, short[][] menuItems, short title, short menuX, short menuY, int first,
            int count, int menuAnchor, int menuFont, int unusedA, int unusedB, int unusedC, int spacing) {
        texts = menuTexts;
        items = menuItems;
        x = menuX;
        topY = menuY;
        selectedIndex = first;
        rowCount = count;
        anchor = menuAnchor;
        font = menuFont;
        rowSpacing = spacing;
        // Resets every value to 0, so setOption calls must come after init.
        optionValues = new int[count];
        selected = false;
        optionChanged = false;
    }

    static void setOption(int item, int value) {
        optionValues[item] = value;
    }

    static void update() {
        // Both flags last a single update.
        selected = false;
        optionChanged = false;
        // Fire is the fire key, number key 5 (15), the left soft key (5) or the soft key check.
        boolean fire = Controls.keyPressed((byte) 4, true) || Controls.keyPressed((byte) 15, true)
                || Controls.keyPressed((byte) 5, true) || Controls.softKey(0, true);
        // With anchor bit 2 the rows are centred on their y, so hit bands start half a spacing
        // higher: topY 100 and spacing 20 put row 0 at 90 to 110.
        int top = (anchor & 2) != 0 ? topY - (rowSpacing >> 1) : topY;
        for (int row = 0; row < rowCount; row++) {
            // Touching a full-width row band both moves the cursor there and fires.
            if (Controls.pointerIn(0, top + row * rowSpacing, 176, top + (row + 1) * rowSpacing, true, false)) {
                selectedIndex = row;
                fire = true;
            }
        }
        if (Controls.keyPressed((byte) 0, true) || Controls.keyPressed((byte) 12, true)) {
            // The cursor wraps: with 3 rows, up from row 0 gives (0 + 3 - 1) % 3 = 2.
            selectedIndex = (selectedIndex + rowCount - 1) % rowCount;
        } else if (Controls.keyPressed((byte) 1, true) || Controls.keyPressed((byte) 18, true)) {
            selectedIndex = (selectedIndex + 1) % rowCount;
        }
        int values = items[selectedIndex].length;
        // On an option row, left steps back and fire or right steps forward, both wrapping: with 2
        // values, 1 goes to (1 + 1) % 2 = 0.
        if (values > 1) {
            if (Controls.keyPressed((byte) 2, true) || Controls.keyPressed((byte) 14, true)) {
                optionValues[selectedIndex] = (optionValues[selectedIndex] + values - 1) % values;
                optionChanged = true;
            } else if (fire || Controls.keyPressed((byte) 3, true) || Controls.keyPressed((byte) 16, true)) {
                optionValues[selectedIndex] = (optionValues[selectedIndex] + 1) % values;
                optionChanged = true;
            }
        } else {
            // Only a row with a single id reports selected.
            selected = fire;
        }
    }

    static void paint(Graphics g) {
        for (int row = 0; row < rowCount; row++) {
            int rowY = topY + row * rowSpacing;
            String text = texts[items[row][items[row].length > 1 ? optionValues[row] : 0]];
            TextRenderer.drawText(g, font, text, x, rowY, -1, anchor, -1);
            // The arrows show on 4 of every 6 frames.
            if (row == selectedIndex && GameState.frameCounter % 6 >= 2) {
                // Each arrow sits 8 pixels beyond half the text width on either side of x.
                int arrowX = (TextRenderer.textWidth(font, text, -1) >> 1) + 8;
                int arrowY = (anchor & 2) != 0 ? rowY : rowY + (TextRenderer.lineHeights[font] >> 1);
                SpriteSheet.draw(14, x - arrowX, arrowY, 0);
                SpriteSheet.draw(15, x + arrowX, arrowY, 0);
            }
        }
    }
}
