/*
 * Tests Kid end to end: each test records costs, waits in stopWhenDrained until the snapshot queue
 * is empty, stops, and then reads the slices from getAllGroupedStatistics. Because a slice
 * boundary can fall anywhere, the helpers total and rangeCounts fold one tag's Statistics over
 * every slice before comparing. Other tests check point validation, the GroupedStatistics text
 * layout, counting of refused records, and the start/stop lifecycle, including a restart.
 */
package cc.concurrent.kid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.FutureTask;

import org.junit.Test;

/**
 * Slices are whole seconds on the wall clock, so the tests read totals over all slices and never
 * assume where a boundary falls.
 */
public class KidTest {

    @Test
    public void recordsFromSeveralThreadsAndReadsStatistics() throws Exception {
        Kid kid = Kid.newKid(1024, 1, 64, 16).start();
        Runnable costs = () -> {
            for (long cost : new long[] { 0, 2, 4, 6 }) {
                assertTrue(kid.record("a", cost));
            }
        };
        // The other thread runs through a FutureTask so that get() rethrows its failed assertion.
        FutureTask<Void> other = new FutureTask<>(costs, null);
        new Thread(other).start();
        // The main thread records the same costs while the other thread runs, so tag "a" gets
        // eight records from two threads.
        costs.run();
        // Waits for the other thread before "b" is recorded and the queue is drained, so all eight
        // "a" records count.
        other.get();
        kid.record("b", 7);
        stopWhenDrained(kid);

        // Per thread 1 (0 counts as 1), 2, 4, 6: mean 3.25, population variance 14.25 - 3.25^2.
        assertArrayEquals(new double[] { 8, 3.25, 1, 6, Math.sqrt(14.25 - 3.25 * 3.25) }, total(kid, "a"), 1e-9);
        // A single record of 7 gives mean, min and max of 7 and a standard deviation of 0.
        assertArrayEquals(new double[] { 1, 7, 7, 7, 0 }, total(kid, "b"), 1e-9);
        List<GroupedStatistics> all = kid.getAllGroupedStatistics();
        // The list is newest first: its head is the latest slice, and begin times must fall
        // strictly from one entry to the next.
        assertSame(kid.getLatestGroupedStatistics(), all.get(0));
        for (int i = 1; i < all.size(); i++) {
            assertTrue(all.get(i - 1).getBeginTime() > all.get(i).getBeginTime());
        }
    }

    @Test
    public void countsCostsIntoGlobalAndPerTagRanges() throws Exception {
        Kid kid = Kid.newKid(1024, 1, 64, 16).setPoints(10, 50).setPoints("b", 5).start();
        for (long cost : new long[] { 1, 10, 11, 50, 51, 1000 }) {
            kid.record("a", cost);
        }
        for (long cost : new long[] { 5, 6, 7 }) {
            kid.record("b", cost);
        }
        stopWhenDrained(kid);

        // Points 10 and 50 give three ranges with inclusive upper bounds: 1 and 10 land in the
        // first, 11 and 50 in the second, and 51 and 1000 in the last.
        assertArrayEquals(new int[] { 2, 2, 2 }, rangeCounts(kid, "a"));
        // The tag's own points replace the global ones: 5 fills the first range, and 6 and 7 fill
        // the open range above it.
        assertArrayEquals(new int[] { 1, 2 }, rangeCounts(kid, "b"));
    }

    @Test
    public void refusesBadPoints() {
        Kid kid = Kid.newKid();
        // Refused points: a zero, a repeated value, a blank tag, a negative value and a descending
        // pair.
        assertThrows(IllegalArgumentException.class, () -> kid.setPoints(0));
        assertThrows(IllegalArgumentException.class, () -> kid.setPoints(10, 20, 20));
        assertThrows(IllegalArgumentException.class, () -> kid.setPoints(" ", 5));
        assertThrows(IllegalArgumentException.class, () -> kid.setPoints("b", -1));
        assertThrows(IllegalArgumentException.class, () -> kid.setPoints("b", 5, 3));
    }

    @Test
    public void printsOneRowPerTagInOrder() {
        GroupedStatistics gs = new GroupedStatistics(0, 1000);
        // Points 0, 5 and 10 print as the detail column shown below, and null points print "-".
        gs.record("b", 7, new int[] { 0, 5, 10 });
        gs.record("a", 2, null);
        gs.record("a", 4, null);

        String[] lines = gs.toString().split(System.getProperty("line.separator"));
        // One title line, one header line and one row per tag, with "a" first even though "b" was
        // recorded first.
        assertEquals(4, lines.length);
        assertTrue(lines[0].startsWith("Performance Statistics  ["));
        assertEquals("tag                     avg         min         max         std dev     count       detail      ",
                lines[1]);
        // Costs 2 and 4 give a mean of 3.0 and a population standard deviation of 1.0.
        assertEquals("a                       3.0         2           4           1.0         2           -           ",
                lines[2]);
        assertEquals("b                       7.0         7           7           0.0         1           "
                + "(0,5]:0, (5,10]:1, (10,\u221e]:0", lines[3]);
    }

