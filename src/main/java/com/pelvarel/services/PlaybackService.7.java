package com.pelvarel.services;

import android.annotation.TargetApi;
import android.app.NotificationManager;
import android.app.Service;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.support.v7.cr;
import android.support.v7.cu;
import android.text.TextUtils;
import com.android.volley.toolbox.ImageLoader;
import com.pelvarel.api.classes.AppConfig;
import com.pelvarel.api.classes.Episode;
import com.pelvarel.app.PlayerControl;
import com.pelvarel.utils.StitcherLogger;
import com.pelvarel.utils.SortOptions;
import com.pelvarel.utils.PlaylistStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.TimeUnit;

@TargetApi(21)
public class PlaybackService extends Service implements AudioManager.OnAudioFocusChangeListener, ImageLoader.ImageListener, PlayerControl.PlayerListener {
    private static final String TAG = PlaybackService.class.getSimpleName();

    private static PlayerState playerState = PlayerState.IDLE;

    private static PlaylistStore playlistStore = null;

    private static boolean isAuthPrompted;

    private static int randomId = new Random().nextInt();
    private static PlayerControl mediaPlayer = null;

    private static WifiManager.WifiLock wifiLock = null;

    private static NotificationManager notificationManager = null;
    private static ImageLoader imageLoader = null;

    private static long stationId;
    private static Episode currentEpisode;
    private static int liveTimeSeconds;

    private static cr appSettings = null;
    private static cu bufferHelper = null;
    private static boolean artworkPending = false;

    private static final long STALL_TIMEOUT_MS = TimeUnit.MILLISECONDS.convert(7, TimeUnit.SECONDS);

    private static final long WAIT_TIMEOUT_MS = TimeUnit.MILLISECONDS.convert(5, TimeUnit.MINUTES);

    /**
     * Downloads one episode's audio into the directory from appSettings.K(), writing to a fixed
     * temporary name and renaming it to the final name only when the whole file has arrived.
     */
    private static final class AudioDownloader extends Thread {
        private static final String TAG = AudioDownloader.class.getSimpleName();

        private static final long CONNECT_TIMEOUT = TimeUnit.MILLISECONDS.convert(33, TimeUnit.SECONDS);
        private static final long READ_TIMEOUT = TimeUnit.MILLISECONDS.convert(2 * 60 + 3, TimeUnit.SECONDS);

        public final Episode episode;
        public boolean stopRequested;
        private HttpURLConnection connection = null;
        private InputStream inputStream = null;
        private OutputStream outputStream = null;
        private long contentLength = -1;
        private long bytesWritten = 0;
        private long bytesProcessed = 0;

        private boolean isDownloading;
        File directory;
        File cacheFile;
        File tempFile;
        private DownloadService.DownloadResult downloadState;

        private static int retriesLeft = 4;

