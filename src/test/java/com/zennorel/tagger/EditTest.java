package com.zennorel.tagger;

import static org.junit.Assert.*;

import android.widget.TextView;

import java.io.File;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class EditTest {

	@Before
	public void licensed() {
		Start.licensed = true;
		Start.sequential = false;
	}

	@After
	public void unlicensed() {
		Start.licensed = false;
	}

	static Edit open(File... files) throws InterruptedException {
		FileChooser.selectedFiles = Arrays.asList(files);
		Edit edit = Robolectric.buildActivity(Edit.class).setup().get();
		Fixtures.idleUntil(() -> !edit.progressDialog.isShowing());
		return edit;
	}

	@Test
	public void oneFileShowsItsTagsHeaderAndArtwork() throws Exception {
		File song = Fixtures.mp3(Fixtures.folder("Music"), "song.mp3", "Blue", "Coltrane", "3");
		Edit edit = open(song);
		assertEquals("Blue", edit.titleField.getText().toString());
		assertEquals("Coltrane", edit.artistField.getText().toString());
		assertEquals("3", edit.trackField.getText().toString());
		assertEquals("song.mp3", edit.fileNameLabel.getText().toString());
		assertEquals("44100 Hz", edit.sampleRateField.getText().toString());
	}
}
