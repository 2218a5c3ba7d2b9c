package core.util;

/**
 * A record of consecutive packet values, cut out of a received packet.
 */
public class ServerInfo {
    public Pair[] pairs;

    public ServerInfo(int count) {
        pairs = new Pair[count];
    }

    public int getInt(int index) {
        return pairs[index].intValue();
    }

    public String getString(int index) {
        return pairs[index].toString();
    }
}
