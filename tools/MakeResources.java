/*
 * Generates placeholder resources and writes each to a file under OUT. main runs the writers one
 * after another. writeSheets builds the menu and scene Sheets, saves each with its palettes and
 * PNGs as a separate file, and joins every block, the fight sheets included, into anim.bin.
 * writeStrings and writeFont produce glyph indices and the matching glyph images, writePack packs
 * the tiles and silent MIDI tunes, and Fights.write adds the state tables. A Sheet collects
 * frames, boxes, actions and shared images, and block() turns them into bytes.
 */
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Writes the game's placeholder resources into src/main/resources: flat single-colour images,
 * silent MIDI tunes, blank glyphs and the sheets' animation tables. Run from the project's root:
 * java tools/MakeResources.java
 */
public class MakeResources {
    /**
     * A relative path, resolved against the working directory, which is why the tool must run from
     * the project root.
     */
    static final String OUT = "src/main/resources/";
    // palette 0 and the second colour set that prepare(1, n) swaps in
    static final int[] COLORS = {0xff3060c0, 0xffc04030, 0xff40a050, 0xffd0b030, 0xff8050b0, 0xff30a0a0, 0xff606060, 0xffe0e0e0};
    /**
     * writeSheetFile writes COLORS.length once as the count for both sets, so SECOND must keep the
     * same length of eight.
     */
    static final int[] SECOND = {0xffc06030, 0xff3040c0, 0xffa04050, 0xff30b0d0, 0xff50b080, 0xffa03030, 0xff909090, 0xff202020};

    public static void main(String[] args) throws IOException {
        // Each call writes whole files and replaces what an earlier run left.
        writeSheets();
        writeStrings();
        writeFont();
        writePack("TILESET1.pak", tiles());
        writePack("BGM.pak", tunes(8));
        writePack("SFX.pak", tunes(11));
        // Single-colour PNGs saved under names without an extension.
        write("Load", png(240, 8, 0xff606060));
        write("LoadL", png(17, 4, 0xffd0b030));
        write("exit", png(240, 320, 0xff202040));
        Fights.write();
    }

    // One animation id with its frames, each frame a list of placed images.
    static class Sheet {
        int id;
        /**
         * Five shorts per action: first frame, frame count, ticks and two zeros.
         */
        List<int[]> actions = new ArrayList<>();
        /**
         * Per frame, the placed parts as [image index, dx, dy, 0].
         */
        List<List<int[]>> frames = new ArrayList<>();
        /**
         * One 12-value box array per frame; every method that adds a frame also adds its boxes, so
         * this list stays as long as frames.
         */
        List<short[]> boxes = new ArrayList<>();
        /**
         * Distinct (w, h, ARGB colour) triples; a part refers to one by its index here.
         */
        List<int[]> images = new ArrayList<>();

        Sheet(int id) {
            this.id = id;
        }

        // Adds a frame of one w x h block at (dx, dy), repeated to the right count times.
        Sheet frame(int w, int h, int dx, int dy, int count) {
            List<int[]> placed = new ArrayList<>();
            // The colour cycles with the frame's position, so the ninth frame reuses COLORS[0];
            // every copy in one frame shares it.
            int color = COLORS[frames.size() % COLORS.length];
            for (int k = 0; k < count; k++) {
                // Copies sit side by side: changjing_0's frame(200, 40, 0, 42, 3) places them at
                // dx 0, 200 and 400.
                placed.add(new int[] {image(w, h, color), dx + k * w, dy, 0});
            }
            frames.add(placed);
            boxes.add(new short[12]);
            return this;
        }

        Sheet frame(int w, int h, int dx, int dy) {
            return frame(w, h, dx, dy, 1);
        }

        // Adds a frame of several blocks, five values each (w, h, dx, dy, colour index), with its
        // body, attack and push boxes.
        Sheet parts(short[] box, int... values) {
            List<int[]> placed = new ArrayList<>();
            for (int i = 0; i < values.length; i += 5) {
                // values must come in whole groups of five, the fifth one indexing COLORS.
                placed.add(new int[] {image(values[i], values[i + 1], COLORS[values[i + 4]]), values[i + 2], values[i + 3], 0});
            }
            frames.add(placed);
            boxes.add(box);
            return this;
        }

