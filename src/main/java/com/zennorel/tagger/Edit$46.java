/*
 * Background thread that renames audio files from a name template. Each keyword from
 * Edit.templateKeywords found in the template is replaced with the matching field's text, or with
 * the file's stored tag value when the field shows "<keep>". The new name keeps the old extension
 * and folder; a clash fails in single-file and sequential mode and gets a numeric suffix
 * otherwise. After each rename, the shared maps are re-keyed to the new file and the UI thread
 * updates the spinner and title; the first exception stops the loop and shows an error dialog.
 */
package com.zennorel.tagger;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ArrayAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.regex.Matcher;

final class Edit$46
        extends Thread {
    final Edit edit;
    final String val$template;

    Edit$46(Edit edit, String template) {
        super();
        this.edit = edit;
        this.val$template = template;
    }

    @Override
    public final void run() {
        // Name of the file in progress, shown in the error dialog; it stays empty if the failure
        // comes before the first file.
        String lastKey = "";
        try {
            // The loop iterates over a copy of the keys because it removes and re-adds entries of
            // tagsByFile, which would break iteration over the live key set.
            Collection<File> files = new ArrayList<File>(Edit.tagsByFile.keySet());
            // In sequential mode, only edit.currentFile is renamed.
            for (File file : edit.sequentialMode ? Arrays.asList(new File[]{edit.currentFile}) : files) {
                lastKey = file.getName();
                String str = val$template;
                // Keywords are handled in the order of Edit.templateKeywords, and every occurrence
                // of each one is replaced.
                for (String lastKey2 : Edit.templateKeywords) {
                    if (str.indexOf(lastKey2) >= 0) {
                        if (lastKey2.equals("%title%")) {
                            String value = edit.titleField.getText().toString();
                            // The "<keep>" marker selects this file's own stored value instead of
                            // the field text; every keyword below follows the same rule.
                            if (value.equals("<keep>")) {
                                value = Edit.tagsByFile.get(file).title;
                            }
                            // replaceAll treats the keyword as a regular expression, and
                            // quoteReplacement keeps a "$" or "\" in a value such as "Cost $5"
                            // from being read as a group reference.
                            str = str.replaceAll(lastKey2, Matcher.quoteReplacement(value));
                        } else if (lastKey2.equals("%artist%")) {
                            String value = edit.artistField.getText().toString();
                            if (value.equals("<keep>")) {
                                value = Edit.tagsByFile.get(file).artist;
                            }
                            str = str.replaceAll(lastKey2, Matcher.quoteReplacement(value));
                        } else if (lastKey2.equals("%album%")) {
                            String value = edit.albumField.getText().toString();
                            if (value.equals("<keep>")) {
                                value = Edit.tagsByFile.get(file).album;
                            }
                            str = str.replaceAll(lastKey2, Matcher.quoteReplacement(value));
                        } else if (lastKey2.equals("%track%")) {
                            String value = edit.trackField.getText().toString();
                            if (value.equals("<keep>")) {
                                value = Edit.tagsByFile.get(file).track;
                            }
                            str = str.replaceAll(lastKey2, Matcher.quoteReplacement(value));
                        } else if (lastKey2.equals("%0track%")) {
                            String value = edit.trackField.getText().toString();
                            if (value.equals("<keep>")) {
                                value = Edit.tagsByFile.get(file).track;
                            }
                            // %0track% pads a one-character track to two: "7" becomes "07", while
                            // "12" or an empty value stays as it is.
                            if (value.length() == 1) {
                                value = "0" + value;
                            }
                            str = str.replaceAll(lastKey2, Matcher.quoteReplacement(value));
                        } else if (lastKey2.equals("%00track%")) {
                            String value = edit.trackField.getText().toString();
                            if (value.equals("<keep>")) {
                                value = Edit.tagsByFile.get(file).track;
                            }
                            // %00track% pads to three characters: "7" becomes "007", "12" becomes
                            // "012", and "123" is unchanged.
                            if (value.length() == 1) {
                                value = "00" + value;
                            } else if (value.length() == 2) {
                                value = "0" + value;
                            }
                            str = str.replaceAll(lastKey2, Matcher.quoteReplacement(value));
                        } else if (lastKey2.equals("%year%")) {
                            String value = edit.yearField.getText().toString();
                            if (value.equals("<keep>")) {
                                value = Edit.tagsByFile.get(file).year;
                            }
                            str = str.replaceAll(lastKey2, Matcher.quoteReplacement(value));
                        } else if (lastKey2.equals("%genre%")) {
                            String value = edit.genreField.getText().toString();
                            if (value.equals("<keep>")) {
                                value = Edit.tagsByFile.get(file).genre;
                            }
                            str = str.replaceAll(lastKey2, Matcher.quoteReplacement(value));
                        } else if (lastKey2.equals("%comment%")) {
                            String value = edit.commentField.getText().toString();
                            if (value.equals("<keep>")) {
                                value = Edit.tagsByFile.get(file).comment;
                            }
                            str = str.replaceAll(lastKey2, Matcher.quoteReplacement(value));
                        }
                    }
                }
                // A path separator from a tag value would point into a subfolder, so it becomes "_".
                str = str.replace(File.separatorChar, '_');
                // Example: template "%0track% - %title%" with track "3" and title "Intro" gives
                // "03 - Intro", followed by a dot and the old name's extension from
                // FileHelper.getExtension, in the file's own folder.
                File newFile = new File(file.getParent(), str + "." + FileHelper.getExtension(file.getName()));
                if (newFile.exists()) {
                    // Single-file and sequential mode refuse to rename onto an existing name,
                    // including when the template reproduces the file's current name.
                    if (edit.singleFileMode || edit.sequentialMode) {
                        throw new Exception("file exist");
                    }
                    // Append a counter until the name is free
                    int i = 1;
                    // The counter is raised before the first new name is built, so if "Name.mp3"
                    // is taken, "Name_2.mp3" is tried, then "Name_3.mp3", until one is free.
                    for (; newFile.exists(); newFile = new File(file.getParent(), str + "_" + i + "." + FileHelper.getExtension(file.getName()))) {
                        i++;
                    }
                }
                // The old absolute path is kept to find the file's entry in the spinner adapter
                // after the rename.
                final String oldPath = file.getAbsolutePath();
                // A failed rename throws with a message that selects the permission error text.
                if (!file.renameTo(newFile)) {
                    throw new Exception("could not rename");
                }
                // Records the old file against its new location in Edit.pendingRenames.
                Edit.pendingRenames.put(file, newFile);
                // pathToFile and tagsByFile are re-keyed so both point at the new file, with the
                // stored TagFields moved across.
                edit.pathToFile.remove(oldPath);
                edit.pathToFile.put(newFile.getAbsolutePath(), newFile);
                Edit.tagsByFile.put(newFile, Edit.tagsByFile.remove(file));
                final File renamedFile = newFile;
                edit.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        // The new path replaces the old one at the same spinner position and that
                        // position is reselected, so the list order stays as it was.
                        if (edit.sequentialMode) {
                            ArrayAdapter adapter = (ArrayAdapter) edit.fileSpinner.getAdapter();
                            int position = adapter.getPosition(oldPath);
                            adapter.remove(oldPath);
                            adapter.insert(renamedFile.getAbsolutePath(), position);
                            adapter.notifyDataSetChanged();
                            edit.currentFile = renamedFile;
                            edit.fileSpinner.setSelection(position);
                            edit.setTitle(renamedFile.getName() + " - " + edit.appTitle);
                        }
                        // In single-file mode, the title bar and the file name view show the new
                        // name.
                        if (edit.singleFileMode) {
                            edit.setTitle(renamedFile.getName() + " - " + edit.appTitle);
                            edit.fileNameView.setText(renamedFile.getName());
                        }
                    }
                });
            }
        } catch (Exception e) {
            // Only Exceptions are caught, and the message picks the text: "file exist" gives the
            // duplicate text, "could not rename" the permission text, anything else the generic
            // one. Files renamed before the failure stay renamed.
            if (edit.progressDialog.isShowing()) {
                edit.progressDialog.dismiss();
            }
            int i = R.string.message_tag_rename_file_error;
            if ("file exist".equals(e.getMessage())) {
                i = R.string.message_tag_rename_file_error_duplicate;
            } else if ("could not rename".equals(e.getMessage())) {
                i = R.string.message_tag_rename_file_error_permission;
            }
            final String errorName = lastKey;
            final int resourceID = i;
            edit.handler.post(new Runnable() {
                @Override
                public final void run() {
                    AlertDialog.Builder builder = new AlertDialog.Builder(edit)
                            .setTitle(R.string.message_tag_rename_file_error_title)
                            .setMessage(edit.getString(resourceID, errorName));
                    builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.show();
                }
            });
        }
        // Closes the progress dialog after success; after a failure it is already closed, and
        // isShowing prevents a second dismiss.
        if (edit.progressDialog.isShowing()) {
            edit.progressDialog.dismiss();
        }
    }
}
