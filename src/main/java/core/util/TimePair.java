package core.util;

/**
 * A number stamped with the time (ms) at which it was received, e.g. the start of a status effect.
 */
public class TimePair extends IntValue {
    public long time;

    public TimePair(int value, long time) {
        super(value);
        this.time = time;
    }
}
