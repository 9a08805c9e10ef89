/*
 * Covers files on removable storage that the app cannot write directly. Editing such a file asks
 * for a document tree and keeps the grant; saves, renames and deletes then go through a
 * DocumentsProvider. ReadOnlyCard makes StorageFileHelper.isWritable report false for every file.
 * DeviceQueries routes the resolver's five-argument query into the Bundle form. card() registers a
 * volume with fsUuid CARD-1 at a folder, a CardProvider serving that folder, and a persisted write
 * grant on its root tree; CardProvider's static root and openedMode are shared with the test.
 */
package com.zennorel.tagger;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.os.UserHandle;
import android.os.storage.StorageManager;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsProvider;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.zennorel.tagger.storage.StorageFileHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;
import java.util.TreeSet;

import org.jaudiotagger.tag.FieldKey;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.StorageVolumeBuilder;

/** Removable storage: the document-tree picker, the kept tree, and writes through the tree. */
@RunWith(RobolectricTestRunner.class)
public class StorageTest {

	/**
	 * Tree URIs are built with this authority. card() registers CardProvider under it, so those
	 * URIs resolve to that provider.
	 */
	static final String AUTHORITY = "com.android.externalstorage.documents";

	/** A card whose files the app may read but not write directly. */
	@Implements(StorageFileHelper.class)
	public static class ReadOnlyCard {
		/**
		 * Replaces the static method for every file, so any direct write check fails and the app
		 * has to take the tree path.
		 */
		@Implementation
		public static boolean isWritable(File f) {
			return false;
		}
	}

	/**
	 * A device's resolver asks a provider in the form with a Bundle, the one a documents provider
	 * answers; Robolectric's asks in the older form.
	 */
	@Implements(ContentResolver.class)
	public static class DeviceQueries extends ShadowContentResolver {
		@RealObject
		ContentResolver resolver;

