/*
 * Copies and deletes files on device storage, first by plain file access and, on API 21 and later,
 * through a document tree the app holds a persisted grant for. findDocumentFile maps a file path
 * to a document by working out the filesystem path of the tree root and walking the relative path
 * segment by segment, creating what is missing. getExtStorageRootPath derives that root and uses
 * getStorageVolumePath to resolve the volume. Failures are mostly reported as false or null rather
 * than thrown.
 */
package com.zennorel.tagger.storage;

import reflection.ReflectInvoker;

import android.annotation.TargetApi;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.provider.DocumentsContract;
import android.support.v4.provider.DocumentFile;
import android.util.Log;

import com.zennorel.tagger.AndroidApp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.nio.channels.FileChannel;

/**
 * Encapsulates file copying and deletion, falling back to the granted document tree when a file cannot
 * be written directly.
 *
 */
public final class StorageFileHelper {

	public AndroidApp app;
	/**
	 * Checked once at class load; it gates the document-tree fallback in copy, delete and volume
	 * lookup.
	 */
	private static boolean usesDocumentTree = Build.VERSION.SDK_INT >= 21;

	public StorageFileHelper(final AndroidApp app) {
		this.app = app;
	}

	/**
	 * Copies a file from one location to another.
	 */
	public boolean copyFile(final File srcFile, final File destFile) {
		FileInputStream inputStream = null;
		OutputStream outStream = null;
		FileChannel inChannel = null;
		FileChannel outChannel = null;

		boolean valid = false;
		try {
			inputStream = new FileInputStream(srcFile);
			// A direct stream gives a FileChannel for a single transfer; the document path yields
			// only an OutputStream, which is copied in 4096-byte chunks below.
			if (isWritable(destFile)) {
				final FileOutputStream out = new FileOutputStream(destFile);
				outChannel = out.getChannel();
				outStream = out;
			} else if (usesDocumentTree) {
				File docFile = destFile;
				final DocumentFile outDoc = findDocumentFile(docFile);
				if (outDoc != null) {
					final OutputStream ostream = app.getContentResolver().openOutputStream(outDoc.getUri());
					// If the provider returns no stream, neither copy branch runs and the method
					// returns false.
					if (ostream != null) {
						outStream = ostream;
					}
				} else {
					// The finally block still closes the input stream before this false is
					// returned.
					return false;
				}
			}

			if (outChannel != null) {
				inChannel = inputStream.getChannel();
				inChannel.transferTo(0, inChannel.size(), outChannel);
				valid = true;
			} else if (outStream != null) {
				byte[] buffer = new byte[4096];
				int len;
				while ((len = inputStream.read(buffer)) != -1) {
					outStream.write(buffer, 0, len);
				}
				valid = true;
			}
		} catch (Exception ex) {
			Log.e("foo", "Error when copying file from " + srcFile.getAbsolutePath()
					+ " to " + destFile.getAbsolutePath(), ex);
			valid = false;
		} finally {
			// Each close has its own try, so a null member or a failing close does not skip the
			// others.
			try {
				inputStream.close();
			} catch (Exception ex) {
			}
			try {
				outStream.close();
			} catch (Exception ex) {
			}
			try {
				inChannel.close();
			} catch (Exception ex) {
			}
			try {
				outChannel.close();
			} catch (Exception ex) {
			}
		}
		return valid;
	}

	/**
	 * Deletes a file from the filesystem.
	 */
	public boolean deleteFile(final File file) throws FileNotFoundException {
		if (file.delete()) {
			return true;
		}
		if (usesDocumentTree) {
			// A file that is already gone is not looked up, since the lookup would create it and
			// its folders.
			if (!file.exists()) {
				return true;
			}
			File docFile = file;
			DocumentFile f = findDocumentFile(docFile);
			if (f != null) {
				return f.delete();
			} else {
				return false;
			}
		} else {
			// Without the tree fallback, a file that no longer exists counts as deleted even
			// though delete reported failure.
			return !file.exists();
		}
	}

	/**
	 * Determines whether a file is writable.
	 */
	public static boolean isWritable(final File f) {
		boolean isExisting = f.exists();
		FileOutputStream fout = null;
		try {
			// Append mode, so probing an existing file leaves its content intact.
			fout = new FileOutputStream(f, true);
			try {
				fout.close();
			} catch (IOException ioe) {
			}
		} catch (FileNotFoundException fnfe) {
			return false;
		}

		boolean isWritable = f.canWrite();
		// Opening the stream creates a missing file, so the probe removes it again.
		if (!isExisting) {
			f.delete();
		}
		return isWritable;
	}

