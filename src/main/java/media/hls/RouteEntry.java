/*
 * Value object for one RouteCache entry: the known routes, when the entry stops being usable, the
 * route to try first, and a version that lets readers detect replacement. Entries are never
 * modified; recordBytes puts a new entry with a different preferred route. equals and hashCode
 * compare all four fields, so two entries with the same routes but different versions differ.
 */
package media.hls;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;

public final class RouteEntry {
    public final List urls;
    public final long expiresAt;
    public final String preferred;
    public final long version;

    public RouteEntry(List urls, long expiresAt, String preferred, long version) {
        this.urls = urls;
        this.expiresAt = expiresAt;
        this.preferred = preferred;
        this.version = version;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof RouteEntry)) {
            return false;
        }
        RouteEntry other = (RouteEntry) o;
        if (!Intrinsics.areEqual(urls, other.urls)) {
            return false;
        }
        if (expiresAt != other.expiresAt) {
            return false;
        }
        if (!Intrinsics.areEqual(preferred, other.preferred)) {
            return false;
        }
        return version == other.version;
    }

    @Override
    public final int hashCode() {
        int result = urls.hashCode() * 31;
        // Long fields are folded into an int by XOR of their high and low halves, as Long.hashCode
        // does.
        result = ((result + (int) (expiresAt ^ expiresAt >>> 32)) * 31 + preferred.hashCode()) * 31;
        return result + (int) (version ^ version >>> 32);
    }

    @Override
    public final String toString() {
        return "Entry(urls=" + urls + ", expiresAt=" + expiresAt + ", preferred=" + preferred + ", version=" + version + ")";
    }
}
