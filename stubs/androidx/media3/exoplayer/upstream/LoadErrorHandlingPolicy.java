/*
 * Stand-in for Media3's LoadErrorHandlingPolicy (androidx.media3.exoplayer.upstream), which the
 * registries here don't serve: the retry delay and the failed load it is asked about.
 */
package androidx.media3.exoplayer.upstream;

import java.io.IOException;

public interface LoadErrorHandlingPolicy {
    long getRetryDelayMsFor(LoadErrorInfo loadErrorInfo);

    final class LoadErrorInfo {
        public final IOException exception;
        /** How many times in a row this load has failed, this failure included. */
        public final int errorCount;

        public LoadErrorInfo(IOException exception, int errorCount) {
            this.exception = exception;
            this.errorCount = errorCount;
        }
    }
}
