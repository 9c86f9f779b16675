/*
 * Serves a media request either through a direct ResumableMediaSource fetch made with the shared
 * HTTP client, or through an upstream source taken from the factory. A direct fetch that fails
 * from a network cause is moved upstream. open picks the route, sizes the request from the spec or
 * a CacheIndex entry, and may read one byte ahead. read then hands out that byte and reads the
 * fetch, keeping position and bytesRemaining in step and notifying listeners. Whenever upstream is
 * set, read, getResponseHeaders and getUri defer to it first. close resets every field and open
 * calls it first, so one instance can be reopened for each request.
 */
package media.hls;

import android.net.Uri;

import androidx.media3.common.DataReader;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.TransferListener;

import java.io.IOException;
import java.net.Proxy;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Response;

public final class CacheAwareDataSource implements DataSource {
    /**
     * Holds the byte read ahead in open while learning the content length; read returns it before
     * touching the fetch, and both openUpstream and close drop it.
     */
    public Byte pendingByte;

    /**
     * Each method copies this to a local before testing and using it, because close and
     * openUpstream set it to null.
     */
    public volatile ResumableMediaSource currentFetch;
    public DataSpec dataSpec;
    public final DataSource.Factory factory;
    /**
     * Absolute offset of the next byte to hand out; it starts at the spec's position in open and
     * grows with every byte read, so openUpstream can resume after the bytes already delivered.
     */
    public long position;
    /**
     * When non-null, every read goes to it; open sets it for routed requests and openUpstream sets
     * it after a network failure, and only close clears it.
     */
    public DataSource upstream;
    public final ArrayList<TransferListener> listeners = new ArrayList<>();
    /**
     * Bytes still to deliver, or -1 when unknown; read returns -1 once this reaches 0 and never
     * asks the fetch for more than it.
     */
    public long bytesRemaining = -1;
    /**
     * True between the listeners' onTransferStart call in open and the matching onTransferEnd call
     * in close or openUpstream, so onTransferEnd fires once per started transfer.
     */
    public boolean transferStarted = false;
    public static final OkHttpClient sharedClient;

    // Shared HTTP client for direct fetches; it bypasses any proxy.
    static {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.connectTimeout(3L, TimeUnit.SECONDS);
        builder.readTimeout(8L, TimeUnit.SECONDS);
        builder.callTimeout(0L, TimeUnit.SECONDS);
        builder.retryOnConnectionFailure(false);
        builder.proxy(Proxy.NO_PROXY);
        sharedClient = builder.build();
    }

    public CacheAwareDataSource(DataSource.Factory dataSourceFactory) {
        this.factory = dataSourceFactory;
    }

    /**
     * Drops the direct fetch and continues the current request through an upstream
     * source created by the factory, opened at the given address.
     */
    public final long openUpstream(String route) throws IOException, NoSuchAlgorithmException {
        DataSpec dataSpec = this.dataSpec;
        // Needs a prior open, since without a spec there is no request to resume.
        if (dataSpec == null) {
            throw new IOException("Missing media request");
        }
        ResumableMediaSource resumableMediaSource = this.currentFetch;
        if (resumableMediaSource != null) {
            resumableMediaSource.cancel();
        }
        this.currentFetch = null;
        this.pendingByte = null;
        // The listeners get onTransferEnd for the direct transfer before the upstream source takes
        // over.
        if (this.transferStarted) {
            this.transferStarted = false;
            int size = listeners.size();
            for (int i = 0; i < size; i++) {
                listeners.get(i).onTransferEnd(this, dataSpec, true);
            }
        }
        // Every listener added so far is registered on the new source, because addTransferListener
        // only reaches upstream once it exists.
        DataSource source = this.factory.createDataSource();
        this.upstream = source;
        int size = listeners.size();
        for (int i = 0; i < size; i++) {
            source.addTransferListener(listeners.get(i));
        }
        // Resume from the bytes already delivered.
        long offset = this.position - dataSpec.position;
        long remaining = this.bytesRemaining;
        // Example: spec position=100 and length=900; after 50 bytes, position=150 and
        // bytesRemaining=850, so offset=50 and the request is rebuilt to start at 150 with length
        // 850. With nothing read and bytesRemaining equal to length, the spec is reused as is.
        if (offset != 0 || remaining != dataSpec.length) {
            long start = dataSpec.position;
            dataSpec = new DataSpec(dataSpec.uri, dataSpec.httpMethod, dataSpec.httpBody, dataSpec.httpRequestHeaders, start + offset, remaining, dataSpec.key);
        }
        // Only the address changes to the given route; the method, body, headers, key and the
        // adjusted range are kept.
        return source.open(new DataSpec(Uri.parse(route), dataSpec.httpMethod, dataSpec.httpBody, dataSpec.httpRequestHeaders, dataSpec.position, dataSpec.length, dataSpec.key));
    }

