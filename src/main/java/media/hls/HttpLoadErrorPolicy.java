/*
 * Extends DefaultLoadErrorHandlingPolicy and changes only getRetryDelayMsFor: when a load error's
 * exception or any of its causes is an HttpDataSourceException with fatal set, it returns
 * C.TIME_UNSET, and every other error is left to the parent.
 */
package media.hls;

import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy;
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy;

import java.io.IOException;
import java.util.Iterator;

import kotlin.jvm.functions.Function1;
import kotlin.sequences.SequencesKt;

public final class HttpLoadErrorPolicy extends DefaultLoadErrorHandlingPolicy {
    public HttpLoadErrorPolicy(int i) {
        super(i);
    }

    @Override
    public final long getRetryDelayMsFor(LoadErrorHandlingPolicy.LoadErrorInfo loadErrorInfo) {
        IOException exception = (IOException) loadErrorInfo.exception;
        Function1<Throwable, Throwable> nextCause = Throwable::getCause;
        // Looks through the exception and its causes for a flagged HttpDataSourceException.
        for (Iterator iterator = (exception == null ? SequencesKt.emptySequence() : SequencesKt.generateSequence(exception, nextCause)).iterator(); iterator.hasNext();) {
            Throwable th = (Throwable) iterator.next();
            HttpDataSourceException httpDataSourceException = th instanceof HttpDataSourceException ? (HttpDataSourceException) th : null;
            if (httpDataSourceException != null && httpDataSourceException.fatal) {
                return -9223372036854775807L;
            }
        }
        return super.getRetryDelayMsFor(loadErrorInfo);
    }
}
