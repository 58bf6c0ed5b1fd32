/*
 * An immutable snapshot of one thread pool's counters, which other code reads only through its
 * text form.
 */
package kd.bos.resource.balancer.monitor.metric;

/**
 * The figures of one thread pool at one moment.
 */
public class MonitorMetricInfo {

    private final String poolName;
    private final int activeCount;
    private final int poolSize;
    private final int maxPoolSize;
    private final int queueSize;
    private final long completedTaskCount;

    public MonitorMetricInfo(String poolName, int activeCount, int poolSize, int maxPoolSize, int queueSize, long completedTaskCount) {
        this.poolName = poolName;
        this.activeCount = activeCount;
        this.poolSize = poolSize;
        this.maxPoolSize = maxPoolSize;
        this.queueSize = queueSize;
        this.completedTaskCount = completedTaskCount;
    }

    @Override
    public String toString() {
        // The fields have no getters, so this text is how the figures leave the class. For
        // example, it reads "pool=p, active=2, size=4, max=8, queued=0, completed=15".
        return "pool=" + poolName + ", active=" + activeCount + ", size=" + poolSize + ", max=" + maxPoolSize
                + ", queued=" + queueSize + ", completed=" + completedTaskCount;
    }
}
