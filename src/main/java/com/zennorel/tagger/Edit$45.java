package com.zennorel.tagger;

import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

final class Edit$45
        implements AdapterView.OnItemSelectedListener {
    final Edit edit;

    Edit$45(Edit paramEdit) {
        this.edit = paramEdit;
    }

    @Override
    public final void onItemSelected(AdapterView<?> paramAdapterView, View paramView, int paramInt, long paramLong) {
        // Copies the picked spinner text into the title field.
        CharSequence localCharSequence = ((TextView) paramView).getText();
        TextView localTextView = edit.titleField;
        // "<blank>" stands for an empty title.
        if (localCharSequence.equals("<blank>")) {
            localCharSequence = "";
        }
        localTextView.setText(localCharSequence);
    }

    @Override
    public final void onNothingSelected(AdapterView<?> paramAdapterView) {
    }
}
