// Stand-in for Play services' Tasks.await(task, timeout, SECONDS) and Tasks.forResult.
package common;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Unlike Tasks.await, no IllegalStateException when called on the main thread.
 */
public final class CommonUtils {
    public static Object await(CompletableFuture<Object> task, long seconds)
            throws InterruptedException, ExecutionException, TimeoutException {
        return task.get(seconds, TimeUnit.SECONDS);
    }

    public static CompletableFuture<Object> forResult(Object result) {
        return CompletableFuture.completedFuture(result);
    }
}
