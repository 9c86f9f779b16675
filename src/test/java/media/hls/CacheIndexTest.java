/*
 * Exercises CacheIndex through RangeState: spans written back to back are read as one, a read
 * stops at the first uncached byte, and release(true) drops the URLs cached first until the cache
 * fits its budget.
 */
package media.hls;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class CacheIndexTest {
    @Test
    public void spansWrittenBackToBackAreReadAsOne() {
        // Bytes 1, 2, 3 go to offsets 10-12, then 4, 5 to 13-14, so a read at 11 crosses the join
        // and a read at 15 finds nothing.
        RangeState range = new RangeState("cache://joined", 10, 100, "\"e\"");
        range.append(new byte[] {1, 2, 3}, 0, 3);
        range.append(new byte[] {9, 4, 5}, 1, 2);
        assertArrayEquals(new byte[] {2, 3, 4}, CacheIndex.read("cache://joined", 11, 3, false));
        assertArrayEquals(new byte[] {4, 5}, CacheIndex.read("cache://joined", 13, 10, false));
        assertNull(CacheIndex.read("cache://joined", 15, 1, false));
        assertEquals(100, CacheIndex.lookup("cache://joined").length);
    }

    @Test
    public void releaseTrimsOldestUrlsUnderTheBudget() {
        // Two such spans total BUDGET + 2 bytes, over budget, while dropping the older one leaves
        // BUDGET / 2 + 1, so the newer URL stays.
        byte[] half = new byte[(int) (CacheIndex.BUDGET / 2) + 1];
        new RangeState("cache://old", 0, half.length, null).append(half, 0, half.length);
        new RangeState("cache://new", 0, half.length, null).append(half, 0, half.length);
        CacheIndex.release(true);
        assertNull(CacheIndex.lookup("cache://old"));
        assertNotNull(CacheIndex.lookup("cache://new"));
        // The cache is static, so the test removes what it added.
        CacheIndex.invalidate("cache://new");
    }
}
