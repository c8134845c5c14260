/*
 * Makes named daemon threads, so the analytics thread never keeps the JVM alive.
 */
package app.radio;

import java.util.concurrent.ThreadFactory;

public final class AnalyticsThreadFactory implements ThreadFactory {
    @Override
    public final Thread newThread(Runnable r) {
        Thread thread = new Thread(r, "ExampleRadioAnalytics");
        thread.setDaemon(true);
        return thread;
    }
}
