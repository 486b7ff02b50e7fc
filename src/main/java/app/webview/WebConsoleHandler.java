/*
 * Writes page messages to the Android log under the tag MainActivity, where BridgeTest reads them
 * back. Console lines go at debug level and the other two kinds at info. Any type past 1 takes the
 * audio-track branch.
 */
package app.webview;

import android.util.Log;

import com.github.lzyzsd.jsbridge.BridgeHandler;

public final class WebConsoleHandler implements BridgeHandler {
    public final int type;

    public WebConsoleHandler(int type) {
        this.type = type;
    }

    @Override
    public final void handle(String data) {
        // 0: a page console line, 1: the page asks for the microphone, 2: a WebRTC audio track arrived
        switch (this.type) {
            case 0:
                Log.d("MainActivity", "[網頁控制台] " + data);
                return;
            case 1:
                Log.i("MainActivity", "网页正在请求麦克风: " + data);
                return;
            default:
                Log.i("MainActivity", "WebRTC 已添加音轨: " + data);
        }
    }
}
