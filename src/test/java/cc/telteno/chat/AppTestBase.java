/*
 * Shared setup for the Robolectric tests. Before each test a fresh DohStandIn is made and every
 * lookup server points at it; after each test it is stopped. start() builds MainActivity through
 * its full startup, and the helpers wait on the lookup or play page messages into the WebView's
 * client.
 */
package cc.telteno.chat;

import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;

import app.webview.NetworkConstants;

import bridge.BridgeClient;

import com.github.lzyzsd.jsbridge.BridgeWebView;

import doh.DohStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.util.Arrays;

/** Starts MainActivity as the system does, with the domain lookup pointed at a DoH stand-in. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected DohStandIn doh;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    protected BridgeWebView webView;

    @Before
    public void pointDomainLookupAtStandIn() throws IOException {
        doh = new DohStandIn();
        // DOH_URLS is one static array for the whole JVM, so refilling it before every test also
        // undoes any test's own edits to it.
        Arrays.fill(NetworkConstants.DOH_URLS, doh.url());
    }

    @After
    public void stopStandIn() {
        doh.stop();
    }

    protected MainActivity start() {
        // setup() runs create, start, postCreate, resume and visible in order.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        webView = activity.webView;
        return activity;
    }

    /** Waits for the domain lookup on NetworkConstants.EXECUTOR and the UI work that it posts. */
    protected void awaitLookup() throws Exception {
        // The executor has one thread, so this empty task finishes only after the lookup submitted
        // before it. Idling the main looper then runs what the lookup posted.
        NetworkConstants.EXECUTOR.submit(() -> { }).get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A page message as the bridge's page script sends it: a navigation to the bridge URL. */
    protected boolean sendFromPage(String handlerName, String data) {
        // For handler "logHandler" and data "form=1" this gives BRIDGE_URL +
        // "logHandler?form%3D1"; null data leaves off the query.
        String url = BridgeClient.BRIDGE_URL + Uri.encode(handlerName) + (data == null ? "" : "?" + Uri.encode(data));
        return shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
    }
}
