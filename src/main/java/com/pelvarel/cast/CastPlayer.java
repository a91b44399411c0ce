/*
 * Plays the app's episode playlist on a Cast receiver through a RemoteMediaClient, behind the
 * PlayerControl interface. setPlaylist turns episodes into MediaQueueItems whose custom JSON
 * carries the episode and playlist ids. start then either jumps within the queue already loaded on
 * the receiver or loads a window of up to QUEUE_WINDOW_SIZE items. Receiver status callbacks go
 * through handleStatusUpdate, which matches the receiver's current item against PlaybackService
 * and reports state changes, completions and errors to the PlayerListener. The preferences
 * cast_playlist_id, cast_episode_id and cast_queue_episodes keep what was last casting between
 * status updates, so setListener must be called before any status arrives.
 */
package com.pelvarel.cast;

import android.content.Intent;
import android.net.Uri;
import android.support.v7.cu;
import android.text.TextUtils;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaQueueItem;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.images.WebImage;
import com.pelvarel.api.classes.AppConfig;
import com.pelvarel.api.classes.Episode;
import com.pelvarel.app.PlayerControl;
import com.pelvarel.app.StitcherApp;
import com.pelvarel.services.PlaybackService;
import com.pelvarel.utils.PlaylistStore;
import com.pelvarel.utils.StitcherLogger;
import com.pelvarel.utils.UrlUtils;

import java.util.HashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import com.pelvarel.app.R;

public class CastPlayer implements PlayerControl {
    /**
     * Largest number of items sent to the receiver in one queueLoad; a longer local queue is
     * loaded as a window of this many items starting at queueStartOffset.
     */
    private static final int QUEUE_WINDOW_SIZE = 16;
    private static final String logTag = CastPlayer.class.getSimpleName();
    /**
     * Static, so every CastPlayer instance shares it; a new instance starts from whatever state
     * the previous one saw until release or uninitialize resets it to IDLE. handleStatusUpdate
     * drops any status whose state equals this value.
     */
    private static int lastPlayerState = MediaStatus.PLAYER_STATE_IDLE;
    /**
     * Keys in each queue item's custom JSON. The values are stored as strings and parsed back into
     * longs by getCustomDataLong and getPlayingEpisodeId.
     */
    private final String episodeIdKey = "episodeID";
    private final String playlistIdKey = "playlistId";
    /**
     * Posted 5 seconds after an idle status that still has a current item. Every accepted state
     * change removes it first, so it fires only when the receiver stays idle for the whole delay.
     */
    private final Runnable interruptedRunnable = new Runnable() {
        public void run() {
            if (AppConfig.DEBUG) StitcherLogger.d(logTag, "mInterruptedEpisode");
            try {
                // The error is logged rather than rethrown so that a failure inside the listener
                // cannot escape the handler's message loop.
                onError(1, 3);
            } catch (Exception e) {
                StitcherLogger.e(logTag, e);
            }
        }
    };
    /**
     * Posted 3 seconds after setShouldCheckForHeardEpisodes so the heard check still runs if no
     * status update arrives first; checkForHeardEpisodes removes it whenever it runs.
     */
    private final Runnable heardCheckRunnable = new Runnable() {
        public void run() {
            if (AppConfig.DEBUG) StitcherLogger.d(logTag, "mCheckForHeardEpisodes");
            try {
                checkForHeardEpisodes();
            } catch (Exception e) {
                StitcherLogger.e(logTag, e);
            }
        }
    };
    private RemoteMediaClient remoteMediaClient = null;
    /**
     * Last known receiver position in milliseconds, returned unchanged by getCurrentPosition. The
     * progress listener, syncCurrentPosition, seekTo and start write it.
     */
    private int streamOffset = 0;
    /**
     * Outstanding receiver requests, kept so that a newer request can cancel the older one; each
     * result callback sets its own field back to null.
     */
    private PendingResult seekResult = null;
    private PendingResult queueLoadResult = null;
    private PendingResult queueJumpResult = null;
    /**
     * Only the first playing or paused status after construction records whether the receiver was
     * paused; start then will not resume a receiver that was already paused, and it clears both
     * flags.
     */
    private boolean firstStatusUpdate = true;
    private boolean pausedOnStartup = false;
    /**
     * The full local queue built by setPlaylist: one item per playlist episode in continuous mode,
     * otherwise a single slot. The receiver may hold only a window of it.
     */
    private MediaQueueItem[] queueItems = null;
    /**
     * Index in queueItems of the item to play; its receiver-side index is queueItemIndex -
     * queueStartOffset.
     */
    private int queueItemIndex = 0;
    /**
     * Receiver-side index of the target item when start can jump within the loaded window,
     * otherwise -1, which makes start do a full queueLoad.
     */
    private int queuePlayOffset = -1;
    /**
     * Index in queueItems of the first item loaded on the receiver; it stays 0 when the whole
     * queue fits in one window.
     */
    private int queueStartOffset = 0;
    /**
     * Set when setPlaylist builds a new queue and cleared when the receiver reports playing. While
     * it is set, seekTo only acknowledges and changes of playlist ids are not treated as outside
     * changes.
     */
    private boolean queueUpdated = false;
    private JSONObject queueCustomData = null;
    /**
     * Set just before this player issues a command that changes receiver state. handleStatusUpdate
     * consumes them so that the listener is not told about changes this player caused itself.
     */
    private boolean pendingPlay = false;
    private boolean pendingPause = false;
    private PlayerListener statusListener = null;
    private RemoteMediaClient.ProgressListener progressListener = null;
    private RemoteMediaClient.Listener remoteListener = null;

    /**
     * Armed on each playing status; the next idle status runs detectCastingDifferentEpisode(false)
     * once and clears it.
     */
    private boolean needsCompletionCheck = false;
    /**
     * One-shot flag armed by setShouldCheckForHeardEpisodes; checkForHeardEpisodes does nothing
     * unless it is set and clears it on entry.
     */
    private boolean checkHeardEpisodes = false;
    /**
     * Whether the app's current playlist id matched the stored cast playlist id at the last check.
     * It gates listener notifications, progress updates and the stop call in uninitialize.
     */
    private boolean playlistIdsInSync = false;
    /**
     * Ids of episodes that skipTo refuses to jump to, filled by setPlaylist for episodes with
     * retries or items that failed to build.
     */
    private HashSet<Long> badEpisodeIds = new HashSet<>();

    /**
     * The listeners are attached to the client right away, so status callbacks can arrive before
     * setListener or setPlaylist is called.
     */
    public CastPlayer(RemoteMediaClient remoteMediaClient) {
        setRemoteMediaClient(remoteMediaClient);
    }

    @Override
    public void setAudioSessionId(int sessionId) {
    }

    @Override
    public void setPlaybackParams(float speed, float pitch) {
    }

    /**
     * Runs on every preload status update. When cu.a().l() is false, it removes from the
     * receiver's queue every item after the current one, so the receiver has no next item to
     * advance into.
     */
    private void clearQueueAfterCurrent() {
        if (AppConfig.DEBUG) StitcherLogger.d(logTag, "clearQueueIfNotContinuous");
        try {
            if (cu.a().l()) {
                if (AppConfig.DEBUG) {
                    StitcherLogger.d(logTag, "clearQueueIfNotContinuous doing nothing due to continuous playback.");
                }
                return;
            }

            // With no current item there is no position to count from, so the queue is left as it
            // is.
            if (remoteMediaClient.getCurrentItem() == null) {
                if (AppConfig.DEBUG) {
                    StitcherLogger.d(logTag, "clearQueueIfNotContinuous getCurrentItem returned null");
                }
                return;
            }

            List<MediaQueueItem> queueItems = remoteMediaClient.getMediaStatus().getQueueItems();
            if (queueItems == null) {
                if (AppConfig.DEBUG) {
                    StitcherLogger.d(logTag, "clearQueueIfNotContinuous getQueueItems returned null");
                }
                return;
            }

            // The receiver index of the current item is queueItemIndex - queueStartOffset.
            // Example: 16 receiver items, queueItemIndex 20 and queueStartOffset 10 give current
            // index 10 and count 16 - 10 - 1 = 5, which removes indices 11 to 15.
            int count = queueItems.size() - (this.queueItemIndex - this.queueStartOffset) - 1;
            // Zero when the current item is already last; negative when the indices lie beyond the
            // receiver's list.
            if (count <= 0) {
                return;
            }

            int idx = 0;
            // Collects item ids, not list positions, because queueRemoveItems identifies receiver
            // items by item id.
            int[] toRemove = new int[count];
            for (int x = this.queueItemIndex - this.queueStartOffset + 1; x < queueItems.size(); x++) {
                MediaQueueItem item = queueItems.get(x);
                int itemId = item.getItemId();
                if (AppConfig.DEBUG) {
                    StitcherLogger.d(logTag, "clearQueueIfNotContinuous found item for " +
                            "removal at index = " + x + " itemId = " + itemId);
                }
                toRemove[idx++] = itemId;
            }
            if (AppConfig.DEBUG) StitcherLogger.d(logTag, "clearQueueIfNotContinuous calling " +
                    "queueRemoveItems");
            remoteMediaClient.queueRemoveItems(toRemove, null);
        } catch (Exception e) {
            StitcherLogger.e(logTag, e);
        }
    }

