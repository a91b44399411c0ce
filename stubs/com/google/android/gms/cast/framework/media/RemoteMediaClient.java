// Stand-in for the Cast framework's remote media client, which no registry serves here. These
// machines have no cast device, so this client is also the device: it keeps the queue the app
// loads, the current item, the player state and the position, and acts on the app's requests the
// way a receiver would, one at a time on the main thread, telling the listeners after each change:
// - queueLoad: the queue is replaced (items get ids from 1 up), the start item buffers, then plays
//   from its start time; queueJumpToItem does the same within the queue;
// - play/pause/seek/stop/queueRemoveItems change the player as named (a seek buffers, then goes
//   back to playing or paused); requestStatus only tells the listeners again;
// - while playing, the position advances with the clock (SystemClock.uptimeMillis, which
//   Robolectric's looper moves); progress listeners hear it each interval, and near an item's end
//   (its next item's preload time) the listeners hear onPreloadStatusUpdated; at the end the
//   player goes idle (finished), loads the next item and plays it, or stays idle after the last.
// Each request's PendingResult answers Status.SUCCESS once done, or Status.INVALID_REQUEST when the
// player can't do it (nothing loaded, no such item), or Status.INTERRUPTED when the session ended.
// getMediaStatus() is null until the first load. A test reads what reached the device through
// getMediaStatus(), getCurrentItem() and getPlayerState(), and moves time with the looper
// (ShadowLooper.idleFor); while a live item plays, the ticks never run out, so a test doesn't run
// the looper "to the end of its tasks" then.
package com.google.android.gms.cast.framework.media;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaQueueItem;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

