/*
 * The process-wide, in-memory cache of media bytes by URL. Each URL keeps its CacheMetadata and
 * the spans of bytes written for it, keyed by their offset; spans written back to back are read as
 * one. All state is guarded by LOCK. release trims the cache back under BUDGET bytes, dropping the
 * URLs cached first.
 */
package media.hls;

import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

public final class CacheIndex {
    public static final Object LOCK = new Object();
    /** The bytes the cache may keep once it is trimmed. */
    public static final long BUDGET = 32L * 1024 * 1024;
    public static long hitCount;
    public static long hitBytes;

    private static final LinkedHashMap<String, Entry> entries = new LinkedHashMap<>();
    private static long size;

    private static final class Entry {
        final CacheMetadata metadata;
        final TreeMap<Long, byte[]> spans = new TreeMap<>();

        Entry(CacheMetadata metadata) {
            this.metadata = metadata;
        }
    }

    private CacheIndex() {
    }

    public static CacheMetadata lookup(String url) {
        synchronized (LOCK) {
            Entry entry = entries.get(url);
            return entry != null ? entry.metadata : null;
        }
    }

    /**
     * Returns the bytes cached contiguously from position on, at most length and at least one, or
     * null when the byte at position is not cached. countHit adds the read to hitCount and
     * hitBytes.
     */
    public static byte[] read(String url, long position, int length, boolean countHit) {
        synchronized (LOCK) {
            Entry entry = entries.get(url);
            byte[] result = new byte[length];
            int filled = 0;
            while (entry != null && filled < length) {
                Map.Entry<Long, byte[]> span = entry.spans.floorEntry(position + filled);
                if (span == null || position + filled - span.getKey() >= span.getValue().length) {
                    break;
                }
                int skip = (int) (position + filled - span.getKey());
                int count = Math.min(length - filled, span.getValue().length - skip);
                System.arraycopy(span.getValue(), skip, result, filled, count);
                filled += count;
            }
            if (filled == 0) {
                return null;
            }
            if (countHit) {
                hitCount += 1L;
                hitBytes += filled;
            }
            return filled == length ? result : Arrays.copyOf(result, filled);
        }
    }

    /** Stores bytes of url at position; other total or ETag than the cached ones start afresh. */
    public static void write(String url, long total, String etag, long position, byte[] buffer, int offset, int length) {
        if (length <= 0) {
            return;
        }
        synchronized (LOCK) {
            Entry entry = entries.get(url);
            if (entry != null && (entry.metadata.length != total || !Objects.equals(entry.metadata.etag, etag))) {
                invalidate(url);
                entry = null;
            }
            if (entry == null) {
                entry = new Entry(new CacheMetadata(total, etag));
                entries.put(url, entry);
            }
            byte[] previous = entry.spans.put(position, Arrays.copyOfRange(buffer, offset, offset + length));
            size += length - (previous != null ? previous.length : 0);
        }
    }

    public static void invalidate(String url) {
        synchronized (LOCK) {
            Entry entry = entries.remove(url);
            if (entry != null) {
                forget(entry);
            }
        }
    }

    /** With trim set, drops the URLs cached first until the cache holds at most BUDGET bytes. */
    public static void release(boolean trim) {
        synchronized (LOCK) {
            Iterator<String> urls = entries.keySet().iterator();
            while (trim && size > BUDGET && urls.hasNext()) {
                forget(entries.get(urls.next()));
                urls.remove();
            }
        }
    }

    private static void forget(Entry entry) {
        for (byte[] span : entry.spans.values()) {
            size -= span.length;
        }
    }
}
