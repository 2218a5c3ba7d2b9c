/*
 * Holds one signed byte as a Pair; OutPacket.writePair sends it with tag 1.
 */
package core.util;

public class ByteValue extends Pair {
    public byte value;

    public ByteValue(byte value) {
        this.value = value;
    }

    public int intValue() {
        return value;
    }

    public void setValue(int value) {
        // The cast keeps only the low 8 bits, so setValue(200) stores -56.
        this.value = (byte) value;
    }

    public String toString() {
        return String.valueOf(value);
    }
}
