/*
 * Sets or clears the keep-screen-on flag of the activity window according to on, then logs the new
 * value. It changes the window, so it is posted to the UI thread, as BridgeMessageHandler does
 * when a call starts. CallAudioTest checks the flag after the call starts and after it ends.
 */
package app.webview;

import android.util.Log;
import android.view.WindowManager;

import cc.telteno.chat.MainActivity;

public final class WindowFlagRunnable implements Runnable {
    public final MainActivity activity;
    public final boolean on;
    public final int type;

    public WindowFlagRunnable(MainActivity mainActivity, boolean on, int type) {
        this.activity = mainActivity;
        this.on = on;
        this.type = type;
    }

    @Override
    public final void run() {
        // The screen stays on while a call runs
        if (this.on) {
            this.activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            this.activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        Log.d("MainActivity", "屏幕常亮: " + this.on);
    }
}
