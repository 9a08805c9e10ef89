/*
 * Stand-in for the licence checker (shrunk name) and its licence server, which can't be had
 * here. The server stand-in always refuses.
 */
package com.android.vending.licensing;

import android.content.Context;

public class d {

	/** What a check answers. */
	public interface Callback {
		void allow();

		void dontAllow();
	}

	public d(Context context) {
	}

	/** Asks the licence server; it always refuses. */
	public void checkAccess(Callback callback) {
		callback.dontAllow();
	}

	/** Ends the checker. */
	public void a() {
	}
}
