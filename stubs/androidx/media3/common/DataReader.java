/*
 * Stand-in for Media3's DataReader (androidx.media3.common), which the registries here don't
 * serve: only the member this project calls. read also declares NoSuchAlgorithmException, which
 * the project's sources declare beside IOException.
 */
package androidx.media3.common;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;

public interface DataReader {
    int read(byte[] buffer, int offset, int length) throws IOException, NoSuchAlgorithmException;
}
