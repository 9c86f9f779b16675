/*
 * Does the player's part: FetchMedia [--position N] [--length N] URL[,ROUTE...] ...
 * Each URL is one request, opened, read to the end and closed through one CacheAwareDataSource
 * whose upstream is the DefaultDataSource stand-in; --position and --length apply to the URL that
 * follows them. ROUTEs are the URL's alternative routes, put into RouteCache before the request.
 */
package media.hls.example;

import android.net.Uri;

import androidx.media3.common.C;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HexFormat;
import java.util.List;

import media.hls.CacheAwareDataSource;
import media.hls.CacheIndex;
import media.hls.HttpLoadErrorPolicy;
import media.hls.RouteCache;
import media.hls.RouteEntry;

/**
 * Reads the command line left to right, fetching each URL argument in turn through one shared
 * source and policy, then prints the process-wide cache counters summed over all fetches.
 */
public final class FetchMedia {
    public static void main(String[] args) throws IOException, NoSuchAlgorithmException {
        CacheAwareDataSource source = new CacheAwareDataSource(new DefaultDataSource.Factory());
        HttpLoadErrorPolicy policy = new HttpLoadErrorPolicy(3);
        long position = 0;
        // A length of -1 asks for everything from position to the end of the resource.
        long length = -1;
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--position")) {
                position = Long.parseLong(args[++i]);
            } else if (args[i].equals("--length")) {
                length = Long.parseLong(args[++i]);
            } else {
                fetch(source, policy, args[i], position, length);
                // The options are reset after each URL, so "--position 5 a b" fetches a from byte
                // 5 and b from byte 0.
                position = 0;
                length = -1;
            }
        }
        System.out.println("cache: " + CacheIndex.hitCount + " hits, " + CacheIndex.hitBytes + " bytes");
    }

    private static void fetch(CacheAwareDataSource source, HttpLoadErrorPolicy policy, String argument, long position, long length) throws IOException, NoSuchAlgorithmException {
        // The first comma-separated part is the URL itself and also the first route, so a plain
        // URL with no commas leaves RouteCache untouched.
        List<String> routes = Arrays.asList(argument.split(","));
        String url = routes.get(0);
        if (routes.size() > 1) {
            // RouteCache entries are read and replaced only while INSTANCE is held.
            synchronized (RouteCache.INSTANCE) {
                RouteEntry previous = (RouteEntry) RouteCache.entries.get(url);
                // Each put bumps the version of the entry it replaces, so a first put gets 1 and a
                // second gets 2.
                long version = previous != null ? previous.version + 1 : 1;
                // The entry expires 3,600,000 ms (one hour) from now and starts with the URL
                // itself as its preferred route.
                RouteCache.entries.put(url, new RouteEntry(routes, System.currentTimeMillis() + 3_600_000L, url, version));
            }
        }
        try {
            long opened = source.open(new DataSpec(Uri.parse(url), DataSpec.HTTP_METHOD_GET, null, Collections.emptyMap(), position, length, null));
            MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[8192];
            long total = 0;
            // Reads until -1 marks the end, hashing every chunk so the printed total and digest
            // cover the same bytes.
            for (int read; (read = source.read(buffer, 0, buffer.length)) != -1; total += read) {
                sha256.update(buffer, 0, read);
            }
            // getUri is printed because it can name the route that actually served the bytes
            // rather than url.
            System.out.println(url + ": open " + opened + ", read " + total + " bytes from " + source.getUri() + ", sha256 " + HexFormat.of().formatHex(sha256.digest()));
        } catch (IOException e) {
            // The failure is put to the policy as a first error only to print the delay it would
            // choose; a C.TIME_UNSET answer is printed by name because it means no retry.
            long delay = policy.getRetryDelayMsFor(new LoadErrorHandlingPolicy.LoadErrorInfo(e, 1));
            System.out.println(url + ": failed: " + e.getMessage() + "; retry delay: " + (delay == C.TIME_UNSET ? "C.TIME_UNSET" : delay + " ms"));
        } finally {
            // Closing in finally leaves the shared source ready for the next URL even after a
            // failure.
            source.close();
        }
    }
}
