/*
 * Stand-in for Firebase remote config's fetch state (shrunk name): pending values by namespace.
 */
package com.google.android.gms.internal;

import java.util.HashMap;
import java.util.Map;

public class h {
	public final Map<String, Map<String, byte[]>> c = new HashMap<>();
}