        Sheet frames(int n, int w, int h, int dx, int dy) {
            for (int i = 0; i < n; i++) {
                frame(w, h, dx, dy);
            }
            return this;
        }

        /**
         * A frame with no parts and zeroed boxes.
         */
        Sheet empty() {
            frames.add(new ArrayList<>());
            boxes.add(new short[12]);
            return this;
        }

        Sheet action(int first, int count, int ticks) {
            actions.add(new int[] {first, count, ticks, 0, 0});
            return this;
        }

        /**
         * Searches linearly for an identical triple so that repeated blocks share one PNG; a new
         * triple gets the next index.
         */
        int image(int w, int h, int color) {
            for (int i = 0; i < images.size(); i++) {
                int[] m = images.get(i);
                if (m[0] == w && m[1] == h && m[2] == color) {
                    return i;
                }
            }
            images.add(new int[] {w, h, color});
            return images.size() - 1;
        }

        // The block GameCanvas.readAnimation reads; every image is one module of one part.
        byte[] block() throws IOException {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // writeByte keeps only the low 8 bits, so the id, the frame count, each frame's part
            // count, the image count and every image's width and height must stay under 256; the
            // sizes used here are at most 240.
            out.writeByte(id);
            out.writeShort(actions.size());
            for (int[] a : actions) {
                for (int v : a) {
                    out.writeShort(v);
                }
            }
            out.writeByte(frames.size());
            for (List<int[]> f : frames) {
                out.writeByte(f.size());
            }
            for (List<int[]> f : frames) {
                for (int[] p : f) {
                    for (int v : p) {
                        out.writeShort(v);
                    }
                }
            }
            for (short[] b : boxes) {
                for (short v : b) {
                    out.writeShort(v);
                }
            }
            // Three byte lists follow, one entry per image each: a 1, the image's own index and a
            // 0; then each image's width and height.
            out.writeByte(images.size());
            for (int i = 0; i < images.size(); i++) {
                out.writeByte(1);
            }
            for (int i = 0; i < images.size(); i++) {
                out.writeByte(i);
            }
            for (int i = 0; i < images.size(); i++) {
                out.writeByte(0);
            }
            for (int[] m : images) {
                out.writeByte(m[0]);
                out.writeByte(m[1]);
            }
            return bytes.toByteArray();
        }
    }

    static void writeSheet(String name, Sheet sheet) throws IOException {
        // A null sheet gets a lone 255 as its head and no images, the same head writeFont uses.
        List<int[]> images = sheet == null ? new ArrayList<>() : sheet.images;
        byte[] head = sheet == null ? new byte[] {(byte) 255} : sheet.block();
        writeSheetFile(name, head, images);
    }

