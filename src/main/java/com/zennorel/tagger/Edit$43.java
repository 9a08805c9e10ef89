/*
 * Background saver that writes the pending tag edits into each selected file and reports the
 * result on the UI thread through edit.handler. On API 21+ with edit.documentTreeUri set, files on
 * the external SD card are copied into a writable cache folder, tagged there and copied back
 * through edit.storageHelper; other files are tagged in place. After the loop, a RegisterMedia
 * thread gets copies of the selection and of Edit.tagsByFile. A completed or aborted run refreshes
 * the views, while any throwable stops the loop and shows an error dialog naming the file in
 * progress.
 */
package com.zennorel.tagger;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import com.zennorel.tagger.storage.StorageFileHelper;
import com.google.firebase.crash.FirebaseCrash;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;

final class Edit$43
        extends Thread {
    final Edit edit;
    final Collection val$selectedFiles;
    final boolean val$forceClose;

    Edit$43(Edit edit, Collection selectedFiles, boolean forceClose) {
        super();
        this.edit = edit;
        this.val$selectedFiles = selectedFiles;
        this.val$forceClose = forceClose;
    }

    @Override
    public final void run() {
        // Reset for each file, so the crash log tells whether the file that failed went through
        // the SD card path.
        boolean mSDCard = false;
        // Set when the user aborts, so the files not yet written keep their pending edits.
        boolean aborted = false;
        // The first throwable ends the whole loop; files after it are not written.
        Throwable error = null;
        // Holds the name of the file in progress, so the error dialog can name the file that
        // failed.
        String filesList2 = "";
        try {
            File[] filesList = (File[]) val$selectedFiles.toArray(new File[val$selectedFiles.size()]);
            for (final File file : filesList) {
                // The progress text is posted because the dialog must be changed on the UI thread.
                edit.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        edit.progressDialog.setMessage(file.getName());
                    }
                });
                filesList2 = file.getName();
                mSDCard = false;
                File workFile;
                // Files on the SD card are tagged in a temporary copy that is written back afterwards
                if (Build.VERSION.SDK_INT >= 21 && edit.documentTreeUri != null
                        && StorageFileHelper.isOnExternalSdCard(file)) {
                    mSDCard = true;
                    // The cache folder is picked once and kept in edit.tempDir for later files and
                    // later saves.
                    if (edit.tempDir == null) {
                        StorageFileHelper helper = edit.storageHelper;
                        File cacheDir = null;
                        // The external cache folders are tried from the last entry back, so a
                        // secondary volume's cache comes before the primary one. The first folder
                        // where a test file is writable wins, and the internal cache is the
                        // fallback.
                        for (int n = helper.context.getExternalCacheDirs().length - 1; n >= 0; n--) {
                            File dir = helper.context.getExternalCacheDirs()[n];
                            if (StorageFileHelper.isWritable(new File(dir, "tmp.file"))) {
                                cacheDir = dir;
                                break;
                            }
                        }
                        if (cacheDir == null) {
                            cacheDir = helper.context.getCacheDir();
                        }
                        edit.tempDir = cacheDir;
                    }
                    workFile = new File(edit.tempDir, file.getName());
                    // Removes a leftover copy of the same name before copying the original over.
                    workFile.delete();
                    FileHelper.copyFile(file, workFile);
                } else {
                    mSDCard = false;
                    workFile = file;
                }
                AudioFile audioFile = AudioFileIO.read(workFile);
                // Edit.access$7300 receives the tag of the work copy together with the original
                // file, not the copy.
                Edit.access$7300(edit, Edit.access$6500(audioFile), file);
                System.gc();
                // commit writes the changed tag into workFile, which for SD card files is still
                // the cache copy.
                audioFile.commit();
                Edit.access$2100(edit);
                if (mSDCard) {
                    // A failed write-back becomes an exception, so it is reported like any other
                    // error; the cache copy is deleted only after a successful write-back.
                    if (!edit.storageHelper.writeFile(workFile, file)) {
                        throw new Exception("Error writing file to " + file.getParent());
                    }
                    workFile.delete();
                }
                // Abort is checked only after a file is fully written, so no file is left half
                // saved; the flag is cleared so it does not affect the next operation.
                if (edit.abortRequested) {
                    edit.abortRequested = false;
                    edit.handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            Toast.makeText(edit, R.string.message_saving_aborted, 1).show();
                        }
                    });
                    aborted = true;
                    break;
                }
            }
            // This is the first key of unsavedFiles, else of savedFiles, else null, taken in the
            // maps' iteration order.
            final File firstFile = !edit.unsavedFiles.isEmpty() ? (File) edit.unsavedFiles.keySet().iterator().next()
                    : !edit.savedFiles.isEmpty() ? (File) edit.savedFiles.keySet().iterator().next() : null;
            // Copies go to the RegisterMedia thread so it works on fixed contents while the
            // originals keep changing.
            final Collection filesCopy = new ArrayList(val$selectedFiles);
            final Map tagsCopy = new HashMap(Edit.tagsByFile);
            new Thread("RegisterMedia") {
                @Override
                public final void run() {
                    Edit.access$7400(edit, filesCopy, firstFile, tagsCopy);
                }
            }.start();
        } catch (Throwable t) {
            // Throwable is caught so an OutOfMemoryError is reported too; the abort flag is
            // cleared because the loop has stopped anyway.
            error = t;
            Log.e("foo", error.getMessage(), error);
            System.gc();
            edit.abortRequested = false;
            // The crash log line records the device, OS and app version, whether the SD card path
            // was used, and the stack trace.
            FirebaseCrash.log(String.format(Locale.UK,
                    "Error_saving_file: Manufacturer %s, Model: %s, OS Version: %s, App Version: %s, SDCardUsed: %b, Exception: %s",
                    Build.MANUFACTURER, Build.MODEL, Build.VERSION.RELEASE, Start.appVersion, Boolean.valueOf(mSDCard),
                    Log.getStackTraceString(error)));
        }
        if (error == null) {
            // A final copy for the runnable; it is false after an abort.
            final boolean allWritten = !aborted;
            edit.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Moves unsaved entries to saved and clears pending edits only after every
                    // file was written, with no failure and no abort.
                    if (allWritten) {
                        edit.savedFiles.putAll(edit.unsavedFiles);
                        edit.unsavedFiles.clear();
                        edit.pendingEdits.clear();
                    }
                    // This runs for both complete and aborted saves.
                    edit.applyCheckBox.setChecked(false);
                    edit.refreshViews();
                    if (edit.progressDialog.isShowing()) {
                        edit.progressDialog.dismiss();
                    }
                    // With forceClose, the activity finishes once the result is applied.
                    if (!val$forceClose) {
                        return;
                    }
                    edit.finish();
                }
            });
            return;
        }
        // The anonymous runnable needs final copies. On this path, unsavedFiles and pendingEdits
        // are left unchanged.
        final String errorName = filesList2;
        final Throwable errorCause = error;
        edit.handler.post(new Runnable() {
            @Override
            public final void run() {
                if (edit.progressDialog.isShowing()) {
                    edit.progressDialog.dismiss();
                }
                String message = edit.getString(R.string.message_error_writing_file, errorName);
                // An OutOfMemoryError switches to the large-file text; the exception message is
                // appended either way.
                if (errorCause instanceof OutOfMemoryError) {
                    message = edit.getString(R.string.message_error_writing_large_file, errorName);
                }
                // No dialog is shown for an activity that is already finishing.
                if (!edit.isFinishing()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(edit)
                            .setTitle(R.string.message_error_writing_file_title)
                            .setMessage(message + "\n" + errorCause.getMessage());
                    builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            // With forceClose, the activity still finishes once the error is
                            // acknowledged.
                            if (!val$forceClose) {
                                return;
                            }
                            edit.finish();
                        }
                    });
                    builder.show();
                }
            }
        });
    }
}
