package com.zennorel.tagger;

import android.media.MediaScannerConnection;
import android.net.Uri;

import java.io.File;
import java.util.Iterator;
import java.util.List;

/**
 * Scans each file once connected and disconnects when the last scan completes.
 */
final class Edit$44
        implements MediaScannerConnection.MediaScannerConnectionClient {
    final Edit edit;
    final List val$filesToScan;
    int scansCompleted;

    Edit$44(Edit paramEdit, List paramList) {
        this.edit = paramEdit;
        this.val$filesToScan = paramList;
    }

    @Override
    public final void onMediaScannerConnected() {
        Iterator localIterator = this.val$filesToScan.iterator();
        while (localIterator.hasNext()) {
            File localFile = (File) localIterator.next();
            try {
                this.edit.mediaScanner.scanFile(localFile.getAbsolutePath(), null);
            } catch (Throwable localThrowable) {
            }
        }
    }

    @Override
    public final void onScanCompleted(String paramString, Uri paramUri) {
        // Disconnects once every file has been scanned.
        if (++this.scansCompleted >= this.val$filesToScan.size() && this.edit.mediaScanner.isConnected()) {
            this.edit.mediaScanner.disconnect();
        }
    }
}
