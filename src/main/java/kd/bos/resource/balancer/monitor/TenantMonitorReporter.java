/*
 * Samples thread-pool metrics on a timer and passes them to the governance storage reporter
 * through a bounded in-memory queue. start schedules report on a single-thread scheduled executor.
 * The first time it does so, it also launches a daemon consumer thread that drains the queue. stop
 * cancels only the schedule, so the consumer thread keeps running and a later start reuses it.
 */
package kd.bos.resource.balancer.monitor;

import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.govern.ExtensionGovernPoJo;
import kd.bos.govern.GovernDataType;
import kd.bos.govern.StorageReporterFactory;
import kd.bos.resource.balancer.Configs;
import kd.bos.resource.balancer.allocator.ResourceBalanceController;
import kd.bos.resource.balancer.monitor.metric.MonitorMetricInfo;
import kd.bos.resource.balancer.monitor.metric.ThreadPoolMetricPojo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TenantMonitorReporter {

	private static final Logger LOG = LoggerFactory.getLogger(TenantMonitorReporter.class);

	/**
	 * Holds at most 10000 metrics; report uses offer, which drops a metric rather than blocking
	 * when the queue is full.
	 */
	private ArrayBlockingQueue<ExtensionGovernPoJo> metrics = new ArrayBlockingQueue<>(10000);

	private final ScheduledExecutorService executor;

	private ScheduledFuture<?> scheduledFuture;

	/**
	 * The one consumer thread, started by the first start() that schedules reports.
	 */
	private Thread reportThread;

	private static final String REPORTER_THREAD_NAME = "tenantresource-report";

	private static final String SCHEDULED_EXECUTOR_NAME = "tenantresource-scheduled-thread";

	private TenantMonitorReporter() {
		this.executor = createDefaultExecutor();
	}

	private static class TenantMonitorReporterHolder {
		private static final TenantMonitorReporter INSTANCE = new TenantMonitorReporter();
	}

	public static TenantMonitorReporter getInstance() {
		return TenantMonitorReporterHolder.INSTANCE;
	}

	private void init() {
		reportThread = new Thread(() -> {
			while (true) {
				try {
					for (; ; ) {
						// The 9-second timeout only bounds each wait; a null result just loops
						// again.
						ExtensionGovernPoJo poll = this.metrics.poll(9000, TimeUnit.MILLISECONDS);
						if (poll != null) {
							StorageReporterFactory.getStorageReporter(GovernDataType.THREAD_POOL_METRIC).reporter(poll);
						}
					}
				} catch (Exception e) {
					// Any exception from polling or reporting, including an interrupt, ends the
					// inner loop. After a 3-second pause the outer loop restarts it, so the thread
					// does not exit by itself.
					try {
						TimeUnit.SECONDS.sleep(3);
					} catch (Exception ignored) {
					}
				}
			}
		}, REPORTER_THREAD_NAME);
		reportThread.setDaemon(true);
		reportThread.start();
	}

	public void report() {
		List<MonitorMetricInfo> metricsList = ResourceBalanceController.getMonitorMetricInfo();
		if (metricsList == null || metricsList.isEmpty()) {
			return;
		}
		long timestamp = System.currentTimeMillis();

		metricsList.forEach(monitorMetricInfo -> {
			this.metrics.offer(new ThreadPoolMetricPojo(timestamp, monitorMetricInfo));
		});


    }

	public synchronized void start(long period, TimeUnit unit) {
		// Does nothing when metrics reporting is disabled or a schedule is already active, so
		// repeated calls add no second schedule.
		if (Configs.isMetricsReporterEnable() && this.scheduledFuture == null) {
			if (this.reportThread == null) {
				init();
			}
			// The first report comes after one period. Catching Throwable matters because
			// scheduleWithFixedDelay would cancel all later runs after one uncaught failure.
			this.scheduledFuture = this.executor.scheduleWithFixedDelay(() -> {
				try {
					this.report();
				} catch (Throwable ex) {
					LOG.error("Exception thrown from {}#report. Exception was suppressed.",
							this.getClass().getSimpleName(), ex);
				}
			}, period, period, unit);
			LOG.info("TenantMonitorReporter start.");
		}
	}

	public synchronized void stop() {
		if (this.scheduledFuture != null) {
			// false lets a report already in progress finish; metrics already queued are still
			// drained by the consumer thread.
			this.scheduledFuture.cancel(false);
			this.scheduledFuture = null;
			LOG.warn("TenantMonitorReporter was stop!.");
		}
	}

	private static ScheduledExecutorService createDefaultExecutor() {
		ThreadFactory factory = new ThreadFactory() {
			private AtomicInteger atomicInteger = new AtomicInteger(0);

			@Override
			public Thread newThread(Runnable r) {
				return new Thread(r, SCHEDULED_EXECUTOR_NAME + "-" + atomicInteger.incrementAndGet());
			}
		};
		return Executors.newSingleThreadScheduledExecutor(factory);
	}
}
