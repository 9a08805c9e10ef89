/*
 * Stand-in for the Play services task completion listener (shrunk name).
 */
package com.google.android.gms.b;

public interface a<T> {
	void a(b<T> task);
}
