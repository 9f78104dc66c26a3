/*
 * Checks the game's text resources and the ResourceLoader helpers against one bitmap font. For
 * every language listed in Brat2.languages, it checks that the texts have the line counts and
 * markers expected of them, and that each character they use has a glyph in the font. It also
 * checks that wrapText keeps both width and words, that help text keeps its blank lines, that
 * encode turns Cyrillic into Latin letters, that randomInRange includes both ends, and that
 * rectsOverlap treats touching edges as apart.
 */
package classes;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import brat2.Brat2;

import org.junit.Test;

public class ResourcesTest {
    /**
     * Every test measures text or looks up glyphs in this one font, so a change to font.ffp shows
     * up in both the wrapping checks and the glyph checks.
     */
    private final BitmapFont font = new BitmapFont("/fonts/font.ffp", false);

    @Test
    public void everyLanguageHasItsTextsWithTheLineNumbersTheirReadersUse() throws Exception {
        // languages.txt must hold exactly one line per entry of Brat2.languages; the folder names
        // themselves come from the array, not from the file.
        assertEquals(Brat2.languages.length, ResourceLoader.readLines("/languages.txt", 0).length);
        // charIndex is read by name and indexed by char code, so it must reach past every
        // character used in the texts, or the lookup below throws.
        short[] glyphs = (short[]) Play.get(font, "charIndex");
        for (int i = 0; i < Brat2.languages.length; i++) {
            String folder = "/" + Brat2.languages[i] + "/";
            // These fixed counts (53, 8, 9 and the single markers) must match in every language
            // folder, not just in English.
            assertEquals(53, ResourceLoader.readLines(folder + "strings.txt", 0).length);
            assertEquals(8, ResourceLoader.readLines(folder + "tutorial.txt", 0).length);
            String[] brief = ResourceLoader.readLines(folder + "brief.txt", 0);
            assertEquals(9, ResourceLoader.findLines(brief, "[brief]").length);
            String[] about = ResourceLoader.readLines(folder + "about.txt", 0);
            assertEquals(1, ResourceLoader.findLines(about, "[stay_here]").length);
            assertEquals(1, ResourceLoader.findLines(about, "[flysoft]").length);
            // Only these seven files per language go through the glyph check; a new text file is
            // checked only once it is added here.
            String[] names = {"strings", "tutorial", "brief", "help", "about", "nosound", "nograph"};
            for (int n = 0; n < names.length; n++) {
                String[] lines = ResourceLoader.readLines(folder + names[n] + ".txt", 0);
                for (int l = 0; l < lines.length; l++) {
                    for (int c = 0; c < lines[l].length(); c++) {
                        // A character passes if it is a space, a literal '?', or has a nonzero
                        // glyph number, so a letter that would silently fall back to glyph 0 fails
                        // and is named in the message.
                        char ch = lines[l].charAt(c);
                        // Glyph 0 is '?', what a character without a glyph of its own gets
                        assertTrue(folder + names[n] + ": " + ch, ch == ' ' || ch == '?' || glyphs[ch] != 0);
                    }
                }
            }
        }
    }

    @Test
    public void wrappedLinesFitTheirWidthAndKeepEveryWord() {
        // The text is long enough that at 100 pixels wide it must wrap into more than two lines.
        String text = "Take the three mission items of each level to finish it, then go on.";
        String[] lines = ResourceLoader.wrapText(text, 100, font);
        assertTrue(lines.length > 2);
        StringBuffer joined = new StringBuffer();
        for (int i = 0; i < lines.length; i++) {
            assertTrue(lines[i], font.stringWidth(lines[i]) <= 100);
            // Rejoining the lines with single spaces must give back the exact text, so wrapText
            // may break only at spaces and must drop the space it breaks at.
            joined.append(i == 0 ? "" : " ").append(lines[i]);
        }
        assertEquals(text, joined.toString());
        // A word wider than the width stands alone on its line
        assertArrayEquals(new String[] {"a", "Unbreakablewordthatiswiderthanthis", "b"},
                ResourceLoader.wrapText("a Unbreakablewordthatiswiderthanthis b", 60, font));
        // Empty input gives no lines at all, not one empty line.
        assertEquals(0, ResourceLoader.wrapText("", 100, font).length);
    }

    @Test
    public void helpTextKeepsItsBlankLines() throws Exception {
        String[] lines = ResourceLoader.loadTextLines("/en/help.txt", font);
        assertEquals("", lines[5]);
        // Having more lines than the raw file shows that at least one long line was wrapped.
        assertTrue(lines.length > ResourceLoader.readLines("/en/help.txt", 0).length);
    }

    @Test
    public void encodeWritesCyrillicInLatinLetters() {
        // Single Cyrillic letters can become several Latin ones: Ж gives "Zh" and Щ gives "Sch",
        // while ё and э both give "e"; case and punctuation carry over.
        assertEquals("Privet, Zhuk! Schuka, ezh e.", ResourceLoader.encode("Привет, Жук! Щука, ёж э.").toString());
        // The hard and soft signs have no letter of their own
        assertEquals("Obem i podezd", ResourceLoader.encode("Объём и подъезд").toString());
        // ASCII text, digits and punctuation pass through unchanged.
        assertEquals("Plain text: 1/3 ok", ResourceLoader.encode("Plain text: 1/3 ok").toString());
    }

    @Test
    public void randomInRangeGivesBothEndsAndNothingBeyond() {
        boolean[] seen = new boolean[5];
        // With 2000 draws, it is very unlikely that 1 or 3 never turns up, while indexes 0 and 4
        // must never be hit; a result below 0 or above 4 would throw instead.
        for (int i = 0; i < 2000; i++) {
            seen[ResourceLoader.randomInRange(1, 3)] = true;
        }
        assertArrayEquals(new boolean[] {false, true, true, true, false}, seen);
    }

    @Test
    public void rectanglesThatOnlyTouchDoNotOverlap() {
        // The two squares share the one-pixel square at (9, 9), so they overlap.
        assertTrue(ResourceLoader.rectsOverlap(0, 0, 10, 10, 9, 9, 5, 5));
        // Here x = 10 starts exactly where the first square ends at 0 + 10, so the right edge
        // counts as outside; the next line checks the same for the bottom edge.
        assertFalse(ResourceLoader.rectsOverlap(0, 0, 10, 10, 10, 0, 5, 5));
        assertFalse(ResourceLoader.rectsOverlap(0, 0, 10, 10, 0, 10, 5, 5));
    }
}