        /**
         * Returns NULL for an empty URL or filename or a file-not-found reply, CACHED if the
         * target already exists, NO_SPACE when storage is short, SUCCESS only after the rename,
         * and FAILURE otherwise.
         */
        private DownloadService.DownloadResult download(String filename) {
            String path = SortOptions.getStreamUrl();
            // Up to three attempts; each redirect uses one of them
            int retries = 3;
            // The loop ends as soon as one attempt succeeds, because isDownloading then holds
            // true.
            while (!isDownloading && retries-- > 0) {
                if (TextUtils.isEmpty(path) || TextUtils.isEmpty(filename)) {
                    return DownloadService.DownloadResult.NULL;
                }
                URL url = null;
                try {
                    url = new URL(path);
                } catch (MalformedURLException ex) {
                    if (AppConfig.DEBUG) {
                        StitcherLogger.e(TAG, ">>>> Malformed URL = \"" + path + "\"", ex);
                    }
                    return DownloadService.DownloadResult.FAILURE;
                }
                directory = appSettings.K();
                if (directory == null) {
                    return DownloadService.DownloadResult.FAILURE;
                }
                cacheFile = new File(directory, filename);
                // An existing file with this name counts as complete; its size is not checked.
                if (cacheFile.exists()) {
                    return DownloadService.DownloadResult.CACHED;
                }
                long freeSpace = appSettings.Q();
                // 104857600 bytes is 100 MiB, the free space that must remain before any download
                // starts.
                if (freeSpace < 104857600L) {
                    StitcherLogger.breadcrumb(TAG, "Insufficient Free Space Remaining", new RuntimeException(String.format("free space remaining = %,d bytes : url = %s", freeSpace, url)));
                    return DownloadService.DownloadResult.NO_SPACE;
                }
                // The final name only ever appears through the rename, so a file under that name
                // is never a partial one.
                tempFile = new File(directory, "((active.cache))");
                if (AppConfig.VERBOSE) {
                    StitcherLogger.d(TAG, ">>>> Downloading as \"" + filename + "\" from \"" + url + "\"");
                }
                try {
                    final byte[] buffer = new byte[65536];

                    HttpURLConnection.setFollowRedirects(true);

                    connection = HttpURLConnection.class.cast(url.openConnection());
                    // Starting at 503 sends a null connection to the default branch, which ends
                    // the attempts.
                    int responseCode = HttpURLConnection.HTTP_UNAVAILABLE;
                    if (connection != null) {
                        connection.setUseCaches(false);
                        connection.setDoInput(true);
                        connection.setDoOutput(false);
                        connection.setChunkedStreamingMode(0);
                        connection.setRequestProperty("Connection", "close");
                        connection.setRequestProperty("User-Agent", "PodcastApp/Android");
                        connection.setConnectTimeout(appSettings.a(CONNECT_TIMEOUT));
                        connection.setReadTimeout(appSettings.a(READ_TIMEOUT));

                        connection.connect();
                        // The input stream is opened before reading the status. For a 404 this
                        // throws FileNotFoundException, which becomes NULL below.
                        inputStream = connection.getInputStream();
                        responseCode = connection.getResponseCode();
                    }

                    switch (responseCode) {
                        case HttpURLConnection.HTTP_OK: {
                            outputStream = new FileOutputStream(tempFile);
                            if (AppConfig.VERBOSE) {
                                for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
                                    for (String s : header.getValue()) {
                                        StitcherLogger.d(TAG, ">>>>>> HEADER \"" + header.getKey() + "\" = \"" + s + "\"");
                                    }
                                }
                            }
                            // Counters are reset on every attempt, so a redirected attempt counts
                            // from zero.
                            bytesWritten = bytesProcessed = 0;
                            contentLength = connection.getContentLength();
                            if (AppConfig.VERBOSE) {
                                StitcherLogger.d(TAG, String.format(">>>>>> Expected file size is = %,d bytes", contentLength));
                            }
                            if (stopRequested) {
                                throw new Exception("Audio Download Thread Stop Requested");
                            }
                            // With a known size, the 100 MiB floor must still hold after the file
                            // is written. For example, 150 MiB free and a 60 MiB file leave 90
                            // MiB, which gives NO_SPACE. The finally block still runs and deletes
                            // the temporary file.
                            if (contentLength > 0) {
                                freeSpace = appSettings.Q();
                                long freeSpaceRemaining = freeSpace - contentLength;
                                if (freeSpaceRemaining < 104857600L) {
                                    StitcherLogger.breadcrumb(TAG, "Insufficient Free Space Remaining", new RuntimeException(String.format("free space remaining = %,d bytes : download size = %,d bytes : url = %s", freeSpace, contentLength, url)));
                                    return DownloadService.DownloadResult.NO_SPACE;
                                }
                            }
                            final long startTime = System.nanoTime();
                            for (int bytesCopied; (bytesCopied = inputStream.read(buffer)) != -1; ) {
                                if (stopRequested) {
                                    throw new Exception("Audio Download Thread Stop Requested");
                                }
                                bytesProcessed += bytesCopied;
                                outputStream.write(buffer, 0, bytesCopied);
                                // Progress is reported only for the episode that is currently
                                // selected. For example, 5,000,000 of 20,000,000 bytes gives 25.
                                if (contentLength > 0 && currentEpisode != null && currentEpisode.getId() == SortOptions.getCurrentEpisodeId()) {
                                    updateBufferedPercent((int) ((double) bytesProcessed / contentLength * 100));
                                }
                            }
                            if (AppConfig.VERBOSE) {
                                // Elapsed time is clamped to at least one second, so a 0.2 s
                                // transfer reports bytes per one second.
                                final double totalTimeSeconds = Math.max(1.0, (System.nanoTime() - startTime) / 1e9);
                                final long bytesProcessedPerSecond = (long) (bytesProcessed / totalTimeSeconds);
                                StitcherLogger.d(TAG, String.format(">>>>>> Total bytes processed = %,d bytes @ %,d bytes per second", bytesProcessed, bytesProcessedPerSecond));
                            }
                            if (contentLength < 0) {
                                // Size not reported: any received data counts as complete
                                isDownloading = (bytesProcessed > 0) ? true : false;
                            } else {
                                // A short body leaves the flag false, so the finally block deletes
                                // the temporary file.
                                isDownloading = (contentLength == bytesProcessed) ? true : false;
                            }
                            break;
                        }
                        case HttpURLConnection.HTTP_MOVED_PERM:
                        case HttpURLConnection.HTTP_MOVED_TEMP: {
                            // Get redirect URL from header field in response
                            final String redirectUrl = connection.getHeaderField("Location");
                            if (AppConfig.VERBOSE) {
                                StitcherLogger.i(TAG, ">>>> Downloading REDIRECT code = " + responseCode);
                            }
                            // This only catches a Location equal to the current path. Each
                            // redirect also uses one of the three attempts, and the finally block
                            // runs before the next one.
                            if (url.getPath().equals(redirectUrl)) {
                                throw new IOException("RECURSIVE URL REDIRECTION DETECTED");
                            }
                            path = redirectUrl;
                            continue;
                        }
                        default: {
                            // Any other status ends the loop with no retry.
                            retries = 0;
                            if (AppConfig.VERBOSE) {
                                StitcherLogger.i(TAG, ">>>>>> Server response code " + responseCode + " from \"" + url + "\"");
                            }
                            break;
                        }
                    }
                } catch (FileNotFoundException ex) {
                    if (AppConfig.VERBOSE) {
                        logEpisodeInfo(episode, ">>>>>> Server says FiLE NOT FOUND");
                    }
                    return DownloadService.DownloadResult.NULL;
                } catch (IOException ex) {
                    final long freeSpace2 = appSettings.Q();
                    StitcherLogger.breadcrumb(TAG, String.format("free space remaining = %,d bytes : url = %s", freeSpace2, url), ex);
                    // After an I/O error, the result is NO_SPACE when free space is below the
                    // known size, or below 1 MiB when the size is unknown. Otherwise the loop ends
                    // with FAILURE.
                    if (contentLength > 0 && freeSpace2 < contentLength) {
                        return DownloadService.DownloadResult.NO_SPACE;
                    }
                    if (contentLength <= 0 && freeSpace2 < (1024 * 1024)) {
                        return DownloadService.DownloadResult.NO_SPACE;
                    }
                    retries = 0;
                } catch (Throwable ex) {
                    // A stop request is raised as an exception and lands here. It ends the loop,
                    // and the partial file is deleted in finally.
                    if (stopRequested) {
                        if (AppConfig.VERBOSE) {
                            logEpisodeInfo(episode, ">>>>>> Canceled download");
                        }
                    } else if (AppConfig.VERBOSE) {
                        logEpisodeInfo(episode, ">>>>>> Exception while downloading");
                        StitcherLogger.e(TAG, ex);
                    }
                    retries = 0;
                } finally {
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (Exception ex) {
                            if (AppConfig.VERBOSE) {
                                logEpisodeInfo(episode, ">>>>>> Exception while closing input stream");
                                StitcherLogger.e(TAG, ex);
                            }
                            // A failed close clears the success flag, so the file is discarded
                            // instead of kept.
                            isDownloading = false;
                        } finally {
                            inputStream = null;
                        }
                    }
                    if (outputStream != null) {
                        try {
                            outputStream.close();
                        } catch (Exception ex) {
                            if (AppConfig.VERBOSE) {
                                logEpisodeInfo(episode, ">>>>>> Exception while closing output stream");
                                StitcherLogger.e(TAG, ex);
                            }
                            isDownloading = false;
                        } finally {
                            outputStream = null;
                        }
                    }
                    disconnect();
                    // Keep the completed file, drop a partial one
                    if (isDownloading) {
                        // If the rename fails, the result becomes FAILURE even though every byte
                        // arrived.
                        isDownloading = tempFile.renameTo(cacheFile);
                    } else {
                        tempFile.delete();
                    }
                }
            }

            if (isDownloading) {
                return DownloadService.DownloadResult.SUCCESS;
            }
            return DownloadService.DownloadResult.FAILURE;
        }
    }

    public enum PlaybackStatus {
        PLAYING, PAUSED, NO_FEED_LOADED, LOADING;
    }

    public enum PlayerState {

        IDLE, INITIALIZED, LOADING, LOADER, LOADED, STARTED, PAUSED, STOPPED, ERROR, FINISHED;

    }

}
