/*
 * Checks that the preheat service's temp-file clearer, run by the elected master, deletes files in
 * the disk temp directory that are older than its age limit and keeps fresh ones. It also checks
 * that the clearer stops deleting once its elector is stopped. Properties point the disk temp
 * store at a JUnit temp directory with a clear interval of 1, and LivingLookout is started first
 * so this instance takes part in election.
 */
package kd.bos.framework.lifecycle;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.elect.ElectFactory;
import kd.bos.framework.preheat.TempFileClearPreheatService;
import kd.bos.instance.LivingLookout;

class PreHeatServiceTest {

    @Test
    void theMasterClearsOldTempFilesUntilItLosesMastership(@TempDir Path dir) throws Exception {
        System.setProperty("clusterName", "preheat" + UUID.randomUUID().toString().replace("-", ""));
        System.setProperty("tempfile.cachetype", "disk");
        System.setProperty("tempfile.disk.path", dir.toString());
        System.setProperty("tempfile.disk.clear.interval", "1");
        LivingLookout.start("127.0.0.1:1");
        try {
            Path old = oldFile(dir.resolve("old"));
            Path fresh = Files.createFile(dir.resolve("fresh"));
            new PreHeatService().start();
            // Polls for about 10 s until the clearer's first pass has removed the old file.
            for (int i = 0; i < 100 && Files.exists(old); i++) {
                Thread.sleep(100);
            }
            assertFalse(Files.exists(old));
            assertTrue(Files.exists(fresh));

            // Stopping the elector gives up mastership, so a file that is just as old, made
            // afterwards, must survive the 3 s wait.
            ElectFactory.getElector(TempFileClearPreheatService.class.getName()).stop();
            Path later = oldFile(dir.resolve("later"));
            Thread.sleep(3000);
            assertTrue(Files.exists(later));
        } finally {
            // Stopping again here also covers a run where an earlier assertion failed.
            ElectFactory.getElector(TempFileClearPreheatService.class.getName()).stop();
            LivingLookout.stop();
            System.clearProperty("clusterName");
            System.clearProperty("tempfile.cachetype");
            System.clearProperty("tempfile.disk.path");
            System.clearProperty("tempfile.disk.clear.interval");
        }
    }

    private static Path oldFile(Path path) throws Exception {
        Files.createFile(path);
        // Backdates the file by two hours (7200 s × 1000 ms), while "fresh" keeps the current
        // time.
        Files.setLastModifiedTime(path, FileTime.fromMillis(System.currentTimeMillis() - 7200 * 1000L));
        return path;
    }
}
