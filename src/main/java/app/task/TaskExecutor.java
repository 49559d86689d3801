/*
 * Holds one untyped, mutable ioAction reference, which is null until assigned.
 */
package app.task;

/** What a stream print session flushes when it finishes. */
public final class TaskExecutor {
    public Object ioAction;
}
