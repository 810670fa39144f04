import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The images of one sheet file: its animation block (or the byte 255 when it has none), a palette
 * count and a colour count, the palettes as ARGB ints, then a short image count and each image as
 * an int length and PNG bytes drawn in the colours of palette 0.
 */
public class SpriteSheet {
    /**
     * Indexed by flags & 3, so only the low two bits count: bit 0 flips horizontally, bit 1
     * vertically, and both together give the 180° turn.
     */
    private static final int[] TRANSFORMS = {Sprite.TRANS_NONE, Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_ROT180};
    byte[][] imageData;
    int[][] palettes;
    Image[] images;
    int palette;
    int tintColor;

    /**
     * Any read failure is only printed, so the fields may be left partly filled from this file or
     * still hold the previous sheet.
     */
    final void load(String path) {
        try {
            DataInputStream stream = new DataInputStream(GameCanvas.openResource("".getClass(), path));
            // loading the sheet brings its animation back when fight loading dropped it
            GameCanvas.readAnimation(stream);
            // Palette count is read first, then colours per palette. Every palette has the same
            // length, so colour c of palette 0 maps to colour c of any other palette.
            palettes = new int[stream.readUnsignedByte()][stream.readUnsignedByte()];
            for (int i = 0; i < palettes.length; i++) {
                for (int j = 0; j < palettes[i].length; j++) {
                    palettes[i][j] = stream.readInt();
                }
            }
            imageData = new byte[stream.readShort()][];
            for (int i = 0; i < imageData.length; i++) {
                imageData[i] = new byte[stream.readInt()];
                stream.readFully(imageData[i]);
            }
            stream.close();
            // Built images are dropped, so prepare must run before anything draws. Any tint from
            // the previous sheet is cleared.
            images = null;
            tintColor = 0;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Builds the first count images (all for 0) in the palette's colours; the rest wait for their
    // first draw.
    final void prepare(int palette, int count) {
        if (imageData == null) {
            return;
        }
        // An out-of-range palette falls back to 0. For example, palette 3 on a two-palette sheet
        // draws in the file's own colours.
        this.palette = palette < palettes.length ? palette : 0;
        // A fresh array throws away every image built earlier, including tinted ones.
        images = new Image[imageData.length];
        for (int i = 0; i < images.length && (count == 0 || i < count); i++) {
            build(i);
        }
    }

    /**
     * Until load runs again, prepare returns at once and drawModule draws nothing.
     */
    final void release() {
        images = null;
        imageData = null;
    }

    // Draws every later image of the sheet from first on in one colour (0 for count means all).
    final void tint(int color, int first, int count) {
        tintColor = color;
        // Cleared images are rebuilt in the new colour on their next draw. The colour is
        // sheet-wide, so unbuilt images outside the range also take it when first built. Colour 0
        // ends the tint. Nothing is cleared before prepare has run.
        for (int i = first; images != null && i < images.length && (count == 0 || i < first + count); i++) {
            images[i] = null;
        }
    }

    final void drawModule(Graphics g, int module, int x, int y, int flags) {
        // Unknown module numbers are skipped without error.
        if (images == null || module < 0 || module >= images.length) {
            return;
        }
        if (images[module] == null) {
            build(module);
        }
        Image image = images[module];
        g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), TRANSFORMS[flags & 3], x, y, Graphics.TOP | Graphics.LEFT);
    }

    private void build(int index) {
        Image image = Image.createImage(imageData[index], 0, imageData[index].length);
        // Palette 0 with no tint uses the PNG as decoded, with no pixel copy.
        if (palette == 0 && tintColor == 0) {
            images[index] = image;
            return;
        }
        int width = image.getWidth();
        int height = image.getHeight();
        int[] pixels = new int[width * height];
        image.getRGB(pixels, 0, width, 0, 0, width, height);
        for (int i = 0; i < pixels.length; i++) {
            // Every pixel that is not fully transparent becomes the tint colour, alpha included.
            // Transparent pixels keep their shape.
            if (tintColor != 0 && pixels[i] >>> 24 != 0) {
                pixels[i] = tintColor;
                continue;
            }
            // Matching is on the whole ARGB value. A pixel whose colour is not in palette 0 stays
            // unchanged, and with duplicate colours the first match wins.
            for (int c = 0; c < palettes[0].length; c++) {
                if (pixels[i] == palettes[0][c]) {
                    pixels[i] = palettes[palette][c];
                    break;
                }
            }
        }
        // processAlpha true keeps the transparency of the source pixels.
        images[index] = Image.createRGBImage(pixels, width, height, true);
    }
}
