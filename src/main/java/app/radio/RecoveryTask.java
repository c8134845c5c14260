/*
 * Runs the cast watchdog. Each kind 0 pass first finishes any station stop requested through
 * refreshOnReconnect. It then resets the cast once castLoading is off, gives up on a missing
 * session after a grace period, or inspects the receiver's player state. A live station that stays
 * stalled, finishes, errors or plays at the wrong quality is restarted through startCast;
 * otherwise the receiver metadata is refreshed. The task reposts itself on mainHandler every 5 s
 * while a stop is pending or castLoading stays set.
 */
package app.radio;

import static app.radio.CastController.*;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

import com.google.android.datatransport.runtime.scheduling.jobscheduling.AlarmManagerSchedulerBroadcastReceiver;

// Runnable used by CastController; kind chooses what it does:
// 0 = periodic check of the cast session, 1 = callback passed to startCast.
public final class RecoveryTask implements Runnable {
    public final int kind;
    public RecoveryTask(int kind) { this.kind = kind; }
    @Override
    public final void run() {
        // Only kind 0 does any work here; the other kinds just return.
        switch (kind) {
            case 0: { // refreshTask: periodic check
                // The same task object is removed before each repost, so at most one copy of it
                // waits in the handler.
                RecoveryTask task = refreshTask;
                Handler handler = mainHandler;
                Context context = appContext;
                // Without an application context the pass ends and the task is not reposted.
                if (context == null) return;
                long now = SystemClock.elapsedRealtime();
                RemoteMediaClient player = currentSession(context);
                attachSession(context);
                notifyPendingListeners();
                // While refreshOnReconnect stays set, every later check in this pass is skipped.
                boolean stopPending = refreshOnReconnect;
                if (stopPending) {
                    if (player != null) {
                        try {
                            if (isStation(player.getMediaInfo())) {
                                player.stop();
                            }
                            // Clearing the flag lets the normal checks continue in this same pass.
                            refreshOnReconnect = false;
                            stopPending = refreshOnReconnect;
                        } catch (RuntimeException ignored) {
                            // If the session fails during the stop, it is retried on the next round.
                            stopPending = true;
                        }
                    } else {
                        // With no player, the flag is dropped only when no cast session exists;
                        // while a session remains, the stop is retried on the next pass.
                        if (!hasCastSession(context)) {
                            refreshOnReconnect = false;
                        }
                        stopPending = refreshOnReconnect;
                    }
                }
                if (stopPending) {
                    handler.removeCallbacks(task);
                    handler.postDelayed(task, 5000L);
                    return;
                }
                // Once loading has ended, the cast is reset and this pass returns without
                // reposting.
                if (!castLoading) {
                    resetCast(context);
                    return;
                }
                int state;
                // Here refreshStartTime works as a grace timer. For example, a mismatch first seen
                // at 10000 ms times out at 70000 ms, but only if no cast session remains;
                // otherwise polling goes on.
                if (player == null || player != castingClient) {
                    if (refreshStartTime < 0) refreshStartTime = now;
                    if ((now - refreshStartTime) >= 60000L && !hasCastSession(context)) {
                        castLoading = false;
                        stopped = true;
                        resetCast(context);
                        return;
                    }
                } else {
                    // Reaching the casting client clears the timer, so a later mismatch starts
                    // counting from zero.
                    refreshStartTime = -1L;
                    state = player.getPlayerState();
                    int idleReason = player.getIdleReason();
                    // Watchdog state: 1 PLAYING, 2 BUFFERING, 3 LOADING, 4 FINISHED,
                    // 5 ERROR, 6 PAUSED, 7 STOPPED
                    int watchdogState = state == MediaStatus.PLAYER_STATE_PLAYING ? 1
                        : state == MediaStatus.PLAYER_STATE_PAUSED ? 6
                        : state == MediaStatus.PLAYER_STATE_BUFFERING ? 2
                        : state == MediaStatus.PLAYER_STATE_IDLE
                            ? (idleReason == MediaStatus.IDLE_REASON_FINISHED ? 4
                            : idleReason == MediaStatus.IDLE_REASON_ERROR ? 5 : 7)
                        : 3;
                    // An idle player whose reason is neither finished nor error ends the cast,
                    // unless a session close is pending.
                    if (watchdogState == 7 && pendingClosedSession == null) {
                        castLoading = false;
                        stopped = true;
                        resetCast(context);
                        return;
                    }
                    // Media that is present but is not a station makes the watchdog give up on the
                    // cast.
                    if (player.getMediaInfo() != null && !isStation(player.getMediaInfo())) {
                        castLoading = false;
                        stopped = true;
                        resetCast(context);
                        return;
                    }
                    // A stream playing at a quality other than 192: the cast restarts at once.
                    boolean recover = Boolean.TRUE.equals(mp3Preferred)
                        && pendingClosedSession == null
                        && (player.isPlaying() || player.isBuffering())
                        && isStation(player.getMediaInfo())
                        && qualityOf(192, player.getMediaInfo()) != 192;
                    if (!recover) {
                        // Backoff: a retry comes only after a long stall, with a wait between
                        // attempts that doubles up to 30 s.
                        RetryBackoff backoff = retryBackoff;
                        // A player whose session close is pending has its stall timer cleared
                        // instead of counted.
                        boolean isPending = pendingClosedSession == player;
                        // The paused and stopped states, like a cleared castLoading, reset the
                        // backoff to its start values.
                        if (castLoading && watchdogState != 6 && watchdogState != 7) {
                            if (watchdogState == 1) {
                                backoff.stallSince = -1L;
                                backoff.lastRetryAt = -1L;
                                backoff.retryDelay = 1500L;
                            } else if (isPending) {
                                backoff.stallSince = -1L;
                            } else {
                                long stallSince = backoff.stallSince;
                                if (stallSince < 0L) {
                                    backoff.stallSince = now;
                                } else if (now - stallSince
                                        >= (watchdogState != 4 && watchdogState != 5 ? 30000L : 1500L)) {
                                    long lastRetryAt = backoff.lastRetryAt;
                                    // After the first retry, which happens at once, retryDelay
                                    // doubles on each retry: 1500 becomes 3000, then 6000, 12000,
                                    // 24000 and is capped at 30000. Resetting stallSince also
                                    // forces a fresh stall interval before the next retry.
                                    if (lastRetryAt < 0L || now - lastRetryAt >= backoff.retryDelay) {
                                        backoff.lastRetryAt = now;
                                        backoff.stallSince = now;
                                        backoff.retryDelay = Math.min(30000L, backoff.retryDelay * 2L);
                                        recover = true;
                                    }
                                }
                            }
                        } else {
                            backoff.stallSince = -1L;
                            backoff.lastRetryAt = -1L;
                            backoff.retryDelay = 1500L;
                        }
                        if (!recover) {
                            // Metadata is pushed only when no restart happens and no session close
                            // is pending.
                            if (pendingClosedSession == null) updateReceiverMetadata(player);
                        }
                    }
                    if (recover) {
                        String watchdogLabel = watchdogState == 1 ? "PLAYING"
                            : watchdogState == 2 ? "BUFFERING"
                            : watchdogState == 3 ? "LOADING"
                            : watchdogState == 4 ? "FINISHED"
                            : watchdogState == 5 ? "ERROR"
                            : watchdogState == 6 ? "PAUSED"
                            : watchdogState == 7 ? "STOPPED" : "null";
                        Log.w("MMXRadioCast", "Recovering stalled live receiver: " + watchdogLabel);
                        // The restart reuses the stored station and title; the kind 1 task passed
                        // here does nothing when it runs.
                        startCast(context, player, castStation, castTitle,
                            new RecoveryTask(1));
                    }
                    // A RuntimeException from the status request is swallowed so the watchdog
                    // keeps its schedule.
                    try { player.requestStatus(); } catch (RuntimeException ignored) {}
                }
                handler.removeCallbacks(task);
                // This also reposts the grace-timer branch that has not timed out, because
                // castLoading was already checked as set.
                if (castLoading) handler.postDelayed(task, 5000L);
                return;
            }
            case 1: {
                return;
            }
            default: {
                int alarmValue = AlarmManagerSchedulerBroadcastReceiver.a;
                return;
            }
        }
    }
}
