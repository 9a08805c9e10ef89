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

    Edit$37(Edit paramEdit) {
        super();
        this.edit = paramEdit;
    }

    @Override
    public final void run() {
        // Collects file name to error text for every file that failed to load; the value "MEMORY"
        // marks an OutOfMemoryError.
        HashMap localHashMap = new HashMap();
        Iterator localIterator = edit.pathToFile.values().iterator();
        while (localIterator.hasNext()) {
            File localFile = (File) localIterator.next();
            // The progress update is posted before the read, so the dialog names the file being
            // worked on.
            edit.handler.post(new Edit$37$1(this, localFile));
            try {
                AudioFile localAudioFile = AudioFileIO.read(localFile);
                AudioHeader localAudioHeader = localAudioFile.getAudioHeader();
                Tag localObject = Edit.access$6500(localAudioFile);
                TagFields tagFields = new TagFields(localObject.getFirst(FieldKey.TITLE), localObject.getFirst(FieldKey.ARTIST), localObject.getFirst(FieldKey.ALBUM), localObject.getFirst(FieldKey.YEAR), localObject.getFirst(FieldKey.TRACK), localObject.getFirst(FieldKey.GENRE), localObject.getFirst(FieldKey.COMMENT));
                // Single-file mode, or the first file in sequential mode, fills the editor fully;
                // later sequential files skip the UI post.
                if (!edit.singleFileMode && (!edit.sequentialMode || edit.currentFile != null)) {
                    if (!edit.sequentialMode) {
                        String str = localFile.getName();
                        if (!localIterator.hasNext()) {
                            // On the last file the label becomes a count, e.g. 4 entries already
                            // stored gives "5 files".
                            str = Edit.tagsByFile.size() + 1 + " files";
                        }
                        edit.handler.post(new Edit$37$3(this, str, localObject, localFile));
                    }
                } else {
                    edit.currentFile = localFile;
                    edit.handler.post(new Edit$37$2(this, localFile, localObject, localAudioHeader));
                }
                // Stored only after a successful read, so tagsByFile never holds a file that
                // failed.
                Edit.tagsByFile.put(localFile, tagFields);
                // In sequential mode the loop ends after the first file via the break below.
                if (edit.sequentialMode) {
                    // Only the first file is read here; the others are loaded on the UI thread
                    for (File otherFile : edit.pathToFile.values()) {
                        edit.handler.post(new Edit$37$4(this, otherFile));
                    }
                } else {
                    // Abort is checked only between files; the flag is reset so the next load
                    // starts clean.
                    if (!edit.abortRequested) {
                        continue;
                    }
                    edit.abortRequested = false;
                    edit.handler.post(new Edit$37$5(this));
                }
            } catch (Throwable localThrowable) {
                System.gc();
                // A failed file is dropped from pathToFile through the iterator, so the map is
                // changed without a ConcurrentModificationException.
                localIterator.remove();
                if ((localThrowable instanceof OutOfMemoryError)) {
                    localHashMap.put(localFile.getName(), "MEMORY");
                    continue;
                }
                localHashMap.put(localFile.getName(), localThrowable.getMessage());
                continue;
            }
            // Reached only in sequential mode or after an abort, ending the loop.
            break;
        }
        if (!localHashMap.isEmpty()) {
            StringBuffer localStringBuffer = new StringBuffer();
            for (Map.Entry localEntry : (Set<Map.Entry>) localHashMap.entrySet()) {
                if ("MEMORY".equals(localEntry.getValue())) {
                    localStringBuffer.append((String) localEntry.getKey());
                    localStringBuffer.append(": ");
                    localStringBuffer.append(edit.getString(R.string.message_error_reading_large_file_generic));
                    localStringBuffer.append("\n");
                } else {
                    localStringBuffer.append((String) localEntry.getKey());
                    localStringBuffer.append(": ");
                    localStringBuffer.append(edit.getString(R.string.message_error_reading_file_generic));
                    localStringBuffer.append("\n");
                }
            }
            String str;
            // With exactly one file the single-file message names it; otherwise the list built
            // above is shown.
            if (edit.fileCount == 1) {
                Map.Entry localEntry = (Map.Entry) localHashMap.entrySet().iterator().next();
                int i = "MEMORY".equals(localEntry.getValue()) ? R.string.message_error_reading_large_file
                        : R.string.message_error_reading_file;
                str = edit.getString(i, localEntry.getKey());
            } else {
                str = localStringBuffer.toString();
            }
            // The title is singular only when exactly one file failed.
            int i = localHashMap.size() == 1 ? R.string.message_error_reading_file_title
                    : R.string.message_error_reading_files_title;
            edit.handler.post(new Edit$37$6(this, i, str));
        }
        // Runs only when at least one file loaded.
        if ((edit.runAfterLoading) && (!Edit.tagsByFile.isEmpty())) {
            edit.handler.post(new Edit$37$7(this));
        }
        edit.progressDialog.dismiss();
        if (Build.VERSION.SDK_INT >= 21) {
            Edit.access$7200(edit);
        }
    }
}
