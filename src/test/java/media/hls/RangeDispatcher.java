/*
 * Builds MockWebServer replies from a byte array. respond sends the whole body with no Range and
 * otherwise a 206 for the asked span, always adding the ETag when one is given. dispatch answers
 * each request through respond, and truncated builds a reply that promises the whole array but
 * sends only its head before the connection closes.
 */
package media.hls;

import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okio.Buffer;

/** Serves data as a CDN does: byte ranges as 206 replies, with an optional ETag. */
final class RangeDispatcher extends Dispatcher {
    private final byte[] data;
    private final String etag;

    RangeDispatcher(byte[] data, String etag) {
        this.data = data;
        this.etag = etag;
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        return respond(data, etag, request.getHeader("Range"));
    }

    static MockResponse respond(byte[] data, String etag, String range) {
        MockResponse response = new MockResponse();
        if (etag != null) {
            response.setHeader("ETag", etag);
        }
        if (range == null) {
            return response.setBody(new Buffer().write(data));
        }
        Matcher matcher = Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(range);
        // matches() must run before group() can read the captures, so only the exact
        // "bytes=start-end" form is handled.
        matcher.matches();
        int start = Integer.parseInt(matcher.group(1));
        // An open end or one past the data ends at the last byte: "bytes=1000-" on 100,000 bytes
        // serves 1000-99999, and "bytes=5-14" serves 10 bytes.
        int end = matcher.group(2).isEmpty() ? data.length - 1 : Math.min(Integer.parseInt(matcher.group(2)), data.length - 1);
        return response.setResponseCode(206).setHeader("Content-Range", "bytes " + start + "-" + end + "/" + data.length)
                .setBody(new Buffer().write(data, start, end - start + 1));
    }

    /** A 206 reply for the whole of data that breaks off after its first count bytes. */
    static MockResponse truncated(byte[] data, String etag, int count) {
        byte[] head = Arrays.copyOf(data, count);
        // Content-Length states the full length while the body holds only count bytes, so the
        // client sees a short body when the connection closes at its end.
        return respond(head, etag, null).setResponseCode(206).setHeader("Content-Range", "bytes 0-" + (data.length - 1) + "/" + data.length)
                .setHeader("Content-Length", data.length).setSocketPolicy(SocketPolicy.DISCONNECT_AT_END);
    }
}
