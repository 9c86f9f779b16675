/*
 * Stand-in for Media3's DefaultLoadErrorHandlingPolicy (androidx.media3.exoplayer.upstream), which
 * the registries here don't serve: it waits one more second for each repeated failure, at most
 * five.
 */
package androidx.media3.exoplayer.upstream;

public class DefaultLoadErrorHandlingPolicy implements LoadErrorHandlingPolicy {
    /** The retry count is read by the player's loader, which this stand-in has no part of. */
    public DefaultLoadErrorHandlingPolicy(int minimumLoadableRetryCount) {
    }

    @Override
    public long getRetryDelayMsFor(LoadErrorInfo loadErrorInfo) {
        return Math.min((loadErrorInfo.errorCount - 1) * 1000L, 5000L);
    }
}
