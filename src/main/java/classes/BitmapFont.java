/*
 * Loads a bitmap font's per-character metrics from a resource and measures or draws strings with
 * the glyph images the caller assigns to glyphImages.
 */
package classes;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {
    public byte spaceWidth;
    public Image[] glyphImages;
    private short[] charIndex;
    private byte[] glyphOffsetY;
    private byte[] glyphAdvance;

    public BitmapFont(String path, boolean unused) {
        try {
            InputStream inputStream = this.getClass().getResourceAsStream(path);
            DataInputStream dataInputStream = new DataInputStream(inputStream);
            // Layout: one byte not used here, the space width, a glyph count, then per glyph a
            // character code, a y offset and an advance; the glyph's order in the file is its
            // index.
            dataInputStream.readByte();
            this.spaceWidth = dataInputStream.readByte();
            // Character codes are used directly as indexes, so each must be below 1500; characters
            // absent from the file keep index 0 and draw as the first glyph.
            this.charIndex = new short[1500];
            short numGlyphs = dataInputStream.readShort();
            this.glyphOffsetY = new byte[numGlyphs];
            this.glyphAdvance = new byte[numGlyphs];
            short glyph = 0;
            while (glyph < numGlyphs) {
                this.charIndex[dataInputStream.readShort()] = glyph;
                this.glyphOffsetY[glyph] = dataInputStream.readByte();
                this.glyphAdvance[glyph] = dataInputStream.readByte();
                glyph = (short) (glyph + 1);
            }
            dataInputStream.close();
            inputStream.close();
        } catch (IOException ignored) {
        }
    }

    public final int charWidth(char c) {
        if (c == ' ') {
            // A space advances half of spaceWidth, e.g. 10 gives 5.
            return this.spaceWidth >> 1;
        }
        return this.glyphAdvance[this.charIndex[c]];
    }

    public final int stringWidth(String text) {
        int len;
        if (text == null) {
            return 0;
        }
        int width = 0;
        len = text.length();
        for (int idx = 0; idx < len; ++idx) {
            width += this.charWidth(text.charAt(idx));
        }
        return width;
    }

    public final void drawString(Graphics graphics, int x, int y, String text) {
        int len;
        for (int idx = 0; idx < (len = text.length()); ++idx) {
            char ch = text.charAt(idx);
            if (ch == ' ') {
                x += this.spaceWidth >> 1;
                continue;
            }
            // Line breaks are skipped without advancing x, so text always stays on one line.
            if (ch == '\n' || ch == '\r') continue;
            short glyph = this.charIndex[ch];
            // Anchor 20 is TOP|LEFT, and glyphOffsetY shifts each glyph down from y.
            graphics.drawImage(this.glyphImages[glyph], x, y + this.glyphOffsetY[glyph], 20);
            x += this.glyphAdvance[glyph];
        }
    }
}
