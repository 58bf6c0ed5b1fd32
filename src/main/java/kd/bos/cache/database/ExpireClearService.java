/*
 * Runs a background cleanup that deletes expired cache entries through SqlExecutor and then
 * SessionLessExecutor. One shared single-thread scheduler, with a daemon thread so it never keeps
 * the JVM alive, runs the task about once a second. Each call to start logs its caller's stack and
 * schedules one more task on the same thread.
 */
package kd.bos.cache.database;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.thread.ThreadTruck;

class ExpireClearService {

	private static final Log log = LogFactory.getLog(ExpireClearService.class);

	private static final ScheduledExecutorService service = Executors.newScheduledThreadPool(1,
			new ThreadFactory() {

				private final AtomicInteger threadNumber = new  AtomicInteger();
				
				@Override
				public Thread newThread(Runnable r) {
					Thread thread = new  Thread(r, "ExpireClearService-" + threadNumber.getAndIncrement());
					thread.setDaemon(true);
					return thread;
				}
			});
	
	static String getCleanStackTrace()
	{
	    // Element 0 is this method's own frame, so the loop starts at 1 to show only the callers.
	    final StackTraceElement[] elements = new Throwable().getStackTrace();
	    final StringBuilder sb = new StringBuilder();
	    for (int i = 1; i < elements.length; i++)
	    {
	        sb.append("\tat ").append(elements[i]).append("\n");
	    }
	    return sb.toString();
	}
	

	public static void start() {
		if(log.isInfoEnabled()) {
			log.info("ExpireClearService call stack: ***" + getCleanStackTrace() + "***");
		}
		// The first run is after 1000 ms, and each next run starts 1000 ms after the previous one
		// finishes; if SqlExecutor throws, the SessionLessExecutor cleanup is skipped for that
		// round.
		service.scheduleWithFixedDelay(() -> {
			try {
				// mark this thread as excluded from DTS while cleaning up
				ThreadTruck.put("isDtsExclude", Boolean.TRUE);
				SqlExecutor.instance.deleteExpired();
				SessionLessExecutor.instance.deleteExpired();
			} catch (DbSessionableCacheException e) {
				log.error("redis error: ", e);
			}
			finally {
				// The scheduler thread is reused, so the flag is cleared every round, even after a
				// failure.
				ThreadTruck.remove("isDtsExclude");
			}
		}, 1000, 1000, TimeUnit.MILLISECONDS);
	}
}
