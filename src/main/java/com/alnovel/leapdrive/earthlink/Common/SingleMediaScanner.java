/*
 * Asks the system media scanner to index one path per connection: scanPath stores the path and
 * connects, onMediaScannerConnected scans that path, and onScanCompleted disconnects.
 */
package com.alnovel.leapdrive.earthlink.Common;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.util.Log;

public class SingleMediaScanner implements MediaScannerConnection.MediaScannerConnectionClient {

    private MediaScannerConnection mMediaScanner;
    private String mPath;

    public SingleMediaScanner(Context context) {
        mMediaScanner = new MediaScannerConnection(context, this);
    }

    @Override
    public void onMediaScannerConnected() {
        Log.i("ExternalStorage", "Connected ");
        Log.i("ExternalStorage", "Scanning " +mPath);
        // A null MIME type lets the scanner infer the type from the file.
        mMediaScanner.scanFile(mPath, null);
    }

    @Override
    public void onScanCompleted(final String path, final Uri uri) {

        if (path.equals(path)) {
            // Disconnecting is what lets a later scanPath call stop waiting.
            mMediaScanner.disconnect();
            Log.i("ExternalStorage", "Scanned " + path + ":");
            Log.i("ExternalStorage", "-> uri=" + uri);
            Log.i("ExternalStorage", "disconnecting");
        }
    }

    public void scanPath(String path) {

        mPath = path;
        // wait until a previous scan has disconnected
        while (mMediaScanner.isConnected()) {
            try {
                Log.d("###", "waiting for MediaScanner");
                // Blocks the calling thread in 100 ms steps until the previous connection closes;
                // an interrupt is logged and the wait goes on.
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        mMediaScanner.connect();
    }
}
