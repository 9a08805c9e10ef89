/*
 * Runnable posted through the handler after loading is aborted; it shows the loading-aborted
 * message as a long toast.
 */
package com.zennorel.tagger;

import android.widget.Toast;

final class Edit$37$5
        implements Runnable {
    final Edit$37 this$1;

    Edit$37$5(Edit$37 outer) {
        this.this$1 = outer;
    }

    @Override
    public final void run() {
        Toast.makeText(this$1.edit, R.string.message_loading_aborted, 1).show();
    }
}
