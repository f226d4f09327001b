// Replacement for the SmartFox 2X client's lag monitor: while running it has a ping sent every
// interval seconds and keeps the average of the last queueSize round-trip times, in ms.
package sfs2x.client.util;

import java.util.ArrayDeque;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class LagMonitor {
    private final Runnable pinger;
    private final int interval;
    private final int queueSize;
    private final ArrayDeque<Long> values = new ArrayDeque<Long>();
    private ScheduledExecutorService timer;
    private long lastPing = 0;

    /** pinger sends one ping; the client calls onPong with the time (System.nanoTime) it carried. */
    public LagMonitor(Runnable pinger, int intervalSeconds, int queueSize) {
        this.pinger = pinger;
        this.interval = Math.max(1, intervalSeconds);
        this.queueSize = Math.max(1, queueSize);
    }

    public synchronized void start() {
        if (timer != null) return;
        timer = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "SmartFox-LagMonitor");
            t.setDaemon(true);
            return t;
        });
        timer.scheduleAtFixedRate(pinger, 0, interval, TimeUnit.SECONDS);
    }

    public synchronized void stop() {
        if (timer != null) timer.shutdownNow();
        timer = null;
    }

    /** Records the round trip of a ping sent at sentNanos and returns the new average. */
    public synchronized int onPong(long sentNanos) {
        lastPing = Math.max(0, (System.nanoTime() - sentNanos) / 1000000L);
        values.addLast(lastPing);
        while (values.size() > queueSize) values.removeFirst();
        return getAveragePingTime();
    }

    public synchronized int getAveragePingTime() {
        if (values.isEmpty()) return 0;
        long sum = 0;
        for (long v : values) sum += v;
        return (int) (sum / values.size());
    }
}
