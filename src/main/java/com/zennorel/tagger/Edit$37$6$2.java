package com.zennorel.tagger;

import android.content.DialogInterface;

final class Edit$37$6$2
        implements DialogInterface.OnDismissListener {
    final Edit$37$6 this$2;

    Edit$37$6$2(Edit$37$6 outer) {
        this.this$2 = outer;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        // Nothing could be loaded, so there is nothing to edit
        if (Edit.tagsByFile.isEmpty()) {
            this$2.this$1.edit.finish();
        }
    }
}
