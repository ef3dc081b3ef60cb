/*
 * Checks the text tables of all five languages and TextRenderer's accent handling. Texts are
 * loaded through SettingsStore.loadTexts for parts 0 to 2 after GameState.texts is cleared, so any
 * index a language does not fill stays empty. Each index in the read list must be non-empty in
 * every language, and each language must fill exactly the same set of indices as English.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;

public class TextsTest {
    // the indices ScreenController and Race read
    private static final String read = "1-11 40 42-47 52-65 67-121 124-128 132-140 143 144 147-149 164-166 168 169 172-174 176 177"
            + " 180-186 188 190-197 210-216 225-227 230-235 248-261 263-268 277-288 291-307 309-319 321-323 327 330 333"
            + " 335-349 351-360 363-368 370-372 390-392";

    @BeforeClass
    public static void start() {
        Harness.start();
    }

    @Test
    public void everyLanguageHasEveryTextTheGameReads() {
        // The indices filled in language 0, the reference for the other four languages.
        Set<String> english = null;
        for (int language = 0; language < 5; language++) {
            for (int i = 0; i < GameState.texts.length; i++) {
                GameState.texts[i] = "";
            }
            ScreenController.languageIndex = language;
            Set<String> indices = new HashSet<String>();
            for (byte part = 0; part < 3; part++) {
                SettingsStore.loadTexts(part);
            }
            for (int i = 0; i < GameState.texts.length; i++) {
                if (GameState.texts[i].length() > 0) {
                    indices.add(String.valueOf(i));
                }
            }
            // A token is a single index or a from-to range; for a single index ends[ends.length -
            // 1] is the token itself, so "40" checks one text and "42-47" checks six.
            for (String range : read.split(" ")) {
                String[] ends = range.split("-");
                for (int i = Integer.parseInt(ends[0]); i <= Integer.parseInt(ends[ends.length - 1]); i++) {
                    assertFalse("language " + language + " text " + i, GameState.texts[i].length() == 0);
                }
            }
            if (english == null) {
                english = indices;
                // Text 42 is "Yes" in English and something else in every other language, which
                // shows languageIndex really switched the table.
                assertEquals("Yes", GameState.texts[42]);
            } else {
                assertEquals("language " + language, english, indices);
                assertFalse("Yes".equals(GameState.texts[42]));
            }
        }
    }

    @Test
    public void graveAndAcuteLettersTakeTheirOwnAccent() throws Exception {
        // glyphIndex and accentOffsetX are private, so reflection opens them, and the calls are
        // made while holding the GameState lock.
        Method glyphIndex = TextRenderer.class.getDeclaredMethod("glyphIndex", int.class);
        Field accent = TextRenderer.class.getDeclaredField("accentOffsetX");
        glyphIndex.setAccessible(true);
        accent.setAccessible(true);
        synchronized (GameState.class) {
            // These are the glyph indices of the bare grave and acute marks. Looking up À must
            // leave accentOffsetX at the grave's index, and é at the acute's.
            int grave = (Integer) glyphIndex.invoke(null, (int) '`');
            int acute = (Integer) glyphIndex.invoke(null, (int) '\u00b4');
            glyphIndex.invoke(null, (int) '\u00c0');
            assertEquals("\u00c0", grave, accent.getInt(null));
            glyphIndex.invoke(null, (int) '\u00e9');
            assertEquals("\u00e9", acute, accent.getInt(null));
        }
    }
}
