/*
 * Runnable that shows "<keep>" in the year field, so each file's own year is used.
 */
package com.zennorel.tagger;

final class Edit$40
        implements Runnable {
    final Edit edit;

    Edit$40(Edit edit) {
        this.edit = edit;
    }

    @Override
    public final void run() {
        edit.yearField.setText("<keep>");
    }
}
