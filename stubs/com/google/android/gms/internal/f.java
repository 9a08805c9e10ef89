/*
 * Stand-in for Firebase remote config's container of values (shrunk name): namespace to key to bytes.
 */
package com.google.android.gms.internal;

import java.util.List;
import java.util.Map;

public class f {

	public final Map<String, Map<String, byte[]>> a;
	public long b;
	public List<byte[]> c;

	public f(Map<String, Map<String, byte[]>> values, long timestamp, List<byte[]> experiments) {
		a = values;
		b = timestamp;
		c = experiments;
	}

	/** Whether any namespace holds values. */
	public boolean a() {
		return !a.isEmpty();
	}

	/** Replaces a namespace's values; null removes it. */
	public void a(Map<String, byte[]> values, String namespace) {
		if (values == null)
			a.remove(namespace);
		else
			a.put(namespace, values);
	}
}
