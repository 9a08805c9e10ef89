/*
 * Runnable that shows a loaded cover on the UI thread. It puts the bitmap into edit.coverView and
 * the MediaFile's toString text into edit.coverInfoView, records the file as edit.coverFile,
 * refreshes the views and closes the progress dialog.
 */
package com.zennorel.tagger;

import android.graphics.Bitmap;

import java.io.File;

final class Edit$47$1
        implements Runnable {
    final Edit$47 this$1;
    final Bitmap val$bitmap;
    final MediaFile val$mf;
    final File val$file;

    Edit$47$1(Edit$47 outer, Bitmap bitmap, MediaFile mediaFile, File file) {
        this.this$1 = outer;
        this.val$bitmap = bitmap;
        this.val$mf = mediaFile;
        this.val$file = file;
    }

    @Override
    public final void run() {
        this$1.edit.coverView.setImageBitmap(val$bitmap);
        this$1.edit.coverInfoView.setText(val$mf.toString());
        this$1.edit.coverFile = val$file;
        this$1.edit.refreshViews();
        this$1.edit.progressDialog.dismiss();
    }
}