import org.json.JSONObject;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class RemoteMediaClient {

    public interface Listener {
        void onStatusUpdated();

        void onMetadataUpdated();

        void onQueueStatusUpdated();

        void onPreloadStatusUpdated();

        void onSendingRemoteMediaRequest();

        void onAdBreakStatusUpdated();
    }

    public interface ProgressListener {
        void onProgressUpdated(long progressMs, long durationMs);
    }

    private static final long DEFAULT_PROGRESS_INTERVAL_MS = 1000L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Listener> listeners = new ArrayList<Listener>();
    private final Map<ProgressListener, Long> progressListeners = new LinkedHashMap<ProgressListener, Long>();
    private final ArrayDeque<Runnable> steps = new ArrayDeque<Runnable>();
    private final List<RequestResult> pendingResults = new ArrayList<RequestResult>();
    private final Runnable pump = this::runNextStep;
    private final Runnable tick = this::onTick;
    private boolean pumping = false;
    private boolean attached = true;

    // The device's player.
    private final List<MediaQueueItem> queue = new ArrayList<MediaQueueItem>();
    private int currentIndex = -1;
    private int nextItemId = 1;
    private boolean hasStatus = false;
    private int playerState = MediaStatus.PLAYER_STATE_IDLE;
    private int idleReason = MediaStatus.IDLE_REASON_NONE;
    private boolean loadingNextItem = false;
    private boolean preloadReported = false;
    private long basePositionMs = 0;
    private long baseTimeMs = 0;

    /** Made by CastSession, one per session. */
    public RemoteMediaClient() {
    }

    // Queries

    public MediaStatus getMediaStatus() {
        if (!hasStatus) return null;
        return new MediaStatus(playerState, idleReason, positionMs(), queue);
    }

    public MediaQueueItem getCurrentItem() {
        return (currentIndex >= 0) ? queue.get(currentIndex) : null;
    }

    public int getPlayerState() {
        return hasStatus ? playerState : MediaStatus.PLAYER_STATE_UNKNOWN;
    }

    public int getIdleReason() {
        return idleReason;
    }

    public boolean isLoadingNextItem() {
        return loadingNextItem;
    }

    public boolean isPlaying() {
        return getPlayerState() == MediaStatus.PLAYER_STATE_PLAYING;
    }

    public boolean isBuffering() {
        return getPlayerState() == MediaStatus.PLAYER_STATE_BUFFERING;
    }

    public boolean isPaused() {
        return getPlayerState() == MediaStatus.PLAYER_STATE_PAUSED;
    }

    /** The current item's duration in ms (MediaInfo.UNKNOWN_DURATION if unknown), 0 with no item. */
    public long getStreamDuration() {
        MediaQueueItem item = getCurrentItem();
        return (item == null || item.getMedia() == null) ? 0 : item.getMedia().getStreamDuration();
    }

    // Listeners

    public void addListener(Listener listener) {
        if (listener != null && !listeners.contains(listener)) listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    public void addProgressListener(ProgressListener listener, long updateIntervalMs) {
        if (listener == null) return;
        progressListeners.put(listener, updateIntervalMs);
        scheduleTick();
    }

    public void removeProgressListener(ProgressListener listener) {
        progressListeners.remove(listener);
    }

    // Requests. The customData arguments are accepted and not kept; the queue plays once (the
    // stand-in knows no repeat mode).

    public PendingResult<Result> queueLoad(final MediaQueueItem[] items, final int startIndex, int repeatMode, JSONObject customData) {
        return send(() -> {
            if (items == null || items.length == 0) return "No items to load.";
            if (startIndex < 0 || startIndex >= items.length) return "Start index " + startIndex + " is outside the queue.";
            for (MediaQueueItem item : items) {
                if (item == null) return "A queue item is missing.";
            }
            return null;
        }, () -> {
            queue.clear();
            for (MediaQueueItem item : items) {
                queue.add(item.withItemId(nextItemId++));
            }
            hasStatus = true;
            startItem(startIndex, MediaStatus.PLAYER_STATE_BUFFERING);
            notifyQueue();
        }, this::startPlayingCurrent);
    }

    public PendingResult<Result> queueJumpToItem(final int itemId, JSONObject customData) {
        return send(() -> (indexOfItem(itemId) < 0) ? "No item " + itemId + " in the queue." : null, () -> {
            startItem(indexOfItem(itemId), MediaStatus.PLAYER_STATE_BUFFERING);
            notifyItem();
        }, this::startPlayingCurrent);
    }

    public PendingResult<Result> queueRemoveItems(final int[] itemIds, JSONObject customData) {
        return send(() -> {
            if (itemIds != null) {
                for (int itemId : itemIds) {
                    if (indexOfItem(itemId) >= 0) return null;
                }
            }
            return "None of the items is in the queue.";
        }, () -> {
            List<Integer> removed = new ArrayList<Integer>();
            for (int itemId : itemIds) {
                removed.add(itemId);
            }
            MediaQueueItem current = getCurrentItem();
            MediaQueueItem successor = null;
            if (current != null && removed.contains(current.getItemId())) {
                for (int i = currentIndex + 1; i < queue.size() && successor == null; i++) {
                    if (!removed.contains(queue.get(i).getItemId())) successor = queue.get(i);
                }
            }
            for (int i = queue.size() - 1; i >= 0; i--) {
                if (removed.contains(queue.get(i).getItemId())) queue.remove(i);
            }
            if (current != null) {
                if (!removed.contains(current.getItemId())) {
                    currentIndex = queue.indexOf(current);
                } else if (successor != null) {
                    // The playing item went: the next one left takes its place.
                    startItem(queue.indexOf(successor), (playerState == MediaStatus.PLAYER_STATE_PAUSED)
                            ? MediaStatus.PLAYER_STATE_PAUSED : MediaStatus.PLAYER_STATE_PLAYING);
                } else {
                    endPlayback(MediaStatus.IDLE_REASON_FINISHED);
                }
            }
            notifyQueue();
        });
    }

    public PendingResult<Result> seek(final long positionMs) {
        final int[] resumeState = new int[1];
        return send(() -> isMediaActive() ? null : "Nothing is loaded to seek in.", () -> {
            resumeState[0] = (playerState == MediaStatus.PLAYER_STATE_PAUSED) ? MediaStatus.PLAYER_STATE_PAUSED : MediaStatus.PLAYER_STATE_PLAYING;
            long duration = currentDurationMs();
            long target = Math.max(0, positionMs);
            if (duration > 0) target = Math.min(target, duration);
            setPlayerState(MediaStatus.PLAYER_STATE_BUFFERING);
            basePositionMs = target;
            preloadReported = false;
            notifyStatus();
        }, () -> {
            setPlayerState(resumeState[0]);
            notifyStatus();
        });
    }

    public PendingResult<Result> play() {
        return send(() -> (getCurrentItem() != null) ? null : "Nothing is loaded to play.", () -> {
            if (playerState != MediaStatus.PLAYER_STATE_PLAYING) {
                idleReason = MediaStatus.IDLE_REASON_NONE;
                setPlayerState(MediaStatus.PLAYER_STATE_PLAYING);
                notifyStatus();
            }
        });
    }

    public PendingResult<Result> pause() {
        return send(() -> isMediaActive() ? null : "Nothing is playing to pause.", () -> {
            if (playerState != MediaStatus.PLAYER_STATE_PAUSED) {
                setPlayerState(MediaStatus.PLAYER_STATE_PAUSED);
                notifyStatus();
            }
        });
    }

    public PendingResult<Result> stop() {
        return send(() -> (getCurrentItem() != null) ? null : "Nothing is loaded to stop.", () -> {
            queue.clear();
            endPlayback(MediaStatus.IDLE_REASON_CANCELED);
            notifyQueue();
        });
    }

    public PendingResult<Result> requestStatus() {
        return send(() -> null, this::notifyStatus);
    }

    /**
     * Called by CastSession when its session ends: with stopCasting the media stops first; then
     * the device is gone, requests still waiting end with Status.INTERRUPTED and no listener hears
     * anything more.
     */
    public void detach(boolean stopCasting) {
        if (!attached) return;
        if (stopCasting && getCurrentItem() != null) {
            queue.clear();
            endPlayback(MediaStatus.IDLE_REASON_CANCELED);
            notifyQueue();
        }
        attached = false;
        steps.clear();
        handler.removeCallbacks(pump);
        handler.removeCallbacks(tick);
        pumping = false;
        for (RequestResult result : new ArrayList<RequestResult>(pendingResults)) {
            result.finish(new Status(Status.INTERRUPTED, "The cast session has ended."));
        }
        pendingResults.clear();
    }

    // The device

    /** Returns why a request can't run, or null when it can. */
    private interface Check {
        String problem();
    }

    private PendingResult<Result> send(final Check check, Runnable... changes) {
        for (Listener listener : new ArrayList<Listener>(listeners)) {
            listener.onSendingRemoteMediaRequest();
        }
        final RequestResult result = new RequestResult(handler);
        if (!attached) {
            result.finish(new Status(Status.INTERRUPTED, "The cast session has ended."));
            return result;
        }
        pendingResults.add(result);
        final boolean[] refused = new boolean[1];
        enqueue(() -> {
            String problem = check.problem();
            if (problem != null) {
                refused[0] = true;
                pendingResults.remove(result);
                result.finish(new Status(Status.INVALID_REQUEST, problem));
            }
        });
        for (final Runnable change : changes) {
            enqueue(() -> {
                if (!refused[0]) change.run();
            });
        }
        enqueue(() -> {
            if (!refused[0]) {
                pendingResults.remove(result);
                result.finish(new Status(Status.SUCCESS, null));
            }
        });
        return result;
    }

    private void enqueue(Runnable step) {
        steps.add(step);
        if (!pumping) {
            pumping = true;
            handler.post(pump);
        }
    }

    /** Runs one step per message, so each change reaches the listeners before the next is made. */
    private void runNextStep() {
        Runnable step = steps.poll();
        if (step != null) step.run();
        if (steps.isEmpty()) {
            pumping = false;
        } else {
            handler.post(pump);
        }
    }

    private boolean isMediaActive() {
        return getCurrentItem() != null && (playerState == MediaStatus.PLAYER_STATE_PLAYING
                || playerState == MediaStatus.PLAYER_STATE_PAUSED || playerState == MediaStatus.PLAYER_STATE_BUFFERING);
    }

    private int indexOfItem(int itemId) {
        for (int i = 0; i < queue.size(); i++) {
            if (queue.get(i).getItemId() == itemId) return i;
        }
        return -1;
    }

    private long currentDurationMs() {
        MediaQueueItem item = getCurrentItem();
        if (item == null || item.getMedia() == null || item.getMedia().getStreamType() == MediaInfo.STREAM_TYPE_LIVE) {
            return -1;
        }
        return item.getMedia().getStreamDuration();
    }

    private long positionMs() {
        long position = basePositionMs;
        if (playerState == MediaStatus.PLAYER_STATE_PLAYING) position += SystemClock.uptimeMillis() - baseTimeMs;
        long duration = currentDurationMs();
        return (duration > 0) ? Math.min(position, duration) : position;
    }

    /** Fixes the position reached so far, then changes state; the clock runs only while playing. */
    private void setPlayerState(int state) {
        basePositionMs = positionMs();
        baseTimeMs = SystemClock.uptimeMillis();
        playerState = state;
    }

    private void startItem(int index, int state) {
        currentIndex = index;
        MediaQueueItem item = queue.get(index);
        basePositionMs = (long) (item.getStartTime() * 1000);
        baseTimeMs = SystemClock.uptimeMillis();
        playerState = state;
        idleReason = MediaStatus.IDLE_REASON_NONE;
        loadingNextItem = false;
        preloadReported = false;
    }

    private void startPlayingCurrent() {
        if (getCurrentItem() == null) return;
        setPlayerState(MediaStatus.PLAYER_STATE_PLAYING);
        notifyStatus();
    }

    private void endPlayback(int reason) {
        currentIndex = -1;
        basePositionMs = 0;
        baseTimeMs = SystemClock.uptimeMillis();
        playerState = MediaStatus.PLAYER_STATE_IDLE;
        idleReason = reason;
        loadingNextItem = false;
        preloadReported = false;
    }

    /** The queue (and with it maybe the current item) changed. */
    private void notifyQueue() {
        for (Listener listener : new ArrayList<Listener>(listeners)) {
            listener.onQueueStatusUpdated();
        }
        notifyItem();
    }

    /** Another item became current. */
    private void notifyItem() {
        for (Listener listener : new ArrayList<Listener>(listeners)) {
            listener.onMetadataUpdated();
        }
        notifyStatus();
    }

    private void notifyStatus() {
        for (Listener listener : new ArrayList<Listener>(listeners)) {
            listener.onStatusUpdated();
        }
        scheduleTick();
    }

    /** While playing, the next tick comes at the next progress interval, preload point or item end. */
    private void scheduleTick() {
        handler.removeCallbacks(tick);
        if (!attached || playerState != MediaStatus.PLAYER_STATE_PLAYING || getCurrentItem() == null) return;
        long delay = DEFAULT_PROGRESS_INTERVAL_MS;
        for (long interval : progressListeners.values()) {
            if (interval > 0) delay = Math.min(delay, interval);
        }
        long duration = currentDurationMs();
        if (duration > 0) {
            long position = positionMs();
            delay = Math.min(delay, duration - position);
            long preloadAt = preloadPointMs(duration);
            if (!preloadReported && preloadAt >= 0 && position < preloadAt) delay = Math.min(delay, preloadAt - position);
        }
        handler.postDelayed(tick, Math.max(0, delay));
    }

    /** Where the next item starts loading (its preload time before this one ends), or -1. */
    private long preloadPointMs(long duration) {
        if (currentIndex + 1 >= queue.size()) return -1;
        double preloadTime = queue.get(currentIndex + 1).getPreloadTime();
        if (preloadTime <= 0) return -1;
        return Math.max(0, duration - (long) (preloadTime * 1000));
    }

    private void onTick() {
        if (!attached || playerState != MediaStatus.PLAYER_STATE_PLAYING || getCurrentItem() == null) return;
        long position = positionMs();
        long duration = currentDurationMs();
        if (duration > 0 && position >= duration) {
            finishCurrentItem();
            return;
        }
        if (duration > 0 && !preloadReported) {
            long preloadAt = preloadPointMs(duration);
            if (preloadAt >= 0 && position >= preloadAt) {
                preloadReported = true;
                for (Listener listener : new ArrayList<Listener>(listeners)) {
                    listener.onPreloadStatusUpdated();
                }
            }
        }
        for (ProgressListener listener : new ArrayList<ProgressListener>(progressListeners.keySet())) {
            listener.onProgressUpdated(position, duration);
        }
        scheduleTick();
    }

    /** The current item played to its end: idle (finished) while the next one loads, then play it. */
    private void finishCurrentItem() {
        final int next = currentIndex + 1;
        if (next >= queue.size()) {
            endPlayback(MediaStatus.IDLE_REASON_FINISHED);
            notifyStatus();
            return;
        }
        setPlayerState(MediaStatus.PLAYER_STATE_IDLE);
        idleReason = MediaStatus.IDLE_REASON_FINISHED;
        loadingNextItem = true;
        notifyStatus();
        enqueue(() -> {
            if (loadingNextItem && next < queue.size()) {
                startItem(next, MediaStatus.PLAYER_STATE_PLAYING);
                notifyItem();
            }
        });
    }

    /** The answer to one request, delivered on the main thread. */
    private static final class RequestResult extends PendingResult<Result> {
        private final Handler handler;
        private Result result;
        private ResultCallback<? super Result> callback;
        private boolean canceled = false;
        private Runnable timeout;

        RequestResult(Handler handler) {
            this.handler = handler;
        }

        @Override
        public void cancel() {
            canceled = true;
            callback = null;
            if (timeout != null) handler.removeCallbacks(timeout);
        }

        @Override
        public void setResultCallback(ResultCallback<? super Result> callback) {
            if (canceled) return;
            this.callback = callback;
            if (result != null) deliver();
        }

        @Override
        public void setResultCallback(ResultCallback<? super Result> callback, long time, TimeUnit unit) {
            setResultCallback(callback);
            if (result == null && !canceled) {
                timeout = () -> finish(new Status(Status.TIMEOUT, "No answer within " + unit.toMillis(time) + " ms."));
                handler.postDelayed(timeout, unit.toMillis(time));
            }
        }

        void finish(Result result) {
            if (this.result != null) return;
            this.result = result;
            if (timeout != null) handler.removeCallbacks(timeout);
            if (callback != null && !canceled) deliver();
        }

        private void deliver() {
            final ResultCallback<? super Result> target = callback;
            final Result delivered = result;
            handler.post(() -> {
                if (!canceled) target.onResult(delivered);
            });
        }
    }
}
