/*
 * Re-reads keys and values from the inherited EnumSource: reset() fetches both enumerations and
 * returns size(); nextKey() and nextValue() then advance each independently.
 */
package pmsj.work.data;

import java.util.Enumeration;

import engine.util.EnumSource;

public final class PairEnumerator extends EnumSource {
	protected Enumeration keys;
	protected Enumeration values;

	public PairEnumerator() {
		super(5);
	}

	public final int reset() {
		keys = keyEnumeration();
		values = valueEnumeration();
		return size();
	}

	public final Object nextKey() {
		return keys.nextElement();
	}

	public final Object nextValue() {
		return values.nextElement();
	}
}
