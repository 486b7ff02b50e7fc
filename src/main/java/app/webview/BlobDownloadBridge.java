/*
 * Exposes two methods to page JavaScript and posts each call to the UI thread, because
 * JavascriptInterface methods run on a WebView background thread.
 */
package app.webview;

import android.util.Log;
import android.webkit.JavascriptInterface;

import cc.telteno.chat.MainActivity;

import app.activity.DomainFetchTask;

public final class BlobDownloadBridge {
    public final MainActivity activity;

    public BlobDownloadBridge(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @JavascriptInterface
    public void reportError(String message) {
        Log.e("MainActivity", "[AndroidBlobDownloader] JS报告错误: " + message);
        this.activity.runOnUiThread(new DomainFetchTask(this, 5, message));
    }

    @JavascriptInterface
    public void saveBase64Data(String base64Data, String fileName, String mimeType) {
        Log.i("MainActivity", "[AndroidBlobDownloader] 收到保存请求。文件名: " + fileName + ", MIME: " + mimeType + ", 数据长度: " + (base64Data != null ? base64Data.length() : 0));
        this.activity.runOnUiThread(new BlobSaveRunnable(this, base64Data, baseName(fileName), mimeType));
    }

    /**
     * Keeps only the text after the last '/' or '\'. For "a/b\c.png" the separator index is 3, so
     * the result is "c.png". With neither separator the index is -1 and the whole name is kept.
     */
    static String baseName(String fileName) {
        if (fileName == null) {
            return null;
        }
        int separator = Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\'));
        return fileName.substring(separator + 1);
    }
}
