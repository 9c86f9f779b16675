/*
 * Drives ResumableMediaSource directly, most often through a RouteCache entry whose routes are
 * several MockWebServers, and reads it to the end. The tests expect failing routes to be marked
 * and skipped in order, a retry budget with a cleanup call per failed Call, and TLS and protocol
 * errors that end the fetch at once. Switching routes after a break needs the first 32 KiB to
 * match, and a changed ETag or length clears the cache entry. A newer RouteEntry is left in place,
 * and a cancel from another thread ends a throttled read quickly. The last two tests call the
 * static parseRange and parseEtag checks with hand-built inputs.
 */
package media.hls;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.SocketPolicy;

import org.junit.After;
import org.junit.Test;

public class ResumableMediaSourceTest {
    private final byte[] data = new byte[100_000];
    /**
     * Every server made by server() is listed here so tearDown shuts it down, even ones made
     * partway through a test.
     */
    private final List<MockWebServer> servers = new ArrayList<>();

    {
        new Random(11).nextBytes(data);
    }

    @After
    public void tearDown() throws IOException {
        for (MockWebServer server : servers) {
            server.shutdown();
        }
    }

    private MockWebServer server() {
        MockWebServer server = new MockWebServer();
        servers.add(server);
        return server;
    }

    /**
     * A fetch of the first server's URL over the routes of all the servers (entry version 1), the
     * first preferred.
     */
    private ResumableMediaSource fetch(MockWebServer... routes) throws Exception {
        List<String> urls = new ArrayList<>();
        // Each server serves the same path, and the argument order becomes the route order.
        for (MockWebServer route : routes) {
            urls.add(route.url("/media.ts").toString());
        }
        synchronized (RouteCache.INSTANCE) {
            RouteCache.entries.put(urls.get(0), new RouteEntry(urls, System.currentTimeMillis() + 60_000, urls.get(0), 1));
        }
        return new ResumableMediaSource(urls.get(0), 0, CacheAwareDataSource.sharedClient, null, null, null, null, 240);
    }

