/*
 * One app's start hook, a single call with no result.
 */
package kd.bos.framework.lifecycle.appstart;

/**
 * Starts an app on the node; an app names its class in the APPStarter config or "appstarter.config".
 */
public interface AppStarter {

    void start();
}
