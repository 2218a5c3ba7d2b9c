package engine.util;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * A table of objects keyed by int. keyEnumeration walks the stored objects and valueEnumeration
 * their keys, as PairEnumerator.nextKey callers expect widgets and regions from it.
 */
public class EnumSource {
    private final Hashtable table;

    public EnumSource(int capacity) {
        table = new Hashtable(capacity);
    }

    public void put(int key, Object value) {
        table.put(new Integer(key), value);
    }

    public Object get(int key) {
        return table.get(new Integer(key));
    }

    public boolean containsKey(int key) {
        return table.containsKey(new Integer(key));
    }

    public void remove(int key) {
        table.remove(new Integer(key));
    }

    public void clear() {
        table.clear();
    }

    public int size() {
        return table.size();
    }

    public Enumeration keyEnumeration() {
        return table.elements();
    }

    public Enumeration valueEnumeration() {
        return table.keys();
    }
}
