/*
 * Builds the game's binary data from the text files in tools/data and writes it under
 * src/main/resources. main runs the steps in a fixed order: readRooms fills the shared cells,
 * props, propChars and rooms tables, which images and levels both read. images, midi and levels do
 * not write their records straight away; each is stored by put in the packs map under a pack file
 * number and a record id. After every step has run, main serialises each pack with pack() into its
 * own res/data file. font() and levels() write the font and the per-level map files directly
 * through write().
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import javax.sound.midi.MetaMessage;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

/**
 * Writes the game's data files (resource packs, level files, font) into src/main/resources
 * from the plain text inputs in tools/data, each in the format its reading code expects
 * (ResourceReader, LevelLoader, Track, BitmapFont, GameScreen.createSpriteImage).
 * Run from the repository root: java -Djava.awt.headless=true tools/MakeData.java
 */
public class MakeData {
    /**
     * Both paths are relative, so the tool has to be started from the repository root.
     */
    static final String IN = "tools/data/", OUT = "src/main/resources/";
    /** Record ids of the guest rows and waves per global level (LevelLoader's tables). */
    static final int[] SEQ = {36, 37, 38, 39, 46, 47, 48, 49, 56, 57, 58, 59, 66, 67, 68, 69, 76, 77, 78, 79, 80};
    /**
     * Both tables are indexed by the global level number that levels() computes as first[club] +
     * k, so they need an entry for every global level that levels.txt defines.
     */
    static final int[] WAVE = {40, 41, 42, 43, 50, 51, 52, 53, 60, 61, 62, 63, 70, 71, 72, 73, 81, 82, 83, 84, 85};
    /** Step (0-6) that the guests take on a cell of each group, -1 none (GameScreen's stepOfGroup). */
    static final int[] STEP = {-1, 1, 1, 2, 2, 3, 3, 3, 4, 4, 5, 5, 0, 6, -1, -1, -1, -1, -1, -1, -1};

    /**
     * Pack file number mapped to record id mapped to record bytes; the inner TreeMap keeps ids
     * sorted, which pack() relies on for firstKey, lastKey and its gap filling.
     */
    static Map<Integer, TreeMap<Integer, byte[]>> packs = new TreeMap<>();
    /**
     * Map character mapped to {group, type, staff role}, where the role is 0 for none, 1 for a
     * barman and 2 for any other word.
     */
    static Map<Character, int[]> cells = new HashMap<>();
    /**
     * The raw prop lines in file order; a prop's position in this list is its frame in the props
     * image and its id in the level files.
     */
    static List<String[]> props = new ArrayList<>();
    /**
     * The character at position i is the map character of prop i, so indexOf on a cell character
     * gives that prop's id.
     */
    static String propChars = "";
    /**
     * Room name mapped to 9 strings: hex heights along the top, hex heights on the left, then the
     * seven 7-character map rows.
     */
    static Map<String, String[]> rooms = new HashMap<>();

    public static void main(String[] args) throws Exception {
        // Set before any image or font drawing, so that rendering works without a display.
        System.setProperty("java.awt.headless", "true");
        Files.createDirectories(Paths.get(OUT + "res"));
        // Must run first, because the props kind in images() and all of levels() read the tables
        // it fills.
        readRooms();
        images();
        put(0, 1, midi(false));
        put(0, 2, midi(true));
        levels();
        font();
        for (int file : packs.keySet()) {
            // Pack 0 becomes data.res and any other pack N becomes dataN.res; for example, pack 12
            // becomes data12.res.
            write("res/data" + (file == 0 ? "" : "" + file) + ".res", pack(packs.get(file)));
        }
    }

    /**
     * Returns each line that is neither blank nor a # comment, trimmed and split on runs of
     * whitespace.
     */
    static List<String[]> lines(String name) throws IOException {
        List<String[]> out = new ArrayList<>();
        for (String l : Files.readAllLines(Paths.get(IN + name))) {
            l = l.trim();
            if (l.length() > 0 && !l.startsWith("#")) {
                out.add(l.split("\\s+"));
            }
        }
        return out;
    }

    /**
     * Storing a second record under the same file and id replaces the first one.
     */
    static void put(int file, int id, byte[] record) {
        packs.computeIfAbsent(file, k -> new TreeMap<>()).put(id, record);
    }

    /**
     * Overwrites any existing file and prints the path and size as a record of the run.
     */
    static void write(String path, byte[] data) throws IOException {
        Files.write(Paths.get(OUT + path), data);
        System.out.println(path + " " + data.length);
    }