		@Implementation
		@Override
		protected Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			// Packs selection, arguments and sort order into a query Bundle and calls the
			// four-argument query on the real resolver, which is the path the provider is reached
			// by.
			return resolver.query(uri, projection, ContentResolver.createSqlQueryBundle(selection, selectionArgs, sortOrder), null);
		}
	}

	@Test
	@Config(instrumentedPackages = "com.zennorel.tagger.storage", shadows = { ReadOnlyCard.class, DeviceQueries.class })
	public void editAsksForTheTreeOfANotWritableCardKeepsItAndSavesThroughIt() throws Exception {
		Start.licensed = true;
		File song = Fixtures.mp3(Fixtures.folder("card"), "song.mp3", "Blue", "Coltrane", "3");
		// Marks the song's storage as removable; together with isWritable being false, this leads
		// the edit screen to ask for a tree.
		ShadowEnvironment.setExternalStorageRemovable(song, true);
		Edit edit = EditTest.open(song);
		Start.licensed = false;
		// Opening the edit screen is expected to start ACTION_OPEN_DOCUMENT_TREE for a result and
		// to record "secondary" as the analytics save location.
		Intent picker = shadowOf((Activity) edit).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
		assertEquals("secondary", FirebaseAnalytics.getInstance(edit).userProperties.get("savelocation"));
		// The document id is the volume's fsUuid plus a colon with an empty path, which is the
		// card's root; card() uses the same id.
		Uri tree = DocumentsContract.buildTreeDocumentUri(AUTHORITY, "CARD-1:");
		shadowOf((Activity) edit).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(tree));
		assertEquals(tree, ((AndroidApp) edit.getApplication()).getPersistedTreeUri());

		// The provider and volume are registered only now, before the save that must write through
		// them.
		card();
		edit.albumField.setText("Lisbon Tapes");
		EditTest.save(edit, R.id.apply);
		assertEquals("Lisbon Tapes", Fixtures.tag(song).getFirst(FieldKey.ALBUM));
		// Mode "w" shows the save opened the document through the provider for writing. No file of
		// the song's name may be left in the cache folder.
		assertEquals("w", CardProvider.openedMode);
		assertFalse(new File(edit.getCacheDir(), "song.mp3").exists());
	}

	/** The card's documents provider: document ids are "CARD-1:" and the path under the card. */
	public static class CardProvider extends DocumentsProvider {
		/**
		 * Robolectric creates the provider itself, so the folder it serves is passed in through
		 * this static field, set by card().
		 */
		static File root;
		static String openedMode;

		File file(String id) {
			// "CARD-1:album/track.mp3" maps to root/album/track.mp3. "CARD-1:" leaves an empty
			// path and so maps to root itself.
			return new File(root, id.substring(id.indexOf(':') + 1));
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor queryRoots(String[] projection) {
			// No roots are reported; the tests only reach documents through the tree URI.
			return new MatrixCursor(new String[0]);
		}

		@Override
		public Cursor queryDocument(String id, String[] projection) {
			// MatrixCursor's add by column name skips columns not in the projection, so only the
			// requested ones get values.
			MatrixCursor cursor = new MatrixCursor(projection);
			cursor.newRow().add(Document.COLUMN_DOCUMENT_ID, id).add(Document.COLUMN_DISPLAY_NAME, file(id).getName());
			return cursor;
		}

		@Override
		public Cursor queryChildDocuments(String parentId, String[] projection, String sortOrder) {
			MatrixCursor cursor = new MatrixCursor(projection);
			// Child ids join with "/" except right after the root's colon: "CARD-1:" and "album"
			// give "CARD-1:album", and then "CARD-1:album/track.mp3".
			for (String name : file(parentId).list())
				cursor.newRow().add(Document.COLUMN_DOCUMENT_ID, parentId + (parentId.endsWith(":") ? "" : "/") + name)
						.add(Document.COLUMN_DISPLAY_NAME, name);
			return cursor;
		}

		@Override
		public boolean isChildDocument(String parentId, String id) {
			// A plain prefix test: every id under the root "CARD-1:" counts as its child.
			return id.startsWith(parentId);
		}

		@Override
		public String createDocument(String parentId, String mimeType, String name) throws FileNotFoundException {
			String id = parentId + (parentId.endsWith(":") ? "" : "/") + name;
			try {
				// mkdir and createNewFile return false when the entry already exists or cannot be
				// made, and either case is reported as FileNotFoundException.
				if (Document.MIME_TYPE_DIR.equals(mimeType) ? !file(id).mkdir() : !file(id).createNewFile())
					throw new FileNotFoundException(id);
			} catch (IOException e) {
				throw new FileNotFoundException(id);
			}
			return id;
		}

		@Override
		public void deleteDocument(String id) {
			delete(file(id));
		}

		/**
		 * Children are removed first because File.delete does not remove a folder that still has
		 * entries.
		 */
		static void delete(File file) {
			File[] children = file.listFiles();
			for (int i = 0; children != null && i < children.length; i++)
				delete(children[i]);
			file.delete();
		}

		@Override
		public ParcelFileDescriptor openDocument(String id, String mode, CancellationSignal signal) throws FileNotFoundException {
			// The mode is recorded so the test can check how the save opened the file.
			openedMode = mode;
			// parseMode turns mode strings such as "w" or "rw" into ParcelFileDescriptor flags.
			return ParcelFileDescriptor.open(file(id), ParcelFileDescriptor.parseMode(mode));
		}
	}

	/** A removable card with its tree kept, served by CardProvider. */
	static File card() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		File card = Fixtures.folder("card");
		CardProvider.root = card;
		// The volume's fsUuid CARD-1 ties the "CARD-1:" prefix of document ids to the card folder.
		shadowOf(app.getSystemService(StorageManager.class)).addStorageVolume(
				new StorageVolumeBuilder("card", card, "Card", UserHandle.CURRENT, "mounted").setFsUuid("CARD-1").build());
		ProviderInfo info = new ProviderInfo();
		info.authority = AUTHORITY;
		info.exported = true;
		info.grantUriPermissions = true;
		// Both permissions are MANAGE_DOCUMENTS, as for a documents provider, and
		// grantUriPermissions lets the persisted tree grant open documents.
		info.readPermission = info.writePermission = Manifest.permission.MANAGE_DOCUMENTS;
		Robolectric.buildContentProvider(CardProvider.class).create(info);
		// Keeps a write grant on the root tree, as a user's choice in the picker would.
		app.getContentResolver().takePersistableUriPermission(DocumentsContract.buildTreeDocumentUri(AUTHORITY, "CARD-1:"),
				Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		return card;
	}

	@Test
	@Config(shadows = DeviceQueries.class)
	public void renameAndDeleteGoThroughTheTreeWhereAPlainWriteFails() throws Exception {
		File card = card();
		File album = Fixtures.folder("card/album");
		File song = Fixtures.mp3(card, "song.mp3", null, null, null);
		File other = Fixtures.mp3(card, "other.mp3", null, null, null);
		Fixtures.mp3(album, "track.mp3", null, null, null);
		ShadowEnvironment.setExternalStorageRemovable(song, true);
		ShadowEnvironment.setExternalStorageRemovable(other, true);
		ShadowEnvironment.setExternalStorageRemovable(album, true);
		android.preference.PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("homeDir", card.getAbsolutePath()).commit();
		FileChooser chooser = FileChooserTest.open(new Intent());

		// The rename target is in a folder that does not exist yet, so it has to be created
		// through the tree before the file moves there.
		FileChooserTest.rename(chooser, "song.mp3", "new/song.mp3");
		assertEquals("File song.mp3 renamed", ShadowToast.getTextOfLatestToast());
		assertTrue(new File(card, "new/song.mp3").length() > 0);
		assertFalse(song.exists());

		// Context item 4 on the folder asks for confirmation. The deletion finishes off the main
		// thread, hence the wait for the toast.
		FileChooserTest.context(chooser, "album", 4);
		Fixtures.press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		Fixtures.idleUntil(() -> "Deleted".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(album.exists());

		// A kept tree on a volume that is not found serves no document: the rename fails, and
		// nothing is written elsewhere on the card.
		ContentResolver resolver = chooser.getContentResolver();
		// After this swap, the only kept tree names CARD-2, a UUID that matches no registered
		// volume.
		resolver.releasePersistableUriPermission(DocumentsContract.buildTreeDocumentUri(AUTHORITY, "CARD-1:"), Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		resolver.takePersistableUriPermission(DocumentsContract.buildTreeDocumentUri(AUTHORITY, "CARD-2:"), Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		FileChooserTest.rename(chooser, "other.mp3", "more/other.mp3");
		assertEquals("Renaming file other.mp3 failed", ShadowToast.getTextOfLatestToast());
		assertTrue(other.exists());
		// The card holds only the earlier rename's folder and the untouched file; no "more" folder
		// was created.
		assertEquals("[new, other.mp3]", new TreeSet<>(Arrays.asList(card.list())).toString());
	}
}
