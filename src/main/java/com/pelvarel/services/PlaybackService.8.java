package com.pelvarel.services;

import android.annotation.TargetApi;
import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.support.v7.cr;
import android.support.v7.cu;
import com.android.volley.toolbox.ImageLoader;
import com.pelvarel.api.classes.AppConfig;
import com.pelvarel.api.classes.Episode;
import com.pelvarel.api.classes.Playlist2;
import com.pelvarel.app.PlayerControl;
import com.pelvarel.app.StitcherApp;
import com.pelvarel.utils.PlaylistStore;
import com.pelvarel.utils.StitcherLogger;
import com.pelvarel.utils.UrlUtils;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.Random;
import java.util.concurrent.TimeUnit;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class PlaybackService extends Service implements
        AudioManager.OnAudioFocusChangeListener,
        ImageLoader.ImageListener,
        PlayerControl.PlayerListener
{
    /**
     * 7 seconds, i.e. 7,000 ms.
     */
    private static final long STALL_TIMEOUT_MS       = TimeUnit.MILLISECONDS.convert(7, TimeUnit.SECONDS);

    /**
     * 5 minutes, i.e. 300,000 ms.
     */
    private static final long WAIT_TIMEOUT_MS        = TimeUnit.MILLISECONDS.convert(5, TimeUnit.MINUTES);

    public enum PlaybackStatus2 { PLAYING, PAUSED, NO_FEED_LOADED, LOADING }

    public enum PlayerState { IDLE, INITIALIZED, LOADING, LOADER, LOADED, STARTED, PAUSED, STOPPED, ERROR, FINISHED }

    private static int            randomId              = new Random().nextInt();
    private static PlayerState    playerState           = PlayerState.IDLE;
    private static PlayerControl  mediaPlayer           = null;
    private static WifiManager.WifiLock wifiLock        = null;
    private static ImageLoader    imageLoader           = null;
    private static PlaylistStore connectivityChecker   = null;
    private static cr appSettings           = null;
    private static cu      bufferHelper          = null;
    private static AudioManager   audioManager          = null;

    private static Episode currentEpisode;
    private static boolean currentEpisodeIsCached;

    private static boolean wasIncomplete = false;

    private static long stationId;
    private static int playlistIndex;

    private static int bufferingPercent;

    private static int liveTimeSeconds;

    private static boolean artworkPending;

    private static int lastWatchdogPosition;

    /**
     * Background thread that fetches one episode's audio, then under the class lock decides
     * whether to retry, move on to the next playable episode, or stop.
     */
    private static final class AudioDownloader extends Thread
    {
        private static final String TAG = AudioDownloader.class.getSimpleName();
        /**
         * 123 seconds, i.e. 123,000 ms.
         */
        private static final long   READ_TIMEOUT = TimeUnit.MILLISECONDS.convert(123, TimeUnit.SECONDS);

        /**
         * Shared by every downloader instance, not per episode. It is reset to 4 on success, when
         * giving up on a non-playable episode, and whenever the chain stops.
         */
        private static int retriesLeft = 4;

        public final Episode episode;
        public boolean stopRequested;

        File tempFile;
        File cacheFile;
        private HttpURLConnection    connection   = null;
        private InputStream          inputStream  = null;
        private OutputStream         outputStream = null;
        private long              bytesWritten = 0;
        private long              bytesProcessed = 0;
        private boolean           isDownloading;
        private DownloadService.DownloadResult downloadState;

        /**
         * Order matters: a missing episode or one that already has a local file returns before the
         * retry cap is checked, and only then is the network touched.
         */
        private DownloadService.DownloadResult download()
        {
            Episode existingEpisode;
            if (connectivityChecker.isSaved(episode)) {
                existingEpisode = connectivityChecker.getSavedEpisode(episode.getId());
            } else {
                existingEpisode = connectivityChecker.getEpisode(episode.getId());
            }

            if (existingEpisode == null)
            {
                if (AppConfig.DEBUG) logEpisodeInfo(episode, ">> SKIPPING AUDIO FILE because EPISODE NOT FOUND");
                return DownloadService.DownloadResult.NULL;
            }

            if (hasLocalFile(existingEpisode))
            {
                if (AppConfig.DEBUG) logEpisodeInfo(episode, ">> SKIPPING AUDIO FILE because ALREADY CACHED and/or DOWNLOADED");
                return DownloadService.DownloadResult.CACHED;
            }

            // Stored retry count of 4 or more means this episode is not fetched again.
            if (existingEpisode.getRetries() >= 4)
            {
                if (AppConfig.DEBUG) logEpisodeInfo(episode, ">> SKIPPING AUDIO FILE because MAX RETRIES EXCEEDED");
                return DownloadService.DownloadResult.NULL;
            }

            String tempUrl = UrlUtils.tempName(episode);

            DownloadService.DownloadResult rc = download(tempUrl);

            // On success or cached, the temp name is recorded as the episode's file. On any
            // failure the stored path is cleared to null so no partial file is referenced.
            switch (rc)
            {
                case CACHED:
                case SUCCESS:
                    episode.setCoverUrl(tempUrl);
                    connectivityChecker.updateEpisodeFile(episode.getId(), tempUrl);
                    break;
                case NO_SPACE:
                case NULL:
                case FAILURE:
                    episode.setCoverUrl(null);
                    connectivityChecker.updateEpisodeFile(episode.getId(), null);
                    break;
            }

            return rc;
        }

        /**
         * The connection is nulled in finally, so a second call only logs and does nothing.
         */
        private void disconnect()
        {
            if (AppConfig.DEBUG) logEpisodeInfo(episode, connection == null ? ">>>> ALREADY DISCONNECTED from server" : ">>>> DISCONNECT from server");

            if (connection != null)
            {
                try {
                    connection.setConnectTimeout(1);
                    connection.setReadTimeout(1);
                    connection.disconnect();
                } catch (Exception ex) {
                    StitcherLogger.e(TAG, ex);
                } finally {
                    connection = null;
                }
            }
        }

        /**
         * Only sets the flag, and logs just on the first call. The finally block in run reads the
         * flag to stop chaining further downloads.
         */
        public void abort()
        {
            if (!stopRequested)
            {
                stopRequested = true;

                if (AppConfig.DEBUG) logEpisodeInfo(episode, ">>>> ABORTING AUDIO FILE");
            }
        }

        // Restarts the download of the current episode when no bytes arrived since the last check
        public void reportProgress()
        {
            // Same lock as the decision block in run, so a watchdog restart cannot interleave with
            // choosing the next download.
            synchronized (AudioDownloader.class)
            {
                // Progress seen: snapshot the counter and re-arm the watchdog for another check.
                if (bytesWritten != bytesProcessed)
                {
                    bytesWritten = bytesProcessed;

                    if (AppConfig.DEBUG) logEpisodeInfo(episode, String.format(">>>>>> Processed %,d bytes", bytesProcessed));

                    startAudioWatchdog2();
                }
                else
                {
                    stopAudioDownload2();
                    startAudioDownloadAsync2(currentEpisode);
                }
            }

        }

        @Override
        public void run()
        {
            // A null episode returns before the watchdog is armed, so there is nothing to stop.
            if (episode == null) return;

            try
            {
                this.setPriority(NORM_PRIORITY);

                if (AppConfig.DEBUG) logEpisodeInfo(episode, ">> DOWNLOADING");

                startAudioWatchdog2();

                downloadState = download();
            }
            catch (Exception ex)
            {
                StitcherLogger.e(TAG, ex);
            }
            finally
            {
                if (AppConfig.DEBUG && !stopRequested) logEpisodeInfo(episode, ">>>> " + downloadState);

                // Runs on every exit path, including exceptions and aborts, so the watchdog never
                // outlives this thread.
                stopAudioWatchdog2();

                synchronized (AudioDownloader.class)
                {
                    Episode nextEpisode = null;
                    Episode nextPlayable = findNextPlayableEpisode();

                    // isPlayable: this episode is the next playable one. isOpen: it is the episode
                    // currently loaded in the player.
                    boolean isPlayable = nextPlayable != null && nextPlayable.getId() == episode.getId();
                    boolean isOpen = currentEpisode != null && currentEpisode.getId() == episode.getId();

                    switch (downloadState)
                    {
                        case SUCCESS:
                        case CACHED:

                            connectivityChecker.markDownloaded(episode);

                            StitcherApp.broadcast(new Intent("DOWNLOAD_UPDATED"));

                            if (isOpen)
                            {
                                // The whole file is on disk, so buffering is reported as complete.
                                bufferingPercent = 100;

                                if (isActive()) updateBufferedPercent(bufferingPercent);

                                retriesLeft = 4;

                                startMediaLoadingAsync2();

                                // Chain straight on to prefetching the next playable episode.
                                nextEpisode = nextPlayable;
                            }
                            break;
                        // Falls through: a full disk also marks the download as failed, like NULL.
                        case NO_SPACE:
                            StitcherApp.broadcast(new Intent("UNAVAILABLE_STORAGE_FULL"));
                        case NULL:
                            connectivityChecker.markDownloadFailed(episode);

                            if (isOpen && !artworkPending && PlayerState.LOADING.equals(playerState)  && bufferHelper.h()) errorAsync2();
                            break;
                        case FAILURE:
                            connectivityChecker.markDownloadFailed(episode);

                            // Retries are spent only on the open episode or the next playable one.
                            // Starting from 4, failures leave 3, 2, 1 and 0, each of which
                            // retries. The fifth failure reaches -1 and gives up, so at most five
                            // attempts are made.
                            if (isOpen || isPlayable)
                            {
                                retriesLeft--;

                                if (retriesLeft >= 0)
                                {
                                    if (AppConfig.DEBUG) logEpisodeInfo(episode, ">>>> FAILURE RETRIES REMAINING = " + retriesLeft);

                                    nextEpisode = episode;
                                }
                                else if (!isPlayable)
                                {
                                    retriesLeft = 4;

                                    if (!artworkPending && hasPendingEpisode() && !isStartedWithEpisode()) errorAsync2();

                                    // 0 is sent when the episode has no feed.
                                    long feedId = episode.getFeed() == null ? 0 : episode.getFeed().getId();
                                    long episodeId = episode.getId();

                                    PostService.ActionIntents.sendContentError(feedId, episodeId);

                                    nextEpisode = nextPlayable;
                                }
                            }
                            break;
                    }

                    // An abort or nothing left to fetch ends the chain. Otherwise the next
                    // download starts, which is this same episode when retrying.
                    if (stopRequested || nextEpisode == null)
                    {
                        retriesLeft = 4;
                        appSettings.O();
                    }
                    else
                    {
                        startAudioDownloadAsync2(nextEpisode);
                    }
                }
            }
        }
    }

    /**
     * Helpers that only broadcast an action intent with its extras. Receivers read the extras by
     * these exact key strings.
     */
    public static class PlayIntents
    {
        public static void playAlert()
        {
            StitcherApp.broadcast(new Intent("PLAY_ALERT"));
        }

        public static void playFrontPageItems(int position)
        {
            Intent intent = new Intent("PLAY_FRONT_PAGE_ITEMS");
            intent.putExtra("position", position);

            StitcherApp.broadcast(intent);
        }

        public static void playListenLater(long episodeId)
        {
            Intent intent = new Intent("PLAY_LISTEN_LATER");
            intent.putExtra("episodeId", episodeId);

            StitcherApp.broadcast(intent);
        }

        public static void playFeedEpisode(long feedId, long episodeId)
        {
            Intent intent = new Intent("PLAY_FEED_EPISODE");
            intent.putExtra("feedId", feedId);
            intent.putExtra("episodeId", episodeId);

            StitcherApp.broadcast(intent);
        }

        public static void playStation(long stationId, long listId, long feedId)
        {
            Intent intent = new Intent("PLAY_STATION");
            intent.putExtra("stationId", stationId);
            intent.putExtra("listId", listId);
            intent.putExtra("feedId", feedId);

            StitcherApp.broadcast(intent);
        }

        public static void playFeed(long feedId, boolean allowWelcomeAdCart)
        {
            Intent intent = new Intent("PLAY_FEED");
            intent.putExtra("feedId", feedId);
            intent.putExtra("KEY_ALLOW_WELCOME_AD_CART", allowWelcomeAdCart);

            StitcherApp.broadcast(intent);
        }

        public static void playRecoPlaylist(long parentFeedId, boolean parentFeedIncluded, Playlist2 playlist, boolean isWizardReco)
        {
            Intent intent = new Intent("PLAY_RECO_PLAYLIST");
            intent.putExtra("parentFeedId", parentFeedId);
            intent.putExtra("parentFeedIncluded", parentFeedIncluded);
            intent.putExtra("playList", playlist);
            intent.putExtra("wizardRecoPlaylist", isWizardReco);

            StitcherApp.broadcast(intent);
        }
    }
}
