/*
 * Stand-in for Media3's DefaultDataSource and its Factory (androidx.media3.datasource), which the
 * registries here don't serve. HTTP(S) goes through OkHttp with the method, body, headers, position
 * and length that the DataSpec gives; a 200 reply to a request at a non-zero position is skipped
 * forward to that position. Other URIs, such as file:, are read through java.io.
 */
package androidx.media3.datasource;

import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public final class DefaultDataSource implements DataSource {
    /**
     * The factory takes no arguments here, unlike Media3's DefaultDataSource.Factory, which is
     * built from an Android Context.
     */
    public static final class Factory implements DataSource.Factory {
        @Override
        public DataSource createDataSource() {
            return new DefaultDataSource();
        }
    }

    private static final OkHttpClient CLIENT = new OkHttpClient();
    /** Indexed by DataSpec.httpMethod. */
    private static final String[] METHODS = {null, "GET", "POST", "HEAD"};

    private final List<TransferListener> listeners = new ArrayList<>();
    private DataSpec dataSpec;
    private boolean isNetwork;
    private boolean opened;
    private Response response;
    private InputStream stream;
    private long bytesRemaining;

    @Override
    public void addTransferListener(TransferListener transferListener) {
        listeners.add(transferListener);
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        this.dataSpec = dataSpec;
        String scheme = dataSpec.uri.getScheme();
        isNetwork = "http".equals(scheme) || "https".equals(scheme);
        for (TransferListener listener : listeners) {
            listener.onTransferInitializing(this, dataSpec, isNetwork);
        }
        long available;
        // Only http(s) and plain file paths are handled here, while Media3's DefaultDataSource
        // also serves asset, content, data and raw resource URIs.
        if (isNetwork) {
            available = openHttp(dataSpec);
        } else {
            File file = new File(dataSpec.uri.getPath());
            stream = new FileInputStream(file);
            stream.skipNBytes(dataSpec.position);
            available = file.length() - dataSpec.position;
        }
        bytesRemaining = dataSpec.length != -1 ? dataSpec.length : available;
        opened = true;
        for (TransferListener listener : listeners) {
            listener.onTransferStart(this, dataSpec, isNetwork);
        }
        return bytesRemaining;
    }

    /** Returns the bytes the reply holds from the requested position on, or -1 when unknown. */
    private long openHttp(DataSpec dataSpec) throws IOException {
        Request.Builder builder = new Request.Builder().url(dataSpec.uri.toString());
        for (Map.Entry<String, String> header : dataSpec.httpRequestHeaders.entrySet()) {
            builder.header(header.getKey(), header.getValue());
        }
        if (dataSpec.position != 0 || dataSpec.length != -1) {
            String end = dataSpec.length == -1 ? "" : String.valueOf(dataSpec.position + dataSpec.length - 1);
            builder.header("Range", "bytes=" + dataSpec.position + "-" + end);
        }
        byte[] body = dataSpec.httpBody == null && dataSpec.httpMethod == 2 ? new byte[0] : dataSpec.httpBody;
        builder.method(METHODS[dataSpec.httpMethod], body == null ? null : RequestBody.create(body));
        response = CLIENT.newCall(builder.build()).execute();
        if (!response.isSuccessful()) {
            // A reply that is not 2xx throws a plain IOException here, whereas Media3's HTTP
            // source throws HttpDataSource.InvalidResponseCodeException, which carries the code,
            // headers and body.
            throw new IOException("Response code: " + response.code());
        }
        stream = response.body().byteStream();
        long length = response.body().contentLength();
        if (response.code() == 200 && dataSpec.position != 0) {
            // The server sent the whole resource: skip to the requested position.
            stream.skipNBytes(dataSpec.position);
            return length == -1 ? -1 : length - dataSpec.position;
        }
        return length;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        if (length == 0) {
            return 0;
        }
        if (bytesRemaining == 0) {
            return -1;
        }
        int read = stream.read(buffer, offset, bytesRemaining == -1 ? length : (int) Math.min(length, bytesRemaining));
        if (read < 0) {
            return -1;
        }
        if (bytesRemaining != -1) {
            bytesRemaining -= read;
        }
        for (TransferListener listener : listeners) {
            listener.onBytesTransferred(this, dataSpec, isNetwork, read);
        }
        return read;
    }

    @Override
    public Uri getUri() {
        return dataSpec == null ? null : dataSpec.uri;
    }

    @Override
    public Map<String, List<String>> getResponseHeaders() {
        return response == null ? Collections.emptyMap() : response.headers().toMultimap();
    }

    @Override
    public void close() throws IOException {
        try {
            if (stream != null) {
                stream.close();
            }
            if (response != null) {
                response.close();
            }
        } finally {
            if (opened) {
                for (TransferListener listener : listeners) {
                    listener.onTransferEnd(this, dataSpec, isNetwork);
                }
            }
            opened = false;
            stream = null;
            response = null;
            dataSpec = null;
        }
    }
}
