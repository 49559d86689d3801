package app.connection;

import app.command.CommandResult;
import app.permissions.PluginUtils;
import app.platform.views.ViewAdapter;
import app.printer4.BaseSession;

/**
 * A job for an SDK executor: kind 0 prints on the connected printer, kind 10 starts a session,
 * kind 11 hands a result event to a job's dispatcher.
 */
public final class Message2 implements Runnable {
    public final int kind;
    public final Object owner;
    public final Object job;

    public Message2(int kind, Object owner, Object job) {
        this.kind = kind;
        this.owner = owner;
        this.job = job;
    }

    public Message2(ViewAdapter listener, Object result, int kind, boolean unused) {
        this(kind, listener, result);
    }

    @Override
    public void run() {
        switch (kind) {
            case 0:
                ConnectionState state = (ConnectionState) owner;
                if (state.printer != null) {
                    state.printer.print((CommandResult) job);
                }
                return;
            case 11:
                ((ViewAdapter) owner).dispatch((PluginUtils) job);
                return;
            default:
                ((BaseSession) job).startSession();
                return;
        }
    }
}
