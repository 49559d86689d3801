/*
 * Holds a connection and a session fixed at construction, plus a replaceable list of pending
 * operations.
 */
package queue;

import java.util.ArrayList;

/** One print session's queues: its job runner, its session and the operations still pending. */
public final class QueueHolder {
    public final Object connection;
    public final Object session;
    public ArrayList pending = new ArrayList();

    public QueueHolder(Object connection, Object session) {
        this.connection = connection;
        this.session = session;
    }

    /** Hands the session's unsent operations back to the queue, ahead of new ones. */
    public void setPendingCommands(ArrayList commands) {
        // Swaps the list reference without copying, so the caller's list becomes the live pending
        // list and the old one is dropped.
        this.pending = commands;
    }
}
