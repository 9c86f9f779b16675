/*
 * The routes known for each media URL, shared by the whole process: entries maps a media URL to
 * its RouteEntry, and every read or replacement is made while holding INSTANCE. The app puts the
 * routes; ResumableMediaSource reads them and records the preferred route.
 */
package media.hls;

import java.util.LinkedHashMap;

public final class RouteCache {
    public static final RouteCache INSTANCE = new RouteCache();
    public static final LinkedHashMap entries = new LinkedHashMap();

    private RouteCache() {
    }
}
