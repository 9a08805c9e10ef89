package com.zennorel.tagger;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import webservice.MusicBrainzStandIn;

/** The album and cover search, against the web-service stand-in reached through the proxy setting. */
@RunWith(RobolectricTestRunner.class)
public class AlbumNetTest {

	static MusicBrainzStandIn server;

	@BeforeClass
	public static void startStandIn() throws Exception {
		server = new MusicBrainzStandIn(0, "stubs/webservice/catalog.tsv");
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.port()));
	}

	@AfterClass
	public static void stopStandIn() {
		// Clearing the proxy properties stops later test classes in the same JVM from sending
		// requests to a stopped server.
		server.stop();
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	@Before
	public void licensed() {
		// Edit reads no file while licensed is false, as EditTest shows. EditTest's @After resets
		// it, so each test here sets it again.
		Start.licensed = true;
	}

	/** Opens Edit on a file with this artist and album, and runs the search dialog of its Artwork tab. */
	static Edit searchFromEdit(String artist, String album) throws Exception {
		// The arguments are title "Song", the given artist and track "1". The album comes from the
		// form below, not from the tag.
		File song = Fixtures.mp3(Fixtures.folder("Music"), "song.mp3", "Song", artist, "1");
		Edit edit = EditTest.open(song);
		edit.albumField.setText(album);
		// Tab 2 is the Artwork tab, which holds the cover_fetch button.
		edit.getTabHost().setCurrentTab(2);
		edit.findViewById(R.id.cover_fetch).performClick();
		Fixtures.press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		return edit;
	}

	static AlbumNet albumNet(Edit edit) throws Exception {
		// peek leaves the intent in the queue, so the test's later getNextStartedActivityForResult
		// can still take it and deliver the result back to Edit.
		Intent intent = shadowOf((Activity) edit).peekNextStartedActivityForResult().intent;
		// The search dialog is kept so the wait below can tell a new alert from it.
		AlertDialog searchDialog = ShadowAlertDialog.getLatestAlertDialog();
		AlbumNet albumNet = Robolectric.buildActivity(AlbumNet.class, intent).setup().get();
		// The wait stops on results, or on a new alert that is not a ProgressDialog.
		// ProgressDialog extends AlertDialog, so the busy spinner has to be excluded.
		Fixtures.idleUntil(() -> albumNet.adapter.getCount() > 0
				|| ShadowAlertDialog.getLatestAlertDialog() != searchDialog && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		return albumNet;
	}

	@Test
	public void searchListsMatchingReleasesWithThumbnails() throws Exception {
		AlbumNet albumNet = albumNet(searchFromEdit("Coltrane", "Blue"));
		assertEquals("Album search on CoverArtArchive.com", albumNet.getTitle().toString());
		// The catalog holds two releases that match artist Coltrane and album Blue.
		assertEquals(2, albumNet.adapter.getCount());
		assertEquals("Blue Train", albumNet.adapter.getItem(0).getTitle());
		assertEquals("Format: Vinyl, Country: US, Date: 1957-09", albumNet.adapter.getItem(0).getSummary());
		View row = albumNet.adapter.getView(0, null, albumNet.getListView());
		ImageView thumbnail = (ImageView) row.findViewById(R.id.image);
		// Thumbnails load after the row is bound, so the test waits for one.
		Fixtures.idleUntil(() -> thumbnail.getDrawable() != null);

		// A row recycled for another result and back before that result's thumbnail arrives keeps
		// its own thumbnail.
		Drawable first = thumbnail.getDrawable();
		// The row is bound to position 1, which starts that result's thumbnail load, and then is
		// bound back to position 0.
		albumNet.adapter.getView(1, row, albumNet.getListView());
		albumNet.adapter.getView(0, row, albumNet.getListView());
		// The two-second wait gives the load for position 1 time to finish, so it would show if it
		// wrongly replaced position 0's image.
		long loaded = System.currentTimeMillis() + 2000;
		Fixtures.idleUntil(() -> System.currentTimeMillis() > loaded);
		assertSame(first, thumbnail.getDrawable());
	}

	@Test
	public void noMatchShowsAnAlertThatCloses() throws Exception {
		AlbumNet albumNet = albumNet(searchFromEdit("Nobody", "Nothing"));
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("No album matches the search.", shadowOf(alert).getMessage().toString());
		Fixtures.press(alert, AlertDialog.BUTTON_POSITIVE);
		assertTrue(albumNet.isFinishing());
	}

	@Test
	public void aFailedSearchShowsItsError() throws Exception {
		// With an empty artist and album, the search fails at once. albumNet returns through the
		// new-alert branch of its wait.
		AlbumNet albumNet = albumNet(searchFromEdit("", ""));
		assertEquals("Album or artist name need to be specified.",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	/**
	 * The wait stops when the release dialog is showing and has its text0 view, which the checks
	 * below read.
	 */
	static Dialog openRelease(AlbumNet albumNet, int position) throws Exception {
		ListView list = albumNet.getListView();
		list.performItemClick(null, position, position);
		Fixtures.idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& ShadowDialog.getLatestDialog().findViewById(R.id.text0) != null);
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void aReleaseShowsItsCoversAndOkBringsThemToEdit() throws Exception {
		Edit edit = searchFromEdit("Coltrane", "Blue");
		AlbumNet albumNet = albumNet(edit);
		Dialog release = openRelease(albumNet, 0);
		assertEquals("John Coltrane", ((TextView) release.findViewById(R.id.text0)).getText().toString());
		// Release 0 has two covers in the static list, and the back and forward buttons step
		// through them.
		assertEquals(2, AlbumNet.artwork.size());
		assertFalse(release.findViewById(R.id.back).isEnabled());
		release.findViewById(R.id.forward).performClick();
		assertTrue(release.findViewById(R.id.back).isEnabled());
		release.findViewById(R.id.image).performClick();
		assertEquals("Album cover", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

		// Cancel clears the static cover list, so reopening starts from a fresh load.
		release.findViewById(R.id.cancel).performClick();
		assertTrue(AlbumNet.artwork.isEmpty());
		release = openRelease(albumNet, 0);
		// copy_artwork starts out checked.
		assertTrue(((CheckBox) release.findViewById(R.id.copy_artwork)).isChecked());
		release.findViewById(R.id.ok).performClick();
		assertTrue(albumNet.isFinishing());
		// The result has no data, yet Edit gets two new covers, so they travel outside the intent.
		// AlbumNet.artwork is empty afterwards.
		shadowOf((Activity) edit).receiveResult(shadowOf((Activity) edit).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
		assertEquals(2, edit.newCovers.size());
		assertTrue(AlbumNet.artwork.isEmpty());
	}
}
