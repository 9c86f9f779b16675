/*
 * Immutable pair of a total and a length, compared and hashed by both values.
 */
package media.hls;

public final class Bounds {

    public final long length;
    public final long total;

    /**
     * The constructor takes total first and length second, the reverse of the field order.
     */
    public Bounds(long total, long length) {
        this.total = total;
        this.length = length;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Bounds)) {
            return false;
        }
        Bounds bounds = (Bounds) obj;
        return this.total == bounds.total && this.length == bounds.length;
    }

    public final int hashCode() {
        // Each long is folded into an int by xor of its halves, then combined as 31 × total +
        // length; for example, total 1 and length 2 hash to 33.
        int result = ((int) (total ^ (total >>> 32))) * 31;
        return result + ((int) (length ^ (length >>> 32)));
    }

    public final String toString() {
        return "Bounds(total=" + this.total + ", length=" + this.length + ")";
    }
}