    /**
     * Builds the MediaInfo the receiver loads: stream URL from getUrl, HTML-stripped title and
     * description, optional artwork, and a duration taken from getStatusCode in seconds. Any
     * exception is recorded as a breadcrumb and returns null.
     */
    private MediaInfo buildMediaInfo(Episode episode) {
        try {
            MediaMetadata mediaMetadata = new MediaMetadata();
            String title;
            // A deleted episode is shown under a fixed title in place of its own.
            if (episode.isDeleted()) {
                title = "Advertisement";
            } else {
                title = UrlUtils.fromHtmlString(episode.getTitle()).toString();
            }

            String description = UrlUtils.fromHtmlString(episode.getDescription()).toString();

            String uri;
            // Artwork prefers the feed's image URL and falls back to getAltFile when there is no
            // feed or the feed has no image.
            if (episode.getFeed() != null) {
                uri = episode.getFeed().getImageUrl() != null ?
                        episode.getFeed().getImageUrl() : episode.getAltFile();
            } else {
                uri = episode.getAltFile();
            }

            mediaMetadata.putString(MediaMetadata.KEY_TITLE, title);
            mediaMetadata.putString(MediaMetadata.KEY_SUBTITLE, description);
            if (AppConfig.DEBUG) {
                StitcherLogger.d(logTag, "buildMediaInfo title: \"" + title + "\" subtitle: \"" +
                        description + "\"");
            }
            // No image is attached when the chosen URI is null or empty.
            if (!TextUtils.isEmpty(uri)) mediaMetadata.addImage(new WebImage(Uri.parse(uri)));
            // An episode whose hasError() is true is sent as a live stream, any other as buffered;
            // the content type is always audio/mp3.
            MediaInfo.Builder builder = new MediaInfo.Builder(episode.getUrl()).setStreamType(
                    episode.hasError() ? MediaInfo.STREAM_TYPE_LIVE : MediaInfo.STREAM_TYPE_BUFFERED)
                            .setContentType("audio/mp3").setMetadata(mediaMetadata);
            // getStatusCode is read as seconds and converted to milliseconds, e.g. 1800 becomes
            // 1,800,000. A zero or negative value leaves the stream duration unset.
            long duration = TimeUnit.MILLISECONDS.convert(episode.getStatusCode(), TimeUnit.SECONDS);
            if (duration > 0) builder.setStreamDuration(duration);
            return builder.build();
        } catch (Exception e) {
            StitcherLogger.breadcrumb(
                    logTag, "buildMediaInfo episodeId: " + (episode != null ? episode.getId() :
                            "null"), e);
            return null;
        }
    }

    /**
     * Wraps the MediaInfo in a queue item with a resume position. For a non-live episode, playback
     * starts at getDownloadState seconds unless that is within 5 seconds of getStatusCode.
     * Example: 600 and 300 start at 300, while 600 and 597 (difference 3) start at 0.
     */
    private MediaQueueItem buildMediaQueueItem(Episode episode, int playlistIndex, String playlistId) {
        try {
            double startTimeInS = 0;
            if (!episode.hasError()) {
                int diff = episode.getStatusCode() - episode.getDownloadState();
                startTimeInS = ((diff > 5) ? episode.getDownloadState() : 0);
            }
            if (AppConfig.DEBUG) {
                StitcherLogger.d(logTag, "buildMediaQueueItem episodeId: " + episode
                                .getId() + " playlistIndex: " +
                                playlistIndex + " startTimeInS: " + startTimeInS + " (Live: " +
                                episode.hasError() + " Offset: " + episode.getDownloadState() +
                                " Duration: " + episode.getStatusCode() + ")"
                );
            }
            // The custom data ties the receiver item back to its episode and playlist when status
            // updates come in.
            MediaQueueItem.Builder builder = new MediaQueueItem.Builder(buildMediaInfo(episode));
            builder.setCustomData(buildCustomData(episode, playlistIndex, playlistId));
            builder.setStartTime(startTimeInS);
            // The receiver preloads this item 20 seconds before the previous item ends.
            builder.setPreloadTime(20);
            return builder.build();
        } catch (Exception e) {
            StitcherLogger.breadcrumb(logTag, "buildMediaQueueItem episodeId: " + (episode != null
                    ? Long
                    .valueOf(episode.getId()) : "null"), e);
        }
        return null;
    }

    /**
     * Searches forward from the current queueItemIndex to the last loaded index (inclusive) for
     * the item with this episode id, and moves queueItemIndex there. It never searches backwards,
     * and if no match is found the index stays unchanged and the miss is only logged.
     */
    private void updateQueueIndex(long episodeId) {
        boolean success = false;
        try {
            // This is -1 when queueItems is null, so the loop does not run.
            int end = getEndOfQueueIndex();
            int x;
            for (x = this.queueItemIndex; x <= end; x++) {
                MediaQueueItem item = queueItems[x];
                if (getCustomDataLong(item, "episodeID") == episodeId) {
                    if (AppConfig.DEBUG) {
                        StitcherLogger.d(logTag, "setDataSource(): updateMediaQueueIndex - mQueueItemIndex = " + x);
                    }
                    this.queueItemIndex = x;
                    success = true;
                    break;
                }
            }
        } catch (Exception e) {
            StitcherLogger.e(logTag, e);
        }
        if (!success) {
            if (AppConfig.DEBUG) {
                StitcherLogger.e(logTag, "setDataSource(): updateMediaQueueIndex failed to find QueueItemIndex. QueueItemIndex = " + this.queueItemIndex);
            }
        }
    }

    /**
     * Decides whether start can jump within the queue already on the receiver instead of reloading
     * it. It requires cu.a().l() to be true, a built queue, equal playlist ids, and the playlist
     * to match the tail of queueItems. Example: 12 queue items and 10 episodes give offset 2, so
     * episode x is compared with queueItems[x + 2].
     */
    private boolean canUseExistingQueue(List<Episode> playlist, int playlistIndex) {
        int x;
        try {
            // Reset before every check so that each false return leaves -1 behind, which sends
            // start to a full queueLoad.
            this.queuePlayOffset = -1;
            if (!cu.a().l() || queueItems == null || !playlistIdsEqual()) {
                return false;
            }

            int queueOffset = queueItems.length - playlist.size();
            if (AppConfig.DEBUG) {
                StitcherLogger.d(logTag, "setDataSource canUseExistingQueue - heardOffset: " + queueOffset);
            }
            // A playlist longer than the local queue cannot be its tail.
            if (queueOffset < 0) {
                return false;
            }
            boolean different = false;
            for (x = 0; x < playlist.size(); x++) {
                long episodeId = getCustomDataLong(queueItems[x + queueOffset], episodeIdKey);
                long playlistId = playlist.get(x).getId();
                if (playlistId != episodeId) {
                    different = true;
                    if (AppConfig.DEBUG) {
                        StitcherLogger.d(logTag, "setDataSource canUseExistingQueue - index: " +
                                x + " playlist episodeId: " + playlistId + " != JSON episodeId: "
                                        + episodeId);
                    }
                    break;
                }
            }
            if (different) {
                return false;
            }

            // queueItemIndex is updated even when the window check below fails. Example:
            // playlistIndex 7, offset 2 and queueStartOffset 0 give receiver index 9, which lies
            // within 0..15 and is accepted.
            this.queueItemIndex = playlistIndex + queueOffset;
            queueOffset = this.queueItemIndex - this.queueStartOffset;
            // The literal 16 matches QUEUE_WINDOW_SIZE; any index outside the loaded window forces
            // a reload.
            this.queuePlayOffset = (queueOffset < 0 || queueOffset >= 16) ? -1 : queueOffset;
            if (AppConfig.DEBUG) {
                StitcherLogger.d(logTag, "setDataSource canUseExistingQueue - playOffset: " +
                        queueOffset + " QueueItemIndex: " + this.queueItemIndex);
            }

            if (queuePlayOffset != -1) return true;
        } catch (Exception e) {
            StitcherLogger.e(logTag, e);
        }
        return false;
    }

