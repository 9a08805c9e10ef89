/*
 * Application subclass that hands out a lazily created FirebaseAnalytics and a process-wide `a`
 * instance, and reports the first persisted tree URI permission. On its first call,
 * getRemoteConfig takes `a` from a.a(), encodes the static defaults to byte arrays, and writes
 * them into config.c under the "configns:firebase" key while holding config.e's write lock. It
 * then registers a callback on d() that logs the outcome and calls b() on success.
 */
package com.zennorel.tagger;

import android.annotation.TargetApi;
import android.app.Application;
import android.content.UriPermission;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.google.android.gms.b.b;
import com.google.android.gms.internal.h;
import com.google.firebase.a.a;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crash.FirebaseCrash;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AndroidApp extends Application 
{
	private FirebaseAnalytics analytics;
	private static a remoteConfig;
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
	public static a getRemoteConfig ()
	{
		if (remoteConfig == null)
		{
			a config = a.a ();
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
					// Each supported type goes through toString before encoding with g.a, byte[]
					// is used unchanged, and any other type, such as Character, throws
					// IllegalArgumentException.
					if (value instanceof String)
						bytes = ((String) value).getBytes (com.google.android.gms.internal.g.a);
					else if (value instanceof Long)
						bytes = ((Long) value).toString ().getBytes (com.google.android.gms.internal.g.a);
					else if (value instanceof Integer)
						bytes = ((Integer) value).toString ().getBytes (com.google.android.gms.internal.g.a);
					else if (value instanceof Double)
						bytes = ((Double) value).toString ().getBytes (com.google.android.gms.internal.g.a);
					else if (value instanceof Float)
						bytes = ((Float) value).toString ().getBytes (com.google.android.gms.internal.g.a);
					else if (value instanceof byte[])
						bytes = (byte[]) value;
					else if (value instanceof Boolean)
						bytes = ((Boolean) value).toString ().getBytes (com.google.android.gms.internal.g.a);
					else
						throw new IllegalArgumentException ("The type of a default value needs to beone of String, Long, Double, Boolean, or byte[].");
					byteDefaults.put (key, bytes);
				}
			}

			// Store the defaults in the "configns:firebase" namespace
			config.e.writeLock ().lock ();
			// The lock is released in finally, so a failing write inside the block still unlocks
			// it.
			try
			{
				// changed stays false only on the no-defaults path when there is nothing to clear:
				// c is null, c.a() is false, or the namespace entry is absent or empty.
				boolean changed = true;
				if (noDefaults)
				{
					com.google.android.gms.internal.f current = config.c;
					if (current == null || !current.a () || current.a.get ("configns:firebase") == null
							|| current.a.get ("configns:firebase").isEmpty ())
						changed = false;
					else
					{
						config.c.a (null, "configns:firebase");
						config.c.b = System.currentTimeMillis ();
					}
				}
				else
				{
					// When c is missing, an f is created with an empty map and the current time;
					// the encoded defaults are then written and c.b is stamped.
					if (config.c == null)
						config.c = new com.google.android.gms.internal.f (new HashMap<> (), System.currentTimeMillis (), null);
					config.c.a (byteDefaults, "configns:firebase");
					config.c.b = System.currentTimeMillis ();
				}
				if (changed)
				{
					// After a change, any entry for the namespace in d's map c is removed before
					// config.c() is called.
					h pending = config.d;
					if (pending.c.get ("configns:firebase") != null)
						pending.c.remove ("configns:firebase");
					config.c ();
				}
			}
			finally
			{
				config.e.writeLock ().unlock ();
			}

			// The callback checks task.a(): on true it logs at INFO and calls b(), otherwise it
			// logs at WARN.
			remoteConfig.d ().a (new com.google.android.gms.b.a<Void> ()
			{
				@Override
				public void a (b<Void> task)
				{
					if (task.a ())
					{
						FirebaseCrash.a (Log.INFO, "foo", "Fetch Succeeded");
						remoteConfig.b ();
					}
					else
					{
						FirebaseCrash.a (Log.WARN, "foo", "Fetch Failed");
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
		List<android.content.UriPermission> permissions = getContentResolver ().getPersistedUriPermissions ();
		if (permissions != null && permissions.size () > 0)
			treeUri = permissions.get (0).getUri ();
		return treeUri;
	}
}
