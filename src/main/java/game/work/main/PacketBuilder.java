/*
 * Encodes outgoing network messages and holds a shared list of decoded values. Each static sender
 * starts an OutPacket with an opcode, which is either fixed in the method or supplied by the
 * caller. It writes its arguments in parameter order, either as fixed-width bytes, shorts and ints
 * or as Pair encodings, and passes the finished bytes to Connection.send in the same call. The
 * senders therefore share no state and need no setup. The instance side works on the values vector
 * of the builder that getInstance creates on first use: each getter casts the element at a
 * position to the type it expects, and clear empties the vector.
 */
package game.work.main;

import java.util.Vector;

import core.util.OutPacket;
import core.util.Pair;
import core.util.IntValue;
import core.util.ServerInfo;
import core.util.ByteValue;
import core.util.ShortValue;
import core.util.StringValue;

/**
 * Static senders each build one packet and hand its bytes to Connection.send in the same
 * call. The shared instance holds a list of values that the getters read by position.
 */
public final class PacketBuilder {
    /**
     * Set by getInstance on first use; because the field is public, assigning it replaces the
     * shared builder for every later caller.
     */
    public static PacketBuilder instance;
    /**
     * Mixes wrapper objects such as ByteValue, ShortValue and StringValue with raw byte arrays, so
     * each getter must be called with a position holding the type it casts to.
     */
    public Vector values = new Vector();

    /**
     * The first call creates the builder, and later calls return that same object until instance
     * is reassigned.
     */
    public static PacketBuilder getInstance() {
        PacketBuilder current;
        if ((current = instance) == null) {
            current = instance = new PacketBuilder();
        }

        return current;
    }

    /**
     * Fixed opcode 1403, so callers choose only the type byte and the four int fields that follow
     * it.
     */
    public static void sendByteAndFourInts(byte type, int first, int second, int third, int fourth) {
        OutPacket packet = new OutPacket();
        packet.begin(1403);
        packet.writeByte(type);
        packet.writeInt(first);
        packet.writeInt(second);
        packet.writeInt(third);
        packet.writeInt(fourth);
        Connection.send(packet.toBytes());
    }

    /**
     * Opcode 1095 with a constant leading byte 6, so the caller's type byte is the second byte of
     * the payload, followed by the short.
     */
    public static void sendByteAndShort(byte type, short value) {
        OutPacket packet = new OutPacket();
        packet.begin(1095);
        packet.writeByte(6);
        packet.writeByte(type);
        packet.writeShort(value);
        Connection.send(packet.toBytes());
    }

    /**
     * The smallest caller-chosen layout: the opcode and one byte.
     */
    public static void sendByte(int opcode, byte value) {
        OutPacket packet = new OutPacket();
        packet.begin(opcode);
        packet.writeByte(value);
        Connection.send(packet.toBytes());
    }

    /**
     * This and the other fixed-count byte senders hand the opcode to the OutPacket constructor
     * instead of calling begin; the bytes follow in argument order.
     */
    public static void sendTwoBytes(int opcode, byte first, byte second) {
        OutPacket packet = new OutPacket(opcode);
        packet.writeByte(first);
        packet.writeByte(second);
        Connection.send(packet.toBytes());
    }

    public static void sendThreeBytes(int opcode, byte first, byte second, byte third) {
        OutPacket packet = new OutPacket(opcode);
        packet.writeByte(first);
        packet.writeByte(second);
        packet.writeByte(third);
        Connection.send(packet.toBytes());
    }

    public static void sendFourBytes(int opcode, byte first, byte second, byte third, byte fourth) {
        OutPacket packet = new OutPacket(opcode);
        packet.writeByte(first);
        packet.writeByte(second);
        packet.writeByte(third);
        packet.writeByte(fourth);
        Connection.send(packet.toBytes());
    }

