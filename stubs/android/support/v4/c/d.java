/*
 * Stand-in for the support library's tree document file (shrunk name), which can't be had here.
 * Each call goes through DocumentsContract and the content resolver.
 */
package android.support.v4.c;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;

public class d extends a {

	private final Context context;
	private final Uri uri;

	public d(a parent, Context context, Uri uri) {
		super(parent);
		this.context = context;
		this.uri = uri;
	}

	@Override
	public Uri a() {
		return uri;
	}

	@Override
	public a b(String name) {
		Uri children = DocumentsContract.buildChildDocumentsUriUsingTree(uri, DocumentsContract.getDocumentId(uri));
		Cursor c = context.getContentResolver().query(children, new String[] {
				DocumentsContract.Document.COLUMN_DOCUMENT_ID, DocumentsContract.Document.COLUMN_DISPLAY_NAME }, null, null);
		if (c == null)
			return null;
		try {
			while (c.moveToNext()) {
				if (name.equals(c.getString(1)))
					return new d(this, context, DocumentsContract.buildDocumentUriUsingTree(uri, c.getString(0)));
			}
			return null;
		} finally {
			c.close();
		}
	}

	@Override
	public a a(String name) {
		return a(DocumentsContract.Document.MIME_TYPE_DIR, name);
	}

	@Override
	public a a(String mimeType, String name) {
		try {
			Uri created = DocumentsContract.createDocument(context.getContentResolver(), uri, mimeType, name);
			return created == null ? null : new d(this, context, created);
		} catch (Exception e) {
			return null;
		}
	}

	@Override
	public boolean c() {
		try {
			return DocumentsContract.deleteDocument(context.getContentResolver(), uri);
		} catch (Exception e) {
			return false;
		}
	}
}
