// Stand-in for the Cast framework's RemoteMediaClient, with the receiver kept in memory: load, stop,
// queueUpdateItems and requestStatus record what they got and change the receiver's status; the
// callbacks hear onStatusUpdated and the results come back with resultCode (0 = success), both on the
// main looper. setPlayerState stands for the receiver reporting a new player state.
package com.google.android.gms.cast.framework.media;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadRequestData;
import com.google.android.gms.cast.MediaQueueItem;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;

import org.json.JSONObject;

public class RemoteMediaClient {
    public MediaLoadRequestData loaded;
    public MediaQueueItem[] updatedItems;
    public int stops, statusRequests, resultCode;
    private final ArrayList<Callback> callbacks = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private MediaStatus status;

    /**
     * The status changes at once, before the result or any callback, and only resultCode decides
     * success; the real client waits for the receiver's reply, so its status changes later.
     */
    public PendingResult<MediaChannelResult> load(MediaLoadRequestData request) {
        loaded = request;
        if (resultCode == 0) setStatus(new MediaStatus(new MediaQueueItem(request.getMediaInfo()),
                Boolean.FALSE.equals(request.getAutoplay()) ? MediaStatus.PLAYER_STATE_PAUSED : MediaStatus.PLAYER_STATE_PLAYING, 0));
        return answer();
    }

    public PendingResult<MediaChannelResult> stop() {
        stops++;
        if (resultCode == 0 && status != null) setPlayerState(MediaStatus.PLAYER_STATE_IDLE, MediaStatus.IDLE_REASON_CANCELED);
        return answer();
    }

    /**
     * Only the current item's entry is replaced and customData is ignored, whereas the real client
     * sends both to the receiver.
     */
    public PendingResult<MediaChannelResult> queueUpdateItems(MediaQueueItem[] items, JSONObject customData) {
        updatedItems = items;
        for (MediaQueueItem item : items) {
            if (resultCode == 0 && status != null && item.getItemId() == status.getCurrentItemId()) {
                setStatus(new MediaStatus(item, status.getPlayerState(), status.getIdleReason()));
            }
        }
        return answer();
    }

    public PendingResult<MediaChannelResult> requestStatus() {
        statusRequests++;
        setStatus(status);
        return answer();
    }

    public void setPlayerState(int playerState, int idleReason) {
        setStatus(new MediaStatus(status == null ? null : status.getQueueItemById(status.getCurrentItemId()), playerState, idleReason));
    }

    public MediaStatus getMediaStatus() {
        return status;
    }

    public MediaInfo getMediaInfo() {
        return status == null ? null : status.getMediaInfo();
    }

    public int getPlayerState() {
        return status == null ? MediaStatus.PLAYER_STATE_UNKNOWN : status.getPlayerState();
    }

    public int getIdleReason() {
        return status == null ? 0 : status.getIdleReason();
    }

    public boolean isPlaying() {
        return getPlayerState() == MediaStatus.PLAYER_STATE_PLAYING;
    }

    public boolean isBuffering() {
        return getPlayerState() == MediaStatus.PLAYER_STATE_BUFFERING;
    }

    public void registerCallback(Callback callback) {
        callbacks.add(callback);
    }

    public void unregisterCallback(Callback callback) {
        callbacks.remove(callback);
    }

    private void setStatus(MediaStatus value) {
        status = value;
        handler.post(() -> {
            for (Callback callback : new ArrayList<>(callbacks)) callback.onStatusUpdated();
        });
    }

    private PendingResult<MediaChannelResult> answer() {
        Status answer = new Status(resultCode);
        return new PendingResult<>(() -> answer);
    }

    /**
     * Only onStatusUpdated exists here; the real Callback also has hooks such as onMetadataUpdated
     * and onQueueStatusUpdated.
     */
    public abstract static class Callback {
        public void onStatusUpdated() {
        }
    }

    public interface MediaChannelResult extends Result {
    }
}
