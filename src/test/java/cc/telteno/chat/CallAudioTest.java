/*
 * Checks what a WebRTC call does to audio, window and lifecycle. The page's connected and
 * disconnected messages start and end the call, and audio focus changes become page script calls
 * while it runs. A headset moves sound off the speaker, and pausing, resuming and destroying the
 * activity redo or release its hold.
 */
package cc.telteno.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.view.WindowManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowToast;

public class CallAudioTest extends AppTestBase {
    @Test
    public void webrtcConnectedStartsTheCallOnce() {
        start();
        sendFromPage("webrtcConnected", "{\"hasAudio\":true}");
        assertTrue(activity.callActive);
        assertTrue(audio().isSpeakerphoneOn());
        assertTrue(keepsScreenOn());
        ShadowAudioManager.AudioFocusRequest focus = shadowOf(audio()).getLastAudioFocusRequest();
        assertNotNull(focus);

        sendFromPage("webrtcConnected", "{\"hasAudio\":true}");
        // assertSame on the request object shows that the second connected message made no new
        // focus request.
        assertSame(focus, shadowOf(audio()).getLastAudioFocusRequest());
    }

    @Test
    public void focusChangesDuringACallDriveThePageAudio() {
        start();
        sendFromPage("webrtcConnected", "{\"hasAudio\":true}");
        // The listener of the call's focus request, fed focus changes directly as the system would
        // send them.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(audio()).getLastAudioFocusRequest().listener;
        // Each change is checked against only the latest evaluated script, so every assertion must
        // follow its own change.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertTrue(lastScript().contains("stopAudio()"));
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertTrue(lastScript().contains("pauseAudio()"));
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertTrue(lastScript().contains("lowerVolume()"));
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(lastScript().contains("resumeAudio()"));

        sendFromPage("webrtcDisconnected", null);
        String before = lastScript();
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        // The same string object as before: once the call has ended, a focus loss evaluates no
        // script.
        assertSame(before, lastScript());
    }

    @Test
    public void headsetTakesTheSoundFromTheSpeakerDuringACall() {
        start();
        sendFromPage("webrtcConnected", "{\"hasAudio\":true}");
        // State 1 means plugged, so the speaker goes off; state 0 turns it back on because the
        // call is still active.
        headset(1);
        assertFalse(audio().isSpeakerphoneOn());
        headset(0);
        assertTrue(audio().isSpeakerphoneOn());
    }

    @Test
    public void webrtcDisconnectedEndsTheCall() {
        start();
        sendFromPage("webrtcConnected", "{\"hasAudio\":true}");
        sendFromPage("webrtcDisconnected", null);
        assertFalse(activity.callActive);
        // Ending the call gives up the focus it asked for.
        assertNotNull(shadowOf(audio()).getLastAbandonedAudioFocusRequest());
        assertFalse(audio().isSpeakerphoneOn());
        assertFalse(keepsScreenOn());
        assertEquals("通话已结束", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void resumeAsksForFocusAgainAndDestroyLetsGo() {
        start();
        sendFromPage("webrtcConnected", "{\"hasAudio\":true}");
        ShadowAudioManager.AudioFocusRequest focus = shadowOf(audio()).getLastAudioFocusRequest();
        controller.pause().resume();
        // A new request object after pause and resume shows that resuming asks for focus again.
        assertNotSame(focus, shadowOf(audio()).getLastAudioFocusRequest());

        controller.pause().stop().destroy();
        assertTrue(shadowOf(webView).wasDestroyCalled());
        // None of the receivers still registered may be the activity's headset receiver, so
        // destroy must have unregistered it.
        for (ShadowApplication.Wrapper receiver : shadowOf(activity.getApplication()).getRegisteredReceivers()) {
            assertNotSame(activity.headsetReceiver, receiver.broadcastReceiver);
        }
    }

    private AudioManager audio() {
        return activity.getSystemService(AudioManager.class);
    }

    private boolean keepsScreenOn() {
        // True when the keep-screen-on bit is set among the window's flags.
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    private String lastScript() {
        return shadowOf(webView).getLastEvaluatedJavascript();
    }

    private void headset(int state) {
        // The broadcast is delivered through the main looper, so idle() runs the receiver before
        // the assertion.
        activity.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", state));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
