/*
 * Runs an elector that reacts to this node gaining or losing mastership. On becoming master it
 * starts the disk temp-file cache clear timer, and on losing mastership it cancels that timer.
 * Both actions happen only when the system property tempfile.cachetype equals disk, ignoring case.
 * Their failures are logged rather than thrown.
 */
package kd.bos.framework.preheat;

import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.elect.ElectFactory;
import kd.bos.elect.Elector;
import kd.bos.elect.ElectorListener;
import kd.bos.framework.lifecycle.Service;
import kd.bos.util.DiskCacheUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TempFileClearPreheatService implements Service, ElectorListener {

    private static final Logger log = LoggerFactory.getLogger(TempFileClearPreheatService.class);

    private final AtomicBoolean started = new AtomicBoolean(false);

    public TempFileClearPreheatService() {
    }

    @Override
    public String getName() {
        return "TempFileClearPreheatService";
    }

    @Override
    public void start() {
        // compareAndSet makes start idempotent: only the first call creates and starts the
        // elector, which is keyed by this class's name.
        if (this.started.compareAndSet(false, true)) {
    	    //init elector
            Elector elector = ElectFactory.getElector(this.getClass().getName());
            elector.registerListener(new TempFileClearPreheatService());
            elector.start();
        }
    }

    @Override
    public void stop() {

    }

    @Override
    public boolean isStarted() {
        return this.started.get();
    }

    /**
     * master 加载的任务
     */
    public void notifyMaster() {
        try {
            // The property is read on each notification, so its value at that moment decides
            // whether the timer is started.
            if ("disk".equalsIgnoreCase(System.getProperty("tempfile.cachetype"))){
                log.info("Ready start tempFile clearTimer");
                DiskCacheUtils.startClearTimer();
                log.info("Success start tempFile clearTimer");
            }
        } catch (Exception e) {
            log.error("startClearTimer error: ", e);
        }
    }

    /**
     * master 丢失执行的任务
     */
    public void notifyLostMaster() {
        try {
            // Uses the same property check as notifyMaster, so a timer is only cancelled where it
            // could have been started.
            if ("disk".equalsIgnoreCase(System.getProperty("tempfile.cachetype")))
                DiskCacheUtils.cancelClearTimer();
        } catch (Exception e) {
            log.error("cancelClearTimer error: ", e);
        }
    }
}
