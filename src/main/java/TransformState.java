/*
 * Packs twelve floats, a finished flag and a progress count into a byte array, and reads them back
 * in the same order. The record is 12 * 4 + 1 + 4 = 53 bytes.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class TransformState {
    public float[] values = new float[12];
    public boolean finished = false;
    public int progress;
    public boolean valid = false;

    public TransformState() {
        progress = 0;
    }

    public final void load(byte[] data) {
        // Null data or any read failure, such as a record shorter than 53 bytes, leaves valid
        // false, and fields read before the failure keep their new values.
        if (data == null) {
            valid = false;
            return;
        }

        try {
            valid = true;

            ByteArrayInputStream byteIn = new ByteArrayInputStream(data);
            DataInputStream dataIn = new DataInputStream(byteIn);

            for (int i = 0; i < values.length; i++) {
                values[i] = Float.intBitsToFloat(dataIn.readInt());
            }

            finished = dataIn.readBoolean();
            progress = dataIn.readInt();

            dataIn.close();
            byteIn.close();
        } catch (Exception ex) {
            valid = false;
        }
    }

    public final byte[] save() {
        try {
            ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
            DataOutputStream dataOut = new DataOutputStream(byteOut);

            for (int i = 0; i < values.length; i++) {
                dataOut.writeInt(Float.floatToIntBits(values[i]));
            }

            dataOut.writeBoolean(finished);
            dataOut.writeInt(progress);

            byte[] result = byteOut.toByteArray();

            dataOut.close();
            byteOut.close();

            return result;
        } catch (Exception ex) {
            // Callers get null instead of bytes when writing fails.
            return null;
        }
    }
}
