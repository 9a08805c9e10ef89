package filestats;

import java.io.File;

/**
 * Size and date of a file, as the file chooser sorts and shows them.
 */
public final class FileStats {

	public static long size(File file) {
		return file.length();
	}

	public static long lastModified(File file) {
		return file.lastModified();
	}
}
