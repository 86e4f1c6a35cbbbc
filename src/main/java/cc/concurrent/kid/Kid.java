/*
 * Aggregates latency samples, each a tag and a cost, into fixed time slices on a background
 * thread. record only enqueues a sample, without blocking, into a bounded queue. The dispatcher
 * thread drains that queue into a GroupedStatistics for the current slice and stores each finished
 * slice in a ring buffer. Callers read the latest or all stored slices from that buffer. start and
 * stop hold a lock and move through the NEW, START, STOP and FAIL states. Optional bucket
 * boundaries, global or per tag, decide which ranges each tag's Statistics counts.
 */
package cc.concurrent.kid;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

public class Kid {

    private static final int DEFAULT_QUEUE_SIZE = 1024;

    private static final int DEFAULT_TIME_SLICE = 10;

    private static final int DEFAULT_DRAIN_TO_SIZE = 64;

    /**
     * 86400 seconds in a day divided by 10-second slices gives 8640 slots, which is one day of
     * history.
     */
    private static final int DEFAULT_RING_BUFFER_SIZE = (int) (TimeUnit.DAYS.toSeconds(1) / DEFAULT_TIME_SLICE);

    private final ArrayBlockingQueue<Record> workQueue;

    private final long milliTimeSlice;

    private final int drainToSize;

    private final RingBuffer<GroupedStatistics> ringBuffer;

    private Thread thread;

    private final ReentrantLock lock = new ReentrantLock();

    private volatile State state = State.NEW;

    private final ThreadFactory threadFactory = new DefaultThreadFactory();

    private final AtomicInteger discardNum = new AtomicInteger(0);

    /**
     * Global bucket boundaries, always starting with 0; while null, tags without their own
     * boundaries get no ranges.
     */
    private volatile int[] points;

    /**
     * Per-tag boundaries, which take precedence over the global ones in getPoints.
     */
    private final ConcurrentHashMap<String, int[]> tagPointsMap = new ConcurrentHashMap<>();

    private Kid(int queueSize, int timeSlice, int drainToSize, int ringBufferSize) {
        this.workQueue = new ArrayBlockingQueue<>(queueSize);
        this.milliTimeSlice = TimeUnit.SECONDS.toMillis(timeSlice);
        this.drainToSize = drainToSize;
        this.ringBuffer = new RingBuffer<>(ringBufferSize, true);
    }

    public static Kid newKid(int queueSize, int timeSlice, int drainToSize, int ringBufferSize) {
        return new Kid(queueSize, timeSlice, drainToSize, ringBufferSize);
    }

    public static Kid newKid() {
        return newKid(DEFAULT_QUEUE_SIZE, DEFAULT_TIME_SLICE, DEFAULT_DRAIN_TO_SIZE, DEFAULT_RING_BUFFER_SIZE);
    }

    /**
     * Boundaries must be strictly increasing and positive. For example, setPoints(10, 50, 100)
     * stores {0,10,50,100}, which yields the ranges (0,10], (10,50], (50,100] and (100,∞].
     */
    public Kid setPoints(int first, int... args) {
        if (first <= 0) {
            throw new IllegalArgumentException("point must larger than 0");
        }
        // The leading 0 becomes the open lower bound of the first range.
        int[] newPoints = concat(new int[] { 0, first }, args);
        for (int i = 0; i < newPoints.length-1; i++) {
            if (newPoints[i] >= newPoints[i+1]) {
                throw new IllegalArgumentException("right point must larger than left point");
            }
        }
        points = newPoints;
        return this;
    }

    /**
     * Validates the same rules as the global form, plus a non-blank tag, and replaces any earlier
     * boundaries for that tag.
     */
    public Kid setPoints(String tag, int first, int... args) {
        if (tag == null || tag.trim().isEmpty()) {
            throw new IllegalArgumentException();
        }
        if (first <= 0) {
            throw new IllegalArgumentException("point must larger than 0");
        }
        int[] newPoints = concat(new int[] { 0, first }, args);
        for (int i = 0; i < newPoints.length-1; i++) {
            if (newPoints[i] >= newPoints[i+1]) {
                throw new IllegalArgumentException("right point must larger than left point");
            }
        }
        tagPointsMap.put(tag, newPoints);
        return this;
    }

