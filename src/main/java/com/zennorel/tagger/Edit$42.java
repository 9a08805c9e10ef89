/*
 * Runnable that shows "<keep>" in the extra tag field, keeping each file's stored value.
 */
package com.zennorel.tagger;

final class Edit$42
        implements Runnable {
    final Edit edit;

    Edit$42(Edit edit) {
        this.edit = edit;
    }

    @Override
    public final void run() {
        edit.extraTagField.setText("<keep>");
    }
}
