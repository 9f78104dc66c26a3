package classes;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Reads the image packs and text files, and holds the small helpers the screens share.
 */
final class ResourceLoader {
    private static final Random random = new Random();

    // Images and files read since the last pollProgress, for the loading bar
    private static int loaded;

    /**
     * An image pack (.fpi) is: a byte, the number of sets; for each set a short, the number of
     * images; for each image an int, the length of its PNG data (0: no image), then that data.
     * Of set 0 only the indices in only are decoded, when only is given.
     */
    static Image[][] loadImages(String path, short[] only, Object unused) throws IOException {
        DataInputStream dataInputStream = new DataInputStream(open(path));
        Image[][] sets = new Image[dataInputStream.readByte()][];
        for (int set = 0; set < sets.length; ++set) {
            sets[set] = new Image[dataInputStream.readShort()];
            for (int i = 0; i < sets[set].length; ++i) {
                // The PNG bytes are read even when they are skipped, so the stream stays on the
                // next entry.
                byte[] png = new byte[dataInputStream.readInt()];
                dataInputStream.readFully(png);
                // Empty entries and images filtered out of set 0 stay null in the array.
                if (png.length > 0 && (set != 0 || only == null || contains(only, i))) {
                    sets[set][i] = Image.createImage(png, 0, png.length);
                    // Only images that are actually decoded count toward the loading bar.
                    ++loaded;
                }
            }
        }
        dataInputStream.close();
        return sets;
    }

    static InputStream open(String path) throws IOException {
        InputStream inputStream = ResourceLoader.class.getResourceAsStream(path);
        // getResourceAsStream returns null for a missing resource; this throws with the path
        // instead.
        if (inputStream == null) {
            throw new IOException(path);
        }
        return inputStream;
    }

    private static boolean contains(short[] values, int value) {
        for (int i = 0; i < values.length; ++i) {
            if (values[i] == value) {
                return true;
            }
        }
        return false;
    }

    /**
     * The lines of a UTF-8 text file; a line break at the very end adds no empty line.
     */
    static String[] readLines(String path, int unused) throws IOException {
        InputStream inputStream = open(path);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int b;
        while ((b = inputStream.read()) != -1) {
            bytes.write(b);
        }
        inputStream.close();
        ++loaded;
        Vector lines = split(new String(bytes.toByteArray(), "UTF-8"), '\n');
        String[] result = new String[lines.size()];
        for (int i = 0; i < result.length; ++i) {
            String line = (String) lines.elementAt(i);
            // Lines ending in CR LF lose the CR here.
            result[i] = line.endsWith("\r") ? line.substring(0, line.length() - 1) : line;
        }
        return result;
    }

    // The pieces between the separators; a separator at the very end adds no empty piece
    private static Vector split(String text, char separator) {
        Vector pieces = new Vector();
        int start = 0;
        // "a\n\nb\n" gives "a", "", "b". An empty text gives no pieces, and a separator at the
        // start gives an empty first piece.
        while (start < text.length()) {
            int end = text.indexOf(separator, start);
            if (end < 0) {
                end = text.length();
            }
            pieces.addElement(text.substring(start, end));
            start = end + 1;
        }
        return pieces;
    }

    /**
     * readLines, each line wrapped to the 186-pixel help frame; blank lines are kept.
     */
    static String[] loadTextLines(String path, BitmapFont font) throws IOException {
        String[] lines = readLines(path, 0);
        Vector wrapped = new Vector();
        for (int i = 0; i < lines.length; ++i) {
            String[] parts = wrapText(lines[i], 186, font);
            // A blank line, or one of spaces only, wraps to nothing, so an empty line is added to
            // keep the gap.
            if (parts.length == 0) {
                wrapped.addElement("");
            }
            for (int j = 0; j < parts.length; ++j) {
                wrapped.addElement(parts[j]);
            }
        }
        String[] result = new String[wrapped.size()];
        wrapped.copyInto(result);
        return result;
    }