    private static byte[] readAll(ResumableMediaSource fetch) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int read; (read = fetch.read(buffer, 0, buffer.length)) != -1; ) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }

    private static String failure(ResumableMediaSource fetch) {
        // Returns the message of the IOException that ends the read, so the tests can compare
        // failures as text.
        return assertThrows(IOException.class, () -> readAll(fetch)).getMessage();
    }

    @Test
    public void failedRoutesAreMarkedAndTheNextInOrderIsTried() throws Exception {
        MockWebServer a = server();
        MockWebServer b = server();
        MockWebServer c = server();
        // Route 0 answers 404 and route 1 answers 503, so only route 2 can deliver the data.
        a.enqueue(new MockResponse().setResponseCode(404));
        b.enqueue(new MockResponse().setResponseCode(503));
        c.setDispatcher(new RangeDispatcher(data, null));
        ResumableMediaSource fetch = fetch(a, b, c);
        assertArrayEquals(data, readAll(fetch));
        assertTrue(fetch.routeFailed[0] && fetch.routeFailed[1]);
        assertFalse(fetch.routeFailed[2]);
        // A single request to b shows a 503 moves on to the next route instead of retrying the
        // same one.
        assertEquals(1, b.getRequestCount());
    }

    @Test
    public void retryBudgetEndsRepeatedFailures() throws Exception {
        MockWebServer a = server();
        // Four disconnects are queued, but only three requests are expected before the budget runs
        // out.
        for (int i = 0; i < 4; i++) {
            a.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START));
        }
        List<Call> cleaned = new ArrayList<>();
        Function1<Call, Unit> cleanup = call -> {
            cleaned.add(call);
            return Unit.INSTANCE;
        };
        // Built without a RouteCache entry, with a cleanup that records every Call it receives.
        ResumableMediaSource fetch = new ResumableMediaSource(a.url("/media.ts").toString(), 0, CacheAwareDataSource.sharedClient, null, null, null, cleanup, 0x38);
        assertEquals("Media retry budget exhausted", failure(fetch));
        assertEquals(3, a.getRequestCount());
        // Each failed call is handed to cleanup once.
        assertEquals(3, cleaned.size());
    }

    @Test
    public void tlsAndProtocolErrorsAreFinal() throws Exception {
        MockWebServer a = server();
        // A malformed status line comes first; the body queued after it is never asked for, which
        // shows the error ends the fetch.
        a.enqueue(new MockResponse().setStatus("HTTP/1.1 abc"));
        a.enqueue(new MockResponse().setBody("later"));
        assertEquals("Invalid HTTP media protocol", failure(fetch(a)));
        assertEquals(1, a.getRequestCount());
        // A server that answers a TLS handshake in plain text.
        try (ServerSocket plain = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            Thread answer = new Thread(() -> {
                while (true) {
                    try (Socket socket = plain.accept()) {
                        socket.getOutputStream().write("HTTP/1.1 200 OK\r\n\r\n".getBytes());
                    } catch (IOException closed) {
                        return;
                    }
                }
            });
            answer.start();
            String url = "https://127.0.0.1:" + plain.getLocalPort() + "/media.ts";
            ResumableMediaSource tls = new ResumableMediaSource(url, 0, CacheAwareDataSource.sharedClient, null, null, null, null, 240);
            assertEquals("TLS media request failed", failure(tls));
        }
    }

    @Test
    public void routeSwitchNeedsAnAnchor() throws Exception {
        // Nothing known of the content: the broken route is retried, never swapped.
        MockWebServer a = server();
        MockWebServer b = server();
        // The reply breaks off at 1000 with no ETag, then the same route answers 503; with nothing
        // to prove the content, b is never asked.
        a.enqueue(RangeDispatcher.truncated(data, null, 1000));
        a.enqueue(new MockResponse().setResponseCode(503));
        assertEquals("No safe CDN continuation anchor", failure(fetch(a, b)));
        assertEquals(2, a.getRequestCount());
        assertEquals(0, b.getRequestCount());

        // The digest of the first 32 KiB proves the other route.
        MockWebServer c = server();
        MockWebServer d = server();
        // The break comes after 40,000 bytes, past the first 32,768, so the probe's digest from d
        // can be matched against the bytes already read.
        c.enqueue(RangeDispatcher.truncated(data, null, 40_000));
        d.setDispatcher(new RangeDispatcher(data, null));
        assertArrayEquals(data, readAll(fetch(c, d)));

        // Other content on the other route: refused, and that route marked failed.
        MockWebServer e = server();
        MockWebServer f = server();
        e.enqueue(RangeDispatcher.truncated(data, null, 40_000));
        byte[] other = data.clone();
        // Flipping the low bit of byte 5 changes the first 32 KiB, so f's probe cannot match.
        other[5] ^= 1;
        f.setDispatcher(new RangeDispatcher(other, null));
        ResumableMediaSource fetch = fetch(e, f);
        assertEquals("CDN content anchor differs", failure(fetch));
        assertTrue(fetch.routeFailed[1]);
    }

    @Test
    public void changedETagOrLengthInvalidatesTheCache() throws Exception {
        MockWebServer a = server();
        a.enqueue(RangeDispatcher.truncated(data, "\"v1\"", 1000));
        // The resume reply carries ETag "v2" where the broken reply had "v1".
        a.enqueue(RangeDispatcher.respond(data, "\"v2\"", "bytes=1000-"));
        ResumableMediaSource fetch = fetch(a);
        assertEquals("Media validator changed during resume", failure(fetch));
        assertNull(CacheIndex.lookup(fetch.primaryUrl));

        MockWebServer b = server();
        b.enqueue(RangeDispatcher.truncated(data, "\"v1\"", 1000));
        // The resume reply's Content-Range reports a total of 90,000 where the first reply
        // reported 100,000.
        b.enqueue(RangeDispatcher.respond(Arrays.copyOf(data, 90_000), "\"v1\"", "bytes=1000-"));
        fetch = fetch(b);
        assertEquals("Media content length changed", failure(fetch));
        assertNull(CacheIndex.lookup(fetch.primaryUrl));
    }

    @Test
    public void preferredRouteIsKeptWhenTheEntryWasReplaced() throws Exception {
        MockWebServer a = server();
        MockWebServer b = server();
        a.setDispatcher(new RangeDispatcher(data, null));
        ResumableMediaSource fetch = fetch(a, b);
        String primary = fetch.primaryUrl;
        // A newer entry, version 2 with b preferred, replaces the version-1 entry while the fetch
        // is still unread.
        RouteEntry replaced = new RouteEntry(fetch.urls, System.currentTimeMillis() + 60_000, b.url("/media.ts").toString(), 2);
        synchronized (RouteCache.INSTANCE) {
            RouteCache.entries.put(primary, replaced);
        }
        assertArrayEquals(data, readAll(fetch));
        // The same object must still be there, so the fetch did not write its own preferred route
        // over the newer entry.
        assertEquals(replaced, RouteCache.entries.get(primary));
    }

    @Test
    public void cancelFromAnotherThreadStopsARead() throws Exception {
        MockWebServer a = server();
        // At 1024 bytes per second, 100,000 bytes would take about 98 seconds, so finishing under
        // 5 seconds shows the cancel 300 ms in stopped the read.
        a.enqueue(RangeDispatcher.respond(data, null, null).throttleBody(1024, 1, TimeUnit.SECONDS));
        ResumableMediaSource fetch = fetch(a);
        new Thread(() -> {
            try {
                Thread.sleep(300);
            } catch (InterruptedException ignored) {
            }
            fetch.cancel();
        }).start();
        long start = System.nanoTime();
        assertThrows(InterruptedIOException.class, () -> readAll(fetch));
        assertTrue(System.nanoTime() - start < TimeUnit.SECONDS.toNanos(5));
    }

    /**
     * Builds a Response with no network: the given code, an optional Content-Range and
     * Content-Encoding, and a zero-filled body of bodyLength bytes.
     */
    private static Response response(int code, String contentRange, int bodyLength, String encoding) {
        Response.Builder builder = new Response.Builder().request(new Request.Builder().url("http://localhost/").build())
                .protocol(Protocol.HTTP_1_1).code(code).message("")
                .body(ResponseBody.create(new byte[bodyLength], MediaType.get("video/mp2t")));
        if (contentRange != null) {
            builder.header("Content-Range", contentRange);
        }
        if (encoding != null) {
            builder.header("Content-Encoding", encoding);
        }
        return builder.build();
    }

    private static HttpDataSourceException rejected(Response response, long start, Long end) {
        // Returns the thrown exception so the tests can check its message and fields.
        return assertThrows(HttpDataSourceException.class, () -> ResumableMediaSource.parseRange(response, start, end));
    }

    @Test
    public void parseRangeChecksTheReplyAgainstTheRequest() {
        // A 206 for bytes 100-199 of 1000, asked for 100-199, gives Bounds(1000, 100), and a 200
        // at 0 with a 500-byte identity body gives Bounds(500, 500).
        assertEquals(new Bounds(1000, 100), ResumableMediaSource.parseRange(response(206, "bytes 100-199/1000", 100, null), 100, 199L));
        assertEquals(new Bounds(500, 500), ResumableMediaSource.parseRange(response(200, null, 500, "identity"), 0, null));
        // In order, these replies start at 0 when 100 was asked, end at 1000 past the last byte
        // 999, end at 299 past the asked 199, carry 50 bytes where the range claims 100, give an
        // unknown total, and use gzip.
        assertEquals("Mismatched media range", rejected(response(206, "bytes 0-99/1000", 100, null), 100, null).getMessage());
        rejected(response(206, "bytes 100-1000/1000", 901, null), 100, null);
        rejected(response(206, "bytes 100-299/1000", 200, null), 100, 199L);
        rejected(response(206, "bytes 100-199/1000", 50, null), 100, null);
        assertEquals("Invalid media Content-Range", rejected(response(206, "bytes 100-199/*", 100, null), 100, null).getMessage());
        assertEquals("Compressed media byte range", rejected(response(206, "bytes 100-199/1000", 100, "gzip"), 100, null).getMessage());

        // A 404 keeps its response code and is neither a network error nor fatal.
        HttpDataSourceException notFound = rejected(response(404, null, 0, null), 0, null);
        assertEquals(Integer.valueOf(404), notFound.responseCode);
        assertFalse(notFound.causedByNetwork || notFound.fatal);
        // A 200 to a request at 100 means the server ignored the range, which counts as a network
        // error and fatal, while an empty 200 at 0 does not count as a network error.
        HttpDataSourceException ignoredRange = rejected(response(200, null, 500, null), 100, null);
        assertTrue(ignoredRange.causedByNetwork && ignoredRange.fatal);
        assertFalse(rejected(response(200, null, 0, null), 0, null).causedByNetwork);
    }

    @Test
    public void parseEtagKeepsOnlyStrongValidators() {
        // Surrounding spaces are trimmed and the quotes kept; a "w/" prefix, an unquoted value, a
        // lone quote and null all give null, while an empty quoted tag is kept.
        assertEquals("\"v1\"", ResumableMediaSource.parseEtag("  \"v1\" "));
        assertNull(ResumableMediaSource.parseEtag("w/\"v1\""));
        assertNull(ResumableMediaSource.parseEtag("v1"));
        assertNull(ResumableMediaSource.parseEtag("\""));
        assertNull(ResumableMediaSource.parseEtag(null));
        assertNotNull(ResumableMediaSource.parseEtag("\"\""));
    }
}
