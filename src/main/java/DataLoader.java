import java.io.DataInputStream;
import java.io.IOException;

/**
 * Reads the state tables. All three files start with a short row count. An index row is a short
 * length and that many shorts. Trigger and data files hold for each row a short entry count, then
 * each entry as a short length and that many ints.
 */
public final class DataLoader {
    /**
     * Counts and values are big-endian signed shorts, so a row holds at most 32767 values.
     */
    static short[][] readIndex(String path) {
        try {
            DataInputStream stream = new DataInputStream(GameCanvas.openResource("".getClass(), path));
            short[][] rows = new short[stream.readShort()][];
            for (int i = 0; i < rows.length; i++) {
                rows[i] = new short[stream.readShort()];
                for (int j = 0; j < rows[i].length; j++) {
                    rows[i][j] = stream.readShort();
                }
            }
            stream.close();
            return rows;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    static int[][][] readTriggers(String path) {
        return readTable(path);
    }

    static int[][][] readData(String path) {
        return readTable(path);
    }

    /**
     * Trigger and data files share this layout; row i belongs to row i of the index read from the
     * same folder.
     */
    private static int[][][] readTable(String path) {
        try {
            DataInputStream stream = new DataInputStream(GameCanvas.openResource("".getClass(), path));
            int[][][] rows = new int[stream.readShort()][][];
            for (int i = 0; i < rows.length; i++) {
                rows[i] = new int[stream.readShort()][];
                for (int j = 0; j < rows[i].length; j++) {
                    rows[i][j] = new int[stream.readShort()];
                    for (int k = 0; k < rows[i][j].length; k++) {
                        // Values are big-endian ints.
                        rows[i][j][k] = stream.readInt();
                    }
                }
            }
            stream.close();
            return rows;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
