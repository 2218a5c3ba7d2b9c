/*
 * A mutable int Pair; OutPacket.writePair falls through to writeInt for it, sending tag 3 and four
 * bytes.
 */
package core.util;

public class IntValue extends Pair {
    public int value;

    public IntValue(int value) {
        this.value = value;
    }

    public int intValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }

    public String toString() {
        return String.valueOf(value);
    }
}
