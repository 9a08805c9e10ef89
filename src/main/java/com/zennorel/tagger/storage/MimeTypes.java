package com.zennorel.tagger.storage;

import android.webkit.MimeTypeMap;

import com.zennorel.tagger.FileHelper;

/**
 * MIME type of a file created through the document tree, from its name.
 */
public final class MimeTypes {

	public static String fromFileName(String name) {
		String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(FileHelper.getExtension(name));
		return type != null ? type : "application/octet-stream";
	}
}
