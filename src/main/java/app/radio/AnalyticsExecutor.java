/*
 * Owns a one-thread pool for analytics tasks with a 16-slot queue; when the queue is full the
 * oldest queued task is dropped so new events still get in. close() shuts the pool down, and
 * PlaybackTracker then stops submitting.
 */
package app.radio;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class AnalyticsExecutor implements AutoCloseable {
    public final data.Payload config;
    public final ThreadPoolExecutor executor;

    public AnalyticsExecutor(data.Payload config) {
        this.config = config;
        this.executor =
                new ThreadPoolExecutor(
                        1,
                        1,
                        0,
                        TimeUnit.MILLISECONDS,
                        new ArrayBlockingQueue<>(16),
                        new AnalyticsThreadFactory(),
                        new ThreadPoolExecutor.DiscardOldestPolicy());
    }

    @Override
    public final void close() {
        this.executor.shutdown();
    }
}
