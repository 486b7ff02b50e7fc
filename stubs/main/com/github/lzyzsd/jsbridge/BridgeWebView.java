/*
 * Stand-in for the com.github.lzyzsd.jsbridge library, which no registry here serves: written
 * from this app's callers. A WebView that keeps the page's bridge handlers by name;
 * bridge.BridgeClient puts the page side in place and hands each message to dispatch.
 */
package com.github.lzyzsd.jsbridge;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

import java.util.HashMap;
import java.util.Map;

public class BridgeWebView extends WebView {
    private final Map<String, BridgeHandler> handlers = new HashMap<>();
    private BridgeHandler defaultHandler;

    public BridgeWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void registerHandler(String name, BridgeHandler handler) {
        handlers.put(name, handler);
    }

    public void setDefaultHandler(BridgeHandler handler) {
        defaultHandler = handler;
    }

    /** Hands a page message to the handler registered under its name, or to the default one. */
    public void dispatch(String name, String data) {
        BridgeHandler handler = handlers.get(name);
        if (handler == null) {
            handler = defaultHandler;
        }
        if (handler != null) {
            handler.handle(data);
        }
    }
}
