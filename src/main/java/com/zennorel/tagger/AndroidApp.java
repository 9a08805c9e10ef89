/*
 * Application subclass that hands out a lazily created FirebaseAnalytics and a process-wide
 * FirebaseRemoteConfig, and reports the first persisted tree URI permission. On its first call,
 * getRemoteConfig takes the config from getInstance(), encodes the static defaults to byte arrays,
 * and writes them into config.activeConfig under the "configns:firebase" key while holding
 * config.lock's write lock. It then registers a callback on fetch() that logs the outcome and calls
 * activateFetched() on success.
 */
package com.zennorel.tagger;

import android.annotation.TargetApi;
import android.app.Application;
import android.content.UriPermission;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.google.android.gms.internal.ConfigConstants;
import com.google.android.gms.internal.ConfigContainer;
import com.google.android.gms.internal.FetchState;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crash.FirebaseCrash;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AndroidApp extends Application 
{
	private FirebaseAnalytics analytics;
	private static FirebaseRemoteConfig remoteConfig;
	private static final Map<String, Object> defaultValues = new HashMap<> ();

	static
	{
		// Defaults hold one Boolean entry, which the loop below encodes from its string form true.
		defaultValues.put ("use_ads_amazon", true);	
	}

	/**
	 * Created on the first call and cached in the field for all later calls.
	 */
	public final FirebaseAnalytics getAnalytics ()
	{
		if (analytics == null)
			analytics = FirebaseAnalytics.getInstance (this);
		return analytics;
	}

	/**
	 * Only the first call does the setup below; later calls return the cached instance.
	 */
	public static FirebaseRemoteConfig getRemoteConfig ()
	{
		if (remoteConfig == null)
		{
			FirebaseRemoteConfig config = FirebaseRemoteConfig.getInstance ();
			// Assigned before the setup so the callback registered below can reach it through the
			// static field.
			remoteConfig = config;

			// Convert the default values to byte arrays
			boolean noDefaults = defaultValues == null || defaultValues.isEmpty ();
			Map<String, byte[]> byteDefaults = new HashMap<> ();
			if (!noDefaults)
			{
				for (String key : defaultValues.keySet ())
				{
					Object value = defaultValues.get (key);
					byte[] bytes;
					// Each supported type goes through toString before encoding with ConfigConstants.CHARSET, byte[]
					// is used unchanged, and any other type, such as Character, throws
					// IllegalArgumentException.
					if (value instanceof String)
						bytes = ((String) value).getBytes (ConfigConstants.CHARSET);
					else if (value instanceof Long)
						bytes = ((Long) value).toString ().getBytes (ConfigConstants.CHARSET);
					else if (value instanceof Integer)
						bytes = ((Integer) value).toString ().getBytes (ConfigConstants.CHARSET);
					else if (value instanceof Double)
						bytes = ((Double) value).toString ().getBytes (ConfigConstants.CHARSET);
					else if (value instanceof Float)
						bytes = ((Float) value).toString ().getBytes (ConfigConstants.CHARSET);
					else if (value instanceof byte[])
						bytes = (byte[]) value;
					else if (value instanceof Boolean)
						bytes = ((Boolean) value).toString ().getBytes (ConfigConstants.CHARSET);
					else
						throw new IllegalArgumentException ("The type of a default value needs to beone of String, Long, Double, Boolean, or byte[].");
					byteDefaults.put (key, bytes);
				}
			}

			// Store the defaults in the "configns:firebase" namespace
			config.lock.writeLock ().lock ();
			// The lock is released in finally, so a failing write inside the block still unlocks
			// it.
			try
			{
				// changed stays false only on the no-defaults path when there is nothing to clear:
				// activeConfig is null, holds no values, or the namespace entry is absent or empty.
				boolean changed = true;
				if (noDefaults)
				{
					ConfigContainer current = config.activeConfig;
					if (current == null || !current.hasValues () || current.values.get ("configns:firebase") == null
							|| current.values.get ("configns:firebase").isEmpty ())
						changed = false;
					else
					{
						config.activeConfig.setNamespace (null, "configns:firebase");
						config.activeConfig.timestamp = System.currentTimeMillis ();
					}
				}
				else
				{
					// When activeConfig is missing, a container is created with an empty map and the
					// current time; the encoded defaults are then written and its timestamp stamped.
					if (config.activeConfig == null)
						config.activeConfig = new ConfigContainer (new HashMap<> (), System.currentTimeMillis (), null);
					config.activeConfig.setNamespace (byteDefaults, "configns:firebase");
					config.activeConfig.timestamp = System.currentTimeMillis ();
				}
				if (changed)
				{
					// After a change, any pending entry for the namespace is removed before
					// config.defaultsChanged() is called.
					FetchState pending = config.fetchState;
					if (pending.pendingValues.get ("configns:firebase") != null)
						pending.pendingValues.remove ("configns:firebase");
					config.defaultsChanged ();
				}
			}
			finally
			{
				config.lock.writeLock ().unlock ();
			}

			// The callback checks task.isSuccessful(): on true it logs at INFO and calls
			// activateFetched(), otherwise it logs at WARN.
			remoteConfig.fetch ().addOnCompleteListener (new OnCompleteListener<Void> ()
			{
				@Override
				public void onComplete (Task<Void> task)
				{
					if (task.isSuccessful ())
					{
						FirebaseCrash.logcat (Log.INFO, "foo", "Fetch Succeeded");
						remoteConfig.activateFetched ();
					}
					else
					{
						FirebaseCrash.logcat (Log.WARN, "foo", "Fetch Failed");
					}
				}
			});
		}
		return remoteConfig;
	}

	/**
	 * getPersistedUriPermissions needs API 19, hence the KitKat target. Returns the URI of the
	 * first persisted permission, or null when there are none.
	 */
	@TargetApi (Build.VERSION_CODES.KITKAT)
	public final Uri getPersistedTreeUri () 
	{
		Uri treeUri = null;
		List<UriPermission> permissions = getContentResolver ().getPersistedUriPermissions ();
		if (permissions != null && permissions.size () > 0)
			treeUri = permissions.get (0).getUri ();
		return treeUri;
	}
}
