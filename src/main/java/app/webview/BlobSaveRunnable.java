/*
 * Runs on the UI thread to save one base64 payload through MainActivity.saveBase64Blob. Any
 * exception is logged and shown as a short toast with its message, so a failed save stays inside
 * run.
 */
package app.webview;

import android.util.Log;
import android.widget.Toast;

import cc.telteno.chat.MainActivity;

public final class BlobSaveRunnable implements Runnable {
    public final BlobDownloadBridge bridge;
    public final String base64Data;
    /**
     * Already reduced to its base name by the bridge.
     */
    public final String fileName;
    public final String mimeType;

    public BlobSaveRunnable(BlobDownloadBridge blobDownloadBridge, String base64Data, String fileName, String mimeType) {
        this.bridge = blobDownloadBridge;
        this.base64Data = base64Data;
        this.fileName = fileName;
        this.mimeType = mimeType;
    }

    @Override
    public final void run() {
        MainActivity mainActivity = this.bridge.activity;
        try {
            mainActivity.saveBase64Blob(this.base64Data, this.fileName, this.mimeType);
        } catch (Exception e) {
            Log.e("MainActivity", "[AndroidBlobDownloader] 保存文件时出错", e);
            Toast.makeText(mainActivity, "保存文件失败: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }
}