    /**
     * Fixed opcode 1145; a constant 0 byte comes first, then id, first, second and value in that
     * order.
     */
    public static void sendTwoBytesAndInt(int id, byte first, byte second, int value) {
        OutPacket packet = new OutPacket();
        packet.begin(1145);
        packet.writeByte(0);
        packet.writeInt(id);
        packet.writeByte(first);
        packet.writeByte(second);
        packet.writeInt(value);
        Connection.send(packet.toBytes());
    }

    /**
     * Layout is one byte then one int; the methods from sendByteIntByte through sendByteFiveInts
     * keep the same byte-then-int prefix and add further fields after it.
     */
    public static void sendByteAndInt(int opcode, byte first, int second) {
        OutPacket packet = new OutPacket(opcode);
        packet.writeByte(first);
        packet.writeInt(second);
        Connection.send(packet.toBytes());
    }

    public static void sendByteIntByte(int opcode, byte first, int second, byte third) {
        OutPacket packet = new OutPacket();
        packet.begin(opcode);
        packet.writeByte(first);
        packet.writeInt(second);
        packet.writeByte(third);
        Connection.send(packet.toBytes());
    }

    public static void sendByteIntTwoBytes(int opcode, byte first, int second, byte third, byte fourth) {
        OutPacket packet = new OutPacket();
        packet.begin(opcode);
        packet.writeByte(first);
        packet.writeInt(second);
        packet.writeByte(third);
        packet.writeByte(fourth);
        Connection.send(packet.toBytes());
    }

    /**
     * Interleaves widths as byte, int, byte, int, byte, so argument order matters even where two
     * parameters share a type.
     */
    public static void sendByteIntByteIntByte(int opcode, byte first, int second, byte third, int fourth, byte fifth) {
        OutPacket packet = new OutPacket();
        packet.begin(opcode);
        packet.writeByte(first);
        packet.writeInt(second);
        packet.writeByte(third);
        packet.writeInt(fourth);
        packet.writeByte(fifth);
        Connection.send(packet.toBytes());
    }

    public static void sendByteTwoInts(int opcode, byte first, int second, int third) {
        OutPacket packet = new OutPacket();
        packet.begin(opcode);
        packet.writeByte(first);
        packet.writeInt(second);
        packet.writeInt(third);
        Connection.send(packet.toBytes());
    }

    public static void sendByteTwoIntsByte(int opcode, byte first, int second, int third, byte fourth) {
        OutPacket packet = new OutPacket();
        packet.begin(opcode);
        packet.writeByte(first);
        packet.writeInt(second);
        packet.writeInt(third);
        packet.writeByte(fourth);
        Connection.send(packet.toBytes());
    }

    public static void sendByteTwoIntsTwoBytes(int opcode, byte first, int second, int third, byte fourth, byte fifth) {
        OutPacket packet = new OutPacket();
        packet.begin(opcode);
        packet.writeByte(first);
        packet.writeInt(second);
        packet.writeInt(third);
        packet.writeByte(fourth);
        packet.writeByte(fifth);
        Connection.send(packet.toBytes());
    }

    public static void sendByteThreeInts(int opcode, byte first, int second, int third, int fourth) {
        OutPacket packet = new OutPacket();
        packet.begin(opcode);
        packet.writeByte(first);
        packet.writeInt(second);
        packet.writeInt(third);
        packet.writeInt(fourth);
        Connection.send(packet.toBytes());
    }

    /**
     * Writes the byte and then five ints, in order second to sixth.
     */
    public static void sendByteFiveInts(int opcode, byte first, int second, int third, int fourth, int fifth, int sixth) {
        OutPacket packet = new OutPacket();
        packet.begin(opcode);
        packet.writeByte(first);
        packet.writeInt(second);
        packet.writeInt(third);
        packet.writeInt(fourth);
        packet.writeInt(fifth);
        packet.writeInt(sixth);
        Connection.send(packet.toBytes());
    }

