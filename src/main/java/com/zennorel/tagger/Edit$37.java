/*
 * Background loader that reads every file in edit.pathToFile with jaudiotagger, stores its seven
 * text fields as a TagFields in the shared Edit.tagsByFile, and posts UI work to edit.handler. In
 * single-file mode, and for the first file in sequential mode, the file becomes edit.currentFile
 * and its tag and header go to Edit$37$2; in multi-file mode each tag goes to Edit$37$3 with a
 * label. Sequential mode stops after the first readable file and queues every file through
 * Edit$37$4. Unreadable files are dropped and reported together in one dialog; at the end the
 * progress dialog is closed.
 */
package com.zennorel.tagger;

import android.os.Build;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.audio.AudioHeader;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;

final class Edit$37
        extends Thread {
    final Edit edit;

    Edit$37(Edit edit) {
        super();
        this.edit = edit;
    }

    @Override
    public final void run() {
        // Maps each failed file's name to its exception message, or to "MEMORY" for an
        // OutOfMemoryError; files with the same name in different folders share one entry.
        HashMap errors = new HashMap();
        Iterator iterator = edit.pathToFile.values().iterator();
        while (iterator.hasNext()) {
            File file = (File) iterator.next();
            edit.handler.post(new Edit$37$1(this, file));
            try {
                AudioFile audioFile = AudioFileIO.read(file);
                AudioHeader header = audioFile.getAudioHeader();
                Tag tag = Edit.access$6500(audioFile);
                TagFields tagFields = new TagFields(tag.getFirst(FieldKey.TITLE), tag.getFirst(FieldKey.ARTIST), tag.getFirst(FieldKey.ALBUM), tag.getFirst(FieldKey.YEAR), tag.getFirst(FieldKey.TRACK), tag.getFirst(FieldKey.GENRE), tag.getFirst(FieldKey.COMMENT));
                // The else branch runs in single-file mode, or in sequential mode while no
                // currentFile is set; in sequential mode with a currentFile, nothing is posted for
                // this file.
                if (!edit.singleFileMode && (!edit.sequentialMode || edit.currentFile != null)) {
                    if (!edit.sequentialMode) {
                        String str = file.getName();
                        // For the last file the label becomes a count instead of a name: with two
                        // entries already in tagsByFile it reads "3 files", because this file is
                        // only put into the map below.
                        if (!iterator.hasNext()) {
                            str = Edit.tagsByFile.size() + 1 + " files";
                        }
                        edit.handler.post(new Edit$37$3(this, str, tag, file));
                    }
                } else {
                    edit.currentFile = file;
                    edit.handler.post(new Edit$37$2(this, file, tag, header));
                }
                Edit.tagsByFile.put(file, tagFields);
                if (edit.sequentialMode) {
                    // Only the first file is read here; the others are loaded on the UI thread
                    for (File otherFile : edit.pathToFile.values()) {
                        // This includes the file just read; the loop then ends at the break below.
                        edit.handler.post(new Edit$37$4(this, otherFile));
                    }
                } else {
                    // Outside sequential mode the loop goes on unless an abort was requested; the
                    // flag is reset so the next operation does not stop at once, and the loop then
                    // breaks.
                    if (!edit.abortRequested) {
                        continue;
                    }
                    edit.abortRequested = false;
                    edit.handler.post(new Edit$37$5(this));
                }
            } catch (Throwable t) {
                // Throwable is caught so that an OutOfMemoryError on a large file skips only that
                // file. gc runs to reclaim what the failed read allocated, and the iterator
                // removal drops the file's entry from pathToFile.
                System.gc();
                iterator.remove();
                if ((t instanceof OutOfMemoryError)) {
                    errors.put(file.getName(), "MEMORY");
                    continue;
                }
                errors.put(file.getName(), t.getMessage());
                continue;
            }
            // Reached only in sequential mode or after an abort.
            break;
        }
        // Each error becomes one "name: text" line using the generic or the large-file text; the
        // raw exception message is not shown.
        if (!errors.isEmpty()) {
            StringBuffer messages = new StringBuffer();
            for (Map.Entry entry : (Set<Map.Entry>) errors.entrySet()) {
                if ("MEMORY".equals(entry.getValue())) {
                    messages.append((String) entry.getKey());
                    messages.append(": ");
                    messages.append(edit.getString(R.string.message_error_reading_large_file_generic));
                    messages.append("\n");
                } else {
                    messages.append((String) entry.getKey());
                    messages.append(": ");
                    messages.append(edit.getString(R.string.message_error_reading_file_generic));
                    messages.append("\n");
                }
            }
            String str;
            // With one file requested, the first error entry fills a message formatted with the
            // file name; otherwise the per-file lines are used.
            if (edit.fileCount == 1) {
                Map.Entry entry = (Map.Entry) errors.entrySet().iterator().next();
                int i = "MEMORY".equals(entry.getValue()) ? R.string.message_error_reading_large_file
                        : R.string.message_error_reading_file;
                str = edit.getString(i, entry.getKey());
            } else {
                str = messages.toString();
            }
            // Singular title for exactly one error, plural for more.
            int i = errors.size() == 1 ? R.string.message_error_reading_file_title
                    : R.string.message_error_reading_files_title;
            edit.handler.post(new Edit$37$6(this, i, str));
        }
        // Edit$37$7 is posted only when at least one file loaded.
        if ((edit.runAfterLoading) && (!Edit.tagsByFile.isEmpty())) {
            edit.handler.post(new Edit$37$7(this));
        }
        edit.progressDialog.dismiss();
        // Edit.access$7200 runs only on API level 21 or higher.
        if (Build.VERSION.SDK_INT >= 21) {
            Edit.access$7200(edit);
        }
    }
}
