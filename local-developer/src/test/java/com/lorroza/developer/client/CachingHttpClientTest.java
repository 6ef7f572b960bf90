/*
 * Tests CachingHttpClient against an in-process HttpServer on a free port that counts each request
 * by method and path. Paths ending in .json return a small JSON object and others return "text of
 * " plus the path; /moved paths answer 302 with a Location and /missing paths answer 404. setUp
 * builds a fresh server, UriCachePool and client for each test, so caches and counts never carry
 * over. Tests read the counts to tell whether a call reached the server or was served from the
 * cache.
 */
package com.lorroza.developer.client;

import com.fasterxml.jackson.databind.JsonNode;
import com.lorroza.developer.cache.UriCacheFactory;
import com.lorroza.developer.cache.UriCachePool;
import com.lorroza.developer.exception.RemoteRedirectRequest;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.ws.rs.NotFoundException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class CachingHttpClientTest {

    /**
     * ConcurrentHashMap with AtomicInteger values, because the handler runs on server threads
     * while the test thread reads the counts.
     */
    private final Map<String, AtomicInteger> hits = new ConcurrentHashMap<>();
    private HttpServer server;
    private UriCachePool pool;
    private CachingHttpClient client;

    @Before
    public void setUp() throws Exception {
        // Port 0 picks a free port; uri reads the actual port back from the server address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            hits.computeIfAbsent(exchange.getRequestMethod() + " " + path, k -> new AtomicInteger()).incrementAndGet();
            byte[] body = path.endsWith(".json") ? "{\"name\":\"value\"}".getBytes(StandardCharsets.UTF_8)
                    : ("text of " + path).getBytes(StandardCharsets.UTF_8);
            int status = 200;
            if (path.startsWith("/moved")) {
                exchange.getResponseHeaders().add("Location", "http://127.0.0.1/elsewhere");
                status = 302;
            } else if (path.startsWith("/missing")) {
                status = 404;
            }
            boolean noBody = "HEAD".equals(exchange.getRequestMethod());
            // A length of -1 tells the server that a HEAD reply has no body; other replies send
            // the exact length.
            exchange.sendResponseHeaders(status, noBody ? -1 : body.length);
            if (!noBody) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.start();
        pool = new UriCachePool();
        client = new CachingHttpClient(new UriCacheFactory(pool));
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private URI uri(String path) {
        return URI.create("http://127.0.0.1:" + server.getAddress().getPort() + path);
    }

    private int hits(String request) {
        AtomicInteger count = hits.get(request);
        // A request never seen counts as 0.
        return count == null ? 0 : count.get();
    }

    @Test
    public void repeatedFetchesAreCachedUntilInvalidated() throws Exception {
        assertEquals("text of /a.txt", client.getString(uri("/a.txt")));
        assertEquals("text of /a.txt", client.getString(uri("/a.txt")));
        // Two fetches and one server hit: the second answer came from the cache.
        assertEquals(1, hits("GET /a.txt"));

        JsonNode json = client.getJson(uri("/b.json"));
        assertEquals("value", json.path("name").asText());
        assertEquals(json, client.getJson(uri("/b.json")));
        assertEquals(1, hits("GET /b.json"));

        // Invalidating each URI in the pool must drop it from whichever cache holds it, so the
        // next fetches reach the server again and both counts become 2.
        pool.invalidateCaches(uri("/a.txt"));
        pool.invalidateCaches(uri("/b.json"));
        client.getString(uri("/a.txt"));
        client.getJson(uri("/b.json"));
        assertEquals(2, hits("GET /a.txt"));
        assertEquals(2, hits("GET /b.json"));
    }

    /**
     * The timeout turns a hang into a failure, which is what redirects that kept their connections
     * would cause once the pool ran out.
     */
    @Test(timeout = 30000)
    public void redirectAndNotFoundReachTheCallerUnwrapped() throws Exception {
        try {
            client.getJson(uri("/moved.json"));
            fail("a redirect must be handed to the caller");
        } catch (RemoteRedirectRequest e) {
            // The exception carries the Location header unchanged.
            assertEquals("http://127.0.0.1/elsewhere", e.getUrl());
        }
        // Each redirect gives its connection back: more of them than the pool holds still pass.
        for (int i = 0; i < 500; i++) {
            try {
                client.getJson(uri("/moved.json"));
            } catch (RemoteRedirectRequest expected) {
                // expected
            }
        }
        try {
            client.getJson(uri("/missing.json"));
            fail("a 404 must be handed to the caller");
        } catch (NotFoundException e) {
            // The NotFoundException message is the request path alone, without host or port.
            assertEquals("/missing.json", e.getMessage());
        }
        try {
            client.getString(uri("/missing.txt"));
            fail("a 404 must be handed to the caller");
        } catch (NotFoundException e) {
            assertEquals("/missing.txt", e.getMessage());
        }
    }

    @Test
    public void headResultsAreCachedIncludingFalse() throws Exception {
        // A HEAD to /missing.txt gets 404 and yields false; the repeated call must not reach the
        // server, so a false result is cached as well.
        assertTrue(client.validHeadResponse(uri("/ok.txt")));
        assertFalse(client.validHeadResponse(uri("/missing.txt")));
        assertFalse(client.validHeadResponse(uri("/missing.txt")));
        assertEquals(1, hits("HEAD /ok.txt"));
        assertEquals(1, hits("HEAD /missing.txt"));
    }
}
