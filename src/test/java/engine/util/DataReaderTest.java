/*
 * Reads a hand-built buffer in order: the int is four bytes big-endian (0x000567A2 is 354210),
 * read is unsigned, and strings and skipped blocks carry a length prefix.
 */
package engine.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DataReaderTest {
    @Test
    public void readsLayoutValuesAndStopsQuietlyAtTheEnd() {
        byte[] data = {
            0, 5, 0x67, (byte) 0xA2,   // id 354210
            (byte) 0xF0,               // unsigned byte 240
            (byte) 0xFF, (byte) 0xF6,  // short -10
            0, 2, 'o', 'k',            // string "ok"
            3, 1, 2, 3,                // a block of three bytes to skip
            7
        };
        DataReader reader = new DataReader(data);
        assertEquals(354210, reader.readInt());
        assertEquals(240, reader.read());
        assertEquals(-10, reader.readShort());
        assertEquals("ok", reader.readString());
        reader.skipBlock();
        assertEquals(1, reader.available());
        assertEquals(7, reader.read());
        // Past the end, read gives -1, while readInt and readString fall back to 0 and the empty
        // string instead of throwing.
        assertEquals(-1, reader.read());
        assertEquals(0, reader.readInt());
        assertEquals("", reader.readString());
    }
}
