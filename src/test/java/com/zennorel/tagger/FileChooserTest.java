/*
 * Drives FileChooser through Robolectric over a fixture Music folder, covering browsing and
 * history, search, marking and processing, rename, delete and open. Before each test, files()
 * builds the folder with a.mp3, b.mp3, notes.txt and the folders sub (holding c.mp3) and empty. It
 * stores the folder as the homeDir preference and reloads Start's static settings. Listings load
 * asynchronously, so the helpers wait for the first row or a dialog. Context actions are sent
 * straight to onContextItemSelected with a made-up menu info: 1 marks, 3 edits an entry's audio, 4
 * deletes, 5 renames, 6 opens and 8 goes to a result's folder.
 */
package com.zennorel.tagger;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FileChooserTest {

	/**
	 * These are static so EditTest can rebuild the same fixtures through files().
	 */
	static File music, sub, empty, a, b, c, notes;

	@Before
	public void setUp() throws Exception {
		files();
	}

	/** A Music folder as home, with audio files, a text file and two folders. */
	static void files() throws Exception {
		music = Fixtures.folder("Music");
		sub = Fixtures.folder("Music/sub");
		empty = Fixtures.folder("Music/empty");
		a = Fixtures.mp3(music, "a.mp3", null, null, null);
		b = Fixtures.mp3(music, "b.mp3", null, null, null);
		c = Fixtures.mp3(sub, "c.mp3", null, null, null);
		// notes.txt is not audio, so it is left out while audioFilesOnly is on.
		notes = new File(music, "notes.txt");
		notes.createNewFile();
		// commit writes the preference before the chooser is built.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("homeDir", music.getAbsolutePath()).commit();
		// This reloads the static settings from the preferences, so values changed by another test
		// do not carry over.
		Start.initialize(RuntimeEnvironment.getApplication());
	}

	static FileChooser open(Intent intent) throws InterruptedException {
		FileChooser chooser = Robolectric.buildActivity(FileChooser.class, intent).setup().get();
		// The wait stops on a listing or on a dialog, such as the one shown when a search finds
		// nothing.
		Fixtures.idleUntil(() -> chooser.fileAdapter.getCount() > 0 || ShadowAlertDialog.getLatestAlertDialog() != null);
		return chooser;
	}

	static List<String> names(FileChooser chooser) {
		List<String> names = new ArrayList<>();
		for (int i = 0; i < chooser.fileAdapter.getCount(); i++)
			names.add(chooser.fileAdapter.getItem(i).getName());
		return names;
	}

	static void click(FileChooser chooser, String name) {
		ListView list = chooser.getListView();
		// Rows are matched by name, and the fixture names are unique, so one row is clicked.
		for (int i = 0; i < list.getCount(); i++) {
			if (chooser.fileAdapter.getItem(i).getName().equals(name))
				list.performItemClick(null, i, i);
		}
	}

	static void context(FileChooser chooser, String name, int itemId) {
		// A name that is not listed gives position -1.
		int position = names(chooser).indexOf(name);
		// No view is passed; the chooser only needs the position from this info.
		final ContextMenu.ContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(null, position, position);
		chooser.onContextItemSelected(new RoboMenuItem(itemId) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return info;
			}
		});
	}

	static void waitForListing(FileChooser chooser, String firstName) throws InterruptedException {
		// The first row's name shows which folder or result list has loaded.
		Fixtures.idleUntil(() -> chooser.fileAdapter.getCount() > 0 && chooser.fileAdapter.getItem(0).getName().equals(firstName));
	}

	@Test
	public void browseListsAudioAndFoldersSortedWithIconsAndNavigates() throws Exception {
		FileChooser chooser = open(new Intent());
		// Folders come first, then files, each sorted by name. notes.txt is hidden.
		assertEquals(Arrays.asList("empty", "sub", "a.mp3", "b.mp3"), names(chooser));
		View row = chooser.fileAdapter.getView(2, null, chooser.getListView());
		assertEquals(FileHelper.formatSize(a.length()), ((CheckedTextView) row.findViewById(R.id.listrow_text2)).getText().toString());
		assertEquals(R.drawable.mime_audio, shadowOf(((android.widget.TextView) row.findViewById(R.id.listrow_text1))
				.getCompoundDrawables()[0]).getCreatedFromResId());

		click(chooser, "sub");
		waitForListing(chooser, "c.mp3");
		// The title is the canonical path of the folder on show.
		assertEquals(sub.getCanonicalPath(), chooser.getTitle().toString());
		chooser.findViewById(R.id.chooser_back).performClick();
		waitForListing(chooser, "empty");
		chooser.findViewById(R.id.chooser_forward).performClick();
		waitForListing(chooser, "c.mp3");
		chooser.findViewById(R.id.chooser_up).performClick();
		waitForListing(chooser, "empty");
		// Going up from Music lists its parent, whose listing starts with Music.
		chooser.findViewById(R.id.chooser_up).performClick();
		waitForListing(chooser, "Music");
		// Home goes back to the homeDir preference, Music.
		chooser.findViewById(R.id.chooser_home).performClick();
		waitForListing(chooser, "empty");
	}

	@Test
	public void searchWithTextListsMatchingFilesAndGoesToTheirFolder() throws Exception {
		FileChooser chooser = open(new Intent().putExtra("search", true).putExtra("searchText", "A"));
		// "A" matches a.mp3 in any case, but not b.mp3 or the folders.
		assertEquals(Arrays.asList("a.mp3"), names(chooser));
		assertEquals("Search results: 1", chooser.getTitle().toString());
		// Context item 8 leaves the results and lists the file's folder.
		context(chooser, "a.mp3", 8);
		waitForListing(chooser, "a.mp3");
		assertEquals(Arrays.asList("a.mp3", "b.mp3"), names(chooser));
		new File(music, "ab.mp3").createNewFile();
		// Options item 3 runs the search "A" again, which now also finds ab.mp3. b.mp3 drops out,
		// which shows this is the search and not a refresh.
		shadowOf(chooser).clickMenuItem(3);
		Fixtures.idleUntil(() -> names(chooser).equals(Arrays.asList("a.mp3", "ab.mp3")));
	}

	@Test
	public void searchWithoutTextListsFoldersHoldingAudio() throws Exception {
		new File(Fixtures.folder("Music/DCIM/Camera"), "IMG_0001.jpg").createNewFile();
		FileChooser chooser = open(new Intent().putExtra("search", true));
		// An empty search lists only folders holding audio, so DCIM, Camera and empty are left
		// out.
		assertEquals(Arrays.asList("Music", "sub"), names(chooser));
	}

	@Test
	public void searchWithoutResultsShowsADialogThatCloses() throws Exception {
		FileChooser chooser = open(new Intent().putExtra("search", true).putExtra("searchText", "zzz"));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Closing this dialog finishes the chooser.
		assertEquals("No audio files found.", shadowOf(dialog).getMessage().toString());
		Fixtures.press(dialog, AlertDialog.BUTTON_POSITIVE);
		assertTrue(chooser.isFinishing());
	}

	@Test
	public void processOpensEditWithMarkedFilesAndMarkedFoldersExpanded() throws Exception {
		FileChooser chooser = open(new Intent());
		click(chooser, "a.mp3");
		context(chooser, "sub", 1);
		assertTrue(chooser.findViewById(R.id.chooser_process).isEnabled());
		chooser.findViewById(R.id.chooser_process).performClick();
		// The marked folder is expanded to its audio, and here its c.mp3 comes before the marked
		// a.mp3.
		assertEquals(Edit.class.getName(), shadowOf(chooser).getNextStartedActivity().getComponent().getClassName());
		assertEquals(Arrays.asList(c, a), FileChooser.selectedFiles);

		context(chooser, "empty", 1);
		// After the first process, marking the empty folder and processing again shows a toast
		// instead of starting Edit.
		chooser.findViewById(R.id.chooser_process).performClick();
		assertEquals("No audio file is marked", ShadowToast.getTextOfLatestToast());

		// Context item 3 on a folder sets its audio files as the selection directly.
		context(chooser, "sub", 3);
		assertEquals(Arrays.asList(c), FileChooser.selectedFiles);
		context(chooser, "empty", 3);
		assertEquals("This folder holds no audio files", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void selectAllTogglesTheFiles() throws Exception {
		FileChooser chooser = open(new Intent());
		// Options item 6 marks every file row but no folder, so row 0, the folder empty, stays
		// unmarked. A second click unmarks them all.
		shadowOf(chooser).clickMenuItem(6);
		assertEquals(2, chooser.getListView().getCheckedItemCount());
		assertFalse(chooser.getListView().isItemChecked(0));
		shadowOf(chooser).clickMenuItem(6);
		assertEquals(0, chooser.getListView().getCheckedItemCount());
	}

	static void rename(FileChooser chooser, String from, String to) {
		context(chooser, from, 5);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(to);
		Fixtures.press(dialog, AlertDialog.BUTTON_POSITIVE);
	}

	@Test
	public void renameSwapsTheRowOrSaysWhy() throws Exception {
		FileChooser chooser = open(new Intent());
		rename(chooser, "b.mp3", "d.mp3");
		assertEquals("File b.mp3 renamed", ShadowToast.getTextOfLatestToast());
		// The renamed row takes the old one's place in the sorted list.
		assertEquals(Arrays.asList("empty", "sub", "a.mp3", "d.mp3"), names(chooser));
		assertTrue(new File(music, "d.mp3").exists());
		rename(chooser, "d.mp3", "d.mp3");
		assertEquals("The name is the same", ShadowToast.getTextOfLatestToast());
		rename(chooser, "d.mp3", "a.mp3");
		assertEquals("Renaming file d.mp3 failed: the name exists", ShadowToast.getTextOfLatestToast());
		// A name that is already taken leaves the file under its old name.
		assertTrue(new File(music, "d.mp3").exists());
		// A path into a folder that does not exist makes the rename fail.
		rename(chooser, "sub", "missing/sub");
		assertEquals("Renaming folder sub failed", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void deleteAfterConfirmRemovesTheRowsOrSaysItFailed() throws Exception {
		FileChooser chooser = open(new Intent());
		context(chooser, "sub", 4);
		// Delete asks for confirmation first. Deleting sub also removes its c.mp3, and the row
		// goes away.
		Fixtures.press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		Fixtures.idleUntil(() -> "Deleted".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(Arrays.asList("empty", "a.mp3", "b.mp3"), names(chooser));
		assertFalse(sub.exists());

		// a.mp3 is removed behind the chooser, so deleting the marked rows with options item 2
		// reports a failure.
		a.delete();
		click(chooser, "a.mp3");
		click(chooser, "b.mp3");
		shadowOf(chooser).clickMenuItem(2);
		Fixtures.press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		Fixtures.idleUntil(() -> "Deleting failed".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void openSendsAViewIntentWithTheFileType() throws Exception {
		// The mp3 mapping is registered so that the intent's MIME type can be checked.
		shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("mp3", "audio/mpeg");
		FileChooser chooser = open(new Intent());
		context(chooser, "a.mp3", 6);
		Intent view = shadowOf(chooser).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		// The data is the canonical file's URI.
		assertEquals(Uri.fromFile(a.getCanonicalFile()), view.getData());
		assertEquals("audio/mpeg", view.getType());
	}
}