    /** 35-byte header, first id, absolute offsets, then {length, bytes} per id; gaps are empty. */
    static byte[] pack(TreeMap<Integer, byte[]> records) throws IOException {
        // Worked example: records {1: 10 bytes, 3: 5 bytes} give first=1 and n=3, and offsets
        // start at 39+12=51. Id 1 is at 51, the empty id 2 at 65, and id 3 at 69. Each offset
        // points at that record's length int.
        int first = records.firstKey(), n = records.lastKey() - first + 1;
        // 39 is the 35-byte header plus the 4-byte first id; the offset table adds 4 bytes per id.
        int offset = 39 + 4 * n;
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        DataOutputStream table = new DataOutputStream(body);
        table.writeInt(first);
        for (int id = first; id < first + n; id++) {
            table.writeInt(offset);
            offset += 4 + records.getOrDefault(id, new byte[0]).length;
        }
        for (int id = first; id < first + n; id++) {
            byte[] r = records.getOrDefault(id, new byte[0]);
            table.writeInt(r.length);
            table.write(r);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(out);
        // The size counts the first id, the table and the records, but neither itself nor the 31
        // zero bytes that follow.
        d.writeInt(body.size());
        d.write(new byte[31]);
        d.write(body.toByteArray());
        return out.toByteArray();
    }

    // ---------------------------------------------------------------- images

    /** A palette image; index 0 is transparent. */
    static class Img {
        /**
         * One palette index per pixel, in row-major order.
         */
        final int w, h;
        final byte[] px;
        /**
         * Holds RGB values; the constructor reserves entry 0 as the transparent slot.
         */
        final List<Integer> pal = new ArrayList<>();

        Img(int w, int h) {
            this.w = w;
            this.h = h;
            px = new byte[w * h];
            pal.add(0);
        }

        /**
         * The search starts at 1, so asking for black (0x000000) adds its own opaque entry instead
         * of reusing the transparent entry 0.
         */
        int c(int rgb) {
            for (int i = 1; i < pal.size(); i++) {
                if (pal.get(i) == rgb) {
                    return i;
                }
            }
            pal.add(rgb);
            return pal.size() - 1;
        }

        /**
         * Clipped to the image, so a rectangle that reaches past an edge is cut off and a zero or
         * negative size draws nothing.
         */
        void fill(int x, int y, int fw, int fh, int i) {
            for (int yy = Math.max(y, 0); yy < Math.min(y + fh, h); yy++) {
                for (int xx = Math.max(x, 0); xx < Math.min(x + fw, w); xx++) {
                    px[yy * w + xx] = (byte) i;
                }
            }
        }

        /** Fills the polygon of points (x0 + xy[2k], xy[2k+1]), tested at pixel centres. */
        void poly(int i, int x0, int... xy) {
            Polygon p = new Polygon();
            for (int k = 0; k < xy.length; k += 2) {
                p.addPoint(x0 + xy[k], xy[k + 1]);
            }
            // The whole image is tested, not just one frame; x0 only moves the points into the
            // right frame of the strip.
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    if (p.contains(x + 0.5, y + 0.5)) {
                        px[y * w + x] = (byte) i;
                    }
                }
            }
        }

