/*
 * Extends DefaultLoadErrorHandlingPolicy and changes only getRetryDelayMsFor: when a load error's
 * exception or any of its causes is an HttpDataSourceException with fatal set, it returns
 * C.TIME_UNSET, and every other error is left to the parent.
 */
package media.hls;

import androidx.media3.common.C;
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy;
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy;

import java.io.IOException;
import java.util.Iterator;

import kotlin.sequences.SequencesKt;

public final class HttpLoadErrorPolicy extends DefaultLoadErrorHandlingPolicy {
    public HttpLoadErrorPolicy(int minimumLoadableRetryCount) {
        super(minimumLoadableRetryCount);
    }

    @Override
    public final long getRetryDelayMsFor(LoadErrorHandlingPolicy.LoadErrorInfo loadErrorInfo) {
        IOException exception = loadErrorInfo.exception;
        // Looks through the exception and its causes for a flagged HttpDataSourceException.
        for (Iterator iterator = (exception == null ? SequencesKt.emptySequence() : SequencesKt.generateSequence(exception, Throwable::getCause)).iterator(); iterator.hasNext();) {
            Throwable cause = (Throwable) iterator.next();
            if (cause instanceof HttpDataSourceException && ((HttpDataSourceException) cause).fatal) {
                return C.TIME_UNSET;
            }
        }
        return super.getRetryDelayMsFor(loadErrorInfo);
    }
}
