// Stand-in for Play services' TaskCompletionSource: task is the result to wait on.
package tasks;

import java.util.concurrent.CompletableFuture;

public final class ResultSource {
    public final CompletableFuture<Object> task = new CompletableFuture<>();
}
