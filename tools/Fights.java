/*
 * Builds the fight's placeholder data on top of MakeResources. sheets() makes one fighter sheet
 * per name plus the effect sheet, writes each to its own file and returns their blocks for
 * anim.bin. write() turns State lists into three binary tables per prefix. A State gathers its
 * index row, triggers and data entries through chained on() and at() calls; common() gives the
 * shared states and own() the attacks. write() emits the shared set once under SanGuoCommon and a
 * fresh, identical own() list under every name in NAMES.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The fight's placeholder resources: the eight fighter sheets (animation ids 15 to 22, all with
 * the same actions), the effect sheet (id 23) and the state tables, common and per fighter.
 */
class Fights {
    /**
     * A name's position picks both its sheet id (15 plus the index) and its file name, so GuanYu
     * gets id 15 and XiaoQiao id 22.
     */
    static final String[] NAMES = {"GuanYu", "CaoCao", "SunShangXiang", "LvBu", "ZhuGeLiang", "DongZhuo", "DiaoChan", "XiaoQiao"};
    /**
     * Values for the kind column of a State row.
     */
    static final int FREE = 0, BUSY = 1, AIR = 2, STUNNED = 3, LYING = 4, POSE = 5;
    /**
     * Three four-value boxes, as parts() takes them: the first and last both cover the 40 x 96
     * body from (-20, -96), and box() fills the middle four, zero here.
     */
    static final short[] STAND_BOX = {-20, -96, 40, 96, 0, 0, 0, 0, -20, -96, 40, 96};

    static List<byte[]> sheets() throws IOException {
        List<byte[]> blocks = new ArrayList<>();
        for (int c = 0; c < NAMES.length; c++) {
            MakeResources.Sheet s = fighter(15 + c);
            MakeResources.writeSheet(NAMES[c], s);
            blocks.add(s.block());
        }
        MakeResources.Sheet e = new MakeResources.Sheet(23);
        int[] sparkSizes = {16, 24, 32};
        for (int color : new int[] {7, 0}) {
            for (int size : sparkSizes) {
                // Frames 0 to 5: colour 7 and then colour 0, each at sizes 16, 24 and 32, centred
                // on the origin, so size 24 sits at (-12, -12).
                e.parts(new short[12], size, size, -size / 2, -size / 2, color);
            }
        }
        // Frame 6 is a single 24 x 20 block; frames 7 to 9 below repeat the three sizes 8 pixels
        // wider and 4 further left, and frames 10 to 13 follow in pairs.
        e.parts(new short[12], 24, 20, -12, -10, 3);
        for (int size : sparkSizes) {
            e.parts(new short[12], size + 8, size, -size / 2 - 4, -size / 2, 1);
        }
        e.parts(new short[12], 60, 100, -30, -50, 4).parts(new short[12], 50, 90, -25, -45, 4);
        e.parts(new short[12], 30, 10, -15, -10, 6).parts(new short[12], 40, 8, -20, -8, 6);
        // Each action is first frame, frame count and ticks over the frames added above: 0-2, 3-5,
        // frame 6 alone held for 60 ticks, 7-9, 10-11 and 12-13, fourteen frames in all.
        e.action(0, 3, 1).action(3, 3, 1).action(6, 1, 60).action(7, 3, 2).action(10, 2, 3).action(12, 2, 3);
        MakeResources.writeSheet("effect", e);
        blocks.add(e.block());
        return blocks;
    }

    /**
     * Copies the standing boxes and sets the attack slot, indices 4 to 7; the clone matters
     * because many frames are given STAND_BOX itself and would change with it.
     */
    static short[] box(int ax, int ay, int aw, int ah) {
        short[] b = STAND_BOX.clone();
        b[4] = (short) ax;
        b[5] = (short) ay;
        b[6] = (short) aw;
        b[7] = (short) ah;
        return b;
    }

