/*
 * Stand-in for Firebase remote config's fetch state: pending values by namespace.
 */
package com.google.android.gms.internal;

import java.util.HashMap;
import java.util.Map;

public class FetchState {
	public final Map<String, Map<String, byte[]>> pendingValues = new HashMap<>();
}
