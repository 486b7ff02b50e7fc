/*
 * Stand-in for the DNS-over-HTTPS servers, which can't be reached here: a JSON DoH endpoint on
 * 127.0.0.1 (GET ?name=...&type=TXT) that answers TXT queries from the names and values it is
 * given, and NXDOMAIN (Status 3, no Answer) for any other name. Only the start command and the
 * tests use it; they point NetworkConstants.DOH_URLS at url().
 */
package doh;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class DohStandIn {
    private final Map<String, String> txtRecords = new ConcurrentHashMap<>();
    private final HttpServer server;

    public DohStandIn() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext("/dns-query", this::answer);
        server.start();
    }

    /** The endpoint; any other path on the same server answers 404. */
    public String url() {
        return "http://localhost:" + server.getAddress().getPort() + "/dns-query";
    }

    public void putTxt(String name, String value) {
        txtRecords.put(name, value);
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                query.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        String name = query.getOrDefault("name", "");
        String type = query.getOrDefault("type", "A");
        // A stored name gets NXDOMAIN here for any type other than TXT or 16. A real resolver
        // would answer a name that exists with Status 0 and no Answer. The Question also always
        // reports type 16, whatever type was asked.
        String value = "TXT".equalsIgnoreCase(type) || "16".equals(type) ? txtRecords.get(name) : null;
        String question = "{\"name\":\"" + name + "\",\"type\":16}";
        String json = value == null
                ? "{\"Status\":3,\"Question\":[" + question + "]}"
                : "{\"Status\":0,\"Question\":[" + question + "],\"Answer\":[{\"name\":\"" + name
                        + "\",\"type\":16,\"TTL\":300,\"data\":\"\\\"" + value + "\\\"\"}]}";
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/dns-json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
