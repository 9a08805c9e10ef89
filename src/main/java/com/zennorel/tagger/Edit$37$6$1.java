/*
 * Click listener for the OK button of the loading error dialog; it only dismisses the dialog,
 * which then runs the dialog's dismiss listener.
 */
package com.zennorel.tagger;

import android.content.DialogInterface;

final class Edit$37$6$1
        implements DialogInterface.OnClickListener {
    final Edit$37$6 this$2;

    Edit$37$6$1(Edit$37$6 outer) {
        this.this$2 = outer;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
