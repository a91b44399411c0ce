// Stand-in for the Cast SDK's media status, which no registry serves here: a snapshot of the cast
// device's player (state, idle reason, position, queue) taken when it is asked for.
package com.google.android.gms.cast;

import java.util.ArrayList;
import java.util.List;

public final class MediaStatus {
    public static final int PLAYER_STATE_UNKNOWN = 0;
    public static final int PLAYER_STATE_IDLE = 1;
    public static final int PLAYER_STATE_PLAYING = 2;
    public static final int PLAYER_STATE_PAUSED = 3;
    public static final int PLAYER_STATE_BUFFERING = 4;

    public static final int IDLE_REASON_NONE = 0;
    public static final int IDLE_REASON_FINISHED = 1;
    public static final int IDLE_REASON_CANCELED = 2;
    public static final int IDLE_REASON_INTERRUPTED = 3;
    public static final int IDLE_REASON_ERROR = 4;

    private final int playerState;
    private final int idleReason;
    private final long streamPosition;
    private final List<MediaQueueItem> queueItems;

    /** Made by the stand-in device. */
    public MediaStatus(int playerState, int idleReason, long streamPosition, List<MediaQueueItem> queueItems) {
        this.playerState = playerState;
        this.idleReason = idleReason;
        this.streamPosition = streamPosition;
        this.queueItems = new ArrayList<MediaQueueItem>(queueItems);
    }

    public int getPlayerState() {
        return playerState;
    }

    public int getIdleReason() {
        return idleReason;
    }

    /** In milliseconds. */
    public long getStreamPosition() {
        return streamPosition;
    }

    public List<MediaQueueItem> getQueueItems() {
        return new ArrayList<MediaQueueItem>(queueItems);
    }

    /** The item at that place in the queue, or null. */
    public MediaQueueItem getQueueItem(int index) {
        return (index >= 0 && index < queueItems.size()) ? queueItems.get(index) : null;
    }
}
