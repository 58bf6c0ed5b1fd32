/*
 * Prunes old temp files from the disk cache directory on a timer. startClearTimer and
 * cancelClearTimer guard the single shared timer under the class lock. The timer's thread runs
 * clear, which rereads the path and expiry properties on every run, so changes to them apply at
 * the next run.
 */
package kd.bos.util;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Timer;
import java.util.TimerTask;
import java.util.stream.Stream;

/**
 * The disk temp-file cache: the directory "tempfile.disk.path" (default "tempfile" in the system's
 * temp directory). Its clear timer deletes, every "tempfile.disk.clear.interval" seconds (600),
 * the files older than "tempfile.disk.expire" seconds (3600).
 */
public class DiskCacheUtils {

    private static Timer timer;

    public static synchronized void startClearTimer() {
        if (timer != null) {
            return;
        }
        // A daemon timer, so it does not hold the JVM open; the first run starts immediately with
        // delay 0.
        timer = new Timer("TempFileClearTimer", true);
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                clear();
            }
        }, 0, Long.getLong("tempfile.disk.clear.interval", 600) * 1000);
    }

    public static synchronized void cancelClearTimer() {
        if (timer != null) {
            timer.cancel();
            // Reset to null so that a later startClearTimer can create a new timer.
            timer = null;
        }
    }

    private static void clear() {
        Path dir = Paths.get(System.getProperty("tempfile.disk.path", Paths.get(System.getProperty("java.io.tmpdir"), "tempfile").toString()));
        // With the default 3600, files last modified more than an hour before this run are
        // deleted.
        long before = System.currentTimeMillis() - Long.getLong("tempfile.disk.expire", 3600) * 1000;
        if (!Files.isDirectory(dir)) {
            return;
        }
        // Files.walk descends into subdirectories, so nested files are pruned too, while the
        // directories themselves stay.
        try (Stream<Path> files = Files.walk(dir)) {
            files.filter(Files::isRegularFile).forEach(file -> {
                try {
                    if (Files.getLastModifiedTime(file).toMillis() < before) {
                        Files.delete(file);
                    }
                } catch (IOException e) {
                    SafeLogUtils.warn(DiskCacheUtils.class, "[tempfile]cannot delete " + file, e);
                }
            });
        } catch (Exception e) {
            // Catching every exception stops a failure from escaping into the timer thread, where
            // an uncaught exception would end the timer.
            SafeLogUtils.error(DiskCacheUtils.class, "[tempfile]clear error", e);
        }
    }
}
