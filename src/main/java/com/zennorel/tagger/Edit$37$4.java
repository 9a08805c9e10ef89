/*
 * Runnable posted by the loader thread for each file in sequential mode; it calls Edit.access$6600
 * with the activity, its file and two nulls.
 */
package com.zennorel.tagger;

import java.io.File;

final class Edit$37$4
        implements Runnable {
    final Edit$37 this$1;
    final File val$file;

    Edit$37$4(Edit$37 outer, File file) {
        this.this$1 = outer;
        this.val$file = file;
    }

    @Override
    public final void run() {
        Edit.access$6600(this$1.edit, val$file, null, null);
    }
}
