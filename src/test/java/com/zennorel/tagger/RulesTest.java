/*
 * Checks the rules the app's jobs rest on: FileHelper's formatting, how the edit screen's
 * file-name-to-tag dialog splits a name by a template, and the file chooser's comparator and
 * folder expansion. It also checks MusicBrainz search and release parsing against a local server,
 * and the colours of TrackAdapter rows. Files are made under Robolectric's external storage
 * through Fixtures. Static flags on Start that a test raises are lowered again, so later tests are
 * not affected.
 */
package com.zennorel.tagger;

import static org.junit.Assert.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.zennorel.tagger.release.SearchResult;
import com.zennorel.tagger.release.Track;
import com.zennorel.tagger.release.musicbrainz.MusicBrainzService;
import com.zennorel.tagger.release.musicbrainz.ReleaseImpl;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules that the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

	@Test
	public void fileHelperFormatsSizesDurationsAndNames() {
		// Together with the next line, this shows that 1024 stays in bytes and a unit step happens
		// only above 1024, with two decimals. So 1536 is 1.5 KB, and 2L << 30 (2147483648) is 2.00
		// GB.
		assertEquals("1024.00 B", FileHelper.formatSize(1024));
		assertEquals("1.50 KB", FileHelper.formatSize(1536));
		assertEquals("2.00 GB", FileHelper.formatSize(2L << 30));
		assertEquals("00:00", FileHelper.formatDuration(0));
		// 3725 seconds is 1 h 2 min 5 s. The expected "02:05" keeps minutes modulo 60 and seconds,
		// and shows no hours.
		assertEquals("02:05", FileHelper.formatDuration(3725));
		assertEquals("mp3", FileHelper.getExtension("Song.MP3"));
		// The extension is lowercased. A trailing dot gives an empty extension.
		assertEquals("", FileHelper.getExtension("Song."));
		assertEquals("a.b", FileHelper.getNameWithoutExtension("a.b.mp3"));
		// A name with no dot gives an empty string, not the whole name.
		assertEquals("", FileHelper.getNameWithoutExtension("noextension"));
	}

	/** The file-name-to-tag preview of one file for each template, in order. */
	static List<String> previews(String fileName, String... templates) throws Exception {
		// The licence flag is raised only while the edit screen opens and is lowered straight
		// after, so this static flag does not carry over into other tests.
		Start.licensed = true;
		Edit edit = EditTest.open(Fixtures.mp3(Fixtures.folder("Music"), fileName, null, null, null));
		Start.licensed = false;
		// Menu item 4 opens the dialog whose template field and preview text the loop below
		// drives.
		AlertDialog dialog = EditTest.menu(edit, 4);
		List<String> previews = new ArrayList<>();
		for (String template : templates) {
			((EditText) dialog.findViewById(R.id.rename_edit)).setText(template);
			// The preview is split on ", " and sorted, so the comparison does not depend on the
			// order in which keywords are reported.
			String[] parts = ((TextView) dialog.findViewById(R.id.proof_text)).getText().toString().split(", ");
			Arrays.sort(parts);
			previews.add(String.join(", ", parts));
		}
		return previews;
	}

	@Test
	public void fileNameTemplatesSplitOnTheirSeparators() throws Exception {
		// On "[07] Coltrane - Naima", the first template yields track, artist and title. In the
		// second, the literal "Coltrane" must match the name's own text. A template whose
		// separator " _ " is not in the name, and one with no keywords, both yield an empty
		// preview.
		assertEquals(Arrays.asList(
				"%artist% = Coltrane, %title% = Naima, %track% = 07",
				"%title% = Naima, %track% = 07",
				"%track% = 07",
				"",
				""),
				previews("[07] Coltrane - Naima.mp3",
						"[%track%] %artist% - %title%",
						"[%track%] Coltrane - %title%",
						"[%track%]",
						"%track% _ %title%",
						"no keywords"));
	}

	@Test
	public void chooserSortsFoldersFirstThenByTheSetOrder() throws Exception {
		File dir = Fixtures.folder("Sort");
		File big = Fixtures.mp3(dir, "a.mp3", null, null, null);
		File small = new File(dir, "B.txt");
		small.createNewFile();
		File twin = new File(dir, "C.txt");
		twin.createNewFile();
		// C.txt gets the same size (0 bytes) and modification time as B.txt, so under orders "1"
		// and "2" the comparator must call them equal both ways rather than fall back to the name.
		twin.setLastModified(1000000000000L);
		File folder = Fixtures.folder("Sort/z");
		big.setLastModified(2000000000000L);
		small.setLastModified(1000000000000L);
		List<File> files = new ArrayList<>(Arrays.asList(big, small, folder));
		for (String order : new String[] { "0", "1", "2" }) {
			PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("sortOrder", order).commit();
			// initialize rereads the sortOrder preference that FileChooser.fileComparator sorts
			// by.
			Start.initialize(RuntimeEnvironment.getApplication());
			Collections.sort(files, FileChooser.fileComparator);
			// The folder always comes first. Under "0", a.mp3 precedes B.txt. Under "1" (size),
			// the empty B.txt precedes the 16680-byte mp3 (40 frames of 417 bytes). Under "2",
			// B.txt has the earlier modification time.
			assertEquals(order.equals("0") ? Arrays.asList(folder, big, small) : Arrays.asList(folder, small, big), files);
			if (!order.equals("0")) {
				assertEquals(0, FileChooser.fileComparator.compare(small, twin));
				assertEquals(0, FileChooser.fileComparator.compare(twin, small));
			}
		}
	}

	@Test
	public void markedFoldersExpandToTheirOwnAudioFilesOnly() throws Exception {
		File dir = Fixtures.folder("Expand");
		File song = Fixtures.mp3(dir, "song.mp3", null, null, null);
		File text = new File(dir, "song.txt");
		text.createNewFile();
		Fixtures.mp3(Fixtures.folder("Expand/nested"), "deep.mp3", null, null, null);
		File single = Fixtures.mp3(Fixtures.folder("Other"), "single.MP3", null, null, null);
		// A folder expands only to its direct audio files: song.mp3 but not song.txt or
		// nested/deep.mp3. A non-audio file given directly is dropped. single.MP3 shows the
		// extension check ignores case.
		assertEquals(Arrays.asList(song, single), FileChooser.expandToAudioFiles(Arrays.asList(dir, text, single)));
	}

	@Test
	public void releaseSearchSkipsReleasesWithoutArtAndCoverArtPutsTheFrontFirst() throws Exception {
		// A local server from AlbumNetTest answers the service's requests. finally stops it even
		// when an assertion fails.
		AlbumNetTest.startStandIn();
		try {
			MusicBrainzService service = new MusicBrainzService();
			List<SearchResult> miles = service.searchReleases("Miles Davis", null);
			// The search answer is expected to reduce to one release, the one that has art.
			assertEquals(1, miles.size());
			assertEquals("Kind of Blue", miles.get(0).getTitle());
			assertEquals("Format: CD, Country: GB, Date: 1959-08-17", miles.get(0).getSummary());
			assertTrue(miles.get(0).getThumbnailUrl().endsWith("/front-small.png"));

			List<SearchResult> ballads = service.searchReleases(null, "Ballads");
			ReleaseImpl release = (ReleaseImpl) service.fetchRelease(ballads.get(0));
			assertEquals("John Coltrane", release.getArtist());
			// Images come front first: the front's large thumbnail, then the back's small one.
			assertEquals(2, release.getImages().size());
			assertTrue(release.getImages().get(0).getLargeThumbnail().endsWith("/front-large.png"));
			assertTrue(release.getImages().get(1).getSmallThumbnail().endsWith("/back-small.png"));
		} finally {
			AlbumNetTest.stopStandIn();
		}
	}

	static Track track(String position, String title, String length) {
		return new Track() {
			public String getPosition() { return position; }
			public String getTitle() { return title; }
			public String getLength() { return length; }
		};
	}

	@Test
	public void trackTitlesAreWhiteUnmatchedGreenMatchedAndRedWhenSharingAFile() throws Exception {
		// fileTags is static and shared, so it is cleared first. The two files it then holds are
		// what each row's spinner offers; their tags are not needed here.
		AlbumNet.fileTags.clear();
		AlbumNet.fileTags.put(new File("1.mp3"), null);
		AlbumNet.fileTags.put(new File("2.mp3"), null);
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ListView list = new ListView(activity);
		list.setAdapter(new TrackAdapter(activity, Arrays.asList(track("1", "Intro", "1:00"), track("2", "Outro", "2:00"))));
		activity.setContentView(list);
		// List rows are created during layout, so the looper runs until both exist.
		Fixtures.idleUntil(() -> list.getChildCount() == 2);
		TextView intro = (TextView) list.getChildAt(0).findViewById(R.id.title);
		TextView outro = (TextView) list.getChildAt(1).findViewById(R.id.title);
		assertEquals("1", ((TextView) list.getChildAt(0).findViewById(R.id.track)).getText().toString());
		assertEquals("1:00", ((TextView) list.getChildAt(0).findViewById(R.id.duration)).getText().toString());
		assertEquals(Color.WHITE, intro.getCurrentTextColor());
		EditTest.pick((Spinner) list.getChildAt(0).findViewById(R.id.spinner), 1);
		assertEquals(Color.GREEN, intro.getCurrentTextColor());
		assertEquals(Color.WHITE, outro.getCurrentTextColor());
		// Picking the same spinner position in the second row assigns one file to both tracks,
		// which turns both titles red.
		EditTest.pick((Spinner) list.getChildAt(1).findViewById(R.id.spinner), 1);
		assertEquals(Color.RED, intro.getCurrentTextColor());
		assertEquals(Color.RED, outro.getCurrentTextColor());
	}
}
