/*
 * Runnable that shows "<keep>" in the track field, so each file's own track is used.
 */
package com.zennorel.tagger;

final class Edit$41
        implements Runnable {
    final Edit edit;

    Edit$41(Edit edit) {
        this.edit = edit;
    }

    @Override
    public final void run() {
        edit.trackField.setText("<keep>");
    }
}
