/*
 * Drives CacheAwareDataSource against a MockWebServer that serves 100,000 seeded random bytes. The
 * tests expect ranged GETs to go out with a Range header and be reported to transfer listeners,
 * while manifests, other methods, extra headers and file URIs go upstream without a range. Later
 * tests show a range-ignoring or broken server still yields exact bytes, a broken route resuming
 * on another route that then becomes preferred, cached bytes replayed with no request, and close
 * cancelling the live fetch. RouteCache and CacheIndex are process-wide, so their state outlives
 * each test.
 */
package media.hls;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.TransferListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InterruptedIOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okio.Buffer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CacheAwareDataSourceTest {
    private final byte[] data = new byte[100_000];
    private final MockWebServer server = new MockWebServer();
    private final CacheAwareDataSource source = new CacheAwareDataSource(new DefaultDataSource.Factory());

    {
        // A fixed seed gives every run the same content to compare against.
        new Random(7).nextBytes(data);
    }

    @After
    public void tearDown() throws Exception {
        // Closes whatever a test left open before the server stops.
        source.close();
        server.shutdown();
    }

    private String url(String path) {
        return server.url(path).toString();
    }

    private static DataSpec spec(String url, int method, Map<String, String> headers, long position, long length) {
        // A method of 2 gets a one-byte body; every spec here has no key and no flags.
        return new DataSpec(Uri.parse(url), method, method == 2 ? new byte[] {1} : null, headers, position, length, null);
    }

    private static DataSpec spec(String url, long position, long length) {
        return spec(url, DataSpec.HTTP_METHOD_GET, Collections.emptyMap(), position, length);
    }

    private byte[] readAll() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Reads in 4096-byte chunks until -1, so multi-chunk reads and their joins are checked
        // too.
        for (int read; (read = source.read(buffer, 0, buffer.length)) != -1; ) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }

    /**
     * Logs event names in the order they arrive and sums the bytes reported, so one string check
     * proves both order and count.
     */
    private static final class Recorder implements TransferListener {
        final StringBuilder events = new StringBuilder();
        long bytes;

        public void onTransferInitializing(DataSource source, DataSpec dataSpec, boolean isNetwork) {
            events.append("init ");
        }

        public void onTransferStart(DataSource source, DataSpec dataSpec, boolean isNetwork) {
            events.append("start ");
        }

        public void onBytesTransferred(DataSource source, DataSpec dataSpec, boolean isNetwork, int count) {
            bytes += count;
        }

        public void onTransferEnd(DataSource source, DataSpec dataSpec, boolean isNetwork) {
            events.append("end ");
        }
    }

    @Test
    public void directFetchReadsExactBytesTellsListenersAndReopens() throws Exception {
        server.setDispatcher(new RangeDispatcher(data, "\"v1\""));
        Recorder recorder = new Recorder();
        source.addTransferListener(recorder);

        assertEquals(data.length, source.open(spec(url("/a.ts"), 0, -1)));
        assertArrayEquals(data, readAll());
        source.close();
        assertEquals("init start end ", recorder.events.toString());
        assertEquals(data.length, recorder.bytes);
        // An open-ended request at 0 is sent as "bytes=0-".
        assertEquals("bytes=0-", server.takeRequest().getHeader("Range"));

        // Position 5 and length 10 become "bytes=5-14", since the last byte is 5 + 10 - 1.
        assertEquals(10, source.open(spec(url("/b.ts"), 5, 10)));
        assertArrayEquals(Arrays.copyOfRange(data, 5, 15), readAll());
        assertEquals("bytes=5-14", server.takeRequest().getHeader("Range"));
    }

    @Test
    public void manifestsFilesOtherMethodsAndHeadersGoUpstream() throws Exception {
        server.setDispatcher(new RangeDispatcher(data, null));
        // Each of the four specs is expected upstream: an M3U8 path in upper case, a DASH
        // manifest, a method-2 request and a GET with an extra header.
        DataSpec[] routed = {
            spec(url("/Live.M3U8"), 0, -1),
            spec(url("/dash.mpd"), 0, -1),
            spec(url("/post.ts"), 2, Collections.emptyMap(), 0, -1),
            spec(url("/key.ts"), DataSpec.HTTP_METHOD_GET, Collections.singletonMap("X-Key", "1"), 0, -1),
        };
        for (DataSpec dataSpec : routed) {
            assertEquals(data.length, source.open(dataSpec));
            assertArrayEquals(data, readAll());
            source.close();
            // The direct fetch always asks for a range; the upstream, from 0 to the end, does not.
            assertNull(server.takeRequest().getHeader("Range"));
        }
        File file = File.createTempFile("media", ".ts");
        Files.write(file.toPath(), data);
        // A file URI at position 100 must yield the tail of the file, and the request count
        // staying at 4 shows the file never reached the server.
        source.open(spec(Uri.fromFile(file).toString(), 100, -1));
        assertArrayEquals(Arrays.copyOfRange(data, 100, data.length), readAll());
        assertEquals(4, server.getRequestCount());
    }

    @Test
    public void serverIgnoringRangeContinuesUpstreamWithoutRepeatingBytes() throws Exception {
        AtomicInteger replies = new AtomicInteger();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                MockResponse whole = new MockResponse().setBody(new Buffer().write(data));
                // Every reply is a plain 200 with the whole body, ignoring Range; only the first
                // one breaks off during the body.
                return replies.getAndIncrement() == 0 ? whole.setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY) : whole;
            }
        });
        // The first reply breaks off mid-body; the resume at that byte gets the whole file again.
        source.open(spec(url("/a.ts"), 0, -1));
        // An exact match shows the resume skipped the bytes it had already delivered when the
        // whole file came again.
        assertArrayEquals(data, readAll());
        source.close();
        // At a non-zero position the first reply already ignores the range.
        source.open(spec(url("/b.ts"), 1000, -1));
        // Here the whole-file reply must be skipped up to byte 1000 before anything is returned.
        assertArrayEquals(Arrays.copyOfRange(data, 1000, data.length), readAll());
    }

    @Test
    public void headersAndUriComeFromUpstreamOrTheRoute() throws Exception {
        MockWebServer other = new MockWebServer();
        other.setDispatcher(new RangeDispatcher(data, "\"v1\""));
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Two X-Part headers that differ only in case test how the source merges response
                // header names.
                return RangeDispatcher.respond(data, null, request.getHeader("Range")).addHeader("X-Part", "a").addHeader("x-PART", "b");
            }
        });
        String primary = url("/a.ts");
        String route = other.url("/a.ts").toString();
        synchronized (RouteCache.INSTANCE) {
            // The entry names the other server as preferred, so the open is expected to go there
            // and getUri to report that route.
            RouteCache.entries.put(primary, new RouteEntry(Arrays.asList(primary, route), System.currentTimeMillis() + 60_000, route, 1));
        }
        source.open(spec(primary, 0, 10));
        assertEquals(Uri.parse(route), source.getUri());
        source.close();

        source.open(spec(url("/b.ts"), 0, 10));
        readAll();
        Map<String, List<String>> headers = source.getResponseHeaders();
        // Both values land under the lower-case name, in the order sent.
        assertEquals(Arrays.asList("a", "b"), headers.get("x-part"));
        assertTrue(headers.containsKey("content-range"));
        source.close();

        source.open(spec(url("/c.m3u8"), 0, -1));
        // A manifest goes upstream, so getUri is the URL asked for, while headers are still merged
        // the same way.
        assertEquals(Uri.parse(url("/c.m3u8")), source.getUri());
        assertEquals(Arrays.asList("a", "b"), source.getResponseHeaders().get("x-part"));
        other.shutdown();
    }

    @Test
    public void brokenRouteResumesOnAnotherProvenByETagAndBecomesPreferred() throws Exception {
        MockWebServer other = new MockWebServer();
        other.setDispatcher(new RangeDispatcher(data, "\"v1\""));
        // The primary route sends a 206 that claims all 100,000 bytes but stops after 1000, both
        // routes carrying ETag "v1".
        server.enqueue(RangeDispatcher.truncated(data, "\"v1\"", 1000));
        String primary = url("/a.ts");
        String route = other.url("/a.ts").toString();
        synchronized (RouteCache.INSTANCE) {
            RouteCache.entries.put(primary, new RouteEntry(Arrays.asList(primary, route), System.currentTimeMillis() + 60_000, primary, 4));
        }
        source.open(spec(primary, 0, -1));
        assertArrayEquals(data, readAll());
        // The probe of the first 32 KiB, then the rest from the byte reached.
        assertEquals("bytes=0-32767", other.takeRequest().getHeader("Range"));
        assertEquals("bytes=1000-", other.takeRequest().getHeader("Range"));
        // The route that finished the read is now the entry's preferred route.
        assertEquals(route, ((RouteEntry) RouteCache.entries.get(primary)).preferred);
        other.shutdown();
    }

    @Test
    public void cachedBytesAreServedAgainWithoutTheNetwork() throws Exception {
        server.setDispatcher(new RangeDispatcher(data, "\"v1\""));
        source.open(spec(url("/a.ts"), 0, -1));
        readAll();
        source.close();
        // hitCount is static and shared by all tests, so only its growth from this snapshot is
        // checked.
        long hits = CacheIndex.hitCount;

        // An open at 10 of a fully cached 100,000-byte URL reports 99,990 bytes while the server's
        // request count stays at 1.
        assertEquals(data.length - 10, source.open(spec(url("/a.ts"), 10, -1)));
        assertArrayEquals(Arrays.copyOfRange(data, 10, data.length), readAll());
        assertEquals(1, server.getRequestCount());
        assertTrue(CacheIndex.hitCount > hits);
    }

    @Test
    public void closeCancelsTheFetch() throws Exception {
        server.setDispatcher(new RangeDispatcher(data, null));
        source.open(spec(url("/a.ts"), 0, -1));
        // The live fetch is captured before close so the test can read from it afterwards.
        ResumableMediaSource fetch = source.currentFetch;
        source.close();
        assertThrows(InterruptedIOException.class, () -> fetch.read(new byte[10], 0, 10));
    }
}
