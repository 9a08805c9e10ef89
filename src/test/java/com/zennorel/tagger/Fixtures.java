package com.zennorel.tagger;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.function.BooleanSupplier;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;

/** Test files and waiting for the app's worker threads. */
final class Fixtures {

	static {
		Logger.getLogger("org.jaudiotagger").setLevel(Level.WARNING);
	}

	/** A folder under Robolectric's external storage. */
	static File folder(String path) {
		File dir = new File(Environment.getExternalStorageDirectory(), path);
		dir.mkdirs();
		return dir;
	}

	/** A short silent MP3 (MPEG-1 layer III frames), tagged with title, artist and track when given. */
	static File mp3(File dir, String name, String title, String artist, String track) throws Exception {
		File file = new File(dir, name);
		byte[] frame = new byte[417];
		frame[0] = (byte) 0xFF;
		frame[1] = (byte) 0xFB;
		frame[2] = (byte) 0x90;
		frame[3] = (byte) 0x64;
		try (FileOutputStream out = new FileOutputStream(file)) {
			for (int i = 0; i < 40; i++)
				out.write(frame);
		}
		if (title != null) {
			AudioFile audio = AudioFileIO.read(file);
			Tag tag = audio.getTagOrCreateAndSetDefault();
			tag.setField(FieldKey.TITLE, title);
			tag.setField(FieldKey.ARTIST, artist);
			tag.setField(FieldKey.TRACK, track);
			audio.commit();
		}
		return file;
	}

	static Tag tag(File file) throws Exception {
		return AudioFileIO.read(file).getTag();
	}

	/** Presses a dialog's button, as a user does: its listener runs on the main looper. */
	static void press(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds, for at most ten seconds. */
	static void idleUntil(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			if (done.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			Thread.sleep(20);
		}
	}
}
