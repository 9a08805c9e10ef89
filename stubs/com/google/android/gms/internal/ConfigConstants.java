/*
 * Stand-in for Firebase remote config's constants: the charset values are encoded in.
 */
package com.google.android.gms.internal;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public class ConfigConstants {
	public static final Charset CHARSET = StandardCharsets.UTF_8;
}
