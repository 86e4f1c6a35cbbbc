import cc.concurrent.kid.GroupedStatistics;
import cc.concurrent.kid.Kid;

/**
 * Records a few costs on two tags into 1 s slices and prints the slices, newest first, and the
 * snapshot. The records may straddle a slice boundary, so printing only the latest slice could
 * show an empty table.
 */
public class KidExample {

    public static void main(String[] args) throws InterruptedException {
        Kid kid = Kid.newKid(1024, 1, 64, 60).setPoints(10, 50).setPoints("db.query", 5, 20).start();
        for (long cost : new long[] { 3, 8, 12, 45, 70 }) {
            kid.record("http.get", cost);
        }
        for (long cost : new long[] { 2, 4, 6, 30 }) {
            kid.record("db.query", cost);
        }
        // Lets the dispatcher take every record before stop() closes the slice in progress.
        while (kid.snapshot().getQueueSize() > 0) {
            Thread.sleep(10);
        }
        kid.stop();
        for (GroupedStatistics slice : kid.getAllGroupedStatistics()) {
            System.out.print(slice);
        }
        System.out.println("snapshot " + kid.snapshot());
    }

}
