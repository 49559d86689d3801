package app.connection;

import app.command.CommandResult;
import app.printer4.BaseSession;

/** A job for an SDK executor: kind 0 prints on the connected printer, kind 10 starts a session. */
public final class Message2 implements Runnable {
    public final int kind;
    public final Object owner;
    public final Object job;

    public Message2(int kind, Object owner, Object job) {
        this.kind = kind;
        this.owner = owner;
        this.job = job;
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
            default:
                ((BaseSession) job).startSession();
                return;
        }
    }
}
