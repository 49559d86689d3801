// Stand-in for a kotlinx-coroutines flow wrapper (a library fragment no job reaches): called members only.
package app.flow;

public final class LoggerFlow {
    public final Logger source;

    public LoggerFlow(Logger source) {
        this.source = source;
    }
}
