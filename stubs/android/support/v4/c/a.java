/*
 * Stand-in for the support library's document file (shrunk name), which can't be had here: a
 * document in a tree that the storage access framework granted.
 */
package android.support.v4.c;

import android.net.Uri;

public abstract class a {

	final a parent;

	a(a parent) {
		this.parent = parent;
	}

	/** The document's uri. */
	public abstract Uri a();

	/** The child with this display name, or null. */
	public abstract a b(String name);

	/** Creates a folder; null when that fails. */
	public abstract a a(String name);

	/** Creates a file; null when that fails. */
	public abstract a a(String mimeType, String name);

	/** Deletes the document. */
	public abstract boolean c();
}
