/*
 * Takes a snapshot of every thread pool that ThreadPools knows about, for the resource balancer's
 * monitoring.
 */
package kd.bos.resource.balancer.allocator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import kd.bos.resource.balancer.monitor.metric.MonitorMetricInfo;
import kd.bos.threads.ThreadPools;

public class ResourceBalanceController {

    /**
     * The present figures of each of ThreadPools' pools.
     */
    public static List<MonitorMetricInfo> getMonitorMetricInfo() {
        List<MonitorMetricInfo> metrics = new ArrayList<>();
        // The list is built fresh on each call, so pools added to ThreadPools later show up on the
        // next call.
        for (Map.Entry<String, ThreadPoolExecutor> pool : ThreadPools.getPools().entrySet()) {
            ThreadPoolExecutor executor = pool.getValue();
            // Each figure is read separately while the pool keeps running, so the figures in one
            // entry are not taken at one instant and need not agree exactly.
            metrics.add(new MonitorMetricInfo(pool.getKey(), executor.getActiveCount(), executor.getPoolSize(),
                    executor.getMaximumPoolSize(), executor.getQueue().size(), executor.getCompletedTaskCount()));
        }
        return metrics;
    }
}
