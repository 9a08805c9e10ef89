/*
 * Runnable that explains SD card write access in a dialog. Its OK button dismisses the dialog and
 * opens the system folder picker (ACTION_OPEN_DOCUMENT_TREE) so the user can grant a document
 * tree.
 */
package com.zennorel.tagger;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

final class Edit$38
        implements Runnable {
    final Edit edit;

    Edit$38(Edit edit) {
        this.edit = edit;
    }

    @Override
    public final void run() {
        new AlertDialog.Builder(edit).setTitle(R.string.write_to_sdcard_title).setMessage(R.string.write_to_sdcard_text).setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                Intent intent = new Intent("android.intent.action.OPEN_DOCUMENT_TREE");
                // Request code 1002 identifies this picker when its result returns to the
                // activity's onActivityResult.
                edit.startActivityForResult(intent, 1002);
            }
        }).show();
    }
}
