// Stand-in for the profile installer's direct executor: runs each task on the calling thread.
package profile;

import java.util.concurrent.Executor;

public final class InlineExecutor implements Executor {
    public InlineExecutor(int kind) {}

    @Override
    public void execute(Runnable task) {
        task.run();
    }
}
