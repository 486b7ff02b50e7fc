/*
 * Logs each finished media scan with the scanned path and the content Uri the scanner returned,
 * which is null when the scan failed.
 */
package app.webview;

import android.media.MediaScannerConnection;
import android.net.Uri;
import android.util.Log;

public final class MediaScanCompletedListener implements MediaScannerConnection.OnScanCompletedListener {
    @Override
    public final void onScanCompleted(String path, Uri uri) {
        Log.d("MainActivity", "媒体扫描完成: " + path + " -> " + uri);
    }
}
