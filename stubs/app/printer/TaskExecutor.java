// Stand-in for AndroidX ProfileInstaller's direct executor (a library fragment no job reaches): called members only.
package app.printer;

import java.util.concurrent.Executor;

public final class TaskExecutor implements Executor {
    @Override
    public void execute(Runnable command) {
        command.run();
    }
}