    /**
     * Returns null for a null item or an item without custom data. A missing key makes
     * JSONObject.getString throw, and that is logged and also returns null.
     */
    private String getCustomDataString(MediaQueueItem mediaQueueItem, String key) {
        String mValue = null;
        try {
            if (mediaQueueItem != null) {
                JSONObject jsonObject = mediaQueueItem.getCustomData();
                if (jsonObject != null) mValue = jsonObject.getString(key);
            }
            return mValue;
        } catch (Exception e) {
            StitcherLogger.e(logTag, e);
        }
        return null;
    }

    /**
     * Reads the key from the receiver's current item; returns null when there is no client or no
     * current item.
     */
    private String getCurrentItemString(String str) {
        String str2 = null;
        try {
            if (remoteMediaClient != null) {
                str2 = getCustomDataString(remoteMediaClient.getCurrentItem(), str);
            }
            return str2;
        } catch (Exception e) {
            StitcherLogger.e(logTag, e);

        }
        return null;
    }

    /**
     * Both ids are stored as strings, so a null playlistId is written as the text "null". An
     * exception while putting leaves whatever was added before it.
     */
    private JSONObject buildCustomData(Episode episode, int position, String playlistId) {
        JSONObject customData = new JSONObject();
        try {
            customData.put(episodeIdKey, String.valueOf(episode.getId()));
            customData.put(playlistIdKey, String.valueOf(playlistId));
        } catch (Exception e) {
            StitcherLogger.e(logTag, e);
        }
        return customData;
    }

