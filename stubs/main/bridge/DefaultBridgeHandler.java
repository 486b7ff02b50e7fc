/*
 * Stand-in for the JavaScript bridge library's default handler, which no registry here serves:
 * it logs a page message that no handler is registered for.
 */
package bridge;

import android.util.Log;

import com.github.lzyzsd.jsbridge.BridgeHandler;

public class DefaultBridgeHandler implements BridgeHandler {
    @Override
    public void handle(String data) {
        Log.w("MainActivity", "沒有註冊處理器的橋接訊息: " + data);
    }
}
