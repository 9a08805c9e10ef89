/*
 * Stand-in for a Play services task. Tasks here are already complete when made, so a listener is
 * told at once.
 */
package com.google.android.gms.tasks;

public class Task<T> {

	private final boolean successful;

	public Task(boolean successful) {
		this.successful = successful;
	}

	public boolean isSuccessful() {
		return successful;
	}

	public Task<T> addOnCompleteListener(OnCompleteListener<T> listener) {
		listener.onComplete(this);
		return this;
	}
}
