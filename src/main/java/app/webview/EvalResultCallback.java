/*
 * Logs the JSON-encoded string WebView returns after evaluating an injected script. Any type other
 * than 0 gets the blob-script prefix.
 */
package app.webview;

import android.util.Log;
import android.webkit.ValueCallback;

public final class EvalResultCallback implements ValueCallback<String> {
    public final int type;

    public EvalResultCallback(int type) {
        this.type = type;
    }

    @Override
    public final void onReceiveValue(String value) {
        // 0: the WebRTC monitor script, 1: the blob download script
        Log.d("MainActivity", (this.type == 0 ? "WebRTC监视脚本执行结果: " : "Blob下载脚本执行结果: ") + value);
    }
}
