/*
 * Streams a byte range of a media resource over HTTP across a list of alternative routes, resuming
 * from the byte position already reached after a failure. read drives everything: it serves bytes
 * from CacheIndex when it can, and otherwise verifyAnchor and reconnect open a Range request
 * through openRange, with parseRange checking the reply before the body is read. Each delivered
 * chunk passes through recordBytes, which advances position, builds the anchor digest from the
 * leading bytes and records the working route as preferred in RouteCache. On failure read releases
 * the stream, decides whether the error is fatal, and picks the next route not marked failed;
 * ETags, content length and a SHA-256 digest of the first bytes keep the content identical across
 * routes. cancel may run on another thread and sets the volatile flag that every checkCancelled
 * call sees.
 */
package media.hls;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.ProtocolException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLException;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.sequences.SequencesKt;
import kotlin.text.StringsKt;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public final class ResumableMediaSource {
    /**
     * The anchor URL whose cached metadata, validator and digest define the expected content; it
     * moves only when verifyAnchor adopts a new route before any byte is known.
     */
    public String currentUrl;
    public InputStream bodyStream;
    /**
     * Bytes still to read from bodyStream; -1 means no body is open, and reconnect sets it from
     * the parsed range.
     */
    public long remainingBytes;
    public final String primaryUrl;
    public final OkHttpClient client;
    public final Long rangeEnd;
    public final Function0<Unit> waiter;
    public final Function1<Call, Unit> listener;
    public final Function1<Call, Unit> cleanup;
    public final List urls;
    public final long rangeStart;
    /**
     * Indexed like urls; a true entry excludes that route from the route search in read.
     */
    public final boolean[] routeFailed;
    /**
     * Failures allowed before giving up, never below 3; with 5 routes it is 5, with 1 route it is
     * 3.
     */
    public final int maxRetries;
    public volatile Call currentCall;
    public volatile Response currentResponse;
    public String validator;
    public Long contentLength;
    public int routeIndex;
    public int anchorRouteIndex;
    public int failureCount;
    /**
     * Absolute offset of the next byte to deliver; it starts at rangeStart and grows only in
     * recordBytes.
     */
    public long position;
    /**
     * Holds route indexes already proven to serve the anchor content, so verifyAnchor probes each
     * route at most once after success.
     */
    public final LinkedHashSet verifiedRoutes;
    /**
     * Holds route indexes whose anchor probe was started; a second probe of the same index is
     * refused.
     */
    public final LinkedHashSet failedAnchors;
    /**
     * Captures up to 32768 leading bytes of the resource, filled only while reads are contiguous
     * from offset 0, so a digest can be computed without the cache.
     */
    public final ByteArrayOutputStream buffer;
    public RangeState pendingRange;
    public String pendingRangeUrl;
    public byte[] anchorDigest;
    public boolean cacheAttempt;
    /**
     * Maps each route to the raw ETag it last returned, so a later reconnect on that route can
     * detect changed content.
     */
    public final LinkedHashMap etags;
    public volatile boolean cancelled;

    /** Bits of defaults select the default rangeEnd (8), waiter (0x10), listener (0x20) and cleanup (0x40). */
    public ResumableMediaSource(String url, long offset, OkHttpClient client, Long rangeEnd, Function0<Unit> waiter, Function1<Call, Unit> connectionListener, Function1<Call, Unit> connectionCleanup, int defaults) throws NoSuchAlgorithmException {
        List routes;
        // RouteCache.entries is shared between instances, so reads and replacements are done under
        // the RouteCache.INSTANCE lock, as recordBytes also does.
        synchronized (RouteCache.INSTANCE) {
            LinkedHashMap entries = RouteCache.entries;
            RouteEntry entry = (RouteEntry) entries.get(url);
            // With no entry, or an expired one that is removed here, the routes are built from url
            // alone and are not a UrlList, so recordBytes never updates the cache for them.
            if (entry == null) {
                routes = CollectionsKt.listOf(url);
            } else if (entry.expiresAt <= System.currentTimeMillis()) {
                entries.remove(url);
                routes = CollectionsKt.listOf(url);
            } else {
                // The preferred route goes first, followed by the other cached routes.
                List preferred = CollectionsKt.listOf(entry.preferred);
                ArrayList filtered = new ArrayList();
                for (Object element : entry.urls) {
                    String route = (String) element;
                    if (!Intrinsics.areEqual(route, entry.preferred)) {
                        filtered.add(element);
                    }
                }
                // The version of the entry travels with the list so recordBytes can tell whether
                // the cache entry was replaced in the meantime.
                routes = new UrlList(CollectionsKt.toList(CollectionsKt.plus(preferred, filtered)), entry.version);
            }
        }
        // For example, defaults 0x30 installs default waiter and listener objects but keeps the
        // passed cleanup, and rangeEnd stays as given because bit 8 is clear.
        this.rangeEnd = (defaults & 8) != 0 ? null : rangeEnd;
        this.primaryUrl = url;
        this.client = client;
        this.waiter = (defaults & 0x10) != 0 ? () -> Unit.INSTANCE : waiter;
        this.listener = (defaults & 0x20) != 0 ? call -> Unit.INSTANCE : connectionListener;
        this.cleanup = (defaults & 0x40) != 0 ? call -> Unit.INSTANCE : connectionCleanup;
        this.urls = routes;
        this.rangeStart = offset;
        // routeFailed, maxRetries and the route search all depend on the size of the route list
        // fixed here.
        this.routeFailed = new boolean[urls.size()];
        this.maxRetries = Math.max(3, urls.size());
        this.position = offset;
        this.currentUrl = (String) CollectionsKt.first(urls);
        CacheMetadata cacheEntry = CacheIndex.lookup(currentUrl);
        this.contentLength = cacheEntry != null ? Long.valueOf(cacheEntry.length) : null;
        // Only a strong ETag from the cache becomes the validator; a weak or unquoted one leaves
        // it null.
        this.validator = parseEtag(cacheEntry != null ? cacheEntry.etag : null);
        this.buffer = new ByteArrayOutputStream(32768);
        this.verifiedRoutes = new LinkedHashSet();
        this.failedAnchors = new LinkedHashSet();
        this.remainingBytes = -1L;
        this.etags = new LinkedHashMap();
        this.cacheAttempt = true;
        // Rejects a negative offset or a rangeEnd before rangeStart; a null rangeEnd means read to
        // the end of the resource.
        if (offset < 0 || (this.rangeEnd != null && this.rangeEnd < this.rangeStart)) {
            throw new IllegalArgumentException("Failed requirement.");
        } else if (this.urls.isEmpty() || !this.urls.contains(this.primaryUrl)) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        // If the cache already holds the whole prefix of the anchor URL, its digest is ready
        // before the first network request.
        computeAnchorDigest(currentUrl);
    }

    public final void checkCancelled() throws InterruptedIOException {
        if (cancelled || Thread.currentThread().isInterrupted()) {
            throw new InterruptedIOException("Media request cancelled");
        }
        // Runs after the cancellation check, so a cancelled or interrupted source throws before
        // waiter is reached.
        waiter.invoke();
    }

    public final Integer anchorSize() {
        // The anchor prefix length: contentLength 10000 gives 10000, contentLength 1000000 gives
        // 32768, and an unknown length gives null.
        return contentLength != null ? (int) Math.min(32768L, contentLength.longValue()) : null;
    }

    /** Hashes the cached prefix of the route when it is fully cached and no anchor digest exists yet. */
    public final void computeAnchorDigest(String route) throws NoSuchAlgorithmException {
        Integer size = anchorSize();
        if (size != null) {
            if (anchorDigest == null) {
                // A size of 0 makes lastByte -1, so an empty resource never gets a digest.
                long lastByte = size.intValue() - 1L;
                byte[] bytes = null;
                if (lastByte >= 0L && lastByte < Integer.MAX_VALUE) {
                    byte[] cached = CacheIndex.read(route, 0L, size.intValue(), false);
                    // A short or missing cache read leaves the digest unset rather than hashing a
                    // partial prefix.
                    if (cached != null && cached.length == size.intValue()) {
                        synchronized (CacheIndex.LOCK) {
                            // Hit counters are shared across instances and updated under
                            // CacheIndex.LOCK.
                            CacheIndex.hitCount += 1L;
                            CacheIndex.hitBytes += cached.length;
                            bytes = cached;
                        }
                    }
                }
                if (bytes != null) {
                    MessageDigest digest = MessageDigest.getInstance("SHA-256");
                    this.anchorDigest = digest.digest(bytes);
                }
            }
        }
    }

    public final Response openRange(String route, long start, Long end) throws IOException {
        checkCancelled();
        Request.Builder builder = new Request.Builder();
        builder.url(route);
        // start 100 and end 199 produce "bytes=100-199"; a null end produces the open range
        // "bytes=100-".
        builder.header("Range", "bytes=" + start + '-' + (end == null ? "" : String.valueOf(end.longValue())));
        // Asking for identity encoding keeps byte offsets in the body equal to offsets in the
        // resource; parseRange rejects any other encoding.
        builder.header("Accept-Encoding", "identity");
        Request request = builder.build();
        Call call = client.newCall(request);
        // The call is published before execution so a concurrent cancel can reach it.
        this.currentCall = call;
        listener.invoke(call);
        checkCancelled();
        Response response;
        try {
            response = call.execute();
        } catch (IOException e) {
            // On a failed execution the call is unpublished and handed to cleanup here, so the
            // releaseStream that follows does not clean it again; on success releaseStream does it.
            this.currentCall = null;
            cleanup.invoke(call);
            throw e;
        }
        this.currentResponse = response;
        checkCancelled();
        return response;
    }

    public final String currentRoute() {
        return (String) urls.get(routeIndex);
    }

    public final void reconnect() throws IOException, NoSuchAlgorithmException {
        // A switch to a different route must be proven to serve the same content before data is
        // requested from it at a non-zero offset.
        verifyAnchor();
        String route = currentRoute();
        Response response = openRange(route, position, rangeEnd);
        Bounds bounds = parseRange(response, position, rangeEnd);
        long total = bounds.total;
        CacheMetadata cacheEntry = CacheIndex.lookup(currentRoute());
        String etag = response.header("ETag");
        String previous = (String) etags.get(currentRoute());
        // The ETag on a route must not change between resumes of the same stream; otherwise the
        // cache for that route is invalidated and reading stops.
        if (previous != null && etag != null && !previous.equals(etag)) {
            CacheIndex.invalidate(currentRoute());
            throw new HttpDataSourceException("Media validator changed during resume", null, false, 14);
        }
        if (etag != null) {
            etags.put(currentRoute(), etag);
        }
        // A total length that differs from the one already known means the resource changed
        // mid-stream.
        if (contentLength != null && contentLength.longValue() != total) {
            CacheIndex.invalidate(currentRoute());
            throw new HttpDataSourceException("Media content length changed", null, false, 14);
        }
        if (cacheEntry != null) {
            String cachedEtag = cacheEntry.etag;
            // A cached entry must agree on total length, and on ETag when both sides have one.
            if (cacheEntry.length != total || !(cachedEtag == null || etag == null || cachedEtag.equals(etag))) {
                CacheIndex.invalidate(currentRoute());
                throw new HttpDataSourceException("Media content validator changed", null, false, 14);
            }
        }
        // Only compared on the anchor URL itself, because other routes may return different ETags
        // for the same bytes and are checked through verifyAnchor instead.
        if (Intrinsics.areEqual(currentRoute(), currentUrl) && validator != null && parseEtag(etag) != null && !Intrinsics.areEqual(validator, parseEtag(etag))) {
            CacheIndex.invalidate(currentRoute());
            throw new HttpDataSourceException("Media content changed", null, false, 14);
        }
        this.contentLength = total;
        // The validator is adopted only from the anchor route so that later comparisons refer to
        // the anchor content.
        if (validator == null && routeIndex == anchorRouteIndex) {
            validator = parseEtag(etag);
        }
        computeAnchorDigest(currentRoute());
        long available = bounds.length;
        // For example, position 1000, rangeEnd 4999 and a range length of 4000 give min(4000,
        // 4000) = 4000; without rangeEnd the whole returned range is used.
        this.remainingBytes = Math.min(available, rangeEnd == null ? available : (rangeEnd.longValue() - position) + 1L);
        // A 206 reply starts a RangeState for this route unless one already exists for it, so
        // bytes from successive resumes on the same route extend the same record; any other status
        // clears it.
        if (response.code() != 206) {
            pendingRange = null;
            pendingRangeUrl = null;
        } else if (pendingRange == null || !Intrinsics.areEqual(pendingRangeUrl, currentRoute())) {
            pendingRange = new RangeState(currentRoute(), position, bounds.total, etag);
            pendingRangeUrl = currentRoute();
        }
        ResponseBody body = response.body();
        Intrinsics.checkNotNull(body);
        this.bodyStream = body.source().inputStream();
    }

    /** Before continuing on another route, checks that it serves the same content as the anchor (ETag or prefix digest). */
    public final void verifyAnchor() throws IOException, NoSuchAlgorithmException {
        // Nothing is checked while staying on the anchor route or on a route verified earlier.
        if (routeIndex != anchorRouteIndex && !verifiedRoutes.contains(routeIndex)) {
            // When no byte has been delivered and nothing is known about the content, the new
            // route simply becomes the anchor, so there is nothing to compare against.
            if ((position == rangeStart && buffer.size() == 0 && contentLength == null) && validator == null && anchorDigest == null) {
                this.contentLength = null;
                this.validator = null;
                this.anchorDigest = null;
                this.currentUrl = currentRoute();
                this.anchorRouteIndex = routeIndex;
                return;
            }
            computeAnchorDigest(currentUrl);
            byte[] digest = anchorDigest;
            Integer size = anchorSize();
            // Continuing requires either a validator or a digest with a known prefix size.
            if (!(validator != null || digest != null && size != null)) {
                throw new HttpDataSourceException("No anchor for CDN continuation", null, false, 14);
            } else if (!failedAnchors.add(routeIndex)) {
                throw new HttpDataSourceException("CDN anchor already failed", null, false, 14);
            }
            Response response;
            try {
                // Requests only the prefix that the digest covers; without a known size 32768
                // bytes are requested, which then fails the length check below because
                // contentLength is null.
                response = openRange(currentRoute(), 0L, (size != null ? size.intValue() : 32768) - 1L);
            } catch (IOException e) {
                routeFailed[routeIndex] = true;
                throw e;
            }
            try {
                Bounds bounds = parseRange(response, 0L, (size != null ? size.intValue() : 32768) - 1L);
                Long length = contentLength;
                if (!(length != null && length.longValue() == bounds.total)) {
                    throw new HttpDataSourceException("CDN content length changed", null, false, 14);
                }
                String etag = parseEtag(response.header("ETag"));
                // A matching strong ETag is enough; only without one is the prefix downloaded and
                // hashed.
                if (validator == null || !Intrinsics.areEqual(etag, validator)) {
                    if (digest == null || size == null) {
                        throw new HttpDataSourceException("No comparable CDN content anchor", null, false, 14);
                    }
                    byte[] actual = new byte[size.intValue()];
                    ResponseBody body = response.body();
                    Intrinsics.checkNotNull(body);
                    InputStream inputStream = body.source().inputStream();
                    int offset = 0;
                    // Reads until exactly size bytes are in actual, since a single read may return
                    // fewer; a non-positive read ends the probe as truncated.
                    while (offset < size.intValue()) {
                        checkCancelled();
                        int read = inputStream.read(actual, offset, size.intValue() - offset);
                        if (read <= 0) {
                            throw new HttpDataSourceException("Truncated CDN anchor", null, false, 14);
                        }
                        offset += read;
                    }
                    byte[] result = MessageDigest.getInstance("SHA-256").digest(actual);
                    // MessageDigest.isEqual compares the digests over their full length.
                    if (!MessageDigest.isEqual(digest, result)) {
                        throw new HttpDataSourceException("CDN content anchor differs", null, false, 14);
                    }
                }
                String resolvedEtag = response.header("ETag");
                if (resolvedEtag != null) {
                    etags.put(currentRoute(), resolvedEtag);
                }
                verifiedRoutes.add(routeIndex);
                // The verified route becomes the anchor, so later switches are compared against
                // it.
                this.anchorRouteIndex = routeIndex;
            } catch (IOException e) {
                // Any failure during the probe, including a content mismatch, excludes this route
                // from the route search.
                routeFailed[routeIndex] = true;
                throw e;
            } finally {
                // The probe response is always closed; reconnect opens a separate request at the
                // real position.
                releaseStream();
            }
        }
    }

    public final void releaseStream() {
        Call call = currentCall;
        try {
            Response httpResponse = currentResponse;
            if (httpResponse != null) {
                httpResponse.close();
            }
        } catch (Exception ignored) {}
        if (call != null) {
            cleanup.invoke(call);
        }
        this.bodyStream = null;
        this.currentResponse = null;
        this.currentCall = null;
        // -1 tells read that no body is open, so the next pass reconnects or serves from cache.
        this.remainingBytes = -1;
    }

    public final void cancel() {
        // Set first so any checkCancelled on the reading thread fails even if the call below is
        // already finished.
        cancelled = true;
        Call call = currentCall;
        if (call != null) call.cancel();
        try {
            Response response = currentResponse;
            if (response != null) response.close();
        } catch (Exception ignored) {}
        Call openCall = currentCall;
        if (openCall != null) cleanup.invoke(openCall);
        pendingRange = null;
        CacheIndex.release(true);
    }

    public final void recordBytes(byte[] buffer, int offset, int length) throws NoSuchAlgorithmException {
        // Captures bytes only while the stream is contiguous from offset 0 and under 32768 bytes;
        // a source starting at offset 500 never fills buffer.
        if (position == this.buffer.size() && this.buffer.size() < 32768) {
            this.buffer.write(buffer, offset, Math.min(length, 32768 - this.buffer.size()));
            Integer expected = anchorSize();
            // For example, with contentLength 20000 the digest is taken once 20000 leading bytes
            // are buffered.
            if (expected != null && this.buffer.size() >= expected) {
                byte[] prefix = Arrays.copyOf(this.buffer.toByteArray(), expected);
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                this.anchorDigest = digest.digest(prefix);
            }
        }
        this.position += length;
        String actual = currentRoute();
        // Remembers the working route as preferred while the cached entry is still the one these routes came from.
        synchronized (RouteCache.INSTANCE) {
            LinkedHashMap entries = RouteCache.entries;
            RouteEntry entry = (RouteEntry) entries.get(primaryUrl);
            // The cache is updated only when its entry is still live, lists this route, and has
            // the same version as the UrlList this source was built from, so a newer entry is
            // never overwritten with stale data.
            if (entry != null && entry.expiresAt > System.currentTimeMillis() && entry.urls.contains(actual) && urls instanceof UrlList) {
                long version = entry.version;
                if (version == ((UrlList) urls).version) {
                    entries.put(primaryUrl, new RouteEntry(entry.urls, entry.expiresAt, actual, version));
                }
            }
        }
        // Any successful delivery resets the failure count, so maxRetries limits consecutive
        // failures only.
        this.failureCount = 0;
    }

    public final int read(byte[] buffer, int offset, int length) throws IOException, NoSuchAlgorithmException {
        // Requires offset and length to describe a slice inside buffer; length 0 returns 0 without
        // touching the network.
        if (!(offset >= 0 && length >= 0 && offset <= buffer.length - length)) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        checkCancelled();
        if (length == 0) return 0;
        while (true) {
            checkCancelled();
            // Returns -1 once position reaches the known content length or passes rangeEnd.
            if (!(contentLength != null && position >= contentLength.longValue())) {
                if (!(rangeEnd != null && this.position > this.rangeEnd)) {
                    // For example, length 8192 with 100 bytes left before rangeEnd asks for 100
                    // bytes.
                    int needed = (int) Math.min(length, rangeEnd != null ? (rangeEnd.longValue() - this.position) + 1L : length);
                    try {
                        if (this.bodyStream == null) {
                            verifyAnchor();
                            if (this.cacheAttempt) {
                                // Cache reads are tried only when no body is open, so a live
                                // response is always read to its end first.
                                byte[] cached = CacheIndex.read(currentRoute(), position, needed, true);
                                if (cached != null) {
                                    CacheMetadata entry = CacheIndex.lookup(currentRoute());
                                    if (this.contentLength == null) {
                                        this.contentLength = entry != null ? Long.valueOf(entry.length) : null;
                                    }
                                    if (this.validator == null && this.routeIndex == this.anchorRouteIndex) {
                                        this.validator = parseEtag(entry != null ? entry.etag : null);
                                    }
                                    computeAnchorDigest(currentRoute());
                                    RangeState range = this.pendingRange;
                                    if (range != null) {
                                        // Cached bytes also go into the pending RangeState,
                                        // keeping its record contiguous with bytes taken from the
                                        // network.
                                        range.append(cached, 0, cached.length);
                                    }
                                    System.arraycopy(cached, 0, buffer, offset, cached.length);
                                    recordBytes(buffer, offset, cached.length);
                                    return cached.length;
                                }
                            }
                            reconnect();
                        }
                        // An exhausted body is released and the loop runs again, which either
                        // returns -1 at the end or opens a new request.
                        if (this.remainingBytes == 0) {
                            releaseStream();
                        } else {
                            InputStream inputStream = this.bodyStream;
                            Intrinsics.checkNotNull(inputStream);
                            // Never reads past remainingBytes, so the stream is not asked for
                            // bytes beyond the parsed range.
                            int read = inputStream.read(buffer, offset, (int) Math.min(needed, this.remainingBytes));
                            // A stream ending before remainingBytes reaches 0 is treated as a
                            // failure and goes through the retry logic below.
                            if (read <= 0) {
                                throw new EOFException("Truncated media body");
                            }
                            checkCancelled();
                            RangeState range = this.pendingRange;
                            if (range != null) {
                                range.append(buffer, offset, read);
                            }
                            this.remainingBytes -= read;
                            recordBytes(buffer, offset, read);
                            return read;
                        }
                    } catch (IOException e) {
                        // Every failure drops the current response first; the next pass reconnects
                        // on whichever route is chosen below.
                        releaseStream();
                        checkCancelled();
                        boolean httpError = e instanceof HttpDataSourceException;
                        // A fatal HttpDataSourceException is passed straight to the caller
                        // instead of being retried here.
                        if (httpError && ((HttpDataSourceException) e).fatal) {
                            throw e;
                        }
                        // Walks the cause chain of the failure.
                        for (Iterator<Throwable> causes = SequencesKt.generateSequence(e, Throwable::getCause).iterator(); causes.hasNext();) {
                            Throwable t = causes.next();
                            // TLS and certificate failures anywhere in the cause chain are final
                            // and never retried on another route.
                            if (t instanceof SSLException || t instanceof CertificateException) {
                                throw new HttpDataSourceException("TLS media request failed", null, false, 14);
                            }
                        }
                        // A ProtocolException is final unless its message is "unexpected end of
                        // stream", which is treated like a dropped connection.
                        if (e instanceof ProtocolException && !Intrinsics.areEqual(e.getMessage(), "unexpected end of stream")) {
                            throw new HttpDataSourceException("Invalid HTTP media protocol", null, false, 14);
                        }
                        this.failureCount++;
                        if (httpError) {
                            Integer code = ((HttpDataSourceException) e).responseCode;
                            // An HTTP error status from 400 to 599 marks the current route failed
                            // so the search below skips it.
                            if (code != null && 400 <= code && code <= 599) {
                                this.routeFailed[this.routeIndex] = true;
                            }
                        }
                        if (this.failureCount >= this.maxRetries) {
                            throw new HttpDataSourceException("Media retry budget exhausted", null, false, 14);
                        }
                        // Candidate routes in order, starting after the current one and wrapping around.
                        ArrayList<Integer> list = new ArrayList<>(urls.size());
                        for (int distance = 1; distance <= urls.size(); distance++) {
                            // Builds candidate indexes after the current one, wrapping around;
                            // with 3 routes and routeIndex 1 the order is 2, 0, 1, so the current
                            // route comes last.
                            list.add((this.routeIndex + distance) % urls.size());
                        }
                        Integer next = null;
                        for (Integer candidate : list) {
                            if (!this.routeFailed[candidate]) {
                                next = candidate;
                                break;
                            }
                        }
                        // When every route, including the current one, is marked failed, reading
                        // stops.
                        if (next == null) {
                            throw new HttpDataSourceException("All media routes failed", null, false, 14);
                        }
                        int nextIndex = next;
                        computeAnchorDigest(currentUrl);
                        int current = this.routeIndex;
                        // Past rangeStart with neither validator nor digest, there is nothing to
                        // prove another route serves the same bytes.
                        boolean noAnchor = position > rangeStart && validator == null && anchorDigest == null;
                        if (nextIndex != current && noAnchor) {
                            // Without an anchor, switching routes mid-stream is unsafe; the current route is retried.
                            if (this.routeFailed[current]) {
                                throw new HttpDataSourceException("No safe CDN continuation anchor", null, false, 14);
                            }
                        } else {
                            if (current != nextIndex) {
                                pendingRange = null;
                                pendingRangeUrl = null;
                            }
                            // Leaving a route discards its RangeState, because the next reply on
                            // the new route starts a new one.
                            this.routeIndex = nextIndex;
                        }
                        // After any failure the cache is tried again before a new request is made.
                        this.cacheAttempt = true;
                    }
                } else return -1;
            } else return -1;
        }
    }

    /** Returns the strong ETag, or null for missing, weak or unquoted values. */
    public static String parseEtag(String value) {
        String text = value == null ? null : StringsKt.trim((CharSequence) value).toString();
        // For example, a value consisting of a single quote character fails the length check and
        // returns null.
        return !(text == null || StringsKt.startsWith(text, "W/", true)) && text.length() >= 2 && text.charAt(0) == '"' && (text.charAt(StringsKt.getLastIndex(text)) == '"') ? text : null;
    }

    public static Bounds parseRange(Response response, long expectedStart, Long expectedEnd) {
        try {
            int code = response.code();
            if (400 <= code && code < 600) {
                // Any 4xx or 5xx status fails with its code, which read uses to mark the route
                // failed.
                throw new HttpDataSourceException("CDN HTTP " + code, code, false, 8);
            }
            String encoding = response.header("Content-Encoding");
            if (encoding == null) {
                encoding = "";
            }
            if (encoding.length() != 0 && !encoding.equalsIgnoreCase("identity")) {
                throw new HttpDataSourceException("Compressed media byte range", null, false, 14);
            }
            ResponseBody body = response.body();
            if (body == null) {
                throw new HttpDataSourceException("Missing media body", null, false, 14);
            }
            if (code == 206) {
                Pattern pattern = Pattern.compile("bytes ([0-9]+)-([0-9]+)/([0-9]+)");
                String contentRange = response.header("Content-Range");
                if (contentRange == null) {
                    contentRange = "";
                }
                Matcher matcher = pattern.matcher(contentRange);
                if (!matcher.matches()) {
                    throw new HttpDataSourceException("Invalid media Content-Range", null, false, 14);
                }
                Long rangeStart = StringsKt.toLongOrNull(matcher.group(1));
                Long rangeEnd = StringsKt.toLongOrNull(matcher.group(2));
                Long total = StringsKt.toLongOrNull(matcher.group(3));
                // For example, with expectedStart 100, "bytes 100-199/1000" is accepted and yields
                // total 1000 and length 100, while a reply starting at 0 or ending at or past the
                // total is rejected; when the body's contentLength() is non-negative it must equal
                // the range length.
                if (rangeStart == null || rangeStart.longValue() != expectedStart || rangeEnd == null || total == null || rangeEnd < expectedStart || rangeEnd >= total
                        || expectedEnd != null && rangeEnd > expectedEnd || body.contentLength() >= 0L && body.contentLength() != rangeEnd.longValue() - expectedStart + 1L) {
                    throw new HttpDataSourceException("Mismatched media range", null, false, 14);
                }
                return new Bounds(total, rangeEnd - expectedStart + 1L);
            }
            // A 200 reply is accepted only for a request from offset 0 with a positive
            // contentLength(), which then serves as both total and range length.
            if (code != 200 || expectedStart != 0L || body.contentLength() <= 0L) {
                throw new HttpDataSourceException("Unsupported media response", null, code == 200 && expectedStart > 0L, 6);
            }
            return new Bounds(body.contentLength(), body.contentLength());
        } catch (Throwable thrown) {
            // Every failure, including the HttpDataSourceException thrown above, leaves through
            // here unchanged.
            throw sneakyThrow(thrown);
        }
    }

    /** Rethrows checked exceptions without declaring them. */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
