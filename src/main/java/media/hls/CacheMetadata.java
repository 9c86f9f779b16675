/*
 * What CacheIndex knows of a cached URL: its total length and the ETag it was served with (or
 * null).
 */
package media.hls;

public final class CacheMetadata {
    public final long length;
    public final String etag;

    public CacheMetadata(long length, String etag) {
        this.length = length;
        this.etag = etag;
    }
}
