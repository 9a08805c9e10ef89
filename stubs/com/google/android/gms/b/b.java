/*
 * Stand-in for a Play services task (shrunk name). Tasks here are already complete when made,
 * so a listener is told at once.
 */
package com.google.android.gms.b;

public class b<T> {

	private final boolean successful;

	public b(boolean successful) {
		this.successful = successful;
	}

	/** Whether the task succeeded. */
	public boolean a() {
		return successful;
	}

	/** Adds a completion listener. */
	public b<T> a(a<T> listener) {
		listener.a(this);
		return this;
	}
}
