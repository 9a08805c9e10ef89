/*
 * Stand-in for Firebase remote config, which can't be had here. It keeps the defaults written
 * into activeConfig, and its fetch is answered as failed: no config server exists.
 */
package com.google.firebase.remoteconfig;

import com.google.android.gms.internal.ConfigContainer;
import com.google.android.gms.internal.FetchState;
import com.google.android.gms.tasks.Task;

import java.util.concurrent.locks.ReentrantReadWriteLock;

public class FirebaseRemoteConfig {

	private static FirebaseRemoteConfig instance;

	/** The active config, by namespace. */
	public ConfigContainer activeConfig;
	/** Fetches in progress. */
	public final FetchState fetchState = new FetchState();
	public final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

	public static synchronized FirebaseRemoteConfig getInstance() {
		if (instance == null)
			instance = new FirebaseRemoteConfig();
		return instance;
	}

	/** Makes a fetched config active; no fetch ever succeeds here, so there is none. */
	public boolean activateFetched() {
		return false;
	}

	/** Called after the defaults change. */
	public void defaultsChanged() {
		if (activeConfig != null)
			activeConfig.timestamp = System.currentTimeMillis();
	}

	/** Fetches the config; without a server the task fails. */
	public Task<Void> fetch() {
		return new Task<Void>(false);
	}
}
