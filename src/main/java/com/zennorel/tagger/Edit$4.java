package com.zennorel.tagger;

import android.view.View;

final class Edit$4
        implements View.OnClickListener {
    final Edit edit;

    Edit$4(Edit paramEdit) {
        this.edit = paramEdit;
    }

    @Override
    public final void onClick(View paramView) {
        // Forwards the click to clickTargetView.
        edit.clickTargetView.performClick();
    }
}
