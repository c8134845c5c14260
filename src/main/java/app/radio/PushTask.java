/*
 * Runnable whose taskType picks the work: 0 runs RadioPush.registerToken and releases one
 * pendingCount slot, 1 hands a type-2 task to a new pool, and any other value writes profile data
 * through ProfileWriter.
 */
package app.radio;

import android.content.Context;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class PushTask implements Runnable {
    public final int taskType;
    public final Context context;

    public PushTask(Context context, int taskType) {
        this.taskType = taskType;
        this.context = context;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.taskType) {
            case 0:
                // The count drops under the RadioPush.class monitor, the one scheduleRegistration
                // holds, in every outcome; exceptions are swallowed so a failed registration waits
                // for the next schedule, while errors are rethrown.
                try {
                    RadioPush.registerToken(this.context);
                    synchronized (RadioPush.class) {
                        RadioPush.pendingCount--;
                    }
                } catch (Exception unused) {
                    synchronized (RadioPush.class) {
                        RadioPush.pendingCount--;
                    }
                } catch (Throwable th) {
                    synchronized (RadioPush.class) {
                        RadioPush.pendingCount--;
                    }
                    throw th;
                }
                break;
            case 1:
                // With core size 0 and keep-alive 0, the pool's one thread ends once the queued
                // task has run.
                new ThreadPoolExecutor(0, 1, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>())
                        .execute(new PushTask(this.context, 2));
                break;
            default:
                profile.InlineExecutor executor = new profile.InlineExecutor(0);
                profile.ProfileWriter.write(this.context, executor, profile.ProfileWriter.DEFAULT_LISTENER, false);
                break;
        }
    }
}
