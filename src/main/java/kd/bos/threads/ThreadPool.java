/*
 * Execution contract with one method that takes a task and returns no result or handle.
 */
package kd.bos.threads;

public interface ThreadPool {

    void execute(Runnable task);
}