    static void writeSheetFile(String name, byte[] head, List<int[]> images) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.write(head);
        // 2 is the number of colour sets that follow, COLORS and then SECOND, each as ARGB ints
        // after the single shared count.
        out.writeByte(2);
        out.writeByte(COLORS.length);
        for (int c : COLORS) {
            out.writeInt(c);
        }
        for (int c : SECOND) {
            out.writeInt(c);
        }
        // Images go out as PNG length and bytes in Sheet index order, so a part's image index
        // selects the matching PNG.
        out.writeShort(images.size());
        for (int[] m : images) {
            byte[] data = png(m[0], m[1], m[2]);
            out.writeInt(data.length);
            out.write(data);
        }
        write(name, bytes.toByteArray());
    }

    static void writeSheets() throws IOException {
        List<byte[]> blocks = new ArrayList<>();
        Sheet s;
        // Each sheet is saved to its own file and its block added to anim.bin, ids 0 to 14 in
        // order, then the fight sheets 15 to 23.
        s = new Sheet(0).frames(6, 120, 60, -60, -30).action(0, 3, 2).action(3, 3, 3);
        writeSheet("BJAlogo", s);
        blocks.add(s.block());
        s = new Sheet(1).frames(10, 90, 16, -45, -8).frame(240, 40, 0, 0).frame(240, 30, 0, 0).frame(130, 22, -65, -11)
                .frame(160, 6, -80, -3).frame(160, 6, -80, -3).action(11, 1, 1).action(12, 1, 1).action(13, 1, 1).action(14, 1, 1);
        writeSheet("mainmenu", s);
        blocks.add(s.block());
        s = new Sheet(2).frame(160, 110, -80, -65).frame(200, 110, -100, -55).frames(12, 8, 8, 0, 0).frame(160, 156, -80, -65)
                .frame(240, 50, 0, 16).frame(240, 50, 0, 16).frame(10, 10, -75, -5).frame(14, 10, -34, -5).frame(12, 20, 0, -10)
                .action(17, 1, 1).action(18, 1, 1).action(19, 1, 1);
        writeSheet("arrow", s);
        blocks.add(s.block());
        s = new Sheet(3);
        // Rows 0 and 1 get three value frames and rows 2 and 3 two; row 2 goes to the fourth slot
        // (y 210) and row 3 to the third (y 155), so frames 0 to 9 are not in screen order.
        for (int row = 0; row < 4; row++) {
            for (int value = 0; value < (row < 2 ? 3 : 2); value++) {
                s.frame(30 + value * 30, 20, 120, 45 + (row == 2 ? 3 : row == 3 ? 2 : row) * 55);
            }
        }
        s.frame(240, 50, 0, 40).action(10, 1, 1);
        // Actions 1 to 10 list the frames from top to bottom on screen: after rows 0 and 1 come
        // frames 8 and 9 at y 155, then 6 and 7 at y 210. Action 0 is frame 10.
        int[] optionFrames = {0, 1, 2, 3, 4, 5, 8, 9, 6, 7};
        for (int f : optionFrames) {
            s.action(f, 1, 1);
        }
        writeSheet("option", s);
        blocks.add(s.block());
        s = new Sheet(4).frames(10, 14, 20, 0, 0).frames(8, 140, 40, -70, -20).frame(50, 16, -25, -8);
        // Actions 0 to 7 show frames 10 to 17 for 20 ticks each, actions 8 to 17 all repeat frame
        // 0, and action 18 shows the last frame.
        for (int a = 0; a < 8; a++) {
            s.action(10 + a, 1, 20);
        }
        for (int a = 8; a < 18; a++) {
            s.action(0, 1, 1);
        }
        s.action(18, 1, 1);
        writeSheet("wenzi", s);
        blocks.add(s.block());
        s = new Sheet(5).frame(204, 106, 18, 20).frames(8, 8, 8, 0, 0).frames(6, 120, 200, 0, -200).frames(6, 100, 20, 130, 140)
                .frame(240, 4, 0, 130).frame(53, 8, 174, 176).frame(53, 8, 174, 198).frame(53, 8, 174, 220).frame(70, 90, 166, 150);
        s.frame(51, 6, 18, 67).frame(51, 6, 18, 67).frame(51, 6, 18, 61).frame(51, 6, 18, 61).action(26, 1, 1).action(27, 1, 1).action(28, 1, 1)
                .action(29, 1, 1);
        writeSheet("selectplayer_0", s);
        blocks.add(s.block());
        s = new Sheet(6).frame(120, 200, 0, -200).frame(120, 200, 0, -200).frame(100, 20, 130, 140).frame(100, 20, 130, 140)
                .frame(240, 20, 0, 0).frame(60, 40, -30, -20).frame(120, 80, -60, -40).frame(200, 120, -100, -60).action(5, 3, 2);
        writeSheet("selectplayer_1", s);
        blocks.add(s.block());
        s = new Sheet(7).frames(6, 200, 40, 20, 200).frame(8, 8, 0, 0).frame(80, 90, 150, 50).frames(4, 8, 8, 0, 0)
                .frames(16, 100, 120, 20, 60).action(7, 1, 1);
        writeSheet("selectcolor", s);
        blocks.add(s.block());
        s = new Sheet(8).frames(10, 14, 20, 0, 0).frame(240, 14, 0, 63).frames(8, 40, 40, 4, 20).frames(8, 40, 40, 196, 20)
                .frames(3, 8, 8, 0, 0).frame(10, 10, 60, 80).frame(10, 10, 170, 80).frame(94, 10, 12, 65).frame(94, 10, 134, 65)
                .frame(96, 10, 13, 289).frame(96, 10, 131, 289).frame(71, 12, 40, 273).frame(71, 12, 129, 273).frame(240, 6, 0, 58);
        for (int level = 1; level <= 3; level++) {
            // Bars 10, 20 and 30 wide: the left set starts at x 13, and the right set starts at
            // 227 minus its width, so all three end at x 227.
            s.frame(level * 10, 6, 13, 301);
        }
        for (int level = 1; level <= 3; level++) {
            s.frame(level * 10, 6, 227 - level * 10, 301);
        }
        s.frames(11, 8, 8, 0, 0).frame(40, 6, -20, -3).frame(30, 20, -15, 0).action(38, 1, 1);
        for (int f = 39; f < 45; f++) {
            s.action(f, 1, 1);
        }
        writeSheet("interface", s);
        blocks.add(s.block());
        s = new Sheet(9).frame(240, 4, 0, 60).frame(240, 4, 0, 100).frame(240, 4, 0, 180).frame(240, 4, 0, 240).frames(8, 8, 8, 0, 0)
                .frame(240, 64, 0, 16).frame(240, 64, 0, 128).frame(56, 56, 4, 4).frame(56, 56, 180, 236).frames(8, 48, 48, 96, 190)
                .action(0, 1, 1).action(1, 1, 1).action(2, 1, 1).action(3, 1, 1);
        writeSheet("teach", s);
        blocks.add(s.block());
        s = new Sheet(10).frames(4, 8, 8, 0, 0).frame(240, 82, 0, 0).frame(200, 40, 0, 42, 3).frame(40, 60, -20, -60).action(6, 1, 1);
        writeSheet("changjing_0", s);
        blocks.add(s.block());
        s = new Sheet(11).frame(40, 40, 100, 60).action(0, 1, 1);
        writeSheet("changjing_1", s);
        blocks.add(s.block());
        s = new Sheet(12).frames(6, 30, 30, 60, 40).frame(240, 180, 0, 0).action(0, 2, 8).action(2, 2, 8).action(4, 2, 8);
        writeSheet("changjing_2", s);
        blocks.add(s.block());
        s = new Sheet(13).frame(40, 40, 400, 60).action(0, 1, 1);
        writeSheet("changjing_3", s);
        blocks.add(s.block());
        s = new Sheet(14).frames(3, 8, 8, 0, 0).frame(240, 180, 0, 0).frame(40, 40, 300, 50).action(4, 1, 1);
        writeSheet("changjing_4", s);
        blocks.add(s.block());
        blocks.addAll(Fights.sheets());
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        for (byte[] b : blocks) {
            all.write(b);
        }
        // A 255 after the last block closes anim.bin.
        all.write(255);
        write("anim.bin", all.toByteArray());
    }

    static final int GLYPHS = 64;

    // 294 strings of blank glyphs: the lengths only keep the layout plausible.
    static void writeStrings() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        int count = 294;
        out.writeShort(count);
        int[] lengths = new int[count];
        for (int i = 0; i < count; i++) {
            // Lengths run from 4 to 13: i = 0 gives 4 + 3 = 7, and i = 1 gives 4 + 10 % 10 = 4.
            lengths[i] = 4 + (i * 7 + 3) % 10;
            out.writeByte(lengths[i]);
        }
        for (int i = 0; i < count; i++) {
            for (int j = 0; j < lengths[i]; j++) {
                // Glyph indices stay from 0 to GLYPHS - 1, the range writeFont provides images
                // for.
                out.writeShort((i * 13 + j * 7) % GLYPHS);
            }
        }
        write("Str_index", bytes.toByteArray());
    }

    static void writeFont() throws IOException {
        List<int[]> glyphs = new ArrayList<>();
        for (int i = 0; i < GLYPHS; i++) {
            glyphs.add(new int[] {12, 12, 0xffe0e0e0});
        }
        writeSheetFile("stringc", new byte[] {(byte) 255}, glyphs);
    }

    static List<byte[]> tiles() throws IOException {
        List<byte[]> entries = new ArrayList<>();
        int[][] sizes = {{240, 320}, {240, 320}, {240, 320}, {240, 320}, {240, 300}, {600, 97}, {560, 180}, {560, 180}, {560, 180},
                {560, 180}, {240, 320}, {240, 320}, {240, 320}};
        for (int i = 0; i < sizes.length; i++) {
            // The mask clears each colour channel's top bit and keeps alpha at 0xff, which darkens
            // the colour: 0xff3060c0 becomes 0xff306040.
            entries.add(packImage(png(sizes[i][0], sizes[i][1], COLORS[i % COLORS.length] & 0xff7f7f7f)));
        }
        return entries;
    }

    // A pack image: head, tail and frame lengths, the head (PNG up to the image data), the tail
    // (what follows it), a frame count of 1 and the frame (the image data chunks).
    static byte[] packImage(byte[] png) throws IOException {
        int start = 8;
        // After the 8-byte PNG signature, each chunk takes 12 bytes of length, type and CRC plus
        // its data. This loop skips chunks up to the first IDAT, and the next one walks over all
        // consecutive IDAT chunks.
        while (!new String(png, start + 4, 4, "ISO-8859-1").equals("IDAT")) {
            start += 12 + length(png, start);
        }
        int end = start;
        while (new String(png, end + 4, 4, "ISO-8859-1").equals("IDAT")) {
            end += 12 + length(png, end);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The three lengths go out as little-endian shorts, so the head, the tail and the image
        // data must each stay under 65536 bytes.
        int[] lengths = {start, png.length - end, end - start, 1};
        for (int i = 0; i < 3; i++) {
            littleShort(out, lengths[i]);
        }
        out.write(png, 0, start);
        out.write(png, end, png.length - end);
        littleShort(out, 1);
        out.write(png, start, end - start);
        return out.toByteArray();
    }

    static int length(byte[] b, int at) {
        // Reads the big-endian 32-bit length that PNG stores at the start of each chunk.
        return (b[at] & 0xff) << 24 | (b[at + 1] & 0xff) << 16 | (b[at + 2] & 0xff) << 8 | b[at + 3] & 0xff;
    }

    static void littleShort(ByteArrayOutputStream out, int v) {
        out.write(v & 0xff);
        out.write(v >> 8 & 0xff);
    }

    // Silent MIDI: a tempo and the end of the track one bar later.
    static List<byte[]> tunes(int count) {
        // Header: length 6, format 0, one track, 96 ticks per quarter note. The track's 12 bytes
        // are a tempo meta event and the end-of-track event, reached after a delta of 0x83 0x00,
        // which is 3 x 128 = 384 ticks or four quarter notes.
        byte[] midi = {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96, 'M', 'T', 'r', 'k', 0, 0, 0, 12, 0, (byte) 0xff, 0x51, 3, 7,
                (byte) 0xa1, 0x20, (byte) 0x83, 0, (byte) 0xff, 0x2f, 0};
        List<byte[]> list = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            // The same array goes into every entry, so the pack holds count identical tunes.
            list.add(midi);
        }
        return list;
    }

    // Entry count, then each entry's offset from the end of the header and one more for the end,
    // all little-endian, then the entries.
    static void writePack(String name, List<byte[]> entries) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Example: entries of 10 and 20 bytes give a count of 3 and offsets 0, 10 and 30, the last
        // of which marks the end of the data.
        littleShort(out, entries.size() + 1);
        int offset = 0;
        for (int i = 0; i <= entries.size(); i++) {
            for (int k = 0; k < 4; k++) {
                out.write(offset >> k * 8 & 0xff);
            }
            offset += i < entries.size() ? entries.get(i).length : 0;
        }
        for (byte[] e : entries) {
            out.write(e);
        }
        write(name, out.toByteArray());
    }

    static byte[] png(int w, int h, int argb) throws IOException {
        // Fills every pixel with the one ARGB value and encodes the image with ImageIO's PNG
        // writer.
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                image.setRGB(x, y, argb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    static void write(String name, byte[] data) throws IOException {
        // try-with-resources closes the file even when the write fails; an existing file is
        // overwritten.
        try (FileOutputStream out = new FileOutputStream(OUT + name)) {
            out.write(data);
        }
    }
}