    // Frames: a torso and a head, with an arm out on attack frames.
    static MakeResources.Sheet fighter(int id) {
        MakeResources.Sheet s = new MakeResources.Sheet(id);
        int[] stand = {40, 80, -20, -80, 0, 20, 16, -10, -96, 3};
        // Running index of the next frame: each action starts where the previous one's frames
        // ended, so the 31 actions cover 85 frames.
        int frame = 0;
        // one entry an action: frame count, ticks, and the kind of frames
        String[] actions = {"2 6 stand", "2 4 stand", "2 4 stand", "1 1 jump", "1 3 stand", "2 3 stand", "2 3 stand", "3 2 light",
                "3 2 light", "3 3 light", "3 4 heavy", "3 4 throw", "3 4 upper", "10 5 super", "1 1 hit", "1 1 hit", "1 20 lying",
                "2 4 stand", "1 1 guard", "2 6 hit", "2 8 win", "2 8 stand", "1 1 hit", "3 4 heavy", "3 4 throw", "6 3 multi",
                "4 5 grab", "3 4 heavy", "3 4 throw", "6 3 multi", "4 5 grab"};
        // Action numbers are positions in this list, 0 to 30, the range of the action values in
        // common() and own(), such as 23 + k for the eight skills.
        for (String a : actions) {
            String[] v = a.split(" ");
            int count = Integer.parseInt(v[0]);
            s.action(frame, count, Integer.parseInt(v[1]));
            for (int f = 0; f < count; f++) {
                // Which frames hit: multi from the second frame on, super from the fourth on, any
                // other kind only its second; for "3 2 light" that is f = 1 of 0, 1 and 2.
                boolean active = v[2].equals("multi") ? f > 0 : v[2].equals("super") ? f > 2 : f == 1;
                switch (v[2]) {
                    case "jump":
                        s.parts(STAND_BOX, 40, 60, -20, -80, 0, 20, 16, -10, -96, 3);
                        break;
                    case "hit":
                        s.parts(STAND_BOX, 40, 76, -26, -76, 0, 20, 16, -22, -92, 3);
                        break;
                    case "lying":
                        s.parts(new short[] {-45, -20, 90, 20, 0, 0, 0, 0, -45, -20, 90, 20}, 90, 20, -45, -20, 0);
                        break;
                    case "guard":
                        s.parts(STAND_BOX, 40, 80, -20, -80, 0, 20, 16, -10, -96, 3, 10, 30, 20, -84, 2);
                        break;
                    case "win":
                        s.parts(STAND_BOX, 40, 80, -20, -80, 0, 20, 16, -10, -96, 3, 8, 20, -4, -116, 2);
                        break;
                    case "upper":
                        s.parts(active ? box(20, -116, 16, 46) : STAND_BOX, 40, 80, -20, -80, 0, 20, 16, -10, -96, 3, 14, active ? 40 : 16,
                                20, active ? -114 : -70, 1);
                        break;
                    case "stand":
                        // Each standing frame sinks 2 pixels, torso shorter and head lower, so the
                        // second frame's torso is 78 high starting at -78.
                        s.parts(STAND_BOX, 40, 80 - f * 2, -20, -80 + f * 2, 0, 20, 16, -10, -96 + f * 2, 3);
                        break;
                    default:
                        // light, heavy, throw, multi, super and grab: an arm, long while it hits
                        int reach = v[2].equals("heavy") || v[2].equals("super") ? 50 : 40;
                        // A throw frame stretches the arm but keeps the plain STAND_BOX, so it
                        // carries no attack box.
                        boolean hits = active && !v[2].equals("throw");
                        // Example: the active frame of a light attack gets box(20, -70, 44, 18)
                        // and a 40 x 12 arm at (20, -66); its other frames show a 16-wide arm.
                        s.parts(hits ? box(20, -70, reach + 4, 18) : STAND_BOX, 40, 80, -20, -80, 0, 20, 16, -10, -96, 3, active ? reach : 16,
                                12, 20, -66, 1);
                        break;
                }
                frame++;
            }
        }
        return s;
    }

    // One state: its index row, trigger entries and data entries.
    static class State {
        /**
         * Eight values in constructor order: number, code, action, kind, next, velX, velY, cost.
         * writeTables writes them as shorts, so each must fit in 16 bits; the largest here is
         * 14336.
         */
        int[] row;
        /**
         * Four-int entries from on(), kept in call order, which is the order the comment on free()
         * relies on.
         */
        List<int[]> triggers = new ArrayList<>();
        /**
         * Entries of any length from at(), also kept in call order.
         */
        List<int[]> data = new ArrayList<>();