    @Override
    public final void addTransferListener(TransferListener transferListener) {
        // The listener stays in the list so later upstream sources from open or openUpstream also
        // receive it; an existing upstream gets it at once.
        this.listeners.add(transferListener);
        DataSource dataSource = this.upstream;
        if (dataSource != null) {
            dataSource.addTransferListener(transferListener);
        }
    }

    @Override
    public final void close() throws IOException {
        // The fetch is cancelled and dropped first, so a failure while closing upstream never
        // leaves it running.
        ResumableMediaSource resumableMediaSource = this.currentFetch;
        if (resumableMediaSource != null) {
            resumableMediaSource.cancel();
        }
        this.currentFetch = null;
        this.pendingByte = null;
        try {
            DataSource dataSource = this.upstream;
            if (dataSource != null) {
                dataSource.close();
            }
            this.upstream = null;
            DataSpec previousSpec = this.dataSpec;
            this.dataSpec = null;
            this.bytesRemaining = -1L;
            // onTransferEnd is sent with the spec that was open, and only when onTransferStart was
            // sent for it.
            if (this.transferStarted) {
                this.transferStarted = false;
                if (previousSpec != null) {
                    int size = listeners.size();
                    for (int i = 0; i < size; i++) {
                        listeners.get(i).onTransferEnd(this, previousSpec, true);
                    }
                }
            }
        } catch (Throwable th) {
            // The same reset runs when closing upstream throws, and then the error is rethrown, so
            // the instance always ends up closed.
            this.upstream = null;
            DataSpec previousSpec = this.dataSpec;
            this.dataSpec = null;
            this.bytesRemaining = -1L;
            if (this.transferStarted) {
                this.transferStarted = false;
                if (previousSpec != null) {
                    int size = listeners.size();
                    for (int i = 0; i < size; i++) {
                        listeners.get(i).onTransferEnd(this, previousSpec, true);
                    }
                }
            }
            throw th;
        }
    }

    @Override
    public final Map getResponseHeaders() {
        Map map;
        Response httpResponse;
        Headers headers;
        // Upstream headers win when upstream returns a map; otherwise the headers of the fetch's
        // current response are used, and the shared empty map when there are none.
        DataSource dataSource = this.upstream;
        if (dataSource != null && (map = dataSource.getResponseHeaders()) != null) {
            return map;
        }
        ResumableMediaSource resumableMediaSource = this.currentFetch;
        if (resumableMediaSource != null && (httpResponse = resumableMediaSource.currentResponse) != null && (headers = httpResponse.headers()) != null) {
            // Header names are lower-cased and grouped case-insensitively.
            TreeMap treeMap = new TreeMap(String.CASE_INSENSITIVE_ORDER);
            int size = headers.size();
            for (int i = 0; i < size; i++) {
                String name = headers.name(i).toLowerCase(Locale.US);
                List list = (List) treeMap.get(name);
                if (list == null) {
                    // Example: "Set-Cookie" twice and "set-cookie" once all land in one list under
                    // "set-cookie", with three values in arrival order.
                    list = new ArrayList(2);
                    treeMap.put(name, list);
                }
                list.add(headers.value(i));
            }
            return treeMap;
        }
        return MapsKt.emptyMap();
    }