    public static void sendByteIntArray(int opcode, byte first, int[] values) {
        OutPacket packet;
        (packet = new OutPacket()).begin(opcode);
        packet.writeByte(first);
        // the element count is sent as a single byte
        byte count = (byte)values.length;
        packet.writeByte(count);

        // The loop is bounded by the count byte rather than by values.length; an empty array
        // yields a count of 0 and no ints.
        for(int i = 0; i < count; ++i) {
            byte index = (byte)i;
            packet.writeInt(values[index]);
        }

        Connection.send(packet.toBytes());
    }

    /**
     * The multi-pair senders write each Pair through writePair in argument order with no count or
     * separator, so nothing in the payload records how many pairs it holds.
     */
    public static void sendTwoRefs(int opcode, Pair first, Pair second) {
        OutPacket packet;
        (packet = new OutPacket()).begin(opcode);
        packet.writePair(first);
        packet.writePair(second);
        Connection.send(packet.toBytes());
    }

    public static void sendThreeRefs(int opcode, Pair first, Pair second, Pair third) {
        OutPacket packet;
        (packet = new OutPacket()).begin(opcode);
        packet.writePair(first);
        packet.writePair(second);
        packet.writePair(third);
        Connection.send(packet.toBytes());
    }

    public static void sendFourRefs(int opcode, Pair first, Pair second, Pair third, Pair fourth) {
        OutPacket packet;
        (packet = new OutPacket()).begin(opcode);
        packet.writePair(first);
        packet.writePair(second);
        packet.writePair(third);
        packet.writePair(fourth);
        Connection.send(packet.toBytes());
    }

    public static void sendFiveRefs(int opcode, Pair first, Pair second, Pair third, Pair fourth, Pair fifth) {
        OutPacket packet;
        (packet = new OutPacket()).begin(opcode);
        packet.writePair(first);
        packet.writePair(second);
        packet.writePair(third);
        packet.writePair(fourth);
        packet.writePair(fifth);
        Connection.send(packet.toBytes());
    }

    public static void sendSixRefs(int opcode, Pair first, Pair second, Pair third, Pair fourth, Pair fifth, Pair sixth) {
        OutPacket packet;
        (packet = new OutPacket()).begin(opcode);
        packet.writePair(first);
        packet.writePair(second);
        packet.writePair(third);
        packet.writePair(fourth);
        packet.writePair(fifth);
        packet.writePair(sixth);
        Connection.send(packet.toBytes());
    }

    public static void sendSevenRefs(int opcode, Pair first, Pair second, Pair third, Pair fourth, Pair fifth, Pair sixth, Pair seventh) {
        OutPacket packet;
        (packet = new OutPacket()).begin(opcode);
        packet.writePair(first);
        packet.writePair(second);
        packet.writePair(third);
        packet.writePair(fourth);
        packet.writePair(fifth);
        packet.writePair(sixth);
        packet.writePair(seventh);
        Connection.send(packet.toBytes());
    }

    public static void sendEightRefs(int opcode, Pair first, Pair second, Pair third, Pair fourth, Pair fifth, Pair sixth, Pair seventh, Pair eighth) {
        OutPacket packet;
        (packet = new OutPacket()).begin(opcode);
        packet.writePair(first);
        packet.writePair(second);
        packet.writePair(third);
        packet.writePair(fourth);
        packet.writePair(fifth);
        packet.writePair(sixth);
        packet.writePair(seventh);
        packet.writePair(eighth);
        Connection.send(packet.toBytes());
    }

    /**
     * Short-based layouts start here: a short alone, then a short with one or two ints in
     * sendShortAndInt and sendShortTwoInts.
     */
    public static void sendShort(int opcode, short value) {
        OutPacket packet = new OutPacket();
        packet.begin(opcode);
        packet.writeShort(value);
        Connection.send(packet.toBytes());
    }

    public static void sendShortAndInt(int opcode, short first, int second) {
        OutPacket packet = new OutPacket();
        packet.begin(opcode);
        packet.writeShort(first);
        packet.writeInt(second);
        Connection.send(packet.toBytes());
    }

