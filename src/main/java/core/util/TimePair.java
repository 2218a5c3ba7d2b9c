package core.util;

/**
 * A value stamped with the time (ms) at which it was received, e.g. the start of a status effect.
 */
public class TimePair extends Pair {
    public long time;
    public int value;

    public TimePair(int value, long time) {
        this.value = value;
        this.time = time;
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
