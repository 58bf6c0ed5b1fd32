/*
 * The kinds of governance data, named in their reporters' log lines.
 */
package kd.bos.govern;

public enum GovernDataType {
    THREAD_POOL_METRIC
}