        State(int number, int code, int action, int kind, int next, int velX, int velY, int cost) {
            row = new int[] {number, code, action, kind, next, velX, velY, cost};
        }

        State on(int kind, int keys, int target, int tick) {
            triggers.add(new int[] {kind, keys, target, tick});
            return this;
        }

        State at(int... entry) {
            data.add(entry);
            return this;
        }
    }

    // What a free fighter's keys start, first match first.
    static State free(State s) {
        // Targets are state numbers from common() and own(), such as 1020 or 2000, besides -45 and
        // -46; the last two, kinds 2 and 3, lead to the moving states 10 and 20.
        return s.on(4, 0, 1020, 0).on(5, 0, 1030, 0).on(1, 0x1010, 2000, 0).on(1, 0x8002, 2500, 0).on(1, 0x4000, 3100, 0)
                .on(1, 0x10000, 7100, 0).on(1, 0x20000, 4100, 0).on(1, 0x40000, -45, 0).on(1, 0x80000, -46, 0).on(1, 0x100, 41, 0)
                .on(1, 0x201, 40, 0).on(1, 0x400, 42, 0).on(2, 0, 10, 0).on(3, 0, 20, 0);
    }

    static List<State> common() {
        List<State> list = new ArrayList<>();
        list.add(free(new State(0, 0, 0, FREE, 0, 0, 0, 0)));
        // States 10 and 20 name themselves as next and carry the same free triggers as state 0, so
        // they loop while moving at 3 and -2.
        list.add(free(new State(10, 256, 1, FREE, 10, 3, 0, 0)));
        list.add(free(new State(20, 256, 2, FREE, 20, -2, 0, 0)));
        // The three rising states share action 3 and velY -13 and differ only in velX; all pass to
        // 52, which hands back to state 0.
        list.add(new State(40, 512, 3, AIR, 52, 0, -13, 0));
        list.add(new State(41, 512, 3, AIR, 52, 4, -13, 0));
        list.add(new State(42, 512, 3, AIR, 52, -4, -13, 0));
        list.add(new State(52, 512, 4, BUSY, 0, 0, 0, 0));
        list.add(new State(1020, 768, 5, BUSY, 0, 8, 0, 0).at(1, 2, 5, -2, 0, 0, 0, 0, 1, -1, 0, 0, 0, 0, 0, 0));
        list.add(new State(1030, 768, 6, BUSY, 0, -7, 0, 0));
        list.add(new State(120, 1536, 18, STUNNED, 0, 0, 0, 0));
        list.add(new State(140, 1536, 19, STUNNED, 0, 0, 0, 0));
        list.add(new State(5000, 1280, 14, STUNNED, 0, 0, 0, 0));
        list.add(new State(5050, 1280, 15, AIR, 5100, 0, 0, 0));
        list.add(new State(5100, 1792, 16, LYING, 5120, 0, 0, 0));
        list.add(new State(5120, 1792, 17, BUSY, 0, 0, 0, 0));
        list.add(new State(170, 2048, 22, POSE, 170, 0, 0, 0));
        list.add(new State(180, 2048, 20, POSE, 180, 0, 0, 0));
        list.add(new State(190, 2048, 21, POSE, 190, 0, 0, 0));
        // the learned skills: skill k is fighter k's own move, in four kinds
        for (int k = 0; k < 8; k++) {
            // k % 4 picks one of four patterns, so fighters k and k + 4 share a pattern with their
            // own action 23 + k; patterns 1 and 3 cost 500.
            switch (k % 4) {
                case 0:
                    list.add(new State(6000 + k, 1024, 23 + k, BUSY, 0, 6, 0, 0).at(3, 1, 7, 16, 6, 9, 10, 1));
                    break;
                case 1:
                    list.add(new State(6000 + k, 14080, 23 + k, BUSY, 0, 0, 0, 500).at(1, 5, 8, 8)
                            .at(6, 3, 2, 3, 40, 0, 40, -60, 9, 0, 0, 0, 1, 28, 24, 10, 16, 6, 0, 12, 0));
                    break;
                case 2:
                    list.add(new State(6000 + k, 1024, 23 + k, BUSY, 0, 1, 0, 0).at(4, 1, 3, 8, 1, 0, 4, 0).at(8, 1, 3, 8, 1, 0, 4, 0)
                            .at(12, 1, 3, 8, 1, 0, 4, 0).at(15, 1, 4, 14, 4, 0, 4, 0));
                    break;
                default:
                    list.add(new State(6000 + k, 14336, 23 + k, BUSY, 0, 0, 0, 500).at(1, 5, 8, 8).at(10, 6, 70, 20, 40, 0, 12));
                    break;
            }
        }
        return list;
    }