    /**
     * Applies one receiver player state. A repeated state is ignored. A playing or paused state
     * must carry a playlist id; if it has none, a fresh status is requested and the state is not
     * recorded. Otherwise the state is recorded and handled per case, using the pending flags to
     * suppress notifications for self-caused changes.
     */
    private void handleStatusUpdate(int playerState) {
        if (AppConfig.DEBUG)
            StitcherLogger.d(logTag, "handleStatusUpdate(): old playerState = " + lastPlayerState + " (" + playerStateName(lastPlayerState) + ") : new playerState = " + playerState + " (" + playerStateName(
                    playerState) + ")");
        try {
            if (lastPlayerState == playerState) return;
            if (playerState == MediaStatus.PLAYER_STATE_PAUSED || playerState == MediaStatus.PLAYER_STATE_PLAYING) {
                String playlistId = getPlaylistId();
                // The id is empty when there is no current item or it lacks custom data. Returning
                // before lastPlayerState is updated means the next status with the same state is
                // still processed.
                if (!playlistId.isEmpty()) {
                    // The heard check must run before cast_episode_id is overwritten, because it
                    // compares the receiver's episode with that stored previous value.
                    checkForHeardEpisodes();
                    StitcherApp.putStringPreference("cast_playlist_id", playlistId);
                    StitcherApp.putLongPreference("cast_episode_id", getPlayingEpisodeId());
                    syncCurrentPosition();
                    // Only the first playing or paused status records whether the receiver was
                    // found paused.
                    if (this.firstStatusUpdate) {
                        this.firstStatusUpdate = false;
                        boolean z2 = playerState == MediaStatus.PLAYER_STATE_PAUSED;
                        this.pausedOnStartup = z2;
                        if (AppConfig.DEBUG)
                            StitcherLogger.i(logTag, "handleStatusUpdate(): mPausedOnStartup = " +
                                    this.pausedOnStartup);
                    }
                } else {
                    if (AppConfig.DEBUG)
                        StitcherLogger.i(logTag, "handleStatusUpdate(): invalid playlistId so calling requestStatus...");
                    remoteMediaClient.requestStatus();
                    return;
                }
            }
            // If the first heard check above already ran, this second call finds the flag cleared
            // and does nothing.
            lastPlayerState = playerState;
            checkForHeardEpisodes();
            // Any accepted state change cancels a pending interrupted check; only the idle case
            // below may post it again.
            StitcherApp.getHandler().removeCallbacks(this.interruptedRunnable);
            switch (playerState) {
                case MediaStatus.PLAYER_STATE_IDLE:
                    int idleReason = remoteMediaClient.getIdleReason();
                    if (AppConfig.DEBUG)
                        StitcherLogger.i(logTag, "handleStatusUpdate(): idleReason: " + idleReason);
                    // An idle status while the next item loads sets pendingPause, so the paused
                    // status that follows is not forwarded.
                    if (remoteMediaClient.isLoadingNextItem()) setPendingPause(true);
                    if (this.needsCompletionCheck) {
                        detectCastingDifferentEpisode(false);
                        this.needsCompletionCheck = false;
                    }
                    // A non-error idle with an item still loaded arms the 5-second interrupted
                    // check. An error idle reports onError(1, 4) at once and skips the rest.
                    if (idleReason != MediaStatus.IDLE_REASON_ERROR) {
                        if (remoteMediaClient.getCurrentItem() != null)
                            StitcherApp.getHandler().postDelayed(this.interruptedRunnable, 5000);
                        break;
                    } else {
                        onError(1, 4);
                        return;
                    }
                case MediaStatus.PLAYER_STATE_PLAYING:
                    // Checked before queueUpdated is cleared, since that check ignores playlist
                    // changes while a new queue is being set up.
                    checkForCastingFromDifferentDevice();
                    this.queueUpdated = false;
                    this.queuePlayOffset = -1;
                    // cast_episode_id was just written from the receiver's item above, so a
                    // mismatch means the receiver plays an episode other than the app's current
                    // one.
                    if (PlaybackService.getCurrentEpisodeId() != StitcherApp.getLongPreference("cast_episode_id", 0L))
                        detectCastingDifferentEpisode(true);
                    // A playing status after this player's own play, seek or jump clears both
                    // flags silently; any other is reported only when playlist ids are in sync.
                    if (this.pendingPlay) {
                        setPendingPause(false);
                        setPendingPlay(false);
                    } else if (this.playlistIdsInSync) {
                        PlayerListener playerListener = this.statusListener;
                        CastPlayer castPlayer = this;
                        playerListener.onStateChanged(castPlayer, isPlaying());
                    }
                    this.needsCompletionCheck = true;
                    break;
                case MediaStatus.PLAYER_STATE_PAUSED:
                    // On pause it first checks whether the receiver has moved to another episode,
                    // then either swallows a self-caused pause or reports it.
                    detectCastingDifferentEpisode(false);
                    if (this.pendingPause) {
                        setPendingPause(false);
                        return;
                    } else if (this.playlistIdsInSync) {
                        this.statusListener.onStateChanged(this, isPlaying());
                        return;
                    } else {
                        return;
                    }
                case MediaStatus.PLAYER_STATE_BUFFERING:
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            StitcherLogger.e(logTag, e);
        }
    }

    /**
     * Stores the comma-separated episode ids that checkForHeardEpisodes later walks through.
     */
    private void saveQueueEpisodes(String str) {
        StitcherApp.putStringPreference("cast_queue_episodes", str);
    }

    private void setPendingPause(boolean pendingPause) {
        if (AppConfig.DEBUG) StitcherLogger.d(logTag, "setPendingPause(): " + pendingPause);
        this.pendingPause = pendingPause;
    }

    /**
     * Jumps the receiver to the item at queueIndex in its own queue. It returns false when there
     * is no connection, client, status or item, when the episode id is 0, or when the episode is
     * in badEpisodeIds; start then does a full queueLoad. True only means the request was sent,
     * and a failure arrives later through onError.
     */
    private boolean skipTo(int queueIndex) {
        if (AppConfig.DEBUG) StitcherLogger.d(logTag, "skipTo(" + queueIndex + ")");
        if (!isCastAvailable()) return false;
        if (remoteMediaClient == null) return false;
        try {
            // Cancelling the earlier jump means only the most recent jump request reports back.
            if (queueJumpResult != null) {
                if (AppConfig.DEBUG) StitcherLogger.d(logTag, "skipTo cancelling pending queueJumpToItem...");
                queueJumpResult.cancel();
            }
            // Both flags are set only while the receiver is playing or buffering, because only
            // then does the jump produce pause and play transitions to swallow.
            if (isPlayingOrBuffering()) {
                setPendingPause(true);
                setPendingPlay(true);
            }

            MediaStatus mediaStatus = remoteMediaClient.getMediaStatus();
            if (mediaStatus == null) {
                if (AppConfig.DEBUG) StitcherLogger.e(logTag, "skipTo failed to null mediaStatus");
                return false;
            }
            MediaQueueItem mediaQueueItem = mediaStatus.getQueueItem(queueIndex);
            if (mediaQueueItem == null) {
                if (AppConfig.DEBUG) StitcherLogger.e(logTag, "skipTo failed due to null mediaQueueItem at offset " + queueIndex);
                return false;
            }
            long epId = getCustomDataLong(mediaQueueItem, episodeIdKey);
            if (epId == 0) {
                if (AppConfig.DEBUG) StitcherLogger.e(logTag, "skipTo failed due to invalid episodeId");
                return false;
            }
            if (this.badEpisodeIds.contains(epId)) {
                if (AppConfig.DEBUG) StitcherLogger.e(logTag, "skipTo cancelled due to bad episode");
                return false;
            } else {
                JSONObject mediaQueueCustomData = mediaQueueItem.getCustomData();
                int itemId = mediaQueueItem.getItemId();
                if (AppConfig.DEBUG) StitcherLogger.d(logTag, "skipTo ItemId: " + itemId + " CustomData: " + mediaQueueCustomData
                        .toString());
                // The item's own custom data is passed with the jump so the receiver keeps the
                // episode and playlist ids on it.
                queueJumpResult = remoteMediaClient.queueJumpToItem(itemId, mediaQueueCustomData);
                if (queueJumpResult != null) {
                    queueJumpResult.setResultCallback(new ResultCallback() {
                        public void onResult(Result result) {
                            try {
                                queueJumpResult = null;
                                int statusCode = result.getStatus().getStatusCode();
                                String statusMessage = result.getStatus().getStatusMessage();
                                if (AppConfig.DEBUG) {
                                    StitcherLogger.d(logTag, "skipTo queueJumpToItem result: " + statusCode + " - \"" + statusMessage + "\"");
                                }
                                if (!result.getStatus().isSuccess()) {
                                    onError(1, statusCode);
                                    StitcherLogger.breadcrumb(logTag, "skipTo queueJumpToItem result: " + statusCode + " - \"" + statusMessage + "\"");
                                }
                            } catch (Exception e) {
                                StitcherLogger.e(logTag, e);
                            }
                        }
                    });
                    return true;
                }
                return false;
            }
        } catch (Exception e2) {
            StitcherLogger.e(logTag, e2);
            this.queueLoadResult = null;
            return false;
        }
    }

    /**
     * Used only in log text; an unrecognised state is shown as its number.
     */
    private String playerStateName(int playerState) {
        switch (playerState) {
            case MediaStatus.PLAYER_STATE_UNKNOWN:
                return "PLAYER_STATE_UNKNOWN";
            case MediaStatus.PLAYER_STATE_IDLE:
                return "PLAYER_STATE_IDLE";
            case MediaStatus.PLAYER_STATE_PLAYING:
                return "PLAYER_STATE_PLAYING";
            case MediaStatus.PLAYER_STATE_PAUSED:
                return "PLAYER_STATE_PAUSED";
            case MediaStatus.PLAYER_STATE_BUFFERING:
                return "PLAYER_STATE_BUFFERING";
            default:
                return String.valueOf(playerState);
        }
    }

    private void setPendingPlay(boolean pendingPlay) {
        if (AppConfig.DEBUG) StitcherLogger.d(logTag, "setPendingPlay(): " + pendingPlay);
        this.pendingPlay = pendingPlay;
    }

    /**
     * Connection state comes from the CastManager singleton rather than from the client field, so
     * it can be false while a client is still set.
     */
    private boolean isCastAvailable() {
        return CastManager.getInstance().isConnected();
    }

    /**
     * Compares the app's current playlist id with the last one stored for the receiver. Any
     * exception, such as a null current playlist id, returns false.
     */
    public static boolean playlistIdsEqual() {
        boolean ret = false;
        String mPlaylistId;
        String mCastPlaylistId;
        try {
            mPlaylistId = PlaybackService.getCurrentPlaylistId();
            mCastPlaylistId = StitcherApp.getStringPreference("cast_playlist_id", "");
            ret = mPlaylistId.equals(mCastPlaylistId);
            if (AppConfig.DEBUG)
                StitcherLogger.d(logTag, "playlistIdsEqual dbPlaylistId: \"" + mPlaylistId + "\" " +
                        "equals castPlaylistId: \"" + mCastPlaylistId + "\" returning " + ret);
        } catch (Exception e) {
            StitcherLogger.e(logTag, e);
        }

        return ret;
    }

    /**
     * Last index of queueItems loaded on the receiver, inclusive: min(queueStartOffset + 16,
     * length) - 1. Example: length 40 and start 30 give 39; length 10 and start 0 give 9; a null
     * queue gives -1.
     */
    private int getEndOfQueueIndex() {
        int len = (queueItems != null) ? queueItems.length : 0;
        int lastIndex = Math.min(this.queueStartOffset + QUEUE_WINDOW_SIZE, len) - 1;
        if (AppConfig.DEBUG)
            StitcherLogger.i(logTag, "getEndOfQueueIndex(): " + lastIndex);
        return lastIndex;
    }

    // Marks the queued episodes from the previously casting one up to the current one as heard.
    private void checkForHeardEpisodes() {
        // Walks the saved queue ids in order. Processing starts at the previously casting id
        // (inclusive) and stops on reaching the receiver's current id. Example: saved "5,6,7,8",
        // previous 6 and current 8 process 6 and 7. If the current id is absent, everything to the
        // end is processed; if the previous one is absent, nothing is.
        long castEpisodeId, prevCastEpisodeId;
        if (this.checkHeardEpisodes) {
            if (AppConfig.DEBUG) StitcherLogger.d(logTag, "checkForHeardEpisodes");
            // Cleared before any work, so a failure below does not make the check run again.
            this.checkHeardEpisodes = false;
            boolean foundEpisode = false;
            try {
                // The delayed runnable is no longer needed once the check runs now.
                StitcherApp.getHandler().removeCallbacks(heardCheckRunnable);
                castEpisodeId = getPlayingEpisodeId();
                prevCastEpisodeId = StitcherApp.getLongPreference("cast_episode_id", 0L);
                if (castEpisodeId != prevCastEpisodeId) {
                    String sCastQueueEpisodeIds = getQueueEpisodes();
                    if (AppConfig.DEBUG)
                        StitcherLogger.i(logTag, "checkForHeardEpisodes Queue Episodes: " + sCastQueueEpisodeIds);
                    // An empty saved string splits into one empty element, whose parseLong throws;
                    // the outer catch logs it and nothing is updated.
                    String[] episodeIds = sCastQueueEpisodeIds.split(",");
                    if (episodeIds.length > 0) {
                        for (String episodeIdStr : episodeIds) {
                            long id = Long.parseLong(episodeIdStr, 10);
                            // foundEpisode is set before the check below, so the previously
                            // casting episode is itself processed.
                            if (id == prevCastEpisodeId) {
                                foundEpisode = true;
                                if (AppConfig.DEBUG)
                                    StitcherLogger.i(logTag, "checkForHeardEpisodes found casting episode before disconnect - episode: " + id);
                            } else if (id == castEpisodeId) {
                                if (AppConfig.DEBUG)
                                    StitcherLogger.i(logTag, "checkForHeardEpisodes found current casting episode. done! - episode: " + id);
                                return;
                            }
                            if (foundEpisode) {
                                try {
                                    Episode episode = PlaylistStore.getInstance().getEpisode(id);
                                    if (AppConfig.DEBUG)
                                        StitcherLogger.i(logTag, "checkForHeardEpisodes updating heard status and posting usage - episode: " + episode.toString());
                                    // Remaining seconds are duration minus offset, floored at 0.
                                    // Example: 1800 and 600 give 1200; 1800 and 1900 give 0.
                                    int listeningTime = Math.max(0,
                                            episode.getStatusCode() - episode.getDownloadState());
                                    if (AppConfig.DEBUG)
                                        StitcherLogger.i(logTag, "checkForHeardEpisodes --> ADD METRICS seconds of listening time = " + listeningTime);
                                    cu.a().d(listeningTime);
                                    if (AppConfig.DEBUG)
                                        StitcherLogger.i(logTag, "checkForHeardEpisodes --> updateHeardStatus(0,0,episode,HEARD," + episode.getDownloadState() + "," + episode.getStatusCode() + ",false)");
                                    // The episode's current offset and duration are passed on, and
                                    // the result is saved through PlaylistStore. A failure on one
                                    // episode is logged and the loop moves to the next id.
                                    Episode.updateHeardStatus(0L, 0L, episode,
                                            2, episode.getDownloadState(),
                                            episode.getStatusCode(), false);
                                    PlaylistStore.getInstance().updateEpisode(episode);
                                } catch (Exception e) {
                                    StitcherLogger.e(logTag, e);
                                }
                            }
                        }
                    }
                } else {
                    if (AppConfig.DEBUG)
                        StitcherLogger.i(logTag, "checkForHeardEpisodes episode hasn't changed episode: " + castEpisodeId);
                }
            } catch (Exception e2) {
                StitcherLogger.e(logTag, e2);
            }
        }
    }

    /**
     * Runs on each playing status. If ids were in sync before, no longer are, and this player did
     * not just load a new queue, it broadcasts a DIALOG_MESSAGE with the cast_queue_changed text
     * and reports not playing. It then refreshes playlistIdsInSync.
     */
    private void checkForCastingFromDifferentDevice() {
        boolean playlistIdsInSyncRecalculated = playlistIdsEqual();
        if (AppConfig.DEBUG)
            StitcherLogger.d(logTag, "checkForCastingFromDifferentDevice PlaylistIdsInSync old: " + this.playlistIdsInSync + " new: " + playlistIdsInSyncRecalculated);
        if (!this.queueUpdated && !playlistIdsInSyncRecalculated && this.playlistIdsInSync) {
            if (AppConfig.DEBUG)
                StitcherLogger.d(logTag, "checkForCastingFromDifferentDevice stopping play due to changed Casting playlist Ids");
            StitcherApp.sendLocalBroadcast(new Intent("DIALOG_MESSAGE").putExtra("messageText",
                    StitcherApp.getAppContext().getString(R.string.cast_queue_changed)));
            statusListener.onStateChanged(this, false);
        }
        this.playlistIdsInSync = playlistIdsEqual();
    }

    /**
     * Copies the receiver's stream position into streamOffset and returns it in milliseconds.
     */
    public int syncCurrentPosition() {
        MediaStatus mediaStatus = (this.remoteMediaClient == null) ? null : this.remoteMediaClient.getMediaStatus();
        if (mediaStatus != null) {
            int streamPosition = (int) mediaStatus.getStreamPosition();
            if (AppConfig.DEBUG)
                StitcherLogger.d(logTag, "syncCurrentPosition(): local offset = " + this.streamOffset + " : remote offset = " + streamPosition);
            // A position of 0 is ignored so that the local value, such as a resume or seek target,
            // survives a receiver that has not started yet.
            if (streamPosition > 0) this.streamOffset = streamPosition;
        }
        return getCurrentPosition();
    }

    /**
     * Returns 0 when the item, its custom data or the key is missing. A non-numeric value makes
     * parseLong throw to the caller.
     */
    public Long getCustomDataLong(MediaQueueItem mediaQueueItem, String str) {
        long defaultValue = 0;
        String mRemoveValue = getCustomDataString(mediaQueueItem, str);
        if (!TextUtils.isEmpty(mRemoveValue)) defaultValue = Long.parseLong(mRemoveValue);
        return defaultValue;
    }

    /**
     * Dropping queueItems makes start do nothing until setPlaylist builds a new queue. When the
     * listener does not handle the error (returns false), it is turned into a completion that
     * plays the next episode.
     */
    public void onError(int what, int extra) {
        if (AppConfig.DEBUG) StitcherLogger.i(logTag, "onError(): what = " + what + " extra = " + extra);
        this.queueItems = null;
        if (statusListener != null) {
            if (!statusListener.onError(this, what, extra)) onCompletion(true);
        } else if (AppConfig.DEBUG) {
            StitcherLogger.d(logTag, "onError(): no listener!");
        }
    }

    @Override
    public void setListener(PlayerListener playerListener) {
        if (AppConfig.DEBUG)
            StitcherLogger.d(logTag, "setPlayerStatusListener(): listener = " + playerListener);
        this.statusListener = playerListener;
    }

    @Override
    public void setDataSourcePath(String path) {
        setPlaylist(null, "", 0);
    }

    @Override
    public void setPlaylist(List<Episode> playlist, String str2, int i) {
        if (AppConfig.DEBUG)
            StitcherLogger.d(logTag, "setDataSource... playlistId: " + str2 + " startIndex: " + i);
        try {
            // Must run before saveQueueEpisodes below overwrites the saved ids it walks through.
            checkForHeardEpisodes();
            // Throws when i is outside the playlist; the catch below records it and the queue is
            // left as it was.
            if (playlist.get(i).getId() == getPlayingEpisodeId() && playlistIdsEqual()) {
                if (AppConfig.DEBUG)
                    StitcherLogger.d(logTag, "setDataSource - nothing to do due to no change in episodeId or playlistId!");
                updateQueueIndex(playlist.get(i).getId());
                return;
            }
            if (canUseExistingQueue(playlist, i)) return;
            this.queueUpdated = true;

            boolean foundEpisode = false;
            boolean continuousPlayback = cu.a().l();
            int queueSize = continuousPlayback ? playlist.size() : 1;
            this.queueItems = new MediaQueueItem[queueSize];
            // A different playlist clears the stored cast playlist id, so playlistIdsEqual stays
            // false until the receiver reports an item tagged with the new id.
            if (!getLastPlaylistId().contentEquals(str2)) {
                StitcherApp.putStringPreference("cast_playlist_id", "");
            }

            String episodeIds = "";
            // The playing slot follows PlaybackService's current episode, not the start index i.
            long playbackServiceEpisodeId = PlaybackService.getCurrentEpisodeId();

            int queueIndex;
            for (int playlistIndex = 0; playlistIndex < playlist.size(); playlistIndex++) {
                Episode episode = playlist.get(playlistIndex);
                if (!episodeIds.isEmpty()) episodeIds += ",";
                episodeIds = episodeIds + String.valueOf(episode.getId());
                // In non-continuous mode every episode maps to slot 0, and only the matching one
                // is built there.
                queueIndex = continuousPlayback ? playlistIndex : 0;
                if (episode.getId() == playbackServiceEpisodeId) {
                    this.queueItemIndex = queueIndex;
                    if (AppConfig.DEBUG)
                        StitcherLogger.d(logTag, "setDataSource found episode: " + playbackServiceEpisodeId + " at index " + this.queueItemIndex);
                    if (!continuousPlayback) {
                        foundEpisode = true;
                    }
                }
                if (continuousPlayback || foundEpisode) {
                    queueItems[queueIndex] = buildMediaQueueItem(episode, playlistIndex, str2);
                }

                // In non-continuous mode the episodes before the match are only added to the id
                // list.
                if (!continuousPlayback && !foundEpisode) continue;
                // Episodes with retries, or whose item failed to build, are recorded so that
                // skipTo will not jump to them.
                if (episode.getRetries() > 0 || queueItems[queueIndex] == null) {
                    badEpisodeIds.add(episode.getId());
                }
                // Episodes that could not be built get a placeholder so the queue stays aligned with the playlist.
                if (queueItems[queueIndex] == null) {
                    // The placeholder keeps the real episode id with blank text fields, so the
                    // slot still maps back to its episode through custom data.
                    Episode placeholder = new Episode(episode.getId(), " ", " ", " ", " ");
                    this.queueItems[queueIndex] = buildMediaQueueItem(placeholder, playlistIndex, str2);
                }

                // In non-continuous mode the loop stops at the first match, so the saved ids run
                // up to and including the playing episode.
                if (foundEpisode) {
                    break;
                }
            }
            // In continuous mode this is every playlist id in order, the list
            // checkForHeardEpisodes walks later.
            saveQueueEpisodes(episodeIds);
        } catch (Exception e) {
            StitcherLogger.breadcrumb(logTag, "setDataSource() exception", e);
        }
    }

    @Override
    public void setLooping(boolean shouldLoop) {
    }

    /**
     * Compares by reference, so an equal but distinct client object counts as changed.
     */
    boolean isRemoteClientChanged(RemoteMediaClient remoteMediaClient) {
        boolean changed = true;
        if (this.remoteMediaClient == remoteMediaClient) changed = false;
        if (AppConfig.DEBUG) StitcherLogger.d(logTag, "remoteMediaClientChanged(): changed = " + changed);
        return changed;
    }

    @Override
    public void prepareAsync() {
        if (AppConfig.DEBUG) StitcherLogger.d(logTag, "prepareAsync()");
        statusListener.onPrepared(this);
    }

    @Override
    public void setVolume(float leftVolume, float rightVolume) {
    }

    @Override
    public void seekTo(int offset) {
        if (AppConfig.DEBUG) StitcherLogger.d(logTag, "seekTo(): offset = " + offset + "ms");
        if (!isCastAvailable()) return;
        try {
            if (this.seekResult != null) {
                this.seekResult.cancel();
                this.seekResult = null;
            }
            if (queueUpdated) {
                if (AppConfig.DEBUG)
                    StitcherLogger.i(logTag, "seekTo(): doing nothing as setting up new queue");
                statusListener.onSeekComplete(this);
                return;
            }
            // The progress listener skips updates while seekResult is set, so this target is not
            // overwritten by progress reported before the seek.
            this.streamOffset = offset;
            int playerState = remoteMediaClient.getPlayerState();
            switch (playerState) {
                case MediaStatus.PLAYER_STATE_PLAYING:
                case MediaStatus.PLAYER_STATE_PAUSED:
                case MediaStatus.PLAYER_STATE_BUFFERING:
                    // A seek makes the receiver pass through buffering back to its state, and the
                    // pending flags swallow those transitions.
                    setPendingPause(true);
                    setPendingPlay(true);
                    seekResult = remoteMediaClient.seek(offset);
                    seekResult.setResultCallback(new ResultCallback() {
                        public void onResult(Result result) {
                            try {
                                seekResult = null;
                                StitcherLogger.e(logTag, "seekTo() onResult() getStatus() = " + result.getStatus());
                                if (!result.getStatus().isSuccess()) {
                                    // A failed seek shows the status text as a TOAST_MESSAGE
                                    // broadcast but still completes the seek for the listener.
                                    StitcherApp.sendLocalBroadcast(new Intent("TOAST_MESSAGE").putExtra("messageText", result.getStatus().toString()).putExtra("duration", 0));
                                }
                                statusListener.onSeekComplete(CastPlayer.this);
                            } catch (Exception e) {
                                StitcherLogger.e(logTag, e);
                            }
                        }
                    });
                    break;
                default:
                    // In idle or unknown states there is nothing to seek, so the seek is
                    // acknowledged without contacting the receiver.
                    StitcherLogger.e(logTag, "seekTo(): playerState = " + playerState + " (" + playerStateName(
                            playerState) + ")");
                    statusListener.onSeekComplete(this);
                    break;
            }
        } catch (Exception e) {
            StitcherLogger.e(logTag, e);
        }
    }

    /**
     * Detaches both listeners from the old client before replacing it, so the old client's
     * callbacks stop reaching this player. The new client must not be null, since listeners are
     * added to it directly.
     */
    public void setRemoteMediaClient(RemoteMediaClient remoteMediaClient) {
        if (AppConfig.DEBUG)
            StitcherLogger.d(logTag, "setRemoteMediaClient(): remoteMediaClient = " + remoteMediaClient);
        releaseListeners();

        this.remoteMediaClient = remoteMediaClient;
        progressListener = new RemoteMediaClient.ProgressListener() {
            public void onProgressUpdated(long progressMs, long durationMs) {
                // Progress is taken only for this player's own playlist and when no seek is
                // pending.
                if (playlistIdsInSync && seekResult == null) {
                    streamOffset = (int) progressMs;
                }
            }
        };
        // The receiver reports progress every 1000 ms.
        this.remoteMediaClient.addProgressListener(progressListener, 1000);

        remoteListener = new RemoteMediaClient.Listener() {
            // In debug builds it logs the name of the calling callback, read from the second stack
            // frame.
            private void logCallback(String str) {
                if (AppConfig.DEBUG) {
                    StackTraceElement[] stack = new Throwable().fillInStackTrace().getStackTrace();
                    if (AppConfig.DEBUG)
                        StitcherLogger.d(logTag, "RemoteMediaClient.Listener " + stack[1].getMethodName() + str);
                }
            }

            public void onMetadataUpdated() {
                logCallback("");
            }

            public void onStatusUpdated() {
                logCallback("");
                // Each status update that carries a MediaStatus feeds its player state into
                // handleStatusUpdate.
                MediaStatus mediaStatus = CastPlayer.this.remoteMediaClient.getMediaStatus();
                if (mediaStatus != null) handleStatusUpdate(mediaStatus.getPlayerState());
            }

            public void onQueueStatusUpdated() {
                logCallback("");
            }

            public void onPreloadStatusUpdated() {
                logCallback("");
                // Each preload update may trim the receiver queue when cu.a().l() is false.
                clearQueueAfterCurrent();
            }

            public void onSendingRemoteMediaRequest() {
                logCallback("");
            }

            public void onAdBreakStatusUpdated() {
                logCallback("");

            }
        };
        this.remoteMediaClient.addListener(remoteListener);

        syncCurrentPosition();
    }

    /**
     * Works out whether the receiver has moved to another episode and makes the app follow. It
     * does nothing without a listener, with differing playlist ids, while a new queue is pending,
     * or when a jump offset is set.
     */
    public void detectCastingDifferentEpisode(boolean detectStopped) {
        if (AppConfig.DEBUG)
            StitcherLogger.d(logTag, "detectCastingDifferentEpisode(): force = " + detectStopped);
        if (this.statusListener == null) {
            if (AppConfig.DEBUG)
                StitcherLogger.d(logTag, "detectCastingDifferentEpisode(): no listener!");

        } else if (!playlistIdsEqual() || this.queueUpdated || this.queuePlayOffset != -1) {
            if (AppConfig.DEBUG)
                StitcherLogger.i(logTag, "detectCastingDifferentEpisode(): doing nothing due to different PlaylistIds or updating queue");

        } else if (detectStopped) {
            // From a playing status: a receiver episode that is neither 0 nor the app's current
            // one ends the app's episode without advancing, and broadcasts its playlist index to
            // play.
            long castingEpisodeId;
            castingEpisodeId = getPlayingEpisodeId();
            if (castingEpisodeId == 0 || castingEpisodeId == PlaybackService.getCurrentEpisodeId()) return;
            if (AppConfig.DEBUG)
                StitcherLogger.d(logTag, "detectCastingDifferentEpisode(): calling onCompletion(false)...");
            onCompletion(false);
            int index = PlaybackService.getEpisodeIndex(castingEpisodeId);
            if (index >= 0) {
                if (AppConfig.DEBUG)
                    StitcherLogger.i(logTag, "detectCastingDifferentEpisode(): calling PLAY_FROM_PLAYLIST_WITHOUT_PAUSING episodeIndex = " + index);
                StitcherApp.sendLocalBroadcast(new Intent("PLAY_FROM_PLAYLIST_WITHOUT_PAUSING").putExtra("position", index));
            } else if (AppConfig.DEBUG)
                StitcherLogger.e(logTag, "detectCastingDifferentEpisode(): could not find index in playlist - playlists out of sync!");
        } else {
            long episodeId;
            // From idle or paused: if the receiver is loading its next item, the app advances too,
            // with pending flags set to swallow the resulting transitions.
            if (remoteMediaClient.isLoadingNextItem()) {
                if (AppConfig.DEBUG)
                    StitcherLogger.d(logTag, "detectCastingDifferentEpisode(): calling onCompletion(false) due to isLoadingNextItem...");
                setPendingPause(true);
                setPendingPlay(true);
                onCompletion(true);
                return;
            }
            episodeId = getPlayingEpisodeId();
            // The expected next episode is taken relative to the last persisted cast episode, not
            // the app's current one.
            long nextEpisodeId = PlaybackService.getNextEpisodeId(StitcherApp.getLongPreference("cast_episode_id", 0L));
            if (episodeId == 0) {
                int idleReason = remoteMediaClient.getIdleReason();
                if (AppConfig.DEBUG)
                    StitcherLogger.i(logTag, "detectCastingDifferentEpisode(): current episdoe ID: " + episodeId + " next episode ID: " + nextEpisodeId + " idleReason: " + idleReason + " QueueItemIndex: " + this.queueItemIndex + " calling onCompletion(false)...");
                // With no current receiver item, playback ends by advancing when there is no next
                // episode or the last loaded item was playing. Otherwise it falls through, and the
                // branch below does not apply to id 0.
                if (nextEpisodeId == 0 || isEndOfQueue()) {
                    onCompletion(true);
                    return;
                }
            }
            long playbackServiceEpisodeId2 = PlaybackService.getCurrentEpisodeId();
            if (episodeId != 0 && episodeId != playbackServiceEpisodeId2) {
                if (AppConfig.DEBUG)
                    StitcherLogger.d(logTag, "detectCastingDifferentEpisode(): new Cast episode ID: " + episodeId);
                // The app advances only when the receiver moved exactly to the expected next
                // episode; any other episode is left alone here.
                if (episodeId == nextEpisodeId) {
                    if (AppConfig.DEBUG)
                        StitcherLogger.i(logTag, "detectCastingDifferentEpisode(): calling onCompletion(true)... next episode ID: " + nextEpisodeId);
                    setPendingPause(true);
                    setPendingPlay(true);
                    onCompletion(true);
                }
            }
        }
    }

    @Override
    public void start() {
        long episodeId, playbackServiceEpisodeId;
        if (AppConfig.DEBUG) StitcherLogger.d(logTag, "start...");
        episodeId = getPlayingEpisodeId();
        playbackServiceEpisodeId = PlaybackService.getCurrentEpisodeId();
        try {
            if ((this.queueUpdated || this.queuePlayOffset >= 0 || episodeId != playbackServiceEpisodeId || !playlistIdsEqual())) {
                // The index must lie inside queueItems, so a queue cleared by onError makes start
                // do nothing.
                if (this.queueItems == null || this.queueItemIndex < 0 || this.queueItemIndex >= this.queueItems.length) {
                    if (AppConfig.DEBUG)
                        StitcherLogger.e(logTag, "start doing nothing due to no data source(s)!");
                } else {
                    if (AppConfig.DEBUG)
                        StitcherLogger.d(logTag, "start index: " + this.queueItemIndex);
                    checkForHeardEpisodes();
                    // After the heard check, the stored episode is zeroed, so a later check
                    // compares against 0 rather than the episode casting before this load.
                    StitcherApp.putLongPreference("cast_episode_id", 0L);
                    setPendingPause(true);
                    setPendingPlay(true);
                    this.playlistIdsInSync = false;
                    // The item's start time is in seconds; e.g. 300.0 becomes 300000 ms, which
                    // getCurrentPosition returns until the receiver reports progress.
                    this.streamOffset = (int) (this.queueItems[this.queueItemIndex].getStartTime() * 1000);
                    // A jump is tried first, and any failure falls through to a full queueLoad.
                    boolean skipped = (this.queuePlayOffset >= 0);
                    if (skipped) {
                        if (AppConfig.DEBUG)
                            StitcherLogger.d(logTag, "start calling skipTo queue offset of " + this.queuePlayOffset);
                        skipped = skipTo(this.queuePlayOffset);
                    }
                    if (!skipped) {
                        this.queuePlayOffset = -1;
                        // queueUpdated stays set until the receiver reports playing, which keeps
                        // seekTo and playlist-change detection quiet meanwhile.
                        this.queueUpdated = true;
                        try {
                            if (this.queueLoadResult != null) {
                                if (AppConfig.DEBUG)
                                    StitcherLogger.d(logTag, "start cancelling pending queueLoad...");
                                this.queueLoadResult.cancel();
                            }
                        } catch (Exception e) {
                            StitcherLogger.e(logTag, e);
                        }
                        // The receiver queue holds at most QUEUE_WINDOW_SIZE items around the playing one.
                        if (queueItems.length <= QUEUE_WINDOW_SIZE) {
                            if (AppConfig.DEBUG)
                                StitcherLogger.d(logTag, "start queueLoad all " + this.queueItems.length + " episodes - playing index: " + this.queueItemIndex);
                            this.queueStartOffset = 0;
                            // The whole local queue fits, so the receiver start index equals
                            // queueItemIndex.
                            this.queueLoadResult = remoteMediaClient.queueLoad(this.queueItems, this.queueItemIndex, 0, this.queueCustomData);
                        } else {
                            // The window starts at the playing item but is pulled back so it ends
                            // at the array's end. Example: 40 items and index 30 give 30 + 16 >
                            // 40, so start is 24, loading 24..39 with receiver index 6; index 5
                            // gives window 5..20 with receiver index 0.
                            this.queueStartOffset = this.queueItemIndex;
                            if (this.queueItemIndex + QUEUE_WINDOW_SIZE > this.queueItems.length)
                                this.queueStartOffset = this.queueItems.length - QUEUE_WINDOW_SIZE;
                            MediaQueueItem[] queueItems = new MediaQueueItem[QUEUE_WINDOW_SIZE];
                            for (int x = 0; x < queueItems.length; x++) {
                                queueItems[x] = this.queueItems[this.queueStartOffset + x];
                            }
                            if (AppConfig.DEBUG)
                                StitcherLogger.d(logTag, "start queueLoad queueing " + QUEUE_WINDOW_SIZE + " episodes of " + this.queueItems.length + " - playing index: " + (this.queueItemIndex - this.queueStartOffset) + " StartOffset: " + this.queueStartOffset + " PlaylistIndex: " + this.queueItemIndex);
                            this.queueLoadResult = remoteMediaClient.queueLoad(queueItems, this.queueItemIndex - this.queueStartOffset, 0, this.queueCustomData);
                        }
                        if (this.queueLoadResult != null) {
                            // The result is awaited for up to 30 seconds, and a failed load is
                            // reported through onError(1, statusCode).
                            this.queueLoadResult.setResultCallback(new ResultCallback() {
                                @Override
                                public void onResult(Result result) {
                                    try {
                                        queueLoadResult = null;
                                        int statusCode = result.getStatus().getStatusCode();
                                        String statusMessage = result.getStatus().getStatusMessage();
                                        if (AppConfig.DEBUG)
                                            StitcherLogger.d(logTag, "start queueLoad result: " + statusCode + " - \"" + statusMessage + "\"");
                                        if (!result.getStatus().isSuccess()) {
                                            CastPlayer.this.onError(1, statusCode);
                                            StitcherLogger.breadcrumb(logTag, "start queueLoad result: " + statusCode + " - \"" + statusMessage + "\"");
                                        }
                                    } catch (Exception e) {
                                        StitcherLogger.e(logTag, e);
                                    }
                                }

                            }, 30, TimeUnit.SECONDS);
                        }
                    }
                }
            } else {
                if (AppConfig.DEBUG)
                    StitcherLogger.d(logTag, "start doing nothing due to same episode id: " + episodeId);
                // A paused receiver is resumed only if it was not already paused when this player
                // first saw it.
                if (isPaused()) {
                    if (!this.pausedOnStartup) {
                        if (AppConfig.DEBUG) StitcherLogger.d(logTag, "start playing from paused state...");
                        setPendingPlay(true);
                        this.remoteMediaClient.play();
                    }
                } else if (isPlaying()) {
                    try {
                        // play is sent again to a playing receiver, and the completion check is
                        // armed for the next idle.
                        this.remoteMediaClient.play();
                    } catch (Exception e) {
                        StitcherLogger.e(logTag, e);
                    }
                    this.needsCompletionCheck = true;
                }
            }
        } catch (Exception e) {
            StitcherLogger.breadcrumb(logTag, "start() exception. QueueUpdated = " + this.queueUpdated + " " +
                    "QueuePlayOffset = " + queuePlayOffset + " castEpisodeId = " + episodeId + " " +
                    "currentEpisodeId = " + playbackServiceEpisodeId + " playlistIdsEqual() = " + playlistIdsEqual(), e);
        }
        // After any start, a later start will resume a paused receiver.
        this.firstStatusUpdate = false;
        this.pausedOnStartup = false;
    }

    /**
     * Only forwards to the listener; playNext tells it whether to go on to the next episode.
     */
    public void onCompletion(boolean playNext) {
        if (AppConfig.DEBUG) StitcherLogger.i(logTag, "onCompletion(): playNext = " + playNext);
        if (this.statusListener != null) {
            this.statusListener.onCompletion(this, playNext);
        } else if (AppConfig.DEBUG) {
            StitcherLogger.d(logTag, "onCompletion(): no listener!");
        }
    }

    @Override
    public boolean isPlaying() {
        boolean playing = false;
        if (isCastAvailable()) {
            try {
                if (this.remoteMediaClient != null && this.remoteMediaClient.isPlaying()) {
                    playing = true;
                }
            } catch (Exception e) {
                StitcherLogger.e(logTag, e);
            }
        }
        if (AppConfig.DEBUG) StitcherLogger.d(logTag, "isPlaying(): playing = " + playing);
        return playing;
    }

    @Override
    public int getCurrentPosition() {
        return this.streamOffset;
    }

    @Override
    public int getDuration() {
        int duration = 0;
        if (isCastAvailable()) {
            try {
                duration = (int) this.remoteMediaClient.getStreamDuration();
            } catch (Exception e) {
                StitcherLogger.e(logTag, e);
            }
        }
        if (AppConfig.DEBUG) StitcherLogger.d(logTag, "getDuration(): duration = " + duration);
        return duration;
    }

    @Override
    public void pause() {
        if (AppConfig.DEBUG) StitcherLogger.d(logTag, "pause()");
        if (isCastAvailable()) {
            try {
                if (this.remoteMediaClient != null) {
                    // pendingPause is set only when a paused transition will follow; an already
                    // paused receiver would repeat its state, handleStatusUpdate would ignore it,
                    // and the flag would then swallow a later real pause.
                    if (isPlayingOrBuffering()) setPendingPause(true);
                    this.remoteMediaClient.pause();
                }
            } catch (Exception e) {
                StitcherLogger.e(logTag, e);
            }
        }
    }

    @Override
    public void stop() {
        if (AppConfig.DEBUG) StitcherLogger.d(logTag, "stop()");
        if (isCastAvailable()) {
            try {
                if (this.remoteMediaClient != null) {
                    // Same rule as in pause: the flag is set only when a state change will follow.
                    if (isPlayingOrBuffering()) setPendingPause(true);
                    this.remoteMediaClient.stop();
                }
            } catch (Exception e) {
                StitcherLogger.e(logTag, e);
            }
        }
    }

    @Override
    public void reset() {
    }

    @Override
    public void release() {
        boolean hasUnfinishedLogin = cu.a().r();
        if (AppConfig.DEBUG)
            StitcherLogger.d(logTag, "release(): CastHelper.isRemote() = " + CastManager.isRemote() + " : hasUnfinishedLogin = " + hasUnfinishedLogin);
        CastPlayer.lastPlayerState = MediaStatus.PLAYER_STATE_IDLE;
        if (hasUnfinishedLogin || !CastManager.isRemote()) uninitialize();
        if (hasUnfinishedLogin) CastManager.getInstance().endSession();
        StitcherApp.getHandler().removeCallbacks(this.heardCheckRunnable);
        StitcherApp.getHandler().removeCallbacks(this.interruptedRunnable);
    }

    /**
     * Returns 0 when there is no client, current item or episode id, or when the id is not
     * numeric.
     */
    public long getPlayingEpisodeId() {
        long episodeId = 0;
        try {
            String episodeIdStr = getCurrentItemString(episodeIdKey);
            if (!TextUtils.isEmpty(episodeIdStr)) episodeId = Long.parseLong(episodeIdStr);
        } catch (Exception e) {
            StitcherLogger.e(logTag, e);
        }
        if (AppConfig.DEBUG) StitcherLogger.d(logTag, "getPlayingEpisodeId(): eid = " + episodeId);
        return episodeId;
    }

    /**
     * Never null: a missing id comes back as an empty string, which handleStatusUpdate treats as
     * invalid.
     */
    public String getPlaylistId() {
        String playlistId = getCurrentItemString(playlistIdKey);
        if (playlistId == null) playlistId = "";
        if (AppConfig.DEBUG) StitcherLogger.d(logTag, "getPlaylistId(): pid = " + playlistId);
        return playlistId;
    }

    public boolean isPlayingOrBuffering() {
        boolean isPlaying = false;
        if (isCastAvailable()) {
            try {
                if (this.remoteMediaClient != null && (this.remoteMediaClient.isPlaying() ||
                        this.remoteMediaClient.isBuffering())) {
                    isPlaying = true;
                }
            } catch (Exception e) {
                StitcherLogger.e(logTag, e);
            }
        }
        if (AppConfig.DEBUG) StitcherLogger.d(logTag, "isPlayingOrBuffering(): " + isPlaying);
        return isPlaying;
    }

    public boolean isPaused() {
        boolean isPaused = false;
        if (isCastAvailable()) {
            try {
                if (this.remoteMediaClient != null && this.remoteMediaClient.isPaused()) {
                    isPaused = true;
                }
            } catch (Exception e) {
                StitcherLogger.e(logTag, e);
            }
        }
        if (AppConfig.DEBUG) StitcherLogger.d(logTag, "isPaused(): paused = " + isPaused);
        return isPaused;
    }

    /**
     * True when queueItemIndex is the last loaded index. Example: 10 items, start 0 and index 9
     * give true; with a null queue the last index is -1.
     */
    public boolean isEndOfQueue() {
        boolean atEnd = false;
        try {
            int lastIndex = getEndOfQueueIndex();
            if (AppConfig.DEBUG)
                StitcherLogger.d(logTag, "endOfQueue(): lastIndex = " + lastIndex + " QueueItemIndex = " + this.queueItemIndex);
            if (lastIndex == this.queueItemIndex) {
                atEnd = true;
            }
        } catch (Exception e) {
            StitcherLogger.e(logTag, e);
        }
        if (AppConfig.DEBUG) StitcherLogger.i(logTag, "endOfQueue(): returning " + atEnd);
        return atEnd;
    }

    /**
     * Removes both listeners from the current client. When no client is set, the listener fields
     * are left as they are.
     */
    public void releaseListeners() {
        if (AppConfig.DEBUG) StitcherLogger.d(logTag, "releaseListeners()");
        try {
            if (this.remoteMediaClient != null) {
                if (this.remoteListener != null) {
                    this.remoteMediaClient.removeListener(this.remoteListener);
                    this.remoteListener = null;
                }
                if (this.progressListener != null) {
                    this.remoteMediaClient.removeProgressListener(this.progressListener);
                    this.progressListener = null;
                    return;
                }
                return;
            }
        } catch (Exception e) {
            StitcherLogger.e(logTag, e);
        }
    }

    /**
     * Detaches from the client and resets the playback flags and pending results, without
     * cancelling those requests. The finally block always clears the client and the shared player
     * state, so setRemoteMediaClient must be called before any method that uses the client.
     */
    public void uninitialize() {
        try {
            if (AppConfig.DEBUG) StitcherLogger.d(logTag, "uninitialize()");
            releaseListeners();

            // The persisted cast data is cleared only when no session remains active; while one
            // is, it is kept for comparison on the next status.
            if (!CastManager.isSessionActive()) {
                if (AppConfig.DEBUG) StitcherLogger.d(logTag, "uninitialize cleaning casting episode data");
                StitcherApp.putLongPreference("cast_episode_id", 0L);
                StitcherApp.putStringPreference("cast_playlist_id", "");
                saveQueueEpisodes("");
            }

            // The receiver is stopped only when it was playing this player's playlist.
            if (this.playlistIdsInSync) {
                stop();
            }
            setPendingPause(false);
            setPendingPlay(false);
            this.playlistIdsInSync = false;

            this.seekResult = null;
            this.queueLoadResult = null;
            this.queueJumpResult = null;

        } catch (Exception e) {
            StitcherLogger.e(logTag, e);
        } finally {
            if (AppConfig.DEBUG) StitcherLogger.d(logTag, "uninitialize(): setting RemoteMediaClient to null");
            this.remoteMediaClient = null;
            CastPlayer.lastPlayerState = MediaStatus.PLAYER_STATE_IDLE;
        }
    }

    public String getLastPlaylistId() {
        String playlistId = StitcherApp.getStringPreference("cast_playlist_id", "");
        if (AppConfig.DEBUG) StitcherLogger.d(logTag, "getLastPlaylistId returning " + playlistId);
        return playlistId;
    }

    /**
     * Arms the one-shot heard check; the next status update or the 3-second runnable, whichever
     * comes first, runs it.
     */
    public void setShouldCheckForHeardEpisodes() {
        if (AppConfig.DEBUG) StitcherLogger.d(logTag, "setShouldCheckForHeardEpisodes");
        this.checkHeardEpisodes = true;
        StitcherApp.getHandler().postDelayed(this.heardCheckRunnable, 3000);
    }

    /**
     * Returns an empty string when no queue has been saved or uninitialize cleared it.
     */
    public String getQueueEpisodes() {
        return StitcherApp.getStringPreference("cast_queue_episodes", "");
    }
}
