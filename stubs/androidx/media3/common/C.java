/*
 * Stand-in for Media3's C (androidx.media3.common), which the registries here don't serve: the one
 * constant this project names.
 */
package androidx.media3.common;

public final class C {
    /** A time or delay that is not set; a load-error policy answers it to stop retrying. */
    public static final long TIME_UNSET = Long.MIN_VALUE + 1;

    private C() {
    }
}