    // Each fighter's own attacks; the same kinds of move for all eight.
    static List<State> own() {
        List<State> list = new ArrayList<>();
        // A kind 1 trigger at tick 3 leads from 2000 to 2100, and 2100 has the same kind of
        // trigger to 2200, chaining three attacks.
        list.add(new State(2000, 1024, 7, BUSY, 0, 0, 0, 0).on(1, 0x1010, 2100, 3).at(2, 1, 4, 10, 3, 0, 8, 0));
        list.add(new State(2100, 1024, 8, BUSY, 0, 0, 0, 0).on(1, 0x1010, 2200, 3).at(2, 1, 4, 10, 3, 0, 8, 0));
        list.add(new State(2200, 1024, 9, BUSY, 0, 0, 0, 0).at(3, 1, 6, 14, 6, 0, 10, 0));
        list.add(new State(2500, 1024, 10, BUSY, 0, 0, 0, 0).at(4, 1, 9, 18, 8, 0, 15, 1));
        list.add(new State(3100, 1024, 11, BUSY, 0, 0, 0, 0).at(1, 2, 5, -2, -1, 0, 0, 0, 1, -1, 1, 0, 0, 0, 0, 0)
                .at(5, 3, 2, 3, 40, 0, 40, -60, 7, 0, 0, 0, 1, 24, 20, 8, 16, 6, 0, 12, 0));
        list.add(new State(7100, 1024, 12, BUSY, 0, 2, 0, 0).at(4, 1, 8, 20, 2, 12, 12, 1));
        list.add(new State(4100, 13824, 13, BUSY, 0, 0, 0, 1000).at(1, 5, 15, 15).at(1, 2, 4, 40, 20, 0, 0, -50, 1, 1, 1, 1, 0, 0, 0, 0)
                .at(17, 1, 5, 12, 2, 0, 6, 0).at(21, 1, 5, 12, 2, 0, 6, 0).at(25, 1, 5, 12, 2, 0, 6, 0).at(29, 1, 5, 12, 2, 0, 6, 0)
                .at(33, 1, 6, 20, 4, 10, 6, 1));
        return list;
    }

    static void write() throws IOException {
        writeTables("SanGuoCommon", common());
        for (String name : NAMES) {
            // own() runs again for each name, so every fighter gets its own State objects with
            // identical content.
            writeTables(name, own());
        }
    }

    static void writeTables(String prefix, List<State> states) throws IOException {
        ByteArrayOutputStream index = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(index);
        // Index layout: the state count, then for each state its row length (8) and its row
        // values, all as 16-bit values.
        out.writeShort(states.size());
        for (State s : states) {
            out.writeShort(s.row.length);
            for (int v : s.row) {
                out.writeShort(v);
            }
        }
        MakeResources.write(prefix + "defIndex.bin", index.toByteArray());
        // Rows are gathered in the states' order, so row i of each table belongs to index row i.
        List<List<int[]>> triggers = new ArrayList<>();
        List<List<int[]>> data = new ArrayList<>();
        for (State s : states) {
            triggers.add(s.triggers);
            data.add(s.data);
        }
        MakeResources.write(prefix + "trigger.bin", table(triggers));
        MakeResources.write(prefix + "data.bin", table(data));
    }

    /**
     * Table layout: the row count and each row's entry count as shorts, then each entry as its
     * length and its values as 32-bit ints, wide enough for key masks such as 0x100000. An empty
     * row is just a zero count.
     */
    static byte[] table(List<List<int[]>> rows) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(rows.size());
        for (List<int[]> row : rows) {
            out.writeShort(row.size());
            for (int[] entry : row) {
                out.writeShort(entry.length);
                for (int v : entry) {
                    out.writeInt(v);
                }
            }
        }
        return bytes.toByteArray();
    }
}
