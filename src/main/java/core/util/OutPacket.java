/*
 * Builds one outgoing message in an in-memory buffer. begin writes the u16 opcode, each write
 * method appends a tag byte and then the value, and toBytes puts the int32 body length in front.
 * The opcode constructor calls begin. With the no-argument constructor, begin must come first,
 * because begin resets the buffer and so drops anything written before it.
 */
package core.util;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Builds one outgoing frame: int32 length of what follows, u16 opcode, then each value as a type
 * tag (1 byte, 2 short, 3 int, 4 string, 5 raw bytes) and its big-endian payload.
 */
public class OutPacket {
    public static final int TAG_BYTE = 1;
    public static final int TAG_SHORT = 2;
    public static final int TAG_INT = 3;
    public static final int TAG_STRING = 4;
    public static final int TAG_BYTES = 5;

    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    private final DataOutputStream out = new DataOutputStream(buffer);

    public OutPacket() {
    }

    public OutPacket(int opcode) {
        begin(opcode);
    }

    public void begin(int opcode) {
        // Resetting lets one OutPacket be reused for another frame, which then starts with the new
        // opcode.
        buffer.reset();
        try {
            out.writeShort(opcode);
        } catch (IOException e) {
        }
    }

    public void writeByte(int value) {
        try {
            out.writeByte(TAG_BYTE);
            out.writeByte(value);
        } catch (IOException e) {
        }
    }

    public void writeShort(int value) {
        try {
            out.writeByte(TAG_SHORT);
            out.writeShort(value);
        } catch (IOException e) {
        }
    }

    public void writeInt(int value) {
        try {
            out.writeByte(TAG_INT);
            out.writeInt(value);
        } catch (IOException e) {
        }
    }

    public void writeString(String value) {
        try {
            out.writeByte(TAG_STRING);
            // A null string goes out as an empty one: a u16 length of 0 and no bytes.
            out.writeUTF(value == null ? "" : value);
        } catch (IOException e) {
        }
    }

    /**
     * Raw bytes (tag 5, u16 length); the server sends these, e.g. a map's tiles.
     */
    public void writeBytes(byte[] value) {
        try {
            out.writeByte(TAG_BYTES);
            // The length comes before the bytes so a reader knows where the next tag starts.
            out.writeShort(value.length);
            out.write(value);
        } catch (IOException e) {
        }
    }

    public void writePair(Pair value) {
        // Byte and short Pairs keep their narrow tags, and StringValue sends its text. Every other
        // Pair, including IntValue and TimePair, goes out as an int through intValue.
        if (value instanceof ByteValue) {
            writeByte(((ByteValue) value).value);
        } else if (value instanceof ShortValue) {
            writeShort(((ShortValue) value).value);
        } else if (value instanceof StringValue) {
            writeString(value.toString());
        } else {
            writeInt(value.intValue());
        }
    }

    public byte[] toBytes() {
        byte[] body = buffer.toByteArray();
        byte[] frame = new byte[body.length + 4];
        // n counts the opcode and values but not these 4 bytes. For example, an opcode plus one
        // writeInt gives n = 2 + 5 = 7 and a frame of 11 bytes, highest length byte first.
        int n = body.length;
        frame[0] = (byte) (n >>> 24);
        frame[1] = (byte) (n >>> 16);
        frame[2] = (byte) (n >>> 8);
        frame[3] = (byte) n;
        System.arraycopy(body, 0, frame, 4, n);
        return frame;
    }
}
