/*
 * Holds one signed short as a Pair; OutPacket.writePair sends it with tag 2.
 */
package core.util;

public class ShortValue extends Pair {
    public short value;

    public ShortValue(short value) {
        this.value = value;
    }

    public int intValue() {
        return value;
    }

    public void setValue(int value) {
        // The cast keeps only the low 16 bits, so setValue(40000) stores -25536.
        this.value = (short) value;
    }

    public String toString() {
        return String.valueOf(value);
    }
}
