/*
 * Pairs a pool snapshot with the moment it was taken, as an entry the govern extension can carry.
 */
package kd.bos.resource.balancer.monitor.metric;

import kd.bos.govern.ExtensionGovernPoJo;

public class ThreadPoolMetricPojo implements ExtensionGovernPoJo {

    private final long timestamp;
    private final MonitorMetricInfo metric;

    public ThreadPoolMetricPojo(long timestamp, MonitorMetricInfo metric) {
        this.timestamp = timestamp;
        this.metric = metric;
    }

    @Override
    public String toString() {
        // The timestamp comes first, followed by the snapshot's own text.
        return "time=" + timestamp + ", " + metric;
    }
}
