import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import javax.imageio.ImageIO;

/**
 * Writes the game's data files into src/main/resources (the binaries are committed; this is their source).
 * Run: java tools/MakeResources.java src/main/resources
 * Layouts: big-endian, as read by Main's DataInputStream loaders. Art is blank placeholder; only the
 * bitmap font glyphs are drawn, from the JVM's default font.
 */
public class MakeResources {
    static File dir;

    public static void main(String[] args) throws Exception {
        // Defaults to src/main/resources when no directory is given; mkdirs creates the directory
        // if it is missing.
        dir = new File(args.length > 0 ? args[0] : "src/main/resources");
        dir.mkdirs();
        Tables.write();
        Strings.write();
        writeFonts();
        writeImages();
        writeAudio();
        writeFile("logo.png", png(new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB)));
        writeFile("logo.png2", png(new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB)));
        Levels.write();
        Strings.writeCheck();
    }

    static void writeFile(String name, byte[] data) throws IOException {
        try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
            out.write(data);
        }
    }

    static byte[] png(BufferedImage img) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        ImageIO.write(img, "png", b);
        return b.toByteArray();
    }

    /** Bitmap fonts 0 and 1 draw glyph images 3 and 4; font 2 is the system font. */
    static final int GLYPH_W = 8, GLYPH_H = 11, GLYPH_COLS = 16;

    static void writeFonts() throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.write(new byte[3]);
        d.writeByte(3);
        for (int f = 0; f < 2; f++) {
            byte[] r = new byte[680];
            r[0] = 1;                 // bitmap font
            r[1] = (byte) GLYPH_W;    // pitch
            r[2] = 4;                 // space width
            r[3] = 0;                 // top padding
            r[4] = 1;                 // bottom padding
            r[5] = 0;                 // baseline offset
            r[7] = (byte) (3 + f);    // glyph image
            r[10] = 1;                // per-character widths
            Font font = new Font(Font.SANS_SERIF, f == 0 ? Font.PLAIN : Font.BOLD, 10);
            java.awt.FontMetrics fm = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics().getFontMetrics(font);
            // 223 characters, 0x21..0xFF. The glyph-index table fills bytes 11..233 and the widths
            // fill 457..679, ending the 680-byte record. Bytes 234..456 stay zero.
            for (int c = 0x21; c <= 0xFF; c++) {
                r[11 + c - 0x21] = (byte) (c - 0x21);
                // One pixel of spacing is added and the result is capped at the 8-pixel cell: a
                // glyph measuring 5 gives 6, one measuring 10 gives 8.
                r[457 + c - 0x21] = (byte) Math.min(GLYPH_W, fm.charWidth((char) c) + 1);
            }
            // Each record is length-prefixed, so 680 is written before it.
            d.writeShort(r.length);
            d.write(r);
        }
        byte[] sys = {0, 0x48, 0, 14, 11};   // proportional, plain, small; line height 14, ascent 11
        d.writeShort(sys.length);
        d.write(sys);
        writeFile("fonts", b.toByteArray());
    }

    static BufferedImage glyphSheet(int style, Color color) {
        // Ceiling of 223 glyphs over 16 columns: (222 + 16) / 16 = 14 rows, a 128x154 sheet. Glyph
        // i sits at column i % 16 and row i / 16, the same index the font record stores for its
        // character.
        int rows = (0xFF - 0x21 + GLYPH_COLS) / GLYPH_COLS;
        BufferedImage img = new BufferedImage(GLYPH_COLS * GLYPH_W, rows * GLYPH_H, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setFont(new Font(Font.SANS_SERIF, style, 10));
        g.setColor(color);
        int ascent = g.getFontMetrics().getAscent();
        for (int c = 0x21; c <= 0xFF; c++) {
            int i = c - 0x21;
            // The clip keeps a glyph wider than 8 pixels out of the next cell. The baseline is
            // capped at 9, so at least 2 rows stay below it.
            g.setClip((i % GLYPH_COLS) * GLYPH_W, (i / GLYPH_COLS) * GLYPH_H, GLYPH_W, GLYPH_H);
            g.drawString(String.valueOf((char) c), (i % GLYPH_COLS) * GLYPH_W, (i / GLYPH_COLS) * GLYPH_H + Math.min(ascent, GLYPH_H - 2));
        }
        return img;
    }

    /** Cell sizes of the image ids the drawing code uses (notes: resources.md section 10); others 16x16. */
    static int[] cell(int id) {
        switch (id) {
            case 0: case 1: case 2: return new int[] {8, 8};
            case 3: case 4: return new int[] {GLYPH_W, GLYPH_H};
            case 12: return new int[] {22, 22};
            case 28: case 51: case 52: return new int[] {14, 14};
            case 29: return new int[] {32, 32};
            case 32: return new int[] {24, 24};
            case 43: return new int[] {26, 26};
            case 63: case 64: return new int[] {64, 16};
            case 66: return new int[] {44, 11};
            case 67: return new int[] {42, 11};
            case 68: return new int[] {156, 63};
            case 69: return new int[] {139, 139};
            case 70: return new int[] {176, 40};
            case 71: case 72: return new int[] {40, 40};
            default: return new int[] {16, 16};
        }
    }

    /** Actors, objects and effects: a flat grey box, so that they can be seen moving. */
    static boolean sprite(int id) {
        return (id >= 13 && id <= 15) || (id >= 27 && id <= 35) || (id >= 41 && id <= 54) || (id >= 56 && id <= 58);
    }

    static BufferedImage flat(Color color) {
        // The same 176x206 size as the blank sheet in block 0.
        BufferedImage img = new BufferedImage(176, 206, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setColor(color);
        g.fillRect(0, 0, 176, 206);
        return img;
    }

    static boolean procedural(int id) {
        return id == 11 || id == 12 || id == 16 || (id >= 59 && id <= 65);
    }

    /** /outfits: the image descriptors; frame 0 is a blank sheet most images are cut from, frames 1 and 2 the glyph sheets, frame 3 a flat sheet for the sprites. */
    static void writeImages() throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.write(new byte[3]);
        // Descriptor count: 73 ids less the 13 skipped below (18..26 and 36..39). Change both
        // together.
        d.writeShort(73 - 13);
        for (int id = 0; id < 73; id++) {
            if ((id >= 18 && id <= 26) || (id >= 36 && id <= 39)) {
                continue;       // terrain pieces and power icons: the code draws coloured cells and circles without them
            }
            int[] wh = cell(id);
            d.writeShort(id);
            d.writeShort(7);
            d.write(new byte[] {0, 1, 0, 0, (byte) wh[0], (byte) wh[1], 0});
            if (procedural(id)) {
                d.writeShort(0);
            } else {
                d.writeShort(1);
                // Frames 1 and 2 are the glyph sheets for images 3 and 4, frame 3 is the grey
                // sheet for sprites, and frame 0 is the blank sheet for the rest.
                d.writeShort(id == 3 ? 1 : id == 4 ? 2 : sprite(id) ? 3 : 0);
            }
        }
        d.writeShort(0);            // no palettes
        d.writeShort(4);            // frame headers: palette, transform, group
        for (int f = 0; f < 4; f++) {
            d.writeShort(0);
            d.writeByte(0);
            // Frame f takes block f of /images, in the order the blocks are written below.
            d.writeShort(f);
        }
        writeFile("outfits", b.toByteArray());

        b = new ByteArrayOutputStream();
        d = new DataOutputStream(b);
        d.write(new byte[5]);
        byte[][] blocks = {
            png(new BufferedImage(176, 206, BufferedImage.TYPE_INT_ARGB)),
            png(glyphSheet(Font.PLAIN, new Color(0xFFEEDD))),
            png(glyphSheet(Font.BOLD, new Color(0xFFCC66))),
            png(flat(new Color(0x999999))),
        };
        for (byte[] p : blocks) {
            d.writeByte(0);         // raw PNG block
            // The block length is a short, so each PNG must stay under 65536 bytes.
            d.writeShort(p.length);
            d.write(p);
        }
        writeFile("images", b.toByteArray());
    }

    /** A standard MIDI file (format 0) playing the given notes, a quarter note each. */
    static byte[] midi(int... notes) throws IOException {
        ByteArrayOutputStream t = new ByteArrayOutputStream();
        // Delta 0, then a program change on channel 0 to program 0.
        t.write(new byte[] {0, (byte) 0xC0, 0});                 // program: piano
        for (int n : notes) {
            t.write(new byte[] {0, (byte) 0x90, (byte) n, 80});
            // 0x83 0x60 is a MIDI variable-length delta, (3 << 7) + 0x60 = 480 ticks, one quarter
            // note at the division written below. The note-off has velocity 0.
            t.write(new byte[] {(byte) 0x83, 0x60, (byte) 0x80, (byte) n, 0});
        }
        t.write(new byte[] {0, (byte) 0xFF, 0x2F, 0});
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.writeBytes("MThd");
        d.writeInt(6);
        d.writeShort(0);
        d.writeShort(1);
        // Format 0, one track, 480 ticks per quarter note.
        d.writeShort(480);
        d.writeBytes("MTrk");
        d.writeInt(t.size());
        t.writeTo(d);
        return b.toByteArray();
    }

    /** /audio: 16 sounds; 0 is the looping music, the others short effects sharing their own data. */
    static void writeAudio() throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.write(new byte[3]);
        d.writeByte(16);
        for (int s = 0; s < 16; s++) {
            // Even ids up to 10 get the music flag and four rising notes; the rest get a single
            // note. The highest note is 72 + 15 = 87, within MIDI's 0..127.
            boolean music = s % 2 == 0 && s <= 10;
            d.writeBoolean(true);
            d.writeBoolean(music);
            d.writeByte(music ? 1 : 0);
            byte[] m = music ? midi(60 + s, 64 + s, 67 + s, 72 + s) : midi(72 + s);
            d.writeByte(-1);
            d.writeShort(m.length);
            d.write(m);
        }
        writeFile("audio", b.toByteArray());
    }

    /** /en: the strings, from tools/en.txt (one "id text" line each, ids 0..88 ascending), and /$check. */
    static class Strings {
        static String[] text = new String[89];

        static void write() throws IOException {
            // The path is relative to the working directory, so the tool must run from the project
            // root whatever output directory is given.
            for (String line : java.nio.file.Files.readAllLines(new File("tools/en.txt").toPath(), java.nio.charset.StandardCharsets.UTF_8)) {
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                int sp = line.indexOf(' ');
                // The text starts after the first space. A line without a space, or an id outside
                // 0..88, throws. A repeated id keeps the later line.
                text[Integer.parseInt(line.substring(0, sp))] = line.substring(sp + 1);
            }
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(b);
            d.write(new byte[3]);
            d.writeShort(89);
            for (int id = 0; id < 89; id++) {
                ByteArrayOutputStream u = new ByteArrayOutputStream();
                // Every id 0..88 needs a line: a missing one leaves null, and writeUTF throws on
                // null. writeUTF writes a 2-byte length and then modified UTF-8, so u.size()
                // includes those 2 bytes, and a text over 65535 encoded bytes throws.
                new DataOutputStream(u).writeUTF(text[id]);
                d.writeShort(id);
                d.writeShort(u.size());
                u.writeTo(d);
            }
            writeFile("en", b.toByteArray());
        }

        /** Strings drawn in a fixed width: id, maximum width, font, wrapped (widths are the draw rects' in Main). */
        static final int[][] CHECK = checks(
            // soft-key labels 26+slot of the slots the tables use (showPlayerStats: 83 wide, font 0)
            new int[] {26, 27, 28, 29, 30, 32, 33, 34, 35, 36, 37, 38, 39, 40}, 83, 0, 0,
            // list entries (drawEntry: 129 wide, font 0): main menu, the sound entry's parts, help topics
            new int[] {42, 43, 44, 45, 46, 47, 48, 0, 1, 2, 20, 21, 22, 23, 24}, 129, 0, 0,
            // title of the About page (topic titles 20..24 are checked as list entries above: 156 wide, font 0)
            new int[] {25}, 156, 0, 0,
            // titles of the two-choice pages (drawMessage: 176 wide, font 0)
            new int[] {6, 7, 8, 9, 10}, 176, 0, 0,
            // loading and saving labels and level names (showLabel: 124 wide, font 1)
            new int[] {11, 12, 13, 87, 88}, 124, 1, 0,
            // texts of the two-choice pages (scroller 2: 154 wide, font 1)
            new int[] {14, 15, 16, 17, 18}, 154, 1, 1,
            // help and About pages (scroller 3: 154 wide; body font 1, headings in the system font, which the check cannot measure)
            new int[] {50, 51, 52, 53, 54, 55}, 154, 1, 1,
            // messages and the ending text (scroller 1: 143 wide, font 1)
            range(56, 85), 143, 1, 1,
            // credits (scroller 0: 150 wide, font 1)
            new int[] {86}, 150, 1, 1);

        static int[] range(int from, int to) {
            int[] r = new int[to - from + 1];
            for (int i = 0; i < r.length; i++) {
                r[i] = from + i;
            }
            return r;
        }

        /** Groups of ids, each followed by its width, font and wrap flag. */
        static int[][] checks(Object... groups) {
            java.util.List<int[]> all = new java.util.ArrayList<>();
            // Groups come in fours: ids, width, font and wrap flag. A group short of a value
            // shifts the rest and throws on a cast or an index.
            for (int g = 0; g < groups.length; g += 4) {
                for (int id : (int[]) groups[g]) {
                    all.add(new int[] {id, (Integer) groups[g + 1], (Integer) groups[g + 2], (Integer) groups[g + 3]});
                }
            }
            return all.toArray(new int[0][]);
        }

        static void writeCheck() throws IOException {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(b);
            for (int[] c : CHECK) {
                d.writeShort(c[0]);
                // The width goes in one byte. 176, the widest, is stored as 0xB0 and reads back as
                // 176 only when read unsigned.
                d.writeByte(c[1]);
                d.writeByte(c[2]);
                d.writeBoolean(c[3] != 0);
            }
            // No count is written; the short -1 ends the list.
            d.writeShort(-1);
            writeFile("$check", b.toByteArray());
        }
    }

    /** /tables: the screen machine (tables 0..4), the load masks (5..7) and the rules (8..10). */
    static class Tables {
        static DataOutputStream d;

        /** Writes one table: column widths in bytes, then the rows. */
        static void table(int[] widths, int[][] rows) throws IOException {
            d.writeByte(widths.length);
            for (int w : widths) {
                d.writeByte(w);
            }
            d.writeShort(rows.length);
            for (int[] row : rows) {
                for (int c = 0; c < widths.length; c++) {
                    // Columns a row leaves out are written as 0. Values keep only their low
                    // width*8 bits, big-endian: 480 in a 2-byte column is 0x01 0xE0, and -1 in a
                    // 4-byte column is FF FF FF FF.
                    int v = c < row.length ? row[c] : 0;
                    for (int k = widths[c] - 1; k >= 0; k--) {
                        d.writeByte(v >> (8 * k));
                    }
                }
            }
        }

        static int[][] rows(int count, int[][] given) {
            int[][] all = new int[count][];
            for (int i = 0; i < count; i++) {
                all[i] = new int[] {};
            }
            for (int[] g : given) {
                // The first element is the row index and is dropped. Unlisted rows stay empty, so
                // they are written all zero. A repeated index keeps the later row, and an index of
                // count or more throws.
                all[g[0]] = java.util.Arrays.copyOfRange(g, 1, g.length);
            }
            return all;
        }

        static int[][] fill(int count, int value) {
            int[][] all = new int[count][];
            for (int i = 0; i < count; i++) {
                all[i] = new int[] {value};
            }
            return all;
        }

        /** Screens: id, one-shot action, one-shot command, timeout ms, always repaint, kind (1 text, 2 list),
         *  action on enter, per frame, on leave, text scroller slot, text id (0 = computed). */
        static final int[][] SCREENS = {
            {1, 0, 0, 0, 0, 0, 26, 18, 0, 0, 0},      // main menu
            {9, 0, 0, 0, 0, 1, 0, 0, 0, 2, 0},        // leave the game?
            {10, 0, 0, 0, 0, 1, 0, 0, 0, 2, 0},       // sound on?
            {11, 0, 0, 0, 0, 2, 0, 0, 0, 0, 0},       // help topics
            {12, 0, 0, 0, 1, 1, 0, 0, 0, 3, 0},       // about
            {14, 0, 0, 0, 1, 1, 0, 0, 0, 3, 0},       // help topic page
            {17, 0, 0, 0, 1, 0, 9, 4, 0, 0, 0},       // loading, new game
            {18, 0, 0, 0, 0, 1, 0, 0, 0, 2, 0},       // continue after death?
            {19, 0, 0, 0, 1, 0, 13, 14, 0, 0, 0},     // saving
            {21, 0, 0, 0, 1, 0, 2, 3, 0, 0, 0},       // level loading
            {23, 0, 0, 480, 1, 0, 28, 0, 0, 0, 0},    // blinds open onto the game
            {24, 0, 0, 0, 1, 0, 0, 8, 0, 0, 0},       // play
            {25, 0, 0, 240, 1, 0, 0, 0, 0, 0, 0},     // power picker opens
            {26, 0, 0, 0, 1, 0, 0, 20, 0, 0, 0},      // power picker
            {27, 0, 0, 240, 1, 0, 0, 0, 0, 0, 0},     // message box opens
            {28, 0, 0, 0, 1, 1, 0, 0, 0, 1, 0},       // message box
            {30, 0, 0, 480, 1, 0, 0, 0, 0, 0, 0},     // blinds close after death
            {31, 0, 0, 1500, 1, 0, 0, 33, 0, 0, 0},   // death view
            {32, 0, 0, 480, 1, 0, 0, 0, 0, 0, 0},     // blinds close on a level change
            {38, 0, 0, 0, 0, 1, 0, 0, 0, 2, 0},       // new game over a save?
            {39, 0, 0, 0, 0, 1, 0, 0, 0, 2, 0},       // quit?
            {40, 0, 0, 0, 1, 0, 29, 7, 0, 0, 0},      // start: menu resources and the save record
            {42, 0, 0, 0, 1, 0, 9, 5, 0, 0, 0},       // loading, continue
            {47, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0},       // credits
            {49, 0, 0, 480, 1, 0, 34, 0, 0, 0, 0},    // ending 1
            {50, 0, 0, 3000, 1, 0, 30, 0, 0, 0, 0},   // ending 2
            {51, 0, 0, 0, 1, 1, 0, 0, 0, 1, 0},       // ending 3
            {52, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},       // ending 4
            {53, 0, 0, 0, 0, 0, 13, 14, 0, 0, 0},     // exit: writes the record
        };

        /** Command slots: id, kind (0 left soft, 1 right soft, 2 list entry, 3 right fallback, 4 clear, 5 FIRE). */
        static final int[][] SLOTS = {
            {0, 5}, {1, 5}, {2, 1}, {3, 5}, {4, 1}, {6, 1}, {7, 1}, {8, 5}, {9, 1}, {10, 0}, {11, 1},
            {12, 5}, {13, 1}, {14, 1}, {15, 4}, {16, 2}, {17, 2}, {18, 2}, {19, 2}, {20, 2}, {21, 2}, {23, 2},
        };

        /** Scripts 54..63: their first line; lines: target, condition, action. */
        static final int[][] SCRIPTS = {{0}, {2}, {3}, {4}, {5}, {6}, {7}, {8}, {10}, {12}};
        static final int[][] LINES = {
            {38, 6, 0}, {55, 0, 23},   // 54 new game: ask first over a save
            {17, 0, 1},                // 55 new game, then loading
            {0, 0, 25},                // 56 continue: restore the save, its level (command 31)
            {21, 0, 24},               // 57 continue after death
            {1, 0, 19},                // 58 leave play for the menu
            {60, 0, 13},               // 59 level change: save
            {19, 0, 15},               // 60
            {49, 5, 17}, {24, 0, 17},  // 61 message OK: the ending once won, else play
            {10, 10, 0}, {1, 0, 0},    // 62 start: ask for sound when never chosen
            {-3, 0, 16},               // 63 after a sound toggle
        };

        /** Transitions: screen, command, target, action, condition. */
        static final int[][] MOVES = {
            {0, 26, 40, 0, 0}, {40, 30, 62, 0, 0},
            {10, 1, 1, 12, 0}, {10, 2, 1, 11, 0}, {10, 15, 1, 0, 0},
            {1, 3, -2, 0, 0}, {1, 9, 39, 0, 0}, {1, 16, 56, 27, 6}, {1, 17, 54, 0, 0}, {1, 18, 11, 0, 0},
            {1, 19, 12, 0, 0}, {1, 20, 47, 0, 0}, {1, 21, 39, 0, 0}, {1, 23, 63, 11, 0}, {1, 31, 42, 0, 0},
            {11, 3, 14, 0, 0}, {11, 6, -4, 0, 0}, {11, 15, -4, 0, 0},
            {14, 7, -4, 0, 0}, {14, 15, -4, 0, 0}, {12, 7, -4, 0, 0}, {12, 15, -4, 0, 0},
            {47, 0, -4, 0, 0}, {47, 11, -4, 0, 0},
            {38, 1, 55, 23, 0}, {38, 2, -4, 0, 0}, {38, 15, -4, 0, 0},
            {17, 30, 21, 0, 0}, {42, 30, 21, 0, 0}, {21, 30, 23, 0, 0}, {23, 24, 24, 0, 0},
            {24, 10, 9, 0, 13}, {24, 13, -3, 32, 11}, {24, 14, -3, 31, 14},
            {24, 29, 27, 0, 0}, {27, 24, 28, 0, 0}, {28, 0, 61, 0, 0},
            {24, 32, 25, 0, 0}, {25, 24, 26, 0, 0}, {26, 3, 24, 21, 0}, {26, 4, 24, 22, 0}, {26, 15, 24, 22, 0},
            {24, 28, 31, 0, 0}, {31, 24, 30, 0, 0}, {30, 24, 18, 0, 0},
            {18, 1, 57, 27, 0}, {18, 2, 58, 34, 0},
            {24, 31, 32, 0, 0}, {32, 24, 59, 27, 0}, {19, 30, 21, 0, 0},
            {9, 1, 58, 34, 0}, {9, 2, -4, 0, 0}, {9, 15, -4, 0, 0},
            {49, 24, 50, 0, 0}, {50, 24, 51, 0, 0}, {51, 0, 52, 0, 0}, {52, 8, 58, 34, 0},
            {39, 1, 53, 16, 0}, {39, 2, -4, 0, 0}, {53, 30, 0, 10, 0},
        };

        static void write() throws IOException {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            d = new DataOutputStream(b);
            d.write(new byte[3]);
            // Eleven tables, written in the numbering given above: screen machine 0..4, masks
            // 5..7, rules 8..10.
            d.writeByte(11);
            // SCREENS rows lose their id to the row index, leaving 10 columns. The timeout is the
            // one 2-byte column, so it can go up to 65535 ms.
            table(new int[] {1, 1, 2, 1, 1, 1, 1, 1, 1, 1}, rows(54, SCREENS));
            table(new int[] {1}, rows(64, SLOTS));
            // Written without an index column, so script 54 + i is row i.
            table(new int[] {1}, SCRIPTS);
            table(new int[] {1, 1, 1}, LINES);
            table(new int[] {1, 1, 1, 1, 1}, MOVES);
            // 89, 73 and 16 rows: one per string, per image id 0..72 and per sound. Keep them
            // equal to those counts if the counts change.
            table(new int[] {4}, fill(89, -1));
            table(new int[] {4}, fill(73, -1));
            table(new int[] {4}, fill(16, -1));
            table(new int[] {1, 1, 1, 1, 1}, TERRAIN);
            table(new int[] {1, 1, 2, 1, 1}, UNITS);
            table(new int[] {2}, EFFECTS);
            writeFile("tables", b.toByteArray());
        }
    }

    /** Terrain codes 0..65: height, percent added to the height, placeholder colour, frame of image 17 per variant. */
    static final int[][] TERRAIN = terrain();

    static int[][] terrain() {
        int[][] t = new int[66][];
        for (int c = 0; c < 66; c++) {
            // Codes not listed in kinds keep height 0, percent 0, colour 0 and frames -1.
            t[c] = new int[] {0, 0, 0, -1, -1, -1};
        }
        int[][] kinds = {    // codes, height, percent, colour
            {0, 0, 0, 0}, {1, 0, 0, 10}, {2, 0, 0, 10}, {15, 0, 0, 10}, {17, 0, 0, 10}, {20, 0, 0, 10}, {31, 0, 0, 10},
            {3, 0, 0, 13}, {4, 1, 0, 8}, {18, 1, 0, 8}, {21, 1, 0, 8}, {32, 1, 0, 8},
            {5, 2, 0, 12}, {9, 2, 0, 12}, {16, 2, 0, 12}, {19, 2, 0, 12}, {22, 2, 0, 12}, {33, 2, 0, 12},
            {6, 0, 25, 5}, {7, 1, 25, 5}, {8, 2, 25, 5}, {10, 1, 0, 11}, {11, 2, 0, 11},
            {12, 0, 0, 1}, {13, 1, 0, 1}, {14, 2, 0, 1}, {23, 1, 90, 14}, {24, 2, 90, 14},
            {25, 0, 90, 7}, {26, 1, 90, 7}, {27, 2, 90, 7}, {28, 0, 0, 1}, {29, 1, 0, 1}, {30, 2, 0, 1},
            {34, 0, 0, 4}, {35, 1, 0, 4}, {36, 2, 0, 4}, {37, 0, 0, 6}, {38, 1, 0, 6}, {39, 2, 0, 6},
        };
        for (int[] k : kinds) {
            t[k[0]][0] = k[1];
            t[k[0]][1] = k[2];
            t[k[0]][2] = k[3];
        }
        return t;
    }

    /** Unit subtypes 0..8: width, height, speed %, first state, animation tick ms. */
    static final int[][] UNITS = {
        {10, 10, 250, 1, 100},   // hero
        {14, 14, 150, 19, 100},  // boss snake
        {12, 10, 120, 40, 120},  // monster of crystal 10
        {12, 10, 150, 40, 120},  // monster of crystal 15
        {12, 12, 0, 0, 0},       // relic 55
        {12, 12, 0, 0, 0},       // relic 5, lock
        {12, 12, 0, 0, 0},       // sign
        {16, 16, 0, 0, 150},     // pad marker
        {14, 14, 150, 19, 100},  // snake
    };

    /** Effect subtypes 0..21: lifetime in ms, 0 = never expires. */
    static final int[][] EFFECTS = {
        {500}, {500}, {1500}, {0}, {300}, {300}, {400}, {400}, {300}, {250}, {1200},
        {1200}, {1200}, {1200}, {1200}, {1000}, {0}, {600}, {800}, {1200}, {0}, {1500},
    };

    /** /levels: the header, then the hub (level 0) and levels 1 and 2, the last the final level. */
    static class Levels {
        /** Map characters and their terrain and object codes. */
        static final String CHARS = "#.,:=~/\\^oOXSRcABHMEefstnghj*+x$rQWbk%&@LT9";
        static final int[] TERRAIN_CODE = {0, 1, 2, 4, 5, 6, 10, 11, 37, 26, 27, 1, 1, 1, 1, 4, 4, 1, 1, 1, 6, 37, 1, 1, 1, 1, 4, 5, 1, 4, 5, 1, 1, 23, 24, 1, 4, 1, 6, 4, 1, 1, 29};
        static final int[] OBJECT_CODE = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 37, 14, 38, 39, 7, 22, 16, 49, 50, 23, 27, 28, 11, 12, 13, 21, 21, 21, 5, 55, 33, 35, 6, 6, 10, 15, 47, 8, 56, 9};

        static final String[] HUB = {
            "##########",
            "#::::::::#",
            "#:A::::B:#",
            "#::::/:::#",
            "#....,...#",
            "#.s..S..H#",
            "#~~......#",
            "#~e..c...#",
            "#~~..g.#M#",
            "##########",
        };
        static final String[] LEVEL1 = {
            ".###############",
            ".###############",
            ".=j==x==########",
            ".===\\===########",
            ".::::::::O:h####",
            ".::::::::#######",
            ".:::/:::::kX:+##",
            "......,,,...o*##",
            ".R.c...Q..~~~#.#",
            "..S..%....~&~b..",
            "..H...g...~~..t$",
            "#######.E.######",
        };
        static final String[] LEVEL2 = {
            ".#################",
            ".#################",
            ".##:W:#..........#",
            ".Rn:::#..........#",
            "..S@k:#..........#",
            "...:::#.....L....#",
            "..../.#..........#",
            "......T..........#",
            "..c...#..........#",
            "....g.#..........#",
            "......############",
            ".........^*.r9.g.#",
            ".........f.*.9...#",
            ".E.###############",
        };

        static byte[] level(int[] rules, String[] rows) {
            int w = rows[0].length(), h = rows.length;
            // Layout: rule bytes, width, height, then the terrain layer and then the object layer,
            // each row by row. LEVEL1 is 16x12, so 5 + 2 + 2 * 192 = 391 bytes. Every row must be
            // as long as the first, and the width and height each go in one byte.
            byte[] b = new byte[rules.length + 2 + 2 * w * h];
            int p = 0;
            for (int r : rules) {
                b[p++] = (byte) r;
            }
            b[p++] = (byte) w;
            b[p++] = (byte) h;
            for (int layer = 0; layer < 2; layer++) {
                for (String row : rows) {
                    for (char ch : row.toCharArray()) {
                        // CHARS, TERRAIN_CODE and OBJECT_CODE are parallel, 43 entries each; 'S',
                        // for example, gives terrain 1 and object 1. A character missing from
                        // CHARS gives index -1 and throws.
                        b[p++] = (byte) (layer == 0 ? TERRAIN_CODE : OBJECT_CODE)[CHARS.indexOf(ch)];
                    }
                }
            }
            return b;
        }

        static void write() throws IOException {
            // The one required relic is why message 81 shows in WorldTest after a single relic.
            byte[][] entries = {
                {3, 1, 2, 8, 2, -1, 0, 1},   // levels, relics for the final level, worlds, crystals per world, world per level
                level(new int[] {1, 2, -1, -1, -1, -1, -1, -1, -1}, HUB),   // hub pads 0, 1 lead to levels 1, 2
                level(new int[] {2, -1, -1, -1, -1}, LEVEL1),               // exit 0 leads to level 2
                level(new int[] {1, -1, -1, -1, -1}, LEVEL2),               // exit 0 leads to level 1
            };
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(b);
            for (byte[] e : entries) {
                d.writeShort(e.length);
                d.write(e);
            }
            // A zero length ends the list of entries.
            d.writeShort(0);
            writeFile("levels", b.toByteArray());
        }
    }
}
