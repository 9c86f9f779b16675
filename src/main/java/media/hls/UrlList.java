/*
 * Read-only list of route strings that carries the version of the RouteCache entry it was built
 * from, which recordBytes compares before updating that entry. Lookups by anything other than a
 * String return false or -1 before reaching the superclass.
 */
package media.hls;

import java.util.List;

import kotlin.collections.AbstractList;

public final class UrlList extends AbstractList {
    public final List urls;
    public final long version;

    @Override
    public final boolean contains(Object obj) {
        if (!(obj instanceof String)) {
            return false;
        }
        return super.contains(obj);
    }

    @Override
    public final int getSize() {
        return urls.size();
    }

    @Override
    public final Object get(int i) {
        return urls.get(i);
    }

    @Override
    public final int indexOf(Object obj) {
        if (!(obj instanceof String)) {
            return -1;
        }
        return super.indexOf(obj);
    }

    @Override
    public final int lastIndexOf(Object obj) {
        if (!(obj instanceof String)) {
            return -1;
        }
        return super.lastIndexOf(obj);
    }

    public UrlList(List list, long version) {
        this.urls = list;
        this.version = version;
    }
}