    public static void sendShortTwoInts(int opcode, short first, int second, int third) {
        OutPacket packet = new OutPacket(opcode);
        packet.writeShort(first);
        packet.writeInt(second);
        packet.writeInt(third);
        Connection.send(packet.toBytes());
    }

    /**
     * Fixed opcode 1999 carrying a single pair.
     */
    public static void sendRef(Pair value) {
        OutPacket packet = new OutPacket();
        packet.begin(1999);
        packet.writePair(value);
        Connection.send(packet.toBytes());
    }

    /**
     * Fixed opcode 1009: three leading pairs, then every element of rest, with no length field
     * before the trailing pairs.
     */
    public static void sendThreeRefsAndArray(Pair first, Pair second, Pair third, Pair[] rest) {
        OutPacket packet;
        (packet = new OutPacket()).begin(1009);
        packet.writePair(first);
        packet.writePair(second);
        packet.writePair(third);

        for(int i = 0; i < rest.length; ++i) {
            packet.writePair(rest[i]);
        }

        Connection.send(packet.toBytes());
    }

    /**
     * Fixed opcode 1500; like sendThreeRefsAndArray, it writes no element count.
     */
    public static void sendTwoRefsAndIntArray(Pair first, Pair second, int[] values) {
        OutPacket packet;
        (packet = new OutPacket()).begin(1500);
        packet.writePair(first);
        packet.writePair(second);

        for(int i = 0; i < values.length; ++i) {
            // Each int is wrapped in an IntValue so it goes out through writePair like the two
            // leading pairs, rather than as a bare writeInt.
            Pair entry = new IntValue(values[(byte)i]);
            packet.writePair(entry);
        }

        Connection.send(packet.toBytes());
    }

    /**
     * Opcode and one int only.
     */
    public static void sendInt(int opcode, int value) {
        OutPacket packet = new OutPacket();
        packet.begin(opcode);
        packet.writeInt(value);
        Connection.send(packet.toBytes());
    }

    /**
     * Throws ClassCastException when the element at index is not a ByteValue, and
     * ArrayIndexOutOfBoundsException when index is not below the vector's size; the other typed
     * getters fail the same way.
     */
    public final byte getByte(int index) {
        return ((ByteValue)this.values.elementAt(index)).value;
    }

    /**
     * Copies count consecutive values starting at offset into a new ServerInfo, relying on its
     * constructor to size pairs for count entries. For example count 3 and offset 2 puts elements
     * 2, 3 and 4 into pairs[0] to pairs[2]. offset plus count must not exceed the vector size, and
     * every element in that range must be a Pair.
     */
    public final ServerInfo copyRange(int count, int offset) {
        ServerInfo info = new ServerInfo(count);
        Pair[] pairs = info.pairs;

        for(int i = 0; i < count; ++i) {
            pairs[i] = (Pair)this.values.elementAt(i + offset);
        }

        return info;
    }

    public final short getShort(int index) {
        return ((ShortValue)this.values.elementAt(index)).value;
    }

    /**
     * Empties the shared list, so positions count from 0 again for whatever is added next.
     */
    public final void clear() {
        this.values.removeAllElements();
    }

    /**
     * Accepts any Pair subtype and converts it through intValue; getIntField evaluates the same
     * expression, so both return the same result for the same index.
     */
    public final int getIntValue(int index) {
        return ((Pair)this.values.elementAt(index)).intValue();
    }

    public final int getIntField(int index) {
        return ((Pair)this.values.elementAt(index)).intValue();
    }

    public final String getString(int index) {
        return ((StringValue)this.values.elementAt(index)).getText();
    }

    /**
     * Unlike the other getters, the element here must be a raw byte array, not a wrapper.
     */
    public final byte[] getBytes(int index) {
        return (byte[])this.values.elementAt(index);
    }

    /**
     * Returns the stored element itself, so changes made through it show in the shared list.
     */
    public final Pair getRef(int index) {
        return (Pair)this.values.elementAt(index);
    }
}