    @Override
    public final Uri getUri() {
        Uri uri;
        // The address is chosen in this order: upstream's own, then the fetch's current route,
        // then the spec's uri; the result is null before open.
        DataSource dataSource = this.upstream;
        if (dataSource != null && (uri = dataSource.getUri()) != null) {
            return uri;
        }
        ResumableMediaSource resumableMediaSource = this.currentFetch;
        Uri result = null;
        if (resumableMediaSource != null) {
            result = Uri.parse(resumableMediaSource.currentRoute());
        }
        if (result != null) {
            return result;
        }
        DataSpec dataSpec = this.dataSpec;
        if (dataSpec != null) {
            result = dataSpec.uri;
        }
        return result;
    }

    @Override
    public final long open(DataSpec dataSpec) throws IOException, NoSuchAlgorithmException {
        // Resets any prior request, so listeners get onTransferEnd for it before the new one
        // begins.
        close();
        this.dataSpec = dataSpec;
        this.position = dataSpec.position;
        String scheme = dataSpec.uri.getScheme();
        String path = dataSpec.uri.getPath();
        if (path == null) {
            path = "";
        }
        // The path is lower-cased before it is checked against .m3u8 and .mpd, so upper-case names
        // match too.
        String lowerPath = path.toLowerCase(Locale.ROOT);
        // Non-HTTP sources, HLS/DASH manifests, other request types and requests with headers go straight upstream.
        if ((!Intrinsics.areEqual(scheme, "http") && !Intrinsics.areEqual(scheme, "https")) || StringsKt.endsWith(lowerPath, ".m3u8", false) || StringsKt.endsWith(lowerPath, ".mpd", false) || dataSpec.httpMethod != DataSpec.HTTP_METHOD_GET || !dataSpec.httpRequestHeaders.isEmpty()) {
            // Routed requests get a fresh upstream with every listener and return its open result
            // directly; neither bytesRemaining nor transferStarted is set on this path.
            DataSource source = this.factory.createDataSource();
            this.upstream = source;
            int size = listeners.size();
            for (int i = 0; i < size; i++) {
                source.addTransferListener(listeners.get(i));
            }
            return source.open(dataSpec);
        }
        int size = listeners.size();
        for (int i = 0; i < size; i++) {
            listeners.get(i).onTransferInitializing(this, dataSpec, true);
        }
        String uri = dataSpec.uri.toString();
        CacheMetadata cacheEntry = CacheIndex.lookup(uri);
        Long cachedLength = cacheEntry != null ? cacheEntry.length : null;
        long length = dataSpec.length;
        long remaining = -1;
        // Example: position=100 and length=-1 with a cached length of 1000 gives 900; a cached
        // length of 50 gives 0 instead of a negative count; with no entry the value stays -1 and
        // the fetch below learns it.
        if (length == -1) {
            if (cachedLength != null) {
                remaining = cachedLength.longValue() - dataSpec.position;
                if (remaining < 0) {
                    remaining = 0;
                }
            } else {
                remaining = -1;
            }
        } else {
            remaining = dataSpec.length;
        }
        this.bytesRemaining = remaining;
        long start = dataSpec.position;
        // The fetch is given an inclusive end offset: position=100 and length=50 give 149, and with
        // a length of -1 or 0 no end is passed.
        ResumableMediaSource resumableMediaSource = new ResumableMediaSource(uri, start, sharedClient, length > 0 ? Long.valueOf((start + length) - 1) : null, null, null, null, 240);
        this.currentFetch = resumableMediaSource;
        if (this.bytesRemaining == -1) {
            // Length still unknown: read one byte ahead to learn the content length.
            try {
                byte[] firstByte = new byte[1];
                int read = resumableMediaSource.read(firstByte, 0, 1);
                if (read > 0) {
                    this.pendingByte = Byte.valueOf(firstByte[0]);
                }
                // Example: a content length of 5000 with position=100 gives 4900. With no content
                // length and a read of -1, the body is empty, so the count is 0. With neither,
                // bytesRemaining stays -1.
                Long contentLength = resumableMediaSource.contentLength;
                if (contentLength != null) {
                    long remainingLength = contentLength.longValue() - dataSpec.position;
                    if (remainingLength < 0) {
                        remainingLength = 0;
                    }
                    this.bytesRemaining = remainingLength;
                } else if (read < 0) {
                    this.bytesRemaining = 0L;
                }
            } catch (HttpDataSourceException e) {
                // A network-caused failure moves the request upstream at the fetch's current route
                // and returns that result; on this path transferStarted stays false and this
                // method sends no onTransferStart. Any other failure closes everything before
                // rethrowing.
                if (e.causedByNetwork) {
                    return openUpstream(resumableMediaSource.currentRoute());
                }
                close();
                throw e;
            } catch (IOException e) {
                close();
                throw e;
            }
        }
        // Only direct fetches reach this point; listeners get onTransferStart, and the count
        // returned may be -1.
        this.transferStarted = true;
        size = listeners.size();
        for (int i = 0; i < size; i++) {
            listeners.get(i).onTransferStart(this, dataSpec, true);
        }
        return this.bytesRemaining;
    }

