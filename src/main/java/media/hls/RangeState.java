/*
 * Records the bytes of one 206 reply as they are read: each append puts them into CacheIndex at
 * the next offset, under the reply's total length and ETag.
 */
package media.hls;

public final class RangeState {
    public final String url;
    public final long total;
    public final String etag;
    /** Offset in the resource of the next byte to append. */
    public long next;

    public RangeState(String url, long start, long total, String etag) {
        this.url = url;
        this.next = start;
        this.total = total;
        this.etag = etag;
    }

    public final void append(byte[] buffer, int offset, int length) {
        CacheIndex.write(url, total, etag, next, buffer, offset, length);
        next += length;
    }
}
