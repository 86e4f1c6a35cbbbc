/*
 * A counting bucket with an open lower bound and a closed upper bound. Statistics increments its
 * count for each cost that falls inside.
 */
package cc.concurrent.kid;

public class Range {

    private long leftOpen;

    private long rightClose;

    private int count;

    public Range(long leftOpen, long rightClose) {
        this.leftOpen = leftOpen;
        this.rightClose = rightClose;
    }

    /**
     * For the range (10,50], the value 10 is excluded and 50 is included.
     */
    boolean contains(long value) {
        return (value > leftOpen && value <= rightClose);
    }

    void incCount() {
        count++;
    }

    public long getLeftOpen() {
        return leftOpen;
    }

    public long getRightClose() {
        return rightClose;
    }

    public int getCount() {
        return count;
    }

    @Override
    public String toString() {
        // Long.MAX_VALUE marks the unbounded last range and is shown as ∞, for example
        // "(100,∞]:2".
        String strRightClose = (rightClose == Long.MAX_VALUE) ? "\u221e" : String.valueOf(rightClose);
        return "(" + leftOpen + "," + strRightClose + "]" + ":" + count;
    }

}
