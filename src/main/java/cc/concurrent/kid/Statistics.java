/*
 * Accumulates one tag's costs within a slice: count, min, max, a running mean and variance, and
 * counts per bucket range. It updates each value in constant space per sample instead of storing
 * the samples.
 */
package cc.concurrent.kid;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

public class Statistics {

    private final List<Range> ranges = new ArrayList<>();

    private double mean;

    /**
     * The running sum of squared deviations from the mean, from which the standard deviation is
     * derived.
     */
    private double runningQ;

    private long max;

    private long min;

    private int count;

    /**
     * With fewer than two points there are no ranges. Otherwise consecutive points form ranges,
     * plus a final range that is unbounded at the top.
     */
    public Statistics(@Nullable int[] points) {
        if (points == null || points.length < 2) {
            return;
        }
        for (int i = 0; i < points.length-1; i++) {
            ranges.add(new Range(points[i], points[i+1]));
        }
        ranges.add(new Range(points[points.length-1], Long.MAX_VALUE));
    }

    void addCost(long cost) {
        count += 1;
        double diffFromMean = cost - mean;
        mean = mean + diffFromMean / count;
        // For costs 2 and then 4: the first gives mean 2 and runningQ 0; the second has diff 2, so
        // mean becomes 3 and runningQ becomes 1*4/2 = 2.
        runningQ += (count - 1) * Math.pow(diffFromMean, 2) / count;
        if (count == 1) {
            min = cost;
            max = cost;
        } else {
            if (cost < min) {
                min = cost;
            }
            if (cost > max) {
                max = cost;
            }
        }

        // The ranges are contiguous and do not overlap, so at most one of them matches a cost.
        for (Range range : ranges) {
            if (range.contains(cost)) {
                range.incCount();
            }
        }
    }

    public double getMean() {
        return mean;
    }

    /**
     * This is the population standard deviation; for costs 2 and 4 it is sqrt(2/2) = 1, and with
     * no samples it is NaN.
     */
    public double getStandardDeviation() {
        return Math.sqrt(runningQ / count);
    }

    public long getMax() {
        return max;
    }

    public long getMin() {
        return min;
    }

    public int getCount() {
        return count;
    }

    public List<Range> getRanges() {
        return Collections.unmodifiableList(ranges);
    }

    @Override
    public String toString() {
        return "{mean=" + getMean()
                + ", stddev=" + getStandardDeviation()
                + ", min=" + getMin()
                + ", max=" + getMax()
                + ", count=" + getCount()
                + ", ranges=" + getRanges() + "}";
    }

}
