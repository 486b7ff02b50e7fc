/*
 * Checks the startup domain lookup against DohStandIn. A published TXT value must be loaded, shown
 * and cached, and a broken first server must be skipped. With every server broken, the app must
 * keep its default address and cache nothing.
 */
package cc.telteno.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;

import app.webview.NetworkConstants;

import org.junit.Before;
import org.junit.Test;

import java.util.Arrays;

public class DomainLookupTest extends AppTestBase {
    @Before
    public void publishCurrentDomain() {
        doh.putTxt(NetworkConstants.DOMAIN_TXT_NAME, "chat2.chathub.example");
    }

    @Test
    public void lookupLoadsAndCachesTheCurrentDomain() throws Exception {
        start();
        awaitLookup();
        // The bare domain from the TXT record gains the https scheme.
        assertEquals("https://chat2.chathub.example", activity.targetUrl);
        assertEquals("https://chat2.chathub.example", shadowOf(webView).getLastLoadedUrl());
        assertEquals("chat2.chathub.example", prefs().getString("cached_domain", null));
    }

    @Test
    public void aFailingServerIsPassedForTheNext() throws Exception {
        // The "/gone" path makes only the first server fail; the second still answers.
        NetworkConstants.DOH_URLS[0] = doh.url().replace("/dns-query", "/gone");
        start();
        awaitLookup();
        assertEquals("https://chat2.chathub.example", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void whenEveryServerFailsTheBaseUrlStays() throws Exception {
        Arrays.fill(NetworkConstants.DOH_URLS, doh.url().replace("/dns-query", "/gone"));
        start();
        awaitLookup();
        assertEquals("https://web.chathub.example", shadowOf(webView).getLastLoadedUrl());
        assertFalse(prefs().contains("cached_domain"));
    }

    private SharedPreferences prefs() {
        return activity.getSharedPreferences("domain_cfg", Context.MODE_PRIVATE);
    }
}
