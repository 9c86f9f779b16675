/*
 * Extends p_2 and changes only C: when a load error's exception or any of its causes is an
 * HttpDataSourceException with retryable set, C returns a fixed value, and every other error is
 * left to the parent.
 */
package media.hls;

import T0.p_2;

import java.io.IOException;
import java.util.Iterator;

public final class HttpLoadErrorPolicy extends p_2 {
    public HttpLoadErrorPolicy(int i) {
        super(i);
    }

    @Override
    public final long C(Q.m_2 loadErrorInfo) {
        IOException exception = (IOException) loadErrorInfo.l;
        i1.b_2 nextCause = new i1.b_2(2);
        // Looks through the exception and its causes for a flagged HttpDataSourceException.
        for (Iterator iterator = (exception == null ? h2.d_2.a : new Z1.i_2(new h2.i_2(0, exception), nextCause)).iterator(); iterator.hasNext();) {
            Throwable th = (Throwable) iterator.next();
            HttpDataSourceException httpDataSourceException = th instanceof HttpDataSourceException ? (HttpDataSourceException) th : null;
            if (httpDataSourceException != null && httpDataSourceException.retryable) {
                return -9223372036854775807L;
            }
        }
        return super.C(loadErrorInfo);
    }
}
