/*
 * An immutable pair of queue length and discard count; the two values are read separately, one
 * after the other, when Kid builds it.
 */
package cc.concurrent.kid;

public class Snapshot {

    private final int queueSize;

    private final int discardNum;

    public Snapshot(int queueSize, int discardNum) {
        this.queueSize = queueSize;
        this.discardNum = discardNum;
    }

    public int getQueueSize() {
        return queueSize;
    }

    public int getDiscardNum() {
        return discardNum;
    }

    @Override
    public String toString() {
        return "{queueSize=" + queueSize + ", discardNum=" + discardNum + "}";
    }

}