    /**
     * Allowed from NEW or STOP, so a stopped Kid can be started again. A Kid in FAIL can never
     * start again.
     */
    public Kid start() {
        lock.lock();
        try {
            if (state == State.START || state == State.FAIL) {
                throw new IllegalStateException("state need NEW or STOP but " + state);
            }
            // A restart discards queued samples, stored slices and the discard counter from the
            // previous run.
            workQueue.clear();
            ringBuffer.clear();
            discardNum.set(0);
            thread = threadFactory.newThread(new Dispatcher());
            thread.start();
            state = State.START;
            return this;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Only valid while started. Returns after the dispatcher thread has finished its last, partial
     * slice.
     */
    public boolean stop() {
        lock.lock();
        try {
            if (state != State.START) {
                throw new IllegalStateException("state need START but " + state);
            }
            state = State.STOP;
            // The interrupt ends the dispatcher's polling loop; join then waits for that thread to
            // exit.
            thread.interrupt();
            thread.join();
            thread = null;
            return true;
        } catch (InterruptedException e) {
            state = State.FAIL;
            return false;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Returns false when the Kid is not started or when the queue is full; a full queue also
     * counts as one discarded sample.
     */
    public boolean record(String tag, long cost) {
        if (tag == null || tag.trim().isEmpty()) {
            throw new IllegalArgumentException("tag is null or empty");
        }
        if (state != State.START) {
            return false;
        }
        // Costs of 0 or less become 1, so they land in the first range (0, first] instead of in no
        // range at all.
        cost = Math.max(cost, 1);
        Record record = new Record(tag, cost);
        // offer never blocks the caller.
        boolean offered = workQueue.offer(record);
        if (!offered) {
            discardNum.incrementAndGet();
        }
        return offered;
    }

    public GroupedStatistics getLatestGroupedStatistics() {
        return ringBuffer.get();
    }

    public List<GroupedStatistics> getAllGroupedStatistics() {
        return ringBuffer.getAll();
    }

    public Snapshot snapshot() {
        return new Snapshot(workQueue.size(), discardNum.get());
    }

    /**
     * Runs on the dispatcher thread and collects samples until the end of the current aligned
     * slice, or until the thread is interrupted.
     */
    private GroupedStatistics groupStatistics() {
        long currentMillis = System.currentTimeMillis();
        // With a 10000 ms slice and currentMillis 12345, this gives 12345/10000*10000 + 10000 =
        // 20000, so the slice covers 10000 to 20000.
        long endMillis = currentMillis / milliTimeSlice * milliTimeSlice + milliTimeSlice;
        GroupedStatistics gs = new GroupedStatistics(endMillis - milliTimeSlice, endMillis);

        List<Record> records = new LinkedList<>();
        while (isNotInterrupted() && endMillis - currentMillis > 0) {
            // Takes up to drainToSize samples in one batch, without waiting.
            workQueue.drainTo(records, drainToSize);
            if (!records.isEmpty()) {
                for (Record record : records) {
                    gs.record(record.getTag(), record.getCost(), getPoints(record.getTag()));
                }
                records.clear();
            } else {
                try {
                    currentMillis = System.currentTimeMillis();
                    long milliTimeout = endMillis - currentMillis;
                    if (milliTimeout > 0) {
                        // When the queue is empty, this waits at most until the slice ends, so a
                        // quiet period still ends the slice on time.
                        Record record = workQueue.poll(milliTimeout, TimeUnit.MILLISECONDS);
                        if (record != null) {
                            gs.record(record.getTag(), record.getCost(), getPoints(record.getTag()));
                        }
                    }
                } catch (InterruptedException e) {
                    // Restoring the interrupt flag makes both this loop and the Dispatcher loop
                    // exit.
                    Thread.currentThread().interrupt();
                }
            }
            currentMillis = System.currentTimeMillis();
        }
        return gs;
    }

    /**
     * The tag's own boundaries win over the global ones; the result is null if neither is set.
     */
    private int[] getPoints(String tag) {
        int[] tagPoints = tagPointsMap.get(tag);
        return tagPoints != null ? tagPoints : points;
    }

    private boolean isNotInterrupted() {
        return !Thread.currentThread().isInterrupted();
    }

    private static int[] concat(int[]... arrays) {
        int length = 0;
        for (int[] array : arrays) {
            length += array.length;
        }
        int[] result = new int[length];
        int pos = 0;
        for (int[] array : arrays) {
            System.arraycopy(array, 0, result, pos, array.length);
            pos += array.length;
        }
        return result;
    }

    private static final class Record {

        private final String tag;

        private final long cost;

        public Record(String tag, long cost) {
            this.tag = tag;
            this.cost = cost;
        }

        public String getTag() {
            return tag;
        }

        public long getCost() {
            return cost;
        }

    }

    /**
     * Creates non-daemon threads at normal priority, so a started Kid keeps the JVM alive until
     * stop.
     */
    static class DefaultThreadFactory implements ThreadFactory {

        static final AtomicInteger threadNumber = new AtomicInteger(1);
        final ThreadGroup group;
        final String threadName;

        DefaultThreadFactory() {
            SecurityManager s = System.getSecurityManager();
            group = (s != null) ? s.getThreadGroup() : Thread.currentThread().getThreadGroup();
            // The counter is shared across all factories, and each Kid builds its own factory, so
            // successive Kid instances name their threads kid-1, kid-2 and so on.
            threadName = "kid-" + threadNumber.getAndIncrement();
        }

        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(group, r, threadName, 0);
            if (t.isDaemon()) {
                t.setDaemon(false);
            }
            if (t.getPriority() != Thread.NORM_PRIORITY) {
                t.setPriority(Thread.NORM_PRIORITY);
            }
            return t;
        }

    }

    /**
     * Loops one slice after another until its thread is interrupted.
     */
    private final class Dispatcher implements Runnable {

        @Override
        public void run() {
            while (isNotInterrupted()) {
                GroupedStatistics gs = groupStatistics();
                // The slice that was cut short by stop is still stored before the loop exits.
                ringBuffer.add(gs);
            }
        }

    }

    enum State {NEW, START, STOP, FAIL}

}
