/*
 * Reacts to headset plug broadcasts by logging each change. Only while activity.callActive is set,
 * it turns the speakerphone off when a headset goes in and back on when it comes out.
 */
package app.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import cc.telteno.chat.MainActivity;

public final class HeadsetPlugReceiver extends BroadcastReceiver {
    public final int type;
    public final MainActivity activity;

    public HeadsetPlugReceiver(int type, MainActivity mainActivity) {
        this.type = type;
        this.activity = mainActivity;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        if (!Intent.ACTION_HEADSET_PLUG.equals(intent.getAction())) return;
        // A missing "state" extra reads as 0, so it counts as unplugged.
        boolean plugged = intent.getIntExtra("state", 0) == 1;
        Log.d("MainActivity", "耳机已" + (plugged ? "插入" : "拔出"));
        // During a call a headset takes the sound from the speaker
        if (this.activity.callActive) {
            this.activity.setSpeakerphoneEnabled(!plugged);
        }
    }
}