    /**
     * Breaks at spaces so that each line fits width; a word wider than width stands alone.
     */
    static String[] wrapText(String text, int width, BitmapFont font) {
        Vector lines = new Vector();
        Vector words = split(text, ' ');
        String line = "";
        for (int i = 0; i < words.size(); ++i) {
            String word = (String) words.elementAt(i);
            String joined = line.length() == 0 ? word : line + " " + word;
            // The first word of a line is never measured, so a word wider than width stands on a
            // line of its own. Repeated spaces give empty words, and each adds one space.
            if (line.length() > 0 && font.stringWidth(joined) > width) {
                lines.addElement(line);
                line = word;
            } else {
                line = joined;
            }
        }
        if (line.length() > 0) {
            lines.addElement(line);
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    static int[] findLines(String[] lines, String marker) {
        // The indices come back in order. The result is empty when no line equals marker.
        int count = 0;
        int[] found = new int[lines.length];
        for (int i = 0; i < lines.length; ++i) {
            if (lines[i].equals(marker)) {
                found[count++] = i;
            }
        }
        int[] result = new int[count];
        System.arraycopy(found, 0, result, 0, count);
        return result;
    }

    private static final String CYRILLIC = "абвгдеёжзийклмнопрстуфхцчшщъыьэюя";
    /**
     * Each entry matches the letter at the same position in CYRILLIC; both hold 33. The hard and
     * soft signs map to "", so they are dropped.
     */
    private static final String[] LATIN = {"a", "b", "v", "g", "d", "e", "e", "zh", "z", "i", "j", "k", "l", "m", "n",
            "o", "p", "r", "s", "t", "u", "f", "h", "c", "ch", "sh", "sch", "", "y", "", "e", "yu", "ya"};

    /**
     * The text with Cyrillic letters written in Latin ones, for phones that send Latin only.
     */
    static Object encode(String text) {
        StringBuffer out = new StringBuffer();
        for (int i = 0; i < text.length(); ++i) {
            char c = text.charAt(i);
            int index = CYRILLIC.indexOf(Character.toLowerCase(c));
            if (index < 0) {
                out.append(c);
            } else if (Character.isUpperCase(c) && LATIN[index].length() > 0) {
                out.append(Character.toUpperCase(LATIN[index].charAt(0))).append(LATIN[index].substring(1));
            } else {
                out.append(LATIN[index]);
            }
        }
        // The result is the StringBuffer itself, not a String.
        return out;
    }

    static int pollProgress() {
        // Reading the count also resets it, so each call returns only what loaded since the last
        // one.
        int count = loaded;
        loaded = 0;
        return count;
    }

    static boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
    }

    static int random(int n) {
        // The unsigned shift makes the value non-negative, so the result is 0..n-1. n must be
        // positive.
        return (random.nextInt() >>> 1) % n;
    }

    static int randomInRange(int min, int max) {
        // Both ends are included: randomInRange(3, 5) gives 3, 4 or 5.
        return min + random(max - min + 1);
    }

    /**
     * The image darkened by offset / -230: -230 gives black, 0 the image as it is.
     */
    static Image fadeImage(Image image, short offset) {
        int width = image.getWidth();
        int height = image.getHeight();
        int[] rgb = new int[width * height];
        image.getRGB(rgb, 0, width, 0, 0, width, height);
        // offset should lie in -230..0. For example, -115 gives light 115, halving each channel:
        // 200 becomes 100. Alpha is kept.
        int light = 230 + offset;
        for (int i = 0; i < rgb.length; ++i) {
            int p = rgb[i];
            rgb[i] = p & 0xFF000000 | ((p >> 16 & 0xFF) * light / 230) << 16 | ((p >> 8 & 0xFF) * light / 230) << 8
                    | (p & 0xFF) * light / 230;
        }
        // true keeps the alpha, so transparent pixels stay transparent.
        return Image.createRGBImage(rgb, width, height, true);
    }
}
