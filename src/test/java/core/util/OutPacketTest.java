/*
 * Checks the bytes OutPacket produces: a four-byte big-endian length of everything after it, a
 * two-byte opcode, then each value led by a one-byte type tag.
 */
package core.util;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class OutPacketTest {
    @Test
    public void writesLengthOpcodeAndTaggedValues() {
        OutPacket packet = new OutPacket(1504);
        packet.writeInt(1406);
        packet.writeByte(53);
        packet.writePair(new ShortValue((short) -2));
        packet.writePair(new StringValue("ab"));
        // Length 17 is the opcode's 2 bytes plus 5 + 2 + 3 + 5 for the tagged values; the string
        // carries a two-byte length before its characters.
        byte[] expected = {
            0, 0, 0, 17,            // length of what follows
            0x05, (byte) 0xE0,      // opcode 1504
            3, 0, 0, 0x05, 0x7E,    // int 1406
            1, 53,                  // byte 53
            2, (byte) 0xFF, (byte) 0xFE, // short -2
            4, 0, 2, 'a', 'b'       // string "ab"
        };
        assertArrayEquals(expected, packet.toBytes());
    }

    @Test
    public void beginStartsTheFrameAgain() {
        OutPacket packet = new OutPacket(1);
        packet.writeByte(9);
        // begin drops the byte written before it, so only a new header remains: length 2, then
        // opcode 2.
        packet.begin(2);
        assertArrayEquals(new byte[] {0, 0, 0, 2, 0, 2}, packet.toBytes());
    }
}
