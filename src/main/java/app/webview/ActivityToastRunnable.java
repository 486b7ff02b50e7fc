/*
 * Shows the short call-ended toast. Toast needs a thread with a Looper, so this belongs on the UI
 * thread.
 */
package app.webview;

import android.widget.Toast;

import cc.telteno.chat.MainActivity;

public final class ActivityToastRunnable implements Runnable {
    public final MainActivity activity;
    public final int type;

    public ActivityToastRunnable(MainActivity mainActivity, int type) {
        this.activity = mainActivity;
        this.type = type;
    }

    @Override
    public final void run() {
        // 1: the call has ended
        Toast.makeText(this.activity, "通话已结束", Toast.LENGTH_SHORT).show();
    }
}
