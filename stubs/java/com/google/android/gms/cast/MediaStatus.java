// Stand-in for the Cast framework's MediaStatus: the receiver's current item and player state.
package com.google.android.gms.cast;

public class MediaStatus {
    public static final int PLAYER_STATE_UNKNOWN = 0, PLAYER_STATE_IDLE = 1, PLAYER_STATE_PLAYING = 2,
            PLAYER_STATE_PAUSED = 3, PLAYER_STATE_BUFFERING = 4;
    public static final int IDLE_REASON_FINISHED = 1, IDLE_REASON_CANCELED = 2, IDLE_REASON_ERROR = 4;
    private final MediaQueueItem item;
    private final int playerState;
    private final int idleReason;

    public MediaStatus(MediaQueueItem item, int playerState, int idleReason) {
        this.item = item;
        this.playerState = playerState;
        this.idleReason = idleReason;
    }

    public int getCurrentItemId() {
        return item == null ? 0 : item.getItemId();
    }

    /**
     * This status holds at most one queue item, so any other id gives null; the real status
     * searches its whole queue.
     */
    public MediaQueueItem getQueueItemById(int itemId) {
        return item != null && item.getItemId() == itemId ? item : null;
    }

    public MediaInfo getMediaInfo() {
        return item == null ? null : item.getMedia();
    }

    public int getPlayerState() {
        return playerState;
    }

    public int getIdleReason() {
        return idleReason;
    }
}