	/**
	 * Finds the document for the given file under the granted document tree, creating missing
	 * directories and the file itself along the way.
	 */
	private DocumentFile findDocumentFile(final File file) throws FileNotFoundException {
		final Uri treeUri = app.getPersistedTreeUri();
		if (treeUri == null) {
			return null;
		}
		
		String fileAbsPath = null;
		try {
			// The canonical form resolves dot segments and links before the prefix test.
			fileAbsPath = file.getCanonicalPath();
		} catch (IOException e) {
			return null;
		}

		String rootPath = getExtStorageRootPath(treeUri);
		if (rootPath != null && !fileAbsPath.startsWith(rootPath)) {
			rootPath = null;
		}
		
		if (rootPath == null) {
			return null;
		}
		
		// Example: root /storage/1234-5678/Music and file /storage/1234-5678/Music/Album/01.mp3
		// give Album/01.mp3, split into Album and 01.mp3; the +1 drops the separator after the
		// root.
		String relPath = fileAbsPath.substring(rootPath.length() + 1);
		DocumentFile treeDoc = null;
		if (Build.VERSION.SDK_INT >= 21) {
			treeDoc = DocumentFile.fromTreeUri(app, treeUri);
		}
		String[] pathSegs = relPath.split("\\/");
		for (int i = 0; i < pathSegs.length; i++) {
			DocumentFile ret = treeDoc.findFile(pathSegs[i]);
			if (ret == null) {
				// Every segment but the last is a folder; the last is created as a file whose MIME
				// type comes from its name.
				if (i < pathSegs.length - 1) {
					treeDoc = treeDoc.createDirectory(pathSegs[i]);
				} else {
					treeDoc = treeDoc.createFile(MimeTypes.fromFileName(pathSegs[i]), pathSegs[i]);
				}
			} else {
				treeDoc = ret;
			}
		}
		return treeDoc;
	}

	/**
	 * Gets the filesystem path that the root of the given tree URI corresponds to, or null when its
	 * volume is not found.
	 */
	private String getExtStorageRootPath(final Uri treeUri) {
		if (treeUri == null) {
			return null;
		}

		String volumeId = null;
		// The text before the first colon of the tree document id is taken as the volume id.
		final String[] split = DocumentsContract.getTreeDocumentId(treeUri).split(":");
		if (split.length > 0) {
			volumeId = split[0];
		}

		String volumePath = getStorageVolumePath(volumeId);
		if (volumePath == null) {
			return null;
		}
		if (volumePath.endsWith(File.separator)) {
			volumePath = volumePath.substring(0, volumePath.length() - 1);
		}

		String volumeAltPath = null;
		final String[] altSplit = DocumentsContract.getTreeDocumentId(treeUri).split(":");
		if (altSplit.length >= 2 && altSplit[1] != null) {
			volumeAltPath = altSplit[1];
		} else {
			// Example: id primary:Music appends /Music to the primary volume path, while id
			// primary: splits to a single element, so the lone separator trims to empty and the
			// volume root itself is returned.
			volumeAltPath = File.separator;
		}
		if (volumeAltPath.endsWith(File.separator)) {
			volumeAltPath = volumeAltPath.substring(0, volumeAltPath.length() - 1);
		}
		if (volumeAltPath != null && volumeAltPath.length() > 0) {
			if (volumeAltPath.startsWith(File.separator)) {
				volumePath += volumeAltPath;
			} else {
				volumePath += File.separator + volumeAltPath;
			}
		}
		return volumePath;
	}

	/**
	 * Finds the path of the storage volume with the given id.
	 */
	private String getStorageVolumePath(final String volId) {
		if (!usesDocumentTree) {
			return null;
		}
		
		try {
			// getVolumeList and the StorageVolume getters are reached by reflection, and any
			// failure along the way yields null.
			StorageManager mStorageManager = (StorageManager) app.getSystemService("storage");
			Class<?> storageVolumeClazz = Class.forName("android.os.storage.StorageVolume");
			Method getVolumeList = mStorageManager.getClass().getMethod("getVolumeList");
			Method getUuid = storageVolumeClazz.getMethod("getUuid");
			Method getPath = storageVolumeClazz.getMethod("getPath");
			Method isPrimary = storageVolumeClazz.getMethod("isPrimary");
			Object result = ReflectInvoker.invoke(getVolumeList, mStorageManager, new Object[]{});

			final int length = Array.getLength(result);
			for (int i = 0; i < length; i++) {
				Object storageVolumeElement = Array.get(result, i);
				final String uuid = (String) ReflectInvoker.invoke(getUuid, storageVolumeElement, new Object[]{});
				final boolean primary = (Boolean) ReflectInvoker.invoke(isPrimary, storageVolumeElement, new Object[]{});
				// The id primary matches the primary volume; other ids are compared with each
				// volume's UUID.
				if (primary && "primary".equals(volId)) {
					return (String) ReflectInvoker.invoke(getPath, storageVolumeElement, new Object[]{});
				}
				if (uuid != null) {
					if (uuid.equals(volId)) {
						return (String) ReflectInvoker.invoke(getPath, storageVolumeElement, new Object[]{});
					}
				}
			}
			return null;
		} catch (Exception ex) {
			return null;
		}
	}
	
	@TargetApi(21)
	public static boolean isRemovable(final File f) {
		try {
			return Environment.isExternalStorageRemovable(f);
		} catch (Exception ex) {
			return false;
		}
	}

}
