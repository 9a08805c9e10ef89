/*
 * Runnable that shows the loading error dialog on the handler's thread, using the title resource
 * and message text built by the loader thread. OK only dismisses it, and the dismiss listener
 * closes the activity when no file was loaded.
 */
package com.zennorel.tagger;

import android.app.AlertDialog;

final class Edit$37$6
        implements Runnable {
    final Edit$37 this$1;
    final int val$titleRes;
    final String val$message;

    Edit$37$6(Edit$37 outer, int titleRes, String message) {
        this.this$1 = outer;
        this.val$titleRes = titleRes;
        this.val$message = message;
    }

    @Override
    public final void run() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this$1.edit).setTitle(val$titleRes).setMessage(val$message);
        builder.setPositiveButton(R.string.button_ok, new Edit$37$6$1(this));
        AlertDialog dialog = builder.create();
        // The listener is set on the dialog, not on the button, so closing it with Back also
        // finishes the activity when nothing loaded.
        dialog.setOnDismissListener(new Edit$37$6$2(this));
        dialog.show();
    }
}
