/*
 * Media scanner client for a fixed list of files. On connection it requests a scan of each
 * absolute path with a null MIME type, so the scanner infers the type, and it counts completion
 * callbacks to know when to disconnect.
 */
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
    /**
     * Number of onScanCompleted callbacks received so far; it is compared with the list size.
     */
    int scansCompleted;

    Edit$44(Edit edit, List filesToScan) {
        this.edit = edit;
        this.val$filesToScan = filesToScan;
    }

    @Override
    public final void onMediaScannerConnected() {
        Iterator iterator = this.val$filesToScan.iterator();
        while (iterator.hasNext()) {
            File file = (File) iterator.next();
            try {
                // A scanFile failure for one file is swallowed so the remaining files still get
                // queued.
                this.edit.mediaScanner.scanFile(file.getAbsolutePath(), null);
            } catch (Throwable t) {
            }
        }
    }

    @Override
    public final void onScanCompleted(String path, Uri uri) {
        // Disconnects once every file has been scanned.
        if (++this.scansCompleted >= this.val$filesToScan.size() && this.edit.mediaScanner.isConnected()) {
            // For three files, the third callback brings the count to 3 and disconnects; the
            // isConnected check keeps a later callback from disconnecting again.
            this.edit.mediaScanner.disconnect();
        }
    }
}
