package engine.util;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Reads big-endian values from a byte array. A read past the end gives 0 (or "" for a string)
 * instead of throwing, so layout code needs no try block.
 */
public class DataReader {
    private final DataInputStream in;

    public DataReader(byte[] data) {
        in = new DataInputStream(new ByteArrayInputStream(data));
    }

    /**
     * One unsigned byte, or -1 at the end.
     */
    public int read() {
        try {
            return in.read();
        } catch (IOException e) {
            return -1;
        }
    }

    public short readShort() {
        try {
            return in.readShort();
        } catch (IOException e) {
            return 0;
        }
    }

    public int readInt() {
        try {
            return in.readInt();
        } catch (IOException e) {
            return 0;
        }
    }

    public String readString() {
        try {
            return in.readUTF();
        } catch (IOException e) {
            return "";
        }
    }

    public int available() {
        try {
            return in.available();
        } catch (IOException e) {
            return 0;
        }
    }

    /**
     * Skips a block: a count byte, then that many bytes.
     */
    public void skipBlock() {
        int count = read();
        for (int i = 0; i < count; i++) {
            read();
        }
    }

    public void close() {
        try {
            in.close();
        } catch (IOException e) {
        }
    }
}
