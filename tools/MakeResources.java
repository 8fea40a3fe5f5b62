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
            for (int c = 0x21; c <= 0xFF; c++) {
                r[11 + c - 0x21] = (byte) (c - 0x21);
                r[457 + c - 0x21] = (byte) Math.min(GLYPH_W, fm.charWidth((char) c) + 1);
            }
            d.writeShort(r.length);
            d.write(r);
        }
        byte[] sys = {0, 0x48, 0, 14, 11};   // proportional, plain, small; line height 14, ascent 11
        d.writeShort(sys.length);
        d.write(sys);
        writeFile("fonts", b.toByteArray());
    }

    static BufferedImage glyphSheet(int style, Color color) {
        int rows = (0xFF - 0x21 + GLYPH_COLS) / GLYPH_COLS;
        BufferedImage img = new BufferedImage(GLYPH_COLS * GLYPH_W, rows * GLYPH_H, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setFont(new Font(Font.SANS_SERIF, style, 10));
        g.setColor(color);
        int ascent = g.getFontMetrics().getAscent();
        for (int c = 0x21; c <= 0xFF; c++) {
            int i = c - 0x21;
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

    static boolean procedural(int id) {
        return id == 11 || id == 12 || id == 16 || (id >= 59 && id <= 65);
    }

    /** /outfits: 73 descriptors; frame 0 is a blank sheet every image is cut from, frames 1 and 2 the glyph sheets. */
    static void writeImages() throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.write(new byte[3]);
        d.writeShort(73);
        for (int id = 0; id < 73; id++) {
            int[] wh = cell(id);
            d.writeShort(id);
            d.writeShort(7);
            d.write(new byte[] {0, 1, 0, 0, (byte) wh[0], (byte) wh[1], 0});
            if (procedural(id)) {
                d.writeShort(0);
            } else {
                d.writeShort(1);
                d.writeShort(id == 3 ? 1 : id == 4 ? 2 : 0);
            }
        }
        d.writeShort(0);            // no palettes
        d.writeShort(3);            // frame headers: palette, transform, group
        for (int f = 0; f < 3; f++) {
            d.writeShort(0);
            d.writeByte(0);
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
        };
        for (byte[] p : blocks) {
            d.writeByte(0);         // raw PNG block
            d.writeShort(p.length);
            d.write(p);
        }
        writeFile("images", b.toByteArray());
    }

    /** A standard MIDI file (format 0) playing the given notes, a quarter note each. */
    static byte[] midi(int... notes) throws IOException {
        ByteArrayOutputStream t = new ByteArrayOutputStream();
        t.write(new byte[] {0, (byte) 0xC0, 0});                 // program: piano
        for (int n : notes) {
            t.write(new byte[] {0, (byte) 0x90, (byte) n, 80});
            t.write(new byte[] {(byte) 0x83, 0x60, (byte) 0x80, (byte) n, 0});
        }
        t.write(new byte[] {0, (byte) 0xFF, 0x2F, 0});
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.writeBytes("MThd");
        d.writeInt(6);
        d.writeShort(0);
        d.writeShort(1);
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
}
