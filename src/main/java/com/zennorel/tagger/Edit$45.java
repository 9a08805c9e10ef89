/*
 * Spinner listener that copies the chosen item's text into the title field, turning the "<blank>"
 * entry into an empty title.
 */
package com.zennorel.tagger;

import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

final class Edit$45
        implements AdapterView.OnItemSelectedListener {
    final Edit edit;

    Edit$45(Edit edit) {
        this.edit = edit;
    }

    @Override
    public final void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // The item view is cast to TextView, so the spinner's adapter must supply TextViews.
        CharSequence text = ((TextView) view).getText();
        TextView textView = edit.titleField;
        if (text.equals("<blank>")) {
            text = "";
        }
        textView.setText(text);
    }

    /**
     * When nothing is selected, the title field is left as it is.
     */
    @Override
    public final void onNothingSelected(AdapterView<?> parent) {
    }
}
