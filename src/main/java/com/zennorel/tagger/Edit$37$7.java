/*
 * Runnable posted after loading when runAfterLoading is set; it calls Edit.access$7100.
 */
package com.zennorel.tagger;

final class Edit$37$7
        implements Runnable {
    final Edit$37 this$1;

    Edit$37$7(Edit$37 outer) {
        this.this$1 = outer;
    }

    @Override
    public final void run() {
        Edit.access$7100(this$1.edit);
    }
}
