/*
 * Stand-in for Firebase remote config under its shrunk name, which can't be had here. It keeps
 * the defaults written into c, and its fetch, d(), is answered as failed: no config server exists.
 */
package com.google.firebase.a;

import com.google.android.gms.b.b;
import com.google.android.gms.internal.f;
import com.google.android.gms.internal.h;

import java.util.concurrent.locks.ReentrantReadWriteLock;

public class a {

	private static a instance;

	/** The active config, by namespace. */
	public f c;
	/** Fetches in progress. */
	public final h d = new h();
	public final ReentrantReadWriteLock e = new ReentrantReadWriteLock();

	public static synchronized a a() {
		if (instance == null)
			instance = new a();
		return instance;
	}

	/** Makes a fetched config active; no fetch ever succeeds here, so there is none. */
	public boolean b() {
		return false;
	}

	/** Called after the defaults change. */
	public void c() {
		if (c != null)
			c.b = System.currentTimeMillis();
	}

	/** Fetches the config; without a server the task fails. */
	public b<Void> d() {
		return new b<Void>(false);
	}
}
