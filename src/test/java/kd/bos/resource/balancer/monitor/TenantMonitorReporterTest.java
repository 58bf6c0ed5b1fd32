/*
 * Checks TenantMonitorReporter, which writes thread pool figures to standard error at a fixed
 * period. System.err is swapped for an in-memory log. A two-thread pool with one finished task
 * supplies known figures. The reporter is started first without the enabling property and then
 * with it, and is finally stopped. The finally block stops the reporter, restores System.err and
 * clears the property even when an assertion fails.
 */
package kd.bos.resource.balancer.monitor;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import kd.bos.threads.ThreadPools;
import kd.bos.util.StringUtils;

class TenantMonitorReporterTest {

    private final ByteArrayOutputStream log = new ByteArrayOutputStream();

    private boolean logged(String text) {
        return log.toString().contains(text);
    }

    @Test
    void reportsThePoolFiguresEachPeriodUntilStopped() throws Exception {
        // A random pool name keeps lines about other pools from matching.
        String pool = "metrics-" + StringUtils.randomWord(6);
        ThreadPools.newFixedThreadPool(pool, 2).execute(() -> { });
        String line = "THREAD_POOL_METRIC time=";
        // These are the expected figures once the single task has run: one thread created, none
        // active, one task completed. The wait loop below gives the task up to 5 s to finish and
        // be reported.
        String figures = "pool=" + pool + ", active=0, size=1, max=2, queued=0, completed=1";
        PrintStream err = System.err;
        System.setErr(new PrintStream(log, true));
        TenantMonitorReporter reporter = TenantMonitorReporter.getInstance();
        try {
            reporter.start(100, TimeUnit.MILLISECONDS);
            Thread.sleep(300);
            // Three 100 ms periods pass without the pool's figures while the property is unset.
            assertFalse(logged(figures), "disabled");

            System.setProperty("resource.balancer.metrics.reporter.enable", "true");
            reporter.start(100, TimeUnit.MILLISECONDS);
            // The loop polls up to 50 × 100 ms = 5 s for the first report.
            for (int i = 0; i < 50 && !logged(figures); i++) {
                Thread.sleep(100);
            }
            assertTrue(logged(line) && logged(figures), log::toString);

            reporter.stop();
            // This lets a report already under way finish before the log is cleared. The next 500
            // ms, five periods, must then add nothing about the pool.
            Thread.sleep(300);
            log.reset();
            Thread.sleep(500);
            assertFalse(logged(pool), "stopped");
        } finally {
            reporter.stop();
            System.setErr(err);
            System.clearProperty("resource.balancer.metrics.reporter.enable");
        }
    }
}
