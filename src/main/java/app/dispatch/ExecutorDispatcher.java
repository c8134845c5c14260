/*
 * Wraps an Executor as a dispatch context element that can be closed. The constructor tries to
 * configure a ScheduledThreadPoolExecutor reflectively. close shuts the executor down when it is
 * an ExecutorService. Equality, hashing and toString all go to the wrapped executor's identity or
 * string.
 */
package app.dispatch;

import executors.ExecutorMethods;

import runtime.ExceptionMessageMatcher;

import java.io.Closeable;
import java.lang.reflect.Method;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;

public final class ExecutorDispatcher extends DispatchContext implements Closeable {
    public final Executor executor;

    static {
        // Runs once at class load and fails early if the shared key inherited from DispatchContext
        // is null.
        ExceptionMessageMatcher.checkParameterNotNull(key, "baseKey");
    }

    public ExecutorDispatcher(Executor executor) {
        this.executor = executor;

        Method removeOnCancelPolicy = ExecutorMethods.removeOnCancelPolicy;
        // Best effort: any reflection failure is ignored.
        try {
            ScheduledThreadPoolExecutor stpe;
            if (executor instanceof ScheduledThreadPoolExecutor) {
                stpe = (ScheduledThreadPoolExecutor) executor;
            } else {
                stpe = null;
            }
            // Only a ScheduledThreadPoolExecutor is configured, and only when the reflective
            // method was found; other executors stay unchanged.
            if (stpe != null) {
                removeOnCancelPolicy = ExecutorMethods.removeOnCancelPolicy;
                if (removeOnCancelPolicy != null) {
                    removeOnCancelPolicy.invoke(stpe, true);
                }
            }
        } catch (Throwable unused) {
        }
    }

    @Override
    public final void close() {
        ExecutorService executorService;
        Executor executor = this.executor;
        // A plain Executor has no lifecycle, so closing does nothing for it; shutdown lets tasks
        // already submitted finish but accepts no new ones.
        if (executor instanceof ExecutorService) {
            executorService = (ExecutorService) executor;
        } else {
            executorService = null;
        }
        if (executorService != null) {
            executorService.shutdown();
        }
    }

    /**
     * Executors are compared by reference, matching the identity hash below, so two dispatchers
     * over the same executor are equal.
     */
    @Override
    public final boolean equals(Object other) {
        return (other instanceof ExecutorDispatcher) && ((ExecutorDispatcher) other).executor == this.executor;
    }

    @Override
    public final int hashCode() {
        return System.identityHashCode(this.executor);
    }

    @Override
    public final String toString() {
        return this.executor.toString();
    }
}
