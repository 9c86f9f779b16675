/*
 * IOException carrying a response code plus network-cause and fatal flags, which
 * CacheAwareDataSource and HttpLoadErrorPolicy read.
 */
package media.hls;

import java.io.IOException;

public final class HttpDataSourceException extends IOException {
    public final boolean causedByNetwork;
    public final Integer responseCode;
    public final boolean fatal;

    // Bits of defaults select the default values of the optional arguments.
    public HttpDataSourceException(String message, Integer code, boolean network, int defaults) {
        super(message);
        // fatal has no argument of its own and is true only when bit 2 is set; bit 4 drops
        // code to null, and bit 8 forces causedByNetwork false. For example, defaults 6 gives
        // fatal true and no code.
        this.fatal = (defaults & 2) != 0;
        this.responseCode = (defaults & 4) != 0 ? null : code;
        this.causedByNetwork = (defaults & 8) == 0 && network;
    }
}