    @Override
    public final int read(byte[] buffer, int offset, int length) throws IOException, NoSuchAlgorithmException {
        int bytesRead;
        DataReader dataReader = this.upstream;
        // Any upstream, whether it came from routing or from a network fallback, serves every
        // read.
        if (dataReader != null) {
            return dataReader.read(buffer, offset, length);
        }
        if (length == 0) {
            return 0;
        }
        // The known end has been reached; an unknown length of -1 never stops here.
        if (this.bytesRemaining == 0) {
            return -1;
        }
        // Hand out the byte read ahead while opening first.
        Byte pending = this.pendingByte;
        // Only this one byte is returned even if more were asked for; the next call reads the
        // fetch.
        if (pending != null) {
            this.pendingByte = null;
            buffer[offset] = pending;
            long remaining = this.bytesRemaining;
            // A bytesRemaining of -1 stays -1.
            if (remaining > 0) {
                this.bytesRemaining = remaining - 1;
            }
            this.position++;
            DataSpec dataSpec = this.dataSpec;
            if (dataSpec != null) {
                int size = listeners.size();
                for (int i = 0; i < size; i++) {
                    listeners.get(i).onBytesTransferred(this, dataSpec, true, 1);
                }
            }
            return 1;
        }
        try {
            ResumableMediaSource resumableMediaSource = this.currentFetch;
            if (resumableMediaSource == null) {
                return -1;
            }
            long remaining = this.bytesRemaining;
            // Example: bytesRemaining 10 and length 4096 ask for 10; the int cast is exact because
            // the value is at most length.
            int readLength = remaining >= 0 ? (int) Math.min(remaining, length) : length;
            bytesRead = resumableMediaSource.read(buffer, offset, readLength);
        } catch (HttpDataSourceException e) {
            // On a network cause the request continues upstream from position, so bytes already
            // handed out are not repeated, and this same call is answered from upstream; without a
            // route the error is rethrown.
            if (!e.causedByNetwork) {
                throw e;
            }
            ResumableMediaSource resumableMediaSource = this.currentFetch;
            String currentRoute = resumableMediaSource != null ? resumableMediaSource.currentRoute() : null;
            if (currentRoute != null) {
                openUpstream(currentRoute);
                return this.upstream.read(buffer, offset, length);
            }
            throw e;
        }
        if (bytesRead < 0) {
            return -1;
        }
        long remaining = this.bytesRemaining;
        // A value of -1 stays unknown, while position always advances.
        if (remaining >= 0) {
            this.bytesRemaining = remaining - bytesRead;
        }
        this.position += bytesRead;
        DataSpec dataSpec = this.dataSpec;
        if (dataSpec != null) {
            int size = listeners.size();
            for (int i = 0; i < size; i++) {
                listeners.get(i).onBytesTransferred(this, dataSpec, true, bytesRead);
            }
        }
        return bytesRead;
    }
}
