package engine.util;

/**
 * Counters and stage of the current network session.
 */
public class SessionState {
    public static int mode;
    public static int phase;
    public static int sentCount;
    public static int receivedCount;
}
