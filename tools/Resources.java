// Makes the game's fonts, blank placeholder images and levels in src/main/resources:
// java tools/Resources.java   (from the project's root; needs the DejaVu fonts)
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import javax.imageio.ImageIO;

public class Resources {
    /**
     * Every output path is relative to this, so the tool must run from the project's root.
     */
    static final String OUT = "src/main/resources/";

    /**
     * Encodes in memory so that pack can write the byte length before the data.
     */
    static byte[] png(BufferedImage image) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /**
     * An opaque rectangle of one colour; only the low 24 bits of rgb are used.
     */
    static BufferedImage rect(int w, int h, int rgb) {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(rgb));
        g.fillRect(0, 0, w, h);
        return image;
    }

    // The .fpi pack: byte sets; per set short count; per image int length and PNG (0: none)
    static void pack(String name, BufferedImage... images) throws IOException {
        DataOutputStream out = new DataOutputStream(new FileOutputStream(OUT + name));
        // Every pack written here holds exactly one set.
        out.writeByte(1);
        // The image count is a short.
        out.writeShort(images.length);
        for (BufferedImage image : images) {
            // A null image becomes a record of length 0, which is how slot 0 of each tile set is
            // left empty.
            byte[] data = image == null ? new byte[0] : png(image);
            out.writeInt(data.length);
            out.write(data);
        }
        out.close();
    }

    // A BitmapFont (.ffp and its .fpi): line height 12, glyph 0 is '?'
    static void font(String name, String chars, int rgb, boolean withPack) throws IOException {
        Font awt = new Font("DejaVu Sans", Font.PLAIN, 10);
        BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
        FontMetrics metrics = probe.createGraphics().getFontMetrics(awt);
        // '?' is moved to the front so it becomes glyph 0, and other copies are removed so it is
        // not listed twice; for example "a?b" becomes "?ab".
        chars = "?" + chars.replace("?", "");
        DataOutputStream ffp = new DataOutputStream(new FileOutputStream(OUT + "fonts/" + name + ".ffp"));
        // Header: a zero byte, the line height 12, then the glyph count.
        ffp.writeByte(0);
        ffp.writeByte(12);
        ffp.writeShort(chars.length());
        BufferedImage[] glyphs = new BufferedImage[chars.length()];
        for (int i = 0; i < chars.length(); i++) {
            char c = chars.charAt(i);
            // The advance is the character's width plus one pixel of spacing, and at least 1, so
            // every glyph image has a positive width.
            int advance = Math.max(1, metrics.charWidth(c) + 1);
            glyphs[i] = new BufferedImage(advance, 12, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = glyphs[i].createGraphics();
            // With antialiasing off, each glyph is drawn only in its single colour, with no
            // blended edge pixels.
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
            g.setFont(awt);
            g.setColor(new Color(rgb));
            // The baseline at y = 10 leaves 2 pixels below it in the 12-pixel cell.
            g.drawString(String.valueOf(c), 0, 10);
            // Per glyph: its char code, a zero byte, then the advance; writeByte keeps only the
            // low 8 bits of the advance.
            ffp.writeShort(c);
            ffp.writeByte(0);
            ffp.writeByte(advance);
        }
        ffp.close();
        if (withPack) {
            pack("fonts/" + name + ".fpi", glyphs);
        }
    }

    /**
     * Both ends are included: range('0', '2') gives "012".
     */
    static String range(char from, char to) {
        StringBuilder s = new StringBuilder();
        for (char c = from; c <= to; c++) {
            s.append(c);
        }
        return s.toString();
    }

    public static void main(String[] args) throws IOException {
        new File(OUT + "fonts").mkdirs();
        new File(OUT + "tiles").mkdirs();
        new File(OUT + "levels").mkdirs();
        // Printable ASCII (94 characters), Latin-1 Supplement and Latin Extended-A (223) and
        // Cyrillic (96) make 413 characters; '?' is already among them, so the fonts have 413
        // glyphs.
        String chars = range('!', '~') + range('\u00a1', '\u017f') + range('\u0400', '\u045f');
        // font gets only its .ffp; for white and gray the .ffp files are deleted below, so only
        // their .fpi packs remain.
        font("font", chars, 0xFFFFFF, false);
        font("white", chars, 0xFFFFFF, true);
        // gray.fpi has the same glyphs as white.fpi, in gray
        font("gray", chars, 0x8C8C8C, true);
        new File(OUT + "fonts/gray.ffp").delete();
        new File(OUT + "fonts/white.ffp").delete();
        // The red digit font keeps both its .ffp and its .fpi.
        font("red_digits", "0123456789/", 0xE02020, true);

        // Images are written in argument order, so each rectangle's position is its index in the
        // pack.
        pack("global.fpi", rect(208, 2, 0x9A9A9A), rect(208, 2, 0x9A9A9A), rect(8, 5, 0x707070), rect(8, 5, 0xFFFFFF),
                rect(8, 5, 0x707070), rect(8, 5, 0xFFFFFF), rect(12, 12, 0x404040), rect(12, 12, 0x808080),
                rect(12, 12, 0x2E7D32), rect(12, 12, 0x66BB6A));
        pack("loading.fpi", rect(114, 8, 0x303030), rect(114, 8, 0xD0D0D0));
        pack("mdec.fpi", rect(208, 208, 0x102040), rect(208, 208, 0xFFFFFF), rect(1, 1, 0), rect(160, 60, 0xE08020),
                rect(120, 16, 0x6060A0), rect(160, 60, 0x20A060), rect(1, 1, 0));
        pack("titres.fpi", rect(160, 40, 0xC04040), rect(160, 40, 0x4040C0));
        pack("interface.fpi", rect(100, 6, 0xD03030), rect(208, 32, 0x383838), rect(120, 24, 0x505080),
                rect(16, 12, 0xA0A0A0), rect(16, 12, 0xC08040), rect(16, 12, 0x40C0C0), rect(16, 12, 0xC040C0),
                rect(46, 18, 0x202020), rect(30, 30, 0x8080FF), rect(52, 22, 0x202050), rect(30, 30, 0xFF8080),
                rect(30, 30, 0x80FF80));
        // Sprite kinds of MenuBase: player, man, creature, checkpoint, hazard, health, ammunition,
        // mission item, other
        pack("gamedec.fpi", rect(12, 24, 0x3060FF), rect(12, 24, 0xE02020), rect(16, 16, 0xFF8000),
                rect(8, 24, 0x20C020), rect(16, 8, 0xC000C0), rect(10, 10, 0xFF80C0), rect(10, 10, 0xFFE000),
                rect(12, 12, 0x00E0E0), rect(16, 16, 0x909090));
        // The tile set names and colours pair up by index.
        String[] sets = {"bank", "underfloor", "america", "office"};
        int[][] colors = {{0x1A2A3A, 0x6A7A8A}, {0x2A1A0A, 0x7A5A3A}, {0x1A2A1A, 0x8A3A3A}, {0x2A2A2A, 0x9A9A6A}};
        for (int i = 0; i < sets.length; i++) {
            // Each set has an empty slot 0, then three 16×16 tiles; the third adds 0x10 to each
            // channel of the first colour, for example 0x1A2A3A becomes 0x2A3A4A.
            pack("tiles/" + sets[i], null, rect(16, 16, colors[i][0]), rect(16, 16, colors[i][1]),
                    rect(16, 16, colors[i][0] + 0x101010));
        }
        // Levels are written as files named 1 to 8, with no extension.
        for (int level = 1; level <= 8; level++) {
            level(level);
        }
    }

    /**
     * The level measures 48 × 16 tiles of 16 pixels, that is 768 × 256 pixels.
     */
    static final int COLS = 48, ROWS = 16;

    // The format is Viewport.read's and Game.readEntity's
    static void level(int number) throws IOException {
        DataOutputStream out = new DataOutputStream(new FileOutputStream(OUT + "levels/" + number));
        out.writeByte(2);          // animated sequences: 0 (tile id -0 is empty, so unused), 1: tiles 1, 3
        out.write(new byte[] {1, 1, 2, 1, 3});
        out.writeByte(2);          // groups: index 0 unused, group 1 at speed 2
        out.writeByte(0);
        out.writeByte(2);
        out.writeByte(2);          // layers: background, then walls
        short[][] background = new short[ROWS][COLS];
        short[][] walls = new short[ROWS][COLS];
        for (int r = 0; r < ROWS; r++) {
            for (int c = 0; c < COLS; c++) {
                // Cells where (r + c) % 7 == 0, such as (0, 0) or (3, 4), get -1; all others get
                // 1.
                background[r][c] = (short) ((r + c) % 7 == 0 ? -1 : 1);
                boolean pit = c == 40;
                // Walls are the floor in rows 13 to 15 except column 40, which leaves a one-tile
                // pit, plus the outer columns 0 and 47 and a platform on row 10 from column 18 to
                // 24, whose top is at y = 160.
                if (r >= 13 && !pit || c == 0 || c == COLS - 1 || r == 10 && c >= 18 && c <= 24) {
                    walls[r][c] = 2;
                }
            }
        }
        // The step's column depends on the level: 12 + 1 % 3 = 13 for level 1, and 12 for level 3.
        walls[12][12 + number % 3] = 2;   // a step in the floor
        for (short[][] layer : new short[][][] {background, walls}) {
            // Each layer's header is two zero shorts, the size in tiles, then the 16×16 tile size,
            // followed by its ids row by row.
            out.writeShort(0);
            out.writeShort(0);
            out.writeShort(COLS);
            out.writeShort(ROWS);
            out.writeShort(16);
            out.writeShort(16);
            for (short[] row : layer) {
                for (short id : row) {
                    out.writeShort(id);
                }
            }
        }
        // The floor's top is at y = 13 × 16 = 208; an object h pixels tall is placed at floor - h
        // to stand on it, so the 24-pixel player is at y = 184.
        int floor = 13 * 16;
        List<int[]> objects = new ArrayList<>();
        // This count must equal the number of entity calls below, which is 12.
        out.writeShort(12);
        // player: room 0, life 10, ammunition 5, 3, 0, 9
        entity(out, 0, 32, floor - 24, 10, 0);
        out.writeByte(0);
        out.writeBoolean(false);
        out.writeByte(0);
        out.write(new byte[] {5, 3, 0, 9});
        entity(out, 30, 32, floor - 24, 0, 1);                  // checkpoint at his start
        entity(out, 400, 100, floor - 8, 0, 1);                 // hazard: damage 2
        out.writeByte(2);
        out.writeByte(0);
        // The creature moves 4 pixels to the right per level, from x = 154 at level 1 to x = 182
        // at level 8.
        entity(out, 40, 150 + number * 4, floor - 16, 2, 1);    // creature, life 2
        entity(out, 10, 520, floor - 24, 3, 1);                 // man: walks at 1, sees 120
        out.writeBoolean(true);
        out.writeByte(0);
        out.writeByte(1);
        out.writeBoolean(true);
        out.writeShort(120);
        entity(out, 450, 250, floor - 10, 5, 1);                // health +5
        entity(out, 500, 270, floor - 10, 5, 1);                // ammunition of weapon 0, +5
        // The platform's top is at y = 160, so a 12-pixel item sits on it at y = 148.
        entity(out, 510, 300, 160 - 12, 100, 1);                // mission items: on the platform,
        entity(out, 510, 600, floor - 12, 100, 1);              // on the floor,
        entity(out, 511, 730, floor - 12, 100, 1);              // past the pit
        entity(out, 75, 60, floor - 16, 0, 1);                  // decorations (left out at Low)
        entity(out, 75, 460, floor - 16, 0, 1);
        out.close();
    }

    /**
     * Each record holds type, x and y as shorts, then life, a zero byte and room as bytes; the
     * caller writes any extra fields of that type right after.
     */
    static void entity(DataOutputStream out, int type, int x, int y, int life, int room) throws IOException {
        out.writeShort(type);
        out.writeShort(x);
        out.writeShort(y);
        out.writeByte(life);
        out.writeByte(0);
        out.writeByte(room);
    }
}
