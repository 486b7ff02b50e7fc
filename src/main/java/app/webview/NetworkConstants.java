/*
 * Static settings shared by the domain lookup: the servers, the TXT name they are asked for, and
 * the executor the lookup runs on.
 */
package app.webview;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class NetworkConstants {
    /** DNS-over-HTTPS JSON endpoints, asked in turn for the TXT record that names the chat's current domain. */
    public static final String[] DOH_URLS = {"https://dns.google/resolve", "https://cloudflare-dns.com/dns-query"};

    /**
     * DomainFetchTask puts this name into the query string as it stands, without encoding.
     */
    public static final String DOMAIN_TXT_NAME = "_domain.chathub.example";

    /**
     * One thread, so lookups run one after another in submission order; AppTestBase.awaitLookup
     * relies on that.
     */
    public static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();
}
