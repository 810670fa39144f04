import javax.microedition.lcdui.Graphics;

/**
 * Plays the actions of one animation id over a sprite sheet. The tables are shared by id and
 * filled by GameCanvas.readAnimation: an action is 5 shorts (first frame, frame count, ticks a
 * frame, x offset, y offset); a frame is a run of 4 shorts for each module placed (module, x, y,
 * flip bits); a module is a run of parts, each a sheet image with flip bits and a width and
 * height; a frame of a fighter also has 12 box values (body, attack and push box as x, y, w, h).
 */
public class Animation {
    static short[][] actionData;
    static short[][] frameData;
    static short[][] boxData;
    static short[][] frameOffsets;
    static short[][] moduleOffsets;
    static byte[][] moduleImage;
    static byte[][] moduleFlags;
    static byte[][] moduleSize;

    int id;
    int action;
    int frame;
    int tick;
    boolean loop;
    boolean finished;
    SpriteSheet sheet;
    int x;
    int y;
    int clipX;
    int clipY;
    int clipWidth = 240;
    int clipHeight = 320;

    /**
     * The action is set last, since setAction also clears frame, tick and finished.
     */
    Animation(int x, int y, int id, int action, SpriteSheet sheet, boolean loop) {
        this.x = x;
        this.y = y;
        this.id = id;
        this.sheet = sheet;
        this.loop = loop;
        setAction(action);
    }

    final void setAction(int action) {
        this.action = action;
        frame = 0;
        tick = 0;
        finished = false;
    }

    final void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    final void setClip(int x, int y, int width, int height) {
        clipX = x;
        clipY = y;
        clipWidth = width;
        clipHeight = height;
    }

    // Steps one tick; after the last frame a looping action starts again and others stay on it.
    final void update() {
        short[] actions = actionData[id];
        if (action < 0 || actions == null) {
            return;
        }
        // Ticks count up to the action's ticks a frame: at 3 the frame moves on every third
        // update, and at 0 or 1 on every update.
        if (++tick < actions[action * 5 + 2]) {
            return;
        }
        tick = 0;
        // Past the last frame, finished turns true and stays true even when looping; only
        // setAction clears it.
        if (++frame >= actions[action * 5 + 1]) {
            finished = true;
            frame = loop ? 0 : frame - 1;
        }
    }

    // The frame shown now, counted over the whole id; -1 without an action.
    final int currentFrame() {
        if (action < 0 || actionData[id] == null) {
            return -1;
        }
        // Frames are numbered within the id: with a first frame of 10, frame 2 of the action shows
        // frame 12.
        return actionData[id][action * 5] + frame;
    }

    /**
     * Note the order: flipY comes before flipX here, unlike in drawFrame.
     */
    final void draw(Graphics g, boolean flipY, boolean flipX) {
        int shown = currentFrame();
        if (shown >= 0) {
            // A flip mirrors the action's offset around the position.
            int dx = actionData[id][action * 5 + 3];
            int dy = actionData[id][action * 5 + 4];
            drawFrame(g, flipX ? x - dx : x + dx, flipY ? y - dy : y + dy, shown, flipX, flipY);
        }
    }

    final void drawFrame(Graphics g, int x, int y, int frame) {
        drawFrame(g, x, y, frame, false, false);
    }

    // The last value lowers the frame by that many pixels.
    final void drawFrame(Graphics g, int x, int y, int frame, boolean flipX, int lower) {
        drawFrame(g, x, y + lower, frame, flipX, false);
    }

    private void drawFrame(Graphics g, int x, int y, int frame, boolean flipX, boolean flipY) {
        short[] offsets = frameOffsets[id];
        // The offsets table needs one entry past the last frame, since frame n's placements run
        // from offsets[n] to offsets[n + 1].
        if (offsets == null || frameData[id] == null || frame < 0 || frame + 1 >= offsets.length) {
            return;
        }
        // The clip is set for every frame drawn, so each animation's own clip applies; by default
        // it is 240 by 320 from the corner.
        g.setClip(clipX, clipY, clipWidth, clipHeight);
        short[] placed = frameData[id];
        for (int p = offsets[frame]; p < offsets[frame + 1]; p += 4) {
            int module = placed[p];
            for (int part = moduleOffsets[id][module]; part < moduleOffsets[id][module + 1]; part++) {
                // Sizes are unsigned bytes, 0 to 255.
                int width = moduleSize[id][part * 2] & 0xff;
                int height = moduleSize[id][part * 2 + 1] & 0xff;
                // Placement and part flip bits combine by XOR, so two flips cancel.
                int flags = placed[p + 3] ^ moduleFlags[id][part];
                int partX = x + placed[p + 1];
                int partY = y + placed[p + 2];
                if (flipX) {
                    // Mirroring puts the part's far edge at the mirrored offset: x 100, offset 10
                    // and width 20 draw at 70 instead of 110.
                    partX = x - placed[p + 1] - width;
                    flags ^= 1;
                }
                if (flipY) {
                    partY = y - placed[p + 2] - height;
                    flags ^= 2;
                }
                sheet.drawModule(g, moduleImage[id][part] & 0xff, partX, partY, flags);
            }
        }
    }
}