    @Test
    public void snapshotCountsDroppedRecordsUntilRestart() throws Exception {
        Kid kid = Kid.newKid(1, 1, 64, 16).start();
        int accepted = 0;
        for (int i = 0; i < 2000; i++) {
            if (kid.record("a", 1)) {
                accepted++;
            }
        }
        kid.stop();
        Snapshot snapshot = kid.snapshot();
        assertEquals(2000 - accepted, snapshot.getDiscardNum());
        assertTrue(snapshot.getDiscardNum() > 0);
        // Each accepted record has either reached a slice or was still queued when stop() ran.
        assertEquals(accepted, (int) total(kid, "a")[0] + snapshot.getQueueSize());

        // A restart sets both the discard count and the queue size back to zero.
        kid.start();
        assertEquals(0, kid.snapshot().getDiscardNum());
        assertEquals(0, kid.snapshot().getQueueSize());
        kid.stop();
    }

    @Test
    public void followsLifecycle() throws Exception {
        // A slice of Integer.MAX_VALUE seconds ends in 2038, so only stop() closes it here.
        Kid kid = Kid.newKid(1024, Integer.MAX_VALUE, 64, 16);
        // Before start(), record returns false, but a blank tag still throws.
        assertFalse(kid.record("a", 1));
        assertThrows(IllegalArgumentException.class, () -> kid.record(" ", 1));
        assertThrows(IllegalStateException.class, kid::stop);

        kid.start();
        assertThrows(IllegalStateException.class, kid::start);
        assertTrue(kid.record("a", 3));
        stopWhenDrained(kid);
        assertFalse(kid.record("a", 1));
        assertThrows(IllegalStateException.class, kid::stop);
        assertEquals(1, kid.getAllGroupedStatistics().size());
        assertEquals(3, kid.getLatestGroupedStatistics().getStatisticsByTag().get("a").getMax());

        kid.start();
        // A restart drops the slices kept from the previous run.
        assertNull(kid.getLatestGroupedStatistics());
        kid.record("b", 1);
        stopWhenDrained(kid);
        assertEquals(1, kid.getAllGroupedStatistics().size());
        assertEquals("[b]", kid.getLatestGroupedStatistics().getStatisticsByTag().keySet().toString());
    }

    private static void stopWhenDrained(Kid kid) throws InterruptedException {
        while (kid.snapshot().getQueueSize() > 0) {
            Thread.sleep(1);
        }
        // Stopping only after the queue is empty keeps every accepted record in the slices that
        // are read afterwards.
        kid.stop();
    }

    /** One tag pooled over all slices: count, mean, min, max and population std dev. */
    private static double[] total(Kid kid, String tag) {
        double count = 0, sum = 0, squares = 0, min = Double.MAX_VALUE, max = 0;
        for (GroupedStatistics gs : kid.getAllGroupedStatistics()) {
            Statistics s = gs.getStatisticsByTag().get(tag);
            if (s != null) {
                count += s.getCount();
                sum += s.getCount() * s.getMean();
                // count × (std dev² + mean²) is that slice's sum of squared costs, because
                // population variance equals the mean of the squares minus the squared mean.
                squares += s.getCount() * (Math.pow(s.getStandardDeviation(), 2) + Math.pow(s.getMean(), 2));
                min = Math.min(min, s.getMin());
                max = Math.max(max, s.getMax());
            }
        }
        double mean = sum / count;
        return new double[] { count, mean, min, max, Math.sqrt(squares / count - mean * mean) };
    }

    private static int[] rangeCounts(Kid kid, String tag) {
        int[] counts = null;
        for (GroupedStatistics gs : kid.getAllGroupedStatistics()) {
            Statistics s = gs.getStatisticsByTag().get(tag);
            if (s != null) {
                // The array is sized from the first slice that holds the tag, so each slice must
                // have the same number of ranges.
                counts = counts == null ? new int[s.getRanges().size()] : counts;
                for (int i = 0; i < counts.length; i++) {
                    counts[i] += s.getRanges().get(i).getCount();
                }
            }
        }
        // Stays null when no slice holds the tag.
        return counts;
    }

}
