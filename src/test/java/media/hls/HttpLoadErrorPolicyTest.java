/*
 * Checks that HttpLoadErrorPolicy gives C.TIME_UNSET (no retry) when the first exception sits deep
 * in the cause chain, and a 2000 ms delay for the other exception, which carries response code
 * 503, at the same error count.
 */
package media.hls;

import static org.junit.Assert.assertEquals;

import androidx.media3.common.C;
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy.LoadErrorInfo;

import java.io.IOException;

import org.junit.Test;

public class HttpLoadErrorPolicyTest {
    private final HttpLoadErrorPolicy policy = new HttpLoadErrorPolicy(3);

    @Test
    public void flaggedExceptionInTheCauseChainStopsRetries() {
        IOException flagged = new HttpDataSourceException("Media content changed", null, false, 14);
        // The RuntimeException link means the policy must look past a cause that is not an
        // IOException.
        IOException wrapped = new IOException(new RuntimeException(flagged));
        assertEquals(C.TIME_UNSET, policy.getRetryDelayMsFor(new LoadErrorInfo(wrapped, 3)));
    }

    @Test
    public void otherErrorsGetTheDefaultDelay() {
        IOException unflagged = new IOException(new HttpDataSourceException("CDN HTTP 503", 503, false, 8));
        assertEquals(2000L, policy.getRetryDelayMsFor(new LoadErrorInfo(unflagged, 3)));
    }
}
