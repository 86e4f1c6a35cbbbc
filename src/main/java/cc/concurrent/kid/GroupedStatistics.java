/*
 * Collects the latency statistics of one time slice, grouped by tag, and renders them as a
 * fixed-width text table. Kid creates one instance per slice with its begin and end times, and its
 * dispatcher thread feeds every recorded cost through record. Each tag gets its own Statistics,
 * created on the first cost seen for that tag in the slice. Readers get the per-tag results as a
 * read-only sorted view or as the formatted report from toString.
 */
package cc.concurrent.kid;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.annotation.Nullable;

public class GroupedStatistics {

    /**
     * A TreeMap keyed by tag makes both the getter view and the report rows come out in tag order.
     */
    private final SortedMap<String, Statistics> statisticsByTag = new TreeMap<>();

    /**
     * Epoch milliseconds of the slice bounds, as computed by Kid from its slice length.
     */
    private final long beginTime;

    private final long endTime;

    GroupedStatistics(long beginTime, long endTime) {
        this.beginTime = beginTime;
        this.endTime = endTime;
    }

    /**
     * The bucket boundaries are only used when a tag is first seen, so a tag keeps the boundaries
     * it started with for the rest of this slice; null points give that tag no ranges.
     */
    void record(String tag, long cost, @Nullable int[] points) {
        Statistics stats = statisticsByTag.get(tag);
        if (stats == null) {
            statisticsByTag.put(tag, stats = new Statistics(points));
        }
        stats.addCost(cost);
    }

    public SortedMap<String, Statistics> getStatisticsByTag() {
        // Returns a read-only view backed by the live map, so entries added later through record
        // show up in it.
        return Collections.unmodifiableSortedMap(statisticsByTag);
    }

    public long getBeginTime() {
        return beginTime;
    }

    public long getEndTime() {
        return endTime;
    }

    @Override
    public String toString() {
        StringBuilder retVal = new StringBuilder();
        // The header shows both slice bounds in the JVM's default time zone, followed by the
        // column titles padded to the same widths as the data rows.
        retVal.append("Performance Statistics  [").append(format(beginTime)).append("] - [")
                .append(format(endTime)).append("]").append(NEWLINE);
        retVal.append(String.format("%-24s%-12s%-12s%-12s%-12s%-12s%-12s%n", "tag", "avg", "min", "max", "std dev",
                "count", "detail"));
        for (Map.Entry<String, Statistics> tagWithStatistics : statisticsByTag.entrySet()) {
            String tag = tagWithStatistics.getKey();
            Statistics statistics = tagWithStatistics.getValue();
            retVal.append(String.format("%-24s%-12.1f%-12d%-12d%-12.1f%-12d%-12s%n", tag,
                    statistics.getMean(),
                    statistics.getMin(),
                    statistics.getMax(),
                    statistics.getStandardDeviation(),
                    statistics.getCount(),
                    join(statistics.getRanges())));
        }
        return retVal.toString();
    }

    private static final String NEWLINE = System.getProperty("line.separator");

    /**
     * Returns "-" when a tag has no ranges; otherwise it joins the Range texts with ", ", for
     * example "(0,10]:3, (10,∞]:1".
     */
    private String join(List<Range> ranges) {
        if (ranges.isEmpty()) {
            return "-";
        }
        StringBuffer sb = new StringBuffer();
        sb.append(ranges.get(0));
        if (ranges.size() > 1) {
            for (int i = 1; i < ranges.size(); i++) {
                sb.append(", ").append(ranges.get(i));
            }
        }
        return sb.toString();
    }

    /**
     * A new SimpleDateFormat is created on each call rather than shared between calls.
     */
    private String format(long time) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return format.format(new Date(time));
    }

}
