package core.util;

/**
 * A typed value carried in a packet: the numeric types give their number, StringValue its text.
 */
public abstract class Pair {
    public abstract int intValue();

    public abstract void setValue(int value);

    public abstract String toString();
}
