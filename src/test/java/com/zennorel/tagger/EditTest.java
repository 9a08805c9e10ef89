/*
 * Drives Edit through Robolectric on mp3 fixtures in a Music folder. It checks reading, merging
 * several files into one form, sequential mode, saving, covers, and the rename and
 * file-name-to-tag templates. Edit takes its files from the static FileChooser.selectedFiles and
 * loads them behind a progress dialog, so open and save wait for that dialog to close before
 * checking anything. The statics Start.licensed and Start.sequential change Edit's behaviour.
 * Every test resets them, because static values outlive a single test.
 */
package com.zennorel.tagger;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EditTest {

	/**
	 * This is the Music fixture folder, made again before each test.
	 */
	File music;

	@Before
	public void licensed() {
		Start.licensed = true;
		// Only sequentialModeShowsOneFileAtATime turns this on, so it is reset for every other
		// test.
		Start.sequential = false;
		music = Fixtures.folder("Music");
	}

	@After
	public void unlicensed() {
		// Resetting this keeps later tests from inheriting a licence they did not ask for.
		Start.licensed = false;
	}

	static Edit open(Intent intent, File... files) throws InterruptedException {
		// Edit reads its file list from this static, not from the intent. An empty list leaves
		// Edit to use the intent's data, as opensOneFileFromAnotherApp does.
		FileChooser.selectedFiles = Arrays.asList(files);
		Edit edit = Robolectric.buildActivity(Edit.class, intent).setup().get();
		// Files load behind the progress dialog, so the fields are only final once it closes.
		Fixtures.idleUntil(() -> !edit.progressDialog.isShowing());
		return edit;
	}

	static Edit open(File... files) throws InterruptedException {
		return open(new Intent(), files);
	}

	/**
	 * This lists each entry's text so the spinner can be compared with a list of strings.
	 */
	static List<String> items(Spinner spinner) {
		List<String> items = new ArrayList<>();
		for (int i = 0; i < spinner.getCount(); i++)
			items.add(spinner.getItemAtPosition(i).toString());
		return items;
	}

	/** Picks a spinner's entry as a user does; the listener runs once the spinner is laid out. */
	static void pick(Spinner spinner, int position) throws InterruptedException {
		// The first idle lays the spinner out, and the second lets onItemSelected run after
		// setSelection.
		Fixtures.idleUntil(() -> true);
		spinner.setSelection(position);
		Fixtures.idleUntil(() -> true);
	}

	/**
	 * Pass R.id.ok or R.id.apply. ok finishes Edit, while apply keeps it open for a second save.
	 */
	static void save(Edit edit, int button) throws InterruptedException {
		edit.findViewById(button).performClick();
		Fixtures.idleUntil(() -> !edit.progressDialog.isShowing());
	}

	static byte[] png(int color) {
		// The image is 40 by 30 pixels in one colour. oneFileShowsItsTagsHeaderAndArtwork checks
		// the stored width of 40.
		Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	/** Answers the image picker with the given bytes. */
	static void pickImage(Edit edit, String name, byte[] data) throws InterruptedException {
		edit.getTabHost().setCurrentTab(2);
		edit.findViewById(R.id.cover_add).performClick();
		// getNext takes the picker intent off the queue so it can be answered below.
		Intent picker = shadowOf((Activity) edit).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
		Uri uri = Uri.parse("content://images/" + name);
		// The shadow resolver hands back these bytes for the made-up content URI.
		shadowOf(edit.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(data));
		shadowOf((Activity) edit).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
		// The picked image is read behind the progress dialog.
		Fixtures.idleUntil(() -> !edit.progressDialog.isShowing());
	}

	@Test
	public void oneFileShowsItsTagsHeaderAndArtwork() throws Exception {
		File song = Fixtures.mp3(music, "song.mp3", "Blue", "Coltrane", "3");
		Edit edit = open(song);
		pickImage(edit, "cover.png", png(0xff3366cc));
		// Saving twice with apply keeps one cover, so a second save does not add it again.
		save(edit, R.id.apply);
		save(edit, R.id.apply);
		edit = open(song);
		assertEquals("Blue", edit.titleField.getText().toString());
		assertEquals("Coltrane", edit.artistField.getText().toString());
		assertEquals("3", edit.trackField.getText().toString());
		assertEquals("song.mp3", edit.fileNameLabel.getText().toString());
		// This header value comes from the fixture mp3 itself, not from any tag.
		assertEquals("44100 Hz", edit.sampleRateField.getText().toString());
		assertEquals(1, edit.coverArtworks.size());
		assertEquals(40, edit.coverArtworks.values().iterator().next().width);
	}

	@Test
	public void withoutLicenceEditReadsNoFile() throws Exception {
		// This overrides the @Before value for this test only.
		Start.licensed = false;
		Edit edit = open(Fixtures.mp3(music, "song.mp3", "Blue", "Coltrane", "3"));
		assertEquals("", edit.titleField.getText().toString());
		// An empty tagsByFile means no file's tag was read.
		assertTrue(Edit.tagsByFile.isEmpty());
		assertEquals("This copy is not licensed, so no file can be edited.",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void severalFilesAreMergedAndAPickFillsTheField() throws Exception {
		File one = Fixtures.mp3(music, "1.mp3", "One", "X", "1");
		File two = Fixtures.mp3(music, "2.mp3", "Two", "X", "2");
		Edit edit = open(one, two);
		// The titles differ, so the field shows <keep>. The spinner holds <keep>, <blank> and then
		// each distinct value.
		assertEquals("<keep>", edit.titleField.getText().toString());
		assertEquals(Arrays.asList("<keep>", "<blank>", "One", "Two"), items(edit.titleSpinner));
		// Both files share artist X, and <keep> is still offered.
		assertEquals(Arrays.asList("<keep>", "<blank>", "X"), items(edit.artistSpinner));
		// Neither file has an album, so only <blank> is offered and the field stays empty.
		assertEquals(Arrays.asList("<blank>"), items(edit.albumSpinner));
		assertEquals("", edit.albumField.getText().toString());
		// Position 3 is "Two", after <keep>, <blank> and "One".
		pick(edit.titleSpinner, 3);
		assertEquals("Two", edit.titleField.getText().toString());
	}

	@Test
	public void sequentialModeShowsOneFileAtATime() throws Exception {
		Start.sequential = true;
		File one = Fixtures.mp3(music, "1.mp3", "One", "X", "1");
		File two = Fixtures.mp3(music, "2.mp3", "Two", "X", "2");
		Edit edit = open(one, two);
		// The file spinner lists absolute paths in the order of selectedFiles.
		assertEquals(Arrays.asList(one.getAbsolutePath(), two.getAbsolutePath()), items(edit.fileSpinner));
		assertEquals("One", edit.titleField.getText().toString());
		pick(edit.fileSpinner, 1);
		// Switching files reloads the fields asynchronously, so the test waits for the second
		// file's title.
		Fixtures.idleUntil(() -> edit.titleField.getText().toString().equals("Two"));
		edit.titleField.setText("Second");
		save(edit, R.id.ok);
		// Only the file on screen got the new title, and the first file is unchanged.
		assertEquals("One", Fixtures.tag(one).getFirst(FieldKey.TITLE));
		assertEquals("Second", Fixtures.tag(two).getFirst(FieldKey.TITLE));
	}

	@Test
	public void saveKeepsBlanksAndWritesAndSaysWhatIsInvalid() throws Exception {
		File one = Fixtures.mp3(music, "1.mp3", "One", "X", "1");
		File two = Fixtures.mp3(music, "2.mp3", "Two", "X", "2");
		Edit edit = open(one, two);
		// Typing <blank> clears the artist in every file, while the album is written to all of
		// them.
		edit.artistField.setText("<blank>");
		edit.albumField.setText("Album");
		edit.trackField.setText("x");
		save(edit, R.id.ok);
		// An invalid track is reported, that field is skipped, and the save still runs and
		// finishes Edit.
		assertEquals("Invalid track number", ShadowToast.getTextOfLatestToast());
		assertTrue(edit.isFinishing());
		for (File file : new File[] { one, two }) {
			Tag tag = Fixtures.tag(file);
			assertEquals(file == one ? "One" : "Two", tag.getFirst(FieldKey.TITLE));
			assertEquals("", tag.getFirst(FieldKey.ARTIST));
			assertEquals("Album", tag.getFirst(FieldKey.ALBUM));
			// Each file keeps its own title and track, because their fields showed <keep> and
			// track "x" was rejected.
			assertEquals(file == one ? "1" : "2", tag.getFirst(FieldKey.TRACK));
		}
		assertNotNull(edit.mediaScanner);
	}

	@Test
	public void coversAreAddedCopiedBetweenFilesAndRemoved() throws Exception {
		File one = Fixtures.mp3(music, "1.mp3", "One", "X", "1");
		File two = Fixtures.mp3(music, "2.mp3", "Two", "X", "2");
		Edit edit = open(one);
		pickImage(edit, "cover.png", png(0xffcc3333));
		save(edit, R.id.ok);
		assertEquals(1, Fixtures.tag(one).getArtworkList().size());

		edit = open(one, two);
		// With two files open, the form shows the one cover that the first file has.
		assertEquals(1, edit.coverArtworks.size());
		edit.copyCoverCheckBox.setChecked(true);
		// Apply keeps Edit open, so the same form is saved again below with other boxes checked.
		save(edit, R.id.apply);
		assertEquals(1, Fixtures.tag(one).getArtworkList().size());
		assertEquals(1, Fixtures.tag(two).getArtworkList().size());

		// Copy is unchecked first so that only remove takes effect.
		edit.copyCoverCheckBox.setChecked(false);
		edit.removeCoverCheckBox.setChecked(true);
		save(edit, R.id.apply);
		assertEquals(0, Fixtures.tag(one).getArtworkList().size());
		assertEquals(0, Fixtures.tag(two).getArtworkList().size());
	}

	@Test
	public void artworkTabAddsStepsThroughAndRemovesCovers() throws Exception {
		Edit edit = open(Fixtures.mp3(music, "song.mp3", "Blue", "Coltrane", "3"));
		// These bytes are not an image, so a toast appears and no cover is added.
		pickImage(edit, "bad.png", "not an image".getBytes());
		assertEquals("The image could not be loaded", ShadowToast.getTextOfLatestToast());
		pickImage(edit, "1.png", png(0xffff0000));
		pickImage(edit, "2.png", png(0xff00ff00));
		assertEquals(2, edit.newCovers.size());
		// Two covers were added, and the selection is on the second one.
		assertEquals("Cover (front)", edit.coverLabel.getText().toString());
		File second = edit.selectedCoverFile;
		assertTrue(edit.findViewById(R.id.cover_previous).isEnabled());
		// Stepping back from the second cover reaches the first, where previous turns off.
		edit.findViewById(R.id.cover_previous).performClick();
		assertNotEquals(second, edit.selectedCoverFile);
		assertFalse(edit.findViewById(R.id.cover_previous).isEnabled());
		edit.findViewById(R.id.cover_next).performClick();
		assertEquals(second, edit.selectedCoverFile);
		// Remove drops the selected cover, which is the second one again.
		edit.findViewById(R.id.cover_remove).performClick();
		assertEquals(1, edit.newCovers.size());
		assertFalse(edit.newCovers.containsKey(second));
	}

	/**
	 * This clicks an options item by id and returns the dialog it opened: 3 is tag to file name, 4
	 * is file name to tag.
	 */
	static AlertDialog menu(Edit edit, int item) {
		shadowOf((Activity) edit).clickMenuItem(item);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void tagToFileNameRenamesAndBrowseSwapsTheRow() throws Exception {
		File song = Fixtures.mp3(music, "song.mp3", "Blue", "Coltrane", "3");
		// files() rebuilds the chooser fixtures in the same Music folder and sets it as home, so
		// song.mp3 shows up in the listing.
		FileChooserTest.files();
		FileChooser chooser = FileChooserTest.open(new Intent());
		// Context item 3 on song.mp3 starts Edit for result with that file in selectedFiles.
		FileChooserTest.context(chooser, "song.mp3", 3);
		Edit edit = open(shadowOf(chooser).getNextStartedActivityForResult().intent, FileChooser.selectedFiles.toArray(new File[0]));
		AlertDialog dialog = menu(edit, 3);
		((EditText) dialog.findViewById(R.id.rename_edit)).setText("%00track% %artist% - %title%");
		Fixtures.press(dialog, AlertDialog.BUTTON_POSITIVE);
		Fixtures.idleUntil(() -> !edit.progressDialog.isShowing());
		File renamed = new File(music, "003 Coltrane - Blue.mp3");
		assertTrue(renamed.exists());
		// Handing Edit's result back to the chooser refreshes its listing, which swaps the old row
		// for the renamed one.
		shadowOf(chooser).receiveResult(new Intent(chooser, Edit.class), Activity.RESULT_OK, null);
		assertTrue(FileChooserTest.names(chooser).contains(renamed.getName()));
		assertFalse(FileChooserTest.names(chooser).contains("song.mp3"));

		// A name that another file already has is not taken, so that file is kept.
		File other = Fixtures.mp3(music, "other.mp3", "Blue", "Coltrane", "3");
		Edit second = open(other);
		dialog = menu(second, 3);
		((EditText) dialog.findViewById(R.id.rename_edit)).setText("%00track% %artist% - %title%");
		Fixtures.press(dialog, AlertDialog.BUTTON_POSITIVE);
		Fixtures.idleUntil(() -> !second.progressDialog.isShowing());
		assertTrue(other.exists());
		assertTrue(renamed.exists());
	}

	@Test
	public void fileNameToTagPreviewsAndFillsTheFields() throws Exception {
		// This file has no tags. Its name alone gives the track "07" and the title "Naima".
		Edit edit = open(Fixtures.mp3(music, "07 - Naima.mp3", null, null, null));
		AlertDialog dialog = menu(edit, 4);
		EditText template = (EditText) dialog.findViewById(R.id.rename_edit);
		template.setText("%track% - %title%");
		// The preview updates as the template text changes, before anything is applied.
		String preview = ((TextView) dialog.findViewById(R.id.proof_text)).getText().toString();
		assertTrue(preview, preview.contains("%track% = 07") && preview.contains("%title% = Naima"));
		Fixtures.press(dialog, AlertDialog.BUTTON_POSITIVE);
		// OK fills the form fields and does not save.
		assertEquals("07", edit.trackField.getText().toString());
		assertEquals("Naima", edit.titleField.getText().toString());
	}

	@Test
	public void fileNamesToTagsKeepEachFilesValue() throws Exception {
		File one = Fixtures.mp3(music, "01 - Naima.mp3", null, null, null);
		File two = Fixtures.mp3(music, "02 - Alabama.mp3", null, null, null);
		Edit edit = open(one, two);
		AlertDialog dialog = menu(edit, 4);
		((EditText) dialog.findViewById(R.id.rename_edit)).setText("%track% - %title%");
		Fixtures.press(dialog, AlertDialog.BUTTON_POSITIVE);
		Fixtures.idleUntil(() -> true);
		// Each file got its own title, so the field shows <keep>, and both values appear as
		// choices in the spinner.
		assertEquals("<keep>", edit.titleField.getText().toString());
		assertTrue(items(edit.titleSpinner).containsAll(Arrays.asList("Naima", "Alabama")));
		save(edit, R.id.ok);
		assertEquals("Naima", Fixtures.tag(one).getFirst(FieldKey.TITLE));
		assertEquals("Alabama", Fixtures.tag(two).getFirst(FieldKey.TITLE));
		// The track "02" from the name is stored as "2".
		assertEquals("2", Fixtures.tag(two).getFirst(FieldKey.TRACK));
	}

	@Test
	public void removeTagsClearsTheFormOnlyUntilSaved() throws Exception {
		File song = Fixtures.mp3(music, "song.mp3", "Blue", "Coltrane", "3");
		Edit edit = open(song);
		// Options item 2 empties the form only, and the file keeps its tag until OK.
		shadowOf((Activity) edit).clickMenuItem(2);
		assertEquals("", edit.titleField.getText().toString());
		assertEquals("", edit.artistField.getText().toString());
		assertEquals("Blue", Fixtures.tag(song).getFirst(FieldKey.TITLE));
		save(edit, R.id.ok);
		assertEquals("", Fixtures.tag(song).getFirst(FieldKey.TITLE));
	}

	@Test
	public void opensOneFileFromAnotherApp() throws Exception {
		File song = Fixtures.mp3(music, "song.mp3", "Blue", "Coltrane", "3");
		// No files are given, so Edit reads the single file from the intent's file URI.
		Edit edit = open(new Intent(Intent.ACTION_VIEW, Uri.fromFile(song)));
		assertEquals("Blue", edit.titleField.getText().toString());
	}
}
