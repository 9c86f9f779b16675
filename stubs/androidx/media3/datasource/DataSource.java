/*
 * Stand-in for Media3's DataSource and DataSource.Factory (androidx.media3.datasource), which the
 * registries here don't serve: only the members this project calls. open also declares
 * NoSuchAlgorithmException, which the project's sources declare beside IOException.
 */
package androidx.media3.datasource;

import android.net.Uri;

import androidx.media3.common.DataReader;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Map;

public interface DataSource extends DataReader {
    interface Factory {
        DataSource createDataSource();
    }

    void addTransferListener(TransferListener transferListener);

    long open(DataSpec dataSpec) throws IOException, NoSuchAlgorithmException;

    Uri getUri();

    Map<String, List<String>> getResponseHeaders();

    void close() throws IOException;
}
