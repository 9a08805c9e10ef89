/*
 * Stand-in for Firebase remote config's constants (shrunk name): the charset values are encoded in.
 */
package com.google.android.gms.internal;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public class g {
	public static final Charset a = StandardCharsets.UTF_8;
}
