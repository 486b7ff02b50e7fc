/*
 * Makes the back button walk the WebView's history first; only when there is none does the press
 * go on to the activity's usual handling.
 */
package app.webview;

import androidx.activity.OnBackPressedCallback;

import cc.telteno.chat.MainActivity;

public final class WebViewBackCallback extends OnBackPressedCallback {
    public final MainActivity activity;
    public final int type;

    public WebViewBackCallback(MainActivity mainActivity, boolean enabled, int type) {
        super(enabled);
        this.activity = mainActivity;
        this.type = type;
    }

    @Override
    public final void handleOnBackPressed() {
        MainActivity mainActivity = this.activity;
        if (mainActivity.webView.canGoBack()) {
            mainActivity.webView.goBack();
            return;
        }
        // No page to go back to: step aside so the back press leaves the activity as usual
        setEnabled(false);
        // With this callback disabled, the dispatcher passes the press to the next enabled
        // callback, or to the activity's default, which finishes it.
        mainActivity.getOnBackPressedDispatcher().onBackPressed();
        // Enabled again so that a later back press, if the activity stays, goes through the
        // WebView first.
        setEnabled(true);
    }
}
