/*
 * Stand-in for Firebase remote config's container of values: namespace to key to bytes.
 */
package com.google.android.gms.internal;

import java.util.List;
import java.util.Map;

public class ConfigContainer {

	public final Map<String, Map<String, byte[]>> values;
	public long timestamp;
	public List<byte[]> experiments;

	public ConfigContainer(Map<String, Map<String, byte[]>> values, long timestamp, List<byte[]> experiments) {
		this.values = values;
		this.timestamp = timestamp;
		this.experiments = experiments;
	}

	/** Whether any namespace holds values. */
	public boolean hasValues() {
		return !values.isEmpty();
	}

	/** Replaces a namespace's values; null removes it. */
	public void setNamespace(Map<String, byte[]> namespaceValues, String namespace) {
		if (namespaceValues == null)
			values.remove(namespace);
		else
			values.put(namespace, namespaceValues);
	}
}
