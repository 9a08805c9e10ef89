/*
 * Click listener that forwards a click to edit.clickTargetView with performClick, so both views
 * act the same.
 */
package com.zennorel.tagger;

import android.view.View;

final class Edit$4
        implements View.OnClickListener {
    final Edit edit;

    Edit$4(Edit edit) {
        this.edit = edit;
    }

    @Override
    public final void onClick(View view) {
        edit.clickTargetView.performClick();
    }
}
