/*
 * Stand-in for the JavaScript bridge library's WebViewClient, which no registry here serves:
 * written from this app's callers. When a page finishes it puts window.WebViewJavascriptBridge
 * into it; callHandler(name, data, callback) loads a hidden frame with the bridge URL
 * jsbridge://call/<name>[?<data>], which shouldOverrideUrlLoading takes back out of the
 * navigation. Callbacks are not answered: every caller passes null.
 */
package bridge;

import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.github.lzyzsd.jsbridge.BridgeWebView;

public class BridgeClient extends WebViewClient {
    public static final String BRIDGE_URL = "jsbridge://call/";

    private static final String PAGE_SCRIPT = "(function() {"
            + "  if (window.WebViewJavascriptBridge) { return; }"
            + "  window.WebViewJavascriptBridge = {"
            + "    callHandler: function(name, data, callback) {"
            + "      var frame = document.createElement('iframe');"
            + "      frame.style.display = 'none';"
            + "      frame.src = '" + BRIDGE_URL + "' + encodeURIComponent(name)"
            + "          + (data == null ? '' : '?' + encodeURIComponent(data));"
            + "      document.documentElement.appendChild(frame);"
            + "      setTimeout(function() { frame.remove(); }, 0);"
            + "    }"
            + "  };"
            + "})();";

    private final BridgeWebView bridgeWebView;

    public BridgeClient(BridgeWebView bridgeWebView) {
        this.bridgeWebView = bridgeWebView;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        view.evaluateJavascript(PAGE_SCRIPT, null);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (url == null || !url.startsWith(BRIDGE_URL)) {
            return super.shouldOverrideUrlLoading(view, url);
        }
        String message = url.substring(BRIDGE_URL.length());
        int query = message.indexOf('?');
        String name = Uri.decode(query < 0 ? message : message.substring(0, query));
        String data = query < 0 ? null : Uri.decode(message.substring(query + 1));
        bridgeWebView.dispatch(name, data);
        return true;
    }
}
