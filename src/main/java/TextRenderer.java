/*
 * Draws bitmap text from two font sheet images, one per font index, and wraps multi-line text into
 * a shared line buffer. The static initialiser derives per-font line height, baseline and tallest
 * row from metrics. loadImages must run before any measuring or drawing, because it loads the
 * sheets and builds glyphTable from glyphPositions and metrics. glyphIndex maps a character to a
 * glyph index and, for accented vowels, leaves accent state in static fields that drawText reads
 * right after. wrapLines fills the lines array and lineCount, which drawWrapped then draws one
 * line at a time.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TextRenderer {

	/**
	 * Per font and per image row: {row height, row baseline}. Row 0 supplies the font's line
	 * height and reference baseline, and each row lines up with the same row of glyphPositions.
	 */
	private static byte[][][] metrics = {
			{ { 13, 11 }, { 13, 11 }, { 15, 11 }, { 20, 15 }, { 14, 11 }, { 13, 10 } },
			{ { 10, 9 }, { 11, 9 }, { 11, 9 }, { 14, 11 }, { 13, 11 }, { 13, 11 } },
	};

	/**
	 * Per font, ten entries indexed by accentedLetter (0 to 9 for A E I O U a e i o u, as set in
	 * glyphIndex). The second value nudges the accent mark vertically in drawText.
	 */
	private static byte[][][] accentOffsets = {
			{
					{ 0, -4 }, { 0, -4 }, { -1, -3 }, { 0, -4 }, { 0, -4 }, { 0, -3 }, { 0, -2 }, { -1, -2 }, { 0, -2 }, { 0, -2 }
			}, {
				{ 0, -1 }, { -1, -1 }, { -1, 0 }, { 0, -1 }, { 0, -1 }, { 0, 0 }, { 0, 0 }, { -1, 1 }, { 0, 0 }, { 0, 0 }
			}
	};

	/**
	 * X boundaries of the glyphs in each image row: a row with n+1 entries holds n glyphs, and
	 * glyph k spans entries k to k+1. Each font totals 100 glyphs (17+16+17+18+20+12 and
	 * 17+16+17+17+19+14), matching the 100-character lookup string in glyphIndex.
	 */
	private static byte[][][] glyphPositions = {
			{
					{ 0, 8, 14, 21, 28, 34, 40, 48, 55, 60, 65, 72, 78, 86, 92, 100, 106, 113 },
					{ 0, 7, 14, 20, 27, 35, 45, 53, 61, 68, 75, 82, 89, 97, 104, 110, 117 },
					{ 0, 8, 11, 16, 22, 26, 34, 42, 50, 57, 65, 70, 76, 83, 90, 99, 109, 117 },
					{ 0, 8, 15, 22, 27, 33, 39, 46, 52, 59, 66, 72, 79, 86, 93, 100, 108, 115, 118 },
					{ 0, 5, 9, 14, 17, 20, 25, 28, 31, 38, 44, 47, 53, 58, 62, 69, 73, 77, 83, 91, 98 },
					{ 0, 3, 9, 14, 21, 28, 35, 44, 51, 60, 67, 74, 79 }
			}
			, {
				{ 0, 6, 12, 18, 24, 30, 36, 42, 48, 51, 57, 63, 69, 76, 82, 88, 94, 101 },
				{ 0, 6, 12, 19, 25, 31, 38, 44, 50, 56, 62, 68, 74, 80, 86, 92, 98 },
				{ 0, 6, 9, 15, 21, 24, 31, 37, 43, 49, 55, 61, 67, 73, 79, 85, 92, 98 },
				{ 0, 6, 12, 18, 21, 27, 33, 39, 45, 51, 57, 63, 69, 75, 81, 87, 93, 99 },
				{ 0, 3, 10, 14, 18, 22, 26, 31, 35, 39, 45, 54, 57, 63, 68, 71, 78, 82, 87, 94 },
				{ 0, 6, 12, 16, 22, 28, 35, 43, 49, 55, 61, 70, 78, 87, 94 }
			}
	};

	// Per font and glyph: x in image, width, y in image, row height, vertical offset
	private static short[][][] glyphTable;
	/**
	 * Baseline of row 0 for each font; every row's glyphs are shifted to line up with it.
	 */
	private static byte[] baseline;
	/**
	 * Height of row 0, used by drawText for vertical anchoring.
	 */
	static byte[] lineHeights;
	/**
	 * Tallest row per font, the default line step for drawWrapped.
	 */
	static byte[] maxAdvances;
	private static Image[][] glyphImages;
	/**
	 * Set by glyphIndex and read by drawText. accentOffsetX holds the glyph index of an accent
	 * mark, with 0 meaning none; this works because the accent glyphs sit at indices 83 to 87.
	 */
	private static int accentedLetter;
	private static int accentOffsetX;

	/**
	 * Row 0 is for letters with five accented forms (grave, acute, circumflex, tilde, diaeresis,
	 * as in U+00C0 to U+00C4). Row 1 is for letters with four forms and no tilde. Each is indexed
	 * by the code point minus the start of its range.
	 */
	private static final char[][] accentChars = {
			{ '`', '\u00b4', '\u02c6', '\u02dc', '\u00a8' },
			{ '`', '\u00b4', '\u02c6', '\u00a8' }
	};

	/**
	 * Shared output of wrapLines; the first null entry ends the text. drawWrapped without rewrap
	 * draws whatever the last wrap left here.
	 */
	private static String[] lines = new String[26];
	private static byte lineCount;
	/**
	 * Number of characters placed into lines by the last wrap.
	 */
	private static short charCount;
	private static int drawnCount;
	/**
	 * Top of the wrapped block after block anchoring.
	 */
	private static int drawY;

	static {
		lineHeights = new byte[2];
		baseline = new byte[2];
		maxAdvances = new byte[2];

		// Font 0 gets line height 13, baseline 11 and max row height 20 (row 3); font 1 gets 10, 9
		// and 14.
		for (int font = 0; font < 2; ++font) {
			lineHeights[font] = metrics[font][0][0];
			baseline[font] = metrics[font][0][1];
			maxAdvances[font] = 0;

			for (int row = 0; row < metrics[font].length; ++row) {
				if (metrics[font][row][0] > maxAdvances[font]) {
					maxAdvances[font] = metrics[font][row][0];
				}
			}
		}

		glyphImages = new Image[2][5];
	}

	/**
	 * A failed image load is swallowed and leaves that sheet null. glyphTable is still built
	 * either way.
	 */
	static void loadImages() {
		try {
			glyphImages[1][0] = Image.createImage("/smallfnt.png");
			glyphImages[0][0] = Image.createImage("/bigfnt.png");
		} catch (Exception e) {
		}

		try {
			// 255 slots per font, but only the first 100 can be filled.
			glyphTable = new short[metrics.length][255][5];

			for (int font = 0; font < 2; ++font) {
				try {
					for (int glyph = 0; glyph < 255; ++glyph) {
						int rowY = 0;
						int rowStart = 0;

						// Find the image row holding this glyph
						int row;
						// Skips whole rows, adding up their glyph counts and heights. For font 0,
						// glyph 20 passes row 0 (17 glyphs), so rowStart=17, rowY=13 and row 1; x
						// becomes entry 3 = 20 and the width 27-20 = 7.
						for (row = 0; row < glyphPositions[font].length && glyph >= rowStart + glyphPositions[font][row].length - 1; ++row) {
							rowStart += glyphPositions[font][row].length - 1;
							rowY += metrics[font][row][0];
						}

						// At glyph 100 the row index reaches the row count and indexing throws.
						// The inner catch then ends that font's loop, leaving slots 100 to 254 at
						// zero.
						glyphTable[font][glyph][0] = glyphPositions[font][row][glyph - rowStart];
						glyphTable[font][glyph][1] = (short) (glyphPositions[font][row][glyph - rowStart + 1] - glyphPositions[font][row][glyph - rowStart]);
						glyphTable[font][glyph][2] = (short) rowY;
						glyphTable[font][glyph][3] = metrics[font][row][0];
						// Font 0 row 3 gives 11-15 = -4, so that row's taller glyphs are drawn 4
						// px higher to share the baseline.
						glyphTable[font][glyph][4] = (short) (baseline[font] - metrics[font][row][1]);
					}
				} catch (Exception e) {
				}
			}
		} catch (Exception e) {
		}

	}

	/**
	 * Adds width plus spacing for each character, then removes the one trailing spacing: widths 7
	 * and 8 with spacing 1 give 16. An empty string returns 0 rather than -spacing.
	 */
	static int textWidth(int font, String text, int spacing) {
		int width = 0;
		int length;
		if ((length = text.length()) == 0) {
			return 0;
		} else {
			for (int i = 0; i < length; ++i) {
				char ch = text.charAt(i);
				width += spacing + glyphTable[font][glyphIndex(ch) & 255][1];
			}

			width -= spacing;
			return width;
		}
	}

	static void drawText(Graphics g, int font, String text, int x, int y, int spacing, int anchor, int maxChars) {
		int index = 0;
		int drawX = x;
		int drawTop = y;
		// A negative maxChars draws the whole string.
		int count = maxChars >= 0 ? Math.min(maxChars, text.length()) : text.length();
		// Anchor bits use the Graphics values: HCENTER (1) centres and RIGHT (8) right-aligns. The
		// width is measured on the full text, not on count characters, so a partly revealed string
		// keeps its final position.
		if ((anchor & 1) != 0) {
			drawX = x - (textWidth(font, text, spacing) >> 1);
		} else if ((anchor & 8) != 0) {
			drawX = x - textWidth(font, text, spacing);
		}

		// BASELINE (64) lifts the text by a full line height; VCENTER (2) lifts it by half.
		if ((anchor & 0x40) != 0) {
			drawTop = y - lineHeights[font];
		} else if ((anchor & 2) != 0) {
			drawTop = y - (lineHeights[font] >> 1);
		}

		for (; index < count; ++index) {
			char ch = text.charAt(index);
			int glyph;
			glyph = glyphIndex(ch) & 255;
			// Clips to the glyph's cell at its destination, then draws the whole sheet shifted so
			// that cell lands at drawX, row offset included.
			g.setClip(drawX, drawTop + glyphTable[font][glyph][4], glyphTable[font][glyph][1], glyphTable[font][glyph][3]);
			g.drawImage(glyphImages[font][0], drawX - glyphTable[font][glyph][0], drawTop - glyphTable[font][glyph][2] + glyphTable[font][glyph][4], Graphics.TOP | Graphics.LEFT);
			// accentOffsetX was set by the glyphIndex call just above. It must be read before the
			// next glyphIndex call overwrites it.
			if (accentOffsetX != 0) {
				// Draw the accent centred over the base glyph
				int accentX = drawX + (glyphTable[font][glyph][1] >> 1) - (glyphTable[font][accentOffsetX][1] >> 1);
				// The accent's own row offset plus the per-letter nudge, e.g. font 0 'A' adds -4.
				int accentY = drawTop + glyphTable[font][accentOffsetX][4] + accentOffsets[font][accentedLetter][1];
				g.setClip(accentX, accentY, glyphTable[font][accentOffsetX][1], glyphTable[font][accentOffsetX][3]);
				g.drawImage(glyphImages[font][0], accentX - glyphTable[font][accentOffsetX][0], accentY - glyphTable[font][accentOffsetX][2], Graphics.TOP | Graphics.LEFT);
				// Cleared so the accent is not drawn again on later glyphs.
				accentOffsetX = 0;
			}

			drawX += glyphTable[font][glyph][1] + spacing;
		}

		// Restores a fixed clip so later drawing is not confined to the last glyph cell.
		g.setClip(0, 0, 176, 220);
	}

	private static int glyphIndex(int ch) {
		// The string holds exactly 100 characters, so indices match glyph order; index 99 is the
		// space.
		int index = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789\u00d1\u00f1\u00c7\u00e7\u00df!\"().,/:;?_\u00a1\u00bf-|+\u00b4`\u02c6\u02dc\u00a8'\u00b9\u00b0*#\u20ac$\u00a3%&\u00a4 ".indexOf(ch);
		accentOffsetX = 0;
		// Latin-1 accented vowels map to their base letter, with the accent glyph stored aside.
		// Code points between the ranges, such as U+00C5, fall through to -1.
		if (ch >= 192 && ch <= 196) {
			index = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789\u00d1\u00f1\u00c7\u00e7\u00df!\"().,/:;?_\u00a1\u00bf-|+\u00b4`\u02c6\u02dc\u00a8'\u00b9\u00b0*#\u20ac$\u00a3%&\u00a4 ".indexOf("A");
			accentOffsetX = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789\u00d1\u00f1\u00c7\u00e7\u00df!\"().,/:;?_\u00a1\u00bf-|+\u00b4`\u02c6\u02dc\u00a8'\u00b9\u00b0*#\u20ac$\u00a3%&\u00a4 ".indexOf(accentChars[0][ch - 192]);
			accentedLetter = 0;
		} else if (ch >= 200 && ch <= 203) {
			index = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789\u00d1\u00f1\u00c7\u00e7\u00df!\"().,/:;?_\u00a1\u00bf-|+\u00b4`\u02c6\u02dc\u00a8'\u00b9\u00b0*#\u20ac$\u00a3%&\u00a4 ".indexOf("E");
			accentOffsetX = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789\u00d1\u00f1\u00c7\u00e7\u00df!\"().,/:;?_\u00a1\u00bf-|+\u00b4`\u02c6\u02dc\u00a8'\u00b9\u00b0*#\u20ac$\u00a3%&\u00a4 ".indexOf(accentChars[1][ch - 200]);
			accentedLetter = 1;
		} else if (ch >= 204 && ch <= 207) {
			index = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789\u00d1\u00f1\u00c7\u00e7\u00df!\"().,/:;?_\u00a1\u00bf-|+\u00b4`\u02c6\u02dc\u00a8'\u00b9\u00b0*#\u20ac$\u00a3%&\u00a4 ".indexOf("I");
			accentOffsetX = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789\u00d1\u00f1\u00c7\u00e7\u00df!\"().,/:;?_\u00a1\u00bf-|+\u00b4`\u02c6\u02dc\u00a8'\u00b9\u00b0*#\u20ac$\u00a3%&\u00a4 ".indexOf(accentChars[1][ch - 204]);
			accentedLetter = 2;
		} else if (ch >= 210 && ch <= 214) {
			index = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789\u00d1\u00f1\u00c7\u00e7\u00df!\"().,/:;?_\u00a1\u00bf-|+\u00b4`\u02c6\u02dc\u00a8'\u00b9\u00b0*#\u20ac$\u00a3%&\u00a4 ".indexOf("O");
			accentOffsetX = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789\u00d1\u00f1\u00c7\u00e7\u00df!\"().,/:;?_\u00a1\u00bf-|+\u00b4`\u02c6\u02dc\u00a8'\u00b9\u00b0*#\u20ac$\u00a3%&\u00a4 ".indexOf(accentChars[0][ch - 210]);
			accentedLetter = 3;
		} else if (ch >= 217 && ch <= 220) {
			index = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789\u00d1\u00f1\u00c7\u00e7\u00df!\"().,/:;?_\u00a1\u00bf-|+\u00b4`\u02c6\u02dc\u00a8'\u00b9\u00b0*#\u20ac$\u00a3%&\u00a4 ".indexOf("U");
			accentOffsetX = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789\u00d1\u00f1\u00c7\u00e7\u00df!\"().,/:;?_\u00a1\u00bf-|+\u00b4`\u02c6\u02dc\u00a8'\u00b9\u00b0*#\u20ac$\u00a3%&\u00a4 ".indexOf(accentChars[1][ch - 217]);
			accentedLetter = 4;
		} else if (ch >= 224 && ch <= 228) {
			index = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789\u00d1\u00f1\u00c7\u00e7\u00df!\"().,/:;?_\u00a1\u00bf-|+\u00b4`\u02c6\u02dc\u00a8'\u00b9\u00b0*#\u20ac$\u00a3%&\u00a4 ".indexOf("a");
			accentOffsetX = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789\u00d1\u00f1\u00c7\u00e7\u00df!\"().,/:;?_\u00a1\u00bf-|+\u00b4`\u02c6\u02dc\u00a8'\u00b9\u00b0*#\u20ac$\u00a3%&\u00a4 ".indexOf(accentChars[0][ch - 224]);
			accentedLetter = 5;
		} else if (ch >= 232 && ch <= 235) {
			index = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789\u00d1\u00f1\u00c7\u00e7\u00df!\"().,/:;?_\u00a1\u00bf-|+\u00b4`\u02c6\u02dc\u00a8'\u00b9\u00b0*#\u20ac$\u00a3%&\u00a4 ".indexOf("e");
			accentOffsetX = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789\u00d1\u00f1\u00c7\u00e7\u00df!\"().,/:;?_\u00a1\u00bf-|+\u00b4`\u02c6\u02dc\u00a8'\u00b9\u00b0*#\u20ac$\u00a3%&\u00a4 ".indexOf(accentChars[1][ch - 232]);
			accentedLetter = 6;
		} else if (ch >= 236 && ch <= 239) {
			index = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789\u00d1\u00f1\u00c7\u00e7\u00df!\"().,/:;?_\u00a1\u00bf-|+\u00b4`\u02c6\u02dc\u00a8'\u00b9\u00b0*#\u20ac$\u00a3%&\u00a4 ".indexOf("i");
			accentOffsetX = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789\u00d1\u00f1\u00c7\u00e7\u00df!\"().,/:;?_\u00a1\u00bf-|+\u00b4`\u02c6\u02dc\u00a8'\u00b9\u00b0*#\u20ac$\u00a3%&\u00a4 ".indexOf(accentChars[1][ch - 236]);
			accentedLetter = 7;
		} else if (ch >= 242 && ch <= 246) {
			index = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789\u00d1\u00f1\u00c7\u00e7\u00df!\"().,/:;?_\u00a1\u00bf-|+\u00b4`\u02c6\u02dc\u00a8'\u00b9\u00b0*#\u20ac$\u00a3%&\u00a4 ".indexOf("o");
			accentOffsetX = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789\u00d1\u00f1\u00c7\u00e7\u00df!\"().,/:;?_\u00a1\u00bf-|+\u00b4`\u02c6\u02dc\u00a8'\u00b9\u00b0*#\u20ac$\u00a3%&\u00a4 ".indexOf(accentChars[0][ch - 242]);
			accentedLetter = 8;
		} else if (ch >= 249 && ch <= 252) {
			index = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789\u00d1\u00f1\u00c7\u00e7\u00df!\"().,/:;?_\u00a1\u00bf-|+\u00b4`\u02c6\u02dc\u00a8'\u00b9\u00b0*#\u20ac$\u00a3%&\u00a4 ".indexOf("u");
			accentOffsetX = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789\u00d1\u00f1\u00c7\u00e7\u00df!\"().,/:;?_\u00a1\u00bf-|+\u00b4`\u02c6\u02dc\u00a8'\u00b9\u00b0*#\u20ac$\u00a3%&\u00a4 ".indexOf(accentChars[1][ch - 249]);
			accentedLetter = 9;
		}

		// Unknown characters become glyph 99, the space, so they draw blank with a space's width.
		if (index == -1) {
			index = 100 - 1;
		}

		return index;
	}

	/**
	 * Draws the wrapped text as lines stacked lineStep apart. drawnCount adds up each drawn line's
	 * length minus one.
	 */
	static void drawWrapped(Graphics g, short[] textIds, String[] texts, int x, int y, int maxWidth, int font, int spacing, int lineSpacing, int textAnchor, int blockAnchor, boolean rewrap) {
		drawnCount = 0;
		int lineStep = lineSpacing;
		// -1024 is a sentinel for "use the tallest row height".
		if (lineSpacing == -1024) {
			lineStep = maxAdvances[font];
		}

		drawY = y;
		// When rewrap is false, the lines and lineCount from an earlier wrap are reused as is.
		if (rewrap) {
			lineCount = wrapLines(textIds, texts, maxWidth, font, -1);
		}

		if ((blockAnchor & 0x40) != 0) {
			drawY -= lineStep * lineCount;
		} else if ((blockAnchor & 2) != 0) {
			// Multiplication binds before the shift: step 20 with 3 lines lifts the block by 60>>1
			// = 30.
			drawY -= lineStep * lineCount >> 1;
		}

		if (lines == null) {
			return;
		} else {
			int lineY = drawY;

			for (int i = 0; i < lines.length && lines[i] != null; ++i) {
				drawnCount += lines[i].length() - 1;
				// Spacing -1 matches the spacing wrapLines measured with when called from here.
				drawText(g, font, lines[i], x, lineY, -1, textAnchor, -1);
				lineY += lineStep;
			}

		}
	}

	/**
	 * Greedy word wrap into lines, returning the line count. Each text named in textIds starts on
	 * a new line, and line breaks fall after spaces, which stay at the line end.
	 */
	static byte wrapLines(short[] textIds, String[] texts, int maxWidth, int font, int spacing) {
		int charIndex = 0;
		int lineStart = 0;
		int breakPos = 0;
		int textIndex = 0;
		byte count = 0;
		int width = 0;

		// Clearing makes the first null mark the end for drawWrapped.
		for (int i = 0; i < lines.length; ++i) {
			lines[i] = null;
		}

		charCount = 0;

		while (textIndex < textIds.length) {
			String text = texts[textIds[textIndex]];

			while (charIndex < text.length()) {
				// Remembers the last break point reached while the line still fit.
				if ((text.charAt(charIndex) == ' ' || charIndex + 1 == text.length()) && width < maxWidth) {
					breakPos = charIndex + 1;
				}

				// Emits a line when a space is reached past maxWidth, or at the last character.
				// With every advance 5 and maxWidth 12, "AB CD" gives "AB " here, then "CD" below.
				if ((text.charAt(charIndex) == ' ' && width >= maxWidth) || charIndex + 1 == text.length()) {
					lines[count] = text.substring(lineStart, breakPos);
					charCount += breakPos - lineStart;
					width = 0;

					// Width of the characters carried over to the next line
					for (int i = breakPos; i < charIndex; ++i) {
						char ch = text.charAt(i);
						int glyph = glyphIndex(ch) & 255;
						width += glyphTable[font][glyph][1] + spacing;
					}

					++count;
					lineStart = breakPos;
					// The next possible break is after the current character.
					breakPos = charIndex + 1;
				}

				if (charIndex < text.length()) {
					char ch = text.charAt(charIndex);
					int glyph = glyphIndex(ch) & 255;
					width += glyphTable[font][glyph][1] + spacing;
				}

				++charIndex;
				// Emits the tail left over after the final break, such as "CD" in the example
				// above. It is skipped when the last emit already reached the end.
				if (charIndex >= text.length() && lineStart < charIndex) {
					lines[count] = text.substring(lineStart, charIndex);
					charCount += charIndex - lineStart;
					++count;
				}
			}

			// Resets position and width so the next text starts a fresh line.
			++textIndex;
			charIndex = 0;
			lineStart = 0;
			breakPos = 0;
			width = 0;
		}

		lineCount = count;
		return count;
	}
}