        /** An 8-bit palette PNG: IHDR, PLTE right after it, tRNS (index 0 clear), IDAT, IEND. */
        byte[] png() throws IOException {
            ByteArrayOutputStream o = new ByteArrayOutputStream();
            // The standard PNG file signature.
            o.write(new byte[]{(byte) 137, 80, 78, 71, 13, 10, 26, 10});
            ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(ihdr);
            d.writeInt(w);
            d.writeInt(h);
            // Bit depth 8, colour type 3 (palette), then default compression, filter and no
            // interlace, as the PNG standard defines them.
            d.write(new byte[]{8, 3, 0, 0, 0});
            chunk(o, "IHDR", ihdr.toByteArray());
            byte[] plte = new byte[pal.size() * 3];
            for (int i = 0; i < pal.size(); i++) {
                // The byte casts keep the low 8 bits, which picks out the red, green and blue
                // channels.
                plte[i * 3] = (byte) (pal.get(i) >> 16);
                plte[i * 3 + 1] = (byte) (pal.get(i) >> 8);
                plte[i * 3 + 2] = (byte) (int) pal.get(i);
            }
            chunk(o, "PLTE", plte);
            // A single alpha byte of 0 makes palette index 0 transparent; under the PNG standard,
            // entries after it stay opaque.
            chunk(o, "tRNS", new byte[1]);
            // Each row gets a leading filter byte, which stays 0 (no filter) because the array
            // starts zeroed.
            byte[] raw = new byte[(w + 1) * h];
            for (int y = 0; y < h; y++) {
                System.arraycopy(px, y * w, raw, y * (w + 1) + 1, w);
            }
            Deflater z = new Deflater(9);
            z.setInput(raw);
            z.finish();
            byte[] buf = new byte[raw.length + 1024];
            // Only the compressed bytes that deflate reports are kept in the chunk.
            chunk(o, "IDAT", java.util.Arrays.copyOf(buf, z.deflate(buf)));
            chunk(o, "IEND", new byte[0]);
            return o.toByteArray();
        }
    }

    /**
     * Writes the PNG chunk layout: length, type, data, then a CRC taken over the type and the
     * data.
     */
    static void chunk(ByteArrayOutputStream o, String type, byte[] data) throws IOException {
        DataOutputStream d = new DataOutputStream(o);
        CRC32 crc = new CRC32();
        crc.update(type.getBytes("US-ASCII"));
        crc.update(data);
        d.writeInt(data.length);
        d.writeBytes(type);
        d.write(data);
        d.writeInt((int) crc.getValue());
    }

    /**
     * Scales each channel and clamps it at 255. For example, 0x808080 at 1.3 gives 0xa6a6a6, and
     * 0xff0000 at 0.6 gives 0x990000.
     */
    static int shade(int rgb, double f) {
        int r = Math.min(255, (int) ((rgb >> 16 & 255) * f));
        int g = Math.min(255, (int) ((rgb >> 8 & 255) * f));
        int b = Math.min(255, (int) ((rgb & 255) * f));
        return r << 16 | g << 8 | b;
    }

    /**
     * Five x,y pairs from the picker line of images.txt; it stays null until that line is read,
     * and the end of images() needs it.
     */
    static int[] picker;

    static void images() throws IOException {
        // Line format: pack file, record id, kind, frames (the direction letters for tri), frame
        // width, height, then optional colours.
        for (String[] t : lines("images.txt")) {
            if (t[0].equals("picker")) {
                picker = new int[10];
                for (int i = 0; i < 10; i++) {
                    picker[i] = Integer.parseInt(t[i + 1]);
                }
                continue;
            }
            int file = Integer.parseInt(t[0]), id = Integer.parseInt(t[1]);
            String kind = t[2];
            // For example, "lrud" gives four triangle frames that point left, right, up and down.
            int frames = kind.equals("tri") ? t[3].length() : Integer.parseInt(t[3]);
            int fw = Integer.parseInt(t[4]), h = Integer.parseInt(t[5]);
            int[] cols = new int[frames];
            // With no colours given, every frame stays black. "hues" spreads the hues evenly over
            // the frames. Otherwise the hex colours repeat, so two colours over five frames give
            // c0 c1 c0 c1 c0.
            for (int f = 0; f < frames && t.length > 6; f++) {
                cols[f] = t[6].equals("hues") ? Color.HSBtoRGB(f / (float) frames, 0.6f, 0.95f) & 0xffffff
                        : Integer.parseInt(t[6 + f % (t.length - 6)], 16);
            }
            // All frames sit side by side in one strip that is fw*frames pixels wide.
            Img im = new Img(fw * frames, h);
            for (int f = 0, x = 0; f < frames; f++, x += fw) {
                // Both entries are added for every frame, even for kinds that do not use them.
                int c = im.c(cols[f]), dark = im.c(shade(cols[f], 0.6));
                switch (kind) {
                    case "icons": // as rect, but frame 21 (no staff free) is a red cross drawn over an icon
                        // Any frame other than 21 has no break here, so it runs the rect code
                        // below.
                        if (f == 21) {
                            int red = im.c(0xff2020);
                            // Two four-point bands, one from the top-left to the bottom-right
                            // corner and one from the top-right to the bottom-left, form the
                            // cross.
                            im.poly(red, x, 0, 2, 2, 0, fw, fw - 2, fw - 2, fw);
                            im.poly(red, x, fw - 2, 0, fw, 2, 2, fw, 0, fw - 2);
                            break;
                        }
                    case "rect":
                        im.fill(x, 0, fw, h, dark);
                        im.fill(x + 1, 1, fw - 2, h - 2, c);
                        break;
                    case "flat":
                        im.fill(x, 0, fw, h, c);
                        break;
                    case "box":
                        im.fill(x, 0, fw, h, c);
                        // Resetting the inner area to index 0 leaves a hollow frame two pixels
                        // thick.
                        im.fill(x + 2, 2, fw - 4, h - 4, 0);
                        break;
                    case "tri":
                        char dir = t[3].charAt(f);
                        // Any letter other than l, r or u gives a triangle that points down.
                        im.poly(c, x, dir == 'l' ? new int[]{fw, 0, fw, h, 0, h / 2} : dir == 'r' ? new int[]{0, 0, 0, h, fw, h / 2}
                                : dir == 'u' ? new int[]{0, h, fw, h, fw / 2, 0} : new int[]{0, 0, fw, 0, fw / 2, h});
                        break;
                    case "tiles":
                        // Each pair of frames takes one colour from t[6 + f/2]: the even frame at
                        // full brightness, the odd one at 0.75. Over a half-bright diamond, an
                        // inner diamond is drawn, inset 2 pixels sideways and 1 vertically.
                        int tc = im.c(shade(Integer.parseInt(t[6 + f / 2], 16), f % 2 == 0 ? 1.0 : 0.75));
                        im.poly(im.c(shade(Integer.parseInt(t[6 + f / 2], 16), 0.5)), x, 0, h / 2, fw / 2, 0, fw, h / 2, fw / 2, h);
                        im.poly(tc, x, 2, h / 2, fw / 2, 1, fw - 2, h / 2, fw / 2, h - 1);
                        break;
                    case "wall":
                        // A slanted band that drops 8 pixels across the frame, with a darker strip
                        // along its top edge.
                        im.poly(c, x, 0, 8, fw, 0, fw, h - 8, 0, h);
                        im.poly(dark, x, 0, 8, fw, 0, fw, 3, 0, 11);
                        break;
                    case "props":
                        // Frames past the last prop stay transparent. A prop's size comes from
                        // p[2] and p[3] and its colour from p[6]; the image with id 102 is drawn
                        // 1.3 times brighter.
                        if (f < props.size()) {
                            String[] p = props.get(f);
                            int pc = Integer.parseInt(p[6], 16);
                            if (id == 102) {
                                pc = shade(pc, 1.3);
                            }
                            im.fill(x, 0, Integer.parseInt(p[2]), Integer.parseInt(p[3]), im.c(shade(pc, 0.6)));
                            im.fill(x + 1, 1, Integer.parseInt(p[2]) - 2, Integer.parseInt(p[3]) - 2, im.c(pc));
                        }
                        break;
                    case "fig":
                        figure(im, x, fw, h, f);
                        break;
                    default:
                        throw new IllegalArgumentException(kind);
                }
            }
            if (kind.equals("fig")) {
                // Three 32-colour sets (variants 0-2), pixels in 0..4 only (GameScreen.createSpriteImage).
                im.pal.clear();
                for (int v = 0; v < 3; v++) {
                    im.pal.add(0);
                    im.pal.add(shade(cols[0], new double[]{1.0, 0.7, 1.3}[v]));
                    im.pal.add(0xf0c8a0);
                    im.pal.add(0x302020);
                    im.pal.add(0xffffff);
                    while (im.pal.size() % 32 != 0) {
                        im.pal.add(0);
                    }
                }
            }
            put(file, id, im.png());
        }
        // Club picker frame data (Track's frame-data record): short count, then per frame the shorts
        // srcX, srcY, w, h, dx, dy from the picture's centre. 23: the clubs; 24: markers, 0-4 the
        // club run now (left of the icon), 5-9 a club that can be bought (right of the icon).
        ByteArrayOutputStream a = new ByteArrayOutputStream(), b = new ByteArrayOutputStream();
        DataOutputStream da = new DataOutputStream(a), db = new DataOutputStream(b);
        da.writeShort(5);
        db.writeShort(10);
        for (int i = 0; i < 5; i++) {
            // Each club picture is 40x28 and is cut from x = 40*i. Subtracting half its size
            // centres it on the picker point; for example, the point (100, 60) gives dx 80 and dy
            // 46.
            shorts(da, 40 * i, 0, 40, 28, picker[2 * i] - 20, picker[2 * i + 1] - 14);
        }
        for (int i = 0; i < 10; i++) {
            // Markers are 12x12. For picker x px, the left ones span px-26 to px-14 and the right
            // ones span px+14 to px+26, with the top 20 above the point.
            shorts(db, 12 * i, 0, 12, 12, picker[2 * (i % 5)] + (i < 5 ? -26 : 14), picker[2 * (i % 5) + 1] - 20);
        }
        put(12, 23, a.toByteArray());
        put(12, 24, b.toByteArray());
    }

    /**
     * Each value is written as a big-endian 16-bit short.
     */
    static void shorts(DataOutputStream d, int... v) throws IOException {
        for (int s : v) {
            d.writeShort(s);
        }
    }

    /** A person: 1 clothes, 2 skin, 3 hair and legs; frames 1 and 2 step with one leg. */
    static void figure(Img im, int x, int fw, int h, int f) {
        // The waist sits at 60% of the height; for example, h=20 puts it at row 12.
        int mid = x + fw / 2, waist = h * 6 / 10;
        im.fill(mid - 3, 0, 6, 7, 2);
        im.fill(mid - 3, 0, 6, 2, 3);
        im.fill(x + 2, 7, fw - 4, waist - 7, 1);
        // The arms are one pixel wide at the frame edges; the left arm drops 2 pixels in frame 1
        // and the right arm in frame 2.
        im.fill(x + 1, f == 1 ? 10 : 8, 1, 7, 2);
        im.fill(x + fw - 2, f == 2 ? 10 : 8, 1, 7, 2);
        // In its frame, the stepping leg moves one pixel outward and is one pixel shorter.
        im.fill(mid - 3 - (f == 1 ? 1 : 0), waist, 2, h - waist - (f == 1 ? 1 : 0), 3);
        im.fill(mid + 1 + (f == 2 ? 1 : 0), waist, 2, h - waist - (f == 2 ? 1 : 0), 3);
    }

    // ---------------------------------------------------------------- font

    /** BitmapFont.loadFont layout: UTF charset, line height, glyph count, rects, PNG atlas. */
    static void font() throws IOException {
        StringBuilder cs = new StringBuilder();
        // The 95 printable ASCII characters from space to tilde are drawn; the newline appended
        // after them gets no glyph of its own.
        for (char c = ' '; c <= '~'; c++) {
            cs.append(c);
        }
        cs.append('\n');
        Font font = new Font(Font.SANS_SERIF, Font.PLAIN, 12);
        // A 1x1 image, needed only to measure the font.
        Graphics2D g = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();
        FontMetrics m = g.getFontMetrics(font);
        // The extra row and the extra column per glyph leave room for the one-pixel shadow. The
        // array x holds running offsets, so glyph i spans x[i] to x[i+1] and x[n] is the atlas
        // width.
        int lh = m.getAscent() + m.getDescent() + 1, w = 0, n = cs.length() - 1;
        int[] x = new int[n + 1];
        for (int i = 0; i < n; i++) {
            x[i + 1] = x[i] + m.charWidth(cs.charAt(i)) + 1;
        }
        BufferedImage atlas = new BufferedImage(x[n], lh, BufferedImage.TYPE_INT_ARGB);
        g = atlas.createGraphics();
        // With antialiasing off, nearly every drawn pixel is pure white or pure black, so the
        // two-colour conversion below loses almost nothing.
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g.setFont(font);
        for (int i = 0; i < n; i++) {
            // White glyphs with a black shadow one pixel down and right: readable on any background.
            g.setColor(Color.BLACK);
            g.drawString("" + cs.charAt(i), x[i] + 1, m.getAscent() + 1);
            g.setColor(Color.WHITE);
            g.drawString("" + cs.charAt(i), x[i], m.getAscent());
        }
        Img im = new Img(x[n], lh);
        int white = im.c(0xffffff), black = im.c(0x000000);
        for (int yy = 0; yy < lh; yy++) {
            for (int xx = 0; xx < x[n]; xx++) {
                int p = atlas.getRGB(xx, yy);
                // Pixels with alpha below 128 become transparent; the rest become white if their
                // blue channel is above 128 and black otherwise.
                im.px[yy * x[n] + xx] = (byte) ((p >>> 24) < 128 ? 0 : (p & 255) > 128 ? white : black);
            }
        }
        byte[] png = im.png();
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(o);
        // writeUTF writes a 2-byte length, then the characters in modified UTF-8.
        d.writeUTF(cs.toString());
        d.writeShort(lh);
        // The count includes the newline, which gets the extra rect written after the loop.
        d.writeShort(n + 1);
        for (int i = 0; i < n; i++) {
            shorts(d, x[i], 0, x[i + 1] - x[i], lh);
        }
        shorts(d, 0, 0, 1, lh); // '\n': one blank column of the space glyph
        // The PNG length is written as a short.
        d.writeShort(png.length);
        d.write(png);
        write("res/font.bin", o.toByteArray());
    }

    // ---------------------------------------------------------------- music

    /** Record 1: a 4-bar groove that loops (menus and nights); record 2: the DJ jingle. */
    static byte[] midi(boolean jingle) throws Exception {
        // 96 ticks per quarter note, so an eighth note is 48 ticks and a 4/4 bar is 384.
        Sequence s = new Sequence(Sequence.PPQ, 96);
        Track t = s.createTrack();
        t.add(new MidiEvent(new MetaMessage(0x51, new byte[]{0x07, (byte) 0xa1, 0x20}, 3), 0)); // 120 bpm
        if (jingle) {
            msg(t, ShortMessage.PROGRAM_CHANGE, 0, 80, 0, 0);
            int[] up = {60, 64, 67, 72, 76, 79};
            // A rising run of six notes, 48 ticks apart; the four-note chord and a channel 9 hit
            // follow at tick 288 and are held for 192 and 96 ticks.
            for (int i = 0; i < up.length; i++) {
                note(t, 0, up[i], 48 * i, 48);
            }
            for (int k : new int[]{72, 76, 79, 84}) {
                note(t, 0, k, 288, 192);
            }
            note(t, 9, 49, 288, 96);
        } else {
            msg(t, ShortMessage.PROGRAM_CHANGE, 0, 38, 0, 0);
            msg(t, ShortMessage.PROGRAM_CHANGE, 1, 4, 0, 0);
            // One root per bar. The bass plays eighths an octave below the root, and every fourth
            // eighth jumps up an octave; for root 45 that gives 33, 33, 33, 45 twice per bar.
            int[] roots = {45, 41, 48, 43};
            for (int bar = 0; bar < 4; bar++) {
                int b0 = bar * 384;
                for (int e = 0; e < 8; e++) {
                    // Channel 9 is the General MIDI percussion channel. Note 42 falls on every
                    // eighth, and notes 36 and 38 alternate on the quarters.
                    note(t, 9, 42, b0 + e * 48, 24);
                    note(t, 0, roots[bar] - 12 + (e % 4 == 3 ? 12 : 0), b0 + e * 48, 40);
                }
                for (int q = 0; q < 4; q++) {
                    note(t, 9, q % 2 == 0 ? 36 : 38, b0 + q * 96, 48);
                }
                // The third is 3 semitones above a root of 45 and 4 above any other root. The
                // three chord notes sound an octave above the root at ticks 48 and 240 of each
                // bar, 72 ticks each.
                int third = roots[bar] == 45 ? 3 : 4;
                for (int k : new int[]{0, third, 7}) {
                    note(t, 1, roots[bar] + 12 + k, b0 + 48, 72);
                    note(t, 1, roots[bar] + 12 + k, b0 + 240, 72);
                }
            }
        }
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        // File type 0: the single track is written as it is.
        MidiSystem.write(s, 0, o);
        return o.toByteArray();
    }

    static void msg(Track t, int cmd, int ch, int a, int b, long tick) throws Exception {
        t.add(new MidiEvent(new ShortMessage(cmd, ch, a, b), tick));
    }

    static void note(Track t, int ch, int key, long at, int len) throws Exception {
        // Every note is struck at velocity 90 and released len ticks later.
        msg(t, ShortMessage.NOTE_ON, ch, key, 90, at);
        msg(t, ShortMessage.NOTE_OFF, ch, key, 0, at + len);
    }

    // ---------------------------------------------------------------- levels

    static void readRooms() throws IOException {
        List<String[]> l = lines("zones.txt");
        for (int i = 0; i < l.size(); i++) {
            String[] t = l.get(i);
            if (t[0].equals("cell")) {
                int staff = t.length < 5 ? 0 : t[4].equals("barman") ? 1 : 2;
                cells.put(t[1].charAt(0), new int[]{Integer.parseInt(t[2]), Integer.parseInt(t[3]), staff});
            } else if (t[0].equals("prop")) {
                props.add(t);
                propChars += t[1];
            } else if (t[0].equals("room")) {
                String[] r = new String[9];
                for (int k = 0; k < 9; k++) {
                    String[] u = l.get(i + 1 + k);
                    r[k] = u[u.length - 1];
                }
                rooms.put(t[1], r);
                i += 9;
            }
        }
    }

    /**
     * Reads the tokens from index 3 on as key=value pairs, split at the first '='. A token without
     * '=' throws, and for a repeated key the last value wins.
     */
    static Map<String, String> args(String[] t) {
        Map<String, String> m = new HashMap<>();
        for (int i = 3; i < t.length; i++) {
            m.put(t[i].substring(0, t[i].indexOf('=')), t[i].substring(t[i].indexOf('=') + 1));
        }
        return m;
    }

    /** Guest places (walkable cells) per step 1..6 of a level's rooms. */
    static int[] places(String roomList) {
        int[] n = new int[7];
        for (String name : roomList.split(",")) {
            for (int y = 0; y < 7; y++) {
                for (char ch : rooms.get(name)[2 + y].toCharArray()) {
                    int[] c = cells.get(ch);
                    if (STEP[c[0]] > 0 && (c[1] == 1 || c[1] == 2 || c[1] == 4 || c[1] == 7)) {
                        n[STEP[c[0]]]++;
                    }
                }
            }
        }
        return n;
    }

    static void levels() throws IOException {
        Map<String, byte[]> rows = new HashMap<>();
        List<String[]> levels = new ArrayList<>();
        for (String[] t : lines("levels.txt")) {
            if (t[0].equals("row")) {
                // Rows hold 13 bytes; the values given fill the start and the rest stay 7.
                byte[] r = new byte[13];
                java.util.Arrays.fill(r, (byte) 7);
                for (int i = 2; i < t.length; i++) {
                    r[i - 2] = Byte.parseByte(t[i]);
                }
                rows.put(t[1], r);
            } else {
                levels.add(t);
            }
        }
        // The first global level of each club; for example, club 2 level 1 is global level 9.
        int[] first = {0, 4, 8, 12, 16};
        for (int li = 0; li < levels.size(); li++) {
            String[] t = levels.get(li);
            int club = Integer.parseInt(t[1]), k = Integer.parseInt(t[2]), global = first[club] + k;
            Map<String, String> a = args(t);
            String[] names = a.get("rooms").split(",");
            // Each room is 7x7 and rooms sit side by side, so three rooms give a width of 21 and a
            // size of 147.
            int zones = names.length, w = 7 * zones, size = w * 7;
            byte[] code = new byte[size], tile = new byte[size], top = new byte[w], left = new byte[7];
            ByteArrayOutputStream staff = new ByteArrayOutputStream(), prop = new ByteArrayOutputStream();
            int[] header = new int[5];
            String[] crew = a.get("staff").split(",");
            // header[1..3] come from staff=a,b,c; header[0] counts barman cells and header[4]
            // counts other staff cells.
            for (int i = 0; i < 3; i++) {
                header[i + 1] = Integer.parseInt(crew[i]);
            }
            int nStaff = 0, nProps = 0;
            List<TreeSet<Integer>> cats = new ArrayList<>();
            for (int z = 0; z < zones; z++) {
                String[] room = rooms.get(names[z]);
                TreeSet<Integer> cat = new TreeSet<>();
                for (int y = 0; y < 7; y++) {
                    for (int x = 0; x < 7; x++) {
                        char ch = room[2 + y].charAt(x);
                        int[] c = cells.get(ch);
                        int col = 7 * z + x, i = y * w + col, g = c[0], type = c[1];
                        // For example, group 3 and type 4 give code 40.
                        code[i] = (byte) (g * 12 + type);
                        // Tile frame: two per kind of place, the dark one for spots that are no
                        // guest places.
                        int kind = g == 0 ? 0 : g <= 2 || g == 17 ? 1 : g <= 4 ? 2 : g <= 7 ? 3 : g <= 9 ? 4
                                : g <= 11 ? 5 : g == 12 ? 6 : g == 13 ? 7 : g <= 18 ? 8 : 9;
                        tile[i] = (byte) (2 * kind + (type == 3 || type == 5 || type == 6 || type >= 8 ? 1 : 0));
                        // The TreeSet keeps each room's groups unique and in ascending order.
                        if (g >= 1 && g <= 13 || g == 19 || g == 20) {
                            cat.add(g);
                        }
                        if (c[2] != 0) {
                            header[c[2] == 1 ? 0 : 4]++;
                            // Five bytes per staff member: role byte 0 or 4, a value of 3 or 2,
                            // column, row, and 0.
                            staff.write(new byte[]{(byte) (c[2] == 1 ? 0 : 4), (byte) (c[2] == 1 ? 3 : 2), (byte) col, (byte) y, 0});
                            nStaff++;
                        }
                        if (propChars.indexOf(ch) >= 0) {
                            // Four bytes per prop: prop id, column, row, and 0.
                            prop.write(new byte[]{(byte) propChars.indexOf(ch), (byte) col, (byte) y, 0});
                            nProps++;
                        }
                    }
                    // The top heights come from every room, one per column; the left heights come
                    // only from the first room.
                    top[7 * z + y] = (byte) Character.digit(room[0].charAt(y), 16);
                    if (z == 0) {
                        left[y] = (byte) Character.digit(room[1].charAt(y), 16);
                    }
                }
                cats.add(cat);
            }
            boolean hasNext = a.containsKey("extra");
            int[] counters = new int[6];
            if (hasNext) {
                // Needs a following level line. Each counter is the number of places the next
                // level's rooms add for that step, floored at 0; for example, 4 places for step 2
                // now and 7 next give counters[1] = 3.
                int[] now = places(a.get("rooms")), next = places(args(levels.get(li + 1)).get("rooms"));
                for (int i = 0; i < 6; i++) {
                    counters[i] = Math.max(0, next[i + 1] - now[i + 1]);
                }
            }
            ByteArrayOutputStream o = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(o);
            d.writeInt(0);
            String[] shop = a.get("shop").split(",");
            // The count includes the extra entry written after the shop items.
            d.writeShort(shop.length + 1);
            for (String item : shop) {
                d.writeByte(Integer.parseInt(item.split(":")[0]));
                d.writeShort(s16(item.split(":")[1]));
            }
            // A level that has a next level offers item 7+k at the extra price; otherwise it
            // offers item 12 at price 0.
            d.writeByte(hasNext ? 7 + k : 12);
            d.writeShort(hasNext ? s16(a.get("extra")) : 0);
            for (int c : counters) {
                d.writeByte(c);
            }
            for (int c : header) {
                d.writeByte(c);
            }
            d.writeShort(nStaff);
            d.write(staff.toByteArray());
            // The map width and the height 7, followed by four fixed values.
            d.write(new byte[]{(byte) w, 7, 32, 15, 16, 40});
            d.writeShort(size);
            d.write(tile);
            d.writeShort(0);
            d.writeShort(0);
            d.write(code);
            d.writeShort(zones);
            for (int z = 0; z < zones; z++) {
                d.write(new byte[]{(byte) (7 * z), 0, (byte) (7 * z + 6), 6, 1, 1}); // bounds, then the view centre
            }
            for (TreeSet<Integer> cat : cats) {
                d.writeShort(cat.size());
                for (int g : cat) {
                    d.writeByte(g);
                }
            }
            d.writeShort(w);
            d.write(top);
            d.writeShort(7);
            d.write(left);
            d.writeByte(nProps);
            d.writeShort(nProps * 4);
            d.write(prop.toByteArray());
            // Seven bytes per prop definition; the size and other fields come from q[2] to q[5].
            d.writeShort(props.size() * 7);
            for (int p = 0; p < props.size(); p++) {
                String[] q = props.get(p);
                d.write(new byte[]{1, (byte) (32 * p), 0, (byte) Integer.parseInt(q[2]), (byte) Integer.parseInt(q[3]),
                        (byte) Integer.parseInt(q[4]), (byte) Integer.parseInt(q[5])});
            }
            d.writeByte(0);
            d.writeShort(0);
            d.writeShort(0);
            // The club number in the file name starts at 1; for example, club 0 level 2 is written
            // as Level_1_2-240x320-NORMAL.bin.
            write("Level_" + (club + 1) + "_" + k + "-240x320-NORMAL.bin", o.toByteArray());

            // Guest rows, then the waves: first value, interval, 5 bytes per guest.
            ByteArrayOutputStream seq = new ByteArrayOutputStream(), wave = new ByteArrayOutputStream();
            String[] rowNames = a.get("rows").split(",");
            for (String r : rowNames) {
                // The guest row record is the 13-byte rows named in rows=, joined in the order
                // they are listed.
                seq.write(rows.get(r));
            }
            int guests = Integer.parseInt(a.get("guests")), optional = Integer.parseInt(a.get("optional"));
            String[] kinds = a.get("kinds").split(",");
            // The first value is the number of regular guests. The closing entry (mode 2) is
            // skipped; it ends the list, so every guest's kind gets its sprite (load step 12).
            wave.write(guests - optional);
            wave.write(Integer.parseInt(a.get("interval")));
            // Worked example with guests=5, optional=2, every=10: the modes are 0,0,0,1,1,2 and
            // the times 0,10,20,30,40,40, because the closing entry reuses the last guest's time.
            // Kinds repeat through the list, and the last byte is the number of rows.
            for (int i = 0; i <= guests; i++) {
                wave.write(new byte[]{(byte) (i == guests ? 2 : i >= guests - optional ? 1 : 0),
                        (byte) (Math.min(i, guests - 1) * Integer.parseInt(a.get("every"))),
                        Byte.parseByte(kinds[i % kinds.length]), 1, (byte) rowNames.length});
            }
            // The guest rows and the waves of a club go to pack 15 + club.
            put(15 + club, SEQ[global], seq.toByteArray());
            put(15 + club, WAVE[global], wave.toByteArray());
        }
    }

    /**
     * Rejects values above 32767 so that writeShort cannot turn them negative; negative inputs
     * pass through unchanged.
     */
    static int s16(String v) {
        int n = Integer.parseInt(v);
        if (n > 32767) {
            throw new IllegalArgumentException("price above 32767: " + v);
        }
        return n;
    }
}
