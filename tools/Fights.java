import java.util.ArrayList;
import java.util.List;

// The fight's resources; filled by the fight issue.
class Fights {
    static List<byte[]> sheets() {
        return new ArrayList<>();
    }

    static void write() throws java.io.IOException {
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        new java.io.DataOutputStream(bytes).writeShort(0);
        for (String name : new String[] {"defIndex.bin", "trigger.bin", "data.bin"}) {
            MakeResources.write("SanGuoCommon" + name, bytes.toByteArray());
        }
    }
}
